/*
 * Decides whether the import prompt appears, after first restoring any saved migration state into
 * the given handler.
 */
package com.lanvino.voip.ui.v2.provisioning.presenters;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uireusable.migration.MigrationHandler;

public class ImportScreenPresenter extends AbstractPresenter {

    public boolean shouldShowImportPrompt(MigrationHandler migrationHandler) {
        Object migrationStateObj = restore("current_migration_handler_state");
        if (migrationStateObj != null) {
            migrationHandler.setCurrentState((Integer) migrationStateObj);
        }
        // True while the import is incomplete, or when the restored state is the final prompt even
        // though the import has finished.
        return !Controllers.get().migrate.isImportCompleted() || migrationHandler.getCurrentState() == MigrationHandler.STATE_FINAL_PROMPT;
    }
}
