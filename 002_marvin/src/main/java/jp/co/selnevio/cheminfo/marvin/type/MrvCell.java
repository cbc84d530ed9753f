/*
 * Holds a Marvin molecule in an ordinary in-table KNIME cell, the type `MrvCellFactory.create`
 * picks when the serialized molecule is below the blob threshold. `MrvSerializer` writes the
 * molecule as an int length followed by Java-serialized bytes, and reads it back in the same
 * order. The Marvin string is exported on demand. Equality and hashing call `MrvCellFactory`, so
 * they stay consistent with each other.
 */
package jp.co.selnevio.cheminfo.marvin.type;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellDataOutput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.NodeLogger;

/**
 * The {@link MrvValue} implementation.
 * 
 */
public final class MrvCell extends DataCell implements MrvValue,
		StringValue {

	/**
	 * Serializer for the {@link MrvCell}.
	 */
	public static class MrvSerializer implements
			DataCellSerializer<MrvCell> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void serialize(final MrvCell cell,
				final DataCellDataOutput output) throws IOException {

            // Serializing to memory first makes the byte count available for the length prefix.
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(stream);
                oos.writeObject(cell.getMolecule());
                // Flushing moves the pending object data into `stream` before `toByteArray` runs.
                oos.flush();
            } finally {
            	oos.close();
            }
            final byte[] b = stream.toByteArray();
            // The int length must come before the bytes, because `deserialize` reads in that same
            // order.
            output.writeInt(b.length);
            output.write(b);				
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public MrvCell deserialize(final DataCellDataInput input)
				throws IOException {
            final int size = input.readInt();
            final byte[] b = new byte[size];
            // `readFully` either fills all `size` bytes or throws, so a short read cannot feed a
            // truncated stream to deserialization.
            input.readFully(b);
            final ByteArrayInputStream stream = new ByteArrayInputStream(b);
            ObjectInputStream ois = null;
            Molecule mol = null;
            try {
                ois = new ObjectInputStream(stream);
                // The stored molecule's class must be loadable; otherwise an `IOException` is
                // thrown after logging.
                mol = (Molecule) ois.readObject();
            } catch (final ClassNotFoundException e) {
                LOGGER.warn("Unable to generate Marvin cell", e);
                throw new IOException("Unable to generate Marvin cell", e);
            } finally {
            	// The stream can be null when its constructor throws on corrupt input, so it is
            	// closed only if it was created.
            	if (ois != null) {
            		ois.close();
            	}
            }			
            // The constructor rejects null, so a stream holding a null object fails here with a
            // `NullPointerException`.
            return new MrvCell(mol);
		}
		
	}
	
	/**
	 * The logger instance.
	 */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MrvCell.class);

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = -1196992577583993115L;
	
	/**
	 * The {@link DataType} of this cell.
	 */
	public static final DataType TYPE = DataType.getType(MrvCell.class);


	/**
	 * Get a serializer for this {@link MrvCell}.
	 * 
	 * @return The {@link MrvSerializer} for this {@link MrvCell}.
	 */
	@Deprecated
	public static final DataCellSerializer<MrvCell> getCellSerializer() {
		// A new serializer is built on every call.
		return new MrvSerializer();
	}	

	/**
	 * The underlying molecule.
	 */
	private final Molecule m_mol;
	
	/**
	 * Create new MrvCell based on a molecule.
	 * 
	 * @param mol The molecule.
	 */
	MrvCell(final Molecule mol) {
		// This check guarantees `m_mol` is never null for the cell's lifetime.
		if (mol == null) {
			throw new NullPointerException(
					"Molecule value can not be null.");
		}
		
        // The caller's molecule instance is kept as is, with no copy made.
        m_mol = mol;	
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Molecule getMolecule() {
		return m_mol;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMrvValue() {
        try {
            // The Marvin text is not cached; each call exports `m_mol` with the format string
            // `"mrv:SP"`.
            return MolExporter.exportToFormat(m_mol, "mrv:SP");
        } catch (IOException e) {
            LOGGER.warn("Error while creating Marvin string", e);
            // On any export failure the result is `""`, so rendering and `toString` see empty text
            // instead of an exception.
            return "";
        }
        catch (Exception e) {
            LOGGER.warn("Error while creating Marvin string", e);
            return "";
        }
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStringValue() {
		// `getStringValue` returns exactly the `getMrvValue` text.
		return getMrvValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getMrvValue();
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean equalsDataCell(final DataCell dc) {
        final Molecule mol1 = m_mol;
        // The cast assumes `dc` is an `MrvCell`, which gives direct access to its `m_mol`.
        final Molecule mol2 = ((MrvCell) dc).m_mol;
        return MrvCellFactory.equalsMolecule(mol1, mol2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean equalContent(final DataValue otherValue) {
		// unique SMILES is canonical
		final Molecule mol1 = getMolecule();
		// The other side may be any `MrvValue`, including a blob or adapter cell.
		final Molecule mol2 = ((MrvValue) otherValue).getMolecule();
		return MrvCellFactory.equalsMolecule(mol1, mol2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final Molecule mol = m_mol;
        // Cells that are equal under `equalsMolecule` get the same hash, since the factory uses
        // the same `EQUALS_TYPE` rule for both.
        return MrvCellFactory.hashCodeMolecule(mol);
    }

}
