-- Tables read by com.renmeno.sso.authentication.JDBCLoginModule (MariaDB / MySQL).
-- password: Hex.encode(SSOUtil.generateHashCode(moduleStarter, plain password)), compared exactly.
-- status: 0 active, 1 disabled, 2 delegation; only 0 may log in.
-- login_limit: failures allowed for an identity provider (the DBCP mode's identityProviderName).

CREATE TABLE IF NOT EXISTS syskeeper_sso_user (
  identity                VARCHAR(100) NOT NULL PRIMARY KEY,
  password                VARCHAR(256)
);

CREATE TABLE IF NOT EXISTS syskeeper_sso_user_status (
  identity                VARCHAR(100) NOT NULL PRIMARY KEY,
  status                  INT          NOT NULL DEFAULT 0,
  login_fail_count        INT          NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS syskeeper_sso_policy_auth (
  identity_provider_name  VARCHAR(100) NOT NULL PRIMARY KEY,
  login_limit             INT          NOT NULL DEFAULT 3
);
