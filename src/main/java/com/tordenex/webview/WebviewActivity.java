/*
 * Shows one web page or document in a WebView, set up from the launching intent's extras and wired
 * to the shared JavaScript bridge and the WEBVIEW_PROXY held by the facade. onCreate reads the
 * extras, sets up the header buttons, picks the bridge data, then either opens an encrypted
 * enrichment zip or takes the reader mediator's settings before loadContent starts the page.
 * PageViewClient then serves requests under the reader base path from local files, bundled assets
 * or the open zip, while the chrome clients handle file choosing and fullscreen video. The back
 * key, back button and dismiss button all end in goBackOrExit or destroyWebView, and finish resets
 * the bridge before the activity closes.
 */
package com.tordenex.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.dynamicreader.R;

import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.NetworkUtils;
import com.taldatra.util.ReaderSettings;
import com.tordenex.bridge.JsBridge;
import com.tordenex.common.AppConstants;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.reader.ReaderView;
import com.tordenex.reader.paths.ReaderPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.apache.http.util.EncodingUtils;

public class WebviewActivity extends BaseActivity {

	private WebView webView = null;
	private ProgressBar progressBar;
	private String url;
	private String onlineUrl;
	private String htmlData;
	private boolean useMediaProxy = false;
	private ImageView backButton, popoutButton;
	private boolean htmlPopoutMode = false;
	private boolean navigationDisabled = false;
	private AlertDialog widgetDialog;
	private JsBridge jsInterface;
	private String bridgeData;
	private WebviewProxy webviewProxy;
	private String isbn = "";
	private String title;
	private ReaderSettings zipReader;
	private ReaderView readerMediator;
	private boolean raiseTicketMode = false;
	private boolean postUrlMode = false;
	private String contentType;
	private RelativeLayout headerLayout;
	private TextView titleView;

	private ValueCallback<Uri> fileChooserCallback;

	/**
	 * Pending answer for the page's file input, held from onShowFileChooser until onActivityResult
	 * with request code 100, and cleared once answered so each callback gets one value.
	 */
	public ValueCallback<Uri[]> filePathCallback;
	/**
	 * On Lollipop and later, request 100 is parsed by FileChooserParams.parseResult, which gives
	 * null on cancel, and passed to the page. On older versions, request 1 answers
	 * fileChooserCallback with the picked Uri, or null if the result was not OK or had no data.
	 * Any other code there shows an upload failure toast, while on newer versions other codes are
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode == 100) {
				if (null == filePathCallback)
					return;
				Uri[] uris = WebChromeClient.FileChooserParams
						.parseResult(resultCode, data);
				filePathCallback.onReceiveValue(uris);
				filePathCallback = null;
			}

		} else {
			if (requestCode == 1) {
				if (null == fileChooserCallback)
					return;
				Uri result = data == null || resultCode != RESULT_OK ? null
						: data.getData();
				fileChooserCallback.onReceiveValue(result);
				fileChooserCallback = null;
			} else {
				Toast.makeText(getApplicationContext(),
						"Failed to Upload Image", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Closes the book held by the reader mediator, if onCreate found one, before the framework
	 * tears the activity down.
	 */
	@Override
	public void onDestroy() {
		if(readerMediator != null){
			readerMediator.closeBook();
		}
		super.onDestroy();
	}
	
	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		this.getActionBar().hide();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Callers must supply an extras bundle with a url string, since both are used below
		// without null checks.
		url = extras.getString("url");
		useMediaProxy = extras.getBoolean("mediaproxy_enble_url", false);
		htmlPopoutMode = extras.getBoolean("isHtmlPopout", false);
		navigationDisabled = extras.getBoolean("disableNavigation", false);
		onlineUrl = extras.getString("onlineHTMLURL", "");
		htmlData = extras.getString("data", "");
		raiseTicketMode = extras.getBoolean("launchRaiseTicketHTML", false);
		// isbn is what extractEnrichment searches for in the url to find the enrichment folder.
		isbn = extras.getString("isbn");
		title = extras.getString("title", "");
		contentType = extras.getString("type");
		
		webView = (WebView) this.findViewById(R.id.browser);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		headerLayout = (RelativeLayout) findViewById(R.id.headerid);
		titleView = (TextView) findViewById(R.id.titleWebview);
		headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.topbar));
		backButton = (ImageView) this.findViewById(R.id.back);
		popoutButton = (ImageView) this.findViewById(R.id.htmlPopout);
		popoutButton.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		ImageView	dismissButton = (ImageView) this.findViewById(R.id.btn_dismiss);
		backButton.setImageResource(R.drawable.ic_reader_back);
		titleView.setText(Html.fromHtml(title));
		
		backButton.setOnClickListener(toolbarClickListener);
		popoutButton.setOnClickListener(toolbarClickListener);
		dismissButton.setOnClickListener(toolbarClickListener);
		
		postUrlMode = extras.getBoolean("launchPostURL", false);

		// The popout button is only offered for HTML widgets when modal windows are enabled.
		if (this.htmlPopoutMode
				&& getResources()
						.getBoolean(R.bool.html5WidgetModalWindow) == true) {
			popoutButton.setVisibility(View.VISIBLE);
		}
		
				// The access code screen hides the back button and restyles the title; the same
				// title comparison also blocks back navigation in goBackOrExit and
				// updateBackButton.
				if (this.title.equals(this
						.getResources()
						.getString(
								R.string.BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
					backButton.setVisibility(View.GONE);
					styleTitleForAccessCode();
				}

		if (this.navigationDisabled) {
			backButton.setVisibility(View.GONE);
		}

		// The reader mediator is optional: without it no zip reader is taken from its settings and
		// onDestroy has nothing to close.
		Facade eventBus = ServiceLocator.getInstance();

		if (eventBus.hasMediator("ReaderViewMediator")) {
			readerMediator = (ReaderView) eventBus
					.retrieveMediator("ReaderViewMediator");
		}

		// Data handed to the page through the bridge comes from initData when the type extra
		// equals INIT_DATA_TYPE, otherwise from hdlData; either may be null.
		if (null != contentType && contentType.equals(AppConstants.INIT_DATA_TYPE)){
			 bridgeData = extras.getString("initData");
		}else{			
			 bridgeData = extras.getString("hdlData");
		}	

		// registerProxy runs the proxy's onRegister, which fetches the service locator that
		// setContext needs, so a new proxy must be registered before setContext is called.
		if (eventBus.hasProxy("WEBVIEW_PROXY")) {
			webviewProxy = (WebviewProxy) eventBus
					.retrieveProxy("WEBVIEW_PROXY");
		} else {
			webviewProxy = new WebviewProxy("WEBVIEW_PROXY");
			eventBus.registerProxy(webviewProxy);
		}

		webviewProxy.setContext(this);

		// init must come before getInstance, as the bridge is a shared instance bound to this web
		// view.
		JsBridge.init(webView, this);
		jsInterface = JsBridge.getInstance();

		jsInterface.setData(bridgeData);
		jsInterface.setWebviewBridge(webviewProxy);

		// Only %20 is turned back into spaces, so the storage and isbn checks below match plain
		// file paths.
		url = url.replaceAll("%20", " ");
		
		boolean enrichmentSecured = extras.getBoolean("isEnrichmentSecured");
		
		// Secured enrichments need the flag, a storage path and a title other than help or about.
		// extractEnrichment opens their zip into zipReader and returns a base-path address inside
		// it; all other content uses the mediator's settings as the zip source.
		if (enrichmentSecured == true && url.contains("storage/") && !title.equals(getString(R.string.COMMON_HELP)) 
				&& !title.equals(getString(R.string.COMMON_ABOUT_US))) {
			loadContent(extractEnrichment(url, intent.getExtras().getString("encryptionKey")));
		} else {	

			if (readerMediator != null) {
				zipReader = readerMediator.getSettings();
			}

			loadContent(url);
		}
		
		//set current activity to reader mediator
		if (readerMediator != null) {
			readerMediator.setActivity(this);
		}
	}

	/**
	 * Acts only when the url's testType query is OP_AL. Offline, meaning a network type below 1,
	 * it shows one error dialog whose OK closes the activity; repeated offline calls reuse the
	 * kept widgetDialog instead of stacking dialogs. Back online, an open dialog is dismissed and
	 * cleared so it can appear again.
	 */
	public void checkAlWidget() {
		Uri uri = Uri.parse(url);

		String testType = uri.getQueryParameter("testType");
		String message = getResources().getString(
				R.string.ALWIDGET_DIALOG_TXT_MSG);
		String title = getResources().getString(
				R.string.ALWIDGET_DIALOG_TXT_ERROR);

		if (testType != null && testType.equals("OP_AL")) {

			int networkType = NetworkUtils.getNetworkType(this);
			if (networkType < 1) {
				if (widgetDialog == null) {
					widgetDialog = new AlertDialog.Builder(this)
							.setMessage(message)
							.setTitle(title)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											WebviewActivity.this.finish();
											WebviewActivity.this
													.destroyWebView();
										}
									}).show();
				}
			} else {
				if (widgetDialog != null && widgetDialog.isShowing()) {
					widgetDialog.dismiss();
					widgetDialog = null;
				}
			}
		}

	}

	/**
	 * Clears history and blanks the page before finishing; finish then resets the bridge as well.
	 */
	private void destroyWebView() {
		webView.clearHistory();
		webView.loadUrl("about:blank");
		webView.removeAllViews();
		finish();
	}

	/**
	 * One listener for the three header buttons, chosen by view id.
	 */
	View.OnClickListener toolbarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.back:
				onBackClicked();
				break;
			case R.id.htmlPopout:
				openInBrowser();
				break;
			case R.id.btn_dismiss:
				destroyWebView();
				break;
			}
		}
	};

	/**
	 * Opens onlineUrl when that extra was given (it defaults to empty), otherwise the activity's
	 * url, in an outside viewer; offline it only shows a toast.
	 */
	private void openInBrowser() {

		
			if (NetworkUtils.getNetworkType(this) >= 1) {
				String urlToOpen = !onlineUrl.equals("") ? onlineUrl
						: this.url;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(urlToOpen));
				startActivity(i);
			} else {
				ConnectivityHelper.showToast(this,
						getString(R.string.COMMON_NOT_CONNECTED_TO_INTERNET),
						Toast.LENGTH_LONG);
			}
	}
	
	

	/**
	 * Configures the view and starts the load. Any exception during setup is only logged, which
	 * leaves the page empty.
	 */
	private void loadContent(String url) {
		try {

			final WebSettings websetting = webView.getSettings();
			websetting.setPluginState(WebSettings.PluginState.ON);
			websetting.setJavaScriptEnabled(true);
			
			// HTML5 API flags
			websetting.setDomStorageEnabled(true);
			websetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
			websetting.setAppCacheEnabled(false);
			
			
			// WebView timers are shared across the process, so this resumes them in case another
			// screen paused them.
			webView.resumeTimers();

			webView.setPictureListener(new PictureUpdateListener());
			webView.setWebViewClient(new PageViewClient());
			
			
			
			// The help page gets the fullscreen video client; every other page gets a client that
			// answers file inputs with an image chooser.
			if (title.equals(getString(R.string.COMMON_HELP))) {
				webView.setWebChromeClient(new FullscreenChromeClient());
			} else {
				webView.setWebChromeClient(new WebChromeClient() {
					@SuppressLint("NewApi")
					@Override
					public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
						// A chooser still waiting is answered with null first, so each callback is
						// settled before a new one is stored.
						if (WebviewActivity.this.filePathCallback != null) {
							WebviewActivity.this.filePathCallback.onReceiveValue(null);
							WebviewActivity.this.filePathCallback = null;
						}

						WebviewActivity.this.filePathCallback = filePathCallback;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// The page's accepted types are replaced so only images are offered.
							Intent intent = fileChooserParams.createIntent();
							intent.setType("image/*");

							try {
								startActivityForResult(intent, 100);
							} catch (ActivityNotFoundException e) {
								// Returning false after clearing the callback tells WebView this
								// client will not use it.
								WebviewActivity.this.filePathCallback = null;
								Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
								return false;
							}
						}

						return true;
					}

				});
			}

			// Remote inspection of the page and its bridge only for a debuggable build
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			}

			String urlToOpen = toViewerUrl(url);

			// Modes are tried in order: post sends htmlData as a UTF-8 body, raise-ticket appends
			// htmlData to the activity's url field rather than the parameter, media proxy adds a
			// Referer header, else a plain load.
			if (postUrlMode) {
				webView.postUrl(urlToOpen, EncodingUtils.getBytes(htmlData, "utf-8"));
			} else if (raiseTicketMode) {
				webView.loadUrl(this.url + htmlData);
			} else if (useMediaProxy) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put(AppConstants.REFERER_HEADER,
						"http://reader-media.example/");
				webView.loadUrl(urlToOpen, extraHeaders);
			} else {
				webView.loadUrl(urlToOpen);
			}

			
			
			// Page scripts reach the bridge as webViewInterface.
			webView.addJavascriptInterface(jsInterface, "webViewInterface");
		} catch (Exception e) {
			Log.e("JSLog", "error ***  " + e.toString());
		}

	}

	
	/**
	 * Wraps PDF and Office files in an online embedded viewer address, with the original url
	 * appended as is; others pass through. MimeTypeMap returns an empty string when there is no
	 * extension, and matching is case-sensitive, so notes.pdf is wrapped while page.html or
	 * NOTES.PDF are returned unchanged.
	 */
	private String toViewerUrl(String url) {
		String urlToLoad = url;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		switch (extension) {
		case "pdf":
		case "ppt":
		case "pptx":
		case "doc":
		case "docx":
		case "xls":
		case "xlsx":
			urlToLoad = "http://docs.google.com/gview?embedded=true&url=" + url;
			break;
		}
		return urlToLoad;
	}

	/**
	 * The first drawn picture means content is showing, so the progress bar is hidden then.
	 */
	private class PictureUpdateListener implements WebView.PictureListener {
		@Override
		public void onNewPicture(WebView webView, Picture arg1) {
			progressBar.setVisibility(View.GONE);			
		}

	}

	/**
	 * Keeps navigation on the current host inside this view and feeds local book content to it.
	 */
	public class PageViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A link to another site opens in the browser, away from this page's bridge
			String current = view.getUrl();
			// A link to a different host opens in the browser. When the view has no current url
			// yet, as on the first load, the link loads here.
			if (current != null && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(current).getHost())) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			view.loadUrl(url);
			updateBackButton();
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			updateBackButton();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			Log.i("WEB_VIEW_TEST", "error code:" + errorCode);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * Returning null lets WebView fetch the address itself. data: urls and http urls outside
		 * the base path always pass through; everything else is looked up locally, and anything
		 * that cannot be opened also falls back to WebView.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String requestUrl) {
			InputStream contentStream = null;
			WebResourceResponse webResourceResponse = null;
			ReaderPaths readerPaths = ReaderPaths.getInstance();
			if(readerPaths == null){
				return null;
			}
			String basePath = ReaderPaths.getInstance().getBasePath();			

			if (requestUrl.indexOf("data:") == 0) {
				return super.shouldInterceptRequest(view, requestUrl);
			} else if (requestUrl.indexOf("http") == 0
					&& requestUrl.indexOf(basePath) == -1) {
				return super.shouldInterceptRequest(view, requestUrl);
			}

			// Query and fragment are removed so file lookups and suffix checks see only the path.
			String finalPath = stripQueryAndFragment(requestUrl);

			if (finalPath.indexOf(basePath) != -1) {
                        // don't load audio and video content via our interceptor. 
				String mediaExt = finalPath.substring(finalPath.length() - 4, finalPath.length());
				if(mediaExt.toLowerCase().equals(".mp4") || mediaExt.toLowerCase().equals(".mp3")){
					return super.shouldInterceptRequest(view, finalPath);
				}
				// Three local sources. Storage paths are read as files with the base path and its
				// slash removed. android_asset paths come from the app assets. Otherwise the path
				// becomes a zip entry: with base B, B//OEBPS/ch1.html turns into //OEBPS/ch1.html,
				// then /OEBPS/ch1.html, then OEBPS/ch1.html.
				if (finalPath.contains("/storage")) {
					String filePath = finalPath.replace(basePath + "/", "");
					Log.d("JSLogs", "filePath" + filePath);
					contentStream = openFileStream(filePath);
				} else if (finalPath.indexOf("android_asset/") != -1) {
					contentStream = openAssetStream(finalPath);
				} else if (zipReader != null) {
					String entryPath = finalPath.replace(basePath, "");
					entryPath = entryPath.replace("//", "/");
					entryPath = entryPath.replaceAll("%20", " ");
					if (entryPath.indexOf("/") == 0) {
						entryPath = entryPath.substring(1, entryPath.length());
					}
					contentStream = zipReader.openStream(entryPath);
				}

			} else if (finalPath.indexOf("file://") != -1) {
				contentStream = openFileStream(finalPath);
			}

			String mimeType = null;
			// xhtml is tested before html because a name ending in xhtml also ends in html.
			if (finalPath.endsWith("xhtml")) {
				mimeType = "application/xhtml+xml";
			} else if (finalPath.endsWith("html") || finalPath.endsWith("htm")) {
				mimeType = "text/html";
			} else if (finalPath.endsWith("svg")) {
				mimeType = "image/svg+xml";
			} else if (finalPath.endsWith("mp3")) {
				mimeType = "audio/mp3";
			} else if (finalPath.endsWith("png")) {
				mimeType = "image/png";
			} else if (finalPath.endsWith("jpg")) {
				mimeType = "image/jpeg";
			}
			// Nothing opened: the web view loads the address itself
			if (contentStream == null) {
				return null;
			}
			webResourceResponse = new WebResourceResponse(mimeType, "utf-8",
					contentStream);
			return webResourceResponse;
		}
	}

	/**
	 * Shown only when there is history and the screen is not the access code page, not
	 * navigation-disabled and not a popout; with history in popout mode the current visibility is
	 * kept.
	 */
	private void updateBackButton() {
		if (webView.canGoBack()) {
			if (this.title.equals(this.getResources().getString(
				R.string.BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
				backButton.setVisibility(View.GONE);
			} else if (this.navigationDisabled) {
				backButton.setVisibility(View.GONE);
			} else if (!this.htmlPopoutMode) {
				backButton.setVisibility(View.VISIBLE);
			}
		} else {
			backButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Drops the file scheme and %20 escapes; a missing file returns null, so the request falls
	 * back to WebView.
	 */
	private InputStream openFileStream(String finalPath) {
		InputStream contentStream = null;
		// use filename
		String filepath = finalPath.replace("file://", "");
		filepath = filepath.replace("%20", " ");
		File temp = new File(filepath);
		try {
			contentStream = new FileInputStream(temp);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return contentStream;
	}

	/**
	 * Turns B/android_asset/img/a.png into img/a.png and collapses double slashes; a failed open
	 * returns null.
	 */
	private InputStream openAssetStream(String finalPath) {
		String filepath = finalPath.replace(
				ReaderPaths.getInstance().getBasePath() + "/android_asset/", "");
		AssetManager localAssetManager = getAssets();
		InputStream contentStream = null;
		try {
			contentStream = localAssetManager.open(filepath.replace("//", "/"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contentStream;
	}

	/**
	 * For a/b.html?x=1#top, the part before ? is taken, then the part before #, giving a/b.html.
	 */
	private String stripQueryAndFragment(String url) {
		String u = url;
		if (u.indexOf("?") != -1) {
			u = new StringTokenizer(url, "?").nextToken();
		}
		if (u.indexOf("#") != -1) {
			u = new StringTokenizer(u, "#").nextToken();
		}
		return u;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key stops the default finish, so every back route goes through
		// goBackOrExit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBackOrExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onBackClicked() {
		goBackOrExit();
	}

	@Override
	public void onBackPressed() {
		goBackOrExit();
	}

	/**
	 * The access code screen ignores back entirely, a popout closes, and otherwise the view steps
	 * back in history; with no history nothing happens.
	 */
	private void goBackOrExit() {
		if (title
				.equals(this
						.getResources()
						.getString(
								R.string.BOOKSHELF_COMMON_GENERATE_ACCESS_CODE))) {
			return;
		}
		if (htmlPopoutMode) {
			destroyWebView();
		} else if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	/**
	 * Shows fullscreen video over the window's decor view and restores the saved UI flags and
	 * orientation afterwards.
	 */
	public class FullscreenChromeClient extends WebChromeClient {

		private View customView;
		private CustomViewCallback customViewCallback;
		private int savedOrientation;
		private int savedUiVisibility;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second show request while a video is up hides the current one instead of stacking
			// another.
			if (customView != null) {
				onHideCustomView();
				return;
			}
			customView = view;
			savedUiVisibility = getWindow().getDecorView()
					.getSystemUiVisibility();
			savedOrientation = getRequestedOrientation();
			customViewCallback = callback;
			FrameLayout decor = (FrameLayout) getWindow().getDecorView();
			decor.addView(customView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			// Immersive flags hide the status and navigation bars while keeping layout stable.
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}

		/**
		 * Expects a custom view to be showing, since customViewCallback is used without a check.
		 */
		@Override
		public void onHideCustomView() {
			FrameLayout decor = (FrameLayout) getWindow().getDecorView();
			decor.removeView(customView);
			customView = null;
			getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
			setRequestedOrientation(savedOrientation);
			customViewCallback.onCustomViewHidden();
			customViewCallback = null;
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			WebviewActivity activity = WebviewActivity.this;
			if (activity == null) {
				return null;
			}
			return BitmapFactory.decodeResource(activity
					.getApplicationContext().getResources(),
					2130837573);
		}
	}

	/**
	 * Every close path ends here, including destroyWebView and the widget dialog. The shared
	 * bridge is reset so the next web view does not inherit this page's data, and the page is
	 * blanked before the activity goes.
	 */
	@Override
	public void finish() {
		JsBridge jsInterface = JsBridge.getInstance();
		if(jsInterface != null) {
			jsInterface.reset();
		}
		webView.loadUrl("about:blank");
		webView.removeAllViews();
		Log.d("reader", "unload webview:");
		super.finish();
	}

	// opens the encrypted enrichment zip inside the media folder and returns the path of the content within it
	private String extractEnrichment(String url, String enrichmentKey) {
		
		// Traced with url B/storage/ISBN/enr/E1/index.html: the part after ISBN/ is
		// enr/E1/index.html. The url needs at least two segments after the isbn.
		String enrichLocation = url.substring(url.indexOf(isbn) + isbn.length() + 1, url.length());
		String tempSplitstring = enrichLocation;
		String[] strArr = enrichLocation.split("/");

		// The first two segments, enr/E1, name the zip; the url becomes
		// B/storage/ISBN/enr/E1.zip/index.html.
		enrichLocation = strArr[0] + "/" + strArr[1];

		String updatedUrl = url.replace(enrichLocation, enrichLocation + ".zip");

		// Cutting everything after E1.zip and then the base path leaves /storage/ISBN/enr/E1.zip,
		// the archive path passed to open.
		enrichLocation = updatedUrl.replace(updatedUrl.substring(updatedUrl.indexOf(enrichLocation + ".zip") + (enrichLocation + ".zip").length(), updatedUrl.length()), "");
		enrichLocation = enrichLocation.replace(ReaderPaths.getInstance().getBasePath(), "");

		zipReader = new ReaderSettings();

		// The password is decoded from the intent's key with the app key before the archive is
		// opened.
		String password = ConnectivityHelper.decodeWithKey(enrichmentKey, AppConstants.ENCRYPTION_KEY);
		zipReader.open(enrichLocation, password);

		Log.d("tempSplitstring", updatedUrl);

		// Returns B/E1/index.html; shouldInterceptRequest later turns it into the zip entry
		// E1/index.html.
		String finalPath = ReaderPaths.getInstance().getBasePath() + tempSplitstring.substring(tempSplitstring.indexOf("/"), tempSplitstring.length());

		return finalPath;
	}

	/**
	 * Left-aligns the title 20 pixels in and vertically centred, with normal weight and dark grey
	 * text.
	 */
	private void styleTitleForAccessCode() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.setMargins(20, 0, 0, 0);
		titleView.setLayoutParams(params);
		titleView.setTypeface(null, Typeface.NORMAL);
		titleView.setTextColor(getResources().getColor(R.color.more_dark_grey));
	}
	
	
}
