/*
 * Reports the global session timeout from UserManager in three forms chosen by extension: a raw
 * long for "java", a JSON object for "json" and a sentence in milliseconds for "html". Exceptions
 * are not caught here and propagate to Restlet.
 */
package brinodex.security.sso.rest.resources.session;

import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.resource.Get;

import brinodex.security.sso.rest.resources.SSOResource;
import brinodex.security.sso.user.UserManager;

public class SessionTimeoutResource extends SSOResource {

	public SessionTimeoutResource() {
		getMetadataService().addExtension("java",
				MediaType.APPLICATION_JAVA_OBJECT);
		getMetadataService().addExtension("json", MediaType.APPLICATION_JSON);
		getMetadataService().addExtension("html", MediaType.TEXT_HTML);

	}

	@Get("java")
	public long getTimeout() throws Exception {
		return UserManager.get().getGlobalSessionTimeout();
	}

	@Get("json")
	public JSONObject getTimeoutJson() throws Exception {
		JSONObject jo = new JSONObject();
		jo.put(JSON_SESSION_TIMEOUT_MS,
				UserManager.get().getGlobalSessionTimeout());
		return jo;
	}

	@Get("html")
	public String getTimeoutHtml() throws Exception {
		return "Global session timeout = "
				+ UserManager.get().getGlobalSessionTimeout() + " ms.";
	}

}
