package jp.co.selnevio.cheminfo.marvin.type;

import chemaxon.struc.Molecule;

import java.io.IOException;

import org.knime.core.data.AdapterCell;
import org.knime.core.data.AdapterValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellDataInput;
import org.knime.core.data.DataCellSerializer;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.node.NodeLogger;

/**
 * AdapterCell for the {@link MrvValue}.
 * 
 */
public final class MrvAdapterCell extends AdapterCell implements MrvValue,
		StringValue {

	/**
	 * The {@link AdapterCell.AdapterCellSerializer} for {@link MrvAdapterCell}
	 * .
	 * 
	 */
	public static final class MrvAdapterCellSerializer extends
			AdapterCellSerializer<MrvAdapterCell> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public MrvAdapterCell deserialize(final DataCellDataInput input)
				throws IOException {
			return new MrvAdapterCell(input);
		}

	}

	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MrvAdapterCell.class);

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = -6098855448935187321L;

	/**
	 * The raw {@link DataType} of this cell.
	 */
	public static final DataType RAW_TYPE = DataType
			.getType(MrvAdapterCell.class);

	/**
	 * Get a serializer for this {@link MrvAdapterCell}
	 * 
	 * @return The {@link MrvAdapterCellSerializer} for this
	 *         {@link MrvAdapterCell}
	 */
	@Deprecated
	public static final DataCellSerializer<MrvAdapterCell> getCellSerializer() {
		return new MrvAdapterCellSerializer();
	}

	/**
	 * Create a new {@link MrvAdapterCell} from given
	 * {@link DataCellDataInput}.
	 * 
	 * @param input
	 *            The {@link DataCellDataInput} to read the cell from.
	 * @throws IOException
	 *             Unable to create cell from the given stream.
	 */
	private MrvAdapterCell(final DataCellDataInput input) throws IOException {
		super(input);
	}

	/**
	 * Create new {@link MrvAdapterCell} from given {@link MrvCell}.
	 * 
	 * @param mrv
	 *            The {@link MrvCell} to base this cell on.
	 */
	MrvAdapterCell(final MrvCell mrv) {
		super(mrv);
	}

	/**
	 * Create new {@link MrvAdapterCell} from given {@link MrvBlobCell}.
	 * 
	 * @param mrv
	 *            The {@link MrvBlobCell} to base this cell on.
	 */
	MrvAdapterCell(final MrvBlobCell mrv) {
		super(mrv);
	}

	/**
	 * Create new {@link MrvAdapterCell} from given cell that holds a {@link MrvValue}.
	 * 
	 * @param mrv
	 *            The cell to base this cell on.
	 */
	MrvAdapterCell(final DataCell mrv) {
		super(mrv);
	}

	/**
	 * Create new {@link MrvAdapterCell} from given {@link MrvValue} cell and the adapters
	 * of another cell.
	 * 
	 * @param mrv
	 *            The cell to base this cell on.
	 * @param predefinedAdapters
	 *            The adapters to keep.
	 */
	MrvAdapterCell(final DataCell mrv, final AdapterValue predefinedAdapters) {
		super(mrv, predefinedAdapters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Molecule getMolecule() {
		MrvValue value = null;
		try {
			value = (MrvValue) lookupFromAdapterMap(MrvValue.class);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					"Unable to auto-convert input molecule to a Marvin Molecule.",
					e);
		}
		return value.getMolecule();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMrvValue() {
		MrvValue value = null;
		try {
			value = (MrvValue) lookupFromAdapterMap(MrvValue.class);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(
					"Unable to access Marvin value after auto-conversion to a Marvin Molecule.",
					e);
		}
		return value.getMrvValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStringValue() {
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
		// unique SMILES is canonical
		final Molecule mol1 = getMolecule();
		final Molecule mol2 = ((MrvAdapterCell) dc).getMolecule();
		return MrvCellFactory.equalsMolecule(mol1, mol2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean equalContent(final DataValue otherValue) {
		// unique SMILES is canonical
		final Molecule mol1 = getMolecule();
		final Molecule mol2 = ((MrvValue) otherValue).getMolecule();
		return MrvCellFactory.equalsMolecule(mol1, mol2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// unique SMILES is canonical
		final Molecule mol = getMolecule();
		return MrvCellFactory.hashCodeMolecule(mol);
	}

}
