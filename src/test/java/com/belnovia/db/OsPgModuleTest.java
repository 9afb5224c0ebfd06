/*
 * Checks, without touching the host, the paths and service names that the Debian and Enterprise
 * Linux modules derive from the PostgreSQL major version.
 */
package com.belnovia.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class OsPgModuleTest
{
    /**
     * The version is set first, so the checks below show the layout for that version.
     */
    private static void assertLayout(OsPgModuleBase mod, int version, String data, String config, String service, String psql)
    {
        mod.setBaseVersion(version);
        assertEquals(data, mod.getPgData());
        assertEquals(config, mod.getConfigDir().getPath());
        assertEquals(service, mod.getSystemdService());
        assertEquals(psql, mod.getPsql());
    }

    @Test
    void layoutsOfBothOsFamilies()
    {
        assertLayout(new DebianModule(), 15, "/var/lib/postgresql/15/main", "/etc/postgresql/15/main", "postgresql@15-main", "/usr/lib/postgresql/15/bin/psql");
        // Version 0 selects the unversioned layout, with default paths and a plain postgresql
        // service, though the Debian config directory still carries the 0.
        assertLayout(new DebianModule(), 0, "/var/lib/postgresql/main", "/etc/postgresql/0/main", "postgresql", "/usr/bin/psql");
        assertLayout(new EnterpriseLinuxModule(), 15, "/var/lib/pgsql/15/data", "/var/lib/pgsql/15/data", "postgresql-15", "/usr/pgsql-15/bin/psql");
        assertLayout(new EnterpriseLinuxModule(), 0, "/var/lib/pgsql/data", "/var/lib/pgsql/data", "postgresql", "/usr/bin/psql");
    }

    @Test
    void psqlPathsAfterAVersionIsSet()
    {
        DebianModule mod = new DebianModule();
        mod.setBaseVersion(13);
        // getPsqlFile takes its version as an argument, so it ignores the base version of 13.
        assertEquals(new File("/usr/lib/postgresql/15/bin/psql"), mod.getPsqlFile(15));
        mod.setBaseVersion(15);
        assertEquals("/usr/lib/postgresql/15/bin/psql", mod.getPsql());
    }
}
