/*
 * start makes a private copy of the configuration in a temporary directory and starts
 * SSOServerMain on it. The copied context points the H2 database into that directory and gets two
 * fresh ports, a temporary folder and the caller's values, and the copied web.xml is rewritten to
 * load that copy. The static fields keep the directory and ports for rest, html and later calls.
 * call sends one request and returns its status and body as a Reply.
 */
package brinodex.security.sso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the server as SSOServerMain does, from copies of conf/ with free ports, a temporary
 * database and the given settings; calls it over HTTP, keeping cookies like a browser.
 */
public class TestServer {

	public static File dir;
	public static int htmlPort;
	public static int restPort;

	/**
	 * @param settings pairs of a Configuration property and its value
	 */
	public static void start(Object... settings) throws Exception {
		// Installed as the JVM-wide default before any request, so every later HttpURLConnection
		// stores and sends cookies, which keeps a login across calls.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		dir = Files.createTempDirectory("sso").toFile();
		htmlPort = freePort();
		restPort = freePort();
		String context = new String(Files.readAllBytes(Paths.get("conf/sso-context.xml")), StandardCharsets.UTF_8)
				.replace("jdbc:h2:database/ssodb", "jdbc:h2:" + dir + "/ssodb");
		context = set(set(set(context, "port", htmlPort), "restPort", restPort), "tmpDir", dir + "/tmp");
		// The caller's pairs are applied after the ports and tmpDir, so they can override those
		// too. An odd number of arguments runs past the end of the array.
		for (int i = 0; i < settings.length; i += 2) {
			context = set(context, (String) settings[i], settings[i + 1]);
		}
		String webXml = new String(Files.readAllBytes(Paths.get("conf/web.xml")), StandardCharsets.UTF_8)
				.replace("file:conf/sso-context.xml", "file:" + dir + "/sso-context.xml");
		Files.write(new File(dir, "sso-context.xml").toPath(), context.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "web.xml").toPath(), webXml.getBytes(StandardCharsets.UTF_8));
		SSOServerMain.start(dir + "/web.xml");
	}

	private static String set(String context, String property, Object value) {
		// Rewrites every property written as name="property" value="...". For example, set(ctx,
		// "restPort", 40123) yields name="restPort" value="40123". A property written with its
		// attributes in another order is left unchanged.
		return context.replaceAll("name=\"" + property + "\" value=\"[^\"]*\"",
				"name=\"" + property + "\" value=\"" + value + "\"");
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed again before the number is
		// returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static String rest(String path) {
		return "http://localhost:" + restPort + "/sso-service" + path;
	}

	public static String html(String path) {
		return "http://localhost:" + htmlPort + "/sso-server" + path;
	}

	/**
	 * @return the status code and the body of the answer, redirects followed
	 */
	public static Reply call(String method, String url, String contentType, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json".equals(contentType) ? contentType : "text/html");
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		// For status 400 and above the body is on the error stream, which can be null when there
		// is no body; the returned body is then empty.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
		}
		return new Reply(status, text.toString("UTF-8"));
	}

	public static class Reply {
		public final int status;
		public final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}
}
