package brinodex.security.sso;

import java.io.IOException;

import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.resource.Resource;

/**
 * A web application whose WAR root (a class directory) has no WEB-INF folder: the root itself
 * takes its place, also before the context has started.
 */
public class NoWebInfWebAppContext extends WebAppContext {

	/**
	 * Built from getWar() on each call, so it does not depend on a started context.
	 */
	@Override
	public Resource getWebInf() throws IOException {
		return Resource.newResource(getWar());
	}
}
