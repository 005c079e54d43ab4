/*
 * Builds tab indicator views and changes the read button's label and background for
 * ActivityOverview; it holds the activity only to inflate layouts.
 */
package com.tordenex.overview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.uk.dynamicreader.R;

public class OverviewWidgets {

	private Activity activity;

	public OverviewWidgets(Activity activity) {

		this.activity = activity;

	}

	public View createTabIndicator(String tabTitle) {

		LayoutInflater inflater = LayoutInflater.from(activity);

		// The indicator is inflated without a parent; its label uses android.R.id.title, which
		// ActivityOverview later looks up to style and recolour.
		View tabIndicator = inflater.inflate(
				R.layout.apptheme_tab_indicator_holo, null);

		TextView tabLabel = (TextView) tabIndicator
				.findViewById(android.R.id.title);

		tabLabel.setText(tabTitle);
		return tabIndicator;

	}

	/**
	 * The change is posted with runOnUiThread on the activity passed in, so callers on any thread
	 * can use it.
	 */
	public void setButtonLabel(final Button readButton, final Activity activity,
			final String label, final int resId) {

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				readButton.setText(label);
				readButton.setBackgroundResource(resId);

			}
		});

	}

}
