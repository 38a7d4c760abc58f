/*
 * Stand-in for the vendor database the geocoder runs inside: H2 in Oracle compatibility mode,
 * reached through one shared connection, as user GEO with default schema GEO. The JDBC URL is the
 * system property geocoder.db.url; by default an in-memory database that on first use loads the
 * classpath resources geocoder_schema.sql, parser_profile_us.sql and sample_data_us.sql (those
 * present). The vendor's types, functions and dictionary view are set up on every database.
 * Connections, statements and result sets handed out are proxies: SQL goes through SqlRewriter,
 * result sets are OracleResultSets, and getArray gives an oracle.sql.ARRAY of String[] or
 * BigDecimal[].
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Opens one H2 connection per JVM and hands every caller a proxy of that same connection, unlike a
 * vendor driver, which gives each getConnection its own session; all callers therefore share one
 * transaction and one set of session settings.
 */
public final class Database {
    private static final String URL_PROPERTY = "geocoder.db.url";
    private static final String DEFAULT_URL =
        "jdbc:h2:mem:SYS;MODE=Oracle;NON_KEYWORDS=OFFSET;DEFAULT_NULL_ORDERING=HIGH";
    private static final String[] RESOURCES = { "geocoder_schema.sql", "parser_profile_us.sql", "sample_data_us.sql" };
    private static final String[] SCHEMAS = { "MDSYS", "SDO_GEOM", "SDO_CS", "SDO_GCDR", "CTXSYS", "UTL_MATCH", "DBMS_ASSERT", "SYS" };
    /** SQL name -> Java method. */
    private static final String[][] ALIASES = {
        { "MDSYS.SDO_GEOMETRY", "Spatial.sdoGeometry" }, { "MDSYS.SDO_POINT_TYPE", "Spatial.sdoPointType" },
        { "MDSYS.SDO_ELEM_INFO_ARRAY", "Spatial.sdoElemInfoArray" }, { "MDSYS.SDO_ORDINATE_ARRAY", "Spatial.sdoOrdinateArray" },
        { "MDSYS.SDO_ORDINATES", "Spatial.sdoOrdinates" }, { "MDSYS.SDO_POINT_X", "Spatial.sdoPointX" },
        { "MDSYS.SDO_POINT_Y", "Spatial.sdoPointY" },
        { "MDSYS.SDO_ANYINTERACT", "Spatial.sdoAnyinteract" }, { "MDSYS.SDO_NN", "Spatial.sdoNn" },
        { "MDSYS.SDO_NN_DISTANCE", "Spatial.sdoNnDistance" }, { "SDO_GEOM.SDO_DISTANCE", "Spatial.sdoDistance" },
        { "SDO_CS.TRANSFORM", "Spatial.transform" }, { "MDSYS.SDO_KEYWORDARRAY", "SqlFunctions.keywordArray" },
        { "MDSYS.SDO_VERSION", "SqlFunctions.sdoVersion" }, { "SDO_GCDR.DATA_VERSION", "SqlFunctions.dataVersion" },
        { "SDO_GCDR.LIST_COUNTRIES", "SqlFunctions.listCountries" }, { "CTXSYS.CONTAINS", "SqlFunctions.contains" },
        { "UTL_MATCH.JARO_WINKLER", "SqlFunctions.jaroWinkler" }, { "DBMS_ASSERT.ENQUOTE_NAME", "SqlFunctions.enquoteName" },
        { "DBMS_ASSERT.SCHEMA_NAME", "SqlFunctions.schemaName" }, { "PUBLIC.NLS_INITCAP", "SqlFunctions.nlsInitcap" } };
    private static final Set<String> SQL_METHODS =
        Set.of("prepareStatement", "prepareCall", "nativeSQL", "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
    private static final Set<Integer> NUMERIC_TYPES = Set.of(Types.NUMERIC, Types.DECIMAL, Types.DOUBLE, Types.FLOAT,
        Types.REAL, Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT);
    /** A string literal, a comment, or a statement's end. */
    private static final Pattern SCRIPT_TOKEN = Pattern.compile("'[^']*(?:''[^']*)*'|--[^\\n]*|/\\*.*?\\*/|;", Pattern.DOTALL);

    private static Connection shared;

    private Database() {
    }

    /** The session's connection; close() on it does nothing. */
    public static synchronized Connection connection() throws SQLException {
        if (shared == null) {
            Connection h2 = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "GEO", "");
            try {
                Connection wrapped = (Connection) wrap(h2, Connection.class);
                setUp(h2);
                boolean loaded = h2.getMetaData().getTables(null, "GEO", "GC_PARSER_PROFILES", null).next();
                if (!loaded)
                    for (String r : RESOURCES)
                        load(wrapped, r);
                shared = wrapped;
            } catch (SQLException | RuntimeException e) {
                h2.close();
                throw e;
            }
        }
        return shared;
    }

    private static void setUp(Connection h2) throws SQLException {
        try (Statement s = h2.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS GEO AUTHORIZATION GEO");
            for (String schema : SCHEMAS)
                s.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
            s.execute("CREATE DOMAIN IF NOT EXISTS MDSYS.SDO_GEOMETRY AS VARCHAR");
            s.execute("CREATE DOMAIN IF NOT EXISTS MDSYS.SDO_KEYWORDARRAY AS VARCHAR ARRAY");
            s.execute("CREATE OR REPLACE VIEW SYS.USER_INDEXES AS SELECT INDEX_NAME, TABLE_NAME "
                + "FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_SCHEMA = USER");
            for (String[] a : ALIASES)
                s.execute("CREATE ALIAS IF NOT EXISTS " + a[0] + " FOR \"" + Database.class.getPackageName() + "." + a[1] + "\"");
            s.execute("SET SCHEMA GEO");
            s.execute("SET SCHEMA_SEARCH_PATH GEO, MDSYS, CTXSYS, PUBLIC");
        }
    }

    /** Runs a classpath SQL script, statement by statement, through the rewriting connection. */
    private static void load(Connection conn, String resource) throws SQLException {
        String script;
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null)
                return;
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read " + resource, e);
        }
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        Matcher m = SCRIPT_TOKEN.matcher(script);
        int last = 0;
        while (m.find()) {
            current.append(script, last, m.start());
            last = m.end();
            if (m.group().equals(";")) {
                statements.add(current.toString());
                current.setLength(0);
            } else if (m.group().startsWith("'")) {
                current.append(m.group());
            }
        }
        statements.add(current.append(script.substring(last)).toString());
        try (Statement s = conn.createStatement()) {
            for (String sql : statements)
                if (!sql.isBlank()) {
                    try {
                        s.execute(sql);
                    } catch (SQLException e) {
                        throw new SQLException(resource + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
                    }
                }
        }
    }

    private static Object wrap(Object target, Class<?> type) {
        return Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            String name = method.getName();
            // close() is dropped on connections only, so the shared session outlives any caller
            // that closes it, whereas with a real driver close ends the session; statements and
            // result sets still close normally.
            if (target instanceof Connection && name.equals("close"))
                return null;
            // Only the first String argument of the listed methods is rewritten, so H2 never
            // receives the vendor SQL exactly as the caller wrote it.
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(name))
                args[0] = SqlRewriter.rewrite((String) args[0]);
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class<?> returns = method.getReturnType();
            // getArray on a result set yields an ARRAY whose type name is chosen from the element
            // base type alone, not from the column's declared collection type as a vendor driver
            // reports it.
            if (result instanceof Array && target instanceof ResultSet)
                return typed((Array) result);
            if (result instanceof ResultSet)
                return wrap(result, OracleResultSet.class);
            if (result != null && (returns == Connection.class || returns.isInterface() && Statement.class.isAssignableFrom(returns)))
                return wrap(result, returns);
            return result;
        });
    }

    /** The array as the code casts it: BigDecimal[] for numbers, String[] otherwise. */
    private static ARRAY typed(Array a) throws SQLException {
        Object[] elements = (Object[]) a.getArray();
        boolean numeric = NUMERIC_TYPES.contains(a.getBaseType());
        Object typed = numeric
            ? Arrays.stream(elements).map(e -> e == null ? null : new BigDecimal(e.toString())).toArray(BigDecimal[]::new)
            : Arrays.stream(elements).map(e -> e == null ? null : e.toString()).toArray(String[]::new);
        return new ARRAY(ArrayDescriptor.createDescriptor(numeric ? "MDSYS.SDO_ORDINATE_ARRAY" : "MDSYS.SDO_KEYWORDARRAY", null), null, typed);
    }
}
