/*
 * Base screen for one annotation. onCreate reads the extras, then builds a title, a text field
 * bound to textKey, the subclass's own fields and a row of buttons chosen by mode. Every button
 * calls answer, which writes the result extras and finishes. Subclasses supply the title and hint,
 * may change textKey, and add fields in addFields and write them back in fill.
 */
package com.tordenex.reader.annotation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen of one annotation: it reads "type", "mode" (create, edit, preview, readOnly) and
 * "data", and answers the reader with result code 0, "actionType" (save, delete, preview, Cancel,
 * savePreview) and "data".
 */
public abstract class AnnotationEditorActivity extends Activity {

	public static final int RESULT_ANNOTATION = 0;
	protected String type;
	protected String mode;
	protected JSONObject data;
	protected LinearLayout form;
	protected EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		mode = getIntent().getStringExtra("mode");
		try {
			String json = getIntent().getStringExtra("data");
			// Missing or unparsable data starts the screen from an empty annotation rather than
			// failing.
			data = json == null ? new JSONObject() : new JSONObject(json);
		} catch (JSONException e) {
			data = new JSONObject();
		}
		form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(24, 24, 24, 24);
		TextView title = new TextView(this);
		title.setText(getTitleText());
		form.addView(title);
		text = new EditText(this);
		text.setId(R.id.annotation_text);
		text.setHint(getHint());
		text.setText(data.optString(textKey()));
		form.addView(text);
		// addFields runs after data and form are set, so subclasses can read the one and append to
		// the other.
		addFields();
		boolean readOnly = "readOnly".equals(mode);
		text.setEnabled(!readOnly);
		LinearLayout buttons = new LinearLayout(this);
		// In read-only mode only Cancel is shown. Otherwise Save answers "savePreview" in preview
		// mode and "save" in the other modes, followed by Delete for an existing annotation or
		// Preview when creating.
		if (!readOnly) {
			buttons.addView(button(R.id.annotation_save, R.string.COMMON_SAVE, "preview".equals(mode) ? "savePreview" : "save"));
			if (!"create".equals(mode)) {
				buttons.addView(button(R.id.annotation_delete, R.string.COMMON_DELETE, "delete"));
			} else {
				buttons.addView(button(R.id.annotation_preview, R.string.COMMON_PREVIEW, "preview"));
			}
		}
		buttons.addView(button(R.id.annotation_cancel, R.string.COMMON_CANCEL, "Cancel"));
		form.addView(buttons);
		setContentView(form);
	}

	private Button button(int id, int label, final String action) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer(action);
			}
		});
		return button;
	}

	/** Ends the screen with the action and what it applies to. */
	protected void answer(String action) {
		Intent result = new Intent().putExtra("actionType", action);
		try {
			// Delete sends only the annotation's id as data; Cancel sends no data at all.
			if (action.equals("delete")) {
				result.putExtra("data", data.optString("id"));
			} else if (!action.equals("Cancel")) {
				// type and text are written before fill, so a subclass's fill can overwrite them.
				data.put("type", type);
				data.put(textKey(), text.getText().toString());
				fill(data);
				result.putExtra("data", data.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Every path uses the same result code, so the reader tells outcomes apart only by
		// "actionType".
		setResult(RESULT_ANNOTATION, result);
		finish();
	}

	protected abstract String getTitleText();

	protected abstract String getHint();

	/** The key of the annotation's own text. */
	protected String textKey() {
		return "noteText";
	}

	/** Adds the screen's own fields under the text. */
	protected void addFields() {
	}

	/** Puts the screen's own fields into the annotation. */
	protected void fill(JSONObject annotation) throws JSONException {
	}
}
