package com.tordenex.reader.annotation;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import co.uk.dynamicreader.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link from the selected text to another book of the shelf, chosen from "booksList".
 */
public class HyperLinkActivity extends AnnotationEditorActivity {

	private Spinner books;
	private final ArrayList<JSONObject> choices = new ArrayList<JSONObject>();

	@Override
	protected String getTitleText() {
		return getString(R.string.ANNOTATION_HYPERLINK);
	}

	@Override
	protected String getHint() {
		return getString(R.string.ANNOTATION_NOTE_HINT);
	}

	@Override
	protected void addFields() {
		ArrayList<String> titles = new ArrayList<String>();
		try {
			String list = getIntent().getStringExtra("booksList");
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
		for (int i = 0; i < choices.size(); i++) {
			if (choices.get(i).optString("id").equals(data.optString("link"))) {
				books.setSelection(i);
			}
		}
		form.addView(books);
	}

	@Override
	protected void fill(JSONObject annotation) throws JSONException {
		if (!choices.isEmpty()) {
			JSONObject book = choices.get(Math.max(0, books.getSelectedItemPosition()));
			annotation.put("link", book.optString("id"));
			annotation.put("linkedBookTitle", book.optString("title"));
		}
	}
}
