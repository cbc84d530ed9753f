package chemaxon.alchemist.utils;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Stand-in for the library's file chooser of its database tools: a plain Swing file chooser with
 * the reaction file filters, without the library's structure preview.
 */
public class AlchemistFileChooserForJChem extends AlchemistFileChooser {

	private static final long serialVersionUID = 1L;

	/** Adds a filter for the reaction files that can be read (rxnfile, MRV, reaction SMILES/SMARTS). */
	public void addReactionOpenFileFilters() {
		final FileNameExtensionFilter f = new FileNameExtensionFilter("Reaction files (rxn, mrv, smi, smarts)", "rxn",
				"mrv", "smi", "smiles", "sma", "smarts");
		addChoosableFileFilter(f);
		setFileFilter(f);
	}
}
