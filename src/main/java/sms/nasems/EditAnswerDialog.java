/*
 * Marks the event as being edited in its onCancel handler by adding a doneTasks entry that holds
 * only its reminderOffset and colorIndex, the same pair CancelEditDialog removes by; it then
 * redraws the child.
 */
package sms.nasems;

import app.model.EventRecord;
import app.model.InfoDialog;

public class EditAnswerDialog extends InfoDialog {
    private final AnswerClickListener outer;

    public EditAnswerDialog(AnswerClickListener outer, String message, Object[] buttons) {
        super(message, buttons);
        this.outer = outer;
    }

    @Override
    public void onCancel() {
        EventRecord editKontakt = new EventRecord();
        editKontakt.reminderOffset = outer.event.reminderOffset;
        editKontakt.colorIndex = outer.event.colorIndex;
        NasemsUtils.selectedChild.doneTasks.add(editKontakt);

        Akce.showChild(outer.akce, Akce.getChildIndex(outer.akce));
    }
}
