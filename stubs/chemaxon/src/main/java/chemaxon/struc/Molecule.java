package chemaxon.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Stand-in for the library's molecule. The structure is a CDK {@link IAtomContainer}; the
 * dimension (0, 2 or 3) follows from the atoms' coordinates. Name, properties and the input
 * format are kept alongside.
 * <p>
 * Serialised as an isomeric CXSMILES written in atom order plus the exact coordinates, the name
 * and the properties (a query read from SMARTS is kept as SMARTS).
 * <p>
 * Stand-in plumbing: {@link #Molecule(IAtomContainer)} and {@link #cdk()} hand the CDK container
 * to the other stand-in packages.
 */
public class Molecule implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** SMILES flavour that keeps everything but coordinates. */
	private static final int SER = SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.AtomAtomMap
			| SmiFlavor.UseAromaticSymbols | SmiFlavor.CxSmiles;

	private transient IAtomContainer m_ac;

	private MPropertyContainer m_props = new MPropertyContainer();

	private String m_inputFormat;

	/** The document holding this molecule, if any. */
	transient MDocument m_doc;

	/** An empty molecule. */
	public Molecule() {
		this(SilentChemObjectBuilder.getInstance().newAtomContainer());
	}

	/**
	 * Stand-in plumbing: a molecule over the given CDK container (not copied).
	 *
	 * @param ac the structure
	 */
	public Molecule(final IAtomContainer ac) {
		m_ac = ac;
	}

	/** @return Stand-in plumbing: the CDK container behind this molecule (live, not a copy) */
	public IAtomContainer cdk() {
		return m_ac;
	}

	/** @return 3 if any atom has 3D coordinates, else 2 if any has 2D ones, else 0 */
	public int getDim() {
		int dim = 0;
		for (final IAtom a : m_ac.atoms()) {
			if (a.getPoint3d() != null) {
				return 3;
			}
			if (a.getPoint2d() != null) {
				dim = 2;
			}
		}
		return dim;
	}

	/** @return whether this is a reaction ({@link RxnMolecule}) */
	public boolean isReaction() {
		return this instanceof RxnMolecule;
	}

	/** Perceives the atoms' hybridization (CDK's atom types). */
	public void calcHybridization() {
		try {
			org.openscience.cdk.tools.manipulator.AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(m_ac);
		} catch (final CDKException e) {
			throw new IllegalArgumentException("Can't perceive hybridization: " + e.getMessage(), e);
		}
	}

	/** @return the number of atoms */
	public int getAtomCount() {
		return m_ac.getAtomCount();
	}

	/**
	 * @param i atom index
	 * @return the atom: a view on the CDK atom
	 */
	public MolAtom getAtom(final int i) {
		return new MolAtom(m_ac.getAtom(i));
	}

	/** @return the name (title), empty if it has none */
	public String getName() {
		return m_ac.getTitle() == null ? "" : m_ac.getTitle();
	}

	/** @return the comment (a molfile's third header line), empty if it has none */
	public String getComment() {
		final Object c = m_ac.getProperty(CDKConstants.REMARK);
		return c == null ? "" : c.toString();
	}

	/** @return whether it has no atoms */
	public boolean isEmpty() {
		return m_ac.isEmpty();
	}

	/** @param fmt name of the format the molecule was read from */
	public void setInputFormat(final String fmt) {
		m_inputFormat = fmt;
	}

	/** @return name of the format the molecule was read from, or null */
	public String getInputFormat() {
		return m_inputFormat;
	}

	/**
	 * Drops cached information. This stand-in caches nothing, so there is nothing to drop.
	 *
	 * @param mask what to drop
	 */
	public void clearCachedInfo(final int mask) {
	}

	/** @return the number of properties */
	public int getPropertyCount() {
		return m_props.m_map.size();
	}

	/**
	 * @param i property index, in insertion order
	 * @return its name
	 */
	public String getPropertyKey(final int i) {
		return new ArrayList<>(m_props.m_map.keySet()).get(i);
	}

	/** @return the property container (live) */
	public MPropertyContainer properties() {
		return m_props;
	}

	/**
	 * @param key property name
	 * @param value its value; null removes the property
	 */
	public void setProperty(final String key, final String value) {
		if (value == null) {
			m_props.m_map.remove(key);
		} else {
			m_props.m_map.put(key, value);
		}
	}

	/**
	 * @param key property name
	 * @param value its typed value; null removes the property
	 */
	public void setPropertyObject(final String key, final MProp value) {
		if (value == null) {
			m_props.m_map.remove(key);
		} else {
			m_props.m_map.put(key, value);
		}
	}

	/** Removes all properties. */
	public void clearProperties() {
		m_props.m_map.clear();
	}

	/** @return the document holding this molecule, or null */
	public MDocument getDocument() {
		return m_doc;
	}

	/** Perceives aromaticity (Daylight model) and marks aromatic atoms and bonds. */
	public void aromatize() {
		try {
			new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(m_ac);
		} catch (final CDKException e) {
			throw new IllegalArgumentException("Can't aromatize: " + e.getMessage(), e);
		}
	}

	/**
	 * Perceives aromaticity. This stand-in has one aromaticity model, so every method gives it.
	 *
	 * @param method the aromatization method
	 */
	public void aromatize(final int method) {
		aromatize();
	}

	/** Turns aromatic rings into alternating single and double bonds (Kekulé form). */
	public void dearomatize() {
		try {
			Kekulization.kekulize(m_ac);
		} catch (final CDKException e) {
			throw new IllegalArgumentException("Can't dearomatize: " + e.getMessage(), e);
		}
		for (final IAtom a : m_ac.atoms()) {
			a.setIsAromatic(false);
		}
		for (final IBond b : m_ac.bonds()) {
			b.setIsAromatic(false);
		}
	}

	/** @return the disconnected parts as new molecules, each with a copy of the properties */
	public Molecule[] convertToFrags() {
		final IAtomContainerSet set = ConnectivityChecker.partitionIntoMolecules(clone().m_ac);
		final Molecule[] frags = new Molecule[set.getAtomContainerCount()];
		for (int i = 0; i < frags.length; i++) {
			frags[i] = new Molecule(set.getAtomContainer(i));
			frags[i].m_props.m_map.putAll(m_props.m_map);
		}
		return frags;
	}

	/**
	 * Adds a copy of another molecule's atoms and bonds to this one.
	 *
	 * @param other the molecule to add
	 * @param check whether atoms at the same place would be merged; they are always added apart here
	 */
	public void fuse(final Molecule other, final boolean check) {
		m_ac.add(other.clone().m_ac);
	}

	/** @return a deep copy without document */
	@Override
	public Molecule clone() {
		try {
			final Molecule m = (Molecule) super.clone();
			m.m_ac = m_ac.clone();
			m.m_props = new MPropertyContainer();
			m.m_props.m_map.putAll(m_props.m_map);
			m.m_doc = null;
			return m;
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return a deep copy, in a new document if this one is in a document */
	public Molecule cloneMoleculeWithDocument() {
		final Molecule m = clone();
		if (m_doc != null) {
			new MDocument(m);
		}
		return m;
	}

	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(m_ac.getTitle());
		final boolean query = m_ac instanceof QueryAtomContainer;
		out.writeBoolean(query);
		if (query) {
			out.writeObject(Smarts.generate(m_ac));
			return;
		}
		final int[] order = new int[m_ac.getAtomCount()];
		try {
			out.writeObject(new SmilesGenerator(SER).create(m_ac, order));
		} catch (final CDKException e) {
			throw new IOException("Can't serialise molecule: " + e.getMessage(), e);
		}
		out.writeObject(order);
		final int dim = getDim();
		out.writeInt(dim);
		for (final IAtom a : m_ac.atoms()) {
			if (dim == 3) {
				out.writeDouble(a.getPoint3d() == null ? 0 : a.getPoint3d().x);
				out.writeDouble(a.getPoint3d() == null ? 0 : a.getPoint3d().y);
				out.writeDouble(a.getPoint3d() == null ? 0 : a.getPoint3d().z);
			} else if (dim == 2) {
				out.writeDouble(a.getPoint2d() == null ? 0 : a.getPoint2d().x);
				out.writeDouble(a.getPoint2d() == null ? 0 : a.getPoint2d().y);
			}
		}
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		final String title = (String) in.readObject();
		try {
			if (in.readBoolean()) {
				m_ac = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
				Smarts.parse(m_ac, (String) in.readObject());
			} else {
				m_ac = new SmilesParser(SilentChemObjectBuilder.getInstance())
						.parseSmiles((String) in.readObject());
				final int[] order = (int[]) in.readObject();
				final IAtom[] atoms = new IAtom[order.length];
				for (int i = 0; i < order.length; i++) {
					atoms[i] = m_ac.getAtom(order[i]);
				}
				m_ac.setAtoms(atoms);
				final int dim = in.readInt();
				for (final IAtom a : atoms) {
					if (dim == 3) {
						a.setPoint3d(new javax.vecmath.Point3d(in.readDouble(), in.readDouble(), in.readDouble()));
					} else if (dim == 2) {
						a.setPoint2d(new javax.vecmath.Point2d(in.readDouble(), in.readDouble()));
					}
				}
			}
		} catch (final CDKException e) {
			throw new IOException("Can't read serialised molecule: " + e.getMessage(), e);
		}
		m_ac.setTitle(title);
	}
}
