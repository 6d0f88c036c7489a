/*
 * Restlet representation that writes one UsernamePasswordLogin to the response with Java object
 * serialization, under the media type given.
 */
package brinodex.security.sso.commons.model;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;

import brinodex.security.sso.commons.credentials.UsernamePasswordLogin;

public class UsernamePasswordLoginRepresentation extends OutputRepresentation{

	private UsernamePasswordLogin value;

	public UsernamePasswordLoginRepresentation(MediaType mediaType, UsernamePasswordLogin value) {
		super(mediaType);
		this.value = value;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(outputStream);
		oos.writeObject(value);
		oos.flush();
	}

}
