/*
 * Supplies Enterprise Linux PostgreSQL paths: data, and also config, in
 * /var/lib/pgsql/<version>/data, binaries in /usr/pgsql-<version>/bin, and the service
 * postgresql-<version>. A version of 0 falls back to unversioned paths. Unlike the Debian layout,
 * it reports that initialization is needed.
 */
package com.belnovia.db;

import java.io.File;

public class EnterpriseLinuxModule extends OsPgModuleBase implements OsPgModuleInterface {

	public EnterpriseLinuxModule() {
		type = WikidPg.OS_TYPE.EL;
		pgBaseDir = new File("/var/lib/pgsql");
		dataSub = "data";
		pgConfDir = new File("/etc/postgresql");
		// This path has no version in it. setBaseVersion completes it for any nonzero version.
		pgBinDir = new File("/usr/pgsql-");
	}
	
	@Override
	public void setBaseVersion(int baseVersion) {
		if (WikidPg.DEBUG) System.err.println("Setting baseVersion: " + baseVersion);
		this.baseVersion = baseVersion;
		// Directory layout is different depending on version.
		if (baseVersion != 0) {
			// For a version of 16, this gives /var/lib/pgsql/16/data and /usr/pgsql-16/bin.
			pgDataDir = new File(pgBaseDir, baseVersion + "/" + dataSub);
			pgBinDir = new File("/usr/pgsql-" + baseVersion + "/bin");
		} else {
			pgDataDir = new File(pgBaseDir, dataSub);
		}
	}

	@Override
	public File getConfigDir() {
		// This is null until setBaseVersion has run.
		return pgDataDir;
	}

	@Override
	public String getSystemdService() {
		if (baseVersion == 0) {
			return "postgresql";
		} else {
			return "postgresql-" + baseVersion;
		}
	}

	@Override
	public String getPsql() {
		if (baseVersion == 0) {
			return "/usr/bin/psql";
		} else {
			// This gives the same path as getPsqlFile(baseVersion) for a nonzero version.
			return "/usr/pgsql-" + baseVersion + "/bin/psql";
		}
	}

	@Override
	public File getPsqlFile(int version) {
		if (version == 0) {
			return new File("/usr/bin/psql");
		} else {
			return new File("/usr/pgsql-" + version + "/bin/psql");
		}
	}

	@Override
	public boolean isNeedInit() {
		// This always returns true.
		return true;
	}


}
