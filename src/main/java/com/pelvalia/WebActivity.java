/*
 * Opens a URL from the UrlToOpen extra, or a default URL, in a WebView with JavaScript, DOM
 * storage, file access and geolocation enabled, sending Spec's request headers plus an optional
 * Referer. Before loading, it rewrites the user agent for YouTube and Twitter URLs and records
 * whether a YouTube app and a PDF viewer can be resolved. Navigation, progress and downloads are
 * delegated to helper objects built with this activity. openYoutubeApp hands a video id to the
 * YouTube app, closes this activity and may post a TitleUpdateEvent. The lifecycle methods pause
 * and resume cookie sync and the WebView, re-attach the download listener, and on destroy tear
 * down the WebView and cancel any unfinished download.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalia.data.download.DownloadTask;
import com.pelvalia.data.download.DownloadTaskListener;
import com.pelvalia.localytics.BaseActivity;
import com.pelvalia.player.EventBus;
import com.pelvalia.player.LayoutIds;
import com.pelvalia.player.MenuIds;
import com.pelvalia.player.Spec;
import com.pelvalia.player.StringIds;
import com.pelvalia.player.ViewIds;
import com.pelvalia.player.events.TitleUpdateEvent;
import com.pelvalia.util.IntentUtils;
import com.pelvalia.util.UrlBuilder;
import com.pelvalia.util.WebViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows web content in a WebView. YouTube video links are handed to the YouTube app when it is
 * installed.
 */
public class WebActivity extends BaseActivity {

  static final String TAG = WebActivity.class.getSimpleName();

  WebView webView;
  /**
   * The initial page URL; the open-in-browser menu item uses this field.
   */
  String url = null;
  private ViewGroup rootLayout;
  View loadingPanel;
  ProgressBar loadingProgress;
  String title;
  /**
   * Set once in onCreate from what the package manager can resolve at that moment.
   */
  boolean youtubeAvailable;
  boolean pdfViewerAvailable;
  private ResolveInfo youtubeResolveInfo;
  /**
   * Cancelled in onDestroy if unfinished; onResume re-attaches downloadListener to it.
   */
  DownloadTask activeTask;

  private final WebViewClient webViewClient = new LayarWebViewClient(this);

  DownloadTaskListener downloadListener = new WebDownloadTaskListener(this);

  private AlertDialog createDownloadDialog() {
    // Built through onCreateDialog when dialog id 111 is requested.
    return new AlertDialog.Builder(this).setMessage(StringIds.download_message).setPositiveButton(
        getString(StringIds.yes), new DownloadConfirmListener(this)).setNegativeButton(StringIds.no,
        new DownloadCancelListener(this)).create();
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView history first and leaves the activity only when there is
    // none.
    if (webView.canGoBack()) {
      // Stay in Layar when multiple pages are open.
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, or the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.layar_activity_web);
    Intent intent = getIntent();
    rootLayout = (ViewGroup) findViewById(ViewIds.root_layout);
    webView = (WebView) findViewById(ViewIds.webview);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    loadingPanel = findViewById(ViewIds.loadingPanel);
    loadingProgress = (ProgressBar) findViewById(ViewIds.loadingProgress);
    // Determinate bar with range 0 to 100.
    loadingProgress.setIndeterminate(false);
    loadingProgress.setMax(100);
    loadingProgress.setProgress(0);

    // The same Title extra also labels the toolbar in bindToolbarButtons.
    String title = intent.getStringExtra("Title");
    if (title != null) {
      setTitle(title);
    }

    url = intent.getStringExtra("UrlToOpen");
    if (url == null) {
      url = UrlBuilder.getInstance().getDefaultUrl().toString();
    }

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setGeolocationEnabled(true);
    webView.getSettings().setGeolocationDatabasePath(getCacheDir().getAbsolutePath());
    webView.setWebViewClient(webViewClient);
    webView.setWebChromeClient(new LayarWebChromeClient(this));
    webView.setDownloadListener(new WebDownloadListener(this));
    youtubeAvailable = findYoutubeApp();
    pdfViewerAvailable = hasPdfViewer();

    // Replaces the version after "Android " up to the next ";". For example, "Mozilla/5.0 (Linux;
    // U; Android 4.0.3; en-us) ..." becomes "Mozilla/5.0 (Linux; U; Android 2.1; en-us) ...". The
    // check looks only at the initial URL.
    if (Build.VERSION.SDK_INT >= 8 && url.contains("youtube.com/")) { // report Android 2.1 to youtube
      String userAgent = webView.getSettings().getUserAgentString();
      int start = userAgent.indexOf("Android ");
      int end = userAgent.indexOf(";", start);
      String beforeAndroidVersion = userAgent.substring(0, start);
      String afterAndroidversion = userAgent.substring(end, userAgent.length());
      webView.getSettings().setUserAgentString(beforeAndroidVersion + "Android 2.1"
          + afterAndroidversion);
    }

    // Runs after the YouTube rewrite and replaces the whole user agent string.
    if (url.contains("twitter.com")) { // generic mobile user agent for twitter
      webView.getSettings().setUserAgentString(
          "Mozilla/5.0 AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
    }

    // The POST branch loads content only when the Post flag, a PostData bundle and non-null HTML
    // are all present; it never calls loadUrl.
    if (intent.getExtras() != null && intent.getBooleanExtra("Post", false)) {
      Bundle extras = intent.getBundleExtra("PostData");
      if (extras != null) {
        String html = buildPostHtml(webView, url, extras);
        if (html != null) {
          webView.loadData(html, "text/html", "utf-8");
        }
      }
    } else {
      // Copying into a new map lets the Referer be added without changing Spec's header map.
      Map<String, String> headers = new HashMap<String, String>();
      headers.putAll(Spec.getInstance().getRequestHeaders());
      if (intent.hasExtra("Referer")) {
        headers.put("Referer", intent.getStringExtra("Referer"));
      }
      webView.loadUrl(url, headers);
    }

    bindToolbarButtons();
  }

  /**
   * Returns the HTML to load into the WebView for a POST action. No HTML is built, so this
   * returns null and nothing is loaded.
   */
  private String buildPostHtml(final WebView webView, final String url, final Bundle bundle) {
    return null;
  }

  private boolean findYoutubeApp() {
    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"));
    // The ResolveInfo is kept so openYoutubeApp can target that exact activity.
    youtubeResolveInfo = IntentUtils.resolveActivity(this, sendIntent, "com.google.android.youtube");
    return youtubeResolveInfo != null;
  }

  private boolean hasPdfViewer() {
    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
    sendIntent.setType("application/pdf");
    return IntentUtils.isIntentAvailable(this, sendIntent);
  }

  final boolean isYoutubeUrl(String url) {
    // Plain substring match anywhere in the URL, so a query parameter containing "youtu.be" also
    // matches.
    return url.contains("youtube.com") || url.contains("youtu.be");
  }

  final boolean openYoutubeApp(String urlString) {
    String decoded = null;
    try {
      // Decoding exposes an encoded "?v=" inside a wrapped URL. If decoding fails, decoded stays
      // null, no id is found and the method returns false.
      decoded = URLDecoder.decode(urlString, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Do nothing
    }
    String videoId = extractYoutubeVideoId(decoded);

    boolean youtubeOpened = false;
    // The handoff happens only when both a video id and a resolved app exist. stopLoading keeps
    // the WebView from continuing to the page, and the explicit component targets the resolved
    // activity.
    if (!TextUtils.isEmpty(videoId) && youtubeResolveInfo != null) {
      webView.stopLoading();
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
      intent.setComponent(new ComponentName(
          youtubeResolveInfo.activityInfo.applicationInfo.packageName,
          youtubeResolveInfo.activityInfo.name));
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      startActivity(intent);
      finish();

      sendTitleUpdate(videoId);
      youtubeOpened = true;
    }
    return youtubeOpened;
  }

  private String extractYoutubeVideoId(String urlString) {
    String videoId = null;
    if (!TextUtils.isEmpty(urlString)) {
      // The lookbehind requires "?v=" and captures up to the next &, =, # or ?. For example,
      // "watch?v=abc123&t=5" gives "abc123", while "watch?feature=x&v=abc123" gives null because v
      // is not the first parameter.
      Pattern pattern = Pattern.compile("(?<=\\?v=)[^&=#\\?]+");
      Matcher matcher = pattern.matcher(urlString);
      try {
        if (matcher.find()) {
          videoId = matcher.group();
        }
      } catch (Exception e) {
        // No video id
      }
    }
    return videoId;
  }

  private void sendTitleUpdate(String videoId) {
    Bundle extras = getIntent().getExtras();
    // The event is posted only when the SendTitleUpdate extra is true, carrying the video id,
    // layer name and action JSON from the extras.
    if (extras.getBoolean("SendTitleUpdate", false)) {
      String layerName = extras.getString("LayerName");
      String action = extras.getString("ActionAsJson");
      EventBus.getInstance().post(new TitleUpdateEvent(videoId, layerName, action));
    }
  }

  /**
   * Sets up the action bar icon, title and buttons.
   */
  private void bindToolbarButtons() {
    // Without extras the toolbar title is set to null.
    Bundle extras = getIntent().getExtras();

    ImageView homeButton = (ImageView) findViewById(ViewIds.home);
    Spec spec = Spec.getInstance();
    homeButton.setImageResource(spec.getHomeIconResId());
    ((TextView) findViewById(ViewIds.action_bar_title)).setText(
        extras != null ? extras.getString("Title") : null);

    View stopButton = (View) findViewById(ViewIds.btn_refresh);
    stopButton.setOnClickListener(new RefreshClickListener(this));

    View shareButton = (View) findViewById(ViewIds.btn_share);
    shareButton.setOnClickListener(new ShareClickListener(this));
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreateDialog(int)
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    // Id 111 is the download confirmation; all other ids go to the default handler.
    switch (id) {
    case 111:
      dialog = createDownloadDialog();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(MenuIds.layar_activity_web, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // The WebView is detached from the layout before it is stopped and destroyed.
    if (rootLayout != null && webView != null) {
      rootLayout.removeView(webView);
      webView.stopLoading();
      webView.destroy();
    }

    // Only a task that has not finished is cancelled, with interruption allowed.
    if (activeTask != null && activeTask.getStatus() != AsyncTask.Status.FINISHED) {
      activeTask.cancel(true);
      activeTask = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Swallow search press
    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
      // Returning false for the search key skips the default search handling.
      return false;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean didOpenBrowser = false;
    // Opens the url field in whichever app handles ACTION_VIEW for it.
    if (item.getItemId() == ViewIds.menu_open_browser) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      startActivity(intent);
      didOpenBrowser = true;
    } else {
      didOpenBrowser = super.onOptionsItemSelected(item);
    }
    return didOpenBrowser;
  }

  @Override
  protected void onPause() {
    // Cookie sync stops here and restarts in onResume.
    CookieSyncManager.getInstance().stopSync();

    WebViewUtils.pauseWebView(webView);

    super.onPause();
  }

  @Override
  protected void onResume() {
    CookieSyncManager.getInstance().startSync();
    if (activeTask != null) {
      // Points a running download back at this activity's listener.
      activeTask.setListener(downloadListener);
    }
    super.onResume();
  }
}
