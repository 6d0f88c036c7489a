/*
 * Refreshes one or more sessions named by the session-id URL parameter and reports each one, as a
 * ClientSession array for the "java" extension or a JSON array for "json". Both handlers split the
 * parameter with getSessionIds and query UserManager for each id. Ids whose lookups throw are
 * collected in couldNotRefresh. That list then decides the response status: not found when exactly
 * one entry was produced and one id failed, otherwise OK, with a reason phrase listing the failed
 * ids when there are any.
 */
package brinodex.security.sso.rest.resources.session;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.resource.Get;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.session.ClientSession;
import brinodex.security.sso.commons.utils.StringDigester;
import brinodex.security.sso.rest.RestUtils;
import brinodex.security.sso.rest.resources.SSOResource;
import brinodex.security.sso.user.UserManager;

public class SessionRichRefreshResource extends SSOResource {

	private Logger log = Logger.getLogger(SessionRichRefreshResource.class);

	public SessionRichRefreshResource() {
		getMetadataService().addExtension("java",
				MediaType.APPLICATION_JAVA_OBJECT);
		getMetadataService().addExtension("json", MediaType.APPLICATION_JSON);
	}

	@Get("java")
	public ClientSession[] richRefreshJava() {
		String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
		String[] sessionIds = getSessionIds(sessionId);
		List<String> couldNotRefresh = new ArrayList<String>();
		List<ClientSession> sessions = new ArrayList<ClientSession>();
		ClientSession session = null;
		// The try/catch/finally is the whole loop body, so each pass adds whatever session holds
		// to sessions. That is full data, or an empty placeholder when a lookup throws.
		for(String sId : sessionIds)
		try {
			// The lookups run even when refreshed is false, so a session that was not refreshed
			// still returns its details, just with isLoggedIn false.
			boolean refreshed = UserManager.get().refreshSession(sId);
			String[] roles = UserManager.get().getRoles(sId);
			String username = UserManager.get().getUsername(sId);
			// The realm password is placed in the ClientSession as read; the JSON handler sends an
			// MD5 checksum instead.
			String password = UserManager.get().getRealm().readAccount(username)
					.getPassword();
			CredentialData[] credentials = 
					UserManager.get().getAllCredentials(username);
			session = new ClientSession(sId, username, password, roles, credentials);
			session.setIsLoggedIn(refreshed);	
		} catch (Exception e) {
			logWarning("GET", MediaType.APPLICATION_JAVA_OBJECT.getName(),
					e.getMessage(), log);
			couldNotRefresh.add(sId);
			session = new ClientSession(sId,"","",new String[] {},new CredentialData[] {});
			session.setIsLoggedIn(false);
		}
		finally
		{
			sessions.add(session);
		}
		// Joins the failed ids with ", ", so failures ["a","b"] give "a, b".
		StringBuilder sb = new StringBuilder();
		String[] invalidSessions = couldNotRefresh.toArray(new String[ couldNotRefresh.size()]);
		for (int i = 0; i < invalidSessions.length; i++)
		{
			sb.append(invalidSessions[i]);
			if (i < invalidSessions.length -1)
			{
				sb.append(", ");
			}
		}
		// Here each id adds one entry, so this means a single requested id that failed, which
		// gives 404. Example: ids "a&b" where b throws give 200 with "Specified sessions b were
		// not refreshed...".
		if (sessions.size() == 1 && couldNotRefresh.size() == 1)
		{
			getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND,
					"Specified session " + couldNotRefresh.get(0) + " were not refreshed due to being invalid.");
		}
		else if (couldNotRefresh.size() > 0){
			getResponse().setStatus(Status.SUCCESS_OK,
					"Specified sessions " + sb.toString() + " were not refreshed due to being invalid.");
		}
		else{
			getResponse().setStatus(Status.SUCCESS_OK);
		}
		return sessions.toArray(new ClientSession[sessions.size()]);
	}

	@Get("json")
	public JSONArray richRefreshJson() {
		String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
		String[] sessionIds = getSessionIds(sessionId);
		List<JSONObject> sessions = new ArrayList<JSONObject>();
		List<String> couldNotRefresh = new ArrayList<String>();
		for(String sId : sessionIds){
			try {
				JSONObject jo = new JSONObject();
				// A session that returns false adds no entry and is not recorded as failed, so it
				// silently drops out of the array.
				boolean refreshed = UserManager.get().refreshSession(sId);
				if (refreshed) {
					String[] roles = UserManager.get().getRoles(sId);
					String username = UserManager.get().getUsername(sId);
					String password = UserManager.get().getRealm()
							.readAccount(username).getPassword();
					CredentialData[] creds = UserManager.get().getAllCredentials(username);
					jo.put(Constants.SSO_SESSION_ID, sId);
					jo.put(JSON_USER_NAME, username);
					jo.put(JSON_PASSWORD,
							StringDigester.get("MD5").doChecksum(password));
					jo.put(JSON_IS_LOGGED_IN, true);
					jo.put(JSON_IS_REFRESHED, true);
					jo.put(JSON_ROLES,roles);
					JSONArray jsonCredentials = new JSONArray();
					// Null credentials yield an empty JSON array rather than a missing key.
					if (creds != null) {
						for (CredentialData c : creds) {
							jsonCredentials
									.put(RestUtils.credentialToJson(c));
						}
					}
					jo.put(JSON_CREDENTIALS,
							jsonCredentials);
					sessions.add(jo);
				}
			} catch (Exception e) {
				logWarning("GET", MediaType.APPLICATION_JSON.getName(),
						e.getMessage(), log);
				// A failed id gets a minimal object holding only its id and isLoggedIn false; if
				// building it throws JSONException, the id is still counted as failed but has no
				// entry.
				JSONObject jo = new JSONObject();
				try {
					jo.put(Constants.SSO_SESSION_ID,sId);
					jo.put(JSON_IS_LOGGED_IN, false);
					sessions.add(jo);
				} catch (JSONException je) {
					je.printStackTrace();
				}
				couldNotRefresh.add(sId);
			}
		}
		StringBuilder sb = new StringBuilder();
		String[] invalidSessions = couldNotRefresh.toArray(new String[ couldNotRefresh.size()]);
		for (int i = 0; i < invalidSessions.length; i++)
		{
			sb.append(invalidSessions[i]);
			if (i < invalidSessions.length -1)
			{
				sb.append(", ");
			}
		}
		// Unlike the Java path, sessions may hold fewer entries than ids. For "a&b" where a
		// returns false and b throws, sessions holds 1 entry and 1 id failed, so the answer is
		// 404.
		if (sessions.size() == 1 && couldNotRefresh.size() == 1)
		{
			getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND,
					"Specified session " + couldNotRefresh.get(0) + " were not refreshed due to being invalid.");
		}
		else if (couldNotRefresh.size() > 0){
			getResponse().setStatus(Status.SUCCESS_OK,
					"Specified sessions " + sb.toString() + " were not refreshed due to being invalid.");
		}
		else{
			getResponse().setStatus(Status.SUCCESS_OK);
		}
		return new JSONArray(sessions);
	}
	
	// Several session ids may be passed, separated by '&'
	private String[] getSessionIds(String sessionId)
	{
		// A missing parameter gives an empty array, so both handlers return an empty result with
		// status 200.
		if (sessionId == null) return new String[0];
		if(!sessionId.contains("&"))
		{
			return new String[] {sessionId};			
		}
		else
		{
			// "a&b&c" gives ["a","b","c"]; split drops trailing empty strings, so "a&" gives
			// ["a"], while "&a" keeps a leading "".
			return sessionId.split("&");
		}
	}
}
