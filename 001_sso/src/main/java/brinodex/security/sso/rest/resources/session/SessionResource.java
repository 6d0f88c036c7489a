package brinodex.security.sso.rest.resources.session;

import org.apache.log4j.Logger;
import org.apache.shiro.session.UnknownSessionException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.commons.credentials.UsernamePasswordLogin;
import brinodex.security.sso.rest.resources.SSOResource;
import brinodex.security.sso.user.UserManager;

/**
 * Get, post, delete session
 */
public class SessionResource extends SSOResource {

    private Logger log = Logger.getLogger(SessionResource.class);

    public SessionResource() {
        this.getMetadataService().addExtension("java", MediaType.APPLICATION_JAVA_OBJECT);
        this.getMetadataService().addExtension("json", MediaType.APPLICATION_JSON);
    }

    /**
     * Logs a {@link User} in through POST.<br><br>
     * To do so, send a POST {@link Request} with a
     * {@link UsernamePasswordLogin} '{@link MediaType#APPLICATION_JAVA_OBJECT}.
     * Preferably, the user's password should be sent through an https
     * connection.<br><br>
     * The server will respond with the session's SSO id{@link String}
     *
     * @param entity a serialized {@link UsernamePasswordLogin}
     */
    @Post("java")
    public String login(Representation entity) {
        // Stays null on failure, so a failed login returns no session id, only the 400 status.
        String sessionId = null;
        try {
            UsernamePasswordLogin login = readObject(entity, UsernamePasswordLogin.class);
            sessionId = UserManager.get().login(login.getUsername(), login.getPassword());
            getResponse().setStatus(Status.SUCCESS_OK);
        } catch (Exception e) {
            logWarning("POST", MediaType.APPLICATION_JAVA_OBJECT.getName(), "UsernamePasswordLogin was empty!", log);
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Username and or password not specified!");
        }
        return sessionId;
    }

    @Post("json")
    public JSONObject loginJson(JSONObject login) {
        // On failure the empty object is returned. On success it holds only SSO_SESSION_ID.
        JSONObject jo = new JSONObject();
        try {
            String username = login.getString(JSON_USER_NAME);
            String password = login.getString(JSON_PASSWORD);

            String sessionId = UserManager.get().login(username, password);
            jo.put(Constants.SSO_SESSION_ID, sessionId);
            getResponse().setStatus(Status.SUCCESS_OK);
        } catch (Exception e) {
            logWarning("POST", MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Username and or password not specified!");
        }
        return jo;
    }

    /**
     * Checks if a {@link User} is logged in. <br><br>
     * Used to determine if a session is still up or not. If logged out, client
     * should either log in again or exit.
     *
     * @return true if the session given by the "SSO_SESSION_ID" URL parameter is logged in
     */
    @Get("java")
    public boolean isLoggedIn() {
        String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
        // There is no try block here, so exceptions from isLoggedIn propagate to the framework.
        return UserManager.get().isLoggedIn(sessionId);
    }

    @Get("json")
    public JSONObject isLoggedInJson() {
        String sessionId = this.getUrlParameter(Constants.SSO_SESSION_ID);
        JSONObject jo = new JSONObject();
        try {
            boolean isLoggedIn = UserManager.get().isLoggedIn(sessionId);
            // The JSON variant also reports state through the status. A logged-out session gets
            // 404 while the body still carries IS_LOGGED_IN=false.
            if (!isLoggedIn) {
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            } else {
                getResponse().setStatus(Status.SUCCESS_OK);
            }
            jo.put(JSON_IS_LOGGED_IN, isLoggedIn);
        } catch (Exception e) {
            logWarning("GET", MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }

        return jo;
    }

    /**
     * Logs out the specified {@link User}
     * @throws Exception 
     */
    @Delete("java|json") 
    public void logout() throws Exception {
        String sessionId = this.getUrlParameter(Constants.SSO_SESSION_ID);
        JSONObject jo = new JSONObject();
        try {
            // Only UnknownSessionException maps to 404. Other exceptions propagate.
            boolean isLoggedOut = UserManager.get().logout(sessionId);
            getResponse().setStatus(Status.SUCCESS_OK);
            jo.put(JSON_IS_LOGGED_OUT, isLoggedOut);
        } catch (UnknownSessionException e) {
            logWarning("GET", MediaType.APPLICATION_JAVA_OBJECT.getName() + " or " + MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }
     
    }
}
