/*
 * Holds one list row with a date, several text fields and three integers, stores them as a fixed
 * version 0 sequence of boxed values, and builds a display string from prefix and text. The stream
 * order is date, the six strings, then order, sortKey and flags, which differs from the
 * declaration order; readFrom and writeTo must keep that order identical.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import sms.nasems.NasemsUtils;

public class ListEntry {
    public int         order;
    public int         sortKey;
    public int         flags;
    public Date        date;
    public String      text;
    public String      extra;
    public String      title;
    public String      subtitle;
    public String      note;
    public String      prefix;

    public void readFrom( ObjectInputStream s ) {
        try {
            // format version; only one layout exists
            ( ( Integer )s.readObject() ).intValue();

            date = ( Date )s.readObject();
            title = ( String )s.readObject();
            subtitle = ( String )s.readObject();
            note = ( String )s.readObject();
            prefix = ( String )s.readObject();
            text = ( String )s.readObject();
            extra = ( String )s.readObject();
            order = ( Integer )s.readObject();
            sortKey = ( Integer )s.readObject();
            flags = ( Integer )s.readObject();
        } catch ( Exception ex ) {
            NasemsUtils.readFailed = true;
        }
    }

    public String describe(){
        // A null or empty prefix gives the bare text; otherwise the result is "prefix: text", so
        // prefix Work and text Call gives "Work: Call". String concatenation adds a null text as
        // the word null.
        String result = (prefix == null)||prefix.isEmpty()? "" : (prefix + ": ");
        result += text;
        return result;
    }

    public void writeTo( ObjectOutputStream s ) {
        try {
            int version = 0;

            s.writeObject( version );
            s.writeObject( date );
            s.writeObject( title );
            s.writeObject( subtitle );
            s.writeObject( note );
            s.writeObject( prefix );
            s.writeObject( text );
            s.writeObject( extra );
            s.writeObject( order );
            s.writeObject( sortKey );
            s.writeObject( flags );
        } catch ( Exception ex ) {
        }
    }
}
