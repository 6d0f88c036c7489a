/*
 * Returns the roles of the session named by the session-id URL parameter, as a String array for
 * "java" or a JSON object under the roles key for "json". Both handlers map failures from
 * UserManager.getRoles to statuses in the same way. An unknown session gives 404 and an unknown
 * account gives 403. GeneralAccountException or any other exception gives 500. Every failure is
 * logged through logWarning.
 */
package brinodex.security.sso.rest.resources.session;

import org.apache.log4j.Logger;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.session.UnknownSessionException;
import org.json.JSONObject;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.resource.Get;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.exceptions.GeneralAccountException;
import brinodex.security.sso.rest.resources.SSOResource;
import brinodex.security.sso.user.UserManager;

public class SessionRolesResource extends SSOResource
{
	private Logger log = Logger.getLogger(SessionRolesResource.class);

	public SessionRolesResource()
	{
        getMetadataService().addExtension("java", MediaType.APPLICATION_JAVA_OBJECT);
        getMetadataService().addExtension("json", MediaType.APPLICATION_JSON);
    }
	
	@Get("java")
    public String[] getRoles()
	{
		// A missing parameter passes null on to getRoles, and the outcome then depends on
		// UserManager.
		String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
		try
		{
            // The Shiro exceptions are RuntimeException subclasses, so their catches must precede
            // catch (Exception) or they would be unreachable.
            return UserManager.get().getRoles(sessionId);
        }
		catch (UnknownSessionException e)
		{
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            logWarning("GET", MediaType.APPLICATION_JAVA_OBJECT.getName(),
            		e.getMessage(), log);
        }
		catch (UnknownAccountException e)
		{
            getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
            logWarning("GET", MediaType.APPLICATION_JAVA_OBJECT.getName(),
            		e.getMessage(), log);
        }
		catch (GeneralAccountException e)
		{
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            logWarning("GET", MediaType.APPLICATION_JAVA_OBJECT.getName(),
            		e.getMessage(), log);
        }
		catch (Exception e)
		{
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            logWarning("GET", MediaType.APPLICATION_JAVA_OBJECT.getName(),
            		e.getMessage(), log);
        }
		// Reached only after a caught failure; the status set in the catch carries the error, and
		// the body is null.
		return null;
    }

	@Get("json")
    public JSONObject getRolesJson()
	{
		String sessionId = getUrlParameter(Constants.SSO_SESSION_ID);
		// Created before the try, so every failure still returns an empty JSON object alongside
		// the error status.
		JSONObject jo = new JSONObject();
		try
		{
			String[] roles = UserManager.get().getRoles(sessionId);
			jo.put(JSON_ROLES, roles);
            getResponse().setStatus(Status.SUCCESS_OK);
        }
		catch (UnknownSessionException e)
		{
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            logWarning("GET", MediaType.APPLICATION_JSON.getName(),
            		e.getMessage(), log);
        }
		catch (UnknownAccountException e)
		{
            getResponse().setStatus(Status.CLIENT_ERROR_FORBIDDEN);
            logWarning("GET", MediaType.APPLICATION_JSON.getName(),
            		e.getMessage(), log);
        }
		catch (GeneralAccountException e)
		{
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            logWarning("GET", MediaType.APPLICATION_JSON.getName(),
            		e.getMessage(), log);
        }
		catch (Exception e)
		{
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            logWarning("GET", MediaType.APPLICATION_JSON.getName(),
            		e.getMessage(), log);
        }
		return jo;
    }
}
