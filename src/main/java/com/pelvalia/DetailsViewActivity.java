/*
 * Shows a URL in a WebView, taking the title, the URL, a restart flag and optional POST data from
 * the launching Intent. A custom WebViewClient intercepts URLs that are not ordinary web pages.
 * Video and audio schemes go to player activities, open-layer URLs either refresh the current
 * layer or start a background task that downloads a new one, and internal URIs finish the activity
 * with a result. Anything else goes to a chooser. The needRestart flag, read once in onCreate,
 * decides whether the back key, a layer refresh or the return page reopens the current layer
 * before finishing. isYoutubeAppPresent and youtubeInfo are filled in onCreate so that
 * onLoadResource can hand YouTube video loads to the installed app.
 */
package com.pelvalia;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerHandler;
import com.pelvalia.data.layer.LayerHelper;
import com.pelvalia.data.layer.LayerManager;
import com.pelvalia.util.MyConfig;
import com.pelvalia.util.UriHelper;
import com.pelvalia.util.WebViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class will create a new view with a web view in it and load the
 * specified URL (passed in the Intent)
 */
public class DetailsViewActivity extends OurActivity {
	
	private static final String TAG = "layar." + DetailsViewActivity.class.getSimpleName();

	/**
	 * Intent extra keys read in onCreate; callers must use these exact names when launching the
	 * activity.
	 */
	public static final String EXTRAS_TITLE = "Title";

	public static final String EXTRAS_URL_TO_OPEN = "UrlToOpen";
	
	public static final String EXTRAS_RESTART_AR_VIEW = "RestartARView";
	
	public static final String EXTRAS_POST = "Post";

	public static final String EXTRAS_POST_DATA = "PostData";
	
	public static final String EXTRAS_REFERER = "Referer";
	
	private WebView mWebView;

	/**
	 * URL being shown; when the Intent carries none, onCreate uses the about URI, and
	 * onPageFinished reloads it after the dummy page finishes.
	 */
	private String mCurrentUrl = null;
	
	/**
	 * Set together with youtubeInfo by findYoutubeAppPresence; when false, youtubeInfo stays null.
	 */
	private boolean isYoutubeAppPresent;
	
	private ResolveInfo youtubeInfo;

	private final WebViewClient mWebViewClient = new CustomWebViewClient();
	private View mLoadingPanel;

	private ProgressBar mLoadingProgress;

	/**
	 * When true, leaving this view by back key, layer refresh or return page reopens the current
	 * layer first.
	 */
	private boolean needRestart = false;
	
	private static final String TWITTER_AGENT = "Mozilla/5.0 AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	/**
	 * When a page with exactly this URL finishes loading, onPageFinished loads mCurrentUrl in its
	 * place.
	 */
	private static final String DUMMY_URL = "http://localhost/";

	@Override
	public boolean useNavigationBar() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);
		final Intent intent = getIntent();

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(0);
		mLoadingPanel = findViewById(R.id.loadingPanel);
		mLoadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
		mLoadingProgress.setIndeterminate(false);
		mLoadingProgress.setMax(100);
		mLoadingProgress.setProgress(0);

		final String title = intent.getStringExtra(EXTRAS_TITLE);
		if (title != null) {
			setTitle(title);
		}

		needRestart = intent.getBooleanExtra(EXTRAS_RESTART_AR_VIEW, false);
		
		mCurrentUrl = intent.getStringExtra(EXTRAS_URL_TO_OPEN);
		if (mCurrentUrl == null) {
			// Needed because later steps call contains on mCurrentUrl.
			mCurrentUrl = UriHelper.getInstance().getAboutUri().toString(); 
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mLoadingProgress.setProgress(newProgress);
				// Progress runs from 0 to 100, and the panel is hidden only at exactly 100.
				mLoadingPanel.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		
		this.isYoutubeAppPresent	=	findYoutubeAppPresence();
		
		// Report Android 2.1 in the user agent for youtube pages
		if(MyConfig.getSdkVersion()>=8 && mCurrentUrl.contains("youtube.com/")) {
			String currentUserAgent = mWebView.getSettings().getUserAgentString();
			// Example: "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us) ..." becomes "Mozilla/5.0
			// (Linux; U; Android 2.1; en-us) ...", because the text from "Android " up to the next
			// ";" is replaced.
			int locationToInsert = currentUserAgent.indexOf("Android ");
			int locationEnd = currentUserAgent.indexOf(";", locationToInsert);
			int locationStartOfLastPart = currentUserAgent.length();

			String newUserAgent = currentUserAgent.substring(0, locationToInsert) + "Android 2.1" + currentUserAgent.substring(locationEnd, locationStartOfLastPart);
			
			mWebView.getSettings().setUserAgentString(newUserAgent);
		}
		
		// Checked after the YouTube rewrite, so a URL containing both hosts ends up with the fixed
		// agent.
		if(mCurrentUrl.contains("twitter.com")) {
			mWebView.getSettings().setUserAgentString(TWITTER_AGENT);
		}

		// this is code for post urls.
		if (intent.getExtras()!=null && intent.getBooleanExtra(EXTRAS_POST, false)) {			
			// With the POST flag set but no data bundle, no page is loaded at all.
			Bundle paramsBundle = intent.getBundleExtra(EXTRAS_POST_DATA);
			if (paramsBundle != null) {
				String contents = postUrl(mWebView, mCurrentUrl, paramsBundle);
				if (contents != null) {
					mWebView.loadData(contents, "text/html", "utf-8");
				}
			}
		} else {
			// The GET path sends platform and app version headers, plus a Referer when the Intent
			// has one.
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("X-Layar-OS", "Android");
			extraHeaders.put("X-Layar-OS-Version", Build.VERSION.RELEASE);
			extraHeaders.put("X-Layar-Version", "6.2.3");
			if (intent.hasExtra("Referer")) {
				extraHeaders.put("Referer", intent.getStringExtra("Referer"));
			}
			mWebView.loadUrl(mCurrentUrl, extraHeaders);
		}
	}

	/**
	 * Executes the POST request to targetUrl in the web view with the specified postData content.
	 * Always returns null.
	 */
	public String postUrl(WebView webView, String targetUrl, Bundle postData) {
		// getBytes() uses the platform default charset, so the body bytes depend on the device.
		webView.postUrl(targetUrl, bundleToPostData(postData).getBytes());
		return null;
	}

	/**
	 * Joins a Bundle into a key=value&amp;... postdata string.
	 */
	private static String bundleToPostData(Bundle postData) {
		// Example: a bundle with a=1 and b=2 gives "a=1&b=2"; values are not URL-encoded, and the
		// pair order follows keySet iteration.
		StringBuilder postDataB = new StringBuilder();
		for (String key : postData.keySet()) {
			if (postDataB.length() > 0) {
				postDataB.append("&");
			}
			postDataB.append(key + "=" + postData.getString(key));
		}
		return postDataB.toString();
	}

	@Override
	protected void onResume() {
		// Cookie syncing runs only while the activity is in the foreground; onPause stops it.
		CookieSyncManager.getInstance().startSync();
		super.onResume();
	}

	@Override
	protected void onPause() {
		CookieSyncManager.getInstance().stopSync();
		WebViewUtils.callOnPause(mWebView);
		super.onPause();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * The back button reopens the current layer and finishes the details view if needRestart is set
	 * @see #needRestart
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Ignore the search key.
			ret = false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && needRestart) {
			// Reopening the layer before finish returns the user to the AR view instead of the
			// previous screen.
			LayerHelper.openCurrentLayer(this);
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	private boolean findYoutubeAppPresence() {
		PackageManager pm = getPackageManager();
		
		// Lists activities that handle the vnd.youtube scheme; the first whose package name
		// contains the YouTube package is kept.
		List<ResolveInfo> mList = pm.queryIntentActivities(
				new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://")),
				PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		
		if (mList != null && !mList.isEmpty()) {
			for (ResolveInfo info : mList) {
				if(info.activityInfo.applicationInfo.packageName.contains("com.google.android.youtube"))
				{
					youtubeInfo = info;
				
					return true;
				}
			}
		}
		return false;
	}
	
	
	private String getYoutubeVideoId(String link) {
		String videoId = null;
		if(!TextUtils.isEmpty(link)) {
			Pattern p = Pattern.compile("(?<=\\?v=)[^&=#\\?]+");
			Matcher m = p.matcher(link);
			try {
				if(m.find()) {
					videoId = m.group();
				}
				
			} catch (Exception e) {
				// Ignore.
			}
		}
		return videoId;
	}
	
	
	/**
	 * The webviewclient which handles the layar-url when returning from an action.
	 */
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// Let the web view load ordinary web pages itself
				if (url.startsWith("https") || (url.startsWith("http") && !url.startsWith("http://m.arviewer.example/open/"))) {
					return false;
				}

				if (url.startsWith("video://")) {
					String video = url.replaceFirst("video://", "http://");
					final Intent i = new Intent(view.getContext(), VideoActivity.class);
					i.setData(Uri.parse(video));
					view.getContext().startActivity(i);
					return true;
				}

				if (url.startsWith("audio://")) {
					String audio = url.replaceFirst("audio://", "http://");
					final Intent i2 = new Intent(view.getContext(), AudioActivity.class);
					i2.setData(Uri.parse(audio));
					view.getContext().startActivity(i2);
					return true;
				}

				if (url.startsWith("http://m.arviewer.example/open/") || url.startsWith("layar://")) {
					// The rewrite makes the layer name the authority: prefix +
					// "mylayer?action=update" gives authority "mylayer" and query "action=update".
					Uri uri = Uri.parse(url.replace("http://m.arviewer.example/open/", "layar://"));
					String layerName = uri.getAuthority();
					LayerManager layerManager = LayerManager.getLayerManager();
					Layer20 layer = layerManager.layerHandler.getCurrentLayer();

					// A null current layer or a different name takes the download branch.
					if (layer != null && layerName.equals(layer.name)) {
						// Refresh the current layer
						LayerHandler.setFilters(uri, layer);
						layerManager.layerHandler.setShareDialogData(uri);
						// A missing action means refresh; any other value besides refresh or
						// update forces no update, but the activity still finishes.
						String refreshAction = uri.getQueryParameter("action");
						if (refreshAction == null) {
							refreshAction = "refresh";
						}
						if (refreshAction.equals("refresh")) {
							layerManager.layerHandler.forcePOIUpdate(true, uri.getQuery());
						} else if (refreshAction.equals("update")) {
							layerManager.layerHandler.forcePOIUpdate(false, uri.getQuery());
						}
						// If we come from the AR view open it when the layer returns
						if ( DetailsViewActivity.this.needRestart ) {
							LayerHelper.openCurrentLayer( DetailsViewActivity.this );
						}
						finish();
					} else {
						// Download and open a new layer.
						new LoadNewLayerTask().execute(uri);
					}
					return true;
				}

				Uri uri = Uri.parse(url);
				// Results 0, 4, 5, 6 and 7 fall through to the generic handling below; every other
				// value finishes this activity.
				int internalResult = LayarInternalHandler.parseInternalUri(uri);
				if (internalResult != 0 && internalResult != 4 && internalResult != 5 && internalResult != 6
						&& internalResult != 7) {
					// Finish with a result for internal URIs
					if (internalResult == 1) {
						setResult(RESULT_OK);
					} else if (internalResult == 2) {
						setResult(RESULT_FIRST_USER);
					} else if (internalResult == 2) {
						setResult(RESULT_CANCELED);
					}
					finish();
					return true;
				}

				if(!TextUtils.isEmpty(url) && url.contains("youtube") && url.indexOf("?")!=-1) {
					// For YouTube URLs the query is stripped, so the chooser gets only the part
					// before "?".
					uri	=	Uri.parse(url.substring(0	,	url.indexOf("?")));
				}
				
				// Let android handle the URL by opening an activity that can
				// handle it
				final Intent i3 = new Intent(Intent.ACTION_VIEW, uri);
				// The new-task flag is set on the inner intent before the chooser wraps it.
				i3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				view.getContext().startActivity(Intent.createChooser(i3, "Choose application"));
				return true;
			} catch (Exception e) {
				// Ignore.
			}
			// Otherwise let the web view load the URL itself.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Ignore errors and show toast.
			Toast.makeText(DetailsViewActivity.this, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The return page forces a POI refresh, optionally reopens the layer, and closes this
			// view.
			if (url.startsWith("http://dev.arviewer.example/media/getbacktoapp.html")) {
				LayerManager layerManager = LayerManager.getLayerManager();
				// Update the POIs
				layerManager.layerHandler.forcePOIUpdate(true, null);
				if(DetailsViewActivity.this.needRestart) {
					LayerHelper.openCurrentLayer(DetailsViewActivity.this);
				}
				finish();
			} else {
				// Sync cookies.
				CookieSyncManager.getInstance().sync();
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);
				// If the dummy page was loaded, load the requested page now
				if (mCurrentUrl != null && DUMMY_URL.equals(url)) {
					view.loadUrl(mCurrentUrl);
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			// Runs for every resource load, including sub-resources; it acts only when the YouTube
			// app was found.
			if(url.contains("youtube.com") && isYoutubeAppPresent) {
				String encodeduri	=	null;
				try {
					// Decoding lets encoded query text such as "%3Fv%3D" match the "?v=" pattern;
					// if decoding throws, encodeduri stays null and no video id is found.
					encodeduri = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String videoId = getYoutubeVideoId(encodeduri);
				if(!TextUtils.isEmpty(videoId)  && youtubeInfo != null) {
					// Stops the web load and opens the video in the exact activity found earlier,
					// then closes this view.
					view.stopLoading();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
					i.setComponent(new ComponentName(youtubeInfo.activityInfo.applicationInfo.packageName, youtubeInfo.activityInfo.name));
					startActivity(i);
					DetailsViewActivity.this.finish();
				}
			}
		}
	}

	/**
	 * Task to download and open a new layer
	 */
	private class LoadNewLayerTask extends AsyncTask<Uri, Void, LayerManager.LayerResponse> implements DialogInterface.OnCancelListener {

		/**
		 * Set in onPreExecute and doInBackground and read in onPostExecute, which runs after both.
		 */
		ProgressDialog dialog;
		Uri uri;
		LayerManager layerManager;

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 * This loads the layer
		 */
		@Override
		protected LayerManager.LayerResponse doInBackground(Uri... args) {
			uri = args[0];
			layerManager = LayerManager.getLayerManager();
			// The URI authority is used as the name of the layer to fetch.
			LayerManager.LayerResponse layerResp = layerManager.getLayer(uri.getAuthority());
			return layerResp;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 * This starts the dialog
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(DetailsViewActivity.this);
			dialog.setMessage(getResources().getText(R.string.details_loading));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(this);
			dialog.show();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 * This handles the loaded results of the layer download.
		 */
		@Override
		protected void onPostExecute(final LayerManager.LayerResponse layerResp) {
			dialog.dismiss();
			// Code 0 with a layer makes it current and opens it; code 0 with a null layer does
			// nothing and leaves the view open; nonzero codes go to the shared error handling.
			final int code = layerResp.responseCode;
			if (code == 0) {
				final Layer20 result = layerResp.layer;
				if (result != null) {
					layerManager.layerHandler.setCurrentLayer(result, true, uri);
					LayerHelper.openCurrentLayer(DetailsViewActivity.this);
					finish();
				}
			} else {
				helper.downloadErrorHandling(code, true, -1, false);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
		 * This cancels the async task
		 */
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			// Cancelling when the dialog is dismissed stops the task; AsyncTask then skips
			// onPostExecute, so the activity stays on the page.
			cancel(true);
		}
	}
}
