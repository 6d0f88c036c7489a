/*
 * Checks that a HasRole constraint listing several comma-separated roles admits a subject holding
 * any one of them and refuses a subject holding none.
 */
package brinodex.security.sso.authorization;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Test;
import org.wicketstuff.shiro.ShiroAction;
import org.wicketstuff.shiro.ShiroConstraint;
import org.wicketstuff.shiro.annotation.ShiroSecurityConstraint;

public class CustomShiroAuthorizationStrategyTest {

	@ShiroSecurityConstraint(constraint = ShiroConstraint.HasRole, value = "sso_admin, auditor")
	private static class AdminsOrAuditors {
	}

	/**
	 * Logs in a subject with one account in the given role and binds it and its security manager
	 * to the thread, where SecurityUtils looks them up. It then returns the constraint that the
	 * strategy reports as violated, or null.
	 */
	private ShiroSecurityConstraint violated(String role) {
		SimpleAccountRealm realm = new SimpleAccountRealm();
		realm.addAccount("user", "pw", role);
		DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);
		Subject subject = new Subject.Builder(securityManager).buildSubject();
		subject.login(new UsernamePasswordToken("user", "pw"));
		ThreadContext.bind(securityManager);
		ThreadContext.bind(subject);
		return new CustomShiroAuthorizationStrategy().checkInvalidInstantiation(
				AdminsOrAuditors.class.getAnnotations(), ShiroAction.INSTANTIATE);
	}

	@After
	public void unbind() {
		// Clears the thread's bindings so that a subject from one test is not seen by the next.
		ThreadContext.remove();
	}

	@Test
	public void anyOneOfCommaSeparatedRolesPasses() {
		assertNull(violated("auditor"));
	}

	@Test
	public void noneOfCommaSeparatedRolesIsRefused() {
		assertNotNull(violated("sso_user"));
	}
}
