package chemaxon.marvin.calculations;

import chemaxon.marvin.plugin.CalculatorPlugin;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.openscience.cdk.geometry.surface.NumericalSurface;
import org.openscience.cdk.geometry.volume.VABCVolume;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for the library's geometry plug-in. The 3D structure with explicit hydrogens comes from
 * {@link Geometry3D}: the input's own coordinates when it is 3D ("if2D", "never"), else the
 * lowest-energy conformer of a ModelBuilder3D build ("always", or "if2D" on a 2D input; the
 * optimization level sets how many conformers are tried).
 * <ul>
 * <li>Energies: Geometry3D's simple energy; "Dreiding" is its plain form, "MMFF94"
 * adds the electrostatics of MMFF94 partial charges.</li>
 * <li>Projections: the van der Waals spheres projected along 200 directions (1000 when the
 * projection is optimized), their union measured on a 0.1 Å grid; the radius is that of the
 * smallest circle about the projected centre holding all spheres; the lengths perpendicular to the
 * smallest and largest projection are the extent of the spheres along that direction.</li>
 * <li>Volume: CDK's VABC van der Waals volume.</li>
 * <li>Steric hindrance per atom: the share of the atom's solvent-accessible sphere (probe 1.4 Å)
 * that other atoms cover, from CDK's numerical surface.</li>
 * </ul>
 */
public class GeometryPlugin extends CalculatorPlugin {

	private boolean m_energy;

	private boolean m_volume;

	private boolean m_mmff94Energy;

	private boolean m_projections;

	private boolean m_mmff94Optimization;

	private boolean m_optimizeProjection;

	private String m_leConformer = "if2D";

	private int m_optimization = 1;

	private double m_dreidingValue = Double.NaN;

	private double m_mmff94Value = Double.NaN;

	private double m_volumeValue = Double.NaN;

	/** Smallest and largest projection area, radius, and the lengths perpendicular to the areas. */
	private final double[] m_proj = new double[6];

	/** @param b whether the Dreiding energy is calculated */
	public void setCalculateEnergy(final boolean b) {
		m_energy = b;
	}

	/** @param b whether the van der Waals volume is calculated */
	public void setCalculateVolume(final boolean b) {
		m_volume = b;
	}

	/** @param b whether the MMFF94 energy is calculated */
	public void setCalculateMMFF94Energy(final boolean b) {
		m_mmff94Energy = b;
	}

	/** @param b whether the projections are calculated */
	public void setCalculateMoleculeProjections(final boolean b) {
		m_projections = b;
	}

	/** @param b whether the lowest-energy conformer is chosen by the MMFF94 energy */
	public void setMMFF94Optimization(final boolean b) {
		m_mmff94Optimization = b;
	}

	/** @param b whether the projections are searched along more directions */
	public void setOptimizeProjection(final boolean b) {
		m_optimizeProjection = b;
	}

	/** @param when "if2D", "never" or "always": when the lowest-energy conformer is taken */
	public void setCalculateForLEConformer(final String when) {
		m_leConformer = when;
	}

	/** @param level 0 to 3: how hard the lowest-energy conformer is searched */
	public void setOptimization(final int level) {
		m_optimization = level;
	}

	@Override
	protected void calculate() throws Exception {
		final boolean always = "always".equals(m_leConformer);
		IAtomContainer ac = Geometry3D.build(m_input, !always);
		if (always || "if2D".equals(m_leConformer) && m_input.getDim() != 3) {
			ac = Geometry3D.withCoordinates(ac, Geometry3D.conformers(ac, 0, 0.1, 10 * (m_optimization + 1),
					m_mmff94Optimization, Long.MAX_VALUE).get(0));
		}
		final Point3d[] xyz = Geometry3D.coordinates(ac);
		m_dreidingValue = m_energy ? Geometry3D.energy(ac, xyz, false) : Double.NaN;
		m_mmff94Value = m_mmff94Energy ? Geometry3D.energy(ac, xyz, true) : Double.NaN;
		m_volumeValue = m_volume ? VABCVolume.calculate(ac) : Double.NaN;
		Arrays.fill(m_proj, Double.NaN);
		if (m_projections) {
			projections(ac, xyz, m_optimizeProjection ? 1000 : 200);
		}
		final NumericalSurface surface = new NumericalSurface(ac, 1.4, 3);
		surface.calculateSurface();
		final double[] areas = surface.getAllSurfaceAreas();
		final Double[] hindrance = new Double[m_calc.getAtomCount()];
		for (int i = 0; i < hindrance.length; i++) {
			final double r = Geometry3D.vdw(ac.getAtom(i)) + 1.4;
			hindrance[i] = Math.max(0, 1 - areas[i] / (4 * Math.PI * r * r));
		}
		m_results.put("hindrance", hindrance);
	}

	private void projections(final IAtomContainer ac, final Point3d[] xyz, final int directions) {
		final double step = 0.1;
		final int n = xyz.length;
		final double[] pu = new double[n], pv = new double[n], pz = new double[n], rad = new double[n];
		m_proj[0] = m_proj[2] = Double.MAX_VALUE;
		m_proj[1] = m_proj[3] = -1;
		for (int d = 0; d < directions; d++) {
			// points spread over the half sphere: a projection along -v is that along v
			final double z = 1 - (d + 0.5) / directions, s = Math.sqrt(1 - z * z), phi = d * 2.399963229728653;
			final Vector3d dir = new Vector3d(s * Math.cos(phi), s * Math.sin(phi), z), u = new Vector3d(),
					v = new Vector3d();
			u.cross(dir, Math.abs(dir.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0));
			u.normalize();
			v.cross(dir, u);
			double lu = Double.MAX_VALUE, lv = Double.MAX_VALUE, hu = -Double.MAX_VALUE, hv = -Double.MAX_VALUE;
			double lz = Double.MAX_VALUE, hz = -Double.MAX_VALUE, cu = 0, cv = 0;
			for (int i = 0; i < n; i++) {
				final Vector3d p = new Vector3d(xyz[i]);
				pu[i] = p.dot(u);
				pv[i] = p.dot(v);
				pz[i] = p.dot(dir);
				rad[i] = Geometry3D.vdw(ac.getAtom(i));
				lu = Math.min(lu, pu[i] - rad[i]);
				hu = Math.max(hu, pu[i] + rad[i]);
				lv = Math.min(lv, pv[i] - rad[i]);
				hv = Math.max(hv, pv[i] + rad[i]);
				lz = Math.min(lz, pz[i] - rad[i]);
				hz = Math.max(hz, pz[i] + rad[i]);
				cu += pu[i] / n;
				cv += pv[i] / n;
			}
			final int w = (int) Math.ceil((hu - lu) / step) + 1, h = (int) Math.ceil((hv - lv) / step) + 1;
			final boolean[] grid = new boolean[w * h];
			int cells = 0;
			double radius = 0;
			for (int i = 0; i < n; i++) {
				radius = Math.max(radius, Math.hypot(pu[i] - cu, pv[i] - cv) + rad[i]);
				for (int x = (int) ((pu[i] - rad[i] - lu) / step); x <= (int) ((pu[i] + rad[i] - lu) / step); x++) {
					for (int y = (int) ((pv[i] - rad[i] - lv) / step); y <= (int) ((pv[i] + rad[i] - lv) / step); y++) {
						if (x < w && y < h && !grid[x * h + y]
								&& Math.hypot(lu + (x + 0.5) * step - pu[i], lv + (y + 0.5) * step - pv[i]) <= rad[i]) {
							grid[x * h + y] = true;
							cells++;
						}
					}
				}
			}
			final double area = cells * step * step;
			if (area < m_proj[0]) {
				m_proj[0] = area;
				m_proj[4] = hz - lz;
			}
			if (area > m_proj[1]) {
				m_proj[1] = area;
				m_proj[5] = hz - lz;
			}
			m_proj[2] = Math.min(m_proj[2], radius);
			m_proj[3] = Math.max(m_proj[3], radius);
		}
	}

	/** @return the Dreiding energy in kcal/mol, NaN if not calculated */
	public double getDreidingEnergy() {
		return m_dreidingValue;
	}

	/** @return the MMFF94 energy in kcal/mol, NaN if not calculated */
	public double getMMFF94Energy() {
		return m_mmff94Value;
	}

	/** @return the smallest projection area in Å², NaN if not calculated */
	public double getMinimalProjectionArea() {
		return m_proj[0];
	}

	/** @return the largest projection area in Å², NaN if not calculated */
	public double getMaximalProjectionArea() {
		return m_proj[1];
	}

	/** @return the smallest projection radius in Å, NaN if not calculated */
	public double getMinimalProjectionRadius() {
		return m_proj[2];
	}

	/** @return the largest projection radius in Å, NaN if not calculated */
	public double getMaximalProjectionRadius() {
		return m_proj[3];
	}

	/** @return the length perpendicular to the smallest projection in Å, NaN if not calculated */
	public double getMinZ() {
		return m_proj[4];
	}

	/** @return the length perpendicular to the largest projection in Å, NaN if not calculated */
	public double getMaxZ() {
		return m_proj[5];
	}

	/** @return the van der Waals volume in Å³, NaN if not calculated */
	public double getVolume() {
		return m_volumeValue;
	}
}
