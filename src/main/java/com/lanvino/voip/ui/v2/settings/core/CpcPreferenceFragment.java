/*
 * A preference fragment that adds drag reordering for CpcDraggableCheckBoxPreference rows and a
 * tree walk that hands every preference with its type and gui keys to a processor.
 * processPreferences runs the walk post-order, children before their group. It wires each
 * draggable row to the start-drag listener and attaches the ItemTouchHelper, so dragging works
 * only after it has been called. During a drag, onMove swaps order values only between rows whose
 * gui keys share a group. When the drag ends, the row's background is restored and the listener
 * receives the order of every child in that group. Ringtone and edit-text preferences open custom
 * dialog fragments.
 */
package com.lanvino.voip.ui.v2.settings.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Pair;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CpcPreferenceFragment extends PreferenceFragment {

    private static final String LOG_TAG = CpcPreferenceFragment.class.getSimpleName();

    /**
     * Created in onCreate, but attached to the list only by processPreferences.
     */
    private ItemTouchHelper mItemTouchHelper;
    private IPreferencesOrderChangedListener mOrderChangedListener;

    /**
     * Assigned in getPrefInfo by the first matching instanceof test.
     */
    public enum EPrefType {
        Group,
        CheckBox,
        EditText,
        List,
        Preference,
        NotSupported
    }

    /**
     * parent and parentGuiKey are null for the root screen; guiKey comes from the ClientConfig gui
     * key map.
     */
    public static class PrefInfo {
        public Preference preference;
        public EPrefType type;
        public PreferenceGroup parent;
        public IGuiKey guiKey;
        public IGuiKey parentGuiKey;
    }

    public interface IPrefProcessor {
        void process(PrefInfo prefInfo);
    }

    public interface IOnStartDragListener {
        public void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public interface IPreferencesOrderChangedListener {
        public void onPreferencesOrderChanged(Pair<IGuiKey, Integer>[] preferencesOrder);
    }

    ItemTouchHelper.Callback mIthCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean isLongPressDragEnabled() {
            // Drags never start from a long press, only through startDrag when the row icon is
            // touched.
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            // Walks one step at a time from source to target, swapping the dragged preference's
            // order with each row passed in the same group. Example: dragging from position 3
            // (order 30) to 5, where row 4 has 40 and row 5 has 50, ends with the dragged row at
            // 50, row 4 at 30 and row 5 at 40.
            PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) getListView().getAdapter();
            Preference currentPref = adapter.getItem(viewHolder.getAdapterPosition());
            boolean reordered = false;
            int i = viewHolder.getAdapterPosition();
            while (i != target.getAdapterPosition()) {
                if (i < target.getAdapterPosition()) {
                    ++i;
                } else {
                    --i;
                }
                Preference targetPref = adapter.getItem(i);
                if (currentPref != null && targetPref != null) {
                    IGuiKey currentGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(currentPref.getKey());
                    IGuiKey targetGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(targetPref.getKey());
                    // Swaps across group boundaries are skipped, so a row can't move into another
                    // group.
                    if (currentGuiKey.getGroup().getId() == targetGuiKey.getGroup().getId()) {
                        final int order = currentPref.getOrder();
                        currentPref.setOrder(targetPref.getOrder());
                        targetPref.setOrder(order);
                        reordered = true;
                    }
                }
            }
            // True only if at least one swap happened, which tells ItemTouchHelper the move took
            // place.
            return reordered;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // ItemTouchHelper passes a null holder when the selection ends; restoring is done in
            // clearView instead.
            if (viewHolder != null) {
                PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) getListView().getAdapter();
                Preference preference = adapter.getItem(viewHolder.getAdapterPosition());
                if (preference instanceof CpcDraggableCheckBoxPreference) {
                    ((CpcDraggableCheckBoxPreference) preference).setDragBackground();
                }
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) getListView().getAdapter();
            Preference preference = adapter.getItem(viewHolder.getAdapterPosition());
            if (preference instanceof  CpcDraggableCheckBoxPreference) {
                ((CpcDraggableCheckBoxPreference) preference).restoreOriginalBackground();
            }
            // Reported at the end of every drag, even one that changed nothing.
            fireOnOrderChanged(preference);
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) getListView().getAdapter();
            Preference preference = adapter.getItem(viewHolder.getAdapterPosition());
            // Only draggable rows may move, and only up or down; every other row gets 0 and cannot
            // be dragged or swiped.
            return (preference instanceof  CpcDraggableCheckBoxPreference)
                    ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
                    : 0;
        }
    };

    private IOnStartDragListener mOnStartDragListener = new IOnStartDragListener() {
        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            // startDrag works only while the helper is attached to the list, which
            // processPreferences ensures.
            mItemTouchHelper.startDrag(viewHolder);
        }
    };

    public CpcPreferenceFragment() {
    }

    @Override
    @SuppressLint("InlinedApi")
    public final void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate() called");
        super.onCreate(savedInstanceState);
        // onCreate is final, so every subclass gets this helper before processPreferences can use
        // it.
        mItemTouchHelper = new ItemTouchHelper(mIthCallback);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Nothing to do to force this method overriding
    }

    public void processPreferences(IPrefProcessor prefProcessor) {
        // Detach drag handling while the preferences are processed.
        mItemTouchHelper.attachToRecyclerView(null);
        // The root screen is passed with no parent, so its parentGuiKey stays null.
        traversePreferences(getPrefInfo(this.getPreferenceScreen(), null), prefProcessor);
        // Restore draggable behaviour.
        mItemTouchHelper.attachToRecyclerView(getListView());
    }

    private void traversePreferences(PrefInfo parentPrefInfo, IPrefProcessor prefProcessor){
        if (parentPrefInfo.type == EPrefType.Group) {
            PreferenceGroup group = (PreferenceGroup) parentPrefInfo.preference;
            // Children are copied first, so a processor that adds or removes preferences in this
            // group can't shift the indices of the loop.
            List<Preference> tmpList = new ArrayList<Preference>();
            for (int i = 0; i < group.getPreferenceCount(); ++i) {
                tmpList.add(group.getPreference(i));
            }
            for (int i = 0; i < tmpList.size(); ++i) {
                Preference pref = tmpList.get(i);
                PrefInfo prefInfo = getPrefInfo(pref, group);
                traversePreferences(prefInfo, prefProcessor);
            }
        }
        // Post-order: each group is processed after all of its children, and the root screen last.
        prefProcessor.process(parentPrefInfo);
    }

    public PrefInfo getPrefInfo(Preference pref, PreferenceGroup parent) {
        PrefInfo res = new PrefInfo();
        res.preference = pref;
        res.parent = parent;

        // Order matters: groups are tested first, CpcDraggableCheckBoxPreference falls under
        // CheckBox, and List and EditText are tested before the generic Preference case.
        if (pref instanceof PreferenceGroup) {
            res.type = EPrefType.Group;
        } else if (pref instanceof CheckBoxPreference) {
            res.type = EPrefType.CheckBox;
            // Each draggable checkbox found by the walk is connected to this fragment's drag
            // start.
            if (pref instanceof CpcDraggableCheckBoxPreference) {
                ((CpcDraggableCheckBoxPreference) pref).setOnStartDragListener(mOnStartDragListener);
            }
        } else if (pref instanceof ListPreference) {
            res.type = EPrefType.List;
        } else if (pref instanceof EditTextPreference) {
            res.type = EPrefType.EditText;
        } else if (pref instanceof Preference) {
            res.type = EPrefType.Preference;
        } else {
            res.type = EPrefType.NotSupported;
            Log.w(LOG_TAG, "getPrefInfo - not supported preference type: " + pref.getClass().getSimpleName() + " key: " + pref.getKey());
        }

        // Gui keys are looked up by preference key; the parent's key is looked up only when there
        // is a parent.
        res.guiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(pref.getKey());

        if (parent != null) {
            res.parentGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(parent.getKey());
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof CpcRingtonePreference) {
            // custom ringtone preference
            CpcRingtonePreference.CpcRingtonePreferenceDialogFragment f = CpcRingtonePreference.CpcRingtonePreferenceDialogFragment.newInstance(preference.getKey());
            // The target fragment lets the dialog find its preference by key, and the tag is the
            // same string the base class uses for its own preference dialogs.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v14.preference.PreferenceFragment.DIALOG");
        } else if (preference instanceof CpcEditTextPreference) {
            // custom editText preference
            CpcEditTextPreference.CpcEditTextPreferenceDialogFragment f = CpcEditTextPreference.CpcEditTextPreferenceDialogFragment.newInstance(preference.getKey());
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v14.preference.PreferenceFragment.DIALOG");
        } else {
            // other preference
            super.onDisplayPreferenceDialog(preference);
        }
    }

    public void setPreferencesOrderChangedListener(IPreferencesOrderChangedListener listener) {
        mOrderChangedListener = listener;
    }

    private void fireOnOrderChanged(Preference preference) {
        if (mOrderChangedListener != null) {
            // The moved row's group is found through its gui key's group preference name; nothing
            // is sent if there is no listener or that group isn't on this screen.
            IGuiKey guiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(preference.getKey());
            PreferenceGroup parent = (PreferenceGroup)findPreference(guiKey.getGroup().getPrefName());
            if (parent != null) {
                // One (gui key, order) pair per child, in child index order, which may differ from
                // the sorted display order.
                Pair<IGuiKey, Integer>[] order = new Pair[parent.getPreferenceCount()];
                for (int i = 0; i < parent.getPreferenceCount(); ++i) {
                    order[i] = new Pair(ClientConfig.get().getGuiKeyMap().getGuiKeyByPrefName(parent.getPreference(i).getKey()), parent.getPreference(i).getOrder());
                }
                mOrderChangedListener.onPreferencesOrderChanged(order);
            }
        }
    }
}
