/*
 * Holds two strings and a list of strings, written as a version number, the two strings, a count
 * and then the items; readFrom reads the count and items only from version 1 onward.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import sms.nasems.NasemsUtils;

public class ItemList {
    public String        first   = "";
    public String        second  = "";
    public List<String>  items   = new ArrayList<String>();

    public void readFrom( ObjectInputStream s ) {
        try {
            int version = ( Integer )s.readObject();

            first = ( String )s.readObject();
            second = ( String )s.readObject();
            // A version 0 stream ends after second and leaves items as it was.
            if ( version >= 1 ) {
                int count = ( Integer )s.readObject();

                // Items are appended to whatever the list already holds.
                for ( int i = 0; i < count; i++ ) {
                    items.add( ( String )s.readObject() );
                }
            }
        } catch ( Exception ex ) {
            NasemsUtils.readFailed = true;
        }
    }

    public void writeTo( ObjectOutputStream s ) {
        try {
            int version = 1;

            s.writeObject( version );
            s.writeObject( first );
            s.writeObject( second );
            s.writeObject( items.size() );
            for ( String item : items ) {
                s.writeObject( item );
            }
        } catch ( Exception ex ) {
        }
    }
}
