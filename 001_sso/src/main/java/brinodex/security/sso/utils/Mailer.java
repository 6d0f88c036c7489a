/*
 * Holds SMTP connection settings fixed at construction and sends one plain-text message per
 * sendMail call through commons-email. Each call builds a fresh SimpleEmail, so calls share only
 * the stored settings. Credentials go to the server only when authenticate is true.
 */
package brinodex.security.sso.utils;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * 
 * Wrapper class for mailing using commons-email.
 *
 */
public class Mailer {

	private String smtpServer;
	private int smtpPort;
	private boolean authenticate;
	private int sslPort;
	private String user;
	private String password;
	/**
	 * Only the two extended constructors set these flags; with neither set, sendMail leaves the
	 * encryption settings untouched.
	 */
	boolean tls = false;
	boolean ssl = false;
	
	public Mailer(String smtpServer, int smtpPort, String user, String password, boolean authenticate) {
		this.smtpServer = smtpServer;
		this.smtpPort = smtpPort;
		this.user = user;
		this.password = password;
		this.authenticate = authenticate;
	}
	
	public Mailer(String smtpServer, int smtpPort, String user, String password, boolean authenticate, boolean tls) {
		this(smtpServer, smtpPort, user, password, authenticate);
		this.tls = tls;
	}
	
	/**
	 * Setting ssl makes sendMail pass sslPort as the SSL port, while smtpPort is still set on the
	 * message too.
	 */
	public Mailer(String smtpServer, int smtpPort, String user, String password, boolean authenticate, int sslPort) {
		this(smtpServer, smtpPort, user, password, authenticate);
		ssl = true;
		this.sslPort = sslPort;
	}
	
	public void sendMail(String from, String to, String subject, String body) throws EmailException {
		Email email = new SimpleEmail();
		email.setHostName(smtpServer);
		email.setSmtpPort(smtpPort);
		email.setFrom(from);
		email.setSubject(subject);
		email.setMsg(body);
		email.addTo(to);
		if(authenticate) {
			email.setAuthenticator(new DefaultAuthenticator(user, password));
		}
		// tls is checked first, so if both flags end up true the message uses TLS and sslPort is
		// ignored.
		if(tls) {
			email.setTLS(true);
			email.setSSL(false);
		} else if (ssl) {
			email.setSSL(true);
			email.setSslSmtpPort(Integer.toString(sslPort));
			email.setTLS(false);
		}
		email.send();
	}
}
