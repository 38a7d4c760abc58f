/*
 * Stand-in for the vendor's spatial Util: the two SQL-name helpers the geocoder calls.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Util {

    /**
     * The schema that name stands for, upper-cased and double-quoted for use as a qualifier.
     * name may be USER (the session's user), a bare name, or one wrapped in single or double quotes.
     */
    public static String enquoteNameSQLName(Connection conn, String name) throws SQLException {
        if (name == null)
            throw new SQLException("invalid SQL name: null");
        String s = name.trim();
        if (s.length() > 1 && (s.charAt(0) == '\'' || s.charAt(0) == '"') && s.charAt(s.length() - 1) == s.charAt(0))
            s = s.substring(1, s.length() - 1);
        else if (s.equalsIgnoreCase("USER"))
            s = conn.getMetaData().getUserName();
        return "\"" + checkSQLName(s, 128).toUpperCase() + "\"";
    }

    /** Returns name when it is a simple or schema-qualified SQL name of at most maxLen characters. */
    public static String checkSQLName(String name, int maxLen) throws SQLException {
        if (name == null || name.length() == 0 || name.length() > maxLen
                || !name.matches("[A-Za-z0-9_$#]+(\\.[A-Za-z0-9_$#]+)?"))
            throw new SQLException("invalid SQL name: " + name);
        return name;
    }
}
