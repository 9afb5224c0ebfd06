-- Run as postgres against wikid: the starting version, which the cumulative update raises.
INSERT INTO db_version (version) VALUES (0);
