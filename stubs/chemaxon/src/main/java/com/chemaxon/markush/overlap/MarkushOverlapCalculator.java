package com.chemaxon.markush.overlap;

import chemaxon.formats.MolExporter;
import chemaxon.marvin.calculations.MarkushEnumerationPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.silent.PseudoAtom;

/**
 * Stand-in for the library's Markush overlap calculator; no served package compares Markush
 * libraries, so this is a plain stand-in computed from the input. Both structures are enumerated
 * whole with {@link MarkushEnumerationPlugin} (at most 100000 structures each) and compared by
 * unique SMILES; the overlap is the set of query library members that the target library also
 * holds. The library size ratio is the overlap's size over the query library's size; the
 * fragment count ratio is the share of the query's R-group members that occur in the overlap.
 * The fused Markush result is the query's scaffold with only those members (it may cover more
 * than the overlap); the Markush result is that structure if it covers exactly the overlap, else
 * an R-group structure "R1" whose members are the overlapping structures. Without overlap both
 * results are empty molecules.
 */
public class MarkushOverlapCalculator {

	private static final BigInteger MAX = BigInteger.valueOf(100000);

	private Molecule m_query, m_target, m_markush, m_fused, m_last;

	/** The library of the last query, kept while the same query is set again. */
	private Map<String, Molecule> m_lastLib;

	private double m_enumRatio = Double.NaN, m_fragRatio = Double.NaN;

	/** @param query the query Markush structure */
	public void setQuery(final Molecule query) {
		m_query = query;
	}

	/** @param target the target Markush structure */
	public void setTarget(final Molecule target) {
		m_target = target;
	}

	/** @throws MarkushOverlapException if a library can't be enumerated */
	public void calculate() throws MarkushOverlapException {
		if (m_query != m_last) {
			m_lastLib = library(m_query);
			m_last = m_query;
		}
		final Map<String, Molecule> query = m_lastLib;
		final Set<String> target = library(m_target).keySet();
		final Map<Integer, Set<Integer>> used = new TreeMap<>();
		final List<IAtomContainer> common = new ArrayList<>();
		for (final Map.Entry<String, Molecule> e : query.entrySet()) {
			if (target.contains(e.getKey())) {
				common.add(e.getValue().cdk());
				final String code = (String) e.getValue().properties().get("Markush code");
				for (final String pick : code.isEmpty() ? new String[0] : code.split(",")) {
					final String[] p = pick.substring(1).split("=");
					used.computeIfAbsent(Integer.valueOf(p[0]), k -> new TreeSet<>()).add(Integer.parseInt(p[1]) - 1);
				}
			}
		}
		m_enumRatio = common.size() / (double) query.size();
		int all = 0, kept = 0;
		final Map<Integer, List<IAtomContainer>> members = new TreeMap<>();
		if (m_query instanceof RgMolecule) {
			for (final IRGroupList l : ((RgMolecule) m_query).query().getRGroupDefinitions().values()) {
				all += l.getRGroups().size();
				final List<IAtomContainer> ms = new ArrayList<>();
				for (final int i : used.getOrDefault(l.getRGroupNumber(), Set.of())) {
					ms.add(RgMolecule.member(l.getRGroups().get(i)));
				}
				kept += ms.size();
				members.put(l.getRGroupNumber(), ms);
			}
		}
		m_fragRatio = kept / (double) all;
		if (common.isEmpty()) {
			m_fused = new Molecule();
			m_markush = new Molecule();
			return;
		}
		m_fused = m_query instanceof RgMolecule ? new RgMolecule(m_query.clone(), members) : m_query.clone();
		if (library(m_fused).size() == common.size()) {
			m_markush = m_fused;
		} else {
			final Molecule root = new Molecule();
			root.cdk().addAtom(new PseudoAtom("R1"));
			m_markush = new RgMolecule(root, Map.of(1, common));
		}
	}

	/** @return the unique SMILES of the library's structures, each to its structure */
	private static Map<String, Molecule> library(final Molecule mol) throws MarkushOverlapException {
		final MarkushEnumerationPlugin p = new MarkushEnumerationPlugin();
		p.setEnumCodeNeeded(true);
		try {
			p.checkMolecule(mol);
			p.setMolecule(mol, true, false);
			if (!p.run()) {
				throw new MarkushOverlapException(p.getErrorMessage());
			}
		} catch (final PluginException e) {
			throw new MarkushOverlapException(e.getMessage());
		}
		if (p.countEnumerations().compareTo(MAX) > 0) {
			throw new MarkushOverlapException("The library of " + p.countEnumerations()
					+ " structures is too large to compare here (at most " + MAX + ")");
		}
		final Map<String, Molecule> lib = new LinkedHashMap<>();
		try {
			for (Molecule s; (s = p.getNextStructure()) != null;) {
				lib.putIfAbsent(MolExporter.exportToFormat(s, "smiles:u"), s);
			}
		} catch (final IOException e) {
			throw new MarkushOverlapException(e.getMessage());
		}
		return lib;
	}

	/** @return the overlap's size over the query library's size (NaN before a calculation) */
	public double getEnumCountRatio() {
		return m_enumRatio;
	}

	/** @return the share of the query's R-group members found in the overlap (NaN without any) */
	public double getFragmentCountRatio() {
		return m_fragRatio;
	}

	/** @return the overlap as a Markush structure */
	public Molecule getMarkushResult() {
		return m_markush;
	}

	/** @return the query's scaffold with the R-group members found in the overlap */
	public Molecule getFusedMarkushResult() {
		return m_fused;
	}
}
