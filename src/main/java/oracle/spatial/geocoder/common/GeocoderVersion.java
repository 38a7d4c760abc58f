package oracle.spatial.geocoder.common;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderException;

/**
 *   Checks and returns the data and code versions of the geocoder.
 *  The information is read when the class is instantiated and is then
 *  available through the static methods. 
 */
public class GeocoderVersion {
	private static GeocoderConfigList configs = null;
	private static Hashtable geocoderList = null; //used for geocoder configs
	private static String geocoderVersion=""; //user and sdo_version
	private static String jver = ":1";
	private static Hashtable dataVerHash = null; //data version array for each connection key
	private static Hashtable dataCLHash =null; //country list array for each connection key
	private static int connID = -1;    // keeps track of the connection ID
	private static String connStr = ""; // created from connID and user
	static Connection conn = null;
	private static String user = ""; 
	/*
	 * Default constructor:
	 * Uses the default server-side connection.
	 */
	public GeocoderVersion() throws SQLException, GeocoderException, Exception {
		// The server-side default connection is obtained once and reused by later instances.
		if(conn==null){conn = new OracleDriver().defaultConnection();}
		setGeocoderVersion(conn);
	}
	
	/*
	 *  Constructor that reads the data version and country list
	 *  for each of the given geocoder configs.
	 */
	public GeocoderVersion(GeocoderConfigList configList) throws SQLException, GeocoderException, Exception {
		// All state is static, so each construction replaces the tables and keys seen by the
		// static getters; results of an earlier instance are dropped.
		configs = configList;
		dataVerHash = new Hashtable();
		dataCLHash = new Hashtable();
		geocoderList = new Hashtable(configs.geocoderConfigList.size());
		Connection configConn = null; //used for getting Country List
		GeocoderConfig config=null;
		connID=1;
		
		// An exception outside the inner tries, such as getConnection failing or a null dbUser,
		// ends the loop, so later configs get no entries.
		try {
			for (int i = 0; i < configs.geocoderConfigList.size(); i++) {
				config = configs.geocoderConfigList.get(i);
				configConn = config.getConnection();
				user = config.dbUser;
				user=user.toUpperCase();
				// Keys combine the config's 1-based position with the upper-cased user, e.g.
				// "2:GEO" for the second config with dbUser "geo". connID advances even when the
				// queries fail, so keys stay aligned with positions.
				connStr=String.valueOf(connID)+":"+user;
				try {
					setGeocoderDataVersion(configConn, connStr); 
				} catch (Exception e) {
					//will error if no connection received
				}
				try {
					setGeocoderCountryList(configConn, connStr);
				} catch (Exception e) {
					//will error if no connection received
				}
				connID++;
				// Only J2EE connections are released here. Clearing configConn keeps the finally block
				// from releasing the same one twice.
				if ((configConn!=null) && config.connIsJ2EE) {
					try {
						config.release(configConn);
						configConn = null;
					} catch (Exception e) {
						//may be closed already
					}
				}
			}
		} catch (Exception e) {
			//config errors are ignored; the connection is released below
		} finally {
			if ((configConn!=null) && config.connIsJ2EE) {
				try {
					config.release(configConn);
					configConn=null;
				} catch (Exception e) {
					//may be closed already
				}
			}
		}
	}
	
	/**
	 * set geocoder version
	 * 
	 * @param con connection to database
	 * @throws SQLException
	 * @throws GeocoderException
	 * @throws Exception
	 */
	private void setGeocoderVersion(Connection con) throws SQLException, GeocoderException, Exception {
		Statement stmt = null;
		ResultSet rs = null;
		
		if (con!=null) { 
			try {
				stmt = con.createStatement(); 
				rs = stmt.executeQuery("SELECT sdo_version FROM dual");
				if (rs.next()) {
					// user is empty unless the config-list constructor ran first, in which case it
					// holds the last config's upper-cased user. The result joins user, sdo_version
					// and ":1".
					geocoderVersion=user+rs.getString(1)+jver;
				} 
			} catch (Exception e) { 
			}
		}

		if (rs!=null) {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) 
			{
				//do nothing, probably already closed
			}
		}
		if (stmt!=null) {
			try {
				stmt.close();
				stmt = null;
			} catch (Exception e) 
			{
				//do nothing, probably already closed
			}
		}
	}

	/**
	 * Method to set geocoder data version
	 * 
	 * @param con the connection to database
	 * @param connStr key for geocoder configs  
	 * @throws SQLException
	 * @throws GeocoderException
	 * @throws Exception
	 */
	private void setGeocoderDataVersion(Connection con, String connStr) throws SQLException, GeocoderException, Exception {
		Statement stmt = null;
		ResultSet rs = null;
		
		if (con!=null) { 
			try {
				stmt = con.createStatement(); 
				rs = stmt.executeQuery("SELECT sdo_gcdr.data_version FROM dual");
				if (rs.next()) {
					Array oraArray = rs.getArray(1);
			         String[] data_version_array = (String[]) oraArray.getArray();
					// Any failure, including a result that is not a String[] array, is swallowed,
					// so a missing key means the query did not succeed for that config.
					dataVerHash.put(connStr, data_version_array);
				} 
			} catch (Exception e) { 
			}
		}

		if (rs!=null) {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) 
			{
				//do nothing, probably already closed
			}
		}
		if (stmt!=null) {
			try {
				stmt.close();
				stmt = null;
			} catch (Exception e) 
			{
				//do nothing, probably already closed
			}
		}
	}

	/**
	 * Method to set the geocoded country list 
	 * 
	 * @param con the connection to database
	 * @param connStr key for geocoder configs  
	 * @throws SQLException
	 * @throws GeocoderException
	 * @throws Exception
	 */	
	private void setGeocoderCountryList(Connection con, String connStr) throws SQLException, GeocoderException, Exception {
		Statement stmt = null;
		ResultSet rs = null;
		if (con!=null) { 
			try {
				stmt = con.createStatement(); 
				rs = stmt.executeQuery("SELECT sdo_gcdr.list_countries FROM dual");
				if (rs.next()) {
					Array oraArray = rs.getArray(1);
			        String[] list_array = (String[]) oraArray.getArray();
					dataCLHash.put(connStr, list_array);
				} 
			} catch (Exception e) { 
			}
		}

		if (rs!=null) {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) 
			{
				//do nothing, probably already closed
			}
		}
		if (stmt!=null) {
			try {
				stmt.close();
				stmt = null;
			} catch (Exception e) 
			{
				//do nothing, probably already closed
			}
		}
	}
	
	/**
	 *  Method to get the geocoder version:
	 *  This method can be called to get the geocoder version
	 *  without needing a GeocoderVersion instance
	 *
	 * @return the geocoderVersion
	 */
	public static String getGeocoderVersion() { 
		// Empty until the default constructor has read sdo_version.
		return geocoderVersion;
	}
	
	/**
	 * to get the geocoder data version: a hashtable that maps each connection
	 * key (connection id and user) to the data version array.
	 * 
	 * @return the Data Version
	 */
	public static Hashtable getGeocoderDataVersion() { 
		// Returns the live table, or null if the config-list constructor has never run.
		return dataVerHash;
	}
	
	/**
	 * to get the geocoded country list: a hashtable that maps each connection
	 * key (connection id and user) to a string array of the countries.
	 * 
	 * @return the geocodedCountries hashtable
	 */
	public static Hashtable getGeocoderCountryList() { 
		return dataCLHash;
	}
	
}
