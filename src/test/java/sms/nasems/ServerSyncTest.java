package sms.nasems;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login's refusal, against the stand-in server. */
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
}
