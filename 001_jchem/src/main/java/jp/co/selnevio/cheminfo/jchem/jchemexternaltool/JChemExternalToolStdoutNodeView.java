package jp.co.selnevio.cheminfo.jchem.jchemexternaltool;

import java.util.List;

import org.knime.base.node.util.exttool.ViewUpdateNotice.ViewType;

/**
 * The view of the standard output of an external tool.
 *
 * @param <T> the model of the node
 */
public class JChemExternalToolStdoutNodeView<T extends JChemExternalToolNodeModel>
		extends JChemExternalToolOutputNodeView<T> {

	/**
	 * @param nodeModel the model of the node
	 */
	public JChemExternalToolStdoutNodeView(final T nodeModel) {
		super(nodeModel, ViewType.stdout);
	}

	@Override
	List<String> getOutput(final T model) {
		return model.getExternalOutput();
	}

	@Override
	List<String> getFailedOutput(final T model) {
		return model.getFailedExternalOutput();
	}
}
