package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;
import chemaxon.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the library's conformer plug-in. No served package makes conformer ensembles with
 * force-field energies, so this is a plain one: a relaxed 3D structure from CDK's ModelBuilder3D,
 * then conformers made by turning its rotatable bonds by 0, 120 or 240 degrees and relaxing them a
 * little ({@link Geometry3D}), kept when they differ by at least the diversity limit (RMSD in Å), ordered
 * by Geometry3D's simple energy (kcal/mol; "MMFF94" adds MMFF94 partial charge electrostatics). The
 * optimization level and "hyperfine" set how many turnings are tried (10 per conformer wanted,
 * times the level plus one, three times more with hyperfine), within the time limit (seconds, 0 for
 * none). Without "prehydrogenize" the hydrogens added for the calculation are taken out of the
 * conformers again. Every fragment is kept ("multifrag" changes nothing here).
 */
public class ConformerPlugin extends CalculatorPlugin {

	private boolean m_mmff94;

	private int m_optimization = 1;

	private boolean m_lowestEnergy;

	private int m_max = 100;

	private double m_diversity = 0.1;

	private int m_timeLimit = 900;

	private boolean m_prehydrogenize = true;

	private boolean m_hyperfine;

	private final List<Double> m_energies = new ArrayList<>();

	/** @param b whether the MMFF94 form of the energy is used */
	public void setMMFF94(final boolean b) {
		m_mmff94 = b;
	}

	/** @param level 0 to 3: how many turnings are tried */
	public void setOptimization(final int level) {
		m_optimization = level;
	}

	/** @param b whether only the lowest-energy conformer is wanted */
	public void setLowestEnergyConformerCalculation(final boolean b) {
		m_lowestEnergy = b;
	}

	/** @param max the most conformers; below 1 as many as are found */
	public void setMaxNumberOfConformers(final int max) {
		m_max = max;
	}

	/** @param rmsd least RMSD in Å between two conformers */
	public void setDiversity(final double rmsd) {
		m_diversity = rmsd;
	}

	/** @param seconds the time limit, 0 for none */
	public void setTimelimit(final int seconds) {
		m_timeLimit = seconds;
	}

	/** @param b whether the hydrogens added for the calculation stay in the conformers */
	public void setPrehydrogenize(final boolean b) {
		m_prehydrogenize = b;
	}

	/** @param b whether three times more turnings are tried */
	public void setHyperfine(final boolean b) {
		m_hyperfine = b;
	}

	@Override
	protected void calculate() throws Exception {
		m_energies.clear();
		final IAtomContainer ac = Geometry3D.build(m_input, false);
		final int wanted = m_max < 1 ? 100 : m_max;
		final int tries = wanted * 10 * (m_optimization + 1) * (m_hyperfine ? 3 : 1);
		final long deadline = m_timeLimit > 0 ? System.currentTimeMillis() + 1000L * m_timeLimit : Long.MAX_VALUE;
		for (final Point3d[] xyz : Geometry3D.conformers(ac, m_lowestEnergy ? 0 : m_max, m_diversity, tries, m_mmff94,
				deadline)) {
			final IAtomContainer c = Geometry3D.withCoordinates(ac, xyz);
			m_energies.add(Geometry3D.energy(c, xyz, m_mmff94));
			if (!m_prehydrogenize) {
				Geometry3D.removeAddedHydrogens(c, m_input.getAtomCount());
			}
			m_structures.add(new Molecule(c));
		}
	}

	/** @return the number of conformers */
	public int getConformerCount() {
		return m_structures.size();
	}

	/**
	 * @param i conformer index, lowest energy first
	 * @return the conformer
	 */
	public Molecule getConformer(final int i) {
		return m_structures.get(i);
	}

	/**
	 * @param i conformer index
	 * @return its energy in kcal/mol
	 */
	public double getEnergy(final int i) {
		return m_energies.get(i);
	}

	/** @return the conformer of lowest energy */
	public Molecule getLowestEnergyConformer() {
		return m_structures.get(0);
	}

	/** @return the energy of the conformer of lowest energy in kcal/mol */
	public double getEnergy() {
		return m_energies.get(0);
	}
}
