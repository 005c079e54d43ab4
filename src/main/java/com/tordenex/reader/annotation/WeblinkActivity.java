/*
 * Edits a web link. The base text field holds the address under "url", and a second field, filled
 * from and saved to "label", holds its label. Both fields are disabled in read-only mode.
 */
package com.tordenex.reader.annotation;

import android.widget.EditText;

import co.uk.dynamicreader.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web address linked to the selected text, with its label.
 */
public class WeblinkActivity extends AnnotationEditorActivity {

	private EditText label;

	@Override
	protected String getTitleText() {
		return getString(R.string.ANNOTATION_WEBLINK);
	}

	@Override
	protected String getHint() {
		return getString(R.string.ANNOTATION_WEBLINK_HINT);
	}

	@Override
	protected String textKey() {
		return "url";
	}

	@Override
	protected void addFields() {
		label = new EditText(this);
		label.setId(R.id.annotation_label);
		label.setHint(R.string.ANNOTATION_LABEL_HINT);
		label.setText(data.optString("label"));
		label.setEnabled(!"readOnly".equals(mode));
		form.addView(label);
	}

	@Override
	protected void fill(JSONObject annotation) throws JSONException {
		// An empty label field still writes an empty "label".
		annotation.put("label", label.getText().toString());
	}
}
