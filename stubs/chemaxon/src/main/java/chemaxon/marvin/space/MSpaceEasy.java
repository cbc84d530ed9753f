package chemaxon.marvin.space;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.renderer.color.JmolColors;

/**
 * Stand-in for the library's 3D viewer; a plain stand-in of a GUI component, with no 3D engine: a
 * panel of rows x cols cells. Each cell draws its molecules by their coordinates projected on x/y
 * (3D ones by x/y, far atoms first; a molecule without coordinates is laid out in 2D first):
 * bonds as lines, atoms as element-coloured balls (or dots in wireframe). A click names the
 * nearest atom in the selection panel; the progress bar counts the molecules. The frame parts:
 * a File menu (Save Image, Exit), a tool bar and a popup menu choosing ball and stick or
 * wireframe.
 */
public class MSpaceEasy extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final JmolColors COLORS = new JmolColors();

	private final GraphicScene m_scene = new GraphicScene();

	private final List<Cell> m_cells = new ArrayList<>();

	private final JLabel m_selection = new JLabel(" ");

	private final JProgressBar m_progress = new JProgressBar();

	private boolean m_wire;

	/**
	 * @param rows cell rows
	 * @param cols cell columns
	 * @param unused further option (ignored here)
	 */
	public MSpaceEasy(final int rows, final int cols, final boolean unused) {
		super(new GridLayout(rows, cols, 2, 2));
		for (int i = 0; i < rows * cols; i++) {
			final Cell c = new Cell(i);
			c.setInheritsPopupMenu(true);
			m_cells.add(c);
			add(c);
		}
		m_progress.setStringPainted(true);
		m_progress.setString("0 molecules");
	}

	/** @return the scene, which chooses the active cell */
	public GraphicScene getGraphicScene() {
		return m_scene;
	}

	/** @param mol a molecule for the active cell (laid out in 2D on a copy if it has no coordinates) */
	public void addMolecule(final Molecule mol) {
		Molecule m = mol;
		if (m.getDim() == 0 && m.getAtomCount() > 0) {
			m = mol.clone();
			try {
				Cleaner.clean(m, 2, null);
			} catch (final IllegalArgumentException e) {
				// shown without a layout
			}
		}
		m_cells.get(m_scene.m_active).m_mols.add(m);
		int n = 0, filled = 0;
		for (final Cell c : m_cells) {
			n += c.m_mols.size();
			filled += c.m_mols.isEmpty() ? 0 : 1;
		}
		m_progress.setValue(100 * filled / m_cells.size());
		m_progress.setString(n + " molecules");
		repaint();
	}

	/**
	 * @param pdb PDB text for the active cell
	 * @throws MolFormatException if it can't be read
	 */
	public void readPDB(final String pdb) throws MolFormatException {
		addMolecule(MolImporter.importMol(pdb, "pdb"));
	}

	/** @param f gets this viewer in its centre and the selection panel with the progress bar below */
	public void addSelectionPanelAndProgressBar(final JFrame f) {
		final JPanel south = new JPanel(new BorderLayout());
		south.add(m_selection);
		south.add(m_progress, BorderLayout.EAST);
		f.getContentPane().add(this);
		f.getContentPane().add(south, BorderLayout.SOUTH);
	}

	/** @param f gets a menu bar with a File menu: Save Image..., Exit (closes the frame) */
	public void addMenuBar(final JFrame f) {
		final JMenu file = new JMenu("File");
		file.add(item("Save Image...", this::saveImage));
		file.add(item("Exit", f::dispose));
		final JMenuBar bar = new JMenuBar();
		bar.add(file);
		f.setJMenuBar(bar);
	}

	/** @param f gets a tool bar choosing the display style */
	public void addToolBar(final JFrame f) {
		final JToolBar tb = new JToolBar();
		tb.add(button("Ball and Stick", () -> style(false)));
		tb.add(button("Wireframe", () -> style(true)));
		f.getContentPane().add(tb, BorderLayout.NORTH);
	}

	/** Adds a popup menu choosing the display style. */
	public void addPopupMenu() {
		final JPopupMenu pm = new JPopupMenu();
		pm.add(item("Ball and Stick", () -> style(false)));
		pm.add(item("Wireframe", () -> style(true)));
		setComponentPopupMenu(pm);
	}

	/** Sets the size, and the preferred size a frame packs to. */
	@Override
	public void setSize(final int w, final int h) {
		super.setSize(w, h);
		setPreferredSize(new Dimension(w, h));
	}

	private static JMenuItem item(final String name, final Runnable r) {
		final JMenuItem it = new JMenuItem(name);
		it.addActionListener(e -> r.run());
		return it;
	}

	private static JButton button(final String name, final Runnable r) {
		final JButton b = new JButton(name);
		b.addActionListener(e -> r.run());
		return b;
	}

	private void style(final boolean wire) {
		m_wire = wire;
		repaint();
	}

	private void saveImage() {
		final JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File("space.png"));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			final BufferedImage img = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()),
					BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = img.createGraphics();
			paint(g);
			g.dispose();
			try {
				ImageIO.write(img, "png", fc.getSelectedFile());
			} catch (final IOException e) {
				m_selection.setText("Can't save the image: " + e.getMessage());
			}
		}
	}

	/** One cell: its molecules, drawn. */
	private final class Cell extends JComponent {

		private static final long serialVersionUID = 1L;

		private final List<Molecule> m_mols = new ArrayList<>();

		private final int m_index;

		/** Pixels per coordinate unit of the last placement. */
		private double m_scale;

		Cell(final int index) {
			m_index = index;
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					final List<double[][]> pos = place();
					double best = 100;
					for (int k = 0; k < pos.size(); k++) {
						for (int i = 0; i < pos.get(k).length; i++) {
							final double d = e.getPoint().distanceSq(pos.get(k)[i][0], pos.get(k)[i][1]);
							if (d < best) {
								best = d;
								final IAtomContainer ac = m_mols.get(k).cdk();
								m_selection.setText("Cell " + (m_index + 1) + ", "
										+ (ac.getTitle() == null ? "molecule " + (k + 1) : ac.getTitle()) + ": atom "
										+ ac.getAtom(i).getSymbol() + (i + 1));
							}
						}
					}
				}
			});
		}

		/** @return per molecule, per atom: screen x, y and depth z, fitted into the cell */
		private List<double[][]> place() {
			final List<double[][]> pos = new ArrayList<>();
			double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
			for (final Molecule m : m_mols) {
				final double[][] p = new double[m.getAtomCount()][];
				for (int i = 0; i < p.length; i++) {
					final Point3d a = m.cdk().getAtom(i).getPoint3d();
					final Point2d b = m.cdk().getAtom(i).getPoint2d();
					p[i] = a != null ? new double[] {a.x, a.y, a.z} : b != null ? new double[] {b.x, b.y, 0} : new double[3];
					x0 = Math.min(x0, p[i][0]);
					x1 = Math.max(x1, p[i][0]);
					y0 = Math.min(y0, p[i][1]);
					y1 = Math.max(y1, p[i][1]);
				}
				pos.add(p);
			}
			// room for the balls and a margin
			m_scale = Math.min((getWidth() - 10) / (x1 - x0 + 1.5), (getHeight() - 10) / (y1 - y0 + 1.5));
			for (final double[][] p : pos) {
				for (final double[] v : p) {
					v[0] = getWidth() / 2.0 + (v[0] - (x0 + x1) / 2) * m_scale;
					v[1] = getHeight() / 2.0 - (v[1] - (y0 + y1) / 2) * m_scale;
				}
			}
			return pos;
		}

		@Override
		protected void paintComponent(final Graphics g0) {
			final Graphics2D g = (Graphics2D) g0;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());
			final List<double[][]> pos = place();
			final List<double[]> atoms = new ArrayList<>();
			g.setColor(Color.LIGHT_GRAY);
			for (int k = 0; k < pos.size(); k++) {
				final IAtomContainer ac = m_mols.get(k).cdk();
				for (final IBond b : ac.bonds()) {
					final double[] u = pos.get(k)[ac.indexOf(b.getBegin())], v = pos.get(k)[ac.indexOf(b.getEnd())];
					g.draw(new Line2D.Double(u[0], u[1], v[0], v[1]));
				}
				for (int i = 0; i < pos.get(k).length; i++) {
					atoms.add(new double[] {pos.get(k)[i][2], k, i});
				}
			}
			atoms.sort(Comparator.comparingDouble(a -> a[0]));
			final double r = m_wire ? 2 : Math.max(2, .35 * m_scale);
			for (final double[] a : atoms) {
				final double[] p = pos.get((int) a[1])[(int) a[2]];
				final IAtom atom = m_mols.get((int) a[1]).cdk().getAtom((int) a[2]);
				g.setColor(COLORS.getAtomColor(atom, Color.PINK));
				g.fill(new Ellipse2D.Double(p[0] - r, p[1] - r, 2 * r, 2 * r));
			}
			g.setColor(Color.WHITE);
			g.drawString(String.valueOf(m_index + 1), 4, 14);
		}
	}
}
