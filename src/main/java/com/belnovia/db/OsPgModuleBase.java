/*
 * Holds the layout fields that each OS module fills in, first in its constructor and then in
 * setBaseVersion, and implements the getters that do not vary by OS. pgDataDir is set only by
 * setBaseVersion, so that call must come first.
 */
package com.belnovia.db;

import java.io.File;

abstract class OsPgModuleBase implements OsPgModuleInterface {

		WikidPg.OS_TYPE type;
		File pgBaseDir;
		File pgDataDir;
		File pgConfDir;
		File pgBinDir;
		String dataSub;
		
		/**
		 * A value of 0 selects the unversioned layout.
		 */
		int baseVersion;

		public OsPgModuleBase() {
			
		}
		
		public int getBaseVersion() {
			return baseVersion;
		}
		
		public abstract void setBaseVersion(int baseVersion) ;

		public String getPgData() {
			if (baseVersion == 0) {
				// This builds the same path as pgDataDir gets for a version of 0, but as a string.
				return pgBaseDir + "/" + dataSub;
			} else {
				return pgDataDir.getAbsolutePath();
			}
		}
	
		public abstract File getConfigDir();

		public abstract String getSystemdService();

		public abstract boolean isNeedInit();

		public boolean isAlreayInited() {
			if (WikidPg.DEBUG) System.out.println("Check init: " + 
					pgDataDir.getAbsolutePath() + "/PG_VERSION");
			// The presence of a PG_VERSION file marks the data directory as initialized.
			return new File(pgDataDir, "PG_VERSION").exists();
		}

		public abstract String getPsql();

		public abstract File getPsqlFile(int version);
		
		public File getPgHome() {
			return pgBaseDir;
		}
		
}
