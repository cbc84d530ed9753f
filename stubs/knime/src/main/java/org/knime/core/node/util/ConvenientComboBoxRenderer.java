package org.knime.core.node.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Stand-in for KNIME's ConvenientComboBoxRenderer: shortens long entries in the middle, full text as tooltip. */
public class ConvenientComboBoxRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final int MAX = 60;

	@Override
	public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
			final boolean isSelected, final boolean cellHasFocus) {
		String s = value == null ? "" : value.toString();
		String shown = s.length() <= MAX ? s : s.substring(0, MAX / 2 - 2) + "..." + s.substring(s.length() - MAX / 2
				+ 1);
		super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
		setToolTipText(s.isEmpty() ? null : s);
		return this;
	}
}
