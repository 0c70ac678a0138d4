/*
 * Shares common screen work across the app's activities, wrapping one Activity per instance: it
 * places the activity's layout under a navigation bar, routes bar clicks, maps server and download
 * error codes to toasts, dialogs or login, and runs the login flow. Navigation goes through a hub.
 * An activity other than MAIN_CLASS that wants to open a screen finishes with RESULT_GOTO_MAIN and
 * the target intent. Each parent's onActivityResult passes that result down until MAIN_CLASS or
 * the task root starts the target. Login outcomes reach the activity only if it implements
 * LayarActivityEvents, and two static fields hold a pending intent across instances until
 * MAIN_CLASS resumes.
 */
package com.pelvalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.pelvalia.data.Response;
import com.pelvalia.data.message.MessageManager;
import com.pelvalia.data.user.LoginResponse;
import com.pelvalia.data.user.UserManager;
import com.pelvalia.ui.SmartDialog;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.ui.navigationbar.NavigationBar;
import com.pelvalia.ui.navigationbar.NavigationItems;
import com.pelvalia.ui.popupmenu.PopupMenu;
import com.pelvalia.util.Logger;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.Util;

/**
 * Helper class for common activity operation.
 * 
 */
public class ActivityHelper implements NavigationBar.NavigationBarHandler, NavigationItems
{
    private static final String TAG = Logger.generateTAG(ActivityHelper.class);
    
    /**
     * Request code for each start made through startActivity(Intent); onActivityResult treats
     * results under this code as navigation results from a child screen.
     */
    public static final int SUBACTIVITY_NAVIGATION_BAR = 1001;
    /**
     * Request code for the screen opened by loginPrompt; its outcome is judged by isLoggedIn, not
     * by the result code.
     */
    private static final int SUBACTIVITY_LOGIN_BEFORE = 1000;
    /**
     * Custom result code a child returns to ask its parent to pass control back towards
     * MAIN_CLASS; it differs from the platform's RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    private static final int RESULT_GOTO_MAIN = 10012;
    
    /**
     * Intent extra holding the navigation button id to highlight in an activity that has no fixed
     * button of its own.
     */
    private static final String EXTRAS_SELECTED_NAV_BUTTON = "navigationbar:selected";
    /**
     * Intent extra in which a nested target intent travels to MAIN_CLASS, read back by
     * onCreateCheck.
     */
    private static final String EXTRAS_MOVE_TO_OTHER_ACTIVITY = "move:activity";

	  /**
	   * Hub of the navigation model: only inside this class are targets started directly, while
	   * other activities finish and hand the target back.
	   */
	  private static final Class<?>        MAIN_CLASS = GalleryActivity.class;
	
    private final Activity                mActivity;
    /**
     * Non-null only when the wrapped activity implements LayarActivityEvents, so each login
     * callback below is guarded by a null check.
     */
    private final LayarActivityEvents     mEventHandler;
    /**
     * The activity's own bar handler when it implements the interface; it is asked first in
     * onPrepareNavigationBar and onNavigationBarButtonClick, before the defaults here.
     */
    private final NavigationBar.NavigationBarHandler    mNavigationBarHandler;

    public static interface LayarActivityEvents
    {
        /**
         * Callback that gets called when a user got his/her login information is verified.
         */
        public void onLoggedIn();

        /**
         * Callback that gets called when the user canceled the login screen.
         */
        public void onCancelLogin();

    }

    /**
     * The optional interfaces are detected once from the activity's runtime type, so later calls
     * need only a null check.
     */
    public ActivityHelper(Activity holder)
    {
        mActivity = holder;
        if (mActivity instanceof LayarActivityEvents)
        {
            mEventHandler = (LayarActivityEvents) mActivity;
        }
        else
        {
            mEventHandler = null;
        }
        if (mActivity instanceof NavigationBar.NavigationBarHandler)
        {
            mNavigationBarHandler = (NavigationBar.NavigationBarHandler) mActivity;
        }
        else
        {
            mNavigationBarHandler = null;
        }
    }

    /**
     * Must run before the activity sets its content, because Android accepts window features only
     * before setContentView.
     */
    public void onInit()
    {
        // Set activity to have no title bar.
        mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /************************************************************************************
     * LOGIN
     ***********************************************************************************/

    /**
     * Helper class which handles response from a login call for an activity.
     * 
     * @return a login call back handler
     */
    protected UserManager.LoginHandler loginHandler()
    {
        // Responses are ignored once the activity is finishing, so no callback or login screen
        // fires for a closing screen; codes other than 0, 42, 45 and 46 do nothing.
        return new UserManager.LoginHandler()
        {
            @Override
            public void handleResponse(LoginResponse response)
            {
                if (!mActivity.isFinishing())
                {
                    switch (response.getResponseCode())
                    {
                    case 0:
                        if (mEventHandler != null)
                        {
                            mEventHandler.onLoggedIn();
                        }
                        break;
                    // Code 45 has no break: it clears the stored token and then continues into the
                    // manual login shared with 42 and 46.
                    case 45:
                        getUserManager().setToken(null);
                    case 42:
                    case 46:
                        // newTask is false because an Activity context can start the login screen
                        // within its own task.
                        ActivityHelper.manualLogin(mActivity, false);
                        break;
                    }
                }
            }
        };
    }

    /**
     * Helper class which handles response from a login call for a static context.
     * 
     * @return a login call back handler
     */
    protected static UserManager.LoginHandler loginStaticHandler(final Context context)
    {
        // Same code mapping as loginHandler but for any Context, with no finishing check and no
        // event callback; code 0 does nothing.
        return new UserManager.LoginHandler()
        {
            @Override
            public void handleResponse(LoginResponse response)
            {
                switch (response.getResponseCode())
                {
                case 0:
                    break;
                // No break: the cleared token leads straight into opening the login screen.
                case 45:
                    App.getUserManager().setToken(null);
                case 42:
                case 46:
                    Intent loginIntent = new Intent(context, UserLoginActivity.class);
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // non-Activity context, so the flag is added only in that case.
                    if (!(context instanceof Activity))
                    {
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(loginIntent);
                    break;
                }
            }
        };
    }

    /**
     * Show a dialog asking the user to log in.
     * 
     * @param messageId optional header
     * @param finishOnCancel should the activity be closed if the user cancels
     */
    protected void showLoginPromtDialog(final int messageId, final boolean finishOnCancel)
    {
        // A messageId of zero or below falls back to the default account-needed text; the same
        // value goes on to loginPrompt, which applies the same positive test before using it as a
        // header.
        new SmartDialog.Builder(mActivity, messageId > 0 ? messageId
                : R.string.account_needed_view_content).setTitle(R.string.user_login).setPositiveButton(
                R.string.user_login, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        loginPrompt(messageId);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The Cancel button and a dismissal by back key both close the activity when
                // finishOnCancel is set, so the two exits behave alike.
                if (finishOnCancel)
                {
                    mActivity.finish();
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (finishOnCancel)
                {
                    mActivity.finish();
                }
            }
        }).show();
    }

    /**
     * Start the login page without a dialog.
     * 
     * @param messageId optional
     */
    protected void loginPrompt(int messageId)
    {
        // Nothing is started once the activity is finishing; otherwise the result returns to
        // onActivityResult under SUBACTIVITY_LOGIN_BEFORE.
        if (!mActivity.isFinishing())
        {
            Intent userIntent = new Intent(mActivity, UserWelcomeActivity.class);
            if (messageId > 0)
            {
                // The header id is added only when positive, so a zero messageId leaves the
                // welcome screen without the extra.
                userIntent.putExtra("headerTextId", messageId);
            }
            mActivity.startActivityForResult(userIntent, SUBACTIVITY_LOGIN_BEFORE);
        }
    }

    /**
     * Open a login page and log out first
     * 
     * @param context which context
     */
    protected static void manualLogin(Context context, boolean newTask)
    {
        // The stored password is cleared, the other-phone flag is set and the client is logged out
        // before the login screen opens, so it starts without the previous session.
        UserManager uManager = App.getUserManager();
        uManager.setPassword(null);
        uManager.setOtherPhone(true);
        uManager.clientLogout();

        Intent userIntent = new Intent(context, UserLoginActivity.class);
        userIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setFlags replaces all flags, so when newTask is true the intent carries
        // FLAG_ACTIVITY_NEW_TASK alone and no longer CLEAR_TOP.
        if (newTask)
        {
            userIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(userIntent);
    }

    /************************************************************************************
     * Activity action handling
     ***********************************************************************************/

    /**
     * When sub activities are done.
     * 
     * @param requestCode which sub code
     * @param resultCode return code
     * @param data possible data
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles the two request codes this helper uses: the login screen and navigation starts;
        // other request codes are ignored.
        switch (requestCode)
        {
        case SUBACTIVITY_LOGIN_BEFORE:

            // The outcome comes from the user manager, not resultCode, so a login screen that
            // closes with any result still counts as success when a session exists.
            if (isLoggedIn())
            {
                if (mEventHandler != null)
                {
                    mEventHandler.onLoggedIn();
                }
            }
            else if (mEventHandler != null)
            {
                mEventHandler.onCancelLogin();
            }

            break;

        case SUBACTIVITY_NAVIGATION_BAR:

            // Calling activity has indicated that we should go to the main
            if ((resultCode == RESULT_GOTO_MAIN) && !_isThis(MAIN_CLASS))
            {
                // Example: MAIN_CLASS starts A, A starts B, and B asks for Settings. B finishes
                // with RESULT_GOTO_MAIN and the Settings intent; A, not being the root, re-sends
                // the same result and finishes; MAIN_CLASS then receives it, takes the else branch
                // below and starts Settings.
                if (!mActivity.isTaskRoot())
                {
                    // if we are not the task root just send an result and hope
                    // it triggers again so we end up in the task root
                    mActivity.setResult(RESULT_GOTO_MAIN, data);
                }
                else
                {
                    // we are the root, so create a task with the main and set
                    // the move activity on the intent for later redirect
                    Intent i = new Intent();
                    i.setClass(mActivity, MAIN_CLASS);
                    // REORDER_TO_FRONT brings an existing MAIN_CLASS instance forward rather than
                    // stacking a new one, and the target rides along as an extra that
                    // onCreateCheck unpacks.
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra(EXTRAS_MOVE_TO_OTHER_ACTIVITY, data);
                    startActivity(i);
                }
                // close this activity
                mActivity.finish();
            }
            else
            {
                // A null intent means the child only asked to come back here, as gotoMain does, so
                // nothing more is started.
                if (data != null)
                {
                    startActivity(data);
                }
            }

            break;
        }
    }

    /**
     * Shared by every helper instance: the intent waiting to be started and the flag telling
     * onResumeCheck to start it.
     */
    private static Intent transferIntent;
    private static Boolean needTtransfer = false;

    /**
     * Call this when you have new intent do know when a new activity start
     * 
     * @param i intent from activity
     */
    public void onCreateCheck(Intent i)
    {
        // Unpacks a target forwarded by onActivityResult from the task root. Only intents naming a
        // component in this app's package are started, and URI read and write grant flags are
        // removed first so the started intent carries no URI permission grants.
        Intent data = (Intent) i.getParcelableExtra(EXTRAS_MOVE_TO_OTHER_ACTIVITY);
        if ((data != null) && isOwnComponent(data))
        {
            data.setFlags(data.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            startActivity(data);
        }
    }

    /**
     * False for implicit intents, which have no component, and for components in other packages.
     */
    private boolean isOwnComponent(Intent intent)
    {
        ComponentName component = intent.getComponent();
        return (component != null) && mActivity.getPackageName().equals(component.getPackageName());
    }

    /**
     * Call on onResume so we can correct transfer the state back to MAIN if we are an older class
     */
    public void onResumeCheck()
    {
        // Acts only in the MAIN_CLASS instance, where _startActivity starts the intent directly;
        // the flag is cleared first so a later resume does not start it again.
        if ((mActivity.getClass() == MAIN_CLASS) && needTtransfer && (transferIntent != null))
        {
            // used so we do not end up here again!
            needTtransfer = false;
            _startActivity(transferIntent);
            transferIntent = null;
        }
    }

    /**
     * Stores an intent that is started once the main activity resumes.
     */
    public void saveIntentToTransfer(Intent data)
    {
        // Overwrites any intent already waiting, so only the latest one is started when MAIN_CLASS
        // resumes.
        ActivityHelper.transferIntent = data;
        ActivityHelper.needTtransfer = true;
    }

    /**
     * Closes with RESULT_GOTO_MAIN and no target, so each parent's onActivityResult passes the
     * result on until MAIN_CLASS is reached.
     */
    public void gotoMain()
    {
        mActivity.setResult(RESULT_GOTO_MAIN);
        mActivity.finish();
    }

    /************************************************************************************
     * Some common stuff
     ***********************************************************************************/

    /**
     * Lazily creates the user manager
     * 
     * @return user manager
     */
    public UserManager getUserManager()
    {
        // Built from the application context on first call and reused after; the static methods in
        // this class use App.getUserManager() instead.
        if (mUserManager == null)
        {
            mUserManager = new UserManager(mActivity.getApplicationContext());
        }
        return mUserManager;
    }

    private UserManager mUserManager;

    /**
     * Determine if user is logged in
     * 
     * @return is user logged in
     */
    public boolean isLoggedIn()
    {
        UserManager userManager = getUserManager();
        // Both checks must pass: a logged-in flag with no user object still counts as logged out.
        return userManager.isLoggedIn() && (userManager.getLoggedInUser() != null);
    }

    /**
     * Default error response handling page
     * 
     * @param response server response
     * @return true if common code handled it
     */
    public boolean handleResponse(Response response)
    {
        return handleResponse(response, false);
    }

    /**
     * Default server response handling
     * 
     * @param response server response
     * @param finishOnError should activity be closed on error
     * @return true if common code handled it
     */
    public boolean handleResponse(Response response, boolean finishOnError)
    {
        // No login message and no login page, so code 30 counts as handled without showing
        // anything.
        return handleResponse(response, finishOnError, 0, false);
    }

    /**
     * Full featured version for server response handling
     * 
     * @param response server response
     * @param finishOnError should activity be closed on error
     * @param loginMessageId id of string in login prompt
     * @param showLoginPage should we prompt the login page and not only a dialog
     * @return true if common code handled it
     */
    public boolean handleResponse(Response response, final boolean finishOnError, final int loginMessageId,
            boolean showLoginPage)
    {
        // A finishing activity reports the response as handled so callers do nothing further.
        if (mActivity.isFinishing())
        {
            return true;
        }
        // A null response is treated as a handled error, closing the activity only when
        // finishOnError is set.
        if (response == null)
        {
            if (finishOnError)
            {
                mActivity.finish();
            }
            return true;
        }
        // true means the common code dealt with the response. 42 and 46 return false after opening
        // the login screen, and unlisted codes return false so the caller handles them. Toasts and
        // dialogs are posted through App.runOnUiThread.
        switch (response.getResponseCode())
        {
        case 42:
        case 46:
            // The activity is closed after the login screen starts only when finishOnError is set.
            manualLogin(mActivity, false);
            if (finishOnError)
            {
                mActivity.finish();
            }
            return false;
        // Code 911 shows the maintenance dialog and counts as handled.
        case 911:
            showDialog(mActivity);
            break;
        case -3:
            // Closing the activity happens inside the posted runnable, after the toast is shown.
            App.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    SmartToast.makeText(mActivity.getApplicationContext(), R.string.status_something_went_wrong,
                            Toast.LENGTH_SHORT).show();
                    if (finishOnError)
                    {
                        mActivity.finish();
                    }
                }
            });
            return true;
        case -10:
            App.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    SmartToast.makeText(mActivity.getApplicationContext(), R.string.error_no_active_connection,
                            Toast.LENGTH_SHORT).show();
                    if (finishOnError)
                    {
                        mActivity.finish();
                    }
                }
            });
            return true;
        case -2:
        case -1:
            App.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    SmartToast.makeText(mActivity.getApplicationContext(), R.string.unable_to_connect,
                            Toast.LENGTH_SHORT).show();
                    if (finishOnError)
                    {
                        mActivity.finish();
                    }
                }
            });
            return true;

        // default sits mid-switch, but Java still matches the labelled cases below it, so 45, 30,
        // 4 and -4 reach their own branches.
        default:
            return false;
        case 45:
            // The token is dropped and a fresh login starts; loginHandler then reports success or
            // falls back to manual login.
            getUserManager().setToken(null);
            getUserManager().login(loginHandler());
            break;
        case 30:
            // Code 30 shows something only for a positive message id: a login prompt dialog when
            // showLoginPage is set, otherwise a toast of that message.
            if (loginMessageId > 0)
            {
                if (showLoginPage)
                {
                    App.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showLoginPromtDialog(loginMessageId, finishOnError);
                        }
                    });
                }
                else
                {
                    App.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SmartToast.makeText(mActivity.getApplicationContext(), loginMessageId,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
            break;
        case 4:
            // The message manager decides both the handling and the returned value.
            return MessageManager.getInstance().handleLastResponse(finishOnError);
        case -4:
            App.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Posted to the UI thread because checkLocationAvailable may open a dialog.
                    ActivityHelper.checkLocationAvailable(mActivity);
                }
            });
            break;
        }
        return true;
    }

    public static void showDialog(final Context context)
    {
        // Passes a listener that does nothing, so OK only acts as the dialog's button.
        showDialog(context, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            };
        });
    }

    public static void showDialog(final Context context, final DialogInterface.OnClickListener clickListner)
    {
        // Posted through App.runOnUiThread, so the dialog is built and shown on the UI thread
        // whichever thread calls this.
        App.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SmartDialog mCurrentDialog = new SmartDialog.Builder(context, R.string.error_maintenance, false)
                        .setTitle(R.string.error_maintenance_title).setPositiveButton(R.string.ok, clickListner)
                        .build();
                mCurrentDialog.show();
            }

        });
    }

    /**
     * Same mapping as handleResponse for a bare error code, with no finishing or null checks. Here
     * 42 and 46 return true, -4 calls checkLocationAvailable on the calling thread, and the
     * code-30 dialog is shown without posting.
     */
    public boolean downloadErrorHandling(int errorCode, final boolean finishOnError, final int loginMessageId,
            boolean showLoginPage)
    {
        switch (errorCode)
        {
        case -2:
        case -1:

            App.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    SmartToast.makeText(mActivity.getApplicationContext(), R.string.unable_to_connect,
                            Toast.LENGTH_SHORT).show();
                    if (finishOnError)
                    {
                        mActivity.finish();
                    }
                }
            });

            break;
        case -3:
            App.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    SmartToast.makeText(mActivity.getApplicationContext(), R.string.status_something_went_wrong,
                            Toast.LENGTH_SHORT).show();
                    if (finishOnError)
                    {
                        mActivity.finish();
                    }
                }
            });

            return true;
        case -10:
            App.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    SmartToast.makeText(mActivity.getApplicationContext(), R.string.error_no_active_connection,
                            Toast.LENGTH_SHORT).show();
                    if (finishOnError)
                    {
                        mActivity.finish();
                    }
                }
            });
            break;

        case -4:
            checkLocationAvailable(mActivity);
            break;

        case 45:
            getUserManager().setToken(null);
            getUserManager().login(loginHandler());
            break;

        case 42:
        case 46:
            manualLogin(mActivity, false);
            if (finishOnError)
            {
                mActivity.finish();
            }
            break;
        case 911:
            showDialog(mActivity);
            break;
        case 30:
            if (loginMessageId > 0)
            {
                if (showLoginPage)
                {
                    showLoginPromtDialog(loginMessageId, finishOnError);
                }
                else
                {
                    App.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SmartToast.makeText(mActivity.getApplicationContext(), loginMessageId,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
            break;
        case 4:
            return MessageManager.getInstance().handleLastResponse(finishOnError);
        default:
            return false;
        }
        return true;
    }

    /**
     * Static variant for a context without a helper; starts login without a new task.
     */
    public static boolean downloadErrorHandling(final Context context, int errorCode)
    {
        return downloadErrorHandling(context, errorCode, false);
    }

    /**
     * Covers fewer codes than the instance version: 911, -10, -4 and 30 reach default and return
     * false. Code 45 logs in again through loginStaticHandler, and newTask is passed on to
     * manualLogin.
     */
    public static boolean downloadErrorHandling(final Context context, int errorCode, boolean newTask)
    {
        switch (errorCode)
        {
        case -2:
        case -1:

            App.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    SmartToast.makeText(context, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
                }
            });

            break;
        case -3:
            App.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    SmartToast.makeText(context.getApplicationContext(), R.string.status_something_went_wrong,
                            Toast.LENGTH_SHORT).show();
                }
            });

            return true;
        case 45:
            UserManager uMan = App.getUserManager();
            uMan.setToken(null);
            uMan.login(loginStaticHandler(context));
            break;

        case 42:
        case 46:
            manualLogin(context, newTask);
            break;
        case 4:
            return MessageManager.getInstance().handleLastResponse(false);
        default:
            return false;
        }
        return true;
    }

    public static void showGPSDisabled(final Context context)
    {
        // Yes opens the system location source settings; both buttons dismiss the dialog.
        new AlertDialog.Builder(context).setMessage(R.string.openGPSSettingPrompt).setTitle(R.string.toast_gps_disabled)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }).create().show();
    }

    public static void checkLocationAvailable(final Context context)
    {
        // The dialog appears only when both the GPS and network providers are off; if either is
        // on, a toast says a location is awaited.
        LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            showGPSDisabled(context);
        }
        else
        {
            SmartToast.makeText(context.getApplicationContext(), R.string.gallery_waiting_location, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Make sure nav bar gets set when setContentView is called
     * 
     * @param layoutResID id
     */
    public void setContentView(int layoutResID)
    {
        // Wraps every layout in the navigation_bar layout: the bar is found, wired to this helper
        // and given the activity title, then the given layout is inflated into its content
        // container with attachToRoot true.
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.navigation_bar, null);
        viewNavigationBar = ((NavigationBar) root.findViewById(R.id.navigationBar));
        viewNavigationBar.setNavigationBarHandler(this);
        viewNavigationBar.setTitle(mActivity.getTitle());
        inflater.inflate(layoutResID, (ViewGroup) root.findViewById(R.id.content), true);
        mActivity.setContentView(root);
    }

    /**
     * Set title for navigation bar
     * 
     * @param title title to show
     */
    public void setTitle(CharSequence title)
    {
        // setContentView must have run first, since viewNavigationBar is assigned only there.
        viewNavigationBar.setTitle(title);
    }

    private NavigationBar viewNavigationBar;

    public void search(boolean goBackToStreamAsResult)
    {
        // Opens the search screen through the hub routing of _startActivity.
        _startActivity(SearchLayersActivity.class);
    }

    @Override
    public boolean onPrepareNavigationBar(NavigationBar bar)
    {
        // An activity handler returning true replaces the default buttons and selection entirely.
        if ((mNavigationBarHandler != null) && mNavigationBarHandler.onPrepareNavigationBar(bar))
        {
            return true;
        }
        // Add buttons to navigation bar
        bar.addButton(30, R.drawable.navigation_bar_catalog_x, R.string.gallery_catalog,
                R.drawable.tab1_background);
        bar.addButton(20, R.drawable.navigation_bar_recent_x, R.string.gallery_recent,
                R.drawable.tab2_background);
        // Button ids 10 to 50 here match the cases in onNavigationBarButtonClick and
        // setCurrentlySelectedButton.
        bar.addButton(50, R.drawable.navigation_bar_scan_x, R.string.scan, R.drawable.tab3_background);
        bar.addButton(10, R.drawable.navigation_bar_favourites_x, R.string.gallery_favorites,
                R.drawable.tab4_background);
        bar.addButton(40, R.drawable.navigation_bar_settings_x, R.string.gallery_settings,
                R.drawable.tab5_background);
        // Set currently selected button
        setCurrentlySelectedButton(bar);

        return true;
    }

    /**
     * Fixed classes map to fixed ids; any other activity uses the id that startActivity put in
     * EXTRAS_SELECTED_NAV_BUTTON, and with neither nothing is selected. Example: ScanActivity has
     * no fixed id, so it shows the id the launching bar reported.
     */
    private void setCurrentlySelectedButton(NavigationBar bar)
    {
        if (_isThis(MyLayersActivity.class))
        {
            bar.setCurrentlySelected(10);
        }
        else if (_isThis(RecentActivity.class))
        {
            bar.setCurrentlySelected(20);
        }
        else if (_isThis(GalleryActivity.class))
        {
            bar.setCurrentlySelected(30);
        }
        else if (_isThis(MainSettingsActivity.class))
        {
            bar.setCurrentlySelected(40);
        }
        else if (mActivity.getIntent().hasExtra(EXTRAS_SELECTED_NAV_BUTTON))
        {
            int id = mActivity.getIntent().getIntExtra(EXTRAS_SELECTED_NAV_BUTTON, -1);
            bar.setCurrentlySelected(id);
        }
    }

    @Override
    public boolean onNavigationBarButtonClick(NavigationBar bar, int id)
    {
        // Returns true for every id, so ids outside the switch are treated as handled with no
        // action.
        if ((mNavigationBarHandler != null) && mNavigationBarHandler.onNavigationBarButtonClick(bar, id))
        {
            return true;
        }

        switch (id)
        {
        case 50:
            // Each target goes through _startActivity, which does nothing when that screen is
            // already the current one.
            _startActivity(ScanActivity.class);
            break;

        case 10:
            _startActivity(MyLayersActivity.class);
            break;

        case 20:
            _startActivity(RecentActivity.class);
            break;

        case 40:
            _startActivity(MainSettingsActivity.class);
            break;

        case 30:
            _startActivity(GalleryActivity.class);
            break;
        }

        return true;
    }

    @Override
    public boolean onPrepareNavigationBarPopupMenu(NavigationBar bar, PopupMenu.Menu menu)
    {
        // Reports the popup menu as handled without adding any items.
        return true;
    }

    @Override
    public boolean onNavigationBarPopupMenuClick(NavigationBar bar, int id)
    {
        return true;
    }

    private boolean _isThis(Class<?> startClass)
    {
        // Exact class match: an instance of a subclass of startClass does not count.
        return (startClass == mActivity.getClass());
    }

    private void _startActivity(Class<?> startClass)
    {
        // For MAIN_CLASS from elsewhere a null target is passed, so the result only returns to the
        // hub. That null never reaches startActivity(Intent), because inside MAIN_CLASS the check
        // above already stops the call.
        if (!_isThis(startClass))
        {
            if (MAIN_CLASS.equals(startClass))
            {
                _startActivity((Intent) null);
            }
            else
            {
                _startActivity(new Intent(mActivity, startClass));
            }
        }
    }

    private void _startActivity(Intent intent)
    {
        // Outside MAIN_CLASS the target is returned as the result and this activity closes, and
        // only MAIN_CLASS starts it. Example: RecentActivity opened from GalleryActivity, clicking
        // Settings, finishes with RESULT_GOTO_MAIN; GalleryActivity's onActivityResult then starts
        // MainSettingsActivity.
        if (!_isThis(MAIN_CLASS))
        {
            mActivity.setResult(RESULT_GOTO_MAIN, intent);
            mActivity.finish();
            Util.disableTransitions(mActivity);
        }
        else
        {
            startActivity(intent);
        }
    }

    public void startActivity(Intent intent)
    {
        // Suppress the transition animation
        if (MyConfig.SDK5Plus)
        {
            // NO_ANIMATION is added only when MyConfig.SDK5Plus is set; Util.disableTransitions
            // runs after the start either way.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (viewNavigationBar != null)
        {
            // Carries the launching bar's selected id, so a screen with no fixed button shows the
            // same selection.
            intent.putExtra(EXTRAS_SELECTED_NAV_BUTTON, viewNavigationBar.getSelectedId());
        }
        // Started for result so this helper's onActivityResult receives the child's
        // RESULT_GOTO_MAIN and target intent.
        mActivity.startActivityForResult(intent, SUBACTIVITY_NAVIGATION_BAR);
        Util.disableTransitions(mActivity);
    }

}
