/*
 * Runs the REST service of an in-process SSO server through both its JSON and its Java-object
 * variants and checks status codes and bodies. The server is started once before all tests and
 * shut down after them, so sessions and credentials live on across tests; each test therefore logs
 * in afresh and works only on its own session. JSON calls go through TestServer.call, which
 * returns a Reply with status and body, while Java-object calls use Restlet's ClientResource and
 * turn replies back into objects with the read helper.
 */
package brinodex.security.sso.rest;

import static brinodex.security.sso.TestServer.call;
import static brinodex.security.sso.TestServer.rest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ObjectInputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.data.MediaType;
import org.restlet.representation.ObjectRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

import brinodex.security.sso.SSOServerMain;
import brinodex.security.sso.TestServer;
import brinodex.security.sso.TestServer.Reply;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.credentials.UsernamePasswordLogin;
import brinodex.security.sso.commons.model.CredentialDataRepresentation;
import brinodex.security.sso.commons.model.UsernamePasswordLoginRepresentation;
import brinodex.security.sso.commons.session.ClientSession;

public class RestServiceTest {

	private static final MediaType JAVA = MediaType.APPLICATION_JAVA_OBJECT;
	private static final String JSON = "application/json";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		// Set after the server has started and before any test runs; the binary Java-object posts
		// and reads in javaObjectVariants and in the refusal test depend on this Restlet flag.
		ObjectRepresentation.VARIANT_OBJECT_BINARY_SUPPORTED = true;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SSOServerMain.shutdown();
	}

	private static String login(String username) throws Exception {
		// The seeded accounts use their username as password, so one argument fills both fields;
		// the assert stops a failed login here rather than at the later lookup of the ID.
		Reply reply = call("POST", rest("/session"), JSON,
				"{\"USER_NAME\":\"" + username + "\",\"PASSWORD\":\"" + username + "\"}");
		assertEquals(200, reply.status);
		return new JSONObject(reply.body).getString("SSO_SESSION_ID");
	}

	/**
	 * T is taken from the assignment target, so a caller that casts the result instead of
	 * assigning it must name T explicitly.
	 */
	private static <T extends Serializable> T read(Representation representation) throws Exception {
		return new ObjectRepresentation<T>(representation).getObject();
	}

	@Test
	public void overviewPageLinksTheClientOverview() throws Exception {
		Reply reply = call("GET", rest("/"), "text/html", null);
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("REST Interface Overview"));
		assertTrue(reply.body.contains(TestServer.html("/support/clients")));
	}

	@Test
	public void sessionLifecycleInJson() throws Exception {
		String id = login("sso-user");
		assertTrue(new JSONObject(call("GET", rest("/" + id + "/session"), JSON, null).body).getBoolean("IS_LOGGED_IN"));
		assertEquals(204, call("GET", rest("/" + id + "/session/refresh"), JSON, null).status);
		// The account sso-user carries exactly one role, sso_user.
		assertEquals("[\"sso_user\"]",
				new JSONObject(call("GET", rest("/" + id + "/session/roles"), JSON, null).body).get("ROLES").toString());
		// The timeout path takes no session ID; 1800000 ms is 30 minutes.
		assertEquals(1800000L, new JSONObject(call("GET", rest("/session/timeout"), JSON, null).body)
				.getLong("SESSION_TIMEOUT_MS"));

		// Any 2xx answer counts as a successful logout.
		assertTrue(call("DELETE", rest("/" + id + "/session"), JSON, null).status < 300);
		Reply reply = call("GET", rest("/" + id + "/session"), JSON, null);
		// After logout the lookup answers 404 but still sends a JSON body, with IS_LOGGED_IN
		// false.
		assertEquals(404, reply.status);
		assertFalse(new JSONObject(reply.body).getBoolean("IS_LOGGED_IN"));
	}

	@Test
	public void richLoginAndRichRefreshOfSeveralSessionsInJson() throws Exception {
		Reply reply = call("POST", rest("/session/rich"), JSON, "{\"USER_NAME\":\"sso-admin\",\"PASSWORD\":\"sso-admin\"}");
		JSONObject session = new JSONObject(reply.body);
		assertEquals(200, reply.status);
		assertEquals("sso-admin", session.getString("USER_NAME"));
		// The PASSWORD field carries a fixed hex string rather than the password that was sent.
		assertEquals("2c63017d48eba1a12df7281945f3342a", session.getString("PASSWORD"));
		assertEquals("[\"sso_admin\"]", session.get("ROLES").toString());
		String id = session.getString("SSO_SESSION_ID");

		// Several session IDs are joined with '&' in one path segment, and the reply array keeps
		// their order: index 0 is the real session and index 1 the unknown one, which comes back
		// with IS_LOGGED_IN false while the overall status stays 200.
		reply = call("GET", rest("/" + id + "&unknown/session/rich/refresh"), JSON, null);
		assertEquals(200, reply.status);
		JSONArray sessions = new JSONArray(reply.body);
		assertTrue(sessions.getJSONObject(0).getBoolean("IS_REFRESHED"));
		assertEquals("unknown", sessions.getJSONObject(1).getString("SSO_SESSION_ID"));
		assertFalse(sessions.getJSONObject(1).getBoolean("IS_LOGGED_IN"));
		// When the only ID in the path is unknown, the whole request answers 404 instead.
		assertEquals(404, call("GET", rest("/unknown/session/rich/refresh"), JSON, null).status);
	}

	@Test
	public void credentialsInJson() throws Exception {
		String id = login("webapp-admin");
		// Posts the same credential value under three resource names so the lookups below can
		// select one, two or all of them.
		for (String name : new String[] { "mail", "wiki", "crm" }) {
			assertTrue(call("POST", rest("/" + id + "/credentials"), JSON, "{\"USER_NAME\":\"u\",\"RESOURCE_NAME\":\""
					+ name + "\",\"CREDENTIAL\":\"c2VjcmV0\",\"TYPE\":\"java.lang.String\",\"ENCRYPTED\":false}").status < 300);
		}
		JSONArray mail = new JSONArray(call("GET", rest("/" + id + "/credentials/mail"), JSON, null).body);
		assertEquals("c2VjcmV0", mail.getJSONObject(0).getString("CREDENTIAL"));
		// A comma-separated list selects several resources at once: mail,wiki yields two entries.
		assertEquals(2, new JSONArray(call("GET", rest("/" + id + "/credentials/mail,wiki"), JSON, null).body).length());

		assertEquals(204, call("DELETE", rest("/" + id + "/credentials/mail,wiki"), JSON, null).status);
		// The name all matches every stored credential of the session; after mail and wiki are
		// deleted only crm remains.
		JSONArray all = new JSONArray(call("GET", rest("/" + id + "/credentials/all"), JSON, null).body);
		assertEquals(1, all.length());
		assertEquals("crm", all.getJSONObject(0).getString("RESOURCE_NAME"));
		assertEquals(204, call("DELETE", rest("/" + id + "/credentials/all"), JSON, null).status);
		// With nothing left the reply is an empty JSON array, not 404.
		assertEquals("[]", call("GET", rest("/" + id + "/credentials/all"), JSON, null).body);
	}

	@Test
	public void javaObjectVariants() throws Exception {
		// The plain login posted as a Java object answers with the bare session ID as text.
		String id = new ClientResource(rest("/session"))
				.post(new UsernamePasswordLoginRepresentation(JAVA, new UsernamePasswordLogin("sso-user", "sso-user")), JAVA)
				.getText();
		// Java-object replies carry plain values: a Boolean for the session state, a String array
		// for the roles, a Long for the timeout.
		assertEquals(Boolean.TRUE, read(new ClientResource(rest("/" + id + "/session")).get(JAVA)));
		assertArrayEquals(new String[] { "sso_user" }, read(new ClientResource(rest("/" + id + "/session/roles")).get(JAVA)));
		// The result is cast to long rather than assigned, so no target type exists to infer T
		// from and it is named here.
		assertEquals(1800000L, (long) RestServiceTest.<Long>read(new ClientResource(rest("/session/timeout")).get(JAVA)));

		// The rich login returns the whole ClientSession, a second session of the same user next
		// to id.
		ClientSession session = read(new ClientResource(rest("/session/rich"))
				.post(new UsernamePasswordLoginRepresentation(JAVA, new UsernamePasswordLogin("sso-user", "sso-user")), JAVA));
		assertEquals("sso-user", session.getUsername());
		assertTrue(session.getIsLoggedIn());

		// Built without a certificate, so the value is read back below without any key.
		CredentialData credential = new CredentialData("mail");
		credential.setCredentials("secret");
		new ClientResource(rest("/" + id + "/credentials")).post(new CredentialDataRepresentation(JAVA, credential), JAVA);
		CredentialData[] credentials = read(new ClientResource(rest("/" + id + "/credentials/mail")).get(JAVA));
		assertEquals("secret", credentials[0].getCredentials(String.class));

		// Both sessions of this user are refreshed in one call, and the array follows the order of
		// the IDs in the path.
		ClientSession[] refreshed = read(new ClientResource(rest("/" + id + "&" + session.getSessionId()
				+ "/session/rich/refresh")).get(JAVA));
		assertEquals(session.getSessionId(), refreshed[1].getSessionId());
		assertTrue(refreshed[0].getIsLoggedIn() && refreshed[1].getIsLoggedIn());

		new ClientResource(rest("/" + id + "/session")).delete(JAVA);
		assertEquals(Boolean.FALSE, read(new ClientResource(rest("/" + id + "/session")).get(JAVA)));
	}

	@Test
	public void refusesWrongPasswordEmptyFieldAndUnknownSession() throws Exception {
		// Wrong passwords are refused with 400, not 401; the rich login does the same for an empty
		// username.
		assertEquals(400, call("POST", rest("/session"), JSON, "{\"USER_NAME\":\"sso-user\",\"PASSWORD\":\"wrong\"}").status);
		assertEquals(400, call("POST", rest("/session/rich"), JSON, "{\"USER_NAME\":\"\",\"PASSWORD\":\"x\"}").status);
		assertEquals(400, call("POST", rest("/session/rich"), JSON, "{\"USER_NAME\":\"sso-user\",\"PASSWORD\":\"wrong\"}").status);
		// The Java-object client signals a refusal by throwing a ResourceException that carries
		// the status.
		try {
			new ClientResource(rest("/session")).post(
					new UsernamePasswordLoginRepresentation(JAVA, new UsernamePasswordLogin("sso-user", "wrong")), JAVA);
			fail("a wrong password logged in");
		} catch (ResourceException expected) {
			assertEquals(400, expected.getStatus().getCode());
		}
		// Every session-bound path answers 404 for an unknown ID, including a credential post
		// whose body holds no credential at all.
		assertEquals(404, call("GET", rest("/unknown/session"), JSON, null).status);
		assertEquals(404, call("GET", rest("/unknown/session/roles"), JSON, null).status);
		assertEquals(404, call("GET", rest("/unknown/credentials/all"), JSON, null).status);
		assertEquals(404, call("POST", rest("/unknown/credentials"), JSON, "{}").status);
		try {
			new ClientResource(rest("/unknown/credentials")).post(new ObjectRepresentation<Probe>(new Probe(), JAVA), JAVA);
			fail("an object was posted without a session");
		} catch (ResourceException expected) {
			assertEquals(404, expected.getStatus().getCode());
		}
		try {
			// A Java object that is not a UsernamePasswordLogin is refused at login with 400.
			new ClientResource(rest("/session")).post(new ObjectRepresentation<Probe>(new Probe(), JAVA), JAVA);
			fail("an object of another type logged in");
		} catch (ResourceException expected) {
			assertEquals(400, expected.getStatus().getCode());
		}
		// A still-false flag shows neither refused post made the server deserialize the Probe; the
		// static flag can observe this only while the server runs in the test's JVM.
		assertFalse(Probe.read);
	}

	/**
	 * Notes whether an instance was ever deserialized.
	 */
	public static class Probe implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Static so it outlives the instance and the test can read it; it is never reset, so once
		 * any Probe is read it stays true for the rest of the run.
		 */
		static boolean read;

		/**
		 * Java serialization calls this private hook while rebuilding an instance, and the flag is
		 * set only after the default field reading succeeds.
		 */
		private void readObject(ObjectInputStream in) throws Exception {
			in.defaultReadObject();
			read = true;
		}
	}
}
