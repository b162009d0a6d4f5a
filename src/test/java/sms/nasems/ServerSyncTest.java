package sms.nasems;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.model.SessionRegistry;

/** Login, one sync round trip and the record parser, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest extends StartApp.OnServer {
    /** Each test starts as a new process. */
    @Before
    public void freshProcess() { StartApp.freshProcess(); }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        MainActivity a = StartApp.enterLogin("novakova", "spatne");
        StartApp.waitFor(() -> ((android.widget.TextView) a.findViewById(R.id.loginerrortext)).getText().toString().contains("Špatné"));
        assertEquals("Špatné uživatelské jméno nebo heslo", ((android.widget.TextView) a.findViewById(R.id.loginerrortext)).getText().toString());
        assertEquals("", NasemsUtils.accountName);
    }

    @Test
    public void anAccountWithNoChildHasNoAccess() throws Exception {
        MainActivity a = StartApp.enterLogin("dvorak", "Jezek2024");
        StartApp.waitFor(() -> ((android.widget.TextView) a.findViewById(R.id.loginerrortext)).getText().toString().contains("přístup"));
        assertEquals("Aktuálně nemáte přístup do žádné MŠ. Požádejte mateřskou školu o nové přístupové údaje.",
                ((android.widget.TextView) a.findViewById(R.id.loginerrortext)).getText().toString());
        assertEquals("", NasemsUtils.accountName);
    }

    /** Whether the dialog shown last holds the text. */
    static boolean dialogShows(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && StartApp.texts(d.getWindow().getDecorView()).toString().contains(text);
    }

    @Test
    public void theFirstPasswordSendsANewOneOnceThenPointsToItsRecovery() throws Exception {
        MainActivity a = StartApp.enterLogin("svobodova", "Start7315");
        StartApp.waitFor(() -> dialogShows("SMS jsme odeslali"));
        assertTrue(dialogShows("SMS jsme odeslali"));
        assertEquals("", ((android.widget.TextView) a.findViewById(R.id.loginedittextheslo)).getText().toString());
        // the SMS: the new password as the stand-in's data hold it
        java.util.regex.Matcher sms = java.util.regex.Pattern.compile("ucet\\{-\\}svobodova\\{-\\}(\\w+)").matcher(StartApp.serverData(server));
        assertTrue(sms.find());
        assertTrue(StartApp.logIn("svobodova", sms.group(1), 1) instanceof menu);

        StartApp.enterLogin("svobodova", "Start7315");
        StartApp.waitFor(() -> dialogShows("Obnova hesla"));
        assertTrue(dialogShows("Heslo již bylo v minulosti vyzvednuto"));
        assertEquals("", NasemsUtils.accountName);
    }

    @Test
    public void rightPasswordStoresAccountAndChildren() throws Exception {
        StartApp.enterLogin("novakova", "Tucnak2024");
        StartApp.waitFor(() -> SessionRegistry.states.size() == 2);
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
        StartApp.enterLogin("novakova", "Tucnak2024");
        StartApp.waitFor(() -> SessionRegistry.states.size() == 2);
        int before = SessionRegistry.states.get(0).entries.size();
        NasemsUtils.queueRequest("nova_omluvenka{|}CH-1{|}1{|}0{|}2030-01-02{|}2030-01-03{|}Angína{|}K9", 77, "Omluvenka");
        NasemsUtils.busy2 = false;
        NasemsUtils.startDataLoad(NasemsUtils.getAppContext());
        StartApp.waitFor(() -> SessionRegistry.messages.isEmpty() && SessionRegistry.states.size() == 2
                && SessionRegistry.states.get(0).entries.size() == before + 1);
        assertTrue(StartApp.serverData(server).contains("Angína"));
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

    @Test
    public void parserKeepsTheAppsRefusedAndQueuedItems() {
        NasemsUtils.parseRecords("states{-}krouzky{-}MŠ{-}c{-}g{-}t{-}CH-9");
        app.model.DocumentMeta refused = new app.model.DocumentMeta(), queued = new app.model.DocumentMeta(), sent = new app.model.DocumentMeta();
        refused.completed = true;
        queued.retryCount = 77;
        sent.retryCount = 78;
        SessionRegistry.states.get(0).oldLogs.addAll(java.util.List.of(refused, queued, sent));
        SessionRegistry.QueuedRequest waiting = new SessionRegistry.QueuedRequest();
        waiting.tag = 77;
        SessionRegistry.messages.add(waiting);
        NasemsUtils.parseRecords("states{-}krouzky{-}MŠ{-}c{-}g{-}t{-}CH-9");
        assertEquals(java.util.List.of(refused, queued), SessionRegistry.states.get(0).oldLogs);
    }
}
