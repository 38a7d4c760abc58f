/*
 * Stand-in for the vendor JDBC driver's ArrayDescriptor: names the SQL collection type of an ARRAY.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
    private final String typeName;

    public ArrayDescriptor(String typeName, Connection conn) throws SQLException {
        this.typeName = typeName;
    }

    public static ArrayDescriptor createDescriptor(String typeName, Connection conn) throws SQLException {
        return new ArrayDescriptor(typeName, conn);
    }

    public String getName() {
        return typeName;
    }
}
