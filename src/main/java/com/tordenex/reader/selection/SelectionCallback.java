package com.tordenex.reader.selection;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import co.uk.dynamicreader.R;

/**
 * The text-selection menu of the reader: each item reports its option (highlight, note, weblink,
 * hyperlink, voice, file, reTag to give an orphan annotation this place, done) through onItemSelected.
 */
public abstract class SelectionCallback implements ActionMode.Callback {

	public static final String[] OPTIONS = { "highlight", "note", "weblink", "hyperlink", "voice", "file", "reTag" };

	private final Context context;
	private ActionMode mode;
	public boolean configChanged = false;

	public SelectionCallback(Context context) {
		this.context = context;
	}

	public abstract void onItemSelected(String option);

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		this.mode = mode;
		String[] labels = context.getResources().getStringArray(R.array.selection_options);
		for (int i = 0; i < OPTIONS.length; i++) {
			menu.add(Menu.NONE, i, i, labels[i]);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		onItemSelected(OPTIONS[item.getItemId()]);
		mode.finish();
		return true;
	}

	/** The menu closing without a choice ends the selection. */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		this.mode = null;
		if (!configChanged) {
			onItemSelected("done");
		}
		configChanged = false;
	}

	public void dismiss() {
		if (mode != null) {
			mode.finish();
		}
	}
}
