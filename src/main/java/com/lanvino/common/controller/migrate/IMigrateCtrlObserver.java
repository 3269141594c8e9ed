/*
 * Receives each change in the state of an import from another client.
 */
package com.lanvino.common.controller.migrate;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IMigrateCtrlObserver extends IRealCtrlObserver {

	void onImportStateChanged(MigrateImport.EMigrateImportState state);
}
