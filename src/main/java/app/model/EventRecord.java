/*
 * Holds one dated event with its tags and attachments, stores it in an object stream as boxed
 * values in a fixed order, and formats its date span for display. readFrom and writeTo share that
 * order, and each of the two lists is stored as a count followed by that many strings. archived is
 * the only field that depends on the stream version. Read errors set the shared
 * NasemsUtils.readFailed flag rather than throwing.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import sms.nasems.NasemsUtils;

public class EventRecord {
    public String       name        = "";
    public int          kind        = 0;
    public Date         startDate   = null;
    public Date         endDate     = null;
    public String       location    = "";
    public double       amount      = 0.0;
    public String       code        = "";
    public String       category    = "";
    public String       description = "";
    public int          priority    = 0;
    public int          repeatCount = 0;

    public List<String> tags        = new ArrayList<String>();
    public List<String> attachments = new ArrayList<String>();
    public boolean      archived    = false;
    public int          sortOrder   = 0;
    public int          reminderOffset = -1;
    public int          colorIndex  = 0;
    public boolean      pinned      = false;
    /**
     * Record-level number that is stored as ordinary data; it is separate from the stream format
     * version that readFrom checks.
     */
    public int          version     = 0;

    public void readFrom( ObjectInputStream s ) {
        try {
            // This local is the stream format and shadows the field, so the read further down uses
            // this.version to fill the field.
            int version = ( Integer )s.readObject();

            name = ( String )s.readObject();
            kind = ( Integer )s.readObject();
            startDate = ( Date )s.readObject();
            endDate = ( Date )s.readObject();
            location = ( String )s.readObject();
            amount = ( Double )s.readObject();
            code = ( String )s.readObject();
            category = ( String )s.readObject();
            description = ( String )s.readObject();
            priority = ( Integer )s.readObject();
            repeatCount = ( Integer )s.readObject();
            sortOrder = ( Integer )s.readObject();
            reminderOffset = ( Integer )s.readObject();
            colorIndex = ( Integer )s.readObject();
            pinned = ( Boolean )s.readObject();
            this.version = ( Integer )s.readObject();
            // A version 0 stream has no archived value, so the tag count comes straight after
            // this.version and archived keeps its current value.
            if ( version >= 1 ) {
                archived = ( Boolean )s.readObject();
            }

            // Tags and attachments are appended to whatever the lists already hold, so reading
            // into a new instance gives exactly the stored entries.
            int tagCount = ( Integer )s.readObject();

            for ( int i = 0; i < tagCount; i++ ) {
                tags.add( ( String )s.readObject() );
            }
            int attachmentCount = ( Integer )s.readObject();

            for ( int i = 0; i < attachmentCount; i++ ) {
                attachments.add( ( String )s.readObject() );
            }
        } catch ( Exception ex ) {
            NasemsUtils.readFailed = true;
        }
    }

    /**
     * Builds a short label for the span. Both dates null gives an empty string. Only the start
     * set, or both on the same day, gives one date. Only the end set gives "- end". Otherwise the
     * result is "start - end". The end always uses d.M.yy, and the start drops its year only when
     * both dates fall in the current year, so such a span prints as d.M. - d.M.yy.
     */
    public String formatRange() {
        Date today = new Date();
        String result = "";

        // The null checks come first, so isSameDay is never called with a null date; a single
        // non-null date also lands in this branch.
        if(    ( startDate == null ) || ( endDate == null )
            || ! NasemsUtils.isSameDay( startDate, endDate )) {
            if((startDate != null ) && (endDate != null)) {
                // Date.getYear returns the year minus 1900, which is enough for comparing years.
                if (startDate.getYear() == endDate.getYear()) {
                    if (startDate.getYear() == today.getYear()) {
                        result += NasemsUtils.formatDate(startDate, "d.M.") + " - ";
                    } else {
                        result += NasemsUtils.formatDate(startDate, "d.M.yy") + " - ";
                    }
                } else {
                    result += NasemsUtils.formatDate(startDate, "d.M.yy") + " - ";
                }
                result += NasemsUtils.formatDate(endDate, "d.M.yy");
            } else {
                if (startDate != null) {
                    result += NasemsUtils.formatDate(startDate, "d.M.yy");
                } else {
                    if (endDate != null) {
                        result += "- " + NasemsUtils.formatDate(endDate, "d.M.yy");
                    }
                }
            }
        } else {
            // Reached only when both dates are set and isSameDay holds, so one date stands for the
            // whole span.
            result += NasemsUtils.formatDate(startDate, "d.M.yy");
        }
        return result;
    }

    public void writeTo( ObjectOutputStream s ) {
        try {
            // Version 1 always writes archived; lower versions exist only in older streams.
            int version = 1;

            s.writeObject( version );
            s.writeObject( name );
            s.writeObject( kind );
            s.writeObject( startDate );
            s.writeObject( endDate );
            s.writeObject( location );
            s.writeObject( amount );
            s.writeObject( code );
            s.writeObject( category );
            s.writeObject( description );
            s.writeObject( priority );
            s.writeObject( repeatCount );
            s.writeObject( sortOrder );
            s.writeObject( reminderOffset );
            s.writeObject( colorIndex );
            s.writeObject( pinned );
            s.writeObject( this.version );
            s.writeObject( archived );
            // The size is written first so that readFrom knows how many strings to read back.
            s.writeObject( tags.size());
            for ( String tag : tags ) {
                s.writeObject(tag);
            }
            s.writeObject( attachments.size());
            for ( String attachment : attachments ) {
                s.writeObject(attachment);
            }
        } catch ( Exception ex ) {
        }
    }
}
