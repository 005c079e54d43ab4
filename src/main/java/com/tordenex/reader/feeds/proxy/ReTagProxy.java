/*
 * Reuses FeedsProxy unchanged; getRetagState returns the same store as getFeedsState.
 */
package com.tordenex.reader.feeds.proxy;

import com.tordenex.reader.feeds.model.FeedsDataStore;

/**
 * The re-tag screen's feeds: the same annotations, whose orphans it offers for a new place.
 */
public class ReTagProxy extends FeedsProxy {

	public ReTagProxy(String name, boolean highlightsInFeeds) {
		super(name, highlightsInFeeds);
	}

	public FeedsDataStore getRetagState() {
		return store;
	}
}
