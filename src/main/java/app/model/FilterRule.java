package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import sms.nasems.NasemsUtils;

/** A notice of a module: its module name (category), texts, date, and whether it is read or hidden. */
public class FilterRule {
    public String category = "";
    public String pattern = "";
    public String label = "";
    public String note = "";
    public Date createdAt = null;
    public boolean disabled = false;
    public boolean hidden = false;

    public void readFields(ObjectInputStream s) {
        try {
            int version = (Integer) s.readObject();
            category = (String) s.readObject();
            pattern = (String) s.readObject();
            label = (String) s.readObject();
            note = (String) s.readObject();
            createdAt = (Date) s.readObject();
            disabled = (Boolean) s.readObject();
            hidden = (Boolean) s.readObject();
        } catch (Exception ex) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeFields(ObjectOutputStream s) {
        try {
            s.writeObject(0);
            s.writeObject(category);
            s.writeObject(pattern);
            s.writeObject(label);
            s.writeObject(note);
            s.writeObject(createdAt);
            s.writeObject(disabled);
            s.writeObject(hidden);
        } catch (Exception ex) {
        }
    }
}
