/*
 * Stand-in for the vendor JDBC driver's connection type.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {
    /** The physical connection behind a logical one. */
    Connection _getPC() throws SQLException;
}
