/*
 * Builds a vertical list of text rows, one per added ActionItem, inside a popup provided by
 * PopupHelper. Tapping a row reports its index and action id to the single listener, then
 * dismisses the popup. show places the popup on screen relative to an anchor view.
 */
package com.tordenex.components;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small popup of actions shown at a point of a view.
 */
public class QuickActionPopup extends PopupHelper {

	public interface OnActionItemClickListener {
		void onItemClick(QuickActionPopup popup, int position, int actionId);
	}

	private final LinearLayout actions;
	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickActionPopup(Context context) {
		super(context);
		actions = new LinearLayout(context);
		actions.setOrientation(LinearLayout.VERTICAL);
		setContentView(actions);
	}

	public void addActionItem(final ActionItem item) {
		// The index is taken before adding, so the first item gets 0, the second 1, matching its
		// place in items.
		final int position = items.size();
		items.add(item);
		TextView view = new TextView(context);
		view.setText(item.getTitle());
		view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		view.setPadding(16, 16, 16, 16);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The actionId is read now, so a change made to the item after adding still
					// counts.
					listener.onItemClick(QuickActionPopup.this, position, item.getActionId());
				}
				// Dismisses even when no listener is set.
				dismiss();
			}
		});
		actions.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/** Shows the actions at the anchor rectangle's top left, within the anchor view. */
	public void show(View anchor, Rect anchorRect) {
		showPopup();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Converts the rectangle from anchor-relative to screen coordinates: an anchor at (100,
		// 200) with a rectangle top-left of (10, 5) shows the popup at (110, 205).
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchorRect.left, location[1] + anchorRect.top);
	}
}
