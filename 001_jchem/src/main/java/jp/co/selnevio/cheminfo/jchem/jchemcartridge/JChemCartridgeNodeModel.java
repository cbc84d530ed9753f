package jp.co.selnevio.cheminfo.jchem.jchemcartridge;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;
import chemaxon.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.BooleanValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.LongValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.blob.BinaryObjectCellFactory;
import org.knime.core.data.blob.BinaryObjectDataCell;
import org.knime.core.data.blob.BinaryObjectDataValue;
import org.knime.core.data.date.DateAndTimeCell;
import org.knime.core.data.date.DateAndTimeValue;
import org.knime.core.data.def.BooleanCell;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.LongCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.inactive.InactiveBranchPortObject;
import org.knime.core.node.port.inactive.InactiveBranchPortObjectSpec;
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;
import org.knime.core.node.util.StringHistory;
import org.knime.core.node.workflow.CredentialsProvider;
import org.knime.core.node.workflow.FlowVariable;
import org.knime.core.node.workflow.ICredentials;
import org.knime.core.util.FileUtil;
import org.knime.core.util.KnimeEncryption;

/**
 * This is the model implementation of JChemCartridge.
 * 
 * 
 */
final class JChemCartridgeNodeModel extends NodeModel {

	/**
	 * Field type enumeration class.
	 */
	private static enum FieldType {
		/**
		 * Column type.
		 */
		Column,
		/**
		 * Variable type.
		 */
		Variable,
		/**
		 * Table constant type.
		 */
		TableConstant
	}

	/**
	 * the logger instance.
	 */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(JChemCartridgeNodeModel.class);

	/**
	 * Unique identifier for the database urls.
	 */
	static final StringHistory DATABASE_URLS = StringHistory
			.getInstance("jcart_database_urls");

	/**
	 * Input port index.
	 */
	static final int IN_PORT = 0;

	/***
	 * Oracle driver class.
	 */
	private static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";

	/**
	 * Oracle URL template string.
	 */
	static final String ORACLE_URL = "jdbc:oracle:thin:@[host][:port]:<SID>";

	/**
	 * Column alias used in the count query and read back by name.
	 */
	private static final String ROW_COUNT = "rowCount";

	/**
	 * ROWID constant.
	 */
	static final String ROWID = "ROWID";

	/**
	 * ROWINDEX constant.
	 */
	static final String ROWINDEX = "ROWINDEX";

	/**
	 * ROWCOUNT constant.
	 */
	static final String ROWCOUNT = "ROWCOUNT";

	/*
	 * Holds the information about the input
	 */
	private final Map<Integer, InputField> m_fieldMap = new LinkedHashMap<Integer, InputField>();

	private static final Integer FETCH_SIZE;

	/**
	 * Returns null when the property is absent or not an integer. No range check is applied, so
	 * the value reaches setFetchSize as given.
	 */
	private static Integer initFetchSize() {
		String fsize = System.getProperty("knime.database.fetchsize");
		if (fsize != null) {
			try {
				int fetchsize = Integer.parseInt(fsize);
				LOGGER.info("Database fetch size: " + fetchsize + " rows.");
				return fetchsize;
			} catch (NumberFormatException e) {
				LOGGER.warn("Database fetch size not valid '" + fsize
						+ "', no fetch size will be set.");
			}
		}
		return null;
	}

	/* URL of the database */
	private String m_url = null;

	/* user name for the Oracle connection */
	private String m_loginName = null;

	/* Password for the Oracle connection */
	private String m_password = null;

	/* credentials name */
	private String m_credName = null;

	/* Table filter of the user, value may be null */
	private String m_tableFilter = null;

	/* Table type of user tables */
	private boolean m_tableType = true;

	/* Table type of views */
	private boolean m_viewType = false;

	/* Table type of synonyms */
	private boolean m_synonymType = false;

	/* Table name flag, true = fully qualified name */
	private boolean m_fullQualified = true;

	/* SQL statement */
	private String m_statement = "";

	/* Data type of the normal structure column */
	private String m_structureDataType = "var";

	/* Flag of the data type of the calculated structure column */
	private boolean m_changeStructureOutput = false;

	/* Data type of the calculated structure column */
	private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

	/*
	 * The out HiLiteHandler.
	 */
	private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();

	/**
	 * Not final because setInHiLiteHandler replaces it.
	 */
	private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();

	/** Internals. */
	private static final String FILE_NAME = "jchemCartridgeHiLiteInternals.xml";

	/** Internals. */
	private static final String CFGKEY_HILITE = "jchemCartridgeHiLite";

	static {
		// Read the database timeout
		String tout = System.getProperty("knime.database.timeout");
		int timeout = 15;
		if (tout != null) {
			try {
				int t = Integer.parseInt(tout);
				// Zero, negative or non-numeric values keep the 15-second default.
				if (t <= 0) {
					LOGGER.warn("Database login timeout not valid (<=0) '"
							+ tout + "', using default '" + timeout + "'.");
				} else {
					timeout = t;
				}
			} catch (NumberFormatException nfe) {
				LOGGER.warn("Database login timeout not valid '" + tout
						+ "', using default '" + timeout + "'.");
			}
		}
		LOGGER.info("Database login timeout: " + timeout + " sec.");
		// This sets the login timeout for DriverManager across the whole JVM, not just this node.
		DriverManager.setLoginTimeout(timeout);
		// FETCH_SIZE is assigned here rather than at its declaration. LOGGER, declared earlier, is
		// already initialised when initFetchSize logs.
		FETCH_SIZE = initFetchSize();
	}

	/**
	 * Constructor for the node model.
	 */
	JChemCartridgeNodeModel() {
		// One input table port and one output port.
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PortObject[] execute(final PortObject[] inData,
			final ExecutionContext exec) throws Exception {

		final BufferedDataTable dataTable = ((BufferedDataTable) inData[0]);
		final DataTableSpec inSpec = dataTable.getDataTableSpec();
		final Map<String, FlowVariable> variables = getAvailableFlowVariables();

		// An empty statement is rejected before a connection is opened.
		if (m_statement != null) {
			if (m_statement.length() == 0) {
				throw new InvalidSettingsException("SQL statement is invalid.");
			}
		}

		Connection conn = null;
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		PreparedStatement pstmt3 = null;
		try {
			conn = createConnection();
			if (!conn.isClosed()) {
				// lookingAt requires the keyword at the very start followed by whitespace. Leading
				// blanks or comments make the statement count as non-DML.
				final Matcher queryMat = Pattern.compile("SELECT\\s+",
						Pattern.CASE_INSENSITIVE).matcher(m_statement);
				final Matcher updateMat = Pattern.compile(
						"INSERT\\s+|UPDATE\\s+|DELETE\\s+",
						Pattern.CASE_INSENSITIVE).matcher(m_statement);
				// Get the default time zone.
				final TimeZone timezone = TimeZone.getDefault();
				if (queryMat.lookingAt()) {
					final String statement = parseSQLStatement(m_statement,
							inSpec, variables);
					final DataTableSpec outSpec = createOutSpec(statement,
							inSpec, variables, conn);

					final BufferedDataContainer container = exec
							.createDataContainer(outSpec);
					// This maps each input row key to the keys of the output rows it produced and
					// drives hiliting.
					final Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();
					int counter = 0;
					final int rowCount = dataTable.getRowCount();
					int recordCount = 0;

					// Both statements are prepared once and re-bound for each input row. The count
					// query runs first so progress can be scaled by the number of hits.
					pstmt1 = conn.prepareStatement(createCountSQLStatement(statement));
					pstmt2 = conn.prepareStatement(statement);
					for (final DataRow row : dataTable) {
						try {
							// execute statement to retrieve number of hits
							setSQLParameter(pstmt1, inSpec, variables, timezone,
									row, recordCount, rowCount);
							// If the count query returns no row, rsltCount stays 0.
							final ResultSet resultCount = pstmt1.executeQuery();
							// Read record
							int rsltCount = 0;
							if (resultCount.next()) {
								rsltCount = resultCount.getInt(ROW_COUNT);
							}

							exec.setProgress("Hits " + rsltCount);
							LOGGER.info("Hits " + rsltCount);
							
							// Only applied when the system property gave a usable number.
							if (FETCH_SIZE != null) {
								pstmt2.setFetchSize(FETCH_SIZE.intValue());
							}
							setSQLParameter(pstmt2, inSpec, variables, timezone,
									row, recordCount, rowCount);
							final ResultSet result = pstmt2.executeQuery();
							// Get the number of columns
							final ResultSetMetaData meta = result
									.getMetaData();
							final int cols = meta.getColumnCount();

							DataCell[] cells;
							int dbIdx;
							Object value;
							int dbType = Types.NULL;
							DataType type;
							while (result.next()) {
								cells = new DataCell[cols];
								for (int i = 0; i < cols; i++) {
									dbIdx = i + 1;
									value = result.getObject(dbIdx);
									// The null test via getObject has to come before the typed
									// reads. getInt, getLong, getBoolean and similar return 0 or
									// false for SQL NULL, which would otherwise replace missing
									// cells.
									if (value == null) {
										cells[i] = DataType.getMissingCell();
									} else {
										dbType = meta.getColumnType(dbIdx);
										// Dispatch uses the column type from outSpec, so this
										// chain and the mapping in createOutSpec must stay in
										// step. Example: DECIMAL becomes a DoubleCell column and
										// is read through getBigDecimal.
										type = outSpec.getColumnSpec(i)
												.getType();
										if (StructureColumnUtil
												.isStructureType(type)) {
											byte[] targetData = DatabaseTools
													.readBytes(result, dbIdx);
											Molecule target;
											try {
												target = MolImporter
														.importMol(targetData);
												if (m_changeStructureOutput) {
													cells[i] = StructureCellFactory
															.create(
																	target,
																	StructureDataType
																			.getType(m_structureType));
												} else {
													cells[i] = StructureCellFactory
															.create(
																	target,
																	StructureDataType
																			.getType(OutputOptionsPanel.DEFAULT_TYPE));
												}
											} catch (MolFormatException e) {
												LOGGER.warn("Record "
														+ result
																.getRow()
														+ " : "
														+ e.getMessage(), e);
												cells[i] = DataType
														.getMissingCell();
											} catch (IOException e) {
												LOGGER.warn("Record "
														+ result
																.getRow()
														+ " : "
														+ e.getMessage(), e);
												cells[i] = DataType
														.getMissingCell();
											}
										} else if (type
												.isCompatible(BooleanValue.class)) {
											switch (dbType) {
											case Types.BIT:
												// Same as case Types.BOOLEAN
											case Types.BOOLEAN:
												cells[i] = readBoolean(result,
														dbIdx);
												break;
											default:
												cells[i] = readBoolean(result,
														dbIdx);
											}
										} else if (type
												.isCompatible(IntValue.class)) {
											switch (dbType) {
											case Types.TINYINT:
												cells[i] = readByte(result,
														dbIdx);
												break;
											case Types.SMALLINT:
												cells[i] = readShort(result,
														dbIdx);
												break;
											case Types.INTEGER:
												cells[i] = readInt(result,
														dbIdx);
												break;
											default:
												cells[i] = readInt(result,
														dbIdx);
											}
										} else if (type
												.isCompatible(LongValue.class)) {
											switch (dbType) {
											case Types.BIGINT:
												cells[i] = readLong(result,
														dbIdx);
												break;
											default:
												cells[i] = readLong(result,
														dbIdx);
											}
										} else if (type
												.isCompatible(DoubleValue.class)) {
											switch (dbType) {
											case Types.DECIMAL:
												cells[i] = readBigDecimal(
														result, dbIdx);
												break;
											case Types.NUMERIC:
												cells[i] = readBigDecimal(
														result, dbIdx);
												break;
											case Types.FLOAT:
												// Same as case Types.DOUBLE
												cells[i] = readDouble(result,
														dbIdx);
												break;
											case Types.DOUBLE:
												cells[i] = readDouble(result,
														dbIdx);
												break;
											case Types.REAL:
												cells[i] = readFloat(result,
														dbIdx);
												break;
											default:
												cells[i] = readDouble(result,
														dbIdx);
											}
										} else if (type
												.isCompatible(DateAndTimeValue.class)) {
											switch (dbType) {
											case Types.DATE:
												cells[i] = readDate(result,
														timezone, dbIdx);
												break;
											case Types.TIME:
												cells[i] = readTime(result,
														timezone, dbIdx);
												break;
											case Types.TIMESTAMP:
												cells[i] = readTimestamp(
														result, timezone, dbIdx);
												break;
											default:
												cells[i] = readString(result,
														dbIdx);
											}
										} else if (type
												.isCompatible(BinaryObjectDataValue.class)) {
											switch (dbType) {
											case Types.LONGNVARCHAR:
												// Same as case Types.LONGVARCHAR
											case Types.LONGVARCHAR:
												cells[i] = readAsciiStream(
														result, dbIdx);
												break;
											case Types.LONGVARBINARY:
												// Same as case Types.BINARY
											case Types.BINARY:
												cells[i] = readBinaryStream(
														result, dbIdx);
												break;
											case Types.BLOB:
												DataCell cell = null;
												// If reading through getBlob fails, the raw bytes of
												// the column are used instead.
												try {
													cell = readBlob(result, dbIdx);
												} catch (SQLException e) {
													cell = readBytesAsBLOB(result, dbIdx);
												}
												cells[i] = cell;
												break;
											default:
												cells[i] = readString(result,
														dbIdx);
											}
										} else {
											switch (dbType) {
											case Types.VARBINARY:
												cells[i] = readBytesAsString(result, dbIdx);
												break;
											case Types.CHAR:
												// Same as case Types.VARCHAR
											case Types.LONGVARCHAR:
												// Same as case Types.VARCHAR
											case Types.VARCHAR:
												cells[i] = readString(result, dbIdx);
												break;
											case Types.LONGNVARCHAR:
												// Same as case Types.NVARCHAR
											case Types.NCHAR:
												// Same as case Types.NVARCHAR
											case Types.NVARCHAR:
												cells[i] = readNString(result, dbIdx);
												break;
											case Types.ARRAY:
												cells[i] = readArray(result, dbIdx);
												break;
											case Types.CLOB:
												cells[i] = readClob(result, dbIdx);
												break;
											case Types.DATALINK:
												cells[i] = readURL(result, dbIdx);
												break;
											case Types.JAVA_OBJECT:
												// Same as case Types.STRUCT
											case Types.STRUCT:
												cells[i] = readObject(result, dbIdx);
												break;
											case Types.NCLOB:
												cells[i] = readNClob(result, dbIdx);
												break;
											case Types.REF:
												cells[i] = readRef(result, dbIdx);
												break;
											default:
												cells[i] = readObject(result, dbIdx);
											}
										}
									}
								}
								// counter runs across all input rows, so output keys are unique
								// even when several input rows return hits.
								final RowKey rowId = RowKey
										.createRowKey(counter);
								final DataRow allRow = new DefaultRow(rowId,
										cells);
								container.addRowToTable(allRow);
								if (transMap.containsKey(row.getKey())) {
									transMap.get(row.getKey()).add(
											allRow.getKey());
								} else {
									final Set<RowKey> set = new LinkedHashSet<RowKey>();
									set.add(allRow.getKey());
									transMap.put(row.getKey(), set);
								}
								// Progress is the share of finished input rows plus the fraction
								// of the current row's hits. Example: 4 input rows, recordCount 1,
								// result row 5 of 10 hits gives (1 + 0.5) / 4 = 0.375. The
								// ++counter inside the message also advances the output row key,
								// so moving or dropping it would produce duplicate row keys.
								exec.setProgress((recordCount + (double) result
										.getRow() / rsltCount)
										/ rowCount, "Processing row nr. "
										+ (++counter));
								exec.checkCanceled();
							}
						} catch (SQLException e) {
							// An SQL error affects only the current input row: it is logged, and
							// that row adds no output rows and no hilite mapping.
							LOGGER.warn("Row " + row.getKey().getString()
									+ " : " + e.getMessage(), e);
						}
						// The counter advances even after a failure, so $${ROWINDEX}$$ stays equal
						// to the input position.
						recordCount++;
					}
					container.close();
					m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
					return new PortObject[] { container.getTable() };
				} else if (updateMat.lookingAt()) {
					// check update statement
					final String statement = parseSQLStatement(m_statement,
							inSpec, variables);

					final Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();
					int counter = 0;
					final int rowCount = dataTable.getRowCount();
					int recordCount = 0;
					pstmt3 = conn.prepareStatement(statement);
					for (final DataRow row : dataTable) {
						try {
							// execute the update statement for the current row
							setSQLParameter(pstmt3, inSpec, variables, timezone,
									row, recordCount, rowCount);
							final int upCount = pstmt3.executeUpdate();

							exec.setProgress("Update " + upCount);
							LOGGER.info("Update " + upCount);
							
							// Update rows map to an empty set, since no output rows exist.
							final Set<RowKey> set = new LinkedHashSet<RowKey>();
							transMap.put(row.getKey(), set);
							exec.setProgress((double) recordCount / rowCount,
									"Processing row nr. " + (++counter));
							exec.checkCanceled();
						} catch (SQLException e) {
							LOGGER.warn("Row " + row.getKey().getString()
									+ " : " + e.getMessage(), e);
						}
						recordCount++;
					}
					m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
					return new PortObject[] { InactiveBranchPortObject.INSTANCE };
				} else {
					throw new InvalidSettingsException(
							"SQL statement must be a DML statement.");
				}
			} else {
				throw new InvalidSettingsException(conn.getWarnings()
						.getMessage());
			}
		} catch (SQLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			// Statements are closed before the connection; an error while closing propagates from
			// execute.
			if (pstmt1 != null) {
				pstmt1.close();
			}
			if (pstmt2 != null) {
				pstmt2.close();
			}
			if (pstmt3 != null) {
				pstmt3.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// The field map and hilite mapping are rebuilt on the next configure or execute.
		m_fieldMap.clear();
		if (m_hiLiteTrans != null) {
			m_hiLiteTrans.setMapper(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {

    // license check
        final LicenseManager license = LicenseManager.getInstance();
        // The license is checked before any settings or connection work.
        license.validate("JChem Cartridge Category");
		
		final DataTableSpec dataSpec = (DataTableSpec) inSpecs[0];
		final Map<String, FlowVariable> variables = getAvailableFlowVariables();

		if (m_statement != null) {
			if (m_statement.length() == 0) {
				throw new InvalidSettingsException("SQL statement is invalid.");
			}
		}

		Connection conn = null;
		try {
			// configure opens a live connection to derive the output spec from statement metadata,
			// so it fails whenever the database cannot be reached.
			conn = createConnection();
			if (!conn.isClosed()) {
				final Matcher queryMat = Pattern.compile("SELECT\\s+",
						Pattern.CASE_INSENSITIVE).matcher(m_statement);
				final Matcher updateMat = Pattern.compile(
						"INSERT\\s+|UPDATE\\s+|DELETE\\s+",
						Pattern.CASE_INSENSITIVE).matcher(m_statement);
				if (queryMat.lookingAt()) {
					final String statement = parseSQLStatement(m_statement,
							dataSpec, variables);
					final DataTableSpec outSpec = createOutSpec(statement,
							dataSpec, variables, conn);
					return new PortObjectSpec[] { outSpec };
				} else if (updateMat.lookingAt()) {
					// Parsing here only validates the placeholders and rebuilds m_fieldMap; no
					// statement is prepared.
					parseSQLStatement(m_statement, dataSpec, variables);
					// A DML statement produces no table, so downstream nodes on this port become
					// inactive.
					return new PortObjectSpec[] { InactiveBranchPortObjectSpec.INSTANCE };
				} else {
					throw new InvalidSettingsException(
							"SQL statement must be a DML statement.");
				}
			} else {
				throw new InvalidSettingsException(conn.getWarnings()
						.getMessage());
			}
		} catch (SQLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				throw new InvalidSettingsException(e.getMessage());
			}
		}
	}

	/**
	 * Creates the output specification.
	 * 
	 * @param statement
	 *            the parsed SQL statement.
	 * @param spec
	 *            the input specification.
	 * @param vars
	 *            the input flow variables.
	 * @param conn
	 *            the database connection.
	 * @return the output specification.
	 * @throws InvalidSettingsException
	 *             if the settings are invalid.
	 */
	private DataTableSpec createOutSpec(final String statement,
			final DataTableSpec spec, final Map<String, FlowVariable> vars,
			final Connection conn) throws InvalidSettingsException {

		PreparedStatement pstmt = null;
		try {
			final List<String> structures = findStructureColumn(conn);
			pstmt = conn.prepareStatement(statement);
			// Metadata comes from the prepared statement without executing it; the placeholders
			// stay unbound.
			final ResultSetMetaData meta = pstmt.getMetaData();
			final int cols = meta.getColumnCount();
			final DataColumnSpec[] cspecs = new DataColumnSpec[cols];
			String name;
			DataType newType;
			int type;
			int dbIdx;
			for (int i = 0; i < cols; i++) {
				dbIdx = i + 1;
				name = meta.getColumnName(dbIdx);
				type = meta.getColumnType(dbIdx);
				// Matching is by exact, case-sensitive column name against every JChem-indexed
				// column visible through ALL_IND_COLUMNS, whatever table it belongs to. Any result
				// column with such a name gets a structure type.
				if (structures.contains(name)) {
					if (m_changeStructureOutput) {
						newType = StructureDataType.getType(m_structureType);
					} else {
						newType = StructureDataType
								.getType(OutputOptionsPanel.DEFAULT_TYPE);
					}
				} else {
					// Checks run from most to least specific; types not listed end up as
					// StringCell.
					if (isBooleanType(type)) {
						newType = BooleanCell.TYPE;
					} else if (isIntType(type)) {
						newType = IntCell.TYPE;
					} else if (isLongType(type)) {
						newType = LongCell.TYPE;
					} else if (isDoubleType(type)) {
						newType = DoubleCell.TYPE;
					} else if (isDateType(type)) {
						newType = DateAndTimeCell.TYPE;
					} else if (isBinaryType(type)) {
						newType = BinaryObjectDataCell.TYPE;
					} else if (isStringType(type)) {
						newType = StringCell.TYPE;
					} else {
						newType = StringCell.TYPE;
					}
				}
				// Two result columns with the same name make the DataTableSpec constructor fail,
				// so they need distinct aliases.
				cspecs[i] = new DataColumnSpecCreator(name, newType)
						.createSpec();
			}
			final DataTableSpec outSpec = new DataTableSpec(cspecs);
			return outSpec;
		} catch (SQLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
				throw new InvalidSettingsException(e.getMessage());
			}
		}
	}

	/**
	 * Determines whether the SQL type is {@link BooleanValue}-compatible.
	 * 
	 * @param type
	 *            the SQL types as defined in class {@link Types}
	 * @return true if the type is compatible with the respective KNIME data
	 *         type, otherwise false
	 */
	private static boolean isBooleanType(final int type) {
		boolean isType = false;
		switch (type) {
		case Types.BIT:
			// Same as case Types.BOOLEAN
		case Types.BOOLEAN:
			isType = true;
			break;
		default:
			break;
		}
		return isType;
	}

	/**
	 * Determines whether the SQL type is {@link IntValue}-compatible.
	 * 
	 * @param type
	 *            the SQL types as defined in class {@link Types}
	 * @return true if the type is compatible with the respective KNIME data
	 *         type, otherwise false
	 */
	private static boolean isIntType(final int type) {
		boolean isType = false;
		switch (type) {
		case Types.TINYINT:
			// Same as case Types.SMALLINT
		case Types.SMALLINT:
			// Same as case Types.INTEGER
		case Types.INTEGER:
			isType = true;
			break;
		default:
			break;
		}
		return isType;
	}

	/**
	 * Determines whether the SQL type is {@link LongValue}-compatible.
	 * 
	 * @param type
	 *            the SQL types as defined in class {@link Types}
	 * @return true if the type is compatible with the respective KNIME data
	 *         type, otherwise false
	 */
	private static boolean isLongType(final int type) {
		boolean isType = false;
		switch (type) {
		case Types.BIGINT:
			isType = true;
			break;
		default:
			break;
		}
		return isType;
	}

	/**
	 * Determines whether the SQL type is {@link DoubleValue}-compatible.
	 * 
	 * @param type
	 *            the SQL types as defined in class {@link Types}
	 * @return true if the type is compatible with the respective KNIME data
	 *         type, otherwise false
	 */
	private static boolean isDoubleType(final int type) {
		boolean isType = false;
		switch (type) {
		case Types.DECIMAL:
			// Same as case Types.NUMERIC
		case Types.NUMERIC:
			// Same as case Types.FLOAT
		case Types.FLOAT:
			// Same as case Types.DOUBLE
		case Types.DOUBLE:
			isType = true;
			break;
		case Types.REAL:
			isType = true;
			break;
		default:
			break;
		}
		return isType;
	}

	/**
	 * Determines whether the SQL type is {@link DateAndTimeValue}-compatible.
	 * 
	 * @param type
	 *            the SQL types as defined in class {@link Types}
	 * @return true if the type is compatible with the respective KNIME data
	 *         type, otherwise false
	 */
	private static boolean isDateType(final int type) {
		boolean isType = false;
		switch (type) {
		case Types.DATE:
			// Same as case Types.TIME
		case Types.TIME:
			// Same as case Types.TIMESTAMP
		case Types.TIMESTAMP:
			isType = true;
			break;
		default:
			break;
		}
		return isType;
	}

	/**
	 * Determines whether the SQL type is {@link BinaryObjectDataValue}
	 * -compatible.
	 * 
	 * @param type
	 *            the SQL types as defined in class {@link Types}
	 * @return true if the type is compatible with the respective KNIME data
	 *         type, otherwise false
	 */
	private static boolean isBinaryType(final int type) {
		boolean isType = false;
		switch (type) {
		case Types.LONGVARBINARY:
			// Same as case Types.BINARY
		case Types.BINARY:
			// Same as case Types.BLOB
		case Types.BLOB:
			isType = true;
			break;
		default:
			break;
		}
		return isType;
	}

	/**
	 * Determines whether the SQL type is {@link StringValue}-compatible.
	 * 
	 * @param type
	 *            the SQL types as defined in class {@link Types}
	 * @return always true, every type can be read as string
	 */
	private static boolean isStringType(final int type) {
		// Returns true for every type, so this is a catch-all string mapping.
		boolean isType = false;
		isType = true;
		return isType;
	}

	/**
	 * Read the CLOB from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readClob(final ResultSet result, final int i)
			throws IOException, SQLException {
		// The whole character stream is copied into memory.
		Clob clob = result.getClob(i);
		if (clob == null) {
			return DataType.getMissingCell();
		} else {
			final Reader reader = clob.getCharacterStream();
			final StringWriter writer = new StringWriter();
			FileUtil.copy(reader, writer);
			reader.close();
			writer.close();
			return new StringCell(writer.toString());
		}
	}

	/**
	 * Read the NCLOB from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readNClob(final ResultSet result, final int i)
			throws IOException, SQLException {
		final NClob nclob = result.getNClob(i);
		if (nclob == null) {
			return DataType.getMissingCell();
		} else {
			final Reader reader = nclob.getCharacterStream();
			final StringWriter writer = new StringWriter();
			FileUtil.copy(reader, writer);
			reader.close();
			writer.close();
			return new StringCell(writer.toString());
		}
	}

	/**
	 * Read the BLOB from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the binary object cell.
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readBlob(final ResultSet result, final int i)
			throws IOException, SQLException {
		// A failure in getBlob propagates to the caller; only a failure in getBinaryStream falls
		// back to the string form.
		final Blob blob = result.getBlob(i);
		if (blob == null) {
			return DataType.getMissingCell();
		} else {
			// Try reading the blob as Objects
			try {
				final InputStream is = blob.getBinaryStream();
				if (is == null) {
					return DataType.getMissingCell();
				} else {
					return new BinaryObjectCellFactory().create(is);
				}
			} catch (SQLException e) {
				LOGGER.warn("Record " + result.getRow() + " : " + e.getMessage(),
                        e);
				// The fallback turns the string form into bytes with the platform default charset.
				final StringCell cell = (StringCell) readString(result, i);
				return new BinaryObjectCellFactory().create(cell
						.getStringValue().getBytes());
			}
		}
	}

	/**
	 * Read the ASCII stream from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the binary object cell.
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readAsciiStream(final ResultSet result, final int i)
			throws IOException, SQLException {
		// Try reading the blob as Objects
		try {
			final InputStream is = result.getAsciiStream(i);
			if (is == null) {
				return DataType.getMissingCell();
			} else {
				return new BinaryObjectCellFactory().create(is);
			}
		} catch (SQLException e) {
			LOGGER.warn("Record " + result.getRow() + " : " + e.getMessage(),
                    e);
			final StringCell cell = (StringCell) readString(result, i);
			return new BinaryObjectCellFactory().create(cell
					.getStringValue().getBytes());
		}
	}

	/**
	 * Read the binary stream from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the binary object cell.
	 * @throws IOException
	 *             if an I/O error occurs.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readBinaryStream(final ResultSet result, final int i)
			throws IOException, SQLException {
		// Try reading the blob as Objects
		try {
			final InputStream is = result.getBinaryStream(i);
			if (is == null) {
				return DataType.getMissingCell();
			} else {
				return new BinaryObjectCellFactory().create(is);
			}
		} catch (SQLException e) {
			LOGGER.warn("Record " + result.getRow() + " : " + e.getMessage(),
                    e);
			final StringCell cell = (StringCell) readString(result, i);
			return new BinaryObjectCellFactory().create(cell
					.getStringValue().getBytes());
		}
	}

	/**
	 * Read the byte from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the int cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readByte(final ResultSet result, final int i)
			throws SQLException {
		final byte b = result.getByte(i);
		return new IntCell((int) b);
	}

	/**
	 * Read the short from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the int cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readShort(final ResultSet result, final int i)
			throws SQLException {
		final short s = result.getShort(i);
		return new IntCell((int) s);
	}

	/**
	 * Read the integer from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the int cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readInt(final ResultSet result, final int i)
			throws SQLException {
		final int integer = result.getInt(i);
		return new IntCell(integer);
	}

	/**
	 * Read the boolean from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the boolean cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readBoolean(final ResultSet result, final int i)
			throws SQLException {
		final boolean b = result.getBoolean(i);
		return b ? BooleanCell.TRUE : BooleanCell.FALSE;
	}

	/**
	 * Read the double from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the double cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readDouble(final ResultSet result, final int i)
			throws SQLException {
		final double d = result.getDouble(i);
		return new DoubleCell(d);
	}

	/**
	 * Read the float from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the double cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readFloat(final ResultSet result, final int i)
			throws SQLException {
		// Widening keeps the float's binary value: 0.1f becomes 0.10000000149011612.
		final float f = result.getFloat(i);
		return new DoubleCell((double) f);
	}

	/**
	 * Read the long from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the long cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readLong(final ResultSet result, final int i)
			throws SQLException {
		final long l = result.getLong(i);
		return new LongCell(l);
	}

	/**
	 * Read the string from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readString(final ResultSet result, final int i)
			throws SQLException {
		final String s = result.getString(i);
		if (s == null) {
			return DataType.getMissingCell();
		} else {
			return new StringCell(s);
		}
	}

	/**
	 * Read the bytes from the current row, column and store them as BLOB.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the binary object cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	private DataCell readBytesAsBLOB(final ResultSet result, final int i)
			throws SQLException, IOException {
		final byte[] bytes = result.getBytes(i);
		if (bytes == null) {
			return DataType.getMissingCell();
		} else {
			return new BinaryObjectCellFactory().create(bytes);
		}
	}

	/**
	 * Read the bytes from the current row, column and store them as STRING.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readBytesAsString(final ResultSet result, final int i)
			throws SQLException {
		byte[] bytes = result.getBytes(i);
		if (bytes == null) {
			return DataType.getMissingCell();
		} else {
			// The bytes are decoded with the platform default charset.
			return new StringCell(new String(bytes));
		}
	}

	/**
	 * Read the BigDecimal from the current row, column and store them as double.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the double cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readBigDecimal(final ResultSet result, final int i)
			throws SQLException {
		final BigDecimal bd = result.getBigDecimal(i);
		if (bd == null) {
			return DataType.getMissingCell();
		} else {
			// Conversion to double keeps about 15 to 17 significant digits. Example:
			// 12345678901234567890 becomes 1.2345678901234567E19.
			return new DoubleCell(bd.doubleValue());
		}
	}

	/**
	 * Read the National string from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readNString(final ResultSet result, final int i)
			throws SQLException {
		final String s = result.getNString(i);
		if (s == null) {
			return DataType.getMissingCell();
		} else {
			return new StringCell(s);
		}
	}

	/**
	 * Read the date from the current row, column. Date must be corrected with
	 * default time zone offset.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param tz
	 *            the default time zone.
	 * @param i
	 *            the current column.
	 * @return the date and time cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readDate(final ResultSet result, final TimeZone tz,
			final int i) throws SQLException {
		// The driver returns local midnight as a UTC instant. Adding the default zone's offset
		// makes the cell's UTC fields show the stored wall-clock date. Example: in a UTC+9 zone,
		// local midnight is 15:00 UTC of the previous day, and adding 32,400,000 ms moves it to
		// 00:00 UTC.
		final java.sql.Date date = result.getDate(i);
		if (date == null) {
			return DataType.getMissingCell();
		} else {
			// Correct the date with time zone offset
			final long corrDate = date.getTime() + tz.getOffset(date.getTime());
			// The flags mean date only, no time and no milliseconds.
			return new DateAndTimeCell(corrDate, true, false, false);
		}
	}

	/**
	 * Read the time from the current row, column. Time must be corrected with
	 * default time zone offset.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param tz
	 *            the default time zone.
	 * @param i
	 *            the current column.
	 * @return the date and time cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readTime(final ResultSet result, final TimeZone tz,
			final int i) throws SQLException {
		final java.sql.Time time = result.getTime(i);
		if (time == null) {
			return DataType.getMissingCell();
		} else {
			// Correct the time with time zone offset
			final long corrTime = time.getTime() + tz.getOffset(time.getTime());
			// The flags mean time with milliseconds but no date.
			return new DateAndTimeCell(corrTime, false, true, true);
		}
	}

	/**
	 * Read the timestamp from the current row, column. Timestamp must be
	 * corrected with default time zone offset.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param tz
	 *            the default time zone.
	 * @param i
	 *            the current column.
	 * @return the date and time cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readTimestamp(final ResultSet result, final TimeZone tz,
			final int i) throws SQLException {
		final java.sql.Timestamp timestamp = result.getTimestamp(i);
		if (timestamp == null) {
			return DataType.getMissingCell();
		} else {
			// Correct the time with time zone offset
			final long corrTime = timestamp.getTime()
					+ tz.getOffset(timestamp.getTime());
			// The flags mean date, time and milliseconds.
			return new DateAndTimeCell(corrTime, true, true, true);
		}
	}

	/**
	 * Read the array from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readArray(final ResultSet result, final int i)
			throws SQLException {
		final Array array = result.getArray(i);
		if (array == null) {
			return DataType.getMissingCell();
		} else {
			final Object values = array.getArray();
			if (values instanceof Object[]) {
				return new StringCell(Arrays.deepToString((Object[]) values));
			}
			return new StringCell(values.toString());
		}
	}

	/**
	 * Read the reference from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readRef(final ResultSet result, final int i)
			throws SQLException {
		final Ref ref = result.getRef(i);
		if (ref == null) {
			return DataType.getMissingCell();
		} else {
			return new StringCell(ref.getObject().toString());
		}
	}

	/**
	 * Read the URL from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readURL(final ResultSet result, final int i)
			throws SQLException {
		final URL url = result.getURL(i);
		if (url == null) {
			return DataType.getMissingCell();
		} else {
			return new StringCell(url.toString());
		}
	}

	/**
	 * Read the Object from the current row, column.
	 * 
	 * @param result
	 *            the current ResultSet.
	 * @param i
	 *            the current column.
	 * @return the string cell.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private DataCell readObject(final ResultSet result, final int i)
			throws SQLException {
		final Object o = result.getObject(i);
		if (o == null) {
			return DataType.getMissingCell();
		} else {
			return new StringCell(o.toString());
		}
	}

	/**
	 * Search the database for columns with a JChem index.
	 * 
	 * @param conn
	 *            the database connection.
	 * @return the structure column names.
	 * @throws InvalidSettingsException
	 *             if an SQL exception occurs.
	 */
	private List<String> findStructureColumn(final Connection conn)
			throws InvalidSettingsException {

		// This reads the ALL_ dictionary views, so it covers every schema the login can see, and
		// only column names are collected.
		final List<String> structures = new ArrayList<String>();
		Statement stat = null;
		try {
			stat = conn.createStatement();
			final ResultSet result = stat
					.executeQuery("SELECT COLUMN_NAME FROM ALL_IND_COLUMNS WHERE INDEX_NAME IN "
							+ "(SELECT INDEX_NAME FROM ALL_INDEXES WHERE ITYP_NAME = 'JC_IDXTYPE')");

			String structure;
			while (result.next()) {
				structure = result.getString(1);
				structures.add(structure);
			}
			result.close();
			return structures;
		} catch (SQLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			if (stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Create the SQL statement to retrieve the number of hits.
	 * 
	 * @param statement the SQL statement
	 * @return the SQL statement to retrieve the number of hits
	 * @throws InvalidSettingsException 
	 * 			If the settings contain errors
	 */
	private String createCountSQLStatement(final String statement) throws InvalidSettingsException {
		// The pattern has no DOTALL, so "." does not cross line breaks and the select list must
		// sit on one line. Otherwise nothing matches and the statement comes back unchanged.
		// "(.+?)" is reluctant and stops at the first FROM followed by whitespace. Example: "SELECT a, b
		// FROM t WHERE x = ?" becomes "SELECT COUNT(*) OVER() as rowCount FROM t WHERE x = ?".
		final Matcher m = Pattern.compile("SELECT\\s+(.+?)\\s+FROM\\s+", Pattern.CASE_INSENSITIVE).matcher(statement);	
		// COUNT(*) OVER() puts the total hit count on every result row, so execute only has to
		// read the first one.
		String sql = m.replaceFirst("SELECT COUNT(*) OVER() as " + ROW_COUNT + " FROM ");
		return sql;
	}
	
	/**
	 * Set the parameter of the prepared SQL statement.
	 * 
	 * @param pstmt
	 *            the prepared SQL statement.
	 * @param spec
	 *            the input specification.
	 * @param vars
	 *            the input flow variables.
	 * @param tz
	 *            the default time zone.
	 * @param row
	 *            the current row.
	 * @param rowIndex
     *            the current row index.
	 * @param rowCount            
     *            the row count.
	 * @throws InvalidSettingsException
	 *             if the settings are invalid.
	 * @throws SQLException
	 *             if a SQL error occurs.
	 */
	private void setSQLParameter(final PreparedStatement pstmt,
			final DataTableSpec spec, final Map<String, FlowVariable> vars,
			final TimeZone tz, final DataRow row, final int rowIndex, final int rowCount)
			throws InvalidSettingsException, SQLException {

		// The count statement can carry fewer "?" than the main statement, because
		// createCountSQLStatement drops the select list. diff is that shortfall. Fields with key
		// <= diff are skipped and later keys shift down by diff. This assumes the dropped
		// placeholders are the leading ones, those in the select list. Example: "SELECT ${a}$, x
		// FROM t WHERE y = $${Sv}$$" has 2 fields. Its count form keeps one "?", so diff = 1:
		// field 1 is skipped and field 2 is bound at index 1. For the main statement diff is 0.
		final int diff = m_fieldMap.size()
				- pstmt.getParameterMetaData().getParameterCount();
		int index;
		int colIndex;
		String column;
		String var;
		String constant;
		DataCell cell;
		DataType type;
		InputField field;
		Object fType;
		for (final Map.Entry<Integer, InputField> fieldMap : m_fieldMap
				.entrySet()) {
			index = fieldMap.getKey().intValue();
			if (index > diff) {
				index -= diff;
				field = fieldMap.getValue();
				if (field.getFieldType().equals(FieldType.Column)) {
					column = field.getColOrVarName();
					colIndex = spec.findColumnIndex(column);
					if (colIndex < 0) {
						throw new InvalidSettingsException(
								"No such column in input table: " + column);
					} else {
						cell = row.getCell(colIndex);
						type = (DataType) field.getColOrVarType();
						if (StructureColumnUtil.isStructureType(type)) {
							// The setting decides how a structure is bound: "var" as a string,
							// "clob" as a character stream, "blob" as binary-format bytes. Any
							// other value is handled like "var". A missing cell or failed export
							// binds a NULL of the matching SQL type.
							if (m_structureDataType.equals("var")) {
								if (!cell.isMissing()) {
									try {
										final Molecule mol = MoleculeFactory
												.create(cell, 0);
										final String format = StructureColumnUtil
												.getFormat(type);
										final String structure = MolExporter
												.exportToFormat(mol, format);
										pstmt.setString(index, structure);
									} catch (MolFormatException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										pstmt.setNull(index, Types.VARCHAR);
									} catch (IOException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										pstmt.setNull(index, Types.VARCHAR);
									}
								} else {
									pstmt.setNull(index, Types.VARCHAR);
								}
							} else if (m_structureDataType.equals("clob")) {
								if (!cell.isMissing()) {
									try {
										final Molecule mol = MoleculeFactory
												.create(cell, 0);
										final String format = StructureColumnUtil
												.getFormat(type);
										final String structure = MolExporter
												.exportToFormat(mol, format);
										final StringReader reader = new StringReader(
												structure);
										pstmt.setCharacterStream(index, reader,
												structure.length());
									} catch (MolFormatException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										pstmt.setNull(index, Types.CLOB);
									} catch (IOException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										pstmt.setNull(index, Types.CLOB);
									}
								} else {
									pstmt.setNull(index, Types.CLOB);
								}
							} else if (m_structureDataType.equals("blob")) {
								if (!cell.isMissing()) {
									try {
										final Molecule mol = MoleculeFactory
												.create(cell, 0);
										final String format = StructureColumnUtil
												.getFormat(type);
										final byte[] structure = MolExporter
												.exportToBinFormat(mol, format);
										final ByteArrayInputStream inputStream = new ByteArrayInputStream(
												structure);
										pstmt.setBinaryStream(index,
												inputStream, structure.length);
									} catch (MolFormatException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										pstmt.setNull(index, Types.BLOB);
									} catch (IOException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										pstmt.setNull(index, Types.BLOB);
									}
								} else {
									pstmt.setNull(index, Types.BLOB);
								}
							} else {
								if (!cell.isMissing()) {
									try {
										final Molecule mol = MoleculeFactory
												.create(cell, 0);
										final String format = StructureColumnUtil
												.getFormat(type);
										final String structure = MolExporter
												.exportToFormat(mol, format);
										pstmt.setString(index, structure);
									} catch (MolFormatException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										pstmt.setNull(index, Types.VARCHAR);
									} catch (IOException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										pstmt.setNull(index, Types.VARCHAR);
									}
								} else {
									pstmt.setNull(index, Types.VARCHAR);
								}
							}
						} else if (type.isCompatible(BooleanValue.class)) {
							if (!cell.isMissing()) {
								final boolean b = ((BooleanValue) cell)
										.getBooleanValue();
								pstmt.setBoolean(index, b);
							} else {
								pstmt.setNull(index, Types.BOOLEAN);
							}
						} else if (type.isCompatible(IntValue.class)) {
							if (!cell.isMissing()) {
								final int i = ((IntValue) cell).getIntValue();
								pstmt.setInt(index, i);
							} else {
								pstmt.setNull(index, Types.INTEGER);
							}
						} else if (type.isCompatible(LongValue.class)) {
							if (!cell.isMissing()) {
								final long l = ((LongValue) cell)
										.getLongValue();
								pstmt.setLong(index, l);
							} else {
								pstmt.setNull(index, Types.BIGINT);
							}
						} else if (type.isCompatible(DoubleValue.class)) {
							if (!cell.isMissing()) {
								final double d = ((DoubleValue) cell)
										.getDoubleValue();
								// NaN is bound as SQL NULL instead of a number.
								if (Double.isNaN(d)) {
									pstmt.setNull(index, Types.DOUBLE);
								} else {
									pstmt.setDouble(index, d);
								}
							} else {
								pstmt.setNull(index, Types.DOUBLE);
							}
						} else if (type.isCompatible(DateAndTimeValue.class)) {
							if (!cell.isMissing()) {
								final DateAndTimeValue dateCell = (DateAndTimeValue) cell;
								// Correct the date with time zone offset
								final long corrDate = dateCell
										.getUTCTimeInMillis()
										- tz.getOffset(dateCell
												.getUTCTimeInMillis());
								// This subtracts the offset that readDate, readTime and
								// readTimestamp add, so a value read and written back keeps its
								// wall-clock time. A cell without time and millis is bound as
								// DATE, one without date as TIME, and anything else as TIMESTAMP.
								if (!dateCell.hasTime()
										&& !dateCell.hasMillis()) {
									final Date date = new Date(corrDate);
									pstmt.setDate(index, date);
								} else if (!dateCell.hasDate()) {
									final Time time = new Time(corrDate);
									pstmt.setTime(index, time);
								} else {
									final Timestamp timestamp = new Timestamp(
											corrDate);
									pstmt.setTimestamp(index, timestamp);
								}
							} else {
								pstmt.setNull(index, Types.DATE);
							}
						} else if (type
								.isCompatible(BinaryObjectDataValue.class)) {
							if (!cell.isMissing()) {
								try {
									final BinaryObjectDataValue value = (BinaryObjectDataValue) cell;
									final InputStream input = value
											.openInputStream();
									try {
										// The stream length is narrowed to int for the JDBC call.
										pstmt.setBinaryStream(index, input,
												(int) value.length());
									} catch (SQLException e) {
										// Put the binary file to the database as
										// a BLOB input stream not worked, read
										// the bytes
										final ByteArrayOutputStream output = new ByteArrayOutputStream();
										// If the stream cannot be bound, the data is copied into
										// memory in 4096-byte chunks and bound as a byte array.
										final byte[] buffer = new byte[4096];
										int n;
										while ((n = input.read(buffer)) != -1) {
											output.write(buffer, 0, n);
										}
										pstmt.setBytes(index,
												output.toByteArray());
									}
								} catch (IOException e) {
									pstmt.setNull(index, Types.BLOB);
								}
							} else {
								pstmt.setNull(index, Types.BLOB);
							}
						} else {
							if (!cell.isMissing()) {
								pstmt.setString(index, cell.toString());
							} else {
								pstmt.setNull(index, Types.VARCHAR);
							}
						}
					}
				} else if (field.getFieldType().equals(FieldType.Variable)) {
					var = field.getColOrVarName();
					// The variable is checked again at execution time, since it may no longer
					// exist after configure.
					if (vars.containsKey(var)) {
						fType = field.getColOrVarType();
						if (Integer.class.equals(fType)) {
							final int i = peekFlowVariableInt(var);
							pstmt.setInt(index, i);
						} else if (Double.class.equals(fType)) {
							final double d = peekFlowVariableDouble(var);
							if (Double.isNaN(d)) {
								pstmt.setNull(index, Types.DOUBLE);
							} else {
								pstmt.setDouble(index, d);
							}
						} else {
							pstmt.setString(index, peekFlowVariableString(var));
						}
					} else {
						throw new InvalidSettingsException(
								"No such variable in predecessor: " + var);
					}
				} else if (field.getFieldType()
						.equals(FieldType.TableConstant)) {
					constant = field.getColOrVarName();
					// Constant names are compared case-insensitively, as in parseSQLStatement.
					if (constant.equalsIgnoreCase(ROWID)) {
						pstmt.setString(index, row.getKey().getString());
					} else if (constant.equalsIgnoreCase(ROWINDEX)) {
						// ROWINDEX is 1-based; ROWCOUNT is the total number of input rows.
						pstmt.setInt(index, rowIndex + 1);
					} else if (constant.equalsIgnoreCase(ROWCOUNT)) {
						pstmt.setInt(index, rowCount);
					} else {
						throw new InvalidSettingsException(
								"No such constant in predecessor: " + constant);
					}
				} else {
					throw new InvalidSettingsException(
							"SQL statement has an invalid field type.");
				}
			}
		}
	}

	/**
	 * Parses the SQL statement for the prepare statement.
	 * 
	 * @param statement
	 *            the SQL statement to parse.
	 * @param spec
	 *            the data table specification.
	 * @param vars
	 *            the flow variables.
	 * @return the parsed SQL statement.
	 * @throws InvalidSettingsException
	 *             if the settings are invalid.
	 */
	private String parseSQLStatement(final String statement,
			final DataTableSpec spec, final Map<String, FlowVariable> vars)
			throws InvalidSettingsException {
		
		// Placeholders are replaced by "?" in order of appearance, and m_fieldMap gets one entry
		// per "?" with keys from 1. Syntax: ${column}$ for an input column, $${Iname}$$,
		// $${Dname}$$ or $${Sname}$$ for a flow variable, and $${ROWID}$$, $${ROWINDEX}$$ or
		// $${ROWCOUNT}$$ for a table constant. Example: "SELECT * FROM t WHERE id = ${id}$ AND n <
		// $${Imax}$$;" becomes "SELECT * FROM t WHERE id = ? AND n < ?" with {1: Column id, 2:
		// Variable max}. Only one ";" directly at the end is removed.
		String sql = new String(statement);
		// Remove ";" from end of string
		sql = sql.replaceFirst(";$", "");

		int curIndex = 0;
		int endIndex;
		String column;
		String var;
		String constant;
		DataType type;
		InputField inputField;
		int parameterIndex = 0; // initially no parameters
		// Keys from an earlier parse would otherwise shift the parameter positions.
		m_fieldMap.clear();
		while ((curIndex = sql.indexOf("$", curIndex)) >= 0) {
			// A "$${" does not match "${" at curIndex, because there the second character is "$".
			// So the two forms never overlap. A column name may not contain "}$", since the first
			// "}$" ends it.
			if (sql.indexOf("${", curIndex) == curIndex) {
				if ((endIndex = sql.indexOf("}$", curIndex)) < 0) {
					throw new InvalidSettingsException(
							"SQL statement has an invalid character.");
				} else {
					column = sql.substring(curIndex + 2, endIndex);
					final int colIndex = spec.findColumnIndex(column);
					if (colIndex < 0) {
						throw new InvalidSettingsException(
								"No such column in input table: " + column);
					} else {
						type = spec.getColumnSpec(colIndex).getType();
						inputField = new InputField(column, type,
								FieldType.Column);
						// Keys follow placeholder order and start at 1, matching JDBC parameter
						// indexes.
						m_fieldMap.put(++parameterIndex, inputField);
						// Every earlier occurrence of this text has already been replaced, so
						// replaceFirst hits the one at curIndex. curIndex is not advanced: the
						// next search starts at the inserted "?" and moves on to the next "$".
						sql = Pattern
								.compile("${" + column + "}$",
										Pattern.LITERAL)
								.matcher(sql).replaceFirst("?");
					}
				}
			} else if (sql.indexOf("$${", curIndex) == curIndex) {
				if ((endIndex = sql.indexOf("}$$", curIndex)) < 0) {
					throw new InvalidSettingsException(
							"SQL statement has an invalid character.");
				} else {
					// The character after "$${" selects the variable type and the name follows it.
					// Any other character falls to the default branch, where the whole text is
					// read as a table constant name.
					switch (sql.charAt(curIndex + 3)) {
					// Int value
					case 'I':
						var = sql.substring(curIndex + 4, endIndex);
						if (vars.containsKey(var)) {
							inputField = new InputField(var, Integer.class, FieldType.Variable);
							m_fieldMap.put(++parameterIndex, inputField);
							sql = Pattern
									.compile("$${I" + var + "}$$",
											Pattern.LITERAL)
									.matcher(sql).replaceFirst("?");
						} else {
							throw new InvalidSettingsException(
									"No such variable in predecessor: " + var);
						}
						break;
					// Double value
					case 'D':
						var = sql.substring(curIndex + 4, endIndex);
						if (vars.containsKey(var)) {
							inputField = new InputField(var, Double.class, FieldType.Variable);
							m_fieldMap.put(++parameterIndex, inputField);
							sql = Pattern
									.compile("$${D" + var + "}$$",
											Pattern.LITERAL)
									.matcher(sql).replaceFirst("?");
						} else {
							throw new InvalidSettingsException(
									"No such variable in predecessor: " + var);
						}
						break;
					// String value
					case 'S':
						var = sql.substring(curIndex + 4, endIndex);
						if (vars.containsKey(var)) {
							inputField = new InputField(var, String.class, FieldType.Variable);
							m_fieldMap.put(++parameterIndex, inputField);
							sql = Pattern
									.compile("$${S" + var + "}$$",
											Pattern.LITERAL)
									.matcher(sql).replaceFirst("?");
						} else {
							throw new InvalidSettingsException(
									"No such variable in predecessor: " + var);
						}
						break;
					// Table constant
					default:
						constant = sql.substring(curIndex + 3, endIndex);
						// ROWID constant
						if (constant.equalsIgnoreCase(ROWID)) {
							inputField = new InputField(constant, String.class,
									FieldType.TableConstant);
							m_fieldMap.put(++parameterIndex, inputField);
							sql = Pattern
									.compile(
											"$${" + constant + "}$$",
											Pattern.LITERAL)
									.matcher(sql).replaceFirst("?");
						} else if (constant.equalsIgnoreCase(ROWINDEX)
								|| constant.equalsIgnoreCase(ROWCOUNT)) {
							inputField = new InputField(constant,
									Integer.class, FieldType.TableConstant);
							m_fieldMap.put(++parameterIndex, inputField);
							sql = Pattern
									.compile(
											"$${" + constant + "}$$",
											Pattern.LITERAL)
									.matcher(sql).replaceFirst("?");
						} else {
							throw new InvalidSettingsException(
									"No such constant in predecessor: "
											+ constant);
						}
					}
				}
			} else {
				// A "$" that opens no placeholder stays in the SQL text unchanged.
				curIndex++;
			}
		}
		return sql;
	}

	/**
	 * Create a database connection to the <code>m_url</code> database with the
	 * given credentials provided by the <code>m_loginName</code> and the
	 * <code>m_password</code>.
	 * 
	 * @return the database connection.
	 * @throws InvalidSettingsException
	 *             if the driver does not accept the URL, or the connection was
	 *             not successful.
	 */
	private Connection createConnection() throws InvalidSettingsException {

		String loginName = null;
		String password = null;
		// A credential name takes precedence over the stored login and password. A null credential
		// password becomes an empty string.
		if (m_credName == null) {
			loginName = m_loginName;
			password = m_password;
		} else {
			CredentialsProvider cp = getCredentialsProvider();
			ICredentials cred = cp.get(m_credName);
			loginName = cred.getLogin();
			password = cred.getPassword();
			if (password == null) {
				LOGGER.warn("Credentials/Password has not been set, "
						+ "using empty password.");
				password = "";
			}
		}
		return createConnection(m_url, loginName, password);
	}

	/**
	 * Create a database connection to a specific database.
	 * 
	 * @param url
	 *            the database URL.
	 * @param loginName
	 *            the connection user name.
	 * @param password
	 *            the connection password.
	 * @return the database connection.
	 * @throws InvalidSettingsException
	 *             if the driver does not accept the URL, or the connection was
	 *             not successful.
	 */
	static Connection createConnection(final String url,
			final String loginName, final String password)
			throws InvalidSettingsException {

		// All three values must be non-null before a connection is attempted.
		if (url != null && loginName != null && password != null) {
			try {
				// Load the JDBC driver
				final Class<?> driverClass = Class.forName(ORACLE_DRIVER);
				final Driver driverObj = (Driver) driverClass.newInstance();
				// Check URL
				if (!driverObj.acceptsURL(url)) {
					throw new InvalidSettingsException("Driver \"" + ORACLE_DRIVER
							+ "\" does not accept URL: " + url);
				} else {
					// The connection is opened through the driver instance directly.
					final Properties props = new Properties();
					props.setProperty("user", loginName);
					props.setProperty("password", password);
					return driverObj.connect(url, props);
				}
			} catch (SQLException e) {
				throw new InvalidSettingsException(e.getMessage());
			} catch (Exception e) {
				// Every failure, including class loading, is reduced to its message.
				throw new InvalidSettingsException(e.getMessage());
			}
		} else {
			throw new InvalidSettingsException(
					"No settings available to create database connection.");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setInHiLiteHandler(final int inIndex,
			final HiLiteHandler hiLiteHdl) {
		// When hiLiteHdl is null the existing translator is kept, without a mapper and linked to
		// the output handler. Otherwise it is replaced by one that listens to the new input
		// handler.
		if (m_hiLiteTrans != null) {
			m_hiLiteTrans.removeAllToHiliteHandlers();
			m_hiLiteTrans.setMapper(null);
			if (hiLiteHdl == null) {
				m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
			}
		}
		if (hiLiteHdl != null) {
			m_hiLiteTrans = new HiLiteTranslator(hiLiteHdl);
			m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
		return m_outHiLiteHdl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString("url", m_url);
		// Add database credentials
		if (m_credName == null) {
			// Either login name plus encrypted password, or only the credential name, is written.
			// loadValidatedSettingsFrom tells the two apart by the presence of "credential_name".
			settings.addString("login_name", m_loginName);
			try {
				if (m_password == null) {
					settings.addString("password", null);
				} else {
					settings.addString("password", KnimeEncryption
							.encrypt(m_password.toCharArray()));
				}
			} catch (Exception e) {
				// If encryption throws, no "password" key is written.
				LOGGER.error("Could not encrypt password, reason: "
						+ e.getMessage());
			}
		} else {
			settings.addString("credential_name", m_credName);
		}
		settings.addString("tableFilter", m_tableFilter);
		settings.addBoolean("tableType", m_tableType);
		settings.addBoolean("viewType", m_viewType);
		settings.addBoolean("synonymType", m_synonymType);
		settings.addBoolean("fullQualified", m_fullQualified);
		settings.addString("statement", m_statement);
		settings.addString("structureDataType", m_structureDataType);
		settings.addBoolean("changeStructureOutput", m_changeStructureOutput);
		settings.addString("structureType", m_structureType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_url = settings.getString("url");

		// get the database access settings
		final boolean useCredential = settings.containsKey("credential_name");
		// In credential mode the stored login and password are cleared, so createConnection falls
		// back to the credentials provider.
		if (useCredential) {
			m_credName = settings.getString("credential_name");
			m_loginName = null;
			m_password = null;
		} else {
			m_loginName = settings.getString("login_name");
			// Decrypt the password, may be null
			try {
				// A missing key gives "", which is decrypted like any other stored value.
				String password = settings.getString("password", "");
				if (password != null) {
					m_password = KnimeEncryption.decrypt(password);
				}
			} catch (Exception e) {
				LOGGER.error("Password could not be decrypted, reason: "
						+ e.getMessage());
			}
			m_credName = null;
		}

		m_tableFilter = settings.getString("tableFilter", null);
		m_tableType = settings.getBoolean("tableType", true);
		m_viewType = settings.getBoolean("viewType", false);
		m_synonymType = settings.getBoolean("synonymType", false);
		m_fullQualified = settings.getBoolean("fullQualified", true);
		m_statement = settings.getString("statement", "");

		m_structureDataType = settings.getString("structureDataType", "var");
		// These two keys have no default and must be present.
		m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
		m_structureType = settings.getString("structureType");

		// Records the URL in the shared history of recent database URLs.
		DATABASE_URLS.add(m_url);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Validation loads the Oracle driver class, so the driver must be available even before
		// any connection is made.
		final String url = settings.getString("url");
		try {
			// Load the JDBC driver
			final Class<?> driverClass = Class.forName(ORACLE_DRIVER);
			final Driver driverObj = (Driver) driverClass.newInstance();
			// Check URL
			if (!driverObj.acceptsURL(url)) {
				throw new InvalidSettingsException("Driver \"" + ORACLE_DRIVER
						+ "\" does not accept URL: " + url);
			}
		} catch (SQLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (Exception e) {
			throw new InvalidSettingsException(e.getMessage());
		}

		// get the database access settings
		final boolean useCredential = settings.containsKey("credential_name");
		// Without a credential name, both "login_name" and "password" keys must exist.
		if (useCredential) {
			settings.getString("credential_name");
		} else {
			settings.getString("login_name");
			settings.getString("password");
		}

		settings.getString("tableFilter", null);
		settings.getBoolean("tableType", true);
		settings.getBoolean("viewType", false);
		settings.getBoolean("synonymType", false);
		settings.getBoolean("fullQualified", true);
		final String statement = settings.getString("statement", "");
		if (statement != null) {
			if (statement.length() == 0) {
				throw new InvalidSettingsException("SQL statement is invalid.");
			}
		}

		settings.getString("structureDataType", "var");
		settings.getBoolean("changeStructureOutput");
		settings.getString("structureType");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// This reads back the mapping that saveInternals wrote under FILE_NAME.
		final File file = new File(internDir, FILE_NAME);
		final FileInputStream fis = new FileInputStream(file);
		final Config config = (Config) NodeSettings.loadFromXML(fis);
		try {
			m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
		} catch (final InvalidSettingsException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		final Config config = new NodeSettings(CFGKEY_HILITE);
		// The cast holds because this class only ever sets DefaultHiLiteMapper instances. With no
		// mapper an empty config is still written.
		final DefaultHiLiteMapper mapper = (DefaultHiLiteMapper) m_hiLiteTrans
				.getMapper();
		if (mapper != null) {
			mapper.save(config);
		}
		final File file = new File(internDir, FILE_NAME);
		final FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}

	/**
	 * Internal class for the input fields.
	 */
	private static final class InputField {

		/* Column name or variable name */
		private final String m_colOrVarName;
		/* Column type or variable type */
		private final Object m_colOrVarType;
		/* Flag for column or variable flag */
		private final FieldType m_fieldType;

		/**
		 * Constructor for the input field class.
		 * 
		 * @param colOrVarName
		 *            the column or variable name.
		 * @param colOrVarType
		 *            the column or variable type.
		 * @param fieldType
		 *            the field type.
		 */
		private InputField(final String colOrVarName,
				final Object colOrVarType, final FieldType fieldType) {
			super();
			// All three parts are required; equals and hashCode depend on them.
			if (colOrVarName == null || colOrVarType == null
					|| fieldType == null) {
				throw new NullPointerException("Field data is null");
			}
			m_colOrVarName = colOrVarName;
			m_colOrVarType = colOrVarType;
			m_fieldType = fieldType;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			return m_fieldType + " \"" + m_colOrVarName + "\"";
		}

		/**
		 * Field type.
		 * 
		 * @return the field type.
		 */
		private FieldType getFieldType() {
			return m_fieldType;
		}

		/**
		 * Column or variable name.
		 * 
		 * @return the column or variable name.
		 */
		private String getColOrVarName() {
			return m_colOrVarName;
		}

		/**
		 * Column data type or variable type.
		 * 
		 * @return the column data type or variable type, is either of
		 *         <ul>
		 *         <li><b>DataType</b>: for column, or</li>
		 *         <li><b>Integer</b>: for INT variable, or</li>
		 *         <li><b>Double</b>: for DOUBLE variable, or</li>
		 *         <li><b>String</b>: for STRING variable.</li>
		 *         </ul>
		 */
		private Object getColOrVarType() {
			return m_colOrVarType;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode() {
			// Uses the same three fields as equals, so equal fields give equal hash codes.
			return m_colOrVarName.hashCode() + m_colOrVarType.hashCode()
					+ m_fieldType.hashCode();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof InputField)) {
				return false;
			}
			InputField f = (InputField) obj;
			if (f.m_fieldType.equals(m_fieldType)
					&& f.m_colOrVarName.equals(m_colOrVarName)
					&& f.m_colOrVarType.equals(m_colOrVarType)) {
				return true;
			}
			return false;
		}
	}
}
