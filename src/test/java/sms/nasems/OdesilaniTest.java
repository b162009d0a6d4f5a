package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.SessionRegistry;

@RunWith(RobolectricTestRunner.class)
public class OdesilaniTest extends StartApp.OnServer {
    @Test
    public void theSendingNoticeShowsWhileTheQueueHoldsRequestsAndGoesWhenItEmpties() throws Exception {
        StartApp.logIn();
        SessionRegistry.QueuedRequest r = new SessionRegistry.QueuedRequest();
        r.content = "token{|}abc";
        SessionRegistry.messages.add(r);
        NasemsUtils.startRequest(false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(Odesilani.class.getName()))
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Odesilani service = Robolectric.buildService(Odesilani.class, started).create().startCommand(0, 1).get();
        StartApp.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Odesílání", n.extras.getString(Notification.EXTRA_TITLE));
        NasemsUtils.startDataLoad(NasemsUtils.getAppContext());
        StartApp.waitFor(() -> shadowOf(service).isForegroundStopped());
        assertTrue(SessionRegistry.messages.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
