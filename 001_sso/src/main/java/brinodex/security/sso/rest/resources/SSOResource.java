/*
 * Base class for the REST resources in this package. It holds the JSON field names shared by
 * request and response bodies. It also offers helpers that read a request cookie, a URL attribute
 * or a serialized request body, and that log a failed request together with the client address and
 * target URI. Subclasses call these from their handlers, and the helpers work only on the current
 * request and response.
 */
package brinodex.security.sso.rest.resources;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.restlet.data.Cookie;
import org.restlet.representation.Representation;
import org.restlet.resource.ServerResource;
import org.restlet.util.Series;

import brinodex.security.sso.commons.credentials.CredentialData;

public abstract class SSOResource extends ServerResource {
    
    public static final String JSON_USER_NAME = "USER_NAME";
    public static final String JSON_PASSWORD = "PASSWORD";
    public static final String JSON_RESOURCE_NAME = "RESOURCE_NAME";
    public static final String JSON_ROLES = "ROLES";
    public static final String JSON_CREDENTIAL = "CREDENTIAL";
    public static final String JSON_CREDENTIALS = "CREDENTIALS";
    public static final String JSON_TYPE = "TYPE";
    public static final String JSON_ENCRYPTED = "ENCRYPTED";
    public static final String JSON_IS_LOGGED_IN = "IS_LOGGED_IN";
    public static final String JSON_IS_LOGGED_OUT = "IS_LOGGED_OUT";
    public static final String JSON_IS_REFRESHED = "IS_REFRESHED";
    public static final String JSON_SESSION_TIMEOUT_MS = "SESSION_TIMEOUT_MS";    
    
    public String extractCookieParameter(String parameterName) {
        //Iterate over compatible cookies
        String value = null;
        // Cookie names are matched exactly and case-sensitively, and the loop stops at the first
        // match, so a repeated name yields its first value; no match returns null.
        Series<Cookie> cookies = this.getRequest().getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(parameterName)) {
                value = cookie.getValue();
                break;
            }
        }
        return value;
    } 
    
    public String getUrlParameter(String name){
        // Request attributes are read here instead of the query string, and an absent name returns
        // null.
        Map<String, Object> map = this.getRequestAttributes();
        // The cast throws ClassCastException if the attribute holds a non-String value.
        return (String) map.get(name);
    }

    /**
     * Reads a serialized object of the given type from a request entity, refusing any other class
     * before it is instantiated.
     */
    protected <T> T readObject(Representation entity, Class<T> type) throws Exception {
        // The whole entity is buffered in memory before deserialization.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.write(body);
        return CredentialData.deserialize(body.toByteArray(), type);
    }

    protected void logWarning(String httpMethod, String contentType, String msg, Logger log) {
        // Passing a null logger skips logging entirely.
        if (log != null) {
            
            String clientAddress = this.getClientInfo().getAddress();
            String targetUri = this.getRequest().getResourceRef().toUri().toString();
            log.warn(httpMethod + " request [content-type=" + contentType + "] from client '" + clientAddress + "' to resource '" + targetUri + "' failed. Reason: " + msg);
        }
    }    

}
