/*
 * Check box preferences that the user reorders with up and down arrows, with their order taken
 * from codec priority maps held by the settings controller. sPrepareSortableCheckBoxPrefs must run
 * after the screen is inflated. It walks the group tree, stores each sortable preference's parent
 * group and controller, and sets its order to its negated stored priority. An arrow click swaps
 * order with the nearest sortable sibling in that direction and writes both new priorities back. A
 * preference key is mapped to its codec setting, which picks the cell audio, wifi audio or video
 * priority map.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.Map;

/**
 * The bound row layout must contain the ivArrowUp and ivArrowDown views, which onBindView looks
 * up.
 */
public class SortableCheckBoxPref extends CheckBoxPreference implements
        View.OnClickListener {
    private static final String LOG_TAG = "SortChkBoxPref";
    /**
     * Limits the neighbour search to the group this preference sits in directly.
     */
    private PreferenceGroup mParentPref;
    private ISettingsUiCtrlActions mSettingsUiCtrl;

    public SortableCheckBoxPref(Context context) {
        super(context);
    }

    // this constructor is used when inflating from XML
    public SortableCheckBoxPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortableCheckBoxPref(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Each bind registers this preference as the listener of its own row's arrows.
        ImageView ivUp = (ImageView) view.findViewById(R.id.ivArrowUp);
        ivUp.setOnClickListener(this);

        ImageView ivDown = (ImageView) view.findViewById(R.id.ivArrowDown);
        ivDown.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Up means a lower order, so a higher priority. E.g. with this order -80 and the previous
        // one -90, after the swap this one gets -90 and is stored as priority 90, and the other
        // gets priority 80.
        if (v.getId() == R.id.ivArrowUp) {
            SortableCheckBoxPref prevPref = findPreviousSortableCheckBoxPref();
            if (prevPref != null) {
                // just swap "order" on both prefs
                int tempOrder = prevPref.getOrder();
                prevPref.setOrder(getOrder());
                setOrder(tempOrder);

                _sUpdateCodecPriority(getKey(), getOrder(), mSettingsUiCtrl);
                _sUpdateCodecPriority(prevPref.getKey(), prevPref.getOrder(),
                        mSettingsUiCtrl);
            }
        } else if (v.getId() == R.id.ivArrowDown) {
            SortableCheckBoxPref nextPref = findNextSortableCheckBoxPref();
            if (nextPref != null) {
                // just swap "order" on both prefs
                int tempOrder = nextPref.getOrder();
                nextPref.setOrder(getOrder());
                setOrder(tempOrder);

                _sUpdateCodecPriority(getKey(), getOrder(), mSettingsUiCtrl);
                _sUpdateCodecPriority(nextPref.getKey(), nextPref.getOrder(),
                        mSettingsUiCtrl);
            }
        }
    }

    private SortableCheckBoxPref findPreviousSortableCheckBoxPref() {
        // find me a previous sibling SortableCheckBoxPref
        SortableCheckBoxPref retPref = null;
        // Starting at the smallest int lets any sibling below this order qualify; strict
        // comparisons skip siblings with an equal order, and null comes back when this is the
        // first one.
        int prefOrder = Integer.MIN_VALUE;
        final int myPrefOrder = getOrder();

        // mParentPref is set by sPrepareSortableCheckBoxPrefs
        final int cnt = mParentPref.getPreferenceCount();
        for (int i = 0; i < cnt; i++) {
            Preference prefI = mParentPref.getPreference(i);
            if (prefI instanceof SortableCheckBoxPref) {
                SortableCheckBoxPref sortableCheckBoxPrefI = (SortableCheckBoxPref) prefI;
                final int orderI = prefI.getOrder();
                if (prefOrder < orderI && orderI < myPrefOrder) {
                    // closest found so far
                    retPref = sortableCheckBoxPrefI;
                    prefOrder = orderI;
                }
            }
        }

        return retPref;
    }

    private SortableCheckBoxPref findNextSortableCheckBoxPref() {
        // find me a next sibling SortableCheckBoxPref
        SortableCheckBoxPref retPref = null;
        // Mirror of the previous search: the smallest order still greater than this one wins, and
        // null means this is the last one.
        int prefOrder = Integer.MAX_VALUE;
        final int myPrefOrder = getOrder();

        // mParentPref is set by sPrepareSortableCheckBoxPrefs
        Log.i(LOG_TAG, "mParentPref==" + mParentPref.getTitle());
        final int cnt = mParentPref.getPreferenceCount();
        for (int i = 0; i < cnt; i++) {
            Preference prefI = mParentPref.getPreference(i);
            if (prefI instanceof SortableCheckBoxPref) {
                SortableCheckBoxPref sortableCheckBoxPrefI = (SortableCheckBoxPref) prefI;
                final int orderI = prefI.getOrder();
                if (myPrefOrder < orderI && orderI < prefOrder) {
                    // closest found so far
                    retPref = sortableCheckBoxPrefI;
                    prefOrder = orderI;
                }
            }
        }

        return retPref;
    }

    // the following method should be called after reading CodecsPreference
    // screen (with
    // SortableCheckBoxPrefs) from inflator, so that all parent pref groups are
    // initialized
    public static void sPrepareSortableCheckBoxPrefs(
            PreferenceGroup parentPrefGroup,
            ISettingsUiCtrlActions settingsUiCtrl) {
        final int cnt = parentPrefGroup.getPreferenceCount();
        for (int i = 0; i < cnt; i++) {
            Preference prefI = parentPrefGroup.getPreference(i);
            // Recursing sets each sortable preference's parent to its immediate group, so moves
            // never cross groups.
            if (prefI instanceof PreferenceGroup) // recurse
                sPrepareSortableCheckBoxPrefs((PreferenceGroup) prefI,
                        settingsUiCtrl);
            else if (prefI instanceof SortableCheckBoxPref) {
                SortableCheckBoxPref sortableCheckBoxPref = (SortableCheckBoxPref) prefI;
                sortableCheckBoxPref.setParentPref(parentPrefGroup);
                // sets the pref's order from the stored codec priority
                sortableCheckBoxPref.updateOrder(settingsUiCtrl);
            }
        }
    }

    private void setParentPref(PreferenceGroup parentPrefGroup) {
        mParentPref = parentPrefGroup;
    }

    private void updateOrder(ISettingsUiCtrlActions settingsUiCtrl) {
        mSettingsUiCtrl = settingsUiCtrl;
        // each pref's order comes from the codec->priority mapping;
        // the value is negated so that a higher priority is shown earlier
        final int priority = _sReadCodecPriority(getKey(), settingsUiCtrl);
        setOrder(-priority);
    }

    private static int _sReadCodecPriority(String key,
            ISettingsUiCtrlActions settingUiCtrl) {
        // The preference key's GUI entry carries the codec's setting, which chooses the map: cell
        // audio, wifi audio, or the video map for either network.
        final ESetting setting = (ESetting) ClientConfig.get().getGuiKeyMap()
                .getGuiKeyByPrefName(key).getTag();
        Map<ECodecType, Integer> priorities = settingUiCtrl.getMap(
                ECodecType.isCell(setting) ?
                    (ECodecType.isAudio(setting) ? ESetting.CodecPrioritiesCell : ESetting.VideoCodecPriorities) 
                  : (ECodecType.isAudio(setting) ? ESetting.CodecPrioritiesWifi : ESetting.VideoCodecPriorities), 
                ECodecType.class, Integer.class);
        // A codec missing from the map, or a missing map, falls back to priority 100.
        int priority = 100;
        if (priorities != null) {
            Integer pri = priorities.get(ECodecType.getCodecType(setting));
            if (pri != null)
                priority = pri.intValue();
        }

        return priority;
    }

    private static void _sUpdateCodecPriority(String key, int newPriority,
            ISettingsUiCtrlActions settingUiCtrl) {
        final ESetting setting = (ESetting) ClientConfig.get().getGuiKeyMap()
                .getGuiKeyByPrefName(key).getTag();
        // same settings map as used by _sReadCodecPriority
        final ESetting prioritiesSetting = ECodecType.isCell(setting) ?
                (ECodecType.isAudio(setting) ? ESetting.CodecPrioritiesCell : ESetting.VideoCodecPriorities)
              : (ECodecType.isAudio(setting) ? ESetting.CodecPrioritiesWifi : ESetting.VideoCodecPriorities);
        // One entry is changed and the whole map is stored again; negating the order restores the
        // priority that _sReadCodecPriority reads.
        Map<ECodecType, Integer> prios = settingUiCtrl.getMap(prioritiesSetting,
                ECodecType.class, Integer.class);
        prios.put(ECodecType.getCodecType(setting), -newPriority);
        settingUiCtrl.set(prioritiesSetting, prios);
    }

    @Override
    protected boolean shouldPersist() {
        // Check state is not saved by the preference framework.
        return false;
    }

}
