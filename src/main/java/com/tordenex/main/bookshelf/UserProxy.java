/*
 * Manages the signed-in user for a PureMVC core: login, sign-up and password recovery post JSON to
 * the web service on AsyncTasks and report their outcome as notifications. A successful login is
 * normalised and passed to handleLoginData, which compares it with the stored loginData. When the
 * user or model type differs, it wipes local data; otherwise it refreshes the stored record.
 * DataManager then answers through the Observer callback update, which fills UserModel and loads
 * the user image. update unregisters itself on every call, so each method that expects a
 * DataManager reply registers the proxy again just before asking.
 */
package com.tordenex.main.bookshelf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.json.JSONException;
import org.json.JSONObject;

import com.taldatra.dialog.LoadingDialog;
import com.taldatra.model.NamedValue;
import com.taldatra.network.WebServiceClient;
import com.taldatra.util.ImageDownloader;
import com.taldatra.util.ImageLoaderHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tordenex.common.AppConstants;
import com.tordenex.common.BookStorage;
import com.tordenex.common.MessengerHolder;
import com.tordenex.common.SessionManager;
import com.tordenex.download.proxy.DownloadProxy;
import com.tordenex.main.AppConfig;
import com.tordenex.main.SessionState;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.core.ServiceLocator;

public class UserProxy extends Proxy implements Observer, IProxy {
	
	private static String logTag = "UserProxy";
	private UserModel userModel;
	private DataManager sessionManager;
	private ImageDownloader imageDownloader; 
	/**
	 * Last login record accepted from DataManager, compared against each new login to detect a
	 * user switch; null means nothing is stored.
	 */
	private JSONObject loginData = null;
	/**
	 * Set only when a different user replaces one that was already stored, and cleared on the
	 * same-user path.
	 */
	private Boolean userChanged = false;
	/**
	 * Kept so that a new login can cancel one still running.
	 */
	private AsyncTask loginTask;
	/**
	 * When true, the user's own service URL overrides the default one and the model type is
	 * recorded in the login data.
	 */
	private boolean rapplesEnabled = false;
        /**
         * Must also be true, together with rapplesEnabled, before isModelTypeChanged compares
         * anything.
         */
        private Boolean modelTypeCheck = false;

    public void setModelTypeCheck(Boolean modelTypeCheck) {
        this.modelTypeCheck = modelTypeCheck;
    }

    /**
     * Creates the model and fetches the singletons; getUserModel returns null until the proxy is
     * registered.
     */
    @Override
	public void onRegister() {
		super.onRegister();
		userModel = new UserModel();
		sessionManager = DataManager.getInstance();
		imageDownloader = ImageDownloader.getInstance();
	}
	
	@Override
	public void initializeNotifier(String key) {
		multitonKey = key;
	}
	
	public UserModel getUserModel() {
		return userModel;
	}
	
	/**
	 * The proxy registers as an observer before fetching, so update receives LOGIN_DATA_FETCHED or
	 * LOGIN_NO_DATA.
	 */
	public void refreshSession() {
		sessionManager.addObserver(this);
		sessionManager.fetchLoginData();
	}
	
	/**
	 * Builds the login JSON from the user, posts it in the background and handles the reply on the
	 * UI thread, ending with either SUCCESSFUL LOGIN or LOGIN_FAILED.
	 */
	public void login(final UserModel user,final Boolean withOrganizationCode,final Boolean withDeviceInfo) {
		// A cancelled AsyncTask does not run onPostExecute, so only the latest login reports a
		// result.
		if(loginTask!=null && loginTask.getStatus()!=AsyncTask.Status.FINISHED)
		{
			Log.d("logintask", "asynctask canceled");
			loginTask.cancel(true);
		}
		loginTask = new AsyncTask<Void, Void, Void>() {
			JSONObject response = null;
			
			@Override 
			protected Void doInBackground(Void... params) {
				WebServiceClient webServiceClient = new WebServiceClient();
                String serviceURL = user.getServiceUrl();
                if(rapplesEnabled && !serviceURL.equals("")) {
                    ApiUrls.setServiceUrl(serviceURL);
                }

                JSONObject loginObject = null;

                try {
                    loginObject = new JSONObject(user.toLoginJson());
                    // The model type is compared before the field is stripped from the request; a
                    // change empties the access token so the old one is not reused.
                    Boolean isModelChanged = isModelTypeChanged(loginObject,loginData);
                    if(loginObject.has("rapplesModelType")) {
                        loginObject.remove("rapplesModelType");
                    }
                    if (isModelChanged) {
                        SessionManager.getInstance().setAccessToken("");
                    }
                    if(!withOrganizationCode) {
						loginObject.remove("organizationCode");
					}
					else {
						loginObject.put("organizationCode",user.getOrganizationCode()) ;
					}
					if(!withDeviceInfo) {
						loginObject.remove("deviceInfo");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				try {
					String rp = webServiceClient.post(ApiUrls.baseUrl+"/user/login/",loginObject.toString(), null);
					// Keeps only the text from the first opening brace to the last closing brace,
					// so "ok{\"a\":1}\n" parses as {"a":1}. A reply with no braces makes substring
					// throw, which is handled as a failure.
					response = new JSONObject(rp.substring(rp.indexOf("{"), rp.lastIndexOf("}") + 1));
				} catch (Exception e) {
					resetServerUrl();
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
					response = null;				
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(this.response !=null) {
					// A server error dismisses the dialog and forwards the error code and message,
					// skipping the rest.
					if(this.response.has("error")) {
						final String errorCode = this.response.optString("error");
						LoadingDialog.getInstance().dismiss();
						sendNotification("INITIALIZE_EXCEPTION_HANLDER", errorCode, this.response.optString("message"));
						return;						
					}

					// Stores the URL and model type in the response so they are saved and compared
					// on the next login: 1 for an empty (default) URL, 2 for a custom one.
					if (rapplesEnabled) {
						try {
							String serviceURL = user.getServiceUrl();
							this.response.put("altServiceURL", serviceURL);
							if (serviceURL.equals("")) {
								this.response.put("rapplesModelType", 1);;
							} else {
								ApiUrls.setServiceUrl(serviceURL);
								this.response.put("rapplesModelType", 2);;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						ApiUrls.setServiceUrl(ApiUrls.getDefaultServiceUrl());
					}
					normalizeRole(this.response);					
					try {
						// The user's email is added to the response only when debug is off.
						if(!AppConfig.debug){
							this.response.put("email", user.getEmail() );
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// SUCCESSFUL LOGIN follows even when handleLoginData returns early.
					handleLoginData(this.response);	
					sendNotification("SUCCESSFUL LOGIN");					
				}
				else {
					resetServerUrl();
					sendNotification("LOGIN_FAILED", "0");
				}
				LoadingDialog.getInstance().dismiss();
				super.onPostExecute(result);
			}

		};
		
		loginTask.execute(new Void[0]);
	}

	private void resetServerUrl(){
        ApiUrls.setServiceUrl(ApiUrls.getDefaultServiceUrl());
    }

	/**
	 * Adds orgCode to the caller's registration object, which is changed in place, then posts it
	 * and extracts the JSON reply in the same way as login.
	 */
	public void signUp(final JSONObject registration,final String orgCode) {
		
		AsyncTask task = new AsyncTask<Void, Void, Void>() {
			JSONObject response = null;
			
			@Override 
			protected Void doInBackground(Void... params) {
				WebServiceClient webServiceClient = new WebServiceClient();
				try {
					registration.put("orgCode", orgCode);
				} catch (JSONException e) {					
					e.printStackTrace();
				}
				try {
					String rp = webServiceClient.post(ApiUrls.baseUrl+"/user/register/", registration.toString(), null);
					response = new JSONObject(rp.substring(rp.indexOf("{"), rp.lastIndexOf("}") + 1));
				} catch (Exception e) {
					e.printStackTrace();
					response = null;				
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				LoadingDialog ld = LoadingDialog.getInstance(); 

				if (ld!=null)
				{
					ld.dismissSafely();
				}

				// A null response means the request or parse failed; an error key sends the
				// server's code and message and returns early.
				if(this.response !=null) {
					
					if(this.response.has("error")) {
						final String errorCode = this.response.optString("error");
						sendNotification("INITIALIZE_EXCEPTION_HANLDER", errorCode, this.response.optString("message"));
						return;						
					}				
					sendNotification("SIGNUP_SUCCESSFUL");
				}
				else {
					sendNotification("SIGNUP_FAILED");
				}
				LoadingDialog.getInstance().dismiss();
				super.onPostExecute(result);
			}

		};
		task.execute(new Void[0]);
	}
	
	// Maps the role text to its numeric code: teacher 2, student 1, anything else 3.
	public void normalizeRole(JSONObject loginData) {
		try {
			// Lowercasing lets "Teacher" match; if the role key is missing, getString throws and
			// the object is left unchanged.
			final String role = loginData.getString("role").toLowerCase();
			if (role.equals("teacher") || role.equals("2")) {
				loginData.put("role", "2");				
			} else if(role.equals("student") || role.equals("1")) {
				loginData.put("role", "1");				
			} else {
				loginData.put("role", "3");				
			}		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each branch yields an empty string, so update always falls back to the raw role value.
	 */
	public String resolveRole(String role) {
		String resolvedRole = "";
		Log.d("", "inside of chk role ********* role="+role);
		if(role.equalsIgnoreCase("teacher") || role.equals("2")) {
			resolvedRole="";				
		} 
		else if(role.equalsIgnoreCase("student") ||  role.equals("1")) {
			resolvedRole="";				
		} 
		return resolvedRole;
	}

	@Override
	public void update(Observable o, Object data) {
		sessionManager.removeObserver(this);		
		NamedValue namedValue = (NamedValue) data;
		Boolean loggedInStatus = false;
		if(namedValue.title.equals("LOGIN_NO_DATA")) {
			loginData = null;
			userModel.setLoggedIn(loggedInStatus);
			sendNotification("LOGIN_STATE_FETCHED", loggedInStatus);
		}
		else if(namedValue.title.equals("LOGIN_FAILED")) {
			sendNotification("LOGIN_FAILED", namedValue.value);
		}

		else if(namedValue.title.equals("LOGIN_STATE_FETCHED")) {
			userModel.setLoggedIn((Boolean)namedValue.value);
			sendNotification("LOGIN_STATE_FETCHED", namedValue.value);			
		}
		else if(namedValue.title.equals("successLoadingUserImage")) {
			setUserImage((String)namedValue.value);
		}

		else if(namedValue.title.equals("LOGIN_DATA_FETCHED")) {
			Log.d("Deeplinking", "UserProxy-- LoginDataFetched");
			JSONObject loginData = (JSONObject)namedValue.value;
			// Each field falls back to an empty string, or false, when its key is absent.
			try {
				String userId =  loginData.getString("userId");
				// With an empty userId the model is left untouched, but LOGIN_STATE_FETCHED is
				// still sent with false.
				if (!userId.equals("")) {
					this.loginData = loginData;
					String userName = "";
					if(loginData.has("name")) 
						userName = loginData.getString("name");
					userModel.setName(userName);
					userId = "";
					if(loginData.has("userId")) 
						userId = loginData.getString("userId");
					userModel.setUserId(userId);
					ApiUrls.setUserId(userId);
					if(loginData.has("loggedIn"))
						loggedInStatus = loginData.getBoolean("loggedIn");
					userModel.setLoggedIn(loggedInStatus);
					String organizationCode="";
					if(loginData.has("organizationCode"))
						organizationCode = loginData.getString("organizationCode");
					userModel.setOrganizationCode(organizationCode);
					String role = "";
					if(loginData.has("role"))
						role = loginData.getString("role");

					String orgId = loginData.optString("orgId");
					userModel.setOrgId(orgId);

					String userRole = resolveRole(role);
					if(!userRole.equals("")){
						userModel.setRole(userRole);
						SessionState.userRole=userRole;
					}
					else{
						userModel.setRole(role);
						SessionState.userRole=role;
					}

					if(loginData.has("userReference"))
						userModel.setUserReference(loginData.getString("userReference"));

					String email="";
					if(loginData.has("email"))
						email = loginData.getString("email");
					userModel.setEmail(email);
					String imageUrl ="";
					if(loginData.has("imageUrl"))
						imageUrl = loginData.getString("imageUrl");
					userModel.setImageUrl(imageUrl);

					String accessToken = "";
					if(loginData.has("accessToken")) {
                        accessToken = loginData.getString("accessToken");
                    }
					// The token is set even when empty, replacing any earlier one.
					SessionManager.getInstance().setAccessToken(accessToken);

					// The alternate URL is applied only when the feature is on and the URL is
					// non-empty.
					if(loginData.has("altServiceURL") && rapplesEnabled)
					{
						String altServiceURL = loginData.getString("altServiceURL");

						if (!altServiceURL.equals(""))
						{
							ApiUrls.setServiceUrl(altServiceURL);
						}
					}
					if(rapplesEnabled)
                    {
						if(loginData.has("rapplesModelType"))
						{
							int modelType = loginData.getInt("rapplesModelType");
							userModel.setRapplesModelType(modelType);
						}
                    }
				}
				sendNotification("LOGIN_STATE_FETCHED", loggedInStatus);
				loadUserImage();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Decides whether the login belongs to the stored user and model type; the result goes to
	 * DataManager, which reports back through update.
	 */
	public void handleLoginData(JSONObject loginData) {
		if(loginData.has("error") )  {
			// The code is read as an int here, and optInt gives 0 for a non-numeric value.
			final Integer errorCode = Integer.valueOf(loginData.optInt("error"));
			sendNotification("INITIALIZE_EXCEPTION_HANLDER", errorCode, loginData.optString("message"));
			return;			
		}			

		String newhUserId = "";
		String oldUserId = "";
		String accessToken = "";

		// A reply without userId aborts with nothing changed; with no stored login, oldUserId
		// stays "" and the fresh-user path runs.
		try {
			newhUserId = loginData.getString("userId");
			SessionState.userId=newhUserId;
			Log.d("Deeplinking", "previousUSerLoginData---"+(this.loginData != null));
			if(this.loginData !=null) {
				oldUserId = this.loginData.getString("userId");

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Boolean modelChange = isModelTypeChanged(loginData,this.loginData);

		// Same user as before and the same model type: keep the local data
		Boolean success = newhUserId.equals(oldUserId) && oldUserId != "" && newhUserId!="" && !modelChange;
		// Clears image cache, sort, subject filter and download state, signals the messenger, and
		// empties every table before storing the new login.
		if(!success) {
			if(ImageLoaderHelper.getInstance()!=null)
				ImageLoaderHelper.getInstance().clearCache();
			sendNotification("clearBookshelfSort");
			sendNotification("clearSubjectFilter");
			DownloadProxy downloadProxy=(DownloadProxy) ServiceLocator.getInstance().getService("DOWNLOAD_PROXY");
			if(downloadProxy!=null) {
				downloadProxy.reset();

			}
			if(MessengerHolder.getInstance().messenger!=null) {
				Bundle bundle=new Bundle();
				MessengerHolder.getInstance().messenger.send(130,bundle);
			}
			sessionManager.clearAllTables(true);
			if(oldUserId!="")
				userChanged=true;
			// The stored record stays null until DataManager answers with LOGIN_DATA_FETCHED.
			this.loginData = null;
			if (loginData !=null) {
				sessionManager.addObserver(this);					
				try {
					loginData.put("loggedIn", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Removes everything under the storage root except the page database before the
				// new login is saved.
				if(userChanged)
					clearUserImages();				
				sessionManager.handleLoginResponse(loginData);					
			}
		}
		else{
			// The same user keeps the local data; only the cached user image is deleted so it is
			// fetched again, and the login record, token and alternate URL are refreshed.
			try {
				if(loginData.has("accessToken")) {
					accessToken = loginData.getString("accessToken");
				}
				loginData.put("loggedIn", true);
				deleteUserData();
				sessionManager.addObserver(this);
				sessionManager.updateLoginData(loginData);
				SessionManager.getInstance().setAccessToken(accessToken);

				if(loginData.has("altServiceURL"))
				{
					String altServiceURL = loginData.getString("altServiceURL");
					sessionManager.updateAltServiceUrl(altServiceURL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			userChanged=false;
			markLoggedIn();
		}

	}

	/**
	 * Returns true only when both flags are on and both records hold differing rapplesModelType
	 * ints, e.g. stored 1 and new 2. A null stored record or a missing key throws inside and
	 * yields false.
	 */
	private Boolean isModelTypeChanged(JSONObject loginData,JSONObject prevLogin)
	{
		if (rapplesEnabled) {
			if (modelTypeCheck) {
				try {
					int prevOrg = prevLogin.getInt("rapplesModelType");
					int currOrg = loginData.getInt("rapplesModelType");
					if (prevOrg != currOrg) {
						return true;
					} else {
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	private void deleteUserData() {
		BookStorage storage = BookStorage.getInstance();
		String userImagePath = storage.getUserImagePath();		
		File file = new File(userImagePath);
		file.delete();
	}
	
	
	private void clearUserImages() {
		BookStorage storage = BookStorage.getInstance();
		String rootDirectory = storage.getRootDirectory();
		File rootDirectoryFile = new File(rootDirectory);
		deleteRecursively(rootDirectoryFile);
	}

	// Deletes all files below f except the database; directories go only once empty.
	public void deleteRecursively(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				String[] files = f.list();
				for (int i = 0; i < files.length; i++) {
					File fileToDelete = new File(f, files[i]);
					deleteRecursively(fileToDelete);
				}
				// The names are listed before the children are deleted, so a directory is removed
				// only if it was already empty when listed.
				if (files.length == 0) {
					f.delete();
				}
			} else {
				if (!f.getName().equals("OpenPageDatabase.db"))
					f.delete();
			}
		}
	}

	/**
	 * Sets the state, then fires the sync request.
	 */
	public void setLoggedInStatus(Boolean flag) {
		Log.d("Deeplinking","UserProxy - SetUserLoggedInStatus---"+flag);
		setUserStatus(flag);
		syncUser();
	}
	public void markLoggedIn() {
		sessionManager.addObserver(this);		
		sessionManager.setLoggedIn(true);
	}
	/**
	 * Only the false path registers for the DataManager reply; the true path updates the model
	 * directly.
	 */
	public void setUserStatus(Boolean loggedIn) {
		Log.d("Deeplinking","UserProxy - setUserStatus--"+loggedIn);
		if (loggedIn) {
			sessionManager.setLoggedIn(true);
			userModel.setLoggedIn(true);
		} else {
			sessionManager.addObserver(this);		
			sessionManager.setLoggedIn(false);
		}
	}

	public Boolean isUserChanged() {
		return userChanged;
	}
	
	/**
	 * Uses the stored image file if present; otherwise the download result arrives in update as
	 * successLoadingUserImage.
	 */
	public void loadUserImage() {
			String imagePath = BookStorage.getInstance().getUserImagePath();
			File userImage = new File(imagePath);
			if (userImage.exists()) {
				setUserImage(imagePath.toString());
			} else {
				downloadUserImage();
			}
	}
	
	private void downloadUserImage() {
		imageDownloader.addObserver(this);
		String rootDirectory = BookStorage.getInstance().getRootDirectory();
		// forceDownload is passed to the downloader as text.
		String force = AppConstants.forceDownload + "";
		
		String userId = userModel.getUserId();
		imageDownloader.download(userId, rootDirectory, force, "successLoadingUserImage");
	}
	 
	/**
	 * Puts the local path into the model and announces it.
	 */
	private void setUserImage(String imagePath) {
		userModel.setImageUrl(imagePath);
		sendNotification("USER_IMAGE_DOWNLOADED", imagePath);
	}
	
	/**
	 * Fire-and-forget POST to the sync URL; a failure is only printed.
	 */
	private void syncUser() {
		AsyncTask task = new AsyncTask<Void, Void, Void>() {
			@Override 
			protected Void doInBackground(Void... params) {
				WebServiceClient webServiceClient = new WebServiceClient();			
				try {
					webServiceClient.post(ApiUrls.getSyncUrl(), null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
			
		};
		task.execute(new Void[0]);
	}
	
	/**
	 * The raw reply is passed on without brace extraction, and a null reply is reported as
	 * LOGIN_FAILED with "0".
	 */
	public void requestPasswordRecovery(final JSONObject recoveryData) {
		AsyncTask task = new AsyncTask<Void, Void, Void>() {
			String response = null;
			@Override 
			protected Void doInBackground(Void... params) {
				WebServiceClient webServiceClient = new WebServiceClient();			
				try {
					response = webServiceClient.post(ApiUrls.baseUrl+"/user/password/recover", recoveryData.toString(), null);
				} catch (Exception e) {
					e.printStackTrace();
					response = null;				
				}
				return null;				
			}
			
			@Override
			protected void onPostExecute(Void result) {
				LoadingDialog ld = LoadingDialog.getInstance(); 
				if (ld!=null)
				{
					ld.dismissSafely();
				}
				if (response!=null) {
					handlePasswordRecovery(response);
				}
				else {
					sendNotification("LOGIN_FAILED", "0");
				}
				super.onPostExecute(result);
			}			
		};
		task.execute(new Void[0]);
	}

	/**
	 * A reply that cannot be parsed is only printed, and no notification is sent.
	 */
	private void handlePasswordRecovery(String jsonString) {
		JSONObject jo;
		try {
			jo = new JSONObject(jsonString);			
			if(jo.has("error") )  {
				final String errorCode = jo.optString("error");
				sendNotification("INITIALIZE_EXCEPTION_HANLDER", errorCode, jo.optString("message"));
				return;								
			}
			sendNotification("PASSWORD_RECOVERY_SUCCESSFUL");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers with a null proxy name.
	 */
	public UserProxy() {
		super(null);
	}
	public UserProxy(String name) {
		super(name);
	}

	public void setRapplesEnabled(boolean status) {
		rapplesEnabled = status;
	}
}
