package jp.co.selnevio.cheminfo.jchem.jchemmanager;

import java.io.IOException;

import javax.swing.JComponent;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

/**
 * The JChem database {@link PortObject}, i.e. the output of the JChem Database
 * Manager node.
 * 
 */
public final class JChemDatabasePortObject implements PortObject {

	/**
	 * Serializer to save/load this {@link PortObject}.
	 * 
	 */
	public static final class Serializer extends
			PortObjectSerializer<JChemDatabasePortObject> {
		/** {@inheritDoc} */
		@Override
		public void savePortObject(final JChemDatabasePortObject portObject,
				final PortObjectZipOutputStream out,
				final ExecutionMonitor exec) throws IOException,
				CanceledExecutionException {
		}

		/** {@inheritDoc} */
		@Override
		public JChemDatabasePortObject loadPortObject(
				final PortObjectZipInputStream in,
				final PortObjectSpec spec, final ExecutionMonitor exec)
				throws IOException, CanceledExecutionException {
			// savePortObject writes nothing because all state lives in the spec, which has its own
			// serializer. Loading rebuilds the object from the spec alone. Any other spec type
			// fails the cast with a ClassCastException.
			return new JChemDatabasePortObject(
					(JChemDatabasePortObjectSpec) spec);
		}
	}

	/**
	 * {@link PortType} for the JChem Database Manager Node.
	 */
	public static final PortType TYPE = PortTypeRegistry.getInstance()
			.getPortType(JChemDatabasePortObject.class);

	/**
	 * Never null; the constructor rejects null, so the getters below need no check.
	 */
	private final JChemDatabasePortObjectSpec m_spec;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JChemDatabasePortObjectSpec getSpec() {
		return m_spec;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSummary() {
		// Falls back to "JChemProperties" when the connection model has no "property_table" key,
		// the same default the dialog shows.
		return "JChem property table: "
				+ getConnectionModel().getString("property_table",
						"JChemProperties");
	}

	/**
	 * Creates a new object defined by a specified
	 * {@link JChemDatabasePortObjectSpec}.
	 * 
	 * @param spec
	 *            the underlying {@link JChemDatabasePortObjectSpec}
	 */
	public JChemDatabasePortObject(final JChemDatabasePortObjectSpec spec) {
		if (spec == null) {
			throw new NullPointerException(
					"JChemDatabasePortObjectSpec must not be null!");
		}
		m_spec = spec;
	}

	/**
	 * Provides the underlying connection model.
	 * 
	 * @return the connection model
	 * @see JChemDatabasePortObjectSpec#getConnectionModel()
	 */
	public ModelContentRO getConnectionModel() {
		return m_spec.getConnectionModel();
	}

	/**
	 * The view of a {@link JChemDatabasePortObject} is the view of its
	 * {@link JChemDatabasePortObjectSpec} specification.
	 * 
	 * @see JChemDatabasePortObjectSpec#getViews()
	 * @see org.knime.core.node.port.PortObject#getViews()
	 */
	public JComponent[] getViews() {
		// Delegates, so the object and its spec always show the same view.
		return m_spec.getViews();
	}

}
