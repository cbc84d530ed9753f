package org.knime.core.data;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for KNIME's DataValue: the marker interface of all cell contents. Each value interface may hold a
 * static {@code UTILITY} field; {@link DataType} reads it for the icon, comparator and renderers.
 */
public interface DataValue {

	/** Utility factory of the base value. */
	UtilityFactory UTILITY = new UtilityFactory();

	/** Per-value-type utilities (icon, comparator); the default has a blank icon and compares by toString. */
	class UtilityFactory {

		private static final Icon BLANK = new ImageIcon(new java.awt.image.BufferedImage(16, 16,
				java.awt.image.BufferedImage.TYPE_INT_ARGB));

		protected UtilityFactory() {
		}

		public Icon getIcon() {
			return BLANK;
		}

		protected DataValueComparator getComparator() {
			return new DataValueComparator() {
				@Override
				protected int compareDataValues(final DataValue v1, final DataValue v2) {
					return v1.toString().compareTo(v2.toString());
				}
			};
		}

		/** Loads an icon resource next to the given class, null if absent. */
		protected static Icon loadIcon(final Class<?> cl, final String path) {
			java.net.URL url = cl.getResource(path);
			return url == null ? null : new ImageIcon(url);
		}
	}
}
