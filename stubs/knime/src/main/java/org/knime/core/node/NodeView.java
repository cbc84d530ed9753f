package org.knime.core.node;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.knime.core.node.util.ViewUtils;

/** Stand-in for KNIME's NodeView: a Swing component shown in its own frame with a menu bar ("File" first). */
public abstract class NodeView<T extends NodeModel> extends AbstractNodeView<T> {

	private final JMenuBar m_menuBar = new JMenuBar();

	private Component m_comp = new JLabel("<no data>", SwingConstants.CENTER);

	private JFrame m_frame;

	protected NodeView(final T nodeModel) {
		super(nodeModel);
		// The File menu holds only Close here, while KNIME's NodeView also puts other entries
		// there, such as exporting the view as an image.
		JMenu file = new JMenu("File");
		JMenuItem close = new JMenuItem("Close");
		close.addActionListener(e -> closeView());
		file.add(close);
		m_menuBar.add(file);
	}

	public JMenuBar getJMenuBar() {
		return m_menuBar;
	}

	protected void setComponent(final Component comp) {
		m_comp = comp;
		if (m_frame != null) {
			ViewUtils.runOrInvokeLaterInEDT(() -> {
				m_frame.getContentPane().removeAll();
				m_frame.getContentPane().add(comp);
				m_frame.revalidate();
			});
		}
	}

	protected Component getComponent() {
		return m_comp;
	}

	protected abstract void onOpen();

	protected abstract void onClose();

	@Override
	void callOpenView(final String title) {
		ViewUtils.invokeAndWaitInEDT(() -> {
			m_frame = new JFrame(title);
			m_frame.setJMenuBar(m_menuBar);
			m_frame.getContentPane().add(m_comp);
			m_frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			m_frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent e) {
					closeView();
				}
			});
			onOpen();
			m_frame.pack();
			Dimension d = m_frame.getSize();
			m_frame.setSize(Math.max(d.width, 400), Math.max(d.height, 300));
			m_frame.setLocationRelativeTo(null);
			m_frame.setVisible(true);
		});
	}

	@Override
	void callCloseView() {
		onClose();
		ViewUtils.invokeAndWaitInEDT(() -> m_frame.dispose());
	}
}
