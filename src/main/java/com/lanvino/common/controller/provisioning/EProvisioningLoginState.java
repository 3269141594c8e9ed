package com.lanvino.common.controller.provisioning;

/**
 * Login state of the provisioning (login) server session.
 */
public enum EProvisioningLoginState {
	LoggedOut,
	TryingToLogin,
	LoggedIn
}
