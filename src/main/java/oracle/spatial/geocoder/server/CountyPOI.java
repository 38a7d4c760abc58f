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
 * 
 * A county looked up by name within a region.
 * 
 */

public class CountyPOI {
	
	/** The log. */
	private static  Logger log = Logger.getLogger("oracle.spatial.geocoder.server.CountyPOI");
	
	/** The Constant MAX_MATCH_SCORE. */
	static final int MAX_MATCH_SCORE = 300;

	/** The country profile. */
	CountryProfile countryProfile = null;

	/** The poi name. */
	String poiName = null;

	/** The country name. */
	String countryName = null;

	/** The poi id. */
	long poiId = -1;

	/** The language code. */
	String languageCode = null;

	/** The feuture code. */
	String feutureCode = null;

	/** The house number. */
	String houseNumber = null;

	/** The street name. */
	String streetName = null;

	/** The settlement name. */
	String settlementName = null;

	/** The municipality name. */
	String municipalityName = null;
	
	/** The real settlement name. */
	String realSettlementName = null;

	/** The region name. */
	String regionName = null;

	/** The postal code. */
	String postalCode = null;

	/** The road segment id. */
	long roadSegmentId = -1;

	/** The side. */
	String side = null;

	/** The longitude. */
	double longitude = 1000;

	/** The latitude. */
	double latitude = 1000;

	/** The percent. */
	double percent = 0;

	/** The country code. */
	String countryCode = null;

	/** The dca. */
	int dca;

	int matchScore = 0;

	/** The match code. */
	int matchCode = 0;

	StringBuffer matchVector = null;

	/** The area. */
	AdminArea area = null;

	GeocoderAddress inputAddress = null;

	/** The address parser. */
	AddressParser addressParser = null;

	/**
	 * Instantiates a new POI.
	 * 
	 * @param cf The CountryProfile object to fetch parameters
	 */
	public CountyPOI(CountryProfile cf, GeocoderAddress inputAddress, AddressParser ap) {
		// inputAddress must not be null. Its country, county and order1 become the searched
		// country, name and region.
		countryProfile = cf;
		countryName = inputAddress.country;
		poiName = inputAddress.county;
		regionName = inputAddress.order1;
		addressParser = ap;
		this.inputAddress = inputAddress;
	}


	/**
	 * This form leaves inputAddress and addressParser null. It is used for result rows, which are
	 * never passed as the reference to setMatchCode.
	 */
	public CountyPOI(CountryProfile cf, String poiName, String regionName) {
		countryProfile = cf;
		this.poiName = poiName;
		this.regionName = regionName;
	}

	public GeocoderAddress toAddress(CountryProfile cf, GeocoderAddress address) {
		GeocoderAddress cpAddress = new GeocoderAddress();
		cpAddress.id = address.id;
		cpAddress.country = countryCode;
		log.finest("Before assignment in CountyPOI.toAddress method: address.language + address.order1 + this.languageCode + cf.getPrimaryLangCode() + inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}",
				new String[] //
		{ cpAddress.language, cpAddress.order1, this.languageCode, cf.getPrimaryLangCode(), address.getAddressLanguage() } );
		// Language precedence: the row's language code, then the input address language, then the
		// profile's primary language.
		if ((this.languageCode      != null) && (this.languageCode.trim().length() != 0) ) {

			cpAddress.language = this.languageCode; 
		} else  {
			if ((cf.getPrimaryLangCode() != null ) && (cf.getPrimaryLangCode().trim().length() != 0) ) {
				if ( ( address.getAddressLanguage() != null) && ( address.getAddressLanguage().trim().length() != 0) )
				{
					cpAddress.language =  address.getAddressLanguage();
				} else {
					cpAddress.language = cf.getPrimaryLangCode();
				}
			} else {
				if ( ( address.getAddressLanguage() != null) && ( address.getAddressLanguage().trim().length() != 0) )
				{
					cpAddress.language =  address.getAddressLanguage();
				} else {
					// At this point the row's language code is null or blank, so the result keeps
					// that value.
					cpAddress.language = this.languageCode;
				}

			}
		}
		log.finest("After assignment in CountyPOI.toAddress method: address.language + address.order1 + this.languageCode + cf.getPrimaryLangCode() + inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}",
				new String[] //
		{ cpAddress.language, cpAddress.order1, this.languageCode, cf.getPrimaryLangCode(), address.getAddressLanguage() } );
		cpAddress.dca = dca;
		cpAddress.street = streetName;
		if (houseNumber != null)
			cpAddress.houseNumber = houseNumber;
		else
			cpAddress.houseNumber = "";
		cpAddress.edgeId = roadSegmentId;
		double[] coords = new double[2];
		// These keep the 1000 default unless a row supplied coordinates, and 1000 is outside any
		// valid longitude or latitude.
		coords[0] = longitude;
		coords[1] = latitude;
		cpAddress.coordinates = coords;
		cpAddress.matchCode = matchCode;
		cpAddress.matchVectorDetail = address.matchVectorDetail;
		cpAddress.matchMode = address.matchMode;
		// The match vector is passed back through the error message field.
		cpAddress.errorMessage = matchVector;
		cpAddress.postalCode = postalCode;
		cpAddress.edgeId = roadSegmentId;
		cpAddress.percent = percent;
		// Only the first character of side is used. A null or empty side leaves the address
		// default unchanged.
		if (side != null && side.length() > 0)
			cpAddress.side = side.charAt(0);
		cpAddress.fullPostalCode = postalCode;
		cpAddress.settlement = settlementName;
		cpAddress.builtUpArea = settlementName;
		cpAddress.order1 = regionName;
		cpAddress.municipality = municipalityName;
		cpAddress.setInputVector(address.getInputVector());
		cpAddress.srid = cf.getSridInt();
		log.finest("Printing address in CountyPOI.toAddress method:{0}",
				new String[] { cpAddress.toString() });
		return cpAddress;
	}

	/**
	 * Resolves this POI into a list of matching POIs
	 * 
	 * @param config The geocoder configuration
	 * @param matchModeObj The match mode
	 * @param maxResults The maximum number of results
	 * @return The best matching POIs
	 * @throws GeocoderException The exception
	 * 
	 */
	public ArrayList resolve(GeocoderConfig config, MatchMode matchModeObj,
			int maxResults) throws GeocoderException {
		ArrayList subCol = null;
		try {
			subCol = fetchCountyPOI(config, matchModeObj);
		} catch (GeocoderException ge) {
			throw ge;
		}
		log.finest("<<  resolve >> ");
		Sorter sorter = new Sorter(subCol);
		// An empty fetch yields a new empty list, never null.
		if (!sorter.hasNext())
			return new ArrayList(0);
		log.finest("<<  resolve after sorter >> ");
		CountyPOI m = (CountyPOI) sorter.getNext();
		int bestScore = m.matchScore;
		ArrayList retList = new ArrayList(4);
		retList.add(m);
		int mi = 1;
		while (mi < maxResults && sorter.hasNext()) {
			m = (CountyPOI) sorter.getNext();

			// take only those with the same best score if it is the maximum
			if (bestScore == MAX_MATCH_SCORE && m.matchScore < bestScore) {
				break;
			}
			// take those with best score or less by 50 (max)
			if (m.matchScore < bestScore - 50)
				break;
			retList.add(m);
			mi++;
		}
		return retList;
	}

	/**
	 * Fetch POIs matching this POI string
	 * 
	 * @param config The geocoder configuration
	 * @param matchModeObj The match mode
	 * @return The matching POIs
	 * @throws GeocoderException The exception
	 * 
	 */
	private ArrayList fetchCountyPOI(GeocoderConfig config, MatchMode matchModeObj)
			throws GeocoderException {
		/* Prepare the SQL statement */
		String sql1 = 
			"select  *  from ( "+
			"select  distinct nls_initcap(AREA_NAME), LANG_CODE, REGION,  CENTER_LONG, CENTER_LAT,  COUNTRY_CODE_2, ADMIN_LEVEL, POPULATION, 100  "+ 
			"from ELOC_ADMIN_AREA_NAMES where area_name = ? and admin_level in (?,?)  and region in  "+
			"(select region from ELOC_ADMIN_AREA_NAMES   where admin_level=? and country_code_2 = ?      and area_name = ?   union all "+
			"select region from ELOC_ADMIN_AREA_NAMES where admin_level=? and country_code_2 = ?  and region = ? )   "+
			"and country_code_2 = ?) order by population desc ";

		PreparedStatement pstmt = null;
		ResultSet rset = null;
		ArrayList subCol = new ArrayList();
		Connection conn = null;
		conn = null;
		GeocoderException exception = null;
		try {
			conn = countryProfile.getConfig().getConnection();
			rset = null;
			pstmt = null;
			log.finest(
					"Printing sql1 in CountyPOI.fetchCountyPOI method:{0}",
					new String[] {sql1});
			pstmt = conn.prepareStatement(sql1);
			// Bind order must follow the placeholders: 1 is the area name, 2 and 3 are the
			// accepted admin levels, 4 to 6 find the region by area name, 7 to 9 find it by region
			// code, and 10 limits the outer country.
			pstmt.setString(1, poiName);
			log.finest(
					"Printing first bind var poiName for sql query in CountyPOI.fetchCountyPOI method:{0}",
					new String[] { poiName});
			pstmt.setInt(2, countryProfile.getMunicipalityLevel());
			pstmt.setInt(3, countryProfile.getRegionLevel()+1);
			pstmt.setInt(4, countryProfile.getRegionLevel());
			pstmt.setString(5, countryProfile.getCountryCode2());
			pstmt.setString(6, regionName);
			pstmt.setInt(7, countryProfile.getRegionLevel());
			pstmt.setString(8, countryProfile.getCountryCode2());
			// regionName is bound twice on purpose: the union lets the input region be given
			// either as a region area name or as the region code itself.
			pstmt.setString(9, regionName);
			pstmt.setString(10, countryProfile.getCountryCode2());
			log.finest(
					"Printing second bind var Municipality level for sql query in CountyPOI.fetchCountyPOI method:{0}",
					new String[] { String.valueOf(countryProfile.getMunicipalityLevel())});
			log.finest(
					"Printing third bind var countryProfile.getRegionLevel() for sql query in CountyPOI.fetchCountyPOI method:{0}",
					new String[] { String.valueOf(countryProfile.getRegionLevel())});
			log.finest(
					"Printing second bind var Region Name for sql query in CountyPOI.fetchCountyPOI method:{0}",
					new String[] { regionName});
			log.finest(
					"Printing fourth bind var countryProfile.getCountryCode2() for sql query in CountyPOI.fetchCountyPOI method:{0}",
					new String[] { countryProfile.getCountryCode2()});
			
			rset = pstmt.executeQuery();
			int accurCtr = 0;
			CountyPOI candidate = null;
			while (rset.next()) {
				candidate = new CountyPOI(countryProfile, poiName, regionName);
				int adminLevel = 0;
				candidate.municipalityName = rset.getString(1);
				// This also overwrites the searching instance's own name, so after the loop it
				// holds the last row's value.
				municipalityName = candidate.municipalityName;
				log.finest("Before assignment in CountyPOI.fetchCountyPOI method:  rset.getString(1): {0}{1}",
						new String[] {candidate.municipalityName, rset.getString(1)});
				log.finest("Before assignment in CountyPOI.fetchCountyPOI method: tmpRPoi.languageCode and rset.getString(2): {0}{1}",
						new String[] {candidate.languageCode, rset.getString(2)});				
				candidate.languageCode =   rset.getString(2);
				log.finest("After assignment in CountyPOI.fetchCountyPOI method: tmpRPoi.languageCode and rset.getString(2): {0}{1}",
						new String[] {candidate.languageCode, rset.getString(2)});				
				candidate.regionName = rset.getString(3);
				candidate.longitude = rset.getDouble(4);
				candidate.latitude = rset.getDouble(5);
				candidate.countryCode = rset.getString(6);
				adminLevel = rset.getInt(7);
				// Rows at admin level 2 or below carry the literal "UNDEFINED" as their settlement
				// name.
				if (adminLevel <= 2) {
					candidate.settlementName = "UNDEFINED";
				} 
				// Rows are ordered by population, so earlier rows score higher
				candidate.matchScore = rset.getInt(9) * (11 - accurCtr);            
				accurCtr++;
				// The searching instance is passed as the reference. Its inputAddress must be set,
				// so it has to come from the GeocoderAddress constructor.
				candidate.setMatchCode(config, this);
				subCol.add(candidate);
			}
			if (rset != null) {
				try {
					rset.close();
					rset = null;
				} catch (Exception ce) {
					log.error(ce);
				}
			}
		} catch (SQLException se) {
			exception = new GeocoderException();
			exception.subComponent = "CityPOI.fetchPoi";
			exception.severityLevel = 60;
			exception.description = se.getMessage();
			// This return does not reach the caller, because the finally block then throws the
			// exception built here. Every failure therefore surfaces as a GeocoderException with
			// severity 60.
			return subCol;
		} catch (java.lang.NullPointerException ne) {
			exception = new GeocoderException();
			exception.subComponent = "CityPOI.fetchPoi";
			exception.severityLevel = 60;
			exception.description = ne.getMessage();
			return subCol;
		} catch (Exception e) {
			exception = new GeocoderException();
			exception.subComponent = "CityPOI.fetchPoi";
			exception.severityLevel = 60;
			exception.description = e.getMessage();
			return subCol;
		} finally {
			if (rset != null) {
				try {
					rset.close();
					rset = null;
				} catch (Exception ce) {
					log.error(ce);
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
					pstmt = null;
				} catch (Exception ce) {
					log.error(ce);
				}
			}
			if (conn != null) {
				// Only J2EE-sourced connections are handed back here. Otherwise the connection is
				// left to the config.
				if (countryProfile.getConfig().connIsJ2EE) {
					try {
						countryProfile.getConfig().release(conn);
						conn = null;
					} catch (Exception ce) {
						log.error(ce);
					}
				}
			}
			if (exception != null) {
				throw exception;
			}
		}
		return subCol;
	}

	/**
	 * Builds the match vector of this POI against the searched POI and
	 * derives the match code from it.
	 * 
	 * @param config The geocoder configuration
	 * @param sp The searched POI holding the input address
	 */
	private void setMatchCode(GeocoderConfig config, CountyPOI sp) {
		// Character positions used below: 3 for name, 4 for house number, 5 to 8 for street
		// prefix, base name, suffix and type, 10 set to 'B', 14 set to '1', and 15 for postal code.
		// A '?' marks a component that was not matched.
		this.matchVector = new StringBuffer("???????????281C??");
		matchVector.setCharAt(10, 'B');
		matchVector.setCharAt(14,'1');
		if (Road.stringsAreEqual(sp.postalCode, "") || this.postalCode.startsWith(sp.postalCode))
			matchVector.setCharAt(15, 'P');
		GeocoderAddress spAddr = sp.inputAddress;
		if (this.poiName.equals(sp.poiName)) {
			matchVector.setCharAt(3, 'O');
		}

		// Without an input street, every street position counts as matched.
		if (!Road.stringsAreEqual(sp.inputAddress.street, null)) {
			if ((Road.stringsAreEqual(null, sp.inputAddress.houseNumber)) || (Road.stringsAreEqual(this.houseNumber, sp.inputAddress.houseNumber)))
				matchVector.setCharAt(4, '#');
			if (sp.inputAddress.street.equals(this.streetName)) {
				matchVector.setCharAt(5,'E');
				matchVector.setCharAt(6, 'N');
				matchVector.setCharAt(8, 'T');
				matchVector.setCharAt(7, 'U');

			} else {
				// compare the parsed street components one by one
				GeocoderAddress parsed = new GeocoderAddress();
				parsed.street = this.streetName;
				parsed.country = countryCode;
				try {
					// Parse failures are ignored; the component comparisons then run on whatever
					// the parser left in parsed.
					sp.addressParser.parseStreet(parsed);
				} catch (Exception exc) {
				}
				if (Road.stringsAreEqual(parsed.streetPrefix, spAddr.streetPrefix)) {
					matchVector.setCharAt(5, 'E');
				}
				if (Road.stringsAreEqual(parsed.baseName, spAddr.baseName)) {
					matchVector.setCharAt(6, 'N');
				}
				if (Road.stringsAreEqual(parsed.streetSuffix, spAddr.streetSuffix)) {
					matchVector.setCharAt(7, 'U');
				}
				if (Road.stringsAreEqual(parsed.streetType, spAddr.streetType)) {
					matchVector.setCharAt(8, 'T');
				}
			}
		} else {
			matchVector.setCharAt(4, '#');
			matchVector.setCharAt(5,'E');
			matchVector.setCharAt(6, 'N');
			matchVector.setCharAt(8, 'T');
			matchVector.setCharAt(7, 'U');
		}

		matchCode = getMatchCode(sp); 
	}
	/**
	 * Derives the match code from the match vector.
	 * 
	 * @param sp The searched POI holding the input address
	 * @return The match code
	 */
	private int getMatchCode(CountyPOI sp) {
		// Codes run from 12 down to 1. Each better code requires every check before it, starting
		// with 'B' at position 10 and 'P' at 15.
		int matchcode = 12;
		if ((matchVector.charAt(10) == 'B')) {
			matchcode = 10;
			if ((matchVector.charAt(15) == 'P') ) {  // Postal code OK
				matchcode = 4;
				if (matchVector.charAt(3) == 'O') {
					// A name match with no input region returns 1 without looking at the street
					// positions.
					if (Road.stringsAreEqual(sp.inputAddress.order1, null)) {
						return 1;
					}
					if (matchVector.charAt(6) == 'N') {
						matchcode = 3;
						if (matchVector.charAt(4) == '#') {
							matchcode = 2;
							if (matchVector.charAt(5) == 'E' && matchVector.charAt(7) == 'U' && matchVector.charAt(8) == 'T') {
								matchcode = 1;
							}
						}
					} 
				}
			}
		} 
		return matchcode;
	}
}
