package brinodex.security.sso.rest.resources.session;

import org.apache.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.resource.Get;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.rest.resources.SSOResource;
import brinodex.security.sso.user.UserManager;

/**
 * Handles refreshing a session. To do so, the client needs to send a
 * "SSO_SESSION_ID" {@link String} as a URL parameter in a GET request.<br>
 * The resource responds with {@link Status#SUCCESS_OK} if the session was refreshed,
 * or {@link Status#CLIENT_ERROR_NOT_FOUND} otherwise.
 */
public class SessionRefreshResource extends SSOResource{
    
    private Logger log = Logger.getLogger(SessionRefreshResource.class);
    
    public SessionRefreshResource()
    {
        // Registers both extensions so the single "java|json" handler serves either media type.
        this.getMetadataService().addExtension("java", MediaType.APPLICATION_JAVA_OBJECT);
        this.getMetadataService().addExtension("json", MediaType.APPLICATION_JSON);
    }


    /**
     * Any exception from refreshSession, including one for a null or unknown id, becomes 404. No
     * response body is ever produced.
     */
    @Get("java|json")
    public void refreshSession() {
        String sessionId = this.getUrlParameter(Constants.SSO_SESSION_ID);
        try{
            UserManager.get().refreshSession(sessionId);
            getResponse().setStatus(Status.SUCCESS_OK);
            
        }catch(Exception e){
            logWarning("GET", MediaType.APPLICATION_JAVA_OBJECT.getName() + " or "+ MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }
    }
}
