/*
 * A screen for composing a new message thread. The user picks a recipient group from the selected
 * child's notes list, types a subject and a body, and sends. sendMessage validates the input,
 * appends a new ThreadGroup to the child's bookmarks, queues a "{|}"-delimited request, reloads
 * the data and returns to Zpravy. Whether the keyboard is shown is tracked in keyboardHidden,
 * driven by a decor-view layout listener that compares visible frame heights; when the keyboard
 * appears, the focused field is scrolled into view. Taps outside both inputs close the keyboard,
 * and pausing or destroying the screen calls startUpload(0).
 */
package sms.nasems;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.ChoiceDialog;
import app.model.Checkpoint;
import app.model.ThreadGroup;
import androidx.appcompat.app.AppCompatActivity;

public class ZpravyCreate extends AppCompatActivity {
    /**
     * Created in onCreate only when a child is selected; a selected value of -1 means no recipient
     * has been chosen.
     */
    public ChoiceDialog recipientPicker;

    /**
     * Updated on every dispatched touch event, after any keyboard handling.
     */
    public int lastTouchAction;
    public ViewGroup rootLayout;
    /**
     * Starts true to match SOFT_INPUT_STATE_HIDDEN, which is set in onCreate.
     */
    public boolean keyboardHidden = true;

    public void returnToList() {
        ((ImageView) findViewById(R.id.imageView2)).setColorFilter(Color.argb(255, 34, 78, 89));
        NasemsUtils.switchToPage(Zpravy.class);
    }

    /**
     * Returns without a toast if no recipient is chosen; every other path ends with exactly one
     * toast.
     */
    public void sendMessage() {
        if (recipientPicker.selected == -1) {
            return;
        }

        String messageText = ((EditText) findViewById(R.id.editText4))
                .getText().toString();
        String subjectText = ((EditText) findViewById(R.id.editText3))
                .getText().toString();

        int recipientPosition = recipientPicker.selected;
        // Input is trimmed first, so a subject or body made only of whitespace counts as empty.
        messageText = messageText.trim();
        subjectText = subjectText.trim();

        String statusText;
        // The checks run in order (subject, body, then whether any groups exist), and the first
        // one that fails sets the toast.
        if (subjectText.isEmpty()) {
            statusText = "Je nutné vyplnit předmět zprávy";
        } else if (messageText.isEmpty()) {
            statusText = "Je nutné vyplnit text zprávy";
        } else if (NasemsUtils.selectedChild.notes.size() == 0) {
            statusText = "Ředitel/ka školy ještě nevytvořil/a skupiny pro zasílání zpráv";
        } else {
            ThreadGroup threadGroup = new ThreadGroup();
            Checkpoint checkpoint = NasemsUtils.selectedChild.notes.get(recipientPosition);
            // The chosen position is stored on the child, so the next time this screen opens it
            // preselects the same recipient.
            NasemsUtils.selectedChild.selectedIndex = recipientPosition;
            threadGroup.reference = checkpoint.index;
            // The stripped subject is stored in recipient and the stripped body in sender; the
            // request below reads them from these fields.
            threadGroup.recipient = NasemsUtils.stripMarkup(subjectText);
            threadGroup.sender = NasemsUtils.stripMarkup(messageText);
            threadGroup.firstDate = new Date();
            // The generated id is kept in count and also passed as the id of the queued request.
            threadGroup.count = NasemsUtils.generateUniqueId();

            threadGroup.lastDate = new Date();


            threadGroup.extra = NasemsUtils.randomString();

            NasemsUtils.selectedChild.bookmarks.add(threadGroup);
            // Fields are joined with "{|}" in this order: command, child name, checkpoint index,
            // subject, body, and a trailing 0. For checkpoint index 5, subject "Hi" and body "Ok"
            // the tail reads "{|}5{|}Hi{|}Ok{|}0".
            String uploadMessage = "nova_zprava{|}" + NasemsUtils.selectedChild.name
                    + "{|}" + checkpoint.index + "{|}" + threadGroup.recipient
                    + "{|}" + threadGroup.sender + "{|}0";
            NasemsUtils.queueSimpleRequest(uploadMessage, threadGroup.count);
            // The thread is added locally and the data reloaded before the page switch, so the
            // list screen can show the new thread at once.
            NasemsUtils.reloadData();
            NasemsUtils.caption = "";
            NasemsUtils.switchToPage(Zpravy.class);
            statusText = "Nová zpráva vytvořena";
        }

        // The success message is also shown as a toast.
        NasemsUtils.showToast(statusText);
    }

    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    NasemsUtils.logDebug("bbb");
                    Resources resources = getResources();
                    int navigationBarHeight = 0;
                    // Looks up the system bar sizes by resource name; if a name is not found, the
                    // id is 0 and that bar counts as 0 px.
                    int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

                    if (navigationBarHeightId > 0) {
                        navigationBarHeight = getResources().getDimensionPixelSize(navigationBarHeightId);
                    }
                    int statusBarHeight = 0;
                    int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    if (statusBarHeightId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
                    }

                    Rect r = new Rect();
                    // Keyboard height is the root view height minus both bars and the visible
                    // frame. With a root of 2400, bars of 80 and 130, and a visible height of
                    // 2190, the result is 0, meaning hidden; if the visible height drops to 1300,
                    // the result is 890, meaning shown.
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                    // calculate the keyboard height
                    int keyboardHeight = getRootLayout(ZpravyCreate.this).getRootView().getHeight()
                            - (statusBarHeight + navigationBarHeight + r.height());
                    if (keyboardHeight <= 0) {
                        notifyKeyboardHidden(ZpravyCreate.this);
                    } else {
                        keyboardShown(ZpravyCreate.this, keyboardHeight);
                    }
                }
            };

    /**
     * These static helpers only forward to the instance methods or fields of the given activity.
     */
    public static void keyboardShown(ZpravyCreate activity, int keyboardHeight){
        activity.handleKeyboardShown(keyboardHeight);
    }

    public static void notifyKeyboardHidden(ZpravyCreate activity){
        activity.handleKeyboardHidden();
    }

    public static boolean isKeyboardHidden(ZpravyCreate activity){
        return activity.keyboardHidden;
    }

    public static ViewGroup getRootLayout(ZpravyCreate activity){
        return activity.rootLayout;
    }

    public static void refreshPlaceholder(ZpravyCreate activity){
        activity.updatePlaceholderVisibility();
    }

    /**
     * Compares the visible frame height after each layout with the previous one. The first layout
     * only records a height. A drop of more than 150 px counts as the keyboard opening, for
     * example 2200 to 1400, since 2200 > 1550. A rise of more than 150 px counts as it closing.
     * Smaller changes are ignored.
     */
    public final void registerKeyboardListener() {
        final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect r = new Rect();
            private int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                decor.getWindowVisibleDisplayFrame(r);
                int currentHeight = r.height();

                if (lastHeight != 0) {
                    if (lastHeight > currentHeight + 150) {
                        // The height argument passed here is 0, since this listener measures only
                        // the change between layouts.
                        keyboardShown(ZpravyCreate.this, 0);
                    } else if (lastHeight + 150 < currentHeight) {
                        notifyKeyboardHidden(ZpravyCreate.this);
                    }
                }

                lastHeight = currentHeight;
            }
        });
    }

    /**
     * Acts only on a shown-to-hidden change, so repeated notices while the keyboard is already
     * hidden do nothing.
     */
    public final void handleKeyboardHidden() {
        NasemsUtils.logDebug("onHideKeyboard");
        if (!keyboardHidden) {
            keyboardHidden = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isKeyboardHidden(ZpravyCreate.this);
                }
            }, 200);
        }
    }
    /**
     * Acts only on a hidden-to-shown change. It scrolls to the top of whichever input has focus;
     * with neither input focused it scrolls to 5000 px, which the scroll view clamps to its end.
     */
    public final void handleKeyboardShown(int keyboardHeight) {
        NasemsUtils.logDebug("onShowKeyboard");
        if (keyboardHidden) {
            keyboardHidden = false;
            int scrollTo;
            ScrollView scrollView;
            View currentFocus = getCurrentFocus();
            if (currentFocus == findViewById(R.id.editText3)) {
                scrollView = findViewById(R.id.scrollinnerzpravynova);
                scrollTo = findViewById(R.id.editText3).getTop();
            } else if (currentFocus == findViewById(R.id.editText4)) {
                scrollView = findViewById(R.id.scrollinnerzpravynova);
                scrollTo = findViewById(R.id.editText4).getTop();
            } else {
                scrollView = findViewById(R.id.scrollinnerzpravynova);
                scrollTo = 5000;
            }
            scrollView.smoothScrollTo(0, scrollTo);
        }
    }

    /**
     * The placeholder shows only when the body is empty and unfocused; text or focus hides it.
     */
    public final void updatePlaceholderVisibility() {
        EditText messageInput = (EditText) findViewById(R.id.editText4);
        View placeholder = findViewById(R.id.messagePlaceholder);
        boolean isTextEmpty = messageInput.getText().toString().length() == 0;
        boolean hasFocus = messageInput.hasFocus();
        if (!isTextEmpty || hasFocus) {
            placeholder.setVisibility(View.GONE);
        } else {
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // This runs only when a finger lifts while an EditText has focus, skipping
        // WebView-internal editors.
        if (v != null && ev.getAction() == MotionEvent.ACTION_UP && (v instanceof EditText) && !v.getClass().getName().startsWith("android.webkit.")) {
            EditText editText2 = (EditText) findViewById(R.id.editText3);
            EditText editText = (EditText) findViewById(R.id.editText4);

            int[] viewLoc = new int[2];
            v.getLocationOnScreen(viewLoc);

            // Converts raw screen coordinates into the focused view's parent coordinates. For
            // example, a view at screen x 100 with left 40 maps a raw x of 150 to 90. The bounds
            // test below therefore assumes both inputs share that parent.
            float absolutexinv = ev.getRawX() + v.getLeft() - viewLoc[0];
            float absoluteyinv = ev.getRawY() + v.getTop() - viewLoc[1];


            if (((absolutexinv >= editText2.getLeft()) && (absolutexinv <= editText2.getRight())
                    && (absoluteyinv >= editText2.getTop()) && (absoluteyinv <= editText2.getBottom())) ||
                    ((absolutexinv >= editText.getLeft()) && (absolutexinv <= editText.getRight())
                            && (absoluteyinv >= editText.getTop()) && (absoluteyinv <= editText.getBottom()))
            ) {

                NasemsUtils.logDebug("inside");
            } else {
                NasemsUtils.logDebug("outside");
                // Closes the keyboard for taps outside both inputs; the event still reaches super,
                // so the tapped view handles it as usual.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }
        lastTouchAction = ev.getAction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the message list, the same as the back icon and the cancel button.
        returnToList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zpravy_create);
        NasemsUtils.applyDarkTheme(this);
        // Registered as the shared current activity; RefreshReceiver's dispatch has no branch for
        // this class, so while this screen is current it only resets download state.
        NasemsUtils.currentActivity = this;
        NasemsUtils.reloadState();
        registerKeyboardListener();


        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToList();
            }
        });


        findViewById(R.id.editText4).setMinimumHeight(NasemsUtils.dpToPxRounded(100));


        NasemsUtils.setMargins(findViewById(R.id.topomluvenkynova), 10, 60, 10, 0);
        NasemsUtils.setViewSize(findViewById(R.id.textview22), 0, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView2), 45, 45);
        NasemsUtils.setViewSize(findViewById(R.id.imageView), 45, 45);
        NasemsUtils.setMargins(findViewById(R.id.scrollzpravynova), 0, 10, 0, 10);
        NasemsUtils.setMargins(findViewById(R.id.layoutzcreate), 10, 10, 10, 0);
        NasemsUtils.setMargins(findViewById(R.id.textView3), 16, 16, 16, 0);
        NasemsUtils.setMargins(findViewById(R.id.topomluvenkynova2), 0, 10, 0, 0);
        NasemsUtils.setMargins(findViewById(R.id.spinner2), 20, 0, 20, 0);
        NasemsUtils.setViewSize(findViewById(R.id.spinner2), 0, 40);
        NasemsUtils.setMargins(findViewById(R.id.imageView3), -61, 0, 0, 0);
        NasemsUtils.setViewSize(findViewById(R.id.imageView3), 40, 40);
        NasemsUtils.setScaledPadding(findViewById(R.id.imageView3), 13, 13, 13, 13);

        NasemsUtils.setMargins(findViewById(R.id.line1), 15, 10, 15, 10);
        NasemsUtils.setViewSize(findViewById(R.id.line1), 0, 5);
        NasemsUtils.setMargins(findViewById(R.id.editText3), 16, 0, 16, 0);
        NasemsUtils.setScaledPadding(findViewById(R.id.editText3), 20, 10, 20, 10);

        NasemsUtils.setMargins(findViewById(R.id.line2), 15, 5, 15, 5);
        NasemsUtils.setViewSize(findViewById(R.id.line2), 0, 5);
        NasemsUtils.setMargins(findViewById(R.id.messageBoxLayout), 16, 0, 16, 15);
        NasemsUtils.setScaledPadding(findViewById(R.id.editText4), 20, 10, 20, 10);
        NasemsUtils.centerText(findViewById(R.id.textview22));
        NasemsUtils.styleTextSize(findViewById(R.id.textView3), NasemsUtils.baseTextSize + 4);
        NasemsUtils.setMargins(findViewById(R.id.buttonylayout), 10, 0, 10, 10);

        NasemsUtils.styleTextSize(findViewById(R.id.editText3), NasemsUtils.baseTextSize + 2);
        NasemsUtils.styleTextSize(findViewById(R.id.editText4), NasemsUtils.baseTextSize + 2);
        NasemsUtils.setViewSize(findViewById(R.id.button), 30, 30);
        NasemsUtils.setViewSize(findViewById(R.id.button6), 25, 25);
        NasemsUtils.setMargins(findViewById(R.id.button), 0, 10, 0, 10);
        NasemsUtils.setMargins(findViewById(R.id.textView2), 10, 0, 10, 0);
        NasemsUtils.setMargins(findViewById(R.id.textView13), 10, 0, 10, 0);
        NasemsUtils.applyTextStyle(findViewById(R.id.textView2), 16, 16, true, "#ffffff");
        NasemsUtils.applyTextStyle(findViewById(R.id.textView13), 16, 16, true, "#ffffff");
        TextView placeholderText = (TextView) findViewById(R.id.messagePlaceholderText);
        NasemsUtils.applyTextStyle(placeholderText, NasemsUtils.baseTextSize + 2, 0, false, "#777777");
        NasemsUtils.showTitleSafely("ZPRÁVY", R.id.activity_zpravy_create, "#8c6a33");

        // ADJUST_RESIZE shrinks the window when the keyboard opens, which produces the height
        // change registerKeyboardListener detects; STATE_HIDDEN keeps the keyboard closed when the
        // screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViewById(R.id.lyoutzpravynovabuttonzrusit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToList();
            }
        });
        ((EditText) findViewById(R.id.editText3)).setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        ((EditText) findViewById(R.id.editText4)).setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        final EditText messageInput = (EditText) findViewById(R.id.editText4);
        final View placeholder = findViewById(R.id.messagePlaceholder);
        // The placeholder sits over the body field, so tapping it focuses the field, hides the
        // placeholder and asks for the keyboard.
        placeholder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                messageInput.requestFocus();
                placeholder.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                refreshPlaceholder(ZpravyCreate.this);
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshPlaceholder(ZpravyCreate.this);
            }
        });
        // Syncs the placeholder once for the initial empty, unfocused field.
        updatePlaceholderVisibility();

        // Without a selected child, the picker and send button are never set up, so tapping send
        // does nothing.
        if (NasemsUtils.selectedChild == null) return;

        TextView spinner = (TextView) findViewById(R.id.spinner2);
        List<String> choices = new ArrayList<>();
        for (Checkpoint checkpoint : NasemsUtils.selectedChild.notes) {
            choices.add(checkpoint.marker);
        }

        int initial = NasemsUtils.selectedChild.selectedIndex;
        // Any stored index outside the choices falls back to 0; for example, a stored 3 with only
        // 2 choices selects 0.
        if (initial <= 0 || initial >= choices.size()) initial = 0;

        recipientPicker = new ChoiceDialog(
                initial,
                spinner,
                choices,
                null,
                "Vyberte příjemce:",
                "#224e57",
                34, 78, 87
        ) {};


        findViewById(R.id.lyoutzpravynovabuttonodeslat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMessage();
            }
        });


        // The arrow image is hidden when there is nothing to choose between, but the picker itself
        // stays in place.
        if (choices.size() <= 1) {
            findViewById(R.id.imageView3).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        NasemsUtils.logDebug("on destroy zpravycreate");
        // A pending upload is started on both pause and destroy, so queued requests such as a new
        // message are sent when the user leaves.
        NasemsUtils.startUpload(0);
        NasemsUtils.isMenuOpen = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        NasemsUtils.startUpload(0);
        NasemsUtils.logDebug("on pause zpravycreate");
    }
}
