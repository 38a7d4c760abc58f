/*
 * Stand-in for the vendor JDBC driver's result set type. The stand-in database's result sets
 * implement it.
 */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
