/*
 * A KNIME data cell that holds a ChemAxon Molecule in memory and exposes it as Marvin, Mol, SDF,
 * Mol2, SMILES, CML, InChI, PDB, RXN, SMARTS and plain-string values. Each value is produced by a
 * fresh MolExporter export on every call. The nested serializer stores the molecule with Java
 * object serialization behind a length prefix, and reads that same layout back into a new cell.
 * Equality and hashing go through MrvCellFactory helpers, so cells compare by molecule content
 * rather than by identity. Export failures are logged and returned as empty strings instead of
 * being thrown.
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
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.NodeLogger;

/**
 * This class represents a KNIME cell which holds a molecule. MrvCell2 keeps the
 * molecule object in memory and supports Molecule, Mol, Mol2, Sdf, Smiles,
 * Inchi, Cml, Pdb, Reaction, and Smarts along with String.
 *
 */
public final class MrvCell2 extends DataCell implements MrvValue, MolValue,
        SdfValue, Mol2Value, SmilesValue, CMLValue, InchiValue, PdbValue,
        RxnValue, SmartsValue, StringValue  {
    /** Logger. */
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(MrvCell2.class);

    /**
     * Pins the serialization version so that reading a serialized cell does not depend on a hash
     * computed from the class shape.
     */
    private static final long serialVersionUID = 7627249673361212946L;

    /** Serializer for this class. */
    public static class MrvSerializer implements
            DataCellSerializer<MrvCell2> {
        /** {@inheritDoc} */
        @Override
        public void serialize(final MrvCell2 cell,
                final DataCellDataOutput output) throws IOException {

            // initialize output stream
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;

            try {
                // write molecule object
                oos = new ObjectOutputStream(stream);
                // writeObject throws NotSerializableException if any object reachable from the
                // molecule is not serializable.
                oos.writeObject(cell.getMolecule());
                // Pushes any buffered block data into the byte array stream, whose contents are
                // read only after the finally block closes the object stream.
                oos.flush();
            } finally {
                // close output stream
                oos.close();
            }

            // convert to array of byte
            byte[] b = stream.toByteArray();

            // write length of byte array followed by the array data
            output.writeInt(b.length);
            // The int prefix tells deserialize how large a buffer to allocate and where this
            // cell's bytes end in the shared output. Both methods must keep this length-then-bytes
            // order in step.
            output.write(b);
        }

        /** {@inheritDoc} */
        @Override
        public MrvCell2 deserialize(
                final DataCellDataInput input) throws IOException {
            // read length of byte array
            int size = input.readInt();
            // The size comes from the prefix written by serialize. A negative value makes this
            // allocation throw NegativeArraySizeException.
            byte[] b = new byte[size];

            // read array data
            input.readFully(b);

            // create input stream
            ByteArrayInputStream stream = new ByteArrayInputStream(b);
            // Starts as null so the finally block can skip close when the ObjectInputStream
            // constructor itself fails.
            ObjectInputStream ois = null;
            Molecule mol = null;

            try {
                // read Molecule object
                ois = new ObjectInputStream(stream);
                // The cast assumes the stored object is a Molecule, as serialize writes it. Any
                // other object raises ClassCastException.
                mol = (Molecule) ois.readObject();
            } catch (ClassNotFoundException e) {
                LOGGER.warn("Unable to generate Marvin cell", e);
                // A missing class is rethrown as IOException with the cause kept, so it fits this
                // method's throws clause.
                throw new IOException("Unable to generate Marvin cell", e);
            } finally {
                // close input stream
                if (ois != null) {
                    ois.close();
                }
            }

            // return new Marvin cell
            return new MrvCell2(mol);
        }
    }

    /** Return a serializer for this cell type. @deprecated */
    @Deprecated
    public static final DataCellSerializer<MrvCell2> getCellSerializer()
    {
        // Returns a new serializer on each call. The nested class holds no state, so any instance
        // works the same.
        return new MrvSerializer();
    }

    /**
     * Create a new MrvCell2 instance with a given molecule.
     *
     * @param mol the molecule object
     * @throws NullPointerException if mol is <code>null</code>
     */
    MrvCell2(final Molecule mol) {
        // check if valid molecule
        if (mol == null) {
            // Rejecting null here means every getter, equalsDataCell and hashCode can use m_mol
            // without a null check.
            throw new NullPointerException(
                    "Molecule value can not be null.");
        }

        // set molecule
        m_mol = mol;
    }

    /** The data type of this cell. */
    public static final DataType TYPE = DataType.getType(MrvCell2.class);

    /** The molecule. */
    private final Molecule m_mol;

    /** {@inheritDoc} */
    @Override
    public Molecule getMolecule() {
        // Returns the cell's own Molecule instance, so changing it changes every later export,
        // equality check and hash of this cell.
        return m_mol;
    }

    /** {@inheritDoc} */
    @Override
    public String getMrvValue() {
        try {
            // The text after the colon is passed to MolExporter as export options. The export runs
            // again on every call.
            return MolExporter.exportToFormat(m_mol, "mrv:SP");
        } catch (IOException e) {
            LOGGER.warn("Error while creating Marvin string", e);
            return "";
        } catch (Exception e) {
            LOGGER.warn("Error while creating Marvin string", e);
            // Both catch blocks behave the same way: they log a warning and return an empty
            // string, so callers get "" rather than an exception when export fails.
            return "";
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getMolValue() {
        try {
            // Follows the same pattern as getMrvValue and differs only in the format name passed
            // to MolExporter.
            return MolExporter.exportToFormat(m_mol, "mol");
        } catch (IOException e) {
            LOGGER.warn("Error while creating Mol string", e);
            return "";
        } catch (Exception e) {
            LOGGER.warn("Error while creating Mol string", e);
            return "";
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getSdfValue() {
        try {
            return MolExporter.exportToFormat(m_mol, "sdf");
        } catch (IOException e) {
            LOGGER.warn("Error while creating Sdf string", e);
            return "";
        } catch (Exception e) {
            LOGGER.warn("Error while creating Sdf string", e);
            return "";
        }
    }

    /** {@inheritDoc} */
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

    /** {@inheritDoc} */
    @Override
    public String getSmilesValue() {
        try {
            // As with the other formats, a failed SMILES export yields an empty string, not null.
            return MolExporter.exportToFormat(m_mol, "smiles");
        } catch (IOException e) {
            LOGGER.warn("Error while creating Smiles string", e);
            return "";
        } catch (Exception e) {
            LOGGER.warn("Error while creating Smiles string", e);
            return "";
        }
    }

    /** {@inheritDoc} */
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

    /** {@inheritDoc} */
    @Override
    public String getInchiString() {
        try {
            // A failure to generate InChI ends as a logged warning and an empty string.
            return MolExporter.exportToFormat(m_mol, "inchi");
        } catch (IOException e) {
            LOGGER.warn("Error while creating Inchi string", e);
            return "";
        } catch (Exception e) {
            LOGGER.warn("Error while creating Inchi string", e);
            return "";
        }
    }

    /** {@inheritDoc} */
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

    /** {@inheritDoc} */
    @Override
    public String getRxnValue() {
        try {
            // Any failure of the rxn export is handled like the other formats: it is logged and
            // reported as an empty string.
            return MolExporter.exportToFormat(m_mol, "rxn");
        } catch (IOException e) {
            LOGGER.warn("Error while creating Rxn string", e);
            return "";
        } catch (Exception e) {
            LOGGER.warn("Error while creating Rxn string", e);
            return "";
        }
    }

    /** {@inheritDoc} */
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
        // Plain-string access returns the Marvin form, so string-based consumers see the same text
        // as toString.
        return getMrvValue();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Each call performs a full Marvin export, so printing or logging a cell repeats that
        // work.
        return getMrvValue();
    }

    /**
     * @param dc the other MrvCell2 to compare this to
     * @return true if the molecules are perceived to be equal
     */
    protected boolean equalsDataCell(final DataCell dc) {
        Molecule mol1 = this.m_mol;
        // The cast throws ClassCastException for any other cell class, so callers must pass an
        // MrvCell2.
        Molecule mol2 = ((MrvCell2)dc).m_mol;
        return MrvCellFactory.equalsMolecule(mol1, mol2);
    }

    /**
     * Compares through the MrvValue interface, so any value implementing it can be compared, not
     * only MrvCell2. Values that do not implement it fail the cast.
     */
    protected boolean equalContent(final DataValue otherValue) {
        Molecule mol1 = ((MrvValue)this).getMolecule();
        Molecule mol2 = ((MrvValue)otherValue).getMolecule();
        return MrvCellFactory.equalsMolecule(mol1, mol2);
    }

    /**
     * {@inheritDoc} <br/>
     * Overrides implementation in
     *
     * @see DataCell.
     */
    @Override
    public int hashCode() {
        Molecule mol = m_mol;
        // Hashing goes through MrvCellFactory just as equality does, so the two helpers must stay
        // consistent for cells to work as keys in hash-based collections.
        return MrvCellFactory.hashCodeMolecule(mol);
    }
}
