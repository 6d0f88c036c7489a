/*
 * Stand-in for wicketstuff's Shiro integration for Wicket 1.4 (not on Maven Central), written from
 * the callers in 001_sso: only the members they use.
 */
package org.wicketstuff.shiro.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.wicketstuff.shiro.ShiroAction;
import org.wicketstuff.shiro.ShiroConstraint;

/**
 * Puts a component class under a Shiro constraint, e.g.
 * {@code @ShiroSecurityConstraint(constraint = ShiroConstraint.HasRole, value = "admin")}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ShiroSecurityConstraint {

	ShiroConstraint constraint();

	String value() default "";

	ShiroAction action() default ShiroAction.INSTANTIATE;
}
