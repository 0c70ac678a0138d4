package com.pelvalia.data.layer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalia.ActivityHelper;
import com.pelvalia.App;
import com.pelvalia.DetailsViewActivity;
import com.pelvalia.FilterSettingsActivity;
import com.pelvalia.Layar3DActivity;
import com.pelvalia.LayarListActivity;
import com.pelvalia.LayarMapActivity;
import com.pelvalia.LayerInfoActivity;
import com.pelvalia.PaymentProviderChooserActivity;
import com.pelvalia.R;
import com.pelvalia.ShareSocialActivity;
import com.pelvalia.adapters.LayerActionsAdapter;
import com.pelvalia.data.ActionsDialogData;
import com.pelvalia.data.DialogData;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.ShareDialogData;
import com.pelvalia.localytics.LocalyticsHelper;
import com.pelvalia.provider.LayarProvider;
import com.pelvalia.provider.LayerAlias;
import com.pelvalia.provider.RecentLayerAlias;
import com.pelvalia.provider.ResolverHelper;
import com.pelvalia.ui.ActionsMenu;
import com.pelvalia.ui.AddFavoritesDialog;
import com.pelvalia.ui.ResolverDialog;
import com.pelvalia.ui.SmartDialog;
import com.pelvalia.ui.SmartToast;
import com.pelvalia.util.CookieStore;
import com.pelvalia.util.CurrencyUtil;
import com.pelvalia.util.Logger;
import com.pelvalia.util.UriHelper;

/**
 * This helper class shares common operations performed on layers.
 */
public class LayerHelper {
	private static final String TAG = Logger.generateTAG(LayerHelper.class);

	public static final int LAYER_UNPUBLISHED = 7;

	/**
	 * Context menu options.
	 */
	static final public int CTXMENU_ADD_TO_FAV = 10;
	static final public int CTXMENU_REMOVE_FROM_FAV = 11;
	static final public int CTXMENU_REPORT_PROBLEM = 13;
	
	public static final int SUBACTIVITY_LAYAR_INFO = 20000;
	
	/**
	 * Helper method that formats the price value and sets in 'viewPrice'.
	 * 
	 * @param viewPrice
	 *            The TextView to set the price value in.
	 * @param layer
	 *            The layer for which to format the price.
	 */
	public static void setPriceValue(TextView viewPrice, Layer20 layer) {
		if (layer.premium != null) {
			if (!layer.premium.purchased)
				viewPrice.setText(CurrencyUtil.getCurrencyString(layer.premium));
			else
				viewPrice.setText(R.string.menu_yours);
		} else
			viewPrice.setText(R.string.gallery_free);
	}

	/**
	 * Main method to do pre-launch checks on the layer. Takes custom click
	 * listeners that may be pre-set on the dialog if any.
	 * 
	 * @return boolean indicating the layer is not kosher for launch
	 */
	public static boolean checkStatus(final Context context, final Layer20 layer, 
			DialogInterface.OnClickListener defaultbtnListener,
			DialogInterface.OnClickListener otherbtnListener) {

		// Starts as bad so that the deleted statuses and the unpublished premium case return true
		// without setting it. Only the paths that allow a launch clear it.
		boolean isStatusBad = true;
		
		switch (layer.status) {
			case 2:
			case 3:
				SmartToast.makeText(context.getApplicationContext(), R.string.error_layer_deleted, Toast.LENGTH_SHORT)
				.show();
				break;
				
			// An unpublished layer blocks the caller only when it is premium. In that case the
			// dialog's own buttons decide what happens next, including launching the layer anyway.
			case LAYER_UNPUBLISHED:
				if (layer.premium != null) {
					new SmartDialog.Builder(context, R.string.status_layer_unpublished, false)
					.setPositiveButton(R.string.contact_publisher, 
						(defaultbtnListener != null) ? defaultbtnListener
						: new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									String subject = context.getString(R.string.unpublished_email_subject);
									subject = subject.replace("%layername%", layer.title);
	
									Intent i = new Intent(Intent.ACTION_SEND);
									i.setType("message/rfc822");
									i.putExtra(Intent.EXTRA_EMAIL, new String[] {layer.publisherEmail});
									i.putExtra(Intent.EXTRA_SUBJECT, subject);
									i.putExtra(Intent.EXTRA_TEXT, "");
									context.startActivity(Intent.createChooser(i, "Select email application."));
								}
							})
					.setNegativeButton(
						R.string.menu_launch_layer,
						(otherbtnListener != null) ? otherbtnListener
							: new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
										// The third argument marks this launch as coming from the
										// unpublished warning, so the task bypasses the usual
										// status check.
										new OpenLayerTask(context, 1, true)
											.execute(layer.name, layer.recognizedReferenceImage);
									}
								})
								.setTitle(R.string.status_layer_unpublished_title).setCancelable(true).show();
				} else {
					// An unpublished free layer launches with no warning.
					isStatusBad = false;
				}
				break;

			default:
				isStatusBad = false;
				break;
		}

		return isStatusBad;
	}

	/**
	 * Overloaded function to pre-check the layer. Delegate to the next function.
	 */
	public static boolean checkStatus(Context context, Layer20 layer) {
		return checkStatus(context, layer, null, null);
	}

	/**
	 * Helper method to check if the layer is free
	 */
	public static boolean isFree(Layer20 layer) {
		// A layer counts as free when it has no premium data or has already been bought.
		return (layer.premium == null) || layer.premium.purchased;
	}
	/**
	 * Main click handler function. It launches the layer if the shouldLaunch
	 * parameter is true, other just goes to the Details view for the layer.
	 * 
	 * @param v
	 *            View clicked
	 * @param shouldLaunch
	 *            boolean indicating we should launch the layer
	 * @param activity
	 *            The ActivityHelper instance
	 * @param fromScreen
	 *            The screen making the call. For logging purposes.
	 * @param categoryName
	 *            Optional category name. For logging purposes.
	 * @return The layer on which the action was performed
	 */
	public static Layer20 onClick(View v, boolean shouldLaunch, ActivityHelper activity, String fromScreen, String categoryName) {

		Layer20 layer = null;
		// Clicks on any other view id do nothing and return null.
		switch (v.getId()) {
			case R.id.layer_list_item:
				layer = (Layer20) v.getTag();
				Context ctx = v.getContext();
				if (shouldLaunch) {
					openNewLayer(ctx, layer, fromScreen, categoryName);					
				} else {
					showLayerDetails(ctx, layer, activity, fromScreen, categoryName);
				}
				break;

			case R.id.addToFavoritesArea:
				layer = (Layer20) v.getTag();
				App.getLayerManager().addBookmark(layer);
				// Adding a bookmark from this area also navigates back to the main screen.
				activity.gotoMain();
				break;
		}

		return layer;
	}

	/**
	 * Helper function used to create a context menu.
	 */
	public static void onCreateContextMenu(ContextMenu menu, Layer20 layer) {
		if (layer == null) {
			return;
		}
		final LayerManager lm = App.getLayerManager();
		menu.setHeaderTitle(R.string.favorites_title);

		// Purchased layers get no favourites entries, so only the report option is shown for them.
		if (!lm.isPurchased(layer)) {
			if (lm.isBookmarked(layer)) {
				menu.add(0, CTXMENU_REMOVE_FROM_FAV, 0, R.string.favorites_remove);
			} else {
				menu.add(0, CTXMENU_ADD_TO_FAV, 0, R.string.favorites_add);
			}
		}
		menu.add(0, CTXMENU_REPORT_PROBLEM, 0, R.string.layer_report_problem);
	}

	/**
	 * Helper function used to react to item selected from the context menu
	 */
	public static boolean onContextItemSelected(Context context, MenuItem item, Layer20 layer) {

		boolean retVal = true;
		final int idx = item.getItemId();
		final LayerManager lm = App.getLayerManager();

		switch (idx) {
			case CTXMENU_ADD_TO_FAV:
				lm.addBookmark(layer);
				break;

			case CTXMENU_REMOVE_FROM_FAV:
				lm.removeBookmark(layer);
				break;

			case CTXMENU_REPORT_PROBLEM:
				String title = layer.title;
				LayerManager.reportLayerProblem(context, title);
				break;

			default:
				// Returning false tells the caller that this menu item was not handled here.
				retVal = false;
				break;
		}

		return retVal;
	}

	/**
	 * Same as the below version, returnToAR set to false.
	 */
	public static void onSettingsButtonClicked(Context context, Layer20 layer) {
		
		onSettingsButtonClicked(context, layer, false);
	}
	/**
	 * Handles the settings button of a layer: shows the auth page if the
	 * layer replaces the filters, otherwise the filter settings.
	 * 
	 * @param context
	 *            The context to use for showing intent
	 * @param layer
	 *            The current layer
	 * @param returnToAR
	 *            boolean indicating a return to AR is requested after Filters
	 *            are changed.
	 */
	public static void onSettingsButtonClicked(Context context, Layer20 layer, boolean returnToAR) {
		if (layer == null) {
			return;
		}

		if (layer.replaceFilters) {
			showAuthPage(context, layer);
		} else {
			showFiltersPage(context, returnToAR);
		}
	}

	/**
	 * Shows the authentication page for the layer.
	 * 
	 * @param context
	 * @param layer
	 */
	public static void showAuthPage(Context context, Layer20 layer) {

		// nothing to show without an auth URL
		if (layer.authURL == null) {
			return;
		}

		final Intent intent = new Intent(context, DetailsViewActivity.class);
		String urlToOpen = UriHelper.getInstance().appendActionParams(layer.authURL, layer.authParams);
		intent.putExtra("UrlToOpen", urlToOpen);
		intent.putExtra("Title", layer.authLabel);
		// RestartARView is set when auth is required, or when this page stands in for the filters
		// that must be shown on launch.
		if (layer.authRequired == true || (layer.showFilterOnLaunch && layer.replaceFilters)) {
			intent.putExtra("RestartARView", true);
		}
		// NEW_TASK lets this be started from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Shows the normal filter view.
	 * 
	 * @param context
	 */
	public static void showFiltersPage(Context context, boolean returnToAR) {
		Intent intent = new Intent(context, FilterSettingsActivity.class);
		// Tells the filter screen it was opened as the mandatory startup step.
		if (App.getLayerManager().layerHandler.mustShowFilters) {
			intent.putExtra("shownOnStartup", true);
		}
		context.startActivity(intent);
	}

	/**
	 * Intent to open the map view.
	 * 
	 * @param context
	 */
	public static void gotoMap(Context context) {
		Intent gotoMap = new Intent(context, LayarMapActivity.class);
		context.startActivity(gotoMap);
	}

	/**
	 * Intent to open the list view.
	 * 
	 * @param context
	 */
	public static void gotoList(Context context) {
		Intent gotoList = new Intent(context, LayarListActivity.class);
		context.startActivity(gotoList);
	}

	/**
	 * Intent to open the layer info view.
	 * 
	 * @param context
	 * @param layer
	 */
	public static void showLayerDetails(Context context, Layer20 layer, ActivityHelper activityhelper, String fromScreen, String categoryName) {
		Intent showDetails = new Intent(context, LayerInfoActivity.class);
		showDetails.putExtra("info:recognizedReferenceImage", layer.recognizedReferenceImage);
		showDetails.putExtra("info:layername", layer.name);
		showDetails.putExtra("EXTRAS_FROM_SCREEN", fromScreen);
		showDetails.putExtra("EXTRAS_OPTIONAL_CATEGORY", categoryName);
		if (activityhelper != null) {
			activityhelper.startActivity(showDetails);
		} else {
			context.startActivity(showDetails);
		}
	}

	/**
	 * Saves the layer to the provider and re-inserts it as a recent layer.
	 */
	public static void saveToRecent(Context context, Layer20 layer) {
		final ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = LayerAlias.generateValues(layer);
		// The layer row is written or replaced first. The recent entry is then deleted and
		// inserted again, so a layer opened twice keeps a single recent row.
		ResolverHelper.insertOrThrow(contentResolver,
			LayarProvider.LAYER_CONTENT_URI, values,
			LayerAlias.selection(layer), null);

		values = RecentLayerAlias.generateValues(layer);
		contentResolver.delete(LayarProvider.RECENT_LAYER_CONTENT_URI,
			RecentLayerAlias.selection(layer), null);
		contentResolver.insert(LayarProvider.RECENT_LAYER_CONTENT_URI, values);
	}

	/**
	 * Checks the state of the current layer and opens it up.
	 * 
	 * @param context
	 *            Context to use for showing intents.
	 */
	public static void openCurrentLayer(Context context, Bundle config, String injectQuery) {

		LayerManager lm = App.getLayerManager();
		Layer20 layer = lm.layerHandler.getCurrentLayer();
		
		if (layer != null) {
			if (!checkStatus(context, layer)) {
				forceOpenLayer(context, config, injectQuery, layer);
			}
		}
	}

	/**
	 * Just an overloaded version of the above function.
	 * 
	 * @param context
	 */
	public static void openCurrentLayer(Context context) {
		openCurrentLayer(context, null, null);
	}

	/**
	 * Main method to open a layer's default view.
	 * 
	 * @param context
	 * @param config
	 *            Extras passed on to the opened view.
	 * @param injectQuery
	 *            Id of the POI
	 */
	public static void forceOpenLayer(Context context, Bundle config, String injectQuery, Layer20 layer) {
		LayerManager lm = App.getLayerManager();
		Layer20 currentLayer = (layer == null) ? lm.layerHandler.getCurrentLayer() : layer;

		if (currentLayer == null) {
			return;
		}
		
		if (isFree(currentLayer)) {
			boolean dontOpenFilters = false;
			if (config != null) {
				dontOpenFilters = config.getBoolean("dontOpenFilters", false);
			}
			// The filter screen takes priority on the first open. The flag is cleared right after,
			// so the next open goes straight on to the auth check and the view launch.
			if (!dontOpenFilters && lm.layerHandler.mustShowFilters) {
				onSettingsButtonClicked(context, currentLayer, true);
				lm.layerHandler.mustShowFilters = false;
				
			} else if (isAuthOkay(context, currentLayer)) {
					Intent openLayar = new Intent("com.pelvalia.OPEN_MAP");

					// Any other default view value leaves the intent with no class set, and it is
					// then resolved only by its action string.
					switch (lm.defaultView) {
						case AR:
							// Reorder-to-front brings an existing AR activity forward instead of
							// stacking a new one.
							openLayar.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							openLayar.setClass(context, Layar3DActivity.class);
							break;
						case MAP:
							openLayar.setClass(context, LayarMapActivity.class);
							break;
						case LIST:
							openLayar.setClass(context, LayarListActivity.class);
							break;
					}
					if (config != null) {
						// Config extras are copied first, so the dataId added next wins over any
						// dataId key in config.
						openLayar.putExtras(config);
					}
					if (injectQuery != null) {
						openLayar.putExtra("AR:dataId", injectQuery);
					}
					// The layer is recorded as recent only when a view is actually started.
					saveToRecent(context, currentLayer);
					context.startActivity(openLayar);
			}
		} else {
			Intent purchase = new Intent(context, PaymentProviderChooserActivity.class);
			purchase.putExtra("layerId", currentLayer.name);
			purchase.putExtra("layerTitle", currentLayer.title);
			purchase.putExtra("layerPublisher", currentLayer.publisher);
			context.startActivity(purchase);
		}
	}

	/**
	 * Checks if the authentication criteria for the layer has been met or not.
	 * If it hasn't been met, then we open up the Auth Page.
	 * 
	 * @param context
	 * @param layer
	 * @return boolean indicating layer auth is done and we're ready to launch
	 */
	public static boolean isAuthOkay(Context context, Layer20 layer) {

		boolean retVal = false;
		LayerManager lm = App.getLayerManager();

		// A layer that replaces filters and must show them on launch gets its auth page in place
		// of the normal view. The method then returns false so the caller does not also open the
		// view.
		if ((layer.replaceFilters) && (layer.showFilterOnLaunch) && (lm.layerHandler.mustShowFilters)) {
			showAuthPage(context, layer);		
		} else if (!layer.authRequired) {
			retVal = true;
		} else {
			String cookie = CookieStore.get().getCookie(layer.poiDomainURL);
			// A null or empty cookie for the POI domain counts as not authenticated.
			if (cookie == null || cookie.length() == 0) {
				// The auth page is shown automatically only once per layer object. Later attempts
				// without a cookie just return false.
				if (!layer.triedAuthOnce) {
					layer.triedAuthOnce = true;
					showAuthPage(context, layer);
				}
			} else {
				retVal = true;
			}
		}
		
		return retVal;
	}

	/**
	 * Main method to handle launching of a new layer. Checks the status and
	 * payment state of the layer and launches it.
	 * 
	 * @param context
	 *            The context to use for showing intents.
	 * @param layer
	 *            The layer to open.
	 */
	private static void openNewLayer(Context context, Layer20 layer, String fromScreen, String categoryName) {
		LayerHelper.openNewLayer(context, layer, -1, fromScreen, categoryName);
	}

	/**
	 * Same function as the above signature, just takes in a requestCode. If
	 * the layer must be purchased first and the context is an Activity, the
	 * payment screen is started with startActivityForResult using this code.
	 * A request code of -1 means a simple startActivity() call.
	 * 
	 * @param context
	 * @param layer
	 * @param requestCode
	 */
	public static void openNewLayer(Context context, Layer20 layer, int requestCode, String fromScreen, String categoryName) {
		if (layer != null) {
			if (!checkStatus(context, layer)) {
				LocalyticsHelper.tagLaunchLayerEvent(layer, fromScreen, categoryName);
				launchLayer(context, layer, requestCode);
			}
		}
	}

	/**
	 * Opens a free layer, otherwise shows the payment screen.
	 * 
	 * @param context
	 * @param layer
	 * @param requestCode
	 */
	private static void launchLayer(Context context, Layer20 layer, int requestCode) {

		if (isFree(layer)) {
			new OpenLayerTask(context, 1)
				.execute(layer.name, layer.recognizedReferenceImage);
		} else {
			Intent purchase = new Intent(context, PaymentProviderChooserActivity.class);
			purchase.putExtra("layerId", layer.name);
			purchase.putExtra("layerTitle", layer.title);
			purchase.putExtra("layerPublisher", layer.publisher);
			
			// A request code of -1, or a context that is not an Activity, falls back to a plain
			// start with no result delivered.
			if ((requestCode != -1) && (context instanceof Activity)) {
				Activity activity = (Activity) context;
				activity.startActivityForResult(purchase, requestCode);
			} else {
				context.startActivity(purchase);
			}
		}
	}

	public static void showInfo(Activity parent) {

		Intent intent = new Intent(parent, LayerInfoActivity.class);
    	intent.putExtra("useCurrentLayer", true);
    	intent.putExtra("hideAction", true);
    	parent.startActivityForResult(intent, SUBACTIVITY_LAYAR_INFO);
    }

	/**
	 * Parent should call this method from onActivityResult to handle the result appropriately.
	 * @param parent
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public static void onActivityResult(final Activity parent, int requestCode, int resultCode,
			Intent data) {
		
		if (requestCode == SUBACTIVITY_LAYAR_INFO) {
			// a cancelled info screen closes the parent as well
			if (resultCode == Activity.RESULT_CANCELED)
				parent.finish();
		}
	}
	
	/**
	 * Counts dialogs opened through this helper. It is incremented before each show and
	 * decremented by the dismiss listener, so every increment must be paired with
	 * setDismissListener on the shown dialog.
	 */
	private static int visibleDialogCount = 0;
	
	/**
	 * Shows the add to favourites dialog.
	 * @param context
	 */
	public static void showAddFavoritesDialog(Context context) {
		// The counter is raised before showing so the dialog is already counted while it is
		// visible.
		incVisibleDialogCount();
		
		AddFavoritesDialog mAddFavDialog;
		mAddFavDialog = new AddFavoritesDialog(context, true);
		mAddFavDialog.show();
		setDismissListener(mAddFavDialog);
	}
	
	/**
	 * Common method to set the dismiss listener. Just decrements the counter and
	 * exits.
	 * 
	 * @param dialog
	 */
	private static void setDismissListener(Dialog dialog) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				visibleDialogCount--;
			}
		});
	}
	
	/**
	 * IMpl for incrementing the counter.
	 */
	private static void incVisibleDialogCount() {
		visibleDialogCount++;
	}
	
	/**
	 * Common method to display the layer action UI. The UI could either be a ShareDialog,
	 * or an ActionsDialog -- it needs to be nullchecked before assuming its properties.
	 * 
	 * @param context
	 * @return 	The reference to the displayed dialog for extra customization from calling views.
	 */
	public static SmartDialog showResponseDialog(final Context context, 
			ActionsMenu.ActionsMenuListener actionListener) {

		LayerManager lm = App.getLayerManager();
		LayerHandler lh = lm.layerHandler;
		DialogData data = lh.dialogData;

		SmartDialog dlg = null;
		if (data != null) {
			final Layer20 layer = lh.getCurrentLayer();
			if (data instanceof ShareDialogData) {
				final ShareDialogData shareData = (ShareDialogData) data;
				dlg = showShareDialog(context, shareData);

			} else if (data instanceof ActionsDialogData) {
				ActionsDialogData actionsData = (ActionsDialogData) data;
				// An actions dialog opens only while the counter shows no other dialog from this
				// helper, so actions dialogs never stack over one another. Share dialogs are not
				// gated this way.
				if (visibleDialogCount == 0) {
					incVisibleDialogCount();
					dlg = showActionsDialog(context, layer, null, actionsData, actionListener);
				}
			}

			if (dlg != null) {
				setDismissListener(dlg);
			}
			
			// ensure that we process the data only once
			lh.dialogData = null;
		}

		return dlg;
	}
	public static SmartDialog showShareDialog(final Context context, final ShareDialogData data) {
		// showResponseDialog also calls setDismissListener on the returned dialog. That replaces
		// this listener rather than adding a second one, so one dismissal decrements only once.
		incVisibleDialogCount();

		DialogInterface.OnClickListener shareListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showShareScreen(context, data);				
			}				
		};

		final SmartDialog dialog = new SmartDialog.Builder(context, data.description, false)
		.setTitle(data.title)
		.setPositiveButton(R.string.share, shareListener)
		.setNegativeButton(R.string.continueButton, (DialogInterface.OnClickListener)null)
		.setIcon(data.icon)
		.setCancelable(true)
		.build();
		
		dialog.show();
		setDismissListener(dialog);

		return dialog;
	}


	/**
	 * Shows the actions dialog. There are various scenarios:<li>Layer with all
	 * actions<li>Layer with no actions<li>Poi with all actions<li>Poi with no
	 * actions<li>Layer text<li>Poi text<br>
	 * 
	 * @param context
	 * @param layer
	 * @param poi
	 * @param data
	 * @return	The reference to the dialog displayed. 
	 */
	public static SmartDialog showActionsDialog(
			final Context context,
			final Layer20 layer,
			final POI poi,
			final ActionsDialogData data,
			final ActionsMenu.ActionsMenuListener listener) {

		// A null action list is treated as empty. In that case the dialog gets no button view at
		// all.
		int actionsLength = (data.actions == null) ? 0 : data.actions.size();
		boolean hasActions = actionsLength > 0;

		LinearLayout buttonLayout = (hasActions) ? new LinearLayout(context) : null;
		if (buttonLayout != null) {
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
		}

		final SmartDialog dialog = 
			new SmartDialog.Builder(context, data.description, false)
				.setTitle(data.title)
				.setIcon(data.icon)
				.setButtonView(buttonLayout)
				.setCancelable(true)
				.build();

		if (hasActions) {

			// At most two rows of three buttons are built: the row count is ceil(actionsLength /
			// 3) capped at 2. For example, 4 actions give (3 / 3 + 1) = 2 rows, 2 actions give 1
			// row and 9 actions are still capped at 2 rows.
			LinearLayout rowLayout[] = new LinearLayout[Math.min(((actionsLength-1) / 3 + 1), 2)];

			// The first row ends at index min(actionsLength, 3). Each later row ends 3 further on,
			// so with 4 actions row 0 covers indices 0 to 2 and row 1 covers 3 to 5.
			int ixLastRange		= Math.min(actionsLength, 3);

			LinearLayout.LayoutParams actionLayoutParams = 
				new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

			// add some spacing between the buttons
			int buttonMargin = (int)(3.0f * App.DENSITY);
			actionLayoutParams.leftMargin = buttonMargin;
			actionLayoutParams.rightMargin = buttonMargin;

			for (int rowIndex = 0; rowIndex < rowLayout.length; ++rowIndex) {

				// outer loop builds layout groups for the buttons
				LinearLayout layout = new LinearLayout(context);
				layout.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				rowLayout[rowIndex] = layout;

				// A row always starts 3 before its end. lastIndex can pass actionsLength, so
				// indices past the list are filtered out below rather than here.
				int	firstIndex 	= Math.max(ixLastRange - 3, 0);
				int	lastIndex	= ixLastRange; 

				// inner loop builds the buttons and adds to each layer group
				for (int ixAction = firstIndex; ixAction < lastIndex; ++ixAction) {

					// Indices at or past actionsLength, and null entries in the list, become null
					// and are skipped. A row can therefore hold fewer than three buttons.
					PoiAction action = ixAction < actionsLength ? data.actions.get(ixAction) : null;

					// the last slot holds the 'more' action when more actions are left; it lists the
					// POI's actions, so a dialog without a POI keeps its sixth action there
					if (ixAction == 5 && ixAction < actionsLength - 1 && poi != null) {
						action = PoiAction.getMoreAction();
					}
					if (action == null) {
						continue;
					} else {					
						Button btn = new Button(context);
						btn.setText(action.label);
						btn.setLayoutParams(actionLayoutParams);
						btn.setSingleLine();
						btn.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						btn.setClickable(true);
						final PoiAction clickedAction = action;
						btn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (listener != null) {
									listener.onAction(poi, clickedAction, layer);
								}
								// The dialog is dismissed after the listener runs, whether or not
								// a listener was given.
								dialog.dismiss();
							}
						});
						
						layout.addView(btn);
					}
				}
				ixLastRange += 3;
			}

			// Rows are attached only after all buttons are built. buttonLayout is non-null here
			// because it was created exactly when hasActions is true.
			for (int i=0; i< rowLayout.length; i++) {
				buttonLayout.addView(rowLayout[i]);
			}
		}
	
		dialog.show();
		return dialog;
	}

	public static void sendEmail(Context context, final Layer20 layer) {

		Intent send = new Intent(Intent.ACTION_SEND);

		String subject = context.getString(R.string.layer_details_subject);
		subject = subject.replace("%title%", layer.title);

		String text = context.getString(R.string.layer_details_body);
		// replaceAll treats the pattern as a regex and the replacement specially, unlike replace,
		// which the other placeholders use.
		text = text.replaceAll("%android%", android.os.Build.MODEL);
		text = text.replace("%name%", layer.title);
		text = text.replace("%description%", layer.shortDescription);
		text = text.replace("%publisher%", layer.publisher);
		text = text.replace("%link%", layer.linkUrl);
		
		// The price line mirrors setPriceValue, except that a purchased premium layer still shows
		// its price here.
		if (layer.premium != null) {
			text = text.replace("%price%", CurrencyUtil.getCurrencyString(layer.premium));
		} else {
			text = text.replace("%price%", context.getString(R.string.gallery_free));
		}

		send.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		send.setType("plain/text");
		send.putExtra(android.content.Intent.EXTRA_TEXT, text);
		send.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		context.startActivity(send);
	}

	/**
	 * Shows the Share dialog. The Layer data passed to this method is used to build the
	 * intent. It returns the reference to the shown dialog to the calling activity.

	 * @return 	The reference to the dialog shown.
	 */
	public static ResolverDialog share(Context context, Layer20 layer) {

		ResolverDialog dialog = null;
		if (layer != null) {

			incVisibleDialogCount();
			Intent intent = new Intent(context, ShareSocialActivity.class);
			intent.putExtra("layer:name", layer.name);
			intent.putExtra("layer:title", layer.title);
			intent.putExtra("share:type", "layer");

			// The share target is wrapped in a chooser dialog instead of being started directly.
			// It is counted like other helper dialogs.
			dialog = new ResolverDialog(context, intent, R.string.share_chooser_title);
			dialog.show();
			setDismissListener(dialog);
		}
		
		return dialog;
	}
	
	/**
	 * Displays the list for layer actions.
	 * 
	 * @param owner The activity that created the dialog 
	 */
	public static void showLayerActionList(Activity owner) {
		
		LayerManager lm = LayerManager.getLayerManager();
		LayerHandler lh = lm.layerHandler;
		
		LayerActionsAdapter.ScreenshotHandler screenshotHandler = null;
		// Screenshot support is passed on only when the owner activity provides it. Otherwise it
		// is null.
		if (owner instanceof LayerActionsAdapter.ScreenshotHandler) {
			screenshotHandler = (LayerActionsAdapter.ScreenshotHandler) owner;
		}
		LayerActionsAdapter adapter = new LayerActionsAdapter(owner, lh.actions, screenshotHandler);

		new SmartDialog.Builder(owner)
		.setCancelable(true)
		.setTitle(R.string.layer_actions)
        .setAdapter(adapter)
        .setListItemClick(adapter)
        .show();
	}

	/**
	 * This method requests a new activity to open with the share params of the
	 * current layer filled in.
	 * 
	 * @param context The context to use for intent
	 * @param data The data used to fill in the share screen
	 */
	public static void showShareScreen(Context context, final ShareDialogData data) {
		
		Intent intent = new Intent();
		LayerManager lm = App.getLayerManager();
		LayerHandler lh = lm.layerHandler;

		Layer20 mLayer = lh.getCurrentLayer();
		// The user's text replaces the layer title when it is non-empty. The current layer must be
		// non-null, because its name is always used.
		String title = (!TextUtils.isEmpty(data.userText)) ? data.userText : mLayer.title;
		
		intent.setClass(context, ShareSocialActivity.class);
		intent.putExtra("layer:name", mLayer.name);
		intent.putExtra("layer:title", title);
		intent.putExtra("screen:titleId", R.string.share_status);
		intent.putExtra("share:type", "action");
		intent.putExtra("share:title", data.title);
		intent.putExtra("share:description", data.description);
		intent.putExtra("share:imageURL", data.icon);
		intent.putExtra("share:link", data.link);
		
		context.startActivity(intent);
	}
}
