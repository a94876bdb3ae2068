-- syskeeper_sso_log.sql in PostgreSQL's form (no DATETIME or AUTO_INCREMENT there): the same columns, written
-- by the log4j JDBCAppender of tmaxeamserver.conf and read by com.renmeno.sso.statistics.SSOLogProcessor.

CREATE TABLE IF NOT EXISTS syskeeper_sso_log (
  sequence_number SERIAL       PRIMARY KEY,
  log_date        TIMESTAMP(3) NOT NULL,
  priority        VARCHAR(8)   NOT NULL,
  content         TEXT
);
