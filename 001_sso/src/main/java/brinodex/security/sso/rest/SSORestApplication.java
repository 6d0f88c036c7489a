/*
 * Builds the request routing for the SSO REST service. createInboundRoot registers the session and
 * credential resource classes under URI templates, and many of these templates carry the session
 * id as the SSO_SESSION_ID path variable. It also adds an anonymous Restlet that serves an HTML
 * help page at the root. Before routing is set up, it adjusts Restlet's media-type handling so
 * that Java-object variants are recognised. The help page reads host, ports and SSL from
 * Configuration on every request, so the URLs it lists follow the current configuration.
 */
package brinodex.security.sso.rest;

import org.restlet.Application;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.representation.ObjectRepresentation;
import org.restlet.representation.StringRepresentation;
import org.restlet.routing.Router;

import brinodex.security.sso.Configuration;
import brinodex.security.sso.rest.resources.credentials.CredentialsResource;
import brinodex.security.sso.rest.resources.session.SessionRefreshResource;
import brinodex.security.sso.rest.resources.session.SessionResource;
import brinodex.security.sso.rest.resources.session.SessionRichLoginResource;
import brinodex.security.sso.rest.resources.session.SessionRichRefreshResource;
import brinodex.security.sso.rest.resources.session.SessionRolesResource;
import brinodex.security.sso.rest.resources.session.SessionTimeoutResource;

/**
 * REST Application of SSO Server.
 */
public class SSORestApplication extends Application  {

	/**
	 * Creates a root Restlet that will receive all incoming calls.
	 */
	public synchronized Restlet createInboundRoot() {
		// The Java variants: "java" must stand for Java objects ahead of Restlet's own text/plain
		// mapping, and serialized Java objects must be accepted in requests.
		getMetadataService().addExtension("java", MediaType.APPLICATION_JAVA_OBJECT, true);
		// The field is static, so this switch applies across the whole JVM, not only to this
		// application's resources.
		ObjectRepresentation.VARIANT_OBJECT_BINARY_SUPPORTED = true;

		Router router = new Router(getContext());

		// Session resources

		// Login & Logout
		router.attach("/session",SessionResource.class);
		// Both templates go to the same resource class. The first has no session id, and the help
		// page lists login as a POST to it. This one fills the SSO_SESSION_ID request attribute
		// from the first path segment, which the logout and is-logged-in calls need.
		router.attach("/{SSO_SESSION_ID}/session",SessionResource.class);
		
		// Rich login
		router.attach("/session/rich",SessionRichLoginResource.class);


		// Session refresh
		router.attach("/{SSO_SESSION_ID}/session/refresh",SessionRefreshResource.class);
		// Rich login with session id
		router.attach("/{SSO_SESSION_ID}/session/rich",SessionRichLoginResource.class);
		// Rich session refresh
		router.attach("/{SSO_SESSION_ID}/session/rich/refresh",SessionRichRefreshResource.class);
		// Get the roles
		router.attach("/{SSO_SESSION_ID}/session/roles",SessionRolesResource.class);
		// Get the session timeout
		router.attach("/session/timeout",SessionTimeoutResource.class);

		// Credentials resources
		
		// Credentials of the session's subject
		router.attach("/{SSO_SESSION_ID}/credentials",CredentialsResource.class);
		// Credentials selected by name
		router.attach("/{SSO_SESSION_ID}/credentials/{credentialname}",CredentialsResource.class);
		
		// Main Page of REST Interface, contains overview of resources, operations and in/output fields
		Restlet mainpage = new Restlet() {
			// Answers every call that reaches it with the same generated HTML, whatever the HTTP
			// method. Nothing is cached, so the page is rebuilt on each request.
			public void handle(Request request, Response response) {
				StringBuilder stringBuilder = new StringBuilder();
				
				// Fallbacks for when the configuration cannot be read. The URLs below are then
				// built on a lone slash, so the Login row shows "//session" and the client link
				// becomes "//support/clients".
				String baseUrl = "/";
				String baseWebUrl = "/";
				
				try {
					Configuration config = Configuration.get();
					String host = config.getHost();
					int webPort = config.getPort();
					// The host and scheme are shared, while the REST service and the web server
					// use separate ports.
					int servicePort = config.getRestPort();
					boolean ssl = config.getSsl();
					String protocol = "http://";
					if(ssl) {	// If SSL is enabled, use https for web and service URLs
						protocol = "https://";
					}
					
					baseUrl = protocol + host + ":" + servicePort + "/sso-service";
					baseWebUrl = protocol + host + ":" + webPort + "/sso-server";
				} catch (Exception e) {
					// A failure is only printed; the page is still sent, built on the fallback
					// bases, rather than an error status.
					e.printStackTrace();
				}
				
				// Each operation becomes one table row giving its name, URI, HTTP method, and
				// input and output JSON field names. The content or content_grey class only sets
				// the row's background shade.
				stringBuilder.append("<html>");
				stringBuilder.append("<head>");
				stringBuilder.append("<title>Single Sign-On Service</title>");
				stringBuilder.append("<style type=\"text/css\">");
				stringBuilder.append(".content { font-family:Arial; font-style:normal; font-size:13; }");
				stringBuilder.append(".content_grey { font-family:Arial; font-style:normal; font-size:13; background-color:#E3E3E3 }");
				
				stringBuilder.append(".header { font-family:Arial; font-style:bold; font-size:14; }");
				stringBuilder.append(".subtitle { font-family:Arial; font-style:bold; font-size:16; }");
				stringBuilder.append(".title { font-family:Arial; font-style:bold; font-size:18; }");
				stringBuilder.append("a:link { font-weight:normal; color:#2c4a67; text-decoration:none; }");
				stringBuilder.append("a:visited { font-weight:normal; color:#2c4a67; text-decoration:none; }");
				stringBuilder.append("a:focus { font-weight:normal; color:#2c4a67; text-decoration:underline; }");
				stringBuilder.append("a:hover { font-weight:normal; color:#72899f; text-decoration:none; }");
				stringBuilder.append("a:active { font-weight:normal; color:#2c4a67; text-decoration:underline; }");  
				stringBuilder.append("</style>");
				stringBuilder.append("</head>");
				stringBuilder.append("<body bgcolor=white>");
				stringBuilder.append("<h3 class=\"title\">Single Sign-On Service up and running</h3>");
				// This link points at the web server base, not at the REST service base.
				stringBuilder.append("<br>For information on available client libraries, please refer to the <a href=\"" + baseWebUrl + "/support/clients\">Client Overview Page</a>");
				stringBuilder.append("<br><br><br><h3 class=\"subtitle\">REST Interface Overview</h3>");
				stringBuilder.append("<span class=\"content\">Note: the REST operations listed below use the JSON format (application/json).<br><br><br>");
				stringBuilder.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"5\">");
				stringBuilder.append("<tr>");
				stringBuilder.append("<th class=\"header\" align=\"left\" valign=\"top\">Operation</th>");
				stringBuilder.append("<th class=\"header\" align=\"left\" valign=\"top\">URI</th>");
				stringBuilder.append("<th class=\"header\" align=\"left\" valign=\"top\">HTTP Method</th>");
				stringBuilder.append("<th class=\"header\" align=\"left\" valign=\"top\">Input Field(s)</th>");
				stringBuilder.append("<th class=\"header\" align=\"left\" valign=\"top\">Output Field(s)</th>");
				stringBuilder.append("</tr>");
				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content_grey\">Login</td>");
				stringBuilder.append("<td class=\"content_grey\">" + baseUrl + "/" + "session" + "</td>");
				stringBuilder.append("<td class=\"content_grey\">POST</td>");
				stringBuilder.append("<td class=\"content_grey\"><li>USER_NAME<li>PASSWORD</td>");
				stringBuilder.append("<td class=\"content_grey\">SSO_SESSION_ID</td>");
				stringBuilder.append("</tr>");
	 			stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content\">Rich Login</td>");
				stringBuilder.append("<td class=\"content\">" + baseUrl + "/" + "session/rich" + "</td>");
				stringBuilder.append("<td class=\"content\">POST</td>");
				stringBuilder.append("<td class=\"content\"><li>USER_NAME<li>PASSWORD</td>");
				// Rich login returns the session id together with login state, roles and
				// credentials in one response, whereas plain login returns only SSO_SESSION_ID.
				stringBuilder.append("<td class=\"content\"><li>SSO_SESSION_ID<li>USER_NAME<li>PASSWORD<li>IS_LOGGED_IN<li>ROLES(Array)<li>CREDENTIALS(Array)</td>");
				stringBuilder.append("</tr>");
				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content_grey\">Logout</td>");
				// $sessionId is printed as literal text and stands for the SSO_SESSION_ID path
				// segment that the routes above expect.
				stringBuilder.append("<td class=\"content_grey\">" + baseUrl + "/" + "$sessionId" + "/" + "session" + "</td>");
				stringBuilder.append("<td class=\"content_grey\">DELETE</td>");
				stringBuilder.append("<td class=\"content_grey\"></td>");
				stringBuilder.append("<td class=\"content_grey\"></td>");
				stringBuilder.append("</tr>");
				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content\">IsLoggedIn</td>");
				stringBuilder.append("<td class=\"content\">" + baseUrl + "/" + "$sessionId" + "/" + "session" + "</td>");
				stringBuilder.append("<td class=\"content\">GET</td>");
				stringBuilder.append("<td class=\"content\"></td>");
				stringBuilder.append("<td class=\"content\">IS_LOGGED_IN</td>");
				stringBuilder.append("</tr>");
				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content\">Refresh Login</td>");
				// Plain refresh lists no output fields; the rich variant below returns the same
				// set as rich login.
				stringBuilder.append("<td class=\"content\">" + baseUrl + "/" + "$sessionId" + "/" + "session/refresh" + "</td>");
				stringBuilder.append("<td class=\"content\">GET</td>");
				stringBuilder.append("<td class=\"content\"></td>");
				stringBuilder.append("<td class=\"content\"></td>");
				stringBuilder.append("</tr>");
				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content_grey\">Rich Refresh Login</td>");
				stringBuilder.append("<td class=\"content_grey\">" + baseUrl + "/" + "$sessionId" + "/" + "session/rich/refresh" + "</td>");
				stringBuilder.append("<td class=\"content_grey\">GET</td>");
				stringBuilder.append("<td class=\"content_grey\"></td>");
				stringBuilder.append("<td class=\"content_grey\"><li>SSO_SESSION_ID<li>USER_NAME<li>PASSWORD<li>IS_LOGGED_IN<li>ROLES(Array)<li>CREDENTIALS(Array)</td>");
				stringBuilder.append("</tr>");
				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content\">Get roles</td>");
				stringBuilder.append("<td class=\"content\">" + baseUrl + "/" + "$sessionId" + "/" + "session/roles" + "</td>");
				stringBuilder.append("<td class=\"content\">GET</td>");
				stringBuilder.append("<td class=\"content\"></td>");
				stringBuilder.append("<td class=\"content\">ROLES</td>");
				stringBuilder.append("</tr>");
				
				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content_grey\">Add credential</td>");
				stringBuilder.append("<td class=\"content_grey\">" + baseUrl + "/" + "$sessionId" + "/" + "credentials" + "</td>");
				stringBuilder.append("<td class=\"content_grey\">POST</td>");
				// These input names match the keys that RestUtils.credentialToJson writes:
				// CREDENTIAL holds the encoded credential and TYPE the value from getType.
				stringBuilder.append("<td class=\"content_grey\"><li>RESOURCE_NAME<li>USER_NAME<li>CREDENTIAL (Base64-encoded serialized credential object)<li>TYPE (useful for deserialization purposes)<li>ENCRYPTED true | false</td>");
				stringBuilder.append("<td class=\"content_grey\"></td>");
				stringBuilder.append("</tr>");

				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content\">Get credential</td>");
				// The list items give the alternative endings for the path: a single name, a
				// comma-separated list of names, or all.
				stringBuilder.append("<td class=\"content\">" + baseUrl + "/" + "credentials" + "<li>/$cred<li>/$cred1,$cred2,...,$credN<li>/all" + "</td>");
				stringBuilder.append("<td class=\"content\">GET</td>");
				stringBuilder.append("<td class=\"content\">Credentials are specified via request URI (see 'URI' column)</td>");
				stringBuilder.append("<td class=\"content\">Array<br><li>RESOURCE_NAME<li>USER_NAME<li>CREDENTIAL (Base64-encoded serialized credential object)<li>TYPE (useful for deserialization purposes)<li>ENCRYPTED true | false</td>");
				stringBuilder.append("</tr>");
				
				stringBuilder.append("<tr>");
				stringBuilder.append("<td class=\"content_grey\">Remove credential</td>");
				stringBuilder.append("<td class=\"content_grey\">" + baseUrl + "/" + "credentials" + "/" + "$cred</td>");
				stringBuilder.append("<td class=\"content_grey\">DELETE</td>");
				stringBuilder.append("<td class=\"content_grey\"></td>");
				stringBuilder.append("<td class=\"content_grey\"></td>");
				stringBuilder.append("</tr>");
				
				stringBuilder.append("<tr>");
				// This is the only session operation listed without a session id, matching its
				// route above.
				stringBuilder.append("<td class=\"content\">Get session timeout [ms]</td>");
				stringBuilder.append("<td class=\"content\">" + baseUrl + "/" + "session/timeout" + "</td>");
				stringBuilder.append("<td class=\"content\">GET</td>");
				stringBuilder.append("<td class=\"content\"></td>");
				stringBuilder.append("<td class=\"content\">SESSION_TIMEOUT_MS</td>");
				stringBuilder.append("</tr>");
				stringBuilder.append("</table>");				

				stringBuilder.append("</body>");
				stringBuilder.append("</html>");
				// Sent as text/html so that browsers render the markup rather than showing it as
				// plain text.
				response.setEntity(new StringRepresentation(stringBuilder.toString(), MediaType.TEXT_HTML));
			}
		};
		// The empty template matches the application root when it has no trailing slash.
		router.attach("", mainpage);
		// Templates must match the whole remaining path, so the root with a trailing slash needs its own.
		router.attach("/", mainpage);

		// Returned as the inbound root, so every call to this application is dispatched by this
		// router. A path that matches no template gets Restlet's not-found response.
		return router;
	}

}
