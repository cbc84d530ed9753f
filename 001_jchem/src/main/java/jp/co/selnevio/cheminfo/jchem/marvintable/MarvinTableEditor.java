/*
 * Edits structure cells in a table through a Marvin view pane instead of the check box the base
 * editor is built with. When editing starts, the cell is parsed into a molecule and shown in the
 * pane. When it ends, the pane's first molecule is wrapped back into a structure cell in its input
 * format.
 */
package jp.co.selnevio.cheminfo.jchem.marvintable;

import chemaxon.formats.MolFormatException;
import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.Molecule;

import java.awt.Component;
import java.io.IOException;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;

import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;

import org.knime.core.data.DataCell;

/**
 * A more advanced cell editor.
 * 
 * 
 */
final class MarvinTableEditor extends DefaultCellEditor {

	private static final long serialVersionUID = -6338656526793864423L;

	private Molecule currentMol = null;

	MarvinTableEditor() {
		super(new JCheckBox());
		// The check box only satisfies the DefaultCellEditor constructor; replacing
		// editorComponent makes the pane the component returned to the table.
		editorComponent = new MViewPane();
	}

	public MViewPane getEditorComponent() {
		return (MViewPane) editorComponent;
	}

	public int getEditable() {
		return getEditorComponent().getEditable();
	}
	
	public void setEditable(final int e) {
		getEditorComponent().setEditable(e);
	}

	@Override
	public Object getCellEditorValue() {
		// Reads the molecule the pane holds at index 0, so edits made in the pane are what get
		// stored.
		currentMol = getEditorComponent().getM(0);
		try {
			return StructureCellFactory.createAdapterCell(currentMol,
					currentMol.getInputFormat());
		} catch (IOException e) {
			// Rethrown unchecked because this overridden method cannot throw a checked exception.
			throw new IllegalArgumentException(
					"Unable to generate structure cell.");
		}
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		Molecule mol = null;
		try {
			if (value != null) {
				if (value instanceof DataCell) {
					DataCell cell = (DataCell) value;
					// Missing cells, null values and unparseable structures all start from an
					// empty molecule.
					if (cell.isMissing()) {
						mol = new Molecule();
					} else {
						mol = MoleculeFactory.create(cell);
					}
				}
			} else {
				mol = new Molecule();
			}
		} catch (MolFormatException e) {
			mol = new Molecule();
		}
		currentMol = mol;
		MViewPane mviewPane = getEditorComponent();
		setBackgroundColor(table, mviewPane, isSelected, row, column);
		setBorder(table, mviewPane, isSelected, row, column);
		mviewPane.setM(0, new Molecule[] { currentMol });
		return editorComponent;
	}

	public void setBackgroundColor(JTable table, MViewPane mviewPane,
			boolean isSelected, int row,
			int column) {
		// Colours and border come from the look-and-feel's focused-cell entries, whatever the
		// selection, row or column.
		mviewPane.setForeground(UIManager
				.getColor("Table.focusCellForeground"));
		mviewPane.setBackground(UIManager
				.getColor("Table.focusCellBackground"));
	}

	public void setBorder(JTable table, MViewPane mviewPane,
			boolean isSelected, int row, int column) {
		mviewPane.setBorder(UIManager
				.getBorder("Table.focusCellHighlightBorder"));
	}
}
