/*
 * Lifecycle-aware presenter contract that gets attached to a reader view mediator through
 * bindView.
 */
package com.tordenex.reader;

import com.tordenex.main.ViewLifecycle;

import org.puremvc.java.multicore.interfaces.IMediator;

public interface ReaderPresenter extends ViewLifecycle {

	public abstract void bindView(IMediator readerView);

}
