package brinodex.security.sso.persistence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
			PersistenceManager.getConnection().close();
			fail("a connection to a stopped database");
		} catch (Exception expected) {
			assertFalse(PersistenceManager.connectionIsAlive());
		}

		dbTool.startServer(dir, port);
		assertTrue(daoRecovered.await(15, TimeUnit.SECONDS));
		for (int i = 0; i < 50 && !realm.cacheAccounts.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(realm.cacheAccounts.isEmpty());
		assertTrue(PersistenceManager.connectionIsAlive());
		dbTool.stopServer();
	}
}
