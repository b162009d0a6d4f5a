/*
 * Holds a sequence number, a key, two timestamps, a level and sync details, stored as a version
 * number followed by the fields; readFrom reads each later field only when the stream version
 * includes it. Unlike the other model classes, writeTo rethrows stream failures as an unchecked
 * exception, while readFrom reports them through NasemsUtils.readFailed.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import sms.nasems.NasemsUtils;

public class SyncState {
    public int      sequence   = 0;
    public String   key        = "";
    public Date     createdAt;
    /**
     * Set to the construction time, which a version 0 stream leaves in place.
     */
    public Date     updatedAt  = new Date();
    /**
     * This default of 3 survives reads of version 0 streams.
     */
    public int      level      = 3;

    public boolean  selected   = false;
    public String   token      = "";
    public boolean  synced     = false;
    public String   label      = "";

    public void readFrom( ObjectInputStream s ) {
        try {
            // Fields are gated by version: 1 adds updatedAt and level, 2 adds token and synced,
            // 3 adds label; missing ones keep their defaults.
            int version = ( Integer )s.readObject();

            sequence = ( Integer )s.readObject();
            key = ( String )s.readObject();
            createdAt = ( Date )s.readObject();
            if ( version >= 1 ) {
                updatedAt = ( Date )s.readObject();
                level = ( Integer )s.readObject();
            }
            if ( version >= 2 ) {
                token = ( String )s.readObject();
                synced = ( Boolean )s.readObject();
            }
            if ( version >= 3 ) label = ( String )s.readObject();
        } catch ( Exception ex ) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeTo( ObjectOutputStream s ) {
        try {
            // Every field is written, so the output takes all of the version 3 branches in
            // readFrom.
            int version = 3;

            s.writeObject( version );
            s.writeObject( sequence );
            s.writeObject( key );
            s.writeObject( createdAt );
            s.writeObject( updatedAt );
            s.writeObject( level );
            s.writeObject( token );
            s.writeObject( synced );
            s.writeObject( label );
        } catch ( Exception ex ) {
            throw new RuntimeException( ex );
        }
    }
}
