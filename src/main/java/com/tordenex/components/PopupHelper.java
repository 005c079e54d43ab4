/*
 * Wraps a PopupWindow for subclasses: they supply content through setContentView or
 * setContentViewResource, then call showPopup, which runs the onPrepare hook and sets the
 * background, wrap-content size, touch and focus. showPopup does not display the window; the
 * caller shows it through the protected popupWindow. A touch outside the popup clears the
 * background of the activity's shareRelativeLayout and dismisses the popup.
 */
package com.tordenex.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import co.uk.dynamicreader.R;

public class PopupHelper {
    protected PopupWindow popupWindow;
    protected Context context;
    protected WindowManager windowManager;
    protected Drawable background = null;
    protected View contentView;

    /**
     * context must be an Activity, because clearShareBackground casts it when an outside touch
     * arrives.
     */
    public PopupHelper(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    clearShareBackground();
                    popupWindow.dismiss();
                    // Returning false leaves the event to PopupWindow's own handling after the
                    // dismiss.
                    return false;
                }
                return false;
            }
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private void clearShareBackground() {
        final RelativeLayout mainRelativeLayout = (RelativeLayout) ((Activity) context)
                .findViewById(R.id.shareRelativeLayout);
        if (mainRelativeLayout != null) {
            mainRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    protected void showPopup() {
        // Checked before onPrepare so subclasses can rely on content being present.
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        onPrepare();

        // With no background set, an empty BitmapDrawable is used, so the window always has a
        // background drawable.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setFocusable(true);
    }

    public void setContentView(View root) {
        this.contentView = root;
        popupWindow.setContentView(root);
        popupWindow.setFocusable(true);
    }

    public void setContentViewResource(int resID) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(resID, null));
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Runs at the start of showPopup, before the window is configured, so subclasses can adjust
     * content or set background there.
     */
    protected void onPrepare() {
    }

    protected void onDismiss() {
    }
}
