/*
 * Builds the action mode's custom view from OPTIONS and the selection_options labels, matched by
 * index, so the array needs at least seven entries. chosen records a tap so that
 * onDestroyActionMode can tell a choice from a plain close; configChanged, set from outside,
 * suppresses the done report for one close.
 */
package com.tordenex.reader.selection;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import co.uk.dynamicreader.R;

/**
 * The text-selection menu of the reader: each option (highlight, note, weblink, hyperlink, voice,
 * file, reTag to give an orphan annotation this place) is a button of the mode's own view, since the
 * reader clears the mode's menu; a tap reports it through onItemSelected, and the mode closing
 * without a choice reports done.
 */
public abstract class SelectionCallback implements ActionMode.Callback {

	public static final String[] OPTIONS = { "highlight", "note", "weblink", "hyperlink", "voice", "file", "reTag" };

	private final Context context;
	private ActionMode mode;
	private boolean chosen;
	public boolean configChanged = false;

	public SelectionCallback(Context context) {
		this.context = context;
	}

	public abstract void onItemSelected(String option);

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		this.mode = mode;
		// Reset for each new mode, so a choice in an earlier mode doesn't hide this one's close.
		chosen = false;
		String[] labels = context.getResources().getStringArray(R.array.selection_options);
		LinearLayout options = new LinearLayout(context);
		for (int i = 0; i < OPTIONS.length; i++) {
			final String option = OPTIONS[i];
			Button button = new Button(context);
			button.setText(labels[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before dismiss, since finishing the mode calls onDestroyActionMode,
					// which would otherwise also report done.
					chosen = true;
					onItemSelected(option);
					dismiss();
				}
			});
			options.addView(button);
		}
		HorizontalScrollView bar = new HorizontalScrollView(context);
		bar.addView(options);
		mode.setCustomView(bar);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False: the menu is never changed after creation.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	/** The menu closing without a choice ends the selection; after a choice the selection stays for it. */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		this.mode = null;
		if (!configChanged && !chosen) {
			onItemSelected("done");
		}
		// Both flags are reset so the next close is judged on its own.
		configChanged = false;
		chosen = false;
	}

	public void dismiss() {
		// mode is null once the mode is destroyed, so a later dismiss does nothing.
		if (mode != null) {
			mode.finish();
		}
	}
}
