/*
 * Writes the rows of its single input table into an Excel workbook through ToJC4XL, either from a
 * whole buffered table or row by row when streamed, and it has no output port. Settings live in
 * fields whose defaults match the dialog. validateSettings checks the keys and the file format
 * before loadValidatedSettingsFrom stores them and records the file name in the shared history
 * that the dialog lists. configure checks the license and the destination file, and both execute
 * paths check the destination again before writing.
 */
package jp.co.selnevio.cheminfo.jchem.jc4xlwriter;

import java.io.File;
import java.io.IOException;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;

import org.knime.core.data.DataTableSpec;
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
import org.knime.core.node.util.StringHistory;

/**
 * This is the model implementation of JC4XLWriter.
 * 
 *
 */
final class JC4XLWriterNodeModel extends NodeModel {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(JC4XLWriterNodeModel.class);
    private static final String HISTORY_ID = "JC4XLWriterHistory";
    /**
     * File name history
     */
    final static StringHistory FILE_HISTORY = StringHistory.getInstance(HISTORY_ID);

    /**
     * Input ports
     */
    final static int IN_PORT = 0;
    /**
     * Bounds for the dialog spinners. Positions are 1-based and converted to 0-based only when
     * passed to ToJC4XL.
     */
    final static int StartColumnDef = 1;
    final static int StartColumnMin = 1;
    final static int StartColumnMax = 256;
    final static int StartRowDef = 1;
    final static int StartRowMin = 1;
    final static int StartRowMax = 1048576;
    private String m_fileName = "";
    private String m_sheetName = "Sheet1";
    private String m_outputType = "append";
    private int m_startColumn = 1;
    private int m_startRow = 1;
    private boolean m_addHeader = true;
    private boolean m_addRowKey = false;

    /**
     * Constructor for the node model.
     */
    JC4XLWriterNodeModel() {
        // One input port and zero output ports.
        super(1, 0);
    }

    /**
     * Streaming path used by createStreamableOperator. outData is not used. Start positions are
     * shifted to 0-based, so row 1 and column 1 become 0 and 0, and the input is closed once
     * conversion returns.
     */
    private void execute(RowInput inData, RowOutput outData, ExecutionContext exec) throws Exception {
        CheckUtils.checkExcelDestinationFile(m_fileName);

        ToJC4XL converter = new ToJC4XL(inData, m_fileName);
        converter.setSheetName(m_sheetName);
        converter.streamableConvert(this.m_outputType, this.m_startColumn - 1, this.m_startRow - 1, this.m_addHeader,
                        this.m_addRowKey, exec);
        inData.close();
    }

    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
                    throws Exception {
        CheckUtils.checkExcelDestinationFile(m_fileName);

        ToJC4XL converter = new ToJC4XL(inData[0], m_fileName);
        converter.setSheetName(m_sheetName);
        converter.convert(this.m_outputType, this.m_startColumn - 1, this.m_startRow - 1, this.m_addHeader,
                        this.m_addRowKey, exec);

        // An empty array, matching the zero output ports declared in the constructor.
        return new BufferedDataTable[0];
    }

    @Override
    protected void reset() {
    }

    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        LicenseManager license = LicenseManager.getInstance();
        license.validate("IO Category");
        // Runs after the license validation, and the destination is checked again at execution
        // time.
        CheckUtils.checkExcelDestinationFile(m_fileName);
        return new DataTableSpec[0];
    }

    @Override
    public InputPortRole[] getInputPortRoles() {

        // The input is streamed but not split into partitions, so a single converter writes the
        // whole file.
        InputPortRole in = InputPortRole.NONDISTRIBUTED_STREAMABLE;

        return new InputPortRole[] {in};
    }

    @Override
    public OutputPortRole[] getOutputPortRoles() {
        return new OutputPortRole[0];
    }

    @Override
    public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
                    throws InvalidSettingsException {
        return new StreamableOperator() {

            @Override
            public StreamableOperatorInternals saveInternals() {
                // No state is kept between partitions, so there are no internals to save.
                return null;
            }

            @Override
            public void runFinal(PortInput[] inputs, PortOutput[] outputs, ExecutionContext exec)
                            throws Exception {
                RowInput in = (RowInput) inputs[0];
                // The node has no output port, so no RowOutput exists to pass on.
                RowOutput out = null;

                JC4XLWriterNodeModel.this.execute(in, out, exec);
            }
        };
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addString("file_name", this.m_fileName);
        settings.addString("sheetName", this.m_sheetName);
        settings.addString("outputType", this.m_outputType);
        settings.addInt("startColumn", this.m_startColumn);
        settings.addInt("startRow", this.m_startRow);
        settings.addBoolean("addHeader", this.m_addHeader);
        settings.addBoolean("addRowKey", this.m_addRowKey);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // file_name, the start positions and the flags are required. sheetName and outputType fall
        // back to defaults, the same split that validateSettings uses, so settings missing those
        // two keys still load.
        this.m_fileName = settings.getString("file_name");
        this.m_sheetName = settings.getString("sheetName", "Sheet1");
        this.m_outputType = settings.getString("outputType", "append");
        this.m_startColumn = settings.getInt("startColumn");
        this.m_startRow = settings.getInt("startRow");
        this.m_addHeader = settings.getBoolean("addHeader");
        this.m_addRowKey = settings.getBoolean("addRowKey");

        // Each load adds the current file name to the shared history shown by the dialog.
        FILE_HISTORY.add(this.m_fileName);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        String fileName = settings.getString("file_name");
        // The file name must pass CheckUtils.checkExcelFileFormat before any setting is stored.
        CheckUtils.checkExcelFileFormat(fileName);

        // Values are read only to make the framework throw on a missing or mistyped required key,
        // so loadValidatedSettingsFrom never sees incomplete settings.
        settings.getString("sheetName", "Sheet1");
        settings.getString("outputType", "append");

        settings.getInt("startColumn");
        settings.getInt("startRow");

        settings.getBoolean("addHeader");
        settings.getBoolean("addRowKey");
    }

    /**
     * The node keeps no internal data, so there is nothing to load or save.
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec)
                    throws IOException, CanceledExecutionException {
    }

    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec)
                    throws IOException, CanceledExecutionException {
    }

}
