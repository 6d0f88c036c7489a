/*
 * Restlet representation that writes a CredentialData to the response with Java object
 * serialization, under the media type given to the constructor.
 */
package brinodex.security.sso.commons.model;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;

import brinodex.security.sso.commons.credentials.CredentialData;

public class CredentialDataRepresentation extends OutputRepresentation {

	private CredentialData credentialData;

	public CredentialDataRepresentation(MediaType mediaType, CredentialData credentialData) {
		super(mediaType);
		this.credentialData = credentialData;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(outputStream);
		oos.writeObject(credentialData);
		oos.flush();
	}

}
