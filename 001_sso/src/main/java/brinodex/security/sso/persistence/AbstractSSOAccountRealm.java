/*
 * Template base for a Shiro realm that authenticates and authorizes SSOAccount users held in a
 * persistent store. Each public operation calls an abstract do-method that a subclass implements
 * against storage, then keeps three in-memory maps in step with it. Accounts are cached by
 * username, and roles by both name and id, with the two role maps always written together. Shiro's
 * authentication and authorization callbacks read accounts through the same cache. On construction
 * the realm subscribes to PersistenceManager and preloads the role caches.
 */
package brinodex.security.sso.persistence;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brinodex.security.sso.exceptions.GeneralAccountException;
import brinodex.security.sso.exceptions.UserAlreadyExistsException;
import brinodex.security.sso.user.RoleCreationException;
import brinodex.security.sso.user.SSOAccount;
import brinodex.security.sso.user.SSORole;
import brinodex.security.sso.user.UnknownRoleException;

/**
 * Real adapter for Apache Shiro. It is capable of authenticating and authorizing
 * SSOAccounts that are persistently stored.
 * <p>
 * This realm is an implementation of Template Pattern. 
 *
 */
public abstract class AbstractSSOAccountRealm extends AuthorizingRealm implements PersistenceSubscriber
{
	protected Logger log = LoggerFactory.getLogger(AbstractSSOAccountRealm.class);
	
	/**
	 * Caches SSOAccounts with the username as key and the SSOAccount entry as value.
	 */
	protected Map<String, SSOAccount> cacheAccounts = new HashMap<String, SSOAccount>();	
	protected Map<String, SSORole> cacheRolesByName = new HashMap<String, SSORole>();
	protected Map<Integer, SSORole> cacheRolesById = new HashMap<Integer, SSORole>();
	
	public static final String SSO_CACHE_ACCOUNTS = "SSO_CACHE_ACCOUNTS";
	public static final String SSO_CACHE_ROLES_BY_NAME = "SSO_CACHE_ROLES_BY_NAME";
	public static final String SSO_CACHE_ROLES_BY_ID = "SSO_CACHE_ROLES_BY_ID";

	
	public AbstractSSOAccountRealm()
	{
		super();
		// With authorization caching off, Shiro calls doGetAuthorizationInfo on every check, so
		// role changes on a cached account take effect at once.
		setAuthorizationCachingEnabled(false);
		
		PersistenceManager.subscribe(this);
		
		// populate cacheRolesById and cacheRolesByName
		try {
			// This runs before any subclass constructor body, so doGetAllRoles must not depend on
			// subclass fields set there. A failure is only printed, leaving the role caches empty
			// until the next getAllRoles call.
			getAllRoles();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/*
	 * --------------------------------------------------------------
	 * Account's methods.
	 * --------------------------------------------------------------
	 */
	
	private void checkAccount(SSOAccount account) throws GeneralAccountException {

		if (account == null) {
			throw new GeneralAccountException("Account was null!");
		}
		if (account.getUsername() == null) {
			throw new GeneralAccountException("Username was null!");
		}
		if (account.getCredentials() == null) {
			throw new GeneralAccountException("Password was null!");
		}		
	}
	
	
	/**
	 * The account is cached under the username of the object returned by doAddAccount. If storage
	 * throws, the cache is left unchanged.
	 */
	public void addAccount(SSOAccount account) throws UserAlreadyExistsException, GeneralAccountException
	{
		SSOAccount addedAccount = doAddAccount(account);
		cacheAccounts.put(addedAccount.getUsername(), addedAccount);		
	}
	protected abstract SSOAccount doAddAccount(SSOAccount account) throws UserAlreadyExistsException, GeneralAccountException;

	
	public SSOAccount readAccount(String username) throws UnknownAccountException, GeneralAccountException 
	{
		// The cache is checked first; storage is read only on a miss. The loaded account is cached
		// under the username it reports.
		SSOAccount account = cacheAccounts.get(username);
		
		if (account == null) {
			account = doReadAccount(username);
			cacheAccounts.put(account.getUsername(), account);
		}
		
		return account;
	}
	protected abstract SSOAccount doReadAccount(String username) throws UnknownAccountException, GeneralAccountException;


	/**
	 * Return all SSOAccount objects, based on the information in the persistence layer.
	 * @return All accounts, as SSOAccount objects, known to this SSO system.
	 */
	
	public Collection<SSOAccount> getAllAccounts()throws GeneralAccountException	{
		// Always goes to storage and does not touch the account cache.
		return doGetAllAccounts();
	}
	
	protected abstract Collection<SSOAccount> doGetAllAccounts()throws GeneralAccountException;

	
	public void updateAccount(SSOAccount account) throws GeneralAccountException
	{
		// The account is validated first, and the cache is replaced only after storage accepts the
		// update. A failed update leaves the old cached copy in place.
		checkAccount(account);
		doUpdateAccount(account);
		cacheAccounts.put(account.getUsername(), account);
	}
	protected abstract void doUpdateAccount(SSOAccount account) throws GeneralAccountException;


	public void removeAccount(String username) throws Exception
	{
		// The cache entry is evicted before storage is changed. If doRemoveAccount fails, the next
		// readAccount reloads the still-stored account.
		cacheAccounts.remove(username);
		doRemoveAccount(username);
	}
	protected abstract void doRemoveAccount(String username) throws GeneralAccountException;



	
	/*
	 * --------------------------------------------------------------
	 * Roles Methods.
	 * --------------------------------------------------------------
	 */
	
	public SSORole addRole(String roleName) throws RoleCreationException
	{
		// Any failure, from storage or from caching, becomes a RoleCreationException naming only
		// the role. The original cause is not attached.
		try {
			SSORole role = doAddRole(roleName);
			cacheRolesById.put(role.getId(), role);
			cacheRolesByName.put(role.getName(), role);
			return role;
		} catch (Exception e) {
			throw new RoleCreationException("Could not create role=" + roleName);
		}
	}
	protected abstract SSORole doAddRole(String roleName) throws Exception;
	
	
	protected SSORole getRole(String rolename) throws UnknownRoleException
	{
		// The lookup is by exact name. On a miss the role is loaded from storage and put into both
		// maps; UnknownRoleException from storage propagates.
		SSORole role = cacheRolesByName.get(rolename);
		if (role == null) {
			role = doGetRole(rolename);
			cacheRolesByName.put(role.getName(), role);
			cacheRolesById.put(role.getId(), role);
		}
		
		return role;
	}
	protected abstract SSORole doGetRole(String roleName) throws UnknownRoleException;

	
	
	public Collection<SSORole> getAllRoles() throws Exception
	{
		Collection<SSORole> roles = null;
		
		// Storage is read only while one of the maps is empty. After that, roles added to storage
		// by other means stay unseen until clearCache empties the maps. The returned collection is
		// a live view of the id map.
		if (cacheRolesById.size() == 0 || cacheRolesByName.size() == 0) {
			roles = doGetAllRoles();
			
			for (SSORole role : roles) {
				cacheRolesById.put(role.getId(), role);
				cacheRolesByName.put(role.getName(), role);
				log.debug("Cached SSORole(" + role.getId() + ", " + role.getName() + ")"); 
			}
		}
		
		return cacheRolesById.values();
	}
	protected abstract Collection<SSORole> doGetAllRoles() throws Exception;
	
	
	public boolean roleExists(String name)
	{
		// This may reach storage through getRole. An unknown role yields false instead of an
		// exception.
		try {
			return getRole(name) != null;
		} catch (UnknownRoleException e) {
			return false;
		}
	}
	
	public void removeRole(String roleName) throws Exception
	{
		// Storage is changed first, so a failed removal leaves both caches intact.
		doRemoveRole(roleName);
		// A role that was never cached has nothing to leave the caches.
		SSORole role = cacheRolesByName.remove(roleName);
		if (role != null) {
			cacheRolesById.remove(role.getId());
		}
	}
	protected abstract void doRemoveRole(String roleName) throws Exception;

	
	public SSORole getRoleById(int roleId) throws UnknownRoleException
	{
		// Only the cache is consulted; there is no fallback to storage.
		SSORole role = cacheRolesById.get(roleId);
		if (role == null) {
			throw new UnknownRoleException("There is no role for roleId=" + roleId);
		}
		
		return role;
	}
	

	public SSORole getRoleByName(String roleName) throws UnknownRoleException
	{   
		// Only the cache is consulted. An exact match is kept, but the loop still runs and returns
		// nothing while role is set.
		SSORole role = cacheRolesByName.get(roleName);		
		Collection<SSORole> roles = cacheRolesByName.values();
		
		for (SSORole currentRole : roles) 
		{
			// Without an exact match the lookup ignores case; for example "admin" finds a role
			// stored as "ADMIN".
			if( role == null && currentRole.getName().equalsIgnoreCase(roleName)) {				
				return currentRole;
			}
		} 
	
		// Reached when neither an exact nor a case-insensitive match exists.
		if (role == null) {
			throw new UnknownRoleException("There is no role for roleName=" + roleName);
		}
		
		return role;
	}

		
	/*
	 * --------------------------------------------------------------
	 * Abstract methods from AuthorizingRealm and its superclass.
	 * --------------------------------------------------------------
	 */
	
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException{
		
		// Only username/password tokens are handled. The password comparison itself is left to
		// Shiro, using the credentials returned in the info.
		UsernamePasswordToken upToken = (UsernamePasswordToken) token;
	
		String username = upToken.getUsername();
		
		// Null username is invalid
		if (username == null) {
			throw new AccountException("Null usernames are not allowed by this realm.");
		}

		try {
			SSOAccount account = readAccount(username);
			return new SimpleAuthenticationInfo(
					account.getUsername(), 
					account.getCredentials(), 
					this.getName());
		}
		catch (Exception e) {
			// Any failure, including an unknown account, reaches Shiro as a plain
			// AuthenticationException carrying only the message.
			throw new AuthenticationException(e.getMessage());
		}		
	}

	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals)	
	{
		if (principals == null) {
			throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
		}

		// The principal from this realm is taken to be the username string.
		String username = (String) getAvailablePrincipal(principals);
		
		try {
			SSOAccount account = readAccount(username);
			Set<String> roles = new HashSet<String>();
			
			for (String role : account.getRoles()) {
				roles.add(role);
			}
			
			return new SimpleAuthorizationInfo(roles);
		}
		catch (Exception e) {
			
			log.error(e.getMessage());
			// Shiro's role checks treat a null result as having no roles, so a lookup failure
			// denies access.
			return null;
		}
	}
	
	
	/*
	 * Convenience methods.
	 */
	public void addAccount(String username, String password) throws UserAlreadyExistsException, GeneralAccountException
	{
		// Passing null roles gives the account an empty role set, because Shiro's asSet maps null
		// to an empty set.
		addAccount(username, password, (String[])null);
	}
	
	public void addAccount(String username, String password, String... roles) throws UserAlreadyExistsException, GeneralAccountException
	{
		Set<String> roleNames = CollectionUtils.asSet(roles);
		SSOAccount account = new SSOAccount(username, password, getName(), roleNames, null);
		addAccount(account);		
	}

	
	public boolean accountExists(String username) throws UnknownAccountException, GeneralAccountException
	{
		try {
			// Only UnknownAccountException means absent; GeneralAccountException propagates to the
			// caller.
			return readAccount(username) != null;
		} catch (UnknownAccountException e) {
			return false;
		}
	}
	
	
	public String getUsername(SSOAccount account) {
		return getUsername(account.getPrincipals());
	}
	
	protected String getUsername(PrincipalCollection principals) {
		return getAvailablePrincipal(principals).toString();
	}
	

	protected void clearCache()
	{
		// Emptying the role maps makes the next getAllRoles call reload every role from storage.
		cacheAccounts.clear();
		cacheRolesById.clear();
		cacheRolesByName.clear();
	}
}
