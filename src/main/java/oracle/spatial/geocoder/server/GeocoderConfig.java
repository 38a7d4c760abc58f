/*
 * Holds geocoder settings read from an XML configuration node and hands out database connections
 * for them. The XML constructor reads the root "type" attribute, the required "database" element
 * and the optional "parameters" element. Which connection source the database element names
 * decides the setup: a JNDI DataSource looked up by name, an empty ConnectionManager for
 * JDBC-string or built-string setups, or a ConnectionManager around the driver's default
 * connection. getConnection and getConnectionInt check the sources in the order container data
 * source, JDBC string, built string, default connection, and refresh the host, port, SID, service
 * and user fields from the live connection's metadata. release either closes a connection directly
 * or returns it to the ConnectionManager, depending on eLocation and containerDs.
 */
package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 *  Geocoder Configuration 
 *
 */

public class GeocoderConfig implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static Logger          log                  = Logger.getLogger("oracle.spatial." +"geocoder.server.GeocoderConfig");

  /**
   * Parsed from debug_level with no range check; an unparsable value leaves it at 0.
   */
  public int             debug                = 0;

  /**
   * Set to false only when seed_test equals "false" in any case; any other value present sets it
   * back to true.
   */
  public boolean         seedTest             = true;

  public String          country              = null;

  /**
   * Stays THICK_CLIENT unless the root element's type attribute equals "THIN_CLIENT" ignoring
   * case.
   */
  public int             type                 = 0;

  /**
   * Default of 4; a parsed value of zero or less is reset to 4, and an unparsable value leaves the
   * previous one.
   */
  public int             batch_time_limit     = 4;

  /**
   * Null when the attribute is missing or only whitespace; when set, user and password are read
   * from the same database element.
   */
  public String jdbcConnString = null;
  public String containerDs = null;
  

  /**
   * Built by getConnStr only when neither a JDBC string nor a container data source is given;
   * getConnectionInt uses it just to pick its branch and connects from the separate host, port,
   * SID and mode fields.
   */
  public String dbConnString = null;
  public String dbHost = null;
  public String dbSid = null;
  public String dbServiceName = null;
  public String dbMode = null;
  public String dbPort = null;
  /**
   * Replaced by the XML user attribute or by the user name reported in connection metadata.
   */
  public String dbUser = "GC_COMMON";
  public String dbPassword = null;
  public String dbSchema = null;
 
  public String dataSource = null;
  
  /**
   * Set only by GeocoderDataSource; getConnection draws container connections from it.
   */
  private DataSource ds = null;

  /**
   * Cleared only when cache_admin is present and is not "true"; a missing attribute keeps caching
   * on.
   */
  public boolean cacheAdmin           = true;
  
  public boolean cachePostalCode      = false;

  /**
   * Clamped to 30..100 when read from XML, so 120 becomes 100 and 10 becomes 30; values passed to
   * the constructors are not clamped.
   */
  public int fuzzyStrDist = 75;

  /**
   * Raised to at least 1 when read from XML, so 0 becomes 1.
   */
  public int fuzzyLeadingCharMatch = 3;

  public static final int THICK_CLIENT = 0;

  public static final int THIN_CLIENT  = 1;

  public boolean loadDBParserProfiles  = false;
  
  /**
   * Not assigned by the XML constructor on the container data source path, where connections come
   * from ds.
   */
  public ConnectionManager connManager = null;
  
  /**
   * False only when the driver's default connection is used.
   */
  public boolean connIsJ2EE = true;
  
  public boolean eLocation = false;
  
  public XMLNode configXML = null;
  
  /**
   * Passes a null schema, so dbSchema stays null.
   */
  public GeocoderConfig(int fuzzyStrDist, int fuzzyLeadingCharMatch, Connection conn)
  {
    this(fuzzyStrDist, fuzzyLeadingCharMatch, conn, null);
  }

  /**
   * Wraps the supplied connection in a ConnectionManager and upper-cases the schema, e.g. "gc_us"
   * becomes "GC_US".
   */
  public GeocoderConfig(int fuzzyStrDist, int fuzzyLeadingCharMatch, Connection conn, String dbSchema)
  {
    this.fuzzyStrDist = fuzzyStrDist;
    this.fuzzyLeadingCharMatch = fuzzyLeadingCharMatch;
    this.connManager = new ConnectionManager(conn);
    if (dbSchema != null){
      this.dbSchema = dbSchema.toUpperCase();
    }
  } 
  
  /**
   * Looks up the named DataSource through JNDI and opens one connection only to read its user name
   * into dbUser, then releases it. The outer catch wraps every failure, including one raised while
   * closing, into a GeocoderException with severity 50.
   */
  public void GeocoderDataSource(String dsName)
  throws GeocoderException
  {
      Connection tempConn = null;
      try
      {
          InitialContext ic = new InitialContext();
          ds = (DataSource)ic.lookup(dsName);
          // Set before the first getConnection so the timeout applies to it.
          ds.setLoginTimeout(ConnectionManager.LOGIN_TIMEOUT);
          // Fetch the DB user for profile data loading
          tempConn = ds.getConnection();
          DatabaseMetaData dmd = tempConn.getMetaData();
          dbUser = dmd.getUserName();
          
          if (tempConn != null)
          {
              try
              {
                  log.finest("closing the connection after fetching dbUser for Profile Data Loading");
                  // containerDs is already set when the constructor calls this, so release closes
                  // the connection directly rather than handing it to the ConnectionManager.
                  release(tempConn);
              }
              catch (Exception e1)
              {
                  GeocoderException ge = new GeocoderException();
                  ge.subComponent = "Geocoder DataSource Connection Can Not Be Closed while trying to fetch dbUser for Profile Data Loading";
                  ge.severityLevel = 50;
                  ge.description = "Error closing the geocoder data source name " + dsName + " in the WLS data sources";
                  throw ge;        
              }
          }
      }
      catch (Exception e)
      {
          if (tempConn != null)
              release(tempConn);
          GeocoderException ge = new GeocoderException();
          ge.subComponent = "Geocoder DataSource Not Found or Could Not Close";
          ge.severityLevel = 50;
          ge.description = "Error finding or closing the geocoder data source name " + dsName + " in the WLS data sources";
          throw ge;        
      }
  }

  /**
   * Throws GeocoderException when the node is null or has no database child; the remaining
   * attributes are optional and keep their field defaults when missing.
   */
  public GeocoderConfig(XMLNode node) throws GeocoderException,XSLException,IOException, SQLException
  {
    this.configXML = node;

    XMLElement ele = null;

    ele = (XMLElement)node;

    if (ele==null)
    {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "Geocoder Configuration XML";
      ge.severityLevel = 50;
      ge.description = "null element, skip this geocoder";
      throw ge;
    }

    String value = ele.getAttribute("type");

    if (value != null && value.equalsIgnoreCase("THIN_CLIENT"))
      type = THIN_CLIENT;

    // Get database information. 

    ele = (XMLElement)node.selectSingleNode("database");

    if (ele==null)
    {
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "Geocoder Configuration XML";
      ge.severityLevel = 50;
      ge.description = "null JDBC Connection, skip this geocoder";
      throw ge;
    }

    // This flag is read here and again under parameters; "true" in either place sets it, and
    // neither can clear it.
    value = ele.getAttribute("load_db_parser_profiles");

    if (value!=null && value.equalsIgnoreCase("true"))
      loadDBParserProfiles = true;

    // First try jdbc connect string if present.

    jdbcConnString = ele.getAttribute("jdbc_connect_string");

    // Blank strings count as missing, so later null checks treat them the same.
    if (jdbcConnString == null || jdbcConnString.trim().length() == 0)
    {
      jdbcConnString = null;
      log.finest("JDBC Connection String = NULL");
    }
    else
    {   
      dbUser = ele.getAttribute("user");
      dbPassword = ele.getAttribute("password");
      log.finest("JDBC Connection String = {0}", new String[]{jdbcConnString});
    }

    // Then look for a container data source.

    containerDs = ele.getAttribute("container_ds");

    if (containerDs == null || containerDs.trim().length() == 0)
    {
      containerDs = null;
      log.finest("Container DS = NULL");
    }
    else 
      log.finest("Container DS = {0}", new String[]{containerDs});

    // If jdbcConnectString and containerDs both are null then look for individual component. 
    if (containerDs == null && jdbcConnString == null)
    {
      // Reached only when neither a JDBC string nor a container data source is given. For example,
      // mode "thin", host "db1", port "1521", sid "orcl" build "jdbc:oracle:thin:@db1:1521:orcl".
      dbServiceName = null;
      dbMode=ele.getAttribute("mode");
      dbPort=ele.getAttribute("port");
      dbHost=ele.getAttribute("host");
      dbSid=ele.getAttribute("sid");
      dbConnString = getConnStr(ele.getAttribute("mode"), ele.getAttribute("host"), 
                              ele.getAttribute("port"), ele.getAttribute("sid"));
      dbUser =ele.getAttribute("user");
      dbPassword =ele.getAttribute("password");
    }

    // A mode of "kprb" or an unknown mode makes getConnStr return null, so that configuration
    // falls to the default connection; a missing mode still yields a non-null string.
    if (containerDs == null && dbConnString == null && jdbcConnString == null )
    {
        connIsJ2EE = false;
        connManager = new ConnectionManager(new OracleDriver().defaultConnection());
    } 
    else
    if (containerDs != null)
    {
        // The lookup happens during construction, so a data source name that cannot be found makes
        // the constructor throw.
        GeocoderDataSource(containerDs);
    }
    else
      connManager = new ConnectionManager();

    // Get optional parameters.

    ele = (XMLElement)node.selectSingleNode("parameters");

    if (ele != null)
    {
      value = null;

      value = ele.getAttribute("cache_admin");

      if ( value != null && !value.equalsIgnoreCase("true"))
        cacheAdmin = false;
      
      value = ele.getAttribute("cache_postcode");
      
      if ( value != null && value.equalsIgnoreCase("true"))
          cachePostalCode = true;
        
      value = ele.getAttribute("fuzzy_string_distance");

      if (value!=null)
      {
        try{
          // An unparsable value is swallowed by the empty catch and leaves the previous distance.
          fuzzyStrDist = Integer.parseInt(value);

          if (fuzzyStrDist>100)  fuzzyStrDist = 100;

          if (fuzzyStrDist<30) fuzzyStrDist = 30;
        }
        catch(Exception e){}
      }

      value = ele.getAttribute("fuzzy_leading_char_match");

      if (value!=null)
      {
        try{
          fuzzyLeadingCharMatch = Integer.parseInt(value);

          if (fuzzyLeadingCharMatch <1)  fuzzyLeadingCharMatch = 1;
        }
        catch(Exception e){}
      }

      value = ele.getAttribute("debug_level");

      if (value!=null)
      {
        try{ debug = Integer.parseInt(value); }
        catch(Exception e){}
      }

      value = ele.getAttribute("seed_test");

      if (value!=null)
      {
        try{
          // Comparison is case-insensitive through toLowerCase, so "FALSE" also disables the seed
          // test.
          if (value.toLowerCase().equals("false"))
            seedTest = false;
          else seedTest = true;
        }
        catch(Exception e){}
      }

      value = ele.getAttribute("load_db_parser_profiles");

      if (value!=null && value.equalsIgnoreCase("true"))
        loadDBParserProfiles  = true;

      value = ele.getAttribute("elocation");
      
      if (value!=null && value.equalsIgnoreCase("true"))
        eLocation  = true;
      
        value = ele.getAttribute("batch_time_limit");
        
        if (value!=null) {
            try {
                batch_time_limit = Integer.parseInt(value);
                
                if (batch_time_limit <= 0) {
                    batch_time_limit = 4;
                }
            } catch(Exception e){}
        }
    }
  
  }

  public boolean isThinClient()
  {
    return type == THIN_CLIENT;
  }

  /**
   * Mode matching is case-sensitive: null or "default" gives a bare OCI URL, "thin" gives
   * host:port:sid, "oci"/"oci8" gives a TCP descriptor, and anything else, "THIN" included, gives
   * null.
   */
  protected static String getConnStr(String mode, String host,
                       String port, String sid)
  {
     if ( mode==null || mode.equals("default") )
        return "jdbc:oracle:oci8:@";
     else if ( mode.equals("thin") )
        return "jdbc:oracle:thin:@"+host+":"+port+":"+sid;
     else if ( mode.equals("oci8") || mode.equals("oci") )
        return "jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST ="
             + " (ADDRESS = (PROTOCOL = TCP)(HOST = "+host+")(PORT = "+port+")))"
             + "(CONNECT_DATA = (SID = "+sid+")))";
     else if ( mode.equals("kprb") )
        return null;
     else
        return null;
  }

  /**
   * Finds the parameter name ignoring case, then returns the trimmed text between the next "=" and
   * the next ")". For "(HOST = db1)(PORT = 1521)" and "PORT" this gives "1521"; a missing name
   * gives null.
   */
  private static String getConnParam(String param, String url) {
      String value = null;
      int pos = url.toUpperCase().indexOf(param.toUpperCase());
      if (pos == -1) return null;
      value = url.substring(pos + param.length(), url.length());
      pos = value.indexOf("=");
      value = value.substring(pos + 1, value.indexOf(")")).trim();
      return value;
  }

  private static String getDSURLString(String url) {
      int pos = url.indexOf(":@");
      if (pos != -1) return url.substring(pos + 2, url.length());
      pos = url.indexOf("jdbc:oracle:thin:");
      if (pos != -1) return url.substring(pos + 17, url.length());
      return url;
  }

  /**
   * Tells formats apart by colon and slash positions. In "//db1:1521/svc" the first and last colon
   * are both at 5, so it is not host:port:sid. The slash at 10 follows the colon, giving host
   * "db1", port "1521", service "svc". Unrecognised URLs keep the old host and port while SID and
   * service stay cleared.
   */
  private void setDSParams(String url) {
      this.dbSid = null;
      this.dbServiceName = null;
      boolean hostPortSid = false;  // host:port:sid
      boolean hostPortService = false;  // host:port/srv
      boolean descriptor = false;  // (HOST=.)(PORT=.)(SERVICE_NAME=.) or (HOST=)(PORT=)(SID)
      int firstColon = url.indexOf(":");
      int lastColon = url.lastIndexOf(":");
      int lastSlash = url.lastIndexOf("/");
      if (firstColon < lastColon) hostPortSid = true;
      else if (firstColon > -1 && lastSlash > firstColon) hostPortService = true;
      else if (url.startsWith("(")) descriptor = true;

      if (hostPortSid) {
        this.dbHost = url.substring(0, firstColon);
          this.dbPort = url.substring(firstColon+1, lastColon);
          this.dbSid = url.substring(lastColon+1, url.length());
      }
      else if (hostPortService) {
      if (url.startsWith("//")) this.dbHost = url.substring(2, firstColon);
      else if (url.startsWith("/")) this.dbHost = url.substring(1, firstColon);
      else this.dbHost = url.substring(0, firstColon);
      this.dbPort = url.substring(firstColon+1, lastSlash);
      this.dbServiceName = url.substring(lastSlash+1, url.length());
      }
      else if (descriptor) {
      // INSTANCE_NAME is preferred; SID is read only when it is absent.
      this.dbHost = getConnParam("HOST", url);
      this.dbPort = getConnParam("PORT", url);
          this.dbServiceName = getConnParam("SERVICE_NAME", url);
          this.dbSid = getConnParam("INSTANCE_NAME", url);
          if (this.dbSid == null) this.dbSid = getConnParam("SID", url);
      }
      else {
      log.finest("containerDS: unknown connection URL");
      }
  }

  public int get_batch_time_limit() {
      return batch_time_limit;
  }
  
  public boolean iseLocation() {
      return eLocation;   
  }
  
  /**
   * On the container path each call borrows a fresh connection from ds without locking and without
   * refreshing the database fields; it returns null if no DataSource was looked up.
   */
  public Connection getConnection() throws SQLException, NamingException  {
      if (containerDs != null) {
          if (ds == null) {
              log.warn("Datasource Name is null.");
              return null;
          }
          else {
              log.finest("Datasource connection returned");  
              return ds.getConnection();
          }
      } else {
      return getConnectionInt();
      }
  }
  
  /**
   * Synchronized because each branch writes the shared connManager connection and the database
   * fields.
   */
  public synchronized Connection getConnectionInt() throws SQLException, NamingException
  {
    if (containerDs != null)
    {
        connIsJ2EE = true;
        connManager.conn = connManager.getConnection(containerDs);
        // Following code will set db parameters if giving values
        // might be different from those in the configuration file.
        DatabaseMetaData dmd = connManager.conn.getMetaData();
        setDSParams(getDSURLString(dmd.getURL()));
        // Falls back to the service name so dbSid is non-null whenever either value is known.
        if (this.dbSid == null) this.dbSid = this.dbServiceName;
        this.dbUser = dmd.getUserName();
        return connManager.conn;
    }
    else if (jdbcConnString != null)
    {
        connIsJ2EE = true;

        // Cleared first so values from an earlier connection cannot survive when the new URL lacks
        // them.
        dbServiceName = null;
        dbSid = null;

        connManager.conn = connManager.getConnection(this.jdbcConnString, this.dbUser, this.dbPassword);
        // Following code will set db parameters if giving values
        // might be different from those in the configuration file.
        DatabaseMetaData dmd = connManager.conn.getMetaData();
        String url = dmd.getURL();
        // Parsed straight from the full URL, so only descriptor-style URLs yield values here;
        // "jdbc:oracle:thin:@db1:1521:orcl" has no "HOST" text and leaves dbHost null.
        dbHost = getConnParam("HOST", url);
        dbPort = getConnParam("PORT", url);
        dbServiceName = getConnParam("SERVICE_NAME", url);
        dbSid = getConnParam("INSTANCE_NAME", url);
        if (dbSid == null) dbSid = getConnParam("SID", url);
        if (this.dbSid == null) this.dbSid = this.dbServiceName;
        this.dbUser = dmd.getUserName();
        return connManager.conn;
    }
    else if(this.dbConnString != null)
    {
        connIsJ2EE = true;
        // The connection built from the separate fields is returned without being stored in
        // connManager.conn.
        return connManager.getConnection(this.dbHost,
                                      this.dbPort,this.dbSid, this.dbUser, this.dbPassword, this.dbMode);
    }
    
    // Fallback path: clears containerDs so release sends connections to the ConnectionManager, and
    // reuses connManager.conn when one is already held.
    connIsJ2EE = false;
    containerDs = null;
    if (connManager.conn == null)
        connManager = new ConnectionManager(new OracleDriver().defaultConnection());
    return connManager.conn;     
  }

  public synchronized Connection unWrapIt(Connection inConn) throws SQLException, NamingException {
      return connManager.unWrapIt(inConn);
  }

  
  public synchronized void releaseInt(Connection inConn)
  {
    connManager.release(inConn);
  } 
  
  /**
   * Closes directly when eLocation is set or containerDs is non-blank, ignoring null connections
   * and swallowing close errors; otherwise the connection goes back to the ConnectionManager
   * through the synchronized releaseInt.
   */
  public void release(Connection inConn) {
      //TODO need to put error/info mesaage if failed
      if (eLocation) {           
          if (inConn!=null)
              try {log.finest("closing the connection");  inConn.close();} catch (Exception e) {}
      } else {
          if (containerDs!=null && containerDs.trim().length()!=0){
              if (inConn!=null){
                  try {log.finest("closing the connection for elocation false and containerDS"); inConn.close();} catch (Exception e) {}
              }
          }else{
              releaseInt(inConn);
          }
      }
  }
  
  /**
   * Releases whatever connection connManager currently holds, i.e. the one last stored by a
   * constructor or getConnectionInt.
   */
  public synchronized void release()
  {
    connManager.release(connManager.conn);
  }

}
