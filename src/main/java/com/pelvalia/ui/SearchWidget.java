/*
 * Wraps a search button and an autocomplete query field, looked up by id among this layout's
 * children when it attaches to a window. Setters called before attach keep the query and hint in
 * fields that _initViews applies once the child views exist. The button toggles between cancelling
 * an active search and starting a new one, and _setState switches its icon accordingly, acting
 * only while attached. Submitted queries go into a history adapter that feeds the suggestion
 * dropdown and is saved to file on detach, while a SearchListener hears about searches and
 * cancels.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalia.R;
import com.pelvalia.adapters.SearchHistoryAdapter;

/**
 * This widget provides searching and displays suggestions
 * 
 */
public class SearchWidget extends RelativeLayout {

    /**
     * Every callback receives this widget as the view argument.
     */
    public interface SearchListener {

        /**
         * occurs when the search gets cancelled
         * 
         * @param v
         */
        public void onCancel(View v);

        /**
         * occurs when user presses scan button
         */
        public void onScan(View v);

        /**
         * occurs when a search has started
         * 
         * @param v
         * @param query
         */
        public void onSearch(View v, String query);

    }

    /**
     * Shown on the button while a search is active, when a tap cancels it.
     */
    private static final int CANCEL_ICON_ID = R.drawable.search_clear_icon;
    private static final int QUERY_HINT_ID = R.string.search_hint3;
    private static final int QUERY_ICON_ID = R.drawable.search_search_icon;

    private ImageButton viewSearchButton;
    private AutoCompleteTextView viewSearchQuery;

    /**
     * Pending hint applied by _initViews; -1 marks that it has been handed to the query field,
     * after which setHint writes straight to the view.
     */
    private int mHintResId = QUERY_HINT_ID;
    /**
     * True between attach and detach; _setState does nothing while false, which keeps it away from
     * the button before _initViews has found it.
     */
    private boolean isActive = false;
    /**
     * Set by a submitted search and cleared by cancel, field focus or activate; it picks the
     * button's action and icon.
     */
    private boolean isSearchActive = false;

    private String mInitQuery;
    private SearchHistoryAdapter mSearchHistory;
    private SearchListener mListener;

    public SearchWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * Always returns the button to search mode; the argument only decides whether the keyboard is
	 * shown or hidden.
	 */
	public void activate(boolean active) {
        _setState(false);
        showKeyboard(active);
    }

	/**
	 * Does nothing before the query field is bound. Showing first focuses the field so the input
	 * method targets it.
	 */
	public void showKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (viewSearchQuery != null) {
            if (show) {
            	quaryRequestFocus();
                imm.showSoftInput(viewSearchQuery, InputMethodManager.SHOW_FORCED);
            } else {
                imm.hideSoftInputFromWindow(viewSearchQuery.getWindowToken(), 0);
            }
        }
	}
    
    /**
     * True only while attached and visible.
     */
    public boolean isActive() {
        return (getVisibility() == VISIBLE) && isActive;
    }

    public boolean isSearchingActive() {
        return isSearchActive && (getVisibility() == VISIBLE);
    }

    /**
     * Before attach the text is kept in mInitQuery and put into the field by _initViews.
     */
    public void setQuery(String query) {
        if (viewSearchQuery == null) {
            mInitQuery = query;
        } else {
            viewSearchQuery.setText(query);
        }
    }

    /**
     * Returns null before attach rather than an empty string.
     */
    public String getQuery() {
        return (viewSearchQuery != null) ? viewSearchQuery.getText().toString() : null;
    }

    public void setSearchListener(SearchListener listener) {
        mListener = listener;
    }

    /**
     * The base class does not disable children, so the bound button and field are updated here.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (viewSearchButton != null) {
            viewSearchButton.setEnabled(enabled);
        }
        if (viewSearchQuery != null) {
            viewSearchQuery.setEnabled(enabled);
        }
    }

    public boolean quaryRequestFocus() {
        return (viewSearchQuery != null) ? viewSearchQuery.requestFocus() : false;
    }

    public void setHint(int resId) {
        if (viewSearchQuery != null) {
            viewSearchQuery.setHint(resId);
        } else {
            mHintResId = resId;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isActive = true;
        _initViews();
    }

    /**
     * The attach flag is cleared before activate(false), so _setState is skipped and only the
     * keyboard is hidden; history is saved first.
     */
    @Override
    protected void onDetachedFromWindow() {
        isActive = false;
        if (mSearchHistory != null) {
            mSearchHistory.saveToFile();
        }
        activate(false);
        super.onDetachedFromWindow();
    }

    /**
     * Runs on every attach and creates a new history adapter each time. A missing search button
     * aborts with an exception, and the query field is expected under R.id.searchInputQuery.
     */
    private void _initViews() {
        mSearchHistory = new SearchHistoryAdapter(getContext());

        viewSearchButton = (ImageButton) findViewById(R.id.searchGo);
        if (viewSearchButton == null) {
            throw new RuntimeException(
                    "Your SearchWidget must have a Button whose id attribute is 'R.id.searchGo'");
        } else {
            viewSearchButton.setFocusable(true);
            viewSearchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (isSearchingActive()) {
                        _cancel();
                    } else {
                        _search();
                    }
                }
            });
        }

        viewSearchQuery = (AutoCompleteTextView) findViewById(R.id.searchInputQuery);

        if (mHintResId != -1) {
            viewSearchQuery.setHint(mHintResId);
            mHintResId = -1;
        }

        // Any editor action, such as the enter key, submits and is consumed by returning true;
        // _search ignores empty text.
        viewSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                _search();
                return true;
            }
        });

        viewSearchQuery.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is disabled while the field is empty; clearing the text in _cancel
                // disables it through this watcher as well.
                viewSearchButton.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        viewSearchQuery.setAdapter(mSearchHistory);
        viewSearchQuery.setThreshold(0);
        viewSearchQuery.setDropDownWidth(LayoutParams.MATCH_PARENT);

        // The cursor stays hidden until the user taps the field, and _search hides it again after
        // submitting.
        viewSearchQuery.setCursorVisible(false);
        viewSearchQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the field leaves searching mode, so the button shows the search icon
                // again.
                if (hasFocus) {
                    _setState(false);
                }
            }
        });
        viewSearchQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSearchQuery.setCursorVisible(true);
                _setState(false);
            }
        });
        // Applies a query set before attach; the text watcher then enables the button for a
        // non-empty value.
        if (mInitQuery != null) {
            viewSearchQuery.setText(mInitQuery);
        }
        _setState(false);
    }

    public void reset() {
        _cancel();
    }

    /**
     * runs a search if the query is not empty
     */
    public void search() {
        // Does nothing for null or empty text, including before attach, when getQuery returns
        // null.
        if (!TextUtils.isEmpty(getQuery())) {
            _search();
        }
    }

    private void _scan() {
        if (mListener != null) {
            mListener.onScan(this);
        }
    }

    /**
     * The listener is told before the text is cleared, so it can still read the query through
     * getQuery.
     */
    private void _cancel() {
        if (mListener != null) {
            mListener.onCancel(this);
        }
        _setState(false);

        if (viewSearchQuery != null) {
            viewSearchQuery.setText(null);
        }
    }

    /**
     * For a non-empty query: hide the cursor, record it in history, hide the keyboard, switch the
     * button to cancel mode, then notify the listener.
     */
    private void _search() {
        String query = getQuery();
        if (!TextUtils.isEmpty(query)) {
            viewSearchQuery.setCursorVisible(false);
            mSearchHistory.addQuery(query);
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(viewSearchQuery.getWindowToken(), 0);
            _setState(true);
            if (mListener != null) {
                mListener.onSearch(this, query);
            }
        }
    }

    /**
     * The parameter shadows the field: it is the new searching state, while this.isActive is the
     * attach flag. Focusing the button moves focus off the query field.
     */
    private void _setState(boolean isActive) {
        if (this.isActive) {
            isSearchActive = isActive;
            viewSearchButton.setImageResource(isActive ? CANCEL_ICON_ID : QUERY_ICON_ID);
            viewSearchButton.requestFocus();
        }
    }
}
