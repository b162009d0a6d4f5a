package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import sms.nasems.NasemsUtils;

/**
 * A like or unlike of a photo waiting to be sent: the photo's key ("folder-id"), whether it is
 * liked, how many times it was sent (sizeKb) and the id of the request that carries it.
 */
public class PhotoRecord {
    public String key = "";
    public boolean selected = false;
    public int sizeKb = 0;
    public int rowId = 0;

    /** The photo id: the part of the key after the last '-', or "" when there is none. */
    public String findPhotoId() {
        if (key == null) return "";
        int i = key.lastIndexOf('-');
        if (i < 0) return "";
        return key.substring(i + 1);
    }

    /**
     * Queues a like (liked) or unlike of the selected child's photo for syncFavourites: the photo's
     * waiting record is updated and sent again, or a new one is added.
     */
    public static void toggleEntityLike(String photoId, boolean liked) {
        if (NasemsUtils.selectedChild == null || NasemsUtils.isBlank(photoId)) return;
        String key = NasemsUtils.selectedChild.name + "-" + photoId;
        for (PhotoRecord r : NasemsUtils.selectedChild.reports) {
            if (NasemsUtils.compare(r.key, key)) {
                r.selected = liked;
                r.sizeKb = 0;
                return;
            }
        }
        PhotoRecord r = new PhotoRecord();
        r.key = key;
        r.selected = liked;
        NasemsUtils.selectedChild.reports.add(r);
    }

    public void readFields(ObjectInputStream s) {
        try {
            int version = (Integer) s.readObject();
            key = (String) s.readObject();
            selected = (Boolean) s.readObject();
            sizeKb = (Integer) s.readObject();
            rowId = (Integer) s.readObject();
        } catch (Exception ex) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeFields(ObjectOutputStream s) {
        try {
            s.writeObject(0);
            s.writeObject(key);
            s.writeObject(selected);
            s.writeObject(sizeKb);
            s.writeObject(rowId);
        } catch (Exception ex) {
        }
    }
}
