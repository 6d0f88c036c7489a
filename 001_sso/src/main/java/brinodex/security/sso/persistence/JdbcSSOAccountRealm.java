/*
 * Stores single-sign-on accounts, roles, profile details and credentials in relational tables
 * (users, user_roles, roles, user_details, credentials) over JDBC. A read builds an account from
 * four queries in a fixed order, and the id found by the first query keys the credential lookup.
 * Adding and updating turn auto-commit off so every step commits together, and the private
 * closeConnection rolls back whatever is left when a step throws first. Connections come from the
 * dataSource field when it is set, otherwise from PersistenceManager. Credentials are saved as
 * Java-serialized CredentialData blobs, one row per data source name.
 */
package brinodex.security.sso.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.util.JdbcUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.exceptions.GeneralAccountException;
import brinodex.security.sso.exceptions.UserAlreadyExistsException;
import brinodex.security.sso.user.SSOAccount;
import brinodex.security.sso.user.SSORole;
import brinodex.security.sso.user.UnknownRoleException;

public class JdbcSSOAccountRealm extends AbstractSSOAccountRealm {
	
	protected Logger log = LoggerFactory.getLogger(JdbcSSOAccountRealm.class);
	
	/**
	 * Results are read by column index, not by name, so READ_USERNAME_PWD must keep id first and
	 * pwd second for doReadAccount.
	 */
	public static final String ADD_USERNAME_PWD = "INSERT INTO users (username, pwd) VALUES(?,?)";
	public static final String READ_USERNAME_PWD = "SELECT id,pwd FROM users WHERE username=?";
	public static final String UPDATE_USERNAME_PWD = "UPDATE users SET pwd=? WHERE username=?";
	public static final String REMOVE_USERNAME_PWD = "DELETE FROM users WHERE username=?";
	public static final String READ_ALL_USERNAMES = "SELECT username FROM users";
	
	public static final String ADD_USER_ROLE = "INSERT INTO user_roles (user_id, role_id) VALUES(?,?)";
	/**
	 * Joins the three tables on the given username; doReadAccount reads only column 1, the role
	 * name.
	 */
	public static final String READ_USER_ROLES = "SELECT roles.role, roles.id FROM roles, users, user_roles " +
			"WHERE users.username=? AND user_roles.user_id=users.id AND roles.id = user_roles.role_id";
	public static final String REMOVE_USER_ROLE = "DELETE FROM user_roles WHERE user_name=? AND role_id=?";
	public static final String REMOVE_ALL_USER_ROLES = "DELETE FROM user_roles WHERE user_id=?";
	
	public static final String ADD_ROLE = "INSERT INTO roles (role) VALUES(?)";
	public static final String READ_ALL_ROLES = "SELECT id, role FROM roles";
	public static final String REMOVE_ROLE = "DELETE FROM roles WHERE role=?";
	
	public static final String READ_USER_PERMISSIONS = "SELECT permissions.permission FROM permissions, role_permissions, roles " +
			"WHERE permissions.id=role_permissions.permission_id " +
			"AND role_permissions.role_id=roles.id " +
			"AND role_permissions.role_id " +
			"AND roles.role=?";
	
	public static final String ADD_USER_DETAILS = "INSERT INTO user_details (user_id, firstName, lastName, email, organisation) VALUES(?,?,?,?,?)";
	/**
	 * doReadAccount reads columns 2 to 5 of this result as first name, last name, e-mail and
	 * organisation, so user_details must hold them in that order right after user_id.
	 */
	public static final String READ_USER_DETAILS = "SELECT user_details.* FROM user_details, users " +
			"WHERE users.id=user_details.user_id " +
			"AND users.username=?";
	public static final String UPDATE_USER_DETAILS = "UPDATE user_details SET firstName=?, lastName=?, email=?, organisation=? WHERE user_id=?";

	/**
	 * A credential row is keyed by user_id plus credential_name; doUpdateAccount fills
	 * credential_name with CredentialData.getDataSource().
	 */
	public static final String ADD_USER_CREDENTIAL = "INSERT INTO credentials (user_id, credential_name, credential) values(?, ?, ?)";
	public static final String READ_USER_CREDENTIAL = "SELECT credential FROM credentials where user_id=? AND credential_name=?";
	public static final String READ_ALL_USER_CREDENTIALS = "SELECT credential_name, credential FROM credentials where user_id=?";
	public static final String UPDATE_USER_CREDENTIAL = "UPDATE credentials SET credential=? WHERE user_id=? AND credential_name=?";
	public static final String REMOVE_USER_CREDENTIAL = "DELETE FROM credentials WHERE user_id=? AND credential_name=?";
	public static final String REMOVE_ALL_USER_CREDENTIALS = "DELETE FROM credentials WHERE user_id=?";
	
	protected String authenticationQuery = READ_USERNAME_PWD;
	protected String userRolesQuery = READ_USER_ROLES;
	protected String permissionsQuery = READ_USER_PERMISSIONS; //not active
	protected String accountDetailsQuery = READ_USER_DETAILS;


	/**
	 * Statements read by doAddAccount and doUpdateAccount; a replacement must take its parameters
	 * in the same order as the constant it replaces.
	 */
	protected String authenticationInsert = ADD_USERNAME_PWD;
	protected String userRoleInsert = ADD_USER_ROLE;
	protected String accountDetailsInsert = ADD_USER_DETAILS;
	
	protected String authenticationUpdate = UPDATE_USERNAME_PWD;
	protected String accountDetailsUpdate = UPDATE_USER_DETAILS;
	
	protected String userRemove = REMOVE_USERNAME_PWD;

	protected String userRoleRemove = REMOVE_USER_ROLE;
	

	/**
	 * Null unless the private constructor that takes a data source is used; when null,
	 * getConnection asks PersistenceManager instead.
	 */
	protected DataSource dataSource;

	protected boolean permissionsLookupEnabled = false;
	
	/**
	 * Created lazily by get() and shared by every later caller.
	 */
	private static JdbcSSOAccountRealm theInstance;
	
	private JdbcSSOAccountRealm() throws Exception {
	}
	
	private JdbcSSOAccountRealm(JdbcDataSource ds) throws Exception {
		this.dataSource = ds;
	}
	
	/**
	 * This is the default way to get an instance of this class
	 * 
	 * @return the default JdbcSSOAccountRealm
	 */
	public static JdbcSSOAccountRealm get() throws Exception {
		// The first call uses the no-argument constructor, so this instance has no dataSource and
		// draws all its connections from PersistenceManager.
		if(theInstance==null) {
			theInstance = new JdbcSSOAccountRealm();
		}
		return theInstance;
	}
	
	public void setAuthenticationQuery(String authenticationQuery) {
		this.authenticationQuery = authenticationQuery;
	}
	
	public void setUserRolesQuery(String userRolesQuery) {
		this.userRolesQuery = userRolesQuery;
	}
	
	public void setPermissionsQuery(String permissionsQuery) {
		this.permissionsQuery = permissionsQuery;
	}
	
	public void setAccountDetailsQuery(String accountDetailsQuery) {
		this.accountDetailsQuery = accountDetailsQuery;
	}

	
	public void setPermissionsLookupEnabled(boolean permissionsLookupEnabled) {
		this.permissionsLookupEnabled = permissionsLookupEnabled;
	}
	


	@Override
	protected SSOAccount doReadAccount(String username) throws UnknownAccountException, GeneralAccountException {
		
		// Checked before any connection is opened, so a null name costs no database work.
		if (username == null) {
            throw new GeneralAccountException("Null usernames are not allowed by this realm.");
        }
		Connection conn = null;
		SSOAccount account = null;
		PreparedStatement ps = null;

		try {
			conn = getConnection();
			ResultSet rs=null;

			// Holds -1 until the users row is found; past that point it always has the real id.
			int id=-1;
			Set<String> roles = new HashSet<>();
			
			//Parse 1: id and password
			ps = conn.prepareStatement(READ_USERNAME_PWD);
			ps.setString(1, username);
			rs = ps.executeQuery();

			// No row, or a row with a null password, throws UnknownAccountException; that is not
			// an SQLException, so it passes the catch below unchanged while finally still closes
			// the connection.
			if(rs.next()) {
				id = rs.getInt(1);
				String password = rs.getString(2);
				if (password == null) {
					throw new UnknownAccountException("No account found for user [" + username + "]");
				}
				account = new SSOAccount(username, password, getName());
				account.setId(id);
			} else {
				throw new UnknownAccountException("The specified account '" + username + "' doesn't exist!");
			}
			
			//Parse 2: roles
			ps.close();
			ps=conn.prepareStatement(READ_USER_ROLES);
			ps.setString(1, username);
			rs=ps.executeQuery();
			// A set, so a role linked to the user more than once is kept only once.
			while(rs.next()) {
				roles.add(rs.getString(1));
			}
			
			account.setRoles(roles);
			
			//Parse 3: user details
			ps.close();
			ps=conn.prepareStatement(READ_USER_DETAILS);
			ps.setString(1, username);
			rs=ps.executeQuery();
			// The details row is optional; without it the account keeps whatever SSOAccount's
			// constructor set for these fields.
			if(rs.next()) {
				account.setFirstName(rs.getString(2));
				account.setLastName(rs.getString(3));
				account.setEMail(rs.getString(4));
				account.setOrganisation(rs.getString(5));
			}

			//Parse 4: serialized credentials
			ps.close();
			ps = conn.prepareStatement(READ_ALL_USER_CREDENTIALS);
			ps.setInt(1, account.getId());
			rs = ps.executeQuery();
			// Declared outside the loop so the error messages below can name the credential; it is
			// overwritten as each row starts.
			String credentialName = new String();

			while(rs.next()) {
				// Each row has its own try, so a blob that can't be deserialized or cast is logged
				// and skipped, and the account is still returned with its other credentials.
				try {
					credentialName = rs.getString(1);
					byte[] buf = rs.getBytes(2);
					ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf));
					CredentialData cred = (CredentialData)in.readObject();
					account.addCredential(cred);
				} catch (IOException e) {
					log.error("Couldn't deserialize credential '" + credentialName + "' for user '" + username + "'!"); 
				} catch (ClassNotFoundException e) {
					log.error("Couldn't find appropriate class for '" + credentialName + "' for user '" + username + "'!");
				} catch (Exception e) {
					log.error("Couldn't read '" + credentialName + "' for user '" + username + "'!");
				}
			}

			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new GeneralAccountException("Couldn't read account '" + username + "'! Reason: " + e.getMessage());
		} finally {
			JdbcUtils.closeConnection(conn);
		}
		return account;
	}

	@Override
	protected SSOAccount doAddAccount(SSOAccount account) throws UserAlreadyExistsException, GeneralAccountException {
		Connection conn=null;
		PreparedStatement ps=null;
		
		try {
			conn = getConnection();
			
			int userId = -1; //to hold the users database id	
			String username=account.getUsername();
			// getCredentials must return a String here; anything else raises a ClassCastException,
			// which the last catch turns into a GeneralAccountException.
			String password = (String)account.getCredentials();
			String firstName=account.getFirstName();
			String lastName=account.getLastName();
			String eMail=account.getEMail();
			String organisation = account.getOrganisation();			
			
			// With auto-commit off, the user row, details and roles stay uncommitted until the
			// commit below; any exception before it leaves them to the rollback in
			// closeConnection.
			conn.setAutoCommit(false);
			
			try {
				// Any SQLException from this insert is reported as a taken username, whatever its
				// cause.
				ps = conn.prepareStatement(authenticationInsert, Statement.RETURN_GENERATED_KEYS);
				ps.setString(1, username);
				ps.setString(2, password);
				
				ps.executeUpdate();				
			} catch (SQLException e) {	
				// Ends the transaction: H2 keeps the failed insert's table lock past close otherwise.
				conn.rollback();
				throw new UserAlreadyExistsException("Username '" + username + "' is already taken.");
			}
			
			// The generated key is the new users.id, used to link the details and role rows.
			ResultSet rs = ps.getGeneratedKeys();			
			if (rs.next()) {
				userId = rs.getInt(1); 
			    account.setId(userId);
			} 

		    // Missing details are stored as the text "n/a", so a later read returns "n/a" for them
		    // rather than null.
		    if(firstName==null) firstName="n/a";
			if(lastName==null) lastName="n/a";
			if(eMail==null) eMail="n/a";
			if(organisation==null) organisation="n/a";
			    
			try {
				ps = conn.prepareStatement(accountDetailsInsert);
				ps.setInt(1, userId);
				ps.setString(2, firstName);
				ps.setString(3, lastName);
				ps.setString(4, eMail);
				ps.setString(5, organisation);
				ps.executeUpdate();
			} catch (SQLException e) {
				throw new GeneralAccountException("An error occurred: couldn't add user details. Account not created.");
			}
			
			
			// A null role collection is treated as no roles.
			Collection<String> roles = account.getRoles()!=null ? account.getRoles() : new HashSet<String>();
			String currentRole = null;
			for(String role : roles) {
				try {
					currentRole = role;
					// Each role name is resolved to its id; an unknown name is rethrown naming the
					// account, and since the commit is never reached the user and details rows are
					// rolled back too.
					int roleId = getRoleByName(role).getId();
					ps = conn.prepareStatement(userRoleInsert);
					ps.setInt(1, userId);
					ps.setInt(2, roleId);
					ps.executeUpdate();				
					
				} catch (UnknownRoleException e) {
					e.printStackTrace();
					throw new UnknownRoleException("There is no role with roleName=" + role + ".\nAccount '" + username + "' not created!");
				}
			}
			// Auto-commit is turned back on after the commit, so closeConnection finds nothing to
			// roll back.
			conn.commit();
			conn.setAutoCommit(true);
		} catch (UserAlreadyExistsException e) {
			log.error(e.getMessage());
			throw e;
		} catch (GeneralAccountException e) {
			log.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new GeneralAccountException(e.getMessage());
		} finally {
			closeConnection(conn);
		}
		return account;
	}

	@Override
	protected void doUpdateAccount(SSOAccount account) throws GeneralAccountException {
		Connection conn = getConnection();
		PreparedStatement ps = null;
		
		try {
			String username = account.getUsername();
			String password = (String)account.getCredentials();
			String firstName = account.getFirstName();
			String lastName = account.getLastName();
			String eMail = account.getEMail();
			String organisation = account.getOrganisation();

			// Update password
			try {
				// Password, details, roles and credentials form one transaction, committed only at
				// the end of the credentials step.
				conn.setAutoCommit(false);
				ps = conn.prepareStatement(authenticationUpdate);
				ps.setString(1, password);
				ps.setString(2, username);
				ps.executeUpdate();
			} catch(SQLException e) {
				throw new GeneralAccountException("Couldn't update username/password for user '" + username + "'!");
			}
			
			// Update user details
			try {
				ps = conn.prepareStatement(accountDetailsUpdate);
				ps.setString(1, firstName);
				ps.setString(2, lastName);
				ps.setString(3, eMail);
				ps.setString(4, organisation);
				// Details are matched by the account's id, so the account must already carry its
				// database id, as one from doReadAccount does.
				ps.setInt(5, account.getId());
				ps.executeUpdate();				
			} catch (SQLException e) {
				throw new GeneralAccountException("Couldn't update user details for user '" + username + "'!");
			}
			
			// update roles
			try {
				// Roles are replaced as a whole: all links are deleted, then one row is inserted
				// per current role, so an empty or null collection leaves the user with none.
				ps = conn.prepareStatement(REMOVE_ALL_USER_ROLES); //Remove all user_roles
				ps.setInt(1, account.getId());
				ps.executeUpdate();				
				
				Collection<String> userRoles = account.getRoles()!=null ? account.getRoles() : new HashSet<String>();
				for(String role : userRoles) {
					try {
						int roleId = getRoleByName(role).getId();
						ps=conn.prepareStatement(userRoleInsert);
						ps.setInt(1,account.getId());
						ps.setInt(2, roleId);
						ps.executeUpdate();
						ps.close();
					} catch (UnknownRoleException e) {
						throw new GeneralAccountException("Couldn't update roles for user '" + username + "'! Reason: " + e.getMessage());
					}
				}
			} catch (SQLException e) {
				throw new GeneralAccountException("Couldn't update roles for user '" + username + "'! Reason: " + e.getMessage());
			}
			
			try{
				// Credentials are replaced the same way: delete all, then write each as a
				// serialized blob under its data source name, the form doReadAccount deserializes.
				ps = conn.prepareStatement(REMOVE_ALL_USER_CREDENTIALS);
				ps.setInt(1, account.getId());
				ps.executeUpdate();
				
				//Add any new credentials
				CredentialData[] credentials = account.getAllCredentials();
				if(credentials != null) {
					for(CredentialData cred : credentials) {
						ps = conn.prepareStatement(ADD_USER_CREDENTIAL);
						ps.setInt(1, account.getId());
						ps.setString(2, cred.getDataSource());
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						ObjectOutput out = new ObjectOutputStream(bos);
						out.writeObject(cred);
						out.close();
						byte[] buf = bos.toByteArray();
						ps.setBytes(3, buf);
						ps.executeUpdate();
						ps.close();
						bos.close();
					}
				}
				conn.commit();
				conn.setAutoCommit(true);
			} catch(Exception e) {
				log.error("Couldn't add credentials for user '" + username + "'! Reason: " + e.getMessage());
				throw new GeneralAccountException("Couldn't add credentials for user '" + username + "'!");
			}
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Rolls back what a failed update left uncommitted and restores auto-commit before closing, so
	 * the connection is not released with it still off. A failure here is logged and the close
	 * still goes ahead.
	 */
	private void closeConnection(Connection conn) {
		
		try {
			// Auto-commit still off means a transaction was left open by an exception, so its
			// changes are discarded here.
			if(!conn.getAutoCommit()) {
				conn.rollback();
				conn.setAutoCommit(true);
			}
		} catch (Exception e) {
			log.error("Couldn't reset autoCommit to 'true'!", e);
		}

		JdbcUtils.closeConnection(conn);
	}
	

	@Override
	protected void doRemoveAccount(String username) throws GeneralAccountException {
		Connection conn = getConnection();
		try {
			// Only the users row is deleted by name; whether its details, role links and
			// credentials go with it depends on the schema's constraints.
			PreparedStatement ps = conn.prepareStatement(REMOVE_USERNAME_PWD);
			ps.setString(1, username);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new GeneralAccountException("An error occurred removing account '" + username + "'.");
		} finally {
			JdbcUtils.closeConnection(conn);
		}
	}

	@Override
	protected SSORole doGetRole(String name) {
		Connection conn = getConnection();
		try {
			// Looks the role up by its exact name, giving an SSORole with the id and name read
			// back.
			PreparedStatement ps = conn.prepareStatement("SELECT id, role FROM roles WHERE role=?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return new SSORole(rs.getInt(1), rs.getString(2));
			}
		} catch (SQLException e) {
			log.error("Couldn't read role '" + name + "'! Reason: " + e.getMessage());
		} finally {
			JdbcUtils.closeConnection(conn);
		}
		// Reached both when no row matches and after a logged SQLException, so either case reports
		// an unknown role; finally has already closed the connection.
		throw new UnknownRoleException("There is no role for roleName=" + name);
	}

	@Override
	protected Collection<SSORole> doGetAllRoles() throws GeneralAccountException {
	
		Connection conn = getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(READ_ALL_ROLES);
			ResultSet rs = ps.executeQuery();
			// A set of SSORole, so duplicate handling follows SSORole's equals.
			Collection<SSORole> roles = new HashSet<>();
			while(rs.next()) {
				roles.add(new SSORole(rs.getInt(1), rs.getString(2)));
			}
			return roles;
		} catch (SQLException e) {
			throw new GeneralAccountException("Couldn't retrieve roles.");
		} finally {
			JdbcUtils.closeConnection(conn);
		}
	}

	@Override
	protected SSORole doAddRole(String roleName) throws GeneralAccountException {
		Connection conn = getConnection();
		try {
			
			// The generated key becomes the new role's id; an insert that returns no key is
			// reported as a failed add.
			PreparedStatement ps = conn.prepareStatement(ADD_ROLE, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, roleName);
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			
			int roleId;
			if(rs.next()) {
				roleId = rs.getInt(1);
			} else {
				throw new GeneralAccountException("An error occurred adding role '" + roleName + "'.");
			}
			
			return new SSORole(roleId, roleName);
		} catch (SQLException e) {
			throw new GeneralAccountException("An error occurred adding role '" + roleName + "'.");
		} finally {
			JdbcUtils.closeConnection(conn);
		}
	}

	@Override
	protected void doRemoveRole(String role) throws GeneralAccountException {
		Connection conn = getConnection();
		try {
			// Removes the role by name, not by id.
			PreparedStatement ps = conn.prepareStatement(REMOVE_ROLE);
			ps.setString(1, role);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new GeneralAccountException("An error occurred removing role '" + role + "'.");
		} finally {
			JdbcUtils.closeConnection(conn);
		}
	}

	@Override
	protected Collection<SSOAccount> doGetAllAccounts() throws GeneralAccountException {
		Connection conn = getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(READ_ALL_USERNAMES);
			ResultSet rs = ps.executeQuery();
			// All names are collected and the result set closed before any account is read, then
			// each account is loaded in turn by readAccount.
			Collection<String> userNames = new HashSet<>();
			Collection<SSOAccount> accounts = new HashSet<>();
			while(rs.next()) {
				userNames.add(rs.getString(1));
			}
			rs.close();
			for(String username : userNames) {
				accounts.add(readAccount(username));
			}
			return accounts;
		} catch (SQLException e) {
			throw new GeneralAccountException("Couldn't retrieve all accounts.");
		} finally {
			JdbcUtils.closeConnection(conn);
		}
	}
	
	
	/**
	 * Falls back to PersistenceManager only when no data source was given; on any failure it logs
	 * and returns null.
	 */
	private Connection getConnection() {
		Connection conn=null;
		
		try {
			if(dataSource==null) {
				conn = PersistenceManager.getConnection();
			} else {
				conn = dataSource.getConnection();
			}
		} catch (Exception e) {
			log.error("Couldn't get connection!");
		}
		
		return conn;
	}

	/**
	 * Clears the realm's cache and reloads the roles through getAllRoles; a failure is printed and
	 * not thrown, so the caller carries on.
	 */
	public void recover() {
		clearCache();
		
		try {
			getAllRoles();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The realm's name doubles as its id.
	 */
	public String getId() {
		return getName();
	}


}
