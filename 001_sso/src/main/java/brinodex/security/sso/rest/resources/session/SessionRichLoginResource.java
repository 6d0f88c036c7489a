package brinodex.security.sso.rest.resources.session;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.credentials.UsernamePasswordLogin;
import brinodex.security.sso.commons.session.ClientSession;
import brinodex.security.sso.commons.utils.StringDigester;
import brinodex.security.sso.rest.RestUtils;
import brinodex.security.sso.rest.resources.SSOResource;
import brinodex.security.sso.user.UserManager;

/**
 * Rich login functions: logs a user in and returns the session together with
 * the user's roles and credentials.
 */
public class SessionRichLoginResource extends SSOResource {

    private Logger log = Logger.getLogger(SessionRichLoginResource.class);

    public SessionRichLoginResource() {
        this.getMetadataService().addExtension("java", MediaType.APPLICATION_JAVA_OBJECT);
        this.getMetadataService().addExtension("json", MediaType.APPLICATION_JSON);

    }

    /**
     * Logs a {@link User} in through the following steps:
     * <ul>
     * <li>1) Logs in the {@link User}. </li>
     * <li>2) Retrieves the {@link User}'s roles and available credentials</li>
     * <li>3) Builds a {@link ClientSession} from them. </li>
     * </ul>
     *
     * Preferably, the user's password should be sent through an https
     * connection.<br><br>
     *
     * @param entity a serialized {@link UsernamePasswordLogin} instance
     * @return the {@link ClientSession}, or null if the login failed
     * @throws Exception
     */
    @Post("java")
    public ClientSession loginAll(Representation entity) throws Exception {
        // Stays null when any step fails, so the caller gets no session together with the 400
        // status.
        ClientSession session = null;
        try {
            UsernamePasswordLogin login = readObject(entity, UsernamePasswordLogin.class);
            String sessionId = UserManager.get().login(login.getUsername(), login.getPassword());

            // Roles and username are looked up through the new session id. The username that
            // session resolves to, not the submitted one, keys the credential lookup.
            String[] roles = UserManager.get().getRoles(sessionId);
            String username = UserManager.get().getUsername(sessionId);
            CredentialData[] credentials = UserManager.get().getAllCredentials(username);

            // The ClientSession carries the submitted password alongside the session id, roles and
            // credentials.
            session = new ClientSession(sessionId, username, login.getPassword(), roles, credentials);
            session.setIsLoggedIn(true);

            getResponse().setStatus(Status.SUCCESS_OK);
        } catch (Exception e) {
            // Every failure, whether reading the body, the login itself or the lookups, logs the
            // same fixed text and returns 400.
            logWarning("POST", MediaType.APPLICATION_JAVA_OBJECT.getName(), "UsernamePasswordLogin was empty!", log);
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Username and or password not specified!");
        }
        return session;
    }

    /**
     * Logs a {@link User} in through the following steps:
     * <ul>
     * <li>1) Logs in the {@link User}. </li>
     * <li>2) Retrieves the {@link User}'s roles and available credentials</li>
     * <li>3) Returns them in a {@link JSONObject}. </li>
     * </ul>
     *
     * Preferably, the user's password should be sent through a secure https
     * connection.<br><br>
     *
     * @param login a {@link JSONObject} with the following structures: <br>
     * {USER_NAME: String representing the user's username,<br>
     * PASSWORD: String representing the user's password.
     * }
     * @return a {@link JSONObject} with the session's SSO id, username, login state,
     * MD5 checksum of the password, roles and credentials
     */
    @Post("json")
    public JSONObject loginAllJson(JSONObject login) {
        JSONObject jo = new JSONObject();
        // Declared outside the try so the catch can tell which field failed. username stays null
        // when USER_NAME was missing; password stays null when only PASSWORD was missing.
        String username = null;
        String password = null;
        try {
            username = login.getString(JSON_USER_NAME);
            password = login.getString(JSON_PASSWORD);

            String sessionId = UserManager.get().login(username, password);

            String[] roles = UserManager.get().getRoles(sessionId);
            // Replaced by the name the session resolves to, which keys the credential lookup
            // below.
            username = UserManager.get().getUsername(sessionId);
            CredentialData[] creds = UserManager.get().getAllCredentials(username);

            // No status is set on success. The body holds the session id, username,
            // IS_LOGGED_IN=true, an MD5 checksum of the password instead of the password, roles
            // and credentials.
            jo.put(Constants.SSO_SESSION_ID, sessionId);
            jo.put(JSON_USER_NAME, username);
            jo.put(JSON_IS_LOGGED_IN, true);
            jo.put(JSON_PASSWORD, StringDigester.get("MD5").doChecksum(login.getString(JSON_PASSWORD)));
            jo.put(JSON_ROLES, roles);

            // If a conversion throws, the login has already happened. The response is then 400
            // with jo still holding the fields put before the failure.
            JSONArray jsonCredentials = new JSONArray();
            for (CredentialData c : creds) {
                jsonCredentials.put(RestUtils.credentialToJson(c));
            }

            jo.put(JSON_CREDENTIALS, jsonCredentials);
        } catch (Exception e) {
            logWarning("POST", MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            // Precedence: a missing username is reported first, then a missing password. Anything
            // else, such as rejected credentials, gets the generic message.
            if (username == null || username.equalsIgnoreCase("")) {
                getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Field '" + JSON_USER_NAME + "' cannot be empty!");
            } else if (password == null || password.equalsIgnoreCase("")) {
                getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Field '" + JSON_PASSWORD + "' cannot be empty!");
            } else {
                getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Username and or password not specified!");
            }
        }
        return jo;
    }
}
