-- Run as wikidadmin against wikid.
CREATE TABLE db_version (version integer NOT NULL);

-- Brings a database from before version control under it: getSchemaVersion calls this when
-- db_version returns no row.
CREATE OR REPLACE FUNCTION dbmigrate0() RETURNS void AS $$
BEGIN
    CREATE TABLE IF NOT EXISTS db_version (version integer NOT NULL);
    IF NOT EXISTS (SELECT 1 FROM db_version) THEN
        INSERT INTO db_version (version) VALUES (0);
    END IF;
END;
$$ LANGUAGE plpgsql;
