package com.belnovia.db;

import java.io.File;

/**
 * Each implementation covers one OS family. Set the base version before calling the getters
 * described as formatted for it.
 */
public interface OsPgModuleInterface {

	public int getBaseVersion();
	/**
	 * 0 selects the unversioned layout and the system service name.
	 */
	public void setBaseVersion(int baseVersion) ;
	/**
	 * Returns the location of PG Data directory. 
	 * Format directories after switching to new version using setBaseVersion.
	 * @return location of PG Data directory
	 */
	public String getPgData();
	/**
	 * Formatted for current base version
	 * @return config directory
	 */
	public File getConfigDir();
	/**
	 * Provides the correct systemd service name
	 * Formatted for current base version once set
	 */
	public String getSystemdService();

	/**
	 * True where the data directory has to be initialised before first start.
	 */
	public boolean isNeedInit();

	public boolean isAlreayInited();
	/**
	 * Does not format for base version.
	 * @return standard postgres home directory
	 */
	public File getPgHome();
	/**
	 * Provides the correct psql executable 
	 * Formatted for current base version once set
	 */

	public String getPsql();
	/**
	 * Coded for multi-version.
	 * Returns psql for a given version.
	 */

	public File getPsqlFile(int version);
}
