package sms.nasems;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import app.model.SavedState2;
import app.model.SessionRegistry;
import app.model.SyncState;

/**
 * The app's shared state and helpers: every screen reads the selected child, the account and the
 * flags from here, and calls the view, text, date, storage and server helpers below.
 */
public class NasemsUtils {

    // ---- app-wide state and flags ----

    // the child whose data the screens show, one of SessionRegistry.states
    public static SavedState2 selectedChild = null;
    // set when a stream read failed part-way, so the loaded data is incomplete
    public static boolean readFailed = false;
    // true while the saved state is in memory (loaded, or set by MainActivity for a new session)
    public static boolean active = false;
    public static boolean forceReset = false;
    // the paired flag: the account has been paired with this device
    public static boolean paired = false;
    public static String accountName = "";
    public static String accountToken = "";
    public static KeyPair keyPair = null;
    public static PublicKey publicKey = null;
    public static Context appContext = null;
    public static Activity currentActivity = null;
    public static Activity mainactivity = null;
    public static NaseMS runningService = null;
    public static Class<?> nextActivity = null;

    public static boolean busy = false;
    public static boolean busy2 = false;
    public static boolean isDownloading = false;
    public static boolean isUploading = false;
    public static boolean isLocked = false;
    public static boolean connected = false;
    public static boolean alarmSet = false;
    public static boolean autoRefresh = false;
    public static boolean badTokenSeen = false;
    public static boolean debugLogging = false;
    public static boolean isSent = false;
    public static boolean flagS = false;
    public static boolean isPaused = false;
    public static boolean isMenuOpen = false;
    public static boolean dialogShown = false;
    public static boolean notificationsEnabled = false;
    public static boolean checkboxplace = false;
    public static boolean ratingEnabled = false;
    public static boolean active3 = false;
    public static String fText = "";
    public static String serverStatus = "";
    public static String aktver = "";
    public static String PendingActionstr = null;
    public static String loginName = "";
    public static String address = "";
    public static String loginPassword = "";
    public static String address3 = "";
    public static String city = "";
    public static String city2 = "";
    public static String country2 = "";
    public static String deviceModel = "";
    public static String oldPassword = "";
    public static String password = "";
    public static String caption = "";
    public static String message = "";
    public static String label = "";
    public static String boardSearchText = "";
    public static String lastTitle = "";
    public static String currentDateText = "";
    public static String currentStr = "";
    public static String description = "";
    public static String searchQuery = "";
    public static String ditId = "";
    public static String akceTitle = "";
    public static String akceName = "";
    public static String pendingMessage = "";
    public static String pendingMessageTitle = "";
    public static String currentGalleryId = "";
    public static int counter = 0;
    public static int errorCount = 0;
    public static int retryCount = 0;
    public static int pendingCount = 0;
    public static int itemCount = 0;
    public static int attemptCount = 0;
    public static int connectTimeout = 0;
    public static int textvelFull = 16;
    public static int startpos = 0;
    public static int endpos = 0;
    public static int counterK = 0;
    public static int photoSortOrder = 0;
    public static int countO = 0;
    public static int countP = 0;
    public static int lastScrollPos = -1;
    public static int lastSelectedIndex = -1;
    public static int currentData = -1;
    public static int currentStatus = 0;
    public static Date lastErrorDate = null;
    public static Date lastSyncTime = null;
    public static Calendar czechCalendar = null;
    public static Calendar calendarStart = null;
    public static Calendar calendarEnd = null;
    public static Calendar currentCalendar = null;
    public static List<Integer> selectedIds = new ArrayList<>();
    public static List<String> pendingLogs = new ArrayList<>();
    public static List<String> tvLog = new ArrayList<>();
    public static Dialog activeDialog = null;
    public static Dialog dialog = null;
    public static Toast currentToast = null;
    public static TextView statusView = null;
    public static ImageView backButton = null;
    public static View contentView = null;
    public static View contentView2 = null;


    // ---- view, text and date helpers ----

    /** Text size of body text in sp; the other sizes are given relative to it. */
    public static int baseTextSize = 16;
    /** Text size of the answer buttons of an event, in sp. */
    public static int answerTextSize = 14;

    private static final java.util.TimeZone CZECH_ZONE = java.util.TimeZone.getTimeZone("Europe/Prague");
    private static final java.util.Locale CZECH = new java.util.Locale("cs", "CZ");
    private static final java.util.Random RANDOM = new java.security.SecureRandom();

    // -- sizes: every dp value becomes pixels of the device's screen --

    private static android.util.DisplayMetrics metrics() {
        return android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPx(float dp) { return Math.round(dp * metrics().density); }
    public static int dpToPxInt(float dp) { return (int) (dp * metrics().density); }
    public static int dpToPxRounded(float dp) { return Math.round(dp * metrics().density); }
    public static int dpToPxMid(int dp) { return dpToPx(dp); }
    public static int dpToPxRegular(int dp) { return dpToPx(dp); }
    public static int dpToPxShort(float dp) { return dpToPx(dp); }
    public static int dpToPxVertical(int dp) { return dpToPx(dp); }
    public static int dpToPxScaled(int dp) { return dpToPx(dp); }
    public static int dptopx(int dp) { return dpToPx(dp); }
    public static int dptopx2(int dp) { return dpToPx(dp); }
    public static int toPx(float dp) { return dpToPx(dp); }

    public static int getScreenWidth() { return metrics().widthPixels; }

    /** The given percentage of the screen width, in pixels. */
    public static int percentOfWidth(double percent) { return (int) Math.round(metrics().widthPixels * percent / 100.0); }

    /** The given percentage of the screen height, in pixels. */
    public static int percentOfHeight(double percent) { return (int) Math.round(metrics().heightPixels * percent / 100.0); }

    // -- layout setters: sizes in dp unless the name says px or raw; a size of 0 keeps the current one --

    /** Margins in pixels. */
    public static void setMargins2(android.view.View v, int left, int top, int right, int bottom) {
        if (v == null || !(v.getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams)) return;
        android.view.ViewGroup.MarginLayoutParams lp = (android.view.ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        v.setLayoutParams(lp);
    }

    /** Margins in dp. */
    public static void setMargins(android.view.View v, int left, int top, int right, int bottom) {
        setMargins2(v, dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
    }

    public static void setMarginsDp(android.view.View v, int left, int top, int right, int bottom) {
        setMargins(v, left, top, right, bottom);
    }

    /** Width and height in pixels; 0 leaves that dimension as it is. */
    public static void setViewSizePx(android.view.View v, int width, int height) {
        if (v == null || v.getLayoutParams() == null) return;
        android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (width != 0) lp.width = width;
        if (height != 0) lp.height = height;
        v.setLayoutParams(lp);
    }

    public static void setViewSizeRaw(android.view.View v, int width, int height) { setViewSizePx(v, width, height); }

    /** Width and height in dp; 0 leaves that dimension as it is. */
    public static void setViewSize(android.view.View v, int width, int height) {
        setViewSizePx(v, dpToPx(width), dpToPx(height));
    }

    /** Width and height in percent of the screen's width and height, as the login screens give them; 0 leaves that dimension as it is. */
    public static void setViewSizePercent(android.view.View v, int width, int height) {
        setViewSizePx(v, percentOfWidth(width), percentOfHeight(height));
    }

    public static void setSize(android.view.View v, int width, int height) { setViewSize(v, width, height); }
    public static void setSizeDp(android.view.View v, int width, int height) { setViewSize(v, width, height); }

    /** Padding in dp. */
    public static void setScaledPadding(android.view.View v, int left, int top, int right, int bottom) {
        if (v != null) v.setPadding(dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom));
    }

    public static void setPaddingDp(android.view.View v, int left, int top, int right, int bottom) { setScaledPadding(v, left, top, right, bottom); }
    public static void setPaddings(android.view.View v, int left, int top, int right, int bottom) { setScaledPadding(v, left, top, right, bottom); }

    // -- text styling: sizes in sp --

    public static void styleTextSize(android.widget.TextView tv, int size) {
        if (tv != null) tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, size);
    }

    public static void setDefaultTextSize(android.widget.TextView tv) { styleTextSize(tv, baseTextSize); }
    public static void setTextSizeScaled(android.widget.TextView tv, int size) { styleTextSize(tv, size); }
    public static void setTextSizeValue(android.widget.TextView tv, int size) { styleTextSize(tv, size); }

    public static void styleTextBoldFlag(android.widget.TextView tv, boolean bold) {
        if (tv != null) tv.setTypeface(android.graphics.Typeface.create(tv.getTypeface(), bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL));
    }

    public static void applyTextColor(android.widget.TextView tv, String color) {
        if (tv != null && !isBlank(color)) tv.setTextColor(android.graphics.Color.parseColor(color));
    }

    public static void styleTextBold(android.widget.TextView tv, int size, boolean bold) {
        styleTextSize(tv, size);
        styleTextBoldFlag(tv, bold);
    }

    public static void styleTextBoldColor(android.widget.TextView tv, boolean bold, String color) {
        styleTextBoldFlag(tv, bold);
        applyTextColor(tv, color);
    }

    /** Size and line height in sp (a line height of 0 keeps the font's own), and bold or normal. */
    public static void styleTextSpacing(android.widget.TextView tv, int size, int lineHeight, boolean bold) {
        styleTextBold(tv, size, bold);
        if (tv != null && lineHeight > 0)
            androidx.core.widget.TextViewCompat.setLineHeight(tv, Math.round(android.util.TypedValue.applyDimension(
                    android.util.TypedValue.COMPLEX_UNIT_SP, lineHeight, tv.getResources().getDisplayMetrics())));
    }

    public static void applyTextStyle(android.widget.TextView tv, int size, int lineHeight, boolean bold, String color) {
        styleTextSpacing(tv, size, lineHeight, bold);
        applyTextColor(tv, color);
    }

    /** Plain body text: the base size, not bold. */
    public static void styleBodyText(android.widget.TextView tv) { styleTextBold(tv, baseTextSize, false); }

    public static void styleTextWithColor(android.widget.TextView tv, String color) {
        styleBodyText(tv);
        applyTextColor(tv, color);
    }

    public static void centerText(android.widget.TextView tv) {
        if (tv != null) tv.setGravity(android.view.Gravity.CENTER);
    }

    /** Press feedback: the text shows the pressed colour briefly, then its normal colour again. */
    public static void setTextColorDelayed(final android.view.View v, final String normalColor, String pressedColor) {
        if (!(v instanceof android.widget.TextView)) return;
        applyTextColor((android.widget.TextView) v, pressedColor);
        v.postDelayed(() -> applyTextColor((android.widget.TextView) v, normalColor), 200);
    }

    /** True when a button's (or field's) text reads the given label; case and outer spaces don't count. */
    public static boolean checkButtonText(String text, String label) {
        return text != null && label != null && text.trim().equalsIgnoreCase(label.trim());
    }

    // -- text rules --

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /** Null or empty. */
    public static boolean isStringEmpty(String s) { return s == null || s.isEmpty(); }

    /** Both texts are non-empty and equal. */
    public static boolean isSameNonEmptyText(String a, String b) { return !isStringEmpty(a) && a.equals(b); }

    /** Null-safe equality. */
    public static boolean compare(String a, String b) { return java.util.Objects.equals(a, b); }

    /** True when the regular expression matches somewhere in the text. */
    public static boolean checkString(String s, String regex) {
        return s != null && java.util.regex.Pattern.compile(regex).matcher(s).find();
    }

    /** Lower case without diacritics, for searching: "Žluťoučký" gives "zlutoucky"; null gives "". */
    public static String normalizeText(String s) {
        if (s == null) return "";
        return java.text.Normalizer.normalize(s.toLowerCase(CZECH), java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** The text without HTML tags; null gives "". */
    public static String stripMarkup(String s) { return s == null ? "" : s.replaceAll("<[^>]*>", ""); }

    /** The text without its <br> tags; null gives "". */
    public static String stripBrTags(String s) { return s == null ? "" : s.replaceAll("(?i)<br\\s*/?>", ""); }

    /** Line breaks become <br>, so Html.fromHtml keeps them; null gives "". */
    public static String convertNewlinesToBr(String s) { return s == null ? "" : s.replace("\r\n", "\n").replace("\n", "<br>"); }

    /** The text without the app's emphasis tags <1> and <2>, as the TextViews show it; null gives "". */
    public static String formatHtmlTags(String s) {
        return s == null ? "" : s.replaceAll("</?[12]>", "");
    }

    /** The Czech form for a count: 1 gives one, 2 to 4 give few, anything else gives many. */
    public static String pickPluralForm(int count, String one, String few, String many) {
        return count == 1 ? one : (count >= 2 && count <= 4 ? few : many);
    }

    /** An amount the Czech way: 1250.5 gives "1 250,5", 350 gives "350". */
    public static String formatNumber(double value) {
        return new java.text.DecimalFormat("#,##0.##", java.text.DecimalFormatSymbols.getInstance(CZECH)).format(value);
    }

    /** The number in the text, or 0 when there is none. */
    public static int parseIntSafe(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** The number in the text (a decimal comma is accepted), or 0 when there is none. */
    public static double parseDoubleSafe(String s) {
        try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (Exception e) { return 0; }
    }

    /** A fresh positive id for a request or a local item. */
    public static int generateUniqueId() { return RANDOM.nextInt(Integer.MAX_VALUE - 1) + 1; }

    /** A fresh positive tag for a queued request. */
    public static int generateTag() { return generateUniqueId(); }

    public static String randomString() { return java.util.UUID.randomUUID().toString(); }

    // -- dates, in the Czech time zone --

    public static java.util.Calendar getCzechCalendar() { return java.util.Calendar.getInstance(CZECH_ZONE, CZECH); }

    public static java.util.Date getCzechNow() { return getCzechCalendar().getTime(); }

    /** The date in the pattern (e.g. "d. M. yyyy"); null gives "". */
    public static String formatDate(java.util.Date date, String pattern) {
        if (date == null) return "";
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern, CZECH);
        f.setTimeZone(CZECH_ZONE);
        return f.format(date);
    }

    public static String formatDate(java.util.Date date) { return formatDate(date, "d. M. yyyy"); }

    public static String formatTime(java.util.Date date) { return formatDate(date, "H:mm"); }

    /** "dnes", "včera", or the date. */
    public static String formatRelativeDate(java.util.Date date) {
        if (date == null) return "";
        if (isSameDay(date, new java.util.Date())) return "dnes";
        java.util.Calendar yesterday = getCzechCalendar();
        yesterday.add(java.util.Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday.getTime()) ? "včera" : formatDate(date);
    }

    private static final String[] MONTHS = {"Leden", "Únor", "Březen", "Duben", "Květen", "Červen",
            "Červenec", "Srpen", "Září", "Říjen", "Listopad", "Prosinec"};

    public static String getMonthName(java.util.Calendar c) { return MONTHS[c.get(java.util.Calendar.MONTH)]; }

    /** The day as yyyyMMdd in the Czech time zone. */
    private static int czechDay(java.util.Date d) {
        java.util.Calendar c = getCzechCalendar();
        c.setTime(d);
        return c.get(java.util.Calendar.YEAR) * 10000 + (c.get(java.util.Calendar.MONTH) + 1) * 100 + c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameDay(java.util.Date a, java.util.Date b) { return a != null && b != null && czechDay(a) == czechDay(b); }

    /** a falls on a later day than b. */
    public static boolean isAfterDay(java.util.Date a, java.util.Date b) { return a != null && b != null && czechDay(a) > czechDay(b); }

    /** a is an earlier moment than b. */
    public static boolean isBeforeDate(java.util.Date a, java.util.Date b) { return a != null && b != null && a.before(b); }

    /** No date: null, or the zero date a blank field is read as. */
    public static boolean isNullDate(java.util.Date d) { return d == null || d.getTime() <= 0; }

    /** 1 September of the year, the first day of the school year. */
    public static java.util.Calendar getSchoolYearStart(int year) {
        java.util.Calendar c = getCzechCalendar();
        c.clear();
        c.set(year, java.util.Calendar.SEPTEMBER, 1);
        return c;
    }

    // -- view utilities --

    public static void showToast(final String text) {
        final android.app.Activity a = currentActivity;
        if (a != null) a.runOnUiThread(() -> (currentToast = Toast.makeText(a, text, Toast.LENGTH_SHORT)).show());
    }

    /** A filled background of the colour with corners of the radius in pixels. */
    public static android.graphics.drawable.GradientDrawable createRoundedBackground(String color, int radius) {
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setColor(android.graphics.Color.parseColor(color));
        d.setCornerRadius(radius);
        return d;
    }

    public static void fadeIn(android.view.View v) {
        v.animate().cancel();
        v.setAlpha(0f);
        v.setVisibility(android.view.View.VISIBLE);
        v.animate().alpha(1f).setDuration(300).setListener(null);
    }

    public static void fadeOut(final android.view.View v) {
        v.animate().cancel();
        v.animate().alpha(0f).setDuration(300).withEndAction(() -> v.setVisibility(android.view.View.GONE));
    }

    private static void hideKeyboard(android.os.IBinder token) {
        android.app.Activity a = currentActivity;
        if (a == null || token == null) return;
        ((android.view.inputmethod.InputMethodManager) a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(token, 0);
    }

    public static void hideKeyboard(android.app.Activity a) {
        if (a != null) hideKeyboard(a.getWindow().getDecorView().getWindowToken());
    }

    private static void hideKeyboard(androidx.appcompat.app.AlertDialog dialog) {
        if (dialog != null && dialog.getWindow() != null) hideKeyboard(dialog.getWindow().getDecorView().getWindowToken());
    }

    /**
     * Hides the keyboard of the children-import dialog and sends the import of the children of the
     * other account, whose login and password Nastaveni left in address and city.
     */
    public static void hideKeyboardAndExecute(androidx.appcompat.app.AlertDialog dialog) {
        hideKeyboard(dialog);
        sendthelogin("nahrat_deti{|}" + address + "{|}" + city, currentSession());
    }

    /**
     * Hides the keyboard of the password dialog and sends the password change with the values
     * Nastaveni left in oldPassword, password and checkboxplace.
     */
    public static void hideKeyboardAndLoadData(androidx.appcompat.app.AlertDialog dialog) {
        hideKeyboard(dialog);
        sendthelogin("zmena_hesla{|}" + oldPassword + "{|}" + password + "{|}" + (checkboxplace ? 1 : 0), currentSession());
    }

    /** Hides the keyboard of the account-deletion dialog and sends the deletion of the account. */
    public static void hideKeyboardAndSend(androidx.appcompat.app.AlertDialog dialog) {
        hideKeyboard(dialog);
        sendthelogin("zrusit_ucet", currentSession());
    }

    /** True when the laid-out text is cut off (ellipsized or more lines than it may show). */
    public static boolean isEllipsized(android.widget.TextView tv) {
        android.text.Layout l = tv == null ? null : tv.getLayout();
        if (l == null) return false;
        for (int i = 0; i < l.getLineCount(); i++) if (l.getEllipsisCount(i) > 0) return true;
        return l.getLineCount() > 0 && l.getLineEnd(l.getLineCount() - 1) < tv.getText().length();
    }

    /** Callers ask whether a title is cut off (and then show it in full elsewhere): true when it does not fit. */
    public static boolean fitsInView(android.widget.TextView tv) { return isEllipsized(tv); }

    /** 0 (View.VISIBLE) when the view lies on the screen, 1 when it lies below it, 2 when above. */
    public static int getViewScrollState(android.view.View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        if (loc[1] >= metrics().heightPixels) return 1;
        if (loc[1] + v.getHeight() < 0) return 2;
        return 0;
    }

    public static boolean isVisibleOnScreen(android.view.View v) { return v.isShown() && getViewScrollState(v) == 0; }

    public static android.graphics.drawable.Drawable getDrawableById(int id) {
        return androidx.core.content.ContextCompat.getDrawable(currentActivity, id);
    }

    /** Dark system bars behind the screen's own header. */
    public static void applyDarkTheme(android.app.Activity a) {
        a.getWindow().setStatusBarColor(android.graphics.Color.BLACK);
        a.getWindow().getDecorView().setSystemUiVisibility(a.getWindow().getDecorView().getSystemUiVisibility()
                & ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Names the current screen (activity title and its root view's description) and gives the
     * status bar the section colour; a blank title or colour, or a missing root, is skipped.
     */
    public static void showTitleSafely(String title, int rootId, String color) {
        android.app.Activity a = currentActivity;
        if (a == null) return;
        android.view.View root = a.findViewById(rootId);
        if (!isBlank(title)) {
            a.setTitle(title);
            if (root != null) root.setContentDescription(title);
        }
        if (!isBlank(color)) {
            try {
                a.getWindow().setStatusBarColor(android.graphics.Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                logDebug("bad title colour " + color);
            }
        }
    }

    /** A centred note (e.g. from formatHtmlTags) that fills the empty list layout. */
    public static void addInfoBubble(android.widget.LinearLayout layout, String text) {
        android.widget.TextView tv = new android.widget.TextView(layout.getContext());
        tv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        tv.setText(text);
        applyTextStyle(tv, baseTextSize + 2, 0, false, "#91a7ab");
        layout.addView(tv);
    }

    public static void logDebug(String message) { android.util.Log.d("NaseMS", String.valueOf(message)); }

    /** The section is on screen now, so its system notifications (posted with the section as tag) go away. */
    public static void ignore(String section) {
        android.app.Activity a = currentActivity;
        if (a == null) return;
        android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications())
            if (section.equals(n.getTag())) nm.cancel(n.getTag(), n.getId());
    }

    public static boolean isEmptyList(java.util.List<?> list) { return list == null || list.isEmpty(); }


    // ---- saved state ----

    // format of data.dat: version, account values, every child as SavedState2.writeState, then
    // the parent's name and SessionRegistry.pending
    static final int STATE_VERSION = 1;

    public static Context getAppContext() {
        if (appContext == null && currentActivity != null) {
            appContext = currentActivity.getApplicationContext();
        }
        return appContext;
    }

    public static boolean fileExists(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    /** Loads the saved state unless it is already in memory. */
    public static void reloadState() {
        if (!active) {
            loadAppState(getAppContext());
        }
    }

    /**
     * Reads data.dat (or data2.dat, the copy written before it replaces data.dat) into the account
     * values and SessionRegistry.states, and selects the first child when none is selected.
     */
    public static void loadAppState(Context context) {
        if (context == null) return;
        if (appContext == null) appContext = context.getApplicationContext();
        String name = fileExists(context, "data.dat") ? "data.dat" : "data2.dat";
        if (!fileExists(context, name)) return;
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            int ver = (Integer) in.readObject();
            accountName = (String) in.readObject();
            accountToken = (String) in.readObject();
            paired = (Boolean) in.readObject();
            byte[] pub = (byte[]) in.readObject();
            byte[] priv = (byte[]) in.readObject();
            keyPair = null;
            if (pub != null && priv != null) {
                KeyFactory kf = KeyFactory.getInstance("RSA");
                keyPair = new KeyPair(kf.generatePublic(new X509EncodedKeySpec(pub)),
                        kf.generatePrivate(new PKCS8EncodedKeySpec(priv)));
            }
            int selected = (Integer) in.readObject();
            int count = (Integer) in.readObject();
            SessionRegistry.states.clear();
            for (int i = 0; i < count; i++) {
                SavedState2 child = new SavedState2();
                child.readState(in);
                SessionRegistry.states.add(child);
            }
            address3 = (String) in.readObject();
            city2 = (String) in.readObject();
            country2 = (String) in.readObject();
            deviceModel = (String) in.readObject();
            SessionRegistry.pending.clear();
            for (int i = (Integer) in.readObject(); i > 0; i--) {
                SyncState p = new SyncState();
                p.readFrom(in);
                SessionRegistry.pending.add(p);
            }
            selectedChild = null;
            if (selected >= 0 && selected < SessionRegistry.states.size()) {
                selectedChild = SessionRegistry.states.get(selected);
            } else if (SessionRegistry.states.size() > 0) {
                selectedChild = SessionRegistry.states.get(0);
            }
            active = true;
        } catch (Exception e) {
            readFailed = true;
        }
    }

    /**
     * Writes the account values and every child to data2.dat, then puts it in place of data.dat,
     * so a write cut short never spoils the last good state.
     */
    public static void saveAllData(Context context) {
        if (context == null) return;
        File dir = context.getFilesDir();
        File tmp = new File(dir, "data2.dat");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject(STATE_VERSION);
            out.writeObject(accountName);
            out.writeObject(accountToken);
            out.writeObject(paired);
            out.writeObject(keyPair == null ? null : keyPair.getPublic().getEncoded());
            out.writeObject(keyPair == null ? null : keyPair.getPrivate().getEncoded());
            out.writeObject(SessionRegistry.states.indexOf(selectedChild));
            out.writeObject(SessionRegistry.states.size());
            for (SavedState2 child : SessionRegistry.states) {
                child.writeState(out);
            }
            for (String part : new String[]{address3, city2, country2, deviceModel}) out.writeObject(part);
            out.writeObject(SessionRegistry.pending.size());
            for (SyncState p : SessionRegistry.pending) p.writeTo(out);
        } catch (Exception e) {
            return;
        }
        File data = new File(dir, "data.dat");
        data.delete();
        tmp.renameTo(data);
    }

    /** Clears the session in memory: the children, the queues and the selected child. */
    public static void reset2() {
        SessionRegistry.states.clear();
        SessionRegistry.messages.clear();
        SessionRegistry.pending.clear();
        SessionRegistry.likedKeys.clear();
        selectedChild = null;
        readFailed = false;
        active = false;
    }

    /** Forgets the account and its children, saves the empty state and goes to the login. */
    public static void resetApp() {
        reset2();
        accountName = "";
        accountToken = "";
        paired = false;
        active = true;
        saveAllData(getAppContext());
        clearViews();
        switchToPage(MainActivity.class);
    }

    /** Drops the views that the last screen left in the shared fields. */
    public static void clearViews() {
        statusView = null;
        backButton = null;
        contentView = null;
        contentView2 = null;
        if (currentToast != null) currentToast.cancel();
        currentToast = null;
        if (activeDialog != null) activeDialog.cancel();
        activeDialog = null;
    }

    public static void setNextActivity(Class<?> cls) {
        nextActivity = cls;
    }

    /** Starts the given screen from the current one and closes the current one. */
    public static void switchToPage(Class<?> cls) {
        setNextActivity(cls);
        Activity from = currentActivity;
        if (from == null) return;
        Intent intent = new Intent(from, cls);
        from.startActivity(intent);
        from.finish();
    }


    // ---- server, request queue and sync ----

    /** The server writes its dates in Czech time. */
    static Date parseServerDate(String v) throws java.text.ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Prague"));
        return f.parse(v);
    }

    /** The server's address: the system property nasems.server (default https://server.example/). */
    public static String server() {
        return System.getProperty("nasems.server", "https://server.example/");
    }


    /**
     * POSTs the URL-encoded form postData to url and answers the reply text, trimmed. A failed
     * connection answers "error-1"; with retry it is tried once more first.
     */
    public static String postForm(String postData, String url, boolean retry) {
        for (int attempt = 0; attempt < (retry ? 2 : 1); attempt++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(postData.getBytes(StandardCharsets.UTF_8));
                }
                if (c.getResponseCode() != 200) return "error-2";
                try (InputStream is = c.getInputStream()) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
                    return new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
                }
            } catch (Exception e) {
                logDebug("postForm " + url + ": " + e);
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return "error-1";
    }

    /** RSA/ECB/PKCS1Padding of the UTF-8 text, Base64; URL-encoded for a form value when asked. */
    public static String rsaEncrypt(String text, PublicKey key, boolean urlEncode) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            String b64 = java.util.Base64.getEncoder().encodeToString(cipher.doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
            return urlEncode ? URLEncoder.encode(b64, "UTF-8") : b64;
        } catch (Exception e) {
            logDebug("rsaEncrypt: " + e);
            return "";
        }
    }

    /**
     * A fresh AES-128 key, RSA-encrypted with key, the IV and the payload in AES/CBC/PKCS5Padding,
     * each Base64, joined by ':' and URL-encoded as a form value.
     */
    public static String encryptPayload(String payload, PublicKey key) {
        try {
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(128);
            SecretKey aes = kg.generateKey();
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
            java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            String joined = b64.encodeToString(rsa.doFinal(aes.getEncoded())) + ":" + b64.encodeToString(iv) + ":"
                    + b64.encodeToString(cipher.doFinal((payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8)));
            return URLEncoder.encode(joined, "UTF-8");
        } catch (Exception e) {
            logDebug("encryptPayload: " + e);
            return "";
        }
    }

    /** The account's current form fields (data, data_1 is added per request). */
    public static String currentSession() {
        return "data=" + rsaEncrypt(accountName, serverKey(), true);
    }

    /** The server's public key; a new process (started from the saved state) fetches it from klic first. */
    public static PublicKey serverKey() {
        if (publicKey == null) {
            try {
                String klic = postForm("", server() + "klic", true);
                publicKey = KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(klic.trim())));
            } catch (Exception e) {
                logDebug("serverKey: " + e);
            }
        }
        return publicKey;
    }

    /**
     * Sends one command at once (off the UI thread) with the session's form fields; the reply is
     * handled as a sync reply, and the next sync is asked for.
     */
    public static void sendthelogin(final String command, final String session) {
        new Thread(new Runnable() {
            public void run() {
                String reply = postForm(session + "&data_1=" + encryptPayload(command, publicKey), server() + "receive", true);
                handleReply(reply, null);
                showSettingsAnswer(command, reply);
            }
        }).start();
    }

    /**
     * Writes the answer to a password change or a children import into the open Nastaveni dialog:
     * a refusal (bad-pw) or a failure unlocks the fields to try again, a success offers ZAVŘÍT.
     */
    static void showSettingsAnswer(final String command, final String reply) {
        final Activity a = currentActivity;
        final boolean password = command.startsWith("zmena_hesla");
        if (!(a instanceof Nastaveni) || !password && !command.startsWith("nahrat_deti")) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                Nastaveni n = (Nastaveni) a;
                TextView answer = password ? n.passwordErrorTextView : n.uploadErrorTextView;
                if (answer == null) return;
                if (currentToast != null) currentToast.cancel();
                boolean ok = reply != null && reply.contains("{-}");
                applyTextColor(answer, ok ? "#404040" : "#ec6151");
                n.showError(ok ? (password ? "Heslo bylo změněno" : "Děti byly nahrány do Vašeho účtu")
                        : !compare(reply, "bad-pw") ? "Požadavek se nepodařilo zpracovat, opakujte prosím později"
                        : password ? "Aktuální heslo není správné" : "Nesprávné přihlašovací jméno nebo heslo", answer);
                if (ok) {
                    (password ? n.changePasswordButton : n.uploadButton).setText("ZAVŘÍT");
                    n.textWithChildren();
                } else if (password) {
                    n.oldPasswordEdit.setEnabled(true);
                    n.passwordEdit.setEnabled(true);
                    n.passwordconfirmEdit.setEnabled(true);
                } else {
                    n.uploadLogin.setEnabled(true);
                    n.uploadPassword.setEnabled(true);
                }
            }
        });
    }

    /**
     * Prepares the keys (the app's RSA pair, and the server's public key from klic), then, with the
     * credentials MainActivity left in loginName/loginPassword, logs in. The outcome is in
     * serverStatus (status word) or accountName and paired; MainActivity.refreshView shows it.
     */
    public static void startBackgroundTask() {
        final String login = loginName, pw = loginPassword;
        loginName = "";
        loginPassword = "";
        // While the keys are prepared the login form shows that it is not ready yet.
        if (keyPair == null && currentActivity instanceof MainActivity) ((MainActivity) currentActivity).refreshView();
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (publicKey == null || keyPair == null) {
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                        kpg.initialize(2048);
                        KeyPair pair = keyPair != null ? keyPair : kpg.generateKeyPair();
                        if (serverKey() == null) throw new java.io.IOException("no key from klic");
                        keyPair = pair;
                    }
                    if (!isBlank(login) && !isBlank(pw)) {
                        String payload = "prihlaseni{|}" + login + "{|}" + pw + "{|}"
                                + java.util.Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
                        String reply = postForm("data=" + rsaEncrypt(login, publicKey, true) + "&data_1="
                                + encryptPayload(payload, publicKey), server() + "login", true);
                        if (reply.startsWith("ok{-}")) {
                            accountName = reply.substring(5);
                            paired = true;
                            busy = true;
                            startDataLoad(getAppContext());
                        } else {
                            serverStatus = reply;
                        }
                    }
                } catch (Exception e) {
                    logDebug("startBackgroundTask: " + e);
                    serverStatus = "error-1";
                }
                if (currentActivity instanceof MainActivity) ((MainActivity) currentActivity).refreshView();
            }
        }).start();
    }

    /** Queues a command built by a screen; tag lets the screen find or drop it again. */
    public static void queueSimpleRequest(String content, int tag) {
        queueRequest(content, tag, "");
    }

    /** Queues a command with the module it belongs to, and starts sending. */
    public static void queueRequest(String content, int tag, String module) {
        SessionRegistry.QueuedRequest r = new SessionRegistry.QueuedRequest();
        r.content = content;
        r.tag = tag;
        SessionRegistry.messages.add(r);
        logDebug("queued " + module + ": " + content);
        startRequest(false);
    }

    /** Asks for a sync now; a manual request (from Nastaveni) also reloads everything. */
    public static void startRequest(boolean manual) {
        if (manual) alarmSet = true;
        busy = true;
        if (SessionRegistry.messages.size() > 0 && getAppContext() != null) {
            try {
                appContext.startService(new Intent(appContext, Odesilani.class));
            } catch (Exception e) {
                logDebug("Odesilani: " + e);
            }
        }
        updateSyncState();
    }

    /** Screens call this when they leave: queued requests (if any) go out at the next tick. */
    public static void startUpload(int delaySeconds) {
        if (SessionRegistry.messages.size() > 0) startRequest(false);
    }

    public static void startUploadOldVersion(int delaySeconds) {
        startUpload(delaySeconds);
    }

    /** The next timer tick of NaseMS syncs without waiting; the service is started if needed. */
    public static void updateSyncState() {
        currentCalendar = getCzechCalendar();
        currentCalendar.add(Calendar.SECOND, -1);
        if (!isServiceRunning() && getAppContext() != null) startBackgroundService();
    }

    /** Saves the data and asks for a sync (the screens call it after changing local data). */
    public static void reloadData() {
        if (getAppContext() != null) saveAllData(appContext);
        if (SessionRegistry.messages.size() > 0) startRequest(false);
    }

    /** After a reset from the server: a full reload. */
    public static void requestReload(Context context) {
        alarmSet = true;
        busy = true;
        startDataLoad(context);
    }

    /** One sync round on its own thread: send the queue, read the account's data. */
    public static void startDataLoad(final Context context) {
        if (busy2) return;
        busy2 = true;
        if (context != null) appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<SessionRegistry.QueuedRequest> sending = new ArrayList<>(SessionRegistry.messages);
                    StringBuilder payload = new StringBuilder();
                    for (SessionRegistry.QueuedRequest r : sending) {
                        if (payload.length() > 0) payload.append("{\\/}");
                        payload.append(r.content);
                    }
                    if (flagS && !isBlank(fText)) {
                        if (payload.length() > 0) payload.append("{\\/}");
                        payload.append("token{|}").append(fText);
                    }
                    String reply = postForm(currentSession() + "&data_1=" + encryptPayload(payload.toString(), publicKey), server() + "receive", true);
                    handleReply(reply, sending);
                } finally {
                    busy2 = false;
                }
            }
        }).start();
    }

    /** A status word goes to serverStatus; records replace the children and drop the sent requests. */
    static void handleReply(String reply, List<SessionRegistry.QueuedRequest> sent) {
        if (sent != null && !sent.isEmpty() && compare(reply, "error-tosend")) {
            // The server refused the batch: it leaves the queue and its pending items show as failed to send
            SessionRegistry.messages.removeAll(sent);
            for (SavedState2 c : SessionRegistry.states) keepUnsent(c, null, sent);
            connected = true;
            busy = false;
            if (getAppContext() != null) saveAllData(appContext);
            refreshFront();
            return;
        }
        if (reply == null || reply.isEmpty() || reply.startsWith("error-") || compare(reply, "nasems-error")) {
            connected = false;
            return;
        }
        if (!reply.contains("{-}")) {
            serverStatus = reply;
            if (compare(reply, "badtoken") || compare(reply, "account-lock")) paired = false;
        } else {
            if (sent != null) SessionRegistry.messages.removeAll(sent);
            parseRecords(reply);
            lastSyncTime = new Date();
            connected = true;
            busy = false;
            alarmSet = false;
            flagS = false;
            if (getAppContext() != null) saveAllData(appContext);
        }
        refreshFront();
    }

    /**
     * Reads the reply's records into SessionRegistry: a record's first field names its kind, the
     * list field it goes to. The list is looked up in the last item read, then in its parents
     * (the child, then SessionRegistry); a String or Boolean list takes the record's one value,
     * other items get their own scalar fields in declared order. Unknown kinds are skipped,
     * missing fields keep their defaults.
     */
    public static void parseRecords(String reply) {
        List<SavedState2> states = new ArrayList<>();
        List<SyncState> pending = new ArrayList<>();
        List<Object> path = new ArrayList<>();
        path.add(null);
        for (String line : reply.split("\\{\\*\\}")) {
            String[] f = line.split("\\{-\\}", -1);
            String kind = f[0].trim();
            if (kind.equals("ucet")) { // the parent's name, as Nastaveni shows and sends it
                if (f.length > 4) { address3 = f[1]; city2 = f[2]; country2 = f[3]; deviceModel = f[4]; }
                continue;
            }
            for (int level = path.size() - 1; level >= 0; level--) {
                try {
                    List<Object> list;
                    Class<?> type;
                    Object owner = path.get(level);
                    if (owner == null) {
                        if (kind.equals("states")) { list = (List) states; type = SavedState2.class; }
                        else if (kind.equals("pending")) { list = (List) pending; type = SyncState.class; }
                        else continue;
                    } else {
                        Field lf = owner.getClass().getField(kind);
                        if (!List.class.isAssignableFrom(lf.getType())) continue;
                        list = (List<Object>) lf.get(owner);
                        type = (Class<?>) ((ParameterizedType) lf.getGenericType()).getActualTypeArguments()[0];
                    }
                    if (type == String.class || type == Boolean.class) {
                        if (f.length > 1) list.add(type == String.class ? f[1] : (Object) f[1].trim().equals("1"));
                        break;
                    }
                    Object item = type.getConstructor().newInstance();
                    int i = 1;
                    for (Field x : type.getDeclaredFields()) {
                        if (Modifier.isStatic(x.getModifiers()) || Modifier.isFinal(x.getModifiers())) continue;
                        Class<?> t = x.getType();
                        if (!(t == String.class || t == int.class || t == long.class || t == double.class
                                || t == boolean.class || t == Date.class)) continue;
                        if (i >= f.length) break;
                        String v = f[i++].replace("{n}", "\n");
                        x.setAccessible(true);
                        try {
                            if (t == String.class) x.set(item, v);
                            else if (t == int.class) x.setInt(item, Integer.parseInt(v.trim()));
                            else if (t == long.class) x.setLong(item, Long.parseLong(v.trim()));
                            else if (t == double.class) x.setDouble(item, Double.parseDouble(v.trim()));
                            else if (t == boolean.class) x.setBoolean(item, v.trim().equals("1"));
                            else x.set(item, v.trim().isEmpty() ? null : parseServerDate(v.trim()));
                        } catch (Exception badValue) {
                            logDebug("record " + kind + " field " + x.getName() + ": " + badValue);
                        }
                    }
                    list.add(item);
                    while (path.size() > level + 1) path.remove(path.size() - 1);
                    path.add(item);
                    break;
                } catch (NoSuchFieldException notHere) {
                } catch (Exception e) {
                    logDebug("record " + kind + ": " + e);
                    break;
                }
            }
        }
        // The reply has none of the app's own unsent items: those still queued or refused stay
        for (SavedState2 n : states) for (SavedState2 o : SessionRegistry.states)
            if (isSameNonEmptyText(n.name, o.name)) keepUnsent(o, n, new ArrayList<SessionRegistry.QueuedRequest>());
        String selected = selectedChild != null ? selectedChild.name : null;
        SessionRegistry.states.clear();
        SessionRegistry.states.addAll(states);
        SessionRegistry.pending.clear();
        SessionRegistry.pending.addAll(pending);
        selectedChild = null;
        for (SavedState2 s : states) if (selectedChild == null || isSameNonEmptyText(s.name, selected)) selectedChild = s;
    }

    /**
     * The app's own unsent items of child o, one line per screen's list (the request's tag, the
     * failed flag): those of a refused request are flagged failed, and n, the same child fresh from
     * the server, keeps the failed ones and those still queued; the notices read on the phone stay
     * read in n, and so does the message recipient picked last.
     */
    static void keepUnsent(SavedState2 o, SavedState2 n, List<SessionRegistry.QueuedRequest> refused) {
        for (app.model.EventRecord x : o.pendingTasks) { if (hasTag(refused, x.version)) x.archived = true; if (n != null && (x.archived || isQueued(x.version))) n.pendingTasks.add(x); }
        for (app.model.DocumentMeta x : o.oldLogs) { if (hasTag(refused, x.retryCount)) x.completed = true; if (n != null && (x.completed || isQueued(x.retryCount))) n.oldLogs.add(x); }
        for (app.model.Conversation x : o.oldContacts) { if (hasTag(refused, x.unread)) x.locked = true; if (n != null && (x.locked || isQueued(x.unread))) n.oldContacts.add(x); }
        for (app.model.ScheduleData x : o.drafts) { if (hasTag(refused, x.groupId)) x.enabled = true; if (n != null && (x.enabled || isQueued(x.groupId))) n.drafts.add(x); }
        for (app.model.ScheduleEntry x : o.archivedFavorites) { if (hasTag(refused, x.kind)) x.repeating = true; if (n != null && (x.repeating || isQueued(x.kind))) n.archivedFavorites.add(x); }
        for (app.model.MessageItem x : o.marks) { if (hasTag(refused, x.localId)) x.failed = true; if (n != null && (x.failed || isQueued(x.localId))) n.marks.add(x); }
        for (app.model.ThreadGroup x : o.bookmarks) { if (hasTag(refused, x.count)) x.hidden = true; if (n != null && (x.hidden || isQueued(x.count))) n.bookmarks.add(x); }
        for (app.model.StampRecord x : o.stamps) { if (hasTag(refused, x.count)) x.done = true; if (n != null && (x.done || isQueued(x.count))) n.stamps.add(x); }
        if (n != null) n.selectedIndex = o.selectedIndex;
        if (n != null) for (app.model.FilterRule r : o.messages) for (app.model.FilterRule x : n.messages)
            if (r.disabled && compare(r.category, x.category) && compare(r.label, x.label) && compare(r.note, x.note)
                    && java.util.Objects.equals(r.createdAt, x.createdAt)) x.disabled = true;
    }

    static boolean hasTag(List<SessionRegistry.QueuedRequest> requests, int tag) {
        for (SessionRegistry.QueuedRequest r : requests) if (r.tag == tag) return true;
        return false;
    }

    /** A request with this tag waits in the queue. */
    static boolean isQueued(int tag) {
        return hasTag(SessionRegistry.messages, tag);
    }

    /** Redraws the screen in front on the main thread with the new data. */
    static void refreshFront() {
        final Activity a = currentActivity;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                if (a instanceof MainActivity) ((MainActivity) a).refreshView();
                else if (a instanceof menu) ((menu) a).refreshIfVisible();
                else if (a instanceof Zpravy) ((Zpravy) a).refreshIfActive();
                else if (a instanceof ZpravyDialog) ((ZpravyDialog) a).refreshConversation();
                else if (a instanceof Omluvenky) ((Omluvenky) a).refreshOnUiThread();
                else if (a instanceof Dotazniky) ((Dotazniky) a).refreshOnUiThread();
                else if (a instanceof Krouzky) ((Krouzky) a).refreshOnUiThread();
                else if (a instanceof Foto) ((Foto) a).refreshOnUi();
                else if (a instanceof Nastenka) ((Nastenka) a).reloadif();
                else if (a instanceof Dochazka) ((Dochazka) a).reloadIfVisible();
                else if (a instanceof Akce) ((Akce) a).reload_akce();
                else if (a instanceof Nastaveni && !paired) resetApp();
            }
        });
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(getAppContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isServiceRunning() {
        return runningService != null;
    }

    /** Starts NaseMS, whose timer drives the sync. */
    public static void startBackgroundService() {
        Context c = getAppContext();
        if (c == null) return;
        if (currentCalendar == null) currentCalendar = getCzechCalendar();
        try {
            c.startService(new Intent(c, NaseMS.class));
        } catch (Exception e) {
            logDebug("startBackgroundService: " + e);
        }
    }

    /** Asks Firebase for the push token; it goes to the server with the next sync (flagS). */
    public static void fetchFcmToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null && !task.getResult().equals(fText)) {
                        fText = task.getResult();
                        flagS = true;
                    }
                }
            });
        } catch (Exception e) {
            logDebug("fetchFcmToken: " + e);
        }
    }


    // ---- notifications ----

    /** The section (menu name) of a push module: "1" is the messages; a name counts without case and accents. */
    static String moduleSection(String module) {
        if (isSameNonEmptyText(module, "1")) return "Zprávy";
        String[] sections = {"Zprávy", "Omluvenky", "Nástěnka", "Jídelníček", "Akce", "Fotogalerie", "Kroužky",
                "Dotazníky", "Platby", "Docházka", "Nastavení", "Hodnocení", "Kontakty"};
        for (String s : sections) if (normalizeText(s).equals(normalizeText(module).trim())) return s;
        return module == null ? "" : module;
    }

    /**
     * Shows a push notification under the module's section tag (ignore() clears them); a tap opens
     * Splash with the extras it reads, which leads on to onNotificationClicked.
     */
    public static void showNotification(String title, String text, String skolka, String id, String modul, String dite) {
        Context c = getAppContext();
        if (c == null) return;
        android.app.NotificationManager nm = (android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "nasems_notifikace";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = new android.app.NotificationChannel(channelId, "Notifikace", android.app.NotificationManager.IMPORTANCE_HIGH);
            if (PendingActionstr != null) channel.setSound(android.net.Uri.parse(PendingActionstr), null);
            nm.createNotificationChannel(channel);
        }
        int notificationId = generateUniqueId();
        Intent tap = new Intent(c, Splash.class);
        tap.putExtra("skolka", skolka);
        tap.putExtra("id", id);
        tap.putExtra("modul", modul);
        tap.putExtra("dite", dite);
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(c, channelId)
                .setSmallIcon(R.drawable.tucnakicon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(android.app.PendingIntent.getActivity(c, notificationId, tap,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE));
        if (PendingActionstr != null) b.setSound(android.net.Uri.parse(PendingActionstr));
        nm.notify(moduleSection(modul), notificationId, b.build());
    }

    /**
     * A tapped notification: loads the state, selects the child it names (dite, else skolka, as
     * the screens match SkolkaID against the child's name) and opens the module's screen, with its
     * record where the module has one (a conversation, a noticeboard post, an album).
     */
    public static void onNotificationClicked(String skolka, String id, String module, String child) {
        Context c = currentActivity != null ? currentActivity : getAppContext();
        if (c == null) return;
        if (appContext == null) appContext = c.getApplicationContext();
        if (!active) loadAppState(c);
        Class<?> cls;
        Intent intent;
        if (keyPair == null || isBlank(accountName) || !paired) {
            cls = MainActivity.class;
            intent = new Intent(c, cls);
        } else {
            for (SavedState2 s : SessionRegistry.states) {
                if (isSameNonEmptyText(s.name, child) || (isBlank(child) && isSameNonEmptyText(s.name, skolka))) {
                    selectedChild = s;
                    break;
                }
            }
            busy = true;
            String section = moduleSection(module);
            String extraName = null;
            if (selectedChild == null) cls = menu.class;
            else if (section.equals("Zprávy")) {
                cls = Zpravy.class;
                for (app.model.ThreadGroup g : selectedChild.links)
                    if (isSameNonEmptyText(g.groupName, id) || isSameNonEmptyText(g.tag, id)) {
                        cls = ZpravyDialog.class;
                        extraName = "ZpravaID";
                        break;
                    }
            } else if (section.equals("Fotogalerie")) {
                cls = Foto.class;
                for (app.model.AlbumEntry a : selectedChild.records)
                    if (isSameNonEmptyText(a.id, id)) {
                        cls = FotoView.class;
                        extraName = "GalleryID";
                        break;
                    }
            } else if (section.equals("Nástěnka")) {
                cls = Nastenka.class;
                extraName = "NastenkaID";
            } else if (section.equals("Omluvenky")) cls = Omluvenky.class;
            else if (section.equals("Jídelníček")) cls = Jidelnicek.class;
            else if (section.equals("Akce")) cls = Akce.class;
            else if (section.equals("Kroužky")) cls = Krouzky.class;
            else if (section.equals("Dotazníky")) cls = Dotazniky.class;
            else if (section.equals("Platby")) cls = PlatbyMenu.class;
            else if (section.equals("Docházka")) cls = Dochazka.class;
            else if (section.equals("Nastavení")) cls = Nastaveni.class;
            else if (section.equals("Hodnocení")) cls = Hodnoceni.class;
            else if (section.equals("Kontakty")) cls = Kontakty.class;
            else cls = menu.class;
            intent = new Intent(c, cls);
            if (extraName != null && !isBlank(id)) intent.putExtra(extraName, id);
        }
        if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clearViews();
        setNextActivity(cls);
        c.startActivity(intent);
        if (c instanceof Activity) ((Activity) c).finish();
    }

    /** Marks the selected child's notices that match as read and saves; true when one changed. */
    static boolean markRead(String category, String alsoCategory, String code, String primary) {
        if (selectedChild == null) return false;
        boolean changed = false;
        for (app.model.FilterRule r : selectedChild.messages) {
            if (r.disabled) continue;
            if (!isSameNonEmptyText(r.category, category) && !(alsoCategory != null && r.category != null && r.category.equalsIgnoreCase(alsoCategory))) continue;
            if (code != null && !isSameNonEmptyText(r.label, code) && !(primary != null && isSameNonEmptyText(r.note, primary))) continue;
            r.disabled = true;
            changed = true;
        }
        if (changed) saveAllData(getAppContext());
        return changed;
    }

    /** The module's screen is open: all its notices are read (category by its menu name or its plain name). */
    public static void markMessagesRead(String category, String module) {
        markRead(category, module, null, null);
    }

    public static void updateReadFlag(String category, String module) {
        markMessagesRead(category, module);
    }

    public static void markReadByCategory(String category) {
        markRead(category, null, null, null);
    }

    /** The notice of one item (its code) of the module is read. */
    public static void markNotificationRead(String category, String code) {
        markRead(category, null, code, null);
    }

    /** The notices of one item (a conversation's id, as the menu's rows carry it) are read. */
    public static void markReadByTypeAndId(String type, String id) {
        markRead(type, null, id, id);
    }


    // ---- menu ----

    /** "Aktualizováno" time: "dnes 8:05", "včera 8:05" or the date and time; no date gives "". */
    public static String formatMessageTime(Date date) {
        if (isNullDate(date)) return "";
        return formatRelativeDate(date) + " " + formatTime(date);
    }

    /** Places the view by percentages of the screen: left and top margins, width and height. */
    public static void positionView(View v, int left, int top, int width, int height) {
        setViewSizePx(v, percentOfWidth(width), percentOfHeight(height));
        setMargins2(v, percentOfWidth(left), percentOfHeight(top), 0, 0);
    }

    /** The server refused this app version (status "oldversion"): the menu blocks with the update screen. */
    public static boolean isSecondBalanceAboveThreshold() {
        return isSameNonEmptyText(serverStatus, "oldversion");
    }

    /**
     * A newer app version than the installed one is known: the update banner. aktver is the
     * installed version, and no code of the app names where the newest one would come from, so
     * the banner stays off (the server's "oldversion" refusal still blocks an outdated app).
     */
    public static boolean isBalanceAboveThreshold() {
        return false;
    }

    /** The parent's first name or surname (set in Nastaveni) is missing. */
    public static boolean isFullNameEmpty() {
        return userNameEmpty();
    }

    /** The user has switched off the app's notifications. */
    public static boolean areNotificationsDisabled() {
        Context c = getAppContext();
        return c != null && !androidx.core.app.NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    /** Opens the system settings of the app's notifications, where the user can allow them. */
    public static void requestNotificationPermission() {
        Activity a = currentActivity;
        if (a == null) return;
        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, a.getPackageName());
        try {
            a.startActivity(intent);
        } catch (Exception e) {
            logDebug("requestNotificationPermission: " + e);
        }
    }

    /** "ZNOVU PŘIPOJIT": a sync round now. */
    public static void tryStartRequest() {
        busy = true;
        startDataLoad(getAppContext());
    }

    /** A message box with a title and a close button on the current screen. */
    public static void showMessage(final String title, final String text) {
        final Activity a = currentActivity;
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                new androidx.appcompat.app.AlertDialog.Builder(a).setTitle(title).setMessage(text)
                        .setPositiveButton("ZAVŘÍT", null).show();
            }
        });
    }


    // ---- gallery and noticeboard ----

    /** Closes the gallery's loading dialog once a photo download has ended. */
    public static void stopReloadIndicator() {
        if (currentActivity == null) return;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                FotoImageCache.dismissLoadingDialog();
            }
        });
    }


    // ---- events, attendance and questionnaires ----
    /** The school year the day falls in, named by the year of its 1 September start. */
    public static int getSchoolYear(java.util.Calendar day) {
        int year = day.get(java.util.Calendar.YEAR);
        return day.get(java.util.Calendar.MONTH) >= java.util.Calendar.SEPTEMBER ? year : year - 1;
    }

    /** Whole Czech calendar days from a to b; negative when b is the earlier day. */
    public static int daysBetween(java.util.Date a, java.util.Date b) {
        return (int) (czechEpochDay(b) - czechEpochDay(a));
    }

    private static long czechEpochDay(java.util.Date d) {
        java.util.Calendar c = getCzechCalendar();
        c.setTime(d);
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / 86400000L;
    }

    /** The day lies from start's day to end's day, both included; a missing bound matches no day. */
    public static boolean isBetweenDatesInclusive(java.util.Date day, java.util.Date start, java.util.Date end) {
        if (isNullDate(start) || isNullDate(end)) return false;
        return !isAfterDay(start, day) && !isAfterDay(day, end);
    }


    // ---- absences, payments, contacts, meals, settings, messages, clubs ----

    /**
     * The parent's name as Nastaveni stores it: title (address3), first name (city2), surname
     * (country2) and the title after the name (deviceModel), the non-blank parts joined by spaces.
     */
    public static String getFullName() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{address3, city2, country2, deviceModel}) {
            if (!isBlank(part)) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /** True while the first name or the surname, both required by Nastaveni, is not filled in. */
    public static boolean userNameEmpty() {
        return isBlank(city2) || isBlank(country2);
    }

    /** The name (tag) of the selected account's child whose id (offsetX) is id, or "". */
    public static String childName(int id) {
        if (selectedChild != null) {
            for (app.model.ImageState slot : selectedChild.slots) {
                if (slot.offsetX == id) return slot.tag == null ? "" : slot.tag;
            }
        }
        return "";
    }

    /**
     * Gives the meal entries' missing texts an empty value, so a record that left a field out
     * (no allergens, no description) neither throws nor shows "null".
     */
    public static void normalizeEntries() {
        for (SavedState2 state : SessionRegistry.states) {
            for (app.model.ListEntry e : state.events) {
                if (e.text == null) e.text = "";
                if (e.extra == null) e.extra = "";
                if (e.title == null) e.title = "";
                if (e.subtitle == null) e.subtitle = "";
                if (e.note == null) e.note = "";
                if (e.prefix == null) e.prefix = "";
            }
        }
    }


}
