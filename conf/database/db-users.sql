-- Run as postgres against wikid. The role is postgres.properties' default postgres.user.
CREATE ROLE wikidadmin LOGIN PASSWORD 'password';
-- PostgreSQL 15 no longer lets every role create tables in public.
GRANT CREATE ON SCHEMA public TO wikidadmin;
