package com.chemaxon.clustering.common;

import chemaxon.descriptors.MDGeneratorException;
import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.struc.Molecule;

import com.chemaxon.descriptors.common.DescriptorComparator;
import com.chemaxon.descriptors.common.DescriptorGenerator;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the library's clustering input builder: collects molecules, then makes their descriptors. */
public final class MolInputBuilder {

	private final List<Molecule> m_molecules = new ArrayList<Molecule>();

	/** @param mol the next molecule; its index is the number of molecules added before */
	public void addMolecule(final Molecule mol) {
		m_molecules.add(mol);
	}

	/**
	 * @param generator makes the descriptors
	 * @param comparator compares them
	 * @return the input
	 * @throws MDGeneratorException if a molecule's descriptor can't be made
	 */
	public MolInput build(final DescriptorGenerator generator, final DescriptorComparator comparator)
			throws MDGeneratorException {
		final List<MolecularDescriptor> descriptors = new ArrayList<MolecularDescriptor>();
		for (final Molecule mol : m_molecules) {
			final MolecularDescriptor d = generator.createDescriptor();
			d.generate(mol);
			descriptors.add(d);
		}
		return new MolInput(descriptors, comparator);
	}
}
