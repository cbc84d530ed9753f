/*
 * Renders the five value-type names "Integer", "String", "Double", "Boolean" and "Molecule" with
 * the matching KNIME cell type icon, while the default renderer supplies selection colors and
 * focus.
 */
package jp.co.selnevio.cheminfo.marvin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;

import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.StringCell;

public final class StringDataTypeListCellRenderer extends DefaultListCellRenderer {
	
	private static final long serialVersionUID = 16416597131292539L;

	@Override
    public Component getListCellRendererComponent(
            final JList list, final Object value, final int index,
            final boolean isSelected, final boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(
                list, value, index, isSelected, cellHasFocus);
        // The default renderer returns itself, so the text and icon set below change the component
        // that is returned.
        assert (c == this);
        // Values that are not strings, including null, keep the plain rendering from the
        // superclass.
        if (value instanceof String) {
            String type = (String) value;
            if (type.equals("Integer")) {
                setText("Integer");
                setIcon(IntCell.TYPE.getIcon());
            } else if (type.equals("String")) {
                setText("String");
                setIcon(StringCell.TYPE.getIcon());
            } else if (type.equals("Double")) {
                setText("Double");
                setIcon(DoubleCell.TYPE.getIcon());
            } else if (type.equals("Boolean")) {
                setText("Boolean");
                setIcon(BooleanCell.TYPE.getIcon());
            } else if (type.equals("Molecule")) {
                setText("Molecule");
                setIcon(MrvCellFactory.TYPE.getIcon());
            }
            else{
            	// Any other string throws, so the list model must hold only these five names or
            	// painting that row fails.
            	throw new IllegalArgumentException("The specified data type is not a chemical terms type.");
            }
        }
        return this;
    }
	
}
