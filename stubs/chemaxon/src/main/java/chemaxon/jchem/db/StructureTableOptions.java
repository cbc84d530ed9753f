package chemaxon.jchem.db;

/**
 * Stand-in for the library's options of a new structure table: its name and type, the
 * fingerprint size, the stereo and duplicate rules, the standardizer configuration and the extra
 * column definitions. {@link UpdateHandler#createStructureTable} creates a table from them.
 */
public class StructureTableOptions {

	final String m_name;

	final int m_type;

	int m_fpInts = TableTypeConstants.FP_DEFAULT_LENGTH_IN_INTS[0];

	int m_fpOnes = TableTypeConstants.FP_DEFAULT_BITS_PER_PATTERN[0];

	int m_fpBonds = TableTypeConstants.FP_DEFAULT_PATTERN_LENGTH[0];

	boolean m_absoluteStereo;

	boolean m_duplicateFiltering;

	boolean m_tautomerDuplicateChecking;

	String m_standardizerConfig;

	String m_extraColumns = "";

	/**
	 * @param name the table name
	 * @param type the table type (0 molecules, 1 reactions, 2 any, 3 Markush libraries, 4 queries)
	 */
	public StructureTableOptions(final String name, final int type) {
		m_name = name;
		m_type = type;
	}

	public void setFpNumberOfInts(final int n) {
		m_fpInts = n;
	}

	public void setFpNumberOfOnes(final int n) {
		m_fpOnes = n;
	}

	public void setFpNumberOfBonds(final int n) {
		m_fpBonds = n;
	}

	public void setAbsoluteStereo(final boolean b) {
		m_absoluteStereo = b;
	}

	public void setDuplicateFiltering(final boolean b) {
		m_duplicateFiltering = b;
	}

	public void setTautomerDuplicateChecking(final boolean b) {
		m_tautomerDuplicateChecking = b;
	}

	/** @param config standardizer configuration (XML), or null for the default */
	public void setStandardizerConfig(final String config) {
		m_standardizerConfig = config;
	}

	/** @param defs extra column definitions, each as ", name type" */
	public void setExtraColumnDefinitions(final String defs) {
		m_extraColumns = defs == null ? "" : defs;
	}
}
