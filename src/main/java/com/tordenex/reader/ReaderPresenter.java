package com.tordenex.reader;

import com.tordenex.main.ViewLifecycle;

import org.a.a.a.b.d_2;

/**
 * Reader presenter; bindView hands it the view it drives.
 */
public interface ReaderPresenter extends ViewLifecycle {

	public abstract void bindView(d_2 readerView);

}
