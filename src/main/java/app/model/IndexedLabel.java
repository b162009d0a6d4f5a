/*
 * Holds a position, a count and a name, stored as a version number followed by those three values;
 * readFrom skips the version and writeTo always writes 0.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import sms.nasems.NasemsUtils;

public class IndexedLabel {
    public int      position;
    public int      count         = 0;
    public String   name          = "";

    public void readFrom( ObjectInputStream s ) {
        try {
            // format version; only one layout exists
            ( ( Integer )s.readObject() ).intValue();

            // position has no initializer, so a failed read into a new instance leaves it at 0.
            position = ( Integer )s.readObject();
            count = ( Integer )s.readObject();
            name = ( String )s.readObject();
        } catch ( Exception ex ) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeTo( ObjectOutputStream s ) {
        try {
            int version = 0;

            s.writeObject( version );
            s.writeObject( position );
            s.writeObject( count );
            s.writeObject( name );
        } catch ( Exception ex ) {
        }
    }
}
