package com.lanvino.common.controller.migrate;

import java.util.List;

/**
 * Import of settings and data from another installed client of the same family, and export of
 * this client's data to one.
 */
public interface IMigrateCtrlActions {

	/**
	 * The clients data can be imported from: the package and the service that answers the
	 * "migrate" requests.
	 */
	public enum EMigrateApp {
		Bria("com.lanvino.voip.phone"),
		BriaTablet("com.lanvino.voip.tablet"),
		BriaStretto("com.lanvino.voip.stretto"),
		BriaStrettoTablet("com.lanvino.voip.stretto.tablet");

		private static final String SERVICE_PATH = "com.lanvino.voip.controller.service.BriaVoipService";

		private final String mPackageName;

		EMigrateApp(String packageName) {
			mPackageName = packageName;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public String getServicePath() {
			return SERVICE_PATH;
		}

		/** The client's name for the user, its words apart ("BriaTablet" gives "Bria Tablet"). */
		public String getTitle() {
			return name().replaceAll("([a-z])([A-Z])", "$1 $2");
		}

		/** The client's name, which names its recordings folder. */
		public String getAppName() {
			return name();
		}
	}

	List<EMigrateApp> getInstalledApps();

	boolean isImportEligible();

	boolean isImportInProgress();

	boolean isImportCompleted();

	void migrateImport(EMigrateApp app);

	void migrateImport(EMigrateApp app, MigrateImport.EImportBlock... importBlock);
}
