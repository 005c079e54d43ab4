package com.tordenex.reader.annotation;

import co.uk.dynamicreader.R;

/**
 * A web address linked to the selected text.
 */
public class WeblinkActivity extends AnnotationEditorActivity {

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
}
