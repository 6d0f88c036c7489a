/*
 * Checked exception raised when adding an account clashes with an existing one; the message is
 * optional.
 */
package brinodex.security.sso.exceptions;

public class UserAlreadyExistsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UserAlreadyExistsException() {}
	
	public UserAlreadyExistsException(String msg) {
		super(msg);
	}

}
