package com.renmeno.sso;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.mariadb.jdbc.MariaDbDataSource;

/** Test databases on the MariaDB at 127.0.0.1:3306, and a JNDI in which every name is a DataSource of one of them. */
public class Db implements InitialContextFactory {
	static final Pattern TABLE = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+)");

	/** Runs statements as root in database db, created if missing. */
	public static void sql(String db, String... sql) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root"); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE IF NOT EXISTS " + db);
			s.execute("USE " + db);
			for (String q : sql) s.execute(q);
		}
	}

	/** The tables of a shipped schema resource (e.g. "/tmaxsso_schema.sql"), dropped and made again in database db. */
	public static void schema(String db, String resource) throws SQLException {
		List<String> sql = new ArrayList<String>();
		for (String q : new Scanner(Db.class.getResourceAsStream(resource), "UTF-8").useDelimiter("\\A").next().replaceAll("--.*", "").split(";")) {
			Matcher m = TABLE.matcher(q);
			if (m.find()) sql.add("DROP TABLE IF EXISTS " + m.group(1));
			if (q.trim().length() > 0) sql.add(q);
		}
		sql(db, sql.toArray(new String[0]));
	}

	/** Database db and an account user, password user, on it (the pools refuse an empty password). */
	public static void account(String db, String user) throws SQLException {
		sql(db, "CREATE USER IF NOT EXISTS '" + user + "'@'%' IDENTIFIED BY '" + user + "'", "GRANT ALL ON " + db + ".* TO '" + user + "'@'%'");
	}

	/** From now on every JNDI name is a DataSource of database db (its URL the provider URL); null: JNDI as before. */
	public static void jndi(String db) {
		if (db == null) {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			System.clearProperty(Context.PROVIDER_URL);
		} else {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Db.class.getName());
			System.setProperty(Context.PROVIDER_URL, "jdbc:mariadb://127.0.0.1:3306/" + db + "?user=root");
		}
	}

	public Context getInitialContext(Hashtable<?, ?> env) {
		return (Context) Proxy.newProxyInstance(Db.class.getClassLoader(), new Class[] {Context.class},
			(proxy, method, args) -> method.getName().equals("lookup") ? new MariaDbDataSource((String) env.get(Context.PROVIDER_URL)) : null);
	}
}
