package jp.co.selnevio.cheminfo.marvin.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;

import org.knime.bio.types.PdbCell;
import org.knime.bio.types.PdbCellFactory;
import org.knime.chem.types.CMLAdapterCell;
import org.knime.chem.types.CMLCellFactory;
import org.knime.chem.types.InchiAdapterCell;
import org.knime.chem.types.InchiCellFactory;
import org.knime.chem.types.Mol2AdapterCell;
import org.knime.chem.types.Mol2CellFactory;
import org.knime.chem.types.MolAdapterCell;
import org.knime.chem.types.MolCellFactory;
import org.knime.chem.types.RxnAdapterCell;
import org.knime.chem.types.RxnCellFactory;
import org.knime.chem.types.SdfAdapterCell;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SmartsAdapterCell;
import org.knime.chem.types.SmartsCellFactory;
import org.knime.chem.types.SmilesAdapterCell;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.DataType;

/**
 * The Structure Data Type.
 *
 * @final
 */
public final class StructureDataType {
	/**
	 * The map of structure data type string.
	 * The map has been prepared at the static block.
	 */
	private static final Map<String, DataType> structureDataTypes = new LinkedHashMap<>();

	/**
	 * The map of raw structure (adaptered) data type string.
	 * The map has been prepared at the static block.
	 */
	private static final Map<String, DataType> structureDataRawTypes;

	/**
	 * The static block.
	 * Prepared the maps of structure data type string.
	 */
	static {
		// structure cell
		structureDataTypes.put(MrvCellFactory.TYPE.getCellClass().getSimpleName(),
				MrvCellFactory.TYPE);
		// Keys are simple class names, so two cell classes with the same simple name would share
		// one entry, with the later value replacing the earlier one.
		structureDataTypes.put(MolCellFactory.TYPE.getCellClass().getSimpleName(),
				MolCellFactory.TYPE);
		structureDataTypes.put(SdfCellFactory.TYPE.getCellClass().getSimpleName(),
				SdfCellFactory.TYPE);
		structureDataTypes.put(Mol2CellFactory.TYPE.getCellClass().getSimpleName(),
				Mol2CellFactory.TYPE);
		structureDataTypes.put(SmilesCellFactory.TYPE.getCellClass().getSimpleName(),
				SmilesCellFactory.TYPE);
		structureDataTypes.put(CMLCellFactory.TYPE.getCellClass().getSimpleName(),
				CMLCellFactory.TYPE);
		structureDataTypes.put(InchiCellFactory.TYPE.getCellClass().getSimpleName(),
				InchiCellFactory.TYPE);
		structureDataTypes.put(PdbCellFactory.TYPE.getCellClass().getSimpleName(),
				PdbCellFactory.TYPE);
		structureDataTypes.put(RxnCellFactory.TYPE.getCellClass().getSimpleName(),
				RxnCellFactory.TYPE);
		structureDataTypes.put(SmartsCellFactory.TYPE.getCellClass().getSimpleName(),
				SmartsCellFactory.TYPE);

		// adapter cell
		structureDataRawTypes = new LinkedHashMap<>();
		// Keys repeat the simple names of the plain cell classes, but the values are adapter raw
		// types. This map alone backs the public getters.
		structureDataRawTypes.put(MrvCellFactory.TYPE.getCellClass().getSimpleName(),
				MrvAdapterCell.RAW_TYPE);
		structureDataRawTypes.put(MolCellFactory.TYPE.getCellClass().getSimpleName(),
				MolAdapterCell.RAW_TYPE);
		structureDataRawTypes.put(SdfCellFactory.TYPE.getCellClass().getSimpleName(),
				SdfAdapterCell.RAW_TYPE);
		structureDataRawTypes.put(Mol2CellFactory.TYPE.getCellClass().getSimpleName(),
				Mol2AdapterCell.RAW_TYPE);
		structureDataRawTypes.put(SmilesCellFactory.TYPE.getCellClass().getSimpleName(),
				SmilesAdapterCell.RAW_TYPE);
		structureDataRawTypes.put(CMLCellFactory.TYPE.getCellClass().getSimpleName(),
				CMLAdapterCell.RAW_TYPE);
		structureDataRawTypes.put(InchiCellFactory.TYPE.getCellClass().getSimpleName(),
				InchiAdapterCell.RAW_TYPE);
		// PDB is the one entry mapped to a plain cell type instead of an adapter RAW_TYPE.
		structureDataRawTypes.put(PdbCellFactory.TYPE.getCellClass().getSimpleName(),
				PdbCell.TYPE);
		structureDataRawTypes.put(RxnCellFactory.TYPE.getCellClass().getSimpleName(),
				RxnAdapterCell.RAW_TYPE);
		structureDataRawTypes.put(SmartsCellFactory.TYPE.getCellClass().getSimpleName(),
				SmartsAdapterCell.RAW_TYPE);

	}

	/**
	 * private constructor.
	 */
	private StructureDataType() {
	}

	/**
	 * Returns the set of the type String.
	 *
	 * @return
	 *     the set of the type String.
	 */
	public static Set<String> getTypeStrings() {
		// The returned set is a view backed by the map, in insertion order. Removing from it
		// removes the entry, and getTypes and getType reflect that change.
		return structureDataRawTypes.keySet();
	}

	/**
	 * Returns the collection of the DataType.
	 *
	 * @return
	 *     the collection of the DataType.
	 */
	public static Collection<DataType> getTypes() {
		return structureDataRawTypes.values();
	}

	/**
	 * Returns the DataType by the type string.
	 *
	 * @param type
	 *     the type string.
	 * @return
	 *     the DataType.
	 */
	public static DataType getType(final String type) {
		// Returns null for any name not registered above, including fully qualified class names.
		return structureDataRawTypes.get(type);
	}
}
