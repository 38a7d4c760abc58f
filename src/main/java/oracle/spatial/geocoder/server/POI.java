/*
 * Finds points of interest by name for a geocoding request and turns the best candidates into
 * geocoded addresses. A POI built from the request supplies the name, street, postal code, parsed
 * input and parser. resolve calls fetchPoi, which queries the country's POI table once per admin
 * area, or once with no area filter. Each row becomes a second-constructor POI, scored by name,
 * postal code and street, and given a match vector and code by setMatchCode. resolve then sorts
 * the candidates and keeps those near the best score, and toAddress converts a chosen POI into a
 * GeocoderAddress.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.util.Logger;

/**************************************************************************
 ** Class POI implements Point of Interest
 **************************************************************************/
public class POI {
  static private Logger log = Logger.getLogger("oracle.spatial.geocoder.server.POI");

  /**
   * Score a candidate reaches with the fixed name score of 200 plus 100 for an equal postal code
   * and 100 for an equal street; in resolve a best match at this score admits only equally scored
   * candidates.
   */
  final static int MAX_MATCH_SCORE = 400;
  /**
   * Prefix length for the first fetch; names shorter than 1000 characters are bound whole, so that
   * pass uses the full name as the LIKE pattern.
   */
  final static int _fuzzyLeadingCharMatch = 1000; // Fuzzy leading
///////////////
// variables:
///////////////
  // POI local variables.
  CountryProfile countryProfile = null;
  String  poiName = null;
  long    poiId = -1;             // POI ID.
  String  languageCode = null;
  String  feutureCode = null;     // not in use.
  String  houseNumber = null;
  String  streetName = null;
  String  settlementName = null;
  String  municipalityName = null;
  String  realSettlementName = null;
  String  regionName = null;
  String  postalCode = null;
  long    roadSegmentId = -1;
  String  side = null;           // Side of the road.
  double  longitude = 1000.0;
  double  latitude = 1000.0;
  double percent = 0;
  // Other not calculated variables
  String  countryCode = null;
  int     dca; // partition key of the POI's data
  /**
   * Sum of the name, postal code and street scores computed in fetchPoi; resolve sorts and filters
   * on it.
   */
  int     matchScore = 0;
  /**
   * Derived from matchVector by getMatchCode; takes one of the values 1, 2, 3, 4, 10 or 11.
   */
  int     matchCode = 0;
  // Match vector: one flag character per position, used to derive matchCode:
  //  3 'O' POI name matched exactly
  //  4 '#' house number matched
  //  5 'E' street prefix matched
  //  6 'N' street base name matched
  //  7 'U' street suffix matched
  //  8 'T' street type matched
  // 10 'B' always set
  // 15 'P' postal code matched
  StringBuffer matchVector = null;
  /**
   * Admin area whose query returned this POI; null when the query had no area filter.
   */
  AdminArea area = null;
  /**
   * Set only by the request constructor; setMatchCode reads it and addressParser from the POI
   * passed as gtwPoi, so that POI must come from the request constructor.
   */
  GeocoderAddress inputAddress = null;
  AddressParser addressParser = null;

/***************************************************************************
 ** POI constructor.
 ***************************************************************************/
  public POI(CountryProfile cf, GeocoderAddress gtwRequest, AddressParser ap) {
    // Name, street and postal code are copied from the request because fetchPoi binds and compares
    // these fields of the request POI against each fetched row.
    countryProfile = cf;
    streetName = gtwRequest.street;
    postalCode = gtwRequest.postalCode;
    poiName = gtwRequest.name;
    addressParser = ap;
    inputAddress = gtwRequest;
  }
/***************************************************************************
 ** POI constructor.
 ***************************************************************************/
  public POI(CountryProfile cf, String poiName) {
    // Used for rows fetched from the POI table; fetchPoi fills the remaining fields from the
    // result set.
    countryProfile = cf;
    this.poiName = poiName;
  }

/***************************************************************************
** Convert POI to geocoded address
***************************************************************************/
public GeocoderAddress toAddress(CountryProfile cf, GeocoderAddress address) {
  // Builds a new address and leaves the input untouched; id, country, match detail, match mode and
  // input vector come from the input, and location fields come from this POI.
  GeocoderAddress addr = new GeocoderAddress();
  addr.id = address.id;
  addr.name = poiName;
  addr.country = address.country;
  addr.luceneProcessed = address.luceneProcessed;
  log.finest("Before assignment address.language, address.order1, this.languageCode, cf.getPrimaryLangCode(), inputAddress.getAddressLanguage() in POI.toAddress method:{0}{1}{2}{3}{4}",
   new String[] {addr.language, addr.order1, languageCode, cf.getPrimaryLangCode(), address.getAddressLanguage()});
  // Language precedence: the POI's own non-blank code first; else, when the country has a primary
  // language, the input's non-blank language, falling back to the primary one; else the input's
  // language; else the POI's blank or null code. For example, a POI with no code, primary "en" and
  // input "fr" gives "fr".
  if(languageCode != null && languageCode.trim().length() != 0)
     addr.language = languageCode;
  else if(cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length() != 0) {       
         if(address.getAddressLanguage() != null && address.getAddressLanguage().trim().length() != 0) {
             addr.language = address.getAddressLanguage(); 
         }
         else {
            addr.language = cf.getPrimaryLangCode();
         }
  }
  else if(address.getAddressLanguage() != null && address.getAddressLanguage().trim().length() != 0) {
      addr.language = address.getAddressLanguage(); 
  }
  else 
     addr.language = languageCode;
  log.finest("After assignment address.language, address.order1, this.languageCode, cf.getPrimaryLangCode(), inputAddress.getAddressLanguage() in POI.toAddress method:{0}{1}{2}{3}{4}",
     new String[] {addr.language, addr.order1, languageCode, cf.getPrimaryLangCode(), address.getAddressLanguage()});     
  addr.dca = this.dca;
  addr.street = streetName;
  if (houseNumber != null) {
    addr.houseNumber = houseNumber;
  } else {
    addr.houseNumber = "";
  }
  addr.edgeId = roadSegmentId;
  double[] coordinates = new double[2];
  coordinates[0] = longitude;
  coordinates[1] = latitude;
  addr.coordinates = coordinates;
  addr.matchCode = matchCode;
  addr.matchVectorDetail = address.matchVectorDetail;
  addr.matchMode = address.matchMode;
  // The match vector built by setMatchCode is passed out in errorMessage.
  addr.errorMessage = matchVector;
  addr.postalCode = postalCode;
  addr.edgeId = roadSegmentId;
  addr.percent = percent;
  if(side != null && side.length() > 0)
    addr.side = side.charAt(0);
  // When the input and POI postal codes are equal, the input's add-on and full postal code are
  // kept; otherwise the full postal code is just the POI's postal code.
  if (Road.stringsAreEqual(address.postalCode, addr.postalCode)) {
    addr.postalAddonCode = address.postalAddonCode;
    addr.fullPostalCode = address.fullPostalCode;
  } else {
    addr.fullPostalCode = addr.postalCode;
  }
  addr.settlement = settlementName;
  // Municipality is copied only when the country both allows municipalities and treats settlements
  // as cities.
  if (countryProfile.municipalityIsAllowed() && countryProfile.treatSettlementAsCity()) {
    addr.municipality  = municipalityName;
  }

  // With sub-areas allowed, settlements treated as cities and a municipality name that
  // Road.stringsAreEqual does not equate with null, the settlement becomes the sub-area and the
  // municipality the built-up area. Otherwise the settlement is the built-up area.
  if (address.addressFormat.subAreaIsAllowed() && countryProfile.treatSettlementAsCity() && !Road.stringsAreEqual(municipalityName, null)){
     addr.subArea = settlementName;
     addr.builtUpArea = municipalityName;
     addr.order1 = regionName;
  } else {
     addr.builtUpArea = settlementName;
     addr.order1 = regionName;
  }

  addr.setInputVector(address.getInputVector());
  addr.srid = cf.getSridInt();
  log.finest("Printing address in POI.toAddress method:{0}", new String[] {addr.toString()});
  return addr;
}

/////////////////
// fetch method.
/////////////////
  public ArrayList resolve(GeocoderConfig mapdata,
                           ArrayList areas,
                           MatchMode matchMode,
                           int maxMatches) throws GeocoderException {
    // The first pass binds the whole name; only when it returns nothing is the query repeated with
    // the configured prefix length and a trailing wildcard.
    ArrayList poiArray = fetchPoi(mapdata, areas, matchMode, _fuzzyLeadingCharMatch);

    // Retry fetching POIs with fuzzy leading char match, if necessary.
    if(poiArray.size() < 1)
      poiArray = fetchPoi(mapdata, areas, matchMode, mapdata.fuzzyLeadingCharMatch);

    // Sort the array based on match score.
    Sorter sorter = new Sorter(poiArray);

    // No candidates from either pass gives an empty list.
    if(!sorter.hasNext())
      return new ArrayList(0);

    // The first POI the sorter returns is taken as the best, and its score sets the cutoff for the
    // rest.
    POI poi = (POI)sorter.getNext();
    int maxScore = poi.matchScore;
    ArrayList result = new ArrayList(4);
    result.add(poi);

    // The best POI counts toward maxMatches, so at most maxMatches POIs are returned, and only the
    // best when maxMatches is 1 or less.
    for(int i = 1; i < maxMatches; i++) {
      if(!sorter.hasNext())
        break;
      POI poi2 = (POI)sorter.getNext();
      // After a perfect best match only equally scored POIs are kept;
      // otherwise POIs within 50 points of the best score are kept.
      if(maxScore == MAX_MATCH_SCORE && poi2.matchScore < maxScore)
        break;
      // Example: with a best score of 350, a POI scoring 300 is kept and one scoring 299 ends the
      // loop.
      if(poi2.matchScore < maxScore - 50)
        break;

      result.add(poi2);
    }
    return result;
  }

  // Extract the POI with name "this.poiName"
  private ArrayList fetchPoi(GeocoderConfig mapdata,
                             ArrayList areas,
                             MatchMode matchMode,
                             int fuzzyLeadingCharMatch) throws GeocoderException {
    // The four queries differ only in the area filter: none, settlement_id, municipality_id or
    // region_id. Each execution returns fewer than 100 rows. Column positions must match the getX
    // indices below, with the partition key at 14 and percent at 15.
    String sql = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_NAME, " +
    "MUNICIPALITY_NAME,REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT, " +
    countryProfile.getPartitionKeyColumnName() + ", percent " +
    " from " +
    countryProfile.getPOITableName() + " where name like :1 and country_code_2 = :2 and rownum<100",
    // Queries with settlement, municipality, and region.
    sql2 = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_NAME, " +
    "MUNICIPALITY_NAME,REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT , " +
    countryProfile.getPartitionKeyColumnName() +
    ", percent " +
    " from " +
    countryProfile.getPOITableName() +
    " where name like :1 and country_code_2 = :2 and settlement_id = :3 and rownum<100",
    sql3 = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_NAME, " +
    "MUNICIPALITY_NAME,REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT , " +
    countryProfile.getPartitionKeyColumnName() +
    ", percent " +
    " from " +
    countryProfile.getPOITableName() +
    " where name like :1 and country_code_2 = :2 and municipality_id = :3 and rownum<100",
    sql4 = "select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_NAME, " +
    "MUNICIPALITY_NAME,REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT , " +
    countryProfile.getPartitionKeyColumnName() +
    ", percent " +          
    " from " +
    countryProfile.getPOITableName() +
    " where name like :1 and country_code_2 = :2 and region_id = :3 and rownum<100";
    PreparedStatement sta1 = null, sta2 = null, sta3 = null, sta4 = null, sta5 = null;
    ResultSet rset = null;
    Connection conn = null;
    GeocoderException geoException = null;

    ArrayList pois = new ArrayList();
    // poiHash drops rows whose POI id was already seen, across all areas; namePoiHash drops rows
    // repeating a name at the same coordinates.
    Hashtable poiHash = new Hashtable(50);
    Hashtable namePoiHash = new Hashtable(50);

    try {
      // The connection is released in finally only when the config reports connIsJ2EE.
      conn = countryProfile.getConfig().getConnection();

      // Runs once with no area filter when areas is null or empty, otherwise once per admin area;
      // statements are prepared lazily and reused for later areas of the same kind.
      for(int i = 0; areas == null || areas.size() == 0 ? i < 1 : i < areas.size(); i++) {
        AdminArea area = null;
        if(areas != null && areas.size() > 0) {
          area =   (AdminArea)areas.get(i);
          if (area.isSettlement()){
              log.finest("Printing sql2 for settlement in POI.fetchPoi method:{0} ith iteration:{1}",
                  new String[] {sql2, String.valueOf(i) });
            if (sta2 == null){
              sta2 = conn.prepareStatement(sql2);
            }
               sta5 = sta2;
          } else if (area.isMunicipality()) {
               log.finest("Printing sql3 for municipality in POI.fetchPoi method:{0} ith iteration:{1}",
                   new String[] {sql3, String.valueOf(i) });
              if (sta3 == null){
                 sta3 = conn.prepareStatement(sql3);
              }
                  sta5 = sta3;
          } else {
            log.finest("Printing sql4 for region in POI.fetchPoi method:{0} ith iteration:{1}",
                new String[] {sql4, String.valueOf(i) });
             if (sta4 == null){
                 sta4 = conn.prepareStatement(sql4);
            }
                  sta5 = sta4;
          }
        } else {
          log.finest("Printing sql1 in POI.fetchPoi method:{0} ith iteration:{1}",
              new String[] {sql, String.valueOf(i) });
          if (sta1 == null){
            sta1 = conn.prepareStatement(sql);            
          }
               sta5 = sta1;
        }
        // In exact name mode the full name is the pattern. Otherwise, names shorter than the
        // prefix length are bound whole and longer ones are cut to that length with a wildcard
        // added. For example, "Central Station" with length 3 becomes "Cen%".
        if (matchMode.matchPoiName == true) {
        	sta5.setString(1, poiName) ;
        	log.finest("Printing first bind var poiName #1 for sql query in POI.fetchPoi method:{0}",
        	    new String[] {poiName });
        }
        else {
        	if (poiName.length() < fuzzyLeadingCharMatch) {
        		sta5.setString(1, poiName);
        		log.finest("Printing first bind var poiName #2 for sql query in POI.fetchPoi method:{0}",
        		    new String[] {poiName });
        } else {
        	  sta5.setString(1, poiName.substring(0, fuzzyLeadingCharMatch) + "%");
            log.finest("Printing first bind var poiName.substring(0,fuzzyLeadingCharMatch)% #3 for sql query in POI.fetchPoi method:{0}{1}",
               new String[] {poiName.substring(0, fuzzyLeadingCharMatch),"%" }); 
           }
      }

      sta5.setString(2, countryProfile.getCountryCode2());
      log.finest("Printing second bind var countryProfile.getCountryCode2() for sql query in POI.fetchPoi method:{0}",
         new String[] {countryProfile.getCountryCode2()});
      // Only area queries have a third bind variable, the area's id.
      if(area != null) {
    	  sta5.setLong(3, area.getAreaId());
    	  log.finest("Printing third bind var area.getAreaId() for sql query in POI.fetchPoi method:{0}",
    	      new String[] {String.valueOf(area.getAreaId())});
      }

      rset = sta5.executeQuery();
      while(rset.next()) {
        // The POI takes the row's name, which is scored against the request POI's name.
        POI tmpPoi = new POI(countryProfile, rset.getString(2));
        // Fuzzy mode scores the name as twice Road.editDistance with its third argument true;
        // exact mode gives every row a fixed 200.
        if (matchMode.matchPoiName == false) {
          tmpPoi.matchScore =
             2 * Road.editDistance(tmpPoi.poiName,
                              poiName,
                              true);

        }
        else {
        	tmpPoi.matchScore = 200;
        }
        // A row scoring below twice fuzzyStrDist is dropped unless its name starts with the
        // requested name. For example, with fuzzyStrDist 40, a row scoring 70 survives only as a
        // prefix match.
        if(tmpPoi.matchScore < 2 * mapdata.fuzzyStrDist &&
           !tmpPoi.poiName.startsWith(poiName))
          continue; // no possible leading characters match

        tmpPoi.poiId = rset.getLong(1);
        // The id is recorded before the later name-and-location check, so a row dropped there
        // still blocks later rows with the same id.
        if (poiHash.get(tmpPoi.poiId) != null) {
           continue;
        }
        poiHash.put(tmpPoi.poiId, tmpPoi);
        log.finest("Before assignment in POI.fetchPoi method: tmpPoi.languageCode and rset.getString(3): {0}{1}",
          new String[] {tmpPoi.languageCode, rset.getString(3) });
        tmpPoi.languageCode = rset.getString(3);
        log.finest("After assignment in POI.fetchPoi method: tmpPoi.languageCode and rset.getString(3): {0}{1}",
          new String[] {tmpPoi.languageCode, rset.getString(3) });
        tmpPoi.houseNumber = rset.getString(4);
        tmpPoi.streetName = rset.getString(5);
        tmpPoi.settlementName = rset.getString(6);
        tmpPoi.municipalityName = rset.getString(7);
        tmpPoi.regionName = rset.getString(8);
        tmpPoi.postalCode = rset.getString(9);
        tmpPoi.roadSegmentId = rset.getLong(10);
        tmpPoi.side = rset.getString(11);
        tmpPoi.longitude = rset.getDouble(12);
        tmpPoi.latitude = rset.getDouble(13);

        // Skip POIs with the same name at the same location.
        if ((namePoiHash.get(tmpPoi.poiName + ":" +
        		             tmpPoi.longitude + "," +
        		             tmpPoi.latitude) != null)) {
            continue;
          }
            // The key joins name and coordinates, for example "Museum:13.4,52.5".
            namePoiHash.put(tmpPoi.poiName + ":" +
        		            tmpPoi.longitude + "," +
        		            tmpPoi.latitude, tmpPoi);
        tmpPoi.percent = rset.getDouble(15);
        tmpPoi.countryCode = countryProfile.getCountryCode2();
        // The partition key comes from the admin area when the query was filtered by one,
        // otherwise from column 14 of the row.
        if (area != null) {
          tmpPoi.dca = area.dca;
        } else {
          tmpPoi.dca = rset.getInt(14);
        }
        tmpPoi.area = area;
              // An equal postal code adds 100; otherwise Road.editDistance with false as its third
              // argument is added.
              if (Road.stringsAreEqual(postalCode, tmpPoi.postalCode)) {
                tmpPoi.matchScore += 100;
              } else {
                tmpPoi.matchScore += Road.editDistance(tmpPoi.postalCode,
                                                       postalCode,
                                                       false);
              }

              // The street is scored the same way as the postal code.
              if (Road.stringsAreEqual(streetName, tmpPoi.streetName)) {
                tmpPoi.matchScore += 100;
              } else {
                tmpPoi.matchScore += Road.editDistance(tmpPoi.streetName,
                                                       streetName,
                                                       false);
              }

              // Passes this, the request POI, so the row's fields are compared with the request
              // and its parsed input.
              tmpPoi.setMatchCode(mapdata,this);

              pois.add(tmpPoi);
      }
      // Closed after each area's query so the next iteration can reuse rset.
      if(rset != null) {
        try {
          rset.close();
          rset = null;
        } catch (Exception ex) {
            log.error(ex);
        }
      }

      // With null areas the single unfiltered pass returns here; an empty list ends the loop after
      // its one pass and returns below.
      if(areas == null)
          return pois;
    }
    }
    catch(SQLException ex) {
      // SQL, null-pointer and all other exceptions are all turned into a GeocoderException of
      // severity 60 carrying the message. It is thrown from finally after cleanup, so rows already
      // collected are not returned.
      geoException = new GeocoderException();
      geoException.subComponent = "POI.fetchPoi";
      geoException.severityLevel = 60;
      geoException.description = ex.getMessage();
    }
    catch(NullPointerException ex) {
      geoException = new GeocoderException();
      geoException.subComponent = "POI.fetchPoi";
      geoException.severityLevel = 60;
      geoException.description = ex.getMessage();
    }
    catch(Exception ex) {
        geoException = new GeocoderException();
      geoException.subComponent = "POI.fetchPoi";
      geoException.severityLevel = 60;
      geoException.description = ex.getMessage();
    }
    finally {
      if(rset != null) {
        try {
          rset.close();
          rset = null;
        } catch (Exception ex) {
            log.error(ex);
        }
      }

      // sta5 refers to whichever of sta1 to sta4 ran last, so this close reaches a statement that
      // is also closed below.
      if(sta5 != null) {
        try {
          sta5.close();
        } catch (Exception ex) {
            log.error(ex);
        }
      }

      if(sta1 != null) {
        try {
          sta1.close();
        } catch (Exception ex) {
            log.error(ex);
        }
      }

      if(sta2 != null) {
        try {
          sta2.close();
        } catch (Exception ex) {
            log.error(ex);
        }
      }

      if(sta3 != null) {
        try {
          sta3.close();
        } catch (Exception ex) {
            log.error(ex);
        }
      }

      if(sta4 != null) {
        try {
          sta4.close();
        } catch (Exception ex) {
            log.error(ex);
        }
      }
      rset = null;
      sta1 = null;
      sta2 = null;
      sta3 = null;
      sta4 = null;
      sta5 = null;
      if ((conn != null) && (countryProfile.getConfig().connIsJ2EE == true)) {
          try {
          countryProfile.getConfig().release (conn);
          conn = null;
        } catch (Exception ex) {
            log.error(ex);
        }
      }

      // Thrown only after the result set, statements and connection have been handled.
      if(geoException != null)
        throw geoException;
    }
    return pois;
  }

  /**
   * Builds the match vector for this fetched POI against the request POI gtwPoi, then derives
   * matchCode from it.
   */
  private void setMatchCode(GeocoderConfig mapdata, POI gtwPoi) {
    this.matchVector = new StringBuffer ("???????????281C??");
    // Position 10 is set for every POI, so getMatchCode never returns 11 on this path.
    matchVector.setCharAt(10,'B');
    // 'P' is set when the request postal code is "" by Road.stringsAreEqual or is a prefix of the
    // POI's. For example, request "100" and POI "10045" match.
    if ((Road.stringsAreEqual(gtwPoi.postalCode,"")) ||
        (this.postalCode != null && this.postalCode.startsWith(gtwPoi.postalCode))) {
      matchVector.setCharAt(15,'P');
    }
    GeocoderAddress input = gtwPoi.inputAddress;
    // 'O' requires the POI name to be exactly equal to the requested name; wildcard or fuzzy hits
    // do not get it.
    if (this.poiName.equals(gtwPoi.poiName)) {
      matchVector.setCharAt(3,'O');
    }
    // With an input street, the house number counts as matched when the input has none or both are
    // equal. The street flags come from an exact string match or from a component-by-component
    // comparison.
    if (!Road.stringsAreEqual(gtwPoi.inputAddress.street, null)) {
      if ((Road.stringsAreEqual(null,gtwPoi.inputAddress.houseNumber)) ||
          (Road.stringsAreEqual (this.houseNumber,gtwPoi.inputAddress.houseNumber))) {
        matchVector.setCharAt (4,'#');
      }
      if (gtwPoi.inputAddress.street.equals (this.streetName)) {
        matchVector.setCharAt (5,'E');
        matchVector.setCharAt (6,'N');
        matchVector.setCharAt (8,'T');
        matchVector.setCharAt (7,'U');
      }
      else {
        // Only the POI's street is parsed here, using the request POI's parser and this POI's
        // country code.
        GeocoderAddress parsed = new GeocoderAddress();
        parsed.street = this.streetName;
        parsed.country = this.countryCode;
        // Parse failures are ignored; the components are then compared as left on parsed.
        try {
        	gtwPoi.addressParser.parseStreet(parsed);
        }
        catch (Exception ex) {

        }
        // input holds the parsed input street, compared component by component with the POI's
        // parsed street.
        if (Road.stringsAreEqual (parsed.streetPrefix, input.streetPrefix)) {
          matchVector.setCharAt (5,'E');
        }
        if (Road.stringsAreEqual (parsed.baseName, input.baseName)) {
          matchVector.setCharAt (6,'N');
        }
        if (Road.stringsAreEqual (parsed.streetSuffix, input.streetSuffix)) {
          matchVector.setCharAt (7,'U');
        }
        if (Road.stringsAreEqual (parsed.streetType, input.streetType)) {
          matchVector.setCharAt (8,'T');
        }
      }
    }
    else {
      // Without an input street, house number and every street component count as matched, so the
      // street cannot lower the code.
      matchVector.setCharAt (4,'#');
      matchVector.setCharAt(5,'E');
      matchVector.setCharAt(6,'N');
      matchVector.setCharAt(8,'T');
      matchVector.setCharAt(7,'U');
    }

    this.matchCode = getMatchCode(gtwPoi);
  }

  /**
   * Works down a cascade where each level needs the one before: B gives 10, then P gives 4, then O
   * gives 1 with no input street. With an input street, N gives 3, '#' gives 2, and E, U and T
   * together give 1. For example, P, O, N and '#' without T gives 2.
   */
  private int getMatchCode(POI gtwPoi) {
    int returnCode = 11;

    if (matchVector.charAt (10) == 'B') {
      returnCode = 10;

      // If the postal code is also OK, then update the matchcode value
      if (matchVector.charAt(15) == 'P') {
        returnCode = 4;

        // In case the POI name is OK, then update the matchcode value
        if (matchVector.charAt(3)=='O') {
          if (Road.stringsAreEqual (gtwPoi.inputAddress.street, null)) {
            returnCode = 1;

          }
          else {
            // if the inputted POI has a street, we check on it.
            if (matchVector.charAt(6) =='N') {
              returnCode = 3;

              // In case the house number matched, then matchcode is 2
              if (matchVector.charAt(4)=='#') {
                returnCode = 2;

                // If street prefix, suffix and type also matched
                // then the match code is 1.
                if ((matchVector.charAt(5) =='E') &&
                    (matchVector.charAt(7) =='U') &&
                    (matchVector.charAt(8) =='T')
                   ) {
                  returnCode = 1;
                }
              }
            }

          }
        }
      }

    }

    return returnCode;
  }
}
