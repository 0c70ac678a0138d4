/*
 * Acts as the launch screen: it shows a status message while a chain of background tasks prepares
 * the app, then hands off to another activity and finishes itself. InitMainTask gets the layer
 * manager and preferences, then either logs in with stored credentials or, if the terms flag is
 * unset, fetches the terms text with TermsLoader and opens TermsActivity. After login,
 * startApplication picks a path by the launch Intent: a data URI runs LoadLayerTask to open that
 * layer, and no URI runs CheckUpdateTask to refresh categories and messages before the scan
 * screen. Task results can arrive while the activity is paused, so isRunning and two on-resume
 * flags hold back some hand-offs until onResume.
 */
package com.pelvalia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.data.Response;
import com.pelvalia.data.category.CategoriesResponse;
import com.pelvalia.data.category.CategoryManager;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.data.message.MessageManager;
import com.pelvalia.data.user.LoginResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.localytics.LocalyticsHelper;
import com.pelvalia.ui.SmartDialog;
import com.pelvalia.util.CookieStore;
import com.pelvalia.util.HttpManager;
import com.pelvalia.util.Logger;
import com.pelvalia.util.Profiler;
import com.pelvalia.util.UpdateHelper;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Main extends DestroyInformerHelper {
    
    private static final String TAG = Logger.generateTAG(Main.class);
    
    private static final boolean DEBUG_LAYER_LAUNCH = true;
    
    /**
     * Request code given to startActivityForResult for the login screen and handed back to
     * onActivityResult.
     */
    private static final int SUBACTIVITY_LOGIN = 1;

    private TextView viewMessage;

    /**
     * Dialog currently shown, kept so onDestroy can dismiss it; the upgrade prompt's buttons reset
     * it to null before acting.
     */
    private Dialog mCurrentDialog = null;

    private LayerManager mLayerManager;

    private UserManager mUserManager;

    /**
     * True only between onResume and onPause; checked before starting activities from task
     * callbacks, which can arrive while the activity is in the background.
     */
    private boolean isRunning = false;

    /**
     * Set by LoadLayerTask.start when LayerHelper.checkStatus returns true; the next onResume then
     * opens the scan screen.
     */
    private boolean gotoNextActivityOnResume = false;
    
    /**
     * Set by CheckUpdateTask when the message manager asks to wait; the next onResume clears it
     * and passes responseToProceed on.
     */
    private boolean needToProccedWithResponse = false;

    /**
     * Category response kept from CheckUpdateTask for that later call; null when no category
     * download ran.
     */
    private Response responseToProceed; 
    
    private UpdateHelper mUpdateHelper;

    /**
     * Startup timer, created only when the app has a profiler; it runs from onCreate until the
     * window first gains focus.
     */
    private Profiler.TimeProfile mStartProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waiting);
        viewMessage = (TextView) findViewById(R.id.message);
        App.initPreferences(this, true);
        CookieStore.initialize(this);

        Profiler profiler = App.getProfiler();
        if (profiler != null) {
            // Start counting startup time here
            mStartProfile = profiler.addTimeProfile(TAG);
            mStartProfile.start();
        }


        mUpdateHelper = new UpdateHelper(this);

        MessageManager.getInstance().register(this);

        // Starts the chain: InitMainTask, then login or terms, then one of the two loading tasks.
        new InitMainTask().execute();

    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first focus gain counts, because clearing the field makes later focus changes
        // do nothing.
        if(hasFocus && mStartProfile != null) {
            mStartProfile.stop();
            mStartProfile = null;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        // Each flag is cleared before its action runs, so a later resume does not repeat it.
        if (gotoNextActivityOnResume) {
            gotoNextActivityOnResume = false;
            startNextActivity();
        }
        if(needToProccedWithResponse) {
            needToProccedWithResponse = false;
            proccedWithResponse(responseToProceed);
        }
    }

    @Override
    protected void onPause() {
        isRunning = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed so it does nothing on this screen; every other key gets the
        // default handling.
        return keyCode == KeyEvent.KEYCODE_SEARCH ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * With a saved user, logs in with the stored credentials and lets loginHandler pick the next
     * step; with none, the app starts at once without logging in.
     */
    private void login() {
        if (getUserManager().isUserSet()) {
            updateMessageText(R.string.status_logging_in);
            // login with stored credentials
            getUserManager().login(loginHandler());
        }
        else {
            startApplication();
        }
    }

    /**
     * Opens the login screen; onActivityResult continues with startApplication whatever the
     * result.
     */
    private void manualLogin() {    
        startActivityForResult(new Intent(this, UserLoginActivity.class), SUBACTIVITY_LOGIN);
    }

    /**
     * Chooses the loading path from the launch Intent: a data URI is opened as a layer by
     * LoadLayerTask, and no URI runs CheckUpdateTask. The analytics session is opened with a
     * different last argument on each path.
     */
    private void startApplication() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            LocalyticsHelper.openSession(this, "1", "0");           
            new LoadLayerTask().execute(data);
        }
        else {
            LocalyticsHelper.openSession(this, "1", "1");           
            new CheckUpdateTask().execute();
        }
      }
    
    /**
     * Maps the login response code to the next step and ignores it once the activity is finishing:
     * 0 and any unlisted code start the app, 41 and 42 open the manual login screen, 44 only shows
     * a toast, and 911 shows a dialog whose button starts the app.
     */
    private UserManager.LoginHandler loginHandler() {        
        return new UserManager.LoginHandler() {
            @Override
            public void handleResponse(LoginResponse response) {
                if (!isFinishing()) {
                    switch (response.getResponseCode()) {
                        case 0:
                            startApplication();
                            break;
                        case 41:
                            manualLogin();
                            break;
                        case 42:
                            manualLogin();
                            break;
                        case 44:
                            Toast.makeText(Main.this, R.string.account_suspended, Toast.LENGTH_LONG).show();
                            break;
                        case 911:
                            ActivityHelper.showDialog(Main.this, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startApplication();
                                }
                            });
                            break;
                        default:
                            startApplication();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Every request code, the login one included, continues with startApplication; finishActivity
     * first closes a sub-activity started with that code if it is still open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        finishActivity(requestCode);

        switch (requestCode) {
            case SUBACTIVITY_LOGIN:
                startApplication();
                break;
            default:
                startApplication();
                break;
        }

    }

    /**
     * Opens the scan screen and finishes this one, so going back does not return to the loading
     * screen.
     */
    private void startNextActivity() {
      
        Intent i = new Intent(this, ScanActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Opens the details for the current layer only while running; this activity finishes either
     * way.
     */
    private void startLayerDetails() {
        Intent intent = new Intent(this, LayerInfoActivity.class);
        intent.putExtra("useCurrentLayer", true);

        if (isRunning) {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Posts the change to the UI thread, so background tasks and the login callback can call it
     * from any thread.
     */
    public void updateMessageText(final int resId) {
        runOnUiThread(new Runnable() {
            public void run() {
                viewMessage.setText(resId);
                viewMessage.invalidate();
            }
        });
    }

    public void updateMessageText(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                viewMessage.setText(text);
                viewMessage.invalidate();
            }
        });
    }

    /**
     * Creates the user manager on first use and reuses it afterwards.
     */
    private UserManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = new UserManager(this);
        }
        return mUserManager;
    }

    /**
     * Opens the layer named by a launch URI: in the background it checks for an app update when
     * one is due and fetches the layer; on the UI thread it makes the layer current, may force a
     * POI update, and offers the upgrade before launching.
     */
    private class LoadLayerTask extends AsyncTask<Uri, Void, LayerManager.LayerResponse> {
        Uri uri;

        String layername;

        /**
         * Set in the background only when the update helper says a check is due; a non-null value
         * makes onPostExecute show the upgrade dialog first.
         */
        UpdateHelper.Version newVersion = null;
        
        @Override
        protected void onPreExecute() {
            updateMessageText(R.string.gallery_loading);
        }

        @Override
        protected LayerManager.LayerResponse doInBackground(Uri... params) {
            if (mUpdateHelper.shouldCheck()) {
                newVersion = mUpdateHelper.checkUpdate();
            }
            uri = params[0];

            try
            {
                // For the two custom schemes the layer name is the URI authority, and a URI with
                // an empty or missing action gets action=refresh appended, so onPostExecute forces
                // a refresh.
                String scheme = uri.getScheme();
                if (scheme.equals("layar") || scheme.equals("layarshare")) {                
                    layername = uri.getAuthority();
                    if(TextUtils.isEmpty(uri.getQueryParameter("action"))) {
                        Uri.Builder uriBuilder = uri.buildUpon();
                        uriBuilder.appendQueryParameter("action", "refresh");
                        uri = uriBuilder.build();
                    }
                }
                else {
                    // Any other scheme takes the path with /open/ removed; for example,
                    // /open/mylayer/ becomes mylayer/, and the next line turns it into mylayer.
                    layername = uri.getPath().replaceAll("/open/", "");
                }   
                layername = layername.replaceAll("/", "");
            }
            catch (Exception e)
            {
                // Any exception here, such as from a null scheme, authority or path, ends the task
                // with null, which onPostExecute treats as no content.
                Log.e(TAG, "error while parsing uri");
                return null;
            }
            
            // mLayerManager is set by InitMainTask, whose onPostExecute is what leads to this
            // task, so it is in place by now.
            return mLayerManager.getLayer(layername);
        }

        @Override
        protected void onPostExecute(final LayerManager.LayerResponse result) {
            super.onPostExecute(result);

            // A null result and a response without a layer both show the no-content message and go
            // to the scan screen.
            if (result == null) {
                updateMessageText(R.string.details_no_content);
                startNextActivity();
            }
            else {
                final Layer20 layer = result.layer;
                if (layer == null)
                {
                    updateMessageText(R.string.details_no_content);
                    startNextActivity();
                }
                else
                {
                    updateMessageText(R.string.main_ready);
                    mLayerManager.layerHandler.setCurrentLayer(layer, true, uri);

                    // The action picks the update: refresh passes true and update passes false to
                    // forcePOIUpdate, both with the whole query string; any other value, or none,
                    // forces nothing.
                    String action = uri.getQueryParameter("action");
                    if (action != null && action.equals("refresh"))
                        mLayerManager.layerHandler.forcePOIUpdate(true, uri.getQuery());
                    else if (action != null && action.equals("update"))
                        mLayerManager.layerHandler.forcePOIUpdate(false,uri.getQuery());

                    // With an update found, the dialog decides: the positive button opens the
                    // version's target URL and finishes, and the negative one launches the layer
                    // as if there were no update.
                    if (newVersion != null) {
                        mCurrentDialog = new SmartDialog.Builder(Main.this, newVersion.features,false)
                                .setRotation(Configuration.ORIENTATION_PORTRAIT)
                                .setTitle(R.string.upgrade)
                                .setPositiveButton(R.string.upgrade_pos, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newVersion.target));
                                        mCurrentDialog = null;
                                        startActivity(intent);
                                        if (!isFinishing()) {
                                            finish();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.upgrade_neg, new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        mCurrentDialog = null;
                                        LoadLayerTask.this.start(layer);
                                    }
                                })
                                .build();
                        mCurrentDialog.show();
                    } else {
                        start(layer);
                    }
                }               
            }
        }

        /**
         * Picks how to launch the layer, in order: when LayerHelper.checkStatus returns true the
         * scan screen opens at the next resume; a layer that is not free opens its details; if the
         * handler asks for filters, the settings screen is shown and the flag cleared; otherwise
         * startAr runs. The listener given to checkStatus also runs startAr when its dialog button
         * is clicked.
         */
        public void start(final Layer20 layer) {
            if (LayerHelper.checkStatus(Main.this, layer, null, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    startAr(layer);
                }
            })) {
                gotoNextActivityOnResume  = true;
            }
            else if (!LayerHelper.isFree(layer)) {
                startLayerDetails();
            }
            else if (mLayerManager.layerHandler.mustShowFilters)
            {

                LocalyticsHelper.tagLaunchLayerEvent(layer, "Intent", null);
                LayerHelper.onSettingsButtonClicked(Main.this, layer, true);
                // Cleared so the filters are shown only for this launch.
                mLayerManager.layerHandler.mustShowFilters  = false;
                finish();
            }
            else {
                startAr(layer);
            }
        }

        /**
         * Tags the launch, opens the layer through LayerHelper only while running, and finishes in
         * either case.
         */
        private void startAr(final Layer20 layer) {
            LocalyticsHelper.tagLaunchLayerEvent(layer, "Intent", null);
            if (isRunning) {
                LayerHelper.forceOpenLayer(Main.this, null, null, null);
            }
            finish() ;
        }
    }

    /**
     * Runs the startup path for a launch without a URI: downloads categories when the category
     * manager says they need an update, checks for messages, and reports progress as status
     * strings. The result is the category response, or null when no download ran.
     */
    private class CheckUpdateTask extends AsyncTask<Void, Integer, Response> {

        /**
         * Filled in the background and read in onPostExecute, where null skips message handling.
         */
        MessageManager.MessageResponse messageResponse;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected Response doInBackground(Void... params) {

            // Progress values are string resource IDs, which onProgressUpdate shows on the UI
            // thread.
            publishProgress(R.string.main_check_updates);
            CategoriesResponse response = null;
            CategoryManager categoryManager = App.getCategoryManager();
            if (categoryManager.needUpdate()) {

                publishProgress(R.string.main_downloading_categories);
                response = categoryManager.downloadAndSaveCategories();
            }
            publishProgress(R.string.main_check_updates);
            messageResponse = MessageManager.checkMessages();

            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateMessageText(values[0].intValue());
        }

        @Override
        protected void onPostExecute(final Response response) {
            updateMessageText(R.string.main_ready);              
            // Kept for the case where onResume has to finish the work later.
            responseToProceed = response;
            
            // The OK button and cancelling the message dialog both continue with the same
            // response.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    proccedWithResponse(response);
                }
            };
            
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    proccedWithResponse(response);                    
                }
            };

            if (messageResponse != null) {
                // When the message manager says it must wait, the hand-off is left to the dialog
                // listeners and the on-resume flag instead of running now.
                boolean needToWait = MessageManager.getInstance().handleResponse(messageResponse, okListener, cancelListener);
                if (needToWait) {
                    needToProccedWithResponse = true;
                    return;
                }
            }
            
            proccedWithResponse(response);
        }
    }
    
    /**
     * Last step after the update check. A null response, a success or code 52 goes straight on;
     * code 911 waits for its dialog button; any other failure goes to downloadErrorHandling first.
     * Each branch then reloads payment providers and opens the scan screen.
     */
    private void proccedWithResponse(Response response) {

        if (response != null && !response.isSuccessful() && response.getResponseCode() != 52) {
            if (response.getResponseCode() == 911) {
                ActivityHelper.showDialog(Main.this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App.getPaymentManager().reloadProviders(); // Should reload payment providers
                        startNextActivity();
                    }
                });
            }
            else {
                ActivityHelper.downloadErrorHandling(Main.this, response.getResponseCode());
                App.getPaymentManager().reloadProviders(); // Should reload payment providers
                startNextActivity();
            }
        }
        else {
            App.getPaymentManager().reloadProviders();
            startNextActivity();
        }
    }

    /**
     * First startup step: opens the analytics session, clears restore points and gets the layer
     * manager off the UI thread, then on the UI thread reads the terms flag to choose between
     * login and loading the terms.
     */
    private class InitMainTask extends AsyncTask<Void, Void, SharedPreferences> {
        @Override
        protected void onPreExecute() {          
            updateMessageText(R.string.details_loading);
            super.onPreExecute();
        }

        @Override
        protected SharedPreferences doInBackground(Void... params) {
            LocalyticsHelper.openSession(getApplicationContext(), "1", "1");
            App.clearRestorePoints(Main.this);
            mLayerManager = LayerManager.getLayerManager();
            return PreferenceManager.getDefaultSharedPreferences(Main.this);
        }

        @Override
        protected void onPostExecute(SharedPreferences prefs) {
            super.onPostExecute(prefs);      
            // A missing flag counts as not accepted, so a fresh install goes to the terms step.
            boolean isTermsAccepted = prefs.getBoolean("PREFS_TERMS_31_ACCEPTED", false);
            if (isTermsAccepted) {
                login();
            }
            else {
                updateMessageText(R.string.main_showing_terms);
                new TermsLoader().execute("/resources/documents/terms-4.0/");
            }
        }
    }

    /**
     * Fetches the terms text for the device language from a fixed HTTP host; the result is the
     * body on status 200, and null when offline, on any other status or on an I/O error.
     */
    private class TermsLoader extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = null;
            Uri.Builder builder = new Uri.Builder();
            builder.path(params[0]);
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage();
            lang = lang.toUpperCase();
            // The language is sent in upper case, and Chinese is split by region: exactly
            // Locale.SIMPLIFIED_CHINESE gives ZH-CN and every other Chinese locale gives ZH-TW.
            // For example, en_US sends EN and zh_HK sends ZH-TW.
            if ("ZH".equals(lang)) {
                if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
                    lang += "-CN";
                }
                else {
                    lang += "-TW";                        
                }
            }
            builder.appendQueryParameter("lang", lang);

            // The URL holds only the path and query; httpHost supplies the host.
            String termsUrl = builder.build().toString();

            HttpGet request = new HttpGet(termsUrl);
            HttpHost httpHost = new HttpHost("dev.arservice.example", 80, "http");
            try {
                if (App.isOnline()) {
                    HttpResponse response = HttpManager.execute(httpHost, request);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        result = HttpManager.responseAsString(termsUrl, response);
                    }
                    else {
                        Log.e(TAG, "bad status: " + response.getStatusLine());
                    }
                }
            }
            catch (IOException e) {
                Log.e(TAG, "Error while loading terms/privacy", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A finishing activity ignores the result. With text, TermsActivity gets it along with
            // the original launch data.
            if (!isFinishing()) {
                if (result != null) {
                    Intent intent = new Intent(Main.this, TermsActivity.class);
                    intent.putExtra("terms", result);
                    intent.setData(getIntent().getData());
                    startActivity(intent);
                    finish();

                }
                else {
                    // Without text a closable dialog is shown; closing it in any way stops the
                    // sensor and finishes this activity.
                    SmartDialog dialog = new SmartDialog.Builder(Main.this, R.string.unable_to_connect)
                            .setRotation(Configuration.ORIENTATION_PORTRAIT)
                            .setNegativeButton(R.string.close, null)
                            .build();
                    dialog.setCancelable(true);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            App.getSensorHelper().stopSensor();
                            Main.this.finish();
                        }
                    });
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still shown, such as the upgrade prompt, is dismissed before the activity goes
        // away.
        if (mCurrentDialog != null)
            mCurrentDialog.dismiss();
        super.onDestroy();
    }
    
    @Override
    protected boolean useDefaultAnalyticsBehaviourOnOpen() {
        return false;
    }
}
