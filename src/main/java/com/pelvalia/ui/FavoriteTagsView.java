/*
 * A token input in which every token is a plain String. Each token is drawn by inflating the
 * tag_token layout and putting the string into its tag text view.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalia.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class FavoriteTagsView extends TokenCompleteTextView {

  private final static String TAG = FavoriteTagsView.class.getSimpleName();

  public FavoriteTagsView(Context context, AttributeSet attrs) {
    super(context, attrs);

  }

  @Override
  protected View getViewForObject(Object object) {
    LayoutInflater layoutInflater = (LayoutInflater) getContext()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    ViewGroup parent = (ViewGroup) FavoriteTagsView.this.getParent();
    // The parent is passed only so the layout parameters get resolved; attachToRoot is false, so
    // the token view is not added to it.
    View tokenView = layoutInflater.inflate(R.layout.tag_token, parent, false);

    ((TextView) tokenView.findViewById(R.id.tag)).setText((String) object);
    return tokenView;
  }

  @Override
  protected Object defaultObject(String completionText) {
    // Empty text yields null, so no token is made; otherwise the typed text itself becomes the
    // token object.
    if (completionText.length() == 0) {
      return null;
    }
    return completionText;
  }
}
