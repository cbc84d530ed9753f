/*
 * Writes the rows of a KNIME input table into a JChem structure table over a JDBC connection
 * described by the database port, either inserting new records or updating existing ones addressed
 * by an integer id column. configure checks the license, rejects input columns whose names clash
 * with JChem's own columns, derives an SQL type for each non-structure column into m_types, and,
 * when appending to an existing table, checks that the table's user columns match the input by
 * position, name and type. execute reconnects, keeps, creates or drops and recreates the table
 * with those extra columns, then converts each row's structure and extra values and hands them to
 * an UpdateHandler, committing in batches. Settings pass through the NodeModel save, validate and
 * load hooks, with m_types stored as a nested settings block.
 */
package jp.co.selnevio.cheminfo.jchem.jchemupdate;

import chemaxon.formats.MdlCompressor;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.jchem.db.StructureTableOptions;
import chemaxon.jchem.db.TableTypeConstants;
import chemaxon.jchem.db.UpdateHandler;
import chemaxon.struc.Molecule;
import chemaxon.util.ConnectionHandler;
import chemaxon.util.DatabaseTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObject;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemDatabasePortObjectSpec;
import jp.co.selnevio.cheminfo.jchem.jchemmanager.JChemManagerNodeModel;
import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.base.data.filter.column.FilterColumnTable;
import org.knime.core.data.BooleanValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.LongValue;
import org.knime.core.data.blob.BinaryObjectDataValue;
import org.knime.core.data.date.DateAndTimeValue;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.ConfigRO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.ICredentials;
import org.knime.core.util.KnimeEncryption;

/**
 * This is the model implementation of JChemUpdate. JChem Update
 */
final class JChemUpdateNodeModel extends NodeModel {

    // the logger instance
    private static final NodeLogger LOGGER = NodeLogger.getLogger(JChemUpdateNodeModel.class);

    /** the input port index for the database connection. */
    static final int IN_PORT_0 = 0;

    /** the input port index for the table. */
    static final int IN_PORT_1 = 1;

    /**
     * Database property key written in execute with m_commitInterval as its value, before any row
     * is stored.
     */
    private static final String COMMIT_INTERVAL = "option.commitInterval";

    /**
     * Database property key written in execute with the negation of m_compress, so "true" is
     * stored when compression is switched off.
     */
    private static final String STRUCTURE_COMPRESSION_DISABLED = "option.structureCompressionDisabled";

    /**
     * Each call returns a fresh model bound to the settings key "id_column" with an empty default;
     * m_idColumn is built from it, so the saved and loaded keys agree.
     */
    static final SettingsModelString createIdColumnModel() {
        return new SettingsModelString("id_column", "");
    }

    /** Sets of allowed values for properties: {@link #m_fp_numberOfInts} depending on {@link #m_tableType}. Values: 8 to 64 */
    static final Set<Integer> FP_NUMBER_OF_INTS = new LinkedHashSet<Integer>();
    /** Values: 32 to 256 in steps of 16 */
    static final Set<Integer> FP_NUMBER_OF_INTS_REACTIONS = new LinkedHashSet<Integer>();
    /** Values: 64 to 512 (only values divisible by 8 are accepted) */
    static final Set<Integer> FP_NUMBER_OF_INTS_MARKUSH_LIBRARIES = new LinkedHashSet<Integer>();

    /** Sets of allowed values for properties: {@link #m_fp_numberOfOnes} and {@link #m_fp_numberOfEdges} */
    static final Set<Integer> FP_NUMBER_OF_ONES = new LinkedHashSet<Integer>();
    /**
     * Filled together with FP_NUMBER_OF_ONES in the static block, so both sets hold the same
     * values, 1 to 19.
     */
    static final Set<Integer> FP_NUMBER_OF_EDGES = new LinkedHashSet<Integer>();


    /**
     * Maps the table type names that m_tableType holds to the integer codes handed to
     * StructureTableOptions in execute; m_tableType must be one of these keys for that lookup to
     * find a code.
     */
    static final Map<String, Integer> TABLE_TYPES;

    static {
	// The static block fills every allowed-value set in ascending order, which LinkedHashSet
	// keeps. This loop adds 57 values, 8 through 64 inclusive.
	for (int i = 8; i <= 64; i++) {
	    FP_NUMBER_OF_INTS.add(i);
	}

        // Adds 32, 48, ..., 256, which is (256 - 32) / 16 + 1 = 15 values.
        for (int i = 32; i <= 256; i = i + 16) {
            FP_NUMBER_OF_INTS_REACTIONS.add(i);
        }

        // Adds 64, 72, ..., 512 in steps of 8, which is 57 values, each divisible by 8.
        for (int i = 64; i <= 512; i = i + 8) {
            FP_NUMBER_OF_INTS_MARKUSH_LIBRARIES.add(i);
        }

        // Both sets receive the same 19 values in the same order.
        for (int i = 1; i <= 19; i++) {
            FP_NUMBER_OF_ONES.add(i);
            FP_NUMBER_OF_EDGES.add(i);
        }

        // LinkedHashMap keeps the insertion order below, so iterating the names yields them in
        // this order.
        TABLE_TYPES = new LinkedHashMap<String, Integer>();
        TABLE_TYPES.put("Molecules", 0);
        TABLE_TYPES.put("Reactions", 1);
        TABLE_TYPES.put("Any structures", 2);
        TABLE_TYPES.put("Markush libraries", 3);
        TABLE_TYPES.put("Query structures", 4);

    }

    /** Name of structure table. */
    private String m_structureTableName = null;

    /** Append or overwrite structure table. */
    private boolean m_append = false;

    /** Update mode. */
    private String m_mode = "insert";

    /** Halt on error flag. */
    private boolean m_halt = true;

    /** Set chiral flag. */
    private boolean m_chiral = false;

    /** Allow empty structures. */
    private boolean m_empty = true;

    /** Compress structures. */
    private boolean m_compress = false;

    /** Commit interval. */
    private long m_commitInterval = 50;

    /** Fingerprint number of ints. */
    private int m_fp_numberOfInts = TableTypeConstants.FP_DEFAULT_LENGTH_IN_INTS[0];

    /** Fingerprint number of ones. */
    private int m_fp_numberOfOnes = TableTypeConstants.FP_DEFAULT_BITS_PER_PATTERN[0];

    /** Fingerprint number of edges. */
    private int m_fp_numberOfEdges = TableTypeConstants.FP_DEFAULT_PATTERN_LENGTH[0];

    /** Table type. */
    private String m_tableType = "Molecules";

    /** Absolute stereo flag. */
    private boolean m_absoluteStereo = true;

    /** Automatic duplicate filtering. */
    private boolean m_duplicate = false;

    /** Duplicate tautomer checking. */
    private boolean m_tautomerDuplicateChecking = false;

    /** Standardization. */
    private String m_standardization = "defaultStandardization";

    /** Standardizer configuration. */
    private String m_standardizerConfig = null;

    /** Map of column names to SQL type strings. */
    private final Map<String, String> m_types = new LinkedHashMap<String, String>();

    /** Id column. */
    private final SettingsModelString m_idColumn = createIdColumnModel();

    // SQL types used for the extra columns created from the input table.
    static final String SQL_TYPE_STRING = "varchar(255)";

    /**
     * SQL types that configure assigns per column kind into m_types and that become the column
     * types in the extra-column definitions; boolean-compatible columns get this one, and anything
     * unmatched falls back to SQL_TYPE_STRING.
     */
    static final String SQL_TYPE_BOOLEAN = "boolean";

    static final String SQL_TYPE_INTEGER = "integer";

    static final String SQL_TYPE_LONG = "bigint";

    /**
     * DoubleValue-compatible columns are created with 30 digits, 10 of them after the decimal
     * point; NaN cells are written as null in execute.
     */
    static final String SQL_TYPE_DOUBLE = "numeric(30,10)";

    /**
     * DateAndTimeValue columns; execute writes a Timestamp, Time or Date into them depending on
     * which fields the cell has.
     */
    static final String SQL_TYPE_DATEANDTIME = "timestamp";

    /**
     * Binary object columns; execute writes the full byte content of each cell.
     */
    static final String SQL_TYPE_BLOB = "blob";

    /**
     * Name of the nested settings block holding m_types, one string entry per original input
     * column name.
     */
    static final String CFGKEY_SQL_TYPES = "sql_types";


    /**
     * Constructor for the node model.
     */
    JChemUpdateNodeModel() {
	// Port 0 takes the JChem database connection and port 1 the data table; the empty output array
	// means the node produces no output.
	super(new PortType[] { JChemDatabasePortObject.TYPE, BufferedDataTable.TYPE }, new PortType[] { });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inData, final ExecutionContext exec) throws Exception {

	// Port[0]: DB, Port[1]: DataTable
        JChemDatabasePortObject dbObj = (JChemDatabasePortObject) inData[0];

        // col index
        BufferedDataTable dataTable = (BufferedDataTable) inData[IN_PORT_1];
        // This index addresses cells of the unfiltered input row, so it comes from the unfiltered
        // spec rather than from dataSpec.
        final int index = StructureColumnUtil.findStructureColumnIndex(dataTable.getDataTableSpec());

	// Prepare the arbitrary columns except for id column
	boolean isInsertion = m_mode.equals("insert");
	// Update mode applies only when appending to an existing table. idIndex is set only in that
	// branch, and the per-row id lookup below is reached only then, because isInsertion can stay
	// false only when this branch was taken.
	final int idIndex;
	final DataTableSpec dataSpec;
        if (m_append && !isInsertion) {
	    // have ID
            idIndex = findColumnIndex(dataTable.getDataTableSpec(), m_idColumn.getStringValue());
	    // dataSpec drops the id column so that it becomes neither an extra table column nor an
	    // additional value; the id reaches the table through setID instead.
	    dataSpec = FilterColumnTable.createFilterTableSpec(dataTable.getDataTableSpec(), false, new int[] { idIndex });
	} else {
	    // do not have ID
    	    idIndex = -1;
    	    // Without an id column every non-structure input column becomes an extra column.
    	    dataSpec = dataTable.getDataTableSpec();
	}

	String driver    = null;
	String url       = null;
	String loginName = null;
	String password  = null;
	String propertyTable = null;

	Connection conn = null;

	// All database work sits inside this try so that SQLExceptions become
	// InvalidSettingsExceptions and the outer finally closes the connection on every path.
	try {
	    // check DB
	    if (m_structureTableName == null) {
		throw new InvalidSettingsException("No structure table name available.");
	    }

            // Connection parameters come from the settings carried by the database port object,
            // not from this node's own settings.
            ConfigRO model = dbObj.getConnectionModel();
            driver = model.getString("driver");
            url    = model.getString("url");
            propertyTable = model.getString("property_table");

            // it is possible that user chose different authentication methods:
            // 1. credentials flow variable (from credentials input node), or
            // 2. credentials manually entered in the node's configuration dialog
            boolean useCredential = model.containsKey("credential_name");
            // With a stored credential name, login and password come from the workflow's
            // credentials provider; a null password is replaced by an empty string so the
            // connection attempt still goes ahead.
            if (useCredential) {
                CredentialsProvider cp = getCredentialsProvider();
                String credName = model.getString("credential_name");
                ICredentials cred = cp.get(credName);
                loginName = cred.getLogin();
                password = cred.getPassword();
                if (password == null) {
                    LOGGER.warn("Credentials/Password has not been set, using empty password.");
                    password = "";
                }
            } else {
                // Otherwise the login is read directly and the stored password is decrypted with
                // KnimeEncryption.
                loginName = model.getString("login_name");
                try {
                    // On a decrypt failure the node fails with the reason.
                    password = KnimeEncryption.decrypt(model.getString("password"));
                } catch (Exception e) {
                    LOGGER.error("Password could not be decrypted, reason: " + e.getMessage());
                    throw new InvalidSettingsException("Password could not be decrypted, reason: " + e.getMessage());
                }
            }

            // The handler wraps the raw connection together with the property table name;
            // UpdateHandler and DatabaseProperties both work through it, and isConnected is
            // checked before any table operation.
            conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
            ConnectionHandler ch = new ConnectionHandler();
            ch.setConnection(conn);
            ch.setPropertyTable(propertyTable);
            if (!ch.isConnected()) {
                throw new InvalidSettingsException(ch.getErrorMessage());
            }
            // Table creation options are built from the node settings, with the table type name
            // turned into its code through TABLE_TYPES; they are used only if the table has to be
            // created.
            final StructureTableOptions options = new StructureTableOptions(m_structureTableName,
                    TABLE_TYPES.get(m_tableType));
            options.setFpNumberOfInts(m_fp_numberOfInts);
            options.setFpNumberOfOnes(m_fp_numberOfOnes);
            options.setFpNumberOfBonds(m_fp_numberOfEdges);
            options.setAbsoluteStereo(m_absoluteStereo);
            options.setDuplicateFiltering(m_duplicate);
            options.setTautomerDuplicateChecking(m_tautomerDuplicateChecking);
            // The value "defaultStandardization" selects a null standardizer configuration; any
            // other value makes m_standardizerConfig the configuration.
            if (m_standardization.equals("defaultStandardization")) {
                options.setStandardizerConfig(null);
            } else {
                options.setStandardizerConfig(m_standardizerConfig);
            }
            // Extra column definitions come from the filtered spec and the SQL types that
            // configure stored in m_types.
            options.setExtraColumnDefinitions(createExtraColumnDefinitions(dataSpec, m_types));
            // Three cases: table exists and append is on, so it is kept and the chosen mode stays;
            // table exists without append, so it is dropped and recreated; table missing, so it is
            // created. The last two force insertion, since a new table has no records to update.
            if (checkStructureTable(ch)) {
                if (!m_append) {
                    // clean the table
                    UpdateHandler.dropStructureTable(ch, m_structureTableName);
                    UpdateHandler.createStructureTable(ch, options);
                    isInsertion = true;
                }
            } else {
                UpdateHandler.createStructureTable(ch, options);
                isInsertion = true;
            }
            // Comma-separated sanitized column names; their order fixes the 1-based indices used
            // with setValueForAdditionalColumn in the row loop.
            String additionalColumns = createAdditionalColumns(dataSpec);
            // mode 1: insert, mode 0: update
            final UpdateHandler uh = new UpdateHandler(ch, isInsertion ? 1 : 0, m_structureTableName, additionalColumns);
            uh.setSetChiralFlag(m_chiral);
            uh.setEmptyStructuresAllowed(m_empty);
            // Update db of options.
            final DatabaseProperties dbProp = new DatabaseProperties(ch, false);
            dbProp.updateProperty(COMMIT_INTERVAL, Long.toString(m_commitInterval));
            dbProp.updateProperty(STRUCTURE_COMPRESSION_DISABLED, Boolean.toString(!m_compress));
            int tableType = dbProp.getTableType(m_structureTableName);
            // Auto-commit is turned off only when it is on and batches bigger than one row are
            // wanted; with an interval of 1 and auto-commit on, each execute commits by itself.
            // The inner finally restores auto-commit only when this flag is set.
            boolean flipAutoCommit = ch.getConnection().getAutoCommit() && (m_commitInterval > 1);
            if (flipAutoCommit) {
                ch.getConnection().setAutoCommit(false);
            }
            // Default time zone read once and applied to every date cell in the loop.
            final TimeZone timezone = TimeZone.getDefault();

            try {

            // counter counts processed rows including rows skipped on error, so progress and the
            // commit interval also advance for skipped rows.
            int counter = 0;

            // rowCount is the divisor for the progress fraction.
            final int rowCount = dataTable.getRowCount();
            for (DataRow row : dataTable) {

                // Molecule
                final Molecule mol;
                // A missing structure cell becomes an empty molecule; whether it may be stored is
                // then decided by isInsertable together with m_empty.
                DataCell cell = row.getCell(index);
                if (cell.isMissing()) {
                    mol = new Molecule();
                } else {
                    // Parse failures and any other exception while building the molecule are
                    // handled alike: with m_halt the run stops with the row key in the message,
                    // otherwise the row is logged and skipped.
                    try {
                        mol = MoleculeFactory.create(cell, 0);
                    } catch (MolFormatException e) {
                        if (m_halt) {
                            throw new RuntimeException("Row " + row.getKey().getString() + " : " + e.getMessage());
                        } else {
                            LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                            counter++;
                            continue;
                        }
                    } catch (Exception e) {
                        if (m_halt) {
                            throw new RuntimeException("Row " + row.getKey().getString() + " : " + e.getMessage());
                        } else {
                            LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                            counter++;
                            continue;
                        }
                    }
                }
                // isInsertable checks the molecule against the table type read from the database
                // and the empty-structure setting; rejected rows stop the run or are skipped, as
                // above.
                if (!UpdateHandler.isInsertable(mol, tableType, m_empty)) {
                    if (m_halt) {
                        throw new RuntimeException(
                                "The molecule can not be inserted into the table of the given type at : "
                                        + row.getKey().getString());
                    } else {
                        LOGGER.warn("The molecule can not be inserted into the table of the given type at : "
                                        + row.getKey().getString());
                        counter++;
                        continue;
                    }
                }


                // The export format is derived from the structure column's data type, so the
                // stored bytes keep the input's format.
                DataType inputType = dataTable.getDataTableSpec().getColumnSpec(index).getType();
                String inputFormat = StructureColumnUtil.getFormat(inputType);

                // only MDL formats may be compressed
                byte[] structure = MolExporter.exportToBinFormat(mol, inputFormat);
                // Only "mol", "rxn" and "sdf" bytes pass through MdlCompressor, and only when
                // m_compress is set; every other format is stored exactly as exported.
                if (inputFormat.equals("mol") || inputFormat.equals("rxn") || inputFormat.equals("sdf")) {
                    uh.setStructure(m_compress ? MdlCompressor.convert(structure,
                                                   MdlCompressor.COMPRESS) : structure);
                } else {
                    uh.setStructure(structure);
                }

                if (!isInsertion) {
                    // Update mode: the row is addressed by its id.
                    DataCell idCell = row.getCell(idIndex);
                    // A missing id cannot address a record, so it stops the run or skips the row
                    // according to m_halt, like other bad rows.
                    if (idCell.isMissing()) {
                        if (m_halt) {
                            throw new RuntimeException(
                                    "The molecule can not be updated into the table of the given type at : "
                                            + row.getKey().getString());
                        } else {
                            LOGGER.warn("The molecule can not be updated into the table of the given type at : "
                                            + row.getKey().getString());
                            counter++;
                            continue;
                        }
                    }
                    // findColumnIndex already required the id column to be IntValue-compatible, so
                    // this cast holds for every non-missing id cell.
                    int id = ((IntValue) idCell).getIntValue();
                    uh.setID(id);
                }
                // Append additional columns
                int dbIdx = 1;
                // Walks the unfiltered spec but skips the structure column and the id column, so
                // values follow the order of the names given to the UpdateHandler; dbIdx starts at
                // 1 and advances once per written value.
                for (DataColumnSpec cspec : dataTable.getDataTableSpec()) {
                    String fieldName = cspec.getName();
                    // Column names are unique within a spec, so the lookup returns this column's
                    // own index in the row.
                    int fieldIndex = dataTable.getDataTableSpec().findColumnIndex(fieldName);
                    if ((index == fieldIndex) || (idIndex == fieldIndex)) {
                        continue;
                    }
                    cell = row.getCell(fieldIndex);
                    if (cell.isMissing()) {
                        // Missing cells are written as SQL null.
                        uh.setValueForAdditionalColumn(dbIdx, null);
                    } else {
                        DataType type = cspec.getType();
                        // The order of these checks matches the type mapping in configure, so each
                        // value is set with the Java type fitting the SQL type chosen for its
                        // column.
                        if (type.isCompatible(BooleanValue.class)) {
                            boolean b = ((BooleanValue) cell).getBooleanValue();
                            uh.setValueForAdditionalColumn(dbIdx, b);
                        } else if (type.isCompatible(IntValue.class)) {
                            int i = ((IntValue) cell).getIntValue();
                            uh.setValueForAdditionalColumn(dbIdx, i);
                        } else if (type.isCompatible(LongValue.class)) {
                            long l = ((LongValue) cell).getLongValue();
                            uh.setValueForAdditionalColumn(dbIdx, l);
                        } else if (type.isCompatible(DoubleValue.class)) {
                            double d = ((DoubleValue) cell).getDoubleValue();
                            // NaN has no numeric SQL value here and is written as null.
                            if (Double.isNaN(d)) {
                                uh.setValueForAdditionalColumn(dbIdx, null);
                            } else {
                                uh.setValueForAdditionalColumn(dbIdx, d);
                            }
                        } else if (type.isCompatible(DateAndTimeValue.class)) {
                            // shift the UTC time by the default time zone offset
                            final DateAndTimeValue dateCell = (DateAndTimeValue) cell;
                            // The UTC millis are shifted back by the default zone's offset so that
                            // the JDBC value, read in local time, shows the cell's wall-clock
                            // fields. Example: with an offset of +9 hours, a cell at 12:00 UTC
                            // gives 03:00 UTC, which local time displays as 12:00.
                            final long corrDate = dateCell.getUTCTimeInMillis() - timezone.getOffset(dateCell.getUTCTimeInMillis());

                            // Cells with date and time or millis become a Timestamp, time without
                            // date becomes a Time, and cells with neither time nor millis become a
                            // Date.
                            if (dateCell.hasTime() || dateCell.hasMillis()) {
                                if (dateCell.hasDate()) {
                                    final Timestamp timestamp = new Timestamp(corrDate);
                                    uh.setValueForAdditionalColumn(dbIdx, timestamp);
                                } else {
                                    final Time time = new Time(corrDate);
                                    uh.setValueForAdditionalColumn(dbIdx, time);
                                }
                            } else {
                                final Date date = new Date(corrDate);
                                uh.setValueForAdditionalColumn(dbIdx, date);
                            }
                        } else if (type.isCompatible(BinaryObjectDataValue.class)) {
                            // read the binary content into a byte array
                            try (InputStream input = ((BinaryObjectDataValue) cell).openInputStream()) {

                                // Copies the stream in 4096-byte chunks until read returns -1;
                                // try-with-resources closes the stream.
                                final ByteArrayOutputStream output = new ByteArrayOutputStream();
    	                        final byte[] buffer = new byte[4096];
    	                        int n = 0;
    	                        while ((n = input.read(buffer)) != -1) {
    	                            output.write(buffer, 0, n);
    	                        }
    	                        uh.setValueForAdditionalColumn(dbIdx, output.toByteArray());
                            } catch (IOException e) {
                                // A read failure writes null for this column instead of failing
                                // the row.
                                uh.setValueForAdditionalColumn(dbIdx, null);
                            }
                        } else {
                            // StringValue or unknown type
                            uh.setValueForAdditionalColumn(dbIdx, cell.toString());
                        }
                    }
                    // Advanced only for columns that were written, so the indices stay contiguous
                    // and match the additional column list.
                    dbIdx++;
                }

                // Sends the structure, the optional id and all additional values as one insert or
                // update.
                uh.execute();
	        counter++;
	        // Example: with 200 rows, progress is 0.25 after the 50th counted row. checkCanceled
	        // throws when the user cancels, leaving the finally blocks to close the handler and
	        // connection.
	        exec.setProgress(counter / (double) rowCount, "Processing row nr. " + counter);
	        exec.checkCanceled();
	        boolean autoCommit = ch.getConnection().getAutoCommit();
	        // With manual commit, update logs are saved and the transaction committed whenever
	        // counter reaches a multiple of the interval, e.g. after rows 50, 100 and 150 with the
	        // default of 50.
	        if (!autoCommit && (counter % m_commitInterval == 0)) {
	            uh.saveUpdateLogs();
	            ch.getConnection().commit();
	        }
            } // rows
	    } finally {
	        // The handler is closed on every path; when auto-commit was switched off here, the
	        // last partial batch is committed and auto-commit turned back on, even after an
	        // exception.
	        uh.close();
	        if (flipAutoCommit) {
	            ch.getConnection().commit();
	            ch.getConnection().setAutoCommit(true);
	        }
	    }
        } catch (SQLException e) {
            // SQL errors surface as InvalidSettingsException carrying the driver's message.
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // The connection is closed whether the rows were written or not.
            if (conn != null) {
                conn.close();
            }
        }

        // no output ports
        return new BufferedDataTable[] { };
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

    	// Check license
        LicenseManager license = LicenseManager.getInstance();
        // The license check runs first, before any input spec is examined.
        license.validate("JChem Base Category");

        // Port[0]: DB, Port[1]: DataTable
        JChemDatabasePortObjectSpec dbSpec = (JChemDatabasePortObjectSpec) inSpecs[IN_PORT_0];
		DataTableSpec dataSpec = (DataTableSpec) inSpecs[IN_PORT_1];

		// Prepare the arbitrary columns except for id column
		final boolean isInsertion = m_mode.equals("insert");
        // Same id-column filtering as execute, so the type map and the table comparison below see
        // exactly the columns execute will write.
        if (m_append && !isInsertion) {
			int idIndex = findColumnIndex(dataSpec, m_idColumn.getStringValue());
			dataSpec = FilterColumnTable.createFilterTableSpec(dataSpec, false, new int[] { idIndex });
		}
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (DataColumnSpec cspec : dataSpec) {
            // ignore structures
            if (StructureColumnUtil.isStructureType(cspec.getType())) {
                continue;
            }
            // Names equal to JChem's own columns, compared case-insensitively and including
            // anything starting with cd_fp, abort configuration so that extra columns cannot
            // collide with them.
            String name = cspec.getName();
            // check for JChem prefix
            if (   name.toLowerCase().startsWith("cd_fp")
	    		|| name.toLowerCase().equals("cd_id")
	    		|| name.toLowerCase().equals("cd_structure")
	        	|| name.toLowerCase().equals("cd_smiles")
	    		|| name.toLowerCase().equals("cd_smarts")
	    		|| name.toLowerCase().equals("cd_markush")
	    		|| name.toLowerCase().equals("cd_formula")
	    		|| name.toLowerCase().equals("cd_sortable_formula")
	    		|| name.toLowerCase().equals("cd_molweight")
	    		|| name.toLowerCase().equals("cd_timestamp")
	    		|| name.toLowerCase().equals("cd_hash")
	    		|| name.toLowerCase().equals("cd_taut_hash")
	    		|| name.toLowerCase().equals("cd_taut_frag_hash")
	    		|| name.toLowerCase().equals("cd_screen_descriptor")
	    		|| name.toLowerCase().equals("cd_flags")
	    		|| name.toLowerCase().equals("cd_pre_calculated")) {
            	throw new InvalidSettingsException("Fix columns for JChem are present in input table.");
            }

            // keep a previously stored SQL type, otherwise derive it from the column type
            String sqlType = m_types.get(name);
            // A type already in m_types, loaded from settings, is kept, so a chosen type survives
            // reconfiguration; only new columns get one from the mapping below. Example: an Int
            // column gets "integer", a String column "varchar(255)".
            if (sqlType == null) {
                DataType type = cspec.getType();
                if (type.isCompatible(BooleanValue.class)) {
                    sqlType = SQL_TYPE_BOOLEAN;
                } else if (type.isCompatible(IntValue.class)) {
                    sqlType = SQL_TYPE_INTEGER;
                } else if (type.isCompatible(LongValue.class)) {
                    sqlType = SQL_TYPE_LONG;
                } else if (type.isCompatible(DoubleValue.class)) {
                    sqlType = SQL_TYPE_DOUBLE;
                } else if (type.isCompatible(DateAndTimeValue.class)) {
                    sqlType = SQL_TYPE_DATEANDTIME;
                } else if (type.isCompatible(BinaryObjectDataValue.class)) {
                    sqlType = SQL_TYPE_BLOB;
                } else {
                    // StringValue or unknown type
                    sqlType = SQL_TYPE_STRING;
                }
            }
            // Keys are the original column names, not the sanitized names used in SQL.
            map.put(name, sqlType);
        }
        // no error
        m_types.clear();
        // m_types is replaced only after every column passed the checks, so a failure leaves the
        // previous map untouched; columns no longer in the input drop out.
        m_types.putAll(map);

        // An empty spec is refused even though the loop above accepted it.
        if (dataSpec.getNumColumns() == 0) {
	    	throw new InvalidSettingsException("No columns in input data.");
	    }

        // find structure column and get name
        StructureColumnUtil.findStructureColumnIndex(dataSpec);

        String driver    = null;
        String url       = null;
        String loginName = null;
        String password  = null;
        String propertyTable = null;

        Connection conn = null;

        // configure opens its own connection only to inspect the target table; the finally block
        // closes it.
        try {
            // check DB
            if (m_structureTableName == null) {
                throw new InvalidSettingsException("No structure table name available.");
            }

            ConfigRO model = dbSpec.getConnectionModel();
            driver = model.getString("driver");
            url    = model.getString("url");
            propertyTable = model.getString("property_table");

            // it is possible that user chose different authentication methods:
            // 1. credentials flow variable (from credentials input node), or
            // 2. credentials manually entered in the node's configuration dialog
            boolean useCredential = model.containsKey("credential_name");
            if (useCredential) {
                CredentialsProvider cp = getCredentialsProvider();
                String credName = model.getString("credential_name");
                ICredentials cred = cp.get(credName);
                loginName = cred.getLogin();
                password = cred.getPassword();
                if (password == null) {
                    LOGGER.warn("Credentials/Password has not been set, using empty password.");
                    password = "";
                }
            } else {
                loginName = model.getString("login_name");
                try {
                    password = KnimeEncryption.decrypt(model.getString("password"));
                } catch (Exception e) {
                    LOGGER.error("Password could not be decrypted, reason: " + e.getMessage());
                    throw new InvalidSettingsException("Password could not be decrypted, reason: " + e.getMessage());
                }
            }
            // Same connection setup and connectivity check as in execute.
            conn = JChemManagerNodeModel.createConnection(driver, url, loginName, password);
            ConnectionHandler ch = new ConnectionHandler();
            ch.setConnection(conn);
            ch.setPropertyTable(propertyTable);
            if (!ch.isConnected()) {
                throw new InvalidSettingsException(ch.getErrorMessage());
            }
            // an existing table must match the input columns when appending
            if (checkStructureTable(ch)) {
                // When appending, the table's user columns must line up one to one with the
                // input's non-structure columns.
                if (m_append) {
                    List<String> dataNameList = new ArrayList<String>();
                    List<DataType> dataTypeList = new ArrayList<DataType>();
                    for (DataColumnSpec cspec : dataSpec) {
                        // ignore structures
                        if (StructureColumnUtil.isStructureType(cspec.getType())) {
                            continue;
                        }
                        String name = cspec.getName();
                        // Sanitized as at table creation, e.g. "Mol Weight" becomes "Mol_Weight",
                        // so names compare like the created columns.
                        String column = name.replaceAll("[^a-zA-Z0-9]", "_");
                        dataNameList.add(column);
                        dataTypeList.add(cspec.getType());
                    }

                    List<String> fieldNameList = new ArrayList<String>();
                    List<Integer> fieldTypeList = new ArrayList<Integer>();

                    final List<String> typeList = new ArrayList<String>();
                    // Column names and JDBC type codes of the existing table are read separately
                    // and paired by index.
                    List<String> fieldList = DatabaseTools.getFieldNames(ch, m_structureTableName, typeList);
                    int[] fieldTypes = DatabaseTools.getFieldTypes(ch, m_structureTableName);
                    for (int i = 0; i < fieldList.size(); i++) {

                        int type = fieldTypes[i];
                        String field = fieldList.get(i);
                        // isStringType returns true for every code, so displayable is always true
                        // and only the JChem reserved names are skipped here.
                        boolean displayable = isBooleanType(type) || isIntType(type) || isLongType(type)
                                || isDoubleType(type) || isDateType(type) || isBinaryType(type) || isStringType(type);
                        if (   (!displayable)
                            || (field.toLowerCase().startsWith("cd_fp"))
                            || (field.toLowerCase().equals("cd_id"))
                            || (field.toLowerCase().equals("cd_structure"))
                            || (field.toLowerCase().equals("cd_smiles"))
                            || (field.toLowerCase().equals("cd_smarts"))
                            || (field.toLowerCase().equals("cd_markush"))
                            || (field.toLowerCase().equals("cd_formula"))
                            || (field.toLowerCase().equals("cd_sortable_formula"))
                            || (field.toLowerCase().equals("cd_molweight"))
                            || (field.toLowerCase().equals("cd_timestamp"))
                            || (field.toLowerCase().equals("cd_hash"))
                            || (field.toLowerCase().equals("cd_taut_hash"))
                            || (field.toLowerCase().equals("cd_taut_frag_hash"))
                            || (field.toLowerCase().equals("cd_screen_descriptor"))
                            || (field.toLowerCase().equals("cd_flags"))
                            || (field.toLowerCase().equals("cd_pre_calculated"))
                            ) {
                            continue;
                        }
                        fieldNameList.add(field);
                        fieldTypeList.add(type);
                    }

                    // Counts must agree before the positional comparison below can index both
                    // lists.
                    if (dataNameList.size() != fieldNameList.size()) {
                        throw new InvalidSettingsException("Number of columns from input and in database does not match: "
                                                                + dataNameList.size() + " <> " + fieldNameList.size());
                    }
                    if (dataTypeList.size() != fieldTypeList.size()) {
                        throw new InvalidSettingsException("Number of columns from input and in database does not match: "
                                                                + dataTypeList.size() + " <> " + fieldTypeList.size());
                    }

                    // Column i of the input must match column i of the table: name ignoring case,
                    // then a type family check; a database type in none of the listed families,
                    // such as a character type, gets no type check.
                    for (int i = 0; i < fieldNameList.size(); i++) {

                        String name = fieldNameList.get(i);
                        if (!dataNameList.get(i).equalsIgnoreCase(name)) {
                            throw new InvalidSettingsException("Column name from input does not match column name in database at position " + i + ": " + name);
                        }

                        int type = fieldTypeList.get(i);
                        if (isBooleanType(type)) {
                            if (!dataTypeList.get(i).isCompatible(BooleanValue.class)) {
                                throw new InvalidSettingsException("Column type from input does not match type in database at position " + i + ": " + type);
                            }
                        } else if (isIntType(type)) {
                            if (!dataTypeList.get(i).isCompatible(IntValue.class)) {
                                throw new InvalidSettingsException("Column type from input does not match type in database at position " + i + ": " + type);
                            }
                        } else if (isLongType(type)) {
                            if (!dataTypeList.get(i).isCompatible(LongValue.class)) {
                                throw new InvalidSettingsException("Column type from input does not match type in database at position " + i + ": " + type);
                            }
                        } else if (isDoubleType(type)) {
                            if (!dataTypeList.get(i).isCompatible(DoubleValue.class)) {
                                throw new InvalidSettingsException("Column type from input does not match type in database at position " + i + ": " + type);
                            }
                        } else if (isDateType(type)) {
                            if (!dataTypeList.get(i).isCompatible(DateAndTimeValue.class)) {
                                throw new InvalidSettingsException("Column type from input does not match type in database at position " + i + ": " + type);
                            }
                        } else if (isBinaryType(type)) {
                            if (!dataTypeList.get(i).isCompatible(BinaryObjectDataValue.class)) {
                                throw new InvalidSettingsException("Column type from input does not match type in database at position " + i + ": " + type);
                            }
                        }
                    }

                }
                // Without append, execute will drop the existing table, so the warning appears
                // already at configure time.
                if (!m_append) {
                    setWarningMessage("Existing table \"" + m_structureTableName + "\" will be dropped!");
                }
            }

        } catch (SQLException e) {
            // SQL errors become InvalidSettingsException, as in execute.
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                // A failure while closing also fails configuration.
                throw new InvalidSettingsException(e.getMessage());
            }
        }

        // no output ports
    	return new DataTableSpec[0];
    }

    /**
     * java.sql.Types.BIT, java.sql.Types.BOOLEAN
     * @param type integer value of java.sql.Types
     * @return boolean yes or no
     */
	private static boolean isBooleanType(final int type) {
		boolean isType = false;
		// Only Types.BIT and Types.BOOLEAN yield true; every other code reaches the default and
		// leaves false.
		switch (type) {
		case Types.BIT :
			isType = true;
			break;
		case Types.BOOLEAN :
			isType = true;
			break;
		default: // deny
		}
		return isType;
	}

	/**
	 * @param type integer value of java.sql.Types
	 * @return boolean yes or no
	 */
	private static boolean isIntType(final int type) {
		boolean isType = false;
		// TINYINT, SMALLINT and INTEGER count as int; BIGINT belongs to isLongType, so it pairs
		// with LongValue-compatible columns instead.
		switch (type) {
		case Types.TINYINT :
			isType = true;
			break;
		case Types.SMALLINT :
			isType = true;
			break;
		case Types.INTEGER :
			isType = true;
			break;
		default: // deny
		}
		return isType;
	}

	/**
	 * @param type integer value of java.sql.Types
	 * @return boolean yes or no
	 */
	private static boolean isLongType(final int type) {
		boolean isType = false;
		// Only BIGINT yields true.
		switch (type) {
		case Types.BIGINT :
			isType = true;
			break;
		default: // deny
		}
		return isType;
	}

	/**
	 * @param type integer value of java.sql.Types
	 * @return boolean yes or no
	 */
	private static boolean isDoubleType(final int type) {
		boolean isType = false;
		// All five decimal and floating-point codes are matched against DoubleValue-compatible
		// input columns.
		switch (type) {
		case Types.NUMERIC:
			isType = true;
			break;
		case Types.DECIMAL:
			isType = true;
			break;
		case Types.REAL:
			isType = true;
			break;
		case Types.FLOAT:
			isType = true;
			break;
		case Types.DOUBLE:
			isType = true;
			break;
		default: // deny
		}
		return isType;
	}

	/**
	 * @param type integer value of java.sql.Types
	 * @return boolean yes or no
	 */
	private static boolean isDateType(final int type) {
		boolean isType = false;
		// DATE, TIME and TIMESTAMP all pair with DateAndTimeValue columns, matching the three JDBC
		// value classes execute writes.
		switch (type) {
		case Types.DATE:
			isType = true;
			break;
		case Types.TIME:
			isType = true;
			break;
		case Types.TIMESTAMP:
			isType = true;
			break;
		default: // deny
		}
		return isType;
	}

	/**
	 * @param type integer value of java.sql.Types
	 * @return boolean yes or no
	 */
	private static boolean isBinaryType(final int type) {
		boolean isType = false;
		// Only BINARY, LONGVARBINARY and BLOB yield true.
		switch (type) {
		case Types.BINARY:
			isType = true;
			break;
		case Types.LONGVARBINARY:
			isType = true;
			break;
		case Types.BLOB:
			isType = true;
			break;
		default: // deny
		}
		return isType;
	}

	/**
	 * @param type integer value of java.sql.Types
	 * @return boolean yes or no
	 */
	private static boolean isStringType(final int type) {
		boolean isType = false;
		// Returns true for any code, making it the catch-all of configure's displayable test.
		isType = true;
		return isType;
	}

	/**
     * Checks whether the structure table already exists and, if so, adopts its stored name.
     * @param ch ConnectionHandler
     * @exception InvalidSettingsException
     * @return true if the table exists
     */
	private boolean checkStructureTable(final ConnectionHandler ch) throws InvalidSettingsException {
		// Stays false unless a stored table name matches.
		boolean validTableName = false;
        try {
            // An empty name is rejected before querying; a null name is rejected earlier by both
            // callers.
            if (m_structureTableName.length() == 0) {
                throw new InvalidSettingsException("Structure table name is invalid.");
            }
			int index;
			// A dot means a schema is given, so stored names are compared in full; without one,
			// the schema part of each stored name is stripped first.
			index = m_structureTableName.lastIndexOf(".");

			DatabaseProperties dbProp = new DatabaseProperties(ch, false);
			// Example: stored "S1.COMPOUNDS" and setting "compounds": no dot, convertedTableName
			// gives "COMPOUNDS", the names match ignoring case, and m_structureTableName becomes
			// "S1.COMPOUNDS". The first match wins.
			for (Object structureTableName : dbProp.getStructureTableNames()) {
				String tableName = (String) structureTableName;
				if (index != -1) {
					// Schema name is fully specified.
					if (tableName.equalsIgnoreCase(m_structureTableName)) {
						// Adopting the stored spelling means later drop, create and update calls
						// in the same run use the database's exact name; the changed field is also
						// what saveSettingsTo writes.
						m_structureTableName = tableName;
						validTableName = true;
						break;
					}
				} else {
					if (convertedTableName(tableName).equalsIgnoreCase(m_structureTableName)) {
						m_structureTableName = tableName;
						validTableName = true;
						break;
					}
				}
			}
		} catch (SQLException e) {
		    throw new InvalidSettingsException(e.getMessage());
		}
    	return validTableName;
    }

    private String convertedTableName(final String tableName) {
		int index;
		// Keeps the text after the last dot, so "a.b.c" gives "c"; a name without a dot comes back
		// unchanged.
		index = tableName.lastIndexOf(".");
		if (index != -1) {
			return tableName.substring(index + 1, tableName.length());
		} else {
			return tableName;
		}
	}

	/**
	 * Create definitions for extra arbitrary columns.
	 * @param spec DataTableSpec
	 * @param sqlTypes
	 * @return String
	 */
    private String createExtraColumnDefinitions(final DataTableSpec spec, final Map<String, String> sqlTypes) {
    	// Each non-structure column adds ", name type", e.g. ", Mol_Weight numeric(30,10)", so
    	// every entry, the first included, starts with a comma.
    	final StringBuilder buf = new StringBuilder();
    	for (DataColumnSpec cspec : spec) {
    		// ignore structures
    		if (StructureColumnUtil.isStructureType(cspec.getType())) {
    			continue;
    		}
    		String name = cspec.getName();
    		// The SQL type is looked up by the original column name, the key used in m_types,
    		// while the sanitized name goes into the definition.
    		String column = name.replaceAll("[^a-zA-Z0-9]", "_");
    		buf.append(", " + column + " " + sqlTypes.get(name));
		}
        return buf.toString();
    }

    /**
     * Create additional columns.
     * @param spec DataTableSpec
     * @return String
     */
    private String createAdditionalColumns(final DataTableSpec spec) {
        // Same columns and sanitization as the definitions, joined as "a, b" without a leading
        // comma; execute sets values by 1-based position in this list.
        final StringBuilder buf = new StringBuilder();
        for (DataColumnSpec cspec : spec) {
            // ignore structures
            if (StructureColumnUtil.isStructureType(cspec.getType())) {
                continue;
            }
            if (buf.length() > 0) {
                buf.append(", ");
            }
            String name = cspec.getName();
            String column = name.replaceAll("[^a-zA-Z0-9]", "_");
            buf.append(column);
        }
        return buf.toString();
    }

    /**
     * Returns index of ID column in given spec.
     * @param spec
     * @param id
     * @throws InvalidSettingsException if the column is not found or
     * not of type integer.
     * @return index of column
     */
    private int findColumnIndex(final DataTableSpec spec, final String id) throws InvalidSettingsException {
    	// A null id column name means none was chosen yet.
    	if (id == null) {
    		throw new InvalidSettingsException("Not selected id column yet");
    	}
    	final int idIndex = spec.findColumnIndex(id);
    	// A negative index means the named column is not in this spec.
    	if (idIndex < 0) {
    		throw new InvalidSettingsException("No such column in input table: " + id);
    	}
    	final DataType idType = spec.getColumnSpec(idIndex).getType();
    	// execute reads ids with getIntValue, so the column must be IntValue-compatible.
    	if (!idType.isCompatible(IntValue.class)) {
    		throw new InvalidSettingsException("Column '" + id + "' does not contain id");
    	}
    	return idIndex;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Keys written here must match those read in validateSettings and
        // loadValidatedSettingsFrom.
        settings.addString("structure_table_name", m_structureTableName);
        settings.addBoolean("append", m_append);
        settings.addString("mode", m_mode);
        m_idColumn.saveSettingsTo(settings);
        settings.addBoolean("halt", m_halt);
        settings.addBoolean("chiral", m_chiral);
        settings.addBoolean("empty", m_empty);
        settings.addBoolean("compress", m_compress);
        settings.addLong("commitInterval", m_commitInterval);

        settings.addInt("fp_numberOfInts", m_fp_numberOfInts);
        settings.addInt("fp_numberOfOnes", m_fp_numberOfOnes);
        settings.addInt("fp_numberOfEdges", m_fp_numberOfEdges);
        settings.addString("tableType", m_tableType);
        settings.addBoolean("absoluteStereo", m_absoluteStereo);
        settings.addBoolean("duplicate", m_duplicate);
        settings.addBoolean("tautomerDuplicateChecking", m_tautomerDuplicateChecking);
        settings.addString("standardization", m_standardization);
        settings.addString("standardizerConfig", m_standardizerConfig);

        // column info
        final NodeSettingsWO typeSettings = settings.addNodeSettings(CFGKEY_SQL_TYPES);
        // One entry per input column, keyed by the original column name.
        for (Map.Entry<String, String> e : m_types.entrySet()) {
            typeSettings.addString(e.getKey(), e.getValue());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Every key except "mode" must be present; the framework calls validateSettings before
        // this.
        m_structureTableName = settings.getString("structure_table_name");
        m_append = settings.getBoolean("append");
        m_mode = settings.getString("mode", "insert"); // backward compatibility
        m_idColumn.loadSettingsFrom(settings);
        m_halt = settings.getBoolean("halt");
        m_chiral = settings.getBoolean("chiral");
        m_empty = settings.getBoolean("empty");
        m_compress = settings.getBoolean("compress");
        m_commitInterval = settings.getLong("commitInterval");

        m_fp_numberOfInts = settings.getInt("fp_numberOfInts");
        m_fp_numberOfOnes = settings.getInt("fp_numberOfOnes");
        m_fp_numberOfEdges = settings.getInt("fp_numberOfEdges");
        m_tableType = settings.getString("tableType");
        m_absoluteStereo = settings.getBoolean("absoluteStereo");
        m_duplicate = settings.getBoolean("duplicate");
        m_tautomerDuplicateChecking = settings.getBoolean("tautomerDuplicateChecking");
        m_standardization = settings.getString("standardization");
        m_standardizerConfig = settings.getString("standardizerConfig");

        // column info
        m_types.clear();
        // m_types was cleared first so types of columns from earlier settings do not linger.
        NodeSettingsRO typeSettings = settings.getNodeSettings(CFGKEY_SQL_TYPES);
        for (String key : typeSettings.keySet()) {
            m_types.put(key, typeSettings.getString(key));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

        // structure_table_name
        String structureTableName = settings.getString("structure_table_name");
        // A null name passes here and is rejected later by execute and configure; an empty string
        // fails now.
        if (structureTableName != null) {
        	if (structureTableName.length() == 0) {
        		throw new InvalidSettingsException("Structure table name is invalid.");
        	}
        }

        // Reading the values is enough here - if a value is missing, an exception is thrown.
        settings.getBoolean("append");
        settings.getString("mode", "insert"); // backward compatibility

        // The id column check is delegated to its settings model.
        m_idColumn.validateSettings(settings);

        settings.getBoolean("halt");
        settings.getBoolean("chiral");
        settings.getBoolean("empty");
        settings.getBoolean("compress");

        long commitInterval = settings.getLong("commitInterval");
        // execute uses the interval as a modulus, so values below 1 are refused.
        if (commitInterval < 1) {
        	throw new InvalidSettingsException("Commit interval must be 1 or greater.");
        }

        int fp_numberOfInts = settings.getInt("fp_numberOfInts");
        // Only a lower bound is enforced for the number of ints here.
        if (fp_numberOfInts < 8) {
        	throw new InvalidSettingsException("fp_numberOfInts (" + fp_numberOfInts+ ") should be greater than or equal to 8.");
        }
        int fp_numberOfOnes = settings.getInt("fp_numberOfOnes");
        // The number of ones must lie between 1 and 3 inclusive.
        if (!((fp_numberOfOnes >= 1) && (fp_numberOfOnes <= 3))) {
        	throw new InvalidSettingsException("fp_numberOfOnes (" + fp_numberOfOnes+ ") should be 1, 2 or 3.");
        }
        int fp_numberOfEdges = settings.getInt("fp_numberOfEdges");
        // The number of edges must lie between 2 and 10 inclusive.
        if (!((fp_numberOfEdges >= 2) && (fp_numberOfEdges <= 10))) {
        	throw new InvalidSettingsException("fp_numberOfEdges (" + fp_numberOfEdges+ ") should be between 2 and 10.");
        }

        settings.getString("tableType");
        settings.getBoolean("absoluteStereo");
        settings.getBoolean("duplicate");
        settings.getBoolean("tautomerDuplicateChecking");
        settings.getString("standardization");
        settings.getString("standardizerConfig");

        // Read only to confirm that the nested types block exists.
        settings.getNodeSettings(CFGKEY_SQL_TYPES);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }
}
