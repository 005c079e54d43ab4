/*
 * Runs the book reader screen. A WebView shows a local reader page, and
 * ReaderWebViewClient.shouldInterceptRequest answers every resource the page asks for from book
 * settings streams, app assets, local files or presenter-built content. The activity owns the
 * native chrome (action bar, bottom bar, chapter title and TTS panel) and slides the web view out
 * of its way, sending the reserved height to the page through presenter.openFeed. A ReaderView
 * presenter and a ReaderBridge arrive through setPresenter and bindView, and most methods use them
 * directly. Annotation editors run as child activities, and their results go back through
 * onActivityResult to ReaderBridge.dispatchEvent, while static SessionState flags share layout,
 * TTS and restriction state.
 */
package com.tordenex.reader;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.dynamicreader.R;

import com.taldatra.dialog.LoadingDialog;
import com.taldatra.model.NamedValue;
import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.NetworkUtils;
import com.taldatra.util.ReaderSettings;
import com.taldatra.util.SwipeTouchListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordenex.common.AppConstants;
import com.tordenex.common.BookStorage;
import com.tordenex.common.FontUtils;
import com.tordenex.components.ActionItem;
import com.tordenex.components.QuickActionPopup;
import com.tordenex.main.SessionState;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.SmartPhoneUserReaderInstructionOverlay;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.annotation.FileAnnotationActivity;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.VoiceAnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.bridge.ReaderJsBridge;
import com.tordenex.reader.controller.InitializeReaderCommand;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.server.LocalContentServer;
import com.tordenex.webview.WebviewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ReaderPresenter so the reader mediators can hand over the presenter and bridge, and
 * Observer so that change notifications from ExtendedWebView reach update().
 */
public class ReaderActivity extends BaseActivity implements ReaderPresenter, Observer {
    /**
     * Request codes passed to startActivityForResult. launchAnnotation passes the literal 0, which
     * equals ANNOTATION_REQUEST_CODE, openOverview passes 1 and launchSearch passes 3.
     */
    private final static int ANNOTATION_REQUEST_CODE = 0, TOC_BOOKMARK_REQUEST_CODE = 1, SEARCH_REQUEST_CODE = 3;
    /**
     * Public and nulled by destroyWebView, so code that can run after teardown checks it for null
     * first, as refreshWebView does.
     */
    public ExtendedWebView webView;
    View decorView;
    /**
     * Rebuilt from the two layout flags on every setNavBarVisibility call, so no earlier value
     * survives between calls.
     */
    int systemUiFlags;
    private TextView chapterTitleView, bookTitleView;
    private ImageButton hyperlinkBackButton, contextMenuButton;
    private View contextPlaceholder;
    private FrameLayout mainContent, customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    private ReaderWebChromeClient chromeClient;
    /**
     * Taken from the "key" intent extra, written to preferences on TRIM_MEMORY_COMPLETE and
     * cleared in clearReferences.
     */
    private String bookKey = "";
    /**
     * Set only through setPresenter and nulled in clearReferences. Several lifecycle methods
     * dereference it, so it must be set before they run.
     */
    private ReaderView presenter;
    /**
     * A boxed Boolean read in onCreate from R.bool.useNativeComponents. It is null until then,
     * which is why onDestroy checks for null before unboxing.
     */
    private Boolean useNativeComponents;
    private ServiceLocator mediatorHub;
    private BookStorage appSettings;
    private float density;
    /**
     * Becomes true on the first request the web view intercepts and is never reset in this class.
     * From then on the back key goes to presenter.onStart instead of navigateBack.
     */
    private Boolean pageRequested = false;
    private RelativeLayout chapterTitleLayout;
    /**
     * initialized is set at the end of onCreate even after a failure, and onResume replays the
     * start-up page calls only once setInitialized(false) has cleared it. expectingResult marks
     * that the next onPause comes from launching a child screen, so that pause keeps the toolbar.
     */
    private boolean initialized, expectingResult;
    private FrameLayout readerContainer;
    private Typeface robotoMediumFont, robotoRegularFont;
    private ConnectivityHelper deviceHelper;
    /**
     * The ReaderBridge given through bindView. It carries annotation events to the page and is
     * cleaned up and nulled in clearReferences.
     */
    private ReaderBridge annotationController;
    /**
     * Round-trip state for annotation editors. launchAnnotation sets mode, type and id,
     * onActivityResult reads and updates them, and handleAnnotationMenu stores the action that
     * onSelectionConfirmed later reads.
     */
    private String annotationMode, annotationType, annotationId, annotationAction;
    /**
     * barShown tracks whether the bars were last shown. onConfigurationChanged uses it to show
     * them again after a rotation.
     */
    private boolean actionModeStarted, barShown;
    private Resources readerResources;
    private QuickActionPopup annotationPopup;
    private ActionBar actionBar;
    /**
     * Read from the "readerLaunchOrigin" extra with a default of 0. The values 3 and 4 suppress
     * the first-run help overlay in setAnnotationControlsVisible.
     */
    private int launchOrigin = 0;
    /**
     * Track TTS state
     */
    private boolean ttsPlaying = false, ttsHandActive;
    private RelativeLayout ttsPlayer;
    private ImageButton ttsHandButton, ttsPlayPauseButton, ttsCancelButton, ttsInfoButton;
    private View bottomBarView;
    private FrameLayout bottomBar;

    /**
     * Both slide animations are loaded in initViews. setupListeners then makes the bar visible
     * when a slide-up starts and gone when a slide-down ends, so the bar stays on screen while it
     * moves.
     */
    Animation slideUpAnimation = null;
    Animation slideDownAnimation = null;
    /**
     * Chosen by launchAnnotation from the annotation type string and used as the target of the
     * next Intent.
     */
    Class<?> annotationActivityClass = null;
    private BitmapDrawable placeholderDrawable = null;
    /**
     * One listener serves the TTS buttons, the hyperlink back button, the context menu button and
     * the bottom bar, and picks the action by view id.
     */
    ImageButton.OnClickListener toolbarClickListener = new ImageButton.OnClickListener() {
        @Override
        public void onClick(View v) {
            int clickedViewId = v.getId();
            switch (clickedViewId) {

                case R.id.imgBtnTTSHand: {
                    activateTtsHand();
                    break;
                }

                case R.id.imgBtnTTSPlayPause: {
                    toggleTtsPlayback();
                    break;
                }

                case R.id.imgBtnTTSCancel: {
                    closeTtsAudio();
                    break;
                }

                case R.id.imgBtnTTSinfo: {
                    showTtsInfo();
                    break;
                }

                // Does nothing, but setting a click listener makes the bar clickable, so taps on
                // it are not passed to the web view underneath.
                case R.id.bottom_bar:
                    break;

                // Delegates to presenter.hideLoading. The button is enabled and disabled through
                // setHyperlinkBackEnabled.
                case R.id.hyperlink_back:
                    presenter.hideLoading();
                    break;

                case R.id.img_reader_context_menu:
                    presenter.showMenu();
                    break;
            }
        }
    };

    /**
     * Builds the screen in a fixed order: window features, layout, native-components flag, loading
     * dialog, intent extras, views, mediator registration, display density and finally web view
     * setup. Any exception on this path finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("deeplinking", "-----onCreate reader:::: called of Reader Activity-----");
        try{
            // Window features must be requested before setContentView, or the platform throws. The
            // overlay feature lets the action bar float over content, so hiding or showing it does
            // not resize the layout.
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
            final Window window = getWindow();
            window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            decorView = window.getDecorView();

            setContentView(R.layout.activity_reader);
            // Read before initViews, because initViews and the bar logic branch on this flag.
            useNativeComponents = getResources().getBoolean(R.bool.useNativeComponents);
            if(useNativeComponents){
                barShown = true;
            }
            // The loading dialog singleton is bound to this activity before getInstance is used to
            // show the loading message.
            LoadingDialog.init(this);
            appSettings = BookStorage.getInstance();
            // Each new reader starts as reflowable. The flag is static and is also reset in
            // onDestroy.
            SessionState.isFixedLayout = false;
            String loadingText = getString(R.string.READER_LOADING_CONTENT);
            LoadingDialog.getInstance().showMessage(loadingText, "", false);

            webView = (ExtendedWebView) findViewById(R.id.webView);
            appSettings = BookStorage.getInstance();
            // Registers this activity so update() receives NamedValue notifications such as
            // ANNOTATION_MENU_CLICKED from the web view.
            webView.addChangeObserver(this);
            Bundle extras = getIntent().getExtras();
            // If the intent has no extras, getExtras returns null and this line throws. The catch
            // below then finishes the activity.
            bookKey = extras.getString("key");
            launchOrigin = extras.getInt("readerLaunchOrigin", 0);
            initViews();
            initMediators();
            loadDisplayDensity();
            // configureWebView dereferences presenter and annotationController, so both must have
            // been set through setPresenter and bindView by this point, after initMediators has
            // registered this activity.
            configureWebView(extras.getString("href"), extras.getString("idref"));
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }

        initialized = true;
    }

    /**
     * Registers both an InitializeReaderCommand and this activity under the same
     * "INITIALIZE_READER" name. onDestroy removes that command again.
     */
    private void initMediators() {
        mediatorHub = ServiceLocator.getInstance();
        mediatorHub.register("INITIALIZE_READER", new InitializeReaderCommand());
        mediatorHub.register("INITIALIZE_READER", this);

    }

    /**
     * Loads the reader shell page from the local server. For example, when readerPathTheme is
     * "cup" the URL is the base URL plus "/android_asset/web/reader_cup.html", and otherwise it
     * ends in "reader.html". shouldInterceptRequest serves that path from the APK assets.
     */
    public void loadReaderPage() {
        webView.clearCache(true);
        String theme = "reader";
        if (getString(R.string.readerPathTheme).equals("cup")) {
            theme = "reader" + "_" + getString(R.string.readerPathTheme);
        }
        String path = LocalContentServer.getInstance().getBaseUrl() + "/android_asset/web/" + theme + ".html";
        CookieManager cookieManager = CookieManager.getInstance();
        // Session cookies are dropped and the authToken cookie is set for the base URL before
        // loadUrl, so the page request already carries the cookie.
        cookieManager.removeSessionCookie();
        cookieManager.setCookie(LocalContentServer.getInstance().getBaseUrl() + "/", "authToken=co.uk.dynamicreader");
        CookieSyncManager.createInstance(this).sync();
        Log.d("reader", "reader::::loadurl");
        webView.loadUrl(path);
    }

    /**
     * Looks up views, applies fonts and loads animations. It needs useNativeComponents to be set
     * already, and setupListeners must run last because it attaches listeners to the animations
     * and buttons found here.
     */
    private void initViews() {
        readerResources = getResources();
        robotoMediumFont = FontUtils.getTypeface(this, "fonts/Roboto-Medium.ttf");
        robotoRegularFont = FontUtils.getTypeface(this, "fonts/Roboto-Regular.ttf");
        deviceHelper = ConnectivityHelper.getInstance();
        actionBar = getActionBar();
        chapterTitleView = (TextView) findViewById(R.id.txtChapterTitle);
        bookTitleView = (TextView) findViewById(R.id.txtBookTitle);
        bookTitleView.setTypeface(robotoMediumFont);
        chapterTitleView.setTypeface(robotoRegularFont);
        bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);
        hyperlinkBackButton = (ImageButton) findViewById(R.id.hyperlink_back);
        // The hyperlink back button starts dimmed and disabled until setHyperlinkBackEnabled(true)
        // is called.
        setHyperlinkBackEnabled(false);
        contextMenuButton = (ImageButton) findViewById(R.id.img_reader_context_menu);
        contextPlaceholder = findViewById(R.id.view_before_reader_context);
        mainContent = (FrameLayout) findViewById(R.id.main_content);
        customViewContainer = (FrameLayout) findViewById(R.id.target_view);
        chapterTitleLayout = (RelativeLayout) findViewById(R.id.readerChapterTitle);
        /*Init TTS Player*/
        ttsPlayer = (RelativeLayout) findViewById(R.id.ttsPlayer);
        ttsHandButton = (ImageButton) findViewById(R.id.imgBtnTTSHand);
        ttsPlayPauseButton = (ImageButton) findViewById(R.id.imgBtnTTSPlayPause);
        ttsCancelButton = (ImageButton) findViewById(R.id.imgBtnTTSCancel);
        ttsInfoButton = (ImageButton) findViewById(R.id.imgBtnTTSinfo);
        // Acts only if the static TTS-visible flag was left true by an earlier screen. In that
        // case it hides the panel and clears the flag.
        setTtsPanelState(View.GONE);
        readerContainer = (FrameLayout) findViewById(R.id.main_reader);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        // Without native components the bars are hidden at once. The hide path of
        // setNavBarVisibility checks presenter for null before using it.
        if (useNativeComponents == false) {
            bottomBar.setVisibility(View.GONE);
            setNavBarVisibility(false);
        }
        // Blank icon and empty title until showBackToLibraryBar swaps in the back-to-library icon.
        actionBar.setIcon(R.drawable.blank_logo);
        actionBar.setTitle("");
        setupListeners();
    }


    /**
     * Reapplies the bar state for the native-components setting: the back-to-library bar plus the
     * visible bars, or the bottom bar gone and the bars hidden.
     */
    public void refreshBottomBar(){
        if (useNativeComponents) {
            showBackToLibraryBar();
            setNavBarVisibility(true);
        } else {
            bottomBar.setVisibility(View.GONE);
            setNavBarVisibility(false);
        }
    }

    /**
     * A zero-length AlphaAnimation with fillAfter keeps the button at 50% opacity when disabled
     * and 100% when enabled, without touching the view's own alpha property.
     */
    public void setHyperlinkBackEnabled(boolean enabled) {
        if (enabled == true) {
            hyperlinkBackButton.setEnabled(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 1f);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            hyperlinkBackButton.startAnimation(alphaAnimation);

        } else {
            hyperlinkBackButton.setEnabled(false);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 0.5f);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            hyperlinkBackButton.startAnimation(alphaAnimation);

        }
    }

    /**
     * Wires the animation listeners and routes every toolbar and TTS button to
     * toolbarClickListener. It must run after initViews has found these views and loaded the
     * animations.
     */
    public void setupListeners() {
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                bottomBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });


        Log.d("animation-y", "" + (int) mainContent.getY());
        hyperlinkBackButton.setOnClickListener(toolbarClickListener);
        contextMenuButton.setOnClickListener(toolbarClickListener);
        // Looks up the same bottom_bar view that initViews stored in bottomBar, here as a plain
        // View for the shared click listener.
        bottomBarView = findViewById(R.id.bottom_bar);
        bottomBarView.setOnClickListener(toolbarClickListener);

        /*Setup Listeners for TTS*/
        ttsCancelButton.setOnClickListener(toolbarClickListener);
        ttsHandButton.setOnClickListener(toolbarClickListener);
        ttsInfoButton.setOnClickListener(toolbarClickListener);
        ttsPlayPauseButton.setOnClickListener(toolbarClickListener);

    }

    /**
     * Shows the back-to-library icon as the home item. With home-as-up enabled, a tap arrives in
     * onOptionsItemSelected as android.R.id.home and calls navigateBack.
     */
    private void showBackToLibraryBar() {
        actionBar.setTitle("");
        actionBar.setIcon(R.drawable.ic_back_to_library);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    public void setBookTitle(String title) {
        bookTitleView.setText(title);
    }

    public void setChapterTitle(String title) {
        chapterTitleView.setText(title);
    }

    /**
     * Stores the display density, such as 2.0 on an xhdpi screen. It converts page coordinates to
     * device pixels in showRemovePopup and device pixels to page units in getSpacerHeight and
     * slideWebViewForTts.
     */
    private void loadDisplayDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
    }

    public float getDensity() {
        return density;
    }

    // Manages both the navigation bar and the app bar
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setNavBarVisibility(boolean visible) {
        // Hiding slides the web view back to 0 at once for reflowable books, then 100 ms later
        // slides the bottom bar down, enters fullscreen and hides the action bar. The delayed
        // runnable reads systemUiFlags when it runs, after the LOW_PROFILE and FULLSCREEN bits
        // below have been added, so those bits take effect. Showing clears fullscreen and applies
        // only the stable and layout-fullscreen flags, which keeps the status bar visible while
        // content stays laid out behind it.
        Log.d("reader", "setNavBarVisibility:" + visible);
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!visible) {
            if (!SessionState.isFixedLayout) {
                animateWebViewIn();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    barShown = false;
                    bottomBar.startAnimation(slideDownAnimation);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    actionBar.hide();
                    decorView.setSystemUiVisibility(systemUiFlags);
                }
            }, 100);

            // The chapter title fades out at once on hide. On show it appears 100 ms later, after
            // the bars have started moving.
            setChapterTitleVisible(false);
            systemUiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            decorView.setSystemUiVisibility(systemUiFlags);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.startAnimation(slideUpAnimation);
            actionBar.show();
            barShown = true;
            // closeBook returns a Boolean. The web view slides down by getBottomSlideOffset only
            // when it is non-null and false, and a null result leaves the web view where it is.
            if (presenter.getBook().closeBook() != null) {
                if (presenter.getBook().closeBook() == false) {
                    animateWebViewOut();
                }
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setChapterTitleVisible(true);
                }
            }, 100);
        }
        // Sends the new visibility to presenter.setLoading on both paths, but only once a
        // presenter is set.
        if (presenter != null) {
            Log.d("reader", "visible:" + visible);
            presenter.setLoading(visible);
        }
    }

    /**
     * Annotations
     */

    private void launchAnnotation(String title, String mode, String data, String booksList) {
        // Maps the annotation type to its editor activity and packs type, mode, data and booksList
        // into the extras. The mode and type are kept for onActivityResult. If data has no "id"
        // key, getString throws, and booksList is then not added.
        if (title.equals("note")) {
            annotationActivityClass = NoteActivity.class;
        } else if (title.equals("weblink")) {
            annotationActivityClass = WeblinkActivity.class;
        } else if (title.equals("hyperlink")) {
            annotationActivityClass = HyperLinkActivity.class;
        } else if (title.equals("voice")) {
            annotationActivityClass = VoiceAnnotationActivity.class;
        } else if (title.equals("file")) {
            annotationActivityClass = FileAnnotationActivity.class;
        } else if(title.equals("reTag")){
            annotationActivityClass = ReTagAnnotationActivity.class;
        }
        Intent intent = new Intent(this, annotationActivityClass);
        Bundle bundle = new Bundle();
        bundle.putString("type", title);
        bundle.putString("mode", mode);
        // Starts with an explicit null "data" entry, which the block below replaces whenever data
        // is given.
        bundle.putString("data", null);
        annotationMode = mode;
        annotationType = title;

        try {
            if (data != null) {
                bundle.putString("data", data);
                JSONObject annotationData = new JSONObject(data);
                annotationId = annotationData.getString("id");
            }

            if (booksList != "" && booksList != null) {
                bundle.putString("booksList", booksList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Marks the coming onPause as caused by a child screen, so the toolbar is not hidden.
        expectingResult = true;
        intent.putExtras(bundle);
        // The reTag editor is started without a result. The others use request code 0, and their
        // answer comes back through onActivityResult.
        if(title.equals("reTag")){
            startActivity(intent);
        }else{
            startActivityForResult(intent, 0);
        }

    }

    /**
     * Applies a child screen's answer. The switch is on resultCode, so the branch depends on the
     * code the finished activity passed to setResult. Note that 0 is also RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case ANNOTATION_REQUEST_CODE:
                if (data != null) {
                    Bundle responseData = data.getExtras();
                    String actionType = responseData.getString("actionType");
                    JSONObject annotationData = new JSONObject();

                    try {
                        // For a save from preview mode, the stored id and type are added and the
                        // mode becomes "update". For example, mode "preview" with data
                        // {"text":"x"} dispatches (type, {"text":"x","id":id,"type":type},
                        // "update").
                        if (actionType.equals("save")) {
                            String annotationResult = responseData.getString("data");
                            annotationData = new JSONObject(annotationResult);

                            if (annotationMode.equals("preview")) {
                                annotationData.put("id", annotationId);
                                annotationData.put("type", annotationType);
                                annotationMode = "update";

                            }
                        } else if (actionType.equals("delete")) {
                            annotationId = responseData.getString("data");
                            annotationData.put("id", annotationId);
                            annotationMode = "delete";
                            annotationController.loadUrl(annotationId);


                        } else if (actionType.equals("preview")) {
                            String annotationResult = responseData.getString("data");
                            annotationData = new JSONObject(annotationResult);
                            annotationMode = "preview";
                        } else if (actionType.equals("Cancel")) {
                            presenter.dismissMenu();
                            return;
                        } else if (actionType.equals("savePreview")) {
                            String annotationResult = responseData.getString("data");
                            savePreviewAnnotation(annotationResult);
                            return;
                        }
                        annotationController.dispatchEvent(annotationType, annotationData, annotationMode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;

            // Answers from the overview screen opened by openOverview.
            case TOC_BOOKMARK_REQUEST_CODE:
                handleTocResult(data);
                break;

            case SEARCH_REQUEST_CODE:
                Bundle extras = data.getExtras();
                String searchString = (String) extras.get("data");
                handleSearchResult(searchString);
                break;
        }
    }

    /**
     * The search result is a JSON string. Annotation hits are shown by id through
     * annotationController.runScript, and every other searchType passes the whole string to
     * presenter.openLink.
     */
    private void handleSearchResult(String searchString) {
        JSONObject data = null;
        try {
            data = new JSONObject(searchString);
            String searchType = data.getString("searchType");
            if (searchType.equals("annotations")) {
                String annotationId = data.getString("id");
                annotationController.runScript(annotationId);
            } else {
                presenter.openLink(searchString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * A "type" key takes precedence over "href". Type "HDLReports" goes to
     * presenter.onAnnotationAdded, and any other type sends its id to presenter.showError. An href
     * goes to presenter.showMessage together with the frmTocClick flag. Any exception, including a
     * null result intent, is caught and only logged.
     */
    private void handleTocResult(Intent result) {
        Bundle extras = result.getExtras();
        try {
            JSONObject data = new JSONObject(extras.getString("data"));

            if (data.has("type") == true) {
                if (data.getString("type").equals("HDLReports") == true) {
                    presenter.onAnnotationAdded(data);
                } else {
                    presenter.showError(data.getString("id"));
                }
            } else if (data.has("href") == true) {
                String href = data.getString("href");
                boolean frmTocClick = false;
                // optBoolean returns false when the key is missing, so the flag is true only when
                // the result explicitly carries true.
                if (data.optBoolean("frmTocClick")) {
                    frmTocClick = data.optBoolean("frmTocClick");
                }
                presenter.showMessage(href, frmTocClick);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preview or edit sessions keep the stored id and become "updatePreview", and new ones get an
     * empty id and "savePreview". For example, after a "create" for a note the call is
     * dispatchEvent("note", {...,"type":"note","id":""}, "savePreview").
     */
    private void savePreviewAnnotation(String annotationResult) {
        JSONObject annotationData = new JSONObject();
        try {
            annotationData = new JSONObject(annotationResult);
            annotationData.put("type", annotationType);
            if (annotationMode.equals("preview") || annotationMode.equals("edit")) {
                annotationData.put("id", annotationId);
                annotationMode = "updatePreview";
            } else {
                annotationData.put("id", "");
                annotationMode = "savePreview";
            }

            annotationController.dispatchEvent(annotationType, annotationData, annotationMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the overview with the tabs allowed for this book and expects its result under
     * TOC_BOOKMARK_REQUEST_CODE.
     */
    private void openOverview() {
        Intent intent = new Intent(this, ActivityOverview.class);
        intent.putExtra("tabsList", getOverviewTabs());
        intent.putExtra("isLaunchedFromBookshelf", false);
        intent.putExtra("bookStatus", "");
        startActivityForResult(intent, TOC_BOOKMARK_REQUEST_CODE);
    }

    /**
     * Starts from four tabs and removes those switched off by resource flags. Enrichments are also
     * removed when presenter.isBookmarked() is false, and removing an entry twice has no effect.
     * For example, with every flag true and isBookmarked false the result is [contents, bookmarks,
     * quizzes], in that order.
     */
    private String[] getOverviewTabs() {
        List<String> tabsList = new ArrayList<String>();
        tabsList.add("contents");
        tabsList.add("bookmarks");
        tabsList.add("enrichments");
        tabsList.add("quizzes");

        if (getResources().getBoolean(R.bool.showOverviewTab) == false) {
            tabsList.remove("overview");
        }

        if (getResources().getBoolean(R.bool.showQuizTab) == false) {
            tabsList.remove("quizzes");
        }

        if (getResources().getBoolean(R.bool.showEnrichmentInOverview) == false) {
            tabsList.remove("enrichments");
        }

        if (presenter.isBookmarked() == false) {
            tabsList.remove("enrichments");
        }

        if (getResources().getBoolean(R.bool.showBookmarkTab) == false) {
            tabsList.remove("bookmarks");
        }
        return tabsList.toArray(new String[tabsList.size()]);
    }

    /**
     * Attaches the web view to the presenter, clears any selection and updates the bookmark for
     * the requested href and idref before changing settings. JavaScript must be enabled for the
     * reader page and its bridge to run.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void configureWebView(String href, String idref) {
        webView.resumeTimers();
        presenter.attachWebView(webView);
        annotationController.clearSelection();
        presenter.updateBookmark(href, idref);
        webView.getSettings().setJavaScriptEnabled(true);


        webView.getSettings().setAppCacheEnabled(true);
        // Every request is answered by shouldInterceptRequest, and LOAD_NO_CACHE keeps the WebView
        // from reusing stale cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            // While the TTS panel is visible, long presses are consumed so no text selection
            // starts. Otherwise returning false lets the WebView handle the long press itself.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (SessionState.isTtsPlayerVisible) {
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // On older platforms the long press is handled here: presenter.onResume is called and
            // an action mode is started by hand.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (SessionState.isTtsPlayerVisible) {
                        return true;
                    }
                    presenter.onResume();
                    webView.startActionMode(null);
                    return true;
                }
            });
        }
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new ReaderWebViewClient());
        chromeClient = new ReaderWebChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setLongClickable(true);
        // A left swipe calls presenter.nextPage and a right swipe calls presenter.previousPage.
        webView.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                presenter.nextPage();
            }

            @Override
            public void onSwipeRight() {
                presenter.previousPage();
            }
        });
    }

    /**
     * Used for fixed-layout chapters. It reads the chapter text and finds the opening body tag
     * with a lazy match. If that tag has a style attribute, every occurrence of that exact
     * attribute text in the whole document is replaced by the title argument. Otherwise the title
     * text is inserted after "<body". The result is returned as UTF-8 bytes, an encoding every
     * Java platform supports.
     */
    private InputStream loadStyledHtml(String href, ReaderSettings settings, String title) {
        String html = settings.readEntry(href);
        String regex = "<body([\\s\\S])+?>";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(html);
        String body = "";
        if (matcher.find()) {
            body = matcher.group();
        }
        regex = "style=('|\")([\\s\\S])+?('|\")";
        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(body);
        if (matcher.find()) {
            String style = matcher.group();
            html = html.replace(style, title);
            Log.d("reader", "matches:");
        } else {
            html = html.replace("<body", "<body " + title);
            Log.d("reader", "not matches:");
        }

        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(html.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bais;
    }

    /**
     * Returns null when the file cannot be opened, and the caller passes that null on as the
     * response body.
     */
    private InputStream openLocalFile(String filepath) {
        FileInputStream fis = null;
        File file = new File(filepath);
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fis;
    }

    /**
     * Turns a served asset URL into an asset-relative path. For example, the base URL plus
     * "/android_asset/web/reader.html" becomes "web/reader.html" and is opened from the APK
     * assets. A missing asset yields null.
     */
    private InputStream openAssetStream(String href) {
        String path = href.replace(LocalContentServer.getInstance().getBaseUrl() + "/android_asset/", "");
        AssetManager am = getAssets();
        InputStream inputStr = null;
        try {
            inputStr = am.open(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStr;
    }

    /**
     * Keeps only the text before the first "?" and then before the first "#". For example,
     * "ch1.xhtml?x=1#top" becomes "ch1.xhtml". StringTokenizer skips leading delimiters, so "?x"
     * yields "x".
     */
    private String stripQueryAndFragment(String url) {
        String filepath = url;
        StringTokenizer st = null;
        if (filepath.indexOf("?") != -1) {
            st = new StringTokenizer(filepath, "?");
            filepath = st.nextToken();
        }

        if (filepath.indexOf("#") != -1) {
            st = new StringTokenizer(filepath, "#");
            filepath = st.nextToken();
        }
        return filepath;
    }

    /**
     * Unboxes the argument, so a null orientation code throws.
     */
    public void setScreenOrientation(Integer orientationCode) {
        setRequestedOrientation(orientationCode.intValue());
    }

    /**
     * Picks the open mode in this order: readOnly, then edit when annotationUsability is off, then
     * edit when openInEdit is true, and preview otherwise. Hyperlinks also pass the current URL as
     * booksList, highlights open the remove popup at their offset, and all other types get the
     * readOnly flag added to their data.
     */
    public void openAnnotation(JSONObject annotationData, Boolean readOnly) {
        try {
            String type = annotationData.getString("type");
            String mode = "preview";

            if (readOnly) {
                mode = "readOnly";
            } else if (getResources().getBoolean(R.bool.annotationUsability) == false) {
                mode = "edit";
            } else if (annotationData.has("openInEdit")) {
                if (annotationData.getBoolean("openInEdit")) {
                    mode = "edit";
                }
            }

            if (type.equals("hyperlink")) {
                String books = annotationController.getCurrentUrl();
                launchAnnotation(type, mode, annotationData.toString(), books);
            } else if (type.equals("highlight")) {
                showRemovePopup(annotationData.getJSONObject("offset"), annotationData.getString("id"), type);
            } else {
                annotationData.put("readOnly", readOnly);
                launchAnnotation(type, mode, annotationData.toString(), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void openWebLink(JSONObject annotationData) {
        if (NetworkUtils.getNetworkType(this) < 1) {
            showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
        } else {
            String weblink = "";
            try {
                weblink = annotationData.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, WebviewActivity.class);
            if (!(weblink.indexOf("http://") >= 0) && !(weblink.indexOf("https://") >= 0))
                weblink = "http://" + weblink;
            intent.putExtra("isEnrichmentSecured", false);
            intent.putExtra("url", weblink);

            if (annotationData.has("disableNavigation")) {
                try {
                    intent.putExtra("disableNavigation", annotationData.getBoolean("disableNavigation"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            startActivity(intent);
        }
    }

    /**
     * Every action mode is shown with an empty menu, so none of the platform's default selection
     * items appear.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        mode.getMenu().clear();
        super.onActionModeStarted(mode);

    }

    /**
     * Ignores the callback and type it is given and always starts a primary action mode (type 0)
     * with the web view's own callback.
     */
    @Override
    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
        return super.onWindowStartingActionMode(webView.getCallback(), 0);
    }

    /**
     * Converts page coordinates to device pixels and anchors a zero-size rectangle there. For
     * example, x 100 and y 40 at density 2 give the point (200, 80), while a JSON error leaves it
     * at (0, 0). The popup is built on the UI thread, and a tap on its only item deletes the
     * annotation.
     */
    public void showRemovePopup(JSONObject coords, final String highlightId, final String type) {
        final Rect anchorRect = new Rect();

        try {
            anchorRect.right = anchorRect.left = (int) (coords.getInt("x") * getDensity());
            anchorRect.bottom = anchorRect.top = (int) (coords.getInt("y") * getDensity());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (annotationPopup != null) {
            annotationPopup = null;
        }

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                annotationPopup = new QuickActionPopup(ReaderActivity.this);
                ActionItem action = new ActionItem();
                String tag = "";
                if (type.equals("highlight")) {
                    tag = getString(R.string.ANNOTATION_HIGHLIGHT_REMOVE);
                } else if (type.equals("bookmark")) {
                    tag = getString(R.string.OVERVIEW_BOOKMARK_REMOVE);
                }
                action.setTitle(tag);
                action.setActionId(0);

                action.setIcon(readerResources.getDrawable(R.drawable.ic_close_icon));

                annotationPopup.addActionItem(action);
                annotationPopup.show(webView, anchorRect);

                annotationPopup.setOnActionItemClickListener(new QuickActionPopup.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickActionPopup popupView, int position, int actionCode) {
                        deleteAnnotation(type, highlightId, "delete");
                    }
                });
            }
        });

    }

    /**
     * Highlights are removed through annotationController.handleAnnotation with just their id.
     * Bookmarks are sent as {"type","id"} JSON through presenter.saveProgress with code 103.
     */
    protected void deleteAnnotation(String type, String id, String mode) {
        if (type.equals("highlight")) {
            JSONObject annotationMap = new JSONObject();
            try {
                annotationMap.put("id", id);
                annotationController.handleAnnotation(annotationMap);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("bookmark")) {
            JSONObject annotationMap = new JSONObject();

            try {
                annotationMap.put("type", type);
                annotationMap.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            presenter.saveProgress(103, annotationMap.toString());
        }
    }

    /**
     * The menu is inflated only when native components are on. Returning true still displays the
     * menu, which stays empty otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i("Menu called", "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        if (useNativeComponents) {
            inflater.inflate(R.menu.menu_reader, menu);
            setupMenuItems(menu);
        }

        return true;
    }

    /**
     * Without native search, the search item is hidden and save/sync is shown as an icon-only
     * action. The TTS item always starts hidden here, and onPrepareOptionsMenu decides its
     * visibility each time the menu is prepared.
     */
    private void setupMenuItems(Menu menu) {
        if (getResources().getBoolean(R.bool.useNativeSearch) == false) {
            menu.findItem(R.id.item_search).setVisible(false);
            MenuItem menuSave = menu.findItem(R.id.item_save_sync);
            menuSave.setTitle("");
            menuSave.setIcon(R.drawable.ic_save_sync);
            menuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if (getResources().getBoolean(R.bool.useNativeHelpOverlay) == false || getResources().getBoolean(R.bool.showHelpOverlayButton) == false) {
            menu.findItem(R.id.item_help).setVisible(false);
        }

        if (getResources().getBoolean(R.bool.showGlossary)) {
            if (presenter != null && presenter.isPlaying() == false) {
                menu.findItem(R.id.item_glossary).setVisible(false);
            }
        } else {
            menu.findItem(R.id.item_glossary).setVisible(false);
        }

        menu.findItem(R.id.item_tts).setVisible(false);

        // Check for X-API Report menu item show/hide in bookreader
        if(getResources().getBoolean(R.bool.useNativeXAPIReportInBookshelf) == false) {
            menu.findItem(R.id.item_report_xapi).setVisible(false);
        }
    }

    /**
     * Runs whenever the menu is prepared, so these visibilities follow the presenter's current
     * isPlaying and isSearching answers. The glossary item is hidden when either its flag or
     * isPlaying is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i("Menu called", "onPrepareOptionsMenu");
        if (presenter != null && useNativeComponents) {

            if (getResources().getBoolean(R.bool.showGlossary) == false || presenter.isPlaying() == false) {
                menu.findItem(R.id.item_glossary).setVisible(false);
            }

            if (presenter.isSearching() == false) {
                menu.findItem(R.id.item_tts).setVisible(false);
            } else {
                menu.findItem(R.id.item_tts).setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When features are restricted, every item except home shows a toast and is consumed. Items
     * that open another screen set expectingResult first, so the pause they cause keeps the
     * toolbar. The method always returns true, so ids with no matching case are consumed too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (SessionState.isFeatureRestricted) {
            if (item.getItemId() != android.R.id.home) {
                showToast(getString(R.string.READER_FEATURE_NOT_AVAILABLE));
                return true;
            }
        }

        switch (item.getItemId()) {
            case R.id.item_toc:
                expectingResult = true;
                openOverview();
                break;

            case R.id.item_feed:
                presenter.scrollDown();
                break;

            case R.id.item_bookmark:
                presenter.refresh();
                break;

            case R.id.item_glossary:
                presenter.showGlossary();
                break;

            case R.id.item_setting:
                presenter.showProgress();
                break;

            case R.id.item_save_sync:
                annotationController.reload();
                break;

            case R.id.item_search:
                expectingResult = true;
                launchSearch();
                break;

            case R.id.item_tts:
                presenter.dismissDialog();
                break;

            case R.id.item_help:
                expectingResult = true;
                // The tablet overlay is used on tablets and the phone overlay otherwise. Nothing
                // opens when the native help overlay is off.
                if (ConnectivityHelper.isTablet(this) && getResources().getBoolean(R.bool.useNativeHelpOverlay)) {
                    startActivity(new Intent(ReaderActivity.this, com.tordenex.main.UserInstructionOverlay.class).putExtra("showGlossary", presenter.isPlaying()).putExtra("bookshelf_overlay_key", false));
                } else if (!ConnectivityHelper.isTablet(this) && getResources().getBoolean(R.bool.useNativeHelpOverlay)) {
                    startActivity(new Intent(ReaderActivity.this, com.tordenex.main.SmartPhoneUserReaderInstructionOverlay.class).putExtra("showGlossary", presenter.isPlaying()));
                }

                break;
            case R.id.item_report_xapi:
                expectingResult = true;
                presenter.showToolbar();
                break;
            case android.R.id.home:
                navigateBack();
                break;

        }
        return true;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. The flag is recorded only after
     * the action mode has been asked to start.
     */
    public void startSelectionMode() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webView.startActionMode(null);
                actionModeStarted = true;
            }
        });

    }

    public void setActionModeStarted(boolean value) {
        actionModeStarted = value;
    }

    public boolean getActionModeStarted() {
        return actionModeStarted;
    }

    /**
     * Reads the top activity of the running task and starts SearchActivity with request code 3
     * unless that activity's short class name equals SearchActivity's full name.
     */
    private void launchSearch() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        String activityClass = taskInfo.get(0).topActivity.getShortClassName();
        Log.d("JSLog", "CURRENT Activity ::" + activityClass);
        if (!activityClass.equals(SearchActivity.class.getName())) {
            Log.d("JSLog", "launch search activity---");
            Intent i = new Intent(this, SearchActivity.class);
            Bundle extras = new Bundle();
            i.putExtras(extras);
            startActivityForResult(i, SEARCH_REQUEST_CODE);
        }
    }

    /**
     * Shows or hides the context menu button and its spacer on the UI thread, then shows the
     * first-run help overlay for the device type when the native overlay is on. Launch origins 3
     * and 4 never show it. Either way the shown flag is then set, so those origins also count the
     * overlay as seen.
     */
    public void setAnnotationControlsVisible(final boolean visible) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (visible == true) {
                    contextMenuButton.setVisibility(View.VISIBLE);
                    contextPlaceholder.setVisibility(View.VISIBLE);
                } else {
                    contextMenuButton.setVisibility(View.GONE);
                    contextPlaceholder.setVisibility(View.GONE);
                }

                if(ConnectivityHelper.isTablet(ReaderActivity.this) && getResources().getBoolean(R.bool.useNativeHelpOverlay)){
                    if(!ConnectivityHelper.isHelpOverlayShown(ReaderActivity.this) && launchOrigin != 3 && launchOrigin != 4) {
                        expectingResult = true;
                        startActivity(new Intent(ReaderActivity.this, com.tordenex.main.UserInstructionOverlay.class).putExtra("showGlossary", presenter.isPlaying()).putExtra("bookshelf_overlay_key", false));
                    }
                } else if (!ConnectivityHelper.isTablet(ReaderActivity.this) && getResources().getBoolean(R.bool.useNativeHelpOverlay)) {

                    if(!ConnectivityHelper.isHelpOverlayShown(ReaderActivity.this) && launchOrigin != 3 && launchOrigin != 4){
                        expectingResult = true;
                        startActivity(new Intent(ReaderActivity.this, com.tordenex.main.SmartPhoneUserReaderInstructionOverlay.class).putExtra("showGlossary", presenter.isPlaying()));
                    }
                }

                if(!ConnectivityHelper.isHelpOverlayShown(ReaderActivity.this)){
                    ConnectivityHelper.setHelpOverlayShown(ReaderActivity.this, true);
                }


            }
        });
    }

    /**
     * A fullscreen custom view is closed first. After any intercepted request the back key calls
     * presenter.onStart, and before that it calls navigateBack. super.onBackPressed is never
     * called, so the back key alone never finishes the activity here.
     */
    @Override
    public void onBackPressed() {
        if (customView != null) {
            chromeClient.onHideCustomView();
        }
        if (pageRequested == true) {
            if (presenter != null) {
                presenter.onStart();
            }
        } else {
            navigateBack();
        }
    }

    /**
     * Short toast through the shared helper.
     */
    public void showToast(String message) {
        ConnectivityHelper.showToast(this, message, Toast.LENGTH_SHORT);
    }

    public void toggleSystemBars(final Boolean visible) {
        ReaderActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!useNativeComponents) {
                    return;
                }

                // A given value shows or hides the bars; null toggles them
                if (visible != null) {
                    // An explicit value is applied only when it differs from the current action
                    // bar state, so repeated calls do not restart the animations.
                    if (visible != actionBar.isShowing()) {
                        setNavBarVisibility(visible);
                    }
                    return;
                }

                int curVisibility = decorView.getSystemUiVisibility();

                // In toggle mode the bars are hidden only when the action bar is showing and
                // LOW_PROFILE is clear. For example, bar showing with LOW_PROFILE clear gives hide
                // false, so setNavBarVisibility(false) hides the bars. Every other combination
                // calls setNavBarVisibility(true).
                Boolean hide = visible == null
                        && (curVisibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0;
                Log.d("Toogle visibility", "Vis :: " + String.valueOf(visible) + " Cur Vis :: " + curVisibility + " SYSTEM_UI_FLAG_LOW_PROFILE :: " + View.SYSTEM_UI_FLAG_LOW_PROFILE);
                if (actionBar.isShowing() || visible == null) {
                    if (actionBar.isShowing() == false && hide != true) {
                        setNavBarVisibility(true);
                    } else {
                        setNavBarVisibility(hide);
                    }
                }
            }
        });
    }

    /**
     * The mediator must be a ReaderBridge, otherwise the cast throws.
     */
    @Override
    public void bindView(IMediator view) {
        annotationController = (ReaderBridge) view;
    }

    /**
     * The mediator must be a ReaderView, otherwise the cast throws.
     */
    @Override
    public void setPresenter(IMediator presenter) {
        this.presenter = (ReaderView) presenter;
    }

    /**
     * Stops media through the JS bridge before destroying it, releases the book settings and
     * unregisters the reader's mediators, commands and proxies. clearReferences nulls mediatorHub,
     * so the removals must come first. The web view is destroyed here only if finish() has not
     * already done so.
     */
    @Override
    protected void onDestroy() {
        Log.d("deeplinking", "-----onDestroy called of reader activity------");
        SessionState.isFixedLayout = false;
        ReaderJsBridge readerJsBridge = ReaderJsBridge.getInstance();
        if (readerJsBridge != null) {
            readerJsBridge.notifyJSObservers("stopMedia", "");
            readerJsBridge.destroy();
        }
        if (LoadingDialog.getInstance() != null)
            LoadingDialog.getInstance().dismissSafely();
        if (presenter != null) {
            ReaderSettings s = presenter.getSettings();
            if (s != null) {
                s.release();
            }
            presenter.showLoading();
        }

        // The search mediator is removed only when native components are off.
        if (useNativeComponents != null && useNativeComponents == false) {
            mediatorHub.removeMediator("SearchViewMediator");
        }
        mediatorHub.removeMediator("ReaderViewMediator");
        mediatorHub.removeMediator("AnnotationsMediator");
        mediatorHub.removeMediator("FeedsViewMediator");

        mediatorHub.removeCommand("INITIALIZE_READER");
        mediatorHub.removeProxy("SEARCH_PROXY");

        mediatorHub.removeCommand("INITIALIZE_FEEDS_VIEW");
        mediatorHub.removeMediator("FeedsViewMediator");
        mediatorHub.removeProxy("FEEDS_PROXY");

        // ReTag Feed
        mediatorHub.removeCommand("INITIALIZE_RETAG_VIEW");
        mediatorHub.removeMediator("ReTagViewMediator");
        mediatorHub.removeProxy("RETAG_PROXY");

        clearReferences();

        // Blanks the book-specific crash report keys so later reports are not tagged with this
        // book.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("bookTitle", "");
        crashlytics.setCustomKey("bookId", "");
        crashlytics.setCustomKey(AppConstants.CRASHLYTICS_CUSTOM_KEY, "");
        crashlytics.setCustomKey("bookId", "");
        crashlytics.setCustomKey(AppConstants.CRASHLYTICS_CUSTOM_KEY, "");

        if(webView != null){
            destroyWebView();
        }

        super.onDestroy();
    }

    /**
     * Drops the presenter, the bridge and the view references. The bridge gets cleanup() before it
     * is dropped. After this, methods that dereference presenter without a check would throw.
     */
    private void clearReferences() {
        bookKey = null;
        if (presenter != null) {

            mediatorHub.removeMediator("ReaderViewMediator");
        }
        presenter = null;
        mediatorHub = null;
        appSettings = null;
        annotationId = null;
        annotationMode = null;
        annotationType = null;
        if (annotationController != null) {
            annotationController.cleanup();
        }
        annotationController = null;
        readerResources = null;
        actionBar = null;
        deviceHelper = null;
        customViewCallback = null;
        customView = null;
        chromeClient = null;
    }

    /**
     * Detaches the web view from its container and stops its timers before destroying it. An
     * exception is only logged and leaves webView non-null, so a later call tries again.
     */
    public void destroyWebView() {
        readerContainer =(FrameLayout)findViewById(R.id.main_reader);
        try{
            readerContainer.removeAllViews();
            webView.removeAllViews();
            webView.pauseTimers();
            webView.destroy();
            webView = null;
            readerContainer = null;
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Destroys the web view before the activity finishes, and nulls it, so onDestroy's null check
     * skips a second destroy.
     */
    @Override
    public void finish() {

        if(webView != null){
            destroyWebView();
        }
        super.finish();
    }

    /**
     * Only re-enables selection on the bridge. It does not finish the activity.
     */
    public void navigateBack() {
        annotationController.setSelectionEnabled(true);
    }

    /**
     * Posts to the UI thread and skips the call when the web view has already been destroyed.
     */
    public void refreshWebView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.dismissAnnotationMenu();
                }

            }

        });
    }

    /**
     * The data must be a NamedValue, otherwise the cast throws. Only ANNOTATION_MENU_CLICKED is
     * handled, and while features are restricted it only shows a toast.
     */
    @Override
    public void update(Observable observable, Object data) {
        NamedValue value = (NamedValue) data;
        if (value.title.equals("ANNOTATION_MENU_CLICKED")) {
            if (SessionState.isFeatureRestricted) {
                showToast(getString(R.string.READER_FEATURE_NOT_AVAILABLE));
            } else {
                String action = (String) value.value;
                handleAnnotationMenu(action);
            }
        }
    }

    private void handleAnnotationMenu(String action) {

        // The mode is reset to "create" before the presenter check, so even an ignored click
        // starts a fresh annotation session.
        annotationMode = "create";

        if (presenter == null) {
            return;
        }

        // Any action other than "done" is stored for onSelectionConfirmed. A highlight with colour
        // choice calls presenter.scrollUp, and the other actions call presenter.onPause.
        if (!action.equals("done")) {
            annotationAction = action;
            Boolean showHighlightColor = getResources().getBoolean(R.bool.showHighlightColor);
            if (annotationAction.equals("highlight") && showHighlightColor == true) {
                presenter.scrollUp();
            } else {
                presenter.onPause();
            }
        } else {
            presenter.dismissMenu();
        }


    }

    /**
     * Completes the action stored by handleAnnotationMenu. A highlight is dispatched straight to
     * the bridge, with a cssClass only when colour choice is on and null data otherwise.
     * Hyperlinks open their editor with the current URL, and the other types open their editor
     * with no data. A false value means the selection overlapped and only shows a toast.
     */
    public void onSelectionConfirmed(boolean confirmed) {
        if (confirmed == true) {
            if (annotationAction.equals("highlight")) {
                JSONObject annotationData = null;
                Boolean showHighlightColor = getResources().getBoolean(R.bool.showHighlightColor);
                if (showHighlightColor == true) {
                    String colorName = presenter.getCurrentLocation();
                    annotationData = new JSONObject();
                    try {
                        annotationData.put("cssClass", colorName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                annotationController.dispatchEvent(annotationAction, annotationData, annotationMode);
            } else if (annotationAction.equals("hyperlink")) {
                String books = annotationController.getCurrentUrl();
                launchAnnotation(annotationAction, annotationMode, null, books);
            } else {
                launchAnnotation(annotationAction, annotationMode, null, null);
            }

        } else {
            showToast(getString(R.string.READER_SELECTION_OVERLAP_MESSAGE));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The annotation menu and the remove popup are dismissed, because their positions belong
        // to the old layout.
        if (annotationController != null) {
            annotationController.hideMenu();
        }
        deviceHelper.updateScreenInfo(this);
        presenter.showDictionary();

        // For reflowable books the spacer height is recomputed in page units and sent to the page
        // through presenter.openFeed.
        if (presenter != null && SessionState.isFixedLayout == false) {
            Log.d("", "inside of readerActivity ... goning to set spacer height.&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
            presenter.openFeed(getSpacerHeight() + "");
        }

        // Shows the bars again if they were showing before the change, since the new configuration
        // may have reset the action bar.
        if (useNativeComponents && barShown) {
            showBackToLibraryBar();
            setNavBarVisibility(true);
        }

        presenter.openContents();
        if (annotationPopup != null) {
            annotationPopup.dismiss();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A pause caused by opening a child screen consumes expectingResult and keeps the toolbar. Any
     * other pause calls presenter.hideToolbar. Media playback is stopped, and TTS is paused if its
     * panel is showing.
     */
    @Override
    protected void onPause() {
        if (expectingResult) {
            expectingResult = false;
        } else {
            if (presenter != null) {
                presenter.hideToolbar();
            }
        }

        super.onPause();

        if (LoadingDialog.getInstance() != null)
            LoadingDialog.getInstance().dismissSafely();

        if (ReaderJsBridge.getInstance() != null) {
            ReaderJsBridge.getInstance().notifyJSObservers("stopMedia", "");
        }

        if (SessionState.isTtsPlayerVisible) {
            pauseTtsPlayback();
        }

    }

    /**
     * At TRIM_MEMORY_COMPLETE the current book key is saved synchronously under "id" in the
     * "bookId" preferences.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_COMPLETE) {
            SharedPreferences prefs = getSharedPreferences("bookId", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("id", bookKey);
            editor.commit();
        }
        super.onTrimMemory(level);
    }

    /**
     * presenter.finishReader runs on every resume. Only after setInitialized(false) are pages 1
     * and 2 requested in that order and the stored xAPI id cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        presenter.finishReader();
        if (!initialized) {
            presenter.goToPage(1);
            presenter.goToPage(2);
            clearXapiData();
        }
    }

    /**
     * Storing null for the key removes it from the "bookId" preferences, and commit writes the
     * change synchronously.
     */
    public void clearXapiData() {
        SharedPreferences prefs = getSharedPreferences("bookId", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("xapi_data_id", null);
        editor.commit();
    }

    public void setInitialized(boolean value) {
        initialized = value;
    }

    /**
     * Moves the web view down from 0 to getBottomSlideOffset over 500 ms. The action bar and
     * bottom bar heights read first are only logged.
     */
    private void animateWebViewOut() {
        int height = getActionBarHeight();
        int bottomHeight = getResources().getDimensionPixelSize(R.dimen.heightBottomBarReader);
        Log.d("actionBarHeight ", height + " totalHeight " + (height + getStatusBarHeight()) + " bottomheight " + bottomHeight);
        ObjectAnimator movement = ObjectAnimator.ofFloat(webView, "translationY", 0, getBottomSlideOffset());
        movement.setDuration(500);
        movement.start();
    }

    /**
     * Reads the platform's status_bar_height dimension. It returns 0 when the resource id cannot
     * be found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Always runs from the full offset back to 0 over 400 ms, whatever the web view's current
     * translation is.
     */
    private void animateWebViewIn() {
        ObjectAnimator movement = ObjectAnimator.ofFloat(webView, "translationY", getBottomSlideOffset(), 0);
        movement.setDuration(400);
        movement.start();

    }

    public boolean getInitialized() {
        return initialized;
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns 0 when the theme does not
     * define it.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Reader Bridge Call to resize
     *
     * @param height
     */
    @JavascriptInterface
    public void resize(final float height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    /**
     * When shown, the title gets a top margin equal to status bar plus action bar height, so it
     * sits just below them, and is brought in front of the web view. When hidden, it fades out and
     * is set to GONE.
     */
    private void setChapterTitleVisible(boolean visible) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) chapterTitleLayout.getLayoutParams();
        if (visible) {
            int totalHeight = getContentTopOffset();
            params.setMargins(0, totalHeight, 0, 0);
            chapterTitleLayout.setLayoutParams(params);
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
            chapterTitleLayout.startAnimation(fadeIn);
            chapterTitleLayout.setVisibility(View.VISIBLE);
            chapterTitleLayout.bringToFront();
        } else {
            Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            chapterTitleLayout.startAnimation(fadeOut);
            chapterTitleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Status bar plus action bar height in device pixels, for example 24 + 56 = 80.
     */
    public int getContentTopOffset() {
        int statusBarHeight = getStatusBarHeight();
        int actionBarHeight = getActionBarHeight();
        return statusBarHeight + actionBarHeight;
    }

    /**
     * Adds the bottom bar, chapter title and top offset, then converts the sum to page units. For
     * example, 48 + 40 + 80 = 168 pixels at density 2 gives 84. The title height is 0 until it has
     * been laid out.
     */
    public int getSpacerHeight() {
        int bottomHeight = getResources().getDimensionPixelSize(R.dimen.heightBottomBarReader);
        int titleHeight = chapterTitleLayout.getHeight();
        int total = bottomHeight + titleHeight;
        total = getContentTopOffset() + total;

        return (int) (total / getDensity());
    }

    /**
     * Unlike getSpacerHeight, this stays in device pixels because it is used as a translationY.
     * For example, 80 + 40 gives 120.
     */
    public int getBottomSlideOffset() {
        int titleHeight = chapterTitleLayout.getHeight();
        return getContentTopOffset() + titleHeight;
    }

    public boolean hasPendingAnnotation() {
        return annotationController.isLoaded();
    }

    /**
     * TTS Methods
     */
    public void setTtsPanelState(int state) {
        // Showing acts only when the panel is hidden and also puts the buttons into the playing
        // state. Any other value hides a visible panel, slides the web view back, clears the
        // static flag and sends the spacer height again for reflowable books.
        if (state == View.VISIBLE) {
            if (SessionState.isTtsPlayerVisible == false) {
                revealTtsPanel();
                showTtsPlaying();
            }
        } else {
            if (SessionState.isTtsPlayerVisible == true) {
                Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
                ttsPlayer.startAnimation(fadeOut);
                ttsPlayer.setVisibility(View.GONE);
                animateWebViewIn();
                SessionState.isTtsPlayerVisible = false;
                if (presenter != null && SessionState.isFixedLayout == false) {
                    presenter.openFeed(getSpacerHeight() + "");
                }
            }
        }

    }

    /**
     * Fades the panel in and sets the shared flag at once. The web view moves 100 ms later.
     */
    private void revealTtsPanel() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
        ttsPlayer.startAnimation(fadeIn);
        ttsPlayer.setVisibility(View.VISIBLE);
        ttsPlayer.bringToFront();
        new Handler().postDelayed(new Runnable() { // Delayed so the fade-in shows before the web view moves
            public void run() {
                slideWebViewForTts();
            }
        }, 100);
        SessionState.isTtsPlayerVisible = true;
    }

    public void showTtsPanel() {
        revealTtsPanel();
    }

    /**
     * Moves the web view down by the panel height and sends that height to the page in page units.
     * For example, 120 pixels at density 2 sends "60.0", because the float concatenates with a
     * decimal part.
     */
    private void slideWebViewForTts() {
        int height = ttsPlayer.getHeight();
        ObjectAnimator movement = ObjectAnimator.ofFloat(webView, "translationY", 0, (float) height);
        movement.setDuration(500);
        movement.start();
        float topSpace = height / getDensity();
        presenter.openFeed(topSpace + "");
    }

    /**
     * Clears ttsPlaying first, so the next showTtsPlaying resets both button icons, then hides the
     * panel and shows the bars again.
     */
    public void resetTtsState() {
        ttsPlaying = false;
        setTtsPanelState(View.GONE);
        SessionState.isTtsPlayerVisible = false;
        toggleSystemBars(true);
    }

    /**
     * Hides the bars before revealing the TTS panel.
     */
    public void showTtsAndHideBar() {
        toggleSystemBars(false);
        showTtsPanel();
    }

    /**
     * TTS commands reach the presenter as fixed strings through setTitle, here "ttsaudioclose".
     */
    private void closeTtsAudio() {
        presenter.setTitle("ttsaudioclose");
    }

    /**
     * Offline it only shows a toast. While the hand is already active, repeat taps do nothing
     * until showTtsPlaying clears the flag.
     */
    public void activateTtsHand() {
        if (NetworkUtils.getNetworkType(this) < 1) {
            showToast(getString(R.string.READER_TTS_NO_INTERNET_MSG));
        } else if (ttsHandActive == false) {
            presenter.setTitle("ttsaudiohandicon");
            showToast(getString(R.string.READER_TTS_HAND_ICON));
            ttsHandButton.setImageResource(R.drawable.ic_tts_select_active);
            ttsHandActive = true;
        }
    }

    /**
     * Sends the info command and switches the button to the play icon without changing ttsPlaying,
     * then shows the notice in a dialog that only OK can close.
     */
    public void showTtsInfo() {
        presenter.setTitle("ttsaudioinfoicon");
        ttsPlayPauseButton.setImageResource(R.drawable.ic_tts_play);
        showAlertDialog(getResources().getString(R.string.READER_TTS_PLEASE_NOTE), getResources().getString(R.string.READER_TTS_INFO_ALERT_MSG));
    }

    /**
     * ttsPlaying mirrors the play/pause button and decides which way the toggle goes.
     */
    public void toggleTtsPlayback() {
        if (ttsPlaying) {
            pauseTtsPlayback();
        } else {
            startTtsPlayback();
        }
    }

    /**
     * Offline it only shows a toast. Otherwise the button state changes before the play command is
     * sent.
     */
    private void startTtsPlayback() {
        if (NetworkUtils.getNetworkType(this) < 1) {
            showToast(getString(R.string.READER_TTS_NO_INTERNET_MSG));
        } else {
            showTtsPlaying();
            presenter.setTitle("ttsaudioplay");
        }
    }

    private void pauseTtsPlayback() {
        showTtsPaused();
        presenter.setTitle("ttsaudiopause");
    }

    /**
     * Guarded by ttsPlaying, so repeated calls leave the icon alone.
     */
    public void showTtsPaused() {
        if (ttsPlaying) {
            ttsPlaying = false;
            ttsPlayPauseButton.setImageResource(R.drawable.ic_tts_play);
        }
    }

    /**
     * Entering the playing state also switches off the hand selector and its icon.
     */
    public void showTtsPlaying() {
        if (ttsPlaying == false) {
            ttsHandActive = false;
            ttsPlaying = true;
            ttsPlayPauseButton.setImageResource(R.drawable.ic_tts_pause);
            ttsHandButton.setImageResource(R.drawable.ic_tts_select_inactive);
        }
    }

    /**
     * setCancelable(false) means the back key does not close the dialog, so only OK dismisses it.
     */
    public void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.COMMON_OK_CAPS), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles fullscreen content from the page: the view the WebView supplies replaces mainContent
     * inside customViewContainer until it is hidden again. customView being non-null is what
     * onBackPressed checks.
     */
    public final class ReaderWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view,
                                     WebChromeClient.CustomViewCallback callback) {
            customViewCallback = callback;
            customViewContainer.addView(view);
            customView = view;
            mainContent.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.bringToFront();

        }

        /**
         * Page console output goes to logcat. Returning true marks the message as handled.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d("console", cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId());
            return true;
        }

        /**
         * The variant with an orientation forwards to the two-argument version, so both paths
         * share the same container handling.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, requestedOrientation, callback);
            onShowCustomView(view, callback);
        }

        /**
         * Does nothing when no custom view is showing. Otherwise it removes the view, tells the
         * WebView through the stored callback that it is hidden, and restores mainContent.
         */
        @Override
        public void onHideCustomView() {
            if (customView == null)
                return;
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            mainContent.setVisibility(View.VISIBLE);

        }

    }

    public final class ReaderWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("reader", "Processing webview url click..." + url);
            // A link to another site opens in the browser, away from the reader's bridge
            String current = view.getUrl();
            // Compares hosts only. For example, a link on the local server's own host stays in the
            // web view, while an https link to another domain goes to an ACTION_VIEW intent. With
            // no current URL the link always loads in the web view.
            if (current != null && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(current).getHost())) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap ok) {


        }

        @Override
        public void onPageFinished(WebView view, final String url) {

        }

        /**
         * Runs on a WebView worker thread for every request and sets pageRequested first, even for
         * requests passed through. Returning null only when no server exists lets the WebView load
         * normally. The checks run in order: "ajax" URLs, data URIs, TTS URLs, outside http URLs,
         * enrichments.json, and finally paths under the base URL or file URLs.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            pageRequested = true;
            LocalContentServer server = LocalContentServer.getInstance();
            if (server == null)
                return null;

            String baseUrl = LocalContentServer.getInstance().getBaseUrl();
            InputStream input = null;
            String mime = null;

            if (url.indexOf("ajax") != -1) {
                Log.d("JSLogs", "AJAXAJAXAJAXAJAXshouldInterceptRequest" + url);
                // The presenter supplies the reply body for any URL containing "ajax". A null
                // reply gives a response with no stream.
                String content = presenter.resolveUrl(url);
                if (content != null) {
                    input = new ByteArrayInputStream(content.getBytes());
                } else {
                    input = null;
                }
            } else if (url.indexOf("data:") == 0) {
                return super.shouldInterceptRequest(view, url);
            } else if (url.indexOf("http") == 0 && url.contains("/TEXT_TO_SPEECH/")) {
                return super.shouldInterceptRequest(view, url);
            } else if (url.indexOf("http") == 0 && url.indexOf(baseUrl) == -1) {
                return super.shouldInterceptRequest(view, url);
            }else if (url.contains("enrichments.json")) {
                // The chapter name text is returned as the body of enrichments.json.
                String chapterName = presenter.getChapterName();
                input = new ByteArrayInputStream(chapterName.getBytes());
            } else {
                url = stripQueryAndFragment(url);
                ReaderSettings s = presenter.getSettings();
                // If the presenter has no settings yet, a fresh ReaderSettings is used, so book
                // lookups still have an object to call.
                if (s == null) {
                    s = new ReaderSettings();
                }


                if (url.indexOf(baseUrl) != -1) {
                    // mp4 and mp3 URLs under the base URL are left to the WebView's default
                    // handling.
                    String ext = url.substring(url.length() - 4, url.length());
                    if (ext.toLowerCase().equals(".mp4") || ext.toLowerCase().equals(".mp3")) {
                        return super.shouldInterceptRequest(view, url);
                    } else if (url.contains("/storage")) {
                        String filepath = url.replace(baseUrl + "/", "");
                        Log.d("JSLogs", "filePath" + filepath);
                        input = openLocalFile(filepath);
                    } else if (url.indexOf("android_asset/") != -1) {
                        input = openAssetStream(url);
                    } else {
                        // Turns a book URL into a path inside the book. For example, the base URL
                        // plus "/OEBPS//ch1.xhtml" becomes "/OEBPS/ch1.xhtml" and then
                        // "OEBPS/ch1.xhtml".
                        String path = url.replace(baseUrl, "").replace("//", "/");
                        if (path.indexOf("/") == 0) {
                            path = path.substring(1, path.length());
                        }
                        if (url.contains(".html") || url.contains(".xhtml")) {
                            String title = presenter.getBookTitle();
                            // Only fixed-layout books with a non-empty title get their chapter
                            // HTML rewritten by loadStyledHtml. Everything else is streamed
                            // unchanged.
                            if (SessionState.isFixedLayout && title.equals("") == false) {
                                input = loadStyledHtml(path, s, title);
                            } else {
                                input = s.openStream(path);
                            }
                        } else {
                            input = s.openStream(path);
                        }
                    }
                } else if (url.indexOf("file://") != -1) {
                    input = openLocalFile(url.replace("file://", ""));
                }
            }

            // "xhtml" is tested before "html" because it also ends in "html". Other endings leave
            // the MIME type null. The ajax branch keeps its query string, so the end of that URL
            // decides its type.
            if (url.endsWith("xhtml")) {
                mime = "application/xhtml+xml";
            } else if (url.endsWith("html") || url.endsWith("htm")) {
                mime = "text/html";
            } else if (url.endsWith("svg")) {
                mime = "image/svg+xml";
            } else if (url.endsWith("mp3")) {
                mime = "audio/mp3";
            }else if (url.endsWith("mp4")) {
                mime = "video/mp4";
            }else if (url.endsWith("css")) {
                mime = "text/css";
            }

            // Every response is labelled utf-8 and may carry a null stream when no source was
            // found.
            WebResourceResponse wreq = new WebResourceResponse(mime, "utf-8", input);
            Log.d("JSLogs_url reopnse", "JSLogs response for url " + url);
            return wreq;
        }

    }
}
