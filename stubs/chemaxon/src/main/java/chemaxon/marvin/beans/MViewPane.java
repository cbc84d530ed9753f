package chemaxon.marvin.beans;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolExporter;
import chemaxon.marvin.MolPrinter;
import chemaxon.marvin.common.UserSettings;
import chemaxon.marvin.io.MDocSource;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.marvin.view.swing.TableOptions;
import chemaxon.marvin.view.swing.TableSupport;
import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Stand-in for the library's structure viewer bean; a plain stand-in of a GUI component. A panel
 * with a scrolled table of records. Each record shows its label (its record-ID background colour
 * behind the label, its foreground colour as a frame around the record), a picture drawn with
 * {@link MolPrinter} and its properties (tooltip in the molecule matrix, one column each in the
 * spreadsheet). Records come from a document source through {@link TableSupport#start} or from
 * {@link #setM(int, Molecule[])}. A click selects a record (bound property "selectedIndex"); when
 * editable, a double click edits it in a {@link MSketchPane}. The menus offer save as (format by
 * file extension, SDF by default), save image (PNG), copy as SMILES, atom numbers, the layout,
 * clean 2D, go to record and about.
 */
public class MViewPane extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Picture size, label height, spreadsheet column width, largest scale (pixels per unit). */
	private static final int PW = 150, PH = 120, LH = 18, CW = 110, MAX_SCALE = 28;

	private final List<Molecule> m_mols = new ArrayList<>();

	private final List<String> m_labels = new ArrayList<>(), m_keys = new ArrayList<>();

	private final Map<Integer, Color> m_fg = new HashMap<>(), m_bg = new HashMap<>();

	private final MolPrinter m_printer = new MolPrinter();

	private final TableOptions m_opts = new TableOptions(this::relayout);

	private final Cells m_cells = new Cells();

	private final JScrollPane m_scroll = new JScrollPane(m_cells);

	private final TableSupport m_support = new TableSupport(m_opts, this::load, this::defaultSize);

	/** Column names above the spreadsheet. */
	private final JComponent m_header = new JComponent() {
		private static final long serialVersionUID = 1L;

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(m_cells.getPreferredSize().width, LH);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(0, 0, getWidth(), getHeight());
			text(g, "ID", new Rectangle(m_border, 0, CW, LH));
			text(g, "Structure", new Rectangle(m_border + CW, 0, PW, LH));
			for (int k = 0; k < m_keys.size(); k++) {
				text(g, m_keys.get(k), new Rectangle(m_border + CW + PW + k * CW, 0, CW, LH));
			}
		}
	};

	private MDocSource m_src;

	private int m_sel = -1, m_border, m_editable;

	/** An empty viewer in automatic layout. */
	public MViewPane() {
		super(new BorderLayout());
		add(m_scroll);
	}

	/** @return the table support (layout options, Table menu, loading a source) */
	public TableSupport getTableSupport() {
		return m_support;
	}

	/** @return the storage of the shown document source */
	public DocStorage getDocStorage() {
		return new DocStorage();
	}

	/** @param w width of the lines between records, in pixels */
	public void setBorderWidth(final int w) {
		m_border = w;
		relayout();
	}

	/** @return the selected record, or -1 */
	public int getSelectedIndex() {
		return m_sel;
	}

	/** @param i the record to select, or -1; fires "selectedIndex" */
	public void setSelectedIndex(final int i) {
		final int old = m_sel;
		m_sel = i;
		m_cells.repaint();
		firePropertyChange("selectedIndex", old, i);
	}

	/** @return how many records fit in the visible area */
	public int getVisibleCellCount() {
		return (matrix() ? cols() : 1) * (m_scroll.getViewport().getHeight() / rowH());
	}

	/** @param i the record to scroll to the top left (an unknown one scrolls to the start) */
	public void setTopLeftIndex(final int i) {
		final JViewport vp = m_scroll.getViewport();
		final int y = i < 0 || i >= m_mols.size() ? 0 : cell(i).y - m_border;
		vp.setViewPosition(new Point(0, Math.max(0, Math.min(y, m_cells.getPreferredSize().height - vp.getHeight()))));
	}

	/** @param i record @param c background colour behind its label, or null */
	public void setRecordIDBackground(final int i, final Color c) {
		put(m_bg, i, c);
	}

	/** @param i record @return background colour behind its label, or null */
	public Color getRecordIDBackground(final int i) {
		return m_bg.get(i);
	}

	/** @param i record @param c colour of the frame around it, or null */
	public void setRecordIDForeground(final int i, final Color c) {
		put(m_fg, i, c);
	}

	/** @param i record @return colour of the frame around it, or null */
	public Color getRecordIDForeground(final int i) {
		return m_fg.get(i);
	}

	/** @param i record @return its molecule, or null */
	public Molecule getM(final int i) {
		return i >= 0 && i < m_mols.size() ? m_mols.get(i) : null;
	}

	/** @param i first record to set @param mols the molecules of records i, i+1 ... */
	public void setM(final int i, final Molecule[] mols) {
		for (int j = 0; j < mols.length; j++) {
			while (m_mols.size() <= i + j) {
				m_mols.add(null);
				m_labels.add("");
			}
			m_mols.set(i + j, mols[j]);
		}
		keys();
	}

	/** @return 0 read-only, else a double click edits a record */
	public int getEditable() {
		return m_editable;
	}

	/** @param e 0 read-only, else a double click edits a record */
	public void setEditable(final int e) {
		m_editable = e;
	}

	/** @return the viewer's actions */
	public CommonActions getCommonActions() {
		return new CommonActions();
	}

	/** @param menu gets "Save As..." */
	public void makeSaveAsMenu(final JMenu menu) {
		new Item("Save As...", this::saveAs).addTo(menu);
	}

	/** @param menu gets "Copy as SMILES" (the selected record) */
	public void makeEditMenu(final JMenu menu) {
		new Item("Copy as SMILES", () -> {
			try {
				if (getM(m_sel) != null) {
					Toolkit.getDefaultToolkit().getSystemClipboard()
							.setContents(new StringSelection(MolExporter.exportToFormat(getM(m_sel), "smiles")), null);
				}
			} catch (final IOException e) {
				error(e);
			}
		}).addTo(menu);
	}

	/** @param menu gets an "Atom Numbers" switch */
	public void makeViewMenu(final JMenu menu) {
		final JCheckBoxMenuItem num = new JCheckBoxMenuItem("Atom Numbers");
		num.addActionListener(e -> {
			m_printer.setAtomNumberingType(num.isSelected() ? 1 : 0);
			m_cells.repaint();
		});
		menu.add(num);
	}

	/** @param menu gets "Clean 2D" (the selected record) */
	public void makeStructureMenu(final JMenu menu) {
		new Item("Clean 2D", () -> {
			try {
				if (getM(m_sel) != null) {
					Cleaner.clean(getM(m_sel), 2, null);
				}
			} catch (final IllegalArgumentException e) {
				error(e);
			}
			m_cells.repaint();
		}).addTo(menu);
	}

	/** @param bar gets a Tools menu with "Go To Record..." */
	public void addToolsMenu(final JMenuBar bar) {
		final JMenu menu = new JMenu("Tools");
		new Item("Go To Record...", () -> {
			final String s = JOptionPane.showInputDialog(this, "Record number (1-" + m_mols.size() + ")");
			if (s != null && s.trim().matches("\\d{1,9}") && Integer.parseInt(s.trim()) - 1 < m_mols.size()) {
				setTopLeftIndex(Integer.parseInt(s.trim()) - 1);
				setSelectedIndex(Integer.parseInt(s.trim()) - 1);
			}
		}).addTo(menu);
		bar.add(menu);
	}

	/** @param bar gets a Help menu with "About" */
	public void addHelpMenu(final JMenuBar bar) {
		final JMenu menu = new JMenu("Help");
		new Item("About", () -> JOptionPane.showMessageDialog(this,
				"Structure viewer: a plain stand-in drawing structures with CDK")).addTo(menu);
		bar.add(menu);
	}

	/** Reads all records of a source, from the first on (a missing or unreadable record stays empty). */
	private void load(final MDocSource src) {
		m_src = src;
		m_mols.clear();
		m_labels.clear();
		try {
			src.seekRecord(0, null);
			for (int k = 0;; k++) {
				final boolean known = src.isEndReached();
				if (known && k >= src.getRecordCountMax()) {
					break;
				}
				final MDocument d = src.nextDoc();
				// with the end not yet known, a null past the records counted so far is the end
				if (d == null && !known && k >= src.getRecordCountMax()) {
					break;
				}
				m_mols.add(d == null ? null : d.mol());
				m_labels.add(src.getDocLabel(k, d));
			}
		} catch (final IOException e) {
			// the records read so far are shown
		}
		keys();
	}

	/** Collects the property names of all records, then lays out again. */
	private void keys() {
		m_keys.clear();
		for (final Molecule m : m_mols) {
			for (int p = 0; m != null && p < m.getPropertyCount(); p++) {
				if (!m_keys.contains(m.getPropertyKey(p))) {
					m_keys.add(m.getPropertyKey(p));
				}
			}
		}
		relayout();
	}

	private void relayout() {
		m_scroll.setColumnHeaderView(matrix() ? null : m_header);
		m_cells.revalidate();
		repaint();
	}

	private void put(final Map<Integer, Color> map, final int i, final Color c) {
		if (c == null) {
			map.remove(i);
		} else {
			map.put(i, c);
		}
		m_cells.repaint();
	}

	private boolean matrix() {
		return m_opts.getViewHandlerType() == 1 || m_opts.getViewHandlerType() == 0 && m_keys.isEmpty();
	}

	/** @return label height in the matrix (0 for a lone record unless its label is to be shown) */
	private int lh() {
		return m_mols.size() > 1 || m_opts.isSingleCellLabelShown() ? LH : 0;
	}

	private int cols() {
		return Math.max(1, (m_scroll.getViewport().getWidth() - m_border) / (PW + m_border));
	}

	private int rowH() {
		return (matrix() ? lh() : 0) + PH + m_border;
	}

	/** @return where record i is drawn */
	private Rectangle cell(final int i) {
		if (matrix()) {
			final int c = cols();
			return new Rectangle(i % c * (PW + m_border) + m_border, i / c * rowH() + m_border, PW, lh() + PH);
		}
		return new Rectangle(m_border, i * rowH() + m_border, CW + PW + m_keys.size() * CW, PH);
	}

	private Dimension defaultSize() {
		final int n = Math.max(1, m_mols.size()), c = Math.min(n, 4);
		return matrix() ? new Dimension(c * (PW + m_border) + m_border + 20, Math.min((n + c - 1) / c, 3) * rowH() + m_border + 4)
				: new Dimension(Math.min(CW + PW + m_keys.size() * CW + 2 * m_border, 900) + 20, Math.min(n, 4) * rowH() + LH + 4);
	}

	/** Draws the first line of a text in a rectangle, clipped to it. */
	private static void text(final Graphics g, final String s, final Rectangle r) {
		if (s != null) {
			final Graphics t = g.create();
			t.clipRect(r.x, r.y, r.width, r.height);
			t.setColor(Color.BLACK);
			final FontMetrics fm = t.getFontMetrics();
			t.drawString(s.lines().findFirst().orElse(""), r.x + 3, r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
			t.dispose();
		}
	}

	private void saveAs() {
		final JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File("structures.sdf"));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			final String file = fc.getSelectedFile().getPath(), ext = MFileFormatUtil.getFileExtensionLC(file);
			final MFileFormat[] f = ext == null ? new MFileFormat[0] : MFileFormatUtil.findFormats(ext, 0, 0);
			try {
				final MolExporter ex = new MolExporter(file, f.length > 0 ? f[0].getName() : "sdf", 0, null, null);
				try {
					for (final Molecule m : m_mols) {
						if (m != null) {
							ex.write(m);
						}
					}
				} finally {
					ex.close();
				}
			} catch (final IOException e) {
				error(e);
			}
		}
	}

	private void saveImage() {
		final JFileChooser fc = new JFileChooser();
		fc.setSelectedFile(new File("structures.png"));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			final BufferedImage img = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()),
					BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = img.createGraphics();
			paint(g);
			g.dispose();
			try {
				ImageIO.write(img, "png", fc.getSelectedFile());
			} catch (final IOException e) {
				error(e);
			}
		}
	}

	private void edit(final int i) {
		final MSketchPane sp = new MSketchPane(new UserSettings());
		sp.setCloseEnabled(false);
		sp.setMol(m_mols.get(i) == null ? new Molecule() : m_mols.get(i));
		if (JOptionPane.showConfirmDialog(this, sp, "Edit Structure", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			m_mols.set(i, sp.getMol());
			keys();
		}
	}

	private void error(final Exception e) {
		JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** The storage of the shown records. */
	public final class DocStorage {

		/** @return the document source last started, or null */
		public MDocSource getDocSource() {
			return m_src;
		}
	}

	/** The viewer's actions. */
	public final class CommonActions {

		/** @return "Save Image...": a PNG of the viewer */
		public Item getSaveImageAction() {
			return new Item("Save Image...", MViewPane.this::saveImage);
		}
	}

	/** A menu action. */
	public static final class Item extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final transient Runnable m_run;

		Item(final String name, final Runnable run) {
			super(name);
			m_run = run;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			m_run.run();
		}

		/** @param menu gets this action as an item */
		public void addTo(final JMenu menu) {
			menu.add(this);
		}
	}

	/** The records, painted. */
	private final class Cells extends JComponent implements Scrollable {

		private static final long serialVersionUID = 1L;

		Cells() {
			setToolTipText("");
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(final MouseEvent e) {
					final int i = at(e.getPoint());
					if (i >= 0) {
						setSelectedIndex(i);
						if (e.getClickCount() == 2 && m_editable != 0) {
							edit(i);
						}
					}
				}
			});
		}

		private int at(final Point p) {
			for (int i = 0; i < m_mols.size(); i++) {
				if (cell(i).contains(p)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public Dimension getPreferredSize() {
			final int n = m_mols.size(), c = cols();
			return matrix() ? new Dimension(c * (PW + m_border) + m_border, (n + c - 1) / c * rowH() + m_border)
					: new Dimension(CW + PW + m_keys.size() * CW + 2 * m_border, n * rowH() + m_border);
		}

		@Override
		public String getToolTipText(final MouseEvent e) {
			final Molecule m = getM(at(e.getPoint()));
			if (m == null || m.getPropertyCount() == 0) {
				return null;
			}
			final StringBuilder sb = new StringBuilder("<html>");
			for (int p = 0; p < m.getPropertyCount(); p++) {
				sb.append((m.getPropertyKey(p) + ": " + MPropHandler.convertToString(m.properties(), m.getPropertyKey(p)))
						.replace("&", "&amp;").replace("<", "&lt;")).append("<br>");
			}
			return sb.toString();
		}

		@Override
		protected void paintComponent(final Graphics g0) {
			final Graphics2D g = (Graphics2D) g0;
			final Rectangle clip = g.getClipBounds() == null ? getBounds() : g.getClipBounds();
			g.setColor(MViewPane.this.getBackground());
			g.fill(clip);
			final boolean matrix = matrix();
			final int lh = lh();
			for (int i = 0; i < m_mols.size(); i++) {
				final Rectangle c = cell(i);
				if (!c.intersects(clip)) {
					continue;
				}
				final Rectangle lab = new Rectangle(c.x, c.y, matrix ? PW : CW, matrix ? lh : PH);
				final Rectangle pic = matrix ? new Rectangle(c.x, c.y + lh, PW, PH) : new Rectangle(c.x + CW, c.y, PW, PH);
				g.setColor(m_bg.getOrDefault(i, Color.WHITE));
				g.fill(lab);
				text(g, m_labels.get(i), lab);
				final Molecule m = m_mols.get(i);
				if (m != null && m.getDim() == 0 && m.getAtomCount() > 0) {
					try {
						Cleaner.clean(m, 2, null);
					} catch (final IllegalArgumentException e) {
						// drawn without a layout: nothing shows
					}
				}
				m_printer.setMol(m);
				m_printer.setScale(Math.min(MAX_SCALE, m_printer.maxScale(pic)));
				m_printer.paint(g, pic);
				for (int k = 0; !matrix && k < m_keys.size(); k++) {
					final Rectangle r = new Rectangle(c.x + CW + PW + k * CW, c.y, CW, PH);
					g.setColor(Color.WHITE);
					g.fill(r);
					text(g, m == null ? null : MPropHandler.convertToString(m.properties(), m_keys.get(k)), r);
				}
				if (m_fg.get(i) != null) {
					g.setColor(m_fg.get(i));
					g.drawRect(c.x, c.y, c.width - 1, c.height - 1);
					g.drawRect(c.x + 1, c.y + 1, c.width - 3, c.height - 3);
				}
			}
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return defaultSize();
		}

		@Override
		public int getScrollableUnitIncrement(final Rectangle r, final int o, final int d) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(final Rectangle r, final int o, final int d) {
			return o == SwingConstants.VERTICAL ? r.height : r.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return matrix();
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}
}
