package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Title and value pair written as version 0; no version-dependent fields exist yet.
 */
public class LabelPair
{
	public String title = "";
	public String value = "";

	/**
	 * Reads the label pair from a stream.
	 *
	 * @param stream Input stream
	 */
	public void readFrom( ObjectInputStream stream) {
		try {
			// The version is read only to consume it from the stream.
			int version = (Integer)stream.readObject();
			title = (String)stream.readObject();
			value = (String)stream.readObject();
		} catch (Exception e) {
			// On failure the fields keep their initial or partly read values and the flag is set.
			sms.nasems.NasemsUtils.readFailed = true;
		}
	}
	/**
	 * Writes the label pair to a stream.
	 *
	 * @param stream Output stream
	 */
	public void writeTo( ObjectOutputStream stream) {
		try {
			// Bump this when appending fields, and check the version on read.
			stream.writeObject(Integer.valueOf(0)); // version
			stream.writeObject(title);
			stream.writeObject(value);
		} catch (Exception e) {
		}
	}
}
