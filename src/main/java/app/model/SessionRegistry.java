package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide lists: the account's children, the requests queued for the server, the pending
 * sync records and the keys of the liked photos.
 */
public class SessionRegistry {
    public static List<SavedState2> states = new ArrayList<>();
    public static List<QueuedRequest> messages = new ArrayList<>();
    public static List<SyncState> pending = new ArrayList<>();
    public static List<String> likedKeys = new ArrayList<>();

    /** One request waiting to be sent: the command text and the id the screen gave it. */
    public static class QueuedRequest {
        public String content = "";
        public int tag = 0;
    }

    /** Counts the queued requests that still carry a command to send. */
    public static int messageCount() {
        int count = 0;
        for (QueuedRequest r : messages) {
            if (r.content != null && !r.content.isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
