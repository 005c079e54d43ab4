/*
 * Shows the orphan annotations held by a feeds data store as a list, newest first, and lets the
 * user pick one and re-tag it through the annotation manager. onCreate lays out the window, binds
 * views and sends the INITIALIZE_RETAG_VIEW notification carrying this activity, after which the
 * feeds controller must be set. The store is observed: an orphanListUpdated event copies and sorts
 * its orphans on a background task, swaps the result into the adapter on the main thread and
 * redraws the filter badges. Apply sends the selected annotation as JSON with the retag action and
 * closes; Cancel discards pending changes and closes.
 */
package com.tordenex.reader.feeds.ReTagAnnotation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.taldatra.model.NamedValue;
import com.taldatra.util.ConnectivityHelper;
import com.taldatra.util.NetworkUtils;
import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.main.SessionState;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.reader.annotation.manager.AnnotationManager;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.VoiceAnnotation;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.model.FeedsDataStore;
import com.tordenex.reader.feeds.adapter.RetagAnnotationAdapter;
import com.tordenex.reader.feeds.command.ReTagStartCommand;
import com.tordenex.reader.feeds.view.ReTagFeedsView;
import com.tordenex.reader.feeds.proxy.FeedsHost;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that lets the user re-tag orphan annotations.
 */
public class ReTagAnnotationActivity extends Activity implements View.OnClickListener, FeedsHost, Observer {

// ------------------------------ FIELDS ------------------------------


    /*Orphan Annotations ListView View*/
    private ListView orphanList;
    /**
     * Shown in place of the list when a load yields no orphans; showResults toggles this view and
     * the list together in both branches.
     */
    private TextView emptyView;
    private Button cancelButton;
    private Button applyButton;
    /**
     * Stays null until the first load that finds at least one orphan; later loads refresh it in
     * place instead of replacing it, and clearAdapterSelection allows for the null.
     */
    RetagAnnotationAdapter adapter;
    /**
     * Latest sorted copy produced by loadOrphans on the background thread; showResults publishes
     * it into orphanAnnotations, which the adapter and retagAnnotation index into.
     */
    ArrayList<Annotation> annotations;

    /*Inner ordered List Models for Orphan Annotations*/
    private ArrayList<Annotation> orphanAnnotations;

    /*Registry holding the re-tag command and this view*/
    private Facade serviceRegistry;
    /**
     * Assigned through setFeedsController; onCreate dereferences it right after initRegistry
     * returns, so it must be set by the time the notification sent there has been handled.
     */
    private ReTagFeedsView feedsController;
    /**
     * Observable store of orphans and filter items; this activity registers as an observer in
     * onCreate, and the store loses all its observers in onDestroy.
     */
    FeedsDataStore feedsData;
    /**
     * Set by setAnnotationManager; used for voice requests, tag updates and discarding changes.
     */
    private AnnotationManager annotationManager;
    private View filterContainer;
    private TextView filtersText;
    private RelativeLayout filterLayout;
    /**
     * Each of the three selector rows is shown only while its item count in the store is above
     * zero.
     */
    private LinearLayout chapterSelector;
    private LinearLayout annotationSelector;
    private LinearLayout groupSelector;
    private TextView chapterCountBadge;
    private TextView annotationCountBadge;
    private TextView groupCountBadge;
    private ImageView cancelChapterBadge;
    private ImageView cancelAnnotationBadge;
    private ImageView cancelGroupBadge;

// ------------------------ CANONICAL METHODS ------------------------


    /**
     * Sets up the window, views and registry, then loads the annotations
     * @param savedInstanceState State variables saved within instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // remove title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs before setContentView, as requestWindowFeature above must, since Android rejects
        // window features once content has been set.
        ReTagAnnotationActivity.applyWindowLayout(this);
        setContentView(R.layout.activity_re_tag_annotation);
        // bindViews also leaves Apply disabled at start.
        bindViews();
        initRegistry();
        // The state is cast to the concrete store so it can be observed; any other state type
        // fails here with ClassCastException.
        feedsData = (FeedsDataStore) feedsController.getFeedsState();
        // Registered before reloadAnnotations, so an orphanListUpdated event raised during the
        // reload is not missed and triggers the first list load.
        feedsData.addObserver(this);
        feedsController.reloadAnnotations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Badges are redrawn each time, so a selector whose count fell to 0 is hidden.
        updateBadges();
    }

    /**
     * For each of chapters, annotations and groups, reads the item count from the store and either
     * shows its selector with the count, a space and the localized label, or hides it at 0.
     * Example: 3 chapter items make the chapter badge read 3 followed by the FEEDS_CHAPTER_BADGE
     * string.
     */
    private void updateBadges() {
        int chapterBadgeCount, annotationBadgeCount, groupBadgeCount;
        chapterBadgeCount = feedsData.getChapterItems().size();
        annotationBadgeCount = feedsData.getAnnotationItems().size();
        groupBadgeCount = feedsData.getGroupItems().size();
        if(chapterBadgeCount > 0) {
            chapterSelector.setVisibility(View.VISIBLE);
            String badgePlaceHolder = getString(R.string.FEEDS_CHAPTER_BADGE);
            chapterCountBadge.setText(chapterBadgeCount + " " + badgePlaceHolder);
        } else {
            chapterSelector.setVisibility(View.GONE);
        }
        if(annotationBadgeCount > 0) {
            annotationSelector.setVisibility(View.VISIBLE);
            String badgePlaceHolder = getString(R.string.FEEDS_ANNOTAION_BADGE);
            annotationCountBadge.setText(annotationBadgeCount + " " + badgePlaceHolder);
        } else {
            annotationSelector.setVisibility(View.GONE);
        }
        if(groupBadgeCount > 0) {
            groupSelector.setVisibility(View.VISIBLE);
            String badgePlaceHolder = getString(R.string.COMMON_GROUP);
            groupCountBadge.setText(groupBadgeCount + " " + badgePlaceHolder);
        } else {
            groupSelector.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-running the layout lets a tablet that turns swap between the landscape size (full
        // height, fixed width) and the portrait size (full width, fixed height).
        ReTagAnnotationActivity.applyWindowLayout(this);
    }

    /**
     * Reloads orphan annotations from controller
     */
    private void reloadOrphans() {
        // Runs loadOrphans off the main thread behind a progress dialog the user cannot cancel,
        // then publishes the result; each call starts a new task.
        new AsyncTask<Void, Void, Void>() {

            ProgressDialog progressDialog = null ;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // Any error while building the dialog is printed and leaves progressDialog
                    // null, which the dismiss check in showResults allows for.
                    progressDialog = new ProgressDialog(ReTagAnnotationActivity.this) ;
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show() ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The task returns null; the loaded list travels through the annotations field,
                // not through the return value.
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showResults(aVoid);
            }

            protected Void loadInBackground(Void... params) {
                loadOrphans();
                return null;
            }

            protected void showResults(final Void aVoid) {
                super.onPostExecute(aVoid) ;
                // onPostExecute already runs on the main thread, so this Runnable runs at once
                // rather than being queued.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // From here on the adapter and retagAnnotation index into this list.
                        orphanAnnotations = annotations;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if(orphanAnnotations.size() == 0)
                        {
                            emptyView.setVisibility(View.VISIBLE);
                            orphanList.setVisibility(View.GONE);
                        }
                        else
                        {
                            emptyView.setVisibility(View.GONE);
                            orphanList.setVisibility(View.VISIBLE);
                            // The first non-empty load builds the adapter with the chapter books;
                            // later loads feed it the new list and the group books, then notify so
                            // the rows redraw.
                            if(adapter == null) {
                                createAdapter();
                                orphanList.setAdapter(adapter);
                            } else {
                                adapter.setAnnotations(orphanAnnotations);
                                adapter.setBooks(getGroupBooks());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }.execute() ;
    }

    protected void loadOrphans() {
        // A sorted copy, which the UI thread takes in showResults, so the list on screen and the
        // store's own list never change under it.
        ArrayList<Annotation> sorted = new ArrayList<Annotation>(feedsData.getOrphanAnnotations());
        // Sorting runs on the background thread, and parseDate is called for both sides of every
        // comparison.
        sortAnnotations(sorted);
        annotations = sorted;
    }

    /**
     * Fetches Chapters with Annotations from feeds
     * @return ArrayList of chapters with Annotations
     */
    public ArrayList<BookReference> getChapterBooks() {
        return feedsController.getChapterBooks();
    }

    /**
     * Fetches Chapters with Annotations by Groups from feeds
     * @return ArrayList of chapters with Annotations by groups
     */
    public ArrayList<BookReference> getGroupBooks() {
        return feedsController.getGroupBooks();
    }

    private BookReference currentBook() {
        return feedsController.getCurrentBook();
    }

// -------------------------- OTHER METHODS --------------------------


    /**
     * Creates an adapter for the sorted list of orphan annotations
     */
    private void createAdapter() {
        // The current book is dereferenced here; createAdapter is only called from showResults
        // once at least one orphan exists.
        BookReference curBook = currentBook() ;
        String id = curBook.getId() ;
        // Single choice lets the list mark one row, matching Apply, which re-tags a single
        // annotation.
        orphanList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayList<BookReference> books = getChapterBooks() ;
        // The anonymous subclass wires the adapter's callbacks: choosing an avatar goes to the
        // controller, and both voice callbacks look up the annotation by guid and send a JSON
        // request to the manager.
        adapter = new RetagAnnotationAdapter(this, orphanAnnotations, books, id) {
            @Override
            public void bindAvatar(Annotation annotation) {
              feedsController.selectAnnotation(annotation);
            }

            @Override
            public void onVoiceDownload(String mGuid) {

                // The cast requires the guid to belong to a voice annotation.
                VoiceAnnotation voiceAnnotation = (VoiceAnnotation) annotationManager
                        .findAnnotation(mGuid);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("id", mGuid);
                    jsonObject.put("label", voiceAnnotation.getLabel());
                    jsonObject.put("url", voiceAnnotation.getUrl());
                    // fileId is always sent empty and type is fixed to voice, in this request and
                    // in the progress request below.
                    jsonObject.put("fileId", "");
                    jsonObject.put("type", "voice");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                annotationManager.sendVoiceDownload(jsonObject.toString());
            }

            @Override
            public void onProgressClick(String mGuid) {
                VoiceAnnotation voiceAnnotation = (VoiceAnnotation) annotationManager
                        .findAnnotation(mGuid);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("id", mGuid);
                    // Unlike the download request, this one carries the session's current book id
                    // in place of the label.
                    jsonObject.put("bookId", SessionState.currentBookId);
                    jsonObject.put("url", voiceAnnotation.getUrl());
                    jsonObject.put("fileId", "");
                    jsonObject.put("type", "voice");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                annotationManager.sendVoiceProgress(jsonObject.toString());
            }
        };
    }

    /**
     * Method to initialize and bind views to xml
     */
    private void bindViews() {
        /*Orphan Annotation ListView*/
        orphanList = findViewById(R.id.listview_orphan_annotations);
        emptyView = findViewById(R.id.txtNoFeedsFound);

        /*Buttons and filter views*/
        cancelButton = findViewById(R.id.btnCancel);
        applyButton = findViewById(R.id.btnApply);
        filterLayout = findViewById(R.id.filter_layout);
        filterContainer = findViewById(R.id.filter_selector_container);
        filtersText = findViewById(R.id.txt_filters);

        // Apply starts disabled and half transparent until setApplyEnabled(true) is called.
        setApplyEnabled(false);
        bindBadgeViews();
        cancelButton.setOnClickListener(this);
        filtersText.setOnClickListener(this);
        applyButton.setOnClickListener(this);
    }

    private void bindBadgeViews() {
        // When the reported network type is below 1, the filter container is moved below the
        // filters text with the configured left and top margins; otherwise the layout's own
        // placement stands.
        if(!(NetworkUtils.getNetworkType(this) >= 1)) {
            RelativeLayout.LayoutParams params
                    = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) getResources().getDimension(R.dimen.filter_left_margin),
                    (int) getResources().getDimension(R.dimen.filter_top_margin),
                    0, 0);
            params.addRule(RelativeLayout.BELOW, filtersText.getId());
            filterContainer.setLayoutParams(params);
        }
        chapterSelector = findViewById(R.id.chapter_topic_selector);
        annotationSelector = findViewById(R.id.annotation_selector);
        groupSelector = findViewById(R.id.group_selector);
        chapterCountBadge = findViewById(R.id.chapter_count_badge);
        annotationCountBadge = findViewById(R.id.annotation_count_badge);
        groupCountBadge = findViewById(R.id.group_count_badge);
        cancelAnnotationBadge = findViewById(R.id.btn_cancel_annotation_badge);
        cancelChapterBadge = findViewById(R.id.btn_cancel_chapter_badge);
        cancelGroupBadge = findViewById(R.id.btn_cancel_group_badge);
        // The three badge cancel icons and the buttons share onClick, which dispatches by view id.
        cancelChapterBadge.setOnClickListener(this);
        cancelAnnotationBadge.setOnClickListener(this);
        cancelGroupBadge.setOnClickListener(this);
    }

    /**
     * Enable/disable Apply button state
     * @param enabled state whether to apply or not
     */
    public void setApplyEnabled(boolean enabled) {
        // Alpha 1 when enabled and 0.5 when disabled gives a visual cue alongside setEnabled.
        if(enabled) {
            applyButton.setAlpha(1.f);
        } else {
            applyButton.setAlpha(.5f);
        }
        applyButton.setEnabled(enabled);
    }

    /**
     * Sort annotations, newest first
     */
    private void sortAnnotations(ArrayList<Annotation> list) {
        // Newest first because the order is reversed: if p1's date is later than p2's,
        // rightDate.compareTo(leftDate) is negative and p1 sorts ahead.
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Annotation p1 = (Annotation) o1;
                Annotation p2 = (Annotation) o2;
                return compareAnnotations(p1, p2);
            }

            public int compareAnnotations(Annotation p1, Annotation p2) {
                int res = 0;

                String leftValue = p1.getDateString();
                String rightValue = p2.getDateString();

                Date leftDate = parseDate(leftValue);
                Date rightDate = parseDate(rightValue);

                if (leftDate != null && rightDate != null) {
                    return rightDate.compareTo(leftDate);
                }
                return res;
            }
        });
    }

    /**
     * Parse date when sorting annotations
     * @param dateToParse input date string to parse
     * @return parsed date
     */
    private Date parseDate(String dateToParse) {
        // US-locale pattern of weekday, month, day, year, hour counted 1 to 24, minutes, seconds
        // and a time zone name; a fresh formatter per call means none is shared between threads.
        SimpleDateFormat inputFormat1 = new SimpleDateFormat("EEE MMM dd yyyy kk:mm:ss zzzz", Locale.US);
        // The fallback is set before parsing, so an unparseable string takes the time of the
        // comparison and sorts among the newest.
        Date parsedDate = new Date();
        try {
            parsedDate = inputFormat1.parse(dateToParse);
        } catch (ParseException e) {
            // If there is an error, use the current date
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; all other items go to the framework.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialize registry service for Controller initialization
     */
    private void initRegistry() {
        // The hasCommand guard means a later launch reuses the command already registered rather
        // than registering it again.
        this.serviceRegistry = ServiceLocator.getInstance();

        // register the start command once, then send it this view
        if(!this.serviceRegistry.hasCommand("INITIALIZE_RETAG_VIEW"))
        {
            this.serviceRegistry.registerCommand("INITIALIZE_RETAG_VIEW", new ReTagStartCommand());
        }

        // Sent on every launch, so each new activity instance is handed over even when
        // registration was skipped.
        this.serviceRegistry.sendNotification("INITIALIZE_RETAG_VIEW", this);
    }

    /**
     * Update UI thread to reload refreshed annotations
     */
    public void refreshOnUiThread() {
        // Lets any thread trigger a reload; it moves to the UI thread first because an AsyncTask
        // must be executed from the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadOrphans();
            }
        });

    }

    /**
     * Set annotation manager used for updating tag set
     * @param service instance is sent from controller
     */
    @Override
    public void setAnnotationManager(IMediator service)
    {
        // A service of any other type fails here with ClassCastException.
        this.annotationManager = (AnnotationManager)service;
    }

    /**
     * Set feeds controller
     * @param service instance is sent from controller
     */
    @Override
    public void setFeedsController(IMediator service) {
        this.feedsController = (ReTagFeedsView) service;
    }

    @Override
    public void update(Observable observable, Object o) {
        // The cast requires the argument to be a NamedValue; events with any other title are
        // ignored.
        NamedValue namedValue = (NamedValue) o;
        if(namedValue.title.equals("orphanListUpdated")) {
            // The list reloads asynchronously while the badges redraw at once from the store's
            // current counts.
            reloadOrphans();
            updateBadges();
        }
    }

    /**
     * Dims the window behind and, on tablets, shows the window as a centred
     * popup sized for the current orientation
     * @param activity launched activity
     */
    public static void applyWindowLayout(Activity activity)
    {
        // The dim flag applies on every device; on phones the window attributes are read and
        // written back unchanged.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        Resources resources = activity.getResources();
        WindowManager.LayoutParams params = null ;
        // Tablets get a centred popup at 50% dim, with the fixed width or height taken from
        // dimension resources for the current orientation.
        if (activity.getResources().getBoolean(R.bool.isTablet)) {
            int orientation = activity.getResources().getConfiguration().orientation;
            params = activity.getWindow().getAttributes();
            params.alpha = 1.0f;
            params.dimAmount = 0.50f;
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                params.gravity = Gravity.CENTER ;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.width = resources
                        .getDimensionPixelSize(R.dimen.feeds_filer_popup_width);
            } else {
                params.gravity = Gravity.CENTER ;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = resources
                        .getDimensionPixelSize(R.dimen.feeds_filer_popup_height);
            }
        } else {
            // Mobile device
            params = activity.getWindow().getAttributes();
        }
        activity.getWindow().setAttributes((WindowManager.LayoutParams) params);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btnCancel:
                clearAdapterSelection();
                // The manager drops whatever it holds as pending, so leaving through Cancel keeps
                // no edits made here.
                annotationManager.discardChanges();
                ReTagAnnotationActivity.this.finish();
                break;

            case R.id.btnApply:
                // The position is read before clearAdapterSelection releases the adapter, then
                // used as an index into orphanAnnotations, whose order matches the rows because
                // the adapter was built on that list.
                int index = adapter.getSelectedPosition();
                clearAdapterSelection();
                retagAnnotation(index);
                ReTagAnnotationActivity.this.finish();
                break;
            case R.id.txt_filters:
                // The filter screen opens with launchFromFeeds false; when the user returns,
                // onResume redraws the badges from the store.
                openFilters();
                clearAdapterSelection();
                break;
            case R.id.btn_cancel_chapter_badge:
                // Each badge cancel hides its row at once and asks the controller to clear that
                // filter; onResume or the next update recomputes visibility from the store.
                chapterSelector.setVisibility(View.GONE);
                feedsController.clearChapterBadge();
                break;
            case R.id.btn_cancel_annotation_badge:
                annotationSelector.setVisibility(View.GONE);
                feedsController.clearAnnotationBadge();
                break;
            case R.id.btn_cancel_group_badge:
                groupSelector.setVisibility(View.GONE);
                feedsController.clearGroupBadge();
                break;
        }

    }

    /**
     * Clears the adapter's selection
     */
    public void clearAdapterSelection() {
        // Does nothing before the first adapter exists.
        if (adapter != null){
            adapter.release();
        }
    }

    /**
     * Re-tags changed annotation through json
     * @param index selected position for updating re-tag
     */
    protected void retagAnnotation(int index) {
        // Sends the annotation's own JSON under its id with the retag action.
        Annotation annotation = orphanAnnotations.get(index);
        JSONObject jsonObject = annotation.toJson();
        annotationManager.updateTag(annotation.getId(), jsonObject, "retag");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the controller and removes every observer from the store,
        // not only this one, so no later update reaches the destroyed views.
        feedsController.attachActivity(null);
        feedsData.deleteObservers();
    }

    private void openFilters() {
        Intent filterIntent = new Intent(this, FeedsFilterActivity.class);
        filterIntent.putExtra("launchFromFeeds", false);
        startActivity(filterIntent);
    }
}
