package brinodex.security.sso.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import org.apache.shiro.authc.UnknownAccountException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import brinodex.security.sso.SSOServerMain;
import brinodex.security.sso.TestServer;
import brinodex.security.sso.commons.credentials.CredentialData;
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

	@Test
	public void accountsAndRolesAreStored() throws Exception {
		UserManager userManager = UserManager.get();
		AbstractSSOAccountRealm realm = userManager.getRealm();
		realm.addRole("auditor");
		userManager.addUser("dave", "pw", "Dave", "D", "d@x.example", "Org", "auditor");

		SSOAccount dave = userManager.getUser("dave");
		dave.setOrganisation("Org2");
		CredentialData credential = new CredentialData("wiki");
		credential.setCredentials("secret");
		dave.addCredential(credential);
		userManager.updateUser(dave);

		realm.recover(); // empties the caches: what follows is read from the database
		dave = userManager.getUser("dave");
		assertEquals("Dave", dave.getFirstName());
		assertEquals("Org2", dave.getOrganisation());
		assertTrue(dave.getRoles().contains("auditor"));
		assertEquals("secret", dave.getCredential("wiki").getCredentials(String.class));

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
	}

	@Test
	public void roleNotYetCachedIsReadFromTheDatabase() throws Exception {
		try (Connection conn = PersistenceManager.getConnection()) {
			conn.createStatement().executeUpdate("INSERT INTO roles (role) VALUES('reviewer')");
		}
		assertTrue(UserManager.get().getRealm().roleExists("reviewer"));
		try {
			UserManager.get().getRealm().roleExists("nobody");
			fail("an unknown role exists");
		} catch (UnknownRoleException expected) {
		}
	}
}
