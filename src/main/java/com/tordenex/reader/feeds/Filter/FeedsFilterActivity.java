/*
 * Shows one checkbox per known annotation type, ticked where the chosen controller already filters
 * for it. On Done it writes the ticked types back into the list that getFilterTypes returned, asks
 * that controller to refresh and closes. Without the launchFromFeeds extra it acts on the feeds
 * controller.
 */
package com.tordenex.reader.feeds.Filter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import co.uk.dynamicreader.R;

import com.tordenex.main.core.ServiceLocator;
import com.tordenex.reader.feeds.view.FeedsView;

import java.util.ArrayList;

/**
 * The feeds' filter: which annotation types the feeds show. "launchFromFeeds" says whether it
 * filters the feeds screen or the re-tag screen.
 */
public class FeedsFilterActivity extends Activity {

	private static final String[] ALL_TYPES = { "note", "weblink", "highlight", "hyperlink", "voice" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getBooleanExtra("launchFromFeeds", true) ? "FeedsViewMediator" : "ReTagViewMediator";
		// The mediator registered under that name must be a FeedsView, or the cast fails.
		final FeedsView controller = (FeedsView) ServiceLocator.getInstance().retrieveMediator(name);
		final ArrayList<String> types = controller.getFilterTypes();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final ArrayList<CheckBox> boxes = new ArrayList<CheckBox>();
		for (String type : ALL_TYPES) {
			CheckBox box = new CheckBox(this);
			box.setText(type);
			// Types in the list but not in ALL_TYPES get no box, so Done drops them.
			box.setChecked(types.contains(type));
			boxes.add(box);
			layout.addView(box);
		}
		Button done = new Button(this);
		done.setId(R.id.feeds_filter_done);
		done.setText(R.string.COMMON_DONE);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is cleared and refilled in place rather than replaced, so the change
				// lands in the list the controller handed out; each box's text is the type string
				// itself.
				types.clear();
				for (CheckBox box : boxes) {
					if (box.isChecked()) {
						types.add(box.getText().toString());
					}
				}
				controller.refreshFeeds();
				finish();
			}
		});
		layout.addView(done);
		setContentView(layout);
	}
}
