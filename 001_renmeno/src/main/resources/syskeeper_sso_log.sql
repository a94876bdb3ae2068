-- The SSO audit / administration / authorization / system log, written by the log4j JDBCAppender of
-- tmaxeamserver.conf and read by com.renmeno.sso.statistics.SSOLogProcessor (MariaDB / MySQL).
-- content holds the SSO*Log text: name[value] fields such as action[LOGIN] id[...] service_agent[...].

CREATE TABLE IF NOT EXISTS syskeeper_sso_log (
  sequence_number INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,
  log_date        DATETIME(3)  NOT NULL,
  priority        VARCHAR(8)   NOT NULL,
  content         TEXT
);
