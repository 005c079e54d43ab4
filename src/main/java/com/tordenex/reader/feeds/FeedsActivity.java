/*
 * Lists the open book's filtered annotations and lets the user act on one. On creation it builds a
 * filter button and a list, then sends INITIALIZE_FEEDS_VIEW with itself as the body, and the
 * start command hands back the controller through setFeedsController. refreshList copies the
 * controller's store into shown, which also backs the row taps, and each chosen action goes back
 * to the controller as a code.
 */
package com.tordenex.reader.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import co.uk.dynamicreader.R;

import com.tordenex.main.core.ServiceLocator;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.command.FeedsStartCommand;
import com.tordenex.reader.feeds.view.AnnotationFeedsView;
import com.tordenex.reader.feeds.proxy.FeedsHost;

import java.util.ArrayList;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * The open book's annotation feeds: its annotations as the filters let them through, each with
 * the actions go to, edit, delete and, for a web link, open.
 */
public class FeedsActivity extends Activity implements FeedsHost {

	/**
	 * Action codes: the dialog's item index is added to LAUNCH, so items 0, 1 and 2 give 105, 106
	 * and 107.
	 */
	public static final int LAUNCH = 105, EDIT = 106, DELETE = 107;
	private AnnotationFeedsView controller;
	private ListView list;
	/**
	 * The annotations behind the current rows, in row order, so a tapped position maps to its
	 * annotation; rebuilt on every refreshList.
	 */
	private final ArrayList<Annotation> shown = new ArrayList<Annotation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button filters = new Button(this);
		filters.setId(R.id.feeds_filters);
		filters.setText(R.string.FEEDS_FILTERS);
		filters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launchFromFeeds true makes the filter screen edit this feeds controller's types
				// rather than the re-tag screen's.
				startActivity(new Intent(FeedsActivity.this, FeedsFilterActivity.class).putExtra("launchFromFeeds", true));
			}
		});
		list = new ListView(this);
		list.setId(R.id.feeds_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showActions(shown.get(position));
			}
		});
		layout.addView(filters);
		layout.addView(list);
		setContentView(layout);
		ServiceLocator facade = ServiceLocator.getInstance();
		// The command is registered once per facade; a later opening of the screen reuses it and
		// only sends the notification again.
		if (!facade.hasCommand("INITIALIZE_FEEDS_VIEW")) {
			facade.registerCommand("INITIALIZE_FEEDS_VIEW", new FeedsStartCommand());
		}
		facade.sendNotification("INITIALIZE_FEEDS_VIEW", this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes only once the controller reports its feeds loaded; a resume before that, such
		// as the first one after onCreate, leaves the list as it is.
		if (controller != null && controller.isFeedsLoaded()) {
			controller.refreshFeeds();
		}
	}

	@Override
	public void setFeedsController(IMediator controller) {
		// The start command must pass an AnnotationFeedsView, or this cast fails.
		this.controller = (AnnotationFeedsView) controller;
	}

	@Override
	public void setAnnotationManager(IMediator manager) {
		// The feeds' actions reach the annotations through the reader's mediators.
	}

	/** Shows the feeds' annotations again, once the controller has been handed over. */
	public void refreshList() {
		if (controller == null) {
			return;
		}
		shown.clear();
		shown.addAll(controller.getFeedsState().getAnnotations());
		ArrayList<String> rows = new ArrayList<String>();
		for (Annotation annotation : shown) {
			// Each row shows the type and the first non-empty text of note, label and content; a
			// weblink with no note and label "Docs" becomes "weblink: Docs".
			String text = annotation.getNote();
			text = text.isEmpty() ? annotation.json().optString("label") : text;
			text = text.isEmpty() ? annotation.getContent() : text;
			rows.add(annotation.getType() + ": " + text);
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private void showActions(final Annotation annotation) {
		final boolean link = annotation.getType().equals("weblink");
		String[] actions = getResources().getStringArray(link ? R.array.feeds_link_actions : R.array.feeds_actions);
		new AlertDialog.Builder(this).setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 3 is handled as opening the link; every other index is sent to the
				// controller as a code.
				if (which == 3) {
					controller.openLinkAnnotation(annotation);
				} else {
					controller.dispatchAnnotationAction(annotation.getId(), LAUNCH + which);
					// Delete (index 2) keeps the screen open; launch and edit (indexes 0 and 1)
					// close it.
					if (which != 2) {
						finish();
					}
				}
			}
		}).show();
	}

	@Override
	protected void onDestroy() {
		if (controller != null) {
			// The controller is handed null in place of this screen, so it no longer refers to a
			// destroyed activity.
			controller.attachActivity(null);
		}
		super.onDestroy();
	}
}
