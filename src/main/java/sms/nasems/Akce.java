/*
 * Shows a child's events ("akce") for one selected slot as a scrolling list of expandable cards,
 * lets the user answer each event, and queues the answers for sending. onCreate picks the session
 * state and slot from intent extras and calls selectTab. selectTab rebuilds the whole list from
 * NasemsUtils.selectedChild.tasks, merging in the matching pendingTasks and doneTasks records, and
 * then runs filterItems and scrollToselected. m_expand keeps at most one card open. send queues a
 * request, swaps in a new pending record and rebuilds through selectTab. The item index i of each
 * card is the shared key: it is the position in items and trues, and it is the view tag that send
 * and m_expand read back.
 */
package sms.nasems;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.model.EventRecord;
import app.model.ImageState;
import app.model.InfoDialog;
import app.model.InfoItem;
import app.model.ItemHolder;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ShadowUtils;
import app.model.ToggleRadioButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;

/**
 * One activity instance owns all list state below, and every field is rebuilt or reset by
 * selectTab, so no field holds views from an earlier build once selectTab has run.
 */
public class Akce extends AppCompatActivity {
    /**
     * colorIndex of the expanded event, or -1. selectTab uses it to find the same event again
     * after a rebuild, because item positions can shift between builds.
     */
    public int selected_akce = -1;
    /**
     * Arrow view of the currently expanded card. m_expand rotates it back to 0 degrees when
     * another card opens or this one closes.
     */
    public ImageView av;
    /**
     * Section whose layout is the past-events header row. Its cards hold the month header rows and
     * the event cards built after that header, so filterItems can hide the header when all of them
     * are hidden.
     */
    public Section currentSection;
    /**
     * Item index of the first card built after the past-events header, or -1 when none has been
     * built. It is reset at the start of each build.
     */
    public Integer first = -1;
    /**
     * Position in NasemsUtils.selectedChild.slots of the tab shown. reload_akce and send rebuild
     * with it.
     */
    public int currenttab = 0;
    /**
     * Slot whose offsetX selects which tasks belong to this tab. send also puts its offsetX in the
     * request.
     */
    public ImageState selectedSlot = null;
    /**
     * Every check box built in the current build, tagged with its card's item index. send picks
     * the checked ones whose tag matches.
     */
    public List<CheckBox> cbs = new ArrayList<>();
    /**
     * Every radio button built in the current build, tagged like cbs. send reads them for events
     * with priority 1.
     */
    public List<RadioButton> rbs = new ArrayList<>();

    /**
     * One answer button of a card. value is the number passed to send. selected is set when the
     * card is built and switched by the two-option click listener. view is filled in when the
     * button is created.
     */
    public class AnswerOption {
        public AnswerOption(String name, int value) {
            this.label = name;
            this.value = value;
        }

        public boolean selected = false;
        public String label;
        public int value;
        public TextView view;
    }

    /**
     * A header row and the cards listed under it. A section whose layout is null collects cards
     * that have no header, and filterItems skips it.
     */
    public class Section {
        public LinearLayout layout;
        public List<LinearLayout> cards = new ArrayList<>();
    }

    /**
     * Can be called from any thread. It posts the rebuild to the UI thread and only rebuilds when
     * the current activity's simple class name is "Akce", so a change that lands while another
     * screen is in front builds nothing here.
     */
    public void reload_akce() {

        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "Akce"))
                    selectTab(currenttab);
            }
        });
    }

    /**
     * Builds one segmented tab per slot, labelled with the slot tag in upper case, with currenttab
     * marked as selected. Picking the tab that is already shown does nothing. Any other tab
     * becomes currenttab, the list is rebuilt and the scroll view is returned to the top.
     */
    public void initializePicker(final String bgcolor) {
        final LinearLayout lin = findViewById(R.id.detipickernew);
        final Activity activ = this;
        SegmentedTabs.createTabs(activ, lin, NasemsUtils.selectedChild.slots, currenttab, bgcolor, R.drawable.bg_picker_normal, new SegmentedTabs.LabelProvider<ImageState>() {
            public String getLabel(ImageState item) {
                String name = item.tag;
                name = name.toUpperCase();
                return name;
            }
        }, new SegmentedTabs.TabDecorator() {
            public void decorate(TextView tv) {
                NasemsUtils.styleTextBold(tv, 13, true);
            }
        }, new SegmentedTabs.OnTabSelectedListener() {
            public void onSelected(int index) {
                if (currenttab == index)
                    return;
                currenttab = index;
                final ScrollView scroll = findViewById(R.id.scrollviewakce);
                // The scroll is posted so that it runs after the rebuild below has replaced the
                // list contents.
                scroll.post(new Runnable() {
                    public void run() {
                        scroll.fullScroll(View.FOCUS_UP);
                    }
                });
                selectTab(index);
            }
        });
    }

    /**
     * True while the search text, once normalized, is empty. It lets filterItems toggle the clear
     * icon only when that state changes, and the clear icon's click handler reads it too.
     */
    public boolean empty = true;


    /**
     * One holder per card with that card's normalized searchable texts, in card order. It is
     * cleared on each rebuild.
     */
    public List<ItemHolder> akceItems = new ArrayList<>();

    /**
     * Month headers and the undated header, in build order. Past cards are tracked separately
     * through currentSection.
     */
    public List<Section> sections = new ArrayList<>();

    /**
     * The search text is lowercased and passed through NasemsUtils.normalizeText. A card stays
     * visible when the filter is empty or when any of its stored texts contains the filter as a
     * substring. For example, with the filter "zoo", a holder whose name text is "vylet do zoo"
     * stays visible and all others are set to GONE. Headers are handled afterwards, from the
     * visibility of their cards.
     */
    public void filterItems() {
        final EditText search = findViewById(R.id.spinner6);
        String text = search.getText().toString().toLowerCase();
        final String filter = NasemsUtils.normalizeText(text);

        // The clear icon stays in the layout as INVISIBLE rather than GONE, so the search field
        // keeps its width.
        if (filter.isEmpty() && !empty) {
            empty = true;
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
        } else if (!filter.isEmpty() && empty) {
            empty = false;
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        }

        // holder.items holds the texts that selectTab already normalized, so both sides of the
        // contains check went through the same normalizeText.
        for (ItemHolder layout : akceItems) {
            boolean matches = false;
            for (String model : layout.items) {
                if (model.contains(filter)) {
                    matches = true;
                    break;
                }
            }
            if (filter.isEmpty() || matches)
                layout.container.setVisibility(View.VISIBLE);
            else
                layout.container.setVisibility(View.GONE);
        }

        // This loop has to run before the currentSection check below. Month header rows are both
        // section layouts here and cards of currentSection, so their visibility must already be
        // updated when the past-events header is judged.
        for (Section section : sections) {
            if (section.layout == null)
                continue;
            boolean atLeastOneChildIsVisible = false;
            for (LinearLayout card : section.cards) {
                if (card.getVisibility() == View.VISIBLE) {
                    atLeastOneChildIsVisible = true;
                    break;
                }
            }
            if (atLeastOneChildIsVisible)
                section.layout.setVisibility(View.VISIBLE);
            else
                section.layout.setVisibility(View.GONE);
        }
        // currentSection is checked the same way, but its cards are the month header rows and event
        // cards recorded under the past header.
        if (currentSection != null && currentSection.layout != null) {
            boolean atLeastOneChildIsVisible = false;
            for (LinearLayout card : currentSection.cards) {
                if (card.getVisibility() == View.VISIBLE) {
                    atLeastOneChildIsVisible = true;
                    break;
                }
            }
            if (atLeastOneChildIsVisible)
                currentSection.layout.setVisibility(View.VISIBLE);
            else
                currentSection.layout.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the menu icon orange and hands the menu class to NasemsUtils.switchToPage. The back
     * button goes the same way.
     */
    public final void m_togglemenu() {
        final ImageView menu = findViewById(R.id.imageView2);
        int c = Color.argb(255, 245, 128, 74);
        menu.setColorFilter(c);
        NasemsUtils.switchToPage(menu.class);
    }

    /**
     * Header row of the expanded card, or null. m_expand compares the tapped header with it to
     * tell a collapse from a switch.
     */
    public LinearLayout selected;

    /**
     * Detail panel of each card, in item index order. m_expand shows and hides entries by index.
     */
    public List<LinearLayout> trues = new ArrayList<>();

    /**
     * Events of the current build in display order. The index of each event is the tag put on its
     * header, buttons and choices.
     */
    public final List<EventRecord> items = new ArrayList<EventRecord>();

    /**
     * Set once the past-events header has been added during the current build. Every later card is
     * then also listed under currentSection and gets the past icon and text.
     */
    public boolean was = false;

    public boolean first_load = true;

    /**
     * Rebuilds the list for one slot. The flow is: keep the tasks of that slot, sort them into
     * four groups, then for each event add any headers it needs and build its card from the task
     * merged with its pending and done records. An out-of-range slot or a missing selectedChild
     * only clears the list.
     */
    public final void selectTab(int slot) {
        first_load = false;
        final LinearLayout lins = findViewById(R.id.linearakce);
        if (slot >= 0 && NasemsUtils.selectedChild != null&& slot < NasemsUtils.selectedChild.slots.size()) {
            NasemsUtils.updateReadFlag("Akce", "Akce");
            selectedSlot = NasemsUtils.selectedChild.slots.get(slot);
            currenttab = slot;
            final ScrollView scrollview = (ScrollView) findViewById(R.id.scrollviewakce);

            // Every index-keyed list is cleared together with the views. Stale entries would shift
            // trues and items against the tags of the new views.
            lins.removeAllViews();
            items.clear();
            selected = null;
            trues.clear();
            cbs.clear();
            rbs.clear();
            akceItems.clear();
            List<EventRecord> finished = new ArrayList<>();
            List<EventRecord> future = new ArrayList<>();
            List<EventRecord> inprogress = new ArrayList<>();
            List<EventRecord> nodate = new ArrayList<>();
            // Only tasks whose reminderOffset equals the slot's offsetX belong to this tab.
            for (EventRecord ta : NasemsUtils.selectedChild.tasks) {

                if (ta.reminderOffset != selectedSlot.offsetX)
                    continue;

                // The first pending record with the same colorIndex and reminderOffset supplies
                // the archived flag, so an event whose queued answer failed is grouped with the
                // finished ones.
                for (EventRecord pt : NasemsUtils.selectedChild.pendingTasks) {

                    if (ta.colorIndex != pt.colorIndex || ta.reminderOffset != pt.reminderOffset)
                        continue;
                    ta.archived = pt.archived;
                    break;
                }
                // Grouping: archived goes to finished, and no start date goes to nodate. With an
                // end date that is today or later, the event is upcoming. Otherwise, an event that
                // started before now goes to inprogress, even after its end has passed, and the
                // rest go to future. For example, an event that started a week ago and ended
                // yesterday lands in inprogress, while one that started yesterday and ends
                // tomorrow lands in future.
                if (ta.archived) {
                    finished.add(ta);
                } else if (NasemsUtils.isNullDate(ta.startDate))
                    nodate.add(ta);
                else if (!(NasemsUtils.isNullDate(ta.endDate))) {
                    if (NasemsUtils.isSameDay(ta.endDate, new Date()) || NasemsUtils.isAfterDay(ta.endDate, new Date()))
                        future.add(ta);
                    else if (NasemsUtils.isBeforeDate(ta.startDate, new Date())) {
                        inprogress.add(ta);
                    } else {
                        future.add(ta);
                    }
                } else if (NasemsUtils.isBeforeDate(ta.startDate, new Date())) {
                    inprogress.add(ta);
                } else {
                    future.add(ta);
                }
            }
            // upcoming events by start (then end) ascending, running events by start descending
            Collections.sort(future, (left, right) -> {
                if (NasemsUtils.isNullDate(left.startDate))
                    return 1;
                if (NasemsUtils.isNullDate(right.startDate))
                    return -1;
                if (NasemsUtils.isSameDay(left.startDate, right.startDate)) {
                    if (NasemsUtils.isNullDate(left.endDate))
                        return 1;
                    if (NasemsUtils.isNullDate(right.endDate))
                        return -1;
                    return left.endDate.compareTo(right.endDate);
                }
                return left.startDate.compareTo(right.startDate);
            });
            // Most recent start first, so in the past part the newest event appears right under
            // the header.
            Collections.sort(inprogress, (left, right) -> {
                if (NasemsUtils.isNullDate(left.startDate))
                    return -1;
                if (NasemsUtils.isNullDate(right.startDate))
                    return 1;
                return right.startDate.compareTo(left.startDate);
            });
            // The concatenation order fixes the item indices. Finished events come first, and
            // undated events come last.
            items.addAll(finished);
            items.addAll(future);
            items.addAll(inprogress);
            items.addAll(nodate);

            // With no events, the scroll view stretches its content to the viewport height for the
            // info bubble. With events, it wraps them.
            if (items.size() == 0) {

                scrollview.setFillViewport(true);
                NasemsUtils.addInfoBubble(lins, NasemsUtils.formatHtmlTags("Pro toto dítě nejsou\n<2>k dispozici Akce</2>".toUpperCase()));
            } else
                scrollview.setFillViewport(false);
            // A single event is always preselected. Otherwise the loop has no break, so the last
            // event whose colorIndex equals selected_akce wins. If none matches, selected_item
            // keeps its previous value, such as the 0 that onCreate sets before the first build.
            if (items.size() == 1) {
                selected_item = 0;
                selected_akce = items.get(0).colorIndex;
            } else
                for (int i = 0; i < items.size(); i++) {
                    EventRecord ta = items.get(i);
                    if (selected_akce != ta.colorIndex)
                        continue;
                    selected_item = i;
                }
            // section starts as a placeholder with a null layout, so cards that come before any
            // header are collected without a header to hide. currentSection starts the same way.
            first = -1;
            was = false;
            sections.clear();
            Section section = new Section();
            currentSection = new Section();
            int previousmonth = -1;
            boolean addednodate = false;
            for (int i = 0; i < items.size(); i++) {

                EventRecord ta = items.get(i);
                // -1 marks an event without a start date. The month check below then carries the
                // previous month forward.
                int month = -1;
                if (ta.startDate != null) {
                    month = ta.startDate.getMonth();
                    ta.startDate.getYear();
                }

                // The first card that is not archived, has a start before now and does not end
                // today or later opens the past-events block. Because of the sort order, this is
                // the first inprogress event. Archived events never trigger it, even when they lie
                // in the past.
                if (!was && !ta.archived && ta.startDate != null && NasemsUtils.isBeforeDate(ta.startDate, new Date()) && !(ta.endDate != null && (
                        NasemsUtils.isSameDay(ta.endDate, new Date()) || NasemsUtils.isAfterDay(ta.endDate, new Date())
                ))) {

                    was = true;
                    LinearLayout layout = new LinearLayout(this);
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, NasemsUtils.dpToPxRounded(10));
                    layout.setLayoutParams(params);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    lins.addView(layout);
                    NasemsUtils.getCzechCalendar().setTime(ta.startDate);

                    TextView text = new TextView(this);
                    LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params2.setMargins(NasemsUtils.dpToPxRounded(10), 0, 0, 0);
                    text.setLayoutParams(params2);

                    NasemsUtils.applyTextStyle(text, 16, 0, true, "#f38052");
                    text.setText("Proběhlé akce");
                    layout.addView(text);
                    // Replaces the placeholder, so only month headers and cards added from here on
                    // are counted for hiding this header.
                    currentSection = new Section();
                    currentSection.layout = layout;
                }
                // Undated events come last in items, so at most one "Termín neurčen" header is
                // added, and every later card is filed under its new section.
                if (!addednodate && ta.startDate == null) {
                    addednodate = true;
                    LinearLayout layout = new LinearLayout(this);
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, NasemsUtils.dpToPxRounded(10));
                    layout.setLayoutParams(params);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    lins.addView(layout);

                    TextView text = new TextView(this);
                    LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params2.setMargins(NasemsUtils.dpToPxRounded(10), 0, 0, 0);
                    text.setLayoutParams(params2);
                    NasemsUtils.applyTextStyle(text, 16, 0, true, "#f38052");
                    text.setText("Termín neurčen ");
                    layout.addView(text);
                    section = new Section();
                    section.layout = layout;
                    sections.add(section);
                }
                // A month header is added only between two events: the event must not be archived,
                // its month must be known, and it must differ from the month carried so far. The
                // first card never gets one. For example, start months 2, 2, 3 produce one header,
                // placed before the third card. Otherwise month takes the previous value, so an
                // archived or undated event does not break the run.
                if (previousmonth != -1) {
                    if (!ta.archived && month >= 0 && month != previousmonth) {
                        LinearLayout layout = new LinearLayout(this);
                        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, NasemsUtils.dpToPxRounded(10));
                        layout.setLayoutParams(params);

                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        lins.addView(layout);


                        Calendar calendar = NasemsUtils.getCzechCalendar();
                        calendar.setTime(ta.startDate);

                        TextView text = new TextView(this);
                        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        params2.setMargins(NasemsUtils.dpToPxRounded(10), 0, 0, 0);
                        text.setLayoutParams(params2);

                        NasemsUtils.applyTextStyle(text, 13, 0, true, "#f38052");
                        String date = NasemsUtils.getMonthName(calendar);
                        text.setText(date);
                        layout.addView(text);
                        section = new Section();
                        section.layout = layout;
                        sections.add(section);
                        // Month headers are counted under currentSection as well. Before the
                        // past-events header exists, they go to the placeholder and are never
                        // checked.
                        currentSection.cards.add(layout);
                    } else
                        month = previousmonth;
                }

                previousmonth = month;
                // These writes change the shared task object. version, archived, reply and the
                // chosen tags are reset to the task's own values, then the first matching pending
                // record overrides them, so a queued answer wins over the stored one.
                ta.version = 0;
                int reply = ta.sortOrder;
                ta.archived = false;
                List<String> att = new ArrayList<>();
                att.addAll(ta.attachments);
                for (EventRecord pt : NasemsUtils.selectedChild.pendingTasks) {
                    if (ta.colorIndex != pt.colorIndex || ta.reminderOffset != pt.reminderOffset)
                        continue;
                    ta.version = pt.version;
                    ta.archived = pt.archived;
                    reply = pt.sortOrder;
                    att.clear();
                    att.addAll(pt.attachments);
                    break;
                }
                LinearLayout card = null;
                EventRecord pt2 = null;
                // A done record for the same event, if any, is kept in pt2. It later overrides the
                // reply and tags and changes which buttons the card offers.
                for (EventRecord pt : NasemsUtils.selectedChild.doneTasks) {
                    if (ta.colorIndex != pt.colorIndex || ta.reminderOffset != pt.reminderOffset)
                        continue;
                    pt2 = pt;
                    break;
                }

                card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
                card.setLayoutParams(params);

                // section is whichever header was opened last, or the placeholder.
                section.cards.add(card);
                if (was)
                    currentSection.cards.add(card);
                ShadowUtils.applyShadow(card, 10, 0.4, 12);
                // Six texts per card are normalized once here, in the same way as the filter, so
                // typing in the search field never touches the event objects.
                ItemHolder holder = new ItemHolder();
                holder.container = card;
                holder.items.add(NasemsUtils.normalizeText(ta.name));
                holder.items.add(NasemsUtils.normalizeText(ta.location));
                holder.items.add(NasemsUtils.normalizeText(ta.code));
                holder.items.add(NasemsUtils.normalizeText(ta.category));
                holder.items.add(NasemsUtils.normalizeText(ta.description));
                holder.items.add(NasemsUtils.normalizeText(ta.amount + ""));
                akceItems.add(holder);

                LinearLayout headerLayout = new LinearLayout(this);
                headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // ovalt marks the preselected header. m_expand switches between oval and ovalt
                // later.
                headerLayout.setBackgroundResource(selected_item != i ? R.drawable.oval : R.drawable.ovalt);
                card.addView(headerLayout);
                if (first < 0 && was) {
                    first = i;
                }

                if (selected_item == i) {
                    selected = headerLayout;
                }
                // True only when there is no stored answer, no queued send and no done record. It
                // adds the "not answered yet" banner to the details.
                boolean noreply = ta.sortOrder <= 0 && ta.version == 0 && pt2 == null;
                if (!NasemsUtils.isNullDate(ta.endDate))
                    NasemsUtils.isBeforeDate(ta.endDate, NasemsUtils.getCzechNow());

                // Date label cases: no dates; a one-day event with the full date; a range in one
                // year as "d.M. - d.M.yyyy"; a range across years with both full dates; start
                // only; and end only, written as "- d.M.yyyy".
                String dateText = "";
                if (ta.startDate == null && ta.endDate == null)
                    dateText = "Termín neurčen";
                else if (ta.startDate != null && ta.endDate != null && NasemsUtils.isSameDay(ta.startDate, ta.endDate))
                    dateText = NasemsUtils.formatDate(ta.startDate, "d.M.yyyy");
                else if (ta.startDate != null && ta.endDate != null)
                    if (ta.startDate.getYear() == ta.endDate.getYear())
                        dateText = NasemsUtils.formatDate(ta.startDate, "d.M.") + " - " +
                                NasemsUtils.formatDate(ta.endDate, "d.M.yyyy");
                    else
                        dateText = NasemsUtils.formatDate(ta.startDate, "d.M.yyyy") + " - " +
                                NasemsUtils.formatDate(ta.endDate, "d.M.yyyy");
                else if (ta.startDate != null)
                    dateText = NasemsUtils.formatDate(ta.startDate, "d.M.yyyy");
                else if (ta.endDate != null)
                    dateText = "- " + NasemsUtils.formatDate(ta.endDate, "d.M.yyyy");

                // Status icon: a failed send (archived) shows a red mark, a queued send (version
                // not 0) shows a spinner, and any other event shows the event icon, with its past
                // variant after the past-events header.
                if (ta.archived) {
                    ImageView ikona = new ImageView(this);
                    LayoutParams layoutParams2i = new LayoutParams(NasemsUtils.dpToPxRounded(30), NasemsUtils.dpToPxRounded(30));
                    layoutParams2i.setMargins(NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(20));

                    ikona.setImageResource(R.drawable.cervenyvykricnik2);
                    ikona.setLayoutParams(layoutParams2i);
                    ikona.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    headerLayout.addView(ikona);
                } else if (ta.version != 0) {
                    // The spinner's indeterminate drawable is replaced, and the bounds of the
                    // default drawable are copied onto it.
                    ProgressBar ikona = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                    Drawable wrapDrawable = getResources().getDrawable(R.drawable.progressakce);
                    Rect bounds = ikona.getIndeterminateDrawable().getBounds();
                    ikona.setIndeterminateDrawable(wrapDrawable);
                    ikona.getIndeterminateDrawable().setBounds(bounds);

                    LayoutParams layoutParams2i = new LayoutParams(NasemsUtils.dpToPxRounded(30), NasemsUtils.dpToPxRounded(30));
                    layoutParams2i.gravity = Gravity.CENTER;
                    layoutParams2i.setMargins(NasemsUtils.dpToPxRounded(17.5f), NasemsUtils.dpToPxRounded(17.5f), NasemsUtils.dpToPxRounded(17.5f), NasemsUtils.dpToPxRounded(17.5f));
                    ikona.setLayoutParams(layoutParams2i);
                    headerLayout.addView(ikona);
                } else {
                    ImageView ikona = new ImageView(this);
                    LayoutParams layoutParams2i = new LayoutParams(NasemsUtils.dpToPxRounded(40), NasemsUtils.dpToPxRounded(40));
                    layoutParams2i.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(14), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
                    ikona.setLayoutParams(layoutParams2i);
                    ikona.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ikona.setImageResource(was ? R.drawable.iconakceroundprobehlo : R.drawable.iconakceround);
                    headerLayout.addView(ikona);
                }

                // Weight 1 lets the title column take the width left between the status icon and
                // the answer box.
                LinearLayout l2 = new LinearLayout(this);
                LayoutParams l2pars = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                l2pars.setMargins(0, NasemsUtils.dpToPxRounded(5), 0, 0);
                l2pars.weight = 1;
                l2.setLayoutParams(l2pars);
                l2.setOrientation(LinearLayout.VERTICAL);

                // The title is kept to one ellipsized line. The detail text later checks
                // NasemsUtils.fitsInView on this view.
                TextView t1 = new TextView(this);
                t1.setText(ta.name);
                LinearLayout.LayoutParams layoutParams4 =
                        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams4.setMargins(0, NasemsUtils.dpToPxRounded(2), 0, NasemsUtils.dpToPxRounded(2));
                t1.setLayoutParams(layoutParams4);
                t1.setEllipsize(TextUtils.TruncateAt.END);
                t1.setMaxLines(1);
                NasemsUtils.styleTextBoldFlag(t1,true);

                l2.addView(t1);
                LinearLayout l3 = new LinearLayout(this);
                LayoutParams l3pars = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                l3pars.setMargins(0, NasemsUtils.dpToPxRounded(2), 0, NasemsUtils.dpToPxRounded(2));
                l3.setLayoutParams(l3pars);
                l3.setOrientation(LinearLayout.HORIZONTAL);

                l2.addView(l3);

                // A small calendar icon before the date. Tapping it hands the event to
                // CalendarClickListener.
                ImageView ikona2 = new ImageView(this);
                LayoutParams layoutParam3 = new LayoutParams(NasemsUtils.dpToPxRounded(25), NasemsUtils.dpToPxRounded(25));
                layoutParam3.gravity = Gravity.CENTER_VERTICAL;
                layoutParam3.setMargins(0, 0, NasemsUtils.dpToPxRounded(5), 0);
                ikona2.setLayoutParams(layoutParam3);
                ikona2.setImageResource(R.drawable.ikonakalendaradd);
                ikona2.setPadding(NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(5));
                l3.addView(ikona2);

                TextView t2 = new TextView(this);
                LinearLayout.LayoutParams layoutParams5 =
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams5.setMargins(0, NasemsUtils.dpToPxRounded(2), 0, NasemsUtils.dpToPxRounded(2));
                layoutParams5.weight = 1;
                t2.setLayoutParams(layoutParams5);
                t2.setText(dateText);
                NasemsUtils.styleTextSpacing(t2, 12, 0, false);
                l3.addView(t2);
                GradientDrawable background1 = new GradientDrawable();
                background1.setColor(Color.parseColor("#fdf4ec"));
                background1.setCornerRadius(NasemsUtils.dpToPxRounded(5));
                ikona2.setBackground(background1);
                headerLayout.addView(l2);
                // repeatCount selects the answer set. 1 gives one acknowledge option with value 1.
                // 23, 45 and 67 give two options with values 3/2, 5/4 and 7/6. The negative option
                // is at position 0 and the positive one at position 1, which the highlight and
                // click logic below rely on. Any other repeatCount gives no options and no answer
                // box content.
                List<AnswerOption> options = new ArrayList<>();
                if (ta.repeatCount == 1) {
                    AnswerOption a = new AnswerOption("BERU NA VĚDOMÍ", 1);
                    options.add(a);
                } else if (ta.repeatCount == 23) {
                    AnswerOption a = new AnswerOption("NE", 3);
                    options.add(a);
                    a = new AnswerOption("ANO", 2);
                    options.add(a);
                } else if (ta.repeatCount == 45) {
                    AnswerOption a = new AnswerOption("NEZÚČASTNÍM SE", 5);
                    options.add(a);
                    a = new AnswerOption("ZÚČASTNÍM SE", 4);
                    options.add(a);
                } else if (ta.repeatCount == 67) {
                    AnswerOption a = new AnswerOption("NESOUHLASÍM", 7);
                    options.add(a);
                    a = new AnswerOption("SOUHLASÍM", 6);
                    options.add(a);
                }
                // Fixed 125 dp box on the header that shows whether the event was answered. It
                // stays empty when the event has no answer options.
                LinearLayout akcelay = new LinearLayout(this);
                LayoutParams layoutParamsofakce = new LayoutParams(NasemsUtils.dpToPxRounded(125), ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsofakce.setMargins(NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(0), NasemsUtils.dpToPxRounded(10));
                layoutParamsofakce.gravity = Gravity.CENTER_VERTICAL;
                akcelay.setLayoutParams(layoutParamsofakce);
                akcelay.setOrientation(LinearLayout.HORIZONTAL);
                ImageView openikona = new ImageView(this);
                LayoutParams layoutParamsopenikona = new LayoutParams(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(20));
                layoutParamsopenikona.setMargins(NasemsUtils.dpToPxRounded(8), 0, NasemsUtils.dpToPxRounded(8), 0);
                layoutParamsopenikona.gravity = Gravity.CENTER_VERTICAL;
                openikona.setLayoutParams(layoutParamsopenikona);
                akcelay.addView(openikona);
                LinearLayout alay = new LinearLayout(this);
                LayoutParams layoutparamsalay = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutparamsalay.setMargins(0, NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10));
                layoutparamsalay.gravity = Gravity.CENTER_VERTICAL;
                alay.setLayoutParams(layoutparamsalay);
                alay.setOrientation(LinearLayout.VERTICAL);
                TextView ohead = new TextView(this);
                ohead.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                alay.addView(ohead);
                TextView obody = new TextView(this);
                obody.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                alay.addView(obody);
                NasemsUtils.styleTextSpacing(obody, 10, 10, false);
                akcelay.addView(alay);

                if (options.size() > 0) {

                    // The answered state comes from ta.sortOrder, while the text uses reply, which
                    // a pending record may have replaced. The numbers map back to the option
                    // labels above, for example 4 shows "Zúčastním se".
                    if (ta.sortOrder != 0) {

                        openikona.setBackgroundResource(R.drawable.ovalomluvenkygreen2);
                        openikona.setImageResource(R.drawable.omluvenkystavgreen);

                        akcelay.setBackground(NasemsUtils.createRoundedBackground("#F1F6EF", NasemsUtils.dpToPxRounded(10)));
                        NasemsUtils.applyTextStyle(ohead, 10, 10, true, "#35A844");

                        ohead.setText("ODPOVĚZENO");

                        String title = "";
                        if (reply == 1) {
                            title = "Beru na vědomí";
                        } else if (reply == 2) {
                            title = "Ano";
                        } else if (reply == 3) {
                            title = "Ne";
                        } else if (reply == 4) {
                            title = "Zúčastním se";
                        } else if (reply == 5) {
                            title = "Nezúčastním se";
                        } else if (reply == 6) {
                            title = "Souhlasím";
                        } else if (reply == 7) {
                            title = "Nesouhlasím";
                        }
                        obody.setText(title);
                    } else {

                        openikona.setBackgroundResource(R.drawable.ovalomluvenkyorange2);
                        openikona.setImageResource(R.drawable.cervenyvykricnik3);

                        openikona.setColorFilter(Color.parseColor("#ffffff"));

                        akcelay.setBackground(NasemsUtils.createRoundedBackground("#fdf4ed", NasemsUtils.dpToPxRounded(10)));

                        NasemsUtils.applyTextStyle(ohead, 10, 10, true, "#EF7D00");
                        ohead.setText("NEODPOVĚZENO");
                        // The body text differs for cards in the past block, which tells past
                        // unanswered events apart from those still waiting.
                        obody.setText(was ? "Akce už proběhla" : "Čeká na odpověď");
                    }
                }
                headerLayout.addView(akcelay);

                ikona2.setOnClickListener(new CalendarClickListener(this, ta));
                ImageView arrow = new ImageView(this);
                LayoutParams layoutParams2a = new LayoutParams(NasemsUtils.dpToPxRounded(18f), NasemsUtils.dpToPxRounded(18f));
                layoutParams2a.gravity = Gravity.CENTER_VERTICAL;
                layoutParams2a.setMargins(NasemsUtils.dpToPxRounded(5f), 0, NasemsUtils.dpToPxRounded(5f), 0);
                arrow.setLayoutParams(layoutParams2a);
                arrow.setImageResource(R.drawable.dropdownright);
                arrow.setColorFilter(Color.parseColor("#333333"));
                headerLayout.addView(arrow);
                // The preselected card starts with its arrow turned, and av is recorded so that
                // m_expand can turn it back.
                if (selected_item == i) {
                    av = arrow;
                    arrow.animate().rotation(-90f).setDuration(200).start();
                }
                // The header carries the item index that m_expand reads. The arrow and the header
                // both toggle the same card.
                headerLayout.setTag(i);
                arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_expand(headerLayout, arrow);
                    }
                });
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_expand(headerLayout, arrow);
                    }
                });
                // Detail panel of the card. It is visible only for the preselected card and is
                // appended to trues at index i below.
                LinearLayout empty_lay = new LinearLayout(this);
                empty_lay.setOrientation(LinearLayout.VERTICAL);
                empty_lay.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                if (selected_item != i)
                    empty_lay.setVisibility(View.GONE);


                empty_lay.setBackgroundResource(R.drawable.ovalbottomakce);

                ImageView image31 = new ImageView(NasemsUtils.currentActivity);
                LayoutParams layoutParams21 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams21.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5));
                image31.setLayoutParams(layoutParams21);
                image31.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
                // Software rendering for the dotted separator, which is drawn from a drawable
                // resource.
                image31.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                empty_lay.addView(image31);


                // Banner shown only for events with no stored, queued or done answer.
                if (noreply) {
                    LinearLayout cos = new LinearLayout(this);
                    cos.setOrientation(LinearLayout.HORIZONTAL);
                    LayoutParams cosparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    cosparams.setMargins(0, NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5), 0);
                    cos.setLayoutParams(cosparams);
                    ImageView icon3 = new ImageView(this);
                    LayoutParams params3i = new LayoutParams(NasemsUtils.dpToPxRounded(30), NasemsUtils.dpToPxRounded(30));
                    params3i.gravity = Gravity.CENTER;
                    params3i.setMargins(NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10), 0);
                    icon3.setLayoutParams(params3i);
                    icon3.setImageResource(R.drawable.cernyvykricnik);
                    cos.addView(icon3);

                    TextView tos = new TextView(this);
                    LayoutParams paramsos = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    paramsos.weight = 1;
                    paramsos.gravity = Gravity.CENTER;
                    tos.setLayoutParams(paramsos);
                    tos.setGravity(Gravity.CENTER);
                    tos.setText("NA AKCI JEŠTĚ NEBYLO ODPOVĚZENO");
                    NasemsUtils.applyTextStyle(tos, 14, 0, true, "#f58a54");
                    cos.addView(tos);

                    ImageView icon4 = new ImageView(this);
                    LayoutParams params4i = new LayoutParams(NasemsUtils.dpToPxRounded(30), NasemsUtils.dpToPxRounded(30));
                    params4i.gravity = Gravity.CENTER;
                    params4i.setMargins(NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10), 0);
                    icon4.setLayoutParams(params4i);
                    icon4.setImageResource(R.drawable.cernyvykricnik);
                    cos.addView(icon4);
                    empty_lay.addView(cos);

                    ImageView image3 = new ImageView(NasemsUtils.currentActivity);
                    LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams2.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5));
                    image3.setLayoutParams(layoutParams2);
                    image3.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
                    image3.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    empty_lay.addView(image3);
                }

                TextView text1 = new TextView(this);
                LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params1.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5));
                text1.setLineSpacing(10, 1);
                text1.setLayoutParams(params1);
                NasemsUtils.styleTextSpacing(text1, 14, 0, true);

                empty_lay.addView(text1);
                ImageView line2 = new ImageView(NasemsUtils.currentActivity);
                LayoutParams layoutParams3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams3.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5));
                line2.setLayoutParams(layoutParams3);
                line2.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
                line2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                empty_lay.addView(line2);

                final ImageView _line2 = line2;

                // Posted so that it runs after layout, because NasemsUtils.fitsInView needs the
                // measured title. When that check passes, the name is shown above the location.
                // Otherwise only the location is shown. The text goes through Html.fromHtml. A
                // blank result hides the separator below it, and any other result gets its web
                // URLs linkified.
                text1.post(new Runnable() {
                    @Override
                    public void run() {
                        String cont = "";
                        if (NasemsUtils.fitsInView(t1))
                            cont = ta.name + "<br><br>" + ta.location;
                        else
                            cont = ta.location;
                        final String cpont = cont;
                        text1.setText(Html.fromHtml(cont));
                        text1.setTextIsSelectable(true);
                        if (NasemsUtils.isBlank(cpont))
                            _line2.setVisibility(View.GONE);
                        else Linkify.addLinks(text1, Linkify.WEB_URLS);
                    }
                });

                // Label/value rows for the details. The date text repeats the header logic and is
                // added only when a date exists. A price is added when amount is positive.
                // Category and description are joined in one time row when both are set, or get
                // separate start and end rows otherwise. code is added with an extra width
                // argument of 100.
                List<InfoItem> infoItems = new ArrayList<>();

                if (ta.startDate != null || ta.endDate != null) {
                    String text = "";
                    if (ta.startDate != null && ta.endDate != null && NasemsUtils.isSameDay(ta.startDate, ta.endDate))
                        text = NasemsUtils.formatDate(ta.startDate, "d.M.yyyy");
                    else if (ta.startDate != null && ta.endDate != null)
                        if (ta.startDate.getYear() == ta.endDate.getYear())
                            text = NasemsUtils.formatDate(ta.startDate, "d.M.") + " - " +
                                    NasemsUtils.formatDate(ta.endDate, "d.M.yyyy");
                        else
                            text = NasemsUtils.formatDate(ta.startDate, "d.M.yyyy") + " - " +
                                    NasemsUtils.formatDate(ta.endDate, "d.M.yyyy");
                    else if (ta.startDate != null)
                        text = NasemsUtils.formatDate(ta.startDate, "d.M.yyyy");
                    else if (ta.endDate != null)
                        text = "- " + NasemsUtils.formatDate(ta.endDate, "d.M.yyyy");
                    infoItems.add(new InfoItem("termín:", text));
                }
                if (ta.amount > 0)
                    infoItems.add(new InfoItem("cena:", NasemsUtils.formatNumber(ta.amount) + " Kč"));
                if (!NasemsUtils.isBlank(ta.category) && !NasemsUtils.isBlank(ta.description)) {
                    infoItems.add(new InfoItem("čas:", ta.category + " - " + ta.description));
                } else {
                    if (!NasemsUtils.isBlank(ta.category))
                        infoItems.add(new InfoItem("začátek:", ta.category));
                    if (!NasemsUtils.isBlank(ta.description))
                        infoItems.add(new InfoItem("konec:", ta.description));
                }

                if (!NasemsUtils.isBlank(ta.code))
                    infoItems.add(new InfoItem("s sebou:", ta.code, 100));
                InfoItem.buildLayout(empty_lay, infoItems, "#f7a179", true);

                // This local shadows the field of the same name. It stays true when there are no
                // tags or every tag is blank after trimming, and then no choices are built.
                boolean empty = true;
                for (String tt : ta.tags) {
                    if (!NasemsUtils.isBlank(tt.trim())) {
                        empty = false;
                        break;
                    }
                }

                // A done record's reply and tags replace the pending or stored ones. att then
                // refers to the done record's own list instead of a copy.
                if (pt2 != null) {
                    reply = pt2.sortOrder;
                    att = pt2.attachments;
                }
                // repeats holds the editable part (choices, answer buttons, hint, action buttons)
                // and replay the read-only summary. The check near the end of the card hides one
                // of them.
                LinearLayout repeats = new LinearLayout(this);
                repeats.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                repeats.setOrientation(LinearLayout.VERTICAL);
                empty_lay.addView(repeats);

                LinearLayout replay = new LinearLayout(this);
                replay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                replay.setOrientation(LinearLayout.VERTICAL);
                empty_lay.addView(replay);
                // Choices appear only when priority is non-zero, the event is pinned and at least
                // one tag is not blank. priority 1 builds single-choice radio buttons and any
                // other non-zero value builds check boxes. send reads radios for 1 and check boxes
                // for 2.
                if (ta.priority != 0 && ta.pinned && ta.tags.size() > 0 && !empty) {
                    if (ta.priority == 1) {

                        LayoutParams linearparams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        linearparams2.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));

                        LinearLayout linear2 = new LinearLayout(this);
                        linear2.setOrientation(LinearLayout.HORIZONTAL);

                        linear2.setLayoutParams(linearparams2);

                        LayoutParams param1d = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        RadioGroup group = new RadioGroup(this);
                        boolean empty2 = true;

                        // Each radio carries the card's item index so send can pick this card's
                        // buttons out of rbs. It starts checked when att contains its tag, and it
                        // is disabled once any reply exists.
                        for (int k = 0; k < ta.tags.size(); k++) {
                            ToggleRadioButton radio = new ToggleRadioButton(this);

                            radio.setText(ta.tags.get(k));

                            radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton button, boolean b) {
                                    radio.setTypeface(null, b ? Typeface.BOLD : Typeface.NORMAL);
                                    NasemsUtils.logDebug("click");
                                }
                            });
                            if (!ta.tags.get(k).isEmpty())
                                empty2 = false;

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                CompoundButtonCompat.setButtonTintList(radio, ColorStateList.valueOf(Color.argb(255, 243, 128, 82)));
                            } else {
                                radio.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 243, 128, 82)));
                            }
                            radio.setTag(i);
                            rbs.add(radio);
                            group.addView(radio);
                            if (att.contains(ta.tags.get(k))) {
                                radio.setChecked(true);
                                NasemsUtils.styleTextBoldFlag(radio,true);
                            } else
                                NasemsUtils.styleBodyText(radio);
                            if (reply != 0) {
                                radio.setEnabled(false);
                            }
                        }
                        // The group is attached only if at least one tag is non-empty.
                        if (!empty2) {
                            group.setLayoutParams(param1d);
                            linear2.addView(group);
                            repeats.addView(linear2);
                        }
                    } else {
                        // Empty tags get no check box, so a check box list never holds blank
                        // entries.
                        for (int k = 0; k < ta.tags.size(); k++) {
                            if (ta.tags.get(k).isEmpty())
                                continue;
                            LayoutParams linearparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            linearparams.setMargins(NasemsUtils.dpToPxRounded(20), 0, NasemsUtils.dpToPxRounded(10), 0);

                            LinearLayout linearlayout = new LinearLayout(this);
                            linearlayout.setOrientation(LinearLayout.HORIZONTAL);
                            linearlayout.setLayoutParams(linearparams);

                            LayoutParams param1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                            CheckBox box = new CheckBox(this);
                            if (att.contains(ta.tags.get(k))) {
                                NasemsUtils.styleTextBoldFlag(box, true);
                                box.setChecked(true);
                            } else
                                NasemsUtils.styleBodyText(box);

                            box.setTag(i);

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                CompoundButtonCompat.setButtonTintList(box, ColorStateList.valueOf(Color.argb(255, 243, 128, 82)));
                            } else {
                                box.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 243, 128, 82)));
                            }

                            box.setText(ta.tags.get(k));
                            cbs.add(box);
                            box.setLayoutParams(param1);
                            if (reply != 0)
                                box.setEnabled(false);
                            linearlayout.addView(box);
                            repeats.addView(linearlayout);
                        }
                    }
                    // Separator after the choices, added for both the radio and the check box
                    // variant.
                    ImageView line3 = new ImageView(NasemsUtils.currentActivity);
                    LayoutParams layoutParams3b = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    layoutParams3b.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5));
                    line3.setLayoutParams(layoutParams3b);
                    line3.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
                    line3.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    repeats.addView(line3);
                }


                // Answer buttons for pinned events with options. A button is highlighted white on
                // ovalakce5 when the set has one option, or when reply matches its side: 3/5/7 for
                // position 0, 2/4/6 for position 1. For example, with repeatCount 23 and reply 2,
                // "ANO" is highlighted and "NE" gets the dim grey style, because a reply exists
                // and there is no done record. With no reply, or with a done record, the
                // unhighlighted option is orange instead.
                if (ta.pinned && options.size() > 0) {
                    LinearLayout answerLayout = new LinearLayout(this);
                    answerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LayoutParams answerparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    answerparams.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(15));
                    answerLayout.setLayoutParams(answerparams);
                    for (int g = 0; g < options.size(); g++) {
                        AnswerOption answer = options.get(g);
                        TextView odbgreen = new TextView(this);
                        LayoutParams answerparam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        answerparam.weight = 1;
                        odbgreen.setPadding(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(12), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(12));
                        answerparam.setMargins(NasemsUtils.dpToPxRounded(5), 0, NasemsUtils.dpToPxRounded(5), 0);
                        odbgreen.setGravity(Gravity.CENTER);
                        odbgreen.setLayoutParams(answerparam);
                        odbgreen.setText(answer.label);
                        odbgreen.setTag(g);
                        answer.view = odbgreen;
                        boolean answeredgreen = false;
                        if (ta.repeatCount == 1
                                || g == 0 && (reply == 3 || reply == 5 || reply == 7)
                                || g == 1 && (reply == 2 || reply == 4 || reply == 6))
                            answeredgreen = true;
                        String dataporch = "#c8c8c8";
                        if (!answeredgreen && ta.repeatCount != 1) {
                            dataporch = "#c8c8c8";
                            answer.selected = false;
                            if (pt2 != null || reply <= 0) {
                                odbgreen.setBackgroundResource(R.drawable.ovalakcesvetla5);
                                dataporch = "#f58a54";
                            } else {
                                odbgreen.setBackgroundResource(R.drawable.ovalakcesvetla6);
                            }
                        } else {
                            odbgreen.setBackgroundResource(R.drawable.ovalakce5);
                            dataporch = "#ffffff";
                            answer.selected = true;
                        }

                        // Only unanswered two-option sets are switchable. The tapped option
                        // becomes selected and highlighted and the other one is cleared, so at
                        // most one is selected when the dialog or AnswerClickListener reads the
                        // options.
                        if (reply == 0 && ta.repeatCount > 1) {
                            List<AnswerOption> finalOptions = options;
                            odbgreen.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    int tag = (int) (Integer) odbgreen.getTag();
                                    finalOptions.get(tag == 0 ? 0 : 1).view.setBackgroundResource(R.drawable.ovalakce5);
                                    finalOptions.get(tag == 0 ? 1 : 0).view.setBackgroundResource(R.drawable.ovalakcesvetla5);
                                    finalOptions.get(tag == 0 ? 0 : 1).view.setTextColor(Color.WHITE);
                                    finalOptions.get(tag == 0 ? 1 : 0).view.setTextColor(Color.parseColor("#f58a54"));
                                    finalOptions.get(tag == 0 ? 0 : 1).selected = true;
                                    finalOptions.get(tag == 0 ? 1 : 0).selected = false;
                                }
                            });
                        }
                        // NasemsUtils.answerTextSize is passed as both size arguments of
                        // applyTextStyle.
                        int fix = NasemsUtils.answerTextSize;
                        NasemsUtils.applyTextStyle(odbgreen, fix, fix, true, dataporch);
                        answerLayout.addView(odbgreen);
                    }
                    repeats.addView(answerLayout);

                }
                // An archived event here means its queued answer failed, so a warning row is added
                // under the details.
                if (ta.archived) {
                    LinearLayout answerLayout = new LinearLayout(this);
                    answerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LayoutParams answerparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    answerparams.setMargins(0, 0, NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(10));

                    answerLayout.setLayoutParams(answerparams);
                    ImageView icon1 = new ImageView(this);
                    LayoutParams params31 = new LayoutParams(NasemsUtils.dpToPxRounded(30), NasemsUtils.dpToPxRounded(30));
                    params31.gravity = Gravity.CENTER;
                    params31.setMargins(NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10), 0);
                    icon1.setLayoutParams(params31);
                    icon1.setImageResource(R.drawable.cervenyvykricnik);
                    answerLayout.addView(icon1);

                    TextView tdata = new TextView(this);
                    LayoutParams datparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    datparams.weight = 1;
                    tdata.setMinHeight(NasemsUtils.dpToPxRounded(30));
                    tdata.setLayoutParams(datparams);
                    tdata.setGravity(Gravity.CENTER);
                    tdata.setText("ODPOVĚĎ SE NEPODAŘILO ODESLAT");
                    NasemsUtils.styleTextBoldColor(tdata, true, "#f58a54");
                    answerLayout.addView(tdata);

                    ImageView icon2 = new ImageView(this);
                    LayoutParams params2i = new LayoutParams(NasemsUtils.dpToPxRounded(30), NasemsUtils.dpToPxRounded(30));
                    params2i.gravity = Gravity.CENTER;
                    params2i.setMargins(NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10), 0);
                    icon2.setLayoutParams(params2i);
                    icon2.setImageResource(R.drawable.cervenyvykricnik);
                    answerLayout.addView(icon2);

                    empty_lay.addView(answerLayout);

                }
                // The editable part stays when there is neither a stored answer nor a queued send,
                // or when a done record exists. Otherwise it is hidden and replay shows the
                // answer. For example, sortOrder 4 with no done record shows "Vaše odpověď:"
                // followed by "Zúčastním se".
                if ((ta.sortOrder <= 0 && ta.version == 0) || pt2 != null) {
                    replay.setVisibility(View.GONE);
                } else {
                    repeats.setVisibility(View.GONE);
                    TextView tos2 = new TextView(this);
                    LayoutParams paramsos2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    paramsos2.setMargins(NasemsUtils.dpToPxRounded(20), 0, NasemsUtils.dpToPxRounded(20), 0);
                    tos2.setLayoutParams(paramsos2);

                    NasemsUtils.applyTextStyle(tos2, 14, 0, true, "#f7a179");
                    tos2.setText("Vaše odpověď:");
                    tos2.setGravity(Gravity.CENTER_HORIZONTAL);
                    replay.addView(tos2);
                    TextView tos3 = new TextView(this);
                    LayoutParams paramsos3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    paramsos3.setMargins(NasemsUtils.dpToPxRounded(20), 0, NasemsUtils.dpToPxRounded(20), 0);
                    tos3.setGravity(Gravity.CENTER_HORIZONTAL);
                    tos3.setLayoutParams(paramsos3);
                    NasemsUtils.styleTextSpacing(tos3, 14, 0, true);
                    if (reply == 1) {
                        tos3.setText("Beru na vědomí");
                    } else if (reply == 2) {
                        tos3.setText("Ano");
                    } else if (reply == 3) {
                        tos3.setText("Ne");
                    } else if (reply == 4) {
                        tos3.setText("Zúčastním se");
                    } else if (reply == 5) {
                        tos3.setText("Nezúčastním se");
                    } else if (reply == 6) {
                        tos3.setText("Souhlasím");
                    } else if (reply == 7) {
                        tos3.setText("Nesouhlasím");
                    }
                    replay.addView(tos3);

                    // Only the tags found in att are listed, checked and disabled. contains
                    // records whether any was shown.
                    boolean contains = false;
                    if (ta.priority != 0 && ta.pinned && ta.tags.size() > 0 && !empty) {
                        if (ta.priority == 1) {

                            LayoutParams linearparams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            linearparams2.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
                            LinearLayout linear2 = new LinearLayout(this);
                            linear2.setOrientation(LinearLayout.HORIZONTAL);

                            linear2.setLayoutParams(linearparams2);
                            LayoutParams param1d = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            RadioGroup group4r = new RadioGroup(this);
                            boolean empty2 = true;

                            for (int k = 0; k < ta.tags.size(); k++) {

                                if (!att.contains(ta.tags.get(k)))
                                    continue;
                                RadioButton button = new RadioButton(this);
                                button.setText(ta.tags.get(k));
                                if (!ta.tags.get(k).isEmpty())
                                    empty2 = false;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(Color.argb(255, 243, 128, 82)));
                                } else {
                                    button.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 243, 128, 82)));
                                }
                                button.setTag(i);
                                rbs.add(button);
                                button.setChecked(true);
                                NasemsUtils.styleTextBoldFlag(button,true);
                                button.setEnabled(false);
                                group4r.addView(button);
                                contains = true;
                            }
                            if (!empty2) {
                                group4r.setLayoutParams(param1d);
                                linear2.addView(group4r);
                                replay.addView(linear2);
                            }
                        } else {
                            for (int k = 0; k < ta.tags.size(); k++) {
                                if (!att.contains(ta.tags.get(k)))
                                    continue;
                                LayoutParams linearparams6 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                linearparams6.setMargins(NasemsUtils.dpToPxRounded(20), 0, NasemsUtils.dpToPxRounded(10), 0);
                                LinearLayout linearlayout4 = new LinearLayout(this);
                                linearlayout4.setOrientation(LinearLayout.HORIZONTAL);
                                linearlayout4.setLayoutParams(linearparams6);
                                LayoutParams param9 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                CheckBox box = new CheckBox(this);
                                NasemsUtils.styleTextBoldFlag(box,true);
                                box.setChecked(true);
                                box.setTag(i);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    CompoundButtonCompat.setButtonTintList(box, ColorStateList.valueOf(Color.argb(255, 243, 128, 82)));
                                } else {
                                    box.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 243, 128, 82)));
                                }
                                box.setText(ta.tags.get(k));
                                cbs.add(box);
                                box.setLayoutParams(param9);
                                box.setEnabled(false);
                                linearlayout4.addView(box);
                                replay.addView(linearlayout4);
                                contains = true;
                            }
                        }
                    }
                    // Without a tag list under it, the answer text gets a bottom margin. The
                    // params object is the one tos3 already holds, so the change applies at
                    // layout.
                    if (!contains) {
                        paramsos3.setMargins(NasemsUtils.dpToPxRounded(20), 0, NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(10));
                    }
                    if (ta.archived) {
                        ImageView icon15 = new ImageView(NasemsUtils.currentActivity);
                        LayoutParams layoutParams215 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        layoutParams215.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(10));
                        icon15.setLayoutParams(layoutParams215);
                        icon15.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
                        icon15.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        replay.addView(icon15);
                    }
                }

                // Action buttons for pinned events. With a done record or a failed send, they are
                // delete and send. A queued send shows a waiting label with code 0, no reply gives
                // a send button, and a reply gives an edit button unless the event is a plain
                // acknowledgement with priority 0, which gets no buttons.
                if (ta.pinned) {
                    // pairs of button label and action code
                    List<String> ios = new ArrayList<>();


                    if (pt2 != null) {
                        ios.add("SMAZAT");
                        ios.add("-3");
                        ios.add("ODESLAT");
                        ios.add("1");
                    } else if (!ta.archived) {
                        if (ta.version != 0) {
                            ios.add("ODESÍLÁ SE");
                            ios.add("0");
                        } else if (reply == 0) {
                            ios.add("ODESLAT ODPOVĚĎ");
                            ios.add("1");
                        } else if (reply > 0 && (ta.repeatCount != 1 || ta.priority != 0)) {
                            ios.add("UPRAVIT ODPOVĚĎ");
                            ios.add("2");
                        }
                    } else {
                        ios.add("SMAZAT");
                        ios.add("-1");
                        ios.add("ODESLAT");
                        ios.add("1");
                    }
                    LinearLayout butlay;

                    // Hint that an answer must be chosen, hidden at first. The single-option
                    // dialog below shows it, and it is also handed to AnswerClickListener.
                    TextView text = new TextView(this);
                    LayoutParams params2ca = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params2ca.setMargins(NasemsUtils.dpToPxRounded(20), 0, NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(10));
                    text.setLayoutParams(params2ca);
                    text.setText("Je nutné vybrat jednu z odpovědí");
                    text.setGravity(Gravity.CENTER);
                    NasemsUtils.styleTextWithColor(text, "#ec6151");
                    text.setVisibility(View.GONE);
                    repeats.addView(text);

                    // For a one-option set, tapping the option opens a confirmation dialog. The
                    // option's tag is overwritten with the item index, which the handler uses to
                    // look up the event in items and as the tag passed to send.
                    if (options.size() == 1) {
                        List<AnswerOption> finalOptions = options;
                        options.get(0).view.setTag(i);
                        options.get(0).view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                Object[] buttons = {"Odeslat odpověď",
                                        "#ffffff", R.drawable.ovaltopakce,
                                        "NE",
                                        "#ffffff", R.drawable.ovalbottomdarkgreyleft,
                                        "ANO",
                                        "#ffffff", R.drawable.ovalbottomgreenright
                                };
                                InfoDialog tp = new InfoDialog("Přejete si odeslat Vaší odpověď?", buttons) {
                                    // Sends the first selected option, which for a one-option set
                                    // is always marked selected when the card is built. If none is
                                    // selected, the hint is shown, and a second failed attempt
                                    // also shows it as a toast. NasemsUtils.reloadData runs in
                                    // both cases.
                                    public void onCancel() {
                                        boolean dismiss = false;
                                        for (AnswerOption answer1 : finalOptions) {
                                            if (!answer1.selected)
                                                continue;

                                            dismiss = true;
                                            text.setVisibility(View.GONE);
                                            EventRecord ta1 = Akce.this.items.get(NasemsUtils.parseIntSafe(view.getTag().toString()));
                                            send(ta1, view.getTag(), answer1.value);
                                            break;
                                        }
                                        if (!dismiss) {
                                            if (text.getVisibility() == View.VISIBLE)
                                                NasemsUtils.showToast(text.getText().toString());
                                            text.setVisibility(View.VISIBLE);
                                        }
                                        NasemsUtils.reloadData();
                                    }
                                };
                                tp.show();
                            }
                        });
                    }
                    // Only built when ios has at least one label/code pair, so a pinned
                    // acknowledgement that was already answered with priority 0 gets no button
                    // row.
                    if (ios.size() > 0) {
                        butlay = new LinearLayout(this);
                        butlay.setOrientation(LinearLayout.HORIZONTAL);

                        LayoutParams butp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        butlay.setLayoutParams(butp);

                        // ios alternates label and code, so the loop moves two steps per button: g
                        // points at a label, the increment inside the body moves it to the code,
                        // and the loop's own g++ reaches the next label. For example, with
                        // SMAZAT,-3,ODESLAT,1 the buttons are SMAZAT with code -3 and ODESLAT with
                        // code 1.
                        for (int g = 0; g < ios.size(); g++) {
                            TextView butt = new TextView(this);
                            butt.setGravity(Gravity.CENTER);
                            LayoutParams fw3 = new LayoutParams(LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxRounded(50));
                            butt.setLayoutParams(fw3);
                            // fw3 is already set on butt, so the weight and the margins set below
                            // still take effect.
                            fw3.weight = 1;
                            butt.setTag(i);
                            butt.setText(ios.get(g));
                            butlay.addView(butt);
                            String datab = "#ffffff";
                            // Style choice: a queued send gives one light grey button. A single
                            // pair gives one dark button. Two pairs give a light left half at g 0
                            // and a dark right half at g 2.
                            if (!ta.archived && ta.version != 0) {
                                butt.setBackgroundResource(R.drawable.ovallightgrey);
                                fw3.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
                                datab = "#404040";
                            } else if (ios.size() == 2) {
                                butt.setBackgroundResource(R.drawable.ovalgreydark);
                                fw3.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
                            } else if (g == 0) {
                                butt.setBackgroundResource(R.drawable.ovallightgreyleft);
                                fw3.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10));
                                datab = "#404040";
                            } else if (g == 2) {
                                butt.setBackgroundResource(R.drawable.ovaldarkgreyright);
                                fw3.setMargins(0, NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
                            }
                            g += 1;
                            String rep = ios.get(g);
                            String finalDatab = datab;
                            NasemsUtils.styleTextBoldColor(butt, true, finalDatab);
                            butt.setOnClickListener(new AnswerClickListener(this, options, rep, text, ta));
                        }
                        empty_lay.addView(butlay);


                    }

                }

                // trues receives the panel at the same position as the event in items, which
                // m_expand relies on when it looks a panel up by a header's tag.
                card.addView(empty_lay);
                trues.add(empty_lay);
                lins.addView(card);
            }

            // The current search text is applied to the freshly built cards before scrolling to
            // the selected one.
            filterItems();
            scrollToselected();
        } else {

            lins.removeAllViews();
        }
    }

    public int selected_item = -1;

    /**
     * Scrolls only when the child at position selected_item is not fully inside the visible area.
     * It waits 100 ms so the new views have a layout. The position is a child index of the list
     * layout, whose children include the header rows as well as the cards.
     */
    public final void scrollToselected() {
        if (selected_item < 0) {
            NasemsUtils.logDebug("blocked");
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final LinearLayout lins = findViewById(R.id.linearakce);
                    final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollviewakce);

                    // Any exception, such as a null child for an index past the last child, is
                    // caught and ignored, and then no scroll happens.
                    int start = lins.getChildAt(selected_item).getTop();
                    int stop = lins.getChildAt(selected_item).getBottom();
                    int scrollY = scrollView.getScrollY();

                    if (start < scrollY || stop > scrollY + scrollView.getHeight())
                        scrollView.smoothScrollTo(0, start);
                } catch (Exception e) {
                }
            }
        }, 100);
    }

    /**
     * Builds an answer for one event. It collects the chosen tags of the card whose buttons carry
     * tag, drops any queued message of the previous send, and queues a new request under a fresh
     * version tag. It then replaces the event's pending and done records with one pending record
     * and rebuilds the tab, so the card shows the spinner until the queue clears it.
     */
    public final void send(EventRecord item, Object tag, int value) {
        item.archived = false;
        EventRecord tas = new EventRecord();

        // tag is the card's boxed item index, and equals compares it with each button's boxed tag
        // by value. Only priorities 1 and 2 collect tags, and any other priority sends an empty
        // list.
        if (item.priority == 1) {
            tas.attachments.clear();
            for (RadioButton button : rbs) {
                if (tag.equals(button.getTag()) && button.isChecked())
                    tas.attachments.add(button.getText().toString());
            }
        } else if (item.priority == 2) {
            tas.attachments.clear();
            for (CheckBox box : cbs) {
                if (tag.equals(box.getTag()) && box.isChecked())
                    tas.attachments.add(box.getText().toString());
            }
        }
        // Non-empty tags are joined with "/;/", for example A and B become "A/;/B".
        String list = "";
        for (int m = 0; m < tas.attachments.size(); m++) {
            if (!tas.attachments.get(m).isEmpty()) {
                list += tas.attachments.get(m);
                if ((m + 1) < tas.attachments.size())
                    list += "/;/";
            }
        }
        // A previous queued send of this event is found by its version tag and removed before the
        // new tag is generated. The loop runs backwards so removals do not skip entries.
        if (item.version > 0)
            for (int i = SessionRegistry.messages.size() - 1; i >= 0; i--) {
                if (SessionRegistry.messages.get(i).tag == item.version) {
                    SessionRegistry.messages.remove(i);
                }
            }
        item.version = NasemsUtils.generateTag();

        // Request fields are joined with "{|}": the command, child name, event colorIndex, slot
        // offsetX, answer value and tag list. The new version is passed as the queue tag.
        NasemsUtils.queueSimpleRequest("akce_odpoved{|}" + NasemsUtils.selectedChild.name
                + "{|}" + item.colorIndex
                + "{|}" + selectedSlot.offsetX
                + "{|}" + value
                + "{|}" + list, item.version);
        // Both lists are walked backwards so that every matching record can be removed in one
        // pass.
        for (int i = NasemsUtils.selectedChild.pendingTasks.size() - 1; i >= 0; i--) {
            EventRecord ta = NasemsUtils.selectedChild.pendingTasks.get(i);
            if (ta.reminderOffset != item.reminderOffset || ta.colorIndex != item.colorIndex)
                continue;
            NasemsUtils.selectedChild.pendingTasks.remove(i);
        }
        for (int i = NasemsUtils.selectedChild.doneTasks.size() - 1; i >= 0; i--) {
            EventRecord ta = NasemsUtils.selectedChild.doneTasks.get(i);
            if (ta.reminderOffset != item.reminderOffset || ta.colorIndex != item.colorIndex)
                continue;
            NasemsUtils.selectedChild.doneTasks.remove(i);
        }
        tas.colorIndex = item.colorIndex;
        tas.reminderOffset = item.reminderOffset;
        tas.version = item.version;
        tas.sortOrder = value;
        // The new pending record carries the version and the answer value as sortOrder. The next
        // build reads it as a queued send and takes its tags as the chosen ones.
        NasemsUtils.selectedChild.pendingTasks.add(tas);

        NasemsUtils.reloadData();
        selectTab(currenttab);

    }

    /** Rebuilds the given slot's tab of that screen; the answer dialogs call it after a change. */
    public static void showChild(Akce akce, int slot) {
        akce.selectTab(slot);
    }

    /**
     * Tab position of the slot currently shown.
     */
    public static int getChildIndex(Akce akce) {
        return akce.currenttab;
    }

    /** The events of the current build, in the order their item-index tags refer to. */
    public static List<EventRecord> getAkceList(Akce akce) {
        return akce.items;
    }

    /**
     * Forwards to send, which queues the answer and rebuilds the current tab.
     */
    public static void submitAnswer(Akce akce, EventRecord item, Object tag, int value) {
        akce.send(item, tag, value);
    }

    /**
     * Toggles a card's details. It collapses the expanded card and then either stops, when the
     * tapped header was the expanded one, or opens the tapped card by the item index stored in its
     * tag. Tapping the open card therefore closes it, and tapping another card moves the
     * selection.
     */
    public final void m_expand(LinearLayout lin, ImageView img) {
        if (lin == selected && selected_item == -1)
            return;

        if (selected != null && selected_item >= 0) {
            LinearLayout selected_lin = selected;
            selected_lin.setBackgroundResource(R.drawable.oval);
            av.animate().rotation(0f).setDuration(200).start();
        }
        // A selection that points past the built panels is dropped before trues is indexed.
        if (selected_item >= trues.size()) {
            selected_akce = -1;
            selected_item = -1;
        }
        if (selected_item >= 0) {
            LinearLayout empty_lay = trues.get(selected_item);
            empty_lay.setVisibility(View.GONE);

            if (lin == selected) {
                selected = null;
                selected_item = -1;
                selected_akce = -1;
                return;
            }
        }
        // The header's tag is the item index set in selectTab. It indexes trues, and items when it
        // is in range.
        int nindex = (int) (Integer) lin.getTag();
        if (nindex >= 0)
            lin.setBackgroundResource(R.drawable.ovalt);
        LinearLayout selected_lin = trues.get(nindex);
        selected_lin.setVisibility(View.VISIBLE);
        selected = lin;
        selected_item = nindex;

        av = img;
        img.animate().rotation(-90f).setDuration(200).start();
        // Recording the colorIndex lets the next rebuild reopen the same event even if its
        // position changed.
        if (selected_item < items.size())
            selected_akce = items.get(selected_item).colorIndex;
        scrollToselected();
    }


    @Override
    public void onBackPressed() {
        m_togglemenu();
    }

    /**
     * The activity registers itself as NasemsUtils.currentActivity before anything else uses it,
     * since reload_akce and some views built in selectTab go through that reference.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_akce);

        NasemsUtils.applyDarkTheme(this);
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        try {
            // The "SkolkaID" extra selects the saved state whose name equals it. Exceptions are
            // swallowed, and without a match selectedChild keeps whatever value it had.
            String id = getIntent().getStringExtra("SkolkaID");
            for (SavedState2 state : SessionRegistry.states) {
                if (!NasemsUtils.isSameNonEmptyText(state.name, id))
                    continue;
                NasemsUtils.selectedChild = state;
                break;
            }
        } catch (Exception e) {
        }

        ShadowUtils.applyShadow(findViewById(R.id.spinnerlayout), 10, 0.4, 12);
        NasemsUtils.setScaledPadding(findViewById(R.id.spinner6), 45, 0, 45, 0);
        NasemsUtils.styleTextSize((TextView) findViewById(R.id.spinner6), 14);
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        NasemsUtils.setViewSize(findViewById(R.id.spinner6), 0, 45);

        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView), 45, 45);
        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 5, 5, 5, 5);
        NasemsUtils.setMargins(findViewById(R.id.line1), 20, 5, 20, 5);
        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 13, 13, 13, 13);
        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);


        NasemsUtils.ignore("Akce");
        NasemsUtils.showTitleSafely("AKCE", R.id.activity_akce, "#662f92");
        final ImageView menu = findViewById(R.id.imageView2);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_togglemenu();
            }
        });

        // Without a selected state the screen keeps only the title and menu, and no list is built.
        if (NasemsUtils.selectedChild == null)
            return;
        // With no slots the toast is shown, and selectTab below then only clears the list because
        // of its range check.
        if (NasemsUtils.selectedChild.slots.size() == 0) {
            NasemsUtils.showToast("V této škole nemáte zatím přiřazené děti");
        }
        int selectedSlotIndex = -1;
        try {
            // The "DiteID" extra picks the slot. An index past the end becomes 0 when slots exist.
            // A missing or non-numeric value throws, is logged and leaves -1, which also becomes
            // 0. For example, "3" with two slots selects slot 0.
            String str = getIntent().getStringExtra("DiteID");
            selectedSlotIndex = Integer.parseInt(str);
            if (selectedSlotIndex >= NasemsUtils.selectedChild.slots.size())
                if (NasemsUtils.selectedChild.slots.size() > 0)
                    selectedSlotIndex = 0;
        } catch (Exception ex) {
            NasemsUtils.logDebug("DITE AKCE SET ERROR = " + ex.getMessage());
        }
        if (selectedSlotIndex == -1)
            selectedSlotIndex = 0;
        currenttab = selectedSlotIndex;
        // Starting at 0 preselects the first event of the first build, because the selected_akce
        // of -1 normally matches no colorIndex.
        selected_item = 0;

        selectTab(selectedSlotIndex);
        // Tabs are built only when there is more than one slot to choose from.
        if (NasemsUtils.selectedChild.slots.size() > 1) {
            final String bgcolor = "#f38052";
            final LinearLayout lin = findViewById(R.id.detipickernew);
            initializePicker(bgcolor);
            ShadowUtils.applyShadow(lin, 10, 0.4, 12);
            NasemsUtils.setMargins(lin, 10, 10, 10, 0);
        }


        String filter = "";
        try {
            // Optional "Search" extra that prefills the filter.
            String ble = getIntent().getStringExtra("Search");
            filter = ble;
        } catch (Exception e) {
        }


        final EditText search = findViewById(R.id.spinner6);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters at once, so the search needs no submit action.
                filterItems();
            }
        });


        // setText already fires the watcher registered above, and the explicit call runs
        // filterItems once more.
        if (filter != null && !filter.isEmpty()) {
            search.setText(filter);
            filterItems();
        }

        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear icon only acts while a filter is set. Clearing the text lets the
                // watcher show every card again.
                if (!empty)
                    search.setText("");
            }
        });
    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy akce");
        NasemsUtils.startUploadOldVersion(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUploadOldVersion(0);
        NasemsUtils.logDebug("on pause akce");
    }

}
