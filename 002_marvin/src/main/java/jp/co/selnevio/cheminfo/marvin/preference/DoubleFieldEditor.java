package jp.co.selnevio.cheminfo.marvin.preference;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This is a FieldEditor for a double preference within a valid range.
 */
public class DoubleFieldEditor extends StringFieldEditor {

    private double m_min = -Double.MAX_VALUE;

    private double m_max = Double.MAX_VALUE;

    /**
     * @param name the preference name
     * @param labelText the label
     * @param parent a Composite associated with this editor.
     */
    public DoubleFieldEditor(final String name, final String labelText, final Composite parent) {
        super(name, labelText, parent);
        setEmptyStringAllowed(false);
        setErrorMessage("Value must be a number");
    }

    /**
     * @param min the smallest valid value
     * @param max the largest valid value
     */
    public void setValidRange(final double min, final double max) {
        m_min = min;
        m_max = max;
        setErrorMessage("Value must be a number in the range of " + min + " to " + max);
    }

    @Override
    protected boolean checkState() {
        Text text = getTextControl();
        try {
            double value = Double.parseDouble(text.getText());
            if (value >= m_min && value <= m_max) {
                clearErrorMessage();
                return true;
            }
        } catch (NumberFormatException e) {
            // shown below
        }
        showErrorMessage();
        return false;
    }

    @Override
    protected void doLoad() {
        getTextControl().setText(Double.toString(getPreferenceStore().getDouble(getPreferenceName())));
        oldValue = getTextControl().getText();
    }

    @Override
    protected void doLoadDefault() {
        getTextControl().setText(Double.toString(getPreferenceStore().getDefaultDouble(getPreferenceName())));
        valueChanged();
    }

    @Override
    protected void doStore() {
        getPreferenceStore().setValue(getPreferenceName(), Double.parseDouble(getTextControl().getText()));
    }
}
