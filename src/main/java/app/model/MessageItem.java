package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import sms.nasems.NasemsUtils;

/**
 * One message of a conversation, or a mark of one being sent: the conversation it belongs to, the
 * local request id, the sender (empty for the user's own), the text, dates and state flags.
 */
public class MessageItem {
    public String conversationId = "";
    public int localId = 0;
    public String sender = "";
    public String text = "";
    public Date date = null;
    public Date updatedAt = null;
    public boolean visible = false;
    public boolean deleted = false;
    public boolean failed = false;
    public boolean locked = false;

    public void readFields(ObjectInputStream s) {
        try {
            int version = (Integer) s.readObject();
            conversationId = (String) s.readObject();
            localId = (Integer) s.readObject();
            sender = (String) s.readObject();
            text = (String) s.readObject();
            date = (Date) s.readObject();
            visible = (Boolean) s.readObject();
            updatedAt = (Date) s.readObject();
            deleted = (Boolean) s.readObject();
            failed = (Boolean) s.readObject();
            locked = (Boolean) s.readObject();
        } catch (Exception ex) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeFields(ObjectOutputStream s) {
        try {
            s.writeObject(0);
            s.writeObject(conversationId);
            s.writeObject(localId);
            s.writeObject(sender);
            s.writeObject(text);
            s.writeObject(date);
            s.writeObject(visible);
            s.writeObject(updatedAt);
            s.writeObject(deleted);
            s.writeObject(failed);
            s.writeObject(locked);
        } catch (Exception ex) {
        }
    }
}
