/*
 * Draws a vertical column of index letters: a leading '#' followed by the configured alphabet. It
 * reports finger drags as a 0 to 1 fraction of the view height and turns letters or height
 * fractions into list positions. Those positions come from a letter-to-first-position map that
 * IndexingOperation builds on a daemon thread started by scheduleIndexing. The map is published
 * under the view's monitor, which getPositionForLetter also holds, and the finished listener is
 * called through the handler created at construction. Until a map is published, every lookup
 * returns 0.
 */
package com.lanvino.common.customelements.internal.views.indexer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.helpers.BiMap;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;

import java.util.Locale;

public class IndexLettersView extends View implements SectionIndexer {

	private static final String TAG = IndexLettersView.class.getSimpleName();

	public static final String DEFAULT_ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final int DEFAULT_COLOR = Color.BLACK;
	/**
	 * When picking a text size, a glyph's width must stay below 90% of the view width.
	 */
	private static final float WIDTH_FACTOR = 0.9f;
	/**
	 * Letters take 75% of each letter slot's height; onDraw divides by this factor to get the
	 * spacing between slots.
	 */
	private static final float SCALE_FACTOR = 0.75f;

	private DragListener mDragListener;
	
	private String mAlphabet = DEFAULT_ALPHABET;
	/**
	 * A one-character buffer reused by onDraw for each letter, so drawing allocates no new arrays.
	 */
	private char[] mDrawingText = {'#'};
	private Paint mPaint;
	private int mTextColor = DEFAULT_COLOR;
	private int mPadding;
	private PointF mLetterDimens;
	private float mTextHeight;
	private int mWidth;
	private int mHeight;
	private int mStartY;
	private Handler mHandler;
	/**
	 * Only the indexing thread writes this, inside a block synchronized on the view;
	 * getPositionForLetter reads it while holding the same monitor.
	 */
	private BiMap<Character, Integer> mIndexLetterSections;
	private SectioningFinishedListener mIndexingListener;
	private Thread mIndexingThread;
	

	public IndexLettersView(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public IndexLettersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public IndexLettersView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr, 0);
	}

	@TargetApi(21)
	public IndexLettersView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		mHandler = new Handler();
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IndexLettersView, defStyleAttr, defStyleRes);
		mAlphabet = typedArray.getString(R.styleable.IndexLettersView_alphabet);
	    // A blank or missing attribute falls back to the default alphabet, which already starts
	    // with '#'. A custom one is trimmed, uppercased in the default locale and gets '#'
	    // prepended.
	    if(mAlphabet == null || mAlphabet.trim().isEmpty()) {
			mAlphabet = DEFAULT_ALPHABET;
		} else {
			mAlphabet = "#" + mAlphabet.trim().toUpperCase(Locale.getDefault());
		}
	    mTextColor = typedArray.getColor(R.styleable.IndexLettersView_text_color, mTextColor);
	    typedArray.recycle();
		
		mPadding = getResources().getDimensionPixelSize(R.dimen.spacing_normal);
		mLetterDimens = new PointF(0.0f, 0.0f);

		mPaint = new Paint();
		mPaint.setColor(mTextColor);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setLinearText(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = getContext().getResources().getDimensionPixelSize(R.dimen.scroll_bar_width);
		int desiredHeight = getContext().getResources().getDimensionPixelSize(R.dimen.scroll_bar_min_height);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// EXACTLY uses the given size, AT_MOST caps the desired dimension at the given size, and
		// UNSPECIFIED uses the desired dimension as is.
		if (widthMode == MeasureSpec.EXACTLY) {
			mWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			mWidth = Math.min(desiredWidth, widthSize);
		} else {
			mWidth = desiredWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			mHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			mHeight = Math.min(desiredHeight, heightSize);
		} else {
			mHeight = desiredHeight;
		}

		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		calculateSizes();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		// On ACTION_DOWN this moves the background hotspot to the finger and sets pressed on and
		// then off, so a state-driven background reacts to the touch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && event.getAction() == MotionEvent.ACTION_DOWN) {
			if(getBackground() != null) {
				getBackground().setHotspot(event.getX(), event.getY());
			}
			setPressed(true);
			setPressed(false);
		}
		
		if (mDragListener != null) {
			// For example, y = 150 on a 600 px view gives 0.25. Touches above or below the view
			// clamp to 0 or 1. Every action, including moves and up, is reported.
			float height = event.getY() / mHeight;
			if (height < 0) {
				height = 0;
			} else if (height > 1) {
				height = 1;
			}
			mDragListener.onFingerDrag(height);
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}
	
	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public int getPositionForHeight(float height) {
		// With the 27-character default, 0.5 gives floor(13.5) = 13, which is 'M'. A fraction of 1
		// gives 27, which is clamped to 26, 'Z'.
		int charPosition = (int) Math.floor(mAlphabet.length() * height);
		if (charPosition >= mAlphabet.length()) {
			charPosition = mAlphabet.length() - 1;
		}
		char letter = mAlphabet.charAt(charPosition);
		return getPositionForLetter(letter);
	}

	public synchronized int getPositionForLetter(char letter) {
		// sections are not available until indexing has finished
		if (mIndexLetterSections == null) {
			return 0;
		}
		// Walks backwards through the alphabet to the nearest earlier letter that has a section.
		// If no 'B' items exist, 'B' resolves to the position stored for 'A'. A letter that is not
		// in the alphabet, or that has no section at or before it, yields 0.
		int positionInAlphabet = mAlphabet.indexOf(letter);
		while( mIndexLetterSections.get(letter) == null && positionInAlphabet >= 0) {
			positionInAlphabet -= 1;
			if (positionInAlphabet >= 0) {
				letter = mAlphabet.charAt(positionInAlphabet);
			}
		}
		return mIndexLetterSections.get(letter) != null ? mIndexLetterSections.get(letter).mItem2 : 0;
	}

	private void calculateSizes() {
		// For example, height 600, padding 16 and 27 letters give (568 / 27) * 0.75, about 15.78
		// px of text height per letter.
		int totalHeightAvailable = (mHeight - mPadding * 2);
		mStartY = mPadding * 2;
		mTextHeight = (totalHeightAvailable / (float) mAlphabet.length()) * SCALE_FACTOR;
		// 'M' serves as the reference glyph for fitting the size to both limits.
		float textSize = determineMaxTextSizePx(new char[] { 'M' }, mTextHeight);
		mPaint.setTextSize(textSize);
	}

	/**
	 * Grows the size in 0.5 steps from 1 and always measures at least once. It stops at the first
	 * size whose glyph reaches either the height or the width limit, and returns that size plus
	 * the final step.
	 */
	private float determineMaxTextSizePx(char[] text, float maxHeightPx) {
		float size = 1f;
		do {
			mPaint.setTextSize(size);
			calculateTextSize(text, mLetterDimens);
			size += 0.5f;
		} while(mLetterDimens.y < maxHeightPx && mLetterDimens.x < (float) mWidth * WIDTH_FACTOR);
		return size;
	}
	
	/**
	 * Only the first character is measured: its width is the advance width and its height is the
	 * tight bounds height.
	 */
	private void calculateTextSize(char[] text, PointF outSize) {
		float width = mPaint.measureText(text, 0, 1);
		Rect textBounds = new Rect();
		mPaint.getTextBounds(text, 0, 1, textBounds);
		float height = textBounds.height();

		outSize.x = width;
		outSize.y = height;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < mAlphabet.length(); i++) {
			mDrawingText[0] = mAlphabet.charAt(i);
			// Text is center-aligned, so x is the middle of the view. The baseline of letter i
			// sits at mStartY plus i slot heights, where one slot is mTextHeight / 0.75.
			canvas.drawText(mDrawingText, 0, 1, (float) mWidth / 2f, mStartY + i * mTextHeight * (1f / SCALE_FACTOR), mPaint);
		}
	}
	
	public String getAlphabet() {
		return mAlphabet;
	}
	
	public void setAlphabet(String alphabet) {
		// Unlike the XML attribute, this value is neither trimmed nor uppercased. Sizes depend on
		// mHeight, which stays 0 until the view is measured.
		mAlphabet = "#" + alphabet;
		calculateSizes();
		invalidate();
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
		mPaint.setColor(mTextColor);
		invalidate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Interrupts any indexing still running once the view leaves the window.
		stopIndexing();
	}

	@Override
	public void setFinishedListener(@Nullable SectioningFinishedListener listener) {
		mIndexingListener = listener;
	}

	@Override
	public void scheduleIndexing(@NonNull ISimpleDataProvider<? extends IndexedItem> completeList) {
		// Any earlier indexing is interrupted first, and only the newest thread stays referenced.
		stopIndexing();
		mIndexingThread = new Thread(new IndexingOperation(completeList), "SectionIndexerThread");
		mIndexingThread.setDaemon(true);
		mIndexingThread.start();
	}
	
	@Override
	public void stopIndexing() {
		if(mIndexingThread != null && mIndexingThread.isAlive()) {
			try {
				// Interrupting only sets the flag; the worker notices it at its next shouldStop
				// check, between items.
				mIndexingThread.interrupt();
			} catch(Exception e) {
				Log.w(TAG, "Cannot interrupt thread!", e);
			}
		}
		mIndexingThread = null;
	}
	
	private class IndexingOperation implements Runnable {
		
		private ISimpleDataProvider<? extends IndexedItem> mDataProvider;
		
		IndexingOperation(@NonNull ISimpleDataProvider<? extends IndexedItem> completeList) {
			mDataProvider = completeList;
		}
		
		private boolean shouldStop() {
			return Thread.currentThread().isInterrupted();
		}

		@Override
		public void run() {
			Log.i(TAG, "Starting section indexing...");
			if(shouldStop()) {
				return;
			}
			final BiMap<Character, Integer> sections = new BiMap<>();
			int size = 0;
			// If getting the item count fails, the size stays 0 and an empty map is published.
			try {
				size = mDataProvider.getItemsCount();
			} catch(Exception ignored) { }

			for(int position = 0; position < size; position++) {
				if(shouldStop()) {
					return;
				}

				IndexedItem contactListItem = mDataProvider.getItemAt(position);

				// if any of the mDataProvider items missing, exit
				if(contactListItem == null) {
					return;
				}

				final Character index = contactListItem.getIndexLetter();
				// Only the first position at which each letter appears is kept; later items with
				// the same letter are ignored.
				if(!sections.contains(index)) {
					sections.put(index, position);
				}
			}

			if(shouldStop()) {
				return;
			}
			
			// The lock matches the synchronized getPositionForLetter, so readers see the complete
			// map.
			synchronized (IndexLettersView.this) {
				mIndexLetterSections = sections;
			}

			Log.i(TAG, "Section indexing finished.");
			if (mIndexingListener != null) {
				IndexLettersView.this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener is checked again because it may be cleared before the
						// posted runnable runs.
						if (mIndexingListener != null) {
							mIndexingListener.onSectionsReady(sections);
						}
					}
				});
			}
		}
	}
}
