/*
 * Manages one PopupWindow, reused across calls, that shows either a list of annotations, a
 * bookmark action menu or a full-screen bookmark name editor. Each show method inflates a new
 * content view into the same window, sizes the window and then shows it at a position taken from
 * JSON offsets. Clicks are turned into action strings and passed to the AnnotationMenuListener.
 * Because any dismissal calls that listener, setListener must run before a menu is shown. The
 * editor keeps the original title so that save is enabled only for a changed, non-empty name.
 */
package com.tordenex.reader.annotation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.dynamicreader.R;

import com.tordenex.annotation.AnnotationAdapter;
import com.tordenex.main.SessionState;
import com.tordenex.reader.feeds.FeedsActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationMenu implements View.OnClickListener {

	private PopupWindow popupWindow;
	private View anchorView;
	private AnnotationMenuListener listener;
	private Resources resources;
	private Activity activity;
	private LayoutInflater popupWinLayoutInflater;
	private EditText bookmarkInput;
	/**
	 * bookmarkId is filled by showBookmarkMenu and sent with a delete. originalText is filled by
	 * showEditBookmark and must be set before updateSaveButton compares against it.
	 */
	private String bookmarkId, originalText;
	

	public AnnotationMenu(Activity activity, View anchorView) {
		this.activity = activity;
		this.anchorView = anchorView;
		this.resources = activity.getResources();
		createPopup();
	}

	private void createPopup() {
		popupWindow = new PopupWindow(activity);
		popupWindow.setWidth(resources
				.getDimensionPixelSize(R.dimen.annotation_merge_menu_width));
		popupWinLayoutInflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		popupWindow.setHeight(ListView.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		// Dismissal calls the listener, so setListener must run before the popup can be dismissed.
		// The popup stays for the next show.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				notifyDismissed();
			}
		});
		// A transparent background leaves the look to the inflated layout while the window still
		// accepts outside touches.
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		popupWindow.setFocusable(true);
	}

	private void notifyDismissed() {
		listener.dismissMenu();
	}

	/**
	 * Width is changed here only for highlights or the feeds screen. Any other call keeps
	 * whichever width the window last had, for example the annotation_menu_width set by
	 * showBookmarkMenu.
	 */
	public void showAnnotationMenu(ArrayList<JSONObject> annotations, JSONObject offset, float scaleFactor, boolean isCenter, boolean isFromHighlight, int openMode, boolean readOnly){
		
		View popupView = popupWinLayoutInflater.inflate(
				R.layout.annotation_menu_popupwindow, null);
		// The right and bottom paddings both use the contextMenuPaddingRight size.
		popupView.setPadding(0, 0,
				activity.getResources().getDimensionPixelSize(R.dimen.contextMenuPaddingRight),
				activity.getResources().getDimensionPixelSize(R.dimen.contextMenuPaddingRight));
		popupWindow.setContentView(popupView);

		ListView lv = (ListView) popupWindow.getContentView().findViewById(
				R.id.listViewPopupWindow);

		ImageView arrow = (ImageView) popupWindow.getContentView().findViewById(
				R.id.arrow);
		arrow.setVisibility(View.GONE);

		AnnotationAdapter adapter = new AnnotationAdapter(activity,
				R.layout.annotation_menu_item, annotations, openMode, readOnly) {
			@Override
			public void handleClick(View view) {
				String options = (String) view.getTag();
				String clickedOption = options.split("_")[0];
				if (!(clickedOption.equals("delete") || clickedOption.equals("share"))) {
					popupWindow.dismiss();
				}
				dispatchAction(options, view);
			}
			
			@Override
			public void handleAction(String clickedOption, String annotationId, String newColor) {
				popupWindow.dismiss();
				listener.onEdit(clickedOption, annotationId, newColor);

			}
		};
		
		// The full highlight width is used only when sharingMode is "2", the resource flag allows
		// sharing and the menu is not read-only. Otherwise the width shrinks by one colour icon
		// plus the delete margin.
		if (isFromHighlight) {
			if (SessionState.sharingMode.equals("2") && activity.getResources().getBoolean(R.bool.canShareHighlight) && !readOnly) {
				popupWindow.setWidth(resources
						.getDimensionPixelSize(R.dimen.highlight_annotation_width));
			} else {
				popupWindow
					.setWidth(resources.getDimensionPixelSize(R.dimen.highlight_annotation_width)
							- (resources.getDimensionPixelSize(R.dimen.editmode_highlight_coloricon_size) + (resources.getDimensionPixelSize(R.dimen.delete_margin_right))));
			}

		}
		
		// This check comes after the highlight check, so on the feeds screen its width wins. That
		// screen also gets no edit mode and shows the arrow.
		if (activity instanceof FeedsActivity) {
			popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.annotation_menu_width) - resources.getDimensionPixelSize(R.dimen.cut_annotation_menu_width));
			adapter.setEditMode(false);
			arrow.setVisibility(View.VISIBLE);
		}
		lv.setAdapter(adapter);
		showOffsetPopup(offset, scaleFactor, isCenter);
	}

	/**
	 * The offset JSON carries the bookmark "id" and a nested "offset" object with x and y. An
	 * empty title shows the default bookmark name and the "name" prompt instead of "rename".
	 */
	public void showBookmarkMenu(JSONObject offset, float scaleFactor, String title) {
		this.bookmarkId = offset.optString("id");
		popupWindow.setWidth(resources
				.getDimensionPixelSize(R.dimen.annotation_menu_width));

		View view = popupWinLayoutInflater.inflate(R.layout.bookmark_popup, null);
		popupWindow.setContentView(view);
		bindButtons(view);
		showPopupAt(offset.optJSONObject("offset"), scaleFactor);
		TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
		TextView txtBookmarkTitle = (TextView) view.findViewById(R.id.txt_rename_bookmark);
		if (title.length() > 0) {
			txtBookmarkTitle.setText(activity.getString(R.string.READER_RENAME_BOOKMARK));
		} else {
			title = activity.getResources().getString(R.string.COMMON_BOOKMARK);
			txtBookmarkTitle.setText(activity.getString(R.string.READER_NAME_BOOKMARK));
		}
		txtTitle.setText(title);
	}

	/**
	 * Coordinates are scaled before use: x 100 at scale 1.5 becomes 150. If a key is missing, the
	 * exception is printed and the unread coordinates stay 0.
	 */
	private void showPopupAt(JSONObject offset, float scaleFactor) {
		int x = 0, y = 0;
		try {
			x = (int) (offset.getInt("x") * scaleFactor);
			y = (int) (offset.getInt("y") * scaleFactor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * The editor fills the screen. Showing is posted to the anchor's queue so it runs after this
	 * call returns, and the cursor is then placed after the last character of the title.
	 */
	public void showEditBookmark(final String title) {
		originalText = title;
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		
		final View view = popupWinLayoutInflater.inflate(R.layout.edit_bookmark_popup, null);
		popupWindow.setContentView(view);
		popupWindow.setFocusable(true);
		fillBookmarkFields(view, title);
		bindButtons(view);
		
		anchorView.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
				bookmarkInput.setSelection(title.length());
			}
		});
		
		// This runs at once so save starts disabled when the title is unchanged or blank.
		updateSaveButton();
	}

	/**
	 * Controls missing from the inflated layout are skipped, so one binder serves both bookmark
	 * layouts. The watcher attaches to whichever EditText fillBookmarkFields stored last.
	 */
	private void bindButtons(View view) {
		Button saveButton = (Button) view.findViewById(R.id.btn_save);
		if (saveButton != null) {
			saveButton.setOnClickListener(this);
		}
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}
		if (bookmarkInput != null) {
			bookmarkInput.addTextChangedListener(textWatcher);
		}
		RelativeLayout renameBookmarkLayout = (RelativeLayout) view.findViewById(R.id.rename_bookmark_layout);
		if (renameBookmarkLayout != null) {
			renameBookmarkLayout.setOnClickListener(this);
		}
		RelativeLayout deleteBookmarkLayout = (RelativeLayout) view.findViewById(R.id.delete_bookmark_layout);
		if (deleteBookmarkLayout != null) {
			deleteBookmarkLayout.setOnClickListener(this);
		}
	}

	private void fillBookmarkFields(View view, String title) {
		RelativeLayout bookmarkForm = (RelativeLayout) view.findViewById(R.id.edit_bookmark);
		bookmarkForm.setAlpha(0.7f);
		bookmarkInput = (EditText) view.findViewById(R.id.bookmark_txt);
		TextView txtBookmarkTitle = (TextView) view.findViewById(R.id.txt_title);
		if (title.length() > 0) {
			txtBookmarkTitle.setText(activity.getString(R.string.OVERVIEW_RENAME_BOOKMARK));
			bookmarkInput.setText(title);
		} else {
			txtBookmarkTitle.setText(activity.getString(R.string.READER_NAME_BOOKMARK));
			bookmarkInput.setHint(activity.getString(R.string.READER_HINT_EDIT_BOOKMARK));
		}
	}

	private void dispatchAction(String option, View view) {
		String action = option.split("_")[0];
		// The leading "action_" is removed, so "delete_42" gives action "delete" and id "42".
		String annotationId = option.replace(action + "_", "");
		listener.onActionWithView(action, annotationId, view);
	}

	/**
	 * Coordinates off centre are scaled, e.g. x 300 at scale 2 becomes 600. Centred coordinates
	 * stay unscaled and are moved up and left by the fixed offset dimensions.
	 */
	private void showOffsetPopup(JSONObject offset, float scaleFactor,
			boolean isCenter) {
		int x = 0, y = 0;

		try {
			x = offset.getInt("x");
			y = offset.getInt("y");
			if (!isCenter) {				
				x = (int) (x * scaleFactor);
				y = (int) (y * scaleFactor);
			} else {
				x = x-resources.getDimensionPixelSize(R.dimen.offset_value_width);
				y = y-resources.getDimensionPixelSize(R.dimen.offset_value_height);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (popupWindow != null && anchorView != null)
			popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
	}

	public void setListener(AnnotationMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Posting to the UI thread lets this be called from any thread. Dismissal then reaches the
	 * listener's dismissMenu through the dismiss listener.
	 */
	public void dismiss() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (popupWindow != null && popupWindow.isShowing())
					popupWindow.dismiss();
			}
		});

	}
	
	TextWatcher textWatcher = new TextWatcher() {

		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateSaveButton();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	/**
	 * Reads from the current content view and compares trimmed text: with original "Ch 1", input "
	 * Ch 1 " trims to "Ch 1" and keeps save disabled.
	 */
	private void updateSaveButton() {
		View contentView = popupWindow.getContentView();
		EditText txtBookmark = (EditText) contentView.findViewById(R.id.bookmark_txt);
		Button saveButton = (Button) contentView.findViewById(R.id.btn_save);
		String bookmark = txtBookmark.getText().toString().trim();
		if (originalText.equals(bookmark) || bookmark.length() == 0) {
			disableView(saveButton);
		} else {
			enableView(saveButton);
		}
	}
	
    public void disableView(View view) {
        view.setAlpha(0.5f);
        view.setEnabled(false);
    }

    public void enableView(View view){
        view.setAlpha(1f);
        view.setEnabled(true);
    }

	/**
	 * Each handled click ends in dismiss(). The one exception is a save whose trimmed text
	 * contains any of + < > & \ / " ' : ; = or an underscore: it shows a toast and returns with
	 * the editor still open.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			listener.onAction("Cancel", null);
			break;
		case R.id.delete_bookmark_layout:
			listener.onAction("delete", bookmarkId);
			break;
		case R.id.rename_bookmark_layout:
			listener.onAction("edit", null);
			break;
		case R.id.btn_save:
			String bookmark = bookmarkInput.getEditableText().toString().trim();
			if (!bookmark.matches(".*[\\+\\<\\>\\&\\\\\\/\\\"\\'\\:\\;\\=\\_].*")) {
				listener.onAction("save", bookmark);
			} else {
				Toast.makeText(activity, activity.getResources().getString(R.string.READER_INVALID_BOOKMARK_TEXT), Toast.LENGTH_SHORT).show();
				return;
			}
			break;
		default:
			break;
		}
		dismiss();
	}

}
