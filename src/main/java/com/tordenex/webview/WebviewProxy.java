/*
 * Serves the web view's JavaScript bridge as a PureMVC proxy registered under WEBVIEW_PROXY. It
 * sends page-requested HTTP calls on a background task and hands each response back through
 * JsBridge with the caller's id, reports connectivity, and builds a user and book profile as JSON.
 * Registration must come first, since onRegister fetches the service locator that setContext uses
 * to reload the user and current book each time an activity opens.
 */
package com.tordenex.webview;

import android.content.Context;
import android.os.AsyncTask;

import com.taldatra.network.WebServiceClient;
import com.taldatra.util.NetworkUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bridge.JsBridge;
import com.tordenex.common.AppConstants;
import com.tordenex.common.SessionManager;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.main.bookshelf.BookshelfProxy;
import com.tordenex.main.bookshelf.UserModel;
import com.tordenex.main.bookshelf.UserProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewProxy extends Proxy implements IProxy, WebviewBridge {
	
	private Context context;
	private BookshelfProxy libraryProxy;
	private UserProxy userProxy;		
	private UserModel user;
	private Book book;
	private ServiceLocator serviceLocator;
	
	/**
	 * Stores the multiton key the facade passes on registration, which Proxy uses to find its
	 * facade.
	 */
	@Override
	public void initializeNotifier(String key) {
		multitonKey = key;
	}
	
	/** Each web view that opens works with the user and the book that the facade's proxies hold then. */
	public void setContext(Context context){
		this.context = context;
		this.libraryProxy = (BookshelfProxy) this.serviceLocator.retrieveProxy("LIBRARY_PROXY");
		this.userProxy = (UserProxy) this.serviceLocator.retrieveProxy("USER_PROXY");
		this.user = this.userProxy.getUserModel();
		this.book = this.libraryProxy.getCurrentBook();
	}
	
	public WebviewProxy(String name) {
		super(name);		
	}
	
	@Override
	public void onRegister() {
		super.onRegister();
		
		this.serviceLocator = ServiceLocator.getInstance();
		this.libraryProxy = (BookshelfProxy) this.serviceLocator.retrieveProxy("LIBRARY_PROXY");
		this.userProxy = (UserProxy) this.serviceLocator.retrieveProxy("USER_PROXY");
		this.user = this.userProxy.getUserModel();
		this.book = this.libraryProxy.getCurrentBook();
	}
	
	/**
	 * The JSON must carry url; method defaults to post. A post form-encodes the data object, so
	 * {"url":u,"data":{"a":1}} posts a=1, and any other method is a GET. Malformed JSON or a
	 * missing url leaves response null and the page gets no reply. Non-null responses are
	 * delivered on the main thread, and only while a bridge instance exists.
	 */
	@Override
	public void sendRequest(final String jobj, final int callbackId){
		
		new AsyncTask<Void, Void, Void>() {
			

			String response = null;
			@Override
			protected Void doInBackground(Void... params) {
				
				WebServiceClient webServices = new WebServiceClient();
				try {
					JSONObject data = new JSONObject(jobj);
					String method = data.has("method") ? data.getString("method") : "post";
					String url = data.getString("url");
					
					if(method.toLowerCase().equals("post")){
						JSONObject postdata = data.getJSONObject("data");							
						
						response = webServices.post(url, toQueryString(postdata), 
											"application/x-www-form-urlencoded; charset=UTF-8");
					}else{
						response = webServices.get(url);
					}
				    
								
				} catch (JSONException e) {
					e.printStackTrace();
				}			
					
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {			    
			    super.onPostExecute(result);
			    if(response != null && JsBridge.getInstance() != null){
			    	JsBridge.getInstance().respondToNative(response, callbackId);
			    }
			}
			
		}.execute();


	}
	
	/**
	 * Form-encodes each key and value in the iterator's order: {"a b":"x&y","n":2} gives
	 * a+b=x%26y&n=2, and an empty object gives an empty string.
	 */
	private String toQueryString(JSONObject data) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		Iterator<?> keys = data.keys();
		
		while(keys.hasNext()){
	        String key = (String)keys.next();
	        String value = "";
			try {
				value = data.get(key).toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
	        if(!first)
	            sb.append('&');

	        try {
	        	sb.append(URLEncoder.encode(key, "UTF-8"));
	        	sb.append('=');
	        	sb.append(URLEncoder.encode(value, "UTF-8"));
	        } catch (UnsupportedEncodingException e) {
	        	e.printStackTrace();
	        }
	        first = false;
	    }
		
		
		
	    return sb.toString();
	}

	@Override
	public Boolean isOnline(){	
		// A network type below 1 counts as offline, the same threshold the activity uses.
		int networkType = NetworkUtils.getNetworkType(context);
		if(networkType<1){
			return false;
		}else{			
			return true;
		}				
	}
	
	@Override
	public String getUserInfoJson(){
		// First name is the first space-separated token and last name only the second, so Ann
		// Marie Lee gives Ann and Marie.
		String fullName = user.getFullName();
		String[] fullNames = fullName.split(" ");
		String firstName = fullNames[0];
		String lastName = fullNames.length > 1 ? fullNames[1] : "";
		
		JSONObject json = new JSONObject();
		// Any failure while filling the object, such as no current book, is logged and the fields
		// added so far are still returned.
		try {
			json.put("userId", user.getUserId());
			json.put(AppConstants.KEY_FULL_NAME, fullName);
			json.put("firstName", firstName);
			json.put("lastName", lastName);
			json.put("email", user.getEmail());
			json.put(AppConstants.KEY_ROLE, user.getRole());
			json.put("bookId", book.getId());
			json.put(AppConstants.KEY_COURSE_NAME, book.getCourseName());
			json.put(AppConstants.KEY_COURSE_ID, "courseIdNotFound");
			json.put("environment", "ReaderMobile");
			json.put("accessToken", SessionManager.getInstance().getAccessToken());
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return json.toString();
	}	
	
}
