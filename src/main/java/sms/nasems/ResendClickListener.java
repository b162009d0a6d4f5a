/*
 * Handles the resend button of an unsent card by asking for confirmation. It keeps the activity,
 * the absence and the id from resolveGroupId() for the dialogs to read. An absence with groupId 0
 * is a failed term change and gets ResendAbsenceDialog; any other gets ResendNewAbsenceDialog.
 */
package sms.nasems;

import android.view.View;

import app.model.InfoDialog;
import app.model.ScheduleData;

public class ResendClickListener implements View.OnClickListener {
    public final Omluvenky omluvenky;
    public final ScheduleData absence;
    public final int groupId;

    public ResendClickListener(Omluvenky omluvenky, ScheduleData a, int id) {
        this.omluvenky = omluvenky;
        this.absence = a;
        this.groupId = id;
    }

    @Override
    public void onClick(View view) {
        InfoDialog infoDialog;
        if (absence.groupId == 0) {
            infoDialog = new ResendAbsenceDialog(this, "Opravdu chcete znovu odeslat neodeslanou změnu termínu?", new Object[]{"Znovu odeslat", "#ffffff", R.drawable.ovaltopomluvenky, "NE", "#FFFFFF", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright});
        } else {
            infoDialog = new ResendNewAbsenceDialog(this, "Opravdu chcete znovu odeslat tuto neodeslanou omluvenku?", new Object[]{"Znovu odeslat", "#ffffff", R.drawable.ovaltopomluvenky, "NE", "#FFFFFF", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright});
        }
        infoDialog.show();
    }
}
