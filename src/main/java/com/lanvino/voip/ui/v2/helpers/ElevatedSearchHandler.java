/*
 * Runs an elevated search bar inside a screen's layout, binding its views from that layout and
 * wiring the back and clear buttons in the constructor. open() plays a reveal animation on the
 * bar, then asks for focus and the soft keyboard after a short delay. close() and the back button
 * reverse this: they clear the text, hide the bar and keyboard, and post a closed event on the
 * EventBus. mOpen records the last open or close request, separately from the layout's visibility.
 */
package com.lanvino.voip.ui.v2.helpers;

import android.app.Activity;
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
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.busevents.SearchHandlerEvent;
import com.lanvino.common.util.EventBus;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

public class ElevatedSearchHandler {
	
	private Context context;
	
	/**
	 * Set true only by open() and false by close() or the back button, so it can differ from the
	 * layout's actual visibility.
	 */
	private boolean mOpen;
	
	/**
	 * Filled by AnnotationParser.parseViews in the constructor; stays null if the screen layout
	 * lacks the id.
	 */
	@Inject(id=R.id.search_elevated_layout, col=false)
	private ViewGroup mSearchLayout;
	
	@Inject(id=R.id.search_elevated_box, col=false) 
	private EditText mSearchBox;
	
	@Inject(id=R.id.search_elevated_back, fade = true, back = ESetting.ColorBrandDefault)
	private ImageView mSearchBack;
	
	@Inject(id=R.id.search_elevated_clear, fade = true, back = ESetting.ColorBrandDefault) 
	private ImageView mSearchClear;
	
	private AbstractScreen mScreen;
	/**
	 * The no-argument Handler uses the constructing thread's Looper, so the delayed keyboard
	 * runnable runs on that thread.
	 */
	private Handler mHandler = new Handler();;
	
	private Runnable mShowKeyboardRunnable;
	
	public ElevatedSearchHandler(final Context context, AbstractScreen screen) {
		
		this.context = context;
		
		// Focus is requested before showSoftInput because the input method targets the focused
		// view; any failure here is swallowed.
		mShowKeyboardRunnable = new Runnable() {
			@Override
			public void run() {
				try{
					mSearchBox.requestFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
				}catch(Exception e){
					
				}
			}
		};
		
		mScreen = screen;
		// Must run before the listeners below are attached, since they dereference the injected
		// views.
		AnnotationParser.parseViews(this, mScreen.getLayout(), false);
		
		if (mSearchLayout != null) {
			
			mSearchClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mSearchBox != null) {
						// Skips setText on an already empty box so attached TextWatchers are not
						// notified of a non-change.
						if (!mSearchBox.getText().toString().isEmpty()) {
							mSearchBox.setText("");
						}
						if (context instanceof Activity) {
							Utils.hideKeyboardFromActivity((Activity) context);
						}
					}
				}
			});
			
			mSearchBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mOpen = false;
					if (mSearchLayout != null) {
						// Reuses the clear listener to empty the box and hide the keyboard before
						// the bar is hidden.
						mSearchClear.performClick();
						// Centre of the back button in its parent's coordinates, e.g. x=16,
						// width=48 gives 40.
						Point loc = new Point(((int) v.getX()) + (v.getWidth() / 2), ((int) v.getY()) + (v.getHeight() / 2));
						AnimationUtils.revealHideView(mSearchLayout, loc);
					} 
					if (context != null && context instanceof Activity) {
						Utils.hideKeyboardFromActivity((Activity) context);
					}
					EventBus.get().post(new SearchHandlerEvent(SearchHandlerEvent.EVENT_SEARCH_CLOSED));
				}
			});
		}
	}
	
	public void updateClearButtonVisibility(CharSequence searchQuery) {
		if (mSearchClear != null) {
			// Trimming makes a whitespace-only query hide the button; a null query throws.
			if (searchQuery.toString().trim().isEmpty()) {
				mSearchClear.setVisibility(View.GONE);
			} else {
				mSearchClear.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void open() {
		mOpen = true;
		// Only animates when the bar is not already visible, but the keyboard and opened event
		// still fire on every call.
		if (mSearchLayout.getVisibility() != View.VISIBLE) {
			// The reveal starts at 70% of the width and half the height, e.g. 1000x56 gives (700,
			// 28).
			int x = (int) ((float)mSearchLayout.getWidth() * 0.7f);
			int y = mSearchLayout.getHeight()/2;
			Point loc = new Point(x, y);
			AnimationUtils.revealShowView(mSearchLayout, loc);
		}
		mHandler.postDelayed(mShowKeyboardRunnable, 200);
		EventBus.get().post(new SearchHandlerEvent(SearchHandlerEvent.EVENT_SEARCH_OPENED));
	}
	
	public void close() {
		mOpen = false;
		// Cancels a keyboard request still pending from open() so closing within 200 ms does not
		// bring the keyboard back.
		mHandler.removeCallbacks(mShowKeyboardRunnable);
		// With a null context nothing else happens and no closed event is posted, though mOpen is
		// already false.
		if (context != null) {
			if (mSearchLayout != null && mSearchLayout.getVisibility() == View.VISIBLE) {
				if (mSearchBox != null && !mSearchBox.getText().toString().isEmpty()) {
					mSearchBox.setText("");
				}
				int x = mSearchLayout.getWidth()/2;
				int y = mSearchLayout.getHeight()/2;
				Point loc = new Point(x, y);
				AnimationUtils.revealHideView(mSearchLayout, loc);
			}
			if (context != null && context instanceof Activity) {
				Utils.hideKeyboardFromActivity((Activity) context);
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
	
	public void lockKeyboard() {
		// Consuming every touch keeps taps from reaching the EditText, so it cannot take focus
		// from a tap; unlockKeyboard removes the listener.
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
