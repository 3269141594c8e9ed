package net.hockeyapp.android;

/**
 * Stand-in for the HockeySDK crash reporter (not served): callbacks the application overrides.
 */
public abstract class CrashManagerListener
{
	/** Extra text stored with each crash report; null for none. */
	public String getDescription() {
		return null;
	}

	/** Whether found crash reports are handed on without asking the user. */
	public boolean shouldAutoUploadCrashes() {
		return false;
	}
}
