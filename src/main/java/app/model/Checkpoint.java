package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import sms.nasems.NasemsUtils;

/** A recipient group that a new message can be sent to: its id and the name shown in the picker. */
public class Checkpoint {
    public String index = "";
    public String marker = "";

    public void readFields(ObjectInputStream s) {
        try {
            int version = (Integer) s.readObject();
            index = (String) s.readObject();
            marker = (String) s.readObject();
        } catch (Exception ex) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeFields(ObjectOutputStream s) {
        try {
            s.writeObject(0);
            s.writeObject(index);
            s.writeObject(marker);
        } catch (Exception ex) {
        }
    }
}
