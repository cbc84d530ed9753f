package com.chemaxon.descriptors.common;

import chemaxon.descriptors.MolecularDescriptor;

/** Stand-in for the library's descriptor generator: makes empty descriptors of its kind and parameters. */
public abstract class DescriptorGenerator {

	/** @return Stand-in plumbing: a new descriptor, to be generated from a molecule */
	public abstract MolecularDescriptor createDescriptor();
}
