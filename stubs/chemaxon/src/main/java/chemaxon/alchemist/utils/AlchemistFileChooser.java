package chemaxon.alchemist.utils;

import javax.swing.JFileChooser;

/**
 * Stand-in for the library's file chooser of its desktop tools: a plain Swing {@link JFileChooser}
 * that the dialogs configure with their own filters and dialog type.
 */
public class AlchemistFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;
}
