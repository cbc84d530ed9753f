package jp.co.selnevio.cheminfo.jchem.jchemmanager;

import java.io.IOException;
import java.util.zip.ZipEntry;

import javax.swing.JComponent;

import org.knime.core.data.util.NonClosableInputStream;
import org.knime.core.data.util.NonClosableOutputStream;
import org.knime.core.node.ModelContent;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;
import org.knime.core.node.workflow.ModelContentOutPortView;

/**
 * Port spec that only wraps the connection model. It is immutable, and m_conn is never null.
 */
public final class JChemDatabasePortObjectSpec implements PortObjectSpec {

	/**
	 * Saved as XML in a single zip entry named KEY_JCHEM_DATABASE_CONNECTION.
	 */
	private final ModelContentRO m_conn;

	// used for (un-)packing the database connection object
	private static final String KEY_JCHEM_DATABASE_CONNECTION = "jchem_database_connection.zip";

	public static final class Serializer extends
			PortObjectSpecSerializer<JChemDatabasePortObjectSpec> {
		/** {@inheritDoc} */
		@Override
		public JChemDatabasePortObjectSpec loadPortObjectSpec(
				final PortObjectSpecZipInputStream in) throws IOException {
			return load(in);
		}

		/** {@inheritDoc} */
		@Override
		public void savePortObjectSpec(
				final JChemDatabasePortObjectSpec portObjectSpec,
				final PortObjectSpecZipOutputStream out) throws IOException {
			save(out, portObjectSpec);
		}
	}

	/**
	 * Creates a new JChem database port object specification.
	 * 
	 * @param conn
	 *            the database connection object
	 */
	public JChemDatabasePortObjectSpec(final ModelContentRO conn) {
		if (conn == null) {
			throw new NullPointerException(
					"JChem Database Connection must not be null.");
		}
		m_conn = conn;
	}

	/**
	 * Returns the JChem database connection object of this specification.
	 * 
	 * @return the underlying connection object
	 */
	public ModelContentRO getConnectionModel() {
		return m_conn;
	}

	/*
	 * Loads the underlying connection object, which is more or less a text file
	 * represented as a ModelContentRO object.
	 */
	private static JChemDatabasePortObjectSpec load(
			final PortObjectSpecZipInputStream in) throws IOException {
		ZipEntry entry = in.getNextEntry();
		// The first entry must be the one written by save; any other name is rejected with an
		// IOException instead of being parsed.
		if (!entry.getName().equals(KEY_JCHEM_DATABASE_CONNECTION)) {
			throw new IOException("Key \"" + entry.getName() + "\" does not "
					+ " match expected zip entry name \""
					+ KEY_JCHEM_DATABASE_CONNECTION + "\".");
		}
		// reads the connection model from the zip entry
		ModelContentRO conn = ModelContent.loadFromXML(new NonClosableInputStream.Zip(
						in));
		// Goes through the constructor, so a loaded spec meets the same non-null rule as a new
		// one.
		return new JChemDatabasePortObjectSpec(conn);
	}

	/*
	 * Writes the underlying connection model to a zip object and saves it.
	 */
	private static void save(final PortObjectSpecZipOutputStream out,
			final JChemDatabasePortObjectSpec portObjectSpec)
			throws IOException {
		// saves the connection model of the spec in a zip object
		ZipEntry entry = new ZipEntry(KEY_JCHEM_DATABASE_CONNECTION);
		out.putNextEntry(entry);
		// The non-closable wrapper stops saveToXML from closing the zip stream, so closing is left
		// to this method.
		portObjectSpec.m_conn.saveToXML(new NonClosableOutputStream.Zip(out));
		// Closes the whole stream, so this entry must be the only and last thing written.
		out.close();
	}

	/**
	 * The view of a JChem database port object specification is the view of the
	 * underlying connection model object.
	 * 
	 */
	public JComponent[] getViews() {
		// Builds a new component on each call, so callers never share one view instance.
		JComponent connPanel = new ModelContentOutPortView(m_conn);
		connPanel.setName("JChemDatabaseConnection");
		return new JComponent[] { connPanel };
	}

}
