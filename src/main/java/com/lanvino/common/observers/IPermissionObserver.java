package com.lanvino.common.observers;

/**
 * Observer (the current activity) asked to request a permission.
 */
public interface IPermissionObserver
{
	void onPermissionRequest(String permission, int code, String explanation, boolean shouldRequest);
}
