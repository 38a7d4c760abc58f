/*
 * Stand-in for the vendor's pooled data source: each pooled connection is a connection to the
 * stand-in database.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class OracleConnectionPoolDataSource extends OracleDataSource implements ConnectionPoolDataSource {

    public OracleConnectionPoolDataSource() throws SQLException {
    }

    public PooledConnection getPooledConnection() throws SQLException {
        Connection conn = getConnection();
        return new PooledConnection() {
            public Connection getConnection() {
                return conn;
            }
            public void close() throws SQLException {
                conn.close();
            }
            // Listeners are dropped in this stub, so none hears of close or error events, unlike
            // JDBC pooled connections, which notify registered listeners.
            public void addConnectionEventListener(ConnectionEventListener listener) {
            }
            public void removeConnectionEventListener(ConnectionEventListener listener) {
            }
            public void addStatementEventListener(StatementEventListener listener) {
            }
            public void removeStatementEventListener(StatementEventListener listener) {
            }
        };
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        return getPooledConnection();
    }
}
