/*
 * Checked exception for a missing role, with or without a message.
 */
package brinodex.security.sso.exceptions;

public class NoSuchRoleException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public NoSuchRoleException(){}
	
	public NoSuchRoleException(String msg){
		
		super(msg);
		
	}

}
