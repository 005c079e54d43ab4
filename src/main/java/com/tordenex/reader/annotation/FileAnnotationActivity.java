/*
 * Attaches picked files to the annotation. addFields loads any existing "files" array and adds a
 * picker button. Each picker result appends {name, uri} to that array and redraws the names, and
 * fill writes the array back.
 */
package com.tordenex.reader.annotation;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file attached to the selected text, chosen with the system's picker; the text is its label.
 */
public class FileAnnotationActivity extends AnnotationEditorActivity {

	private static final int PICK_FILE = 1;
	private JSONArray files;
	private TextView chosen;

	@Override
	protected String getTitleText() {
		return getString(R.string.ANNOTATION_FILE);
	}

	@Override
	protected String getHint() {
		return getString(R.string.ANNOTATION_FILE_HINT);
	}

	@Override
	protected String textKey() {
		return "label";
	}

	@Override
	protected void addFields() {
		// A missing "files" array starts empty; an existing one is appended to in place.
		files = data.optJSONArray("files") == null ? new JSONArray() : data.optJSONArray("files");
		chosen = new TextView(this);
		chosen.setId(R.id.file_chosen);
		showFiles();
		Button pick = new Button(this);
		pick.setId(R.id.file_pick);
		pick.setText(R.string.ANNOTATION_CHOOSE_FILE);
		// Read-only mode disables picking, as it does the text field.
		pick.setEnabled(!"readOnly".equals(mode));
		pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE);
			}
		});
		form.addView(chosen);
		form.addView(pick);
	}

	private void showFiles() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < files.length(); i++) {
			// Names are joined one per line and the trailing newline is trimmed; e.g. two files
			// show as two lines.
			names.append(files.optJSONObject(i).optString("name")).append('\n');
		}
		chosen.setText(names.toString().trim());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// A cancelled pick, or one without a uri, changes nothing.
		if (requestCode == PICK_FILE && resultCode == RESULT_OK && result != null && result.getData() != null) {
			Uri uri = result.getData();
			try {
				// The name is the uri's last path segment; picking the same file again adds a
				// second entry.
				files.put(new JSONObject().put("name", uri.getLastPathSegment()).put("uri", uri.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showFiles();
		}
	}

	@Override
	protected void fill(JSONObject annotation) throws JSONException {
		annotation.put("files", files);
	}
}
