/*
 * Geocodes addresses against a country's data. geocode normalises the country, takes an
 * AddressParser from the shared pool and the country's CountryProfile, strips keywords out of the
 * house number, then hands off to geocodeLoc. geocodeLoc tries country-centre, postal-code,
 * region, county and city-POI shortcuts in a fixed order. It then resolves postal codes and cities
 * into a candidate area list, matches an intersection, a POI name or a street inside those areas,
 * and falls back to city or postal-code results when nothing matches. The GeocoderAddress passed
 * in is shared mutable state: earlier steps rewrite its street, baseName, builtUpArea, region and
 * flags, and later steps read them, so the order of the steps matters. Area names in the requested
 * language are read with SQL from the profile's area table, and after matching geocode rewrites
 * municipality and region names, flags region mismatches, adds time zones and moves good
 * settlement matches to the front.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.NamingException;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.AddressTokenizer;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.parser.KeywordTable;
import oracle.spatial.geocoder.util.GCUtil;
import oracle.spatial.geocoder.util.Logger;

/**
 * GenericGeocoder - This class contains the core implementation of
 * the Geocoder interface for a generic geocoder.  
 */

public class GenericGeocoder implements Geocoder
{
    /**
     * Static, so every instance logs through one logger; almost all diagnostics below go to
     * finest, while batchGeocode writes its per-address timings at error level.
     */
    private static Logger log = Logger.getLogger(GenericGeocoder.class.getName()); 
        
    /** all supported country profiles  */
    private CountryProfileList countryProfiles = null;
    
    /** holds the defined config parameters  */
    public GeocoderConfig cfg = null;
    
    /** pool of AddressParser instances */
    AddressParserPool parserPool = null;
    
    /**
     * Passed together with the country code to parserPool.getParser in geocode, so the pool can
     * return a parser tied to this user; it is set once by the constructor and never changed here.
     */
    String dbUser = null;
        
    /**
     * Instantiates a new GenericGeocoder.
     * 
     * @param cfg      config parameters
     * @param pool     pool of AddressParser instances
     * @param profiles list of supported CountryProfile
     * @param dbUser   database user name
     *
     * @throws GeocoderException 
     */
    public GenericGeocoder(GeocoderConfig cfg, AddressParserPool pool,
    CountryProfileList profiles, String dbUser) 
    throws GeocoderException   {
        // No argument is checked here; a null pool, config or profile list only surfaces when
        // geocode, getConnection, closeConnection or getCountryList first dereferences it.
        this.parserPool = pool;
        this.cfg = cfg;
        this.countryProfiles = profiles;
        this.dbUser = dbUser;
    }
    
    /**
     * Returns geocoder configuration parameters.
     * 
     * @return geocoder configuration parameters.
     */
    @Override
    public GeocoderConfig getConfig() {
        return cfg;
    }
    
    /**
     * Returns a connection to database.
     * 
     * @throws SQLException     if connection could not be made to DB
     * @throws NamingException  if DB lookup failed in J2EE
     */
    public Connection getConnection() throws SQLException, NamingException {
        // Delegates to the GeocoderConfig given at construction; the per-lookup SQL in this class
        // instead asks the country profile's cf.getConfig() for its connection.
        return cfg.getConnection();
    }
    
    /**
     * Closes all connections of the connection manager.
     */
    public void closeConnection() {
        // Closes every connection the config's connection manager holds; the lookups in this class
        // hand a connection back themselves only when connIsJ2EE is set.
        cfg.connManager.closeAll();
    }
        
    /**
     * Geocodes the list of addresses and returns the result.
     *
     * @param addrs  list of addresses to be geocoded
     * @return list of ArrayList objects which contains the geocoded
     * coordinates of each address 
     *
     * @exception LBSException  if the GenericGeocoder can not
     *   perform the geocode.  
     */
    @Override
    public ArrayList batchGeocode(ArrayList addrs)
    throws LBSException {
        // A null list yields an empty result instead of an exception, so a caller can pass an
        // unchecked batch.
        if (addrs == null) {
            return new ArrayList();
        }
        
        // At most 501 addresses are geocoded per call. With 700 addresses the loop stops after
        // index 500, so results holds 501 lists and the other 199 addresses get no entry; the
        // returned list is shorter than addrs whenever this cap or the time limit below cuts the
        // loop short.
        int sizeBatch = 501;
        // Sized to the whole input, although fewer lists may be added when the loop stops early.
        ArrayList results = new ArrayList(addrs.size());
        long ttlTime = 0;
        long elapsed = 0;
        long batchStart = 0;
        
        // Shrinks the cap to the list size so the loop never reads past the end; an empty list
        // gives sizeBatch 0 and an empty result.
        if(addrs.size()<sizeBatch)
        {
          sizeBatch = addrs.size();
        }
        // batchStart times the whole batch, while stTime below times each single address; both use
        // wall-clock milliseconds.
        batchStart = System.currentTimeMillis();
        for(int i=0; i<sizeBatch; i++) {
            ArrayList ret = null;
            long stTime = System.currentTimeMillis();
            // Each element must be a GeocoderAddress or the cast throws ClassCastException; an
            // LBSException from geocode ends the whole call, and the lists gathered so far are not
            // returned.
            GeocoderAddress addr = (GeocoderAddress) addrs.get(i);
            ret = geocode(addr);
            // A null or empty match list becomes one GeocoderAddress with the input id and
            // matchCode 100. As a result, every processed address adds exactly one non-empty inner
            // list, in input order.
            if(ret == null) {
                ret = new ArrayList(1);
            }
            if(ret.size() == 0) {
                GeocoderAddress noMatch = new GeocoderAddress();
                // The no-match entry copies only the id; every other field keeps its
                // GeocoderAddress default.
                noMatch.id = addr.id;
                noMatch.matchCode = 100;
                ret.add(noMatch);
            } 
            results.add(ret);
            long edTime = System.currentTimeMillis();
            // ttlTime covers this one address only, while elapsed below is measured from
            // batchStart.
            ttlTime = edTime - stTime;
            log.error(" EXEC Time({0}) for {1}", new String[]{String.valueOf(ttlTime), String.valueOf(i)});
            // The limit is checked after the result is added, so the address that crosses it is
            // still returned. If address 37 pushes elapsed from 3900 to 4100 ms, results holds 38
            // lists and indexes 38 onward are skipped.
            elapsed = edTime - batchStart;
            // stop the batch once it has run longer than 4 seconds
            if(elapsed > 4000) { 
              log.error("LONG RunningV0: Time({0}) Aborting at {1}", new String[]{String.valueOf(elapsed), String.valueOf(i)});              
              break;
            }
        }
        return results;
    }    
    
    /**
     * Geocodes the given GeocoderAddress and returns the 
     * result.
     *
     * @param loc the GeocoderAddress to be geocoded
     * @return ArrayList which contains the geocoded
     * coordinates of the address identified by "loc"
     *
     * @exception LBSException  if the GenericGeocoder can not
     *   perform the geocode.
     */
    @Override
    public ArrayList geocode(GeocoderAddress loc) throws LBSException {
        // Read before anything in loc is changed; it later caps how many results receive a time
        // zone.
        int nMultiMatch = loc.nMultiMatch;
        ArrayList results = null;

        // check if address is empty

        if (loc.isEmpty()) {
            return new ArrayList(0);
        }
        
        // CountryNameTable maps whatever the caller supplied to its two-letter code; the result
        // may be null or blank, which the next step handles.
        loc.country = CountryNameTable.getCountryCode2(loc.country);
        
        // if country unknown, default to US

        if ( isNull( loc.country )) {
            // A country that is still blank after conversion is geocoded as US, so an unknown
            // country name never fails the request at this point.
            loc.country = "US";
        }
        
        // For country code CO every '#' in the base name is dropped before the name is matched.
        if( "CO".equalsIgnoreCase(loc.country) && loc.baseName != null ) {
            loc.baseName = loc.baseName.replace("#", "");
        }

        // The pool is asked for a parser by country code and database user; the null check for the
        // parser only comes after the JSON region step below.
        AddressParser parser = parserPool.getParser(loc.country, dbUser);
        AddressFormat format = null;
        
        // Only a GenericAddressParser exposes an AddressFormat; for any other parser type format
        // stays null and is passed on unchanged to geocodeLoc.
        if ( parser instanceof GenericAddressParser )  {
            format = ((GenericAddressParser) parser).getAddressFormat();
        }
        else  {
            format = null;
        }
        
        // Applies to JSON requests in US or CA whose region is given but is not two characters
        // long: setOrder1 replaces the region with the abbreviation the address format returns. A
        // region of "Ontario" (seven characters) is looked up, while a two-character region is
        // left as it is.
        if ("JSON".equalsIgnoreCase(loc.typeOfRequest) &&
            !isNull(loc.getRegion()) && loc.getRegion().length() != 2 &&
            !isNull(loc.country) && ("US".equalsIgnoreCase(loc.country) || "CA".equalsIgnoreCase(loc.country))) {
            loc.setOrder1(format.getRegionAbbr(loc.getRegion()));
        }
        
        // A missing parser is reported as a GeocoderException whose description names the country
        // code.
        if ( parser == null )  {
            GeocoderException ex = new GeocoderException();
            ex.description =
              "GenericGeocoder.geocode(): cannot find AddressParser for "
              + loc.country;
            throw ex;
        }
         
        // The profile supplies the area table, languages, admin levels and centre coordinates that
        // every later step uses; a country with no profile fails with a GeocoderException.
        CountryProfile cf = countryProfiles.getCountryProfile(loc.country);
        
        if (cf == null) {
            GeocoderException ex = new GeocoderException(); 
            ex.description = "GenericGeocoder.geocode(): No country";
            throw ex; 
        }
        
        // Runs before logging and matching, so both the debug output and geocodeLoc see the pruned
        // fullHouseNumber and the numeric houseNumber.
        pruneHNForLookaheadSearch(loc, format);

        // debug 1 prints a one-line summary, 2 the main parsed fields, and 3 or more every parsed
        // field; 0 or a negative value prints nothing.
        if ( cfg.debug == 1 ) {
            log.info("** {0} ; {1} ( {2} ) {3} ; {4} ;  {5} **", new String[]{loc.name, loc.street, loc.intersectStreet, loc.builtUpArea, loc.postalCode, loc.country} );
        }
        else if ( cfg.debug == 2 ) {
            log.info("** \n ** Parsed Address: \n PLACENAME: {0}\n fullHN: {1}\n StreetType: {2}\n BASENAME: {3}\n Street: {4}\n BuiltUpAREA: {5}\n PostalCode: {6}\n Region: {7}\n ******", new String[]{loc.name, loc.fullHouseNumber, loc.streetType, loc.baseName, loc.street, loc.builtUpArea, loc.postalCode, loc.order1});
        }
        else if ( cfg.debug >= 3 ) {
            log.info("** \n ** Parsed Address: \n PLACENAME: {0}\n fullHN: {1}\n HN: {2}\n StreetType: {3}\n BASENAME: {4}\n Street: {5}\n IntersectStreet: {6}\nSecUnit: {7}\n BuiltUpAREA: {8}\n PostalCode: {9}\n PostalAddonCode: {10}\n fullPostalCode: {11}\n Settlement: {12}\n Municipality: {13}\n Region: {14}\n Country: {15}\n ******", new String[]{loc.name, loc.fullHouseNumber, loc.houseNumber, loc.streetType, loc.baseName, loc.street, loc.intersectStreet, loc.secUnit, loc.builtUpArea, loc.postalCode, loc.postalAddonCode, loc.fullPostalCode, loc.settlement, loc.municipality, loc.order1, loc.country} );
        }
        
        // geocodeLoc does all the matching; the loop below only post-processes each returned
        // GeocoderAddress in place.
        results = geocodeLoc(loc, cf, parser, format);

        if ( results != null ) {
          // convert results
          for ( int i = 0; i < results.size(); i++ ) {
            GeocoderAddress address = (GeocoderAddress) results.get(i);
            
            // A municipality id of 0 or more marks a result tied to a municipality. For those
            // results the name is read again from the area table, so it appears in the requested
            // language rather than as whatever alias or language the match produced.
            if ( address.municipalityId > -1 ) {
                // replace the municipality name with its official name in the requested language
                String sql = "select area_name from " + cf.getAreaTableName() + " where area_id = ? and is_alias = 'F' and lang_code = ? and rownum < 2";
                PreparedStatement statement = null;
                ResultSet result = null;
                Connection conn = null;
                String name = null;
                try {
                    // Each such result opens, uses and closes its own connection and statement, so
                    // a list with many municipality results issues one query per result.
                    conn = cf.getConfig().getConnection();
                    log.finest("SQL statement for Bug 37096295 fix : {0} and the municipalityId: {1} and the requested lang_code: {2} " , new String[]{sql, Long.toString(address.municipalityId), loc.language});
                    statement = conn.prepareStatement(sql);
                    statement.setLong(1, address.municipalityId);
                    // A null or blank request language falls back to "ENG" for this lookup only;
                    // loc.language itself is left unchanged.
                    if (loc.language == null || loc.language.trim().length() == 0) {
                        statement.setString(2,"ENG");
                    } else {
                        statement.setString(2, loc.language);
                    }
                    result = statement.executeQuery();
                    // Only a non-blank name overwrites the municipality; when no row comes back,
                    // the name from matching stays.
                    while ( result.next() ) {
                        name = result.getString(1);
                        if ( name != null && name.trim().length() > 0 ) {
                            address.municipality = name;
                        }
                    }
                }
                catch ( SQLException sqle ) {
                  // Any failure is logged and swallowed, so the result keeps its original
                  // municipality and the loop moves on to the next result.
                  log.finest("Sql exception occured in GenericGeocoder.geocode method while accessing AREA Table: {0}", new String[]{sqle.getMessage()});
                  log.error(sqle);
                }
                catch ( Exception excp ) {
                  log.finest("Generic exception occured in GenericGeocoder.geocode method while accessing AREA Table: {0}", new String[]{excp.getMessage()});
                  log.error(excp);
                }
                finally {
                    // Each close sits in its own try, so a failure closing the result set does not
                    // skip closing the statement or handing back the connection.
                    try {
                        if ( result != null ) {
                            result.close();
                            result = null;
                        }
                    }
                    catch ( Exception excp ) {
                      log.finest("Generic exception occured in GenericGeocoder.geocode method during result cannot be closed while accessing AREA Table: {0}", new String[]{excp.getMessage()});
                      log.error(excp);
                    }
                    try {
                        if ( statement != null ) {
                            statement.close();
                            statement = null;
                        }
                    }
                    catch ( Exception excp ) {
                      log.finest("Generic exception occured in GenericGeocoder.geocode method during Prepared Statement cannot be closed while accessing AREA Table: {0}", new String[]{excp.getMessage()});
                      log.error(excp);
                    }
                    try {
                        // The connection is handed back to the config only when connIsJ2EE is set;
                        // otherwise this block leaves it alone.
                        if ( conn != null && cf.getConfig().connIsJ2EE  ) {
                            cf.getConfig().release(conn);
                            conn = null;
                        }
                    }
                    catch ( Exception excp ) {
                      log.finest("Generic exception occured in GenericGeocoder.geocode method during releasing DB connection while accessing AREA Table: {0}", new String[]{excp.getMessage()});
                      log.error(excp);
                    }
                } // finally block ends here
            }

            //check if user supplied region information exists, if so and we were able to find it in db then set region abbr.
            String regName = address.getRegion();
            log.finest("Printing addr ++++ and countryProfile.getPrimaryLangCode(),regname,addr.country and addr.getAddressLanguage() In GenericGeocoder.geocode method which will do an op like setRegionAbbr method in ReverseGeocoder: {0}{1}{2}{3}{4}", new String[]{cf.getPrimaryLangCode(),address.toString(),regName,address.country, address.getAddressLanguage()});
            // A non-blank result region gets the format's abbreviation, applied only when the
            // profile's primary language and the result's language are not both set and different.
            // With primary "ENG" and result language "FRE" the full name stays; with a blank
            // result language it is abbreviated.
            if(!isNull( regName ) && regName.trim().length()>0) {
                String abr = format.getRegionAbbr(regName);
                boolean reSetRegion = true;
                //Keep the full region name when the result language differs from the country primary language
                if(cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length()!=0 ) {
                    if(address.getAddressLanguage() != null && address.getAddressLanguage().trim().length() != 0 &&
                       ! (cf.getPrimaryLangCode().equalsIgnoreCase(address.getAddressLanguage())) ) {
                        reSetRegion = false;
                    }
                }                
                log.finest("In GenericGeocoder.geocode method: printing reSetRegion:{0} and abr!=null condition:{1}", new String[]{String.valueOf(reSetRegion), String.valueOf((abr != null) ? true : false)} );
                if(abr != null && reSetRegion) {
                       address.setRegion(abr);
                }
                //flag the region when it doesn't match the input region
                if(loc.order1Unknown || 
                   (!isNull(loc.order1) && 
                   !loc.order1.equals(regName) && 
                   !loc.order1.equals(abr)) ) {  
                    // The mismatch test uses case-sensitive equals against both the full region
                    // name and its abbreviation, and an order1Unknown request is flagged
                    // regardless. The flag rebuilds errorMessage as a new StringBuffer with
                    // position 13 set to '?', so the message must be at least 14 characters long
                    // or setCharAt throws.
                    StringBuffer errMess = new StringBuffer(address.errorMessage);
                    errMess.setCharAt(13, '?');
                    address.errorMessage = new StringBuffer(errMess);
                }

            }else if((loc.order1Unknown || (!isNull(loc.order1) && loc.order1.trim().length() > 0)) ) {
                // A result with no region is flagged at the same position when the request gave a
                // region or marked it unknown.
                StringBuffer errMess = new StringBuffer(address.errorMessage);
                errMess.setCharAt(13, '?');
                address.errorMessage = new StringBuffer(errMess);
            }
           log.finest("Printing addr ++++ ++++ and countryProfile.getPrimaryLangCode(),regName,addr.country and addr.getAddressLanguage() in GenericGeocoder.geocode method which will do an op like setRegionAbbr method in ReverseGeocoder: {0}{1}{2}{3}{4}", new String[]{cf.getPrimaryLangCode(),address.toString(),regName,address.country, address.getAddressLanguage()});
             
          }
        }

        // Time zones are added only when the request asks for them and the profile allows them.
        // They go to at most the first nMultiMatch results, and only to results that have
        // coordinates.
        if(results!=null && 
           loc.timeZoneIsRequired() &&
           cf.timeZoneAllowed() ) {
          // One TimeZone is built from the profile and applied to each qualifying result in turn.
          TimeZone tz = new TimeZone(cf);
          for(int i=0; i<nMultiMatch && i<results.size(); i++) {
            GeocoderAddress ga = (GeocoderAddress)results.get(i);
            if(ga.coordinates!=null)
            tz.setTimeZone(ga);
          }
        }
        // A stable split: matchCode 1 results with a settlement move to the front and the rest
        // follow, each group keeping its order. For [A(code 2), B(code 1, "Lyon"), C(code 1, no
        // settlement)] the output is [B, A, C].
        ArrayList nullSet = new ArrayList();
        ArrayList someSet = new ArrayList();
        for(int i = 0; i<results.size(); i++){
          GeocoderAddress ga = (GeocoderAddress)results.get(i);          
          //Prioritize good matches with a settlement name
          if(ga.matchCode == 1 && ga.settlement != null && ga.settlement.length()!=0){
            someSet.add(ga);
          }
          else{
            nullSet.add(ga);
          }
        }
        // The same list object is cleared and refilled, so the caller gets the instance geocodeLoc
        // built, now reordered.
        results.clear();
        for(int i=0; i<someSet.size(); i++) {
          results.add(someSet.get(i));
        }
        for(int i=0; i<nullSet.size(); i++) {
          results.add(nullSet.get(i));
        }
        return results;
    }
    
    /**
     * Geocodes a parsed address against the given country profile.
     * Does not check if country, AddressParser or CountryProfile is null.
     *
     * @param loc GeocoderAddress to be geocoded
     * @param cf CountryProfile of the requested country
     * @param parser AddressParser of the requested country
     * @param addressFormat AddressFormat of the requested country
     * @return ArrayList which contains the geocoded
     * coordinates of the address identified by "loc"
     *
     * @exception LBSException   if geocoding fails due to business/runtime
     *   exception
     */
    public ArrayList geocodeLoc(GeocoderAddress loc, CountryProfile cf,
    AddressParser parser, AddressFormat addressFormat)
    throws LBSException  {     
        ArrayList results = null;
        ArrayList postalCodes = null;
        boolean foundPostalCode = false;
        GeocoderAddress addr = null;
        
        log.finest("In GenericGeocoder.geocodeLoc method: loc lang (2):{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        // The format is attached to loc so resolvers that only receive loc can reach it; it can be
        // null when the parser was not a GenericAddressParser.
        loc.addressFormat = addressFormat;
        // A blank address language is replaced by the profile's primary language, so every later
        // lookup has a language to prefer.
        if(loc.getAddressLanguage() == null || loc.getAddressLanguage().trim().length() == 0 ) {
            loc.setAddressLanguage(cf.getPrimaryLangCode());
        }        
        log.finest("In GenericGeocoder.geocodeLoc method: after checking loc lang (2):{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});        
        //step 1. if the address has no area, name or postal code, return the country center
        if(isNull(loc.builtUpArea) &&
           isNull(loc.order1) &&
           isNull(loc.subArea) &&
           isNull(loc.name) &&
           isNull(loc.postalCode)) {
          // The answer is the country centre from the profile, with matchCode 0 and an empty error
          // message. A request holding only a street and a country also ends here, because the
          // street is not among the fields tested.
          addr = new GeocoderAddress(loc.country, cf.getLon(), cf.getLat(), loc.getAddressLanguage());
          addr.setId(loc.id);
          addr.setMatchCode(0);
          addr.setInputVector(addr.getInputVector());
          addr.setErrorMesesage("");
          addr.getMatchVector();
          results = new ArrayList();
          results.add(addr);
          return results;          
        }
        // Only when the config enables eLocation do JP, KR and CN requests with a postal code go
        // to the dedicated postal lookup, which returns without trying any other step.
        if(cfg.iseLocation()) {
         //step 2: separate method for JP, KR and CN postal codes
         log.finest("GenericGeocoder.geocodeLoc method {0}", new String[]{loc.country});
         if(!isNull(loc.country)&&!isNull(loc.postalCode) &&
            (loc.country.equalsIgnoreCase("JP")|| loc.country.equalsIgnoreCase("KR")|| loc.country.equalsIgnoreCase("CN"))) {
            return matchJPKRCNPcodes(cf, loc, parser);
         }
        }
        // With an alternate country name, a region and no city, the alternate region name becomes
        // the city, so the city POI step below can match it.
        if(isNull(loc.builtUpArea)&&
          !isNull(loc.order1)&&
          loc.altCountryName==true) {
           loc.setBuiltUpArea(loc.getaltRegionName());
        }
        //1. region only
        if(!loc.unformatted &&
           isNull(loc.subArea) &&
           isNull(loc.builtUpArea) &&
           isNull(loc.postalCode) &&
           isNull(loc.county) &&
           !isNull(loc.order1) &&
           !isNull(loc.country)&&
          loc.altCountryName==false) {
            // Reached only for formatted requests with a region and nothing else at or below city
            // level; the region POI result is the whole answer, even when it is empty.
            return matchRegionPOI(cf, loc, parser);
        }
        //2. county only
        if(!loc.unformatted &&
           isNull(loc.subArea) &&
           isNull(loc.builtUpArea) &&
           isNull(loc.postalCode) &&
           !isNull(loc.county) &&
           !isNull(loc.order1) &&
           !isNull(loc.country)&&
          loc.altCountryName==false) {
            // Like the region case but with a county given; the county POI result is the whole
            // answer.
            return matchCountyPOI(cf, loc, parser);
        }
        //3. country and region only
        if(isNull(loc.subArea) &&
           isNull(loc.builtUpArea) &&
           !isNull(loc.order1)&&
          loc.altCountryName==false) {
          // A region with no city reaches this point only for unformatted requests or those with a
          // postal code or county, because the cases above already returned. The region is saved
          // as altOrder1, the alternate region name becomes the city, and the region is cleared so
          // later steps treat it as a city. Step 6 restores altOrder1 when no city matches.
          loc.setaltOrder1(loc.getOrder1());
          loc.setBuiltUpArea(loc.getaltRegionName());
          loc.setRegion(null);
        }        
        //4. city poi
        ArrayList cpois = null;
        // With no country, street or name, or with an alternate country name, the city POI match
        // is the final answer and nothing after this point runs.
        if((isNull(loc.country) && isNull(loc.street) && isNull(loc.name))||loc.getaltCountryName()) {
            ArrayList alts = this.matchCityPOI(cf, cpois, loc, parser);
            if(cpois!=null && cpois.size() > 0) {
                log.finest("GenericGeocoder.geocodeLoc method is about to call cities2Addresses method in #4th location in GenericGeocoder.geocodeLoc method.");
              alts = cities2Addresses(cpois, loc, cf);
            }
            return alts;
        }

        //step 5. resolve zipcode
        if(!isNull(loc.postalCode)) {
            // The settlement is filled in first so resolveZipcode can narrow the postal code with
            // it.
            if(loc.settlement==null) {
                loc.settlement = loc.getSettlement();
            }
            log.finest("Calling GenericGeocoder.resolveZipcode from GenericGeocoder.geocodeLoc method");
            // postalCodes holds PostalCode objects and is read by most of the later steps.
            postalCodes = resolveZipcode(loc, cf, addressFormat);
            foundPostalCode = true;
        }
        ArrayList fullRegions = null;
        // A region flagged unknown is resolved against the data. If it exists, the flag is cleared
        // and the regions are kept for step 6; otherwise order1 is dropped so later steps ignore
        // the region.
        if(!isNull(loc.order1) && loc.order1Unknown ) {
            fullRegions = resolveRegion(cf, loc);
            if(fullRegions!=null && fullRegions.size()>0) { loc.order1Unknown = false; }
            else { loc.order1 = null; }
        }

        //step 5. no city supplied but a postal code, so use pcodes to determine city        
        if(isNull(loc.subArea) && 
           isNull(loc.builtUpArea)&&
           !isNull(loc.postalCode)) {   
            // With no city but a postal code, the postal codes themselves become the candidate
            // cities. If none resolved and there is no name or region, nothing can be matched and
            // an empty list is returned.
            if((postalCodes==null || postalCodes.size()==0) && isNull(loc.name)&&isNull(loc.order1)) {
                return new ArrayList();
            }
            // The replaceBBox argument is always false here, since this branch requires both
            // subArea and builtUpArea to be blank.
            cpois = postalCodes2Cities(postalCodes, !isNull(loc.subArea)||!isNull(loc.builtUpArea));
        }
        ArrayList completeCityList = null;
        AdminArea validPCode = null;
        //step 6. resolve city if available
        if((!isNull(loc.order1)||!isNull(loc.builtUpArea)||!isNull(loc.subArea))&&cpois==null) {
            // Runs when a region or city was given and the step above built no candidates.
            // validPCode is the first postal code whose region and city names agree with the
            // request, converted to an area.
            validPCode = findPostalCodeByCity(postalCodes, loc, cf);
            // removeInvalidCities returns null for an empty result, which the merge helpers treat
            // as an absent list.
            completeCityList = removeInvalidCities( resolveCity(cf, loc, addressFormat) );    
            ArrayList mergedList;
            // The branch depends on whether any postal code agreed with the requested city.
            if(validPCode != null) {              
                ArrayList tempP = new ArrayList(1);
                tempP.add(validPCode);
                // With no street or base name, the agreeing postal area comes first and the
                // resolved cities follow, skipping any city with the same area id and dca.
                if(Road.stringsAreEqual(loc.street, null) &&
                   Road.stringsAreEqual(loc.baseName, null)) {
                    mergedList = addCitiesIntoList(tempP, completeCityList);
                }else{
                    // In RELAX_BASE_NAME and EXACT modes, cities are limited to at most four
                    // profile languages: the primary language plus any non-empty codes 2 to 4.
                    if ("RELAX_BASE_NAME".equalsIgnoreCase(loc.matchMode.matchModeStr) || "EXACT".equalsIgnoreCase(loc.matchMode.matchModeStr)) {
                        ArrayList<String> langCodes = new ArrayList<String>();
                        langCodes.add(cf.getPrimaryLangCode());
                        if (cf.getLangCode2() != null && !cf.getLangCode2().equals("")) {
                            langCodes.add(cf.getLangCode2());
                        }
                        if (cf.getLangCode3() != null && !cf.getLangCode3().equals("")) {
                            langCodes.add(cf.getLangCode3());
                        }
                        if (cf.getLangCode4() != null && !cf.getLangCode4().equals("")) {
                            langCodes.add(cf.getLangCode4());
                        }
                        completeCityList = filterCitiesByMultiLangCodes(completeCityList, langCodes, cf.getCountryCode2());
                    }
                    // Postal codes that match a city by id and dca update that city; the others
                    // are appended as extra areas.
                    mergedList = addPostalCodesIntoList(completeCityList, postalCodes, !isNull(loc.builtUpArea)||!isNull(loc.subArea), loc);            
                }                
            }else {
                boolean use2ndLevel = !isNull(loc.builtUpArea)||!isNull(loc.subArea);
                // When the city was copied from the region, postal codes lying in that region are
                // marked so they are not treated as postal-code areas.
                if ( loc.builtUpCopiedFromRegion && postalCodes != null ) {
                  checkPostalCodesByRegion(postalCodes, loc.getRegion());
                }
                if ("RELAX_BASE_NAME".equalsIgnoreCase(loc.matchMode.matchModeStr) || "EXACT".equalsIgnoreCase(loc.matchMode.matchModeStr)) {
                    ArrayList<String> langCodes = new ArrayList<String>();
                    langCodes.add(cf.getPrimaryLangCode());
                    if (cf.getLangCode2() != null && !cf.getLangCode2().equals("")) {
                        langCodes.add(cf.getLangCode2());
                    }
                    if (cf.getLangCode3() != null && !cf.getLangCode3().equals("")) {
                        langCodes.add(cf.getLangCode3());
                    }
                    if (cf.getLangCode4() != null && !cf.getLangCode4().equals("")) {
                        langCodes.add(cf.getLangCode4());
                    }
                    completeCityList = filterCitiesByMultiLangCodes(completeCityList, langCodes, cf.getCountryCode2());
                }
                // use2ndLevel is true when a city or subarea was given, and it is passed on as
                // replaceBBox when postal codes become areas.
                mergedList = addPostalCodesIntoList(completeCityList, postalCodes, use2ndLevel, loc);
            }            
            // If the merge produced nothing but a postal code was given, the postal codes alone
            // become the candidates, under the same empty-result rule as step 5.
            if((mergedList==null || mergedList.size()==0) && !isNull(loc.postalCode)) {                
                //same as step 5 above (pcode part)
                if((postalCodes==null || postalCodes.size()==0) && isNull(loc.name)&&isNull(loc.order1)) {
                    return new ArrayList();
                }
                mergedList = postalCodes2Cities(postalCodes, !isNull(loc.builtUpArea)||!isNull(loc.subArea));
            }
            // Areas with no centre are filtered out again, because postal-code areas may have been
            // merged in.
            cpois = removeInvalidCities( mergedList );
            // With no candidate city and no POI name the answer is region-level. The altOrder1
            // saved in step 3 is put back as the region, and regions already resolved for an
            // unknown region are reused instead of being queried again; without a region the
            // result is empty.
            if ((cpois == null || cpois.size() == 0) && 
                isNull(loc.name)) { 
                if(!isNull(loc.getaltOrder1())){
                    loc.setRegion(loc.getaltOrder1());
                }
                if(!isNull(loc.order1)) {
                    ArrayList regions = null;
                    if (fullRegions != null)
                        regions = fullRegions;
                    else
                        regions = resolveRegion(cf, loc);//get the region(s) matching
                    log.finest("GenericGeocoder.geocodeLoc method is about to call cities2Addresses method with loc lang:{0} {1} in GenericGeocoder.geocodeLoc method.", new String[]{loc.getAddressLanguage(), loc.language});
                    regions = cities2Addresses(regions, loc, cf);
                    log.finest("GenericGeocoder.geocodeLoc method already called and returned from cities2Addresses method with loc lang:{0} {1} in GenericGeocoder.geocodeLoc method.", new String[]{loc.getAddressLanguage(), loc.language});
                    return regions;
                } else return new ArrayList();
            }else if(loc.isUnformatted() && !isNull(loc.subArea) && !loc.foundSubArea && isNull(loc.street)){      
                // For an unformatted request whose subarea was not found as a settlement and that
                // has no street, the subarea is tried as the street and base name in the steps
                // below.
                loc.street = loc.subArea;
                loc.baseName = loc.subArea;
            }
        }
        
        // Keeps one postal code per dca, area id and language, with the first occurrence winning;
        // null stays null.
        postalCodes = removeDuplicatePostaCodes(postalCodes);
        
        //no city and no POI name: nothing to match
        if (isNull(loc.name) && (cpois == null || cpois.size() == 0)) {
            // Without a POI name every matcher below needs candidate areas, so an empty candidate
            // list ends the method here.
            return new ArrayList();
        }

        //step 7. if it has intersection street info, match intersection
        if (loc.intersectStreet!=null && !loc.intersectStreet.equals("")) {
            // An intersection street takes priority over both a POI name and a street.
            results = matchIntersection(cf, parser, cpois, loc);
        }
        //step 8. if there's name in the address, match by POI. if poi can't be matched, then
        //match by street
        else if ( !isNull(loc.name)) {
            // The POI name is tried first. Without a street, an unformatted request whose POI
            // match is empty tries the name as a street base name. With a street, street matches
            // are added unless the POI result already holds a good match.
            results = matchPOI(cf, cpois, loc, parser);
            
            if(isNull(loc.street) && isNull(loc.baseName)) {
             if((results.size()== 0) && (loc.isUnformatted()) && (cpois!=null) && (cpois.size()>0)) {
                loc.baseName = loc.name;
                // loc.baseName is overwritten with the POI name, so the street matcher searches
                // for a street of that name.
                results = matchStreetAddress(cf, cpois, loc, postalCodes);
             }
            }else { 
             if (!hasGoodPOIMatch(results)){
                ArrayList temp = matchStreetAddress(cf, cpois, loc, postalCodes);
                // Street results are appended to the POI results, skipping any whose edgeId a POI
                // result already has.
                results = addStreetResultToPOIResult(results, temp);      
             }
            }
        }
        //step 9. no poi name, so try matching to street      
        else if ( !isNull(loc.street) || !isNull(loc.baseName)) {
            // When the street match is empty, an unformatted request tries the unfound subarea as
            // the street before the fallbacks below.
            results = matchStreetAddress(cf, cpois, loc, postalCodes);

            if(results.size() == 0) {
                if((loc.isUnformatted()) && !isNull(loc.subArea) &&!loc.foundSubArea ) {
                    loc.street = loc.subArea;
                    loc.baseName = loc.subArea;
                    results = matchStreetAddress(cf, cpois, loc, postalCodes);
                }
                if(results.size() == 0) {
                    if(!isNull(loc.name)) {
                        results = matchPOI(cf, cpois, loc, parser);
                    }
                    else if((loc.isUnformatted()) && !isNull(loc.subArea) &&!loc.foundSubArea ) {
                        loc.street = loc.subArea;
                        loc.baseName = loc.subArea;
                        results = matchStreetAddress(cf, cpois, loc, postalCodes);
                    }
                }
            }

            // If there is still nothing, the result is the agreeing postal area, else the resolved
            // cities, else the postal codes. This branch returns directly and so skips the final
            // fallback below.
            if(results.size()==0) { 
                if(validPCode != null) {
                    results = new ArrayList(1);
                    // validPCode becomes a single address built for this request.
                    results.add(validPCode.toAddress(cf, loc));
                } else if(completeCityList!=null&&completeCityList.size() > 0) {
                  log.finest("GenericGeocoder.geocodeLoc method is about to call cities2Addresses method in another location in GenericGeocoder.geocodeLoc method.");
                  results = cities2Addresses(completeCityList, loc, cf);
                } else {
                   log.finest("GenericGeocoder.geocodeLoc method is about to call postalCodes2Addresses method in the #first location in GenericGeocoder.geocodeLoc method.");
                  results = postalCodes2Addresses(postalCodes, loc, cf);
                }
            }
            return results;
        }
        //step 10. city only
        else if ( !isNull(loc.builtUpArea) &&
                  (!cf.regionIsRequired() || (cf.regionIsRequired() && !isNull(loc.order1))) ) {
            // A city-only request is accepted when the profile does not require a region or a
            // region was given; candidate areas are preferred over raw postal codes.
            if(cpois!=null && cpois.size() > 0) {
                log.finest("GenericGeocoder.geocodeLoc method is about to call cities2Addresses method in the #third location in GenericGeocoder.geocodeLoc method.");
                results = cities2Addresses(cpois, loc, cf);
            } else {
                log.finest("GenericGeocoder.geocodeLoc method is about to call postalCodes2Addresses method in the #second location in GenericGeocoder.geocodeLoc method.");
                results = postalCodes2Addresses(postalCodes, loc, cf);
            }
        }

        //try matching to city only if results null
        if (results == null || results.size() == 0) {
           // Last resort whenever matching produced nothing: the candidate areas, then the
           // resolved cities, then the postal codes.
           if(cpois!=null&&cpois.size() > 0) {
            log.finest("GenericGeocoder.geocodeLoc method is about to call cities2Addresses method in #5th location in GenericGeocoder.geocodeLoc method.");
           results = cities2Addresses(cpois, loc, cf);
           }else if(completeCityList!=null&&completeCityList.size()>0) {
            log.finest("GenericGeocoder.geocodeLoc method is about to call cities2Addresses method in #6th location in GenericGeocoder.geocodeLoc method.");
            results = cities2Addresses(completeCityList, loc, cf);
           }else {
            log.finest("GenericGeocoder.geocodeLoc method is about to call postalCodes2Addresses method in the #third location in GenericGeocoder.geocodeLoc method.");
            results = postalCodes2Addresses(postalCodes, loc, cf);
           }
        }

      return results;
    }

    /**
     * Merges two area lists: vpList entries come first, then each city whose area id and dca are
     * not yet present. If either list is null the other list itself is returned. With vpList
     * [A(1,5)] and cities [B(2,5), A'(1,5), B'(2,5)] the result is [A, B].
     */
    private ArrayList addCitiesIntoList(ArrayList vpList, ArrayList cityList) {
        if(vpList==null) return cityList;
        if(cityList==null) return vpList;
        ArrayList retList = new ArrayList(vpList.size()+cityList.size());
        retList.addAll(vpList);
        for(int i=0; i<cityList.size(); i++) {
            int j=0;
            // retList grows as cities are added, so repeated entries inside cityList are also
            // caught.
            while(j<retList.size() ) {
              if(     ((AdminArea)cityList.get(i)).getAreaId()==((AdminArea)retList.get(j)).getAreaId() &&
                      ((AdminArea)cityList.get(i)).getDca()==((AdminArea)retList.get(j)).getDca()  )
              {
                break;
              }
                j++;
            }
            // j reaches the end only when no entry matched, so the city is new.
            if(j>=retList.size())
                retList.add(cityList.get(i));
        }
        return retList;
    }

    /**
     * Marks each postal code whose region name equals regionName, ignoring case, with
     * doNotSetIsPostalCodeArea. regionName must be non-null, and nothing is removed from the list.
     */
    private void checkPostalCodesByRegion(ArrayList list, String regionName) {
      for ( int i = 0; i < list.size(); i++ ) {
        PostalCode pcode = (PostalCode)list.get(i);
        if ( regionName.equalsIgnoreCase(pcode.regionName) ) {
          pcode.doNotSetIsPostalCodeArea = true;
        }
      }
    }
    
    /**
     * Merges postal codes into a city list. A null city list returns the postal codes as areas,
     * and a null postal list returns the city list itself. Cities are copied first and n stays at
     * the city count, so postal codes are compared only with cities, never with one another.
     */
    private ArrayList addPostalCodesIntoList(ArrayList cityList, ArrayList pcodeList, boolean replaceBBox, GeocoderAddress loc) {
        if(cityList==null) return postalCodes2Cities(pcodeList, replaceBBox);
        if(pcodeList==null) return cityList;
        ArrayList retList = new ArrayList(cityList.size()+pcodeList.size());
        retList.addAll(cityList);
        int n = retList.size();
        for(int i=0; i<pcodeList.size(); i++) {
            PostalCode pc = (PostalCode)pcodeList.get(i);
            // replaceBBox decides whether the area takes the postal code's bounding box.
            AdminArea ai = pc.toArea(replaceBBox);
            int j=0;
            boolean bAddNew = true;
            while(j<n) {
              AdminArea ai2 = (AdminArea)retList.get(j);
              // When area id and dca are the same, the city takes the postal code, centre and road
              // segment id of the postal area, and no new entry is added.
              if( ai.getAreaId()==ai2.getAreaId() &&
                  ai.getDca()==ai2.getDca() ) {
                ai2.postalCode = ai.postalCode;
                ai2.centerLatitude = ai.centerLatitude;
                ai2.centerLongitude = ai.centerLongitude;
                ai2.roadSegmentId = ai.roadSegmentId;
                bAddNew = false;
                break;
              }
              else if(ai2.isMunicipality()&&ai.isSettlement()&&
                      ai2.getAreaId()==pc.municipalityId&&ai2.getDca()==pc.dca) {
                // A municipality that contains the postal code's settlement absorbs it without a
                // new entry. In RELAX_BASE_NAME or EXACT mode, when both carry a postal code and
                // they differ, the postal code and centre are copied onto it and onto every later
                // matching municipality within the city range. The inner loop reuses j, and the
                // break then leaves the scan.
                if(("RELAX_BASE_NAME".equalsIgnoreCase(loc.matchMode.matchModeStr) || "EXACT".equalsIgnoreCase(loc.matchMode.matchModeStr)) &&
                   !isNull(loc.postalCode) && !isNull(ai2.postalCode) && !isNull(ai.postalCode)) {
                  if(!ai2.postalCode.equalsIgnoreCase(ai.postalCode)) {
                    ai2.postalCode = ai.postalCode;
                    ai2.centerLatitude = ai.centerLatitude;
                    ai2.centerLongitude = ai.centerLongitude;
                    for(j=j+1; j<n; j++) {
                      AdminArea ai3 = (AdminArea)retList.get(j);
                      if(ai3.isMunicipality()&&ai.isSettlement()&&
                                ai3.getAreaId()==pc.municipalityId&&ai3.getDca()==pc.dca) {
                        ai3.postalCode = ai.postalCode;
                        ai3.centerLatitude = ai.centerLatitude;
                        ai3.centerLongitude = ai.centerLongitude;
                      }
                    }
                  }
                }
                bAddNew = false;
                break;
              }
              j++;
            }

            if(bAddNew) {
                retList.add(ai);
            }
        }
        return retList;
    }

    /**
     * Returns the first postal code in list order that lies in the requested region, or in any
     * region when none is given, and names the requested city. It is returned as an area without
     * replacing its bounding box; the result is null when plist is null or nothing agrees.
     */
    private AdminArea findPostalCodeByCity(ArrayList plist, GeocoderAddress loc, CountryProfile cf) {
      if(plist==null) return null;
      for(int i=0; i<plist.size(); i++) {
        PostalCode pc = (PostalCode)plist.get(i);
        if(Road.stringsAreEqual(loc.order1, null)||Road.stringsAreEqual(pc.regionName, loc.order1)) {
          // With a subarea, a postal code matching both municipality and settlement is taken, and
          // so is one matching the settlement alone.
          if(loc.subArea!=null&&loc.subArea.length()!=0) {
            if(Road.stringsAreEqual(pc.municipalityName, loc.builtUpArea)&&
               Road.stringsAreEqual(pc.settlementName, loc.subArea))
            return pc.toArea(false);
          
            if(Road.stringsAreEqual(pc.settlementName, loc.subArea))
            return pc.toArea(false);
          }
          else {
            // Without a subarea, the city name must equal the settlement, or the municipality when
            // the postal code has no settlement.
            if(Road.stringsAreEqual(pc.settlementName, loc.builtUpArea)||
               (pc.settlementName==null&&Road.stringsAreEqual(pc.municipalityName, loc.builtUpArea) )
               )
              return pc.toArea(false);            
          }
        }
      }
      return null;
    }
    
    /**
     * Matches an address by postal code only. If the postal code
     * can't be resolved, the given cities are returned as addresses.
     * 
     * @param cf  the CountryProfile
     * @param loc the GeocoderAddress
     * @param refCities the previously resolved cities
     * @param addressFormat the AddressFormat of the postal code
     * @return ArrayList the set of matching GeocoderAddress
     */
    public ArrayList matchZipCode(CountryProfile cf, GeocoderAddress loc,
    ArrayList refCities, 
    AddressFormat addressFormat) throws GeocoderException {
        // Resolves the postal code in the profile's primary language. Resolved codes become
        // addresses; otherwise refCities are converted instead.
        ArrayList pcodes = null;
        PostalCode postalCode = new PostalCode(cf, loc.postalCode, 
            loc.postalAddonCode, cf.getPrimaryLangCode());

        pcodes = postalCode.resolve(addressFormat);

        if ( (pcodes != null) && (pcodes.size() > 0) ) {
          return postalCodes2Addresses(pcodes, loc, cf);
        }
        
        log.finest("GenericGeocoder.geocodeLoc method is about to call cities2Addresses method in #7th location in GenericGeocoder.matchZipCode method.");
        return cities2Addresses(refCities, loc, cf);
    }
    
    /**
     * Moves every postal code whose municipality or settlement id matches an area in addrs out of
     * plist, which is changed in place, and returns the moved codes. i steps back after each
     * removal so the element that shifts into slot i is not skipped. Returns null when either list
     * is null or empty.
     */
    private ArrayList removeResolvedCity(ArrayList plist, ArrayList addrs) {
        if(plist==null||plist.size()==0||addrs==null||addrs.size()==0) return null;
        ArrayList rlist = new ArrayList(0);
        for(int i=0; i<plist.size(); i++) {
            PostalCode pc = (PostalCode)plist.get(i);
            for(int j=0; j<addrs.size(); j++) {
                AdminArea ai = (AdminArea)addrs.get(j);
                if(ai.isMunicipality() && ai.areaId==pc.municipalityId) {
                    rlist.add(plist.remove(i));
                    i--; 
                    break;
                }
                if(ai.isSettlement() && ai.areaId==pc.settlementId) {
                    rlist.add(plist.remove(i));
                    i--;
                    break;
                }
            }
        }
        return rlist;
    }

    /**
     * A null list gives a new empty list, and an empty list is returned as it is.
     */
    private ArrayList postalCodes2Addresses(ArrayList pcodes, GeocoderAddress loc, CountryProfile cf) {  
      if(pcodes==null) return new ArrayList(0);
      if(pcodes.size()==0) return pcodes;
      ArrayList results = new ArrayList(pcodes.size());
      ArrayList validAreaList = new ArrayList(pcodes.size());
      Hashtable hashtable = new Hashtable(pcodes.size());
      
      // With a city given, the first postal code whose municipality or settlement name equals it
      // ends the method. It yields one address built from its area, with position 10 of the error
      // message set to 'B' and matchCode recomputed from that message.
      if(!isNull(loc.builtUpArea)) {
        for(int i=0; i<pcodes.size(); i++) {
          PostalCode pcode = (PostalCode)pcodes.get(i);
          if(Road.stringsAreEqual(loc.builtUpArea, pcode.municipalityName)||
             Road.stringsAreEqual(loc.builtUpArea, pcode.settlementName)) {
            long id = pcode.getAreaId();
            if(hashtable.get(id+"")==null) {
            hashtable.put(id+"", pcode);            
            GeocoderAddress la = pcode.toAddress(cf, loc);
              log.finest("In GenericGeocoder.postalCodes2Addresses method: #1 printing countryProfile.getPrimaryLangCode(),loc.getAddressLanguage(),address.getAddressLanguage(),pcode.languageCode: {0}{1}{2}{3}", new String[]{cf.getPrimaryLangCode(), loc.getAddressLanguage(), la.getAddressLanguage(), pcode.languageCode});
            la = pcode.toArea(true).toAddress(cf, loc);
            la.errorMessage.setCharAt(10, 'B');
            la.matchCode = Road.getMatchCode(la.errorMessage);
            results.add(la);
            return results;
            }
          }
        }        
        // Otherwise only postal codes in the request language or the primary language are used,
        // with one address per area id. validAreaList holds the matching areas at the same indexes
        // as results.
        ArrayList matchingPlist = PostalCode.getPostalCodesByLanguage(pcodes, new ArrayList(Arrays.asList(new String[]{loc.getAddressLanguage(), cf.getPrimaryLangCode()})));
        for(int i=0; i<matchingPlist.size(); i++) {
          PostalCode pcode = (PostalCode)matchingPlist.get(i);
          long id = pcode.getAreaId();
          if(((Integer)hashtable.get(id+""))==null) {
            hashtable.put(id+"", 1);
            GeocoderAddress la = pcode.toAddress(cf, loc);
                log.finest("In GenericGeocoder.postalCodes2Addresses method: #2 printing countryProfile.getPrimaryLangCode(),loc.getAddressLanguage(),address.getAddressLanguage(),pcode.languageCode: {0}{1}{2}{3}", new String[]{cf.getPrimaryLangCode(), loc.getAddressLanguage(), la.getAddressLanguage(), pcode.languageCode});  
            results.add(la);
            validAreaList.add(pcode.toArea(true));
          }
        }      
      } else {
        // Without a city, the same language filter and one-per-area-id rule apply, and each
        // address gets 'B' at position 10 without its matchCode being recomputed.
        ArrayList matchingPlist = PostalCode.getPostalCodesByLanguage(pcodes, new ArrayList(Arrays.asList(new String[]{loc.getAddressLanguage(), cf.getPrimaryLangCode()})));
        for(int i=0; i<matchingPlist.size(); i++) {
          PostalCode pcode = (PostalCode)matchingPlist.get(i);
          long id = pcode.getAreaId();
          if(((Integer)hashtable.get(id+""))==null) {
            hashtable.put(id+"", 1);
            GeocoderAddress la = pcode.toAddress(cf, loc);
            la.errorMessage.setCharAt(10, 'B');
            results.add(la);
            validAreaList.add(pcode.toArea(true));
          }
        }
      }
      // for US, drop a municipality when a settlement inside it is also in the list
      if (cf.getCountryCode2().equalsIgnoreCase("US")) {
        // results and validAreaList are always removed from at the same index, which keeps them
        // parallel. A municipality that comes before one of its settlements is removed and the
        // outer loop restarts at the same index. For [Mun 7, Set 12 in 7] only Set 12 remains.
        for(int i=0; i<validAreaList.size(); i++) {
          AdminArea ai = (AdminArea) validAreaList.get(i);
          for(int j=i+1; j<validAreaList.size(); j++) {
            AdminArea aj = (AdminArea) validAreaList.get(j);
            if(ai instanceof Settlement && aj instanceof Municipality &&
               ((Settlement) ai).getMunicipalityId() == aj.getAreaId()) {
                validAreaList.remove(j);
                results.remove(j);
                j--;
            } else if (aj instanceof Settlement && ai instanceof Municipality &&
                       ((Settlement) aj).getMunicipalityId() == ai.getAreaId()) {
                validAreaList.remove(i);
                results.remove(i);
                i--;
                break;
            }
          }
        }  
      }
      return results;
    }

    /**
     * Keeps the areas whose centre is not at latitude 0 and longitude 0. A null or empty list
     * gives null, and if every area sits at (0, 0) the original list is returned unfiltered. For
     * [A(0,0), B(45.1, 7.6)] the result is [B].
     */
    private ArrayList removeInvalidCities( ArrayList list )  {
        if ( (list == null) || (list.size() == 0) ) {
          return null;
        }

        ArrayList results = new ArrayList(list.size());
               
        for ( int i = 0; i < list.size(); i++ ) {
          AdminArea ai = (AdminArea) list.get(i);
          
          if ( (ai.centerLatitude != 0.0) ||
               (ai.centerLongitude != 0.0) ) {
            results.add(list.get(i));
          }
        }

        if ( results.size() > 0 ) {
          return results;
        }
        else {
          return list;
        }
    }

    private ArrayList removeDuplicatePostaCodes( ArrayList pcodes ) {
        if ( pcodes == null ) {
          return pcodes;
        }
        ArrayList results = new ArrayList(1);
        Hashtable hashtable = new Hashtable(10);
        for ( int i = 0; i < pcodes.size(); i++ ) {
          PostalCode pc = (PostalCode) pcodes.get(i);
          AdminArea ai = pc.toArea(true);
          // The key joins dca, area id and language, the last two without a separator; list order
          // is kept and a null list is returned unchanged.
          if ( hashtable.get(ai.getDca() + ":" + ai.getAreaId() + ai.languageCode) == null ) {
            results.add(pc);
            hashtable.put(ai.getDca() + ":" + ai.getAreaId() + ai.languageCode, pc);
          }
        }
        return results;
    }

    /**
     * Converts each postal code to an area, replacing its bounding box when replaceBBox is set;
     * null or empty input gives null, not an empty list.
     */
    private ArrayList postalCodes2Cities( ArrayList plist, boolean replaceBBox ) {
        log.finest("GenericGeocoder.postalCodes2Cities method is invoked");
        if ( plist != null && plist.size() != 0 ) {
          ArrayList cities = new ArrayList(plist.size());
          for ( int i = 0; i < plist.size(); i++ ) {
            cities.add(((PostalCode) plist.get(i)).toArea(replaceBBox));
          }
          return cities;
        }
        log.finest("Null plist so returning null from GenericGeocoder.postalCodes2Cities method");
        return null;
    }

    /**
     * Resolves the city (settlement or municipality) of the address,
     * relaxing the region and fuzziness when nothing is found.
     *
     * @param cf the CountryProfile
     * @param loc request Geocoder address
     * @param addressFormat the AddressFormat of the country
     * @return ArrayList the list of matching areas
     */
    public ArrayList resolveCity(CountryProfile cf, GeocoderAddress loc, AddressFormat addressFormat)
    throws GeocoderException {
        // Makes up to three attempts, each only if the one before found nothing: the city as given
        // with its region; the city as a settlement under a municipality named after the region;
        // and the city with no region at all. For a Settlement, a non-fuzzy miss is retried
        // fuzzily when the profile uses context cities.
        AdminArea city;
        // With no subarea, the city is a municipality when the profile requires municipalities and
        // a settlement otherwise; with a subarea, the subarea is a settlement inside the city.
        if ( isNull(loc.subArea) ) {
            if ( cf.municipalityIsAllowed() && !cf.municipalityIsOptional() ) {
                city = new Municipality(cf, loc.builtUpArea, loc.order1);
            }
            else {
                city = new Settlement(cf, loc.builtUpArea, null, loc.order1);
            }
        }
        else {
            city = new Settlement(cf, loc.subArea, loc.builtUpArea, loc.order1);
        }
        ArrayList cities;
        if ( city instanceof Settlement ) {
            // The second resolve argument tells whether the request has no base name.
            cities = ((Settlement) city).resolve(loc.matchMode.matchBuiltupAreaFuzzy, Road.stringsAreEqual(loc.baseName, null));
            log.finest("===1=== In Genericgeocoder.resolvecity method: loc.matchMode.matchBuiltupAreaFuzzy: {0} and profile.useContextCity(): {1}", new String[]{String.valueOf(loc.matchMode.matchBuiltupAreaFuzzy), String.valueOf(cf.useContextCity())});
            if ( (cities == null || cities.size() == 0) && !loc.matchMode.matchBuiltupAreaFuzzy && cf.useContextCity() ) {
                log.finest("===1=== In Genericgeocoder.resolvecity method: result empty from Settlement.resolve method so will apply true for fuzzyMatchSettlement parameter.");
                cities = ((Settlement) city).resolve(true, Road.stringsAreEqual(loc.baseName, null));
            }
        }
        else {
            cities = city.resolve();
        }
        // retry with the region used as the municipality
        if ( (cities == null || cities.size() == 0) && isNull(loc.subArea) && cf.regionIsOptional() &&
             !isNull(loc.order1) && !loc.order1.equals(loc.builtUpArea) ) {
            // The second attempt runs only when there is no subarea, the profile makes the region
            // optional and the region differs from the city; the region is then used as both
            // municipality and region.
            city = new Settlement(cf, loc.builtUpArea, loc.order1, loc.order1);
            cities = ((Settlement) city).resolve(loc.matchMode.matchBuiltupAreaFuzzy, Road.stringsAreEqual(loc.baseName, null));
            log.finest("===2=== In Genericgeocoder.resolvecity method: loc.matchMode.matchBuiltupAreaFuzzy: {0} and profile.useContextCity(): {1}", new String[]{String.valueOf(loc.matchMode.matchBuiltupAreaFuzzy), String.valueOf(cf.useContextCity())});
            if ( (cities == null || cities.size() == 0) && !loc.matchMode.matchBuiltupAreaFuzzy && cf.useContextCity() ) {
                log.finest("===2=== In Genericgeocoder.resolvecity method: result empty from Settlement.resolve method so will apply true for fuzzyMatchSettlement parameter.");
                cities = ((Settlement) city).resolve(true, Road.stringsAreEqual(loc.baseName, null));
            }
        }
        // retry without the region
        if ( (cities == null || cities.size() == 0) && !isNull(loc.order1) && cf.regionIsOptional() &&
             (!isNull(loc.builtUpArea) || !isNull(loc.subArea)) ) {
            // The third attempt drops the region entirely, which the profile must allow.
            if ( isNull(loc.subArea) ) {
                if ( cf.municipalityIsAllowed() && !cf.municipalityIsOptional() ) {
                    city = new Municipality(cf, loc.builtUpArea, null);
                }
                else {
                    city = new Settlement(cf, loc.builtUpArea, null, null);
                }
            }
            else {
                city = new Settlement(cf, loc.subArea, loc.builtUpArea, null);
            }
            if ( city instanceof Settlement ) {
                cities = ((Settlement) city).resolve(loc.matchMode.matchBuiltupAreaFuzzy, Road.stringsAreEqual(loc.baseName, null));
                log.finest("===3=== In Genericgeocoder.resolvecity method: loc.matchMode.matchBuiltupAreaFuzzy: {0} and profile.useContextCity(): {1}", new String[]{String.valueOf(loc.matchMode.matchBuiltupAreaFuzzy), String.valueOf(cf.useContextCity())});
                if ( (cities == null || cities.size() == 0) && !loc.matchMode.matchBuiltupAreaFuzzy && cf.useContextCity() ) {
                    log.finest("===3=== In Genericgeocoder.resolvecity method: result empty from Settlement.resolve method so will apply true for fuzzyMatchSettlement parameter.");
                    cities = ((Settlement) city).resolve(true, Road.stringsAreEqual(loc.baseName, null));
                }
            }
            else {
                cities = city.resolve();
            }
        }
        // geocodeLoc reads foundSubArea to decide whether to try the subarea as a street.
        if ( city instanceof Settlement && !isNull(loc.subArea) ) {
            loc.foundSubArea = ((Settlement) city).foundSettlementArea();
        }
        // Region names of the results are abbreviated only when the request had no region and the
        // profile has a region level.
        if ( isNull(loc.order1) && cf.getRegionLevel() > 0 ) {
            standardizeRegion(cities, addressFormat);
        }
        return cities;
    }

    /**
     * Replaces each settlement or municipality region name with the format's abbreviation when
     * that abbreviation is exactly two characters; other area types and longer abbreviations are
     * left alone.
     */
    private void standardizeRegion( ArrayList cities, AddressFormat addressFormat ) {
        if ( cities == null ) {
            return;
        }
        for ( int i = 0; i < cities.size(); i++ ) {
            AdminArea ai = (AdminArea) cities.get(i);
            if ( ai instanceof Settlement ) {
                Settlement setm = (Settlement) ai;
                String abr = addressFormat.getRegionAbbr(setm.regionName);
                if ( abr != null && abr.length() == 2 ) {
                    setm.regionName = abr;
                }
            }
            else if ( ai instanceof Municipality ) {
                Municipality mun = (Municipality) ai;
                String abr = addressFormat.getRegionAbbr(mun.regionName);
                if ( abr != null && abr.length() == 2 ) {
                    mun.regionName = abr;
                }
            }
        }
    }

    /**
     * Returns null when no region is given, and otherwise every region matching the name.
     */
    private ArrayList resolveRegion( CountryProfile cf, GeocoderAddress loc ) throws GeocoderException {
        if ( isNull(loc.order1) ) {
            return null;
        }
        return new Region(cf, loc.order1).resolve();
    }

    /**
     * Orders cities for output and changes the input list in place. Pass one removes any entry
     * whose id and language key was already seen; postal-code areas are never recorded, so they
     * block no later entry. Pass two takes one area per id in the primary language, and pass three
     * adds one area per remaining id in any language.
     */
    private ArrayList filterCities( ArrayList cities, String primaryLangCode, String countryCode ) {
        if ( cities == null ) {
            return null;
        }
        ArrayList results = new ArrayList(1);
        Hashtable hashtable = new Hashtable(10);
        // drop duplicates of the same area in the same language
        for ( int i = 0; i < cities.size(); i++ ) {
            AdminArea ai = (AdminArea) cities.get(i);
            if ( hashtable.get(ai.getAreaId() + "." + ai.languageCode) != null ) {
                cities.remove(i);
                i--;
            }
            else if ( !ai.isPostalCodeArea ) {
                hashtable.put(ai.getAreaId() + "." + ai.languageCode, ai);
            }
        }
        hashtable.clear();
        // areas in the primary language come first
        for ( int i = 0; i < cities.size(); i++ ) {
            AdminArea ai = (AdminArea) cities.get(i);
            // languageCode must be non-null on every area here, since equalsIgnoreCase is called
            // on it.
            if ( ai.languageCode.equalsIgnoreCase(primaryLangCode) && hashtable.get(ai.getAreaId() + "") == null ) {
                results.add(ai);
                cities.remove(i);
                hashtable.put(ai.getAreaId() + "", ai);
                i--;
            }
        }
        for ( int i = 0; i < cities.size(); i++ ) {
            AdminArea ai = (AdminArea) cities.get(i);
            if ( hashtable.get(ai.getAreaId() + "") == null ) {
                results.add(ai);
                hashtable.put(ai.getAreaId() + "", ai);
            }
        }
        // For US, a municipality is dropped when one of its settlements is also listed, whichever
        // of the two comes first. The i-- and break restart the outer loop at the same index after
        // a removal there.
        if ( countryCode.equalsIgnoreCase("US") ) {
            for ( int i = 0; i < results.size(); i++ ) {
                AdminArea ai = (AdminArea) results.get(i);
                for ( int j = i + 1; j < results.size(); j++ ) {
                    AdminArea aj = (AdminArea) results.get(j);
                    if ( ai instanceof Settlement && aj instanceof Municipality &&
                         ((Settlement) ai).getMunicipalityId() == aj.getAreaId() ) {
                        results.remove(j);
                        j--;
                    }
                    else if ( aj instanceof Settlement && ai instanceof Municipality &&
                              ((Settlement) aj).getMunicipalityId() == ai.getAreaId() ) {
                        results.remove(i);
                        i--;
                        break;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Works like filterCities, but keys on id and language throughout, so one area can appear once
     * per language, and drops any area whose language is not in langCodes. With langCodes [ENG,
     * SPA] and cities [A(ENG), A(SPA), A(FRE)] the result is [A(ENG), A(SPA)].
     */
    private ArrayList filterCitiesByMultiLangCodes( ArrayList cities, ArrayList<String> langCodes, String countryCode ) {
        if ( cities == null ) {
            return null;
        }
        ArrayList results = new ArrayList(1);
        Hashtable hashtable = new Hashtable(10);
        // drop duplicates of the same area in the same language
        for ( int i = 0; i < cities.size(); i++ ) {
            AdminArea ai = (AdminArea) cities.get(i);
            if ( hashtable.get(ai.getAreaId() + "." + ai.languageCode) != null ) {
                cities.remove(i);
                i--;
            }
            else if ( !ai.isPostalCodeArea ) {
                hashtable.put(ai.getAreaId() + "." + ai.languageCode, ai);
            }
        }
        hashtable.clear();
        for ( int i = 0; i < cities.size(); i++ ) {
            AdminArea ai = (AdminArea) cities.get(i);
            AdminArea prev = (AdminArea) hashtable.get(ai.getAreaId() + "." + ai.languageCode);
            // An area is moved into results unless an entry with the same id and language is
            // already taken and that entry's getLangCode equals the area's language.
            if ( langCodes.contains(ai.languageCode) &&
                 ( prev == null || ai.languageCode == null || ai.languageCode.equals("") ||
                   prev.getLangCode() == null || prev.getLangCode().equals("") ||
                   !prev.getLangCode().equalsIgnoreCase(ai.languageCode) ) ) {
                results.add(ai);
                cities.remove(i);
                hashtable.put(ai.getAreaId() + "." + ai.languageCode, ai);
                i--;
            }
        }
        for ( int i = 0; i < cities.size(); i++ ) {
            AdminArea ai = (AdminArea) cities.get(i);
            if ( hashtable.get(ai.getAreaId() + "." + ai.languageCode) == null && langCodes.contains(ai.languageCode) ) {
                results.add(ai);
                hashtable.put(ai.getAreaId() + "." + ai.languageCode, ai);
            }
        }
        // The same US settlement-over-municipality pruning as in filterCities.
        if ( countryCode.equalsIgnoreCase("US") ) {
            for ( int i = 0; i < results.size(); i++ ) {
                AdminArea ai = (AdminArea) results.get(i);
                for ( int j = i + 1; j < results.size(); j++ ) {
                    AdminArea aj = (AdminArea) results.get(j);
                    if ( ai instanceof Settlement && aj instanceof Municipality &&
                         ((Settlement) ai).getMunicipalityId() == aj.getAreaId() ) {
                        results.remove(j);
                        j--;
                    }
                    else if ( aj instanceof Settlement && ai instanceof Municipality &&
                              ((Settlement) aj).getMunicipalityId() == ai.getAreaId() ) {
                        results.remove(i);
                        i--;
                        break;
                    }
                }
            }
        }
        return results;
    }

    /**
     * Converts city areas into GeocoderAddress results.
     *
     * @param cities list of city record
     * @param loc request Geocoder address
     * @param cf CountryProfile of the requested country
     */
    private ArrayList cities2Addresses(ArrayList cities, GeocoderAddress loc,
    CountryProfile cf) {
        // Turns candidate areas into addresses; a null or empty list gives a new empty list.
        // filterCities first orders and deduplicates the list. Among areas with equal postal code,
        // name and language, the loop below then drops the municipality of a listed settlement and
        // any later entry with the same id.
        if(cities==null||cities.size()==0) return new ArrayList();
        Hashtable hashtable = new Hashtable(cities.size());
        cities = filterCities(cities, cf.getPrimaryLangCode(), cf.getCountryCode2());        
        for(int i=0; i<cities.size(); i++) {
          AdminArea ai = (AdminArea) cities.get(i);
          for(int j=i+1; j<cities.size(); j++) {
            AdminArea aj = (AdminArea) cities.get(j);
            // Only areas with a postal code are compared, so areas without one are never removed
            // here.
            if(ai.postalCode != null) {
              if(ai.postalCode.equals(aj.postalCode) &&
                 ai.areaName.equals(aj.areaName) &&
                 ai.languageCode.equals(aj.languageCode) &&
                 (ai.getAreaId() != aj.getAreaId()) &&
                 ( ( (ai instanceof Settlement) && (aj instanceof Municipality) && 
                   ((Settlement) ai).getMunicipalityId() == aj.getAreaId()) ) ) {
                cities.remove(j);
                j--;
              } else if(ai.postalCode.equals(aj.postalCode) &&
                        ai.areaName.equals(aj.areaName) &&
                        ai.languageCode.equals(aj.languageCode) &&
                        (ai.getAreaId() == aj.getAreaId())){
                cities.remove(j);
                j--; 
              } else if(ai.postalCode.equals(aj.postalCode) &&
                        ai.areaName.equals(aj.areaName) &&
                        ai.languageCode.equals(aj.languageCode) &&
                        (aj instanceof Settlement) && (ai instanceof Municipality) && 
                        ((Settlement) aj).getMunicipalityId() == ai.getAreaId()) {
                cities.remove(i);
                i--;
                break;
              }
            }
          }
        }
        ArrayList results = new ArrayList(cities.size());
        ArrayList matchList = new ArrayList(cities.size());

        // A city is marked Y when its postal code equals the requested postal code or full postal
        // code. It is also marked Y when it contains both the postal code and the add-on, with the
        // code appearing no later than the add-on; Y cities become results first. A request for
        // 12345 with add-on 6789 marks a city coded 12345-6789 as Y, and matchList stays
        // index-aligned with cities.
        if ( !Road.stringsAreEqual(loc.postalCode, null) )  {
          for ( int i = 0; i < cities.size(); i++ ) {                  
            AdminArea ai = (AdminArea) cities.get(i);
           if(!loc.postalCode.equals(ai.postalCode)&&
              (Road.stringsAreEqual(loc.fullPostalCode, null)||
               !loc.fullPostalCode.equals(ai.postalCode))&&
              !(ai.postalCode != null &&
                ai.postalCode.trim().length() != 0 &&
                loc.postalCode != null &&
                loc.postalCode.trim().length() != 0 &&
                loc.postalAddonCode != null &&
                loc.postalAddonCode.trim().length() != 0 &&
                ai.postalCode.contains(loc.postalCode) && 
                ai.postalCode.contains(loc.postalAddonCode) && 
                ai.postalCode.indexOf(loc.postalCode) <= ai.postalCode.indexOf(loc.postalAddonCode)
                )
            ) {
             matchList.add("N");
           }
           else {
              results.add(ai.toAddress(cf, loc));
              matchList.add("Y");
           }
          }
        }
        // Outside RELAX_BASE_NAME and EXACT modes, any Y city ends the method with only the fully
        // matched addresses.
        if ( (results.size() > 0) &&
             !"RELAX_BASE_NAME".equalsIgnoreCase(loc.matchMode.matchModeStr) && !"EXACT".equalsIgnoreCase(loc.matchMode.matchModeStr)) { 
          return getGoodCityAddresses(results);
        }
        // Otherwise the N cities follow the Y ones; with no requested postal code, matchList is
        // empty and every city is converted.
        for ( int i = 0; i < cities.size(); i++ ) {
          if ( matchList.isEmpty() ) {
            results.add(((AdminArea)cities.get(i)).toAddress(cf, loc));
          }
          else if ( ((String)(matchList.get(i))).equals("N")) {
            results.add(((AdminArea)cities.get(i)).toAddress(cf, loc));
          }
        }

        String settlement = loc.getSettlement();
        // With a requested settlement and more than one result, each result stores its Levenshtein
        // distance to that settlement in scoreStrSim before sortResult3 orders them. A result with
        // no settlement gets the length of the requested settlement, which is its distance from an
        // empty string: 5 for "Paris".
        if((settlement!=null) && (settlement.trim().length()!=0) && (results.size()>1)) {
          // sort by similarity of the settlement name to the requested one
          for(int i = 0; i<results.size(); i++){
            GeocoderAddress ga = (GeocoderAddress) results.get(i);
            if ((ga.settlement != null) && (ga.settlement.trim().length()!=0)) {
              ga.scoreStrSim = GCUtil.levenshteinDistance(ga.settlement, settlement);
            }
            else {
             log.warn( "Current result in the addresses list has null or empty settlement (city) name in GenericGeocoder.cities2Address method." );
             ga.scoreStrSim = settlement.length();
            }
          }
          return sortResult3(results);
        }
        else {
          if(results.size() <= 1)
          {  
             log.warn( "The addresses list has {0} entry so no need for sorting based on city names on the addresses list in GenericGeocoder.cities2Address method.", new String[]{String.valueOf(results.size())} );
          }
          else if(settlement==null)
          {
             log.warn( "Input Geocoder Request has null settlement (city) name so no sorting based on city names is performed on the addresses list in GenericGeocoder.cities2Address method." );
          }
          else if( settlement.trim().length() == 0 )
          {
             log.warn( "Input Geocoder Request has empty settlement (city) name so no sorting based on city names is performed on the addresses list in GenericGeocoder.cities2Address method." );
          }
          return results;  
        }            
    }

    /**
     * Keeps the addresses whose city and postal code matched;
     * returns all addresses if none did.
     */
    private ArrayList getGoodCityAddresses(ArrayList results) {
        // Uses each address's cityMatched and postalCodeMatched flags, and keeps input order in
        // the filtered list.
        ArrayList retVal = new ArrayList(4);
        for( int i=0; i<results.size(); i++ ) {
          GeocoderAddress ga = (GeocoderAddress) results.get(i);
          String outputAddrStr = ga.toString();
          log.finest("Printing addr from cities list (all of them) at GenericGeocoder.getGoodCityAddresses method: {0}", new String[]{outputAddrStr});
          if(ga.cityMatched() && ga.postalCodeMatched())
             retVal.add(ga);  
        }
        if(retVal.size() > 0)
        {
         return retVal;
        }
        else
        {
         return results;
        }
    }

    /**
     * True when any result has matchCode 1, or has its base name, prefix, suffix and street type
     * all matched; res must be non-null.
     */
    private boolean hasGoodPOIMatch(ArrayList res) {
      for(int i=0; i<res.size(); i++) {
        GeocoderAddress ga = (GeocoderAddress) res.get(i);
        if(ga.matchCode == 1)          
            return true;
        if((ga.streetBaseNameMatched()) &&
           (ga.streetPrefixMatched()) &&
           (ga.streetSuffixMatched()) &&
           (ga.streetTypeMatched()) )
            return true;
      }
      return false;
    }

    /**
     * Appends street results to the POI list itself and returns that list; if one side is null,
     * the other is returned. Only POI edge ids are recorded, so a street result is dropped only
     * when a POI result shares its edgeId.
     */
    private ArrayList addStreetResultToPOIResult(ArrayList lres, ArrayList rres) {
        if(lres == null) return rres;
        if(rres == null) return lres;
        Hashtable hashtable = new Hashtable(10);
        for(int i=0; i<lres.size(); i++) {
            GeocoderAddress ga = (GeocoderAddress) lres.get(i);
            hashtable.put(ga.edgeId+"", "id");
        }
        for(int i=0; i<rres.size(); i++) {
            GeocoderAddress ga = (GeocoderAddress) rres.get(i);
            if(hashtable.get(ga.edgeId+"")==null)
                lres.add(rres.get(i));
        }
        return lres;
    }

    /**
     * Matches an address with a POI_name which can be
     * a poi name, brand name or business name.
     *
     * @param cf the CountryProfile
     * @param cpois the list of city records
     * @param loc request Geocoder address
     * @param parser the target country's corresponding AddressParser
     * @return ArrayList the list of matching addresses
     *
     * @exception GeocoderException  if matchPOI cannot be performed.
     */
    public ArrayList matchPOI(CountryProfile cf, ArrayList cpois, GeocoderAddress loc,
    AddressParser parser)  throws GeocoderException {
        log.finest("Begining of GenericGeocoder.matchPOI method: printing loc lang #1(2):{0}{1}", new String[]{loc.language,loc.getAddressLanguage()});        
        POI poi = new POI(cf, loc, parser);
                
        // Without candidate areas but with a region, the regions matching the request region serve
        // as the search areas.
        if( (cpois == null||cpois.size()==0) && !isNull(loc.order1)) {
            Region region = new Region(cf, loc.order1);
            cpois = region.resolve();               
        }
        // Each POI found is converted using the request, so language and match flags come from
        // loc; a null or empty result gives a new empty list.
        ArrayList results = poi.resolve(cfg, cpois, loc.matchMode, loc.nMultiMatch);
        int n;
        if ( (results == null) || ((n = results.size()) == 0) ) {
            return new ArrayList();
        }
        ArrayList addresses = new ArrayList(n);
        log.finest("In GenericGeocoder.matchPOI method: printing loc language #1(2) :{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        for ( int i = 0; i < n; i++ ) {
            addresses.add(((POI)results.get(i)).toAddress(cf, loc));
        }
        log.finest("Size of returned result set at End of GenericGeocoder.matchPOI method: {0} loc lang #1(2):{1}{2}", new String[]{String.valueOf(addresses.size()), loc.language, loc.getAddressLanguage()});
        return addresses;
    }    
    /**
     * Matches an address with a CITY_name which can be
     * a city name or alt city name.
     *
     * @param cf the CountryProfile
     * @param cpois the list of city records
     * @param loc request Geocoder address
     * @param parser the target country's corresponding AddressParser
     * @return ArrayList the list of matching addresses
     *
     * @exception GeocoderException  if matchCityPOI cannot be performed.
     */
    public ArrayList matchCityPOI(CountryProfile cf, ArrayList cpois, GeocoderAddress loc,
    AddressParser parser)  throws GeocoderException {
        log.finest("Begining of GenericGeocoder.matchCityPOI method: printing loc lang #2(2):{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});        
        // Same flow as matchPOI, but it resolves city POIs instead of named POIs.
        CityPOI cpoi = new CityPOI(cf, loc, parser);
        int n;
                
        if( (cpois == null||cpois.size()==0) && !isNull(loc.order1)) {
            Region region = new Region(cf, loc.order1);
            cpois = region.resolve();
        }
        ArrayList results = cpoi.resolve(cfg, cpois, loc.matchMode, loc.nMultiMatch);

        if ( (results == null) || ((n = results.size()) == 0) ) {
            return new ArrayList();
        }

        ArrayList addresses = new ArrayList(n);
        log.finest("In GenericGeocoder.matchCityPOI method: printing loc language #2(2) :>>{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        for ( int i = 0; i < n; i++ ) {
            addresses.add(((CityPOI)results.get(i)).toAddress(cf, loc));
        }
        log.finest("Size of returned result set at End of GenericGeocoder.matchCityPOI method: {0} loc lang #2(2):{1}{2}", new String[]{String.valueOf(addresses.size()), loc.language, loc.getAddressLanguage()});
        return addresses;
    }
    
   /**
     * Matches an address with a Region POI which can be
     * a region name or region abbr.
     *
     * @param cf the CountryProfile
     * @param loc request Geocoder address
     * @param parser the target country's corresponding AddressParser
     * @return ArrayList the list of matching addresses
     *
     * @exception GeocoderException  if matchRegionPOI cannot be performed.
     */
    public ArrayList matchRegionPOI(CountryProfile cf, GeocoderAddress loc,
    AddressParser parser)  throws GeocoderException {
        log.finest("Begining of GenericGeocoder.matchRegionPOI method: printing loc lang #3(2):{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        // Region POIs are resolved without candidate areas; only the profile, request, match mode
        // and result count are used.
        RegionPOI rpoi = new RegionPOI(cf, loc, parser);
        ArrayList results = rpoi.resolve(cfg, loc.matchMode, loc.nMultiMatch);
        int n;

        if ( (results == null) || ((n = results.size()) == 0) ) {
            return new ArrayList();
        }

        ArrayList addresses = new ArrayList(n);
        log.finest("In GenericGeocoder.matchRegionPOI method: printing loc language #3(2) :{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        for ( int i = 0; i < n; i++ ) {
            addresses.add(((RegionPOI)results.get(i)).toAddress(cf, loc));
        }
        log.finest("Size of returned result set at End of GenericGeocoder.matchRegionPOI method: {0} loc lang #3(2):{1}{2}", new String[]{String.valueOf(addresses.size()), loc.language, loc.getAddressLanguage()});
        return addresses;
    }
    /**
     * Matches an address with a CountyPOI which can be
     * a county name or alt county name.
     *
     * @param cf the CountryProfile
     * @param loc request Geocoder address
     * @param parser the target country's corresponding AddressParser
     * @return ArrayList the list of matching addresses
     *
     * @exception GeocoderException  if matchCountyPOI cannot be performed.
     */
    public ArrayList matchCountyPOI(CountryProfile cf, GeocoderAddress loc,
    AddressParser parser)  throws GeocoderException {
        log.finest("Begining of GenericGeocoder.matchCountyPOI method: printing loc lang #3(2):{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        // Same flow as matchRegionPOI, resolving county names instead.
        CountyPOI cpoi = new CountyPOI(cf, loc, parser);
        ArrayList results = cpoi.resolve(cfg, loc.matchMode, loc.nMultiMatch);
        int n;

        if ( (results == null) || ((n = results.size()) == 0) ) {
            return new ArrayList();
        }

        ArrayList addresses = new ArrayList(n);
        log.finest("In GenericGeocoder.matchCountyPOI method: printing loc language #3(2) :{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        for ( int i = 0; i < n; i++ ) {
            addresses.add(((CountyPOI)results.get(i)).toAddress(cf, loc));
        }
        log.finest("Size of returned result set at End of GenericGeocoder.matchCountyPOI method: {0} loc lang #3(2):{1}{2}", new String[]{String.valueOf(addresses.size()), loc.language, loc.getAddressLanguage()});
        return addresses;
    }
    /**
     * Matches JP, KR and CN postal codes.
     *
     * @param cf the CountryProfile
     * @param loc request Geocoder address
     * @param parser the target country's corresponding AddressParser
     * @return ArrayList the list of matching addresses
     *
     * @exception GeocoderException  if matchJPKRCNPcodes cannot be performed.
     */
    public ArrayList matchJPKRCNPcodes(CountryProfile cf, GeocoderAddress loc,
    AddressParser parser)  throws GeocoderException {
        log.finest("Begining of GenericGeocoder.matchJPKRCNPcodes method: printing loc lang #3(2):{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        // Same flow again, used for the eLocation postal lookup for JP, KR and CN.
        JPKRCNPcodes pcodes = new JPKRCNPcodes(cf, loc, parser);
        ArrayList results = pcodes.resolve(cfg, loc.matchMode, loc.nMultiMatch);
        int n;

        if ( (results == null) || ((n = results.size()) == 0) ) {
            return new ArrayList();
        }

        ArrayList addresses = new ArrayList(n);
        log.finest("In GenericGeocoder.matchJPKRCNPcodes method: printing loc language #3(2) :{0}{1}", new String[]{loc.language, loc.getAddressLanguage()});
        for ( int i = 0; i < n; i++ ) {
            addresses.add(((JPKRCNPcodes)results.get(i)).toAddress(cf, loc));
        }
        log.finest("Size of returned result set at End of GenericGeocoder.matchJPKRCNPcodes method: {0} loc lang #3(2):{1}{2}", new String[]{String.valueOf(addresses.size()), loc.language, loc.getAddressLanguage()});
        return addresses;
    }

    /**
     * Matches an address with a road.
     *
     * @param cf the CountryProfile
     * @param cpois the list of city records
     * @param loc request Geocoder address
     * @param postalCodes the resolved postal codes, may be null
     * @return ArrayList the list of matching addresses
     *
     */
    public ArrayList matchStreetAddress(CountryProfile cf, ArrayList cpois,
    GeocoderAddress loc, ArrayList postalCodes) throws GeocoderException {
        // Without candidate areas no road can be matched, so an empty list is returned.
        if((cpois==null) || (cpois.size()==0)) 
            return new ArrayList();
        Road road = new Road(cf, loc);
        log.finest( "This following log in GenericGeocoder.matchStreetAddress method will help to see if need to set road.languageCode in Road.init method" );
        log.finest( "Printing loc.language and loc.getAddressLanguage() and road.languageCode and profile primary lang in GenericGeocoder.matchStreetAddress method (at the begining): {0}{1}{2}{3}", new String[]{loc.language, loc.getAddressLanguage(), road.languageCode,cf.getPrimaryLangCode()});        
        // Road.resolve finds road segments inside the candidate areas; a null result gives an
        // empty list.
        ArrayList results = road.resolve(cfg, cpois);

        if(results==null) {
            return new ArrayList(0);
        }
        Hashtable hashtable = new Hashtable(cpois.size());
        ArrayList addresses = new ArrayList(results.size());

        for(int i=0; i<results.size(); i++) {
            Road r = (Road) results.get(i);
            log.finest("Returned from Road.resolve method: printing road.languageCode and profile primary lang in GenericGeocoder.matchStreetAddress method: {0}{1} I think i have to set road object lang here, too.", new String[]{r.languageCode, cf.getPrimaryLangCode()});
            AdminArea tmpArea;
            //reuse the area already found for the same parent/municipality/settlement
            tmpArea = (AdminArea) hashtable.get((r.parentAreaId+":"+r.municipalityId+":"+r.settlementId+":"));
            // For the first road with a given id triple, a municipality-level area is named
            // through the language-aware database lookup, falling back to the candidate lists when
            // that finds no name. Any other area goes straight to the list lookup.
            if(tmpArea==null) {
                log.finest("tmpArea is null: in GenericGeocoder.matchStreetAddress method and printing road.area.isMunicipality(): {0}", new String[]{String.valueOf(r.area.isMunicipality())});
                if(r.area.isMunicipality()) {
                    log.finest("tmpArea is null and road.area.isMun(): Returned from Road.resolve method and right before invoking setRoadArea method: printing road.languageCode and profile primary lang in GenericGeocoder.matchStreetAddress method: {0}{1}", new String[]{r.languageCode, cf.getPrimaryLangCode()});
                    log.finest("tmpArea is null and road.area.isMun() (at the end of this block): Returned from Road.resolve method and right before invoking setRoadArea method: printing road.languageCode and profile primary lang in GenericGeocoder.matchStreetAddress method: {0}{1}", new String[]{r.languageCode, cf.getPrimaryLangCode()});
                    // The language list is request language, road language, then primary language,
                    // and the true flag turns on alias mapping.
                    setRoadArea(cf, r, new ArrayList<String>(Arrays.asList(new String[]{loc.getAddressLanguage(),r.languageCode, cf.getPrimaryLangCode()})),true);
                    if(Road.stringsAreEqual(r.area.areaName, null)) {
                        log.finest("Tried request language if exists and profile.getPrimaryLangCode() language but no area found so calling second setRoadArea method in GenericGeocoder.matchStreetAddress method");
                        setRoadArea(cf, r, cpois, postalCodes, loc);
                    }
                } else {
                    log.finest("tmpArea is null but printing road.area.isMunicipality(): {0} in GenericGeocoder.matchStreetAddress method and calling now second setRoadArea method and printing road.languageCode: {1}", new String[]{String.valueOf(r.area.isMunicipality()), r.languageCode});
                    log.finest("tmpArea is null but printing road.area.isMunicipality() (at the end of this block): printing road.area.isMunicipality(): {0} in GenericGeocoder.matchStreetAddress method and calling now second setRoadArea method and printing road.languageCode: {1}", new String[]{String.valueOf(r.area.isMunicipality()), r.languageCode});
                    setRoadArea(cf, r, cpois, postalCodes, loc);                   
                }
                // Only triples whose three ids are all positive are cached, so roads missing an id
                // always get their own lookup.
                if(r.parentAreaId>0 && r.municipalityId>0 && r.settlementId>0) {
                    log.finest("In GenericGeocoder.matchStreetAddress method: printing road.parentAreaId+,road.municipalityId,road.settlementId,road.area not printed,road.languageCode: >>" + r.parentAreaId + "<< >>" + r.municipalityId + "<< >>" + r.settlementId +"<< >>"+r.languageCode+"<<");
                    hashtable.put((r.parentAreaId+":"+r.municipalityId+":"+r.settlementId+":"), r.area);
                }
            }
            else {
                log.finest("tmpArea is not null so set road area field with it in GenericGeocoder.matchStreetAddress method: printing road.parentAreaId,road.municipalityId,road.settlementId,road.area not printed,road.languageCode,tmpArea.languageCode: {0}{1}{2}{3}{4}", new String[]{String.valueOf(r.parentAreaId), String.valueOf(r.municipalityId),String.valueOf(r.settlementId),r.languageCode,tmpArea.languageCode});
                // A cached area is shared by every road with the same ids, and the road takes that
                // area's language.
                r.area = tmpArea;
                r.languageCode = r.area.languageCode;
                log.finest("tmpArea is not null so set road area field with it in GenericGeocoder.matchStreetAddress method (at the end of this block): printing road.parentAreaId,road.municipalityId,road.settlementId,road.area not printed,road.languageCode,tmpArea.languageCode: {0}{1}{2}{3}{4}", new String[]{String.valueOf(r.parentAreaId), String.valueOf(r.municipalityId),String.valueOf(r.settlementId),r.languageCode,tmpArea.languageCode});
            }            
            GeocoderAddress temp = r.toAddress(cfg, loc);
            log.finest("Finally added address.language in GenericGeocoder.matchStreetAddress method: {0}", new String[]{temp.language} );
            addresses.add(temp);
        }

        return sortResult2(addresses);
    }
    
    /**
     * Copies the addresses in the order Sorter2 yields them; lists with fewer than two entries are
     * returned unchanged.
     */
    private ArrayList sortResult2( ArrayList addrs )  {
        int size = addrs.size();
        
        log.finest("result Array size is: {0}" , new String[]{String.valueOf(size)});

        if ( size < 2 ) {
          return addrs;
        }
                
        Sorter2 sorter = new Sorter2(addrs);

        GeocoderAddress addr1 = (GeocoderAddress) sorter.getNext();

        ArrayList sortedResults = new ArrayList(size);
        sortedResults.add(addr1);

        int seqnum = 1;
        
        while ( sorter.hasNext() ) {
          GeocoderAddress tmp = (GeocoderAddress) sorter.getNext();
          sortedResults.add(tmp);
          seqnum++;
        }
        
        return sortedResults;
    }
    /**
     * Same as sortResult2 but ordered by Sorter3StrSim, which cities2Addresses feeds with
     * scoreStrSim distances.
     */
    private ArrayList sortResult3( ArrayList addrs )  {
        int size = addrs.size();
       
        log.finest("result Array size is: {0}" , new String[]{String.valueOf(size)});

        if ( size < 2 ) {
          return addrs;
        }
                
        Sorter3StrSim sorter = new Sorter3StrSim(addrs);

        GeocoderAddress addr1 = (GeocoderAddress) sorter.getNext();

        ArrayList sortedResults = new ArrayList(size);
        sortedResults.add(addr1);

        int seqnum = 1;
        
        while ( sorter.hasNext() ) {
          GeocoderAddress tmp = (GeocoderAddress) sorter.getNext();
          sortedResults.add(tmp);
          seqnum++;
        }
        
        return sortedResults;
    }
    
    /**
     * Decides whether ai replaces road.area. An area whose name equals the city and whose language
     * equals the road's always wins. Otherwise an empty slot takes an area in the road's language.
     * A slot in another language takes one in the road's language, or one in the primary language
     * when it holds neither. With road language FRE, current area DEU and primary ENG, an ENG
     * candidate replaces DEU, and a later FRE candidate then replaces ENG.
     */
    void chooseArea(CountryProfile cf, Road road, AdminArea ai, GeocoderAddress loc) {
      if(Road.stringsAreEqual(ai.areaName, loc.builtUpArea)&&
         Road.stringsAreEqual(ai.languageCode, road.languageCode)) {
        road.area = ai;
      } else if(road.area==null) {
        if(Road.stringsAreEqual(ai.languageCode, road.languageCode)) {
          road.area = ai;
        }
      } else if(!Road.stringsAreEqual(road.area.languageCode, road.languageCode)) {
        if(Road.stringsAreEqual(ai.languageCode, road.languageCode)) {
          road.area = ai;
        } else if(Road.stringsAreEqual(ai.languageCode, cf.getPrimaryLangCode())) {
          if(!Road.stringsAreEqual(road.area.languageCode, cf.getPrimaryLangCode()))
            road.area = ai;
        }
      }
    }

    /**
     * Finds a road's area in an order that stops at the first hit. It tries candidates by
     * settlement or municipality id, then postal codes, then, when settlements count as cities, a
     * municipality match and looser postal matching, and finally a database lookup by id.
     */
    void setRoadArea(CountryProfile cf, Road road, ArrayList validList, ArrayList pcodesList, GeocoderAddress loc) {
      // A settlement-level road must end up with a Settlement, so any other area already set is
      // cleared first.
      if(road.settlementId>0&&!(road.area instanceof Settlement)) {
        road.area = null;
      }
      for(int i=0; i<validList.size(); i++) {
        AdminArea ai = (AdminArea) validList.get(i);
        // A positive settlement id takes precedence over the municipality id when matching
        // candidates.
        if(road.settlementId>0) {
          if(road.settlementId==ai.getAreaId())
            chooseArea(cf, road, ai, loc);
        }
        else {
          if(road.municipalityId == ai.getAreaId())
            chooseArea(cf, road, ai, loc);
        }
      }
      // Any area found ends the search; the later steps run only for roads still without one.
      if(road.area!=null)
        return;

      if(pcodesList!=null) {
        for(int i=0; i<pcodesList.size(); i++) {
          PostalCode pc = (PostalCode) pcodesList.get(i);
          if( road.settlementId>0 ) {
            // When settlements count as cities, a postal settlement is accepted only if no city
            // was requested or its name equals the requested one.
            if( pc.settlementId==road.settlementId
              && ( !cf.treatSettlementAsCity()
                || Road.stringsAreEqual(loc.builtUpArea, null)
                || Road.stringsAreEqual(pc.settlementName, loc.builtUpArea)
                )
            ) {
              chooseArea(cf, road, pc.toArea(true), loc);
            }
          } else if(pc.municipalityId == road.municipalityId) {
            chooseArea(cf, road, pc.toArea(true), loc);
          }
        }
        if(road.area!=null)
          return;
      }
      
      if(cf.treatSettlementAsCity() ) {
        for(int i=0; i<validList.size(); i++) {
          AdminArea ai = (AdminArea) validList.get(i);
          if(road.municipalityId>0&&road.municipalityId==ai.getAreaId())
            chooseArea(cf, road, ai, loc);
        }
        if(road.area!=null)
          return;
        // This second postal pass drops the city-name condition of the first.
        if(pcodesList != null) {
          for(int i=0; i<pcodesList.size(); i++) {
            PostalCode pc = (PostalCode) pcodesList.get(i);
            if( road.settlementId>0 ) {
              if( pc.settlementId==road.settlementId ) {
                chooseArea(cf, road, pc.toArea(true), loc);
              }
            } else if(pc.municipalityId == road.municipalityId) {
              chooseArea(cf, road, pc.toArea(true), loc);
            }
          }
          if(road.area!=null)
            return;
        }
      }
            
      // The resolved areas are appended to validList, the caller's candidate list, so later roads
      // can find them there; listm must be non-empty.
      if(road.settlementId>0) {
        Settlement setm = new Settlement(cf, road.settlementId, road.dca, road.languageCode);
        ArrayList listm = setm.resolve();
        validList.addAll(listm);
        road.area = (AdminArea)listm.get(0);
      }
      else if(road.municipalityId>0) {
        Municipality mun = new Municipality(cf, road.municipalityId, road.dca, road.languageCode);
        ArrayList listm = mun.resolve();
        validList.addAll(listm);
        road.area = (AdminArea)listm.get(0);
      }
    }

    // Reads the settlement, municipality and region names of the road in the
    // given languages from the area table and sets road.area; when nothing is
    // found with the alias filter, the lookup is repeated without it.
    void setRoadArea(CountryProfile cf, Road road,ArrayList<String> langCode, boolean isAlias) {
        String lcode;
        //define a array containing all three language code.
        ArrayList<String> lcodes = new ArrayList<String>();
        // lcodes always gets exactly three entries, one per language slot in the query, with the
        // literal "XXX" taking the place of each null or blank code.
        if ( (langCode.get(0) != null) && (langCode.get(0).trim().length() != 0) ) {
            lcodes.add(langCode.get(0));
        }
        else
        {
            lcodes.add("XXX");
        }
        if ( (langCode.get(1) != null) && (langCode.get(1).trim().length() != 0) ) {
            lcodes.add(langCode.get(1));
        }
        else
        {
            lcodes.add("XXX");
        }
        if ( (langCode.get(2) != null) && (langCode.get(2).trim().length() != 0) ) {
            lcodes.add(langCode.get(2));
        }
        else
        {
            lcodes.add("XXX");
        }
        
        // lcode is the preferred language for ordering rows. It is the primary language only when
        // the first code is null, so a blank first code stays blank.
        if ( (langCode.get(0) == null) ) {
            lcode = cf.getPrimaryLangCode();
        }
        else
        {
            lcode = langCode.get(0);
        }
        log.finest("Log #1 Before: lcode and cf.getPrimaryLangCode() and isAlias in GenericGeocoder.setRoadArea method: {0}{1}{2}", new String[]{lcode, cf.getPrimaryLangCode(),String.valueOf(isAlias)});
        // The IN list only decides which name column is read: real_name for the primary language
        // or no language, and area_name for another requested language.
        String langString2 = getLangConstraint2(cf, langCode);
        log.finest("Log #2 langString in GenericGeocoder.setRoadArea method: {0}", new String[]{langString2});
        String colName;
        if ( langString2 == null || langString2.trim().length() == 0 ) {
            langString2 = " IN ('" + cf.getPrimaryLangCode() + "')";
            colName = "real_name";
        }
        else {
            if(lcode==null||lcode.trim().length()==0 ||
              (lcode.equalsIgnoreCase(cf.getPrimaryLangCode())) || !(langString2.toLowerCase().contains(lcode.toLowerCase()))) {
                colName = "real_name";
            }
            else
                colName = "area_name";
        }        
        if(langString2!=null)
          langString2 = langString2.toUpperCase();     
        int caseNum = 0;
        // Saved before alias mapping changes the ids, so the non-alias rerun starts from the
        // original ids.
        long origSettlementId = road.settlementId;
        long origMunicipalityId = road.municipalityId;
        log.finest("Log #3 After: langCode and cf.getPrimaryLangCode() and isAlias in GenericGeocoder.setRoadArea method: {0}{1}{2}", new String[]{langCode.toString(), cf.getPrimaryLangCode(),String.valueOf(isAlias)} );
        // requested language differs from the country primary language
        boolean altLang = lcode != null && lcode.trim().length() != 0 && !lcode.equalsIgnoreCase(cf.getPrimaryLangCode());
        // altLang adds a second ordering key per table, so rows in the requested language sort
        // first and rows in the primary language second.
        String selectSql;
        String orderBy;
        String lengthOrder;
        // Settlement roads join the settlement (a), its municipality (b) and its region (c), with
        // b and c joined only when the profile allows those levels. Bind positions are fixed per
        // table: 1 to 4 for a, 5 to 8 for b, 9 to 11 for c, and 12 onward for ordering, whichever
        // tables are present.
        if(road.settlementId>0) {
            selectSql = "select DISTINCT a." + colName + ", a.lang_code, a.transliteration_type "
                + (cf.municipalityIsAllowed() ? ", b." + colName + ", b.lang_code, b.transliteration_type " : " ")
                + (cf.regionIsAllowed() ? ", c." + colName + ", c.lang_code, c.transliteration_type " : " ")
                + "from " + cf.getAreaTableName() + " a "
                + (cf.municipalityIsAllowed() ? ", " + cf.getAreaTableName() + " b " : " ")
                + (cf.regionIsAllowed() ? ", " + cf.getAreaTableName() + " c " : " ")
                + "where a.area_id=:1  AND (a.lang_code=:2 OR a.lang_code=:3 OR a.lang_code=:4 ) "
                + (cf.municipalityIsAllowed()
                    ? " and b.area_id=:5  AND (b.lang_code=:6 OR b.lang_code=:7 OR b.lang_code=:8 ) " : " ")
                + (cf.regionIsAllowed()
                    ? (cf.municipalityIsAllowed()
                        ? " and b.level" + cf.getRegionLevel() + "_area_id=c.area_id "
                        : " and a.level" + cf.getRegionLevel() + "_area_id=c.area_id ")
                      + " AND (c.lang_code=:9 OR c.lang_code=:10 OR c.lang_code=:11 ) " : " ");
            if( cf.regionIsAllowed() )
            {
                if( cf.municipalityIsAllowed() )
                {
                    if ( altLang ) {
                        caseNum = 1;
                        // instr(upper(code), upper(lang_code)) is positive when the row's language
                        // appears in the bound code and 0 otherwise, so DESC puts matching rows
                        // first. With lcode FRE and primary ENG, a FRE row scores 1 on the first
                        // key and leads, while an ENG row scores 0 there and 1 on the second key.
                        orderBy = "order by instr(upper(:12), upper(a.lang_code)) DESC, instr(upper(:13), upper(a.lang_code)) DESC, instr(upper(:14), upper(b.lang_code)) DESC, instr(upper(:15), upper(b.lang_code)) DESC, instr(upper(:16), upper(c.lang_code)) DESC, instr(upper(:17), upper(c.lang_code)) DESC";
                        // Ties go to longer names, since sorting the negated length ascending puts
                        // the longest name first.
                        lengthOrder = " , -length(a." + colName + "), -length(b." + colName + "), -length(c." + colName + ") ";
                    }
                    else {
                        caseNum = 2;
                        orderBy = "order by instr(upper(:12), upper(a.lang_code)) DESC, instr(upper(:13), upper(b.lang_code)) DESC, instr(upper(:14), upper(c.lang_code)) DESC";
                        lengthOrder = " , -length(a." + colName + "), -length(b." + colName + "), -length(c." + colName + ") ";
                    }
                }
                else if ( altLang ) {
                    caseNum = 3;
                    orderBy = "order by instr(upper(:12), upper(a.lang_code)) DESC, instr(upper(:13), upper(a.lang_code)) DESC, instr(upper(:14), upper(c.lang_code)) DESC, instr(upper(:15), upper(c.lang_code)) DESC";
                    lengthOrder = " , -length(a." + colName + "), -length(c." + colName + ") ";
                }
                else
                {  
                    caseNum = 4;
                    orderBy = "order by instr(upper(:12), upper(a.lang_code)) DESC, instr(upper(:13), upper(c.lang_code)) DESC";
                    lengthOrder = " , -length(a." + colName + "), -length(c." + colName + ") ";
                }
            }          
            else if(cf.municipalityIsAllowed())
            {
                if ( altLang ) {
                    caseNum = 5;
                    orderBy = "order by instr(upper(:12), upper(a.lang_code)) DESC, instr(upper(:13), upper(a.lang_code)) DESC, instr(upper(:14), upper(b.lang_code)) DESC, instr(upper(:15), upper(b.lang_code)) DESC";
                    lengthOrder = " , -length(a." + colName + "), -length(b." + colName + ") ";
                }
                else
                {
                    caseNum = 6;
                    orderBy = "order by instr(upper(:12), upper(a.lang_code)) DESC, instr(upper(:13), upper(b.lang_code)) DESC";
                    lengthOrder = " , -length(a." + colName + "), -length(b." + colName + ") ";
                }
            } 
            else if ( altLang ) {
                caseNum = 7;
                orderBy = "order by instr(upper(:12), upper(a.lang_code)) DESC, instr(upper(:13), upper(a.lang_code)) DESC";
                lengthOrder = " , -length(a." + colName + ") ";
            }
            else
            {
                caseNum = 8;
                orderBy = "order by instr(upper(:12), upper(a.lang_code)) DESC";
                lengthOrder = " , -length(a." + colName + ") ";
            }
        } else if(road.municipalityId>0) {
            // Municipality roads read the municipality (b) and, when allowed, its region (c); the
            // region language binds are 5 to 7, and the ordering binds start at 8.
            selectSql = "select DISTINCT b." + colName + ", b.lang_code, b.transliteration_type "
                + (cf.regionIsAllowed() ? ", c." + colName + ", c.lang_code, c.transliteration_type " : " ")
                + "from " + cf.getAreaTableName() + " b "
                + (cf.regionIsAllowed() ? ", " + cf.getAreaTableName() + " c " : " ")
                + "where b.area_id=:1  AND (b.lang_code=:2 OR b.lang_code=:3 OR b.lang_code=:4 )"
                + (cf.regionIsAllowed()
                    ? " and b.level" + cf.getRegionLevel()
                      + "_area_id=c.area_id  AND (c.lang_code=:5 OR c.lang_code=:6 OR c.lang_code=:7 )" : " ");
            if( cf.regionIsAllowed() )
            {
                if ( altLang ) {
                    caseNum = 9;
                    orderBy = "order by instr(upper(:8), upper(b.lang_code)) DESC, instr(upper(:9), upper(b.lang_code)) DESC, instr(upper(:10), upper(c.lang_code)) DESC, instr(upper(:11), upper(c.lang_code)) DESC";
                    lengthOrder = " , -length(b." + colName + "), -length(c." + colName + ") ";
                } 
                else
                {
                    caseNum = 10;
                    orderBy = "order by instr(upper(:8), upper(b.lang_code)) DESC, instr(upper(:9), upper(c.lang_code)) DESC";
                    lengthOrder = " , -length(b." + colName + "), -length(c." + colName + ") ";
                }
            }
            else if ( altLang ) {
                caseNum = 11;
                orderBy = "order by instr(upper(:8), upper(b.lang_code)) DESC, instr(upper(:9), upper(b.lang_code)) DESC";
                lengthOrder = " , -length(b." + colName + ") ";
            } 
            else
            {
                caseNum = 12;
                orderBy = "order by instr(upper(:8), upper(b.lang_code)) DESC";
                lengthOrder = " , -length(b." + colName + ") ";
            }
        } else {
            //if no id is specified we cant set the area at all
            if(road.regionId<=0) {
                // A road with no positive settlement, municipality or region id keeps its area
                // unchanged.
                return;
            }
            // Region roads read only the region row, and their ordering binds start at 5.
            selectSql = "select DISTINCT c." + colName + ", c.lang_code, c.transliteration_type from " + cf.getAreaTableName()
                + " c where c.area_id=:1 AND (c.lang_code=:2 OR c.lang_code=:3 OR c.lang_code=:4 ) ";
            if ( altLang ) {
                caseNum = 13;
                orderBy = "order by instr(upper(:5), upper(c.lang_code)) DESC, instr(upper(:6), upper(c.lang_code)) DESC";
                lengthOrder = " , -length(c." + colName + ") ";
            } 
            else {
                caseNum = 14;
                orderBy = "order by instr(upper(:5), upper(c.lang_code)) DESC";
                lengthOrder = " , -length(c." + colName + ") ";
            }
        }
        // The final query is the select, then the language ordering, then the length ordering.
        String query = selectSql + orderBy + lengthOrder;
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        String settlementRet = null;
        String municipalityRet = null;
        String regionRet = null;
        String setLang = null;
        String munLang = null;
        String regLang = null;
        String setTrans = null;
        String munTrans = null;
        String regTrans = null;
      
        try {
            con = cf.getConfig().getConnection();
            log.finest( "Log #4 the sql query in GenericGeocoder.setRoadArea method: {0}", new String[]{query});
            ps = con.prepareStatement(query);
            // In alias mode the road's settlement and municipality ids are replaced by their
            // official ancestor ids, looked up in the road's language, the second code. The
            // originals were saved above so a failed lookup can be rerun with them.
            if(isAlias) {
              // map alias area ids to the ids of their official names
              long sId = getOfficialAreaId(cf, road.settlementId, cf.getSettlementLevel(), langCode.get(1), road.countryCode, true);
              log.finest("Log #4.1 from GenericGeocoder.getOfficialareaId method we got in GenericGeocoder.setRoadArea method: sId,road.settlementId,cf.getSettlementLevel(),road.languageCode,road.countryCode,isAlias, caseNum: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(sId),String.valueOf(road.settlementId),String.valueOf(cf.getSettlementLevel()),road.languageCode,road.countryCode,String.valueOf(isAlias),String.valueOf(caseNum)});              
              if(sId>0) {
                 road.settlementId = sId;
                 log.finest("Log #4.2 sId>0 so assigned to road.settlementId in GenericGeocoder.setRoadArea method: sId,road.settlementId,cf.getSettlementLevel(),road.languageCode,road.countryCode,isAlias, caseNum: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(sId),String.valueOf(road.settlementId),String.valueOf(cf.getSettlementLevel()),road.languageCode,road.countryCode,String.valueOf(isAlias),String.valueOf(caseNum)});                 
              }
              // The municipality id is mapped only when the profile allows municipalities and the
              // road has one.
              if(cf.municipalityIsAllowed()&&road.municipalityId>0) {
                log.finest("Log #4.3 cf.municipalityIsAllowed() && road.municipalityId>0 in GenericGeocoder.setRoadArea method: sId,road.settlementId,cf.getSettlementLevel(),road.languageCode,road.countryCode,road.municipalityId,isAlias, caseNum: {0}{1}{2}{3}{4}{5}{6}{7}", new String[]{String.valueOf(sId),String.valueOf(road.settlementId),String.valueOf(cf.getSettlementLevel()),road.languageCode,road.countryCode,String.valueOf(road.municipalityId),String.valueOf(isAlias),String.valueOf(caseNum)});              
                long mId = getOfficialAreaId(cf, road.municipalityId, cf.getMunicipalityLevel(), langCode.get(1), road.countryCode, true);
                log.finest("Log #4.4 cf.municipalityIsAllowed() && road.municipalityId>0 in GenericGeocoder.setRoadArea method: mId,sId,road.settlementId,cf.getSettlementLevel(),road.languageCode,road.countryCode,road.municipalityId,isAlias, caseNum: {0}{1}{2}{3}{4}{5}{6}{7}{8}", new String[]{String.valueOf(mId),String.valueOf(sId),String.valueOf(road.settlementId),String.valueOf(cf.getSettlementLevel()),road.languageCode,road.countryCode,String.valueOf(road.municipalityId),String.valueOf(isAlias),String.valueOf(caseNum)});              
                if(mId>0) {
                  road.municipalityId = mId;
                  log.finest("Log #4.5 mId>0 so assigned to road.municipalityId and cf.municipalityIsAllowed() && road.municipalityId>0 in GenericGeocoder.setRoadArea method: mId,sId,road.settlementId,cf.getSettlementLevel(),road.languageCode,road.countryCode,road.municipalityId,isAlias, caseNum: {0}{1}{2}{3}{4}{5}{6}{7}{8}", new String[]{String.valueOf(mId),String.valueOf(sId),String.valueOf(road.settlementId),String.valueOf(cf.getSettlementLevel()),road.languageCode,road.countryCode,String.valueOf(road.municipalityId),String.valueOf(isAlias),String.valueOf(caseNum)});              
                }
              }
            }
            int nextIdx = 3;
            if(road.settlementId>0) { //setting parameters starts here.
               log.finest("Log #5 First 2 bind vars for settlement id case: prn#1 road.languageCode, road.settlementId(bindvar), langCode, road.municipalityId, langCode, caseNum in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{road.languageCode, String.valueOf(road.settlementId), langCode.toString(), String.valueOf(road.municipalityId), langCode.toString(), String.valueOf(caseNum)});               
               // Bind values follow caseNum. Each table's three language slots get lcodes in
               // order. The ordering slots get lcode and the primary language in the
               // alternate-language cases, and only the primary language otherwise.
               ps.setLong(1, road.settlementId);
               if(cf.municipalityIsAllowed()) {
                  log.finest("Log #6 cf.municipalityIsAllowed() in settlement id case: 2nd bind vars prn#2 road.languageCode, road.municipalityId(bindvar), langCode, caseNum in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}", new String[]{road.languageCode, String.valueOf(road.municipalityId), langCode.toString(), String.valueOf(caseNum)}); 
                  ps.setLong(5, road.municipalityId);
               }
            if(caseNum == 1)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(6, lcodes.get(0));
              ps.setString(9,lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(7, lcodes.get(1));
              ps.setString(10,lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(8, lcodes.get(2));
              ps.setString(11,lcodes.get(2));

              ps.setString(12, lcode);
              ps.setString(13, cf.getPrimaryLangCode());
              ps.setString(14, lcode);
              ps.setString(15, cf.getPrimaryLangCode());
              ps.setString(16, lcode);
              ps.setString(17, cf.getPrimaryLangCode());
             }
            else if(caseNum == 2)
            {
                 ps.setString(2, lcodes.get(0));
                 ps.setString(6, lcodes.get(0));
                 ps.setString(9, lcodes.get(0));
                 ps.setString(3, lcodes.get(1));
                 ps.setString(7, lcodes.get(1));
                 ps.setString(10,lcodes.get(1));
                 ps.setString(4, lcodes.get(2));
                 ps.setString(8, lcodes.get(2));
                 ps.setString(11,lcodes.get(2));
                 ps.setString(12, cf.getPrimaryLangCode());
                 ps.setString(13, cf.getPrimaryLangCode());
                 ps.setString(14, cf.getPrimaryLangCode());
            }
            else if(caseNum == 3)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(9, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(10,lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(11,lcodes.get(2));
              ps.setString(12, lcode);
              ps.setString(13, cf.getPrimaryLangCode());
              ps.setString(14, lcode);
              ps.setString(15, cf.getPrimaryLangCode());
             }
            else if(caseNum == 4)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(9, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(10,lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(11,lcodes.get(2));
              ps.setString(12, cf.getPrimaryLangCode());
              ps.setString(13, cf.getPrimaryLangCode());
             }
            else if(caseNum == 5)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(6, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(7, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(8, lcodes.get(2));
              ps.setString(12, lcode);
              ps.setString(13, cf.getPrimaryLangCode());
              ps.setString(14, lcode);
              ps.setString(15, cf.getPrimaryLangCode());
             }
            else if(caseNum == 6)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(6, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(7, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(8, lcodes.get(2));
              ps.setString(12, cf.getPrimaryLangCode());
              ps.setString(13, cf.getPrimaryLangCode());
             }
            else if(caseNum == 7)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(12, lcode);
              ps.setString(13, cf.getPrimaryLangCode());
             }
            else if(caseNum == 8)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(12, cf.getPrimaryLangCode());
             }
          } else if(road.municipalityId>0) {
            log.finest("Log #7 First 1 bind var for mun id case: prn#4 road.languageCode, road.municipalityId, langCode in GenericGeocoder.setRoadArea method: {0}{1}{2}", new String[]{road.languageCode, String.valueOf(road.municipalityId), langCode.toString()});    
            ps.setLong(1, road.municipalityId);
            if(caseNum == 9)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(5, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(6, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(7, lcodes.get(2));
              ps.setString(8, lcode);
              ps.setString(9, cf.getPrimaryLangCode());
              ps.setString(10, lcode);
              ps.setString(11, cf.getPrimaryLangCode());
             }
            else if(caseNum == 10)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(5, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(6, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(7, lcodes.get(2));
              ps.setString(8, cf.getPrimaryLangCode());
              ps.setString(9, cf.getPrimaryLangCode());
             }
            else if(caseNum == 11)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(8, lcode);
              ps.setString(9, cf.getPrimaryLangCode());
             }
            else if(caseNum == 12)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(8, cf.getPrimaryLangCode());
             }
          } else if(road.regionId>0) {
            log.finest("Log #8 First 1 bind var for region id case: prn#6 road.languageCode, road.regionid, langCode in GenericGeocoder.setRoadArea method: {0}{1}{2}", new String[]{road.languageCode, String.valueOf(road.regionId), langCode.toString()});    
            ps.setLong(1, road.regionId);
            if(caseNum == 13)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(5, lcode);
              ps.setString(6, cf.getPrimaryLangCode());
             }
            else if(caseNum == 14)
             {
              ps.setString(2, lcodes.get(0));
              ps.setString(3, lcodes.get(1));
              ps.setString(4, lcodes.get(2));
              ps.setString(5, cf.getPrimaryLangCode());
             }
          }
          rs = ps.executeQuery();

          // a row replaces the current name when it is in the requested language without transliteration
          while ( rs.next() ) {
            // Rows arrive best first. A row's name replaces the one held for its level when none
            // is held yet. It also replaces it when the row is in lcode without transliteration
            // and the held name is in another language or is transliterated.
            String langTemp = null;
            String transTemp = null;
            // Column positions follow the select list: 1 to 3 are the settlement, then 4 to 6 the
            // municipality and 7 to 9 the region when municipalities are allowed, or 4 to 6 the
            // region when they are not.
            if (road.settlementId>0) {
              String lang = rs.getString(2);
              String trans = rs.getString(3);
              log.finest("Log #9 road.settlementId>0 retreive lang from area table as lang in GenericGeocoder.setRoadArea method: {0}{1}", new String[]{String.valueOf(road.settlementId) , lang});
              if ( (settlementRet == null) ||
                   (!setLang.equalsIgnoreCase(lcode) && lang.equalsIgnoreCase(lcode) && trans == null) ||
                   (lang.equalsIgnoreCase(lcode) && trans == null && setTrans != null) ) {
                log.finest("Log #10 road.settlementId>0 either settlement null or !setLang.equalsIgnoreCase(langCode) setlang, lang, langCode, setTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), setLang, lang, langCode.toString(), setTrans, trans});
                settlementRet = rs.getString(1);
                setLang = lang;
                setTrans = trans; 
                log.finest("Log #11 road.settlementId>0 either settlement null or !setLang.equalsIgnoreCase(langCode) setlang reassigned to lang, lang, langCode, setTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), setLang, lang, langCode.toString(), setTrans, trans});
              }

              if (cf.municipalityIsAllowed()) {
                String mLang = rs.getString(5);
                String mTrans = rs.getString(6);
                log.finest("Log #12 road.settlementId>0 cf.municipalityIsAllowed() munlang, lang, langCode, munTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), munLang, mLang, langCode.toString(), munTrans, mTrans});
                if ( (municipalityRet == null) ||
                     (!munLang.equalsIgnoreCase(lcode) && mLang.equalsIgnoreCase(lcode) && mTrans == null) ||
                     (mLang.equalsIgnoreCase(lcode) && mTrans == null && munTrans != null) ) {
                  log.finest("Log #13 road.settlementId>0 either munip null or !munLang.equalsIgnoreCase(langCode) munlang, lang, langCode, munTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), munLang, mLang, langCode.toString(), munTrans, mTrans});
                  municipalityRet = rs.getString(4);
                  munLang = mLang;
                  munTrans = mTrans; 
                  log.finest("Log #14 road.settlementId>0 either munip null or !munLang.equalsIgnoreCase(langCode) munlang reassigned to lang, lang, langCode, munTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), munLang, mLang, langCode.toString(), munTrans, mTrans});
                }

                if (cf.regionIsAllowed()) {
                  String rLang = rs.getString(8);
                  String rTrans = rs.getString(9);
                  log.finest("Log #15 road.settlementId>0 cf.regionIsAllowed() reglang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), regLang, rLang, langCode.toString(), regTrans, rTrans});
                  if ( (regionRet == null) ||
                       (!regLang.equalsIgnoreCase(lcode) && rLang.equalsIgnoreCase(lcode) && rTrans == null) ||
                       (rLang.equalsIgnoreCase(lcode) && rTrans == null && regTrans != null) ) {
                    log.finest("Log #16 road.settlementId>0 either region null or !regLang.equalsIgnoreCase(langCode) reglang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), regLang, rLang, langCode.toString(), regTrans, rTrans});
                    regionRet = rs.getString(7);
                    regLang = rLang;
                    regTrans = rTrans;
                    log.finest("Log #17 road.settlementId>0 either region null or !regLang.equalsIgnoreCase(langCode) reglang reassigned to lang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), regLang, rLang, langCode.toString(), regTrans, rTrans});
                  }
                }
              }
              else if (cf.regionIsAllowed()) {
                String rLang = rs.getString(5);
                String rTrans = rs.getString(6);
                log.finest("Log #18 road.settlementId>0 cf.regionIsAllowed() reglang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), regLang, rLang, langCode.toString(), regTrans, rTrans});
                if ( (regionRet == null) ||
                     (!regLang.equalsIgnoreCase(lcode) && rLang.equalsIgnoreCase(lcode) && rTrans == null) ||
                     (rLang.equalsIgnoreCase(lcode) && rTrans == null && regTrans != null) ) {
                  log.finest("Log #19 road.settlementId>0 either region null or !regLang.equalsIgnoreCase(langCode) reglang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), regLang, rLang, langCode.toString(), regTrans, rTrans});
                  regionRet = rs.getString(4);
                  regLang = rLang;
                  regTrans = rTrans;
                  log.finest("Log #20 road.settlementId>0 either region null or !regLang.equalsIgnoreCase(langCode) reglang reassigned to lang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}", new String[]{String.valueOf(road.settlementId), regLang, rLang, langCode.toString(), regTrans, rTrans});
                }
              }
            }
            else if(road.municipalityId>0) {
              // Municipality roads read the municipality from columns 1 to 3 and the region from
              // columns 4 to 6.
              String lang = rs.getString(2);
              String trans = rs.getString(3);
              log.finest("Log #21 road.settlementId is not >0 cf.municipalityIsAllowed() municipality, munlang, lang, langCode, munTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(road.settlementId), municipalityRet, munLang, lang, langCode.toString(), munTrans, trans});
              if ( (municipalityRet == null) ||
                   (!munLang.equalsIgnoreCase(lcode) && lang.equalsIgnoreCase(lcode) && trans == null) || 
                   (lang.equalsIgnoreCase(lcode) && trans == null && munTrans != null) ) {
                log.finest("Log #22 road.settlementId is not >0 either munip null or !munLang.equalsIgnoreCase(langCode) municipality, munlang, lang, langCode, munTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(road.settlementId), municipalityRet, munLang, lang, langCode.toString(), munTrans, trans});
                municipalityRet = rs.getString(1);
                munLang = lang;
                munTrans = trans;
                log.finest("Log #23 road.settlementId is not >0 either munip null or !munLang.equalsIgnoreCase(langCode) muncipality, munlang reassigned to lang, lang, langCode, munTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(road.settlementId), municipalityRet, munLang, lang, langCode.toString(), munTrans, trans});
              }
              if (cf.regionIsAllowed()) {
                String rLang = rs.getString(5);
                String rTrans = rs.getString(6);
                log.finest("Log #24 road.settlementId is not >0 cf.regionIsAllowed() region, reglang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(road.settlementId), regionRet, regLang, rLang, langCode.toString(), regTrans, rTrans});
                if ( (regionRet == null) || 
                     (!regLang.equalsIgnoreCase(lcode) && rLang.equalsIgnoreCase(lcode) && rTrans == null) ||
                     (rLang.equalsIgnoreCase(lcode) && rTrans == null && regTrans != null) ) {
                  log.finest("Log #25 road.settlementId is not >0 either region null or !regLang.equalsIgnoreCase(langCode) region, reglang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(road.settlementId), regionRet, regLang, rLang, langCode.toString(), regTrans, rTrans});
                  regionRet = rs.getString(4);
                  regLang = rLang;
                  regTrans = rTrans;
                  log.finest("Log #26 road.settlementId is not >0 either region null or !regLang.equalsIgnoreCase(langCode) region, reglang reassigned to lang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(road.settlementId), regionRet, regLang, rLang, langCode.toString(), regTrans, rTrans});
                }
              }
            }
            else {
              log.finest("Log #27 road.settlementId is not >0 cf.regionIsAllowed() region, reglang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(road.settlementId), regionRet, regLang, langTemp, langCode.toString(), regTrans, transTemp});
              String lang = rs.getString(2);
              String trans = rs.getString(3);
              if ( (regionRet == null) ||
                   (!regLang.equalsIgnoreCase(lcode) && lang.equalsIgnoreCase(lcode) && trans == null) ||
                   (lang.equalsIgnoreCase(lcode) && trans == null && regTrans != null) ) 
              {
                log.finest("Log #28 road.settlementId is not >0 either region null or !regLang.equalsIgnoreCase(langCode) region, reglang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadName method: {0}{1}{2}{3}{4}{5}{6}", new String[]{String.valueOf(road.settlementId), regionRet, regLang, lang, langCode.toString(), regTrans, trans});
                regionRet = rs.getString(1);
                regLang = lang;
                regTrans = trans;
                log.finest("Log #29 road.settlementId is not >0 either region null or !regLang.equalsIgnoreCase(langCode) region, reglang reassigned to lang, lang, langCode, regTrans, trans in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5]{6}", new String[]{String.valueOf(road.settlementId), regionRet, regLang, lang, langCode.toString(), regTrans, trans});                            
              } 
              // For region roads the area is rebuilt after each row, and the block after the loop
              // builds it again with the final name and language.
              road.area = new Region(cf, regionRet);
              road.area.realName = regionRet;
              log.finest("Log #30 road.settlementId is not >0 either region null or !regLang.equalsIgnoreCase(langCode) region, reglang reassigned to lang, lang, langCode, regTrans, trans, road.area.realName, region, road.area.area_id in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}{7}", new String[]{String.valueOf(road.settlementId), regionRet, regLang, lang, langCode.toString(), regTrans, trans, String.valueOf(road.area.areaId)});  
            }
          }
          // The area is built from the best names found. Settlement and region roads also adopt
          // the chosen language, while a municipality road keeps its own.
          if(road.settlementId > 0) {
            road.area = new Settlement(cf, settlementRet, municipalityRet, regionRet);
            road.area.realName = settlementRet;
            road.area.languageCode = setLang;
            road.languageCode = setLang;
            log.finest("Log #31 ====== settlement case ========: settlement,mun,reg,setlang, road.languageCode,road.area.languageCode,road.area.realName prn#7 in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}{5}{6}", new String[]{settlementRet,municipalityRet, regionRet, setLang, road.languageCode,road.area.languageCode,road.area.realName});               
          }
          else if(road.municipalityId > 0) {
            road.area = new Municipality(cf, municipalityRet, regionRet);
            road.area.realName = municipalityRet;
            road.area.languageCode = munLang;
            log.finest("Log #32 ======= mun case ===============: mun,reg,munlang,road.languageCode,road.area.languageCode,road.area.realName prn#8 in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4]{5}", new String[]{municipalityRet, regionRet, munLang, road.languageCode,road.area.languageCode, road.area.realName});               
          }
          else {
            road.area = new Region(cf, regionRet);
            road.area.realName = regionRet;
            road.area.languageCode = regLang;
            road.languageCode = regLang;
            log.finest("Log #33 ====== region case ==============: reg,reglang,road.languageCode,road.area.languageCode,road.area.realName prn#9 in GenericGeocoder.setRoadArea method: {0}{1}{2}{3}{4}", new String[]{regionRet, regLang, road.languageCode,road.area.languageCode, road.area.realName});               
          }
          // When no name is found in alias mode, the original ids are restored and the lookup runs
          // once more without alias mapping. That run cannot recurse again, because isAlias is
          // then false.
          if(Road.stringsAreEqual(road.area.realName, null)&&isAlias) {
            log.finest( "Log #34 =====<<<<<<<<  cant find area >>>>>>>======= within GenericGeocoder.setRoadArea method so invoke second setAreaName method with false isAlias and origSettlementId and origMunicipalityId: {0}{1}", new String[]{String.valueOf(origSettlementId),String.valueOf(origMunicipalityId)});
            road.settlementId = origSettlementId;
            road.municipalityId = origMunicipalityId;
            setRoadArea(cf, road, langCode, false);
          }
        }  catch ( SQLException sqle ) {
          // Error code 904 in alias mode also triggers the non-alias rerun; any other SQL failure
          // is only logged.
          if(sqle.getErrorCode()==904&&isAlias) {
            log.finest("Log #35 isAlias true and sql exception happened with 904 code in GenericGeocoder.setRoadArea method: {0} now calling setRoadArea method with isAlias as false with langCode and road.languageCode: {1}{2}", new String[]{sqle.getMessage(), langCode.toString(), road.languageCode});                                 
            setRoadArea(cf, road, langCode, false);
          }
          else {
            log.finest("Log #36 sql exception occured in GenericGeocoder.setRoadArea method: {0}", new String[]{sqle.getMessage()});
            log.error(sqle);
          }
        }
        catch ( Exception excp ) {
            log.finest("Log #37 generic exception1 occured in GenericGeocoder.setRoadArea method: {0}", new String[]{excp.getMessage()});
            log.error(excp);
        }
        finally {
          // The result set, statement and connection are closed in separate try blocks so one
          // failing close does not stop the others; the connection is handed back only when
          // connIsJ2EE is set.
          try {
            if (rs != null) {
              rs.close();
              rs = null;
            }
          }  catch ( Exception excp ) {
            log.finest("Log #38 generic exception2 occured in GenericGeocoder.setRoadArea method: {0}", new String[]{excp.getMessage()});
            log.error(excp);
          }
          try {
             if ( ps != null ) {
              ps.close();
              ps = null;
             }
          } catch ( Exception excp ) {
            log.finest("Log #39 generic exception3 occured in GenericGeocoder.setRoadArea method: {0}", new String[]{excp.getMessage()});
            log.error(excp);
          }
        
          try {
              if ( con != null && cf.getConfig().connIsJ2EE ) {
                  cf.getConfig().release(con);
                  con = null;
              }
          } catch ( Exception exc ) {
              log.finest("Log #40 generic exception4 occured in GenericGeocoder.setRoadArea method: {0}", new String[]{exc.getMessage()});
              log.error(exc);
          }
        }
        
    }

    // Builds " IN ('L1', 'L2', 'L3')" from the non-empty, distinct language codes; null if there are none.
    private String getLangConstraint2(CountryProfile cf, ArrayList<String> langCode) {
        // Codes are upper-cased and kept in their given order, skipping blanks and any code equal,
        // ignoring case, to an earlier one. ("fre", "ENG", "eng") gives " IN ('FRE', 'ENG')", and
        // three blank codes give null.
        String langString2 = "";
        langString2 += " IN (";
        boolean langcode1_flag = (langCode.get(0) != null) && (langCode.get(0).trim().length() != 0);
        boolean langcode2_flag = (langCode.get(1) != null) && (langCode.get(1).trim().length() != 0);
        boolean langcode3_flag = (langCode.get(2) != null) && (langCode.get(2).trim().length() != 0);
        if ( langcode1_flag ) {
            langString2 += ("'" + langCode.get(0).toUpperCase() + "'");
            if ( langcode2_flag ) {
                if ( ! (langCode.get(0).trim().toUpperCase()).equalsIgnoreCase((langCode.get(1).trim().toUpperCase())) ) {
                    langString2 += (", '" + langCode.get(1).toUpperCase() + "'");
                }
                if ( langcode3_flag &&
                     !((langCode.get(0).trim().toUpperCase()).equalsIgnoreCase((langCode.get(2).trim().toUpperCase()))) &&
                     !((langCode.get(1).trim().toUpperCase()).equalsIgnoreCase((langCode.get(2).trim().toUpperCase()))) ) {
                    langString2 += (", '" + langCode.get(2).toUpperCase() + "')");
                }
                else {
                    langString2 += ")";
                }
            }
            else if ( langcode3_flag &&
                      !((langCode.get(0).trim().toUpperCase()).equalsIgnoreCase((langCode.get(2).trim().toUpperCase()))) ) {
                langString2 += (", '" + langCode.get(2).toUpperCase() + "')");
            }
            else {
                langString2 += ")";
            }
        }
        else if ( langcode2_flag ) {
            langString2 += ("'" + langCode.get(1).toUpperCase() + "'");
            if ( langcode3_flag &&
                 !((langCode.get(1).trim().toUpperCase()).equalsIgnoreCase((langCode.get(2).trim().toUpperCase()))) ) {
                langString2 += (", '" + langCode.get(2).toUpperCase() + "')");
            }
            else {
                langString2 += ")";
            }
        }
        else if ( langcode3_flag ) { //Case when only the language 3 exists
            langString2 += "'" + langCode.get(2).toUpperCase() + "')";
        }
        // Only the bare prefix remains when no code is set, and that case becomes null.
        if ( (langString2 != null) && (langString2.equals("") || langString2.equals(" IN ("))) {
            langString2 = null;
        }
        return langString2;
    }
    
    
    /**
     * Returns the area id at the given level of the area with the
     * given id, or the given id if none is found.
     * 
     * @param cf the CountryProfile
     * @param areaId the area id to look up
     * @param level the admin level
     * @param langCode the language code
     * @param countryCode2 the two letter country code
     * @param excludeAlias whether alias rows are excluded
     * @return the area id
     */
    private long getOfficialAreaId(CountryProfile cf, long areaId,
    int level, String langCode, String countryCode2,boolean excludeAlias)
    {
        // A non-positive id returns -1, which callers treat as not found, so they keep their own
        // id.
        if ( areaId <= 0 ) { 
          return -1;
        }
        
        // The query reads the level-N ancestor id of the area, keeping only ancestors that exist
        // in the same language and country at that admin level. With excludeAlias set, alias rows
        // of the area itself are also excluded. rownum < 2 keeps one row.
        String query = "SELECT a.level"+level+"_area_id FROM "
                +cf.getAreaTableName()+" a WHERE a.area_id=:1 AND a.lang_code=:2 AND a.country_code_2=:3 AND "
                + ( excludeAlias?"a.is_alias='F' AND ":" ") + "a.level"+level+"_area_id IN " +
                        "(SELECT b.area_id FROM "+cf.getAreaTableName()+" b " +
                                "WHERE b.lang_code=:4 AND b.country_code_2=:5 AND b.admin_level="+level+") " +
                                "AND rownum<2 ";

        Connection con = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            con = cf.getConfig().getConnection();
            ps = con.prepareStatement(query);
            // The language and country are each bound twice: once for the area row and once for
            // the ancestor subquery.
            ps.setLong(1, areaId);
            ps.setString(2, langCode);
            ps.setString(3, countryCode2);
            ps.setString(4, langCode);
            ps.setString(5, countryCode2);
                
            rs = ps.executeQuery();
                
            // With the alias filter, no row triggers one retry without it; without the filter, no
            // row returns the id unchanged. For area 501 whose level-2 ancestor 77 exists at admin
            // level 2 in the same language and country, 77 is returned.
            if ( rs.next() ) {
                areaId = rs.getLong(1);
            }
            else if(excludeAlias){   // retry without the is_alias filter
                return getOfficialAreaId(cf, areaId,
                                        level, langCode, countryCode2,false);
            }
        }  catch ( SQLException sqle ) {
          // Error code 904 with the alias filter also reruns without it; any other failure is
          // logged and the input id is returned.
          if ( (sqle.getErrorCode() == 904) && excludeAlias )
            areaId = getOfficialAreaId(cf, areaId, level, langCode, countryCode2,false);
          else {
            log.error(sqle);
          }
        }
        catch ( Exception excp ) {
          log.error(excp);
        }
        finally {
          try {
            if (rs != null) {
              rs.close();
              rs = null;
            }
          }
          catch ( Exception excp ) {
            log.error(excp);
          }
          try {
            if ( ps != null ) {
              ps.close();
              ps = null;
            }
          }
          catch ( Exception excp ) {
            log.error(excp);
          }
          try {
            if ( con != null && cf.getConfig().connIsJ2EE ) {
              cf.getConfig().release(con);
              con = null;
            }
          }
          catch ( Exception exc ) {
            log.error(exc);
          }
        }
        
        return areaId;
      }  

    
    /**
     * Matches an address with an intersection.
     *
     * @param cf the CountryProfile
     * @param parser the target country's corresponding AddressParser
     * @param cpois the list of city records
     * @param loc request Geocoder address
     * @return ArrayList the list of matching addresses
     *
     * @exception LBSException  if matchIntersection cannot be performed.
     */
    public ArrayList matchIntersection(CountryProfile cf, AddressParser parser,
    ArrayList cpois, GeocoderAddress loc)  throws LBSException {
        // Without candidate areas there is nothing to search, so an empty list is returned.
        if(cpois==null||cpois.size()==0) return new ArrayList();
        // The cross street is parsed on its own into a fresh address, so its base name, type and
        // affixes are split the same way as the main street's.
        GeocoderAddress refLoc = new GeocoderAddress();
        refLoc.baseName = "";
        refLoc.street = loc.intersectStreet;
        parser.parseStreet(refLoc);
        
        Intersection intersection = new Intersection(cf, loc, refLoc);
        // Intersection.resolve searches the candidate areas for both streets using the request's
        // match mode and result count.
        ArrayList results = intersection.resolve(cfg, cpois, 
            loc.matchMode, loc.nMultiMatch);
        
        if ( results == null ) {
            return new ArrayList();
        }
       
        // One Road object serves every result of the loop, so its ids and languageCode carry over
        // from one iteration to the next.
        Road road = new Road(cf, loc);
        log.finest( "This following log in GenericGeocoder.matchIntersection will help to see if need to set road.languageCode in Road.init method" );
        log.finest( "Printing loc.language and loc.getAddressLanguage() and road.languageCode and profile primary lang in GenericGeocoder.matchIntersection method: {0}{1}{2}{3}", new String[]{loc.language, loc.getAddressLanguage(), road.languageCode,cf.getPrimaryLangCode()});        
        ArrayList addresses = new ArrayList(results.size());
        
        for ( int i = 0;  i < results.size(); i++ ) {
            Intersection intersect = (Intersection) results.get(i);
            boolean isMun = intersect.area.isMunicipality();
            // Only municipality-level intersections get their area renamed. A three-character
            // request language replaces the road language before the language-aware lookup runs.
            // When that lookup finds no name, the road language is reset to the primary language
            // and the lookup runs again.
            if(isMun) {
              road.settlementId = intersect.settlementId;
              road.municipalityId = intersect.municipalityId;
              if(loc.getAddressLanguage() != null && loc.getAddressLanguage().trim().length() == 3) {
                 if(road.languageCode != null && road.languageCode.trim().length() != 0 )
                 {
                    if(!(loc.getAddressLanguage().equalsIgnoreCase(road.languageCode)))
                    {
                        road.languageCode = loc.getAddressLanguage();
                    }
                 }
                 else
                 {
                    road.languageCode = loc.getAddressLanguage(); 
                 }
              }
              setRoadArea(cf, road, new ArrayList<String>(Arrays.asList(new String[]{loc.getAddressLanguage(),road.languageCode, cf.getPrimaryLangCode()})),true );
              if(!Road.stringsAreEqual(road.area.areaName, null)) {
                   intersect.area = road.area;
              } else {
                   log.finest( "The road.languageCode does not have data so rerun setRoadArea method and printing road.lngauageCode, profile primary lang in GenericGeocoder.matchIntersection method: {0}{1}", new String[]{road.languageCode,cf.getPrimaryLangCode()});
                   road.languageCode = cf.getPrimaryLangCode();
                   setRoadArea(cf, road, new ArrayList<String>(Arrays.asList(new String[]{loc.getAddressLanguage(),road.languageCode, cf.getPrimaryLangCode()})),true );
              }
            }
            // Every intersection is converted, whether or not its area was renamed.
            addresses.add(intersect.toAddress(cf, loc));
        }
        
        return addresses;
    }
    
    public ArrayList resolveZipcode(GeocoderAddress loc, 
    CountryProfile cf, AddressFormat addressFormat) {
      PostalCode pcode = null;
      log.finest("In GenericGeocoder.resolveZipCode:");
      // The settlement narrows the postal code lookup when present, and the request language, not
      // the address language, is passed.
      if(loc.settlement != null && loc.settlement.trim().length() != 0) {
          pcode = new PostalCode(cf, loc.postalCode, loc.postalAddonCode, loc.language, loc.settlement);
      } else {
          pcode = new PostalCode(cf, loc.postalCode, loc.postalAddonCode, loc.language);
      }
      // May return null, which geocodeLoc and the postal-code helpers above accept as no codes.
      return pcode.resolve(addressFormat);
    }
    
    private boolean isNull(String s) {
      // Whitespace-only strings count as null.
      if(s==null || s.trim().length()==0) {
        return true;
      }
      else return false;
    }
    
    /**
     * Always returns true.
     */
    public boolean seedTest() {
      return true;
    }
    
    /**
     * Returns all the country list supported by this geocoder.
     * 
     * @return a list of all supported CountryObject.
     */
    @Override
    public ArrayList getCountryList() {
        // Delegates to the profile list given at construction.
        return countryProfiles.getCountryList();
    }  
    
    // Removes suffix, prefix and street type keywords from the full house number
    // and takes the first numeric token as the house number.
    private void pruneHNForLookaheadSearch(GeocoderAddress loc, AddressFormat format) {
      // Runs only when the request had a house number element, and format must then be an
      // AddressFormat. Tokens are split once from the original house number, so every keyword
      // table is checked against the same tokens.
      if ( loc.houseNumberElemExists ) {
        KeywordTable suffixTable = format.getSuffixKeywords();
        KeywordTable prefixTable = format.getPrefixKeywords();
        KeywordTable streetTypeTable = format.getStreetTypeKeywords();
        String[] tokens = loc.fullHouseNumber.split("\\s");
        
        String newHN = loc.fullHouseNumber;
        
        // Suffix keywords are removed first, then prefixes, then street types, each working on the
        // string the one before left.
        newHN = pruneHN(newHN, tokens, suffixTable);
        newHN = pruneHN(newHN, tokens, prefixTable);
        newHN = pruneHN(newHN, tokens, streetTypeTable);
        loc.fullHouseNumber = newHN;
        
        // The pruned number is tokenized with the format's rules, and the first token whose
        // house-number form is all digits becomes houseNumber; if no token qualifies, houseNumber
        // keeps its earlier value. For "12 N" with N a prefix keyword, pruning leaves "12", which
        // is then tokenized.
        String[][] tokens2d = AddressTokenizer.getAddressTokens(new String[]{newHN}, format);
        if(tokens2d[0]==null || tokens2d[0].length<=0 ) { return; }
        for ( int i = 0; i < tokens2d[0].length; i++ ) {
            String hn = format.getHouseNumber(tokens2d[0][i]);
            // Only all-digit forms qualify, so a token whose form is "12A" is passed over in
            // favour of a later purely numeric one.
            if ( !isNull(hn) && hn.matches("\\d+") ) {
                loc.houseNumber = hn;
                break;
            }
        }
      }
    }
    
    /**
     * For every non-blank token that equals, ignoring case, a word of any keyword entry, every
     * case-insensitive occurrence of that word is removed from the whole string, not only the
     * matching token, and the string is trimmed. Keyword entries are split into words, so a
     * multi-word keyword is matched word by word.
     */
    private String pruneHN(String hn, String[] tokens, KeywordTable kt) {
      String newHN = hn;
      for ( int i = 0; i < tokens.length; i++ ) {
        if (isEmpty(tokens[i]))
          continue;
        // scan the keyword table
        String[][] table = null;
        // The table is fetched again for each token, and each of its rows may hold several
        // entries.
        table = kt.getTable();
        for ( int m = 0; m < table.length; m++ ) {
          for ( int n = 0; n < table[m].length; n++ )  {
            String[] ptokens = getWords(table[m][n]);
            for ( int mn = 0; mn < ptokens.length; mn++ ) {
              String tmpStr = ptokens[mn];
              if ( tokens[i].equalsIgnoreCase(tmpStr) ) {
                newHN = newHN.replaceAll( "(?i)"+tmpStr, "").trim();
              }
            }
          }
        }        
      }
      return newHN;
    }
    
    private static String[] getWords (String s) {
      // Splits on single whitespace characters, so consecutive spaces produce empty entries.
      return s.split("\\s");
    }
    
    private static boolean isEmpty(String s) {
      if ( s == null || s.trim().length() == 0 )
        return true;
      else
        return false;
    }
}
