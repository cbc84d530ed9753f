package jp.co.selnevio.cheminfo.marvin.type;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.sss.screen.HashCode;
import chemaxon.sss.search.MolSearchOptions;
import chemaxon.sss.search.SearchException;
import chemaxon.sss.search.StandardizedMolSearch;
import chemaxon.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.text.ParseException;

import org.apache.commons.io.IOUtils;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataType;
import org.knime.core.data.convert.DataCellFactoryMethod;
import org.knime.core.node.NodeLogger;

/**
 * The {@link MrvCell} factory.
 * 
 */
public final class MrvCellFactory implements
		DataCellFactory.FromComplexString, DataCellFactory.FromInputStream,
		DataCellFactory.FromReader {

	/**
	 * A {@link NodeLogger} for this class.
	 */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MrvCellFactory.class);

	/**
	 * Default MRV and MJSS blob size. Appr. 8K.
	 */
	public static final int DEF_MIN_BLOB_SIZE_IN_BYTES = 8 * 1024;

	/**
	 * MRV and MJSS blob size (in bytes). Any MRV or MJSS not smaller than this
	 * value will be put to a MrvBlobCell, otherwise to a MrvCell.
	 * The default value is taken from {@link #DEF_MIN_BLOB_SIZE_IN_BYTES},
	 * but it can be altered by the JVM property 
	 * <code>jp.co.selnevio.cheminfo.jchem.mrvminblobsize</code>.
	 */
	private static final int MIN_BLOB_SIZE_IN_BYTES;
	static {
		int size = DEF_MIN_BLOB_SIZE_IN_BYTES;
		final String envVar = "jp.co.selnevio.cheminfo.jchem.mrvminblobsize";
		final String property = System.getProperty(envVar);
		if (property != null) {
			final String sizeText = property.trim();
			int multiplier = 1;
			int offset = 1;
			if (sizeText.endsWith("m") || sizeText.endsWith("M")) {
				multiplier = 1024 * 1024;
			} else if (sizeText.endsWith("k") || sizeText.endsWith("K")) {
				multiplier = 1024;
			} else {
				offset = 0;
			}
			try {
				final int newSize = Integer
						.parseInt(sizeText.substring(0, sizeText.length() + (-1)
								* offset));
				if (newSize < 0) {
					throw new NumberFormatException("Size < 0" + newSize);
				}
				size = newSize * multiplier;
				LOGGER.debug("Setting min blob size for Marvin cells to "
						+ size + " bytes");
			} catch (final NumberFormatException e) {
				LOGGER.warn("Unable to parse property " + envVar
						+ ", using default", e);
			}
		}
		MIN_BLOB_SIZE_IN_BYTES = size;
	}

	/**
	 * Convenience access member for the {@link DataType} of this
	 * {@link MrvCellFactory}.
	 */
	public static final DataType TYPE = MrvCell.TYPE;
	
	/**
	 * The equals type used to compare the unique SMILES of the molecules.
	 */
	private static final int EQUALS_UNIQUE_SMILES = 0;

	/**
	 * The equals type used to duplicate search the molecules in order to check
	 * if they are the same or not.
	 */
	private static final int EQUALS_DUPLICATE_SEARCH = 1;

	/**
	 * The equals type that first checks the molecules' hash codes and, if
	 * they are the same, then does a duplicate search.
	 */
	private static final int EQUALS_HASH_CODE = 2;

	/**
	 * The collision type.
	 */
	private static int EQUALS_TYPE = EQUALS_UNIQUE_SMILES;

	/**
	 * Create a new {@link MrvCell} or {@link MrvBlobCell}, based on the given
	 * molecule.
	 * 
	 * @param mol
	 *            The molecule to create the cell from.
	 * @return The new {@link MrvCell} or {@link MrvBlobCell} or a missing cell
	 *         if the given molecule could not be written as Marvin String.
	 */
	public static DataCell create(final Molecule mol) {
		if (mol == null) {
			throw new NullPointerException(
					"Molecule value can not be null.");
		}

		try {
			// drop the information cached in the molecule
			mol.clearCachedInfo(0);
			// remove properties from the molecule object
			clearProperties(mol);

			// check if it's a blob cell
			final int size = getMoleculeSize(mol);
			if (size >= MIN_BLOB_SIZE_IN_BYTES) {
				return new MrvBlobCell(mol);
			}

			// create the cell
			return new MrvCell(mol);
		} catch (IOException e) {
			LOGGER.warn("Unable to generate Marvin cell", e);
			return DataType.getMissingCell();
		} catch (Exception e) {
			LOGGER.warn("Unable to generate Marvin cell", e);
			return DataType.getMissingCell();
		}

	}

	/**
	 * Create a new {@link MrvCell} or {@link MrvBlobCell}, based on the given
	 * Marvin String.
	 * 
	 * @param mrv
	 *            The MRV string to create the cell from.
	 * @return The new {@link MrvCell} or {@link MrvBlobCell} or a missing cell
	 *         if the given Marvin String could not be written as molecule.
	 */
	public static DataCell create(final String mrv) {
		if (mrv == null) {
			throw new NullPointerException(
					"Marvin value can not be null.");
		}

		try {
			// import marvin representation
			final Molecule mol = MolImporter.importMol(mrv, "mrv");

			// try the molecule create
			return MrvCellFactory.create(mol);
		} catch (final MolFormatException e) {
			LOGGER.warn("Unable to generate Marvin cell", e);
			return DataType.getMissingCell();
		}

		catch (Exception e) {
			LOGGER.warn("Unable to generate Marvin cell", e);
			return DataType.getMissingCell();
		}

	}

	/**
	 * Create a new {@link DataCell} based on {@link MrvAdapterCell}.
	 * 
	 * @param mol
	 *            The molecule to create the cell from.
	 * @return The new {@link DataCell} or a missing cell if the given
	 *         molecule could not be written as MrvCell.
	 */
	@DataCellFactoryMethod(name = "Molecule")
	public static DataCell createAdapterCell(final Molecule mol) {
		final DataCell cell = MrvCellFactory.create(mol);
		if (cell.isMissing()) {
			return cell;
		}
		if (cell instanceof MrvBlobCell) {
			return new MrvAdapterCell((MrvBlobCell) cell);
		}
		return new MrvAdapterCell((MrvCell) cell);
	}

	
	/**
	 * Create a new {@link DataCell} based on {@link MrvAdapterCell}.
	 * 
	 * @param mrv
	 *            The MRV string to create the cell from.
	 * @return The new {@link DataCell} or a missing cell if the given
	 *         Marvin String could not be written as MrvCell.
	 */
	public static DataCell createAdapterCell(final String mrv) {
		final DataCell cell = MrvCellFactory.create(mrv);
		if (cell.isMissing()) {
			return cell;
		}
		if (cell instanceof MrvBlobCell) {
			return new MrvAdapterCell((MrvBlobCell) cell);
		}
		return new MrvAdapterCell((MrvCell) cell);
	}	
	
	/**
    * {@inheritDoc}
    */
	@Override
    public DataType getDataType() {
        return MrvCellFactory.TYPE;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public DataCell createCell(final String input) {
        return MrvCellFactory.createAdapterCell(input);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public DataCell createCell(final InputStream input) throws IOException {
        return MrvCellFactory.createAdapterCell(
                IOUtils.toString(input, "UTF-8"));
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public DataCell createCell(final Reader input) throws ParseException,
            IOException {
        return MrvCellFactory.createAdapterCell(IOUtils.toString(input));
    }

    
	/**
	 * Get the size of a molecule when saved to a <code>byte[]</code>.
	 * 
	 * @param mol
	 *            The molecule to check.
	 * @return The size of the molecule.
	 * @throws IOException
	 *             The molecule can not be saved to a <code>byte[]</code>.
	 */
	private static int getMoleculeSize(final Molecule mol) throws IOException {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(stream);
			oos.writeObject(mol);
			oos.flush();
		} finally {
			oos.close();
		}
		return stream.size();
	}

	/**
	 * Clear the molecule's properties.
	 * 
	 * @param mol
	 *            The molecule to remove the properties from.
	 */
	private static void clearProperties(final Molecule mol) {
		if (mol.getPropertyCount() > 0) {
			mol.clearProperties();
		}

	}

	/**
	 * Check if the two molecules are equal or not.
	 * 
	 * @param mol1
	 *            The first molecule to test.
	 * @param mol2
	 *            The second molecule to test.
	 * @return <code>true</code> if the two molecules are the same,
	 *         <code>false</code> otherwise.
	 */
	static boolean equalsMolecule(final Molecule mol1, final Molecule mol2) {
		if (EQUALS_TYPE == EQUALS_DUPLICATE_SEARCH) {
			try {

				final StandardizedMolSearch molsearch = new StandardizedMolSearch();

				final MolSearchOptions searchOptions = new MolSearchOptions(5);

				molsearch.setSearchOptions(searchOptions);
				molsearch.setQuery(mol1);
				molsearch.setTarget(mol2);
				return molsearch.isMatching();

			} catch (final SearchException e) {
				return false;
			}
		} else if (EQUALS_TYPE == EQUALS_HASH_CODE) {
			final HashCode hc = new HashCode();
			final int code1 = hc.getHashCode(mol1);
			final int code2 = hc.getHashCode(mol2);

			if (code1 == code2) {
				try {

					final StandardizedMolSearch molsearch = new StandardizedMolSearch();

					final MolSearchOptions searchOptions = new MolSearchOptions(5);

					molsearch.setSearchOptions(searchOptions);
					molsearch.setQuery(mol1);
					molsearch.setTarget(mol2);
					return molsearch.isMatching();

				} catch (final SearchException e) {
					return false;
				}

			} else {
				return false;
			}
		} else {// EQUALS_UNIQUE_SMILES
			final String smiles1 = createUniqueSmiles(mol1);
			final String smiles2 = createUniqueSmiles(mol2);
			return smiles1.equals(smiles2);
		}

	}
	
	/**
	 * Return the hash code for the molecule.
	 * 
	 * @param mol
	 *            The molecule to get the hash code.
	 * @return The hash code.
	 */
	static int hashCodeMolecule(final Molecule mol) {
		if (EQUALS_TYPE == EQUALS_DUPLICATE_SEARCH
				|| EQUALS_TYPE == EQUALS_HASH_CODE) {
			final HashCode hc = new HashCode();
			return hc.getHashCode(mol);
		}

		// get the smiles of the molecule
		final String smiles = createUniqueSmiles(mol);
		return smiles.hashCode();

	}

	/**
	 * Compare the two molecules.
	 * 
	 * @param mol1
	 *            The first molecule to compare.
	 * @param mol2
	 *            The second molecule to compare.
	 * @return <code>0</code> if the two molecules are the same,
	 *         a negative value if molecule 1 is less than molecule
	 *         2, a positive value if the molecule 1 is greater
	 *         than molecule 2.
	 */
	static int compareMolecule(final Molecule mol1, final Molecule mol2) {
		if (EQUALS_TYPE == EQUALS_DUPLICATE_SEARCH
				|| EQUALS_TYPE == EQUALS_HASH_CODE) {
			final HashCode hc = new HashCode();
			final Integer code1 = hc.getHashCode(mol1);
			final Integer code2 = hc.getHashCode(mol2);
			return code1.compareTo(code2);
		} else { // EQUALS_UNIQUE_SMILES
			final String smiles1 = createUniqueSmiles(mol1);
			final String smiles2 = createUniqueSmiles(mol2);
			return smiles1.compareTo(smiles2);
		}

	}

	/*
	 * ==================================================================
	 * HELPERS
	 * ==================================================================
	 */

	/**
	 * Create the unique smiles of the molecule.
	 * 
	 * @param mol
	 *            The molecule to get the unique smiles.
	 * @return The unique smiles.
	 */
	private static String createUniqueSmiles(final Molecule mol) {
		try {
			return MolExporter.exportToFormat(mol, "smiles:u");
		} catch (final IOException e) {
			LOGGER.warn("Error while creating Unique Smiles string", e);
			return "";
		} catch (final Exception e) {
			LOGGER.warn("Error while creating Unique Smiles string", e);
			return "";
		}
	}
}
