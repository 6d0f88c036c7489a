package brinodex.security.sso.persistence;

import org.apache.shiro.session.mgt.eis.CachingSessionDAO;

/**
 * A Shiro session DAO that PersistenceManager tells when the database is back after an outage.
 */
public abstract class SSOCachingSessionDAO extends CachingSessionDAO implements PersistenceSubscriber {
}
