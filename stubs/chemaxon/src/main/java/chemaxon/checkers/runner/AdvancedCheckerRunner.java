package chemaxon.checkers.runner;

import chemaxon.checkers.FixMode;
import chemaxon.checkers.StructureChecker;
import chemaxon.checkers.logger.PropertyCheckerLogger;
import chemaxon.checkers.runner.configuration.reader.ConfigurationReader;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the library's checker runner: runs the configured checkers on a molecule, fixes
 * what the checkers in fix mode can fix, and hands the results to the logger. A problem counts as
 * fixed when the checker no longer finds it; one that a checker in another fix mode found, or
 * that its fix left, remains and is marked for fixing by hand.
 */
public class AdvancedCheckerRunner {

	private final List<StructureChecker> m_checkers;

	private PropertyCheckerLogger m_logger;

	private Molecule m_mol;

	/** @param reader the configuration */
	public AdvancedCheckerRunner(final ConfigurationReader reader) {
		m_checkers = reader.getCheckers();
	}

	/** @return the checkers (live: their fix modes may be changed) */
	public List<StructureChecker> getCheckerConfiguration() {
		return m_checkers;
	}

	/** @param logger receives the results */
	public void setLogger(final PropertyCheckerLogger logger) {
		m_logger = logger;
	}

	/** @param mol the molecule to check (and fix in place) */
	public void setMolecule(final Molecule mol) {
		m_mol = mol;
	}

	/** Checks the molecule; what is found remains. */
	public void checkAndWait() {
		run(false);
	}

	/** Checks the molecule and fixes what can be fixed. */
	public void fix() {
		run(true);
	}

	private void run(final boolean fix) {
		final List<String> found = new ArrayList<>(), fixed = new ArrayList<>(), remaining = new ArrayList<>(),
				manual = new ArrayList<>();
		for (final StructureChecker c : m_checkers) {
			if (c.check(m_mol)) {
				found.add(c.toString());
				final boolean fixes = fix && c.getDescriptor().getFixMode() == FixMode.FIX;
				if (fixes) {
					c.fix(m_mol);
				}
				if (fixes && !c.check(m_mol)) {
					fixed.add(c.toString());
				} else {
					remaining.add(c.toString());
					if (fix) {
						manual.add(c.toString());
					}
				}
			}
		}
		if (m_logger != null) {
			m_logger.log(m_mol, found, fixed, remaining, manual);
		}
	}
}
