package chemaxon.checkers.logger;

import chemaxon.struc.Molecule;

import java.util.List;

/**
 * Stand-in for the library's checker logger that writes the results of a check into properties
 * of the molecule: the problems found, the fixes applied and the problems remaining, each a list
 * joined by the separator. A remaining problem that can't be fixed automatically carries the
 * manual mark. An empty list removes its property.
 */
public class PropertyCheckerLogger {

	private final String m_sep, m_manual, m_found, m_fixed, m_remaining;

	/**
	 * @param sep list separator
	 * @param manual mark of a problem to fix by hand
	 * @param found property of the problems found
	 * @param fixed property of the fixes applied
	 * @param remaining property of the problems remaining
	 */
	public PropertyCheckerLogger(final String sep, final String manual, final String found, final String fixed,
			final String remaining) {
		m_sep = sep;
		m_manual = manual;
		m_found = found;
		m_fixed = fixed;
		m_remaining = remaining;
	}

	/**
	 * Stand-in plumbing: writes one molecule's results.
	 *
	 * @param mol the molecule
	 * @param found the problems found
	 * @param fixed the fixes applied
	 * @param remaining the problems remaining
	 * @param manual those of them that can't be fixed automatically
	 */
	public void log(final Molecule mol, final List<String> found, final List<String> fixed, final List<String> remaining,
			final List<String> manual) {
		mol.setProperty(m_found, found.isEmpty() ? null : String.join(m_sep, found));
		mol.setProperty(m_fixed, fixed.isEmpty() ? null : String.join(m_sep, fixed));
		final StringBuilder sb = new StringBuilder();
		for (final String r : remaining) {
			sb.append(sb.length() > 0 ? m_sep : "").append(r).append(manual.contains(r) ? " " + m_manual : "");
		}
		mol.setProperty(m_remaining, remaining.isEmpty() ? null : sb.toString());
	}
}
