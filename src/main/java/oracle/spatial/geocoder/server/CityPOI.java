package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * City Point Of Interest
 *
 */
public class CityPOI {
  private static Logger log = Logger.getLogger
                         ("oracle.spatial.geocoder.server.CityPOI");

  /**
   * When the best candidate scores exactly this value, resolve keeps only candidates that tie with
   * it.
   */
  final static int MAX_MATCH_SCORE = 300;
  CountryProfile countryProfile=null;
  String poiName=null;
  long poiId=-1;
  String languageCode=null;
  String feutureCode=null;
  //----------POI address---------------
  String houseNumber=null;
  String streetName=null;
  String settlementName=null;
  String municipalityName=null;
  String realSettlementName=null;
  String regionName=null;
  String postalCode=null;
  long   roadSegmentId = -1;
  String side = null;
  /**
   * 1000 is outside every valid degree range, so a pair still at 1000 tells an unset location
   * apart from a real one.
   */
  double longitude = 1000, latitude = 1000;
  double percent = 0;
  int    dca;
  String countryCode = null;
  //-----------serves to sort the poi match
  int matchScore=0;
  int matchCode = 0;
  StringBuffer matchVector = null;
  AdminArea area = null;

  GeocoderAddress inputAddress = null; // contains only raw data
  AddressParser addressParser = null;
  /**
   * Constructor creates a NULL POI object using the input address
   */
  public CityPOI(CountryProfile cp, GeocoderAddress address, AddressParser ap) {
    // The input street and built-up area become this POI's street and name. The input address and
    // parser are kept because setMatchCode reads them when this object is the reference.
    countryProfile = cp;
    streetName  = address.street;
    poiName     = address.builtUpArea;
    addressParser = ap;
    inputAddress = address;
  }

  /**
   * The lean constructor - just stores the POI name.
   */
    public CityPOI(CountryProfile cp, String poiName)
    {
	// Objects built here have no input address or parser. They can be scored by setMatchCode but
	// must not be passed to it as the reference.
	this.countryProfile = cp;
	this.poiName = poiName;
    }

  /**
   * Converts CityPOI to GeocoderAddress
   */
  public GeocoderAddress toAddress(CountryProfile cp, GeocoderAddress inputAddress) {
    GeocoderAddress address = new GeocoderAddress();
    address.id = inputAddress.id;
    address.name = poiName;
    address.country = countryCode;
    address.luceneProcessed = inputAddress.luceneProcessed;
    log.finest("Before assignment in CityPOI.toAddress method: address.language + address.order1 + this.languageCode + cf.getPrimaryLangCode() + inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}", new String[] {address.language, address.order1, this.languageCode, cp.getPrimaryLangCode(), inputAddress.getAddressLanguage() });
    // Language precedence: the POI's own language first. If a primary language exists, the user's
    // requested language beats it. Otherwise use the user's language, and finally languageCode,
    // which at that point is null or blank.
    if(languageCode != null && (!(languageCode.trim().length() == 0))) //if output lang of POI is specified hence use it
      {
	address.language = languageCode;
      }
    else if(cp.getPrimaryLangCode() != null && (!(cp.getPrimaryLangCode().trim().length() == 0))) //If primary lang code of CP is given hence use it
      {
	if(inputAddress.getAddressLanguage() != null && (!(inputAddress.getAddressLanguage().trim().length() == 0))) //check if any output lang has been specified by user
	  address.language = inputAddress.getAddressLanguage();
	else
	  address.language = cp.getPrimaryLangCode();
      }
    else if(inputAddress.getAddressLanguage() != null && (!(inputAddress.getAddressLanguage().trim().length() == 0))) //check if any output lang has been specified by user
      address.language = inputAddress.getAddressLanguage();
    else
      address.language = languageCode;
   log.finest("After assignment in CityPOI.toAddress method: address.language + address.order1 + this.languageCode + cf.getPrimaryLangCode() + inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}", new String[] {address.language, address.order1, this.languageCode, cp.getPrimaryLangCode(), inputAddress.getAddressLanguage() });
    address.dca = dca;

    address.street = streetName;

    // Output house number is never null; a POI without one gets an empty string.
    if (houseNumber != null ) {
      address.houseNumber = houseNumber;
    } else {
      address.houseNumber = "";
    }

    address.edgeId = roadSegmentId;

    // Order is longitude first, then latitude.
    double[] coordinates = new double[2];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
    address.coordinates = coordinates;
    address.matchCode = matchCode;
    address.matchVectorDetail = inputAddress.matchVectorDetail;
    address.matchMode = inputAddress.matchMode;

    // The error message slot carries the match vector built by setMatchCode.
    address.errorMessage = matchVector;
    address.postalCode = postalCode;
    address.edgeId = roadSegmentId;
    address.percent = percent;

    // Only the first character of side is kept; a null or empty side leaves address.side as
    // GeocoderAddress sets it.
    if(side != null && side.length() > 0)
      address.side = side.charAt(0);
    // The one postal code fills both postal fields, and the settlement name fills both settlement
    // and built-up area.
    address.fullPostalCode = postalCode;
    address.settlement = settlementName;
    address.builtUpArea = settlementName;
    address.order1 = regionName;
    address.setInputVector(inputAddress.getInputVector());

    // The SRID comes from the country profile, not from the fetched rows.
    address.srid = cp.getSridInt();
    log.finest("Printing address in CityPOI.toAddress method:{0}", new String[] {address.toString() });
    return address;
  }


  /**
   * Main method:
   * finds POI for poiName. Returns ArrayList (at most maxResults entries) of CityPOI objects
   */
  public ArrayList resolve(GeocoderConfig cfg, ArrayList aliases, MatchMode mode, int maxResults) throws
      GeocoderException {
    ArrayList result = null;
    try {
      // fetchPoi either returns a list or throws, so result is not null past this point.
      result = fetchPoi(cfg, aliases, mode);
    }
    catch (GeocoderException e) {
      throw e; //exception was already handled and thrown. Don't need to do nothing here
    }

    Sorter sorter = new Sorter(result);
		if (sorter.hasNext() == false)
		    return new ArrayList(0);

		// The first candidate from the Sorter sets the reference score for all later ones.
		CityPOI candidate = (CityPOI) sorter.getNext();
    int localMax = candidate.matchScore;

    ArrayList sorted_result = new ArrayList(4);
    sorted_result.add(candidate);
    // The first candidate is already added, so at least one result is returned even when
    // maxResults is 0 or negative.
    for (int i = 1; i < maxResults; ++i) {
	if (sorter.hasNext() == false)
		break;
	candidate = (CityPOI)sorter.getNext();
	// Example: with a best score of 300, only further 300s are kept. With a best score of 280,
	// candidates down to 230 are kept and a 229 ends the list.
	if(   ( (localMax == MAX_MATCH_SCORE) && (candidate.matchScore < localMax) )
       || (candidate.matchScore < localMax - 50) ) //stop at the first candidate scoring clearly below the best one
	    break;

	sorted_result.add(candidate);
    }
    return sorted_result;
  }


  /**
   * Runs the text-index check, then the POI query, each on its own connection. Any failure becomes
   * a GeocoderException that is thrown only after the statement, result set and connection are
   * cleaned up.
   */
  private ArrayList fetchPoi(GeocoderConfig cfg, ArrayList aliases, MatchMode mode) throws
          GeocoderException {
    String query = "select count(*)  "+
		   "from sys.user_indexes  "+
		   "where index_name = 'ELOC_A_AREA_N_TIDX' and "+
		   "table_name = 'ELOC_ADMIN_AREA_NAMES' ";
    //Check if ELOC_A_AREA_N_TIDX exists using data dictionary and then run a CONTAINS or LIKE query depending on if the index exists or not
    PreparedStatement ps = null;
    Connection conn = null;
    ResultSet rset = null;

    // Stays 0 when the dictionary query returns no row, which selects the LIKE query below. With
    // several rows, the last count read wins.
    Integer indexExists = new Integer(0);
    GeocoderException ge = null;

    try {
      conn = countryProfile.getConfig().getConnection();
      ps = conn.prepareStatement(query);
      for (rset = ps.executeQuery(); rset.next(); ) {
        indexExists = new Integer(rset.getInt(1));
      }
    } catch (SQLException exc) {
      ge = new GeocoderException();
      ge.subComponent = "CityPOI.fetchIndexInfo";
      ge.severityLevel = 60;
      ge.description = exc.getMessage();
    } catch (NullPointerException nexc) {
      ge = new GeocoderException();
      ge.subComponent = "CityPOI.fetchIndexInfo";
      ge.severityLevel = 60;
      ge.description = nexc.getMessage();
    } catch (Exception exc) {
      ge = new GeocoderException();
      ge.subComponent = "CityPOI.fetchIndexInfo";
      ge.severityLevel = 60;
      ge.description = exc.getMessage();
    } finally {
      if (rset != null) {
        try {
          rset.close();
          rset = null;
        } catch (Exception e) {
            log.error(e); //Dont report to end user if anything goes wrong here.Continue with the process if GeocoderException!=null,throw it
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
	    log.error(e);  //Dont report to end user if anything goes wrong here.Continue with the process if GeocoderException!=null,throw it
        }
      }
      rset = null;
      ps = null;

      if (conn != null) {
        // Only J2EE connections are handed back here; other connections are left as obtained from
        // the config.
        if (countryProfile.getConfig().connIsJ2EE == true) {
          try {
            countryProfile.getConfig().release(conn);
            conn = null;
          }
          catch (Exception e) {
            log.error(e); //Dont report to end user if anything goes wrong here.Continue with the process if GeocoderException!=null,throw it.
          }
        }
      }
      conn = null;
      if (ge != null) { //if an error has happened in fetchIndexInfo, throw it to the server
        throw ge;
      }
    }
    // On the LIKE path the name is bound as given. Without '%' or '_' in it, only exactly equal
    // area names match.
    String qs = poiName;
    String sql1 = null;
    if (indexExists.intValue() == 0) {
      //no text index on AREA_NAME, hence the LIKE operator is used
      sql1 =
          "select  *  from ( select  distinct AREA_NAME, LANG_CODE, REGION, "+
          " CENTER_LONG, CENTER_LAT,  COUNTRY_CODE_2, ADMIN_LEVEL, POPULATION, 100  from ELOC_ADMIN_AREA_NAMES  where area_name like ? order by population desc) where rownum < 11";
    }
    else {
      //text index on AREA_NAME exists, hence CONTAINS is used with an exact and a fuzzy match merged
      //distinct removes repeated rows coming from the same entry in different languages
      qs =
          " DEFINEMERGE (((DEFINESCORE ({" + this.poiName.replace("}", "}}") +
          "}, DISCRETE)), (FUZZY ({" + this.poiName.replace("}", "}}") + "},,,weight))), OR, MAX) ";
      // The braces keep the name as literal text inside the CONTAINS query; a closing brace in the
      // name is doubled, as the text query escapes it. Label 1 ties SCORE(1)
      // to this CONTAINS. rownum < 11 caps each query at 10 rows, best score first, then larger
      // population.
      sql1 = " select * from (  " +
          " SELECT distinct     AREA_NAME, LANG_CODE, " +
          " REGION, CENTER_LONG, CENTER_LAT,  COUNTRY_CODE_2, ADMIN_LEVEL, POPULATION, SCORE(1) " +
          " FROM   ELOC_ADMIN_AREA_NAMES a " +
          "  WHERE  CONTAINS (area_name,  " +
          "  ?, 1) > 0 " +
          " ORDER  BY score(1)  desc,  population desc) where rownum < 11 ";
    }

    rset = null;
    ps = null;
    conn = null;
    ArrayList result = new ArrayList();
    try {
      conn = countryProfile.getConfig().getConnection();

      // One pass when aliases is null or empty, otherwise one pass per alias. Each pass binds the
      // same name, so repeated passes add the same rows again.
      for (int curFeatureIndex = 0;
           (aliases == null || aliases.size() == 0) && curFeatureIndex < 1 ||
           curFeatureIndex < aliases.size(); ++curFeatureIndex) {
          log.finest("Printing sql1 in CityPOI.fetchPoi method:{0} for ith iteration:{1}", new String[] {sql1, String.valueOf(curFeatureIndex)});
          ps = conn.prepareStatement(sql1);
          // The bind value must match the chosen statement: the CONTAINS expression for the text
          // index, the plain name for LIKE.
          if (indexExists.intValue() > 0) {
            ps.setString(1, qs);
	    log.finest("Printing first bind var queryString for sql query in CityPOI.fetchPoi method:{0}", new String[] {qs});
          }
          else {
            ps.setString(1, poiName);
   	    log.finest("Printing first bind var poiName for sql query in CityPOI.fetchPoi method:{0}", new String[] {poiName});
          }
          for (rset = ps.executeQuery(); rset.next(); ) {
            CityPOI candidate = new CityPOI(countryProfile, this.poiName);
            int placeType = 0;
            // Columns are read by position, so they must follow the select list order of both
            // queries. The ninth (score) column is the match score.
            candidate.settlementName = rset.getString(1);
            log.finest("Before assignment in CityPOI.fetchPoi method: tmpPoi.languageCode and rset.getString(2): {0}{1}", new String[] {candidate.languageCode, rset.getString(2)});
            candidate.languageCode = rset.getString(2);
            log.finest("After assignment in CityPOI.fetchPoi method: tmpPoi.languageCode and rset.getString(2): {0}{1}", new String[] {candidate.languageCode, rset.getString(2)});
            candidate.regionName = rset.getString(3);
            candidate.longitude = rset.getDouble(4);
            candidate.latitude = rset.getDouble(5);
            candidate.countryCode = rset.getString(6);
            candidate.matchScore = rset.getInt(9);

            // getInt returns 0 for a NULL ADMIN_LEVEL, so such rows are also treated as not a
            // city.
            placeType = rset.getInt(7);

            if (placeType <= 2) { //less than county level is not a real city place and hence would be ignored, hence not resolve city in the final address but only region and country
              candidate.settlementName = "UNDEFINED"; //dummy name
            }

            // this is the reference because it holds the input address and parser from the first
            // constructor.
            candidate.setMatchCode(cfg, this);
            result.add(candidate);
          }
          if (rset != null) {
            try {
              rset.close();
              rset = null;
            } catch (Exception e) {
	      log.error(e);  //Dont report to end user if anything goes wrong here.Continue with the process if GeocoderException!=null,throw it
            }
          }
          // Each pass prepares its own statement, so it is closed before the next pass.
          try {
            ps.close();
            ps = null;
          } catch (Exception e) {
	    log.error(e);  //Dont report to end user if anything goes wrong here.Continue with the process if GeocoderException!=null,throw it
          }
          // Without this break, the second pass would evaluate aliases.size() on null in the loop
          // condition.
          if (aliases == null) {
            break;
          }
      }
      return result;
    } catch (SQLException exc) {
      ge = new GeocoderException();
      ge.subComponent = "CityPOI.fetchPoi";
      ge.severityLevel = 60;
      ge.description = exc.getMessage();
      // This return value is discarded: the finally block throws ge, so callers see only the
      // exception.
      return result;
    } catch (NullPointerException nexc) {
      ge = new GeocoderException();
      ge.subComponent = "CityPOI.fetchPoi";
      ge.severityLevel = 60;
      ge.description = nexc.getMessage();
      return result;
    } catch (Exception exc) {
      ge = new GeocoderException();
      ge.subComponent = "CityPOI.fetchPoi";
      ge.severityLevel = 60;
      ge.description = exc.getMessage();
      return result;
    } finally {
      if (rset != null) {
        try {
          rset.close();
          rset = null;
        } catch (Exception e) {
	  log.error(e); //Dont report to end user if anything goes wrong here.Continue with the process if GeocoderException!=null,throw it
        }
      }
      if (ps != null) {
        try {
          ps.close();
        } catch (Exception e) {
	  log.error(e); //Dont report to end user if anything goes wrong here.Continue with the process if GeocoderException!=null,throw it.
        }
      }
      rset = null;
      ps = null;

      if (conn != null) {
        if (countryProfile.getConfig().connIsJ2EE == true) {
          try {
            countryProfile.getConfig().release(conn);
            conn = null;
          }
          catch (Exception e) {
            log.error(e); //Dont report to end user if anything goes wrong here.Continue with the process if GeocoderException!=null,throw it.
          }
        }
      }
      conn = null;
      if (ge != null) { //if an error has happened in fetchPoi, throw it to the server
        throw ge;
      }
    }
  }


  /**
   * compare this POI address with the input
   */
  private void setMatchCode(GeocoderConfig cfg, CityPOI ref) {
    // Position map: 3 POI name, 4 house number, 5 prefix, 6 base name, 7 suffix, 8 street type, 10
    // country, 15 postal code. Any position left at '?' counts as not matched.
    matchVector = new StringBuffer("???????????281C??");
    matchVector.setCharAt(10, 'B'); //country match
    // The post code matches when the reference has none, or when the reference code is a prefix of
    // this one.
    if (Road.stringsAreEqual(ref.postalCode, "") ||
        postalCode.startsWith(ref.postalCode)) {
      matchVector.setCharAt(15, 'P'); //post code match
    }
    GeocoderAddress input = ref.inputAddress;
    if (poiName.equals(ref.poiName)) {
      matchVector.setCharAt(3, 'O'); //POI Match
    }

    // If the input has no street, every street position is marked as matched below, so street
    // parts never worsen the code.
    if (!Road.stringsAreEqual(ref.inputAddress.street, null)) {
      // A missing input house number counts as a house number match.
      if (Road.stringsAreEqual(null, ref.inputAddress.houseNumber) ||
          Road.stringsAreEqual(houseNumber, ref.inputAddress.houseNumber)) {
        matchVector.setCharAt(4, '#'); //street#
      }
      if (ref.inputAddress.street.equals(streetName)) {
        matchVector.setCharAt(5, 'E');
        matchVector.setCharAt(6, 'N');
        matchVector.setCharAt(8, 'T');
        matchVector.setCharAt(7, 'U');
      } else {
          //parse full street name
          GeocoderAddress parsed = new GeocoderAddress();
          // When the full names differ, the POI street is parsed and each part is compared with
          // the already-parsed input parts.
          parsed.street = streetName;
          parsed.country = countryCode;
          // A parse failure is ignored; the comparisons then run on whatever fields the parser
          // filled in.
          try {
	      ref.addressParser.parseStreet(parsed);
          }
	  catch(Exception ex) {}

        if (Road.stringsAreEqual(parsed.streetPrefix,
                                 input.streetPrefix)) {
          matchVector.setCharAt(5, 'E');
        }
        if (Road.stringsAreEqual(parsed.baseName,
                       input.baseName)) {
          matchVector.setCharAt(6, 'N');
        }
        if (Road.stringsAreEqual(parsed.streetSuffix,
                                 input.streetSuffix)) {
          matchVector.setCharAt(7, 'U');
        }
        if (Road.stringsAreEqual(parsed.streetType,
                                 input.streetType)) {
          matchVector.setCharAt(8, 'T');
        }
      }
    }else{
      matchVector.setCharAt(4, '#'); //streetRoad#
      matchVector.setCharAt(5, 'E');
      matchVector.setCharAt(6, 'N');
      matchVector.setCharAt(8, 'T');
      matchVector.setCharAt(7, 'U');
    }

    matchCode = getMatchCode(ref);
  }

  /**
   * calculate matchCode based on matchVector
   */
  private int getMatchCode(CityPOI ref) {
    // Lower is better. 11: no country. 10: country only. 4: country and post code. 3: plus street
    // base name. 2: plus house number. 1: plus prefix, suffix and type. Example: B, P, O, N and #
    // set but no E gives 2.
    int matchCode = 11;
    if (matchVector.charAt(10) == 'B') { //country
      matchCode = 10;
      if (matchVector.charAt(15) == 'P') { //P or ?
        matchCode = 4;
        if (matchVector.charAt(3) == 'O') {
          if (!Road.stringsAreEqual(ref.inputAddress.street,
                                    null)) {
            if (matchVector.charAt(6) == 'N') { //name
              matchCode = 3;
              if (matchVector.charAt(4) == '#') {
                matchCode = 2;
                if (matchVector.charAt(5) == 'E' &&
                    matchVector.charAt(7) == 'U' &&
                    matchVector.charAt(8) == 'T') {
                  matchCode = 1;
                }
              }
            }
          }
          else {
            // With no input street, a POI name match on top of country and post code is already
            // the best code.
            matchCode = 1;
          }
        }
      }
    }
    return matchCode;
  }


}
