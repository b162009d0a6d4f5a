/*
 * Records a confirmed term change or cancellation for one absence and updates that card in place.
 * The onCancel override reads the card's views and edited dates from the ChangeTermClickListener.
 * It stores a new entry in the selected state's archivedFavorites and queues a request under that
 * entry's kind. It then reloads data and switches the card from edit mode back to its history view
 * with a sending badge.
 */
package sms.nasems;

import android.graphics.Color;

import app.model.InfoDialog;
import app.model.ScheduleEntry;

public class ConfirmChangeTermDialog extends InfoDialog {
    public final ChangeTermClickListener listener;

    public ConfirmChangeTermDialog(ChangeTermClickListener listener, String title, Object[] params) {
        super(title, params);
        this.listener = listener;
    }

    @Override
    public void onCancel() {
        ScheduleEntry favorite = new ScheduleEntry();
        favorite.kind = NasemsUtils.generateUniqueId();
        favorite.title = listener.absence.code;
        favorite.active = listener.checkBox.isChecked();
        // A ticked checkbox means cancellation, so the entry keeps null dates, which
        // buildTermHistory shows as a cancelled excuse.
        if (!favorite.active) {
            favorite.endDate = listener.absence.lastEnd;
            favorite.startDate = listener.absence.lastStart;
        } else {
            favorite.endDate = null;
            favorite.startDate = null;
        }
        NasemsUtils.selectedChild.archivedFavorites.add(favorite);

        // Joins the command, state name, absence code, start, end and cancel flag with the {|}
        // separator, in this fixed order.
        String omlu = "omluvenka_zmenit_termin{|}" +
                NasemsUtils.selectedChild.name + "{|}" +
                favorite.title + "{|}" +
                NasemsUtils.formatDate(favorite.startDate, "yyyy-MM-dd") + "{|}" +
                NasemsUtils.formatDate(favorite.endDate, "yyyy-MM-dd") + "{|}" +
                (favorite.active ? "1" : "0");
        NasemsUtils.queueRequest(omlu, favorite.kind, "Omluvenka");
        NasemsUtils.reloadData();

        // sending is true and unsent is false, so the badge shows the sending state whatever the
        // status is.
        Omluvenky.rebuildStatusBadge(listener.omluvenky, listener.badgeSlot, true, false, listener.absence.status);
        Omluvenky.buildTermHistoryFor(listener.omluvenky, listener.termHistory, listener.absence);
        NasemsUtils.fadeIn(listener.termHistory);
        NasemsUtils.fadeOut(listener.editors);
        NasemsUtils.fadeOut(listener.changeButton);
        NasemsUtils.fadeOut(listener.actionRow);
        NasemsUtils.fadeIn(listener.badgeSlot);
        listener.termLabel.setText("V termínu:");
        // The colour comes from the tag set when the card was built; tag 1 means the card had no
        // term history at that time.
        listener.termLabel.setTextColor(Color.parseColor(((int) listener.termLabel.getTag()) == 1 ? "#98cae3" : "#c8c8c8"));
    }
}
