package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends StartApp.OnServer {
    /** Delivers a push as Firebase would: data keys, and the notification's title and body. */
    static void push(String title, String body, String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < data.length; i += 2) map.put(data[i], data[i + 1]);
        if (title != null) {
            map.put("gcm.n.e", "1");
            map.put("gcm.n.title", title);
            map.put("gcm.n.body", body);
        }
        RemoteMessage msg = new RemoteMessage.Builder("x").setData(map).build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(msg);
    }

    static List<Notification> posted() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** A new message of the second child, in its conversation Z21. */
    static void pushNewMessageOfTomas() {
        push("Nová zpráva", "Pláštěnky na zítřek", "skolka", "MŠ Sluníčko, Praha 4", "id", "Z21", "modul", "1", "dite", "CH-2");
    }

    /** Taps the notification: its intent starts Splash, which goes on to the screen it asks for. */
    static Activity tap(Notification n) {
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), intent.getComponent().getClassName());
        return StartApp.follow(StartApp.launch(intent));
    }

    @Test
    public void aNewMessageOfTheSecondChildShowsANotification() throws Exception {
        StartApp.logIn();
        pushNewMessageOfTomas();
        assertEquals(1, posted().size());
        assertEquals("Nová zpráva", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aPushToTheAppNotRunningShowsANotificationThatLeadsThroughSplashToThatChildsMessages() throws Exception {
        StartApp.logIn();
        StartApp.settle(500);
        StartApp.freshProcess(); // no screen of the app has run in this process
        pushNewMessageOfTomas();
        Activity shown = tap(posted().get(0));
        StartApp.settle(500);
        assertTrue(shown instanceof ZpravyDialog);
        assertEquals("CH-2", NasemsUtils.selectedChild.name);
        assertEquals("Z21", ((ZpravyDialog) shown).currentConversation.groupName);
    }

    @Test
    public void aMessageOfTheOpenConversationShowsNoNotification() throws Exception {
        StartApp.logIn();
        pushNewMessageOfTomas();
        Activity shown = tap(posted().get(0));
        StartApp.settle(500);
        assertTrue(shown instanceof ZpravyDialog);
        pushNewMessageOfTomas();
        assertEquals(1, posted().size());
    }

    @Test
    public void theResetCommandDropsTheQueueAndLeadsToAFreshSync() throws Exception {
        StartApp.logIn();
        NasemsUtils.selectedChild.links.clear();
        app.model.SessionRegistry.QueuedRequest waiting = new app.model.SessionRegistry.QueuedRequest();
        waiting.content = "aktualizovat_udaje{|}{|}Petra{|}Malá{|}";
        app.model.SessionRegistry.messages.add(waiting);
        push(null, null, "message", "reset");
        org.robolectric.android.controller.ServiceController<NaseMS> sync = Robolectric.buildService(NaseMS.class).create().startCommand(0, 1);
        try {
            StartApp.waitFor(() -> !NasemsUtils.selectedChild.links.isEmpty());
            assertFalse(NasemsUtils.selectedChild.links.isEmpty());
            assertEquals("Jana Nováková", NasemsUtils.getFullName());
        } finally {
            sync.destroy();
        }
    }
}
