/*
 * Tests DbConn by starting its main programs in separate JVMs, with EMV set to a new temp folder
 * that holds a generated conf/db.conf, then matching the exit code and printed output. The
 * settings arrays are flat key/value pairs. write encrypts the credentials through the shared
 * DbConn instance's doEncrypt, in the form the child process reads them. One test instead drives
 * the shared instance in this JVM through a named conf file.
 */
package com.galsalin.emv.db;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class DbConnTest {

	/**
	 * The one shared instance: write uses its doEncrypt, and the library test initializes and
	 * destroys its pool here.
	 */
	private static final DbConn DB = DbConn.getInstance();

	/**
	 * Read two entries at a time by write, so the length must be even or kv[i + 1] runs past the
	 * end.
	 */
	private static final String[] POSTGRES = { "DB_TYPE", "postgresql", "DB_HOST", "127.0.0.1", "DB_PORT", "5432",
			"DB_NAME", "test", "USER_NAME", "postgres", "PASSWORD", "" };

	private static final String[] MARIADB = { "DB_TYPE", "MySQL", "DB_HOST", "127.0.0.1", "DB_PORT", "3306",
			"DB_NAME", "test", "JDBC_CONNECT_STRING", "useSSL=false", "USER_NAME", "root", "PASSWORD", "" };

	/** Writes a conf file; USER_NAME and PASSWORD go in doEncrypt form, and changes override settings. */
	private static void write(File conf, String[] settings, String... changes) throws IOException {
		Properties p = new Properties();
		// Settings are stored before changes, so a key in both keeps the change's value; for
		// example, DB_TYPE becomes db2.
		for (String[] kv : new String[][] { settings, changes }) {
			for (int i = 0; i < kv.length; i += 2) {
				boolean secret = kv[i].equals("USER_NAME") || kv[i].equals("PASSWORD");
				p.setProperty(kv[i], secret ? DB.doEncrypt(kv[i + 1]) : kv[i + 1]);
			}
		}
		// A new temp folder has no conf directory yet.
		conf.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(conf)) {
			p.store(out, null);
		}
	}

	/** A new EMV folder; with settings, it holds conf/db.conf. */
	private static String emv(String[] settings, String... changes) throws IOException {
		// Relative to the working directory, whose target folder must already exist.
		String emv = Files.createTempDirectory(Paths.get("target"), "emv").toAbsolutePath().toString();
		if (settings != null) {
			write(new File(emv, "conf/db.conf"), settings, changes);
		}
		return emv;
	}

	/** Runs a program as a user does; gives its exit code, a newline and what it printed. */
	private static String run(String program, String emv, String... jvmArgs) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.add("com.galsalin.emv.db." + program);
		// Error output goes to the test's console, so only standard output reaches the compared
		// text.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
		if (emv == null) {
			// Drops any EMV inherited from the test JVM, for the missing-variable case.
			pb.environment().remove("EMV");
		} else {
			pb.environment().put("EMV", emv);
		}
		Process p = pb.start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		return p.waitFor() + "\n" + out;
	}

	@Test
	public void testCPOnPostgresqlPrintsPoolBuildTimeThenAutoCommit() throws Exception {
		String out = run("TestCP", emv(POSTGRES));
		// The whole output must be exit code 0, one message line, a line of digits, then true.
		assertTrue(out, out.matches("0\n数据库连接池初始化完成\n\\d+\ntrue\n"));
	}

	@Test
	public void dbConnMainOnMariaDb() throws Exception {
		// The trailing slash checks that an EMV path ending in a separator still works.
		String out = run("DbConn", emv(MARIADB) + "/");
		assertTrue(out, out.startsWith("0\n") && out.contains("{jxx|dyo\n") && out.endsWith("测试结束\n"));
	}

	@Test
	public void testCPOnOracleAndSybaseStandIns() throws Exception {
		for (String out : new String[] {
				run("TestCP", emv(POSTGRES, "DB_TYPE", "ORACLE", "DB_PORT", "1521", "SERVER_NAME", "ORCL")),
				run("TestCP", emv(POSTGRES, "DB_TYPE", "sybase", "DB_PORT", "5000", "JDBC_CONNECT_STRING", "charset=utf8")) }) {
			assertTrue(out, out.startsWith("0\n") && out.endsWith("\ntrue\n"));
		}
	}

	@Test
	public void libraryReadsNamedConfAndRebuildsPoolAfterDestroy() throws Exception {
		// Uses the test JVM's own EMV, so it must be set when the tests run.
		write(new File(System.getenv("EMV"), "conf/library.conf"), POSTGRES);
		DB.initializtion("library.conf");
		assertEquals("postgresql", DB.getDBType());
		// The second pass asks for a connection after destroy, so getConn must build a new pool.
		for (int pool = 0; pool < 2; pool++) {
			try (Connection conn = DB.getConn(); ResultSet rs = conn.createStatement().executeQuery("select 1")) {
				assertTrue(rs.next());
			}
			DB.destroy();
		}
	}

	@Test
	public void errorsPrintTheirMessageAndExit() throws Exception {
		assertFails(run("TestCP", null), "Usage: please set environment variable \"EMV\"");
		assertFails(run("TestCP", emv(null)), "找不到数据库配置文件");
		assertFails(run("TestCP", emv(POSTGRES, "DB_TYPE", "db2")), "读取数据库配置文件时出现错误");
		// One acquire retry makes the bad-password case fail fast.
		assertFails(run("TestCP", emv(MARIADB, "PASSWORD", "wrong"), "-Dc3p0.acquireRetryAttempts=1"), "无法初始化数据库连接池");
	}

	/**
	 * Passes only on a nonzero exit code with the message somewhere in the output.
	 */
	private static void assertFails(String out, String message) {
		assertFalse(out, out.startsWith("0\n"));
		assertTrue(out, out.contains(message));
	}
}
