package jp.co.selnevio.cheminfo.jchem.molimporter;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.JoinedRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeCreationContext;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.PortInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowInput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of MolImporter. This MolImporter node.
 * 
 */
final class MolImporterNodeModel extends NodeModel {
	// the logger instance
	private static final NodeLogger LOGGER = NodeLogger.getLogger(MolImporterNodeModel.class);

	/** Store-ID for file history model settings object */
	private static final String HISTORY_ID = "MolImporterHistory";

	/** File history model. */
	static final StringHistory FILE_HISTORY = StringHistory.getInstance(HISTORY_ID);

	/** MIME and mol formats. */
	static final Map<String, MFileFormat> MIME_TYPES = new LinkedHashMap<String, MFileFormat>();

	/** Mol formats with multiple records. */
	static final Set<MFileFormat> MULTIPLE_RECORDS_FORMATS;

	static {
		// fill MIME_TYPES map
		MFileFormat[] formats = MFileFormatUtil.findFormats(null, 2L, 258L);
		for (int i = 0; i < formats.length; i++) {
			// Formats without a MIME type cannot be matched against a content type, so they are
			// left out.
			if (formats[i].getMIMEType() != null) {
				MIME_TYPES.put(formats[i].getMIMEType(), formats[i]);
			}
		}
		// These entries map text and office document types to D2S. A key already added from the
		// library keeps its earlier place in the map but now maps to D2S, since putting an
		// existing key again does not change LinkedHashMap order.
		MIME_TYPES.put("text/html", MFileFormat.D2S);
		MIME_TYPES.put("text/plain", MFileFormat.D2S);
		MIME_TYPES.put("text/xml", MFileFormat.D2S);
		MIME_TYPES.put("application/msword", MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.ms-excel", MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.ms-powerpoint", MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.oasis.opendocument.text", MFileFormat.D2S);

		// fill MULTIPLE_RECORDS_FORMATS map
		MULTIPLE_RECORDS_FORMATS = new LinkedHashSet<MFileFormat>();
		// Formats in this set get setThreadCount(0) wherever an importer is opened.
		MFileFormat[] formats1 = MFileFormatUtil.findFormats(null, 2048L, 2048L);
		for (int i = 0; i < formats1.length; i++) {
			MULTIPLE_RECORDS_FORMATS.add(formats1[i]);
		}
	}

	/** Input file name or URI. */
	private String m_fileName = "";

	/** Check whole file property. */
	private boolean m_checkWholeFile = false;

	/** Number of records property. */
	private int m_numberOfRecords = 100;

	/** Molecule name property. */
	private boolean m_molName = false;

	/** Molecule name column name property. */
	private String m_molNameColumnName = "";

	/** Comment property. */
	private boolean m_comment = false;

	/** Comment column name property. */
	private String m_commentColumnName = "";

	/** Add file name column property. */
	private boolean m_addFileName = false;

	/** File name column name property. */
	private String m_fileNameColumnName = "";

	/**
	 * The selected options for structure output
	 */
	private boolean m_changeStructureOutput = false;

	/** The selected structure column name, by default "Molecule". */
	private String m_structureName = "Molecule";

	/** Structure column type property. */
	private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

	/** Hash map to store property keys. */
	private final Map<String, String> m_propertyKeyMap = new LinkedHashMap<String, String>();

	/**
	 * Creates a model without input ports and with one output port.
	 */
	MolImporterNodeModel() {
		// No input ports and one output port.
		super(0, 1);
	}

	/**
	 * Creates a model reading the file given by the creation context.
	 * 
	 * @param context node creation context
	 */
	MolImporterNodeModel(final NodeCreationContext context) {
		this();
		// The file name is the creation context's URL as a string and goes through the same checks
		// and loaders as a typed name.
		m_fileName = context.getUrl().toString();
	}

	/**
	 * Read molecules and their properties from the infile and put them
	 * 
	 * to the outtable.
	 * 
	 * @param inData
	 *            input port,read-only
	 * @param outData
	 *            output port,cannot read from this.
	 * @param exec
	 *            holding the progress information and enabling you the check,
	 *            whether the execution was canceled.
	 */
	private void execute(final RowInput inData, final RowOutput outData, final ExecutionContext exec) throws Exception {
		// createOutSpec reads the head of the file again here, so the spec and the property key
		// map match what this run writes.
		CheckUtils.checkStructureSourceFile(m_fileName);
		MolImporter importer = null;
		try {
			DataTableSpec outSpec = createOutSpec();
			// The format is guessed from the file name first; a URL connection is only opened when
			// that gives no guess.
			String opts = MFileFormatUtil.getMostLikelyMolFormat(m_fileName);

			if (opts == null) {
				URLConnection urlConnection = FileUtil.toURL(m_fileName).openConnection();
				String contentType = urlConnection.getContentType();
				jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
				for (Map.Entry<String, MFileFormat> mimeType : MIME_TYPES.entrySet()) {
					if (contentType != null && contentType.indexOf(mimeType.getKey()) >= 0) {
						opts = mimeType.getValue().getName();
						break;
					}
				}
			}

			importer = new MolImporter(FileUtil.openInputStream(m_fileName), opts);
			// The same thread count setting is applied wherever an importer is opened, so every
			// pass over the file reads alike.
			if (opts != null && MULTIPLE_RECORDS_FORMATS.contains(MFileFormatUtil.getFormat(opts))) {
				importer.setThreadCount(0);
			}

			int counter = 0;
			Molecule mol = null;
			while (true) {
				try {
					if ((mol = importer.read()) != null) {
						// write extracted properties values into table fields
						List<DataCell> cells = new ArrayList<DataCell>();
						// Cells are built in outSpec column order, so they line up with the field
						// columns without index bookkeeping. The structure column is built
						// separately and joined in front.
						for (DataColumnSpec cspec : outSpec) {
							if (StructureColumnUtil.isStructureType(cspec.getType())) {
								continue; // skip structure column
							}
							String propertyKey = cspec.getName();
							// The name, comment and file name columns are matched by name before
							// properties, so a property whose key equals one of these column names
							// is never read.
							if (m_molName && propertyKey.equals(m_molNameColumnName)) {
								// put the molecule name into its column
								cells.add(new StringCell(mol.getName()));
								continue;
							}
							if (m_comment && propertyKey.equals(m_commentColumnName)) {
								// put the molecule comment into its column
								cells.add(new StringCell(mol.getComment()));
								continue;
							}

							if (m_addFileName && propertyKey.equals(m_fileNameColumnName)) {
								// add a file name to the table
								cells.add(new StringCell(m_fileName));
								continue;
							}

							String property = MPropHandler.convertToString(mol.properties(),
									m_propertyKeyMap.get(propertyKey));

							// A property absent from this molecule gives a missing cell, which
							// keeps the row as wide as the spec.
							if (property == null) {
								cells.add(DataType.getMissingCell());
								continue;
							}
							try { // prescribe property key value(if it is not
									// missing)to the
									// correct field
								DataType type = cspec.getType();
								// Column types come only from the records scanned in
								// createOutSpec, so a later record may hold a value that does not
								// parse. For example, "1.5" in an int column at record 150, when
								// 100 records were scanned, becomes a missing cell with a warning.
								if (type.isCompatible(IntValue.class)) {
									cells.add(new IntCell(Integer.parseInt(property)));
								} else if (type.isCompatible(DoubleValue.class)) {
									cells.add(new DoubleCell(Double.parseDouble(property)));
								} else {
									cells.add(new StringCell(property));
								}

							} catch (NumberFormatException e) {
								LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
								cells.add(DataType.getMissingCell());
							}
						}
						// The counter only grows for pushed rows, so records skipped on
						// MolFormatException leave no gap in the row keys.
						RowKey rowId = RowKey.createRowKey(counter);
						DataRow molRow = null;
						try {
							// check if the structure output was changed
							if (m_changeStructureOutput) { // if true use user
															// choice
								molRow = new DefaultRow(rowId, new DataCell[] { StructureCellFactory.create(mol,
										StructureDataType.getType(m_structureType)) });
							} else {
								// otherwise use the default structure type
								molRow = new DefaultRow(rowId, new DataCell[] { StructureCellFactory.create(mol,
										StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)) });
							}
						} catch (IOException e) { // possible error in creating
													// the structure cell - put
													// missing cell in this case
							LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
							// A missing cell stands in for a structure that cannot be converted,
							// so the row still joins to its field cells under the same key.
							molRow = new DefaultRow(rowId, new DataCell[] { DataType.getMissingCell() });
						}
						DataRow fldRow = new DefaultRow(rowId, cells);
						DataRow allRow = new JoinedRow(molRow, fldRow);
						outData.push(allRow);
						counter++;
						// check if the execution was canceled
						exec.checkCanceled();
					} else {
						break;
					}
				} catch (MolFormatException e) {
					// A record that cannot be parsed is logged and skipped, and reading goes on
					// with the next record.
					LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
					continue;
				}
			}
			// Closing the output tells downstream nodes that no more rows will come.
			outData.close();
		} catch (MolFormatException e) {
			// catch a MolFormatException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (InvalidPathException e) {
			// catch a InvalidPathException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (MalformedURLException e) {
			// catch a MalformedURLException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			// catch a IOException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			// The importer is closed whether reading finished or failed.
			if (importer != null) {
				importer.close();
			}
		}

	}

	/**
	 * Read molecules and their properties from the infile and put them
	 * 
	 * to the outtable.
	 * 
	 * @param inData
	 *            input port, read-only
	 * @param exec
	 *            holding the progress information and enabling you the check,
	 *            whether the execution was canceled.
	 * @return the resulting tables with molecules and their properties.
	 */
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {
		CheckUtils.checkStructureSourceFile(m_fileName);
		MolImporter importer = null;
		try {
			DataTableSpec outSpec = createOutSpec();
			BufferedDataContainer container = exec.createDataContainer(outSpec);
			String opts = MFileFormatUtil.getMostLikelyMolFormat(m_fileName);

			if (opts == null) {
				URLConnection urlConnection = FileUtil.toURL(m_fileName).openConnection();
				String contentType = urlConnection.getContentType();
				jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
				for (Map.Entry<String, MFileFormat> mimeType : MIME_TYPES.entrySet()) {
					if (contentType != null && contentType.indexOf(mimeType.getKey()) >= 0) {
						opts = mimeType.getValue().getName();
						break;
					}
				}
			}

			importer = new MolImporter(FileUtil.openInputStream(m_fileName), opts);
			if (opts != null && MULTIPLE_RECORDS_FORMATS.contains(MFileFormatUtil.getFormat(opts))) {
				importer.setThreadCount(0);
			}

			// This first pass only counts records to scale the progress bar. Records that fail to
			// parse are not counted.
			int recordCount = 0;
			int counter;
			// count the records for the progress
			while (true) {
				try {
					if (!importer.skipRecord()) {
						break;
					}
					recordCount++;
					exec.setProgress("Reading structures...");
					// check if the execution was canceled
					exec.checkCanceled();
				} catch (MolFormatException e) {
					LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
					continue;
				}
			}
			// After counting, reading must start again from the first record. A rewindable
			// importer seeks back; otherwise the stream is reopened and set up the same way as
			// before.
			if (importer.isRewindable()) {
				importer.seekRecord(0, null);
			} else {
				importer.close();
				importer = new MolImporter(FileUtil.openInputStream(m_fileName), opts);
				if (opts != null && MULTIPLE_RECORDS_FORMATS.contains(MFileFormatUtil.getFormat(opts))) {
					importer.setThreadCount(0);
				}
			}

			counter = 0;
			Molecule mol = null;
			while (true) {
				try {
					if ((mol = importer.read()) != null) {
						// write extracted properties values into table fields
						List<DataCell> cells = new ArrayList<DataCell>();
						for (DataColumnSpec cspec : outSpec) {
							if (StructureColumnUtil.isStructureType(cspec.getType())) {
								continue; // skip structure column
							}
							String propertyKey = cspec.getName();
							if (m_molName && propertyKey.equals(m_molNameColumnName)) {
								// put the molecule name into its column
								cells.add(new StringCell(mol.getName()));
								continue;
							}
							if (m_comment && propertyKey.equals(m_commentColumnName)) {
								// put the molecule comment into its column
								cells.add(new StringCell(mol.getComment()));
								continue;
							}

							if (m_addFileName && propertyKey.equals(m_fileNameColumnName)) {
								// add a file name to the table
								cells.add(new StringCell(m_fileName));
								continue;
							}

							String property = MPropHandler.convertToString(mol.properties(),
									m_propertyKeyMap.get(propertyKey));

							if (property == null) {
								cells.add(DataType.getMissingCell());
								continue;
							}
							try { // prescribe property key value(if it is not
									// missing)to the
									// correct field
								DataType type = cspec.getType();
								if (type.isCompatible(IntValue.class)) {
									cells.add(new IntCell(Integer.parseInt(property)));
								} else if (type.isCompatible(DoubleValue.class)) {
									cells.add(new DoubleCell(Double.parseDouble(property)));
								} else {
									cells.add(new StringCell(property));
								}

							} catch (NumberFormatException e) {
								LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
								cells.add(DataType.getMissingCell());
							}
						}
						// The row key uses counter before it is incremented below, so keys start
						// at Row0 while the message starts at row nr. 1.
						RowKey rowId = RowKey.createRowKey(counter);
						DataRow molRow = null;
						try {
							// check if the structure output was changed
							if (m_changeStructureOutput) { // if true use user
															// choice
								molRow = new DefaultRow(rowId, new DataCell[] { StructureCellFactory.create(mol,
										StructureDataType.getType(m_structureType)) });
							} else {
								// otherwise use the default structure type
								molRow = new DefaultRow(rowId, new DataCell[] { StructureCellFactory.create(mol,
										StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)) });
							}
						} catch (IOException e) { // possible error in creating
													// the structure cell - put
													// missing cell in this case
							LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
							molRow = new DefaultRow(rowId, new DataCell[] { DataType.getMissingCell() });
						}
						DataRow fldRow = new DefaultRow(rowId, cells);
						DataRow allRow = new JoinedRow(molRow, fldRow);
						container.addRowToTable(allRow);
						// Progress is rows done over records counted, for example 0/200 for the
						// first row and 199/200 for the last.
						exec.setProgress((double) counter / (double) recordCount,
								"Processing row nr. " + (++counter));
						// check if the execution was canceled
						exec.checkCanceled();
					} else {
						break;
					}
				} catch (MolFormatException e) {
					LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
					continue;
				}
			}
			container.close();
			return new BufferedDataTable[] { container.getTable() };
		} catch (MolFormatException e) {
			// catch a MolFormatException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (InvalidPathException e) {
			// catch a InvalidPathException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (MalformedURLException e) {
			// catch a MalformedURLException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			// catch a IOException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			if (importer != null) {
				importer.close();
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected void reset() {
		// clear the map for extracted properties keys at resetting the state
		// and remove
		// the data from the model
		m_propertyKeyMap.clear();

	}

	/**
	 * Allows the node to verify previously set parameters during load.
	 * 
	 * {@inheritDoc}
	 */

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
		// The license is checked before the file, so a license failure is reported first.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("IO Category");
		CheckUtils.checkStructureSourceFile(m_fileName);
		// Configure already reads the file: createOutSpec scans its first records, or all of them,
		// to find the property columns.
		DataTableSpec outSpec = createOutSpec();
		return new DataTableSpec[] { outSpec };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		// The node has no input ports, so it has no input roles.
		final InputPortRole[] inputPortRoles = {};
		return inputPortRoles;
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		// The single output is not split across partitions.
		final OutputPortRole out = OutputPortRole.NONDISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	/** Creates the output specification based on model's state. */
	private DataTableSpec createOutSpec() throws InvalidSettingsException {
		MolImporter importer = null;
		try {
			Map<String, DataType> propertyMap = new LinkedHashMap<String, DataType>();
			int counter = m_numberOfRecords;
			String opts = MFileFormatUtil.getMostLikelyMolFormat(m_fileName);

			// if the format cannot be guessed from the file name, use the
			// content type of the URL connection
			if (opts == null) {
				URLConnection urlConnection = FileUtil.toURL(m_fileName).openConnection();
				String contentType = urlConnection.getContentType();
				jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
				// The first entry whose MIME type occurs anywhere in the content type wins, so
				// "text/plain; charset=UTF-8" matches "text/plain". Entries are tried in insertion
				// order. If nothing matches or the content type is null, opts stays null and the
				// importer gets no format hint.
				for (Map.Entry<String, MFileFormat> mimeType : MIME_TYPES.entrySet()) {
					if (contentType != null && contentType.indexOf(mimeType.getKey()) >= 0) {
						opts = mimeType.getValue().getName();
						break;
					}

				}
			}
			// For the OSRA format no records are scanned, so the table gets only the structure
			// column and the optional name, comment and file name columns.
			if (opts == null || !MFileFormatUtil.getFormat(opts).equals(MFileFormat.OSRA)) {
				importer = new MolImporter(FileUtil.openInputStream(m_fileName), opts);
				if (opts != null && MULTIPLE_RECORDS_FORMATS.contains(MFileFormatUtil.getFormat(opts))) {
					importer.setThreadCount(0);
				}

				Molecule mol = null;
				while (true) {
					try {
						// unless the whole file is checked, stop after the
						// given number of records
						if (((mol = importer.read()) != null) && (m_checkWholeFile || (--counter >= 0))) {
							for (int i = 0; i < mol.getPropertyCount(); i++) {
								// iterate over molecule's properties
								// extract a key from property pair
								String propertyKey = mol.getPropertyKey(i);
								String property = MPropHandler.convertToString(mol.properties(), propertyKey);
								// A property type only ever widens across records, from int to
								// double to string, never back. For example, values "3", "3.5" and
								// "abc" for one key give IntCell, then DoubleCell, then
								// StringCell, and a "3" seen after "3.5" keeps DoubleCell.
								DataType type = propertyMap.get(propertyKey);
								// if type is not in the map yet check if its
								// type is Integer, double or String
								if (type == null) {
									try {
										Integer.parseInt(property);
										propertyMap.put(propertyKey, IntCell.TYPE);
									} catch (NumberFormatException e1) {
										try {
											Double.parseDouble(property);
											propertyMap.put(propertyKey, DoubleCell.TYPE);
										} catch (NumberFormatException e2) {
											propertyMap.put(propertyKey, StringCell.TYPE);
										}
									}

								} else {
									// if the type is available from the map -
									// look what type is should be
									if (type.isCompatible(IntValue.class)) {
										try {
											Integer.parseInt(property);
											propertyMap.put(propertyKey, IntCell.TYPE);
										} catch (NumberFormatException e1) {
											try {
												Double.parseDouble(property);
												propertyMap.put(propertyKey, DoubleCell.TYPE);
											} catch (NumberFormatException e2) {
												propertyMap.put(propertyKey, StringCell.TYPE);
											}
										}
									} else if (type.isCompatible(DoubleValue.class)) {
										try {
											Double.parseDouble(property);
											propertyMap.put(propertyKey, DoubleCell.TYPE);
										} catch (NumberFormatException e1) {
											propertyMap.put(propertyKey, StringCell.TYPE);
										}
									} else if (type.isCompatible(StringValue.class)) {
										propertyMap.put(propertyKey, StringCell.TYPE);
									} else {
										propertyMap.put(propertyKey, StringCell.TYPE);
									}

								}
							}
						} else {
							break;
						}
					} catch (MolFormatException e) {
						LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
						continue;
					}
				}
				importer.close();
			}
			// put both molecules and properties in the tables
			// take the structure column first, using either the selected or
			// the default structure type
			DataColumnSpec molColSpec = null;
			if (m_changeStructureOutput) {
				molColSpec = new DataColumnSpecCreator(m_structureName, StructureDataType.getType(m_structureType))
						.createSpec();
			} else {
				// Without a changed structure output the column is always named "Molecule",
				// whatever m_structureName holds.
				molColSpec = new DataColumnSpecCreator("Molecule",
						StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)).createSpec();
			}
			// create a molecule table
			DataTableSpec molTableSpec = new DataTableSpec(molColSpec);
			List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
			// if the molecule field was checked then insert a name of molecule
			// in its column
			if (m_molName) {
				fieldColSpecs.add(new DataColumnSpecCreator(m_molNameColumnName, StringCell.TYPE).createSpec());
			}
			// if the comment was checked then insert a comment of molecule in
			// its column
			if (m_comment) {
				fieldColSpecs.add(new DataColumnSpecCreator(m_commentColumnName, StringCell.TYPE).createSpec());
			}
			// iterate over the property map and add a column spec for each
			// property
			for (Map.Entry<String, DataType> pair : propertyMap.entrySet()) {
				String propertyKey = pair.getKey();
				if ((m_molName && propertyKey.equals(m_molNameColumnName))
						|| (m_comment && propertyKey.equals(m_commentColumnName))
						|| (m_addFileName && propertyKey.equals(m_fileNameColumnName))) {
					continue;
				}
				DataType propertyType = pair.getValue();
				fieldColSpecs.add(new DataColumnSpecCreator(propertyKey, propertyType).createSpec());
				// map the trimmed key to the original property key for later
				// use
				m_propertyKeyMap.put(propertyKey.trim(), propertyKey);
			}
			if (m_addFileName) {
				fieldColSpecs.add(new DataColumnSpecCreator(m_fileNameColumnName, StringCell.TYPE).createSpec());
			}
			DataTableSpec fieldTableSpec = new DataTableSpec(fieldColSpecs.toArray(new DataColumnSpec[fieldColSpecs
					.size()]));
			DataTableSpec outSpec = new DataTableSpec(molTableSpec, fieldTableSpec);
			return outSpec;
		} catch (MolFormatException e) {
			// catch a MolFormatException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (InvalidPathException e) {
			// catch a InvalidPathException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (MalformedURLException e) {
			// catch a MalformedURLException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			// catch a IOException exceptions and scream
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException e) {
				// catch a IOException exceptions and scream
				throw new InvalidSettingsException(e.getMessage());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		return new StreamableOperator() {
			@Override
			public StreamableOperatorInternals saveInternals() {
				return null;
			}

			@Override
			public void runFinal(PortInput[] inputs, PortOutput[] outputs, ExecutionContext exec) throws Exception {
				// The node has no inputs and execute never reads its RowInput, so null is passed.
				final RowInput in = null;
				final RowOutput out = (RowOutput) outputs[0];
				execute(in, out, exec);
			}
		};
	}

	// save settings
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		settings.addString("file_name", m_fileName);
		settings.addBoolean("checkWholeFile", m_checkWholeFile);
		settings.addInt("numberOfRecords", m_numberOfRecords);
		settings.addBoolean("molName", m_molName);
		settings.addString("molNameColumnName", m_molNameColumnName);
		settings.addBoolean("comment", m_comment);
		settings.addString("commentColumnName", m_commentColumnName);
		settings.addBoolean("addFileName", m_addFileName);
		settings.addString("fileNameColumnName", m_fileNameColumnName);
		settings.addBoolean("changeStructureOutput", m_changeStructureOutput);
		settings.addString("structureName", m_structureName);
		settings.addString("structureType", m_structureType);
	}

	// load validated settings
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_fileName = settings.getString("file_name");
		m_checkWholeFile = settings.getBoolean("checkWholeFile");
		m_numberOfRecords = settings.getInt("numberOfRecords");
		m_molName = settings.getBoolean("molName");
		m_molNameColumnName = settings.getString("molNameColumnName");
		m_comment = settings.getBoolean("comment");
		m_commentColumnName = settings.getString("commentColumnName");
		// These two keys may be absent; they then default to false and an empty name, the same
		// defaults validateSettings uses.
		m_addFileName = settings.getBoolean("addFileName", false);
		m_fileNameColumnName = settings.getString("fileNameColumnName", "");
		m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
		m_structureName = settings.getString("structureName");
		m_structureType = settings.getString("structureType");
		// Every loaded file name is added to the shared history, which is static and so shared by
		// all instances of this node.
		FILE_HISTORY.add(m_fileName);
	}

	// validate settings
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		String fileName = settings.getString("file_name");
		CheckUtils.checkStructureFileFormat(fileName);
		// These reads only confirm that the keys exist; a missing key throws
		// InvalidSettingsException.
		settings.getBoolean("checkWholeFile");
		settings.getInt("numberOfRecords");
		boolean molName = settings.getBoolean("molName");
		String molNameColumnName = settings.getString("molNameColumnName");
		// An empty column name is rejected only when the matching option is on. A null name is not
		// rejected here.
		if (molName && molNameColumnName != null && molNameColumnName.length() == 0) {
			throw new InvalidSettingsException("MolName column name is invalid.");
		}
		boolean comment = settings.getBoolean("comment");
		String commentColumnName = settings.getString("commentColumnName");
		if (comment && commentColumnName != null && commentColumnName.length() == 0) {
			throw new InvalidSettingsException("Comment column name is invalid.");
		}
		boolean addFileName = settings.getBoolean("addFileName", false);
		String fileNameColumnName = settings.getString("fileNameColumnName", "");
		if (addFileName && fileNameColumnName != null && fileNameColumnName.length() == 0) {
			throw new InvalidSettingsException("File name column name is invalid.");
		}
		boolean changeStructureOutput = settings.getBoolean("changeStructureOutput");
		String structureName = settings.getString("structureName");
		if (changeStructureOutput && structureName != null && structureName.length() == 0) {
			throw new InvalidSettingsException("Structure column name is invalid.");
		}
		settings.getString("structureType");
	}

	// called on node load
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

	// called on node save
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

}
