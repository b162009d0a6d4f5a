/*
 * Holds a user name and token and moves them through an object stream as a version number followed
 * by the two strings. A failed read sets the shared readFailed flag instead of throwing.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import sms.nasems.NasemsUtils;

public class AccountInfo {
    public String userName = "";
    public String token = "";

    public void readAccount(ObjectInputStream ois) {
        try {
            // format version, read but not used
            int version = (Integer) ois.readObject();
            userName = (String) ois.readObject();
            token = (String) ois.readObject();
        } catch (Exception e) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeAccount(ObjectOutputStream oos) {
        try {
            // The version 0 written here is read back by readAccount and ignored, so both methods
            // must keep the same field order.
            oos.writeObject(0);
            oos.writeObject(userName);
            oos.writeObject(token);
        } catch (Exception e) {
        }
    }
}
