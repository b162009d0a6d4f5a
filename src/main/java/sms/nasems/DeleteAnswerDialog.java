/*
 * Discards an unsent answer in its onCancel handler: removes every pendingTasks entry of the
 * selected child matching the event's reminderOffset and colorIndex, reloads data, then redraws
 * the child.
 */
package sms.nasems;

import app.model.EventRecord;
import app.model.InfoDialog;

public class DeleteAnswerDialog extends InfoDialog {
    private final AnswerClickListener outer;

    public DeleteAnswerDialog(AnswerClickListener outer, String message, Object[] buttons) {
        super(message, buttons);
        this.outer = outer;
    }

    @Override
    public void onCancel() {
        // Backward loop, so each removal leaves the indexes still to be visited unchanged.
        for (int i = NasemsUtils.selectedChild.pendingTasks.size() - 1; i >= 0; i--) {
            EventRecord kontakt = NasemsUtils.selectedChild.pendingTasks.get(i);

            if (kontakt.reminderOffset == outer.event.reminderOffset && kontakt.colorIndex == outer.event.colorIndex) {
                NasemsUtils.selectedChild.pendingTasks.remove(i);
            }
        }

        NasemsUtils.reloadData();
        Akce.showChild(outer.akce, Akce.getChildIndex(outer.akce));
    }
}
