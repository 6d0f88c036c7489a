/*
 * REST resource that lets a logged-in session add, list and remove the stored credentials of its
 * user, with Java-serialized and JSON variants of each operation. Every handler turns the SSO
 * session id from the URL attributes into a username through UserManager, then acts on that user's
 * credentials. The credential-name attribute selects one name, a comma-separated list, or the all
 * keyword. An UnknownSessionException is answered with 404, and a malformed JSON body on add is
 * answered with 400.
 */
package brinodex.security.sso.rest.resources.credentials;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.shiro.session.UnknownSessionException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.rest.RestUtils;
import brinodex.security.sso.rest.resources.SSOResource;
import brinodex.security.sso.user.UserManager;

public class CredentialsResource extends SSOResource {

    /**
     * Passed to logWarning by every handler when it reports a failure.
     */
    private Logger log = Logger.getLogger(CredentialsResource.class);

    public CredentialsResource() {
        // Registering these extensions resolves the "java" and "json" values in the method
        // annotations to media types, so Restlet picks the Java or JSON variant by content
        // negotiation.
        this.getMetadataService().addExtension("java", MediaType.APPLICATION_JAVA_OBJECT);
        this.getMetadataService().addExtension("json", MediaType.APPLICATION_JSON);
    }

    /**
     *
     * @param entity a serialized {@link CredentialData}
     * @throws Exception
     */
    @Post("java")
    public void addCredential(Representation entity) throws Exception {

        // The session id goes straight to getUsername here, with no null or empty check before the
        // try as in the JSON variant.
        String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
        try {
            String username = UserManager.get().getUsername(sessionId);
            // Read only once the session is known.
            CredentialData credential = readObject(entity, CredentialData.class);
            // Only UnknownSessionException is caught, so deserialization or storage errors leave
            // the method as exceptions.
            UserManager.get().addCredential(username, credential);
            getResponse().setStatus(Status.SUCCESS_OK);
        } catch (UnknownSessionException e) {
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            logWarning("POST", MediaType.APPLICATION_JAVA_OBJECT.getName(), e.getMessage(), log);
        }

    }

    @Post("json")
    public void addCredentialJson(JsonRepresentation input) throws Exception {
        try {
            String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
            // Throwing here sends a missing or empty id down the same logging and 404 path as an
            // unknown session.
            if (sessionId == null || sessionId.equalsIgnoreCase("")) {
                throw new UnknownSessionException("Specified session was either null or empty!");
            }

            // The owner of the new credential is the session's user; the USER_NAME field read
            // below is stored on the credential and is not used to pick the owner.
            String username = UserManager.get().getUsername(sessionId);
            JsonRepresentation jr = new JsonRepresentation(input);
            JSONObject credential = jr.getJsonObject();
            // All five fields are required: getString and getBoolean throw JSONException on a
            // missing or mistyped key, which is answered with 400.
            String userName = credential.getString(JSON_USER_NAME);
            String resourceName = credential.getString(JSON_RESOURCE_NAME);
            String credentials = credential.getString(JSON_CREDENTIAL);
            boolean credentialsEncrypted = credential.getBoolean(JSON_ENCRYPTED);
            String credentialsType = credential.getString(JSON_TYPE);

            // The credential is built from the resource name, and the remaining JSON fields are
            // copied onto it.
            CredentialData cred = new CredentialData(resourceName);
            cred.setUserName(userName);
            cred.setEncodedCredentials(credentials);
            cred.setType(credentialsType);
            cred.setCredentialEncrypted(credentialsEncrypted);

            UserManager.get().addCredential(username, cred);
            getResponse().setStatus(Status.SUCCESS_OK);
        } catch (UnknownSessionException e) {
            logWarning("POST", MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);

        } catch (JSONException e) {
            logWarning("POST", MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
        }
    }

    /**
     * The "credentialname" URL parameter can either be a known credential name,
     * multiple credential names separated by comma, "all", or null
     *
     * @return an array of {@link CredentialData}. Will return null if
     * credentialName is not found or is null
     */
    @Get("java")
    public CredentialData[] getCredentials(String... credentialNames) throws Exception {
        // The name is read before the try; a missing name is only checked after the session
        // lookup, so an unknown session still gives 404.
        String credentialName = getUrlParameter(Constants.PARAM_CREDENTIAL_NAME);

        try {
            String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
            if (sessionId == null || sessionId.equalsIgnoreCase("")) {
                throw new UnknownSessionException("Specified session was either null or empty!");
            }

            String username = UserManager.get().getUsername(sessionId);
            // A missing or empty name returns null without changing the response status.
            if (credentialName == null || credentialName.equalsIgnoreCase("")) {
                return null;
            } else if (credentialName.equalsIgnoreCase(Constants.PARAM_CREDENTIAL_ALL)) {
                // "all" is matched case-insensitively and the array from UserManager is returned
                // as is.
                return UserManager.get().getAllCredentials(username);
            } else if (credentialName.contains(",")) {
                List<CredentialData> creds = new ArrayList<CredentialData>();
                // Spaces are removed before splitting, so "mail, vpn" becomes "mail,vpn" and
                // yields ["mail","vpn"]; trailing empty pieces are dropped by split, and names are
                // looked up one by one with misses skipped.
                String[] credNames = credentialName.replace(" ", "").split(",");
                for (String name : credNames) {
                    CredentialData cred = UserManager.get().getCredential(username, name);
                    if (cred != null) {
                        creds.add(cred);
                    }
                }
                // Returns null instead of an empty array when none of the listed names exist.
                if (creds.size() == 0) {
                    return null;
                } else {
                    return creds.toArray(new CredentialData[creds.size()]);
                }
            } else {
                CredentialData cred = UserManager.get().getCredential(username, credentialName);
                if (cred == null) {
                    return null;
                }
                return new CredentialData[]{cred};
            }
        } catch (UnknownSessionException e) {
            logWarning("GET", MediaType.APPLICATION_JAVA_OBJECT.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return null;
        }
    }

    /**
     * The "credentialname" URL parameter can either be a known credential name,
     * multiple credential names separated by comma, "all", or null
     *
     * @return an array of {@link JSONObject}s. Each JSONObject represents a
     * credential
     */
    @Get("json")
    public JSONArray getCredentialsJson(JsonRepresentation jr) {
        // Created before the try so that every path, including the error paths, returns a JSON
        // array, possibly an empty one.
        JSONArray jsonCredentials = new JSONArray();
        try {
            String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
            if (sessionId == null || sessionId.equalsIgnoreCase("")) {
                throw new UnknownSessionException("Specified session was either null or empty!");
            }
            String credentialName = getUrlParameter(Constants.PARAM_CREDENTIAL_NAME);
            String username = UserManager.get().getUsername(sessionId);
            // An empty or missing name leaves the array empty and the status unchanged.
            if (credentialName == null || credentialName.equalsIgnoreCase("")) {
                //do nothing;
            } else if (credentialName.equalsIgnoreCase(Constants.PARAM_CREDENTIAL_ALL)) {
                CredentialData[] creds = UserManager.get().getAllCredentials(username);

                for (CredentialData c : creds) {
                    jsonCredentials.put(RestUtils.credentialToJson(c));
                }
            } else if (credentialName.contains(",")) {
                // Same splitting as the Java variant; names with no stored credential are skipped
                // rather than reported.
                String[] credNames = credentialName.replace(" ", "").split(",");
                for (String name : credNames) {
                    CredentialData c = UserManager.get().getCredential(username, name);
                    if (c != null) {
                        jsonCredentials.put(RestUtils.credentialToJson(c));
                    }
                }
            } else {
                CredentialData c = UserManager.get().getCredential(username, credentialName);
                jsonCredentials.put(RestUtils.credentialToJson(c));
            }
        } catch (UnknownSessionException e) {
            logWarning("GET", MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        } catch (Exception e) {
            logWarning("GET", MediaType.APPLICATION_JSON.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }
        return jsonCredentials;
    }

    /**
     * The "credentialname" URL parameter can either be a known credential name,
     * multiple credential names separated by comma, "all", or null
     *
     * @throws Exception
     */
    @Delete("json|java")
    public void removeCredentials(String... credentialNames) throws Exception {
        try {
            // Any failure in this block, including an unknown or missing session, is caught below
            // and answered with 404.
            String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
            String username = UserManager.get().getUsername(sessionId);

            String credentialName = getUrlParameter(Constants.PARAM_CREDENTIAL_NAME);
            // With no name given, nothing is removed and the status is left at its default.
            if (credentialName != null && !credentialName.equalsIgnoreCase("")) {
                if (credentialName.equalsIgnoreCase(Constants.PARAM_CREDENTIAL_ALL)) {
                    UserManager.get().removeAllCredentials(username);
                } else if (credentialName.contains(",")) {
                    String[] credNames = credentialName.replace(" ", "").split(",");
                    // Names are removed in order, so an exception partway through keeps the
                    // earlier removals and skips the rest.
                    for (String cred : credNames) {
                        UserManager.get().removeCredential(username, cred);
                    }
                } else {
                    UserManager.get().removeCredential(username, credentialName);
                }
                // 204 is set only after every requested removal has completed without throwing.
                getResponse().setStatus(Status.SUCCESS_NO_CONTENT);
            }
        } catch (Exception e) {
            logWarning("DELETE", MediaType.APPLICATION_JAVA_OBJECT.getName(), e.getMessage(), log);
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }
    }
}
