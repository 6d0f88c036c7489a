package brinodex.security.sso.user;

/**
 * A role as the roles table holds it.
 */
public class SSORole {

	/**
	 * Both fields are final, so a role never changes once built.
	 */
	private final int id;
	private final String name;

	public SSORole(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
