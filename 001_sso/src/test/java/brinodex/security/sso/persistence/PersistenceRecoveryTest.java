/*
 * The first test runs H2 as a TCP server, lets the realm cache an account and a session DAO
 * subscribe, then stops and restarts the server. It expects the DAO's recover call and an emptied
 * realm cache, and then checks that a session DAO given its own data source writes to it. The
 * second test reads the default account from an embedded database named without a folder.
 */
package brinodex.security.sso.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.session.mgt.SimpleSession;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import brinodex.security.sso.TestServer;
import brinodex.security.sso.db.DBTool;

public class PersistenceRecoveryTest {

	@Test
	public void realmAndSessionDaoRecoverWhenTheDatabaseIsBack() throws Exception {
		String dir = Files.createTempDirectory("ssodb").toString();
		int port = TestServer.freePort();
		DBTool dbTool = new DBTool();
		dbTool.installDatabase(dir, "ssodb", "sso", "sso");
		dbTool.startServer(dir, port);
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:tcp://localhost:" + port + "/ssodb");
		ds.setUser("sso");
		ds.setPassword("sso");
		PersistenceManager.setDataSource(ds);

		JdbcSSOAccountRealm realm = JdbcSSOAccountRealm.get();
		final CountDownLatch daoRecovered = new CountDownLatch(1);
		// The anonymous subclass counts the latch down after the normal recovery, so the test can
		// wait for that notice instead of sleeping.
		new H2SessionDAO() {
			@Override
			public void recover() {
				super.recover();
				daoRecovered.countDown();
			}
		};
		realm.readAccount("sso-user");
		assertFalse(realm.cacheAccounts.isEmpty());

		dbTool.stopServer();
		try {
			// The connection must fail while the server is down, and connectionIsAlive must report
			// false afterwards.
			PersistenceManager.getConnection().close();
			fail("a connection to a stopped database");
		} catch (Exception expected) {
			assertFalse(PersistenceManager.connectionIsAlive());
		}

		dbTool.startServer(dir, port);
		assertTrue(daoRecovered.await(15, TimeUnit.SECONDS));
		// The realm may be notified after the DAO, so the cache is polled up to 50 times at 100
		// ms, about 5 s, before the final check.
		for (int i = 0; i < 50 && !realm.cacheAccounts.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(realm.cacheAccounts.isEmpty());
		assertTrue(PersistenceManager.connectionIsAlive());

		// A session DAO given its own data source stores sessions there from the start.
		dbTool.installDatabase(dir, "other", "sso", "sso");
		JdbcDataSource other = new JdbcDataSource();
		other.setURL("jdbc:h2:" + dir + "/other");
		other.setUser("sso");
		other.setPassword("sso");
		new H2SessionDAO(other).create(new SimpleSession());
		try (Connection conn = other.getConnection()) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM sessions");
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
		dbTool.stopServer();
	}

	@Test
	public void embeddedDatabaseWithoutAFolderIsInstalledInTheCurrentOne() throws Exception {
		String name = "ssodb" + System.nanoTime();
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:" + name);
		ds.setUser("sso");
		ds.setPassword("sso");
		PersistenceManager.setDataSource(ds);
		try {
			assertEquals("sso-user", JdbcSSOAccountRealm.get().doReadAccount("sso-user").getUsername());
		} finally {
			// H2 keeps the embedded database as this file in the current directory. It is deleted
			// whether or not the check passed.
			new File(name + ".h2.db").delete();
		}
	}
}
