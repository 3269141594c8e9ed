/*
 * Base RecyclerView adapter that wraps each item layout in a shared template container, tracks one
 * selected position and wires click and long-click handling. onCreateViewHolder inflates the
 * template, inserts the subclass layout, has the subclass build its holder through
 * provideNewViewHolder, then sets divider, background, selector and listeners before calling
 * onNewViewHolderReady. onBindViewHolder applies the selection state and hands content binding to
 * onUpdateNeeded. Bound holders are cached by position in mViewHolders, and selection and listener
 * changes walk that cache to restyle items. A click goes from the holder's selector view to the
 * holder, then to the adapter's onItemClick, which updates selection before forwarding to the
 * client listener; long clicks go from the holder straight to the client listener.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

/**
 * The common base class for RecyclerView adapters.
 *
 * It uses RecyclerView.ViewHolder wrapped in a container to provide interactivity (backgrounds, click etc).
 *
 * ViewHolders should extend AbstractViewHolder.
 *
 * DataModel should extend ISimpleDataProvider or IFilterableDataProvider.
 *
 */
public abstract class AbstractRecyclerAdapter<DataType, VH extends AbstractRecyclerAdapter.AbstractViewHolder> extends RecyclerView.Adapter<VH>
		implements
		OnRecyclerItemClickListener {

	/**
	 * Indexed directly by viewType in onCreateViewHolder, so every view type the adapter reports
	 * must be a valid index here; the single-layout constructor only allows view type 0.
	 */
	protected int[] mLayoutIds;
	protected WeakReference<RecyclerView> mRecyclerView;
	protected WeakReference<Context> mContext;
	protected OnRecyclerItemClickListener mClickListener;
	protected OnRecyclerItemLongClickListener mLongClickListener;
	protected boolean mKeepSelection;
	/**
	 * Position of the kept selection, or -1 for none; only reported by getSelected while
	 * mKeepSelection is true.
	 */
	protected int mSelectedPosition = -1;
	protected ISimpleDataProvider<DataType> mDataProvider;

	/**
	 * Holders keyed by the position they were last bound to; entries are replaced only when
	 * another holder binds to the same position, and are dropped by cleanup.
	 */
	protected SparseArrayCompat<VH> mViewHolders;

	private AbstractRecyclerAdapter() {
		throw new RuntimeException("Empty constructor is disallowed here.");
	}

	public AbstractRecyclerAdapter(RecyclerView recyclerView, int[] layoutIds) {
		mRecyclerView = new WeakReference<RecyclerView>(recyclerView);
		// Dereferenced immediately, so the RecyclerView passed in must be non-null.
		mContext = new WeakReference<Context>(mRecyclerView.get().getContext());
		mLayoutIds = layoutIds;
		mViewHolders = new SparseArrayCompat<>();
	}

	public AbstractRecyclerAdapter(RecyclerView recyclerView, int layoutId) {
		this(recyclerView, new int[] { layoutId });
	}

	protected abstract void onNewViewHolderReady(VH vh, int viewType);
	protected abstract void onUpdateNeeded(VH vh, int position);

	protected abstract VH provideNewViewHolder(View itemView, int viewType);

	@SuppressLint("InflateParams") @Override
	public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
		View outer = LayoutInflater.from(mContext.get()).inflate(R.layout.recycler_item_template, parent, false);
		// Inserted at index 0 of the container before the holder is built, because the
		// AbstractViewHolder constructor takes container child 0 as its selector view.
		View inner = LayoutInflater.from(mContext.get()).inflate(mLayoutIds[viewType], parent, false);
		ViewGroup container = (ViewGroup)outer.findViewById(R.id.recycler_item_container);
		container.addView(inner, 0);
		VH holder = provideNewViewHolder(outer, viewType);

		// The outer template shows through as a divider color, or is made transparent when the
		// holder opts out.
		if (holder.hasDivider()) {
			outer.setBackgroundColor(mContext.get().getResources().getColor(R.color.gray_lighter));
		} else {
			outer.setBackgroundColor(0);
		}
		if (!holder.hasBackground()) {
			container.setBackgroundColor(0);
		}

		// A selector is shown only when the holder accepts some kind of click and at least one
		// listener is set.
		final boolean clickable = holder.isClickable() || holder.isLongClickable();
		final boolean hasListeners = mClickListener != null || mLongClickListener != null;

		holder.setKeepSelection(mKeepSelection);
		holder.setHasSelector(clickable && hasListeners);
		// The adapter itself is registered, so clicks pass through onItemClick for selection
		// handling before reaching the client listener; the long-click listener is handed over
		// directly.
		holder.setOnClickListener(mClickListener != null ? this : null);
		holder.setOnLongClickListener(mLongClickListener);

		onNewViewHolderReady(holder, viewType);

		return holder;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		// Update selection
		if (mKeepSelection && position == mSelectedPosition) {
			holder.setSelected(true);
		} else {
			holder.setSelected(false);
		}

		// Caches the holder so later selection and listener changes can restyle it without a
		// rebind.
		mViewHolders.put(position, holder);
		onUpdateNeeded(holder, position);
	}

	@Override
	@CallSuper
	public void onItemClick(View v, int position) {
		if (mKeepSelection) {
			mSelectedPosition = position;
		} else {
			mSelectedPosition = -1;
			VH clicked = mViewHolders.get(position);
			if (clicked != null) {
				clicked.setSelected(false);
			}
		}
		updateSelectionForViewHolders(position);

		if (mClickListener != null) {
			mClickListener.onItemClick(v, position);
		}
	}

	/**
	 * Walks every cached holder, selecting only the one whose current adapter position matches
	 * when selection is kept and deselecting all others.
	 */
	private void updateSelectionForViewHolders(final int position) {
		final int size = mViewHolders.size();
		for (int i = 0; i < size; ++i) {
			VH holder = mViewHolders.get(mViewHolders.keyAt(i));
			if (mKeepSelection && holder.getAdapterPosition() == position) {
				holder.setSelected(true);
			} else {
				holder.setSelected(false);
			}
			// On Jelly Bean and older, each holder's item is also re-notified through a post to
			// the main looper, so the rebind happens after the current call returns rather than
			// during it.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				final int pos = holder.getAdapterPosition();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
			        public void run() {
						notifyItemChanged(pos);
			        }
			    });
			}
		}
	}

	/**
	 * Stores the position even when selection is not kept, but updateSelectionForViewHolders then
	 * leaves every holder deselected and getSelected still returns -1.
	 */
	public final void setSelected(int position) {
		mSelectedPosition = position;
		updateSelectionForViewHolders(mSelectedPosition);
	}

	public final int getSelected() {
		return mKeepSelection ? mSelectedPosition : -1;
	}

	public final boolean getKeepSelection() {
		return mKeepSelection;
	}

	/**
	 * Acts only on an actual change: pushes the flag to every cached holder, drops the stored
	 * position when disabling, then refreshes the selection display.
	 */
	public final void setKeepSelection(boolean enable) {
		if (mKeepSelection != enable) {
			mKeepSelection = enable;
			final int size = mViewHolders.size();
			for (int i = 0; i < size; ++i) {
				VH holder = mViewHolders.get(mViewHolders.keyAt(i));
				holder.setKeepSelection(enable);
			}
			if (!mKeepSelection) {
				mSelectedPosition = -1;
			}
			updateSelectionForViewHolders(mSelectedPosition);
		}
	}

	@Nullable
	public final ISimpleDataProvider<DataType> getDataProvider() {
		return mDataProvider;
	}

	public final void setDataProvider(@Nullable ISimpleDataProvider<DataType> dataProvider) {
		mDataProvider = dataProvider;
		notifyDataChanged();
	}

	@Nullable
	public final IFilterableDataProvider<DataType> getAdvancedDataProvider() {
		// Returns the provider only when it supports filtering, otherwise null, so callers must
		// check the result.
		return mDataProvider instanceof IFilterableDataProvider ? (IFilterableDataProvider<DataType>)mDataProvider : null;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		// Detaching drops the holder cache and both listeners and cleans the provider, so
		// listeners must be set again if the adapter is reattached.
		cleanup();
	}

	@Override
	public int getItemCount() {
		// With no provider the list is simply empty.
		return getDataProvider() == null ? 0 : getDataProvider().getItemsCount();
	}

	public void cleanup() {
		mViewHolders.clear();
		mClickListener = null;
		mLongClickListener = null;
		if (mDataProvider != null) {
			mDataProvider.clean();
		}
	}

	//******************************************************************************
	// Click listeners

	public void setOnItemClickListener(@Nullable OnRecyclerItemClickListener listener) {
		mClickListener = listener;

		final boolean hasListeners = mClickListener != null || mLongClickListener != null;
		final int size = mViewHolders.size();
		for (int i = 0; i < size; ++i) {
			AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
			final boolean clickable = holder.isClickable() || holder.isLongClickable();
			holder.setHasSelector(clickable && hasListeners);
			holder.setOnClickListener(holder.isClickable() ? this : null);
		}
	}

	/**
	 * A holder that is not long-clickable gets a null long-click listener, while the selector
	 * still depends on either listener being present.
	 */
	public void setOnItemLongClickListener(@Nullable OnRecyclerItemLongClickListener listener) {
		mLongClickListener = listener;

		final boolean hasListeners = mClickListener != null || mLongClickListener != null;
		final int size = mViewHolders.size();
		for (int i = 0; i < size; ++i) {
			AbstractViewHolder holder = mViewHolders.get(mViewHolders.keyAt(i));
			final boolean clickable = holder.isClickable() || holder.isLongClickable();
			holder.setHasSelector(clickable && hasListeners);
			holder.setOnLongClickListener(holder.isLongClickable() ? mLongClickListener : null);
		}
	}

	/**
	 * Re-runs both setters with the current listeners to restyle cached holders after any data
	 * change notification below.
	 */
	private void resetClickListeners() {
		setOnItemClickListener(mClickListener);
		setOnItemLongClickListener(mLongClickListener);
	}

	//******************************************************************************
	// Data-changing notifiers

	public void notifyDataChanged() {
		notifyDataSetChanged();
		resetClickListeners();
	}

	public void notifyDataInserted(int position) {
		notifyItemInserted(position);
		resetClickListeners();
	}

	public void notifyDataInserted(int positionStart, int itemCount) {
		notifyItemRangeInserted(positionStart, itemCount);
		resetClickListeners();
	}

	public void notifyDataRemoved(int position) {
		notifyItemRemoved(position);
		resetClickListeners();
	}

	public void notifyDataRemoved(int positionStart, int itemCount) {
		notifyItemRangeRemoved(positionStart, itemCount);
		resetClickListeners();
	}

	public void notifyDataChanged(int position) {
		notifyItemChanged(position);
		resetClickListeners();
	}

	public void notifyDataChanged(int positionStart, int itemCount) {
		notifyItemRangeChanged(positionStart, itemCount);
		resetClickListeners();
	}

	public void notifyDataMoved(int fromPosition, int toPosition) {
		notifyItemMoved(fromPosition, toPosition);
		resetClickListeners();
	}

	//******************************************************************************
	// Abstract ViewHolder

	public static abstract class AbstractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		/**
		 * Held weakly so the holder does not keep the adapter or client listener alive.
		 */
		private WeakReference<OnRecyclerItemClickListener> mClickListener;
		private WeakReference<OnRecyclerItemLongClickListener> mLongClickListener;

		/**
		 * Background used while this holder shows a kept selection; reset to DEFAULT_BACK when
		 * selection keeping is turned off.
		 */
		private int mSelectorBack = DEFAULT_BACK;
		/**
		 * Text color used for TextViews under the selector view while selected with selection
		 * kept.
		 */
		private int mTextColor = DEFAULT_FORE;
		private boolean mKeepSelection;
		private boolean mIsSelected;
		private boolean mHasSelector;

		private View mSelectorView;
		/**
		 * Weak, so the drawable may be collected; setHasSelector rebuilds it when the reference is
		 * empty.
		 */
		private WeakReference<Drawable> mBackgroundSelector;

		private static final int DEFAULT_BACK = 0xFFF6F6F6;
		private static final int DEFAULT_FORE = 0xFF202020;

		protected AbstractViewHolder(View itemView) {
			super(itemView);
			// The item view must hold a single child, the template container; the selector view is
			// that container's first child.
			if (itemView instanceof ViewGroup && ((ViewGroup)itemView).getChildCount() > 1) {
				throw new IllegalArgumentException("itemView must be in a single container");
			}
			mSelectorView = ((ViewGroup)itemView.findViewById(R.id.recycler_item_container)).getChildAt(0);
			mBackgroundSelector = new WeakReference<Drawable>(createBackgroundSelector());
		}

		private Drawable createBackgroundSelector() {
			String clrStr = Controllers.get().settings.getStr(ESetting.ColorSelection);
			// The top (alpha) byte is forced on so the decoded setting color is fully opaque.
			int color = 0xff000000 | Coloring.get().decodeColor(clrStr);
			// If the selector view has no background, the item view must have one, or getBounds
			// fails on null.
			Rect bounds = mSelectorView.getBackground() == null
					? itemView.getBackground().getBounds()
					: mSelectorView.getBackground().getBounds();
			return Coloring.get().createBackgroundDrawable(0, color, 0, true, bounds);
		}

		public void setKeepSelection(boolean enable) {
			// Only transitions act: turning off clears the selected state and restores default
			// colors, turning on derives the background from the selection setting and the text
			// color as its contrast color.
			if (mKeepSelection && !enable) {
				mIsSelected = false;
				mSelectorBack = DEFAULT_BACK;
				mTextColor = DEFAULT_FORE;
				mKeepSelection = false;
				updateSelection();
			} else if (!mKeepSelection && enable) {
				String clrStr = Controllers.get().settings.getStr(ESetting.ColorSelection);
				mSelectorBack = 0xff000000 | Coloring.get().decodeColor(clrStr);
				mTextColor = Coloring.get().getContrastColor(mSelectorBack);
				mKeepSelection = true;
				updateSelection();
			}
		}

		@SuppressWarnings("deprecation") @SuppressLint("NewApi")
		public void setHasSelector(boolean enable) {
			// Also acts only on transitions; when the selector view is showing a kept selection,
			// its background is left as is so the selected color is not overwritten.
			if (mHasSelector && !enable) {
				mSelectorView.setOnClickListener(null);
				mSelectorView.setOnLongClickListener(null);
				if (!mKeepSelection || !mIsSelected) {
					mSelectorView.setBackgroundColor(DEFAULT_BACK);
				}
			} else if (!mHasSelector && enable) {
				if (!mKeepSelection || !mIsSelected) {
					Drawable selector = mBackgroundSelector.get();
					if (selector == null) {
						selector = createBackgroundSelector();
						mBackgroundSelector = new WeakReference<Drawable>(selector);
					}
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
						mSelectorView.setBackgroundDrawable(selector);
					} else {
						mSelectorView.setBackground(selector);
					}
					// Before Lollipop the state list drawable is jumped to its current state so it
					// shows the right state without a transition.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						if (mSelectorView.getBackground() instanceof StateListDrawable) {
							mSelectorView.getBackground().jumpToCurrentState();
						}
					}
				}
				mSelectorView.setOnClickListener(this);
				mSelectorView.setOnLongClickListener(this);
			}
			// Clickability always follows the flag, even when no transition happened.
			mHasSelector = enable;
			mSelectorView.setClickable(enable);
		}

		private void updateSelection() {
			recolorBackground();
			recolorTexts(mSelectorView);
		}

		private void recolorBackground() {
			if (mKeepSelection && mIsSelected) {
				mSelectorView.setBackgroundColor(mSelectorBack);
			} else { // Refresh selector to unselected state
				// setHasSelector ignores calls that do not change the flag, so the flag is flipped
				// first to force it through. Example: mHasSelector true becomes false,
				// setHasSelector(true) then reinstalls the selector drawable and leaves the flag
				// true again.
				mHasSelector = !mHasSelector;
				setHasSelector(!mHasSelector);
			}
		}

		private void recolorTexts(View view) {
			// A view tagged this way is skipped together with its whole subtree.
			if ("NO_RECOLOR".equals(view.getTag())) {
				if (ClientConfig.get().isDebugMode()) {
					Log.d(this.getClass().getName(), "No-coloring tag set for " + view.toString());
				}
			} else if (view instanceof TextView) {
				if (mKeepSelection && mIsSelected) {
					((TextView) view).setTextColor(mTextColor);
				} else {
					((TextView) view).setTextColor(DEFAULT_FORE);
				}
			} else if (view instanceof ViewGroup) {
				// Recurses through child views so every nested TextView gets the selected or
				// default text color.
				final int n = ((ViewGroup) view).getChildCount();
				for (int i = 0; i < n; ++i) {
					recolorTexts(((ViewGroup) view).getChildAt(i));
				}
			}
		}

		/**
		 * No-op when the state is unchanged, so repeated calls do not repaint.
		 */
		public void setSelected(boolean selected) {
			if (mIsSelected != selected) {
				mIsSelected = selected;
				updateSelection();
			}
		}

		/**
		 * Defaults for all four options; subclasses override them to drop the divider, background
		 * or click handling.
		 */
		public boolean hasDivider() {
			return true;
		}
		public boolean hasBackground() {
			return true;
		}
		public boolean isClickable() {
			return true;
		}
		public boolean isLongClickable() {
			return true;
		}

		protected void  setOnClickListener(OnRecyclerItemClickListener listener) {
			mClickListener = new WeakReference<>(listener);
		}
		protected void  setOnLongClickListener(OnRecyclerItemLongClickListener listener) {
			mLongClickListener = new WeakReference<>(listener);
		}

		@Override
		public void onClick(View v) {
			// Marks itself selected before notifying; the adapter's onItemClick may deselect it
			// again when selection is not kept.
			setSelected(true);

			// A position of -1 means the holder is not currently tied to an adapter item, so the
			// click is not forwarded.
			if (mClickListener != null && mClickListener.get() != null && this.getAdapterPosition() > -1) {
				mClickListener.get().onItemClick(v, this.getAdapterPosition());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (mLongClickListener != null && mLongClickListener.get() != null && this.getAdapterPosition() > -1) {
				mLongClickListener.get().onItemLongClick(v, this.getAdapterPosition());
				// The long click is consumed only when a listener received it; otherwise false
				// lets the event continue.
				return true;
			}
			return false;
		}
	}

}
