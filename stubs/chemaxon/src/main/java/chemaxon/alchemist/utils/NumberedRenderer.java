package chemaxon.alchemist.utils;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Stand-in for the library's numbering list renderer: the given renderer, with each entry's
 * number (from 1) in front of it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class NumberedRenderer implements ListCellRenderer {

	private final ListCellRenderer m_renderer;

	/** @param renderer the renderer of the entries */
	public NumberedRenderer(final ListCellRenderer renderer) {
		m_renderer = renderer;
	}

	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, final int index,
			final boolean isSelected, final boolean cellHasFocus) {
		return m_renderer.getListCellRendererComponent(list, (index + 1) + ". " + value, index, isSelected,
				cellHasFocus);
	}
}
