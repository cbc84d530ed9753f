package jp.co.selnevio.cheminfo.marvin.preference;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * This is a FieldEditor that shows a heading across all columns of a page; it stores nothing.
 */
public class LabelFieldEditor extends FieldEditor {

    /**
     * @param labelText the heading
     * @param parent a Composite associated with this editor.
     */
    public LabelFieldEditor(final String labelText, final Composite parent) {
        super("label", labelText, parent);
    }

    @Override
    protected void adjustForNumColumns(final int numColumns) {
        ((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
    }

    @Override
    protected void doFillIntoGrid(final Composite parent, final int numColumns) {
        GridData gridData = new GridData();
        gridData.horizontalSpan = numColumns;
        getLabelControl(parent).setLayoutData(gridData);
    }

    @Override
    public int getNumberOfControls() {
        return 1;
    }

    @Override
    protected void doLoad() {
        // Nothing is stored.
    }

    @Override
    protected void doLoadDefault() {
        // Nothing is stored.
    }

    @Override
    protected void doStore() {
        // Nothing is stored.
    }
}
