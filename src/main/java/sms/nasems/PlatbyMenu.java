/*
 * Shows the payments of the selected child's slots as a searchable list of cards, with a summary
 * of unpaid items, and opens the Platby screen for a chosen payment. onCreate first marks every
 * slot in selectedChild as selected, then draws a slot picker if there is more than one slot, then
 * wires up the search field. The picker clicks, the search watcher and scheduleRebuild all end in
 * rebuildPaymentList, which clears the list container and redraws it from scratch each time.
 * rebuildPaymentList filters payments by selected slot and search text and sorts them into kinds
 * by accountName. It passes each group to addPaymentGroup, which builds one clickable card. The
 * screen shares selectedChild, currentActivity and currentStr with other screens through the
 * statically imported NasemsUtils; currentStr carries the last search text into the next onCreate.
 */
package sms.nasems;

import static sms.nasems.NasemsUtils.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import app.model.ImageState;
import app.model.Note;
import app.model.Settings2;
import app.model.ShadowUtils;
import androidx.core.graphics.ColorUtils;

public class PlatbyMenu extends AppCompatActivity {
    /**
     * Slot offsetX values that are currently ticked in the picker. A payment is listed only if its
     * userName, parsed as an integer, is in this list. onCreate fills it with every slot, so all
     * children show until one is deselected. It holds Integer objects, so removal has to go by
     * value, not by index.
     */
    public List<Integer> selectedIds = new ArrayList<>();
    /**
     * True while the search field holds no filter text. onSearchChanged changes it only when the
     * field goes from empty to non-empty or back, and shows or hides the clear icon at the same
     * time. The clear button reads it so it does not call setText on an already empty field.
     */
    public boolean searchEmpty = true;
    /**
     * The card that addPaymentGroup created most recently. After a full rebuild this is the bottom
     * card, and rebuildPaymentList gives it a larger bottom margin.
     */
    public LinearLayout lastPlatbaLinear = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platby_menu);
        applyDarkTheme(this);
        // scheduleRebuild compares this shared reference by class name to decide whether the
        // payments screen is still in front.
        currentActivity = this;
        reloadState();
        showTitleSafely("PLATBY", R.id.activity_platby_menu, "#009E9C");
        ignore("Platby");
        ShadowUtils.applyShadow(findViewById(R.id.spinnerlayout),10f,0.4,12f);
        setScaledPadding(findViewById(R.id.spinner7),45,0,45,0);
        styleTextSize((TextView) findViewById(R.id.spinner7), 14);
        setMargins((View) findViewById(R.id.line1),20,5,20,0);
        setMargins((View) findViewById(R.id.spinnerlayout),10,60,10,0);
        setViewSize((View) findViewById(R.id.spinner7),0,45);
        setViewSize((View) findViewById(R.id.imageView2),45,45);
        setViewSize((View) findViewById(R.id.imageView),45,45);
        setScaledPadding((View) findViewById(R.id.imageView),13,13,13,13);
        setMargins((View) findViewById(R.id.bottomobrazky),10,0,10,0);
        // The on-screen back arrow and the system back key (onBackPressed) both lead to goToMenu.
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMenu();
            }
        });
        // The picker and rebuildPaymentList both dereference selectedChild, so without one the
        // screen keeps only its fixed layout and back arrow. The search field also gets no watcher
        // in that case.
        if(selectedChild==null){
            return;
        }
        // Every slot starts out selected, so the first list shows the payments of all children.
        for (ImageState imageState: selectedChild.slots) {
            selectedIds.add(imageState.offsetX);
        }
        // The picker is drawn only when there is a choice to make; with a single slot the
        // selection stays fixed at that slot.
        if(selectedChild.slots.size()>1){
            LinearLayout hlPickerNew = (LinearLayout) findViewById(R.id.detipickernew);
            buildChildPicker("#1982d5");
            ShadowUtils.applyShadow(hlPickerNew,10f,0.4,12f);
            setMargins(hlPickerNew,10,10,10,0);
        }

        rebuildPaymentList();
        // The previous search text is captured before the watcher is attached. Each watcher call
        // runs onSearchChanged, which overwrites currentStr with whatever the field holds.
        final String subtitle = currentStr;
        EditText textView = (EditText) findViewById(R.id.spinner7);
        // Every edit, including a programmatic setText, rebuilds the whole list through
        // onSearchChanged. Only afterTextChanged does any work.
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onSearchChanged();
            }
        });
        // Putting back the saved text fires the watcher, which already runs onSearchChanged. The
        // explicit call after it repeats the icon update and the rebuild for the restored text.
        if (subtitle != null && !subtitle.isEmpty()) {
            textView.setText(subtitle);
            onSearchChanged();
        }
        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear icon acts only when there is text. The resulting empty text fires the
                // watcher, which sets searchEmpty back to true, hides this icon and rebuilds the
                // unfiltered list.
                if(!searchEmpty) {
                    ((EditText) findViewById(R.id.spinner7)).setText("");
                }
            }
        });
    }


    /**
     * startUpload(0) and isMenuOpen=false reset shared state that BaseActivity-level code reads after
     * this screen is gone.
     */
    @Override
    public void onDestroy() {
        logDebug("on destroy platbymenu");
        startUpload(0);
        isMenuOpen=false;
        super.onDestroy();
    }

    /**
     * startUpload(0) also runs on pause, so the reset does not wait for destroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        startUpload(0);
        logDebug("on pause platbymenu");
    }

    @Override
    public void onBackPressed() {
        goToMenu();
    }

    /**
     * Static entry point that lets other classes redraw a given instance's list.
     */
    public static void refreshList(PlatbyMenu platbyMenu) {
        platbyMenu.rebuildPaymentList();
    }
    public static boolean isSearchEmpty(PlatbyMenu platbyMenu) {
        return platbyMenu.searchEmpty;
    }

    /**
     * Can be called from any thread. The rebuild is posted to the UI thread of whatever
     * currentActivity is at call time. It runs only if that activity's simple class name is still
     * PlatbyMenu, so a request made after the user has left this screen is dropped.
     */
    public void scheduleRebuild() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isSameNonEmptyText(currentActivity.getClass().getSimpleName(), "PlatbyMenu")){
                    refreshList(PlatbyMenu.this);
                }
            }
        });
    }

    /**
     * Redraws the picker from scratch on every call, with one equal-width pill per slot. A slot
     * whose offsetX is in selectedIds gets a colorStr fill with white text; any other slot gets
     * the normal drawable and dark gray text. The click handler passes colorStr on unchanged, so
     * later redraws keep the same highlight colour.
     */
    public void buildChildPicker(final String colorStr) {
        LinearLayout hlPickerNew = (LinearLayout) findViewById(R.id.detipickernew);
        hlPickerNew.removeAllViews();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dpToPx(20));
        hlPickerNew.setBackground(bg);
        // View elevation exists only from API 21, so older devices get just the flat rounded white
        // background.
        if (Build.VERSION.SDK_INT >= 21) {
            hlPickerNew.setElevation(dpToPx(2));
        }
        for (int i = 0; i < selectedChild.slots.size(); i++) {
            final ImageState imageState = selectedChild.slots.get(i);
            TextView tv = new TextView(PlatbyMenu.this);
            // The slot's tag is shown upper-cased on a single line, and a long tag is cut with an
            // ellipsis at its end.
            tv.setText(imageState.tag.toUpperCase());
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            styleTextBold(tv, 13, true);
            tv.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
            // Width 0 with weight 1 gives every slot the same share of the row, whatever the
            // length of its label.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            buttonParams.setMargins(dpToPx(3.5f), dpToPx(3.5f), dpToPx(3.5f), dpToPx(3.5f));
            tv.setLayoutParams(buttonParams);
            if (selectedIds.contains(imageState.offsetX)) {
                GradientDrawable selectedBg = new GradientDrawable();
                selectedBg.setShape(GradientDrawable.RECTANGLE);
                selectedBg.setColor(Color.parseColor(colorStr));
                selectedBg.setCornerRadius(dpToPx(20));
                tv.setBackground(selectedBg);
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setBackgroundResource(R.drawable.bg_picker_normal);
                tv.setTextColor(Color.rgb(70, 70, 70));
            }
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the slot in and out of the selection. The cast to Integer makes
                    // remove drop the value; with a plain int, List.remove would treat the number
                    // as an index. Deselecting every slot is allowed and leads to the "no children
                    // selected" message.
                    if (selectedIds.contains(imageState.offsetX)) {
                        selectedIds.remove((Integer) imageState.offsetX);
                    } else {
                        selectedIds.add(imageState.offsetX);
                    }
                    // The picker is rebuilt so the highlight follows the new selection. The scroll
                    // to the top is posted, so it runs after the synchronous list rebuild below
                    // has replaced the rows.
                    buildChildPicker(colorStr);
                    final ScrollView hsv = (ScrollView)findViewById(R.id.scrollplatby);
                    hsv.post(new Runnable() {
                        @Override
                        public void run() {
                            hsv.fullScroll(ScrollView.FOCUS_UP);
                        }
                    });
                    refreshList(PlatbyMenu.this);
                }
            });
            hlPickerNew.addView(tv);
        }
    }

    public void onSearchChanged() {
        EditText textView = (EditText) findViewById(R.id.spinner7);
        // The filter text is lower-cased and then passed through normalizeText. rebuildPaymentList
        // derives it the same way from the same field, so both always use the same filter.
        String filterText = normalizeText(textView.getText().toString().toLowerCase());
        // The raw, unnormalized text is stored so that a later onCreate can put back exactly what
        // was typed.
        currentStr = textView.getText().toString();
        // Visibility changes only on an empty/non-empty transition. For example, typing "a" and
        // then "ab" shows the icon once, at "a", and the second keystroke leaves it alone.
        if (filterText.isEmpty()&&!searchEmpty) {
            searchEmpty = true;
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
        } else {
            if (!filterText.isEmpty() && searchEmpty) {
                searchEmpty = false;
                findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            }
        }
        rebuildPaymentList();
    }

    /**
     * Tints the back arrow blue before switching pages to menu. Both the arrow click and
     * onBackPressed come through here.
     */
    public void goToMenu() {
        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 0, 116, 207));
        switchToPage(menu.class);
    }

    /**
     * Rebuilds the whole list and needs selectedChild to be non-null. Cards are added in this
     * order: the summary, the warning banner if anything is unpaid, up to three ŠKOLNÉ cards, up
     * to three STRAVNÉ cards, one OSTATNÍ card, and then one PENĚŽENKA card per wallet payment.
     */
    public final void rebuildPaymentList() {
        markMessagesRead("Platby","Platby");
        LinearLayout linLayoutParam = (LinearLayout)findViewById(R.id.linearplatby);
        linLayoutParam.removeAllViews();
        List<Settings2> matchingPayments = new ArrayList<>();
        EditText textView = (EditText) findViewById(R.id.spinner7);
        String filterText = normalizeText(textView.getText().toString().toLowerCase());
        for (Settings2 settings2: selectedChild.alerts) {
            // userName is parsed as an integer and must match one of the selected slot offsets for
            // the payment to be considered at all.
            if (selectedIds.contains(parseIntSafe(settings2.userName))) {
                // An empty filter keeps every payment of a selected child.
                if (filterText.isEmpty()) {
                    matchingPayments.add(settings2);
                } else {
                    boolean found = false;
                    // Fields are tried in a fixed order: password, deviceId, serverUrl, timeZone,
                    // token, then each entry's extra and label. The first hit adds the payment and
                    // skips the remaining checks, so a payment is added at most once even when
                    // several fields match.
                    String dekodovanenazev = normalizeText(settings2.password);
                    if(dekodovanenazev.contains(filterText)){
                        matchingPayments.add(settings2);
                    }else{
                        if (normalizeText(settings2.deviceId).contains(filterText)) {
                            matchingPayments.add(settings2);
                        }else {
                            if (normalizeText(settings2.serverUrl).contains(filterText)) {
                                matchingPayments.add(settings2);
                            }else {
                                if (normalizeText(settings2.timeZone).contains(filterText)) {
                                    matchingPayments.add(settings2);
                                }else {
                                    if (normalizeText(settings2.token).contains(filterText)) {
                                        matchingPayments.add(settings2);
                                    }else{
                                        // The found flag ends the scan at the first matching note,
                                        // so one payment with several matching notes is still
                                        // added only once.
                                        for (Note note: settings2.entries) {
                                            if(!found) {
                                                if (normalizeText(note.extra).contains(filterText) || normalizeText(note.label).contains(filterText)) {
                                                    found = true;
                                                    matchingPayments.add(settings2);
                                                }
                                            }else{
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        // With nothing to show, filling the viewport lets the info bubble take the whole scroll
        // area. The text says "no children selected" when selectedIds is empty, and "no payments"
        // otherwise, which also covers a search with no hits.
        if(matchingPayments.size()==0){
            ((ScrollView)findViewById(R.id.scrollplatby)).setFillViewport(true);
            String text;
            if(selectedIds.size()==0){
                text="Nejsou vybrány\n<2>žádné děti</2>";
            }else{
                text="Nejsou zadány\n<2>žádné platby</2>";
            }
            text = text.toUpperCase();
            text = formatHtmlTags(text);
            addInfoBubble(linLayoutParam,text);
            return;
        }
        List<Settings2> accountList1 = new ArrayList<>();
        List<Settings2> accountList2 = new ArrayList<>();
        List<Settings2> accountList0 = new ArrayList<>();
        List<Settings2> accountList3 = new ArrayList<>();
        ((ScrollView)findViewById(R.id.scrollplatby)).setFillViewport(false);
        // amountTotal is a count of unpaid payments, not a sum of money. A payment counts when its
        // amount parsed from serverUrl is negative and it is of kind "1" or "2", or of any kind
        // other than "3" while not enabled. Example: school fee -500, meal +200, a disabled other
        // -100 and a wallet -50 give a count of 2.
        int amountTotal = 0;
        for (int j=0;j<matchingPayments.size();j++){
            Settings2 payment = matchingPayments.get(j);
            if(isSameNonEmptyText(payment.accountName, "1")){
                if(parseDoubleSafe(payment.serverUrl)<0.0){
                    amountTotal++;
                }
                accountList1.add(payment);
            }else if(isSameNonEmptyText(payment.accountName, "2")){
                if(parseDoubleSafe(payment.serverUrl)<0.0){
                    amountTotal++;
                }
                accountList2.add(payment);
            } else {
                if(isSameNonEmptyText(payment.accountName, "3")){
                    accountList3.add(payment);
                }else {
                    if (!payment.enabled) {
                        if(parseDoubleSafe(payment.serverUrl)<0.0){
                            amountTotal++;
                        }
                    }
                    accountList0.add(payment);
                }
            }
        }
        // The summary card always comes first. The warning banner follows only when at least one
        // unpaid payment was counted.
        addSummaryRow(linLayoutParam,amountTotal);
        if (amountTotal > 0) {
            addWarningRow(linLayoutParam);
        }
        // The first, second and any further payment of the same child end up in separate groups
        List<Settings2> accountGroup1 = new ArrayList<>();
        List<Settings2> accountGroup1_2 = new ArrayList<>();
        List<Settings2> accountGroup1_3 = new ArrayList<>();
        // Worked example: userNames A, B, A, A, B give accountGroup1 = [A, B], accountGroup1_2 =
        // [A, B] and accountGroup1_3 = [A]. The first two groups therefore hold at most one
        // payment per child, while the third can hold several payments of the same child.
        for (Settings2 settings2 : accountList1) {
            boolean added = false;
            for (Settings2 existing : accountGroup1) {
                if (isSameNonEmptyText(existing.userName, settings2.userName)) {
                    boolean added2 = false;
                    for (Settings2 settings22 : accountGroup1_2) {
                        if (isSameNonEmptyText(settings22.userName, settings2.userName)) {
                            accountGroup1_3.add(settings2);
                            added2 = true;
                            break;
                        }
                    }
                    if (!added2) {
                        accountGroup1_2.add(settings2);
                    }
                    added = true;
                    break;
                }
            }
            if (!added) {
                accountGroup1.add(settings2);
            }
        }
        // Each non-empty group becomes a single card, so school fees can produce up to three
        // cards.
        if(accountGroup1.size()>0) {
            addPaymentGroup(linLayoutParam, accountGroup1, "ŠKOLNÉ", R.drawable.platbyskolne2);
        }
        if(accountGroup1_2.size()>0) {
            addPaymentGroup(linLayoutParam, accountGroup1_2, "ŠKOLNÉ", R.drawable.platbyskolne2);
        }
        if(accountGroup1_3.size()>0) {
            addPaymentGroup(linLayoutParam, accountGroup1_3, "ŠKOLNÉ", R.drawable.platbyskolne2);
        }
        List<Settings2> accountGroup2 = new ArrayList<>();
        List<Settings2> accountGroup2_2 = new ArrayList<>();
        List<Settings2> accountGroup2_3 = new ArrayList<>();
        // Same three-way split as above for kind "2", drawn with the meal icon and title.
        for (Settings2 settings23 : accountList2) {
            boolean added = false;
            for (Settings2 existing : accountGroup2) {
                if (isSameNonEmptyText(existing.userName, settings23.userName)) {
                    boolean added2 = false;
                    for (Settings2 settings23_2 : accountGroup2_2) {
                        if (isSameNonEmptyText(settings23_2.userName, settings23.userName)){
                            accountGroup2_3.add(settings23);
                            added2 = true;
                            break;
                        }
                    }
                    if(!added2) {
                        accountGroup2_2.add(settings23);
                    }
                    added = true;
                    break;
                }
            }
            if (!added) {
                accountGroup2.add(settings23);
            }
        }
        if(accountGroup2.size()>0) {
            addPaymentGroup(linLayoutParam, accountGroup2, "STRAVNÉ", R.drawable.platbystravne2);
        }
        if(accountGroup2_2.size()>0) {
            addPaymentGroup(linLayoutParam, accountGroup2_2, "STRAVNÉ", R.drawable.platbystravne2);
        }
        if(accountGroup2_3.size()>0) {
            addPaymentGroup(linLayoutParam, accountGroup2_3, "STRAVNÉ", R.drawable.platbystravne2);
        }

        // Every kind-0 or unrecognised payment goes into one shared card, which can mix several
        // children and several payments per child.
        if(accountList0.size()>0) {
            addPaymentGroup(linLayoutParam, accountList0, "OSTATNÍ", R.drawable.platbyostatni2);
        }
        // Wallet payments are never merged: each one gets its own single-payment card.
        if(accountList3.size()>0) {
            for (Settings2 payment : accountList3) {
                List<Settings2> group = new ArrayList<>();
                group.add(payment);
                addPaymentGroup(linLayoutParam, group, "PENĚŽENKA", R.drawable.platbypenezenka2);
            }
        }
        selectedChild.slots.size();
        // A non-empty match list always yields at least one card, so this is the last card added
        // in this pass. Its margins are reset with a larger bottom value, which leaves space under
        // the list.
        if (lastPlatbaLinear != null) {
            setMargins(lastPlatbaLinear,10,10,10,20);
        }
    }

    /**
     * Builds one clickable card for a group of payments. The left side holds an icon and a
     * caption. The right side holds a status line, a separator and an action line. A group with
     * several children opens a child chooser; otherwise the card opens Platby for the group's
     * first payment. An empty list adds nothing.
     */
    public final void addPaymentGroup(LinearLayout linearLayout, List<Settings2> payments, String fallbackName, int fallbackIcon) {
        if(payments.size()==0){
            return;
        }
        List<String> nameIdList = new ArrayList<>();
        // Amounts of kinds "1", "2" and "3" always count toward the total. Other kinds count only
        // while not enabled, so an enabled "other" payment is part of the card but not of its
        // total. Example: a disabled -300 and an enabled -200 give -300.
        double totalAmount = 0;
        String accountName = "";
        for (Settings2 payment : payments) {
            if (isSameNonEmptyText(payment.accountName, "1") || isSameNonEmptyText(payment.accountName, "2") || isSameNonEmptyText(payment.accountName, "3")||!payment.enabled) {
                totalAmount += parseDoubleSafe(payment.serverUrl);
            }
            // Collects the distinct non-blank userNames in order of first appearance. Its size
            // decides between the multi-child layout and the single-payment layout.
            if (!isBlank(payment.userName) && !nameIdList.contains(payment.userName)) {
                nameIdList.add(payment.userName);
            }
            // accountName ends up holding the locale of the last payment in the group. Only the
            // value "2" changes the card, switching it to the meal icon and the title "STRÁVNÉ".
            accountName = payment.locale;
        }
        int iconResId = fallbackIcon;
        String groupName = fallbackName;
        if (isSameNonEmptyText(accountName, "2")) {
            iconResId = R.drawable.platbystravne2;
            groupName = "STRÁVNÉ";
        }
        // The caption under the icon is the first payment's timeZone, upper-cased. When that is
        // blank, the group title is used instead.
        String location = !isBlank(payments.get(0).timeZone) ? payments.get(0).timeZone.toUpperCase() : groupName;
        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        rowLayout.setLayoutParams(rowParams);
        rowLayout.setBackgroundResource(R.drawable.ovalbottom);
        // Recorded so that rebuildPaymentList can adjust the margin of the final card.
        lastPlatbaLinear = rowLayout;
        LinearLayout leftLayout = new LinearLayout(this);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(dpToPx(110), LinearLayout.LayoutParams.WRAP_CONTENT);
        leftParams.setMargins(dpToPx(5), dpToPx(10), dpToPx(5), dpToPx(10));
        leftLayout.setLayoutParams(leftParams);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        rowLayout.addView(leftLayout);
        ImageView iconImageView = new ImageView(this);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dpToPx(81), dpToPx(60));
        imageParams.gravity = Gravity.CENTER;
        iconImageView.setLayoutParams(imageParams);
        iconImageView.setImageResource(iconResId);
        leftLayout.addView(iconImageView);
        TextView locationTextView = new TextView(this);
        LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        locationParams.setMargins(dpToPx(0), dpToPx(10), dpToPx(0), dpToPx(0));
        locationTextView.setLayoutParams(locationParams);
        locationTextView.setText(location);
        locationTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        int baseSize = baseTextSize;
        styleTextSpacing(locationTextView, baseSize, baseSize + 2, true);
        leftLayout.addView(locationTextView);
        View separator = new View(this);
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(dpToPx(2), LinearLayout.LayoutParams.MATCH_PARENT);
        sepParams.setMargins(0, dpToPx(10), 0, dpToPx(10));
        separator.setLayoutParams(sepParams);
        separator.setBackgroundColor(Color.parseColor("#cce3f5"));
        rowLayout.addView(separator);
        LinearLayout rightLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rightParams.setMargins(dpToPx(20), 0, dpToPx(20), 0);
        rightLayout.setLayoutParams(rightParams);
        rightParams.gravity = Gravity.CENTER_VERTICAL;
        rowLayout.addView(rightLayout);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout statusLayout = new LinearLayout(this);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(35));
        statusParams.setMargins(0, dpToPx(10), 0, 0);
        statusLayout.setLayoutParams(statusParams);
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.addView(statusLayout);
        View.OnClickListener clickListener;
        // With more than one child in the group, the status line shows how many payments are
        // unpaid, and a click opens a dialog to pick a child instead of opening a payment.
        if (nameIdList.size() > 1) {
            int fineCount = 0;
            for (Settings2 payment : payments) {
                double amount = 0.0;
                // Uses the same inclusion rule as totalAmount, but per payment: each included
                // payment with a negative amount counts once. Example: -100, -50 and +30 give a
                // fineCount of 2.
                if (isSameNonEmptyText(payment.accountName, "1") || isSameNonEmptyText(payment.accountName, "2") || isSameNonEmptyText(payment.accountName, "3") ) {
                    amount += parseDoubleSafe(payment.serverUrl);
                } else if (!payment.enabled) {
                    amount += parseDoubleSafe(payment.serverUrl);
                }
                if (amount < 0.0) {
                    fineCount++;
                }
            }
            TextView statusTextView = new TextView(this);
            LinearLayout.LayoutParams statusTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            statusTextView.setLayoutParams(statusTextParams);
            statusTextView.setGravity(Gravity.CENTER_VERTICAL);
            String statusColor;
            String statusText = "Vše uhrazeno";
            if (fineCount > 0) {
                statusColor = "#f51a4f";
                statusText = "Máte " + fineCount + " " + pickPluralForm(Math.abs(fineCount), "neuhrazenou platbu", "neuhrazené platby", "neuhrazených plateb");
            } else {
                statusColor = "#6cb60b";
            }
            statusTextView.setText(statusText);
            int fontSize = baseTextSize;
            applyTextStyle(statusTextView, fontSize, fontSize + 2, true, statusColor);
            statusLayout.addView(statusTextView);
            // The chooser dialog is built fresh on every click from the payments and nameIdList
            // captured when the card was built.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout dialogLayout = new LinearLayout(currentActivity);
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                    dialogLayout.setBackgroundResource(R.drawable.ovalbottom);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
                    LinearLayout titleLayout = new LinearLayout(currentActivity);
                    titleLayout.setOrientation(LinearLayout.HORIZONTAL);
                    GradientDrawable titleDrawable = new GradientDrawable();
                    float[] cornerRadii = {dpToPx(10) , dpToPx(10) , dpToPx(10), dpToPx(10), 0, 0, 0, 0};
                    titleDrawable.setCornerRadii(cornerRadii);
                    titleDrawable.setColor(ColorUtils.setAlphaComponent(Color.parseColor("#1982d5"),255));
                    titleLayout.setBackground(titleDrawable);
                    titleLayout.setLayoutParams(titleParams);
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    TextView titleText = new TextView(currentActivity);
                    textParams.weight = 1.0f;
                    titleText.setLayoutParams(textParams);
                    titleText.setText("VYBERTE DÍTĚ");
                    titleText.setPadding(dpToPx(20), 0, 0, 0);
                    titleText.setGravity(Gravity.CENTER_VERTICAL);
                    int fontSize = baseTextSize;
                    applyTextStyle(titleText, fontSize + 2, 18, true, "#ffffff");
                    titleLayout.addView(titleText);
                    final ImageButton closeButton = new ImageButton(currentActivity);
                    closeButton.setBackgroundResource(R.drawable.krizek);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dpToPx(35), dpToPx(35));
                    buttonParams.setMargins(0, 0, dpToPx(10), 0);
                    buttonParams.gravity = Gravity.CENTER_VERTICAL;
                    closeButton.setLayoutParams(buttonParams);
                    titleLayout.addView(closeButton);
                    dialogLayout.addView(titleLayout);
                    AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                    builder.setView(dialogLayout);
                    final AlertDialog dialog = builder.create();
                    ScrollView scrollView = new ScrollView(currentActivity);
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    LinearLayout childLayout = new LinearLayout(currentActivity);
                    childLayout.setOrientation(LinearLayout.VERTICAL);
                    childLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    scrollView.addView(childLayout);
                    dialogLayout.addView(scrollView);
                    // Adds one entry per child, in nameIdList order. Each entry opens Platby for
                    // the region of that child's first payment in this group and sets Deti to
                    // "All".
                    for (int i = 0; i < nameIdList.size(); i++) {
                        LinearLayout itemLayout = new LinearLayout(currentActivity);
                        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                        childLayout.addView(itemLayout);
                        String childId = "";
                        for (Settings2 payment : payments) {
                            if (isSameNonEmptyText(payment.userName, nameIdList.get(i))) {
                                childId = payment.region;
                                break;
                            }
                        }
                        final String platbaId = childId;
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearViews();
                                Intent intent = new Intent(getApplicationContext(), Platby.class);
                                logDebug("c");
                                intent.putExtra("Deti", "All");
                                intent.putExtra("PlatbaID", platbaId);
                                PlatbyMenu.this.startActivity(intent);
                                // Platby is started with the application context. This screen then
                                // finishes, so it is not kept beneath the detail screen.
                                PlatbyMenu.this.finish();
                            }
                        });
                        LinearLayout detailLayout = new LinearLayout(currentActivity);
                        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        detailParams.weight = 1.0f;
                        detailLayout.setLayoutParams(detailParams);
                        detailLayout.setOrientation(LinearLayout.VERTICAL);
                        itemLayout.addView(detailLayout);

                        LinearLayout nameLayout = new LinearLayout(currentActivity);
                        nameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(35)));
                        detailLayout.addView(nameLayout);
                        TextView nameTextView = new TextView(currentActivity);
                        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(35));
                        nameParams.setMargins(dpToPx(20), dpToPx(10), dpToPx(10), 0);
                        nameParams.weight = 1.0f;
                        nameTextView.setGravity(Gravity.CENTER_VERTICAL);
                        nameTextView.setText(childName(parseIntSafe(nameIdList.get(i))));
                        nameTextView.setLayoutParams(nameParams);
                        styleTextBold(nameTextView, 18, true);
                        nameLayout.addView(nameTextView);

                        String groupName = nameIdList.get(i);
                        LinearLayout amountLayout = new LinearLayout(currentActivity);
                        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(35));
                        amountParams.setMargins(0, 0, 0, dpToPx(10));
                        amountLayout.setLayoutParams(amountParams);
                        detailLayout.addView(amountLayout);

                        TextView amountLabel = new TextView(currentActivity);
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(35));
                        labelParams.setMargins(dpToPx(20), 0, 0, dpToPx(10));
                        labelParams.weight = 1.0f;
                        amountLabel.setGravity(Gravity.CENTER_VERTICAL);
                        amountLabel.setLayoutParams(labelParams);
                        styleTextBold(amountLabel, 18, false);
                        amountLayout.addView(amountLabel);

                        // The per-child sum uses the same inclusion rule as the card total. Its
                        // sign picks the label and colour: negative gives "K úhradě:" in red,
                        // positive gives "Zůstatek:" in green, and zero gives "Zůstatek:" in gray.
                        // The figure is always shown without a sign; for example, -250 is shown as
                        // 250 with "Kč" after it.
                        double sum = 0;
                        for (Settings2 payment : payments) {
                            if (isSameNonEmptyText(payment.userName, nameIdList.get(i))) {
                                if (isSameNonEmptyText(payment.accountName, "1") || isSameNonEmptyText(payment.accountName, "2") || isSameNonEmptyText(payment.accountName, "3")||!payment.enabled) {
                                    sum += parseDoubleSafe(payment.serverUrl);
                                }
                            }
                        }

                        String labelText = "Zůstatek:";
                        String valueColor = "#40403f";
                        if (sum < 0.0) {
                            labelText = "K úhradě:";
                            valueColor = "#f51a4f";
                        } else {
                            if (sum > 0.0) {
                                valueColor = "#6cb60b";
                            }
                        }
                        amountLabel.setText(labelText);
                        TextView sumTextView = new TextView(currentActivity);
                        LinearLayout.LayoutParams sumParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(35));
                        sumParams.setMargins(0, 0, dpToPx(10), dpToPx(10));
                        sumTextView.setGravity(Gravity.CENTER_VERTICAL);
                        sumTextView.setText(formatNumber(Math.abs(sum)) + " Kč");
                        sumTextView.setLayoutParams(sumParams);
                        int textSize = baseTextSize;
                        applyTextStyle(sumTextView, textSize, textSize + 2, true, valueColor);
                        amountLayout.addView(sumTextView);

                        ImageView arrowImageView = new ImageView(currentActivity);
                        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
                        arrowParams.setMargins(0, 0, dpToPx(5), 0);
                        arrowParams.gravity = Gravity.CENTER_VERTICAL;
                        arrowImageView.setLayoutParams(arrowParams);
                        arrowImageView.setImageResource(R.drawable.backarrowright);
                        itemLayout.addView(arrowImageView);

                        // Dividers go only between entries, never after the last one.
                        if (i + 1 < nameIdList.size()) {
                            View divider = new View(currentActivity);
                            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(2));
                            dividerParams.setMargins(dpToPx(20), dpToPx(2), dpToPx(20), dpToPx(2));
                            divider.setLayoutParams(dividerParams);
                            childLayout.addView(divider);
                            divider.setBackgroundColor(Color.parseColor("#cce3f5"));
                        }
                    }
                    // The transparent inset background lets the rounded dialog layout show through
                    // and keeps gaps of 10 dp at the sides and 50 dp at the top and bottom of the
                    // screen.
                    if (dialog.getWindow() != null) {
                        ColorDrawable bgDrawable = new ColorDrawable(Color.TRANSPARENT);
                        InsetDrawable insetDrawable = new InsetDrawable(bgDrawable, dpToPx(10), dpToPx(50), dpToPx(10), dpToPx(50));
                        dialog.getWindow().setBackgroundDrawable(insetDrawable);
                    }
                    dialog.show();

                    // The close listener only needs the dialog reference, so it can be attached
                    // after show. It cancels the dialog without opening anything.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                }
            };
        } else {
            // Branch for a single child, or for a group where no userName is non-blank: a status
            // label, with the amount on the right.
            TextView statusTextView = new TextView(this);
            LinearLayout.LayoutParams statusTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            statusTextView.setLayoutParams(statusTextParams);
            statusTextView.setGravity(Gravity.CENTER_VERTICAL);
            int textSize = baseTextSize;
            styleTextSpacing(statusTextView, textSize, textSize + 2, true);
            statusLayout.addView(statusTextView);
            TextView amountTextView = new TextView(this);
            amountTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            amountTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            String amountText;
            // Wallet cards show the signed total. Every other kind shows the absolute value and
            // relies on the label and colour to convey the sign.
            if (isSameNonEmptyText(payments.get(0).accountName, "3")) {
                amountText = formatNumber(totalAmount);
            } else {
                amountText = formatNumber(Math.abs(totalAmount));
            }
            amountTextView.setText(amountText + " Kč");
            String statusText = "K ÚHRADĚ:";
            String statusColor = "";
            // Uses the first payment's kind. For kinds "1" and "2": a positive total gives
            // "PŘEPLATEK:" in green, a negative one "K ÚHRADĚ:" in red, and zero keeps "K ÚHRADĚ:"
            // with no colour yet. Kind "0" keeps "K ÚHRADĚ:" and turns red only when the total is
            // negative. Any other kind, including "3" and a blank accountName, gets "ZŮSTATEK:"
            // with no colour.
            if (!isSameNonEmptyText(payments.get(0).accountName, "1") && !isSameNonEmptyText(payments.get(0).accountName, "2")) {
                if (isSameNonEmptyText(payments.get(0).accountName, "0")) {
                    if (totalAmount < 0.0) {
                        statusColor = "#f51a4f";
                    }
                } else {
                    statusText = "ZŮSTATEK:";
                }
            } else if (totalAmount > 0.0) {
                statusText = "PŘEPLATEK:";
                statusColor = "#6cb60b";
            } else if (totalAmount < 0.0) {
                statusColor = "#f51a4f";
            }
            // In groups not of kind "1", "2" or "3", two or more disabled negative payments
            // replace the label with the unpaid-count message and hide the amount. INVISIBLE keeps
            // the amount's space in the layout. Example: disabled -100 and -40 give a count of 2.
            if (!isSameNonEmptyText(payments.get(0).accountName, "1") && !isSameNonEmptyText(payments.get(0).accountName, "2")
                    && !isSameNonEmptyText(payments.get(0).accountName, "3")) {
                int negativeCount = 0;
                for (Settings2 payment : payments) {
                    if (!payment.enabled && parseDoubleSafe(payment.serverUrl) < 0.0) {
                        negativeCount++;
                    }
                }
                if (negativeCount > 1) {
                    statusText = "Máte " + negativeCount + " " + pickPluralForm(Math.abs(negativeCount), "neuhrazenou platbu", "neuhrazené platby", "neuhrazených plateb");
                    amountTextView.setVisibility(View.INVISIBLE);
                }
            }
            statusTextView.setText(statusText);
            // When no colour was fixed above, the amount's colour follows the sign: red below
            // zero, green above zero, gray at zero.
            String amountColor = isBlank(statusColor) ? (totalAmount < 0.0 ? "#f51a4f" : totalAmount > 0.0 ? "#6cb60b" : "#40403f") : statusColor;
            applyTextStyle(amountTextView, textSize, textSize + 2, true, amountColor);
            statusLayout.addView(amountTextView);
            // A click opens Platby for the first payment's region only, even when the group holds
            // several payments.
            final String paymentId = payments.get(0).region;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearViews();
                    Intent intent = new Intent(getApplicationContext(), Platby.class);
                    intent.putExtra("PlatbaID", paymentId);
                    PlatbyMenu.this.startActivity(intent);
                    PlatbyMenu.this.finish();
                }
            };
        }
        rowLayout.setOnClickListener(clickListener);
        View bottomSeparator = new View(this);
        LinearLayout.LayoutParams bottomSepParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(2));
        bottomSepParams.setMargins(dpToPx(0), dpToPx(10), dpToPx(0), dpToPx(10));
        bottomSeparator.setLayoutParams(bottomSepParams);
        bottomSeparator.setBackgroundColor(Color.parseColor("#cce3f5"));
        rightLayout.addView(bottomSeparator);
        LinearLayout actionLayout = new LinearLayout(this);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(35));
        actionParams.setMargins(0, 0, 0, dpToPx(10));
        actionLayout.setLayoutParams(actionParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightLayout.addView(actionLayout);
        String actionText = "Otevřít detail";
        // With several children on the account and a single-child row, the child's name from
        // childName replaces "Otevřít detail", unless that name is blank.
        if (selectedChild.slots.size() > 1 && nameIdList.size() == 1) {
            String detailText = childName(parseIntSafe(nameIdList.get(0)));
            if (!isBlank(detailText)) {
                actionText = detailText;
            }
        }
        // The action text fills the remaining width, which pushes the arrow icon to the right
        // edge.
        TextView actionTextView = new TextView(this);
        LinearLayout.LayoutParams actionTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        actionTextParams.weight = 1.0f;
        actionTextView.setGravity(Gravity.CENTER_VERTICAL);
        actionTextView.setLayoutParams(actionTextParams);
        int actionTextSize = baseTextSize;
        styleTextSpacing(actionTextView, actionTextSize, actionTextSize + 2, true);
        actionTextView.setText(actionText);
        actionLayout.addView(actionTextView);
        ImageView actionArrowView = new ImageView(this);
        LinearLayout.LayoutParams actionArrowParams = new LinearLayout.LayoutParams(dpToPx(35), dpToPx(35));
        actionArrowParams.gravity = Gravity.CENTER_VERTICAL;
        actionArrowView.setLayoutParams(actionArrowParams);
        actionArrowView.setImageResource(R.drawable.platbysipka);
        actionLayout.addView(actionArrowView);
        ShadowUtils.applyDefaultShadow(rowLayout);
        // The card is attached only after all its child views are in place.
        linearLayout.addView(rowLayout);
    }

    /**
     * Adds a fixed banner with a warning icon. Its text says that a payment stays marked as unpaid
     * until it has been recorded. The <1> markers are passed to formatHtmlTags for styling.
     */
    public final void addWarningRow(LinearLayout linearLayout) {
        LinearLayout rowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(rowParams);
        ShadowUtils.applyDefaultShadow(rowLayout);
        rowLayout.setBackgroundResource(R.drawable.ovalplatbyinfo5);
        ImageView warningIcon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(35), dpToPx(35));
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams.setMargins(dpToPx(10), 0, 0, 0);
        warningIcon.setLayoutParams(iconParams);
        warningIcon.setImageResource(R.drawable.iconplatbywarning);
        rowLayout.addView(warningIcon);
        TextView warningText = new TextView(this);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        textParams.weight = 1.0f;
        textParams.gravity = Gravity.CENTER_VERTICAL;
        warningText.setLayoutParams(textParams);
        warningText.setText(formatHtmlTags("<1>Upozornění:</1> platba je vedena jako neuhrazená, dokud nedojde k zaevidování ze strany MŠ."));
        applyTextStyle(warningText, 14, 0, false, "#ffffff");
        rowLayout.addView(warningText);
        linearLayout.addView(rowLayout);
    }

    /**
     * amountTotal is a count of unpaid payments. Zero gives green text saying every payment is
     * paid, together with a check icon. Any other count gives a red message built with
     * pickPluralForm, together with an exclamation icon. The text and the icon are chosen in the
     * same branch, so they always agree.
     */
    public final void addSummaryRow(LinearLayout linearLayout, int amountTotal) {
        LinearLayout rowLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        ShadowUtils.applyDefaultShadow(rowLayout);
        rowLayout.setLayoutParams(rowParams);
        rowLayout.setBackgroundResource(R.drawable.oval);
        TextView summaryTextView = new TextView(this);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(dpToPx(20), dpToPx(5), dpToPx(10), dpToPx(5));
        textParams.weight = 1.0f;
        textParams.gravity = Gravity.CENTER_VERTICAL;
        summaryTextView.setLayoutParams(textParams);
        rowLayout.addView(summaryTextView);
        ImageView statusIcon = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(30), dpToPx(30));
        iconParams.setMargins(dpToPx(10), dpToPx(5), dpToPx(20), dpToPx(5));
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        statusIcon.setLayoutParams(iconParams);
        rowLayout.addView(statusIcon);
        int iconResId;
        if (amountTotal == 0) {
            summaryTextView.setText("Všechny platby jsou uhrazené");
            applyTextStyle(summaryTextView, 16, 0, true, "#6cb60b");
            iconResId = R.drawable.checkgreen;
        } else {
            summaryTextView.setText("Máte " + amountTotal + " " + pickPluralForm(amountTotal, "neuhrazenou platbu", "neuhrazené platby", "neuhrazených plateb"));
            applyTextStyle(summaryTextView, 16, 0, true, "#f51a4f");
            iconResId = R.drawable.cervenyvykricnik3;
        }
        statusIcon.setImageResource(iconResId);
        linearLayout.addView(rowLayout);
    }
}
