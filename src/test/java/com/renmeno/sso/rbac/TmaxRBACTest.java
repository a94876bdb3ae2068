/*
 * Exercises the RBAC API against a MariaDB test database built from the shipped schema, through
 * one shared TmaxRBAC. That TmaxRBAC is made once from a temporary copy of the sysconf properties
 * pointed at this database. Tests change the static TmaxRBAC.sysconf in place, and the @Before
 * method resets its login, suspension, password-age, multilogin and main-org settings before each
 * test. The schema is loaded only once in setUp, so rows made by one test remain for the next,
 * which is why every test uses its own codes and login ids. Helpers add users, orgs, duties, roles
 * and grants through the API and assert success, while one and col read rows over a root JDBC
 * connection to check what the API stored.
 */
package com.renmeno.sso.rbac;

import static com.renmeno.sso.rbac.ErrorCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renmeno.sso.Db;
import com.renmeno.sso.rbac.object.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** 003's RBAC API (TmaxRBAC / NC4I) over the shipped schema and sysconf file, in database rbac003_test. */
public class TmaxRBACTest {
	/**
	 * Root connection used only for direct reads; the API itself connects as rbac003 with the URL
	 * set in setUp.
	 */
	static final String ROOT = "jdbc:mariadb://127.0.0.1:3306/rbac003_test?user=root";
	/**
	 * Path of the temporary sysconf file; NC4I and the sysconf test read it again.
	 */
	static String confPath;
	static TmaxRBAC rbac;

	@BeforeClass
	public static void setUp() throws Exception {
		Db.account("rbac003_test", "rbac003"); // DBManager.dbConnect refuses an empty password
		// Loaded once for the whole class.
		Db.schema("rbac003_test", "/tmaxsso_schema.sql");
		Properties p = new Properties();
		p.load(TmaxRBACTest.class.getResourceAsStream("/tmaxrbac_sysconf.properties"));
		// Only the connection settings are overridden; the rest stay as shipped, e.g.
		// login_fail_cnt, which sysconfIsReadAndRewritten reads back as 5.
		p.setProperty("jdbcUrl", "jdbc:mysql://127.0.0.1:3306/rbac003_test");
		p.setProperty("dbUser", "rbac003");
		p.setProperty("dbPasswd", "rbac003");
		// TmaxRBAC takes a path, so the properties are written to a temp file that deleteOnExit
		// removes when the JVM ends.
		File f = File.createTempFile("sysconf", ".properties");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		confPath = f.getPath();
		// "admin" is the id the API records against changes, as changesAreWrittenToTheAdminLog
		// checks, and it is the account deleteUser refuses to remove.
		rbac = new TmaxRBAC(confPath, "admin");
	}

	@Before
	public void settings() {
		// With these at zero and multilogin off, the other tests log in without a fail limit,
		// suspension or password expiry, so one test's limits never leak into the next.
		Sysconf sc = TmaxRBAC.sysconf;
		sc.login_fail_cnt = sc.suspend_set_time = sc.passwd_set_time = 0;
		sc.multilogin_flag = false;
		// Empty by default; only the NC4I test sets a main org code.
		sc.main_org_code = "";
	}

	static void sql(String q) throws Exception {
		Db.sql("rbac003_test", q);
	}

	static String one(String q) throws Exception {
		// Returns the first column of the first row, or null when the query yields none; a new
		// connection is opened and closed on each call.
		try (Connection c = DriverManager.getConnection(ROOT); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(q)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static String col(String column, String id) throws Exception {
		// Reads a column as stored, e.g. the hashed login_passwd or login_count, without going
		// through the API's mapping.
		return one("SELECT " + column + " FROM tmaxsso_user WHERE login_id = '" + id + "'");
	}

	/** Adds a user with password "pw" through addUser, the given props set by column name. */
	static void addUser(String id, String... kv) {
		User u = new User();
		u.login_id = id;
		u.login_passwd = "pw";
		u.user_name = "N" + id;
		// Starts from the prop list getUserProps returns, so the user carries every configured
		// column before the values named in kv are set.
		u.aProp = rbac.getUserProps(null, null, 0, 0);
		// kv holds column and value pairs, e.g. ("org_code", "O3") sets the org_code prop to O3.
		// Names that match no prop are ignored.
		for (Object o : u.aProp)
			for (int i = 0; i < kv.length; i += 2) if (((Prop) o).column_name.equals(kv[i])) ((Prop) o).value = kv[i + 1];
		// Zero is the API's success code throughout these tests.
		assertEquals(0, rbac.addUser(u));
	}

	static Prop prop(User u, String column) {
		// Returns null for an unknown column, so the caller fails on the dereference.
		for (Object o : u.aProp) if (((Prop) o).column_name.equals(column)) return (Prop) o;
		return null;
	}

	static int addOrg(String code, String parent, String domain) {
		// Anonymous subclasses with instance initializers set the public fields; a null parent or
		// domain leaves the org without one. The result code is returned so callers can assert on
		// it.
		return rbac.addOrg(new Org() {{ org_code = code; org_name = "Org " + code; p_org_code = parent; domain_code = domain; }});
	}

	static int addDuty(String code, String org) {
		return rbac.addDuty(new Duty() {{ duty_code = code; duty_name = "Duty " + code; p_org_code = org; }});
	}

	static void addRole(String code) {
		assertEquals(0, rbac.addRole(new Role() {{ role_code = code; role_name = "Role " + code; }}));
	}

	static void grant(String role, String res, String right) {
		assertEquals(0, rbac.addResToRole(new ResRole() {{ role_code = role; res_code = res; acl = right; }}));
	}

	/**
	 * Lets results be compared without regard to their order.
	 */
	static HashSet<Object> set(Object... values) {
		return new HashSet<Object>(Arrays.asList(values));
	}

	static DBManager db() {
		// A separate connection for the package-level APIs that take a DBManager; callers close it
		// with dbClose.
		return DBManager.dbConnect(TmaxRBAC.sysconf.jdbcUrl, "rbac003", "rbac003", TmaxRBAC.sysconf.jdbcDriverName, false);
	}

	@Test
	public void loginStoresHashChecksIpAndRefusesSecondLogin() throws Exception {
		addUser("u1", "access_ip", "10.0.0.1,127.0.0.1");
		// The stored password is Base64 of SHA-1 over the login id followed by the password, here
		// "u1" + "pw" = "u1pw".
		byte[] sha = MessageDigest.getInstance("SHA-1").digest("u1pw".getBytes("UTF-8"));
		assertEquals(java.util.Base64.getEncoder().encodeToString(sha), col("login_passwd", "u1"));
		assertEquals(TMAXRBAC_LOGIN_ACCESSIP, rbac.login("u1", "pw", "10.9.9.9"));
		assertEquals(TMAXRBAC_LOGIN_LOGINERROR, rbac.login("nobody", "pw", "127.0.0.1"));
		HashMap<Object, Object> attrs = new HashMap<Object, Object>();
		// A proxy session that only records setAttribute; the session login stores a "listener" in
		// it, which is used below to end the session.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpSession.class},
			(proxy, method, args) -> method.getName().equals("setAttribute") ? attrs.put(args[0], args[1]) : null);
		assertEquals(0, rbac.login(session, "u1", "pw", "127.0.0.1"));
		assertEquals("1", col("login_count", "u1"));
		// multilogin_flag is false after settings, so a login while already logged in is refused.
		assertEquals(TMAXRBAC_LOGIN_MULTILOGIN, rbac.login("u1", "pw", "127.0.0.1"));
		((HttpSessionBindingListener) attrs.get("listener")).valueUnbound(null); // session ends: logout
		// valueUnbound has already logged u1 out, so logging out again reports an error.
		assertEquals(TMAXRBAC_LOGOUT_LOGOUTERROR, rbac.logout("u1"));
		// a logout after the login, so the next login is allowed
		sql("UPDATE tmaxsso_user SET login_time = '20000101000000', logout_time = '20000101000001' WHERE login_id = 'u1'");
		assertEquals(0, rbac.login("u1", "pw", "127.0.0.1"));
		assertEquals(0, rbac.logout("u1"));
		// adminLogin accepts the right password and gives the admin-login error for a wrong one.
		assertEquals(0, rbac.adminLogin("u1", "pw"));
		assertEquals(TMAXRBAC_ADMINLOGIN_LOGINERROR, rbac.adminLogin("u1", "bad"));
	}

	@Test
	public void failuresLockTheAccountUntilReset() throws Exception {
		addUser("u2");
		// With a limit of 2, two wrong passwords each give TMAXRBAC_LOGIN_PASSWD. The third
		// attempt is refused for the count even with the right password, and later attempts report
		// the user as locked.
		TmaxRBAC.sysconf.login_fail_cnt = 2;
		assertEquals(TMAXRBAC_LOGIN_PASSWD, rbac.login("u2", "bad", null));
		assertEquals(TMAXRBAC_LOGIN_PASSWD, rbac.login("u2", "bad", null));
		assertEquals(TMAXRBAC_LOGIN_PASSWDFAILCNT, rbac.login("u2", "pw", null));
		assertEquals(TMAXRBAC_LOGIN_PASSWORDFAILEDUSER, rbac.login("u2", "pw", null));
		// Takes a list of login ids; after it, login succeeds and login_fail_cnt reads 0.
		assertEquals(0, rbac.resetUserStatus(new ArrayList<String>(Arrays.asList("u2"))));
		assertEquals(0, rbac.login("u2", "pw", null));
		assertEquals("0", col("login_fail_cnt", "u2"));
	}

	@Test
	public void expiredAccountAndPasswordAreRefused() throws Exception {
		addUser("u3");
		// Multilogin is on, so the repeated logins of u3 here are not refused as second logins.
		TmaxRBAC.sysconf.multilogin_flag = true;
		// After changePasswd, passwd_set_time equals Utils.addDateToCurTime(10), compared on the
		// first eight characters so the time of day doesn't matter.
		TmaxRBAC.sysconf.passwd_set_time = 10;
		assertEquals(TMAXRBAC_CHANGEPASSWD_OLDPASSWD, rbac.changePasswd("u3", "bad", "pw2"));
		assertEquals(0, rbac.changePasswd("u3", "pw", "pw2"));
		assertEquals(Utils.addDateToCurTime(10).substring(0, 8), col("passwd_set_time", "u3").substring(0, 8));
		assertEquals(0, rbac.login("u3", "pw2", null));
		// A passwd_set_time in the past makes the password expired, and login is refused.
		sql("UPDATE tmaxsso_user SET passwd_set_time = '20000101000000' WHERE login_id = 'u3'");
		assertEquals(TMAXRBAC_LOGIN_PASSWDSETTIME, rbac.login("u3", "pw2", null));
		assertEquals(0, rbac.resetPasswd("u3", "pw3"));
		// With 30 set, a successful login stamps suspend_time equal to Utils.addDateToCurTime(30).
		TmaxRBAC.sysconf.suspend_set_time = 30;
		assertEquals(0, rbac.login("u3", "pw3", null));
		assertEquals(Utils.addDateToCurTime(30).substring(0, 8), col("suspend_time", "u3").substring(0, 8));
		// With suspend_time in the past, the first login reports suspension and the next reports a
		// suspended user, so the first refusal changes the stored state.
		sql("UPDATE tmaxsso_user SET suspend_time = '20000101000000' WHERE login_id = 'u3'");
		assertEquals(TMAXRBAC_LOGIN_SUSPENDED, rbac.login("u3", "pw3", null));
		assertEquals(TMAXRBAC_LOGIN_SUSPENDEDUSER, rbac.login("u3", "pw3", null));
	}

	@Test
	public void domainsHoldOrgsAndRolesAndListTheirUsers() {
		Domain d = new Domain() {{ domain_code = "D1"; domain_name = "Domain one"; }};
		assertEquals(0, rbac.addDomain(d));
		// Adding the same domain code twice is refused.
		assertEquals(TMAXRBAC_ADDDOMAIN_USEDDOMAINCODE, rbac.addDomain(d));
		d.domain_desc = "desc";
		assertEquals(0, rbac.updateDomain(d));
		assertEquals("desc", rbac.getDomain("D1").domain_desc);
		assertEquals(1, rbac.getDomains(null, "Domain one", 0, 0).size());
		addRole("RD");
		assertEquals(0, rbac.addRoleToDomain("RD", "D1"));
		assertEquals("RD", ((Role) rbac.getDomainRole("D1").get(0)).role_code);
		// A domain holding a role can't be deleted; once the role is removed, an org in the domain
		// blocks deletion instead.
		assertEquals(TMAXRBAC_DELETEDOMAIN_DOMAINROLEUSED, rbac.deleteDomain("D1"));
		assertEquals(0, rbac.deleteRoleFromDomain("RD", "D1"));
		assertEquals(0, addOrg("DO1", null, "D1"));
		assertEquals(0, addOrg("DO2", "DO1", null));
		assertEquals(0, addDuty("DDU", "DO2"));
		addUser("du1", "org_code", "DO2");
		addUser("du2", "duty_code", "DDU");
		DBManager db = db();
		// du1 is found through org DO2, whose parent DO1 is in D1, and du2 through duty DDU of
		// DO2. Users are therefore reached below the domain's orgs and through duties.
		assertEquals(set("du1", "du2"), new HashSet<Object>(new DomainAPI(TmaxRBAC.sysconf, TmaxRBAC.hashTblMap).getDomainUsers(db, "D1")));
		db.dbClose();
		assertEquals(TMAXRBAC_DELETEDOMAIN_ORGUSED, rbac.deleteDomain("D1"));
		// The same object with a new code gives an empty domain, which deletes and then reads back
		// as null.
		d.domain_code = "D2";
		assertEquals(0, rbac.addDomain(d));
		assertEquals(0, rbac.deleteDomain("D2"));
		assertNull(rbac.getDomain("D2"));
	}

	@Test
	public void orgsFormATreeWithRolesAndUsers() throws Exception {
		assertEquals(0, addOrg("O1", null, null));
		assertEquals(0, addOrg("O2", "O1", null));
		assertEquals(0, addOrg("O3", "O2", null));
		assertEquals("O1", rbac.getOrg("O2").p_org_code);
		assertEquals(0, addDuty("ODU", "O2"));
		addUser("ou1", "org_code", "O3");
		addUser("ou2", "duty_code", "ODU");
		DBManager db = db();
		// From O1, users of descendant orgs count: ou1 sits in O3 two levels down, and ou2 comes
		// in through duty ODU in O2.
		assertEquals(set("ou1", "ou2"), new HashSet<Object>(new OrgAPI(TmaxRBAC.sysconf, TmaxRBAC.hashTblMap).getOrgUsers(db, "O1")));
		// The table-map code is set on O1 by SQL, and users under O1 then belong to TM1.
		sql("UPDATE tmaxsso_org SET tblmap_code = 'TM1' WHERE org_code = 'O1'");
		assertEquals(set("ou1", "ou2"), new HashSet<Object>(new TblMapAPI(TmaxRBAC.sysconf).getTblMapUsers(db, "TM1")));
		db.dbClose();
		addRole("RO");
		assertEquals(0, rbac.addRoleToOrg("RO", "O1"));
		// A second grant of the same role reports the row as already inserted.
		assertEquals(TMAXRBAC_ADDROLETOORG_INSERTED, rbac.addRoleToOrg("RO", "O1"));
		assertEquals("RO", ((Role) rbac.getOrgRole("O1").get(0)).role_code);
		assertEquals(TMAXRBAC_DELETEORG_ORGROLEUSED, rbac.deleteOrg("O1"));
		assertEquals(0, rbac.deleteRoleFromOrg("RO", "O1"));
		// With its role gone, O1 is still refused because it is the parent of O2.
		assertEquals(TMAXRBAC_DELETEORG_P_ORGUSED, rbac.deleteOrg("O1"));
		assertEquals(0, addOrg("O9", null, null));
		assertEquals(0, rbac.deleteOrg("O9"));
		assertNull(rbac.getOrg("O9"));
	}

	@Test
	public void dutiesHoldRoles() {
		// A duty with no org.
		assertEquals(0, addDuty("DU1", null));
		Duty d = rbac.getDuty("DU1");
		d.duty_desc = "night";
		assertEquals(0, rbac.updateDuty(d));
		assertEquals("night", rbac.getDuty("DU1").duty_desc);
		assertEquals(1, rbac.getDutys(null, "Duty DU1", 0, 0).size());
		addRole("RDU");
		assertEquals(0, rbac.addRoleToDuty("RDU", "DU1"));
		assertEquals("RDU", ((Role) rbac.getDutyRole("DU1").get(0)).role_code);
		assertEquals(TMAXRBAC_DELETEDUTY_DUTYROLEUSED, rbac.deleteDuty("DU1"));
		assertEquals(0, rbac.deleteRoleFromDuty("RDU", "DU1"));
		addUser("dtu", "duty_code", "DU1");
		// A duty held by a user can't be deleted, even when no roles are left on it.
		assertEquals(TMAXRBAC_DELETEDUTY_DUTYUSED, rbac.deleteDuty("DU1"));
		assertEquals(0, addDuty("DU9", null));
		assertEquals(0, rbac.deleteDuty("DU9"));
		assertNull(rbac.getDuty("DU9"));
	}

	@Test
	public void usersKeepTheirPropsAndPage() {
		// addUser accepts org_code OX although no such org was added. On read, org_code and
		// duty_name come back as User fields, while user_desc stays a prop.
		addUser("pg1", "user_desc", "first", "org_code", "OX", "duty_name", "clerk");
		addUser("pg2");
		User u = rbac.getUser("pg1");
		assertEquals("OX", u.org_code);
		assertEquals("clerk", u.duty_name);
		assertEquals("first", prop(u, "user_desc").value);
		// These values are filled by the API: status LV, a login_time of fourteen zeros and a
		// fourteen-character create_time.
		assertEquals("LV", prop(u, "status").value);
		assertEquals("00000000000000", prop(u, "login_time").value);
		assertEquals(14, prop(u, "create_time").value.length());
		// Both pg users match the "pg" filter; with start 1 and count 1 the page holds only the
		// second, pg2.
		assertEquals(2, rbac.getUserSize("pg", null));
		ArrayList page = rbac.getUsers("pg", null, 1, 1);
		assertEquals(1, page.size());
		assertEquals("pg2", ((User) page.get(0)).login_id);
		prop(u, "user_desc").value = "changed";
		assertEquals(0, rbac.updateUser(u));
		assertEquals("changed", prop(rbac.getUser("pg1"), "user_desc").value);
		// A duplicate login id is refused.
		assertEquals(TMAXRBAC_ADDUSER_USEDLOGINID, rbac.addUser(new User() {{ login_id = "pg1"; login_passwd = "x"; user_name = "x"; }}));
		// The admin account given to the constructor can't be deleted.
		assertEquals(TMAXRBAC_DELETEUSER_ADMINUSER, rbac.deleteUser("admin"));
		assertEquals(0, rbac.deleteUser("pg2"));
		assertNull(rbac.getUser("pg2"));
	}

	@Test
	public void rolesAreGrantedToUsers() {
		addRole("R1");
		Role r = rbac.getRole("R1");
		r.role_desc = "readers";
		assertEquals(0, rbac.updateRole(r));
		assertEquals("readers", rbac.getRole("R1").role_desc);
		assertEquals(1, rbac.getRoles(null, "Role R1", 0, 0).size());
		addRole("R2");
		ArrayList first = rbac.getRoles(null, "Role R", 0, 1); // start 0 is the first page
		assertEquals(1, first.size());
		assertEquals("R1", ((Role) first.get(0)).role_code);
		// R2 has no users, so it deletes at once; R1 is refused below while ru1 holds it.
		assertEquals(0, rbac.deleteRole("R2"));
		addUser("ru1");
		assertEquals(0, rbac.addRoleToUser("R1", "ru1"));
		assertEquals(TMAXRBAC_ADDROLETOUSER_INSERTED, rbac.addRoleToUser("R1", "ru1"));
		assertEquals("R1", ((Role) rbac.getUserRole("ru1").get(0)).role_code);
		assertEquals(TMAXRBAC_DELETEROLE_USERROLEUSED, rbac.deleteRole("R1"));
		assertEquals(0, rbac.deleteRoleFromUser("R1", "ru1"));
		assertEquals(0, rbac.deleteRole("R1"));
		assertNull(rbac.getRole("R1"));
	}

	@Test
	public void aclsMergeUserOrgDomainAndDutyRoles() {
		// Three URL resources, X1 to X3, named /X1, /X2 and /X3.
		for (String code : new String[] {"X1", "X2", "X3"})
			assertEquals(0, rbac.addRes(new Res() {{ res_code = code; res_type = "URL"; res_name = "/" + code; }}));
		assertEquals("/X1", rbac.getRes("X1").res_name);
		assertEquals(3, rbac.getResSize("X", null));
		for (String code : new String[] {"AU", "AO", "AD", "AT"}) addRole(code);
		// Each grant is a role, a resource and a right: AU gives X1 A, AO gives X1 C, AD gives X2
		// U and AT gives X3 A.
		grant("AU", "X1", "A");
		grant("AO", "X1", "C");
		grant("AD", "X2", "U");
		grant("AT", "X3", "A");
		assertEquals(0, rbac.addDomain(new Domain() {{ domain_code = "AD1"; domain_name = "acl domain"; }}));
		assertEquals(0, addOrg("AO1", null, "AD1"));
		assertEquals(0, addOrg("AO2", "AO1", null));
		assertEquals(0, addDuty("ADU", "AO2"));
		assertEquals(0, rbac.addRoleToOrg("AO", "AO1"));
		assertEquals(0, rbac.addRoleToDomain("AD", "AD1"));
		assertEquals(0, rbac.addRoleToDuty("AT", "ADU"));
		// acl1 gets AU directly, AO through org AO2 whose parent AO1 holds it, AD through AO1's
		// domain AD1, and AT through duty ADU.
		addUser("acl1", "org_code", "AO2", "duty_code", "ADU");
		assertEquals(0, rbac.addRoleToUser("AU", "acl1"));
		assertEquals(set((Object[]) "AU:AO:AD:AT".split(":")), set((Object[]) rbac.getUserRoleCode("acl1", null).split(":")));
		// Entries are res@right joined by colons. X1 is granted A by AU and C by AO, yet it
		// appears once as X1@C, so one right per resource is kept when roles overlap.
		assertEquals(set((Object[]) "X1@C:X2@U:X3@A".split(":")), set((Object[]) rbac.getUserACL("acl1", null).split(":")));
		// Changing AD's right to D and removing AT's grant leave X1@C and X2@D, and X3 drops out.
		assertEquals(0, rbac.updateResToRole(new ResRole() {{ role_code = "AD"; res_code = "X2"; acl = "D"; }}));
		assertEquals(0, rbac.deleteResFromRole(new ResRole() {{ role_code = "AT"; res_code = "X3"; }}));
		assertEquals(set((Object[]) "X1@C:X2@D".split(":")), set((Object[]) rbac.getUserACL("acl1", null).split(":")));
		// An unknown resource code is refused.
		assertEquals(TMAXRBAC_ADDRESTOROLE_NORES, rbac.addResToRole(new ResRole() {{ role_code = "AU"; res_code = "none"; }}));
	}

	@Test
	public void displaysJoinGroupsAndCarryARole() {
		DispGroup g = new DispGroup() {{ disp_grp_code = "G1"; disp_grp_name = "Group"; }};
		assertEquals(0, rbac.addDispGroup(g));
		g.disp_grp_desc = "menus";
		assertEquals(0, rbac.updateDispGroup(g));
		assertEquals("menus", rbac.getDispGroup("G1").disp_grp_desc);
		assertEquals(0, rbac.addDisp(new Disp() {{ disp_code = "S1"; disp_name = "Screen"; }}));
		assertEquals(0, rbac.addDispToGroup("G1", "S1"));
		addRole("RS");
		// The display code comes first here, then the role.
		assertEquals(0, rbac.addRoleToDisp("S1", "RS"));
		Disp got = rbac.getDisp("S1");
		assertEquals("G1/RS", got.disp_grp_code + "/" + got.role_code);
		assertEquals(1, rbac.getDisps(null, null, "G1", 0, 0).size());
		// The group can't be deleted while S1 is in it, so the role and the membership are removed
		// first.
		assertEquals(TMAXRBAC_DELETEDISPGRP_DISPGRPUSED, rbac.deleteDispGroup("G1"));
		assertEquals(0, rbac.deleteRoleToDisp("S1", "RS"));
		assertEquals(0, rbac.deleteDispFromGroup("G1", "S1"));
		assertEquals(0, rbac.deleteDispGroup("G1"));
		assertEquals(0, rbac.deleteDisp("S1"));
		assertNull(rbac.getDisp("S1"));
	}

	@Test
	public void propsAddColumnsAndMove() throws Exception {
		// A one-character flag prop named admin_flag; col reads it by SQL below, so the API adds
		// it as a column of tmaxsso_user.
		Prop p = new Prop() {{ column_name = "admin_flag"; prop_name = "Administrator"; prop_type = "FL"; length = 1; }};
		assertEquals(0, rbac.addUserProp(p));
		assertEquals(TMAXRBAC_ADDPROP_USEDPROPCODE, rbac.addUserProp(p));
		// A column name with a space is refused with the null-parameter code.
		p.column_name = "bad name";
		assertEquals(TMAXRBAC_ADDPROP_NULLPARAM, rbac.addUserProp(p));
		assertEquals(22, rbac.getUserProp("admin_flag").seqno);
		assertEquals(1, rbac.getUserPropsSize("admin_flag", null));
		addUser("pa1", "admin_flag", "T");
		// pa2 sets no value and reads back F.
		addUser("pa2");
		assertEquals("T", col("admin_flag", "pa1"));
		assertEquals("F", prop(rbac.getUser("pa2"), "admin_flag").value);
		p = rbac.getUserProp("admin_flag");
		p.prop_desc = "may administer";
		assertEquals(0, rbac.updateUserProp(p));
		assertEquals("may administer", rbac.getUserProp("admin_flag").prop_desc);
		// Moving admin_flag to 2 leaves user_name at 3, so props from the target position on move
		// down by one. A seqno above the highest is refused.
		assertEquals(0, rbac.changePropSeqno("admin_flag", 2));
		assertEquals(2, rbac.getUserProp("admin_flag").seqno);
		assertEquals(3, rbac.getUserProp("user_name").seqno);
		assertEquals(TMAXRBAC_CHANGEPROPSEQNO_OVERMAXSEQNO, rbac.changePropSeqno("admin_flag", 99));
	}

	@Test
	public void sysconfIsReadAndRewritten() throws Exception {
		// Reads the temp file from setUp: the URL set there and the shipped login_fail_cnt of 5.
		Sysconf sc = rbac.readSysconfFile(confPath);
		assertEquals("jdbc:mysql://127.0.0.1:3306/rbac003_test", sc.jdbcUrl);
		assertEquals(5, sc.login_fail_cnt);
		sc.passwd_set_time = 9;
		sc.multilogin_flag = true;
		File f = File.createTempFile("sysconf", ".properties");
		f.deleteOnExit();
		// updateSysconfFile also makes sc the live TmaxRBAC.sysconf, as the identity check shows.
		// settings does not reset dbPasswd, so it is restored at the end for the other tests.
		assertEquals(0, rbac.updateSysconfFile(f.getPath(), sc));
		assertTrue(TmaxRBAC.sysconf == sc);
		Sysconf back = rbac.readSysconfFile(f.getPath());
		assertEquals(9, back.passwd_set_time);
		assertTrue(back.multilogin_flag);
		assertEquals("rbac003", back.dbPasswd);
		sc.dbPasswd = "";
		// An empty dbPasswd makes the write fail.
		assertEquals(TMAX_ERROR, rbac.updateSysconfFile(f.getPath(), sc));
		sc.dbPasswd = "rbac003";
	}

	@Test
	public void changesAreWrittenToTheAdminLog() throws Exception {
		addRole("LOG1");
		// Each change writes a row with the admin id given to the constructor, the resource type
		// and a description.
		assertEquals("admin|ROLE", one("SELECT CONCAT(login_id, '|', res_type) FROM tmaxsso_admin_log WHERE admin_log_desc = 'add role : role_code = [LOG1]'"));
		// log_time starts with the current date as Utils.getCurrentDate formats it.
		assertEquals(Utils.getCurrentDate(), one("SELECT MAX(log_time) FROM tmaxsso_admin_log").substring(0, 8));
	}

	@Test
	public void nc4iLogsInWithModeAndTellsOwnFromGuestUsers() throws Exception {
		// Built from the same sysconf file and admin id as the shared TmaxRBAC.
		NC4I nc = new NC4I(confPath, "admin");
		// Users whose main_org_code equals this value are own users; nc2's ELSE makes it a guest.
		TmaxRBAC.sysconf.main_org_code = "MAIN";
		addUser("nc1", "main_org_code", "MAIN", "org_name", "Ops", "p_org_name", "HQ");
		addUser("nc2", "main_org_code", "ELSE");
		// The last argument is a mode that getUserInfo reports back; nc1 logs in with 1.
		assertEquals(0, nc.login("nc1", "pw", "127.0.0.1", "1"));
		assertEquals(0, nc.isLogin("nc1"));
		// The info is user name, org name, parent org name and mode, each followed by a colon:
		// Nnc1:Ops:HQ:1:.
		assertEquals("Nnc1:Ops:HQ:1:", nc.getUserInfo("nc1"));
		addUser("nc3", "main_org_code", "MAIN");
		assertEquals(0, nc.login("nc3", "pw", "127.0.0.1", "0"));
		assertTrue(nc.getUserInfo(null), nc.getUserInfo(null).contains("Nnc1:Ops:HQ:1:")); // each user's own mode
		// With an old login time the logout goes through; after it isLogin fails and the mode
		// field reads 2.
		sql("UPDATE tmaxsso_user SET login_time = '20000101000000' WHERE login_id = 'nc1'");
		assertEquals(0, nc.logout("nc1"));
		assertEquals(TMAX_ERROR, nc.isLogin("nc1"));
		assertEquals("Nnc1:Ops:HQ:2:", nc.getUserInfo("nc1"));
		assertEquals(0, nc.isGuestUser("nc2"));
		// A guest's login returns 0, yet isLogin still fails for it.
		assertEquals(0, nc.login("nc2", "pw", "127.0.0.1", "0"));
		assertEquals(TMAX_ERROR, nc.isLogin("nc2"));
		assertTrue(nc.getLogUserInfo("nc2").endsWith(" 훈련 : 타제대 사용자 :"));
	}
}
