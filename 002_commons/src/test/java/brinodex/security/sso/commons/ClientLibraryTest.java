/*
 * Tests the client library without a server: credentials stored plain, encrypted with a freshly
 * generated RSA key pair, or given an expiry time, plus the password digest a ClientSession keeps.
 */
package brinodex.security.sso.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.exceptions.CredentialExpiredException;
import brinodex.security.sso.commons.session.ClientSession;

public class ClientLibraryTest {

	@Test
	public void plainCredentialRoundTrip() throws Exception {
		CredentialData credential = new CredentialData("mail");
		credential.setCredentials("secret");
		assertEquals("secret", credential.getCredentials(String.class));
	}

	@Test
	public void credentialOfAnotherTypeIsNotInstantiated() throws Exception {
		CredentialData credential = new CredentialData("mail");
		// A Probe is stored where a String is expected; reading it as String must fail with
		// InvalidClassException before any Probe is built, which the still-false flag confirms.
		credential.setCredentials(new Probe());
		try {
			credential.getCredentials(String.class);
			fail("another type was read as a String");
		} catch (InvalidClassException expected) {
		}
		assertFalse(Probe.read);
	}

	/**
	 * Notes whether an instance was ever deserialized.
	 */
	public static class Probe implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Static so the test can read it after the failed read; only readObject sets it.
		 */
		static boolean read;

		private void readObject(ObjectInputStream in) throws Exception {
			in.defaultReadObject();
			read = true;
		}
	}

	@Test
	public void encryptedCredentialRoundTrip() throws Exception {
		File dir = Files.createTempDirectory("keys").toFile();
		File store = new File(dir, "client.p12");
		// Runs the JDK's keytool to create a 2048-bit RSA key pair with a self-signed certificate
		// in a new PKCS12 file, with one password for both store and key.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=client", "-storetype",
				"PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		// Exit code 0 means the keystore was written; otherwise the load below would fail with a
		// less clear error.
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(store), "changeit".toCharArray());
		Key privateKey = keyStore.getKey("client", "changeit".toCharArray());

		CredentialData credential = new CredentialData("mail", (X509Certificate) keyStore.getCertificate("client"));
		credential.setCredentials("secret");

		// Setting the value of a credential built with a certificate encrypts it at once.
		assertTrue(credential.isCredentialEncrypted());
		assertEquals("secret", credential.getCredentials(String.class, privateKey));
	}

	@Test
	public void expiredCredentialRefusesAccess() throws Exception {
		assertFalse(new CredentialData("mail").isExpired());
		// Expires 200 ms from now, and the 300 ms sleep puts the read past that time; the
		// credential built without a time above never expires.
		CredentialData credential = new CredentialData("mail", System.currentTimeMillis() + 200);
		credential.setCredentials("secret");
		Thread.sleep(300);
		try {
			credential.getCredentials(String.class);
			fail("an expired credential was read");
		} catch (CredentialExpiredException expected) {
		}
	}

	@Test
	public void clientSessionKeepsMd5OfPassword() {
		ClientSession session = new ClientSession("id", "user", "secret", new String[] { "sso_user" }, null);
		// The session keeps a hex digest of the password, not the password itself.
		assertEquals("5eb65d433a752f20d1da4eb86c784c8a", session.getPassword());
	}
}
