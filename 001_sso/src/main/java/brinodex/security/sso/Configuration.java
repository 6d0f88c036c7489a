package brinodex.security.sso;

/**
 * Settings of the SSO server: the bean "configuration" of the Spring context, which is the one
 * shared instance that get() returns.
 */
public class Configuration {

	/**
	 * Set only by get() on its first call and never replaced afterwards.
	 */
	private static Configuration instance;

	private boolean ssl;
	private String host;
	private int port;
	private int restPort;
	private String keyStore;
	private String keyStorePass;
	private String trustStore;
	private String trustStorePass;
	private String tmpDir;
	private String webResourcesDir;
	private long sessionLifetime;
	private long sessionValidationInterval;
	private String smtpServer;
	private int smtpPort;
	private String smtpUser;
	private String smtpPassword;
	private String mailSender;

	/**
	 * The class lock makes concurrent first calls share one instance. A new instance holds false,
	 * null and 0 until its setters run.
	 */
	public static synchronized Configuration get() {
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	/**
	 * Named getSsl rather than isSsl; a boolean bean property "ssl" accepts either.
	 */
	public boolean getSsl() { return ssl; }
	public void setSsl(boolean ssl) { this.ssl = ssl; }

	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	public int getRestPort() { return restPort; }
	public void setRestPort(int restPort) { this.restPort = restPort; }

	public String getKeyStore() { return keyStore; }
	public void setKeyStore(String keyStore) { this.keyStore = keyStore; }

	public String getKeyStorePass() { return keyStorePass; }
	public void setKeyStorePass(String keyStorePass) { this.keyStorePass = keyStorePass; }

	public String getTrustStore() { return trustStore; }
	public void setTrustStore(String trustStore) { this.trustStore = trustStore; }

	public String getTrustStorePass() { return trustStorePass; }
	public void setTrustStorePass(String trustStorePass) { this.trustStorePass = trustStorePass; }

	public String getTmpDir() { return tmpDir; }
	public void setTmpDir(String tmpDir) { this.tmpDir = tmpDir; }

	public String getWebResourcesDir() { return webResourcesDir; }
	public void setWebResourcesDir(String webResourcesDir) { this.webResourcesDir = webResourcesDir; }

	/** @return the time in ms a session lives without being used */
	public long getSessionLifetime() { return sessionLifetime; }
	public void setSessionLifetime(long sessionLifetime) { this.sessionLifetime = sessionLifetime; }

	/** @return the time in ms between two searches for expired sessions */
	public long getSessionValidationInterval() { return sessionValidationInterval; }
	public void setSessionValidationInterval(long sessionValidationInterval) { this.sessionValidationInterval = sessionValidationInterval; }

	public String getSmtpServer() { return smtpServer; }
	public void setSmtpServer(String smtpServer) { this.smtpServer = smtpServer; }

	public int getSmtpPort() { return smtpPort; }
	public void setSmtpPort(int smtpPort) { this.smtpPort = smtpPort; }

	/** @return the SMTP user, or null where the server takes mail without authentication */
	public String getSmtpUser() { return smtpUser; }
	/**
	 * PasswordRecoveryPage turns SMTP authentication on exactly when this is non-null, so an empty
	 * string still means authentication. Leave it null for a server without it.
	 */
	public void setSmtpUser(String smtpUser) { this.smtpUser = smtpUser; }

	public String getSmtpPassword() { return smtpPassword; }
	public void setSmtpPassword(String smtpPassword) { this.smtpPassword = smtpPassword; }

	/** @return the address that mails of the server come from */
	public String getMailSender() { return mailSender; }
	public void setMailSender(String mailSender) { this.mailSender = mailSender; }
}
