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
