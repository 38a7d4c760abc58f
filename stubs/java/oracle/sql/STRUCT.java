/*
 * Stand-in for the vendor JDBC driver's STRUCT: a SQL object value, its attributes in declared order.
 */
package oracle.sql;

public class STRUCT {
    private final Object[] attributes;

    public STRUCT(Object[] attributes) {
        this.attributes = attributes;
    }

    public Datum[] getOracleAttributes() {
        Datum[] d = new Datum[attributes.length];
        for (int i = 0; i < d.length; i++)
            d[i] = attributes[i] == null ? null : new Datum(attributes[i]);
        return d;
    }
}
