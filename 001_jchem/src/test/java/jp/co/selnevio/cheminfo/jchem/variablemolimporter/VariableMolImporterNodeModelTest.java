/*
 * Checks the importer that reads a molecule file whose path comes from a flow variable. `model`
 * writes a two-line SMILES file and pushes its path as the flow variable "molfile" through a
 * NodeEngine. It then configures the model to read the variable named by the test and to add a
 * "Name" column. Execution reads the named variable, so an unknown name passes configuration and
 * fails only at execute.
 */
package jp.co.selnevio.cheminfo.jchem.variablemolimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.NoSuchElementException;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.NodeEngine;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.flowvariable.FlowVariablePortObject;
import org.knime.core.node.workflow.FlowVariable;

class VariableMolImporterNodeModelTest {

	@TempDir
	File dir;

	private VariableMolImporterNodeModel model(final String variable) throws Exception {
		// the host puts the flow variables on the stack of the model that the factory made
		NodeEngine engine = new NodeEngine(new VariableMolImporterNodeFactory(), "VariableMolImporter");
		File f = new File(dir, "in.smi");
		// Each line is SMILES, a space, then a name, which becomes the name column.
		Files.writeString(f.toPath(), "CCO ethanol\nc1ccccc1 benzene\n");
		// The variable "molfile" is always pushed; the variable_name setting decides whether the
		// model reads it.
		engine.pushFlowVariable(new FlowVariable("molfile", f.getAbsolutePath()));
		VariableMolImporterNodeModel model = (VariableMolImporterNodeModel) engine.getModel();
		NodeSettings s = new NodeSettings("model");
		model.saveSettingsTo(s);
		s.addString("variable_name", variable);
		s.addBoolean("molName", true);
		s.addString("molNameColumnName", "Name");
		model.validateSettings(s);
		model.loadValidatedSettingsFrom(s);
		return model;
	}

	@Test
	void readsTheFileThatTheVariableNames() throws Exception {
		// The only input is the flow variable port object.
		PortObject[] out = model("molfile").execute(new PortObject[] {FlowVariablePortObject.INSTANCE},
				new ExecutionContext());
		BufferedDataTable t = (BufferedDataTable) out[0];
		assertEquals(2, t.getRowCount());
		var rows = t.iterator();
		var r = rows.next();
		// Hydrogens in "CCO" are implicit and not counted as atoms, so ethanol has 3.
		assertEquals(3, ((MrvValue) r.getCell(0)).getMolecule().getAtomCount());
		assertEquals("ethanol", r.getCell(1).toString());
		assertEquals("benzene", rows.next().getCell(1).toString());
	}

	@Test
	void aVariableThatIsNotThereStopsTheNode() throws Exception {
		// Configuration accepts the unknown name "other"; the NoSuchElementException comes only
		// from execute.
		VariableMolImporterNodeModel model = model("other");
		assertThrows(NoSuchElementException.class, () -> model.execute(
				new PortObject[] {FlowVariablePortObject.INSTANCE}, new ExecutionContext()));
	}
}
