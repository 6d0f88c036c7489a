/*
 * Command-line entry point that either installs the SSO database or serves it over TCP.
 * parseInputArguments reads the options into static fields and sets mode, ending the process with
 * status 0 on any missing or conflicting option. main then passes those fields to a DBTool: it
 * calls installDatabase for -install, or databaseExists followed by startServer for -run. Install
 * failures are reported on the console rather than thrown.
 */
package brinodex.security.sso.db;

import java.util.Calendar;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.log4j.Logger;

public class Main {
	
	private static final int MODE_INSTALL = 0;
	private static final int MODE_START = 1;
	
	/**
	 * The value 2 matches neither MODE constant. parseInputArguments either replaces it or exits,
	 * so main never acts on it.
	 */
	private static int mode = 2;
	private static String dbName;
	private static String dbDir;
	private static String dbUser;
	private static String dbPass;
	/**
	 * -1 marks the port as unset, and an explicit -dbPort value of -1 is treated the same way.
	 */
	private static int dbPort = -1;
	
	private static Logger log = Logger.getLogger(Main.class);
	
	public static void main(String[] args) {
		
		try {
			
			parseInputArguments(args);
			
			DBTool dbTool = new DBTool();
			
			if(mode == MODE_INSTALL){
				
				System.out.println();
				System.out.println("*************************************************");
				System.out.println("* Installing Single Sign-On Database ...        *");
				System.out.println("*************************************************");
				System.out.println();
				System.out.println(" - directory: "+dbDir);
				System.out.println(" - name: "+dbName);
				System.out.println(" - TCP database user: "+dbUser);
				System.out.println(" - TCP database password: "+dbPass);
				
				try{
					// Errors from installDatabase, such as an existing database, are shown as the
					// Reason line instead of a stack trace.
					dbTool.installDatabase(dbDir, dbName, dbUser, dbPass);
					System.out.println(" - installed: yes");
				} catch(Exception e){
					System.out.println(" - installed: no");
					System.out.println("  - Reason: "+e.getMessage());
				}
				
				System.out.println("*************************************************");
				System.out.println();
				
			} else if(mode == MODE_START){
				
				if( !dbTool.databaseExists(dbDir, dbName) ){
					
					System.out.println("Database '"+dbName+"' in directory '"+dbDir+"' doesn't exist!\n"
							+ "Check parameters or run '-install' to install this database.\nExiting...");
					
					System.exit(0);
					
				}
				
				// After the banner is printed, main returns, and the H2 server thread keeps the
				// process running until it is interrupted.
				dbTool.startServer(dbDir, dbPort);
				
				System.out.println();
				System.out.println("*************************************************");
				System.out.println("*            Single Sign-On Database            *");
				System.out.println("*************************************************");
				System.out.println();
				System.out.println(" - directory: "+dbDir);
				System.out.println(" - name: "+dbName);
				System.out.println(" - TCP port: "+dbPort);
				System.out.println(" - startup date: "+ Calendar.getInstance().getTime());
				System.out.println("*************************************************");
				System.out.println();
				System.out.println("\n\n");
				System.out.println("Press CTRL + C to stop the Single Sign-On Database...");
				System.out.println();
				
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Must run before main reads the static fields. It rejects -install together with -run, or
	 * neither of them, then requires -dbName and -dbDir in both modes, -dbUser and -dbPass only
	 * for -install, and -dbPort only for -run. Each rejection prints a message and exits with
	 * status 0.
	 */
	public static void parseInputArguments(String[] args) throws Exception{
		
		OptionParser parser = new OptionParser();
		
		parser.accepts("install");
		parser.accepts("run");
		parser.accepts("dbUser").withRequiredArg();
		parser.accepts("dbPass").withRequiredArg();
		parser.accepts("dbName").withRequiredArg();
		parser.accepts("dbHost").withRequiredArg();
		parser.accepts("dbPort").withRequiredArg();
		parser.accepts("dbDir").withRequiredArg();
		
		OptionSet options = parser.parse(args);
		
		if( (options.has("run")) && (options.has("install"))){
			
			System.out.println("Error: '-install' and '-run' can't be applied simultaneously!\nExiting...");
			System.exit(0);
			
		} else if( (!options.has("install")) && (!options.has("run")) ){
			
			System.out.println("No command specified!\nUse '-install' or '-run'.\nExiting...");
			System.exit(0);
			
		}
		
		// Read database name and directory
		if(options.has("dbName")){
			dbName = (String) options.valueOf("dbName");
		}
		
		if(options.has("dbDir")){
			dbDir = (String) options.valueOf("dbDir");
		}
		
		if(dbName == null){
			System.out.println("You need to specifify the -dbName option!");
			System.exit(0);
		}
		
		if(dbDir == null){
			System.out.println("You need to specifify the -dbDir option!");
			System.exit(0);
		}
		
		if(options.has("install")){
			
			mode = MODE_INSTALL;
			
			if(options.has("dbUser")){
				dbUser = (String) options.valueOf("dbUser");
			}
			
			if(options.has("dbPass")){
				dbPass = (String) options.valueOf("dbPass");
			}
			
			if(dbUser == null){
				System.out.println("You need to specifify the -dbUser option!");
				System.exit(0);
			}
			
			if(dbPass == null){
				System.out.println("You need to specifify the -dbPass option!");
				System.exit(0);
			}
			
		} else if (options.has("run")){
			
			mode = MODE_START;
			
			if(options.has("dbPort")){
				// A non-numeric port makes parseInt throw NumberFormatException, which reaches the
				// catch in main and is printed.
				dbPort = Integer.parseInt((String) options.valueOf("dbPort"));
			}
			
			if(dbPort == -1){
				System.out.println("You need to specifify the -dbPort option!");
				System.exit(0);
			}

		}
	}
}
