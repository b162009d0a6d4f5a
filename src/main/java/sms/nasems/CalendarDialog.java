/*
 * Builds an Android calendar edit intent from the listener's EventRecord and starts it on
 * NasemsUtils.currentActivity when InfoDialog calls onCancel. The title is the event name, and the
 * description joins location, the code field and a positive amount. The category and description
 * fields are parsed as HH:mm begin and end times. These times are applied to startDate or endDate
 * depending on which dates exist and whether both fall on the same day. With neither time parsed
 * the event is marked all day, and any exception ends in a toast.
 */
package sms.nasems;

import android.content.Intent;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.model.InfoDialog;

public class CalendarDialog extends InfoDialog {
    private final CalendarClickListener outer;

    public CalendarDialog(CalendarClickListener outer, String message, Object[] buttons) {
        super(message, buttons);
        this.outer = outer;
    }

    @Override
    public void onCancel() {

        try {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");

            intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);

            // Collects the description; mestoSet records that a part is already present, so the
            // next part gets a blank-line separator, e.g. location "Hall" and code "boots" give
            // "Hall\n\nS sebou: boots".
            String mestoText = "";

            if (!NasemsUtils.isBlank(this.outer.event.name)) {
                intent.putExtra(CalendarContract.Events.TITLE, this.outer.event.name);
            }

            boolean mestoSet = false;

            if (!NasemsUtils.isBlank(this.outer.event.location)) {
                mestoText += this.outer.event.location;
                mestoSet = true;
            }

            if (!NasemsUtils.isBlank(this.outer.event.code)) {
                if (mestoSet) {
                    mestoText += "\n\n";
                }

                mestoText += "S sebou: " + this.outer.event.code;
                mestoSet = true;
            }

            // Zero or negative amounts are left out of the description entirely.
            if (this.outer.event.amount > 0) {
                if (mestoSet) {
                    mestoText += "\n\n";
                }

                mestoText += "Cena: " + NasemsUtils.formatNumber(this.outer.event.amount) + " Kč";
            }

            if (!NasemsUtils.isBlank(mestoText)) {
                intent.putExtra(CalendarContract.Events.DESCRIPTION, mestoText);
            }

            // Only HOUR_OF_DAY and MINUTE of this calendar and of konecKontakt are read later; the
            // date part that parsing leaves in them is never used.
            Calendar zacatekKontakt = NasemsUtils.getCzechCalendar();

            boolean beginTimeSet = false;
            boolean endTimeSet = false;

            if (!NasemsUtils.isBlank(this.outer.event.category)) {
                // A parse failure is only logged and leaves beginTimeSet false, so the begin keeps
                // the time of day already held by the date.
                try {
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    zacatekKontakt.setTime(format.parse(this.outer.event.category));

                    beginTimeSet = true;
                } catch (Exception ex) {
                    NasemsUtils.logDebug("zacatek exception = " + ex.getMessage());
                }
            }

            Calendar konecKontakt = NasemsUtils.getCzechCalendar();

            if (!NasemsUtils.isBlank(this.outer.event.description)) {
                try {
                    SimpleDateFormat format2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    konecKontakt.setTime(format2.parse(this.outer.event.description));

                    endTimeSet = true;
                } catch (Exception ex2) {
                    NasemsUtils.logDebug("konec exception = " + ex2.getMessage());
                }
            }

            // Case with a start date: begin is startDate, with its hour and minute replaced when a
            // begin time was parsed, e.g. startDate plus "18:30" gives 18:30 that day.
            if (!NasemsUtils.isNullDate(this.outer.event.startDate)) {
                NasemsUtils.logDebug("check 1");
                Calendar cal1 = NasemsUtils.getCzechCalendar();
                cal1.setTime(this.outer.event.startDate);

                if (beginTimeSet) {
                    cal1.set(Calendar.HOUR_OF_DAY, zacatekKontakt.get(Calendar.HOUR_OF_DAY));
                    cal1.set(Calendar.MINUTE, zacatekKontakt.get(Calendar.MINUTE));
                }

                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal1.getTimeInMillis());

                // Single-day case. The end is set from the end time, or is begin plus 4,000,000 ms
                // (66 min 40 s) when there is none.
                if (NasemsUtils.isNullDate(this.outer.event.endDate) || NasemsUtils.isSameDay(this.outer.event.startDate, this.outer.event.endDate)) {

                    NasemsUtils.logDebug("termin do empty");

                    // cal1 is reused after the begin was written, so the end stays on the start
                    // day and starts from the begin's time.
                    if (endTimeSet) {
                        cal1.set(Calendar.HOUR_OF_DAY, konecKontakt.get(Calendar.HOUR_OF_DAY));
                        cal1.set(Calendar.MINUTE, konecKontakt.get(Calendar.MINUTE));
                    } else {
                        cal1.add(Calendar.MILLISECOND, 4000000);
                    }

                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal1.getTimeInMillis());
                }
            }

            // Multi-day case: the end is endDate with the parsed end time, or endDate plus
            // 4,000,000 ms without one.
            if (!NasemsUtils.isNullDate(this.outer.event.endDate) && !NasemsUtils.isSameDay(this.outer.event.startDate, this.outer.event.endDate)) {
                NasemsUtils.logDebug("check 2");
                Calendar cal2 = NasemsUtils.getCzechCalendar();
                cal2.setTime(this.outer.event.endDate);

                if (endTimeSet) {
                    NasemsUtils.logDebug("check konecok = " + konecKontakt.get(Calendar.HOUR_OF_DAY) + "|" + konecKontakt.get(Calendar.MINUTE));
                    cal2.set(Calendar.HOUR_OF_DAY, konecKontakt.get(Calendar.HOUR_OF_DAY));
                    cal2.set(Calendar.MINUTE, konecKontakt.get(Calendar.MINUTE));
                } else {
                    cal2.add(Calendar.MILLISECOND, 4000000);
                }

                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal2.getTimeInMillis());

                // The outer condition already made the same-day test false, so this branch is
                // reached only when startDate is null; cal2 still holds the end value, so only
                // hour and minute are replaced when a begin time exists.
                if (NasemsUtils.isNullDate(this.outer.event.startDate) || NasemsUtils.isSameDay(this.outer.event.startDate, this.outer.event.endDate)) {

                    NasemsUtils.logDebug("termin od empty");

                    if (beginTimeSet) {
                        cal2.set(Calendar.HOUR_OF_DAY, zacatekKontakt.get(Calendar.HOUR_OF_DAY));
                        cal2.set(Calendar.MINUTE, zacatekKontakt.get(Calendar.MINUTE));
                    }

                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal2.getTimeInMillis());
                }
            }

            // Neither date: the parsed times are applied to the calendar returned by
            // getCzechCalendar, keeping its date.
            if (NasemsUtils.isNullDate(this.outer.event.startDate) && NasemsUtils.isNullDate(this.outer.event.endDate)) {
                NasemsUtils.logDebug("check 3");

                if (beginTimeSet) {
                    Calendar cal = NasemsUtils.getCzechCalendar();

                    cal.set(Calendar.HOUR_OF_DAY, zacatekKontakt.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, zacatekKontakt.get(Calendar.MINUTE));

                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis());
                }

                if (endTimeSet) {
                    Calendar cal = NasemsUtils.getCzechCalendar();

                    cal.set(Calendar.HOUR_OF_DAY, konecKontakt.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, konecKontakt.get(Calendar.MINUTE));

                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal.getTimeInMillis());
                }
            }

            // All-day depends only on the times: with dates but no parsed time the event is still
            // all day.
            if (!beginTimeSet && !endTimeSet) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            }

            NasemsUtils.currentActivity.startActivity(intent);
        } catch (Exception ex) {
            NasemsUtils.showToast("Neočekávaná chyba");
            NasemsUtils.logDebug("calendar error = " + ex.getMessage());
        }

    }
}
