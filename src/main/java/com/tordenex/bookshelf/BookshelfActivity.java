/*
 * Sets up the singletons the rest of the app uses, then wires the shelf screen: a native list of
 * titles plus a JavaScript page, both fed through BookshelfController. The controller switches
 * between showLogin and showShelf as the session state arrives, and calls showBooks when the
 * library changes. Choosing a book selects it in the library, starts its detail fetch and opens
 * the overview. A RESULT_FIRST_USER result from the overview opens the reader, and the options
 * menu shows only while the shelf is visible.
 */
package com.tordenex.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import co.uk.dynamicreader.R;

import com.taldatra.dialog.LoadingDialog;
import com.tordenex.bookshelf.controller.BookshelfController;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.download.proxy.DownloadProxy;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.groups.command.MyGroupsPresenter;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.bookshelf.UserModel;
import com.tordenex.main.bookshelf.UserProxy;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.bridge.BookshelfJsBridge;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: it creates the app's parts, restores the session, and shows the login form or
 * the user's shelf. A book opens its overview, whose result opens the reader.
 */
public class BookshelfActivity extends BaseActivity {

	/**
	 * These are the tab names handed to the overview as its tab list.
	 */
	public static final String[] OVERVIEW_TABS = { "overview", "contents", "enrichments", "quizzes", "bookmarks" };
	private static final int OVERVIEW_REQUEST = 1;

	private ServiceLocator facade;
	private final ArrayList<Book> shown = new ArrayList<Book>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf);
		ApiUrls.init(this);
		LoadingDialog.init(this);
		DataManager.createInstance(this);
		facade = ServiceLocator.getInstance();
		// The locator outlives this activity, so the proxies, the application mediator and the
		// groups command are registered once per process. A recreated activity finds USER_PROXY
		// already there and skips this block.
		if (!facade.hasProxy("USER_PROXY")) {
			facade.registerProxy(new UserProxy("USER_PROXY"));
			BookshelfProxy library = new BookshelfProxy("LIBRARY_PROXY");
			library.configure(false, new String[0]);
			facade.registerProxy(library);
			facade.registerProxy(new DownloadProxy("DOWNLOAD_PROXY"));
			facade.registerMediator(new ApplicationMediator());
			facade.registerCommand(MyGroupsActivity.INITIALIZE_MY_GROUPS, new MyGroupsPresenter());
		}
		// The old controller still holds the previous activity as its view. It is removed so a new
		// one, bound to this instance, can take its place under the same name.
		facade.removeMediator("BookshelfController");
		BookshelfController controller = new BookshelfController(this);
		facade.registerMediator(controller);

		WebView page = (WebView) findViewById(R.id.shelf_page);
		BookshelfJsBridge bridge = new BookshelfJsBridge(page);
		bridge.setMediator(controller);
		page.getSettings().setJavaScriptEnabled(true);
		// The page reaches the bridge as window.bookshelfInterface.
		page.addJavascriptInterface(bridge, "bookshelfInterface");

		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		((ListView) findViewById(R.id.shelf_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// shown is filled in the same order as the adapter's titles, so the clicked
				// position picks the right book.
				openOverview(shown.get(position));
			}
		});
		// This runs after the controller and the listeners are in place.
		users().refreshSession();
	}

	private UserProxy users() {
		return (UserProxy) facade.retrieveProxy("USER_PROXY");
	}

	private BookshelfProxy library() {
		return (BookshelfProxy) facade.retrieveProxy("LIBRARY_PROXY");
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void login() {
		UserModel user = new UserModel();
		user.setEmail(text(R.id.edt_email));
		user.setPassword(text(R.id.edt_password));
		user.setOrganizationCode(text(R.id.edt_org_code));
		LoadingDialog.getInstance().showMessage(getString(R.string.LOGIN_IN_PROGRESS), "", false);
		// The fields are trimmed first, so spaces alone count as empty. A non-empty organisation
		// code turns on the second argument.
		users().login(user, !user.getOrganizationCode().equals(""), true);
	}

	/** Logged out: the next user starts with a library of their own. */
	public void showLogin() {
		// An empty library is kept as it is. One that holds books is unregistered and a fresh
		// empty one is registered under the same name, and the list is cleared through
		// showBooks(null).
		if (!library().getBooks().isEmpty()) {
			library().unregister();
			BookshelfProxy library = new BookshelfProxy("LIBRARY_PROXY");
			library.configure(false, new String[0]);
			facade.registerProxy(library);
			showBooks(null);
		}
		// Visibility is set before invalidateOptionsMenu because onPrepareOptionsMenu reads the
		// shelf's visibility to decide which items show.
		findViewById(R.id.login_form).setVisibility(View.VISIBLE);
		findViewById(R.id.shelf).setVisibility(View.GONE);
		invalidateOptionsMenu();
	}

	public void showShelf() {
		findViewById(R.id.login_form).setVisibility(View.GONE);
		findViewById(R.id.shelf).setVisibility(View.VISIBLE);
		// The page is shown again here because hidePage may have hidden it earlier.
		findViewById(R.id.shelf_page).setVisibility(View.VISIBLE);
		((WebView) findViewById(R.id.shelf_page)).loadUrl("file:///android_asset/web/bookshelf.html");
		invalidateOptionsMenu();
	}

	/** Lists the books' titles; a book whose access has ended opens its overview to redeem it. */
	public void showBooks(ArrayList<Book> books) {
		shown.clear();
		ArrayList<String> titles = new ArrayList<String>();
		// Null is treated as an empty list, which shows the empty-shelf message.
		for (Book book : books == null ? new ArrayList<Book>() : books) {
			shown.add(book);
			titles.add(book.getTitle());
		}
		((ListView) findViewById(R.id.shelf_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		findViewById(R.id.shelf_empty).setVisibility(titles.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void hidePage() {
		// The change is posted to the UI thread because views may only be changed there, and this
		// method can be called from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.shelf_page).setVisibility(View.GONE);
			}
		});
	}

	private void openOverview(Book book) {
		library().selectBook(book.getId());
		DataManager.getInstance().addObserver(library());
		// The second argument is 1 when the book's detail is already populated, else 0.
		DataManager.getInstance().fetchBookDetail(book.getId(), book.isDetailPopulated() ? 1 : 0);
		Intent intent = new Intent(this, ActivityOverview.class);
		intent.putExtra("isLaunchedFromBookshelf", true);
		intent.putExtra("tabsList", OVERVIEW_TABS);
		// Access status 3 means no subscription is active, so the overview opens on its redeem
		// screen.
		intent.putExtra("isRedeemScreen", book.getAccessStatus() == 3);
		startActivityForResult(intent, OVERVIEW_REQUEST);
	}

	/** The overview's result opens the reader at the place it names. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_FIRST_USER result that carries data opens the reader; any other result
		// does nothing.
		if (requestCode == OVERVIEW_REQUEST && resultCode == RESULT_FIRST_USER && data != null) {
			try {
				JSONObject asset = new JSONObject(data.getStringExtra("data"));
				Intent reader = new Intent(this, ReaderActivity.class);
				// key is required: JSON without it throws, the exception is caught and the reader
				// is not opened. href and idref default to "".
				reader.putExtra("key", asset.getString("key"));
				reader.putExtra("href", asset.optString("href"));
				reader.putExtra("idref", asset.optString("idref"));
				startActivity(reader);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bookshelf, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A visible shelf stands for being logged in, so every item is hidden while the login form
		// shows.
		boolean loggedIn = findViewById(R.id.shelf).getVisibility() == View.VISIBLE;
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(loggedIn);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_sync) {
			library().onRefreshComplete(true, true);
		} else if (id == R.id.action_groups && !shown.isEmpty()) {
			if (library().getCurrentBook() == null) {
				library().selectBook(shown.get(0).getId());
			}
			startActivity(new Intent(this, MyGroupsActivity.class));
		} else if (id == R.id.action_logout) {
			users().setLoggedInStatus(false);
		}
		// Every item, known or not, is reported as handled.
		return true;
	}
}
