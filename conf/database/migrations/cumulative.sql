-- Run as postgres against wikid by setup and update. WikidPg reads latest_version from the
-- DECLARE line below; raise it with each new migration.
DO $$
DECLARE
    latest_version int := 1;
BEGIN
    UPDATE db_version SET version = latest_version;
END
$$;
