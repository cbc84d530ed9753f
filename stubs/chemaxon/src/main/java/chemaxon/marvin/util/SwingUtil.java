package chemaxon.marvin.util;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Stand-in for the library's Swing helper: a titled sub-panel for dialogs.
 */
public final class SwingUtil {

	private SwingUtil() {
	}

	/**
	 * @param title border title
	 * @return a new panel with a titled border
	 */
	public static JPanel createSubPanel(final String title) {
		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(title));
		return panel;
	}
}
