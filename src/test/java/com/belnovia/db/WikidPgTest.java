/*
 * Runs the command-line tool against a fresh simulated host, in the order a new server meets its
 * commands. The tests share that host: setup in test 3 creates the server and the database that
 * the later tests query. The last two tests leave replica.conf and a changed port behind them.
 */
package com.belnovia.db;

import static com.belnovia.db.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The commands in the order a new server sees them: before setup, setup, then the rest.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WikidPgTest
{
    @BeforeAll
    static void onHost()
    {
        requireHost();
    }

    @Test
    @Order(1)
    void usageForNoOrUnknownCommand() throws Exception
    {
        for (String[] args : new String[][] {{}, {"nosuch"}})
        {
            // Usage is printed with exit 0 whether the arguments are missing or unknown.
            Host.Result r = wikidpg(args);
            assertEquals(0, r.status());
            assertTrue(r.out().startsWith("Usage: wikidpg [setup | getservice"), r.out());
        }

        // A file where the log directory belongs: the log can't be made, and that is a failure.
        Files.move(Path.of("/opt/WiKID/log"), Path.of("/opt/WiKID/log.kept"));
        Files.createFile(Path.of("/opt/WiKID/log"));
        Host.Result r = wikidpg();
        // The log directory is restored before the assertion, so a failed assertion does not leave
        // later tests without it.
        Files.delete(Path.of("/opt/WiKID/log"));
        Files.move(Path.of("/opt/WiKID/log.kept"), Path.of("/opt/WiKID/log"));
        assertEquals(1, r.status(), r.out());
    }

    @Test
    @Order(2)
    void beforeSetupNothingIsConfigured() throws Exception
    {
        // Before setup, pgrunning exits 1 with unknown rather than false, and dbready reports the
        // server as not configured.
        assertEquals(new Host.Result(1, "unknown"), wikidpg("pgrunning"));
        Host.Result r = wikidpg("dbready");
        assertEquals(1, r.status());
        assertTrue(r.out().contains("PostgresQL is not configured"), r.out());
    }

    @Test
    @Order(3)
    void setupCreatesTheDatabaseAtTheLatestVersion() throws Exception
    {
        Host.Result r = wikidpg("setup");
        assertEquals(0, r.status(), r.out());
        // The stored schema version must equal the latest_version declared in the cumulative
        // migration script.
        assertEquals(String.valueOf(latestVersion()), sql(5432, "wikid", "select version from db_version"));
    }

    @Test
    @Order(4)
    void getservice() throws Exception
    {
        // Version 15 on the Debian layout gives the instance-specific unit name.
        assertEquals(new Host.Result(0, "postgresql@15-main"), wikidpg("getservice"));
    }

    @Test
    @Order(5)
    void pgrunning() throws Exception
    {
        assertEquals(new Host.Result(0, "true"), wikidpg("pgrunning"));
    }

    @Test
    @Order(6)
    void pgstopThenPgstart() throws Exception
    {
        assertEquals(new Host.Result(0, "true"), wikidpg("pgstop"));
        assertEquals(new Host.Result(1, "false"), wikidpg("pgrunning"));
        assertEquals(new Host.Result(0, "true"), wikidpg("pgstart"));
    }

    @Test
    @Order(7)
    void dbready() throws Exception
    {
        assertEquals(new Host.Result(0, "true"), wikidpg("dbready"));
    }

    @Test
    @Order(8)
    void isremote() throws Exception
    {
        assertEquals(new Host.Result(0, "false"), wikidpg("isremote"));
    }

    @Test
    @Order(9)
    void runsqlPrintsRowsAndExitsWithPsqlsStatus() throws Exception
    {
        assertEquals(new Host.Result(0, "1\n2"), wikidpg("runsql", "select n from generate_series(1, 2) n"));
        assertEquals(1, wikidpg("runsql", "select nosuch from db_version").status());

        // More rows than a pipe holds.
        Host.Result many = wikidpg("runsql", "select n from generate_series(1, 20000) n");
        assertEquals(0, many.status());
        assertTrue(many.out().endsWith("\n20000"));
    }

    @Test
    @Order(10)
    void updateBringsTheSchemaToTheLatestVersion() throws Exception
    {
        // Resetting the stored version to 0 makes update bring it back up to the latest.
        wikidpg("runsql", "update db_version set version = 0");
        assertEquals(0, wikidpg("update").status());
        assertEquals(String.valueOf(latestVersion()), sql(5432, "wikid", "select version from db_version"));

        // -f forces the update even though the schema is already current, and it reports the
        // target as latest.
        Host.Result forced = wikidpg("update", "-f");
        assertEquals(0, forced.status());
        assertTrue(forced.out().contains("Updating WiKID database schema to version: latest"), forced.out());
    }

    @Test
    @Order(11)
    void replicaRoleIsNoneWithoutReplication() throws Exception
    {
        // With no replica.conf yet, replicaRole prints none and still exits 0.
        assertEquals(new Host.Result(0, "none"), wikidpg("replicaRole"));
    }

    @Test
    @Order(12)
    void reconfigTakesThePortOfTheReplicaRole() throws Exception
    {
        // A role line alone, without a peer, is enough for reconfig to switch the stored port to
        // 5434.
        Files.writeString(Path.of("/opt/WiKID/conf/replica.conf"), "primary\n");
        assertEquals(0, wikidpg("reconfig").status());
        assertTrue(Files.readAllLines(Path.of("/opt/WiKID/conf/postgres.properties")).contains("postgres.port=5434"));
    }

    @Test
    @Order(13)
    void pgrunningIsFalseWhileNothingListensOnTheConfiguredPort() throws Exception
    {
        // The service is still active, listening on 5432 only.
        assertEquals(new Host.Result(1, "false"), wikidpg("pgrunning"));
    }
}
