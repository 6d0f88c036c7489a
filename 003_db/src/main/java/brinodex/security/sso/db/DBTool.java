/*
 * Creates an H2 database file, builds its schema, adds a database login, seeds roles, permissions
 * and sample accounts, and can serve the files over TCP. installDatabase sets the shared jdbcUrl
 * field and then calls createTables, createUser and populateTables in that order. Each of these
 * opens its own connection to that URL, turns off auto-commit and commits at the end. createUser,
 * deleteUser and isDatabaseRunning also read jdbcUrl, so they only reach a database on an instance
 * where installDatabase has run. startServer keeps the H2 server in a field that stopServer later
 * stops.
 */
package brinodex.security.sso.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.h2.Driver;
import org.h2.tools.Server;

/**
 * Helper components providing all the functionality to
 * install and run the WiS solution embedded database
 * with all the required tables, users and roles.
 * 
 */

public class DBTool {
	
	private Logger log = Logger.getLogger(DBTool.class);
	/**
	 * Embedded H2 URL built by installDatabase from dbDir and dbName; it is null until then, and
	 * every connection-opening method except shutdownEmbedded reads it.
	 */
	private String jdbcUrl;
	/**
	 * Set by startServer; stopServer dereferences it, so calling stopServer before startServer
	 * throws a NullPointerException.
	 */
	private Server server;
	
    /**
     * These names are spliced into the SQL text below, but the REFERENCES clauses in createTables
     * name users, roles and permissions literally, so renaming any of those three means editing
     * both places.
     */
    private String tableCredentials = "credentials"; 
    private String tableSessions = "sessions";
    private String tableRolePermissions = "role_permissions";
    private String tablePermissions = "permissions"; 
    private String tableUserRoles = "user_roles"; 
    private String tableRoles = "roles"; 
    private String tableUserDetails = "user_details";
    private String tableUsers = "users";
	
	/**
	 * If databaseExists finds the data file, nothing is created. Otherwise the tables are built
	 * before the user, because createUser grants rights on them, and the data is added last. An
	 * exception from createTables or populateTables reaches the caller after the connection is
	 * closed.
	 */
	public void installDatabase(String dbDir, String dbName, String desiredUser, String desiredUserPass) throws Exception {
		
		if( databaseExists(dbDir, dbName) ){
			throw new Exception("The specified database already exists!");
		}
		
		// First of all, create database.
		jdbcUrl = "jdbc:h2:"+dbDir+"/"+dbName;
		// Opening this first connection creates the database file. Holding it until the finally
		// block keeps the embedded database open while each helper opens and closes connections of
		// its own.
		Connection conn = getConnection(jdbcUrl);
		log.debug("Database created at "+jdbcUrl);
		
		try {
			// Create all tables in database
			createTables();
			
			// Create user
			createUser(desiredUser, desiredUserPass);
			
			// Populate tables
			populateTables();
		} finally {
		    log.debug("Closing connection...");
		    conn.close();
		    log.debug("...connection closed.");
		}
		
	}
	
    /**
     * Looks for the H2 data file <dbDir>/<dbName>.h2.db, adding the platform separator only when
     * dbDir lacks one. For example, dbDir "/data" or "/data/" with dbName "sso" both give
     * "/data/sso.h2.db". Only that one suffix is checked.
     */
    public boolean databaseExists(String dbDir, String dbName){
    	
    	String fs = System.getProperty("file.separator");
    	
    	String dbFilePath = new String();
    	
    	if(dbDir.endsWith(fs)){
    		dbFilePath = dbDir + dbName;
    	} else{
    		dbFilePath = dbDir + fs + dbName;
    	}
    	
    	File dbFile = new File( dbFilePath + ".h2.db");
    	
    	return dbFile.exists();
    }
	
	private Connection getConnection(String jdbcUrl) throws SQLException, ClassNotFoundException{
		
	    // Loading the H2 Driver class registers it with DriverManager before the URL lookup.
	    Class.forName(Driver.class.getName());
	    return DriverManager.getConnection(jdbcUrl);
	}
	
	private void createTables() throws SQLException, ClassNotFoundException {
		
		String sqlCommand = new String();
		Statement st = null;
		Connection conn = null;
		
		try{
			
			// Get connection
			
			conn = getConnection(jdbcUrl);
			// All the DDL below runs on this one connection and is committed together at the end;
			// the finally block restores auto-commit before closing.
			conn.setAutoCommit(false);
			
			// Users table
			
			log.debug("Creating table '"+tableUsers+"'...");
			
			// Created first because user_details, user_roles and credentials hold foreign keys to
			// users(id). CACHED keeps rows on disk rather than all in memory, and IF NOT EXISTS
			// leaves an existing table untouched.
			sqlCommand = "CREATE CACHED TABLE IF NOT EXISTS "+tableUsers+"(id INT PRIMARY KEY AUTO_INCREMENT, "+
					"username VARCHAR(100) NOT NULL UNIQUE, pwd VARCHAR(50) NOT NULL)";
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done.");
			
			// Users details
			
			log.debug("Creating table '"+tableUserDetails+"'...");
			
			// Rows go away with their user through ON DELETE CASCADE. user_id has no uniqueness
			// rule here, so one user may have several detail rows.
			sqlCommand = "CREATE CACHED TABLE IF NOT EXISTS "+tableUserDetails+"(user_id INT, "
					+ "firstName VARCHAR(100), lastName VARCHAR(100), email VARCHAR(100),"
					+ "organisation VARCHAR(100), "
					+ "FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE ON UPDATE CASCADE)";
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done.");
			
			// Roles table
			
			log.debug("Creating table '"+tableRoles+"'...");
			
			sqlCommand = "CREATE CACHED TABLE IF NOT EXISTS "+tableRoles+"(id INT PRIMARY KEY AUTO_INCREMENT, "
					+ "role VARCHAR(100) NOT NULL UNIQUE)";
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done.");	
			
			
			// User roles table
			
			log.debug("Creating table '"+tableUserRoles+"'...");
			
			// Links users to roles. The unique key on (user_id, role_id) rejects a duplicate
			// pairing, and both references cascade on delete and on update.
			sqlCommand = "CREATE CACHED TABLE IF NOT EXISTS "+tableUserRoles+"(user_id INT, role_id INT, "
					+ "UNIQUE KEY(user_id, role_id), "
					+ "FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE ON UPDATE CASCADE, "
					+ "FOREIGN KEY (role_id) REFERENCES roles(id) ON DELETE CASCADE ON UPDATE CASCADE)";
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done.");
			
			// User roles index
			
			log.debug("Creating index for table '"+tableUserRoles+"'...");
			
			// Indexes user_id alone, which is the column used to look up the roles of one user.
			sqlCommand = "CREATE INDEX IF NOT EXISTS idx_"+tableUserRoles+" ON " +tableUserRoles+"(user_id)";
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done.");
			
			// Permissions table
			
			log.debug("Creating table '"+tablePermissions+"'...");
			
			sqlCommand = "CREATE CACHED TABLE IF NOT EXISTS "+tablePermissions+"(id INT PRIMARY KEY AUTO_INCREMENT, "+
					"permission VARCHAR(100) NOT NULL UNIQUE)";
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done.");
			
			// Role permissions table
			
			log.debug("Creating table '"+tableRolePermissions+"'...");
			
			// Holds unique (role_id, permission_id) pairs. Deleting a role or a permission removes
			// its links, but only the role reference also cascades on update.
			sqlCommand = "CREATE CACHED TABLE IF NOT EXISTS "+tableRolePermissions+"(role_id INT, permission_id INT, "
					+ "UNIQUE KEY (role_id, permission_id), "
					+ "FOREIGN KEY (role_id) REFERENCES roles(id) ON DELETE CASCADE ON UPDATE CASCADE, "
					+ "FOREIGN KEY (permission_id) REFERENCES permissions(id) ON DELETE CASCADE)"; 
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done.");
			
			// Sessions table
			
			log.debug("Creating table '"+tableSessions+"'...");
			
			// Keyed by a unique id string, with each row holding one session as a blob; no foreign
			// key ties it to users.
			sqlCommand = "CREATE CACHED TABLE IF NOT EXISTS "+tableSessions+"(id VARCHAR(100) NOT NULL UNIQUE, "+ 
					"session LONGBLOB NOT NULL)";
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done");
			
			// Credentials table
			
			log.debug("Creating table '"+tableCredentials+"'...");
			
			// The composite primary key allows one credential per name per user: user 1 may hold
			// "a" and "b", but not two "a" rows.
			sqlCommand = "CREATE CACHED TABLE IF NOT EXISTS "+tableCredentials+"(user_id INT, "
					+ "credential_name VARCHAR(100) NOT NULL, "
					+ "credential LONGBLOB NOT NULL,"
					+ " PRIMARY KEY (user_id, credential_name),"
					+ " FOREIGN KEY (user_id) REFERENCES users(id) ON DELETE CASCADE ON UPDATE CASCADE)"; 
			
			st = conn.createStatement();
			st.executeUpdate(sqlCommand);		
			st.close();
			
			log.debug("...done");
			
			conn.commit();
			
			log.debug("All tables created.");
			
		} catch(ClassNotFoundException e){
			
			log.error("Couldn't find database driver! Aborting...");
			throw e;
			
		} catch(SQLException e){
			
			log.error("...failed!");
			log.error("An SQL error occurred while creating database tables!");
			throw e;
			
		} finally{
			
			if(conn != null){
				conn.setAutoCommit(true);
				conn.close();
			}
			
		}
		
	}
	
	/**
	 * Every INSERT below shares one transaction, and on SQLException it is rolled back. A rerun on
	 * an already seeded database fails on the fixed ids and so leaves no partial rows.
	 */
	private void populateTables() throws SQLException, ClassNotFoundException {
		
		String sqlCommand = new String();
		Statement st = null;
		Connection conn = null;
		
		try{
		
			conn = getConnection(jdbcUrl);
			conn.setAutoCommit(false);
			
			// Populate roles table
			
			log.debug("Populating table '"+tableRoles+"'...");
			
			// Add default roles (sso-admin, sso-user and webapp-admin)
			// the actual IDs of the roles doesn't matter
			// it's the relationship between these IDs in the different
			// tables that matters
			int i = 1;
			
			// i is the base role id: sso_admin gets i=1, sso_user gets 2 and
			// authenticated_webapp_admin gets 3. The role_permissions and user_roles inserts reuse
			// i, i+1 and i+2, so role links follow if i changes.
			String role1 = "sso_admin";
			String role2 = "sso_user";
			String role3 = "authenticated_webapp_admin";
			
			sqlCommand = "INSERT INTO "+tableRoles+" (id, role) values("+i+" , '"+role1+"');"; // i=1
			sqlCommand += "INSERT INTO "+tableRoles+" (id, role) values("+(i+1)+" , '"+role2+"');"; // i=2
			sqlCommand += "INSERT INTO "+tableRoles+" (id, role) values("+(i+2)+" , '"+role3+"');"; // i=3
			
			st = conn.createStatement();
			// The INSERTs are joined with semicolons and sent in a single execute call.
			st.execute(sqlCommand);
			st.close();
			
			log.debug("...done.");
			
			// Populate permissions table
			
			/*
			 * Each permission is built by a series of ':' separated Strings,
			 * where '*' acts as a wildcard.
			 */
			
			log.debug("Populating table '"+tablePermissions+"'...");
			
			// Add default permissions
			
			sqlCommand = "INSERT INTO "+tablePermissions+" (id, permission) values(1, '*');"; 
			sqlCommand += "INSERT INTO "+tablePermissions+" (id, permission) values(2, 'PORTAL:*');"; 		
			sqlCommand += "INSERT INTO "+tablePermissions+" (id, permission) values(3, 'SSOACCOUNT:REGISTER');"; 
			sqlCommand += "INSERT INTO "+tablePermissions+" (id, permission) values(4, 'SSOACCOUNT:EDIT:OWN');"; 
			sqlCommand += "INSERT INTO "+tablePermissions+" (id, permission) values(5, 'SSOACCOUNT:DELETE:OWN');"; 
			sqlCommand += "INSERT INTO "+tablePermissions+" (id, permission) values(6, 'CREDENTIAL:READ:OWN');";
			sqlCommand += "INSERT INTO "+tablePermissions+" (id, permission) values(7, 'CREDENTIAL:ADD:OWN');"; 
			sqlCommand += "INSERT INTO "+tablePermissions+" (id, permission) values(8, 'CREDENTIAL:EDIT:OWN');"; 
			sqlCommand += "INSERT INTO "+tablePermissions+" (id, permission) values(9, 'CREDENTIAL:DELETE:OWN');";
			
			st = conn.createStatement();
			st.execute(sqlCommand);
			st.close();
			
			log.debug("...done.");
			
			// Populate role_permissions table
			
			log.debug("Populating table '"+tableRolePermissions+"'...");
			
			// Role 1 gets permission 1, the bare wildcard; role 2 gets permissions 3 to 9; role 3
			// gets permission 2, PORTAL:*. Permission ids here are the literal ones inserted
			// above, so renumbering those needs the same change here.
			sqlCommand = "INSERT INTO "+tableRolePermissions+" values("+i+", 1);"; // i=1 [ALL permissions, sso-admins]
			sqlCommand += "INSERT INTO "+tableRolePermissions+" values("+(i+1)+", 3);"; // i=2 [REGISTER permission, sso-users]
			sqlCommand += "INSERT INTO "+tableRolePermissions+" values("+(i+1)+", 4);"; // i=2 [EDIT permission, sso-users]
			sqlCommand += "INSERT INTO "+tableRolePermissions+" values("+(i+1)+", 5);"; // i=2 [DELETE permission, sso-users]
			sqlCommand += "INSERT INTO "+tableRolePermissions+" values("+(i+1)+", 6);"; // i=2 [READ permission, sso-users]
			sqlCommand += "INSERT INTO "+tableRolePermissions+" values("+(i+1)+", 7);"; // i=2 [ADD permission, sso-users]
			sqlCommand += "INSERT INTO "+tableRolePermissions+" values("+(i+1)+", 8);"; // i=2 [EDIT permission, sso-users]
			sqlCommand += "INSERT INTO "+tableRolePermissions+" values("+(i+1)+", 9);"; // i=2 [DELETE permission, sso-users]
			sqlCommand += "INSERT INTO "+tableRolePermissions+" values("+(i+2)+", 2);"; // i=3 [PORTAL permission, webapp-admins]
			
			st = conn.createStatement();
			st.execute(sqlCommand);
			st.close();
			
			log.debug("...done.");
			
			// Populate users table
			
			log.debug("Populating table '"+tableUsers+"'...");
			
			// Ids are left to AUTO_INCREMENT, so on an empty table sso-user becomes 1, sso-admin 2
			// and webapp-admin 3. The user_roles and user_details inserts below depend on that
			// order.
			sqlCommand = "INSERT INTO "+tableUsers+" (username, pwd) VALUES('sso-user', 'sso-user');"; // i=1
			sqlCommand += "INSERT INTO "+tableUsers+" (username, pwd) VALUES('sso-admin', 'sso-admin');"; // i=2
			sqlCommand += "INSERT INTO "+tableUsers+" (username, pwd) VALUES('webapp-admin', 'webapp-admin');"; // i=3
			
			st = conn.createStatement();
			st.execute(sqlCommand);
			st.close();
			
			log.debug("...done.");
			
			// Populate user_roles table
			
			log.debug("Populating table '"+tableUserRoles+"'...");
			
			// Traced with i=1: user 1 (sso-user) gets role 2, sso_user; user 2 (sso-admin) gets
			// role 1, sso_admin; user 3 (webapp-admin) gets role 3.
			sqlCommand = "INSERT INTO "+tableUserRoles+" (user_id, role_id) values(1, "+(i+1)+");"; // i=2 (sso-users)
			sqlCommand += "INSERT INTO "+tableUserRoles+" (user_id, role_id) values(2, "+i+");"; // i=1 (sso-admin)
			sqlCommand += "INSERT INTO "+tableUserRoles+" (user_id, role_id) values(3, "+(i+2)+");"; // i=3 (webapp-admin)
			
			st = conn.createStatement();
			st.execute(sqlCommand);
			st.close();
			
			log.debug("...done.");
			
			// Populate users_details table
			
			log.debug("Populating table '"+tableUserDetails+"'...");
			
			// Adds one detail row per seeded user, using the same user ids 1 to 3.
			sqlCommand = "INSERT INTO "+tableUserDetails+" (user_id, firstName, lastName, email, organisation) "
					+ "VALUES(1, 'Ulrik', 'User', 'u.user@sso.example', 'SSO Corp');"; // i=1
			
			sqlCommand += "INSERT INTO "+tableUserDetails+" (user_id, firstName, lastName, email, organisation) "
					+ "VALUES(2, 'Al', 'Admin', 'a.admin@sso.example', 'SSO Corp');"; // i=2
			
			sqlCommand += "INSERT INTO "+tableUserDetails+" (user_id, firstName, lastName, email, organisation) "
					+ "VALUES(3, 'Edwin', 'External', 'e.external@service-provider.example', 'Service Provider');"; // i=3
			
			st = conn.createStatement();
			st.execute(sqlCommand);
			st.close();
			
			log.debug("...done.");
			
			// Nothing from the six inserts is kept unless every one of them succeeded.
			conn.commit();
			
			log.info("All tables populated.");
			
			log.info("\n\nUse the following accounts to get your SSO infrastructure started:\n"
					+ "- sso-user:sso-user [SSO_USER]\n"
					+ "- sso-admin:sso-admin [SSO_ADMIN]\n"
					+ "- webapp-admin:webapp-admin [PORTAL_ADMIN]\n");
			
		} catch(ClassNotFoundException e){
			
			log.error("Couldn't find database driver! Aborting...");
			throw e;
			
		} catch(SQLException e){
			
			log.error("An SQL error occurred while populating database tables!");
			// Nothing of a failed population is kept.
			if(conn != null){
				conn.rollback();
			}
			throw e;
			
		} finally{
			
			if(conn != null){
				conn.setAutoCommit(true);
				conn.close();
			}
			
		}
		
	}
    
	/**
	 * Starts an H2 TCP server on dbPort that accepts connections from other hosts
	 * (-tcpAllowOthers) and resolves database names relative to dbDir (-baseDir). It does not
	 * check that a database exists there.
	 */
	public void startServer(String dbDir, int dbPort) throws Exception{
		
        server = Server.createTcpServer(
                "-tcpAllowOthers", "-tcpPort", Integer.toString(dbPort), "-baseDir", dbDir).start();
		
	}
	
	public void stopServer() throws Exception {
		
		server.stop();
		
	}
	
	/**
	 * Creates an H2 login with ADMIN rights and grants it ALL on the schema tables, so
	 * createTables must have run first. Any exception, including a failed CREATE or GRANT, is
	 * printed and not passed on, and the connection is still closed.
	 */
	public void createUser(String username, String password) throws Exception{
		
		Connection conn = null;
		
		try{
		
			conn = getConnection(jdbcUrl);
			conn.setAutoCommit(false);
		
			// Escape single quotes so the password stays a string literal
			String sqlCommand = "CREATE USER IF NOT EXISTS "+username+" PASSWORD '"
					+String.valueOf(password).replace("'", "''")+"' ADMIN";
			
			// With the password it's, the literal becomes 'it''s'; a null password becomes the
			// text null through String.valueOf. The username goes in unquoted, as an SQL
			// identifier.
			Statement st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
			
			// Grant full access to all tables
			
			sqlCommand = "GRANT ALL ON "+tablePermissions+" TO "+username;
			
			st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
	
			sqlCommand = "GRANT ALL ON "+tableRoles+" TO "+username;
			
			st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
			
			sqlCommand = "GRANT ALL ON "+tableSessions+" TO "+username;
			
			st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
			
			sqlCommand = "GRANT ALL ON "+tableUserDetails+" TO "+username;
			
			st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
			
			sqlCommand = "GRANT ALL ON "+tableRolePermissions+" TO "+username;
			
			st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
			
			sqlCommand = "GRANT ALL ON "+tableUserRoles+" TO "+username;
			
			st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
	
			sqlCommand = "GRANT ALL ON "+tableUsers+" TO "+username;
			
			st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
			
			conn.commit();
					
			log.debug("Created database user "+username+ ".");
		
		} catch(Exception e){
			
			e.printStackTrace();
			
		} finally {
			
			if(conn != null){
				conn.setAutoCommit(true);
				conn.close();
			}
			
		}
		
	}
	
	/**
	 * Drops the H2 login, ignoring an unknown name because of IF EXISTS. It runs in auto-commit
	 * mode, so the drop applies at once; errors are printed, not rethrown.
	 */
	public void deleteUser(String username) throws Exception{
		
		Connection conn = null;
		
		try{
		
			conn = getConnection(jdbcUrl);
		
			String sqlCommand = "DROP USER IF EXISTS "+username;
			
			Statement st = conn.createStatement();
			
			st.execute(sqlCommand);
			st.close();
					
			log.debug("Deleted database user "+username+ ".");
		
		} catch(Exception e){
			
			e.printStackTrace();
			
		} finally{
			
			if(conn != null){
				conn.setAutoCommit(true);
				conn.close();
			}
			
		}
			
	}
	
	/**
	 * Shuts the named embedded database down, closing every connection to it.
	 */
	public void shutdownEmbedded(String dbDir, String dbName) throws Exception {
		
		// Builds the same URL form as installDatabase, with '/' as the separator whatever the
		// platform.
		String url = "jdbc:h2:"+dbDir+"/"+dbName;
		
		getConnection(url).createStatement().execute("SHUTDOWN");
		
	}
	
	/**
	 * Returns true only when getConnection on jdbcUrl succeeds; any failure is printed and gives
	 * false. Before installDatabase sets jdbcUrl it is null, which DriverManager rejects, so the
	 * answer is false.
	 */
	public boolean isDatabaseRunning() throws Exception {
		
		boolean running = false;
		Connection conn = null;
		
		try{
		
		     conn = getConnection(jdbcUrl);
		     running = true;
		     
		} catch(Exception e){
			
			e.printStackTrace();
			
		} finally {
			
			if(conn != null){
				conn.close();
			}
			
		}
		
		return running;
	}
		
}
