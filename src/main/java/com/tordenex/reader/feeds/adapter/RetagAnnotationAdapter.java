/*
 * Shows annotations as rows, each with a radio button, so the user can pick exactly one annotation
 * to re-tag. Each row is inflated once, and its child views are cached in a ViewHolder kept in the
 * row's tag. Every getView call then rebinds that holder to the annotation at the position,
 * handing header, content, actions and layout to the RetagViewHelper instance fetched in the
 * constructor. A radio tap records the row in selectedPosition, redraws the list and enables the
 * activity's apply control, which later reads the choice through getSelectedPosition(). Button
 * taps come back to onClick(View), which passes the tagged annotation or path to public hooks with
 * empty bodies here.
 */
package com.tordenex.reader.feeds.adapter;

import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.uk.dynamicreader.R;

import com.taldatra.util.ConnectivityHelper;
import com.tordenex.bookshelf.model.BookReference;
import com.tordenex.main.SessionState;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.ReTagAnnotation.ReTagAnnotationActivity;

import java.util.ArrayList;

public class RetagAnnotationAdapter extends BaseAdapter implements OnClickListener {

	private ArrayList<Annotation> annotations;

	private final ReTagAnnotationActivity activity;

	private ArrayList<BookReference> books;

	private String tagName;

	/**
	 * Minus one means no row is selected: positions start at zero, so no radio is checked until
	 * the first tap.
	 */
	private int selectedPosition = -1;

	private RetagViewHelper mediator;

	public RetagAnnotationAdapter(ReTagAnnotationActivity act, ArrayList<Annotation> annotations, ArrayList<BookReference> books, String tagName) {
		// The helper is initialised with this activity, the books and the tag name before its
		// instance is fetched for the row bindings.
		RetagViewHelper.init(act, books, tagName);
		this.mediator = RetagViewHelper.getInstance();
		this.activity = act;
		this.annotations = annotations;
		this.books = books;
		this.tagName = tagName;

	}

	public Annotation getAnnotation(int position) {
		return this.annotations.get(position);
	}

	@Override
	public int getCount() {
		if (annotations == null) {
			return 0;
		} else {
			return annotations.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return getAnnotation(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RetagViewHelper.ViewHolder holder;
		final Annotation annotation = this.annotations.get(position);
		final String annotationId = annotation.getId();
		final String annotationType = annotation.getType();
		final String annotationChapter = annotation.getChapter();
		final String annotationTopic = annotation.getTopic();
		String timeAgo = ConnectivityHelper.timeAgo(annotation.getTimestamp(), activity);
		// Only a fresh row is inflated and has its children looked up; a recycled row brings its
		// holder back from the tag.
		if (row == null) {
			holder = new RetagViewHelper.ViewHolder();
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(R.layout.adapter_retag_annotation, null);

			holder.annotationContainer = (LinearLayout) row.findViewById(R.id.annotation_container);
			holder.commonElementsContainer = (RelativeLayout) row.findViewById(R.id.common_elements_container);
			holder.avatar = (ImageView) row.findViewById(R.id.img_user);
			holder.user = (TextView) row.findViewById(R.id.user);
			holder.timeView = (TextView) row.findViewById(R.id.txt_time_updated);
			holder.chapterText = (TextView) row.findViewById(R.id.txt_chapter);
			holder.topicText = (TextView) row.findViewById(R.id.txt_topic);
			holder.timeUpdatedText = (TextView) row.findViewById(R.id.txt_time_updated);
			holder.retagRadio = (RadioButton) row.findViewById(R.id.rb_retag_annotation);
      holder.retagRadio.setChecked(false);
			row.setTag(holder);
		} else {
			holder = (RetagViewHelper.ViewHolder) row.getTag();
		}

		holder.setAnnotation(annotation);

		mediator.bindHeader(holder, annotationType, annotation);
		int noteLength = annotation.getNote().length();

		Spanned result = mediator.formatContent(annotation, annotationType);
		bindAvatar(holder);
		// A tap on the avatar goes to the public bindAvatar(Annotation) hook, not to the private
		// overload that set visibility just above.
		holder.avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bindAvatar(annotation);
			}
		});
		mediator.bindActions(holder, annotation);
		holder.user.setText(result);

		mediator.bindLayout(holder, annotationType);

		// An empty result from timeAgo is replaced with the zero-seconds string, so the label is
		// never just the "ago" string on its own.
		if (timeAgo.equals("")) {
			timeAgo = activity.getResources().getString(R.string.FEEDS_0_SECONDS);
		}

		holder.timeUpdatedText.setText(timeAgo + " " + activity.getResources().getString(R.string.COMMON_AGO));

		holder.chapterText.setText(annotationChapter);
		// The topic is hidden first so a recycled row that showed a topic does not keep it; it
		// reappears only for a non-null, non-empty topic.
		holder.topicText.setVisibility(View.GONE);
		if (annotationTopic != null && !annotationTopic.equals("")) {
			holder.topicText.setVisibility(View.VISIBLE);
			holder.topicText.setText(annotationTopic);
		}

		// The annotation is stored as each button's tag and the adapter is the listener, so
		// onClick(View) can read the annotation back from the view.
		if (holder.editButton != null) {
			holder.deleteButton.setTag(annotation);
			holder.editButton.setTag(annotation);
			holder.deleteButton.setOnClickListener(this);
			holder.editButton.setOnClickListener(this);
		}

		if (holder.dimmedView != null) {
			holder.dimmedView.setAlpha(0.5f);
		}

		if (holder.selectButton != null) {
			holder.selectButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onSelect(annotation);
				}
			});
		}

		if (SessionState.shareMode.equals("2")) {
			boolean canShareAnnotation = activity.getResources().getBoolean(R.bool.canShareAnnotation);
		}

    holder.retagRadio.setTag(annotation.getId());


    // A recycled radio keeps its old checked state, so it is cleared and then set from
    // selectedPosition; with selectedPosition 3, only the row at position 3 shows checked.
    holder.retagRadio.setChecked(false);
    holder.retagRadio.setChecked(position == selectedPosition ? true : false);

    // the row position is stored as the view id so the click handler can read it back
    holder.retagRadio.setId(position);

    holder.retagRadio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

        // The id set above is the row position, so this stores the tapped row;
        // notifyDataSetChanged() then redraws the visible rows, which unchecks the previously
        // selected radio.
        selectedPosition = Integer.valueOf(v.getId());
        notifyDataSetChanged();
        activity.setApplyEnabled(true);


			}
		});

		return row;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * When the avatar flag is off, the avatar is hidden and the common elements container gets
	 * wrap-content params with the right-margin dimension on both sides, the top-margin dimension
	 * on top and no bottom margin.
	 */
	private void bindAvatar(RetagViewHelper.ViewHolder holder) {
		boolean showAvatar = activity.getResources().getBoolean(R.bool.showAnnotationAvatar);
		if (showAvatar) {
			if (holder.avatar != null) {
				holder.avatar.setVisibility(View.VISIBLE);
			}
		} else {
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlParams.setMargins((int) activity.getResources().getDimension(R.dimen.common_elements_container_right_margin),
					(int) activity.getResources().getDimension(R.dimen.common_elements_container_top_margin), (int) activity.getResources()
							.getDimension(R.dimen.common_elements_container_right_margin), 0);
			if (holder.avatar != null) {
				holder.avatar.setVisibility(View.GONE);
			}

			if (holder.commonElementsContainer != null) {
				holder.commonElementsContainer.setLayoutParams(rlParams);
			}
		}
	}

	/**
	 * Only the reference is swapped; the caller must call notifyDataSetChanged() for the rows to
	 * change.
	 */
	public void setAnnotations(ArrayList<Annotation> annotationsArray) {
		this.annotations = annotationsArray;
	}

	public void setBooks(ArrayList<BookReference> books) {
		this.books = books;
	}

	/**
	 * This and the following on* methods are hooks with empty bodies, called from the row bindings
	 * and onClick(View).
	 */
	public void onSelect(Annotation annotation) {

	}

	public void onDelete(String annotationId) {

	}

	public void onEdit(Annotation annotation) {

	}

	public void onJumpTo(Annotation annotation) {

	}

	public void onShare(Annotation annotation, View view) {

	}

	@Override
	public void onClick(View v) {
		Annotation tag;
		// Views are told apart by id. The first four ids carry an Annotation tag and the last two
		// a String path; editing is turned on only for edit, and for jump-to it is cleared after
		// the hook runs.
		switch (v.getId()) {
			case R.id.img_delete_annotation:
				tag = (Annotation) v.getTag();
				mediator.setEditing(tag, false);
				onDelete(tag.getId());
				break;
			case R.id.img_edit_annotation:
				tag = (Annotation) v.getTag();
				mediator.setEditing(tag, true);
				onEdit(tag);
				break;

			case R.id.img_jumpto:
				tag = (Annotation) v.getTag();
				onJumpTo(tag);
				mediator.setEditing(tag, false);
				break;

			case R.id.img_share_annotation:
				tag = (Annotation) v.getTag();
				mediator.setEditing(tag, false);
				onShare(tag, v);
				break;

			case R.id.img_voice_download:
				String path = (String) v.getTag();
				onVoiceDownload(path);
				break;

			case R.id.progressBarLayout:
				String voicePath = (String) v.getTag();
				onProgressClick(voicePath);
				break;
		}
	}

	/** A tap on an annotation's avatar. */
	public void bindAvatar(Annotation annotation) {

	}

	public void onProgressClick(String voicePath) {

	}

	public void onVoiceDownload(String path) {

	}

	public void release() {
		mediator.release();
	}

}
