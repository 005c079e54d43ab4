package com.tordenex.reader.feeds.view;

import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.reader.annotation.model.Annotation;

import java.util.ArrayList;

/**
 * The re-tag mediator's own type in ReTagStartCommand, with what the re-tag screen asks of it.
 */
public interface ReTagFeedsView extends FeedsView {

	ArrayList<BookReference> getChapterBooks();

	ArrayList<BookReference> getGroupBooks();

	void selectAnnotation(Annotation annotation);

	void clearChapterBadge();

	void clearAnnotationBadge();

	void clearGroupBadge();
}
