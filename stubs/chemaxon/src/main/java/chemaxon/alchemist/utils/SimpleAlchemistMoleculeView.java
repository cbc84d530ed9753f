package chemaxon.alchemist.utils;

import chemaxon.marvin.MolPrinter;
import chemaxon.struc.Molecule;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Stand-in for the library's molecule grid view: a panel of rows x columns cells, each drawing
 * its molecule (or reaction) through {@link MolPrinter}. Not editable.
 */
public class SimpleAlchemistMoleculeView extends JPanel {

	private static final long serialVersionUID = 1L;

	private final MolPrinter[][] m_cells;

	/**
	 * @param rows number of rows
	 * @param cols number of columns
	 * @param editable whether cells can be edited; this view only shows them
	 */
	public SimpleAlchemistMoleculeView(final int rows, final int cols, final boolean editable) {
		m_cells = new MolPrinter[rows][cols];
	}

	/**
	 * @param row the cell's row
	 * @param col the cell's column
	 * @param mol the molecule to show there
	 */
	public void setMolecule(final int row, final int col, final Molecule mol) {
		m_cells[row][col] = new MolPrinter();
		m_cells[row][col].setMol(mol);
		repaint();
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		final int w = getWidth() / m_cells[0].length, h = getHeight() / m_cells.length;
		for (int r = 0; r < m_cells.length; r++) {
			for (int c = 0; c < m_cells[r].length; c++) {
				if (m_cells[r][c] != null) {
					final Rectangle rect = new Rectangle(c * w, r * h, w, h);
					m_cells[r][c].setScale(m_cells[r][c].maxScale(rect));
					m_cells[r][c].paint((Graphics2D) g, rect);
				}
			}
		}
	}
}
