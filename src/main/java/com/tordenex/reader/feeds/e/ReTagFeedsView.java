package com.tordenex.reader.feeds.e;

/**
 * Adds no members. It gives the re-tag mediator its own type in ReTagStartCommand.
 */
public interface ReTagFeedsView extends FeedsView {

}
