/*
 * Shows a shared alert dialog with a title, a message whose links can be tapped, and a close image
 * that dismisses it. getInstance lazily creates the one shared object. show rebuilds the Dialog
 * from the custom_alert layout only when it is given a different activity than last time. It then
 * fills in both texts and shows the dialog, and the dialog and its views stay in fields between
 * calls.
 */
package com.taldatra.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.dynamicreader.R;

public class CustomAlertDialog {

	private static CustomAlertDialog instance;
	private TextView messageText,titleText;
	private ImageView closeButton;
	private Dialog dialog;
	private Activity activity;

	public static CustomAlertDialog getInstance(){
		if(instance==null){
			instance = new CustomAlertDialog();
		}
		return instance;
	}

	private void buildDialog(){
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_alert);
		messageText=(TextView) dialog.findViewById(R.id.customText);
		closeButton=(ImageView) dialog.findViewById(R.id.imageView_close);
		titleText=(TextView) dialog.findViewById(R.id.titleText);
		closeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	public void show(Activity activity, String message, String title){
		// The dialog is rebuilt whenever it is shown for a different activity
		if(this.activity!=activity || this.activity==null){
			this.activity=activity;
			buildDialog();
		}
		messageText.setText(message);
		titleText.setText(title);
		
		// LinkMovementMethod makes link spans in the message respond to taps; without it they
		// would show but do nothing.
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
		dialog.show();
	}
}
