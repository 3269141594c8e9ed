/*
 * Lists the premium features shown on the billing "more" screen, pairing each with a label string
 * resource and an image resource. getString resolves the label through LocalString on every call,
 * while getImageResId returns the stored drawable id.
 */
package com.lanvino.voip.ui.settings.other;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

enum EInAppBillingPremiumFeaturesMoreScreenItemType
{
	eG729Codec(R.string.tG729codec, R.drawable.premium_features_codec),
	eAMRWB(R.string.tAMRWBcodec, R.drawable.premium_features_codec),
	eIMPS(R.string.tIMPS, R.drawable.premium_features_imps),
	eBW(R.string.tBWFeature, R.drawable.more_premium_features),
	eVideo(R.string.tVideoFeature, R.drawable.premium_features_video);
	
	private int mStringResId;
	private int mImageResId;
	
	private EInAppBillingPremiumFeaturesMoreScreenItemType(int rStringResId, int rImageResId)
	{
		mStringResId = rStringResId;
		mImageResId = rImageResId;
	}

	public String getString()
	{
		return LocalString.getStr(mStringResId);
	}
	
	public int getImageResId()
	{
		return mImageResId;
	}
}
