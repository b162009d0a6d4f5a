/*
 * Resends a new excuse that failed to send. onCancel clears the absence's enabled flag, which
 * refreshList reads as unsent, and gives it a fresh groupId. It then queues a new-excuse request
 * under that id and rebuilds the Omluvenky list.
 */
package sms.nasems;

import app.model.InfoDialog;
import app.model.ScheduleData;

public class ResendNewAbsenceDialog extends InfoDialog {
    public final ResendClickListener listener;

    public ResendNewAbsenceDialog(ResendClickListener listener, String title, Object[] params) {
        super(title, params);
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        ScheduleData a = listener.absence;
        a.enabled = false;
        a.groupId = NasemsUtils.generateUniqueId();
        // Fields are joined with the {|} separator in this fixed order: command, state name,
        // primaryTypeId, secondaryTypeId, start, end, note, key.
        String omluvenka = "nova_omluvenka{|}" +
                NasemsUtils.selectedChild.name + "{|}" +
                listener.absence.primaryTypeId + "{|}" +
                listener.absence.secondaryTypeId + "{|}" +
                NasemsUtils.formatDate(listener.absence.startDate, "yyyy-MM-dd") + "{|}" +
                NasemsUtils.formatDate(listener.absence.endDate, "yyyy-MM-dd") + "{|}" +
                listener.absence.note + "{|}" +
                listener.absence.key;
        NasemsUtils.queueRequest(omluvenka, listener.absence.groupId, "Omluvenka");
        NasemsUtils.reloadData();
        listener.omluvenky.refreshList(listener.omluvenky.selectedChild);
    }
}
