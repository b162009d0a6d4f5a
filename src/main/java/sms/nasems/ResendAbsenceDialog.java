/*
 * Resends a term change that failed to send. onCancel finds the archivedFavorites entry whose kind
 * equals the listener's groupId. It clears that entry's repeating flag, which refreshList reads as
 * unsent, and gives it a fresh id. It then queues the same term-change request that
 * ConfirmChangeTermDialog builds, reloads data and rebuilds the Omluvenky list.
 */
package sms.nasems;

import app.model.InfoDialog;
import app.model.ScheduleEntry;

public class ResendAbsenceDialog extends InfoDialog {
    public final ResendClickListener listener;

    public ResendAbsenceDialog(ResendClickListener listener, String title, Object[] params) {
        super(title, params);
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        // Scans from the end and stops at the first match, so at most one entry is resent. With no
        // match, nothing is queued or refreshed.
        for (int i = NasemsUtils.selectedChild.archivedFavorites.size() - 1; i >= 0; i--) {
            if (NasemsUtils.selectedChild.archivedFavorites.get(i).kind == listener.groupId) {
                ScheduleEntry o = NasemsUtils.selectedChild.archivedFavorites.get(i);
                o.repeating = false;
                o.kind = NasemsUtils.generateUniqueId();
                String msg = "omluvenka_zmenit_termin{|}" +
                        NasemsUtils.selectedChild.name + "{|}" +
                        o.title + "{|}" +
                        NasemsUtils.formatDate(o.startDate, "yyyy-MM-dd") + "{|}" +
                        NasemsUtils.formatDate(o.endDate, "yyyy-MM-dd") + "{|}" +
                        (o.active ? "1" : "0");
                NasemsUtils.queueRequest(msg, o.kind, "Omluvenka");
                NasemsUtils.reloadData();
                listener.omluvenky.refreshList(listener.omluvenky.selectedChild);
                break;
            }
        }
    }
}
