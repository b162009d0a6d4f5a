package sms.nasems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import app.model.ThreadGroup;
import app.model.*;

@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {

    private android.app.Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        NasemsUtils.appContext = app;
        NasemsUtils.reset2();
    }

    /** A child holding one item in every list goes through saveAllData and comes back whole. */
    @Test
    public void everyListOfAChildSurvivesSaveAndReload() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        Date when = new Date(1_700_000_000_000L);

        SavedState2 child = new SavedState2();
        child.name = "child-7";
        child.title = "Školka";
        child.code = "K1";
        child.createdAt = when;
        child.active = true;
        child.version = 5;
        child.tags.add("tag");
        ItemList il = new ItemList(); il.first = "dept-a"; child.primaryItems.add(il);
        ItemList il2 = new ItemList(); il2.first = "dept-b"; child.secondaryItems.add(il2);
        Settings2 alert = new Settings2(); child.alerts.add(alert);
        child.events.add(new ListEntry());
        child.rules.add(new IndexedLabel());
        ImageState slot = new ImageState(); slot.offsetX = 42; child.slots.add(slot);
        ThreadGroup link = new ThreadGroup(); link.groupName = "t-1"; link.recipient = "Předmět"; link.firstDate = when;
        MessageItem inner = new MessageItem(); inner.text = "Dobrý den"; inner.conversationId = "t-1"; link.items.add(inner);
        child.links.add(link);
        MessageItem mark = new MessageItem(); mark.localId = 9; mark.failed = true; child.marks.add(mark);
        ThreadGroup bm = new ThreadGroup(); bm.count = 77; bm.hidden = true; child.bookmarks.add(bm);
        Checkpoint cp = new Checkpoint(); cp.index = "3"; cp.marker = "Třída A"; child.notes.add(cp);
        child.entries.add(new ScheduleData());
        child.drafts.add(new ScheduleData());
        child.profiles.add(new SavedState());
        AlbumEntry album = new AlbumEntry(); album.parentId = "5"; child.records.add(album);
        child.keywords.add("kw");
        PhotoRecord pr = new PhotoRecord(); pr.key = "f-12"; pr.selected = true; child.reports.add(pr);
        child.ranges.add(new LabelPair());
        child.favorites.add(new ScheduleEntry());
        child.archivedFavorites.add(new ScheduleEntry());
        child.tasks.add(new EventRecord());
        child.pendingTasks.add(new EventRecord());
        child.doneTasks.add(new EventRecord());
        DocumentMeta doc = new DocumentMeta(); doc.title = "log"; child.logs.add(doc);
        child.oldLogs.add(new DocumentMeta());
        Conversation q = new Conversation(); q.threadId = "q-1"; q.starred = true; q.details = "d";
        MessagePart part = new MessagePart(); part.body = "p1"; part.kind = 1; part.attachments.add("ano"); part.flags.add(true);
        q.parts.add(part);
        child.contacts.add(q);
        Conversation oq = new Conversation(); oq.unread = 5; oq.locked = true; child.oldContacts.add(oq);
        child.stamps.add(new StampRecord());
        child.groups.add(new PlaybackState());
        PhoneEntry ph = new PhoneEntry(); ph.title = "S1"; ph.note = "Přítomen"; ph.priority = 4; child.settings.add(ph);
        AccountInfo ai = new AccountInfo(); ai.userName = "u"; child.threads.add(ai);
        child.channels.add(new HistoryEntry());
        child.counts.put("album", 3);
        FilterRule fr = new FilterRule(); fr.category = "Zprávy"; fr.hidden = true; fr.createdAt = when; child.messages.add(fr);

        SessionRegistry.states.add(child);
        NasemsUtils.selectedChild = child;
        NasemsUtils.accountName = "rodic@example";
        NasemsUtils.keyPair = pair;
        NasemsUtils.debugMode = true;

        NasemsUtils.saveAllData(app);
        assertTrue(NasemsUtils.fileExists(app, "data.dat"));

        NasemsUtils.reset2();
        NasemsUtils.accountName = "";
        NasemsUtils.keyPair = null;
        NasemsUtils.debugMode = false;
        NasemsUtils.reloadState();

        assertTrue(NasemsUtils.active);
        assertFalse(NasemsUtils.dataLoaded);
        assertEquals("rodic@example", NasemsUtils.accountName);
        assertTrue(NasemsUtils.debugMode);
        assertNotNull(NasemsUtils.keyPair);
        assertEquals(pair.getPublic(), NasemsUtils.keyPair.getPublic());
        assertEquals(1, SessionRegistry.states.size());
        SavedState2 c = SessionRegistry.states.get(0);
        assertNotSame(child, c);
        assertTrue(NasemsUtils.selectedChild == c);

        assertEquals("child-7", c.name);
        assertEquals("Školka", c.title);
        assertEquals("K1", c.code);
        assertEquals(when, c.createdAt);
        assertTrue(c.active);
        assertEquals(5, c.version);
        assertEquals("tag", c.tags.get(0));
        assertEquals("dept-a", c.primaryItems.get(0).first);
        assertEquals("dept-b", c.secondaryItems.get(0).first);
        assertEquals(1, c.alerts.size());
        assertEquals(1, c.events.size());
        assertEquals(1, c.rules.size());
        assertEquals(42, c.slots.get(0).offsetX);
        assertEquals("t-1", c.links.get(0).groupName);
        assertEquals("Předmět", c.links.get(0).recipient);
        assertEquals(when, c.links.get(0).firstDate);
        assertEquals("Dobrý den", c.links.get(0).items.get(0).text);
        assertEquals(9, c.marks.get(0).localId);
        assertTrue(c.marks.get(0).failed);
        assertEquals(77, c.bookmarks.get(0).count);
        assertTrue(c.bookmarks.get(0).hidden);
        assertEquals("Třída A", c.notes.get(0).marker);
        assertEquals("3", c.notes.get(0).index);
        assertEquals(1, c.entries.size());
        assertEquals(1, c.drafts.size());
        assertEquals(1, c.profiles.size());
        assertEquals("5", c.records.get(0).parentId);
        assertEquals("kw", c.keywords.get(0));
        assertEquals("f-12", c.reports.get(0).key);
        assertTrue(c.reports.get(0).selected);
        assertEquals(1, c.ranges.size());
        assertEquals(1, c.favorites.size());
        assertEquals(1, c.archivedFavorites.size());
        assertEquals(1, c.tasks.size());
        assertEquals(1, c.pendingTasks.size());
        assertEquals(1, c.doneTasks.size());
        assertEquals("log", c.logs.get(0).title);
        assertEquals(1, c.oldLogs.size());
        Conversation rq = c.contacts.get(0);
        assertEquals("q-1", rq.threadId);
        assertTrue(rq.starred);
        assertEquals("d", rq.details);
        assertEquals("p1", rq.parts.get(0).body);
        assertEquals(1, rq.parts.get(0).kind);
        assertEquals("ano", rq.parts.get(0).attachments.get(0));
        assertTrue(rq.parts.get(0).flags.get(0));
        assertEquals(5, c.oldContacts.get(0).unread);
        assertTrue(c.oldContacts.get(0).locked);
        assertEquals(1, c.stamps.size());
        assertEquals(1, c.groups.size());
        assertEquals("Přítomen", c.settings.get(0).note);
        assertEquals(4, c.settings.get(0).priority);
        assertEquals("u", c.threads.get(0).userName);
        assertEquals(1, c.channels.size());
        assertEquals(Integer.valueOf(3), c.counts.get("album"));
        assertEquals("Zprávy", c.messages.get(0).category);
        assertTrue(c.messages.get(0).hidden);
        assertEquals(when, c.messages.get(0).createdAt);
    }
}
