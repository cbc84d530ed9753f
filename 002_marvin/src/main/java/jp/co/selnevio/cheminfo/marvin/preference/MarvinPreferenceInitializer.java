package jp.co.selnevio.cheminfo.marvin.preference;

import chemaxon.marvin.paint.DispOptConsts;

import jp.co.selnevio.cheminfo.marvin.MarvinNodePlugin;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.RGB;

/**
 * Initializer class for preferences.
 */
public final class MarvinPreferenceInitializer extends AbstractPreferenceInitializer {

    // Default option type for MarvinSketch
    public static final String MARVINSKETCH_DEFAULT_TYPE =
        "jp.co.selnevio.cheminfo.marvin.marvinsketch_default_type";
    // Default layout for MarvinView
    public static final String MARVINVIEW_LAYOUT =
        "jp.co.selnevio.cheminfo.marvin.marvinview_layout";

    // <normal' options -----------------------------------------------------
    // Atom symbol ("C" or "Pseudo atom")
    public static final String ATSYM =
        "jp.co.selnevio.cheminfo.marvin.dispopt.atsym";
    // Select from list
    public static final String RENDERING_STYLES =
        "jp.co.selnevio.cheminfo.marvin.dispopt.rendering_styles";
    // Select from list
    public static final String COLOR_SCHEMES =
        "jp.co.selnevio.cheminfo.marvin.dispopt.color_schemes";
    // Bond color ("At bond color")
    public static final String AT_BOND_COLOR =
        "jp.co.selnevio.cheminfo.marvin.dispopt.at_bond_color";
    // Select from list
    public static final String AMINO_ACID_BOND_COLOR =
        "jp.co.selnevio.cheminfo.marvin.dispopt.amino_acid_bond_color";
    // background
    public static final String BACKGROUND =
        "jp.co.selnevio.cheminfo.marvin.dispopt.background";
    // transparent background
    public static final String TRANSPARENT =
        "jp.co.selnevio.cheminfo.marvin.dispopt.transparent";
    // RS options ("R", "S" or "R/S")
    public static final String RS_OPTIONS =
        "jp.co.selnevio.cheminfo.marvin.dispopt.rs_options";
    // E/Z ("Stereochemistry")
    public static final String EZ =
        "jp.co.selnevio.cheminfo.marvin.dispopt.ez";
    // Parity
    public static final String MP =
        "jp.co.selnevio.cheminfo.marvin.dispopt.mp";
    // ABS ("Absolute stereochemistry")
    public static final String ABS =
        "jp.co.selnevio.cheminfo.marvin.dispopt.abs";
    // Implicit H Levels ("Always" or "Never")
    public static final String IMPLICITH_LEVELS =
        "jp.co.selnevio.cheminfo.marvin.dispopt.implicith_levels";
    // Select from list ("1-letter code" or "3-letter code")
    public static final String PEPTIDE_DISPLAY =
        "jp.co.selnevio.cheminfo.marvin.dispopt.peptide_display";
    // Atom number ("Atom number in Molecular Graph")
    public static final String ATNUM =
        "jp.co.selnevio.cheminfo.marvin.dispopt.atnum";
    // Atome Properties ("Atomic Properties")
    public static final String ATPROP =
        "jp.co.selnevio.cheminfo.marvin.dispopt.atprop";
    // Atom Maps ("Atom Maps")
    public static final String ATMAP =
        "jp.co.selnevio.cheminfo.marvin.dispopt.atmap";
    // Group Invariant ("Group Invariant")
    public static final String GRINV =
        "jp.co.selnevio.cheminfo.marvin.dispopt.grinv";
    // Bond Length ("Bond Length")
    public static final String BONDLEN =
        "jp.co.selnevio.cheminfo.marvin.dispopt.bondlen";
    // Lone Pairs ("Lone Pairs")
    public static final String LP =
        "jp.co.selnevio.cheminfo.marvin.dispopt.lp";
    // Rgroups ("R-groups")
    public static final String RGROUPS =
        "jp.co.selnevio.cheminfo.marvin.dispopt.rgroups";
    // Rgroups ("R-logic")
    public static final String RLOGIC =
        "jp.co.selnevio.cheminfo.marvin.dispopt.rlogic";
    // Valence Properties ("Valence Properties")
    public static final String VALENCE_PROP_VISIBILITY =
        "jp.co.selnevio.cheminfo.marvin.dispopt.valence_prop_visibility";
    // Ligand Errors ("Ligand Errors")
    public static final String LIGAND_ERROR_VISIBILITY =
        "jp.co.selnevio.cheminfo.marvin.dispopt.ligand_error_visibility";
    // Attachment Points ("Attachment Points")
    public static final String ATTACHMENT_POINTS_VISIBILITY =
        "jp.co.selnevio.cheminfo.marvin.dispopt.attachment_points_visibility";
    // Atom Font Name List ("Atom font")
    public static final String ATOMFONT =
        "jp.co.selnevio.cheminfo.marvin.dispopt.atomfont";
    // Atom Font Size ("Atom font size")
    public static final String ATOMSIZE =
        "jp.co.selnevio.cheminfo.marvin.dispopt.atomsize";
    // Bond Spacing ("\u0394bond spacing")
    public static final String BONDSPACING =
        "jp.co.selnevio.cheminfo.marvin.dispopt.bondSpacing";
    // Hash Spacing ("\u0394hash spacing")
    public static final String HASHSPACING =
        "jp.co.selnevio.cheminfo.marvin.dispopt.hashSpacing";

    // 3D options -----------------------------------------------------------
    // Wire Thickness ("Wire thickness")
    public static final String WIRETHICKNESS =
        "jp.co.selnevio.cheminfo.marvin.dispopt.wireThickness";
    // Stick Thickness ("Stick thickness")
    public static final String STICKTHICKNESS =
        "jp.co.selnevio.cheminfo.marvin.dispopt.stickThickness";
    // Ball Radius ("Ball radius")
    public static final String BALLRADIUS =
        "jp.co.selnevio.cheminfo.marvin.dispopt.ballRadius";
    // Bond Length ("Bond length" - can be edited)
    public static final String BONDLENGTH =
        "jp.co.selnevio.cheminfo.marvin.dispopt.bondLength";
    // Margin ("Margin")
    public static final String MARGIN =
        "jp.co.selnevio.cheminfo.marvin.dispopt.margin";

    // Advanced options ---------------------------------------------------
    // Lone pairs as line ("Lone pairs as line")
    public static final String LONE_PAIRS_AS_LINE =
        "jp.co.selnevio.cheminfo.marvin.dispopt.lone_pairs_as_line";
    // Charge with circle ("Charge with circle")
    public static final String CHARGE_WITH_CIRCLE =
        "jp.co.selnevio.cheminfo.marvin.dispopt.charge_with_circle";
    // Select from list
    public static final String DOWNWEDGE_MODES =
        "jp.co.selnevio.cheminfo.marvin.dispopt.downwedge_modes";
    // Ambiguous bond styles ("Ambiguous bond styles")
    public static final String ANYBOND_STYLES =
        "jp.co.selnevio.cheminfo.marvin.dispopt.anybond_styles";
    // Dative bond styles
    public static final String COORDINATE_BOND_STYLES =
        "jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_styles";
    // Dative bond at multicenter styles
    public static final String COORDINATE_BOND_AT_MULTICENTER_STYLES =
        "jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_at_multicenter_styles";
    // Valence error ("Valence error")
    public static final String VALENCE_ERROR =
        "jp.co.selnevio.cheminfo.marvin.dispopt.valence_error";
    // Lone pairs Auto Display ("Lone pairs Auto Display")
    public static final String LP_AUTO_FLAG =
        "jp.co.selnevio.cheminfo.marvin.dispopt.lp_auto_flag";
    // Select from list - default "Show carbon in chain"
    public static final String CARBON_VIS_STYLES =
        "jp.co.selnevio.cheminfo.marvin.dispopt.carbon_vis_styles";
    // Select from list - default "Show only with definition"
    public static final String LIGAND_ORDER_STYLES =
        "jp.co.selnevio.cheminfo.marvin.dispopt.ligand_order_styles";

    // Output Options Panel in "jp.co.selnevio.cheminfo.marvin.gui"
    // Row Height ("Row height")
    public static final String ROW_HEIGHT =
        "jp.co.selnevio.cheminfo.marvin.dispopt.row_height";
    // Column Width ("Column Width")
    public static final String COLUMN_WIDTH =
        "jp.co.selnevio.cheminfo.marvin.dispopt.column_width";

    // MarvinSketch Panel in "jp.co.selnevio.cheminfo.marvin.gui"
    // Auto Scale ("Auto scale")
    public static final String AUTO_SCALE_FLAG =
        "jp.co.selnevio.cheminfo.marvin.dispopt.auto_scale_flag";
    // Scale ("Scale")
    public static final String SCALE =
        "jp.co.selnevio.cheminfo.marvin.dispopt.scale";


    // Init initial(default) values -----------------------------------------
    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = MarvinNodePlugin.getDefault()
            .getPreferenceStore();

        // Default option type for MarvinSketch
        store.setDefault(MARVINSKETCH_DEFAULT_TYPE, OutputOptionsPanel.DEFAULT_TYPE);
        // Default layout for MarvinView (automatic)
        store.setDefault(MARVINVIEW_LAYOUT, 0);

        // <normal' options -----------------------------------------------------
        // Atom symbol ("C" or "Pseudo atom")
        store.setDefault(ATSYM, true);
        // Select from list
        store.setDefault(RENDERING_STYLES, DispOptConsts.WIREFRAME_RENDERING_S);
        // Select from list
        store.setDefault(COLOR_SCHEMES, "cpk");
        // Bond color ("At bond color")
        store.setDefault(AT_BOND_COLOR, true);
        // Select from list
        store.setDefault(AMINO_ACID_BOND_COLOR, true);
        // background
        store.setDefault(BACKGROUND, StringConverter.asString((new RGB(0xFF, 0xFF, 0xFF))));
        // transparent background
        store.setDefault(TRANSPARENT, false);
        // RS options ("R", "S" or "R/S")
        store.setDefault(RS_OPTIONS, 0);
        // E/Z ("Stereochemistry")
        store.setDefault(EZ, false);
        // Parity
        store.setDefault(MP, false);
        // ABS ("Absolute stereochemistry")
        store.setDefault(ABS, false);
        // Implicit H Levels ("Always" or "Never")
        store.setDefault(IMPLICITH_LEVELS, "heteroterm");
        // Select from list ("1-letter code" or "3-letter code")
        store.setDefault(PEPTIDE_DISPLAY, "3-letter");
        // Atom number ("Atom number in Molecular Graph")
        store.setDefault(ATNUM, 0);
        // Atome Properties ("Atomic Properties")
        store.setDefault(ATPROP, true);
        // Atom Maps ("Atom Maps")
        store.setDefault(ATMAP, true);
        // Group Invariant ("Group Invariant")
        store.setDefault(GRINV, false);
        // Bond Length ("Bond Length")
        store.setDefault(BONDLEN, false);
        // Lone Pairs ("Lone Pairs")
        store.setDefault(LP, false);
        // Rgroups ("R-groups")
        store.setDefault(RGROUPS, true);
        // Rgroups ("R-logic")
        store.setDefault(RLOGIC, false);
        // Valence Properties ("Valence Properties")
        store.setDefault(VALENCE_PROP_VISIBILITY, true);
        // Ligand Errors ("Ligand Errors")
        store.setDefault(LIGAND_ERROR_VISIBILITY, true);
        // Attachment Points ("Attachment Points")
        store.setDefault(ATTACHMENT_POINTS_VISIBILITY, true);
        // Atom Font Name List ("Atom font")
        store.setDefault(ATOMFONT, "SansSerif");
        // Atom Font Size ("Atom font size")
        store.setDefault(ATOMSIZE, 10);
        // Bond Spacing ("\u0394bond spacing")
        store.setDefault(BONDSPACING, 18.0 / 100.0);
        // Hash Spacing ("\u0394hash spacing")
        store.setDefault(HASHSPACING, 15.0 / 100.0);

        // 3D options -----------------------------------------------------------
        // Wire Thickness ("Wire thickness")
        store.setDefault(WIRETHICKNESS, 32.0 / 500.0);
        // Stick Thickness ("Stick thickness")
        store.setDefault(STICKTHICKNESS, 50.0 / 500.0);
        // Ball Radius ("Ball radius")
        store.setDefault(BALLRADIUS, 1.0 / 2.0);
        // Bond Length ("Bond length" - can be edited)
        store.setDefault(BONDLENGTH, 28.0);
        // Margin ("Margin")
        store.setDefault(MARGIN, 10.0);

        // Advanced options ---------------------------------------------------
        // Lone pairs as line ("Lone pairs as line")
        store.setDefault(LONE_PAIRS_AS_LINE, false);
        // Charge with circle ("Charge with circle")
        store.setDefault(CHARGE_WITH_CIRCLE, false);
        // Select from list
        store.setDefault(DOWNWEDGE_MODES, "mdl");
        // Ambiguous bond styles ("Ambiguous bond styles")
        store.setDefault(ANYBOND_STYLES, DispOptConsts.ANYBOND_AUTO_S);
        // Dative bond styles
        store.setDefault(COORDINATE_BOND_STYLES, "arrow");
        // Dative bond at multicenter styles
        store.setDefault(COORDINATE_BOND_AT_MULTICENTER_STYLES, "hashed");
        // Valence error ("Valence error")
        store.setDefault(VALENCE_ERROR, true);
        // Lone pairs Auto Display ("Lone pairs Auto Display")
        store.setDefault(LP_AUTO_FLAG, true);
        // Select from list
        store.setDefault(CARBON_VIS_STYLES, "inChain");
        // Select from list
        store.setDefault(LIGAND_ORDER_STYLES, "showOnlyWithDefinition");

        // Output Options Panel in "jp.co.selnevio.cheminfo.marvin.gui"
        // Row Height ("Row height")
        store.setDefault(ROW_HEIGHT, 64);
        // Column Width ("Column Width")
        store.setDefault(COLUMN_WIDTH, 75);

        // MarvinSketch Panel in "jp.co.selnevio.cheminfo.marvin.gui"
        // Auto Scale ("Auto scale")
        store.setDefault(AUTO_SCALE_FLAG, "Auto");
        // Scale ("Scale")
        store.setDefault(SCALE, 26.4);
    }
}
