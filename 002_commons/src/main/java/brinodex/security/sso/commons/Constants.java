/*
 * Shared string keys, relative resource paths under session and credentials, a query parameter
 * name with its "all" value, and role names each paired with a numeric id.
 */
package brinodex.security.sso.commons;

public class Constants {

	public  static final String SERVICE_NAME                    = "sso-service";

	/**
	 * Each of these two keys has a value equal to its constant name.
	 */
	public  static final String SSO_SESSION_ID                  = "SSO_SESSION_ID";
	public  static final String SSO_ACTUAL_DESTINATION          = "SSO_ACTUAL_DESTINATION";
	
	/**
	 * Sub-resources extend a parent path with a slash; for example, session/rich/refresh nests
	 * under session/rich, which nests under session.
	 */
	public  static final String RES_SESSION                  = "session";
	public  static final String RES_SESSION_TIMEOUT          = "session/timeout";
	public  static final String RES_SESSION_REFRESH          = "session/refresh";
	public  static final String RES_SESSION_ROLES            = "session/roles";
	public  static final String RES_SESSION_RICH             = "session/rich";
	public  static final String RES_SESSION_RICH_REFRESH     = "session/rich/refresh";

	public  static final String RES_CREDENTIAL               = "credentials";
	
	public  static final String PARAM_CREDENTIAL_NAME        = "credentialname";
	
	public  static final String PARAM_CREDENTIAL_ALL         = "all";
		
	/**
	 * Each role name is followed by its numeric id, and the ids run from 1 to 3 in the order
	 * declared.
	 */
	public  static final String ROLE_SSO_ADMIN               = "sso_admin";
	public  static final int ROLE_ID_SSO_ADMIN               = 1;
	
	public  static final String ROLE_SSO_USER                = "sso_user";
	public  static final int ROLE_ID_SSO_USER                = 2;
	
	public  static final String ROLE_AUTHENTICATED_WEBAPP_ADMIN      = "authenticated_webapp_admin";
	public  static final int ROLE_ID_AUTHENTICATED_WEBAPP_ADMIN      = 3;
	
	
}
