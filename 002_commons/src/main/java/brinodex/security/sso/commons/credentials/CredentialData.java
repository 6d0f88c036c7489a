/*
 * Holds one credential for a named resource as a Base64 string, optionally encrypted for a
 * certificate holder and optionally limited by an expiry time. setCredentials serializes any
 * object. When a certificate was given, it also wraps a fresh AES key with the certificate's RSA
 * public key and puts that wrapped key in front of the AES ciphertext. getCredentials reverses
 * these steps, using the private key for encrypted data, and deserializes through a class filter.
 * Most setters and both credential getters first call checkValidity, so they throw
 * CredentialExpiredException once the expiry time has passed.
 */
package brinodex.security.sso.commons.credentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

import brinodex.security.sso.commons.exceptions.CredentialExpiredException;
import brinodex.security.sso.commons.exceptions.NullParameterException;

public class CredentialData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String dataSource;
	private String encodedCredentials;
	/**
	 * Transient, so a copy rebuilt by Java deserialization has no certificate, and setCredentials
	 * on that copy stores plain Base64.
	 */
	private transient X509Certificate pubCert;
	/**
	 * Becomes true only through encryptCredentials or the explicit setter; readers can use it to
	 * choose between the two getCredentials overloads.
	 */
	private boolean credentialEncrypted = false;

	public static final int AES_KEY_SIZE = 128;
	
	/**
	 * Milliseconds since the epoch, the same scale as System.currentTimeMillis; null means the
	 * credential never expires.
	 */
	private Long expirationDate;
	
	private String type;
	
	public CredentialData(String resourceName) throws NullParameterException {
		if (resourceName == null)
			throw new NullParameterException("Null resource name not allowed!");
		this.dataSource = resourceName;
		this.pubCert = null;
	}
	
	/**
	 * For example, System.currentTimeMillis() + 60000 gives a credential that is usable for one
	 * minute.
	 */
	public CredentialData(String resourceName, Long expirationDate) throws NullParameterException {
		if (resourceName == null)
			throw new NullParameterException("Null resource name not allowed!");
		if (expirationDate == null)
			throw new NullParameterException("Null expirationDate not allowed!");
		this.dataSource = resourceName;
		this.pubCert = null;
		this.expirationDate = expirationDate; 
	}

	public CredentialData(String resourceName, X509Certificate cert) throws NullParameterException {
		this(resourceName);
		// Runs after the delegated constructor, so a null resource name is reported before a null
		// certificate.
		if (cert == null)
			throw new NullParameterException("Null certificate not allowed!");
		this.pubCert = cert;
	}

	public CredentialData(String resourceName, X509Certificate cert, Long expirationDate) throws NullParameterException {
		this(resourceName, expirationDate);
		if (cert == null)
			throw new NullParameterException("Null certificate not allowed!");
		this.pubCert = cert;
	}

	public void setCredentials(Object credentials) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, CredentialExpiredException {
		
		this.checkValidity();
		
		// Without a certificate, the serialized bytes are only Base64-encoded, and
		// getCredentials(Class) reads them back without any key.
		if (this.pubCert == null) {
			this.encodedCredentials = Base64.getEncoder().encodeToString(serializeToBytes(credentials));
		} else {
			this.encodedCredentials = Base64.getEncoder().encodeToString(this.encryptCredentials(serializeToBytes(credentials)));
		}
	}
	
	public void setType(String type) throws CredentialExpiredException {
		this.checkValidity();
		this.type = type;
	}
	
	/**
	 * Like getDataSource, isCredentialEncrypted and getExpirationDate, this does not call
	 * checkValidity, so it still answers on an expired object.
	 */
	public String getType(){
		return this.type;
	}

	public <T> T getCredentials(Class<T> asType) throws IOException, ClassNotFoundException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, CredentialExpiredException {
		
		this.checkValidity();

		// Decodes and deserializes directly, so it suits only data stored without a certificate;
		// encrypted bytes fail with an IOException when the stream header is read.
		byte[] decodedBytes = Base64.getDecoder().decode(this.encodedCredentials);
		return deserialize(decodedBytes, asType);
	}

	public <T> T getCredentials(Class<T> asType, Key privateKey) throws IOException, ClassNotFoundException,
			InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, CredentialExpiredException {
		
		this.checkValidity();

		// Expects the layout written by encryptCredentials, and the key must be the private key
		// that matches the certificate used when the data was set.
		byte[] encryptedBytes = Base64.getDecoder().decode(this.encodedCredentials);
		byte[] decryptedBytes = decryptCredentials(encryptedBytes, privateKey);
		return deserialize(decryptedBytes, asType);
	}

	public String getEncodedCredentials() throws CredentialExpiredException {
		this.checkValidity();
		return this.encodedCredentials;
	}

	public void setEncodedCredentials(String encoded) throws CredentialExpiredException {
		this.checkValidity();
		this.encodedCredentials = encoded;
	}

	/**
	 * Unlike the setter, this does not call checkValidity, so the declared exception is never
	 * thrown here.
	 */
	public String getUserName() throws CredentialExpiredException {
		return this.userName;
	}

	public void setUserName(String userName) throws CredentialExpiredException {
		this.checkValidity();
		this.userName = userName;
	}

	public String getDataSource() {
		return this.dataSource;
	}

	public void setDataSource(String dataSource) throws NullParameterException, CredentialExpiredException {
		this.checkValidity();
		if (dataSource == null)
			throw new NullParameterException("Null resource name not allowed!");
		this.dataSource = dataSource;
	}

	/**
	 * A fresh 128-bit AES key is made on each call and encrypts the data; only that key goes
	 * through RSA, since RSA with PKCS1 padding accepts just a few bytes less than the modulus.
	 * The result is the wrapped key followed by the AES ciphertext.
	 */
	private byte[] encryptCredentials(byte[] text) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// creo la chiave simmetrica
		KeyGenerator kGen = KeyGenerator.getInstance("AES");
		kGen.init(AES_KEY_SIZE); // specifico la lunghezza della chiave
									// simmetrica AES
		SecretKey symkey = kGen.generateKey();
		byte[] aesKeyArray = symkey.getEncoded();
		
		byte[] cryptKey = null;
		
		// cripto la chiave simmetrica con la chiave pubblica
		Cipher cipherAsym = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipherAsym.init(Cipher.ENCRYPT_MODE, this.pubCert.getPublicKey());
		// ottengo la lunghezza del messaggio crittato con la chiave pubblica
		// RSA
		int nrCrySym = cipherAsym.getOutputSize(16);
		cryptKey = cipherAsym.doFinal(aesKeyArray);

		byte[] cryptPwd = null;
		
		// cripto la password con la chiave simmetrica
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, symkey);
		cryptPwd = cipher.doFinal(text);

		// Example: a 2048-bit key and 112 bytes of AES ciphertext give an array of 256 + 112 = 368
		// bytes.
		byte[] crypt = new byte[nrCrySym + cryptPwd.length];

		System.arraycopy(cryptKey, 0, crypt, 0, nrCrySym);
		System.arraycopy(cryptPwd, 0, crypt, nrCrySym, cryptPwd.length);
		
		this.credentialEncrypted = true;
		
		return crypt;
	}
	
	public boolean isCredentialEncrypted(){
		return this.credentialEncrypted;
	}
	
	public void setCredentialEncrypted(boolean credentialEncrypted) throws CredentialExpiredException {
		this.checkValidity();
		this.credentialEncrypted = credentialEncrypted;
	}

	private byte[] decryptCredentials(byte[] crypt, Key privatKey) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipherAsym = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipherAsym.init(Cipher.DECRYPT_MODE, privatKey);
		// ottengo la lunghezza del messaggio crittato con la chiave pubblica
		// RSA
		int nrCrySym = cipherAsym.getOutputSize(16);

		byte[] cryptKey = new byte[nrCrySym];
		// If crypt is shorter than the wrapped key, this length is negative and the allocation
		// throws NegativeArraySizeException.
		byte[] cryptText = new byte[crypt.length - nrCrySym];

		System.arraycopy(crypt, 0, cryptKey, 0, nrCrySym);
		System.arraycopy(crypt, nrCrySym, cryptText, 0, crypt.length - nrCrySym);

		// Unwraps the AES key first; that key then decrypts the remaining bytes.
		byte[] symKey = cipherAsym.doFinal(cryptKey);
		SecretKeySpec aeskeySpec = new SecretKeySpec(symKey, "AES");

		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, aeskeySpec);
		return cipher.doFinal(cryptText);
	}

	/**
	 * Reads an object of the given type; other classes than that type and those of java.lang are
	 * refused before they are instantiated.
	 */
	public static <T> T deserialize(byte[] data, final Class<T> asClass) throws IOException, ClassNotFoundException {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		ObjectInputStream ois = new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Every class descriptor in the stream passes this check before any instance is
				// created. A class is accepted only if it is asClass or a subtype of it, or if it
				// sits directly in java.lang and not in a subpackage, so nested field types are
				// filtered as well.
				Class<?> c = super.resolveClass(desc);
				if (asClass.isAssignableFrom(c) || (c.getPackage() != null && c.getPackage().getName().equals("java.lang")))
					return c;
				throw new InvalidClassException(desc.getName(), "not a " + asClass.getName());
			}
		};
		try {
			Object o = ois.readObject();
			// Example: with a custom asClass and a stream that holds just a String, the filter
			// accepts String because it is in java.lang, and this cast then throws
			// ClassCastException.
			return asClass.cast(o);
		} finally {
			ois.close();
		}
	}

	private byte[] serializeToBytes(Object o) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(os);
		try {
			oos.writeObject(o);
			// The bytes are taken from the in-memory buffer before the finally block closes the
			// object stream.
			return os.toByteArray();
		} finally {
			oos.close();
		}
	}
	
	private void checkValidity() throws CredentialExpiredException{
		// Objects without an expiry never throw here.
		if(this.expirationDate != null && this.isExpired())
			throw new CredentialExpiredException();
	}
	
	public boolean isExpired(){
		Long now = System.currentTimeMillis();
		// Expired from the expiry millisecond onward: with expirationDate 1000, now 999 is still
		// valid and now 1000 is expired.
		return this.expirationDate != null && (now - this.expirationDate >= 0);
	}
	
	public Long getExpirationDate(){
		return this.expirationDate;
	}

}
