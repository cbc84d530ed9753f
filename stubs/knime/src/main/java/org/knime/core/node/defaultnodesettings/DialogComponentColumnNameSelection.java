package org.knime.core.node.defaultnodesettings;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Stand-in for KNIME's DialogComponentColumnNameSelection: a label and a combo box of the input columns whose type
 * is compatible (or adaptable) to one of the given value classes; for a {@link SettingsModelColumnName} the row ID
 * comes first.
 */
public class DialogComponentColumnNameSelection extends DialogComponent {

	/** The combo box entry of the row ID. */
	private static final DataColumnSpec ROW_ID = new DataColumnSpecCreator("RowID", StringCell.TYPE).createSpec();

	private final int m_specIndex;

	private final boolean m_required;

	/** Whether a "&lt;none&gt;" entry (null) comes first. */
	private final boolean m_none;

	private final Class<? extends DataValue>[] m_filter;

	private final JLabel m_label;

	private final JComboBox<DataColumnSpec> m_combo = new JComboBox<>();

	private boolean m_updating;

	@SafeVarargs
	public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
			final int specIndex, final Class<? extends DataValue>... classFilter) {
		this(model, label, specIndex, true, classFilter);
	}

	@SuppressWarnings("unchecked")
	public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
			final int specIndex, final boolean isRequired, final Class<?>... classFilter) {
		this(model, label, specIndex, isRequired, false, (Class<? extends DataValue>[]) classFilter);
	}

	@SafeVarargs
	public DialogComponentColumnNameSelection(final SettingsModelString model, final String label,
			final int specIndex, final boolean isRequired, final boolean addNoneCol,
			final Class<? extends DataValue>... classFilter) {
		super(model);
		m_specIndex = specIndex;
		m_required = isRequired;
		m_none = addNoneCol;
		m_filter = classFilter;
		m_label = new JLabel(label);
		m_combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
					final boolean sel, final boolean focus) {
				DataColumnSpec c = (DataColumnSpec) value;
				super.getListCellRendererComponent(list, c == null ? (m_none ? "<none>" : "") : c.getName(), index, sel, focus);
				setIcon(c == null ? null : c.getType().getIcon());
				return this;
			}
		});
		m_combo.addActionListener(e -> {
			if (!m_updating) {
				select();
			}
		});
		getComponentPanel().add(m_label);
		getComponentPanel().add(m_combo);
	}

	private boolean accepts(final DataColumnSpec c) {
		return m_filter.length == 0 || Arrays.stream(m_filter).anyMatch(c.getType()::isAdaptable);
	}

	/** The name of the selected column, null if none. */
	public final String getSelected() {
		DataColumnSpec c = (DataColumnSpec) m_combo.getSelectedItem();
		return c == null || c == ROW_ID ? null : c.getName();
	}

	private void select() {
		if (getModel() instanceof SettingsModelColumnName) {
			((SettingsModelColumnName) getModel()).setSelection(getSelected(), m_combo.getSelectedItem() == ROW_ID);
		} else {
			((SettingsModelString) getModel()).setStringValue(getSelected());
		}
	}

	@Override
	protected void updateComponent() {
		DataTableSpec spec = getLastTableSpec(m_specIndex);
		String sel = ((SettingsModelString) getModel()).getStringValue();
		m_updating = true;
		m_combo.removeAllItems();
		if (m_none) {
			m_combo.addItem(null);
		}
		if (getModel() instanceof SettingsModelColumnName) {
			m_combo.addItem(ROW_ID);
			if (((SettingsModelColumnName) getModel()).useRowID()) {
				m_combo.setSelectedItem(ROW_ID);
			}
		}
		for (DataColumnSpec c : spec == null ? new DataTableSpec() : spec) {
			if (accepts(c)) {
				m_combo.addItem(c);
				if (c.getName().equals(sel)) {
					m_combo.setSelectedItem(c);
				}
			}
		}
		m_updating = false;
		// as in KNIME, the model follows the column shown when its own is not among the columns
		if (getSelected() != null && !getSelected().equals(sel)) {
			((SettingsModelString) getModel()).setStringValue(getSelected());
		}
	}

	@Override
	protected void validateSettingsBeforeSave() throws InvalidSettingsException {
		if (m_required && !m_none && m_combo.getSelectedItem() == null) {
			throw new InvalidSettingsException("Please select an item from the list.");
		}
		select();
	}

	@Override
	protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) throws NotConfigurableException {
		if (specs == null || specs.length <= m_specIndex || !(specs[m_specIndex] instanceof DataTableSpec)) {
			throw new NotConfigurableException("Need input table spec at port " + m_specIndex + ".");
		}
		if (m_required && !m_none) {
			for (DataColumnSpec c : (DataTableSpec) specs[m_specIndex]) {
				if (accepts(c)) {
					return;
				}
			}
			throw new NotConfigurableException("No column in spec compatible to " + Arrays.stream(m_filter).map(
					Class::getSimpleName).reduce((a, b) -> a + ", " + b).orElse("any value") + ".");
		}
	}

	@Override
	protected void setEnabledComponents(final boolean enabled) {
		m_label.setEnabled(enabled);
		m_combo.setEnabled(enabled);
	}
}
