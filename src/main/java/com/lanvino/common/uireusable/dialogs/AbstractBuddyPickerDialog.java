/*
 * Shows a searchable buddy list inside a dialog and reports item taps and the close button to a
 * host Listener. Subclasses call init(), which inflates the layout, builds the filter spinner and
 * the recycler adapter, and then registers the dialog as a buddy observer. Search text flows
 * through onTextChanged into the data provider's filter. The spinner writes the shared filter type
 * into the buddy controller, and buddy events refresh the adapter. onStop detaches the observer
 * and drops the view, adapter and listener references.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a searchable buddy list in dialog form.
 * <p/>
 * Subclasses supply the data provider through {@link #setDataProvider()}.
 */
public abstract class AbstractBuddyPickerDialog extends Dialog implements TextWatcher, IBuddyCtrlObserver {

    /**
     * Spinner positions, matching the order in which setupSpinner adds its two labels (index 0 is
     * all buddies, 1 is online only).
     */
    protected static final int ALL = 0;
    protected static final int ONLINE = 1;

    protected Toolbar mToolbar;
    protected EditText mSearchView;
    protected ImageView mClearSearchView;
    protected Listener mInteractionListener;
    protected AbstractRecyclerAdapter mListAdapter;
    protected String mFilter;
    /**
     * True when a non-zero theme was given, in which case show() leaves the window size to that
     * theme.
     */
    private final boolean mUsesTheme;

    protected AbstractBuddyPickerDialog(@NonNull Context context) {
        this(context, 0);
    }

    protected AbstractBuddyPickerDialog(@NonNull Context context, int theme) {
        super(context, theme);
        mUsesTheme = theme != 0;
    }

    /**
     * Order matters: setupViews must run first because the spinner needs mToolbar and the recycler
     * lookup needs the inflated layout. The adapter must exist before the spinner selection is
     * set, since setSelection can fire onItemSelected, which writes the filter type back and
     * notifies the adapter. The observer is attached last, and onStop detaches it.
     */
    protected void init() {
        setupViews();
        setupSpinner(getContext());
        setupDataHandlers(getContext());
        if (mToolbar.getSpinner() != null) {
            mToolbar.getSpinner().setSelection(Controllers.get().buddy.getBuddyFilterType() == EBuddyFilterType.ONLINE ? ONLINE : ALL);
        }

        Observables.get().buddy.attachObserver(this);
    }

    private void setupViews() {
        // Remove default Background
        Drawable back = new ShapeDrawable(new RectShape());
        // A plain white rectangle replaces the window's default dialog background.
        back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        getWindow().setBackgroundDrawable(back);

        setContentView(R.layout.buddy_picker);

        mSearchView = (EditText) findViewById(R.id.buddy_picker_list_search_edit);
        mClearSearchView = (ImageView) findViewById(R.id.buddy_picker_list_search_cancel);

        mClearSearchView.setOnClickListener(null);
        mClearSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchView != null) {
                    // Setting empty text fires onTextChanged, which clears the filter and hides
                    // this button.
                    mSearchView.setText("");
                }
            }
        });

        Drawable drawable = mClearSearchView.getDrawable();
        mClearSearchView.setImageDrawable(Coloring.get().colorDrawable(drawable, Color.GRAY));
        // addTextChangedListener appends to a list, so removing first keeps a repeated setupViews
        // call from registering the watcher twice.
        mSearchView.removeTextChangedListener(this);
        mSearchView.addTextChangedListener(this);

        mToolbar = (Toolbar) findViewById(R.id.screen_toolbar_left);

        mToolbar.setTitle(R.string.tChooseBuddyRecipient);
        mToolbar.setNavigationIcon(R.drawable.ic_navigation_close);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog does not dismiss itself on the close icon; closing is left to the
                // host listener.
                if (mInteractionListener != null) {
                    mInteractionListener.onNavigationButtonPressed(v);
                }
            }
        });

        // Styles the toolbar through the shared customizer, with the nav-bar color as background
        // and a transparent foreground, and applies it to mToolbar.
        AbstractCustomizer customizer = Coloring.get().getCustomizer(Toolbar.class);
        customizer.setBackgroundColor(ESetting.ColorNavBar);
        customizer.setForegroundColor(ESetting.ColorTransparent, false);
        customizer.setTag(AbstractCustomizer.Tag.NS);
        customizer.setShouldFade(true);
        customizer.setThinFont(false);
        customizer.setTarget(mToolbar);
        customizer.applyChanges();
    }

    protected void setupSpinner(Context context) {
        List<String> list = new ArrayList<>();

        list.add(context.getString(R.string.tDisplayAllBuddies));
        list.add(context.getString(R.string.tDisplayOnlyOnlineBuddies));

        mToolbar.setSpinner(context, list, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than ALL and ONLINE are ignored; each branch stores the choice
                // globally in the buddy controller, not only for this dialog.
                if (position == ALL) {
                    Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.ALL);
                    // The adapter may already be null after onStop.
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataChanged();
                    }
                } else if (position == ONLINE) {
                    Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.ONLINE);
                    if (mListAdapter != null) {
                        mListAdapter.notifyDataChanged();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing needed
            }
        });
    }

    /**
     * The adapter is created first, then the subclass attaches its data provider, then the adapter
     * goes on the recycler, and the click listener comes last because it dereferences
     * mListAdapter.
     */
    protected void setupDataHandlers(Context context) {
        // Setup RecyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.buddy_picker_list_recycler_view);
        PatchedLinearLayoutManager linearLayoutManager = new PatchedLinearLayoutManager(context);

        setAdapter(recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        setDataProvider();
        recyclerView.setAdapter(mListAdapter);
        setClickListener();
    }

    protected void setClickListener() {
        // Setup Listener to respond to item presses and notify the host with the appropriate item
        mListAdapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View item, int index) {
                Buddy buddy = null;
                if (mListAdapter.getDataProvider() != null) {
                    // The tapped index is resolved through the provider; with no provider the host
                    // still gets the callback with a null item.
                    buddy = (Buddy) mListAdapter.getDataProvider().getItemAt(index);
                }
                if (mInteractionListener != null) {
                    mInteractionListener.onItemClicked(item, index, buddy);
                }
            }
        });
    }

    /**
     * Runs after setAdapter, so mListAdapter already exists; filter() expects the provider to
     * implement IFilterableSimpleDataProvider.
     */
    protected abstract void setDataProvider();

    protected void setAdapter(RecyclerView recyclerView) {
        // Default adapter with circular buddy rows and no dividers; subclasses may override to use
        // another adapter.
        mListAdapter = new BuddyListAdapter(recyclerView, R.layout.buddy_list_item_circular).setHasDividers(false);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (!mUsesTheme && window != null) {
            // Without a theme the window is fixed at 400 by 500 dp, converted to pixels; this is
            // set after super.show() so the window is already laid out.
            int width = (int) Utils.convertDpsToPixels(400);
            int height = (int) Utils.convertDpsToPixels(500);
            window.setLayout(width, height);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The observer is detached before mListAdapter is cleared, so buddy events stop reaching
        // the handlers that dereference it.
        Observables.get().buddy.detachObserver(this);
        mListAdapter = null;
        mInteractionListener = null;
        mClearSearchView = null;
        mToolbar = null;
    }

    /**
     * A null filter is passed through unchanged. A provider that is not filterable throws
     * ClassCastException, which the catch swallows, leaving the list unfiltered.
     */
    protected void filter(@Nullable String filter) {
        if (mListAdapter != null && mListAdapter.getDataProvider() != null) {
            try {
                ((IFilterableSimpleDataProvider) mListAdapter.getDataProvider()).getFilter().filter(filter);
            } catch (Exception unused) {
                // Filtering failures are ignored
            }
        }
    }

    /**
     * Sets the search text once the dialog is shown.
     * Filtering : {@link IFilterableSimpleDataProvider#getFilter()}
     */
    public void setFilterText(@NonNull final String text) {
        // Replaces any show listener already set. The text is applied on show, when mSearchView
        // exists, and the listener removes itself so it runs only once. setText fires
        // onTextChanged, so the list is filtered immediately, and the cursor is placed after the
        // last character.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mSearchView.setText(text);
                mSearchView.setSelection(text.length());
                setOnShowListener(null);
            }
        });
    }

    /**
     * Obtain the current search text.
     * Filtering : {@link IFilterableSimpleDataProvider#getFilter()}
     */
    @NonNull
    public String getFilterText() {
        // Returns the raw, untrimmed text; mFilter holds the trimmed form. Requires init() to have
        // run.
        return mSearchView.getText().toString();
    }

    //////////////////////////////////////////////////////
    /////////////////////// WATCHER //////////////////////
    //////////////////////////////////////////////////////

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trims before filtering, so "  ann " filters by "ann", and text made only of spaces
        // counts as empty and hides the clear button.
        mFilter = (s == null) ? "" : s.toString().trim();
        filter(mFilter);

        if (mClearSearchView != null) {
            mClearSearchView.setVisibility(TextUtils.isEmpty(mFilter) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    //////////////////////////////////////////////////////
    ///////////////////// BUDDY EVENTS ///////////////////
    //////////////////////////////////////////////////////

    @Override
    public void onSubscriptionRequest() {
        // No-op
    }

    @Override
    public void onBuddyListUpdated() {
        // List changes can empty or fill the list, so the empty-state view is re-evaluated here.
        mListAdapter.notifyDataChanged();
        refreshEmptyView();
    }

    @Override
    public void onBuddyPresenceChanged(Presence aPresence) {
        // Presence changes only redraw rows; the item count is not rechecked.
        mListAdapter.notifyDataChanged();
    }

    @Override
    public void onBuddyFilterChanged(EBuddyFilterType aBuddyFilterType) {
        // A changed filter type can change the visible count, so the empty view is refreshed as
        // well.
        mListAdapter.notifyDataChanged();
        refreshEmptyView();
    }

    /**
     * Toggles between the recycler and the no-results message based on the adapter's current item
     * count, so with 0 items only the message is visible.
     */
    void refreshEmptyView() {
        if (mListAdapter.getItemCount() > 0) {
            findViewById(R.id.buddy_picker_list_recycler_view).setVisibility(View.VISIBLE);
            findViewById(R.id.buddy_picker_no_results_msg).setVisibility(View.GONE);
        } else {
            findViewById(R.id.buddy_picker_list_recycler_view).setVisibility(View.GONE);
            findViewById(R.id.buddy_picker_no_results_msg).setVisibility(View.VISIBLE);
        }
    }

    //////////////////////////////////////////////////////
    /////////////////////// LISTENERS ////////////////////
    //////////////////////////////////////////////////////

    public void setInteractionListener(@Nullable Listener listener) {
        // Null is allowed; every callback site checks for it before calling.
        mInteractionListener = listener;

    }

    /**
     * The field holds a raw Listener, so T is unchecked; the click path delivers a Buddy, or null
     * when the adapter has no provider.
     */
    public interface Listener<T> {
        void onItemClicked(View anchor, int position, @Nullable T item);

        void onNavigationButtonPressed(View anchor);
    }
}
