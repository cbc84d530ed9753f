package chemaxon.metabolism;

import chemaxon.struc.Molecule;

/** Stand-in for the library's description of a biotransformation of its default library. */
public class BiotransformationInfo {

	/** The biotransformation's name. */
	public final String name;

	/** An example: a reaction from a substrate to its metabolite. */
	public final Molecule example;

	BiotransformationInfo(final String name, final Molecule example) {
		this.name = name;
		this.example = example;
	}
}
