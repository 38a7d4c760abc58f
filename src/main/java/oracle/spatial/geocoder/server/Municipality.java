/*
 * Resolves a municipality-level administrative area by name, optionally narrowed by a region name,
 * or by area id, and turns a resolved municipality into a GeocoderAddress. resolve() reads from
 * the country profile's in-memory admin area cache when municipalities are cached, and otherwise
 * queries the area table over JDBC. Each hit is wrapped in a new Municipality whose constructor
 * copies the matched AdminArea and, when no region name is supplied and the country has a region
 * level, takes the region's real name from a Region lookup on the parent area id. toAddress then
 * fills coordinates, language, hierarchy names and an error mask from which the match code is
 * derived.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

/**
 * A municipality as terminal level of the administrative hierarchy. The
 * municipality has a name and an optional region name to disambiguate municipality
 * names referring to different areas with the same name. If the country contains
 * a region level, and the region name is not specified during object creation, a
 * central interpretation of the municipality will remain.
 */
public class Municipality extends AdminArea {
    /**
     * Shared by all instances; used for error logging and for finest-level tracing of language
     * selection in toAddress.
     */
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.Municipality");
    
    /**
     * Supplies levels, the cache, table names, connections and SRID; resolve paths dereference it
     * without a null check, so every constructor assigns it.
     */
    CountryProfile countryProfile = null;
   
    /**
     * A null region name makes resolveInMemory and resolveInDB search by municipality name alone;
     * a non-null one restricts matches to municipalities under the regions with that name.
     */
    String regionName = null;
    long regionId = -1l;

    /**
     * When set, toAddress takes coordinates from this settlement instead of the municipality
     * centre and also fills the address settlement field.
     */
    Settlement sameNameSettlement = null; // if a given municipality has same
                                            // name as one settlement, all the
                                            // data in the two layers are the
                                            // same
    public Municipality(CountryProfile countryProfile, String areaName, String regionName) {
        this.countryProfile = countryProfile;
        this.areaName = areaName;

        // A region name that Road.stringsAreEqual reports as equal to null leaves the field null,
        // which selects the name-only search paths.
        if (Road.stringsAreEqual(regionName, null)) {
            this.regionName = null; //municipality without a region as non-central
        } else {
            this.regionName = regionName;
        }
    }

    /**
     * Leaves regionName null, so resolution matches on the municipality name only.
     */
    public Municipality(CountryProfile countryProfile, String areaName) {
        this.countryProfile = countryProfile;
        this.areaName = areaName;
    }

    /**
     * Creates a municipality from an area and resolves its region name from the parent area
     * @param countryProfile
     * @param area
     */
    public Municipality(CountryProfile countryProfile, AdminArea area) {
        // Copying comes first because the Region lookup below reads this.dca and
        // this.languageCode.
        copyFromArea(area);

        // Resolve central region
        if (countryProfile.getRegionLevel() > 0) {
            // The parent id is read at the profile's region level from the source area, so the
            // Region is built by id rather than by name.
            long parentAreaId = area.getParentAreaId(countryProfile.getRegionLevel());
            Region centralRegion = new Region(countryProfile, parentAreaId, this.dca, this.languageCode); 
            ArrayList regions = centralRegion.resolve();
            if (regions != null && regions.size() > 0) {
                // Only the first resolved region is used; if none resolves, regionName stays null.
                regionName = ((AdminArea) regions.get(0)).getRealName();
            }
        }

        // The lookup above uses the parameter, so assigning the field last does not affect it.
        this.countryProfile = countryProfile;
    }

    /**
     * Creates a fully qualified Municipality object with the given region. If region is not provided,
     * it is resolved from the parent area when the country has a region level
     * @param countryProfile
     * @param area
     * @param regionName
     */
    public Municipality(CountryProfile countryProfile, AdminArea area, String regionName) {
        // A caller-supplied region name is kept as is; otherwise it is resolved from this object's
        // parent area below.
        copyFromArea(area);
        this.regionName = regionName;
        this.countryProfile = countryProfile;

        // Resolve central region
        if (Road.stringsAreEqual(regionName, null)) {
            if (countryProfile.getRegionLevel() > 0) {
                // getParentAreaId is called on this object, which already holds the copied area's
                // parent ids.
                long parentAreaId = getParentAreaId(countryProfile.getRegionLevel());
                Region centralRegion = new Region(countryProfile, parentAreaId, this.dca, this.languageCode); 

                ArrayList<Region> regions = centralRegion.resolve();
                if (regions != null && regions.size() > 0) {
                    this.regionName = regions.get(0).getRealName();
                }

            } else {
                // Countries without a region level never carry a region name here.
                this.regionName = null;
            }
        } else {
            this.regionName = regionName;
        }


    }

    /**
     * Id-based construction leaves areaName unset, so resolve() goes by id when areaId is
     * positive.
     */
    public Municipality(CountryProfile countryProfile, long areaId, int dca, String languageCode) {
        this.countryProfile = countryProfile;
        this.areaId = areaId;
        this.dca = dca;
        this.languageCode = languageCode;
    }

    /**
     * The municipality id is simply the inherited area id.
     */
    public long getMunicipalityId() {
        return areaId;
    }

    @Override
    public boolean isMunicipality() {
        return true;
    }

    /**
     * Computes the address object from the municipality object
     * @param inputAddress
     */
    @Override
    public GeocoderAddress toAddress(CountryProfile profile, GeocoderAddress inputAddress) {
        // A fresh address is built; only id, luceneProcessed, match vector detail, match mode and
        // input vector are carried over from the input.
        GeocoderAddress address = new GeocoderAddress();
        address.id = inputAddress.id;
        address.municipality = this.realName;        //matched municipality
        address.postalCode = this.postalCode;
        address.coordinates = new double[2];
        // Coordinates come from the same-name settlement when one is linked, otherwise from this
        // municipality's centre.
        if(sameNameSettlement!=null){
		    address.coordinates[0] = sameNameSettlement.centerLongitude; 
		    address.coordinates[1] = sameNameSettlement.centerLatitude;		
		    address.settlement = this.realName;
        } else {               //only munipality located
        	address.coordinates[0] = this.centerLongitude; 
        	address.coordinates[1] = this.centerLatitude;      	
        }
        address.edgeId = this.roadSegmentId;
        address.country = countryCode2;
        address.luceneProcessed = inputAddress.luceneProcessed;
        log.finest("Before assignment address.language, inputAddress.getAddressLanguage(), this.languageCode in Municipality.toAddress method:{0}{1}{2}",new String[]{address.language, inputAddress.getAddressLanguage(), this.languageCode});
        
        // Language precedence: this municipality's non-blank languageCode wins; otherwise a
        // non-blank input address language; otherwise the profile's primary language. Example:
        // languageCode "", primary "ENG", input "FRE" gives "FRE", while input "" gives "ENG".
        if (languageCode == null || languageCode.trim().length() == 0) {
        	if(profile.getPrimaryLangCode() == null || profile.getPrimaryLangCode().trim().length() == 0){
        		if(inputAddress.getAddressLanguage() == null || inputAddress.getAddressLanguage().trim().length() == 0){
        	        // All three are blank, so the blank or null own value is used.
        	        address.language = this.languageCode;
        		} else {
        			address.language= inputAddress.getAddressLanguage();
        		}
        	} else {
        		if(inputAddress.getAddressLanguage() == null || inputAddress.getAddressLanguage().trim().length() == 0)
        			address.language = profile.getPrimaryLangCode();
        		else{
        			address.language = inputAddress.getAddressLanguage();
        		}
        	}
        } else {
        	address.language = this.languageCode;
        }
        log.finest("After assignment address.language, inputAddress.getAddressLanguage(), this.languageCode in Municipality.toAddress method:{0}{1}{2}",new String[]{address.language, inputAddress.getAddressLanguage(), this.languageCode});

        address.dca = this.dca;
        // Municipality results always report side 'L'.
        address.side = 'L';		//constant
        address.builtUpArea = this.realName; 
        // Region name goes into order1 and may be null when none was given or resolved.
        address.order1 = this.regionName;
        // The mask starts from a fixed template; only positions 10 and 15 are changed in this
        // method.
        address.errorMessage = new StringBuffer("???????????281C??");
        // Indexes are zero-based StringBuffer positions.
        address.errorMessage.setCharAt(10, 'B'); // mark responsible element as
                                                    // municipality

        if ((Road.stringsAreEqual(inputAddress.postalCode, "")
                || Road.stringsAreEqual(postalCode, inputAddress.postalCode) || Road
                    .stringsAreEqual(inputAddress.postalCode, null))
                || (Road.stringsAreEqual(this.postalCode, inputAddress.fullPostalCode))
                || ( this.postalCode != null && this.postalCode.trim().length() != 0
                    && inputAddress.postalCode != null && inputAddress.postalCode.trim().length() != 0
                    && inputAddress.postalAddonCode != null && inputAddress.postalAddonCode.trim().length() != 0
                    && this.postalCode.contains(inputAddress.postalCode)
                    && this.postalCode.contains(inputAddress.postalAddonCode)
                    && this.postalCode.indexOf(inputAddress.postalCode) <= this.postalCode.indexOf(inputAddress.postalAddonCode))) {
            // Position 15 becomes 'P' when the input postal code is empty, null or equal to ours,
            // when our code equals the input full postal code, or when our non-blank code contains
            // both the input postal code and addon with the postal code no later. Example: ours
            // "12345-6789", input "12345", addon "6789" gives indexes 0 and 6, so 'P' is set.
            address.errorMessage.setCharAt(15, 'P'); // set municipality as
                                                        // postal code origin if
                                                        // it matches the
                                                        // expected postal code
                                                        // major part
        }

        // Must follow both setCharAt edits, because the match code is computed from the finished
        // mask.
        address.matchCode = Road.getMatchCode(address.errorMessage); // Set
                                                                        // match
                                                                        // code
                                                                        // based
                                                                        // on
                                                                        // error
                                                                        // mask
        address.matchVectorDetail = inputAddress.matchVectorDetail;	
        address.matchMode = inputAddress.matchMode;
        address.setInputVector(inputAddress.getInputVector());
        // SRID is taken from the profile passed in, not from the municipality's own countryProfile
        // field.
        address.srid = profile.getSridInt();
        // get srid from the country profile
        return address;
    }

    /**
     * @see oracle.spatial.geocoder.server.AdminArea#resolve()
     */
    @Override
    public ArrayList resolve() {
        // With a null name and a negative areaId no lookup runs and null is returned.
        ArrayList list = null;

        if (this.areaName != null || this.areaId >= 0 ) {
            // The profile flag alone decides between the cache and the database.
            if(countryProfile.municipalityIsCached())
            	list = resolveInMemory();
            else 
            	list = resolveInDB();

            // A null from either lookup means no match or an unusable table name, and is passed
            // straight to the caller.
            if (list == null) {
                return null;
            }
                // remove duplicates
                for (int i = 0; i < list.size(); i++) {
                    // Removes later entries whose areaId and dca both equal an earlier one, so the
                    // first occurrence keeps its position.
                    for (int j = i + 1; j < list.size(); j++) {
                        if(((AdminArea) list.get(i)).areaId==((AdminArea) list.get(j)).areaId && ((AdminArea) list.get(i)).dca==((AdminArea) list.get(j)).dca){
                            list.remove(j);
                            // Removal shifts the next element into index j, so j steps back to
                            // compare it too. Example: ids [5,5,7] with one dca become [5,7], and
                            // 7 is still checked against 5.
                            j -= 1;
                        }
                    }
                }

        }
        return (list);

    }

    /**
     * Looks up municipalities in the AdminAreaCache; by id when areaId is positive, otherwise by
     * name with an optional region filter.
     */
    private ArrayList resolveInMemory() {

        // Use the admin area cache to resolve the municipality object
    	AdminAreaCache adminAreaCache = countryProfile.getAdminAreaCache();

        // If search by Id, return the singleton list
        if (this.areaId>0) {        	
        	// The singleton list holds whatever the cache returns for this dca, id and language.
        	ArrayList municipalityById = new ArrayList(1);
        	municipalityById.add(adminAreaCache.getAreaById(this.dca, this.areaId, this.languageCode));
            return municipalityById;
        }
        
        // Get region
        AdminArea[] regions;
        AdminArea[] municipalities;
        ArrayList list;
        // Needed to compare each municipality's parent id at the region level with a region's id.
        int regionLevel = this.countryProfile.getRegionLevel();

        // The region filter applies only when a region name is set and the profile allows regions.
        if (this.regionName != null && countryProfile.regionIsAllowed()) {
            regions = adminAreaCache.getAreaByName(this.regionName, countryProfile.getRegionLevel());

            // An unknown region yields null rather than an empty list, as does an unknown
            // municipality name below.
            if (regions == null || regions.length == 0) {
                return null;
            }

            // Get municipalities with that name
            municipalities = adminAreaCache.getAreaByName(this.areaName, countryProfile
                    .getMunicipalityLevel());

            if (municipalities == null || municipalities.length == 0) {
                return null;
            }

            // Check if the required associations are given
            list = new ArrayList(municipalities.length);

            // Keeps every municipality whose parent id at the region level equals a candidate
            // region's id, labelled with that region's real name. Example: regions 10 and 20 with
            // a municipality whose parent is 20 give one entry named after region 20.
            for (int i = 0; i < regions.length; i++) {
                for (int j = 0; j < municipalities.length; j++) {
                    if (regions[i].getAreaId() == municipalities[j].getParentAreaId(regionLevel)) {
                        // Found an existing hierarchy; create the municipality from that
                        list.add(new Municipality(countryProfile, municipalities[j],regions[i].getRealName()));
                    }
                }
            }

        } else {
            // Get municipalities with the given name
            municipalities = adminAreaCache.getAreaByName(this.areaName, countryProfile.getMunicipalityLevel());

            if (municipalities == null || municipalities.length == 0) {
                return null;
            }
            
            // Without a region filter, every name match is kept.
            list = new ArrayList(municipalities.length);
            for (int i = 0; i < municipalities.length; i++) {
            	// The two-argument AdminArea constructor fills in the region name from each
            	// match's parent area.
            	list.add (new Municipality(countryProfile, municipalities[i]));
            }        
        }

        return (list);
    }

	/**
	 * Reads the area row or rows for this.areaId, ordered by lang_code, and wraps the chosen row
	 * in a one-element list; returns null when no row is read or the table names are rejected.
	 */
	private ArrayList resolveByIdInDB(){
		Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs  = null;
        String sqlStatement = null;
        int regionLevel = this.countryProfile.getRegionLevel();

        // On success, this list holds exactly one municipality; without a row the result is null.
        ArrayList cityList = new ArrayList(1);
        AdminArea cityObject = null;
        String partitionKeyColumnName = null;
        String areaTableName = null;
        try{
        	partitionKeyColumnName = countryProfile.getPartitionKeyColumnName().toUpperCase();
        	areaTableName = countryProfile.getAreaTableName().toUpperCase();
        	// Both names are spliced into the statement text, so they are passed through
        	// Util.checkSQLName with 32; if any step throws, both become null and the method
        	// returns null.
        	partitionKeyColumnName = Util.checkSQLName(partitionKeyColumnName, 32);
        	areaTableName = Util.checkSQLName(areaTableName, 32);
        }
        catch(Exception e)
        {
        	log.error(e);  
        	partitionKeyColumnName = null;
        	areaTableName= null;
        	
        }
        finally{
        	if (connection != null && countryProfile.getConfig().connIsJ2EE) // release connection
        		try {
        			countryProfile.getConfig().release(connection);
        			connection = null;
        		} catch (Exception e) {
        			log.error(e);
        		}

        }
        if(areaTableName!=null&&partitionKeyColumnName !=null)
        {
        	// Column positions used below: 1 id, 2 name, 3 lang code, 4 admin level, 5 to 11 level
        	// ids, 12 and 13 centre, 14 road segment, 15 postal code, 16 country code, 17
        	// partition key, 18 real name.
        	sqlStatement = "select AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"+partitionKeyColumnName+",REAL_NAME FROM "+areaTableName+" WHERE area_id = :1"; // order by lang_code for second dca in the same country
        	try {
            sqlStatement+= " order by lang_code";     //to retrieve primary language code first
            connection = countryProfile.getConfig().getConnection();
            
            ps = connection.prepareStatement(sqlStatement);
            // The id is bound as parameter 1; only the table and column names are concatenated.
            ps.setLong(1, this.areaId);

            rs = ps.executeQuery();           
            while (rs.next()) {
            	cityObject = new AdminArea(rs.getLong(1),rs.getString(2),rs.getString(18),rs.getString(3),rs.getInt(4),rs.getLong(14),
            					rs.getString(15),rs.getString(16),rs.getInt(17));
            	cityObject.setCenter(rs.getDouble(12),rs.getDouble(13));
            	cityObject.setParentAreaIds(rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9), rs.getLong(10), rs.getLong(11));	
            	// The loop stops at the row in this object's language; otherwise cityObject holds
            	// the last row read.
            	if(cityObject.getLangCode().equals(languageCode)) break;		//stop at primary language code
            }   
        	}catch (Exception e) {
            log.error(e);
        	} finally {
            // Result set and statement are closed even after a failed query; each close failure is
            // logged and does not stop the others.
            if (rs != null)
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                    log.error(e);
                }
            
            if (ps != null)
                try {
                    ps.close();
                    ps = null;
                } catch (Exception e) {
                    log.error(e);
                }

            // The connection is handed back through the config only when connIsJ2EE is set.
            if (connection != null && countryProfile.getConfig().connIsJ2EE) // release connection
                try {
                    countryProfile.getConfig().release(connection);
                    connection = null;
                } catch (Exception e) {
                    log.error(e);
                }
        	}
            // No row read (or a failed query): nothing to build a municipality from.
            if (cityObject == null)
            	return null;
            Municipality muniObject;
        	// When regions are allowed, a Region is built from this object's parent id at the
        	// region level and its areaName is passed on; otherwise the region name is left to the
        	// three-argument constructor.
        	if (countryProfile.regionIsAllowed()) {
        		Region region = new Region(countryProfile, getParentAreaId(regionLevel), this.dca, this.languageCode);	
        		muniObject = new Municipality(countryProfile, cityObject, region.areaName);
        	} else 
        		muniObject = new Municipality(countryProfile, cityObject, null);		
            // The list holds exactly one municipality on this path.
            cityList.add (muniObject);       
            return cityList;
        }
        else
        	return null;
	}
    /**
     * Queries the area table by name at the municipality level, optionally restricted to the ids
     * of regions matching regionName; positive ids go to resolveByIdInDB.
     */
    private ArrayList resolveInDB() {

        // If resolve by municipalityId, return directly
        if (this.areaId > 0) {
            return resolveByIdInDB();
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs  = null;
        String sqlStatement = null;
        // Selects which parameters are bound: 1 for name-only, 2 for the region-restricted query.
        int queryVariant = 0;

        // name is known; get other region and country info
        int regionLevel = this.countryProfile.getRegionLevel();
        int municipalityLevel = this.countryProfile.getMunicipalityLevel();
        String c2code = this.countryProfile.getCountryCode2();
        String partitionKeyColumnName = null;
        String areaTableName = null;
        
        try{
        	partitionKeyColumnName = countryProfile.getPartitionKeyColumnName().toUpperCase();
        	areaTableName = countryProfile.getAreaTableName().toUpperCase();
        	// Same name check as in resolveByIdInDB; failure nulls both names and the method
        	// returns null.
        	partitionKeyColumnName = Util.checkSQLName(partitionKeyColumnName, 32);
        	areaTableName = Util.checkSQLName(areaTableName, 32);
        }
        catch(Exception e)
        {
        	log.error(e);  
        	partitionKeyColumnName = null;
        	areaTableName= null;
        	
        }
        finally{
        	if (connection != null && countryProfile.getConfig().connIsJ2EE) // release connection
        		try {
        			countryProfile.getConfig().release(connection);
        			connection = null;
        		} catch (Exception e) {
        			log.error(e);
        		}

        }
        //only continue if both partitionKeyColumnName and areaTableName passed the name check
        if(areaTableName!=null&&partitionKeyColumnName !=null)
        {
        	
        	if (this.regionName != null && countryProfile.regionIsAllowed()) {
        		// Region ids are inlined as a literal IN list. Example: ids 10 and 20 give
        		// "(10,20)"; no resolved region returns null.
        		ArrayList regionList = new Region(countryProfile, this.regionName).resolve();
        		String resultStr = "(";
        		if(regionList==null||regionList.size()==0)
        			return null;
        		
        		else{
        			for(int i=0;i<regionList.size();i++)
        			{
        				if(i==0)
        					resultStr += ((Region) regionList.get(i)).getRegionId();
        				else
        					resultStr += "," + ((Region) regionList.get(i)).getRegionId();
        			}
        			resultStr += ")";
        		}
        		    
        		// Variant 2 filters on the level column named by regionLevel, for example
        		// level2_area_id when the region level is 2.
        		queryVariant = 2;    		
        		sqlStatement = "select /*"+queryVariant+"*/ " +
        		"AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"+partitionKeyColumnName+",REAL_NAME FROM "+areaTableName
                + " WHERE COUNTRY_CODE_2= :1 AND admin_level= :2 AND area_name= :3 AND level" + regionLevel +"_area_id IN " + resultStr //region info stored as area id value
                ; 
        	} else {  //considering no region info provided
        		// Variant 1 matches country, municipality level and name only.
        		queryVariant = 1;
        		
        		sqlStatement = "select /*"+queryVariant+"*/ " +
        		"AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"+partitionKeyColumnName+",REAL_NAME FROM "+areaTableName +
        			" WHERE country_code_2= :1 AND admin_level= :2 AND area_name= :3";
        	}
        	
            
            // Returned even when the query fails after being logged, so callers may get an empty
            // or partial list rather than null.
            ArrayList cityList = new ArrayList();
            
            try {
                String sqlStmt = sqlStatement;

                if (sqlStatement.indexOf("a.") >= 0) {
                    // Alias is used; must be last prefix
                    sqlStmt += " order by a.lang_code";   //append, make sure main table name included a. prefix
                } else {
                    sqlStmt += " order by lang_code";     //to retrieve primary language code first
                }

                connection = countryProfile.getConfig().getConnection();

                ps = connection.prepareStatement(sqlStmt);

                // Variants 1 and 2 bind the same three parameters because the region filter is
                // already part of the statement text.
                switch (queryVariant) {
                    case 1:
                    case 2:
                    		ps.setString(1, c2code);
                    		ps.setInt (2, municipalityLevel);		
                    		ps.setString(3, this.areaName);
                    	break;
                    case 3:
                    		ps.setString(1, c2code);
                    		ps.setInt(2, municipalityLevel);
                    		ps.setString(3,this.areaName);
                    		ps.setString(4, c2code); // region part in case public synonym has no country code condition
                    		ps.setInt(5, regionLevel);
                    		ps.setString(6,this.regionName);
            		    break;               
                }               
                rs = ps.executeQuery();
                
                while (rs.next()) {
                	// Rows map to AdminArea with the same column positions as the id query.
                	AdminArea cityObject = new AdminArea(rs.getLong(1),rs.getString(2),rs.getString(18),rs.getString(3),rs.getInt(4),rs.getLong(14),
        					rs.getString(15),rs.getString(16),rs.getInt(17));
        			cityObject.setCenter(rs.getDouble(12),rs.getDouble(13));
        			cityObject.setParentAreaIds(rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9), rs.getLong(10), rs.getLong(11));
        			Municipality muniObject;
        			// A given region name is kept for every row; otherwise each row's region name
        			// is resolved from its parent area.
        			if (this.regionName != null && countryProfile.regionIsAllowed()) {
        				muniObject = new Municipality(countryProfile, cityObject, this.regionName);
        			} else 
        				muniObject = new Municipality(countryProfile, cityObject);		
                    cityList.add (muniObject);

                }   //end while
                
            }catch (Exception e) {
                log.error(e);
            } finally {
                if (rs != null)
                    try {
                        rs.close();
                        rs = null;
                    } catch (Exception e) {
                        log.error(e);
                    }
                
                if (ps != null)
                    try {
                        ps.close();
                        ps = null;
                    } catch (Exception e) {
                        log.error(e);
                    }

                // As above, release through the config happens only for J2EE-managed connections.
                if (connection != null && countryProfile.getConfig().connIsJ2EE) // release connection
                    try {
                        countryProfile.getConfig().release(connection);
                        connection = null;
                    } catch (Exception e) {
                        log.error(e);
                    }
            }
            return cityList;
            
        }
        else
        	return null;

    }

}
