-- Tables read by com.renmeno.sso.server.EIMTokenManager when com.renmeno.sso.server.need.eim=yes (MariaDB / MySQL).
-- syskeeper_eim_ssoid: one row per person: unique id, role and common id shared by all services.
-- syskeeper_eim_userid: the person's account on each service (c_server = service name): id, password, extra data.

CREATE TABLE IF NOT EXISTS syskeeper_eim_ssoid (
  c_uni_id  VARCHAR(100) NOT NULL PRIMARY KEY,
  c_role    VARCHAR(256),
  c_common  VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS syskeeper_eim_userid (
  c_server  VARCHAR(100) NOT NULL,
  c_id      VARCHAR(100) NOT NULL,
  c_pass    VARCHAR(256),
  c_uni_id  VARCHAR(100) NOT NULL,
  c_etc     TEXT,
  PRIMARY KEY (c_server, c_id)
);
