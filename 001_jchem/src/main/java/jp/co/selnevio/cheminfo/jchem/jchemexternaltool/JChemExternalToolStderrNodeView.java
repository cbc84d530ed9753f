package jp.co.selnevio.cheminfo.jchem.jchemexternaltool;

import java.util.List;

import org.knime.base.node.util.exttool.ViewUpdateNotice.ViewType;

/**
 * The view of the standard error of an external tool.
 *
 * @param <T> the model of the node
 */
public class JChemExternalToolStderrNodeView<T extends JChemExternalToolNodeModel>
		extends JChemExternalToolOutputNodeView<T> {

	/**
	 * @param nodeModel the model of the node
	 */
	public JChemExternalToolStderrNodeView(final T nodeModel) {
		super(nodeModel, ViewType.stderr);
	}

	@Override
	List<String> getOutput(final T model) {
		return model.getExternalErrorOutput();
	}

	@Override
	List<String> getFailedOutput(final T model) {
		return model.getFailedExternalErrorOutput();
	}
}
