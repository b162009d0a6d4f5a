/*
 * Holds one album folder and derives display data from it: its photos with matching previews and
 * size strings, its tags, and a parent id that links folders into a tree. Tree walks scan
 * NasemsUtils.selectedChild.records for entries whose parentId equals this id and recurse into
 * each match. selectedChild must therefore be set before the counting and unseen checks run; only
 * getLatestDate checks it for null. Photos, previews and sizes are index-aligned lists whose
 * getters return copies reversed together under the newest-first sort. readData and writeData
 * share a versioned, field-by-field object stream layout.
 */
package app.model;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import sms.nasems.NasemsUtils;

public class AlbumEntry {
	public String name;
	public List<String> photos = new ArrayList<String>();
	public List<String> previews = new ArrayList<String>();
	public List<String> tags = new ArrayList<String>();
	public List<String> sizes = new ArrayList<String>();

	public String path = "";
	public String id = "";
	public String thumbnail = "";
	public String description = "";
	public Date lastModified = null;
	public String parentId = "0";
	public boolean reversed = false;
	public String note = "";
	// the folder whose liked photos a "-999" favourites block shows; keys its expand state
	public String sourceFolderId = "";

	/**
	 * Photos come first, and the folder count is appended only when both counts are positive.
	 * Folders are listed alone only when there are no photos, and NasemsUtils.pickPluralForm picks
	 * one of three word forms by count. Example: counts (2, 0) give the folder-only phrase, while
	 * (0, 0) leave the summary blank and return the empty-folder text.
	 */
	public static String describeCounts(int subfolderCount, int photoCount) {
		String summary = "";
		if(photoCount > 0) {
			summary = photoCount + NasemsUtils.pickPluralForm(photoCount, " fotografie", " fotografie", " fotografií");
			if(subfolderCount > 0)
				summary += NasemsUtils.pickPluralForm(subfolderCount, " v ", " ve ", " v ") + subfolderCount + NasemsUtils.pickPluralForm(subfolderCount, " složce", " složkách", " složkách");
		}
		else if(subfolderCount > 0)
			summary += subfolderCount + NasemsUtils.pickPluralForm(subfolderCount, " složka", " složky", " složek");

		if(NasemsUtils.isBlank(summary))
			return "Složka je prázdná";

		return summary;
	}

	/**
	 * Returns a copy, so callers can reorder it freely. With photo order 0 (newest on top) the
	 * order is reversed unless reversed is set or the id is "-999". getSizes and getPreviews
	 * apply the same rule so that indexes stay aligned.
	 */
	public List<String> getPhotos() {
		List<String> listCopy = new ArrayList<String>(photos);
		if(NasemsUtils.photoSortOrder == 0)
			if(!reversed && !NasemsUtils.isSameNonEmptyText(id, "-999"))
				Collections.reverse(listCopy);
		return listCopy;
	}

	public List<String> getSizes() {
		List<String> listCopy = new ArrayList<String>(sizes);
		if(NasemsUtils.photoSortOrder == 0)
			if(!reversed && !NasemsUtils.isSameNonEmptyText(id, "-999"))
				Collections.reverse(listCopy);
		return listCopy;
	}

	public List<String> getPreviews() {
		List<String> listCopy = new ArrayList<String>(previews);
		if(NasemsUtils.photoSortOrder == 0)
			if(!reversed && !NasemsUtils.isSameNonEmptyText(id, "-999"))
				Collections.reverse(listCopy);
		return listCopy;
	}

	/**
	 * Returns the largest value parsed from the size strings; it stays 0 when the list is empty or
	 * no value is positive.
	 */
	public int maxSize() {
		int largest = 0;
		for(int i = 0; i < sizes.size(); i++) {
			int current = NasemsUtils.parseIntSafe(sizes.get(i));
			if(current > largest)
				largest = current;
		}
		return largest;
	}

	/**
	 * Counts every descendant folder, not just direct children, because each match adds 1 plus its
	 * own subtree. Example: one child that has two children of its own gives 3. The parent links
	 * must form a tree, since each match recurses.
	 */
	public int countSubfolders() {
		int total = 0;
		for(AlbumEntry folder : NasemsUtils.selectedChild.records)
			if(NasemsUtils.isSameNonEmptyText(folder.parentId, id)) {
				total++;
				total += folder.countSubfolders();
			}
		return total;
	}

	/**
	 * Counts direct children only, unlike countSubfolders.
	 */
	public int countChildren() {
		int childCount = 0;
		for(int i = 0; i < NasemsUtils.selectedChild.records.size(); i++) {
			AlbumEntry folder = NasemsUtils.selectedChild.records.get(i);
			if(NasemsUtils.isSameNonEmptyText(folder.parentId, id))
				childCount++;
		}
		return childCount;
	}

	/**
	 * Sums the photos of all descendants but not this entry's own; getSummary adds those
	 * separately.
	 */
	public int countPhotos() {
		int total = 0;
		for(AlbumEntry folder : NasemsUtils.selectedChild.records)
			if(NasemsUtils.isSameNonEmptyText(folder.parentId, id)) {
				total += folder.photos.size();
				total += folder.countPhotos();
			}
		return total;
	}

	/**
	 * Example: 4 own photos, a child with 3 and a grandchild with 2 give 9 photos in 2 folders.
	 */
	public String getSummary() {
		int totalPhotos = photos.size() + countPhotos();
		int subfolders = countSubfolders();
		return describeCounts(subfolders, totalPhotos);
	}

	/**
	 * Returns the newest date across this folder and all descendants. A null current value is
	 * replaced by the next descendant's date, even if that is null too. A null descendant date
	 * never replaces a non-null one.
	 */
	public Date getLatestDate() {
		Date latest = lastModified;

		if(NasemsUtils.selectedChild == null)
			return latest;

		for(AlbumEntry folder : NasemsUtils.selectedChild.records)
			if(NasemsUtils.isSameNonEmptyText(folder.parentId, id)) {
				Date folderDate = folder.getLatestDate();
				if(latest == null || folderDate != null && folderDate.after(latest))
					latest = folderDate;
			}

		return latest;
	}

	/**
	 * The read order must match writeData exactly. Fields newer than the stored version keep their
	 * defaults. Previews are read using the photo count, so the two lists always end up the same
	 * length. On any failure, reading stops with whatever was read so far, and readFailed is set.
	 */
	public void readData(ObjectInputStream stream) {
		try {
			// A version of 0 or below reads nothing further and leaves every field at its default.
			int version = (Integer)stream.readObject();
			if(version >= 1) {
				id = (String)stream.readObject();
				path = (String)stream.readObject();
				thumbnail = (String)stream.readObject();
				description = (String)stream.readObject();
				lastModified = (Date)stream.readObject();
				// The stored flag is read to keep the stream in step but is not used
				boolean savedReversedFlag = (Boolean)stream.readObject();

				if(version >= 2)
					parentId = (String)stream.readObject();

				// The lists are appended to, not cleared, so an entry that already holds photos
				// keeps them ahead of the ones read here.
				int photoCount = (Integer)stream.readObject();
				for(int i = 0; i < photoCount; i++)
					photos.add((String)stream.readObject());
				for(int i = 0; i < photoCount; i++)
					previews.add((String)stream.readObject());

				if(version >= 3) {
					int tagCount = (Integer)stream.readObject();
					for(int i = 0; i < tagCount; i++)
						tags.add((String)stream.readObject());
				}
				if(version >= 4) {
					int sizeCount = (Integer)stream.readObject();
					for(int i = 0; i < sizeCount; i++)
						sizes.add((String)stream.readObject());
				}
			}
		}
		catch(Exception e) {
			NasemsUtils.readFailed = true;
		}
	}

	/**
	 * Returns true if this folder's largest size exceeds the count recorded for its id in
	 * selectedChild.counts, if no count is recorded, or if any descendant is unseen. Example: a
	 * max size of 12 with 10 recorded gives true. A folder whose sizes are all 0 or unparsed
	 * depends only on its children.
	 */
	public boolean hasUnseen() {
		Integer viewedCount = NasemsUtils.selectedChild.counts.get(id);
		int currentSize = maxSize();
		if(currentSize > 0 && (viewedCount == null || viewedCount < currentSize))
			return true;
		for(AlbumEntry folder : NasemsUtils.selectedChild.records)
			if(folder.parentId != null && folder.parentId.equals(id))
				if(folder.hasUnseen())
					return true;
		return false;
	}

	/**
	 * Partial means a recorded count that is positive but below this size. With a size of "20", a
	 * count of 5 gives true, while 0, 20 or no count give false.
	 */
	public boolean isPartiallyViewed(String sizeInfo) {
		int fileSize = NasemsUtils.parseIntSafe(sizeInfo);
		Integer viewedCount = NasemsUtils.selectedChild.counts.get(id);
		return viewedCount != null && viewedCount > 0 && fileSize > 0 && viewedCount < fileSize;
	}

	/**
	 * Always writes version 4 so that readData takes every branch on read-back. Any write error is
	 * swallowed and ends the write at that point.
	 */
	public void writeData(ObjectOutputStream stream) {
		try {
			stream.writeObject(4);
			stream.writeObject(id);
			stream.writeObject(path);
			stream.writeObject(thumbnail);
			stream.writeObject(description);
			stream.writeObject(lastModified);
			// This slot is written as true whatever the reversed field holds.
			stream.writeObject(true);
			stream.writeObject(parentId);

			// Previews follow the photos with no count of their own, because readData reads as
			// many previews as there are photos.
			stream.writeObject(photos.size());
			for(String photo : photos)
				stream.writeObject(photo);
			for(String preview : previews)
				stream.writeObject(preview);

			stream.writeObject(tags.size());
			for(String tag : tags)
				stream.writeObject(tag);

			stream.writeObject(sizes.size());
			for(String size : sizes)
				stream.writeObject(size);
		}
		catch(Exception ignored) {}
	}
}
