package com.galsalin.emv.db;

import java.sql.Connection;

public class TestCP {

	public static void main(String[] args) throws Exception {

		long a = System.currentTimeMillis();
		// The start time is taken just before printing, so this prints about 0.
		System.out.println(System.currentTimeMillis() - a);

		// The first getConn() builds the pool.
		Connection conn = DbConn.getInstance().getConn();

		System.out.println(conn.getAutoCommit());
		conn.close();

	}

}
