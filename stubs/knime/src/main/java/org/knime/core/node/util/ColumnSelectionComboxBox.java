package org.knime.core.node.util;

import javax.swing.JComboBox;
import javax.swing.border.Border;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.NotConfigurableException;

/** Stand-in for KNIME's ColumnSelectionComboxBox: a combo of the columns of a spec that fit the value classes. */
public class ColumnSelectionComboxBox extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	private final Class<? extends DataValue>[] m_values;

	@SafeVarargs
	public ColumnSelectionComboxBox(final Border border, final Class<? extends DataValue>... values) {
		m_values = values;
		if (border != null) {
			setBorder(border);
		}
	}

	/** Lists the fitting columns of the spec and selects the given one (else the first). */
	public void update(final DataTableSpec spec, final String selected) throws NotConfigurableException {
		removeAllItems();
		for (DataColumnSpec c : spec) {
			for (Class<? extends DataValue> v : m_values) {
				if (c.getType().isCompatible(v) && ((javax.swing.DefaultComboBoxModel<String>) getModel()).getIndexOf(c.getName()) < 0) {
					addItem(c.getName());
				}
			}
		}
		if (getItemCount() == 0) {
			throw new NotConfigurableException("No column in the input fits.");
		}
		setSelectedItem(selected);
		if (getSelectedIndex() < 0) {
			setSelectedIndex(0);
		}
	}

	public String getSelectedColumn() {
		return (String) getSelectedItem();
	}
}
