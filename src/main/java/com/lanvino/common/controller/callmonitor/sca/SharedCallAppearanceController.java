/*
 * Lists the configured shared call appearance lines and, for any one of them, the active rich
 * conversations CallManager holds for it. Lines are loaded from the settings at start and reloaded
 * when ScaMonitoredLines changes. Appearances are not stored here; they are filtered from
 * CallManager's map on each request. Observers get the affected line's handle when a conversation
 * changes or when a call that has a conversation is removed, and get null when the line list
 * itself changes.
 */
package com.lanvino.common.controller.callmonitor.sca;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Shared call appearance: the monitored shared lines (ESetting.ScaMonitoredLines) and, for each, the
 * conversations CallManager reports on it.
 */
public class SharedCallAppearanceController extends RCtrlBase<ISharedCallAppearanceCtrlObserver, ISharedCallAppearanceCtrlActions>
		implements ISharedCallAppearanceCtrlActions, ICallManagerObserver, ISettingsObserver {

	private ISettingsCtrlActions mSettings;
	private CallManager mCallManager;
	/**
	 * Guarded by this object's lock through loadLines and getMonitoredLines.
	 */
	private final List<String> mLines = new ArrayList<String>();

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mSettings = controller.getSettingsCtrl().getEvents();
		mCallManager = SipStackManager.getInstance().getCallManager();
		loadLines();
		// Only settings in the ScaData group reach onSettingsChanged.
		mSettings.attachObserver(this, ESettingGroup.ScaData);
		mCallManager.attachObserver(this);
	}

	@Override
	public void onReadyCtrl() {
		// Null asks observers to reread the whole line list once the controller is ready.
		fireOnScaLineChanged(null);
	}

	@Override
	public void onDestroyCtrl() {
		mCallManager.detachObserver(this);
		mSettings.detachObserver(this);
	}

	@Override
	public ISharedCallAppearanceCtrlActions getEvents() {
		return this;
	}

	private synchronized void loadLines() {
		mLines.clear();
		List<String> lines = mSettings.getList(ESetting.ScaMonitoredLines, String.class);
		if (lines != null) {
			mLines.addAll(lines);
		}
	}

	@Override
	public synchronized List<String> getMonitoredLines() {
		return new ArrayList<String>(mLines);
	}

	@Override
	public List<ActiveRichConversation> getAppearances(String line) {
		List<ActiveRichConversation> result = new ArrayList<ActiveRichConversation>();
		for (ActiveRichConversation arc : mCallManager.getARCMap().values()) {
			if (line != null && line.equals(arc.getMonitoredLineHandle())) {
				result.add(arc);
			}
		}
		return result;
	}

	private void fireOnScaLineChanged(final String line) {
		notifyObserver(new INotificationAction<ISharedCallAppearanceCtrlObserver>() {
			@Override
			public void execute(ISharedCallAppearanceCtrlObserver observer) {
				observer.onScaLineChanged(line);
			}
		});
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		if (changedSettings.contains(ESetting.ScaMonitoredLines)) {
			loadLines();
			fireOnScaLineChanged(null);
		}
	}

	@Override
	public void onActiveRichConversationChanged(ActiveRichConversation arc) {
		fireOnScaLineChanged(arc.getMonitoredLineHandle());
	}

	@Override
	public void onCallListChanged(int callId, ECallListChangeType changeType) {
		if (changeType == ECallListChangeType.Remove) {
			// Needs the conversation to still be in CallManager. CallMonitorController removes it
			// on the same Remove event, so whether this fires depends on the order in which
			// CallManager notifies its observers.
			ActiveRichConversation arc = mCallManager.getActiveRichConversation(callId);
			if (arc != null) {
				fireOnScaLineChanged(arc.getMonitoredLineHandle());
			}
		}
	}

	@Override
	public void onMediaStatusUpdated(int callId, EMediaType mediaType) {
		// media changes don't change the appearances
	}

	@Override
	public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics stats) {
		// statistics don't change the appearances
	}
}
