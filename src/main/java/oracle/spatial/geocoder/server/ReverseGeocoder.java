/*
 * Turns a point given as coordinates into a street address by querying spatial road, address point
 * and area tables over JDBC. reverseGeocode hands the input to reverseGeocodeCore, which settles
 * on a country profile from the address's country or from the location. It then fetches up to ten
 * nearby road records with findRoadList, picks one by language with findRoad and roadLangSort,
 * fills its settlement, municipality and region names with setAreaName and converts it through
 * setRegionAbbr; reverseGeocode may then swap in an exact house number from the address point
 * table. For road segment tables the house number is interpolated by setHouseNumber and setHN from
 * where the point projects onto the segment. Instances read a static map of per-country geocoders,
 * and reverseGeocodeCore overwrites the cfg and parserPool fields as it runs, so one call's
 * choices carry into the next.
 */
package oracle.spatial.geocoder.server;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingException;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

public class ReverseGeocoder 
{
	private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.ReverseGeocoder");
	
	/**
	 * Two constructors leave this null; reverseGeocodeCore then copies the pool of the geocoder
	 * registered for the address's country, and setRegionAbbr does nothing while it is still null.
	 */
	AddressParserPool parserPool = null;
	/**
	 * Source of every CountryProfile lookup, by country code or by coordinates; constructors
	 * either build a new list from the config, share one given, or copy one from another geocoder.
	 */
	private CountryProfileList countryProfiles = null;
	/**
	 * Maps country codes to the ReverseGeocoder for that country. Being static, it holds whatever
	 * map the last instance built with the map constructor received, and every instance reads that
	 * one.
	 */
	private static Hashtable reverseGeocoderList = null;
  /**
   * Config used by getPreciseHouseNumber and setRegionAbbr. reverseGeocodeCore replaces it with
   * the chosen profile's config whenever the profile is found by location, so it does not stay the
   * value passed to the constructor.
   */
  GeocoderConfig cfg;

	/**
	 * Builds a geocoder that shares its config and profile list with one entry of the given map
	 * and stores the map in the static field. parserPool stays null and is looked up per country
	 * later.
	 */
	public ReverseGeocoder(Hashtable reverseGeocoderList) throws GeocoderException
	{

		this.reverseGeocoderList = reverseGeocoderList;
		Iterator iterator = this.reverseGeocoderList.keySet().iterator();

		// The entry copied is the first the Hashtable's key iterator yields, whose order is
		// unspecified; an empty map makes iterator.next() throw NoSuchElementException.
		Object key = iterator.next();
		ReverseGeocoder reverseGeocoder = (ReverseGeocoder)this.reverseGeocoderList.get(key);
		cfg = reverseGeocoder.cfg;
		countryProfiles = reverseGeocoder.countryProfiles;
	}

  /**
   * Loads a fresh profile list from the config; with no parser pool, region abbreviation waits
   * until reverseGeocodeCore finds a pool in the country map.
   */
  public ReverseGeocoder(GeocoderConfig config) throws GeocoderException {
    cfg = config;
    countryProfiles = new CountryProfileList(this.cfg);
  }

  /**
   * Same as the config-only form, with a parser pool given up front so reverseGeocodeCore does not
   * borrow one from the country map.
   */
  public ReverseGeocoder(GeocoderConfig config, AddressParserPool addressParserPool) throws GeocoderException {
    parserPool = addressParserPool;
    cfg = config;
    countryProfiles = new CountryProfileList(this.cfg);
  }

  /**
   * Shares the given profile list rather than loading a new one; the parser pool stays null.
   */
  public ReverseGeocoder(GeocoderConfig config, CountryProfileList countryProfiles) throws GeocoderException {
    this(config, countryProfiles, null);
  }

  /**
   * Stores all three references as given, so the profile list is shared with the caller.
   */
  public ReverseGeocoder(GeocoderConfig config, CountryProfileList list, AddressParserPool pool) throws GeocoderException {
    parserPool = pool;
    cfg = config;
    countryProfiles = list;
  }


	public CountryProfile getCountryProfile(String countryCode)
	{
		return countryProfiles.getCountryProfile(countryCode);
	}
	
	public ArrayList getCountryList()
	{
		return null;
	}

	public ArrayList batchReverseGeocode(ArrayList xyAddressArray) throws LBSException
	{
		return null;
	}

  /**
   * Finds the two-letter country code of the road segment nearest to the point, searching up to
   * 100 miles. The query runs only when the profile's config reports iseLocation; otherwise, or
   * when no segment is in range, null comes back. SQL and naming failures are rethrown wrapped in
   * RuntimeException, while failures during closing are only logged.
   */
  public String getCountryCode( double lon, double lat, int srid, CountryProfile cf ) {
    PreparedStatement st1 = null;
    ResultSet rs1 = null;
    Connection conn = null;
    int srid2 = 0;

    String countryCode = null;
    GeocoderConfig gf = cf.getConfig();

    if( gf != null && gf.iseLocation())
    {
      // An SRID of 0 means the caller has none, so the profile's own SRID is used; any other value
      // is passed through.
      if (srid == 0)
      {
        srid2 = cf.getSridInt();
      }
      else
      {
        srid2 = srid;
      }

      String tableSuffix = cf.getTableSuffix();

      String partition_Key = gf.dbHost + ":" + gf.dbSid + ":" + gf.dbUser + ":" + tableSuffix;

      if (tableSuffix != null)
      {
        if ( tableSuffix.length () > 0)
        {
          tableSuffix = tableSuffix.substring(1, tableSuffix.length ());
        }
      }

      try {
        conn = gf.getConnection();

        // SDO_NN keeps the single nearest segment within 100 miles, the inner query orders by its
        // distance and rownum < 2 keeps one row. The table owner is the GC username as given,
        // placed directly before the table name so it carries its own dot, or else the trimmed
        // database user followed by a dot.
        st1 = conn.prepareStatement("SELECT COUNTRY_CODE_2 FROM " + " ( " +
                                    "SELECT COUNTRY_CODE_2," +
                                    "sdo_geom.sdo_distance(p.geometry, MDSYS.SDO_GEOMETRY(" +
                                    "2001," + ":1," +
                                    "MDSYS.SDO_POINT_TYPE(" +
                                    ":2,:3,NULL)," +
                                    " NULL, NULL)) dist" +
                                    " FROM " + (cf.getGCUsername() != null && cf.getGCUsername().trim().length() != 0 ? cf.getGCUsername() : cf.getDBUser().trim() + ".") + "gc_road_segment_nvt p" +

                                    " WHERE  SDO_NN (p.geometry, MDSYS.SDO_GEOMETRY(" +
                                    "2001," + ":4," +
                                    "MDSYS.SDO_POINT_TYPE(" +
                                    ":5,:6,NULL)," +
                                    " NULL, NULL), " +

                                    "'sdo_num_res=1 DISTANCE=100 UNIT=MILE')='TRUE' " +
                                    " order by dist" +
                                    " ) " +
                                    " WHERE rownum < 2 ");

        // The point appears twice in the statement, once for sdo_distance and once for SDO_NN, so
        // binds 1 to 3 and 4 to 6 carry the same SRID, longitude and latitude.
        st1.setInt( 1, srid2);
        st1.setDouble(2, lon);
        st1.setDouble(3, lat);

        st1.setInt( 4, srid2);
        st1.setDouble(5, lon);
        st1.setDouble(6, lat);

        rs1 = st1.executeQuery();

        if (rs1.next()) {
          countryCode = rs1.getString(1);
        }

        // Closing here and nulling each reference lets the finally block skip what is already
        // closed. The connection is handed back only for J2EE configs; for others this method
        // leaves it as it is.
        if (st1 != null) {
          try {
            st1.close();
            st1 = null;
          } catch (Exception e) {
            log.error(e);
          }
        }
        if (rs1 != null) {
          try {
            rs1.close();
            rs1 = null;
          } catch (Exception e) {
            log.error(e);
          }
        }

        if( conn != null && gf.connIsJ2EE )
        {
          try
          {
            gf.release( conn );
            conn = null;
          }catch( Exception e )
          {
            log.error(e);
          }
        }

      }
      catch (SQLException sqe) {
        throw new RuntimeException(sqe);
      }
      catch( NamingException ne )
      {
        throw new RuntimeException(ne);
      }
      finally {
        try {
          if (rs1 != null) rs1.close();
          rs1 = null;
        } catch (Exception e) {
          log.error(e);
        }
        try {
          if (st1 != null) st1.close();
          st1 = null;
        } catch (Exception e) {
          log.error(e);
        }

        try{
          if( conn != null && gf.connIsJ2EE )
          {
            gf.release( conn );
            conn = null;
          }
        } catch( Exception e ) {
          log.error(e);
        }
      }
    }


    return countryCode;
  }

  /**
   * Looks up the house number stored for an address point on the given road segment and side, at
   * (x, y) matched within 1.0e-10 in each ordinate. It answers "-1" when the config is absent or
   * not eLocation, when the profile's address table is not listed in
   * CountryProfileList.addressTableHash, or when no row matches; query failures are logged and
   * rethrown as RuntimeException.
   */
  private String getPreciseHouseNumber( long road_segment_id, String inputCountry, char inputSide,
                                        double x, double y, int srid, GeocoderConfig config )
  {
    String houseNumber = "-1";

    boolean isIndexed = false;
    CountryProfile cf = null;

    int srid2 = 0;
    cf = countryProfiles.getCountryProfile(inputCountry);




    // The profile is read before this check, but nothing is queried unless the config is
    // eLocation.
    if (config == null || !config.iseLocation()) 
    {
      return houseNumber;
    }


    PreparedStatement st1 = null;
    ResultSet rs1 = null;
    Connection conn = null;


    // The key built here is looked up in CountryProfileList.addressTableHash: host, SID, schema
    // and table suffix joined by colons, all upper-cased. With a GC username the schema is that
    // name upper-cased and cut before its last dot; for host "h", SID "s", username "gc." and
    // suffix "_us" the key is "H:S:GC:_US". A missing host or SID counts as an empty string.
    if (cf.getGCUsername() != null && cf.getGCUsername().trim().length() != 0) // if gcuser is available.
    {
      String db_host = "";
      String db_sid = "";

      if (cf.getDBHost() != null) 
      {
        db_host = cf.getDBHost();

      }

      if (cf.getDBSid() != null) {
        db_sid = cf.getDBSid();

      }

      String key = db_host.trim() + ":" + db_sid.trim() + ":" +
                    (cf.getGCUsername().trim()).toUpperCase().substring(0,
          cf.getGCUsername().lastIndexOf(".")) + ":" +
                    cf.getTableSuffix().trim();

      String tableKey = key.toUpperCase().trim();

      if ( CountryProfileList.addressTableHash.get
          (tableKey) != null)
      {
        isIndexed = true;

      }
    }
    else
    {
      String db_host = "";
      String db_sid = "";

      if (cf.getDBHost() != null) {
        db_host = cf.getDBHost();

      }

      if (cf.getDBSid() != null) {
        db_sid = cf.getDBSid();

      }

      // Without a GC username the database user is the schema, so user "geo" with the same host,
      // SID and suffix gives "H:S:GEO:_US".
      String key = db_host.trim() + ":" + db_sid.trim() + ":" +
                    cf.getDBUser().trim() + ":" +
                    cf.getTableSuffix().trim();

      String tableKey = key.toUpperCase().trim();

      if( CountryProfileList.addressTableHash.get( tableKey ) != null )
      {
        isIndexed = true;

      }


    }


    // Only address tables found in the hash are queried; otherwise the "-1" default is returned.
    if (isIndexed) {
      if (srid == 0) {
        srid2 = cf.getSridInt();
      }
      else {
        srid2 = srid;
      }

      try {
        conn = config.getConnection();
        // The address point table is GC_ADDRESS_POINT followed by the upper-cased suffix, e.g.
        // GC_ADDRESS_POINT_US for suffix "_us".
        String addr_table = "GC_ADDRESS_POINT" +
                            (cf.getTableSuffix()).toUpperCase().trim();

        // With several matches, the first in house_number order is returned. Without a GC user
        // the table is the database user's, as in the key above.
        String sql2 = " select house_number from  ( " +
                      "select house_number from " +
                      (cf.getGCUsername() != null && cf.getGCUsername().trim().length() != 0 ? cf.getGCUsername() : cf.getDBUser().trim() + ".") +
                      addr_table + " where ROAD_SEGMENT_ID = ? " +
                      "AND abs(ADDR_LONG - ? ) <= 1.0e-10 " +
                      "AND abs(ADDR_LAT - ? ) <= 1.0e-10  " +
                      "AND side = ? " +
                      " order by house_number ) where rownum < 2";
        log.finest("ReverseGeocoder.getPreciseHouseNumber method sql2 and bind variables are " +
          "roadSegmentId, ADDR_LONG(ie, x), ADDR_LAT(ie, y), inputSide; and inputCountry: {0}" +
          "{1}{2}{3}{4}{5}", new String[]{sql2, String.valueOf(road_segment_id), String.valueOf(x), String.valueOf(y),String.valueOf(inputSide), inputCountry});
        st1 = conn.prepareStatement(sql2);
        // The side char is bound as a one-character string, matching the table's side column.
        st1.setLong(1, road_segment_id);
        st1.setDouble(2, x);
        st1.setDouble(3, y);
        st1.setString(4, String.valueOf(inputSide));
        rs1 = st1.executeQuery();

        if (rs1.next()) {

          houseNumber = rs1.getString(1);

        }

        if (st1 != null) {
          try {
            st1.close();
            st1 = null;
          } catch (Exception e) {
            log.error(e);
          }
        }
        if (rs1 != null) {
          try {
            rs1.close();
            rs1 = null;
          } catch (Exception e) {
            log.error(e);
          }
        }

        if( conn != null && config.connIsJ2EE )
        {
          try
          {
            config.release( conn );
            conn = null;
          }catch( Exception e )
          {
            log.error(e);
          }
        }
      }
      catch (SQLException sqe) {
        log.error(sqe);
        throw new RuntimeException(sqe);
      }
      catch (NamingException ne) {
        log.error(ne);
        throw new RuntimeException(ne);
      }
      catch (Exception ne) {
        log.error(ne);
        throw new RuntimeException(ne);
      }
      finally {
        try {
          if (rs1 != null) rs1.close();
          rs1 = null;
        } catch (Exception e) {
          log.error(e);
        }
        try {
          if (st1 != null) st1.close();
          st1 = null;
        } catch (Exception e) {
          log.error(e);
        }

        try{
          if( conn != null && config.connIsJ2EE )
          {
            config.release( conn );
            conn = null;
          }
        } catch( Exception e ) {
          log.error(e);
        }
      }
    }

    return houseNumber;
  }

	/**
	 * Runs the core lookup and, when the input names a side (anything but a space), asks
	 * getPreciseHouseNumber for the stored number of the matching address point on the result's
	 * edge. That lookup uses the input's first two coordinates with SRID 8307 and this instance's
	 * cfg, ignoring any SRID in a third coordinate; ga.country may be the code reverseGeocodeCore
	 * filled in. A "-1" answer keeps the house number already on the result, and a null core
	 * result, as for input without coordinates, is passed straight back.
	 */
	public GeocoderAddress reverseGeocode(GeocoderAddress ga) throws LBSException
	{
		GeocoderAddress result = reverseGeocodeCore(ga);
		if (result == null)
			return null;
		if (ga.side != ' ')
		{
			String housenumber = getPreciseHouseNumber(result.edgeId,
                                      ga.country,ga.side,
                                      ga.coordinates[0],ga.coordinates[1],
                                      8307, cfg);
			if (!"-1".equalsIgnoreCase(housenumber))
			{
				result.houseNumber = String.valueOf(housenumber);
			}
    }
		return result;

	}

	/**
	 * Resolves a country profile, finds nearby roads, picks one by language and builds the address
	 * from it. A missing profile, no roads, a nearest road whose country has no registered
	 * geocoder, or any exception from the road lookup onward, which is logged, all give
	 * ga.returnEmptyGAWithId0(). The input ga is modified: its country may be filled in by
	 * getCountryCode, and the instance's cfg and parserPool may change.
	 */
	public GeocoderAddress reverseGeocodeCore( GeocoderAddress ga ) throws LBSException
	{
		if (ga.coordinates == null)
			return null;

		// True when the profile came from the input's country code; false means it came from the
		// location and must be checked against the nearest road's country.
		boolean profileByCountry = false;
		// Location lookups return two candidate profiles; the second is tried only if the first
		// finds no roads.
		CountryProfile[] choices = new CountryProfile[2];
		choices[0] = null;
		choices[1] = null;

		CountryProfile cf  = null;

		// eLocation mode is read from the US profile's config; any failure here, such as a missing
		// US profile, is logged at finest level and leaves the mode off.
		boolean isIloc = false;
		boolean tryIloc = false;
		boolean knownCC = true;

    try
    {
		  CountryProfile usProfile = countryProfiles.getCountryProfile( "US" );
		  GeocoderConfig usConfig = usProfile.getConfig();
		  if(usConfig != null )
		  {
          isIloc = usConfig.iseLocation();
      }
    }catch( Exception ee ){log.finest( ee ); }

		// With no country given, knownCC turns false so the first road search is unfiltered, and
		// in eLocation mode the country is taken from the nearest road segment via getCountryCode
		// and written into the caller's ga.
		if(ga.country == null || ga.country.trim().length() == 0)
		{
				knownCC = false;
				if( isIloc )
        {
            ga.country = getCountryCode( ga.coordinates[0], ga.coordinates[1],8307,
      countryProfiles.getCountryProfile("US"));
				}
		}

		// Borrows the parser pool of the geocoder registered for the country when this instance
		// has none; once set it is kept for later calls.
		if( parserPool == null && ga.country != null )
		{
 		  ReverseGeocoder countryGeocoder = (ReverseGeocoder)reverseGeocoderList.get(ga.country);
      if (countryGeocoder != null)
        parserPool = countryGeocoder.parserPool;
    }

		// Still no country, either because eLocation is off or getCountryCode found nothing, so
		// the profile is chosen by location, with a third coordinate used as the SRID when
		// present.
		if( ga.country == null || ga.country.trim().length() == 0)
		{
			if( ga.coordinates.length == 3)
			{
				choices = countryProfiles.getCountryProfile( ga.coordinates[0], ga.coordinates[1], (int) ga.coordinates[2] );
			}else
			{
				choices = countryProfiles.getCountryProfile( ga.coordinates[0], ga.coordinates[1] );
			}

			cf = choices[0];

			if(cf == null)
			{
				log.error(" Country profile not found in dataset");
				return ga.returnEmptyGAWithId0();
			}
			// From here on cfg belongs to the profile found by location, also for later calls on
			// this instance.
			cfg = cf.getConfig();
		}else
		{
			profileByCountry = true;

			cf = countryProfiles.getCountryProfile(ga.country);

			if( cf == null)
			{
				log.error(" Country profile not found in dataset");
				return ga.returnEmptyGAWithId0();
			}
		}

		try
		{

			// With knownCC the search is filtered to the profile's country within 4 miles; without
			// it, the search is unfiltered within 25.
			Road[] roads = findRoadList(cf, ga, knownCC);
			if (roads == null )
			{
				// In eLocation mode with a known country, the retry drops the country filter and
				// widens to 25 miles, and tryIloc forces the profile to be re-resolved from the
				// found road's country; otherwise the second location candidate, if any, gets its
				// own search.
				if( isIloc && knownCC )
        {
					roads = findRoadList(cf, ga, false);
					tryIloc = true;
				}else if( choices[1] != null )
				{
          cf = choices[1];
          cfg = cf.getConfig();
					roads = findRoadList( cf, ga, knownCC) ;
				}
        if( roads == null )
        {
            return ga.returnEmptyGAWithId0();
        }
			}

 			// When the profile was guessed from location or the retry ran unfiltered, the nearest
 			// road's own country decides the profile and parser pool. roads[0] is the first row in
 			// the query's order. Hashtable.get throws NullPointerException on a null key, so a
 			// road with no country code is treated as unregistered.
 			if( !profileByCountry || tryIloc)
			{
        Road nearestRoad = roads[0];
				ReverseGeocoder countryGeocoder = null;
        try
        {
            countryGeocoder = (ReverseGeocoder)reverseGeocoderList.get(nearestRoad.countryCode);
        }catch ( Exception ee ) 
        {
            countryGeocoder = null;
        }

        if( countryGeocoder == null )
        {
            return ga.returnEmptyGAWithId0();
        }else
				{
					CountryProfile cf2 = countryGeocoder.countryProfiles.getCountryProfile(nearestRoad.countryCode);
					parserPool = countryGeocoder.parserPool;
					if(cf2 == null)
					{
						log.error(" Country profile not found in dataset");
						return ga.returnEmptyGAWithId0();
					}
					cf = cf2;
				}
			}

			// The time zone is filled in only when the address asks for it, using the final
			// profile.
			if(ga.timeZoneIsRequired())
			{
				TimeZone timezone = new TimeZone(cf);
				if(ga.coordinates != null)
				{
					timezone.setTimeZone(ga);
				}
			}

			Road fRoad = null;
			// The requested language defaults to the profile's primary code upper-cased;
			// ga.language, when set, is used as is.
			String lang = cf.getPrimaryLangCode().toUpperCase();
			if( ga.language != null )
			{
				lang = ga.language;
			}
			fRoad = findRoad(roads, lang);
			// This equals is case-sensitive, unlike the match in findRoad. When the picked road is
			// in the requested language and setAreaName found an area name in it, that road is
			// used; otherwise roadLangSort looks for a record of the same segment whose area has a
			// name in one of the profile's languages. setRegionAbbr always gets the primary
			// language, so regions are abbreviated only for addresses in that language or when the
			// profile has none.
			if( fRoad.languageCode.equals( lang ) )
			{
				setAreaName( cf, fRoad, lang, true );
				if( !Road.stringsAreEqual(fRoad.area.areaName,  null) && fRoad.area.languageCode.equalsIgnoreCase(lang) )
				{
					return setRegionAbbr(fRoad.toAddress(cf, ga), cf.getPrimaryLangCode());
				}else
				{
					return setRegionAbbr(roadLangSort( cf, fRoad, roads, fRoad.segmentId, lang ).toAddress( cf, ga ), cf.getPrimaryLangCode());
				}

			}else
			{
				return setRegionAbbr(roadLangSort( cf, fRoad, roads, fRoad.segmentId, lang ).toAddress( cf, ga ), cf.getPrimaryLangCode());
			}

		}catch( Exception e )
		{
			log.error( e );

			return ga.returnEmptyGAWithId0();
		}
	}

  /**
   * Replaces the region with its abbreviation from the country's address format. This happens only
   * with a parser pool and a country, and when lang is empty or equals the address language. The
   * parser is the first found by dbUser, then dbSchema, then country alone; any failure leaves the
   * region unchanged.
   */
  private GeocoderAddress setRegionAbbr(GeocoderAddress ga, String lang){
      if ((ga != null) && (parserPool != null) && (ga.country != null) &&
      (lang == null || lang.trim().length() == 0 || lang.equalsIgnoreCase(ga.getAddressLanguage()))) {
      AddressParser p = null;
      try{
          if (cfg.dbUser != null)
            p = parserPool.getParser(ga.country, cfg.dbUser);
          if (p == null && cfg.dbSchema != null)
            p = parserPool.getParser(ga.country, cfg.dbSchema);
          if (p == null)
            p = parserPool.getParser(ga.country);
      if (p == null){
          return ga;
      }
      AddressFormat af = null;
      // Only a GenericAddressParser exposes an address format here; any other parser leaves af
      // null and the region unchanged.
      if (p instanceof GenericAddressParser)
          af = ((GenericAddressParser)p).getAddressFormat();

        if (ga.getRegion() == null){
          return ga;
        }
        if (af != null){
            // When the format has no abbreviation for the region, getRegionAbbr's null leaves the
            // region as it was.
            String abbr = af.getRegionAbbr(ga.getRegion());
            if (abbr != null){
                ga.setRegion(abbr);
            }
        }
      } catch (Exception e){
          log.finest("Printing addr #4 In ReverseGeocoder.setRegionAbbr method: {0}{1}", new String[]{ga.toString(), ga.getRegion()});
      }
      return ga;
      } else
      return ga;
  }


	/*
		fRoad.area and fRoad.area.languageCode are set here from
		the matching entry in the area table
	*/
	private void setAreaName( CountryProfile cf, Road fRoad, String lang, boolean useOffAreaID )
	{
		// The five language slots feed each table's LANG_CODE binds in this order: primary code,
		// requested language, then codes 2, 3 and 4. A slot with no configured code keeps "XXX",
		// so every bind gets a non-empty value.
		String lang1 =  "XXX";
		String lang2 =  "XXX";
		String lang3 =  "XXX";
		String lang4 =  "XXX";
		String lang5 =  "XXX";

		if( cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length() != 0 )
		{
			lang1 = cf.getPrimaryLangCode();
		}
		if( lang != null && lang.trim().length() != 0 )
		{
			lang2 = lang;
		}
		if( cf.getLangCode2() != null && cf.getLangCode2().trim().length() != 0 )
		{
			lang3 = cf.getLangCode2();
		}
		if( cf.getLangCode3() != null && cf.getLangCode3().trim().length() != 0 )
		{
			lang4 = cf.getLangCode3();
		}
		if( cf.getLangCode4() != null && cf.getLangCode4().trim().length() != 0 )
		{
			lang5 = cf.getLangCode4();
		}

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		String langc = null;
		int caze = -1;
		String id = "area_id";
		

		String sql = null;
		String ascii = null;
		
		// The constraint string itself never reaches the SQL; it only decides which name column is
		// read. For primary "ENG" and requested "FRE" it is " IN ('ENG', 'FRE') ", which contains
		// "fre", so area_name is read; a request for "ENG" itself reads real_name.
		langc = getLangConstraint( cf, lang );
		
		// without a language constraint only the primary language is used
		if( langc == null || langc.trim().length() == 0)
		{
			langc = "='" + cf.getPrimaryLangCode() + "'";
                        ascii = "real_name";
		}
		else
		{
			// a requested non-primary language that is part of the constraint uses area_name
                        if(lang == null || lang.trim().length() == 0 || lang.equalsIgnoreCase(cf.getPrimaryLangCode()))
                                ascii = "real_name";
                        else
                                if(langc.toLowerCase().contains(lang.toLowerCase()))
                                       ascii = "area_name";
                                else
                                       ascii = "real_name";
		}

		// order by the requested language first when it is not the primary one
		boolean otherLang = lang != null && lang.trim().length() != 0 && !lang.equalsIgnoreCase( cf.getPrimaryLangCode() );
		
		// The original ids are kept so a retry without official ids can restore them after the
		// official lookup below overwrites fRoad.
		long cityId0 = fRoad.settlementId;
		long countyId0 = fRoad.municipalityId;
		// The query starts at the most specific area the road has: a settlement row as a, with
		// municipality b and region c joined when the profile allows them; else a municipality as
		// b with optional c; else a region as c alone. A road with none of the three ids positive
		// leaves fRoad.area untouched. The region joins through level<N>_area_id, N being
		// cf.getRegionLevel(); with level 1 that reads b.level1_area_id=c.area_id.
		if( cityId0 > 0 )
		{
			sql = "select DISTINCT a." + ascii + ", a.LANG_CODE, a.TRANSLITERATION_TYPE " +
							( (cf.municipalityIsAllowed())? ", b." + ascii + ", b.LANG_CODE, b.TRANSLITERATION_TYPE " : " " ) +
							( (cf.regionIsAllowed())? ", c." + ascii + ", c.LANG_CODE, c.TRANSLITERATION_TYPE " : " " ) +
							"from " + cf.getAreaTableName() + " a " + 
							( (cf.municipalityIsAllowed())? ", " + cf.getAreaTableName() + " b " : " " ) +
							( (cf.regionIsAllowed())? ", " + cf.getAreaTableName() + " c " : " " ) +
							"where a." + id + "=:1  AND " +
							"(a.LANG_CODE=:2 OR " +
							"a.LANG_CODE=:3 OR " +
							"a.LANG_CODE=:4 OR " +
							"a.LANG_CODE=:5 OR " +
							"a.LANG_CODE=:6 ) " +							
							( (cf.municipalityIsAllowed())? " and b." + id + "=:7 AND " +
							"(b.LANG_CODE=:8 OR " +
							"b.LANG_CODE=:9 OR " +
							"b.LANG_CODE=:10 OR " +
							"b.LANG_CODE=:11 OR " +
							"b.LANG_CODE=:12 ) " : " " ) +
							( (cf.regionIsAllowed())? ( cf.municipalityIsAllowed() ? " and b.level" + cf.getRegionLevel() + "_area_id=c." + id + " " 
							: " and a.level" + cf.getRegionLevel() + "_area_id=c." + id + " " 
							) +
							" AND " +
							"(c.LANG_CODE=:13 OR " +
							"c.LANG_CODE=:14 OR " +
							"c.LANG_CODE=:15 OR " +
							"c.LANG_CODE=:16 OR " +
							"c.LANG_CODE=:17 ) " : " " );
							
						// Each instr(upper(bind), upper(LANG_CODE)) DESC key sorts rows whose
						// language code occurs in the bound string first. With otherLang every
						// table gets two keys, requested language then primary, and otherwise one
						// primary key; longer names come next via the negated lengths. caze
						// records which of the fourteen layouts was built so the matching binds
						// are set below. For lang "FRE" and primary "ENG", a row with a.LANG_CODE
						// "FRE" sorts ahead of an "ENG" row.
						if( cf.regionIsAllowed() )
						{
							if( cf.municipalityIsAllowed() )
							{
								if( otherLang )
									{
										sql += "order by instr(upper(:18), upper(a.LANG_CODE)) DESC, " +
												"instr(upper(:19), upper(a.LANG_CODE)) DESC, " +
												"instr(upper(:20), upper(b.LANG_CODE)) DESC, " +
												"instr(upper(:21), upper(b.LANG_CODE)) DESC, " +
												"instr(upper(:22), upper(c.LANG_CODE)) DESC, " +
												"instr(upper(:23), upper(c.LANG_CODE)) DESC";
												sql = sql + " , -length(a." + ascii + "), " +
														"-length(b." + ascii + "), " +
														"-length(c." + ascii + ") ";
										caze = 1;
									}else
									{
										sql += "order by instr(upper(:18), upper(a.LANG_CODE)) DESC, " +
												"instr(upper(:19), upper(b.LANG_CODE)) DESC, " +
												"instr(upper(:20), upper(c.LANG_CODE)) DESC";
												sql = sql + " , -length(a." + ascii + "), " +
														"-length(b." + ascii + "), " +
														"-length(c." + ascii + ") ";
										caze = 2;
								}
							}
							else
							{
								if( otherLang )
									{
										sql += "order by instr(upper(:18), upper(a.LANG_CODE)) DESC, " +
												"instr(upper(:19), upper(a.LANG_CODE)) DESC, " +
												"instr(upper(:20), upper(c.LANG_CODE)) DESC, " +
												"instr(upper(:21), upper(c.LANG_CODE)) DESC";
												sql = sql + " , -length(a." + ascii + "), " +
														"-length(c." + ascii + ") ";
										caze = 3;
									}else
									{
										sql += "order by instr(upper(:18), upper(a.lang_code)) DESC, " +
												"instr(upper(:19), upper(c.lang_code)) DESC";
												sql = sql + " , -length(a." + ascii + "), " +
														"-length(c." + ascii + ") ";
										caze = 4;
									}
							}
						}else
						{
							if( cf.municipalityIsAllowed() )
							{
								if ( otherLang )
								{
									sql += "order by instr(upper(:18), upper(a.LANG_CODE)) DESC, " +
											"instr(upper(:19), upper(a.LANG_CODE)) DESC, " +
											"instr(upper(:20), upper(b.LANG_CODE)) DESC, " +
											"instr(upper(:21), upper(b.LANG_CODE)) DESC";
											sql = sql + " , -length(a." + ascii + "), " +
													"-length(b." + ascii + ") ";
									caze = 5;
								}else
								{
									sql += "order by instr(upper(:18), upper(a.LANG_CODE)) DESC, " +
											"instr(upper(:19), upper(b.LANG_CODE)) DESC";
											sql = sql + " , -length(a." + ascii + "), " +
													"-length(b." + ascii + ") ";
									caze = 6;
								}
							}else
							{
								if ( otherLang )
								{
									sql += "order by instr(upper(:18), upper(a.LANG_CODE)) DESC, " +
											"instr(upper(:19), upper(a.LANG_CODE)) DESC";
                                                        sql = sql + " , -length(a." + ascii + ") ";
									caze = 7;
								}else
								{
									sql += "order by instr(upper(:18), upper(a.LANG_CODE)) DESC";
																 sql = sql + " , -length(a." + ascii + ") ";
									caze = 8;
								}
							}
						}
		}else if ( countyId0 > 0)
		{
			// In the municipality form b's columns come first, at positions 1 to 3, and c's at 4
			// to 6, which the row loop below relies on.
			sql = "select DISTINCT b." + ascii + ", b.LANG_CODE, b.TRANSLITERATION_TYPE " +
							( (cf.regionIsAllowed())? ", c." + ascii + ", c.LANG_CODE, c.TRANSLITERATION_TYPE " : " " ) +
							"from " + cf.getAreaTableName() + " b " + 
														( (cf.regionIsAllowed())? ", " + cf.getAreaTableName() + " c " : " " ) +
							"where b." + id + "=:1  AND " +
							"(b.LANG_CODE=:2 OR " +
							"b.LANG_CODE=:3 OR " +
							"b.LANG_CODE=:4 OR " +
							"b.LANG_CODE=:5 OR " +
							"b.LANG_CODE=:6 )" +
														( ( cf.regionIsAllowed() )? " and b.level" + cf.getRegionLevel() + "_area_id=c." + id + " " 
														+ " AND " +
														"(c.LANG_CODE=:7 OR " +
														"c.LANG_CODE=:8 OR " +
														"c.LANG_CODE=:9 OR " +
														"c.LANG_CODE=:10 OR " +
														"c.LANG_CODE=:11 ) " : " ");

						if( ( cf.regionIsAllowed() ) )
						{
								if( otherLang )
								{
									sql += "order by instr(upper(:12), upper(b.LANG_CODE)) DESC, " +
											"instr(upper(:13), upper(b.LANG_CODE)) DESC, " +
											"instr(upper(:14), upper(c.LANG_CODE)) DESC, " +
											"instr(upper(:15), upper(c.LANG_CODE)) DESC";
											sql = sql + " , -length(b." + ascii + "), " +
													"-length(c." + ascii + ") ";
									caze = 9;
								}else
								{
									sql += "order by instr(upper(:12), upper(b.LANG_CODE)) DESC, " +
											"instr(upper(:13), upper(c.LANG_CODE)) DESC";
											sql = sql + " , -length(b." + ascii + "), " +
													"-length(c." + ascii + ") ";
									caze = 10;
								}
						}else
						{
								if ( otherLang )
								{
									sql += "order by instr(upper(:12), upper(b.LANG_CODE)) DESC, " +
											"instr(upper(:13), upper(b.LANG_CODE)) DESC";
												sql = sql + " , -length(b." + ascii + ") ";
									caze = 11;
								}else
								{
									sql += "order by instr(upper(:12), upper(b.LANG_CODE)) DESC";
                                                               								sql = sql + " , -length(b." + ascii + ") ";
									caze = 12;
								}
						}
		}else if ( fRoad.regionId > 0)
		{
					id = "area_id";
		// The region-only form reads just c's name, language and transliteration type at positions
		// 1 to 3.
		sql = "select DISTINCT c." + ascii + ", c.LANG_CODE, c.TRANSLITERATION_TYPE from " +
														cf.getAreaTableName() + " c " +
														"where c." + id + "=:1 " +
							"AND " +
							"(c.LANG_CODE=:2 OR " +
							"c.LANG_CODE=:3 OR " +
							"c.LANG_CODE=:4 OR " +
							"c.LANG_CODE=:5 OR " +
							"c.LANG_CODE=:6 ) ";

								if( otherLang )
								{
									sql += "order by instr(upper(:7), upper(c.LANG_CODE)) DESC, " +
											"instr(upper(:8), upper(c.LANG_CODE)) DESC";
											sql = sql + " , -length(c." + ascii + ") ";
									caze = 13;
								}else
								{
									sql += "order by instr(upper(:7), upper(c.LANG_CODE)) DESC";
                                                                                                                                                                                        sql = sql + " , -length(c." + ascii + ") ";
									caze = 14;
								}
			
		}else
		{
			return;
		}
		
		try{
			conn = cf.getConfig().getConnection();
			st = conn.prepareStatement( sql );

			// With useOffAreaID the settlement and municipality ids are replaced by their official
			// ids from getOfficialAreaId, looked up at the profile's levels in the road's
			// language; a non-positive answer keeps the address id.
			if(useOffAreaID)
			{
				long newcityId0 = getOfficialAreaId( cf, fRoad.settlementId, cf.getSettlementLevel(), fRoad.languageCode, fRoad.countryCode, true );
				if( newcityId0 > 0)
				{
					fRoad.settlementId = newcityId0;
				}
				if( cf.municipalityIsAllowed() && fRoad.municipalityId > 0 )
				{
					long newcountyId0 = getOfficialAreaId( cf, fRoad.municipalityId, cf.getMunicipalityLevel(), fRoad.languageCode, fRoad.countryCode, true );
					if( newcountyId0 > 0)
					{
						fRoad.municipalityId = newcountyId0;
					}
				}
			}
			// The bind block follows the same settlement, municipality, region order as the SQL,
			// and within it caze picks the binds for the order-by keys that were added.
			if( fRoad.settlementId > 0 )
			{
				st.setLong( 1, fRoad.settlementId );
				if( cf.municipalityIsAllowed() )
					st.setLong( 7, fRoad.municipalityId );

				if( caze == 1 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 8, lang1 );
					st.setString( 9, lang2 );
					st.setString( 10, lang3 );
					st.setString( 11, lang4 );
					st.setString( 12, lang5 );
					st.setString( 13, lang1 );
					st.setString( 14, lang2 );
					st.setString( 15, lang3 );
					st.setString( 16, lang4 );
					st.setString( 17, lang5 );
					st.setString( 18, lang );
					st.setString( 19, cf.getPrimaryLangCode() );
					st.setString( 20, lang );
					st.setString( 21, cf.getPrimaryLangCode() );
					st.setString( 22, lang );
					st.setString( 23, cf.getPrimaryLangCode() );
				}else if( caze == 2 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 8, lang1 );
					st.setString( 9, lang2 );
					st.setString( 10, lang3 );
					st.setString( 11, lang4 );
					st.setString( 12, lang5 );
					st.setString( 13, lang1 );
					st.setString( 14, lang2 );
					st.setString( 15, lang3 );
					st.setString( 16, lang4 );
					st.setString( 17, lang5 );
					st.setString( 18, cf.getPrimaryLangCode() );
					st.setString( 19, cf.getPrimaryLangCode() );
					st.setString( 20, cf.getPrimaryLangCode() );
				}else if( caze == 3 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 13, lang1 );
					st.setString( 14, lang2 );
					st.setString( 15, lang3 );
					st.setString( 16, lang4 );
					st.setString( 17, lang5 );
					st.setString( 18, lang );
					st.setString( 19, cf.getPrimaryLangCode() );
					st.setString( 20, lang );
					st.setString( 21, cf.getPrimaryLangCode() );
				}else if( caze == 4 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 13, lang1 );
					st.setString( 14, lang2 );
					st.setString( 15, lang3 );
					st.setString( 16, lang4 );
					st.setString( 17, lang5 );
					st.setString( 18, cf.getPrimaryLangCode() );
					st.setString( 19, cf.getPrimaryLangCode() );
				}else if( caze == 5 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 8, lang1 );
					st.setString( 9, lang2 );
					st.setString( 10, lang3 );
					st.setString( 11, lang4 );
					st.setString( 12, lang5 );
					st.setString( 18, lang );
					st.setString( 19, cf.getPrimaryLangCode() );
					st.setString( 20, lang );
					st.setString( 21, cf.getPrimaryLangCode() );
				}else if( caze == 6 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 8, lang1 );
					st.setString( 9, lang2 );
					st.setString( 10, lang3 );
					st.setString( 11, lang4 );
					st.setString( 12, lang5 );
					st.setString( 18, cf.getPrimaryLangCode() );
					st.setString( 19, cf.getPrimaryLangCode() );
				}else if( caze == 7 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 18, lang );
					st.setString( 19, cf.getPrimaryLangCode() );
				}else if( caze == 8 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 18, cf.getPrimaryLangCode() );
				}

			}else if ( fRoad.municipalityId > 0)
			{
				st.setLong( 1, fRoad.municipalityId );


				if( caze == 9 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 7, lang1 );
					st.setString( 8, lang2 );
					st.setString( 9, lang3 );
					st.setString( 10, lang4 );
					st.setString( 11, lang5 );
					st.setString( 12, lang );
					st.setString( 13, cf.getPrimaryLangCode() );
					st.setString( 14, lang );
					st.setString( 15, cf.getPrimaryLangCode() );
				}else if( caze == 10 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 7, lang1 );
					st.setString( 8, lang2 );
					st.setString( 9, lang3 );
					st.setString( 10, lang4 );
					st.setString( 11, lang5 );
					st.setString( 12, cf.getPrimaryLangCode() );
					st.setString( 13, cf.getPrimaryLangCode() );
				}else if( caze == 11 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 12, lang );
					st.setString( 13, cf.getPrimaryLangCode() );
				}else if( caze == 12 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 12, cf.getPrimaryLangCode() );
				}
			}else if( fRoad.regionId > 0)
			{
					st.setLong( 1, fRoad.regionId );

				if( caze == 13 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 7, lang );
					st.setString( 8, cf.getPrimaryLangCode() );
				}else if( caze == 14 )
				{
					st.setString( 2, lang1 );st.setString( 3, lang2 );st.setString( 4, lang3 );st.setString( 5, lang4 );st.setString( 6, lang5 );
					st.setString( 7, cf.getPrimaryLangCode() );
				}
			}

			rs = st.executeQuery();
			
			String settlementName = null;
			String municipalityName = null;
			String regionName = null;
			String settlementLang = null;
			String municipalityLang = null;
			String regionLang = null;
			String settlementTT = null;
			String municipalityTT = null;
			String regionTT = null;
			
			// For each area column group, the first row's name is kept, and a later row replaces
			// it only with a name in the requested language that has no transliteration type,
			// either when the kept name is in another language or when it has a transliteration
			// type. For rows ("Wien", "GER", null) then ("Vienna", "ENG", null) with lang "ENG",
			// Vienna replaces Wien; a later ("Vienna", "ENG", "X") would not. Column groups sit at
			// 1 to 3, 4 to 6 and 7 to 9 in the order the tables were selected.
			while (rs.next()) 
			{
				if( fRoad.settlementId > 0 )
				{
					{
						String tempLang = rs.getString( 2 );
						String tempTT = rs.getString( 3 );
						if(	settlementName == null ||
								(( !settlementLang.equalsIgnoreCase( lang ) && 
										tempLang.equalsIgnoreCase( lang ) && tempTT == null ) ) 
										|| ( tempLang.equalsIgnoreCase( lang ) && tempTT == null && settlementTT != null ) )
						{
							settlementName = rs.getString( 1 );
							settlementLang = tempLang;
							settlementTT = tempTT;
						}
					}
					if( cf.municipalityIsAllowed() )
					{
						String tempLang = rs.getString( 5 );
						String tempTT = rs.getString( 6 );
						if(	municipalityName == null ||
								(( !municipalityLang.equalsIgnoreCase( lang ) && 
										tempLang.equalsIgnoreCase( lang ) && tempTT == null ) ) 
										|| ( tempLang.equalsIgnoreCase( lang ) && tempTT == null && municipalityTT != null ) )
						{
							municipalityName = rs.getString( 4 );
							municipalityLang = tempLang;
							municipalityTT = tempTT;
						}
						if( cf.regionIsAllowed() )
						{
							String tempLang2 = rs.getString( 8 );
							String tempTT2 = rs.getString( 9 );
							if(	regionName == null ||
									(( !regionLang.equalsIgnoreCase( lang ) && 
											tempLang2.equalsIgnoreCase( lang ) && tempTT2 == null ) ) 
											|| ( tempLang2.equalsIgnoreCase( lang ) && tempTT2 == null && regionTT != null ) )
							{
								regionName = rs.getString( 7 );
								regionLang = tempLang2;
								regionTT = tempTT2;
							}
						}
					}else if( cf.regionIsAllowed() )
					{
						String tempLang = rs.getString( 5 );
						String tempTT = rs.getString( 6 );
						if(	regionName == null ||
								(( !regionLang.equalsIgnoreCase( lang ) && 
										tempLang.equalsIgnoreCase( lang ) && tempTT == null  ) ) 
										|| ( tempLang.equalsIgnoreCase( lang ) && tempTT == null && regionTT != null ) )
						{
							regionName = rs.getString( 4 );
							regionLang = tempLang;
							regionTT = tempTT;
						}
					}
					
				}else if ( fRoad.municipalityId > 0 )
				{
					{
						String tempLang = rs.getString( 2 );
						String tempTT = rs.getString( 3 );
						if(	municipalityName == null ||
								(( !municipalityLang.equalsIgnoreCase( lang ) && 
										tempLang.equalsIgnoreCase( lang ) && tempTT == null ) ) 
										|| ( tempLang.equalsIgnoreCase( lang ) && tempTT == null && municipalityTT != null ) )
						{
							municipalityName = rs.getString( 1 );
							municipalityLang = tempLang;
							municipalityTT = tempTT;
						}
					}
					if( cf.regionIsAllowed() )
					{
						String tempLang = rs.getString( 5 );
						String tempTT = rs.getString( 6 );
						if(	regionName == null ||
								(( !regionLang.equalsIgnoreCase( lang ) && 
										tempLang.equalsIgnoreCase( lang ) && tempTT == null  ) ) 
										|| ( tempLang.equalsIgnoreCase( lang ) && tempTT == null && regionTT != null ) )
						{
							regionName = rs.getString( 4 );
							regionLang = tempLang;
							regionTT = tempTT;
						}
					}
				}else
				{
					{
						String tempLang2 = rs.getString( 2 );
						String tempTT2 = rs.getString( 3 );
						if(	regionName == null ||
								(( !regionLang.equalsIgnoreCase( lang ) && 
										tempLang2.equalsIgnoreCase( lang ) && tempTT2 == null ) ) 
										|| ( tempLang2.equalsIgnoreCase( lang ) && tempTT2 == null && regionTT != null ) )
						{
							regionName = rs.getString( 1 );
							regionLang = tempLang2;
							regionTT = tempTT2;
						}
					}
					fRoad.area = new Region( cf, regionName );
					fRoad.area.realName = regionName;
				}

			}
			// The area object follows the most specific id, and its language also becomes the
			// road's language, which reverseGeocodeCore and roadLangSort compare with the
			// requested one.
			if( fRoad.settlementId > 0 )
			{
				fRoad.area = new Settlement( cf, settlementName, municipalityName, regionName );
				fRoad.area.realName = settlementName;
				fRoad.area.languageCode = settlementLang;
				fRoad.languageCode = settlementLang;
				
			}else if ( fRoad.municipalityId > 0 )
			{
				fRoad.area = new Municipality( cf, municipalityName, regionName );
				fRoad.area.realName = municipalityName;
				fRoad.area.languageCode = municipalityLang;
				fRoad.languageCode = municipalityLang;
			}else
			{
				fRoad.area = new Region( cf, regionName );
				fRoad.area.realName = regionName;
				fRoad.area.languageCode = regionLang;
				fRoad.languageCode = regionLang;
			}
			// With no name found under the official ids, the original ids come back and the lookup
			// runs once more without the official-id step; that second call passes false, so it
			// cannot recurse again.
			if( Road.stringsAreEqual( fRoad.area.realName,  null ) && useOffAreaID )
			{
				fRoad.settlementId = cityId0;
				fRoad.municipalityId = countyId0;
				setAreaName( cf, fRoad, lang, false );
			}
		}catch ( SQLException se )
		{
			
			// SQL error code 904 during the official-id attempt also triggers the plain retry;
			// other SQL errors and any other exception are only logged, leaving fRoad.area as it
			// was.
			if(se.getErrorCode() == 904 && useOffAreaID )
			{
				setAreaName( cf, fRoad, lang, false );
			}else
			{
				log.error( se );
			}
		}catch ( Exception e )
		{
			log.error( e );
		}finally
		{
			try{
				if( rs != null )
				{
					rs.close();
					rs = null;
				}
			}catch( Exception e )
			{
				log.error(e);
			}
			try{
				if( st != null )
				{
					st.close();
					st = null;
				}
			}catch( Exception e )
			{
				log.error(e);
			}

			try{
				if( conn != null && cf.getConfig().connIsJ2EE )
				{
					cf.getConfig().release( conn );
					conn = null;
				}
			} catch( Exception e )
			{
				log.error(e);
			}
		}
	}
	/**
	 * Builds a quoted, upper-cased language list from the requested language, the profile's
	 * primary code and codes 2 to 4: "='ENG' " when only one code remains, or " IN ('ENG', 'FRE',
	 * 'GER') " for primary "eng", requested "fre" and code 2 "ger". The requested code is dropped
	 * when it equals the primary or one of codes 2 to 4. Null comes back only when neither a
	 * primary code nor a requested language is set.
	 */
	private String getLangConstraint( CountryProfile cf, String lang )
	{
		String langC = null;
		String statement = null;
		if( lang == null || lang.trim().length() == 0) 
			langC = "";
		else
			langC = lang.trim().toUpperCase();
		String primaryLangCode = cf.getPrimaryLangCode();
		String lang1 = "";
		
		if( primaryLangCode == null || primaryLangCode.trim().length() == 0 )
		{
			lang1 = langC;
		}else
			lang1 = primaryLangCode.trim().toUpperCase();

		// Without a primary code lang1 took the requested code, so this first branch also covers
		// that case, quoting it and clearing langC.
		if( langC.equals(lang1) && !lang1.equals(""))
		{
			lang1 = "'" + lang1 +"'";
			langC = "";
		}else if ( !langC.equals("") && !lang1.equals("") )
		{
			lang1 = "'" + lang1 +"'";
			langC = ", '" + langC + "'";
		}
		
		String langC2 = cf.getLangCode2();
		String lang2 = "";
		
		if( langC2 == null || langC2.trim().length() == 0 )
		{
			lang2 = "";
		}else
			lang2 = ", '" + langC2.trim().toUpperCase() + "'";

			String langC3 = cf.getLangCode3();
		String lang3 = "";
		
		if( langC3 == null || langC3.trim().length() == 0 )
		{
			lang3 = "";
		}else
			lang3 = ", '" + langC3.trim().toUpperCase() + "'";

			String langC4 = cf.getLangCode4();
		String lang4 = "";
		
		if( langC4 == null || langC4.trim().length() == 0 )
		{
			lang4 = "";
		}else
			lang4 = ", '" + langC4.trim().toUpperCase() + "'";
			
		// langC and the secondary slots are both in ", 'X'" form at this point, so a requested
		// "ger" matching code 2 "ger" compares ", 'GER'" with ", 'GER'" and is cleared to avoid
		// listing it twice.
		if( langC.equals( lang2 ) || langC.equals( lang3 ) || langC.equals( lang4 ) )
		{
				langC = "";
		}
		
		if( lang1.equals( "" ))
		{
			return null;
		}else if( langC.length() == 0 && lang2.length() == 0 && lang3.length() == 0 && lang4.length() == 0)
		{
			statement = "=" + lang1 + " ";
		}else
			statement =  " IN " + "(" + lang1 + langC + lang2 + lang3 + lang4 + ") ";

		return statement;
	}
	/**
	 * Maps an area id to the id of its ancestor at the given admin level, reading
	 * a.level<areaLevel>_area_id from the row with that id, language and country, where that
	 * ancestor exists at that admin level for the country in the requested or primary language.
	 * With isAlias the row must have is_alias 'F', and when that finds nothing, or fails with SQL
	 * error code 904, the lookup runs once more without that filter. Returns -1 for a non-positive
	 * id, and the input id when nothing is found or another error is logged.
	 */
	private long getOfficialAreaId( CountryProfile cf, long addressAreaId, int areaLevel, String lang, String countryCode, boolean isAlias )
	{
		if( addressAreaId <= 0 )
		{
			return -1;
		}

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement st = null;
		int caze = -1;
		// Placeholder numbers shift with the primary code: with one, :4 and :5 are the two
		// languages, :6 the country and :7, :8 the order keys; without one, :4 is the language, :5
		// the country and :6 the order key.
		String langC = " IN ( :4 ) ";
		String countryC = " AND b.country_code_2=:5 ";
		String primaryLangCode = cf.getPrimaryLangCode();
		if( primaryLangCode == null || primaryLangCode.trim().length() == 0 )
		{
			caze = 2;
		}else
		{
			caze = 1;
			langC = " IN ( :4 , :5 ) ";
			countryC = " AND b.country_code_2=:6 ";
		}

		// With areaLevel 3 this selects a.level3_area_id and requires b.admin_level=3.
		String sql = "SELECT a.level" + areaLevel + "_area_id FROM " +
						cf.getAreaTableName() + " a WHERE a.area_id=:1 AND " +
						"a.lang_code=:2 AND " +
						"a.country_code_2=:3 AND " +
						(isAlias ? "a.is_alias='F' AND " : " ") +
						"a.level" + areaLevel + "_area_id IN " +
						"(SELECT b.area_id FROM " + cf.getAreaTableName() +
						" b WHERE b.lang_code" + langC +
						countryC +
						"AND b.admin_level=" + areaLevel + ")" ;
		sql += " AND rownum<2 ";
		if( caze == 1 )
		{
			sql += " order by instr(upper(:7), upper(a.LANG_CODE)) DESC, " +
				"instr(upper(:8), upper(a.LANG_CODE)) DESC";
		}else 
		{
			sql += " order by instr(upper(:6), upper(a.LANG_CODE)) DESC";
		}
		try{
							
				conn = cf.getConfig().getConnection();


				st = conn.prepareStatement( sql );
				st.setLong( 1, addressAreaId );
				st.setString( 2, lang );
				st.setString( 3, countryCode );
				st.setString( 4, lang );

				if(caze == 1)
				{
					st.setString( 5, cf.getPrimaryLangCode() );
					st.setString( 6, countryCode );
					st.setString( 7, lang );
					st.setString( 8, cf.getPrimaryLangCode() );
				}else if( caze == 2 )
				{
					st.setString( 5, countryCode );
					st.setString( 6, lang );
				}

				rs = st.executeQuery();
				
				if( rs.next() )
				{
					addressAreaId = rs.getLong( 1 );
				}else if ( isAlias )
				{
					addressAreaId = getOfficialAreaId( cf, addressAreaId, areaLevel, lang, countryCode, false );
				}
		}catch ( SQLException se )
		{
			if(se.getErrorCode() == 904 &&  isAlias )
			{
				addressAreaId = getOfficialAreaId( cf, addressAreaId, areaLevel, lang, countryCode, false );
			}else
			{
				log.error( se );
			}
		}catch ( Exception e )
		{
				log.error( e );
		}finally
		{
			try{
				if( rs != null )
				{
					rs.close();
					rs = null;
				}
			}catch( Exception e )
			{
				log.error(e);
			}
			try{
				if( st != null )
				{
					st.close();
					st = null;
				}
			}catch( Exception e )
			{
				log.error(e);
			}

			try{
				if( conn != null && cf.getConfig().connIsJ2EE )
				{
					cf.getConfig().release( conn );
					conn = null;
				}
			} catch( Exception e )
			{
				log.error(e);
			}
		}
		return addressAreaId;
	}
	/*
		Picks the road record of the same segment whose area has a name
		in one of the profile's languages; falls back to fRoad
	*/
	private Road roadLangSort( CountryProfile cf, Road fRoad, Road[] array, long roadID, String lang ) throws LBSException
	{
		// triedLangs marks languages already tried, starting with lang.
		Hashtable triedLangs = new Hashtable( 4 );
		// Values are just the segment id; only the presence of a key matters.
		triedLangs.put( lang, roadID );
		Hashtable roadsByLang  = new Hashtable( 4 );
		for( int i = 0; i < array.length; i++ )
		{
			if( array[i] == null )
				break;
			Road r = array[i];
			String lc = r.languageCode.toUpperCase();
			// roadsByLang keeps the first record of the segment for each upper-cased language code.
			if( r.segmentId == roadID && roadsByLang.get(lc) == null )
			{
				roadsByLang.put( lc, r );
			}
		}
		
		// Tries the primary code, then codes 2, 3 and 4. A code already tried or with no record of
		// the segment is marked and skipped; a null or empty code ends the search at once,
		// returning fRoad with its area filled if needed. Profile codes are looked up as
		// configured against the upper-cased keys.
		for( int i = 1; i < 5; i++ )
		{
			String langCode = null;
			if( i == 1 )
			{
				langCode = cf.getPrimaryLangCode();
			}else if( i == 2 )
				langCode = cf.getLangCode2();
			else if( i == 3 )
				langCode = cf.getLangCode3();
			else if( i == 4 )
				langCode = cf.getLangCode4();
			
			if( langCode != null && !langCode.equals("") )
			{
				if( triedLangs.get(langCode) == null )
				{
					Road r = (Road)roadsByLang.get(langCode);
					if( r == null)
					{
						triedLangs.put( langCode, roadID );
					}else
					{
						// The record used is the one findRoad picks for that language from the
						// first segment in the array, and it is accepted only if setAreaName finds
						// an area name in that same language.
						r = findRoad( array, langCode );
						setAreaName( cf, r, langCode, true );
						if( Road.stringsAreEqual(r.area.areaName, null) ||
							 !r.area.languageCode.equalsIgnoreCase(langCode) )
						{
							triedLangs.put( langCode, roadID );
						}else
							return r;
					}
			
				}
			}else
			{
				if( fRoad.area == null )
				{
					setAreaName( cf, fRoad, lang, true );
				}
				log.finest( "road.area is not null in ReverseGeocoder.roadLangSort method: printing road.languageCode, cf.getPrimaryLangCode() and lang and true isAlias, road.area.areaName and road.area.languageCode: {0}" +
				"{1}{2} and true isAlias{3}{4}", new String[]{fRoad.languageCode, cf.getPrimaryLangCode(), lang, fRoad.area.areaName,fRoad.area.languageCode});
				return fRoad;
			}
		}
		// All four languages were tried without success, so fRoad is returned, its area filled in
		// the requested language if it had none.
		if( fRoad.area == null )
		{
			setAreaName( cf, fRoad, lang, true );
		}
		return fRoad;
	}


	/**
	 * Finds up to ten road records near the point, each with geometry, names, area ids and, for
	 * road segment tables, an interpolated house number. hasCountryCode limits the search to the
	 * profile's country and shrinks the radius from 25 to 4 miles. Returns null when no row
	 * matches or on SQLException, which is logged; any other exception is logged and the records
	 * read before it are returned, or null if none were.
	 */
	private Road[] findRoadList(CountryProfile cf, GeocoderAddress ga, boolean hasCountryCode) throws LBSException
	{
		int num = 1;

		// rdt serves only to read roadSegmentTable, which chooses between searching road segment
		// geometries and address points; the language set on it is not read again here.
		Road rdt = new Road( cf , ga.addressFormat, true );
		if( cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length() != 0 )
		{
			if(ga.getAddressLanguage() != null && ga.getAddressLanguage().trim().length() != 0 )
			{
				rdt.languageCode = ga.getAddressLanguage();
			}else
				rdt.languageCode = cf.getPrimaryLangCode();
		}else
		{
			if(ga.getAddressLanguage() != null && ga.getAddressLanguage().trim().length() != 0 )
			{
				rdt.languageCode = ga.getAddressLanguage();
			}else
				rdt.languageCode = cf.getPrimaryLangCode();
		}

		boolean objIsRs = rdt.roadSegmentTable;
		String countryCode = " ";
		String dist = " DISTANCE=25";

		if(hasCountryCode)
		{
			countryCode = " and  c.country_code_2 = :4 ";
			dist = " DISTANCE=4 ";
		}

		String sql = null;
		String objIds = null;
		String objTable = null;
		String idx_obj = null;
		String limit = " and ROWNUM <=10 ";
		// Object-specific columns start at 17: segment or point id, ordinates, point x and y, then
		// from 21 the address formats, schemes and house number ranges for segments, or side,
		// percent and house number for points.
		if( objIsRs )
		{
			objIds = "a.road_segment_id, a.geometry.sdo_ordinates, a.geometry.sdo_point.x, a.geometry.sdo_point.y, a.L_ADDR_FORMAT, a.R_ADDR_FORMAT, " +
					"a.L_ADDR_SCHEME, a.R_ADDR_SCHEME, a.L_START_HN, a.L_END_HN, a.R_START_HN, a.R_END_HN, a.L_START_HN2, a.L_END_HN2, a.R_START_HN2, a.R_END_HN2 ";
			objTable = cf.getRoadSegmentTableName();
			idx_obj = "(a IDX" + cf.getIndexSuffix() + "_ROAD_GEOM) ";
		}else
		{
			objIds = "a.address_point_id, a.geometry.sdo_ordinates, a.geometry.sdo_point.x, a.geometry.sdo_point.y, a.side, a.percent, a.house_number ";
			objTable = cf.getAddressPointTableName();
			idx_obj = "(a IDX" + cf.getIndexSuffix() + "_ADDRPT_GEOM) ";
		}
		// A third coordinate is the input's SRID; otherwise the profile's SRID is assumed.
		int srid = 0;
		if( ga.coordinates.length == 3)
		{
			srid = (int)ga.coordinates[2];
		}else
			srid = cf.getSridInt();
		String nameConstraint = " ";
		if(ga.getSnapToNamedRoad())
		{
			nameConstraint = " and b.name is not null";
		}

                /* Spatial NN query with a maximum distance */
                sql = "select /*+ INDEX" + idx_obj + "INDEX(b IDX" + cf.getIndexSuffix() + "_ROAD_ID) USE_NL(a b) */ " +
                      "b.road_id, b." + cf.getPartitionKeyColumnName() + ", b.name, b.SETTLEMENT_ID, b.MUNICIPALITY_ID, b.country_code_2, a.dist, "+
                      "b.postal_code, b.lang_code, b.transliteration_type,b.BASE_NAME,b.PREFIX,b.SUFFIX,b.STYPE_BEFORE,b.STYPE_AFTER,b.STYPE_ATTACHED, " +
                      objIds +
                      "from " + cf.getRoadTableName() + " b, ( " + 
                      "select /*+ NO_MERGE */ c.*,  mdsys.SDO_NN_DISTANCE(1) dist from  " + objTable + " c " +
                      "where SDO_NN(c.geometry, mdsys.sdo_geometry(2001, :1, mdsys.sdo_point_type(:2,:3,null), null, null), " +
                      "'SDO_BATCH_SIZE=25 " + dist + " UNIT=MILE', 1)='TRUE' " + countryCode + " " +
                      "and rownum<100) a, " + cf.getAreaTableName() + " d ";
                      // The inner query takes up to 99 nearest objects within the radius, each
                      // joined to its road rows by road_id and to an area row through the road's
                      // settlement or municipality id, so one road can yield several rows, such as
                      // one per language. Rows sort by admin level descending, then distance, then
                      // is_alias.
                      sql += " where a.road_id=b.road_id and (b.settlement_id = d.area_id OR b.municipality_id = d.area_id)  " +
                      "and a.country_code_2 = b.country_code_2 " + nameConstraint + limit + 
                      "ORDER BY -admin_level,dist,is_alias";

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		Road r = null;
		Road[] roads = new Road[10];
		double[] distances = new double[10];
		boolean isFound = false;
		try
		{
			
			conn = cf.getConfig().getConnection();
			st = conn.prepareStatement( sql );
			// num counts binds so the optional country code lands on :4 after SRID, x and y.
			st.setInt( num++, srid);
			st.setDouble( num++, ga.coordinates[0] );
			st.setDouble( num++, ga.coordinates[1] );
			if(hasCountryCode)
			{
				st.setString( num++, cf.getCountryCode2() );
			}
			rs = st.executeQuery();
			// Fills at most the ten array slots; unused slots stay null, which findRoad and
			// roadLangSort treat as the end of the list.
			for( int count = 0; count < roads.length && rs.next(); count++)
			{
					isFound = true;
					r = new Road( cf, ga.addressFormat );
					if( cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length() != 0 )
					{
						if(ga.getAddressLanguage() != null && ga.getAddressLanguage().trim().length() != 0 )
						{
							r.languageCode = ga.getAddressLanguage();
						}else
							r.languageCode = cf.getPrimaryLangCode();
					}else
					{
						if(ga.getAddressLanguage() != null && ga.getAddressLanguage().trim().length() != 0 )
						{
							r.languageCode = ga.getAddressLanguage();
						}else
							r.languageCode = cf.getPrimaryLangCode();
					}
					// segmentId comes from column 17, the road segment id or, for address point
					// tables, the address point id.
					r.segmentId = rs.getLong( 17 );

					r.roadId = rs.getLong( 1 );
					// dca is read from the profile's partition key column.
					r.dca = rs.getInt( 2 );

					BigDecimal[] ordinateValues = null;
					// Line geometries carry their vertices in sdo_ordinates; when that array is
					// null the geometry is a point, and its x and y columns become a two-element
					// ordinate array.
					Array oracleArray = rs.getArray( 18 );
					if( oracleArray != null )
					{
						ordinateValues = (BigDecimal[])oracleArray.getArray();
					}
					if( ordinateValues != null)
					{
						r.ordinates = new double[ordinateValues.length];
						for( int z = 0; z < ordinateValues.length; ++z)
							r.ordinates[z] = ordinateValues[z].doubleValue();
					}else
					{
						r.ordinates = new double[2];
	
						r.ordinates[0] = rs.getDouble( 19 );
						r.ordinates[1] = rs.getDouble( 20 );
					}
					r.streetName = rs.getString( 3 );

					r.settlementId = rs.getLong( 4 );
					r.municipalityId = rs.getLong( 5 );
					r.countryCode = rs.getString( 6 );
					r.matchCode = 1;
					r.matchVector = "";
					if( objIsRs )
					{
						r.leftAddressFormat = rs.getString( 21 );
						r.rightAddressFormat = rs.getString( 22 );

						r.leftAddressScheme = rs.getString( 23 );
						r.rightAddressScheme = rs.getString( 24 );
						r.leftStartHouseNumber = rs.getInt( 25 );
						r.leftEndHouseNumber = rs.getInt( 26 );
						r.rightStartHouseNumber = rs.getInt( 27 );
						r.rightEndHouseNumber = rs.getInt( 28 );
						// Profiles with version "0.1" skip the second house number columns 29 to
						// 32.
						if(!cf.getVersion().equals( "0.1" ))
						{
							r.leftStartHouseNumber2 = rs.getString( 29 );
							r.leftEndHouseNumber2 = rs.getString( 30 );
							r.rightStartHouseNumber2 = rs.getString( 31 );
							r.rightEndHouseNumber2 = rs.getString( 32 );
						}
						/* may need to convert x, y coordinates */
						if( ga.coordinates.length == 3 && cf.getSridInt() != (int) ga.coordinates[2] )
						{
							double[] newcoords = transformPt( cf.getSridInt(), ga.coordinates[0], ga.coordinates[1], (int) ga.coordinates[2], conn );
							setHouseNumber( r, newcoords[0], newcoords[1], ga.side );
						}else
						{
							setHouseNumber( r, ga.coordinates[0], ga.coordinates[1], ga.side );
						}

					}else
					{
						r.locLongitude = r.ordinates[0];
						r.locLatitude = r.ordinates[1];
						// Address points carry their own side and percent. A house number that is
						// not a plain integer is split: if getHouseNumberPart2 yields "B" for
						// "12B", the part before "B" is parsed, so houseNumber becomes 12 and
						// houseNumber2 "B"; a prefix that does not parse leaves houseNumber
						// unchanged.
						r.side = rs.getString( 21 ).charAt(0);
						r.percent = rs.getDouble( 22 );
						String houseNum = null;

						houseNum = rs.getString( 23 );
						if( houseNum != null && houseNum.trim().length() > 0 )
						{
							try
							{
								r.houseNumber = Integer.parseInt( houseNum );
							}catch( NumberFormatException ne )
							{
								r.houseNumber2 = r.getHouseNumberPart2( houseNum );
								if( houseNum.length() > r.houseNumber2.length() )
								{
									try
									{
										r.houseNumber = Integer.parseInt( houseNum.substring(0, houseNum.indexOf(r.houseNumber2)) );
									}catch ( Exception e ) {} 
								}
							}
						}

					}

					roads[count] = r;
					distances[count] = rs.getDouble( 7 );

					r.postalCode = rs.getString( 8 );

					// The language is set again here; it differs from the earlier assignment only
					// for a profile without a primary code and an address without a language,
					// where the row's own lang_code is used.
					if( cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length() != 0 )
					{
						if(ga.getAddressLanguage() != null && ga.getAddressLanguage().trim().length() != 0 )
						{
							r.languageCode = ga.getAddressLanguage();
						}else
							r.languageCode = cf.getPrimaryLangCode();
					}else
					{
						if(ga.getAddressLanguage() != null && ga.getAddressLanguage().trim().length() != 0 )
						{
							r.languageCode = ga.getAddressLanguage();
						}else
							r.languageCode = rs.getString( 9 );
					}

					r.transliterationType = rs.getString( 10 );

					r.baseName = rs.getString( 11 );
					r.streetPrefix = rs.getString( 12 );
					r.streetSuffix = rs.getString( 13 );
					r.streetTypeBefore = rs.getString( 14 );
					r.streetTypeAfter = rs.getString( 15 );
					r.streetTypeAttached = rs.getString( 16 );
			}
			if( isFound )
			{
				return roads;
			}
			else
			{ return null; }
		}catch ( SQLException sqe )
		{
					log.error( "SQLException in ReverseGeocoder.findRoadList(): {0}",new String[]{sqe.getMessage()});
			return null;
		}catch( Exception e )
		{
			LBSException e2 = new LBSException( "Error in ReverseGeocoder", e );
			log.error( e );
		}finally
		{
			try{
				if( rs != null )
				{
					rs.close();
					rs = null;
				}
			}catch( Exception e )
			{
				log.error(e);
			}
			try{
				if( st != null )
				{
					st.close();
					st = null;
				}
			}catch( Exception e )
			{
				log.error(e);
			}

			try{
				if( conn != null && cf.getConfig().connIsJ2EE )
				{
					cf.getConfig().release( conn );
					conn = null;
				}
			} catch( Exception e )
			{
				log.error(e);
			}
		}
		// Reached after a non-SQL exception has been logged, returning whatever rows were read
		// before it.
		if( isFound )
		{
			return roads;
		}
		return null;
	}

	/**
	 * Picks, among records of the same segment as roads[0], one in the requested language
	 * (case-insensitive) with no transliteration type, taking the first such record with a
	 * positive house number and otherwise the last match. Falls back to roads[0] when none
	 * matches, and returns null for a null array. With roads[0] in "ENG" with house number 0 and
	 * roads[1] in "ENG" with 12, lang "eng" picks roads[1].
	 */
	private Road findRoad( Road[] roads, String lang ) throws LBSException
	{
		Road fRoad = null;

		if( roads == null ) 
		{ return null; }
		long segmentId = -1;

		if( roads[0] != null )
		{
			segmentId = roads[0].segmentId;

		}

		fRoad = roads[0];

		for( int i = 0; i < roads.length; i++ )
		{
			if( roads[i] == null )
			{
				break;
			}

			if( ( segmentId == roads[i].segmentId ) && roads[i].languageCode.equalsIgnoreCase( lang ) && roads[i].transliterationType == null)
			{
				fRoad = roads[i];
				if( roads[i].houseNumber > 0 )
				{
					break;
				}
			}
		}
		return fRoad;
	}

	/**
	 * Tells whether (x3, y3) lies left of the direction from (x1, y1) to (x2, y2). Vertical and
	 * horizontal segments are tested directly; otherwise the point is compared with the line y =
	 * m·x + c through both ends, m = (y1 - y2)/(x1 - x2), c = (x2·y1 - x1·y2)/(x2 - x1), and the
	 * answer is flipped when the segment runs toward smaller x, or smaller y when vertical. Points
	 * on the line count as left: for (0,0)→(2,2), (0,1) is left and (1,0) is right.
	 */
	private boolean isOnLeftSide( double x1, double y1, double x2, double y2, double x3, double y3)
	{
		boolean isLeft = true;
		if( x1 == x2 )
		{
			if( x3 > x1 )
				isLeft = false;
			if( y1 > y2 )
				isLeft = !isLeft;
		}else if( y1 == y2 )
		{
			if( y3 < y1 )
				isLeft = false;
			if( x1 > x2 )
				isLeft = !isLeft;
		}else
		{
			if( ( y1 - y2 )/(x1 - x2)*x3 + (x2*y1 - x1*y2)/(x2 - x1) > y3 ) 
				isLeft = false; 
			if( x1 > x2 )
				isLeft = !isLeft;
		}
				return isLeft;
	}

	/**
	 * Projects (x, y) onto the road's polyline, taking the closest foot point over all segments
	 * or, where the perpendicular falls outside a segment, its end vertex. percent is the length
	 * along the line to that foot divided by the line's total length, side is the given one or the
	 * side the point falls on, and locLongitude/locLatitude become the foot; setHN then
	 * interpolates the house number. Needs at least two vertices in r.ordinates.
	 */
	private void setHouseNumber( Road r, double x, double y, char side )
	{
		int dim = 1;
		double geo_len = 0.0;
		double partial_len = 0.0;
		double prevX = r.ordinates[0];
		double prevY = r.ordinates[1];
		boolean isFound = false;

		// The first vertex is the initial candidate; a point exactly on it skips the walk, leaving
		// percent 0.
		double dist = Math.sqrt((prevX - x)*(prevX - x) + (prevY - y)*(prevY - y));
		double minX = prevX;
		double minY = prevY;
		double currentX = prevX;
		double currentY = prevY;
		boolean isLeft = isOnLeftSide( prevX, prevY, r.ordinates[2], r.ordinates[3], x, y );

		if( dist > 0.0)
		{
			for( int i = 2; i < r.ordinates.length; i+=2 )
			{
				double dist2 = 0.0;
				prevX = currentX;
				prevY = currentY;
				currentX = r.ordinates[i];
				currentY = r.ordinates[i + 1];

				dist2 = Math.sqrt((currentX - prevX)*(currentX - prevX) + (currentY - prevY)*(currentY - prevY));
				geo_len += dist2;
				// Once the distance reaches zero the point lies on the line, so later segments
				// only add to the total length.
				if( dist == 0.0 )
				{
					isFound = true;
				}
				if( !isFound && (currentX != prevX || currentY != prevY) )
				{
					// For a vertical segment, when y falls within its span the foot is (currentX,
					// y), and the length to it is the running total minus the stretch from the
					// foot to the current vertex.
					if( currentX == prevX )
					{
						if( (currentY <= y && prevY >= y) || (currentY >= y && prevY <= y) )
						{
							dist2 = Math.abs(x - currentX);
							if( dist2 < dist )
							{
								minX = currentX;
								minY = y;
								dist = dist2;
								partial_len = geo_len - Math.abs(currentY - y);
								isLeft = isOnLeftSide( prevX, prevY, currentX, currentY, x, y );
							}
						}
						else
						{
							dist2 = Math.sqrt((currentX - x)*(currentX - x) + (currentY - y)*(currentY - y));
							if( dist2 < dist )
							{
								minX = currentX;
								minY = currentY;
								dist = dist2;
								partial_len = geo_len;
								isLeft = isOnLeftSide( prevX, prevY, currentX, currentY, x, y );
							}
						}
					}else if( currentY == prevY )
					{
						// For a horizontal segment, the same test holds with the roles of x and y
						// swapped.
						if( (currentX <= x && prevX >= x) || (currentX >= x && prevX <= x) )
						{
							dist2 = Math.abs(y - currentY);
							if( dist2 < dist )
							{
								minX = x;
								minY = currentY;
								dist = dist2;
								partial_len = geo_len - Math.abs(currentX - x);
								isLeft = isOnLeftSide( prevX, prevY, currentX, currentY, x, y );
							}
						}
						else
						{
							dist2 = Math.sqrt((currentX - x)*(currentX - x) + (currentY - y)*(currentY - y));
							if( dist2 < dist )
							{
								minX = currentX;
								minY = currentY;
								dist = dist2;
								partial_len = geo_len;
								isLeft = isOnLeftSide( prevX, prevY, currentX, currentY, x, y );
							}
						}
					}else
					{
						// k and b are the slope and intercept of the segment's line.
						double k = (currentY - prevY)/(currentX - prevX);
						double b = (currentX*prevY - prevX*currentY)/(currentX - prevX);

						// x of the foot of the perpendicular from (x, y) to the segment's line
						double newX = (y + x*(currentX - prevX)/(currentY - prevY) -b)/(k - (prevX - currentX)/(currentY - prevY));

						double newY = k*newX + b;

						// The foot counts only if it lies between the segment's ends; otherwise
						// the current vertex is the candidate. For (0,0)→(2,2) and point (2,0): k
						// = 1, b = 0, newX = (0 + 2 - 0)/(1 + 1) = 1, so the foot is (1,1) at
						// distance √2 with partial length 2√2 - √2 = √2.
						if( (newX <= prevX && newX >= currentX) || (newX >= prevX && newX <= currentX) )
						{
							dist2 = Math.sqrt((newX - x)*(newX - x) + (newY - y)*(newY - y));
							if( dist2 < dist )
							{
								minX = newX;
								minY = newY;
								dist = dist2;
								partial_len = geo_len - Math.sqrt((currentX - newX)*(currentX - newX) + (currentY - newY)*(currentY - newY));
								isLeft = isOnLeftSide( prevX, prevY, currentX, currentY, x, y );
							}
						}else
						{
							dist2 = Math.sqrt((currentX - x)*(currentX - x) + (currentY - y)*(currentY - y));
							if( dist2 < dist )
							{
								minX = currentX;
								minY = currentY;
								dist = dist2;
								partial_len = geo_len;
								isLeft = isOnLeftSide( prevX, prevY, currentX, currentY, x, y );
							}
						}
					}
				}
			}
		}
		if( partial_len == 0.0 )
		{
			r.percent = 0.0;
		}else
		{
			r.percent = partial_len / geo_len; 
		}
		// A space means no side was requested, so the computed side is used.
		if( side != ' ' )
		{
			r.side = side;
		}else{
			r.side = isLeft ? 'L' : 'R';
		}

		r.locLongitude = minX;
		r.locLatitude = minY;
		setHN(r, dist);
	}

	/**
	 * Transforms a point from fromSrid to toSrid with SDO_CS.TRANSFORM in a single-row query on
	 * the caller's connection, which stays open. Any exception is logged and the input x and y are
	 * returned unchanged; a query with no row would return {0, 0}.
	 */
	protected static double[] transformPt(int toSrid, double x, double y, int fromSrid, Connection conn) 
	{
			PreparedStatement st = null;
			ResultSet rs = null;
			double[] point = new double[2];

			String sql_co = "SELECT a.geom.sdo_point.x, a.geom.sdo_point.y " +
			"FROM ((SELECT SDO_CS.TRANSFORM(SDO_GEOMETRY(2001," +
					"?,SDO_POINT_TYPE (" +
					"?,?,NULL),NULL,NULL),?) geom FROM DUAL) a)";
		try
		{
			st = conn.prepareStatement( sql_co );
			st.setInt( 1, fromSrid);
			st.setDouble( 2, x );
			st.setDouble( 3, y );
			st.setInt( 4, toSrid);

			rs = st.executeQuery();
			// The query yields one row, so the last row read is the transformed point.
			while( rs.next() )
			{
				point[0] = rs.getDouble( 1 );
				point[1] = rs.getDouble( 2 );
			}
		}catch( SQLException sqe )
		{
			LBSException lbe = new LBSException( "Error in transformation", sqe );
				log.error( sqe );
				point[0] = x;
				point[1] = y;
		}catch( Exception e )
		{
			LBSException lbe = new LBSException( "Error in transformation", e );
				log.error( e );
				point[0] = x;
				point[1] = y;
		}finally
		{
			try{
				if( rs != null )
				{
					rs.close();
				}
			}catch( Exception e )
			{
				log.error(e);
			}
			try{
				if( st != null )
				{
					st.close();
				}
			}catch( Exception e )
			{
				log.error(e);
			}

		}


			return point;
	}
	/**
	 * Interpolates a house number between the start and end of the road's range on its side,
	 * truncating start + (end - start) × percent, then moves it onto the scheme's parity. With
	 * start 100, end 200 and percent 0.3 the raw number is 130, which scheme "O" turns to 131. For
	 * "O", a step past both ends goes back by 2: start 2, end 10 and percent 1.0 give 10, then 11,
	 * then 9. A null scheme on the chosen side leaves houseNumber unchanged.
	 */
	private void setHN( Road r, double distance )
	{
		// A point on the line itself, distance at most 1e-11, has no usable side, so the left
		// range is used if it has a scheme, else the right; with neither, no house number is set.
		if( distance <= 0.00000000001 )
		{
			if( r.leftAddressScheme != null )
				r.side = 'L';
			else if( r.rightAddressScheme != null )
				r.side = 'R';
			else
				return;
		}
		int startHN = 0, endHN = 0;
		String scheme = null, format = null;
		
		if( r.side == 'L' )
		{
			startHN = r.leftStartHouseNumber;
			endHN = r.leftEndHouseNumber;
			scheme = r.leftAddressScheme;
			format = r.leftAddressFormat;
		}else
		{
			startHN = r.rightStartHouseNumber;
			endHN = r.rightEndHouseNumber;
			scheme = r.rightAddressScheme;
			format = r.rightAddressFormat;
		}
		
		if( scheme == null )
			return;
		
		int hn = (int)( startHN + ( endHN - startHN ) * r.percent );
		
		if( scheme.equals( "O" ))
		{
			if( hn % 2 == 0 )
			{
				++hn;
				if( hn > startHN && hn > endHN )
					hn -= 2;
			}
		}else if( scheme.equals( "E" ))
		{
			if( hn % 2 != 0 )
			{
				++hn;
				if( hn > startHN && hn > 2 )
					hn -= 2;
			}
		}
		r.houseNumber = hn;

	}
}
