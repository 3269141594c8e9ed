/*
 * Provides a search bar inflated from a layout with a text box, a back button and a clear button.
 * open reveals it with an animation, attaches the text watcher and shows the keyboard after a
 * short delay. close cancels pending work, optionally clears the text, hides the bar with an
 * animation, detaches the watcher and hides the keyboard. While the watcher is attached, each text
 * change is either delivered at once or debounced through a handler before it reaches the event
 * handler's initSearch, and the event handler is also told of opening and closing.
 */
package com.lanvino.common.uireusable;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvino.common.R;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.util.Log;

public class CustomSearchView extends RelativeLayout implements
        View.OnClickListener {

    private static final String TAG = CustomSearchView.class.getSimpleName();

    private Context mContext;

    private RelativeLayout mSearchLayout;
    private EditText mSearchBox;
    private ImageView mSearchBack;
    private ImageView mSearchClear;

    /**
     * Holds the last string delivered to initSearch; it is null until the first delivery.
     */
    private String mSearchString;
    /**
     * Holds the latest typed text waiting for delivery; it is reset to an empty string once
     * delivered.
     */
    private String mTemporarySearchString;

    public interface EventHandler {
        void onOpened();

        void onClosed();

        void initSearch(String searchString);
    }

    // The handler for search pattern changes
    private EventHandler mEventHandler;

    // Should the filter reset when the search view is closed?
    boolean mClearFilterOnClose = true;

    // Handler for search pattern changes
    private Handler mDelayedSearchHandler = new Handler();

    // Runnable that hands the typed search string to the event handler
    private Runnable mSearchRunnable;

    // Handler for soft keyboard opening alteration, see init and open
    // methods
    private Handler mKeyboardHandler = new Handler();
    private Runnable mShowKeyboardRunnable;

    /**
     * Sets the debounce delay in milliseconds; zero or less delivers every change synchronously.
     */
    private int mDelayedSearchInterval = 0;

    /**
     * @see View#View(Context)
     */
    public CustomSearchView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    /**
     * @see View#View(Context, AttributeSet)
     */
    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    /**
     * @see View#View(Context, AttributeSet, int)
     */
    public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    /**
     * @see View#View(Context, AttributeSet, int, int)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomSearchView(Context context, AttributeSet attrs, int defStyle,
                            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Shared constructor
     */
    private void init(Context context, AttributeSet attrs, int defStyle,
                      int defStyleRes) {

        mContext = context;

        initViews(context, attrs);

        AnimationUtils.clear();

        // The runnable to reveal the software keyboard. We have to do
        // this because we can't just show it right away when it's opened,
        // it needs to be delayed.
        mShowKeyboardRunnable = new Runnable() {
            // Focuses the box and then asks for the soft keyboard; any exception from the request
            // is caught and ignored.
            public void run() {
                try {
                    if (mContext != null && mSearchBox != null) {
                        mSearchBox.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (Exception e) {
                }
            }
        };

        mSearchRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("LOG_TAG", "Set Search: " + mTemporarySearchString);
                // Without an event handler nothing is consumed, so the typed text stays pending
                // and the delivered string is unchanged.
                if (mEventHandler != null) {
                    mSearchString = mTemporarySearchString;
                    mTemporarySearchString = "";
                    mEventHandler.initSearch(mSearchString);
                }
            }
        };

        updateVisibility();
    }

    public void setCleanSearchOnClose(boolean cleanSearchOnClose) {
        mClearFilterOnClose = cleanSearchOnClose;
    }

    public void setDelayedSearchInterval(int delayInms) {
        mDelayedSearchInterval = delayInms;
    }

    public void updateClearButtonVisibility(final CharSequence searchQuery) {
        if (mSearchClear != null) {
            // Whitespace-only text counts as empty, so typing "  " keeps the clear button hidden.
            final boolean isEmpty = searchQuery.toString().trim().isEmpty();
            if (isEmpty) {
                mSearchClear.setVisibility(View.GONE);
            } else {
                mSearchClear.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The open state is read only by the watcher; while it is false, changes skip the debounce and
     * are delivered immediately.
     */
    boolean mOpen;

    /**
     * Open the menu with a nice reveal animation
     */
    public void open() {
        mOpen = true;
        if (getVisibility() != View.VISIBLE) {
            // The reveal origin sits at 70% of the width and half the height, for example (280,
            // 28) in a 400 by 56 view.
            int x = (int) (getWidth() * 0.7F);
            int y = getHeight() / 2;
            Point loc = new Point(x, y);
            AnimationUtils.revealShowView(this, loc);
        }

        if (mSearchBox != null) {
            // The watcher is attached only while open and close removes it, so text set while
            // closed is not reported.
            mSearchBox.addTextChangedListener(mSearchWatcher);
        }

        // The keyboard request waits 200 ms, and close cancels it if it has not yet run.
        mKeyboardHandler.postDelayed(mShowKeyboardRunnable, 200);

        if (mEventHandler != null)
            mEventHandler.onOpened();

    }

    /**
     * Close menu with nice hide animation
     */
    public void close() {
        mOpen = false;
        // Both pending runnables are cancelled first, so a debounced search or a keyboard request
        // cannot fire after closing.
        mKeyboardHandler.removeCallbacks(mShowKeyboardRunnable);
        mDelayedSearchHandler.removeCallbacks(mSearchRunnable);

        if (mContext != null) {

            if (getVisibility() == View.VISIBLE) {
                if (mSearchBox != null) {
                    if (!mSearchBox.getText().toString().isEmpty()) {
                        // The watcher is still attached and mOpen is already false, so clearing
                        // the box delivers an empty search synchronously before onClosed is
                        // called.
                        if (mClearFilterOnClose) {
                            mSearchBox.setText("");
                        }
                    }
                }

                // Reveal hide the view
                int x = (int) (getWidth() * 0.7F);
                int y = getHeight() / 2;
                Point loc = new Point(x, y);
                AnimationUtils.revealHideView(this, loc);
            }

            // The watcher is detached only after the clearing above, so that last change is still
            // reported.
            mSearchBox.removeTextChangedListener(mSearchWatcher);
            hideKeyboard();

            if (mEventHandler != null)
                mEventHandler.onClosed();
        }
    }

    public String getSearchString() {
        return mSearchString;
    }

    private void updateVisibility() {
    }

    public void setSearchString(String searchString) {
        mSearchBox.setText(searchString);
        // Moves the cursor to the end of the new text; while the bar is open, setText also goes
        // through the watcher and triggers a search.
        mSearchBox.setSelection(mSearchBox.getText().length());
    }

    /**
     * Hides the keyboard. We do this when closing or it will be visible
     * unnecessarily.
     */
    private void hideKeyboard() {
        if (mContext != null) {
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the box's window token, so the keyboard is hidden for the window that holds
            // this view.
            imm.hideSoftInputFromWindow(mSearchBox.getApplicationWindowToken(),
                    0);
        }
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Inflate our layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's views to it, so the lookups
        // below search that inflated tree.
        View view = inflater.inflate(R.layout.search_elevated, this);

        // Find a bunch of views we need
        mSearchLayout = (RelativeLayout) view
                .findViewById(R.id.search_elevated_layout);

        mSearchBox = (EditText) view.findViewById(R.id.search_elevated_box);
        mSearchBox.setOnClickListener(this);

        mSearchBack = (ImageView) view.findViewById(R.id.search_elevated_back);
        mSearchBack.setOnClickListener(this);

        mSearchClear = (ImageView) view
                .findViewById(R.id.search_elevated_clear);
        mSearchClear.setOnClickListener(this);
    }

    /**
     * Handles updating the search box when the text changes
     */
    private final TextWatcher mSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            updateClearButtonVisibility(s);

            mTemporarySearchString = s.toString();
            Log.d(TAG, "Search string: " + mTemporarySearchString);
            // Each change cancels the previous pending delivery. With a 300 ms interval, typing
            // "a" then "ab" within 300 ms delivers only "ab", 300 ms after the last keystroke.
            mDelayedSearchHandler.removeCallbacks(mSearchRunnable);
            if (mDelayedSearchInterval > 0 && mOpen) {
                mDelayedSearchHandler.postDelayed(mSearchRunnable, mDelayedSearchInterval);
            } else {
                // With no interval, or while closing, the search is delivered synchronously within
                // the text change.
                mSearchRunnable.run();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the view, but the event still goes to the base class, whose result is
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Clicks on the text box match neither id and do nothing here.
        int viewId = v.getId();
        if (viewId == R.id.search_elevated_back) {
            // Close using animation
            close();
        } else if (viewId == R.id.search_elevated_clear) {
            // While the bar is open, clearing goes through the watcher and also delivers an empty
            // search; the keyboard is hidden either way.
            if(!mSearchBox.getText().toString().isEmpty()) {
                mSearchBox.setText("");
            }
            hideKeyboard();
        }
    }
}
