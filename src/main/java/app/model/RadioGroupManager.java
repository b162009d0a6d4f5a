package app.model;

import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks a set of radio buttons that need not share one RadioGroup, keeping manuallyChecked
 * consistent.
 */
public class RadioGroupManager
{
    public List<RadioButton> buttons = new ArrayList<RadioButton>();
    /**
     * Set to -1 by clearSelection; toggling a button directly does not update this.
     */
    public int selectedIndex;

    /**
     * Adds a button to the group.
     *
     * @param btn radio button to add
     */
    public void addButton( RadioButton btn) {
        buttons.add(btn);
    }

    /**
     * Clears the current selection.
     */
    public void clearSelection() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i) instanceof ToggleRadioButton) {
                ((ToggleRadioButton)buttons.get(i)).manuallyChecked = false;
            }
            buttons.get(i).setChecked(false);
        }
        selectedIndex = -1;
    }

    /**
     * Returns the index of the checked button.
     */
    public int getCheckedIndex() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isChecked()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Selects the button at the given index.
     *
     * @param idx target index
     */
    public void select(int idx) {
        // An out-of-range index is ignored and leaves the current selection unchanged.
        if (idx < 0 || (idx+1) > buttons.size()) {
            return;
        }
        for (int i = 0; i < buttons.size(); i++) {
            boolean isToggle = (buttons.get(i) instanceof ToggleRadioButton);
            if (i == idx) {
                if (isToggle) {
                    ((ToggleRadioButton)buttons.get(i)).manuallyChecked = true;
                }
                buttons.get(i).setChecked(true);
            } else {
                if (isToggle) {
                    ((ToggleRadioButton)buttons.get(i)).manuallyChecked = false;
                }
                buttons.get(i).setChecked(false);
            }
        }
        selectedIndex = idx;
    }

    /**
     * Selects a specific button instance.
     *
     * @param view button to select
     */
    public void selectButton( RadioButton view) {
        for (int i = 0; i < buttons.size(); i++) {
            // Matched by identity; a button not in the list changes nothing.
            if (view == buttons.get(i)) {
                select(i);
                return;
            }
        }
    }

    /**
     * Unchecks every button in the group; the given button is not consulted.
     *
     * @param view button that triggered the deselection
     */
    public void deselectButton( RadioButton view) {
        // Unlike clearSelection, this leaves selectedIndex unchanged.
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i) instanceof ToggleRadioButton) {
                ((ToggleRadioButton)buttons.get(i)).manuallyChecked = false;
            }
            buttons.get(i).setChecked(false);
        }
    }
}
