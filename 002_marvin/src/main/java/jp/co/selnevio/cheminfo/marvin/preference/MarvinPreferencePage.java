package jp.co.selnevio.cheminfo.marvin.preference;

import java.util.Set;

import jp.co.selnevio.cheminfo.marvin.MarvinNodePlugin;
import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.version.VersionInfo;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the Marvin extensions; extended from
 * {@link org.eclipse.jface.preference.FieldEditorPreferencePage}, with default
 * values set in {@link MarvinPreferenceInitializer}.
 * 
 */
public final class MarvinPreferencePage extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage {

    // Default Constructor
    public MarvinPreferencePage() {
        // GRID lays out each field editor's label and control in columns shared by all fields on
        // the page.
        super(FieldEditorPreferencePage.GRID);
        // This must be the same store the initializer fills, or the fields show no defaults.
        setPreferenceStore(MarvinNodePlugin.getDefault().getPreferenceStore());
        setDescription(
            "Marvin Extensions (ver " +
            VersionInfo.MARVIN_EXTENSIONS_VERSION +
            " based on Marvin " +
            VersionInfo.MARVIN_VERSION +
            ") preferences");
    }

    // Creates the Fields ------------------------------------------------------
    @Override
    protected void createFieldEditors() {
        // Composite parent
        Composite parent = getFieldEditorParent();

        // ComboFieldEditor - "MarvinSketch Default Output Type"
        Set<String> types = StructureDataType.getTypeStrings();
        // Combo entries follow the iteration order of the returned set.
        String[] dataType = types.toArray(new String[types.size()]);

        // Each type string is both the shown label and the stored value.
        ComboFieldEditor marvinsketch_default_type = new ComboFieldEditor(
            MarvinPreferenceInitializer.MARVINSKETCH_DEFAULT_TYPE,
            "MarvinSketch Default Output Type", createEntryNamesAndValues(dataType),
            parent);
        addField(marvinsketch_default_type);

        // ComboFieldEditor - "MarvinView Default Layout"
        ComboFieldEditor marvinview_layout = new ComboFieldEditor(
            MarvinPreferenceInitializer.MARVINVIEW_LAYOUT,
            "MarvinView Default Layout", new String[][] {
                {
                    "Automatic", String.valueOf(0)
                },
                {
                    "Molecule matrix", String.valueOf(1)
                },
                {
                    "Spreadsheet", String.valueOf(2)
                }
            }, parent);
        // Layout values are stored as the strings "0" to "2"; the int default 0 is read back as
        // "0", selecting "Automatic".
        addField(marvinview_layout);

    }

    /**
     * Nothing to set up here; the store is assigned in the constructor.
     */
    @Override
    public void init(IWorkbench workbench) {
    }


    // Private methods --------------------------------------------------------
    /**
     * Returns an 2d array of names and values
     * @param values the entries, each used as both name and value
     * @return an array of {name, value} pairs
     */
    private String[][] createEntryNamesAndValues(String[] values) {
        // An empty input yields an empty array, leaving the combo without entries.
        String[][] namesAndValues = new String[values.length][2];
        for (int i = 0; i < values.length; i++) {
            namesAndValues[i][0] = values[i];
            namesAndValues[i][1] = values[i];
        }
        return namesAndValues;
    }
}
