package sms.nasems;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nasemsserver.NasemsServer;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        Path dir = Files.createTempDirectory("nasems");
        Files.copy(Paths.get("stubs/server/data.txt"), dir.resolve("data.txt"));
        Files.createDirectory(dir.resolve("photos"));
        try (DirectoryStream<Path> photos = Files.newDirectoryStream(Paths.get("stubs/server/photos"))) {
            for (Path photo : photos) Files.copy(photo, dir.resolve("photos").resolve(photo.getFileName()));
        }
        NasemsServer server = new NasemsServer(dir.resolve("data.txt"), 0).start();
        System.setProperty("nasems.server", "http://127.0.0.1:" + server.port() + "/");
        return server;
    }

    /** A new process: the app's static state as Android starts it, with no key or account in memory. */
    public static void freshProcess() {
        NasemsUtils.reset2();
        NasemsUtils.keyPair = null;
        NasemsUtils.publicKey = null;
        NasemsUtils.accountName = "";
        NasemsUtils.debugMode = false;
        NasemsUtils.forceReset = false;
        NasemsUtils.appContext = null;
        NasemsUtils.currentActivity = null;
        if (NaseMS.timer != null) NaseMS.timer.cancel();
        NaseMS.timer = null;
        NasemsUtils.runningService = null;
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
        freshProcess();
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> login.findViewById(R.id.loginedittextlogin).isEnabled());
        ((EditText) login.findViewById(R.id.loginedittextlogin)).setText("novakova");
        ((EditText) login.findViewById(R.id.loginedittextheslo)).setText("Tucnak2024");
        ((CheckBox) login.findViewById(R.id.loginpodminkycheck)).setChecked(true);
        login.findViewById(R.id.loginbuttonvstoupit).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && SessionRegistry.states.size() == 2);
        return follow(login);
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
            ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
            splash.windowFocusChanged(true);
            Activity shown = splash.get();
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
