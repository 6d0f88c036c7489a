/*
 * Extends Shiro's SimpleAccount, which holds the username as its primary principal and the
 * password as its credentials. This class adds a database id, a realm name, profile fields and a
 * map of credential records. The map is keyed by each record's getDataSource value and keeps
 * insertion order, so getAllCredentials lists records in the order their keys were first added.
 */
package brinodex.security.sso.user;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authz.Permission;

import brinodex.security.sso.commons.credentials.CredentialData;

/**
 * A Shiro account with the user's details and credentials, which are kept by resource name.
 */
public class SSOAccount extends SimpleAccount {

	private static final long serialVersionUID = 1L;

	private int id;
	/**
	 * A copy of the realm name given to the constructor. setRealm changes only this field, not the
	 * realm name held inside the principals.
	 */
	private String realm;
	private String firstName;
	private String lastName;
	private String eMail;
	private String organisation;
	private Map<String, CredentialData> credentials = new LinkedHashMap<String, CredentialData>();

	public SSOAccount(String username, String password, String realmName) {
		super(username, password, realmName);
		this.realm = realmName;
	}

	public SSOAccount(String username, String password, String realmName, Set<String> roleNames,
			Set<Permission> permissions) {
		super(username, password, realmName, roleNames, permissions);
		this.realm = realmName;
	}

	public String getUsername() {
		// Assumes the primary principal is a String, as both constructors make it.
		return (String) getPrincipals().getPrimaryPrincipal();
	}

	/**
	 * Shiro's getCredentials holds the password, unlike getCredential(name), which reads the map.
	 * The cast fails if the credentials were set to anything but a String.
	 */
	public String getPassword() {
		return (String) getCredentials();
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getRealm() { return realm; }
	public void setRealm(String realm) { this.realm = realm; }

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public String getEMail() { return eMail; }
	public void setEMail(String eMail) { this.eMail = eMail; }

	public String getOrganisation() { return organisation; }
	public void setOrganisation(String organisation) { this.organisation = organisation; }

	/**
	 * Adds the credential under its resource name, replacing one of the same name.
	 */
	public void addCredential(CredentialData credential) {
		// Replacing an existing key keeps that key's original position in the iteration order.
		credentials.put(credential.getDataSource(), credential);
	}

	/**
	 * @return the credential for the resource name, or null
	 */
	public CredentialData getCredential(String name) {
		return credentials.get(name);
	}

	/**
	 * @return all credentials, an empty array where there are none
	 */
	public CredentialData[] getAllCredentials() {
		// A new array is built on each call, so changing it leaves the map untouched.
		return credentials.values().toArray(new CredentialData[credentials.size()]);
	}

	public void removeCredential(String name) {
		credentials.remove(name);
	}

	public void removeAllCredentials() {
		credentials.clear();
	}
}
