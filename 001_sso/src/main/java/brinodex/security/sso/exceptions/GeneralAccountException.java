/*
 * Checked exception for rejected account data; it carries only a message.
 */
package brinodex.security.sso.exceptions;

public class GeneralAccountException extends Exception
{
	private static final long serialVersionUID = 1L;

	public GeneralAccountException(String msg) {
		super(msg);
	}

}
