package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Entry matched by title in favorites lists; kind serves as a group id in ScheduleData.
 */
public class ScheduleEntry
{
	public Date startDate;
	public Date endDate;
	public String title = "";
	public boolean active = false;
	public int kind = 0;
	public boolean repeating = false;
	public Date reminder = null;

	/**
	 * Reads the schedule entry from a stream.
	 *
	 * @param stream Input stream
	 */
	public void readFrom( ObjectInputStream stream) {
		try {
			// Version 0 streams lack reminder, which then stays null.
			int version = (Integer)stream.readObject();
			startDate = (Date)stream.readObject();
			endDate = (Date)stream.readObject();
			title = (String)stream.readObject();
			// Primitive fields are unboxed, so a null in the stream throws and sets the load flag.
			active = (Boolean)stream.readObject();
			kind = (Integer)stream.readObject();
			repeating = (Boolean)stream.readObject();
			if (version >= 1) {
				reminder = (Date)stream.readObject();
			}
		} catch (Exception e) {
			sms.nasems.NasemsUtils.readFailed = true;
		}
	}
	/**
	 * Writes the schedule entry to a stream.
	 *
	 * @param stream Output stream
	 */
	public void writeTo( ObjectOutputStream stream) {
		try {
			// Writing reminder, even when null, keeps the field count fixed for version 1 readers.
			stream.writeObject(Integer.valueOf(1)); // version
			stream.writeObject(startDate);
			stream.writeObject(endDate);
			stream.writeObject(title);
			stream.writeObject(active);
			stream.writeObject(kind);
			stream.writeObject(repeating);
			stream.writeObject(reminder);
		} catch (Exception e) {
		}
	}
}
