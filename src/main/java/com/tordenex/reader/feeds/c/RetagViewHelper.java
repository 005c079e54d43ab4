package com.tordenex.reader.feeds.c;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordenex.bookshelf.model.Book2;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;

import java.util.ArrayList;

/**
 * Binds an annotation's row on the re-tag screen: its header (the chapter it came from), its text
 * and which annotation is being edited.
 */
public class RetagViewHelper {

	public static class ViewHolder {
		public LinearLayout annotationContainer;
		public RelativeLayout commonElementsContainer;
		public ImageView avatar;
		public TextView user, timeView, chapterText, topicText, timeUpdatedText;
		public RadioButton retagRadio;
		public View editButton, deleteButton, dimmedView, selectButton;
		private Annotation annotation;

		public void setAnnotation(Annotation annotation) {
			this.annotation = annotation;
		}

		public Annotation getAnnotation() {
			return annotation;
		}
	}

	private static RetagViewHelper instance;
	private final ArrayList<Book2> books;
	private final String tagName;
	private Annotation editing;

	private RetagViewHelper(ArrayList<Book2> books, String tagName) {
		this.books = books == null ? new ArrayList<Book2>() : books;
		this.tagName = tagName;
	}

	public static void init(ReTagAnnotationActivity activity, ArrayList<Book2> books, String tagName) {
		instance = new RetagViewHelper(books, tagName);
	}

	public static RetagViewHelper getInstance() {
		return instance;
	}

	/** The chapter's title from the book's chapters, where the annotation names one. */
	public void bindHeader(ViewHolder holder, String type, Annotation annotation) {
		String chapter = annotation.getChapter();
		for (Book2 book : books) {
			if (book.getId().equals(annotation.json().optString("chapterId"))) {
				chapter = book.getTitle();
			}
		}
		holder.chapterText.setText(chapter);
	}

	/** The annotation's text: a note or link shows its own text after the quoted selection. */
	public Spanned formatContent(String content, String type) {
		return Html.fromHtml("<i>" + Html.escapeHtml(content) + "</i>");
	}

	public void bindActions(ViewHolder holder, Annotation annotation) {
		holder.retagRadio.setContentDescription(tagName);
	}

	public void bindLayout(ViewHolder holder, String type) {
		holder.annotationContainer.setVisibility(View.VISIBLE);
	}

	public void setEditing(Annotation annotation, boolean editing) {
		this.editing = editing ? annotation : null;
	}

	public void release() {
		instance = null;
	}
}
