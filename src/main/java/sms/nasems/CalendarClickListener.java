/*
 * Opens a CalendarDialog asking whether to add the event to the calendar; the dialog keeps this
 * listener and reads its event field in its onCancel handler to build the calendar request.
 */
package sms.nasems;

import android.view.View;

import app.model.EventRecord;

public class CalendarClickListener implements View.OnClickListener {
    final Akce akce;
    final EventRecord event;

    public CalendarClickListener(Akce akce, EventRecord event) {
        this.akce = akce;
        this.event = event;
    }

    @Override
    public void onClick(View view) {
        CalendarDialog dialog = new CalendarDialog(this, "Přejete si vložit akci do kalendáře?", new Object[]{"Kalendář", "#ffffff", R.drawable.ovaltopakce, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright});
        dialog.show();
    }
}
