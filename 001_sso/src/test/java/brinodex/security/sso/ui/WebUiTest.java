/*
 * Drives the HTML front end of an in-process SSO server like a browser, sending HTTP requests
 * whose cookies are kept in a default CookieManager that is replaced before every test. Before the
 * server starts, a GreenMail SMTP server opens on a free port and that port is handed to the
 * server, so the mails it sends can be inspected. The submit helper loads a page, takes its form
 * action and posts the given fields there, and title reads the first h3 heading, which the tests
 * use to tell which page answered.
 */
package brinodex.security.sso.ui;

import static brinodex.security.sso.TestServer.call;
import static brinodex.security.sso.TestServer.html;
import static brinodex.security.sso.TestServer.rest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import brinodex.security.sso.SSOServerMain;
import brinodex.security.sso.TestServer;

public class WebUiTest {

	private static GreenMail smtpServer;

	@BeforeClass
	public static void startServer() throws Exception {
		int smtpPort = TestServer.freePort();
		smtpServer = new GreenMail(new ServerSetup(smtpPort, "localhost", "smtp"));
		smtpServer.start();
		TestServer.start("smtpPort", smtpPort);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SSOServerMain.shutdown();
		smtpServer.stop();
	}

	/** A new browser for each test. */
	@Before
	public void forgetCookies() {
		// An empty in-memory store that accepts all cookies, so no login carries over between
		// tests; tests also call this directly to switch to a fresh browser partway through.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}

	private static String page(String path) throws Exception {
		return call("GET", html(path), "text/html", null).body;
	}

	/** Fills the form of the page at path and sends it; returns the page that answers. */
	private static String submit(String path, String form) throws Exception {
		// Only the page's first action attribute is used, so the form to send must be the first
		// one on the page.
		Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page(path));
		assertTrue(action.find());
		// The action is HTML-escaped, hence the &amp; replacement, and may be relative, so it is
		// resolved against the page URL; the form string is sent as given, so callers must
		// URL-encode it, e.g. %40 for @.
		return call("POST", new URL(new URL(html(path)), action.group(1).replace("&amp;", "&")).toString(),
				"application/x-www-form-urlencoded", form).body;
	}

	private static String title(String page) {
		Matcher title = Pattern.compile("<h3>(.*)</h3>").matcher(page);
		// With no heading the whole page is returned, so a failed title assertion shows what came
		// back.
		return title.find() ? title.group(1) : page;
	}

	private static String login(String username, String password) throws Exception {
		return submit("/login", "username=" + username + "&password=" + password);
	}

	@Test
	public void loginNamesEmptyFieldsAndWrongPasswords() throws Exception {
		// Messages come back HTML-escaped, with quote marks as &#039;.
		assertTrue(login("", "").contains("Field &#039;username&#039; is required."));
		assertTrue(login("sso-user", "wrong").contains("Wrong username or password."));
		String profile = login("sso-user", "sso-user");
		assertEquals("Profile", title(profile));
		assertTrue(profile.contains("<span>sso-user</span>"));
	}

	@Test
	public void sessionIdWorksOnBothFrontEnds() throws Exception {
		login("sso-user", "sso-user");
		String webId = null;
		// Picks out the session cookie the web login set; its value is then used directly as a
		// REST session ID.
		for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies()) {
			if (cookie.getName().equals("SSO_SESSION_ID")) {
				webId = cookie.getValue();
			}
		}
		assertEquals(200, call("GET", rest("/" + webId + "/session"), "application/json", null).status);

		forgetCookies();
		String restId = new JSONObject(call("POST", rest("/session"), "application/json",
				"{\"USER_NAME\":\"sso-admin\",\"PASSWORD\":\"sso-admin\"}").body).getString("SSO_SESSION_ID");
		HttpCookie cookie = new HttpCookie("SSO_SESSION_ID", restId);
		// Path / makes the cookie go with every page on the server's host, including /profile.
		cookie.setPath("/");
		((CookieManager) CookieHandler.getDefault()).getCookieStore().add(new URI(html("/")), cookie);
		assertTrue(page("/profile").contains("<span>sso-admin</span>"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		login("sso-user", "sso-user");
		assertEquals("Logout", title(page("/logout")));
		assertEquals("Login", title(page("/profile")));
	}

	@Test
	public void registerCreatesAnSsoUserOnceOnly() throws Exception {
		String form = "username=carol&password=pw1&firstName=Carol&lastName=C&eMail=carol%40x.example&organisation=Org";
		String answer = submit("/register", form);
		assertEquals("Login", title(answer));
		assertTrue(answer.contains("Account &#039;carol&#039; created."));
		// Posting the same form again fails because the username is now taken.
		assertTrue(submit("/register", form).contains("Username &#039;carol&#039; is already taken."));

		String id = new JSONObject(call("POST", rest("/session"), "application/json",
				"{\"USER_NAME\":\"carol\",\"PASSWORD\":\"pw1\"}").body).getString("SSO_SESSION_ID");
		// An account registered on the web gets exactly the role sso_user and logs in through REST
		// with the password it registered.
		assertEquals("{\"ROLES\":[\"sso_user\"]}", call("GET", rest("/" + id + "/session/roles"), "application/json", null).body);
	}

	@Test
	public void profileNeedsLoginAndIsSaved() throws Exception {
		assertEquals("Login", title(page("/profile")));
		login("webapp-admin", "webapp-admin");
		// This changes the password of webapp-admin on the server that lives for the whole class,
		// so a later test here logging in as that account would need the new password.
		assertTrue(submit("/profile", "firstName=Eddie&lastName=External&eMail=e%40x.example&organisation=SP&password=new")
				.contains("Profile saved."));

		forgetCookies();
		String profile = login("webapp-admin", "new");
		assertTrue(profile.contains("value=\"Eddie\""));
		assertTrue(profile.contains("value=\"e@x.example\""));
	}

	@Test
	public void usersAreListedForSsoAdminsOnly() throws Exception {
		login("sso-user", "sso-user");
		// A user without the sso_admin role gets the Unauthorized page instead of the list.
		assertEquals("Unauthorized", title(page("/admin/users")));

		forgetCookies();
		login("sso-admin", "sso-admin");
		String users = page("/admin/users");
		assertEquals("Users", title(users));
		assertTrue(users.contains("<td>webapp-admin</td>"));
		assertTrue(users.contains("<td>[sso_admin]</td>"));
	}

	@Test
	public void passwordRecoveryMailsThePassword() throws Exception {
		assertTrue(submit("/support/password-recovery", "username=nobody").contains("There is no user &#039;nobody&#039;."));
		assertTrue(submit("/support/password-recovery", "username=sso-user").contains("Your password has been sent"));

		// The mail is checked on the SMTP server rather than in the reply, waiting up to 5000 ms
		// for one message.
		assertTrue(smtpServer.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtpServer.getReceivedMessages()[0];
		assertEquals("u.user@sso.example", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("your password is: sso-user"));
	}

	@Test
	public void supportPagesAndExpiredSessions() throws Exception {
		assertEquals("Contact", title(page("/support/contact")));
		assertTrue(page("/support/clients").contains("002_commons"));

		// A Wicket form-listener URL from a browser that never loaded that page lands on the
		// Session expired page.
		assertEquals("Session expired", title(page("/?wicket:interface=:3:loginForm::IFormSubmitListener::")));
	}
}
