/*
 * Handles the user account for the app: log in, log out, reading server-side settings, creating an
 * account, resetting a password and verifying an account, plus the session state these leave in
 * the default SharedPreferences. Each network method first checks App.isOnline(), builds a request
 * with UriHelper's basic parameters and hands the JSON reply to a typed Response parser before
 * calling the caller's handler. Login, account creation, logout, password reset and verification
 * share the single currentTask field, so starting one cancels any of them still running. Session
 * state is split between preference keys under "settings.user." and the User held by LayarState,
 * which getLoggedInUser refills from the stored JSON when needed.
 */
package com.pelvalia.data.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelvalia.App;
import com.pelvalia.R;
import com.pelvalia.data.Response;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.social.SocialManager;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.UriHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

	/**
	 * Callback for a generic Response.
	 */
	public interface ResponseHandler {
		void handleResponse(Response response);
	}

	/**
	 * Receives the parsed result of requestUserSettings or login, including the -10, -1 and -2
	 * codes built locally.
	 */
	public interface LoginHandler {
		void handleResponse(LoginResponse loginResponse);
	}
	
	public interface LogoutHandler {
		void handleResponse(LogoutResponse logoutResponse);
	}	
	
	public interface UserCreateHandler {
		void handleResponse(UserCreateResponse newUserResponse);
	}
	
	public interface ResetPasswordHandler {
		void handleResponse(ResetPasswordResponse resetPasswordResponse);
	}
	
	public interface VerifyAccountHandler {
		void handleResponse(VerifyAccountResponse verifyAccountResponse);
	}	
	
	/**
	 * Every request in this class is sent to this one HTTPS host on port 443, while the URLs below
	 * carry only the path.
	 */
	private static final HttpHost HTTP_HOST = new HttpHost("dev.service.example", 443, "https");
	private static final String TAG = "layar." + UserManager.class.getSimpleName();
	private static final String LOGIN_URL = "/user/api/login/";
	private static final String LOGOUT_URL = "/user/api/logout/";	
	private static final String CREATE_USER_URL = "/user/api/new/";
	private static final String RESET_PASSWORD_URL = "/user/api/reset_password/";
	private static final String VERIFY_ACCOUNT_URL = "/user/api/verify_account/";
	private static final String GET_USER_SETTINGS_URL = "/api/user/settings/";
	
	private SharedPreferences preferences;
	private Context context;
	/**
	 * The last task started by login, createUser, logout, resetPassword or verifyAccount; each of
	 * them cancels it if it has not finished, so only one of these calls is in flight at a time.
	 */
	private HttpManager.HttpTask currentTask;
	/**
	 * Fetched lazily through getLayerManager, so it is not needed at construction time.
	 */
	private LayerManager layerManager;
	
	/**
	 * The context is used for preferences, toasts and App.initPreferences, so it must stay valid
	 * as long as this object is used.
	 */
	public UserManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns false when there is no login token or no User can be loaded, so the username is
	 * compared only for an active session.
	 */
	public boolean isThisCurrentUser(String username) {
		User user = getLoggedInUser();
		return (isLoggedIn() && user != null) ? user.getUsername().equals(username) : false;
	}

	/**
	 * Refreshes the session from the settings endpoint with force=true and does not touch
	 * currentTask, so it can run alongside a login. The handler gets -10 when offline, -2 if
	 * building the request throws IOException, and -1 on a network error or an unparseable reply.
	 */
	public void requestUserSettings(final LoginHandler handler) {
		if (!App.isOnline()) {
			handler.handleResponse(new LoginResponse(-10));
			return;
		}
		try {
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.path(GET_USER_SETTINGS_URL);
			UriHelper.getInstance().appendBasicParams(uriBuilder);
			uriBuilder.appendQueryParameter("force", Boolean.toString(true));

			HttpGet request = new HttpGet(uriBuilder.build().toString());
			HttpManager.executeRequest(HTTP_HOST, request, new HttpManager.ResponseHandler() {
				@Override
				public void handleResponse(String responseString) {
					LoginResponse response;
					try {
						final JSONObject jsonResponse = new JSONObject(responseString);
						response = LoginResponse.parseSpecific(jsonResponse);
						// All social links are cleared before the response code is checked, so a
						// failed reply leaves none linked and a successful one relinks only the
						// networks listed for the user.
						final SocialManager socialMgr = App.getSocialManager();
						socialMgr.setAllSocialsUnlinked();
						if (response.getResponseCode() == 0) {
							User user = response.getUser();
							// The user object, tokens and username are stored before
							// App.initPreferences and the layer cache resets, so those resets
							// already see the new session.
							setLoggedInUser(user);
							setAccessToken(user.getAccessToken());
							setUsername(user.getUsername());
							setToken(response.getToken());
							setOtherPhone(false);
							final ArrayList<String> socials = user.getSocialNetworks();
							for (String social : socials) {
								socialMgr.setSocialsLinked(social, true);
							}
							// Unlike login, this path does not reload payment providers or update
							// recent layers.
							App.initPreferences(context);
							getLayerManager().resetCache();
							getLayerManager().resetYours();

						} else {
							// clear user related session data
							setToken(null);
							setAccessToken(null);
							setLoggedInUser(null);
						}
						handler.handleResponse(response);
					} catch (JSONException ex) {
						Log.e(TAG, "this shouldn't be happening", ex);
						handler.handleResponse(new LoginResponse(-1));
					}
				}

				@Override
				public void handleException(Exception ex) {
					Log.e(TAG, "There was a problem when getting token...", ex);
					LoginResponse response = new LoginResponse(-1);
					handler.handleResponse(response);
				}
			});
		} catch (IOException ex) {
			handler.handleResponse(new LoginResponse(-2));
		}
	}	
	
	/**
	 * Login with currently set values.
	 */
	public void login(final LoginHandler handler) {
		login(getUsername(), getPassword(), handler, false);
	}	
	
	/**
	 * Posts the credentials as a form and, on success, stores username, password, access token and
	 * login token. A stored access token is sent along when present, so the server can tie the
	 * login to it. The force flag is sent as "true" or "false".
	 */
	public void login(final String username, final String password, final LoginHandler handler, boolean force) {
		try {
			if (!App.isOnline()) {
				handler.handleResponse(new LoginResponse(-10));
				return;
			}
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			UriHelper.getInstance().appendBasicParams(params);
			// add username and password
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("force", Boolean.toString(force)));

            final String accessToken = getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                params.add(new BasicNameValuePair("access_token", accessToken));
            }

			// send login request
			HttpPost post = new HttpPost(LOGIN_URL);
			post.setEntity(new UrlEncodedFormEntity(params));
			// Cancelling with interruption stops the earlier request from delivering its reply
			// after this one.
			if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
				// if a task is already running cancel this one before
				// executing the new one
				currentTask.cancel(true);
			}
			currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {
				@Override
				public void handleResponse(String responseString) throws IOException {
					LoginResponse response;
					try {
						final JSONObject jsonResponse = new JSONObject(responseString);
						response = LoginResponse.parseSpecific(jsonResponse);
						final SocialManager socialMgr = App.getSocialManager();
						// Links are reset before the code check, for the same reason as in
						// requestUserSettings.
						socialMgr.setAllSocialsUnlinked();
						if (response.getResponseCode() == 0) {
							User user = response.getUser();
							setLoggedInUser(user);
							// The username and password passed in are stored, not the ones from
							// the reply, so login(handler) can repeat this login later.
							setUsername(username);
							setPassword(password);
							setAccessToken(user.getAccessToken());
							setToken(response.getToken());
							setOtherPhone(false);
                            ArrayList<String> socials = user.getSocialNetworks();
                            for (String social : socials) {
                                socialMgr.setSocialsLinked(social, true);
                            }
							App.initPreferences(context);
							App.getPaymentManager().reloadProviders();
							getLayerManager().resetCache();
							getLayerManager().resetYours();
							// After a successful login the payment providers and recent layers are
							// refreshed as well, which requestUserSettings does not do.
							getLayerManager().updateRecentLayers();
						} else {
							// clear user related session data
							if (response.getResponseCode() == 42 || response.getResponseCode() == 46) {
								setPassword(null);
								setOtherPhone(true);
							}
							setToken(null);
							setLoggedInUser(null);
							setAccessToken(null);
						}

						// The handler may be null on this path; the reply is still stored in
						// preferences.
						if (handler != null) {
							handler.handleResponse(response);
						}
					} catch (JSONException ex) {
						Log.e(TAG, "this shouldn't be happening", ex);
						if (handler != null) {
							handler.handleResponse(new LoginResponse(-1));
						}
					}
				}

				@Override
				public void handleException(Exception ex) {
					Log.e(TAG, "There was a problem when loging in...", ex);
					LoginResponse response = new LoginResponse(-1);
					// Unlike the paths above, this call uses the handler without a null check.
					handler.handleResponse(response);
				}
			});
			currentTask.execute(post);
		} catch (IOException ex) {
			Log.e(TAG, "There was a problem when login in", ex);
			handler.handleResponse(new LoginResponse(-2));
		}
	}

	/**
	 * Caches the LayerManager on first use so all later calls reuse the same instance.
	 */
	private LayerManager getLayerManager() {
		if (layerManager == null) {
			layerManager = LayerManager.getLayerManager();
		}
		return layerManager;
	}
	
	/**
	 * Same as the five-argument form with keepNotified set to false.
	 */
	public void createUser(String username, String email, String password, UserCreateHandler createUserHandler) {
		createUser(username, email, password, false, createUserHandler);
	}

	/**
	 * Sends the new account as a JSON body, not as form fields like login, with the basic
	 * parameters in the query string instead. Nothing is stored in preferences here; only the
	 * layer cache is reset on code 0, so the caller still has to log in.
	 */
	public void createUser(String username, String email, String password, boolean keepNotified, final UserCreateHandler createUserHandler) {
		try {
			if (!App.isOnline()) {
				createUserHandler.handleResponse(new UserCreateResponse(-10));
				return;
			}
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.path(CREATE_USER_URL);
			UriHelper.getInstance().appendBasicParams(uriBuilder);
			String uri = uriBuilder.build().toString();
			HttpPost post = new HttpPost(uri);
			JSONObject json = new JSONObject();
			json.put("username", username);
			json.put("email", email);
			json.put("password", password);
			json.put("keep_notified", keepNotified);
			StringEntity entity = new StringEntity(json.toString());
			post.setEntity(entity);
			if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
				// if a task is already running cancel this one before
				// executing the new one
				currentTask.cancel(true);
			}
			currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {
				@Override
				public void handleResponse(String responseString) throws IOException {
					try {
						final JSONObject jsonResponse = new JSONObject(responseString);
						UserCreateResponse response = UserCreateResponse.parseSpecific(jsonResponse);
						if (response.getResponseCode() == 0) {
							getLayerManager().resetCache();
						}
						createUserHandler.handleResponse(response);
					} catch (JSONException ex) {
						Log.e(TAG, "this shouldn't be happening", ex);
					}
				}

				@Override
				public void handleException(Exception ex) {
					Log.e(TAG, "error when creating user", ex);
					createUserHandler.handleResponse(new UserCreateResponse(-1));
				}
			});
			currentTask.execute(post);
		} catch (Exception ex) {
			Toast.makeText(context, R.string.error_creating_user, 0).show();
			Log.e(TAG, "There was a problem when creating user...", ex);
		}
	}
	
	/**
	 * Asks the server to end the session and clears local session data only when it answers with
	 * code 0; on any other code or error the local session stays as it was.
	 */
	public void logout(final LogoutHandler logoutHandler) {
		try {
			if (!App.isOnline()) {
				logoutHandler.handleResponse(new LogoutResponse(-10));
				return;
			}			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			UriHelper.getInstance().appendBasicParams(params);
			
			// send logout request to server
			HttpPost post = new HttpPost(LOGOUT_URL);
			post.setEntity(new UrlEncodedFormEntity(params));
			
			if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
				// if a task is already running cancel this one before executing the new one
				currentTask.cancel(true);
			}
			currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {
				@Override
				public void handleResponse(String responseString) throws IOException {
					try {
						final JSONObject jsonResponse = new JSONObject(responseString);
						LogoutResponse response = LogoutResponse.parseSpecific(jsonResponse);
						if (response.getResponseCode() == 0) {
							// clear client side session data
							clientLogout();				
						} 			
						logoutHandler.handleResponse(response);
					} catch (JSONException ex) {
						Log.e(TAG, "this shouldn't be happening", ex);
						logoutHandler.handleResponse(new LogoutResponse(-1));
					}
				}

				@Override
				public void handleException(Exception ex) {
					Log.e(TAG, "There was a problem when loging in...", ex);
					LogoutResponse response = new LogoutResponse(-1);
					logoutHandler.handleResponse(response);
				}
			});
			currentTask.execute(post);
		} catch (IOException ex) {
			Log.e(TAG, "There was a problem when logging out...", ex);
			LogoutResponse response = new LogoutResponse(-2);
			logoutHandler.handleResponse(response);			
		}	 
	}	
	
	/**
	 * Ends the session on this device alone without contacting the server. The password and both
	 * tokens are cleared but the username is kept, so isUserSet becomes false while getUsername
	 * still returns it. The payment and layer refreshes run afterwards so they see the logged-out
	 * state.
	 */
	public void clientLogout() {
		App.getSocialManager().setAllSocialsUnlinked();
		setLoggedInUser(null);
		setPassword(null);
		setToken(null);
		setAccessToken(null);
		App.initPreferences(context);
		App.getPaymentManager().reloadProviders();
		getLayerManager().resetCache();
		getLayerManager().resetYours();
		getLayerManager().updateRecentLayers();	
	}	
	
	/**
	 * Posts the email as a form field; the reply is passed on unchanged and no local state is
	 * modified.
	 */
	public void resetPassword(String email, final ResetPasswordHandler handler) {
		try {
			if (!App.isOnline()) {
				handler.handleResponse(new ResetPasswordResponse(-10));
				return;
			}
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			UriHelper.getInstance().appendBasicParams(params);
			// add email
			params.add(new BasicNameValuePair("email", email));

			// send reset request
			HttpPost post = new HttpPost(RESET_PASSWORD_URL);
			post.setEntity(new UrlEncodedFormEntity(params));
			
			if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
				// if a task is already running cancel this one before executing the new one
				currentTask.cancel(true);
			}
			currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {
				@Override
				public void handleResponse(String responseString) throws IOException {
					try {
						final JSONObject jsonResponse = new JSONObject(responseString);
						ResetPasswordResponse response = ResetPasswordResponse.parseSpecific(jsonResponse);
						handler.handleResponse(response);
					} catch (JSONException ex) {
						Log.e(TAG, "this shouldn't be happening", ex);
					}
				}

				@Override
				public void handleException(Exception ex) {
					Log.e(TAG, "There was a problem when resetting password...", ex);
					ResetPasswordResponse response = new ResetPasswordResponse(-1);
					handler.handleResponse(response);

				}
			});
			currentTask.execute(post);
		} catch (IOException ex) {
			Log.e(TAG, "There was a problem when resetting password...", ex);
			ResetPasswordResponse response = new ResetPasswordResponse(-2);
			handler.handleResponse(response);
		}
	}

	/**
	 * Sends the email of the logged-in User to the verify endpoint. With no User available the
	 * method returns before building any request.
	 */
	public void verifyAccount(final VerifyAccountHandler handler) {
		if (!App.isOnline()) {
			handler.handleResponse(new VerifyAccountResponse(-10));
			return;
		}
		
		User user = getLoggedInUser();
		if (user == null) {
			return;
		}
		
		try {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			UriHelper.getInstance().appendBasicParams(params);
			// add user email to params
			params.add(new BasicNameValuePair("email", user.getEmail()));

			// send verify request
			HttpPost post = new HttpPost(VERIFY_ACCOUNT_URL);
			post.setEntity(new UrlEncodedFormEntity(params));
			
			if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
				// if a task is already running cancel this one before executing the new one
				currentTask.cancel(true);
			}
			currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {
				@Override
				public void handleResponse(String responseString) throws IOException {
					try {
						final JSONObject jsonResponse = new JSONObject(responseString);
						// Uses the generic parse instead of a parseSpecific method like the other
						// replies.
						VerifyAccountResponse response = VerifyAccountResponse.parse(jsonResponse);
						handler.handleResponse(response);
					} catch (JSONException ex) {
						Log.e(TAG, "this shouldn't be happening", ex);
					}
				}

				@Override
				public void handleException(Exception ex) {
					Log.e(TAG, "There was a problem when sending request to verify account...", ex);
					VerifyAccountResponse response = new VerifyAccountResponse(-1);
					handler.handleResponse(response);
				}
			});
			currentTask.execute(post);
		} catch (IOException ex) {
			Log.e(TAG, "There was a problem when sending request to verify account...", ex);
			VerifyAccountResponse response = new VerifyAccountResponse(-2);
			handler.handleResponse(response);
		}
	}	
	
	// This returns true any user has been set by user, no matter if logged in or
	// not
	public boolean isUserSet() {
		return getPreferences().getString("settings.user.username", null) != null
				&& getPreferences().getString("settings.user.password", null) != null;
	}

	// The token is set when the user is actually logged in
	public boolean isLoggedIn() {
		// Only the login token decides this, not the User object or the password.
		return getPreferences().getString("settings.user.logintoken", null) != null;
	}

	/**
	 * Opens the default SharedPreferences once and reuses the same instance for every read and
	 * write below.
	 */
	private SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return preferences;
	}
	
	/**
	 * Returns  the best available name for the user.
	 * first and last name is preferred. Then the email name. Then, last resort, username.
	 */
	public String getRealName() {
		String result = null;
		if (isLoggedIn()) {
			 User user = getLoggedInUser();
			 if (user != null) {
                 final String firstName = user.getFirstName();
                 final String lastName = user.getLastName();
				 final boolean hasFirstName = user.getFirstName() != null;
				 final boolean hasLastName = user.getLastName() != null;				 
				 
				 if (hasFirstName || hasLastName) {
					 //prefer the  name
					 result = hasFirstName ?  firstName + (hasLastName ? " " + lastName : "" ) :  ( hasLastName ?   (" " + lastName) : ( "" ) ) ;
				 }	 else {
					 //second best, use the email
					 result = user.getEmail();
					 if (result == null) {
						 //last resort, use the username
						 result = user.getUsername();
					 }
				}
			 }  else {
                 // With a login token but no loadable User, the stored username is used instead.
                 result = getUsername();
             }
		}
		
		return result;
	}

	
	public String getUsername() {
		return getPreferences().getString("settings.user.username", null);
	}
	
	/**
	 * Get the user's password. WARNING: only use this for logins
	 */
	public String getPassword() {
		return getPreferences().getString("settings.user.password", null);
	}

    public String getAccessToken() {
        return getPreferences().getString("settings.user.accesstoken", null);
    }

	public void setUsername(String username) {
		getPreferences().edit().putString("settings.user.username", username).commit();
	}

	public void setPassword(String password) {
		getPreferences().edit().putString("settings.user.password", password).commit();
	}

    /**
     * An empty or null token removes the key, so getAccessToken returns null and login no longer
     * sends access_token.
     */
    public void setAccessToken(String accessToken) {
        if (TextUtils.isEmpty(accessToken)) {
            getPreferences().edit().remove("settings.user.accesstoken").commit();
        } else {
            getPreferences().edit().putString("settings.user.accesstoken", accessToken).commit();
        }
    }

    public void setEmail(String email) {
        getPreferences().edit().putString("settings.user.email", email).commit();
    }

	public String getToken() {
		return getPreferences().getString("settings.user.logintoken", null);
	}

	public void setToken(String token) {
		// A null token removes the key, as SharedPreferences.Editor.putString does for null, and
		// isLoggedIn then becomes false.
		getPreferences().edit().putString("settings.user.logintoken", token).commit();
	}

	public boolean hasToRemindToLogin() {
		// Defaults to true until the flag has been stored.
		return getPreferences().getBoolean("settings.user.remindtologin", true);
	}

	public void setHasToRemindToLogin(boolean pRemindToLogin) {
		getPreferences().edit().putBoolean("settings.user.remindtologin", pRemindToLogin).commit();
	}

	/**
	 * Updates the in-memory user in LayarState and its JSON copy in preferences; if serialising
	 * fails, the memory copy is still replaced and only the stored copy keeps its old value.
	 */
	private void setLoggedInUser(User user) {
		LayarState.getInstance().setUser(user);
		try {
			getPreferences().edit().putString("settings.user.object", User.asJSON(user)).commit();
		} catch (JSONException ex) {
			Log.e(TAG, "setLoggedInUser", ex);
		}
	}	

	public User getLoggedInUser() {
		// The in-memory user is used first; the stored JSON is read only when that is empty and a
		// login token exists, and the parsed result is cached back in LayarState.
		User u = LayarState.getInstance().getUser();
		if (u == null && isLoggedIn()) {
			try {
				String userString = getPreferences().getString("settings.user.object", null);
				if (userString != null) {
					u = User.parse(new JSONObject(userString));
					LayarState.getInstance().setUser(u);
				}
			} catch (JSONException ex) {
				Log.e(TAG, "getLoggedInUser", ex);
			}
		}
		return u;
	}

	public boolean isAccountVerified() {
		User user = getLoggedInUser();
		// Only a User whose state is ACTIVATED counts; since UserState.parse maps unknown strings
		// to ACTIVATED, those users count as verified too.
		return user != null && UserState.ACTIVATED.equals(user.getState());
	}

	public boolean isDeveloper() {
		User user = getLoggedInUser();
		return user != null && user.isDevSettings();
	}

    public boolean isStaff() {
        User user = getLoggedInUser();
        return user != null && user.isStaffAccount();
    }

	/**
	 * Set to true by login codes 42 and 46 and reset to false by every successful login or
	 * settings refresh.
	 */
	public void setOtherPhone(boolean otherPhone) {
		getPreferences().edit().putBoolean("settings.user.otherphone", otherPhone).commit();
	}
	
	public boolean isOtherPhone() {
		return getPreferences().getBoolean("settings.user.otherphone", false);
	}


	/**
	 * Returns an empty list when not logged in, otherwise one "token" parameter holding the login
	 * token.
	 */
	public ArrayList<NameValuePair> authenticationParameters() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		if (isLoggedIn()) {
			params.add(new BasicNameValuePair("token", getToken()));
		}
		return params;
	}

	/**
	 * False when not logged in or when no User can be loaded.
	 */
	public boolean isConnectedToSocialNetwork(String network) {
		boolean result = false;
		if (isLoggedIn()) {
			User user = getLoggedInUser();
			if (user != null) {
				result = user.getSocialNetworks().contains(network);
			}
		}
		return result;
	}

	/**
	 * Edits the user's network list in place with no duplicates added; the stored JSON copy is
	 * rewritten only by setLoggedInUser, and nothing happens without a login token.
	 */
	public void setConnectedToSocialNetwork(String network, boolean connected) {
		if (isLoggedIn()) {
			User user = getLoggedInUser();
			if (user != null) {
				if (connected == true) {
					if (!isConnectedToSocialNetwork(network)) {
						user.getSocialNetworks().add(network);
					}
				} else { // disconnect
					user.getSocialNetworks().remove(network);
				}

			}
		}
	}



}
