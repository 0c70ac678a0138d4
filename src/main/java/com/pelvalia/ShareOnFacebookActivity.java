/*
 * Shows a Facebook share screen that previews either an image or a link taken from the intent
 * extras, logs the user in through the Facebook SDK Session, and posts. onCreate copies the extras
 * into arguments, picks image mode or link mode, starts login only on a fresh create, and enables
 * the post controls once the active session holds publish_actions. startLogin reuses or creates
 * the active session, then either asks for publish permission or opens the session with a
 * SessionStatusCallback. post() sends a feed request or a photo upload, both reporting to
 * uploadCallback, and finishes the activity without waiting for the asynchronous result.
 */
package com.pelvalia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionLoginBehavior;
import com.pelvalia.player.LayoutIds;
import com.pelvalia.player.Spec;
import com.pelvalia.player.StringIds;
import com.pelvalia.player.ViewIds;
import com.pelvalia.util.ImageManager;
import com.pelvalia.util.IntentUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user log in to Facebook and write a post with a link or an image.
 * 
 * Call this activity with an extras bundle that may contain the following keys:
 * <ul>
 * <li>'show_description' - a boolean, true if missing.</li>
 * <li>'title' - a string shown as the title of the link.
 * <li>'description' - a string shown as the description of the link.
 * <li>'image_uri' - a Uri of the image to upload.
 * <li>'link' - a string with the URL to share.
 * <li>'message' - a string with the default value of the input field for writing new posts.
 * </ul>
 * All extras are sent along with a feed post.
 */
public class ShareOnFacebookActivity extends Activity {
  protected static final String TAG = ShareOnFacebookActivity.class.getSimpleName();

  /**
   * Copy of the intent extras; postFeedMessage sends every entry as a request parameter.
   */
  private Bundle arguments;
  private TextView windowTitle;
  private TextView linkTitle;
  private TextView linkDescription;
  private Button postButton;
  private ImageView imageToShare;
  /**
   * Non-null only in image mode, and post() uses it to choose a photo upload over a feed post.
   */
  private Uri imageUri;
  private View linkLayout;
  private TextView linkUrl;
  /**
   * Loaded once in onCreate and handed to the upload request; null if the image could not be read.
   */
  private Bitmap bitmap;
  ImageView userPhoto;
  private EditText messageInput;
  private boolean showDescription;

  /**
   * One callback instance is shared by feed posts and photo uploads.
   */
  private Request.Callback uploadCallback = new ShareRequestCallback(this);

  /*
   * Setup the activity to show an image and a writeable text box
   * @return the bitmap loaded from the uri, or null if it could not be loaded
   */
  private Bitmap loadImage(final Uri imageUri) {
    // The UI switches to image mode before loading, so the screen stays in image mode with an
    // empty preview if the load fails.
    linkLayout.setVisibility(View.GONE);
    imageToShare.setVisibility(View.VISIBLE);
    windowTitle.setText(StringIds.share_on_facebook_write_post);
    postButton.setText(StringIds.share_on_facebook_post);
    messageInput.setHint(StringIds.share_on_facebook_whats_on_your_mind);
    Bitmap bitmap = null;
    try {
      // Decodes the full image through the content resolver on the calling thread; either
      // exception is only logged, and null is returned.
      bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
      imageToShare.setImageBitmap(bitmap);
    } catch (FileNotFoundException e) {
      Log.e(TAG, "Cannot access image via uri " + imageUri, e);
    } catch (IOException e) {
      Log.e(TAG, "Cannot access image via uri " + imageUri, e);
    }
    return bitmap;
  }

  /**
   * Title and description views are hidden when their extras are missing or empty. The description
   * is also hidden when show_description is false, e.g. description "Great place" with
   * show_description=false shows only the URL and title.
   */
  private void showLinkPreview(final String link) {
    imageToShare.setVisibility(View.GONE);
    linkLayout.setVisibility(View.VISIBLE);

    linkUrl.setText(link);
    if (hasBundleString("title")) {
      String title = arguments.getString("title");
      linkTitle.setText(title);
    } else {
      linkTitle.setVisibility(View.GONE);
    }
    if (hasBundleString("description") && showDescription) {
      String linkDescriptionString = arguments.getString("description");
      linkDescription.setText(linkDescriptionString);
    } else {
      linkDescription.setVisibility(View.GONE);
    }
    windowTitle.setText(StringIds.share_on_facebook_share_link);
    postButton.setText(StringIds.share_on_facebook_share);
    messageInput.setHint(StringIds.share_on_facebook_add_your_thougth);
  }

  final void loadUserPhoto() {
    // Uses the cached photo URL from Spec when present; otherwise LoadUserPhotoTask runs in the
    // background.
    String url = Spec.getInstance().getUserPhotoUrl();
    if (url == null) {
      // No photo url known yet, look it up in the background.
      new LoadUserPhotoTask(this).execute();
    } else {
      ImageManager.getInstance().getImageLoader().loadImage(url, userPhoto);
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards the login or permission result to the SDK so it can finish the flow; this relies on
    // startLogin having set an active session.
    Session session = Session.getActiveSession();
    session.onActivityResult(this, requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.layar_activity_share_on_facebook);
    // A fresh Bundle keeps arguments non-null even when the intent has no extras.
    arguments = new Bundle();
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      arguments.putAll(extras);
    }
    showDescription = arguments.getBoolean("show_description", true);
    imageToShare = (ImageView) findViewById(ViewIds.share_on_facebook_image_to_share);
    userPhoto = (ImageView) findViewById(ViewIds.share_on_facebook_user_photo);
    postButton = (Button) findViewById(ViewIds.share_on_facebook_post);
    windowTitle = (TextView) findViewById(ViewIds.share_on_facebook_window_title);
    messageInput = (EditText) findViewById(ViewIds.share_on_facebook_message);
    // A missing message extra leaves the input empty.
    messageInput.setText(arguments.getString("message"));

    linkLayout = findViewById(ViewIds.share_on_facebook_link_layout);
    linkUrl = (TextView) findViewById(ViewIds.share_on_facebook_link);
    linkTitle = (TextView) findViewById(ViewIds.share_on_facebook_link_title);
    linkDescription = (TextView) findViewById(ViewIds.share_on_facebook_link_description);

    // An image takes precedence over a link. With neither, both preview layouts keep their layout
    // defaults.
    if (hasImageUri()) {
      imageUri = arguments.getParcelable("image_uri");
      bitmap = loadImage(imageUri);
    } else if (hasBundleString("link")) {
      showLinkPreview(arguments.getString("link"));
    }
    // Login starts only on the first create. After recreation, the lines below restore the photo
    // and controls from the existing active session.
    if (savedInstanceState == null) {
      startLogin();
    }
    if (isSessionOpened(Session.getActiveSession())) {
      loadUserPhoto();
    }
    if (hasPublishPermission(Session.getActiveSession())) {
      enablePostControls();
    }
  }

  private Session.OpenRequest createPublishRequest(StatusCallback statusCallback) {
    Session.OpenRequest request = new Session.OpenRequest(this);
    request.setCallback(statusCallback);
    List<String> permissions = new ArrayList<String>(1);
    permissions.add("publish_actions");
    request.setPermissions(permissions);
    // SSO_WITH_FALLBACK tries the installed app's login first and falls back to the web dialog.
    request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
    return request;
  }

  private Session.OpenRequest createReadRequest(StatusCallback statusCallback) {
    Session.OpenRequest request = new Session.OpenRequest(this);
    request.setCallback(statusCallback);
    List<String> permissions = null;
    request.setPermissions(permissions);
    request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
    return request;
  }

  private void enablePostControls() {
    postButton.setEnabled(true);
    messageInput.setEnabled(true);
  }

  private boolean hasBundleString(String key) {
    // A missing key or a non-string value gives null, so both count as absent, as does "".
    String string = arguments.getString(key);
    return string != null && string.length() > 0;
  }

  private boolean hasImageUri() {
    return arguments.containsKey("image_uri");
  }

  private boolean isFacebookInstalled() {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    // Resolves a plain-text send intent restricted to that package; a non-null result counts as
    // installed.
    return IntentUtils.resolveActivity(this, sendIntent, "com.facebook.katana") != null;
  }

  /**
   * The View parameter gives this method the onClick signature. finish() runs right after the
   * request is queued, so the outcome reaches only uploadCallback.
   */
  public void post(View unused) {
    if (imageUri == null) {
      postFeedMessage();
    } else {
      uploadPhoto();
    }
    finish();
  }

  private void postFeedMessage() {
    // A copy keeps arguments unchanged while the typed text replaces any "message" extra.
    Bundle parameters = new Bundle(arguments); // copy
    parameters.putString("message", messageInput.getText().toString());
    Session session = Session.getActiveSession();
    Request request = new Request(session, "me/feed", parameters, HttpMethod.POST, null);
    request.setCallback(uploadCallback);
    request.executeAsync();
  }

  private void uploadPhoto() {
    Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), bitmap, uploadCallback);
    request.executeAsync();
  }

  private void startLogin() {
    Session session = Session.getActiveSession();
    // A missing or closed session is replaced with a new one built with the app id, and it is made
    // active so onActivityResult and later calls find it.
    if (session == null || session.isClosed()) {
      session = createSession();
      Session.setActiveSession(session);
    }
    if (session.isOpened()) {
      loadUserPhoto();
      requestPublishPermission(session);
    } else {
      openSession(session);
    }
  }

  /**
   * If the permission is already granted, controls are enabled at once. Otherwise the SDK is asked
   * for publish_actions, and this branch leaves the controls as they are.
   */
  private void requestPublishPermission(Session session) {
    if (hasPublishPermission(session)) {
      enablePostControls();
    } else {
      List<String> permissions = new ArrayList<String>(1);
      permissions.add("publish_actions");
      NewPermissionsRequest request = new NewPermissionsRequest(this, permissions);
      session.requestNewPublishPermissions(request);
    }
  }

  private static boolean hasPublishPermission(final Session session) {
    // A null session counts as having no publish permission.
    return session != null && session.getPermissions().contains("publish_actions");
  }

  private void openSession(Session session) {
    // With the app present, the session opens for read first; without it, it opens for publish
    // directly.
    if (isFacebookInstalled()) {
      session.openForRead(createReadRequest(new SessionStatusCallback(this)));

    } else {
      session.openForPublish(createPublishRequest(new SessionStatusCallback(this)));
    }
  }

  private Session createSession() {
    return new Session.Builder(this).setApplicationId(Spec.getInstance().getFacebookAppId()).build();
  }

  private static boolean isSessionOpened(final Session session) {
    // Null-safe: a null session counts as not opened.
    if (session != null && session.isOpened()) {
      return true;
    } else {
      return false;
    }
  }
}
