// Stand-in for Sybase's jConnect JDBC driver and server, backed by H2 (see standin.H2StandInDriver).
// With a real server, put Sybase's driver jar on the classpath instead.
package com.sybase.jdbc2.jdbc;

import standin.H2StandInDriver;

public class SybDriver extends H2StandInDriver {

	static {
		register(new SybDriver());
	}

	public SybDriver() {
		super("jdbc:sybase:Tds:([^:?]+:\\d+)(\\?.*)?");
	}
}
