package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sms.nasems.NasemsUtils;

/**
 * A message conversation: its id (groupName) and original id (tag), the recipient group
 * (reference), the subject (recipient), the first message's text (sender) and author (folder),
 * dates, the local request id (count), flags and its messages.
 */
public class ThreadGroup {
    public String groupName = "";
    public String tag = "";
    public String reference = "";
    public String recipient = "";
    public String sender = "";
    public String folder = "";
    public String extra = "";
    public Date firstDate = null;
    public Date lastDate = null;
    public Date deletedAt = null;
    public int count = 0;
    public boolean visible = false;
    public boolean deleted = false;
    public boolean hidden = false;
    // position in the child's list, set while the list screen is built; not saved
    public int version = -1;
    public List<MessageItem> items = new ArrayList<>();

    /** Counts the messages not yet seen. */
    public int countMatching() {
        int n = 0;
        for (MessageItem m : items) {
            if (!m.visible) n++;
        }
        return n;
    }

    public void readFields(ObjectInputStream s) {
        try {
            int version = (Integer) s.readObject();
            groupName = (String) s.readObject();
            reference = (String) s.readObject();
            recipient = (String) s.readObject();
            sender = (String) s.readObject();
            folder = (String) s.readObject();
            firstDate = (Date) s.readObject();
            lastDate = (Date) s.readObject();
            deletedAt = (Date) s.readObject();
            count = (Integer) s.readObject();
            visible = (Boolean) s.readObject();
            deleted = (Boolean) s.readObject();
            hidden = (Boolean) s.readObject();
            tag = (String) s.readObject();
            extra = (String) s.readObject();
            int n = (Integer) s.readObject();
            for (int i = 0; i < n; i++) {
                MessageItem m = new MessageItem();
                m.readFields(s);
                items.add(m);
            }
        } catch (Exception ex) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeFields(ObjectOutputStream s) {
        try {
            s.writeObject(0);
            s.writeObject(groupName);
            s.writeObject(reference);
            s.writeObject(recipient);
            s.writeObject(sender);
            s.writeObject(folder);
            s.writeObject(firstDate);
            s.writeObject(lastDate);
            s.writeObject(deletedAt);
            s.writeObject(count);
            s.writeObject(visible);
            s.writeObject(deleted);
            s.writeObject(hidden);
            s.writeObject(tag);
            s.writeObject(extra);
            s.writeObject(items.size());
            for (MessageItem m : items) {
                m.writeFields(s);
            }
        } catch (Exception ex) {
        }
    }
}
