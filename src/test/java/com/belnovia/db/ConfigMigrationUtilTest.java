/*
 * Checks on the simulated host that ConfigMigrationUtil merges the old setup.conf and the old
 * database properties file into the main properties file, while keeping the keys that file already
 * held.
 */
package com.belnovia.db;

import static com.belnovia.db.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigMigrationUtilTest
{
    @Test
    void mergesSetupConfAndWikidCodeProperties() throws Exception
    {
        requireHost();
        // Seeds the existing file with one key, so the test can show that migration adds to the
        // file instead of replacing it.
        Files.writeString(Path.of("/etc/WiKID/WiKID.properties"), "kept=yes\n");
        // Each name= line begins a new interface numbered from 1, and the keys after it belong to
        // that interface, so ip goes to 1 and netmask and enabled go to 2; role=master must come
        // out as primary.
        Files.writeString(Path.of("/opt/WiKID/conf/setup.conf"),
                "# network\nrole=master\nname=eth0\nip=192.0.2.5\nname=eth1\nnetmask=255.255.255.0\nenabled=true\n");
        Files.writeString(Path.of("/opt/WiKID/conf/WikidCode.properties"),
                "jdbcDriver=org.postgresql.Driver\njdbcURL=jdbc:postgresql://127.0.0.1/wikid\nuser=wikidadmin\npassword=secret\n");

        assertEquals(0, java("com.belnovia.db.ConfigMigrationUtil").status());

        Properties p = new Properties();
        p.load(new FileReader("/etc/WiKID/WiKID.properties"));
        assertEquals("yes", p.getProperty("kept"));
        assertEquals("primary", p.getProperty("replica.role"));
        assertEquals("eth0", p.getProperty("interface.name.1"));
        assertEquals("192.0.2.5", p.getProperty("interface.ip.1"));
        assertEquals("eth1", p.getProperty("interface.name.2"));
        assertEquals("255.255.255.0", p.getProperty("interface.netmask.2"));
        assertEquals("true", p.getProperty("interface.enabled.2"));
        assertEquals("org.postgresql.Driver", p.getProperty("jdbc.driver"));
        assertEquals("jdbc:postgresql://127.0.0.1/wikid", p.getProperty("jdbc.url"));
        assertEquals("wikidadmin", p.getProperty("jdbc.user"));
        assertEquals("secret", p.getProperty("jdbc.password"));
    }
}
