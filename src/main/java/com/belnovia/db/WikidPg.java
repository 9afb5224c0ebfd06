/*
 * Sets up, starts, stops and inspects a local PostgreSQL server and the application database on
 * it, then exits with a status code. main picks an OS-specific module, derives the port from the
 * replica role, loads the properties file and dispatches on the command word. Most commands work
 * by spawning systemctl, psql, bash or netstat and reading their output. State is held in static
 * fields that every method shares: the properties, the chosen module, the port, PGDATA, the log
 * writer and returnValue, which several helpers overwrite and which main finally passes to
 * System.exit. Order matters: determineOs must run before anything that uses mod, determineRole
 * before any port or default property is used, and isConfigured before psql commands, because
 * buildPsqlCmd needs postgres.version.
 */
package com.belnovia.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

/**
 * Holds only static members; each run of the process handles one command and ends in System.exit
 * from main.
 */
public class WikidPg
{
	/**
	 * Maps to the systemctl verb used by startStopPostgres; STATUS keeps that method's default
	 * verb "status".
	 */
	public enum PG_OP {
		STOP, START, STATUS
	}
	 /**
	  * Compared with the module's type field in getPgVersions, where DEB skips the base-package
	  * psql.
	  */
	 public enum OS_TYPE {
		 EL, DEB
	 }
	 
	/**
	 * Any value of the variable, even an empty one, turns on extra logging and echoes spawned
	 * commands to the console.
	 */
	static final boolean DEBUG = System.getenv("WIKIDPG_DEBUG") != null;
	/**
	 * Key 0 stands for the base-package psql and keys 10 to 16 for versioned installs; each value
	 * is the major version that psql reports. getPgVersions fills it lazily, and its insertion
	 * order fixes the menu order in promptVersion.
	 */
	static final LinkedHashMap<Integer, String> versionMap = new LinkedHashMap<>();
	static final File pgLog = new File("/opt/WiKID/log/wikidpg.log");
	/**
	 * Set once by determineOs at the start of main; most helpers dereference it, so none of them
	 * may run before that.
	 */
	static OsPgModuleBase mod;
    private static final File postgresConfigFile = new File("/opt/WiKID/conf/postgres.properties");
    static final File replicaConfigFile = new File("/opt/WiKID/conf/replica.conf");
    private static String replicaRole;
	/**
	 * Set by determineRole; written into postgresql.conf, the systemd drop-in, the properties file
	 * and every psql command built here.
	 */
	static int postgresPort;
    private static final File cumulativeFile = new File("/opt/WiKID/conf/database/migrations/cumulative.sql");
    /**
     * Shared by every method; Properties.load merges into it without clearing, so keys from an
     * earlier load survive a later one.
     */
    static final Properties postgresProperties = new Properties();
    /** Data directory for postgres, passed to spawned processes as PGDATA */
    private static File PGDATA;
    private static FileWriter logWriter;
    /**
     * Exit status handed to System.exit in main. Besides main, isRemote, isWikidDbReady and
     * getOsCmdOutput also assign it, so it holds whatever the last of these wrote.
     */
    static int returnValue;
    private static final File systemdSvcDir = new File("/etc/systemd/system/postgresql.service.d/");
    private static final File legacySystemdSvcFile = new File("/etc/systemd/system/postgresql.service");

    public static final int SLEEP_DURATION_MS = 1000;

    /**
     * Only COMMANDS appear in the usage text; HIDDEN_COMMANDS are accepted but never listed.
     */
    private static final String[] COMMANDS = {"setup", "getservice", "pgrunning", "pgstart", "pgstop", "dbready", "update", "isremote", "runsql"};
    private static final String[] HIDDEN_COMMANDS = {"reconfig", "replicaSetup", "replicaDemote", "replicaPromote", "replicaSync", "replicaRole"};

	/**
	 * 
	 * @param args SETUP | GETSERVICE | PGRUNNING | PGSTART | PGSTOP | DBREADY | UPDATE | ISREMOTE | RUNSQL
	 */
	public static void main(String[] args) throws IOException, InterruptedException
	{
	    try
		{
	        setupLog();
			// Commands are found with contains on the whole list, so the word may sit in either
			// position, and the else-if order below decides which branch wins.
			List<String> argList = new ArrayList<>(Arrays.asList(args));
            List<String> cmds = new ArrayList<>(Arrays.asList(COMMANDS));
            cmds.addAll(Arrays.asList(HIDDEN_COMMANDS));
			// At most two arguments are allowed: a command plus one extra, such as the SQL for
			// runsql or -f for update. Bad usage still exits with 0.
			if (argList.isEmpty() || !cmds.contains(args[0]) || argList.size() > 2)
			{
				System.out.println("Usage: wikidpg ["+getCommandList()+" SQL-Statement ]");
                returnValue = 0;
				return;
			}

			// determineRole must run before setup, because setProperties and getDefaultProps write
			// postgresPort into the configuration.
			mod = determineOs();
			determineRole();    // need to figure out what role this host will play in a replica set

			// setup is handled before the configuration check because it is the step that writes
			// the properties file.
			if (argList.contains("setup"))
			{
				log("Starting wikidpg command: setup");
				initSetup();
                returnValue = 0;
                log("wikidpg command: setup returns " + returnValue);
				return;
			}

			//all other commands require at least some config file in place
			if (isConfigured())
			{
                // PGDATA is only set on this path, so processes spawned during setup inherit the
                // caller's environment instead.
                PGDATA = new File(mod.getPgData());
                if (DEBUG)
                {
                    log("Using PGDATA:"+PGDATA.getAbsolutePath());
                }
                if (argList.contains("reconfig"))
                {
                    // Rewrites the properties file from the stored version, so a port changed by a
                    // new replica role is written back.
                    setProperties(Integer.parseInt(postgresProperties.getProperty("postgres.version")));    // updates .service setting
                }
                else if (argList.contains("replicaSetup"))
                {
                    ReplicaConf rc = new ReplicaConf();
                    rc.replicationSetup();
                }
                else if (argList.contains("replicaDemote"))
                {
                    ReplicaConf rc = new ReplicaConf();
                    rc.demote();
                }
                else if (argList.contains("replicaPromote"))
                {
                    ReplicaConf rc = new ReplicaConf();
                    rc.promote();
                }
                else if (argList.contains("replicaSync"))
                {
                    ReplicaConf rc = new ReplicaConf();
                    rc.sync();
                }
                else if (argList.contains("replicaRole"))
                {
                    // Reads the role key from the properties file, not from replica.conf, and
                    // prints none when the key is absent.
                    System.out.println(postgresProperties.getProperty("replica.role", "none"));
                }
                else if (argList.contains("isremote"))
                {
                    boolean remote = isRemote();
                    System.out.print(remote);
                }
                else if (argList.contains("getservice"))
                {
                    System.out.print (postgresProperties.getProperty("postgres.service").trim());
                    returnValue = 0;
                }
                else if (argList.contains("pgrunning"))
                {
                    // Exit 0 means running and 1 means not running; the word true or false is
                    // printed as well.
                    boolean pgUp = isPgStarted();
                    System.out.print(pgUp);
                    returnValue = pgUp?0:1;
                }
                else if (argList.contains("pgstart"))
                {
                    // The exit code of the systemctl start call is ignored; waitForStart alone
                    // decides the result.
                    startStopPostgres(Integer.parseInt(postgresProperties.getProperty("postgres.version")), PG_OP.START);
                    // The exit status is 0 only if it is running.
                    boolean started = waitForStart();
                    System.out.print(started);
                    returnValue = started?0:1;
                }

                else if (argList.contains("pgstop"))
                {
                    startStopPostgres(Integer.parseInt(postgresProperties.getProperty("postgres.version")), PG_OP.STOP);
                    // Polls up to five times, one second apart, for the service to go down before
                    // reporting.
                    for (int secs=0; (isPgStarted() && (secs < 5)); secs++)
                    {
                        sleep();
                    }
                    // Prints true when postgres is down; the exit code is 0 in that case and 1
                    // otherwise.
                    System.out.print(!isPgStarted());
                    returnValue = isPgStarted()?1:0;
                    return;
                }
				else if (isWikidDbReady())
				{
					if (argList.contains("dbready"))
					{
						System.out.print (true);
                        returnValue = 0;
					}

					else if (argList.contains("update"))
					{
                        // A result of -1 means the schema already matches the cumulative script,
                        // and -f forces the script to run anyway. Example: schema 41 and script 42
                        // give 42, the script runs, and the second check must then return -1 or
                        // the exit code is 1.
                        int toSchema = checkUpdateStatus();
                        if ((toSchema != -1) || argList.contains("-f"))
                        {
                            //updates are available
                            log("Updating WiKID database schema to version: " + (argList.contains("-f") ? "latest" : toSchema), true);
                            applyUpdates();
                            if (checkUpdateStatus() != -1)
                            {
                                log("Schema update failed. Check "+ pgLog.getAbsolutePath()+ " for errors.", true);
                                returnValue = 1;
                                return;
                            }

                        }
                        returnValue = 0;
						return;
					}

					// runs the supplied SQL statement against the wikid database
					else if (argList.contains("runsql"))
					{
                        // The SQL is the second argument and reaches psql as a single token; the
                        // exit code is psql's own.
                        returnValue = runSql(argList.get(1));
					}
				}
				else if (argList.contains("dbready"))
				{
                    System.out.print(false);
                    returnValue = 1;
                    return;
                }
				else if (argList.contains("getservice"))
				{
                    System.out.print("unknown");
                    returnValue = 1;
                    return;
				}
				else
				{
					// Reached by commands that need the database when it is missing or unreadable.
					throw new PostgresqlSetupException("WiKID database is not configured or not accessible.  Please run wikidctl pgsetup.", 1);
				}
			}
			else
			{
				// With no usable properties file, pgrunning answers unknown with status 1 instead
				// of failing.
				if (argList.contains("pgrunning"))
				{
					System.out.print("unknown");
                    returnValue = 1;
				}
				else
				{
                    log("wikidpg not configured");
					throw new PostgresqlSetupException("PostgresQL is not configured.  Please run wikidctl pgsetup.", 1);
				}
			}
		}
		catch (PostgresqlSetupException pe)
        {
			// Code 4 comes from setupLog when the log file cannot be created, so that message goes
			// straight to standard output; every other code goes through log to the console and
			// the file.
			if (pe.getReturnValue() != 4) {
				log(pe.getMessage(), true);
			}
			else
            {
                System.out.println(pe.getMessage());
                System.out.flush();
            }
			returnValue = pe.getReturnValue();
		}
        catch (Throwable t)
        {
            // Any other failure, including runtime errors raised by helpers, exits with -255 after
            // the stack trace is logged.
            log("Configuration failed. Root cause: \n" + t.getLocalizedMessage() + Arrays.toString(t.getStackTrace()), true);
            returnValue = -255;
            log(t.toString());
        }
		finally
		{
            // Also runs after each return inside the try block, so every path ends here with the
            // current returnValue as the exit status.
            if (logWriter != null) {
            	logWriter.flush();
                logWriter.close();
            }
            System.exit(returnValue);
        }
	}

    private static String getCommandList()
    {
        // Joins COMMANDS with " | " and drops the trailing separator: for setup and getservice the
        // builder holds "setup | getservice | ", and setLength cuts it to "setup | getservice".
        StringBuilder sb = new StringBuilder();
        for (String s : COMMANDS)
        {
            sb.append(s).append(" | ");
        }
        sb.setLength(sb.length()-3);
        return sb.toString();
    }

    private static OsPgModuleBase determineOs()
	{

	    // Without os-release the enterprise module is chosen with no further checks.
	    File osReleaseFile = new File("/etc/os-release");
	    if (!osReleaseFile.exists())
        {
            log("File "+osReleaseFile.getAbsolutePath()+ " does not exist.  Assuming OS is RHEL.");
            return new EnterpriseLinuxModule();
        }

        // os-release lines have the form KEY=value, so Properties can read them; quoted values
        // keep their quotes, and contains still matches inside them.
        Properties osProperties = new Properties();

        try
        {
            if (osReleaseFile.exists() && osReleaseFile.canRead()) {
                // If the file has neither ID nor ID_LIKE, putIfAbsent receives a null value, which
                // Properties rejects with an exception that the catch below handles.
                osProperties.load(new FileReader(osReleaseFile));
                // Debian's and Fedora's files have no ID_LIKE line; their ID stands in for it.
                osProperties.putIfAbsent("ID_LIKE", osProperties.getProperty("ID"));
                // A Debian-like system wins over every other match; the remaining checks look at
                // both ID_LIKE and ID for rhel, fedora or centos.
                if (osProperties.getProperty("ID_LIKE").contains("debian")) {
                    return new DebianModule();
                } else if (osProperties.getProperty("ID_LIKE").contains("rhel")) {
                    return new EnterpriseLinuxModule();
                } else if (osProperties.getProperty("ID").contains("rhel")) {
                    return new EnterpriseLinuxModule();
                } else if (osProperties.getProperty("ID_LIKE").contains("fedora")) {
                    return new EnterpriseLinuxModule();
                } else if (osProperties.getProperty("ID").contains("fedora")) {
                    return new EnterpriseLinuxModule();
                } else if (osProperties.getProperty("ID").contains("centos")) {
                    return new EnterpriseLinuxModule();
                } else if (osProperties.getProperty("ID_LIKE").contains("centos")) {
                    return new EnterpriseLinuxModule();
                } else {
                    throw new PostgresqlSetupException("Can't determine OS type.", 201);
                }
            } else
            {
                throw new PostgresqlSetupException("Can't read from " + osReleaseFile.getAbsolutePath(), 200);
            }
        }
        catch (Exception e)
        {
            // Every exception in the block, including the two thrown above with 201 and 200, ends
            // here, so the process exits with 200 and this message.
            System.err.println("Could not open "+osReleaseFile.getAbsolutePath());
            System.exit(200);
            return null;
        }
    }

	private static void determineRole()
    {
        try
        {
            // Only the first line of replica.conf counts; a missing file or an empty one gives the
            // role None.
            if (replicaConfigFile.exists())
            {
                BufferedReader br = new BufferedReader(new FileReader(replicaConfigFile));
                String line = br.readLine();
                replicaRole = line == null ? "None" : line.trim();
                br.close();
            }
            else
            {
                replicaRole = "None";
            }

            // Both replica roles, primary/master and standby/slave, use 5434; any other role,
            // including None, keeps the default 5432.
            if ("primary".equalsIgnoreCase(replicaRole) || "master".equalsIgnoreCase(replicaRole))
            {
                postgresPort = 5434;
            }
            else if ("standby".equalsIgnoreCase(replicaRole) || "slave".equalsIgnoreCase(replicaRole))
            {
                postgresPort = 5434;
            }
            else
            {
                postgresPort = 5432;    // default non-replica setting
            }



        }
        catch (IOException e)
        {
            // An unreadable replica.conf aborts the run through main's Throwable handler with
            // -255.
            throw new RuntimeException(e);
        }
    }

    public static boolean isRemote() throws IOException
    {
        // When nothing is loaded yet, isConfigured loads the file; a missing file or one without
        // postgres.service ends with code 11.
        if (postgresProperties.isEmpty())
        {
            if (!isConfigured())
            {
                throw new PostgresqlSetupException("The database configuration is incomplete.  Please run 'wikidctl pgsetup'.", 11);
            }
        }
        String remoteVal = postgresProperties.getProperty("postgres.remote");
        if (remoteVal != null)
        {
            // A present postgres.remote sets status 0 and returns its boolean; any text other than
            // true, in any case, reads as false.
            returnValue = 0;
            return Boolean.parseBoolean(remoteVal.trim());
        }
        // Without the key the status is 1; setProperties then reloads the file, fills in missing
        // defaults (inferring postgres.remote from postgres.server) and writes it back, while this
        // call still returns false.
        returnValue = 1;
        if (postgresProperties.getProperty("postgres.version") != null)
        {
            setProperties(Integer.parseInt(postgresProperties.getProperty("postgres.version")));
            return false;
        }
        throw new PostgresqlSetupException("The PostgreSQL configuration is incomplete.  Please run 'wikidctl pgsetup'.", 10);
    }

    private static int runSql(String sql) throws IOException, InterruptedException
	{
        return runSql(sql, false);
    }

    /**
     * Run the supplied SQL and print the output parsed into lines.  Returns the exit status of the psql process.
     * @param sql the SQL statement to run
     * @param quiet if true this method returns without printing the SQL output (e.g. when setting up db)
     * @return the exit status of psql
     */
    private static int runSql(String sql, boolean quiet) throws IOException, InterruptedException
    {
        // The option string splits into -At and -c, and the SQL is appended unsplit as one
        // argument, so a statement containing spaces reaches psql intact.
        List<String> sqlOutput = getOsCmdOutput(buildPsqlCmd("-At -c",Arrays.asList(sql)));
        if (!quiet)
        {
            for (String line : sqlOutput)
            {
                System.out.println(line.trim());
            }
        }
        // getOsCmdOutput has just set returnValue to psql's exit status.
        return returnValue;
    }

    public static boolean isWikidDbReady() throws IOException, InterruptedException
	{
        // Short-circuits: the schema query only runs when the database appears in the psql
        // listing.
        if (isWikidDbExist() && getSchemaVersion() >= 0) {
            return true;
        }
        returnValue=1;
        return false;
	}

    /**
     * Compares the current schema version with the latest version in the cumulative update script.
     * @return -1 if the database update status is correct, otherwise the version of the latest WiKID cumulative update
     */
    private static int checkUpdateStatus() throws IOException, InterruptedException
    {
        // Stays 0 when no line of the script matches the pattern.
        int latestVersion=0;
        BufferedReader cumulativeReader = new BufferedReader(new FileReader(cumulativeFile));
        String line = cumulativeReader.readLine();
        // Matches a PL/pgSQL declaration such as "  latest_version int := 42; -- note".
        String matchPattern = "\\s*latest_version\\s+int\\s+:=\\s+\\d+\\s*;.*";

        while (line != null)
        {
            if (line.matches(matchPattern))
            {
                String[] parts = line.split(":=");
                // For that line, split leaves " 42; -- note" after :=, the substring up to ; is "
                // 42", and trim plus parseInt give 42. Only the first matching line is used.
                latestVersion = Integer.parseInt((parts[1].substring(0,parts[1].indexOf(';'))).trim());
                break;
            }
            line = cumulativeReader.readLine();
        }
        cumulativeReader.close();

        int schemaVersion = getSchemaVersion();

        // Any difference returns the script's version, including the case where the schema is
        // newer than the script.
        if (latestVersion == schemaVersion)
        {
            log ("Current schema version is "+schemaVersion + " latest version is "+latestVersion+". No update needed.");
            return -1;
        }
        return latestVersion;
    }

    private static int getSchemaVersion() throws IOException, InterruptedException
    {
        List<String> sql = Arrays.asList("select version from db_version");
        List<String> dbResponse = getOsCmdOutput(buildPsqlCmd("-tA -c", sql));
        // An empty answer is taken to mean db_version is missing; dbmigrate0 then runs quietly and
        // the query is retried once.
        if (dbResponse.isEmpty())
        {   //this means the db_version table does not exist.  This might have been a pre-existing db that hasn't
            // been migrated to the new version control system
            log("No schema version returned from database", true);
            log("Running database function migrate0()");
            // This runSql call overwrites returnValue with the migration's psql status.
            runSql("select dbmigrate0()", true);
            log("migrate0() completed");
            // now check the version again ...
            dbResponse = getOsCmdOutput(buildPsqlCmd("-tA -c", sql));
        }
        // Only the first line counts; if the retry also returns nothing, get(0) throws, and
        // initPgWikid catches that.
        int schemaVersion = Integer.parseInt(dbResponse.get(0).trim());
        return schemaVersion;
    }


    private static void initSetup() throws IOException, InterruptedException {
        log("Beginning postgresql setup", true);
        // promptVersion asks at the console only when more than one install is found.
        int selectedVersion = promptVersion();
        mod.setBaseVersion(selectedVersion);

        log("Postgres version " + versionMap.get(selectedVersion) + " selected");

        // The old file is loaded first so that the previously configured version can be stopped
        // before the new one is set up.
        if (postgresConfigFile.exists())
        {
            postgresProperties.load(new FileReader(postgresConfigFile));
        }

        String currentVersion = postgresProperties.getProperty("postgres.version");
        log("Current configured postgres version is " + (currentVersion == null ? "not configured" : currentVersion));
        if (currentVersion != null)
        {
            startStopPostgres(Integer.parseInt(currentVersion), PG_OP.STOP);
        }
        // Writes the version, service, home and port of the selected install before the service
        // drop-in and init use them.
        setProperties(selectedVersion);
        log("Configuration written: " + postgresProperties);
        log("Initializing postgres");

        // The drop-in is written here and again at the end of configPostgres.
        setServiceConfig();

        // initPg prepares the data directory; initPgWikid then edits the config, restarts postgres
        // and creates or checks the database. Codes 3 and 2 tell which stage failed.
        boolean pgSuccess = initPg(selectedVersion);

        if (pgSuccess)
        {
            log("initSetup::Initializing WiKID database");
            boolean pgWikidSuccess = initPgWikid(selectedVersion);
            if (pgWikidSuccess)
            {
                log("WiKID database initialization completed.");
            }
            else
            {
                throw new PostgresqlSetupException("Initialization of WiKID database failed.  Check logs at "+pgLog.getAbsolutePath()+" for details.", 2);
            }
        }
        else
        {
            throw new PostgresqlSetupException("Initialization of PostgreSQL version "+ versionMap.get(selectedVersion) + " failed.  " +
                    "Check /opt/WiKID/log/wikidpg.log and postgres logs.", 3);
        }
    }

    private static void setupLog() throws IOException
    {
        if (!pgLog.exists())
        {
            // Parent directories are created first; if createNewFile returns false, for instance
            // because the file appeared in between, setup aborts with code 4.
            Files.createDirectories(pgLog.getParentFile().toPath());
            if (pgLog.createNewFile()) {

            } else
            {
                throw new PostgresqlSetupException("Couldn't create log file " + pgLog.getAbsolutePath(), 4);
            }

        }
        // Append mode keeps the entries from earlier runs.
        logWriter = new FileWriter(pgLog, true);
    }

    private static void configPostgres(int selectedVersion) throws IOException
    {
        File configDir = mod.getConfigDir();

        File pg_hba = new File(configDir, "pg_hba.conf");
        File pg_hba_backup = new File(pg_hba.getAbsolutePath()+".pre_wikid");
        File postgresql = new File(configDir, "postgresql.conf");
        File postgresql_backup = new File(postgresql.getAbsolutePath()+".pre_wikid");

        //move config files to backups ... if they don't exist
        log("Making backup copies of the original postgresql config files");

        // The originals are moved aside only once. Later runs read the .pre_wikid copies and
        // rebuild the live files from them, so the edits are never applied twice.
        if (!pg_hba_backup.exists()) {
            Files.move(pg_hba.toPath(), pg_hba_backup.toPath());
        }
        if (!postgresql_backup.exists()) {
            Files.move(postgresql.toPath(), postgresql_backup.toPath());
        }
        //create new config files with WiKID modifications
        BufferedReader hbaBr = new BufferedReader(new FileReader(pg_hba_backup));
        BufferedWriter hbaBw = new BufferedWriter(new FileWriter(pg_hba));

        String line=hbaBr.readLine();
        while (line != null) {
            if ((line.startsWith("host") && line.contains("127.0.0.1") && (line.contains("ident")||line.contains("peer")||line.contains("scram-sha-256")||line.contains("md5")) && !line.contains("replication"))
                    || (line.startsWith("host") && line.contains("::1/128") && (line.contains("ident")||line.contains("peer")||line.contains("scram-sha-256")||line.contains("md5")) && !line.contains("replication"))
                    || (line.startsWith("local") && line.contains("peer") && !line.contains("replication"))
            )

            {
                line = line.replace("ident", "trust");
                line = line.replace("peer", "trust");
                line = line.replace("scram-sha-256", "trust");
                line = line.replace("md5", "trust");
                hbaBw.write(line + "\n");

            } else
            {
                hbaBw.write(line + "\n");
            }
            line = hbaBr.readLine();
        }
        hbaBr.close();
        hbaBw.flush();
        hbaBw.close();

        log(pg_hba.getAbsolutePath() + " updated for WiKID");

        BufferedReader pgBr = new BufferedReader(new FileReader(postgresql_backup));
        BufferedWriter pgBw = new BufferedWriter(new FileWriter(postgresql));
        line=pgBr.readLine();
        while (line != null)
        {
            // Only an uncommented line that starts with max_connections and contains 100 changes;
            // every 100 in it becomes 200, so "max_connections = 100" becomes "max_connections =
            // 200".
            if (line.startsWith("max_connections") && line.contains("100"))
            {
                pgBw.write(line.replace("100", "200")+"\n");
            }
            else if (line.startsWith("port"))
            {
                pgBw.write("port = "+postgresPort+"\n");
            }
            else
            {
                pgBw.write(line+"\n");
            }

            line=pgBr.readLine();

        }
        pgBr.close();
        pgBw.flush();
        pgBw.close();

        log(postgresql.getAbsolutePath() + " updated for WiKID");

//recreate the .pgsql_profile file defining PGDATA
        File pgsqlProfile = new File(mod.getPgHome(), ".pgsql_profile");


        File pgsqlProfile_backup = new File(mod.getPgHome(), ".pgsql_profile.pre_wikid");
		// The original profile is saved once; after that the live file is removed so that
		// writeProfile, which writes only through createNewFile, can recreate it.
		if (pgsqlProfile.exists() && !pgsqlProfile_backup.exists()) {
			Files.move(pgsqlProfile.toPath(), pgsqlProfile_backup.toPath());
		}
		if (pgsqlProfile.exists())
		{
			if (pgsqlProfile.delete())
			{
				writeProfile(selectedVersion, pgsqlProfile);
			}
			else {
				log("Could not delete " + pgsqlProfile.getAbsolutePath() + " in preparation to define PGDATA for the 'postgres' user.  \n" +
								"When operating as user 'postgres' you may encounter errors.", true);
			}
		}
		else
		{
			writeProfile(selectedVersion, pgsqlProfile);
		}
        // Runs the systemd step again so the drop-in carries the same port and data directory as
        // the files just written.
        setServiceConfig();
	}

    /** This method will delete any previous config file if present and create the systemd service
     * override file.
     *
     */
    private static void setServiceConfig() {
        log("Configuring systemd postgres service");
        try {
        // mkdir creates only the last directory, so its parent must already exist; a failure here
        // aborts setup.
        if (!systemdSvcDir.exists())
            {
                if (!systemdSvcDir.mkdir())
                {
                    log("Could not create service config directory "+systemdSvcDir.getAbsolutePath());
                    throw new RuntimeException("Could not create service config directory "+systemdSvcDir.getAbsolutePath());
                }
            }
            File postgresConf = new File(systemdSvcDir, "wikid_postgresql.conf");
            // The drop-in is deleted and rewritten, so each run replaces its PGPORT and PGDATA
            // lines.
            if (postgresConf.exists()) {
                if (!postgresConf.delete())
                {
                    log("Could not remove previous service configuration file "+postgresConf.getAbsolutePath());
                    throw new RuntimeException("Could not remove previous service configuration file "+postgresConf.getAbsolutePath());
                }
            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(postgresConf));
            // Produces a Service section with two Environment lines, for example PGPORT=5434 on a
            // replica host plus the module's data directory; the daemon-reload in
            // startStopPostgres makes systemd read it.
            bw.write("[Service]\nEnvironment=PGPORT="+postgresPort+"\n");
            bw.write("Environment=PGDATA="+mod.getPgData()+"\n");
            bw.flush();
            bw.close();
            // The older full service file is removed only when it contains an .include line; any
            // error while reading it is logged and doesn't stop setup.
            if (legacySystemdSvcFile.exists()) {
                try {
                    String lines = new String(java.nio.file.Files.readAllBytes(Paths.get(legacySystemdSvcFile.getPath())));
                    if (lines.contains(".include")) {
                        log("Found legacy systemd script ... removing.", true);
                        legacySystemdSvcFile.delete();
                    }
                }
                catch (Exception ex)
                {
                    log("Exception trying to check legacy systemd file: "+ex.getLocalizedMessage());
                }
            }
        }
        catch (IOException e)
        {	log("Exception configuring systemd postgres service:"+e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
        log("Systemd postgres configuration complete");
    }

    private static void writeProfile(int selectedVersion, File pgsqlProfile) throws IOException
    {
        // Writes only when the file was newly created, which is why configPostgres deletes it
        // first.
        if (pgsqlProfile.createNewFile())
        {
            BufferedWriter profileBw = new BufferedWriter(new FileWriter(pgsqlProfile));
            profileBw.write("PGDATA="+mod.getPgData()+"\n");
            profileBw.write("export PGDATA");
            profileBw.flush();
            profileBw.close();

            log(pgsqlProfile.getAbsolutePath() + " updated for WiKID");

        }
        else
        {
            log("Could not create " + pgsqlProfile.getAbsolutePath() + " to define PGDATA for the 'postgres' user.  \n" +
                    "When operating as user 'postgres' you may encounter errors.", true);
        }
    }

    private static boolean initPgWikid(int selectedVersion) throws IOException, InterruptedException
    {
        log("Modifying postgres configuration for WiKID");
        // The config files are rewritten before the restart so that the new port and
        // authentication rules take effect.
        configPostgres(selectedVersion);

        if (isPgStarted()) {
            startStopPostgres(selectedVersion, PG_OP.STOP);
        }
        startStopPostgres(selectedVersion, PG_OP.START);

        // give postgres time to come up
        Thread.sleep(3000);

        // checkPgRunning requires both an active service and a LISTEN socket on the configured
        // port.
        boolean postgresStarted = checkPgRunning(selectedVersion);
        if (!postgresStarted)
        {
            log("Postgres failed to start.  Check system logs for errors",  true);
            return false;
        }
        log("initPgWikid::Initializing WiKID database");
        // An existing database is kept; its version is logged, and reading it may run the
        // migration function.
        if (isWikidDbExist())
        {
            log("WiKID database exists. Schema version: "+getSchemaVersion(), true);
            return true;
        }

        log("Creating wikid db ...");
        File createDbFile = new File("/opt/WiKID/conf/database/create-wikid-db.sql");
        // This step connects to the postgres database because the application database doesn't
        // exist yet; the later steps use the default wikid database.
        List<String> dbCmd = buildPsqlCmd("127.0.0.1", String.valueOf(postgresPort), "postgres", "-f " + createDbFile.getAbsolutePath(), null);
        // The exit statuses of these scripts aren't checked; their output goes to the log, and
        // success is judged by the schema version at the end.
        logOutput (getOsCmdOutput(dbCmd));

        log("Creating wikid users ...");
        File createUsersFile = new File("/opt/WiKID/conf/database/db-users.sql");
        dbCmd = (buildPsqlCmd("-f "+createUsersFile.getAbsolutePath()));
        logOutput (getOsCmdOutput(dbCmd));

        log("Creating wikid schema ...");
        File createSchemaFile = new File("/opt/WiKID/conf/database/wikid-schema.sql");
        // The schema script runs as wikidadmin, the user created by the previous script.
        dbCmd = (buildPsqlCmd("wikidadmin", "-f "+createSchemaFile.getAbsolutePath()));
        logOutput (getOsCmdOutput(dbCmd));

        log("Inserting wikid data ...");
        File createDataFile = new File("/opt/WiKID/conf/database/db-data.sql");
        dbCmd = (buildPsqlCmd("-f "+createDataFile.getAbsolutePath()));
        logOutput (getOsCmdOutput(dbCmd));

        applyUpdates();
        try
        {
            // A failed query and a non-numeric answer both count as failure, through the
            // exceptions caught below.
            int schemaVersion = getSchemaVersion();
            if (schemaVersion >= 0)
            {
                log("WiKID database created and updated to version " + schemaVersion, true);
                return true;
            }
            else
            {
                log("Database schema version is invalid: " + schemaVersion, true);
                return false;
            }
        }
        catch (PostgresqlSetupException | IndexOutOfBoundsException | NumberFormatException pe)
        {
            log("No valid database version after initial setup.", true);
            return false;
        }
    }

    /** Uses the port in the postgres.properties file to check if postgres is running. Does not work with
     * remote instance on any port.
     */
    public static boolean isPgStarted() throws IOException, InterruptedException
	{
		// Throws NumberFormatException when postgres.version is missing, because parseInt then
		// gets null.
		return checkPgRunning(Integer.parseInt(postgresProperties.getProperty("postgres.version")));
	}

    /**
     * Waits up to five one-second sleeps for postgres to report running.
     */
    static boolean waitForStart() throws IOException, InterruptedException
    {
        // Stops early once postgres is running; if it stays down throughout, that is five
        // one-second sleeps plus a final check.
        for (int secs=0; (!isPgStarted() && (secs < 5)); secs++)
        {
            sleep();
        }
        return isPgStarted();
    }

	private static boolean isWikidDbExist() throws IOException, InterruptedException
	{
        String psql = getPsqlCmd();
        // psql -lqt lists databases as pipe-separated rows; cut keeps the name column and grep -w
        // looks for wikid as a whole word, so any output at all means it exists. The port is
        // postgresPort, not the one in the properties file.
        List<String> dbCmd = Arrays.asList("/bin/bash", "-c", psql + " -U postgres -h 127.0.0.1 -p " + postgresPort + " -lqt | cut -d \\| -f 1 | grep -w wikid");
		List<String> dbList = getOsCmdOutput(dbCmd);
		if (dbList.isEmpty())
		{
			return false;
		}
		return true;
	}

    static String getPsqlCmd()
    {
        return mod.getPsql();
    }


    private static void applyUpdates() throws IOException, InterruptedException
    {
        log("Applying cumulative updates");
        logOutput(getOsCmdOutput(buildPsqlCmd("-f "+cumulativeFile.getAbsolutePath())));
    }

    static int startStopPostgres(int selectedVersion, PG_OP action) throws IOException, InterruptedException
	{
		String operation = "status";
		// versionMap is only needed for the version labels in the log messages.
		if (versionMap.isEmpty())
		{
			getPgVersions();
		}

		if (action == PG_OP.START) {
			operation = "start";
			log("Starting postgresql server " + versionMap.get(selectedVersion));
		}
		else if (action == PG_OP.STOP) {
			operation = "stop";
			log("Stopping postgresql server "+versionMap.get(selectedVersion));
		}

		// Unmasks the unit, runs daemon-reload so a rewritten drop-in is read, then runs start,
		// stop or status; the return value is the last systemctl call's exit code.
		List<String> cmd = Arrays.asList("systemctl", "unmask", mod.getSystemdService());
		runOsProcess(cmd);
		cmd = Arrays.asList("systemctl", operation, mod.getSystemdService());
        runOsProcess(Arrays.asList("systemctl", "daemon-reload"));
		return runOsProcess(cmd);
	}

	static void logOutput(List<String> osCmdOutput) {
		for (String s : osCmdOutput) {
			log(s);
		}
	}

    private static boolean checkPgRunning(int selectedVersion) throws IOException, InterruptedException
    {
		if (DEBUG)
		{
			log ("Checking for running postgres version "+selectedVersion, true);
		}
        // The first line of the is-active output must read active.
        List<String> output = getOsCmdOutput(Arrays.asList("/bin/systemctl", "is-active", mod.getSystemdService()));
        boolean serviceActive = output.get(0).trim().equalsIgnoreCase("active");

        // The port comes from the properties file as text and is matched anywhere in the netstat
        // line.
        output = getOsCmdOutput(Arrays.asList("/bin/bash", "-c", "/usr/bin/netstat -ant | grep " + postgresProperties.getProperty("postgres.port")));
		for (String l : output)
        {
            if (l.toUpperCase().contains("LISTEN") && serviceActive)
			{
				if (DEBUG)
				{
					log("checkPgRunning::returning true");
				}
				return true;
			}
		}
		if (DEBUG)
		{
			log("checkPgRunning::returning false");
		}
        return false;
    }

	private static boolean initPg(int selectedVersion) throws IOException, InterruptedException
	{
        // If the module reports the data directory as already initialized, nothing is run.
        if (pgAlreadyInited(selectedVersion))
		{
			log("Postgres data directory is already initialized", true);
			return true;
		}
		List<String> initCommand = new ArrayList<>();


			log ("Initializing PostgreSQL selected version "+selectedVersion, true);
			int result;
			// When the module says no init is needed, the OS has already done it, and this counts
			// as success.
			if (mod.isNeedInit())
			{
				// Version 0 is the base package: postgresql-setup initdb if that file is
				// executable, otherwise service postgresql initdb, otherwise failure.
				if (selectedVersion == 0) {
					File setupFile = new File("/usr/bin/postgresql-setup");
					File serviceFile = new File("/sbin/service");

					if (setupFile.exists() && setupFile.canExecute()) {
						initCommand.add(setupFile.getAbsolutePath());
						initCommand.add("initdb");
					} else {
						if (serviceFile.exists()) {
							initCommand.add(serviceFile.getAbsolutePath());
							initCommand.add("postgresql");
							initCommand.add("initdb");

						} else {
							log("Could not initialize postgres db", true);
							return false;
						}
					}
				} else {
					// For version 14 this builds /usr/pgsql-14/bin/postgresql-14-setup initdb.
					initCommand.add("/usr/pgsql-" + selectedVersion + "/bin/postgresql-" + selectedVersion + "-setup");

                    initCommand.add("initdb");
                }
				log("Initializing postgres db with command: " + initCommand);

                // The unit is unmasked before init, as startStopPostgres does before each
                // systemctl action.
                List<String> cmd = Arrays.asList("systemctl", "unmask", mod.getSystemdService());
                runOsProcess(cmd);
				result = runOsProcess(initCommand);
			}
			else
			{
				//skip init (it's already been done at the OS level).
				result = 0;
			}
			// Success follows the init command's exit status.
			if (result == 0)
			{
				log("Postgres db is initialized");
				return true;
			}
			else
			{
				return false;
			}

	}

    private static boolean pgAlreadyInited(int selectedVersion)
    {
        // The version argument is ignored; the module alone decides.
        return mod.isAlreayInited();
    }

    private static void setProperties(int selectedVersion) throws IOException {
        // An existing file is merged and only its missing keys get defaults; a new file starts
        // empty and receives every default. If createNewFile returns false, no defaults are added.
        if (postgresConfigFile.exists())
        {
            postgresProperties.load(new FileReader(postgresConfigFile));
            defaultMissingProps();
        }
        else
        {
            Files.createDirectories(postgresConfigFile.getParentFile().toPath());

            if (postgresConfigFile.createNewFile())
            {
                postgresProperties.load(new FileReader(postgresConfigFile));
                addDefaults();
            }
        }

        // Version 0 uses /var/lib/pgsql; otherwise the module's base directory gets the version
        // appended, so a base B and version 14 give B/14.
        String pgHome = selectedVersion == 0?"/var/lib/pgsql":mod.pgBaseDir+"/"+selectedVersion;    // default value for /var/lib/pgsql ... may be overridden
        // These four keys are overwritten whatever the file held.
        postgresProperties.put("postgres.service", mod.getSystemdService());
        postgresProperties.put("postgres.home", pgHome);
        postgresProperties.put("postgres.version",Integer.toString(selectedVersion));
        postgresProperties.put("postgres.port", String.valueOf(postgresPort));
        storeProperties();
    }

    private static void addDefaults()
    {
        // Sets every default and replaces any existing value; used only for a freshly created
        // file.
        Properties defaultProps = getDefaultProps();

        Enumeration<String> enumVal = (Enumeration<String>) defaultProps.propertyNames();

		while (enumVal.hasMoreElements())
		{
			String key = enumVal.nextElement().trim();
			postgresProperties.setProperty(key, defaultProps.getProperty(key));
		}
	}

    static void storeProperties() throws IOException
    {
        // store replaces the whole file, so only keys held in postgresProperties are kept.
        String comments = "If you edit this file to point to a remote PostgreSQL server set postgres.remote to true ";
        try (FileWriter writer = new FileWriter(postgresConfigFile))
        {
            postgresProperties.store(writer, comments);
        }
    }

    private static void defaultMissingProps() {
		Properties defaultProps = getDefaultProps();
        Enumeration<String> enumVal = (Enumeration<String>)defaultProps.propertyNames();
		while (enumVal.hasMoreElements())
		{
			String key = enumVal.nextElement().trim();
            // Only keys missing from the file get a value.
            if (postgresProperties.getProperty(key) == null)
            {
                if (key.equals("postgres.remote")) { //infer value
                   boolean remote = !(postgresProperties.getProperty("postgres.server", "127.0.0.1").equals("127.0.0.1") || postgresProperties.getProperty("postgres.server", "127.0.0.1").equals("localhost"));
                    postgresProperties.setProperty(key, Boolean.toString(remote));
				}
				else
                {
                    postgresProperties.setProperty(key, defaultProps.getProperty(key));
                }
			}
		}
	}


    private static Properties getDefaultProps()
    {
        Properties defaultProps = new Properties();
        defaultProps.put("postgres.driver", "org.postgresql.Driver");
        defaultProps.put("postgres.protocol", "jdbc:postgresql");
        defaultProps.put("postgres.server", "127.0.0.1");
        // Reads postgresPort at call time, so determineRole must already have run.
        defaultProps.put("postgres.port", String.valueOf(postgresPort));
        defaultProps.put("postgres.database", "wikid");
        defaultProps.put("postgres.user", "wikidadmin");
        defaultProps.put("postgres.password", "password");
        defaultProps.put("postgres.remote", "false");
        defaultProps.put("wikid.create", "true");
        defaultProps.put("wikid.update", "true");

        return defaultProps;
    }

    public static boolean isConfigured() throws IOException
    {
        if (postgresConfigFile.exists())
        {
            postgresProperties.load(new FileReader(postgresConfigFile));
            // A file without postgres.service counts as not configured, which sends main to its
            // unconfigured branch.
            if (postgresProperties.getProperty("postgres.service") == null)
            {
                return false;
            }

            // Also sets the module's version as a side effect; a missing version means the base
            // package, 0.
            mod.setBaseVersion(Integer.parseInt(postgresProperties.getProperty("postgres.version", "0")));

            return true;
        }
        else
        {
            return false;
        }
    }

    private static int promptVersion() throws IOException
    {
        if (versionMap.isEmpty())
        {
            getPgVersions();
            if (versionMap.isEmpty())
            {
                // Thrown when no psql was found in any of the places checked.
                throw new PostgresqlSetupException("Could not locate an installation of PostgreSQL.  This is a fatal error.", -1);
            }
        }

        // A single install is chosen without asking.
        if (versionMap.size() == 1)
        {
            return (Integer)(versionMap.keySet().toArray())[0];
        }

        System.out.println("The following PostgreSQL versions were found:");

        // The menu shows positions 0 to n-1, not version keys: with keys 0 and 14, entering 1
        // selects key 14.
        Integer[] keys = versionMap.keySet().toArray(new Integer[0]);
        while (true)
        {
            for (int i = 0; i < keys.length; i++)
            {
                System.out.println("\t" + i +") " + versionMap.get(keys[i]));
            }
            System.out.print("Select the PostgreSQL version for the WiKID "+
            		"server: ");
            // Needs an interactive console, because input is read through System.console().
            String response=System.console().readLine().trim();
            try
            {
                int ver = Integer.parseInt(response);
                if (ver >= 0 && ver <= keys.length - 1)
                {
                    System.out.println("\nVersion "+versionMap.get(keys[ver])+" selected.");
                    System.out.print("Is this correct? (Y/n): ");
                    response = System.console().readLine().trim();
                    // Only y or Y confirms; any other answer, including an empty line, and any
                    // out-of-range or non-numeric choice shows the menu again.
                    if (response.equalsIgnoreCase("y"))
                    {
                        System.out.println();
                        log("User selected option "+keys[ver]);
                        return keys[ver];
                    }
                }
            }
            catch (NumberFormatException e)
            {
                //not a number; prompt again
            }
        }
    }

    private static LinkedHashMap<Integer, String> getPgVersions() throws IOException
    {

        if (versionMap.isEmpty())
        {
            File osInstall = mod.getPsqlFile(0);
            // The presence check uses the module's path for version 0, but the version itself is
            // read from /usr/bin/psql.
            if (osInstall.exists() && mod.type != OS_TYPE.DEB) // DEB does not use base package
            {
                versionMap.put(0, getVersionFromPsql(new File("/usr/bin/psql")));
                if (DEBUG)
                {
                    log("Found psql at: " + osInstall.getAbsolutePath());
                }
            }

            // Versioned installs 10 through 16 are probed.
            for (int v = 10; v <= 16; v++) {
                File psqlFile = mod.getPsqlFile(v);
                if (psqlFile.exists()) {
                    versionMap.put(v, getVersionFromPsql(psqlFile));
                    // When a versioned psql reports the same major version as the base one, entry
                    // 0 is dropped, so that install is listed once, under its version key.
                    if (versionMap.get(v).equals(versionMap.get(0)))
                    {
                        versionMap.remove(0);
                    }
                    if (DEBUG)
                    {
                        log("Found psql at: " + psqlFile.getAbsolutePath());
                    }
                }
            }
        }
        return versionMap;
    }



    private static String getVersionFromPsql(File psqlFile) throws IOException
    {
        // Only the first line of the psql --version output is read.
        Process p = Runtime.getRuntime().exec(new String[] {psqlFile.getAbsolutePath(), "--version"});
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String cmdOutput = br.readLine();
        // the major version follows the last ") " in the output
        String version = cmdOutput.substring(cmdOutput.lastIndexOf(") ")+2).trim();

        // For "psql (PostgreSQL) 15.4" the text after the last ") " is "15.4", and splitting on
        // dots keeps "15".
        String[] parts = version.split("\\.");
        version = parts[0];
        return version;
    }


    static String log(String message)
    {
        return log(message, false);
    }

    /**
     * Builds a psql command against the default "wikid" database as user "postgres".  The supplied
     * commandAndArgs will be appended to the final command.
     * @param commandAndArgs to be added to command tokens
     * @return arg list encoded with the specified command using defaults for host and port.
     */
    private static List<String> buildPsqlCmd(String commandAndArgs)
    {
        return buildPsqlCmd("postgres", commandAndArgs, null);
    }

    /**
     * Builds a psql command against the default "wikid" database as the given user.  The supplied
     * commandAndArgs will be appended to the final command.
     * @param user database user
     * @param commandAndArgs to be added to command tokens
     * @return arg list encoded with the specified command using defaults for host and port.
     */
    private static List<String> buildPsqlCmd(String user, String commandAndArgs)
    {
        return buildPsqlCmd(user, commandAndArgs, null);
    }

    /**
     * Builds a psql command against the default "wikid" database as user "postgres".  The supplied
     * commandAndArgs will be appended to the final command.
     * @param commandAndArgs to be added to command tokens
     * @param appendCmdTokens command and arg lists
     * @return arg list encoded with the specified command using defaults for host and port.
     */
    private static List<String> buildPsqlCmd(String commandAndArgs, List<String> appendCmdTokens)
    {
        return buildPsqlCmd("postgres", "127.0.0.1", String.valueOf(postgresPort), "wikid", commandAndArgs, appendCmdTokens);
    }

    /**
     * Builds a psql command against the default "wikid" database as the given user.  The supplied
     * commandAndArgs will be appended to the final command.
     * @param user database user
     * @param commandAndArgs to be added to command tokens
     * @param appendCmdTokens command and arg lists
     * @return arg list encoded with the specified command using defaults for host and port.
     */
    private static List<String> buildPsqlCmd(String user, String commandAndArgs, List<String> appendCmdTokens)
    {
        return buildPsqlCmd(user, "127.0.0.1", String.valueOf(postgresPort), "wikid", commandAndArgs, appendCmdTokens);
    }


    private static List<String> buildPsqlCmd(String host, String port, String database, String commandAndArgs, List<String> appendCmdTokens)
    {
        // Used by initPgWikid to connect to the postgres database before the application database
        // exists.
        return buildPsqlCmd ("postgres", host, port, database, commandAndArgs, appendCmdTokens);
    }
    private static List<String> buildPsqlCmd(String user, String host, String port, String database, String commandAndArgs, List<String> appendCmdTokens)
    {
        Integer.parseInt(postgresProperties.getProperty("postgres.version"));    // fails if postgres.version is missing or not a number
        String psqlBinary = mod.getPsql();

        String psqlCmd = psqlBinary + " -U "+user+" -h "+host+" -p "+port+" -d "+database;

		// Everything here is split on whitespace, so the psql path and each piece of
		// commandAndArgs must not contain spaces; appendCmdTokens are added as given.
		List<String> returnList = new ArrayList<>(Arrays.asList(psqlCmd.split("\\s+")));

        if (commandAndArgs != null)
        {
            returnList.addAll(Arrays.asList(commandAndArgs.split("\\s+")));
        }
        if (appendCmdTokens != null)
        {
            returnList.addAll(appendCmdTokens);
        }

        if (DEBUG)
        {
        	log("PSQL Command: " + returnList);
		}
        return returnList;
    }

    static String log(String message, boolean consoleOutput)
    {
        try
        {
            if (consoleOutput)
            {
                System.out.println(message);
            }
            // logWriter is null when setupLog failed; the message then goes to the console only.
            // Each message is flushed immediately so it survives System.exit.
            if (logWriter != null)
            {
                logWriter.write(new Date()+" : "+message+"\n");
                logWriter.flush();
            }
        }
        catch (IOException e)
        {
            System.err.println("Error writing to log:"+pgLog.getAbsolutePath());
            e.printStackTrace(System.err);
        }
        // Returns the message so that callers can log it and use it in one expression.
        return message;
    }

    static int runOsProcess(List<String> commandAndArgs) throws IOException, InterruptedException
    {
        if (DEBUG)
        {
            log("runOsProcess::input: "+ commandAndArgs, true);
        }
        ProcessBuilder pb = new ProcessBuilder(commandAndArgs);
        // PGDATA is passed on only after main has read it from the module.
        if (PGDATA != null)
        {
            pb.environment().put("PGDATA", PGDATA.getAbsolutePath());
        }
		if (DEBUG)
		{
			showCommand(pb.command());
		}
        Process p = pb.start();
        // The output isn't read here; the result is the process's exit code.
        return p.waitFor();
    }

    static List<String> getOsCmdOutput(List<String> commandAndArgs) throws IOException, InterruptedException
    {
        List<String> output = new ArrayList<>();
        ProcessBuilder pb = new ProcessBuilder(commandAndArgs);
        if (PGDATA != null)
        {
            pb.environment().put("PGDATA", PGDATA.getAbsolutePath());
        }
		if (DEBUG)
		{
			showCommand(pb.command());
		}
        // Only stdout is collected; stderr is discarded.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = r.readLine();
        // Standard output is read to the end before waiting, so the process can finish writing.
        while (line != null)
        {
            output.add(line);
            line = r.readLine();
        }
        p.waitFor();
        // This is the same static returnValue that main passes to System.exit, so runsql exits
        // with psql's status.
        returnValue = p.exitValue();

        return output;
    }

    private static void showCommand(List<String> command)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : command)
        {
            // Arguments with spaces are quoted so that the echoed line reads like a shell command,
            // for example bash -c "psql ... | grep -w wikid".
            if (s.contains(" "))
            {
                sb.append(" \"").append(s).append("\" ");
            }
            else
            {
                sb.append(s + " ");
            }
        }
        log(sb.toString().trim(),true);
    }

    public static void sleep()
	{
		try
		{
			Thread.sleep(SLEEP_DURATION_MS);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so that callers can still see it; the sleep is simply
			// cut short.
			Thread.currentThread().interrupt();
			System.out.println("Failed to sleep for "+SLEEP_DURATION_MS+" ms");
		}
	}

    /**
     * Carries the exit status that main passes to System.exit. Codes used here: 1 not configured
     * or not accessible, 2 and 3 setup failures, 4 log file, 5 replication failures, 10 and 11
     * incomplete configuration, 200 and 201 OS detection, and -1 no PostgreSQL found.
     */
    static class PostgresqlSetupException extends RuntimeException
    {
        /**
         * The exit status carried to main; setReturnValue can change it after construction.
         */
        private int returnValue;
        public PostgresqlSetupException(Throwable cause, int returnValue)
        {
            super(cause);
            this.returnValue = returnValue;
        }

        public PostgresqlSetupException(String message, int returnValue)
        {
            super(message);
            this.returnValue = returnValue;
        }

        public PostgresqlSetupException(String message, Throwable cause, int returnValue)
        {
            super(message, cause);
            this.returnValue = returnValue;
        }

        public int getReturnValue()
        {
            return returnValue;
        }

        public void setReturnValue(int returnValue)
        {
            this.returnValue = returnValue;
        }
    }
}
