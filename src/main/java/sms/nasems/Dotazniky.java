/*
 * Shows the selected child's questionnaires as a list of cards, filtered by a text box, and lets
 * the user open, resend or delete an answer. buildList() reads the child's current questionnaires
 * and its pending answer entries (oldContacts), sorts the cards into failed, open and answered
 * groups, and rebuilds every view from scratch. filterItems() hides or shows whole cards using the
 * searchable strings buildList() collected for each card. Resending queues a request, stores a
 * pending entry and rebuilds the list. Most state lives in static NasemsUtils fields (current
 * activity, selected child, filter label), so onCreate must set those before anything is built.
 */
package sms.nasems;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import app.model.Conversation;
import app.model.InfoDialog;
import app.model.InfoItem;
import app.model.ItemHolder;
import app.model.MessagePart;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ShadowUtils;

/**
 * The screen keeps four parallel collections (surveys, holders, itemBodies and the child views of
 * the list layout), all filled in the same order by buildList(). The Integer tags on headers and
 * buttons are positions in that shared order.
 */
public class Dotazniky extends AppCompatActivity {

    /**
     * Display order of the cards: failed, then open, then answered. Cleared and refilled on every
     * buildList(), so an index taken from a tag is only valid until the next rebuild.
     */
    public final List<Conversation> surveys = new ArrayList<>();
    public int selectedIndex = -1;
    /**
     * One white body layout per card, in the same order as surveys.
     */
    public List<LinearLayout> itemBodies = new ArrayList<>();
    public LinearLayout itemLayout;
    /**
     * True while the filter box is empty, which matches the clear icon being hidden. filterItems()
     * flips it only when the emptiness actually changes.
     */
    public boolean filterEmpty = true;
    /**
     * Searchable strings per card, in the same order as surveys. filterItems() walks this list
     * rather than the views themselves.
     */
    public List<ItemHolder> holders = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dotazniky);
        NasemsUtils.applyDarkTheme(this);
        // Must be set before the calls below, because the helpers and later callbacks
        // (refreshOnUiThread, the views built with currentActivity) reach this screen through the
        // static field.
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        NasemsUtils.showTitleSafely("DOTAZNÍKY", R.id.activity_dotazniky, "#003F9E");
        NasemsUtils.ignore("Dotazníky");

        // select the child whose id came with the intent
        try {
            // Picks the child whose name equals the "SkolkaID" extra. Any exception is swallowed,
            // and with no match selectedChild keeps whatever value it already had.
            String dataLoad = getIntent().getStringExtra("SkolkaID");
            for (SavedState2 ods : SessionRegistry.states) {
                if (NasemsUtils.isSameNonEmptyText(ods.name, dataLoad)) {
                    NasemsUtils.selectedChild = ods;
                    break;
                }
            }
        } catch (Exception e) {
        }

        ShadowUtils.applyShadow(findViewById(R.id.spinnerlayout),10,0.4,12);
        NasemsUtils.setPaddingDp(findViewById(R.id.textView9), 45, 0, 45, 0);
        NasemsUtils.setTextSizeScaled((TextView)findViewById(R.id.textView9), 14);

        //set params
        NasemsUtils.setMarginsDp(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        NasemsUtils.setSizeDp(findViewById(R.id.textView9), 0, 45);

        NasemsUtils.setSizeDp(findViewById(R.id.imageView2), 45, 45);

        NasemsUtils.setSizeDp(findViewById(R.id.imageView), 45, 45);
        NasemsUtils.setPaddingDp(findViewById(R.id.imageView), 13, 13, 13, 13);

        NasemsUtils.setMarginsDp(findViewById(R.id.scrollviewdotazniky), 0, 10, 0, 0);
        NasemsUtils.setMarginsDp(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);


        // The top-left image leaves to the menu, the same as the back button.
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMenu();
            }
        });

        // With no selected child the screen keeps only its static chrome. No list is built, and
        // neither the filter watcher nor the clear-icon listener is attached.
        if (NasemsUtils.selectedChild == null) {

            return;
        }

        selectedIndex = 0;

        //build
        buildList();

        // The filter text saved by filterItems() in a static field, so a filter typed earlier is
        // still there when this screen is opened again.
        String w = NasemsUtils.label;
        EditText et = (EditText)findViewById(R.id.textView9);
        // Filtering runs after every edit, including edits made by setText() in code, such as the
        // restore below and the clear icon.
        et.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                filterItems();
            }
        });

        // The watcher is attached before this setText(), so restoring the saved text already
        // triggers a filter pass on the freshly built cards.
        if(w!=null&&!w.isEmpty())
        {
            et.setText(w);
            filterItems();
        }

        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only clears when there is text. The resulting empty edit fires the watcher,
                // which hides the icon and shows every card again.
                if(!filterEmpty)
                    ((EditText)findViewById(R.id.textView9)).setText("");

            }
        });

    }


    // rebuilds the list on the UI thread when this screen is the current one
    public void refreshOnUiThread() {
        // Posted to the UI thread because view changes are only allowed there. The check inside
        // runs when the task executes, not when it is posted.
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilds only if this class is still the current screen by simple name, so a
                // late refresh does nothing after the user has moved to another screen.
                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "Dotazniky")) {
                    buildList();
                }
            }
        });
    }


    public void filterItems() {
        EditText editText = (EditText) findViewById(R.id.textView9);
        // The typed text is lowercased and normalized the same way the holder strings were
        // normalized in buildList(), and the match below is a plain substring test.
        String filterText = editText.getText().toString().toLowerCase();
        filterText = NasemsUtils.normalizeText(filterText);
        // Stores the raw text, not the normalized one, so restoring it puts back exactly what the
        // user typed.
        NasemsUtils.label = editText.getText().toString();
        // Toggles the clear icon only on a change between empty and non-empty. For example, typing
        // "a" into an empty box shows it once, further letters do nothing, and deleting back to
        // empty hides it again.
        if(filterText.isEmpty()&&!filterEmpty)
        {
            filterEmpty = true;
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);

        }
        else if(!filterText.isEmpty()&&filterEmpty)
        {
            filterEmpty = false;
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        }

        // A card stays visible if any one of its strings contains the filter. An empty filter
        // shows every card.
        for(ItemHolder itemHolder : holders){
            boolean found = false;
            if (!filterText.isEmpty()) {
                for (String value : itemHolder.items) {
                    if (value.contains(filterText)) {
                        found = true;
                        break;
                    }
                }
            } else
                found = true;

            // GONE rather than INVISIBLE, so hidden cards take no space and the remaining ones
            // close up.
            if (!found)
                itemHolder.container.setVisibility(View.GONE);
            else
                itemHolder.container.setVisibility(View.VISIBLE);
        }
    }


    public void goToMenu()
    {
        ((ImageView)findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 189, 158, 78));
        // menu.class is the destination. The gold tint on the icon marks the tap just before the
        // switch.
        NasemsUtils.switchToPage(menu.class);
    }

    public void buildList() {
        // Marks this section's messages as read each time the list is rebuilt.
        NasemsUtils.markMessagesRead("Dotazníky","Dotazniky");
        LinearLayout ll = (LinearLayout) findViewById(R.id.lineardotazniky);
        // Every collection and view is reset together so that card position, holder position and
        // tag values stay aligned after the rebuild.
        ll.removeAllViews();
        surveys.clear();
        itemLayout = null;
        itemBodies.clear();
        holders.clear();
        //iterate surveys
        List<Conversation> failedList = new ArrayList<>();
        List<Conversation> openList = new ArrayList<>();
        List<Conversation> answeredList = new ArrayList<>();
        for (Conversation survey : NasemsUtils.selectedChild.contacts) {
            // Keeps a questionnaire if it has no deadline or its deadline is not earlier than the
            // current Czech time. Questionnaires past their deadline are left out entirely.
            if (NasemsUtils.isNullDate(survey.lastDate) || !NasemsUtils.isBeforeDate(survey.lastDate, NasemsUtils.getCzechNow())) {

                //take over the failed flag from a pending answer of the same survey
                for (Conversation pending : NasemsUtils.selectedChild.oldContacts) {
                    // A pending entry with the same threadId decides the failed state, so a failed
                    // send moves the card into the first group.
                    if (NasemsUtils.isSameNonEmptyText(survey.threadId, pending.threadId)) {
                        survey.locked = pending.locked;
                        break;
                    }
                }

                // Grouping: locked goes to failed whatever its sending flag is, otherwise sending
                // goes to answered and the rest to open. For example, contacts [A sending, B
                // locked, C plain] display as [B, C, A].
                if (survey.locked)
                    failedList.add(survey);
                else {
                    if (survey.sending) {
                        answeredList.add(survey);
                    } else
                        openList.add(survey);
                }
            }
        }

        // The display order is failed first, then open, then answered. The item index used in tags
        // is a position in this sorted list, not in selectedChild.contacts.
        surveys.addAll(failedList);
        surveys.addAll(openList);
        surveys.addAll(answeredList);

        ScrollView sv = (ScrollView) findViewById(R.id.scrollviewdotazniky);

        // With no cards, the scroll view fills the screen so the info bubble can use the full
        // height.
        if(surveys.size()==0){
            sv.setFillViewport(true);
            NasemsUtils.addInfoBubble(ll,NasemsUtils.formatHtmlTags("Škola ještě nemá\n<2>zveřejněný Dotazník</2>".toUpperCase()));
        }else
            sv.setFillViewport(false);
        if (surveys.size() == 1) {
            selectedIndex = 0;

        }

        // Makes sure the answered-group heading is added at most once per rebuild.
        boolean dep = false;
//iterate all items
        for (int index = 0; index < surveys.size(); index++) {

            Conversation survey = surveys.get(index);
            // Resets the per-card state and copies it back from the matching pending entry. A card
            // with no pending entry ends up not locked and with unread 0, which later selects the
            // plain icon and the normal action button.
            survey.locked = false;
            survey.unread = 0;
            for (Conversation pending : NasemsUtils.selectedChild.oldContacts) {
                if (NasemsUtils.isSameNonEmptyText(survey.threadId,pending.threadId)) {
                    survey.unread = pending.unread;
                    survey.locked = pending.locked;
                    break;
                }
            }

//base

            LinearLayout itemRoot = new LinearLayout(this);
            itemRoot.setOrientation(LinearLayout.VERTICAL);


            // Add searchable data for this item
            ItemHolder itemHolder = new ItemHolder();
            // The holder keeps the card's root view and all of its searchable text: the subject,
            // plus each part's address, attachments and label, each normalized for matching.
            itemHolder.container = itemRoot;
            itemHolder.items.add(NasemsUtils.normalizeText(survey.subject));
            for(MessagePart st : survey.parts) {
                itemHolder.items.add(NasemsUtils.normalizeText(st.address));
                for(String s : st.attachments) {
                    itemHolder.items.add(NasemsUtils.normalizeText(s));
                }

                itemHolder.items.add(NasemsUtils.normalizeText(st.label));

            }
            // Added before any view of this card, so holder i belongs to surveys.get(i).
            holders.add(itemHolder);


            // The heading goes before the first card whose sending flag is set. Answered cards
            // come last, so this normally marks the start of that group, but a failed card that
            // also has sending set would bring it up earlier.
            if (survey.sending && !dep) {
                dep = true;
                TextView tv = new TextView(this);
                LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lpt.setMargins(NasemsUtils.dpToPx(10), 0, 0, NasemsUtils.dpToPx(10));
                tv.setLayoutParams(lpt);
                NasemsUtils.applyTextStyle(tv,16,0,true,"#c89235");
                tv.setText("Zodpovězené dotazníky");
                ll.addView(tv);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10));
            itemRoot.setLayoutParams(lp);


//outer header

            //name
            LinearLayout headerLayout = new LinearLayout(this);
            headerLayout.setOrientation(LinearLayout.HORIZONTAL);


            //left image
            if (survey.locked) {
                // Left icon priority: failed send shows a red mark, a pending send (non-zero
                // unread) shows a spinner, and otherwise the round questionnaire icon appears, in
                // its answered variant when sending is set.
                ImageView icon = new ImageView(this);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(30), NasemsUtils.dpToPx(30));
                ip.setMargins(NasemsUtils.dpToPx(15), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(15), NasemsUtils.dpToPx(20));
                icon.setImageResource(R.drawable.cervenyvykricnik2);
                icon.setLayoutParams(ip);
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                headerLayout.addView(icon);
            } else if (survey.unread != 0) {
                ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                Drawable customDrawable = getResources().getDrawable(R.drawable.progressdotazniky);

                // The custom spinner drawable takes over the bounds of the default one, so it is
                // drawn at the same size as the drawable it replaces.
                Rect oldBounds = progress.getIndeterminateDrawable().getBounds();

                progress.setIndeterminateDrawable(customDrawable);

                progress.getIndeterminateDrawable().setBounds(oldBounds);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(30), NasemsUtils.dpToPx(30));
                params.gravity = Gravity.CENTER;
                params.setMargins(NasemsUtils.dpToPx(17.5f), NasemsUtils.dpToPx(17.5f), NasemsUtils.dpToPx(17.5f), NasemsUtils.dpToPx(17.5f));
                progress.setLayoutParams(params);

                headerLayout.addView(progress);
            } else {
                int margin = 10;

                ImageView icon2 = new ImageView(this);
                LinearLayout.LayoutParams ip2 = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
                ip2.setMargins(NasemsUtils.dpToPx(margin), NasemsUtils.dpToPx(margin), NasemsUtils.dpToPx(margin), NasemsUtils.dpToPx(margin));

                // The answered and unanswered variants differ only by this drawable.
                int mrk = survey.sending ? R.drawable.icondotaznikroundodpovezeno : R.drawable.icondotaznikround;

                icon2.setImageResource(mrk);
                icon2.setLayoutParams(ip2);
                icon2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                headerLayout.addView(icon2);
            }

            LinearLayout.LayoutParams baseparm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLayout.setLayoutParams(baseparm);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((LinearLayout.LayoutParams.MATCH_PARENT), LinearLayout.LayoutParams.WRAP_CONTENT);
            p.weight = 1.0f;
            p.gravity = Gravity.CENTER_VERTICAL;

            // Single line with an ellipsis, so long subjects are cut off in the header. The body
            // text below can repeat them.
            TextView nm = new TextView(this);
            nm.setText(survey.subject);
            nm.setPadding(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(10));
            nm.setLayoutParams(p);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            nm.setMaxLines(1);
            headerLayout.addView(nm);
            NasemsUtils.styleTextBoldFlag(nm,true);


            // The header tag is the card's position in surveys.
            headerLayout.setTag(index);
            itemRoot.addView(headerLayout);

            headerLayout.setBackgroundResource(R.drawable.ovalt);

            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setBackgroundColor(Color.WHITE);

            LinearLayout.LayoutParams bodyparm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bodyparm.setMargins(NasemsUtils.dpToPx(0), 0, NasemsUtils.dpToPx(0), 0);


            body.setBackgroundResource(R.drawable.ovalbottomakce);
            body.setLayoutParams(bodyparm);

//body
//text
            TextView descriptionView = new TextView(this);



            LinearLayout.LayoutParams ltt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ltt.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5));


            descriptionView.setLineSpacing(10, 1f);
            descriptionView.setLayoutParams(ltt);

            NasemsUtils.styleTextBoldFlag(descriptionView,true);
            body.addView(descriptionView);

            //line
            ImageView line = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams lnparm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lnparm.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5));
            line.setLayoutParams(lnparm);
            line.setBackgroundResource(R.drawable.dottedlinegrayh);
            line.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            body.addView(line);

            ImageView fl = line;

            // Deferred with post() so it runs after the header text has been laid out, since
            // fitsInView(nm) depends on the measured view.
            descriptionView.post(new Runnable() {
                @Override
                public void run() {

                    String htmlString = "";

                    // The body repeats the subject, read as HTML, only when fitsInView(nm) returns
                    // true. Otherwise the text stays empty.
                    if (NasemsUtils.fitsInView(nm)) {
                        htmlString = survey.subject;
                    }
                    Spanned htmll = Html.fromHtml(htmlString);
                    descriptionView.setText(htmll);


                    // An empty description hides both the text and the dotted line under it, so no
                    // blank gap is left.
                    if(NasemsUtils.isBlank(htmlString))
                    {
                        descriptionView.setVisibility(View.GONE);
                        fl.setVisibility(View.GONE);
                    }
                }
            });


            //info
            List<InfoItem> result = new ArrayList<>();
            // Deadline row, with the date formatted as day.month.year without leading zeros.
            if (survey.lastDate != null) {
                ImageView clock = new ImageView(this);
                clock.setImageResource(R.drawable.iconplatby5);
                LinearLayout.LayoutParams clp;

                clp = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(20));
                clp.setMargins(0, NasemsUtils.dpToPx(2), NasemsUtils.dpToPx(5), 0);
                clock.setColorFilter(Color.parseColor("#c89235"));
                clock.setLayoutParams(clp);

                result.add(new InfoItem("vyplnit do:",NasemsUtils.formatDate(survey.lastDate, "d.M.yyyy"), 50,clock));
            }

            // Question-count row, showing the number of parts as text.
            if (survey.parts != null) {
                ImageView clock = new ImageView(this);
                clock.setImageResource(R.drawable.icondotaznik2);
                LinearLayout.LayoutParams clp;

                clp = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(20));
                clp.setMargins(0, NasemsUtils.dpToPx(2), NasemsUtils.dpToPx(5), 0);
                clock.setLayoutParams(clp);

                result.add(new InfoItem("počet dotazů:",survey.parts.size() + "", 50,clock));

            }

            //line
            ImageView line22 = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams lnparm22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lnparm22.setMargins(NasemsUtils.dpToPx(20), 0, NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5));
            line22.setLayoutParams(lnparm22);
            line22.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
            line22.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            body.addView(line22);


            // Lays out the collected info rows inside the body, after the dotted separator.
            InfoItem.buildLayout(body,
                    result,
                    "#ddc78b",
                    false
            );


            //bottom

            LinearLayout l11 = new LinearLayout(this);

            LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp3.setMargins(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10));
            l11.setPadding(0, NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10));
            l11.setLayoutParams(lp3);
            l11.setOrientation(LinearLayout.VERTICAL);

            ImageView stateimg = new ImageView(this);
            LinearLayout.LayoutParams lp5;
            lp5 = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(20));
            lp5.gravity = Gravity.CENTER_HORIZONTAL;
            stateimg.setLayoutParams(lp5);
            l11.addView(stateimg);

            TextView status = new TextView(this);
            LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp6.gravity = Gravity.CENTER_HORIZONTAL;
            status.setLayoutParams(lp6);


            l11.addView(status);

            TextView s2 = new TextView(this);
            LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp7.gravity = Gravity.CENTER_HORIZONTAL;
            s2.setLayoutParams(lp7);
            l11.addView(s2);

            body.addView(l11);


            GradientDrawable gd;

            // The status box is green with a completion message when sending is set, and amber
            // with an unfilled marker otherwise. gd is set in both branches before it is applied.
            if (survey.sending) {

                int strokeWidth = NasemsUtils.dpToPx(1);

                stateimg.setImageResource(R.drawable.omluvenkystavgreen);
                stateimg.setBackgroundResource(R.drawable.ovalomluvenkygreen2);
                stateimg.setColorFilter(Color.argb(255, 255, 255, 255));
                s2.setText("Vše je v pořádku, děkujeme!");
                status.setText("DOTAZNÍK JE VYPLNĚN:");
                NasemsUtils.applyTextStyle(status,14,0,true,"#3e8f2d");
                NasemsUtils.styleTextSpacing(s2,12,0,false);
                gd = new GradientDrawable();
                gd.setColor(Color.parseColor("#f3faef"));
                gd.setCornerRadius(NasemsUtils.dpToPx(12));
                gd.setStroke(strokeWidth, Color.parseColor("#cfe8c4"));
            } else {


                int strokeWidth = NasemsUtils.dpToPx(1);

                stateimg.setImageResource(R.drawable.icondotaznik1);
                String stateText = "NEVYPLNĚNO";

                s2.setText(stateText);
                status.setText("stav:");
                NasemsUtils.applyTextStyle(status,14,0,true,"#ddc78b");
                NasemsUtils.styleTextSpacing(s2,14,0,true);
                //create the background drawable
                gd = new GradientDrawable();
                gd.setColor(Color.parseColor("#fffaf0"));
                gd.setCornerRadius(NasemsUtils.dpToPx(12));
                gd.setStroke(strokeWidth, Color.parseColor("#efe3c4"));
            }
            l11.setBackground(gd);

            // A failed send with at least one question gets a warning row and the delete and
            // resend buttons. Pending sends and the normal open button are handled by the later
            // branches, so a card gets at most one of these action areas.
            if (survey.locked && survey.parts.size() > 0) {
                ImageView line2 = new ImageView(NasemsUtils.currentActivity);
                LinearLayout.LayoutParams lnparm2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lnparm2.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5));
                line2.setLayoutParams(lnparm2);
                line2.setBackgroundResource(R.drawable.dottedlinegrayh);
                line2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                body.addView(line2);

                LinearLayout failLayout = new LinearLayout(this);
                failLayout.setOrientation(LinearLayout.HORIZONTAL);


                // Set layout parameters (e.g., margins)
                ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(10));
                failLayout.setLayoutParams(layoutParams);

                ImageView fail1 = new ImageView(this);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(30), NasemsUtils.dpToPx(30));
                lp1.gravity = Gravity.CENTER;
                lp1.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), 0);
                fail1.setLayoutParams(lp1);
                fail1.setImageResource(R.drawable.cervenyvykricnik);
                failLayout.addView(fail1);

                TextView couldnt = new TextView(this);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tp.weight = 1.0f;
                couldnt.setMinHeight(NasemsUtils.dpToPx(30));
                couldnt.setLayoutParams(tp);
                couldnt.setGravity(Gravity.CENTER);
                couldnt.setText("ODPOVĚĎ SE NEPODAŘILO ODESLAT");
                NasemsUtils.styleTextBoldColor(couldnt,true,"#f58a54");
                failLayout.addView(couldnt);

                ImageView fail2 = new ImageView(this);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(30), NasemsUtils.dpToPx(30));
                lp2.gravity = Gravity.CENTER;
                lp2.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), 0);
                fail2.setLayoutParams(lp2);
                fail2.setImageResource(R.drawable.cervenyvykricnik);
                failLayout.addView(fail2);

                body.addView(failLayout);


                LinearLayout fl4 = new LinearLayout(this);
                fl4.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams paramfl4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                fl4.setLayoutParams(paramfl4);
                body.addView(fl4);

                //elements
                TextView deleteButton = new TextView(this);
                deleteButton.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
                par.setMargins(NasemsUtils.dpToPx(10),0,0,NasemsUtils.dpToPx(10));
                deleteButton.setLayoutParams(par);
                par.weight  =1;
                // Tag is the position in surveys. The click handlers below use the captured survey
                // directly instead of the tag.
                deleteButton.setTag(index);
                deleteButton.setText("SMAZAT");
                NasemsUtils.styleTextBoldColor(deleteButton,true,"#404040");
                fl4.addView(deleteButton);

                TextView resendButton = new TextView(this);
                resendButton.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
                par2.setMargins(0,0,NasemsUtils.dpToPx(10),NasemsUtils.dpToPx(10));
                resendButton.setLayoutParams(par2);
                par2.weight  =1;
                resendButton.setTag(index);
                resendButton.setText("ODESLAT");
                NasemsUtils.styleTextBoldColor(resendButton,true,"#ffffff");
                fl4.addView(resendButton);

                deleteButton.setBackgroundResource(R.drawable.ovallightgreyleft);
                resendButton.setBackgroundResource(R.drawable.ovaldarkgreyright);


                // The delete work is in the overridden onCancel of the confirmation dialog, not in
                // this click handler.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //confirm
                        InfoDialog infoDialog = new InfoDialog("Přejete si vymazat neodeslanou odpověď na Dotazník?",
                                new Object[]{"Zrušit odpověď",
                                "#ffffff",
                                R.drawable.ovaltopdotazniky,
                                "NE",
                                "#ffffff",
                                R.drawable.ovalbottomdarkgreyleft,
                                "ANO",
                                "#ffffff",
                                R.drawable.ovalbottomgreenright}) {
                            @Override
                            public void onCancel() {
                                // Wipes the local answers: text labels become empty and every
                                // choice flag is cleared, while the list sizes stay the same.
                                for (MessagePart satasa : survey.parts) {
                                    satasa.label = "";
                                    for (int i = 0; i < satasa.flags.size(); i++) {
                                        satasa.flags.set(i, false);
                                    }
                                }

                                // Walks backwards so removing an entry does not shift the indices
                                // still to be visited. Every pending entry with this threadId is
                                // removed, duplicates included.
                                for (int i = NasemsUtils.selectedChild.oldContacts.size() - 1; i >= 0; i--) {
                                    if (NasemsUtils.isSameNonEmptyText(NasemsUtils.selectedChild.oldContacts.get(i).threadId, survey.threadId)) {
                                        NasemsUtils.selectedChild.oldContacts.remove(i);
                                    }
                                }
                                // After the rebuild, no pending entry matches this card, so it
                                // drops out of the failed group.
                                buildList();
                            }
                        };

                        infoDialog.show();
                    }
                });


                // The resend work is in the overridden onCancel of the confirmation dialog.
                resendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //confirm
                        InfoDialog infoDialog = new InfoDialog("Přejete si znovu odeslat odpověď na Dotazník?",
                                new Object[]{"Odeslat odpověď",
                                "#ffffff",
                                R.drawable.ovaltopdotazniky,
                                "NE",
                                "#ffffff",
                                R.drawable.ovalbottomdarkgreyleft,
                                "ANO",
                                "#ffffff",
                                R.drawable.ovalbottomgreenright}) {
                            @Override
                            public void onCancel() {

                                // Old pending entries for this questionnaire are dropped first, so
                                // only the new one added below matches on the next rebuild.
                                for (int i = NasemsUtils.selectedChild.oldContacts.size() - 1; i >= 0; i--) {
                                    if (NasemsUtils.isSameNonEmptyText(NasemsUtils.selectedChild.oldContacts.get(i).threadId, survey.threadId)) {
                                        NasemsUtils.selectedChild.oldContacts.remove(i);
                                    }
                                }


                                //reset id
                                survey.unread = NasemsUtils.generateUniqueId();


                                // The payload has one section per part: the part body, then "{;}",
                                // then the answer, with sections joined by "{E}". Example: a
                                // single-choice part "Q1" with flags [false, true] and a
                                // multiple-choice part "Q2" with flags [true, false, true] produce
                                // "Q1{;}2{E}Q2{;}1{*}3".
                                Conversation nw = new Conversation();
                                String u = "";
                                for (int j = 0; j < survey.parts.size(); j++) {
                                    MessagePart ano = survey.parts.get(j);

                                    u += ano.body + "{;}";

                                    // 0 = text answer, 1 = single choice, 2 = multiple choice
                                    if (ano.kind == 0) {
                                        // Kind 0 (text answer) sends the label with its markup
                                        // stripped.
                                        u += NasemsUtils.stripMarkup(ano.label);
                                    } else if (ano.kind == 1) {
                                        // Kind 1 sends the 1-based index of the first set flag
                                        // only. With no flag set, nothing follows "{;}".
                                        for (int i = 0; i < ano.flags.size(); i++) {
                                            if (ano.flags.get(i)) {
                                                u += (i + 1);
                                                break;
                                            }
                                        }
                                    } else if (ano.kind == 2) {
                                        boolean add = false;
                                        for (int i = 0; i < ano.flags.size(); i++) {
                                            if (ano.flags.get(i)) {
                                                add = true;

                                                // Kind 2 appends each set flag's 1-based index
                                                // followed by "{*}".
                                                u += (i + 1) + "{*}";
                                            }
                                        }
                                        // Only cuts the trailing "{*}" if one was written. Without
                                        // this guard, a part with no choices set would lose the
                                        // "{;}" after its body.
                                        if (add) {
                                            u = u.substring(0, u.length() - 3);
                                        }
                                    }


                                    // No separator after the last part.
                                    if (j + 1 < survey.parts.size())
                                        u += "{E}";

                                }


                                // Queued under the new id from generateUniqueId(). Fields are
                                // separated by "{|}": the action name, child name, threadId, a "1"
                                // or "0" starred flag, and the answer payload.
                                NasemsUtils.queueSimpleRequest("dotaznik_odpovedet" + "{|}" + NasemsUtils.selectedChild.name + "{|}" + survey.threadId + "{|}" + (survey.starred ? "1" : "0") + "{|}" + u, survey.unread);

                                nw.sending = survey.sending;
                                nw.starred = survey.starred;
                                nw.lastDate = survey.lastDate;
                                nw.threadId = survey.threadId;
                                nw.subject = survey.subject;
                                // addAll copies the references, so the pending entry shares the
                                // same MessagePart objects as the survey.
                                nw.parts.addAll(survey.parts);
                                nw.details = survey.details;
                                nw.unread = survey.unread;

                                // The new pending entry carries the non-zero unread id, so the
                                // next rebuild shows this card with the spinner and the sending
                                // button.
                                NasemsUtils.selectedChild.oldContacts.add(nw);


                                // Reloads data before the rebuild so the list reflects the newly
                                // queued request.
                                NasemsUtils.reloadData();

                                buildList();

                            }
                        };
                        infoDialog.show();

                    }
                });


            } else if (survey.unread != 0) {

                // Shown while the answer is pending (unread non-zero). It gets no click handler
                // and only marks the sending state.
                Button button = new Button(this);

                LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parm.setMargins(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10));
                button.setText("ODESÍLÁ SE");
                button.setTag(index);
                NasemsUtils.styleTextBoldColor(button,true,"#404040");


                button.setBackgroundResource(R.drawable.ovallightgrey);
                button.setLayoutParams(parm);
                body.addView(button);
            } else if (survey.parts.size() > 0) {

                Button button = new Button(this);

                LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parm.setMargins(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10));
                String buttonText;

                // The same button opens the questionnaire in both cases. Only the label changes,
                // depending on whether it is already answered.
                buttonText = survey.sending ? "ZOBRAZIT DOTAZNÍK" : "VYPLNIT DOTAZNÍK";

                button.setText(buttonText);
                button.setTag(index);
                NasemsUtils.styleTextBoldColor(button,true,"#ffffff");

                button.setBackgroundResource(R.drawable.ovalgreydark);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // indexOf only finds the survey if it is still in selectedChild.contacts,
                        // and the index is passed as a string extra.
                        Intent intent = new Intent(getApplicationContext(), DotaznikyOdpovedNew.class);
                        // The tag is the item's position in the sorted list; the answer screen
                        // reads selectedChild.contacts, so the survey's position there is passed.
                        intent.putExtra("Dotaznik", "" + NasemsUtils.selectedChild.contacts.indexOf(surveys.get((Integer) view.getTag())));
                        // The views are cleared and this screen is finished, so the answer screen
                        // replaces it rather than stacking on top.
                        NasemsUtils.clearViews();
                        startActivity(intent);
                        finish();
                    }
                });
                button.setLayoutParams(parm);
                body.addView(button);
            }


            // The body goes under the header, and the card goes into the list in the same order as
            // surveys and holders.
            itemRoot.addView(body);

            itemBodies.add(body);
            ll.addView(itemRoot);

        }
    }


    @Override
    public void onBackPressed() {
        // Back always goes to the menu instead of the default back behaviour.
        goToMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Upload is started each time the screen leaves the foreground.
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause dotazniky");

    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy dotazniky");
        NasemsUtils.startUpload(0);
        // The menu-open flag is cleared before the superclass tears the activity down.
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }
}
