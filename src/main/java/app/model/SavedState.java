package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serialized as a versioned sequence of objects rather than via Serializable; readFrom and writeTo
 * must list fields in the same order.
 */
public class SavedState
{
	public String title = "";
	public String subtitle = "";
	public String note = "";
	public String tag = "";
	public List<String> primaryItems = new ArrayList<String>();
	public List<String> secondaryItems = new ArrayList<String>();
	public List<String> archivedItems = new ArrayList<String>();
	public Date createdAt = new Date();

	/**
	 * Reads the saved state from a stream.
	 *
	 * @param stream Input stream
	 */
	public void readFrom( ObjectInputStream stream) {
		try {
			// Each version only appends fields, so an older stream stops early and the later
			// fields keep their initial values.
			int version = (Integer)stream.readObject();
			if (version >= 1) {
				title = (String)stream.readObject();
				subtitle = (String)stream.readObject();
				note = (String)stream.readObject();
				tag = (String)stream.readObject();
			}
			if (version >= 2) {
				createdAt = (Date)stream.readObject();
			}
			if (version >= 3) {
				// Each list is stored as a count followed by that many strings; a count of zero
				// reads no strings.
				int primCount = (Integer)stream.readObject();
				for (int i = 0; i < primCount; i++) {
					String s = (String)stream.readObject();
					// Items are appended, so reading into an instance that already holds items
					// keeps the old ones.
					primaryItems.add(s);
				}
				int secCount = (Integer)stream.readObject();
				for (int i = 0; i < secCount; i++) {
					String s = (String)stream.readObject();
					secondaryItems.add(s);
				}
			}
			if (version >= 4) {
				int archCount = (Integer)stream.readObject();
				for (int i = 0; i < archCount; i++) {
					String s = (String)stream.readObject();
					archivedItems.add(s);
				}
			}
		} catch (Exception e) {
			// Any read failure, including a cast mismatch or a truncated stream, leaves the fields
			// read so far in place and sets this flag.
			sms.nasems.NasemsUtils.readFailed = true;
		}
	}
	/**
	 * Writes the saved state to a stream.
	 *
	 * @param stream Output stream
	 */
	public void writeTo( ObjectOutputStream stream) {
		try {
			// Bump this when adding a field, and add a matching version check at the end of
			// readFrom.
			stream.writeObject(Integer.valueOf(4)); // version
			stream.writeObject(title);
			stream.writeObject(subtitle);
			stream.writeObject(note);
			stream.writeObject(tag);
			stream.writeObject(createdAt);
			stream.writeObject(primaryItems.size());
			for (String s : primaryItems) {
				stream.writeObject(s);
			}
			stream.writeObject(secondaryItems.size());
			for (String s : secondaryItems) {
				stream.writeObject(s);
			}
			stream.writeObject(archivedItems.size());
			for (String s : archivedItems) {
				stream.writeObject(s);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
