/*
 * Builds a second grid-layout page for the renderer's label font and size, bond and ball geometry,
 * bond line styles, structure checks and default cell size. Font names are read from the local
 * graphics environment when the page is built, while font sizes come from a fixed list.
 * createEntryNamesAndValues turns both lists into combo entries, using each string as both label
 * and stored value. Double editors get a lower bound just above zero and integer editors a lower
 * bound of one. Editors are registered in display order with addField, and the page loads and
 * saves them through the store set in the constructor.
 */
package jp.co.selnevio.cheminfo.marvin.renderer.preference;

import chemaxon.marvin.paint.DispOptConsts;

import java.awt.GraphicsEnvironment;

import jp.co.selnevio.cheminfo.marvin.MarvinNodePlugin;
import jp.co.selnevio.cheminfo.marvin.preference.DoubleFieldEditor;
import jp.co.selnevio.cheminfo.marvin.preference.LabelFieldEditor;
import jp.co.selnevio.cheminfo.marvin.preference.SpacerFieldEditor;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for renderer defaults: fonts, bond geometry, bond styles and default cell size.
 * Values go into the plug-in's store under the same "jp.co.selnevio.cheminfo.marvin.dispopt." key
 * prefix as the option page.
 */
public final class MarvinRendererPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	/**
	 * The store must be in place before the page initialises its editors, because they load from
	 * and save to whatever store the page holds.
	 */
	public MarvinRendererPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(MarvinNodePlugin.getDefault().getPreferenceStore());
		setDescription("Marvin Renderer Preference");
	}

	/**
	 * Empty because the constructor already does all the setup this interface method would
	 * otherwise need.
	 */
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
        Composite parent = getFieldEditorParent();
        
        // Display
        
        LabelFieldEditor display = new LabelFieldEditor("Display", parent);
		addField(display);

        // A second heading with no key placed directly under "Display", so the two labels simply
        // stack.
        LabelFieldEditor atomLabels = new LabelFieldEditor("Atom & Bond Labels", parent);
        addField(atomLabels);

        // Font families are read from the machine running the workbench. The combo can therefore
        // offer a different list on each machine, and a font saved on another machine may not be
        // among its entries.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontFamily = ge.getAvailableFontFamilyNames();
        ComboFieldEditor atomFont = new ComboFieldEditor(
        		"jp.co.selnevio.cheminfo.marvin.dispopt.atomfont",
        		"Font",
        		createEntryNamesAndValues(fontFamily), parent);
        addField(atomFont);
        
        // The sizes are strings because ComboFieldEditor takes string pairs. The list is not
        // evenly spaced; it jumps from 16 to 18 and from 72 to 80, and only these sizes can be
        // picked.
        String[] fontSize = {
    			"5","6","7","8","9","10","11","12","13","14","15","16","18","20","22",
    			"24","26","28","32","36","40","44","48","54","60","66","72","80","88","96" };
        ComboFieldEditor atomSize = new ComboFieldEditor(
        		"jp.co.selnevio.cheminfo.marvin.dispopt.atomsize",
        		"Size",
        		createEntryNamesAndValues(fontSize), parent);
        addField(atomSize);
        
        DoubleFieldEditor bondSpacing = new DoubleFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.bondSpacing",
				"Bond spacing", parent);
		// Double.MIN_VALUE is the smallest positive double, not the most negative one, so the
		// lower bound sits just above zero. Every DoubleFieldEditor on this page passes the same
		// pair of bounds.
		bondSpacing.setValidRange(Double.MIN_VALUE, Double.MAX_VALUE);
		addField(bondSpacing);

        DoubleFieldEditor hashSpacing = new DoubleFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.hashSpacing",
				"Hash spacing", parent);
		hashSpacing.setValidRange(Double.MIN_VALUE, Double.MAX_VALUE);
		addField(hashSpacing);
        
        DoubleFieldEditor wireThickness = new DoubleFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.wireThickness",
				"Wireframe bond thickness", parent);
        wireThickness.setValidRange(Double.MIN_VALUE, Double.MAX_VALUE);
		addField(wireThickness);

        DoubleFieldEditor stickThickness = new DoubleFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.stickThickness",
				"Stick diameter", parent);
        stickThickness.setValidRange(Double.MIN_VALUE, Double.MAX_VALUE);
		addField(stickThickness);
        
        DoubleFieldEditor ballRadius = new DoubleFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.ballRadius",
				"Ball radius", parent);
        ballRadius.setValidRange(Double.MIN_VALUE, Double.MAX_VALUE);
		addField(ballRadius);
        
        DoubleFieldEditor bondLength = new DoubleFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.bondLength",
				"Bond Length in pt", parent);
        bondLength.setValidRange(Double.MIN_VALUE, Double.MAX_VALUE);
		addField(bondLength);
        
        DoubleFieldEditor margin = new DoubleFieldEditor(
        		"jp.co.selnevio.cheminfo.marvin.dispopt.margin",
        		"Margin size in pt", parent);
        margin.setValidRange(Double.MIN_VALUE, Double.MAX_VALUE);
		addField(margin);

        BooleanFieldEditor lone_pairs_as_line = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.lone_pairs_as_line",
				"Show Lone Pair as Line", parent);
		addField(lone_pairs_as_line);
		
        BooleanFieldEditor charge_with_circle = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.charge_with_circle",
				"Show Charge in Circle", parent);
		addField(charge_with_circle);
	    
	    SpacerFieldEditor space1 = new SpacerFieldEditor(parent);
		addField(space1);

        LabelFieldEditor bonds = new LabelFieldEditor("Bonds", parent);
		addField(bonds);

		// Each pair is a label followed by a stored value, so choosing "Points Upward (Daylight)"
		// writes "daylight".
		RadioGroupFieldEditor downwedge_modes = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.downwedge_modes",
				"Down Wedge Orientation", 2,
				new String[][] {
					{"Points Downward (MDL)", "mdl"},
					{"Points Upward (Daylight)", "daylight"}
				},
				parent);
		addField(downwedge_modes);

		// The values come from DispOptConsts, so what is stored depends on those constants rather
		// than on the labels shown.
		RadioGroupFieldEditor anybond_styles = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.anybond_styles",
				"Any Bond Line Style", 3,
				new String[][] {
					{"Automatic", DispOptConsts.ANYBOND_AUTO_S},
					{"Dashed", DispOptConsts.ANYBOND_DASHED_S},
					{"Solid", DispOptConsts.ANYBOND_SOLID_S}
				}, parent);
		addField(anybond_styles);
		
		// This heading covers the next two radio groups, whose own labels "Single atoms" and
		// "Multicenter" only make sense beneath it.
		LabelFieldEditor coordinate_bond = new LabelFieldEditor("Coordinate Bond Line Style", parent);
		addField(coordinate_bond);
		
		RadioGroupFieldEditor coordinate_bond_styles = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_styles",
				"Single atoms", 2,
				new String[][] {
					{"Arrow", "arrow"},
					{"Solid", "solid"}
				}, parent);
		addField(coordinate_bond_styles);

		// Both coordinate-bond groups store "solid" for their Solid choice, but under separate
		// keys, so the two settings stay independent.
		RadioGroupFieldEditor coordinate_bond_at_multicenter_styles = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_at_multicenter_styles",
				"Multicenter", 2,
				new String[][] {
					{"Hashed", "hashed"},
					{"Solid", "solid"}
				}, parent);
		addField(coordinate_bond_at_multicenter_styles);
				
	    SpacerFieldEditor space2 = new SpacerFieldEditor(parent);
		addField(space2);

        LabelFieldEditor structure = new LabelFieldEditor("Structure", parent);
		addField(structure);

        BooleanFieldEditor valence_error = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.valence_error",
				"Highlight Valence Errors", parent);
		addField(valence_error);

        BooleanFieldEditor lp_auto_flag = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.lp_auto_flag",
				"Automatic Lone Pair Calculation", parent);
		addField(lp_auto_flag);

		// Three choices in three columns fit on one row. Code reading this key must compare
		// against the stored values "on", "off" and "inChain", not the labels.
		RadioGroupFieldEditor carbon_vis_styles = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.carbon_vis_styles",
				"Carbon Labels", 3,
				new String[][] {
					{"Always", "on"},
					{"Never", "off"},
					{"At straight angles and at implicit H atoms", "inChain"}
				},
				parent);
		addField(carbon_vis_styles);
		
		// Uses the same "on"/"off" spelling as the carbon label group, but under its own key.
		RadioGroupFieldEditor ligand_order_styles = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.ligand_order_styles",
				"Ligand Orders", 3, 
				new String[][] { 
					{"Always", "on"},
					{"Never", "off"},
					{"On R-groups with definitions", "showOnlyWithDefinition"}
				}, parent);
		addField(ligand_order_styles);

        SpacerFieldEditor space3 = new SpacerFieldEditor(parent);
		addField(space3);

        LabelFieldEditor size = new LabelFieldEditor("Default size", parent);
		addField(size);

        IntegerFieldEditor row_height = new IntegerFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.row_height",
				"Row height (px)", parent);
		// IntegerFieldEditor rejects text outside 1..Integer.MAX_VALUE. Entering 0 or a negative
		// number marks the page invalid, and nothing is stored until the value is corrected.
		row_height.setValidRange(1, Integer.MAX_VALUE);
		addField(row_height);

        IntegerFieldEditor column_width = new IntegerFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.column_width",
				"Column width (px)", parent);
		column_width.setValidRange(1, Integer.MAX_VALUE);
		addField(column_width);

        // Here the label and stored value are identical, with the capitals as shown, so choosing
        // "Shrink" writes "Shrink".
        RadioGroupFieldEditor auto_scale_flag = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.auto_scale_flag",
				"Automatic Scaling", 3,
				new String[][] {
					{"Auto", "Auto"},
					{"Shrink", "Shrink"},
					{"Fix", "Fix"}
				},
				parent);
		addField(auto_scale_flag);

        DoubleFieldEditor scale = new DoubleFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.scale",
				"Scale factor in units of regular bond length", parent);
		scale.setValidRange(Double.MIN_VALUE, Double.MAX_VALUE);
		addField(scale);
	}
	
	/**
	 * Turns a flat list into the label/value pairs ComboFieldEditor expects, with each string
	 * serving as both, so {"12"} becomes {{"12","12"}}. An empty array yields an empty table, and
	 * input order is kept, so the combo lists entries in the order given.
	 */
	private String[][] createEntryNamesAndValues(String[] values) {
		String[][] namesAndValues = new String[values.length][2];
		for (int i = 0; i < values.length; i++) {
			namesAndValues[i][0] = values[i];
			namesAndValues[i][1] = values[i];
		}
		return namesAndValues;
	}
}
