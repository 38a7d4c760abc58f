/*
 * Stand-in for the vendor JDBC driver. defaultConnection() is the session's own connection of
 * code running inside the database: here one shared connection to the stand-in database.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDriver {

    public Connection defaultConnection() throws SQLException {
        throw new SQLException("the database stand-in is not built yet");
    }
}
