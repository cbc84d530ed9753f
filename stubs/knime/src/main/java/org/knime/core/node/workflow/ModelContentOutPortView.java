package org.knime.core.node.workflow;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.knime.core.node.ModelContentRO;

/** Stand-in for KNIME's ModelContentOutPortView: shows a model content's entries as text. */
public class ModelContentOutPortView extends JPanel {

	private static final long serialVersionUID = 1L;

	public ModelContentOutPortView(final ModelContentRO content) {
		super(new BorderLayout());
		JTextArea t = new JTextArea(content.toString());
		t.setEditable(false);
		t.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		add(new JScrollPane(t));
	}
}
