/*
 * Stand-in for the vendor JDBC driver's ARRAY: a SQL collection value holding its elements as a
 * typed Java array (String[] for keyword arrays, BigDecimal[] for ordinates).
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

public class ARRAY implements java.sql.Array {
    private final ArrayDescriptor descriptor;
    private final Object elements;

    public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
        this.descriptor = descriptor;
        this.elements = elements;
    }

    public Object getArray() {
        return elements;
    }

    public Object getArray(Map<String, Class<?>> map) {
        return elements;
    }

    public Object getArray(long index, int count) {
        Object[] all = (Object[]) elements;
        return Arrays.copyOfRange(all, (int) index - 1, (int) index - 1 + count);
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) {
        return getArray(index, count);
    }

    public String getBaseTypeName() {
        return descriptor == null ? null : descriptor.getName();
    }

    /**
     * Always VARCHAR in this stub, even for BigDecimal ordinates, whereas a real array reports its
     * element SQL type.
     */
    public int getBaseType() {
        return java.sql.Types.VARCHAR;
    }

    /**
     * Throws in this stub, while java.sql.Array defines these methods as giving a result set over
     * the elements.
     */
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void free() {
    }
}
