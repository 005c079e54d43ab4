/*
 * Implemented by FeedsActivity, which keeps the controller and ignores the annotation manager.
 */
package com.tordenex.reader.feeds.proxy;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * A screen that shows annotation feeds: its start command hands it the controller and the
 * annotation manager.
 */
public interface FeedsHost {

	void setFeedsController(IMediator controller);

	void setAnnotationManager(IMediator manager);
}
