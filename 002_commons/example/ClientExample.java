/*
 * Logs in to a running SSO server, stores a credential encrypted for a certificate from a PKCS12
 * keystore, reads it back and decrypts it with the matching private key, then logs out. Each step
 * is a Restlet request whose body and reply are serialized Java objects, and the session ID from
 * the rich login goes into the path of every later request.
 */
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.restlet.data.MediaType;
import org.restlet.representation.ObjectRepresentation;
import org.restlet.resource.ClientResource;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.commons.credentials.CredentialData;
import brinodex.security.sso.commons.credentials.UsernamePasswordLogin;
import brinodex.security.sso.commons.model.CredentialDataRepresentation;
import brinodex.security.sso.commons.model.UsernamePasswordLoginRepresentation;
import brinodex.security.sso.commons.session.ClientSession;

/**
 * One client session against a running SSO server, over the REST service's Java-object variants.
 * Arguments: service URL, username, password, PKCS12 keystore, its password, key alias.
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		String service = args[0];
		MediaType javaObject = MediaType.APPLICATION_JAVA_OBJECT;
		// Restlet flag that enables binary Java-object representations, which every request below
		// uses.
		ObjectRepresentation.VARIANT_OBJECT_BINARY_SUPPORTED = true;

		// 1. Rich login
		ClientResource login = new ClientResource(service + "/" + Constants.RES_SESSION_RICH);
		ClientSession session = new ObjectRepresentation<ClientSession>(login.post(
				new UsernamePasswordLoginRepresentation(javaObject, new UsernamePasswordLogin(args[1], args[2])),
				javaObject)).getObject();
		String sessionId = session.getSessionId();
		System.out.println("Logged in: id=" + sessionId + ", user=" + session.getUsername() + ", roles="
				+ Arrays.toString(session.getRoles()));

		// 2. A credential encrypted for the keystore's certificate
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The keystore password is used again as the key password, so the two must match.
		keyStore.load(new FileInputStream(args[3]), args[4].toCharArray());
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate(args[5]);
		Key privateKey = keyStore.getKey(args[5], args[4].toCharArray());
		// A credential built with a certificate is encrypted when its value is set, so reading it
		// back needs the private key.
		CredentialData credential = new CredentialData("example-resource", certificate);
		credential.setUserName(session.getUsername());
		credential.setType(String.class.getName());
		credential.setCredentials("example-secret");
		new ClientResource(service + "/" + sessionId + "/" + Constants.RES_CREDENTIAL)
				.post(new CredentialDataRepresentation(javaObject, credential), javaObject);
		System.out.println("Stored credential for " + credential.getDataSource());

		// 3. Read it back and decrypt it with the private key
		CredentialData[] credentials = new ObjectRepresentation<CredentialData[]>(new ClientResource(
				service + "/" + sessionId + "/" + Constants.RES_CREDENTIAL + "/example-resource").get(javaObject))
				.getObject();
		// Decrypts with the private key taken from the keystore in step 2.
		System.out.println("Read back: " + credentials[0].getCredentials(String.class, privateKey));

		// 4. Logout
		new ClientResource(service + "/" + sessionId + "/" + Constants.RES_SESSION).delete(javaObject);
		System.out.println("Logged out.");
	}
}
