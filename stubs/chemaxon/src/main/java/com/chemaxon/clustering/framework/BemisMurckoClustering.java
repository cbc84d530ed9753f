package com.chemaxon.clustering.framework;

import chemaxon.struc.Molecule;

import com.chemaxon.clustering.common.IDBasedHierarchicClustering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fragment.MurckoFragmenter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Stand-in for the library's Bemis-Murcko framework clustering. Level 1 groups the molecules by their
 * framework (rings and linkers, from CDK's {@link MurckoFragmenter}), level 2 by the generic framework (all
 * atoms carbon, all bonds single), level 3 by its reduced form (linker chains shortened to one bond); frameworks
 * are told apart by their unique SMILES. A level is built only while the one below has more than one cluster,
 * so the hierarchy ends at its first single cluster.
 */
public final class BemisMurckoClustering {

	private final List<Molecule> m_molecules;

	private BemisMurckoClustering(final List<Molecule> molecules) {
		m_molecules = molecules;
	}

	/** @return a clustering of the molecules, indexed in list order */
	public static BemisMurckoClustering ofMolecules(final List<Molecule> molecules) {
		return new BemisMurckoClustering(molecules);
	}

	/**
	 * @return the clusters and their frameworks
	 * @throws CDKException if a framework has no SMILES
	 */
	public FrameworkClusteringResults launch() throws CDKException {
		final int n = m_molecules.size();
		final int[] leaf = new int[n], node = new int[n];
		final IAtomContainer[] frameworks = new IAtomContainer[n];
		final List<Integer> parent = new ArrayList<Integer>();
		final List<Double> level = new ArrayList<Double>();
		final List<IAtomContainer> nodeFrameworks = new ArrayList<IAtomContainer>();
		for (int l = 1; l <= 3; l++) {
			final Map<String, Integer> byKey = new HashMap<String, Integer>();
			for (int i = 0; i < n; i++) {
				frameworks[i] = l == 1 ? framework(m_molecules.get(i).cdk()) : l == 2 ? generic(frameworks[i])
						: reduced(frameworks[i]);
				final String key = new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(
						frameworks[i]);
				Integer c = byKey.get(key);
				if (c == null) {
					c = nodeFrameworks.size();
					byKey.put(key, c);
					nodeFrameworks.add(frameworks[i]);
					parent.add(-1);
					level.add((double) l);
				}
				if (l == 1) {
					leaf[i] = c;
				} else {
					parent.set(node[i], c);
				}
				node[i] = c;
			}
			if (byKey.size() <= 1) {
				break;
			}
		}
		return new FrameworkClusteringResults(new IDBasedHierarchicClustering(leaf, parent.stream().mapToInt(
				Integer::intValue).toArray(), level.stream().mapToDouble(Double::doubleValue).toArray()),
				nodeFrameworks);
	}

	/** The framework of a copy of the molecule, each atom given hydrogens for the bonds it lost. */
	private static IAtomContainer framework(final IAtomContainer mol) throws CDKException {
		final IAtomContainer copy;
		try {
			copy = mol.clone();
		} catch (final CloneNotSupportedException e) {
			throw new CDKException(e.getMessage(), e);
		}
		final IAtomContainer f = MurckoFragmenter.scaffold(copy);
		for (final IAtom a : f.atoms()) {
			int lost = 0;
			for (final IBond b : copy.getConnectedBondsList(a)) {
				lost += f.contains(b) ? 0 : Math.max(1, b.getOrder() == null ? 1 : b.getOrder().numeric());
			}
			a.setImplicitHydrogenCount((a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount())
					+ lost);
		}
		return f;
	}

	/** A copy with all atoms carbon and all bonds single. */
	private static IAtomContainer generic(final IAtomContainer f) throws CDKException {
		final IAtomContainer g = copy(f);
		for (final IAtom a : g.atoms()) {
			a.setSymbol("C");
			a.setAtomicNumber(6);
			a.setFormalCharge(0);
			a.setMassNumber(null);
			a.setIsAromatic(false);
		}
		for (final IBond b : g.bonds()) {
			b.setOrder(IBond.Order.SINGLE);
			b.setIsAromatic(false);
		}
		return hydrogenize(g);
	}

	/** A copy of a generic framework with every chain atom between two others replaced by a bond. */
	private static IAtomContainer reduced(final IAtomContainer g) throws CDKException {
		final IAtomContainer r = copy(g);
		Cycles.markRingAtomsAndBonds(r);
		for (boolean again = true; again;) {
			again = false;
			for (final IAtom a : r.atoms()) {
				if (!a.isInRing() && r.getConnectedAtomsCount(a) == 2) {
					final List<IAtom> nbs = r.getConnectedAtomsList(a);
					r.removeAtom(a);
					r.addBond(r.indexOf(nbs.get(0)), r.indexOf(nbs.get(1)), IBond.Order.SINGLE);
					again = true;
					break;
				}
			}
		}
		return hydrogenize(r);
	}

	private static IAtomContainer copy(final IAtomContainer f) throws CDKException {
		try {
			return f.clone();
		} catch (final CloneNotSupportedException e) {
			throw new CDKException(e.getMessage(), e);
		}
	}

	/** Gives each (carbon) atom the hydrogens that make it four-valent. */
	private static IAtomContainer hydrogenize(final IAtomContainer g) {
		for (final IAtom a : g.atoms()) {
			a.setImplicitHydrogenCount(Math.max(0, 4 - g.getConnectedAtomsCount(a)));
		}
		return g;
	}
}
