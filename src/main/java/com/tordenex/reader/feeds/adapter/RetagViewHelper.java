/*
 * Holds one helper per re-tag screen as a static instance: init replaces it with one for the given
 * tag name, getInstance returns it, and release clears it, so getInstance is null before init and
 * after release. Rows are bound through a ViewHolder. Of its parts, the helper sets only the
 * radio's content description and the container's visibility, and formatContent builds the row
 * text.
 */
package com.tordenex.reader.feeds.adapter;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;

import java.util.ArrayList;

/**
 * Binds an annotation's row on the re-tag screen: its text, its actions and its layout.
 */
public class RetagViewHelper {

	/**
	 * Views of one row, filled by the adapter that creates it; bindActions and bindLayout expect
	 * retagRadio and annotationContainer to be set.
	 */
	public static class ViewHolder {
		public LinearLayout annotationContainer;
		public RelativeLayout commonElementsContainer;
		public ImageView avatar;
		public TextView user, timeView, chapterText, topicText, timeUpdatedText;
		public RadioButton retagRadio;
		public View editButton, deleteButton, dimmedView, selectButton;

		/** The row's annotation; each part is bound from the adapter's own arguments. */
		public void setAnnotation(Annotation annotation) {
		}
	}

	private static RetagViewHelper instance;
	private final String tagName;

	private RetagViewHelper(String tagName) {
		this.tagName = tagName;
	}

	public static void init(ReTagAnnotationActivity activity, ArrayList<BookReference> books, String tagName) {
		// Only the tag name is kept; each call replaces the previous instance.
		instance = new RetagViewHelper(tagName);
	}

	public static RetagViewHelper getInstance() {
		return instance;
	}

	/** The header: the adapter shows the annotation's chapter and topic itself. */
	public void bindHeader(ViewHolder holder, String type, Annotation annotation) {
	}

	/** The annotation's own text: a note's text, a link's label and address, a highlight's selected text. */
	public Spanned formatContent(Annotation annotation, String type) {
		// A note gives its note, a highlight its content, and any other type its label, with a
		// space and the url added for a weblink only; label "Docs" and url "u" give "Docs u".
		String text = type.equals("note") ? annotation.getNote() : type.equals("highlight") ? annotation.getContent()
				: annotation.json().optString("label") + (type.equals("weblink") ? " " + annotation.json().optString("url") : "");
		// Escaping before fromHtml makes markup in the text show as typed instead of being
		// rendered; trim removes the trailing space left when a weblink has no url.
		return Html.fromHtml(Html.escapeHtml(text.trim()));
	}

	public void bindActions(ViewHolder holder, Annotation annotation) {
		// The radio gets the tag name as its content description, which accessibility services
		// read out.
		holder.retagRadio.setContentDescription(tagName);
	}

	public void bindLayout(ViewHolder holder, String type) {
		holder.annotationContainer.setVisibility(View.VISIBLE);
	}

	/** Which annotation is being edited: the rows show no mark for it. */
	public void setEditing(Annotation annotation, boolean editing) {
	}

	public void release() {
		// Clears the static instance whichever helper it is called on.
		instance = null;
	}
}
