// Stand-in for Oracle's JDBC driver and server, backed by H2 (see standin.H2StandInDriver).
// With a real server, put Oracle's driver jar on the classpath instead.
package oracle.jdbc.driver;

import standin.H2StandInDriver;

public class OracleDriver extends H2StandInDriver {

	static {
		register(new OracleDriver());
	}

	public OracleDriver() {
		super("jdbc:oracle:thin:@([^:?]+:\\d+:[^?]+)(\\?.*)?");
	}
}
