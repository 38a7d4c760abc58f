/*
 * Stand-in for the vendor JDBC driver's Datum: one SQL value with its scalar conversions.
 */
package oracle.sql;

import java.sql.SQLException;

/**
 * Holds a plain Java object rather than the driver's raw SQL bytes, and reads a null value as 0.
 */
public class Datum {
    private final Object value;

    public Datum(Object value) {
        this.value = value;
    }

    public String stringValue() {
        return value == null ? null : value.toString();
    }

    public long longValue() throws SQLException {
        return value == null ? 0L : number().longValue();
    }

    public int intValue() throws SQLException {
        return value == null ? 0 : number().intValue();
    }

    public double doubleValue() throws SQLException {
        return value == null ? 0.0 : number().doubleValue();
    }

    private Number number() throws SQLException {
        if (value instanceof Number)
            return (Number) value;
        try {
            return new java.math.BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("not a number: " + value);
        }
    }
}
