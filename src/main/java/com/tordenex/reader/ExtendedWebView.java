/*
 * Replaces every text-selection action mode with one SelectionCallback, which is created lazily
 * and reused, and passes each menu item the callback reports to observers as a named
 * "ANNOTATION_MENU_CLICKED" notification. Observers register through addChangeObserver, and until
 * one does, item selections are dropped. The callback is flagged on configuration changes and is
 * dismissed and released when the view is destroyed.
 */
package com.tordenex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;

import com.taldatra.model.NamedValue;
import com.tordenex.reader.selection.SelectionCallback;

import java.util.Observable;
import java.util.Observer;

public class ExtendedWebView extends WebView {

    private SelectionCallback menuCallback;
    private ChangeNotifier changeNotifier;

    /**
     * The callback supplied by the system is ignored, so the selection menu always comes from the
     * shared SelectionCallback.
     */
    @SuppressLint("NewApi")
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (menuCallback==null) {
            menuCallback = new SelectionCallback(getContext()) {
                @Override
                public void onItemSelected(String options) {
                    notifyEvent("ANNOTATION_MENU_CLICKED", options);
                }
            };
        }
        return super.startActionMode(menuCallback);
    }

    /**
     * Creates the same lazily built callback as startActionMode, so callers can obtain it before
     * any selection has started.
     */
    public ActionMode.Callback getCallback() {
        if (menuCallback==null) {
            menuCallback = new SelectionCallback(getContext()) {
                @Override
                public void onItemSelected(String options) {
                    notifyEvent("ANNOTATION_MENU_CLICKED", options);
                }
            };
        }
        return menuCallback;
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void dismissAnnotationMenu() {
        if (menuCallback!=null) {
            menuCallback.dismiss();
        }
    }

    public void addChangeObserver(Observer observer) {
        if (changeNotifier==null) changeNotifier = new ChangeNotifier();
        changeNotifier.addObserver(observer);
    }

    /**
     * Observable's setChanged and clearChanged are protected, and overriding them as public lets
     * the enclosing view call them.
     */
    class ChangeNotifier extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }

        @Override
        public void clearChanged() {
            super.clearChanged();
        }
    }

    private void notifyEvent(String event, Object data) {
        // No observer was added: nobody to tell
        if (changeNotifier == null) {
            return;
        }
        NamedValue notification = new NamedValue(event, data);
        // Observable only notifies observers while its changed flag is set, so the flag is raised
        // first and cleared afterwards for the next event.
        changeNotifier.setChanged();
        changeNotifier.notifyObservers(notification);
        changeNotifier.clearChanged();
    }


    @Override
    protected void onConfigurationChanged(Configuration config) {
        if (menuCallback!=null) {
            menuCallback.configChanged = true;
        }
        super.onConfigurationChanged(config);
    }

    @Override
    public void destroy() {
        // Clearing the reference makes a later startActionMode or getCallback build a fresh
        // callback instead of reusing a dismissed one.
        if (menuCallback!=null) {
            menuCallback.dismiss();
            menuCallback = null;
        }
        super.destroy();
    }
}
