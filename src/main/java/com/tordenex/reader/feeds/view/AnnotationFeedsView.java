/*
 * Extends the feeds view with annotation actions by id and a loaded check.
 */
package com.tordenex.reader.feeds.view;

public interface AnnotationFeedsView extends FeedsView {

  void dispatchAnnotationAction(String id, int action);

  boolean isFeedsLoaded();
}
