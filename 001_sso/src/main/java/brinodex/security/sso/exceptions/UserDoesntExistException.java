/*
 * Checked exception with no message and only the default constructor.
 */
package brinodex.security.sso.exceptions;

public class UserDoesntExistException extends Exception
{
	private static final long serialVersionUID = 1L;

}
