/*
 * Builds one page of a questionnaire taken from the selected child's contact list, and on the last
 * page sends the collected answers. The step argument picks the page: 0 gives an introduction to
 * the answer types, 1 up to the number of parts shows part step-1 with a text field, radio group
 * or check boxes, and any larger step gives the send page. The answer widgets write straight into
 * the shared Conversation's parts, so the send page and SendAnswers read what earlier pages
 * stored, with no save step. Every page gets a title bar on top and a bottom bar whose arrows ask
 * the host DotaznikyOdpoved activity to move one step back or forward.
 */
package app.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.widget.CompoundButtonCompat;
import sms.nasems.Dotazniky;
import sms.nasems.DotaznikyOdpoved;
import sms.nasems.NasemsUtils;
import sms.nasems.R;

public class QuestionnaireFragment extends Fragment {

    /**
     * Part shown on a question page, set in onCreateView from step-1; it stays null on the intro
     * and send pages. The answer listeners write into it.
     */
    public MessagePart currentQuestion = null;
    /**
     * Anonymity box, created only on the send page of a starred questionnaire; SendAnswers treats
     * null as "not anonymous".
     */
    public CheckBox anon = null;
    /**
     * Questionnaire being answered, looked up by position in onCreateView; its parts carry both
     * the questions and the answers edited on the question pages.
     */
    public Conversation dotaznik = null;

    /**
     * Title and message views of the send page, kept so setUserVisibleHint can rewrite them with a
     * fresh unanswered count; on every other page both stay null.
     */
    public TextView currentTitle = null;
    public TextView currentText = null;

    public PageListener listener;

    /**
     * Bundle keys under which newInstance stores position and step and from which onCreate reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Index into NasemsUtils.selectedChild.contacts; stays 0 when the fragment has no arguments.
     */
    public int position;
    /**
     * Page selector. With 3 parts, steps 0, 1, 2, 3 and 4 give the intro, questions 1 to 3 and the
     * send page.
     */
    public int step;

    /**
     * position indexes NasemsUtils.selectedChild.contacts, and step picks the page as
     * described on the class.
     */
    public static QuestionnaireFragment newInstance(int position, int step)
    {
        // The values go into the arguments bundle rather than straight into fields, because the
        // framework keeps a fragment's arguments when it recreates it through the empty
        // constructor, and onCreate then restores them.
        QuestionnaireFragment fragment = new QuestionnaireFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, position);
        args.putInt(ARG_PARAM2, step);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called after every answer change so the host can refresh its pages; the cast throws
     * ClassCastException if the fragment is hosted by any other activity.
     */
    public void onAnswerChanged()
    {
        ((DotaznikyOdpoved)getActivity()).refreshPage();
    }

    /**
     * Serialises all parts, queues them as one request under a fresh id, then reloads data and
     * leaves for the questionnaire list. Each part gives body + "{;}" + answer, and parts are
     * joined by "{E}". Example: part "a" of kind 1 with flags [false, true] and part "b" of kind 0
     * with label "ok" give "a{;}2{E}b{;}ok".
     */
    public final void SendAnswers()
    {
        // The new id is stored on the questionnaire, then reused as the request id and on the
        // record added to oldContacts, so all three carry the same value.
        dotaznik.unread = NasemsUtils.generateUniqueId();

        String concat="";
        for(int i=0;i<dotaznik.parts.size();i++)
        {
            MessagePart p = dotaznik.parts.get(i);
            concat += p.body+"{;}";

            // Free-text answer: the typed label, passed through stripMarkup before it is appended.
            if(p.kind==0)
            {
                concat += NasemsUtils.stripMarkup(p.label);
            }
            else if(p.kind==1)
            {
                // Single choice: only the 1-based index of the first set flag is written, and the
                // loop stops there. Flags [false, false, true] append "3". With no flag set, the
                // part ends right after "{;}".
                for(int z=0;z<p.flags.size();z++)
                {
                    if(p.flags.get(z))
                    {
                        concat+=(z+1);
                        break;
                    }
                }
            }
            else if(p.kind==2)
            {
                // Set once any flag has been written, so the trailing separator is cut only when
                // there is one to cut.
                boolean ok =false;
                for(int z=0;z<p.flags.size();z++)
                {
                    if(p.flags.get(z))
                    {
                        // Multiple choice: every set flag adds its 1-based index followed by
                        // "{*}".
                        concat+=(z+1)+"{*}";
                        ok = true;
                    }
                }

                if(ok)
                {
                    // Removes the last "{*}", which is three characters long. Flags [true, false,
                    // true] first build "1{*}3{*}" and end as "1{*}3".
                    concat = concat.substring(0,concat.length()-3);
                }
            }

            // The separator goes only between parts, never after the last one; with no parts at
            // all concat stays empty.
            if(i+1<dotaznik.parts.size())
            {
                concat+="{E}";
            }
        }

        // Without the box, which exists only on a starred questionnaire's send page, the answer is
        // sent with the anonymity field "0".
        boolean anonymous = false;
        if(anon!=null)
            anonymous = anon.isChecked();

        // A record with the new id and the questionnaire's thread id goes into oldContacts before
        // the request is queued.
        Conversation c = new Conversation();
        c.unread = dotaznik.unread;
        c.threadId = dotaznik.threadId;
        NasemsUtils.selectedChild.oldContacts.add(c);

        // Request fields are joined by "{|}": command, child name, thread id, "1" or "0" for
        // anonymity, then the serialised answers. The second argument is the id generated at the
        // top of this method.
        NasemsUtils.queueSimpleRequest(
                "dotaznik_odpovedet{|}"+NasemsUtils.selectedChild.name+"{|}"+dotaznik.threadId+"{|}"+
                        ((anonymous)?"1":"0")+"{|}"+
                        concat,
                dotaznik.unread);

        // Runs only after the request is queued, and is followed by the switch to the Dotazniky
        // page and a confirmation toast.
        NasemsUtils.reloadData();

        NasemsUtils.switchToPage(Dotazniky.class);

        NasemsUtils.showToast("Dotazník zodpovězen");
    }

    public QuestionnaireFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, position and step both stay 0, which gives the intro page of the
        // first contact.
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_PARAM1);
            step = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_dotazniky, container, false);

        // Looked up each time the view is built, not in onCreate, so a rebuilt view reads the
        // current list. position must be a valid index, or get throws IndexOutOfBoundsException.
        dotaznik = NasemsUtils.selectedChild.contacts.get(position);

        // scroll receives the page body; footerScroll receives what sits under it: separators, the
        // hint line, the anonymity box and the send button.
        final LinearLayout scroll = rootView.findViewById(R.id.linearfragmentdotazniky);
        final LinearLayout footerScroll = rootView.findViewById(R.id.linearfragmentdotaznikymainbottom);

        scroll.setPadding(NasemsUtils.dpToPx(16),0,NasemsUtils.dpToPx(16),0);

        final LinearLayout linearfragmentdotaznikroot = rootView.findViewById(R.id.linearfragmentdotaznikroot);
        final LinearLayout linearfragmentdotaznikymain = rootView.findViewById(R.id.linearfragmentdotaznikymain);

        // Views are created with NasemsUtils.currentActivity as their context, not with the
        // fragment's own context.
        final TextView title = new TextView(NasemsUtils.currentActivity);
        LinearLayout.LayoutParams fragmentdotaznikytitlecont = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPx(50));
        title.setBackgroundResource(R.drawable.ovaltopdotazniky);
        title.setLayoutParams(fragmentdotaznikytitlecont);
        title.setGravity(Gravity.CENTER);
        NasemsUtils.applyTextStyle(title, NasemsUtils.baseTextSize, Typeface.NORMAL, true,"#ffffff");
        // Inserted at index 0 so the title bar sits above whatever the layout already holds in
        // this container.
        linearfragmentdotaznikymain.addView(title,0);

        // Intro page, shown only for step 0; its bottom bar shows "ZAČÍT" and a right arrow only.
        if(step==0)
        {
            title.setText("Vítejte v dotazníku");

            final TextView text1 = new TextView(NasemsUtils.currentActivity);
            scroll.addView(text1);

            // fromHtml turns the <br> into a real line break in the TextView.
            text1.setText(Html.fromHtml(
                    "Pro vyplňování dotazníku klikněte na Začít<br>a odpovězte dle typu otázky:"));
            text1.setGravity(Gravity.CENTER);
            text1.setPadding(0,NasemsUtils.dpToPx(15),0,NasemsUtils.dpToPx(15));

            NasemsUtils.styleTextBoldFlag(text1,true);



            // Row of three columns, each a numbered circle above a two-line caption. The captions
            // name the single-choice, multiple-choice and free-text answer types, which question
            // pages use for kinds 1, 2 and 0.
            LinearLayout penisL = new LinearLayout(NasemsUtils.currentActivity);
            penisL.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams penis = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            penisL.setLayoutParams(penis);

            LinearLayout vaginaL = new LinearLayout(NasemsUtils.currentActivity);
            vaginaL.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams vagina = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Every column is MATCH_PARENT wide with weight 1. In a horizontal row of width W the
            // leftover space is W - 3W = -2W, so each column gets W - 2W/3 = W/3, and the row
            // splits into equal thirds.
            vagina.weight=1;
            vaginaL.setLayoutParams(vagina);

            penisL.addView(vaginaL);

            LinearLayout.LayoutParams fragmentDotazniky40dp = new LinearLayout.LayoutParams(
                    NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
            // Centres the 40dp circle within its third of the row instead of leaving it at the
            // left edge.
            fragmentDotazniky40dp.gravity = Gravity.CENTER_HORIZONTAL;

            TextView intrauterinniTeliskoVasiZavisti = new TextView(NasemsUtils.currentActivity);
            intrauterinniTeliskoVasiZavisti.setBackgroundResource(R.drawable.koleckodotazikyodpoved);
            vaginaL.addView(intrauterinniTeliskoVasiZavisti);
            intrauterinniTeliskoVasiZavisti.setLayoutParams(fragmentDotazniky40dp);
            intrauterinniTeliskoVasiZavisti.setGravity(Gravity.CENTER);
            intrauterinniTeliskoVasiZavisti.setText("1");
            NasemsUtils.applyTextStyle(intrauterinniTeliskoVasiZavisti, NasemsUtils.baseTextSize+8, 24, true,"#ffffff");

            TextView jedna = new TextView(NasemsUtils.currentActivity);
            jedna.setPadding(0,NasemsUtils.dpToPx(5),0,NasemsUtils.dpToPx(15));
            jedna.setText(Html.fromHtml("<b>JEDNA</b><br>MOŽNOST"));
            LinearLayout.LayoutParams fragmentdotazinyodgap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            jedna.setLayoutParams(fragmentdotazinyodgap);
            jedna.setGravity(Gravity.CENTER);
            vaginaL.addView(jedna);
            NasemsUtils.styleTextBoldFlag(jedna,true);


            LinearLayout vaginaL1 = new LinearLayout(NasemsUtils.currentActivity);
            vaginaL1.setOrientation(LinearLayout.VERTICAL);
            penisL.addView(vaginaL1);
            LinearLayout.LayoutParams vagina1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            vagina1.weight=1;
            vaginaL1.setLayoutParams(vagina1);

            LinearLayout.LayoutParams fragmentDotazniky40dp1 = new LinearLayout.LayoutParams(
                    NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
            fragmentDotazniky40dp1.gravity = Gravity.CENTER_HORIZONTAL;

            TextView intrauterinniTeliskoVasiZavisti1 = new TextView(NasemsUtils.currentActivity);
            intrauterinniTeliskoVasiZavisti1.setBackgroundResource(R.drawable.koleckodotazikyodpoved);
            vaginaL1.addView(intrauterinniTeliskoVasiZavisti1);
            intrauterinniTeliskoVasiZavisti1.setLayoutParams(fragmentDotazniky40dp1);
            intrauterinniTeliskoVasiZavisti1.setGravity(Gravity.CENTER);
            intrauterinniTeliskoVasiZavisti1.setText("2");
            NasemsUtils.applyTextStyle(intrauterinniTeliskoVasiZavisti1, NasemsUtils.baseTextSize+8, 24, true,"#ffffff");

            TextView jedna1 = new TextView(NasemsUtils.currentActivity);
            jedna1.setPadding(0,NasemsUtils.dpToPx(5),0,NasemsUtils.dpToPx(15));
            jedna1.setText(Html.fromHtml("<b>VÍCE</b><br>MOŽNOSTÍ"));
            LinearLayout.LayoutParams fragmentdotazinyodgap1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            jedna1.setLayoutParams(fragmentdotazinyodgap1);
            jedna1.setGravity(Gravity.CENTER);
            vaginaL1.addView(jedna1);
            NasemsUtils.styleTextBoldFlag(jedna1,true);


            LinearLayout vaginaL2 = new LinearLayout(NasemsUtils.currentActivity);
            vaginaL2.setOrientation(LinearLayout.VERTICAL);
            penisL.addView(vaginaL2);
            LinearLayout.LayoutParams vagina2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            vagina2.weight=1;
            vaginaL2.setLayoutParams(vagina2);

            LinearLayout.LayoutParams fragmentDotazniky40dp2 = new LinearLayout.LayoutParams(
                    NasemsUtils.dpToPx(40), NasemsUtils.dpToPx(40));
            fragmentDotazniky40dp2.gravity = Gravity.CENTER_HORIZONTAL;

            TextView intrauterinniTeliskoVasiZavisti2 = new TextView(NasemsUtils.currentActivity);
            NasemsUtils.applyTextStyle(intrauterinniTeliskoVasiZavisti2, NasemsUtils.baseTextSize+8, 24, true,"#ffffff");
            intrauterinniTeliskoVasiZavisti2.setBackgroundResource(R.drawable.koleckodotazikyodpoved);
            vaginaL2.addView(intrauterinniTeliskoVasiZavisti2);
            intrauterinniTeliskoVasiZavisti2.setLayoutParams(fragmentDotazniky40dp2);
            intrauterinniTeliskoVasiZavisti2.setGravity(Gravity.CENTER);
            intrauterinniTeliskoVasiZavisti2.setText("3");

            TextView jedna2 = new TextView(NasemsUtils.currentActivity);
            jedna2.setPadding(0,NasemsUtils.dpToPx(5),0,NasemsUtils.dpToPx(15));
            jedna2.setText(Html.fromHtml("<b>VYPLNĚNÍ</b><br>ODPOVĚDI"));
            LinearLayout.LayoutParams fragmentdotazinyodgap2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            jedna2.setLayoutParams(fragmentdotazinyodgap2);
            jedna2.setGravity(Gravity.CENTER);
            vaginaL2.addView(jedna2);
            NasemsUtils.styleTextBoldFlag(jedna2,true);


            scroll.addView(penisL);

            ImageView separator = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            separatorParams.setMargins(NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5),
                    NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5));
            separator.setLayoutParams(separatorParams);
            separator.setBackgroundResource(R.drawable.dottedlinegrayh);
            // The dotted background is drawn in software, where the dash pattern of a dotted shape
            // is kept; hardware rendering can draw it as a solid line.
            separator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            scroll.addView(separator);

            LinearLayout.LayoutParams fragmentdotazniklabel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final TextView label = new TextView(NasemsUtils.currentActivity);
            label.setText(NasemsUtils.formatHtmlTags("Při vyplňování otázek se vždy můžete pomocí tlačítek <2>vrátit zpět</2> a odpověď <2>změnit</2> nebo ji <2>doplnit</2>"));
            label.setPadding(0,NasemsUtils.dpToPx(15),0,NasemsUtils.dpToPx(15));
            label.setLayoutParams(fragmentdotazniklabel);
            label.setGravity(Gravity.CENTER);
            scroll.addView(label);
            NasemsUtils.styleBodyText(label);

            ImageView separator2 = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams separatorParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            separatorParams2.setMargins(NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5),
                    NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5));
            separator2.setLayoutParams(separatorParams2);
            separator2.setBackgroundResource(R.drawable.dottedlinegrayh);
            separator2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            scroll.addView(separator2);

            LinearLayout.LayoutParams gay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final TextView text = new TextView(NasemsUtils.currentActivity);
            text.setPadding(0,NasemsUtils.dpToPx(15),0,NasemsUtils.dpToPx(15));
            text.setText(NasemsUtils.formatHtmlTags("Aplikace si Vaše odpovědi <2>pamatuje,</2> pokud dotazník <2>nedokončíte</2> a ihned jej neodešlete do účtu mateřské školy."));
            text.setLayoutParams(gay);
            text.setGravity(Gravity.CENTER);
            NasemsUtils.styleBodyText(text);

            scroll.addView(text);
        }
        else if(step>dotaznik.parts.size())
        {
            // Send page, used for any step above the part count, which also covers steps beyond
            // parts.size()+1.
            final TextView text = new TextView(NasemsUtils.currentActivity);
            // countUnsent gives the number of unanswered parts: 0 shows the finished message, and
            // any other count is spliced into a sentence whose verb and noun forms pickPluralForm
            // chooses from three variants.
            int pocet = dotaznik.countUnsent();
            if(pocet==0) {
                title.setText("HOTOVO!");
                text.setText("Dotazník byl úspěšně dokončen");
            }
            else
            {
                title.setText("ODESLÁNÍ DOTAZNÍKU");
                text.setText("V dotazníku "+NasemsUtils.pickPluralForm(pocet,"zůstala","zůstaly","zůstalo")+" "+pocet+" "+
                NasemsUtils.pickPluralForm(pocet,"nezodpovězená odpověď","nezodpovězené odpovědi","nezodpovězených odpovědí")
                );
            }

            // Kept so setUserVisibleHint can recount when this page comes back into view, because
            // answers may change on other pages after this view is built.
            currentText = text;
            currentTitle = title;

            LinearLayout.LayoutParams gay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            text.setPadding(0,NasemsUtils.dpToPx(15),0,NasemsUtils.dpToPx(15));
            text.setLayoutParams(gay);
            text.setGravity(Gravity.CENTER);
            NasemsUtils.styleTextBoldFlag(text,true);
            scroll.addView(text);

            ImageView separator1 = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams separatorParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            separatorParams1.setMargins(NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5),
                    NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5));
            separator1.setLayoutParams(separatorParams1);
            separator1.setBackgroundResource(R.drawable.dottedlinegrayh);
            separator1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            scroll.addView(separator1);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params1.setMargins(NasemsUtils.dpToPx(10),
                    NasemsUtils.dpToPx(10),
                    NasemsUtils.dpToPx(10),
                    NasemsUtils.dpToPx(10));

            final TextView text1 = new TextView(NasemsUtils.currentActivity);
            text1.setLayoutParams(params1);
            text1.setPadding(0,NasemsUtils.dpToPx(15),0,NasemsUtils.dpToPx(15));
            scroll.addView(text1);
            text1.setText(Html.fromHtml("Kliknutím na tlačítko níže dokončíte vyplňování dotazníku a odešlete jej tak mateřské škole."));
            text1.setGravity(Gravity.CENTER);
            // Adds 20 pixels of extra spacing per line and keeps the multiplier at 1.
            text1.setLineSpacing(20,1);
            NasemsUtils.styleTextSize(text1,20);

            // The anonymity choice is offered only when the questionnaire is starred; otherwise
            // anon stays as it was, and SendAnswers treats null as not anonymous.
            if(dotaznik.starred)
            {
                ImageView separator = new ImageView(NasemsUtils.currentActivity);
                LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                separatorParams.setMargins(NasemsUtils.dpToPx(20),
                        NasemsUtils.dpToPxShort(5),
                        NasemsUtils.dpToPx(20),
                        NasemsUtils.dpToPxShort(5));
                separator.setLayoutParams(separatorParams);
                separator.setBackgroundResource(R.drawable.dottedlinegrayh);
                separator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                footerScroll.addView(separator);

                CheckBox anonBox = new CheckBox(NasemsUtils.currentActivity);
                LinearLayout.LayoutParams lalala = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lalala.gravity=Gravity.CENTER;
                lalala.setMargins(0,NasemsUtils.dpToPx(15),0,NasemsUtils.dpToPx(20));

                anonBox.setLayoutParams(lalala);
                anonBox.setText("Odpovědět anonymně");

                // keep the choice made in a previously created checkbox
                if(anon!=null)
                    anonBox.setChecked(anon.isChecked());

                // setButtonTintList exists on CompoundButton only from API 21, so older devices
                // tint through CompoundButtonCompat. argb(255, 189, 158, 79) is #bd9e4f, the same
                // gold used for the hint line on question pages.
                if (Build.VERSION.SDK_INT < 21) {
                    CompoundButtonCompat.setButtonTintList(anonBox,  ColorStateList.valueOf(Color.argb(255, 189,158,79)));
                } else {
                    anonBox.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 189,158,79))); //setting the tint
                }

                NasemsUtils.styleBodyText(anonBox);

                // SendAnswers reads this field when the button is pressed, so the new box replaces
                // any earlier one here.
                anon = anonBox;
                footerScroll.addView(anon);
            }

            Button finish = new Button(NasemsUtils.currentActivity);
            finish.setText("Odeslat dotazník");
            finish.setBackgroundResource(R.drawable.ovalbottomdarkgrey);

            footerScroll.addView(finish);

            NasemsUtils.styleTextBoldColor(finish,true,"#ffffff");

            finish.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // If any part is still unanswered, the user is asked to confirm before
                    // sending; a fully answered questionnaire is sent at once.
                    if(!dotaznik.isFullyFlagged())
                    {

                        // The array holds three triples, each a text, a text colour and a
                        // background drawable: the dialog heading, then the "NE" and "ANO"
                        // buttons.
                        new InfoDialog("V dotazníku zůstaly některé dotazy nezodpovězené. Chcete přesto dotazník odeslat?",
                                new Object[]{
                                        "Odeslat odpověď","#ffffff",R.drawable.ovaltopdotazniky,
                                        "NE","#ffffff",R.drawable.ovalbottomdarkgreyleft,
                                        "ANO","#ffffff",R.drawable.ovalbottomgreenright} ){

                            @Override
                            public void onCancel() {
                                // Sending from the dialog happens in its onCancel callback.
                                SendAnswers();
                            }

                        }.show();
                    }
                    else
                    {
                        SendAnswers();
                    }
                }
            });
        }
        else {
            // Question pages number parts from 1, so step 1 shows parts.get(0) under the title
            // "OTÁZKA Č. 1".
            title.setText("OTÁZKA Č. "+step);

            currentQuestion = dotaznik.parts.get(step-1);

            final TextView q = new TextView(NasemsUtils.currentActivity);

            // The question text comes from the part's address field; below, web links in it are
            // made clickable and the text becomes selectable.
            q.setText(currentQuestion.address);

            LinearLayout.LayoutParams fragmentdotazinyotazka = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            q.setPadding(0,NasemsUtils.dpToPx(15),0,NasemsUtils.dpToPx(15));
            q.setLayoutParams(fragmentdotazinyotazka);
            q.setGravity(Gravity.CENTER);
            NasemsUtils.styleTextBoldFlag(q,true);
            Linkify.addLinks(q, Linkify.WEB_URLS);
            q.setTextIsSelectable(true);

            scroll.addView(q);

            ImageView separator1 = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams separatorParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            separatorParams1.setMargins(NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5),
                    NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(25));
            separator1.setLayoutParams(separatorParams1);
            separator1.setBackgroundResource(R.drawable.dottedlinegrayh);
            separator1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            scroll.addView(separator1);


            // Used only by the kind 0 text field, whose bottom margin is set in that branch.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Hint line placed in the footer after the answer widgets; each known kind fills it,
            // and any other kind leaves it empty and shows no answer widget.
            final TextView text = new TextView(NasemsUtils.currentActivity);
            int kind = currentQuestion.kind;

            if(kind==0){

                params.setMargins(0,0,0,NasemsUtils.dpToPx(20));
                text.setText("(vyplňte textem, který vystihuje Vaší odpověď)");
                final EditText edit = new EditText(NasemsUtils.currentActivity);
                // Prefilled from the part's label, so a revisited page shows the text typed
                // earlier.
                edit.setText(currentQuestion.label);
                edit.setPadding(NasemsUtils.dpToPx(10),NasemsUtils.dpToPx(10),NasemsUtils.dpToPx(10),NasemsUtils.dpToPx(10));
                edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                edit.setLineSpacing(5,1);
                scroll.addView(edit);

                edit.setMinHeight(NasemsUtils.dpToPx(100));
                edit.setGravity(Gravity.TOP | Gravity.LEFT);

                edit.setBackgroundResource(R.drawable.ovalgrey);

                edit.setLayoutParams(params);

                edit.setHint("Text Vaší odpovědi:");

                NasemsUtils.styleBodyText(edit);

                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit is stored at once in the shared part and reported, so the send
                        // page's count and SendAnswers both see it.
                        currentQuestion.label=edit.getText().toString();
                        onAnswerChanged();
                    }
                });
            }
            else if(kind==1)
            {
                text.setText("(můžete vybrat pouze jednu možnost)");


                RadioGroup rg = new RadioGroup(NasemsUtils.currentActivity);

                // One button per attachment; the tag i ties the button to flags index i.
                for(int i=0;i<currentQuestion.attachments.size();i++)
                {
                    final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    params2.setMargins(NasemsUtils.dpToPx(10),
                            NasemsUtils.dpToPx(10),
                            NasemsUtils.dpToPx(10),
                            NasemsUtils.dpToPx(10));

                    final RadioButton rb = new ToggleRadioButton(NasemsUtils.currentActivity);
                    rg.addView(rb);
                    rb.setPadding(NasemsUtils.dpToPx(10),0,0,0);

                    rb.setLayoutParams(params2);

                    rb.setText(currentQuestion.attachments.get(i));
                    rb.setTag(i);
                    NasemsUtils.styleTextSize(rb,NasemsUtils.baseTextSize-2);

                    if (Build.VERSION.SDK_INT < 21) {
                        CompoundButtonCompat.setButtonTintList(rb,  ColorStateList.valueOf(Color.argb(255, 189,158,79)));
                    } else {
                        rb.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 189,158,79))); //setting the tint
                    }

                }

                // Restores the saved choice. Flags index i maps to child i of the group, so flags
                // and attachments must line up by index. This runs before the listener is
                // attached, so restoring does not call onAnswerChanged.
                for(int i=0;i<currentQuestion.flags.size();i++)
                {
                    if(currentQuestion.flags.get(i))
                    {
                        rg.check(rg.getChildAt(i).getId());
                        break;
                    }
                }

                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // When the group is cleared, checkedId is -1, findViewById returns null
                        // and the index is -1, so every flag becomes false. Otherwise only the
                        // chosen index stays true: choosing the third of four options gives
                        // [false, false, true, false].
                        int index=group.indexOfChild(group.findViewById(checkedId));
                        for(int i=0;i<currentQuestion.flags.size();i++)
                            currentQuestion.flags.set(i,i==index);
                        onAnswerChanged();
                    }
                });

                scroll.addView(rg);
            }
            else if(kind==2)
            {
                text.setText("(vybrat můžete více možností)");
                for(int i=0;i<currentQuestion.attachments.size();i++)
                {
                    final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    params2.setMargins(NasemsUtils.dpToPx(10),
                            NasemsUtils.dpToPx(10),
                            NasemsUtils.dpToPx(10),
                            NasemsUtils.dpToPx(10));

                    // Check boxes go straight into scroll with no group around them, so each one
                    // toggles on its own.
                    final CheckBox rb = new CheckBox(NasemsUtils.currentActivity);
                    scroll.addView(rb);
                    rb.setLayoutParams(params2);
                    rb.setPadding(NasemsUtils.dpToPx(10),0,0,0);
                    rb.setText(currentQuestion.attachments.get(i));
                    rb.setTag(i);
                    NasemsUtils.styleTextSize(rb,NasemsUtils.baseTextSize-2);

                    if (Build.VERSION.SDK_INT < 21) {
                        CompoundButtonCompat.setButtonTintList(rb,  ColorStateList.valueOf(Color.argb(255, 189,158,79)));
                    } else {
                        rb.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 189,158,79))); //setting the tint
                    }



                    // Reads flags.get(i) for every attachment, so flags needs at least as many
                    // entries as attachments. The box is set before its listener exists, so
                    // restoring reports nothing.
                    if(currentQuestion.flags.get(i))
                        rb.setChecked(true);

                    rb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click listener runs after the box has toggled, so isChecked is
                            // already the new state. The Integer tag, read back through toString,
                            // gives the flags index.
                            currentQuestion.flags.set(Integer.parseInt(v.getTag().toString()),rb.isChecked());
                            onAnswerChanged();
                        }
                    });
                }
            }

            ImageView separator = new ImageView(NasemsUtils.currentActivity);
            LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            separatorParams.setMargins(NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5),
                    NasemsUtils.dpToPx(20),
                    NasemsUtils.dpToPxShort(5));
            separator.setLayoutParams(separatorParams);
            separator.setBackgroundResource(R.drawable.dottedlinegrayh);
            separator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            footerScroll.addView(separator);

            LinearLayout.LayoutParams lol = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lol.setMargins(0,NasemsUtils.dpToPx(15),0,NasemsUtils.dpToPx(15));
            text.setLayoutParams(lol);
            text.setGravity(Gravity.CENTER);
            NasemsUtils.styleTextWithColor(text,"#bd9e4f");

            footerScroll.addView(text);
        }

        final LinearLayout pleaseHack = new LinearLayout(NasemsUtils.currentActivity);
        LinearLayout.LayoutParams shamanPls = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                NasemsUtils.percentOfHeight(10));

        // A left arrow appears on every page after the intro, and a right arrow on every page
        // before the send page. With 3 parts: step 0 shows only right, steps 1 to 3 show both, and
        // step 4 shows only left.
        boolean felpe=step>0;
        boolean cimpe=step<dotaznik.parts.size()+1;

        pleaseHack.setLayoutParams(shamanPls);

        final View penisL = new View(NasemsUtils.currentActivity);

        LinearLayout.LayoutParams vaginaL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        vaginaL.weight=(cimpe&&felpe)?1.2f:0.6f;
        penisL.setLayoutParams(vaginaL);
        pleaseHack.addView(penisL);

        final LinearLayout vaginaL1 = new LinearLayout(NasemsUtils.currentActivity);
        vaginaL1.setOrientation(LinearLayout.HORIZONTAL);
        vaginaL1.setBackgroundColor(Color.parseColor("#40403f"));

        final TextView vaginaL2 = new TextView(NasemsUtils.currentActivity);
        LinearLayout.LayoutParams penis = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                NasemsUtils.dpToPx(60));
        penis.weight=1;
        vaginaL2.setGravity(Gravity.CENTER);
        vaginaL2.setLayoutParams(penis);
        NasemsUtils.applyTextStyle(vaginaL2, NasemsUtils.baseTextSize+6, 22, true,"#ffffff");

        LinearLayout.LayoutParams vagina = new LinearLayout.LayoutParams(NasemsUtils.dpToPx(60),
                NasemsUtils.dpToPx(60));

        final ImageView vaginaL3 = new ImageView(NasemsUtils.currentActivity);
        final ImageView vaginaL4 = new ImageView(NasemsUtils.currentActivity);

        // Both arrow views share one 60dp square and are always added, even with no image, so the
        // counter between them, which has weight 1, stays centred.
        vaginaL3.setLayoutParams(vagina);
        vaginaL4.setLayoutParams(vagina);

        // Step 0 shows "ZAČÍT"; every other page shows step over parts+1, counting the send page.
        // With 3 parts, step 2 shows "2/4" and the send page shows "4/4".
        vaginaL2.setText( (cimpe&&!felpe)?"ZAČÍT":(step+"/"+(dotaznik.parts.size()+1)) );

        vaginaL1.addView(vaginaL3);
        vaginaL1.addView(vaginaL2);
        vaginaL1.addView(vaginaL4);

        if(felpe)
        {
            vaginaL3.setBackgroundResource(R.drawable.arrowlefts);
            // Each arrow asks the host activity to go to the neighbouring step; the step field is
            // fixed for this fragment, so the target is too.
            vaginaL3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DotaznikyOdpoved)getActivity()).goToPage(step-1,true);
                }
            });
        }

        if(cimpe)
        {
            vaginaL4.setBackgroundResource(R.drawable.arrowrights);
            vaginaL4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DotaznikyOdpoved)getActivity()).goToPage(step+1,true);
                }
            });
        }

        // The bar is added as the last child of the root container, below the page body and
        // footer.
        linearfragmentdotaznikroot.addView(vaginaL1);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface PageListener {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            if (dotaznik != null && currentText != null && currentTitle != null) {
                int pocet = dotaznik.countUnsent();
                if(pocet==0) {
                    currentTitle.setText("HOTOVO");
                    currentText.setText("Dotazník byl úspěšně dokončen");
                }
                else
                {
                    currentTitle.setText("ODESLÁNÍ DOTAZNÍKU");
                    currentText.setText("V dotazníku "+NasemsUtils.pickPluralForm(pocet,"zůstala","zůstaly","zůstalo")+" "+pocet+" "+
                            NasemsUtils.pickPluralForm(pocet,"nezodpovězená odpověď","nezodpovězené odpovědi","nezodpovězených odpovědí")
                    );
                }
            }
        }
    }
}
