/*
 * Builds a grid-layout page of renderer display options, grouped under headings with blank rows
 * between the groups. The constructor binds the page to the plug-in's preference store before any
 * editor exists. createFieldEditors then creates each editor and registers it with addField. Once
 * registered, the page loads each editor's stored value when it opens, writes it back on OK and
 * resets it on Restore Defaults. The order of the addField calls is the order shown on screen.
 */
package jp.co.selnevio.cheminfo.marvin.renderer.preference;

import chemaxon.marvin.paint.DispOptConsts;

import jp.co.selnevio.cheminfo.marvin.MarvinNodePlugin;
import jp.co.selnevio.cheminfo.marvin.preference.LabelFieldEditor;
import jp.co.selnevio.cheminfo.marvin.preference.SpacerFieldEditor;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the renderer's display options. Every editor reads and writes the plug-in's
 * preference store under a key beginning "jp.co.selnevio.cheminfo.marvin.dispopt.", so renaming a
 * key leaves values saved under the old name behind.
 */
public final class MarvinRendererOptionPage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	/**
	 * GRID lays every editor out in the page's grid, so labels and controls line up in columns.
	 */
	public MarvinRendererOptionPage() {
		super(FieldEditorPreferencePage.GRID);
		// The store is set here rather than in init because the page hands its own store to each
		// registered editor when it initialises them. Without it the editors would have nothing to
		// load from or save to.
		setPreferenceStore(MarvinNodePlugin.getDefault().getPreferenceStore());
		setDescription("Marvin Renderer Option");
	}

	/**
	 * IWorkbenchPreferencePage requires this method; it is empty because the constructor already
	 * does all the setup.
	 */
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
        // Every editor must be created on this composite, or it falls outside the grid layout the
        // page applies to its editors.
        Composite parent = getFieldEditorParent();
        
        // Structure Display

        LabelFieldEditor structure_display = new LabelFieldEditor("Structure Display", parent);
		addField(structure_display);

        BooleanFieldEditor atsym = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.atsym",
				"Atom Symbols in 3D", parent);
		addField(atsym);

        // The third argument is the column count, so these four choices wrap into a row of three
        // and a row of one. Each pair is a label followed by a stored value, so the store gets the
        // DispOptConsts string, not the label.
        RadioGroupFieldEditor rendering_styles = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.rendering_styles",
				"Rendering Styles", 3,
				new String[][] {
					{"Wireframe", DispOptConsts.WIREFRAME_RENDERING_S},
					{"Sticks", DispOptConsts.STICKS_RENDERING_S},
					{"Ball and Stick", DispOptConsts.BALLSTICK_RENDERING_S},
					{"Spacefill", DispOptConsts.SPACEFILL_RENDERING_S}
				}, parent);
		addField(rendering_styles);

		// A blank row separating groups; like the headings, it has no key.
		SpacerFieldEditor space1 = new SpacerFieldEditor(parent);
		addField(space1);

        LabelFieldEditor colors = new LabelFieldEditor("Colors", parent);
        addField(colors);

		// The stored values are the lower-case second entries, so picking "CPK" writes "cpk" under
		// the color_schemes key.
		RadioGroupFieldEditor color_schemes = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.color_schemes",
				"Color Schemes", 4,
				new String[][] {
					{"Monochrome", "mono"},
					{"CPK", "cpk"},
					{"Shapely", "shapely"},
					{"Group", "group"}
				}, parent);
		addField(color_schemes);

        BooleanFieldEditor at_bond_color = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.at_bond_color",
				"Atom/Bond Sets", parent);
		addField(at_bond_color);

        BooleanFieldEditor amino_acid_bond_color = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.amino_acid_bond_color",
				"Peptide Bridges", parent);
		addField(amino_acid_bond_color);

        // ColorFieldEditor saves the chosen colour as an RGB string, so code reading this key has
        // to parse it back into an RGB value.
        ColorFieldEditor background = new ColorFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.background",
				"Background", parent);
		addField(background);

        BooleanFieldEditor transparent = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.transparent",
				"Transparent", parent);
		addField(transparent);

		SpacerFieldEditor space2 = new SpacerFieldEditor(parent);
		addField(space2);

        LabelFieldEditor stereo = new LabelFieldEditor("Stereo", parent);
		addField(stereo);

		// The stored values are integers written as strings, so choosing "All" writes "2". Code
		// reading this key has to parse it as a number.
		RadioGroupFieldEditor rs_options = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.rs_options",
				"R/S Labels", 4,
				new String[][] {
					{"All Possible", String.valueOf(3)},
					{"All", String.valueOf(2)},
					{"Absolute Stereo", String.valueOf(1)},
					{"None", String.valueOf(0)}
				}, parent);
		addField(rs_options);

        BooleanFieldEditor ez = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.ez",
				"E/Z Labels", parent);
		addField(ez);

        BooleanFieldEditor mp = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.mp",
				"M/P Labels", parent);
		addField(mp);

        BooleanFieldEditor abs = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.abs",
				"Absolute Labels", parent);
		addField(abs);

		SpacerFieldEditor space3 = new SpacerFieldEditor(parent);
		addField(space3);

		// Four entries in four columns, so all the choices sit on a single row.
		RadioGroupFieldEditor implicith_levels = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.implicith_levels",
				"Implicit Hydrogens", 4,
				new String[][] {
					{"On All", "all"},
					{"On Hetero and Terminal", "heteroterm"},
					{"On Hetero", "hetero"},
					{"Off", "off"}
				}, parent);
		addField(implicith_levels);

		SpacerFieldEditor space4 = new SpacerFieldEditor(parent);
		addField(space4);

		// Here the label and the stored value are the same text, "1-letter" or "3-letter".
		RadioGroupFieldEditor peptide_display = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.peptide_display",
				"Peptide Display", 2,
				new String[][] {
					{"1-letter", "1-letter"},
					{"3-letter", "3-letter"}
				}, parent);
		addField(peptide_display);

		SpacerFieldEditor space5 = new SpacerFieldEditor(parent);
		addField(space5);

        LabelFieldEditor advanced = new LabelFieldEditor("Advanced", parent);
		addField(advanced);

		// As with the R/S labels, the choice is stored as the string form of an integer, so "IUPAC
		// Numbering" writes "2".
		RadioGroupFieldEditor atnum = new RadioGroupFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.atnum",
				"Atom Numbering", 3,
				new String[][] {
					{"Off", String.valueOf(0)},
					{"Atom Numbers", String.valueOf(1)},
					{"IUPAC Numbering", String.valueOf(2)}
				}, parent);
		addField(atnum);

        BooleanFieldEditor atprop = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.atprop",
				"Atom Properties", parent);
		addField(atprop);

        BooleanFieldEditor atmap = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.atmap",
				"Atom Mapping", parent);
		addField(atmap);

        BooleanFieldEditor grinv = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.grinv",
				"Graph Invariants", parent);
		addField(grinv);

        BooleanFieldEditor bondlen = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.bondlen",
				"Bond Lengths", parent);
		addField(bondlen);

        BooleanFieldEditor lp = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.lp",
				"Lone Pairs", parent);
		addField(lp);

        BooleanFieldEditor rgroups = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.rgroups",
				"R-groups", parent);
		addField(rgroups);

        BooleanFieldEditor rlogic = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.rlogic",
				"R-Logic", parent);
		addField(rlogic);

        BooleanFieldEditor valence_prop_visibility = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.valence_prop_visibility",
				"Valence", parent);
		addField(valence_prop_visibility);

        BooleanFieldEditor ligand_error_visibility = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.ligand_error_visibility",
				"Ligand Error", parent);
		addField(ligand_error_visibility);

        BooleanFieldEditor attachment_points_visibility = new BooleanFieldEditor(
				"jp.co.selnevio.cheminfo.marvin.dispopt.attachment_points_visibility",
				"S-group Attachment", parent);
		addField(attachment_points_visibility);
	}
}
