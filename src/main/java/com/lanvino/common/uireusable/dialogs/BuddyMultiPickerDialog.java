/*
 * Shows a dialog in which the user picks several buddies, with each pick shown as a chip in a
 * search field at the top. Tapping a list row adds or removes that buddy's chip. Chip callbacks
 * then update the adapter's selection and the provider's filtering, while typed text filters the
 * list through the BuddyPickerProvider. Buddy and network observers are attached in init and
 * detached in onStop, which also nulls the adapter, toolbar and listener. Instances come only from
 * create, which runs init after the constructor has set the window background, soft input mode and
 * layout; tapping the check mark hands the chip entries to the Listener.
 */
package com.lanvino.common.uireusable.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.MultiStateViewHelper;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.common.uireusable.dataprovider.BuddyPickerProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;
import com.dalrotra.chips.ChipEntry;
import com.dalrotra.chips.ChipsListener;
import com.dalrotra.chips.ChipsView;

import java.util.ArrayList;
import java.util.List;

/** Buddy picker, reusable either for group chat or for any other use where multiple selection from the buddy list is needed. */
public final class BuddyMultiPickerDialog extends Dialog implements IBuddyCtrlObserver, IFilterableDataProvider.DataProviderListener, ChipsListener, INetworkCtrlObserver {

	/**
	 * Delay in milliseconds between the dialog appearing and setFilterText writing its text into
	 * the chips view.
	 */
	private static final int HALF_A_SECOND = 500;
	/**
	 * UiStorage key under which saveState keeps the chip list, and from which restoreState reads
	 * it and then clears it.
	 */
	private static final String BUDDY_LIST = "buddies";
	/**
	 * True when a non-zero theme was passed, which create does only for fullscreen; show() then
	 * leaves the window size alone instead of forcing 400 by 500 dp.
	 */
	private final boolean mUsesTheme;
	private MultiStateViewHelper mMultiStateHelper;
	private Toolbar mToolbar;
	private ProgressBar mProgressBar;
	private Listener mInteractionListener;
	private AbstractMultiSelectRecyclerAdapter<Buddy, ?> mListAdapter;
	private BuddyPickerProvider mDataProvider;
	private ChipsView mChipsView;
	/**
	 * Spinner positions; they match the order in which setupSpinner adds the all-buddies label and
	 * then the online-only label.
	 */
	private final static int ALL = 0, ONLINE = 1;


	private BuddyMultiPickerDialog(@NonNull Context context) {
		this(context, 0);
	}

	/**
	 * Background and soft input mode are applied to the window before the layout is inflated;
	 * theme 0 falls back to the platform's default dialog theme.
	 */
	private BuddyMultiPickerDialog(@NonNull Context context, int theme) {
		super(context, theme);
		mUsesTheme = theme != 0;
		setWhiteBackground();
		makeKeyboardResizeWindow();
		setContentView(R.layout.buddy_multipicker);
	}

	public static BuddyMultiPickerDialog create(Context context, boolean fullscreen) {
		return create(context, fullscreen, null);
	}

	/**
	 * Fullscreen dialogs use the app theme and the others use theme 0. init runs after
	 * construction so the optional session reaches the data provider and the selection limit.
	 */
	public static BuddyMultiPickerDialog create(Context context, boolean fullscreen, @Nullable ImSession imSession) {
		BuddyMultiPickerDialog dialog;
		if (fullscreen) {
			dialog = new BuddyMultiPickerDialog(context, R.style.Theme_DefaultAppTheme);
		}
		else {
			dialog = new BuddyMultiPickerDialog(context);
		}
		dialog.init(imSession);
		return dialog;
	}

	private void init(@Nullable ImSession imSession) {
		// The chips view doubles as the search box: its text drives filter() through
		// onTextChanged, and its chips hold the current selection.
		mChipsView = (ChipsView) findViewById(R.id.buddy_multipicker_list_search_edit);
		mChipsView.setMode(ChipsView.Mode.ONLY_SUGGESTIONS);
		mChipsView.setChipsListener(this);
		mChipsView.setHint(getContext().getString(R.string.tSearchBuddiesHint));
		mProgressBar = (ProgressBar) findViewById(R.id.buddy_multipicker_progress_bar);

		mToolbar = (Toolbar) findViewById(R.id.screen_toolbar_left);
		mToolbar.setTitle(R.string.tChooseBuddyRecipient);
		mToolbar.setNavigationIcon(R.drawable.ic_navigation_close);
		// The close icon only forwards the click; the dialog does not dismiss itself here, so the
		// listener decides what happens.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInteractionListener != null) {
					mInteractionListener.onNavigationButtonPressed(v);
				}
			}
		});

		// A check-mark image is added at the end of the toolbar as the confirm button.
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_check_mark));
		mToolbar.addView(imageView);
		android.support.v7.widget.Toolbar.LayoutParams params = new android.support.v7.widget.Toolbar.LayoutParams(android.support.v7.widget.Toolbar.LayoutParams.WRAP_CONTENT, android.support.v7.widget.Toolbar.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL);
		int smallMargin = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_small);
		params.rightMargin = smallMargin;
		// rightMargin covers older platforms; from API 17 the end margin is set too, so the gap
		// follows layout direction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.setMarginEnd(smallMargin);
		}
		imageView.setLayoutParams(params);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection is read from the chips, not from the adapter, in getChips() order.
				// With no chips a toast asks for a contact and the listener is not called.
				List<ChipsView.Chip> chips = mChipsView.getChips();
				List<Buddy> buddies = new ArrayList<>();
				for (ChipsView.Chip chip : chips) {
					buddies.add((Buddy) chip.getEntry());
				}
				if (buddies.isEmpty()) {
					Toast.makeText(getContext(), "Please select a contact", Toast.LENGTH_SHORT).show();
				}
				else if (mInteractionListener != null) {
					mInteractionListener.onSelected(buddies);
				}
			}
		});

		recolorToolbar();

		// centerSpinner runs after setSpinner has created the spinner it positions.
		setupSpinner(getContext());
		mToolbar.centerSpinner();

		// Observers are attached only after the provider exists, since onBuddyListUpdated and
		// onBuddyPresenceChanged call refilter on it.
		setupDataHandlers(getContext(), imSession);
		Observables.get().buddy.attachObserver(this);
		Observables.get().network.attachObserver(this);
	}

	private void recolorToolbar() {
		AbstractCustomizer customizer = Coloring.get().getCustomizer(Toolbar.class);
		customizer.setBackgroundColor(ESetting.ColorNavBar);
		customizer.setForegroundColor(ESetting.ColorTransparent, false);
		customizer.setTag(AbstractCustomizer.Tag.NS);
		customizer.setShouldFade(true);
		customizer.setThinFont(false);
		customizer.setTarget(mToolbar);
		customizer.applyChanges();
	}

	private void makeKeyboardResizeWindow() {
		Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	private void setWhiteBackground() {
		Drawable back = new ShapeDrawable(new RectShape());
		back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		getWindow().setBackgroundDrawable(back);
	}

	/**
	 * Each spinner choice sets the provider's availability query to ALL or ONLINE and refilters at
	 * once; any other position is ignored.
	 */
	private void setupSpinner(Context context) {
		List<String> list = new ArrayList<String>();
		list.add(context.getString((R.string.tDisplayAllBuddies)));
		list.add(context.getString((R.string.tDisplayOnlyOnlineBuddies)));
		mToolbar.setSpinner(context, list, new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == ALL) {
					mDataProvider.setAvailabilityQuery(IBuddyCtrlEvents.EBuddyFilterType.ALL);
					mDataProvider.refilter();
				}
				else if (position == ONLINE) {
					mDataProvider.setAvailabilityQuery(IBuddyCtrlEvents.EBuddyFilterType.ONLINE);
					mDataProvider.refilter();
				}

			}
		});
	}

	private void setupDataHandlers(Context context, ImSession imSession) {
		mMultiStateHelper = new MultiStateViewHelper(this);
		mMultiStateHelper.hideIndexLetters();
		RecyclerView recyclerView = mMultiStateHelper.getRecyclerView();
		// Intercepting whenever two or more pointers are down hands the gesture to this listener,
		// whose onTouchEvent does nothing, so multi-finger touches never reach the rows.
		recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				return e.getPointerCount() >= 2;
			}

			@Override
			public void onTouchEvent(RecyclerView rv, MotionEvent e) {
			}

			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			}
		});

		PatchedLinearLayoutManager linearLayoutManager = new PatchedLinearLayoutManager(context);
		mListAdapter = new BuddyListAdapter(recyclerView, R.layout.buddy_list_item_circular).setHasDividers(false);
		mDataProvider = new BuddyPickerProvider();
		if (imSession != null) {
			mDataProvider.setImSession(imSession);
		}

		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(mListAdapter);
		mListAdapter.setSelectionMode(2);
		mListAdapter.setDataProvider(mDataProvider);
		// Up to 10 people counting those already in the session: with 3 participants, 7 more can
		// be picked; without a session, 10.
		mListAdapter.setMaximumNumberOfSelections(imSession != null ? 10 - imSession.getNumParticipants() : 10);
		// The listener is attached before initialize, so any load callbacks that initialize
		// triggers reach this dialog.
		mDataProvider.attachListener(this);
		mDataProvider.initialize();

		setClickListener();
	}

	/**
	 * Taps toggle chips rather than the adapter selection directly; onChipDeleted then deselects
	 * the buddy in the adapter.
	 */
	private void setClickListener() {
		mListAdapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
			@Override
			public void onItemClick(View item, int index) {
				if (mListAdapter.getDataProvider() != null) {
					Buddy buddy = mListAdapter.getDataProvider().getItemAt(index);
					if (containsBuddy(buddy)) {
						mChipsView.removeChipBy(buddy);
					}
					else {
						mChipsView.addChip(buddy);
					}
				}
			}
		});
	}

	/**
	 * Matches by unique identifier, not object identity, so a Buddy instance from a refreshed list
	 * still finds a chip made from an older instance.
	 */
	private boolean containsBuddy(@NonNull Buddy buddy) {
		for (ChipsView.Chip chip : mChipsView.getChips()) {
			if (((Buddy) chip.getEntry()).getUniqueIdentifier().equals(buddy.getUniqueIdentifier())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The fixed 400 by 500 dp size is set after super.show() and only for the themeless,
	 * non-fullscreen dialog.
	 */
	@Override
	public void show() {
		super.show();

		Window window = getWindow();
		if (!mUsesTheme && window != null) {
			final int dialogWidth = (int) Utils.convertDpsToPixels(400);
			final int dialogHeight = (int) Utils.convertDpsToPixels(500);
			window.setLayout(dialogWidth, dialogHeight);
		}
	}

	/**
	 * Observers are detached before the fields below are nulled; onDataLoaded also skips its work
	 * once mListAdapter is null.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Observables.get().buddy.detachObserver(this);
		Observables.get().network.detachObserver(this);
		mListAdapter = null;
		mInteractionListener = null;
		mToolbar = null;
	}

	/**
	 * Null becomes the empty string before it reaches the provider.
	 */
	private void filter(@Nullable String filter) {
		mDataProvider.filterData(filter == null ? "" : filter);
	}

	/**
	 * Replaces any existing OnShowListener with one that writes the text half a second after the
	 * dialog shows and then unregisters itself, so later shows leave the text alone.
	 */
	public void setFilterText(@NonNull final String text) {
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mChipsView.setText(text);
					}
				}, HALF_A_SECOND);
				setOnShowListener(null);
			}
		});
	}

	/**
	 * Never null: a missing text is returned as the empty string.
	 */
	@NonNull
	public String getFilterText() {
		String currentText = mChipsView.getText();
		return (currentText == null) ? "" : currentText;
	}

	@Override
	public void onSubscriptionRequest() {

	}

	/**
	 * Buddy list and presence changes both rerun the current filter on the provider.
	 */
	@Override
	public void onBuddyListUpdated() {
		debug("onBuddyListUpdated() ");
		mDataProvider.refilter();
	}

	@Override
	public void onBuddyPresenceChanged(Presence aPresence) {
		debug("On buddy presence changed");
		mDataProvider.refilter();
	}

	/**
	 * Skipped once onStop has nulled the adapter; otherwise the progress bar is hidden and the
	 * multi-state helper is told whether the result was empty.
	 */
	@Override
	public void onDataLoaded(boolean isEmpty) {
		debug("Data loaded. Empty: " + isEmpty);
		if (mListAdapter != null) {
			mListAdapter.notifyDataChanged();
			mProgressBar.setVisibility(View.GONE);
			mMultiStateHelper.setStateForNewData(isEmpty);
		}
	}

	@Override
	public void onDataLoading() {
		debug("onDataLoading() ");
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
		mListAdapter.notifyDataChanged();
	}

	public void setInteractionListener(@Nullable Listener listener) {
		mInteractionListener = listener;
	}

	private void debug(String message) {
		if (ClientConfig.get().isDebugMode()) {
			com.lanvino.common.util.Log.d(BuddyMultiPickerDialog.class.getSimpleName(), message);
		}
	}

	/**
	 * The first chip makes the provider filter the other buddies by that buddy. If search text is
	 * present, it is cleared instead of calling refilter directly; otherwise refilter runs only
	 * when that first-chip filter was just set.
	 */
	@Override
	public void onChipAdded(ChipsView.Chip chip) {
		boolean refilter = false;
		if (mChipsView.getChips().size() == 1) {
			mDataProvider.filterOthersBy((Buddy) chip.getEntry());
			refilter = true;
		}
		if (!TextUtils.isEmpty(mChipsView.getText())) {
			LogUtils.debug(this, "onChipAdded(): Filtering by ''");
			mChipsView.setText("");
		}
		else if (refilter) {
			mDataProvider.refilter();
		}
	}

	/**
	 * The adapter's selection is kept in step with the chips; once the last chip is gone the
	 * provider stops the chip-based filtering and refilters.
	 */
	@Override
	public void onChipDeleted(ChipsView.Chip chip) {
		LogUtils.debug(this, "onChipDeleted(): Entered method");
		mListAdapter.deselectById(((Buddy) chip.getEntry()).getUniqueIdentifier());
		if (mChipsView.getChips().isEmpty()) {
			LogUtils.debug(this, "onChipDeleted(): Stopping the filtering");
			mDataProvider.stopFiltering();
			mDataProvider.refilter();
		}
		else {
			LogUtils.debug(this, "onChipDeleted(): Not stopping the filtering");
		}
	}

	@Override
	public void onTextChanged(CharSequence text) {
		LogUtils.debug(this, "onTextChanged(): " + text);
		filter(text.toString());
	}


	@Override
	public void onDataConnected(INetworkCtrlObserver.EConnType conType) {

	}

	/**
	 * Entries are collected first and removed in a second loop, so chips are never removed while
	 * getChips() is being iterated; on disconnect every chip and every adapter selection is
	 * cleared.
	 */
	@Override
	public void onDataDisconnected() {
		List<ChipsView.Chip> chips = mChipsView.getChips();
		List<ChipEntry> entries = new ArrayList<>();
		for (ChipsView.Chip chip: chips) {
			entries.add(chip.getEntry());
		}
		for (ChipEntry entry : entries) {
			mChipsView.removeChipBy(entry);
		}
		mListAdapter.deselectAll();
	}

	@Override
	public void onConnectionLost(String connType) {

	}

	/**
	 * Chips go to UiStorage and the adapter saves its own state; the adapter is null after onStop,
	 * hence the checks.
	 */
	public void saveState() {
		if (mChipsView != null) {
			UiStorage.get().save(BUDDY_LIST, mChipsView.getChips());
		}
		if (mListAdapter != null) {
			mListAdapter.onSaveInstanceState();
		}
	}

	/**
	 * Each saved chip's entry is added as a new chip, then the stored list is cleared so a second
	 * restore adds nothing.
	 */
	public void restoreState() {
		@SuppressWarnings("unchecked") List<ChipsView.Chip> chips = (List<ChipsView.Chip>) UiStorage.get().restore(BUDDY_LIST);
		if (chips != null && !chips.isEmpty()) {
			for (ChipsView.Chip chip : chips) {
				mChipsView.addChip(chip.getEntry());
			}
			UiStorage.get().clear(BUDDY_LIST);
		}
		if (mListAdapter != null) {
			mListAdapter.onRestoreInstanceState();
		}

	}

	/**
	 * Receives the chip entries when the check mark is tapped with at least one chip, and clicks
	 * on the toolbar's close icon.
	 */
	public interface Listener {
		void onSelected(List<Buddy> buddies);

		void onNavigationButtonPressed(View view);
	}
}
