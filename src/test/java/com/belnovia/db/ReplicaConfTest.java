/*
 * Exercises the replication commands end to end against a second PostgreSQL server on a namespaced
 * peer. The tests share state and must run in their order, each starting from the role and data
 * the one before it left. The sequence runs from primary setup through the standby copy,
 * promotion, a refused sync and demotion, to a sync that discards diverged rows.
 */
package com.belnovia.db;

import static com.belnovia.db.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The other host is a network namespace, 10.231.0.2, running a plain PostgreSQL 15 primary on
 * port 5434 that holds peer_rows (1, 2). This host is 10.231.0.1.
 */
@Order(2)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReplicaConfTest
{
    private static final String PEER = "/var/lib/postgresql/peer";
    private static final String BIN = "/usr/lib/postgresql/15/bin/";
    private static final Path REPLICA_CONF = Path.of("/opt/WiKID/conf/replica.conf");

    @BeforeAll
    static void startPeer() throws Exception
    {
        requireHost();
        // set -e stops at the first failing step, and a namespace left from an earlier run is
        // deleted first, ignoring the error when none exists; the /30 holds exactly the two
        // addresses .1 and .2. The peer uses port 5434 like this host's server, and the separate
        // namespace keeps the two from clashing; its socket directory lets psql reach it by path.
        Host.Result r = sh("set -e; ip netns del wikidpeer 2>/dev/null || true; ip netns add wikidpeer\n"
                + "ip link add wikid0 type veth peer name wikid1 netns wikidpeer\n"
                + "ip addr add 10.231.0.1/30 dev wikid0; ip link set wikid0 up\n"
                + "ip -n wikidpeer addr add 10.231.0.2/30 dev wikid1; ip -n wikidpeer link set wikid1 up; ip -n wikidpeer link set lo up\n"
                + "runuser -u postgres -- mkdir -p " + PEER + "/run\n"
                + "runuser -u postgres -- " + BIN + "initdb -A trust -D " + PEER + "/data >/dev/null\n"
                + "echo 'host replication postgres 10.231.0.1/32 trust' >> " + PEER + "/data/pg_hba.conf\n"
                + "ip netns exec wikidpeer runuser -u postgres -- " + BIN + "pg_ctl -w -D " + PEER + "/data -l " + PEER + "/log"
                + " -o \"-p 5434 -c listen_addresses='*' -k " + PEER + "/run\" start\n"
                + "psql -h " + PEER + "/run -p 5434 -U postgres -c 'create table peer_rows (id int); insert into peer_rows values (1), (2)'");
        assertEquals(0, r.status(), r.out());
    }

    @AfterAll
    static void stopPeer() throws Exception
    {
        sh("runuser -u postgres -- " + BIN + "pg_ctl -D " + PEER + "/data -m immediate stop; ip netns del wikidpeer");
    }

    private static String rows() throws Exception
    {
        return sql(5434, "postgres", "select string_agg(id::text, ',' order by id) from peer_rows");
    }

    private static void role(String role) throws Exception
    {
        // Writes the two-line form that the constructor requires, with the peer's address on line
        // two.
        Files.writeString(REPLICA_CONF, role + "\n10.231.0.2\n");
    }

    @Test
    @Order(1)
    void replicaSetupNeedsReplicaConf() throws Exception
    {
        Files.deleteIfExists(REPLICA_CONF);
        Host.Result r = wikidpg("replicaSetup");
        assertEquals(1, r.status());
        assertTrue(r.out().contains("replica.conf"), r.out());
    }

    @Test
    @Order(2)
    void primaryLetsThePeerTakeABaseBackup() throws Exception
    {
        role("primary");
        assertEquals(0, wikidpg("setup").status());
        assertEquals(0, wikidpg("replicaSetup").status());
        // Running replicaSetup twice checks that the pg_hba line is added only once.
        assertEquals(0, wikidpg("replicaSetup").status());
        List<String> hba = Files.readAllLines(Path.of("/etc/postgresql/15/main/pg_hba.conf"));
        assertEquals(1, hba.stream().filter("host replication postgres 10.231.0.2/32 trust"::equals).count());

        // A base backup taken by the peer from this host shows that the pg_hba entry and
        // listen_addresses work; the copy is removed afterwards.
        Host.Result r = sh("ip netns exec wikidpeer runuser -u postgres -- " + BIN + "pg_basebackup -h 10.231.0.1 -p 5434 -U postgres -D " + PEER + "/copy"
                + " && rm -rf " + PEER + "/copy");
        assertEquals(0, r.status(), r.out());
    }

    @Test
    @Order(3)
    void standbySetupCopiesThePeer() throws Exception
    {
        role("standby");
        assertEquals(0, wikidpg("setup").status());
        Host.Result r = wikidpg("replicaSetup");
        assertEquals(0, r.status(), r.out());
        // t means recovery is on, so the local server runs as a standby holding the peer's two
        // rows.
        assertEquals("t", sql(5434, "postgres", "select pg_is_in_recovery()"));
        assertEquals("1,2", rows());
        assertEquals(new Host.Result(0, "standby"), wikidpg("replicaRole"));
    }

    @Test
    @Order(4)
    void promoteEndsRecovery() throws Exception
    {
        assertEquals(0, wikidpg("replicaPromote").status());
        assertEquals("f", sql(5434, "postgres", "select pg_is_in_recovery()"));
        // Only a writable server accepts this insert, and the peer never receives row 3.
        sql(5434, "postgres", "insert into peer_rows values (3)");
        assertEquals("1,2,3", rows());
        assertEquals(new Host.Result(0, "primary"), wikidpg("replicaRole"));
        assertEquals(List.of("primary", "10.231.0.2"), Files.readAllLines(REPLICA_CONF));
    }

    @Test
    @Order(5)
    void syncRefusesAPrimary() throws Exception
    {
        // The previous test left this host primary, so the sync is refused.
        Host.Result r = wikidpg("replicaSync");
        assertEquals(1, r.status());
        assertTrue(r.out().contains("Only a standby is synced"), r.out());
    }

    @Test
    @Order(6)
    void demoteFollowsThePeerAgain() throws Exception
    {
        assertEquals(0, wikidpg("replicaDemote").status());
        assertEquals("t", sql(5434, "postgres", "select pg_is_in_recovery()"));
        // Row 3 is gone because demotion replaced the local data with the peer's copy.
        assertEquals("1,2", rows());
        assertEquals(new Host.Result(0, "standby"), wikidpg("replicaRole"));
    }

    @Test
    @Order(7)
    void syncReplacesDivergedData() throws Exception
    {
        // Promoting the local server directly, outside replica.conf, leaves the file saying
        // standby, so replicaSync is still allowed; row 4 makes the local data diverge from the
        // peer's.
        sql(5434, "postgres", "select pg_promote()");
        sql(5434, "postgres", "insert into peer_rows values (4)");
        assertEquals("1,2,4", rows());

        assertEquals(0, wikidpg("replicaSync").status());
        assertEquals("1,2", rows());
    }
}
