package sms.nasems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The login's answers, against the stand-in server. */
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
    public void swipingTheAppAwaySetsAnAlarmThatStartsTheSyncServiceAgain() throws Exception {
        StartApp.logIn();
        Robolectric.buildService(NaseMS.class).create().get().onTaskRemoved(null);
        Context app = RuntimeEnvironment.getApplication();
        PendingIntent restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        assertEquals(NaseMS.class.getName(), app.getPackageManager().resolveService(shadowOf(restart).getSavedIntent(), 0).serviceInfo.name);
    }
}
