package jp.co.selnevio.cheminfo.marvin.util;

import chemaxon.formats.MFileFormat;

import java.util.List;

import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.knime.bio.types.PdbCell;
import org.knime.bio.types.PdbCellFactory;
import org.knime.bio.types.PdbValue;
import org.knime.chem.types.CMLAdapterCell;
import org.knime.chem.types.CMLCellFactory;
import org.knime.chem.types.CMLValue;
import org.knime.chem.types.InchiAdapterCell;
import org.knime.chem.types.InchiCellFactory;
import org.knime.chem.types.InchiValue;
import org.knime.chem.types.Mol2AdapterCell;
import org.knime.chem.types.Mol2CellFactory;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolAdapterCell;
import org.knime.chem.types.MolCellFactory;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.RxnAdapterCell;
import org.knime.chem.types.RxnCellFactory;
import org.knime.chem.types.RxnValue;
import org.knime.chem.types.SdfAdapterCell;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmartsAdapterCell;
import org.knime.chem.types.SmartsCellFactory;
import org.knime.chem.types.SmartsValue;
import org.knime.chem.types.SmilesAdapterCell;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.AdapterValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnFilter;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

public final class StructureColumnUtil {

    /**
     * Utility class.
     */
    private StructureColumnUtil() {
    }
    
    /**
     * Label used by the overload of createStructureColumnNameSelection that takes no label.
     */
    private static final String DEFAULT_LABEL = "The structure column";

    /**
     * Returns <code>true</code> if the <code>type</code> is a structure type.
     * @param type the data type, must not be <code>null</code>
     * @return whether it is a structure data type or not
     */
    public static boolean isStructureType(final DataType type) {
        // For adapter types only adaptability counts. An adapter type adaptable to none of the ten
        // structure values returns false without reaching the isCompatible checks below. A null
        // type throws NullPointerException.
        if (type.isCompatible(AdapterValue.class)) {
            if (type.isAdaptableToAny(
                    MrvValue.class, MolValue.class,  SdfValue.class, Mol2Value.class, SmilesValue.class, CMLValue.class, InchiValue.class, PdbValue.class, RxnValue.class, SmartsValue.class)) {
                return true;
            }
            return false;
        }
        // The order of these checks does not affect the result; any one compatible value makes it
        // a structure type.
        if (type.isCompatible(MrvValue.class)) {
            return true;
        }
        if (type.isCompatible(MolValue.class)) {
            return true;
        }
        if (type.isCompatible(SdfValue.class)) {
            return true;
        }
        if (type.isCompatible(Mol2Value.class)) {
            return true;
        }
        if (type.isCompatible(SmilesValue.class)) {
            return true;
        }
        if (type.isCompatible(CMLValue.class)) {
            return true;
        }
        if (type.isCompatible(InchiValue.class)) {
            return true;
        }
        if (type.isCompatible(PdbValue.class)) {
            return true;
        }
        if (type.isCompatible(RxnValue.class)) {
            return true;
        }
        if (type.isCompatible(SmartsValue.class)) {
            return true;
        }
        return false;
    }

    /**
     * Converts a {@link org.knime.core.data.DataType} which is a {@link AdapterValue} with adaptable structures or directly a structure type
     * into a direct structure type.
     * 
     * @param type the structure data type (can be an {@link AdapterValue} or a specialized type)
     * @return the direct specialized structure type
     */
    public static DataType getStructureType(final DataType type) {
        // Branches are tried in this order and the first match wins. A type adaptable to several
        // structure values maps to the earliest one: Mrv before Mol, Mol before Sdf, and so on.
        // getFormat uses the same order, so the returned type and the format name agree. Keep both
        // lists in step.
        if (type.isCompatible(AdapterValue.class)) {
            if (type.isAdaptable(MrvValue.class)) {
                return MrvAdapterCell.RAW_TYPE;
            } else if (type.isAdaptable(MolValue.class)) {
                return MolAdapterCell.RAW_TYPE;
            } else if (type.isAdaptable(SdfValue.class)) {
                return SdfAdapterCell.RAW_TYPE;
            } else if (type.isAdaptable(Mol2Value.class)) {
                return Mol2AdapterCell.RAW_TYPE;
            } else if (type.isAdaptable(SmilesValue.class)) {
                return SmilesAdapterCell.RAW_TYPE;
            } else if (type.isAdaptable(CMLValue.class)) {
                return CMLAdapterCell.RAW_TYPE;
            } else if (type.isAdaptable(InchiValue.class)) {
                return InchiAdapterCell.RAW_TYPE;
            } else if (type.isAdaptable(PdbValue.class)) {
                // Pdb is the one adapter branch that returns a plain cell type rather than an
                // adapter RAW_TYPE. StructureDataTypeListCellRenderer matches the same
                // PdbCell.TYPE value.
                return PdbCell.TYPE;
            } else if (type.isAdaptable(RxnValue.class)) {
                return RxnAdapterCell.RAW_TYPE;
            } else if (type.isAdaptable(SmartsValue.class)) {
                return SmartsAdapterCell.RAW_TYPE;
            } else {
                throw new IllegalArgumentException("The specified data type is not a structure type.");
            }
        } else {
            // Non-adapter types map to the factory's plain cell type, again with the first
            // compatible value winning.
            if (type.isCompatible(MrvValue.class)) {
                return MrvCellFactory.TYPE;
            } else if (type.isCompatible(MolValue.class)) {
                return MolCellFactory.TYPE;
            } else if (type.isCompatible(SdfValue.class)) {
                return SdfCellFactory.TYPE;
            } else if (type.isCompatible(Mol2Value.class)) {
                return Mol2CellFactory.TYPE;
            } else if (type.isCompatible(SmilesValue.class)) {
                return SmilesCellFactory.TYPE;
            } else if (type.isCompatible(CMLValue.class)) {
                return CMLCellFactory.TYPE;
            } else if (type.isCompatible(InchiValue.class)) {
                return InchiCellFactory.TYPE;
            } else if (type.isCompatible(PdbValue.class)) {
                return PdbCellFactory.TYPE;
            } else if (type.isCompatible(RxnValue.class)) {
                return RxnCellFactory.TYPE;
            } else if (type.isCompatible(SmartsValue.class)) {
                return SmartsCellFactory.TYPE;
            } else {
                throw new IllegalArgumentException("The specified data type is not a structure type.");
            }            
        }
    }

    /**
     * Converts a {@link org.knime.core.data.DataType} which is a {@link AdapterValue} with adaptable structures or directly a structure type
     * into the name of the matching {@link MFileFormat}.
     * @param type the structure data type (can be an {@link AdapterValue} or a specialized type)
     * @return the file format name of the structure type
     */
    public static String getFormat(final DataType type) {
        // Same precedence as getStructureType. An adapter type and a plain type of the same kind
        // yield the same format name.
        if (type.isCompatible(AdapterValue.class)) {
            if (type.isAdaptable(MrvValue.class)) {
                return MFileFormat.MRV.getName();
            } else if (type.isAdaptable(MolValue.class)) {
                return MFileFormat.MOL.getName();
            } else if (type.isAdaptable(SdfValue.class)) {
                return MFileFormat.SDF.getName();
            } else if (type.isAdaptable(Mol2Value.class)) {
                return MFileFormat.MOL2.getName();
            } else if (type.isAdaptable(SmilesValue.class)) {
                return MFileFormat.SMILES.getName();
            } else if (type.isAdaptable(CMLValue.class)) {
                return MFileFormat.CML.getName();
            } else if (type.isAdaptable(InchiValue.class)) {
                return MFileFormat.INCHI.getName();
            } else if (type.isAdaptable(PdbValue.class)) {
                return MFileFormat.PDB.getName();
            } else if (type.isAdaptable(RxnValue.class)) {
                return MFileFormat.RXN.getName();
            } else if (type.isAdaptable(SmartsValue.class)) {
                return MFileFormat.SMARTS.getName();
            } else {
                throw new IllegalArgumentException("The specified data type is not a structure type.");
            }
        } else {
            if (type.isCompatible(MrvValue.class)) {
                return MFileFormat.MRV.getName();
            } else if (type.isCompatible(MolValue.class)) {
                return MFileFormat.MOL.getName();
            } else if (type.isCompatible(SdfValue.class)) {
                return MFileFormat.SDF.getName();
            } else if (type.isCompatible(Mol2Value.class)) {
                return MFileFormat.MOL2.getName();
            } else if (type.isCompatible(SmilesValue.class)) {
                return MFileFormat.SMILES.getName();
            } else if (type.isCompatible(CMLValue.class)) {
                return MFileFormat.CML.getName();
            } else if (type.isCompatible(InchiValue.class)) {
                return MFileFormat.INCHI.getName();
            } else if (type.isCompatible(PdbValue.class)) {
                return MFileFormat.PDB.getName();
            } else if (type.isCompatible(RxnValue.class)) {
                return MFileFormat.RXN.getName();
            } else if (type.isCompatible(SmartsValue.class)) {
                return MFileFormat.SMARTS.getName();
            } else {
                throw new IllegalArgumentException("The specified data type is not a structure type.");
            }            
        }
    }

    /**
     * Creates a {@link DialogComponentColumnNameSelection}, that lets the user choose a structure property column.
     * @param model the resulting column name
     * @param specIndex the input port that should be observed
     * @return a new {@link DialogComponentColumnNameSelection}
     */
    @SuppressWarnings("unchecked")
    public static DialogComponentColumnNameSelection createStructureColumnNameSelection(final SettingsModelString model, final int specIndex) {
        return createStructureColumnNameSelection(model, DEFAULT_LABEL, specIndex);
    }

    /**
     * Creates a {@link DialogComponentColumnNameSelection}, that lets the user choose a structure property column.
     * @param model the resulting column name
     * @param specIndex the input port that should be observed
     * @param label the component label
     * @return a new {@link DialogComponentColumnNameSelection}
     */
    @SuppressWarnings("unchecked")
    public static DialogComponentColumnNameSelection createStructureColumnNameSelection(final SettingsModelString model, final String label,
            final int specIndex) {
        // AdapterValue.class makes every adapter column selectable, including ones not adaptable
        // to any structure value. The find methods below reject those through isStructureType.
        return new DialogComponentColumnNameSelection(model, label, specIndex, MrvValue.class, MolValue.class, SdfValue.class, Mol2Value.class, 
                SmilesValue.class, CMLValue.class, InchiValue.class, PdbValue.class, RxnValue.class, SmartsValue.class, AdapterValue.class);
    }

    /**
     * Creates a {@link DialogComponentColumnFilter} for selecting structure property columns.
     * @param model the resulting list of column names
     * @param specIndex the input port that should be observed
     * @return the {@link DialogComponentColumnFilter}
     */
    public static DialogComponentColumnFilter createStructureColumnFilter(final SettingsModelFilterString model, final int specIndex) {
        // Accepts the same value classes as the column selection, so adapter columns are listed
        // here too.
        return new DialogComponentColumnFilter(model, specIndex, false, MrvValue.class, MolValue.class, SdfValue.class, Mol2Value.class, 
                SmilesValue.class, CMLValue.class, InchiValue.class, PdbValue.class, RxnValue.class, SmartsValue.class, AdapterValue.class);
    }

    /**
     * Find the first column in the <code>spec</code>, whose {@link DataColumnSpec} returns <code>true</code> for
     * {@link #isStructureType(DataType)}.
     * @param spec the {@link DataTableSpec} to look into for structure cells
     * @return index of the first {@link DataColumnSpec} that contains structures
     * @throws InvalidSettingsException if there is none or multiple structure columns in <code>spec</code>
     */
    public static int findStructureColumnIndex(final DataTableSpec spec) throws InvalidSettingsException {
        // isMultiple is set once the first structure column is seen, so a second one throws. A
        // spec with no structure column reaches the null check below.
        String structure = null;
        boolean isMultiple = false;
        for (DataColumnSpec cspec : spec) {
            if (isStructureType(cspec.getType())) {
                if (isMultiple) {
                    throw new InvalidSettingsException("Two or more structure columns in input table.");
                }
                structure = cspec.getName();
                isMultiple = true;
            }
        }
        if (structure == null) {
            throw new InvalidSettingsException("No structure column in input table.");
        }
        // The column is looked up again by name. Column names in a DataTableSpec are unique, so
        // this is the same column the loop found.
        int structureIndex = spec.findColumnIndex(structure);
        if (structureIndex < 0) {
            throw new InvalidSettingsException("No such column in input table: " + structure);
        }
        DataType structureType = spec.getColumnSpec(structureIndex).getType();
        if (!isStructureType(structureType)) {
            throw new InvalidSettingsException("Column '" + structure + "' does not contain structures.");
        }
        return structureIndex;
    }

    /**
     * Retrieves and returns the index of the selected structure column in <code>spec</code>.
     * @param spec the {@link DataTableSpec} to look into for the selected structure column
     * @param structure selected structure column
     * @return the index of the column with the name <code>structure</code>
     * @throws InvalidSettingsException if <code>structure</code> is <code>null</code>, or if no such column exists, or if it is a non-structure column 
     */
    public static int findStructureColumnIndex(final DataTableSpec spec, final String structure) throws InvalidSettingsException {
        // A null name means no column has been chosen yet. It is reported as invalid settings
        // rather than as a NullPointerException.
        if (structure == null) {
            throw new InvalidSettingsException("Not selected structure column yet");
        }
        // findColumnIndex returns -1 for an unknown name.
        int structureIndex = spec.findColumnIndex(structure);
        if (structureIndex < 0) {
            throw new InvalidSettingsException("No such column in input table: " + structure);
        }
        DataType structureType = spec.getColumnSpec(structureIndex).getType();
        if (!isStructureType(structureType)) {
            throw new InvalidSettingsException("Column '" + structure + "' does not contain structures");
        }
        return structureIndex;
    }

    /**
     * Resolves each named column to its index, in list order. A null or empty list throws. The
     * first unknown or non-structure name aborts with no partial result. A name listed twice
     * yields its index twice.
     */
    public static int[] findStructureColumnIndexes(final DataTableSpec spec, final List<String> structures) throws InvalidSettingsException {
        if (structures == null) {
            throw new InvalidSettingsException("Not selected structure column yet");
        }
        if (structures.size() == 0) {
            throw new InvalidSettingsException("Not selected structure column yet");
        }
        int[] structureIndexes = new int[structures.size()];
        for (int i = 0; i < structures.size(); i++) {
            structureIndexes[i] = spec.findColumnIndex(structures.get(i));
            if (structureIndexes[i] < 0) {
                throw new InvalidSettingsException("No such column in input table: " + structures.get(i));
            }
            DataType structureType = spec.getColumnSpec(structureIndexes[i]).getType();
            if (!isStructureType(structureType)) {
                throw new InvalidSettingsException("Column '" + structures.get(i) + "' does not contain structures");
            }
        }
        return structureIndexes;
    }

    /**
     * Find the first column in the <code>spec</code>, whose {@link DataColumnSpec} returns <code>true</code> for
     * {@link #isStructureType(DataType)}.
     *
     * @param spec
     *            the {@link DataTableSpec} to look into for structure cells
     * @return {@link DataType} of the first structure column
     * @throws InvalidSettingsException
     *             if there is none or multiple structure columns in <code>spec</code>
     */
    public static DataType findStructureColumnType(final DataTableSpec spec) throws InvalidSettingsException {
        // Same single-column rule as findStructureColumnIndex(DataTableSpec), but returns the
        // column's type. That type may be an adapter type; getStructureType or getFormat turns it
        // into the concrete kind.
        String structure = null;
        boolean isMultiple = false;
        for (DataColumnSpec cspec : spec) {
            if (isStructureType(cspec.getType())) {
                if (isMultiple) {
                    throw new InvalidSettingsException(
                            "Two or more structure columns in input table.");
                }
                structure = cspec.getName();
                isMultiple = true;
            }
        }
        if (structure == null) {
            throw new InvalidSettingsException("No structure column in input table.");
        }
        int structureIndex = spec.findColumnIndex(structure);
        if (structureIndex < 0) {
            throw new InvalidSettingsException("No such column in input table: " + structure);
        }
        DataType structureType = spec.getColumnSpec(structureIndex).getType();
        if (!isStructureType(structureType)) {
            throw new InvalidSettingsException("Column '" + structure + "' does not contain structures.");
        }
        return structureType;
    }

    /**
     * Retrieves and returns the type of the selected structure column in <code>spec</code>.
     *
     * @param spec
     *            the {@link DataTableSpec} to look into for the selected structure column
     * @param structure
     *            selected structure column
     * @return the {@link DataType} of the column with the name <code>structure</code>
     * @throws InvalidSettingsException
     *             if <code>structure</code> is <code>null</code>, or if no such column exists, or if it is a
     *             non-structure column
     */
    public static DataType findStructureColumnType(final DataTableSpec spec, final String structure) throws InvalidSettingsException {
        // Same checks as findStructureColumnIndex(DataTableSpec, String), but returns the declared
        // column type.
        if (structure == null) {
            throw new InvalidSettingsException("Not selected structure column yet");
        }
        int structureIndex = spec.findColumnIndex(structure);
        if (structureIndex < 0) {
            throw new InvalidSettingsException("No such column in input table: " + structure);
        }
        DataType structureType = spec.getColumnSpec(structureIndex).getType();
        if (!isStructureType(structureType)) {
            throw new InvalidSettingsException("Column '" + structure + "' does not contain structures");
        }
        return structureType;
    }
}
