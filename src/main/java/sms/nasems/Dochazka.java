/*
 * Builds the attendance screen for one child of the selected school: a card for each of the next
 * 30 days, grouped under month headers, where the parent picks a state per day, reverts it or
 * clears it, and then sends the collected changes. loadChild resets the screen state, flags
 * excused days through computeDayFlags and calls addDay once per day offset in ascending order, so
 * allmanagers holds one RadioGroupManager per day at the same index. Each pick rewrites
 * selectedChild.stamps, the shared list of per-day changes, then refreshes the unsent-changes
 * banner and the send bar. Picking the same state again on a later day can offer, through
 * offerBatchFill, to fill the following days. The send dialog gives each pending stamp a fresh id
 * and queues one request per stamp, and pausing or destroying the activity calls startUpload(0).
 */
package sms.nasems;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.InfoDialog;
import app.model.ScheduleData;
import app.model.ToggleRadioButton;
import app.model.RadioGroupManager;
import app.model.ScheduleEntry;
import app.model.ImageState;
import app.model.AccountInfo;
import app.model.PlaybackState;
import app.model.ShadowUtils;
import app.model.HistoryEntry;
import app.model.SavedState2;
import app.model.StampRecord;
import app.model.PhoneEntry;
import app.model.SessionRegistry;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;

import static sms.nasems.NasemsUtils.*;

/**
 * Screen state shared by the day builders and their listeners; loadChild resets all of it except
 * busy, offerBatchFillEnabled and batchRunning.
 */
public class Dochazka extends AppCompatActivity {

    /**
     * One flag per shown day offset, set by computeDayFlags when an excuse period covers that day;
     * addDay reads it by offset, so computeDayFlags must run before the rows are built and every
     * offset must stay below count.
     */
    public boolean[] daysyellow = new boolean[30];
    /**
     * Radio group of each built day in build order; offerBatchFill looks a day up by its offset,
     * which only matches because loadChild clears this list and each addDay call adds exactly one
     * manager, also for locked and inactive days.
     */
    public List<RadioGroupManager> allmanagers = new ArrayList<>();
    /**
     * Number of days shown, starting with today at offset 0; it also bounds the batch fill loop
     * and marks the last card, which gets a bottom spacer.
     */
    public final int count = 30;


    /**
     * Builds the card for the day tomorrowint days after today and appends it to dayContainer,
     * preceded by a month header when the month differs from the previous card. The day's mode
     * comes from a per-school-year flag string: "1" gives an editable list of states, "2" a locked
     * row, anything else a greyed row. Calls must come in ascending offset order after loadChild
     * has reset lastMonth and dayContainer.
     */
    public final void addDay(final int tomorrowint) {
        String pommezera;
        String STavID = "";
        // The click listeners below capture this Calendar instance, so it is only read, never
        // moved, after the offset is applied.
        Calendar tomorrow = getCzechCalendar();
        tomorrow.add(Calendar.DAY_OF_YEAR, tomorrowint);
        int calendarYear = getSchoolYear(tomorrow);
        int dayOfYear = tomorrow.get(Calendar.DAY_OF_YEAR);
        int startOfSchoolYear = getSchoolYearStart(calendarYear).get(Calendar.DAY_OF_YEAR);

        // Nalezení odpovídajícího řetězce flagů
        String chartovnice = "";
        // chartovnice ends up holding the flag character of this day; it stays empty when no entry
        // matches the school year or the string is too short, which sends the day to the greyed
        // default branch of the switch below.
        outer:
        for (AccountInfo item : selectedChild.threads) {
            // Entries are matched on the school year written as a plain number.
            if (isSameNonEmptyText(item.userName, Integer.toString(calendarYear))) {
                // Offset of the day within its school year: its day of year minus the start's day
                // of year, or, for a day in the following calendar year, the days left in the
                // start's year plus its day of year. With a start on day 244 of a 365-day year,
                // day 250 gives 6 and day 10 of the next year gives 365 - 244 + 10 = 131.
                int days;
                if (dayOfYear >= startOfSchoolYear) {
                    days = dayOfYear - startOfSchoolYear;
                } else {
                    days = getSchoolYearStart(calendarYear).getActualMaximum(Calendar.DAY_OF_YEAR) - startOfSchoolYear + dayOfYear;
                }
                // An offset past the end of the string leaves the flag empty instead of throwing.
                if (days < item.token.length()) {
                    char charAtIndex = item.token.charAt(days);
                    chartovnice = Character.toString(charAtIndex);
                }
                // Rozhoduje první záznam daného roku
                break outer;
            }
        }

        // Smažeme flagy neaktivních dnů
        for (int i = selectedChild.stamps.size() - 1; i >= 0; i--) {
            // Walking the list backwards keeps the indexes of the remaining items valid while
            // removing.
            StampRecord item = selectedChild.stamps.get(i);
            // Stamps for this date are removed whatever child code they carry, so a day that is
            // not editable keeps no change that could be sent.
            if (isSameDay(item.timestamp, tomorrow.getTime()) && !isSameNonEmptyText(chartovnice, "1")) {
                selectedChild.stamps.remove(i);
            }
        }

        // States allowed for this child on this day; an empty list means every state from
        // selectedChild.settings is offered.
        List<String> colors = new ArrayList<>();
        for (PlaybackState item : selectedChild.groups) {
            // Only the first group matching both the child code and the school year counts; its
            // title holds one default-state character per school-year day, read with the same
            // offset as the flag string, and its tags become the allowed states.
            if (item.position == currentChild.offsetX && isSameNonEmptyText(item.subtitle, Integer.toString(calendarYear))) {
                colors.addAll(item.tags);

                int dayda;
                if (dayOfYear >= startOfSchoolYear) {
                    dayda = dayOfYear - startOfSchoolYear;
                } else {
                    dayda = dayOfYear + (getSchoolYearStart(calendarYear).getActualMaximum(Calendar.DAY_OF_YEAR) - startOfSchoolYear);
                }
                if (dayda < item.title.length()) {
                    char charc = item.title.charAt(dayda);
                    STavID = Character.toString(charc); 
                }
                break;
            }
        }

        // A header goes in before the first day and whenever the month changes; the first one gets
        // the rounded top background and no top margin, later ones a flat colour with margins on
        // both sides.
        if (lastMonth == -1 || lastMonth != tomorrow.get(Calendar.MONTH)) {
            LinearLayout monthrow = new LinearLayout(Dochazka.this);
            monthrow.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, toPx(50));
            if (lastMonth != -1)
                layoutParams.setMargins(0, toPx(5), 0, toPx(5));
            else
                layoutParams.setMargins(0, 0, 0, toPx(5));
            monthrow.setLayoutParams(layoutParams);

            ImageView imageView = new ImageView(Dochazka.this);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(toPx(50), toPx(50));
            imageParams.setMargins(toPx(10), toPx(0), toPx(5), 0);
            imageView.setLayoutParams(imageParams);
            imageView.setImageResource(R.drawable.iconnewdochazka);
            monthrow.addView(imageView);

            View storno = new View(Dochazka.this);
            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(toPx(1), toPx(30));
            param2.setMargins(toPx(5), toPx(10), toPx(15), 0);
            storno.setLayoutParams(param2);
            storno.setBackgroundColor(Color.parseColor("#33bab1"));
            monthrow.addView(storno);

            TextView textView = new TextView(Dochazka.this);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, toPx(50));
            textView.setLayoutParams(textParams);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            applyTextStyle(textView, 18, 20, true, "#ffffff");
            textView.setText(getMonthName(tomorrow) + " " + tomorrow.get(Calendar.YEAR));
            monthrow.addView(textView);

            if (lastMonth == -1)
                monthrow.setBackgroundResource(R.drawable.ovaltopdochazka);
            else
                monthrow.setBackgroundColor(Color.parseColor("#00a89e"));

            // Remembering the month here keeps the header from repeating for the remaining days of
            // that month.
            lastMonth = tomorrow.get(Calendar.MONTH);
            dayContainer.addView(monthrow);
        }

        // The child's pending choice for this day; if several stamps match, the last one in the
        // list wins because the loop does not stop early.
        String stavedit = "";
        for (StampRecord item : selectedChild.stamps) {
            if (item.code == currentChild.offsetX && isSameDay(item.timestamp, tomorrow.getTime())) {
                stavedit = item.label;
            }
        }

        final LinearLayout dayrow = new LinearLayout(Dochazka.this);
        dayrow.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(toPx(10), toPx(5), toPx(10), toPx(5));
        dayrow.setLayoutParams(layoutParams);

        // On an excused day the header row loses its bottom margin, so the excuse banner that the
        // editable and locked branches add below joins it directly.
        final boolean isyellow = daysyellow[tomorrowint];

        final LinearLayout linearLayout = new LinearLayout(Dochazka.this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, toPx(40));
        layoutParams1.setMargins(toPx(15), toPx(5), toPx(15), (isyellow ? 0 : toPx(5)));
        linearLayout.setLayoutParams(layoutParams1);

        // Card background; the default branch below recolours this same drawable grey.
        GradientDrawable gduidochazka = new GradientDrawable();
        gduidochazka.setColor(Color.WHITE);
        gduidochazka.setStroke(toPx(1), Color.parseColor("#22000000"));
        gduidochazka.setCornerRadius(toPx(10));

        dayrow.setBackground(gduidochazka);
        dayrow.addView(linearLayout);
     
        final TextView textView = new TextView(Dochazka.this);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams2.setMargins(toPx(20), 0, toPx(20), 0);
        layoutParams2.weight = 1;
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(layoutParams2);
        logDebug("today = " + tomorrow.getTime().getDate());
        // Czech weekday name in capitals; DAY_OF_WEEK yields one of the seven cases, so the empty
        // default only completes the switch.
        switch (tomorrow.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                pommezera = "PONDĚLÍ";
                break;
            case Calendar.TUESDAY:
                pommezera = "ÚTERÝ";
                break;
            case Calendar.WEDNESDAY:
                pommezera = "STŘEDA";
                break;
            case Calendar.THURSDAY:
                pommezera = "ČTVRTEK";
                break;
            case Calendar.FRIDAY:
                pommezera = "PÁTEK";
                break;
            case Calendar.SATURDAY:
                pommezera = "SOBOTA";
                break;
            case Calendar.SUNDAY:
                pommezera = "NEDĚLE";
                break;
            default:
                pommezera = "";
                break;
        }
        styleTextBoldFlag(textView, true); 
        // Shown as weekday, day of month and month with the month counted from 1, because
        // Calendar.MONTH starts at 0.
        textView.setText(
                pommezera + " " + tomorrow.get(Calendar.DAY_OF_MONTH)
                        + "." + (tomorrow.get(Calendar.MONTH) + 1) + "."
        );

        linearLayout.addView(textView);

        // Created for every day, even locked or inactive ones, so allmanagers stays aligned with
        // day offsets.
        final RadioGroupManager manager = new RadioGroupManager();
        allmanagers.add(manager);

        // Editable, locked and inactive days share the header built above and differ only in what
        // is added after this point.
        switch (chartovnice) {
            // Editable day: the header shows the default state, and an expandable area below holds
            // one radio row per allowed state plus the revert and clear buttons.
            case "1": {
                if (isyellow) {
                    LinearLayout linearLayout12 = new LinearLayout(Dochazka.this);
                    linearLayout12.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams13 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, toPx(40));
                    layoutParams13.setMargins(toPx(15), toPx(0), toPx(15), toPx(5));
                    linearLayout12.setBackgroundColor(Color.parseColor("#fef3ee"));
                    linearLayout12.setLayoutParams(layoutParams13);
                    dayrow.addView(linearLayout12);

                    TextView textView15 = new TextView(Dochazka.this);
                    LinearLayout.LayoutParams layoutParams15 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams15.setMargins(toPx(20), 0, toPx(20), 0);
                    layoutParams15.gravity = Gravity.CENTER_VERTICAL;
                    textView15.setLayoutParams(layoutParams15);
                    applyTextStyle(textView15, 16, 18,false, "#f58a54"); 
                    textView15.setText("Pro tento den je vystavena omluvenka");

                    linearLayout12.addView(textView15);
                }
                textView.setTextColor(Color.parseColor("#00a89e"));

                final TextView textView1 = new TextView(Dochazka.this);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams3.setMargins(toPx(20),
                        0,
                        toPx(10),
                        0);
                textView1.setLayoutParams(layoutParams3);
                textView1.setGravity(Gravity.CENTER_VERTICAL);
                styleTextBoldFlag(textView1, true); 
                // found records whether the default state names a known setting; without it the
                // header shows "Nevyplněno", gets no arrow and no expand handler, and the list
                // below stays open.
                boolean found = false;

                for (PhoneEntry item : selectedChild.settings) {
                    if (isSameNonEmptyText(item.title, STavID)) {
                        textView1.setText(item.note);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    textView1.setText("Nevyplněno");
                }

                linearLayout.addView(textView1);

                ImageView imageView = new ImageView(Dochazka.this);
                if (found) {
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(toPx(16 * 1.2f), toPx(11.2f));
                    param.setMargins(0, 0, toPx(21), 0);
                    param.gravity = Gravity.CENTER_VERTICAL;
                    imageView.setLayoutParams(param);
                    imageView.setImageResource(R.drawable.dropdowngreen);
                    linearLayout.addView(imageView);
                }

                // Expandable area holding the state rows followed by the two action buttons.
                final LinearLayout showlayout = new LinearLayout(Dochazka.this);
                showlayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams viewparam7 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                viewparam7.setMargins(0, 0, 0, toPx(5));
                showlayout.setLayoutParams(viewparam7);
                dayrow.addView(showlayout);

                if (found) {
                    showlayout.setVisibility(View.GONE);
                    // Header click collapses only when the day shows its default (tag 0) and the
                    // list is open; in every other case it opens, so a day with a change cannot be
                    // folded away.
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag is set to 0 below, before any click can arrive, so the cast
                            // always finds an Integer.
                            if ((((Integer) dayrow.getTag()) == 0) && showlayout.getVisibility() == View.VISIBLE) {
                                imageView.setImageResource(R.drawable.dropdowngreen);
                                showlayout.setVisibility(View.GONE);
                            } else {
                                imageView.setImageResource(R.drawable.dropupgreen);
                                showlayout.setVisibility(View.VISIBLE);
                            }

                        }
                    });
                }

                // Tag 0 means the day shows its default state, 1 that it carries a change; every
                // listener below keeps it in step.
                dayrow.setTag(0);
                // Clear button: removes the choice and stores state "0"; it starts hidden and the
                // block at the end of this case decides whether it shows.
                final TextView cb2 = new TextView(Dochazka.this);
                final LinearLayout.LayoutParams layoutParams102 =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams102.setMargins(toPx(20), toPx(10), toPx(20), toPx(5));
                cb2.setPadding(toPx(10), toPx(12), toPx(10), toPx(12));
                cb2.setBackgroundResource(R.drawable.ovaldarkgrey);

                GradientDrawable gduicb2 = new GradientDrawable();
                gduicb2.setColor(Color.WHITE);
                gduicb2.setStroke(toPx(1), Color.parseColor("#00a89e"));
                gduicb2.setCornerRadius(toPx(10));
                cb2.setBackground(gduicb2);
                cb2.setText("ZRUŠIT VÝBĚR");
                styleTextBoldColor(cb2, true,"#00a89e");
                cb2.setGravity(Gravity.CENTER);
                cb2.setVisibility(View.GONE);
                // While any change is in flight neither button can be used, so stamps cannot be
                // changed under a running send.
                if (hasUnsentChanges()) {
                    logDebug("GONE dochazkasending");
                    cb2.setVisibility(View.GONE);
                    cb2.setEnabled(false);
                }
                cb2.setLayoutParams(layoutParams102);

                // Revert button: returns the day to its default by dropping its stamps.
                TextView cb = new TextView(Dochazka.this);
                final LinearLayout.LayoutParams cbParams =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                cbParams.setMargins(toPx(20), toPx(10), toPx(20), toPx(5));
                cb.setPadding(toPx(10), toPx(12), toPx(10), toPx(12));

                GradientDrawable gduicb = new GradientDrawable();
                gduicb.setColor(Color.WHITE);
                gduicb.setStroke(toPx(1), Color.parseColor("#f38052"));
                gduicb.setCornerRadius(toPx(10));
                cb.setBackground(gduicb);
                cb.setText("VRÁTIT ZMĚNU");
                styleTextBoldColor(cb, true, "#f38052");
                cb.setGravity(Gravity.CENTER);
                if (hasUnsentChanges()) {
                    cb.setEnabled(false);
                }
                cb.setLayoutParams(cbParams);

                // Radio buttons in display order, used by the revert button to find the default by
                // its tag.
                List<RadioButton> listofradiobutons = new ArrayList<>();
                List<PhoneEntry> shownitems = new ArrayList<>();
                // Settings filtered to the states allowed on this day, keeping their order.
                for (int i = 0; i < selectedChild.settings.size(); i++) {
                    PhoneEntry item = selectedChild.settings.get(i);
                    if (isEmptyList(colors) || colors.contains(item.title)) {
                        shownitems.add(item);
                    }
                }
                for (int i = 0; i < shownitems.size(); i++) {
                    // Position in the shown list; offerBatchFill later clicks the button at this
                    // same position on other days.
                    int index = i;
                    PhoneEntry stavItem = shownitems.get(i);
                    LinearLayout linearLayout1 = new LinearLayout(Dochazka.this);
                    linearLayout1.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

                    GradientDrawable gduikancelar = new GradientDrawable();
                    gduikancelar.setColor(Color.WHITE);
                    gduikancelar.setStroke(toPx(1), Color.parseColor("#22000000"));
                    gduikancelar.setCornerRadius(toPx(10));

                    TextView textView2 = new TextView(Dochazka.this);
                    LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams4.setMargins(toPx(35), 0, 0, 0);
                    layoutParams4.weight = 1;
                    textView2.setLayoutParams(layoutParams4);
                    styleBodyText(textView2); 
                    textView2.setText(stavItem.note);

                    showlayout.addView(linearLayout1);
                    // A divider goes only between rows, none after the last one.
                    if (i + 1 < shownitems.size()) {
                        View view2 = new View(Dochazka.this);
                        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, toPx(2));
                        params3.setMargins(toPx(20), toPx(5), toPx(20), toPx(5));
                        view2.setLayoutParams(params3);
                        view2.setBackgroundColor(Color.parseColor("#cceeec"));
                        showlayout.addView(view2);
                    }

                    linearLayout1.addView(textView2);

                    // Occupancy of this state on this day, or -1 when unknown. The first channel
                    // entry with the same title holds a ";"-separated list starting at its date,
                    // indexed by days from that date: a list "3;5;7" dated two days before this
                    // day gives 7. An index outside the list keeps -1, which hides the count and
                    // lets the capacity check pass.
                    int obsazeno = -1;
                    for (HistoryEntry item2 : selectedChild.channels) {
                        if (isSameNonEmptyText(item2.title, stavItem.title)) {
                            // The limit -1 keeps trailing empty fields, so positions stay aligned
                            // with days.
                            String[] pole = item2.author.split(";", -1);
                            int indexpole = daysBetween(item2.date, tomorrow.getTime());
                            if (indexpole >= 0 && indexpole < pole.length) {
                                obsazeno = parseIntSafe(pole[indexpole]);
                            }
                            break;
                        }
                    }
                    // A capacity of 0 or less disables the limit; the count label only shows when
                    // both capacity and occupancy are known.
                    final int capacity = stavItem.priority;

                    if (capacity > 0 && obsazeno >= 0) {
                        TextView textView11 = new TextView(Dochazka.this);
                        LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams11.setMargins(toPx(5), 0, toPx(5), 0);
                        textView11.setLayoutParams(layoutParams11);
                        textView11.setText(obsazeno + "/" + capacity);
                        styleBodyText(textView11); 
                        linearLayout1.addView(textView11);
                    }

                    final int availability = obsazeno;
                    final PhoneEntry item = stavItem;

                    ToggleRadioButton toggle = new ToggleRadioButton(Dochazka.this);

                    // radiobutton
                    manager.addButton(toggle);
                    if (hasUnsentChanges()) {
                        toggle.setEnabled(false);
                        linearLayout1.setEnabled(false);
                    }
                    LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    toggleParams.setMargins(0,
                            0,
                            toPx(30), 0);
                    toggle.setLayoutParams(toggleParams);
                    // The tag holds the state title, which the revert button compares with the
                    // default.
                    toggle.setTag(stavItem.title);
                    listofradiobutons.add(toggle);

                    // setButtonTintList exists on the widget only from Lollipop, so older versions
                    // go through CompoundButtonCompat.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        CompoundButtonCompat.setButtonTintList(toggle, ColorStateList.valueOf(Color.argb(255, 0, 168, 158)));
                    } else {
                        toggle.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 0, 168, 158)));
                    }

                    linearLayout1.addView(toggle);

                    logDebug("stavedit = " + stavedit);
                    logDebug("stavdefault = " + STavID);
                    logDebug("stavItem.StavID = " + stavItem.title);

                    // The default state is exempt from the capacity limit; picking it stores no
                    // stamp, it only removes the day's stamps.
                    final boolean isDefault = isSameNonEmptyText(stavItem.title, STavID);


                    // Initially checked is the pending choice when there is one, otherwise the
                    // default. With default "A" and a stamp "B", only the "B" row starts checked,
                    // bold and tinted.
                    if ((isBlank(stavedit) && isSameNonEmptyText(stavItem.title, STavID))
                            || isSameNonEmptyText(stavItem.title, stavedit)) {

                        styleTextBoldFlag(textView2, true);
                        toggle.setChecked(true);
                        gduikancelar.setColor(Color.parseColor("#ecf5f5"));
                    }

                    // Final copies for the anonymous listeners below.
                    final String finalSTavID = STavID;
                    final TextView cb2fin = cb2;
                    final Calendar tomorrowfin = tomorrow;
                    final LinearLayout dayrowfin = dayrow;
                    final RadioGroupManager finalmanager = manager;
                    final TextView cbfin = cb;
                    // Row click picks this state or, when it is already checked, clears it. Both
                    // paths first remove the child's stamps for the day, then add a stamp only
                    // when the result differs from the default, so at most one stamp per child and
                    // day remains.
                    linearLayout1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // busy blocks re-entry, so a click arriving while another listener is
                            // still updating stamps is ignored.
                            if (busy) {
                                return;
                            }
                            // A full state is refused unless it is the default, for example
                            // capacity 20 with 20 taken; the toast is skipped during a batch fill
                            // so that each refused day does not show one.
                            if ((capacity > 0 && availability >= capacity && !isDefault)) {
                                if (!batchRunning) {
                                    showToast("Byla dosažena maximální kapacita");
                                }
                                return;
                            }
                            busy = true;
                            // Not yet checked: the manager selects it and unchecks the day's other
                            // buttons.
                            if (!toggle.isChecked()) {
                                finalmanager.selectButton(toggle);

                                for (int i = selectedChild.stamps.size() - 1; i >= 0; i--) {
                                    StampRecord item = selectedChild.stamps.get(i);
                                    if (item.code == currentChild.offsetX && isSameDay(item.timestamp, tomorrowfin.getTime())) {
                                        selectedChild.stamps.remove(i);
                                    }
                                }
                                // Picking the default stores nothing; removing the stamps above is
                                // enough to restore it.
                                if (!isSameNonEmptyText(item.title, finalSTavID)) {
                                    StampRecord entry = new StampRecord();
                                    entry.code = currentChild.offsetX;
                                    entry.label = item.title;
                                    entry.timestamp = tomorrowfin.getTime();
                                    selectedChild.stamps.add(entry);
                                }
                                reloadData();
                                // Back on the default there is nothing to revert, and the clear
                                // button appears only when the default is not "0".
                                if (isSameNonEmptyText(item.title, finalSTavID)) {
                                    dayrowfin.setTag(0);
                                    cbfin.setVisibility(View.GONE);
                                    if (!isSameNonEmptyText(finalSTavID, "0")) {
                                        cb2fin.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    dayrowfin.setTag(1);
                                    logDebug("GONE 1");
                                    cb2fin.setVisibility(View.GONE);
                                    cbfin.setVisibility(View.VISIBLE);
                                }
                                updateNeoVisibility();
                                refreshSendButton();

                                // Must run before the remembered pick is replaced below, because
                                // it compares this pick with the previous one.
                                offerBatchFill(denposledkolik, stavposledkolik, tomorrowfin.getTime(), item.title, tomorrowint, index);

                                // Remember this pick for the next batch offer.
                                denposledkolik = tomorrowfin.getTime();
                                stavposledkolik = item.title;
                            } else {
                                // Already checked: clicking again clears the day to state "0" and
                                // forgets the previous pick, so no batch offer follows.
                                denposledkolik = null;
                                stavposledkolik = "";
                                logDebug("else 1");
                                for (int i = selectedChild.stamps.size() - 1; i >= 0; i--) {
                                    StampRecord item = selectedChild.stamps.get(i);
                                    if (item.code == currentChild.offsetX && isSameDay(item.timestamp, tomorrowfin.getTime())) {
                                        selectedChild.stamps.remove(i);
                                    }
                                }
                                // State "0" is stored only when it differs from the default;
                                // otherwise removing the stamps already gives it.
                                if (!isSameNonEmptyText("0", finalSTavID)) {
                                    StampRecord entry = new StampRecord();
                                    entry.code = currentChild.offsetX;
                                    entry.label = "0";
                                    entry.timestamp = tomorrowfin.getTime();
                                    selectedChild.stamps.add(entry);
                                }
                                reloadData();
                                if (isSameNonEmptyText("0", finalSTavID)) {
                                    dayrowfin.setTag(0);
                                    cbfin.setVisibility(View.GONE);
                                    logDebug("GONE 2");
                                } else {
                                    dayrowfin.setTag(1);
                                    cbfin.setVisibility(View.VISIBLE);
                                    logDebug("GONE 3");
                                }
                                cb2fin.setVisibility(View.GONE);
                                finalmanager.deselectButton(toggle);
                                updateNeoVisibility();
                                refreshSendButton();
                            }
                            busy = false;
                        }
                    });
                    final boolean finalIsDefault = isDefault;
                    final PhoneEntry finaljacko = item;
                    // Click on the radio itself follows the row listener, but branches on
                    // toggle.manuallyChecked instead of isChecked, and also keeps the clear button
                    // hidden when the default is blank.
                    toggle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (busy) {
                                return;
                            }
                            if ((capacity > 0 && availability >= capacity && !finalIsDefault)) {
                                if (!batchRunning) {
                                    showToast("Byla dosažena maximální kapacita");
                                }
                                return;
                            }
                            busy = true;
                            if (toggle.manuallyChecked) {
                                logDebug("check 1");
                                finalmanager.selectButton(toggle);
                                for (int i = selectedChild.stamps.size() - 1; i >= 0; i--) {
                                    StampRecord item = selectedChild.stamps.get(i);
                                    if (item.code == currentChild.offsetX && isSameDay(item.timestamp, tomorrow.getTime())) {
                                        selectedChild.stamps.remove(i);
                                    }
                                }
                                if (!isSameNonEmptyText(finaljacko.title, finalSTavID)) {
                                    StampRecord entry = new StampRecord();
                                    entry.code = currentChild.offsetX;
                                    entry.label = finaljacko.title;
                                    entry.timestamp = tomorrow.getTime();
                                    selectedChild.stamps.add(entry);
                                }
                                reloadData();
                                if (isSameNonEmptyText(finaljacko.title, finalSTavID)) {
                                    dayrow.setTag(0);
                                    cb.setVisibility(View.GONE);
                                    if (!isSameNonEmptyText(finalSTavID, "0") && !isBlank(finalSTavID)) {
                                        cb2.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    dayrow.setTag(1);
                                    cb.setVisibility(View.VISIBLE);
                                    logDebug("GONE 4");
                                    cb2.setVisibility(View.GONE);
                                }
                                updateNeoVisibility();
                                refreshSendButton();

                                // As in the row listener, offerBatchFill runs before the
                                // remembered pick is replaced.
                                offerBatchFill(denposledkolik, stavposledkolik, tomorrow.getTime(), finaljacko.title, tomorrowint, index);

                                denposledkolik = tomorrow.getTime();
                                stavposledkolik = finaljacko.title;
                            } else {
                                denposledkolik = null;
                                stavposledkolik = "";
                                logDebug("check 0");
                                for (int i = selectedChild.stamps.size() - 1; i >= 0; i--) {
                                    StampRecord item = selectedChild.stamps.get(i);
                                    if (item.code == currentChild.offsetX && isSameDay(item.timestamp, tomorrow.getTime())) {
                                        selectedChild.stamps.remove(i);
                                    }
                                }
                                if (!isSameNonEmptyText("0", finalSTavID)) {
                                    StampRecord entry = new StampRecord();
                                    entry.code = currentChild.offsetX;
                                    entry.label = "0";
                                    entry.timestamp = tomorrow.getTime();
                                    selectedChild.stamps.add(entry);
                                }
                                reloadData();
                                if (isSameNonEmptyText("0", finalSTavID)) {
                                    dayrow.setTag(0);
                                    cb.setVisibility(View.GONE);
                                    logDebug("GONE 5");
                                } else {
                                    dayrow.setTag(1);
                                    cb.setVisibility(View.VISIBLE);
                                    logDebug("GONE 6");
                                }
                                cb2.setVisibility(View.GONE);
                                finalmanager.deselectButton(toggle);
                                updateNeoVisibility();
                                refreshSendButton();
                            }
                            busy = false;
                        }
                    });
                    // Keeps the row's tint and bold text in step with the checked state whichever
                    // path changed it, and unchecks again a check that would exceed capacity for a
                    // non-default state.
                    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if ((capacity > 0 && availability >= capacity && !isDefault)) {
                                if (isChecked) {
                                    toggle.setChecked(false);
                                }
                                return;
                            }
                            if (toggle.isChecked()) {
                                gduikancelar.setColor(Color.parseColor("#ecf5f5"));
                                styleTextBoldFlag(textView2, true); 
                            } else {
                                gduikancelar.setColor(Color.parseColor("#ffffff"));
                                styleTextBoldFlag(textView2, false); 
                            }
                        }
                    });
                }

                final TextView v2fin = cb;
                final String finalSTavID1 = STavID;
                final String finalStavedit = stavedit;
                final TextView cb2fin1 = cb2;
                final RadioGroupManager finalmanager1 = manager;
                // Clear button: drops the selection, stores state "0" unless that is already the
                // default, and shows the revert button instead.
                final View.OnClickListener cb2listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forgetting the previous pick keeps a later pick from triggering a batch
                        // offer based on it.
                        denposledkolik = null;
                        stavposledkolik = "";
                        finalmanager1.clearSelection();
                        logDebug("GONE 7");
                        cb2fin1.setVisibility(View.GONE);
                        v2fin.setVisibility(View.VISIBLE);
                        logDebug("check 0");
                        for (int i = selectedChild.stamps.size() - 1; i >= 0; i--) {
                            StampRecord item = selectedChild.stamps.get(i);
                            if (item.code == currentChild.offsetX && isSameDay(item.timestamp, tomorrow.getTime())) {
                                selectedChild.stamps.remove(i);
                            }
                        }
                        if (!isSameNonEmptyText("0", finalSTavID1)) {
                            StampRecord entry = new StampRecord();
                            entry.code = currentChild.offsetX;
                            entry.label = "0";
                            entry.timestamp = tomorrow.getTime();
                            selectedChild.stamps.add(entry);
                        }
                        reloadData();
                        if (isSameNonEmptyText("0", finalSTavID1)) {
                            dayrow.setTag(0);
                            v2fin.setVisibility(View.GONE);
                            logDebug("GONE 5");
                        } else {
                            dayrow.setTag(1);
                            v2fin.setVisibility(View.VISIBLE);
                            logDebug("GONE 6");
                        }
                        cb2fin1.setVisibility(View.GONE);
                        updateNeoVisibility();
                        refreshSendButton();
                    }
                };
                cb2fin1.setOnClickListener(cb2listener);
                // Revert button: checks the radio whose tag equals the default and drops the day's
                // stamps, which restores the default because it needs no stamp; clearSelection
                // first leaves that radio as the only selection.
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalmanager1.clearSelection();
                        boolean found = false;
                        for (RadioButton item : listofradiobutons) {
                            // If no shown button carries the default, nothing ends up checked and
                            // found stays false.
                            if (isSameNonEmptyText(item.getTag().toString(), finalSTavID1)) {
                                item.setChecked(true);
                                found = true;
                                break;
                            }
                        }
                        for (int i = selectedChild.stamps.size() - 1; i >= 0; i--) {
                            StampRecord item = selectedChild.stamps.get(i);
                            if (item.code == currentChild.offsetX && isSameDay(item.timestamp, tomorrow.getTime())) {
                                selectedChild.stamps.remove(i);
                            }
                        }
                        reloadData();
                        logDebug(found ? "found" : "not found");
                        v2fin.setVisibility(View.GONE);
                        logDebug("setdefautlclick defaultstav = " + finalSTavID1);
                        // The clear button is offered only for a real default, neither "0" nor
                        // blank.
                        if (!isSameNonEmptyText(finalSTavID1, "0") && !isBlank(finalSTavID1)) {
                            cb2fin1.setVisibility(View.VISIBLE);
                        } else {
                            logDebug("GONE 8");
                            cb2fin1.setVisibility(View.GONE);
                        }

                        // Back at the default, so the header may collapse the list again.
                        dayrow.setTag(0);
                        denposledkolik = null;
                        stavposledkolik = "";
                        updateNeoVisibility();
                        refreshSendButton();
                    }
                });

                // Both buttons sit at the bottom of the expanded area, after the state rows.
                showlayout.addView(cb);
                showlayout.addView(cb2);

                // Initial state: a pending choice that differs from the default opens the list
                // with the revert button; a "0" or blank default shows neither button; otherwise
                // the clear button is offered.
                if (!isBlank(finalStavedit) && !isSameNonEmptyText(finalSTavID1, finalStavedit)) {
                    imageView.setImageResource(R.drawable.dropupgreen);
                    cb.setVisibility(View.VISIBLE);
                    logDebug("GONE 9");
                    cb2.setVisibility(View.GONE);
                    showlayout.setVisibility(View.VISIBLE);
                } else if (isSameNonEmptyText(finalSTavID1, "0") || isBlank(finalSTavID1)) {
                    logDebug("GONE 10 defaultstav = " + finalSTavID1 + "|" + pommezera);
                    cb2.setVisibility(View.GONE);
                    cb.setVisibility(View.GONE);
                } else {
                    logDebug("zrusit visible");
                    cb2.setVisibility(View.VISIBLE);
                    cb.setVisibility(View.GONE);
                }
            }

            break;

            // Locked day: shows the default state with a lock icon and only a toast on click; no
            // radio buttons are created, so this day's manager stays empty.
            case "2": {

                if (isyellow) {
                    LinearLayout linearLayout12 = new LinearLayout(Dochazka.this);
                    linearLayout12.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams layoutParams13 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, toPx(40));
                    layoutParams13.setMargins(toPx(15), toPx(0), toPx(15), toPx(5));
                    linearLayout12.setLayoutParams(layoutParams13);
                    linearLayout12.setBackgroundColor(Color.parseColor("#fef3ee"));
                    dayrow.addView(linearLayout12);

                    TextView textView15 = new TextView(Dochazka.this);
                    LinearLayout.LayoutParams layoutParams15 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams15.setMargins(toPx(20), 0, toPx(20), 0);
                    layoutParams15.gravity = Gravity.CENTER_VERTICAL;
                    textView15.setLayoutParams(layoutParams15);
                    applyTextStyle(textView15, 16, 18,false, "#f58a54"); 
                    textView15.setText("Pro tento den je vystavena omluvenka");

                    linearLayout12.addView(textView15);
                }
                linearLayout.setBackgroundColor(Color.parseColor("#e6f6f5"));
                textView.setTextColor(Color.parseColor("#00a89e"));

                final TextView textView1 = new TextView(Dochazka.this);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams3.setMargins(toPx(20),
                        0,
                        toPx(10),
                        0);
                textView1.setLayoutParams(layoutParams3);
                textView1.setGravity(Gravity.CENTER_VERTICAL);
                styleTextBoldFlag(textView1, true); 
                boolean found = false;
                for (PhoneEntry item : selectedChild.settings) {
                    if (isSameNonEmptyText(item.title, STavID)) {
                        textView1.setText(item.note);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    textView1.setText("Nevyplněno");
                }
                linearLayout.addView(textView1);
                ImageView imageView = new ImageView(Dochazka.this);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(toPx(22), toPx(22));
                param.setMargins(0, 0, toPx(21), 0);
                param.gravity = Gravity.CENTER_VERTICAL;
                imageView.setLayoutParams(param);
                imageView.setImageResource(R.drawable.dochazkazamek);
                linearLayout.addView(imageView);
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showToast("Tento den byl školou již uzamknut");
                    }
                });
            }
            break;

            // Inactive day, including a missing or too short flag string: card and header turn
            // grey and get no click handling.
            default: {
                gduidochazka.setColor(Color.parseColor("#d9d9d8"));
                linearLayout.setBackgroundColor(Color.parseColor("#d9d9d8"));
                textView.setTextColor(Color.WHITE);
            }
            break;
        }
        // Only the last card gets a white 10dp strip at its bottom.
        if (tomorrowint == count - 1) {
            View view = new View(Dochazka.this);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPx(10)));
            view.setBackgroundColor(Color.parseColor("#ffffff"));
            dayrow.addView(view);
        }
        dayContainer.addView(dayrow);
    }

    public LinearLayout dayContainer;
    /**
     * Set while a day listener updates stamps, so further clicks are ignored until it finishes.
     */
    public boolean busy = false; 

    /**
     * Can be called from any thread: it rebuilds the current child on the UI thread.
     */
    public void reloadIfVisible() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() { 
                // Compared by simple class name, so the rebuild only happens while this screen is
                // the current activity.
                if (isSameNonEmptyText(currentActivity.getClass().getSimpleName(), "Dochazka"))
                    loadChild(selectedChildIndex);
            }
        });
    }

    /**
     * Month of the last header; -1 before the first day so the first addDay call always adds one.
     */
    public int lastMonth = -1;

    /**
     * Hides the unsent-changes banner once no stamp is marked done; it never shows it, which only
     * loadChild does.
     */
    public final void updateNeoVisibility() {
        boolean remains = false;
        for (StampRecord item : selectedChild.stamps) {
            if (item.done) {
                remains = true;
                break;
            }
        }

        if (remains) {
            return;
        }
        findViewById(R.id.layoutneodeslane).setVisibility(View.GONE);
    }

    /**
     * Index into selectedChild.slots; -1 until onCreate or the picker sets it.
     */
    public int selectedChildIndex = -1;
    /**
     * Slot of the shown child; its offsetX is the child code matched against stamps, groups and
     * entries.
     */
    public ImageState currentChild = null;
    /**
     * Day and state of the previous pick, compared by offerBatchFill; null and empty when there is
     * none.
     */
    public Date denposledkolik;
    public String stavposledkolik;
    /**
     * Either answer of the batch dialog switches this off and nothing here turns it back on, so
     * the offer is made at most once per activity instance.
     */
    public boolean offerBatchFillEnabled = true;
    /**
     * True while the batch fill clicks buttons, to silence the capacity toast.
     */
    public boolean batchRunning = false;

    public boolean firstLoad = true;

    /**
     * Offers to apply instantstav to the following days when the same state was just picked on an
     * earlier day and every day in between is inactive. index is the offset of the day just picked
     * and indextoz the position of the picked button in that day's list.
     */
    public final void offerBatchFill(Date nedavno, String nedavnostav, Date now, String instantstav, final int index, final int indextoz) {
        // Nothing is offered on the last day, after the offer was answered, for a different state,
        // or when the earlier pick is not before this one.
        if (index + 1 >= count || !offerBatchFillEnabled || !isSameNonEmptyText(nedavnostav, instantstav) || !isBeforeDate(nedavno, now))
            return;
        // Consecutive days pass directly. For a gap, each day in between must have flag "0" in its
        // school-year string; any other flag, or a day beyond the string, fails the check. A pick
        // on Friday and again on Monday passes only if Saturday and Sunday are flagged "0"; a
        // difference of 0 or less leaves passed false.
        int rozdil = daysBetween(nedavno, now);
        boolean passed = false;
        if (rozdil == 1) {
            passed = true;
        } else if (rozdil > 1) {
            logDebug("rozdil dnu = " + rozdil);
            passed = true;
            for (int x = 1; x < rozdil; x++) {
                Calendar checkden = getCzechCalendar();
                checkden.setTime(nedavno);
                checkden.add(Calendar.DATE, x);
                logDebug("check den = " + checkden);
                int naCalendarYear = getSchoolYear(checkden);
                int dayOfYear = checkden.get(Calendar.DAY_OF_YEAR);
                int startOfSchoolYear = getSchoolYearStart(naCalendarYear).get(Calendar.DAY_OF_YEAR);
                outer:
                for (AccountInfo item : selectedChild.threads) {
                    // Once a day in between has failed there is no need to look further.
                    if (!passed)
                        break outer;
                    if (isSameNonEmptyText(item.userName, Integer.toString(naCalendarYear))) {
                        int days;
                        if (dayOfYear >= startOfSchoolYear) {
                            days = dayOfYear - startOfSchoolYear;
                        } else {
                            days = getSchoolYearStart(naCalendarYear).getActualMaximum(Calendar.DAY_OF_YEAR) - startOfSchoolYear + dayOfYear;
                        }

                        if (days < item.token.length()) {
                            char charAtIndex = item.token.charAt(days);
                            String aktivnich = Character.toString(charAtIndex);
                            logDebug("found aktivni den = " + aktivnich);
                            if (!isSameNonEmptyText(aktivnich, "0")) {
                                passed = false;
                            }
                        } else {
                            logDebug("error delka porusena");
                            passed = false;
                        }
                        break outer;
                    }
                }
            }
        }
        // Only a passed gap check reaches the dialog.
        if (!passed)
            return;
        // The dialog names the state by the note of the matching setting; it stays empty if none
        // matches.
        String finalstav = "";
        for (PhoneEntry item : selectedChild.settings) {
            if (isSameNonEmptyText(item.title, instantstav)) {
                finalstav = item.note;
                break;
            }
        }

        // The question carries <b> markup around the state name.
        InfoDialog dialog = new InfoDialog("Přejete si nastavit <b>" + finalstav + "</b> pro všechny následující dny?", new Object[]{"Hromadné nastavení", "#ffffff", R.drawable.ovaltopdochazka, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
            @Override
            public void onConfirm() {
                // This answer only stops further offers.
                offerBatchFillEnabled = false;
            }

            // This answer fills: from the picked day to the last shown day, each editable day with
            // nothing selected gets the button at position indextoz clicked, which runs that
            // button's own listener with its capacity check. The walk stops at the first day past
            // the school-year string.
            @Override
            public void onCancel() {
                offerBatchFillEnabled = false;
                batchRunning = true;
                Calendar kdy = getCzechCalendar();
                // Starts one day before index because the loop advances first, so day i is checked
                // at offset i; the picked day itself already has a selection and is skipped.
                kdy.add(Calendar.DATE, index - 1);
                for (int i = index; i < count; i++) {
                    kdy.add(Calendar.DATE, 1);
                    int naCalendarYear = getSchoolYear(kdy);
                    int dayOfYear = kdy.get(Calendar.DAY_OF_YEAR);
                    int startOfSchoolYear = getSchoolYearStart(naCalendarYear).get(Calendar.DAY_OF_YEAR);
                    boolean nicnedela = false;
                    outer:
                    for (AccountInfo item : selectedChild.threads) {
                        if (isSameNonEmptyText(item.userName, Integer.toString(naCalendarYear))) {
                            int days;
                            if (dayOfYear >= startOfSchoolYear) {
                                days = dayOfYear - startOfSchoolYear;
                            } else {
                                days = getSchoolYearStart(naCalendarYear).getActualMaximum(Calendar.DAY_OF_YEAR) - startOfSchoolYear + dayOfYear;
                            }
                            if (days >= item.token.length()) {
                                nicnedela = true;
                                break outer;
                            }
                            char charAtIndex = item.token.charAt(days);
                            String aktivnich = Character.toString(charAtIndex);
                            if (isSameNonEmptyText(aktivnich, "1")) {
                                // allmanagers.get(i) relies on exactly one manager per day offset.
                                RadioGroupManager group = allmanagers.get(i);
                                if (group.getCheckedIndex() == -1) {
                                    // Days that offer fewer states than the position are left
                                    // alone.
                                    if (indextoz < group.buttons.size()) {
                                        group.buttons.get(indextoz).performClick();
                                    }
                                }
                            }
                        }
                    }
                    if (nicnedela) {
                        break;
                    }
                }
                // Banner and send bar are refreshed once after all clicks.
                updateNeoVisibility();
                refreshSendButton();
                batchRunning = false;
            }
        };
        dialog.show();
    }

    /**
     * Builds one tab per child slot, labelled by the slot tag in capitals; selecting another tab
     * scrolls the list back to the top and rebuilds it for that child.
     */
    public void setupChildPicker(String color) {
        LinearLayout layout = findViewById(R.id.detipickernew);
        SegmentedTabs.createTabs(this, layout,
                selectedChild.slots, selectedChildIndex, color,
                R.drawable.bg_picker_normal,
                new SegmentedTabs.LabelProvider<ImageState>() {
                    @Override
                    public String getLabel(ImageState item) {
                        return item.tag.toUpperCase();
                    }
                },
                new SegmentedTabs.TabDecorator() {
                    @Override
                    public void decorate(TextView textView) {
                        styleTextBold(textView, 13, true); 
                    }
                },
                new SegmentedTabs.OnTabSelectedListener() {
                    @Override
                    public void onSelected(int index) {
                        // Re-selecting the current tab does nothing.
                        if (selectedChildIndex == index) return;
                        selectedChildIndex = index;
                        final ScrollView scrollView = findViewById(R.id.scrollviewkrouzky);
                        // Posted, so the scroll runs after loadChild below has replaced the rows.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_UP);
                            }
                        });
                        loadChild(index);
                    }
                });
    }

    /** True if any attendance change could not be sent */

    public boolean hasLockedEntry() {
        // loadChild turns a positive answer into the red warning banner.
        for (StampRecord item : selectedChild.stamps) {
            if (item.done) {
                return true;
            }
        }
        return false;
    }

    /** True while any attendance change is being sent */

    public boolean hasUnsentChanges() {
        // A stamp is in flight when count holds a request id and done is not set; the send dialog
        // assigns these ids.
        for (StampRecord item : selectedChild.stamps) {
            if (item.count != 0 && !item.done) {
                return true;
            }
        }
        return false;
    }

    public void openMenu() {

        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 0, 168, 158));
        // The back key leads here too, through onBackPressed.
        switchToPage(menu.class);
    }

    /** Shows or hides the "send changes" button according to the current state */

    public final void refreshSendButton() {
        // Sending takes precedence: while anything is in flight the caption says so, otherwise it
        // counts pending changes and adds the Czech noun form that pickPluralForm chooses for that
        // number.
        String sendCaption = "";
        if (hasUnsentChanges()) {
            sendCaption = "...ODESÍLÁ SE...";
        } else {
            int pending = countPendingChanges();
            if (pending > 0) {
                sendCaption = "ODESLAT " + pending + " " + pickPluralForm(pending, "ZMĚNU", "ZMĚNY", "ZMĚN");
            }
        }
        // A blank caption means nothing to send, so the bar is hidden.
        if (!isBlank(sendCaption)) {
            findViewById(R.id.buttomlayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textView15)).setText(sendCaption);
        } else {
            findViewById(R.id.buttomlayout).setVisibility(View.GONE);
        }
    }

    /** Marks each of the shown days that is covered by an excuse (omluvenka)
     *  of the selected child, so it gets highlighted in the calendar. */
    public final void computeDayFlags() {
        // A fresh array each call, so flags of a previously shown child do not carry over.
        daysyellow = new boolean[count];
        for (ScheduleData stay : selectedChild.entries) {
            if (stay.status > 1 || stay.primaryTypeId != currentChild.offsetX) {
                // only entries with status up to 1 of the selected child
                continue;
            }
            Date start = stay.startDate;
            Date end = stay.endDate;
            // a matching entry may change or cancel the period
            for (ScheduleEntry favorite : selectedChild.favorites) {
                if (!isSameNonEmptyText(stay.code, favorite.title)) {
                    continue;
                }
                // An active matching favorite removes the period and ends the search; otherwise
                // the last matching favorite's dates replace it.
                if (favorite.active) {
                    start = null;
                    end = null;
                    break;
                }
                start = favorite.startDate;
                end = favorite.endDate;
            }
            // Day 0 is today and each step moves one day, matching addDay's offsets.
            Calendar day = getCzechCalendar();
            for (int x = 0; x < count; x++) {
                // A day already flagged by an earlier entry stays flagged.
                if (!daysyellow[x] && isBetweenDatesInclusive(day.getTime(), start, end)) {
                    logDebug("TRUE");
                    daysyellow[x] = true;
                }
                day.add(Calendar.DATE, 1);
            }
        }
    }

    /**
     * Rebuilds the whole list for the slot at index: warning banner, month headers and 30 day
     * cards.
     */
    public void loadChild(int index) {

        LinearLayout neolayout = (LinearLayout) findViewById(R.id.layoutneodeslane);
        neolayout.removeAllViews();
        int padding10 = toPx(10);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearkrouzky);

        // An invalid index or missing selection only empties the list.
        if (index < 0 || selectedChild == null || index >= selectedChild.slots.size()) {
            linearLayout.removeAllViews();
            return;
        }

        // Any stamp marked done shows a red banner with an icon on each side and forces the send
        // bar on.
        if (hasLockedEntry()) {
            ImageView imageView1 = new ImageView(Dochazka.this);
            LinearLayout.LayoutParams param7 = new LinearLayout.LayoutParams(toPx(30), toPx(30));
            param7.gravity = Gravity.CENTER;
            param7.setMargins(padding10, 0, padding10, 0);
            imageView1.setLayoutParams(param7);
            imageView1.setImageResource(R.drawable.cervenyvykricnik);
            neolayout.addView(imageView1);

            TextView textView5 = new TextView(Dochazka.this);
            LinearLayout.LayoutParams param5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param5.weight = 1;
            param5.gravity = Gravity.CENTER;
            textView5.setMinHeight(toPx(30));
            textView5.setLayoutParams(param5);
            textView5.setGravity(Gravity.CENTER);
            textView5.setText("ZMĚNU DOCHÁZKY SE NEPODAŘILO ODESLAT");
            styleTextBoldColor(textView5, true, "#f58a54");
            neolayout.addView(textView5);

            ImageView imageView2 = new ImageView(Dochazka.this);
            LinearLayout.LayoutParams param8 = new LinearLayout.LayoutParams(toPx(30), toPx(30));
            param8.gravity = Gravity.CENTER;
            param8.setMargins(padding10, 0, padding10, 0);
            imageView2.setLayoutParams(param8);
            imageView2.setImageResource(R.drawable.cervenyvykricnik);
            neolayout.addView(imageView2);

            neolayout.setVisibility(View.VISIBLE);
            refreshSendButton();
            findViewById(R.id.buttomlayout).setVisibility(View.VISIBLE);
        } else neolayout.setVisibility(View.GONE);

        // Per-load state is reset so addDay starts with a fresh container and a first month
        // header.
        currentRow = null;
        this.dayContainer = null;
        lastMonth = -1;
        firstLoad = false;
        linearLayout.removeAllViews();

        dayContainer = new LinearLayout(Dochazka.this);
        dayContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(padding10, 0, padding10, padding10);
        dayContainer.setLayoutParams(containerParams);
        dayContainer.setBackgroundResource(R.drawable.oval);
        linearLayout.addView(dayContainer);

        currentRow = null;

        currentChild = selectedChild.slots.get(index);
        this.selectedChildIndex = index;

        // Must precede addDay, which reads daysyellow.
        computeDayFlags();

        // Cleared before addDay so day offsets index this list.
        allmanagers.clear();
        // No previous pick carries over from another child.
        this.denposledkolik = null;
        this.stavposledkolik = "";

        // Ascending order matters for the month headers and for allmanagers indexes.
        for (int i = 0; i < count; i++) {
            addDay(i);
        }

        refreshSendButton();
    }

    public LinearLayout currentRow;

    /**
     * Counts stamps never sent (count 0) plus those marked done; both are what the send dialog
     * queues, while in-flight stamps are left out.
     */
    public int countPendingChanges() {
        int cnt = 0;
        for (StampRecord item : selectedChild.stamps) {
            if (item.count == 0 || item.done) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Back goes to the menu page instead of the default back handling.
     */
    @Override
    public void onBackPressed() {
        openMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must exist before the styling and view lookups below.
        setContentView(R.layout.activity_dochazka);
        applyDarkTheme(this);
        // Registered as current activity, which reloadIfVisible checks.
        currentActivity = Dochazka.this;
        reloadState();

        applyTextStyle((TextView) findViewById(R.id.textView15), baseTextSize + 4, 0, true, "#ffffff"); 
        // Picks the school whose name equals the SkolkaID extra; any exception leaves the previous
        // selection in place.
        try {
            String upraveneid = getIntent().getStringExtra("SkolkaID");
            for (SavedState2 item : SessionRegistry.states) {
                if (isSameNonEmptyText(item.name, upraveneid)) { 
                    NasemsUtils.selectedChild = item;
                    break;
                }
            }
        } catch (Exception ex) {
        }

        ignore("Docházka");

        showTitleSafely("DOCHÁZKA", R.id.activity_dochazka, "#990845");
        setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);
        setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        setViewSize(findViewById(R.id.spinner7), 0, 45);
        setViewSize(findViewById(R.id.imageView2), 45, 45);
        setViewSize(findViewById(R.id.imageView), 45, 45);
        setScaledPadding(findViewById(R.id.imageView), 5, 5, 5, 5);
        setMargins(findViewById(R.id.line1), 20, 5, 20, 5);
        setScaledPadding(findViewById(R.id.imageView), 13, 13, 13, 13);
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dochazka.this.openMenu();
            }
        });

        // Without a selected school the screen stays empty.
        if (NasemsUtils.selectedChild == null) {
            return;
        }

        try {
            // DiteID picks the child slot; an index past the end falls back to 0, a missing or
            // non-numeric value leaves the field as it was, and -1 becomes 0 below. Other negative
            // numbers reach loadChild, which then only clears the list.
            selectedChildIndex = Integer.parseInt(getIntent().getStringExtra("DiteID"));
            if (selectedChildIndex >= selectedChild.slots.size())
                selectedChildIndex = 0;
        } catch (Exception ex) {
        }

        if (selectedChild.slots.size() == 0) {
            showToast("V této škole nemáte zatím přiřazené děti");
        }

        if (selectedChildIndex == -1)
            selectedChildIndex = 0;
        loadChild(selectedChildIndex);

        // Tabs are only added when there is more than one child.
        if (selectedChild.slots.size() > 1) {
            LinearLayout pickerView = (LinearLayout) findViewById(R.id.detipickernew);
            setupChildPicker("#00a89e");
            ShadowUtils.applyShadow(pickerView, 10f, 0.4d, 12f);
            setMargins(pickerView, 10, 10, 10, 0);
        }

        findViewById(R.id.buttomlayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read once for the question; the sending branch counts again.
                final int pending = countPendingChanges();
                InfoDialog dialog = new InfoDialog(
                        "Přejete si odeslat <b>" + pending + "</b> " + pickPluralForm(pending, "provedenou změnu", "provedené změny", "provedených změn") + "?",
                        new Object[]{"Odeslat změny", "#ffffff", R.drawable.ovaltopdochazka, "ZRUŠIT", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ODESLAT", "#ffffff", R.drawable.ovalbottomgreenright}) {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                        // This answer sends: nothing happens while requests are in flight or
                        // nothing is pending. Each stamp not in flight gets done cleared and a
                        // fresh id in count, then one request with the school name, child code,
                        // date as yyyy-MM-dd and state label joined by "{|}".
                        if (hasUnsentChanges() || countPendingChanges() <= 0) return;
                        for (StampRecord item : selectedChild.stamps) {
                            if (item.count != 0 && !item.done) {
                                continue;
                            }
                            item.done = false;
                            item.count = generateUniqueId();
                            queueSimpleRequest("dochazka_zapsat{|}" + selectedChild.name + "{|}" + item.code + "{|}"
                                    + formatDate(item.timestamp, "yyyy-MM-dd") + "{|}" + item.label, item.count);
                        }
                        // Rebuilding shows the new in-flight state, which disables the buttons and
                        // switches the caption to sending.
                        reloadData();
                        loadChild(selectedChildIndex);
                    }
                };
                dialog.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        logDebug("on destroy dochazka");
        // Destroying and pausing both call startUpload(0).
        startUpload(0);
        isMenuOpen = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        startUpload(0);
        logDebug("on pause dochazka");
    }
}
