package com.renmeno.eam;

import com.renmeno.sso.Db;
import com.renmeno.sso.dbconnector.JConnectionPoolwithDirect;
import com.renmeno.sso.dbconnector.JDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Test scaffolding: the log tables of a shipped schema, fresh, in database eamlog_test. */
public class LogDb {
	public static final String URL = "jdbc:mariadb://127.0.0.1:3306/eamlog_test";

	/** Drops and creates the tables of a schema resource, e.g. "/syskeeper_eam_log.sql". */
	public static void schema(String resource) throws SQLException {
		Db.schema("eamlog_test", resource);
	}

	public static JConnectionPoolwithDirect pool() throws SQLException {
		return new JConnectionPoolwithDirect(new JDataSource("org.mariadb.jdbc.Driver", URL, "root", "", 2));
	}

	/** Each row as its columns joined by ",". */
	public static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(URL + "?user=root"); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
				rows.add(sb.toString());
			}
		}
		return rows;
	}
}
