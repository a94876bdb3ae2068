package com.renmeno.eam;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renmeno.ansirbac.AccessLog;
import com.renmeno.sso.Db;
import com.renmeno.tmaxrbac.HttpURLObject;
import com.renmeno.tmaxrbac.TmaxRBACInstanceFactory;
import com.renmeno.tmaxrbac.interfaces.GroupSupportFunction;

import java.util.HashMap;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.BeforeClass;
import org.junit.Test;

/** EAMFilter's RBAC permission check over the 003 RBAC tables, read through the JNDI DataSource pool. */
public class TmaxRBACAdaptorConnectionPoolTest {
	static final StringBuilder logged = new StringBuilder();
	static TmaxRBACInstanceFactory factory;

	@BeforeClass
	public static void setUp() throws Exception {
		Db.schema("rbac_engine_test", "/tmaxsso_schema.sql");
		Db.sql("rbac_engine_test", "INSERT INTO tmaxsso_user (login_id, login_passwd, user_name) VALUES ('kim', 'x', 'Kim'), ('lee', 'x', 'Lee')",
			"INSERT INTO tmaxsso_user_role (login_id, role_code) VALUES ('kim', 'ADMIN'), ('lee', 'GUEST')",
			"INSERT INTO tmaxsso_res (res_code, res_type, res_name) VALUES ('R1', 'URL', '/agent/admin.jsp'), ('R2', 'URL', '/agent/index.jsp')",
			"INSERT INTO tmaxsso_res_role (role_code, res_code, acl) VALUES ('ADMIN', 'R1', 'A'), ('GUEST', 'R2', 'A')");
		Db.jndi("rbac_engine_test");
		factory = TmaxRBACInstanceFactory.getFactory(new SimpleLog("rbac") {
			protected void write(StringBuffer line) {
				logged.append(line).append('\n');
			}
		});
		factory.registConnectionPool(new TmaxRBACAdaptorConnectionPool("jdbc/rbac"));
		Db.jndi(null);
	}

	static boolean check(String id) {
		GroupSupportFunction f = factory.getGroupSupportFunction();
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("singleip", "127.0.0.1");
		return f.checkAcces(id, System.currentTimeMillis(), hm,
			new HttpURLObject("*", "http://localhost:8081/agent/admin.jsp?a=1"), "access");
	}

	@Test
	public void roleHoldingTheResourceIsGrantedAndLogged() {
		assertTrue(check("kim"));
		AccessLog al = new AccessLog();
		al.save("kim", "admin.jsp?a=1", "access", 1);
		factory.getGroupAdminCommand().saveAccessLog("localhost", System.currentTimeMillis(), al);
		assertTrue(logged.toString(), logged.toString().contains("user=kim page=admin.jsp?a=1 operation=access result=granted"));
	}

	@Test
	public void otherRolesAndUnknownUsersAreRefused() {
		assertFalse(check("lee"));
		assertFalse(check("park"));
	}
}
