/*
 * Looks up region-level administrative areas whose names match a requested name, scores them, and
 * turns the chosen ones into GeocoderAddress results. A request object is built from the parsed
 * input address. resolve calls fetchRegionPoi, which first counts a text index on
 * ELOC_ADMIN_AREA_NAMES to choose between a LIKE query and a CONTAINS query, then builds one
 * candidate per row. Each candidate gets a position-weighted score, and setMatchCode compares it
 * against the request to give it a match vector and code. resolve keeps the leading candidates
 * within a score band, and toAddress copies a chosen candidate's fields into an output address.
 */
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

public class RegionPOI {
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.RegionPOI");
    /**
     * When the best score equals this value, resolve keeps only candidates with that same score,
     * up to maxResultNum. Otherwise a 50-point band below the best score applies.
     */
    static final int MAX_MATCH_SCORE = 300;
    CountryProfile countryProfile = null;
    String poiName = null;
    String countryName = null;
    long poiId = -1L;
    String languageCode = null;
    String feutureCode = null;
    String houseNumber = null;
    String streetName = null;
    String settlementName = null;
    String municipalityName = null;
    String realSettlementName = null;
    String regionName = null;
    String postalCode = null;
    long roadSegmentId = -1L;
    String side = null;
    /**
     * Both coordinates stay at 1000.0 unless a fetched row sets them; toAddress passes them on in
     * longitude, latitude order.
     */
    double longitude = 1000.0D;
    double latitude = 1000.0D;
    double percent = 0.0D;
    String countryCode = null;
    int dca = 0;
    /**
     * fetchRegionPoi sets this from the row's score column and the row's position; resolve
     * compares these values to pick results.
     */
    int matchScore = 0;
    int matchCode = 0;
    /**
     * setMatchCode fills one flag character per position, getMatchCode reads them back, and
     * toAddress hands this buffer to errorMessage.
     */
    StringBuffer matchVector = null;
    AdminArea area = null;
    /**
     * Only the request constructor sets inputAddress and addressParser. Candidates leave both
     * null, so setMatchCode reads them from the request object passed to it.
     */
    GeocoderAddress inputAddress = null;
    AddressParser addressParser = null;

    /**
     * Request constructor: the name searched for is taken from the address's order1 field, not
     * from its name field.
     */
    public RegionPOI(CountryProfile cf, GeocoderAddress address, AddressParser addressParser)
    {
        this.countryProfile = cf;
        this.countryName = address.country;
        this.poiName = address.order1;
        this.addressParser = addressParser;
        this.inputAddress = address;
    }

    /**
     * Candidate constructor, called once per fetched row; every other field is filled from the row
     * afterwards.
     */
    public RegionPOI(CountryProfile cf, String poiName)
    {
        this.countryProfile = cf;
        this.poiName = poiName;
    }

    /**
     * Builds a new address from this candidate's fields, plus the request address's id,
     * luceneProcessed flag, match mode, match detail and input vector; srid comes from cf.
     */
    public GeocoderAddress toAddress(CountryProfile cf, GeocoderAddress address)
    {

        GeocoderAddress geoAddr = new GeocoderAddress();
        geoAddr.id = address.id;
        geoAddr.name = this.poiName;
        geoAddr.country = countryCode;
        geoAddr.luceneProcessed = address.luceneProcessed;
        log.finest( "Before assignment in RegionPOI.toAddress method: address.language + address.order1 + this.languageCode + cf.getPrimaryLangCode() + inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}"
                  ,new String[]{geoAddr.language,geoAddr.order1,this.languageCode,cf.getPrimaryLangCode(),address.getAddressLanguage()});

        // Language precedence: the row's LANG_CODE if it is non-blank. Otherwise, if the profile
        // has a primary language, the address language is used, falling back to the primary
        // language. Otherwise the address language is used, falling back to this.languageCode,
        // which by then is itself null or blank. Example: blank LANG_CODE, primary code P and
        // blank address language give P.
        if(this.languageCode != null && this.languageCode.trim().length() != 0)
            geoAddr.language = this.languageCode;
        else
        if(cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length() != 0)
        {
            if(address.getAddressLanguage() != null && address.getAddressLanguage().trim().length() != 0)
                geoAddr.language = address.getAddressLanguage();
            else
               geoAddr.language = cf.getPrimaryLangCode();
        } else
        if(address.getAddressLanguage() != null && address.getAddressLanguage().trim().length() != 0)
            geoAddr.language = address.getAddressLanguage();
        else
            geoAddr.language = this.languageCode;

        log.finest( "After assignment in RegionPOI.toAddress method: address.language + address.order1 + this.languageCode + cf.getPrimaryLangCode() + inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}"
                  ,new String[]{geoAddr.language,geoAddr.order1,this.languageCode,cf.getPrimaryLangCode(),address.getAddressLanguage()});

        geoAddr.dca = dca;

        geoAddr.street = this.streetName;
        // A null house number becomes an empty string, so callers never read null here.
        if(houseNumber != null )
             geoAddr.houseNumber = houseNumber;
        else
             geoAddr.houseNumber = "";

        geoAddr.edgeId = this.roadSegmentId;
        // A new two-element array, longitude first.
        double[] coordinates = {
            this.longitude, this.latitude
        };
        geoAddr.coordinates = coordinates;
        geoAddr.matchCode = matchCode;
        geoAddr.matchVectorDetail = address.matchVectorDetail;
        geoAddr.matchMode = address.matchMode;
        // errorMessage receives the match vector that setMatchCode built for this candidate.
        geoAddr.errorMessage = matchVector;

        geoAddr.postalCode = this.postalCode;
        geoAddr.edgeId = this.roadSegmentId;
        geoAddr.percent = this.percent;

        // Only the first character of side is kept. A null or empty side leaves geoAddr.side
        // unassigned.
        if(this.side != null && this.side.length() > 0)
            geoAddr.side = this.side.charAt(0);

        // The postal code fills both postal fields, and the settlement name fills both settlement
        // and builtUpArea. Rows at admin level 2 or below arrive here with UNDEFINED as the
        // settlement.
        geoAddr.fullPostalCode = this.postalCode;
        geoAddr.settlement = this.settlementName;
        geoAddr.builtUpArea = this.settlementName;
        // order1 receives the REGION column, whereas AREA_NAME went to settlementName.
        geoAddr.order1 = this.regionName;

        geoAddr.setInputVector(address.getInputVector());
        geoAddr.srid = cf.getSridInt();
        log.finest("Printing address in RegionPOI.toAddress method:{0}",new String [] {geoAddr.toString()});
        return geoAddr;
    }


    /**
     * The first result is the first candidate the Sorter yields. Later candidates are added until
     * one falls outside the band; that candidate ends the loop, so nothing after it is added even
     * if it would qualify. An empty fetch gives an empty list, and fetch errors propagate as
     * GeocoderException.
     */
    public ArrayList resolve(GeocoderConfig gc, MatchMode matchMode, int maxResultNum)
            throws GeocoderException

    {
        ArrayList matchPoiList;

        Sorter sorter = null;

        try {
            matchPoiList = fetchRegionPoi(gc, matchMode);
        } catch (GeocoderException ge) {
            throw ge;
        }

        sorter = new Sorter(matchPoiList);
        if ((sorter.hasNext()) == false)
            return new ArrayList(0);

        // highest matchscore in the resultset
        RegionPOI sortedResult = (RegionPOI) sorter.getNext();

        int bestMatchScore = sortedResult.matchScore;

        // maximum  score intervals constraints                       
        ArrayList returnList = new ArrayList(4);
        // we've got already the first entry, insert it                            
        returnList.add(sortedResult);

        // fetch the rest of POIs from the set and insert depending of their score
        for (int i = 1; ((i < maxResultNum) && ((sorter.hasNext()) == true)); i++) {
            RegionPOI candidate = (RegionPOI) sorter.getNext();
            // With a best score of 300, only equal scores continue. Otherwise a candidate more
            // than 50 below the best score stops the loop. Example: best 1100 and next 1000 (below
            // 1050) returns one result; a next score of 1050 or 1060 is kept.
            if (((bestMatchScore == MAX_MATCH_SCORE) && (candidate.matchScore < bestMatchScore)) || (candidate.matchScore < bestMatchScore - 50)) {
                //if everything is 300, there can be as many results as the maxResultNum parameter allows.
                // in all other cases, set the interval for returned candidates
                break;
            }
            returnList.add(candidate);
        }
        // and return the resultSet
        return returnList;
    }


    /**
     * Runs two queries on connections taken from the profile's config: an index count that picks
     * the query form, then the area search. Each connection is released in its finally block only
     * when connIsJ2EE is set. Any failure becomes a GeocoderException with severity 60, thrown
     * after cleanup.
     */
    private ArrayList fetchRegionPoi(GeocoderConfig gc, MatchMode matchMode) throws GeocoderException {
        // Counts indexes with this name on the area names table in the current schema's index
        // view; the number of indexes found selects the query form below.
        String iqry1 = "select count(*) " + " from sys.user_indexes " + " where index_name = 'ELOC_A_AREA_N_TIDX'" + " and table_name = 'ELOC_ADMIN_AREA_NAMES' ";

        String qry1 = null;

        PreparedStatement pstmt0 = null;
        ResultSet rs = null;
        Connection conn = null;
        // Stays 0 if the count query returns no row.
        Integer idxExists = new Integer(0);
        GeocoderException ge = null;


        try {
            conn = countryProfile.getConfig().getConnection();
            pstmt0 = conn.prepareStatement(iqry1);
            rs = pstmt0.executeQuery();
            while (rs.next()) {
                idxExists = Integer.valueOf(rs.getInt(1));
            }
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                }
            }
        } catch (SQLException se) {
            ge = new GeocoderException();
            ge.subComponent = "CityPOI.fetchIndexInfo";
            ge.severityLevel = 60;
            ge.description = se.getMessage();
        } catch (NullPointerException ne) {
            ge = new GeocoderException();
            ge.subComponent = "CityPOI.fetchIndexInfo";
            ge.severityLevel = 60;
            ge.description = ne.getMessage();
        } catch (Exception e) {
            ge = new GeocoderException();
            ge.subComponent = "CityPOI.fetchIndexInfo";
            ge.severityLevel = 60;
            ge.description = e.getMessage();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                }
            }
            if (pstmt0 != null) {
                try {
                    pstmt0.close();
                } catch (Exception e) {
                    log.error(e);
                }
            }
            pstmt0 = null;
            if ((conn != null) && (countryProfile.getConfig().connIsJ2EE)) {
                try {
                    countryProfile.getConfig().release(conn);
                    conn = null;
                } catch (Exception e) {
                    log.error(e);
                }
            }

            // Throwing here, after cleanup, means the area search never runs when the count query
            // fails.
            if (ge != null)
                throw ge;
        }

        String searchName = poiName + "%";

        // with a text index present, search with a fuzzy CONTAINS query instead of LIKE
        if (idxExists.intValue() == 0 || idxExists.intValue() == 1) {
            // Used for a count of 0 or 1: a prefix LIKE on the area name or an exact region match,
            // limited to the profile's region level and two-letter country code, most populous
            // first, at most 10 rows. The constant 100 fills column 9 as a flat score.
            qry1 = "select  * " + " from ( select  distinct AREA_NAME, LANG_CODE, REGION, " + " CENTER_LONG, CENTER_LAT, " + " COUNTRY_CODE_2, ADMIN_LEVEL, POPULATION, 100 " + " from ELOC_ADMIN_AREA_NAMES " + " where (area_name like ? OR region = ?) and admin_level = ? and country_code_2 = ?" + " order by population desc) where rownum < 11";
        } else {
            // A DISCRETE score on the name and a FUZZY match, merged with OR, taking the higher
            // score. The braces make Oracle Text read the name as literal text; a closing brace in
            // the name is doubled, as the text query escapes it.
            searchName=" DEFINEMERGE (((DEFINESCORE ({" + poiName.replace("}", "}}") + "}, DISCRETE)), (FUZZY ({" + poiName.replace("}", "}}") + "},,,weight))), OR, MAX) ";
            // Used for any other count: an Oracle Text CONTAINS labelled 1, so SCORE(1) supplies
            // column 9. Rows are ordered by text score, then population, at most 10.
            qry1 = " select * from (  SELECT distinct    AREA_NAME, LANG_CODE,  REGION, CENTER_LONG, CENTER_LAT, " + " COUNTRY_CODE_2, ADMIN_LEVEL, POPULATION, SCORE(1)  FROM   ELOC_ADMIN_AREA_NAMES a  " + " WHERE  (CONTAINS (area_name,   ?, 1) > 0 OR region = ?)         " + " and admin_level = ? and country_code_2 = ? " + " ORDER  BY score(1)  desc,  population desc) where rownum < 11 ";
        }

        rs = null;
        PreparedStatement pstmt = null;

        ArrayList poiList = new ArrayList();
        try {
            conn = countryProfile.getConfig().getConnection();
            rs = null;
            log.finest("Printing sql1 in RegionPOI.fetchRegionPoi method:{0}", new String[]{qry1});
            pstmt = conn.prepareStatement(qry1);
            // A count of 1 reaches here with searchName still equal to poiName plus '%', so either
            // bind gives the LIKE pattern; only counts above 1 bind the DEFINEMERGE text query.
            if (idxExists.intValue() > 0) {
                pstmt.setString(1, searchName);
                log.finest("Printing first bind var queryString for sql query in RegionPOI.fetchRegionPoi method:{0}", new String[]{searchName});

            } else {
                pstmt.setString(1, poiName + "%");
                log.finest("Printing first bind var poiName% for sql query in RegionPOI.fetchRegionPoi method:>>" + poiName + "%<<");
            }
            // Parameter 2 is the exact name for the region = ? test, which both query forms share.
            pstmt.setString(2, poiName);
            pstmt.setInt(3, countryProfile.getRegionLevel());
            pstmt.setString(4, countryProfile.getCountryCode2());

            log.finest("Printing second bind var poiName for sql query in RegionPOI.fetchRegionPoi method:{0}", new String[]{poiName});
            log.finest("Printing third bind var countryProfile.getRegionLevel() for sql query in RegionPOI.fetchRegionPoi method:{0}", new String[]{String.valueOf(countryProfile.getRegionLevel())});
            log.finest("Printing fourth bind var countryProfile.getCountryCode2() for sql query in RegionPOI.fetchRegionPoi method:{0}", new String[]{countryProfile.getCountryCode2()});
            rs = pstmt.executeQuery();
            int count = 0;
            while (rs.next()) {
                // Each candidate carries the request's name, so setMatchCode's name test compares
                // the request name with itself.
                RegionPOI candidate = new RegionPOI(countryProfile, poiName);
                candidate.settlementName = rs.getString(1);
                log.finest("Before assignment in RegionPOI.fetchRegionPoi method: tmpRPoi.languageCode and rset.getString(2): {0}{1}", new String[]{candidate.languageCode, rs.getString(2)});
                candidate.languageCode = rs.getString(2);
                log.finest("After assignment in RegionPOI.fetchRegionPoi method: tmpRPoi.languageCode and rset.getString(2): {0}{1}", new String[]{candidate.languageCode, rs.getString(2)});
                candidate.regionName = rs.getString(3);
                candidate.longitude = rs.getDouble(4);
                candidate.latitude = rs.getDouble(5);
                candidate.countryCode = rs.getString(6);
                Integer regLevel = Integer.valueOf(rs.getInt(7));

                // Rows at admin level 2 or below get UNDEFINED as the settlement instead of
                // AREA_NAME.
                if (regLevel.intValue() <= 2) {
                    candidate.settlementName = "UNDEFINED";
                }

                // Weights column 9 by row position. count runs from 0 to 9 over at most 10 rows,
                // so a flat 100 gives 1100, 1000, down to 200. count advances for every row,
                // including rows the level check below drops.
                candidate.matchScore = rs.getInt(9) * (11 - count);
                count++;
                //procedurally derive a matchcode
                candidate.setMatchCode(gc, this);
                // Only rows whose level equals the profile's region level are kept; scoring and
                // match codes have already been computed for every row.
                if (countryProfile.getRegionLevel() == regLevel.intValue()) {
                    poiList.add(candidate);
                }
            }

            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                }
            }

        } catch (SQLException se) {
            // The returns in these handlers do not complete: the finally block finds ge set and
            // throws it, which replaces the pending return.
            ge = new GeocoderException();
            ge.subComponent = "CityPOI.fetchPoi";
            ge.severityLevel = 60;
            ge.description = se.getMessage();
            return poiList;
        } catch (NullPointerException ne) {
            ge = new GeocoderException();
            ge.subComponent = "CityPOI.fetchPoi";
            ge.severityLevel = 60;
            ge.description = ne.getMessage();
            return poiList;
        } catch (Exception e) {
            ge = new GeocoderException();
            ge.subComponent = "CityPOI.fetchPoi";
            ge.severityLevel = 60;
            ge.description = e.getMessage();
            return poiList;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception e) {
                    log.error(e);
                }
            }
            pstmt = null;
            if ((conn != null) && (countryProfile.getConfig().connIsJ2EE)) {
                try {
                    countryProfile.getConfig().release(conn);
                    conn = null;
                } catch (Exception e) {
                    log.error(e);
                }
            }

            if (ge != null)
                throw ge;
        }


        return poiList;
    }


    @SuppressWarnings("cast")
    private void setMatchCode(GeocoderConfig gc, RegionPOI inputRegPoi) {

        // Positions not set below keep the template's characters.
        matchVector = new StringBuffer("???????????281C??");

        matchVector.setCharAt(10, 'B'); //country match: rows are read for the request's country
        matchVector.setCharAt(14, '1');

        // The startsWith test runs only when Road.stringsAreEqual finds the request's postal code
        // unequal to the empty string.
        if ((Road.stringsAreEqual(inputRegPoi.postalCode, "")) ||
            (postalCode.startsWith(inputRegPoi.postalCode))) {
            matchVector.setCharAt(15, 'P');
        }
        GeocoderAddress inputAddress = inputRegPoi.inputAddress;
        if (poiName.equals(inputRegPoi.poiName)) {
            matchVector.setCharAt(3, 'O');
        }

        // With a request street, the house number flag is set if the request has no house number
        // or the numbers match, and the street flags come from exact equality or a parsed
        // comparison. With no request street, flags 4 to 8 are all set.
        if (!(Road.stringsAreEqual(inputRegPoi.inputAddress.street, null))) {
            if ((Road.stringsAreEqual(null, inputRegPoi.inputAddress.houseNumber)) ||
                (Road.stringsAreEqual(houseNumber, inputRegPoi.inputAddress.houseNumber))) {
                matchVector.setCharAt(4, '#');
            }
            if (inputRegPoi.inputAddress.street.equals(streetName)) {
                matchVector.setCharAt(5, 'E');
                matchVector.setCharAt(6, 'N');
                matchVector.setCharAt(8, 'T');
                matchVector.setCharAt(7, 'U');
            } else {
                //check for similarity
                GeocoderAddress candidateAddress = new GeocoderAddress();
                candidateAddress.street = streetName;
                candidateAddress.country = countryCode;
                try {
                    // Parser failures are ignored, and the comparisons below run on whatever parts
                    // the candidate address holds.
                    inputRegPoi.addressParser.parseStreet(candidateAddress);

                } catch (Exception e) {
                }
                // Each parsed part is compared on its own: prefix sets 5, base name sets 6, suffix
                // sets 7 and type sets 8.
                if (Road.stringsAreEqual(candidateAddress.streetPrefix, inputAddress.streetPrefix)) {
                    matchVector.setCharAt(5, 'E');
                }
                if (Road.stringsAreEqual(candidateAddress.baseName, inputAddress.baseName)) {
                    matchVector.setCharAt(6, 'N');
                }
                if (Road.stringsAreEqual(candidateAddress.streetSuffix, inputAddress.streetSuffix)) {
                    matchVector.setCharAt(7, 'U');
                }
                if (Road.stringsAreEqual(candidateAddress.streetType, inputAddress.streetType)) {
                    matchVector.setCharAt(8, 'T');
                }
            }
        } else {
            matchVector.setCharAt(4, '#');
            matchVector.setCharAt(5, 'E');
            matchVector.setCharAt(6, 'N');
            matchVector.setCharAt(8, 'T');
            matchVector.setCharAt(7, 'U');
        }

        // The code is derived from the finished vector, so every flag must be set before this
        // call.
        matchCode = getMatchCode(inputRegPoi);
        return;
    }


    /**
     * Walks the flags in a fixed order, and each step can lower the code only if the earlier flags
     * held. setMatchCode always writes B at position 10 before calling this method, so its call
     * never yields 12.
     */
    private int getMatchCode(RegionPOI inputRegPoi) {


        int code = 12;
        if (matchVector.charAt(10) == 'B') {
            code = 10;
            if (matchVector.charAt(15) == 'P') {
                code = 4;
                if (matchVector.charAt(3) == 'O') {
                    // When Road.stringsAreEqual treats the request's order1 as equal to null, code
                    // 1 is returned at once and the street flags are not checked.
                    if ((Road.stringsAreEqual(inputRegPoi.inputAddress.order1, null))) {
                        return 1;
                    }
                    if (matchVector.charAt(6) == 'N') {
                        code = 3;
                        if (matchVector.charAt(4) == '#') {
                            code = 2;
                            // Example: flags B, P, O, N and # with E missing give 2; adding E, U
                            // and T gives 1; B, P and O without N give 4.
                            if ((matchVector.charAt(5) == 'E') &&
                                (matchVector.charAt(7) == 'U') &&
                                (matchVector.charAt(8) == 'T')) {
                                code = 1;
                            }
                        }
                    }
                }
            }
        }

        return code;


    }

}
