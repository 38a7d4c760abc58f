/*
 * Stand-in for the vendor JDBC driver. defaultConnection() is the session's own connection of
 * code running inside the database: here one shared connection to the stand-in database
 * (standin.Database, URL from the system property geocoder.db.url).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import standin.Database;

public class OracleDriver {

    public Connection defaultConnection() throws SQLException {
        return Database.connection();
    }
}
