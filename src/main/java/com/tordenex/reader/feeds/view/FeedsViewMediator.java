/*
 * Ties the feeds activity to the shared proxies of the facade. onRegister() fetches or creates the
 * feeds, library and annotation proxies under fixed names, takes the bookshelf data from the
 * library proxy and starts the feeds proxy. attachActivity() then stores the activity, announces
 * it and pushes the filter types to the proxy. Notifications either refresh the activity's list
 * or, with no activity attached, mark the feeds state stale. The getters return fields filled by
 * onRegister(), so they stay null until it has run.
 */
package com.tordenex.reader.feeds.view;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import co.uk.dynamicreader.R;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.main.DataManager;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.bookshelf.FeedItem;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AnnotationProxy;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.model.FeedsDataStore;
import com.tordenex.reader.feeds.proxy.FeedsProxy;

import java.util.ArrayList;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.json.JSONObject;

/**
 * Mediator for the feeds screen. It holds the proxies and bookshelf data the activity reads, and
 * reacts to the four notifications listed in listNotificationInterests().
 */
public class FeedsViewMediator extends Mediator implements AnnotationFeedsView {

  /**
   * Kept across re-registrations: onRegister() reads it only while it is null.
   */
  private Book bookshelf;
  private ArrayList<BookReference> books;
  private ArrayList<FeedItem> feedItems;
  private BookReference currentBook;
  private BookReference pendingBook;
  private FeedsActivity activity;
  private Facade facade;
  private BookshelfProxy libraryProxy;
  private AnnotationProxy annotationProxy;
  private FeedsProxy feedsProxy;
  private ArrayList<String> filterTypes;
  private FeedsDataStore feedsState;

  /**
   * The constructor's activity, used for resources in onRegister(); the activity field is set
   * separately by attachActivity().
   */
  private Activity hostActivity;

  public FeedsViewMediator(Activity act) {
    // The name must match the one FeedsStartCommand looks up to reuse this mediator.
    super("FeedsViewMediator", act);

    this.hostActivity = act;
  }

  @Override
  public void onRegister() {
    try {
      facade = getFacade();
      // Each proxy is created only when none is registered under its name, so repeated
      // onRegister() calls share one instance.
      if (!facade.hasProxy("FEEDS_PROXY")) {
        feedsProxy = new FeedsProxy("FEEDS_PROXY", hostActivity.getResources().getBoolean(R.bool.highlights_in_feeds));
        facade.registerProxy(feedsProxy);
      } else {
        feedsProxy = (FeedsProxy) facade.retrieveProxy("FEEDS_PROXY");
      }

      if (!facade.hasProxy("LIBRARY_PROXY")) {
        libraryProxy = new BookshelfProxy("LIBRARY_PROXY");
        facade.registerProxy(libraryProxy);
      } else {
        libraryProxy = (BookshelfProxy) facade.retrieveProxy("LIBRARY_PROXY");
      }
      if (!facade.hasProxy("ANNOTATION_PROXY")) {
        annotationProxy = new AnnotationProxy("ANNOTATION_PROXY");
        facade.registerProxy(annotationProxy);
      } else {
        annotationProxy = (AnnotationProxy) facade.retrieveProxy("ANNOTATION_PROXY");
      }

      feedsState = feedsProxy.getFeedsState();

      // Only the first registration loads the bookshelf and feed items; later ones keep that
      // bookshelf but reread books, current and pending book.
      if (bookshelf == null) {
        bookshelf = libraryProxy.getCurrentBook();
        feedItems = bookshelf.getFeedItems();
      }

      books = bookshelf.getBooks();

      currentBook = bookshelf.getCurrentBook();
      pendingBook = bookshelf.getPendingBook();
      // Started last, after the state store and bookshelf fields are set.
      feedsProxy.start();


    } catch (Exception ex) {
      // Any exception ends the method with this log line, leaving every later field as it was.
      Log.e("JSLogs", "Something went wrong in Reader");
    }
  }

  @Override
  public void attachActivity(Activity act) {
    this.activity = (FeedsActivity) act;
    // The notification goes out even for a null activity; setting up the data manager and filters
    // needs a real one.
    sendNotification("FEEDS_ACTIVITY_REF", this.activity);
    if (this.activity != null) {
      DataManager.createInstance(this.activity);
      populateFilterTypes();
    }
  }

  @Override
  public void initializeNotifier(String key) {
    this.multitonKey = key;
  }

  @Override
  public void handleNotification(INotification notification) {
    String name = notification.getName();
    if (name.equals("FILTERED_ANNOTATION_LIST")) {
      if (activity != null) {
        activity.refreshList();
      }
    } else if (name.equals("UPDATE_FEEDS_ANNOTATION_LIST")) {
      // With no activity to redraw, the store is flagged stale instead; the same holds for
      // deletions below.
      if (activity != null) {
        Annotation annotation = (Annotation) notification.getBody();
        annotation.dispatch("updateAnnotationFeeds", annotation);
      } else {
        feedsState.setAnnotationsStale(true);
      }
    } else if (name.equals("DELETE_FEEDS_ANNOTATION")) {
      if (activity != null) {
        JSONObject tag = (JSONObject) notification.getBody();
        String annotationId = null;
        try {
          // If the body has no id, the error is printed and null is passed on to removeAnnotation.
          annotationId = tag.getString("id");
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        feedsProxy.removeAnnotation(annotationId);
      } else {
        feedsState.setAnnotationsStale(true);
      }

    } else if (name.equals("groupsUpdated")) {
      // Flagged whether or not an activity is attached.
      feedsState.setGroupsStale(true);
    }
  }

  /**
   * These names must match the branches in a(INotification).
   */
  @Override
  public String[] listNotificationInterests() {
    return new String[]{
        "FILTERED_ANNOTATION_LIST",
        "UPDATE_FEEDS_ANNOTATION_LIST",
        "DELETE_FEEDS_ANNOTATION",
        "groupsUpdated"
    };
  }

  @Override
  public ArrayList<FeedItem> getFeedItems() {
    return feedItems;
  }

  @Override
  public ArrayList<BookReference> getBooks() {
    return books;
  }

  @Override
  public ArrayList<BookReference> getBookshelfBooks() {
    return this.bookshelf.getBookshelfBooks();
  }

  @Override
  public BookReference getCurrentBook() {
    return currentBook;
  }

  /**
   * The proxy is released only if onRegister() got far enough to set it.
   */
  @Override
  public void onRemove() {
    super.onRemove();
    if (feedsProxy != null) {
      feedsProxy.release();
    }

  }

  /**
   * The list is built once, in the order note, weblink, highlight, hyperlink, voice, where
   * highlight and voice depend on resource flags: both on gives five types, both off gives three.
   */
  private void populateFilterTypes() {
    if (this.filterTypes == null) {
      this.filterTypes = new ArrayList<String>();
      this.filterTypes.add("note");
      this.filterTypes.add("weblink");

      Resources res = activity.getResources();
      boolean hasHighlights = res.getBoolean(R.bool.highlights_in_feeds);
      if (hasHighlights) {
        this.filterTypes.add("highlight");
      }

      this.filterTypes.add("hyperlink");

      boolean voiceNoteAnnotation= res.getBoolean(R.bool.voiceNoteAnnotation);
        if (voiceNoteAnnotation) {
            this.filterTypes.add("voice");
        }
    }

    // The list is pushed again on every call, but only once onRegister() has set the proxy.
    if (this.feedsProxy != null) {
      this.feedsProxy.setFilterTypes(this.filterTypes);
    }
  }

  @Override
  public void clearNoteItems() {
    // Empties the list in the shared store, then has the proxy refresh from it; the clear methods
    // below follow the same pattern.
    feedsState.getNoteItems().clear();
    feedsProxy.refresh();
  }

  @Override
  public void clearHighlightItems() {
    feedsState.getHighlightItems().clear();
    feedsProxy.refresh();
  }

  @Override
  public void clearWeblinkItems() {
    feedsState.getWeblinkItems().clear();
    feedsProxy.refresh();
  }

  @Override
  public ArrayList<String> getFilterTypes() {
    return filterTypes;
  }

  @Override
  public FeedsDataStore getFeedsState() {
    return feedsState;
  }

  @Override
  public void refreshFeeds() {
    feedsProxy.refresh();
  }

  @Override
  public void dispatchAnnotationAction(String annotationId, int  action) {

    // Codes 105, 106 and 107 become launch, edit and delete notifications carrying the id; any
    // other code is ignored.
    switch (action) {
      case 105:
        sendNotification("LAUNCH_ANNOTATION_FROM_FEEDS", annotationId);
        break;
      case 106:
        sendNotification("EDIT_ANNOTATION_FROM_FEEDS", annotationId);
        break;
      case 107:
        sendNotification("DELETE_ANNOTATION_FROM_FEEDS", annotationId);
        break;

    }

  }

  @Override
  public void reloadAnnotations() {
    feedsProxy.reloadAnnotations();
  }

  @Override
  public void openLinkAnnotation(Annotation annotation){
    sendNotification("launchLinkAnnotation", annotation);
  }

    @Override
    public boolean isFeedsLoaded(){
        // Needs onRegister() to have set the proxy.
        return feedsProxy.isLoaded();
    }



}
