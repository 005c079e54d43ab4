/*
 * Mediator contract for the component that drives the reader's web content: loading and reloading
 * URLs, running scripts, text selection and its menu, annotation handling, load state and cleanup.
 */
package com.tordenex.reader;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.json.JSONObject;

public interface ReaderBridge extends IMediator {

	public abstract void dispatchEvent(String key, JSONObject obj, String callback);

	public abstract void handleAnnotation(JSONObject annotation);

	public abstract void setSelectionEnabled(boolean enabled);

	public abstract void reload();

	public abstract void loadUrl(String url);

	public abstract void clearSelection();

	public abstract void runScript(String script);
	
	public abstract String getCurrentUrl();
	
	public abstract void hideMenu();
	
	public abstract boolean isLoaded();
	public abstract void cleanup();

}
