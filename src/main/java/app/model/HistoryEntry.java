/*
 * Holds a title, author and date for one history record and streams them as version 0 followed by
 * the three fields. readEntry must consume them in the order writeEntry produces, and any read
 * error sets the shared readFailed flag.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import sms.nasems.NasemsUtils;

public class HistoryEntry {
    public String title = "";
    public String author = "";
    public Date date = null;

    public void readEntry(ObjectInputStream ois) {
        try {
            // format version, read but not used
            int version = (Integer) ois.readObject();
            title = (String) ois.readObject();
            author = (String) ois.readObject();
            // A null date written by writeEntry comes back as null, since casting null does not
            // throw.
            date = (Date) ois.readObject();
        } catch (Exception e) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeEntry(ObjectOutputStream oos) {
        try {
            oos.writeObject(0);
            oos.writeObject(title);
            oos.writeObject(author);
            oos.writeObject(date);
        } catch (Exception e) {
        }
    }
}
