/*
 * Runs one server with a 1 s session lifetime and a 2 s validation interval, and checks the
 * sessions table through PersistenceManager's connection. One test expects a session created by a
 * login to be refused and deleted once it has expired. The other writes a session straight into
 * the database and expects it to be removed too.
 */
package brinodex.security.sso.persistence;

import static brinodex.security.sso.TestServer.call;
import static brinodex.security.sso.TestServer.rest;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.shiro.session.mgt.SimpleSession;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import brinodex.security.sso.SSOServerMain;
import brinodex.security.sso.TestServer;

public class SessionExpiryTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Sessions live 1 s; the first search for expired ones runs 2 s after the first login.
		TestServer.start("sessionLifetime", 1000, "sessionValidationInterval", 2000);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SSOServerMain.shutdown();
	}

	private static int storedSessions(String id) throws Exception {
		try (Connection conn = PersistenceManager.getConnection()) {
			PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM sessions WHERE id=?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void sessionsExpireAfterTheirLifetimeAndAreRemoved() throws Exception {
		String id = new JSONObject(call("POST", rest("/session"), "application/json",
				"{\"USER_NAME\":\"sso-user\",\"PASSWORD\":\"sso-user\"}").body).getString("SSO_SESSION_ID");
		assertEquals(200, call("GET", rest("/" + id + "/session"), "application/json", null).status);
		assertEquals(1, storedSessions(id));

		// Waiting 3 s covers the 1 s lifetime plus the 2 s until the first search for expired
		// sessions, so by then the session is both refused and deleted.
		Thread.sleep(3000);
		assertEquals(404, call("GET", rest("/" + id + "/session"), "application/json", null).status);
		assertEquals(0, storedSessions(id));
	}

	@Test
	public void sessionsStoredByAnotherServerAreRemovedToo() throws Exception {
		call("POST", rest("/session"), "application/json", "{\"USER_NAME\":\"sso-user\",\"PASSWORD\":\"sso-user\"}");
		Thread.sleep(3000); // the search for expired sessions has read the database once
		SimpleSession session = new SimpleSession();
		session.setTimeout(1000);
		// A separate DAO instance writes the row directly, without going through the running
		// server's own DAO.
		new H2SessionDAO().create(session);
		String id = session.getId().toString();
		// Sessions are read from the database again 30 s after the last read.
		for (int i = 0; i < 40 && storedSessions(id) > 0; i++) {
			// Up to 40 one-second waits leave 10 s of margin beyond the 30 s re-read before the
			// removal is checked.
			Thread.sleep(1000);
		}
		assertEquals(0, storedSessions(id));
	}
}
