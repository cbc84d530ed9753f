/*
 * Finds chemical structures named or written in a text column and emits one output row for each
 * structure found, as a KNIME node model with one input and one output port. Both execution paths
 * locate the configured string column with findColumnIndex and build the extraction option string
 * from the boolean flags with createDocumentExtractorParameter. They pass each non-missing text to
 * DocumentToStructure and read molecules from the returned importer, turning each molecule into a
 * structure cell joined with cells filled from molecule properties named like the columns from
 * createOutSpec. Only the table execute records which output rows came from which input row. That
 * map drives the hilite translator, which reset clears, saveInternals writes and loadInternals
 * restores.
 */
package jp.co.selnevio.cheminfo.jchem.textextractor;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.naming.DocumentToStructure;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.PortInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowInput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;

/**
 * <code>NodeModel</code> for the "ChemicalEntityExtractor" node. Finds chemical
 * entities given names and names (Brand names, Key words) of chemical entities
 * in text.
 *
 */
final class TextExtractorNodeModel extends NodeModel {

	/** Logger. */
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(TextExtractorNodeModel.class);

	/** Index of the input data port. */
	static final int IN_PORT = 0;

	/**
	 * {@link SettingsModelString} that contains name of string column
	 * to read for text data.
	 */
	static final SettingsModelString createTextColumnModel() {
		// The empty default makes configure treat the column as unset and guess one from the input
		// spec.
		return new SettingsModelString("text_column", "");
	}

	/**
	 * {@link SettingsModelString} that contains text column name.
	 */
	private final SettingsModelString m_column = createTextColumnModel();

	/** Enable CAS registration numbers. */
	private boolean m_enableCASnum = false;

	/** Enable SMILES string. */
	private boolean m_enableSmiles = true;

	/** Enable inchi. */
	private boolean m_enableInchi = true;

	/** Enable acronyms. */
	private boolean m_enableAcronyms = false;

	/** Enable systematic names. */
	private boolean m_enableSystematic = true;

	/** Enable common names. */
	private boolean m_enableCommon = true;

	/** Enable elements. */
	private boolean m_enableElements = false;

	/** Enable ions. */
	private boolean m_enableIons = false;

	/** Enable groups. */
	private boolean m_enableGroups = true;

	/** Enable inside tag. */
	private boolean m_enableInsideTag = false;

	/** Inside tag. */
	private String m_insideTag = "";

	/** Enable context radius number. */
	private boolean m_enableContextRadius = false;

	/** Context radius number. */
	private int m_contextRadiusNumber = 40;

	/** Enable context index. */
	private boolean m_enableContextIndex = false;

	/** Selected type column. */
	private boolean m_type = true;

	/** Selected text column. */
	private boolean m_text = true;

	/** Selected character column. */
	private boolean m_character = false;

	/** Selected context column. */
	private boolean m_context = true;

	/** Selected contextIndex column. */
	private boolean m_contextIndex = false;

	/** Check to change Structure output. */
	private boolean m_changeStructureOutput = false;

	/** Structure column use name. */
	private String m_structureName = "Molecule";

	/** Structure column use type. */
	private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

	/** Internal HiLite handler used to store the hilite mapping. */
	private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();

	/** Translator mapping input rows to output rows for hiliting. */
	private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();

	/**
	 * Name of the HiLite handler settings file in the node's internal
	 * directory.
	 */
	private static final String FILE_NAME = "textExtractorHiLiteInternals.xml";

	/**
	 * Key to store the HiLite handler's map in the settings.
	 */
	private static final String CFGKEY_HILITE = "textExtractorHiLite";

	/**
	 * Constructor for the node model.
	 */
	TextExtractorNodeModel() {
		// One input port and one output port, matching IN_PORT 0 and the single table returned by
		// the table execute.
		super(1, 1);
	}

	/**
	 * Executes the node in row-by-row fashion.
	 *
	 * @param inData input rows
	 * @param outData handles for the written rows
	 * @param exec execution context
	 * @throws Exception if anything goes wrong
	 */
	private void execute(final RowInput inData, final RowOutput outData,
			final ExecutionContext exec) throws Exception {

		// The streaming path writes each hit straight to outData as it is read. Unlike the table
		// path, it counts no hits in advance and records no hilite mapping.
		DataTableSpec inSpec = inData.getDataTableSpec();
		// findColumnIndex throws InvalidSettingsException if the configured column is absent or
		// not string-compatible, so the StringValue cast below holds for every non-missing cell.
		int index = findColumnIndex(inSpec);

		// The spec is rebuilt from the current settings so the loop knows which property columns
		// to fill; it matches what configure returned for the same settings.
		DataTableSpec outSpec = this.createOutSpec();

		DataRow row;
		while ((row = inData.poll()) != null) {
			DataCell cell = row.getCell(index);
			// A missing text cell produces no output row at all.
			if (!cell.isMissing()) {
				try {
					StringValue textValue = (StringValue) cell;
					String text = textValue.getStringValue();

					// Name to Structure
					MolImporter importer = null;
					try {
						// The option string depends only on the flags, so every row is processed
						// with the same extraction options.
						String format = this.createDocumentExtractorParameter();
						// The returned importer iterates over the structures recognised in the
						// text; each read returns the next molecule, or null once all are
						// consumed.
						importer = DocumentToStructure.process(text, format);

						int hitsCount = 0;
						Molecule mol = null;
						while (true) {
							try {
								// A null from read ends the hit loop for this row. A
								// MolFormatException on one record is logged and the loop tries
								// the next read.
								if ((mol = importer.read()) != null) {
									List<DataCell> cells = new ArrayList<DataCell>();
									// The structure column is skipped here because molRow supplies
									// it. Every other column is filled from the molecule property
									// of the same name.
									for (DataColumnSpec cspec : outSpec) {
										if (StructureColumnUtil
												.isStructureType(cspec
														.getType())) {
											continue;
										}
										String propertyKey = cspec.getName();
										// Column names such as "type", "text", "character",
										// "context" and "context index" serve as property keys on
										// the molecule. A property the molecule lacks becomes a
										// missing cell, so the row keeps one cell per column.
										String property = MPropHandler
												.convertToString(
														mol.properties(),
														propertyKey);
										if (property == null) {
											cells.add(DataType.getMissingCell());
											continue;
										}
										try {
											DataType type = cspec.getType();
											// The value is parsed according to the declared column
											// type: an IntCell for the int columns ("character",
											// "context index") and a StringCell for the rest. A
											// value that fails to parse is logged and replaced by
											// a missing cell.
											if (type
													.isCompatible(IntValue.class)) {
												cells.add(new IntCell(Integer
														.parseInt(property)));
											} else if (type
													.isCompatible(DoubleValue.class)) {
												cells.add(new DoubleCell(Double
														.parseDouble(property)));
											} else {
												cells.add(new StringCell(
														property));
											}
										} catch (NumberFormatException e) {
											LOGGER.warn(
													"Row "
															+ row.getKey()
																	.getString()
															+ " : "
															+ e.getMessage(), e);
											cells.add(DataType.getMissingCell());
										}
									}
									RowKey rowId;
									// The first hit keeps the input key, and later hits get a
									// numeric suffix so keys stay unique. For example, input
									// "Row3" with three hits yields "Row3", "Row3_1" and "Row3_2".
									if (hitsCount > 0) {
										rowId = new RowKey(row.getKey()
												.getString() + "_" + hitsCount);
									} else {
										rowId = row.getKey();
									}
									DataRow molRow = null;
									try {
										// The cell type must agree with the first column from
										// createOutSpec: the chosen type when
										// m_changeStructureOutput is set, the default type
										// otherwise.
										if (this.m_changeStructureOutput) {
											molRow = new DefaultRow(
													rowId,
													StructureCellFactory
															.create(mol,
																	StructureDataType
																			.getType(this.m_structureType)));
										} else {
											molRow = new DefaultRow(
													rowId,
													StructureCellFactory
															.create(mol,
																	StructureDataType
																			.getType(OutputOptionsPanel.DEFAULT_TYPE)));
										}
									} catch (IOException e) {
										// If the molecule cannot be turned into a structure cell,
										// the hit is still emitted, with a missing structure cell.
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										molRow = new DefaultRow(rowId,
												DataType.getMissingCell());
									}
									DataRow fldRow = new DefaultRow(rowId,
											cells);
									// JoinedRow puts the structure cell first and the property
									// cells after it, matching the column order of createOutSpec;
									// both parts share rowId.
									DataRow allRow = new JoinedRow(molRow,
											fldRow);
									outData.push(allRow);
									// The counter advances only after a push, so suffixes number
									// the rows actually written for this input row.
									hitsCount++;
								} else {
									break;
								}
							} catch (MolFormatException e) {
								LOGGER.warn(
										"Row " + row.getKey().getString()
												+ " : " + e.getMessage(), e);
							}
						}
					} catch (MolFormatException e) {
						// Failures from process or reading abandon only this row's remaining hits;
						// the node logs a warning and continues with the next input row.
						LOGGER.warn(
								"Row " + row.getKey().getString() + " : "
										+ e.getMessage(), e);
					} catch (IOException e) {
						LOGGER.warn(
								"Row " + row.getKey().getString() + " : "
										+ e.getMessage(), e);
					} finally {
						// The importer is closed once per row whether or not reading succeeded. An
						// IOException from close escapes the inner catches and reaches the outer
						// handler.
						if (importer != null) {
							importer.close();
						}
					}
				} catch (IOException e) {
					// This catches the IOException that importer.close can throw from the finally
					// block above, since the inner catch clauses don't cover the finally.
					LOGGER.warn(
							"Row " + row.getKey().getString() + " : "
									+ e.getMessage(), e);
				}
			}
		}
		// Both ports are closed after poll returns null, which ends the stream for this partition.
		inData.close();
		outData.close();
	}

	 /**
	 * @param inData
	 *            The array of data tables to get as input.
	 * @param exec
	 *            Used to report progress and cancel the node.
	 * @return The array of newly created data tables.
	 * @exception Exception
	 *                If the node execution fails for any reason.
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// The table path makes two passes per text. The first counts hits with skipRecord for
		// progress; the second rewinds or re-creates the importer and reads molecules to build
		// rows.
		BufferedDataTable dataTable = inData[IN_PORT];
		DataTableSpec inSpec = dataTable.getDataTableSpec();
		int index = findColumnIndex(inSpec);

		DataTableSpec outSpec = this.createOutSpec();

		BufferedDataContainer container = exec.createDataContainer(outSpec);

		/** Stores how input and output rows are mapped. */
		Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();

		// counter numbers the emitted rows for the progress message. recordCount counts every
		// input row and forms the whole-number part of the progress fraction.
		int counter = 0;
		int recordCount = 0;
		for (DataRow row : inData[IN_PORT]) {
			DataCell cell = row.getCell(index);
			if (!cell.isMissing()) {
				try {
					StringValue textValue = (StringValue) cell;
					String text = textValue.getStringValue();

					// Name to Structure
					MolImporter importer = null;
					try {
						String format = this.createDocumentExtractorParameter();
						importer = DocumentToStructure.process(text, format);

						int hitsCounts = 0;
						while (true) {
							try {
								// skipRecord advances without building a molecule and returns
								// false at the end. The count in hitsCounts becomes the
								// denominator for progress within the row, and checkCanceled lets
								// the user abort during counting.
								if (importer.skipRecord()) {
									hitsCounts++;

									// check if execution has been canceled
									exec.setProgress("Reading structures...");
									exec.checkCanceled();
								} else {
									break;
								}
							} catch (MolFormatException e) {
								LOGGER.warn(
										"Row " + row.getKey().getString()
												+ " : " + e.getMessage(), e);
							}
						}
						// After counting, the importer sits at its end. A rewindable one is moved
						// back to record 0; otherwise a fresh importer is made from the same text
						// and options, so the read pass sees the same structures.
						if (importer.isRewindable()) {
							// already read, rewind
							importer.seekRecord(0, null);
						} else {
							// close, and init again
							importer.close();
							importer = DocumentToStructure.process(text, format);
						}

						// hitsCount indexes hits in the read pass and drives the key suffix.
						// hitsCounts is the total from the counting pass.
						int hitsCount = 0;
						Molecule mol = null;
						while (true) {
							try {
								if ((mol = importer.read()) != null) {
									List<DataCell> cells = new ArrayList<DataCell>();
									for (DataColumnSpec cspec : outSpec) {
										if (StructureColumnUtil
												.isStructureType(cspec
														.getType())) {
											continue;
										}
										String propertyKey = cspec.getName();
										String property = MPropHandler
												.convertToString(
														mol.properties(),
														propertyKey);
										if (property == null) {
											cells.add(DataType.getMissingCell());
											continue;
										}
										try {
											DataType type = cspec.getType();
											if (type
													.isCompatible(IntValue.class)) {
												cells.add(new IntCell(Integer
														.parseInt(property)));
											} else if (type
													.isCompatible(DoubleValue.class)) {
												cells.add(new DoubleCell(Double
														.parseDouble(property)));
											} else {
												cells.add(new StringCell(
														property));
											}
										} catch (NumberFormatException e) {
											LOGGER.warn(
													"Row "
															+ row.getKey()
																	.getString()
															+ " : "
															+ e.getMessage(), e);
											cells.add(DataType.getMissingCell());
										}
									}
									RowKey rowId;
									if (hitsCount > 0) {
										rowId = new RowKey(row.getKey()
												.getString() + "_" + hitsCount);
									} else {
										rowId = row.getKey();
									}
									DataRow molRow = null;
									try {
										if (this.m_changeStructureOutput) {
											molRow = new DefaultRow(
													rowId,
													StructureCellFactory
															.create(mol,
																	StructureDataType
																			.getType(this.m_structureType)));
										} else {
											molRow = new DefaultRow(
													rowId,
													StructureCellFactory
															.create(mol,
																	StructureDataType
																			.getType(OutputOptionsPanel.DEFAULT_TYPE)));
										}
									} catch (IOException e) {
										LOGGER.warn(
												"Row "
														+ row.getKey()
																.getString()
														+ " : "
														+ e.getMessage(), e);
										molRow = new DefaultRow(rowId,
												DataType.getMissingCell());
									}
									DataRow fldRow = new DefaultRow(rowId,
											cells);
									DataRow allRow = new JoinedRow(molRow,
											fldRow);
									container.addRowToTable(allRow);
									// keep track of row mapping
									if (transMap.containsKey(row.getKey())) {
										transMap.get(row.getKey()).add(
												allRow.getKey());
									} else {
										Set<RowKey> set = new LinkedHashSet<RowKey>();
										set.add(allRow.getKey());
										transMap.put(row.getKey(), set);
									}
									// Progress is (input rows done + share of the current row's
									// hits) / total rows. For example, with 4 input rows,
									// recordCount 1 and hit 1 of 4, the value is (1 + 1/4) / 4 =
									// 0.3125.
									exec.setProgress(
											(recordCount + ((double) hitsCount)
													/ hitsCounts)
													/ inData[IN_PORT]
															.getRowCount(),
											"Processing row nr. " + (++counter));
									exec.checkCanceled();
									hitsCount++;
								} else {
									break;
								}
							} catch (MolFormatException e) {
								LOGGER.warn(
										"Row " + row.getKey().getString()
												+ " : " + e.getMessage(), e);
							}
						}
					} catch (MolFormatException e) {
						LOGGER.warn(
								"Row " + row.getKey().getString() + " : "
										+ e.getMessage(), e);
					} catch (IOException e) {
						LOGGER.warn(
								"Row " + row.getKey().getString() + " : "
										+ e.getMessage(), e);
					} finally {
						if (importer != null) {
							importer.close();
						}
					}
				} catch (IOException e) {
					LOGGER.warn(
							"Row " + row.getKey().getString() + " : "
									+ e.getMessage(), e);
				}
			}
			// Advanced for every input row, including missing text and failed extraction, so
			// progress stays tied to the input row count.
			recordCount++;
		}
		// close the output
		container.close();
		// set the hilite mapping
		m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
		// return references to the output data tables (one in this case)
		return new BufferedDataTable[] { container.getTable() };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// clear the hilite mapping
		if (m_hiLiteTrans != null) {
			// Clearing the mapper drops the input-to-output key links from the last run; the next
			// table execute installs a new one.
			m_hiLiteTrans.setMapper(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// License validation for the named category runs before any spec work in configure.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Name to Structure Category");

		// guess string column if not set yet
		if (m_column.getStringValue().length() == 0) {
			// Every string-compatible column overwrites the setting in turn, so the last one wins,
			// and a warning is set once a second candidate turns up. For example, string columns
			// "id" and "abstract" leave "abstract" selected, with a warning.
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (columnSpec.getType().isCompatible(StringValue.class)) {
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed String column name '"
								+ m_column.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}
		// check column setting compatibility
		findColumnIndex(inSpecs[IN_PORT]);

		// The output spec depends only on settings; the input spec is used only to check the text
		// column.
		DataTableSpec outSpec = this.createOutSpec();
		return new DataTableSpec[] { outSpec };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public InputPortRole[] getInputPortRoles() {
		// A distributed streamable input lets the framework run createStreamableOperator on row
		// partitions instead of the table execute.
		InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
		return new InputPortRole[] { in };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OutputPortRole[] getOutputPortRoles() {
		// A distributed output lets each partition's rows be written independently.
		OutputPortRole out = OutputPortRole.DISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	/**
	 * Check column settings of current input spec.
	 *
	 * @param spec
	 *            data table spec
	 * @return column index number
	 * @throws InvalidSettingsException
	 *             column error
	 */
	private int findColumnIndex(final DataTableSpec spec)
			throws InvalidSettingsException {
		// A null value means the column was never set, and it is reported as not configured.
		String text = m_column.getStringValue();
		if (text == null) {
			throw new InvalidSettingsException("Not configured yet");
		}
		// A negative index means the input table has no column of that name.
		int textIndex = spec.findColumnIndex(text);
		if (textIndex < 0) {
			throw new InvalidSettingsException("No such column in input table: "
					+ text);
		}
		// The column must be string-compatible because both execute paths cast its cells to
		// StringValue.
		DataType textType = spec.getColumnSpec(textIndex).getType();
		if (!textType.isCompatible(StringValue.class)) {
			throw new InvalidSettingsException("Column '" + text
					+ "' does not contain strings");
		}
		return textIndex;
	}

	/**
	 * Create output data table spec.
	 *
	 * @return output data table spec
	 */
	private DataTableSpec createOutSpec() throws InvalidSettingsException {

		// create new column
		List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();

		// The first column is always the structure column. With m_changeStructureOutput its name
		// and type come from the output options; otherwise it is "Molecule" with the default type.
		if (this.m_changeStructureOutput) {
			// output new column
			outColSpecs.add(new DataColumnSpecCreator(this.m_structureName,
					StructureDataType.getType(this.m_structureType))
					.createSpec());
		} else {
			// output default column
			outColSpecs.add(new DataColumnSpecCreator("Molecule",
					StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE))
					.createSpec());
		}
		// Each optional column name also serves as the molecule property key read in execute, so a
		// renamed column would find no property and yield missing cells.
		if (this.m_type) {
			String typeColumnName = "type";
			outColSpecs.add(new DataColumnSpecCreator(typeColumnName,
					StringCell.TYPE).createSpec());
		}
		if (this.m_text) {
			String textColumnName = "text";
			outColSpecs.add(new DataColumnSpecCreator(textColumnName,
					StringCell.TYPE).createSpec());
		}
		if (this.m_character) {
			String characterColumnName = "character";
			outColSpecs.add(new DataColumnSpecCreator(characterColumnName,
					IntCell.TYPE).createSpec());
		}
		if (this.m_context) {
			String contextColumnName = "context";
			outColSpecs.add(new DataColumnSpecCreator(contextColumnName,
					StringCell.TYPE).createSpec());
		}
		// Both flags are needed: m_enableContextIndex also switches contextIndex on in the
		// extraction options, and m_contextIndex selects the column.
		if (this.m_enableContextIndex && this.m_contextIndex) {
			String contextIndexColumnName = "context index";
			outColSpecs.add(new DataColumnSpecCreator(contextIndexColumnName,
					IntCell.TYPE).createSpec());
		}

		DataTableSpec outSpec = new DataTableSpec(
				outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));

		return outSpec;
	}

	/**
	 * Option to be used by DocumentToStructure.
	 *
	 * @return options string
	 */
	private String createDocumentExtractorParameter() {
		// Builds a comma-separated option list in which each feature appears either by name or
		// with a "-" prefix. With the field defaults it yields
		// "-cas,smiles,inchi,systematic,common,-acronyms,-elements,-ions,groups,-contextIndex".
		StringBuffer formatBuffer = new StringBuffer();
		if (this.m_enableCASnum) {
			formatBuffer.append("cas,");
		} else {
			formatBuffer.append("-cas,");
		}
		if (this.m_enableSmiles) {
			formatBuffer.append("smiles,");
		} else {
			formatBuffer.append("-smiles,");
		}
		if (this.m_enableInchi) {
			formatBuffer.append("inchi,");
		} else {
			formatBuffer.append("-inchi,");
		}
		if (this.m_enableSystematic) {
			formatBuffer.append("systematic,");
		} else {
			formatBuffer.append("-systematic,");
		}
		if (this.m_enableCommon) {
			formatBuffer.append("common,");
			// The acronym option is written only when common names are enabled; with common names
			// disabled, only "-common" appears.
			if (this.m_enableAcronyms) {
				formatBuffer.append("acronyms,");
			} else {
				formatBuffer.append("-acronyms,");
			}
		} else {
			formatBuffer.append("-common,");
		}
		if (this.m_enableElements) {
			formatBuffer.append("elements,");
		} else {
			formatBuffer.append("-elements,");
		}
		if (this.m_enableIons) {
			formatBuffer.append("ions,");
		} else {
			formatBuffer.append("-ions,");
		}
		if (this.m_enableGroups) {
			formatBuffer.append("groups,");
		} else {
			formatBuffer.append("-groups,");
		}
		// The tag is inserted verbatim. validateSettings rejects an empty tag or one containing a
		// comma when enabled, since a comma would split it into another option.
		if (this.m_enableInsideTag) {
			formatBuffer.append("insideTag=" + this.m_insideTag + ",");
		}
		if (this.m_enableContextRadius) {
			formatBuffer.append("contextRadius=" + this.m_contextRadiusNumber
					+ ",");
		}
		if (this.m_enableContextIndex) {
			formatBuffer.append("contextIndex,");
		} else {
			formatBuffer.append("-contextIndex,");
		}
		// Every branch appends a trailing comma, so this removes the final one before the string
		// is passed to DocumentToStructure.
		if (formatBuffer.lastIndexOf(",") == formatBuffer.length() - 1) {
			formatBuffer.deleteCharAt(formatBuffer.length() - 1);
		}
		return formatBuffer.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setInHiLiteHandler(final int inIndex,
			final HiLiteHandler hiLiteHdl) {
		// The old translator is detached from its handlers and mapping before being replaced, so
		// it no longer forwards hilite events.
		if (m_hiLiteTrans != null) {
			m_hiLiteTrans.removeAllToHiliteHandlers();
			m_hiLiteTrans.setMapper(null);
		}
		// The new translator links the given input handler to m_outHiLiteHdl. With a null handler,
		// the old, now detached translator stays in place.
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
		// The same handler is returned for any outIndex, since the node has one output port.
		return m_outHiLiteHdl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StreamableOperator createStreamableOperator(
			final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		// The operator keeps no internals and hands its partition to the row-based execute, which
		// closes both ports when it finishes.
		return new StreamableOperator() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public StreamableOperatorInternals saveInternals() {
				return null;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void runFinal(final PortInput[] inputs,
					final PortOutput[] outputs, final ExecutionContext exec)
					throws Exception {
				// Index 0 is the only port on each side; the roles declared above make the
				// framework supply row ports here.
				RowInput in = (RowInput) inputs[0];
				RowOutput out = (RowOutput) outputs[0];
				TextExtractorNodeModel.this.execute(in, out, exec);
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys must match those read in loadValidatedSettingsFrom and validateSettings, or
		// saved values are lost on load.
		m_column.saveSettingsTo(settings);
		settings.addBoolean("enableCASnum", this.m_enableCASnum);
		settings.addBoolean("enableSmiles", this.m_enableSmiles);
		settings.addBoolean("enableInchi", this.m_enableInchi);
		settings.addBoolean("enableAcronyms", this.m_enableAcronyms);
		settings.addBoolean("enableSystematic", this.m_enableSystematic);
		settings.addBoolean("enableCommon", this.m_enableCommon);
		settings.addBoolean("enableElements", this.m_enableElements);
		settings.addBoolean("enableIons", this.m_enableIons);
		settings.addBoolean("enableGroups", this.m_enableGroups);
		settings.addBoolean("enableInsideTag", this.m_enableInsideTag);
		settings.addString("insideTag", this.m_insideTag);
		settings.addBoolean("enableContextRadius", this.m_enableContextRadius);
		settings.addInt("contextRadiusNumber", this.m_contextRadiusNumber);
		settings.addBoolean("enableContextIndex", this.m_enableContextIndex);
		settings.addBoolean("type", this.m_type);
		settings.addBoolean("text", this.m_text);
		settings.addBoolean("character", this.m_character);
		settings.addBoolean("context", this.m_context);
		settings.addBoolean("contextIndex", this.m_contextIndex);
		settings.addBoolean("changeStructureOutput", this.m_changeStructureOutput);
		settings.addString("structureName", this.m_structureName);
		settings.addString("structureType", this.m_structureType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Most values fall back to defaults when a key is absent. changeStructureOutput,
		// structureName and structureType are read without defaults, so settings lacking them fail
		// with InvalidSettingsException.
		m_column.loadSettingsFrom(settings);
		this.m_enableCASnum = settings.getBoolean("enableCASnum", false);
		this.m_enableSmiles = settings.getBoolean("enableSmiles", true);
		this.m_enableInchi = settings.getBoolean("enableInchi", true);
		this.m_enableAcronyms = settings.getBoolean("enableAcronyms", false);
		this.m_enableSystematic = settings.getBoolean("enableSystematic", true);
		this.m_enableCommon = settings.getBoolean("enableCommon", true);
		this.m_enableElements = settings.getBoolean("enableElements", false);
		this.m_enableIons = settings.getBoolean("enableIons", false);
		this.m_enableGroups = settings.getBoolean("enableGroups", true);
		this.m_enableInsideTag = settings.getBoolean("enableInsideTag", false);
		// The fallback here is null, while the field's initial value is the empty string.
		this.m_insideTag = settings.getString("insideTag", null);
		this.m_enableContextRadius = settings.getBoolean(
				"enableContextRadius", false);
		this.m_contextRadiusNumber = settings
				.getInt("contextRadiusNumber", 40);
		this.m_enableContextIndex = settings.getBoolean("enableContextIndex",
				false);
		this.m_type = settings.getBoolean("type", true);
		this.m_text = settings.getBoolean("text", true);
		this.m_character = settings.getBoolean("character", false);
		this.m_context = settings.getBoolean("context", true);
		this.m_contextIndex = settings.getBoolean("contextIndex", false);
		this.m_changeStructureOutput = settings
				.getBoolean("changeStructureOutput");
		this.m_structureName = settings.getString("structureName");
		this.m_structureType = settings.getString("structureType");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Reads mirror loadValidatedSettingsFrom so unreadable values fail here before anything is
		// stored; nothing is assigned in this method.
		m_column.validateSettings(settings);

		settings.getBoolean("enableCASnum", false);
		settings.getBoolean("enableSmiles", true);
		settings.getBoolean("enableInchi", true);
		settings.getBoolean("enableAcronyms", false);
		settings.getBoolean("enableSystematic", true);
		settings.getBoolean("enableCommon", true);
		settings.getBoolean("enableElements", false);
		settings.getBoolean("enableIons", false);
		settings.getBoolean("enableGroups", true);

		boolean enableInsideTag = settings.getBoolean("enableInsideTag", false);
		String insideTag = settings.getString("insideTag", null);

		// The tag is checked only when it is enabled and present.
		if (enableInsideTag && insideTag != null && insideTag.length() == 0) {
			throw new InvalidSettingsException("Inside tag is invalid.");
		} else if (enableInsideTag && insideTag != null
				&& insideTag.indexOf(",") >= 0) {
			throw new InvalidSettingsException(
					"Inside tag must not contain comma.");
		}

		boolean enableContextRadius = settings.getBoolean(
				"enableContextRadius", false);
		int contextRadiusNumber = settings.getInt("contextRadiusNumber", 40);

		// A negative radius is rejected only when the radius is enabled; zero is accepted.
		if (enableContextRadius && contextRadiusNumber < 0) {
			throw new InvalidSettingsException("Context radius number is invalid.");
		}

		settings.getBoolean("enableContextIndex", false);
		settings.getBoolean("type", true);
		settings.getBoolean("text", true);
		settings.getBoolean("character", false);
		settings.getBoolean("context", true);
		settings.getBoolean("contextIndex", false);

		boolean changeStructureOutput = settings
				.getBoolean("changeStructureOutput");
		String structureName = settings.getString("structureName");
		// An empty structure column name is rejected only when custom structure output is
		// selected.
		if (changeStructureOutput && structureName != null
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
		// Reads the file that saveInternals writes under the same name.
		File file = new File(internDir, FILE_NAME);
		FileInputStream fis = new FileInputStream(file);
		Config config = (Config) NodeSettings.loadFromXML(fis);

		try {
			// A settings error during mapper loading is rethrown as IOException, the only checked
			// type this override may throw besides cancellation.
			this.m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
		} catch (InvalidSettingsException e) {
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
		// The config is rooted at CFGKEY_HILITE. When no mapper is set, for example after reset,
		// the file is still written, holding only the empty config.
		Config config = new NodeSettings(CFGKEY_HILITE);

		DefaultHiLiteMapper mapper = (DefaultHiLiteMapper) this.m_hiLiteTrans
				.getMapper();
		if (mapper != null) {
			mapper.save(config);
		}
		// Same file name that loadInternals reads back.
		File file = new File(internDir, FILE_NAME);
		FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}

}
