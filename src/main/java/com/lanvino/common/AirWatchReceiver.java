/*
 * Receives callbacks from the AirWatch SDK base intent service and keeps the latest profile ID and
 * the first certificate of the received application profile in static fields, which other code
 * reads through the static getters. When a profile arrives, the ID and certificate are stored
 * first, and then the AirWatchController singleton, if one exists, is asked to apply restrictions.
 * A clear-app-data command triggers a full data wipe. Anchor-app status is only logged, and
 * anchor-app upgrade does nothing.
 */
package com.lanvino.common;

import android.content.Context;

import com.airwatch.bizlib.model.CertificateDefinition;
import com.airwatch.sdk.AirWatchSDKBaseIntentService;
import com.airwatch.sdk.profile.AnchorAppStatus;
import com.airwatch.sdk.profile.ApplicationProfile;
import com.lanvino.common.controller.airwatch.AirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;

import java.util.List;

public class AirWatchReceiver extends AirWatchSDKBaseIntentService {

	private IAirWatchController mAirWatchController = null;

	private static final String LOG_TAG = "AirWatchSDKBaseIntentService";
	/**
	 * Static, so it is shared by every service instance and kept for the life of the process until
	 * a later profile replaces it.
	 */
	private static CertificateDefinition mStoredCertificate = null;

	private static String mStoredProfileId = null; 

	@Override
	protected void onApplicationProfileReceived(Context context, String acProfileId, ApplicationProfile awAppProfile) {
		Log.d(LOG_TAG, "onApplicationProfileReceived() called. " +
				"\nProfile ID: " + acProfileId + 
				" " +
				"\nAwAppProfile: " + awAppProfile );

		// A null ID leaves the previously stored ID in place rather than clearing it.
		if (acProfileId != null)
		{
			setProfileId(acProfileId);
		}
		else
		{
			Log.w(LOG_TAG, "AirWatch Profile ID is null.");
		}

		if (awAppProfile != null)
		{
			//Getting certificate from AirWatch profile
			List<CertificateDefinition> awCertList = awAppProfile.getCertificates();
			// Only the first certificate is kept; a null or empty list leaves the earlier
			// certificate stored.
			if (awCertList != null && !awCertList.isEmpty())
			{
				setStoredCertificate(awCertList.get(0));
			}
		}
		else
		{
			Log.w(LOG_TAG, "AirWatch Profile is null.");
		}
		
		// Runs after the ID and certificate are stored, and is skipped when getInstance returns
		// null.
		if(AirWatchController.getInstance() != null)
		{
			AirWatchController.getInstance().applyRestrictions();
		}
	}

	@Override
	protected void onAnchorAppStatusReceived(Context context, AnchorAppStatus awAppStatus) {
		Log.d(LOG_TAG, "onAnchorAppStatusReceived() called." +
				" " +
				"AwAppStatus: " + awAppStatus);

	}

	@Override
	protected void onClearAppDataCommandReceived(Context context) {
		Log.d(LOG_TAG, "onClearAppDataCommandReceived() called.");
		//Wipe command from AirWatch
		MdmUtils.wipeAllDataWithPackageManager();

	}

	@Override
	protected void onAnchorAppUpgrade(Context context, boolean isHeadUnitMode) {
	}

	public static void setStoredCertificate(CertificateDefinition cd)
	{
		mStoredCertificate = cd;
	}

	public static CertificateDefinition getStoredCertificate()
	{
		return mStoredCertificate;
	}

	public static void setProfileId(String profileId)
	{
		mStoredProfileId = profileId;
	}

	public static String getProfileId()
	{
		return mStoredProfileId;
	}

}
