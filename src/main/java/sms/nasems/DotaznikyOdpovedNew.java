/*
 * Displays one questionnaire from the selected child's contact list as a scrolling form, lets the
 * user answer it, and queues the answers for sending. onCreate reads the questionnaire index from
 * the intent. It then builds the form through refreshQuestions, which adds a header and then one
 * block per MessagePart. Unless questionnaire.sending is set, onCreate also wires the submit label
 * to buildSubmitDialog. Answer widgets write straight into their MessagePart (label for text,
 * flags for choices), and onAnswerChanged throttles NasemsUtils.reloadData before refreshing the
 * progress counter. sendAnswers serializes every part into one delimited body, records the
 * submission in oldContacts and queues a request.
 */
package sms.nasems;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;

import app.model.Conversation;
import app.model.MessagePart;
import app.model.ToggleRadioButton;
import androidx.appcompat.app.AppCompatActivity;

public class DotaznikyOdpovedNew extends AppCompatActivity {

    /**
     * Index into NasemsUtils.selectedChild.contacts, parsed from the "Dotaznik" intent extra. It
     * stays -1 when the extra is missing or not a number, and onCreate then stops before building
     * the form.
     */
    public int questionIndex = -1;
    /**
     * The questionnaire being shown. It stays null until onCreate has validated the index, and
     * updateProgress returns early while it is null.
     */
    public Conversation questionnaire = null;
    /**
     * Container that refreshQuestions recreates on every call. addHeader and addQuestionView
     * append to it, so they can only run after refreshQuestions has assigned it.
     */
    public LinearLayout contentLayout;
    /**
     * Progress label. It is null until onCreate assigns it, and updateProgress skips its work in
     * that case.
     */
    public TextView progressView;
    /**
     * Deadline before which onAnswerChanged skips NasemsUtils.reloadData. onCreate moves it five
     * seconds past the moment the screen opened.
     */
    public Calendar openedAt = NasemsUtils.getCzechCalendar();
    /**
     * Anonymity checkbox, created by buildSubmitDialog only when questionnaire.starred is set. It
     * is kept between dialog openings so the choice carries over, and sendAnswers reads it; while
     * it is null the answer is sent as not anonymous.
     */
    public CheckBox anonymousCheck = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dotazniky_odpoved_new);
        NasemsUtils.applyDarkTheme(this);
        NasemsUtils.currentActivity = this;


        NasemsUtils.reloadState();
        NasemsUtils.showTitleSafely("DOTAZNÍKY", R.id.activity_dotaznikyodpovednew, "#003F9E");

        NasemsUtils.ignore("Dotazníky");

        // A missing extra makes parseInt fail on null, which throws NumberFormatException, and any
        // parse failure is swallowed. Either way questionIndex keeps its -1 default.
        try {
            questionIndex = Integer.parseInt(getIntent().getStringExtra("Dotaznik"));
        } catch (Exception ex) {
        }

        NasemsUtils.centerText((TextView) findViewById(R.id.textView9));

        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout), 10, 60, 10, 0);
        NasemsUtils.setViewSize(findViewById(R.id.textView9), 0, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView), 45, 45);
        NasemsUtils.setMargins(findViewById(R.id.scrollviewdotazniky), 0, 10, 0, 0);
        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky), 10, 0, 10, 0);

        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.dotazniknadpis), NasemsUtils.baseTextSize, 0, true, "#ffffff");
        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.textView15), NasemsUtils.baseTextSize + 4, 0, true, "#ffffff");

        // The back arrow is wired before the early returns below, so the user can still leave a
        // screen that has no questionnaire loaded.
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToList();
            }
        });
        // With no selected child or an out-of-range index, the screen keeps only its static
        // layout: no questions and no submit handler. For example, with three contacts an index of
        // 3 returns here.
        if (NasemsUtils.selectedChild == null) return;
        if ((questionIndex < 0) || (questionIndex >= NasemsUtils.selectedChild.contacts.size()))
            return;
        // Without this step the first answer given within five seconds of opening would trigger a
        // data reload.
        openedAt.add(Calendar.SECOND, 5); //Five seconds delay
        questionnaire = NasemsUtils.selectedChild.contacts.get(questionIndex);
        TextView title = (TextView) findViewById(R.id.textView9);
        title.setText(questionnaire.subject);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxLines(1);

        // Assigned before refreshQuestions because refreshQuestions calls updateProgress, which
        // needs this view to show the counter.
        progressView = (TextView) findViewById(R.id.dotazniknadpis);

        refreshQuestions();
        final DotaznikyOdpovedNew don = this;
        // A questionnaire that is already sending is read-only, so the submit label is hidden and
        // never gets a click handler.
        if (questionnaire.sending) findViewById(R.id.textView15).setVisibility(View.GONE);
        else findViewById(R.id.textView15).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                don.buildSubmitDialog();
            }
        });
    }

    /**
     * Builds the intro block in order: a title bar, an instruction line, and a legend row of three
     * numbered circles (1 single choice, 2 multiple choice, 3 written answer). These are followed
     * by a dotted divider and the total question count, plus a note that answers are remembered
     * when the questionnaire is still editable. The legend numbers are display text only and are
     * not the kind values that addQuestionView tests.
     */
    public void addHeader() {
        NasemsUtils.logDebug("ADDINFO");
        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
        TextView headerView = new TextView(NasemsUtils.currentActivity);
        headerView.setBackgroundResource(R.drawable.ovaltopdotazniky);
        headerView.setLayoutParams(vparams);
        // 0x11 is Gravity.CENTER, which combines CENTER_VERTICAL (0x10) and CENTER_HORIZONTAL
        // (0x01).
        headerView.setGravity(0x11);
        NasemsUtils.applyTextStyle(headerView, NasemsUtils.baseTextSize, 0, true, "#ffffff");
        // The title is inserted at position 0 so it sits above everything added later to
        // contentLayout.
        contentLayout.addView(headerView, 0);       headerView.setText("Vítejte v dotazníku");


        TextView info = new TextView(NasemsUtils.currentActivity);
        vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vparams.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), 0);
        info.setLayoutParams(vparams);
        contentLayout.addView(info);
        info.setText(Html.fromHtml(questionnaire.sending ? "Pro vyplňování dotazníku jsou použity otázky dle typu" : "Pro vyplňování dotazníku odpovězte dle typu otázky:"));
        info.setGravity(0x11);
        info.setPadding(0, NasemsUtils.dpToPx(15), 0, NasemsUtils.dpToPx(15));
        NasemsUtils.styleTextBoldFlag(info, true);


        LinearLayout layoutIcons = new LinearLayout(NasemsUtils.currentActivity);
        layoutIcons.setOrientation(LinearLayout.HORIZONTAL);
        vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutIcons.setLayoutParams(vparams);

        LinearLayout votazka = new LinearLayout(NasemsUtils.currentActivity);
        votazka.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ew = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each of the three legend columns gets weight 1, so the row splits into equal thirds.
        ew.weight = 1.0f;
        votazka.setLayoutParams(ew);
        layoutIcons.addView(votazka);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
        ll.gravity = Gravity.CENTER_HORIZONTAL;

        TextView kolecko1 = new TextView(NasemsUtils.currentActivity);
        kolecko1.setBackgroundResource(R.drawable.koleckodotazikyodpoved);

        votazka.addView(kolecko1);
        kolecko1.setLayoutParams(ll);
        kolecko1.setGravity(0x11);
        kolecko1.setText("1");
        NasemsUtils.applyTextStyle(kolecko1, NasemsUtils.baseTextSize + 8, 24, true, "#ffffff");

        TextView jeko = new TextView(NasemsUtils.currentActivity);
        jeko.setPadding(0, NasemsUtils.dpToPx(5), 0, NasemsUtils.dpToPx(15));
        jeko.setText(Html.fromHtml("<b>JEDNA</b><br>MOŽNOST"));
        jeko.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        jeko.setGravity(0x11);
        votazka.addView(jeko);
        NasemsUtils.styleTextBoldFlag(jeko, true);


        LinearLayout votazka2 = new LinearLayout(NasemsUtils.currentActivity);
        votazka2.setOrientation(LinearLayout.VERTICAL);
        layoutIcons.addView(votazka2);
        ew = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ew.weight = 1.0f;
        votazka2.setLayoutParams(ew);

        ll = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
        ll.gravity = Gravity.CENTER_HORIZONTAL;

        TextView kolecko2 = new TextView(NasemsUtils.currentActivity);
        kolecko2.setBackgroundResource(R.drawable.koleckodotazikyodpoved);
        votazka2.addView(kolecko2);
        kolecko2.setLayoutParams(ll);
        kolecko2.setGravity(0x11);
        kolecko2.setText("2");
        NasemsUtils.applyTextStyle(kolecko2, NasemsUtils.baseTextSize + 8, 24, true, "#ffffff");


        jeko = new TextView(NasemsUtils.currentActivity);
        jeko.setPadding(0, NasemsUtils.dpToPx(5), 0, NasemsUtils.dpToPx(15));
        jeko.setText(Html.fromHtml("<b>VÍCE</b><br>MOŽNOSTÍ"));
        LinearLayout.LayoutParams vparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vparams2.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), 0);
        jeko.setLayoutParams(vparams2);
        jeko.setGravity(0x11);
        votazka2.addView(jeko);
        NasemsUtils.styleTextBoldFlag(jeko, true);


        LinearLayout votazka3 = new LinearLayout(NasemsUtils.currentActivity);
        votazka3.setOrientation(LinearLayout.VERTICAL);
        layoutIcons.addView(votazka3);
        ew = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ew.weight = 1.0f;
        votazka3.setLayoutParams(ew);

        ll = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
        ll.gravity = Gravity.CENTER_HORIZONTAL;

        TextView kolecko3 = new TextView(NasemsUtils.currentActivity);
        NasemsUtils.applyTextStyle(kolecko3, NasemsUtils.baseTextSize + 8, 24, true, "#ffffff");
        kolecko3.setBackgroundResource(R.drawable.koleckodotazikyodpoved);

        votazka3.addView(kolecko3);
        kolecko3.setLayoutParams(ll);
        kolecko3.setGravity(0x11);
        kolecko3.setText("3");


        jeko = new TextView(NasemsUtils.currentActivity);
        jeko.setPadding(0, NasemsUtils.dpToPx(5), 0, NasemsUtils.dpToPx(15));
        jeko.setText(Html.fromHtml("<b>VYPLNĚNÍ</b><br>ODPOVĚDI"));
        jeko.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        jeko.setGravity(0x11);
        votazka3.addView(jeko);
        NasemsUtils.styleTextBoldFlag(jeko, true);


        contentLayout.addView(layoutIcons);


        ImageView img = new ImageView(NasemsUtils.currentActivity);
        vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vparams.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPxVertical(5), NasemsUtils.dpToPx(20), NasemsUtils.dpToPxVertical(5));
        img.setLayoutParams(vparams);
        img.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
        // The dotted divider drawable is drawn in a software layer instead of a hardware one;
        // addQuestionView sets its dividers up the same way.
        img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        contentLayout.addView(img);

        info = new TextView(NasemsUtils.currentActivity);
        contentLayout.addView(info);
        // pickPluralForm chooses one of the three supplied Czech forms based on the number of
        // parts, and formatHtmlTags turns the <2> markup into styled text.
        String subjectStr = NasemsUtils.formatHtmlTags("Dotazník obsahuje celkem <2>" + questionnaire.parts.size() + "</2> "
                + NasemsUtils.pickPluralForm(questionnaire.parts.size(), "otázku", "otázky", "otázek") + ".");
        info.setText(subjectStr);
        info.setGravity(0x11);
        info.setPadding(0, NasemsUtils.dpToPx(15), 0, NasemsUtils.dpToPx(5));
        NasemsUtils.styleBodyText(info);

        // Shown only while the questionnaire can still be edited, since a sending one cannot be
        // changed.
        if (!questionnaire.sending) {
            vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            vparams.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), 0);

            TextView subj = new TextView(NasemsUtils.currentActivity);
            subj.setPadding(0, NasemsUtils.dpToPx(15), 0, NasemsUtils.dpToPx(15));
            subjectStr = NasemsUtils.formatHtmlTags("Aplikace si Vaše odpovědi <2>pamatuje,</2> pokud dotazník <2>nedokončíte</2> a ihned jej neodešlete do účtu mateřské školy.");
            subj.setText(subjectStr);
            subj.setLayoutParams(vparams);
            subj.setGravity(0x11);
            NasemsUtils.styleBodyText(subj);
            contentLayout.addView(subj);
        }
    }

    /**
     * Appends one question block: a divider, the heading "OTÁZKA č." with the 1-based number qi +
     * 1, and the question text from q.address. An input then follows, chosen by q.kind: 0 is a
     * text field bound to q.label, 1 is a radio group bound to q.flags, and 2 is a checkbox list
     * bound to q.flags. Any other kind shows only the heading and the text.
     */
    public void addQuestionView(MessagePart q, int qi) {
        ImageView img = new ImageView(NasemsUtils.currentActivity);
        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vparams.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPxVertical(15), NasemsUtils.dpToPx(20), NasemsUtils.dpToPxVertical(15));
        img.setLayoutParams(vparams);
        img.setBackgroundResource(R.drawable.dottedlinegrayhsmallnew);
        img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        contentLayout.addView(img);


        LinearLayout.LayoutParams ll5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
        TextView sn = new TextView(NasemsUtils.currentActivity);
        sn.setLayoutParams(ll5);
        sn.setGravity(0x11);
        NasemsUtils.applyTextStyle(sn, NasemsUtils.baseTextSize, 0, true, "#bd9e4f");
        sn.setText("OTÁZKA č. " + (qi + 1));
        contentLayout.addView(sn);

        TextView text = new TextView(NasemsUtils.currentActivity);
        text.setText(q.address);
        LinearLayout.LayoutParams vparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        text.setPadding(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(15));
        text.setLayoutParams(vparams2);
        text.setGravity(0x11);
        NasemsUtils.styleTextBoldFlag(text, true);
        // Makes web URLs in the question text tappable, and setTextIsSelectable lets the user copy
        // the text.
        Linkify.addLinks(text, Linkify.WEB_URLS);
        text.setTextIsSelectable(true);

        contentLayout.addView(text);
        TextView small = new TextView(NasemsUtils.currentActivity);

        if (q.kind == 0) {

            vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            vparams.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(20));

            small.setText("(vyplňte textem, který vystihuje Vaší odpověď)");

            EditText answer = new EditText(NasemsUtils.currentActivity);
            // Shows the text already held in q.label, so a draft answer reappears whenever the
            // form is rebuilt.
            answer.setText(q.label);
            answer.setPadding(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10));
            answer.setLineSpacing(5, 1);

            contentLayout.addView(answer);

            answer.setMinHeight(NasemsUtils.dpToPx(100));
            answer.setGravity(Gravity.TOP | Gravity.LEFT);
            answer.setBackgroundResource(R.drawable.ovalgreylight2);
            answer.setLayoutParams(vparams);
            answer.setHint(questionnaire.sending ? "Text Vaší odpovědi zůstal nevyplněn" : "Text Vaší odpovědi:");
            NasemsUtils.styleBodyText(answer);

            // In read-only mode the field is disabled and gets no watcher, so q.label cannot
            // change here.
            if (questionnaire.sending) answer.setEnabled(false);
            else {
                answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                answer.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable arg0) {
                        // Every edit copies the whole current text into q.label, so the model
                        // always matches the field, and sendAnswers reads q.label.
                        q.label = answer.getText().toString();
                        onAnswerChanged();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                    }
                });
            }

        } else if (q.kind == 1) {

            small.setText("(můžete vybrat pouze jednu možnost)");
            RadioGroup layout = new RadioGroup(NasemsUtils.currentActivity);

            // One ToggleRadioButton per option, added in attachment order. Its tag holds the
            // option index.
            for (int i = 0; i < q.attachments.size(); i++) {
                LinearLayout.LayoutParams vparams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                vparams3.setMargins(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(5));
                RadioButton choice = new ToggleRadioButton(NasemsUtils.currentActivity);
                choice.setPadding(NasemsUtils.dpToPx(10), 0, 0, 0);
                choice.setLayoutParams(vparams3);
                choice.setText(q.attachments.get(i));
                choice.setTag(i);
                NasemsUtils.styleTextSize(choice, NasemsUtils.baseTextSize - 2);

                if (questionnaire.sending) choice.setEnabled(false);
                // setButtonTintList exists only from API 21, so older devices use the androidx
                // compat helper to apply the same gold tint.
                if (Build.VERSION.SDK_INT < 21)
                    androidx.core.widget.CompoundButtonCompat.setButtonTintList(choice, ColorStateList.valueOf(Color.argb(255, 189, 158, 79)));
                else
                    choice.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 189, 158, 79)));


                layout.addView(choice);
            }
            // Restores the saved choice by checking the first option whose flag is true; any later
            // true flags are not shown. Child i matches flag i because the buttons were added in
            // attachment order.
            for (int i = 0; i < q.flags.size(); i++) {
                boolean b = q.flags.get(i);
                if (b) {
                    // This check runs before the change listener is attached, so restoring a saved
                    // answer does not call onAnswerChanged.
                    layout.check(layout.getChildAt(i).getId());
                    break;
                }
            }
            if (questionnaire.sending) layout.setEnabled(false);
            else
                layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Rewrites all flags so that only the chosen index is true; picking the
                        // second of three options gives [false, true, false]. When the group
                        // reports no selection (id -1), findViewById returns null and indexOfChild
                        // returns -1, so every flag is cleared.
                        RadioButton rb = (RadioButton) radioGroup.findViewById(i);
                        int index = radioGroup.indexOfChild(rb);
                        for (int j = 0; j < q.flags.size(); j++) {
                            q.flags.set(j, j == index);
                        }
                        onAnswerChanged();
                    }
                });

            contentLayout.addView(layout);
        } else if (q.kind == 2) {
            small.setText("(vybrat můžete více možností)");

            for (int i = 0; i < q.attachments.size(); i++) {
                LinearLayout.LayoutParams vparams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                vparams3.setMargins(NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(5), NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(5));
                CheckBox choice = new CheckBox(NasemsUtils.currentActivity);
                choice.setLayoutParams(vparams3);
                choice.setPadding(NasemsUtils.dpToPx(10), 0, 0, 0);
                choice.setText(q.attachments.get(i));
                choice.setTag(i);
                NasemsUtils.styleTextSize(choice, NasemsUtils.baseTextSize - 2);

                if (Build.VERSION.SDK_INT < 21)
                    androidx.core.widget.CompoundButtonCompat.setButtonTintList(choice, ColorStateList.valueOf(Color.argb(255, 189, 158, 79)));
                else
                    choice.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 189, 158, 79)));
                // Reads q.flags at the option's index, so flags must have at least as many entries
                // as attachments.
                if (q.flags.get(i)) choice.setChecked(true);

                if (questionnaire.sending) choice.setEnabled(false);
                else
                    choice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            // The tag stores the option index, which is parsed back from the tag's
                            // string form. A click listener is used rather than a checked-change
                            // listener, so the setChecked restore above does not fire it.
                            q.flags.set(Integer.parseInt(v1.getTag().toString()), (((CheckBox) v1).isChecked()));
                            onAnswerChanged();
                        }
                    });

                contentLayout.addView(choice);
            }
        }
    }

    /**
     * Throttles reloads to one per five-second window, while the progress counter updates on every
     * change. Example: opening at 10:00:00 sets the deadline to 10:00:05. A change at 10:00:03
     * skips the reload; a change at 10:00:06 reloads and moves the deadline to 10:00:11.
     */
    public void onAnswerChanged() {
        if (NasemsUtils.getCzechCalendar().after(openedAt)) {
            NasemsUtils.reloadData();
            openedAt = NasemsUtils.getCzechCalendar();
            openedAt.add(Calendar.SECOND, 5); //Five seconds delay
        }
        updateProgress();
    }

    /**
     * Tints the back arrow gold as visual feedback, then switches to the Dotazniky list. Both the
     * arrow and the system back key end up here.
     */
    public void returnToList() {
        ImageView backb = (ImageView) findViewById(R.id.imageView2);
        backb.setColorFilter(Color.argb(255, 189, 158, 78));
        NasemsUtils.switchToPage(Dotazniky.class);
    }

    public final void sendAnswers() {
        // The new id is stored on the questionnaire, copied onto the record below, and used as the
        // key of the queued request.
        questionnaire.unread = NasemsUtils.generateUniqueId();

        // Each answer is "<question>{;}<value>"; chosen options are joined by {*}, answers by {E}
        String body = "";
        // Example body for a text answer "Ano", a single choice of the second option, and a
        // multiple choice of the first and third options: "Q1{;}Ano{E}Q2{;}2{E}Q3{;}1{*}3", where
        // Q1 to Q3 are the parts' body values. Option numbers are 1-based. A choice question with
        // nothing selected leaves its value empty after {;}.
        for (int i = 0; i < questionnaire.parts.size(); i++) {
            MessagePart q = questionnaire.parts.get(i);
            body += q.body + "{;}";
            if (q.kind == 0) body += NasemsUtils.stripMarkup(q.label);
            else if (q.kind == 1) {
                for (int j = 0; j < q.flags.size(); j++) {
                    if (q.flags.get(j)) {
                        body += (j + 1);
                        break;
                    }
                }
            } else if (q.kind == 2) {
                boolean azkdyzi = false;
                for (int j = 0; j < q.flags.size(); j++) {
                    if (q.flags.get(j)) {
                        body += (j + 1) + "{*}";
                        azkdyzi = true;
                    }
                }
                // Removes only the trailing three-character "{*}". The flag guards against
                // chopping into the "{;}" separator when nothing was chosen.
                if (azkdyzi)
                    body = body.substring(0, body.length() - 3);
            }
            // {E} goes only between answers, never after the last one.
            if ((i + 1) < questionnaire.parts.size()) body += "{E}";
        }
        boolean anonym = false;
        // Stays false unless the submit dialog created the checkbox, which happens only for
        // starred questionnaires.
        if (anonymousCheck != null) anonym = anonymousCheck.isChecked();

        // A minimal Conversation carrying the same unread id and threadId is added to oldContacts
        // as a local record of this submission.
        Conversation dt = new Conversation();
        dt.unread = questionnaire.unread;
        dt.threadId = questionnaire.threadId;
        NasemsUtils.selectedChild.oldContacts.add(dt);

        // The request fields are separated by {|}: the action name, the child's name, the thread
        // id, the anonymity flag "1" or "0", and the serialized body. The request is keyed by the
        // unread id generated above.
        NasemsUtils.queueSimpleRequest("dotaznik_odpovedet{|}" + NasemsUtils.selectedChild.name + "{|}" + questionnaire.threadId + "{|}" + (anonym ? "1" : "0") + "{|}" + body, questionnaire.unread);
        NasemsUtils.reloadData();

        NasemsUtils.label = "";
        NasemsUtils.switchToPage(Dotazniky.class);
        NasemsUtils.showToast("Dotazník zodpovězen");

    }

    /**
     * Builds a custom confirmation dialog containing a header with a title and a close cross, a
     * warning when some questions are unanswered, an explanation, an anonymity checkbox for
     * starred questionnaires, and ZPĚT/ODESLAT buttons. The dialog is stored in
     * NasemsUtils.activeDialog, and the two buttons cancel it through that shared reference.
     */
    public final void buildSubmitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.currentActivity);

        LinearLayout entriesView = new LinearLayout(NasemsUtils.currentActivity);

        entriesView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout headerView = new LinearLayout(NasemsUtils.currentActivity);
        headerView.setOrientation(LinearLayout.HORIZONTAL);
        headerView.setBackgroundResource(R.drawable.ovaltopdotazniky);
        headerView.setLayoutParams(vparams);

        LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView titleView = new TextView(NasemsUtils.currentActivity);
        // Weight 1 lets the title take the spare width, which pushes the close cross to the right
        // edge.
        tvparams.weight = 1;

        titleView.setLayoutParams(tvparams);
        titleView.setText("ODESLAT DOTAZNÍK");
        NasemsUtils.applyTextStyle(titleView, NasemsUtils.baseTextSize, 16, true, "#ffffff");
        titleView.setPadding(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(15), 0, NasemsUtils.dpToPx(15));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        headerView.addView(titleView);
        final ImageButton closeButton = new ImageButton(NasemsUtils.currentActivity);
        closeButton.setBackgroundResource(R.drawable.krizek);
        LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
        cparams.gravity = Gravity.CENTER_VERTICAL;
        closeButton.setLayoutParams(cparams);

        headerView.addView(closeButton);
        entriesView.addView(headerView);
        entriesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The warning appears only when countUnsent reports at least one unanswered question.
        // pickPluralForm fills in both the verb and the noun phrase for that count.
        int unanswered = questionnaire.countUnsent();
        if (unanswered > 0) {
            TextView warning = new TextView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(20), 0);
            warning.setLayoutParams(ll);
            NasemsUtils.styleBodyText(warning);

            warning.setText(NasemsUtils.formatHtmlTags("V dotazníku <2>" +
                    NasemsUtils.pickPluralForm(unanswered, "zůstala ", "zůstaly ", "zůstalo ") +
                    unanswered +
                    NasemsUtils.pickPluralForm(unanswered, " otázka nezodpovězena", " otázky nezodpovězeny",
                            " otázek nezodpovězených") + "</2>"
            ));
            entriesView.addView(warning);
        }

        TextView text = new TextView(NasemsUtils.currentActivity);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setMargins(NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(20), NasemsUtils.dpToPx(20), 0);
        text.setLayoutParams(ll);
        text.setText(NasemsUtils.formatHtmlTags("Kliknutím na tlačítko <2>ODESLAT</2> dokončíte vyplňování dotazníku a odešlete jej mateřské škole."));
        NasemsUtils.styleBodyText(text);
        entriesView.addView(text);

        if (questionnaire.starred) {
            CheckBox anonym = new CheckBox(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll2.setMargins(NasemsUtils.dpToPx(15), NasemsUtils.dpToPx(15), 0, NasemsUtils.dpToPx(5));
            anonym.setLayoutParams(ll2);
            anonym.setText("Odpovědět anonymně");
            // A new checkbox is created on every opening; it copies the previous one's state
            // before replacing it, so closing and reopening keeps the user's choice.
            if (anonymousCheck != null) anonym.setChecked(anonymousCheck.isChecked());

            if (Build.VERSION.SDK_INT < 21)
                androidx.core.widget.CompoundButtonCompat.setButtonTintList(anonym, ColorStateList.valueOf(Color.argb(255, 189, 158, 79)));
            else
                anonym.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 189, 158, 79)));
            NasemsUtils.styleBodyText(anonym);
            anonymousCheck = anonym;


            entriesView.addView(anonym);
        }

        LinearLayout hl = new LinearLayout(NasemsUtils.currentActivity);
        LinearLayout.LayoutParams hlll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hlll.setMargins(0, NasemsUtils.dpToPx(20), 0, 0);
        hl.setOrientation(LinearLayout.HORIZONTAL);
        hl.setLayoutParams(hlll);
        ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same params object is shared by both buttons, so with weight 1 each they split the
        // row into equal halves.
        ll.weight = 1;

        final Button back = new Button(NasemsUtils.currentActivity);
        hl.addView(back);
        back.setLayoutParams(ll);
        back.setText("ZPĚT");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NasemsUtils.activeDialog != null) NasemsUtils.activeDialog.cancel();
            }
        });


        final Button sendbutton = new Button(NasemsUtils.currentActivity);
        hl.addView(sendbutton);
        sendbutton.setLayoutParams(ll);
        sendbutton.setText("ODESLAT");

        NasemsUtils.styleTextBoldColor(back, true, "#404040");
        NasemsUtils.styleTextBoldColor(sendbutton, true, "#ffffff");

        back.setBackgroundResource(R.drawable.ovalbottomlightgreyleft);
        sendbutton.setBackgroundResource(R.drawable.ovalbottomdarkgreyright);

        final DotaznikyOdpovedNew don = this;
        sendbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before sendAnswers runs, and sendAnswers then switches
                // to the list page.
                if (NasemsUtils.activeDialog != null) NasemsUtils.activeDialog.cancel();
                don.sendAnswers();
            }
        });
        entriesView.addView(hl);
        builder.setView(entriesView);

        // The dialog is created only after setView. The close cross is wired afterwards because
        // its listener needs this dialog instance.
        final AlertDialog dialog = builder.create();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // getWindow can return null, so the rounded background is set only when a window exists.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(R.drawable.oval);
        NasemsUtils.activeDialog = dialog;
        dialog.show();
    }


    /**
     * On destroy this calls NasemsUtils.startUpload(0) just as onPause does, and also clears the
     * shared isMenuOpen flag.
     */
    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy dotaznikyodpovednew");
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }

    /**
     * Each time the screen is paused it calls NasemsUtils.startUpload(0), so the call happens even
     * when the activity is not destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause dotaznikyodpovednew");
    }

    /**
     * The system back key leads to the list page through returnToList instead of the default
     * finish.
     */
    @Override
    public void onBackPressed() {
        returnToList();
    }

    /**
     * Rebuilds the whole form from the model. It clears lineardotazniky, creates a fresh
     * contentLayout, and adds the header plus one block per part, so every widget shows the
     * current label and flags values. onCreate calls it once, after questionnaire and progressView
     * are set.
     */
    public void refreshQuestions() {
        NasemsUtils.logDebug("REFRESH DOTAZNIKYODPOVEDNEW");
        NasemsUtils.markMessagesRead("Dotazníky", "Dotazniky");
        LinearLayout H = (LinearLayout) findViewById(R.id.lineardotazniky);
        H.removeAllViews();

        // The counter update does not depend on contentLayout, so it can run before the form is
        // rebuilt.
        updateProgress();


        LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        contentLayout = new LinearLayout(NasemsUtils.currentActivity);
        vparams.setMargins(NasemsUtils.dpToPx(10), 0, NasemsUtils.dpToPx(10), NasemsUtils.dpToPx(10));
        contentLayout.setBackgroundResource(R.drawable.oval);
        contentLayout.setLayoutParams(vparams);

        contentLayout.setOrientation(LinearLayout.VERTICAL);
        H.addView(contentLayout);

        addHeader();
        for (int i = 0; i < questionnaire.parts.size(); i++) {
            addQuestionView(questionnaire.parts.get(i), i);
        }
    }

    /**
     * Answered count = number of parts − countUnsent(); for example, 8 parts with 3 unsent shows
     * "5/8". The label becomes visible once at least one question is answered, and this method
     * never hides it again.
     */
    public final void updateProgress() {
        if (progressView == null) return;
        if (questionnaire == null) return;
        int submitted = questionnaire.parts.size() - questionnaire.countUnsent();
        if (submitted > 0) progressView.setVisibility(View.VISIBLE);
        progressView.setText("Otázek odpovězeno: " + submitted + "/" + questionnaire.parts.size());
    }
}
