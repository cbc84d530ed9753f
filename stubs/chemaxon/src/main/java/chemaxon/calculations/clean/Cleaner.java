package chemaxon.calculations.clean;

import chemaxon.marvin.calculations.Geometry3D;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Stand-in for the library's coordinate cleaner: 2D layout through CDK's
 * StructureDiagramGenerator, 3D coordinates through CDK's ModelBuilder3D (each disconnected part
 * built alone and set side by side along x), then relaxed on a simple force field
 * ({@link Geometry3D#relax}), as ModelBuilder3D leaves rings distorted. The molecule's coordinates
 * are replaced in place. A partial 2D clean keeps the given atoms (and the bonds between them) where
 * they are.
 */
public final class Cleaner {

	private Cleaner() {
	}

	/**
	 * @param mol the molecule to lay out
	 * @param dim 2 or 3
	 * @param opts cleaning options (ignored here)
	 * @throws IllegalArgumentException if CDK can't lay the structure out
	 */
	public static void clean(final Molecule mol, final int dim, final String opts) {
		final IAtomContainer ac = mol.cdk();
		try {
			if (dim == 3) {
				final ModelBuilder3D mb = ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance());
				double x = 0;
				for (final IAtomContainer part : ConnectivityChecker.partitionIntoMolecules(ac).atomContainers()) {
					if (part.getAtomCount() == 1) {
						part.getAtom(0).setPoint3d(new Point3d());
					} else {
						mb.generate3DCoordinates(part, false);
					}
					double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
					for (final IAtom a : part.atoms()) {
						min = Math.min(min, a.getPoint3d().x);
						max = Math.max(max, a.getPoint3d().x);
					}
					for (final IAtom a : part.atoms()) {
						a.getPoint3d().x += x - min;
					}
					x += max - min + 3;
				}
				for (final IAtom a : ac.atoms()) {
					a.setPoint2d(null);
				}
				Geometry3D.relax(ac, 2000);
			} else {
				final StructureDiagramGenerator sdg = new StructureDiagramGenerator();
				if (mol instanceof RxnMolecule) {
					sdg.generateCoordinates(((RxnMolecule) mol).reaction());
				} else {
					sdg.generateCoordinates(ac);
				}
				for (final IAtom a : ac.atoms()) {
					a.setPoint3d(null);
				}
			}
		} catch (final Exception e) {
			throw new IllegalArgumentException("Can't clean in " + dim + "D: " + e.getMessage(), e);
		}
	}

	/**
	 * Lays out a 2D molecule again, keeping some atoms in place; without 2D coordinates (or for
	 * 3D) it is a full {@link #clean(Molecule, int, String)}.
	 *
	 * @param mol the molecule to lay out
	 * @param dim 2 or 3
	 * @param fixed 0-based indexes of the atoms that keep their coordinates
	 * @param opts cleaning options (ignored here)
	 * @throws IllegalArgumentException if CDK can't lay the structure out
	 */
	public static void partialClean(final Molecule mol, final int dim, final int[] fixed, final String opts) {
		if (dim != 2 || mol.getDim() != 2) {
			clean(mol, dim, opts);
			return;
		}
		final IAtomContainer ac = mol.cdk();
		try {
			final Set<IAtom> atoms = new HashSet<>();
			for (final int i : fixed) {
				atoms.add(ac.getAtom(i));
			}
			final Set<IBond> bonds = new HashSet<>();
			for (final IBond b : ac.bonds()) {
				if (atoms.contains(b.getBegin()) && atoms.contains(b.getEnd())) {
					bonds.add(b);
				}
			}
			final StructureDiagramGenerator sdg = new StructureDiagramGenerator();
			sdg.setMolecule(ac, false, atoms, bonds);
			sdg.generateCoordinates();
		} catch (final Exception e) {
			throw new IllegalArgumentException("Can't clean in 2D: " + e.getMessage(), e);
		}
	}
}
