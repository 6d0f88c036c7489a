/*
 * Exercises the account store below the web and REST layers, UserManager for users and the realm
 * for roles, existence checks and cache recovery, against the database of a server started once
 * for the class. The first test compares H2's count of open database sessions before and after its
 * work to show the account calls hand back every connection they take. The second writes roles
 * with raw SQL to see how the realm treats rows it has not cached.
 */
package brinodex.security.sso.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.shiro.authc.UnknownAccountException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import brinodex.security.sso.SSOServerMain;
import brinodex.security.sso.TestServer;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.exceptions.GeneralAccountException;
import brinodex.security.sso.persistence.AbstractSSOAccountRealm;
import brinodex.security.sso.persistence.PersistenceManager;

public class AccountApiTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SSOServerMain.shutdown();
	}

	private static int openConnections() throws Exception {
		try (Connection conn = PersistenceManager.getConnection()) {
			// The count includes the connection doing the counting, which does not matter because
			// both counts compared are taken the same way.
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void accountsAndRolesAreStored() throws Exception {
		UserManager userManager = UserManager.get();
		AbstractSSOAccountRealm realm = userManager.getRealm();
		int connections = openConnections();
		realm.addRole("auditor");
		userManager.addUser("dave", "pw", "Dave", "D", "d@x.example", "Org", "auditor");
		assertTrue(realm.accountExists("dave"));

		SSOAccount dave = userManager.getUser("dave");
		dave.setOrganisation("Org2");
		CredentialData credential = new CredentialData("wiki");
		credential.setCredentials("secret");
		dave.addCredential(credential);
		// Writes back both the changed organisation and the added credential of the fetched
		// account.
		userManager.updateUser(dave);

		realm.recover(); // empties the caches: what follows is read from the database
		dave = userManager.getUser("dave");
		assertEquals("Dave", dave.getFirstName());
		assertEquals("Org2", dave.getOrganisation());
		assertTrue(dave.getRoles().contains("auditor"));
		assertEquals("secret", dave.getCredential("wiki").getCredentials(String.class));

		// A failed update or creation keeps nothing of what it wrote.
		dave.setCredentials("pw2");
		// ghost was never added as a role, so storing an account that carries it must fail.
		dave.addRole("ghost");
		try {
			userManager.updateUser(dave);
			fail("an unknown role was stored");
		} catch (GeneralAccountException expected) {
		}
		try {
			userManager.addUser("erin", "pw", "ghost");
			fail("an account with an unknown role was created");
		} catch (GeneralAccountException expected) {
		}
		realm.recover();
		// The password pw2 set before the failed update was not kept: reading from the database
		// gives pw.
		assertEquals("pw", userManager.getUser("dave").getPassword());
		assertTrue(userManager.getUser("dave").getRoles().contains("auditor"));
		assertFalse(realm.accountExists("erin"));

		// Removing a role also takes it off every account that held it.
		realm.removeRole("auditor");
		realm.recover();
		assertTrue(userManager.getUser("dave").getRoles().isEmpty());

		userManager.removeUser("dave");
		realm.recover();
		try {
			userManager.getUser("dave");
			fail("a removed account was read");
		} catch (UnknownAccountException expected) {
		}
		assertFalse(realm.accountExists("dave"));
		// Only the three seeded accounts remain once the test account is gone.
		assertEquals(3, realm.getAllAccounts().size());
		// Equal counts show that none of the calls above left a database connection open.
		assertEquals(connections, openConnections());
	}

	@Test
	public void roleNotYetCachedIsReadFromTheDatabase() throws Exception {
		try (Connection conn = PersistenceManager.getConnection()) {
			// Inserted with plain SQL, so the realm's caches know nothing of these roles.
			conn.createStatement().executeUpdate("INSERT INTO roles (role) VALUES('reviewer')");
			conn.createStatement().executeUpdate("INSERT INTO roles (role) VALUES('guest')");
		}
		AbstractSSOAccountRealm realm = UserManager.get().getRealm();
		assertTrue(realm.roleExists("reviewer"));
		assertFalse(realm.roleExists("nobody"));
		// removeRole also works on a role known only from the database.
		realm.removeRole("guest");
		assertFalse(realm.roleExists("guest"));
	}
}
