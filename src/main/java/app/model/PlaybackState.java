/*
 * Holds one playback record and streams it in a versioned format. writePlayback always writes
 * version 3, while readPlayback also accepts older layouts. Versions 0 and 1 are only read to move
 * the stream past them, so the fields keep their defaults. Versions 2 and 3 fill the fields. Any
 * read error sets the shared readFailed flag, possibly after some fields were already filled.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sms.nasems.NasemsUtils;

public class PlaybackState {
    public int position = -1;
    public String title = "";
    public String subtitle = "";
    public List<String> tags = new ArrayList<>();
    public boolean favorite = false;
    public int count = 0;

    public void readPlayback(ObjectInputStream ois) {
        try {
            int version = (Integer) ois.readObject();
            // Example: a version 1 record consumes five objects after the version (position, date,
            // title, subtitle, tag), and a version 0 record consumes four.
            if (version <= 1) {
                // old format: the values are read and discarded
                int oldPosition = (Integer) ois.readObject();
                Date date = (Date) ois.readObject();
                String oldTitle = (String) ois.readObject();
                String oldSubtitle = (String) ois.readObject();
                String tag = "";
                if (version >= 1) {
                    tag = (String) ois.readObject();
                }
            } else {
                position = (Integer) ois.readObject();
                title = (String) ois.readObject();
                // Subtitle exists only from version 3, so a version 2 record leaves subtitle
                // empty.
                if (version >= 3) {
                    subtitle = (String) ois.readObject();
                }
                // Tags are stored as a count followed by that many strings. They are appended to
                // the existing list, so reading into an already used object adds to its tags.
                int tagcount = (Integer) ois.readObject();
                for (int i = 0; i < tagcount; i++) {
                    tags.add((String) ois.readObject());
                }
                favorite = (Boolean) ois.readObject();
                count = (Integer) ois.readObject();
            }
        } catch (Exception e) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writePlayback(ObjectOutputStream oos) {
        try {
            oos.writeObject(3);
            oos.writeObject(position);
            oos.writeObject(title);
            oos.writeObject(subtitle);
            oos.writeObject(tags.size());
            for (String tag : tags) {
                oos.writeObject(tag);
            }
            oos.writeObject(favorite);
            oos.writeObject(count);
        } catch (Exception e) {
        }
    }
}
