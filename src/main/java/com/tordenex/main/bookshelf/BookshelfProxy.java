/*
 * Keeps the signed-in user's bookshelf in memory and in step with the local database and the
 * server. It holds a master list of Book objects, the user's memberships, and per-membership lists
 * (portal, library, organization, eReader 1.0); the UI receives these as the JSON object built by
 * buildLibraryJson. The proxy observes DataManager, ImageLoadNotifier and each Book it creates,
 * and update() routes each reply by event name to rebuild books or load detail, bookmarks,
 * memberships or cover paths. Server calls run in BackgroundTask subclasses: the HTTP call runs in
 * doInBackground, and onPostExecute forwards any "error" object to INITIALIZE_EXCEPTION_HANLDER or
 * writes through DataManager before updating memory. Many methods act on currentBook, so
 * selectBook or handleBookDetail has to set it first. Annotation and bookmark edits share the
 * annotationsEnabled flag, which is saved with the bookmarks as their dirty marker.
 */
package com.tordenex.main.bookshelf;

import android.os.AsyncTask;
import android.util.Log;

import com.taldatra.dialog.LoadingDialog;
import com.taldatra.model.NamedValue;
import com.taldatra.network.WebServiceClient;
import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.ImageLoadNotifier;
import com.taldatra.util.ImageLoaderHelper;
import com.taldatra.util.ReaderSettings;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.bookshelf.BackgroundTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.BookItem;
import com.tordenex.bookshelf.model.Membership;
import com.tordenex.common.AppConstants;
import com.tordenex.common.BookStorage;
import com.tordenex.download.proxy.DownloadProxy;
import com.tordenex.main.AppConfig;
import com.tordenex.main.SessionState;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.core.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the facade as a proxy; as an Observer it receives DataManager, ImageLoadNotifier
 * and Book events, and all of them land in update().
 */
public class BookshelfProxy extends Proxy implements Observer, IProxy {
	private DataManager database;
	private ImageLoadNotifier bookshelfObservable;
	/**
	 * Master list of every Book on the shelf. The per-membership lists are subsets rebuilt from it
	 * by groupBooksByType, and lookups by id or ISBN scan it linearly.
	 */
	private ArrayList<Book> books = new ArrayList<Book>();
	/**
	 * Set when book detail had to be decoded from storage (BOOKDETAIL_NO_DATA). It is reported in
	 * the next BOOKDETAIL_FETCHED notification and then cleared.
	 */
	private Boolean fetchedFromServer = false;
	/**
	 * Book the reader is on, set by selectBook or handleBookDetail. Most annotation, settings and
	 * read-status methods use it without a null check.
	 */
	private Book currentBook;
	/**
	 * Dirty marker for the current book's bookmarks. It is passed to database.saveBookmarks each
	 * time bookmarks are saved, and getBookmarksJson returns nothing while it is false.
	 */
	private Boolean annotationsEnabled =  false;
	/**
	 * Package reader opened by loadBookFiles. The private load methods read entries through it, so
	 * they only run after it has been opened.
	 */
	private ReaderSettings fileHelper;
	private BookStorage storage = null;
	private JSONObject cachedJson = null;
	/**
	 * Null until memberships are loaded or synced. groupBooksByType returns early while it is
	 * null, so the typed lists stay null as well.
	 */
	private ArrayList<Membership> memberships = null;
	/**
	 * Per-membership views filled by groupBooksByType and narrowed in place by applySearchFilter;
	 * each stays null until its membership type is first grouped.
	 */
	private ArrayList<Book> portalBooks = null;
	private ArrayList<Book> libraryBooks = null;
	private ArrayList<Book> organizationBooks = null;
	private ArrayList<Book> readerBooks = null;
	/**
	 * User model taken from USER_PROXY in loadBookshelf. Membership code reads its user id, so
	 * loadBookshelf has to run before memberships are synced or added.
	 */
	private UserModel userSession = null;

	/**
	 * Current search text; the empty string means no filtering.
	 */
	private String searchQuery = "";
	/**
	 * Set when the search is cleared, so the next processServerResponse regroups even if the
	 * server returned no books.
	 */
	private Boolean forceRefresh = false;

	/**
	 * Chooses which default memberships syncMemberships creates; set together with planNames
	 * through configure.
	 */
	private Boolean createDefaultMemberships = true;
	/**
	 * Plan names searched by substring in hasPlanName. configure must set them before
	 * syncMemberships runs with createDefaultMemberships true, because hasPlanName reads the
	 * array's length.
	 */
	private String[] planNames;
	
	/**
	 * Only storage and the facade are taken here; database and the image notifier are obtained
	 * later in onRegister.
	 */
	public BookshelfProxy(String name) {
		super(name);
		this.storage = BookStorage.getInstance();
		this.bookDataList = new ArrayList<JSONObject>();
		this.eventBus = ServiceLocator.getInstance();
	}

	/**
	 * Only stores the multiton key; the facade reference was already taken from ServiceLocator in
	 * the constructor.
	 */
	@Override
	public void initializeNotifier(String key) {
		this.multitonKey = key;
	}

	/**
	 * Index of the last entry in libraryBooks, which after grouping is the placeholder book with
	 * id "0".
	 */
	private int lastLibraryIndex = 0;
	/**
	 * Passed to every Book.loadFromJson call, so it affects Books built after it is set.
	 */
	private boolean offline = false;
	/**
	 * When true, a subscription found expired takes its book off the shelf, in updateSubscriptions
	 * and in checkSubscriptionExpiry.
	 */
	private boolean checkExpiry = false;
	/**
	 * Book ids of the active plan, filled by loadPlanData. When filterByPlan and planLoaded are
	 * both true, getBooksForMembership keeps only books whose id is in this list.
	 */
	private ArrayList<String> planBooks = new ArrayList<String>();
	private boolean filterByPlan = false;
	private boolean planLoaded = false;
	/**
	 * Plan id used by fetchPlanBooks. It persists between calls, so a request object without
	 * planId refetches the previous plan.
	 */
	private String planId = "";
	private String subjectName = "";
	/**
	 * When true, eReader 1.0 books in sync replies replace the whole local reader set instead of
	 * being merged one by one.
	 */
	private Boolean autoSync = false;
	/**
	 * Set after a successful full bookshelf fetch and reset in onRefreshComplete.
	 */
	private boolean dataFetched = false;
	/**
	 * When false, syncBookData skips the TOC fetch, and saveAnnotationChanges deletes annotations
	 * on changed spines instead of updating them.
	 */
	private boolean syncEnabled = true;
	/**
	 * Raw book rows last delivered with BOOKSHELF_DATA_FETCHED.
	 */
	private ArrayList<JSONObject> bookDataList;
	/**
	 * Facade used to look up the user and download proxies and to send the error notifications
	 * that carry an error and a message.
	 */
	private Facade eventBus;

	public void setOffline(boolean isOffline) {
		this.offline = isOffline;
	}

	/**
	 * Decides if expired subscriptions remove their books from the bookshelf
	 */
	public void setCheckExpiry(boolean flag) {
		this.checkExpiry = flag;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	/**
	 * Returns the live master list, not a copy, so changes made by callers affect the shelf.
	 */
	public ArrayList<Book> getBooks() {
		return this.books;
	}

	/**
	 * Serializes the typed lists as they are now, without regrouping.
	 */
	public JSONObject getLibraryJson() {
		return buildLibraryJson();
	}

	public ReaderSettings getFileHelper() {
		return fileHelper;
	}

	/**
	 * Reuses currentBook when its id already matches, otherwise looks the book up by id. The id
	 * and sample flag are published to SessionState, which setSettingFlag and removeBookmark read
	 * later. A book of type 1 also gets its TOC, enrichments and quizzes loaded from the local
	 * package.
	 */
	public void selectBook(String id) {
		if (currentBook == null || currentBook.getId().equals(id) == false) {
			currentBook = getBookById(id);
		}
		SessionState.currentBookId = currentBook.getId();
		SessionState.isSample = currentBook.isSample();
    	if (currentBook.getBookType() == 1) {
    		loadBookFiles(currentBook, "all", true);
    	}
	}

	public void handleBookDetail(Book book) {
		currentBook = book;
	}

	/**
	 * Applies only when the user model's role is "3". The chosen subscription of currentBook, the
	 * named type or the first one when the type is null or empty, maps INSTRUCTOR (any case) to
	 * session role "2" and every other role to "1".
	 */
	public void updateUserRole(String subscriptionType) {
		UserProxy userProxy = (UserProxy) this.eventBus.retrieveProxy("USER_PROXY");
		UserModel user = userProxy.getUserModel();
		String userRole = user.getRole();
		if (userRole.equals("3")) {
			BookItem subscription = null;
			String role = "";
			if (subscriptionType != null && subscriptionType.equals("") == false) {
				subscription = currentBook.getSubscription(subscriptionType);
			} else {
				ArrayList<BookItem> subscriptions = currentBook.getSubscriptions();
				subscription = subscriptions.get(0);
			}
			role = subscription.getRole();
			if (role.equalsIgnoreCase("INSTRUCTOR")) {
				SessionState.userRole = "2";
			} else {
				SessionState.userRole = "1";
			}
		}
	}

	/**
	 * Only books whose type is neither 1 nor 2 fetch the TOC from the server, and only on first
	 * load while they have no TOC entries. Every other path notifies TOC_DATA_FETCHED at once; the
	 * remote path sends it from fetchTocFromServer's callback.
	 */
	public void loadTableOfContents(Boolean firstLoad, boolean useReferer) {
		Book book = getCurrentBook();
		int bookType = book.getBookType();
		if (bookType != 2 && bookType != 1) {
			if (firstLoad == true && book.getTocEntries().size() < 1) {
				String url = buildTocUrl(book);
				fetchTocFromServer(url, book.getId(), useReferer);
			} else {
				sendNotification("TOC_DATA_FETCHED");
			}
		} else {
			sendNotification("TOC_DATA_FETCHED");
		}
	}

	/**
	 * Builds the TOC URL from the base URL and the folder part of the book path. A path with no
	 * slash puts TOCData.json directly under the base URL.
	 */
	protected String buildTocUrl(Book book) {
		String path = book.getPath();
		if (path.contains("/")) {
			int i = path.lastIndexOf('/');
			path = path.substring(0, i + 1);
		} else {
			// No folder part: the TOC lies beside the package document
			return book.getBaseUrl() + "TOCData.json";
		}
		// Example: path "OPS/content.opf" is cut to "OPS/" and becomes "OPS//TOCData.json", which
		// the replace below reduces to "OPS/TOCData.json".
		path = path + "/TOCData.json";
		path = path.replace("//", "/");
		
		return book.getBaseUrl() + path;
	}

	/**
	 * Downloads the TOC text off the main thread. At completion the book is looked up again by id,
	 * so a book removed in the meantime is skipped.
	 */
	private void fetchTocFromServer(final String tocUrl, final String id, final boolean useReferer) {
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return fetchUrlText(tocUrl, useReferer);
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.d("JSLogs", "fetchTOCDataFromServer");
				if (result != null && result.equals("") == false) {
					// Only an object reply is treated as a server error. TOC data is a JSON array,
					// so parsing it as an object throws, and the catch block is where the text
					// gets stored on the book that it was asked for.
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("error") == true) {
							String error = jsonObject.optString("error");
							String message = jsonObject.optString("message");
							eventBus.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
						}
					} catch (JSONException e) {
						Book book = getBookById(id);
						if (book != null) {
							book.setTocJson(result);
						}
					}
				}
				// Sent on every outcome, including an empty reply or an error, so listeners
				// waiting for the TOC are always released.
				BookshelfProxy.this.sendNotification("TOC_DATA_FETCHED");
			}
		}.execute();
	}

	public Book getCurrentBook() {
		return currentBook;
	}

	/**
	 * Reads the whole body line by line and joins the lines with no separators, so line breaks are
	 * lost. An IOException, including an HTTP error status raised by getInputStream, is logged and
	 * yields the empty string.
	 */
	protected String fetchUrlText(String url, boolean useReferer) {
		String response = "";
		try {
		    URL website = new URL(url);
		    HttpURLConnection connection = (HttpURLConnection) website.openConnection();
		    connection.setRequestMethod("GET");
		    connection.setRequestProperty("Content-Type", "application/json");
			if (useReferer) {
				connection.setRequestProperty(AppConstants.REFERER_HEADER, "http://referer.example/");
			}
		    StringBuffer sb = new StringBuffer();
		    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    String input = null;
		    while ((input = in.readLine()) != null) {
		        sb.append(input);
		    }
		    response = sb.toString();
		    in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Matches the id ignoring case, by a linear scan; returns null when nothing matches.
	 */
	public Book getBookById(String id) {
		Book book = null;
		int size = books.size();
		for (int i = 0; i < size; i++) {			
			book = books.get(i);
			if (book.getId().equalsIgnoreCase(id) == true) {
				return book;
			}
		}
		return null;
	}

	/**
	 * Matches the argument against each book's ISBN, ignoring case; returns null when none
	 * matches.
	 */
	public Book getBookByPath(String path) {
		Book book = null;
		int size = books.size();
		for (int i = 0; i < size; i++) {			
			book = books.get(i);
			if (book.getIsbn().equalsIgnoreCase(path) == true) {
				return book;
			}
		}
		return null;
	}

	/**
	 * Clears the in-memory TOC, enrichments and quizzes. Stored enrichments and asset downloads
	 * are keyed by ISBN, so they are deleted only if no other book row shares that ISBN.
	 */
	public void resetBookFiles(String id) {
		Book book = getBookById(id);
		book.getTocEntries().clear();
		book.getEnrichments().clear();
		book.getQuizEntries().clear();
		if (!database.hasOtherBookWithIsbn(book.getIsbn(), id)) {
			database.deleteEnrichments(book.getIsbn());
			database.deleteAssetDownloads(book.getIsbn());
		}
	}

	/**
	 * Does nothing when all three collections are already filled or the package file is missing.
	 * Otherwise it opens a new fileHelper with a key decoded from the book's encrypted key, or an
	 * empty key when there is none. Scope "all" loads enrichments and quizzes as well as the TOC.
	 */
	public void loadBookFiles(Book book, String scope, Boolean refreshToc) {
		if (book.getTocEntries().size() < 1 || book.getEnrichments().size() < 1 || book.getQuizEntries().size() < 1) {
			String packagePath = storage.getPackagePath(book.getIsbn());
			if (new File(packagePath).exists() == false) {
				return;
			}
			fileHelper = new ReaderSettings();
			String encryptedKey = book.getEncryptedKey();
			String key = "";
			if (encryptedKey != null && encryptedKey.equals("") == false) {
				key = ConnectivityHelper.decodeWithKey(encryptedKey, AppConstants.CONTENT_KEY);
			}
			fileHelper.open(packagePath, key);
			if (fileHelper.isOpen()) {
				loadToc(book, refreshToc);
				if (scope.equals("all")) {
					loadEnrichments(book);
					loadQuizzes(book);
				}
			}
		}
	}

	/**
	 * Prefers TOCDataRange.json and falls back to TOCData.json when the range entry reads empty.
	 * An empty result leaves the existing TOC untouched; refresh forces a reread even when entries
	 * exist.
	 */
	private void loadToc(Book book, Boolean refresh) {
		if (book.getTocEntries().size() < 1 || refresh) {
			String rangePath = resolveResourcePath("TOCDataRange.json", book);
			String tocJson = fileHelper.readEntry(rangePath);
			if (tocJson.equals("")) {
				String tocPath = resolveResourcePath("TOCData.json", book);
				tocJson = fileHelper.readEntry(tocPath);
			}
			if (tocJson.equals("") == false) {
				book.setTocJson(tocJson);
			}
		}
	}

	/**
	 * Reads quizzes only while the book has none; an empty entry leaves the book's quizzes
	 * unchanged.
	 */
	private void loadQuizzes(Book book) {
		if (book.getQuizEntries().size() < 1) {
			String quizPath = resolveResourcePath("quizs.json", book);
			String quizJson = fileHelper.readEntry(quizPath);
			if (quizJson.equals("") == false) {
				book.setQuizJson(quizJson);
			}
		}
	}

	/**
	 * Tries three sources in order: enrichments already loaded on another book with the same ISBN,
	 * then rows cached in the database, then enrichments.json from the package. Package data is
	 * parsed, saved to the database for later loads, and set on the book.
	 */
	private void loadEnrichments(Book book) {
		boolean shared = book.isEnrichmentShared();
		if (book.getEnrichments().size() < 1) {
			ArrayList<AssetData> sharedEnrichments = findSharedEnrichments(book.getIsbn());
			if (sharedEnrichments != null) {
				book.setEnrichments(sharedEnrichments);
			} else {
				JSONArray enrichments = database.getEnrichments(book.getIsbn());
				String enrichmentsPath = resolveResourcePath("enrichments.json", book);
				if (enrichments != null && enrichments.length() > 0) {
					// For an appearance-dirty book, appearance values from the package are copied
					// onto the stored rows. The flag is cleared in both the database and the Book,
					// and the rows are reread so the book receives the updated values.
					if (book.isAppearanceDirty()) {
						updateAppearances(enrichmentsPath);
						database.clearAppearanceFlag(book.getId());
						book.setAppearanceDirty(false);
						enrichments = database.getEnrichments(book.getIsbn());
					}
					book.setEnrichmentsJson(enrichments, book.getId(), shared);
				} else {
					String enrichmentsJson = fileHelper.readEntry(enrichmentsPath);
					if (enrichmentsJson.equals("") == false) {
						try {
							JSONArray jsonArray = new JSONArray(enrichmentsJson);
							database.saveEnrichments(jsonArray, book.getIsbn(), book.getId(), shared);
							book.setEnrichmentsJson(jsonArray, book.getId(), shared);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Writes only entries with a non-empty appearance, each as a one-key JSON object stored
	 * against the entry's id. A parse error stops the remaining entries.
	 */
	private void updateAppearances(String enrichmentsPath) {
		String enrichmentsJson = fileHelper.readEntry(enrichmentsPath);
		if (enrichmentsJson.equals("") == false) {
			try {
				JSONArray jsonArray = new JSONArray(enrichmentsJson);
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject enrichment = jsonArray.getJSONObject(i);
					String appearance = enrichment.optString("appearance", "");
					if (appearance.length() > 0) {
						JSONObject json = new JSONObject();
						json.put("appearance", appearance);
						database.updateEnrichmentExtraParams(json, enrichment.optString("id"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Reuses the enrichments already loaded for another book with the same ISBN
	private ArrayList<AssetData> findSharedEnrichments(String isbn) {
		// Needs more than one book row with this ISBN. The first listed book with a non-empty list
		// wins, which may be the requesting book itself.
		ArrayList<String> bookIds = database.findBookIdsByIsbn(isbn);
		int size = bookIds.size();
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				ArrayList<AssetData> enrichments = getBookById(bookIds.get(i)).getEnrichments();
				if (enrichments.size() > 0) {
					return enrichments;
				}
			}
		}
		return null;
	}

	/**
	 * Reparses each enrichment's stored JSON string into the array; entries that fail to parse are
	 * logged and left out.
	 */
	public String getEnrichmentsJson() {
		JSONArray jsonArray = new JSONArray();
		Book book = getCurrentBook();
		int size = 0;
		ArrayList<AssetData> enrichments = book.getEnrichments();
		size = enrichments.size();
		for (int i = 0; i < size; i++) {
			AssetData item = enrichments.get(i);
			try {
				JSONObject json = new JSONObject(item.getJson());
				jsonArray.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray.toString();
	}
	
	/**
	 * Turns a resource name into a package-relative path beside the book's package document: a
	 * leading slash is dropped, then only the folder part is kept. Example: "/OPS/book.opf" with
	 * "quizs.json" gives "OPS/quizs.json", while "book.opf" gives just "quizs.json".
	 */
	public String resolveResourcePath(String ref, Book book) {
		String path = book.getPath();
		if (path.indexOf("/") == 0) {
			path = path.substring(1, path.length());
		}
		if (path.contains("/")) {
			int i = path.lastIndexOf('/');
			path = path.substring(0, i + 1);
			path = path + ref;
		} else {
			path = ref;
		}
		return path;
	}
	
	/**
	 * Does nothing when the status is unchanged. Otherwise it updates the Book, stores the value
	 * in its library row, and notifies the book's observers with READ_STATUS_CHANGED.
	 */
	public void setReadStatus(int newStatus) {
		if (currentBook.getReadStatus() != newStatus) {
			currentBook.setReadStatus(newStatus);
			JSONObject json = new JSONObject();
			try {
				json.put("bookReadStatus", newStatus);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			database.updateLibraryField(currentBook.getId(), "bookReadStatus", json);
			currentBook.notifyChange("READ_STATUS_CHANGED", newStatus);
		}
	}

	/**
	 * Runs when the facade registers the proxy. database and the image notifier are only set from
	 * here on, so database-backed methods must not be called before registration.
	 */
	@Override
	public void onRegister() {
		super.onRegister();
		database = DataManager.getInstance();
		this.bookshelfObservable = ImageLoadNotifier.getInstance();
		if (this.bookshelfObservable != null) {
			this.bookshelfObservable.addObserver(this);
		}
	}
	
    /**
     * On the first call with an empty shelf, the proxy subscribes to the database and asks it for
     * memberships and bookshelf rows, which come back through update(). Later calls only ask for a
     * network check.
     */
    public void loadBookshelf() {
    	UserProxy userProxy = (UserProxy) eventBus.retrieveProxy("USER_PROXY");
    	userSession = userProxy.getUserModel();
    	if (books.isEmpty() == true) {
    		database.addObserver(this);
    		String uId = userSession.getUserId();
    		database.fetchMemberships(uId);
    		database.fetchBookshelf(autoSync);
    	} else {
    		sendNotification("checkNetworkStatusForBookshelfUpdate");
    	}
	}

	/**
	 * The plan id is read from param on the background thread and kept in planId. On success the
	 * returned listOfBooks is copied into param, loaded into planBooks, and sent on with
	 * populateSharedPrefernce.
	 */
	public void fetchPlanBooks(final JSONObject param) {
    	new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				WebServiceClient clientObj = new WebServiceClient();
				if(param.has("planId")) {
					planId = param.optString("planId");
				}
				return clientObj.get(ApiUrls.getPlanUrlPrefix() + planId);
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(result != null && result.equals("") == false) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONArray plans = null;
						if (jsonObject.has("error") == true) {
							int error = jsonObject.getInt("error");
							String message = jsonObject.optString("message");
							eventBus.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
						} else {
							if(jsonObject.has("listOfBooks")) {
								plans = jsonObject.getJSONArray("listOfBooks");
								param.put("listOfBooks", plans);
							}
							loadPlanData(param);
							BookshelfProxy.this.sendNotification("populateSharedPrefernce", param);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	public void setMembershipData(JSONObject paramObject) {
		loadPlanData(paramObject);
	}

	/**
	 * Rebuilds planBooks from listOfBooks, storing each entry as a string, and takes planId and
	 * subjectName. If listOfBooks is missing, getJSONArray throws after planBooks was cleared, so
	 * the list stays empty.
	 */
	private void loadPlanData(JSONObject paramObject) {
		try {
			if(this.planBooks.isEmpty() == false) {
				this.planBooks.clear();
			}
			if(paramObject != null && paramObject.equals("") == false) {
				JSONArray subscriptions = paramObject.getJSONArray("listOfBooks");
				for (int i = 0; i < subscriptions.length(); i++) {
					this.planBooks.add(subscriptions.get(i).toString());
				}
				this.planId = paramObject.optString("planId");
				this.subjectName = paramObject.optString("subjectName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public void configure(Boolean createDefaults, String[] planNames) {
		this.createDefaultMemberships = createDefaults;
		this.planNames = planNames;
	}
    
    /**
     * On success the local shelf is posted to the server, and that task's callback releases the
     * swipe-refresh listener. On failure, statuses are recomputed locally from expiry dates and
     * the listener is released at once.
     */
    public void onRefreshComplete(Boolean success, Boolean isManualRefresh) {
		if (success == true) {
			syncBookshelfToServer(isManualRefresh);
		} else {
			updateSubscriptions();
			sendNotification("removeSwipeRefreshListener");
		}
		dataFetched = false;
	}

	/**
	 * Recomputes the status of each subscription not yet expired: an empty expiry means active,
	 * and an "isLesser" comparison with now means expired. The book's subscriptions are written
	 * back, and memberships are handled the same way. Ends with UPDATED_BOOKSHELF carrying the
	 * current lists, which this method does not regroup.
	 */
	@SuppressWarnings("deprecation")
	private void updateSubscriptions() {
		ConnectivityHelper connHelper = ConnectivityHelper.getInstance();
		int size = 0;
		for (int i = 0; i < books.size(); i++) {
			Book book = books.get(i);
			ArrayList<BookItem> subscriptions = book.getSubscriptions();
			String id = book.getId();
			for (int j = 0; j < subscriptions.size(); j++) {
				BookItem subscription = subscriptions.get(j);
				String status = subscription.getStatus();
				Boolean expired = status.equals("expired");
				// With checkExpiry on, a subscription already marked expired takes the book off
				// the shelf. With updateBookshelf true, removeBook regroups but sends no
				// notification of its own.
				if (checkExpiry == true && expired == true) {
					removeBook(id, false, true);
				} else if(expired == false){
					String expiryDate = subscription.getExpiry();
					Long expiry = 0L;
					String expired2 = "";
					if (expiryDate == null || expiryDate.equals("") == true) {
						subscription.setStatus("active");
					} else {
						expiry = connHelper.parseDateMillis(expiryDate);
						expired2 = connHelper.compareWithNow(expiry);
						if (expired2.equals("isLesser") == true) {
							subscription.setStatus("expired");
						} else {
							subscription.setStatus("active");
						}
					}
					JSONArray subscriptionsJson = book.buildSubscriptions(false, false);
					JSONObject json = new JSONObject();
					try {
						json.put("subscriptions", subscriptionsJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					database.updateLibraryField(book.getId(), "subscriptions", json);
					if (checkExpiry == true && expired == true) {
						removeBook(id, false, true);
					}
				}
			}
		}
		if (memberships == null) {
			return;
		}
		size = memberships.size();
		for (int i = 0; i < size; i++) {
			Membership membership = memberships.get(i);
			String status = membership.getStatus();
			Boolean expired = status.equals("expired");
			String expiryDate = membership.getExpiry();
			// Memberships made by addDefaultMembership carry expiry "-1", so they are never
			// re-evaluated or rewritten here.
			if (expired == false && expiryDate.equals("-1") == false) {
				Long expiry = connHelper.parseDateMillis(expiryDate);
				String expired2 = connHelper.compareWithNow(expiry);
				if (expired2.equals("isLesser") == true) {
					membership.setStatus("expired");
				} else {
					membership.setStatus("active");
				}
				JSONObject json = membership.toJson();
				database.upsertMembership(json, "update");
			} else {
				continue;
			}
		}
		sendNotification("UPDATED_BOOKSHELF", buildLibraryJson());
	}

	/**
	 * Subscribes to the database and records a download row for currentBook's id and ISBN.
	 */
	public void registerBookData() {
    	database.addObserver(this);
    	database.insertDownload(currentBook.getId(), currentBook.getIsbn());
    }

    /**
     * All observed events arrive as a NamedValue: its title picks the branch, and the type of its
     * value depends on that branch. Several branches unsubscribe from the database, so each
     * database request that expects a reply subscribes again first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
    	NamedValue nv = (NamedValue) data;
    	String eventName = nv.title;
    	// No stored bookshelf yet: the proxy asks for a server fetch and passes on whether the
    	// splash screen should be filled.
    	if (eventName.equals("BOOKSHELF_NO_DATA")) {
    		database.removeObserver(this);
    		Boolean populateSplashScreen = (Boolean) nv.value;
    		sendNotification("fetchBookshelfData", populateSplashScreen);
    	} else if (eventName.equals("BOOKSHELF_DATA_FETCHED")) {
    		// The loading dialog may already be gone; any failure in dismissing it is only logged.
    		try {
    			LoadingDialog.getInstance().dismissSafely();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		bookDataList = (ArrayList<JSONObject>) nv.value;
    		// Rebuilds every Book from the rows. If memberships never loaded but books exist,
    		// default memberships are created so grouping has types to group by.
    		books = createBooks(bookDataList);
    		if (memberships == null && books.size() > 0) {
    			syncMemberships(null);
    		}
    		groupBooksByType();
    		updateLastLibraryIndex();
			sendNotification("BOOKSHELF_DATA_FETCHED", buildLibraryJson());
			sendNotification("checkNetworkStatusForBookshelfUpdate");
    	} else if (eventName.equals("BOOKDETAIL_NO_DATA")) {
    		database.removeObserver(this);
    		loadBookDetailFromDb();
    		fetchedFromServer = true;
    	} else if (eventName.equals("BOOKDETAIL_DATA_FETCHED")) {
    		database.removeObserver(this);
    		applyBookValue(nv);
    		JSONObject json = new JSONObject();
			try {
				json.put("fetchedFromServer", fetchedFromServer);
				json.put("booksList", books);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sendNotification("BOOKDETAIL_FETCHED", json.toString());
			fetchedFromServer = false;
		} else if (nv.title.equals("BOOKMARKS_FETCHED")) {
			database.removeObserver(this);
			JSONObject jsonObject = (JSONObject) nv.value;
			JSONArray bookmarks = null;
			try {
				// The stored isDirty value becomes the annotationsEnabled flag; a missing
				// bookmarksData yields an empty array.
				if (jsonObject.has("isDirty") == true) {
					Boolean isDirty = jsonObject.getBoolean("isDirty");
					setAnnotationsEnabled(isDirty);
				}
				if (jsonObject.has("bookmarksData") == true) {
					bookmarks = jsonObject.getJSONArray("bookmarksData");
				} else {
					bookmarks = new JSONArray();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (currentBook != null) {
				currentBook.setBookmarksJson(bookmarks.toString());
			}
			sendNotification("BOOKMARKS_FETCHED", bookmarks.toString());
		} else if (eventName.equals("MEMBERSHIP_INFO_FETCHED")) {
			// This local variable hides the field; loadMemberships replaces the field with a new
			// list built from this array.
			String responseStr = (String) nv.value;	
			JSONArray memberships = null;
			try {
				memberships = new JSONArray(responseStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			loadMemberships(memberships);
		} else if (eventName.equals("successLoadingCoverImage")) {
			String filename = (String) nv.value;
			applyCoverImage(filename);
		} else if (eventName.equals("successLoadingCoverImageForRedeem")) {
			String filename = (String) nv.value;
			Book book = getCurrentBook();
			applyRedeemCover(filename, book);
		} else if (eventName.equals("failedToLoadFile")) {
			String value = (String) nv.value;
			sendNotification("FAILED_LOADING_COVER", value);
			Log.i("eventName", "FAILED_TO_LOAD_FILE");
		}
    }

    /**
     * Takes the last path segment and cuts it at FILE_SUFFIX to get the book id. For a path ending
     * in "/123" followed by the suffix, the id is "123". The cover is set only if a book with that
     * id is on the shelf.
     */
    private void applyCoverImage(String filename) {
    	String[] parts = filename.split(File.separator);
    	int index = parts.length - 1;
    	String name = parts[index];
    	parts = name.split(AppConstants.FILE_SUFFIX);
    	name = parts[0];
		Book book = getBookById(name);
		if (filename != null && book != null) {
			book.setCoverPath(filename);
			book.notifyChange("coverImageDownloaded", null);
		}
	}
    
    /**
     * Sets the cover on the given book, which update() passes as currentBook, without looking it
     * up by id.
     */
    private void applyRedeemCover(String filename, Book book) {
    	String[] parts = filename.split(File.separator);
    	int index = parts.length - 1;
    	String name = parts[index];
    	parts = name.split(AppConstants.FILE_SUFFIX);
    	name = parts[0];
		if (filename != null) {
			book.setCoverPath(filename);
			book.notifyChange("coverImageDownloaded", null);
		}
	}

	/**
	 * Posts an empty books array, plus the subscription filter when it is enabled, to the sync URL
	 * while a loading dialog is shown. A reply without an error sets dataFetched and goes to
	 * applyBookshelfResponse.
	 */
	public void fetchBookshelfFromServer(Boolean isManualRefresh) {
		new BackgroundTask<Void, Void, String>() {
			private JSONArray memberships = null;
			private JSONObject param = null;
			private LoadingDialog loadingDialog = LoadingDialog.getInstance();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingDialog.showMessage("Loading...", "", false);
			}

			@Override
			protected String doInBackground(Void... params) {
				WebServiceClient clientObj = new WebServiceClient();
				JSONObject requestJson = new JSONObject();
				try {
					requestJson.put("books", new JSONArray());
					addSubscriptionFilter(requestJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return clientObj.post(ApiUrls.getSyncUrl(), requestJson.toString(), null);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				loadingDialog.dismissSafely();
				if (result != null && result.equals("") == false) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("error") == true) {
							String error = jsonObject.optString("error");
							String message = jsonObject.optString("message");
							eventBus.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
						} else {
							dataFetched = true;
							applyBookshelfResponse(jsonObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	/**
	 * Memberships are synced before the books are saved, so the grouping that follows
	 * BOOKSHELF_DATA_FETCHED finds them. The proxy subscribes to the database before the save, and
	 * with autoSync the stored eReader 1.0 rows are cleared first.
	 */
	private void applyBookshelfResponse(JSONObject response) {
		JSONArray bookList = response.optJSONArray("books");
		syncMemberships(response.optJSONArray("membership"));
		database.addObserver(this);
		if (autoSync) {
			database.clearOp1Library();
		}
		database.saveBookshelf(bookList, autoSync, createOrganizationSubscription());
	}

	/**
	 * Builds a one-element array with a fixed, active organization subscription that has an empty
	 * id. It is passed to saveBookshelf and attached to each eReader 1.0 book in
	 * replaceReaderBooks.
	 */
	private JSONArray createOrganizationSubscription() {
		JSONArray subscriptions = new JSONArray();
		JSONObject subscription = new JSONObject();
		try {
			subscription.put("type", "organization");
			subscription.put("id", "");
			subscription.put("status", "active");
			subscription.put("expiry", "Sat Nov 09 2115 23:59:00.000 IST");
			subscription.put("startDate", "Fri Nov 13 2015 00:01:00.000 IST");
		} catch (Exception e) {
			e.printStackTrace();
		}
		subscriptions.put(subscription);
		return subscriptions;
	}

	/**
	 * Used by the sync-reply path; it hands the membership array to syncMemberships unchanged.
	 */
	private void saveMemberships(JSONArray membershipJson) {
		syncMemberships(membershipJson);
	}

	/**
	 * With createDefaultMemberships on, missing portal and library memberships are added when a
	 * configured plan name contains that word, and a missing eReader 1.0 membership is always
	 * added. With it off and a null or empty server list, only an organization membership is
	 * ensured. Each server entry then updates the in-memory membership of the same type, or is
	 * inserted as a new one.
	 */
	private void syncMemberships(JSONArray membershipJson) {
		if (createDefaultMemberships) {
			if (getMembership("portal") == null && hasPlanName("portal")) {
				addDefaultMembership("portal", "-1", "active");
			}
			if (getMembership("library") == null && hasPlanName("library")) {
				addDefaultMembership("library", "-1", "active");
			}
			if (getMembership("eReader 1.0") == null) {
				addDefaultMembership("eReader 1.0", "-1", "active");
			}
		} else if (membershipJson == null || membershipJson.length() <= 0) {
			if (getMembership("organization") == null) {
				addDefaultMembership("organization", "-1", "active");
			}
			return;
		}
		if (membershipJson == null) {
			return;
		}
		try {
			for (int i = 0; i < membershipJson.length(); i++) {
				JSONObject json = (JSONObject) membershipJson.get(i);
				Membership membership = getMembership((String) json.get("type"));
				json.put("userId", userSession.getUserId());
				// Server entries without the sync flag are marked true; a value the server sent is
				// kept.
				if (json.has(AppConstants.MEMBERSHIP_SYNC_FLAG) == false) {
					json.put(AppConstants.MEMBERSHIP_SYNC_FLAG, true);
				}
				if (membership != null) {
					database.upsertMembership(json, "update");
					membership.loadFromJson(json);
				} else {
					database.upsertMembership(json, "insert");
					addMembershipItem(json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a substring test, so "library" matches any plan name that contains that word.
	 */
	private boolean hasPlanName(String type) {
		for (int i = 0; i < planNames.length; i++) {
			if (planNames[i].contains(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts the membership into the database and adds it in memory. Callers pass expiry "-1",
	 * which updateSubscriptions skips.
	 */
	private void addDefaultMembership(String type, String expiry, String status) {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("expiry", expiry);
			json.put("userId", userSession.getUserId());
			json.put("status", status);
			json.put(AppConstants.MEMBERSHIP_SYNC_FLAG, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		database.upsertMembership(json, "insert");
		addMembershipItem(json);
	}

	/**
	 * Reads currentBook's stored detail on the thread-pool executor, trying the current decoding
	 * first and the legacy one on any failure. Parsed detail is written to the database while the
	 * proxy observes it. If neither decoding parses, the book is marked detail- and
	 * save-sync-populated, its read status is reset to the default, and a download row is
	 * registered.
	 */
	private void loadBookDetailFromDb() {
		new BackgroundTask<Void, Void, Void>() {
			private JSONObject detailJson = null;

			@Override
			protected Void doInBackground(Void... params) {
				String encoded = storage.readBookDetail(currentBook.getId());
				try {
					String decoded = ConnectivityHelper.getInstance().decode(encoded);
					detailJson = new JSONObject(decoded);
				} catch (Exception e) {
					String decoded = ConnectivityHelper.getInstance().decodeLegacy(encoded);
					try {
						detailJson = new JSONObject(decoded);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (detailJson != null) {
					database.addObserver(BookshelfProxy.this);
					database.updateBookDetail(detailJson, currentBook.getId());
				} else {
					setBookPopulated(SessionState.currentBookId, 1, 1);
					setReadStatus(AppConstants.DEFAULT_READ_STATUS.intValue());
					registerBookData();
				}
				super.onPostExecute(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Rows without subscriptions get the default organization subscription before parsing, so
	 * every Book has at least one subscription to group by. Each new Book reports its changes to
	 * this proxy.
	 */
	private ArrayList<Book> createBooks(ArrayList<JSONObject> bookJsonList) {
		ArrayList<Book> bookList = new ArrayList<Book>();
		for (int i = 0; i < bookJsonList.size(); i++) {
			JSONObject bookJson = bookJsonList.get(i);
			Book book = new Book();
			if (bookJson.has("subscriptions") == false) {
				try {
					bookJson.put("subscriptions", createDefaultSubscriptions());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			book.loadFromJson(bookJson, offline);
			bookList.add(book);
			book.addObserver(this);
		}
		return bookList;
	}

	/**
	 * Same fixed organization subscription as createOrganizationSubscription, plus
	 * CAN_SHARE_TO_SERVER set to false.
	 */
	private JSONArray createDefaultSubscriptions() {
		JSONArray subscriptions = new JSONArray();
		JSONObject subscription = new JSONObject();
		try {
			subscription.put("type", "organization");
			subscription.put("id", "");
			subscription.put("status", "active");
			subscription.put("expiry", "Sat Nov 09 2115 23:59:00.000 IST");
			subscription.put("startDate", "Fri Nov 13 2015 00:01:00.000 IST");
			subscription.put("CAN_SHARE_TO_SERVER", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		subscriptions.put(subscription);
		return subscriptions;
	}

	private void applyBookValue(NamedValue nv) {
		JSONObject bookJson = (JSONObject) nv.value;
		currentBook.loadFromJson(bookJson, offline);
	}

	/**
	 * Posts the local shelf state and releases the swipe-refresh listener as soon as any reply
	 * arrives. A reply that does not parse sends bookshelfUpdateFailed; a valid one goes to
	 * processServerResponse while the proxy observes the database.
	 */
	private void syncBookshelfToServer(Boolean isManualRefresh) {

		final JSONObject syncJson = buildSyncJson(isManualRefresh);
		final String param = syncJson.toString();
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				WebServiceClient clientObj = new WebServiceClient();
				return clientObj.post(ApiUrls.getSyncUrl(), param, null);
			}	
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				BookshelfProxy.this.sendNotification("removeSwipeRefreshListener");
				if (result != null && result.equals("") == false) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("error") == true) {
							String error = jsonObject.optString("error");
							String message = jsonObject.optString("message");
							eventBus.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
						} else {
							database.addObserver(BookshelfProxy.this);
							processServerResponse(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						BookshelfProxy.this.sendNotification("bookshelfUpdateFailed");
					}
				}
			}
		}.execute();
	}

	/**
	 * Checks only the first subscription. With checkExpiry on and status "expired", the book
	 * leaves the master list without regrouping or notifying, because updateLibraryOnly is true.
	 * Missing fields throw and are logged.
	 */
	@SuppressWarnings("deprecation")
    public void checkSubscriptionExpiry(JSONObject bookJson) {
		String bookId = "";
    	try {
    		JSONArray subs = null;
			if (bookJson != null) {
				bookId = bookJson.optString("id");
				subs = bookJson.getJSONArray("subscriptions");
			}
	    	if (subs != null) {
				JSONObject sub = (JSONObject) subs.get(0);
	    		String status = sub.getString("status");
	    		if (checkExpiry == true && status.equals("expired")) {
	    			removeBook(bookId, true, false);
	    		}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Walks the server's per-book entries. With autoSync, eReader 1.0 entries are collected to
     * replace the reader set. Known books that have a version and a bookStatus are updated in
     * full; those with only a version get pending invites and the last-read timestamp; unknown ids
     * are inserted. UPDATED_BOOKSHELF is sent in every case.
     */
    private void processServerResponse(String response) {
    	JSONArray books = null;
    	try {
			JSONObject result = new JSONObject(response);
			books = result.optJSONArray("books");
			// Memberships are merged before the books so the regrouping below sees them.
			saveMemberships(result.optJSONArray("membership"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONArray op1Books = new JSONArray();
		Boolean regroupPending = true;
		if (books != null) {
	    		Boolean hasServerChanges = false;
	    		JSONObject bookJson;
	    		for (int i = 0; i < books.length(); i++) {
	    			Book book;
	    			String id = "";
	    			try {
						bookJson = (JSONObject) books.get(i);
						id = bookJson.getString("id");
						String type = bookJson.optString("type");
						if (autoSync == true && type.equals("eReader 1.0")) {
							op1Books.put(bookJson);
						} else {
							book = getBookById(id);
							if (book != null) {
								if (bookJson.has("version")) {
									if (bookJson.has("bookStatus")) {
										updateExistingBook(bookJson);
									} else {
										if (bookJson.has("pendingInvites") == true) {
											savePendingInvites(book, bookJson);
										}
										if (bookJson.has(AppConstants.TIMESTAMP_KEY) == true) {
											saveLastReadLocation(book, bookJson.getString(AppConstants.TIMESTAMP_KEY));
										}
									}
								}
								// Runs for every known book, updated or not, so a subscription the
								// server reports as expired can drop the book.
								checkSubscriptionExpiry(bookJson);
							} else {
								hasServerChanges = true;
								addNewBook(bookJson);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
	    		// New books may belong to the active plan, so the plan is refetched; the empty
	    		// object makes fetchPlanBooks reuse the stored planId.
	    		if (hasServerChanges == true && planLoaded == true && filterByPlan == true) {
	    			JSONObject planObject = new JSONObject();
	    			fetchPlanBooks(planObject);
	    		}
	    	}
    	if (autoSync == true) {
    		replaceReaderBooks(op1Books);
    	}
    	if ((books != null && books.length() > 0) || forceRefresh == true) {
        	Log.d("reader", "bookshelflist updated::");
        	forceRefresh = false;
        	groupBooksByType();
        	// The search is reapplied because groupBooksByType rebuilt the full, unfiltered lists.
        	applySearchFilter();
        	updateLastLibraryIndex();
        	regroupPending = false;
    	}
    	// Covers a sync that returned no books while the portal or library list was never grouped
    	// under default memberships.
    	if ((portalBooks == null || libraryBooks == null) && createDefaultMemberships == true && regroupPending == true) {
    		groupBooksByType();
    		updateLastLibraryIndex();
    	}
    	sendNotification("UPDATED_BOOKSHELF", buildLibraryJson());
	}
    
    /**
     * Removes every eReader 1.0 book from memory and from the database, then inserts the server's
     * set with the organization subscription and any cover already on disk. readerBooks stays
     * empty until the next grouping.
     */
    private void replaceReaderBooks(JSONArray books) {
		Book book = null;
		for (int i = 0; i < this.books.size(); i++) {
			book = this.books.get(i);
			if (book.getType().equals("eReader 1.0")) {
				this.books.remove(book);
				// Steps back after a removal so the element shifted into this slot is not skipped.
				i--;
			}
		}
		if(readerBooks != null) {
			this.readerBooks.clear();
		}
		database.clearOp1Library();
		if (books != null) {
			JSONObject bookObject = null;
			for (int i = 0; i < books.length(); i++) {
				try {
					bookObject = books.getJSONObject(i);
					bookObject.put("subscriptions", createOrganizationSubscription());
					database.insertOp1Book(bookObject);
					book = new Book();
					book.loadFromJson(bookObject, offline);
					updateCoverPath(book);
					this.books.add(book);
					book.addObserver(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Points the book at its stored cover only when a file named id plus FILE_SUFFIX exists in the
	 * book's directory.
	 */
	private void updateCoverPath(Book book) {
		String imagePath;
		String bookImagePath;
		File downloadedImagePath;
		if (book != null) {
			String bookId = book.getId();
			imagePath = storage.getBookDir(bookId);
			bookImagePath = bookId + AppConstants.FILE_SUFFIX;
			downloadedImagePath = new File(imagePath, bookImagePath);
			boolean exists = downloadedImagePath.exists();
			if (exists == true) {
				String path = storage.getCoverPath(bookId);
				book.setCoverPath(path);
			}
		}
		
	}

	private void saveLastReadLocation(Book book, String timestamp) {
		book.setLastReadLocation(timestamp);
		database.updateLibraryColumn(book.getId(), "lastReadLocation", timestamp);
	}

	private void savePendingInvites(Book book, JSONObject bookJson) {
		int invites = bookJson.optInt("pendingInvites");
		book.setPendingInvites(invites);
		// The whole book JSON is passed as the value for the pendingInvites field.
		database.updateLibraryField(book.getId(), "pendingInvites", bookJson);
	}

	/**
	 * Copies version into oldVersion before inserting the row, then adds an observed Book to the
	 * master list.
	 */
	private void addNewBook(JSONObject bookJson) {
		Book book;
		if (bookJson != null) {
			try {
				bookJson.put("oldVersion", bookJson.getString("version"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		database.upsertBook(bookJson, "insert", null);
		book = new Book();
		book.loadFromJson(bookJson, offline);
		books.add(book);
		book.addObserver(this);
	}

	/**
	 * Compares the stored and incoming versions at the book's update level. Any result other than
	 * -1 deletes the file at the cover path, takes the new cover URL, and evicts the cached cover
	 * image. The result is stored as updateRequiredOnType, oldVersion comes from the database, and
	 * then the row and the Book are updated.
	 */
	private void updateExistingBook(JSONObject bookJson) {
		String id = "";
		Book book = null;
		try {
			id = bookJson.getString("id");
			book = getBookById(id);
			int updateDownloads = compareVersions(book.getVersion(), bookJson.getString("version"), book.getUpdateLevel());
			bookJson.put("updateRequiredOnType", updateDownloads);
			if (updateDownloads != -1) {
				deleteBookFile(id);
				book.setCoverPath(bookJson.getString("cover"));
				String key = ImageLoaderHelper.getCacheKey(BookStorage.getInstance().getCoverPath(id));
				ImageLoaderHelper.imageCache.remove(key);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		String oldVersion = database.getOldVersion(id);
		try {
			bookJson.put("oldVersion", oldVersion);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		database.upsertBook(bookJson, "update", book);
		book.loadFromJson(bookJson, offline);
	}

	/**
	 * Deletes the file at the book's cover path; the result of delete is not checked.
	 */
	private void deleteBookFile(String bookId) {
		String bookPath = BookStorage.getInstance().getCoverPath(bookId);
		File f = new File(bookPath);
		f.delete();
	}

	/**
	 * compare versions on the basis of update level of Book
	 */
	private int compareVersions(String oldVersion, String newVersion, int level) {
		// Returns -1 for no update, otherwise 1, 2 or 3 for the first dotted part that differs.
		// With a non-empty new version, level 1 always gives 1 and level 2 gives 2 once the first
		// parts match. Example at level 3: "2.3.1" to "2.4.0" gives 2, "2.3.1" to "2.3.2" gives 3,
		// and an empty new version gives -1.
		String[] oldVersions = oldVersion.split("\\.");
		String[] newVersions = newVersion.split("\\.");
		int updateDownloads = -1;
		if (newVersion.length() <= 0) {
			updateDownloads = -1;
			return updateDownloads;
		}		
		if (level == 1) {
			updateDownloads = 1;
			return updateDownloads;
				
		}
		if (oldVersions[0].equals(newVersions[0]) == false) {
			updateDownloads = 1;
			return updateDownloads;
		}
		if (level == 2) {
			updateDownloads = 2;
			return updateDownloads;			
		}
		if (oldVersions[1].equals(newVersions[1]) == false) {
			updateDownloads = 2;
			return updateDownloads;
		}
		if (oldVersions[2].equals(newVersions[2]) == false) {
			updateDownloads = 3;
		}
		return updateDownloads;
	}
    
    /**
     * Stops and dequeues the book's downloads, and clears its populated flags, which deletes its
     * database row, before dropping it from the master list. With updateLibraryOnly false the
     * lists are regrouped, and UPDATED_BOOKSHELF is sent unless updateBookshelf is true.
     */
    public void removeBook(String id, boolean updateLibraryOnly, boolean updateBookshelf) {
        Book book = getBookById(id);
        DownloadProxy downloadProxy = (DownloadProxy) ServiceLocator.getInstance().retrieveProxy("DOWNLOAD_PROXY");
        
        downloadProxy.setDownloadable(id, false);
        downloadProxy.removeDownloadQueue(id);

        setDetailPopulated(id, false);
        
        books.remove(book);
        if (updateLibraryOnly == false) {
        	groupBooksByType();
        	updateLastLibraryIndex();
        	JSONObject jsonData = buildLibraryJson();
        	if (updateBookshelf == false) {
        		sendNotification("UPDATED_BOOKSHELF", jsonData);
        	}
        }
    }
    
    public void unregister() {
    	database.removeObserver(this);
    	bookshelfObservable.deleteObserver(this);
    }

	/**
	 * Ignores unknown ids; otherwise sets the time on the Book and writes it with setLibraryField.
	 */
	public void setLastSyncTime(String id, String time) {
		Book book = getBookById(id);
		if (book != null) {
			book.setLastSyncTime(time);
			
			JSONObject json = new JSONObject();
			try {
				json.put("lastSyncTime", time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			database.setLibraryField(id, "lastSyncTime", json);
		}
	}
	
	public String getBookDataJson(String bookId) {
		Book book = getBookById(bookId);
		return book.getSpineJson();
	}	

	public JSONObject getCurrentBookJson() {
		return currentBook.getSettings();
	}

	/**
	 * Sets the appearance-dirty flag that loadEnrichments checks before it reuses stored
	 * enrichments.
	 */
	public void setBookReadFlag(Boolean flag) {
		currentBook.setAppearanceDirty(flag);
	}

    /**
     * Asks the image notifier to fetch the cover URL into the book's directory as id plus
     * FILE_SUFFIX. The success event name passed here is the one update() matches to set the cover
     * by id.
     */
    public void loadCoverImage(String bookId) {
		String imagePath = storage.getBookDir(bookId);
		String bookImagePath = bookId + AppConstants.FILE_SUFFIX;
		Book book = getBookById(bookId);
		if (book != null) {
			String imageUri = book.getCoverUrl();
			bookshelfObservable.notifyLoaded(imageUri, imagePath, bookImagePath, "successLoadingCoverImage");
		}
	}
    
    /**
     * Same as loadCoverImage, except that its success event applies the cover to currentBook
     * instead of finding the book by id.
     */
    public void loadRedeemCover(String bookId, String imagePath) {
		String bookPath = storage.getBookDir(bookId);
		String bookImagePath = bookId + AppConstants.FILE_SUFFIX;
		bookshelfObservable.notifyLoaded(imagePath, bookPath, bookImagePath, "successLoadingCoverImageForRedeem");
	}
    
    /**
     * Subscribes before the request so the database's reply reaches update(), which unsubscribes
     * again on BOOKMARKS_FETCHED.
     */
    public void refreshBook(String bookId) {
    	database.addObserver(this);
    	database.fetchBookmarks(bookId);
    }

	/**
	 * Prefers currentBook over the id. A non-sync call first clears the book's annotations, so the
	 * array replaces them; a sync call merges into them.
	 */
	public void setBookmarks(JSONArray annotations, String bookId, boolean isSync) {
		Book book = currentBook;
		if (book == null) {
			book = getBookById(bookId);
		}
		if (isSync == false) {
			book.getAnnotations().clear();
		}
		saveBookmarks(annotations.toString(), bookId, isSync);
	}

	/**
	 * All annotations are applied inside one database transaction. After a non-sync load the dirty
	 * flag is cleared, and the rebuilt bookmark list is saved once at the end.
	 */
	private void saveBookmarks(String annotations, String bookId, boolean isSync) {
		try {
			JSONObject annotation;
			JSONArray jsonArray = new JSONArray(annotations);
			database.beginTransaction();
			for (Integer i = 0; i < jsonArray.length(); i++) {
				annotation = jsonArray.getJSONObject(i);
				// Passes true for isSync so saveAnnotation does not save the whole list after
				// every item.
				saveAnnotation(annotation.toString(), true, bookId, isSync);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (isSync == false) {
			setAnnotationsEnabled(false);
		}
		persistBookmarks(bookId);
	}
	
	/**
	 * Merges one annotation into the book by id. A change sets the dirty flag unless it comes from
	 * the initial sync load, and only a non-sync call saves the bookmarks at once.
	 */
	public void saveAnnotation(String jsonData, Boolean isSync, String bookId, boolean isInitSync) {
		Book book = currentBook;
		boolean isDirty = false;
		if (book == null) {
			book = getBookById(bookId);
		}
		isDirty = book.updateAnnotationById(jsonData);
		if (isDirty == true && isInitSync == false) {
			setAnnotationsEnabled(true);
		}
		if (isSync.equals(false) == true) {
			persistBookmarks(bookId);
		}
	}
	
	private void persistBookmarks(String bookId) {
		Book book = currentBook;
		if (book == null) {
			book = getBookById(bookId);
		}
		JSONArray bookmarks = book.buildBookmarks(false);
		database.saveBookmarks(bookmarks, bookId, getAnnotationsEnabled());
	}

    /**
     * From the bookmarks tab, or when the annotation is still dirty, it is removed outright.
     * Otherwise it stays as a dirty, deleted entry so getAnnotationLists reports its id for
     * deletion. An empty result clears the dirty flag, and the bookmarks tab is refreshed when it
     * became empty.
     */
    public void removeBookmark(String annotationId) {
    	boolean fromBookmarks = SessionState.bookmarksTabEnabled;
    	String bookId = SessionState.currentBookId;
        ArrayList<Annotation> annotations = currentBook.getAnnotations();
        Annotation annotation;
        for (Integer i = 0; i < annotations.size(); i++) {
        	annotation = annotations.get(i);
        	if (annotation.getId().equals(annotationId)) {
            	Boolean dirty = annotation.isDirty();

            	if (fromBookmarks == true || dirty == true) {
            		annotations.remove(annotation);
    			} else {
    				annotation.setDirty(true);
    				annotation.setDeleted(true);
				}
        		setAnnotationsEnabled(true);
        		break;
        	}
        }
		JSONArray bookmarks = currentBook.buildBookmarks(false);
		if (bookmarks == null || bookmarks.length() <= 0) {
			setAnnotationsEnabled(false);
		}
		database.saveBookmarks(bookmarks, bookId, getAnnotationsEnabled());
		if (bookmarks.length() < 1 && fromBookmarks == true) {
			sendNotification("updateBookmarksTab");
		}
	}

    /**
     * Returns an empty array unless the dirty flag is set; otherwise the bookmarks are built with
     * true as the argument.
     */
    public JSONArray getBookmarksJson() {
    	JSONArray bookmarks = new JSONArray();
    	Boolean annotationsEnabled = getAnnotationsEnabled();
    	if (annotationsEnabled.booleanValue() == true) {
    		bookmarks = currentBook.buildBookmarks(true);
    	}
    	return bookmarks;
    }
    
    /**
     * Splits the dirty annotations into two arrays: index 0 holds the JSON of changed ones to
     * upload, and index 1 the ids of those marked deleted. Clean annotations appear in neither.
     */
    public ArrayList<JSONArray> getAnnotationLists() {
    	ArrayList<JSONArray> bookmarkLists = new ArrayList<JSONArray>();
    	JSONArray uploadArray = new JSONArray();
    	JSONArray deleteArray = new JSONArray();
    	ArrayList<Annotation> annotations = currentBook.getAnnotations();
    	int count = annotations.size();
		Annotation annotation;
		String annotionId = "";
    	for (int i = 0; i < count; i++) {
    		annotation = annotations.get(i);
    		if (annotation.isDirty() == true) {
    			if (annotation.isDeleted() == true) {
    				annotionId = annotation.getId();
    				deleteArray.put(annotionId);
    			} else {
    				uploadArray.put(annotation.toJson(true));
    			}
    		}
    	}
    	bookmarkLists.add(uploadArray);
    	bookmarkLists.add(deleteArray);
    	return bookmarkLists;
    }

	/**
	 * Stores the settings as a JSON string inside the field value, then applies them to
	 * currentBook whichever bookId was saved.
	 */
	public void saveSettings(String bookId, JSONObject settings) {
		JSONObject json = new JSONObject();
		try {
			json.put("settings", settings.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		database.updateLibraryField(bookId, "settings", json);
		currentBook.applySettings(settings);
	}
	
	public void setSettingFlag(String key, boolean value) {
    	// Edits the settings object held by currentBook and saves it under
    	// SessionState.currentBookId, which has to be the current book's id.
    	JSONObject settings = currentBook.getSettings();
    	if (settings != null) {
    		try {
				settings.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		saveSettings(SessionState.currentBookId, settings);
    	}
    }

    public Boolean getAnnotationsEnabled() {
    	return annotationsEnabled;
    }

	public void setAnnotationsEnabled(Boolean flag) {
    	annotationsEnabled = flag;
    }
	
	/**
	 * Saves the location locally first; the analytics post is sent only when online and analytics
	 * are enabled. Any exception is caught and logged.
	 */
	public void saveReadingLocation(String bookId, String jsonLocation, boolean online, Map<String, String> headers) {
		try {
			currentBook.setLastReadLocation(jsonLocation);
			database.updateLibraryColumn(bookId, "lastReadLocation", jsonLocation);
			if (online == true && AppConfig.ANALYTICS_ENABLED == true) {
				sendAnalytics(jsonLocation, bookId, headers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private void sendAnalytics(String location, String bookId, final Map<String, String> headers) {
    	final String closeJson = location;
    	final String id = bookId;
    	new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				WebServiceClient clientObj = new WebServiceClient();
				String url = ApiUrls.getAnalyticsUrl(id);
				return clientObj.postWithHeaders(url, closeJson, null, headers);
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null && result.equals("") == false) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("error") == true) {
							int error = jsonObject.getInt("error");
							String message = jsonObject.optString("message");
							eventBus.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
    }

	public JSONObject getCachedJson() {
		return cachedJson;
	}

	public void setCachedJson(JSONObject cachedJson) {
		this.cachedJson = cachedJson;
	}

	/**
	 * Rewrites a URL that contains "ajax" into a real service call, run synchronously on the
	 * calling thread. The text after "ajax" is kept; QuizService paths go to the quiz base URL; a
	 * "POST:" marker separates the path from a URL-encoded JSON body. Example:
	 * "x/ajax/items/POST:%7B%7D" posts "{}" to baseUrl plus "/items/".
	 */
	public String callApi(String url) {
    	Boolean isPost = false;
    	String restUrl = url.split("ajax")[1];
    	String baseUrl;
    	if (restUrl.contains("QuizService")) {
    		restUrl = restUrl.split("QuizService")[1];
    		baseUrl = ApiUrls.QUIZ_URL;
    	} else {
    		baseUrl = ApiUrls.baseUrl;
    	}
    	JSONObject data;
    	if (restUrl.indexOf("POST") != -1) {
    		String[] parts = restUrl.split("POST:");
    		restUrl = parts[0];
        	try {
    			String encodedData = URLDecoder.decode(parts[1], "UTF-8");
    			data = new JSONObject(encodedData);
    		} catch (JSONException e) {
    			// A body that fails to decode or parse is still sent as a POST, with a null body.
    			e.printStackTrace();
    			data = null;
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    			data = null;
    		}
        	isPost = true;
    	} else {
    		data = null;
    	}
    	url = baseUrl + restUrl;
    	WebServiceClient client = new WebServiceClient();
    	if (isPost) {
    		return client.post(url, data == null ? null : data.toString(), null);
    	}
    	return client.get(url);
    }

    /**
     * Pauses and resumes the download for the book's ISBN, clears stored ISBN data, and marks the
     * detail unpopulated. Each book sharing the ISBN is then reset: those at update level 1
     * refetch their book data from this book's last read location, and the others have their
     * download flag set false.
     */
    public void refreshBookDetail(String id) {
		if (id != null && id.equals("") == false) {
			
			Book book = getBookById(id);
			if (book != null) {
				ArrayList<String> bookIds = database.findBookIdsByIsbn(book.getIsbn());
				if (bookIds != null) {
					int size = bookIds.size();
					DownloadProxy proxy = (DownloadProxy) this.eventBus.retrieveProxy("DOWNLOAD_PROXY");
					proxy.pauseDownload(book.getIsbn());
					proxy.resumeDownload(book.getIsbn());
					clearBookSync(book.getIsbn());
					JSONObject json = new JSONObject();
					try {
						json.put("isBookDetailPopulated", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					book.setDetailPopulated(0);
					database.updateLibraryField(id, "isBookDetailPopulated", json);
					for (int i = 0; i < size; i++) {
						Book temp = getBookById(bookIds.get(i));
						int level = temp.getUpdateLevel();
						resetBookState(temp);
						if (level == 1) {
							String lastReadLocation = book.getLastReadLocation();
							fetchBookData(temp.getId(), lastReadLocation);
						} else {
							proxy.setDownloadFlag(temp.getId(), false);
						}
					}
				}
			}
		}
	}

    public void clearBookSync(String isbn) {
    	database.deleteIsbnData(isbn);
    }

    public JSONArray getSavedBookmarks() {
    	return database.getOutOfSessionAnnotationIds();
	}
    /**
     * Zeroes the annotation, bookmark, enrichment, quiz, download and search statuses and empties
     * the in-memory collections, so the next loadBookFiles reads the package again.
     */
    private void resetBookState(Book book) {
		String id = book.getId();
		book.setAnnotationStatus(0);
		book.setBookmarkStatus(0);
		book.setEnrichmentStatus(0);
		database.updateDownloadStatus(0, id);
		book.setQuizStatus(0);
		database.updateSearchDbStatus(0, id);
		book.getTocEntries().clear();
		book.getEnrichments().clear();
		book.getQuizEntries().clear();
	}

	/**
	 * Writes both flags in one combined field update, then copies them onto the Book.
	 */
	public void setBookPopulated(String id, int isDetailPopulated, int isSaveSyncPopulated) {
		Book book = getBookById(id);
		JSONObject json = new JSONObject();
		try {
			json.put("isSaveSyncPopulated", isSaveSyncPopulated);
			json.put("isBookDetailPopulated", isDetailPopulated);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		database.updateLibraryField(id, "bookDetailAndSaveSync", json);
		book.setDetailPopulated(isDetailPopulated);
		book.setSaveSyncPopulated(isSaveSyncPopulated);
	}

	/**
	 * false clears both flags and deletes the book row; true leaves the detail unpopulated but
	 * marks save-sync populated.
	 */
	public void setDetailPopulated(String bookId, Boolean flag) {
		if (flag == false) {
			setBookPopulated(bookId, 0, 0);
			database.deleteBook(bookId, flag);
		} else {
			setBookPopulated(bookId, 0, 1);
		}
	}

	/**
	 * Replaces the membership list with a new one built from the database JSON.
	 */
	private void loadMemberships(JSONArray memberships) {
		this.memberships = new ArrayList<Membership>();
		try {
			JSONObject json;
			for (int i = 0; i < memberships.length(); i++) {
				json = (JSONObject) memberships.get(i);
				addMembershipItem(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the list on first use and fills in a missing userId from the session.
	 */
	private void addMembershipItem(JSONObject json) {
		if (this.memberships == null) {
			this.memberships = new ArrayList<Membership>();
		}
		if (json.has("userId") == false) {
			try {
				json.put("userId", this.userSession.getUserId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Membership membership = new Membership();
		membership.loadFromJson(json);
		this.memberships.add(membership);
	}

	/**
	 * Exact, case-sensitive type match; null when no membership matches or none are loaded.
	 */
	public Membership getMembership(String type) {
		if (this.memberships == null) {
			return null;
		}
		Membership membership = null;
		int count = this.memberships.size();
		for (int i = 0; i < count; i++) {
			membership = this.memberships.get(i);
			if (membership.getType().equals(type)) {
				return membership;
			}
		}
		return null;
	}

	/**
	 * Rebuilds, from the whole master list, only the lists whose membership type exists; lists for
	 * absent types keep their old contents. The library list gets an extra placeholder Book with
	 * id "0" at its end, which search keeps and lastLibraryIndex points at.
	 */
	public void groupBooksByType() {

		try {
			if (this.memberships == null) {
				return;
			}
			String type = "";
			ArrayList<Book> books = null;
			Membership membership = null;
			for (int i = 0; i < this.memberships.size(); i++) {
				membership = this.memberships.get(i);
				type = membership.getType();
				books = getBooksForMembership(type);
				if (type.equals("portal")) {
					portalBooks = new ArrayList<Book>();
					portalBooks = books;
				} else if (type.equals("library")) {
					libraryBooks = new ArrayList<Book>();
					libraryBooks = books;
					Book bookmarkBook = new Book();
					bookmarkBook.setId("0");
					libraryBooks.add(bookmarkBook);
				} else if (type.equals("organization")) {
					organizationBooks = new ArrayList<Book>();
					organizationBooks = books;
				} else if (type.equals("eReader 1.0")) {
					readerBooks = new ArrayList<Book>();
					readerBooks = books;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getLastLibraryIndex() {
		return this.lastLibraryIndex;
	}

	/**
	 * Example: two library books plus the placeholder give a size of 3 and an index of 2. Nothing
	 * changes while libraryBooks is null.
	 */
	private void updateLastLibraryIndex() {
		if (this.libraryBooks == null) {
			return;
		}
		int count = this.libraryBooks.size();
		this.lastLibraryIndex = count - 1;		
	}

	/**
	 * Collects books that have a subscription of the given type. While plan filtering is active,
	 * only ids listed in planBooks qualify.
	 */
	private ArrayList<Book> getBooksForMembership(String type) {

		ArrayList<Book> memberBooks = new ArrayList<Book>();
		ArrayList<BookItem> subscriptions = null;
		BookItem subscription = null;
		Book book = null;
		for (int i = 0; i < this.books.size(); i++) {
			book = this.books.get(i);
			subscriptions = book.getSubscriptions();
			if (subscriptions != null) {
				for (int j = 0; j < subscriptions.size(); j++) {
					subscription = subscriptions.get(j);
					if (subscription.getType().equals(type)) {	
						if (this.filterByPlan == true && planLoaded == true) {
							if (planBooks.contains(book.getId())) {
								memberBooks.add(book);
							}
						} else {
							memberBooks.add(book);
						}
					}
				}
			}
		}
		return memberBooks;
	}

	/**
	 * Puts the Java lists themselves into the JSON; org.json drops a key whose value is null.
	 */
	private JSONObject buildLibraryJson() {
		JSONObject libJson = new JSONObject();
		try {
			libJson.put("membership", this.memberships);
			libJson.put("portal", this.portalBooks);
			libJson.put("library", this.libraryBooks);
			libJson.put("organization", this.organizationBooks);
			libJson.put("eReader 1.0", this.readerBooks);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return libJson;
	}

	/**
	 * Sorts each non-null list in place by trimmed, lower-case title: ascending only for
	 * "ascending", descending for any other value. Always returns 0.
	 */
	@SuppressWarnings("unchecked")
	public int sortBooksByTitle(final String order) {
		ArrayList<Book>[] lists = new ArrayList[] { libraryBooks, portalBooks, organizationBooks, readerBooks };
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == null) {
				continue;
			}
			Collections.sort(lists[i], new Comparator<Book>() {
				@Override
				public int compare(Book lhs, Book rhs) {
					
					int result = 0;
					String lhs_title = lhs.getTitle();
					lhs_title = lhs_title.trim().toLowerCase();
					String rhs_title = rhs.getTitle();
					rhs_title = rhs_title.trim().toLowerCase();
					// A blank title sorts after every other, so the order stays consistent
					if (lhs_title.equals("") == true || rhs_title.equals("") == true) {
						return Boolean.compare(lhs_title.equals(""), rhs_title.equals(""));
					}
					if(order.equals("ascending") ){
						result = lhs_title.compareTo(rhs_title);
					} else {
						result = rhs_title.compareTo(lhs_title);
					}
					return result;
				}
			});
		}
		return 0;
	}
	
	/**
	 * Shared by the date comparators and set before each list is sorted, so each comparator reads
	 * the type of the list it is sorting.
	 */
	private String sortKey;

	/**
	 * Sorts each list newest first by the start date of each book's subscription of that list's
	 * type. Pairs with a missing subscription, or a start date that parses to 0, compare as equal.
	 */
	@SuppressWarnings("unchecked")
	public int sortBooksByDate() {
		ArrayList<Book>[] lists = new ArrayList[] { libraryBooks, portalBooks, organizationBooks, readerBooks };
		String[] keys = { "library", "portal", "organization", "eReader 1.0" };
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == null) {
				continue;
			}
			sortKey = keys[i];
			Collections.sort(lists[i], new Comparator<Book>() {

				@Override
				public int compare(Book lhs, Book rhs) {
					int result = 0;
					try {
						BookItem libLhs = lhs.getSubscription(sortKey);
						BookItem libRhs = rhs.getSubscription(sortKey);
						if(libLhs == null || libRhs == null) {
							return result;
						}
						String lhs_startDate = libLhs.getStartDate();
						String rhs_startDate = libRhs.getStartDate();
						
						ConnectivityHelper connHelper = ConnectivityHelper.getInstance();
						Long startTime1 = connHelper.parseDateMillis(lhs_startDate);
						Long startTime2 = connHelper.parseDateMillis(rhs_startDate);
						
						if(startTime1 == 0 || startTime2 == 0) {
							return result;
						}
						result = startTime2.compareTo(startTime1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
				
			});
		}
		return 0;
	} 

	/**
	 * Sorts each list newest first by the timestamp inside each book's timestamp JSON; any parse
	 * failure makes the pair compare as equal.
	 */
	@SuppressWarnings("unchecked")
	public void sortBooksByTimestamp() {
		ArrayList<Book>[] lists = new ArrayList[] { libraryBooks, portalBooks, organizationBooks, readerBooks };
		String[] keys = { "library", "portal", "organization", "eReader 1.0" };
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] == null) {
				continue;
			}
			sortKey = keys[i];
			Collections.sort(lists[i], new Comparator<Book>() {
				@Override
				public int compare(Book lhs, Book rhs) {
					int result = 0;
					try {
						String lhs_timestampJson = getTimestamp(lhs);
						String rhs_timestampJson = getTimestamp(rhs);
						Long timely1 = ConnectivityHelper.getInstance().parseTimestamp(lhs_timestampJson);
						Long timely2 = ConnectivityHelper.getInstance().parseTimestamp(rhs_timestampJson);
						result = timely2.compareTo(timely1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return result;
				}
				
			});
		}
	}

	/**
	 * Returns the empty string when the JSON is missing, blank, unparsable, or has no timestamp
	 * key.
	 */
	private String getTimestamp(Book book) {
		String timestampJson = book.getTimestampJson();
		String timestamp = "";
		JSONObject json;
		try {
			if(timestampJson !=null && !timestampJson.equals("")) {
				json = new JSONObject(timestampJson);
				if (json.has("timestamp") == true) {
					timestamp = json.getString("timestamp");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	/**
	 * With several subscriptions, only the first library subscription is removed, and the book
	 * stays on the shelf under its other ones. With one subscription, its downloads are stopped
	 * and dequeued, its row is deleted, and it leaves the master list. In both cases it leaves the
	 * library list at once, without regrouping.
	 */
	public void removeBookFromShelf(String bookId) {
		Book book = getBookById(bookId);
		ArrayList<BookItem> subscriptions = book.getSubscriptions();
		BookItem subscription = null;
		int size = subscriptions.size();
		if (size > 1) {
			for (int i = 0; i < size; i++) {
				subscription = subscriptions.get(i);
				String type = subscription.getType();
				if (type.equals("library")) {
					subscriptions.remove(i);
					break;
				}
			}
			JSONArray subsJson = book.buildSubscriptions(false, false);
			JSONObject json = new JSONObject();
			try {
				json.put("subscriptions", subsJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			database.updateLibraryField(book.getId(), "subscriptions", json);
			removeFromLibrary(bookId);
		} else {
			removeFromLibrary(bookId);
			DownloadProxy downloadProxy = (DownloadProxy) ServiceLocator.getInstance().retrieveProxy("DOWNLOAD_PROXY");
			downloadProxy.setDownloadable(bookId, false);
			downloadProxy.removeDownloadQueue(bookId);
			database.deleteBook(bookId, false);
			books.remove(book);
		}

	}

	private void removeFromLibrary(String bookId) {
		for(int i=0; i<libraryBooks.size(); i++) {
			Book book = libraryBooks.get(i);
			String id = book.getId();
			if(id.equals(bookId)) {
				libraryBooks.remove(i);
				break;
			}
		}
		updateLastLibraryIndex();
	}

	/**
	 * A changed query regroups first so filtering starts from the full lists; an unchanged query
	 * refilters lists that are already narrowed, which gives the same result.
	 */
	public void searchBooks(String query) {
		if (this.searchQuery.equals(query) == false) {
			groupBooksByType();
		}
		this.searchQuery = query;
		applySearchFilter();
		sendNotification("bookshelfSearchActionPerformed", buildLibraryJson());
	}

	/**
	 * Replaces each typed list with its filtered copy; null lists stay null.
	 */
	public void applySearchFilter() {
		if (this.searchQuery.equals("")) {
			return;
		}
		this.portalBooks = filterBySearch(this.portalBooks);
		this.libraryBooks = filterBySearch(this.libraryBooks);
		this.organizationBooks = filterBySearch(this.organizationBooks);
		this.readerBooks = filterBySearch(this.readerBooks);
	}

	public boolean hasOrganizationBooks() {
		if (this.organizationBooks != null) {
			if (this.organizationBooks.size() > 0) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}
	
	public boolean hasReaderBooks() {
		if(this.readerBooks != null) {
			if(this.readerBooks.size() > 0) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}
	
	/**
	 * Keeps books whose ISBN, author, title or subtitle contains the query, ignoring case; the
	 * placeholder book with id "0" is always kept.
	 */
	private ArrayList<Book> filterBySearch(ArrayList<Book> books) {
		
		String query = this.searchQuery.toLowerCase();
		if (books == null) {
			return null;
		}
		Book book = null;
		ArrayList<Book> filteredBooks = new ArrayList<Book>();
		String isbn = "";
		String author = "";
		String title = "";
		String subTitle = "";
		
		for (int i = 0; i < books.size(); i++) {
			book = books.get(i);
			if(book.getId().equals("0")) {
				filteredBooks.add(book);
				continue;
			}
			isbn = book.getIsbn();
			isbn = isbn.toLowerCase();

			author = book.getAuthor();
			author = author.toLowerCase();

			title = book.getTitle();
			title = title.toLowerCase();
			
			if (book.getSubtitle() != null) {
				subTitle = book.getSubtitle();
				subTitle = subTitle.toLowerCase();
			} else {
				subTitle = "";
			}

			if (isbn.contains(query) || author.contains(query) || title.contains(query) || subTitle.contains(query)) {
				filteredBooks.add(book);
			} 
		}
		return filteredBooks;
	}

    /**
     * Only stores the query; an empty query sets forceRefresh so the next processServerResponse
     * regroups and drops the old filter.
     */
    public void setSearchQuery(String query) {
    	searchQuery = query;
    	if (query.equals("") == true) {
        	forceRefresh  = true;
    	}
    }

    public String getSearchQuery() {
    	return searchQuery;
    }

	/**
	 * Regroups from the master list so every book is shown again, then reports the lists to the
	 * search UI.
	 */
	public void clearSearch() {
		searchQuery  = "";
		groupBooksByType();
    	updateLastLibraryIndex();
		sendNotification("bookshelfSearchActionPerformed", buildLibraryJson());
	}

	/**
	 * Regroups and sends UPDATED_BOOKSHELF with the rebuilt lists.
	 */
	public void refreshLists() {

		groupBooksByType();
    	updateLastLibraryIndex();

    	JSONObject paramObject = buildLibraryJson();
    	sendNotification("UPDATED_BOOKSHELF", paramObject);
	}
	
	/**
	 * Posts the code, plus the book id when one is given, to the submit-code URL;
	 * handleSyncResponse then asks for a bookshelf network check.
	 */
	public void submitCode(final String code, final boolean fromRedeem, final String optionalBookId) {
		new BackgroundTask<Void, Void, String>() {
			private JSONArray memberships = null;
			private JSONObject param = null;
			
			@Override
			protected String doInBackground(Void... params) {
				WebServiceClient clientObj = new WebServiceClient();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("code", code);
					if (optionalBookId != null) {
						jsonObject.put("bookId", optionalBookId);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return clientObj.post(ApiUrls.getSubmitCodeUrl(), jsonObject.toString(), null);
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				handleSyncResponse(result, fromRedeem);
			}
			
		}.execute();  
	}
	
	/**
	 * Fetches the book's spine changes since lastReadLocation on a background task;
	 * applyBookChanges processes the reply.
	 */
	private void fetchBookData(final String id, final String lastReadLocation) {
		new BackgroundTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				WebServiceClient clientObj = new WebServiceClient();
				return clientObj.get(ApiUrls.getBookDataUrl(id, lastReadLocation));
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				applyBookChanges(result, id);
			}
			
		}.execute();
	}

	/**
	 * Does nothing for an empty reply. An error reply, a parse failure, or a download proxy that
	 * refuses the spine changes records the current version as oldVersion. Otherwise the changed
	 * and deleted spines are stored on the row and the Book, and finishSync marks the book for
	 * download.
	 */
	private void applyBookChanges(String result, String bookId) {
		Book book = getBookById(bookId);
		if (result != null && result.equals("") == false) {
			boolean hasChanges = false;
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("error") == true) {
					saveOldVersion(book);
				} else {
					JSONArray changedSpines = null;
					JSONArray deletedSpines = null;
					if(jsonObject.has("changedSpines")) {
						changedSpines = jsonObject.getJSONArray("changedSpines");
					}
					if(jsonObject.has("deletedSpines")) {
						deletedSpines = jsonObject.getJSONArray("deletedSpines");
					}
					
					hasChanges = true;
					database.updateSpineChanges(bookId, changedSpines, deletedSpines);
					book.setChangedSpines(changedSpines);
					book.setDeletedSpines(deletedSpines);
					DownloadProxy downloadProxy = (DownloadProxy) this.eventBus.retrieveProxy("DOWNLOAD_PROXY");
					if (downloadProxy.applySpineChanges(book) == false) {
						saveOldVersion(book);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				saveOldVersion(book);
			}
			finishSync(bookId, hasChanges);
		}
	}

	/**
	 * hasChanges false clears both populated flags and deletes the book data; true marks save-sync
	 * populated. The download flag is set to the same value.
	 */
	private void finishSync(String bookId, boolean hasChanges) {
		DownloadProxy downloadProxy = (DownloadProxy) this.eventBus.retrieveProxy("DOWNLOAD_PROXY");
		setBookDownloadState(bookId, hasChanges);
		downloadProxy.setDownloadFlag(bookId, hasChanges);
	}
	
	public void setBookDownloadState(String bookId, Boolean flag) {
		if (flag == false) {
			setBookPopulated(bookId, 0, 0);
		} else {
			setBookPopulated(bookId, 0, 1);
		}
		if (flag == false) {
			database.deleteBookData(bookId);
		}
	}
	
	public void setFilterByPlan(boolean filterByPlan) {
		this.filterByPlan  =filterByPlan;
	}

	public void setPlanLoaded(boolean planLoaded) {
		this.planLoaded = planLoaded;
	}

	public void setAutoSync(Boolean autoSync) {
		this.autoSync = autoSync;
	}

	/**
	 * Returns false for a blank reply or an error object, and true otherwise, including text that
	 * is not a JSON object. fromRedeem adds a marker to the network-check notification.
	 */
	protected boolean handleSyncResponse(String result, boolean fromRedeem) {
		if (result != null && result.trim().length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("error")) {
					String error = jsonObject.optString("error");
					String message = jsonObject.optString("message");
					eventBus.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error, message);
					return false;
				}
				if(fromRedeem) {
					eventBus.sendNotification("checkNetworkStatusForBookshelfUpdate", "isFromRedeemScreen");
				} else {
					eventBus.sendNotification("checkNetworkStatusForBookshelfUpdate");
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * When sync is off, or no spines were deleted, the annotations are applied at once without TOC
	 * metadata. Otherwise the book's TOC is fetched first, so the first chapter, topic and spine
	 * ids can be passed along with the deleted spines.
	 */
	public void syncBookData(final JSONObject annotationsJson, final Book book) {
		if (syncEnabled == false) {
			applyBookUpdate(annotationsJson, book, null);
			return;
		}
		JSONArray spines = book.getDeletedSpines();
		if (spines != null && spines.length() > 0) {
			new BackgroundTask<Void, Void, String>() {
				
				@Override
				protected String doInBackground(Void... params) {
					String url = buildTocUrl(book);
					return fetchUrlText(url, true);
				}
				
				@Override
				protected void onPostExecute(String tocData) {
					super.onPostExecute(tocData);
					Log.d("JSLogs", "fetchTOCDataFromServer");
    				applyBookDetailJson(tocData, annotationsJson, book);
				}
			}.execute();
		} else {
			applyBookUpdate(annotationsJson, book, null);
		}
	}

	/**
	 * An empty TOC reply cancels the book's downloads. A TOC that parses applies the update and
	 * refreshes the downloads; a parse failure is handled inside parseTocMetadata.
	 */
	private void applyBookDetailJson(String tocData, final JSONObject annotationsJson, Book book) {
		if (tocData != null && tocData.equals("") == false) {
			JSONObject tocMetadata = parseTocMetadata(tocData, book);
			if (tocMetadata != null) {
				applyBookUpdate(annotationsJson, book, tocMetadata);
				DownloadProxy downloadProxy = (DownloadProxy) this.eventBus.retrieveProxy("DOWNLOAD_PROXY");
				if(downloadProxy != null) {
					downloadProxy.refreshDownloads(book);				
				}
			}
		} else {
			markDownloadFailed(book);
		}
	}
	
	/**
	 * Reads the first chapter's id and its first spine id; spines may be objects with spineId or
	 * plain strings. The first topic's id is kept only when that topic's first spine equals the
	 * chapter's. Example: chapter c1 with spines ["s1"] and first topic t1 with spines
	 * [{"spineId":"s1"}] gives c1, t1, s1. A parse error cancels the downloads and returns null.
	 */
	protected JSONObject parseTocMetadata(String tocData, Book book) {
		JSONObject tocMetadata = null;
		try {
			JSONArray jsonArray = new JSONArray(tocData);
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			String chapterId = jsonObject.optString("id", "");
			String topicId = "";
			String spineId = "";
			String topicToSpineId = "";
			JSONArray spineArray = jsonObject.optJSONArray("spines");
			if (spineArray != null && spineArray.length() > 0) {
				try {
					JSONObject spineObject = spineArray.getJSONObject(0);
					spineId = spineObject.getString("spineId");
				} catch (JSONException e) {
					spineId = spineArray.getString(0);
				}
			}
			if (jsonObject.has("topics")) {
				spineArray = null;
				JSONArray topicArray = jsonObject.getJSONArray("topics");
				if (topicArray != null) {
					JSONObject topicObject = topicArray.getJSONObject(0);
					spineArray = topicObject.getJSONArray("spines");
					if (spineArray != null && spineArray.length() > 0) {
						try {
							JSONObject spineTopic = spineArray.getJSONObject(0);
							topicToSpineId = spineTopic.getString("spineId");
						} catch (JSONException e) {
							topicToSpineId = spineArray.getString(0);
						}
						if (spineId.equals(topicToSpineId)) {
							topicId = topicObject.getString("id");
						} else {
							topicId = "";
						}
					}
				}
			}
			tocMetadata = new JSONObject();
			tocMetadata.put("chapterId", chapterId);
			tocMetadata.put("topicId", topicId);
			tocMetadata.put("spineId", spineId);
		} catch (JSONException e) {
			e.printStackTrace();
			markDownloadFailed(book);
		}
		return tocMetadata;
	}
	
	private void markDownloadFailed(Book book) {
		DownloadProxy downloadProxy = (DownloadProxy) this.eventBus.retrieveProxy("DOWNLOAD_PROXY");
		downloadProxy.cancelBookDownloads(book);
	}
	/**
	 * saveAnnotationChanges reads the book's spine changes, so it must run before clearSyncState
	 * empties them. A missing lastSyncTime throws and skips every later step, including clearing
	 * the spine changes and recording the version.
	 */
	public void applyBookUpdate(JSONObject annotationsJson, Book book, JSONObject tocMetadata) {
		String bookId = book.getId();
		saveAnnotationChanges(book, tocMetadata);
		try {
			String lastSyncTime = annotationsJson.getString("lastSyncTime");
			setLastSyncTime(bookId, lastSyncTime);
			JSONArray articles = new JSONArray();
			JSONArray audios = new JSONArray();
			JSONArray videos = new JSONArray();
			if(annotationsJson.has("annotations")) {
				JSONArray highlights = annotationsJson.getJSONArray("annotations");
				if (highlights.length() > 0) {
					saveHighlights(highlights, bookId);
				}
			}
			if(annotationsJson.has("bookmarks")) {
				JSONArray bookmarksJson = annotationsJson.getJSONArray("bookmarks");
				mergeBookmarks(bookmarksJson, bookId);
			}
			if(annotationsJson.has("deletedAnnotations")) {
				JSONArray deletedAnnotations = annotationsJson.getJSONArray("deletedAnnotations");
				saveDeletedAnnotations(deletedAnnotations);
			}
			clearSyncState(book);
			saveOldVersion(book);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Server bookmarks whose id is not stored locally come first, followed by every local one. The
	 * dirty flag ends true if any local bookmark is dirty or deleted; otherwise it is false if a
	 * server bookmark was added, or else keeps the stored value. With no local bookmarks the
	 * server list is saved as clean; an empty server list changes nothing.
	 */
	private void mergeBookmarks(JSONArray bookmarksJson, String bookId) {
		JSONObject jsonObject = database.getBookmarks(bookId);
		JSONArray typeArray;
		boolean isDirty = false;
		try {
			if(jsonObject.has("isDirty") == true) {
				isDirty = jsonObject.getBoolean("isDirty");
			}
			if(jsonObject.has("bookmarksData") == true) {
				typeArray = jsonObject.getJSONArray("bookmarksData");
			} else {
				typeArray = new JSONArray();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			typeArray = null;
		}
		JSONObject newJson = null;
		JSONArray newArray = new JSONArray();
		if(bookmarksJson.length() > 0) {
			if(typeArray.length() > 0) {
				try {
					for(int i=0; i<bookmarksJson.length(); i++) {
						newJson = (JSONObject) bookmarksJson.getJSONObject(i);
						if(containsId(newJson.getString("id"), typeArray) == false) {
							newArray.put(newJson);
							isDirty = false;
						}
					}
					for(int i=0; i<typeArray.length(); i++) {
						newJson = (JSONObject) typeArray.getJSONObject(i);
						newArray.put(newJson);
						if(newJson.getBoolean("isDirty") == true || newJson.getBoolean("isDeleted") == true) {
							isDirty = true;
						}
					}
					setAnnotationsEnabled(isDirty);
					database.saveBookmarks(newArray, bookId, isDirty);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setAnnotationsEnabled(false);
				database.saveBookmarks(bookmarksJson, bookId, false);
			}
		}
	}

	private boolean containsId(String id, JSONArray jsonArray) {
		JSONObject jsonObject = null;
		String newId  = "";
		boolean containsId = false;
		for(int i=0; i<jsonArray.length(); i++) {
			try {
				jsonObject = (JSONObject) jsonArray.getJSONObject(i);
				newId = jsonObject.getString("id");
				if(newId.equals(id) == true) {
					containsId = true;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return containsId;
	}

	/**
	 * Records the current version as oldVersion in both the library row and the Book.
	 */
	private void saveOldVersion(Book book) {
		String version = book.getVersion();
		String id = book.getId();
		JSONObject json = new JSONObject();
		try {
			json.put("oldVersion", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		database.updateLibraryField(id, "oldVersion", json);
		book.setOldVersion(version);
	}

	/**
	 * Clears the stored and in-memory spine changes once they have been applied.
	 */
	private void clearSyncState(Book book) {
		String bookId = book.getId();
		database.updateSpineChanges(bookId, (JSONArray) null, (JSONArray) null);
		book.setChangedSpines(null);
		book.setDeletedSpines(null);
	}

	/**
	 * Combines the changed and deleted spines and removes bookmarks on them. With sync on,
	 * highlights on those spines are deleted and annotations are updated, with the TOC metadata
	 * passed only for deleted spines. With sync off, the annotations on them are deleted.
	 */
	private void saveAnnotationChanges(Book book, JSONObject tocMetadata) {
		String bookId = book.getId();
		JSONArray changedSpines = null;
		JSONArray deletedSpines = null;
		if (book != null) {
			changedSpines = book.getChangedSpines();
			deletedSpines = book.getDeletedSpines();
		}
		JSONArray spineList = null;

		try {
			spineList = mergeArrays(changedSpines, deletedSpines);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (spineList != null && spineList.length() > 0) {
			removeSpineBookmarks(spineList, bookId);
			if (syncEnabled == true) {
				database.deleteHighlightsForSpines(spineList, bookId);
				if (changedSpines != null && changedSpines.length() > 0) {
					database.updateAnnotationsForSpines(changedSpines, bookId, null);
				} 
				if (deletedSpines != null && deletedSpines.length() > 0) {
					database.updateAnnotationsForSpines(deletedSpines, bookId, tocMetadata);
				}
			} else {
				if (spineList.length() > 0) {
					database.deleteAnnotationsForSpines(spineList, bookId);
				}
			}
		}
	}

	/**
	 * Concatenates the arrays in argument order and skips nulls; two nulls give an empty array.
	 */
	private JSONArray mergeArrays(JSONArray... arg) throws JSONException {
	    JSONArray result = new JSONArray();
	    for (JSONArray jsonArray : arg) {
	        if (jsonArray == null) {
	            continue;
	        }
	        for (int i = 0; i < jsonArray.length(); i++) {
	            result.put(jsonArray.get(i));
	        }
	    }
	    return result;
	}

	private void saveDeletedAnnotations(JSONArray annotations) {
		database.deleteAnnotations(annotations);
	}
	
	/**
	 * Writes all highlights in one transaction. The database's isAnnotationDirty answer decides
	 * each case: null inserts the highlight with downloadStatus 0, false sends it through
	 * handleDownloadItem, and true only updates its position.
	 */
	private void saveHighlights(JSONArray annotations, String bookId) {
		JSONObject anno;
		String id;
		Boolean downloadStatus = false;
		database.beginTransaction();
		for (Integer i = 0; i < annotations.length(); i++) {
			try {
				anno = annotations.getJSONObject(i);
				id = anno.getString("id");
				downloadStatus = getDownloadStatus(id);
				
				if (downloadStatus == null) {
					anno.put("downloadStatus", 0);
					saveNewAnnotation(anno, bookId);
				} else {
					if (downloadStatus.booleanValue() == false) {
						handleDownloadItem(anno.toString(), bookId);
					} else {
						database.updateAnnotationPosition(id, anno);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	/**
	 * A voice item resets its download status when the stored audio id differs, and a file item
	 * has its files recorded. The annotation is then updated as neither dirty nor deleted.
	 */
	private void handleDownloadItem(String annotationJson, String bookId){
		try {
			JSONObject jsonObject = new JSONObject(annotationJson);
			String jsonType = "";
			Boolean isDirty = false;
			Boolean isDeleted = false;
			if(jsonObject.has("type")) {
				jsonType = jsonObject.getString("type");
			}
			if(jsonType.equals("voice")) {
				saveAudioItem(jsonObject);
			}
			if(jsonType.equals("file")) {
				saveBookFiles(jsonObject.toString(), bookId);
				jsonObject.put("downloadStatus", 0);
			}
			database.updateAnnotation(jsonObject, isDirty, isDeleted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Rewrites each file entry so its own id moves to fileId and it carries the annotation's id
	 * and the book id, then records it in the upload and download tables or updates its download
	 * status.
	 */
	private void saveBookFiles(String fileString, String bookId) {
		JSONObject subJson;
		try {
			JSONObject json = new JSONObject(fileString);
			String oldId= json.getString("id");
			JSONArray files = json.getJSONArray("files");
			int count = files.length();
			for (int i = 0; i < count; i++) {
				subJson = files.getJSONObject(i);
				String fileId = subJson.getString("id");
				subJson.put("fileId", fileId);
				subJson.put("id", oldId);
				subJson.put("bookId", bookId);
				if (getFileStatus(fileId) == null) {
					subJson.put("status", 3);
					subJson.put("isDirty", false);
					subJson.put("downloadStatus", 0);
					database.insertAnnotationUpload(subJson);
					database.insertAnnotationDownload(subJson);
				} else {
					json.put("downloadStatus", 0);
					database.updateAnnotationDownloadStatus(subJson);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private JSONObject getFileStatus(String fileId) {
		return null;
	}

	private void saveAudioItem(JSONObject jsonObject) {
		try {
			String id = jsonObject.getString("id");
			String audioId = getAudioId(id);
			if (jsonObject.getString("audioId").equals(audioId) == false) {
				jsonObject.put("downloadStatus", 0);
				database.updateAnnotationDownloadStatus(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	private String getAudioId(String annotationId) {
		return database.getAudioId(annotationId);
	}

	private Boolean getDownloadStatus(String id) {
		return database.isAnnotationDirty(id);
	}

	/**
	 * Inserts the annotation with its book id; voice and file annotations also get upload and
	 * download records.
	 */
	private void saveNewAnnotation(JSONObject json, String bookId) {
		String jsonType = "";
		try {
			json.put("bookId", bookId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		database.insertAnnotation(json);
		try {
			jsonType = json.getString("type");
			if (jsonType.equals("voice")) {
				saveVoiceRecord(json);
			} else if(jsonType.equals("file")) {
				saveFileRecords(json.toString());
				json.put("isDirty", false);
				json.put("downloadStatus", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void saveVoiceRecord(JSONObject json) {
		try {
			json.put("status", 3);
			json.put("isDirty", false);
			json.put("downloadStatus", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		database.insertAnnotationUpload(json);
		database.insertAnnotationDownload(json);
	}
	
	/**
	 * Creates one upload record and one download record per file, keyed by the annotation id.
	 * Example: annotation a1 with files [{"id":"f1"}] yields records with id a1, fileId f1, and
	 * a1's bookId.
	 */
	private void saveFileRecords(String fileString) {
		JSONObject json;
		JSONObject subJson;
		try {
			json = new JSONObject(fileString);
			String annotationId = json.getString("id");
			String bookId = json.getString("bookId");
			JSONArray files = json.getJSONArray("files");
			int count = files.length();
			for (int i = 0; i < count; i++) {
				subJson = files.getJSONObject(i);
				subJson.put("fileId", subJson.getString("id"));
				subJson.put("id", annotationId);
				subJson.put("bookId", bookId);
				try {
					subJson.put("status", 3);
					subJson.put("isDirty", false);
					subJson.put("downloadStatus", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				database.insertAnnotationUpload(subJson);
				database.insertAnnotationDownload(subJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only bookmarks whose spineId is not in the list and saves them. The dirty flag starts
	 * from the stored value and is raised by any kept bookmark that is dirty or deleted. Returns
	 * whether any bookmark was dropped.
	 */
	private boolean removeSpineBookmarks(JSONArray spines, String bookId) {
		Boolean isDirty = false;
		String spineId = "";
		JSONObject jsonObject  = null;
		JSONArray typeArray = null;
		boolean spinefound = false;
		
		jsonObject = database.getBookmarks(bookId);
		try {
			if(jsonObject.has("isDirty") == true) {
				isDirty = jsonObject.getBoolean("isDirty");
			}
			if(jsonObject.has("bookmarksData") == true) {
				typeArray = jsonObject.getJSONArray("bookmarksData");
			} else {
				typeArray = new JSONArray();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			JSONObject json = null;
			JSONArray tempArray = new JSONArray();
			Boolean add = false;
			for(int i=0; i<typeArray.length(); i++) {
				json = (JSONObject) typeArray.getJSONObject(i);
				spineId = json.getString("spineId");
				add = false;
				for(int j=0; j<spines.length(); j++) {
					if(spineId.equals(spines.get(j))) {
						add = true;
						spinefound = true;
						break;
					}
				}
				if(add == false) {
					tempArray.put(json);
					if(json.getBoolean("isDirty") == true || json.getBoolean("isDeleted") == true) {
						isDirty = true;
					}
				}
				
			}
			setAnnotationsEnabled(isDirty);
			database.saveBookmarks(tempArray, bookId, getAnnotationsEnabled());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spinefound;
	}

	/**
	 * Saves currentBook's bookmarks with the current dirty flag, with no other change.
	 */
	public void saveBookmarksNow() {
		JSONArray bookmarks = currentBook.buildBookmarks(false);
		database.saveBookmarks(bookmarks, currentBook.getId(), getAnnotationsEnabled());
	}

	public Annotation findAnnotationById(String id) {
		Annotation annotation;
		ArrayList<Annotation> annotations = currentBook.getAnnotations();
		for (Integer i = 0; i < annotations.size(); i++) {
			annotation = annotations.get(i);
			if (annotation.getId().equals(id)) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * Describes each book other than eReader 1.0 by id, status, subscriptions, version and, when
	 * present, its timestamp object. An empty shelf sends an empty books array.
	 */
	private JSONObject buildSyncJson(Boolean isManualRefresh) {
		JSONObject syncJson = new JSONObject();
		JSONArray bookList = new JSONArray();
		try {
			if (books != null && books.size() > 0) {
				for (int i = 0; i < books.size(); i++) {
					Book book = books.get(i);
					if (book.getType().equals("eReader 1.0") == false) {
						JSONObject bookJson = new JSONObject();
						bookJson.put("id", book.getId());
						bookJson.put("bookStatus", book.getBookStatus());
						bookJson.put("subscriptions", book.buildSubscriptions(AppConfig.syncAllSubscriptions, true));
						bookJson.put("version", book.getVersion());
						JSONObject timestampJson = parseJson(book.getTimestampJson());
						if (timestampJson != null && timestampJson.has("timestamp")) {
							bookJson.put(AppConstants.TIMESTAMP_KEY, timestampJson);
						}
						bookList.put(bookJson);
					}
				}
			}
			syncJson.put("books", bookList);
			addSubscriptionFilter(syncJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return syncJson;
	}

	/**
	 * Adds a one-entry filters array only when the tPSubscription setting is enabled.
	 */
	private void addSubscriptionFilter(JSONObject requestJson) {
		Log.d("", "inside of Library proxy **************************************************");
		if (AppConfig.tpSubscriptionEnabled) {
			JSONObject filter = new JSONObject();
			JSONArray filters = new JSONArray();
			try {
				filter.put("type", "tPSubscription");
				filter.put("value", AppConfig.tpSubscriptionId);
				filters.put(filter);
				requestJson.put("filters", filters);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for input that is null, empty or unparsable.
	 */
	private JSONObject parseJson(String jsonString) {
		JSONObject json = null;
		if (jsonString != null) {
			try {
				if (jsonString.equals("") == false) {
					json = new JSONObject(jsonString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
