package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/** MessageItem.readFields reads the fields of each stream version and keeps the rest at defaults. */
@RunWith(RobolectricTestRunner.class)
public class MessageItemVersionTest {

    private static ObjectInputStream stream(int version, boolean withV1, boolean withV2) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(version);
        out.writeObject("conv-1");
        out.writeObject(12);
        out.writeObject("Učitelka");
        out.writeObject("text");
        out.writeObject(new Date(1000L));
        out.writeObject(true);
        if (withV1) {
            out.writeObject(new Date(2000L));
            out.writeObject(true);
        }
        if (withV2) {
            out.writeObject(true);
            out.writeObject(true);
        }
        // a value after the record: it must still be next in the stream
        out.writeObject("next");
        out.close();
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void version0KeepsLaterFieldsAtDefaults() throws Exception {
        ObjectInputStream in = stream(0, false, false);
        MessageItem m = new MessageItem();
        m.readFields(in);
        assertEquals("conv-1", m.conversationId);
        assertEquals(12, m.localId);
        assertEquals("Učitelka", m.sender);
        assertEquals("text", m.text);
        assertEquals(new Date(1000L), m.date);
        assertTrue(m.visible);
        assertNull(m.updatedAt);
        assertFalse(m.deleted);
        assertFalse(m.failed);
        assertFalse(m.locked);
        assertEquals("next", in.readObject());
    }

    @Test
    public void version1ReadsUpdateButNotSendState() throws Exception {
        ObjectInputStream in = stream(1, true, false);
        MessageItem m = new MessageItem();
        m.readFields(in);
        assertEquals(new Date(2000L), m.updatedAt);
        assertTrue(m.deleted);
        assertFalse(m.failed);
        assertFalse(m.locked);
        assertEquals("next", in.readObject());
    }

    @Test
    public void version2ReadsEverything() throws Exception {
        ObjectInputStream in = stream(2, true, true);
        MessageItem m = new MessageItem();
        m.readFields(in);
        assertTrue(m.deleted);
        assertTrue(m.failed);
        assertTrue(m.locked);
        assertEquals("next", in.readObject());
    }
}
