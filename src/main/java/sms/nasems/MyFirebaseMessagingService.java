/*
 * Handles Firebase push messages and token changes. A push with a non-empty title and body is
 * shown as a notification unless it belongs to the conversation currently open in ZpravyDialog. A
 * data "message" value sets one of NasemsUtils's flags for a known command and always leads to
 * busy being set and updateSyncState being called; without that value the sync runs only while the
 * app is active in the foreground. A new token is stored in NasemsUtils.fText, passed on through
 * fetchFcmToken, and marked with flagS.
 */
package sms.nasems;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The push may be the first of the app to run in this process: the helpers then work from the service's context
        if (NasemsUtils.appContext == null) NasemsUtils.appContext = getApplicationContext();
        // Each data key that the push lacks reads as null; the values are only logged and compared
        // below.
        String sent = remoteMessage.getData().get("message");
        String Skolka = remoteMessage.getData().get("skolka");
        String id = remoteMessage.getData().get("id");
        String modul = remoteMessage.getData().get("modul");
        String dite = remoteMessage.getData().get("dite");

        NasemsUtils.logDebug("NEW FCM FROM:"+remoteMessage.getFrom());
        NasemsUtils.logDebug(remoteMessage.toString());
        NasemsUtils.logDebug("getMessageId="+remoteMessage.getMessageId());
        NasemsUtils.logDebug("Skolka=" + Skolka);
        NasemsUtils.logDebug("id=" + id);
        NasemsUtils.logDebug("modul=" + modul);
        NasemsUtils.logDebug("dite=" + dite);
        RemoteMessage.Notification note = remoteMessage.getNotification();
        // Data-only pushes, or ones with a missing or empty title or body, skip the notification
        // but still reach the sync below.
        if ((note != null) && (note.getTitle() != null) && (note.getBody() != null) && !note.getTitle().isEmpty() && !note.getBody().isEmpty()) {
            boolean showNotification = true;
            // no notification for a message of the conversation that is open right now
            if (NasemsUtils.isSameNonEmptyText(modul, "1")) {
                if (NasemsUtils.currentActivity instanceof ZpravyDialog) {
                    if (((ZpravyDialog) NasemsUtils.currentActivity).currentConversation != null) {
                        if (NasemsUtils.isSameNonEmptyText(((ZpravyDialog) NasemsUtils.currentActivity).currentConversation.tag, id)
                                ||
                                NasemsUtils.isSameNonEmptyText(((ZpravyDialog) NasemsUtils.currentActivity).currentConversation.groupName, id)) {
                            showNotification = false;
                        }
                    }
                }
            }
            if (showNotification)
                NasemsUtils.showNotification(note.getTitle(), note.getBody(), Skolka, id, modul, dite);
        }

        // Any non-null command leads to the sync, including one that matches none of the four
        // known values and so sets no flag.
        if (sent != null) {
            if (NasemsUtils.isSameNonEmptyText(sent, "nacistall")) {
                NasemsUtils.alarmSet = true;
            } else if (NasemsUtils.isSameNonEmptyText(sent, "debug")) {
                NasemsUtils.debugLogging = true;
            } else if (NasemsUtils.isSameNonEmptyText(sent, "reset")) {
                NasemsUtils.badTokenSeen = true;
            } else if  (NasemsUtils.isSameNonEmptyText(sent, "lockdown")) {
                NasemsUtils.isSent = true;
            }
        } else {
            // Without a command, refresh only while an activity is in the foreground
            if (NasemsUtils.currentActivity == null || !NasemsUtils.active || NasemsUtils.autoRefresh) return;
        }

        // Reached for every command and for a push without one while the app is in the foreground.
        NasemsUtils.busy = true;
        NasemsUtils.updateSyncState();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is stored in fText before fetchFcmToken is called, and flagS is set
        // afterwards.
        NasemsUtils.fText = token;
        NasemsUtils.fetchFcmToken();
        NasemsUtils.flagS = true;
    }
}
