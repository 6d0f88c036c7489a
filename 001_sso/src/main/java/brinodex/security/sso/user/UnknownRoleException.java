package brinodex.security.sso.user;

/**
 * Unchecked exception for a role name or id that no role has.
 */
public class UnknownRoleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public UnknownRoleException(String msg) {
		super(msg);
	}
}
