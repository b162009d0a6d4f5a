/*
 * Runs the login screen. onCreate sizes and styles the views of activity_main and wires their
 * listeners. attemptLogin checks the typed name, password and terms checkbox, stores the
 * credentials in static NasemsUtils fields, disables the form and calls
 * NasemsUtils.startBackgroundTask. refreshView later reads NasemsUtils.serverStatus and
 * NasemsUtils.keyPair to choose an error text, a dialog, the menu screen, a reset or a re-enabled
 * form. A keyboard listener hides the decorative panels while the soft keyboard takes up space and
 * restores them when it closes, and loginPanelsVisible guards both directions. Buttons swap
 * layoutfull for layoutfullheslo or layoutfulludaje and back.
 */
package sms.nasems;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import app.model.InfoDialog;

/**
 * Much of the state this screen reads and writes lives in static NasemsUtils fields shared with
 * the rest of the app, so the order in which onCreate, attemptLogin and refreshView touch them
 * matters.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Assigned in onCreate from loginpodminkycheck and read by attemptLogin, so attemptLogin must
     * not run before onCreate has set it, or the isChecked call fails with a NullPointerException.
     */
    public CheckBox termsCheckBox;
    /**
     * Starts true because the layout first shows the panels. showLoginPanels and hideLoginPanels
     * act only when this flag differs from what they want, so repeated layout callbacks with the
     * keyboard in the same state change nothing.
     */
    public boolean loginPanelsVisible = true;
    /**
     * onDestroy removes layoutListener from rootView only when this flag is true, so rootView must
     * be non-null whenever the flag is set.
     */
    public boolean layoutListenerAttached = false;
    /**
     * Read by layoutListener and by onDestroy, so it must be assigned before either of them uses
     * it.
     */
    public ViewGroup rootView;
    public boolean keyboardVisible = false;
    /**
     * Estimates the keyboard's height from one measurement, unlike the listener in
     * addKeyboardListener, which compares successive heights. It needs rootView to be set before
     * the callback runs.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Both bar heights stay 0 when the platform dimen resource is not found (getIdentifier
            // returns 0), and the comparison then uses only the visible frame.
            int statusBarHeight = 0;
            int navigationBarHeight = 0;

            // Získání výšky stavového řádku
            int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarId > 0)
                statusBarHeight = getResources().getDimensionPixelSize(statusBarId);

            // Získání výšky navigačního panelu
            int navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (navigationBarId > 0)
                navigationBarHeight = getResources().getDimensionPixelSize(navigationBarId);

            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // Example: root height 2000, visible frame 1100, status bar 60, navigation bar 120
            // gives 2000 - 1280 = 720, which hides the panels. With the keyboard closed the frame
            // is 1820, the difference is 0 and the panels are shown. Any positive value, however
            // small, counts as an open keyboard.
            int heightDiff = rootView.getRootView().getHeight() - (r.height() + statusBarHeight + navigationBarHeight);

            if (heightDiff > 0) {
                hideLoginPanels(heightDiff);
            } else {
                showLoginPanels();
            }
        }
    };

    /**
     * Compares each visible-frame height with the one from the previous layout pass instead of
     * with a fixed screen size, so the first callback only sets a baseline. onCreate calls it
     * after setContentView and after SOFT_INPUT_ADJUST_RESIZE has been set, so the window is
     * resized, and a global layout follows, when the keyboard opens or closes.
     */
    public final void addKeyboardListener() {
        // Načtení kořenového views aktivity
        final View activityRootView = getWindow().getDecorView();

        // Listener pro změny globálního rozložení
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // One Rect is reused and overwritten on every layout callback, so no object is
            // allocated per frame.
            public final Rect r = new Rect();
            // A value of 0 means no baseline yet, so the first callback only records the height
            // and never toggles the panels.
            public int lastHeight = 0; // Uložení poslední výšky dostupné oblasti

            @Override
            public void onGlobalLayout() {
                // Získáme dostupnou oblast okna (bez klávesnice)
                activityRootView.getWindowVisibleDisplayFrame(r);
                // The visible frame shrinks by the keyboard's height while the keyboard is shown,
                // so a drop between two passes is read as the keyboard opening.
                int currentHeight = r.height();

                // Pokud je to první spuštění, nastavíme výchozí výšku
                if (lastHeight == 0) {
                    lastHeight = currentHeight;
                } else {
                    // Změna výšky okna mohla být způsobena otevřením či zavřením klávesnice
                    int heightDifference = lastHeight - currentHeight;
                    // Pokud rozdíl v dostupné oblasti přesáhne 200 px, předpokládáme, že se klávesnice otevřela
                    if (heightDifference > 200) {
                        hideLoginPanels(0);
                    } else if (currentHeight - lastHeight > 200) {
                        // Pokud se dostupná oblast zvětšila o více než 200 px, klávesnice pravděpodobně zmizela
                        showLoginPanels();
                    }
                    // The baseline moves after every compared pass, even when nothing toggled, so
                    // a change made in steps of 200 or less never triggers either branch.
                    lastHeight = currentHeight; // Aktualizace poslední výšky
                }
            }
        });
    }

    /**
     * Sets the flag at once but makes the views visible only 200 ms later. This gives the keyboard
     * time to finish closing before the panels take their space back.
     */
    public final void showLoginPanels() {
        if (!loginPanelsVisible) {
            loginPanelsVisible = true;
            // A Handler created without a Looper binds to the calling thread's looper. The callers
            // here are layout callbacks on the main thread, so the views are changed on the UI
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This check runs again after the delay. If hideLoginPanels ran within those
                    // 200 ms, the flag is false and the panels stay hidden, so a quick
                    // close-then-open of the keyboard cannot leave them showing.
                    if (loginPanelsVisible) {
                        findViewById(R.id.loginbottom).setVisibility(View.VISIBLE);
                        findViewById(R.id.loginiconheslo).setVisibility(View.VISIBLE);
                        findViewById(R.id.loginiconudaje).setVisibility(View.VISIBLE);
                        findViewById(R.id.loginbuttonheslo).setVisibility(View.VISIBLE);
                        findViewById(R.id.loginbuttonudaje).setVisibility(View.VISIBLE);
                        findViewById(R.id.logintop).setVisibility(View.VISIBLE);
                        findViewById(R.id.logintucnakruce).setVisibility(View.VISIBLE);
                        findViewById(R.id.helptextview).setVisibility(View.VISIBLE);
                        // Restores the bottom margin of 40 that onCreate gives loginmiddle,
                        // undoing the 10 set by hideLoginPanels.
                        NasemsUtils.setMargins(findViewById(R.id.loginmiddle), 0, 0, 0, 40);
                    }
                }
            }, 200);
        }
    }

    /**
     * Unlike showLoginPanels, this hides the panels with no delay, so the freed space is available
     * as soon as the keyboard starts to open.
     */
    public final void hideLoginPanels(int heightDiff) {
        if (loginPanelsVisible) {
            loginPanelsVisible = false;
            findViewById(R.id.loginbottom).setVisibility(View.GONE);
            findViewById(R.id.loginiconheslo).setVisibility(View.GONE);
            findViewById(R.id.loginiconudaje).setVisibility(View.GONE);
            findViewById(R.id.loginbuttonheslo).setVisibility(View.GONE);
            findViewById(R.id.loginbuttonudaje).setVisibility(View.GONE);
            findViewById(R.id.logintop).setVisibility(View.GONE);
            findViewById(R.id.logintucnakruce).setVisibility(View.GONE);
            findViewById(R.id.helptextview).setVisibility(View.GONE);
            ((ScrollView) findViewById(R.id.loginscroll)).smoothScrollTo(0, 5000);
            // The margin shrinks from 40 to 10 while the keyboard is open, and showLoginPanels
            // sets it back.
            NasemsUtils.setMargins(findViewById(R.id.loginmiddle), 0, 0, 0, 10);
        }
    }

    /**
     * Bolds only the first occurrence that indexOf finds. If substring is absent, indexOf returns
     * -1 and nothing changes. fullText must be the same text the SpannableString was built from,
     * or the span lands in the wrong place. Example: fullText "abc xyz" with substring "xyz" gives
     * start 4 and end 7.
     */
    public final void boldSubstring(SpannableString spannable, String fullText, String substring) {
        int start = fullText.indexOf(substring);
        if (start >= 0) {
            int end = start + substring.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Uses the same first-occurrence rule as boldSubstring. With SPAN_EXCLUSIVE_EXCLUSIVE, text
     * inserted at either edge of the range would not take on the colour.
     */
    public final void colorSubstring(SpannableString spannable, String fullText, String substring, int color) {
        int start = fullText.indexOf(substring);
        if (start >= 0) {
            int end = start + substring.length();
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Builds the dialog shown after the server reports "first_pw_sent" entirely in code. A
     * vertical card holds the icon, title, body, divider, an info row with a second icon and text,
     * and a full-width button that dismisses the dialog. The card is wrapped in a dialog with no
     * title, a transparent window background and a dimmed backdrop.
     */
    public final void showSentDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // 90% of the screen width, for example 1080 px gives 972 px. It is applied to the window
        // only after show().
        int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.90f);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(NasemsUtils.dpToPxMid(16), NasemsUtils.dpToPxMid(24), NasemsUtils.dpToPxMid(16), NasemsUtils.dpToPxMid(28));

        GradientDrawable modalBackground = new GradientDrawable();
        modalBackground.setColor(Color.WHITE);
        // The rounded card background is what the user sees as the dialog's shape, which is why
        // the window background is made transparent further down.
        modalBackground.setCornerRadius(NasemsUtils.dpToPxMid(18));
        card.setBackground(modalBackground);

        // setElevation exists only from API 21. The version guard keeps older devices from calling
        // a method they lack, and the card then simply has no shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            card.setElevation(NasemsUtils.dpToPxMid(8));
        }

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ikona_sms);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxMid(86), NasemsUtils.dpToPxMid(86));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconParams.bottomMargin = NasemsUtils.dpToPxMid(12);
        card.addView(icon, iconParams);

        TextView title = new TextView(this);
        title.setText("SMS jsme odeslali");
        title.setTextColor(Color.rgb(48, 34, 57));
        title.setGravity(Gravity.CENTER);
        NasemsUtils.styleTextSpacing(title, 24, 24, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = NasemsUtils.dpToPxMid(8);
        card.addView(title, titleParams);

        TextView body = new TextView(this);
        body.setText("Nové heslo jsme Vám poslali SMS zprávou.");
        NasemsUtils.applyTextStyle(body, 16, 16, false, "#372D3C");
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(NasemsUtils.dpToPxMid(2), 1f);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyParams.bottomMargin = NasemsUtils.dpToPxMid(20);
        card.addView(body, bodyParams);

        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#DCA6BF"));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxMid(1));
        dividerParams.bottomMargin = NasemsUtils.dpToPxMid(20);
        card.addView(divider, dividerParams);

        LinearLayout infoRow = new LinearLayout(this);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);
        infoRow.setGravity(Gravity.TOP);

        ImageView questionIcon = new ImageView(this);
        questionIcon.setImageResource(R.drawable.ikona_otaznik);
        questionIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams questionIconParams = new LinearLayout.LayoutParams(NasemsUtils.dpToPxMid(26), NasemsUtils.dpToPxMid(26));
        questionIconParams.rightMargin = NasemsUtils.dpToPxMid(14);
        infoRow.addView(questionIcon, questionIconParams);

        LinearLayout infoText = new LinearLayout(this);
        infoText.setOrientation(LinearLayout.VERTICAL);

        TextView infoTitle = new TextView(this);
        infoTitle.setText("Nedorazila Vám SMS?");
        infoTitle.setTextColor(Color.rgb(48, 34, 57));
        NasemsUtils.styleTextSpacing(infoTitle, 19, 19, true);
        LinearLayout.LayoutParams infoTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoTitleParams.bottomMargin = NasemsUtils.dpToPxMid(14);
        infoText.addView(infoTitle, infoTitleParams);

        TextView infoBody = new TextView(this);
        infoBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        infoBody.setTextColor(Color.rgb(65, 55, 70));
        infoBody.setLineSpacing(NasemsUtils.dpToPxMid(4), 1f);
        NasemsUtils.styleTextSpacing(infoBody, 16, 16, false);

        String email = "info@school-portal.example";
        // Includes NasemsUtils.accountToken, which attemptLogin sets to the login name. Because
        // this exact string is also passed to boldSubstring, the bold range covers the name and
        // the words around it.
        String accountCredential = "přihlašovací jméno (" + NasemsUtils.accountToken + ") a telefonní číslo";
        String infoMessage =
                "Prosíme, vyčkejte alespoň 10 minut. Pokud SMS stále nedorazí, napište nám na "
                + email
                + " a uveďte své "
                + accountCredential
                + ".\n\nZkontrolujeme, zda byl účet mateřskou školou správně založen.";
        SpannableString styledInfoMessage = new SpannableString(infoMessage);
        // Both helpers find their range with indexOf in infoMessage, so email and
        // accountCredential must appear in it word for word. They do, because infoMessage is built
        // by concatenating these same variables.
        colorSubstring(styledInfoMessage, infoMessage, email, Color.rgb(207, 83, 148));
        boldSubstring(styledInfoMessage, infoMessage, accountCredential);
        infoBody.setText(styledInfoMessage);
        infoText.addView(infoBody);

        // Width 0 with weight 1 lets the text column take whatever row width is left after the
        // question icon and its right margin, so long text wraps instead of pushing the row wider.
        LinearLayout.LayoutParams infoTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        infoRow.addView(infoText, infoTextParams);

        LinearLayout.LayoutParams infoRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoRowParams.bottomMargin = NasemsUtils.dpToPxMid(28);
        infoRowParams.gravity = Gravity.CENTER_HORIZONTAL;
        card.addView(infoRow, infoRowParams);

        TextView okButton = new TextView(this);
        okButton.setText("ROZUMÍM");
        okButton.setGravity(Gravity.CENTER);
        NasemsUtils.applyTextStyle(okButton, 18, 18, true, "#ffffff");
        okButton.setPadding(0, NasemsUtils.dpToPxMid(13), 0, NasemsUtils.dpToPxMid(13));
        okButton.setBackgroundResource(R.drawable.buttonlogingradient);
        // The listener captures the local dialog, which is never reassigned, so the button always
        // dismisses the dialog it belongs to.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        card.addView(okButton, okParams);

        dialog.setContentView(card);

        Window window = dialog.getWindow();
        if (window != null) {
            // With the window's own background made transparent, only the card's rounded
            // GradientDrawable is drawn. dimAmount 0.58 darkens the activity behind the dialog
            // while FLAG_DIM_BEHIND is set.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.58f;
            window.setAttributes(params);
        }

        dialog.show();
        // The width and the transparent background are set again after show(), on the window as it
        // is then. This way the 90% width holds for the window that is actually displayed.
        Window shownWindow = dialog.getWindow();
        if (shownWindow != null) {
            shownWindow.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            shownWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * The checks run in order: both fields, login name, password, then the terms checkbox. The
     * first one that fails shows its message and returns, so nothing is stored or sent. Both
     * values are trimmed first, so a field of only spaces reaches isBlank as an empty string.
     */
    public final void attemptLogin() {
        final EditText loginEditText = findViewById(R.id.loginedittextlogin);
        final EditText passwordEditText = findViewById(R.id.loginedittextheslo);
        final String loginText = loginEditText.getText().toString().trim();
        final String passwordText = passwordEditText.getText().toString().trim();

        // Checking both fields together first gives one combined message instead of reporting only
        // the login name when both are empty.
        if (NasemsUtils.isBlank(loginText) && NasemsUtils.isBlank(passwordText)) {
            setLoginError("Není vyplněno Přihlašovací jméno a Heslo");
            return;
        }
        if (NasemsUtils.isBlank(loginText)) {
            setLoginError("Není vyplněno Přihlašovací jméno");
            return;
        }
        if (NasemsUtils.isBlank(passwordText)) {
            setLoginError("Není vyplněno Heslo");
            return;
        }
        // Instead of failing, an unchecked box opens a consent dialog built in code. ANO ticks the
        // box and calls attemptLogin again, while ZRUŠIT, the cross icon, touching outside or back
        // only close the dialog. The method then returns without storing anything.
        if (!termsCheckBox.isChecked()) { //uzivatel nezaskrtl podminky
            LinearLayout mainbig = new LinearLayout(this);
            mainbig.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mainbig.setOrientation(LinearLayout.VERTICAL);
            mainbig.setBackgroundResource(R.drawable.oval);

            LinearLayout main = new LinearLayout(this);
            // The header row is 50 scaled units high, and the button row below uses the same
            // height.
            LinearLayout.LayoutParams linearlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxMid(50));
            main.setLayoutParams(linearlp);
            main.setBackgroundResource(R.drawable.ovaltoplogin);
            main.setOrientation(LinearLayout.HORIZONTAL);

            TextView texthlavicka = new TextView(this);
            linearlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearlp.setMargins(NasemsUtils.dpToPxMid(20), 0, 0, 0);
            // The title has weight 1, so it takes the header's width not used by the 40-unit close
            // icon.
            linearlp.weight = 1;
            texthlavicka.setLayoutParams(linearlp);
            texthlavicka.setGravity(Gravity.CENTER_VERTICAL);
            texthlavicka.setText("Přihlášení do aplikace");

            NasemsUtils.applyTextStyle(texthlavicka, 16, 0, true, "#ffffff");
            main.addView(texthlavicka);

            ImageView imageviewkrizek = new ImageView(this);
            linearlp = new LinearLayout.LayoutParams(NasemsUtils.dpToPxMid(40), NasemsUtils.dpToPxMid(40));
            linearlp.gravity = Gravity.CENTER_VERTICAL;
            imageviewkrizek.setImageResource(R.drawable.krizek);
            imageviewkrizek.setLayoutParams(linearlp);
            main.addView(imageviewkrizek);

            mainbig.addView(main);

            TextView textPodminky = new TextView(this);
            linearlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearlp.setMargins(NasemsUtils.dpToPxMid(20), NasemsUtils.dpToPxMid(30), NasemsUtils.dpToPxMid(20), NasemsUtils.dpToPxMid(30));
            textPodminky.setText(Html.fromHtml("Souhlasím s <a href='https://school-portal.example/dokument-podminky-uziti'>podmínkami užití aplikace</a> "
                + "a beru na vědomí <a href='https://school-portal.example/dokument-zasady-ochrany-osobnich-udaju'> zásady na ochranu osobních údajů</a>"));
            // LinkMovementMethod makes the anchors built by Html.fromHtml respond to taps. Without
            // it the links would show but do nothing.
            textPodminky.setMovementMethod(LinkMovementMethod.getInstance());
            NasemsUtils.styleTextBold(textPodminky, 15, false);
            textPodminky.setLayoutParams(linearlp);
            mainbig.addView(textPodminky);

            LinearLayout main3 = new LinearLayout(this);
            main3.setOrientation(LinearLayout.HORIZONTAL);
            main3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxMid(50)));

            final TextView buttondeny = new TextView(this);
            linearlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxMid(50));
            linearlp.weight = 1;
            buttondeny.setLayoutParams(linearlp);
            buttondeny.setText("ZRUŠIT");
            buttondeny.setPadding(NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(5), NasemsUtils.dpToPxMid(10), NasemsUtils.dpToPxMid(5));
            buttondeny.setBackgroundResource(R.drawable.buttonbottomleft);
            buttondeny.setGravity(Gravity.CENTER);
            NasemsUtils.applyTextStyle(buttondeny, 14, 0, true, "#ffffff");

            final TextView buttonallow = new TextView(this);
            linearlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, NasemsUtils.dpToPxMid(50));
            linearlp.weight = 1;
            buttonallow.setLayoutParams(linearlp);
            buttonallow.setBackgroundResource(R.drawable.buttonbottomrightano);
            buttonallow.setText("ANO");
            buttonallow.setGravity(Gravity.CENTER);
            NasemsUtils.applyTextStyle(buttonallow, 14, 0, true, "#ffffff");

            main3.addView(buttondeny);
            main3.addView(buttonallow);

            mainbig.addView(main3);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setView(mainbig);

            final AlertDialog dialog = dialogBuilder.create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.oval);
            // The dialog window is stretched to MATCH_PARENT in both directions and uses the same
            // oval drawable as the content, before show().
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // The click listeners are attached after show(). They capture the final dialog, so
            // each one cancels the dialog it belongs to.
            buttondeny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            buttonallow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box is ticked before the recursive call, so the second pass of
                    // attemptLogin skips this branch and goes on to store the credentials. It
                    // rereads both fields, so it uses whatever they hold at that moment.
                    termsCheckBox.setChecked(true);
                    attemptLogin();
                    dialog.cancel();
                }
            });

            imageviewkrizek.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            return;
        }

        // Copies the trimmed credentials into static fields, where later code reads them.
        // accountToken is set to the same login name and later appears in showSentDialog's text.
        NasemsUtils.loginName = loginText;
        NasemsUtils.loginPassword = passwordText;
        NasemsUtils.accountToken = loginText;

        // Activity.runOnUiThread runs the action right away when called on the UI thread, as it is
        // from a click or editor action. So the form is disabled before the background call
        // starts, and a second submit cannot happen until refreshView enables the fields again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loginpodminkylayout).setVisibility(View.INVISIBLE);
                findViewById(R.id.loginbuttonvstoupit).setVisibility(View.INVISIBLE);
                // setLoginError also serves for progress text: any non-blank string is shown in
                // the error view with its margin.
                setLoginError("Probíhá komunikace, prosím počkejte");
                findViewById(R.id.loginedittextlogin).setEnabled(false);
                findViewById(R.id.loginedittextheslo).setEnabled(false);
                findViewById(R.id.loginbuttonudaje).setEnabled(false);
                findViewById(R.id.loginbuttonheslo).setEnabled(false);
                findViewById(R.id.helptextview).setVisibility(View.INVISIBLE);
            }
        });

        // Posted after the runnable that disables the form, so on the UI thread it runs only once
        // the form is already locked.
        runOnUiThread(new Runnable() {
            public void run() {
                NasemsUtils.logDebug("INIT 4");
                NasemsUtils.startBackgroundTask();
            }
        });
    }

    /**
     * Exactly one of the error text and the terms layout carries the top margin of 10. A blank
     * text hides and empties the error view and gives the margin to the terms layout, while any
     * other text shows the error and takes the margin. Pass "" to clear the error.
     */
    public final void setLoginError(String text) {
        if (NasemsUtils.isBlank(text)) {
            NasemsUtils.setMargins(findViewById(R.id.loginerrortext), 0, 0, 0, 0);
            NasemsUtils.setMargins(findViewById(R.id.loginpodminkylayout), 0, 10, 0, 0);
            ((TextView) findViewById(R.id.loginerrortext)).setText("");
            findViewById(R.id.loginerrortext).setVisibility(View.GONE);
        } else {
            NasemsUtils.setMargins(findViewById(R.id.loginerrortext), 0, 10, 0, 0);
            NasemsUtils.setMargins(findViewById(R.id.loginpodminkylayout), 0, 0, 0, 0);
            ((TextView) findViewById(R.id.loginerrortext)).setText(text);
            findViewById(R.id.loginerrortext).setVisibility(View.VISIBLE);
        }
    }

    /**
     * All work runs through runOnUiThread, so this may be called from a background thread. The
     * outcome depends on two inputs read at run time, serverStatus for the message and keyPair
     * plus accountName for which form state follows.
     */
    public void refreshView() {
        //ZOBRAZ MENU NEBO MAINVIEW PODLE KEYPAIR
        NasemsUtils.logDebug("MAINVIEW REFRESH");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The login's outcome and its first sync both refresh: once the screen has gone on, nothing is left to show
                if (isFinishing()) return;
                // serverStatus holds the most recent server status. Only the first matching branch
                // runs, and the field is cleared at the end so the same status is not handled
                // twice.
                if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "ip-block")) {
                    setLoginError("Z této IP adresy se není možné přihlásit");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "badtoken")) {
                    setLoginError("Aktuálně nemáte přístup do žádné MŠ. Požádejte mateřskou školu o nové přístupové údaje.");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "account-lock")) {
                    setLoginError("Účet je zablokován pro přiliš mnoho neplatných pokusů");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "school-account")) {
                    setLoginError("Aplikace je určena pouze pro rodiče");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "bad-pw")) {
                    setLoginError("Špatné uživatelské jméno nebo heslo");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "error-6")) {
                    setLoginError("Chyba v komunikaci se serverem");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "error-1")) {
                    setLoginError("Nepovedlo se připojit na server");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "error-2")) {
                    setLoginError("Připojení se serverem nebylo úspěšné");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "error-5")) {
                    setLoginError("Komunikaci se serverem se nepovedlo úspěšné navázat");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "error-4")) {
                    setLoginError("Pin není opsán správně");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "error-8")) {
                    // This status shows no message and only clears NasemsUtils.isPaused. The
                    // keyPair stage below still runs after it.
                    NasemsUtils.isPaused = false;
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "oldversion")) {
                    setLoginError("Vaše verze aplikace je příliš stará, prosíme aktualizujte aplikaci");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "first_pw_sent")) {
                    //heslo poslano
                    setLoginError("");
                    // After a successful first-password request the error is cleared, the dialog
                    // is shown and the password field is emptied, so the user types the password
                    // received by SMS.
                    showSentDialog();
                    ((TextView) findViewById(R.id.loginedittextheslo)).setText("");
                } else if (NasemsUtils.isSameNonEmptyText(NasemsUtils.serverStatus, "first_pw_inactive")) {
                    setLoginError("");
                    // The InfoDialog gets its texts, colours and drawables in one Object array.
                    // Its onCancel is overridden to open the given web page with an ACTION_VIEW
                    // intent.
                    new InfoDialog("Heslo již bylo v minulosti vyzvednuto. Pokračujte na obnovu hesla na stránkách school-portal.example",
                            new Object[]{"Obnova hesla", "#ffffff", R.drawable.ovaltoplogin,
                                    "ZAVŘÍT", "#ffffff", R.drawable.ovalbottomdarkgreyleft,
                                    "OTEVŘÍT", "#ffffff", R.drawable.ovalbottomgreenright}) {
                        @Override
                        public void onCancel() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://school-portal.example/obnoveni-hesla"));
                            startActivity(intent);
                        }
                    }.show();
                } else if (NasemsUtils.keyPair != null) {
                    NasemsUtils.hideKeyboard(NasemsUtils.currentActivity);
                    setLoginError("");
                }

                // This second stage runs after every status branch. Without a key pair the whole
                // form is disabled behind a waiting message. With one, a stored accountName leads
                // to the menu or a reset, and an empty one re-enables the form for a new login.
                if (NasemsUtils.keyPair == null)
                {
                    findViewById(R.id.loginpodminkylayout).setVisibility(View.GONE);
                    findViewById(R.id.loginbuttonvstoupit).setVisibility(View.GONE);
                    findViewById(R.id.loginbuttonudaje).setEnabled(false);
                    findViewById(R.id.loginbuttonheslo).setEnabled(false);
                    findViewById(R.id.loginedittextlogin).setEnabled(false);
                    findViewById(R.id.loginedittextheslo).setEnabled(false);

                    setLoginError("Program se připravuje na spuštění");
                    findViewById(R.id.helptextview).setVisibility(View.INVISIBLE);
                    NasemsUtils.hideKeyboard(NasemsUtils.currentActivity);
                } else {
                    // When an account is already stored, the screen goes to the menu only when
                    // paired; otherwise the app is reset. The early return skips clearing
                    // serverStatus in that case.
                    if (!NasemsUtils.accountName.isEmpty()) {
                        if (NasemsUtils.paired) {
                            //menu
                            NasemsUtils.busy = true;
                            NasemsUtils.logDebug("is paired = menu");
                            // busy is set before switching pages. The return also skips the
                            // serverStatus reset below, as the comment before it notes.
                            NasemsUtils.switchToPage(menu.class);
                            // Returning here leaves serverStatus set.
                            return;
                        } else {
                            NasemsUtils.resetApp();
                        }
                    } else { //pairnout

                        // Undoes what attemptLogin did to the form, making the terms and submit
                        // views visible and the fields and help buttons usable again.
                        findViewById(R.id.loginpodminkylayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.loginbuttonvstoupit).setVisibility(View.VISIBLE);

                        findViewById(R.id.loginbuttonudaje).setEnabled(true);
                        findViewById(R.id.loginbuttonheslo).setEnabled(true);
                        findViewById(R.id.loginedittextlogin).setEnabled(true);
                        findViewById(R.id.loginedittextheslo).setEnabled(true);

                        findViewById(R.id.helptextview).setVisibility(View.VISIBLE);
                        NasemsUtils.hideKeyboard(NasemsUtils.currentActivity);
                    }
                }
                NasemsUtils.serverStatus = "";
            }
        });
    }

    /**
     * Calls startBackgroundTask after logging the "INIT 1" step marker, which makes the step easy
     * to find in the debug log.
     */
    public void init() {
        NasemsUtils.logDebug("INIT 1");
        NasemsUtils.startBackgroundTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NasemsUtils.logDebug("ON CREATE");
        NasemsUtils.currentActivity = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_main);
        NasemsUtils.applyDarkTheme(this);
        addKeyboardListener();

        NasemsUtils.logDebug("main activity on create");
        NasemsUtils.reset2();
        NasemsUtils.active = true;
        NasemsUtils.badTokenSeen = false;
        NasemsUtils.logDebug("INIT 2");
        NasemsUtils.startBackgroundTask();

        // Asks Google Play services to install or update the security provider, then creates and
        // initialises a TLSv1.2 context with the default key and trust managers. Every listed
        // failure is swallowed, so the screen is still built on devices where this step does not
        // work.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException ignored) {
        }

        final TextView helptextView = (TextView) findViewById(R.id.helptextview);
        NasemsUtils.setMargins(helptextView, 70, 10, 70, 0);
        NasemsUtils.styleTextSpacing(helptextView, 12, 12, false);
        helptextView.setLinkTextColor(Color.parseColor("#c87fa1"));
        helptextView.setText("Máte návrh na zlepšení případně Vám něco nefunguje nebo si nevíte rady? Můžete nás kontaktovat na e-mailu info@school-portal.example");
        // Linkify turns the e-mail address in the help text into a tappable mailto link, coloured
        // by the link colour set just above.
        Linkify.addLinks(helptextView, Linkify.EMAIL_ADDRESSES);//make texview clickable

        //ik aplikace + login / heslo
        NasemsUtils.setViewSizePercent(findViewById(R.id.logintop), 0, 15);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginikony), 0, 60);
        // logintucnak is sized as a square whose side comes from percentOfHeight(15), so it scales
        // with screen height. The height of logintucnakruce is left at 0.
        NasemsUtils.setViewSizePx(findViewById(R.id.logintucnak), NasemsUtils.percentOfHeight(15), NasemsUtils.percentOfHeight(15));
        NasemsUtils.setViewSizePx(findViewById(R.id.logintucnakruce), NasemsUtils.percentOfHeight(15), 0);
        NasemsUtils.setMargins(findViewById(R.id.logintextprihlaseni), 0, 20, 0, 0);
        NasemsUtils.styleTextSpacing((TextView) findViewById(R.id.logintextprihlaseni), 30, 30, true);
        ((TextView) findViewById(R.id.logintextprihlaseni)).setText(NasemsUtils.formatHtmlTags("<2>PŘIHLÁŠENÍ</2>"));

        NasemsUtils.styleTextSpacing((TextView) findViewById(R.id.logintextprihlasenipopis), 12, 12, false);
        NasemsUtils.setViewSizePercent(findViewById(R.id.logineditlogin), 80, 0);
        NasemsUtils.setViewSizePercent(findViewById(R.id.logineditheslo), 80, 0);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.logineditlogin), 0, 60);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.logineditheslo), 0, 60);
        NasemsUtils.setMargins(findViewById(R.id.logineditlogin), 0, 20, 0, 0);
        NasemsUtils.setMargins(findViewById(R.id.logineditheslo), 0, 20, 0, 0);
        NasemsUtils.setMargins(findViewById(R.id.loginiconuser), 5, 0, 5, 0);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginiconuser), 35, 35);
        NasemsUtils.setMargins(findViewById(R.id.loginiconpw), 5, 0, 5, 0);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginiconpw), 35, 35);

        NasemsUtils.setMargins(findViewById(R.id.loginedittextlogin), 0, 0, 10, 0);
        NasemsUtils.setMargins(findViewById(R.id.loginedittextheslo), 0, 0, 10, 0);

        //ikony pod loginem
        NasemsUtils.setViewSizeRaw(findViewById(R.id.ikondomecek), 65, 65);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.ikonpdf), 65, 65);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.ikonmobil), 65, 65);

        TextView EditPodminky = (TextView) findViewById(R.id.loginpodminkytext);
        NasemsUtils.styleTextSpacing(EditPodminky, 12, 12, false);
        // The font tags colour the two links with the same #c87fa1 pink used for other accents.
        // LinkMovementMethod on the next line makes them respond to taps.
        EditPodminky.setText(Html.fromHtml("Souhlasím s <font color='#c87fa1'><a href='https://school-portal.example/dokument-podminky-uziti'>podmínkami užití aplikace</a></font> "
                + "a beru na vědomí <font color='#c87fa1'><a href='https://school-portal.example/dokument-zasady-ochrany-osobnich-udaju'> zásady na ochranu osobních údajů</a></font>"));
        EditPodminky.setMovementMethod(LinkMovementMethod.getInstance());
        NasemsUtils.setMargins(findViewById(R.id.loginpodminkylayout), 0, 10, 0, 0);

        NasemsUtils.setViewSizePercent(findViewById(R.id.loginpodminkylayout), 80, 0);
        NasemsUtils.setMargins(findViewById(R.id.loginpodminkycheck), 10, 0, 5, 0);
        NasemsUtils.setMargins(findViewById(R.id.loginpodminkytext), 5, 20, 20, 20);

        termsCheckBox = (CheckBox) findViewById(R.id.loginpodminkycheck);
        // setButtonTintList exists on CompoundButton only from API 21, so older versions go
        // through CompoundButtonCompat. argb(255, 200, 127, 161) is the same colour as #c87fa1
        // (0xc8 = 200, 0x7f = 127, 0xa1 = 161).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {//set the color of checked icon
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(termsCheckBox, ColorStateList.valueOf(Color.argb(255, 200, 127, 161)));
        } else {
            termsCheckBox.setButtonTintList(ColorStateList.valueOf(Color.argb(255, 200, 127, 161)));
        }

        Button buttenvstoupit = (Button) findViewById(R.id.loginbuttonvstoupit);

        NasemsUtils.applyTextStyle(buttenvstoupit, 22, 22, true, "#ffffff");
        NasemsUtils.setScaledPadding(buttenvstoupit, 0, 7, 0, 7);

        NasemsUtils.setViewSizePercent(buttenvstoupit, 60, 0);
        NasemsUtils.setMargins(buttenvstoupit, 0, 5, 0, 15);

        //ikony s kolecky/ ----------------------------------- BOTTOM ------------------------------------------------

        NasemsUtils.setViewSizePercent(findViewById(R.id.loginbottom), 0, 13);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginiconheslo), 80, 80);
        NasemsUtils.setMargins(findViewById(R.id.loginiconhesloimage), 20, 20, 20, 20);
        // The negative bottom margin of dpToPxMid(50) lets the round icon extend below its own
        // bottom edge, overlapping the area under it. loginiconudaje mirrors this on the right.
        NasemsUtils.setMargins2(findViewById(R.id.loginiconheslo), NasemsUtils.percentOfWidth(15), 0, 0, 0 - NasemsUtils.dpToPxMid(50));

        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginiconudaje), 80, 80);
        NasemsUtils.setMargins(findViewById(R.id.loginiconudajeimage), 10, 10, 10, 10);
        NasemsUtils.setMargins2(findViewById(R.id.loginiconudaje), 0, 0, NasemsUtils.percentOfWidth(15), 0 - NasemsUtils.dpToPxMid(50));

        NasemsUtils.setMargins(findViewById(R.id.loginmiddle), 0, 0, 0, 40);

        // Left margin = icon margin (15% of width) + half the icon (40 of its 80) - half the
        // button (20% of 40%), which puts the button's centre under the icon's centre. Example
        // with width 1000 and dpToPxMid(40) = 100 gives 150 + 100 - 200 = 50, so the button spans
        // 50 to 450 and its centre at 250 matches the icon's.
        NasemsUtils.setMargins2(findViewById(R.id.loginbuttonheslo), NasemsUtils.percentOfWidth(15) + NasemsUtils.dpToPxMid(40) - NasemsUtils.percentOfWidth(20), 0, 0, NasemsUtils.dpToPxMid(20));
        NasemsUtils.setMargins2(findViewById(R.id.loginbuttonudaje), 0, 0, NasemsUtils.percentOfWidth(15) + NasemsUtils.dpToPxMid(40) - NasemsUtils.percentOfWidth(20), NasemsUtils.dpToPxMid(20));

        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginbuttonheslo), 16, 16, true, "#ffffff");
        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginbuttonudaje), 16, 16, true, "#ffffff");

        NasemsUtils.setScaledPadding(findViewById(R.id.loginbuttonheslo), 10, 5, 10, 5);
        NasemsUtils.setViewSizePercent(findViewById(R.id.loginbuttonheslo), 40, 0);
        NasemsUtils.setScaledPadding(findViewById(R.id.loginbuttonudaje), 10, 5, 10, 5);
        NasemsUtils.setViewSizePercent(findViewById(R.id.loginbuttonudaje), 40, 0);

        NasemsUtils.styleTextSpacing((TextView) findViewById(R.id.loginerrortext), 18, 18, true);

        // Each of these buttons hides the main layout and shows one full-screen sub-layout. The
        // matching bottom buttons further down swap them back.
        findViewById(R.id.loginbuttonheslo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.layoutfull).setVisibility(View.GONE);
                findViewById(R.id.layoutfullheslo).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.loginbuttonudaje).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.layoutfull).setVisibility(View.GONE);
                findViewById(R.id.layoutfulludaje).setVisibility(View.VISIBLE);
            }
        });

        EditText passwordEditText = findViewById(R.id.loginedittextheslo);
        // The lambda needs an effectively final variable it can still change, so the visibility
        // flag sits in a one-element array that persists across touches.
        boolean[] isVisible = new boolean[]{false};

        // The listener returns true only when the touch hit the eye icon and was handled. Other
        // touches go on to the EditText as usual, so cursor placement and focus still work.
        passwordEditText.setOnTouchListener((v, event) -> togglePasswordVisibility(passwordEditText, isVisible, v, event));

        findViewById(R.id.loginbuttonvstoupit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLogin();
            }
        });

        ((EditText) findViewById(R.id.loginedittextheslo)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's Done action submits, after the keyboard is closed. Other
                // actions return false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NasemsUtils.hideKeyboard(NasemsUtils.currentActivity);
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });


        //popup heslo------------------------------------------------------------------------------------------------------------
        //bottom
        NasemsUtils.setViewSizePercent(findViewById(R.id.loginheslobottombutton), 50, 0);
        NasemsUtils.setViewSizePercent(findViewById(R.id.loginheslotop), 0, 50);
        NasemsUtils.setViewSizePercent(findViewById(R.id.loginheslobottom), 0, 15);

        //top
        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginikonyheslo), 0, 60);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginhesloikonka), 100, 100);

        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginheslotext1), 25, 25, true, "#ffffff");
        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginheslotext2), 25, 25, true, "#c87fa1");

        NasemsUtils.setViewSizePercent(findViewById(R.id.loginheslotext2), 60, 0);
        NasemsUtils.setMargins(findViewById(R.id.loginheslotext1), 0, 30, 0, 0);
        NasemsUtils.styleTextSpacing((TextView) findViewById(R.id.loginheslotext3), 18, 18, true);

        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginbuttonnoveheslo), 20, 20, false, "#ffffff");

        NasemsUtils.setViewSizePercent(findViewById(R.id.loginheslotext3), 80, 0);
        NasemsUtils.setMargins(findViewById(R.id.loginbuttonnoveheslo), 0, 20, 0, 0);
        NasemsUtils.setScaledPadding(findViewById(R.id.loginbuttonnoveheslo), 30, 0, 30, 0);

        //nahoru
        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginheslobottombutton), 20, 20, false, "#ffffff");
        //nahoru
        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginudajebottombutton), 20, 20, false, "#ffffff");

        findViewById(R.id.loginheslobottombutton).setOnClickListener(new View.OnClickListener() { //vraceni do hlavniho layoutu
            public void onClick(View v) {
                findViewById(R.id.layoutfullheslo).setVisibility(View.GONE);
                findViewById(R.id.layoutfull).setVisibility(View.VISIBLE);
            }
        });

        // Opens the web page in whatever app handles ACTION_VIEW for that URL, usually a browser.
        findViewById(R.id.loginbuttonnoveheslo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //nove heslo
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://school-portal.example/obnoveni-hesla"));
                startActivity(intent);
            }
        });

        //POPUP UDAJE------------------------------------------------------------------------------------------------------------
        NasemsUtils.setViewSizePercent(findViewById(R.id.loginudajebottombutton), 50, 0);
        NasemsUtils.setViewSizePercent(findViewById(R.id.loginudajetop), 0, 35);
        NasemsUtils.setViewSizePercent(findViewById(R.id.loginudajebottom), 0, 13);

        //top        
        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginikonyudaje), 0, 60);
        NasemsUtils.setViewSizeRaw(findViewById(R.id.loginudajeikonka), 150, 100);

        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginudajetext1), 25, 25, true, "#ffffff");
        NasemsUtils.applyTextStyle((TextView) findViewById(R.id.loginudajetext2), 25, 25, true, "#c87fa1");

        NasemsUtils.setViewSizePercent(findViewById(R.id.loginudajetext2), 60, 0);

        NasemsUtils.styleTextSpacing((TextView) findViewById(R.id.loginudajetext3), 16, 16, false);
        NasemsUtils.styleTextSpacing((TextView) findViewById(R.id.loginudajetext4), 16, 16, false);
        NasemsUtils.styleTextSpacing((TextView) findViewById(R.id.loginudajetext5), 16, 16, false);

        NasemsUtils.setMargins(findViewById(R.id.ikondomecek), 40, 20, 0, 20);
        NasemsUtils.setMargins(findViewById(R.id.ikonpdf), 40, 20, 0, 20);
        NasemsUtils.setMargins(findViewById(R.id.ikonmobil), 40, 20, 0, 20);

        NasemsUtils.setMargins(findViewById(R.id.loginudajetext3), 20, 0, 60, 0);
        NasemsUtils.setMargins(findViewById(R.id.loginudajetext4), 20, 0, 60, 0);
        NasemsUtils.setMargins(findViewById(R.id.loginudajetext5), 20, 0, 60, 0);

        ((TextView) findViewById(R.id.loginudajetext3)).setText(Html.fromHtml("Mateřská škola Vám vygeneruje <font color='#c87fa1'>přístupové údaje.</font>"));
        ((TextView) findViewById(R.id.loginudajetext4)).setText(Html.fromHtml("<font color='#c87fa1'><b>Přihlašovací jméno</b></font> dostanete od mateřské školy vytištěné <font color='#c87fa1'><b>na papírku</b></font> nebo v <font color='#c87fa1'><b>pdf souboru do e-mailu.</b></font>"));
        ((TextView) findViewById(R.id.loginudajetext5)).setText(Html.fromHtml("<font color='#c87fa1'><b>Heslo</b></font> obdržíte vždy v <font color='#c87fa1'><b>SMS zprávě.</b></font>"));

        //nahoru
        findViewById(R.id.loginudajebottombutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.layoutfulludaje).setVisibility(View.GONE);
                findViewById(R.id.layoutfull).setVisibility(View.VISIBLE);
            }
        });

        // post delays this until after the first layout pass, so getMeasuredHeight returns the
        // measured height. Fixing loginmiddle at that height keeps it from growing when the panels
        // around it are hidden for the keyboard.
        findViewById(R.id.loginmiddle).post(new Runnable() {
            public void run() {
                // Získejte výšku pomocí getMeasuredHeight()
                float height = findViewById(R.id.loginmiddle).getMeasuredHeight();

                // The new RelativeLayout params replace the layout's own, dropping any rules and
                // margins from XML. That is why the ABOVE rule for loginbottom is added to this
                // object and the bottom margin of 40 is applied again afterwards.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) height);
                findViewById(R.id.loginmiddle).setLayoutParams(params);
                params.addRule(RelativeLayout.ABOVE, findViewById(R.id.loginbottom).getId());

                NasemsUtils.setMargins(findViewById(R.id.loginmiddle), 0, 0, 0, 40);
            }
        });

        // Clears any status left in the shared field, so the first refreshView on this screen does
        // not show a message meant for an earlier one.
        NasemsUtils.serverStatus = "";
    }

    @Override
    public void onDestroy() {
        // The same startUpload(0) call also runs in onPause. isMenuOpen is reset before
        // super.onDestroy.
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
        NasemsUtils.logDebug("ON DESTROY main");

        if (layoutListenerAttached) {
            // Removes the listener only when layoutListenerAttached says it was attached to
            // rootView. Without this, the tree observer would keep a reference to this activity
            // after it is destroyed.
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onPause() {
        // Runs on every pause, not only when leaving the screen, so startUpload(0) is also called
        // when the app goes to the background.
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause main");
    }

    /**
     * Handles only ACTION_UP touches that land on the end icon and returns true for those, which
     * consumes the touch. Each hit flips isVisible[0], then swaps the transformation method and
     * the eye icon to match. Any other touch returns false and is handled as usual.
     */
    public static boolean togglePasswordVisibility(EditText editText, boolean[] isVisible, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // getCompoundDrawables returns left, top, right and bottom in that order, so index 2
            // is the right-hand drawable. Without one there is no icon to hit and the method
            // returns false.
            Drawable drawableEnd = editText.getCompoundDrawables()[2];
            if (drawableEnd != null) {
                // Example: width 800, right padding 24 and drawable width 48 give iconStart 728. A
                // touch at x = 750 toggles the password, while one at x = 700 goes on to the
                // field.
                int iconStart = editText.getWidth() - editText.getPaddingRight() -
                        drawableEnd.getBounds().width();
                if (event.getX() >= iconStart) {
                    isVisible[0] = !isVisible[0];
                    if (isVisible[0]) {
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye_off, 0);
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);
                    }
                    // Changing the transformation method can move the cursor, so it is put back at
                    // the end of the text.
                    editText.setSelection(editText.getText().length());
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // získání aktuálně zaměřeného view
        View v = getCurrentFocus();

        // zpracujeme pouze událost z uživatelské interakce
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)) {
            // pokud je zaměřené view vstupním polem, zkontrolujeme, zda dotyk padl mimo něj
            if (v instanceof EditText) {
                // Focused views whose class name starts with android.webkit. are excluded, so they
                // keep the keyboard.
                if (!v.getClass().getName().startsWith("android.webkit.")) {
                    int[] screenCoords = new int[2];
                    v.getLocationOnScreen(screenCoords);
                    // Turns the raw screen coordinates into the coordinates of the field's parent,
                    // to compare them with getLeft and getTop. Example: field at screen x 100 with
                    // left 40 in its parent, and a touch at raw x 50, gives x = 50 + 40 - 100 =
                    // -10, which is below 40 and so outside.
                    float x = event.getRawX() + v.getLeft() - screenCoords[0];
                    float y = event.getRawY() + v.getTop() - screenCoords[1];

                    if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The hide call uses the decor view's window token, so it applies to this
                        // activity's window whichever view holds focus.
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }
}
