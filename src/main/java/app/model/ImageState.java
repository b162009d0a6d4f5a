/*
 * Carries a pan offset and a tag for an image, streamed as version 0, offsetX, offsetY, tag. A
 * failed read here only stops reading, leaving the fields read before the error filled and the
 * rest unchanged.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ImageState implements Serializable {
    public int offsetX;
    public int offsetY;
    public String tag;

    public void readState(ObjectInputStream ois) {
        try {
            // format version, read but not used
            int version = (Integer) ois.readObject();
            // The ints were written as boxed Integers, so they are read back as objects and cast.
            offsetX = (Integer) ois.readObject();
            offsetY = (Integer) ois.readObject();
            tag = (String) ois.readObject();
        } catch (Exception e) {
        }
    }

    public void writeState(ObjectOutputStream oos) {
        try {
            oos.writeObject(0);
            oos.writeObject(offsetX);
            oos.writeObject(offsetY);
            oos.writeObject(tag);
        } catch (Exception e) {
        }
    }

}
