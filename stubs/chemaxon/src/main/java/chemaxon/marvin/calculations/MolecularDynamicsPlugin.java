package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;
import chemaxon.struc.Molecule;

import java.util.Random;

import javax.vecmath.Point3d;

import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the library's molecular dynamics plug-in. No served package integrates equations of
 * motion, so this is a plain one: the frames are thermal perturbations of a 3D structure from CDK's
 * ModelBuilder3D (or the input's own 3D coordinates), a random walk pulled back to that structure
 * in which each atom moves by about 0.05 Å times sqrt(T / 300 K) times sqrt(12 / its mass), seeded
 * by the structure so that a run can be repeated. One frame is sampled at the sampling start and
 * then every sampling interval up to step number times step time (all in fs). Each frame carries
 * its {@link Geometry3D} energy (kcal/mol, "mmff94" adds MMFF94 partial charge electrostatics) as
 * the property "Energy". The integrator is not used.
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
		final Point3d[] start = Geometry3D.coordinates(ac), xyz = Geometry3D.coordinates(ac);
		final double[] sigma = new double[xyz.length];
		for (int i = 0; i < xyz.length; i++) {
			sigma[i] = 0.05 * Math.sqrt(m_temperature / 300 * 12 / Isotopes.getInstance().getNaturalMass(ac.getAtom(i)));
		}
		final Random rnd = new Random(ac.getAtomCount() * 31L + ac.getBondCount());
		for (double t = m_start; t <= m_steps * m_stepTime + 1e-9; t += m_interval > 0 ? m_interval : Double.MAX_VALUE) {
			for (int i = 0; i < xyz.length; i++) {
				xyz[i].set(start[i].x + 0.5 * (xyz[i].x - start[i].x) + sigma[i] * rnd.nextGaussian(),
						start[i].y + 0.5 * (xyz[i].y - start[i].y) + sigma[i] * rnd.nextGaussian(),
						start[i].z + 0.5 * (xyz[i].z - start[i].z) + sigma[i] * rnd.nextGaussian());
			}
			final Molecule frame = new Molecule(Geometry3D.withCoordinates(ac, xyz));
			frame.setProperty("Energy", String.valueOf(Geometry3D.energy(ac, xyz, m_mmff94)));
			m_structures.add(frame);
		}
	}
}
