package chemaxon.marvin.beans;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.MolPrinter;
import chemaxon.marvin.common.UserSettings;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Stand-in for the library's structure sketcher bean; a plain stand-in of a GUI component. A panel
 * with the structure as editable text (shown as SMILES; any text the structure reader recognises
 * is accepted: SMILES, MRV, molfile, InChI ...), a picture of it drawn with {@link MolPrinter}
 * that follows the text, a status line (atom count, or why the text can't be read) and, when
 * enabled, a Close button that closes the window holding the panel. While the text is the one
 * {@link #setMol(Molecule)} wrote, the set molecule (with its coordinates and properties) is the
 * structure; text that can't be read keeps the last structure read.
 */
public class MSketchPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private final transient UserSettings m_settings;

	private final JTextArea m_text = new JTextArea(4, 40);

	private final JLabel m_status = new JLabel(" ");

	private final JButton m_close = new JButton("Close");

	private final transient MolPrinter m_printer = new MolPrinter();

	private final JComponent m_pic = new JComponent() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(final Graphics g) {
			final Rectangle r = new Rectangle(getWidth(), getHeight());
			m_printer.setMol(m_mol);
			m_printer.setScale(Math.min(28, m_printer.maxScale(r)));
			m_printer.paint((Graphics2D) g, r);
		}
	};

	private transient Molecule m_mol = new Molecule();

	/** @param settings the user settings this sketcher keeps */
	public MSketchPane(final UserSettings settings) {
		super(new BorderLayout());
		m_settings = settings;
		m_text.setLineWrap(true);
		m_text.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(final DocumentEvent e) {
				parse();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				parse();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				parse();
			}
		});
		m_pic.setPreferredSize(new Dimension(400, 300));
		m_close.addActionListener(e -> {
			final Window w = SwingUtilities.getWindowAncestor(this);
			if (w != null) {
				w.dispose();
			}
		});
		// the status line takes the width there is, and asks for none
		m_status.setPreferredSize(new Dimension(1, m_status.getPreferredSize().height));
		final JPanel south = new JPanel(new BorderLayout());
		south.add(m_status);
		south.add(m_close, BorderLayout.EAST);
		add(new JScrollPane(m_text), BorderLayout.NORTH);
		add(m_pic);
		add(south, BorderLayout.SOUTH);
	}

	/** @param enabled whether the Close button shows */
	public void setCloseEnabled(final boolean enabled) {
		m_close.setVisible(enabled);
	}

	/** @return the user settings given at construction */
	public UserSettings getUserSettings() {
		return m_settings;
	}

	/** @param mol the structure to show (as SMILES, else MRV if it has no SMILES) */
	public void setMol(final Molecule mol) {
		String s;
		try {
			s = mol.getAtomCount() == 0 ? "" : MolExporter.exportToFormat(mol, "smiles");
		} catch (final IOException e) {
			try {
				s = MolExporter.exportToFormat(mol, "mrv");
			} catch (final IOException e2) {
				s = "";
			}
		}
		m_text.setText(s);
		m_mol = mol;
		m_status.setText(mol.getAtomCount() + " atoms");
		m_pic.repaint();
	}

	/** @return a copy of the structure, laid out in 2D if it has no coordinates */
	public Molecule getMol() {
		final Molecule m = m_mol.clone();
		if (m.getDim() == 0 && m.getAtomCount() > 0) {
			try {
				Cleaner.clean(m, 2, null);
			} catch (final IllegalArgumentException e) {
				// handed on without coordinates
			}
		}
		return m;
	}

	private void parse() {
		final String t = m_text.getText();
		try {
			m_mol = t.isBlank() ? new Molecule() : MolImporter.importMol(t);
			m_status.setText(m_mol.getAtomCount() + " atoms");
		} catch (final MolFormatException e) {
			m_status.setText("Not read (last structure kept): "
					+ String.valueOf(e.getMessage()).lines().findFirst().orElse(""));
		}
		m_pic.repaint();
	}
}
