/*
 * Stand-in for wicketstuff's Shiro integration for Wicket 1.4 (not on Maven Central), written from
 * the callers in 001_sso: only the members they use.
 */
package org.wicketstuff.shiro.annotation;

import java.lang.annotation.Annotation;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.wicket.Component;
import org.apache.wicket.authorization.Action;
import org.apache.wicket.authorization.IAuthorizationStrategy;
import org.wicketstuff.shiro.ShiroAction;

/**
 * Authorizes the instantiation, rendering and enabling of components by the ShiroSecurityConstraint
 * annotations of their classes.
 */
public class AnnotationsShiroAuthorizationStrategy implements IAuthorizationStrategy {

	public <T extends Component> boolean isInstantiationAuthorized(Class<T> componentClass) {
		return checkInvalidInstantiation(componentClass.getAnnotations(), ShiroAction.INSTANTIATE) == null;
	}

	public boolean isActionAuthorized(Component component, Action action) {
		ShiroAction shiroAction = Component.RENDER.equals(action) ? ShiroAction.RENDER
				: Component.ENABLE.equals(action) ? ShiroAction.ENABLE : null;
		return shiroAction == null
				|| checkInvalidInstantiation(component.getClass().getAnnotations(), shiroAction) == null;
	}

	/**
	 * @return the first constraint for the action that the current subject does not meet, or null
	 */
	protected ShiroSecurityConstraint checkInvalidInstantiation(Annotation[] annotations, ShiroAction action) {
		Subject subject = SecurityUtils.getSubject();
		for (Annotation annotation : annotations) {
			if (!(annotation instanceof ShiroSecurityConstraint)) {
				continue;
			}
			ShiroSecurityConstraint constraint = (ShiroSecurityConstraint) annotation;
			if (constraint.action() != action) {
				continue;
			}
			boolean met;
			switch (constraint.constraint()) {
			case HasRole:
				met = subject.hasRole(constraint.value());
				break;
			case HasPermission:
				met = subject.isPermitted(constraint.value());
				break;
			case IsAuthenticated:
				met = subject.isAuthenticated();
				break;
			default:
				met = subject.getPrincipal() != null;
			}
			if (!met) {
				return constraint;
			}
		}
		return null;
	}
}
