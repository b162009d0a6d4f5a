package sms.nasems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nasemsserver.NasemsServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import app.model.SessionRegistry;

/**
 * The app's start: runs the stand-in server in-process on its seed data, points `nasems.server`
 * at it, and launches Splash under Robolectric as Android would (application, lifecycle, window
 * focus), following each activity that is started and printing what the screen shows.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the stand-in on a copy of its seed data and points the app at it. */
    public static NasemsServer startServer() throws Exception {
        return startServer(line -> line);
    }

    /** Starts the stand-in on a copy of its seed data, each line as the edit gives it, and points the app at it. */
    public static NasemsServer startServer(UnaryOperator<String> seedEdit) throws Exception {
        Path dir = Files.createTempDirectory("nasems");
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data.txt"))) lines.add(seedEdit.apply(line));
        Files.write(dir.resolve("data.txt"), lines);
        Files.createDirectory(dir.resolve("photos"));
        try (DirectoryStream<Path> photos = Files.newDirectoryStream(Paths.get("stubs/server/photos"))) {
            for (Path photo : photos) Files.copy(photo, dir.resolve("photos").resolve(photo.getFileName()));
        }
        NasemsServer server = new NasemsServer(dir.resolve("data.txt"), 0).start();
        System.setProperty("nasems.server", "http://127.0.0.1:" + server.port() + "/");
        return server;
    }

    /** The stand-in's data as it stands. */
    public static String serverData(NasemsServer server) {
        try {
            return Files.readString(server.dataFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A test against the stand-in: a server on the seed data for each test. */
    public abstract static class OnServer {
        protected NasemsServer server;

        @Before
        public void startTheServer() throws Exception { server = startServer(); }

        /** The test's process ends: no sync ticks on and no late reply redraws a screen in the next test. */
        @After
        public void stopTheServer() {
            if (NaseMS.timer != null) NaseMS.timer.cancel();
            NasemsUtils.currentActivity = null;
            server.stop();
        }
    }

    /** A new process: the app's static state as Android starts it, with no key or account in memory. */
    public static void freshProcess() {
        NasemsUtils.reset2();
        NasemsUtils.keyPair = null;
        NasemsUtils.publicKey = null;
        NasemsUtils.accountName = "";
        NasemsUtils.paired = false;
        NasemsUtils.serverStatus = "";
        NasemsUtils.boardSearchText = "";
        NasemsUtils.photoSortOrder = 0;
        NasemsUtils.address3 = NasemsUtils.city2 = NasemsUtils.country2 = NasemsUtils.deviceModel = "";
        NasemsUtils.forceReset = false;
        NasemsUtils.appContext = null;
        NasemsUtils.currentActivity = null;
        if (NaseMS.timer != null) NaseMS.timer.cancel();
        NaseMS.timer = null;
        NasemsUtils.runningService = null;
        FotoImageCache.connectErrorTime = NasemsUtils.getCzechCalendar();
    }

    /** Runs one sync, as ZNOVU PŘIPOJIT starts it, and waits until it has ended. */
    public static void sync() throws InterruptedException {
        java.util.Date last = NasemsUtils.lastSyncTime;
        NasemsUtils.tryStartRequest();
        waitFor(() -> NasemsUtils.lastSyncTime != last && !NasemsUtils.busy2);
    }

    /** Waits, running the main looper, until done holds (at most 15 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs the seed parent in as a user would: the login form once it is ready, the terms box,
     * the login button; answers the screen that the app opens next (the menu).
     */
    public static Activity logIn() throws InterruptedException {
        return logIn("novakova", "Tucnak2024", 2);
    }

    /** Logs the account in; answers the screen that the app opens next, once it holds the account's children. */
    public static Activity logIn(String user, String password, int children) throws InterruptedException {
        MainActivity login = enterLogin(user, password);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && SessionRegistry.states.size() == children);
        return follow(login);
    }

    /** In a new process, fills in the login form once it is ready, ticks the terms box and taps the login button. */
    public static MainActivity enterLogin(String user, String password) throws InterruptedException {
        freshProcess();
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.loginedittextlogin).isEnabled());
        ((EditText) login.findViewById(R.id.loginedittextlogin)).setText(user);
        ((EditText) login.findViewById(R.id.loginedittextheslo)).setText(password);
        ((CheckBox) login.findViewById(R.id.loginpodminkycheck)).setChecked(true);
        login.findViewById(R.id.loginbuttonvstoupit).performClick();
        return login;
    }

    /** Logs in and opens the menu's module by its caption; answers the screen it opens. */
    public static Activity openModule(String caption) throws InterruptedException {
        Activity menu = logIn();
        settle(1000);
        Activity shown = open(menu, caption);
        settle(1000);
        return shown;
    }

    /** Clicks the text on the activity's screen and answers the screen that the click opens. */
    public static Activity open(Activity from, String text) throws InterruptedException {
        click(from, text);
        return opened(from);
    }

    /** Clicks the activity's view of the id and answers the screen that the click opens. */
    public static Activity open(Activity from, int id) throws InterruptedException {
        tap(from.findViewById(id));
        return opened(from);
    }

    static Activity opened(Activity from) throws InterruptedException {
        Activity next = follow(from);
        settle(500);
        return next;
    }

    /** The first visible view under root whose text (trimmed) is the given one, or null. */
    public static View byText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().trim().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    public static View byText(Activity activity, String text) {
        return byText(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the view showing the text under root (or the nearest parent that takes clicks) and lets the app run. */
    public static void click(View root, String text) throws InterruptedException {
        View v = byText(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen " + texts(root));
        tap(v);
    }

    public static void click(Activity activity, String text) throws InterruptedException {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the view, or the nearest parent of it that takes clicks, and lets the app run. */
    public static void tap(View v) throws InterruptedException {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle(300);
    }

    /** Clicks the button of the text in the dialog shown last. */
    public static void dialogClick(String text) throws InterruptedException {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** The visible texts under the view, in tree order. */
    public static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        return nonEmpty(views);
    }

    /** The visible edit fields under the view, in tree order. */
    public static List<EditText> editors(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        List<EditText> out = new ArrayList<>();
        for (TextView v : views) if (v instanceof EditText) out.add((EditText) v);
        return out;
    }

    /** Launches the app as the launcher does: Splash, its window focused. */
    public static Splash launch() {
        return launch(null);
    }

    /** Launches Splash on the intent (a notification's, or the launcher's if null), its window focused. */
    public static Splash launch(Intent intent) {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, intent).setup();
        splash.windowFocusChanged(true);
        return splash.get();
    }

    /** Starts the services that the app asked for (the sync's NaseMS, Odesilani), as the host would. */
    public static void startServices() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(NaseMS.class.getName())) {
                if (!NasemsUtils.isServiceRunning()) Robolectric.buildService(NaseMS.class, next).create().startCommand(0, 1);
            } else if (next.getComponent().getClassName().equals(Odesilani.class.getName())) {
                Robolectric.buildService(Odesilani.class, next).create().startCommand(0, 1);
            }
        }
    }

    /** Runs the main looper and waits for the app's background threads, as a device would. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one asked for, if any, as the host would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return from;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
            c.windowFocusChanged(true);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of the activity's window, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        views.sort(Comparator.comparingInt((TextView v) -> top(v)).thenComparingInt(StartApp::left));
        return nonEmpty(views);
    }

    /** The views' texts, trimmed, on one line each, the empty ones left out. */
    static List<String> nonEmpty(List<TextView> views) {
        List<String> texts = new ArrayList<>();
        for (TextView v : views) {
            String text = v.getText().toString().trim();
            if (!text.isEmpty()) texts.add(text.replace('\n', ' '));
        }
        return texts;
    }

    static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static int top(View v) { int[] p = new int[2]; v.getLocationOnScreen(p); return p[1]; }

    static int left(View v) { int[] p = new int[2]; v.getLocationOnScreen(p); return p[0]; }

    static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        for (String t : visibleTexts(activity)) System.out.println("  " + t);
    }

    @Test
    public void start() throws Exception {
        freshProcess();
        NasemsServer server = startServer();
        try {
            Activity shown = launch();
            print(shown);
            for (int i = 0; i < 4; i++) {
                startServices();
                settle(1500);
                Activity next = follow(shown);
                if (next == shown) continue;
                shown = next;
                settle(1500);
                print(shown);
            }
        } finally {
            server.stop();
        }
    }
}
