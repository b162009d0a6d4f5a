/*
 * Shows the meal plan of the child in NasemsUtils.selectedChild as one page per distinct event
 * date. onCreate picks the child named by the SkolkaID extra, then loadMeals collects, sorts and
 * caps the dates at 21 and calls buildDayView for each, which adds one block per rule with count
 * 0, filled by addMealVariants. These helpers pass work through the fields weekLayout,
 * currentDayLayout, mealBlock, mealRow and mealColumn, so they must run in that nested order.
 * Pages live in fixed containers tab1 to tab21 of a TabHost with a hidden tab strip; a
 * ChoiceDialog and swipes move currentIndex between them.
 */
package sms.nasems;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.model.ChoiceDialog;
import app.model.IndexedLabel;
import app.model.ListEntry;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ShadowUtils;
import app.model.SwipeListener;
import app.model.TabSwitchAnimator;

/**
 * Everything this screen shows is held in view fields and rebuilt by loadMeals; the lists and
 * cursors below are shared by all its build methods.
 */
public class Jidelnicek extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Holds one tab per entry of dates, in the same order; every tab gets an empty tag, so tabs
     * are addressed by index only.
     */
    public TabHost tabHost;

    /**
     * Distinct event dates in ascending order, capped at 21; index i is shown in container
     * tab(i+1) and is also TabHost tab index i.
     */
    public List<Date> dates = new ArrayList<>();
    /**
     * Labels for the ChoiceDialog, one per built day, in the form DAYNAME, d. M. yyyy;
     * buildDayView appends them in the same order as dates.
     */
    public List<String> dateLabels = new ArrayList<>();

    /**
     * Page position shared by the swipe handlers, the ChoiceDialog and buildDayView; its valid
     * range is 0 to dates.size() - 1.
     */
    public int currentIndex = 0;
    public TextView weekSpinner;
    /**
     * Created only after all tabs exist; the swipe handlers call select on it on later touches,
     * after createWeekNavigator has assigned it.
     */
    public ChoiceDialog weekNavigator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jidelnicek);
        NasemsUtils.applyDarkTheme(this);

        // NasemsUtils helpers such as checkCurrentScreen reach this screen through
        // currentActivity.
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        NasemsUtils.normalizeEntries();

        NasemsUtils.showTitleSafely("JÍDELNÍČEK", R.id.activity_jidelnicek, "#009E43");

        try {
            // A missing extra gives null here, and any exception while matching is swallowed,
            // leaving selectedChild as it was.
            String name = getIntent().getStringExtra("SkolkaID");

            // Stops at the first state whose name equals the extra; if none matches, selectedChild
            // keeps its previous value, which may be null.
            for (SavedState2 c : SessionRegistry.states) {
                if (NasemsUtils.isSameNonEmptyText(c.name, name)) {
                    NasemsUtils.selectedChild = c;
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        ShadowUtils.applyShadow(findViewById(R.id.spinnerlayout), 10f, 0.4, 12f);
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);

        NasemsUtils.setViewSize(findViewById(R.id.spinner5), 0, 45);

        //ikony vyber vekost
        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView), 45, 45);

        // A later call on the same view sets 13 on every side, replacing these values.
        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 5, 5, 5, 5);
        NasemsUtils.setMargins(findViewById(R.id.line1), 0, 5, 0, 5);

        //nastavi vektornim ikonam odsazeni um okola ikony od rohu
        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 13, 13, 13, 13);

        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);

        NasemsUtils.ignore("Jídelníček");

        // The header icon and the back button both lead to openMenu.
        findViewById(R.id.imageView2).setOnClickListener(v -> openMenu());

        // Without a child there is nothing to show, so tabHost and weekSpinner stay null and no
        // tabs are set up.
        if (NasemsUtils.selectedChild == null) return;

        weekSpinner = (TextView) findViewById(R.id.spinner5);
        tabHost = (TabHost) findViewById(R.id.tabhostjidelnicek);
        // setup must run before any addTab call in loadMeals, because this TabHost is taken from
        // the layout by findViewById.
        tabHost.setup();

        loadMeals();
    }

    @Override
    public void onBackPressed() {
        openMenu();
    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy jidelnicek");
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }


    /**
     * Set to true by isDayMatch once a day on or after today is found during a build; after that
     * buildDayView no longer moves currentIndex. clearViews resets it.
     */
    public boolean userSelectedDay = false;

    /**
     * Rebuilds the whole screen from selectedChild.events and rules, which must be non-null;
     * clearViews runs first so views and lists from a previous build are dropped.
     */
    public void loadMeals() {
        NasemsUtils.markMessagesRead("Jídelníček", "Jidelnicek");

        clearViews();

        // Labels each event with rule names and sorts rules by position, which sets the order of
        // meal blocks on every page.
        linkAllergenNames();

        for (int i = 0; i < NasemsUtils.selectedChild.events.size(); i++) {
            NasemsUtils.logDebug("JidelnicekItem" + NasemsUtils.selectedChild.events.get(i).prefix + "|" + NasemsUtils.selectedChild.events.get(i).note + "|" + NasemsUtils.selectedChild.events.get(i).subtitle + "|" + NasemsUtils.selectedChild.events.get(i).date);

            // contains uses Date.equals, so only identical instants are merged; two events on the
            // same day at different times give two pages.
            if (dates.contains(NasemsUtils.selectedChild.events.get(i).date))
                continue;

            NasemsUtils.logDebug("added");
            dates.add(NasemsUtils.selectedChild.events.get(i).date);
        }

        try {
            // Ascending, so the earliest date becomes tab index 0; a failing sort is ignored and
            // insertion order stays.
            Collections.sort(dates, new Comparator<Date>() {
                public int compare(Date a, Date b) {
                    return a.compareTo(b);
                }
            });
        } catch (Exception e) {
        }

        // Only 21 tab containers exist, tab1 to tab21, so later dates are dropped.
        if (dates.size() > 21)
            dates.subList(21, dates.size()).clear();

        if (dates.size() > 0) {
            int tabID;

            //tady vytváříme dny v jídelníčku

            for (int i = 0; i < dates.size(); i++) {
                // Fresh page container for this date; buildDayView adds the day's content to it
                // and leaves currentDayLayout pointing back at it.
                weekLayout = new LinearLayout(this);

                //vezmi urcite datum
                Date temp = dates.get(i);
                ScrollView sw = new ScrollView(this);

                Calendar c = NasemsUtils.getCzechCalendar();
                c.setTime(temp);

                // The indicator text spans this date and six days later, so the 28th of a 30-day
                // month reads as the 28th to the 4th of the next month; the strip showing it is
                // hidden below.
                c.add(Calendar.DATE, 6);

                String d = NasemsUtils.formatDate(temp, "d. M.") + " - " + NasemsUtils.formatDate(c.getTime(), "d. M.");

                currentDayLayout = weekLayout;
                weekLayout.setOrientation(LinearLayout.VERTICAL);

                // Must run before the tab is added: it fills weekLayout, appends to dateLabels and
                // may set currentIndex.
                buildDayView(temp, i);

                // Maps the page index to its fixed container; the same mapping is repeated in
                // scrollToCurrentTab and clearViews, so a new container has to be added in all
                // three.
                switch (i) {
                    case 0:
                        tabID = R.id.tab1;
                        break;
                    case 1:
                        tabID = R.id.tab2;
                        break;
                    case 2:
                        tabID = R.id.tab3;
                        break;
                    case 3:
                        tabID = R.id.tab4;
                        break;
                    case 4:
                        tabID = R.id.tab5;
                        break;
                    case 5:
                        tabID = R.id.tab6;
                        break;
                    case 6:
                        tabID = R.id.tab7;
                        break;
                    case 7:
                        tabID = R.id.tab8;
                        break;
                    case 8:
                        tabID = R.id.tab9;
                        break;
                    case 9:
                        tabID = R.id.tab10;
                        break;
                    case 10:
                        tabID = R.id.tab11;
                        break;
                    case 11:
                        tabID = R.id.tab12;
                        break;
                    case 12:
                        tabID = R.id.tab13;
                        break;
                    case 13:
                        tabID = R.id.tab14;
                        break;
                    case 14:
                        tabID = R.id.tab15;
                        break;
                    case 15:
                        tabID = R.id.tab16;
                        break;
                    case 16:
                        tabID = R.id.tab17;
                        break;
                    case 17:
                        tabID = R.id.tab18;
                        break;
                    case 18:
                        tabID = R.id.tab19;
                        break;
                    case 19:
                        tabID = R.id.tab20;
                        break;
                    case 20:
                        tabID = R.id.tab21;
                        break;
                    default:
                        // Only 21 tab containers exist, tab1 to tab21. dates is trimmed to that
                        // count before the loop, so this is not reached.
                        return;
                }

                LinearLayout tabLayout = (LinearLayout) findViewById(tabID);

                TabHost.TabSpec spec = tabHost.newTabSpec("");

                // The content is an existing layout container, so views added to tabLayout below
                // show up in this tab.
                spec.setContent(tabID);
                spec.setIndicator(d);

                tabHost.addTab(spec);

                tabLayout.addView(sw);
                // currentDayLayout equals weekLayout here, because buildDayView resets it before
                // returning.
                sw.addView(currentDayLayout);
                sw.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Each pass installs a new TabSwitchAnimator, so only the one from the last pass
                // stays attached.
                tabHost.setOnTabChangedListener(new TabSwitchAnimator(tabHost));

                // The listener sits on each page's ScrollView, so a horizontal swipe anywhere on a
                // page changes the day.
                sw.setOnTouchListener(new SwipeListener(this) {
                    @Override
                    public void onSwipeLeft() {
                        // Moving forward is allowed only while a later date exists. Moving back
                        // needs both currentIndex and the current tab to be above 0. Both
                        // directions use weekNavigator.
                        if (dates.size() > tabHost.getCurrentTab()) {
                            // Example: with 5 dates and currentIndex 4 nothing happens; at 3 it
                            // moves to 4 and the navigator selects that entry.
                            if (dates.size() - 1 > currentIndex) {
                                currentIndex++;

                                weekNavigator.select(currentIndex);
                                scrollToCurrentTab();
                            }
                        }
                    }

                    @Override
                    public void onSwipeRight() {
                        // Mirrors the left swipe: at index 0 or on tab 0 the swipe is ignored.
                        if (currentIndex > 0) {
                            if (tabHost.getCurrentTab() > 0) {
                                currentIndex--;
                                weekNavigator.select(currentIndex);
                                scrollToCurrentTab();
                            }
                        }
                    }
                });
            }

            // Created after the loop so dateLabels is complete and currentIndex holds the start
            // page chosen by buildDayView.
            createWeekNavigator();

            Calendar calendar = NasemsUtils.getCzechCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);

            // Pages are reached only through the navigator and swipes, so the tab strip is hidden.
            tabHost.getTabWidget().setVisibility(View.GONE);
        } else {
            // No dates means the child has no events: the navigator icon is hidden and an info
            // bubble takes the place of the pages.
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);

            NasemsUtils.addInfoBubble((LinearLayout) findViewById(R.id.layoutjidelnicek), NasemsUtils.formatHtmlTags("Škola ještě nemá\n<2>vyplněný jídelníček</2>".toUpperCase()));
        }

    }

    /**
     * Scrolls the page at currentIndex back to the top so a newly shown day starts at its first
     * meal; an index outside 0 to 20 does nothing.
     */
    public void scrollToCurrentTab() {
        int tabID;

        switch (currentIndex) {
            case 0:
                tabID = R.id.tab1;
                break;
            case 1:
                tabID = R.id.tab2;
                break;
            case 2:
                tabID = R.id.tab3;
                break;
            case 3:
                tabID = R.id.tab4;
                break;
            case 4:
                tabID = R.id.tab5;
                break;
            case 5:
                tabID = R.id.tab6;
                break;
            case 6:
                tabID = R.id.tab7;
                break;
            case 7:
                tabID = R.id.tab8;
                break;
            case 8:
                tabID = R.id.tab9;
                break;
            case 9:
                tabID = R.id.tab10;
                break;
            case 10:
                tabID = R.id.tab11;
                break;
            case 11:
                tabID = R.id.tab12;
                break;
            case 12:
                tabID = R.id.tab13;
                break;
            case 13:
                tabID = R.id.tab14;
                break;
            case 14:
                tabID = R.id.tab15;
                break;
            case 15:
                tabID = R.id.tab16;
                break;
            case 16:
                tabID = R.id.tab17;
                break;
            case 17:
                tabID = R.id.tab18;
                break;
            case 18:
                tabID = R.id.tab19;
                break;
            case 19:
                tabID = R.id.tab20;
                break;
            case 20:
                tabID = R.id.tab21;
                break;
            default:
                return;
        }

        LinearLayout activeTab = (LinearLayout) findViewById(tabID);

        // After clearViews a container is empty, so the child count check skips it; otherwise
        // child 0 is the ScrollView added in loadMeals.
        if (activeTab != null && activeTab.getChildCount() > 0) {
            ScrollView scrollView = (ScrollView) activeTab.getChildAt(0);

            if (scrollView != null) {
                scrollView.smoothScrollTo(0, 0);
            }
        }
    }

    /**
     * Starts at currentIndex; each selection sets currentIndex, switches the TabHost to that tab
     * and scrolls the page to the top. The swipe handlers also call select on this dialog.
     */
    public final void createWeekNavigator() {
        weekNavigator = new ChoiceDialog(currentIndex, weekSpinner, dateLabels, null, "Vyberte den:", "#6bcb77", 107, 203, 119, findViewById(R.id.imageView)) {
            @Override
            public void onSelectionChanged(int position) {
                currentIndex = position;

                tabHost.setCurrentTab(currentIndex);

                scrollToCurrentTab();
            }
        };
    }

    /**
     * Resets all build state and empties the 21 fixed containers so loadMeals can refill them; the
     * cursor fields stay null until the next build assigns them.
     */
    public void clearViews() {
        currentDayLayout = null;
        userSelectedDay = false;
        mealBlock = null;
        weekLayout = null;
        dates.clear();
        dateLabels.clear();

        ((LinearLayout) findViewById(R.id.tab1)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab2)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab3)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab4)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab5)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab6)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab7)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab8)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab9)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab10)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab11)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab12)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab13)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab14)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab15)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab16)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab17)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab18)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab19)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab20)).removeAllViews();
        ((LinearLayout) findViewById(R.id.tab21)).removeAllViews();
    }

    /**
     * Builds the content of one page for day into weekLayout; i is the page index, used only to
     * choose the starting page. Events match by calendar day, so a date taken from an event always
     * finds at least that event.
     */
    public void buildDayView(Date day, int i) {
        ArrayList<ListEntry> popups = new ArrayList<>();

        for (ListEntry item : NasemsUtils.selectedChild.events)
            if (isSameDay(item.date, day))
                popups.add(item);

        // An empty day adds no label and no content to the page.
        if (popups.size() == 0) {
            currentDayLayout = weekLayout;
            return;
        }

        Calendar calendar = NasemsUtils.getCzechCalendar();
        calendar.setTime(day);

        String nazevDne = "";

        // DAY_OF_WEEK in the Czech calendar selects the uppercase Czech day name; each value from
        // Sunday to Saturday has a case.
        int index = calendar.get(Calendar.DAY_OF_WEEK);

        switch (index) {
            case Calendar.MONDAY:
                nazevDne = nazevDne + "" + "PONDĚLÍ";
                break;
            case Calendar.TUESDAY:
                nazevDne = nazevDne + "" + "ÚTERÝ";
                break;
            case Calendar.WEDNESDAY:
                nazevDne = nazevDne + "" + "STŘEDA";
                break;
            case Calendar.THURSDAY:
                nazevDne = nazevDne + "" + "ČTVRTEK";
                break;
            case Calendar.FRIDAY:
                nazevDne = nazevDne + "" + "PÁTEK";
                break;
            case Calendar.SATURDAY:
                nazevDne = nazevDne + "" + "SOBOTA";
                break;
            case Calendar.SUNDAY:
                nazevDne = nazevDne + "" + "NEDĚLE";
                break;
        }
        //tyhle kem zavesti kvuli tomu, aby v jidelnicku dali konkretni dny, kteremu rikaji jaky

        String den = nazevDne + ", " + calendar.get(Calendar.DAY_OF_MONTH) + ". " + (calendar.get(Calendar.MONTH) + 1) + ". " + calendar.get(Calendar.YEAR);
        // MONTH is zero-based, hence the + 1, so June is written as 6.
        dateLabels.add(den);

        LinearLayout jidloLayout = new LinearLayout(this);
        jidloLayout.setOrientation(LinearLayout.VERTICAL);
        // From here to the end of the method the day's blocks go into jidloLayout, which is
        // appended to weekLayout at the end.
        currentDayLayout = jidloLayout;

        //tady rikame layout parametry

        LinearLayout.LayoutParams controlButtonLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxRegular(50));

        // Only rules with count 0 become meal blocks, in the position order set by
        // linkAllergenNames; a rule with no event of its position on this day is skipped.
        for (IndexedLabel datum : NasemsUtils.selectedChild.rules) {
            if (datum.count != 0) continue;

            int count = 0;
            for (ListEntry item : popups)
                if (item.sortKey == datum.position)
                    count++;

            if (count == 0)
                continue;

            LinearLayout jidloBlok = new LinearLayout(this);
            jidloBlok.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams jidloBlokParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            jidloBlokParam.setMargins(NasemsUtils.dpToPxRegular(10), 0, NasemsUtils.dpToPxRegular(10), 0);

            jidloLayout.addView(jidloBlok);

            jidloBlok.setLayoutParams(jidloBlokParam);
            // White base, replaced by the ovalbottom background in addMealVariants.
            jidloBlok.setBackgroundColor(Color.argb(255, 255, 255, 255));

            //tady si dělám layout, kterej pak slouži na linku a půlkruh

            LinearLayout jidloTop = new LinearLayout(this);
            jidloTop.setOrientation(LinearLayout.HORIZONTAL);
            // Header strip carrying the rule name and, for some positions, an icon.
            jidloTop.setBackgroundResource(R.drawable.ovaltopjidelnicek);

            LinearLayout.LayoutParams jidloTopParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            jidloTop.setLayoutParams(jidloTopParam);

            TextView nazev = new TextView(this);

            LinearLayout.LayoutParams nazevParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            //tady se rika, zaj tam má byt odsazení

            nazevParam.weight = 1;
            nazevParam.setMargins(NasemsUtils.dpToPxRegular(20), 0, 0, 0);

            nazev.setLayoutParams(nazevParam);
            nazev.setGravity(Gravity.CENTER_VERTICAL);
            nazev.setText(datum.name.toUpperCase());

            NasemsUtils.applyTextStyle(nazev, NasemsUtils.baseTextSize + 2, 0, true, "#ffffff");

            jidloTop.addView(nazev);

            //tady jsou obrazky k bloku pro jidlo
            switch (datum.position) {
                case 1:
                    ImageView pribor = new ImageView(this);

                    LinearLayout.LayoutParams jidloVlastniParam = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRegular(45), NasemsUtils.dpToPxRegular(45));
                    jidloVlastniParam.setMargins(NasemsUtils.dpToPxRegular(10), NasemsUtils.dpToPxRegular(5), NasemsUtils.dpToPxRegular(10), NasemsUtils.dpToPxRegular(5));

                    pribor.setImageResource(R.drawable.jidelnicekjidlo1);
                    pribor.setLayoutParams(jidloVlastniParam);

                    jidloTop.addView(pribor);

                    pribor.setColorFilter(Color.argb(255, 255, 255, 255));
                    break;
                case 2:
                    ImageView pribor1 = new ImageView(this);

                    LinearLayout.LayoutParams jidloVlastniParam1 = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRegular(45), NasemsUtils.dpToPxRegular(45));
                    jidloVlastniParam1.setMargins(NasemsUtils.dpToPxRegular(10), NasemsUtils.dpToPxRegular(5), NasemsUtils.dpToPxRegular(10), NasemsUtils.dpToPxRegular(5));

                    pribor1.setImageResource(R.drawable.jidelnicekjidlo2);
                    pribor1.setLayoutParams(jidloVlastniParam1);

                    jidloTop.addView(pribor1);

                    pribor1.setColorFilter(Color.argb(255, 255, 255, 255));
                    break;
                case 3:
                    ImageView pribor3 = new ImageView(this);

                    LinearLayout.LayoutParams jidloVlastniParam3 = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRegular(45), NasemsUtils.dpToPxRegular(45));
                    jidloVlastniParam3.setMargins(NasemsUtils.dpToPxRegular(10), NasemsUtils.dpToPxRegular(5), NasemsUtils.dpToPxRegular(10), NasemsUtils.dpToPxRegular(5));

                    pribor3.setImageResource(R.drawable.jidelnicekjidlo3);
                    pribor3.setLayoutParams(jidloVlastniParam3);

                    jidloTop.addView(pribor3);

                    pribor3.setColorFilter(Color.argb(255, 255, 255, 255));
                    break;
            }

            jidloBlok.addView(jidloTop);

            //tady je blocek

            mealBlock = jidloBlok;
            // addMealVariants writes into mealBlock, which was just set to this block, so the
            // assignment must come before the call.
            addMealVariants(popups, datum);

            // Shadow is applied after the rows are added, once the block holds its full content.
            ShadowUtils.applyDefaultShadow(jidloBlok);

            // Spacer between meal blocks.
            TextView mezera = new TextView(this);
            mezera.setText("  ");
            mezera.setGravity(Gravity.CENTER);
            NasemsUtils.setTextSizeValue(mezera, NasemsUtils.baseTextSize - 5);
            jidloLayout.addView(mezera);
        }

        //jen malá mezera na konci
        TextView blbost = new TextView(this);
        blbost.setText("  ");
        blbost.setGravity(Gravity.CENTER);
        NasemsUtils.setTextSizeValue(blbost, NasemsUtils.baseTextSize + 6);
        jidloLayout.addView(blbost);

        // Picks the starting page: the first day on or after today wins, because isDayMatch then
        // sets userSelectedDay and later days leave currentIndex alone. If none qualifies, only
        // the last page meets i + 1 >= dates.size(), so it is chosen; with all dates in the past
        // the result is dates.size() - 1.
        if (!userSelectedDay) {
            if (i + 1 >= dates.size() || isDayMatch(day, new Date(), true))
                currentIndex = i;
        }

        // Puts the finished day content onto the page before the cursor is pointed back at
        // weekLayout.
        weekLayout.addView(currentDayLayout);

        currentDayLayout = weekLayout;
    }

    /**
     * Page being built by loadMeals; buildDayView adds the day's content to it.
     */
    public LinearLayout weekLayout;
    /**
     * Layout that buildDayView is currently filling; it is reset to weekLayout before buildDayView
     * returns.
     */
    public LinearLayout currentDayLayout;
    /**
     * Meal block being filled by addMealVariants; addMealRow appends rows to it.
     */
    public LinearLayout mealBlock;
    /**
     * Current horizontal row: meal texts on the left in mealColumn, a legend badge appended after
     * it.
     */
    public LinearLayout mealRow;
    /**
     * Vertical column inside mealRow that addMealItem writes into.
     */
    public LinearLayout mealColumn;

    /**
     * Appends a badge with the given text to the end of the current row, after its column; with no
     * row yet nothing is added.
     */
    public void addLegendBadge(String number) {
        if (mealRow == null)
            return;

        TextView tview = new TextView(this);
        tview.setText(number);

        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        numberParams.setMargins(NasemsUtils.dpToPxRegular(0), NasemsUtils.dpToPxRegular(0), NasemsUtils.dpToPxRegular(10), NasemsUtils.dpToPxRegular(0));
        numberParams.gravity = Gravity.CENTER;

        tview.setLayoutParams(numberParams);

        NasemsUtils.applyTextStyle(tview, 40, 40, true, "#d9f2d9");

        mealRow.addView(tview);
    }

    /**
     * Starts a new row in mealBlock and points mealRow and mealColumn at it, so later addMealItem
     * and addLegendBadge calls land there. mealBlock must already be set.
     */
    public void addMealRow() {
        mealRow = new LinearLayout(Jidelnicek.this);
        mealRow.setOrientation(LinearLayout.HORIZONTAL);

        //tady rikame layout parametry

        LinearLayout.LayoutParams controlButtonLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mealRow.setLayoutParams(controlButtonLayoutParam);

        mealColumn = new LinearLayout(this);
        mealColumn.setOrientation(LinearLayout.VERTICAL);

        controlButtonLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlButtonLayoutParam.gravity = Gravity.CENTER_VERTICAL;

        mealColumn.setLayoutParams(controlButtonLayoutParam);

        // Set after setLayoutParams on the same params object, which the column still holds, so
        // the weight applies at layout and the column fills the row beside the badge.
        controlButtonLayoutParam.weight = 1;

        mealRow.addView(mealColumn);

        mealBlock.addView(mealRow);
    }

    /**
     * Adds one meal text to mealColumn, plus an allergen line when its extra field names any.
     * Returns false for a null item or a blank description, adding nothing, and true once a text
     * view was added.
     */
    public boolean addMealItem(ListEntry mealItem) {
        if (mealItem == null)
            return false;

        LinearLayout jidloBlok = mealColumn;

        String description = "" + mealItem.describe();

        //tady kdyz je prazdna polozka v tom, co dostavame ->
        if (NasemsUtils.isBlank(description))
            return false;

        TextView html = new TextView(this);

        // Computed before the margins because the bottom margin depends on whether an allergen
        // line follows.
        String allergen = formatAllergens(mealItem.extra);

        LinearLayout.LayoutParams paramaters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom margin is 10 dp only when no allergen line follows; otherwise the allergen line
        // carries that spacing.
        paramaters.setMargins(NasemsUtils.dpToPxRegular(20), NasemsUtils.dpToPxRegular(10), NasemsUtils.dpToPxRegular(20), NasemsUtils.isBlank(allergen) ? NasemsUtils.dpToPxRegular(10) : 0);

        html.setLayoutParams(paramaters);

        // The description is treated as HTML, so tags in it are rendered rather than shown as
        // text.
        html.setText(Html.fromHtml(description));

        html.setTextIsSelectable(true);

        NasemsUtils.styleTextBoldFlag(html, true);
        html.setGravity(Gravity.CENTER_VERTICAL);

        jidloBlok.addView(html);

        //tady je alergen
        if (!NasemsUtils.isBlank(allergen)) {
            TextView poissin = new TextView(this);
            poissin.setText("alergeny: " + allergen);
            poissin.setTextIsSelectable(true);

            LinearLayout.LayoutParams topLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            topLayoutParam.setMargins(NasemsUtils.dpToPxRegular(20), 0, NasemsUtils.dpToPxRegular(20), NasemsUtils.dpToPxRegular(10));

            //nastavi layot
            poissin.setLayoutParams(topLayoutParam);

            NasemsUtils.applyTextStyle(poissin, NasemsUtils.baseTextSize - 4, 0, false, "#66cc66");

            jidloBlok.addView(poissin);
        }

        return true;
    }

    /**
     * Fills mealBlock with the dish rows for one rule: order 1 is the main row, orders 2 and 3 are
     * alternatives below dotted lines, numbered by badges 1 to 3. Only items whose sortKey equals
     * datum.position are used.
     */
    public void addMealVariants(List<ListEntry> meals, IndexedLabel datum) {
        LinearLayout jidloBlok = mealBlock;

        // Replaces the white background set in buildDayView.
        jidloBlok.setBackgroundResource(R.drawable.ovalbottom);

        int alternativa1 = 0;
        int alternativa2 = 0;

        // The alternative markers take the item's sortKey, which equals datum.position, so they
        // are positive only when the position is above 0; for a position of 0 or less no
        // alternatives are shown.
        for (ListEntry item : meals)
            if (item.sortKey == datum.position)
            {
                if (item.order == 2)
                    alternativa1 = item.sortKey;
                else if (item.order == 3)
                    alternativa2 = item.sortKey;
            }

        // First row, for the order-1 items.
        addMealRow();

        boolean hasMeal = false;

        for (ListEntry item : meals)
            if (item.sortKey == datum.position && item.order == 1)
                hasMeal |= addMealItem(item);

        // With no order-1 text the whole block is made INVISIBLE, which keeps its space;
        // alternatives added below are hidden with it.
        if (!hasMeal)
            mealBlock.setVisibility(View.INVISIBLE);

        // Badge 1 goes into the first row, which mealRow still refers to; badge 2 follows the
        // order-2 row.
        if (alternativa1 > 0) {
            addLegendBadge("1");

            ImageView line = new ImageView(this);

            LinearLayout.LayoutParams placomat = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            placomat.setMargins(NasemsUtils.dpToPxRegular(10), 0, NasemsUtils.dpToPxRegular(10), 0);

            line.setLayoutParams(placomat);
            line.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
            line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            jidloBlok.addView(line);

            addMealRow();

            for (ListEntry item : meals)
                if (item.sortKey == datum.position && item.order == 2)
                    addMealItem(item);

            addLegendBadge("2");

            // The third row is nested in the alternative-1 branch, so order-3 items appear only
            // when an order-2 item exists for this position.
            if (alternativa2 > 0) {
                ImageView line1 = new ImageView(this);

                LinearLayout.LayoutParams placomat1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                placomat1.setMargins(NasemsUtils.dpToPxRegular(10), 0, NasemsUtils.dpToPxRegular(10), 0);

                line1.setLayoutParams(placomat1);
                line1.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
                line1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                jidloBlok.addView(line1);

                addMealRow();

                for (ListEntry item : meals)
                    if (item.sortKey == datum.position && item.order == 3)
                        addMealItem(item);

                addLegendBadge("3");
            }
        }
    }

    /**
     * Maps one allergen code such as 1a or 14 to its Czech label; matching is exact and
     * case-sensitive.
     */
    public String allergenName(String kod)
    {
        switch (kod)
        {
            case "1":   return "1 - Obiloviny obsahující lepek";
            case "1a":  return "1a - Obiloviny obsahující lepek - Pšenice";
            case "1b":  return "1b - obilovina obsahující lepek - žito";
            case "1c":  return "1c - obilovina obsahující lepek - ječmen";
            case "1d":  return "1d - obilovina obsahující lepek - oves";
            case "1e":  return "1e - obilovina obsahující lepek - špalda";
            case "1f":  return "1f - obilovina obsahující lepek - kamut";
            case "2":   return "2 - korýši a výrobky z nich";
            case "3":   return "3 - vejce a výrobky z nich";
            case "4":   return "4 - ryby a výrobky z nich";
            case "5":   return "5 - jádra a výrobky z nich";
            case "6":   return "6 - sójové boby a výrobky z nich";
            case "7":   return "7 - mléko a výrobky z něj";
            case "8":   return "8 - skořápkové plody";
            case "8a":  return "8a - skořáp. plody a výrobky z nich - mandle";
            case "8b":  return "8b - skořáp. plody a výrobky z nich - lískové ořechy";
            case "8c":  return "8c - skořáp. plody a výrobky z nich - vlašské ořechy";
            case "8d":  return "8d - skořáp. plody a výrobky z nich - kešu ořechy";
            case "8e":  return "8e - skořáp. plody a výrobky z nich - para ořechy";
            case "8f":  return "8f - skořáp. plody a výrobky z nich - pistácie";
            case "8g":  return "8g - skořáp. plody a výrobky z nich - makadamie";
            case "9":   return "9 - celer a výrobky z něj";
            case "10":  return "10 - hořčice a výrobky z ní";
            case "11":  return "11 - sezamová semena a výrobky z nich";
            case "12":  return "12 - oxid siřičitý a siřičitany";
            case "13":  return "13 - vlčí bob a výrobky z něj";
            case "14":  return "14 - měkkýši a výrobky z nich";
        }
        // Any code not listed gives an empty string rather than an exception.
        return "";
    }

    @Override
    public void onPause() {
        super.onPause();

        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause jidelnicek");
    }

    /**
     * Tints the header icon green, then moves to the menu screen through NasemsUtils.switchToPage.
     */
    public void openMenu() {
        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 102, 204, 102));
        NasemsUtils.switchToPage(menu.class);
    }

    /**
     * Gives every event its labels from the rules: subtitle is the name of the rule whose position
     * equals the event's sortKey, prefix the name of the rule whose count equals its flags. When
     * several rules match, the last in list order wins; with none, prefix stays empty and subtitle
     * keeps its old value.
     */
    public void linkAllergenNames() {
        for (ListEntry entry : NasemsUtils.selectedChild.events) {
            entry.prefix = "";

            for (IndexedLabel rule : NasemsUtils.selectedChild.rules) {
                if (rule.position == entry.sortKey)
                    entry.subtitle = rule.name;

                if (rule.count == entry.flags)
                    entry.prefix = rule.name;
            }
        }

        try {
            // Sorting afterwards orders the meal blocks in buildDayView by position, so positions
            // 3, 1, 2 become 1, 2, 3; a failing sort is ignored.
            Collections.sort(NasemsUtils.selectedChild.rules, new Comparator<IndexedLabel>() {
                public int compare(IndexedLabel a, IndexedLabel b) {
                    return a.position - b.position;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Turns a comma-separated code list into readable labels joined by comma and space. text must
     * be non-null, since split is called on it. Example: " 1a,7" gives the 1a label, a comma and
     * space, then the 7 label.
     */
    public String formatAllergens(String text) {
        NasemsUtils.logDebug("alergeny = " + text);

        //tady kouká za každím čárkou
        String[] skodlivosti = text.split(",");

        // split drops trailing empty strings, so only input made solely of commas reaches this; an
        // empty string gives one empty code and still ends as an empty result.
        if (skodlivosti.length == 0)
            return "";

        String allergen = "";

        //tady nastavuje jednotlivý, jaký jsou názvy
        for (int i = 0; i < skodlivosti.length; i++) {
            // Trimming first means spaces around commas do not break the lookup.
            skodlivosti[i] = skodlivosti[i].trim();

            allergen = allergen + allergenName(skodlivosti[i]);

            //tady se stará o čárky mezi názvama alergenů
            if (i + 1 < skodlivosti.length)
                allergen = allergen + ", ";
        }

        return allergen;
    }

    /**
     * Same-calendar-day check with no side effect; the time of day is ignored.
     */
    public boolean isSameDay(Date date1, Date date2) {
        return isDayMatch(date1, date2, false);
    }

    /**
     * Compares dates by year and day of year in the Czech calendar. With inFuture false it is a
     * plain same-day test. With inFuture true it also returns true when date1 falls on a later day
     * than date2, and each true result sets userSelectedDay, which buildDayView uses to fix the
     * starting page.
     */
    public boolean isDayMatch(Date date1, Date date2, boolean inFuture) {
        Calendar cal1 = NasemsUtils.getCzechCalendar();
        Calendar cal2 = NasemsUtils.getCzechCalendar();

        cal1.setTime(date1);
        cal2.setTime(date2);

        if (inFuture) {
            if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                userSelectedDay = true;
                return true;
            } else if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                // Same year, so a larger day of year means date1 is later.
                if (cal1.get(Calendar.DAY_OF_YEAR) > cal2.get(Calendar.DAY_OF_YEAR)) {
                    userSelectedDay = true;
                    return true;
                }
            } else if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
                userSelectedDay = true;
                return true;
            }
        }

        // With inFuture true this is reached only when date1 is on an earlier day than date2, and
        // then it gives false.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Posts to the UI thread of NasemsUtils.currentActivity a comparison of that activity's simple
     * class name with Jidelnicek.
     */
    public void checkCurrentScreen() {
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "Jidelnicek");
            }
        });
    }
}
