package sms.nasems;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.SavedState2;
import app.model.SessionRegistry;

/**
 * The app's shared state and helpers: every screen reads the selected child, the account and the
 * flags from here, and calls the view, text, date, storage and server helpers below.
 */
public class NasemsUtils {

    // ---- app-wide state and flags ----

    // the child whose data the screens show, one of SessionRegistry.states
    public static SavedState2 selectedChild = null;
    // set when a stream read failed part-way, so the loaded data is incomplete
    public static boolean dataLoaded = false;
    // true while the saved state is in memory (loaded, or set by MainActivity for a new session)
    public static boolean active = false;
    public static boolean forceReset = false;
    // the paired flag: the account has been paired with this device
    public static boolean debugMode = false;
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
    public static String nameFilter = "";
    public static String aktver = "";
    public static String PendingActionstr = null;
    public static String childName = "";
    public static String address = "";
    public static String address2 = "";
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
    public static String hintText = "";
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
    public static int textvelFull = 0;
    public static int startpos = 0;
    public static int endpos = 0;
    public static int pageIndex = 0;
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

    // shared with the state section
    public static android.app.Activity currentActivity;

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

    /** The app's emphasis tags <1> and <2> become bold HTML, and line breaks become <br>. */
    public static String formatHtmlTags(String s) {
        return convertNewlinesToBr(s).replaceAll("<([12])>", "<b>").replaceAll("</([12])>", "</b>");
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
        if (a != null) a.runOnUiThread(() -> android.widget.Toast.makeText(a, text, android.widget.Toast.LENGTH_SHORT).show());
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

    /** A centred note (HTML, e.g. from formatHtmlTags) that fills the empty list layout. */
    public static void addInfoBubble(android.widget.LinearLayout layout, String html) {
        android.widget.TextView tv = new android.widget.TextView(layout.getContext());
        tv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
        tv.setText(android.text.Html.fromHtml(html));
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

    // format of data.dat: version, account values, then every child as SavedState2.writeState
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
            debugMode = (Boolean) in.readObject();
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
            selectedChild = null;
            if (selected >= 0 && selected < SessionRegistry.states.size()) {
                selectedChild = SessionRegistry.states.get(selected);
            } else if (SessionRegistry.states.size() > 0) {
                selectedChild = SessionRegistry.states.get(0);
            }
            active = true;
        } catch (Exception e) {
            dataLoaded = true;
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
            out.writeObject(debugMode);
            out.writeObject(keyPair == null ? null : keyPair.getPublic().getEncoded());
            out.writeObject(keyPair == null ? null : keyPair.getPrivate().getEncoded());
            out.writeObject(SessionRegistry.states.indexOf(selectedChild));
            out.writeObject(SessionRegistry.states.size());
            for (SavedState2 child : SessionRegistry.states) {
                child.writeState(out);
            }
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
        dataLoaded = false;
        active = false;
    }

    /** Forgets the account and its children, saves the empty state and goes to the login. */
    public static void resetApp() {
        reset2();
        accountName = "";
        accountToken = "";
        debugMode = false;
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


    // ---- notifications ----

}
