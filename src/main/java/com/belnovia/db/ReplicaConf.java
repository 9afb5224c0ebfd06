/*
 * Sets up and switches PostgreSQL streaming replication with one peer host, as replica.conf
 * directs. The constructor normalizes the role and the peer, and it throws without both, so every
 * later method can rely on them. Setup opens access to the peer and, on a standby, replaces the
 * local data with a base backup of the peer's. promote, demote and sync change or refresh that
 * role, and each records it through storeRole.
 */
package com.belnovia.db;

import static com.belnovia.db.WikidPg.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PostgreSQL streaming replication between this host and the other host of the pair.
 * replica.conf holds this host's role on its first line (primary or master, standby or slave)
 * and the other host's address on its second.
 */
public class ReplicaConf
{
    private final List<String> lines;
    private String role;
    private final String peer;

    public ReplicaConf() throws IOException
    {
        lines = replicaConfigFile.exists() ? Files.readAllLines(replicaConfigFile.toPath()) : new ArrayList<>();
        role = lines.isEmpty() ? "" : lines.get(0).trim().toLowerCase();
        // Older names are folded into the new ones, so "Master" on line one becomes "primary", and
        // storeRole later writes that form back.
        if (role.equals("master"))
        {
            role = "primary";
        }
        else if (role.equals("slave"))
        {
            role = "standby";
        }
        peer = lines.size() < 2 ? "" : lines.get(1).trim();
        if (!(role.equals("primary") || role.equals("standby")) || peer.isEmpty())
        {
            throw new PostgresqlSetupException(replicaConfigFile.getAbsolutePath() + " must hold this host's role (primary or standby) " +
                    "and, on its second line, the other host's address.", 1);
        }
    }

    /**
     * Lets the peer in for replication. A standby then takes a copy of the peer's data; a primary
     * is restarted.
     */
    public void replicationSetup() throws IOException, InterruptedException
    {
        log("Setting up replication as " + role + " with " + peer, true);
        // addOnce keeps a rerun from duplicating these lines; /32 admits only the peer's single
        // address, and the entry matches only the postgres user.
        addOnce(new File(mod.getConfigDir(), "pg_hba.conf"), "host replication postgres " + peer + "/32 trust");
        addOnce(new File(mod.getConfigDir(), "postgresql.conf"), "listen_addresses = '*'");
        if (role.equals("standby"))
        {
            copyFromPeer();
        }
        else
        {
            // A primary needs a full restart, not a reload, for the new listen_addresses to take
            // effect.
            startStopPostgres(mod.getBaseVersion(), PG_OP.STOP);
            start();
        }
        storeRole(role);
    }

    public void promote() throws IOException, InterruptedException
    {
        log("Promoting this host to primary", true);
        // pg_promote returns t once promotion completes, and -At prints just that value on a line
        // of its own, which the check below looks for.
        List<String> output = runShell(getPsqlCmd() + " -U postgres -h 127.0.0.1 -p " + postgresPort + " -d postgres -Atc 'SELECT pg_promote()'", "Promotion failed.");
        if (!output.contains("t"))
        {
            logOutput(output);
            throw new PostgresqlSetupException("Promotion failed.  Check the postgres logs.", 5);
        }
        storeRole("primary");
    }

    /**
     * Makes this host a standby of the peer, which is now the primary.
     */
    public void demote() throws IOException, InterruptedException
    {
        log("Demoting this host to a standby of " + peer, true);
        copyFromPeer();
        storeRole("standby");
    }

    public void sync() throws IOException, InterruptedException
    {
        // A primary would lose its own data to the copy, so only a standby may be refreshed.
        if (!role.equals("standby"))
        {
            throw new PostgresqlSetupException("Only a standby is synced; this host is " + role + ".", 1);
        }
        log("Syncing this standby from " + peer, true);
        copyFromPeer();
    }

    /**
     * Replaces the data directory, with the server stopped, by a base backup of the peer's and
     * starts the server as its standby.
     */
    private void copyFromPeer() throws IOException, InterruptedException
    {
        // The server must be down before its data directory is deleted; a failed copy throws
        // before start, so the server stays stopped.
        startStopPostgres(mod.getBaseVersion(), PG_OP.STOP);
        runOsProcess(Arrays.asList("rm", "-rf", mod.getPgData()));
        File pgBasebackup = new File(new File(getPsqlCmd()).getParentFile(), "pg_basebackup");
        // -R writes standby.signal and the connection settings for the peer, so the copy starts as
        // a standby; runuser makes postgres the owner of the new files.
        runShell("runuser -u postgres -- " + pgBasebackup.getAbsolutePath() + " -h " + peer + " -p " + postgresPort +
                " -U postgres -D " + mod.getPgData() + " -R", "Copying the data directory from " + peer + " failed.");
        start();
    }

    /**
     * Starts the server and waits for it as pgstart does.
     */
    private void start() throws IOException, InterruptedException
    {
        startStopPostgres(mod.getBaseVersion(), PG_OP.START);
        if (!waitForStart())
        {
            throw new PostgresqlSetupException("PostgreSQL did not start.  Check the postgres logs.", 5);
        }
    }

    /**
     * Runs a command line through bash. Its output, errors included, is logged when it fails.
     */
    private List<String> runShell(String commandLine, String failure) throws IOException, InterruptedException
    {
        // Appending 2>&1 merges errors into the returned output, and bash parses the quoting in
        // the line, such as the single-quoted SQL in promote.
        List<String> output = getOsCmdOutput(Arrays.asList("/bin/bash", "-c", commandLine + " 2>&1"));
        if (returnValue != 0)
        {
            logOutput(output);
            throw new PostgresqlSetupException(failure + "  Check " + pgLog.getAbsolutePath() + " for details.", 5);
        }
        return output;
    }

    private void storeRole(String newRole) throws IOException
    {
        role = newRole;
        lines.set(0, role);
        Files.write(replicaConfigFile.toPath(), lines);
        postgresProperties.setProperty("replica.role", role);
        storeProperties();
        log("Replication role is now " + role, true);
    }

    private static void addOnce(File file, String line) throws IOException
    {
        // The match is on exact whole lines, so a variant with other spacing does not count and
        // the line is appended again; the file must already exist.
        if (!Files.readAllLines(file.toPath()).contains(line))
        {
            Files.write(file.toPath(), Arrays.asList(line), StandardOpenOption.APPEND);
            log(file.getAbsolutePath() + " updated for replication");
        }
    }
}
