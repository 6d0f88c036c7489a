/*
 * Checked exception that CredentialData throws when it is used at or after its expiry time.
 */
package brinodex.security.sso.commons.exceptions;

public class CredentialExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public CredentialExpiredException() {
		super();
	}

	public CredentialExpiredException(String message) {
		super(message);
	}
}
