package brinodex.security.sso.persistence;

/**
 * This interface facilitates the ss client to listen for recovery events in the database api
 */
public interface PersistenceSubscriber {

	/**
	 * Called when the database has been recovered
	 */
	public void recover();
	
	/**
	 * @return unique id of the subscriber
	 */
	public String getId();
}
