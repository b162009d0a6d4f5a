package sms.nasems;

import app.model.EventRecord;
import app.model.InfoDialog;

public class CancelEditDialog extends InfoDialog {
    private final AnswerClickListener outer;

    public CancelEditDialog(AnswerClickListener outer, String message, Object[] buttons) {
        super(message, buttons);
        this.outer = outer;
    }

    @Override
    public void onCancel() {
        // Same backward removal as in DeleteAnswerDialog, here over pendingEdits. All edits
        // sharing this reminderOffset and colorIndex are dropped.
        for (int i = NasemsUtils.selectedChild.pendingEdits.size() - 1; i >= 0; i--) {
            EventRecord editKontakt = NasemsUtils.selectedChild.pendingEdits.get(i);

            if (editKontakt.reminderOffset == outer.event.reminderOffset && editKontakt.colorIndex == outer.event.colorIndex) {
                NasemsUtils.selectedChild.pendingEdits.remove(i);
            }
        }

        Akce.showChild(outer.akce, Akce.getChildIndex(outer.akce));
    }
}
