package com.chemaxon.markush.components;

import chemaxon.marvin.MolPrinter;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.silent.PseudoAtom;

/**
 * Stand-in for the library's compact Markush viewer; a plain stand-in of a GUI component. A
 * scrolled column of rows, one per structure: the structure's picture (drawn with
 * {@link MolPrinter}), titled with its name or number, and for an {@link RgMolecule} the
 * pictures of each R-group's members, titled "R1 (1)", "R1 (2)" ..., with a bond to "*" at each
 * attachment point.
 */
public class CompactMarkushViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JPanel m_rows = new JPanel();

	/** An empty viewer. */
	public CompactMarkushViewer() {
		super(new BorderLayout());
		m_rows.setLayout(new BoxLayout(m_rows, BoxLayout.Y_AXIS));
		m_rows.setBackground(Color.WHITE);
		add(new JScrollPane(m_rows));
	}

	/** @param mols the structures to show */
	public void setMolecule(final List<Molecule> mols) {
		final Runnable r = () -> {
			m_rows.removeAll();
			int n = 0;
			for (final Molecule m : mols) {
				final JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
				row.setBackground(Color.WHITE);
				row.add(picture(m, m.getName() != null && !m.getName().isEmpty() ? m.getName() : "#" + ++n, 200));
				if (m instanceof RgMolecule) {
					for (final IRGroupList l : new TreeMap<>(((RgMolecule) m).query().getRGroupDefinitions()).values()) {
						int k = 0;
						for (final IRGroup g : l.getRGroups()) {
							row.add(picture(member(g), "R" + l.getRGroupNumber() + " (" + ++k + ")", 110));
						}
					}
				}
				m_rows.add(row);
			}
			m_rows.revalidate();
			m_rows.repaint();
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/** @return a member of an R-group, with a bond to "*" at each attachment point, to be laid out anew */
	private static Molecule member(final IRGroup g) {
		final IAtomContainer c = RgMolecule.member(g);
		for (final IAtom a : c.atoms()) {
			a.setPoint2d(null);
		}
		for (int i = c.getAtomCount() - 1; i >= 0; i--) {
			final IAtom a = c.getAtom(i);
			final String apo = a.getProperty(RgMolecule.APO);
			for (int n = apo == null ? 0 : apo.equals("both") ? 2 : 1; n > 0; n--) {
				c.addAtom(new PseudoAtom("*"));
				c.addBond(i, c.getAtomCount() - 1, IBond.Order.SINGLE);
				a.setImplicitHydrogenCount(Math.max(0, a.getImplicitHydrogenCount() - 1));
			}
		}
		return new Molecule(c);
	}

	/** @return a titled square picture of a structure */
	private static JComponent picture(final Molecule mol, final String title, final int size) {
		final MolPrinter printer = new MolPrinter();
		printer.setMol(mol);
		final JComponent c = new JComponent() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(final Graphics g) {
				final Rectangle r = new Rectangle(getInsets().left, getInsets().top, getWidth() - getInsets().left
						- getInsets().right, getHeight() - getInsets().top - getInsets().bottom);
				printer.setScale(Math.min(28, printer.maxScale(r)));
				printer.paint((Graphics2D) g, r);
			}
		};
		c.setBorder(BorderFactory.createTitledBorder(title));
		c.setPreferredSize(new Dimension(size, size));
		return c;
	}
}
