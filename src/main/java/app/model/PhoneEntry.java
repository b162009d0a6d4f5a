package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import sms.nasems.NasemsUtils;

/** An attendance state: its id (title), its description (note) and its capacity (priority). */
public class PhoneEntry {
    public String title = "";
    public String note = "";
    public int priority = 0;

    public void readFields(ObjectInputStream s) {
        try {
            int version = (Integer) s.readObject();
            title = (String) s.readObject();
            note = (String) s.readObject();
            priority = (Integer) s.readObject();
        } catch (Exception ex) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeFields(ObjectOutputStream s) {
        try {
            s.writeObject(0);
            s.writeObject(title);
            s.writeObject(note);
            s.writeObject(priority);
        } catch (Exception ex) {
        }
    }
}
