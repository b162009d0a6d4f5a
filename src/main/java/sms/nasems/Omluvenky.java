/*
 * Shows the excuses of the selected child and lets the user filter, change the term of, cancel,
 * delete or resend them. refreshList does the main work. It takes the selected state's drafts and
 * entries whose primaryTypeId matches the chosen slot and numbers them through priority. It sorts
 * them into three groups and builds one card per absence, wiring the card's buttons to dialogs,
 * ChangeTermClickListener and ResendClickListener. Those helpers change
 * NasemsUtils.selectedChild's lists and then call back through the static wrappers and
 * refreshList. The date pickers find their absence again by priority, and filterAbsences hides
 * cards using the search strings kept in rows.
 */
package sms.nasems;

import static sms.nasems.NasemsUtils.applyTextStyle;
import static sms.nasems.NasemsUtils.dpToPxInt;
import static sms.nasems.NasemsUtils.fadeIn;
import static sms.nasems.NasemsUtils.fadeOut;
import static sms.nasems.NasemsUtils.isBeforeDate;
import static sms.nasems.NasemsUtils.isSameDay;
import static sms.nasems.NasemsUtils.percentOfWidth;
import static sms.nasems.NasemsUtils.setTextColorDelayed;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;
import app.model.ImageState;
import app.model.InfoDialog;
import app.model.ItemHolder;
import app.model.ScheduleData;
import app.model.ScheduleEntry;
import app.model.SessionRegistry;
import app.model.ShadowUtils;

public class Omluvenky extends AppCompatActivity {
    /**
     * Index of the chosen slot in NasemsUtils.selectedChild.slots, not the state itself. It is -1
     * until onCreate resolves it, and onCreate falls back to 0.
     */
    public int selectedChild = -1;
    /**
     * True while the search box is empty. filterAbsences flips it only when the query changes
     * between empty and non-empty, and the clear icon follows it.
     */
    public boolean searchEmpty = true;
    /**
     * Holds one entry per card built by refreshList, with the card's container and the strings
     * filterAbsences searches.
     */
    public List<ItemHolder> rows = new ArrayList();
    public List<ImageView> imageViews = new ArrayList();
    /**
     * Absences of the current slot in display order; the date pickers look absences up here by
     * priority.
     */
    public List<ScheduleData> absences = new ArrayList();
    /**
     * Holds the most recently created picker from showStartPicker or showEndPicker.
     */
    public DatePickerDialog datePickerDialog;

    public boolean reload = true;

    /**
     * Static wrappers through which helper classes reach this activity's instance methods; each
     * one only forwards its arguments.
     */
    public static boolean isSearchEmpty(Omluvenky omluvenky) {
        return omluvenky.searchEmpty;
    }

    public static void openStartPicker(Omluvenky omluvenky, EditText date, int priority, Date recidate) {
        omluvenky.showStartPicker(date, priority, recidate);
    }

    public static void openEndPicker(Omluvenky omluvenky, EditText date, int priority, Date recidate) {
        omluvenky.showEndPicker(date, priority, recidate);
    }

    public static void rebuildStatusBadge(Omluvenky omluvenky, LinearLayout container, boolean sending, boolean unsent, int statusId) {
        omluvenky.buildStatusBadge(container, sending, unsent, statusId);
    }

    public static int buildTermHistoryFor(Omluvenky omluvenky, LinearLayout alayout, ScheduleData a) {
        return omluvenky.buildTermHistory(alayout, a);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_omluvenky);
        NasemsUtils.applyDarkTheme(this);
        // Later code uses NasemsUtils.currentActivity as the Context for some card views and to
        // run refreshOnUiThread, so it must point at this screen before refreshList runs.
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        Intent intent = this.getIntent();
        // SkolkaID is first matched against the names in SessionRegistry.states. If nothing
        // matches or an exception is thrown, NasemsUtils.selectedChild keeps whatever value it
        // had.
        try {
            String skolkaid = intent.getStringExtra("SkolkaID");
            for (int i = 0; i < SessionRegistry.states.size(); i++) {
                if (NasemsUtils.isSameNonEmptyText(SessionRegistry.states.get(i).name, skolkaid)) {
                    NasemsUtils.selectedChild = SessionRegistry.states.get(i);
                    break;
                }
            }
        } catch (Exception ex) {
        }
        ShadowUtils.applyShadow(findViewById(R.id.spinnerlayout), 10.0f, 0.4, 12.0f);
        NasemsUtils.setPaddings(findViewById(R.id.spinner5), 45, 0, 45, 0);
        NasemsUtils.styleTextSize((TextView) findViewById(R.id.spinner5), 14);
        NasemsUtils.setMargins(findViewById(R.id.line1), 20, 5, 20, 5);
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        NasemsUtils.setSize(findViewById(R.id.spinner5), 0, 45);
        NasemsUtils.setSize(findViewById(R.id.imageView2), 45, 45);
        NasemsUtils.setSize(findViewById(R.id.imageView), 45, 45);
        NasemsUtils.setPaddings(findViewById(R.id.imageView), 13, 13, 13, 13);
        NasemsUtils.setSize(findViewById(R.id.button7), 0, 60);
        NasemsUtils.setSize(findViewById(R.id.imageView22), 50, 50);
        NasemsUtils.setSize(findViewById(R.id.imageView23), 50, 50);
        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);

        NasemsUtils.applyTextStyle(
                (TextView) findViewById(R.id.textView15),
                NasemsUtils.baseTextSize + 8,
                0,
                true,
                "#ffffff");
        NasemsUtils.ignore("Omluvenky");
        NasemsUtils.showTitleSafely("OMLUVENKY", R.id.activity_omluvenky, "#009E9C");

        findViewById(R.id.line1).setVisibility(View.INVISIBLE);
        findViewById(R.id.line2).setVisibility(View.INVISIBLE);

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMenu();
            }
        });
        // With no state selected the method stops here, leaving only the menu button wired: no
        // search, no new-excuse button and no list.
        if (NasemsUtils.selectedChild == null)
            return;
        NasemsUtils.markReadByCategory("Omluvenky");
        // The same extra is then read as an index into SessionRegistry.states. If it parses and is
        // in range, it replaces the name match; otherwise the exception is swallowed and the name
        // match stands.
        try {
            int parentID = Integer.parseInt(intent.getStringExtra("SkolkaID"));
            NasemsUtils.selectedChild = SessionRegistry.states.get(parentID);
        } catch (Exception e) {
        }
        // The toast is only a warning and the screen is still built. refreshList then shows an
        // empty list, because slot index 0 is out of range when there are no slots.
        if (NasemsUtils.selectedChild.slots.size() == 0) {
            NasemsUtils.showToast("V této škole nemáte zatím přiřazené děti");
        }
        // Opens OmluvenkyNova with this screen's slot index as the DiteID text and finishes this
        // activity. With no slots it only repeats the toast.
        findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (NasemsUtils.selectedChild.slots.size() == 0) {
                    NasemsUtils.showToast("V této škole nemáte zatím přiřazené děti");
                    return;
                }
                ((TextView) findViewById(R.id.textView15)).setTextColor(Color.parseColor("#98cae3"));
                ((ImageView) findViewById(R.id.imageView23)).setColorFilter(Color.argb(255, 152, 202, 227));
                NasemsUtils.clearViews();
                Intent intent = new Intent(getApplicationContext(), OmluvenkyNova.class);
                intent.putExtra("DiteID", Integer.toString(selectedChild));
                startActivity(intent);
                finish();
            }
        });
        LinearLayout.LayoutParams linp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxInt(40.0f));
        linp.setMargins(NasemsUtils.dpToPxInt(10.0f), 0, NasemsUtils.dpToPxInt(10.0f), 0);
        // The field is still -1 on a fresh instance, so DiteID is parsed here. A missing or
        // non-numeric value leaves -1, which becomes 0 below. Example: DiteID "2" selects slot 2,
        // and refreshList empties the list if the state has fewer than three slots.
        try {
            if (selectedChild == -1)
                selectedChild = Integer.parseInt(intent.getStringExtra("DiteID"));
        } catch (Exception ex) {
            selectedChild = -1;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(168);
        }
        // read before the watcher below overwrites the stored search text
        String message = NasemsUtils.message;
        EditText etsearch = (EditText) findViewById(R.id.spinner5);
        etsearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                filterAbsences();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Restoring the saved text fires the watcher before any card exists, so filterAbsences
        // only sets searchEmpty and the clear icon at this point. refreshList applies the filter
        // to the cards at its end.
        if (message != null && !message.isEmpty()) {
            etsearch.setText(message);
        }

        // The clear icon empties the box, which fires the watcher and shows every card again.
        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!searchEmpty)
                    ((EditText) findViewById(R.id.spinner5)).setText("");
            }
        });
        if (selectedChild == -1) {
            selectedChild = 0;
        }
        // Tabs are built only when the state has at least two slots.
        if (NasemsUtils.selectedChild.slots.size() > 1) {
            LinearLayout pickerlayout = (LinearLayout) findViewById(R.id.detipickernew);
            setupPicker("#76c1e2");
            ShadowUtils.applyShadow(pickerlayout, 10.0f, 0.4, 12.0f);
            NasemsUtils.setMargins(pickerlayout, 10, 10, 10, 0);
        }
        refreshList(selectedChild);
    }

    /**
     * May be called from any thread, since the work is posted to the UI thread. The refresh runs
     * only if NasemsUtils.currentActivity at that moment has the simple class name Omluvenky. It
     * then rebuilds this instance's list for its current slot.
     */
    public void refreshOnUiThread() {
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "Omluvenky")) {
                    NasemsUtils.ignore("Omluvenky");
                    refreshList(selectedChild);

                }
            }
        });
    }

    /**
     * Builds one tab per slot of the selected state, labelled with the slot's tag in upper case,
     * with the current slot preselected.
     */
    public void setupPicker(String color) {
        LinearLayout linearTabs = (LinearLayout) findViewById(R.id.detipickernew);
        SegmentedTabs.LabelProvider<ImageState> labelProvider = new SegmentedTabs.LabelProvider<ImageState>() {
            @Override
            public String getLabel(ImageState item) {
                return item.tag.toUpperCase();
            }
        };
        SegmentedTabs.TabDecorator decorator = new SegmentedTabs.TabDecorator() {
            @Override
            public void decorate(TextView textView) {
                NasemsUtils.styleTextBold(textView, 13, true);
            }
        };
        SegmentedTabs.createTabs(this, linearTabs, NasemsUtils.selectedChild.slots, selectedChild, color, R.drawable.bg_picker_normal, labelProvider, decorator, new SegmentedTabs.OnTabSelectedListener() {
            @Override
            public void onSelected(int childIndex) {
                // Picking the current tab again does nothing. The scroll is posted, so it runs
                // after the synchronous refreshList below and brings the rebuilt list to its top.
                if (selectedChild == childIndex) {
                    return;
                }
                selectedChild = childIndex;
                ScrollView sv = (ScrollView) findViewById(R.id.scrollomluvenky);
                sv.post(new Runnable() {
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_UP);
                    }
                });
                refreshList(selectedChild);
            }
        });
    }

    /**
     * Leaving the screen, through this pause or the destroy below, calls
     * NasemsUtils.startUpload(0) each time.
     */
    public void onPause() {
        super.onPause();

        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause omluvenky");
    }


    /**
     * Shows or hides each card in rows according to the search box text. The raw text is stored as
     * NasemsUtils.message so that onCreate can restore it on the next visit.
     */
    public void filterAbsences() {
        EditText etsearch = (((EditText) findViewById(R.id.spinner5)));
        // The query is lowercased and then passed through normalizeText, the same normalizer
        // refreshList applied to the card strings.
        String search = NasemsUtils.normalizeText(etsearch.getText().toString().toLowerCase());
        NasemsUtils.message = etsearch.getText().toString();

        // searchEmpty and the clear icon change only when the query moves between empty and
        // non-empty, not on every keystroke.
        if (search.isEmpty() && !searchEmpty) {
            searchEmpty = true;
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
        } else if (!search.isEmpty() && searchEmpty) {
            searchEmpty = false;
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        }

        // A card stays visible when the query is empty or when any of its three strings contains
        // the query. Otherwise it is set to GONE so it takes no space. Example: the query "lek"
        // keeps a card whose normalized note contains "lek", even if its key and label do not.
        for (ItemHolder row : this.rows) {
            boolean res = false;
            if (!search.isEmpty()) {
                Iterator it = row.items.iterator();
                while (true) {
                    if (it.hasNext()) {
                        if (((String) it.next()).contains(search)) {
                            res = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else
                res = true;
            if (!res) {
                row.container.setVisibility(View.GONE);
            } else {
                row.container.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onDestroy() {
        NasemsUtils.logDebug("on destroy omluvenky");

        NasemsUtils.startUpload(0);

        NasemsUtils.isMenuOpen = false;

        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * The back key opens the menu screen instead of running the default back navigation.
     */
    public void onBackPressed() {
        openMenu();
    }


    public void openMenu() {
        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 118, 193, 226));
        NasemsUtils.switchToPage(menu.class);
    }

    /**
     * Rebuilds every card for the slot at childIndex from NasemsUtils.selectedChild, resetting
     * absences, rows and imageViews. It sets the selectedChild field to that index only when the
     * index is valid.
     */
    public void refreshList(int childIndex) {
        NasemsUtils.logDebug("Omlvuenky refresh id = " + childIndex);
        reload = false;
        LinearLayout lnewslayout = (LinearLayout) findViewById(R.id.linearomluvenky);
        // An index outside the slots, or no selected state, only empties the list. The
        // selectedChild field and the cached lists keep their old values.
        if (childIndex < 0 || NasemsUtils.selectedChild == null || childIndex >= NasemsUtils.selectedChild.slots.size()) {
            lnewslayout.removeAllViews();
            return;
        }
        ImageState slot = NasemsUtils.selectedChild.slots.get(childIndex);
        selectedChild = childIndex;
        lnewslayout.removeAllViews();
        imageViews.clear();
        absences.clear();
        rows.clear();
        List<ScheduleData> pending = new ArrayList<>();
        List<ScheduleData> signedAbsences = new ArrayList<>();
        List<ScheduleData> otherAbsences = new ArrayList<>();
        // len numbers every absence of this slot across all three groups, so priority is unique
        // among the cards and lets the date pickers find the absence again. Absences of other
        // slots get -1. The numbers follow collection order, not the sorted display order.
        // Example: two drafts, one signed and three other entries get 1 and 2, then 3, then 4 to
        // 6.
        int len = 0;
        int i = 0;
        // Every draft that matches the slot goes to pending with no further checks.
        while (i < NasemsUtils.selectedChild.drafts.size()) {
            ScheduleData a = NasemsUtils.selectedChild.drafts.get(i);
            if (a.primaryTypeId != slot.offsetX) {
                a.priority = -1;
            } else {
                len++;
                a.priority = len;
                pending.add(a);
            }
            i++;
        }
        // Entries are walked from last to first. An entry that matches the slot and has a favorite
        // with repeating set and a title equal to its code goes to signedAbsences, and its
        // notification is marked read.
        int i2 = NasemsUtils.selectedChild.entries.size() - 1;
        while (true) {
            if (i2 < 0) {
                break;
            }
            ScheduleData a2 = NasemsUtils.selectedChild.entries.get(i2);
            if (a2.primaryTypeId != slot.offsetX) {
                a2.priority = -1;
            } else {
                boolean b = false;
                Iterator<ScheduleEntry> it = NasemsUtils.selectedChild.favorites.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ScheduleEntry f = it.next();
                    if (f.repeating && NasemsUtils.isSameNonEmptyText(f.title, a2.code)) {
                        b = true;
                        break;
                    }
                }
                if (b) {
                    len++;
                    a2.priority = len;
                    signedAbsences.add(a2);
                    NasemsUtils.markNotificationRead("Omluvenky", a2.code);
                }
            }
            i2--;
        }
        // A second backward pass with the same favorite test takes the entries that failed it, so
        // every matching entry lands in exactly one of the two groups.
        for (int i3 = NasemsUtils.selectedChild.entries.size() - 1; i3 >= 0; i3--) {
            ScheduleData a3 = NasemsUtils.selectedChild.entries.get(i3);
            if (a3.primaryTypeId != slot.offsetX) {
                a3.priority = -1;
            } else {
                boolean b2 = false;
                Iterator<ScheduleEntry> it2 = NasemsUtils.selectedChild.favorites.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    ScheduleEntry f2 = it2.next();
                    if (f2.repeating && NasemsUtils.isSameNonEmptyText(f2.title, a3.code)) {
                        b2 = true;
                        break;
                    }
                }
                if (!b2) {
                    len++;
                    a3.priority = len;
                    otherAbsences.add(a3);
                    NasemsUtils.markNotificationRead("Omluvenky", a3.code);
                }
            }
        }
        // Each group is sorted with the newest updatedAt first. If a comparison throws, for
        // example on a null updatedAt, the exception is swallowed and that group keeps whatever
        // order the sort left.
        try {
            Collections.sort(pending, new Comparator<ScheduleData>() {
                @Override
                public int compare(ScheduleData o1, ScheduleData o2) {
                    return o2.updatedAt.compareTo(o1.updatedAt);
                }
            });
        } catch (Exception e2) {
        }
        try {
            Collections.sort(signedAbsences, new Comparator<ScheduleData>() {
                @Override
                public int compare(ScheduleData o1, ScheduleData o2) {
                    return o2.updatedAt.compareTo(o1.updatedAt);
                }
            });
        } catch (Exception e3) {
        }
        try {
            Collections.sort(otherAbsences, new Comparator<ScheduleData>() {
                @Override
                public int compare(ScheduleData o1, ScheduleData o2) {
                    return o2.updatedAt.compareTo(o1.updatedAt);
                }
            });
        } catch (Exception e4) {
        }
        // The display order is pending first, then signed, then the rest.
        this.absences.addAll(pending);
        this.absences.addAll(signedAbsences);
        this.absences.addAll(otherAbsences);
        for (final ScheduleData a4 : this.absences) {

            final LinearLayout alayout = new LinearLayout(this);
            alayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutp.setMargins(NasemsUtils.dpToPxInt(10.0f), 0, NasemsUtils.dpToPxInt(10.0f), NasemsUtils.dpToPxInt(10.0f));
            alayout.setLayoutParams(layoutp);
            // The card's search strings are its normalized note, key and label, in that order.
            ItemHolder holder = new ItemHolder();
            holder.container = alayout;
            holder.items.add(NasemsUtils.normalizeText(a4.note));
            holder.items.add(NasemsUtils.normalizeText(a4.key));
            holder.items.add(NasemsUtils.normalizeText(a4.label));
            this.rows.add(holder);
            LinearLayout linearLayout12 = new LinearLayout(this);
            linearLayout12.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout12.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout12.setBackgroundResource(R.drawable.ovaltopomluvenky);
            linearLayout12.setMinimumHeight(dpToPxInt(50));
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams imp = new LinearLayout.LayoutParams(dpToPxInt(35), dpToPxInt(35));
            imp.setMargins(dpToPxInt(10), 0, dpToPxInt(5), 0);
            imp.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(imp);
            imageView.setImageResource(R.drawable.ikonaomluvenka55);
            linearLayout12.addView(imageView);
            ShadowUtils.applyShadow(imageView, 10.0f, 0.6, 12.0f);
            LinearLayout linearLayout2 = new LinearLayout(this);
            linearLayout2.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.weight = 1;
            tp.gravity = Gravity.CENTER_VERTICAL;
            tp.setMargins(NasemsUtils.dpToPxInt(15.0f), NasemsUtils.dpToPxInt(5.0f), 0, NasemsUtils.dpToPxInt(5.0f));
            linearLayout2.setLayoutParams(tp);
            alayout.addView(linearLayout12);
            linearLayout12.addView(linearLayout2);
            TextView tv = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(layoutParams);
            // A blank label shows a placeholder meaning the name was not filled in.
            tv.setText("Od: " + (NasemsUtils.isBlank(a4.label) ? "Jméno nevyplněno" : a4.label));
            linearLayout2.addView(tv);
            applyTextStyle(tv, 14, 0, true, "#ffffff");


            TextView tv2 = new TextView(this);

            tv2.setText(NasemsUtils.formatDate(a4.updatedAt, "d.M.yyyy") + " v " + NasemsUtils.formatDate(a4.updatedAt, "H:mm:ss"));
            applyTextStyle(tv2, 14, 0, false, "#ffffff");
            LinearLayout.LayoutParams lpf = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv2.setLayoutParams(lpf);
            linearLayout2.addView(tv2);


            // This layout is the card's badge slot. buildStatusBadge fills it, the change-term
            // flow fades it out, and ConfirmChangeTermDialog rebuilds it and fades it back in.
            final LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams linColorp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setMinimumWidth(percentOfWidth(20));
            linColorp.setMargins(dpToPxInt(10), 0, dpToPxInt(10), 0);
            linColorp.gravity = Gravity.CENTER_VERTICAL;
            linearLayout.setLayoutParams(linColorp);
            linearLayout12.addView(linearLayout);

            // sent comes from a positive groupId, unsent from enabled, and ok from an active
            // favorite with this absence's code.
            boolean sent = false;
            boolean unsent = false;
            boolean ok = false;
            if (a4.groupId > 0)
                sent = true;
            if (a4.enabled) {
                unsent = true;
            }
            for (ScheduleEntry fav : NasemsUtils.selectedChild.favorites)
                if (NasemsUtils.isSameNonEmptyText(fav.title, a4.code) && fav.active)
                    ok = true;

            // Any archived favorite with this code, such as one ConfirmChangeTermDialog stored,
            // sets sent, which stops the term from being edited. It also sets unsent when
            // repeating and ok when active.
            for (ScheduleEntry fav2 : NasemsUtils.selectedChild.archivedFavorites)
                if (NasemsUtils.isSameNonEmptyText(fav2.title, a4.code)) {
                    if (fav2.repeating)
                        unsent = true;
                    if (fav2.active)
                        ok = true;
                    sent = true;
                }

            buildStatusBadge(linearLayout, sent, unsent, a4.status);

            LinearLayout linearLayout22 = new LinearLayout(this);
            linearLayout22.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            alayout.addView(linearLayout22);
            ImageView imageView2 = new ImageView(this);
            LinearLayout.LayoutParams imp2 = new LinearLayout.LayoutParams(dpToPxInt(35), dpToPxInt(35));
            imp2.setMargins(dpToPxInt(10), dpToPxInt(10), 0, 0);
            imageView2.setLayoutParams(imp2);
            imageView2.setImageResource(R.drawable.ikonaomluvenka4);
            linearLayout22.addView(imageView2);
            LinearLayout l2 = new LinearLayout(this);
            l2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            l2.setOrientation(LinearLayout.VERTICAL);
            linearLayout22.addView(l2);
            TextView tv22 = new TextView(this);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(dpToPxInt(20), dpToPxInt(5), dpToPxInt(20), 0);
            tv22.setLayoutParams(lp2);
            tv22.setText("Prosím o omluvu mého dítěte jménem:");
            l2.addView(tv22);
            applyTextStyle(tv22, 14, 0, true, "#98cae3");
            TextView tv26 = new TextView(this);
            LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp6.setMargins(dpToPxInt(20), dpToPxInt(0), dpToPxInt(20), dpToPxInt(5));
            tv26.setLayoutParams(lp6);
            tv26.setText(NasemsUtils.formatHtmlTags("<1>" + NasemsUtils.childName(a4.primaryTypeId) + "</1> z předškolního vzdělávání"));
            l2.addView(tv26);
            NasemsUtils.styleTextSize(tv26, 14);

            ImageView img = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp4.setMargins(dpToPxInt(20), dpToPxInt(5), dpToPxInt(20), dpToPxInt(5));
            img.setLayoutParams(lp4);
            img.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
            img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            alayout.addView(img);
            final LinearLayout linearLayout6 = new LinearLayout(this);
            linearLayout6.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            alayout.addView(linearLayout6);
            ImageView imageView3 = new ImageView(this);
            LinearLayout.LayoutParams imp3 = new LinearLayout.LayoutParams(dpToPxInt(35), dpToPxInt(35));
            imp3.setMargins(dpToPxInt(10), dpToPxInt(10), 0, 0);
            imageView3.setLayoutParams(imp3);
            imageView3.setImageResource(R.drawable.ikonaomluvenka1);
            linearLayout6.addView(imageView3);
            LinearLayout l3 = new LinearLayout(this);
            l3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            l3.setOrientation(LinearLayout.VERTICAL);
            linearLayout6.addView(l3);
            TextView tv3 = new TextView(this);
            LinearLayout.LayoutParams lp15 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp15.setMargins(dpToPxInt(20), dpToPxInt(5), dpToPxInt(20), 0);
            tv3.setLayoutParams(lp15);
            tv3.setText("V termínu:");
            l3.addView(tv3);

            LinearLayout llout = new LinearLayout(this);
            llout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            llout.setOrientation(LinearLayout.VERTICAL);
            l3.addView(llout);
            // tv3 gets tag 0 and grey when buildTermHistory found at least one change, and tag 1
            // and blue otherwise. The cancel-change dialog and ConfirmChangeTermDialog read this
            // tag to restore the label colour.
            if (buildTermHistory(llout, a4) > 0) {
                applyTextStyle(tv3, 14, 0, true, "#c8c8c8");
                tv3.setTag(0);
            } else {
                applyTextStyle(tv3, 14, 0, true, "#98cae3");
                tv3.setTag(1);


            }
            // calendar ends up one day before now, which is the bound for the start check below.
            Calendar calendar = NasemsUtils.getCzechCalendar();
            calendar.add(Calendar.DAY_OF_YEAR, -1);


            boolean d = false;

            // The term is editable only when there is no active cancellation (ok), nothing is sent
            // or waiting, the status is 0 or 1, and isAfterDay puts resolveStart() after
            // yesterday.
            if (ok == false && !sent && (a4.status == 0 || a4.status == 1) && NasemsUtils.isAfterDay(a4.resolveStart(), calendar.getTime()))
                d = true;


            // Both are created for every card because the ChangeTermClickListener below takes the
            // checkbox. A checkbox that is never added to the form stays unchecked, so date
            // validation always applies for that card.
            LinearLayout changeTerminForm = new LinearLayout(this);
            final CheckBox checkBox = new CheckBox(this);
            if (d) {
                // Seeds the edited dates. lastStart, written by the from field's picker, starts at
                // resolveEnd(); lastEnd, written by the to field's picker, starts at
                // resolveStart(). ChangeTermClickListener treats these seeded values as unchanged.
                a4.lastStart = a4.resolveEnd();
                a4.lastEnd = a4.resolveStart();
                changeTerminForm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The form stays GONE until the change-term dialog fades it in.
                changeTerminForm.setVisibility(View.GONE);
                changeTerminForm.setOrientation(LinearLayout.VERTICAL);
                alayout.addView(changeTerminForm);

                LinearLayout ff = new LinearLayout(this);
                LinearLayout.LayoutParams lpff = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpff.setMargins(dpToPxInt(20), dpToPxInt(5), dpToPxInt(20), dpToPxInt(5));


                ff.setOrientation(LinearLayout.HORIZONTAL);
                ff.setLayoutParams(lpff);
                changeTerminForm.addView(ff);
                TextView ttv1 = new TextView(this);
                LinearLayout.LayoutParams lpt1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ttv1.setLayoutParams(lpt1);
                ttv1.setText("od:");
                NasemsUtils.styleTextSpacing(ttv1, 14, 0, true);
                ff.addView(ttv1);

                final EditText fromDate = new EditText(this);
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxInt(40));
                fp.setMargins(dpToPxInt(10), 0, dpToPxInt(10), 0);
                fp.weight = 1;
                fromDate.setLayoutParams(fp);
                // The from field gets the fill background only while resolveEnd() is after today.
                // Otherwise it is plain white (-1 is opaque white as a colour int), and its click
                // is refused below.
                if (!a4.resolveEnd().before(new Date()) && !NasemsUtils.isSameDay(a4.resolveEnd(), new Date()))
                    fromDate.setBackgroundResource(R.drawable.fillomluvenka);
                else
                    fromDate.setBackgroundColor(-1);
                fromDate.setEms(10);
                fromDate.setGravity(Gravity.CENTER);
                fromDate.setClickable(true);
                fromDate.setPadding(0, dpToPxInt(5), 0, dpToPxInt(5));
                // TYPE_NULL and no focus keep the keyboard away, so a tap only reaches the click
                // listener and its picker.
                fromDate.setInputType(InputType.TYPE_NULL);
                fromDate.setClickable(true);
                fromDate.setFocusable(false);
                NasemsUtils.styleTextSpacing(fromDate, 14, 0, true);
                final Calendar c = NasemsUtils.getCzechCalendar();
                c.setTime(a4.resolveEnd());
                int dayf = c.get(Calendar.DAY_OF_MONTH);
                int montf = c.get(Calendar.MONTH);
                int yearf = c.get(Calendar.YEAR);

                // Calendar.MONTH is zero-based, hence the +1, so January comes out as 1.
                fromDate.setText(dayf + ". " + (montf + 1) + ". " + yearf);

                ff.addView(fromDate);


                fromDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Once resolveEnd() is today or past, the from date can no longer change.
                        // Otherwise the picker starts at lastStart and allows dates from tomorrow.
                        if (a4.resolveEnd().before(new Date()) || NasemsUtils.isSameDay(a4.resolveEnd(), new Date())) {
                            NasemsUtils.showToast("Začátek omluvenky nelze změnit. Toto datum již proběhlo");
                            return;
                        }
                        showStartPicker(fromDate, a4.priority, a4.lastStart);
                    }
                });
                TextView ttv2 = new TextView(this);
                LinearLayout.LayoutParams lpt2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ttv2.setLayoutParams(lpt2);
                ttv2.setText("do:");
                NasemsUtils.styleTextBold(ttv2, 14, true);
                ff.addView(ttv2);

                final EditText toDate = new EditText(this);
                LinearLayout.LayoutParams fp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPxInt(40));
                fp2.setMargins(dpToPxInt(10), 0, dpToPxInt(10), 0);
                fp2.weight = 1;
                toDate.setLayoutParams(fp2);
                toDate.setBackgroundResource(R.drawable.fillomluvenka);
                toDate.setEms(10);
                toDate.setGravity(Gravity.CENTER);
                toDate.setClickable(true);
                toDate.setPadding(0, dpToPxInt(5), 0, dpToPxInt(5));
                toDate.setInputType(InputType.TYPE_NULL);
                toDate.setClickable(true);
                toDate.setFocusable(false);
                NasemsUtils.styleTextSpacing(toDate, 14, 0, true);
                final Calendar c2 = NasemsUtils.getCzechCalendar();
                c2.setTime(a4.resolveStart());
                int dayt = c2.get(Calendar.DAY_OF_MONTH);
                int montt = c2.get(Calendar.MONTH);
                int yeart = c2.get(Calendar.YEAR);

                toDate.setText(dayt + ". " + (montt + 1) + ". " + yeart);


                ff.addView(toDate);

                toDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The to date has no guard here. Its picker starts at lastEnd and allows
                        // dates from today, and ChangeTermClickListener rejects a past
                        // resolveStart() when the change is sent.
                        showEndPicker(toDate, a4.priority, a4.lastEnd);
                    }
                });

                // Cancelling is offered only while resolveEnd() is strictly after today, the same
                // rule the from field uses.
                if (NasemsUtils.isBeforeDate(new Date(), a4.resolveEnd()) && !NasemsUtils.isSameDay(new Date(), a4.resolveEnd())) {

                    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    clp.setMargins(dpToPxInt(12), dpToPxInt(5), dpToPxInt(5), dpToPxInt(10));
                    checkBox.setLayoutParams(clp);


                    if (Build.VERSION.SDK_INT < 21) {
                        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(Color.argb(255, 118, 193, 226)));
                    } else {
                        checkBox.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 118, 193, 226)));
                    }

                    checkBox.setText("Zrušit omluvenku");
                    NasemsUtils.styleTextSpacing(checkBox, 14, 0, true);
                    // Ticking the box hides the date row ff, since a cancellation sends no dates;
                    // unticking shows it again.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b)
                                fadeOut(ff);
                            else
                                fadeIn(ff);
                        }
                    });
                    changeTerminForm.addView(checkBox);
                }
            }
            ImageView img2 = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp5.setMargins(dpToPxInt(20), dpToPxInt(5), dpToPxInt(20), dpToPxInt(5));
            img2.setLayoutParams(lp5);
            img2.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
            img2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            alayout.addView(img2);
            LinearLayout linearLayout7 = new LinearLayout(this);
            linearLayout7.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            alayout.addView(linearLayout7);
            ImageView imageView4 = new ImageView(this);
            LinearLayout.LayoutParams imp4 = new LinearLayout.LayoutParams(dpToPxInt(35), dpToPxInt(35));
            imp4.setMargins(dpToPxInt(10), dpToPxInt(10), 0, 0);
            imageView4.setLayoutParams(imp4);
            imageView4.setImageResource(R.drawable.ikonaomluvenka22);
            linearLayout7.addView(imageView4);
            LinearLayout l4 = new LinearLayout(this);
            l4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            l4.setOrientation(LinearLayout.VERTICAL);
            linearLayout7.addView(l4);
            TextView tv4 = new TextView(this);
            LinearLayout.LayoutParams lp4t = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp4t.setMargins(dpToPxInt(20), dpToPxInt(5), dpToPxInt(20), 0);
            tv4.setLayoutParams(lp4t);
            tv4.setText("Z důvodu:");
            l4.addView(tv4);
            applyTextStyle(tv4, 14, 0, true, "#98cae3");

            String dataString = "";
            // The parameter text comes from resolveLabel(), and only when key is not blank.
            if (!NasemsUtils.isBlank(a4.key)) {
                dataString = a4.resolveLabel();
            }

            TextView tv27 = new TextView(this);
            LinearLayout.LayoutParams lp5t = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The reason row gets a 10 dp bottom margin when no parameter row follows it, and 5 dp
            // when one does.
            lp5t.setMargins(dpToPxInt(20), dpToPxInt(0), dpToPxInt(20), dpToPxInt(NasemsUtils.isBlank(dataString) ? 10 : 5));
            tv27.setLayoutParams(lp5t);
            tv27.setText(a4.note);
            l4.addView(tv27);
            NasemsUtils.styleTextBold(tv27, 14, true);

            if (!NasemsUtils.isBlank(dataString)) {
                img = new ImageView(NasemsUtils.currentActivity);
                lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp4.setMargins(dpToPxInt(20), dpToPxInt(5), dpToPxInt(20), dpToPxInt(5));
                img.setLayoutParams(lp4);
                img.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
                img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                alayout.addView(img);
                LinearLayout linearLayout8 = new LinearLayout(this);
                linearLayout8.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                alayout.addView(linearLayout8);
                ImageView imageView5 = new ImageView(this);
                LinearLayout.LayoutParams imp5 = new LinearLayout.LayoutParams(dpToPxInt(35), dpToPxInt(35));
                imp5.setMargins(dpToPxInt(10), dpToPxInt(10), 0, 0);
                imageView5.setLayoutParams(imp5);
                imageView5.setImageResource(R.drawable.ikonaomluvenka32);
                linearLayout8.addView(imageView5);
                LinearLayout l5 = new LinearLayout(this);
                l5.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                l5.setOrientation(LinearLayout.VERTICAL);
                linearLayout8.addView(l5);
                TextView tv5 = new TextView(this);
                LinearLayout.LayoutParams lp5p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp5p.setMargins(dpToPxInt(20), dpToPxInt(5), dpToPxInt(20), 0);
                tv5.setLayoutParams(lp5p);
                tv5.setText("Parametr:");
                l5.addView(tv5);
                applyTextStyle(tv5, 14, 0, true, "#98cae3");
                TextView tv25 = new TextView(this);
                LinearLayout.LayoutParams lp5v = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp5v.setMargins(dpToPxInt(20), dpToPxInt(0), dpToPxInt(20), dpToPxInt(10));
                tv25.setLayoutParams(lp5v);
                tv25.setText(NasemsUtils.formatHtmlTags("<1>" + dataString + "</1>"));
                l5.addView(tv25);
                NasemsUtils.styleTextSize(tv25, 14);
            }
            // An absence flagged unsent gets a warning plus delete and resend buttons instead of
            // the change-term button, even if the hidden term form was built above.
            if (unsent) {
                LinearLayout linearLayout6mesage = new LinearLayout(this);
                linearLayout6mesage.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, NasemsUtils.dpToPxInt(5.0f), NasemsUtils.dpToPxInt(10.0f));
                linearLayout6mesage.setLayoutParams(lp);
                ImageView img6 = new ImageView(this);
                LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30.0f), NasemsUtils.dpToPxInt(30.0f));
                lpi.gravity = Gravity.CENTER;
                lpi.setMargins(NasemsUtils.dpToPxInt(10.0f), 0, NasemsUtils.dpToPxInt(10.0f), 0);
                img6.setLayoutParams(lpi);
                img6.setImageResource(R.drawable.cervenyvykricnik);
                linearLayout6mesage.addView(img6);
                TextView tv6 = new TextView(this);
                LinearLayout.LayoutParams layoutparamst6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutparamst6.weight = 1;
                tv6.setMinHeight(NasemsUtils.dpToPxInt(30.0f));
                tv6.setLayoutParams(layoutparamst6);
                tv6.setGravity(Gravity.CENTER);
                // groupId 0 marks a term change that failed to send; any other value marks an
                // excuse that failed to send.
                tv6.setText(a4.groupId == 0 ? "ZMĚNU TERMÍNU SE NEPODAŘILO ODESLAT" : "OMLUVENKU SE NEPODAŘILO ODESLAT");
                NasemsUtils.styleTextBoldColor(tv6, true, "#f58a54");
                linearLayout6mesage.addView(tv6);
                ImageView img7 = new ImageView(this);
                LinearLayout.LayoutParams lpi2 = new LinearLayout.LayoutParams(NasemsUtils.dpToPxInt(30.0f), NasemsUtils.dpToPxInt(30.0f));
                lpi2.gravity = Gravity.CENTER;
                lpi2.setMargins(NasemsUtils.dpToPxInt(10.0f), 0, NasemsUtils.dpToPxInt(10.0f), 0);
                img7.setLayoutParams(lpi2);
                img7.setImageResource(R.drawable.cervenyvykricnik);
                linearLayout6mesage.addView(img7);
                alayout.addView(linearLayout6mesage);

                LinearLayout linearLayoutbuttons2 = new LinearLayout(this);
                linearLayoutbuttons2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayoutbuttons2.setOrientation(LinearLayout.HORIZONTAL);
                // id comes from resolveGroupId() and is what the delete and resend actions match
                // the unsent record against.
                final int id = a4.resolveGroupId();

                LinearLayout deleteLayout = new LinearLayout(this);
                deleteLayout.setOrientation(LinearLayout.HORIZONTAL);

                final LinearLayout.LayoutParams lp3f = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp3f.weight = 1;
                lp3f.setMargins(NasemsUtils.dpToPxInt(10.0f), NasemsUtils.dpToPxInt(10), 0, NasemsUtils.dpToPxInt(10));
                deleteLayout.setLayoutParams(lp3f);
                linearLayoutbuttons2.addView(deleteLayout);
                deleteLayout.setBackgroundResource(R.drawable.ovallightgreyleft);


                LinearLayout sendlayout = new LinearLayout(this);
                sendlayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams lp4l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp4l.setMargins(0, NasemsUtils.dpToPxInt(10.0f), NasemsUtils.dpToPxInt(10), NasemsUtils.dpToPxInt(10));
                lp4l.weight = 1;
                sendlayout.setLayoutParams(lp4l);
                linearLayoutbuttons2.addView(sendlayout);
                sendlayout.setBackgroundResource(R.drawable.ovaldarkgreyright);
                TextView tv12 = new TextView(this);
                LinearLayout.LayoutParams linp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, NasemsUtils.dpToPxInt(50.0f));
                tv12.setGravity(Gravity.CENTER);
                linp6.weight = 1;
                tv12.setLayoutParams(linp6);
                tv12.setText("SMAZAT");
                applyTextStyle(tv12, 16, 16, true, "#404040");
                deleteLayout.addView(tv12);
                TextView tv14 = new TextView(this);
                LinearLayout.LayoutParams linp7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, NasemsUtils.dpToPxInt(50.0f));
                tv14.setGravity(Gravity.CENTER);
                linp7.weight = 1;
                tv14.setLayoutParams(linp7);
                tv14.setText("ODESLAT");
                applyTextStyle(tv14, 16, 16, true, "#ffffff");
                sendlayout.addView(tv14);

                alayout.addView(linearLayoutbuttons2);

                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InfoDialog infoDialog;
                        // A failed term change (groupId 0) is deleted from archivedFavorites by
                        // kind; a failed excuse is deleted from drafts by groupId.
                        if (a4.groupId == 0) {
                            infoDialog = new InfoDialog("Opravdu chcete vymazat neodeslanou změnu termínu?", new Object[]{"SMAZAT ZMĚNU TERMÍNU", "#ffffff", R.drawable.ovaltopomluvenky, "NE", "#FFFFFF", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                @Override
                                public void onCancel() {

                                    // The loop walks backwards so that removing an entry does not
                                    // shift the ones still to be checked. Every match is removed,
                                    // and then data is reloaded and the list rebuilt.
                                    for (int i = NasemsUtils.selectedChild.archivedFavorites.size() - 1; i >= 0; i--)
                                        if (NasemsUtils.selectedChild.archivedFavorites.get(i).kind == id)
                                            NasemsUtils.selectedChild.archivedFavorites.remove(i);
                                    NasemsUtils.reloadData();
                                    refreshList(selectedChild);

                                }
                            };
                        } else {
                            infoDialog = new InfoDialog("Opravdu chcete vymazat tuto neodeslanou omluvenku?", new Object[]{"Smazat omluvenku", "#ffffff", R.drawable.ovaltopomluvenky, "NE", "#FFFFFF", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                @Override
                                public void onCancel() {
                                    // Uses the same backward removal over drafts, matched by
                                    // groupId.
                                    for (int i = NasemsUtils.selectedChild.drafts.size() - 1; i >= 0; i--)
                                        if (NasemsUtils.selectedChild.drafts.get(i).groupId == id)
                                            NasemsUtils.selectedChild.drafts.remove(i);
                                    NasemsUtils.reloadData();
                                    refreshList(selectedChild);
                                }
                            };
                        }
                        infoDialog.show();

                    }

                });
                // ResendClickListener picks the resend dialog using the same groupId test.
                sendlayout.setOnClickListener(new ResendClickListener(this, a4, id));


            } else if (d) {
                // Editable cards get a change-term button. The ZRUŠIT and ODESLAT pair below stays
                // hidden until the user confirms they want to edit.
                TextView textView2 = new TextView(this);
                LinearLayout.LayoutParams layoutparams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxInt(50));
                layoutparams2.setMargins(dpToPxInt(10), dpToPxInt(10), dpToPxInt(10), dpToPxInt(10));
                textView2.setGravity(Gravity.CENTER);
                textView2.setLayoutParams(layoutparams2);
                textView2.setText("ZMĚNIT TERMÍN");
                applyTextStyle(textView2, 14, 18, true, "#ffffff");
                textView2.setBackgroundResource(R.drawable.ovallightblue);
                alayout.addView(textView2);

                final LinearLayout layoutbuttons = new LinearLayout(this);
                final LinearLayout.LayoutParams layoutparamsb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxInt(70));
                layoutbuttons.setVisibility(View.GONE);
                alayout.addView(layoutbuttons);
                layoutbuttons.setLayoutParams(layoutparamsb);
                layoutbuttons.setOrientation(LinearLayout.HORIZONTAL);


                textView2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setTextColorDelayed(view, "#ffffff", "#c8c8c8");


                        // The prompt mentions cancelling only when resolveEnd() is after today,
                        // which matches when the cancel checkbox exists.
                        String message = isBeforeDate(new Date(), a4.resolveEnd()) && !isSameDay(new Date(), a4.resolveEnd()) ? "Přejete si upravit nebo zrušit termín této omluvenky?" : "Přejete si upravit termín této omluvenky?";
                        InfoDialog infoDialog = new InfoDialog(message, new Object[]{"Změnit termín", "#ffffff", R.drawable.ovaltopomluvenky, "NE", "#FFFFFF", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                            @Override
                            public void onCancel() {
                                // Switches the card to edit mode: the history, change button and
                                // badge fade out, and the form and action buttons fade in.
                                fadeOut(llout);
                                fadeIn(changeTerminForm);

                                fadeOut(textView2);
                                fadeIn(layoutbuttons);
                                fadeOut(linearLayout);

                                // The label now titles the edit form; its colour is restored later
                                // from its tag.
                                tv3.setText("Nový termín omluvenky:");
                                tv3.setTextColor(Color.parseColor("#98cae3"));
                            }
                        };
                        infoDialog.show();

                    }
                });
                TextView tv32 = new TextView(this);
                tv32.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp6o = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxInt(50));
                lp6o.setMargins(dpToPxInt(10), dpToPxInt(10), dpToPxInt(0), dpToPxInt(10));
                tv32.setLayoutParams(lp6o);
                lp6o.weight = 1;
                tv32.setText("ZRUŠIT");

                NasemsUtils.styleTextBoldColor(tv32, true, "#404040");
                layoutbuttons.addView(tv32);


                TextView tv31 = new TextView(this);
                tv31.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams lp6b = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxInt(50));
                lp6b.setMargins(0, dpToPxInt(10), dpToPxInt(10), dpToPxInt(10));
                tv31.setLayoutParams(lp6b);
                lp6b.weight = 1;
                tv31.setText("ODESLAT");
                NasemsUtils.styleTextBoldColor(tv31, true, "#ffffff");
                layoutbuttons.addView(tv31);

                tv32.setBackgroundResource(R.drawable.ovallightgreyleft);
                tv31.setBackgroundResource(R.drawable.ovaldarkgreyright);
                tv32.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        // Confirming reverses the edit-mode switch and restores the label text and
                        // its tag colour.
                        InfoDialog infoDialog = new InfoDialog("Přejete si zrušit změnu termínu?", new Object[]{"Zrušit změnu termínu", "#ffffff", R.drawable.ovaltopomluvenky, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                            @Override
                            public void onCancel() {
                                fadeIn(llout);
                                fadeOut(changeTerminForm);
                                fadeIn(textView2);
                                fadeOut(layoutbuttons);
                                fadeIn(linearLayout);
                                tv3.setText("V termínu:");
                                tv3.setTextColor(Color.parseColor(((int) tv3.getTag()) == 1 ? "#98cae3" : "#c8c8c8"));
                            }
                        };
                        infoDialog.show();
                    }
                });
                // ODESLAT validates and confirms through ChangeTermClickListener. It receives the
                // badge slot, history layout, form, change button, action row and label, so the
                // dialog can restore the card afterwards.
                tv31.setOnClickListener(new ChangeTermClickListener(this, a4, checkBox, linearLayout, llout, changeTerminForm, textView2, layoutbuttons, tv3));
            }

            alayout.setBackgroundResource(R.drawable.ovalbottom);
            lnewslayout.addView(alayout);
            ShadowUtils.applyDefaultShadow(alayout);
        }
        // Re-applies the current search to the new cards.
        filterAbsences();
    }

    /**
     * Fills alayout with the absence's own term and then each recorded change for its code,
     * favorites before archivedFavorites. Returns how many changes there are.
     */
    public final int buildTermHistory(LinearLayout alayout, final ScheduleData a) {
        alayout.removeAllViews();
        List<ScheduleEntry> omluvenky = new ArrayList<>();
        for (ScheduleEntry fav : NasemsUtils.selectedChild.favorites)
            if (NasemsUtils.isSameNonEmptyText(fav.title, a.code))
                omluvenky.add(fav);
        for (ScheduleEntry fav2 : NasemsUtils.selectedChild.archivedFavorites)
            if (NasemsUtils.isSameNonEmptyText(fav2.title, a.code))
                omluvenky.add(fav2);
        TextView tv3 = new TextView(this);
        LinearLayout.LayoutParams layoutp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutp3.setMargins(NasemsUtils.dpToPxInt(20.0f), NasemsUtils.dpToPxInt(0.0f), NasemsUtils.dpToPxInt(20.0f), NasemsUtils.dpToPxInt(5.0f));
        tv3.setLayoutParams(layoutp3);
        tv3.setText(NasemsUtils.formatHtmlTags("od <1>" + NasemsUtils.formatDate(a.startDate, "d. M. yyyy") + "</1> do <1>" + NasemsUtils.formatDate(a.endDate, "d. M. yyyy") + "</1>"));

        alayout.addView(tv3);

        // If there is any change, the original term is struck through in grey; otherwise it is
        // shown normally.
        if (omluvenky.size() > 0) {
            tv3.setPaintFlags(tv3.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            applyTextStyle(tv3, 14, 0, false, "#c8c8c8");
        } else
            NasemsUtils.styleTextSize(tv3, 14);

        int index0 = 0;
        // Every change except the last is struck through in grey. The last change is preceded by a
        // heading saying the term was changed, and is shown normally. Example: two changes give
        // the original struck, the first change struck, the heading, then the second change.
        while (index0 < omluvenky.size()) {
            ScheduleEntry o = omluvenky.get(index0);
            TextView tv2 = new TextView(this);
            LinearLayout.LayoutParams layoutp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutp2.setMargins(NasemsUtils.dpToPxInt(20.0f), NasemsUtils.dpToPxInt(0.0f), NasemsUtils.dpToPxInt(20.0f), NasemsUtils.dpToPxInt(5.0f));
            tv2.setLayoutParams(layoutp2);
            // A missing start or end date means a cancellation. It is shown as cancelled text and
            // then styled bold red below.
            CharSequence date = o.startDate != null && o.endDate != null ? NasemsUtils.formatHtmlTags("od <1>" + NasemsUtils.formatDate(o.startDate, "d. M. yyyy") + "</1> do <1>" + NasemsUtils.formatDate(o.endDate, "d. M. yyyy") + "</1>") : "Omluvenka zrušena";
            tv2.setText(date);
            int index = index0 + 1;
            if (index >= omluvenky.size()) {
                TextView tv22 = new TextView(this);
                LinearLayout.LayoutParams layoutp22 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutp22.setMargins(NasemsUtils.dpToPxInt(20.0f), NasemsUtils.dpToPxInt(0.0f), NasemsUtils.dpToPxInt(20.0f), NasemsUtils.dpToPxInt(5.0f));
                tv22.setLayoutParams(layoutp22);
                tv22.setText("Byla provedena změna termínu na:");
                applyTextStyle(tv22, 14, 0, true, "#98cae3");
                alayout.addView(tv22);
                NasemsUtils.styleTextSize(tv2, 14);
            } else {
                tv2.setPaintFlags(tv2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                applyTextStyle(tv2, 14, 0, false, "#c8c8c8");
            }
            if (o.startDate == null || o.endDate == null)
                applyTextStyle(tv2, 14, 0, true, "#b9151c");
            alayout.addView(tv2);
            index0 = index;
        }

        // refreshList uses the count: a value above zero means the card has a change history.
        return omluvenky.size();
    }

    /**
     * Opens a date picker that starts at recidate. On a pick it writes the date to lastStart of
     * the absence whose priority matches, and shows the date in the field.
     */
    public final void showStartPicker(final EditText date, final int priority, Date recidate) {
        final Calendar c = NasemsUtils.getCzechCalendar();
        c.setTime(recidate);
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only day, month and year change, so the time of day from recidate is kept.
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.YEAR, year);

                // Priorities are unique within each refreshList run, so the first match is the
                // card's absence. -1 never matches, because pickers open only from numbered cards.
                for (ScheduleData a : absences) {
                    if (a.priority == priority) {
                        a.lastStart = c.getTime();

                        break;
                    }
                }
                date.setText(dayOfMonth + ". " + (monthOfYear + 1) + ". " + year);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        Calendar cal = NasemsUtils.getCzechCalendar();
        cal.add(Calendar.DAY_OF_YEAR, 1);
        datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Works like showStartPicker but writes lastEnd.
     */
    public final void showEndPicker(final EditText date, final int priority, Date recidate) {
        final Calendar c = NasemsUtils.getCzechCalendar();
        c.setTime(recidate);
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.YEAR, year);
                for (ScheduleData a : absences) {
                    if (a.priority == priority) {
                        a.lastEnd = c.getTime();

                        break;
                    }
                }
                date.setText(dayOfMonth + ". " + (monthOfYear + 1) + ". " + year);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        Calendar cal = NasemsUtils.getCzechCalendar();
        // Adding zero days leaves the current time, so the earliest pick is today, one day earlier
        // than the start picker allows.
        cal.add(Calendar.DAY_OF_YEAR, 0);
        datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Replaces the container's content with a status label and a round arrow icon. The text, icon,
     * backgrounds and colour come from the first case that matches.
     */
    public final void buildStatusBadge(LinearLayout container, boolean sending, boolean unsent, int statusId) {
        container.removeAllViews();
        ImageView arrow = new ImageView(this);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dpToPxInt(20.0f), dpToPxInt(20.0f));
        arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        arrowParams.setMargins(dpToPxInt(10.0f), dpToPxInt(5.0f), dpToPxInt(5.0f), dpToPxInt(5.0f));
        arrow.setPadding(dpToPxInt(2.0f), dpToPxInt(2.0f), dpToPxInt(2.0f), dpToPxInt(2.0f));
        arrow.setLayoutParams(arrowParams);
        TextView statusText = new TextView(this);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        statusParams.setMargins(dpToPxInt(10.0f), 0, 0, 0);
        statusParams.weight = 1;
        statusText.setLayoutParams(statusParams);
        statusText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        String textColor = "#40403F";
        // Precedence: unsent, then sending, then statusId 1 as approved, any other positive
        // statusId as rejected, and 0 or below as sent. The unsent and sent cases keep the dark
        // default text colour.
        if (unsent) {
            statusText.setText("NEODESLÁNO");
            arrow.setImageResource(R.drawable.omluvenkystavdarkgrey);
            arrow.setBackgroundResource(R.drawable.ovalomluvenkydarkgrey2);
            arrow.setColorFilter(Color.argb(255, 255, 255, 255));
            container.setBackgroundResource(R.drawable.ovalomluvenkydarkgrey);
        } else if (sending) {
            statusText.setText("ODESÍLÁ SE");
            arrow.setImageResource(R.drawable.omluvenkystavorange);
            arrow.setBackgroundResource(R.drawable.ovalomluvenkyorange2);
            arrow.setColorFilter(Color.argb(255, 255, 255, 255));
            container.setBackgroundResource(R.drawable.ovalomluvenkyorange);
            textColor = "#EF7D00";
        } else if (statusId == 1) {
            statusText.setText("SCHVÁLENO");
            arrow.setImageResource(R.drawable.omluvenkystavgreen);
            arrow.setBackgroundResource(R.drawable.ovalomluvenkygreen2);
            arrow.setColorFilter(Color.argb(255, 255, 255, 255));
            container.setBackgroundResource(R.drawable.ovalomluvenkygreen);
            textColor = "#5BAF14";
        } else if (statusId > 0) {
            statusText.setText("ZAMÍTNUTO");
            arrow.setImageResource(R.drawable.omluvenkystavred);
            arrow.setBackgroundResource(R.drawable.ovalomluvenkyred2);
            arrow.setColorFilter(Color.argb(255, 255, 255, 255));
            container.setBackgroundResource(R.drawable.ovalomluvenkyred);
            textColor = "#E6312E";
        } else {
            statusText.setText("ODESLÁNO");
            arrow.setImageResource(R.drawable.omluvenkystavgreen);
            arrow.setBackgroundResource(R.drawable.ovalomluvenkywhite2);
            container.setBackgroundResource(R.drawable.ovalomluvenkywhite);
            arrow.setColorFilter(Color.argb(255, 255, 255, 255));
        }
        applyTextStyle(statusText, 14, 14, true, textColor);
        container.addView(statusText);
        container.addView(arrow);
    }

}
