package jp.co.selnevio.cheminfo.jchem.jchemupdate;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComboBox;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodePanel;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.BooleanValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.LongValue;
import org.knime.core.data.blob.BinaryObjectDataValue;
import org.knime.core.data.date.DateAndTimeValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * The "SQL types" tab of the JChem Update dialog: an editable SQL type for each non-structure
 * column of the input table (port 1). It reads and writes the "sql_types" settings, one entry
 * per column; a column without an entry gets the default type of its cell type.
 */
final class DBSQLTypesPanel extends MarvinNodePanel {

	private static final long serialVersionUID = 1L;

	private static final String[] TYPES = {JChemUpdateNodeModel.SQL_TYPE_STRING, JChemUpdateNodeModel.SQL_TYPE_BOOLEAN,
		JChemUpdateNodeModel.SQL_TYPE_INTEGER, JChemUpdateNodeModel.SQL_TYPE_LONG, JChemUpdateNodeModel.SQL_TYPE_DOUBLE,
		JChemUpdateNodeModel.SQL_TYPE_DATEANDTIME, JChemUpdateNodeModel.SQL_TYPE_BLOB};

	private final Map<String, JComboBox<String>> m_types = new LinkedHashMap<>();

	DBSQLTypesPanel() {
		setLayout(new GridBagLayout());
	}

	/**
	 * @param settings the "sql_types" settings, or null when there are none
	 * @param specs the input specs; port 1 is the table
	 */
	@Override
	protected void loadSettingsFrom(final NodeSettingsRO settings, final PortObjectSpec[] specs)
			throws NotConfigurableException {
		removeAll();
		m_types.clear();
		final GridBagLayout gridbag = (GridBagLayout) getLayout();
		final GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(1, 1, 1, 1);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		if (specs.length > JChemUpdateNodeModel.IN_PORT_1 && specs[JChemUpdateNodeModel.IN_PORT_1] != null) {
			for (final DataColumnSpec cspec : (DataTableSpec) specs[JChemUpdateNodeModel.IN_PORT_1]) {
				if (StructureColumnUtil.isStructureType(cspec.getType())) {
					continue;
				}
				final JComboBox<String> type = new JComboBox<>(TYPES);
				type.setEditable(true);
				final String name = cspec.getName();
				type.setSelectedItem(settings == null ? defaultType(cspec.getType()) : settings.getString(name,
						defaultType(cspec.getType())));
				c.gridx = 0;
				c.weightx = 0.0;
				addLabel(this, name + " ", gridbag, c);
				c.gridx = 1;
				c.weightx = 1.0;
				addComponent(this, type, gridbag, c);
				c.gridy++;
				m_types.put(name, type);
			}
		}
		c.weighty = 1.0;
		addComponent(this, Box.createGlue(), gridbag, c);
		revalidate();
	}

	/** The SQL type of a column of the given type, as the model chooses it. */
	private static String defaultType(final DataType type) {
		if (type.isCompatible(BooleanValue.class)) {
			return JChemUpdateNodeModel.SQL_TYPE_BOOLEAN;
		} else if (type.isCompatible(IntValue.class)) {
			return JChemUpdateNodeModel.SQL_TYPE_INTEGER;
		} else if (type.isCompatible(LongValue.class)) {
			return JChemUpdateNodeModel.SQL_TYPE_LONG;
		} else if (type.isCompatible(DoubleValue.class)) {
			return JChemUpdateNodeModel.SQL_TYPE_DOUBLE;
		} else if (type.isCompatible(DateAndTimeValue.class)) {
			return JChemUpdateNodeModel.SQL_TYPE_DATEANDTIME;
		} else if (type.isCompatible(BinaryObjectDataValue.class)) {
			return JChemUpdateNodeModel.SQL_TYPE_BLOB;
		}
		return JChemUpdateNodeModel.SQL_TYPE_STRING;
	}

	/** @param settings the "sql_types" settings to write, one entry per column */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
		for (final Map.Entry<String, JComboBox<String>> e : m_types.entrySet()) {
			final Object type = e.getValue().getEditor().getItem();
			if (type == null || type.toString().isBlank()) {
				throw new InvalidSettingsException("No SQL type for column " + e.getKey());
			}
			settings.addString(e.getKey(), type.toString().trim());
		}
	}
}
