package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;

import org.openscience.cdk.geometry.surface.NumericalSurface;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the library's molecular surface area plug-in: CDK's numerical surface (a
 * tessellated sphere per atom) on a 3D structure with explicit hydrogens from {@link Geometry3D}
 * (the input's own coordinates when it is 3D with all hydrogens). The van der Waals surface is that
 * of the atoms' spheres; the solvent-accessible one that of spheres grown by the solvent radius.
 * The area of each atom, with its implicit hydrogens' areas added, is the result type "increments".
 * The major microspecies at the pH is not formed: the molecule is taken as given.
 */
public class MSAPlugin extends CalculatorPlugin {

	private boolean m_solvent;

	private double m_solventRadius = 1.4;

	private double m_area = Double.NaN;

	/** @param type "vdw" (van der Waals) or "solvent" (solvent accessible) */
	public void setSurfaceAreaType(final String type) {
		m_solvent = "solvent".equals(type);
	}

	/** @param radius the solvent radius in Å, for the solvent-accessible surface */
	public void setSolventRadius(final double radius) {
		m_solventRadius = radius;
	}

	@Override
	protected void calculate() throws Exception {
		final IAtomContainer ac = Geometry3D.build(m_input, true);
		final NumericalSurface surface = new NumericalSurface(ac, m_solvent ? m_solventRadius : 0, 4);
		surface.calculateSurface();
		final double[] areas = surface.getAllSurfaceAreas();
		m_area = surface.getTotalSurfaceArea();
		final Double[] increments = new Double[m_calc.getAtomCount()];
		for (int i = 0; i < increments.length; i++) {
			increments[i] = areas[i];
			for (final IAtom h : ac.getConnectedAtomsList(ac.getAtom(i))) {
				increments[i] += h.getIndex() >= increments.length ? areas[h.getIndex()] : 0;
			}
		}
		m_results.put("increments", increments);
	}

	/** @return the surface area of the molecule in Å² */
	public double getSurfaceArea() {
		return m_area;
	}
}
