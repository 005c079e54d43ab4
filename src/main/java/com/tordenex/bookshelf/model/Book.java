/*
 * Keeps the raw book JSON in one object and answers most getters from it, while status counters,
 * lists and parsed parts live in fields. loadFromJson merges new JSON into that object, so a
 * partial update changes only the keys it carries. Subscriptions, annotations, TOC entries and
 * quiz entries are parsed into lists, and the build methods turn them back into JSON for storage
 * or the service. The download-state setters call notifyChange, which sets Observable's changed
 * flag before notifying, so observers hear every change.
 */
package com.tordenex.bookshelf.model;

import com.taldatra.model.NamedValue;
import com.tordenex.common.AppConstants;
import com.tordenex.main.bookshelf.AssetData;
import com.tordenex.main.bookshelf.FeedItem;
import com.tordenex.reader.annotation.model.Annotation;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One book of the shelf, loaded from the service's or the database's book JSON. Observers get a
 * NamedValue for each change that notifyChange reports.
 */
public class Book extends Observable {

	/**
	 * data holds every key ever loaded. Getters built on opt methods return "", 0 or false for a
	 * missing key.
	 */
	private JSONObject data = new JSONObject();
	private String id = "";
	private String coverPath = "";
	private String lastReadLocation = "";
	private String oldVersion = "";
	private int readStatus = 0;
	/**
	 * detailPopulated is 1 once the book's detail has been fetched, which is what
	 * isDetailPopulated checks.
	 */
	private int detailPopulated = 0;
	private int saveSyncPopulated = 0;
	private int annotationStatus = 0;
	private int bookmarkStatus = 0;
	private int enrichmentStatus = 0;
	private int quizStatus = 0;
	private int downloadStatus = 0;
	private int downloadProgress = 0;
	private boolean downloadable = true;
	private boolean appearanceDirty = false;
	private boolean enrichmentShared = false;
	private JSONObject settings = new JSONObject();
	/**
	 * changedSpines and deletedSpines stay null until their setters are called.
	 */
	private JSONArray changedSpines;
	private JSONArray deletedSpines;
	private final ArrayList<BookItem> subscriptions = new ArrayList<BookItem>();
	private final ArrayList<JSONObject> tocEntries = new ArrayList<JSONObject>();
	private final ArrayList<JSONObject> quizEntries = new ArrayList<JSONObject>();
	private ArrayList<AssetData> enrichments = new ArrayList<AssetData>();
	private final ArrayList<Annotation> annotations = new ArrayList<Annotation>();
	private final ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();
	private final ArrayList<BookshelfGroup> groups = new ArrayList<BookshelfGroup>();

	/** Takes the fields that the JSON holds; the others keep their values. */
	public void loadFromJson(JSONObject json, boolean offline) {
		try {
			for (java.util.Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				// A later load overwrites keys it shares with earlier loads; keys it lacks keep
				// their values.
				data.put(key, json.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The current id stays when the merged data has none.
		id = data.optString("id", id);
		if (json.has("subscriptions")) {
			subscriptions.clear();
			JSONArray list = json.optJSONArray("subscriptions");
			if (list == null) {
				try {
					// Subscriptions may arrive as an array or as its text. Text that is not an
					// array gives an empty list, which still clears the old subscriptions.
					list = new JSONArray(json.optString("subscriptions"));
				} catch (JSONException e) {
					list = new JSONArray();
				}
			}
			for (int i = 0; i < list.length(); i++) {
				subscriptions.add(new BookItem(list.optJSONObject(i)));
			}
		}
		// This reads from json, not data, so the field changes only when this load carries the
		// key.
		if (json.has(AppConstants.LAST_READ_LOCATION)) {
			lastReadLocation = json.optString(AppConstants.LAST_READ_LOCATION);
		}
		if (json.has("oldVersion")) {
			oldVersion = json.optString("oldVersion");
		}
		// These read the merged data. Once any load has carried a key, each later load resets the
		// field to the last loaded value, even if a setter changed it in between.
		readStatus = data.optInt("bookReadStatus", readStatus);
		detailPopulated = data.optInt("isBookDetailPopulated", detailPopulated);
		saveSyncPopulated = data.optInt("isSaveSyncPopulated", saveSyncPopulated);
		if (json.has("downloadStatus")) {
			downloadStatus = json.optInt("downloadStatus");
		}
		appearanceDirty = data.optBoolean("updateEnrichmentForAppearance", appearanceDirty);
		if (json.has("settings")) {
			try {
				Object value = json.get("settings");
				// Settings may arrive as an object or as its JSON text; text that does not parse
				// gives an empty object.
				settings = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
			} catch (JSONException e) {
				settings = new JSONObject();
			}
		}
	}

	/** Sends NamedValue(name, value) to the observers. */
	public void notifyChange(String name, Object value) {
		setChanged();
		// setChanged is required because Observable's notifyObservers does nothing while the
		// changed flag is clear.
		notifyObservers(new NamedValue(name, value));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIsbn() {
		return data.optString("isbn");
	}

	public String getTitle() {
		return data.optString("title");
	}

	/** Null when the book has none. */
	public String getSubtitle() {
		// This tells a missing subtitle (null) apart from an empty one ("").
		return data.has("subtitle") ? data.optString("subtitle") : null;
	}

	public String getAuthor() {
		return data.optString("author");
	}

	public String getDescription() {
		return data.optString("description");
	}

	/** The book's own type ("eReader 1.0" for the older reader's books); empty otherwise. */
	public String getType() {
		return data.optString("type");
	}

	/** 2 for the older reader's books, 1 for a book whose package is downloaded, 0 for the others. */
	public int getBookType() {
		// Type "eReader 1.0" gives 2 whatever the download state; otherwise download status 1
		// gives 1 and any other status gives 0.
		if (getType().equals("eReader 1.0")) {
			return 2;
		}
		return downloadStatus == 1 ? 1 : 0;
	}

	public String getVersion() {
		return data.optString("version");
	}

	public void setOldVersion(String version) {
		oldVersion = version;
	}

	/** How much of a new version needs a new download, as the service sets it. */
	public int getUpdateLevel() {
		return data.optInt(AppConstants.UPDATE_REQUIRED_TYPE_KEY, 0);
	}

	/** The part of the version that changed since the download (1 major, 2 minor, 3 patch), or -1 for none. */
	public int getUpdateStatus() {
		// With no recorded old version, or one equal to the current version, nothing has changed.
		// Old "2.0" against current "2.1" instead reads updateRequiredOnType, which defaults to
		// -1.
		if (oldVersion.equals("") || oldVersion.equals(getVersion())) {
			return -1;
		}
		return data.optInt("updateRequiredOnType", -1);
	}

	public String getBookStatus() {
		return data.optString("bookStatus");
	}

	public String getRevokeMessage() {
		return data.optString("revokeMessage");
	}

	/** The package document's path inside the package. */
	public String getPath() {
		return data.optString("package_doc_path");
	}

	/** The address of the book's online content, without the package document's path. */
	public String getBaseUrl() {
		String url = data.optString("src_url");
		String path = getPath();
		// Trace: src_url "base/OPS/book.opf" with path "OPS/book.opf" gives "base/". When the path
		// is empty or not the tail, everything after the last slash is cut, so "base/x/y" gives
		// "base/x/" and text without a slash gives "".
		if (path.length() > 0 && url.endsWith(path)) {
			return url.substring(0, url.length() - path.length());
		}
		return url.substring(0, url.lastIndexOf('/') + 1);
	}

	public String getDownloadUrl() {
		return data.optString("download_url");
	}

	public String getCoverUrl() {
		return data.optString("cover");
	}

	/** The cover on disk once downloaded, else the cover's address. */
	public String getCoverImagePath() {
		// An empty coverPath means the cover has not been downloaded.
		return coverPath.equals("") ? getCoverUrl() : coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public String getEncryptedKey() {
		return data.optString("encryptionKey");
	}

	public String getTimestampJson() {
		return lastReadLocation;
	}

	public String getLastReadLocation() {
		return lastReadLocation;
	}

	public void setLastReadLocation(String lastReadLocation) {
		this.lastReadLocation = lastReadLocation;
	}

	public void setLastSyncTime(String time) {
		try {
			data.put("lastSyncTime", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPendingInvites(int invites) {
		try {
			data.put("pendingInvites", invites);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isDetailPopulated() {
		return detailPopulated == 1;
	}

	public void setDetailPopulated(int detailPopulated) {
		this.detailPopulated = detailPopulated;
	}

	public void setSaveSyncPopulated(int saveSyncPopulated) {
		this.saveSyncPopulated = saveSyncPopulated;
	}

	public void setAnnotationStatus(int status) {
		annotationStatus = status;
	}

	public void setBookmarkStatus(int status) {
		bookmarkStatus = status;
	}

	public void setEnrichmentStatus(int status) {
		enrichmentStatus = status;
	}

	public void setQuizStatus(int status) {
		quizStatus = status;
	}

	public int getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(int readStatus) {
		this.readStatus = readStatus;
	}

	/** -1, 0 or 4 not downloaded, 2 queued, 3 downloading, 1 downloaded. */
	public int getDownloadStatus() {
		return downloadStatus;
	}

	/** Sets the status and tells the observers downloadStatusChanged. */
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
		notifyChange("downloadStatusChanged", Integer.valueOf(downloadStatus));
	}

	public Integer getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
		// The notice carries the status, not the progress, so observers read the progress through
		// getDownloadProgress.
		notifyChange("downloadStatusChanged", Integer.valueOf(downloadStatus));
	}

	public Boolean isDownloadable() {
		return downloadable;
	}

	public void setDownloadable(boolean downloadable) {
		this.downloadable = downloadable;
	}

	/** 3 when no subscription of the book is active. */
	public int getAccessStatus() {
		// The first subscription whose status is not "expired" gives 1. A book with no
		// subscriptions at all also gives 3.
		for (BookItem subscription : subscriptions) {
			if (!subscription.getStatus().equals("expired")) {
				return 1;
			}
		}
		return 3;
	}

	public Boolean isSample() {
		return data.optBoolean("isSample", false);
	}

	public ArrayList<BookItem> getSubscriptions() {
		return subscriptions;
	}

	/** The subscription of that type, or null. */
	public BookItem getSubscription(String type) {
		// When types repeat, the first match wins.
		for (BookItem subscription : subscriptions) {
			if (subscription.getType().equals(type)) {
				return subscription;
			}
		}
		return null;
	}

	/**
	 * The subscriptions as JSON: all of them, or only the first when all is false; forSync keeps
	 * only the fields that the service reads.
	 */
	public JSONArray buildSubscriptions(boolean all, boolean forSync) {
		JSONArray list = new JSONArray();
		// The list is cut to the first subscription only when all is false and forSync is true.
		// With forSync false, every subscription is built whatever all says. For three
		// subscriptions, (false, true) gives 1 and (false, false) gives 3.
		for (int i = 0; i < subscriptions.size() && (all || i < 1 || !forSync); i++) {
			list.put(subscriptions.get(i).toJson(forSync));
		}
		return list;
	}

	public ArrayList<JSONObject> getTocEntries() {
		return tocEntries;
	}

	public void setTocJson(String json) {
		fill(tocEntries, json);
	}

	public ArrayList<JSONObject> getQuizEntries() {
		return quizEntries;
	}

	public void setQuizJson(String json) {
		fill(quizEntries, json);
	}

	private static void fill(ArrayList<JSONObject> entries, String json) {
		try {
			// Parsing comes before clearing, so invalid JSON leaves the old entries intact. A
			// non-object element partway through throws after the clear and leaves only the
			// entries before it.
			JSONArray array = new JSONArray(json);
			entries.clear();
			for (int i = 0; i < array.length(); i++) {
				entries.add(array.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<AssetData> getEnrichments() {
		return enrichments;
	}

	public void setEnrichments(ArrayList<AssetData> enrichments) {
		this.enrichments = enrichments;
	}

	public void setEnrichmentsJson(JSONArray json, String bookId, boolean shared) {
		// A new list replaces the old one, so lists held elsewhere are not changed; elements that
		// are not objects are skipped.
		enrichments = new ArrayList<AssetData>();
		enrichmentShared = shared;
		for (int i = 0; i < json.length(); i++) {
			JSONObject item = json.optJSONObject(i);
			if (item != null) {
				enrichments.add(new AssetData(item.toString()));
			}
		}
	}

	public boolean isEnrichmentShared() {
		return enrichmentShared;
	}

	public boolean isAppearanceDirty() {
		return appearanceDirty;
	}

	public void setAppearanceDirty(boolean appearanceDirty) {
		this.appearanceDirty = appearanceDirty;
	}

	/** The book's data for the reader: its fields, TOC, quizzes and location. */
	public String getSpineJson() {
		try {
			// data is copied through its text so the added keys never enter data itself. If that
			// fails, the bare data is returned without TOC, quizzes or location.
			JSONObject json = new JSONObject(data.toString());
			json.put("toc", new JSONArray(tocEntries));
			json.put("quizzes", new JSONArray(quizEntries));
			json.put(AppConstants.LAST_READ_LOCATION, lastReadLocation);
			json.put("settings", settings);
			return json.toString();
		} catch (JSONException e) {
			return data.toString();
		}
	}

	public JSONArray getChangedSpines() {
		return changedSpines;
	}

	public void setChangedSpines(JSONArray changedSpines) {
		this.changedSpines = changedSpines;
	}

	public JSONArray getDeletedSpines() {
		return deletedSpines;
	}

	public void setDeletedSpines(JSONArray deletedSpines) {
		this.deletedSpines = deletedSpines;
	}

	public JSONObject getSettings() {
		return settings;
	}

	public void applySettings(JSONObject settings) {
		this.settings = settings;
	}

	public ArrayList<Annotation> getAnnotations() {
		return annotations;
	}

	/** The bookmarks among the annotations. */
	public ArrayList<Annotation> getBookmarks() {
		ArrayList<Annotation> bookmarks = new ArrayList<Annotation>();
		for (Annotation annotation : annotations) {
			// Deleted bookmarks stay in annotations but are left out here.
			if (annotation.getType().equals("bookmark") && !annotation.isDeleted()) {
				bookmarks.add(annotation);
			}
		}
		return bookmarks;
	}

	/**
	 * Adds the annotation, or replaces the one with its id. Returns whether anything changed. An
	 * annotation that does not say whether it is dirty is a change made here, so it is dirty.
	 */
	public boolean updateAnnotationById(String json) {
		try {
			Annotation incoming = new Annotation(new JSONObject(json));
			// The JSON is parsed a second time only to check whether it carries isDirty.
			if (!new JSONObject(json).has("isDirty")) {
				incoming.setDirty(true);
			}
			for (int i = 0; i < annotations.size(); i++) {
				Annotation annotation = annotations.get(i);
				if (annotation.getId().equals(incoming.getId())) {
					// The two are compared through their toJson(false) text, so an identical
					// resend reports no change and keeps the existing object.
					if (annotation.toJson(false).toString().equals(incoming.toJson(false).toString())) {
						return false;
					}
					// Replacing in place keeps the annotation's position in the list.
					annotations.set(i, incoming);
					return true;
				}
			}
			annotations.add(incoming);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The annotations as JSON: all of them to store, or the ones not deleted to send. */
	public JSONArray buildBookmarks(boolean forSync) {
		JSONArray list = new JSONArray();
		for (Annotation annotation : annotations) {
			// Deleted annotations are kept when storing and dropped when sending.
			if (!forSync || !annotation.isDeleted()) {
				list.put(annotation.toJson(forSync));
			}
		}
		return list;
	}

	/** Replaces the annotations with the stored ones. */
	public void setBookmarksJson(String json) {
		// The list is cleared before parsing, so invalid JSON leaves no annotations at all, unlike
		// fill.
		annotations.clear();
		try {
			JSONArray list = new JSONArray(json);
			for (int i = 0; i < list.length(); i++) {
				annotations.add(new Annotation(list.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTpSubscriptionId() {
		return data.has("tpSubscriptionId") ? data.optString("tpSubscriptionId") : null;
	}

	public boolean isGlossaryDefined() {
		return data.optBoolean("glossaryDefined", false);
	}

	public Boolean getRequireCustomSelection() {
		return data.has("requireCustomSelection") ? data.optBoolean("requireCustomSelection") : null;
	}

	public boolean isEnrichmentSecured() {
		return data.optBoolean("isEnrichmentSecured", false);
	}

	/** The course the book is read in, when a group gives one. */
	public String getCourseName() {
		return data.optString("courseName");
	}

	public boolean isGroupSuppression() {
		return data.optBoolean("groupSuppression", false);
	}

	public ArrayList<FeedItem> getFeedItems() {
		return feedItems;
	}

	/** The book's chapters, from its contents. */
	public ArrayList<BookReference> getBooks() {
		ArrayList<BookReference> chapters = new ArrayList<BookReference>();
		for (JSONObject entry : tocEntries) {
			// A missing id or title becomes "".
			chapters.add(new BookReference(entry.optString("id"), entry.optString("title")));
		}
		return chapters;
	}

	public ArrayList<BookReference> getBookshelfBooks() {
		return getBooks();
	}

	/** This book as a short reference. */
	public BookReference getCurrentBook() {
		return new BookReference(id, getTitle());
	}

	/** The book that a link waits to open; none here. */
	public BookReference getPendingBook() {
		return null;
	}

	/** Whether the book's pages have a fixed layout; null when the book does not say. */
	public Boolean closeBook() {
		return data.has("fixedLayout") ? data.optBoolean("fixedLayout") : null;
	}

	/** Replaces the book's reading groups. */
	public void setGroups(ArrayList<BookshelfGroup> list) {
		groups.clear();
		// The entries are copied into the book's own list, so later changes to the argument do not
		// reach the book.
		groups.addAll(list);
	}

	/** The groups that the user owns. */
	public ArrayList<BookshelfGroup> getOwnedGroups() {
		ArrayList<BookshelfGroup> owned = new ArrayList<BookshelfGroup>();
		for (BookshelfGroup group : groups) {
			// The role "owner" splits the groups, so every group lands in exactly one of
			// getOwnedGroups and getJoinedGroups.
			if (group.getUserRole().equals("owner")) {
				owned.add(group);
			}
		}
		return owned;
	}

	/** The groups that the user is a member of or invited to. */
	public ArrayList<BookshelfGroup> getJoinedGroups() {
		ArrayList<BookshelfGroup> joined = new ArrayList<BookshelfGroup>();
		for (BookshelfGroup group : groups) {
			if (!group.getUserRole().equals("owner")) {
				joined.add(group);
			}
		}
		return joined;
	}
}
