package app.model;

import android.content.Context;
import android.widget.RadioGroup;

import sms.nasems.NasemsUtils;

/**
 * Radio button that can be toggled off when tapped again.
 */
public class ToggleRadioButton extends androidx.appcompat.widget.AppCompatRadioButton
{
    /**
     * Tracks whether this button was checked by a tap or by the manager rather than by the group.
     */
    public boolean manuallyChecked = false;

    public ToggleRadioButton( Context context) {
        super(context);
    }

    /**
     * Toggles checked state and updates group selection.
     */
    @Override
    public void toggle() {
        NasemsUtils.logDebug("toggle");
        // A second tap on a checked button clears the whole group, so a group can end with nothing
        // checked.
        if (isChecked()) {
            manuallyChecked = false;
            if (getParent() instanceof RadioGroup) {
                ((RadioGroup)getParent()).clearCheck();
            }
        } else {
            manuallyChecked = true;
            setChecked(true);
        }
    }
}
