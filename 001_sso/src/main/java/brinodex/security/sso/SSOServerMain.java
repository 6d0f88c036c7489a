package brinodex.security.sso;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.security.ProtectionDomain;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.resource.Resource;

import brinodex.security.sso.rest.SSORestApplication;
import brinodex.webapp.utils.WebAppUtils;

/**
 * The stand-alone application, that makes the SSO functionality and features available at runtime.
 * <p>
 * This GUI can be started from a Java method, or from the command line. Received, properly instantiated 
 * Restlet applications and Apache Wicket pages are injected into this stand-alone application.   
 *
 */
public class SSOServerMain
{
	private static Logger log = Logger.getLogger(SSOServerMain.class);
	
	private static int ALLOWED_SHUTDOWN_TIME = 5000; // time in milliseconds
	public static final String CONNECTOR_REST_FRONTEND 	= "connector_rest_frontend";
	public static final String CONNECTOR_HTML_FRONTEND 	= "connector_html_frontend";
	
	private static Server server = null;

	/**
	 * Starts the SSO Server with desriptor 'pathToDescriptor' that specifies which web pages
	 * and Restlet applications will be deployed.
	 * 
	 * @param pathToDescriptor
	 * @throws Exception
	 */
	public static void start(String pathToDescriptor) throws Exception
	{
		// Runs the same path as the command line, including System.exit on a missing descriptor.
		main(new String[]{ pathToDescriptor });
	}   
	
	public static void shutdown() throws Exception
	{
		// Throws NullPointerException if called before deploy has created the server.
		server.stop();
	}
	
	/**
	 * Entry method for the SSO Server command line application.
	 * 
	 * @param args
	 * 			The location of the descriptor file, that specifies which web pages and Restlet applications will be deployed
	 * @throws Exception			
	 */
    public static void main(String[] args) throws Exception
    {
		if (args.length == 0) {
			System.out.println("[ERROR] - Please specify the path to the web application descriptor (e.g. '/somedir/conf/web.xml'). Exiting...");
			System.exit(1);
		}
    	
		/*
		 * Deploy web application with Jetty.
		 */
		
    	String descriptor = args[0];
    	if (!WebAppUtils.descriptorExists(descriptor)) {
    		log.error("WebApp descriptor '" + descriptor + "' doesn't exist! Shutting down...");
    		System.exit(1);
    	}
    	
    	// The application name becomes the HTML context path, so deploy serves the web app under
    	// "/" + appName.
    	String appName = WebAppUtils.getApplicationName(descriptor, "org.apache.wicket.protocol.http.WicketFilter");
    	
    	/*
    	 * Get configuration.
    	 */
		
		Configuration config = getConfiguration(descriptor);

        deploy(descriptor, appName, config); 
        // Runs after server.start() has returned, so the banner appears once both connectors are
        // listening.
        showConfiguration(config);
    } 
	
	private static void deploy(String descriptor, String appName, Configuration config) throws Exception
	{
		server = new Server();
		server.setStopAtShutdown(true);
		// Stop waits up to ALLOWED_SHUTDOWN_TIME (5000 ms) for open requests before closing.
		server.setGracefulShutdown(ALLOWED_SHUTDOWN_TIME);
      
		/*
		 * --------------------------------------------------------------------------------------------------------------
		 * Connector config.
		 * --------------------------------------------------------------------------------------------------------------
		 */
		
		if (config.getSsl()) {
			// Connector for HTML Frontend (without client authentication):
			SslSocketConnector conHtmlFrontend = new SslSocketConnector();
			conHtmlFrontend.setName(CONNECTOR_HTML_FRONTEND);
			conHtmlFrontend.setHost(config.getHost());
			conHtmlFrontend.setPort(config.getPort());
			conHtmlFrontend.setKeystore(config.getKeyStore());
			conHtmlFrontend.setKeyPassword(config.getKeyStorePass());
			// Browser clients connect without a certificate; only the REST connector below demands
			// one.
			conHtmlFrontend.setNeedClientAuth(false);

			// Additional connector to authenticate clients for REST service:
			SslSocketConnector conRestFrontend = new SslSocketConnector();
			conRestFrontend.setName(CONNECTOR_REST_FRONTEND);
			conRestFrontend.setHost(config.getHost());
			conRestFrontend.setPort(config.getRestPort());
			conRestFrontend.setKeystore(config.getKeyStore());
			conRestFrontend.setKeyPassword(config.getKeyStorePass());
			conRestFrontend.setTruststore(config.getTrustStore());
			conRestFrontend.setTrustPassword(config.getTrustStorePass());
			// REST callers must present a certificate that the truststore accepts, otherwise the
			// TLS handshake fails.
			conRestFrontend.setNeedClientAuth(true);

			server.addConnector(conHtmlFrontend);
			server.addConnector(conRestFrontend);			
		} else {
			// Both frontends still use separate ports and connector names, so the context routing
			// below works the same way.
			log.warn("SSL disabled, communication isn't secure. Don't run SSO Server without SSL in production!");

			SocketConnector conHtmlFrontend = new SocketConnector();
			conHtmlFrontend.setName(CONNECTOR_HTML_FRONTEND);
			conHtmlFrontend.setHost(config.getHost());
			conHtmlFrontend.setPort(config.getPort());

			SocketConnector conRestFrontend = new SocketConnector();   
			conRestFrontend.setName(CONNECTOR_REST_FRONTEND);
			conRestFrontend.setHost(config.getHost());
			conRestFrontend.setPort(config.getRestPort()); 
			
			server.addConnector(conHtmlFrontend);
			server.addConnector(conRestFrontend);	
		}

      
		
		/*
		 * --------------------------------------------------------------------------------------------------------------
		 * HTML context config.
		 * --------------------------------------------------------------------------------------------------------------
		 */

		// set resource base to the JAR that contains this class
		ProtectionDomain domain = SSOServerMain.class.getProtectionDomain();
		// Points at the JAR or class directory holding this class, which is then used as the WAR.
		URL location = domain.getCodeSource().getLocation();

		String u = location.toExternalForm();
		if(u.startsWith("file:")) {
			// Takes the plain file path, decoded; for example "file:/opt/my%20sso.jar" becomes
			// "/opt/my sso.jar".
			u = new URI(u).getPath();
		}
		
		if(!u.endsWith("/")) {
			// A trailing slash makes a class directory usable as a WAR base; for a JAR path it
			// becomes "/opt/sso.jar/".
			u = u + "/";
		}
		
		NoWebInfWebAppContext ctxHtmlFrontend = new NoWebInfWebAppContext();
		ctxHtmlFrontend.setContextPath("/" + appName);
		ctxHtmlFrontend.setDescriptor(descriptor);
		ctxHtmlFrontend.setServer(server);
		
		log.info("Resource base: " + u);

		ctxHtmlFrontend.setWar(u); 
		ctxHtmlFrontend.setExtractWAR(true);
		ctxHtmlFrontend.setTempDirectory(new File(config.getTmpDir()));
		// Binds this context to the HTML connector only, so the web pages are not reachable on the
		// REST port.
		ctxHtmlFrontend.setConnectorNames(new String[]{CONNECTOR_HTML_FRONTEND});
		
		Resource resBase = ctxHtmlFrontend.getWebInf();
		String webResDir = resBase.getURL().toExternalForm() + "gui";
		// The web resources directory is the "gui" folder next to WEB-INF contents, as a decoded
		// file path.
		webResDir = new URI(webResDir).getPath();
		
		// Sets the value on the shared Configuration singleton rather than on the config bean
		// passed in here.
		Configuration.get().setWebResourcesDir(webResDir);
		
		/*
		 * --------------------------------------------------------------------------------------------------------------
		 * REST context config.
		 * --------------------------------------------------------------------------------------------------------------
		 */
		
		RestServlet.register(new SSORestApplication());
		
		Context ctxRestFrontend = new Context();
		ctxRestFrontend.addServlet(RestServlet.class, "/sso-service/*");
		ctxRestFrontend.setServer(server);
		// The REST servlet is reachable only through the client-authenticating connector when SSL
		// is on.
		ctxRestFrontend.setConnectorNames(new String[]{CONNECTOR_REST_FRONTEND});   
		
		/*
		 * --------------------------------------------------------------------------------------------------------------
		 * Add all deployment objects to Server instance.
		 * --------------------------------------------------------------------------------------------------------------
		 */
		
		server.addHandler(ctxHtmlFrontend);
		// Handlers must be added before start; the connector names decide which context answers on
		// which port.
		server.addHandler(ctxRestFrontend);
		
		/*
		 * Start Server instance.
		 */
		
		server.start();
	}
	
	private static void showConfiguration(Configuration config)
	{
		String info = 
				"*******************************************************************************************\n" +
				"**                   S I N G L E    S I G N  -  O N    S E R V E R                       **\n" +
				"*******************************************************************************************\n\n " +

				"- WebApp extracted to tmp dir = " 	+ config.getTmpDir() 				+ "\n " +
				"- Web resources dir = " 			+ config.getWebResourcesDir() 		+ "\n " +
				"- Host = " 						+ config.getHost() 					+ "\n " +
				"- HTML frontend port = " 			+ config.getPort() 					+ "\n " +
				"- REST frontend port = " 			+ config.getRestPort() 				+ "\n " +
				"- SSL enabled = " 					+ config.getSsl() 					+ "\n " +
				"- KeyStore file = " 				+ config.getKeyStore() 				+ "\n " +
				"- TrustStore file = " 				+ config.getTrustStore() 			+ "\n " +
				"- Maximum session idle time = " 	+ config.getSessionLifetime() 		+ "\n" +
				"*******************************************************************************************" + "\n";
		
		System.out.println("\n\n" + info); 		
		System.out.println("Logging configuration file: " + System.getProperty("log4j.properties"));
		System.out.println("\nPress [CTRL + C] to shutdown.");
	}

	
	private static Configuration getConfiguration(String descriptor) throws Exception
	{
		return (Configuration) WebAppUtils.getApplicationContext(descriptor)
				.getBean("configuration");
	}
}
