/*
 * Supplies Debian-style PostgreSQL paths: data in /var/lib/postgresql/<version>/main, config in
 * /etc/postgresql/<version>/main, and binaries in /usr/lib/postgresql/<version>/bin. A version of
 * 0 selects the unversioned locations. setBaseVersion must run before the data directory is known.
 */
package com.belnovia.db;

import java.io.File;

public class DebianModule extends OsPgModuleBase implements OsPgModuleInterface {

	public DebianModule() {
		type = WikidPg.OS_TYPE.DEB;
		pgBaseDir = new File("/var/lib/postgresql");
		dataSub = "main";
		pgConfDir = new File("/etc/postgresql");
		pgBinDir = new File("/usr/lib/postgresql");
	}

	@Override
	public void setBaseVersion(int baseVersion) {
		if (WikidPg.DEBUG) System.err.println("Setting baseVersion: " + baseVersion);
		this.baseVersion = baseVersion;
		// Directory layout is different depending on version.
		if (baseVersion != 0) {
			// For a version of 15, this gives /var/lib/postgresql/15/main and
			// /usr/lib/postgresql/15/bin.
			pgDataDir = new File(pgBaseDir, baseVersion + "/" + dataSub);
			pgBinDir = new File("/usr/lib/postgresql", baseVersion + "/bin");
		} else {
			// With a version of 0, pgBinDir is left as it was, either the constructor value or the
			// previous version's path.
			pgDataDir = new File(pgBaseDir, dataSub);
		}
	}

	@Override
	public File getConfigDir() {
		// baseVersion is used even when it is 0, which gives /etc/postgresql/0/main.
		return new File(pgConfDir + "/" + baseVersion + "/" + dataSub);
	}

	@Override
	public String getSystemdService() {
		if (baseVersion == 0) {
			return "postgresql";
		} else {
			// For a version of 15, this gives postgresql@15-main.
			return "postgresql@" + baseVersion + "-" + dataSub;
		}
	}

	@Override
	public boolean isNeedInit() {
		// This always returns false, so the layout is never reported as needing initialization.
		return false;
	}

	@Override
	public String getPsql() {
		if (baseVersion == 0) {
			return "/usr/bin/psql";
		} else {
			return pgBinDir.getAbsolutePath() + "/psql";
		}
	}

	@Override
	public File getPsqlFile(int version) {
		// The result depends only on the argument and not on baseVersion.
		if (version == 0) {
			return new File("/usr/bin/psql");
		} else {
			return new File("/usr/lib/postgresql", version + "/bin/psql");
		}
	}

	

}
