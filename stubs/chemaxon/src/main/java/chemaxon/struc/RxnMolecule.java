package chemaxon.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

/**
 * Stand-in for the library's reaction. All components are atoms of one CDK container, each atom
 * tagged with its role (reactant, agent, product) and component group as CDK's
 * {@link ReactionManipulator#toMolecule(IReaction)} does; {@link #reaction()} gives the CDK
 * reaction back. Serialised as a molecule plus each atom's role and group. A reaction read as a
 * query (reaction SMARTS) keeps its query atoms; its components are its connected parts.
 */
public class RxnMolecule extends Molecule {

	private static final long serialVersionUID = 1L;

	/** An empty reaction. */
	public RxnMolecule() {
		super();
	}

	/**
	 * Stand-in plumbing: a reaction molecule over the given CDK reaction.
	 *
	 * @param rxn the reaction
	 */
	public RxnMolecule(final IReaction rxn) {
		super(ReactionManipulator.toMolecule(rxn));
	}

	/**
	 * Stand-in plumbing: a reaction molecule over a container whose atoms carry their reaction
	 * role; atoms without a component group get the number of their connected part.
	 *
	 * @param ac the atoms of all components
	 */
	public RxnMolecule(final IAtomContainer ac) {
		super(ac);
		int grp = 1000;
		for (final IAtom a : ac.atoms()) {
			if (a.getProperty(CDKConstants.REACTION_GROUP) == null) {
				grp++;
				final Deque<IAtom> todo = new ArrayDeque<>(List.of(a));
				while (!todo.isEmpty()) {
					final IAtom b = todo.pop();
					if (b.getProperty(CDKConstants.REACTION_GROUP) == null) {
						b.setProperty(CDKConstants.REACTION_GROUP, grp);
						for (final IBond bond : ac.getConnectedBondsList(b)) {
							todo.push(bond.getOther(b));
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a copy of a molecule as a new component.
	 *
	 * @param mol the component
	 * @param type 0 reactant, 1 product, 2 agent
	 */
	public void addComponent(final Molecule mol, final int type) {
		int grp = 0;
		for (final IAtom a : cdk().atoms()) {
			final Integer g = a.getProperty(CDKConstants.REACTION_GROUP);
			grp = Math.max(grp, g == null ? 0 : g);
		}
		final IAtomContainer c = mol.clone().cdk();
		for (final IAtom a : c.atoms()) {
			a.setProperty(CDKConstants.REACTION_ROLE,
					type == 0 ? ReactionRole.Reactant : type == 1 ? ReactionRole.Product : ReactionRole.Agent);
			a.setProperty(CDKConstants.REACTION_GROUP, grp + 1);
		}
		cdk().add(c);
	}

	/**
	 * @param mol a molecule
	 * @return the molecule if it is a reaction, else null
	 */
	public static RxnMolecule getReaction(final Molecule mol) {
		return mol instanceof RxnMolecule ? (RxnMolecule) mol : null;
	}

	/** @return the number of reactants */
	public int getReactantCount() {
		return components(ReactionRole.Reactant).size();
	}

	/** @return the number of products */
	public int getProductCount() {
		return components(ReactionRole.Product).size();
	}

	/**
	 * @param role reactant, agent or product
	 * @return Stand-in plumbing: the atoms of each component of this role, in atom order
	 */
	public List<List<IAtom>> components(final ReactionRole role) {
		final Map<Object, List<IAtom>> comps = new LinkedHashMap<>();
		for (final IAtom a : cdk().atoms()) {
			if (role == a.getProperty(CDKConstants.REACTION_ROLE)) {
				comps.computeIfAbsent(a.getProperty(CDKConstants.REACTION_GROUP), k -> new ArrayList<>()).add(a);
			}
		}
		return new ArrayList<>(comps.values());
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
