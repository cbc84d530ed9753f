package org.knime.core.data.property;

import java.awt.Color;

/** Stand-in for KNIME's ColorAttr: the colour of a row, plus the colours KNIME uses for selection and hilite. */
public final class ColorAttr {

	public static final Color SELECTED = new Color(179, 168, 143);

	public static final Color HILITE = new Color(255, 181, 0);

	public static final Color SELECTED_HILITE = new Color(255, 240, 0);

	public static final ColorAttr DEFAULT = new ColorAttr(Color.GRAY);

	private final Color m_color;

	private ColorAttr(final Color color) {
		m_color = color;
	}

	public static ColorAttr getInstance(final Color color) {
		return new ColorAttr(color);
	}

	public Color getColor() {
		return m_color;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof ColorAttr && ((ColorAttr) o).m_color.equals(m_color);
	}

	@Override
	public int hashCode() {
		return m_color.hashCode();
	}
}
