package com.tordenex.reader.feeds.f;

import org.a.a.a.b.d_2;

/**
 * A screen that shows annotation feeds: its start command hands it the controller and the
 * annotation manager.
 */
public interface FeedsHost {

	void setFeedsController(d_2 controller);

	void setAnnotationManager(d_2 manager);
}
