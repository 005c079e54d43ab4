/*
 * Plain holder of an action's title, id and icon for QuickActionPopup. The title and icon are read
 * once, when the row is built, while the actionId is read at click time; it is 0 until set.
 */
package com.tordenex.components;

import android.graphics.drawable.Drawable;

/**
 * One action of a QuickActionPopup.
 */
public class ActionItem {

	private String title;
	private int actionId;
	private Drawable icon;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getActionId() {
		return actionId;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}
}
