/*
 * Picks a book and one of its chapters as a link target. addFields parses "booksList" into choices
 * and a title spinner, then preselects the book stored in the annotation. showChapters refills the
 * chapter spinner whenever the book changes. fill copies the chosen book's id and title and the
 * chapter's title and spineId.
 */
package com.tordenex.reader.annotation;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import co.uk.dynamicreader.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link from the selected text to a chapter of a book of the shelf, chosen from "booksList" ([{id, title,
 * chapters: [{title, spineId}]}]); the text is its label.
 */
public class HyperLinkActivity extends AnnotationEditorActivity {

	private Spinner books, chapters;
	/**
	 * Kept in spinner order, so a spinner position indexes it directly.
	 */
	private final ArrayList<JSONObject> choices = new ArrayList<JSONObject>();

	@Override
	protected String getTitleText() {
		return getString(R.string.ANNOTATION_HYPERLINK);
	}

	@Override
	protected String getHint() {
		return getString(R.string.ANNOTATION_LABEL_HINT);
	}

	@Override
	protected String textKey() {
		return "label";
	}

	@Override
	protected void addFields() {
		ArrayList<String> titles = new ArrayList<String>();
		try {
			String list = getIntent().getStringExtra("booksList");
			// A missing list reads as an empty array; a malformed one keeps whatever entries
			// parsed before the error.
			JSONArray array = new JSONArray(list == null ? "[]" : list);
			for (int i = 0; i < array.length(); i++) {
				choices.add(array.getJSONObject(i));
				titles.add(array.getJSONObject(i).optString("title"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		books = new Spinner(this);
		books.setId(R.id.annotation_books);
		books.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles));
		chapters = new Spinner(this);
		chapters.setId(R.id.annotation_chapters);
		// If several books share the stored id, the last of them stays selected.
		for (int i = 0; i < choices.size(); i++) {
			if (choices.get(i).optString("id").equals(data.optString("linkedBookId"))) {
				books.setSelection(i);
			}
		}
		// Filled once now for the preselected book, before the selection listener is attached.
		showChapters();
		books.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showChapters();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		form.addView(books);
		form.addView(chapters);
	}

	/** The chapters of the chosen book. */
	private JSONArray chaptersOfBook() {
		if (choices.isEmpty()) {
			return new JSONArray();
		}
		// Before any selection the position is -1, which is clamped to the first book.
		JSONArray list = choices.get(Math.max(0, books.getSelectedItemPosition())).optJSONArray("chapters");
		return list == null ? new JSONArray() : list;
	}

	private void showChapters() {
		ArrayList<String> titles = new ArrayList<String>();
		JSONArray list = chaptersOfBook();
		for (int i = 0; i < list.length(); i++) {
			titles.add(list.optJSONObject(i).optString("title"));
		}
		chapters.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles));
		// Reselects the stored chapter; when the chosen book does not contain it, the first
		// chapter stays selected.
		for (int i = 0; i < list.length(); i++) {
			if (list.optJSONObject(i).optString("spineId").equals(data.optString("linkedSpineId"))) {
				chapters.setSelection(i);
			}
		}
	}

	@Override
	protected void fill(JSONObject annotation) throws JSONException {
		// With no books to choose from, the link fields already in the annotation are left as they
		// were.
		if (!choices.isEmpty()) {
			JSONObject book = choices.get(Math.max(0, books.getSelectedItemPosition()));
			// A book without chapters gives a null chapter, which is stored as an empty title and
			// spineId.
			JSONObject chapter = chaptersOfBook().optJSONObject(Math.max(0, chapters.getSelectedItemPosition()));
			annotation.put("linkedBookId", book.optString("id"));
			annotation.put("linkedBookTitle", book.optString("title"));
			annotation.put("linkedChapterTitle", chapter == null ? "" : chapter.optString("title"));
			annotation.put("linkedSpineId", chapter == null ? "" : chapter.optString("spineId"));
		}
	}
}
