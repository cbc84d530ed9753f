package jp.co.selnevio.cheminfo.marvin.preference;

import org.eclipse.swt.widgets.Composite;

/**
 * This is a FieldEditor that is used to organise preferences into separate sections.
 */
public final class SpacerFieldEditor extends LabelFieldEditor {
    /**
     * This is the only available constructor for this class.
     * @param parent a Composite associated with this editor.
     */
    public SpacerFieldEditor (Composite parent) {
        // The label text is empty, so this editor only adds a blank row as a gap.
        super ("", parent);
    }
}
