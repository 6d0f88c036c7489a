/*
 * Stand-in for wicketstuff's Shiro integration for Wicket 1.4 (not on Maven Central), written from
 * the callers in 001_sso: only the members they use.
 */
package org.wicketstuff.shiro.authz;

import org.apache.shiro.SecurityUtils;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.RestartResponseException;
import org.apache.wicket.authorization.IUnauthorizedComponentInstantiationListener;
import org.wicketstuff.shiro.annotation.AnnotationsShiroAuthorizationStrategy;

/**
 * Sends a subject that is not logged in to the login page, and one that is but lacks the role or
 * permission to the unauthorized page.
 */
public class ShiroUnauthorizedComponentListener implements IUnauthorizedComponentInstantiationListener {

	private final Class<? extends Page> loginPage;
	private final Class<? extends Page> unauthorizedPage;

	/**
	 * The strategy argument is ignored in this stub, while the wicketstuff listener uses it to
	 * find the failed constraint for its message.
	 */
	public ShiroUnauthorizedComponentListener(Class<? extends Page> loginPage,
			Class<? extends Page> unauthorizedPage, AnnotationsShiroAuthorizationStrategy strategy) {
		this.loginPage = loginPage;
		this.unauthorizedPage = unauthorizedPage;
	}

	public void onUnauthorizedInstantiation(Component component) {
		if (SecurityUtils.getSubject().getPrincipal() == null) {
			throw new RestartResponseAtInterceptPageException(loginPage);
		}
		throw new RestartResponseException(unauthorizedPage);
	}
}
