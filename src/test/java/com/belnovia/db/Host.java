/*
 * Test helpers that run commands on the simulated host as separate processes and return each one's
 * exit status and combined output. Every command goes through run: java and wikidpg launch a main
 * class from target/classes, sh passes a line to bash, and sql builds a psql call on top of sh.
 */
package com.belnovia.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs commands on the server that stubs/host simulates, as its users do.
 */
final class Host
{
    /**
     * out holds stdout and stderr together, trimmed, so a one-line result compares equal to its
     * bare text.
     */
    record Result(int status, String out) {}

    static void requireHost()
    {
        assertEquals("inside", System.getenv("WIKIDPG_HOST"),
                "These tests change /etc, /var and /opt: run them inside stubs/host, as the README says.");
    }

    static Result wikidpg(String... args) throws IOException, InterruptedException
    {
        return java("com.belnovia.db.WikidPg", args);
    }

    static Result java(String mainClass, String... args) throws IOException, InterruptedException
    {
        // A command that hangs fails its test after two minutes.
        List<String> cmd = new ArrayList<>(Arrays.asList("timeout", "120", "java", "-cp", "target/classes", mainClass));
        cmd.addAll(Arrays.asList(args));
        return run(cmd);
    }

    static Result sh(String commandLine) throws IOException, InterruptedException
    {
        return run(Arrays.asList("/bin/bash", "-c", commandLine));
    }

    /** One query as postgres against the local server, its rows unaligned. */
    static String sql(int port, String database, String query) throws IOException, InterruptedException
    {
        // The query is wrapped in double quotes for bash, so it must not contain one itself.
        return sh("psql -h 127.0.0.1 -U postgres -p " + port + " -d " + database + " -Atc \"" + query + "\"").out();
    }

    static int latestVersion() throws IOException
    {
        Matcher m = Pattern.compile("latest_version\\s+int\\s+:=\\s+(\\d+)")
                .matcher(Files.readString(Path.of("/opt/WiKID/conf/database/migrations/cumulative.sql")));
        // find() takes the first match; with none, group(1) throws and the calling test errors.
        m.find();
        return Integer.parseInt(m.group(1));
    }

    private static Result run(List<String> cmd) throws IOException, InterruptedException
    {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that writes more than a pipe holds can
        // finish instead of blocking.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        return new Result(p.waitFor(), out);
    }
}
