package brinodex.security.sso.user;

import java.util.Collection;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;

import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.exceptions.GeneralAccountException;
import brinodex.security.sso.exceptions.UserAlreadyExistsException;
import brinodex.security.sso.persistence.AbstractSSOAccountRealm;
import brinodex.webapp.utils.AppContext;

/**
 * Convenience class for user account manipulation.
 *
 */
public class UserManager {
	
	/**
	 * Filled from the "realm" bean on the first get(), which overwrites whatever the "userManager"
	 * bean was created with.
	 */
	private AbstractSSOAccountRealm realm;
	private org.apache.shiro.mgt.SecurityManager securityManager;
	private SessionManager sessionManager;
	/**
	 * Milliseconds, as read from DefaultWebSessionManager. -1 means no timeout was read.
	 */
	private long globalSessionTimeout = -1;

	private UserManager() { }
	
	/**
	 * Lazily set singleton. It is only assigned inside the synchronized get(), so the bean lookup
	 * and wiring run once.
	 */
	private static UserManager USERMANAGER = null;
	
	/**
	 * The first call builds the singleton from the "userManager", "realm", "securityManager" and
	 * "theSessionManager" beans of the application context. Later calls return that same instance
	 * and ignore any context changes.
	 */
	public static synchronized UserManager get() {
		if (USERMANAGER == null) {
			USERMANAGER = (UserManager) AppContext.getApplicationContext().getBean("userManager");
			USERMANAGER.setRealm((AbstractSSOAccountRealm) AppContext.getApplicationContext().getBean("realm"));
			USERMANAGER.setSecurityManager((org.apache.shiro.mgt.SecurityManager) AppContext.getApplicationContext().getBean("securityManager"));
			USERMANAGER.setSessionManager((SessionManager)AppContext.getApplicationContext().getBean("theSessionManager"));
			// Only a DefaultWebSessionManager exposes a global timeout here. With any other
			// session manager the value stays at -1.
			if(USERMANAGER.getSessionManager() instanceof DefaultWebSessionManager) {
				USERMANAGER.globalSessionTimeout = ((DefaultWebSessionManager)USERMANAGER.getSessionManager()).getGlobalSessionTimeout();
			}
		}
		return USERMANAGER;
	}
	
	/**
	 * @return the AbstractSSOAccountRealm object that is used for account handling.
	 */
	public AbstractSSOAccountRealm getRealm() { return realm; }
	/**
	 * Sets the AbstractSSOAccountRealm object that is used for account handling.
	 * @param realm The AbstractSSOAccountRealm object to set.
	 */
	public void setRealm(AbstractSSOAccountRealm realm) { this.realm = realm; }
	
	/**
	 * @return the SecurityManager object that is used for account handling.
	 */
	public org.apache.shiro.mgt.SecurityManager getSecurityManager() { return securityManager; }

	/**
	 * Sets the SecurityManager object.
	 * @param securityManager The SecurityManager object to set.
	 */
	public void setSecurityManager(org.apache.shiro.mgt.SecurityManager securityManager) { this.securityManager = securityManager; }
	
	/**
	 * @return the SessionMangager
	 */
	public SessionManager getSessionManager() { return sessionManager; }

	/**
	 * Sets the SessionManager.
	 * @param sessionManager The SessionManager object to set.
	 */
	public void setSessionManager(SessionManager sessionManager) { this.sessionManager = sessionManager; }

	/**
	 * Adds a new user account to the user realm. If the account's realm name matches the realm name ignoring case,
	 * it is adjusted to the realm's spelling. If an account with the specified user exists already, 
	 * a UserAlreadyExistsException is thrown.
	 * @param account The SSOAccount object to add
	 */
	public void addUser(SSOAccount account) throws UserAlreadyExistsException, GeneralAccountException {
		// Only a case-only mismatch is normalised. A different realm name is passed to addAccount
		// unchanged.
		if (realm.getName().equalsIgnoreCase(account.getRealm()))
			account.setRealm(realm.getName());
		realm.addAccount(account);
	}
	
	/**
	 * Creates and adds a new user account to the realm. If an account with the specified user exists already, 
     * a UserAlreadyExistsException is thrown.
	 * @param username The username
	 * @param password The password
	 * @param role The user role
	 */
	public void addUser(String username, String password, String role) throws UserAlreadyExistsException, GeneralAccountException {
		SSOAccount newAccount = new SSOAccount(username, password, realm.getName());
		newAccount.addRole(role);
		realm.addAccount(newAccount);
	}
	
	/**
	 * Creates and adds a new user account to the specified realm.
	 * @param username The username
	 * @param password The password
	 * @param roles The user roles
	 */
	public void addUser(String username, String password, Set<String> roles) throws UserAlreadyExistsException, GeneralAccountException {
		SSOAccount newAccount = new SSOAccount(username, password, realm.getName());
		newAccount.setRoles(roles);
		realm.addAccount(newAccount);
	}
	
	/**
	 * Creates and adds a new user account to the specified realm.
	 * @param username The username.
	 * @param password The password.
	 * @param firstName The first name of the user.
	 * @param lastName The last name of the user.
	 * @param eMail The E-mail address of the user.
	 * @param organisation The organization of the user.
	 * @param roles One or more roles.
	 */
	public void addUser(String username, String password, String firstName, String lastName, String eMail, String organisation, String... roles) throws UserAlreadyExistsException, GeneralAccountException {
		SSOAccount newAccount = new SSOAccount(username, password, realm.getName());
		newAccount.setFirstName(firstName);
		newAccount.setLastName(lastName);
		newAccount.setEMail(eMail);
		newAccount.setOrganisation(organisation);
		// An empty roles array creates the account with no roles.
		for(String role : roles)
			newAccount.addRole(role);
		realm.addAccount(newAccount);
	}
	
	/**
     * Returns the account identified by the specified username.
	 * @param username The username.
	 * @return The requested SSOAccount object.
	 */
	public SSOAccount getUser(String username) throws UnknownAccountException, GeneralAccountException {
		return realm.readAccount(username);
	}
	
	/**
     * Updates the given account.
	 * @param account The account to update.
	 */
	public void updateUser(SSOAccount account) throws GeneralAccountException {
		realm.updateAccount(account);
	}
	
	/**
	 * Updates the given account if the session id belongs to a logged in user.
	 * @param sessionId
	 * @param account
	 * @throws GeneralAccountException
	 * @throws SessionException
	 */
	public void updateUser(String sessionId, SSOAccount account) throws GeneralAccountException, SessionException {
		// Only the login state of the session is checked. The account passed in is updated
		// whichever user it names.
		if(isLoggedIn(sessionId)) {			
			realm.updateAccount(account);
		} else {
			throw new SessionException("The user identified by session id '"+sessionId+"' isn't logged in (anymore)!");
		}
	}
	
	/**
	 * Removes the specified user account from account realm.
	 * @param username The name of the user account to remove.
	 */
	public void removeUser(String username) throws Exception { realm.removeAccount(username); }
	
	/**
     * Returns the username identified by the given sessionId.
	 * @param sessionId The unique session id for the user to query the username for
     * @return The username identified by the given sessionId.
	 */
	public String getUsername(String sessionId) throws Exception {
		String username = null;
		// Get username based on session object
		Session session = getSecurityManager().getSession(new DefaultSessionKey(sessionId));
		// Shiro stores the principals under this key once a subject has logged in through the
		// session. A session without it yields a null username.
		SimplePrincipalCollection col = (SimplePrincipalCollection) session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
		if(col != null) username = col.getPrimaryPrincipal().toString();
		return username;
	}
	
	/**
     * Checks whether a given sessionId is logged in.
	 * @param sessionId The unique session id for the user to check the login state for.
     * @return True if the user is logged in, false otherwise.
	 */
	public boolean isLoggedIn(String sessionId) {
		// The subject is bound to the existing session id and does not log anyone in. It is
		// authenticated only if that session already carries a login.
		Subject.Builder builder = new Subject.Builder(getSecurityManager());
		builder.sessionId(sessionId);
		Subject subject = builder.buildSubject();
		return subject.isAuthenticated();
	}
	
	/**
	 * Adds a credential.
	 * @param username The user the new credential shall be associated with.
	 * @param credential The credential to add.
	 * @throws Exception
	 */
	public void addCredential(String username, CredentialData credential) throws Exception {
		// A null credential is ignored. A missing user still fails in getUser.
		if(credential==null)
			return;
		
		// Read-modify-write. Concurrent changes to the same account between read and update are
		// overwritten.
		SSOAccount account = getUser(username);
		account.addCredential(credential);
		updateUser(account);		
	}
	
	/**
	 * Returns the requested credential.
	 * @param username The user the credential has been associated with.
	 * @param credentialName The name of the credential to return.
	 * @return The requested credential.
	 * @throws Exception
	 */
	public CredentialData getCredential(String username, String credentialName) throws Exception {		
		SSOAccount account  = getUser(username);
		return account.getCredential(credentialName);
	}
	
	/**
	 * Returns all credentials of the specified user.
	 * @param username The username.
	 * @return An array of CredentialData objects.
	 * @throws Exception
	 */
	public CredentialData[] getAllCredentials(String username) throws Exception {
		SSOAccount account = getUser(username);		
		return account.getAllCredentials();
	}
	
	/**
	 * Removes the credential identified by name.
	 * @param username The username.
	 * @param credentialName The name of the credential to remove.
	 * @throws Exception
	 */
	public void removeCredential(String username, String credentialName) throws Exception {		
		SSOAccount account = getUser(username);
		account.removeCredential(credentialName);
		// Unlike updateUser(sessionId, account), no session check is made.
		realm.updateAccount(account);
	}
	
	/**
	 * Removes all credentials of the specified user account.
	 * @param username
	 * @throws Exception
	 */
	public void removeAllCredentials(String username) throws Exception {
		SSOAccount account = getUser(username);
		account.removeAllCredentials();
		realm.updateAccount(account);
	}
	
	/**
	 * Refreshes the last accessTime of the given session object.
	 * @param sessionId
	 * @return True if the session belongs to a user and was refreshed, false otherwise.
	 * @throws Exception
	 */
	public boolean refreshSession(String sessionId) throws Exception {
		// Get username based on given session object
		String username = getUsername(sessionId);
		// Only sessions that carry a logged-in user are touched. Anonymous sessions keep their
		// last access time.
		if (username != null) {
			// Refresh last accessTime
			Session session = getSecurityManager().getSession(new DefaultSessionKey(sessionId));
			// Updates the last access time, which moves the idle expiry forward by the session
			// timeout.
			session.touch();
			return true;
		}
		return false;
	}
	
    /**
     * Login the user using the specified username and password.
     * @param username The username.
     * @param password The password of the account.
     * @return The session id.
     */
	public String login(String username, String password) throws AuthenticationException {
		// User and password must be non-null and non-empty.
		if (username != null && !username.equalsIgnoreCase("") && password != null && !password.equalsIgnoreCase("")) {
			Subject.Builder builder = new Subject.Builder(getSecurityManager());
			// No session id is set, so the login runs on a fresh subject rather than joining an
			// existing session.
			Subject subject = builder.buildSubject();
			// Bad credentials make Shiro throw an AuthenticationException subtype here, before the
			// isAuthenticated check is reached.
			subject.login(new UsernamePasswordToken(username, password));
			if (subject.isAuthenticated())
				// A new session has been created already => return the appropriate session id.
				return subject.getSession().getId().toString();
			else
				throw new AuthenticationException("Couldn't authenticate user " + username);
		} else {
			throw new AuthenticationException("User and password must be non-null and non-empty!");
		}
	}
	
	/**
	 * Logout the user associated with the given sessionId.
	 * @param sessionId The session id associated with the session to close.
     * @return True if user successfully logged out, false value otherwise.
	 */
	public boolean logout(String sessionId) throws Exception {
		// Get username based on given session object
		String username = getUsername(sessionId);
		// A session without principals counts as not logged in, and false is returned without
		// touching it.
		if (username != null) {
			// Sign out user
			Subject.Builder builder = new Subject.Builder(getSecurityManager());
			builder.sessionId(sessionId);
			Subject subject = builder.buildSubject();
			// Shiro's logout clears the principals and stops the session, so this session id
			// cannot be used again.
			subject.logout();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the user roles for the given sessionId.
	 * @param sessionId The unique session id of the user you want to query the roles for.
	 * @return The user roles.
	 */
	public String[] getRoles(String sessionId) throws UnknownAccountException, GeneralAccountException, Exception {
		String[] roles = null;		
		String username = getUsername(sessionId);
		SSOAccount account = getUser(username);
		Collection<String> userRoles = account.getRoles();
		// Returns null, not an empty array, when the account has no role collection.
		if(userRoles!=null)
			roles = userRoles.toArray(new String[userRoles.size()]);
		return roles;
	}

	/**
	 * Returns -1 unless the session manager is a DefaultWebSessionManager.
	 */
	public long getGlobalSessionTimeout() {
		return globalSessionTimeout;
	}

}
