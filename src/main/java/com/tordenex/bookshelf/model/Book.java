package com.tordenex.bookshelf.model;

import java.util.Observable;

/**
 * One book of the shelf.
 */
public class Book extends Observable {

	private String tpSubscriptionId;
	private boolean glossaryDefined = false;
	private Boolean requireCustomSelection = null;
	private boolean groupSuppression = false;

	public String getTpSubscriptionId() {
		return tpSubscriptionId;
	}

	public boolean isGlossaryDefined() {
		return glossaryDefined;
	}

	public Boolean getRequireCustomSelection() {
		return requireCustomSelection;
	}

	public boolean isGroupSuppression() {
		return groupSuppression;
	}
}
