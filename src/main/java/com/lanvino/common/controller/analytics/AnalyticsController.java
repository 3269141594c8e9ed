/*
 * Chooses one reporting scheme from two settings at start and forwards both collectAnalyticsData
 * overloads and destroyCtrl to it. While no scheme is set, that is before onStartCtrl or after
 * destroyCtrl, events are dropped.
 */
package com.lanvino.common.controller.analytics;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.analytics.rogers.RogersAnalyticsController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

/**
 * Holds the analytics scheme of the build and hands every event on to it: the AppMeasurement
 * scheme when the Rogers call management feature is on and generic analytics is off, otherwise
 * the generic report scheme.
 */
public class AnalyticsController extends RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> implements IAnalyticsCtrlActions {

	private static final String TAG = AnalyticsController.class.getSimpleName();

	/**
	 * The chosen scheme; null outside the span from onStartCtrl to destroyCtrl.
	 */
	private IAnalyticsCtrlActions mImpl;

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		ISettingsCtrlActions settings = aController.getSettingsCtrl().getEvents();
		// For example, both settings true selects the generic scheme, and so does both false.
		if (settings.getBool(ESetting.FeatureRogersCallManagement) && !settings.getBool(ESetting.FeatureAnalytics)) {
			mImpl = new RogersAnalyticsController(aController);
		} else {
			mImpl = new GenericAnalyticsController(aController);
		}
		Log.d(TAG, "analytics scheme: " + mImpl.getClass().getSimpleName());
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		destroyCtrl();
	}

	@Override
	public IAnalyticsCtrlActions getEvents() {
		return this;
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent) {
		if (mImpl != null) {
			mImpl.collectAnalyticsData(analyticsEvent);
		}
	}

	@Override
	public void collectAnalyticsData(AnalyticsData data) {
		if (mImpl != null) {
			mImpl.collectAnalyticsData(data);
		}
	}

	@Override
	public void destroyCtrl() {
		if (mImpl != null) {
			// Nulling the scheme after destroying it makes later events and a second destroyCtrl,
			// such as onDestroyCtrl after a direct call, do nothing.
			mImpl.destroyCtrl();
			mImpl = null;
		}
	}
}
