package com.lanvino.common.controller.callmanagement;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Call management: the operator portal's pages (do not disturb, call forwarding, ring my numbers,
 * blocked numbers, 911 address). At most one of the three rules is active; a rule page tells which
 * in its title after a '#' ("...#DoNotDisturb", "...#none"), read when the page finished loading.
 */
public class CallManagementController extends RCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents>
		implements ICallManagementCtrlEvents {

	private static final String LOG_TAG = CallManagementController.class.getSimpleName();

	static final String PREFIX = "call_management_";
	static final String DND = PREFIX + "DoNotDisturb";
	static final String FORWARDING = PREFIX + "CallForwarding";
	static final String RING_MY_NUMBERS = PREFIX + "RingMyNumbers";
	static final String BLOCKED = PREFIX + "BlockNumbers";
	static final String E911 = PREFIX + "911";

	private ISettingsCtrlActions mSettings;
	private final List<CallManagementItem> mItems = new ArrayList<CallManagementItem>();

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mSettings = controller.getSettingsCtrl().getEvents();
		String base = mSettings.getStr(ESetting.RogersPortalApiBaseURL);
		for (String name : new String[] { DND, FORWARDING, RING_MY_NUMBERS, BLOCKED }) {
			mItems.add(new CallManagementItem(name, pageUrl(base, name.substring(PREFIX.length()))));
		}
		mItems.add(new CallManagementItem(E911, join(base, mSettings.getStr(ESetting.RogersPortalApi911))));
	}

	@Override
	public void onReadyCtrl() {
		Log.d(LOG_TAG, "call management pages: " + mItems.size());
	}

	@Override
	public void onDestroyCtrl() {
		mItems.clear();
	}

	@Override
	public ICallManagementCtrlEvents getEvents() {
		return this;
	}

	private static String pageUrl(String base, String page) {
		if (TextUtils.isEmpty(base)) {
			return "";
		}
		return base + (base.contains("?") ? "&" : "?") + "page=" + page;
	}

	/**
	 * The 911 page: the portal base URL followed by the 911 path, as the E911 address requests use.
	 */
	private static String join(String base, String path) {
		return TextUtils.isEmpty(base) || TextUtils.isEmpty(path) ? "" : base + path;
	}

	@Override
	public List<CallManagementItem> getItems() {
		return new ArrayList<CallManagementItem>(mItems);
	}

	@Override
	public CallManagementItem getItem(String name) {
		for (CallManagementItem item : mItems) {
			if (item.getName().equalsIgnoreCase(name)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public boolean hasActiveRule() {
		for (CallManagementItem item : mItems) {
			if (item.isActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the active rule from the title of a rule page; other pages don't change it.
	 */
	@Override
	public void webViewFinishedLoading(String url, String title) {
		if (title == null || title.indexOf('#') < 0) {
			return;
		}
		String rule = title.substring(title.lastIndexOf('#') + 1).trim();
		for (String name : new String[] { DND, FORWARDING, RING_MY_NUMBERS }) {
			getItem(name).setActive(name.substring(PREFIX.length()).equalsIgnoreCase(rule));
		}
		fireOnActiveRuleUpdated(true);
	}

	/**
	 * Reports the rule state as last read.
	 */
	@Override
	public void requestActiveRule() {
		fireOnActiveRuleUpdated(false);
	}

	@Override
	public void requestE911WebView() {
		notifyObserver(new INotificationAction<ICallManagementCtrlObserver>() {
			@Override
			public void execute(ICallManagementCtrlObserver observer) {
				observer.onE911WebViewDisplayRequested();
			}
		});
	}

	@Override
	public void refreshBlockedNumberWebView() {
		final CallManagementItem item = getItem(BLOCKED);
		notifyObserver(new INotificationAction<ICallManagementCtrlObserver>() {
			@Override
			public void execute(ICallManagementCtrlObserver observer) {
				observer.onRefreshWebView(item);
			}
		});
	}

	private void fireOnActiveRuleUpdated(final boolean isFromTitleHash) {
		notifyObserver(new INotificationAction<ICallManagementCtrlObserver>() {
			@Override
			public void execute(ICallManagementCtrlObserver observer) {
				observer.onActiveRuleUpdated(isFromTitleHash);
			}
		});
	}
}
