/*
 * Runs a two-reactant reaction from a reaction file over pairs of molecules drawn from two input
 * tables. Rows where the reaction gave products go to the first output, and pairs that gave
 * nothing go to the second. configure and both execute variants reopen the file, take the record
 * at position m_reactions and check that it has exactly two reactants, or two products when
 * reversed; createOutSpec reads it again to size the product columns. Pairs are built either row
 * by row in step or as the full cross product, chosen through COMB_TYPES. The batch path also
 * records, in four highlight maps, which input rows produced which output rows; saveInternals and
 * loadInternals persist these maps and reset clears them, while the streaming path only pushes
 * rows.
 */
package jp.co.selnevio.cheminfo.jchem.bireactor;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.license.LicenseException;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.reaction.ReactionException;
import chemaxon.reaction.Reactor;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;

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
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.core.node.streamable.PortObjectInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of BiReactorNode.
 * 
 */
final class BiReactorNodeModel extends NodeModel {
	
    // the logger instance
	/** ロガー */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(BiReactorNodeModel.class);

    /** History ID用定数定義 */
    private static final String HISTORY_ID = "ReactorHistory";

    /** File History */
    final static StringHistory FILE_HISTORY = 
    	StringHistory.getInstance(HISTORY_ID);

    /** 第1入力ポート */
    static final int IN_PORT_0 = 0;
    
    /** 第2入力ポート */
    static final int IN_PORT_1 = 1;
    
    /** 第1出力ポート */
    static final int OUT_PORT_0 = 0;
    
    /** 第2出力ポート */
    static final int OUT_PORT_1 = 1;

    /**
     * Creates new SettingsModelStrings for Column.
     * 
     * @return SettingsModelStrings for Column.
     */
    static final SettingsModelString createStructureColumn1Model() {
        // Starts empty, and configure treats an empty value as "not chosen yet": it then fills in
        // a structure column guessed from the first input's spec.
        return new SettingsModelString("structure_column_1", "");
    }

    /**
     * Creates new SettingsModelStrings for Column.
     * 
     * @return SettingsModelStrings for Column.
     */
    static final SettingsModelString createStructureColumn2Model() {
        // Same empty default as the first column model; configure guesses this one from the second
        // input's spec.
        return new SettingsModelString("structure_column_2", "");
    }

    /** 組み合わせタイプ */
    static final Map<String, String> COMB_TYPES = 
      new LinkedHashMap<String, String>();
    static {
        // The keys are the values stored in m_combType. Both execute variants look up the mapped
        // value and compare it with "seq", so "Sequential" pairs rows in step and every other key
        // runs the cross product.
        COMB_TYPES.put("Sequential", "seq");
        COMB_TYPES.put("Combinatorial", "comb");
    }

    /** 出力タイプ */
    static final Map<String, Integer> OUTPUT_TYPES = 
      new LinkedHashMap<String, Integer>();
    static {
        // The keys are stored in m_outputType and the integers go unchanged to
        // Reactor.setResultType. The code also compares m_outputType with the literals "Product"
        // and "Reaction" to shape columns and synthesis codes, so these keys and those literals
        // have to stay in step.
        OUTPUT_TYPES.put("Product", 0);
        OUTPUT_TYPES.put("Reaction", 1);
        OUTPUT_TYPES.put("Fused reaction", 4);
    }

    /** マッピングタイプ */
    static final Map<String, Integer> MAPPING_STYLES = 
      new LinkedHashMap<String, Integer>();
    static {
        // The mapped value reaches Reactor.setOutputReactionMappingStyle only when the output type
        // is "Reaction"; for the other output types m_mappingStyle is stored but never used.
        MAPPING_STYLES.put("none", 0);
        MAPPING_STYLES.put("Changing", 1);
        MAPPING_STYLES.put("Complete", 2);
        MAPPING_STYLES.put("Matching", 3);
    }

    /** Synthesis Codeカラム名デフォルト値 */
    static final String DEFAULT_SYNTHESIS_CODE_NAME = "Synthesis Code";

    /** 反応ルールファイル */
    private String m_fileName = "";

    /** 反応ルール */
    private int m_reactions = -1;

    /** 反応性 */
    private String m_reactivity = null;

    /** 立体選択性 */
    private String m_selectivity = null;

    /** 許容性 */
    private String m_tolerance = null;

    /** 反応対象外 */
    private String m_exclude = null;

    /** 逆反応 */
    private boolean m_reverse = false;

    /** 第1分子ファイルのカラムプロパティ出力フラグ */
    private boolean m_keepProperties1 = false;
    
    /** 第2分子ファイルのカラムプロパティ出力フラグ */
    private boolean m_keepProperties2 = false;

    /** 組み合わせタイプ */
    private String m_combType = "Sequential";

    /** 出力タイプ */
    private String m_outputType = "Product";

    /** マッピングタイプ */
    private String m_mappingStyle = "none";

    /** Reaction Center Mark */
    private boolean m_reactionCenterMark = false;

    /** 反応物の比率 */
    private int[] m_ratio = { 1, 1 };

    /** 反応失敗時にも分子構造を出力 */
    private boolean m_showUnsuccessfulReactions = false;

    /** Single */
    private boolean m_single = false;

    /** Ignore Reactivity */
    private boolean m_ignoreReactivity = false;

    /** Ignore Selectivity */
    private boolean m_ignoreSelectivity = false;

    /** Ignore Tolerance */
    private boolean m_ignoreTolerance = false;

    /** 合成コードを追加 */
    private boolean m_synthesisCode = false;

    /** 反応式プロパティ */
    private String m_reactionPropertiesColumn = null;

    /** 反応物１のプロパティ */
    private String m_reactant1PropertiesColumn = null;

    /** 反応物２のプロパティ */
    private String m_reactant2PropertiesColumn = null;

    /** 合成コードカラム名 */
    private String m_synthesisCodeColumnName = DEFAULT_SYNTHESIS_CODE_NAME;

    /** 第1分子カラム */
    private final SettingsModelString m_column1 =
        createStructureColumn1Model();

    /** 第2分子カラム */
    private final SettingsModelString m_column2 =
        createStructureColumn2Model();

    /** 第1出力ポート用ハイライトハンドラ */
    private final HiLiteHandler m_outHiLiteHdl0 = new DefaultHiLiteHandler();

    /** 第2出力ポート用ハイライトハンドラ */
    private final HiLiteHandler m_outHiLiteHdl1 = new DefaultHiLiteHandler();

    /** 第1入力ポートから第1出力ポートへのハイライトトランスレータ */
    private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();

    /** 第2入力ポートから第1出力ポートへのハイライトトランスレータ */
    private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();

    /** 第1入力ポートから第2出力ポートへのハイライトトランスレータ */
    private HiLiteTranslator m_hiLiteTrans2 = new HiLiteTranslator();

    /** 第2入力ポートから第2出力ポートへのハイライトトランスレータ */
    private HiLiteTranslator m_hiLiteTrans3 = new HiLiteTranslator();

    /** ファイル名 */
    private static final String FILE_NAME = "bireactorHiLiteInternals.xml";

    /** Identifies the settings in the node settings object */
    private static final String CFGKEY_HILITE = "bireactorHiLite";

    /** Identifies the settings in the node settings object */
    private static final String CFGKEY_HILITE_0 = "bireactorHiLite0";

    /** Identifies the settings in the node settings object */
    private static final String CFGKEY_HILITE_1 = "bireactorHiLite1";

    /** Identifies the settings in the node settings object */
    private static final String CFGKEY_HILITE_2 = "bireactorHiLite2";

    /** Identifies the settings in the node settings object */
    private static final String CFGKEY_HILITE_3 = "bireactorHiLite3";

    /** class BiReactorNodeModel コンストラクタ */
    BiReactorNodeModel() {
        // Number of input ports is 2 and number of output ports is 2.
        super(2, 2);
    }

    /**
     * Reaction Engine (STREAM)
     * 
     * @param inData
     *            入力データの配列
     * @param outData1
     *            第1出力データの配列
     * @param outData2
     *            第2出力データの配列
     * @param exec
     *            Execution Context
     * @throws Exception
     *             例外
     */
    private void execute(final PortObjectInput[] inData,
            final RowOutput outData1, final RowOutput outData2,
            final ExecutionContext exec) throws Exception {
        // X-database columns data
        // メインテーブル用DataTable
        BufferedDataTable dataTable1 =
            (BufferedDataTable) inData[IN_PORT_0].getPortObject();
        // Although this is the streaming variant, both inputs are read as whole BufferedDataTables
        // through getPortObject(). getInputPortRoles declares them non-streamable, which is what
        // allows this cast and the repeated iteration of the second table in the combinatorial
        // mode.
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();

        // S-database columns data
        // セカンドテーブル用DataTable
        BufferedDataTable dataTable2 =
            (BufferedDataTable) inData[IN_PORT_1].getPortObject();
        // Used only to turn the chosen second-input structure column and property column names
        // into indexes below.
        DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

        // check file exists and has correct suffix
        CheckUtils.checkStructureSourceFile(m_fileName);

        // No reaction assigned
        if (m_reactions < 0) {
            // A negative index is the unset default. It is rejected before the file is opened, so
            // no reader is created for an unconfigured node.
            throw new InvalidSettingsException("Please set a reaction.");
        }

        // check information from rxn file
        MolImporter importer = null;
        try {
            // First pass over the file: it only validates the chosen reaction. The file is opened
            // again below to build the Reactor, so each run reads it at least twice.
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            // Every reader of this file sets query mode before reading, so each pass parses the
            // chosen record in the same way.
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            // Skips m_reactions records and converts the next one. For example, m_reactions = 2
            // skips two records and takes the third. If the file holds fewer records, the loop
            // ends with rxmol still null.
            while ((mol = importer.read()) != null) {
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                } else {
                    ++reactionsCount;
                }
            }
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }
            final int reactantCount;
            // With reverse on, the reaction is applied from the product side, so that side must
            // supply the two input molecules.
            if (m_reverse) {
                reactantCount = rxmol.getProductCount();
            } else {
                reactantCount = rxmol.getReactantCount();
            }

            // Two are required because each pair supplies one molecule from each input table, and
            // the Reactor is given exactly that two-element array.
            if (reactantCount != 2) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction does not match."
                );
            }

        } catch (final MolFormatException e) {
            // Parse and I/O failures while reading the rule file are rethrown as
            // InvalidSettingsException, keeping only the message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // An error on close is swallowed, so it cannot replace the result or the exception of
            // the try block.
            try {
                if (importer != null) {
                    importer.close();
                }
            } catch (final IOException e) {
                // 例外は捨てる
            }
        }

        // Checks if and when non existing exceptions are found start to
        // throw them
        final int[] indexes =
                new int[] { StructureColumnUtil.findStructureColumnIndex(inSpec1,
                    m_column1.getStringValue()),
                    StructureColumnUtil.findStructureColumnIndex(inSpec2,
                        m_column2.getStringValue()) };

        // Stays {0, 0} when synthesis codes are off. In that case the values are never read,
        // because every use is inside an m_synthesisCode branch.
        final int[] propertiesIndexes = new int[2];
        if (m_synthesisCode) {
            // findPropertiesColumnIndex throws on a null name or an absent column, so with
            // synthesis codes on both reactant property columns must name existing columns.
            propertiesIndexes[0] =
                    findPropertiesColumnIndex(inSpec1, m_reactant1PropertiesColumn);
            propertiesIndexes[1] =
                    findPropertiesColumnIndex(inSpec2, m_reactant2PropertiesColumn);
        }

        try {
            // Second pass: it locates the same record again and, this time, also reads the
            // synthesis schema from the reaction's own properties.
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            String schema = null;
            while ((mol = importer.read()) != null) {
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                    // schema stays null when synthesis codes are off; it is only appended inside
                    // m_synthesisCode branches, so the null is never written out.
                    if (m_synthesisCode) {
                        if (m_reactionPropertiesColumn != null) {
                            // The reaction property named by the user, converted to text, becomes
                            // the prefix of every synthesis code. If the property or the name is
                            // missing, the prefix is empty and each code starts with "(".
                            final String property =
                                    MPropHandler.convertToString(rxmol.properties(),
                                            m_reactionPropertiesColumn);
                            if (property == null) {
                                schema = "";
                            } else {
                                schema = property;
                            }
                        } else {
                            schema = "";
                        }
                    }
                    break;
                } else {
                    ++reactionsCount;
                }
            }
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }

            // set parameter to Reactor
            final Reactor reactor = new Reactor();
            reactor.setReverse(m_reverse);
            reactor.setResultType(OUTPUT_TYPES.get(m_outputType));
            // The mapping style and reaction-centre marking are applied only for the "Reaction"
            // output type; for "Product" and "Fused reaction" the Reactor keeps its own defaults.
            if (m_outputType.equals("Reaction")) {
                reactor.setOutputReactionMappingStyle(MAPPING_STYLES.get(m_mappingStyle));
                reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
            }
            reactor.setRatio(m_ratio);
            reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
            reactor.setSingle(m_single);
            // ignore rules bit flags: 1 = reactivity, 2 = selectivity, 4 = tolerance
            int norules = 0;
            if (m_ignoreReactivity) {
                norules |= 1;
            }
            if (m_ignoreSelectivity) {
                norules |= 2;
            }
            if (m_ignoreTolerance) {
                norules |= 4;
            }
            reactor.setIgnoreRules(norules);

            // Each user rule is written onto the reaction as a property only when it is non-empty.
            // A null or empty field leaves any property of that name that came from the file
            // unchanged.
            if (m_reactivity != null && m_reactivity.length() > 0) {
                rxmol.setProperty("REACTIVITY", m_reactivity);
            }
            if (m_selectivity != null && m_selectivity.length() > 0) {
                rxmol.setProperty("SELECTIVITY", m_selectivity);
            }
            if (m_tolerance != null && m_tolerance.length() > 0) {
                rxmol.setProperty("TOLERANCE", m_tolerance);
            }
            if (m_exclude != null && m_exclude.length() > 0) {
                rxmol.setProperty("EXCLUDE", m_exclude);
            }

            // rxmol reaches the Reactor after the rule properties above have been set on it.
            reactor.setReaction(rxmol);

            // Compares the mapped value, not the display name: "Sequential" pairs row i with row
            // i, and anything else pairs every first-table row with every second-table row.
            if (COMB_TYPES.get(m_combType).equals("seq")) {
                executeSeqReact(inData, exec, outData1, outData2, reactor,
                        indexes, schema, propertiesIndexes);
            } else {
                executeCombReact(inData, exec, outData1, outData2, reactor,
                        indexes, schema, propertiesIndexes);
            }
            // close the output ports
            outData1.close();
            outData2.close();
        } catch (final ReactionException e) {
            // Reactor setup and reaction errors that reach this level are reported as settings
            // errors carrying the same message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Unlike the validation pass, an IOException from this close is not caught here and
            // leaves execute.
            if (importer != null) {
                importer.close();
            }
        }
    }

    /**
     * Reaction Engine (DEFAULT)
     * 
     * @param inData
     *            入力データの配列
     * @param exec
     *            Execution Context
     * @return 出力データの配列
     * @throws Exception
     *             例外
     */
    @SuppressWarnings("deprecation")
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        // X-database columns data
        // メインテーブル用DataTable
        BufferedDataTable dataTable1 = inData[IN_PORT_0];
        // Batch variant. It validates and configures the Reactor in the same way as the streaming
        // variant, and it also fills output containers, reports progress against a precomputed
        // total and records highlight mappings.
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();

        // S-database columns data
        // セカンドテーブル用DataTable
        BufferedDataTable dataTable2 = inData[IN_PORT_1];
        DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

        // check file exists and has correct suffix
        CheckUtils.checkStructureSourceFile(m_fileName);

        // No reaction assigned
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }

        // check information from rxn file
        MolImporter importer = null;
        try {
            // The file is validated here even though configure already did it, so a file that
            // changed or vanished after configure still fails with a settings error.
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            while ((mol = importer.read()) != null) {
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                } else {
                    ++reactionsCount;
                }
            }
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }
            final int reactantCount;
            if (m_reverse) {
                reactantCount = rxmol.getProductCount();
            } else {
                reactantCount = rxmol.getReactantCount();
            }

            // Same two-reactant rule as in configure: both pairing modes always hand exactly one
            // molecule from each input to the Reactor.
            if (reactantCount != 2) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction does not match."
                );
            }

        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (importer != null) {
                    importer.close();
                }
            } catch (final IOException e) {
                // 例外は捨てる
            }
        }

        // Checks if and when non existing exceptions are found start to
        // throw them
        final int[] indexes =
                new int[] { StructureColumnUtil.findStructureColumnIndex(inSpec1,
                    m_column1.getStringValue()),
                    StructureColumnUtil.findStructureColumnIndex(inSpec2,
                        m_column2.getStringValue()) };

        // Resolved before any output is written, so a missing property column fails the run before
        // any container is created.
        final int[] propertiesIndexes = new int[2];
        if (m_synthesisCode) {
            propertiesIndexes[0] =
                    findPropertiesColumnIndex(inSpec1, m_reactant1PropertiesColumn);
            propertiesIndexes[1] =
                    findPropertiesColumnIndex(inSpec2, m_reactant2PropertiesColumn);
        }

        // The specs are rebuilt from the current input specs and settings instead of reusing
        // configure's result. Each createOutSpec call opens the reaction file once more.
        final DataTableSpec outSpec1 =
                createOutSpec(inSpec1, inSpec2, true);
        // The first container takes reacted rows, with copied input cells followed by product and
        // code cells. The second container, built with isReacted false, takes only the copied
        // input cells of pairs that gave no product.
        final BufferedDataContainer container1 = exec.createDataContainer(outSpec1);

        final DataTableSpec outSpec2 =
                createOutSpec(inSpec1, inSpec2, false);
        final BufferedDataContainer container2 = exec.createDataContainer(outSpec2);

        try {
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            String schema = null;
            while ((mol = importer.read()) != null) {
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                    if (m_synthesisCode) {
                        if (m_reactionPropertiesColumn != null) {
                            final String property =
                                    MPropHandler.convertToString(rxmol.properties(),
                                            m_reactionPropertiesColumn);
                            if (property == null) {
                                schema = "";
                            } else {
                                schema = property;
                            }
                        } else {
                            schema = "";
                        }
                    }
                    break;
                } else {
                    ++reactionsCount;
                }
            }
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }

            // set parameter to Reactor
            final Reactor reactor = new Reactor();
            reactor.setReverse(m_reverse);
            reactor.setResultType(OUTPUT_TYPES.get(m_outputType));
            if (m_outputType.equals("Reaction")) {
                reactor.setOutputReactionMappingStyle(MAPPING_STYLES.get(m_mappingStyle));
                reactor.setReactionCenterMarkEnabled(m_reactionCenterMark);
            }
            reactor.setRatio(m_ratio);
            reactor.setShowUnsuccessfulReactions(m_showUnsuccessfulReactions);
            reactor.setSingle(m_single);
            // ignore rules bit flags: 1 = reactivity, 2 = selectivity, 4 = tolerance
            int norules = 0;
            if (m_ignoreReactivity) {
                norules |= 1;
            }
            if (m_ignoreSelectivity) {
                norules |= 2;
            }
            if (m_ignoreTolerance) {
                norules |= 4;
            }
            reactor.setIgnoreRules(norules);

            if (m_reactivity != null && m_reactivity.length() > 0) {
                rxmol.setProperty("REACTIVITY", m_reactivity);
            }
            if (m_selectivity != null && m_selectivity.length() > 0) {
                rxmol.setProperty("SELECTIVITY", m_selectivity);
            }
            if (m_tolerance != null && m_tolerance.length() > 0) {
                rxmol.setProperty("TOLERANCE", m_tolerance);
            }
            if (m_exclude != null && m_exclude.length() > 0) {
                rxmol.setProperty("EXCLUDE", m_exclude);
            }

            reactor.setReaction(rxmol);

            // Highlight maps from input row key to output row keys: maps 0 and 1 link the first
            // and second input to the first output, and maps 2 and 3 link them to the second
            // output. One input row can map to many output rows.
            final Map<RowKey, Set<RowKey>> transMap0 =
                    new LinkedHashMap<RowKey, Set<RowKey>>();
            final Map<RowKey, Set<RowKey>> transMap1 =
                    new LinkedHashMap<RowKey, Set<RowKey>>();
            final Map<RowKey, Set<RowKey>> transMap2 =
                    new LinkedHashMap<RowKey, Set<RowKey>>();
            final Map<RowKey, Set<RowKey>> transMap3 =
                    new LinkedHashMap<RowKey, Set<RowKey>>();

            // A full extra scan of both tables that counts non-missing structure cells. The counts
            // are used only as the progress denominator.
            final int[] rowCounts = new int[indexes.length];
            for (int i = 0; i < indexes.length; ++i) {
                for (final DataRow row : inData[i]) {
                    final DataCell cell = row.getCell(indexes[i]);
                    if (!cell.isMissing()) {
                        ++rowCounts[i];
                    }
                }
            }

            if (COMB_TYPES.get(m_combType).equals("seq")) {
                // Sequential pairing can yield at most the smaller count; for example, 5 and 3
                // valid structures give 3. A zero total means every pair is skipped as missing, so
                // setProgress is never reached with it.
                int rowCount = rowCounts[0];
                for (int i = 1; i < rowCounts.length; ++i) {
                    rowCount = Math.min(rowCount, rowCounts[i]);
                }
                executeSeqReact(inData, exec, container1, container2,
                        reactor, rowCount, indexes, schema, propertiesIndexes,
                        transMap0, transMap1, transMap2, transMap3);
            } else {
                // The cross product multiplies the counts; for example, 5 and 3 valid structures
                // give 15 pairs, which is exactly how many pairs the combinatorial loop processes.
                int rowCount = rowCounts[0];
                for (int i = 1; i < rowCounts.length; ++i) {
                    rowCount = rowCount * rowCounts[i];
                }
                executeCombReact(inData, exec, container1, container2,
                        reactor, rowCount, indexes, schema, propertiesIndexes,
                        transMap0, transMap1, transMap2, transMap3);
            }

            // close the output ports
            container1.close();
            // Both containers are closed before their tables are taken, and getTable is only
            // called after close.
            container2.close();

            // The mappers are installed only after both containers have been filled. Until then
            // the translators keep whatever reset or loadInternals left in them.
            m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
            m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
            m_hiLiteTrans2.setMapper(new DefaultHiLiteMapper(transMap2));
            m_hiLiteTrans3.setMapper(new DefaultHiLiteMapper(transMap3));

            // The result order matches the port constants: reacted rows first, unreacted pairs
            // second.
            return new BufferedDataTable[] { container1.getTable(),
                    container2.getTable() };
        } catch (final ReactionException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            if (importer != null) {
                // As in the streaming variant, an IOException from this close propagates out of
                // execute.
                importer.close();
            }
        }
    }



    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // Even if you don't have an internal state in your model, you still need to
        // clear resources that might have been created in the execute() method.
        if (m_hiLiteTrans0 != null) {
            // Clearing each mapper drops the row-key links of the last run. The translators
            // themselves and their links to the output handlers stay in place for the next
            // execute.
            m_hiLiteTrans0.setMapper(null);
        }
        if (m_hiLiteTrans1 != null) {
            m_hiLiteTrans1.setMapper(null);
        }
        if (m_hiLiteTrans2 != null) {
            m_hiLiteTrans2.setMapper(null);
        }
        if (m_hiLiteTrans3 != null) {
            m_hiLiteTrans3.setMapper(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(
            final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        final LicenseManager license = LicenseManager.getInstance();
        // The license is checked before any file access, so a missing license stops configure
        // first.
        license.validate("Reactor Category");

        // check file exists and has correct suffix
        CheckUtils.checkStructureSourceFile(m_fileName);

        // No reaction assigned
        if (m_reactions < 0) {
            throw new InvalidSettingsException("Please set a reaction.");
        }

        // check information from rxn file
        MolImporter importer = null;
        try {
            // configure repeats the full reaction validation, so a bad file name, a missing record
            // or a reaction without exactly two reactants is reported at configure time.
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            while ((mol = importer.read()) != null) {
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                } else {
                    ++reactionsCount;
                }
            }
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }
            final int reactantCount;
            if (m_reverse) {
                reactantCount = rxmol.getProductCount();
            } else {
                reactantCount = rxmol.getReactantCount();
            }

            if (reactantCount != 2) {
                throw new InvalidSettingsException(
                        "Number of reactant count from reaction does not match."
                );
            }

        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (importer != null) {
                    importer.close();
                }
            } catch (final IOException e) {
                // 例外は捨てる
            }
        }

        // If user hasn't selected a structure column yet, select a default one
        // automatically (the last structure column in the list)
        if (m_column1.getStringValue().length() == 0) {
            // Scans every column and keeps the last structure column it sees. isAmbiguous becomes
            // true after the first match, so a warning appears only when a later column overwrites
            // the choice. With structure columns A then B, B is chosen and the warning names B;
            // with only A, there is no warning.
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column1.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '"
                                + m_column1.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        // Same guessing for the second input; the chosen name is stored in the settings model and
        // saved with the node.
        if (m_column2.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[1]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column2.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '"
                                + m_column2.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // The returned indexes are discarded, so these calls count here only for any exception
        // they raise on the chosen names.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column1.getStringValue());
        StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_column2.getStringValue());

        // With synthesis codes on, configure fails until both reactant property columns are set
        // and present in their inputs.
        if (m_synthesisCode) {
            findPropertiesColumnIndex(inSpecs[0], m_reactant1PropertiesColumn);
            findPropertiesColumnIndex(inSpecs[1], m_reactant2PropertiesColumn);
        }

        final DataTableSpec outSpec1 =
                createOutSpec(inSpecs[0], inSpecs[1], true);
        final DataTableSpec outSpec2 =
                createOutSpec(inSpecs[0], inSpecs[1], false);
        // Both specs are built from the same two input specs; only the first gets product and
        // synthesis-code columns.
        return new DataTableSpec[] { outSpec1, outSpec2 };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputPortRole[] getInputPortRoles() {
        // Both inputs are non-distributed and non-streamable, so each arrives as a complete table.
        // The streaming execute depends on this when it casts getPortObject() to BufferedDataTable
        // and iterates the second table once for each first-table row.
        final InputPortRole in1 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE; 
        final InputPortRole in2 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
        return new InputPortRole[] { in1, in2 };
    }

    /**
     * Gets outport roles
     * @return outport roles
     */
    @Override
    public OutputPortRole[] getOutputPortRoles() {
        // Both outputs are streamed but not distributed, so a single operator pushes every row and
        // the row-key counters stay unique within each output.
        final OutputPortRole out1 = OutputPortRole.NONDISTRIBUTED; 
        final OutputPortRole out2 = OutputPortRole.NONDISTRIBUTED;
        return new OutputPortRole[] { out1, out2};
    }

    /**
     * 指定されたカラムのインデックスを取得する。<br>
     * 入力テーブルのstructureカラム以外のカラムを探す時に使用する。
     * 
     * @param spec
     *            テーブルスペック
     * @param column
     *            カラム名
     * @return 指定されたカラムのインデックス
     * @throws InvalidSettingsException 
     */
    private int findPropertiesColumnIndex(final DataTableSpec spec,
            final String column) throws InvalidSettingsException {
        // A null name means the user never picked a property column; the exception stops configure
        // or execute with a prompt to configure.
        if (column == null) {
            throw new InvalidSettingsException("Not configured yet");
        }
        // DataTableSpec.findColumnIndex gives a negative index for an absent name, which is turned
        // into an exception, so any value this method returns is non-negative.
        int columnIndex = spec.findColumnIndex(column);
        if (columnIndex < 0) {
            throw new InvalidSettingsException("No such column in input table: " + column);
        }
        return columnIndex;
    }

    /**
     * create output spec.
     * 
     * @param spec0
     *            入力テーブルのスペック0
     * @param spec1
     *            入力テーブルのスペック1
     * @param isReacted
     *            反応するかどうか(True:反応させる, False:反応させない)
     * @return 出力テーブルのスペック
     * @throws InvalidSettingsException
     *             反応が見つからない場合や反応ファイルの読み込みに失敗した場合に発生する。
     */
    private DataTableSpec createOutSpec(final DataTableSpec spec0,
            final DataTableSpec spec1, final boolean isReacted)
                    throws InvalidSettingsException {

        // check information from rxn file
        MolImporter importer = null;
        // The reaction is read here only to count the molecules on its result side, which fixes
        // how many product columns the first output gets in "Product" mode.
        try {
            importer = new MolImporter(FileUtil.openInputStream(m_fileName));
            importer.setQueryMode(true);

            int reactionsCount = 0;
            Molecule mol = null;
            RxnMolecule rxmol = null;
            while ((mol = importer.read()) != null) {
                if (m_reactions == reactionsCount) {
                    rxmol = RxnMolecule.getReaction(mol);
                    break;
                } else {
                    ++reactionsCount;
                }
            }
            if (rxmol == null) {
                throw new InvalidSettingsException("No reaction specified.");
            }

            final List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
            final List<String> columnNames = new ArrayList<String>();
            final List<DataType> columnTypes = new ArrayList<DataType>();

            // 第1入力テーブルのカラムの振り分け
            for (final DataColumnSpec cspec : spec0) {
                final String fieldName = cspec.getName();
                if (m_keepProperties1) {
                    // Each name is made unique against those already added. A second-input column
                    // that shares a first-input name becomes, for example, "Mol (#1)".
                    columnNames.add(getUniqueColumnName(columnNames, fieldName));
                    columnTypes.add(cspec.getType());
                } else {
                    if (fieldName.equals(m_column1.getStringValue())) {
                        columnNames.add(getUniqueColumnName(columnNames, fieldName));
                        columnTypes.add(cspec.getType());
                    }
                }
            }
            // Holds because every branch adds one name and one type together.
            assert columnNames.size() == columnTypes.size();
            // 第2入力テーブルのカラムの振り分け
            for (final DataColumnSpec cspec : spec1) {
                final String fieldName = cspec.getName();
                if (m_keepProperties2) {
                    columnNames.add(getUniqueColumnName(columnNames, fieldName));
                    columnTypes.add(cspec.getType());
                } else {
                    if (fieldName.equals(m_column2.getStringValue())) {
                        columnNames.add(getUniqueColumnName(columnNames, fieldName));
                        columnTypes.add(cspec.getType());
                    }
                }
            }
            assert columnNames.size() == columnTypes.size();

            // The names and types are paired by position to build the copied-column specs, before
            // any result column is appended.
            for (int i = 0; i < columnNames.size(); ++i) {
                outColSpecs.add(new DataColumnSpecCreator(columnNames.get(i),
                        columnTypes.get(i)).createSpec());
            }

            // Only the reacted output gets result columns. The unreacted output spec is just the
            // copied input columns, matching the rows built for it.
            if (isReacted) {
                // One molecule column per product, each followed by its code column when codes are
                // enabled, which matches the order in which the execute methods add cells. With
                // two products and codes on: "Product molecule1", "Synthesis Code1", "Product
                // molecule2", "Synthesis Code2".
                if (m_outputType.equals("Product")) {
                    final int productCount;
                    if (m_reverse) {
                        productCount =  rxmol.getReactantCount();
                    } else {
                        productCount =  rxmol.getProductCount();
                    }
                    for (int i = 0; i < productCount; ++i) {
                        final int count = i + 1;
                        // Result column names are checked only against the copied input names;
                        // they are never added to columnNames.
                        String columnName = "Product molecule" + count;
                        outColSpecs.add(new DataColumnSpecCreator(
                                getUniqueColumnName(columnNames, columnName),
                                MrvAdapterCell.RAW_TYPE).createSpec());
                        if (m_synthesisCode) {
                            columnName = m_synthesisCodeColumnName + count;
                            outColSpecs.add(new DataColumnSpecCreator(
                                    getUniqueColumnName(columnNames, columnName),
                                    StringCell.TYPE).createSpec());
                        }
                    }
                } else {
                    // The "Reaction" and "Fused reaction" output types get a single molecule
                    // column, plus one code column without a number suffix when codes are on.
                    String columnName = "Reaction";
                    outColSpecs.add(new DataColumnSpecCreator(
                            getUniqueColumnName(columnNames, columnName),
                            MrvAdapterCell.RAW_TYPE).createSpec());
                    if (m_synthesisCode) {
                        columnName = m_synthesisCodeColumnName;
                        outColSpecs.add(new DataColumnSpecCreator(
                                getUniqueColumnName(columnNames, columnName),
                                StringCell.TYPE).createSpec());
                    }
                }
            }

            final DataTableSpec outSpec = new DataTableSpec(outColSpecs
                    .toArray(new DataColumnSpec[outColSpecs.size()]));

            return outSpec;

        } catch (final MolFormatException e) {
            // File problems met while building a spec surface as settings errors, so configure
            // reports them like any other misconfiguration.
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            try {
                if (importer != null) {
                    importer.close();
                }
            } catch (final IOException e) {
                // 例外は捨てる
            }
        }
    }

    /**
     * Returns a unique column name for a given suggestion. If suggestion is not
     * yet contained in <code>columnNames</code>, suggestion is returned. If it
     * is already contained, a unique column name is generated
     * 
     * @param columnNames
     *            a list of column names that already exist, must not be null
     * @param suggestion
     *            a suggested column name, must not be null
     * @return a unique column name
     */
    private String getUniqueColumnName(
            final List<String> columnNames, final String suggestion) {
        // An explicit null check, because contains(null) could succeed on a list holding null and
        // a null name would then be returned.
        if (suggestion == null) {
            throw new NullPointerException("Column name must not be null.");
        }
        int uniquifier = 1;
        String result = suggestion;
        // Tries the suggestion, then "name (#1)", "name (#2)" and so on. With "X" and "X (#1)"
        // taken, the result is "X (#2)". The list itself is not modified.
        while (columnNames.contains(result)) {
            result = suggestion + " (#" + uniquifier + ")";
            uniquifier++;
        }
        return result;
    }

    /**
     * 直列反応実行（DEFAULT）
     * 
     * @param inData
     *            入力データの配列
     * @param exec
     *            Execution Context
     * @param container1
     *            出力データコンテナ1
     * @param container2
     *            出力データコンテナ2
     * @param reactor
     *            Reactor
     * @param rowCount
     *            行数
     * @param indexes
     *            インデックス
     * @param schema
     *            合成スキーマ
     * @param propertiesIndexes
     *            プロパティインデックス
     * @param transMap0
     *            ハイライト変換マップ０
     * @param transMap1
     *            ハイライト変換マップ１
     * @param transMap2
     *            ハイライト変換マップ２
     * @param transMap3
     *            ハイライト変換マップ３
     * @throws Exception 例外
     */
    private void executeSeqReact(final BufferedDataTable[] inData,
            final ExecutionContext exec, final BufferedDataContainer container1,
            final BufferedDataContainer container2, final Reactor reactor, final int rowCount,
            final int[] indexes, final String schema, final int[] propertiesIndexes,
            final Map<RowKey, Set<RowKey>> transMap0, final Map<RowKey, Set<RowKey>> transMap1,
            final Map<RowKey, Set<RowKey>> transMap2, final Map<RowKey, Set<RowKey>> transMap3)
                    throws Exception {
        // counters[0] numbers rows of the first output and counters[1] rows of the second, each
        // from zero. counters[2] counts processed pairs for progress. Output row keys come from
        // these counters, not from the input keys.
        final int[] counters = new int[3];

        final BufferedDataTable dataTable1 = inData[0];
        final BufferedDataTable dataTable2 = inData[1];
        final CloseableRowIterator iterator = dataTable1.iterator();
        final CloseableRowIterator iterator1 = dataTable2.iterator();
        try {
        // Pairs row i of the first table with row i of the second. The loop stops at the end of
        // the shorter table, so any extra rows of the longer table produce nothing.
        while (iterator.hasNext() && iterator1.hasNext()){
            final DataRow[] row = new DataRow[] { iterator.next(), iterator1.next() };
            final DataCell[] structureCells = new DataCell[indexes.length];
            boolean isMissingCells = false;
            for (int i = 0; i < indexes.length; ++i) {
                structureCells[i] = row[i].getCell(indexes[i]);
                // A missing structure on either side skips the pair entirely: no output row, no
                // mapping and no increase of counters[2].
                if (structureCells[i].isMissing()) {
                    isMissingCells = true;
                    break;
                }
            }

            if (isMissingCells) {
                continue;
            }

            try {
                final Molecule[] mols = new Molecule[structureCells.length];
                for (int i = 0; i < structureCells.length; ++i) {
                    mols[i] = MoleculeFactory.create(structureCells[i], 0);
                }

                // Replaces the reactants on the shared Reactor for this pair. react() is then
                // called until it returns null, and each call yields one product set.
                reactor.setReactants(mols);

                int productListIndex = 0;
                Molecule[] products = null;
                boolean isReacted = false;
                // Each product set becomes one output row. productListIndex counts sets from 1 for
                // this pair, and productIndex counts molecules within a set from 1.
                while ((products = reactor.react()) != null) {
                    ++productListIndex;
                    // Create DataCells and DataRows
                    int productIndex = 0;
                    // Create DataCells and DataRows
                    isReacted = true;
                    final List<DataCell> cells = new ArrayList<DataCell>();
                    for (int i = 0; i < products.length; ++i) {
                        cells.add(MrvCellFactory.createAdapterCell(products[i]));
                        // Code layout: schema(left, right):set, followed by /product only in
                        // "Product" mode. left and right are the reactant property cells, or the
                        // row keys when an index is negative. With schema "S", properties "A" and
                        // "B", second set and first product, the code is "S(A, B):2/1".
                        if (m_synthesisCode) {
                            ++productIndex;
                            final StringBuilder synthesisCode = new StringBuilder();
                            synthesisCode.append(schema);
                            synthesisCode.append("(");
                            if (propertiesIndexes[0] < 0) {
                                synthesisCode.append(row[0].getKey().getString());
                            } else {
                                // The cell is appended through its string form.
                                synthesisCode.append(row[0].getCell(propertiesIndexes[0]));
                            }
                            synthesisCode.append(", ");
                            if (propertiesIndexes[1] < 0) {
                                synthesisCode.append(row[1].getKey().getString());
                            } else {
                                synthesisCode.append(row[1].getCell(propertiesIndexes[1]));
                            }
                            synthesisCode.append("):");
                            synthesisCode.append(productListIndex);
                            if (m_outputType.equals("Product")) {
                                synthesisCode.append("/");
                                synthesisCode.append(productIndex);
                            }
                            cells.add(new StringCell(synthesisCode.toString()));
                        }
                    }
                    // Sequential with result
                    RowKey rowId = RowKey.createRowKey(counters[0]);
                    final List<DataCell> tmpCells = new ArrayList<DataCell>();
                    // Copies cells with the same selection and order that createOutSpec used for
                    // the input columns, so the row matches the first output's spec.
                    for (int i = 0; i < row[0].getNumCells(); ++i) {
                        if (m_keepProperties1) { // 全ての列をコピーする
                            tmpCells.add(row[0].getCell(i));
                        } else { // 反応分子の元データのみコピーする
                            if (i == indexes[0]) {
                                tmpCells.add(row[0].getCell(i));
                            }
                        }
                    }
                    for (int i = 0; i < row[1].getNumCells(); ++i) {
                        if (m_keepProperties2) { // 全ての列をコピーする
                            tmpCells.add(row[1].getCell(i));
                        } else {
                            if (i == indexes[1]) {
                                tmpCells.add(row[1].getCell(i));
                            }
                        }
                    }
                    final DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                    final DataRow rstRow = new DefaultRow(rowId, cells);
                    // The copied input cells come first and the product and code cells after them,
                    // both parts built with the same rowId.
                    final DataRow allRow = new JoinedRow(tmpRow, rstRow);
                    // push the row to first outport
                    container1.addRowToTable(allRow);
                    // Links the input key to each output row it produced, so highlighting a
                    // first-input row highlights every product row of every pair it took part in.
                    if (transMap0.containsKey(row[0].getKey())) {
                        transMap0.get(row[0].getKey()).add(allRow.getKey());
                    } else {
                        final Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap0.put(row[0].getKey(), set);
                    }
                    // The same link for the second input. In sequential mode each second-input row
                    // belongs to one pair only, but it can still map to several product rows.
                    if (transMap1.containsKey(row[1].getKey())) {
                        transMap1.get(row[1].getKey()).add(allRow.getKey());
                    } else {
                        final Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap1.put(row[1].getKey(), set);
                    }
                    // The pre-increment makes the message show a 1-based count while the counter
                    // then holds the key for the next row.
                    exec.setMessage("Processing row nr. " + (++counters[0]));
                }
                // Only pairs for which react() returned null on its first call reach the second
                // output. A pair with any product set never appears there.
                if (!isReacted) {
                    // Sequential without result
                    RowKey rowId = RowKey.createRowKey(counters[1]);
                    final List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row[0].getNumCells(); ++i) {
                        if (m_keepProperties1) { // 全ての列をコピーする
                            tmpCells.add(row[0].getCell(i));
                        } else {
                            if (i == indexes[0]) {
                                tmpCells.add(row[0].getCell(i));
                            }
                        }
                    }
                    for (int i = 0; i < row[1].getNumCells(); ++i) {
                        if (m_keepProperties2) { // 全ての列をコピーする
                            tmpCells.add(row[1].getCell(i));
                        } else {
                            if (i == indexes[1]) {
                                tmpCells.add(row[1].getCell(i));
                            }
                        }
                    }
                    // No result cells are added, which matches the second output spec built with
                    // isReacted false.
                    final DataRow allRow = new DefaultRow(rowId, tmpCells);
                    // push the row to second outport
                    container2.addRowToTable(allRow);
                    // Maps 2 and 3 link input rows to unreacted output rows, in parallel with maps
                    // 0 and 1 for reacted rows.
                    if (transMap2.containsKey(row[0].getKey())) {
                        transMap2.get(row[0].getKey()).add(allRow.getKey());
                    } else {
                        final Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap2.put(row[0].getKey(), set);
                    }
                    if (transMap3.containsKey(row[1].getKey())) {
                        transMap3.get(row[1].getKey()).add(allRow.getKey());
                    } else {
                        final Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap3.put(row[1].getKey(), set);
                    }
                    exec.setMessage("Processing row nr. " + (++counters[1]));
                }
                // check if the execution monitor was canceled
                exec.setProgress((double) counters[2] / rowCount);
                exec.checkCanceled();
            } catch (final MolFormatException e) {
                // A parse or reaction failure for one pair is logged with both row keys, the pair
                // is dropped and the loop goes on with the next pair.
                LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString()
                        + " : " + e.getMessage(), e);
            } catch (final ReactionException e) {
                LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString()
                        + " : " + e.getMessage(), e);
            } catch (final CanceledExecutionException e) {
                // Cancellation and license errors are rethrown, so they end the whole run instead
                // of being logged per pair.
                throw e;
            } catch (final LicenseException e) {
                throw e;
            } catch (final Exception e) {
                // Any other exception is logged and the pair dropped, like parse errors; only the
                // two rethrown types stop the loop.
                LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString()
                        + " : " + e.getMessage(), e);
            }
            // Counts every pair that was not skipped as missing, including pairs that failed and
            // were logged.
            counters[2]++;
        }
        } finally {
            // Both iterators are closed in finally, so they are released on cancellation or on a
            // rethrown error as well.
            iterator.close();
            iterator1.close();
        }
    }

    /**
     * 組み合わせ反応実行（DEFAULT）
     * 
     * @param inData
     *            入力データの配列
     * @param exec
     *            Execution Context
     * @param container1
     *            出力データコンテナ1
     * @param container2
     *            出力データコンテナ2
     * @param reactor
     *            Reactor
     * @param rowCount
     *            行数
     * @param indexes
     *            インデックス
     * @param schema
     *            合成スキーマ
     * @param propertiesIndexes
     *            プロパティインデックス
     * @param transMap0
     *            ハイライト変換マップ０
     * @param transMap1
     *            ハイライト変換マップ１
     * @param transMap2
     *            ハイライト変換マップ２
     * @param transMap3
     *            ハイライト変換マップ３
     * @throws Exception 例外
     */
    private void executeCombReact(final BufferedDataTable[] inData,
            final ExecutionContext exec, final BufferedDataContainer container1,
            final BufferedDataContainer container2, final Reactor reactor, final int rowCount,
            final int[] indexes, final String schema, final int[] propertiesIndexes,
            final Map<RowKey, Set<RowKey>> transMap0, final Map<RowKey, Set<RowKey>> transMap1,
            final Map<RowKey, Set<RowKey>> transMap2, final Map<RowKey, Set<RowKey>> transMap3)
                    throws Exception {

        // Nested loops: every non-missing first-table row meets every non-missing second-table
        // row, giving m × n pairs. The second table is iterated afresh for each outer row.
        final int[] counters = new int[3];

        // Reused across iterations: slot 0 is fixed for the whole inner loop and slot 1 is
        // overwritten for each inner row.
        final DataCell[] structureCells = new DataCell[2];

        final BufferedDataTable dataTable1 = inData[0];
        final BufferedDataTable dataTable2 = inData[1];

        for (final DataRow row0 : dataTable1) {
            // An outer row with a missing structure is skipped before the second table is scanned,
            // so it costs no inner iterations.
            structureCells[0] = row0.getCell(indexes[0]);
            // skip rows with missing structure
            if (structureCells[0].isMissing()) {
                continue;
            }
            for (final DataRow row1 : dataTable2) {
                // A missing inner structure skips only that pair; the outer row keeps pairing with
                // the remaining inner rows.
                structureCells[1] = row1.getCell(indexes[1]);
                // skip rows with missing structure
                if (structureCells[1].isMissing()) {
                    continue;
                }
                try {
                    final Molecule[] mols = new Molecule[structureCells.length];
                    for (int i = 0; i < structureCells.length; ++i) {
                        mols[i] = MoleculeFactory.create(structureCells[i], 0);
                    }

                    // The same Reactor is reused for every combination, and only its reactants
                    // change here.
                    reactor.setReactants(mols);

                    int productListIndex = 0;
                    Molecule[] products = null;
                    boolean isReacted = false;
                    // Each product set from this pair becomes one row, in the order react()
                    // returns it.
                    while ((products = reactor.react()) != null) {
                        ++productListIndex;
                        // Create DataCells and DataRows
                        int productIndex = 0;
                        // Create DataCells and DataRows
                        isReacted = true;
                        final List<DataCell> cells = new ArrayList<DataCell>();
                        for (int i = 0; i < products.length; ++i) {
                            cells.add(MrvCellFactory.createAdapterCell(products[i]));
                            // Codes use the same schema(left, right):set[/product] layout as
                            // sequential mode, so codes from the two modes are directly
                            // comparable.
                            if (m_synthesisCode) {
                                ++productIndex;
                                final StringBuilder synthesisCode = new StringBuilder();
                                synthesisCode.append(schema);
                                synthesisCode.append("(");
                                if (propertiesIndexes[0] < 0) {
                                    synthesisCode.append(row0.getKey().getString());
                                } else {
                                    synthesisCode.append(row0.getCell(propertiesIndexes[0]));
                                }
                                synthesisCode.append(", ");
                                if (propertiesIndexes[1] < 0) {
                                    synthesisCode.append(row1.getKey().getString());
                                } else {
                                    synthesisCode.append(row1.getCell(propertiesIndexes[1]));
                                }
                                synthesisCode.append("):");
                                synthesisCode.append(productListIndex);
                                if (m_outputType.equals("Product")) {
                                    synthesisCode.append("/");
                                    synthesisCode.append(productIndex);
                                }
                                cells.add(new StringCell(synthesisCode.toString()));
                            }
                        }
                        // Key numbering continues across all combinations, so keys stay unique
                        // across the whole first output.
                        RowKey rowId = RowKey.createRowKey(counters[0]);
                        final List<DataCell> tmpCells = new ArrayList<DataCell>();
                        for (int i = 0; i < row0.getNumCells(); ++i) {
                            if (m_keepProperties1) {
                                tmpCells.add(row0.getCell(i));
                            } else {
                                if (i == indexes[0]) {
                                    tmpCells.add(row0.getCell(i));
                                }
                            }
                        }
                        for (int i = 0; i < row1.getNumCells(); ++i) {
                            if (m_keepProperties2) {
                                tmpCells.add(row1.getCell(i));
                            } else {
                                if (i == indexes[1]) {
                                    tmpCells.add(row1.getCell(i));
                                }
                            }
                        }
                        final DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                        final DataRow rstRow = new DefaultRow(rowId, cells);
                        final DataRow allRow = new JoinedRow(tmpRow, rstRow);
                        // push the row to first outport
                        container1.addRowToTable(allRow);
                        // In combinatorial mode one first-input row takes part in many pairs, so
                        // its set here collects product rows from all of them.
                        if (transMap0.containsKey(row0.getKey())) {
                            transMap0.get(row0.getKey()).add(allRow.getKey());
                        } else {
                            final Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());
                            transMap0.put(row0.getKey(), set);
                        }
                        if (transMap1.containsKey(row1.getKey())) {
                            transMap1.get(row1.getKey()).add(allRow.getKey());
                        } else {
                            final Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());
                            transMap1.put(row1.getKey(), set);
                        }
                        exec.setMessage("Processing row nr. " + (++counters[0]));
                    }
                    // A combination reaches the second output only when react() gave no product
                    // set at all for it.
                    if (!isReacted) {
                        RowKey rowId = RowKey.createRowKey(counters[1]);
                        final List<DataCell> tmpCells = new ArrayList<DataCell>();
                        for (int i = 0; i < row0.getNumCells(); ++i) {
                            if (m_keepProperties1) {
                                tmpCells.add(row0.getCell(i));
                            } else {
                                if (i == indexes[0]) {
                                    tmpCells.add(row0.getCell(i));
                                }
                            }
                        }
                        for (int i = 0; i < row1.getNumCells(); ++i) {
                            if (m_keepProperties2) {
                                tmpCells.add(row1.getCell(i));
                            } else {
                                if (i == indexes[1]) {
                                    tmpCells.add(row1.getCell(i));
                                }
                            }
                        }
                        DataRow allRow = new DefaultRow(rowId, tmpCells);
                        // push the row to second outport
                        container2.addRowToTable(allRow);
                        if (transMap2.containsKey(row0.getKey())) {
                            transMap2.get(row0.getKey()).add(allRow.getKey());
                        } else {
                            final Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());
                            transMap2.put(row0.getKey(), set);
                        }
                        if (transMap3.containsKey(row1.getKey())) {
                            transMap3.get(row1.getKey()).add(allRow.getKey());
                        } else {
                            final Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());
                            transMap3.put(row1.getKey(), set);
                        }
                        exec.setMessage("Processing row nr. " + (++counters[1]));
                    }
                    // check if the execution monitor was canceled
                    exec.setProgress((double) counters[2] / rowCount);
                    exec.checkCanceled();
                } catch (final MolFormatException e) {
                    LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString()
                            + " : " + e.getMessage(), e);
                } catch (final ReactionException e) {
                    LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString()
                            + " : " + e.getMessage(), e);
                } catch (final CanceledExecutionException e) {
                    // Rethrown, so cancellation and license failures leave both loops at once.
                    throw e;
                } catch (final LicenseException e) {
                    throw e;
                } catch (final Exception e) {
                    LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString()
                            + " : " + e.getMessage(), e);
                }
                // Counted after the try, so a combination that failed and was logged still
                // advances progress.
                counters[2]++;
            }
        }

    }

    /**
     * 直列反応実行（STREAM）
     * 
     * @param inData
     *            入力データの配列
     * @param exec
     *            Execution Context
     * @param outData1
     *            第1出力データの配列
     * @param outData2
     *            第2出力データの配列
     * @param reactor
     *            Reactor
     * @param indexes
     *            インデックス
     * @param schema
     *            合成スキーマ
     * @param propertiesIndexes
     *            プロパティインデックス
     * @throws Exception 例外
     */
    private void executeSeqReact(
            final PortObjectInput[] inData, final ExecutionContext exec,
            final RowOutput outData1, final RowOutput outData2, final Reactor reactor,
            final int[] indexes, final String schema, final int[] propertiesIndexes)
                    throws Exception {
        // Only row-numbering counters: this streaming path reports no progress, checks only for
        // cancellation and records no highlight mappings.
        final int[] counters = new int[2];

        final BufferedDataTable dataTable1 =
            (BufferedDataTable) inData[IN_PORT_0].getPortObject();
        final BufferedDataTable dataTable2 =
            (BufferedDataTable) inData[IN_PORT_1].getPortObject();
        final CloseableRowIterator iterator = dataTable1.iterator();
        final CloseableRowIterator iterator1 = dataTable2.iterator();
        try {
        // Positional pairing as in the batch variant; rows of the longer table beyond the shorter
        // one's end are never read.
        while (iterator.hasNext() && iterator1.hasNext()){
            final DataRow[] row = new DataRow[] { iterator.next(), iterator1.next() };
            final DataCell[] structureCells = new DataCell[indexes.length];
            boolean isMissingCells = false;
            for (int i = 0; i < indexes.length; ++i) {
                structureCells[i] = row[i].getCell(indexes[i]);
                if (structureCells[i].isMissing()) {
                    isMissingCells = true;
                    break;
                }
            }

            if (isMissingCells) {
                continue;
            }
            try {
                final Molecule[] mols = new Molecule[structureCells.length];
                for (int i = 0; i < structureCells.length; ++i) {
                    mols[i] = MoleculeFactory.create(structureCells[i], 0);
                }

                // Replaces the reactants on the shared Reactor for this pair before draining
                // react().
                reactor.setReactants(mols);

                int productListIndex = 0;
                Molecule[] products = null;
                boolean isReacted = false;
                while ((products = reactor.react()) != null) {
                    ++productListIndex;
                    // Create DataCells and DataRows
                    int productIndex = 0;
                    // Create DataCells and DataRows
                    isReacted = true;
                    final List<DataCell> cells = new ArrayList<DataCell>();
                    for (int i = 0; i < products.length; ++i) {
                        cells.add(MrvCellFactory.createAdapterCell(products[i]));
                        if (m_synthesisCode) {
                            ++productIndex;
                            final StringBuilder synthesisCode = new StringBuilder();
                            synthesisCode.append(schema);
                            synthesisCode.append("(");
                            if (propertiesIndexes[0] < 0) {
                                synthesisCode.append(row[0].getKey().getString());
                            } else {
                                synthesisCode.append(row[0].getCell(propertiesIndexes[0]));
                            }
                            synthesisCode.append(", ");
                            if (propertiesIndexes[1] < 0) {
                                synthesisCode.append(row[1].getKey().getString());
                            } else {
                                synthesisCode.append(row[1].getCell(propertiesIndexes[1]));
                            }
                            synthesisCode.append("):");
                            synthesisCode.append(productListIndex);
                            if (m_outputType.equals("Product")) {
                                synthesisCode.append("/");
                                synthesisCode.append(productIndex);
                            }
                            cells.add(new StringCell(synthesisCode.toString()));
                        }
                    }
                    // Sequential with result
                    RowKey rowId = RowKey.createRowKey(counters[0]);
                    final List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row[0].getNumCells(); ++i) {
                        if (m_keepProperties1) { // 全ての列をコピーする
                            tmpCells.add(row[0].getCell(i));
                        } else { // 反応分子の元データのみコピーする
                            if (i == indexes[0]) {
                                tmpCells.add(row[0].getCell(i));
                            }
                        }
                    }
                    for (int i = 0; i < row[1].getNumCells(); ++i) {
                        if (m_keepProperties2) { // 全ての列をコピーする
                            tmpCells.add(row[1].getCell(i));
                        } else {
                            if (i == indexes[1]) {
                                tmpCells.add(row[1].getCell(i));
                            }
                        }
                    }
                    final DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                    final DataRow rstRow = new DefaultRow(rowId, cells);
                    final DataRow allRow = new JoinedRow(tmpRow, rstRow);
                    // push the row to first outport
                    outData1.push(allRow);
                    // Incremented after the push, which gives the same zero-based keys as the
                    // batch path.
                    ++counters[0];
                }
                if (!isReacted) {
                    // Sequential without result
                    RowKey rowId = RowKey.createRowKey(counters[1]);
                    final List<DataCell> tmpCells = new ArrayList<DataCell>();
                    for (int i = 0; i < row[0].getNumCells(); ++i) {
                        if (m_keepProperties1) { // 全ての列をコピーする
                            tmpCells.add(row[0].getCell(i));
                        } else {
                            if (i == indexes[0]) {
                                tmpCells.add(row[0].getCell(i));
                            }
                        }
                    }
                    for (int i = 0; i < row[1].getNumCells(); ++i) {
                        if (m_keepProperties2) { // 全ての列をコピーする
                            tmpCells.add(row[1].getCell(i));
                        } else {
                            if (i == indexes[1]) {
                                tmpCells.add(row[1].getCell(i));
                            }
                        }
                    }
                    // Unreacted rows carry only the copied input cells, matching the second output
                    // spec.
                    final DataRow allRow = new DefaultRow(rowId, tmpCells);
                    // push the row to second outport
                    outData2.push(allRow);
                    ++counters[1];
                }
                // check if the execution monitor was canceled
                exec.checkCanceled();
            } catch (final MolFormatException e) {
                // A per-pair failure is only logged; the stream continues with the next pair.
                LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString()
                    + " : " + e.getMessage(), e);
            } catch (final ReactionException e) {
                LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString()
                    + " : " + e.getMessage(), e);
            } catch (final CanceledExecutionException e) {
                // Cancellation and license errors stop the stream instead of being logged.
                throw e;
            } catch (final LicenseException e) {
                throw e;
            } catch (final Exception e) {
                LOGGER.warn("Row " + row[0].getKey().getString() + "," + row[1].getKey().getString()
                    + " : " + e.getMessage(), e);
            }
        }
        } finally {
            // Both iterators are closed in finally, even when the loop ends through a rethrown
            // error.
            iterator.close();
            iterator1.close();
        }
    }

    /**
     * 組み合わせ反応実行（STREAM）
     * 
     * @param inData
     *            入力データの配列
     * @param exec
     *            Execution Context
     * @param outData1
     *            第1出力データの配列
     * @param outData2
     *            第2出力データの配列
     * @param reactor
     *            Reactor
     * @param indexes
     *            インデックス
     * @param schema
     *            合成スキーマ
     * @param propertiesIndexes
     *            プロパティインデックス
     * @throws Exception 例外
     */
    private void executeCombReact(
            final PortObjectInput[] inData, final ExecutionContext exec,
            final RowOutput outData1, final RowOutput outData2, final Reactor reactor,
            final int[] indexes, final String schema, final int[] propertiesIndexes)
                    throws Exception {

        // Two counters, one per output, used only for row keys.
        final int[] counters = new int[2];

        // Slot 0 holds the current outer structure and slot 1 the current inner one; together they
        // form the reactant pair.
        final DataCell[] structureCells = new DataCell[2];

        final BufferedDataTable dataTable1 =
            (BufferedDataTable) inData[IN_PORT_0].getPortObject();
        final BufferedDataTable dataTable2 =
            (BufferedDataTable) inData[IN_PORT_1].getPortObject();

        // The inner loop walks the full second table once per outer row, which works only because
        // that input arrives as a complete table.
        for (final DataRow row0 : dataTable1) {
            structureCells[0] = row0.getCell(indexes[0]);
            // skip rows with missing structure
            if (structureCells[0].isMissing()) {
                continue;
            }
            for (final DataRow row1 : dataTable2) {
                structureCells[1] = row1.getCell(indexes[1]);
                // skip rows with missing structure
                if (structureCells[1].isMissing()) {
                    continue;
                }
                try {
                    final Molecule[] mols = new Molecule[structureCells.length];
                    for (int i = 0; i < structureCells.length; ++i) {
                        mols[i] = MoleculeFactory.create(structureCells[i], 0);
                    }

                    // The reactants are replaced for each combination on the one shared Reactor.
                    reactor.setReactants(mols);

                    int productListIndex = 0;
                    Molecule[] products = null;
                    boolean isReacted = false;
                    while ((products = reactor.react()) != null) {
                        ++productListIndex;
                        // Create DataCells and DataRows
                        int productIndex = 0;
                        // Create DataCells and DataRows
                        isReacted = true;
                        final List<DataCell> cells = new ArrayList<DataCell>();
                        for (int i = 0; i < products.length; ++i) {
                            cells.add(MrvCellFactory.createAdapterCell(products[i]));
                            if (m_synthesisCode) {
                                ++productIndex;
                                final StringBuilder synthesisCode = new StringBuilder();
                                synthesisCode.append(schema);
                                synthesisCode.append("(");
                                if (propertiesIndexes[0] < 0) {
                                    synthesisCode.append(row0.getKey().getString());
                                } else {
                                    synthesisCode.append(row0.getCell(propertiesIndexes[0]));
                                }
                                synthesisCode.append(", ");
                                if (propertiesIndexes[1] < 0) {
                                    synthesisCode.append(row1.getKey().getString());
                                } else {
                                    synthesisCode.append(row1.getCell(propertiesIndexes[1]));
                                }
                                synthesisCode.append("):");
                                synthesisCode.append(productListIndex);
                                if (m_outputType.equals("Product")) {
                                    synthesisCode.append("/");
                                    synthesisCode.append(productIndex);
                                }
                                cells.add(new StringCell(synthesisCode.toString()));
                            }
                        }
                        // Keys continue across all combinations, so every pushed row in the first
                        // output has a distinct key.
                        RowKey rowId = RowKey.createRowKey(counters[0]);
                        final List<DataCell> tmpCells = new ArrayList<DataCell>();
                        for (int i = 0; i < row0.getNumCells(); ++i) {
                            if (m_keepProperties1) {
                                tmpCells.add(row0.getCell(i));
                            } else {
                                if (i == indexes[0]) {
                                    tmpCells.add(row0.getCell(i));
                                }
                            }
                        }
                        for (int i = 0; i < row1.getNumCells(); ++i) {
                            if (m_keepProperties2) {
                                tmpCells.add(row1.getCell(i));
                            } else {
                                if (i == indexes[1]) {
                                    tmpCells.add(row1.getCell(i));
                                }
                            }
                        }
                        final DataRow tmpRow = new DefaultRow(rowId, tmpCells);
                        final DataRow rstRow = new DefaultRow(rowId, cells);
                        final DataRow allRow = new JoinedRow(tmpRow, rstRow);
                        // push the row to first outport
                        outData1.push(allRow);
                        ++counters[0];
                    }
                    if (!isReacted) {
                        // A combination with no product set goes to the second output with only
                        // its copied input cells.
                        RowKey rowId = RowKey.createRowKey(counters[1]);
                        final List<DataCell> tmpCells = new ArrayList<DataCell>();
                        for (int i = 0; i < row0.getNumCells(); ++i) {
                            if (m_keepProperties1) {
                                tmpCells.add(row0.getCell(i));
                            } else {
                                if (i == indexes[0]) {
                                    tmpCells.add(row0.getCell(i));
                                }
                            }
                        }
                        for (int i = 0; i < row1.getNumCells(); ++i) {
                            if (m_keepProperties2) {
                                tmpCells.add(row1.getCell(i));
                            } else {
                                if (i == indexes[1]) {
                                    tmpCells.add(row1.getCell(i));
                                }
                            }
                        }
                        final DataRow allRow = new DefaultRow(rowId, tmpCells);
                        // push the row to second outport
                        outData2.push(allRow);
                        ++counters[1];
                    }
                    // check if the execution monitor was canceled
                    exec.checkCanceled();
                } catch (final MolFormatException e) {
                    // Logs with both keys and drops only this combination.
                    LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + " : " + e.getMessage(), e); 
                } catch (final ReactionException e) {
                    LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + " : " + e.getMessage(), e); 
                } catch (final CanceledExecutionException e) {
                    throw e;
                } catch (final LicenseException e) {
                    throw e;
                } catch (final Exception e) {
                    LOGGER.warn("Row " + row0.getKey().getString() + "," + row1.getKey().getString() + " : " + e.getMessage(), e); 
                }
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex,
            final HiLiteHandler hiLiteHdl) {
        // Input 0 feeds translators 0 and 2, which lead to outputs 0 and 1; input 1 feeds
        // translators 1 and 3. The old translators are detached from the output handlers and lose
        // their mapper. With a new handler they are replaced by fresh translators built from it,
        // and with null the old ones are reattached to the outputs.
        if (inIndex == 0) {
            if (m_hiLiteTrans0 != null) {
                // remove all listeners and set the mapper to null
                m_hiLiteTrans0.removeAllToHiliteHandlers();
                m_hiLiteTrans0.setMapper(null);
                // set the fromHiLiteHandler in the outHiliteHandler to the
                // fromHiLiteHandler given
                if (hiLiteHdl == null) {
                    // With no incoming handler, the old translator is reconnected to its output
                    // handler, still without a mapper.
                    m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
                }
            }
            if (m_hiLiteTrans2 != null) {
                m_hiLiteTrans2.removeAllToHiliteHandlers();
                m_hiLiteTrans2.setMapper(null);
                if (hiLiteHdl == null) {
                    m_hiLiteTrans2.addToHiLiteHandler(m_outHiLiteHdl1);
                }
            }
            // create a HiLiteTranslator and set the given HiLiteHandler to it
            // and set it as mapper
            if (hiLiteHdl != null) {
                // The new translators start without a mapper, so highlighting stays unlinked until
                // the next execute or loadInternals installs one.
                m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans2 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl0);
                m_hiLiteTrans2.addToHiLiteHandler(m_outHiLiteHdl1);
            }
        }
        if (inIndex == 1) {
            if (m_hiLiteTrans1 != null) {
                m_hiLiteTrans1.removeAllToHiliteHandlers();
                m_hiLiteTrans1.setMapper(null);
                if (hiLiteHdl == null) {
                    m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0);
                }
            }
            if (m_hiLiteTrans3 != null) {
                m_hiLiteTrans3.removeAllToHiliteHandlers();
                m_hiLiteTrans3.setMapper(null);
                if (hiLiteHdl == null) {
                    m_hiLiteTrans3.addToHiLiteHandler(m_outHiLiteHdl1);
                }
            }
            // Same replacement for the second input: translator 1 targets the reacted output and
            // translator 3 the unreacted one.
            if (hiLiteHdl != null) {
                m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans3 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl0);
                m_hiLiteTrans3.addToHiLiteHandler(m_outHiLiteHdl1);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
        // Each output port has its own fixed handler, created once with the model and shared with
        // the translators above.
        if (outIndex == 0) {
            return m_outHiLiteHdl0;
        } else if (outIndex == 1) {
            return m_outHiLiteHdl1;
        }
        // this should never be called --
        // number of output ports is fixed to 2
        return super.getOutHiLiteHandler(outIndex);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public StreamableOperator createStreamableOperator(
            final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {

        // The operator wraps the private streaming execute; each partition gets a fresh instance
        // that keeps no state of its own.
        return new StreamableOperator() {

            // Returns null because this operator keeps no internals to hand back.
            public StreamableOperatorInternals saveInternals() {
                // とりあえずnullで返す。
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void runFinal(final PortInput[] inputs, final PortOutput[] outputs,
                    final ExecutionContext exec) throws Exception {

                // The casts follow the port roles: the non-streamable inputs arrive as
                // PortObjectInput and the streamed outputs as RowOutput.
                final PortObjectInput in1 = (PortObjectInput) inputs[0];
                final PortObjectInput in2 = (PortObjectInput) inputs[1];
                final PortObjectInput[] in = new PortObjectInput[] { in1, in2};
                final RowOutput out1 = (RowOutput) outputs[0];
                final RowOutput out2 = (RowOutput) outputs[1];

                // Runs the streaming execute, which checks settings and the file just as the batch
                // execute does but leaves the highlight maps untouched.
                BiReactorNodeModel.this.execute(in, out1, out2, exec);

            }

        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // These keys must match the ones read in loadValidatedSettingsFrom and validateSettings.
        // The optional rule and property fields may be null and are stored that way.
        settings.addString("file_name", m_fileName);
        settings.addInt("reactions", m_reactions);
        settings.addString("reactivity", m_reactivity);
        settings.addString("selectivity", m_selectivity);
        settings.addString("tolerance", m_tolerance);
        settings.addString("exclude", m_exclude);
        settings.addBoolean("reverse", m_reverse);
        settings.addBoolean("keepProperties1", m_keepProperties1);
        settings.addBoolean("keepProperties2", m_keepProperties2);
        settings.addString("combType", m_combType);
        settings.addString("outputType", m_outputType);
        settings.addString("mappingStyle", m_mappingStyle);
        settings.addBoolean("reactionCenterMark", m_reactionCenterMark);
        settings.addIntArray("ratio", m_ratio);
        settings.addBoolean("showUnsuccessfulReactions", m_showUnsuccessfulReactions);
        settings.addBoolean("single", m_single);
        settings.addBoolean("ignoreReactivity", m_ignoreReactivity);
        settings.addBoolean("ignoreSelectivity", m_ignoreSelectivity);
        settings.addBoolean("ignoreTolerance", m_ignoreTolerance);
        settings.addBoolean("synthesisCode", m_synthesisCode);
        settings.addString("reaction_properties_column", m_reactionPropertiesColumn);
        settings.addString("reactant1_properties_column", m_reactant1PropertiesColumn);
        settings.addString("reactant2_properties_column", m_reactant2PropertiesColumn);
        settings.addString("synthesisCodeColumnName", m_synthesisCodeColumnName);
        m_column1.saveSettingsTo(settings);
        m_column2.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Keys read without a default are required. reactionCenterMark, synthesisCode, the three
        // property columns and the code column name have defaults, so settings saved without them
        // still load.
        m_fileName = settings.getString("file_name");
        m_reactions = settings.getInt("reactions");
        m_reactivity = settings.getString("reactivity", null);
        m_selectivity = settings.getString("selectivity", null);
        m_tolerance = settings.getString("tolerance", null);
        m_exclude = settings.getString("exclude", null);
        m_reverse = settings.getBoolean("reverse");
        m_keepProperties1 = settings.getBoolean("keepProperties1");
        m_keepProperties2 = settings.getBoolean("keepProperties2");
        m_combType = settings.getString("combType");
        m_outputType = settings.getString("outputType");
        m_mappingStyle = settings.getString("mappingStyle");

        m_reactionCenterMark = settings.getBoolean("reactionCenterMark", false);

        m_ratio = settings.getIntArray("ratio");
        m_showUnsuccessfulReactions = settings.getBoolean("showUnsuccessfulReactions");
        m_single = settings.getBoolean("single");
        m_ignoreReactivity = settings.getBoolean("ignoreReactivity");
        m_ignoreSelectivity = settings.getBoolean("ignoreSelectivity");
        m_ignoreTolerance = settings.getBoolean("ignoreTolerance");
        m_synthesisCode = settings.getBoolean("synthesisCode", false);
        m_reactionPropertiesColumn = settings.getString("reaction_properties_column", null);
        m_reactant1PropertiesColumn = settings.getString("reactant1_properties_column", null);
        m_reactant2PropertiesColumn = settings.getString("reactant2_properties_column", null);
        m_synthesisCodeColumnName =
            settings.getString("synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);
        m_column1.loadSettingsFrom(settings);
        m_column2.loadSettingsFrom(settings);
        // The history is static and shared by every instance, so each load adds its file name to
        // one common list.
        FILE_HISTORY.add(m_fileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Reads every key that the loader reads, so a missing required key fails validation before
        // any field of the model is changed.
        final String fileName = settings.getString("file_name");
        CheckUtils.checkStructureFileFormat(fileName);
        final int reactions = settings.getInt("reactions");
        if (reactions < 0) {
            throw new InvalidSettingsException("No reaction specified.");
        }
        // The value is discarded; the read only checks that the key can be read.
        settings.getString("reactivity", null);
        settings.getString("selectivity", null);
        settings.getString("tolerance", null);
        settings.getString("exclude", null);
        settings.getBoolean("reverse");
        settings.getBoolean("keepProperties1");
        settings.getBoolean("keepProperties2");
        settings.getString("combType");
        settings.getString("outputType");
        settings.getString("mappingStyle");
        settings.getBoolean("reactionCenterMark", false);
        final int[] ratio = settings.getIntArray("ratio");
        // At least one side must be 1 and neither side may be negative. For example, 1:3 and 3:1
        // pass, 2:3 fails the first check and 1:-2 fails the second. 1:0 passes.
        if (ratio[0] != 1 && ratio[1] != 1) {
            throw new InvalidSettingsException(
              "Invalid ratio. Ratio must be in format \"1:N\" or \"N:1\", "
              + "where N is a positive integer or 0.");
        }
        if (ratio[0] < 0 || ratio[1] < 0) {
            throw new InvalidSettingsException(
              "Invalid ratio. Ratio must be in format \"1:N\" or \"N:1\", "
              + "where N is a positive integer or 0.");
        }
        settings.getBoolean("showUnsuccessfulReactions");
        settings.getBoolean("single");
        settings.getBoolean("ignoreReactivity");
        settings.getBoolean("ignoreSelectivity");
        settings.getBoolean("ignoreTolerance");
        final boolean synthesisCode = settings.getBoolean("synthesisCode", false);
        settings.getString("reaction_properties_column", null);
        settings.getString("reactant1_properties_column", null);
        settings.getString("reactant2_properties_column", null);
        final String synthesisCodeColumnName =
            settings.getString("synthesisCodeColumnName", DEFAULT_SYNTHESIS_CODE_NAME);
        // An empty code column name is rejected only when codes are on; otherwise the product code
        // columns would be named by their number alone, for example "1".
        if (synthesisCode) {
            if (synthesisCodeColumnName != null && synthesisCodeColumnName.length() == 0) {
                throw new InvalidSettingsException("Synthesis code column name is invalid.");
            }
        }
        // The structure column models check their own keys, the same keys they save and load.
        m_column1.validateSettings(settings);
        m_column2.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {

        // Reads the file written by saveInternals under the same name and restores the four
        // mappers into the current translators.
        final File file = new File(internDir, FILE_NAME);
        final FileInputStream fis = new FileInputStream(file);
        // The whole XML is read before any mapper is set.
        final Config config = (Config) NodeSettings.loadFromXML(fis);
        try {
            Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
            m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));
            Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
            m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));
            Config hiLiteConfig2 = config.getConfig(CFGKEY_HILITE_2);
            m_hiLiteTrans2.setMapper(DefaultHiLiteMapper.load(hiLiteConfig2));
            Config hiLiteConfig3 = config.getConfig(CFGKEY_HILITE_3);
            m_hiLiteTrans3.setMapper(DefaultHiLiteMapper.load(hiLiteConfig3));
        } catch (final InvalidSettingsException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {

        // A sub-config is added for each of the four keys even when its mapper is null, so the
        // saved file always holds all four keys that loadInternals reads.
        final Config config = new NodeSettings(CFGKEY_HILITE);
        Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
        // This class only ever installs DefaultHiLiteMapper instances or null in its translators,
        // so this cast holds for mappers set here.
        DefaultHiLiteMapper mapper0 = (DefaultHiLiteMapper) m_hiLiteTrans0.getMapper();
        if (mapper0 != null) {
            mapper0.save(hiLiteConfig0);
        }
        Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
        DefaultHiLiteMapper mapper1 = (DefaultHiLiteMapper) m_hiLiteTrans1.getMapper();
        if (mapper1 != null) {
            mapper1.save(hiLiteConfig1);
        }
        Config hiLiteConfig2 = config.addConfig(CFGKEY_HILITE_2);
        DefaultHiLiteMapper mapper2 = (DefaultHiLiteMapper) m_hiLiteTrans2.getMapper();
        if (mapper2 != null) {
            mapper2.save(hiLiteConfig2);
        }
        Config hiLiteConfig3 = config.addConfig(CFGKEY_HILITE_3);
        DefaultHiLiteMapper mapper3 = (DefaultHiLiteMapper) m_hiLiteTrans3.getMapper();
        if (mapper3 != null) {
            mapper3.save(hiLiteConfig3);
        }

        // The file name is the same constant loadInternals opens in the same internals directory.
        final File file = new File(internDir, FILE_NAME);
        final FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);

    }


}
