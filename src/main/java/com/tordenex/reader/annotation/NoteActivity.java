/*
 * A plain note: only its title and hint are its own, so the text is saved under the base key
 * "noteText".
 */
package com.tordenex.reader.annotation;

import co.uk.dynamicreader.R;

/**
 * A note on the selected text.
 */
public class NoteActivity extends AnnotationEditorActivity {

	@Override
	protected String getTitleText() {
		return getString(R.string.ANNOTATION_NOTE);
	}

	@Override
	protected String getHint() {
		return getString(R.string.ANNOTATION_NOTE_HINT);
	}
}
