/*
 * Renders a list of structure type names as the simple class name and icon of the matching cell
 * factory type. Each string is passed to StructureDataType.getType, and the resulting data type is
 * compared with the adapter raw types, plus PdbCell.TYPE, that
 * StructureColumnUtil.getStructureType returns for adaptable columns. The branches follow the same
 * order and the same set of formats as that method.
 */
package jp.co.selnevio.cheminfo.marvin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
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

public final class StructureDataTypeListCellRenderer extends DefaultListCellRenderer {
	
	private static final long serialVersionUID = 16416597131292538L;

	@Override
    public Component getListCellRendererComponent(
            final JList list, final Object value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(
                list, value, index, isSelected, cellHasFocus);
        // The default renderer returns itself, so setting text and icon below changes the returned
        // component and keeps its selection colors and focus border.
        assert (c == this);
        // Values that are not strings, including null, keep the rendering the superclass gave
        // them.
        if (value instanceof String) {
            String type = (String) value;
            // StructureDataType.getType is called again in every branch tested, so a name matching
            // the last branch is looked up ten times. The label is the cell class name of the
            // factory type, not the string itself.
            if (StructureDataType.getType(type).equals(MrvAdapterCell.RAW_TYPE)) {
                setText(MrvCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(MrvCellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(MolAdapterCell.RAW_TYPE)) {
                setText(MolCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(MolCellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(SdfAdapterCell.RAW_TYPE)) {
                setText(SdfCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(SdfCellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(Mol2AdapterCell.RAW_TYPE)) {
                setText(Mol2CellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(Mol2CellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(SmilesAdapterCell.RAW_TYPE)) {
                setText(SmilesCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(SmilesCellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(CMLAdapterCell.RAW_TYPE)) {
                setText(CMLCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(CMLCellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(InchiAdapterCell.RAW_TYPE)) {
                setText(InchiCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(InchiCellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(PdbCell.TYPE)) {
                setText(PdbCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(PdbCellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(RxnAdapterCell.RAW_TYPE)) {
                setText(RxnCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(RxnCellFactory.TYPE.getIcon());
            } else if (StructureDataType.getType(type).equals(SmartsAdapterCell.RAW_TYPE)) {
                setText(SmartsCellFactory.TYPE.getCellClass().getSimpleName());
                setIcon(SmartsCellFactory.TYPE.getIcon());
            }
            else{
            	// A string whose type matches none of the ten branches throws while the row is
            	// painted, so the list model may only hold names of these structure types.
            	throw new IllegalArgumentException("The specified data type is not a structure type.");
            }
        }
        // Returning this rather than c is equivalent, because the superclass returns the renderer
        // itself.
        return this;
    }
	
}
