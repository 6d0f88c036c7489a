/*
 * Checked exception that CredentialData throws when a required constructor or setter argument is
 * null.
 */
package brinodex.security.sso.commons.exceptions;

public class NullParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public NullParameterException() {
		super();
	}

	public NullParameterException(String message) {
		super(message);
	}
}
