/*
 * A custom horizontal action bar. Its ViewFlipper switches between a default bar (child 0) and a
 * confirmation bar (child 1) whose OK and delete buttons report to a ConfirmationListener. The
 * child views are looked up in onFinishInflate, so every setter needs that method to have run
 * first: the framework runs it for XML-inflated bars, and the one-argument constructor calls it
 * directly. The refresh and tags buttons are visible only while they have a click listener.
 * Enabling the up indicator hides the drawer indicator.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvalia.R;

public class ActionBar extends LinearLayout {

  private ImageView drawerIndicator;
  private ViewFlipper flipper;
  private ImageView homeButtonIcon;
  private ImageView upIndicator;

  private TextView titleView;
  private ImageView refreshButton;
  private ImageView tagsButton;
  private ImageView deleteButton;
  private ImageView okButton;

  public ActionBar(Context context) {
    this(context, null);
    onFinishInflate();
  }

  public ActionBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflating here triggers onFinishInflate() on the inflated children, not this view; the
    // fields are assigned in this class's onFinishInflate(), which the one-argument constructor
    // calls itself because that view is not inflated from XML.
    inflate(context, R.layout.action_bar, this);
    setOrientation(LinearLayout.HORIZONTAL);
    setBackgroundColor(context.getResources().getColor(R.color.background_actionbar));

    // Consume clicks so they do not reach views behind the bar.
    setClickable(true);
  }

  public void showDefaultBar() {
    // Child 0 of the flipper is the default bar.
    flipper.setDisplayedChild(0);
  }

  public void showConfirmBar(final ConfirmationListener confirmationListener) {
    // A null listener keeps whatever click listeners the OK and delete buttons already had, but
    // the confirmation bar is still shown.
    if (confirmationListener != null) {
      okButton.setOnClickListener(new ConfirmClickListener(this, confirmationListener));

      deleteButton.setOnClickListener(new DeleteClickListener(this, confirmationListener));
    }
    // Child 1 of the flipper is the confirmation bar.
    flipper.setDisplayedChild(1);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    flipper = (ViewFlipper) findViewById(R.id.flipper);
    homeButtonIcon = (ImageView) findViewById(R.id.home_button_icon);
    upIndicator = (ImageView) findViewById(R.id.up_indicator);
    drawerIndicator = (ImageView) findViewById(R.id.drawer_indicator);

    deleteButton = (ImageView) findViewById(R.id.delete_button);
    okButton = (ImageView) findViewById(R.id.ok_button);
    titleView = (TextView) findViewById(R.id.title);
    refreshButton = (ImageView) findViewById(R.id.refresh_button);
    tagsButton = (ImageView) findViewById(R.id.tags_button);
  }

  public void setDrawerEnabled(boolean value) {
    drawerIndicator.setVisibility(value ? VISIBLE : GONE);
  }

  public void setHomeIcon(int homeIconId) {
    homeButtonIcon.setImageResource(homeIconId);
  }

  @Override
  public void setOnClickListener(OnClickListener l) {
    homeButtonIcon.setOnClickListener(l);
    upIndicator.setOnClickListener(l);
  }

  public void setRefreshClickListener(OnClickListener l) {
    // A null listener both clears the click handling and hides the button, so visibility always
    // tracks whether a handler exists.
    refreshButton.setOnClickListener(l);
    if (l == null) {
      refreshButton.setVisibility(GONE);
    } else {
      refreshButton.setVisibility(VISIBLE);
    }
  }

  public void setRefreshEnabled(boolean value) {
    refreshButton.setEnabled(value);
  }

  public void setTagsClickListener(OnClickListener l) {
    // Same rule as the refresh button: the tags button is shown only while it has a listener.
    tagsButton.setOnClickListener(l);
    if (l == null) {
      tagsButton.setVisibility(GONE);
    } else {
      tagsButton.setVisibility(VISIBLE);
    }
  }

  public void setTitle(CharSequence title) {
    titleView.setText(title);
  }

  public void setUpEnabled(boolean value) {
    upIndicator.setVisibility(value ? VISIBLE : GONE);
    // Turning up on hides the drawer indicator, but turning it off does not show the drawer
    // indicator again.
    if (value) {
      setDrawerEnabled(false);
    }
  }

}
