package com.lanvino.common.controller.billing;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Premium features sold through in-app billing. Each has the app feature setting that, when on,
 * counts it as bought without a purchase (auto buy).
 */
public enum EBillingItem {
	AMRWBCodec(ESetting.FeatureAutoBuyAmrwb),
	BroadWorksFeature(ESetting.FeatureAutoBuyBW),
	G729Codec(ESetting.FeatureAutoBuyG729),
	IMPSFeature(ESetting.FeatureAutoBuyImps),
	VideoFeature(ESetting.FeatureAutoBuyVideo);

	private final ESetting mAutoBuySetting;

	EBillingItem(ESetting autoBuySetting) {
		mAutoBuySetting = autoBuySetting;
	}

	public ESetting getAutoBuySetting() {
		return mAutoBuySetting;
	}
}
