/*
 * Undoes an edit marker in its onCancel handler: removes every doneTasks entry of the selected
 * child whose reminderOffset and colorIndex match the listener's event, then redraws that child
 * through Akce.showChild.
 */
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
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited.
        for (int i = NasemsUtils.selectedChild.doneTasks.size() - 1; i >= 0; i--) {
            EventRecord editKontakt = NasemsUtils.selectedChild.doneTasks.get(i);

            if (editKontakt.reminderOffset == outer.event.reminderOffset && editKontakt.colorIndex == outer.event.colorIndex) {
                NasemsUtils.selectedChild.doneTasks.remove(i);
            }
        }

        Akce.showChild(outer.akce, Akce.getChildIndex(outer.akce));
    }
}
