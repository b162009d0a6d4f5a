/*
 * Validates a term change that the user entered on one absence card and, if it passes, asks for
 * confirmation through ConfirmChangeTermDialog. Omluvenky builds one listener per editable card
 * and hands it that card's views. The dialog later reads those views through this object's public
 * fields to record the change and restore the card, so the listener is the state the card and the
 * dialog share.
 */
package sms.nasems;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import app.model.InfoDialog;
import app.model.ScheduleData;

public class ChangeTermClickListener implements View.OnClickListener {
    public final Omluvenky omluvenky;
    public final ScheduleData absence;
    public final CheckBox checkBox;
    public final LinearLayout badgeSlot;
    public final LinearLayout termHistory;
    public final LinearLayout editors;
    public final TextView changeButton;
    public final LinearLayout actionRow;
    public final TextView termLabel;

    public ChangeTermClickListener(Omluvenky omluvenky,
                                   ScheduleData a,
                                   CheckBox checkBox,
                                   LinearLayout badgeSlot,
                                   LinearLayout termHistory,
                                   LinearLayout editors,
                                   TextView changeButton,
                                   LinearLayout actionRow,
                                   TextView termLabel) {
        this.omluvenky = omluvenky;
        this.absence = a;
        this.checkBox = checkBox;
        this.badgeSlot = badgeSlot;
        this.termHistory = termHistory;
        this.editors = editors;
        this.changeButton = changeButton;
        this.actionRow = actionRow;
        this.termLabel = termLabel;
    }

    @Override
    public void onClick(View view) {
        String errorMessage = "";
        // Only the first failing check sets a message. The checks are: the chosen to-date
        // (lastEnd) is before the from-date (lastStart); both dates still equal their seeded
        // values (Omluvenky seeds lastEnd from resolveStart() and lastStart from resolveEnd());
        // resolveStart() is already past; or the from-date was changed while resolveEnd() is today
        // or past.
        if (NasemsUtils.isBeforeDate(absence.lastEnd, absence.lastStart))
            errorMessage = "Neplatně zadané datum";
        else if (NasemsUtils.isSameDay(absence.resolveStart(), absence.lastEnd) &&
                NasemsUtils.isSameDay(absence.resolveEnd(), absence.lastStart))
            errorMessage = "Změněný termín je shodný s původními hodnotami";
        else if (NasemsUtils.isBeforeDate(absence.resolveStart(), new Date()))
            errorMessage = "Konec omluvenky nelze změnit. Toto datum již proběhlo";
        else if (!NasemsUtils.isSameDay(absence.resolveEnd(), absence.lastStart) &&
                (absence.resolveEnd().before(new Date()) ||
                        NasemsUtils.isSameDay(absence.resolveEnd(), new Date())))
            errorMessage = "Začátek omluvenky nelze změnit. Toto datum již proběhlo";
        boolean error = false;
        // A ticked cancel checkbox skips every error, because the dialog then stores the change
        // with null dates instead of lastStart and lastEnd.
        if (checkBox == null || !checkBox.isChecked()) {
            error = !errorMessage.isEmpty();
        }
        if (error) {
            NasemsUtils.showToast(errorMessage);
        } else {
            InfoDialog dialog = new ConfirmChangeTermDialog(this,
                    "Přejete si potvrdit nový termín?",
                    new Object[]{"Potvrdit změnu termínu", "#ffffff", R.drawable.ovaltopomluvenky, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright});
            dialog.show();
        }
    }
}
