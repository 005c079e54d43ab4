/*
 * Keeps the reader's local state in one SQLCipher database: the signed-in user, memberships, the
 * bookshelf and a second shelf table, annotations with their text parts, bookmarks, enrichments,
 * and the download, upload and analytics records. createInstance makes a single shared instance,
 * and getInstance hands it out. Every method works through the database handle opened in the
 * constructor. The synchronous methods read or write directly and return. The fetch methods run
 * their query in a QueryTask and pass the result to registered Observers as a NamedValue whose
 * name says what kind of result it is. Many rows keep a JSON text in extraParams, which several
 * methods read, merge and write back whole. onCreate builds the version 14 schema, and onUpgrade
 * replays the numbered steps between the stored version and that one.
 */
package com.tordenex.main;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import co.uk.dynamicreader.R;

import com.taldatra.config.AppFlags;
import com.taldatra.model.NamedValue;
import com.taldatra.util.ConnectivityHelper;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.common.AppConstants;
import com.tordenex.common.BookStorage;
import com.tordenex.common.DownloadFieldNames;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLCipher's SQLiteOpenHelper, so opening the file at version 14 runs onCreate or
 * onUpgrade. Implements StorageProvider, whose updateGroups is overridden below. The asynchronous
 * fetches do not return their results; they send them through notifier.
 */
public class DataManager extends SQLiteOpenHelper implements StorageProvider
{
	/**
	 * Handle used by every query. It stays null when both opening attempts in the constructor
	 * fail; fetchDownloads is the only method that checks for that.
	 */
	private SQLiteDatabase database;
	/**
	 * Carries every NamedValue result to the registered Observers. It is created last in the
	 * constructor, so it exists even when opening the database failed.
	 */
	private ChangeNotifier notifier;
	/**
	 * Shared instance, set once by createInstance. getInstance returns null until then.
	 */
	private static DataManager instance;
	
	String placeholder = "";
	private Activity activity;
	
	/**
	 * Passed to both opening attempts in the constructor, so the fallback path uses the same key
	 * as the first try.
	 */
	private String databaseKey;
	/**
	 * Kept for the QueryTasks, which are attached to it, and for the resource flags read in
	 * onUpgrade and fetchBookshelf.
	 */
	private Context context;
	/**
	 * Filled only by backfillIsbns during upgrade step 12. It maps each isbn to a comma-joined
	 * list of bookIds, and it is null in any process where that step did not run.
	 */
	HashMap<String, String> bookIdsByIsbn = null;
	
	/**
	 * Builds a helper with no context, name or database. database, notifier and context stay null,
	 * so none of the query or notify methods work on such an instance.
	 */
	public DataManager()
	{
		super(null, null, null, -1);
	}

	/**
	 * Opens or creates the file at databasePath at helper version 14. SQLiteOpenHelper calls
	 * onCreate for a new file, or onUpgrade for an older one, during the first open below.
	 */
	public DataManager(Context context, String databasePath)
	{
		super(context, databasePath, null, 14);
		this.context = context;
		// Initialises the helper before getInstance is asked for the database key below.
		ConnectivityHelper.init();
		
		if(AppFlags.encryptionEnabled)
		{
			databaseKey = ConnectivityHelper.getInstance().getDatabaseKey(context);
		}
		else
		{
			databaseKey = "";
		}
		
		try
		{
			// The writable open is what triggers schema creation or upgrade. The handle kept is
			// the one from the readable open that follows.
			this.database = getWritableDatabase(databaseKey);
			this.database = getReadableDatabase(databaseKey);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// When the helper cannot open the file, the file is first opened directly with a hook
			// that migrates its cipher settings, and then both helper opens are repeated.
			try
			{
				// The hook in openCipherDatabase runs cipher_migrate right after the key is
				// applied. This converts a file written in an older SQLCipher format so the helper
				// can open it on the next lines.
				this.database = openCipherDatabase(databasePath, databaseKey);
				this.database = getWritableDatabase(databaseKey);
				this.database = getReadableDatabase(databaseKey);
			}
			catch (Exception sqlException)
			{
				try {
					activity = (Activity) context;
				} catch (Exception exp) {
					exp.printStackTrace();
				}

			}
		}
		notifier = new ChangeNotifier();
	}

	/**
	 * Opens or creates the file directly through SQLCipher rather than through the helper, so no
	 * onCreate or onUpgrade runs here. The postKey hook runs once the password has been applied to
	 * the connection.
	 */
	private SQLiteDatabase openCipherDatabase(String pagePath, String password)
	{
		return SQLiteDatabase.openOrCreateDatabase(pagePath, password, null, new SQLiteDatabaseHook()
		{
			@Override
			public void preKey(SQLiteDatabase database) {}
	
			@Override
			public void postKey(SQLiteDatabase database)
			{
				// cipher_migrate must run after keying, which is why it sits in postKey and not in
				// preKey.
				database.rawExecSQL("PRAGMA cipher_migrate;");
			}
		});
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("create table UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , "
				+ "loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR );");
		
		db.execSQL("create table Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , "
				+ "author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , "
				+ "packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , "
				+ "groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR,"
				+ "searchDBDownloadStatus INTEGER,copyright NVARCHAR );");
		
		db.execSQL("create table Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , "
				+ "endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, "
				+ "extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR );");
		
		// Holds one row per text part of an annotation, linked by annotationId. type is text,
		// label or url, as written by insertAnnotationTexts; readers take type from column 1 and
		// the value from column 3.
		db.execSQL("create table AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , "
				+ "text NVARCHAR );");
		
		// Enrichments has no primary key. Its rows are cleared by isbn through deleteEnrichments
		// or deleteIsbnData.
		db.execSQL("create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , "
				+ "thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , "
				+ "data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , "
				+ "downloadUrl VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");
		
		// bookId is not a key here. saveBookmarks keeps one row per book by updating first and
		// inserting only when nothing was updated.
		db.execSQL("create table Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN );");
		
		// Holds one row per book, created by insertDownload with every id at 0. getDownloadId and
		// countDownloadsByIsbn search on the isbn at column 5.
		db.execSQL("create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , "
				+ "saveSyncDownloadId INTEGER , searchDownloadId INTEGER , isbn VARCHAR );");
		
		db.execSQL("create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , "
				+ "title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR , isbn VARCHAR );");
					
		db.execSQL("create table IF NOT EXISTS AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER , "
				+ "isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR);");
		
		db.execSQL("create table IF NOT EXISTS AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER , "
				+ "status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR);");
		
		// keyId autoincrements. The fetch methods return it as id, and deleteAnalytics takes it
		// back to remove a row.
		db.execSQL("create table AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR);");
		
		// type is the key, so both the insert and the update in upsertMembership address a
		// membership by its type.
		db.execSQL("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , "
				+ "expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
		
		// No upgrade step creates OP1Library; only this onCreate does.
		db.execSQL("create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , "
				+ "author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );");

		try {
			activity = (Activity) context;
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Replays every step after the stored version up to the new one. An upgrade from 10 to 14
		// runs the steps for 11, 12, 13 and 14 in that order, and versions with no case do
		// nothing.
		for (int version = oldVersion + 1; version <= newVersion; version++)
		{
			// An exception in any step lands in the catch below, whose break ends the loop, so no
			// later step runs in that upgrade.
			try 
			{
				switch (version)
				{
					case 6:
						addCopyrightColumn(db);
						break;
					case 11:
						createMembershipTable(db);
						break;
					case 12:
						addIsbnColumns(db);
						break;
					case 13:
						addEnrichmentStartRange(db);
						break;
					case 14:
						// Step 14 marks the appearance flags only when the app's resource flag
						// asks for it; otherwise it changes nothing.
						if(context.getResources().
								getBoolean(R.bool.upgradeRequiredForEnrichmentAppearance))
						{
							markEnrichmentsForAppearance(db);
						}
						break;
	
					default:
						break;
				}
				
				activity = (Activity) context;
			} 
			catch (Exception e) 
			{
				try 
				{
					activity = (Activity) context;
				}
				catch (Exception exp) 
				{
					exp.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Sets updateEnrichmentForAppearance to true in the extraParams of every Library book that has
	 * at least one Enrichments row for its isbn. The Library read uses the upgrade's db handle in
	 * the background step. countEnrichmentsByIsbn and the write go through the database field in
	 * the task's result step.
	 */
	private void markEnrichmentsForAppearance(final SQLiteDatabase db)
	{
		new QueryTask()
		{
			Cursor cursor;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(final Void... params)
			{
				// Columns come back in schema order, so below 3 is isbn and 14 is extraParams.
				cursor = db.rawQuery("select * from Library", null);
				return null;
			}
			
			protected void handleResult(final Void result)
			{
				
				try
				{
					 if (cursor != null && cursor.getCount() != 0)
					 {
						 cursor.moveToFirst();
						 
						 do 
						 {
							 String isbn = cursor.getString(3);
							 
							 int existsEnrichements = countEnrichmentsByIsbn(isbn);
							 // A book whose isbn has no enrichments is left unchanged: a count of
							 // 0 skips the row, while a count of 2 marks it.
							 if(existsEnrichements > 0)
							 {
								 String existingExtraparams = cursor.getString(14);
								 // The stored extraParams must be JSON object text. A row that
								 // fails to parse throws, and the catch below ends the whole loop.
								 JSONObject extrs = new JSONObject(existingExtraparams);
								 extrs.put("updateEnrichmentForAppearance", true);
								 
								 ContentValues enrichmentVals = new ContentValues();
								 enrichmentVals.put("extraParams", extrs.toString());
								 
								 // The update is keyed by isbn, so every Library row with that
								 // isbn receives this row's extraParams with the flag added.
								 database.update("Library", enrichmentVals, "isbn=?", new String[]{isbn});
							 }
						 } while (cursor.moveToNext());
					 }
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
				
				super.onPostExecute(result);
			}
			
		}.attach(context).execute();
	}

	/**
	 * Get count of enrichments of a book
	 * @param isbn
	 */
	public int countEnrichmentsByIsbn(String isbn){

		// count(*) always yields exactly one row, so the first row is read without checking the
		// cursor's size. A result of 0 means the isbn has no enrichments.
		int count = 0;
		String countQuery = "SELECT count(*) FROM Enrichments WHERE isbn = '"+isbn+"'";

		Cursor cursor = database.rawQuery(countQuery, null);

		if (cursor != null){
			try{
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
			finally{
				if (cursor != null) cursor.close();
			}
		}
		else{
			if (cursor != null) cursor.close();
		}

		return count;
	}

	/**
	 * Builds the shared instance on the first call only. Later calls keep the existing instance,
	 * even when they pass another context.
	 */
	public static void createInstance(Context context)
	{
		 if (instance == null)
	     {
	            try
	            {
	            	// SQLCipher's native libraries must be loaded before any database is opened,
	            	// so this call comes before the constructor.
	            	SQLiteDatabase.loadLibs(context);
	            	
					BookStorage fileManager = BookStorage.getInstance();
					
					// BookStorage is initialised here when no directory is set yet, so the
					// database file lands in its directory.
					if(fileManager.getDirectory() == null)
					{
						fileManager.initialize(context);
					}
					
					String databasePath = fileManager.getDirectory() + File.separator + "OpenPageDatabase.db";
					
	                instance = new DataManager(context, databasePath);
	                
	            }
	            catch(Exception exception)
	            {
	                Log.d("exception","in DataManger.java->createInstance()......" + exception.toString());
	                // Any failure above, including one from loadLibs or BookStorage, leads to a
	                // retry with the bare file name instead of the path in the storage directory.
	                instance = new DataManager(context, "OpenPageDatabase.db");
	            }
	     }
	}
	
	/**
	 * Returns null until createInstance has run.
	 */
	public static DataManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Call these three in the order beginTransaction, setTransactionSuccessful, endTransaction.
	 * endTransaction without setTransactionSuccessful rolls back everything done since
	 * beginTransaction.
	 */
	public void beginTransaction()
	{
		database.beginTransaction();
	}

	public void endTransaction()
	{
		database.endTransaction();
	}

	public void setTransactionSuccessful()
	{
		database.setTransactionSuccessful();
	}


	/**
	 * Reads the first UserInfo row in a QueryTask. It is sent as LOGIN_DATA_FETCHED with a JSON
	 * object, or LOGIN_NO_DATA when the table is empty. Columns are read by index: 0 userId, 1
	 * userName, 2 organization, 3 loggedIn, 4 extraParams, 5 accessToken.
	 */
	public void fetchLoginData() {
		new QueryTask() 
		{
			// runQuery fills this cursor, and handleResult reads and closes it.
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}

			protected Void runQuery(Void... params) 
			{
				cursor = database.rawQuery("select * from UserInfo", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{  
					// An empty table is reported with a null value, so listeners still get an
					// answer.
					if (cursor == null || cursor.getCount() == 0) 
					{ 
						NamedValue data = new NamedValue("LOGIN_NO_DATA", null);
						notifyListeners(data);
						return; 
					}
					
					Boolean isLoggedIn = false;
					cursor.moveToFirst();
					String userId = cursor.getString(0);
					String userName = cursor.getString(1);
					String organizationId = cursor.getString(2);

					if(organizationId == null)
					{
						organizationId = "";
					}
					
					// loggedIn is stored as an integer; any value above 0 reads as true.
					isLoggedIn = cursor.getInt(3) > 0;
					String userExtraParams = cursor.getString(4);
					
					// The stored extraParams must be JSON and must hold role. getString throws
					// when role is missing, and the catch below then ends the method without any
					// notification.
					JSONObject userExtraData = new JSONObject(userExtraParams);
					JSONObject data = new JSONObject();
					
					String role = userExtraData.getString("role");
					
					String email = "";
					if(userExtraData.has("email"))
					{
						email = userExtraData.getString("email");
					}
					
					String userReference = "";
					if(userExtraData.has("userReference"))
					{
						userReference = userExtraData.getString("userReference");
					}
					
					String imageUrl = "";
					if(userExtraData.has("imageUrl"))
					{
						imageUrl = userExtraData.getString("imageUrl");
					}
					
					// altServiceURL and rapplesModelType are copied only when stored. email,
					// userReference and imageUrl fall back to empty strings.
					if(userExtraData.has("altServiceURL"))
					{
						String altUrl = userExtraData.getString("altServiceURL");
						data.put("altServiceURL", altUrl);
					}
					
					if(userExtraData.has("rapplesModelType"))
					{
						int rapplesModelType = userExtraData.getInt("rapplesModelType");
						data.put("rapplesModelType", rapplesModelType);
					}
					
					String accessToken = cursor.getString(5);

					data.put("name", userName);
					data.put("userId", userId);
					data.put("loggedIn", isLoggedIn);
					data.put("organization", organizationId);
					data.put("role", role);
					data.put("email", email);
					data.put("imageUrl", imageUrl);
					data.put("accessToken", accessToken);
					data.put("userReference", userReference);
					// The organization value is sent twice, under organization and under orgId.
					// orgId is the key that handleLoginResponse and updateLoginData read it from.
					data.put("orgId", organizationId);
					// optString gives an empty string when organizationCode is absent.
					data.put("organizationCode", userExtraData.optString("organizationCode"));
					
					NamedValue namedValue = new NamedValue("LOGIN_DATA_FETCHED", data);
					notifyListeners(namedValue);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					// super.onPostExecute also runs after the early return above, because it sits
					// in finally.
					super.onPostExecute(result);
				}
			}

		}.attach(context).execute();
	}


	/**
	 * Writes loggedIn to every UserInfo row, since the null where clause matches all of them. It
	 * then notifies LOGIN_STATE_FETCHED on the calling thread before returning.
	 */
	public void setLoggedIn(Boolean loggedIn) {

		Log.d("Logout","setUserLoggedInStatus");
		
		ContentValues args = new ContentValues();
		args.put("loggedIn", loggedIn);
		
		database.update("UserInfo", args, null, null);
		
		NamedValue data = new NamedValue("LOGIN_STATE_FETCHED", loggedIn);
		notifyListeners(data);
		
		Log.d("Logout","setUserLoggedInStatus ends");
	}
	
	/**
	 * Reads every Library row into a JSON object in a QueryTask. With autoSync false, the list is
	 * sent as BOOKSHELF_DATA_FETCHED. With autoSync true, it goes to fetchOp1Books, which appends
	 * the OP1Library books and sends the combined list under the same name.
	 */
	public void fetchBookshelf(final Boolean autoSync)
	{
		new QueryTask() 
		{	
			Cursor cursor;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params) 
			{
				cursor = database.rawQuery("select * from Library", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{  
					if (cursor == null || cursor.getCount() == 0) 
					{ 
						// An empty shelf is reported with the tpSubscriptionSupport resource flag
						// as the value instead of a list.
						Boolean tpSupport = context.getResources().getBoolean(R.bool.tpSubscriptionSupport);
						NamedValue data = new NamedValue("BOOKSHELF_NO_DATA",tpSupport);
						notifyListeners(data);
						return; 
					}
					
					ArrayList<JSONObject> books = new ArrayList<JSONObject>();
					cursor.moveToFirst();
					
					do 
					{
						JSONObject bookData = new JSONObject();
						bookData.put("id", cursor.getString(0));
						bookData.put("title", cursor.getString(1));
						bookData.put("cover", cursor.getString(2));
						bookData.put("isbn", cursor.getString(3));
						bookData.put("author", cursor.getString(4));
						bookData.put("expiry", cursor.getString(5));
						// Column 14 is extraParams, and copyBookMetadata lifts the known keys out
						// of it onto the book. A value that is not JSON throws and ends the loop
						// without a notification.
						String extraParams = cursor.getString(14);
						JSONObject params = new JSONObject(extraParams);
						copyBookMetadata(bookData, params);
						bookData.put("publisher", cursor.getString(6));
						bookData.put("description", cursor.getString(7));
						bookData.put("src_url", cursor.getString(8));
						bookData.put("package_doc_path", cursor.getString(9));
						bookData.put("download_url", cursor.getString(10));
						bookData.put("encryptionKey", cursor.getString(11));
						bookData.put(AppConstants.LAST_READ_LOCATION, cursor.getString(12));
						bookData.put("groups", cursor.getString(13));
						bookData.put("downloadStatus", cursor.getInt(15));
						bookData.put("opcr_url", cursor.getString(16));
						// searchDBDownloadStatus is read as a string even though the column is
						// INTEGER, so listeners receive text such as "1".
						bookData.put("searchDBDownloadStatus", cursor.getString(17));

						String copyright = "";
						if (!cursor.isNull(cursor.getColumnIndex("copyright"))) {
							copyright = cursor.getString(cursor.getColumnIndex("copyright"));
						}
						bookData.put("copyright", copyright);
						
						books.add(bookData);
					} 
					while (cursor.moveToNext());
					
					if(!autoSync)
					{
						NamedValue namedValue = new NamedValue("BOOKSHELF_DATA_FETCHED", books);
						notifyListeners(namedValue);
					}
					else
					{
						fetchOp1Books(books);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
			
		}.attach(context).execute();
	}
	
	/**
	 * Appends each OP1Library row to the given list. The list is always sent as
	 * BOOKSHELF_DATA_FETCHED, because the notification sits in finally. An empty table, the early
	 * return or a parse error still delivers whatever books were gathered.
	 */
	public void fetchOp1Books(final ArrayList<JSONObject> books)
	{
		new QueryTask() 
		{	
			Cursor cursor;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params) 
			{
				cursor = database.rawQuery("select * from OP1Library", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{  
					if (cursor == null || cursor.getCount() == 0) 
					{ 
						return; 
					}
					
					cursor.moveToFirst();
					
					do 
					{
						JSONObject bookData = new JSONObject();
						bookData.put("id", cursor.getString(0));
						bookData.put("title", cursor.getString(1));
						bookData.put("cover", cursor.getString(2));
						bookData.put("isbn", cursor.getString(3));
						bookData.put("author", cursor.getString(4));
						// OP1Library uses column 5 for extraParams and column 6 for type, unlike
						// Library.
						bookData.put("type", cursor.getString(6));
						
						String extraParams = cursor.getString(5);
						JSONObject params = new JSONObject(extraParams);
						
						// Only subscriptions is lifted from the stored extraParams, since
						// insertOp1Book stores nothing else there.
						if(params.has("subscriptions"))
						{
							bookData.put("subscriptions", params.getJSONArray("subscriptions"));
						}
						
						books.add(bookData);
					} 
					while (cursor.moveToNext());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					NamedValue namedValue = new NamedValue("BOOKSHELF_DATA_FETCHED", books);
					notifyListeners(namedValue);
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
			
		}.attach(context).execute();
	}

	/**
	 * Loads a book's non-deleted annotations in a QueryTask and turns each row into JSON. The
	 * array then goes to fetchNextAnnotation, which attaches the stored texts one annotation at a
	 * time and sends ANNOTATION_DATA_FETCHED at the end. A book with no such annotations gets
	 * ANNOTATION_NO_DATA instead.
	 */
	public void fetchAnnotations(final String bookId) {

		new QueryTask() 
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}

			protected Void runQuery(Void... params) 
			{
				Integer deleted = 0;
				// The column list fixes the indexes read below, from 0 id to 13 lastModifiedTime.
				// deleted is compared with the text '0', which SQLite's numeric affinity for that
				// column turns into 0 before comparing.
				cursor = database.rawQuery("SELECT Annotations.id, Annotations.type, Annotations.groups, Annotations.startRange, "
						+ "Annotations.endRange, Annotations.chapterId, Annotations.topicId, Annotations.spineId, Annotations.bookId, "
						+ "Annotations.dirty, Annotations.extraParams, Annotations.deleted, Annotations.inSession, "
						+ "Annotations.lastModifiedTime FROM Annotations WHERE Annotations.bookId  = '" + bookId + "' AND deleted= '"
						+ deleted + "' ", null);

				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{
					if (cursor == null || cursor.getCount() == 0) 
					{ 
						NamedValue namedValue = new NamedValue("ANNOTATION_NO_DATA", null);
						notifyListeners(namedValue);
						return; 
					}
					
					JSONArray annotations = new JSONArray();
					cursor.moveToFirst();
					
					do 
					{
						JSONObject annotation = new JSONObject();
						annotation.put("id", cursor.getString(0));
						
						String annotationType = cursor.getString(1);
						annotation.put("type", annotationType);
						
						// groups must be stored as JSON array text. insertAnnotation stores
						// whatever string the caller sent under groups.
						JSONArray groups = new JSONArray(cursor.getString(2));
						annotation.put("groups", groups);
						
						annotation.put("startRange", cursor.getInt(3));
						annotation.put("endRange", cursor.getInt(4));
						annotation.put("chapterId", cursor.getString(5));
						annotation.put("topicId", cursor.getString(6));
						annotation.put("spineId", cursor.getString(7));
						annotation.put("bookId", cursor.getString(8));
						
						Boolean isDirty = cursor.getInt(9) > 0;
						annotation.put("isDirty", isDirty);
						
						String extraParams = cursor.getString(10);
						JSONObject params = new JSONObject(extraParams);
						if(params.has("userId"))
						{
							annotation.put("userId", params.getString("userId"));
						}
						
						if(params.has("rangyId"))
						{
							annotation.put("rangyId", params.getInt("rangyId"));
						}
						
						// owner is required: stored extraParams without it throws and ends the
						// whole load without any notification.
						annotation.put("owner", params.getString("owner"));
						
						if(annotationType.equals("hyperlink") || 
								annotationType.equals("voice")
								|| annotationType.equals("file")
								|| annotationType.equals("highlight"))
						{
							// The type is written into the parsed extras because
							// applyTypeSpecificData picks its branch from its second argument's
							// type. Here the copy goes from the stored extras onto the annotation.
							params.put("type", annotationType);
							applyTypeSpecificData(annotation, params);
						}
						
						Boolean deleted = cursor.getInt(11) > 0;
						annotation.put("deleted", deleted);

						Boolean inSession = cursor.getInt(12) > 0;
						annotation.put("inSession", inSession);
						annotation.put("lastModifiedTime", cursor.getString(13));
						
						annotations.put(annotation);
					} 
					while (cursor.moveToNext());
					
					// The text lookup starts with the first annotation, and each step schedules
					// the next one.
					Integer start = 0;
					fetchNextAnnotation(annotations, start);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}

		}.attach(context).execute();
	}
	
	/**
	 * Walks the array by index, one step per call. Highlights are passed over at once. Any other
	 * type goes to attachAnnotationTexts, whose query result calls back here with the following
	 * index. With [note, highlight, weblink] the steps are 0 (query), 1 (skip), 2 (query); then
	 * index 3 exceeds the last index 2, and ANNOTATION_DATA_FETCHED is sent with the texts filled
	 * in.
	 */
	public void fetchNextAnnotation(JSONArray pendingAnnotations, Integer startIndex) throws JSONException
	{
		// An empty array notifies at once, since 0 is greater than -1.
		if(startIndex > (pendingAnnotations.length() - 1))
		{
			NamedValue namedValue = new NamedValue("ANNOTATION_DATA_FETCHED", pendingAnnotations);
			notifyListeners(namedValue);
		}
		else
		{
			JSONObject annotation = pendingAnnotations.getJSONObject(startIndex);
			String type = annotation.getString("type");
			
			if(!type.equals("highlight"))
			{
				attachAnnotationTexts(pendingAnnotations, annotation, startIndex);
			}
			else
			{
				// Highlights have no text entries, so move on to the next one
				Integer nextIndex = startIndex + 1;
				fetchNextAnnotation(pendingAnnotations, nextIndex);
			}
		}
	}
	
	/**
	 * Queries the AnnotationsText rows of one annotation and writes them onto that annotation
	 * object in place through putAnnotationText. It then continues the chain with the next index,
	 * also when the annotation has no text rows.
	 */
	public void attachAnnotationTexts(final JSONArray pendingAnnotations, final JSONObject annotation, Integer currentIndex)
	{
		// Captured as a final value so the task's result step can pass it on to
		// fetchNextAnnotation.
		final Integer nextIndex = currentIndex + 1;
		
		new QueryTask() 
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}

			protected Void runQuery(Void... params) 
			{
				String id = "";
				// A missing id leaves the empty string, which matches no text rows, so the chain
				// moves on.
				try
				{
					id = annotation.getString("id");
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				cursor = database.rawQuery("select * from AnnotationsText where annotationId = '" + id + "'", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{
					if (cursor == null || cursor.getCount() == 0) 
					{
						fetchNextAnnotation(pendingAnnotations, nextIndex);
						return;
					}
					
					cursor.moveToFirst();
					
					do
					{
						// Column 1 is the part's type (text, label or url) and column 3 is its
						// value.
						String type = cursor.getString(1);
						String text = cursor.getString(3);
						
						putAnnotationText(annotation, type, text);
					}
					while (cursor.moveToNext());
					
					fetchNextAnnotation(pendingAnnotations, nextIndex);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}

		}.attach(context).execute();
	}
	
	/**
	 * Removes an annotation row outright when allowed, and otherwise marks it deleted. With
	 * completelyRemove true, any row with the id is removed. With false, only an in-session row is
	 * removed: an out-of-session annotation deletes 0 rows and gets deleted = true instead, which
	 * keeps it visible to fetchDeletedAnnotationIds.
	 */
	public void deleteAnnotation(String id, Boolean completelyRemove)
	{
		String clause = "";
		
		if(completelyRemove)
		{
			clause = "id= '" + id + "'";
		}
		else
		{
			clause = "inSession = '" + String.valueOf(1) + "' AND id= '" + id + "'";
		}
		
		long result = database.delete("Annotations", clause,null);
		
		if(result > 0)
		{
			// Texts are removed only together with a physically deleted row; a soft-deleted
			// annotation keeps its texts.
			deleteAnnotationTexts(id);
		}
		else
		{
			ContentValues args = new ContentValues();
			args.put("deleted", true);
			database.update("Annotations", args, "id=?", new String[]{id});
		}
	}

	/**
	 * Delete the multiple annotations
	 * @param annotations
	 */
	public void deleteAnnotations(JSONArray annotations)
	{

		// Deletes annotations by id in one statement, then their text rows. Each id read adds ",?"
		// to a starting "?", so three ids give "?,?,?,?". The last two characters are cut below,
		// leaving "?,?,?", one placeholder per id.
		String[] args = new String[annotations.length()];
		String questionMarks = "?";

		for(int i = 0; i < annotations.length(); i++){
			try{
				args[i] = annotations.getString(i);
				questionMarks += ",?";
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		// Drop the extra placeholder added for the last entry
		if(questionMarks.contains(",")){
			questionMarks = questionMarks.substring(0, questionMarks.length() - 2);
		}
		Log.d("QuestionMark","QuestionMark--"+questionMarks);

		String deleteAnnotationClause = "id IN ("+questionMarks+")";
		long result = this.database.delete("Annotations", deleteAnnotationClause ,args);
		Log.d("DeletedAnnotations","DeletedAnnotations--"+result);

		// Text rows are removed only when at least one annotation row was deleted, using the same
		// placeholders and ids.
		if(result>0){
			String deleteAnnotationTextClause = "annotationId IN ("+questionMarks+")";
			this.database.delete("AnnotationsText", deleteAnnotationTextClause, args);
		}
	}

	/**
	 * For given bookId and spineIds, the annotations need to get updated
	 * @param spineIds
	 * @param bookId
	 * @param newPlaceholderExtraParams
	 */
	public void updateAnnotationsForSpines(JSONArray spineIds, String bookId, JSONObject newPlaceholderExtraParams){

		// Moves a book's in-session annotations on the given spines to the placeholder position.
		// startRange and endRange become -1, the value hasUnplacedAnnotations looks for.
		// chapterId, topicId and spineId are replaced when newPlaceholderExtraParams is given. The
		// ids are found first with group_concat and then updated by id.
		String[] args = new String[spineIds.length()];
		String questionMarks = "?";

		for(int i = 0; i < spineIds.length(); i++){
			questionMarks += ",?";
			try{
				args[i] = spineIds.getString(i);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		// First get the ids of the matching in-session annotations
		String annotationIds = "";

		String query = "select group_concat(id, ',') from annotations where bookId = '"+bookId+"' and spineId IN ("
					+questionMarks+") and inSession = 1";

		Log.d("199C","query -- "+query);
		// group_concat returns a single row holding the matching ids joined by commas, such as
		// "a1,a2" for two matches, or NULL when nothing matches.
		Cursor cursor = this.database.rawQuery(query , args );
		if (cursor != null){
			if (cursor.getCount() != 0){
				cursor.moveToFirst();
				annotationIds = cursor.getString(0);
			}
		}
		if(cursor != null)
			cursor.close();

		String[] updateArgs = null;
		// A NULL or empty result leaves updateArgs null.
		if(annotationIds!=null && !annotationIds.equals("")){
			updateArgs = annotationIds.split(",");
		}

		// Then move them to the placeholder position
		questionMarks = "?";
		if(updateArgs!=null && updateArgs.length>0){
			for(int i = 0; i < updateArgs.length; i++){
				questionMarks += ",?";
			}
		}
		String updateAnnotationClause = "id IN ("+questionMarks+")";
		ContentValues placeholderVals = new ContentValues();

		placeholderVals.put("startRange", -1);
		placeholderVals.put("endRange", -1);
		// Without placeholder params, only the ranges are reset. If a key is missing, getString
		// throws after the earlier keys were put, so only those reach the update: a missing
		// topicId still moves chapterId.
		if(newPlaceholderExtraParams != null)
		{
			try
			{
				placeholderVals.put("chapterId", newPlaceholderExtraParams.getString("chapterId"));
				placeholderVals.put("topicId", newPlaceholderExtraParams.getString("topicId"));
				placeholderVals.put("spineId", newPlaceholderExtraParams.getString("spineId"));
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		int result = database.update("Annotations", placeholderVals, updateAnnotationClause, updateArgs);
		Log.d("LOG_DB",result+"");
	}


	/**
	 * Delete highlights for given spine ids only
	 * @param spineIds
	 * @param bookId
	 */
	public boolean deleteHighlightsForSpines(JSONArray spineIds, String bookId){

		// Deletes a book's highlight annotations on the given spines and reports whether any row
		// was removed. No AnnotationsText rows are touched, since insertAnnotationTexts never
		// writes any for highlights.
		String[] args = new String[spineIds.length()];
		String questionMarks = "?";

		for(int i = 0; i < spineIds.length(); i++){
			questionMarks += ",?";
			try{
				args[i] = spineIds.getString(i);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}


		String annotationIds = "";

		String query = "select group_concat(id, ',') from annotations where bookId = '"+bookId+"' and spineId IN ("
				+questionMarks+") and type= 'highlight'";

		Log.d("199C","query -- "+query);
		// Spine ids are bound as arguments, while bookId is part of the SQL text. The matching ids
		// come back comma-joined, as in updateAnnotationsForSpines.
		Cursor cursor = this.database.rawQuery(query , args );
		if (cursor != null){
			if (cursor.getCount() != 0){
				cursor.moveToFirst();
				annotationIds = cursor.getString(0);
			}
		}
		if(cursor != null)
			cursor.close();

		String[] deleteArgs = null;
		if(annotationIds!=null && !annotationIds.equals("")){
			deleteArgs = annotationIds.split(",");
		}

		questionMarks = "?";
		if(deleteArgs!=null && deleteArgs.length>0){
			questionMarks = "?";
			for(int i = 0; i < deleteArgs.length; i++){
				questionMarks += ",?";
			}
		}

		String deleteHighlightClause = "id IN ("+questionMarks+")";
		long result = this.database.delete("Annotations", deleteHighlightClause, deleteArgs);
		if(result>0){
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Delete annotations at spineId and bookId level.
	 * @param spineIds
	 * @param bookId
	 */
	public void deleteAnnotationsForSpines(JSONArray spineIds, String bookId){

		// Deletes every annotation of a book on the given spines, whatever its type or session
		// state, then their text rows using the same id list.
		String[] args = new String[spineIds.length()];
		String questionMarks = "?";

		for(int i = 0; i < spineIds.length(); i++){
			questionMarks += ",?";
			try{
				args[i] = spineIds.getString(i);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}


		String annotationIds = "";

		String query = "select group_concat(id, ',') from annotations where bookId = '"+bookId+"' and spineId IN ("
				+questionMarks+")";

		Cursor cursor = this.database.rawQuery(query , args );
		if (cursor != null){
			if (cursor.getCount() != 0){
				cursor.moveToFirst();
				annotationIds = cursor.getString(0);
			}
		}
		if(cursor != null)
			cursor.close();

		String[] updateArgs = null;
		if(annotationIds!=null && !annotationIds.equals("")){
			updateArgs = annotationIds.split(",");
		}


		questionMarks = "?";
		if(updateArgs!=null && updateArgs.length>0){
			questionMarks = "?";
			for(int i = 0; i < updateArgs.length; i++){
				questionMarks += ",?";
			}
		}

		String deleteAnnotationClause = "id IN ("+questionMarks+")";
		long result = this.database.delete("Annotations", deleteAnnotationClause ,updateArgs);
		if(result>0){
			String deleteAnnoTextClause = "annotationId IN ("+questionMarks+")";
			database.delete("AnnotationsText", deleteAnnoTextClause, updateArgs);
		}
	}

	/**
	 * Removes all text parts (text, label, url) of one annotation. deleteAnnotation calls it only
	 * after the annotation row itself was deleted.
	 */
	private void deleteAnnotationTexts(String annotationId)
	{
		String whereClause = "annotationId= '" + annotationId + "'";
		database.delete("AnnotationsText", whereClause,null);		
	}
	
	/**
	 * Collects the ids of annotations flagged deleted, which are the soft deletes made by
	 * deleteAnnotation. deletedAnnotationsFetched is always sent, with an empty list when there
	 * are none.
	 */
	public void fetchDeletedAnnotationIds() {

		new QueryTask() 
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}

			protected Void runQuery(Void... params)
			{
				cursor = database.rawQuery("select id from Annotations where deleted = '1'", null);

				return null;
			}

			protected void handleResult(final Void result) 
			{

				try 
				{
					ArrayList<String> deletedIds = new ArrayList<String>();

					if (cursor != null && cursor.getCount() != 0){
						cursor.moveToFirst();

						do 
						{
							String annotationId = cursor.getString(0);
							deletedIds.add(annotationId);

						} 
						while (cursor.moveToNext());
					}
					NamedValue nameValObj = new NamedValue("deletedAnnotationsFetched",deletedIds);
					notifyListeners(nameValObj);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}

		}.attach(context).execute();
	}

	/**
	 * Puts one stored text part onto an annotation according to the annotation's type. A note
	 * takes the value as noteText whatever the part's type. A weblink maps label and url.
	 * hyperlink, voice and file take only label. Other parts and types are ignored, which mirrors
	 * what insertAnnotationTexts writes.
	 */
	private void putAnnotationText(JSONObject object, String field, String value) throws JSONException
	{
		String type = object.getString("type");
		
		if(type.equals("note"))
		{
			object.put("noteText", value);
		}
		else if(type.equals("weblink"))
		{
			if(field.equals("label"))
			{
				object.put("label", value);
			}
			else if(field.equals("url"))
			{
				object.put("url", value);
			}
		}
		else if(type.equals("hyperlink")|| 
				type.equals("voice")
				|| type.equals("file"))
		{
			if(field.equals("label"))
			{
				object.put("label", value);
			}
		}
	}
	
	/**
	 * Reads one Library row by bookId and sends it as BOOKDETAIL_DATA_FETCHED, or sends
	 * BOOKDETAIL_NO_DATA when recordsFound is 0. The caller supplies recordsFound, and the cursor
	 * is read without its own size check. Unlike the other fetches, this one runs on
	 * AsyncTask.THREAD_POOL_EXECUTOR, so it can run alongside tasks started with execute.
	 */
	public void fetchBookDetail(final String bookId, final int recordsFound)
	{
		new QueryTask()
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}

			protected Void runQuery(Void... params) 
			{
				cursor = database.rawQuery("select * from Library where bookId = '" + bookId + "'", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{	
					if(cursor == null)
					{
						return;
					}
					cursor.moveToFirst();
					
					if(recordsFound == 0)
					{
						NamedValue data = new NamedValue("BOOKDETAIL_NO_DATA",null);
						notifyListeners(data);
					}
					else
					{
						ArrayList<JSONObject> books = new ArrayList<JSONObject>();
						cursor.moveToFirst();
						JSONObject book = new JSONObject();
						book.put("id", cursor.getString(0));
						book.put("title", cursor.getString(1));
						book.put("cover", cursor.getString(2));
						book.put("isbn", cursor.getString(3));
						book.put("author", cursor.getString(4));
						book.put("expiry", cursor.getString(5));
						book.put("publisher", cursor.getString(6));
						book.put("description", cursor.getString(7));
						book.put("src_url", cursor.getString(8));
						book.put("package_doc_path", cursor.getString(9));
						book.put("download_url", cursor.getString(10));
						// encryptionKey (column 11) is left out of the detail object, unlike in
						// fetchBookshelf.
						book.put(AppConstants.LAST_READ_LOCATION, cursor.getString(12));
						book.put("groups", cursor.getString(13));
						String params = cursor.getString(14);
						
						JSONObject extraParams = new JSONObject(params);
						copyBookMetadata(book, extraParams);
						book.put("downloadStatus", cursor.getInt(15));
						book.put("opcr_url", cursor.getString(16));
						book.put("searchDBDownloadStatus", cursor.getString(17));
						String copyright = "";
						if (!cursor.isNull(cursor.getColumnIndex("copyright"))) {
							copyright = cursor.getString(cursor.getColumnIndex("copyright"));
						}
						book.put("copyright", copyright);
						books.add(book);
						NamedValue namedValue = new NamedValue("BOOKDETAIL_DATA_FETCHED",book);
						notifyListeners(namedValue);
					}
					
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				} 
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
				
			}
			
		}.attach(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Copies the known keys from a book's stored extraParams onto the book object, each only when
	 * present. All copies share one try block. A value of the wrong type, such as bookReadStatus
	 * holding "x", throws at getInt; the keys after it are not copied, and those before it stay
	 * copied.
	 */
	private void copyBookMetadata(JSONObject book, JSONObject extraParams)
	{
		try
		{
			if(extraParams.has("tpSubscriptionId"))
			{
				book.put("tpSubscriptionId", extraParams.getString("tpSubscriptionId"));
			}
			if(extraParams.has("totalGroups"))
			{
				book.put("totalGroups", extraParams.getString("totalGroups"));
			}
			if(extraParams.has("isPublished"))
			{
				book.put("isPublished", extraParams.getBoolean("isPublished"));
			}
			if(extraParams.has("subscriptions"))
			{
				book.put("subscriptions", extraParams.getJSONArray("subscriptions"));
			}
			if(extraParams.has("bookStatus"))
			{
				book.put("bookStatus", extraParams.getString("bookStatus"));
			}

			if(extraParams.has("version"))
			{
				book.put("version", extraParams.getString("version"));
			}
			if(extraParams.has("oldVersion")){
				book.put("oldVersion", extraParams.getString("oldVersion"));
			}
			if(extraParams.has("updateRequiredOnType"))
			{
				book.put("updateRequiredOnType", extraParams.getInt("updateRequiredOnType"));
			}
			
			if(extraParams.has("revokeMessage"))
			{
				book.put("revokeMessage", extraParams.getString("revokeMessage"));
			}
			
			if(extraParams.has("lastSyncTime"))
			{
				book.put("lastSyncTime", extraParams.getString("lastSyncTime"));
			}
			
			if(extraParams.has("bookReadStatus"))
			{
				book.put("bookReadStatus", extraParams.getInt("bookReadStatus"));
			}
			
			if(extraParams.has("isBookDetailPopulated"))
			{
				book.put("isBookDetailPopulated", extraParams.getInt("isBookDetailPopulated"));
			}
			
			if(extraParams.has("isSaveSyncPopulated"))
			{
				book.put("isSaveSyncPopulated", extraParams.getInt("isSaveSyncPopulated"));
			}
			if(extraParams.has(AppConstants.UPDATE_REQUIRED_TYPE_KEY)){
				book.put(AppConstants.UPDATE_REQUIRED_TYPE_KEY, extraParams.getInt(AppConstants.UPDATE_REQUIRED_TYPE_KEY));
			}

			if(extraParams.has("glossaryDefined")){
				book.put("glossaryDefined", extraParams.getBoolean("glossaryDefined"));
			}

			if(extraParams.has("pendingInvites")){
				book.put("pendingInvites", extraParams.getInt("pendingInvites"));
			}
			
			if(extraParams.has("isSearchDBEncrypted")){
				book.put("isSearchDBEncrypted", extraParams.getBoolean("isSearchDBEncrypted"));
			}
			
			if(extraParams.has("requireCustomSelection")){
				book.put("requireCustomSelection", extraParams.getBoolean("requireCustomSelection"));
			}
			
			if(extraParams.has("isEnrichmentSecured")){
				book.put("isEnrichmentSecured", extraParams.getBoolean("isEnrichmentSecured"));
			}

			if(extraParams.has(AppConstants.STRING_FIELD_KEY)){
				book.put(AppConstants.STRING_FIELD_KEY, extraParams.getString(AppConstants.STRING_FIELD_KEY));
			}

			if (extraParams.has("groupSuppression")){
				book.put("groupSuppression", extraParams.getBoolean("groupSuppression"));
			}

			if(extraParams.has("settings")){
				// settings is copied with opt, so an object, a string or any other stored type
				// passes through as it is.
				book.put("settings", extraParams.opt("settings"));
			}

			if (extraParams.has("updateEnrichmentForAppearance")){
				book.put("updateEnrichmentForAppearance", extraParams.getBoolean("updateEnrichmentForAppearance"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers an observer for every NamedValue sent through notifyListeners. Observable does not
	 * add the same observer twice.
	 */
	public void addObserver(Observer observer)
	{
		notifier.addObserver(observer);
	}
	
	public synchronized void removeObserver(Observer observer)
	{
		notifier.deleteObserver(observer);
	}
	
	/**
	 * Observable only notifies after setChanged, which is why the flag is set first. Observers run
	 * on the calling thread, which for the QueryTask fetches is the one running handleResult. An
	 * exception from an observer is printed and not passed on, and observers later in the list are
	 * not called.
	 */
	public synchronized void notifyListeners(NamedValue namedValue)
	{
		try
		{
			notifier.setChanged();
			notifier.notifyObservers(namedValue);
			notifier.clearChanged();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Stores a server book list in one transaction and sends the processed books as
	 * BOOKSHELF_DATA_FETCHED. With autoSync on, books of type "eReader 1.0" go to OP1Library with
	 * the shared subscriptions attached. All other books go through upsertBook as inserts.
	 * Failures are caught per book, so the transaction is always committed with the books that
	 * succeeded.
	 */
	public void saveBookshelf(JSONArray books, Boolean autoSync, JSONArray subscriptions) {
		
		ArrayList<JSONObject> booksData = new ArrayList<JSONObject>();
		beginTransaction();
		
		if(books != null)
		{
			for (int i = 0; i < books.length(); i++)
			{
				try 
				{
					JSONObject book = books.getJSONObject(i);
					
					if(autoSync && book.optString("type").equals("eReader 1.0"))
					{
						book.put("subscriptions", subscriptions);
						insertOp1Book(book);
						booksData.add(book);
					}
					else
					{
						if(book != null){
							// The incoming version is copied to oldVersion before the insert. A
							// book without version throws here and is skipped: it is neither
							// stored nor sent.
							book.put("oldVersion", book.getString("version"));
						}
						
						upsertBook(book, "insert", null);
						booksData.add(book);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setTransactionSuccessful();
		endTransaction();
		
		NamedValue data = new NamedValue("BOOKSHELF_DATA_FETCHED", booksData);
		notifyListeners(data);
	}
	
	/**
	 * Writes a server book into Library, building its extraParams from the incoming JSON.
	 * Operation "insert" adds a new row with zeroed counters. "update" rewrites the row and merges
	 * the new extraParams over the stored ones. Any other value writes nothing.
	 */
	public void upsertBook(JSONObject book, String operation, Book retrievedBook)
	{
		JSONObject extraParams = new JSONObject();
		String existingTpSubscriptionId = null;

		// Carry over the stored values when an existing book is given
		if(retrievedBook != null){
			existingTpSubscriptionId = retrievedBook.getTpSubscriptionId();

			try
			{
				if (!book.has("glossaryDefined")){
					extraParams.put("glossaryDefined", retrievedBook.isGlossaryDefined());
				}
				else{
					extraParams.put("glossaryDefined", book.get("glossaryDefined"));
				}

				/*
				 *  If the key is not present in the new json and the object in database is not null
				 *  use the existing value 
				 */
				if(!book.has("requireCustomSelection") && retrievedBook.getRequireCustomSelection()!=null){
					// The stored requireCustomSelection is carried over only when it is non-null.
					// When the book has the key, it is written again further down.
					extraParams.put("requireCustomSelection", retrievedBook.getRequireCustomSelection());
				}else if(book.has("requireCustomSelection")){
					extraParams.put("requireCustomSelection", book.get("requireCustomSelection"));
				}


				if (!book.has("groupSuppression")){
					extraParams.put("groupSuppression", retrievedBook.isGroupSuppression());
				}
				else{
					extraParams.put("groupSuppression", book.get("groupSuppression"));
				}
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}		

		try
		{
			extraParams.put("totalGroups", getStringOr("totalGroups", book));
			extraParams.put("bookStatus", getStringOr("bookStatus", book));
			extraParams.put("version", getStringOr("version", book));

			if(book.has("oldVersion"))
			{
				extraParams.put("oldVersion", getStringOr("oldVersion", book));
			}

			// subscriptions is required. A book without it throws here and nothing is written,
			// since the catch covers the whole write.
			JSONArray subscriptions = book.getJSONArray("subscriptions");
			extraParams.put("subscriptions", subscriptions);

			extraParams.put("revokeMessage", getStringOr("revokeMessage", book));
			// Missing integers are stored as -1 and missing booleans as false, through getIntOr
			// and getBooleanOr.
			extraParams.put("updateRequiredOnType", getIntOr("updateRequiredOnType", book));
			extraParams.put(AppConstants.UPDATE_REQUIRED_TYPE_KEY, getIntOr(AppConstants.UPDATE_REQUIRED_TYPE_KEY, book));
			extraParams.put("pendingInvites", getIntOr("pendingInvites", book));
			extraParams.put("isSearchDBEncrypted", getBooleanOr("isSearchDBEncrypted", book));
			
			if(book.has("requireCustomSelection")) {
				extraParams.put("requireCustomSelection", getBooleanOr("requireCustomSelection", book));
			}
			
			if(book.has("isEnrichmentSecured")) {
				extraParams.put("isEnrichmentSecured", getBooleanOr("isEnrichmentSecured", book));
			}

			String tpSubscriptionId = findTpSubscriptionId(subscriptions);

			// Prefer the id from the subscriptions, else keep the stored one
			if(tpSubscriptionId != null){
				extraParams.put("tpSubscriptionId",tpSubscriptionId);
			}
			else{
				if(existingTpSubscriptionId !=null){
					extraParams.put("tpSubscriptionId",existingTpSubscriptionId);
				}

			}

			if(book.has("isPublished"))
			{
				extraParams.put("isPublished", getBooleanOr("isPublished", book));
			}
			
			if(book.has(AppConstants.STRING_FIELD_KEY)){
				extraParams.put(AppConstants.STRING_FIELD_KEY, getStringOr(AppConstants.STRING_FIELD_KEY, book));
			}
			
			ContentValues args = new ContentValues();
			// The id is also the row key for the update. A book without id gets the empty string
			// from getStringOr.
			String bookId = getStringOr("id", book);
			
			args.put("bookId", bookId);
			args.put("bookTitle", getStringOr("title", book));
			args.put("cover", getStringOr("cover", book));
			args.put("isbn", getStringOr("isbn", book));
			args.put("author", getStringOr("author", book));
			args.put("expiry", getStringOr("expiry", book));
			args.put("publisher", getStringOr("publisher", book));
			args.put("description", getStringOr("description", book));
			args.put("url", getStringOr("src_url", book));
			args.put("packageDocumentPath", getStringOr("package_doc_path", book));
			args.put("downloadURL", getStringOr("download_url", book));
			args.put("encryptionKey", getStringOr("encryptionKey", book));
			args.put("lastReadLocation", getStringOr(AppConstants.LAST_READ_LOCATION, book));
			// Both branches below replace this extraParams value: update with the merged object,
			// insert with the version that carries the counters.
			args.put("extraParams", extraParams.toString());
			args.put("opcr_url", getStringOr("opcr_url", book));
			args.put("copyright", getStringOr("copyright", book));

			if(operation.equals("update"))
			{
				// The stored extra params keep what the server does not send (read status, sync time, settings)
				Cursor stored = database.rawQuery("SELECT extraParams FROM Library WHERE bookId = ?", new String[]{bookId});
				if (stored.moveToFirst() && stored.getString(0) != null)
				{
					JSONObject merged = new JSONObject(stored.getString(0));
					Iterator<String> keys = extraParams.keys();
					while (keys.hasNext())
					{
						String key = keys.next();
						merged.put(key, extraParams.get(key));
					}
					args.put("extraParams", merged.toString());
				}
				stored.close();
				// On update, groups, downloadStatus and searchDBDownloadStatus are not in args, so
				// their stored values stay.
				database.update("Library", args, "bookId=?", new String[]{bookId});
			}
			else if(operation.equals("insert"))
			{
				// A new book starts with its read status and both populated flags at 0. These go
				// into extraParams after args already holds it, which is why extraParams is put
				// again below.
				extraParams.put("bookReadStatus",0);
				extraParams.put("isBookDetailPopulated",0);
				extraParams.put("isSaveSyncPopulated",0);
				args.put("downloadStatus",0);
				args.put("searchDBDownloadStatus",0);
				args.put("groups", getStringOr("groups", book));
				args.put("extraParams", extraParams.toString());
				database.insert("Library", null, args);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the tpSubscriptionId of the first subscription that has one, or null if none does.
	 * Entries that are not JSON objects are printed and passed over. For example, [{},
	 * {"tpSubscriptionId":"s2"}] yields "s2".
	 */
	private String findTpSubscriptionId(JSONArray subscriptions){
		for(int i = 0; i< subscriptions.length(); i++){
			try {
				JSONObject subscription = subscriptions.getJSONObject(i);
				if(subscription.has("tpSubscriptionId")){
					return subscription.getString("tpSubscriptionId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Stores a book in OP1Library with only its subscriptions in extraParams. A book without
	 * subscriptions throws and is not stored.
	 */
	public void insertOp1Book(JSONObject book)
	{
		JSONObject extraParams = new JSONObject();
		ContentValues args = new ContentValues();
		
		try
		{
			extraParams.put("subscriptions", book.getJSONArray("subscriptions"));
			args.put("bookId", getStringOr("id", book));
			args.put("bookTitle", getStringOr("title", book));
			args.put("cover", getStringOr("cover", book));
			args.put("isbn", getStringOr("isbn", book));
			args.put("author", getStringOr("author", book));
			args.put("extraParams", extraParams.toString());
			args.put("type", getStringOr("type", book));
			database.insert("OP1Library", null, args);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void clearOp1Library()
	{
		try
		{
			database.delete("OP1Library", null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes one membership keyed by type. "insert" adds it, "update" rewrites the row with that
	 * type, and any other operation writes nothing. A missing max books value is stored as -1, and
	 * a missing drmMobileEnabled as false.
	 */
	public void upsertMembership(JSONObject membershipData, String operation)
	{
		try 
		{
			ContentValues args = new ContentValues();
			String membershipType = getStringOr("type", membershipData);
			args.put("type", membershipType);
			args.put("name", getStringOr("name", membershipData));
			args.put("userId", getStringOr("userId", membershipData));
			args.put("expiry", getStringOr("expiry", membershipData));
			args.put("status", getStringOr("status", membershipData));
			args.put("drmMobileEnabled", getBooleanOr("drmMobileEnabled", membershipData));
			args.put("maxBooksAllowed", getIntOr(AppConstants.MAX_BOOKS_ALLOWED, membershipData));
			
	        if(operation.equals("insert"))
	        {
				database.insert("Membership", null, args);
	        }
	        else if(operation.equals("update"))
	        {
				database.update("Membership", args, "type=?", new String[]{membershipType});
	        }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends a user's memberships as MEMBERSHIP_INFO_FETCHED, with the JSON array converted to a
	 * string as the value. Nothing is sent when the user has no memberships.
	 */
	public void fetchMemberships(final String userId)
	{
		new QueryTask() 
		{	
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params)
			{
				cursor = database.rawQuery("select * from Membership where userId = '" + userId + "'", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{  
					if (cursor == null || cursor.getCount() == 0) 
					{
						return; 
					}
					
					JSONArray memberships = new JSONArray();
					cursor.moveToFirst();
					
					do 
					{
						JSONObject membershipData = new JSONObject();
						
						// Columns follow the Membership schema, from 0 type to 6 maxBooksAllowed.
						// drmMobileEnabled is stored as an integer, and any value above 0 reads as
						// true.
						membershipData.put("type", cursor.getString(0));
						membershipData.put("userId", cursor.getString(1));
						membershipData.put("name", cursor.getString(2));
						membershipData.put("expiry", cursor.getString(3));
						membershipData.put("status", cursor.getString(4));
						membershipData.put(AppConstants.DRM_MOBILE_ENABLED, cursor.getInt(5) > 0);
						membershipData.put(AppConstants.MAX_BOOKS_ALLOWED, cursor.getInt(6));
						
						memberships.put(membershipData);
					} 
					while (cursor.moveToNext());
					
					NamedValue namedValue = new NamedValue("MEMBERSHIP_INFO_FETCHED", memberships.toString());
					notifyListeners(namedValue);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
			
		}.attach(context).execute();
	}


	public void deleteMembership(String membershipType)
	{
		try
		{
			String clause = "type = '" + membershipType + "'";
			database.delete("Membership", clause, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes a book's per-user data. With pageOnly false, the Library and Download rows are
	 * removed too. With true, the book stays on the shelf and keeps its download row.
	 */
	public void deleteBook(String bookId, Boolean pageOnly) 
	{
		try 
		{
			String clause = "bookId = '" + bookId + "'";
			
			if(!pageOnly)
			{
				database.delete("Library", clause, null);
				database.delete("Download", clause, null);
			}
			
			database.delete("Bookmarks", clause, null);
			database.delete("Annotations", clause, null);
			database.delete("AnnotationUpload", clause, null);
			database.delete("AnnotationDownload", clause, null);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears a book's reader data (bookmarks, annotations with their texts, and upload and
	 * download records) but keeps its Library and Download rows.
	 */
	public void deleteBookData(String bookId)
	{
		try 
		{
			String clause = "bookId = '" + bookId + "'";
			
			database.delete("Bookmarks", clause, null);
			// The texts have no bookId: they go with the book's annotations, before those
			database.delete("AnnotationsText", "annotationId IN (SELECT id FROM Annotations WHERE bookId = ?)", new String[]{bookId});
			database.delete("Annotations", clause, null);
			database.delete("AnnotationUpload", clause, null);
			database.delete("AnnotationDownload", clause, null);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the records keyed by isbn: asset downloads, enrichments, and the Download rows of
	 * every book with that isbn.
	 */
	public void deleteIsbnData(String isbn)
	{
		String whereClause = "isbn = '" + isbn + "'";
		database.delete("AssetDownload", whereClause, null);
		int deletedNo = database.delete("Enrichments", whereClause, null);
		Log.d("reader", isbn + "success"+deletedNo);
		database.delete("Download", whereClause,null);
	}
	
	/**
	 * Returns the value as a string, or "" when the key is missing or JSON null. A number such as
	 * 5 comes back as "5".
	 */
	private String getStringOr(String key, JSONObject object) throws JSONException {
		return object.has(key) && !object.isNull(key) ? object.getString(key) : "";
	}
	
	/**
	 * Returns -1 for a missing key. A present value that cannot be read as a number throws a
	 * JSONException to the caller.
	 */
	private int getIntOr(String key, JSONObject object) throws JSONException {
		return object.has(key) ? object.getInt(key) : -1;
	}
	
	/**
	 * Returns false for a missing key. The strings "true" and "false" are accepted; other values
	 * throw.
	 */
	private boolean getBooleanOr(String key, JSONObject object) throws JSONException {
		return object.has(key) ? object.getBoolean(key) : false;
	}

	/**
	 * Sends one BOOKMARKS_FETCHED per Bookmarks row of the book. Each holds the parsed
	 * bookmarksData array and isDirty.
	 */
	public void fetchBookmarks(final String bookId) 
	{
		new QueryTask() 
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}

			protected Void runQuery(Void... params) 
			{
				cursor = database.rawQuery("select * from Bookmarks where bookId = '" + bookId + "'", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				boolean fetched = false;
				try 
				{	
					if (cursor == null || cursor.getCount() == 0)
					{ 
						return; 
					}
					
					cursor.moveToFirst();
					
					do
					{
						JSONObject bookmarkData = new JSONObject();
						// Column 1 is the parameters text saved by saveBookmarks, and it must
						// parse as a JSON array.
						String bookmarks = cursor.getString(1);
						
						bookmarkData.put("bookmarksData", new JSONArray(bookmarks));
						bookmarkData.put("isDirty", cursor.getInt(2) > 0);
						
						NamedValue data = new NamedValue("BOOKMARKS_FETCHED",bookmarkData);
						notifyListeners(data);
						fetched = true;
					}
					while (cursor.moveToNext());
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					
					// No bookmarks were sent: the listeners are told that there are none
					if (!fetched)
					{
						NamedValue data = new NamedValue("BOOKMARKS_FETCHED",new JSONObject());
						notifyListeners(data);
					}
					
					super.onPostExecute(result);
				}
			}
			
		}.attach(context).execute();
	}
	
	/**
	 * Synchronous form of fetchBookmarks that reads only the first row. It returns an empty object
	 * when the book has no row or the stored text does not parse.
	 */
	public JSONObject getBookmarks(String bookId) 
	{
		JSONObject bookmarkData = new JSONObject(); 
		
		Cursor cursor = database.rawQuery("select * from Bookmarks where bookId = '" + bookId + "'", null);
		
		try 
		{	
			if (cursor == null || cursor.getCount() == 0)
			{ 
				return bookmarkData; 
			}
			
			cursor.moveToFirst();
			
			String bookmarks = cursor.getString(1);
			bookmarkData.put("bookmarksData", new JSONArray(bookmarks));
			bookmarkData.put("isDirty", cursor.getInt(2) > 0);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}
				
		return bookmarkData;
	}

	/**
	 * Keeps one Bookmarks row per book. The existing row is updated; only when the update matches
	 * nothing are bookId added and a row inserted.
	 */
	public void saveBookmarks(JSONArray bookmarks, String bookId, Boolean isDirty) 
	{
		// A null list stores NULL in parameters.
		String bookmarksData = bookmarks != null ? bookmarks.toString() : null;
		 
		ContentValues bookmarkVals = new ContentValues();
		bookmarkVals.put("parameters", bookmarksData);
		bookmarkVals.put("dirty", isDirty);

		int bookmarksUpdated = database.update("Bookmarks", bookmarkVals, "bookId=?", new String[]{bookId});

		if (bookmarksUpdated < 1) 
		{
		    bookmarkVals.put("bookId", bookId);
			database.insert("Bookmarks", null, bookmarkVals);
		}
	}
	
	/**
	 * Writes a book's detail fields into its Library row, then starts mergeLibraryExtraParams to
	 * fold the book's flags into extraParams. BOOKDETAIL_DATA_FETCHED is always sent with the
	 * given object, even when a step threw, and it goes out before the asynchronous merge
	 * finishes.
	 */
	public void updateBookDetail(JSONObject book, String bookId)
	{
		try 
		{
			// Throws when the last read location is not an object
			String lastReadLocation = "";
			if(book.has(AppConstants.LAST_READ_LOCATION))
			{
				lastReadLocation = book.getJSONObject(AppConstants.LAST_READ_LOCATION).toString();
			}
			
			String groups = "";
			if(book.has("groups"))
			{
				// groups must be a JSON array here, and its text form is what gets stored.
				JSONArray groupsObject = book.getJSONArray("groups");
				groups = groupsObject.toString();
			}
			
			ContentValues args = new ContentValues();

			args.put("url", getStringOr("src_url", book));
			args.put("packageDocumentPath", getStringOr("package_doc_path", book));
			args.put("downloadURL", getStringOr("download_url", book));
			args.put("lastReadLocation", lastReadLocation);
			args.put("groups", groups);
			args.put("opcr_url", getStringOr("opcr_url", book));
			database.update("Library", args, "bookId=?", new String[]{bookId});
			mergeLibraryExtraParams(bookId, book);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			NamedValue data = new NamedValue("BOOKDETAIL_DATA_FETCHED", book);
			notifyListeners(data);
		}
	}

	/**
	 * Inserts a new annotation with deleted set to false, then its text parts through
	 * insertAnnotationTexts. The extraParams JSON always holds userId, rangyId (-1 when missing)
	 * and owner, plus type-specific data. hyperlink and highlight get theirs through
	 * applyTypeSpecificData; voice and file get theirs inline. Any exception, such as a hyperlink
	 * missing linkedBookId, skips the insert.
	 */
	public void insertAnnotation(JSONObject annotation)
	{
		try
		{
			String type = getStringOr("type", annotation);
			JSONObject specificDataCollection = new JSONObject();
			
			specificDataCollection.put("userId", getStringOr("userId", annotation));
			specificDataCollection.put("rangyId", getIntOr("rangyId", annotation));
			specificDataCollection.put("owner", getStringOr("owner", annotation));
			
			if(type.equals("hyperlink") || 
					type.equals("highlight"))
			{
				applyTypeSpecificData(specificDataCollection, annotation);
			}
			else if(type.equals("voice"))
			{
				specificDataCollection.put("length", getIntOr("length", annotation));
				specificDataCollection.put("size", getIntOr("size", annotation));
				specificDataCollection.put("audioId", getStringOr("audioId", annotation));
				specificDataCollection.put("downloadUrl", getStringOr("downloadUrl", annotation));
			}
			else if(type.equals("file"))
			{
				JSONArray files = new JSONArray();
				specificDataCollection.put("files", annotation.has("files") ? annotation.getJSONArray("files") : files);
			}
			
			String annotationParams = specificDataCollection.toString();

			ContentValues args = new ContentValues();
			args.put("id", getStringOr("id", annotation));
			args.put("type", getStringOr("type", annotation));
			// groups is stored as the caller's string, and fetchAnnotations later parses it as a
			// JSON array.
			args.put("groups", getStringOr("groups", annotation));
			args.put("startRange", getIntOr("startRange", annotation));
			args.put("endRange", getIntOr("endRange", annotation));
			args.put("chapterId", getStringOr("chapterId", annotation));
			args.put("topicId", getStringOr("topicId", annotation));
			args.put("spineId", getStringOr("spineId", annotation));
			args.put("bookId", getStringOr("bookId", annotation));
			// The input key is isDirty, while the column is named dirty.
			args.put("dirty", getBooleanOr("isDirty", annotation));
			args.put("extraParams", annotationParams);
			args.put("deleted", false);
			args.put("lastModifiedTime", getStringOr("lastModifiedTime", annotation));
			args.put("inSession", getBooleanOr("inSession", annotation));

			database.insert("Annotations", null, args);

			insertAnnotationTexts(annotation);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Function to get the dirty bit of annotation of given id
	 * @param id
	 */
	public Boolean isAnnotationDirty(String id){

		// Returns true or false from the dirty column, or null when no annotation has the id:
		// reading an empty cursor throws, and the catch sets null.
		Boolean isDirty = null;
		String query = "select dirty from Annotations where id = '"+id+"'";
		Cursor cursor = database.rawQuery(query, null);

		try{
			cursor.moveToFirst();
			int result = cursor.getInt(0);
			if(result==0){
				isDirty = false;
			}
			else{
				isDirty = true;
			}
		}
		catch(Exception e){
			isDirty = null;
		}
		finally{
			cursor.close();
		}
		return isDirty;
	}

	/**
	 * Get the id of annotations which are not in sessions
	 */
	public JSONArray getOutOfSessionAnnotationIds(){

		// insertAnnotation and updateAnnotation store inSession as 0 or 1. The ids of rows with 0
		// are returned as a JSON array, which is empty when there are none.
		String query = "select id from Annotations where inSession = 0";
		Cursor cursor = database.rawQuery(query, null);
		ArrayList<String> output = new ArrayList<String>();
		try{
			if(cursor!=null && cursor.getCount()!=0)
			{
				cursor.moveToFirst();
				do{
					String id = cursor.getString(0);
					output.add(id);
				}while(cursor.moveToNext());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(cursor!=null)
				cursor.close();
		}

		return new JSONArray(output);
	}
	
	/**
	 * Copies the fields of one annotation type from collection onto object, picking the branch
	 * from collection's type. It runs in three directions: fetchAnnotations copies stored extras
	 * onto the annotation, insertAnnotation copies the annotation into fresh extras, and
	 * updateAnnotationExtraParams copies an edited annotation over the stored extras.
	 */
	private void applyTypeSpecificData(JSONObject object, JSONObject collection) throws JSONException
	{
		String type = collection.getString("type");
		
		if(type.equals("hyperlink"))
		{
			// get throws when a key is missing, so linkedBookId, linkedBookTitle,
			// linkedChapterTitle and linkedSpineId are required. Only linkedTopicId is optional.
			object.put("linkedBookId", collection.get("linkedBookId"));
			object.put("linkedBookTitle", collection.get("linkedBookTitle"));
			object.put("linkedChapterTitle", collection.get("linkedChapterTitle"));
			object.put("chapterId", getStringOr("chapterId", collection));
			object.put("linkedSpineId", collection.get("linkedSpineId"));

			if(collection.has("linkedTopicId"))
				object.put("linkedTopicId", collection.get("linkedTopicId"));
		}
		else if(type.equals("voice"))
		{
			// Voice numbers default to -1 and strings to "" when absent.
			object.put("length", getIntOr("length", collection));
			object.put("size", getIntOr("size", collection));
			object.put("audioId", getStringOr("audioId", collection));
			object.put("downloadUrl", getStringOr("downloadUrl", collection));
		}
		else if(type.equals("highlight"))
		{
			if(collection.has("cssClass"))
			{
				object.put("cssClass", getStringOr("cssClass", collection));
			}

			// Keep an already present selectedText
			if(collection.has("selectedText") && !object.has("selectedText")){
				object.put("selectedText", getStringOr("selectedText", collection));
			}
		}
		else if(type.equals("file"))
		{
			JSONArray files = new JSONArray();
			// A file annotation without files gets an empty array rather than no key.
			object.put("files", collection.has("files") ? collection.getJSONArray("files") : files);
		}
	}
	
	/**
	 * Updates an existing annotation's texts, extras and row fields. Text parts are updated
	 * directly, by type. For hyperlink, voice, file and highlight, refreshAnnotationExtras later
	 * writes extraParams. That task also sets dirty from the annotation's own isDirty key (false
	 * when absent), after the dirty argument has been written here.
	 */
	public void updateAnnotation(JSONObject annotation, Boolean isDirty, Boolean isInSession) throws JSONException 
	{
		ContentValues args = new ContentValues();
		
		String annotationId = annotation.getString("id");
		String annotationType = annotation.getString("type");
		
		if (annotationType.equals("note"))
		{
			updateAnnotationText(annotation.getString("noteText"), "text", annotationId);
		}
		else if (annotationType.equals("weblink"))
		{
			updateAnnotationText(annotation.getString("label"), "label", annotationId);
			updateAnnotationText(annotation.getString("url"), "url", annotationId);
		}
		else if (annotationType.equals("hyperlink"))
		{
			updateAnnotationText(annotation.getString("label"), "label", annotationId);
			refreshAnnotationExtras(annotation);
		}
		else if (annotationType.equals("voice"))
		{
			updateAnnotationText(annotation.getString("label"), "label", annotationId);
			refreshAnnotationExtras(annotation);
		}
		else if (annotationType.equals("file"))
		{
			updateAnnotationText(annotation.getString("label"), "label", annotationId);
			refreshAnnotationExtras(annotation);
		}
		else if(annotationType.equals("highlight"))
		{
			refreshAnnotationExtras(annotation);
		}
		
		// A null isInSession or isDirty leaves that column as stored.
		if(isInSession != null){
			args.put("inSession", isInSession);
		}

		if(isDirty != null)
		{
			args.put("dirty", isDirty);
		}

		if(annotation.has("startRange"))
		{
			// Ranges are put as text; the INTEGER column's affinity stores numeric text such as
			// "42" as the number 42.
			args.put("startRange", annotation.optString("startRange"));
		}

		if(annotation.has("endRange"))
		{
			args.put("endRange", annotation.optString("endRange"));
		}

		if(annotation.has("spineId"))
		{
			args.put("spineId", annotation.optString("spineId"));
		}

		if(annotation.has("chapterId"))
		{
			args.put("chapterId", annotation.optString("chapterId"));
		}

		if(annotation.has("topicId"))
		{
			args.put("topicId", annotation.optString("topicId"));
		}
		
		// groups and lastModifiedTime are required. When either is missing, getString throws to
		// the caller before this row update, although the text updates above have already run.
		args.put("groups", annotation.getString("groups"));
		args.put("lastModifiedTime", annotation.getString("lastModifiedTime"));
		
		database.update("Annotations", args, "id=?", new String[]{annotationId});
	}

	/**
	 * This function updates spineId,chapterId, topicId,endRange , startRange
	 * @param annotation
	 */
	
	public void updateAnnotationPosition(String annotationId, JSONObject annotation){
		// Writes the position fields of one annotation. A missing key throws and stops the puts,
		// but the update still runs with the fields read so far: without topicId, only startRange,
		// endRange and chapterId change.
		ContentValues args = new ContentValues();
		try {
			args.put("startRange", annotation.getInt("startRange"));
			args.put("endRange", annotation.getInt("endRange"));
			args.put("chapterId", annotation.getString("chapterId"));
			args.put("topicId", annotation.getString("topicId"));
			args.put("spineId", annotation.getString("spineId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		database.update("Annotations", args, "id=?", new String[]{annotationId});
	}
	
	/**
	 * Reads the annotation's stored extraParams in a QueryTask and passes each row to
	 * updateAnnotationExtraParams, which lays the edited fields over it and writes it back.
	 */
	private void refreshAnnotationExtras(final JSONObject annotation) throws JSONException
	{
		final String annotationID = annotation.getString("id");
		new QueryTask()
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params)
			{
				cursor = database.rawQuery("select extraParams from Annotations where id = '" + annotationID + "'", null);
				
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try
				{
					if(cursor == null || cursor.getCount() == 0)
					{
						return;
					}
					
					cursor.moveToFirst();
					
					do
					{
						String params = cursor.getString(0);
						updateAnnotationExtraParams(params, annotation);
					}
					while(cursor.moveToNext());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.attach(context).execute();
	}
	
	/**
	 * Parses the stored extraParams, lays the type-specific fields of collection over it through
	 * applyTypeSpecificData, and writes the result together with dirty. dirty is collection's
	 * isDirty, or false when that key is absent.
	 */
	protected void updateAnnotationExtraParams(String params, JSONObject collection)
	{
		ContentValues specificData = new ContentValues();
		Boolean dirty = false;
		String id = "";
		try
		{
			JSONObject existingData = new JSONObject(params);
			applyTypeSpecificData(existingData, collection);
			specificData.put("extraParams", existingData.toString());
			id = collection.getString("id");
			if(collection.has("isDirty"))
			{
				dirty = collection.getBoolean("isDirty");
			}
			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		specificData.put("dirty", dirty);
		// When parsing or reading the id fails, id stays "" and the update matches only a row
		// whose id is empty.
		String arg = "id='" + id + "'";
		database.update("Annotations", specificData, arg, null);
	}
	
	/**
	 * Updates the text part of the given type for one annotation. It never inserts, so a part that
	 * insertAnnotationTexts did not store stays missing.
	 */
	private void updateAnnotationText(String value, String type, String id) 
	{
		ContentValues update = new ContentValues();
		update.put("text", value);
		
		String arg = "annotationId='" + id + "' AND type='" + type + "'";

		database.update("AnnotationsText", update, arg, null);
	}

	/**
	 * Stores an annotation's text parts by type: a note's noteText as "text", a weblink's label
	 * and url, and a label for hyperlink, voice and file. Highlights and other types store none.
	 * searchAnnotations looks only at text and label parts, so weblink urls are not searched.
	 */
	public void insertAnnotationTexts(JSONObject annotation)
	{
		try 
		{
			String type = annotation.getString("type");
			String id = annotation.getString("id");
			
			if(type.equals("note"))
			{
				insertAnnotationText(annotation.getString("noteText"), "text", id);
			}
			else if(type.equals("weblink"))
			{
				insertAnnotationText(annotation.getString("label"), "label", id);
				insertAnnotationText(annotation.getString("url"), "url", id);
			}
			else if(type.equals("hyperlink") || 
	    				type.equals("voice")
	    				|| type.equals("file"))
			{
				insertAnnotationText(annotation.getString("label"), "label", id);
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void insertAnnotationText(String value, String type, String id)
	{
		ContentValues args = new ContentValues();
		
		args.put("type", type);
		args.put("annotationId", id);
		args.put("text", value);

		database.insert("AnnotationsText", null, args);
	}

	/**
	 * Turns a login reply into a UserInfo row and reports the outcome. A reply with an error key
	 * sends LOGIN_FAILED with the message and writes nothing. Otherwise the profile fields go into
	 * extraParams, the row is inserted, and LOGIN_DATA_FETCHED carries the reply as received, not
	 * in its stored shape.
	 */
	public void handleLoginResponse(JSONObject data) 
	{
		try
		{
			if(data.has("error"))
			{
				String message = data.optString("error");
				NamedValue namedValue = new NamedValue("LOGIN_FAILED", message);
				notifyListeners(namedValue);
			}
			else
			{
				JSONObject extraParams = new JSONObject();
				extraParams.put("deviceId", getStringOr("deviceId", data));
				// The reply's userName goes into extraParams as name, while the reply's name fills
				// the userName column.
				extraParams.put("name", getStringOr("userName", data));
				extraParams.put("organizationCode", getStringOr("organizationCode", data));
				extraParams.put("role", getStringOr("role", data));
				extraParams.put("email", getStringOr("email", data));
				extraParams.put("imageUrl", getStringOr("imageUrl", data));
				extraParams.put("altServiceURL", getStringOr("altServiceURL", data));
				
				if(data.has("userReference"))
				{
					extraParams.put("userReference", getStringOr("userReference", data));
				}
				
				if(data.has("rapplesModelType"))
				{
					extraParams.put("rapplesModelType", data.getInt("rapplesModelType"));
				}
				
				String parameters = extraParams.toString();
				
				ContentValues args = new ContentValues();
				args.put("userName", getStringOr("name", data));
				args.put("userId", getStringOr("userId", data));
				// orgId fills the organization column, which fetchLoginData reports back as both
				// organization and orgId.
				args.put("organization", getStringOr("orgId", data));
				args.put("loggedIn", getBooleanOr("loggedIn", data));
				args.put("extraParams", parameters);
				args.put("accessToken", getStringOr("accessToken", data));

				database.insert("UserInfo", null, args);
				
				NamedValue namedValue = new NamedValue("LOGIN_DATA_FETCHED", data);
				notifyListeners(namedValue);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates the book's Download row with every download id at 0. updateDownloadField sets each
	 * id later, and getDownloadId skips rows whose downloadId is 0.
	 */
	public void insertDownload(String bookId, String isbn)
	{
		try
		{
			ContentValues args = new ContentValues();
			
			args.put("bookId", bookId);
			args.put("downloadId", 0);
			args.put("bookDetailDownloadId", 0);
			args.put("isbn", isbn);
			args.put("saveSyncDownloadId", 0);
			args.put("searchDownloadId", 0);
			database.insert("Download", null, args);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends every Download row, joined with its Library title and cover, as DOWNLOAD_DATA_FETCHED.
	 * The list is empty when there are none.
	 */
	public void fetchDownloads(final boolean onlyActive)
	{
		new QueryTask() 
		{
			Cursor cursor = null;
			// Filled in handleResult and sent as the value; it is empty when nothing was read.
			ArrayList<JSONObject> results = new ArrayList<JSONObject>();
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params)
			{
				if(database != null)
				{
					// The left outer join keeps Download rows whose book is not in Library; their
					// title and cover are then null. Columns 0 to 5 are the Download columns, and
					// title and cover are found by name.
					cursor = database.rawQuery("SELECT * FROM Download LEFT OUTER JOIN Library ON Download.bookId = Library.bookId", null);
				}
				
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{	
					if (cursor == null || cursor.getCount() == 0)
					{ 
						NamedValue data = new NamedValue("DOWNLOAD_DATA_FETCHED", results);
						notifyListeners(data);
						
						return; 
					}
					
					cursor.moveToFirst();
					
					do
					{
						JSONObject object = new JSONObject();
						
						object.put(DownloadFieldNames.BOOK_ID, cursor.getString(0));
						object.put(DownloadFieldNames.DOWNLOAD_ID, cursor.getLong(1));
						object.put(DownloadFieldNames.BOOK_DETAIL_DOWNLOAD_ID, cursor.getLong(2));
						object.put(DownloadFieldNames.SAVE_SYNC_DOWNLOAD_ID,cursor.getLong(3));
						object.put(DownloadFieldNames.SEARCH_DOWNLOAD_ID,cursor.getLong(4));
						object.put(DownloadFieldNames.ISBN, cursor.getString(5));
						
						object.put(DownloadFieldNames.BOOK_TITLE, cursor.getString(cursor.getColumnIndexOrThrow("bookTitle")));
						object.put(DownloadFieldNames.COVER, cursor.getString(cursor.getColumnIndexOrThrow("cover")));
						results.add(object);
						
					}
					while (cursor.moveToNext());
					
					NamedValue data = new NamedValue("DOWNLOAD_DATA_FETCHED", results);
					notifyListeners(data);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
			
		}.attach(context).execute();
	}

	/**
	 * field must name a Download column; the value is written to that book's row.
	 */
	public void updateDownloadField(String bookId, String field, long value)
	{
		String clause = "bookId = '" + bookId + "'";
    	ContentValues args = new ContentValues();

    	args.put(field, value);
    	database.update("Download", args, clause, null);
	}

	/**
	 * Rewrites the UserInfo row of the user in userInfo, with the same field mapping as
	 * handleLoginResponse, then sends LOGIN_DATA_FETCHED with the given object. No row is inserted
	 * when the user is not stored yet.
	 */
	public void updateLoginData(JSONObject userInfo)
	{
		JSONObject extraParams = new JSONObject();
		
		try
		{
			extraParams.put("deviceId", getStringOr("deviceId", userInfo));
			extraParams.put("name", getStringOr("userName", userInfo));
			extraParams.put("organizationCode", getStringOr("organizationCode", userInfo));
			extraParams.put("role", getStringOr("role", userInfo));
			extraParams.put("email", getStringOr("email", userInfo));
			extraParams.put("imageUrl", getStringOr("imageUrl", userInfo));
			extraParams.put("altServiceURL", getStringOr("altServiceURL", userInfo));
			
			if(userInfo.has("rapplesModelType"))
			{
				extraParams.put("rapplesModelType", userInfo.getInt("rapplesModelType"));
			}
			
			if(userInfo.has("userReference"))
			{
				extraParams.put("userReference", getStringOr("userReference", userInfo));
			}
			
			String parameters = extraParams.toString();
			String userId = getStringOr("userId", userInfo);
			
			ContentValues args = new ContentValues();
			args.put("userName", getStringOr("name", userInfo));
			args.put("userId", userId);
			args.put("organization", getStringOr("orgId", userInfo));
			args.put("loggedIn", getBooleanOr("loggedIn", userInfo));
			args.put("extraParams", parameters);
			args.put("accessToken", getStringOr("accessToken", userInfo));

			String arg = "userId = '" + userId + "'"; 
			database.update("UserInfo", args, arg,null);
			
			NamedValue namedValue = new NamedValue("LOGIN_DATA_FETCHED", userInfo);
			notifyListeners(namedValue);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the book's Download row and sends DOWNLOAD_ROW_DELETED with the number of rows
	 * removed. The count is 0 when nothing matched or the delete failed, and the same count is
	 * returned.
	 */
	public int deleteDownload(String bookId)
	{
		int result = 0;

		try
		{
			String clause = "bookId = '" + bookId + "'";
			result = database.delete("Download", clause, null);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		
		NamedValue data = new NamedValue("DOWNLOAD_ROW_DELETED", result);
		notifyListeners(data);
		
		return result;
	}
	
	/**
	 * Inserts a book's enrichments inside one transaction, tagging each with the given isbn and
	 * bookId. A failing entry is printed and skipped, and the rest are still committed.
	 */
	public void saveEnrichments(JSONArray enrichments, String isbn, String bookId, boolean enrichToBeDownload)
	{
		ContentValues args;
		JSONObject enrichment;
		beginTransaction();
		
		int length = enrichments.length();
		for (int i = 0; i < length; i++)
		{
			try 
			{
				enrichment = enrichments.getJSONObject(i);
				args = new ContentValues();
				
				args.put("id", getStringOr("id", enrichment));
				args.put("type", getStringOr("type", enrichment));
				args.put("widgetId", getStringOr("widgetId", enrichment));
				args.put("title", getStringOr("title", enrichment));
				args.put("url", getStringOr("url", enrichment));
				args.put("thumb", getStringOr("thumb", enrichment));
				args.put("chapterId", getStringOr("chapterId", enrichment));
				args.put("topicId", getStringOr("topicId", enrichment));
				args.put("spineId", getStringOr("spineId", enrichment));
				args.put("isbn", isbn);
				args.put("widgetType", getStringOr("widgetType",enrichment));
				args.put("data_url", getStringOr("data_url",enrichment));
				args.put("fileSize", getIntOr("fileSize",enrichment));
				// downloadable is stored as text. A JSON true becomes "true", which getEnrichments
				// parses back with Boolean.parseBoolean. A missing key becomes "", which
				// getEnrichments leaves out.
				args.put("downloadable", getStringOr("downloadable", enrichment));
				args.put("level", getIntOr("level", enrichment));
				args.put("launchFile", getStringOr("launchFile", enrichment));
				args.put("downloadUrl", adjustDownloadUrl(enrichToBeDownload, getStringOr("downloadUrl", enrichment), getStringOr("widgetType", enrichment)));

				// Only appearance is kept in extraParams, as "" when absent.
				// updateEnrichmentExtraParams later replaces this object whole.
				JSONObject temp = new JSONObject();
				temp.put("appearance", enrichment.optString("appearance", ""));

				args.put("extraParams", temp.toString());

				args.put("startRange", getIntOr("startRange",enrichment));

				args.put("bookId", bookId);
				database.insert("Enrichments", null, args);
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		setTransactionSuccessful();
		endTransaction();
	}
	
	/**
	 * Returns an isbn's enrichments joined with their AssetDownload rows, or null (not an empty
	 * array) when there are none.
	 */
	public JSONArray getEnrichments(String isbn)
	{
		JSONArray result = null;
		
		String query = "SELECT Enrichments.id, Enrichments.type, Enrichments.widgetId, Enrichments.title, Enrichments.url, "
				  + "Enrichments.thumb, Enrichments.chapterId, Enrichments.topicId, Enrichments.spineId, Enrichments.isbn, "
				  + "Enrichments.widgetType, Enrichments.data_url, Enrichments.fileSize, Enrichments.downloadable, "
				  + "Enrichments.level, Enrichments.launchFile, Enrichments.downloadUrl, Enrichments.extraParams, "
				  + "Enrichments.startRange, AssetDownload.status, AssetDownload.downloadId, Enrichments.bookId "
				  + "FROM Enrichments AS Enrichments LEFT OUTER JOIN AssetDownload ON Enrichments.isbn = AssetDownload.isbn "
				  + "AND Enrichments.id = AssetDownload.assetId WHERE Enrichments.isbn  = '" + isbn + "'";
		

		// The left join matches on both isbn and asset id. An enrichment without a download row
		// therefore has NULL status and downloadId, which getInt reads as 0.
		Cursor cursor = database.rawQuery(query, null);

		if (cursor != null)
		{
			try
			{
				if (cursor.getCount() == 0)
				{ 
					return null; 
				}
				
				result = new JSONArray();
				cursor.moveToFirst();
				
				do 
				{
					JSONObject object = new JSONObject();
					
					object.put("id",cursor.getString(0));
					object.put("type",cursor.getString(1));
					object.put("widgetId",cursor.getString(2));
					object.put("title",cursor.getString(3));
					object.put("url",cursor.getString(4));
					
					object.put("thumb",cursor.getString(5));
					object.put("chapterId",cursor.getString(6));
					object.put("topicId",cursor.getString(7));
					object.put("spineId",cursor.getString(8));
					object.put("isbn",cursor.getString(9));
					
					object.put("widgetType",cursor.getString(10));
					object.put("data_url",cursor.getString(11));
					object.put("fileSize",cursor.getInt(12));
					
					String  downloadableData = cursor.getString(13);
					if(!downloadableData.equals("")){
						object.put("downloadable",Boolean.parseBoolean(downloadableData));
					}
					
					object.put("level",cursor.getInt(14));
					
					object.put("launchFile",cursor.getString(15));
					object.put("downloadUrl",cursor.getString(16));

					object.put("extraParams",cursor.getString(17));
					object.put("startRange",cursor.getInt(18));

					// A stored -1 is reported as 0, so both missing and -1 values reach the caller
					// as 0.
					object.put("downloadStatus",cursor.getInt(19) == -1 ? 0 : cursor.getInt(19));
					object.put("downloadId",cursor.getInt(20) == -1 ? 0 : cursor.getInt(20));
					object.put("bookId",cursor.getString(21));
					
					result.put(object);
				} 
				while (cursor.moveToNext());	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		
		return result;
	}

	/**
	 * Adds a download record for an enrichment asset with status 1 and downloadId 0. isbn, id,
	 * type, title, fileSize, downloadUrl, widgetId and bookId are all required; a missing one
	 * skips the insert.
	 */
	public void insertAssetDownload(JSONObject downloadObject)
	{
		try
		{
			ContentValues args = new ContentValues();

			args.put("isbn", downloadObject.getString("isbn"));
			args.put("downloadId", 0);
			
			args.put("assetId", downloadObject.getString("id"));
			args.put("type", downloadObject.getString("type"));
			args.put("title", downloadObject.getString("title"));
			
			args.put("status", 1);
			args.put("size", downloadObject.getInt("fileSize"));
			args.put("downloadURL", downloadObject.getString("downloadUrl"));
			
			args.put("widgetId", downloadObject.getString("widgetId"));
			args.put("bookId",downloadObject.getString("bookId"));
			
			database.insert("AssetDownload", null, args);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	public int deleteAssetDownload(String id, String isbn)
	{
		int result = 0;

		try
		{
			String clause = "isbn = '" + isbn + "' AND assetId= '" + id + "'";
			result = database.delete("AssetDownload", clause, null);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Sets the status of one asset's download. A downloadId of 0 leaves the stored id unchanged.
	 */
	public void updateAssetDownload(String isbn, String id, int status, long downloadId)
	{
		String clause = "isbn = '" + isbn + "' AND assetId= '" + id + "'";
    	ContentValues args = new ContentValues();
    	args.put("status", status);
    
    	if(downloadId != 0)
    	{
    		args.put("downloadId", downloadId);
    	}
    
    	database.update("AssetDownload", args, clause, null);
	}
	
	/**
	 * Sends the AssetDownload rows with status 1 or 2 as DOWNLOADABLE_ASSETS_FETCHED; nothing is
	 * sent when there are none. Columns are read by index in schema order, and status is reported
	 * as text under downloadStatus.
	 */
	public void fetchDownloadableAssets()
	{
		new QueryTask() 
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params)
			{
				cursor = database.rawQuery("select * from AssetDownload where status = '2' or status = '1'", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{
					if (cursor == null || cursor.getCount() == 0)
					{ 
						return; 
					}
					
					cursor.moveToFirst();
					ArrayList<JSONObject> assets = new ArrayList<JSONObject>();
					
					do
					{
						JSONObject object = new JSONObject();
						
						object.put("bookId", cursor.getString(0));
						object.put("downloadId", cursor.getInt(1));
						object.put("id", cursor.getString(2));
						object.put("type", cursor.getString(3));
						object.put("title", cursor.getString(4));
						object.put("downloadStatus", cursor.getString(5));
						object.put("fileSize", cursor.getInt(6));
						object.put("downloadUrl", cursor.getString(7));
						object.put("widgetId", cursor.getString(8));
						object.put("isbn", cursor.getString(9));
						
						assets.add(object);
						
					}
					while(cursor.moveToNext());
					
					NamedValue data = new NamedValue("DOWNLOADABLE_ASSETS_FETCHED", assets);
					notifyListeners(data);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
			
		}.attach(context).execute();
	}
	
	public void deleteEnrichments(String isbn)
	{
		try
		{
			String clause = "isbn = '" + isbn + "'";
			database.delete("Enrichments", clause, null);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	public void deleteAssetDownloads(String isbn)
	{
		try
		{
			String clause = "isbn = '" + isbn + "'";
			database.delete("AssetDownload", clause, null);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Records one file of an annotation for upload. bookId, id, status and isDirty are required,
	 * and the file's url is taken from downloadUrl.
	 */
	public void insertAnnotationUpload(JSONObject upload)
	{
		try
		{
			ContentValues args = new ContentValues();
			
			args.put("bookId", upload.getString("bookId"));
			args.put("annotationId", upload.getString("id"));
			args.put("status", upload.getString("status"));
			args.put("isDirty", upload.getBoolean("isDirty"));
			args.put("url", getStringOr("downloadUrl", upload));
			args.put("fileId", getStringOr("fileId", upload));
			args.put("extraParams", "");
			
			database.insert("AnnotationUpload", null, args);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Marks every upload record of the annotation, whatever its fileId, as dirty with status 0, so
	 * fetchDirtyAnnotationUploads picks them up again.
	 */
	public void markAnnotationUploadDirty(String annotationId)
	{
		String clause = "annotationId = '" + annotationId + "'";
		
		ContentValues args = new ContentValues();
    	args.put("isDirty", true);
    	args.put("status", 0);
    
    	database.update("AnnotationUpload", args, clause, null);
	}
	
	/**
	 * Changes only the record that matches both the annotation and the file.
	 */
	public void updateAnnotationUploadStatus(String annotationId, int status, String fileId)
	{
		String clause = "annotationId = '" + annotationId + "' AND fileId= '" + fileId + "'";
    	ContentValues args = new ContentValues();
    	args.put("status", status);
    
    	database.update("AnnotationUpload", args, clause, null);
	}
	
	/**
	 * Single-file counterpart of markAnnotationUploadDirty.
	 */
	public void resetAnnotationUpload(String annotationId, String fileId)
	{
		String clause = "annotationId = '" + annotationId + "' AND fileId= '" + fileId + "'";		
		ContentValues args = new ContentValues();
		
		args.put("status",0);
		args.put("isDirty", true);
		database.update("AnnotationUpload", args, clause, null);
	}
	
	/**
	 * Sends a book's dirty upload records as BOOK_UPLOAD_ANNOTATIONS_FETCHED, with columns found
	 * by name. Nothing is sent when there are none.
	 */
	public void fetchDirtyAnnotationUploads(final String bookId)
	{
		new QueryTask()
		{
			Cursor cursor;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params) 
			{
				cursor = database.rawQuery("select * from AnnotationUpload where bookId = '" + bookId + "' and isDirty = 1", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try
				{
					if (cursor == null || cursor.getCount() == 0)
					{ 
						return; 
					}
					
					JSONArray annotations = new JSONArray();
					cursor.moveToFirst();
					
					do 
					{
						JSONObject annotation = new JSONObject();
						annotation.put("bookId", cursor.getString(cursor.getColumnIndex("bookId")));
						annotation.put("annotationId", cursor.getString(cursor.getColumnIndex("annotationId")));
						annotation.put("status", cursor.getInt(cursor.getColumnIndex("status")));
						// isDirty is read as text, so listeners get "1" for a dirty row.
						annotation.put("isDirty", cursor.getString(cursor.getColumnIndex("isDirty")));
						annotation.put("url", cursor.getString(cursor.getColumnIndex("url")));
						annotation.put("fileId", cursor.getString(cursor.getColumnIndex("fileId")));
						
						annotations.put(annotation);
					} 
					while(cursor.moveToNext());
					
					NamedValue data = new NamedValue("BOOK_UPLOAD_ANNOTATIONS_FETCHED", annotations);
					notifyListeners(data);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					
					super.onPostExecute(result);
				}
			}
			
		}.attach(context).execute();
	}
	
	/**
	 * Clears dirty and sets status 1 on every upload record of the annotation.
	 */
	public void markAnnotationUploadSynced(String annotationId)
	{
		String clause = "annotationId = '" + annotationId + "'";
		
		ContentValues args = new ContentValues();
		args.put("status",1);
    	args.put("isDirty", false);
    
    	database.update("AnnotationUpload", args, clause, null);
	}

	/**
	 * Records one annotation file for download with downloadId 0. fileId and downloadUrl default
	 * to "", and downloadStatus is required.
	 */
	public void insertAnnotationDownload(JSONObject download)
	{
		try
		{
			ContentValues args = new ContentValues();
			
			args.put("bookId", download.getString("bookId"));
			args.put("annotationId", download.getString("id"));
			args.put("status", download.getInt("downloadStatus"));
			args.put("downloadId", 0);
			args.put("fileId", download.has("fileId") ? download.getString("fileId") : "");
			args.put("downloadURL", download.has("downloadUrl") ? download.getString("downloadUrl") : "");
			args.put("extraParams", "");
			
			database.insert("AnnotationDownload", null, args);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates one file's download record. downloadId is written only when given, and
	 * downloadStatus is required.
	 */
	public void updateAnnotationDownload(String annotationId, JSONObject status, String fileId)
	{
		String clause = "annotationId = '" + annotationId + "' AND fileId= '" + fileId + "'";
    	ContentValues args = new ContentValues();
    	
    	try 
    	{
			if(status.has("downloadId"))
			{
				args.put("downloadId", status.getInt("downloadId"));
			}
			
			args.put("status", status.getInt("downloadStatus"));
			database.update("AnnotationDownload", args, clause, null);
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
	}

	/**
	 * Updates the status and download URL of one annotation file. The values are read in order. A
	 * missing key stops the reading but not the update: without downloadUrl, the id and status are
	 * used while URL and fileId stay "".
	 */
	public void updateAnnotationDownloadStatus(JSONObject download)
	{
		String annotationId = "";
		int status = 0;
		String downloadUrl = "";
		String fileId = "";
		
		try 
		{
			annotationId = download.getString("id");
			status = download.getInt("downloadStatus");
			downloadUrl = download.getString("downloadUrl");
			fileId = download.has("fileId") ? download.getString("fileId") : "";
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		String clause = "annotationId = '" + annotationId + "' AND fileId= '" + fileId + "'";
    	ContentValues args = new ContentValues();
    	
		args.put("status", status);
		args.put("downloadURL", downloadUrl);
		database.update("AnnotationDownload", args, clause, null);
	}
	
	public int deleteAnnotationDownloads(String annotationId)
	{
		int result = 0;

		try
		{
			String clause = "annotationId = '" + annotationId + "'";
			result = database.delete("AnnotationDownload", clause, null);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}

		return result;
	}

	public int deleteAnnotationUploads(String annotationId)
	{
		int result = 0;

		try
		{
			String clause = "annotationId = '" + annotationId + "'";
			result = database.delete("AnnotationUpload", clause, null);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends the AnnotationDownload rows with status 1 or 2 as DOWNLOADABLE_RECORDINGS_FETCHED,
	 * reading by schema index: 0 bookId, 1 annotationId, 2 downloadId, 3 status, 4 downloadURL, 5
	 * fileId. Nothing is sent when none match.
	 */
	public void fetchDownloadableRecordings()
	{
		new QueryTask() 
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params)
			{
				cursor = database.rawQuery("select * from AnnotationDownload where status = '2' or status = '1'", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{
					if (cursor == null || cursor.getCount() == 0)
					{ 
						return; 
					}
					
					cursor.moveToFirst();
					ArrayList<JSONObject> recordings = new ArrayList<JSONObject>();
					
					do
					{
						JSONObject recording = new JSONObject();
						
						recording.put("bookId", cursor.getString(0));
						recording.put("id", cursor.getString(1));
						recording.put("downloadId", cursor.getInt(2));
						recording.put("status", cursor.getInt(3));
						recording.put("download_url", cursor.getString(4));
						recording.put("fileId", cursor.getString(5));
						
						recordings.add(recording);
					}
					while(cursor.moveToNext());
					
					NamedValue data = new NamedValue("DOWNLOADABLE_RECORDINGS_FETCHED", recordings);
					notifyListeners(data);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
			
		}.attach(context).execute();
	}
	
	/**
	 * Sends annotationId, status and fileId of a book's annotation downloads as
	 * DOWNLOAD_STATUS_FETCHED. Nothing is sent when there are none.
	 */
	public void fetchDownloadStatuses(final String bookId)
	{
		new QueryTask() 
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}

			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}

			protected Void runQuery(Void... params)
			{
				cursor = database.rawQuery("select annotationId, status, fileId from AnnotationDownload where bookId = '" + bookId + "'", null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{
					if (cursor == null || cursor.getCount() == 0) 
					{ 
						return; 
					}

					cursor.moveToFirst();
					ArrayList<JSONObject> array = new ArrayList<JSONObject>();

					do 
					{
						JSONObject temp = new JSONObject();
						temp.put("annotationId", cursor.getString(cursor.getColumnIndex("annotationId")));
						temp.put("status", cursor.getInt(cursor.getColumnIndex("status")));
						temp.put("fileId", cursor.getString(cursor.getColumnIndex("fileId")));

						array.add(temp);
					}
					while (cursor.moveToNext());

					NamedValue data = new NamedValue("DOWNLOAD_STATUS_FETCHED", array);
					notifyListeners(data);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null)
					{ 
						cursor.close(); 
					}

					super.onPostExecute(result);
				}
			}

		}.attach(context).execute();
	}


	/**
	 * Stores one analytics record. Its type decides whether fetchQuizAnalytics ("quiz") or
	 * fetchGeneralAnalytics ("analytics") returns it.
	 */
	public void insertAnalytics(String type, String dataValue){
		ContentValues args;

		try
		{
			args = new ContentValues();
			args.put("data", dataValue);
			args.put("type", type);

			database.insert("AnalyticsData", null, args);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the quiz records; each id is the keyId that deleteAnalytics takes.
	 */
	public ArrayList<JSONObject> fetchQuizAnalytics(){
		ArrayList<JSONObject> quizOutput = new ArrayList<JSONObject>();
		String query = "select * from AnalyticsData where type = 'quiz'";
		Cursor cursor = database.rawQuery(query, null);

		try{
			if(cursor!=null){
				if(cursor.getCount()!=0){
					cursor.moveToFirst();
					do{
						JSONObject temp = new JSONObject();
						temp.put("id", cursor.getInt(0));
						temp.put("data", cursor.getString(1));
						temp.put("type", cursor.getString(2));
						quizOutput.add(temp);
					}while(cursor.moveToNext());
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(cursor!=null) 	cursor.close();
		}

		return quizOutput;
	}
	
	public ArrayList<JSONObject> fetchGeneralAnalytics()
	{
		ArrayList<JSONObject> generalOutput = new ArrayList<JSONObject>();
		String query = "select * from AnalyticsData where type = 'analytics'";
		Cursor cursor = database.rawQuery(query, null);

		try{
			if(cursor!=null){
				if(cursor.getCount()!=0){
					cursor.moveToFirst();
					do{
						JSONObject temp = new JSONObject();
						temp.put("id", cursor.getInt(0));
						temp.put("data", cursor.getString(1));
						temp.put("type", cursor.getString(2));
						generalOutput.add(temp);
					}while(cursor.moveToNext());
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(cursor!=null) 	cursor.close();
		}

		return generalOutput;
	}

	public void deleteAnalytics(int keyId){

		String clause = "keyId = " + keyId;
		int result = database.delete("AnalyticsData",clause,null);
		Log.d("reader","result"+result);
	}
	
	@Override
	public void updateGroups(String bookId, String groups)
	{
		String clause = "bookId = '" + bookId + "'";
		ContentValues groupVal = new ContentValues();
		groupVal.put("groups", groups);
		database.update("Library", groupVal, clause, null);
	}
	
	/**
	 * Reads a book's extraParams in a QueryTask, then has applyLibraryField change the one key
	 * chosen by field, using details, and write it back. Nothing is written when the book is not
	 * in Library.
	 */
	public void updateLibraryField(final String bookId, final String field, final JSONObject details)
	{
		new QueryTask()
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			protected Void runQuery(Void... params) 
			{
				cursor = database.rawQuery("select extraParams from Library where bookId = '" + bookId + "'", null);
				
				return null;
			}
			
			protected void handleResult(final Void result)
			{
				if (cursor != null && cursor.getCount() != 0) 
				{
					try 
					{
						cursor.moveToFirst();
						String value = cursor.getString(0);
						applyLibraryField(value, bookId, field, details);
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
					finally
					{
						cursor.close();
					}
				}
				
				super.onPostExecute(result);
				cursor.close();
			}

			// cursor is not reset here; it starts as null from its declaration.
			@Override
			protected void onPreExecute()
			{

			}
			
		}.attach(context).execute();
	}

	/**
	 * Reads a book's extraParams in a QueryTask and stores the changed and deleted spine lists in
	 * it through writeSpineChanges.
	 */
	public void updateSpineChanges(final String bookId, final JSONArray changedSpines, final JSONArray deletedSpines)
	{
		new QueryTask()
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				handleResult((Void) result);
			}

			protected Void runQuery(Void... params)
			{
				cursor = database.rawQuery("select extraParams from Library where bookId = '" + bookId + "'", null);

				return null;
			}

			protected void handleResult(final Void result)
			{
				if (cursor != null && cursor.getCount() != 0)
				{
					try
					{
						cursor.moveToFirst();
						String value = cursor.getString(0);
						writeSpineChanges(value, bookId, changedSpines, deletedSpines);
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
					finally
					{
						cursor.close();
					}
				}

				super.onPostExecute(result);
				cursor.close();
			}

		}.attach(context).execute();
	}

	/**
	 * Replaces the changedSpines and deletedSpines keys and keeps every other key of the stored
	 * object.
	 */
	private void writeSpineChanges(String value, String bookId, JSONArray changedSpines, JSONArray deletedSpines)
	{
		JSONObject params = null;
		try {
			params = new JSONObject(value);
			params.put("changedSpines", changedSpines);
			params.put("deletedSpines", deletedSpines);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ContentValues updateDetails = new ContentValues();
		updateDetails.put("extraParams", params.toString());
		database.update("Library", updateDetails, "bookId=?", new String[]{bookId});
	}

	/**
	 * Same as updateLibraryField.
	 */
	public void setLibraryField(String bookId, String field, JSONObject details)
	{
		updateLibraryField(bookId, field, details);
	}
	
	/**
	 * Parses the stored extraParams, sets the key named by field from details, and writes the
	 * object back. bookDetailAndSaveSync sets both populated flags at once. settings arrives as a
	 * JSON string and is stored as an object. An unknown field writes the object back unchanged.
	 */
	private void applyLibraryField(String paramsAvailable, String bookId, String field, JSONObject details)
	{
		JSONObject params = null;

		try
		{
			params = new JSONObject(paramsAvailable);

			if(field.equals("lastSyncTime"))
			{
				params.put(field, details.getString("lastSyncTime"));
			}
			else if(field.equals("settings"))
			{
				// A settings string holding {"a":1} is stored as that object, not as text, and
				// copyBookMetadata later passes it through.
				String settingsJSONStr = details.getString("settings");
				params.put(field,new JSONObject(settingsJSONStr));
			}
			else if(field.equals("updateRequiredOnType")){
				params.put("updateRequiredOnType", details.getInt("updateRequiredOnType"));
			}
			else if(field.equals("bookDetailAndSaveSync")){
				int isBookDetailPopulated = details.getInt("isBookDetailPopulated");
				int isSaveSyncPopulated = details.getInt("isSaveSyncPopulated");
				params.put("isBookDetailPopulated", isBookDetailPopulated);
				params.put("isSaveSyncPopulated", isSaveSyncPopulated);
			}
			else if(field.equals("subscriptions")){
				params.put(field, details.getJSONArray("subscriptions"));
			}
			else if(field.equals("bookReadStatus")){
				params.put("bookReadStatus", details.getInt("bookReadStatus"));
			}
			else if(field.equals("isBookDetailPopulated")){
				params.put("isBookDetailPopulated", details.getInt("isBookDetailPopulated"));
			}
			else if(field.equals("pendingInvites")){
				params.put("pendingInvites", details.getInt("pendingInvites"));
			}
			else if(field.equals("oldVersion")){
				params.put("oldVersion", details.getString("oldVersion"));
			}
			else if(field.equals("isSearchDBEncrypted")){
				params.put("isSearchDBEncrypted", details.getBoolean("isSearchDBEncrypted"));
			}
			else if(field.equals("requireCustomSelection")){
				params.put("requireCustomSelection", details.getBoolean("requireCustomSelection"));
			}
			else if(field.equals("isEnrichmentSecured")){
				params.put("isEnrichmentSecured", details.getBoolean("isEnrichmentSecured"));
			}
			else if(field.equals(AppConstants.STRING_FIELD_KEY)){
				String value = details.getString(AppConstants.STRING_FIELD_KEY);
				params.put(AppConstants.STRING_FIELD_KEY, value);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		ContentValues updateDetails = new ContentValues();
		updateDetails.put("extraParams", params.toString());
		database.update("Library", updateDetails, "bookId=?", new String[]{bookId});
	}

	/**
	 * Sets updateEnrichmentForAppearance to false in a book's extraParams, the reverse of what
	 * markEnrichmentsForAppearance sets.
	 */
	public void clearAppearanceFlag(final String bookId){
		new QueryTask()
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}

			@Override
			protected void onPreExecute(){
				cursor = null;
			}

			protected Void runQuery(Void... params) 
			{
				// The id is written in double quotes, which SQLite reads as a string literal when
				// it does not name a column.
				String queryText = "SELECT extraParams FROM Library WHERE bookId =" + "\""+bookId +"\"";
				cursor = database.rawQuery(queryText, null);

				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{
					if (cursor == null || cursor.getCount() == 0){ 
						Log.d("","cursor "+cursor.getCount());
						return; 
					}
					else{
						Log.d("","cursor "+cursor.getCount());
					}

					// Read the extra params of the first row
					cursor.moveToFirst();
					String existingExtraParams = cursor.getString(0);

					JSONObject existingExtras =  new JSONObject(existingExtraParams);
					existingExtras.put("updateEnrichmentForAppearance", false);

					ContentValues updateDetails = new ContentValues();
					updateDetails.put("extraParams", existingExtras.toString());
					database.update("Library", updateDetails, "bookId=?", new String[]{bookId});

				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.attach(context).execute();
	}
	
	
	/**
	 * Replaces the enrichment's whole extraParams with obj. Failures are dropped without any
	 * output.
	 */
	public void updateEnrichmentExtraParams(JSONObject obj, String enrichmentId)
	{
		try 
		{
			ContentValues temp = new ContentValues();
			temp.put("extraParams", obj.toString());
			
			database.update("Enrichments", temp, "id=?", new String[]{enrichmentId});
		} 
		catch (Exception e) 
		{
		}
	}
	
	
	/**
	 * Reads the UserInfo extraParams in a QueryTask and stores serviceUrl under altServiceURL
	 * through setUserExtraParam. fetchLoginData then reports the new value.
	 */
	public void updateAltServiceUrl(final String serviceUrl)
	{
		new QueryTask()
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			protected Void runQuery(Void... params) 
			{
				cursor = database.rawQuery("select extraParams from UserInfo", null);
				return null;
			}
			
			protected void handleResult(final Void result)
			{
				if (cursor != null && cursor.getCount() != 0) 
				{
					try 
					{
						cursor.moveToFirst();
						String value = cursor.getString(0);
						setUserExtraParam(value, "altServiceURL", serviceUrl);
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
					finally
					{
						cursor.close();
					}
				}
				
				super.onPostExecute(result);
				cursor.close();
			}
			
			@Override
			protected void onPreExecute() {}
			
		}.attach(context).execute();
	}
	
	/**
	 * Sets one key in the given extraParams and writes the result to every UserInfo row, since the
	 * update has no where clause.
	 */
	private void setUserExtraParam(String paramsAvailable, String field, String value)
	{
		ContentValues args = new ContentValues();
		JSONObject params = null;

		try
		{
			params = new JSONObject(paramsAvailable);
			params.put(field, value);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		args.put("extraParams", params.toString());
		database.update("UserInfo", args, null, null);
	}

	/**
	 * Sets a book's Library downloadStatus. countActiveDownloads, hasDownloadInProgress and
	 * hasOtherBookWithIsbn count books by this value.
	 */
	public void updateDownloadStatus(Integer status, String bookId)
	{
		String whereClause = "bookId = '" + bookId + "'";
    
		ContentValues args = new ContentValues();
		args.put("downloadStatus", status);
		database.update("Library", args, whereClause, null);
	}

	/**
	 * isSearchDbDownloaded counts the books where this value is 1.
	 */
	public void updateSearchDbStatus(Integer status, String bookId){
		String whereClause = "bookId = '" + bookId + "'";
    
		ContentValues args = new ContentValues();
		args.put("searchDBDownloadStatus", status);
		database.update("Library", args, whereClause, null);
	}

	/**
	 * Empties every table. UserInfo and Membership are kept unless fullLogout is true.
	 */
	public void clearAllTables(boolean fullLogout)
	{
		Log.d("", "inside of deleteTablesContents...................................");
		if(fullLogout)
		{
			database.delete("UserInfo", null, null);
			database.delete("Membership", null, null);
		}
		database.delete("Library", null, null);
		database.delete("Annotations", null, null);
		database.delete("AnnotationsText", null, null);
		database.delete("Bookmarks", null, null);
		database.delete("Download", null, null);
		database.delete("Enrichments", null, null);
		database.delete("AssetDownload", null, null);
		database.delete("AnnotationUpload", null, null);
		database.delete("AnnotationDownload", null, null);
		database.delete("AnalyticsData", null, null);
		try{
			// OP1Library is created only by onCreate, so a schema built through upgrades may lack
			// it. In that case the delete throws, and the table is created instead.
			database.delete("OP1Library", null, null);
		}
		catch(Exception e){
			e.printStackTrace();
			String createQuery = "create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , "
					+ "isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );";
			database.execSQL(createQuery);
		}
	}
	
	/**
	 * Finds non-deleted annotations that have a text or label part containing searchText, and
	 * sends their ids as annotationsSearchResultsFetched, with an empty list when nothing matches.
	 * LIKE ignores ASCII case, so "cat" matches "Concatenate".
	 */
	public void searchAnnotations(final String searchText)
	{
		new QueryTask()
		{
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) 
			{
				handleResult((Void) result);
			}
			
			@Override
			protected void onPreExecute()
			{
				cursor = null;
			}
			
			protected Void runQuery(Void... params) 
			{
				// The search text is bound as an argument so quotes in it cannot break the query
				cursor = database.rawQuery("select id from Annotations where id In (select annotationId from AnnotationsText "
						+ "where text like ? AND (type = 'label' OR type = 'text' )) AND deleted = 0",
						new String[]{"%" + searchText + "%"});
				
				return null;
			}
			
			protected void handleResult(final Void result)
			{
				try 
				{
					if (cursor != null && cursor.getCount() != 0) 
					{
						ArrayList<JSONObject> results = new ArrayList<JSONObject>();
						cursor.moveToFirst();
						
						do
						{
							JSONObject object = new JSONObject();
							object.put("id", cursor.getString(0));
							results.add(object);
						}
						while(cursor.moveToNext());	
						
						NamedValue data = new NamedValue("annotationsSearchResultsFetched", results);
						notifyListeners(data);
					}
					else
					{
						NamedValue data = new NamedValue("annotationsSearchResultsFetched", new ArrayList<JSONObject>());
						notifyListeners(data);
					}
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}

		}.attach(context).execute();
	}
	
	/**
	 * Writes one Library column for a book, where field is the column name. An error is dropped
	 * without any output.
	 */
	public void updateLibraryColumn(String bookId, String field, String value)
	{
		String whereClause = "bookId = '" + bookId + "'";
    
		ContentValues args = new ContentValues();
		args.put(field, value);
		
		try
		{
			database.update("Library", args, whereClause, null);
		}
		catch (Exception e) 
		{
		}
	}

	/**
	 * Returns oldVersion from the book's extraParams, or "" when the key is missing or the text
	 * does not parse.
	 */
	public String getOldVersion(String bookId){

		String result = "";

		Cursor cursor = database.rawQuery("SELECT extraParams FROM Library where bookId = '" + bookId + "'", null);
		
		if (cursor != null)
		{
			cursor.moveToFirst();
			String existingParams = cursor.getString(0);
			
			try
			{
				JSONObject params = new JSONObject(existingParams);
				
				if(params.has("oldVersion"))
				{
					result = params.getString("oldVersion");
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
			
			cursor.close();
		}
		
		return result;
	}

	/**
	 * Fills in default values for missing keys in the extra params of every book
	 */
	private void migrateLibraryExtraParams(final SQLiteDatabase database){
		// Reads extraParams and bookId of every book with the upgrade's handle and passes each to
		// applyDefaultBookFields, which writes back through the database field. A row that fails
		// to parse ends the loop.
		new QueryTask(){
			Cursor cursor = null;
			
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result){
				handleResult((Void) result);
			}

			@Override
			protected void onPreExecute(){
				cursor = null;
			}

			protected Void runQuery(Void... params) 
			{
				String queryText = "SELECT extraParams , bookId FROM Library";
				cursor = database.rawQuery(queryText, null);
				return null;
			}

			protected void handleResult(final Void result) 
			{
				try 
				{
					if (cursor == null || cursor.getCount() == 0){ 
						Log.d("","cursor "+cursor.getCount());
						return; 
					}
					else{
						Log.d("","cursor "+cursor.getCount());
					}

					cursor.moveToFirst();
					do{
						String existingExtraParams = cursor.getString(0);
						String bookId = cursor.getString(1);
						JSONObject existingExtras =  new JSONObject(existingExtraParams);

						// Apply the fallback value or keep the existing value
						applyDefaultBookFields(existingExtras,bookId);

					} while(cursor.moveToNext());
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				finally
				{
					if (cursor != null) 
					{
						cursor.close();
					}
					super.onPostExecute(result);
				}
			}
		}.attach(context).execute();
	}

	/**
	 * Adds defaults for absent keys only, never overwriting present ones, then writes the object
	 * to the book's row. For example, {"version":"3"} keeps version 3 and gains totalGroups "",
	 * updateRequiredOnType -1, pendingInvites -1 and the other defaults.
	 */
	private void applyDefaultBookFields(JSONObject params, String bookId){
		try {
			if(!params.has("totalGroups")){
				params.put("totalGroups", "");
			}

			if(!params.has("bookStatus")){
				params.put("bookStatus", "");
			}

			if(!params.has("version")){
				params.put("version", "");
			}

			if(!params.has("subscriptions")){
				params.put("subscriptions", null);
			}

			if(!params.has("revokeMessage")){
				params.put("revokeMessage", "");
			}

			if(!params.has("updateRequiredOnType")){
				params.put("updateRequiredOnType", -1);
			}

			if(!params.has("lastSyncTime")){
				params.put("lastSyncTime", "");
			}

			if(!params.has("settings")){
				params.put("settings", "");
			}
			// Glossary is considered defined unless stated otherwise
			if(!params.has("glossaryDefined")){
				params.put("glossaryDefined", true);
			}

			if(!params.has("pendingInvites")){
				params.put("pendingInvites", -1);
			}
			
			if(!params.has("isSearchDBEncrypted")){
				params.put("isSearchDBEncrypted", false);
			}
			
			if(!params.has("groupSuppression")){
				params.put("groupSuppression", false);
			}

			ContentValues updateDetails = new ContentValues();
			updateDetails.put("extraParams", params.toString());
			database.update("Library", updateDetails, "bookId=?", new String[]{bookId});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Count the books with the given isbn whose download status is between 1 and 3.
	 * @param isbn
	 */
	public int countActiveDownloads(String isbn){

		// COUNT(*) always yields one row, so it is read without a size check.
		int count = 0;
		String countQuery = "SELECT COUNT(*) FROM Library WHERE isbn = '"+isbn+"' AND downloadStatus >= 1 AND downloadStatus < 4";

		Log.d("","query :: "+ countQuery);

		Cursor cursor = database.rawQuery(countQuery, null);

		if (cursor != null){
			try{
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
			finally{
				if (cursor != null) cursor.close();
			}
		}

		return count;
	}
	
	/**
	 * True when any Library book with the isbn has downloadStatus 1.
	 */
	public boolean hasDownloadInProgress(String isbn)
	{
		int count = 0;
		String countQuery = "SELECT COUNT(*) FROM Library WHERE isbn = '"+isbn+"' AND downloadStatus = 1";
		
		Log.d("","query :: "+countQuery);

		Cursor cursor = database.rawQuery(countQuery, null);

		if (cursor != null){
			try{
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
			finally{
				if (cursor != null) cursor.close();
			}
		}
		if (cursor != null) cursor.close();
		return count!=0;
	}

	/**
	 * Check whether another book with the same isbn has been downloaded
	 * @param isbn
	 * @param bookId
	 */
	public Boolean hasOtherBookWithIsbn(String isbn, String bookId){
		// Counts books with the same isbn, another bookId and a downloadStatus of at least 1. A
		// second copy at status 2 makes the result true; one at 0 does not.
		int count = 0;
		String countQuery = "SELECT COUNT(*) FROM Library WHERE isbn = '"+isbn+"' AND bookId <> '"+bookId
						+"' AND downloadStatus >= 1";

		Log.d("","query :: "+ countQuery);

		Cursor cursor = database.rawQuery(countQuery, null);

		if (cursor != null){
			try{
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
			finally{
				if (cursor != null) cursor.close();
			}
		}
		
		if (cursor != null) cursor.close();

		if(count==0){
			return false;
		}

		return true;
	}

	public int getDownloadId(String isbn){
		// Returns the first non-zero downloadId among the Download rows with the isbn. The query
		// gives those rows no order.
		int downloadId = 0;
		String query = "SELECT downloadId FROM Download WHERE isbn = '" + isbn + "' AND downloadId <> 0 ";

		Log.d("","query :: "+query);
		Cursor cursor = database.rawQuery(query, null);

		if (cursor != null){
			try{
				// No active download row leaves 0
				if (cursor.moveToFirst())
					downloadId = cursor.getInt(cursor.getColumnIndex("downloadId"));
				Log.d("", "query downloadId :: "+downloadId);
			}
			finally{
				if (cursor != null) cursor.close();
			}
		}

		if (cursor != null) cursor.close();
		return downloadId;
	}
	
	public int countDownloadsByIsbn(String isbn){

		int count = 0;
		// Counts the Download rows with the isbn, whatever their ids.
		String countQuery = "SELECT COUNT(*) FROM Download WHERE isbn = '"+isbn+"'";

		Log.d("","query :: "+countQuery);

		Cursor cursor = database.rawQuery(countQuery, null);

		if (cursor != null){
			try{
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query downloadId :: "+count);
			}
			finally{
				if (cursor != null) cursor.close();
			}
		}
		
		if (cursor != null) cursor.close();
		return count;
	}

	/**
	 * Get the bookIds referred by an isbn
	 * @param isbn
	 */
	public ArrayList<String> findBookIdsByIsbn(String isbn){
		// Returns every Library bookId with the isbn, or an empty list when there are none.
		ArrayList<String> output = new ArrayList<String>();
		String query = "Select bookId from Library where isbn = '"+isbn+"'";

		Cursor cursor = database.rawQuery(query,null );
		try{
			if(cursor!=null){
				if(cursor.getCount()!=0){
					cursor.moveToFirst();
					do{
						output.add(cursor.getString(0));
					}while(cursor.moveToNext());
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(cursor!=null)	cursor.close();
		}

		return output;
	}

	public Boolean isSearchDbDownloaded(String isbn){
		
		int count = 0;
		// True when any book with the isbn has searchDBDownloadStatus 1.
		String countQuery = "SELECT count(*) FROM Library WHERE isbn = '"+isbn+"' AND searchDBDownloadStatus = 1 ";
		
		Log.d("","query :: "+ countQuery);

		Cursor cursor = database.rawQuery(countQuery, null);

		if (cursor != null){
			try{
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("", "query count :: "+count);
			}
			finally{
				if (cursor != null) cursor.close();
			}
		}
		
		if (cursor != null) cursor.close();
	
		if(count>0){
			return true;
		}
		
		return false;
	}
	// SQL statements and ISBN Migration
	
	/**
	 * SQL statements for create-alter table
	 */
	private void addCopyrightColumn(SQLiteDatabase sqLiteDatabase)
	{
		String addCopyrightColumn = "ALTER TABLE Library ADD copyright VARCHAR ;";
		sqLiteDatabase.execSQL(addCopyrightColumn);
	}


	/**
	 * Upgrade step 11: creates Membership if it is absent, then starts migrateLibraryExtraParams,
	 * which fills default extraParams keys for existing books in a QueryTask. That work is not
	 * finished when this step returns.
	 */
	private void createMembershipTable(SQLiteDatabase database) {

		String createTableQuery = "CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, " +
				"userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);" ;

		database.execSQL(createTableQuery);

		try {
			migrateLibraryExtraParams(database);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upgrade step 13: adds startRange to Enrichments. A failure is printed and swallowed, so the
	 * loop still reaches step 14.
	 */
	private void addEnrichmentStartRange(SQLiteDatabase database)
	{
		try{
			String addEnrichmentColumn = "ALTER TABLE Enrichments ADD startRange INTEGER ;";
			database.execSQL(addEnrichmentColumn);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * SQL statements for ISBN uniqueness
	 */
	private void addIsbnColumns(SQLiteDatabase sqLiteDatabase)
	{
			// Upgrade step 12: adds isbn to Enrichments, AssetDownload and Download, then copies
			// each book's isbn into their existing rows. A failing ALTER throws into onUpgrade,
			// which ends the loop.
			String addEnrichmentColumn = "ALTER TABLE Enrichments ADD isbn VARCHAR ;";
			String addAssetDownloadColumn = "ALTER TABLE AssetDownload ADD isbn VARCHAR ;";
			String addDownloadColumn = "ALTER TABLE Download ADD isbn VARCHAR ;";
			
			sqLiteDatabase.execSQL(addEnrichmentColumn);
			sqLiteDatabase.execSQL(addAssetDownloadColumn);
			sqLiteDatabase.execSQL(addDownloadColumn);
			
			backfillIsbns(sqLiteDatabase);
	}

	/**
	 * Fills the isbn columns of the Enrichments, Download and AssetDownload tables for books already present
	 * @param sqLiteDatabase
	 */
	private void backfillIsbns(SQLiteDatabase sqLiteDatabase)
	{
		// The self-join grouped by lib1.bookId yields one row per book with its isbn. The loop
		// folds these into a map from isbn to comma-joined bookIds: books A and B with isbn X and
		// C with isbn Y give {X: "A,B", Y: "C"}.
		String query = "SELECT lib1.bookId as bookId, lib1.isbn as isbn FROM Library as lib1 LEFT JOIN Library as lib2 ON lib1.isbn = lib2.isbn GROUP BY lib1.bookId;";
		
		Cursor cursor = sqLiteDatabase.rawQuery(query, null);
		
		HashMap<String, String> isbnsToBooks = new HashMap<String, String>();
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				do
				{
					String isbn = cursor.getString(cursor.getColumnIndex("isbn"));
					String bookId = cursor.getString(cursor.getColumnIndex("bookId"));
					
					if(isbnsToBooks.containsKey(isbn))
					{
						String existingBookIds = isbnsToBooks.get(isbn);
						existingBookIds += "," + bookId;
						isbnsToBooks.put(isbn, existingBookIds);
					}
					else
					{
						isbnsToBooks.put(isbn, bookId);
					}
				}
				while(cursor.moveToNext());
			}
			
			cursor.close();
			
			// The map is also kept in bookIdsByIsbn for getBookIdsByIsbn.
			updateIsbnsForBooks(isbnsToBooks, sqLiteDatabase);
			setBookIdsByIsbn(isbnsToBooks);
		}
	}
	
	/**
	 * For each isbn, sets it on the Enrichments, Download and AssetDownload rows of all its books.
	 * The bookId list goes into the IN clause as it is, so {X: "A,B"} becomes WHERE bookId IN (
	 * A,B ).
	 */
	private void updateIsbnsForBooks(HashMap<String, String> isbnsToBooks, SQLiteDatabase sqLiteDatabase)
	{
		if(isbnsToBooks != null && isbnsToBooks.size() > 0)
		{
		    for (Map.Entry pairs : isbnsToBooks.entrySet()) 
		    {
		        String bookId = (String) pairs.getValue();
		        
		        String updateEnrichmentsQuery = "UPDATE Enrichments SET isbn = '" + pairs.getKey().toString() + "' WHERE bookId IN ( " + bookId + " )";
		        sqLiteDatabase.execSQL(updateEnrichmentsQuery);
		       
		        String updateDownloadQuery = "UPDATE Download SET isbn = '" + pairs.getKey().toString() + "' WHERE bookId IN ( " + bookId + " )";
		        sqLiteDatabase.execSQL(updateDownloadQuery);
		        
		        String updateAssetDownloadTable = "UPDATE AssetDownload SET isbn = '" + pairs.getKey().toString() + "' WHERE bookId IN ( " + bookId + " )";
		        sqLiteDatabase.execSQL(updateAssetDownloadTable);
		    }
		}
	}

	/**
	 * Replaces the map; getBookIdsByIsbn returns this same object.
	 */
	public void setBookIdsByIsbn(HashMap<String, String> isbnsToBooks){
		bookIdsByIsbn = isbnsToBooks;
	}

	public HashMap<String, String> getBookIdsByIsbn(){
		return bookIdsByIsbn;
	}

	/**
	 * Format the url get from server
	 * @param existingFlag
	 * @param url
	 */
	private String adjustDownloadUrl(boolean existingFlag, String url, String widgetType)
	{
		// With the flag set, an audio widget URL containing .mp3, or a video widget URL containing
		// .mp4, is turned into a zip URL; otherwise the URL is returned as given. replace changes
		// every occurrence, so "a/x.mp3" becomes "a/x.zip".
		if(existingFlag)
		{
			if(url.contains(".mp3") && widgetType.equalsIgnoreCase("widget-audio"))
			{
				url = url.replace("mp3", "zip");
			}
			else if(url.contains(".mp4") && widgetType.equalsIgnoreCase("widget-video"))
			{
				url = url.replace("mp4", "zip");
			}
		}
		
		return url;
	}

	/**
	 * Update values to extra params in Library table with the new values in extras variable
	 * @param bookId
	 * @param extras
	 */
	public void mergeLibraryExtraParams(final String bookId, final JSONObject extras)
	{
		// Here runQuery returns the cursor itself as the task result, so handleResult receives it
		// rather than reading a field. The stored extraParams get glossaryDefined (true when
		// extras lacks it), requireCustomSelection when present, groupSuppression (false when
		// absent) and the first tpSubscriptionId found. applyDefaultBookFields then fills missing
		// defaults and writes the row. Other keys of extras are not merged.
		new QueryTask(){
			@Override
			protected Object doInBackground(Object[] params)
			{
				return runQuery((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				handleResult((Cursor) result);
			}

			protected void handleResult(final Cursor result)
			{
				if (result != null && result.getCount() != 0)
				{
					try
					{
						result.moveToFirst();
						String savedParams = result.getString(0);
						JSONObject existingOBject = new JSONObject(savedParams);

						if(extras.has("glossaryDefined")){
							existingOBject.put("glossaryDefined", extras.optBoolean("glossaryDefined"));
						}
						else{
							existingOBject.put("glossaryDefined", true);
						}

						if(extras.has("requireCustomSelection")){
							existingOBject.put("requireCustomSelection", extras.optBoolean("requireCustomSelection"));
						}
						if(extras.has("groupSuppression")){
							existingOBject.put("groupSuppression", extras.optBoolean("groupSuppression"));
						}
						else{
							existingOBject.put("groupSuppression", false);
						}

						// Take the first tpSubscriptionId found in the subscriptions
						if(extras.has("subscriptions")){
							JSONArray subscription = extras.getJSONArray("subscriptions");

							for(int i = 0; i< subscription.length(); i++){
								JSONObject eachSubscription = subscription.getJSONObject(i);

								if(eachSubscription.has("tpSubscriptionId")){
									existingOBject.put("tpSubscriptionId",eachSubscription.getString("tpSubscriptionId") );
									break;
								}
							}
						}

						applyDefaultBookFields(existingOBject, bookId);
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
					finally
					{
						result.close();
					}
				}

				super.onPostExecute(result);
				result.close();
			}

			protected Cursor runQuery(Void... params) 
			{
				String queryText = "select extraParams from Library where bookId = '" + bookId + "'";
				return database.rawQuery(queryText, null);
			}

		}.attach(context).execute();
	}

	/**
	 * Get the audio ID related to the given annotation
	 * @param annotationId
	 */
	public String getAudioId(String annotationId){
		// Returns audioId from the annotation's extraParams, or "" when the row or the key is
		// missing. insertAnnotation stores audioId for voice annotations.
		String audioId = "";

		Cursor cursor = this.database.rawQuery("select extraParams from Annotations where id = '"+annotationId+"'" ,null);

		try{
			if (cursor != null){
				if (cursor.getCount() != 0){
					cursor.moveToFirst();
					do{
						String existingParams = cursor.getString(0);
						JSONObject params = new JSONObject(existingParams);
						if(params.has("audioId")){
							audioId = params.getString("audioId");
							break;
						}
					}while(cursor.moveToNext());
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(cursor!=null)
				cursor.close();
		}

		return audioId;
	}

	public boolean hasUnplacedAnnotations(String bookId){
		// True when the book has a non-deleted annotation with startRange -1, the position that
		// updateAnnotationsForSpines gives to annotations it moves to the placeholder.
		Cursor cursor = database.rawQuery("select id from Annotations where bookId = '"+bookId+"' and startRange =  -1 and deleted= 0" ,null);
		boolean output = (cursor.getCount()>0)?true:false;
		if(cursor != null)
			cursor.close();
		return output;
	}
	
	/**
	 * Observable's setChanged and clearChanged are protected, so this subclass overrides them as
	 * public for notifyListeners to call.
	 */
	class ChangeNotifier extends Observable
	{
		@Override
		public void setChanged()
		{
			super.setChanged();
		}
		
		@Override
		public void clearChanged()
		{
			super.clearChanged();
		}
	}
}
