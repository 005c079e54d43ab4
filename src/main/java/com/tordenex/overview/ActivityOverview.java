/*
 * Shows one book's details screen: cover, title, author, description, optional ISBN and
 * subscription dates, a read/download button, and a row of tabs paged by a ViewPager. The current
 * book comes from the bookshelf proxy of the shared facade. The activity observes that book, so
 * download-status and cover notifications redraw the button, progress views, cover alpha and tabs.
 * User actions become numeric events sent through the overview presenter taken from the
 * application mediator, and opening content ends the activity with the asset JSON as its result.
 * onCreate must bind views before building tabs, and must run setupTabs before setupReadButton,
 * because setupReadButton reads the launch flag that setupTabs stores.
 */
package com.tordenex.overview;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import co.uk.dynamicreader.R;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.taldatra.model.NamedValue;
import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.ImageLoaderHelper;
import com.taldatra.util.NetworkUtils;
import com.tordenex.annotation.TabPagerAdapter;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.BookItem;
import com.tordenex.common.AppConstants;
import com.tordenex.common.BookStorage;
import com.tordenex.components.AccessCodeDialog;
import com.tordenex.main.SessionState;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.bookshelf.AssetData;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.overview.tabs.BookTabFragment;
import com.tordenex.overview.tabs.BookmarksTabFragment;
import com.tordenex.overview.tabs.ContentsTabFragment;
import com.tordenex.overview.tabs.EnrichmentsTabFragment;
import com.tordenex.overview.tabs.OverviewTabFragment;
import com.tordenex.overview.tabs.QuizzesTabFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOverview extends BaseActivity implements OverviewCallback, Observer {

	private Facade bookEventBus;
	/**
	 * Current book taken from the bookshelf proxy; every label, tab size and download state on
	 * this screen is read from it, and this activity stays registered as its observer until
	 * onDestroy.
	 */
	private Book bookModel;

	private TabHost tabHost;
	private TabPagerAdapter tabPagerAdapter;
	private ViewPager pager;
	private ImageLoader imageLoader;
	private ImageLoaderHelper imageHelper;

	/**
	 * Scratch outputs of configureTab, read by setupTabs right after each call; an unknown tab
	 * name leaves them as null and an empty title.
	 */
	private String tabTitle;
	private Class<?> tabClass;
	private BookStorage storageManager;
	/**
	 * Tab names from the intent's tabsList extra; an array index equals the tab's position in the
	 * TabHost, which updateTabState, setTabEnabled and disableBookmarksTab rely on.
	 */
	private String[] tabs;

	private NetworkImageView coverImage;
	private Button readButton;
	private ProgressBar overviewProgress;
	private ProgressBar loaderProgress;
	private ImageView cancelButton;
	private TextView titleText, authorText, descriptionTitle, isbnText, subscriptionText, statusText;

	private ImageView downloadIcon;
	private RelativeLayout progressLayout;
	private OverviewPresenter presenter;
	/**
	 * Read from the isLaunchedFromBookshelf extra in setupTabs; when false the read button is
	 * hidden and report assets can be refused in openInReader.
	 */
	private boolean launchedFromBookshelf;
	/**
	 * Set from the isRedeemScreen extra; it turns the read button into a redeem action that opens
	 * the access-code dialog instead of reading or downloading.
	 */
	private boolean redeemMode;
	private OverviewWidgets widgets;

	/**
	 * The read button and the cover share one action; the cross closes the screen and the cancel
	 * icon sends event 101 for the current book.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btn_read:
			case R.id.img_book_cover:
				onReadClicked();
				break;
			case R.id.img_btn_cross:
				finish();
				break;
			case R.id.imgBtnCancel:
				onCancelClicked();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as window features must be, so getActionBar returns a
		// bar in setupActionBar.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_overview);

		try {
			bookEventBus = ServiceLocator.getFacade();
			// The book must be available before bindViews, which reads isSample, and before
			// bindBookInfo.
			bookModel = ((BookshelfProxy) bookEventBus.retrieveProxy("LIBRARY_PROXY"))
					.getCurrentBook();

			if (getIntent().hasExtra("isRedeemScreen")) {

				redeemMode = getIntent().getBooleanExtra("isRedeemScreen",
						false);

				ConnectivityHelper.showToast(ActivityOverview.this, this
						.getString(R.string.MYGROUP_REDEEM_MESSAGE), Toast.LENGTH_LONG);

			}

			bookModel.addObserver(this);

			bindViews();

			// Needs tabHost and pager, which bindViews has just found and set up.
			tabPagerAdapter = new TabPagerAdapter(this, tabHost, pager);

			bindBookInfo();

			// Stores launchedFromBookshelf, which setupReadButton reads next, so this order must
			// stay.
			setupTabs();

			setupActionBar();

			setupReadButton();

			presenter = ((ApplicationMediator) bookEventBus
					.retrieveMediator("ApplicationMediator")).getOverviewPresenter();
			presenter.setActivity(this);

			imageHelper = ImageLoaderHelper.getInstance(getApplicationContext());
			// The loader must exist before loadCover runs below.
			imageLoader = imageHelper.getImageLoader();

			// In redeem mode the cover is not loaded here; the presenter gets the book id and
			// cover path instead.
			if (redeemMode) {
				presenter.showRedeemAccess(bookModel.getId(), bookModel.getCoverImagePath());

			} else {

				loadCover(coverImage);
			}

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.blank_logo);
		actionBar.setTitle(getResources().getString(
				R.string.OVERVIEW_TITLE_BOOK_INFO));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();

	}

	private void setupTabs() {
		Bundle bundle;

		bundle = getIntent().getExtras();

		// getBoolean gives false when the extra is absent; a null extras bundle would throw and
		// end onCreate through its catch.
		launchedFromBookshelf = bundle.getBoolean("isLaunchedFromBookshelf");

		String bookStatus = getBookStatus();
		// Tabs start enabled only when getBookStatus reports no revoked, expired or outdated
		// status.
		Boolean enableTab = bookStatus.equals("");

		tabs = bundle.getStringArray("tabsList");

		// Quizzes may be launched unless the screen came from the bookshelf and the
		// canLaunchQuizFromBookShelfOverview resource is false.
		Boolean canLaunchQuizFromOverview = (!getResources().getBoolean(
				R.bool.canLaunchQuizFromBookShelfOverview) && launchedFromBookshelf) ? false
				: true;

		// One Bundle object is passed for every tab; bookStatus is put into it once an overview or
		// contents tab is reached.
		Bundle args = new Bundle();
		args.putBoolean("canLaunchQuiz", canLaunchQuizFromOverview);
		args.putBoolean("isLaunchedFromBookshelf", this.launchedFromBookshelf);

		for (int i = 0; i < tabs.length; i++) {
			String tab = tabs[i];
			configureTab(tab);

			if (tab.equals("overview") || tab.equals("contents")) {
				args.putString("bookStatus", bookStatus);
			}

			// The inflated custom indicator is preferred; the plain-text indicator is used only if
			// none is returned.
			View tabIndicator = tabIndicatorView(tabTitle);

			if (tabIndicator != null) {
				tabPagerAdapter.addTab(
						tabHost.newTabSpec(tabs[i]).setIndicator(tabIndicator),
						tabClass, args);
			} else {
				tabPagerAdapter.addTab(
						tabHost.newTabSpec(tabs[i]).setIndicator(tabTitle),
						tabClass, args);
			}

			// Styling and enabling use index i, which matches the tab just added because tabs are
			// added in array order.
			styleTabTitle(i);
			updateTabState(i, tabs[i], enableTab);

		}

	}

	private View tabIndicatorView(String tabTitle) {
		return widgets.createTabIndicator(tabTitle);
	}

	/**
	 * Called after a download finishes; passing true means only each list's size decides whether a
	 * tab is enabled.
	 */
	private void refreshTabStates() {
		for (int i = 0; i < tabs.length; i++) {
			updateTabState(i, tabs[i], true);
		}
	}

	/**
	 * The button follows the current download status only for bookshelf launches; the redeem label
	 * is applied afterwards, so it replaces any download label.
	 */
	public void setupReadButton() {
		if (launchedFromBookshelf) {
			handleDownloadStatus(bookModel.getDownloadStatus(), true);
		} else {
			readButton.setVisibility(View.GONE);
		}

		if (redeemMode) {

			widgets.setButtonLabel(readButton, this,
					getString(R.string.BOOKSHELF_REDEEM_ACCESS_TITLE),
					R.drawable.selected_read_btn);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		// Home (the up arrow) closes the screen; every item is reported as handled.
		if (itemId == android.R.id.home) {
			finish();
		}

		return true;
	}

	/**
	 * A tab is enabled when its list has at least one entry and enableTab is true, but a contents
	 * tab with more than one entry is enabled whatever the status. Example: status expired
	 * (enableTab false) with 5 contents entries leaves contents enabled, while a bookmarks tab
	 * with 3 entries is disabled; a contents tab with exactly 1 entry follows enableTab. The
	 * overview tab is never changed, and an unknown name gives size 0 and is disabled.
	 */
	private void updateTabState(final int tabIndex, String tabName,
			Boolean enableTab) {

		if (tabName.equals("overview")) {
			return;
		}

		int size = 0;

		if (tabName.equals("contents")) {
			size = bookModel.getTocEntries().size();

		} else if (tabName.equals("enrichments")) {

			size = bookModel.getEnrichments().size();

		} else if (tabName.equals("quizzes")) {

			size = bookModel.getQuizEntries().size();

		} else if (tabName.equals("bookmarks")) {

			size = bookModel.getBookmarks().size();
		}

		enableTab = (size < 1 || !enableTab) ? false : true;

		final boolean toEnable = (tabName.equals("contents") && size > 1) ? true
				: enableTab;

		setTabEnabled(tabIndex, toEnable);

	}

	/**
	 * Maps a tab name to its fragment class and title and writes them to tabClass and tabTitle.
	 */
	private void configureTab(String tabName) {

		tabClass = null;
		tabTitle = "";

		if (tabName.equals("overview")) {
			tabClass = OverviewTabFragment.class;
			tabTitle = getString(R.string.OVERVIEW);

		} else if (tabName.equals("contents")) {
			tabClass = ContentsTabFragment.class;
			tabTitle = getString(R.string.COMMON_TAB_CONTENT);

		} else if (tabName.equals("enrichments")) {
			tabClass = EnrichmentsTabFragment.class;
			tabTitle = getString(R.string.COMMON_TAB_ENRICHMENT);

		} else if (tabName.equals("quizzes")) {
			tabClass = QuizzesTabFragment.class;

			tabTitle = getString(R.string.COMMON_TAB_QUIZZES);
		} else if (tabName.equals("bookmarks")) {
			tabClass = BookmarksTabFragment.class;
			tabTitle = getString(R.string.OVERVIEW_BOOKMARKS);
		}

	}

	/**
	 * For a remote path, a cover file already saved in the book's folder (book id plus
	 * FILE_SUFFIX) is decoded. If it is readable, it becomes the book's cover path, is stored in
	 * the shared image cache under its key, and replaces the remote path for loading.
	 */
	public void loadCover(NetworkImageView imageView) {

		String coverImagePath = bookModel.getCoverImagePath();
		Log.d("Overview", "CoverImagePath*****" + coverImagePath);

		if (coverImagePath.indexOf("http://") != -1
				|| coverImagePath.indexOf("https://") != -1) {

			String locFolder = BookStorage.getInstance()
					.getBookDir(bookModel.getId());

			String fileName = bookModel.getId() + AppConstants.FILE_SUFFIX;

			String localPath = locFolder + "/" + fileName;

			Bitmap bmp = BitmapFactory.decodeFile(localPath);

			// Prefer the already downloaded cover over the remote one
			if (bmp != null) {
				bookModel.setCoverPath(localPath);
				bookModel.notifyChange("coverImageDownloaded", null);
				ImageLoaderHelper.imageCache.put(
						ImageLoaderHelper.getCacheKey(localPath), bmp);
				coverImagePath = localPath;
			}

		}

		// The listener shows loader_img while loading and no_cover on failure; the view is then
		// bound to the same path through the loader.
		imageLoader.get(coverImagePath, imageHelper.getImageListener(imageView,
				R.drawable.loader_img, R.drawable.no_cover,
				bookModel.getId()));

		imageView.setImageUrl(coverImagePath, imageLoader);

	}

	private void bindViews() {

		Bundle bundle = getIntent().getExtras();
		// tabs is read here as well as in setupTabs because updateStatusLabel, called below, needs
		// its length.
		tabs = bundle.getStringArray("tabsList");

		storageManager = BookStorage.getInstance();

		pager = (ViewPager) findViewById(R.id.pager);

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// setup must run before any tab is added, since the TabHost is used outside a TabActivity.
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.getTabWidget().setFocusableInTouchMode(false);

		coverImage = (NetworkImageView) findViewById(R.id.img_book_cover);

		readButton = (Button) findViewById(R.id.btn_read);

		overviewProgress = (ProgressBar) findViewById(R.id.progressBarOverview);
		loaderProgress = (ProgressBar) findViewById(R.id.progressBarLoader);

		cancelButton = (ImageView) findViewById(R.id.imgBtnCancel);

		titleText = (TextView) findViewById(R.id.txt_book_title_overview);
		authorText = (TextView) findViewById(R.id.txt_book_author_overview);
		descriptionTitle = (TextView) findViewById(R.id.txtdesctitle);
		isbnText = (TextView) findViewById(R.id.txt_book_ISBN);
		subscriptionText = (TextView) findViewById(R.id.txtSubscriptionDate);
		statusText = (TextView) findViewById(R.id.txt_book_status);

		downloadIcon = (ImageView) findViewById(R.id.imgStartDownload);
		progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);

		ImageView sampleBook = (ImageView) findViewById(R.id.sample_book_tag);
		Boolean isSample = bookModel.isSample();

		// The sample tag appears only when the layout has it and the book is a sample.
		if (sampleBook != null && isSample) {
			sampleBook.setVisibility(View.VISIBLE);
		}

		if (readButton != null) {
			readButton.setOnClickListener(clickListener);
		}

		// Created before updateStatusLabel runs and before setupTabs, which uses it for tab
		// indicators.
		widgets = new OverviewWidgets(this);

		cancelButton.setOnClickListener(clickListener);
		updateStatusLabel();

		coverImage.setOnClickListener(clickListener);

	}

	/**
	 * The status banner is filled only when there are no tabs; with any tab it is hidden. Revoked
	 * shows the book's revoke message if that is non-empty, expired shows a fixed message on
	 * orange, and outdated shows a message only while the update status is not -1.
	 */
	private void updateStatusLabel() {
		if (tabs.length <= 0) {

			String bookStatus = getBookStatus();
			int updateAvailable = bookModel.getUpdateStatus();

			if (bookStatus.equals("revokedBook")) {
				statusText.setVisibility(View.VISIBLE);
				String revokeMsg = bookModel.getRevokeMessage();

				if (!revokeMsg.equals("")) {
					statusText.setText(revokeMsg);
				}

			} else if (bookStatus.equals("expired")) {
				statusText.setVisibility(View.VISIBLE);

				statusText.setText(R.string.COMMON_EXPIRED_MSG);
				statusText.setBackgroundColor(getResources().getColor(
						R.color.orange));

			} else if (bookStatus.equals("outdated")
					&& updateAvailable != -1) {

				statusText.setVisibility(View.VISIBLE);
				statusText.setText(R.string.COMMON_OUTDATED_VERSION_MSG);
				statusText.setBackgroundColor(Color.rgb(187, 53, 106));
			}

		} else {
			statusText.setVisibility(View.GONE);
		}

	}

	/**
	 * An empty author is shown empty rather than with the COMMON_BY prefix; a null or blank
	 * description falls back to the default text.
	 */
	private void bindBookInfo() {

		String authorString;
		String isbnString;

		String description = bookModel.getDescription();

		titleText.setText(bookModel.getTitle());

		authorString = bookModel.getAuthor();

		if (authorString != null && !authorString.equals("")) {

			authorString = getResources().getString(R.string.COMMON_BY) + " "
					+ authorString;
		}

		authorText.setText(authorString);

		if (description == null || description.trim().isEmpty()) {
			description = getString(R.string.OVERVIEW_DESCRIPTION_TEXT);
		}

		descriptionTitle.setText(description.trim());

		// ISBN and subscription lines are shown only when isDefaultBookshelfFeaturesAvailable is
		// false; the ISBN label is made bold through HTML.
		if (!getResources().getBoolean(
				R.bool.isDefaultBookshelfFeaturesAvailable)) {
			isbnString = "<b>" + getResources().getString(R.string.OVERVIEW_ISBN)
					+ "</b> " + bookModel.getIsbn();

			isbnText.setText(Html.fromHtml(isbnString));

			bindSubscriptionInfo();
		} else {
			isbnText.setVisibility(View.GONE);
			subscriptionText.setVisibility(View.GONE);
		}

	}

	/**
	 * Joins start message, start date, end message and end date from the organization
	 * subscription. formatDate already adds a leading space, so each date follows two spaces; an
	 * unparseable date leaves only the spaces.
	 */
	private void bindSubscriptionInfo() {

		String fmtStrStartDate = getResources().getString(
				R.string.OVERVIEW_SUBSCRIPTION_MESSAGE);

		BookItem current = bookModel.getSubscription("organization");

		String startDate = " " + formatDate(current.getStartDate());
		String fmtStrEndDate = " "
				+ getResources().getString(R.string.OVERVIEW_SUBSCRIPTION_MESSAGE2);
		String endDate = " " + formatDate(current.getExpiry());

		String subscription_message = fmtStrStartDate + startDate
				+ fmtStrEndDate + endDate;

		subscriptionText.setText(subscription_message);

	}

	/**
	 * Formats as day, short month and four-digit year, in English when ConnectivityHelper asks for
	 * it and otherwise in the device locale; returns an empty string when parsing gives null.
	 */
	private String formatDate(String srcDate) {
		String tempDate = "";
		Date date = ConnectivityHelper.getInstance().parseDate(srcDate);
		if (date != null) {
			Locale locale = ConnectivityHelper.getInstance().useEnglishLocale(this) ? Locale.ENGLISH
					: Locale.getDefault();
			SimpleDateFormat DATE_FORMAT_YYYY_MM_DD = new SimpleDateFormat(
					"dd MMM yyyy", locale);
			tempDate = " " + DATE_FORMAT_YYYY_MM_DD.format(date);

		}
		return tempDate;
	}

	/**
	 * An update status other than -1 takes precedence: when online (network type 1 or more) it
	 * clears the table of contents and sends event 100. Otherwise status 1 opens the reader, and
	 * statuses 4, -1 and 0 send event 100 when online. Offline attempts only show a toast, and
	 * statuses 2, 3 or any other value do nothing.
	 */
	public void onReadClicked() {

		if (redeemMode) {
			showRegisterDialog();
		} else {
			int downloadStatus = bookModel.getDownloadStatus();

			int updateVer = bookModel.getUpdateStatus();

			// if u have new version book
			if (updateVer != -1) {

				if (NetworkUtils.getNetworkType(this) < 1) {
					ConnectivityHelper.showToast(ActivityOverview.this, this
							.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE),
							Toast.LENGTH_SHORT);

				} else {

					bookModel.notifyChange("cleartoc", "");
					presenter.sendEvent(100, bookModel.getId());
				}

			} else if (downloadStatus == 1) {

				this.openReaderAtPosition(bookModel.getId());

			} else if (downloadStatus == 4
					|| downloadStatus == -1
					|| downloadStatus == 0) {

				if (NetworkUtils.getNetworkType(this) < 1) {

					ConnectivityHelper.showToast(ActivityOverview.this, this
							.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE),
							Toast.LENGTH_SHORT);

				} else {

					presenter.sendEvent(100, bookModel.getId());

				}

			}
		}

	}

	/**
	 * The cover is fully opaque only when the download status is 1 and getBookStatus is empty;
	 * every other case dims it to 0.2.
	 */
	private void updateCoverAlpha() {

		if (bookModel.getDownloadStatus() == 1) {

			String bookStatus = getBookStatus();

			if (bookStatus.equals("revokedBook") || bookStatus.equals("expired")
					|| bookStatus.equals("outdated")) {
				coverImage.setAlpha((float) 0.2);
			} else {
				coverImage.setAlpha((float) 1);
			}

		} else {
			coverImage.setAlpha((float) 0.2);
		}

	}

	private void showRegisterDialog() {
		AccessCodeDialog dialog = new AccessCodeDialog(this,
				R.layout.dialog_register_access, presenter, bookModel.getId());
		dialog.setRedeemable(true);

	}

	public void onCancelClicked() {

		presenter.sendEvent(101, bookModel.getId());

	}

	/**
	 * Restores the last read location stored as JSON. Example:
	 * {"positionPercent":"42","spineId":"c3"} gives href "#pos_42" and idref "c3". With no saved
	 * location, href stays null and idref empty; if spineId is missing, the href already built is
	 * kept and idref stays empty.
	 */
	private void openReaderAtPosition(String bookId) {

		String position = null;
		String spineID = "";

		String savedBookPosition = bookModel.getLastReadLocation();

		if (savedBookPosition != null && !savedBookPosition.equals("")) {
			try {
				JSONObject obj = new JSONObject(savedBookPosition);

				position = obj.getString("positionPercent");
				position = "#pos_" + position;
				spineID = obj.getString("spineId");

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}

		launchReader(bookId, position, spineID);

	}

	/**
	 * readerLaunchOrigin 1 is sent with key, href and idref; JSONObject.put drops a null href, so
	 * that key is absent when there is no saved position.
	 */
	private void launchReader(String bookId, String position, String spineID) {
		JSONObject dataObj = new JSONObject();
		try {
			dataObj.put("key", bookId);
			dataObj.put("href", position);
			dataObj.put("idref", spineID);
			dataObj.put("readerLaunchOrigin", 1);

			openInReader(dataObj);

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Looks up android.R.id.title inside the tab's indicator, the id the OverviewWidgets layout
	 * also uses, and sets 14sp bold text without forced capitals.
	 */
	private void styleTabTitle(int index) {
		TextView tabTitle = (TextView) tabHost.getTabWidget().getChildAt(index)
				.findViewById(android.R.id.title);

		tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tabTitle.setTextColor(getResources().getColor(
				R.color.bookshelfTabColor));
		tabTitle.setTypeface(null, Typeface.BOLD);
		tabTitle.setAllCaps(false);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * The title view is found on the calling thread, while enabling and recolouring are posted to
	 * the UI thread, so observer callbacks on any thread can call this.
	 */
	private void setTabEnabled(final int index, final Boolean isEnable) {
		final TextView titleView = (TextView) tabHost.getTabWidget()
				.getChildAt(index).findViewById(android.R.id.title);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				tabHost.getTabWidget().getChildTabViewAt(index)
						.setEnabled(isEnable);

				if (isEnable) {
					titleView.setTextColor(getResources().getColor(
							R.color.overviewTitleColor));

				} else {
					titleView.setTextColor(getResources().getColor(
							R.color.tabbing_disable));

				}

			}
		});
	}

	@Override
	public void validateRegistration(JSONObject asset) {
		// The registration asset is sent as a JSON string with event 103.
		presenter.sendEvent(103, asset.toString());

	}

	@Override
	public void openInReader(JSONObject asset) {
		try {

			// A report asset is refused with a message only when the screen did not come from the
			// bookshelf and SessionState.appMode is "2"; then nothing is returned and the screen
			// stays open.
			if (!launchedFromBookshelf
					&& asset.has("type")
					&& asset.getString("type").equals("HDLReports")
					&& SessionState.appMode
							.equals("2")) {

				ConnectivityHelper.showToast(ActivityOverview.this, this
						.getString(R.string.OVERVIEW_REPORT_VALIDATION_MSG),
						Toast.LENGTH_SHORT);
				return;

			} else {
				// idref is expected to hold a JSON object whose spineId replaces it. When idref is
				// missing or not JSON, such as the plain spine id from launchReader, the exception
				// is caught and the asset is returned unchanged.
				JSONObject idrefJson = new JSONObject(asset.getString("idref"));
				asset.put("idref", idrefJson.getString("spineId"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Hands the asset back to the caller as RESULT_FIRST_USER (1) under "data", then closes.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("data", asset.toString());
		setResult(RESULT_FIRST_USER, returnIntent);
		finish();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops book notifications to this activity; the null checks cover an onCreate that failed
		// before these fields were set.
		if (bookModel != null) {
			bookModel.deleteObserver(this);
		}

		if (bookEventBus != null) {
			bookEventBus.removeCommand("INITIALIZE_BOOKDETAIL");
			bookEventBus.removeCommand("INITIALIZE_ANNOTATION");
		}
		if (presenter != null) {
			presenter.close();
		}
	}

	@Override
	public void update(Observable observable, Object data) {

		// Every notification from the book model is cast to NamedValue. A downloaded cover (the
		// redeem screen's, fetched by showRedeemAccess) is shown, and download-status changes
		// update the button and tabs.
		NamedValue value = (NamedValue) data;
		if (value.title.equals("coverImageDownloaded")) {
			loadCover(coverImage);
		}
		// Status 1 also sends event 104, re-enables tabs by list size only, hides the status
		// banner and refreshes every tab fragment on the UI thread.
		if (value.title.equals("downloadStatusChanged")) {
			Integer status = (Integer) value.value;

			handleDownloadStatus(status, false);

			if (status == 1) {
				presenter.sendEvent(104, bookModel.getId());

				refreshTabStates();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						statusText.setVisibility(View.GONE);
						// Every tab shows the downloaded book's lists.
						for (Fragment tab : tabPagerAdapter.getFragments()) {
							((BookTabFragment) tab).refresh();
						}

						// The current page is refreshed again, with its message hidden, only when
						// it is the overview tab and showEnrichmentInOverview is set.
						if (getResources().getBoolean(
								R.bool.showEnrichmentInOverview)) {
							Fragment fragment = tabPagerAdapter.getCurrentFragment();
							if (fragment instanceof OverviewTabFragment) {
								OverviewTabFragment overviewFragment = (OverviewTabFragment) fragment;
								overviewFragment.refresh();
								overviewFragment.setMessageVisibility(View.GONE);
							}
						}
					}

				});

			}
		}
	}

	/**
	 * changeState is true from setupReadButton, letting a downloaded book show disabled, update or
	 * read labels by status; from update it is false, so a finished download always shows the read
	 * label. Statuses -1, 0 and 4 share one path, and unknown values leave the views unchanged.
	 */
	private void handleDownloadStatus(Integer status, boolean changeState) {

		switch (status) {
		case -1:
		case 0:
		case 4:

			updateForNotDownloaded();

			break;
		case 1:

			updateForDownloaded(changeState);
			break;
		case 2:

			updateForDownloading();
			break;
		case 3:
			updateForDownloadingAlt();

			break;

		}

	}

	/**
	 * setProgress shows the progress layout first; the following GONE call with loader mode 1
	 * hides it again, and the bar keeps its value.
	 */
	private void updateForDownloaded(boolean changeState) {

		setProgress(bookModel.getDownloadProgress());

		setProgressVisibility(View.GONE, 1);

		String bookStatus = getBookStatus();

		updateCoverAlpha();

		downloadIcon.setVisibility(View.GONE);

		if (changeState) {

			if (bookStatus.equals("expired")
					|| bookStatus.equals("revokedBook")) {

				readButton.setEnabled(false);
				readButton.setAlpha(0.4f);

				updateCoverAlpha();
			} else if (bookStatus.equals("outdated")) {
				downloadIcon.setVisibility(View.VISIBLE);

				widgets.setButtonLabel(readButton, this,
						getString(R.string.COMMON_UPDATE),
						R.drawable.selected_read_btn);

				updateCoverAlpha();

			} else {

				widgets.setButtonLabel(readButton, this,
						getString(R.string.OVERVIEW_BTN_READ_NOW),
						R.drawable.selected_read_btn);
			}

		} else {

			widgets.setButtonLabel(readButton, this,
					getString(R.string.OVERVIEW_BTN_READ_NOW),
					R.drawable.selected_read_btn);

		}

	}

	/**
	 * The download icon depends on isDownloadable, but expired or revoked books hide it and get a
	 * disabled, faded button; outdated shows the update label, and any other status shows the
	 * download label.
	 */
	private void updateForNotDownloaded() {

		Boolean downloadable = bookModel.isDownloadable();

		setProgress(bookModel.getDownloadProgress());
		setProgressVisibility(View.GONE, 0);

		String bookStatus = getBookStatus();

		if (downloadable != null && downloadable) {
			downloadIcon.setVisibility(View.VISIBLE);
		}

		if (bookStatus.equals("expired") || bookStatus.equals("revokedBook")) {
			readButton.setEnabled(false);
			readButton.setAlpha(0.4f);

			downloadIcon.setVisibility(View.GONE);
		} else if (bookStatus.equals("outdated")) {

			widgets.setButtonLabel(readButton, this,
					getString(R.string.COMMON_UPDATE),
					R.drawable.selected_read_btn);

		} else {

			widgets.setButtonLabel(readButton, this,
					getString(R.string.OVERVIEW_BTN_DOWNLOAD),
					R.drawable.selected_read_btn);

		}

		updateCoverAlpha();
	}

	/**
	 * Loader mode 2 shows only loaderProgress and hides the cancel icon.
	 */
	private void updateForDownloading() {
		setProgressVisibility(View.VISIBLE, 2);
		downloadIcon.setVisibility(View.GONE);

		widgets.setButtonLabel(readButton, this,
				getString(R.string.OVERVIEW_BTN_DOWNLOADING),
				R.drawable.btn_downloading_overview);

		updateCoverAlpha();
	}

	/**
	 * Shows the progress bar and cancel icon through setProgress, filled with the current download
	 * progress.
	 */
	private void updateForDownloadingAlt() {
		downloadIcon.setVisibility(View.GONE);

		widgets.setButtonLabel(readButton, this,
				getString(R.string.OVERVIEW_BTN_DOWNLOADING),
				R.drawable.btn_downloading_overview);
		
		setProgress(bookModel.getDownloadProgress());
		
		updateCoverAlpha();
	}

	/**
	 * Checked in priority order: access status 3 gives revokedBook, then any subscription with
	 * status expired gives expired, then update status 1 or 2 gives outdated; otherwise the result
	 * is empty. Example: an expired subscription with update status 1 yields expired.
	 */
	private String getBookStatus() {
		String bookStatus = "";

		if (bookModel.getAccessStatus() == 3) {
			bookStatus = "revokedBook";
			return bookStatus;
		}

		ArrayList<BookItem> list = bookModel.getSubscriptions();

		for (int j = 0; j < list.size(); j++) {
			if (list.get(j).getStatus().equals("expired")) {

				bookStatus = "expired";
				break;
			}
		}

		if (bookStatus.equals("")) {
			int update = bookModel.getUpdateStatus();
			if (update == 1
					|| update == 2) {
				bookStatus = "outdated";
			}
		}

		return bookStatus;
	}

	/**
	 * Always shows the progress layout with loader mode 3 (bar and cancel icon) before posting the
	 * new value.
	 */
	private void setProgress(final Integer progress) {
		setProgressVisibility(View.VISIBLE, 3);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overviewProgress.setProgress(progress);

			}
		});

	}

	/**
	 * Posts the change: sets the progress layout's visibility, applies the loader mode, and sets
	 * cover alpha to 1, or 0.2 while the layout is visible.
	 */
	private void setProgressVisibility(final Integer progress,
			final Integer loader) {
		Integer progressVisibility = progressLayout.getVisibility();
		Integer cancelVisibility = cancelButton.getVisibility();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressLayout.setVisibility(progress);
				setLoaderVisibility(loader);
				coverImage.setAlpha((float) 1);
				if (progress == View.VISIBLE) {
					coverImage.setAlpha((float) 0.2);
				}
			}
		});

	}

	/**
	 * Modes -1, 0, 1 and 4 hide both bars and the cancel icon, 2 shows only loaderProgress, and 3
	 * shows overviewProgress with the cancel icon; other values change nothing.
	 */
	private void setLoaderVisibility(final int loader) {
		switch (loader) {
		case -1:
		case 0:
		case 1:
		case 4:
			overviewProgress.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			loaderProgress.setVisibility(View.GONE);
			break;
		case 2:
			overviewProgress.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			loaderProgress.setVisibility(View.VISIBLE);
			break;
		case 3:
			overviewProgress.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			loaderProgress.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Acts only when the visible page is the enrichments tab; otherwise the call is ignored.
	 */
	public void refreshEnrichmentFragment(int displayMode, int position) {
		Fragment fragment = tabPagerAdapter.getCurrentFragment();

		if (fragment instanceof EnrichmentsTabFragment) {
			((EnrichmentsTabFragment) fragment).refresh(displayMode, position);
		}

	}

	@Override
	public void sendAssetEvent(final int eventName, AssetData assetModel) {
		// Events from 7 upwards only need the book id
		if (eventName >= 7) {

			String bookId = bookModel.getId();
			presenter.sendBookEvent(eventName, bookId);
		} else {

			// Lower events wrap the asset's JSON with the book id as {"asset": ..., "bookId":
			// ...}; if the asset JSON does not parse, nothing is sent.
			String assetData = assetModel.getJson();

			JSONObject temp;
			try {
				temp = new JSONObject(assetData);
				JSONObject dataObj = new JSONObject();
				dataObj.put("asset", temp);
				dataObj.put("bookId", bookModel.getId());

				presenter.sendEvent(eventName, dataObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void disableBookmarksTab() {
		// Disables only the first tab named bookmarks; nothing happens when there is none.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i].equals("bookmarks")) {
				setTabEnabled(i, false);
				break;
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	public String getBookTitle() {
		return bookModel.getTitle();
	}

	public String getBookId() {
		return bookModel.getId();
	}
}
