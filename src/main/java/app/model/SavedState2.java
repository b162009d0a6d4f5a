/*
 * Holds one saved record of many dated, flagged and listed values, and moves it to and from a Java
 * object stream in a fixed field order. writeState always emits format number 39, then every
 * field, then a size-prefixed run for each list. readState reads a leading format number and then
 * pulls only the fields that format carries, leaving the rest at their defaults. Each nested
 * element type reads and writes its own fields through its own methods, so both sides must list
 * them in the same order. indexOfId, countPending and isComplete only read the loaded lists and
 * strings.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sms.nasems.NasemsUtils;

/**
 * Implements Serializable, yet readState and writeState stream each field by hand with writeObject
 * and readObject. A new field therefore has to sit at the same position in both methods, and
 * readState can only pick it up from streams whose format number says it is present.
 */
public class SavedState2 implements Serializable {
   /**
    * Strings start as empty text rather than null, except name, which stays null until readState
    * sets it.
    */
   public String title = "";
   public String subtitle = "";
   public String code = "";
   public String group = "";
   public String token = "";
   public String name;
   /**
    * readState appends to the lists and never clears them, unlike the scalar fields. Loading into
    * an object that already holds elements keeps the old ones in front of the new.
    */
   public List<String> tags = new ArrayList();
   public List<ItemList> primaryItems = new ArrayList();
   public List<ItemList> secondaryItems = new ArrayList();
   /**
    * Every date starts as null, and writeState passes null through as is; readState casts whatever
    * it reads, so a stored null comes back as null.
    */
   public Date createdAt = null;
   public Date updatedAt = null;
   public Date lastViewed = null;
   public Date lastSent = null;
   public Date lastReceived = null;
   public Date lastRead = null;
   /**
    * readState discards this value for any stream older than format 36, even though formats 7 to
    * 35 carry it.
    */
   public Date expiresAt = null;
   public Date scheduledAt = null;
   public Date startDate = null;
   public Date endDate = null;
   public Date reminderDate = null;
   public Date dueDate = null;
   public Date closedAt = null;
   public Date shownAt = null;
   public Date sentAt = null;
   public Date syncedAt = null;
   public List<Settings2> alerts = new ArrayList();
   /**
    * The eight flags are written as boxed Boolean values and read back with a Boolean cast.
    * Formats before 14 carry none of them, and formats before 16 lack synced, which then stays
    * false.
    */
   public boolean active;
   public boolean notifyEnabled;
   public boolean muted;
   public boolean hidden;
   public boolean archived;
   public boolean starred;
   public boolean pinned;
   public boolean synced;
   public List<ListEntry> events = new ArrayList();
   public List<IndexedLabel> rules = new ArrayList();
   public List<ImageState> slots = new ArrayList();
   /**
    * links and bookmarks hold the same element type and share its readFields and writeFields; only
    * their position in the stream tells them apart.
    */
   public List<ThreadGroup> links = new ArrayList();
   public List<MessageItem> marks = new ArrayList();
   public List<ThreadGroup> bookmarks = new ArrayList();
   public List<Checkpoint> notes = new ArrayList();
   public List<ScheduleData> entries = new ArrayList();
   public List<ScheduleData> drafts = new ArrayList();
   public List<SavedState> profiles = new ArrayList();
   public List<AlbumEntry> records = new ArrayList();
   public List<String> keywords = new ArrayList();
   public List<PhotoRecord> reports = new ArrayList();
   public List<LabelPair> ranges = new ArrayList();
   public List<ScheduleEntry> favorites = new ArrayList();
   public List<ScheduleEntry> archivedFavorites = new ArrayList();
   public List<EventRecord> tasks = new ArrayList();
   public List<EventRecord> pendingTasks = new ArrayList();
   public List<EventRecord> doneTasks = new ArrayList();
   public List<DocumentMeta> logs = new ArrayList();
   public List<DocumentMeta> oldLogs = new ArrayList();
   public List<Conversation> contacts = new ArrayList();
   public List<Conversation> oldContacts = new ArrayList();
   public List<StampRecord> stamps = new ArrayList();
   public List<PlaybackState> groups = new ArrayList();
   public List<PhoneEntry> settings = new ArrayList();
   public List<AccountInfo> threads = new ArrayList();
   public List<HistoryEntry> channels = new ArrayList();
   public HashMap<String, Date> lastTimes = new HashMap();
   /**
    * readState replaces this with the map read from the stream for format 38 and later; any older
    * format leaves this empty map in place.
    */
   public HashMap<String, Integer> counts = new HashMap();
   public List<FilterRule> messages = new ArrayList();
   /**
    * A stored value of its own, separate from the format number that writeState puts first.
    * readState fills it only from format 33 on, and only inside the flag block that format 14
    * introduced.
    */
   public int version = 0;
   // the message recipient picked last in ZpravyCreate
   public int selectedIndex = 0;

   /**
    * Scans slots in order and returns the position of the first element whose offsetX equals id,
    * or -1 when none matches, including when slots is empty. For slots with offsetX values 4, 9,
    * 9, an id of 9 gives 1.
    */
   public int indexOfId(int id) {
      for(int i = 0; i < this.slots.size(); ++i) {
         ImageState s = this.slots.get(i);
         if (s.offsetX == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Walks records with an explicit iterator and counts the entries whose parentId
    * NasemsUtils.isSameNonEmptyText matches against the text "0"; an empty list gives 0.
    */
   public int countPending() {
      int cnt = 0;
      Iterator it = this.records.iterator();

      while(it.hasNext()) {
         AlbumEntry e = (AlbumEntry)it.next();
         if (NasemsUtils.isSameNonEmptyText(e.parentId, "0")) {
            ++cnt;
         }
      }

      return cnt;
   }

   /**
    * Returns true only when code, every tag and every first, second and item string in both
    * item-list collections test blank under NasemsUtils.isBlank. The first non-blank value found
    * returns false at once, and empty tag or item lists do not count against the result.
    */
   public boolean isComplete() {
      if (!NasemsUtils.isBlank(this.code)) {
         return false;
      }

      for (String t : this.tags) {
         if (!NasemsUtils.isBlank(t)) {
            return false;
         }
      }

      // Each list is checked on its two header strings before its items, and primaryItems fully
      // before secondaryItems. The order only decides which check ends the scan, not the result.
      for (ItemList l : this.primaryItems) {
         if (!NasemsUtils.isBlank(l.first) || !NasemsUtils.isBlank(l.second)) {
            return false;
         }

         for (String item : l.items) {
            if (!NasemsUtils.isBlank(item)) {
               return false;
            }
         }
      }

      for (ItemList l : this.secondaryItems) {
         if (!NasemsUtils.isBlank(l.first) || !NasemsUtils.isBlank(l.second)) {
            return false;
         }

         for (String item : l.items) {
            if (!NasemsUtils.isBlank(item)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Reads fields in the exact order writeState writes them, but gates each one on the format
    * number found first in the stream. A format 20 stream yields title, subtitle, name, createdAt,
    * updatedAt and lastViewed, the dates up to scheduledAt, the seven flags and synced, then only
    * the lists gated at 20 or lower. shownAt, code, tags, alerts, marks and the later lists keep
    * their defaults.
    */
   public void readState(ObjectInputStream stream) {
      try {
         // each field is only present from the format version that introduced it
         int ver = (Integer)stream.readObject();
         this.title = (String)stream.readObject();
         this.subtitle = (String)stream.readObject();
         this.name = (String)stream.readObject();
         if (ver >= 1) {
            this.createdAt = (Date)stream.readObject();
         }

         if (ver >= 2) {
            this.updatedAt = (Date)stream.readObject();
         }

         // Stream position and format gate are independent here: lastViewed is stored right after
         // updatedAt but gated at 20, so formats 2 to 19 skip it and move from updatedAt to the
         // next gated date.
         if (ver >= 20) {
            this.lastViewed = (Date)stream.readObject();
         }

         if (ver >= 4) {
            this.lastSent = (Date)stream.readObject();
         }

         if (ver >= 5) {
            this.lastReceived = (Date)stream.readObject();
         }

         if (ver >= 6) {
            this.lastRead = (Date)stream.readObject();
         }

         if (ver >= 7) {
            this.expiresAt = (Date)stream.readObject();
         }

         // Runs after the read, so the stream still advances past the stored value for formats 7
         // to 35; only the field is cleared.
         if (ver < 36) {
            this.expiresAt = null;
         }

         // startDate and endDate share one gate, so they are present or absent together.
         if (ver >= 8) {
            this.startDate = (Date)stream.readObject();
            this.endDate = (Date)stream.readObject();
         }

         if (ver >= 12) {
            this.reminderDate = (Date)stream.readObject();
         }

         if (ver >= 15) {
            this.dueDate = (Date)stream.readObject();
         }

         if (ver >= 18) {
            this.closedAt = (Date)stream.readObject();
         }

         if (ver >= 19) {
            this.scheduledAt = (Date)stream.readObject();
         }

         if (ver >= 26) {
            this.shownAt = (Date)stream.readObject();
         }

         if (ver >= 28) {
            this.sentAt = (Date)stream.readObject();
         }

         if (ver >= 34) {
            this.syncedAt = (Date)stream.readObject();
         }

         // synced and the stored version value are nested under this gate, so they are read only
         // after the seven earlier flags.
         if (ver >= 14) {
            this.active = (Boolean)stream.readObject();
            this.notifyEnabled = (Boolean)stream.readObject();
            this.muted = (Boolean)stream.readObject();
            this.hidden = (Boolean)stream.readObject();
            this.archived = (Boolean)stream.readObject();
            this.starred = (Boolean)stream.readObject();
            this.pinned = (Boolean)stream.readObject();
            if (ver >= 16) {
               this.synced = (Boolean)stream.readObject();
            }

            if (ver >= 33) {
               this.version = (Integer)stream.readObject();
            }
         }

         int count;
         // code, group, token, the counts map and the tag list all depend on format 25. Below it,
         // tags stays empty and counts keeps its empty map.
         if (ver >= 25) {
            this.code = (String)stream.readObject();
            if (ver >= 29) {
               this.group = (String)stream.readObject();
            }

            if (ver >= 30) {
               this.token = (String)stream.readObject();
            }

            if (ver >= 37) {
               // From format 38 on, counts is replaced by the stored map through an unchecked
               // cast. Format 37 puts a map at this position that still has to be consumed to keep
               // the stream aligned.
               if (ver >= 38) {
                  this.counts = (HashMap)stream.readObject();
               } else {
                  // version 37 stored a map that is no longer used
                  HashMap<String, Integer> tmp = (HashMap)stream.readObject();
               }
            }

            // Each list in the stream is a boxed Integer count followed by that many elements; a
            // count of 0 reads nothing more for that list.
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               this.tags.add((String)stream.readObject());
            }

            // Formats 27 and later hold two counted runs of ItemList records. Each record is read
            // by a freshly built ItemList through readFrom and appended in stream order.
            if (ver >= 27) {
               count = (Integer)stream.readObject();

               for(int i = 0; i < count; ++i) {
                  ItemList l = new ItemList();
                  l.readFrom(stream);
                  this.primaryItems.add(l);
               }

               count = (Integer)stream.readObject();

               for(int i = 0; i < count; ++i) {
                  ItemList l = new ItemList();
                  l.readFrom(stream);
                  this.secondaryItems.add(l);
               }
            } else {
               // older formats kept plain strings here; they are read and discarded
               count = (Integer)stream.readObject();
               // Collects both older string runs into one throwaway list so the stream moves past
               // them; primaryItems and secondaryItems stay empty for formats 25 and 26.
               List<String> lis = new ArrayList();

               for(int i = 0; i < count; ++i) {
                  lis.add((String)stream.readObject());
               }

               count = (Integer)stream.readObject();

               for(int i = 0; i < count; ++i) {
                  lis.add((String)stream.readObject());
               }
            }
         }

         // Alerts start at format 28, the same format that first carries sentAt.
         if (ver >= 28) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               Settings2 a = new Settings2();
               a.readFrom(stream);
               this.alerts.add(a);
            }
         }

         // events, rules, slots, links, notes, entries and profiles have no gate and are expected
         // in every format, in that order.
         count = (Integer)stream.readObject();

         for(int i = 0; i < count; ++i) {
            ListEntry e = new ListEntry();
            e.readFrom(stream);
            this.events.add(e);
         }

         count = (Integer)stream.readObject();

         for(int i = 0; i < count; ++i) {
            IndexedLabel r = new IndexedLabel();
            r.readFrom(stream);
            this.rules.add(r);
         }

         count = (Integer)stream.readObject();

         // slots is the list indexOfId searches, filled in stream order, so the index it returns
         // matches the stored order.
         for(int i = 0; i < count; ++i) {
            ImageState s = new ImageState();
            s.readState(stream);
            this.slots.add(s);
         }

         count = (Integer)stream.readObject();

         for(int i = 0; i < count; ++i) {
            ThreadGroup l = new ThreadGroup();
            l.readFields(stream);
            this.links.add(l);
         }

         count = (Integer)stream.readObject();

         for(int i = 0; i < count; ++i) {
            Checkpoint n = new Checkpoint();
            n.readFields(stream);
            this.notes.add(n);
         }

         // marks and bookmarks sit between notes and entries in the stream, but only from formats
         // 22 and 23.
         if (ver >= 22) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               MessageItem r = new MessageItem();
               r.readFields(stream);
               this.marks.add(r);
            }
         }

         if (ver >= 23) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               ThreadGroup b = new ThreadGroup();
               b.readFields(stream);
               this.bookmarks.add(b);
            }
         }

         count = (Integer)stream.readObject();

         for(int i = 0; i < count; ++i) {
            ScheduleData e = new ScheduleData();
            e.readFrom(stream);
            this.entries.add(e);
         }

         count = (Integer)stream.readObject();

         for(int i = 0; i < count; ++i) {
            SavedState p = new SavedState();
            p.readFrom(stream);
            this.profiles.add(p);
         }

         if (ver >= 6) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               EventRecord e = new EventRecord();
               e.readFrom(stream);
               this.tasks.add(e);
            }
         }

         // records, the list countPending walks, is present from format 7.
         if (ver >= 7) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               AlbumEntry r = new AlbumEntry();
               r.readData(stream);
               this.records.add(r);
            }
         }

         // keywords and reports come right after records in the stream, even though their gates,
         // 35 and 36, are higher than those of the lists that follow.
         if (ver >= 35) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               this.keywords.add((String)stream.readObject());
            }
         }

         if (ver >= 36) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               PhotoRecord r = new PhotoRecord();
               r.readFields(stream);
               this.reports.add(r);
            }
         }

         // logs and contacts are read as a pair under format 8; oldLogs and oldContacts, of the
         // same types, come much later under format 21.
         if (ver >= 8) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               DocumentMeta e = new DocumentMeta();
               e.readFrom(stream);
               this.logs.add(e);
            }

            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               Conversation c = new Conversation();
               c.readFields(stream);
               this.contacts.add(c);
            }
         }

         if (ver >= 10) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               FilterRule m = new FilterRule();
               m.readFields(stream);
               this.messages.add(m);
            }
         }

         if (ver >= 11) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               ScheduleData e = new ScheduleData();
               e.readFrom(stream);
               this.drafts.add(e);
            }
         }

         if (ver >= 13) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               PlaybackState g = new PlaybackState();
               g.readPlayback(stream);
               this.groups.add(g);
            }
         }

         // settings, threads and channels start at formats 30, 31 and 32, yet they come before
         // ranges, which is gated lower at 17.
         if (ver >= 30) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               PhoneEntry h = new PhoneEntry();
               h.readFields(stream);
               this.settings.add(h);
            }
         }

         if (ver >= 31) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               AccountInfo t = new AccountInfo();
               t.readAccount(stream);
               this.threads.add(t);
            }
         }

         if (ver >= 32) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               HistoryEntry c = new HistoryEntry();
               c.readEntry(stream);
               this.channels.add(c);
            }
         }

         if (ver >= 17) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               LabelPair r = new LabelPair();
               r.readFrom(stream);
               this.ranges.add(r);
            }
         }

         if (ver >= 24) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               ScheduleEntry e = new ScheduleEntry();
               e.readFrom(stream);
               this.favorites.add(e);
            }

            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               ScheduleEntry e = new ScheduleEntry();
               e.readFrom(stream);
               this.archivedFavorites.add(e);
            }
         }

         // This block ends with stamps, which needs format 30 as well, so a format 29 stream stops
         // after oldContacts.
         if (ver >= 21) {
            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               EventRecord e = new EventRecord();
               e.readFrom(stream);
               this.pendingTasks.add(e);
            }

            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               EventRecord e = new EventRecord();
               e.readFrom(stream);
               this.doneTasks.add(e);
            }

            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               DocumentMeta d = new DocumentMeta();
               d.readFrom(stream);
               this.oldLogs.add(d);
            }

            count = (Integer)stream.readObject();

            for(int i = 0; i < count; ++i) {
               Conversation c = new Conversation();
               c.readFields(stream);
               this.oldContacts.add(c);
            }

            if (ver >= 30) {
               count = (Integer)stream.readObject();

               for(int i = 0; i < count; ++i) {
                  StampRecord r = new StampRecord();
                  r.readFrom(stream);
                  this.stamps.add(r);
               }
            }
         }
      } catch (Exception ex) {
         // Any read or cast failure stops parsing at that point and sets the shared NasemsUtils flag.
         // Fields already read keep their new values, and the rest keep their defaults.
         NasemsUtils.readFailed = true;
      }

   }

   /**
    * Always writes format number 39 and every field. Each int and boolean is boxed so that
    * readState's Integer and Boolean casts succeed, and each list goes out as a size followed by
    * its elements. Unlike readState, any failure here is wrapped in a RuntimeException and thrown
    * to the caller, and whatever was already written stays in the stream.
    */
   public void writeState(ObjectOutputStream stream) {
      try {
         // The literal 39 is the only place the current format number appears. readState has no
         // gate above 38, so a format 39 stream takes every gated path.
         stream.writeObject(39);
         stream.writeObject(this.title);
         stream.writeObject(this.subtitle);
         stream.writeObject(this.name);
         stream.writeObject(this.createdAt);
         stream.writeObject(this.updatedAt);
         stream.writeObject(this.lastViewed);
         stream.writeObject(this.lastSent);
         stream.writeObject(this.lastReceived);
         stream.writeObject(this.lastRead);
         stream.writeObject(this.expiresAt);
         stream.writeObject(this.startDate);
         stream.writeObject(this.endDate);
         stream.writeObject(this.reminderDate);
         stream.writeObject(this.dueDate);
         stream.writeObject(this.closedAt);
         stream.writeObject(this.scheduledAt);
         stream.writeObject(this.shownAt);
         stream.writeObject(this.sentAt);
         stream.writeObject(this.syncedAt);
         stream.writeObject(this.active);
         stream.writeObject(this.notifyEnabled);
         stream.writeObject(this.muted);
         stream.writeObject(this.hidden);
         stream.writeObject(this.archived);
         stream.writeObject(this.starred);
         stream.writeObject(this.pinned);
         stream.writeObject(this.synced);
         // The stored version field goes out after the flags, where readState expects it from
         // format 33.
         stream.writeObject(this.version);
         stream.writeObject(this.code);
         stream.writeObject(this.group);
         stream.writeObject(this.token);
         // counts goes out as a single HashMap object through Java serialization, with its String
         // keys and Integer values inside it. A null map is written as null and read back as null.
         stream.writeObject(this.counts);
         // tags.size() autoboxes to an Integer, matching the count cast on the reading side.
         stream.writeObject(this.tags.size());
         for (String v : this.tags) {
            stream.writeObject(v);
         }

         stream.writeObject(this.primaryItems.size());
         for (ItemList l : this.primaryItems) {
            l.writeTo(stream);
         }

         stream.writeObject(this.secondaryItems.size());
         for (ItemList l : this.secondaryItems) {
            l.writeTo(stream);
         }

         stream.writeObject(this.alerts.size());
         for (Settings2 a : this.alerts) {
            a.writeTo(stream);
         }

         stream.writeObject(this.events.size());
         for (ListEntry e : this.events) {
            e.writeTo(stream);
         }

         stream.writeObject(this.rules.size());
         for (IndexedLabel r : this.rules) {
            r.writeTo(stream);
         }

         // Each element type writes through its own method, paired with the read method of the
         // same family used in readState, such as writeState with readState and writeFields with
         // readFields.
         stream.writeObject(this.slots.size());
         for (ImageState s : this.slots) {
            s.writeState(stream);
         }

         stream.writeObject(this.links.size());
         for (ThreadGroup g : this.links) {
            g.writeFields(stream);
         }

         stream.writeObject(this.notes.size());
         for (Checkpoint n : this.notes) {
            n.writeFields(stream);
         }

         stream.writeObject(this.marks.size());
         for (MessageItem r : this.marks) {
            r.writeFields(stream);
         }

         stream.writeObject(this.bookmarks.size());
         for (ThreadGroup g : this.bookmarks) {
            g.writeFields(stream);
         }

         stream.writeObject(this.entries.size());
         for (ScheduleData e : this.entries) {
            e.writeTo(stream);
         }

         stream.writeObject(this.profiles.size());
         for (SavedState p : this.profiles) {
            p.writeTo(stream);
         }

         stream.writeObject(this.tasks.size());
         for (EventRecord ev : this.tasks) {
            ev.writeTo(stream);
         }

         stream.writeObject(this.records.size());
         for (AlbumEntry a : this.records) {
            a.writeData(stream);
         }

         stream.writeObject(this.keywords.size());
         for (String k : this.keywords) {
            stream.writeObject(k);
         }

         stream.writeObject(this.reports.size());
         for (PhotoRecord r : this.reports) {
            r.writeFields(stream);
         }

         stream.writeObject(this.logs.size());
         for (DocumentMeta l : this.logs) {
            l.writeTo(stream);
         }

         stream.writeObject(this.contacts.size());
         for (Conversation c : this.contacts) {
            c.writeFields(stream);
         }

         stream.writeObject(this.messages.size());
         for (FilterRule m : this.messages) {
            m.writeFields(stream);
         }

         stream.writeObject(this.drafts.size());
         for (ScheduleData e : this.drafts) {
            e.writeTo(stream);
         }

         stream.writeObject(this.groups.size());
         for (PlaybackState gr : this.groups) {
            gr.writePlayback(stream);
         }

         stream.writeObject(this.settings.size());
         for (PhoneEntry h : this.settings) {
            h.writeFields(stream);
         }

         stream.writeObject(this.threads.size());
         for (AccountInfo t : this.threads) {
            t.writeAccount(stream);
         }

         stream.writeObject(this.channels.size());
         for (HistoryEntry ch : this.channels) {
            ch.writeEntry(stream);
         }

         stream.writeObject(this.ranges.size());
         for (LabelPair p2 : this.ranges) {
            p2.writeTo(stream);
         }

         stream.writeObject(this.favorites.size());
         for (ScheduleEntry en : this.favorites) {
            en.writeTo(stream);
         }

         stream.writeObject(this.archivedFavorites.size());
         for (ScheduleEntry en : this.archivedFavorites) {
            en.writeTo(stream);
         }

         stream.writeObject(this.pendingTasks.size());
         for (EventRecord ev : this.pendingTasks) {
            ev.writeTo(stream);
         }

         stream.writeObject(this.doneTasks.size());
         for (EventRecord ev : this.doneTasks) {
            ev.writeTo(stream);
         }

         stream.writeObject(this.oldLogs.size());
         for (DocumentMeta l : this.oldLogs) {
            l.writeTo(stream);
         }

         stream.writeObject(this.oldContacts.size());
         for (Conversation c : this.oldContacts) {
            c.writeFields(stream);
         }

         // stamps closes the stream; StampRecord.writeTo puts its own record number 0 before its
         // fields, which its readFrom consumes first.
         stream.writeObject(this.stamps.size());
         for (StampRecord st : this.stamps) {
            st.writeTo(stream);
         }
      } catch (Exception ex) {
         // Turning the checked failure into an unchecked one lets writeState declare no throws
         // clause. Callers see any stream failure as a RuntimeException whose cause is the
         // original exception.
         throw new RuntimeException(ex);
      }

   }
}
