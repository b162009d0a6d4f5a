package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sms.nasems.NasemsUtils;

/**
 * A questionnaire, or the pending copy of its answer: its id, subject, deadline, whether it was
 * answered, whether an anonymous answer is allowed, the id of the queued answer request, whether
 * sending failed, and its questions.
 */
public class Conversation {
    public String threadId = "";
    public String subject = "";
    public String details = "";
    public Date lastDate = null;
    public boolean sending = false;
    public boolean starred = false;
    public int unread = 0;
    public boolean locked = false;
    public List<MessagePart> parts = new ArrayList<>();

    /** Counts the questions that have no answer yet. */
    public int countUnsent() {
        int count = 0;
        for (MessagePart p : parts) {
            if (!isAnswered(p)) count++;
        }
        return count;
    }

    /** True when every question has an answer. */
    public boolean isFullyFlagged() {
        return countUnsent() == 0;
    }

    private static boolean isAnswered(MessagePart p) {
        if (p.kind == 0) return !NasemsUtils.isBlank(p.label);
        for (Boolean b : p.flags) {
            if (b != null && b) return true;
        }
        return false;
    }

    public void readFields(ObjectInputStream s) {
        try {
            int version = (Integer) s.readObject();
            threadId = (String) s.readObject();
            subject = (String) s.readObject();
            lastDate = (Date) s.readObject();
            sending = (Boolean) s.readObject();
            unread = (Integer) s.readObject();
            locked = (Boolean) s.readObject();
            int count = (Integer) s.readObject();
            for (int i = 0; i < count; i++) {
                MessagePart p = new MessagePart();
                p.body = (String) s.readObject();
                p.address = (String) s.readObject();
                p.kind = (Integer) s.readObject();
                p.label = (String) s.readObject();
                int n = (Integer) s.readObject();
                for (int j = 0; j < n; j++) {
                    p.attachments.add((String) s.readObject());
                    p.flags.add((Boolean) s.readObject());
                }
                parts.add(p);
            }
            details = (String) s.readObject();
            starred = (Boolean) s.readObject();
        } catch (Exception ex) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeFields(ObjectOutputStream s) {
        try {
            s.writeObject(0);
            s.writeObject(threadId);
            s.writeObject(subject);
            s.writeObject(lastDate);
            s.writeObject(sending);
            s.writeObject(unread);
            s.writeObject(locked);
            s.writeObject(parts.size());
            for (MessagePart p : parts) {
                s.writeObject(p.body);
                s.writeObject(p.address);
                s.writeObject(p.kind);
                s.writeObject(p.label);
                s.writeObject(p.attachments.size());
                for (int j = 0; j < p.attachments.size(); j++) {
                    s.writeObject(p.attachments.get(j));
                    s.writeObject(j < p.flags.size() ? p.flags.get(j) : Boolean.FALSE);
                }
            }
            s.writeObject(details);
            s.writeObject(starred);
        } catch (Exception ex) {
        }
    }
}
