/*
 * Checks both directions of structure conversion. MoleculeFactory must read a Molecule from each
 * kind of structure cell and refuse missing or unparsable cells. StructureCellFactory must turn a
 * Molecule into the cell type matching a format string, with or without options, or a requested
 * DataType.
 */
package jp.co.selnevio.cheminfo.marvin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.junit.jupiter.api.Test;
import org.knime.base.data.xml.SvgCell;
import org.knime.bio.types.PdbValue;
import org.knime.chem.types.CMLValue;
import org.knime.chem.types.InchiValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.SdfAdapterCell;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmartsValue;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;
import org.knime.core.data.blob.BinaryObjectDataValue;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageValue;

class StructureConversionTest {

	@Test
	void moleculeFactoryReadsEachStructureCell() throws Exception {
		// The same three-atom molecule is fed in as SDF text, an SDF adapter cell, a SMILES cell
		// and a plain string cell, and each must read back with 3 atoms.
		Molecule ethanol = MolImporter.importMol("CCO");
		String sdf = MolExporter.exportToFormat(ethanol, "sdf");
		assertEquals(3, MoleculeFactory.create(SdfCellFactory.create(sdf), 2).getAtomCount());
		assertEquals(3, MoleculeFactory.create(SdfCellFactory.createAdapterCell(sdf), 2).getAtomCount());
		assertEquals(3, MoleculeFactory.create(SmilesCellFactory.create("CCO"), 2).getAtomCount());
		assertEquals(3, MoleculeFactory.create(new StringCell("CCO"), 2).getAtomCount());

		DataCell mrv = MrvCellFactory.create(ethanol);
		Molecule held = ((MrvValue) mrv).getMolecule();
		// With 0, the factory returns the very molecule held by the MRV cell; with 2, it returns
		// another object.
		assertSame(held, MoleculeFactory.create(mrv, 0));
		assertNotSame(held, MoleculeFactory.create(mrv, 2));
		assertEquals(3, MoleculeFactory.create(mrv, 3).getAtomCount());
		// The one-argument form reads an MRV adapter cell.
		assertEquals(3, MoleculeFactory.create(MrvCellFactory.createAdapterCell(ethanol)).getAtomCount());
	}

	@Test
	void moleculeFactoryRefusesMissingAndBadCells() {
		// A missing cell raises IllegalArgumentException, while malformed SMILES text raises the
		// importer's MolFormatException.
		assertThrows(IllegalArgumentException.class, () -> MoleculeFactory.create(DataType.getMissingCell(), 0));
		assertThrows(MolFormatException.class, () -> MoleculeFactory.create(SmilesCellFactory.create("C1CC("), 0));
	}

	@Test
	void structureCellFactoryGivesTheCellOfEachFormat() throws Exception {
		Molecule mol = MolImporter.importMol("c1ccccc1O");
		// Options after a colon, as in "mrv:S", "smiles:u" and "cml:A", leave the chosen cell type
		// unchanged.
		assertTrue(StructureCellFactory.create(mol, "mrv") instanceof MrvValue);
		assertTrue(StructureCellFactory.create(mol, "mrv:S") instanceof MrvValue);
		assertTrue(StructureCellFactory.create(mol, "mol") instanceof MolValue);
		assertTrue(StructureCellFactory.create(mol, "sdf") instanceof SdfValue);
		assertTrue(StructureCellFactory.create(mol, "mol2") instanceof Mol2Value);
		assertTrue(StructureCellFactory.create(mol, "smiles:u") instanceof SmilesValue);
		assertTrue(StructureCellFactory.create(mol, "cml:A") instanceof CMLValue);
		assertTrue(StructureCellFactory.create(mol, "inchi") instanceof InchiValue);
		assertTrue(StructureCellFactory.create(mol, "pdb") instanceof PdbValue);
		assertTrue(StructureCellFactory.create(mol, "smarts") instanceof SmartsValue);
		assertTrue(StructureCellFactory.create(mol, "png") instanceof PNGImageValue);
		assertTrue(StructureCellFactory.create(mol, "svg") instanceof SvgCell);
		// "jpeg" has no dedicated cell type and gives a binary object cell.
		assertTrue(StructureCellFactory.create(mol, "jpeg") instanceof BinaryObjectDataValue);
		// createAdapterCell gives an adapter cell rather than a plain SDF cell.
		assertTrue(StructureCellFactory.createAdapterCell(mol, "sdf") instanceof SdfAdapterCell);
		// A DataType can also name the target, and StringCell.TYPE is not accepted as one.
		assertTrue(StructureCellFactory.create(mol, MrvAdapterCell.RAW_TYPE) instanceof MrvAdapterCell);
		assertTrue(StructureCellFactory.create(mol, SdfAdapterCell.RAW_TYPE) instanceof SdfAdapterCell);
		assertThrows(IllegalArgumentException.class, () -> StructureCellFactory.create(mol, StringCell.TYPE));
	}
}
