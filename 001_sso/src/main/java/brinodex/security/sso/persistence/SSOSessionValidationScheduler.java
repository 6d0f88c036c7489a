package brinodex.security.sso.persistence;

import org.apache.shiro.session.mgt.ExecutorServiceSessionValidationScheduler;

/**
 * Validates the sessions of its session manager every interval (ms), so that expired sessions are
 * removed from the database.
 */
public class SSOSessionValidationScheduler extends ExecutorServiceSessionValidationScheduler {
}
