package brinodex.security.sso.persistence;

import java.sql.Connection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brinodex.security.sso.db.DBTool;

/**
 * Holds one shared H2 data source for the SSO layer. While the database is unreachable it retries
 * every 5 seconds and tells every subscriber once a connection succeeds again.
 */
public class PersistenceManager {

	private static Logger log = LoggerFactory.getLogger(PersistenceManager.class);
	private static JdbcDataSource ds;
	private static volatile boolean connectionAlive = false;
	private static ConcurrentHashMap<String, PersistenceSubscriber> listeners = new ConcurrentHashMap<>(); 

	private static ScheduledFuture<?> recoveryHandle;
	private static ScheduledExecutorService scheduler;
	private static Runnable recoverer;
	
	
	public static void setDataSource(JdbcDataSource ds) {
		String url = ds.getURL();
		String user = ds.getUser();
		String password = ds.getPassword();
		
		PersistenceManager.ds = ds;
		
		//setup recovery task
		setupRecoveryTask();

		//Extract db name and dir from url 
		String[] buffer = url.replace("jdbc:h2:", "").split("/");
		// For example, "jdbc:h2:data/ssodb" gives dbName "ssodb" and dbDir "data/". A URL with no
		// slash, such as "jdbc:h2:ssodb", leaves dbDir empty: H2 keeps that database in the
		// current folder.
		String dbName = buffer[buffer.length-1];
		
		String dbDir = url.replace(dbName, "").replace("jdbc:h2:", "");
		
		//Set default values where missing
		if(dbDir==null || dbDir.equalsIgnoreCase("")) {
			dbDir = ".";
		}
		if(dbName==null || dbName.equalsIgnoreCase("")) {
			dbName = "ssodb";
		}
		
		if(!dbDir.endsWith("/")) {
			dbDir = dbDir.concat("/");
		}
		
		if(user==null || user.equalsIgnoreCase("")) {
			user = "brinodex";
		}
		if(password==null || password.equalsIgnoreCase("")) {
			password = "CHANGE_ME";
		}
		if(!url.startsWith("jdbc:h2:tcp://")) {
			log.info("Using embedded database " + dbDir + dbName);
			DBTool dbTool = new DBTool();
			if(!dbTool.databaseExists(dbDir, dbName)) {
				log.info("Database files not found! Creating new database at " + dbDir + dbName);
				try{
					dbTool.installDatabase(dbDir, dbName, user, password);
					connectionAlive = true;
				} catch(Exception e) {
					connectionAlive = false;
					log.error("Couldn't connect to database. Reason: " + e.getMessage() + " Shutting down...");
					initRecovery();
				}
			}		
		} else {
			log.info("Using remote database at " + url);
		}
	}
	
	/**
	 * Gets a database connection
	 * 
	 * @param subscriber the realm subscribing to the connection
	 * @return connection
	 * @throws Exception if connection couldn't be obtained
	 */
	public static Connection getConnection(PersistenceSubscriber subscriber) throws Exception {
		//keep a reference
		listeners.put(subscriber.getId(), subscriber);
		return getConnection();
	}
	
	/**
	 * Gets a database connection
	 * 
	 * @return connection
	 * @throws Exception if connection couldn't be obtained
	 */
	public static Connection getConnection() throws Exception {
		// Every attempt, successful or not, updates connectionAlive, and a failure also starts the
		// retry job before the exception is rethrown.
		try {
			Connection conn = ds.getConnection();
			connectionAlive = true;
			return conn;
		} catch(Exception e) {
			connectionAlive = false;
			log.error("Couldn't get connection!", e);
			initRecovery();
			
			throw e;
		}
	}
	
	
	/**
	 * Recover persistence layer mechanism
	 */
	private static void recover() {
		
		try{
			log.info("Trying to recover persistence...");
			getConnection().close();
			
			log.info("...successfully recovered persistence.");
			
			//inform subscribers
			Iterator<PersistenceSubscriber> iter = listeners.values().iterator();
			// Iterating a ConcurrentHashMap view does not fail if a subscriber is added while
			// recovery runs.
			while(iter.hasNext()) {
				iter.next().recover();
			}
					
			// The retry job is stopped only after a connection has been obtained and all
			// subscribers have been told.
			stopRecovery();
		} catch(Exception e) {
			log.error("Recovery attempt failed!");
		}
	}
	
	
	public static boolean connectionIsAlive() {
		return connectionAlive;
	}
	


	private static void setupRecoveryTask() {
		scheduler = Executors.newScheduledThreadPool(1);
		recoverer = new Runnable() {
			@Override
			public void run() {
				recover();
			}
		};
	}
	
	/**
	 * Starts the recovery job
	 */
	private static synchronized void initRecovery() {
		// At most one retry job is scheduled, so repeated failures while it is pending do not add
		// more.
		if(recoveryHandle==null) {
			recoveryHandle = scheduler.scheduleAtFixedRate(recoverer, 5, 5, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Stops the recover job
	 */
	private static synchronized void stopRecovery() {
		log.info("Stopping recovery...");
		// This runs inside the scheduled task itself, so cancel(true) may interrupt the recovery
		// thread that is calling it.
		recoveryHandle.cancel(true);
		log.info("...recovery stopped.");
		recoveryHandle=null;
	}


	public static void subscribe(PersistenceSubscriber subscriber) {
		// The first subscriber registered under an id is kept here, whereas
		// getConnection(subscriber) replaces any earlier one with the same id.
		if(!listeners.containsKey(subscriber.getId())) {
			listeners.put(subscriber.getId(), subscriber);
		}
	}
	
}
