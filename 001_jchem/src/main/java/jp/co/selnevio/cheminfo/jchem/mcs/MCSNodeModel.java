/*
 * Adds maximum-common-substructure results as new columns on the target table, comparing every
 * parsed query molecule from the first input with each target molecule from the second. configure
 * only checks the license and picks or checks the two structure columns; the output layout is
 * fixed only at execution. At that point createColumnRearranger reads all query rows and declares
 * one block of columns for each parsed query. The cell factory then walks the target rows and, for
 * each query in list order, runs one MCS search and emits the enabled cells. The settings fields
 * hold either the constructor defaults or values from loadValidatedSettingsFrom, and are read at
 * execution.
 */
package jp.co.selnevio.cheminfo.jchem.mcs;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;
import chemaxon.util.HitColoringAndAlignmentOptions;
import chemaxon.util.HitDisplayUtil;
import chemaxon.util.MolAligner;

import com.chemaxon.search.mcs.MaxCommonSubstructure;
import com.chemaxon.search.mcs.McsSearchOptions;
import com.chemaxon.search.mcs.McsSearchResult;
import com.chemaxon.search.mcs.RingHandlingMode;
import com.chemaxon.search.mcs.SearchMode;
import com.chemaxon.search.mcs.buildup.BuildupMcs;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.knime.core.data.def.IntCell;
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
 * Node model computing the maximum common substructure between query and target molecules.
 */
final class MCSNodeModel extends NodeModel {

  /**
   * Receives per-row warnings for structures that fail to parse or search; those rows get missing
   * cells instead of failing the node.
   */
  private static final NodeLogger LOGGER = NodeLogger.getLogger(MCSNodeModel.class);

  /**
   * Port 0 holds the query molecules; port 1 holds the target molecules, whose table is extended
   * and returned.
   */
  static final int IN_PORT_0 = 0;
  static final int IN_PORT_1 = 1;

  /**
   * An empty value makes configure choose a structure column from the query table automatically.
   */
  static final SettingsModelString createQueryStructureColumnModel() {
    return new SettingsModelString("query_structure_column", "");
  }

  /**
   * Follows the same empty-means-guess rule as the query column, applied to the target table.
   */
  static final SettingsModelString createTargetStructureColumnModel() {
    return new SettingsModelString("target_structure_column", "");
  }

  /**
   * These maps turn saved option strings into library enums; validateSettings rejects any mode
   * string that is not a key here, so lookups on validated settings always find a value.
   */
  static private final Map<String, SearchMode> MCS_SEARCH_MODE = new LinkedHashMap<String, SearchMode>();
  static private final Map<String, RingHandlingMode> RING_HANDLING_MODE;

  static {
    MCS_SEARCH_MODE.put("Fast", SearchMode.FAST);
    MCS_SEARCH_MODE.put("Normal", SearchMode.NORMAL);

    RING_HANDLING_MODE = new LinkedHashMap<String, RingHandlingMode>();
    RING_HANDLING_MODE.put("ignore", RingHandlingMode.IGNORE);
    RING_HANDLING_MODE.put("match", RingHandlingMode.MATCH_RING_BONDS);
    RING_HANDLING_MODE.put("keep", RingHandlingMode.KEEP_RINGS);
  }

  /**
   * Base names for the per-query output columns; each gets the query row ID appended, so the
   * blocks for different query rows are named differently.
   */
  static private final String MOL_QUERY = "Molecule (Query)";
  static private final String MOL_TARGET = "Molecule (Target)";
  static private final String MOL_MCS = "Molecule (MCS)";
  static private final String ATOM_COUNT = "Atom count";
  static private final String BOND_COUNT = "Bond count";
  static private final String FRAGMENT_COUNT = "Fragment count";
  static private final String SIMILARITY = "Similarity";

  /**
   * Orange, used to color matched atoms when colored query or target molecules are output.
   */
  static private final Color HIT_COLOR = new Color(1f, 0.5f, 0f);

  /**
   * Column names stored under the keys of the create methods; configure may fill them in when they
   * are empty.
   */
  private final SettingsModelString m_queryColumn;
  private final SettingsModelString m_targetColumn;

  /**
   * Matching options fed into McsSearchOptions; m_MCSAlgorithm picks the implementation, and the
   * two mode strings are keys into the maps above.
   */
  private String m_MCSAlgorithm;
  private int m_minFragmentSize;
  private String m_MCSSearchMode;
  private boolean m_atomType;
  private boolean m_exactQueryAtom;
  private boolean m_bondType;
  private boolean m_exactQueryBond;
  private boolean m_charge;
  private boolean m_isotopes;
  private boolean m_radical;
  private boolean m_mapNumber;
  private boolean m_connected;
  private String m_ringHandling;
  private int m_maxConsideredRingSize;

  /**
   * Each true flag adds one column per parsed query, in the fixed order query, target, MCS, atom
   * count, bond count, fragment count, similarity; m_atomMaps adds no column and only numbers
   * matched atoms in the colored molecules.
   */
  private boolean m_query;
  private boolean m_target;
  private boolean m_atomMaps;
  private boolean m_substructure;
  private boolean m_atomCount;
  private boolean m_bondCount;
  private boolean m_fragmentCount;
  private boolean m_similarity;

  /**
   * Constructor for the node model.
   */
  MCSNodeModel() {
    // Two input tables (queries, targets) and one output table.
    super(2, 1);

    m_queryColumn = createQueryStructureColumnModel();
    m_targetColumn = createTargetStructureColumnModel();
    m_MCSAlgorithm = "maxClique";
    m_minFragmentSize = 1;
    m_MCSSearchMode = "Normal";
    m_atomType = true;
    m_exactQueryAtom = false;
    m_bondType = true;
    m_exactQueryBond = false;
    m_charge = false;
    m_isotopes = false;
    m_radical = false;
    m_mapNumber = false;
    m_connected = false;
    m_ringHandling = "ignore";
    m_maxConsideredRingSize = 8;

    // By default each query yields the MCS molecule plus the four numeric columns; colored query
    // and target molecules are off.
    m_query = false;
    m_target = false;
    m_atomMaps = false;
    m_substructure = true;
    m_atomCount = true;
    m_bondCount = true;
    m_fragmentCount = true;
    m_similarity = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
    // The output is the target table with columns inserted; the query table is read only inside
    // createColumnRearranger, to build the column layout and the query list.
    BufferedDataTable dataTable = inData[IN_PORT_1];
    ColumnRearranger rearranger = createColumnRearranger(inData);
    BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable, rearranger, exec);
    return new BufferedDataTable[] { outTable };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void reset() {}

  /**
   * {@inheritDoc}
   */
  @Override
  protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
    // The license is checked on every configure, so a missing license fails configuration before
    // any execution.
    LicenseManager license = LicenseManager.getInstance();
    license.validate("JChem Base Category");

    // With no column chosen, every structure-typed column is taken in turn, so the last one wins;
    // the warning is set only from the second match on. For example, structure columns A then B
    // end with B selected and a warning naming B.
    if (m_queryColumn.getStringValue().length() == 0) {
      boolean isAmbiguous = false;
      for (DataColumnSpec columnSpec : inSpecs[IN_PORT_0]) {
        if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
          m_queryColumn.setStringValue(columnSpec.getName());
          if (isAmbiguous) {
            setWarningMessage(new StringBuilder("Guessed query structure column name '")
                                  .append(m_queryColumn.getStringValue()).append("'.").toString());
          }
          isAmbiguous = true;
        }
      }
    }
    if (m_targetColumn.getStringValue().length() == 0) {
      boolean isAmbiguous = false;
      for (DataColumnSpec columnSpec : inSpecs[IN_PORT_1]) {
        if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
          m_targetColumn.setStringValue(columnSpec.getName());
          if (isAmbiguous) {
            setWarningMessage(new StringBuilder("Guessed target structure column name '")
                                  .append(m_targetColumn.getStringValue()).append("'.").toString());
          }
          isAmbiguous = true;
        }
      }
    }
    // The returned indices are discarded; these calls only run the helper's lookup of the chosen
    // names against the input specs before execution.
    StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT_0], m_queryColumn.getStringValue());
    StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT_1], m_targetColumn.getStringValue());

    // A single null spec tells KNIME the output layout is unknown until execution, since the added
    // columns depend on how many query rows parse.
    return new DataTableSpec[1];
  }

  private ColumnRearranger createColumnRearranger(final BufferedDataTable[] inData)
      throws InvalidSettingsException {
    BufferedDataTable dataTable1 = inData[IN_PORT_0];
    DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
    BufferedDataTable dataTable2 = inData[IN_PORT_1];
    DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

    // targetIndex also fixes where the new columns go and which cell getCells reads.
    final int queryIndex = StructureColumnUtil.findStructureColumnIndex(inSpec1, m_queryColumn.getStringValue());
    final int targetIndex = StructureColumnUtil.findStructureColumnIndex(inSpec2, m_targetColumn.getStringValue());
    // The rearranger starts from the target spec, so every target column is kept and new columns
    // are inserted after the target structure column.
    ColumnRearranger result = new ColumnRearranger(inSpec2);

    // Options are built once and shared by every query-target pair of this execution.
    McsSearchOptions searchOpts = new McsSearchOptions.Builder()
        .minFragmentSize(m_minFragmentSize)
        .atomTypeMatching(m_atomType)
        .exactQueryAtomMatching(m_exactQueryAtom)
        .bondTypeMatching(m_bondType)
        .exactQueryBondMatching(m_exactQueryBond)
        .chargeMatching(m_charge)
        .isotopeMatching(m_isotopes)
        .radicalMatching(m_radical)
        .atomMapMatching(m_mapNumber)
        .connectedMode(m_connected)
        .ringHandlingMode(RING_HANDLING_MODE.get(m_ringHandling))
        .maxConsideredRingSize(m_maxConsideredRingSize)
        .build();

    // Only the exact string "maxClique" selects the library's default MCS instance; any other
    // stored value falls through to BuildupMcs.
    final MaxCommonSubstructure mcs = m_MCSAlgorithm.equals("maxClique") ?
        MaxCommonSubstructure.newInstance(searchOpts) : new BuildupMcs(searchOpts);
    mcs.setSearchMode(MCS_SEARCH_MODE.get(m_MCSSearchMode));

    // Parsed queries in query-table order; getCells emits cell blocks in this list order, so it
    // must match the order in which column specs are appended below.
    final List<Molecule> queries = new ArrayList<Molecule>();

    // The aligner and coloring options are created once and reused for every pair in getCells.
    final MolAligner aligner = new MolAligner();
    final HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
    options.setColoringEnabled(true);
    options.setHitColor(HIT_COLOR);

    List<DataColumnSpec> insertSpecs = new ArrayList<DataColumnSpec>();
    // Each non-missing query cell that parses adds one molecule and its block of enabled column
    // specs; missing or unparsable queries add neither, which keeps queries and insertSpecs in
    // step.
    for (DataRow queryRow : dataTable1) {
      DataCell queryCell = queryRow.getCell(queryIndex);
      if (!queryCell.isMissing()) {
        try {
          Molecule query = MoleculeFactory.create(queryCell, 2);
          queries.add(query);
          
          // The row ID keeps the names distinct between query rows, e.g. "Similarity (query
          // molecule Row3)"; getUniqueColumnName only checks them against target-table columns.
          String rowId = queryRow.getKey().getString();
          String columnName1 = new StringBuilder(MOL_QUERY).append(" (query molecule ").append(rowId).append(")").toString();
          String columnName2 = new StringBuilder(MOL_TARGET).append(" (query molecule ").append(rowId).append(")").toString();
          String columnName3 = new StringBuilder(MOL_MCS).append(" (query molecule ").append(rowId).append(")").toString();
          String columnName4 = new StringBuilder(ATOM_COUNT).append(" (query molecule ").append(rowId).append(")").toString();
          String columnName5 = new StringBuilder(BOND_COUNT).append(" (query molecule ").append(rowId).append(")").toString();
          String columnName6 = new StringBuilder(FRAGMENT_COUNT).append(" (query molecule ").append(rowId).append(")").toString();
          String columnName7 = new StringBuilder(SIMILARITY).append(" (query molecule ").append(rowId).append(")").toString();
          // Specs are appended in the same flag order that getCells uses when adding cells;
          // changing one order without the other puts values into the wrong columns.
          if (m_query) {
            insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName1), MrvAdapterCell.RAW_TYPE).createSpec());
          }
          if (m_target) {
            insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName2), MrvAdapterCell.RAW_TYPE).createSpec());
          }
          if (m_substructure) {
            insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName3), MrvAdapterCell.RAW_TYPE).createSpec());
          }
          if (m_atomCount) {
            insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName4), IntCell.TYPE).createSpec());
          }
          if (m_bondCount) {
            insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName5), IntCell.TYPE).createSpec());
          }
          if (m_fragmentCount) {
            insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName6), IntCell.TYPE).createSpec());
          }
          if (m_similarity) {
            insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName7), DoubleCell.TYPE).createSpec());
          }
        } catch (MolFormatException e) {
          LOGGER.warn(new StringBuilder("Row ").append(queryRow.getKey().getString()).append(" : ").append(e.getMessage()).toString(), e);
        } catch (LicenseException e) {
          // License errors are rethrown so they stop the node instead of being logged as a bad
          // row.
          throw e;
        } catch (Exception e) {
          // Any other failure drops only that query row, with a warning.
          LOGGER.warn(new StringBuilder("Row ").append(queryRow.getKey().getString()).append(" : ").append(e.getMessage()).toString(), e);
        }
      }
    }

    DataColumnSpec[] newColSpecs = insertSpecs.toArray(new DataColumnSpec[insertSpecs.size()]);

    // Columns go right after the target structure column; getCells must return exactly one cell
    // per entry of newColSpecs for every row.
    result.insertAt(targetIndex + 1, new AbstractCellFactory(newColSpecs) {
      @Override
      public DataCell[] getCells(final DataRow row) {
        List<DataCell> cells = new ArrayList<DataCell>();
        DataCell structureCell = row.getCell(targetIndex);
        // A missing target gives one missing cell for every inserted column.
        if (structureCell.isMissing()) {
          for (int i = 0; i < getColumnSpecs().length; i++) {
            cells.add(DataType.getMissingCell());
          }
        } else {
          try {
            Molecule target = MoleculeFactory.create(structureCell, 2);
            // target becomes the search copy, aromatized and cleaned in 2D when it has no
            // coordinates (dimension 0); tmol is cloned first so coloring and alignment use the
            // unchanged structure.
            Molecule tmol = target.cloneMoleculeWithDocument();
            target.aromatize();
            if (target.getDim() == 0) {
              Cleaner.clean(target, 2, null);
            }
            for (Molecule query : queries) {
              // Same as for the target. The shared query stays untouched; each target row
              // aromatizes and cleans its own copy.
              Molecule qmol = query.cloneMoleculeWithDocument();
              Molecule qsearch = query.cloneMoleculeWithDocument();
              qsearch.aromatize();
              if (qsearch.getDim() == 0) {
                Cleaner.clean(qsearch, 2, null);
              }

              // mcs holds one pair at a time, and setMolecules replaces the previous pair; only
              // the first result from nextResult is used.
              mcs.setMolecules(qsearch, target);
              McsSearchResult result = mcs.nextResult();

              Molecule mol = result.getAsMolecule();
              // map is indexed by query atom and gives the target atom, or a negative value when
              // unmatched; rmap is read below by target atom to give the paired query atom.
              int[] map = result.getAtomMapping();
              int[] rmap = result.getAtomReverseMapping();

              aligner.setPatternMolecule(qmol);
              aligner.setTargetMolecule(tmol);
              // Aligns the display copies qmol and tmol using the query-to-target map.
              aligner.align(map);

              // Hit arrays are built only when colored query or target molecules are output.
              if (m_query | m_target) {
                // thit lists the matched target atoms; qhit[i] is the query atom that rmap pairs
                // with thit[i], for the first mol.getAtomCount() entries. For example, thit [4,7]
                // with rmap[4]=0 and rmap[7]=2 gives qhit [0,2].
                List<Integer> atoms = result.getMatchedTargetAtoms();
                int[] thit = new int[atoms.size()];
                for (int i = 0; i < atoms.size(); i++) {
                  thit[i] = atoms.get(i);
                }

                int[] qhit = new int[mol.getAtomCount()];
                for (int i = 0; i < qhit.length; i++) {
                  qhit[i] = rmap[thit[i]];
                }

                if (m_atomMaps) {
                  // Numbers matched pairs from 1 in query-atom order, putting the same number on
                  // both atoms; map [3,-1,0] gives query 0 and target 3 number 1, then query 2 and
                  // target 0 number 2.
                  int am = 1;
                  for (int i = 0; i < map.length; i++) {
                    if (map[i] >= 0) {
                      qmol.getAtom(i).setAtomMap(am);
                      tmol.getAtom(map[i]).setAtomMap(am);
                      am++;
                    }
                  }
                }
                if (m_query) {
                  // colorHit returns a copy with the hit atoms in HIT_COLOR, carrying any atom
                  // maps set above.
                  Molecule cmol = HitDisplayUtil.colorHit(mol, qmol, qhit, options);
                  cells.add(MrvCellFactory.createAdapterCell(cmol));
                }
                if (m_target) {
                  Molecule cmol = HitDisplayUtil.colorHit(mol, tmol, thit, options);
                  cells.add(MrvCellFactory.createAdapterCell(cmol));
                }
              }
              if (m_substructure) {
                // hit maps each query atom to a running index assigned in target-atom order, or -1
                // where unmatched, and serves as the mapping for aligning qmol onto the MCS
                // molecule. For example, rmap [-1,2,0] gives hit [1,-1,0].
                int[] hit = new int[qmol.getAtomCount()];
                Arrays.fill(hit, -1);

                int index = 0;
                for (int i = 0; i < rmap.length; i++) {
                  if (rmap[i] != -1) {
                    hit[rmap[i]] = index++;
                  }
                }

                aligner.setPatternMolecule(qmol);
                aligner.setTargetMolecule(mol);
                aligner.align(hit);

                cells.add(MrvCellFactory.createAdapterCell(mol));
              }
              if (m_atomCount) {
                // The counts and the similarity come straight from the search result of this pair.
                int atomCount = result.getAtomCount();
                cells.add(new IntCell(atomCount));
              }
              if (m_bondCount) {
                int bondCount = result.getBondCount();
                cells.add(new IntCell(bondCount));
              }
              if (m_fragmentCount) {
                int fragmentCount = result.getFragmentCount();
                cells.add(new IntCell(fragmentCount));
              }
              if (m_similarity) {
                float similarity = result.getSimilarity();
                // A NaN similarity becomes a missing cell rather than a NaN double.
                if (Float.isNaN(similarity)) {
                  cells.add(DataType.getMissingCell());
                } else {
                  cells.add(new DoubleCell(similarity));
                }
              }
            }
          } catch (MolFormatException e) {
            LOGGER.warn(new StringBuilder("Row ").append(row.getKey().getString()).append(" : ").append(e.getMessage()).toString(), e);
            // Partial cells from earlier queries are discarded so the row still has exactly one
            // missing cell per inserted column.
            cells.clear();
            for (int i = 0; i < getColumnSpecs().length; i++) {
              cells.add(DataType.getMissingCell());
            }
          } catch (LicenseException e) {
            // License errors abort the whole execution instead of blanking the row.
            throw e;
          } catch (Exception e) {
            LOGGER.warn(new StringBuilder("Row ").append(row.getKey().getString()).append(" : ").append(e.getMessage()).toString(), e);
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
  protected void saveSettingsTo(final NodeSettingsWO settings) {
    // The keys written here must match those read in loadValidatedSettingsFrom and
    // validateSettings.
    m_queryColumn.saveSettingsTo(settings);
    m_targetColumn.saveSettingsTo(settings);
    settings.addString("MCSAlgorithm", m_MCSAlgorithm);
    settings.addInt("minFragmentSize", m_minFragmentSize);
    settings.addString("MCSSearchMode", m_MCSSearchMode);
    settings.addBoolean("atomType", m_atomType);
    settings.addBoolean("exactQueryAtom", m_exactQueryAtom);
    settings.addBoolean("bondType", m_bondType);
    settings.addBoolean("exactQueryBond", m_exactQueryBond);
    settings.addBoolean("charge", m_charge);
    settings.addBoolean("isotopes", m_isotopes);
    settings.addBoolean("radical", m_radical);
    settings.addBoolean("mapNumber", m_mapNumber);
    settings.addBoolean("connected", m_connected);
    settings.addString("ringHandling", m_ringHandling);
    settings.addInt("maxConsideredRingSize", m_maxConsideredRingSize);
    settings.addBoolean("query", m_query);
    settings.addBoolean("target", m_target);
    settings.addBoolean("atomMaps", m_atomMaps);
    settings.addBoolean("substructure", m_substructure);
    settings.addBoolean("atomCount", m_atomCount);
    settings.addBoolean("bondCount", m_bondCount);
    settings.addBoolean("fragmentCount", m_fragmentCount);
    settings.addBoolean("similarity", m_similarity);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
    m_queryColumn.loadSettingsFrom(settings);
    m_targetColumn.loadSettingsFrom(settings);
    m_MCSAlgorithm = settings.getString("MCSAlgorithm");
    m_minFragmentSize = settings.getInt("minFragmentSize");
    m_MCSSearchMode = settings.getString("MCSSearchMode");
    m_atomType = settings.getBoolean("atomType");
    // Four keys (exactQueryAtom, exactQueryBond, ringHandling, maxConsideredRingSize) have
    // defaults matching the constructor, so settings lacking them still load; every other key is
    // required, and a missing one throws InvalidSettingsException.
    m_exactQueryAtom = settings.getBoolean("exactQueryAtom", false);
    m_bondType = settings.getBoolean("bondType");
    m_exactQueryBond = settings.getBoolean("exactQueryBond", false);
    m_charge = settings.getBoolean("charge");
    m_isotopes = settings.getBoolean("isotopes");
    m_radical = settings.getBoolean("radical");
    m_mapNumber = settings.getBoolean("mapNumber");
    m_connected = settings.getBoolean("connected");
    m_ringHandling = settings.getString("ringHandling", "ignore");
    m_maxConsideredRingSize = settings.getInt("maxConsideredRingSize", 8);
    m_query = settings.getBoolean("query");
    m_target = settings.getBoolean("target");
    m_atomMaps = settings.getBoolean("atomMaps");
    m_substructure = settings.getBoolean("substructure");
    m_atomCount = settings.getBoolean("atomCount");
    m_bondCount = settings.getBoolean("bondCount");
    m_fragmentCount = settings.getBoolean("fragmentCount");
    m_similarity = settings.getBoolean("similarity");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
    m_queryColumn.validateSettings(settings);
    m_targetColumn.validateSettings(settings);
    // Each getter is called only so that a missing key throws; the values are discarded, except
    // the two mode strings, which must be keys of the lookup maps.
    settings.getString("MCSAlgorithm");
    settings.getInt("minFragmentSize");
    String MCSSearchMode = settings.getString("MCSSearchMode");
    if (MCS_SEARCH_MODE.get(MCSSearchMode) == null) {
      throw new InvalidSettingsException("MCS Search Mode is invalid");
    }
    settings.getBoolean("atomType");
    settings.getBoolean("exactQueryAtom", false);
    settings.getBoolean("bondType");
    settings.getBoolean("exactQueryBond", false);
    settings.getBoolean("charge");
    settings.getBoolean("isotopes");
    settings.getBoolean("radical");
    settings.getBoolean("mapNumber");
    settings.getBoolean("connected");
    // A missing ringHandling validates as "ignore", the same default that loading uses.
    String ringHandling = settings.getString("ringHandling", "ignore");
    if (RING_HANDLING_MODE.get(ringHandling) == null) {
      throw new InvalidSettingsException("Ring Handling Mode is invalid");
    }
    settings.getInt("maxConsideredRingSize", 8);
    settings.getBoolean("query");
    settings.getBoolean("target");
    settings.getBoolean("atomMaps");
    settings.getBoolean("substructure");
    settings.getBoolean("atomCount");
    settings.getBoolean("bondCount");
    settings.getBoolean("fragmentCount");
    settings.getBoolean("similarity");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
  }
}
