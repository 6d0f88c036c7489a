/*
 * Stand-in for wicketstuff's Shiro integration for Wicket 1.4 (not on Maven Central), written from
 * the callers in 001_sso: only the members they use.
 */
package org.wicketstuff.shiro;

/**
 * What a ShiroSecurityConstraint demands of the current subject.
 */
public enum ShiroConstraint {
	HasRole, HasPermission, IsAuthenticated, LoggedIn
}
