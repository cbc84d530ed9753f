/*
 * Reads chemical structures and their stored properties from one or more files or URLs into a
 * single KNIME table; the node has no input port. configure and both execute paths first call
 * createOutSpec. createOutSpec opens each file, samples records to infer an int, double or string
 * type for each property, and fills m_propertyKeyMap. The execute paths then reopen each file and
 * turn every record into a row: a structure cell joined with the property cells. The batch path
 * makes an extra counting pass for progress, while the streaming path pushes rows straight to a
 * RowOutput.
 */
package jp.co.selnevio.cheminfo.jchem.multiplemolimporter;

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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import org.knime.core.util.FileUtil;

/**
 * The node model of the "MultipleMolImporter" node, reading structures and
 * their properties from several files.
 * 
 */
final class MultipleMolImporterNodeModel extends NodeModel {

	// the logger instance
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MultipleMolImporterNodeModel.class);

	/**
	 * Maps MIME types to formats, used to look up content types when a file name does not reveal
	 * its format. Being a LinkedHashMap, it keeps first-insertion order, so library formats are
	 * tried before the fixed entries added below. A later put on an existing key replaces the
	 * format but does not move the key.
	 */
	static final Map<String, MFileFormat> MIME_TYPES = new LinkedHashMap<String, MFileFormat>();

	/**
	 * Formats for which each importer gets setThreadCount(0); filled once in the second static
	 * block from the library's format query.
	 */
	static final Set<MFileFormat> MULTIPLE_RECORDS_FORMATS;

	static {
		// Asks the library for the formats matching these flag values.
		MFileFormat[] formats = MFileFormatUtil
				.findFormats(null, 0x002L, 0x102);
		for (int i = 0; i < formats.length; i++) {
			// Formats that report no MIME type cannot be matched by content type, so they are left
			// out.
			if (formats[i].getMIMEType() != null) {
				MIME_TYPES.put(formats[i].getMIMEType(), formats[i]);
			}
		}
		// These document and office content types all map to MFileFormat.D2S. If the library
		// already registered one of these keys, this put overrides its format.
		MIME_TYPES.put("text/html", MFileFormat.D2S);
		MIME_TYPES.put("text/plain", MFileFormat.D2S);
		MIME_TYPES.put("text/xml", MFileFormat.D2S);
		MIME_TYPES.put("application/msword", MFileFormat.D2S);
		MIME_TYPES
				.put(
						"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
						MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.ms-excel", MFileFormat.D2S);
		MIME_TYPES.put(
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.ms-powerpoint", MFileFormat.D2S);
		MIME_TYPES
				.put(
						"application/vnd.openxmlformats-officedocument.presentationml.presentation",
						MFileFormat.D2S);
		MIME_TYPES.put("application/vnd.oasis.opendocument.text",
				MFileFormat.D2S);
	}

	static {
		MULTIPLE_RECORDS_FORMATS = new LinkedHashSet<MFileFormat>();
		// Uses its own flag values, separate from the MIME lookup above; the LinkedHashSet drops
		// any repeated format.
		MFileFormat[] multiFormats = MFileFormatUtil.findFormats(null, 0x800L,
				0x800);
		for (int i = 0; i < multiFormats.length; i++) {
			MULTIPLE_RECORDS_FORMATS.add(multiFormats[i]);
		}
	}

	/**
	 * Locations are read in list order, and both the row key counter and column discovery follow
	 * that order. After settings are loaded this is a fixed-size list from Arrays.asList.
	 */
	private List<String> m_fileNames = new ArrayList<String>();

	/**
	 * When true, createOutSpec scans every record of each file instead of stopping after
	 * m_numberOfRecords.
	 */
	private boolean m_checkWholeFile = false;

	/**
	 * Number of records per file sampled for property types when m_checkWholeFile is false;
	 * execute does not use it.
	 */
	private int m_numberOfRecords = 100;

	/**
	 * When true, a string column named m_molNameColumnName is added right after the structure
	 * column and filled from Molecule.getName().
	 */
	private boolean m_molName = false;

	private String m_molNameColumnName = "";

	/**
	 * When true, a string column named m_commentColumnName follows the name column and is filled
	 * from Molecule.getComment().
	 */
	private boolean m_comment = false;

	private String m_commentColumnName = "";

	/**
	 * When true, a last string column named m_fileNameColumnName holds the location string each
	 * record came from.
	 */
	private boolean m_addFileName = false;

	private String m_fileNameColumnName = "";

	/**
	 * Chooses between m_structureName with m_structureType, and the fixed name "Molecule" with
	 * OutputOptionsPanel.DEFAULT_TYPE, for the structure column.
	 */
	private boolean m_changeStructureOutput = false;

	private String m_structureName = "Molecule";

	private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

	/**
	 * Maps a trimmed property key to the raw key read from the file, which is used when fetching
	 * values. createOutSpec fills it and reset empties it.
	 */
	private final Map<String, String> m_propertyKeyMap = new LinkedHashMap<String, String>();

	/**
	 * Constructor for the node model.
	 */
	MultipleMolImporterNodeModel() {
		// Zero input ports and one output port.
		super(0, 1);
	}

	/**
	 * Streaming counterpart of the batch execute, with the same checks, spec and row building.
	 * Rows go to outData as they are read, and there is no counting pass or progress fraction.
	 * inData is never read. Row keys come from one counter that keeps growing across files, so
	 * keys stay distinct when several files are imported.
	 */
	private void execute(final RowInput inData, final RowOutput outData,
			final ExecutionContext exec) throws Exception {
		// An empty list is rejected before any file is opened; each location is then checked by
		// CheckUtils before reading starts.
		if (m_fileNames != null && m_fileNames.size() == 0) {
			throw new InvalidSettingsException(
					"No structure file location provided! Please enter a valid location.");
		}
		for (String fileName : m_fileNames) {
			CheckUtils.checkStructureSourceFile(fileName);
		}
		MolImporter importer = null;

		try {
			// Called here, and not only in configure, because it refills m_propertyKeyMap, which
			// reset may have cleared and which the property lookups below depend on.
			DataTableSpec outSpec = this.createOutSpec();

			int counter = 0;
			for (String fileName : m_fileNames) {
				// The format is guessed from the location; only if that gives null is a connection
				// opened, and only to read its content type.
				String formatName = MFileFormatUtil
						.getMostLikelyMolFormat(fileName);
				// fall back to the content type if the name does not tell the format
				if (formatName == null) {
					URLConnection urlConnection = FileUtil.toURL(fileName)
							.openConnection();
					String contentType = urlConnection.getContentType();
					jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
					// The first MIME key found anywhere in the content type wins. For "text/plain;
					// charset=UTF-8" the text/plain key matches unless an earlier key also occurs
					// in it. With a null content type, formatName stays null and the importer
					// receives null.
					for (Entry<String, MFileFormat> mimeType : MIME_TYPES
							.entrySet()) {
						if ((contentType != null)
								&& (contentType.indexOf(mimeType.getKey()) >= 0)) {
							formatName = mimeType.getValue().getName();
							break;
						}
					}
				}
				// The importer variable is reused for each file; the finally block closes
				// whichever importer is held when an exception leaves the loop.
				importer = new MolImporter(
						FileUtil.openInputStream(fileName),
						formatName);

				if ((formatName != null)
						&& MULTIPLE_RECORDS_FORMATS.contains(MFileFormatUtil
								.getFormat(formatName))) {
					importer.setThreadCount(0);
				}
				boolean finished = false;
				Molecule mol = null;
				// A MolFormatException from read() is logged with the record count, and the outer
				// loop re-enters the read loop on the same importer, so one bad record does not
				// end the file. finished is set only when read() returns null.
				while (!finished) {
					try {
						while ((mol = importer.read()) != null) {
							List<DataCell> cells = new ArrayList<DataCell>();
							// Cells are built in output-spec order, skipping the structure column,
							// so they line up with the columns after the structure cell in the
							// joined row.
							for (DataColumnSpec cspec : outSpec) {
								if (StructureColumnUtil.isStructureType(cspec
										.getType())) {
									continue;
								}
								String propertyKey = cspec.getName();
								// Extra columns are matched by name before any property lookup.
								// createOutSpec drops properties whose trimmed name equals one of
								// these names, so each column name maps to one source only.
								if (m_molName
										&& propertyKey.equals(m_molNameColumnName)) {
									cells.add(new StringCell(mol.getName()));
									continue;
								} else if (m_comment
										&& propertyKey
												.equals(m_commentColumnName)) {
									cells.add(new StringCell(mol.getComment()));
									continue;
								} else if (m_addFileName
										&& propertyKey
												.equals(m_fileNameColumnName)) {
									cells.add(new StringCell(fileName));
									continue;
								}
								// The column name is looked up in m_propertyKeyMap to get the raw
								// key; a property absent from this record yields a missing cell.
								String property = MPropHandler.convertToString(
										mol.properties(), m_propertyKeyMap
												.get(propertyKey));
								if (property == null) {
									cells.add(DataType.getMissingCell());
									continue;
								}
								// Values are parsed to the column's inferred type. Types come only
								// from sampled records, so a later value that fails to parse, such
								// as "n/a" in an int column, is logged and becomes a missing cell
								// instead of failing the row.
								try {
									DataType type = cspec.getType();
									if (type.isCompatible(IntValue.class)) {
										cells.add(new IntCell(Integer
												.parseInt(property)));
									} else if (type
											.isCompatible(DoubleValue.class)) {
										cells.add(new DoubleCell(Double
												.parseDouble(property)));
									} else {
										cells.add(new StringCell(property));
									}
								} catch (NumberFormatException e) {
									LOGGER.warn("Record "
											+ importer.getRecordCount()
											+ " : " + e.getMessage(), e);
									cells.add(DataType.getMissingCell());
								}
							}

							// create the output data row
							RowKey rowId = RowKey.createRowKey(counter);
							DataRow molRow = null;
							try {
								// The structure cell uses the configured type or the default one,
								// matching the column type chosen in createOutSpec. If
								// StructureCellFactory throws IOException, the row gets a missing
								// structure cell but keeps its property cells.
								if (m_changeStructureOutput) {
									molRow = new DefaultRow(
											rowId,
											new DataCell[] {
													StructureCellFactory
															.create(
																	mol,
																	StructureDataType
																			.getType(m_structureType)),
													});
								} else {
									molRow = new DefaultRow(
											rowId,
											new DataCell[] {
													StructureCellFactory
															.create(
																	mol,
																	StructureDataType
																			.getType(OutputOptionsPanel.DEFAULT_TYPE)),
													});
								}
							} catch (IOException e) {
								LOGGER.warn("Record "
										+ importer.getRecordCount() + " : "
										+ e.getMessage(), e);
								molRow = new DefaultRow(rowId,
										new DataCell[] { DataType
												.getMissingCell() });
							}
							// Both halves use the same row key, so the joined row carries one
							// consistent key.
							DataRow fldRow = new DefaultRow(rowId, cells);
							DataRow allRow = new JoinedRow(molRow, fldRow);
							// push it to the output
							outData.push(allRow);
							counter++;

							// check if the execution monitor was canceled
							exec.checkCanceled();
						}
						finished = true;
					} catch (MolFormatException e) {
						LOGGER.warn("Record " + importer.getRecordCount()
								+ " : " + e.getMessage(), e);
						continue;
					}
				}
				importer.close();
			}
			// once we are done, we close the output
			outData.close();
		} catch (MolFormatException e) {
			// Library, path and IO failures are rethrown as InvalidSettingsException carrying only
			// the original message.
			throw new InvalidSettingsException(e.getMessage());
		} catch (InvalidPathException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (MalformedURLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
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
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		// Batch path: after the same checks as the streaming path, it reads every file twice. The
		// first pass counts records with skipRecord to get a progress total; the second reads and
		// converts them into a buffered container.
		if (m_fileNames != null && m_fileNames.size() == 0) {
			throw new InvalidSettingsException(
					"No structure file location provided! Please enter a valid location.");
		}
		for (String fileName : m_fileNames) {
			CheckUtils.checkStructureSourceFile(fileName);
		}
		MolImporter importer = null;

		try {
			// As in the streaming path, this also refills m_propertyKeyMap before any property
			// lookup.
			DataTableSpec outSpec = this.createOutSpec();

			// the execution context will provide us with storage capacity, in
			// this
			// case a data container to which we will add rows sequentially
			// Note, this container can also handle arbitrary big data tables,
			// it
			// will buffer to disc if necessary.
			BufferedDataContainer container = exec
					.createDataContainer(outSpec);

			// first pass: count the records of all files for the progress
			int recordCount = 0;
			// Counting pass: each file is opened, skipped through record by record and closed, so
			// recordCount is the total over all files. Format detection repeats the same steps as
			// the reading pass so that both passes see the same records.
			for (String fileName : m_fileNames) {
				String formatName = MFileFormatUtil
						.getMostLikelyMolFormat(fileName);
				// fall back to the content type if the name does not tell the format
				if (formatName == null) {
					URLConnection urlConnection = FileUtil.toURL(fileName)
							.openConnection();
					String contentType = urlConnection.getContentType();
					jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
					for (Entry<String, MFileFormat> mimeType : MIME_TYPES
							.entrySet()) {
						if ((contentType != null)
								&& (contentType.indexOf(mimeType.getKey()) >= 0)) {
							formatName = mimeType.getValue().getName();
							break;
						}
					}
				}
				importer = new MolImporter(
						FileUtil.openInputStream(fileName),
						formatName);

				if ((formatName != null)
						&& MULTIPLE_RECORDS_FORMATS.contains(MFileFormatUtil
								.getFormat(formatName))) {
					importer.setThreadCount(0);
				}
				boolean finished = false;
				while (!finished) {
					try {
						// Bad records reported during skipping are logged and counting continues
						// on the same importer. Only a message is set as progress here because the
						// total is not yet known.
						while (importer.skipRecord()) {
							recordCount++;
							// the execution monitor for this executor
							// each node has a progress bar, here we can set the
							// progress
							exec.setProgress("Reading structures...");

							// check if the execution monitor was canceled
							exec.checkCanceled();
						}
						finished = true;
					} catch (MolFormatException e) {
						LOGGER.warn("Record " + importer.getRecordCount()
								+ " : " + e.getMessage(), e);
						continue;
					}
				}
				importer.close();
			}

			// Numbers rows across all files; it supplies both the row key and the progress
			// fraction.
			int counter = 0;
			for (String fileName : m_fileNames) {
				String formatName = MFileFormatUtil
						.getMostLikelyMolFormat(fileName);
				// fall back to the content type if the name does not tell the format
				if (formatName == null) {
					URLConnection urlConnection = FileUtil.toURL(fileName)
							.openConnection();
					String contentType = urlConnection.getContentType();
					jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
					for (Entry<String, MFileFormat> mimeType : MIME_TYPES
							.entrySet()) {
						if ((contentType != null)
								&& (contentType.indexOf(mimeType.getKey()) >= 0)) {
							formatName = mimeType.getValue().getName();
							break;
						}
					}
				}
				importer = new MolImporter(
						FileUtil.openInputStream(fileName),
						formatName);

				if ((formatName != null)
						&& MULTIPLE_RECORDS_FORMATS.contains(MFileFormatUtil
								.getFormat(formatName))) {
					importer.setThreadCount(0);
				}
				boolean finished = false;
				Molecule mol = null;
				while (!finished) {
					try {
						while ((mol = importer.read()) != null) {
							List<DataCell> cells = new ArrayList<DataCell>();
							for (DataColumnSpec cspec : outSpec) {
								if (StructureColumnUtil.isStructureType(cspec
										.getType())) {
									continue;
								}
								String propertyKey = cspec.getName();
								if (m_molName
										&& propertyKey.equals(m_molNameColumnName)) {
									cells.add(new StringCell(mol.getName()));
									continue;
								} else if (m_comment
										&& propertyKey
												.equals(m_commentColumnName)) {
									cells.add(new StringCell(mol.getComment()));
									continue;
								} else if (m_addFileName
										&& propertyKey
												.equals(m_fileNameColumnName)) {
									cells.add(new StringCell(fileName));
									continue;
								}
								String property = MPropHandler.convertToString(
										mol.properties(), m_propertyKeyMap
												.get(propertyKey));
								if (property == null) {
									cells.add(DataType.getMissingCell());
									continue;
								}
								try {
									DataType type = cspec.getType();
									if (type.isCompatible(IntValue.class)) {
										cells.add(new IntCell(Integer
												.parseInt(property)));
									} else if (type
											.isCompatible(DoubleValue.class)) {
										cells.add(new DoubleCell(Double
												.parseDouble(property)));
									} else {
										cells.add(new StringCell(property));
									}
								} catch (NumberFormatException e) {
									LOGGER.warn("Record "
											+ importer.getRecordCount()
											+ " : " + e.getMessage(), e);
									cells.add(DataType.getMissingCell());
								}
							}

							// create the output data row
							RowKey rowId = RowKey.createRowKey(counter);
							DataRow molRow = null;
							try {
								if (m_changeStructureOutput) {
									molRow = new DefaultRow(
											rowId,
											new DataCell[] {
													StructureCellFactory
															.create(
																	mol,
																	StructureDataType
																			.getType(m_structureType)),
													});
								} else {
									molRow = new DefaultRow(
											rowId,
											new DataCell[] {
													StructureCellFactory
															.create(
																	mol,
																	StructureDataType
																			.getType(OutputOptionsPanel.DEFAULT_TYPE)),
													});
								}
							} catch (IOException e) {
								LOGGER.warn("Record "
										+ importer.getRecordCount() + " : "
										+ e.getMessage(), e);
								molRow = new DefaultRow(rowId,
										new DataCell[] { DataType
												.getMissingCell() });
							}
							// Further down, progress is set with counter read before ++counter
							// runs, since arguments are evaluated left to right. With recordCount
							// 200, the first row reports 0/200 = 0.0 and "Processing row nr. 1",
							// and counter is then 1 for the next row key.
							DataRow fldRow = new DefaultRow(rowId, cells);
							DataRow allRow = new JoinedRow(molRow, fldRow);
							// push it in the container
							container.addRowToTable(allRow);

							// the execution monitor for this executor
							// each node has a progress bar, here we can set the
							// progress
							exec.setProgress(
									(double) counter / (double) recordCount,
									"Processing row nr. " + (++counter));

							// check if the execution monitor was canceled
							exec.checkCanceled();
						}
						finished = true;
					} catch (MolFormatException e) {
						LOGGER.warn("Record " + importer.getRecordCount()
								+ " : " + e.getMessage(), e);
						continue;
					}
				}
				importer.close();
			}

			// once we are done, we close the container and return its table
			container.close();
			// getTable is called only after the container has been closed.
			BufferedDataTable out = container.getTable();
			return new BufferedDataTable[] { out };
		} catch (MolFormatException e) {
			// CanceledExecutionException from checkCanceled is not among these catches and passes
			// through unchanged.
			throw new InvalidSettingsException(e.getMessage());
		} catch (InvalidPathException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (MalformedURLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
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
		// Only the property key map is cleared; settings fields are kept, and the next
		// createOutSpec call rebuilds the map.
		m_propertyKeyMap.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// The license check runs before any setting is looked at, so an unlicensed node fails
		// configure even with valid files.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("IO Category");

		if (m_fileNames != null && m_fileNames.size() == 0) {
			throw new InvalidSettingsException(
					"No structure file location provided! Please enter a valid location.");
		}
		for (String fileName : m_fileNames) {
			CheckUtils.checkStructureSourceFile(fileName);
		}
		// Building the spec here opens and samples every configured file, so configure cost grows
		// with m_numberOfRecords, or with whole file size when m_checkWholeFile is set.
		DataTableSpec outSpec = this.createOutSpec();

		return new DataTableSpec[] { outSpec };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys are the ones read back in loadValidatedSettingsFrom and validateSettings;
		// renaming one breaks loading of settings saved under the old key.
		settings.addStringArray("file_names",
				m_fileNames.toArray(new String[m_fileNames.size()]));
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Arrays.asList gives a fixed-size list backed by the array, so m_fileNames cannot grow or
		// shrink after loading.
		m_fileNames = Arrays.asList(settings.getStringArray("file_names"));
		m_checkWholeFile = settings.getBoolean("checkWholeFile");
		m_numberOfRecords = settings.getInt("numberOfRecords");

		m_molName = settings.getBoolean("molName");
		m_molNameColumnName = settings.getString("molNameColumnName");
		m_comment = settings.getBoolean("comment");
		m_commentColumnName = settings.getString("commentColumnName");
		// These two keys are read with defaults, so settings that lack them load with the file
		// name column switched off.
		m_addFileName = settings.getBoolean("addFileName", false);
		m_fileNameColumnName = settings.getString("fileNameColumnName", "");

		m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
		m_structureName = settings.getString("structureName");
		m_structureType = settings.getString("structureType");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Every key is read so that a missing key fails validation; get calls whose result is
		// unused exist only for that check.
		List<String> fileNames = Arrays.asList(settings
				.getStringArray("file_names"));
		if (fileNames != null && fileNames.size() == 0) {
			throw new InvalidSettingsException(
					"No structure file location provided! Please enter a valid location.");
		}
		for (String fileName : fileNames) {
			// Locations are checked here with checkStructureFileFormat, whereas configure and
			// execute use checkStructureSourceFile.
			CheckUtils.checkStructureFileFormat(fileName);
		}
		settings.getBoolean("checkWholeFile");
		settings.getInt("numberOfRecords");

		boolean molName = settings.getBoolean("molName");
		String molNameColumnName = settings.getString("molNameColumnName");
		// A column name is rejected only when its option is on and the name is empty; a null name
		// passes this check.
		if ((molName) && molNameColumnName != null
				&& molNameColumnName.length() == 0) {
			throw new InvalidSettingsException("MolName column name is invalid.");
		}
		boolean comment = settings.getBoolean("comment");
		String commentColumnName = settings.getString("commentColumnName");
		if ((comment) && commentColumnName != null
				&& commentColumnName.length() == 0) {
			throw new InvalidSettingsException("Comment column name is invalid.");
		}
		boolean addFileName = settings.getBoolean("addFileName", false);
		String fileNameColumnName = settings.getString("fileNameColumnName", "");
		if ((addFileName) && fileNameColumnName != null
				&& fileNameColumnName.length() == 0) {
			throw new InvalidSettingsException("File name column name is invalid.");
		}
		boolean changeStructureOutput = settings
				.getBoolean("changeStructureOutput");
		String structureName = settings.getString("structureName");
		if ((changeStructureOutput) && structureName != null
				&& structureName.length() == 0) {
			throw new InvalidSettingsException("Structure column name is invalid.");
		}

		settings.getString("structureType");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}

	/**
	 * @return empty InputPortRole array, the node has no input port.
	 */
	@Override
	public InputPortRole[] getInputPortRoles() {
		// No input ports, matching the zero passed to the constructor.
		return new InputPortRole[0];
	}

	/**
	 * @return OutputPortRole array with one entry for the single output port.
	 */
	@Override
	public OutputPortRole[] getOutputPortRoles() {
		// the single output port is filled in one piece, denoted by the
		// NONDISTRIBUTED role.
		OutputPortRole out = OutputPortRole.NONDISTRIBUTED;
		// One role for the single output port.
		return new OutputPortRole[] { out };
	}

	/**
	 * Builds the output spec in this order: one structure column, then the name and comment
	 * columns if enabled, then one column per property key in first-seen order across files, then
	 * the file name column if enabled. It fills m_propertyKeyMap as a side effect, and format or
	 * IO problems surface as InvalidSettingsException.
	 */
	private DataTableSpec createOutSpec() throws InvalidSettingsException {

		MolImporter importer = null;
		try {
			// Keys stay in first-seen order, which becomes the column order. A key present in
			// several files gets one column whose type covers all sampled values.
			Map<String, DataType> propertyMap = new LinkedHashMap<String, DataType>();
			for (String fileName : m_fileNames) {
				// The sampling budget is reset for each file.
				int counter = m_numberOfRecords;
				String formatName = MFileFormatUtil
						.getMostLikelyMolFormat(fileName);
				// fall back to the content type if the name does not tell the format
				if (formatName == null) {
					URLConnection urlConnection = FileUtil.toURL(fileName)
							.openConnection();
					String contentType = urlConnection.getContentType();
					jp.co.selnevio.cheminfo.marvin.util.FileUtil.closeConnection(urlConnection);
					for (Entry<String, MFileFormat> mimeType : MIME_TYPES
							.entrySet()) {
						if ((contentType != null)
								&& (contentType.indexOf(mimeType.getKey()) >= 0)) {
							formatName = mimeType.getValue().getName();
							break;
						}
					}
				}
				// Files detected as OSRA are not read here, so they add no property columns.
				if ((formatName != null)
						&& MFileFormatUtil.getFormat(formatName).equals(
								MFileFormat.OSRA)) {
					continue;
				}

				importer = new MolImporter(
						FileUtil.openInputStream(fileName),
						formatName);
				if ((formatName != null)
						&& MULTIPLE_RECORDS_FORMATS.contains(MFileFormatUtil
								.getFormat(formatName))) {
					importer.setThreadCount(0);
				}
				boolean finished = false;
				Molecule mol = null;
				while (!finished) {
					try {
						// widen each property's type (int, double, string) as records are read
						while (((mol = importer.read()) != null)
								&& (m_checkWholeFile || --counter >= 0)) {
							// read() runs before the budget test. With m_numberOfRecords = 100,
							// records 1 to 100 are sampled while counter falls from 99 to 0; the
							// 101st record is read but stops the loop as counter becomes -1. With
							// m_checkWholeFile set, the counter is never decremented.
							for (int i = 0; i < mol.getPropertyCount(); i++) {
								String propertyKey = mol.getPropertyKey(i);
								String property = MPropHandler
										.convertToString(mol.properties(),
												propertyKey);
								// Types only widen: a key first seen as "3" is int, a later "3.5"
								// makes it double, a later "n/a" makes it string, and after that
								// it stays string.
								DataType type = propertyMap.get(propertyKey);
								if (type == null) {
									try {
										Integer.parseInt(property);
										propertyMap
												.put(propertyKey, IntCell.TYPE);
									} catch (NumberFormatException e) {
										try {
											Double.parseDouble(property);
											propertyMap.put(propertyKey,
													DoubleCell.TYPE);
										} catch (NumberFormatException e2) {
											propertyMap.put(propertyKey,
													StringCell.TYPE);
										}
									}
								} else if (type.isCompatible(IntValue.class)) {
									try {
										Integer.parseInt(property);
										propertyMap
												.put(propertyKey, IntCell.TYPE);
									} catch (NumberFormatException e) {
										try {
											Double.parseDouble(property);
											propertyMap.put(propertyKey,
													DoubleCell.TYPE);
										} catch (NumberFormatException e2) {
											propertyMap.put(propertyKey,
													StringCell.TYPE);
										}
									}
								} else if (type.isCompatible(DoubleValue.class)) {
									try {
										Double.parseDouble(property);
										propertyMap.put(propertyKey,
												DoubleCell.TYPE);
									} catch (NumberFormatException e) {
										propertyMap.put(propertyKey,
												StringCell.TYPE);
									}
								} else if (type.isCompatible(StringValue.class)) {
									propertyMap.put(propertyKey,
											StringCell.TYPE);
								} else {
									propertyMap.put(propertyKey,
											StringCell.TYPE);
								}
							}
						}
						finished = true;
					} catch (MolFormatException e) {
						LOGGER.warn("Record " + importer.getRecordCount()
								+ " : " + e.getMessage(), e);
						continue;
					}
				}
				importer.close();
			}

			// With the option off, the structure column is named "Molecule" with the default type,
			// whatever m_structureName holds.
			DataColumnSpec molColSpec = null;
			if (m_changeStructureOutput) {
				molColSpec = new DataColumnSpecCreator(m_structureName,
						StructureDataType.getType(m_structureType))
						.createSpec();
			} else {
				molColSpec = new DataColumnSpecCreator("Molecule",
                    StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE))
						.createSpec();
			}
			DataTableSpec molTableSpec = new DataTableSpec(
					new DataColumnSpec[] { molColSpec });

			List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
			if (m_molName) {
				fieldColSpecs.add(new DataColumnSpecCreator(m_molNameColumnName,
						StringCell.TYPE).createSpec());
			}
			if (m_comment) {
				fieldColSpecs.add(new DataColumnSpecCreator(
						m_commentColumnName, StringCell.TYPE).createSpec());
			}
			for (Entry<String, DataType> pair : propertyMap.entrySet()) {
				String propertyKey = pair.getKey();
				DataType propertyType = pair.getValue();
				String columnName = propertyKey.trim();
				// Properties whose trimmed name equals the structure column name or an enabled
				// extra column name are left out.
				if (molColSpec.getName().equals(columnName)
						|| (m_molName && m_molNameColumnName.equals(columnName))
						|| (m_comment && m_commentColumnName.equals(columnName))
						|| (m_addFileName && m_fileNameColumnName.equals(columnName))) {
					continue;
				}
				fieldColSpecs.add(new DataColumnSpecCreator(propertyKey,
						propertyType).createSpec());
				// The entry's key is the trimmed name and its value is the raw key used when
				// reading the property.
				m_propertyKeyMap.put(propertyKey.trim(), propertyKey);
			}
			if (m_addFileName) {
				fieldColSpecs.add(new DataColumnSpecCreator(m_fileNameColumnName,
						StringCell.TYPE).createSpec());
			}
			DataTableSpec fieldTableSpec = new DataTableSpec(
					fieldColSpecs.toArray(new DataColumnSpec[fieldColSpecs
							.size()]));

			// Joins the one-column structure spec with the field spec, giving the column order
			// that execute's cell loop follows.
			DataTableSpec outSpec = new DataTableSpec(molTableSpec,
					fieldTableSpec);
			return outSpec;
		} catch (MolFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (InvalidPathException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (MalformedURLException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			// Closing the importer can itself fail; that IOException is also rethrown as
			// InvalidSettingsException.
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException e) {
				throw new InvalidSettingsException(e.getMessage()); //NOPMD
			}
		}
	}

	/**
	 * Streaming runs the whole import in runFinal, passing the first output port to the
	 * RowInput/RowOutput execute. The node has no inputs, so null is passed as the RowInput, which
	 * that execute never reads.
	 */
	@Override
	public StreamableOperator createStreamableOperator(
			PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		return new StreamableOperator() {
			@Override
			public StreamableOperatorInternals saveInternals() {
				// No internals are carried between stream runs.
				return null;
			}

			@Override
			@SuppressWarnings("null")
			public void runFinal(final PortInput[] inputs,
					final PortOutput[] outputs, final ExecutionContext exec)
					throws Exception {
				RowInput in = null;
				RowOutput out = (RowOutput) outputs[0];

				MultipleMolImporterNodeModel.this.execute(in, out, exec);
			}
		};
	}
}
