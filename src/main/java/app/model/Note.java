/*
 * Holds a keyed note with label, extra text and date, and stores it as a version number followed
 * by its fields on Java object streams.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class Note {
	
	public String key = "";
	public String label = "";
	public String extra = "";
	
	public Date date = null;
	
	
	
	public void readFrom(ObjectInputStream ois ){
		
		try{
			// Fields are read in the order writeTo writes them. extra exists only from version 1,
			// which writeTo always writes. Any failure is swallowed, keeping the fields read so
			// far.
			int	version = (int)ois.readObject();
		
			label = (String)ois.readObject();
			key = (String)ois.readObject();
			date = (Date)ois.readObject();
			
			if (version >= 1){
				extra = (String)ois.readObject();	
			}
			
			
		}
		catch (Exception e){}

	}
	
	public void writeTo(ObjectOutputStream oos){
		
		try{
			oos.writeObject(1);
			
			oos.writeObject(label);
			oos.writeObject(key);
			oos.writeObject(date);
			oos.writeObject(extra);
		}
		catch (Exception e){}
	}

}
