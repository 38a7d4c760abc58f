/*
 * Stand-in for the vendor's data source: connects to the stand-in database, whatever URL it is given.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

public class OracleDataSource implements DataSource {
    private int loginTimeout;

    public OracleDataSource() throws SQLException {
    }

    /** The URL, user and password are not needed: every connection is to the stand-in database. */
    public void setURL(String url) {
    }

    public void setUser(String user) {
    }

    public void setPassword(String password) {
    }

    public void setNetworkProtocol(String protocol) {
    }

    public Connection getConnection() throws SQLException {
        return new OracleDriver().defaultConnection();
    }

    public Connection getConnection(String user, String password) throws SQLException {
        return getConnection();
    }

    /**
     * Always null here, even after setLogWriter, which this stub ignores; a DataSource normally
     * returns the writer that was set.
     */
    public PrintWriter getLogWriter() {
        return null;
    }

    public void setLogWriter(PrintWriter out) {
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        loginTimeout = seconds;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("not a wrapper for " + iface);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
