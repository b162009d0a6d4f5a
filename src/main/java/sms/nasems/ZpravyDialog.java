/*
 * Shows one message thread of the selected child as chat bubbles, and lets the user send new
 * messages and resend or delete failed ones. onCreate picks the thread from intent extras, wires
 * the send button and the scroll listeners, then calls showConversation. showConversation empties
 * messageLayout and rebuilds it through renderMessage: first a header entry, then the thread's
 * cached items, then the child's pending entries in marks for this thread. New outgoing messages
 * are queued with queueSimpleRequest and added to marks, so renderMessage draws them in the
 * pending style. Scrolling to the top prepends older items one at a time, using shownCount as the
 * cursor, and much state lives in NasemsUtils statics (selectedChild, currentActivity,
 * lastSelectedIndex) that this activity both reads and sets.
 */
package sms.nasems;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.InfoDialog;
import app.model.MessageItem;
import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.ThreadGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ZpravyDialog extends AppCompatActivity {

    /**
     * True between onPause and the next onResume.
     */
    public boolean paused = false;
    /**
     * Text views of outgoing messages drawn in the pending style; renderMessage appends each one
     * and tags it with the code argument, which callers pass as the message's localId.
     */
    public List<TextView> unsentViews = new ArrayList<TextView>();
    /**
     * Assigned in onCreate only after a thread has been found; getScrollView returns it, and the
     * posted and delayed scroll runnables read it through that getter.
     */
    public ScrollView scrollView;
    /**
     * Container that receives every rendered entry; showConversation empties it before rebuilding.
     */
    public LinearLayout messageLayout;

    /**
     * Thread on screen: chosen in onCreate from the intent extras, replaced by handleNewIntent and
     * refreshConversation, and read by the send, resend and header-rendering code.
     */
    public ThreadGroup currentConversation;
    /**
     * Counts renderMessage calls that got past the selectedChild check, header entries included;
     * loadOlderMessage compares it with the thread's item count to pick the next older item.
     */
    public int shownCount = 0;
    /**
     * Keeps loadOlderMessage from starting a second ScrollTimer while one runs;
     * ScrollTimer.onFinish clears it.
     */
    public boolean scrollTimerRunning = false;
    /**
     * groupName of the thread when it was opened; refreshConversation matches links on it, and
     * when it is blank it matches by sender and recipient instead.
     */
    public String currentId = "";
    /**
     * The thread's tag, or its groupName when the tag is blank; refreshConversation uses it as a
     * second way to find the thread again by tag.
     */
    public String originalId = "";
    /**
     * Number of cached items the last showConversation drew.
     */
    public int previousCount = 0;
    /**
     * When true, onResume scrolls to the bottom once and then clears it.
     */
    public boolean scrollOnResume;

    // Puridi zpravu do aktualni konverzace
    public void addMessage(MessageItem message)
    {
       // Appends at the end, passes the item's localId as the pending code and leaves the entry
       // untagged.
       renderMessage(message, message.text, message.sender, message.date, message.visible, message.localId, false, false, message.updatedAt, message.deleted);
    }

    // zobrazi zpravu v konverzaci
    public void renderMessage(MessageItem message, String text, String sender, Date date, boolean visible, int code, boolean pridatNaPrvniPozici, boolean aktualizoval, Date updateDate, boolean deleted)
    {
       // pokud je zprava neodeslana (content = appid), tak sem
       boolean isNotSent = false;
        // Both flags stay false unless an outgoing message matches a marks entry; a failed entry
        // sets only isFailed, any other matching entry only isNotSent.
        boolean isFailed = false;

        // Without a selected child nothing is drawn and shownCount is left unchanged.
        if (NasemsUtils.selectedChild == null)
            return;

        // Counted before any view is built, so header and pending entries also advance the cursor
        // used by loadOlderMessage.
        shownCount++;

        // An empty sender marks an outgoing message. Only those are looked up in marks, and only
        // when a MessageItem was passed; the header entry passes null. A match needs both the same
        // conversationId and the same localId, and the first match ends the search.
        if (sender.isEmpty()) {
            if (message != null) {
                for (MessageItem item : NasemsUtils.selectedChild.marks) {
                    if (NasemsUtils.isSameNonEmptyText(message.conversationId, item.conversationId) && message.localId == item.localId) {
                        isFailed = item.failed;
                        isNotSent = !item.failed;
                        break;
                    }
                }
            }
        }

        // layout cele zpravy - vcetne padingu
        LinearLayout layoutZprava;
        // Each entry is layoutZprava holding the row mylayout3 (the bubble mylayout2 beside the
        // zobak image, plus a pusher for outgoing ones), then the caption textCas, then an
        // optional edit line. The bubble itself stacks a top strip, the middle part with the text,
        // and a bottom strip.
        layoutZprava = new LinearLayout(this);
        layoutZprava.setOrientation(LinearLayout.VERTICAL);

        // layout bublinky zpravy - bez padingu
        final LinearLayout mylayout2;
        LinearLayout.LayoutParams mylayoutParams2;
        mylayoutParams2 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mylayout2 = new LinearLayout(this);
        mylayout2.setOrientation(LinearLayout.VERTICAL);
        // Runs after the bubble has been measured and caps its width at the smaller of
        // percentOfWidth(75.0) and its measured width; with 600 and 820 the width becomes 600,
        // while a measured 300 stays 300.
        mylayout2.post(new Runnable() {
            @Override
            public void run() {
                int cc2 = mylayout2.getMeasuredWidth();
                NasemsUtils.setViewSizeRaw(mylayout2, Math.min(NasemsUtils.percentOfWidth(75.0), cc2), 0);
            }
        });
        mylayout2.setLayoutParams(mylayoutParams2);

        // samotny text zpravy
        TextView textZprava;
        final LinearLayout.LayoutParams layoutParamsZprava = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textZprava = new TextView(this);
        textZprava.setLayoutParams(layoutParamsZprava);
        // The text goes through stripMarkup before display, and Linkify then makes web addresses
        // in it clickable.
        textZprava.setText(NasemsUtils.stripMarkup(text));
        textZprava.setTextIsSelectable(true);
        textZprava.setLineSpacing(5, 1);
        NasemsUtils.styleBodyText(textZprava);
        Linkify.addLinks(textZprava, Linkify.WEB_URLS);

        // zbytek layoutu
        final LinearLayout.LayoutParams layoutParamsMiddlePusher = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View middlePusher = new View(this);
        layoutParamsMiddlePusher.weight = 1;
        middlePusher.setLayoutParams(layoutParamsMiddlePusher);
        LinearLayout layoutTopZpravy = new LinearLayout(this);
        LinearLayout layoutMiddleZpravy = new LinearLayout(this);
        LinearLayout layoutBottomZpravy = new LinearLayout(this);


        // space mezi top a middle textem
        final LinearLayout.LayoutParams layoutParams2a = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top and bottom padding are negative, 5 dp each, against the 7.5 dp strips added above
        // and below the text.
        layoutMiddleZpravy.setPadding(NasemsUtils.dpToPxRounded(5), 0-NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(5), 0-NasemsUtils.dpToPxRounded(5));
        layoutMiddleZpravy.setLayoutParams(layoutParams2a);
        layoutMiddleZpravy.addView(textZprava);

        // top bottom height
        LinearLayout.LayoutParams layoutParams2x = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxRounded(7.5f));
        layoutTopZpravy.setLayoutParams(layoutParams2x);
        LinearLayout.LayoutParams layoutParams2y = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxRounded(7.5f));
        layoutBottomZpravy.setLayoutParams(layoutParams2y);

        mylayout2.addView(layoutTopZpravy);
        mylayout2.addView(layoutMiddleZpravy);
        mylayout2.addView(layoutBottomZpravy);

        TextView textCas;
        textCas = new TextView(this);
        NasemsUtils.applyTextStyle(textCas, NasemsUtils.baseTextSize - 2, 0, false, "#91a7ab");

        String cas = NasemsUtils.formatTime(date) + " " + NasemsUtils.formatRelativeDate(date);

        // The caption is the sender followed by the message time and relative date; an empty
        // sender is replaced by the value of getFullName().
        String from = sender.isEmpty() ? NasemsUtils.getFullName() : sender;

        textCas.setText(from+
                ", "+cas);


        // cely radek
        LinearLayout mylayout3;
        mylayout3 = new LinearLayout (this);
        mylayout3.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams mylayoutParams3 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mylayoutParams3.setMargins(NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10), 0);
        mylayout3.setLayoutParams(mylayoutParams3);

        // zobak
        ImageView zobak;
        zobak = new ImageView(this);
        LinearLayout.LayoutParams layoutParams4a = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, NasemsUtils.dpToPxRounded(20));
        zobak.setLayoutParams(layoutParams4a);
        zobak.setScaleType(ImageView.ScaleType.FIT_END);
        layoutParams4a.gravity = Gravity.BOTTOM;


        // pokud zprava od ridice
        if (sender.isEmpty()) {
            // Outgoing: the weighted middlePusher takes the free width first, so the bubble and
            // the right-hand zobak image sit at the right end. Incoming entries get the left image
            // before the bubble and no pusher.
            textZprava.setLinkTextColor(Color.WHITE);
            mylayout3.addView(middlePusher);
            mylayout3.addView(mylayout2);
            mylayout3.addView(zobak);
            zobak.setImageResource(R.drawable.zpravyzobakright);

        } else {
            // zprava od ucitelky
            textZprava.setLinkTextColor(Color.parseColor("#234e57"));
            mylayout3.addView(zobak);
            mylayout3.addView(mylayout2);
            zobak.setImageResource(R.drawable.zpravyzobakleft);
        }

        // INVISIBLE hides the image but still reserves its space, so deleted bubbles keep their
        // position; their bottom strip uses a rounded drawable further down.
        if (deleted)
            zobak.setVisibility(View.INVISIBLE);

        layoutZprava.addView(mylayout3);
        layoutZprava.addView(textCas);

        // pokud je upravena nebo smazana
        if (!NasemsUtils.isNullDate(updateDate)) {
            // Added only when updateDate is not a null date; the line starts with Smazáno when
            // deleted is set and Upraveno otherwise, followed by the update time.
            final LinearLayout.LayoutParams layoutParams2c = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2c.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(2), 0, 0);
            TextView updateTime;
            updateTime = new TextView(this);
            updateTime.setLayoutParams(layoutParams2c);
            String cas2 = NasemsUtils.formatTime(updateDate) + " " + NasemsUtils.formatRelativeDate(updateDate);
            NasemsUtils.applyTextStyle(updateTime, NasemsUtils.baseTextSize - 2, 0, false, "#91a7ab");
            updateTime.setText((deleted ? "Smazáno, " : "Upraveno, ")+ cas2);
            layoutZprava.addView(updateTime);
        }

        // styling podle toho jestli jsme to my nebo rodic
        LinearLayout.LayoutParams layoutParamsZpravy;
        // Outgoing bubbles get a dark middle, full-width params aligned right and a right-aligned
        // caption; incoming ones below get a white middle and a fixed width of
        // percentOfWidth(75.0).
        if (sender.isEmpty()) {
            layoutTopZpravy.setBackgroundResource(R.drawable.zpravadialogouttop);
            layoutBottomZpravy.setBackgroundResource(deleted ? R.drawable.zpravadialog2round : R.drawable.zpravadialogoutbottom);
            layoutMiddleZpravy.setBackgroundColor(Color.parseColor("#234e57"));
            layoutParamsZpravy = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsZpravy.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), 0, NasemsUtils.dpToPxRounded(10));
            final LinearLayout.LayoutParams layoutParams4b = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams4b.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5));
            textZprava.setLayoutParams(layoutParams4b);
            layoutParamsZpravy.gravity = Gravity.RIGHT;
            final LinearLayout.LayoutParams layoutParams2b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2b.setMargins(0, NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(20), 0);
            layoutParams2b.gravity = Gravity.RIGHT;
            textCas.setLayoutParams(layoutParams2b);

            // pokud je jeste neodeslana, tak zmena barvy textu
            if (code != 0 || isNotSent) {
                // Pending style applies when a nonzero code was passed or the marks lookup found a
                // not-failed entry. The header entry passes currentConversation.count as code, so
                // a header with an empty folder and a nonzero count is drawn this way too.
                unsentViews.add(textZprava);
                textZprava.setTag(code);
                textZprava.setTextColor(Color.parseColor("#e67112"));
                // A failed entry gets the red icon at index 1 of the row, between the pusher and
                // the bubble, and a button line at index 1 of layoutZprava, between the row and
                // the caption.
                if (isFailed) {

                    // cervena tecka na selhani
                    ImageView red;
                    red = new ImageView(this);
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams (NasemsUtils.dpToPxRounded(25), NasemsUtils.dpToPxRounded(25));
                    layoutParams3.setMargins(0, NasemsUtils.dpToPxRounded(7.5f), NasemsUtils.dpToPxRounded(5), 0);
                    red.setBackgroundResource(R.drawable.cervenyvykricnik2);
                    red.setLayoutParams(layoutParams3);
                    mylayout3.addView(red, 1);


                    // krizik smazat a odeslat na selhani
                    final LinearLayout mylayout5;
                    mylayout5 = new LinearLayout (this);
                    mylayout5.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams mylayoutParams5 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mylayoutParams5.setMargins(0, NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(14), 0);
                    mylayoutParams5.gravity = Gravity.RIGHT;
                    mylayout5.setLayoutParams(mylayoutParams5);
                    layoutZprava.addView(mylayout5, 1);

                    final TextView delSend;
                    delSend = new TextView(this);
                    final LinearLayout.LayoutParams layoutParamsDel = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRounded(150), LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsDel.setMargins(NasemsUtils.dpToPxRounded(5), 0, NasemsUtils.dpToPxRounded(5), 0);
                    delSend.setGravity(Gravity.CENTER);
                    delSend.setPadding(0, NasemsUtils.dpToPxRounded(5), 0, NasemsUtils.dpToPxRounded(5));
                    delSend.setLayoutParams(layoutParamsDel);
                    delSend.setText("SMAZAT");
                    delSend.setBackgroundResource(R.drawable.ovalgrey);
                    NasemsUtils.styleTextBoldColor(delSend, true, "#404040");
                    mylayout5.addView(delSend);

                    // Both buttons carry the message's code as tag; both handlers read delSend's
                    // tag to find the entry in marks.
                    delSend.setTag(code);
                    delSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The removal runs in the onCancel override of this InfoDialog, which
                            // is shown right after it is built.
                            InfoDialog dd = new InfoDialog("Přejete si vymazat neodeslanou zprávu?", new Object[]{"Smazat zprávu", "#ffffff", R.drawable.ovaltopzpravy, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                @Override
                                public void onCancel() {
                                    // Walks backwards so removing an element does not shift
                                    // entries still to be checked; every entry whose localId
                                    // equals the tag is removed, whatever its conversationId.
                                    for (int k = NasemsUtils.selectedChild.marks.size() - 1; k >= 0; k--) {
                                        if (NasemsUtils.selectedChild.marks.get(k).localId == (int) delSend.getTag()) {
                                            NasemsUtils.selectedChild.marks.remove(k);
                                        }
                                    }
                                    // After reloadData the whole thread is rebuilt, so the removed
                                    // entry no longer appears.
                                    NasemsUtils.reloadData();
                                    showConversation(currentConversation);
                                }
                            };
                            // pokud user daje ok tak spustim co je nutne
                             dd.show();
                        }
                    });

                    final TextView resend;
                    resend = new TextView(this);
                    final LinearLayout.LayoutParams layoutParamsResend = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRounded(150), LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsResend.setMargins(NasemsUtils.dpToPxRounded(5), 0, NasemsUtils.dpToPxRounded(5), 0);
                    resend.setGravity(Gravity.CENTER);
                    resend.setPadding(0, NasemsUtils.dpToPxRounded(5), 0, NasemsUtils.dpToPxRounded(5));
                    resend.setLayoutParams(layoutParamsResend);
                    resend.setText("ODESLAT");
                    resend.setBackgroundResource(R.drawable.ovaldarkgrey);
                    NasemsUtils.styleTextBoldColor(resend, true, "#ffffff");
                    mylayout5.addView(resend);

                    resend.setTag(code);
                    resend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                InfoDialog dd = new InfoDialog("Přejete si znovu odeslat neodeslanou zprávu?", new Object[]{"Odeslat zprávu", "#ffffff", R.drawable.ovaltopzpravy, "NE", "#ffffff", R.drawable.ovalbottomdarkgreyleft, "ANO", "#ffffff", R.drawable.ovalbottomgreenright}) {
                                    @Override
                                    public void onCancel() {

                                        // Scanning from the end, only the first entry whose
                                        // localId equals the tag is resent, then the loop stops.
                                        for (int k = NasemsUtils.selectedChild.marks.size() - 1; k >= 0; k--) {
                                            MessageItem item = NasemsUtils.selectedChild.marks.get(k);
                                            if (item.localId == (int) delSend.getTag()) {

                                                item.failed = false;
                                                // A fresh localId is assigned and passed with the
                                                // request, so the entry is queued under the new id
                                                // rather than the one stored in the button tags.
                                                item.localId = NasemsUtils.generateUniqueId();


                                                // Fields are joined by {|}: the nova_zprava keyword,
                                                // the child's name, 0, an empty field, the text and
                                                // the thread's groupName; the send button in
                                                // onCreate builds the same string.
                                                NasemsUtils.queueSimpleRequest("nova_zprava{|}" + NasemsUtils.selectedChild.name + "{|}0{|}{|}" + item.text + "{|}" + currentConversation.groupName, item.localId);
                                                NasemsUtils.reloadData();
                                                break;
                                            }
                                        }

                                        // Runs whether or not an entry matched; with failed
                                        // cleared, the rebuilt entry shows the spinner instead of
                                        // the buttons.
                                        showConversation(currentConversation);
                                    }
                                };
                                // pokud user daje ok tak spustim co je nutne
                                 dd.show();
                            }
                        });


                    // modra tecka na uploading
                } else if (isNotSent) {
                    // A pending entry that has not failed gets an indeterminate spinner at the row
                    // position the failed icon uses.
                    ProgressBar sipka;
                    sipka = new ProgressBar(this, null, android.R.attr.progressBarStyle);
                    Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.progresszpravy);
                    // The bounds of the default indeterminate drawable are read first and copied
                    // onto the progresszpravy drawable after it replaces the default.
                    Rect bounds = sipka.getIndeterminateDrawable().getBounds();
                    sipka.setIndeterminateDrawable(mDrawable);
                    sipka.getIndeterminateDrawable().setBounds(bounds);

                    LinearLayout.LayoutParams layoutParamsSpinner;
                    layoutParamsSpinner = new LinearLayout.LayoutParams(NasemsUtils.dpToPxRounded(25), NasemsUtils.dpToPxRounded(25));
                    layoutParamsSpinner.setMargins(0, NasemsUtils.dpToPxRounded(7.5f), NasemsUtils.dpToPxRounded(5), 0);
                    sipka.setLayoutParams(layoutParamsSpinner);
                    mylayout3.addView(sipka, 1);
                }
            } else {
                // Sent outgoing text is white on the dark middle.
                textZprava.setTextColor(Color.WHITE);
            }
        } else {
            
            // Incoming bubbles: rounded bottom drawable when deleted, white middle, caption
            // indented 20 dp from the left.
            layoutTopZpravy.setBackgroundResource(R.drawable.zpravadialogrectop);
            layoutBottomZpravy.setBackgroundResource(deleted ? R.drawable.zpravadialog1round : R.drawable.zpravadialogrecbottom);
            layoutMiddleZpravy.setBackgroundColor(Color.WHITE);
            layoutParamsZpravy = new LinearLayout.LayoutParams((NasemsUtils.percentOfWidth(75.0)), LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsZpravy.setMargins(0, NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(10));
            final LinearLayout.LayoutParams layoutParams4b = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams4b.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5));
            textZprava.setLayoutParams(layoutParams4b);
            final LinearLayout.LayoutParams layoutParams2b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2b.setMargins(NasemsUtils.dpToPxRounded(20), NasemsUtils.dpToPxRounded(5), 0, 0);
            textCas.setLayoutParams(layoutParams2b);
            textZprava.setTextColor(Color.parseColor("#224e57"));
        }

        // The entry then goes to index 0 when pridatNaPrvniPozici is set (older items and the
        // header from loadOlderMessage) and to the end otherwise; aktualizoval tags the whole
        // entry with 1.
        layoutZprava.setLayoutParams(layoutParamsZpravy);

        // pridani na zacatek nebo na konec
        if (pridatNaPrvniPozici)
            messageLayout.addView(layoutZprava, 0);
        else
            messageLayout.addView(layoutZprava);

        // pokud se jedna o update, tak oznacim layout
        if (aktualizoval)
            layoutZprava.setTag(1);
    }

    // pridat novou zpravu na prvni misto
    public void prependMessage(MessageItem message, boolean first)
    {
       // first becomes pridatNaPrvniPozici; loadOlderMessage always passes true, so older items
       // land at the top.
       renderMessage(message, message.text, message.sender, message.date, message.visible, message.localId, first, false, message.updatedAt, message.deleted);
    }

    // pridat novou zpravu
    public void addFlaggedMessage(boolean aktualizoval, MessageItem message)
    {
      // Same as addMessage, except that the entry is tagged 1 when aktualizoval is true.
      renderMessage(message, message.text, message.sender, message.date, message.visible, message.localId, false, aktualizoval, message.updatedAt, message.deleted);
    }

    // novy vlakno
    public void showConversation(final ThreadGroup group)
    {

        // Views are removed before the null checks, so a null group or a missing child leaves the
        // layout empty.
        messageLayout.removeAllViews();

        if (group == null)
            return;

        if (NasemsUtils.selectedChild == null)
            return;

        // The thread is marked read under the type Zprávy and its groupName before anything is
        // drawn.
        NasemsUtils.markReadByTypeAndId("Zprávy", group.groupName);

        final TextView activityTitle;
        activityTitle = (TextView) findViewById(R.id.textView9);
        activityTitle.setText(group.recipient);
        activityTitle.setEllipsize(TextUtils.TruncateAt.END);
        activityTitle.setMaxLines(1);
        // After layout, when fitsInView reports true for the one-line title, a banner repeating
        // the recipient is inserted at index 0 of the message layout, above the header entry; it
        // uses currentActivity as its context.
        activityTitle.post(new Runnable() {
            @Override
            public void run() {
                if (NasemsUtils.fitsInView(activityTitle)) {
                    NasemsUtils.logDebug("wont fit = ");
                    LinearLayout nlayout;
                    nlayout = new LinearLayout(NasemsUtils.currentActivity);
                    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(15), NasemsUtils.dpToPxRounded(5));
                    nlayout.setLayoutParams(layoutParams);
                    nlayout.setOrientation(LinearLayout.HORIZONTAL);
                    nlayout.setBackgroundResource(R.drawable.ovalbottom);

                    TextView nnovytext;
                    nnovytext = new TextView(NasemsUtils.currentActivity);
                    final LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsText.setMargins(NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5), NasemsUtils.dpToPxRounded(10), NasemsUtils.dpToPxRounded(5));
                    nnovytext.setLayoutParams(layoutParamsText);
                    nnovytext.setText(group.recipient);
                    NasemsUtils.styleBodyText(nnovytext);
                    nlayout.addView(nnovytext);
                    getMessageLayout().addView(nlayout, 0);

                }
            }
        });

        // ten uplne nejdrivejsi co se zobrazi je "vychozi text nulteho indexu"
        renderMessage(null, currentConversation.sender, currentConversation.folder, currentConversation.lastDate, currentConversation.visible, currentConversation.count, false, false, currentConversation.deletedAt, currentConversation.deleted);

        // nejdrive nacacheovane zaloadovat
        for (int k = 0; k < group.items.size(); k++)
            addMessage(group.items.get(k));

        // nyni zalozim neodeslane zpravy tohoto vlakna
        for (int k = 0; k < NasemsUtils.selectedChild.marks.size(); k++)
        {
            // Pending entries come after the cached items: only marks whose conversationId matches
            // this group's groupName are drawn. Before both, the header entry was drawn from
            // currentConversation rather than group, with sender as text, folder as sender, count
            // as code and a null message, so no marks lookup ran for it.
            MessageItem item = NasemsUtils.selectedChild.marks.get(k);
            if (NasemsUtils.isSameNonEmptyText(item.conversationId, group.groupName))
                addMessage(item);
        }

        previousCount = group.items.size
                ();
        // a nyni scroll dole

        Handler handler = new Handler();
        // The 200 ms delay lets the new views be laid out before scrolling to the bottom; by then
        // onCreate has assigned scrollView.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 200);

    }

    // pridat k zobrazeni
    public void addNewMessage(MessageItem message, boolean aktualizoval)
    {
        // The send button passes true here, so its new entry is tagged 1.
        addFlaggedMessage(aktualizoval, message);
    }

    public void refreshConversation() {
        // Posted to the UI thread of currentActivity, and does anything only when that activity's
        // simple class name is ZpravyDialog.
        NasemsUtils.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // pokud je aktualni aktivita tato
                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.currentActivity.getClass().getSimpleName(), "ZpravyDialog")) {

                    NasemsUtils.logDebug("MainPuvodniID=" + originalId);
                    // The first branch applies only while currentId is blank: it matches sender
                    // and recipient and also makes the input area visible. Otherwise a link whose
                    // groupName equals currentId or whose tag equals originalId is taken. With no
                    // match, currentConversation stays as it was and is redrawn.
                    for (int j = 0; j < NasemsUtils.selectedChild.links.size(); j++) {
                        ThreadGroup item = NasemsUtils.selectedChild.links.get(j);
                        if (NasemsUtils.isBlank(currentId) && NasemsUtils.isSameNonEmptyText(item.sender, currentConversation.sender) && NasemsUtils.isSameNonEmptyText(item.recipient, currentConversation.recipient)) {
                            currentConversation = item;
                            findViewById(R.id.layoutdialoginput).setVisibility(View.VISIBLE);
                            break;

                        } else if (NasemsUtils.isSameNonEmptyText(item.groupName, currentId) ||
                                NasemsUtils.isSameNonEmptyText(item.tag, originalId)) {
                            currentConversation = item;
                            break;
                        }
                    }

                    // updatuju aktualni vlakno
                    showConversation(currentConversation);
                }
            }

        });
    }

    // navrat na seznam zprav
    public void returnToList()
    {
        // Tints the back arrow with a solid color, then switches the page to Zpravy.
        ImageView back;
        back = (ImageView) findViewById(R.id.imageView2);
        back.setColorFilter(Color.argb(255, 34,78,89));

            NasemsUtils.switchToPage(Zpravy.class);

    }

    /**
     * A 40 ms countdown with all its work in onFinish; loadOlderMessage starts it after prepending
     * an item.
     */
    class ScrollTimer extends CountDownTimer {


        @Override
        public void onFinish() {

          // Scrolls to 5 px below the top so scrollY is no longer 0; the user must scroll up again
          // to load another item, and clearing the flag lets a new timer start.
          getScrollView().scrollTo(0, 5);
          scrollTimerRunning = false;

        }

        public ScrollTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }


    // pokud se dosahne konce nactene zpravy, tak zobrazim dalsi starsi
    public void loadOlderMessage()
    {
        // protoze na prvni se vzdy taky zobrazi initial message, tak muzu prvni pustit pri dalsim scrollu
        if (currentConversation.items.size() > shownCount) {
            // Picks the item just before those already shown, counting from the end: with 10 items
            // and shownCount 4 the index is 10 - 4 - 1 = 5.
            MessageItem message = currentConversation.items.get(currentConversation.items.size() - shownCount - 1);
            prependMessage(message, true);
            if (!scrollTimerRunning) {
                scrollTimerRunning = true;
                new ScrollTimer(40, 40).start();
            }
        } else
            if ( (currentConversation.items.size()+1) > shownCount) {
                // Reached only when shownCount equals the item count exactly; the header entry
                // then goes to the top, shownCount grows by one, and neither branch fires on later
                // calls.
                renderMessage(null, currentConversation.sender, currentConversation.folder, currentConversation.lastDate, currentConversation.visible, currentConversation.count, true, false, currentConversation.deletedAt, currentConversation.deleted);
            }

    }

    public ScrollView getScrollView()
    {
        return scrollView;
    }

    public LinearLayout getMessageLayout()
    {
        return messageLayout;
    }

    // test na zmenu childi
    boolean changeDetected(Intent intent)
    {
        // Returns true only when the matching child is a different object than selectedChild,
        // which it then becomes; a match on the same child or any exception gives false.
        boolean res = false;
        try {
            String a = intent.getStringExtra("SkolkaID");
            // The child is matched by name against the "SkolkaID" string extra, as in onCreate.
            // When no child matches, the result is false.
            for (SavedState2 child : SessionRegistry.states) {
                if (NasemsUtils.isSameNonEmptyText(child.name, a)) {
                    if (child != NasemsUtils.selectedChild) {
                        NasemsUtils.selectedChild = child;
                        res = true;
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
        return res;
    }


    /**
     * Switches to the thread named by the ZpravaID extra of a new intent. ID stays -1 when no link
     * matches by groupName or tag, or when the lookup throws, and then nothing changes.
     */
    public final void handleNewIntent(Intent intent) {

        int ID = 0;
        boolean childChanged = false;

        try {
            ID = -1;
            childChanged = changeDetected(intent);
            String z = intent.getStringExtra("ZpravaID");
            for (int j = 0; j < NasemsUtils.selectedChild.links.size(); j++) {
                ThreadGroup item = NasemsUtils.selectedChild.links.get(j);
                if (NasemsUtils.isSameNonEmptyText(item.groupName, z) || NasemsUtils.isSameNonEmptyText(item.tag, z)) {
                    ID = j;
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }

        boolean ok = true;
        // When the intent names the thread already shown, it is redrawn only if changeDetected
        // selected another child.
        if (ID != -1 && NasemsUtils.isSameNonEmptyText(NasemsUtils.selectedChild.links.get(ID).groupName, currentConversation.groupName))
            ok = childChanged;

        if (ok) {
            if (ID != -1) {
                // Adopts the thread, calls reloadData, numbers the links if needed and resets
                // currentId and originalId the same way onCreate does before redrawing.
                currentConversation = NasemsUtils.selectedChild.links.get(ID);
                NasemsUtils.reloadData();

                // A version of -1 on the chosen thread gives every link its index in links as
                // version (the third link gets 2); lastSelectedIndex then takes the chosen
                // thread's version.
                if (currentConversation.version == -1) {
                    for (int j = 0; j < NasemsUtils.selectedChild.links.size(); j++) {
                        NasemsUtils.selectedChild.links.get(j).version = j;
                    }
                }
                NasemsUtils.lastSelectedIndex = currentConversation.version;
                currentId = currentConversation.groupName;
                originalId = NasemsUtils.isBlank(currentConversation.tag) ? currentConversation.groupName : currentConversation.tag;
                showConversation(currentConversation);
            }
        };
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The intent is handled directly; getIntent() keeps returning the intent onCreate read.
        handleNewIntent(intent);


    }

    @Override
    public void onBackPressed()
    {
        // Back navigation goes through returnToList instead of the default behavior.
        returnToList();
    }

    // A je tu dialog
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zpravy_dialog);
        NasemsUtils.applyDarkTheme(this);

        // Registered as currentActivity before reloadState; refreshConversation later checks this
        // field's class name.
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();

        String MsgIDNO = "";
        String MsgID = "";
        String SkolkaID = "";
        boolean MsgUnsend = false;
        // Each extra is read in its own try block, so a failure leaves that value at its default
        // while the others are still read.
        try {
            MsgIDNO = getIntent().getStringExtra("ZpravaIDNO");
        }
        catch (Exception e) {

        }
        try {
            MsgID = getIntent().getStringExtra("ZpravaID");
        }
        catch (Exception e) {

        }
        try {
            SkolkaID = getIntent().getStringExtra("SkolkaID");
            // The child is matched by name against the "SkolkaID" extra, as changeDetected also
            // does.
            for (SavedState2 child : SessionRegistry.states) {
                if (NasemsUtils.isSameNonEmptyText(child.name, SkolkaID)) {
                    NasemsUtils.selectedChild = child;
                    break;
                }
            }
        }
        catch (Exception e) {

        }

        try {
            MsgUnsend = getIntent().getBooleanExtra("ZpravaUnsend", false);
        }
        catch (Exception e) {

        }
        NasemsUtils.centerText((TextView) findViewById(R.id.textView9));
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        NasemsUtils.setMargins(findViewById(R.id.textView9), 0,0,45,0);
        NasemsUtils.setViewSize(findViewById(R.id.textView9), 0,45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45,45);
        NasemsUtils.styleTextSize((TextView) findViewById(R.id.editText2), NasemsUtils.baseTextSize + 2);
        EditText edittext = (EditText) findViewById(R.id.editText2);
        edittext.setMaxLines(6);
        NasemsUtils.showTitleSafely("ZPRÁVY", R.id.activity_zpravy_dialog, "#8c6a33");

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToList();
            }
        });

        // Multi-line text input with sentence capitalization; the six-line cap is set above.
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE );

        // Without a selected child the screen has no messages and no send handler, and
        // messageLayout and scrollView stay unassigned.
        if (NasemsUtils.selectedChild == null)
            return;

        messageLayout = (LinearLayout) findViewById(R.id.layoutdialog);

        try {

            // nalezeni aktualniho vlakna
            if (!NasemsUtils.isBlank(MsgIDNO)) {
                // Lookup order: ZpravaIDNO in links by groupName or tag, then in bookmarks by
                // extra; if still nothing, ZpravaID in bookmarks by extra when ZpravaUnsend is
                // true, else in links by groupName or tag. An exception keeps whatever was found
                // so far.
                for (ThreadGroup item : NasemsUtils.selectedChild.links) {
                    if (NasemsUtils.isSameNonEmptyText(item.groupName, MsgIDNO) || NasemsUtils.isSameNonEmptyText(item.tag, MsgIDNO)) {
                        currentConversation = item;
                        break;
                    }
                }

                if (currentConversation == null) {
                    // nacetm neodeslane, ktere se vzdy hledaji jen podle appid
                    for (ThreadGroup item : NasemsUtils.selectedChild.bookmarks) {
                        if (NasemsUtils.isSameNonEmptyText(item.extra, MsgIDNO)) {
                            currentConversation = item;
                            break;
                        }
                    }

                }
            }

            if (currentConversation == null) {
                if (MsgUnsend) {
                    for (ThreadGroup item : NasemsUtils.selectedChild.bookmarks) {
                        if (NasemsUtils.isSameNonEmptyText(item.extra, MsgID)) {
                            currentConversation = item;
                            break;
                        }
                    }
                } else {
                    for (ThreadGroup item : NasemsUtils.selectedChild.links) {
                        if (NasemsUtils.isSameNonEmptyText(item.groupName, MsgID) || NasemsUtils.isSameNonEmptyText(item.tag, MsgID)) {
                            currentConversation = item;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {

        }


        // With no thread the input area is hidden and no listeners are attached, so the message
        // list stays empty.
        if (currentConversation == null)
        {
            // vlakno nenalezeno - schovam vstup
            findViewById(R.id.layoutdialoginput).setVisibility(View.GONE);
            return;
        }

        // schovam vstup zpravy - pokud je count > 0 nebo je vlakno skryte
        if (currentConversation.count > 0 || currentConversation.hidden)
            findViewById(R.id.layoutdialoginput).setVisibility(View.GONE);


        // Same numbering as in handleNewIntent: a version of -1 gives each link its index.
        if (currentConversation.version == -1) {
            for (int j = 0; j < NasemsUtils.selectedChild.links.size(); j++) {
                NasemsUtils.selectedChild.links.get(j).version = j;
            }
        }

        NasemsUtils.lastSelectedIndex = currentConversation.version;

        findViewById(R.id.imageButton3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText edit = (EditText) findViewById(R.id.editText2);
                // The text is trimmed first, so input of only whitespace counts as empty and shows
                // the toast.
                String msg = edit.getText().toString().trim();
                if (msg.isEmpty())
                {
                    NasemsUtils.showToast("Je nutné vyplnit text zprávy");
                } else
                {
                    // nejak ulozit do array
                    MessageItem item = new MessageItem();
                    // The new entry gets the current time, the stripped text, a fresh localId and
                    // this thread's groupName, so renderMessage's marks lookup finds it and draws
                    // it as pending.
                    item.date = new Date();
                    item.text = NasemsUtils.stripMarkup(msg);
                    item.localId = NasemsUtils.generateUniqueId();
                    item.conversationId = currentConversation.groupName;

                     // Queued under the entry's localId, with the same field layout as the resend
                     // handler.
                     NasemsUtils.queueSimpleRequest("nova_zprava{|}" + NasemsUtils.selectedChild.name + "{|}0{|}{|}" + item.text + "{|}" + currentConversation.groupName, item.localId);

                    // Added to marks before reloadData and before rendering, so both see the new
                    // entry.
                    NasemsUtils.selectedChild.marks.add(item);
                    NasemsUtils.reloadData();
                    ((EditText)findViewById(R.id.editText2)).setText("");
                    addNewMessage(item, true);
                    // Posted so the scroll happens after the new entry has been laid out.
                    getScrollView().post(new Runnable() {
                        @Override
                        public void run() {
                            getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }


            }
        });

        currentId = currentConversation.groupName;
        // Falls back to groupName when the tag is blank, giving refreshConversation a value to
        // match by tag.
        originalId = NasemsUtils.isBlank(currentConversation.tag) ? currentConversation.groupName : currentConversation.tag;

        final ScrollView scroll = (ScrollView) findViewById(R.id.scrolldialog);

        // showConversation only schedules its scroll with a 200 ms delay, so scrollView, assigned
        // right below, is set by the time getScrollView() runs.
        showConversation(currentConversation);


        scrollView = scroll;


        // pokud se zobrazi klavesnice, tak scroll dolu
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Each layout pass compares the visible window frame with the root height: root
                // 2000 and visible bottom 1200 give 800, above 15% (300), so the view scrolls down
                // and the input takes focus; a gap of 100 does nothing.
                Rect r = new Rect();
                getScrollView().getWindowVisibleDisplayFrame(r);
                int screenHeight = getScrollView().getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) {

                    getScrollView().post(new Runnable() {
                        @Override
                        public void run() {
                            getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
                            findViewById(R.id.editText2).requestFocus();
                        }
                    });

                }
            }
        });

        // The top-reached listener is added only after the posted initial scroll to the bottom;
        // each scroll event that lands at scrollY 0 loads one older item.
        scroll.post(new Runnable() {
                        public void run() {
                            scroll.fullScroll(ScrollView.FOCUS_DOWN);
                            scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                                public void onScrollChanged() {

                                    if (scroll.getScrollY() == 0) {
                                        // load more messages when we reach the top
                                        loadOlderMessage();
                                    }
                                }
                            });
                        }
                    } );

    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls startUpload(0) when leaving the screen; onDestroy does the same.
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause zpravydialog");
        paused = true;
    }

    @Override
    public void onDestroy()
    {
        NasemsUtils.logDebug("on destroy zpravydialog");
        NasemsUtils.startUpload(0);
        // Also clears the shared isMenuOpen flag before the superclass teardown.
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // scroll dole
        if (scrollOnResume)
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    getScrollView().fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        // Cleared on every resume, so a set flag causes only one scroll.
        scrollOnResume = false;
    }
}
