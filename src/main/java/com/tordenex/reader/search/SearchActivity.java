/*
 * Builds a query box, a search button and a result list. The button runs search with the trimmed
 * text, which rebuilds hits and the list's labels side by side, and tapping a row returns that
 * hit's JSON string and closes. Each chapter's text is read through the reader mediator's settings
 * and stripped of HTML before matching.
 */
package com.tordenex.reader.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import co.uk.dynamicreader.R;

import com.taldatra.util.ReaderSettings;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.reader.controller.ReaderViewMediator;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the open book's text, chapter by chapter, and returns the chosen hit to the reader as
 * result code 3 with its JSON under "data".
 */
public class SearchActivity extends Activity {

	public static final int RESULT_SEARCH = 3;
	/**
	 * One JSON hit per row, in the same order as the labels, so a row's position indexes its hit.
	 */
	private final ArrayList<JSONObject> hits = new ArrayList<JSONObject>();
	private ListView results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText query = new EditText(this);
		query.setId(R.id.search_query);
		query.setHint(R.string.READER_SEARCH_HINT);
		Button go = new Button(this);
		go.setId(R.id.search_go);
		go.setText(R.string.READER_SEARCH);
		results = new ListView(this);
		results.setId(R.id.search_results);
		layout.addView(query);
		layout.addView(go);
		layout.addView(results);
		setContentView(layout);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(query.getText().toString().trim());
			}
		});
		results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_SEARCH, new Intent().putExtra("data", hits.get(position).toString()));
				finish();
			}
		});
	}

	/** Finds the query in each chapter's text, ignoring case; each hit is one result. */
	void search(String term) {
		hits.clear();
		ArrayList<String> labels = new ArrayList<String>();
		Book book = ((BookshelfProxy) ServiceLocator.getInstance().retrieveProxy("LIBRARY_PROXY")).getCurrentBook();
		ReaderViewMediator reader = (ReaderViewMediator) ServiceLocator.getInstance().retrieveMediator("ReaderViewMediator");
		// Without a reader mediator every chapter reads as empty text, so the search finds
		// nothing.
		ReaderSettings settings = reader == null ? null : reader.getSettings();
		String folder = reader == null ? "" : reader.folder();
		for (JSONObject chapter : book.getTocEntries()) {
			String href = chapter.optString("href");
			String text = settings == null ? "" : Html.fromHtml(settings.readEntry(folder + href)).toString();
			// Lowercasing with Locale.ROOT keeps matching independent of the device language; an
			// empty term sets at to -1 and finds nothing. Only the first match in each chapter
			// counts.
			int at = term.isEmpty() ? -1 : text.toLowerCase(Locale.ROOT).indexOf(term.toLowerCase(Locale.ROOT));
			if (at >= 0) {
				// Up to 20 characters either side, clamped to the text: a 4-character match at 5
				// in a 100-character text gives substring(0, 29).
				String excerpt = text.substring(Math.max(0, at - 20), Math.min(text.length(), at + term.length() + 20)).trim();
				try {
					// A chapter without a spines array or first spine throws here and is skipped
					// before either list grows, so hits and labels stay aligned.
					JSONObject spine = chapter.getJSONArray("spines").getJSONObject(0);
					hits.add(new JSONObject().put("searchType", "book").put("href", href).put("spineId", spine.optString("spineId"))
							.put("searchTerm", term).put("text", excerpt));
					labels.add(chapter.optString("title") + ": " + excerpt);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		results.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}
}
