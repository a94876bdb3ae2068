-- Tables written by com.renmeno.eam.JDBCLogger and read by the LogAnalyzers (MariaDB / MySQL).
-- Widths are the ones JDBCLogger cuts its values to; f_oper, f_level and f_suc are bytes (f_suc 1/0).

CREATE TABLE IF NOT EXISTS syskeeper_eam_session (
  f_sid      VARCHAR(256),
  f_session  VARCHAR(128),
  f_oper     TINYINT,
  f_time     DATETIME(3),
  f_service  VARCHAR(128),
  f_id       VARCHAR(128),
  f_idtype   VARCHAR(8),
  f_client   VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS syskeeper_eam_log (
  f_service  VARCHAR(256),
  f_level    TINYINT,
  f_code     INT,
  f_oper     TINYINT,
  f_time     DATETIME(3),
  f_suc      TINYINT,
  f_desc     VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS syskeeper_eam_accesslog (
  f_service  VARCHAR(256),
  f_time     DATETIME(3),
  f_suc      TINYINT,
  f_identity VARCHAR(32),
  f_clientip VARCHAR(16),
  f_resource VARCHAR(256),
  f_count    INT
);
