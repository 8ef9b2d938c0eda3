// Stand-in, for the tests and the README's start commands only: no Oracle or Sybase server can be
// had here. Each driver that extends this accepts only its vendor's URL form and hands the
// connection on to an in-memory H2 database, one per host, port (and server name).
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class H2StandInDriver implements Driver {

	/** URL form; group 1 names the database. */
	private final Pattern urlForm;

	protected H2StandInDriver(String urlForm) {
		this.urlForm = Pattern.compile(urlForm);
	}

	protected static void register(Driver driver) {
		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && urlForm.matcher(url).matches();
	}

	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = urlForm.matcher(url);
		if (!m.matches()) {
			return null;
		}
		return new org.h2.Driver().connect("jdbc:h2:mem:" + m.group(1) + ";DB_CLOSE_DELAY=-1", info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
