package brinodex.security.sso.user;

/**
 * Checked exception for a role that could not be stored.
 */
public class RoleCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must catch or declare it.
	 */
	public RoleCreationException(String msg) {
		super(msg);
	}
}
