package jp.co.selnevio.cheminfo.jchem.jchemexternaltool;

import java.awt.Color;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.knime.base.node.util.exttool.ViewUpdateNotice;
import org.knime.base.node.util.exttool.ViewUpdateNotice.ViewType;
import org.knime.core.node.NodeView;

/**
 * A view of the lines that an external tool wrote to one of its output streams. The lines of a
 * failed run are shown grey.
 *
 * @param <T> the model of the node
 */
abstract class JChemExternalToolOutputNodeView<T extends JChemExternalToolNodeModel> extends NodeView<T> {

	private final JTextArea m_text = new JTextArea(20, 80);

	private final ViewType m_type;

	JChemExternalToolOutputNodeView(final T nodeModel, final ViewType type) {
		super(nodeModel);
		m_type = type;
		m_text.setEditable(false);
		setComponent(new JScrollPane(m_text));
		modelChanged();
	}

	/** @return the lines of the last successful run */
	abstract List<String> getOutput(T model);

	/** @return the lines of the last failed run */
	abstract List<String> getFailedOutput(T model);

	@Override
	protected void modelChanged() {
		final T model = getNodeModel();
		final boolean failed = getOutput(model).isEmpty() && !getFailedOutput(model).isEmpty();
		m_text.setForeground(failed ? Color.GRAY : Color.BLACK);
		m_text.setText("");
		for (final String line : failed ? getFailedOutput(model) : getOutput(model)) {
			m_text.append(line + "\n");
		}
	}

	@Override
	protected void updateModel(final Object arg) {
		if (arg instanceof ViewUpdateNotice && ((ViewUpdateNotice)arg).TYPE == m_type) {
			m_text.setForeground(Color.BLACK);
			m_text.append(((ViewUpdateNotice)arg).getNewLine() + "\n");
		} else if (arg == null) {
			modelChanged();
		}
	}

	@Override
	protected void onClose() {
		// Nothing to do.
	}

	@Override
	protected void onOpen() {
		// Nothing to do.
	}
}
