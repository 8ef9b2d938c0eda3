package com.galsalin.emv.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * 从配置文件读取连接参数并创建连接池，提供获取连接的方法。支持Sybase、Oracle、MySQL、PostgreSQL数据库的连接。<br>
 * 缺省配置文件为$EMV/conf/db.conf，可以通过initializtion(String)来指定不同的配置文件。
 */
public class DbConn {

	public static DbConn getInstance() {
		return instance;
	}

	private DbConn() {
	}

	public synchronized void initializtion() {

		if (ds == null) {
			init();
		}
	}

	/**
	 * Takes effect only while no pool exists; once ds is set the given file name is ignored, so it
	 * must be called before the first getConn.
	 */
	public synchronized void initializtion(String confFile) {

		if (ds == null) {

			dbConfFile = confFile;
			init();
		}
	}

	/**
	 * ds is nulled only if the c3p0 destroy succeeds; after that the next getConn runs init again,
	 * rereading the environment and config file.
	 */
	public synchronized void destroy() {

		if (ds != null) {

			try {
				DataSources.destroy(ds);
				ds = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the pool lazily, so callers need not call initializtion first; the class lock keeps
	 * two threads from building two pools.
	 */
	public synchronized Connection getConn() throws SQLException {

		if (ds == null) {
			init();
		}
		return ds.getConnection();
	}

	/**
	 * Order matters: readSysEnv must fill prop before getEmvHome reads EMV, and readConfFile must
	 * set the connection fields before the pool is configured. Each failure is printed and ends
	 * the process with status -1 instead of being thrown.
	 */
	private synchronized void init() {

		readSysEnv();

		try {
			// 获取数据库连接池配置信息
			readConfFile(getEmvHome());

			// 初始化连接池
			ComboPooledDataSource cpds = new ComboPooledDataSource();
			cpds.setDriverClass(driverClass);
			cpds.setJdbcUrl(jdbcUrl);
			cpds.setUser(user);
			cpds.setPassword(password);

			ds = DataSources.pooledDataSource(cpds);

			if (ds != null) {

				// Opening and closing one connection makes bad credentials or an unreachable host
				// fail here at startup instead of on the first real request.
				Connection conn = ds.getConnection();
				
				conn.close();
		        System.out.println("数据库连接池初始化完成");
			}
		} catch (FileNotFoundException e) {
			System.out.println("找不到数据库配置文件" + dbConfFile + " ，无法获取数据库连接");
			System.exit(-1);
		} catch (IOException e) {
			System.out.println("读取数据库配置文件时出现错误");
			System.exit(-1);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
			System.out.println("无法初始化数据库连接池");
			System.exit(-1);
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("无法初始化数据库连接池");
			System.exit(-1);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("无法初始化数据库连接池");
			System.exit(-1);
		} catch (Throwable e) {
			e.printStackTrace();
			System.out.println("无法初始化数据库连接池---------------");
			System.exit(-1);
		}
	}

	/**
	 * 获取数据库类型。
	 */
	public String getDBType() {

		// Runs init only when no config has been read yet, so the type is available even before
		// any connection is requested.
		if (dbType == null) {
			init();
		}
		return dbType;
	}

	/**
	 * 获取环境变量EMV的值。
	 */
	private String getEmvHome() {

		// EMV is looked up in prop, which readSysEnv fills from the shell's output; if it is
		// absent the process exits.
		String emvHome = prop.getProperty("EMV");
		if (emvHome == null) {
			System.out.println("Usage: please set environment variable \"EMV\" for use ConnectionPool.");
			System.exit(-1);
		}

		// 去除最后的"/"
		if (emvHome.endsWith("/")) {
			// Strips one trailing slash so that EMV=/opt/emv/ gives /opt/emv/conf/db.conf in
			// readConfFile rather than a double slash.
			emvHome = emvHome.substring(0, emvHome.length() - 1);
		}

		return emvHome;
	}

	/**
	 * 从配置文件读取连接参数。
	 */
	private void readConfFile(String emvHome) throws FileNotFoundException, IOException {

		String filePath = emvHome + "/conf/" + dbConfFile;
		Properties property = new Properties();
		InputStream inStream = new FileInputStream(filePath);
		property.load(inStream);
		inStream.close();

		dbType = property.getProperty("DB_TYPE");
		String host = property.getProperty("DB_HOST");
		String port = property.getProperty("DB_PORT");

		if (dbType.equalsIgnoreCase("sybase")) {
			driverClass = "com.sybase.jdbc2.jdbc.SybDriver";
			jdbcUrl = (new StringBuffer("jdbc:sybase:Tds:").append(host).append(":").append(port)).toString();
		} else if (dbType.equalsIgnoreCase("oracle")) {
			String serverName = property.getProperty("SERVER_NAME");
			driverClass = "oracle.jdbc.driver.OracleDriver";
			jdbcUrl = (new StringBuffer("jdbc:oracle:thin:@").append(host).append(":").append(port).append(":")
					.append(serverName)).toString();
		} else if (dbType.equalsIgnoreCase("mysql")) {
			String dbName = property.getProperty("DB_NAME");
			driverClass = "org.gjt.mm.mysql.Driver";
			jdbcUrl = (new StringBuffer("jdbc:mysql://").append(host).append(":").append(port).append("/").append(dbName)).toString();
		} else if (dbType.equalsIgnoreCase("postgresql")) {
			String dbName = property.getProperty("DB_NAME");
			driverClass = "org.postgresql.Driver";
			jdbcUrl = (new StringBuffer("jdbc:postgresql://").append(host).append(":").append(port).append("/").append(dbName)).toString();
		} else {
			throw new IOException("不支持的数据库类型：" + dbType);
		}

		String connectString = property.getProperty("JDBC_CONNECT_STRING");
		
		if(connectString != null && (!connectString.trim().equals(""))){
			jdbcUrl = jdbcUrl + "?" + connectString;
		}
		
		// USER_NAME and PASSWORD are stored in the file in doEncrypt form and turned back into
		// plain text here.
		user = doDecrypt(property.getProperty("USER_NAME"));
		password = doDecrypt(property.getProperty("PASSWORD"));
	}

	/**
	 * 读取系统环境变量并存入prop。
	 */
	private void readSysEnv() {

		Process process = null;
		BufferedReader br = null;

		try {
			String osName = System.getProperty("os.name").toLowerCase();

			// Windows 9x names use command.com, names containing "nt", 2000 or xp use cmd.exe, and
			// every other OS runs env.
			if ((osName.indexOf("windows 9") > -1)) {
				process = Runtime.getRuntime().exec("command.com /c set");
			} else if ((osName.indexOf("nt") > -1) || (osName.indexOf("windows 2000") > -1)
					|| (osName.indexOf("windows xp") > -1)) {
				process = Runtime.getRuntime().exec("cmd.exe /c set");
			} else {// Unix
				process = Runtime.getRuntime().exec("env");
			}

			br = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = null;

			while ((line = br.readLine()) != null) {

				int idx = line.indexOf("=");

				// Only lines with a non-empty name before the first '=' are kept; the value keeps
				// any later '=', so A=b=c stores key A with value b=c. A line like "A=" (two
				// chars) is skipped.
				if (idx > 0 && line.length() > 2) {

					String key = line.substring(0, idx);
					String value = line.substring(idx + 1);

					// 设置属性
					prop.setProperty(key, value);
				}
			}
		} catch (IOException e) {
			// A read error is only printed, so prop may lack EMV and getEmvHome then exits.
			e.printStackTrace();
		} finally {
			if (process != null) {
				// The process is destroyed even when reading fails.
				process.destroy();
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 进行简单的字符串加密。
	 */
	public String doEncrypt(String str) {
		String strEn = "";
		int tmpch;
		int i = 0;

		// Each char is XORed with encKey and then modVal, i.e. with 0x0B overall, giving one
		// output char per input char; 'a' (0x61) becomes 'j' (0x6A), and empty input gives an
		// empty string.
		for (i = 0; i < str.length(); i++) {
			tmpch = str.charAt(i);
			tmpch = tmpch ^ encKey;
			tmpch = tmpch ^ modVal;
			strEn += (char) (tmpch);
		}

		return strEn;
	}

	/**
	 * 进行简单的字符串解密。
	 */
	public String doDecrypt(String str) {
		String strEn = "";
		int tmpch;

		// Applies the same two XORs in reverse order; since XOR undoes itself,
		// doDecrypt(doEncrypt(s)) equals s, e.g. 'j' goes back to 'a'.
		for (int i = 0; i < str.length(); i++) {
			tmpch = str.charAt(i);
			tmpch = tmpch ^ modVal;
			tmpch = tmpch ^ encKey;
			strEn += (char) (tmpch);
		}

		return strEn;
	}

	public static void main(String[] args) throws SQLException {

		// Prints the encrypted form of a sample value, the form that readConfFile expects in
		// USER_NAME or PASSWORD.
		System.out.println(DbConn.getInstance().doEncrypt("password"));
		
		// Holds eleven connections at once before closing any, then destroy shuts the pool down.
		Connection conn1 = DbConn.getInstance().getConn();
		Connection conn2 = DbConn.getInstance().getConn();
		Connection conn3 = DbConn.getInstance().getConn();
		Connection conn4 = DbConn.getInstance().getConn();
		Connection conn5 = DbConn.getInstance().getConn();
		Connection conn6 = DbConn.getInstance().getConn();
		Connection conn7 = DbConn.getInstance().getConn();
		Connection conn8 = DbConn.getInstance().getConn();
		Connection conn9 = DbConn.getInstance().getConn();
		Connection conn10 = DbConn.getInstance().getConn();
		Connection conn11 = DbConn.getInstance().getConn();

		conn1.close();
		conn2.close();
		conn3.close();
		conn4.close();
		conn5.close();
		conn6.close();
		conn7.close();
		conn8.close();
		conn9.close();
		conn10.close();
		conn11.close();

		DbConn.getInstance().destroy();
		System.out.println("测试结束");
	}

	/** 数据库DataSource。 */
	private static DataSource ds = null;

	/** 数据库类型。 */
	private static String dbType;

	/** 连接池JDBC连接驱动类名。 */
	private static String driverClass = null;

	/** 连接池JDBC连接URL。 */
	private static String jdbcUrl = null;

	/** 连接池JDBC连接用户名。 */
	private static String user = null;

	/** 连接池JDBC连接密码。 */
	private static String password = null;

	/** 异或值，在加密解密方法中用到。 */
	private static final int modVal = 0x01;

	/** 加密key，在加密解密方法中用到。 */
	private static final int encKey = 0x0A;

	/** 数据库配置文件名。 */
	private static String dbConfFile = "db.conf";

	/** 系统环境变量。 */
	private static Properties prop = new Properties();

	/** 唯一实例。 */
	private static DbConn instance = new DbConn();
}
