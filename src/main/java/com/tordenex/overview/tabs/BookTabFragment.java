/*
 * Base of the overview tabs. On view creation it reads the current book from the library proxy,
 * builds a message line over a list, and fills the list through refresh. Refresh takes the rows
 * from the subclass's load and keeps them in items. A click maps the row position back to items
 * and hands that row to onItem.
 */
package com.tordenex.overview.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A tab of the overview: a message line over a list of the current book's items.
 */
public abstract class BookTabFragment extends Fragment implements AdapterView.OnItemClickListener {

	protected Book book;
	protected ListView list;
	protected TextView message;
	protected final ArrayList<JSONObject> items = new ArrayList<JSONObject>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The book is fetched anew on every view creation, so load always works on the book that
		// is current at that time.
		book = ((BookshelfProxy) ServiceLocator.getInstance().retrieveProxy("LIBRARY_PROXY")).getCurrentBook();
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(getActivity());
		message.setVisibility(View.GONE);
		list = new ListView(getActivity());
		list.setOnItemClickListener(this);
		layout.addView(message);
		layout.addView(list);
		// refresh runs only after message and list exist, because a subclass's load may already
		// set the message.
		refresh();
		return layout;
	}

	/** Reads the book's items again. */
	public void refresh() {
		items.clear();
		items.addAll(load());
		ArrayList<String> labels = new ArrayList<String>();
		for (JSONObject item : items) {
			// The label is "title", falling back to "label", then to an empty string; e.g. {label:
			// "Ch 1"} shows "Ch 1".
			labels.add(item.optString("title", item.optString("label")));
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
	}

	protected abstract List<JSONObject> load();

	protected abstract void onItem(JSONObject item);

	protected OverviewCallback callback() {
		return (OverviewCallback) getActivity();
	}

	/** The book's status as the overview passed it: "" when the book is usable. */
	protected boolean usable() {
		return getArguments().getString("bookStatus", "").equals("");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions match items because the labels were built in the same order as items.
		onItem(items.get(position));
	}
}
