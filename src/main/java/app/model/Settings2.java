/*
 * Holds account and device settings plus a list of Notes, saved and restored as a versioned
 * sequence of objects on Java object streams. writeTo always writes version 5 with every field.
 * readFrom reads only the fields present in the stored version, then the notes through
 * Note.readFrom.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Settings2 {

	public String accountName = "";
	public String userName = "";
	public String serverUrl = "";
	public String deviceId = "";
	public String password = "";

	public boolean notifications = false;
	public Date lastSync = null;
	
	public String token = "";
	
	public boolean enabled = false;
	
	public String region = "";
	
	public Date createdDate = null;
	
	public Date expiryDate = null;
	
	public String locale = "";
	
	public String timeZone = "";
	
	public List<Note> entries = new ArrayList<Note>();
	
	public void readFrom(ObjectInputStream ois ){
		
		try{
			// Each later field is gated by the version that introduced it. Reads must follow
			// writeTo's order exactly, with the note count and notes last.
			int	version = (int)ois.readObject();
		
			accountName = (String)ois.readObject();
			userName = (String)ois.readObject();
			serverUrl = (String)ois.readObject();
			deviceId = (String)ois.readObject();
			password = (String)ois.readObject();
			notifications = (Boolean)ois.readObject();
			lastSync = (Date)ois.readObject();
			token = (String)ois.readObject();
			
			if(version >= 1)	enabled = (Boolean)ois.readObject();
			if(version >= 3)	region = (String)ois.readObject();
			if(version >= 4)	locale = (String)ois.readObject();
			if(version >= 5)	timeZone = (String)ois.readObject();
			
			
			// Notes are appended to entries without clearing it first. A failure inside one note
			// is caught by Note itself, so that note is still added.
			if (version >= 2){
				
				int count = (int)ois.readObject();
				for (int i = 0; i < count; i++){
					
					
					Note newnote = new Note();
					newnote.readFrom(ois);
					entries.add(newnote);
					
				
				}
				
			}
		}
		catch (Exception e){}
	}
	
	/**
	 * Unlike readFrom, failures surface to the caller as RuntimeException. A new field needs a
	 * higher version, a write before the entry count and a read gated on that version.
	 */
	public void writeTo(ObjectOutputStream oos){
		
		try{
			oos.writeObject(5); //VERSION
			
			oos.writeObject(accountName);
			oos.writeObject(userName);
			oos.writeObject(serverUrl);
			oos.writeObject(deviceId);
			oos.writeObject(password);
			oos.writeObject(notifications);
			oos.writeObject(lastSync);
			
			oos.writeObject(token);
			
			oos.writeObject(enabled);
			
			oos.writeObject(region);
			
			oos.writeObject(locale);
			
			oos.writeObject(timeZone);
			
			
			oos.writeObject(entries.size()); 
			
			for (Note note:entries){
				
				note.writeTo(oos);
			}
		}
		catch (Exception e){ throw new RuntimeException(e); }
		
		
	}
}
