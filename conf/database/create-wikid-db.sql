-- Run as postgres against the postgres database.
CREATE DATABASE wikid;
