/*
 * Shows the selected child's message threads as a searchable list of styled cards. onCreate picks
 * the child state named by the launch intent, sets up the header and buttons, then calls
 * rebuildList. rebuildList sorts the child's two thread lists, draws one card per thread and
 * records each card's searchable text in rows. filterRows then hides the cards that do not match
 * the search box text. The screen shares static state with NasemsUtils: the current activity, the
 * saved search text and the saved scroll offset. That state lets a refresh or a return visit
 * restore the same view.
 */
package sms.nasems;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.model.InfoDialog;
import app.model.ItemHolder;
import app.model.MessageItem;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ShadowLayout;
import app.model.ShadowUtils;
import app.model.ThreadGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class Zpravy extends AppCompatActivity {
    /**
     * True while the clear icon (imageView) is set invisible. filterRows compares it with the
     * query so that setVisibility is called only when the state actually flips. It starts true, so
     * an empty first query changes nothing.
     */
    public boolean iconHidden = true;
    /**
     * One holder per card, in the order rebuildList adds the cards. Each holds the card's
     * container and its normalized search strings, and filterRows walks this list.
     */
    public List<ItemHolder> rows = new ArrayList<>();


    public List<ImageView> rowIcons = new ArrayList<>();

    /**
     * Can be called from any thread, because the work is posted to the UI thread. It rebuilds only
     * when NasemsUtils.currentActivity is a Zpravy screen. filterRows runs after rebuildList
     * because the new cards are all visible and must be filtered again against the current query.
     */
    public void refreshIfActive()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(),"Zpravy")) {
                    rebuildList();
                    filterRows();
                }
            }
        });
    }

    /**
     * Reads the search box, lowercases and normalizes the text, and saves the raw text in
     * NasemsUtils.caption so onCreate can restore it later. A card stays visible if any of its
     * strings contains the query as a substring. For example, the query "ab" matches the item
     * "xaby". An empty query shows every card.
     */
    public void filterRows() {
        EditText edittext = ((EditText)findViewById(R.id.spinner5));
        String searchQuery = edittext.getText().toString().toLowerCase();
        searchQuery = NasemsUtils.normalizeText(searchQuery);
        NasemsUtils.caption = edittext.getText().toString();

        // The clear icon is visible only while there is a query. Clicking it empties the box, and
        // the text watcher then calls this method again.
        if (searchQuery.isEmpty() && !iconHidden) {
            iconHidden = true;
            findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
        } else if (!searchQuery.isEmpty() && iconHidden) {
            iconHidden = false;
            findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        }

        for (ItemHolder row : rows) {
            boolean matchFound = false;

            // If search query is empty, show all rows
            if (searchQuery.isEmpty()) {
                row.container.setVisibility(View.VISIBLE);
                continue;
            }

            for (String item : row.items) {
                NasemsUtils.logDebug(item + " vs  " + searchQuery);
                // Items are only normalized, in rebuildList, while the query is lowercased as
                // well. A match therefore also depends on the case that normalizeText leaves in
                // the items.
                if (item.contains(searchQuery)) {
                    matchFound = true;
                    break;
                }
            }

            if (matchFound) {
                row.container.setVisibility(View.VISIBLE);
            } else {
                row.container.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the text of the last message in the group. If the group has no messages, it uses the
     * group's folder instead. If the chosen text is empty, it falls back to
     * NasemsUtils.getFullName(). The result is used both for the second line of the card and as a
     * search item.
     */
    public String lastMessageText(ThreadGroup group)
    {
        String postbody;
        if (group.items.size() > 0)
        {
            postbody = group.items.get(group.items.size()-1).text;
        } else
        {
            postbody = group.folder;
        }
        if (postbody.isEmpty()) return NasemsUtils.getFullName();
        return postbody;
    }

    /**
     * Tints the menu icon as press feedback, then switches to the menu page. The back button goes
     * through the same path, so Back never simply closes this screen.
     */
    public void openMenu()
    {
        ((ImageView)findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 34, 78, 89));

        NasemsUtils.switchToPage(menu.class);
    }

    @Override
    public void onBackPressed() {
        openMenu();
    }

    /**
     * Lists bookmarks before links. Each part is sorted on its own, so a link never appears above
     * a bookmark whatever its date. The layout and rows are cleared first, so the method can be
     * called again to redraw from the current data.
     */
    public void rebuildList()
    {
        List<ThreadGroup> groups = new ArrayList<>();
        List<ThreadGroup> groups1 = new ArrayList<>();
        List<ThreadGroup> groups2 = new ArrayList<>();

        for (int i = 0; i < NasemsUtils.selectedChild.bookmarks.size(); i++)
        {
            ThreadGroup group = NasemsUtils.selectedChild.bookmarks.get(i);
            // version is set to the group's index in the child's original list, before the sort
            // changes the order.
            group.version = i;
            groups1.add(group);
        }

        for (int i = 0; i < NasemsUtils.selectedChild.links.size(); i++)
        {
            ThreadGroup group = NasemsUtils.selectedChild.links.get(i);
            group.version = i;
            groups2.add(group);
        }

        try {
            // The comparator compares o2's date with o12's date. This sorts in reverse of
            // firstDate's natural order. If that order is chronological, newer threads come first.
            Collections.sort(groups1, new Comparator<ThreadGroup>() {
                @Override
                public int compare(ThreadGroup o12, ThreadGroup o2) {
                    return o2.firstDate.compareTo(o12.firstDate);
                }
            });
        } catch (Exception e)
        {
        }

        try {
            Collections.sort(groups2, new Comparator<ThreadGroup>() {
                @Override
                public int compare(ThreadGroup o12, ThreadGroup o2) {
                    return o2.firstDate.compareTo(o12.firstDate);
                }
            });
        } catch (Exception e)
        {
        }

        groups.addAll(groups1);
        groups.addAll(groups2);

        LinearLayout omluvenkalayout = (LinearLayout) findViewById(R.id.layout4);
        omluvenkalayout.removeAllViews();
        rowIcons.clear();

        rows.clear();

        ScrollView scrollomluvenky = (ScrollView) findViewById(R.id.scrollomluvenky);
        // With no groups, the scroll view fills the viewport so the empty-state bubble can use the
        // full height. With groups, normal wrapping is restored.
        if (groups.size() == 0) {
            scrollomluvenky.setFillViewport(true);
            NasemsUtils.addInfoBubble(omluvenkalayout, NasemsUtils.formatHtmlTags("zatím nemáte\n<2>žádné zprávy</2>".toUpperCase()));
        } else {
            scrollomluvenky.setFillViewport(false);
        }
        for (int i = 0; i < groups.size(); i++)
        {
            ThreadGroup group = groups.get(i);
            ShadowLayout omluvenkalayout0 = new ShadowLayout(this);
            omluvenkalayout0.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams omluvyllp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            omluvyllp0.setMargins(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(0), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10));
            omluvenkalayout0.setLayoutParams(omluvyllp0);

            LinearLayout omluvenkalayout2 = new LinearLayout(this);
            omluvenkalayout2.setOrientation(LinearLayout.HORIZONTAL);
            omluvyllp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            omluvenkalayout2.setLayoutParams(omluvyllp0);
            omluvenkalayout0.addView(omluvenkalayout2);

            // Search items, in order: recipient, reference, last message text, sender, then the
            // text of every message. The last message therefore also appears among the message
            // texts.
            ItemHolder newRow = new ItemHolder();
            newRow.container = omluvenkalayout0;
            newRow.items.add(NasemsUtils.normalizeText(group.recipient));
            newRow.items.add(NasemsUtils.normalizeText(group.reference));
            newRow.items.add(NasemsUtils.normalizeText(lastMessageText(group)));
            newRow.items.add(NasemsUtils.normalizeText(group.sender));
            for (MessageItem item : group.items) {
                newRow.items.add(NasemsUtils.normalizeText(item.text));
            }
            rows.add(newRow);


            // local is set by a hidden group or by a locked entry in the child's marks with the
            // same conversation id. read is set by a non-zero count or by an unlocked matching
            // mark. local wins, so a thread shows at most one status indicator: the red icon, or
            // else the spinner.
            boolean local = false;
            boolean read = false;
            if (group.hidden) local = true;
            if (group.count > 0) read = true;

            for (MessageItem mj : NasemsUtils.selectedChild.marks) {
                if (NasemsUtils.isSameNonEmptyText(mj.conversationId, group.groupName)) {
                    if (mj.locked) {
                        local = true;
                    } else {
                        read = true;
                    }
                }
            }
            if (local) {
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams ipm = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(25), NasemsUtils.dpToPx(25));
                ipm.setMargins(NasemsUtils.dpToPx(10), 0, 0, 0);
                ipm.gravity = Gravity.CENTER_VERTICAL;
                imageView.setLayoutParams(ipm);
                imageView.setImageResource(R.drawable.cervenyvykricnik2);

                omluvenkalayout2.addView(imageView);
            } else if (read) {
                ProgressBar mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                Drawable draw = ContextCompat.getDrawable(getApplicationContext(), R.drawable.progresszpravy);
                // The bounds of the default indeterminate drawable are captured before the swap
                // and then applied to the replacement, so the custom drawable draws in the same
                // area.
                Rect bounds = mProgressBar.getIndeterminateDrawable().getBounds();
                mProgressBar.setIndeterminateDrawable(draw);
                mProgressBar.getIndeterminateDrawable().setBounds(bounds);
                LinearLayout.LayoutParams ipm = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(25), NasemsUtils.dpToPx(25));
                ipm.setMargins(NasemsUtils.dpToPx(10), 0, 0, 0);
                ipm.gravity = Gravity.CENTER_VERTICAL;
                mProgressBar.setLayoutParams(ipm);
                omluvenkalayout2.addView(mProgressBar);
            }

            LinearLayout omluvenkalayout3;
            omluvenkalayout3 = new LinearLayout(this);
            omluvenkalayout3.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams prasek = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The text column sits 10dp from an indicator when one is present, otherwise 20dp from
            // the card edge. Its weight of 1 lets it take the width the date column leaves, so
            // long text is cut with an ellipsis.
            prasek.setMargins(NasemsUtils.dpToPx(local || read ? 10 : 20), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5));
            prasek.weight = 1.0f;
            prasek.gravity = Gravity.CENTER;
            omluvenkalayout3.setLayoutParams(prasek);

            LinearLayout.LayoutParams prasek2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            final TextView textViewA = new TextView(this);
            String print = group.recipient;
            textViewA.setText(print);
            textViewA.setLayoutParams(prasek2);
            textViewA.setEllipsize(TextUtils.TruncateAt.END);
            textViewA.setMaxLines(1);
            omluvenkalayout3.addView(textViewA);

            final TextView textViewD = new TextView(this);
            textViewD.setText(lastMessageText(group));
            textViewD.setLayoutParams(prasek2);
            textViewD.setEllipsize(TextUtils.TruncateAt.END);
            textViewD.setMaxLines(1);
            omluvenkalayout3.addView(textViewD);

            omluvenkalayout2.addView(omluvenkalayout3);

            omluvenkalayout3 = new LinearLayout(this);
            omluvenkalayout3.setOrientation(LinearLayout.VERTICAL);
            prasek = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            prasek.setMargins(0, NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(5));
            prasek.gravity = Gravity.CENTER;
            prasek.weight = 0;
            omluvenkalayout3.setLayoutParams(prasek);

            prasek2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            final TextView textViewB = new TextView(this);
            textViewB.setText(NasemsUtils.formatTime(group.firstDate));
            textViewB.setLayoutParams(prasek2);
            // Gravity value 5 is Gravity.RIGHT, so both date lines are right-aligned in the
            // weight-0 column.
            textViewB.setGravity(5);
            omluvenkalayout3.addView(textViewB);

            final TextView textViewC = new TextView(this);
            textViewC.setText(NasemsUtils.formatRelativeDate(group.firstDate));
            textViewC.setGravity(5);
            prasek2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textViewC.setLayoutParams(prasek2);
            omluvenkalayout3.addView(textViewC);

            omluvenkalayout2.addView(omluvenkalayout3);

            //IKONA NA KONCI
            LinearLayout omluvenkalayout5;
            omluvenkalayout5 = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams4000 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            omluvenkalayout5.setLayoutParams(layoutParams4000);

            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams ipm = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(16), NasemsUtils.dpToPx(16));
            ipm.setMargins(NasemsUtils.dpToPx(0), 0, NasemsUtils.dpToPx(10), 0);
            ipm.gravity = Gravity.CENTER;
            imageView.setLayoutParams(ipm);

            omluvenkalayout5.addView(imageView);
            omluvenkalayout2.addView(omluvenkalayout5);
            //KONEC IKONA NA KONCI

            if (group.countMatching() > 0) {
                omluvenkalayout2.setBackgroundResource(R.drawable.ovalzpravy);
                NasemsUtils.styleTextBoldColor(textViewA, true, "#ffffff");
                NasemsUtils.applyTextStyle(textViewB, NasemsUtils.baseTextSize-2, 0, false, "#ffffff");
                NasemsUtils.applyTextStyle(textViewC, NasemsUtils.baseTextSize-2, 0, false, "#ffffff");
                NasemsUtils.styleTextWithColor(textViewD, "#ffffff");
                imageView.setImageResource(R.drawable.dropdownright);
                imageView.setColorFilter(Color.parseColor("#ffffff"));
            } else {
                NasemsUtils.styleTextBoldColor(textViewA, true, "#224e57");
                NasemsUtils.applyTextStyle(textViewB, NasemsUtils.baseTextSize-2, 0, false, "#4e7179");
                NasemsUtils.applyTextStyle(textViewC, NasemsUtils.baseTextSize-2, 0, false, "#4e7179");
                NasemsUtils.styleTextWithColor(textViewD, "#4e7179");
                if (group.hidden) {
                    // unsent message: delete and resend buttons below the row
                    omluvenkalayout2.setBackgroundResource(R.drawable.ovaltopwhite);

                    LinearLayout buttondvatlacitka = new LinearLayout(this);
                    buttondvatlacitka.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams poc2dvatlacitka = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    buttondvatlacitka.setLayoutParams(poc2dvatlacitka);
                    omluvenkalayout0.addView(buttondvatlacitka);

                    final TextView deletebutton = new TextView(this);
                    // 0x11 is Gravity.CENTER, which is CENTER_HORIZONTAL combined with
                    // CENTER_VERTICAL.
                    deletebutton.setGravity(0x00000011);
                    LinearLayout.LayoutParams deletebuttonlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
                    deletebutton.setLayoutParams(deletebuttonlayout);
                    deletebuttonlayout.weight = 1.0f;
                    // Both buttons are tagged with the group's count. The dialog callbacks use
                    // that value to find the group again in the child's bookmarks.
                    deletebutton.setTag(Integer.valueOf(group.count));
                    deletebutton.setText("SMAZAT");
                    NasemsUtils.styleTextBoldColor(deletebutton, true, "#404040");
                    buttondvatlacitka.addView(deletebutton);

                    final TextView submitbutton = new TextView(this);
                    submitbutton.setGravity(0x00000011);
                    LinearLayout.LayoutParams submitbuttonlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
                    submitbutton.setLayoutParams(submitbuttonlayout);
                    submitbuttonlayout.weight = 1.0f;
                    submitbutton.setTag(Integer.valueOf(group.count));
                    submitbutton.setText("ODESLAT");
                    NasemsUtils.styleTextBoldColor(submitbutton, true, "#ffffff");
                    buttondvatlacitka.addView(submitbutton);

                    deletebutton.setBackgroundResource(R.drawable.ovalbottomlightgreyleft);
                    submitbutton.setBackgroundResource(R.drawable.ovalbottomdarkgreyright);

                    deletebutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new InfoDialog("Přejete si vymazat neodeslanou zprávu?",new Object[] {
                                    "Smazat zprávu", "#ffffff", R.drawable.ovaltopzpravy,
                                    "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft,
                                    "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                @Override
                                public void onCancel() {
                                    // Walks backwards so that removing index i does not shift the
                                    // entries still to be checked. Every bookmark with an equal
                                    // count is removed, not only the first. The data is then
                                    // reloaded and the list redrawn.
                                    for (int i = NasemsUtils.selectedChild.bookmarks.size()-1; i >= 0; i--) {
                                        ThreadGroup g = NasemsUtils.selectedChild.bookmarks.get(i);
                                        if (g.count == (int) deletebutton.getTag()) {
                                            NasemsUtils.selectedChild.bookmarks.remove(i);
                                        }
                                    }
                                    NasemsUtils.reloadData();
                                    rebuildList();
                                }
                            }.show();
                        }
                    });
                    submitbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new InfoDialog("Přejete si znovu odeslat neodeslanou zprávu?",new Object[] {
                                    "Odeslat zprávu", "#ffffff", R.drawable.ovaltopzpravy,
                                    "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft,
                                    "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                @Override
                                public void onCancel() {
                                    // Only the first bookmark with the tagged count is resent,
                                    // because the loop stops there. The group is made visible
                                    // again and gets a fresh id from generateUniqueId. A request
                                    // is queued under that id.
                                    for (int i = NasemsUtils.selectedChild.bookmarks.size()-1; i >= 0; i--) {
                                        ThreadGroup g = NasemsUtils.selectedChild.bookmarks.get(i);
                                        if (g.count == (int) deletebutton.getTag()) {
                                            g.hidden = false;
                                            g.count = NasemsUtils.generateUniqueId();
                                            // The request is one string with fields joined by
                                            // "{|}": the literal prefix, the child's name, the
                                            // reference, the recipient, the sender and a trailing
                                            // 0. For example, this gives
                                            // "nova_zprava{|}name{|}ref{|}rcpt{|}sndr{|}0".
                                            String r = "nova_zprava{|}";
                                            r = r + NasemsUtils.selectedChild.name + "{|}";
                                            r = r + g.reference + "{|}";
                                            r = r + g.recipient + "{|}";
                                            r = r + g.sender + "{|}";
                                            r = r + 0;
                                            NasemsUtils.queueSimpleRequest(r, g.count);

                                            NasemsUtils.reloadData();
                                            break;
                                        }
                                    }
                                    rebuildList();
                                }
                            }.show();
                        }
                    });
                } else {
                    omluvenkalayout2.setBackgroundResource(R.drawable.ovalbottom);
                }
                imageView.setImageResource(R.drawable.dropdownright);
                imageView.setColorFilter(Color.parseColor("#224e59"));
            }

            // The tag holds groupName. The click handler reads it back as the thread id when the
            // group's count is 0.
            omluvenkalayout2.setTag(group.groupName);
            omluvenkalayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NasemsUtils.clearViews();
                    Intent intenco = new Intent(Zpravy.this, ZpravyDialog.class);

                    // A group with a non-zero count opens by its extra value and with the unsend
                    // flag set. Other groups open by the groupName stored in the card's tag.
                    if (group.count != 0) {
                        intenco.putExtra("ZpravaID", group.extra);
                        intenco.putExtra("ZpravaUnsend", true);

                    } else {
                        intenco.putExtra("ZpravaID", (String)v.getTag());
                    }
                    // Saves the scroll offset in NasemsUtils.countO before this activity finishes.
                    // When the list screen is created again, onCreate scrolls back to that offset.
                    NasemsUtils.countO = scrollomluvenky.getScrollY();
                    startActivity(intenco);
                    finish();
                }
            });
            omluvenkalayout.addView(omluvenkalayout0);
            // The shadow is applied after the card is added to the parent layout.
            ShadowUtils.applyShadow(omluvenkalayout0, 12f, 1.0, 10f);
        }
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zpravy);
        NasemsUtils.applyDarkTheme(this);
        // Registers this screen as the current activity, which is what refreshIfActive checks
        // before it redraws.
        NasemsUtils.currentActivity = this;

        NasemsUtils.reloadState();
        NasemsUtils.showTitleSafely("ZPRÁVY", R.id.activity_zpravy, "#8c6a33");

        try {
            // Selects the child state whose name equals the "SkolkaID" intent extra, taking the
            // first match. Any exception here is swallowed, so selectedChild keeps its previous
            // value.
            String SkolkaID = getIntent().getStringExtra("SkolkaID");
            for (SavedState2 t : SessionRegistry.states) {
                if (NasemsUtils.isSameNonEmptyText(t.name, SkolkaID)) {
                    NasemsUtils.selectedChild = t;
                    break;
                }
            }
        } catch (Exception e) {
        }

        LinearLayout omluvenkalayout = (LinearLayout) findViewById(R.id.layout4);

        View spinnerlayout = findViewById(R.id.spinnerlayout);
        ShadowUtils.applyShadow(spinnerlayout, 10f, 0.4, 12f);

        NasemsUtils.setScaledPadding(findViewById(R.id.spinner5), 45,0,45,0);
        NasemsUtils.styleTextSize(((TextView)findViewById(R.id.spinner5)), 14);
        NasemsUtils.setViewSize(findViewById(R.id.imageButton), 50, 50);
        NasemsUtils.setViewSize(findViewById(R.id.imageButton2), 50, 50);

        NasemsUtils.setViewSize(findViewById(R.id.button4), 0, 60);
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout),10,60,10,0);
        NasemsUtils.setViewSize(findViewById(R.id.spinner5), 0, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45, 45);

        NasemsUtils.setViewSize(findViewById(R.id.imageView), 45, 45);
        NasemsUtils.setScaledPadding(findViewById(R.id.imageView), 13, 13, 13, 13);
        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);

        NasemsUtils.setMargins(findViewById(R.id.scrollomluvenky), 0, 10, 0, 0);

        NasemsUtils.applyTextStyle(((TextView)findViewById(R.id.button7)), NasemsUtils.baseTextSize+8, 0, true, "#ffffff");

        // The menu button is wired before the null check below, so the user can still leave the
        // screen when no child is selected.
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });

        // Without a selected child, the method stops here. The compose button, the list, the
        // scroll restore and the search box are then left without handlers and content.
        if (NasemsUtils.selectedChild == null) return;

        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Composing is blocked with a toast while the child has no notes entries.
                // Otherwise the button is tinted as feedback and the create page opens.
                if (NasemsUtils.selectedChild.notes.size() == 0)
                {
                    NasemsUtils.showToast("Ředitel/ka školy ještě nevytvořil/a skupiny pro zasílání zpráv");
                    return;
                }

                ((TextView) findViewById(R.id.button7)).setTextColor(Color.parseColor("#b1c7cc"));
                ((ImageView) findViewById(R.id.imageButton2)).setColorFilter(Color.argb(255, 177, 199, 204));

                NasemsUtils.switchToPage(ZpravyCreate.class);
            }
        });

        rebuildList();

        ScrollView scrollomluvenky = (ScrollView) findViewById(R.id.scrollomluvenky);
        // Posted so the scroll runs after layout, when the rebuilt content has a height to scroll
        // within. countO is reset to 0 so the offset is restored only once.
        scrollomluvenky.post(new Runnable() {
            @Override
            public void run() {
                if (NasemsUtils.countO > 0) {
                    scrollomluvenky.scrollTo(0, NasemsUtils.countO);
                    NasemsUtils.countO = 0;
                }
            }
        });

        // The saved query is read before the watcher is attached. Setting the text then fires
        // afterTextChanged, and filterRows is also called directly.
        String sts = NasemsUtils.caption;
        EditText filterInput = (EditText)findViewById(R.id.spinner5);
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                filterRows();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No action needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        if (sts != null && !sts.isEmpty()) {
            filterInput.setText(sts);
            filterRows();
        }

        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the search box only while the clear icon is shown. The watcher then
                // refilters, which shows all cards and hides the icon.
                if (!iconHidden) ((EditText) findViewById(R.id.spinner5)).setText("");
            }
        });
    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy zpravy");
        // Calls startUpload(0) when the screen is destroyed and again on pause, and clears the
        // shared menu-open flag before the base class teardown.
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause zpravy");
    }
}
