/*
 * Builds and runs the settings screen: on creation it loads shared state from NasemsUtils, fills
 * the header texts and wires each settings button to a dialog assembled in code for password
 * change, account deletion, name change, child import, logout confirmation or photo-storage size.
 * Each dialog checks its input locally, then hands the values to NasemsUtils through its static
 * fields and one helper call that carries the request out. The widgets of an open dialog are
 * published on public fields of the activity and dropped again by clearFields. Two global-layout
 * listeners watch window heights to detect the soft keyboard, and only the password dialog's
 * scroll view is resized in response. Back navigation and the close image both go through
 * clearFields to the menu page.
 */
package sms.nasems;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;
import app.model.ImageState;
import app.model.SavedState2;
import app.model.SessionRegistry;
import androidx.core.content.ContextCompat;

/**
 * Activity whose public widget fields hold whichever dialog was opened last, so the widgets
 * outlive the click handler that created them; each new opening of a dialog overwrites that
 * dialog's set, and clearFields nulls all of them when the screen is left.
 */
public class Nastaveni extends AppCompatActivity {
    /**
     * Set when the child-import dialog opens; its label doubles as that dialog's state, with
     * "Nahrát děti" meaning idle, "ZAVŘÍT" meaning the click only closes the dialog, and any other
     * label meaning a request is still running.
     */
    public Button uploadButton;
    /**
     * Seek bar from the layout; its progress flows through updatePhotoCount, which keeps only the
     * values 1 to 4 in NasemsUtils.attemptCount.
     */
    public SeekBar radiobar;
    /**
     * Shows the raw seek-bar progress number, also for positions that updatePhotoCount stores as
     * 0.
     */
    public TextView textView2;
    /**
     * Login field of the child-import dialog, published here after the dialog is shown and nulled
     * by clearFields.
     */
    public EditText uploadLogin;
    public EditText uploadPassword;
    public TextView uploadErrorTextView;
    public TextView uploadLoginInfoTextView;
    /**
     * Submit button of the password dialog; like uploadButton, its label is read as the dialog's
     * state by both submit paths.
     */
    public Button changePasswordButton;
    /**
     * The three password fields are published here when the password dialog is built, replacing
     * those of any earlier opening, while the dialog's own handlers keep using the locals they
     * captured.
     */
    public EditText oldPasswordEdit;
    public EditText passwordEdit;
    public EditText passwordconfirmEdit;
    public TextView passwordErrorTextView;
    public TextView labelOldPassword;
    public TextView labelNewPassword;
    public TextView labelConfirmPassword;
    public TextView forgotpasswordtextview;
    /**
     * Checkbox of the password dialog; its checked state is copied into NasemsUtils.checkboxplace
     * only when a submission passes every check.
     */
    public CheckBox removeloginsCheckbox;

    public Button deletetButton;
    public EditText delEdit;
    public TextView deleteErrorTextView;
    /**
     * The "!" badge added in onCreate when the user name is empty, and null otherwise, which is
     * why both name-submit paths test it before hiding it.
     */
    public View pulzpozice=null;
    /**
     * Scroll view of the open password dialog, the only dialog whose height follows the keyboard;
     * every other dialog opening and each close path sets it back to null so keyboard events stop
     * resizing a dismissed view.
     */
    public ScrollView mainScrollview=null;
    /**
     * True when the starting intent asked for the name dialog; it is reset at the end of onCreate
     * just before the simulated click on the name button.
     */
    public boolean entercmd=false;
    /**
     * Pixel height of everything outside the content root, measured as window-root height minus
     * content-root height; it is refreshed on every layout pass and again in adjustscrollheight,
     * and it counts any space outside the content root, not only the keyboard.
     */
    public int sizeofKeyboard=0 ;

    /**
     * Back is handled without calling super, so the framework does not finish the activity;
     * clearFields releases the dialog widgets and switches to the menu page instead.
     */
    @Override
    public void onBackPressed() {
        clearFields();
    }

    /**
     * startUpload(0) runs every time the screen goes to the background; when the activity is being
     * destroyed, onDestroy repeats the same call after this one.
     */
    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause nastaveni");

    }
    /**
     * Besides repeating startUpload(0), teardown clears NasemsUtils.isMenuOpen before handing over
     * to the framework.
     */
    @Override
    public  void onDestroy(){
        NasemsUtils.logDebug("on destroy nastaveni");
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen =false;
        super.onDestroy();
    }

    /**
     * Order matters here: the layout must be set before any findViewById, the shared activity
     * references must be set before reloadState and before any dialog uses
     * NasemsUtils.mainactivity as its context, and the simulated click on the name button runs
     * last, once every listener is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nastaveni);
        NasemsUtils.applyDarkTheme(this);
        // Registers this activity as both mainactivity and currentActivity; every dialog below
        // builds its views and its AlertDialog against mainactivity, so this assignment has to
        // precede any click.
        NasemsUtils.mainactivity=NasemsUtils.currentActivity=this;
        NasemsUtils.reloadState();
        String entryActionString ="";
        try {
            // Integer.parseInt throws NumberFormatException when the extra is missing (null) or
            // not a number, and the empty catch leaves entercmd false in that case; any value that
            // parses to 1, such as "1", opens the name dialog at the end of onCreate.
            entryActionString =getIntent().getStringExtra("ZmenaJmena");
            entercmd =(Integer.parseInt(entryActionString)==1);
        }
        catch (Exception ignored)
        {

        }
        // The reminder toast is skipped when the name dialog is about to open by itself, since
        // that dialog asks for the same data.
        if (!entercmd&&NasemsUtils.userNameEmpty())
            NasemsUtils.showToast("Prosíme vyplňte Vaše jméno");

        // Fills textView27 with the HTML list of groups and their entries; it reads
        // SessionRegistry once here and is not rerun while the screen stays open.
        textWithChildren();
        NasemsUtils.showTitleSafely("NASTAVENÍ", R.id.activity_nastaveni, "#84a98c");
        NasemsUtils.setMargins(findViewById(R.id.bottomobrazky),10,0,10,0);

        // HTML header text: the logged-in full name always, and the login-name block only when
        // accountToken is non-empty, separated by a blank line produced by the two breaks.
        String popis= "<b>Přihlášen jako:</b><br>"+ NasemsUtils.getFullName();
        if (!NasemsUtils.isStringEmpty(NasemsUtils.accountToken)) {
            popis+= "<br><br><b>Přihlašovací jméno:</b><br>"+ NasemsUtils.accountToken;
        }

        ((TextView)findViewById(R.id.textView12)).setText(Html.fromHtml(popis));

        // Both views exist in the layout but are always hidden on this screen.
        findViewById(R.id.checkBox2).setVisibility(View.GONE);
        findViewById(R.id.textView10).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.textview22)).setText("Verze aplikace: " + NasemsUtils.aktver);
        NasemsUtils.centerText((TextView)findViewById(R.id.textview22));
        // On first use, when no sound string is stored yet, the default notification sound URI is
        // saved as its string form and reloadData runs afterwards.
        if(NasemsUtils.PendingActionstr==null) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NasemsUtils.PendingActionstr=alarmSound.toString();
            NasemsUtils.reloadData();
        }

        // The close image behaves exactly like the back key.
        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearFields();
            }
        });

        // Recomputes sizeofKeyboard on every layout pass of the content root; here the value is
        // only logged, and adjustscrollheight measures it again on its own before using it.
        final ViewGroup rootView = (ViewGroup) findViewById(R.id.activity_nastaveni);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        sizeofKeyboard = rootView.getRootView().getHeight() - rootView.getHeight();

                        NasemsUtils.logDebug("keyboardsize="+sizeofKeyboard);
                    }
                });
        // Attaches a second listener, on the decor view, which is the one that calls
        // onShowKeyboard and onHideKeyboard.
        registerKeyboardListener();
        // No dialog is open yet, so keyboard events must not resize anything.
        mainScrollview=null;


        // Help text with a contact address; Linkify below must run after setText because it scans
        // the text the view holds at that moment, and the links take the colour set here.
        TextView helposity= (TextView) findViewById(R.id.helptextview);
        NasemsUtils.setMargins(helposity,20,10,20,0);
        NasemsUtils.styleTextBoldFlag(helposity, true);
        helposity.setLinkTextColor(Color.parseColor("#c87fa1"));
        helposity.setText("Máte návrh na zlepšení případně Vám něco nefunguje nebo si nevíte rady? Můžete nás kontaktovat na e-mailu info@aplikace.example");
        Linkify.addLinks(helposity, Linkify.EMAIL_ADDRESSES);
        // Builds a new password-change dialog on each click: a header row with title and close
        // image, a scroll view holding labels, the three password fields, the reset link, the
        // checkbox and the error line, and the submit button placed under the scroll view.
        findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                NasemsUtils.setTextColorDelayed(v,"#ffffff","#c8c8c8");
                LinearLayout dialogvista = new LinearLayout(NasemsUtils.mainactivity);
                dialogvista.setOrientation(LinearLayout.VERTICAL);

                AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.mainactivity);
                builder.setView(dialogvista);
                LinearLayout.LayoutParams layoutheadpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout layouthead = new LinearLayout(NasemsUtils.mainactivity);
                layouthead.setOrientation(LinearLayout.HORIZONTAL);
                layouthead.setBackgroundResource(R.drawable.ovaltopnastaveni);
                layouthead.setLayoutParams(layoutheadpar);

                LinearLayout.LayoutParams textviewparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView =new TextView(NasemsUtils.mainactivity);
                textviewparam.weight=1;
                textView.setLayoutParams(textviewparam);
                textView.setText("Změna hesla:");
                textView.setPadding(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(15),0,NasemsUtils.dptopx2(15));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                NasemsUtils.applyTextStyle(textView,NasemsUtils.textvelFull,16,true,"#ffffff");
                layouthead.addView(textView);

                ImageButton imageButton=new ImageButton(NasemsUtils.mainactivity);
                imageButton.setBackgroundResource(R.drawable.krizek);
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(NasemsUtils.dptopx2(25), NasemsUtils.dptopx2(25));
                lparam.setMargins(0,0, NasemsUtils.dptopx(20),0);
                lparam.gravity=Gravity.CENTER_VERTICAL;
                imageButton.setLayoutParams(lparam);
                layouthead.addView(imageButton);

                dialogvista.addView(layouthead);
                // The scroll view is the second child of dialogvista, between the header and the
                // submit button, so only the form scrolls when its height is capped.
                ScrollView scrollView =new ScrollView(NasemsUtils.mainactivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                dialogvista.setLayoutParams(params);
                dialogvista.addView(scrollView);
                scrollView.setFillViewport(true);


                LinearLayout innerlayout = new LinearLayout(NasemsUtils.mainactivity);
                innerlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                innerlayout.setOrientation(LinearLayout.VERTICAL);
                scrollView.addView(innerlayout);
                // Only this dialog registers its scroll view, which makes keyboard show and hide
                // events resize it through onShowKeyboard and onHideKeyboard.
                mainScrollview=scrollView;
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dptopx2(40));
                params2.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(0),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(5) );
                EditText oldPasswordEdit =new EditText(NasemsUtils.mainactivity);
                EditText passwordEdit =new EditText(NasemsUtils.mainactivity);
                EditText passwordconfirmEdit =new EditText(NasemsUtils.mainactivity);
                // The new fields replace those of any earlier opening on the activity; the
                // handlers below close over the local variables, so they always act on this
                // opening's widgets.
                Nastaveni.this.oldPasswordEdit=oldPasswordEdit;
                Nastaveni.this.passwordEdit=passwordEdit;
                Nastaveni.this.passwordconfirmEdit=passwordconfirmEdit;
                oldPasswordEdit.setMaxLines(1);
                passwordEdit.setMaxLines(1);
                passwordconfirmEdit.setMaxLines(1);
                oldPasswordEdit.setEnabled(true);
                passwordEdit.setEnabled(true);
                passwordconfirmEdit.setEnabled(true);

                oldPasswordEdit.setHint("Aktuální heslo");
                passwordEdit.setHint("Nové heslo");
                passwordconfirmEdit.setHint("Potvrďte nové heslo");

                // The password variation masks the typed characters in all three fields.
                oldPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                passwordconfirmEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                oldPasswordEdit.setLayoutParams(params2);
                LinearLayout.LayoutParams params2a = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dptopx2(40));
                params2a.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(0),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(15) );
                passwordEdit.setLayoutParams(params2a);
                passwordconfirmEdit.setLayoutParams(params2a);
                oldPasswordEdit.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                passwordEdit.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                passwordconfirmEdit.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                oldPasswordEdit.setBackgroundResource(R.drawable.ovalgrey);
                passwordEdit.setBackgroundResource(R.drawable.ovalgrey);
                passwordconfirmEdit.setBackgroundResource(R.drawable.ovalgrey);
                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );
                TextView label1 =new TextView(NasemsUtils.mainactivity) ;
                label1.setText("Aktuální heslo:");
                NasemsUtils.styleBodyText(label1);
                label1.setLayoutParams(params4);

                LinearLayout.LayoutParams params4b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4b.setMargins(NasemsUtils.dptopx2(20),0,NasemsUtils.dptopx2(20),0 );
                TextView forgotpasswordtextview =new TextView(NasemsUtils.mainactivity) ;
                forgotpasswordtextview.setText("Obnovit zapomenuté heslo");
                NasemsUtils.applyTextColor(forgotpasswordtextview,"#c87fa1");
                forgotpasswordtextview.setLayoutParams(params4b);
                forgotpasswordtextview.setGravity(Gravity.RIGHT);
                // Published on the activity like the other widgets of this dialog; clearFields
                // nulls it again.
                Nastaveni.this.forgotpasswordtextview=forgotpasswordtextview;
                // Opens the password-reset page through an ACTION_VIEW intent, handled by whatever
                // app is registered for web links.
                forgotpasswordtextview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://aplikace.example/obnoveni-hesla"));
                        startActivity(i);
                    }
                });
                // Not focusable, so focus stays with the edit fields around it; the checkbox below
                // gets the same treatment.
                forgotpasswordtextview.setFocusable(false);

                LinearLayout.LayoutParams params4a = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4a.setMargins(NasemsUtils.dptopx2(20),0,NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );

                TextView label2 =new TextView(NasemsUtils.mainactivity) ;

                label2.setText("Nové heslo:");
                NasemsUtils.styleBodyText(label2);
                label2.setLayoutParams(params4a);
                LinearLayout.LayoutParams params4c = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4c.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );
                TextView label3 =new TextView(NasemsUtils.mainactivity) ;

                label3.setText("Potvrďte nové heslo:");

                NasemsUtils.styleBodyText(label3);
                label3.setLayoutParams(params4c);

                CheckBox removecheckbox =new CheckBox(NasemsUtils.mainactivity);

                removecheckbox.setText("Odhlásit z ostatních zařízení");

                removecheckbox.setFocusable(false);
                LinearLayout.LayoutParams params4d = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4d.setMargins(NasemsUtils.dptopx2(20),0,NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );

                removecheckbox.setLayoutParams(params4d);
                // Below API 21 the tint is applied through CompoundButtonCompat, from Lollipop on
                // through the framework's setButtonTintList; both branches apply the same opaque
                // grey.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                    CompoundButtonCompat.setButtonTintList(removecheckbox, ColorStateList.valueOf(Color.argb(255, 64, 64, 64)));
                }
                else {
                    removecheckbox.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 64, 64, 64)));
                }
                // Labels and checkbox are published on the activity together with the fields.
                Nastaveni.this.removeloginsCheckbox = removecheckbox;
                Nastaveni.this.labelOldPassword = label1;
                Nastaveni.this.labelNewPassword = label2;
                Nastaveni.this.labelConfirmPassword = label3;
                innerlayout.addView(label1);
                innerlayout.addView(oldPasswordEdit);
                innerlayout.addView(forgotpasswordtextview);


                innerlayout.addView(label2);
                innerlayout.addView(passwordEdit);
                innerlayout.addView(label3);
                innerlayout.addView(passwordconfirmEdit);
                innerlayout.addView(removecheckbox);
                TextView passwordErrorTextView =new TextView(NasemsUtils.mainactivity) ;
                LinearLayout.LayoutParams params4e = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4e.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(0),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );
                passwordErrorTextView.setLayoutParams(params4e);
                passwordErrorTextView.setVisibility(View.GONE);

                NasemsUtils.applyTextStyle(passwordErrorTextView,16,0,false,"#ec6151");
                Nastaveni.this.passwordErrorTextView=passwordErrorTextView;
                innerlayout.addView(passwordErrorTextView);

                LinearLayout.LayoutParams paramsbutton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,NasemsUtils.dptopx2(50));
                Button changepassbut = new Button(NasemsUtils.mainactivity);
                Nastaveni.this.changePasswordButton = changepassbut;

                changepassbut.setBackgroundColor(Color.parseColor("#404040"));
                NasemsUtils.styleTextBoldColor(changepassbut, true, "#ffffff");
                changepassbut.setText("POTVRDIT ZMĚNU HESLA");
                changepassbut.setLayoutParams(paramsbutton);
                // Added to dialogvista after the scroll view, not inside it, so the button stays
                // on screen when the scroll view is shortened for the keyboard.
                dialogvista.addView(changepassbut);
                // Validates the new password on every edit, so the list of broken rules updates
                // while typing; an empty result hides the error line again.
                passwordEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        String errorresult= validatePassword(s.toString());
                        showError(errorresult, passwordErrorTextView);
                    }
                });

                // Shown before the submit listeners are attached; those listeners close over this
                // dialog so they can cancel it or pass it to hideKeyboardAndLoadData.
                final AlertDialog dialog = builder.create();
                if(dialog.getWindow()!=null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.ovalbottom);
                }
                dialog.show();
                // The button label is the dialog's state: "ZAVŘÍT" only closes, "POTVRDIT ZMĚNU
                // HESLA" means idle, and any other label is reported as a request still running.
                // The checks stop at the first failure, so with both the current and the new
                // password empty only the missing current password is reported.
                changepassbut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        String errorresult="";
                        // Closing also clears mainScrollview, so later keyboard events do not
                        // resize the dismissed dialog's view.
                        if (NasemsUtils.checkButtonText(changepassbut.getText().toString(),"ZAVŘÍT")) {
                            mainScrollview=null;
                            dialog.cancel();
                            return;
                        } else if (!NasemsUtils.checkButtonText(changepassbut.getText().toString(),"POTVRDIT ZMĚNU HESLA")){
                            errorresult="Zpracovává se předchozí požadavek, opakujte prosím později";
                        } else if (NasemsUtils.isStringEmpty(oldPasswordEdit.getText().toString()))
                        {
                            errorresult="Není vyplněno aktuální heslo";
                        }
                        else if (NasemsUtils.isStringEmpty(passwordEdit.getText().toString()))
                        {
                            errorresult="Není vyplněno nové heslo";
                        }
                        else if (NasemsUtils.isStringEmpty(passwordconfirmEdit.getText().toString()))
                        {
                            errorresult="Není vyplněno potvrzení nového hesla";
                        }
                        else {
                            // The match check runs only when the new password breaks no rule, so
                            // the user sees either the rule messages or the mismatch message,
                            // never both at once.
                            errorresult = validatePassword(passwordEdit.getText().toString());
                            if (NasemsUtils.isStringEmpty(errorresult)) {
                                if (!passwordEdit.getText().toString().equals(passwordconfirmEdit.getText().toString())) {
                                    errorresult = "Zadaná hesla se neshodují";
                                }
                            }
                        }
                        // Called on success too, where the empty result hides any message left
                        // from an earlier attempt.
                        showError(errorresult, passwordErrorTextView);
                        if (NasemsUtils.isStringEmpty(errorresult))
                        {
                            // Disabling the fields freezes the values copied on the next lines
                            // while the request runs; nothing in this class enables them again.
                            oldPasswordEdit.setEnabled(false);
                            passwordEdit.setEnabled(false);
                            passwordconfirmEdit.setEnabled(false);
                            // The request data travels through NasemsUtils' static fields: current
                            // password, new password and the log-out-elsewhere choice, all set
                            // before the dialog is handed over.
                            NasemsUtils.oldPassword=oldPasswordEdit.getText().toString();
                            NasemsUtils.password=passwordEdit.getText().toString();
                            NasemsUtils.checkboxplace=removecheckbox.isChecked();
                            // Receives the dialog itself rather than the values, which are already
                            // in NasemsUtils.
                            NasemsUtils.hideKeyboardAndLoadData(dialog);
                        }
                    }
                });

                // Repeats the submit button's checks for the keyboard's Done action on the
                // confirmation field, so any change to the rules has to be made in both places.
                passwordconfirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Returning true marks Done as handled whatever the result; every other
                        // action returns false and keeps its default handling.
                        if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                            String errorresult="";
                            if (NasemsUtils.checkButtonText(changepassbut.getText().toString(),"ZAVŘÍT")) {
                                dialog.cancel();
                                mainScrollview=null;
                                return true;
                            } else if (!NasemsUtils.checkButtonText(changepassbut.getText().toString(),"POTVRDIT ZMĚNU HESLA")){
                                errorresult="Zpracovává se předchozí požadavek, opakujte prosím později";
                            } else if (NasemsUtils.isStringEmpty(oldPasswordEdit.getText().toString()))
                            {
                                errorresult="Není vyplněno aktuální heslo";
                            }
                            else if (NasemsUtils.isStringEmpty(passwordEdit.getText().toString()))
                            {
                                errorresult="Není vyplněno nové heslo";
                            }
                            else if (NasemsUtils.isStringEmpty(passwordconfirmEdit.getText().toString()))
                            {
                                errorresult="Není vyplněno potvrzení nového hesla";
                            }
                            else {
                                errorresult = validatePassword(passwordEdit.getText().toString());
                                if (NasemsUtils.isStringEmpty(errorresult)) {
                                    if (!passwordEdit.getText().toString().equals(passwordconfirmEdit.getText().toString())) {
                                        errorresult = "Zadaná hesla se neshodují";
                                    }
                                }
                            }
                            showError(errorresult, passwordErrorTextView);
                            if (NasemsUtils.isStringEmpty(errorresult))
                            {
                                oldPasswordEdit.setEnabled(false);
                                passwordEdit.setEnabled(false);
                                passwordconfirmEdit.setEnabled(false);
                                NasemsUtils.oldPassword=oldPasswordEdit.getText().toString();
                                NasemsUtils.password=passwordEdit.getText().toString();
                                NasemsUtils.checkboxplace=removecheckbox.isChecked();
                                NasemsUtils.hideKeyboardAndLoadData(dialog);
                            }
                            return  true;

                        }
                        return false;
                    }
                });

                // Clears mainScrollview before cancelling, like the other close paths of this
                // dialog.
                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mainScrollview=null;
                        dialog.cancel();
                    }
                });
            }
        });
        // Builds the account-deletion dialog; deletion goes ahead only when the field reads ANO
        // and the button still shows its idle label.
        findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // This dialog has no scroll view, so keyboard events must stop resizing one from
                // an earlier password dialog.
                mainScrollview=null;
                NasemsUtils.setTextColorDelayed(v,"#ffffff","#c8c8c8");
                LinearLayout dialogvista = new LinearLayout(NasemsUtils.mainactivity);
                dialogvista.setOrientation(LinearLayout.VERTICAL);

                AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.mainactivity);
                builder.setView(dialogvista);
                LinearLayout.LayoutParams layoutheadpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout layouthead = new LinearLayout(NasemsUtils.mainactivity);
                layouthead.setOrientation(LinearLayout.HORIZONTAL);
                layouthead.setBackgroundResource(R.drawable.ovaltopnastaveni);
                layouthead.setLayoutParams(layoutheadpar);

                LinearLayout.LayoutParams textviewparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView =new TextView(NasemsUtils.mainactivity);
                textviewparam.weight=1;
                textView.setLayoutParams(textviewparam);
                textView.setText("Zrušení účtu:");
                textView.setPadding(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(15),0,NasemsUtils.dptopx2(15));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                NasemsUtils.applyTextStyle(textView,NasemsUtils.textvelFull,16,true,"#ffffff");
                layouthead.addView(textView);

                ImageButton imageButton=new ImageButton(NasemsUtils.mainactivity);
                imageButton.setBackgroundResource(R.drawable.krizek);
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(NasemsUtils.dptopx2(25), NasemsUtils.dptopx2(25));
                lparam.setMargins(0,0, NasemsUtils.dptopx(20),0);
                lparam.gravity=Gravity.CENTER_VERTICAL;
                imageButton.setLayoutParams(lparam);
                layouthead.addView(imageButton);

                dialogvista.addView(layouthead);

                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );
                TextView label1 =new TextView(NasemsUtils.mainactivity) ;

                label1.setText("Potvrďte zrušení účtu napsáním \"ANO\" ");
                NasemsUtils.styleBodyText(label1);
                label1.setLayoutParams(params4);
                dialogvista.addView(label1);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dptopx2(40));
                params2.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(0),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(15) );
                EditText delEdit =new EditText(NasemsUtils.mainactivity);

                delEdit.setMaxLines(1);
                delEdit.setEnabled(true);
                delEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                delEdit.setLayoutParams(params2);
                delEdit.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                delEdit.setBackgroundResource(R.drawable.ovalgrey);
                delEdit.setAllCaps(true);
                dialogvista.addView(delEdit);
                // The AllCaps filter upper-cases the stored text, so typing "ano" yields "ANO" and
                // passes the check below; setAllCaps above only changes how the text is drawn.
                delEdit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                delEdit.setGravity(Gravity.CENTER);
                TextView deleteErrorTextView = new TextView(NasemsUtils.mainactivity);
                LinearLayout.LayoutParams params4b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4b.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(0),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );
                deleteErrorTextView.setLayoutParams(params4b);
                deleteErrorTextView.setVisibility(View.GONE);

                NasemsUtils.applyTextStyle(deleteErrorTextView,16,0,false,"#ec6151");

                dialogvista.addView(deleteErrorTextView);
                LinearLayout.LayoutParams paramsbutton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,NasemsUtils.dptopx2(50));
                Button delbut = new Button(NasemsUtils.mainactivity);

                delbut.setBackgroundColor(Color.parseColor("#404040"));
                NasemsUtils.styleTextBoldColor(delbut,true,"#ffffff");
                delbut.setText("ZRUŠIT ÚČET");
                delbut.setLayoutParams(paramsbutton);
                dialogvista.addView(delbut);
                // The button's listener is attached after show and closes over this dialog.
                final AlertDialog dialog = builder.create();
                if(dialog.getWindow()!=null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.ovalbottom);
                }
                dialog.show();
                // Widgets are published only after the dialog is shown; until then the fields
                // still hold those of any earlier opening.
                Nastaveni.this.delEdit=delEdit;
                Nastaveni.this.deletetButton=delbut;
                Nastaveni.this.deleteErrorTextView=deleteErrorTextView;

                delbut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Any label other than "ZRUŠIT ÚČET" makes the click do nothing, which
                        // ignores further taps while a request is running.
                        if (NasemsUtils.checkButtonText(delbut.getText().toString(),"ZRUŠIT ÚČET")) {

                            if (NasemsUtils.checkButtonText(delEdit.getText().toString(),"ANO"))
                            {
                                deleteErrorTextView.setText("");
                                deleteErrorTextView.setVisibility(View.GONE);
                                // The field is locked so the confirmation cannot change, then
                                // hideKeyboardAndSend receives the dialog.
                                delEdit.setEnabled(false);
                                NasemsUtils.hideKeyboardAndSend(dialog);
                            }
                            else{
                                // A wrong or empty confirmation only shows this message; the
                                // dialog stays open for another try.
                                deleteErrorTextView.setText("Zrušení účtu je nutné potvrdit napsáním \"ANO\" do kolonky výše");
                                deleteErrorTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
        });
        // Starts a request through startRequest(true) and then sets the connection log's bottom
        // margin to 50, instead of the 10 set at the end of onCreate.
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                mainScrollview=null;
                NasemsUtils.startRequest(true);
                NasemsUtils.setTextColorDelayed(v,"#ffffff","#c8c8c8");
                NasemsUtils.setMargins(findViewById(R.id.connectionloglayout),20,10,20,50);
            }
        });

        radiobar = (SeekBar) findViewById(R.id.seekBar3);
        textView2 = (TextView) findViewById(R.id.textView17);

        // With no user name stored, a round "!" badge is appended to layout5 as a reminder.
        if(NasemsUtils.userNameEmpty())
        {
            LinearLayout layout=findViewById(R.id.layout5);
            Button knoflik=new Button(this);
            knoflik.setText("!");
            knoflik.setPadding(6,2,6,2);
            knoflik.setGravity(Gravity.CENTER);
            knoflik.setBackgroundResource(R.drawable.zpravykolecko);
            NasemsUtils.applyTextStyle(knoflik,16,16,false,"#ffffff");

            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(NasemsUtils.dptopx2(25), NasemsUtils.dptopx2(25));
            // The negative left margin of 35 dp pulls the 25 dp badge back over the end of the
            // preceding child in layout5.
            lparam.setMargins(0-NasemsUtils.dptopx2(35), 0, 0, 0);
            knoflik.setLayoutParams(lparam);
            layout.addView(knoflik);
            // Remembered so a successful name submission can hide the badge.
            pulzpozice=knoflik;
        }

        // Progress changes update the value and the label on every step, while reloadData runs
        // only once, when the drag ends.
        radiobar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePhotoCount(progress);
            }
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                NasemsUtils.reloadData();
            }
        });
        // Restores the stored count; since the listener is already attached, setProgress also runs
        // updatePhotoCount and refreshes textView2, and a stored 0 leaves the bar at its layout
        // default.
        if (NasemsUtils.attemptCount>0) radiobar.setProgress(NasemsUtils.attemptCount);
        // Builds the name dialog as two columns, labels on the left and four edit fields on the
        // right, each pair given the same 40 dp height so the rows line up.
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                mainScrollview=null;
                NasemsUtils.setTextColorDelayed(v,"#ffffff","#c8c8c8");
                LinearLayout dialogvista = new LinearLayout(NasemsUtils.mainactivity);
                dialogvista.setOrientation(LinearLayout.VERTICAL);

                AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.mainactivity);
                builder.setView(dialogvista);
                LinearLayout.LayoutParams layoutheadpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout layouthead = new LinearLayout(NasemsUtils.mainactivity);
                layouthead.setOrientation(LinearLayout.HORIZONTAL);
                layouthead.setBackgroundResource(R.drawable.ovaltopnastaveni);
                layouthead.setLayoutParams(layoutheadpar);

                LinearLayout.LayoutParams textviewparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView =new TextView(NasemsUtils.mainactivity);
                textviewparam.weight=1;
                textView.setLayoutParams(textviewparam);
                textView.setText("Změna jména:");

                NasemsUtils.applyTextStyle(textView,NasemsUtils.textvelFull,16,true,"#ffffff");
                textView.setPadding(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(15),0,NasemsUtils.dptopx2(15));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                layouthead.addView(textView);

                ImageButton imageButton=new ImageButton(NasemsUtils.mainactivity);
                imageButton.setBackgroundResource(R.drawable.krizek);
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(NasemsUtils.dptopx2(25), NasemsUtils.dptopx2(25));
                lparam.setMargins(0,0, NasemsUtils.dptopx(20),0);
                lparam.gravity=Gravity.CENTER_VERTICAL;
                imageButton.setLayoutParams(lparam);
                layouthead.addView(imageButton);

                dialogvista.addView(layouthead);
                // mainlayout is horizontal; the left column wraps the widest label and the right
                // one takes the remaining width.
                LinearLayout mainlayout=new LinearLayout(NasemsUtils.mainactivity);
                mainlayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout levylayout=new LinearLayout(NasemsUtils.mainactivity);
                LinearLayout pravylayout=new LinearLayout(NasemsUtils.mainactivity);
                levylayout.setOrientation(LinearLayout.VERTICAL);
                pravylayout.setOrientation(LinearLayout.VERTICAL);
                levylayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                pravylayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params3.setMargins(0,NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10) );
                mainlayout.setLayoutParams(params3);

                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );
                TextView label1 =new TextView(NasemsUtils.mainactivity) ;

                label1.setText("Vyplňte Vaše jméno a přijmení");

                label1.setLayoutParams(params4);
                NasemsUtils.styleBodyText(label1);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dptopx2(40));
                params2.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(5),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(5) );
                EditText cityEdit =new EditText(NasemsUtils.mainactivity);
                EditText countryEdit =new EditText(NasemsUtils.mainactivity);
                EditText doplnEdit =new EditText(NasemsUtils.mainactivity);
                EditText sufixeddit =new EditText(NasemsUtils.mainactivity);
                NasemsUtils.styleBodyText(cityEdit);
                NasemsUtils.styleBodyText(countryEdit);
                NasemsUtils.styleBodyText(doplnEdit);
                NasemsUtils.styleBodyText(sufixeddit);
                cityEdit.setMaxLines(1);
                countryEdit.setMaxLines(1);
                doplnEdit.setMaxLines(1);
                sufixeddit.setMaxLines(1);
                cityEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                countryEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                doplnEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                sufixeddit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                cityEdit.setLayoutParams(params2);
                countryEdit.setLayoutParams(params2);
                doplnEdit.setLayoutParams(params2);
                sufixeddit.setLayoutParams(params2);
                cityEdit.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                countryEdit.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                doplnEdit.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                sufixeddit.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                cityEdit.setBackgroundResource(R.drawable.ovalgrey);
                countryEdit.setBackgroundResource(R.drawable.ovalgrey);
                doplnEdit.setBackgroundResource(R.drawable.ovalgrey);
                sufixeddit.setBackgroundResource(R.drawable.ovalgrey);
                // The four fields are prefilled from NasemsUtils.address3, city2, country2 and
                // deviceModel, in the same order in which both submit paths write them back.
                cityEdit.setText(NasemsUtils.address3);
                countryEdit.setText(NasemsUtils.city2);
                doplnEdit.setText(NasemsUtils.country2);
                sufixeddit.setText(NasemsUtils.deviceModel);

                LinearLayout.LayoutParams params4a = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, NasemsUtils.dptopx2(40));
                params4a.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(5),0,NasemsUtils.dptopx2(5) );

                TextView label2 =new TextView(NasemsUtils.mainactivity) ;
                TextView label3 =new TextView(NasemsUtils.mainactivity) ;
                TextView label4 =new TextView(NasemsUtils.mainactivity) ;
                TextView label5 =new TextView(NasemsUtils.mainactivity) ;
                label2.setGravity(Gravity.CENTER_VERTICAL);
                label3.setGravity(Gravity.CENTER_VERTICAL);
                label4.setGravity(Gravity.CENTER_VERTICAL);
                label5.setGravity(Gravity.CENTER_VERTICAL);
                NasemsUtils.styleBodyText(label2);
                NasemsUtils.styleBodyText(label3);
                NasemsUtils.styleBodyText(label4);
                NasemsUtils.styleBodyText(label5);
                label2.setLayoutParams(params4a);
                label3.setLayoutParams(params4a);
                label4.setLayoutParams(params4a);
                label5.setLayoutParams(params4a);
                label2.setText("Titul:");
                label3.setText("Jméno:");
                label4.setText("Příjmení:");
                label5.setText("Titul:");
                LinearLayout hplayout1=new LinearLayout(NasemsUtils.mainactivity);
                LinearLayout hplayout2=new LinearLayout(NasemsUtils.mainactivity);
                LinearLayout hplayout3=new LinearLayout(NasemsUtils.mainactivity);
                LinearLayout hplayout4=new LinearLayout(NasemsUtils.mainactivity);
                hplayout1.setOrientation(LinearLayout.HORIZONTAL);
                hplayout2.setOrientation(LinearLayout.HORIZONTAL);
                hplayout3.setOrientation(LinearLayout.HORIZONTAL);
                hplayout4.setOrientation(LinearLayout.HORIZONTAL);
                levylayout.addView(label2);
                levylayout.addView(label3);
                levylayout.addView(label4);
                levylayout.addView(label5);
                pravylayout.addView(cityEdit);
                pravylayout.addView(countryEdit);
                pravylayout.addView(doplnEdit);
                pravylayout.addView(sufixeddit);
                dialogvista.addView(label1);
                mainlayout.addView(levylayout);
                mainlayout.addView(pravylayout);
                dialogvista.addView(mainlayout);

                LinearLayout.LayoutParams paramsbutton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,NasemsUtils.dptopx2(50));
                Button changenamebut = new Button(NasemsUtils.mainactivity);

                changenamebut.setBackgroundColor(Color.parseColor("#404040"));
                NasemsUtils.styleTextBoldColor(changenamebut,true,"#ffffff");
                changenamebut.setText("ODESLAT");
                changenamebut.setLayoutParams(paramsbutton);
                dialogvista.addView(changenamebut);
                // Shown before the listeners are attached; each of them closes over this dialog to
                // cancel it.
                final AlertDialog dialog = builder.create();
                if(dialog.getWindow()!=null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.ovalbottom);
                }
                dialog.show();
                // The keyboard's Done action on the last field submits exactly like the ODESLAT
                // button, so both copies must be changed together.
                sufixeddit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if ((actionId == EditorInfo.IME_ACTION_DONE)) {

                            // All four values are trimmed, so input made only of spaces counts as
                            // empty in the check below.
                            String city = cityEdit.getText().toString().trim();
                            String country = countryEdit.getText().toString().trim();
                            String country2 = doplnEdit.getText().toString().trim();
                            String sufix = sufixeddit.getText().toString().trim();

                            // Only the second and third fields are required; the first and the
                            // fourth may be left empty and are sent as empty strings.
                            if (!country.isEmpty()&&!country2.isEmpty())
                            {

                                // Shared state is updated before sending, so getFullName in the
                                // header update below already sees the new values.
                                NasemsUtils.address3=city;
                                NasemsUtils.city2= country;
                                NasemsUtils.country2= country2;
                                NasemsUtils.deviceModel= sufix;
                                if(pulzpozice!=null)pulzpozice.setVisibility(View.INVISIBLE);
                                // The request joins the action name and the four trimmed values
                                // with the {|} separator; for example "Dr.", "X", "Y" and an empty
                                // fourth field give aktualizovat_udaje{|}Dr.{|}X{|}Y{|}.
                                String zprava = "aktualizovat_udaje{|}" + city + "{|}" + country + "{|}" + country2 + "{|}" + sufix;
                                // The message goes out with the current session from
                                // NasemsUtils.currentSession.
                                NasemsUtils.sendthelogin(zprava, NasemsUtils.currentSession());
                                NasemsUtils.reloadData();
                                NasemsUtils.showToast("Požadavek na změnu jména odeslán");
                                // Rewrites the header as plain text with the new full name, which
                                // replaces the HTML text built in onCreate, including its
                                // login-name block, until the screen is built again.
                                NasemsUtils.mainactivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView) findViewById(R.id.textView12)).setText("Přihlášen jako: " + NasemsUtils.getFullName());
                                    }
                                });

                                dialog.cancel();
                            }
                            else {
                                NasemsUtils.showToast("Není vyplněno jméno a příjmení");
                            }


                            // Done is consumed whether or not the data was sent; other actions
                            // return false.
                            return  true;

                        }
                        return false;
                    }
                });
                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                // Same checks and effects as the Done handler above.
                changenamebut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        String city = cityEdit.getText().toString().trim();
                        String country = countryEdit.getText().toString().trim();
                        String country2 = doplnEdit.getText().toString().trim();
                        String sufix = sufixeddit.getText().toString().trim();

                        // Second and third fields are required; on failure only a toast appears
                        // and the dialog stays open.
                        if (!country.isEmpty()&&!country2.isEmpty()) {
                            NasemsUtils.address3 = city;
                            NasemsUtils.city2 = country;
                            NasemsUtils.country2 = country2;
                            NasemsUtils.deviceModel = sufix;
                            if (pulzpozice != null)
                                pulzpozice.setVisibility(View.INVISIBLE);

                            String zprava = "aktualizovat_udaje{|}" + city + "{|}" + country + "{|}" + country2 + "{|}" + sufix;
                            NasemsUtils.sendthelogin(zprava, NasemsUtils.currentSession());
                            NasemsUtils.reloadData();
                            NasemsUtils.showToast("Požadavek na změnu jména odeslán");
                            NasemsUtils.mainactivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.textView12)).setText("Přihlášen jako: " + NasemsUtils.getFullName());
                                }
                            });

                            dialog.cancel();
                        } else {
                            NasemsUtils.showToast("Není vyplněno jméno a příjmení");
                        }
                    }

                });

            }
        });
        // Builds the child-import dialog: the login and password of another account, an error line
        // and the submit button.
        findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                mainScrollview=null;
                NasemsUtils.setTextColorDelayed(v,"#ffffff","#c8c8c8");
                LinearLayout dialogvista = new LinearLayout(NasemsUtils.mainactivity);
                dialogvista.setOrientation(LinearLayout.VERTICAL);

                AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.mainactivity);
                builder.setView(dialogvista);
                LinearLayout.LayoutParams layoutheadpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout layouthead = new LinearLayout(NasemsUtils.mainactivity);
                layouthead.setOrientation(LinearLayout.HORIZONTAL);
                layouthead.setBackgroundResource(R.drawable.ovaltopnastaveni);
                layouthead.setLayoutParams(layoutheadpar);

                LinearLayout.LayoutParams textviewparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView textView =new TextView(NasemsUtils.mainactivity);
                textviewparam.weight=1;
                textView.setLayoutParams(textviewparam);
                textView.setText("Nahrát děti:");
                textView.setPadding(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(15),0,NasemsUtils.dptopx2(15));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                NasemsUtils.applyTextStyle(textView,NasemsUtils.textvelFull,16,true,"#ffffff");
                layouthead.addView(textView);

                ImageButton imageButton=new ImageButton(NasemsUtils.mainactivity);
                imageButton.setBackgroundResource(R.drawable.krizek);
                LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(NasemsUtils.dptopx2(25), NasemsUtils.dptopx2(25));
                lparam.setMargins(0,0, NasemsUtils.dptopx(20),0);
                lparam.gravity=Gravity.CENTER_VERTICAL;
                imageButton.setLayoutParams(lparam);
                layouthead.addView(imageButton);

                dialogvista.addView(layouthead);

                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );
                TextView label1 =new TextView(NasemsUtils.mainactivity) ;

                label1.setText("Vyplňte přihlašovací jméno a heslo účtu, z kterého chcete nahrát děti do svého účtu");
                NasemsUtils.styleBodyText(label1);
                label1.setLayoutParams(params4);
                // The instruction label is published too, and clearFields nulls it with the other
                // widgets.
                uploadLoginInfoTextView=label1;
                dialogvista.addView(label1);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dptopx2(40));
                params2.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(0),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(15) );
                EditText uploadLogin =new EditText(NasemsUtils.mainactivity);
                EditText uploadPassword =new EditText(NasemsUtils.mainactivity);

                uploadLogin.setMaxLines(1);
                uploadPassword.setMaxLines(1);
                uploadLogin.setEnabled(true);
                uploadPassword.setEnabled(true);

                uploadLogin.setHint("Přihlašovací jméno");
                uploadPassword.setHint("Heslo");

                // Email-address variation, giving a keyboard suited to typing a login name.
                uploadLogin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                uploadPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                uploadLogin.setLayoutParams(params2);
                uploadPassword.setLayoutParams(params2);

                uploadLogin.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                uploadPassword.setPadding(NasemsUtils.dptopx2(10),0,NasemsUtils.dptopx2(10),0);
                uploadLogin.setBackgroundResource(R.drawable.ovalgrey);
                uploadPassword.setBackgroundResource(R.drawable.ovalgrey);
                dialogvista.addView(uploadLogin);
                dialogvista.addView(uploadPassword);
                TextView uploadErrorTextView =new TextView(NasemsUtils.mainactivity) ;
                LinearLayout.LayoutParams params4b = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params4b.setMargins(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(0),NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(10) );
                uploadErrorTextView.setLayoutParams(params4b);
                uploadErrorTextView.setVisibility(View.GONE);

                NasemsUtils.applyTextStyle(uploadErrorTextView,16,0,false,"#ec6151");

                dialogvista.addView(uploadErrorTextView);
                LinearLayout.LayoutParams paramsbutton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,NasemsUtils.dptopx2(50));
                Button uploadbut = new Button(NasemsUtils.mainactivity);

                uploadbut.setBackgroundColor(Color.parseColor("#404040"));
                NasemsUtils.styleTextBoldColor(uploadbut,true,"#ffffff");
                uploadbut.setText("Nahrát děti");
                uploadbut.setLayoutParams(paramsbutton);
                dialogvista.addView(uploadbut);
                final AlertDialog dialog = builder.create();
                if(dialog.getWindow()!=null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.ovalbottom);
                }
                dialog.show();
                // The four widgets are published after show, replacing those of any earlier
                // opening.
                Nastaveni.this.uploadButton=uploadbut;
                Nastaveni.this.uploadLogin=uploadLogin;
                Nastaveni.this.uploadPassword=uploadPassword;
                Nastaveni.this.uploadErrorTextView=uploadErrorTextView;
                // Keyboard Done on the password field runs the same checks as the button, except
                // that it has no "ZAVŘÍT" branch.
                uploadPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if ((actionId == EditorInfo.IME_ACTION_DONE)) {

                            String login = uploadLogin.getText().toString();
                            String password = uploadPassword.getText().toString();
                            String error = "";
                            // Checks in order: both fields filled, button still on its idle label,
                            // NasemsUtils.busy2 clear, and a network connection; the first failure
                            // is shown and nothing is handed over.
                            if (login.isEmpty() || password.isEmpty()) {
                                error = "Není vyplněn login nebo heslo";
                            } else if (!NasemsUtils.checkButtonText(uploadbut.getText().toString(), "Nahrát děti")) {
                                error = "Zpracovává se předchozí požadavek, opakujte prosím později";
                            } else if (NasemsUtils.busy2) {
                                error = "Právě probíhá komunikace se serverem, opakujte prosím později";
                            } else if (!NasemsUtils.isNetworkAvailable()) {
                                error = "Nejste připojeni k internetu";
                            } else {
                                uploadLogin.setEnabled(false);
                                uploadPassword.setEnabled(false);
                                // Credentials travel through NasemsUtils.address (login) and
                                // NasemsUtils.city (password), set before hideKeyboardAndExecute
                                // receives the dialog.
                                NasemsUtils.address = login;
                                NasemsUtils.city = password;

                                NasemsUtils.hideKeyboardAndExecute(dialog);

                            }
                            if (!error.isEmpty()) {
                                uploadErrorTextView.setText(error);
                                uploadErrorTextView.setVisibility(View.VISIBLE);
                            }
                            // Done is always consumed; other actions fall through to return false.
                            return  true;

                        }
                        return false;
                    }
                });
                imageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                // On the button, a "ZAVŘÍT" label only closes the dialog; otherwise the same four
                // checks as the Done handler apply.
                uploadbut.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if (NasemsUtils.checkButtonText(uploadbut.getText().toString(),"ZAVŘÍT")) {
                                dialog.cancel();
                                return;
                            }

                            String login = uploadLogin.getText().toString();
                            String password = uploadPassword.getText().toString();
                            String error = "";
                            // Empty fields are reported before the busy checks, so the user fixes
                            // input first.
                            if (login.isEmpty() || password.isEmpty()) {
                                error = "Není vyplněn login nebo heslo";
                            } else if (!NasemsUtils.checkButtonText(uploadbut.getText().toString(),"Nahrát děti")){
                                error = "Zpracovává se předchozí požadavek, opakujte prosím později";}
                            else if (NasemsUtils.busy2)
                            {
                                error = "Právě probíhá komunikace se serverem, opakujte prosím později";
                            } else if (!NasemsUtils.isNetworkAvailable())
                            {
                                error = "Nejste připojeni k internetu";
                            }
                            else {
                                uploadLogin.setEnabled(false);
                                uploadPassword.setEnabled(false);
                                NasemsUtils.address = login;
                                NasemsUtils.city = password;

                                NasemsUtils.hideKeyboardAndExecute(dialog);

                            }
                            // Only a non-empty error changes the error line; a successful hand-off
                            // leaves its current text and visibility as they were.
                            if (!error.isEmpty()) {
                                uploadErrorTextView.setText(error);
                                uploadErrorTextView.setVisibility(View.VISIBLE);
                            }
                        }
                    });

            }
        });
        // Logout asks for confirmation in a standard two-button dialog whose single listener tells
        // the buttons apart by their which value.
        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                mainScrollview=null;
                NasemsUtils.setTextColorDelayed(v,"#ffffff","#c8c8c8");
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only the positive button resets the app; the negative one does
                                // nothing beyond the dismissal AlertDialog performs for its
                                // buttons.
                                NasemsUtils.resetApp();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.mainactivity);
                builder.setMessage("Opravdu chcete odhlásit toto zařízení?").setPositiveButton("Odhlásit", dialogClickListener)
                        .setNegativeButton("Zrušit", dialogClickListener).show();
            }
        });

        findViewById(R.id.button18).setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a new photo-storage dialog on each click.
                showPhotoSettingsDialog();
            }
        }));

        NasemsUtils.styleBodyText((TextView)findViewById(R.id.textView12));
        NasemsUtils.styleBodyText((TextView)findViewById(R.id.textView16));
        NasemsUtils.styleTextBoldColor((TextView)findViewById(R.id.button3),true,"#ffffff");
        NasemsUtils.styleTextBoldColor((TextView)findViewById(R.id.button4),true,"#ffffff");
        NasemsUtils.styleTextBoldColor((TextView)findViewById(R.id.button5),true,"#ffffff");
        NasemsUtils.styleTextBoldColor((TextView)findViewById(R.id.button2),true,"#ffffff");
        NasemsUtils.styleTextBoldColor((TextView)findViewById(R.id.button6),true,"#ffffff");
        NasemsUtils.styleTextBoldColor((TextView)findViewById(R.id.button7),true,"#ffffff");
        NasemsUtils.styleTextBoldColor((TextView)findViewById(R.id.button18),true,"#ffffff");
        NasemsUtils.styleBodyText((TextView)findViewById(R.id.textView27));
        // Runs once here and again after every seek-bar change through updatePhotoCount.
        applyStyles();
        NasemsUtils.setMargins(findViewById(R.id.spinnerlayout),10,60,10,0);
        NasemsUtils.setViewSize(findViewById(R.id.textview22),0,45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView2),45,45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView),45,45);
        NasemsUtils.setMargins(findViewById(R.id.textView27),0,20,0,0);
        NasemsUtils.setScaledPadding(findViewById(R.id.textView27),0,5,0,5);

        NasemsUtils.setMargins(findViewById(R.id.button18),0,20,0,0);
        NasemsUtils.setMargins(findViewById(R.id.button6),0,20,0,0);
        NasemsUtils.setMargins(findViewById(R.id.layoutcenternastaveni),20,20,20,0);
        NasemsUtils.setMargins(findViewById(R.id.connectionloglayout),20,10,20,10);
        // The simulated click comes last so the name dialog opens on a fully wired screen;
        // entercmd is cleared first.
        if(entercmd)
        {
            entercmd=false;
            findViewById(R.id.button4).performClick();
        }

    }
    /**
     * Builds the photo-storage dialog around a 0 to 100 seek bar mapped linearly onto
     * NasemsUtils.connectTimeout in MB between NasemsUtils.startpos and endpos, rounded to a
     * multiple of 25. The dialog is stored in NasemsUtils.dialog so the Zavřít button can cancel
     * it, while the header's close image cancels it directly.
     */
    public final void showPhotoSettingsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(NasemsUtils.mainactivity);
        LinearLayout dialogvista = new LinearLayout(NasemsUtils.mainactivity);
        dialogvista.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutheadpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layouthead = new LinearLayout(NasemsUtils.mainactivity);
        layouthead.setOrientation(LinearLayout.HORIZONTAL);
        layouthead.setBackgroundResource(R.drawable.ovaltopnastaveni);
        layouthead.setLayoutParams(layoutheadpar);

        LinearLayout.LayoutParams textviewparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView =new TextView(NasemsUtils.mainactivity);
        textviewparam.weight=1;
        textView.setLayoutParams(textviewparam);
        textView.setText("NASTAVENÍ FOTOGALERIE");
        NasemsUtils.applyTextStyle(textView,NasemsUtils.textvelFull,16,true,"#ffffff");
        textView.setPadding(NasemsUtils.dptopx2(20),NasemsUtils.dptopx2(15),0,NasemsUtils.dptopx2(15));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        layouthead.addView(textView);

        ImageButton imageButton=new ImageButton(NasemsUtils.mainactivity);
        imageButton.setBackgroundResource(R.drawable.krizek);
        // Unlike the other dialogs, the close image here is 40 dp and has no right margin.
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(NasemsUtils.dptopx2(40), NasemsUtils.dptopx2(40));
        lparam.gravity=Gravity.CENTER_VERTICAL;
        imageButton.setLayoutParams(lparam);
        layouthead.addView(imageButton);

        dialogvista.addView(layouthead);
        dialogvista.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView label2 = new TextView(NasemsUtils.mainactivity);
        LinearLayout.LayoutParams prprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        prprms.setMargins(NasemsUtils.dptopx2(20), NasemsUtils.dptopx2(20), NasemsUtils.dptopx2(20), 0);
        label2.setLayoutParams(prprms);
        label2.setText("Maximální velikost úložiště pro fotografie:");
        NasemsUtils.styleBodyText(label2);
        dialogvista.addView(label2);

        SeekBar radiobar2 = new SeekBar(NasemsUtils.mainactivity);
        // The bar always runs from 0 to 100, so positions are percentages of the startpos to
        // endpos range, not megabytes.
        radiobar2.setMax(100);
        prprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        prprms.setMargins(NasemsUtils.dptopx2(10),NasemsUtils.dptopx2(10),NasemsUtils.dptopx2(10), NasemsUtils.dptopx2(10));
        radiobar2.setLayoutParams(prprms);


        radiobar2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_drawable));
        radiobar2.setThumb(ContextCompat.getDrawable(this, R.drawable.thumb));


        // Converts the stored size to a bar position; with a range from 100 to 1100, for example,
        // a stored 350 gives (350 - 100) * 100 / 1000 = 25.
        int currvalue2 = toProgress(NasemsUtils.connectTimeout);
        NasemsUtils.logDebug("currvalue 1= "+currvalue2);

        // The listener is attached only later, so this initial setProgress neither changes
        // connectTimeout nor shows a toast.
        radiobar2.setProgress(currvalue2);
        dialogvista.addView(radiobar2);

        final TextView textview = new TextView(NasemsUtils.mainactivity);
        prprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);

        prprms.setMargins(NasemsUtils.dptopx2(20), 0, NasemsUtils.dptopx2(20),0);

        textview.setLayoutParams(prprms);
        NasemsUtils.styleBodyText(textview);
        // The label starts with the stored value, not the value recomputed from the bar.
        textview.setText("Vybraná velikost: " + NasemsUtils.connectTimeout+" MB");
        dialogvista.addView(textview);

        radiobar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every step writes the new size at once; with the same 100 to 1100 range,
                // progress 26 gives 100 + 26 * 10 = 360, which rounds to 350.
                NasemsUtils.connectTimeout=roundToMultiple(toPhotoSize(progress),25);
                textview.setText("Vybraná velikost: "+NasemsUtils.connectTimeout+" MB");

            }
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // reloadData and the confirmation toast run once per drag, when the finger is lifted.
            public void onStopTrackingTouch(SeekBar seekBar) {
                NasemsUtils.reloadData();
                NasemsUtils.showToast("Vybraná velikost nastavena");
            }
        });
        TextView textview2 = new TextView(NasemsUtils.mainactivity);
        prprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);

        prprms.setMargins(NasemsUtils.dptopx2(20), 0, NasemsUtils.dptopx2(20),0);
        textview2.setLayoutParams(prprms);
        NasemsUtils.styleBodyText(textview2);
        // Shows the size currently reported by FotoImageCache, computed once when the dialog is
        // built.
        textview2.setText("Aktuální velikost fotografií: "+ FotoImageCache.cacheSizeMB(this, true)+" MB");
        dialogvista.addView(textview2);

        LinearLayout layout3 = new LinearLayout(NasemsUtils.mainactivity);
        prprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
        prprms.setMargins(0, NasemsUtils.dptopx2(20), 0, 0);
        layout3.setOrientation(LinearLayout.HORIZONTAL);
        layout3.setLayoutParams(prprms);

        LinearLayout.LayoutParams buttonparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonparam.weight=1;

        Button closebutton = new Button(NasemsUtils.mainactivity);
        NasemsUtils.styleTextBoldColor(closebutton,true,"#FFFFFF");
        layout3.addView(closebutton);
        closebutton.setLayoutParams(buttonparam);
        closebutton.setText("Zavřít");
        closebutton.setBackgroundResource(R.drawable.ovalbottomdarkgrey);
        // Cancels whatever dialog NasemsUtils.dialog holds when clicked, which is this one because
        // it is stored before show.
        closebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(NasemsUtils.dialog!=null)NasemsUtils.dialog.cancel();
            }
        });
        dialogvista.addView(layout3);
        builder.setView(dialogvista);
        // create is called only after builder.setView, so the dialog contains the whole view tree
        // built above.
        final AlertDialog dialog = builder.create();
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        if(dialog.getWindow()!=null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.oval);
        }
        // Stored before show so the Zavřít listener, which reads NasemsUtils.dialog at click time,
        // finds this dialog.
        NasemsUtils.dialog=dialog;
        dialog.show();
    }
    /**
     * Detects the soft keyboard by comparing the visible height of the window between successive
     * layout passes and calls onShowKeyboard or onHideKeyboard on a large enough change.
     */
    public final void registerKeyboardListener()
    {
        final View activityRootView = getWindow().getDecorView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // One Rect is reused on every layout pass instead of allocating a new one each time.
            private final Rect r = new Rect();
            // 0 means no height recorded yet, so the first layout pass only records a height and
            // calls neither handler.
            private int lastHeight=0;

            @Override
            public void onGlobalLayout()
            {
                // The visible display frame shrinks when the keyboard covers part of the window,
                // so r.height() is the height still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = r.height();
                // A change of the visible height by more than 200 px is taken as the keyboard opening or closing
                if(lastHeight!=0)
                {
                    // For example, 1800 visible pixels falling to 1000 satisfies 1800 > 1200 and
                    // counts as the keyboard showing; rising back from 1000 to 1800 satisfies 1200
                    // < 1800 and counts as hiding.
                    if(lastHeight>heightDiff+200)
                    {
                        onShowKeyboard();
                    }
                    else if(lastHeight+200<heightDiff)
                    {
                        onHideKeyboard();
                    }
                }
                // Recorded on every pass, even after a small change, so the next comparison is
                // always against the last layout.
                lastHeight=heightDiff;
            }
        });
    }
    /**
     * Gives the password dialog's scroll view its natural height back once the keyboard is gone;
     * does nothing when no password dialog is registered.
     */
    public final void onHideKeyboard()
    {
        if(mainScrollview!=null)
        {
            // Fresh layout params replace the fixed height set by adjustscrollheight.
            LinearLayout.LayoutParams layou = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            mainScrollview.setLayoutParams(layou);
        }

        NasemsUtils.logDebug( "onHideKeyboard");
    }
    /**
     * Caps the scroll view's height when the keyboard appears; only the password dialog is
     * affected.
     */
    public final void onShowKeyboard()
    {
        if(mainScrollview!=null)
        {
            adjustscrollheight();
        }

        NasemsUtils.logDebug( "onShowKeyboard");
    }
    /**
     * Maps a size in MB to a 0 to 100 bar position; the size is clamped first, so values below
     * startpos give 0 and values above endpos give 100.
     */
    public static  int toProgress(int XX2) {
        int XX = Math.max(NasemsUtils.startpos, Math.min(NasemsUtils.endpos, XX2));
        // Float arithmetic keeps the fraction until Math.round; with a range from 100 to 1100, a
        // size of 104 gives 0.4 and rounds to 0.
        float pyu = ((float) (XX - NasemsUtils.startpos)) * 100 / (NasemsUtils.endpos - NasemsUtils.startpos);
        return Math.round(pyu);
    }
    /**
     * Inverse of toProgress without clamping; positions 0 to 100 stay inside the startpos to
     * endpos range, with 0 giving startpos and 100 giving endpos.
     */
    public static  int toPhotoSize(int progress) {

        float pyu = ((float) NasemsUtils.startpos) +(progress*((float)(NasemsUtils.endpos - NasemsUtils.startpos))/100f);
        return Math.round(pyu);
    }
    /**
     * Rounds to the nearest multiple of round; for example with 25, 137 becomes 125 (5.48 rounds
     * to 5) and 138 becomes 150 (5.52 rounds to 6).
     */
    public static  int roundToMultiple(int XX, int round) {

        // A round of 0 gives 0 rather than an exception, because float division yields Infinity or
        // NaN and the product with 0 is 0.
        return Math.round(((float)XX)/round)*round;

    }
    /**
     * Collects a message for every broken rule, each ending in a break tag, and returns the empty
     * string when all rules pass; showError renders the result as HTML, so the break tags become
     * line breaks.
     */
    public final String validatePassword(String editableString) {

        String response = "";

        // Despite its name, this flag holds whether the length is at least 6 characters.
        boolean containsLowerCase = editableString.length() >= 6;
        if (!containsLowerCase) {
            response = response + "Vaše heslo musí být nejméně 6 znaků dlouhé<br>";
        }

        // This flag holds whether the length is at most 64 characters.
        boolean containsUpperCase = editableString.length() <= 64;
        if(!containsUpperCase) {
            response = response + "Heslo může být nejvíce 64 znaků dlouhé<br>";
        }
        //does password contain a lower case letter
        boolean containsLetter = NasemsUtils.checkString(editableString,"[a-z]");
        // The class [a-z] covers ASCII lower-case letters only, so upper-case or accented letters
        // do not count for this rule.
        if (!containsLetter) {
            response = response + "Heslo neobsahuje písmena<br>";
        }


        //does password contain a number
        boolean containsNumber = NasemsUtils.checkString(editableString,"[0-9]");
        // Only the ASCII digits 0 to 9 count for this rule.
        if (!containsNumber) {
            response = response + "Heslo neobsahuje číslice<br>";
        }

        // Each repetition of the group consumes one character whose next character is its
        // ascending neighbour, and two repetitions plus the final dot match three ascending
        // characters in a row: in "abc" the a and b are consumed by the group and the c by the
        // dot, and "123" matches the same way.
        boolean containsTooSimpleseq = NasemsUtils.checkString(editableString,"((?=ab|bc|cd|de|ef|fg|gh|hi|ij|jk|kl|lm|mn|no|op|pq|qr|rs|st|tu|uv|vw|wx|xy|yz|01|12|23|34|45|56|67|78|89).){2,}.");

        if(containsTooSimpleseq)
        {
            response = response + "Heslo obsahuje kombinaci po sobě jdoucích znaků (např abc, 123)<br>";
        }
        // The repeat limit is 40 percent of the length, truncated; a 10-character password gives
        // 4, so the pattern matches five equal characters in a row, and a 6-character one gives 2,
        // matching three in a row.
        int maxlenpercent=(int)(editableString.length()*0.40);
        // Lengths 0 to 2 truncate to 0 and skip the check, since a limit of 0 would match any
        // single character.
        if(maxlenpercent>0){
            // The backreference \1 repeats the captured character, so the pattern needs limit + 1
            // equal characters next to each other.
            boolean containsSequentialNumbers = NasemsUtils.checkString(editableString,"(.)\\1{" + maxlenpercent + ",}");
            if(containsSequentialNumbers)
            {
                response = response + "Některý znak v heslu se opakuje až příliš mnohokrát";
            }
        }
        // Empty means valid; showError and both submit paths rely on that.
        return response;
    }

    /**
     * Stores the bar value as NasemsUtils.attemptCount when it is between 1 and 4 and stores 0 for
     * any other position, while the label always shows the raw progress; for example progress 3
     * stores 3, and progress 7 shows 7 but stores 0.
     */
    public final void updatePhotoCount(int progress)
    {
        String label = String.valueOf(progress);
        // Only the values 1 to 4 are accepted; 0 and anything above 4 fall through to default.
        switch (progress) {
            case 1:
            case 2:
            case 3:
            case 4:
                NasemsUtils.attemptCount = progress;
                break;
            default:
                NasemsUtils.attemptCount = 0;
                break;
        }
        // Label and styles are refreshed on every progress step, including steps that store 0.
        textView2.setText(label);
        applyStyles();
    }

    /**
     * Reapplies the default text sizes and fixed heights to the main screen's texts and buttons;
     * called at the end of onCreate and on every seek-bar change.
     */
    public final void applyStyles() {
        NasemsUtils.setDefaultTextSize((TextView)findViewById(R.id.textView16));
        NasemsUtils.setDefaultTextSize((TextView)findViewById(R.id.textView12));

        NasemsUtils.setDefaultTextSize((TextView)findViewById(R.id.textView27));
        NasemsUtils.setDefaultTextSize((Button)findViewById(R.id.button3));
        NasemsUtils.setDefaultTextSize((Button)findViewById(R.id.button6));
        NasemsUtils.setDefaultTextSize((Button)findViewById(R.id.button7));
        NasemsUtils.setDefaultTextSize((Button)findViewById(R.id.button4));
        NasemsUtils.setDefaultTextSize((Button)findViewById(R.id.button5));
        // button2 is the only button sized from NasemsUtils.textvelFull plus 8 rather than the
        // default size, and it is also made taller below, 60 against 50.
        NasemsUtils.setTextSizeValue((TextView)findViewById(R.id.button2),NasemsUtils.textvelFull+8);
        NasemsUtils.setDefaultTextSize((TextView)findViewById(R.id.helptextview));

        NasemsUtils.setViewSize(findViewById(R.id.button2),0,60);
        NasemsUtils.setViewSize(findViewById(R.id.button3),0,50);
        NasemsUtils.setViewSize(findViewById(R.id.button6),0,50);
        NasemsUtils.setViewSize(findViewById(R.id.button7),0,50);
        NasemsUtils.setViewSize(findViewById(R.id.button4),0,50);
        NasemsUtils.setViewSize(findViewById(R.id.button5),0,50);

        LinearLayout loglayout= (LinearLayout)findViewById(R.id.connectionloglayout);
        int childcnt = loglayout.getChildCount();
        // Every child of the connection log must be a TextView; any other child type makes the
        // cast throw ClassCastException.
        for(int a=0;a<childcnt;a++){
            NasemsUtils.setDefaultTextSize((TextView)loglayout.getChildAt(a));
        }


    }

    /**
     * Drops every published dialog widget, greys the close image and switches to the menu page;
     * used both by the back key and by the close image.
     */
    public void clearFields()
    {
        delEdit = null;
        deleteErrorTextView = null;
        deletetButton = null;
        uploadButton= null;
        uploadLogin = null;
        uploadPassword = null;
        uploadErrorTextView = null;
        uploadLoginInfoTextView = null;
        changePasswordButton = null;
        oldPasswordEdit = null;
        passwordEdit = null;
        passwordconfirmEdit = null;
        passwordErrorTextView = null;
        labelOldPassword = null;
        labelNewPassword = null;
        labelConfirmPassword = null;
        forgotpasswordtextview = null;
        removeloginsCheckbox = null;
        // The grey colour filter on the close image is applied just before the page switch.
        ImageView obrazek=findViewById(R.id.imageView2);
        obrazek.setColorFilter(Color.argb(255, 124, 124, 124));
        // The page change is left to NasemsUtils.switchToPage with the menu class.
        NasemsUtils.switchToPage(menu.class);


    }
    /**
     * Caps the password dialog's scroll view so it fits above the keyboard; it only ever shrinks
     * the view, and onHideKeyboard restores it.
     */
    public final void adjustscrollheight()
    {
        if(mainScrollview==null)
            return;
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the full height of the
        // content, not its current on-screen height.
        mainScrollview.measure(0,0);

        ViewGroup rootView = (ViewGroup) findViewById(R.id.activity_nastaveni);

        // Recomputed here rather than trusting the last layout pass, because this runs right when
        // the keyboard is detected.
        sizeofKeyboard = rootView.getRootView().getHeight() - rootView.getHeight();
        // Space left for the scroll view: window-root height minus the outside space minus a 140
        // dp allowance; for example a root of 2000 px with 800 px outside and 280 px from
        // dptopx2(140) leaves 920 px.
        int vyska=rootView.getRootView().getHeight()-sizeofKeyboard-NasemsUtils.dptopx2(140);

        // Content shorter than the space keeps its current params; only taller content is cut to
        // the computed height.
        if(mainScrollview.getMeasuredHeight()>vyska) {
            LinearLayout.LayoutParams layou = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,vyska);
            mainScrollview.setLayoutParams(layou);
        }

    }

    /**
     * Shows or hides an error line, then scrolls the password dialog's form to its end so the
     * message is visible; a null text view makes it return at once.
     */
    public void showError(String s, TextView textview)
    {
        if(textview==null)
            return;
        // The empty string, the value validatePassword returns for a valid password, hides the
        // line completely.
        if(NasemsUtils.isStringEmpty(s)) {
            textview.setText("");
            textview.setVisibility(View.GONE);
        }
        else {
            // Parsed as HTML so the break tags from validatePassword become line breaks.
            textview.setText(Html.fromHtml(s));
            textview.setVisibility(View.VISIBLE);
        }
        // The error line changes the content height, so the scroll-view cap is rechecked here; it
        // returns at once when no password dialog is registered.
        adjustscrollheight();
        if(mainScrollview!=null) {
                    // Posted so the scroll runs after the new text is laid out; a 1000 px scroll
                    // simply stops at the bottom of the content.
                    textview.post(new Runnable() {
                        public void run() {
                            mainScrollview.smoothScrollBy(0,1000);
                        }
                    });
        }

    }

    /**
     * Lists every group from SessionRegistry that has at least one entry, its subtitle in bold
     * followed by one entry tag per line, and always ends with a fixed bold hint about importing
     * children.
     */
    public void textWithChildren(){
        TextView textView = findViewById(R.id.textView27);
        String text="";
        for (SavedState2 state: SessionRegistry.states
        ) {
            // Groups with no entries are skipped entirely, so they leave no heading.
            if(state.slots.size()==0)
                continue;
            text+= "<b>";
            text+= state.subtitle;
            text+= ":</b><br>";
            for (ImageState slot:state.slots
            ) {
                text += slot.tag;
                text += "<br>";

            }

            // A blank line separates groups; for example a group "S" with tags "a" and "b" adds
            // <b>S:</b><br>a<br>b<br><br>.
            text += "<br>";
        }
        // Appended even when no group has entries, in which case it is the whole text.
        text+="<b>Máte více dětí? Zvolte: Nahrát děti</b>";

        // The accumulated string is parsed as HTML so the bold tags and breaks take effect.
        textView.setText(Html.fromHtml(text));

    }


}
