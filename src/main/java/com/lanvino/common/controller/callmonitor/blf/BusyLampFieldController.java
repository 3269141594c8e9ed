/*
 * Tracks which configured busy lamp field lines are busy, using the settings list and
 * CallManager's call events. onStartCtrl loads the lines before attaching to the settings (BlfData
 * group) and to CallManager, and onReadyCtrl sends an initial whole-list notification. A BLF call
 * added in CallManager is stored by call id against its line, and any other change type removes
 * that id. A line stays busy while any stored call maps to it. mLines and mBusyLines are guarded
 * by this object's lock.
 */
package com.lanvino.common.controller.callmonitor.blf;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Busy lamp field: the monitored lines (ESetting.BlfMonitoredLines) and which of them are busy. A
 * line is busy while CallManager holds a BLF call for it.
 */
public class BusyLampFieldController extends RCtrlBase<IBusyLampFieldCtrlObserver, IBusyLampFieldCtrlActions>
		implements IBusyLampFieldCtrlActions, ICallManagerObserver, ISettingsObserver {

	private ISettingsCtrlActions mSettings;
	private CallManager mCallManager;
	/**
	 * A copy of the BlfMonitoredLines setting, replaced as a whole by loadLines.
	 */
	private final List<String> mLines = new ArrayList<String>();
	/** Busy lines by the id of the BLF call that makes them busy. */
	private final Map<Integer, String> mBusyLines = new HashMap<Integer, String>();

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mSettings = controller.getSettingsCtrl().getEvents();
		mCallManager = SipStackManager.getInstance().getCallManager();
		loadLines();
		mSettings.attachObserver(this, ESettingGroup.BlfData);
		mCallManager.attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
		fireOnBlfLineStateChanged(null, false);
	}

	@Override
	public void onDestroyCtrl() {
		mCallManager.detachObserver(this);
		mSettings.detachObserver(this);
	}

	@Override
	public IBusyLampFieldCtrlActions getEvents() {
		return this;
	}

	/**
	 * Replaces the whole list under the lock; a null setting leaves the list empty.
	 */
	private synchronized void loadLines() {
		mLines.clear();
		List<String> lines = mSettings.getList(ESetting.BlfMonitoredLines, String.class);
		if (lines != null) {
			mLines.addAll(lines);
		}
	}

	@Override
	public synchronized List<String> getMonitoredLines() {
		return new ArrayList<String>(mLines);
	}

	@Override
	public synchronized boolean isLineBusy(String line) {
		// A null line is never busy. The check scans the map's values, so two BLF calls on one
		// line keep it busy until both are gone.
		return line != null && mBusyLines.containsValue(line);
	}

	private void fireOnBlfLineStateChanged(final String line, final boolean busy) {
		notifyObserver(new INotificationAction<IBusyLampFieldCtrlObserver>() {
			@Override
			public void execute(IBusyLampFieldCtrlObserver observer) {
				observer.onBlfLineStateChanged(line, busy);
			}
		});
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		if (changedSettings.contains(ESetting.BlfMonitoredLines)) {
			loadLines();
			// A null line tells observers that the whole list changed.
			fireOnBlfLineStateChanged(null, false);
		}
	}

	@Override
	public void onCallListChanged(int callId, ECallListChangeType changeType) {
		String line = null;
		// The line is found while holding the lock, but observers are called only after the lock
		// is released.
		synchronized (this) {
			if (changeType == ECallListChangeType.Add) {
				CallData call = mCallManager.getCall(callId);
				if (call != null && call.getCallType() == CallData.ECallType.Blf) {
					// The line key is the call's monitor box id, or its remote URI when that id is
					// null, so isLineBusy must be asked with the same form.
					line = call.getCallMonitorBoxId() != null ? call.getCallMonitorBoxId() : call.getRemoteUri();
					mBusyLines.put(callId, line);
				}
			} else {
				// Any change other than Add removes the id; ids that were never stored, such as
				// non-BLF calls, return null and fire nothing.
				line = mBusyLines.remove(callId);
			}
		}
		if (line != null) {
			// The busy state is recomputed rather than assumed. With calls 5 and 7 both on line A,
			// removing 5 fires (A, true), and removing 7 then fires (A, false).
			fireOnBlfLineStateChanged(line, isLineBusy(line));
		}
	}

	@Override
	public void onMediaStatusUpdated(int callId, EMediaType mediaType) {
		// media changes don't change a line's busy state
	}

	@Override
	public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics stats) {
		// statistics don't change a line's busy state
	}

	@Override
	public void onActiveRichConversationChanged(ActiveRichConversation arc) {
		// shared appearances belong to the SCA controller
	}
}
