/*
 * Holds descriptive and progress data for one document and stores it in an object stream as a
 * version number followed by boxed field values. readFrom must read fields in exactly the order
 * writeTo writes them, because nothing in the stream names a field. Newer fields come last and are
 * read only when the stored version is high enough, so older streams leave them at their defaults.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import sms.nasems.NasemsUtils;

public class DocumentMeta {
    public String   title           = "";
    public String   author          = "";
    public String   source          = "";
    public String   url             = "";
    public String   path            = "";
    public int      width           = 0;
    public int      height          = 0;
    public String   mimeType        = "";
    public String   fileName        = "";
    public double   progress        = 0.0;
    public int      retryCount      = -1;
    public boolean  completed       = false;
    public String   checksum        = "";
    public int      rating          = -1;
    public int      maxItems        = -1;
    public boolean  hidden          = false;
    public boolean  enabled         = true;

    public void readFrom( ObjectInputStream s ) {
        try {
            // A version 0 stream ends after retryCount, version 1 adds completed, and version 2
            // adds checksum.
            int version = ( Integer )s.readObject();

            title = ( String )s.readObject();
            author = ( String )s.readObject();
            source = ( String )s.readObject();
            url = ( String )s.readObject();
            path = ( String )s.readObject();
            width = ( Integer )s.readObject();
            height = ( Integer )s.readObject();
            mimeType = ( String )s.readObject();
            fileName = ( String )s.readObject();
            progress = ( Double )s.readObject();
            rating = ( Integer )s.readObject();
            maxItems = ( Integer )s.readObject();
            hidden = ( Boolean )s.readObject();
            enabled = ( Boolean )s.readObject();
            // In the stream, retryCount comes after enabled rather than in declaration order;
            // writeTo uses the same position.
            retryCount = ( Integer )s.readObject();
            if ( version >= 1 ) {
                completed = ( Boolean )s.readObject();
            }
            if ( version >= 2 ) {
                checksum = ( String )s.readObject();
            }
        } catch ( Exception ex ) {
            // Fields read before the failure keep their new values and the rest keep their old
            // ones; the flag is set here but never cleared.
            NasemsUtils.readFailed = true;
        }
    }

    public void writeTo( ObjectOutputStream s ) {
        try {
            // A new field goes at the end, with this number raised and a matching version check
            // added in readFrom.
            int version = 2;

            s.writeObject( version );
            s.writeObject( title );
            s.writeObject( author );
            s.writeObject( source );
            s.writeObject( url );
            s.writeObject( path );
            s.writeObject( width );
            s.writeObject( height );
            s.writeObject( mimeType );
            s.writeObject( fileName );
            s.writeObject( progress );
            s.writeObject( rating );
            s.writeObject( maxItems );
            s.writeObject( hidden );
            s.writeObject( enabled );
            s.writeObject( retryCount );
            s.writeObject( completed );
            s.writeObject( checksum );
        } catch ( Exception ex ) {
        }
    }
}
