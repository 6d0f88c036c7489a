/*
 * Stores Shiro sessions as Java-serialized byte arrays in an H2 table named sessions, keyed by the
 * string form of each session id, on top of the caching session DAO parent. The do* hooks and the
 * public update and delete overrides call private helpers that prepare a statement on the shared
 * connection, serialize or deserialize the session, and run it. That one connection is opened at
 * construction, from the given data source or else from PersistenceManager, and is reopened lazily
 * when a probe query fails. getActiveSessions reloads the whole table after at least 30 seconds
 * and otherwise answers from the parent's cache.
 */
package brinodex.security.sso.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.h2.jdbcx.JdbcDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2SessionDAO extends SSOCachingSessionDAO {

    private static final String WRITE_SESSION_SQL
            = "INSERT INTO sessions(id, session) VALUES (?, ?)";

    private static final String READ_SESSION_SQL
            = "SELECT session FROM sessions WHERE id = ?";

    private static final String UPDATE_SESSION_SQL
            = "UPDATE sessions SET session=? WHERE id=?";

    private static final String DELETE_SESSION_SQL
            = "DELETE FROM sessions WHERE id=?";

    private static final String GET_ALL_SESSIONS_SQL
            = "SELECT session FROM sessions";

    /**
     * Shared by every helper; it may be null if opening failed, in which case the next probe
     * returns false and a new connection is attempted.
     */
    private Connection con;

    private Logger log = LoggerFactory.getLogger(H2SessionDAO.class);

    /**
     * Milliseconds of the last full table load; 0 means no load has happened yet, which forces the
     * first call to hit the database.
     */
    private long timeGotActiveSessions = 0;

    private JdbcDataSource ds;

    /**
     * Set in the constructor before PersistenceManager.subscribe is called, so getId already
     * returns it at that point.
     */
    private String id;

    public H2SessionDAO() {
        // A null data source makes createConnection take its connections from PersistenceManager.
        this(null);
    }

    public H2SessionDAO(JdbcDataSource ds) {
        // ds is assigned before init() opens the first connection, so that one comes from it too.
        this.ds = ds;
        id = UUID.randomUUID().toString();
        PersistenceManager.subscribe(this);
        this.init();
    }

    @Override
    public void update(Session session) throws UnknownSessionException {
        try {
            log.debug("DO_UPDATE: session.id=" + session.getId());
            updateSession(session);
        } catch (Exception e) {
            e.printStackTrace();
            // Serialization and SQL failures are both reported as UnknownSessionException, without
            // the original cause.
            throw new UnknownSessionException();
        }
    }

    @Override
    public void delete(Session session) {
        try {
            deleteSession(session);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Collection<Session> getActiveSessions() {
        try {
            Collection<Session> sessions = null;
            // Example: after a load at 100000 ms, a call at 120000 (20000 elapsed) uses the cache,
            // while a call at 130001 (30001 elapsed) reloads. The reloaded set is returned
            // directly and is not handed to the parent here.
            if (timeGotActiveSessions == 0
                    || System.currentTimeMillis() - timeGotActiveSessions > 30000) {

                sessions = getAllSessions();
                timeGotActiveSessions = System.currentTimeMillis();
                log.debug("Got all active sessions from persistence backend.");
                return sessions;
            } else {
                sessions = super.getActiveSessions();
                log.debug("Got all active sessions from cache.");
                return sessions;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one undeserializable row, yields an empty set instead of an
            // exception.
            return Collections.emptySet();
        }
    }

    @Override
    protected Serializable doCreate(Session session) {
        try {
            Serializable sessionId = generateSessionId(session);
            // The id is assigned before serializing so that the stored bytes and the row key carry
            // the same id.
            assignSessionId(session, sessionId);
            writeSession(session);
            log.debug("CREATED SESSION '" + session.getId() + "'");
            return sessionId;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("COULDN'T CREATE SESSION '" + session.getId() + "'", e);
        }
        return null;
    }

    @Override
    protected Session doReadSession(Serializable sessionId) {
        try {
            // When no row matches, the helper throws, which is caught below and turns into a null
            // return.
            Session session = readSession(sessionId.toString());
            log.debug("READ SESSION '" + session.getId() + "'");
            return session;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("COULDN'T READ SESSION '" + sessionId + "'", e);
        }
        return null;
    }

    @Override
    protected void doUpdate(Session session) {
        try {
            updateSession(session);
            log.debug("UPDATED SESSION '" + session.getId() + "'");
        } catch (Exception e) {
            log.error("COULDN'T UPDATE SESSION '" + session.getId() + "'", e);
        }
    }

    @Override
    protected void doDelete(Session session) {
        try {
            log.debug("DELETING SESSION '" + session.getId() + "'...");
            deleteSession(session);
            log.debug("DELETED SESSION '" + session.getId() + "'");
        } catch (Exception e) {
            log.error("COULDN'T DELETE SESSION '" + session.getId() + "'", e);
        }
    }

    private Connection getConnection() {
        // Every statement first runs a SELECT 1 probe, so each database operation costs an extra
        // round trip.
        if (isConnected()) {
            return con;
        } else {
            return createConnection();
        }
    }

    private boolean isConnected() {
        ResultSet rs = null;
        Statement stmt = null;
        try {
            // A null connection throws here, and the catch reports it as not connected.
            stmt = con.createStatement();
            if (stmt != null) {
                rs = stmt.executeQuery("SELECT 1");
                if (rs != null) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (Exception e) { /* ignored */
            }
        }
        // Reached when the probe query yields no row.
        return false;
    }

    private void writeSession(Session session)
            throws Exception {
        PreparedStatement ps
                = prepareStatement(WRITE_SESSION_SQL);

        // serialize the session to the H2
        // database
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(bos);
        out.writeObject(session);
        out.close();
        byte buf[] = bos.toByteArray();
        // Parameter order follows the INSERT: the id is parameter 1 and the bytes are parameter 2.
        ps.setString(1, session.getId().toString());
        ps.setBytes(2, buf);
        ps.executeUpdate();

        ps.close();
    }

    private Session readSession(String id)
            throws Exception {
        PreparedStatement ps = prepareStatement(READ_SESSION_SQL);
        ps.setString(1, id);
        ResultSet rs = ps.executeQuery();
        try {
            // The result of next() is not checked; a missing row makes getBytes throw, which
            // reaches the caller as an exception.
            rs.next();
            // read the serialized session object
            byte buf[] = rs.getBytes(1);
            ObjectInputStream in
                    = new ObjectInputStream(new ByteArrayInputStream(buf));
            return (Session) in.readObject();
        } finally {
            rs.close();
            ps.close();
        }
    }

    private void updateSession(Session session)
            throws Exception {
        PreparedStatement ps
                = prepareStatement(UPDATE_SESSION_SQL);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ObjectOutput out = new ObjectOutputStream(bos);
        out.writeObject(session);
        out.close();

        // Put the serialized session object into the jdbc data
        // stream
        byte buf[] = bos.toByteArray();
        // The order is reversed compared with the insert because the SET value comes before the
        // WHERE id.
        ps.setBytes(1, buf);
        ps.setString(2, session.getId().toString());
        ps.executeUpdate();
        ps.close();
    }

    private void deleteSession(Session session)
            throws Exception {
        PreparedStatement ps
                = prepareStatement(DELETE_SESSION_SQL);
        ps.setString(1, session.getId().toString());
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Read *all* sessions from the database. This operation can be expensive.
     *
     * @return a set consisting of all stored sessions.
     * @throws Exception
     */
    private Set<Session> getAllSessions()
            throws Exception {
        Set<Session> sessions = new HashSet<Session>();

        PreparedStatement ps
                = prepareStatement(GET_ALL_SESSIONS_SQL);

        ResultSet rs = ps.executeQuery();
        // Each row is deserialized separately; one bad row aborts the entire read.
        while (rs.next()) {
            byte[] buf = rs.getBytes(1);
            ObjectInputStream in
                    = new ObjectInputStream(new ByteArrayInputStream(buf));
            sessions.add((Session) in.readObject());
        }
        rs.close();
        ps.close();
        return sessions;
    }

    /**
     * Synchronized so that concurrent reconnects do not interleave their assignments to con.
     * Failures are only logged; the caller receives whatever con already held, possibly null or a
     * dead connection.
     */
    private synchronized Connection createConnection() {
        try {
            if (this.ds == null) {
                this.con = PersistenceManager.getConnection();
            } else {
                con = this.ds.getConnection();
            }
        } catch (Exception e) {
            log.error("Couldn't create connection to H2 Database server!"
                    + "\nReason: " + e.getMessage() + "\nCheck your database at '"
                    + (ds != null ? ds.getURL() : null) + "'\nShutting down...");
        }
        return con;
    }

    private void init() {
        try {
            log.info("Attempting to initialise "
                    + this.getClass().getName() + "...");
            // createConnection catches its own exceptions, so success is logged here even when no
            // connection was opened.
            createConnection();
            log.info("...initialised " + this.getClass().getName() + ".");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PreparedStatement prepareStatement(String sqlQuery)
            throws Exception {
        // Because every statement goes through getConnection, a dropped connection is replaced on
        // the next database call.
        return getConnection().prepareStatement(sqlQuery);
    }

    /**
     * Replaces con with a new connection from the same source that init uses.
     */
    public void recover() {
        log.info("Re-initing...");
        init();
        log.info("...re-inited.");
    }

    public String getId() {
        return id;
    }
}
