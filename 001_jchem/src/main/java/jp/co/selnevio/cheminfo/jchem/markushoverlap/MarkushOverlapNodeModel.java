/*
 * Compares every query structure from the first input table with the structure in each row of the
 * second table, and appends the overlap results to that second table. configure validates the
 * license, guesses any unset column names and looks up both columns. execute then calls
 * createColumnRearranger, which first reads all query rows into a list and builds one group of
 * output columns per parsed query. It then installs a cell factory that runs a single shared
 * overlap calculator against each target row. Five boolean flags, saved and loaded with the two
 * column models, decide which columns each group holds.
 */
package jp.co.selnevio.cheminfo.jchem.markushoverlap;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;

import com.chemaxon.markush.overlap.MarkushOverlapCalculator;
import com.chemaxon.markush.overlap.MarkushOverlapException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.container.AbstractCellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * {@link NodeModel} for the "MarkushOverlap" node.<p>
 * 
 * Calculates numerical information about the ratio of the overlapping space between two Markush structures.<br>
 * 
 */
final class MarkushOverlapNodeModel extends NodeModel {

    /** the logger instance. */
    private static final NodeLogger
	LOGGER = NodeLogger.getLogger(MarkushOverlapNodeModel.class);

    /** the indexes of the input port. */
    static final int IN_PORT_0 = 0;
    /**
     * Port 0 carries the query table and port 1 the target table; the output is built from port 1.
     */
    static final int IN_PORT_1 = 1;

    /**
     * These are prefixes of the generated column names, each followed by the query row key, for
     * example "Library size ratio (query molecule Row3)".
     */
    private static final String MOL_QUERY = "Molecule (Query)";
    private static final String ENUM_COUNT_RATIO = "Library size ratio";
    private static final String FRAGMENT_COUNT_RATIO = "Fragment count ratio";
    private static final String MOL_MARKUSH = "Molecule (Markush)";
    private static final String MOL_FUSED_MARKUSH = "Molecule (Fused Markush)";

    /**
     * Constructor for the node model.
     */
    MarkushOverlapNodeModel() {

        // two DataTable inputs with specific specifications
        // and one DataTable output with specific specification
        super(2,1);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

    	// The output keeps every column and row of the target table; the rearranger only inserts
    	// new columns.
    	BufferedDataTable dataTable = inData[IN_PORT_1];

        final ColumnRearranger rearranger = createColumnRearranger(inData);
        BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable, rearranger, exec);
        return new BufferedDataTable[]{outTable};
    }


    /** ColumnRearranger inserting the overlap result columns for each query molecule */
    private ColumnRearranger createColumnRearranger(final BufferedDataTable[] inData)
    	throws InvalidSettingsException {

    	BufferedDataTable queryTable = inData[MarkushOverlapNodeModel.IN_PORT_0];
    	DataTableSpec querySpec = queryTable.getDataTableSpec();
    	
    	BufferedDataTable targetTable = inData[MarkushOverlapNodeModel.IN_PORT_1];
    	DataTableSpec targetSpec = targetTable.getDataTableSpec();

		// Both lookups use the names held in the settings models, which configure may have filled
		// by guessing.
		final int queryIndex =
    			StructureColumnUtil.findStructureColumnIndex(querySpec,
    					m_queryColumn.getStringValue());

		final int targetIndex =
			StructureColumnUtil.findStructureColumnIndex(targetSpec,
				m_targetColumn.getStringValue());

		// Create output column spec
        final ColumnRearranger result =
        		new ColumnRearranger(targetSpec);
        
		// One calculator instance is shared by the cell factory across all target rows and
		// queries, and its query and target are set again before each calculate call.
		final MarkushOverlapCalculator calculator =
				new MarkushOverlapCalculator();
        
		// queries and insertSpecs are filled in the same pass, so the i-th group of columns
		// belongs to the i-th parsed query, and getCells relies on this order.
		final List<Molecule> queries = new ArrayList<Molecule>();
		List<DataColumnSpec> insertSpecs = new ArrayList<DataColumnSpec>();

		for(DataRow queryRow : queryTable) {
    		
    		DataCell queryCell = queryRow.getCell(queryIndex);
    		
    		// A row with a missing query cell is skipped entirely: no molecule and no columns are
    		// added for it.
    		if (!queryCell.isMissing()) {
    			try {
    				Molecule query = MoleculeFactory.create(queryCell, 2);
    				queries.add(query);
	            	
    				final String rowId = queryRow.getKey().getString();

    				// Embedding the row key keeps the names of different queries apart, while
    				// getUniqueColumnName only resolves clashes with columns already in the target
    				// table.
    				final String queryName = MOL_QUERY + " (query molecule " + rowId + ")";
    				final String enumCountRatioName = ENUM_COUNT_RATIO + " (query molecule " + rowId + ")";
    				final String fragmentCountRatioName = FRAGMENT_COUNT_RATIO + " (query molecule " + rowId + ")";
    				final String markushResultName = MOL_MARKUSH + " (query molecule " + rowId + ")";
    				final String fusedMarkushResultName = MOL_FUSED_MARKUSH + " (query molecule " + rowId + ")";

	                // The flags are checked here in the same order as in getCells, and changing
	                // one order without the other would put values under the wrong headers. With
	                // all five flags on and three parsed queries, fifteen columns are created.
	                if (m_query) {
	                	insertSpecs.add(
	                			new DataColumnSpecCreator(
	        		  			DataTableSpec.getUniqueColumnName(targetSpec, queryName),
	        		  			MrvAdapterCell.RAW_TYPE).createSpec());	                	
	                }

	                if (m_enumCountRatio) {
	                	insertSpecs.add(
	                		new DataColumnSpecCreator(
	                        		DataTableSpec.getUniqueColumnName(targetSpec, enumCountRatioName),
	                        		DoubleCell.TYPE).createSpec());
	                }

	                if (m_fragmentCountRatio) {
	                	insertSpecs.add(
	                		new DataColumnSpecCreator(
	                        		DataTableSpec.getUniqueColumnName(targetSpec, fragmentCountRatioName),
	                        		DoubleCell.TYPE).createSpec());
	                }
	                
	                if (m_markushResult) {
	                	insertSpecs.add(
        		  			new DataColumnSpecCreator(
        		  				DataTableSpec.getUniqueColumnName(targetSpec, markushResultName),
        		  				MrvAdapterCell.RAW_TYPE).createSpec());	                	
	                }
	                
	                if (m_fusedMarkushResult) {
	                	insertSpecs.add(
        		  			new DataColumnSpecCreator(
        		  				DataTableSpec.getUniqueColumnName(targetSpec, fusedMarkushResultName),
        		  				MrvAdapterCell.RAW_TYPE).createSpec());	                	
	                }
	                
    			} catch (MolFormatException me) {
					// A query that cannot be parsed is logged and left out, so it gets no columns
					// and is not compared.
					LOGGER.warn("Row " + queryRow.getKey().getString()
							+ " : " + me.getMessage(), me);
    			} catch (LicenseException le) {
    				// License failures are rethrown, so they stop the node instead of being logged
    				// per row.
    				throw le;
				} catch (Exception e) {
    			        LOGGER.warn("Row " + queryRow.getKey().getString()
                                + " : " + e.getMessage(), e);
    			}
    		}
    	}

		DataColumnSpec[] newColSpecs = insertSpecs.toArray(new DataColumnSpec[insertSpecs.size()]);

        // Create factory to calculate the overlap results against every query molecule
        result.insertAt(targetIndex + 1, new AbstractCellFactory(newColSpecs) {
            // The new columns are inserted right after the target structure column, so if that
            // column sits at index 2, the first generated column lands at index 3. getCells must
            // return exactly getColumnSpecs().length cells for each row.
            @Override
            public DataCell[] getCells(final DataRow row) {
            	
				List<DataCell> cells = new ArrayList<DataCell>();

            	DataCell structureCell = row.getCell(targetIndex);
            	
            	// A missing target yields one missing cell per generated column, so the row width
            	// still matches the specs.
            	if (structureCell.isMissing()) {
                    for (int i = 0; i < getColumnSpecs().length; i++) {
                        cells.add(DataType.getMissingCell());
                    }
                } else {

					try {
						Molecule target =
								MoleculeFactory.create(
										structureCell,
										2);

						// For each query, setQuery and setTarget must both come before calculate,
						// because the results read below come from the last calculation.
						for(Molecule query : queries) {
							
							calculator.setQuery(query);
							calculator.setTarget(target);

							calculator.calculate();

							if (m_query) {
								cells.add(MrvCellFactory.createAdapterCell(query));
							}
							
							if (m_enumCountRatio) {
								double ratio = calculator.getEnumCountRatio();

								// A NaN ratio is stored as a missing cell instead of a DoubleCell.
								if (Double.isNaN(ratio)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(ratio));
								}
							}

							if (m_fragmentCountRatio) {
								double ratio = calculator.getFragmentCountRatio();

								if (Double.isNaN(ratio)) {
									cells.add(DataType.getMissingCell());
								} else {
									cells.add(new DoubleCell(ratio));
								}
							}

							if (m_markushResult) {
								cells.add(MrvCellFactory.createAdapterCell(calculator.getMarkushResult()));
							}

							if (m_fusedMarkushResult) {
								cells.add(MrvCellFactory.createAdapterCell(calculator.getFusedMarkushResult()));
							}

						}
					} catch (MolFormatException me) {
						LOGGER.warn("Row " + row.getKey().getString() + " : "
								+ me.getMessage(), me);

						// clear drops any cells already added for earlier queries, so a failure on
						// one query blanks the whole row instead of leaving a short, misaligned
						// row.
						cells.clear();
						for (int i = 0; i < getColumnSpecs().length; i++) {
							cells.add(DataType.getMissingCell());
						}
					} catch (MarkushOverlapException mo) {
						LOGGER.warn("Row " + row.getKey().getString() + " : "
								+ mo.getMessage(), mo);

						cells.clear();
						for (int i = 0; i < getColumnSpecs().length; i++) {
							cells.add(DataType.getMissingCell());
						}
					} catch (LicenseException le) {
						// As in the query pass, a license failure stops execution instead of being
						// logged per row.
						throw le;
					} catch (Exception e) {
						LOGGER.warn("Row " + row.getKey().getString() + " : "
								+ e.getMessage(), e);

						cells.clear();
						for (int i = 0; i < getColumnSpecs().length; i++) {
							cells.add(DataType.getMissingCell());
						}
					}
                }
            	return cells.toArray(new DataCell[cells.size()]);
            }
        });

        return result;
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // Check that a valid license is available.
        LicenseManager license = LicenseManager.getInstance();
        // License validation comes first, ahead of any column handling.
        license.validate("JChem Base Category");
        
        // Find default query structure column if not present
        if (m_queryColumn.getStringValue().length() == 0) {
        	// When no query column is set, the loop visits every structure column and keeps the
        	// last one, raising the warning from the second match on. With structure columns A and
        	// B, B is chosen and the warning names B.
        	boolean isAmbiguous = false;
            for (DataColumnSpec cs : inSpecs[IN_PORT_0]) {
                if (StructureColumnUtil.isStructureType(cs.getType())) {
                    m_queryColumn.setStringValue(cs.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed query structure column name '"
                            + m_queryColumn.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // Find default target structure column if not present
        if (m_targetColumn.getStringValue().length() == 0) {
        	// The same guessing rule applies to the target table on port 1.
        	boolean isAmbiguous = false;
            for (DataColumnSpec cs : inSpecs[IN_PORT_1]) {
                if (StructureColumnUtil.isStructureType(cs.getType())) {
                	m_targetColumn.setStringValue(cs.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed target structure column name '"
                            + m_targetColumn.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT_0],
    			m_queryColumn.getStringValue());

        StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT_1],
    			m_targetColumn.getStringValue());

        // The single output spec stays null because the generated columns depend on the query
        // rows, which are only read during execute.
        DataTableSpec[] outSpecs = new DataTableSpec[1];

        return outSpecs;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

    	m_queryColumn.saveSettingsTo(settings);
    	m_targetColumn.saveSettingsTo(settings);
        // These keys must match the dialog's and those read in loadValidatedSettingsFrom and
        // validateSettings.
        settings.addBoolean("query", m_query);
        settings.addBoolean("enumCountRatio", m_enumCountRatio);
        settings.addBoolean("fragmentCountRatio", m_fragmentCountRatio);
        settings.addBoolean("markushResult", m_markushResult);
        settings.addBoolean("fusedMarkushResult", m_fusedMarkushResult);

    	return;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

		m_queryColumn.loadSettingsFrom(settings);    
		m_targetColumn.loadSettingsFrom(settings);    

        // getBoolean without a default throws InvalidSettingsException for an absent key.
        // validateSettings makes the same reads first, so missing keys surface there.
        m_query = settings.getBoolean("query");
        m_enumCountRatio = settings.getBoolean("enumCountRatio");
        m_fragmentCountRatio = settings.getBoolean("fragmentCountRatio");
        m_markushResult = settings.getBoolean("markushResult");
        m_fusedMarkushResult = settings.getBoolean("fusedMarkushResult");

        return;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
	throws InvalidSettingsException {

    m_queryColumn.validateSettings(settings);
    m_targetColumn.validateSettings(settings);

    settings.getBoolean("query");
    settings.getBoolean("enumCountRatio");
    settings.getBoolean("fragmentCountRatio");
    settings.getBoolean("markushResult");
    settings.getBoolean("fusedMarkushResult");

    return;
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
     * Create query structure column model.
     *
     * @return the model
     */
    static final SettingsModelString createQueryStructureColumnModel() {
    	// An empty default is what makes configure guess a column, and the key is shared with the
    	// dialog through this factory.
    	return new SettingsModelString("query_structure_column", "");
    }

    /**
     * Create target structure column model.
     *
     * @return the model
     */
    static final SettingsModelString createTargetStructureColumnModel() {
    	return new SettingsModelString("target_structure_column", "");
    }

    // Models for settings
    private final SettingsModelString m_queryColumn =
    		createQueryStructureColumnModel();

    private final SettingsModelString m_targetColumn =
    		createTargetStructureColumnModel();

    /**
     * All flags default to true, matching the dialog's load defaults.
     */
    private boolean m_query = true;
    private boolean m_enumCountRatio = true;
    private boolean m_fragmentCountRatio = true;
    private boolean m_markushResult = true;
    private boolean m_fusedMarkushResult = true;

}
