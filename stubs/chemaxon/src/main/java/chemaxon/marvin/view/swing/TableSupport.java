package chemaxon.marvin.view.swing;

import chemaxon.marvin.io.MDocSource;

import java.awt.Dimension;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Stand-in for the library's viewer table support: the viewer's table options, a Table menu
 * choosing the layout, and the start of showing a document source (handed to the viewer).
 */
public class TableSupport {

	private final TableOptions m_opts;

	private final Consumer<MDocSource> m_load;

	private final Supplier<Dimension> m_size;

	/**
	 * Stand-in plumbing: the table support of one viewer.
	 *
	 * @param opts the viewer's options
	 * @param load reads all records of a source into the viewer
	 * @param size the viewer's default size for its records
	 */
	public TableSupport(final TableOptions opts, final Consumer<MDocSource> load, final Supplier<Dimension> size) {
		m_opts = opts;
		m_load = load;
		m_size = size;
	}

	/** @return the table options (live) */
	public TableOptions getTableOptions() {
		return m_opts;
	}

	/** @param menu gets one radio item per layout */
	public void makeTableMenu(final JMenu menu) {
		final ButtonGroup group = new ButtonGroup();
		final String[] names = {"Automatic", "Molecule Matrix", "Spreadsheet"};
		for (int i = 0; i < names.length; i++) {
			final int type = i;
			final JRadioButtonMenuItem item = new JRadioButtonMenuItem(names[i], m_opts.getViewHandlerType() == i);
			item.addActionListener(e -> m_opts.setViewHandlerType(type));
			group.add(item);
			menu.add(item);
		}
	}

	/**
	 * Shows the records of a source: all are read from the first one on.
	 *
	 * @param src the document source
	 * @param title its name (not shown here)
	 */
	public void start(final MDocSource src, final String title) {
		m_load.accept(src);
	}

	/** @return a size that shows a few records */
	public Dimension getDefaultSize() {
		return m_size.get();
	}
}
