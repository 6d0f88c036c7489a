/*
 * Converts a credential into the JSON form the REST resources use, with keys taken from the
 * field-name constants of SSOResource.
 */
package brinodex.security.sso.rest;

import org.json.JSONObject;

import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.rest.resources.SSOResource;

public class RestUtils {

	/**
	 * Converts credential object ({@link CredentialData}) to JSON object ({@link org.json.JSONObject}).
	 */
	public static JSONObject credentialToJson(CredentialData c) throws Exception {
		// Every field is written on each call, and the credential stays in the encoded form its
		// getter returns; a null argument fails before any key is set.
		JSONObject jo = new JSONObject();
		jo.put(SSOResource.JSON_RESOURCE_NAME, c.getDataSource());
		jo.put(SSOResource.JSON_USER_NAME, c.getUserName());
		jo.put(SSOResource.JSON_TYPE, c.getType());
		jo.put(SSOResource.JSON_CREDENTIAL, c.getEncodedCredentials());
		jo.put(SSOResource.JSON_ENCRYPTED, c.isCredentialEncrypted());
		return jo;
	}
}
