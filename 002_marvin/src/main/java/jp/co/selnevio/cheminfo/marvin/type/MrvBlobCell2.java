/*
 * Stores a Marvin Molecule in a KNIME blob cell and offers it as many chemistry string formats,
 * each produced on demand by MolExporter from the one wrapped molecule. Every format getter logs a
 * warning and returns an empty string when export fails instead of throwing. The nested serializer
 * writes the molecule with Java object serialization into a length-prefixed byte block and reads
 * it back in the same order. Equality and hashing are delegated to MrvCellFactory.
 */
package jp.co.selnevio.cheminfo.marvin.type;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.CMLValue;
import org.knime.chem.types.InchiValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.RxnValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmartsValue;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.BlobDataCell;
import org.knime.core.node.NodeLogger;

/** DataCell implementation for storing molecules as Java objects inside the
 * data table.
 */
public final class MrvBlobCell2
    extends BlobDataCell implements MrvValue, MolValue, 
    SdfValue, Mol2Value,
    SmilesValue, CMLValue, InchiValue, PdbValue,
    RxnValue, SmartsValue, StringValue {

    /**
     * Helper class to serialize cells.
     */
    public static class MrvBlobSerializer
        implements DataCellSerializer<MrvBlobCell2> {
        /**
         * {@inheritDoc} Writes the serialized molecule to the data
         *             output.
         */
        @Override
        public void serialize(final MrvBlobCell2 cell,
                              final DataCellDataOutput output)
            throws IOException {
            // The molecule is serialized into an in-memory buffer first, so its total byte count
            // is known before anything is written to the cell output.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(stream);
                oos.writeObject(cell.getMolecule());
                oos.flush();
            } finally {
                // Closing the object stream flushes it; the byte array stream keeps the bytes, so
                // toByteArray still works afterwards.
                oos.close();
            }
            byte[] b = stream.toByteArray();
            // The length prefix lets deserialize size its buffer exactly; for a 1200-byte payload
            // the output holds the int 1200 followed by those 1200 bytes, and deserialize must
            // read them in that order.
            output.writeInt(b.length);
            output.write(b);
        }
        /**
         * {@inheritDoc} Creates a new cell from the data
         *             container.
         */
        @Override
        public MrvBlobCell2 deserialize(final DataCellDataInput input)
            throws IOException {
            // Reads the length prefix written by serialize, so the two methods must keep the same
            // layout.
            int size = input.readInt();
            byte[] b = new byte[size];
            // readFully fills all size bytes or throws, so the object stream always receives the
            // whole payload.
            input.readFully(b);
            ByteArrayInputStream stream = new ByteArrayInputStream(b);
            ObjectInputStream ois = null;
            Molecule mol = null;
            try {
                ois = new ObjectInputStream(stream);
                mol = (Molecule)ois.readObject();
            } catch (ClassNotFoundException e) {
                LOGGER.warn("Unable to generate Marvin cell", e);
                throw new IOException("Unable to generate Marvin cell", e);
            } finally {
                // The object stream is null here when its constructor threw, for example on an
                // unreadable stream header, so it is closed only if it was created.
                if (ois != null) {
                    ois.close();
                }
            }
            // The constructor rejects null, so a stream that yields a null object ends in a
            // NullPointerException rather than an empty cell.
            return new MrvBlobCell2(mol);
        }
    }

    /** logger instance used in this class. */
    private static final NodeLogger LOGGER
        = NodeLogger.getLogger(MrvBlobCell2.class);

    /** For serialization. */
    private static final long serialVersionUID = 9059891116396639451L;


    /** Get serializer to stream object to and from eventually permanent
     * storage.
     * @return Cell serializer instance.
     */
    @Deprecated
    public static final DataCellSerializer<MrvBlobCell2> getCellSerializer() {
        // Returns a new serializer on each call; the serializer keeps no state of its own.
        return new MrvBlobSerializer();
    }

    /**
     * Source of every exported format; set once in the constructor and never null.
     */
    private final Molecule m_mol;

    /**
     * @param mol Molecule value to store internally
     * @throws NullPointerException If arguments are null.
     */
    MrvBlobCell2(final Molecule mol) {
        // Enforces the non-null rule that all getters rely on.
        if (mol == null) {
            throw new NullPointerException("Molecule value can not be null.");
        }
        m_mol = mol;
    }

    /** {@inheritDoc} */
    @Override
	public Molecule getMolecule() {
        return m_mol;
    }
    
    /** {@inheritDoc} */
	@Override
	public String getMrvValue() {
        try {
			// Exports again on every call with no caching; both catch blocks log and return an
			// empty string, so an empty string means export failed.
			return MolExporter.exportToFormat(m_mol, "mrv:SP");
		} catch (IOException e) {
            LOGGER.warn("Error while creating Marvin string", e);
            return "";
		}catch (Exception e) {
            LOGGER.warn("Error while creating Marvin string", e);
            return "";
		}
	}
	
	/**
	 * Same pattern as getMrvValue but in MDL Molfile format.
	 */
	@Override
	public String getMolValue() {
        try {
			return MolExporter.exportToFormat(m_mol, "mol");
		} catch (IOException e) {
            LOGGER.warn("Error while creating Mol string", e);
            return "";
        } catch (Exception e) {
            LOGGER.warn("Error while creating Mol string", e);
            return "";
		}
	}
	
	/**
	 * Same pattern, SD file format.
	 */
	@Override
	public String getSdfValue() {
        try {
			return MolExporter.exportToFormat(m_mol, "sdf");
		} catch (IOException e) {
	        LOGGER.warn("Error while creating Sdf string", e);
	        return "";
		}catch (Exception e) {
            LOGGER.warn("Error while creating Sdf string", e);
            return "";
		}
	}

	/**
	 * Same pattern, Mol2 format.
	 */
	@Override
	public String getMol2Value() {
        try {
			return MolExporter.exportToFormat(m_mol, "mol2");
		} catch (IOException e) {
            LOGGER.warn("Error while creating Mol2 string", e);
            return "";
		} catch (Exception e) {
            LOGGER.warn("Error while creating Mol2 string", e);
            return "";
		}
	}

	/**
	 * Same pattern, SMILES format.
	 */
	@Override
	public String getSmilesValue() {
        try {
			return MolExporter.exportToFormat(m_mol, "smiles");
		} catch (IOException e) {
            LOGGER.warn("Error while creating Smiles string", e);
            return "";
		} catch (Exception e) {
            LOGGER.warn("Error while creating Smiles string", e);
            return "";
		}
	}

	/**
	 * Same pattern, CML format.
	 */
	@Override
	public String getCMLValue() {
        try {
			return MolExporter.exportToFormat(m_mol, "cml");
		} catch (IOException e) {
            LOGGER.warn("Error while creating CML string", e);
            return "";
		} catch (Exception e) {
            LOGGER.warn("Error while creating CML string", e);
            return "";
		}
	}

	/**
	 * Same pattern, InChI format, under the InchiValue getter name.
	 */
	@Override
	public String getInchiString() {
        try {
			return MolExporter.exportToFormat(m_mol, "inchi");
		} catch (IOException e) {
            LOGGER.warn("Error while creating Inchi string", e);
            return "";
		} catch (Exception e) {
            LOGGER.warn("Error while creating Inchi string", e);
            return "";
		}
	}

	/**
	 * Same pattern, PDB format.
	 */
	@Override
	public String getPdbValue() {
        try {
			return MolExporter.exportToFormat(m_mol, "pdb");
		} catch (IOException e) {
            LOGGER.warn("Error while creating Pdb string", e);
            return "";
		} catch (Exception e) {
            LOGGER.warn("Error while creating Pdb string", e);
            return "";
		}
	}

	/**
	 * Same pattern, RXN format, applied to the same molecule.
	 */
	@Override
	public String getRxnValue() {
        try {
			return MolExporter.exportToFormat(m_mol, "rxn");
		} catch (IOException e) {
            LOGGER.warn("Error while creating Rxn string", e);
            return "";
		} catch (Exception e) {
            LOGGER.warn("Error while creating Rxn string", e);
            return "";
		}
	}

	/**
	 * Same pattern, SMARTS format.
	 */
	@Override
	public String getSmartsValue() {
        try {
			return MolExporter.exportToFormat(m_mol, "smarts");
		} catch (IOException e) {
            LOGGER.warn("Error while creating Smarts string", e);
            return "";
		} catch (Exception e) {
            LOGGER.warn("Error while creating Smarts string", e);
            return "";
		}
	}

    /** {@inheritDoc} */
    @Override
    public String getStringValue() {
        // The plain string view is the Marvin export, so a failed export shows as an empty string.
        return getMrvValue();
    }

    /** {@inheritDoc} Return the Marvin representation of the cell. */
    @Override
    public String toString() {
        // Shares getMrvValue, so display text and string value always match.
        return getMrvValue();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        Molecule mol1 = m_mol;
        // The cast expects dc to be a MrvBlobCell2; any other class would raise
        // ClassCastException.
        Molecule mol2 = ((MrvBlobCell2)dc).m_mol;
        return MrvCellFactory.equalsMolecule(mol1, mol2);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean equalContent(final DataValue otherValue) {
        // Goes through the MrvValue interface, so the other value can be any MrvValue, not only
        // this cell class.
        Molecule mol1 = ((MrvValue)this).getMolecule();
        Molecule mol2 = ((MrvValue)otherValue).getMolecule();
        return MrvCellFactory.equalsMolecule(mol1, mol2);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        Molecule mol = m_mol;
        // Uses the same factory as the equality methods, so the hash is computed from the molecule
        // rather than from this cell object.
        return MrvCellFactory.hashCodeMolecule(mol);
    }
}
