/*
 * Wraps a ProgressDialog as an app-wide loading indicator tied to one activity. init must run
 * before getInstance or showMessage, because getInstance returns null until then. init replaces
 * the shared instance and keeps the activity in a static field for posting work to the UI thread.
 * showMessage replaces any visible copy with the new title, message and cancelable flag, then
 * start-aligns both texts, and dismissSafely hides the dialog without letting exceptions escape.
 */
package com.taldatra.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;

import com.taldatra.util.ConnectivityHelper;

public class LoadingDialog extends ProgressDialog {

	private static LoadingDialog instance;
	private static Activity activity;
	private TextView messageView,titleView;

	private LoadingDialog(Context context) {
		super(context);
	}

	/**
	 * The context must be an Activity, since any other context fails the cast with a
	 * ClassCastException.
	 */
	public static void init(Context context){
		instance = new LoadingDialog(context);
		activity=(Activity) context;
	}

	public static LoadingDialog getInstance(){
	
		return instance;
	}

	public void showMessage(final String message, final String title,final Boolean setCancelable) {
		// Everything that touches the dialog's views runs on the UI thread, so any thread may call
		// this.
		activity.runOnUiThread(new Runnable() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			public void run() {
				if(LoadingDialog.this.isShowing()){
					LoadingDialog.this.dismiss();
				}
				LoadingDialog.this.setTitle(title);
				LoadingDialog.this.setMessage(message);
				LoadingDialog.this.setCancelable(setCancelable);
				try{
					// A finishing activity cannot host a new window, so the dialog is only
					// updated, not shown.
					if(!activity.isFinishing()){
						LoadingDialog.this.show();
						// Looked up after show(), when the dialog has created its views; either
						// lookup may still return null, hence the checks.
						messageView = (TextView)instance.findViewById(android.R.id.message);
						titleView = (TextView)instance.findViewById(android.R.id.title);
						if(ConnectivityHelper.getInstance().supportsTextAlignment(activity)){
							if(messageView!=null)
								messageView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);

							if(titleView!=null)
								titleView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);

						}else {
							if(messageView!=null)
								messageView.setGravity(Gravity.START);

							if(titleView!=null)
								titleView.setGravity(Gravity.START);
						}
					}
				}catch (Exception e) { e.printStackTrace();}
			}
		});
	}
	
	public void dismissSafely(){
		try {
			if(this.isShowing()){
				this.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
