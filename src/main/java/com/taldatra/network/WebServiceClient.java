/*
 * Sends HTTP requests through Apache HttpClient and returns each reply body as a string, or as
 * decoded bytes for fetchScreenshot. Every method builds a fresh client and stores
 * SessionManager.getInstance() in the session field. All but fetchScreenshot add fixed platform
 * and app-version headers when the URL contains ApiUrls.apiHost, and an accessToken header when
 * the session holds one. Caller header maps pass through addPostHeaders or addGetHeaders, whose
 * setHeader calls replace earlier headers of the same name. Network failures are caught inside
 * each method and turned into an empty string, null or a session-timeout JSON string.
 */
package com.taldatra.network;

import android.util.Base64;
import android.util.Log;

import com.tordenex.common.SessionManager;
import com.tordenex.main.api.ApiUrls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebServiceClient {

	/**
	 * Reassigned at the start of every request method, so it holds the singleton read by the most
	 * recent call.
	 */
	private SessionManager session;

	/**
	 * Posts param as UTF-8 bytes, using application/json when contentType is null. query starts
	 * empty and the catch blocks leave it so, so an encoding, protocol or I/O failure returns the
	 * same empty string as a reply without a body.
	 */
	public String post(String url,String param,String contentType){

		Log.d("OpenPageLog", "webservicerequest: - "+ url + " |Param: - "+param);
		String query="";
		try {
			session = SessionManager.getInstance();

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Content-Type", contentType==null ? "application/json":contentType);
			// A substring match, so any URL containing the API host gets these headers, and other
			// hosts get only the content type and token.
			if((url.contains(ApiUrls.apiHost))){
				httppost.setHeader("platform", "ar");
				httppost.setHeader("app-version", "1.0.188.2");
			}
			if(session.hasAccessToken())
				httppost.setHeader("accessToken", session.getAccessToken());
			
			// With a null param no entity is set and the POST goes out with no body.
			if(param!=null)
				httppost.setEntity(new ByteArrayEntity(param.getBytes("UTF8")));
			HttpResponse response = httpclient.execute(httppost);
			query = bodyOf(response);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return query;
	}
	
	/**
	 * Like post, but with optional extra headers and an optional timeout in seconds taken from the
	 * first vararg; any later ones are ignored. An IOException, which covers connect and read
	 * timeouts, returns the session-timeout JSON. A ClientProtocolException, though also an
	 * IOException, is caught first and leaves the empty string.
	 */
	public String postWithHeaders(String url,String param,String contentType, Map<String,String> headerParams, int... timeout){

		Log.d("OpenPageLog", "webservicerequest: - "+ url + " |Param: - "+param);
		String query="";
		try {
			session = SessionManager.getInstance();

			HttpParams httpParams = new BasicHttpParams();
			// Example: timeout 15 sets both the connect and socket timeouts to 15000 ms. With no
			// vararg the client's own defaults apply, and the int product overflows for values
			// above 2147483.
			if(timeout != null && timeout.length > 0){
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout[0]*1000);
				HttpConnectionParams.setSoTimeout(httpParams, timeout[0]*1000);
			}
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Content-Type", contentType==null ? "application/json":contentType);
			if((url.contains(ApiUrls.apiHost))){
				httppost.setHeader("platform", "ar");
				httppost.setHeader("app-version", "1.0.188.2");
			}
			if(session.hasAccessToken())
				httppost.setHeader("accessToken", session.getAccessToken());
			
			// Added after platform, app-version and accessToken, so a map entry of the same name
			// replaces any of them.
			if(headerParams != null)
				addPostHeaders(httppost, headerParams);
			
			if(param!=null)
				httppost.setEntity(new ByteArrayEntity(param.getBytes("UTF8")));
			HttpResponse response = httpclient.execute(httppost);
			query = bodyOf(response);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
			query = "{\"error\":\"session timeout\"}";
		}
		return query;
	}
	
	/**
	 * Same steps, timeout handling and failure results as postWithHeaders, but the request line
	 * says DELETE.
	 */
	public String deleteWithBody(String url,String param,String contentType, Map<String,String> headerParams, int... timeout){

		Log.d("OpenPageLog", "webservicerequest: - "+ url + " |Param: - "+param);
		String query="";
		try {
			session = SessionManager.getInstance();

			HttpParams httpParams = new BasicHttpParams();
			if(timeout != null && timeout.length > 0){
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout[0]*1000);
				HttpConnectionParams.setSoTimeout(httpParams, timeout[0]*1000);
			}
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
			// A POST request reporting DELETE as its method, so that a body can be sent
			HttpPost httppost = new HttpPost(url){
				@Override
				public String getMethod() {
					return "DELETE";
				};
			};
			httppost.setHeader("Content-Type", contentType==null ? "application/json":contentType);
			if((url.contains(ApiUrls.apiHost))){
				httppost.setHeader("platform", "ar");
				httppost.setHeader("app-version", "1.0.188.2");
			}
			if(session.hasAccessToken())
				httppost.setHeader("accessToken", session.getAccessToken());
			
			if(headerParams != null)
				addPostHeaders(httppost, headerParams);
			
			if(param!=null)
				httppost.setEntity(new ByteArrayEntity(param.getBytes("UTF8")));
			HttpResponse response = httpclient.execute(httppost);
			query = bodyOf(response);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
			query = "{\"error\":\"session timeout\"}";
		}
		return query;
	}
	
	/** The reply's body; a reply with none, such as 204 No Content, gives the empty string. */
	private String bodyOf(HttpResponse response) throws IOException {
		return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
	}

	/**
	 * Copies each map entry onto the request with setHeader, replacing an earlier header of the
	 * same name; a null map adds nothing.
	 */
	private void addPostHeaders(HttpPost httppost, Map<String,String> headerParams) {
		if(headerParams != null){
			Set<Entry<String,String>> entrySet = headerParams.entrySet();
			for (Entry<String, String> entry : entrySet) {
				httppost.setHeader(entry.getKey(),entry.getValue());
			}

		}
	}
	
	/**
	 * GET counterpart of addPostHeaders, with the same replace-by-name behaviour.
	 */
	private void addGetHeaders(HttpGet httpget, Map<String,String> headerParams) {
		if(headerParams != null){
			Set<Entry<String,String>> entrySet = headerParams.entrySet();
			for (Entry<String, String> entry : entrySet) {
				httpget.setHeader(entry.getKey(),entry.getValue());
			}
		}
	}
	
	/**
	 * Plain DELETE with no body and the client's default timeouts. It still sends a Content-Type
	 * header, and any caught failure returns the empty string.
	 */
	public String delete(String url,String contentType){

		String query="";
		try {
			session = SessionManager.getInstance();

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpDelete httpdelete = new HttpDelete(url);
			httpdelete.setHeader("Content-Type", contentType==null ? "application/json":contentType);
			if((url.contains(ApiUrls.apiHost))){
				httpdelete.setHeader("platform", "ar");
				httpdelete.setHeader("app-version", "1.0.188.2");
			}
			if(session.hasAccessToken())
				httpdelete.setHeader("accessToken", session.getAccessToken());
			HttpResponse response = httpclient.execute(httpdelete);
			query = bodyOf(response);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return query;
	}
	
	/**
	 * GET with fixed 10000 ms connect and socket timeouts. Any exception leaves flow as null, so
	 * callers must handle a null result.
	 */
	public String getWithHeaders(String url,HashMap<String,String> headerParams) 
	{
		 String flow=null;
		 HttpResponse resp;
		 try {
			 session = SessionManager.getInstance();

			 HttpParams httpParameters = new BasicHttpParams();
			 int timeoutConnection = 10000;
			 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			 int timeoutSocket = 10000;
			 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			 HttpClient httpClient = new DefaultHttpClient(httpParameters);
			 HttpGet httpget = new HttpGet(url);

			 if((url.contains(ApiUrls.apiHost))){
				 httpget.setHeader("platform", "ar");
				 httpget.setHeader("app-version", "1.0.188.2");
			 }

			 // Unlike postWithHeaders and getWithTimeout, caller headers go in before accessToken
			 // here, so the session token replaces a same-named map entry.
			 if(headerParams != null)
				 addGetHeaders(httpget, headerParams);

			 if(session.hasAccessToken())
				 httpget.setHeader("accessToken", session.getAccessToken());

			 resp = httpClient.execute(httpget);
			 // HTTP.UTF_8 is the charset used only when the reply does not name one.
			 flow = EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);

		 }catch(Exception e){
			 e.printStackTrace();
		 }

		 return flow;
	}
	
	/**
	 * GET with 10000 ms timeouts and only the standard session headers; any exception returns
	 * null.
	 */
	public String get(String url) 
	{
		 String flow=null;
		 HttpResponse resp;
		 try {
			 session = SessionManager.getInstance();

			 HttpParams httpParameters = new BasicHttpParams();
			 int timeoutConnection = 10000;
			 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			 int timeoutSocket = 10000;
			 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			 HttpClient httpClient = new DefaultHttpClient(httpParameters);

			 HttpGet httpget = new HttpGet(url);
			 if((url.contains(ApiUrls.apiHost))){
				 httpget.setHeader("platform", "ar");
				 httpget.setHeader("app-version", "1.0.188.2");
			 }
			 if(session.hasAccessToken())
				 httpget.setHeader("accessToken", session.getAccessToken());
			 resp = httpClient.execute(httpget);

			 // Without a charset argument the library default applies when the reply names none,
			 // unlike getWithHeaders.
			 flow = EntityUtils.toString(resp.getEntity());

		 }catch(Exception e){
			 e.printStackTrace();
		 }

		 return flow;
	}
	
	/**
	 * Example: timeout 5 gives 5000 ms connect and socket timeouts, and no vararg falls back to
	 * 10000 ms each.
	 */
	public String getWithTimeout(String url, Map<String,String> headers, int... timeout){
		 // Kept as the result when an IOException is swallowed below, so network failures and
		 // timeouts return this JSON while other exceptions return null.
		 String flow="{\"error\":\"session timeout\"}";
		 HttpResponse resp;
		 try {
			 session = SessionManager.getInstance();

			 HttpParams httpParameters = new BasicHttpParams();
			 if(timeout != null && timeout.length > 0){
				 HttpConnectionParams.setConnectionTimeout(httpParameters, timeout[0]*1000);
				 HttpConnectionParams.setSoTimeout(httpParameters, timeout[0]*1000);
			 }
			 else{
				 int timeoutConnection = 10000;
				 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				 int timeoutSocket = 10000;
				 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			 }
			 
			 HttpClient httpClient = new DefaultHttpClient(httpParameters);

			 HttpGet httpget = new HttpGet(url);
			 if((url.contains(ApiUrls.apiHost))){
				 httpget.setHeader("platform", "ar");
				 httpget.setHeader("app-version", "1.0.188.2");
			 }
			 if(session.hasAccessToken())
				 httpget.setHeader("accessToken", session.getAccessToken());
			 
			 // Added after accessToken, so a same-named map entry replaces the token header.
			 if(headers != null)
				 addGetHeaders(httpget, headers);
			 
			 resp = httpClient.execute(httpget);

			 flow = EntityUtils.toString(resp.getEntity());

		 }catch(IOException e){
			 // Network failures return the session timeout response
		 }catch(Exception e){
			 e.printStackTrace();
			 flow = null;
		 }

		 return flow;
	}

	/**
	 * PUT counterpart of post: same headers, UTF-8 body and empty-string result on a caught
	 * failure.
	 */
	public String put(String url,String param,String contentType){
		String query="";
		try {
			session = SessionManager.getInstance();

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPut httppost = new HttpPut(url);
			httppost.setHeader("Content-Type", contentType==null ? "application/json":contentType);
			if((url.contains(ApiUrls.apiHost))){
				httppost.setHeader("platform", "ar");
				httppost.setHeader("app-version", "1.0.188.2");
			}
			if(session.hasAccessToken())
				httppost.setHeader("accessToken", session.getAccessToken());
			if(param!=null)
			httppost.setEntity(new ByteArrayEntity(param.getBytes("UTF8")));
			HttpResponse response = httpclient.execute(httppost);
			query = bodyOf(response);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return query;

	}
	
	/**
	 * Fetches a JSON report with a 10000 ms connect and 30000 ms socket timeout and no session or
	 * platform headers. It then walks the nested objects down to details and decodes its data
	 * field into image bytes. A missing key, a parse error or a network failure prints the trace
	 * and returns null.
	 */
	public byte[] fetchScreenshot(String url) {
		byte[] screenShotArr = null;
		HttpResponse response;
		try {
			session = SessionManager.getInstance();
			
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			
			HttpGet httpget = new HttpGet(url);
			response = httpClient.execute(httpget);
			String resp = EntityUtils.toString(response.getEntity());
			JSONObject jsonObject;
			
			// Each getJSONObject throws a JSONException when its key is absent, which the catch
			// turns into a null result.
			jsonObject = new JSONObject(resp);
			jsonObject = jsonObject.getJSONObject("lighthouseResult");
			jsonObject = jsonObject.getJSONObject("audits");
			jsonObject = jsonObject.getJSONObject("final-screenshot");
			jsonObject = jsonObject.getJSONObject("details");
			// optString yields the empty string when data is absent, which decodes to an empty
			// array rather than null.
			String data = jsonObject.optString("data");
			// Strip the data URI prefix and turn URL-safe Base64 into standard Base64
			data = data.replace("data:image/jpeg;base64,", "").replace("-", "+").replace("_", "/");
			// DEFAULT decoding expects the standard alphabet, which the replacements above
			// produce.
			screenShotArr =  Base64.decode(data, Base64.DEFAULT);
		} catch (Exception e) {
			
			e.printStackTrace();
		}

		return screenShotArr;
	}
}
