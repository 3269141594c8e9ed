/*
 * Observers of the SSM controller receive each SsmUpdate through onSsmUpdate.
 */
package com.lanvino.common.controller.ssm;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ISsmControllerObserver extends IRealCtrlObserver {

	void onSsmUpdate(SsmUpdate ssmUpdate);
}
