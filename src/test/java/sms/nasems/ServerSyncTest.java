package sms.nasems;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.model.SessionRegistry;
import nasemsserver.NasemsServer;

/** Login, one sync round trip and the record parser, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    NasemsServer server;
    Path data;

    @Before
    public void start() throws Exception {
        data = Files.createTempFile("nasems", ".txt");
        Files.copy(Paths.get("stubs/server/data.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new NasemsServer(data, 0).start();
        System.setProperty("nasems.server", "http://127.0.0.1:" + server.port() + "/");
        NasemsUtils.keyPair = null;
        NasemsUtils.publicKey = null;
        NasemsUtils.accountName = "";
        NasemsUtils.debugMode = false;
        NasemsUtils.nameFilter = "";
        SessionRegistry.states.clear();
        SessionRegistry.messages.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    MainActivity login(String user, String pw) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> NasemsUtils.keyPair != null);
        NasemsUtils.childName = user;
        NasemsUtils.address2 = pw;
        NasemsUtils.startBackgroundTask();
        return a;
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        MainActivity a = login("novakova", "spatne");
        waitFor(() -> ((android.widget.TextView) a.findViewById(R.id.loginerrortext)).getText().toString().contains("Špatné"));
        assertEquals("Špatné uživatelské jméno nebo heslo", ((android.widget.TextView) a.findViewById(R.id.loginerrortext)).getText().toString());
        assertEquals("", NasemsUtils.accountName);
    }

    @Test
    public void rightPasswordStoresAccountAndChildren() throws Exception {
        login("novakova", "Tucnak2024");
        waitFor(() -> SessionRegistry.states.size() == 2);
        assertEquals("ACC-1001", NasemsUtils.accountName);
        assertTrue(NasemsUtils.debugMode);
        assertEquals(2, SessionRegistry.states.size());
        assertEquals("CH-1", SessionRegistry.states.get(0).name);
        assertTrue(SessionRegistry.states.get(0).title.contains("jidelnicek"));
        assertEquals(2, SessionRegistry.states.get(0).tasks.size());
        assertEquals(4, SessionRegistry.pending.size()); // two plain, two "Hodnocení" entries
    }

    @Test
    public void queuedCommandReachesTheServerAndComesBack() throws Exception {
        login("novakova", "Tucnak2024");
        waitFor(() -> SessionRegistry.states.size() == 2);
        int before = SessionRegistry.states.get(0).entries.size();
        NasemsUtils.queueRequest("nova_omluvenka{|}CH-1{|}1{|}0{|}2030-01-02{|}2030-01-03{|}Angína{|}K9", 77, "Omluvenka");
        NasemsUtils.busy2 = false;
        NasemsUtils.startDataLoad(NasemsUtils.getAppContext());
        waitFor(() -> SessionRegistry.messages.isEmpty() && SessionRegistry.states.size() == 2
                && SessionRegistry.states.get(0).entries.size() == before + 1);
        assertTrue(Files.readString(data).contains("Angína"));
        assertEquals("Angína", SessionRegistry.states.get(0).entries.get(before).note);
        assertTrue(SessionRegistry.messages.isEmpty());
    }

    @Test
    public void parserSkipsUnknownKindsAndShortRecords() {
        NasemsUtils.parseRecords("states{-}akce{-}MŠ{-}c{-}g{-}t{-}CH-9{*}neznamy{-}x{-}y{*}tasks{-}Výlet{*}events");
        assertEquals(1, SessionRegistry.states.size());
        assertEquals("CH-9", SessionRegistry.states.get(0).name);
        assertEquals(1, SessionRegistry.states.get(0).tasks.size());
        assertEquals("Výlet", SessionRegistry.states.get(0).tasks.get(0).name);
        assertEquals(1, SessionRegistry.states.get(0).events.size());
    }
}
