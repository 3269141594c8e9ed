/*
 * Adds item selection to the recycler adapter, keeping selected items as a set of unique
 * identifiers rather than positions. Item clicks go through selectByIndex, and the base click
 * handling runs only when that toggle was allowed. Selecting or deselecting by index or by id
 * changes the set and redraws the affected rows. In single mode the previous selection is cleared
 * and redrawn before the new id is added, found through the remembered last position or a search
 * by id. The selection can be capped, collected on a background thread, and saved and restored
 * through UiStorage.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.os.AsyncTask;
import android.support.annotation.IntDef;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.datatypes.IIdentifiableDataItem;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractMultiSelectRecyclerAdapter<DataType extends IIdentifiableDataItem, VH extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends AbstractRecyclerAdapter<DataType, VH> {

    public static final int MODE_NONE = 0; //default mode; selection is disabled
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;

    /**
     * Means an unknown position. As mSelectionsMaximum it means no limit, and getItemPosition
     * returns it when an id is not found.
     */
    private static final int UNDEFINED = -1;
    private static final String TAG = AbstractMultiSelectRecyclerAdapter.class.getSimpleName();
    private static final String SELECTED_IDS = "selected_ids";

    /**
     * Position of the most recent selection, used in single mode to redraw the row being
     * deselected without searching. notifyDataChanged resets it when its item is gone or no longer
     * selected.
     */
    private int mLastSelectedPlace = UNDEFINED;
    private int mSelectionsMaximum = UNDEFINED;
    private int mSelectionMode = MODE_NONE;
    /**
     * Holds values of getUniqueIdentifier, so lookups depend on their equals and hashCode.
     * onRestoreInstanceState replaces the whole set.
     */
    private Set<Object> mSelectedIds = new HashSet<Object>();

    public AbstractMultiSelectRecyclerAdapter(RecyclerView recyclerView, @LayoutRes int layoutId) {
        super(recyclerView, layoutId);
    }

    @Override
    public final void onItemClick(View itemView, int position) {
        // Declared final so subclasses cannot bypass selection. A click refused because the
        // maximum is reached is not passed to the base class.
        if(selectByIndex(position))
            super.onItemClick(itemView, position);
    }

    public void setSelectionMode(@SelectionMode int selectionMode) {
        // Runs before the assignment so it compares against the old mode. Going from SINGLE or
        // MULTI to NONE clears the set, while NONE to NONE does nothing.
        deselectAllUponExitingSelectableMode(selectionMode);
        mSelectionMode = selectionMode;
    }

    public boolean isSelectable() {
        return mSelectionMode == MODE_MULTI || mSelectionMode == MODE_SINGLE;
    }

    public boolean isSelected(int position) {
        boolean selected = false;
        // Returns false whenever selection is off, even if ids remain in the set, and logs the
        // debug message in that case too.
        if (getDataProvider() != null && isSelectable()) {
            final DataType item = getDataProvider().getItemAt(position);
            if (item != null) {
                if (mSelectedIds.contains(item.getUniqueIdentifier()))
                    selected = true;
            }
        } else {
            LogUtils.debug(this, "The data provider is null. Cannot read whether item is selected.");
        }

        return selected;
    }

    /**
     * Toggles the selection of the item at the specified position.
     * @return returns true if the selection was successful or false if not - e.g. when the max
     * number of selectable items has been reached.
     */
    public boolean selectByIndex(final int position) {
        if(getDataProvider() != null && isSelectable()) {
            final Object id = getDataProvider().getItemAt(position).getUniqueIdentifier();

            // Removal is checked before the maximum. With a limit of 3 and three ids selected,
            // unselecting one still works, but adding a fourth shows a toast and returns false.
            if (mSelectedIds.contains(id)) {
                mSelectedIds.remove(id);
            } else {
                if (maximumReached())
                    return false;

                // Must run before the add, otherwise the single-mode clear would also remove the
                // new id.
                handleSingleSelectMode();
                mSelectedIds.add(id);
                mLastSelectedPlace = position;
            }

            // the item access index is the same as the adapter notification index
            notifyItemChanged(position);
        } else
            LogUtils.debug(this, "The data provider is null. Cannot mark item as selected.");

        // Also true when selection is off or the provider is null, so onItemClick still forwards
        // those clicks.
        return true;
    }

    /** See {@link #selectByIndex(int)}. */
    public void selectById(@NonNull final Object id) {
        // Unlike selectByIndex, this reports nothing when the maximum is reached. notifyById finds
        // the row by a linear search and records the position in single mode.
        if(getDataProvider() != null && isSelectable()) {

            if (mSelectedIds.contains(id))
                mSelectedIds.remove(id);
            else {
                if (maximumReached())
                    return;
                handleSingleSelectMode();
                mSelectedIds.add(id);
            }

            notifyById(id);
        } else
            LogUtils.debug(this, "The data provider is null. Cannot mark item as selected.");
    }

    public void deselectByIndex(final int position) {
        if(getDataProvider() != null && isSelectable()) {
            final Object id = getDataProvider().getItemAt(position).getUniqueIdentifier();

            // No redraw is triggered when the id was not selected.
            if (mSelectedIds.contains(id)) {
                mSelectedIds.remove(id);
                // the item access index is the same as the adapter notification index
                notifyItemChanged(position);
            }
        }
    }

    public void deselectById(@NonNull final Object id) {
        if(getDataProvider() != null && isSelectable()) {
            if (mSelectedIds.contains(id)) {
                mSelectedIds.remove(id);
                notifyById(id);
            }
        }
    }

    @Override
    public void notifyDataChanged() {
        try {
            // Checks that the item now at the remembered position is still selected. If not, or if
            // the lookup throws, the position is dropped so single mode will not redraw a wrong
            // row.
            final Object lastKnownSelectedItemId = mDataProvider.getItemAt(mLastSelectedPlace).getUniqueIdentifier();
            if(!mSelectedIds.contains(lastKnownSelectedItemId))
                mLastSelectedPlace = UNDEFINED;
        } catch (Exception ex) {
            // probably the selected item does not exist anymore
            mLastSelectedPlace = UNDEFINED;
        }

        super.notifyDataChanged();
    }

    public void getSelectedItems(final ICollector<DataType> collector) {
        // The scan runs in doInBackground on a worker thread. AsyncTask calls onPreExecute and
        // onPostExecute on the main thread, so the collector callbacks run there. Results keep the
        // data provider's order.
        new AsyncTask<Void, Void, List<DataType>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                collector.onWorkStarted();
            }

            @Override
            protected List<DataType> doInBackground(Void... params) {
                final List<DataType> data = new ArrayList<>();
                for (int i = 0, size = mDataProvider.getItemsCount(); i < size; ++i) {
                    if(isSelected(i))
                        data.add(mDataProvider.getItemAt(i));
                }

                return data;
            }

            @Override
            protected void onPostExecute(@Nullable List<DataType> data) {
                super.onPostExecute(data);
                collector.onWorkFinished(data);
            }
        }.execute();
    }

    public void setMaximumNumberOfSelections(int numberOfSelection) {
        // Zero or negative disables the limit, because UNDEFINED never equals a set size and
        // maximumReached then stays false.
        mSelectionsMaximum = numberOfSelection <= 0 ? UNDEFINED : numberOfSelection;
    }

    public void onSaveInstanceState() {
        UiStorage.get().save(SELECTED_IDS, mSelectedIds);
    }

    public void onRestoreInstanceState() {
        Set<Object> ids = (Set<Object>) UiStorage.get().restore(SELECTED_IDS);
        if (ids != null) {
            mSelectedIds = ids;

            // notifyDataChanged also rechecks mLastSelectedPlace against the restored ids before
            // redrawing.
            notifyDataChanged();
            // The key is cleared only after a successful restore, so a second restore without a
            // new save keeps the current selection.
            UiStorage.get().clear(SELECTED_IDS);
        }
    }


    public void deselectAll() {
        mSelectedIds.clear();
        notifyDataChanged();
    }

    private void deselectAllUponExitingSelectableMode(@SelectionMode int newSelectionMode) {
        if (newSelectionMode != mSelectionMode && newSelectionMode == MODE_NONE) {
            mSelectedIds.clear();
            notifyDataChanged();
        }
    }

    /**
     * @return the position of the item with the specified id or -1 if no such item was found
     */
    private int getItemPosition(@NonNull final Object id) {
        if (getDataProvider() != null) {
            // Linear scan comparing identifiers with equals, so each selection by id costs time in
            // proportion to the item count.
            for (int i = 0, size = getDataProvider().getItemsCount(); i < size; ++i) {
                DataType item = getDataProvider().getItemAt(i);
                if (item.getUniqueIdentifier().equals(id))
                    return i;
            }
        }

        return UNDEFINED;
    }

    private void notifyById(@NonNull final Object id) {
        int index = getItemPosition(id);
        if(index != UNDEFINED) {
            // the item access index is the same as the adapter notification index
            notifyItemChanged(index);
            // Runs after the redraw and records the index only if the id is still in the set,
            // which is after a select rather than a deselect.
            markForSingleSelectMode(id, index);
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private void markForSingleSelectMode(@NonNull Object id, int index) {
        if (mSelectionMode == MODE_SINGLE && mSelectedIds.contains(id))
            mLastSelectedPlace = index;
    }

    @Nullable
    private Object getOnlyIdInside() {
        // Returns the first id, or null when the set is empty. A second id breaks single mode's
        // rule of at most one entry, so it throws in debug mode and is only logged otherwise.
        Object id = null;
        Iterator<Object> iterator = mSelectedIds.iterator();
        if (iterator.hasNext()) {
            id = iterator.next();
            if (iterator.hasNext()) {
                if (ClientConfig.get().isDebugMode())
                    throw new RuntimeException("The selected IDs set should only have one element at this point!");
                else
                    Log.e(TAG, "The selected IDs set has more than one ID while in MODE_SINGLE mode.");
            }
        }

        return id;
    }

    private void handleSingleSelectMode() {
        // deselect all previous if in single select mode
        if (mSelectionMode == MODE_SINGLE) {

            // Taken before the clear so the old row can still be located and redrawn as
            // unselected.
            final Object previouslySelectedItemId = getOnlyIdInside();
            mSelectedIds.clear();

            if (mLastSelectedPlace != UNDEFINED)
                notifyItemChanged(mLastSelectedPlace);
            else if (previouslySelectedItemId != null) // it's possible that the very first selection was via selectById(id) method
                notifyById(previouslySelectedItemId);
        }
    }

    private boolean maximumReached() {
        boolean reached = false;

        // Compares the set size with the limit. While the limit is UNDEFINED, no size matches.
        if (mSelectedIds.size() == mSelectionsMaximum) {
            Toast.makeText(mContext.get(), Utils.getResourceString("tMaxGCParticipantsReached"), Toast.LENGTH_SHORT).show();
            reached = true;
        }

        return reached;
    }

    @IntDef({ MODE_NONE, MODE_SINGLE, MODE_MULTI })
    @Retention(RetentionPolicy.SOURCE)
    @interface SelectionMode {}

    public interface ICollector<DT> {
        void onWorkStarted();
        void onWorkFinished(@Nullable List<DT> data);
    }
}
