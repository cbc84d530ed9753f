package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;
import chemaxon.struc.Molecule;

import java.util.Random;

import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the library's molecular dynamics plug-in. No served package integrates equations of
 * motion, so this is a plain one: Metropolis Monte Carlo at the temperature on {@link Geometry3D}'s
 * simple energy (kcal/mol, "mmff94" adds MMFF94 partial charge electrostatics), from the relaxed 3D
 * structure (or the input's own 3D coordinates). Each step moves all atoms by about 0.01 Å at random
 * (seeded by the structure, so a run can be repeated) and keeps the move by the Boltzmann factor;
 * the step time only maps steps to times. A frame is sampled at the sampling start and then every
 * sampling interval up to step number times step time (all in fs), carrying its energy as the
 * property "Energy". The integrator is not used.
 */
public class MolecularDynamicsPlugin extends CalculatorPlugin {

	private boolean m_mmff94;

	private int m_steps = 1000;

	private double m_stepTime = 0.1;

	private double m_temperature = 300;

	private double m_start;

	private double m_interval = 10;

	/** @param forceField "dreiding" or "mmff94" */
	public void setForceField(final String forceField) {
		m_mmff94 = "mmff94".equals(forceField);
	}

	/** @param integrator "positionverlet", "velocityverlet" or "leapfrog" (not used here) */
	public void setIntegrator(final String integrator) {
	}

	/** @param steps the number of steps */
	public void setStepNumber(final int steps) {
		m_steps = steps;
	}

	/** @param fs the time of a step in fs */
	public void setStepTime(final double fs) {
		m_stepTime = fs;
	}

	/** @param kelvin the temperature in K */
	public void setInitialTemperature(final double kelvin) {
		m_temperature = kelvin;
	}

	/** @param fs when the first frame is sampled */
	public void setSamplingStart(final double fs) {
		m_start = fs;
	}

	/** @param fs the time between two sampled frames */
	public void setSamplingInterval(final double fs) {
		m_interval = fs;
	}

	@Override
	protected void calculate() throws Exception {
		final IAtomContainer ac = Geometry3D.build(m_input, true);
		Point3d[] xyz = Geometry3D.coordinates(ac);
		double energy = Geometry3D.energy(ac, xyz, m_mmff94);
		final double kT = 0.0019872 * m_temperature;
		final Random rnd = new Random(ac.getAtomCount() * 31L + ac.getBondCount());
		double next = m_start;
		for (int step = 0; step <= m_steps; step++) {
			if (step > 0) {
				final Point3d[] trial = new Point3d[xyz.length];
				for (int i = 0; i < xyz.length; i++) {
					trial[i] = new Point3d(xyz[i].x + 0.01 * rnd.nextGaussian(), xyz[i].y + 0.01 * rnd.nextGaussian(),
							xyz[i].z + 0.01 * rnd.nextGaussian());
				}
				final double e = Geometry3D.energy(ac, trial, m_mmff94);
				if (e <= energy || rnd.nextDouble() < Math.exp((energy - e) / kT)) {
					xyz = trial;
					energy = e;
				}
			}
			if (step * m_stepTime >= next - 1e-9) {
				final Molecule frame = new Molecule(Geometry3D.withCoordinates(ac, xyz));
				frame.setProperty("Energy", String.valueOf(energy));
				m_structures.add(frame);
				next = m_interval > 0 ? next + m_interval : Double.MAX_VALUE;
			}
		}
	}
}
