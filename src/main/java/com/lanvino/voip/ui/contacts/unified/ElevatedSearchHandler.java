/*
 * Drives an animated search bar whose views are injected from the screen layout by annotation.
 * open() fills the box, reveals the layout from a point near its right side, schedules a delayed
 * soft-keyboard request and posts a search-opened bus event. The back button and close() hide the
 * bar, hide the keyboard and post a search-closed event. mOpen holds the state that isOpen()
 * reports, and mClearFilterOnClose, set on each open, decides whether the back button empties the
 * text. Callers attach their own TextWatcher to react to the query, and can block touches on the
 * box so tapping it does not raise the keyboard.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uireusable.busevents.SearchHandlerEvent;
import com.lanvino.common.util.EventBus;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.base.BaseScreen;

/**
 * Class to handle a reusable search feature.
 * Lock/unlock keyboard can be used to prevent the keyboard from showing when the search box is touched.
 *
 */
public class ElevatedSearchHandler {

    private BaseScreen mScreen;

    /**
     * Filled from the screen layout in the constructor; the listeners are wired only when this
     * view was found.
     */
    @Inject(id = R.id.search_elevated_layout, col = false)
    private ViewGroup mSearchLayout;
    @Inject(id = R.id.search_elevated_back, back = ESetting.ColorBrandDefault, fade = true)
    private ImageView mSearchBack;
    @Inject(id = R.id.search_elevated_box, col = false)
    private EditText mSearchBox;
    @Inject(id = R.id.search_elevated_clear, back = ESetting.ColorBrandDefault, fade = true)
    private ImageView mSearchClear;

    private Handler mHandler;
    /**
     * One shared instance, so close() can cancel a keyboard request that is still pending through
     * removeCallbacks.
     */
    private Runnable mShowKeyboardRunnable;
    private boolean mClearFilterOnClose;
    private boolean mOpen;

    public ElevatedSearchHandler(BaseScreen screen) {
        mScreen = screen;
        // A no-argument Handler binds to the constructing thread's Looper, so the constructor must
        // run on a thread that has one, normally the main thread.
        mHandler = new Handler();
        mShowKeyboardRunnable = new Runnable() {
            @Override
            public void run() {
                // If the activity is gone when the delay ends, the resulting exception is
                // swallowed so the delayed task cannot crash.
                try {
                    mSearchBox.requestFocus();
                    InputMethodManager imm = (InputMethodManager) mScreen.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    //do nothing
                }
            }
        };
        // Must run before the listener wiring below, because it assigns the injected view fields
        // that the wiring uses.
        AnnotationParser.parseViews(this, screen.getScreenLayout(), false);

        if (mSearchLayout != null) {
            mSearchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears only non-empty text, so attached TextWatchers see no change event
                    // when the box is already empty.
                    if (mSearchBox != null && !mSearchBox.getText().toString().isEmpty()) {
                        mSearchBox.setText("");
                    }
                }
            });

            mSearchBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOpen = false;
                    if (mSearchLayout != null) {
                        if (mClearFilterOnClose) {
                            mSearchClear.performClick();
                        }

                        // The hide animation centres on the back button, in its parent's
                        // coordinates; a 48x48 button at (0, 8) gives the point (24, 32).
                        Point loc = new Point((int) v.getX() + v.getWidth() / 2, (int) v.getY() + v.getHeight() / 2);
                        AnimationUtils.revealHideView(mSearchLayout, loc);
                    }

                    if (mScreen.getMainActivity() != null) {
                        mScreen.getMainActivity().forceHideKeyboard();
                    }
                    // 1 = search closed
                    EventBus.get().post(new SearchHandlerEvent(SearchHandlerEvent.EVENT_SEARCH_CLOSED));
                }
            });
        }
    }

    public void updateClearButtonVisibility(CharSequence searchQuery) {
        if (mSearchClear != null) {
            // Whitespace-only input counts as empty; for "  " the clear button is set to GONE.
            if (searchQuery.toString().trim().isEmpty()) {
                mSearchClear.setVisibility(View.GONE);
            } else {
                mSearchClear.setVisibility(View.VISIBLE);
            }
        }
    }

    public void open(String filter, boolean cleanFilterOnClose) {
        mOpen = true;
        mClearFilterOnClose = cleanFilterOnClose;
        mSearchBox.setText(filter);
        // Puts the caret after the last character of the prefilled filter.
        mSearchBox.setSelection(mSearchBox.getText().length());

        // Reveals only when the bar is hidden, so reopening an open bar just replaces its text.
        // For a 1000x56 layout the reveal starts at (700, 28).
        if (mSearchLayout.getVisibility() != View.VISIBLE) {
            int x = (int) (mSearchLayout.getWidth() * 0.7f);
            int y = mSearchLayout.getHeight() / 2;
            Point loc = new Point(x, y);
            AnimationUtils.revealShowView(mSearchLayout, loc);
        }
        // The keyboard is requested 200 ms later; repeated opens queue several requests, and
        // close() removes all of them.
        mHandler.postDelayed(mShowKeyboardRunnable, 200);
        // 0 = search opened
        EventBus.get().post(new SearchHandlerEvent(SearchHandlerEvent.EVENT_SEARCH_OPENED));
    }

    public void close() {
        mOpen = false;
        mHandler.removeCallbacks(mShowKeyboardRunnable);
        // Without an activity, close() only resets mOpen and cancels the keyboard request; no
        // animation runs and no closed event is posted.
        if (mScreen.getMainActivity() != null) {
            if (mSearchLayout != null && mSearchLayout.getVisibility() == View.VISIBLE) {
                if (mSearchBox != null && !mSearchBox.getText().toString().isEmpty()) {
                    mSearchBox.setText("");
                }

                // Hides toward the layout's centre; for 1000x56 the point is (500, 28).
                int x = mSearchLayout.getWidth() / 2;
                int y = mSearchLayout.getHeight() / 2;
                Point loc = new Point(x, y);
                AnimationUtils.revealHideView(mSearchLayout, loc);
            }

            if (mScreen.getMainActivity() != null) {
                mScreen.getMainActivity().forceHideKeyboard();
            }
            EventBus.get().post(new SearchHandlerEvent(SearchHandlerEvent.EVENT_SEARCH_CLOSED));
        }
    }

    public void clearText() {
        mSearchBox.setText("");
    }

    public void addTextChangedListener(TextWatcher searchWatcher) {
        mSearchBox.addTextChangedListener(searchWatcher);
    }

    public void removeTextChangedListener(TextWatcher searchWatcher) {
        mSearchBox.removeTextChangedListener(searchWatcher);
    }

    /**
     * The listener consumes every touch, so taps never reach the EditText to focus it or show the
     * keyboard; unlockKeyboard removes it.
     */
    public void lockKeyboard() {
        mSearchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void unlockKeyboard() {
        mSearchBox.setOnTouchListener(null);
    }

    public boolean isOpen() {
        return mOpen;
    }

}
