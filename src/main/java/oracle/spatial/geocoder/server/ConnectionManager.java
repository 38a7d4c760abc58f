package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.geocoder.util.Logger;

/*
 * This class manages the database connections used in the system.
 *
 * It keeps one data source per connection key, built either from
 * (hostname_sid_port_username_password_drivertype) or from
 * (jdbcurl_username_password), or per JNDI name for container data sources.
 *
 * Default values are exposed through static final variables.
 */

public class ConnectionManager {

  /**
      logger specific to this class
   */
  private static Logger log = Logger.getLogger
                         ("oracle.spatial.geocoder.server.ConnectionManager");


    // ------------------------
    // CONSTANTS
    // ------------------------

    /**
     * The name using which this cache will be registered in the Universal
     * Connection manager.
     */
    public final static String CACHE_NAME = "GCDS_CACHE";

    /** Max idle connections that a pool can serve from its cache. The rest
     * are thrown away
     */
    public final static int MAX_CONNECTION = 100;

    /** This is the time out to wait for getting a new connection from the
     * database (measured in
     * seconds).
     */
    public final static int LOGIN_TIMEOUT = 30;

    /** The amount of time an idle connection wil be kept in the cache
     * before being thrown away(in seconds)
     */
    public final static int INACTIVITY_TIMEOUT = 1800;

    /** This is the frequency with which property changes are returned to
     * caller to implement dynamism
     */
    public final static int PROP_CHECK_INTERVAL = 60;

    /** This is the actual time out in seconds for how long an abandoned
     * connection will wait before it is collected.
     */
    public final static int ABAND_CONN_TIMEOUT = 900;

    // -------------------------
    // STATIC VARIABLES
    // -------------------------

    // Static pool of data sources, keyed by the connection key or JNDI name.
    static Hashtable<String, DataSource> masterPool = new Hashtable<String, DataSource>(3);
    /**
     * Set only by the one-argument constructor; with the no-argument constructor it stays null.
     */
    Connection conn = null;

    //Count of number of caches serving the requests.
    static int connectionCacheCount = 0;

    // CONSTRUCTORS
    public ConnectionManager() {
    }

    //Used when we dont want to keep a pool of connections around and thats
    // typically only in server side java
    public ConnectionManager(Connection connection) {
        conn = connection;
    }

    // ------------------------
    // INSTANCE METHODS
    // ------------------------

    //Used to release a connection so that other callers may be able to use it.
    public synchronized void release(Connection c) {
        // Closes the given connection. Close failures are ignored.
        if (c != null) {
            try {
                c.close();
            } catch (Exception se) {

            }
        }
    }

    //Returns the connection this manager was constructed with
    public synchronized Connection getConnection() throws SQLException {
        // Returns the connection passed to the constructor, or null if none was passed. The shared
        // pool is not used.
        return conn;
    }

    //Used to get connection for local access.The calls to getConnection
    //are synchronized
    public synchronized Connection getConnection(String hostName, String
            port, String sid,
                                                 String uid, String password,
                                                 String driverType) throws
            SQLException {
      return getConnection(hostName, port, sid, uid, password, driverType,
                             null);
    }
    /**
     * Gets a connection for the given JDBC connect string, which must be well-formed.
     */
    public synchronized Connection getConnection(String jdbcUrl, String uid,
                                                 String password) throws SQLException {
      // Host, port, SID and driver type are null here, so the key and the URL come from jdbcUrl
      // alone.
      return getConnection(null, null, null, uid, password, null, jdbcUrl);
    }
    //Used to get connection for both local and remote access.The calls to
    // getConnection
    //are synchronized
    private synchronized Connection getConnection(String hostName, String
                                                  port, String sid,
                                                  String uid, String password,
                                                  String driverType,
                                                  String jdbcUrl) throws
        SQLException {
      String realUrl = null; //JDBC connect string (that looks similar to a url)
      /**
       * master pool is a global cache of connections that are handed out to applications
       * each connection uniquely identified through the "key" string.
       */
      String key = null;
      /**
       * The logic for constructing key, if jdbcUrl is null, then it is built
       * using hostName, port, sid, uid and password.
       * Else, it is built using jdbcUrl, uid and password.
       */
      if (jdbcUrl == null || jdbcUrl.trim().length() == 0) {
        // A null or all-blank jdbcUrl selects the host/port/SID form of key and URL.
        key = constructKey(hostName, port, sid, uid, password, driverType);
        realUrl = getConnStr(driverType, hostName, port, sid);
      } else {
        key = constructKey(jdbcUrl, uid, password);
        realUrl = jdbcUrl;
      }

      // One table holds both these keys and JNDI names; a JNDI name equal to a key string would
      // make this cast fail.
      OracleConnectionPoolDataSource ods = (OracleConnectionPoolDataSource) masterPool.get(key);
      // The password is part of the key, so a changed password creates a new data source. The old
      // one stays pooled until closeAll.
      if (ods == null) { //All non server side connection caches have to have their cache created here
        ods = new OracleConnectionPoolDataSource();
        log.debug("Adding a OracleDataSource:{0},{1}", new String[] {realUrl, uid});
        ods.setURL(realUrl);
        ods.setNetworkProtocol("tcp"); //Default network protocol is TCP set it!!
        ods.setUser(uid);
        ods.setPassword(password);
        ods.setLoginTimeout(LOGIN_TIMEOUT); //cache should know the login timeout!!
        masterPool.put(key, ods);
      }

      try {
        // Every call opens a new connection from the cached data source; closing it ends the
        // session.
        return ods.getConnection();
      }
      catch (java.lang.UnsatisfiedLinkError ule) {
        // No native OCI library: retry once over a thin URL built from host, port and SID, or
        // over the given JDBC URL with the thin driver in place of the OCI one.
        log.error(ule.toString());
        String thinUrl = (jdbcUrl == null || jdbcUrl.trim().length() == 0) ? getConnStr("thin", hostName, port, sid)
            : jdbcUrl.replaceFirst(":oci8?:", ":thin:");
        log.warn("Trying to get pooled connection for a second time [key={0},{1}].", new String[] {thinUrl, uid});
        // The cached data source keeps the thin URL, so later calls with this key use thin as
        // well.
        ods.setURL(thinUrl);
        return ods.getConnection();
      }
      catch (java.sql.SQLException sqlexe) { //An error occured so we try it again.....
        // One retry with unchanged settings; a second SQLException propagates to the caller.
        log.error(sqlexe);
        log.warn("Trying to get pooled connection for a second time [key={0},{1}].", new String[] {realUrl, uid});
        return ods.getConnection();
      }
    }

    /**
     * If you want to create connections from a datasource thats registered on the
     * container in which this code is running - ONLY use that here
     */
    public synchronized Connection getConnection(String dataSourceJNDI) throws
        SQLException, NamingException {
        // This local conn hides the field, which this method never changes.
        Connection conn = null;
        log.debug("Getting pooled connection [key={0}]", new String[] {dataSourceJNDI});
        //searching the masterPool to know if DataSource is already present or not
        DataSource dataSource = masterPool.get(dataSourceJNDI);
        try {
            if (dataSource == null) {
              /*
               * We don't query the container every time for a datasource
               */
              Context ctx = new InitialContext();
              // The container is queried only on the first request for a name; later calls reuse
              // the cached data source. A failed lookup throws NamingException and caches nothing.
              dataSource = (DataSource) ctx.lookup(dataSourceJNDI);
              // If this throws, the data source is not cached, but the retry below still uses it.
              dataSource.setLoginTimeout(LOGIN_TIMEOUT); //cache should know the login timeout!!
              log.debug(
                  "Adding container datasource {0}",
                  new String[] {dataSourceJNDI});
              masterPool.put(dataSourceJNDI, dataSource);
              ctx.close();
            }
            conn = dataSource.getConnection();
        }
        catch (SQLException sqlexc) {
          // A single retry on the same data source; its failure propagates.
          if (dataSource != null) {
            /*
                     we are not going to recursively call the method in the event of an error,
               simply going to try to get another connection from the datasource
             */
            conn = dataSource.getConnection();
          }
        }
        return conn;
    }

    //Returns the physical connection behind an Oracle logical connection
    public synchronized Connection unWrapIt(Connection conn) throws
            SQLException, NamingException {
        // Returns the input unchanged unless it wraps an OracleConnection. A SQLException is
        // logged and also yields the input.
        Connection pConn = conn;
        try {
            if(conn != null && conn.isWrapperFor(OracleConnection.class))
            {
              OracleConnection oc = conn.unwrap(OracleConnection.class);
              pConn = oc._getPC();
            }
        }catch (SQLException ex){
          log.error(ex);
        }
        return pConn;
    }

    //The only time a manager should be removed is when there are no
    // pending connections
    static public void closeAll() {
      log.warn("closing all connection caches and their pooled connections.");
      for(DataSource dsc: masterPool.values())
      {
        if(dsc != null)
        {
          try
          {
            OracleDataSource ods = (OracleDataSource)dsc;
          }
          catch(ClassCastException ex){
              //The class cast exception should be gobbled because this is for both odsource and
              //container-managed connection cache managers
          }catch(Exception ex){
            log.error("error closing a connection");
          }
        }
      }
      // After clearing, the next request for any key or JNDI name builds or looks up a new data
      // source.
      masterPool.clear();
    }

    /**
     * Null parts become "null" in the key; example: host h, SID S, port 1521, user u, password p,
     * thin gives "h_S_1521_u_p_thin".
     */
    private String constructKey(String hostName, String port, String sid,String uid, String password, String driverType) {
      return hostName + "_" + sid + "_" +
                 port + "_" + uid + "_" + password + "_" + driverType;

    }

    private String constructKey(String jdbcUrl, String uid, String password)
    {
      return jdbcUrl + "_" + uid + "_" + password;
    }

  public String reportStatus() {
    return "Connection manager has " + masterPool.size() + " connection caches.";
  }

  public static String getConnStr(String driverType, String hostname, String port, String sid) {
    //Default when no other attributes are specified is assumed that you
    // want a local database connection
    if(hostname==null || hostname.length()==0 || port==null || port.length()==0 || sid==null || sid.length()==0 || driverType==null) return ("jdbc:oracle:oci8:@");

    if (driverType.equalsIgnoreCase("default")) {
      return ("jdbc:oracle:oci8:@");
    } else if (driverType.equalsIgnoreCase("thin")) {
        return ("jdbc:oracle:thin:@" + hostname + ":" + port + ":" + sid);
    } else if (driverType.equalsIgnoreCase("oci8") || driverType.equalsIgnoreCase("oci")) {
      return ("jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = " + hostname + ")(PORT = " + port + ")))(CONNECT_DATA = (SID = " + sid + ")))");
    } else if (driverType.equalsIgnoreCase("kprb")) {
        // kprb and any unknown driver type yield a null URL.
        return (null);
    } else return (null);
  }

  /**
   * The name match ignores case and uses the first occurrence, even inside a longer word.
   */
  public static String getConnParam(String paramName, String jdbcUrlString) {
    int idx = jdbcUrlString.toUpperCase().indexOf(paramName.toUpperCase());
    if (idx == -1)
      return null;
    String afterName = jdbcUrlString.substring(idx + paramName.length(), jdbcUrlString.length());
    // Returns the trimmed text between the next '=' and the next ')'; example: "PORT" in "(PORT =
    // 1521)" gives "1521". A ')' must follow the name, or substring throws.
    return afterName.substring(afterName.indexOf("=") + 1, afterName.indexOf(")")).trim();
  }

}
