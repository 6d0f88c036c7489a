/*
 * Serializable per-login state kept for a session id: user name, password digest, a set of role
 * names, a set of CredentialData objects and a logged-in flag. The constructor passes the password
 * through StringDigester with "MD5", so getPassword returns what that digest produced. Roles and
 * credentials are kept in HashSets built from the arrays given. Their getters return new arrays,
 * or null when the set is empty.
 */
package brinodex.security.sso.commons.session;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.utils.StringDigester;

public class ClientSession implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String sessionId;

	protected String username;

	protected String password;

	protected Set<String> roles;

	/**
	 * CredentialData does not override equals or hashCode, so this set treats only the same
	 * instance as a duplicate, and removeCredential needs that stored instance.
	 */
	protected Set<CredentialData> credentials;

	protected boolean isLoggedIn;

	public ClientSession(String sessionId, String username, String password, String[] roles,
			CredentialData[] credentials) {
		this.sessionId = sessionId;
		this.username = username;
		this.password = StringDigester.get("MD5").doChecksum(password);
		setRoles(roles);
		setCredentials(credentials);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Callers must expect null here: an empty set gives null, not an empty array.
	 */
	public String[] getRoles() {
		if (roles.size() == 0)
			return null;
		return roles.toArray(new String[roles.size()]);
	}

	/**
	 * Duplicates collapse, so {"a","a"} becomes one role; null gives an empty set, which keeps
	 * addRole from meeting a null set.
	 */
	public void setRoles(String[] roles) {
		if (roles == null)
			this.roles = new HashSet<String>();
		else
			this.roles = new HashSet<String>(Arrays.asList(roles));
	}

	public void addRole(String role) {
		this.roles.add(role);
	}

	public void removeRole(String role) {
		this.roles.remove(role);
	}

	public CredentialData[] getCredentials() {
		if (credentials.size() == 0)
			return null;
		return credentials.toArray(new CredentialData[credentials.size()]);
	}

	public void addCredential(CredentialData cred) {
		this.credentials.add(cred);
	}

	public void removeCredential(CredentialData cred) {
		this.credentials.remove(cred);
	}

	public void removeAllCredentials() {
		this.credentials.clear();
	}

	public void setCredentials(CredentialData[] credentials) {
		if (credentials == null)
			this.credentials = new HashSet<CredentialData>();
		else
			this.credentials = new HashSet<CredentialData>(Arrays.asList(credentials));

	}

	public void setIsLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

	public boolean getIsLoggedIn() {
		return this.isLoggedIn;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Prints only the session id and user name, leaving out the password digest, roles and
	 * credentials.
	 */
	public String toString() {
		StringBuffer clienteSessionStringBuffer = new StringBuffer();
		clienteSessionStringBuffer.append("[");
		clienteSessionStringBuffer.append("sessionId=").append(sessionId);
		clienteSessionStringBuffer.append(", ");
		clienteSessionStringBuffer.append("username=").append(username);
		clienteSessionStringBuffer.append("]");
		return clienteSessionStringBuffer.toString();
	}
}
