/*
 * Times the first getConn call, which includes pool setup, and prints that time and the
 * connection's auto-commit flag.
 */
package com.galsalin.emv.db;

import java.sql.Connection;

public class TestCP {

	public static void main(String[] args) throws Exception {

		long start = System.currentTimeMillis();

		Connection conn = DbConn.getInstance().getConn();
		System.out.println(System.currentTimeMillis() - start);

		System.out.println(conn.getAutoCommit());
		conn.close();

	}

}
