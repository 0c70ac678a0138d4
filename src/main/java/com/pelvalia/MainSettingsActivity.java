/*
 * Builds the settings screen as three tabs and, for staff users only, adds an options menu of
 * debug actions. The Account tab starts on the welcome screen and is pointed again on every
 * resume, depending on the login state. The menu clears the image cache, fills favourites or
 * recent from the popular layers, or clears bookmarks. The two filling actions page through
 * network results on a background thread and report back through showToast.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelvalia.data.cache.ImageManager;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;

import java.util.ArrayList;

public class MainSettingsActivity extends TabListActivity {

    /**
     * Tags naming the tabs; onResume passes ACCOUNT_TAG to update together with the same icon and
     * label.
     */
    private final static String SETTING_TAG = "Settings";

    private final static String ACCOUNT_TAG = "Account";

    private final static String ABOUT_TAG = "About";

    private final static String HELP_TAG = "Help";

    private final static String INTRO_TAG = "Intro";

    /**
     * Menu item IDs matched in onOptionsItemSelected.
     */
    private static final int MENU_CLEAR_CACHE = 500;

    private static final int MENU_PROFILE_OUTPUT = 600;

    private static final int MENU_URL_CALLS_OUTPUT = 700;
    
    private static final int MENU_ADD_TO_FAVORITE = 800;

    private static final int MENU_CLEAR_FAVORITE = 900;
    
    private static final int MENU_ADD_RECENT = 1000;
    
    
    @Override
    protected void onPrepareTabList() {
        // Account starts on UserWelcomeActivity; onResume switches it once the user is logged in.
        add(SETTING_TAG, R.drawable.icon_options, R.string.menu_options, SettingsActivity.class);
        add(ACCOUNT_TAG, R.drawable.icon_account, R.string.menu_user, UserWelcomeActivity.class);
        add(ABOUT_TAG, R.drawable.icon_about, R.string.menu_about, DetailsViewActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so logging in or out in a child screen changes the Account tab on
        // return: logged in gives UserSettingsActivity, otherwise UserWelcomeActivity.
        update(ACCOUNT_TAG,
               R.drawable.icon_account,
               R.string.menu_user,
               helper.isLoggedIn() ? UserSettingsActivity.class : UserWelcomeActivity.class);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Non-staff users get no menu, since returning false keeps it from being shown. For staff
        // the menu is cleared first, so the four items are not added again each time it is
        // prepared.
        if (helper.getUserManager().isStaff())
        {
            menu.clear();
            menu.add(Menu.NONE, MENU_CLEAR_CACHE, Menu.NONE, "Clear cache");
            menu.add(Menu.NONE, MENU_ADD_TO_FAVORITE, Menu.NONE, "Add to favorite");
            menu.add(Menu.NONE, MENU_CLEAR_FAVORITE, Menu.NONE, "Remove all favorites");
            menu.add(Menu.NONE, MENU_ADD_RECENT, Menu.NONE, "Add to recent");
            
            return super.onPrepareOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case MENU_CLEAR_CACHE:
                // The cache is cleared only on the Yes button; No just cancels the dialog.
                new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to clear all the images cache for Reality Browser application?")
                .setTitle("Clear cache")
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Yes, clear cache", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ImageManager.clearCache();
                        Toast.makeText(MainSettingsActivity.this, "Cache cleared!", Toast.LENGTH_SHORT).show();
                    }
                }).show();
                return true;
            case MENU_URL_CALLS_OUTPUT:
                String fileName = "httpcalls.log";
                // Asks the requests counter to output to httpcalls.log, then shows the adb pull
                // command for that file name.
                App. getRequestsCounter().output(fileName, this);
                
                new AlertDialog.Builder(this)
                .setTitle("Http calls")
                .setMessage("Retrieve file with \"adb pull /sdcard/" + fileName + "\"")
                .setPositiveButton("Close", null)
                .setCancelable(true)
                .show();
                
                return true;
            case MENU_PROFILE_OUTPUT:
                // Asks the profiler to output to profile.log, then shows where to find the file
                // and how to pull it.
                App.getProfiler().output("profile.log");
                    new AlertDialog.Builder(this)
                    .setTitle("Profiling")
                    .setMessage("You can find profiling output file at path:\n/sdcard/layar/profile.log\n\nFor quick uploading it to PC use command:\nadb pull /sdcard/layar/profile.log <PATH AT PC>/profile.log")
                    .setPositiveButton("Close", null)
                    .setCancelable(true)
                    .show();
                return true;
                
            case MENU_ADD_TO_FAVORITE: {
                // A missing (null) or non-numeric preference adds nothing. A
                // count of 0 or less adds nothing.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                String countString = prefs.getString("test.add.favorites", null);
                int count;
                try {
                    count = Integer.parseInt(countString);
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "Operation failed!", Toast.LENGTH_SHORT).show();
                    return true;
                }
                
                final LayerManager layerManager = App.getLayerManager();
                // Fetches popular layer pages until count is reached, trimming the last page; for
                // example, with count 25 and pages of 20 the second page is cut to 5. An empty page
                // fails, as it would never reach the count. The pages are network calls, so this
                // runs on its own thread and shows its toasts on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        int sum = 0;
                        while (sum < count) {
                            LayerManager.LayersResponse layers = layerManager.getPopularLayers("intl", null);
                            // A non-zero response code also stops the loop; layers added from
                            // earlier pages stay in the favourites.
                            if (layers.responseCode != 0 || layers.layers.isEmpty()) {
                                showToast("Operation failed!");
                                return;
                            }
                            
                            int responseCount = layers.layers.size();
                            // subList is a view, not an ArrayList, so it is copied
                            if (sum + responseCount > count)
                                layers.layers = new ArrayList(layers.layers.subList(0, count - sum));
                            layerManager.addFavorites(layers.layers);
                            // Counts what was actually added, so after a trimmed page sum equals
                            // count and the loop ends.
                            sum += layers.layers.size();
                        }
                        
                        showToast(count + " layers were added to favorites!");
                    }
                }.start();
                
                return true;
            }
            
            case MENU_CLEAR_FAVORITE:
                // Clears the bookmarks at once, with no confirmation or toast.
                App.getLayerManager().clearBookmarks();
                return true;
                
            case MENU_ADD_RECENT:
            {
                // Same paging as for favourites, on its own thread too, with a fixed target of 50
                // layers saved one at a time to the recent list.
                final int recentCount = 50;
                final LayerManager layerManager = App.getLayerManager();
                new Thread() {
                    @Override
                    public void run() {
                        int sum = 0;
                        while (sum < recentCount) {
                            LayerManager.LayersResponse layers = layerManager.getPopularLayers("intl", null);
                            // A failure here also leaves layers saved from earlier pages in the
                            // recent list.
                            if (layers.responseCode != 0 || layers.layers.isEmpty()) {
                                showToast("Operation failed!");
                                return;
                            }
                            
                            int responseCount = layers.layers.size();
                            // Example with pages of 20: sum goes 20, 40, then the third page is
                            // cut to 10 and sum reaches 50.
                            if (sum + responseCount > recentCount)
                                layers.layers = new ArrayList(layers.layers.subList(0, recentCount - sum));
                            
                            int length = layers.layers.size();
                            for(int i = 0; i < length; ++i) {
                                // Each layer is saved on its own, from this background thread.
                                LayerHelper.saveToRecent(MainSettingsActivity.this, layers.layers.get(i));
                            }
                            sum += layers.layers.size();
                        }
                        
                        showToast(recentCount + " layers were added to recent!");
                    }
                }.start();
                
                return true;
                
            }
        }
        // IDs not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void showToast(final String text) {
        // The debug options above work on their own thread, and toasts must be shown on the UI thread.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
