/*
 * An immutable, serializable pair of username and password that clients post as a Java object to
 * log in through the SSO server's REST service.
 */
package brinodex.security.sso.commons.credentials;

import java.io.Serializable;

public class UsernamePasswordLogin implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String password;

	public UsernamePasswordLogin(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
