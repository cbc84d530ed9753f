package chemaxon.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

/**
 * Stand-in for the library's reaction. All components are atoms of one CDK container, each atom
 * tagged with its role (reactant, agent, product) and component group as CDK's
 * {@link ReactionManipulator#toMolecule(IReaction)} does; {@link #reaction()} gives the CDK
 * reaction back. Serialised as a molecule plus each atom's role and group.
 */
public class RxnMolecule extends Molecule {

	private static final long serialVersionUID = 1L;

	/**
	 * Stand-in plumbing: a reaction molecule over the given CDK reaction.
	 *
	 * @param rxn the reaction
	 */
	public RxnMolecule(final IReaction rxn) {
		super(ReactionManipulator.toMolecule(rxn));
	}

	/** @return Stand-in plumbing: the CDK reaction, sharing this molecule's atoms */
	public IReaction reaction() {
		return ReactionManipulator.toReaction(cdk());
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		for (final IAtom a : cdk().atoms()) {
			final ReactionRole role = a.getProperty(CDKConstants.REACTION_ROLE);
			final Integer grp = a.getProperty(CDKConstants.REACTION_GROUP);
			out.writeInt(role == null ? -1 : role.ordinal());
			out.writeInt(grp == null ? 0 : grp);
		}
	}

	private void readObject(final ObjectInputStream in) throws IOException {
		for (final IAtom a : cdk().atoms()) {
			final int role = in.readInt();
			if (role >= 0) {
				a.setProperty(CDKConstants.REACTION_ROLE, ReactionRole.values()[role]);
			}
			a.setProperty(CDKConstants.REACTION_GROUP, in.readInt());
		}
	}
}
