-- Tables of the 003 RBAC library (com.renmeno.sso.rbac, TmaxRBAC / NC4I), MariaDB / MySQL.
-- Times are 'yyyyMMddHHmmss' strings ('00000000000000' = not set), flags 'T' / 'F'.
-- Re-runnable: tables are created when missing and the default user props inserted once.

CREATE TABLE IF NOT EXISTS tmaxsso_user (
  login_id        VARCHAR(30)  NOT NULL PRIMARY KEY,
  login_passwd    VARCHAR(64),
  user_name       VARCHAR(50)  NOT NULL,
  user_desc       VARCHAR(200),
  main_org_code   VARCHAR(30),
  main_org_name   VARCHAR(100),
  org_code        VARCHAR(30),
  org_name        VARCHAR(100),
  p_org_code      VARCHAR(30),
  p_org_name      VARCHAR(100),
  duty_code       VARCHAR(30),
  duty_name       VARCHAR(100),
  status          VARCHAR(2),
  create_time     VARCHAR(14)  DEFAULT '00000000000000',
  login_time      VARCHAR(14)  DEFAULT '00000000000000',
  logout_time     VARCHAR(14)  DEFAULT '00000000000000',
  suspend_time    VARCHAR(14)  DEFAULT '00000000000000',
  login_fail_cnt  INT          DEFAULT 0,
  passwd_set_time VARCHAR(14)  DEFAULT '00000000000000',
  access_ip       VARCHAR(200),
  login_count     INT          DEFAULT 0,
  update_time     VARCHAR(14)  DEFAULT '00000000000000',
  wartimeflag     VARCHAR(1)   DEFAULT '0'
);

-- One row per column of tmaxsso_user shown to the admin; addUserProp / deleteUserProp add and drop columns.
-- prop_type: ST string, IN number, TM time, FL flag, LV value list of the display group disp_grp_code.
CREATE TABLE IF NOT EXISTS tmaxsso_user_prop (
  column_name     VARCHAR(30)  NOT NULL PRIMARY KEY,
  prop_name       VARCHAR(100) NOT NULL,
  prop_desc       VARCHAR(200),
  prop_type       VARCHAR(2)   NOT NULL,
  length          INT          NOT NULL,
  seqno           INT          NOT NULL,
  not_null_flag   VARCHAR(1)   DEFAULT 'F',
  display_flag    VARCHAR(1)   DEFAULT 'F',
  system_flag     VARCHAR(1)   DEFAULT 'F',
  readonly_flag   VARCHAR(1)   DEFAULT 'F',
  disp_grp_code   VARCHAR(30)
);

INSERT IGNORE INTO tmaxsso_user_prop (column_name, prop_name, prop_desc, prop_type, length, seqno, not_null_flag, display_flag, system_flag, readonly_flag, disp_grp_code) VALUES
  ('login_id',        'Login ID',            '', 'ST',  30,  1, 'T', 'T', 'T', 'T', ''),
  ('user_name',       'User name',           '', 'ST',  50,  2, 'T', 'T', 'T', 'F', ''),
  ('user_desc',       'Description',         '', 'ST', 200,  3, 'F', 'F', 'T', 'F', ''),
  ('main_org_code',   'Main org code',       '', 'ST',  30,  4, 'F', 'F', 'T', 'F', ''),
  ('main_org_name',   'Main org name',       '', 'ST', 100,  5, 'F', 'T', 'T', 'F', ''),
  ('org_code',        'Org code',            '', 'ST',  30,  6, 'F', 'F', 'T', 'F', ''),
  ('org_name',        'Org name',            '', 'ST', 100,  7, 'F', 'T', 'T', 'F', ''),
  ('p_org_code',      'Parent org code',     '', 'ST',  30,  8, 'F', 'F', 'T', 'F', ''),
  ('p_org_name',      'Parent org name',     '', 'ST', 100,  9, 'F', 'F', 'T', 'F', ''),
  ('duty_code',       'Duty code',           '', 'ST',  30, 10, 'F', 'F', 'T', 'F', ''),
  ('duty_name',       'Duty name',           '', 'ST', 100, 11, 'F', 'T', 'T', 'F', ''),
  ('status',          'Status',              '', 'ST',   2, 12, 'F', 'T', 'T', 'F', ''),
  ('create_time',     'Created',             '', 'TM',  14, 13, 'F', 'F', 'T', 'T', ''),
  ('login_time',      'Last login',          '', 'TM',  14, 14, 'F', 'F', 'T', 'T', ''),
  ('logout_time',     'Last logout',         '', 'TM',  14, 15, 'F', 'F', 'T', 'T', ''),
  ('suspend_time',    'Suspended after',     '', 'TM',  14, 16, 'F', 'F', 'T', 'T', ''),
  ('login_fail_cnt',  'Password failures',   '', 'IN',  10, 17, 'F', 'F', 'T', 'T', ''),
  ('passwd_set_time', 'Password valid until','', 'TM',  14, 18, 'F', 'F', 'T', 'T', ''),
  ('access_ip',       'Allowed IPs',         '', 'ST', 200, 19, 'F', 'F', 'T', 'F', ''),
  ('login_count',     'Open logins',         '', 'IN',  10, 20, 'F', 'F', 'T', 'T', ''),
  ('update_time',     'Updated',             '', 'TM',  14, 21, 'F', 'F', 'T', 'T', '');

CREATE TABLE IF NOT EXISTS tmaxsso_user_role (
  login_id        VARCHAR(30)  NOT NULL,
  role_code       VARCHAR(30)  NOT NULL,
  PRIMARY KEY (login_id, role_code)
);

CREATE TABLE IF NOT EXISTS tmaxsso_role (
  role_code       VARCHAR(30)  NOT NULL PRIMARY KEY,
  role_name       VARCHAR(100) NOT NULL,
  role_desc       VARCHAR(200),
  disp_code       VARCHAR(30)
);

-- acl: A admin, C create, U update, D delete (CommonAPI merges them per resource)
CREATE TABLE IF NOT EXISTS tmaxsso_res_role (
  role_code       VARCHAR(30)  NOT NULL,
  res_code        VARCHAR(30)  NOT NULL,
  p_res_code      VARCHAR(30),
  acl             VARCHAR(10),
  system_flag     VARCHAR(1)   DEFAULT 'F',
  PRIMARY KEY (role_code, res_code)
);

CREATE TABLE IF NOT EXISTS tmaxsso_res (
  res_code        VARCHAR(30)  NOT NULL PRIMARY KEY,
  res_type        VARCHAR(30),
  p_res_code      VARCHAR(30),
  res_name        VARCHAR(200),
  res_desc        VARCHAR(200),
  system_flag     VARCHAR(1)   DEFAULT 'F'
);

CREATE TABLE IF NOT EXISTS tmaxsso_domain (
  domain_code     VARCHAR(30)  NOT NULL PRIMARY KEY,
  domain_name     VARCHAR(100) NOT NULL,
  domain_desc     VARCHAR(200),
  system_flag     VARCHAR(1)   DEFAULT 'F'
);

CREATE TABLE IF NOT EXISTS tmaxsso_domain_role (
  domain_code     VARCHAR(30)  NOT NULL,
  role_code       VARCHAR(30)  NOT NULL,
  PRIMARY KEY (domain_code, role_code)
);

CREATE TABLE IF NOT EXISTS tmaxsso_org (
  org_code        VARCHAR(30)  NOT NULL PRIMARY KEY,
  org_name        VARCHAR(100) NOT NULL,
  org_desc        VARCHAR(200),
  p_org_code      VARCHAR(30),
  domain_code     VARCHAR(30),
  tblmap_code     VARCHAR(30),
  system_flag     VARCHAR(1)   DEFAULT 'F'
);

CREATE TABLE IF NOT EXISTS tmaxsso_org_role (
  org_code        VARCHAR(30)  NOT NULL,
  role_code       VARCHAR(30)  NOT NULL,
  PRIMARY KEY (org_code, role_code)
);

CREATE TABLE IF NOT EXISTS tmaxsso_duty (
  duty_code       VARCHAR(30)  NOT NULL PRIMARY KEY,
  duty_name       VARCHAR(100) NOT NULL,
  duty_desc       VARCHAR(200),
  p_org_code      VARCHAR(30),
  system_flag     VARCHAR(1)   DEFAULT 'F'
);

CREATE TABLE IF NOT EXISTS tmaxsso_duty_role (
  duty_code       VARCHAR(30)  NOT NULL,
  role_code       VARCHAR(30)  NOT NULL,
  PRIMARY KEY (duty_code, role_code)
);

CREATE TABLE IF NOT EXISTS tmaxsso_disp_group (
  disp_grp_code   VARCHAR(30)  NOT NULL PRIMARY KEY,
  disp_grp_name   VARCHAR(100) NOT NULL,
  disp_grp_desc   VARCHAR(200),
  tblmap_code     VARCHAR(30),
  system_flag     VARCHAR(1)   DEFAULT 'F'
);

CREATE TABLE IF NOT EXISTS tmaxsso_disp (
  disp_code       VARCHAR(30)  NOT NULL PRIMARY KEY,
  disp_name       VARCHAR(100) NOT NULL,
  disp_grp_code   VARCHAR(30),
  role_code       VARCHAR(30)
);

-- Table maps (USERTBLMAP, ORGTBLMAP, DUTYTBLMAP, DOMAINTBLMAP, RESTBLMAP): read once by the TmaxRBAC constructor
CREATE TABLE IF NOT EXISTS tmaxsso_tblmap (
  tblmap_code     VARCHAR(30)  NOT NULL PRIMARY KEY,
  tblmap_name     VARCHAR(100) NOT NULL,
  tblmap_desc     VARCHAR(200),
  org_tblname     VARCHAR(100),
  ref_tblname     VARCHAR(100),
  where_cond      VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS tmaxsso_colmap (
  tblmap_code     VARCHAR(30)  NOT NULL,
  org_colname     VARCHAR(100) NOT NULL,
  ref_colname     VARCHAR(100),
  PRIMARY KEY (tblmap_code, org_colname)
);

CREATE TABLE IF NOT EXISTS tmaxsso_tblmap_role (
  tblmap_code     VARCHAR(30)  NOT NULL,
  role_code       VARCHAR(30)  NOT NULL,
  PRIMARY KEY (tblmap_code, role_code)
);

CREATE TABLE IF NOT EXISTS tmaxsso_admin_log (
  log_time        VARCHAR(14)  NOT NULL,
  login_id        VARCHAR(30),
  res_type        VARCHAR(20),
  admin_log_desc  VARCHAR(1000)
);
