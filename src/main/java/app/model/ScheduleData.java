package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sms.nasems.NasemsUtils;

/**
 * Schedule record with versioned stream form; the resolve methods may take values from the
 * selected child's favorites.
 */
public class ScheduleData
{
    public Date startDate;
    public Date endDate;
    public int primaryTypeId;
    public String note = "";
    public int secondaryTypeId;
    public int status;
    public String label = "";
    public Date updatedAt = new Date();
    public int groupId = 0;
    public boolean enabled = false;
    public boolean visible = true;
    public String code = "0";
    public List<String> tags = new ArrayList<String>();
    public String key = "";
    public int priority;
    public Date lastStart = null;
    public Date lastEnd = null;

    /**
     * Resolves the group id, falling back to a favorites match when needed.
     */
    public int resolveGroupId(){
        int val = groupId;
        if(val == 0 && NasemsUtils.selectedChild != null) {
            // The last matching favorite wins.
            for (ScheduleEntry fav : NasemsUtils.selectedChild.archivedFavorites) {
                if(NasemsUtils.isSameNonEmptyText(fav.title, code))
                    val = fav.kind;
            }
        }

        return val;
    }

    /**
     * Resolves the display label for this entry.
     */
    public String resolveLabel(){
        String val2 = "";
        if(NasemsUtils.selectedChild != null){

            for (LabelPair p: NasemsUtils.selectedChild.ranges) {
                if(NasemsUtils.isSameNonEmptyText(p.title, key))
                    return p.value;
            }

        }
        return val2;
    }

    /**
     * Resolves the start time, allowing overrides from favorites and archives.
     */
    public Date resolveStart(){
        Date val;
        // Start and end are swapped: resolveStart falls back to endDate and takes each favorite's
        // endDate.
        if(NasemsUtils.selectedChild == null)
            val = this.endDate;
        else{

            val = null;

            for (ScheduleEntry fav : NasemsUtils.selectedChild.favorites)
            {
                if(NasemsUtils.isSameNonEmptyText(code, fav.title))
                    val = fav.endDate;
            }

            for (ScheduleEntry fav : NasemsUtils.selectedChild.archivedFavorites){
                // Archived favorites are checked after active ones, so an archived match overrides
                // them; a positive groupId also matches by kind.
                if(NasemsUtils.isSameNonEmptyText(code, fav.title) || (groupId > 0 && fav.kind == groupId))
                    val = fav.endDate;
            }

            if(val == null)
                val = this.endDate;
        }
        return val;
    }

    /**
     * Resolves the end time, allowing overrides from favorites and archives.
     */
    public Date resolveEnd(){
        Date val;
        // Mirror of resolveStart: this returns start dates.
        if(NasemsUtils.selectedChild == null)
            val = this.startDate;
        else{
            val = null;
            for (ScheduleEntry fav : NasemsUtils.selectedChild.favorites)
            {
                if(NasemsUtils.isSameNonEmptyText(code, fav.title))
                    val = fav.startDate;
            }
            for (ScheduleEntry fav : NasemsUtils.selectedChild.archivedFavorites) {
                if (NasemsUtils.isSameNonEmptyText(code, fav.title) || (groupId > 0 && fav.kind == groupId))
                    val = fav.startDate;
            }

            if(val == null)
                val = this.startDate;
        }

        return val;
    }

    /**
     * Reads a schedule record from a stream.
     *
     * @param stream Input stream
     */
    public void readFrom( ObjectInputStream stream) {
        try {
            int v = (Integer) stream.readObject();
            this.startDate = (Date) stream.readObject();
            this.endDate = (Date) stream.readObject();
            this.primaryTypeId = (Integer) stream.readObject();
            this.note = (String) stream.readObject();
            this.secondaryTypeId = (Integer) stream.readObject();
            this.status = (Integer) stream.readObject();
            this.label = (String) stream.readObject();
            this.updatedAt = (Date) stream.readObject();
            this.groupId = (Integer) stream.readObject();
            // Fields follow write order; the version-5 key is read before the version-4 tag list,
            // matching writeTo.
            if (v >= 1)this.visible = (Boolean) stream.readObject();
            if (v >= 2)this.code = (String) stream.readObject();
            // Records older than version 2 with status 1 are always made visible.
            if (v < 2 && this.status == 1)this.visible = true;
            if (v >= 3)this.enabled = (Boolean) stream.readObject();
            if (v >= 5)this.key = (String) stream.readObject();
            if (v >= 4) {
                int count = (Integer) stream.readObject();
                for (int i = 0; i < count; i++) {
                    String t = (String) stream.readObject();
                    this.tags.add(t);
                }
            }
        }
        catch (Exception ex)
        {
            // A failed read keeps whatever fields were set and sets this flag.
            NasemsUtils.readFailed = true;
        }
    }

    /**
     * Writes a schedule record to a stream.
     *
     * @param stream Output stream
     */
    public void writeTo( ObjectOutputStream stream) {

        try {
            stream.writeObject(Integer.valueOf(5)); // version
            stream.writeObject(startDate);
            stream.writeObject(endDate);
            stream.writeObject(primaryTypeId);
            stream.writeObject(note);
            stream.writeObject(secondaryTypeId);
            stream.writeObject(status);
            stream.writeObject(label);
            stream.writeObject(updatedAt);
            stream.writeObject(groupId);
            stream.writeObject(visible);
            stream.writeObject(code);
            stream.writeObject(enabled);
            stream.writeObject(key);
            stream.writeObject(tags.size());
            for (String t : tags) {
                stream.writeObject(t);
            }
        }
        catch (Exception ex)
        {
        }
    }
}
