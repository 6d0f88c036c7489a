/*
 * Tests the tool that installs an H2 database with its tables and seed accounts, serves it over
 * TCP and shuts it down, plus the command-line Main. Each test works in its own temporary
 * directory, because installDatabase refuses a database that already exists.
 */
package brinodex.security.sso.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Scanner;

import org.junit.Test;

public class DBToolTest {

	/**
	 * JUnit builds a new instance for every test, so each test gets a fresh directory.
	 */
	private final String dir = Files.createTempDirectory("ssodb").toString();

	/**
	 * Declared only because the field initializer can throw IOException, which every constructor
	 * must then declare.
	 */
	public DBToolTest() throws Exception {
	}

	@Test
	public void installCreatesTablesAndSeedAccountsAndRefusesASecondInstall() throws Exception {
		DBTool dbTool = new DBTool();
		dbTool.installDatabase(dir, "ssodb", "sso", "secret");

		assertTrue(new File(dir, "ssodb.h2.db").exists());
		try (Connection conn = DriverManager.getConnection("jdbc:h2:" + dir + "/ssodb", "sso", "secret")) {
			// Joins each user to its roles; ordering by id gives the seed order, and pwd holds
			// each seed user's password as given.
			ResultSet rs = conn.createStatement().executeQuery("SELECT users.username, users.pwd, roles.role "
					+ "FROM users, user_roles, roles WHERE users.id=user_roles.user_id AND roles.id=user_roles.role_id "
					+ "ORDER BY users.id");
			StringBuilder accounts = new StringBuilder();
			while (rs.next()) {
				accounts.append(rs.getString(1)).append(':').append(rs.getString(2)).append(':')
						.append(rs.getString(3)).append(' ');
			}
			assertEquals("sso-user:sso-user:sso_user sso-admin:sso-admin:sso_admin "
					+ "webapp-admin:webapp-admin:authenticated_webapp_admin ", accounts.toString());
			rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES "
					+ "WHERE TABLE_SCHEMA='PUBLIC'");
			rs.next();
			// The install creates eight tables in the PUBLIC schema.
			assertEquals(8, rs.getInt(1));
		}

		try {
			dbTool.installDatabase(dir, "ssodb", "sso", "secret");
			fail("a second install went through");
		} catch (Exception expected) {
			assertEquals("The specified database already exists!", expected.getMessage());
		}

		// Left open so the check below can show that shutdownEmbedded closes it.
		Connection conn = DriverManager.getConnection("jdbc:h2:" + dir + "/ssodb", "sso", "secret");
		dbTool.shutdownEmbedded(dir, "ssodb");
		assertTrue(conn.isClosed());
	}

	@Test
	public void serverAcceptsTheInstalledUser() throws Exception {
		DBTool dbTool = new DBTool();
		dbTool.installDatabase(dir, "ssodb", "sso", "secret");
		int port;
		// Binding port 0 lets the system choose a free port, which is released again for the H2
		// server to take.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		dbTool.startServer(dir, port);
		// Over TCP the database is named relative to the directory the server was started with.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/ssodb", "sso",
				"secret")) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM users");
			rs.next();
			assertEquals(3, rs.getInt(1));
		} finally {
			dbTool.stopServer();
		}
	}

	@Test
	public void mainNamesTheMissingOption() throws Exception {
		// Runs Main in a child JVM with the same classpath, leaving out -dbPass, and merges its
		// error stream into its output.
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "-install", "-dbName", "ssodb", "-dbDir",
				dir, "-dbUser", "sso").redirectErrorStream(true).start();
		// The \A delimiter turns the whole output into a single token.
		String output = new Scanner(main.getInputStream()).useDelimiter("\\A").next();
		main.waitFor();
		assertTrue(output, output.contains("You need to specifify the -dbPass option!"));
		// The missing option stops Main before any database file is written.
		assertFalse(new File(dir, "ssodb.h2.db").exists());
	}
}
