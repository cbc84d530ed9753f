package org.knime.core.node.defaultnodesettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataValue;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.port.PortObjectSpec;

/**
 * Stand-in for KNIME's DialogComponentColumnFilter: two lists (exclude, include) of the compatible input columns
 * with buttons that move columns between them.
 */
public class DialogComponentColumnFilter extends DialogComponent {

	private final int m_specIndex;

	private final Class<? extends DataValue>[] m_filter;

	private final DefaultListModel<String> m_excl = new DefaultListModel<>();

	private final DefaultListModel<String> m_incl = new DefaultListModel<>();

	private final JList<String> m_exclList = new JList<>(m_excl);

	private final JList<String> m_inclList = new JList<>(m_incl);

	private final JScrollPane m_exclPane = new JScrollPane(m_exclList);

	private final JScrollPane m_inclPane = new JScrollPane(m_inclList);

	private final JCheckBox m_keepAll = new JCheckBox("Always include all columns");

	private final List<JButton> m_buttons = new ArrayList<>();

	@SafeVarargs
	public DialogComponentColumnFilter(final SettingsModelFilterString model, final int specIndex,
			final boolean showKeepAllBox, final Class<? extends DataValue>... filter) {
		super(model);
		m_specIndex = specIndex;
		m_filter = filter;
		setExcludeTitle("Exclude");
		setIncludeTitle("Include");
		JPanel buttons = new JPanel(new GridLayout(4, 1));
		// The four buttons carry bare arrow labels here, unlike KNIME's column filter panel, whose
		// buttons are labelled with words for adding and removing columns.
		button(buttons, ">>", m_excl, m_incl);
		button(buttons, ">", m_exclList, m_incl);
		button(buttons, "<", m_inclList, m_excl);
		button(buttons, "<<", m_incl, m_excl);
		m_exclPane.setPreferredSize(new Dimension(180, 200));
		m_inclPane.setPreferredSize(new Dimension(180, 200));
		JPanel p = getComponentPanel();
		p.setLayout(new BorderLayout());
		p.add(m_exclPane, BorderLayout.WEST);
		p.add(buttons, BorderLayout.CENTER);
		p.add(m_inclPane, BorderLayout.EAST);
		if (showKeepAllBox) {
			p.add(m_keepAll, BorderLayout.SOUTH);
		}
	}

	private void button(final JPanel p, final String text, final DefaultListModel<String> from,
			final DefaultListModel<String> to) {
		JButton b = new JButton(text);
		b.addActionListener(e -> {
			for (int i = 0; i < from.size(); i++) {
				to.addElement(from.get(i));
			}
			from.clear();
		});
		m_buttons.add(b);
		p.add(b);
	}

	private void button(final JPanel p, final String text, final JList<String> from, final DefaultListModel<String> to) {
		JButton b = new JButton(text);
		b.addActionListener(e -> {
			for (String s : from.getSelectedValuesList()) {
				((DefaultListModel<String>) from.getModel()).removeElement(s);
				to.addElement(s);
			}
		});
		m_buttons.add(b);
		p.add(b);
	}

	public void setIncludeTitle(final String title) {
		m_inclPane.setBorder(BorderFactory.createTitledBorder(title));
	}

	public void setExcludeTitle(final String title) {
		m_exclPane.setBorder(BorderFactory.createTitledBorder(title));
	}

	@Override
	protected void updateComponent() {
		SettingsModelFilterString m = (SettingsModelFilterString) getModel();
		DataTableSpec spec = getLastTableSpec(m_specIndex);
		m_incl.clear();
		m_excl.clear();
		for (DataColumnSpec c : spec == null ? new DataTableSpec() : spec) {
			if (m_filter.length == 0 || Arrays.stream(m_filter).anyMatch(c.getType()::isAdaptable)) {
				(m.isKeepAllSelected() || m.getIncludeList().contains(c.getName()) ? m_incl : m_excl).addElement(c
						.getName());
			}
		}
		m_keepAll.setSelected(m.isKeepAllSelected());
	}

	@Override
	protected void validateSettingsBeforeSave() throws InvalidSettingsException {
		((SettingsModelFilterString) getModel()).setNewValues(Collections.list(m_incl.elements()), Collections.list(
				m_excl.elements()), m_keepAll.isSelected());
	}

	@Override
	protected void checkConfigurabilityBeforeLoad(final PortObjectSpec[] specs) throws NotConfigurableException {
		if (specs == null || specs.length <= m_specIndex || !(specs[m_specIndex] instanceof DataTableSpec)) {
			throw new NotConfigurableException("Need input table spec at port " + m_specIndex + ".");
		}
	}

	@Override
	protected void setEnabledComponents(final boolean enabled) {
		m_exclList.setEnabled(enabled);
		m_inclList.setEnabled(enabled);
		m_keepAll.setEnabled(enabled);
		m_buttons.forEach(b -> b.setEnabled(enabled));
	}
}
