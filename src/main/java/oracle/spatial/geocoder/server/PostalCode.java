/*
 * Resolves a postal code, with an optional add-on code and a language, into candidate rows, and
 * turns a chosen row into a geocoder address or an administrative area. resolve reads rows from
 * the country profile's postal code cache when postal codes are cached. Otherwise it calls
 * resolveInDB, which runs findPostalCode again with looser patterns until rows come back.
 * findPostalCode writes its rows into the shared list field, and resolveInDB filters that list by
 * add-on, language and duplicates and keeps at most 100 rows. getPostalCodesByLanguage then keeps
 * one row per area key, putting rows in the requested or primary language first.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.util.Logger;

public class PostalCode {
	private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.PostalCode");

	/**
	 * toAddress, toArea and every resolve path read this profile. Rows built by the long
	 * constructor start without one until findPostalCode assigns it, so it must be set before
	 * those methods run.
	 */
	CountryProfile countryProfile = null;

	String postalCode = null;

	/**
	 * Optional add-on part of the code. For PL, resolveInDB merges it into the searched code and
	 * then clears it. It is always null on rows read by findPostalCode, because that constructor
	 * call passes null.
	 */
	String addonCode = null;

	String settlementName = null;

	String municipalityName = null;

	String regionName = null;

	String languageCode = null;

	/**
	 * The ids stay -1 and the center stays 1000.0, outside any longitude or latitude, when a
	 * constructor that does not set them is used.
	 */
	long settlementId = -1L;

	long municipalityId = -1L;

	long regionId = -1L;

	double centerLongitude = 1000.0;

	double centerLatitude = 1000.0;

	long roadSegmentId = -1L;

	String countryCode2 = null;

	int dca = 0;

	/**
	 * When true, toArea does not copy its argument into isPostalCodeArea, so the new area keeps
	 * whatever value its own class gives it.
	 */
	boolean doNotSetIsPostalCodeArea = false;

	/**
	 * Holds the rows of the most recent findPostalCode call. Each call replaces the list, and
	 * resolveInDB reads it after each call and may replace it while filtering.
	 */
	ArrayList list = null;

	/**
	 * Builds a search request. The names, ids and center keep their defaults here and are only
	 * filled on the rows that a resolve returns.
	 */
	public PostalCode(CountryProfile countryProfile, String postalCode, String addonCode, String languageCode) {
		this.countryProfile = countryProfile;
		this.postalCode = postalCode;
		this.addonCode = addonCode;
		this.languageCode = languageCode;
	}
	
	/**
	 * Same as the request constructor, but a non-blank lineName makes resolveInDB first require
	 * settlement_name to be non-null.
	 */
	public PostalCode(CountryProfile countryProfile, String postalCode, String addonCode, String languageCode, String lineName) {
		this.countryProfile = countryProfile;
		this.postalCode = postalCode;
		this.addonCode = addonCode; 
		this.languageCode = languageCode;
		settlementName = lineName;
	}

	/**
	 * Holds one table row as read by findPostalCode. The country profile is left null here and
	 * assigned afterwards.
	 */
	public PostalCode(String postalCode, String addonCode, String settlementName, String municipalityName,
			String regionName, String languageCode, long settlementId, long municipalityId, long regionId,
			double centerLong, double centerLat, long roadSegmentId, String countryCode2, int dca) {
		this.postalCode = postalCode;
		this.addonCode = addonCode;
		this.settlementName = settlementName;
		this.municipalityName = municipalityName;
		this.regionName = regionName;
		this.languageCode = languageCode;
		this.settlementId = settlementId;
		this.municipalityId = municipalityId;
		this.regionId = regionId;
		this.centerLongitude = centerLong;
		this.centerLatitude = centerLat;
		this.roadSegmentId = roadSegmentId;
		this.countryCode2 = countryCode2;
		this.dca = dca;
	}

	/**
	 * A row whose settlement name compares equal to null describes a municipality, so its
	 * municipality id is the area id. Otherwise the settlement id is returned. toArea makes the
	 * same choice.
	 */
	public long getAreaId() {
		return Road.stringsAreEqual(null, settlementName) ? municipalityId : settlementId;
	}

	/**
	 * Copies this row and a few fields of the input address into a new address. cf supplies the
	 * language fallback and the SRID, while the countryProfile field drives the municipality
	 * rules.
	 */
	public GeocoderAddress toAddress(CountryProfile cf, GeocoderAddress inputAddress) {
		GeocoderAddress address = new GeocoderAddress();

		address.id = inputAddress.id;
		address.postalCode = this.postalCode;
		address.country = this.countryCode2;
		address.luceneProcessed = inputAddress.luceneProcessed;

		log.finest("Before assignment address.language, inputAddress.getAddressLanguage(), this.languageCode in PostalCode.toAddress method: {0}{1}{2}", new String[]{address.language, inputAddress.getAddressLanguage(), languageCode});
		// Language order: this row's code if non-blank, else the input address language if
		// non-blank, else the primary language. If the profile has no primary language and the
		// input is blank, the row's own blank or null code is used. Example: row blank, primary
		// ENG, input FRE gives FRE; with a blank input it gives ENG.
		if (this.languageCode != null && this.languageCode.trim().length() != 0) {
			address.language = this.languageCode;
		} else if (cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length() != 0) {
			if (inputAddress.getAddressLanguage() != null && inputAddress.getAddressLanguage().trim().length() != 0) {
				address.language = inputAddress.getAddressLanguage();
			} else {
				address.language = cf.getPrimaryLangCode();
			}
		} else {
			if (inputAddress.getAddressLanguage() != null && inputAddress.getAddressLanguage().trim().length() != 0) {
				address.language = inputAddress.getAddressLanguage();
			} else {
				address.language = this.languageCode;
			}
		}
		log.finest("After assignment address.language, inputAddress.getAddressLanguage(), this.languageCode in PostalCode.toAddress method: {0}{1}{2}", new String[]{address.language, inputAddress.getAddressLanguage(), languageCode});

		address.dca = this.dca;
		address.edgeId = this.roadSegmentId;
		address.side = 'L';

		// we always store name of city in settlementName, no matter if city
		// is considered a CITY or TOWN
		address.settlement = settlementName;

		if (countryProfile.municipalityIsAllowed() && countryProfile.treatSettlementAsCity()) {
			// municipalityName is "really" a municipality or district
			address.municipality = municipalityName;
		}

		// With municipality FOO, settlement BAR, no input sub area and municipality not required,
		// the built-up area is BAR. If the input has a sub area, or the municipality is required,
		// the built-up area is FOO and the sub area is BAR.
		if (municipalityName != null && countryProfile.municipalityIsAllowed()) {
			if (Road.stringsAreEqual(inputAddress.subArea, null) && (!countryProfile.municipalityIsRequired() && settlementName != null)) {
				// no sub area given, so the settlement is used as the built-up area
				address.builtUpArea = settlementName;
			} else {
				address.builtUpArea = municipalityName;
				address.subArea = settlementName;
			}
		} else {
			// we must be searching for a settlement
			address.builtUpArea = settlementName;
		}

		address.order1 = regionName;

		address.coordinates = new double[2];
		address.coordinates[0] = this.centerLongitude;
		address.coordinates[1] = this.centerLatitude;

		// The status string starts from a fixed template. Position 15 is always set to 'P'.
		// Position 10 becomes 'B' only when the input built-up area is blank, or equals this row's
		// municipality or settlement name ignoring case. The match code is derived from the
		// finished string.
		address.errorMessage = new StringBuffer("???????????281C??");
		address.errorMessage.setCharAt(15, 'P');

		if (inputAddress.builtUpArea == null || inputAddress.builtUpArea.trim().length() == 0) {
			address.errorMessage.setCharAt(10, 'B');
		} else {
			if (this.municipalityName != null && this.municipalityName.equalsIgnoreCase(inputAddress.builtUpArea)) {
				address.errorMessage.setCharAt(10, 'B');
			} else {
				if (this.settlementName != null && this.settlementName.equalsIgnoreCase(inputAddress.builtUpArea)) {
					address.errorMessage.setCharAt(10, 'B');
				}
			}
		}

		address.matchCode = Road.getMatchCode(address.errorMessage);
		address.matchVectorDetail = inputAddress.matchVectorDetail;
		address.matchMode = inputAddress.matchMode;
		address.setInputVector(inputAddress.getInputVector());
		address.srid = cf.getSridInt();
		return address;
	}

	/**
	 * Builds a Municipality when the settlement name compares equal to null, and a Settlement
	 * otherwise. All of this row's location, language and id fields are copied onto the chosen
	 * area.
	 */
	public AdminArea toArea(boolean isPostalCodeArea) {
		AdminArea returnArea = null;

		if (Road.stringsAreEqual(this.settlementName, null)) {
			Municipality mun = new Municipality(countryProfile, this.municipalityName, this.regionName);

			if (!doNotSetIsPostalCodeArea) {
				mun.isPostalCodeArea = isPostalCodeArea;
			}

			mun.adminLevel = countryProfile.getMunicipalityLevel();
			mun.areaId = this.municipalityId;
			mun.areaName = this.municipalityName;
			mun.realName = this.municipalityName;
			mun.centerLatitude = this.centerLatitude;
			mun.centerLongitude = this.centerLongitude;
			mun.countryCode2 = this.countryCode2;
			mun.countryProfile = this.countryProfile;
			mun.dca = this.dca;
			mun.languageCode = this.languageCode;
			mun.postalCode = this.postalCode;
			mun.regionId = this.regionId;
			mun.regionName = this.regionName;
			mun.roadSegmentId = this.roadSegmentId;

			returnArea = mun;
			
			log.finest("Printing Municipality address fields: mun.languageCode, regionName, areaName, getName, getRealName to be returned now in PostalCode.toArea method: {0}{1}{2}{3}{4}", new String[]{mun.languageCode, mun.regionName, mun.areaName, mun.getName(), mun.getRealName()});
		} else {
			Settlement set = new Settlement(countryProfile, this.settlementName, this.municipalityName, this.regionName);

			if (!doNotSetIsPostalCodeArea) {
				set.isPostalCodeArea = isPostalCodeArea;
			}

			set.adminLevel = countryProfile.getSettlementLevel();
			set.areaId = this.settlementId;
			set.areaName = this.settlementName;
			set.realName = this.settlementName;
			set.centerLatitude = this.centerLatitude;
			set.centerLongitude = this.centerLongitude;
			set.countryCode2 = this.countryCode2;
			set.countryProfile = this.countryProfile;
			set.dca = this.dca;
			set.languageCode = this.languageCode;
			set.regionId = this.regionId;
			set.regionName = this.regionName;
			set.roadSegmentId = this.roadSegmentId;
			set.postalCode = this.postalCode;

			if (countryProfile.municipalityIsAllowed()) {
				set.municipalityName = this.municipalityName;
			}

			// Stores the municipality id in the level slot that matches the profile's municipality
			// level. For example, level 3 fills level3AreaId. A level outside 1 to 7 fills no
			// slot.
			int munLevel = countryProfile.getMunicipalityLevel();
			if (munLevel == 1) {
				set.level1AreaId = this.municipalityId;
			} else if (munLevel == 2) {
				set.level2AreaId = this.municipalityId;
			} else if (munLevel == 3) {
				set.level3AreaId = this.municipalityId;
			} else if (munLevel == 4) {
				set.level4AreaId = this.municipalityId;
			} else if (munLevel == 5) {
				set.level5AreaId = this.municipalityId;
			} else if (munLevel == 6) {
				set.level6AreaId = this.municipalityId;
			} else if (munLevel == 7) {
				set.level7AreaId = this.municipalityId;
			}

			returnArea = set;
			log.finest("Printing Settlement address fields: set.languageCode, regionName, areaName, getName, getRealName to be returned now in PostalCode.toArea method: {0}{1}{2}{3}{4}", new String[]{set.languageCode, set.regionName, set.areaName, set.getName(), set.getRealName()});
		}

		return returnArea;
	}

	/**
	 * The cache path takes no AddressFormat, so region names are abbreviated only on the database
	 * path. Both paths then go through the same language filter.
	 */
	public ArrayList resolve(AddressFormat format) {
		ArrayList plist = null;
		long startTime = 0;
		long endTime = 0;
		log.finest("In PostalCode.resolve");
		if (countryProfile.postalCodeIsCached()) {
			plist = resolveInMemory();
		} else {
			startTime = System.currentTimeMillis();
			plist = resolveInDB(format);
			endTime = System.currentTimeMillis();
			log.finest("The time spent (sec) in PostalCode.resolveInDB is:{0} seconds.", new String[]{String.valueOf((double) ((endTime - startTime) / 1000L))});
		}

		// The language list is always [this.languageCode, primary language of the profile], and
		// either entry may be null.
		return getPostalCodesByLanguage(plist, new ArrayList<String>(Arrays.asList(languageCode,countryProfile.getPrimaryLangCode())));
	}

	/**
	 * Returns null for a null input, otherwise a new list with one row per key of area name, dca
	 * and area id. Kept rows are removed from pcodes, so the caller's list afterwards holds only
	 * the dropped duplicates.
	 */
	public static ArrayList getPostalCodesByLanguage(ArrayList pcodes, ArrayList<String> langCode) {
		log.finest("langCode in PostalCode.getPostalCodesByLanguage:{0}", new String[]{langCode.toString()});
		if (pcodes == null) {
			log.finest("No result in PostalCode.getPostalCodesByLanguage");
			return null;
		} else {
			ArrayList result = new ArrayList(1);
			//Hashtables are used to speed up the duplicate lookups
			Hashtable langResult = new Hashtable(10);
			Hashtable resultKeysHash = new Hashtable(10);
			if (langCode != null && langCode.size() > 0) {
				for (int i = 0; i < pcodes.size(); i++) {
					PostalCode pcode = (PostalCode) pcodes.get(i);
					log.finest("In PostalCode.getPostalCodesByLanguage method #1 langCode, code.languageCode, code.postalCode: {0}{1}{2}", new String[]{langCode.toString(), pcode.languageCode, pcode.postalCode});
					// First pass keeps rows in either requested language, so they win their key
					// before other rows are seen. Example: with requested [FRE, ENG], rows X (GER,
					// area 5), Y (FRE, area 5) and Z (GER, area 7) under the same name give [Y,
					// Z], and X stays in pcodes.
					if ((pcode.languageCode.equalsIgnoreCase(langCode.get(0)) || pcode.languageCode.equalsIgnoreCase(langCode.get(1)))) {
						AdminArea area = pcode.toArea(true);
						String areaName = area.areaName;
						
						if (areaName == null) {
							areaName = "ORACLE";
						}
						
						//languageCode is not part of the key
						String key = areaName+":"+area.getDca()+":"+area.getAreaId()+"";
						// Removing the kept row and then decrementing i makes the loop look again
						// at the element that shifted into slot i. Because the area name is part
						// of the key, the same area under two differently spelled names counts as
						// two keys.
						if (resultKeysHash.get(key) == null) {
							result.add(pcode);
							pcodes.remove(i);
							langResult.put(area.getDca()+":"+area.getAreaId()+(langCode.get(0)!=null && langCode.get(0).trim().length()!=0 ? langCode.get(0) : langCode.get(1)),pcode);
							resultKeysHash.put(key, pcode);
							i--;
						}
					}
				}
				//Add any pcodes which didn't match up with the requested lang
				for (int i = 0; i < pcodes.size(); i++) {
					PostalCode pcode = (PostalCode) pcodes.get(i);
					log.finest("In PostalCode.getPostalCodesByLanguage method #1.2 langCode, code.languageCode, code.postalCode: {0}{1}{2}", new String[]{langCode.toString(), pcode.languageCode, pcode.postalCode});
					AdminArea area = pcode.toArea(true);
					String areaName = area.areaName;
					
					if (areaName == null) {
						areaName = "ORACLE";
					}
					
					//languageCode is not part of the key
					String key = areaName+":"+area.getDca()+":"+area.getAreaId()+"";
					// Second pass adds the rows left over from the first pass, but only for keys
					// that no language match has already claimed.
					if (resultKeysHash.get(key) == null) {
						result.add(pcode);
						pcodes.remove(i);
						resultKeysHash.put(key, pcode);
						i--;
					}
				}
			} else {
				// With no language list, the key also includes the row's language, so an area can
				// appear once per language.
				for (int i = 0; i < pcodes.size(); i++) {
					PostalCode pcode = (PostalCode) pcodes.get(i);
					log.finest("In PostalCode.getPostalCodesByLanguage method #2 langCode, code.languageCode, code.postalCode: {0}{1}{2}", new String[]{langCode.toString(), pcode.languageCode, pcode.postalCode});
					AdminArea area = pcode.toArea(true);
					String areaName = area.areaName;
					
					if (areaName == null) {
						areaName = "ORACLE";
					}
					
					String key = areaName+":"+area.getDca()+":"+area.getAreaId()+pcode.languageCode;
					if (langResult.get(key) == null) {
						result.add(pcode);
						pcodes.remove(i);
						langResult.put(key, pcode);
						i--;
					}
				}
			}
			log.finest("Number of results from PostalCode.getPostalCodesByLanguage:{0} and pcodes size:{1}", new String[]{String.valueOf(result.size()), String.valueOf(pcodes.size())});
			return result;
		}
	}

	/**
	 * Returns whatever the profile's cache holds for the code, add-on and language, with no
	 * further filtering here.
	 */
	private ArrayList resolveInMemory() {
		PostalCodeCache pcc = countryProfile.getPostalCodeCache();
		log.finest("In PostalCode.resolveInMemory get result with postalCode, addonCode, languageCode:{0}{1}{2}", new String[]{this.postalCode, addonCode, this.languageCode});
		//The cache looks up the basic postalCode together with the addon code
		return pcc.getPostalCode(this.postalCode, addonCode, this.languageCode);
	}

	/**
	 * Builds the SQL and runs findPostalCode in up to four attempts, each looser than the last. It
	 * then filters the rows by add-on and language and removes duplicates. Returns null when every
	 * attempt finds nothing; otherwise returns at most 100 rows.
	 */
	private ArrayList resolveInDB(AddressFormat format) {
		log.finest("Printing format.getRegionOrder(), this.postalCode, addonCode, this.languageCode + in PostalCode.resolveInDB:{0}{1}{2}{3}", new String[]{String.valueOf(format.getRegionOrder()), this.postalCode, addonCode, this.languageCode});
		ArrayList alist = null;
		String query = null;
		String caQuery = null;
		String country = countryProfile.getCountryCode2();
		String code = this.postalCode;
		String caPrefix = this.postalCode;
		
		//Without a language code, use the primary language code of the country profile
		String langCode = null;
		if(this.languageCode !=null && this.languageCode.trim().length()!=0) {
		    langCode = this.languageCode;
		} else {
			langCode = countryProfile.getPrimaryLangCode();
		}
		log.finest("The lancode and cf.getPrimaryLangCode() in PostalCode.resolveInDB method: {0}{1}", new String[]{langCode, countryProfile.getPrimaryLangCode()});
		
		// Blank profile languages are replaced with a fixed code so that each of the five language
		// binds gets a non-blank value.
		String langOne = (countryProfile.getPrimaryLangCode() !=null && countryProfile.getPrimaryLangCode().trim().length() != 0) ? countryProfile.getPrimaryLangCode() : "XXX";
		String langCodeChk = (langCode != null && langCode.trim().length() != 0) ? langCode : "XXX";
		String langTwo = (countryProfile.getLangCode2() != null && countryProfile.getLangCode2().trim().length() != 0) ? countryProfile.getLangCode2() : "XXX";
		String langThree = (countryProfile.getLangCode3() != null && countryProfile.getLangCode3().trim().length() != 0) ? countryProfile.getLangCode3() : "XXX";
		String langFour = (countryProfile.getLangCode4() != null && countryProfile.getLangCode4().trim().length() != 0) ? countryProfile.getLangCode4() : "XXX";
		log.finest("The langOne, lancodeChk, Two, Three, Four in PostalCode.resolveInDB method: {0}{1}{2}{3}{4}", new String[]{langOne,langCodeChk,langTwo,langThree,langFour});
		
		// Bind :1 is the country, :2 the postal code or pattern, :3 to :7 the allowed languages,
		// and :8 and :9 the ranking languages used by the order by.
		String baseQuery = "select /*+ INDEX(pt, IDX" + countryProfile.getIndexSuffix() + "_POSTCODE) */ " +
				"POSTAL_CODE,SETTLEMENT_NAME,MUNICIPALITY_NAME,REGION_NAME,LANG_CODE,SETTLEMENT_ID,MUNICIPALITY_ID,REGION_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,COUNTRY_CODE_2," + countryProfile.getPartitionKeyColumnName() + " " +
				"from " + countryProfile.getPostalCodeTableName() + " pt " +
				"WHERE COUNTRY_CODE_2 = :1 ";

		String settNotNullClause = "";
		boolean langCodeind = false;
		// A request that carries a settlement name first searches only rows that have one.
		// langCodeind records that the clause was added, so it can be removed on a retry.
		if (settlementName != null && settlementName.trim().length() > 0) {
			settNotNullClause = " AND settlement_name IS NOT NULL";
			langCodeind = true;
		}
		
		String langClause = settNotNullClause + " AND (pt.lang_code=:3 OR pt.lang_code=:4 OR pt.lang_code=:5 OR pt.lang_code=:6 OR pt.lang_code=:7 ) ";
		
		// With a DCA partition key, rows are ranked by language alone. Otherwise they are first
		// sorted by street count, descending.
		String orderBy = "DCA".equalsIgnoreCase(countryProfile.getPartitionKeyColumnName()) ? "" : " order by num_streets desc";
		
		//Prefer rows in the requested languages
		if(orderBy.indexOf("order by") >= 0) {
			// instr is positive when the row language appears inside the bound code, so rows in
			// the requested language (:8), then in the primary language (:9), sort ahead of the
			// rest.
			orderBy = orderBy + ", instr(upper(:8), upper(pt.lang_code)) DESC, instr(upper(:9), upper(pt.lang_code)) DESC";
		} else {
			orderBy = orderBy + " order by instr(upper(:8), upper(pt.lang_code)) DESC, instr(upper(:9), upper(pt.lang_code)) DESC";
		}
		
		PostalCode pcode = null;
				
		// Example: code 00 with add-on 950 becomes 00-950. The add-on field is then cleared, so
		// the exact-match query is used and no add-on filtering happens later.
		if (country.equalsIgnoreCase("PL") && addonCode != null && addonCode.trim().length() > 0) {
			code = code + "-" + addonCode; //for Poland, the addonCode is typically appended with a "-"
			addonCode = null;
		}
		
		// With an add-on, the postal code becomes a prefix pattern. Example: 12345 becomes 12345%,
		// and the rows are then ranked and filtered by whether they end with the add-on.
		if (addonCode != null && addonCode.trim().length() > 0) {
			query = baseQuery + "and postal_code LIKE :2" + langClause + orderBy;
			code = code + "%";
		} else {
			query = baseQuery + "and postal_code = :2" + langClause + orderBy;
			// For CA, a second query matches the first three characters as a prefix. Example:
			// K1A0B1 gives K1A%. Codes of two characters or fewer keep the full code as caPrefix.
			if (country.equalsIgnoreCase("CA")) {
				caQuery = baseQuery + "and postal_code LIKE :2" + langClause + orderBy;
				if (code != null && code.length() > 2) {
					caPrefix = code.substring(0, 3) + "%";
				}
			}
		}
		log.finest("The sql #1 query in PostalCode.resolveInDB with st1, st2, st3 :{0}{1}{2}{3}", new String[]{query, country, code, caPrefix}); 
		// Each attempt replaces list, so every check below reads only the rows of the attempt just
		// run.
		findPostalCode(query, country, code,new ArrayList<String>(Arrays.asList(langOne,langCodeChk,langTwo,langThree,langFour,langCode)), addonCode, format);
		if (list.size() == 0) {
			// Retries without the settlement clause. The CA attempts below reuse this relaxed
			// query.
			if (langCodeind) {
				query = query.replace("AND settlement_name IS NOT NULL","");
				log.finest("The sql #2 query in PostalCode.resolveInDB with st1, st2, st3 :{0}{1}{2}{3}", new String[]{query, country, code, caPrefix}); 
				findPostalCode(query, country, code,new ArrayList<String>(Arrays.asList(langOne,langCodeChk,langTwo,langThree,langFour,langCode)), addonCode, format);
			}
		}

		if ((list.size() == 0) && (country.equalsIgnoreCase("CA"))) {

			// A six-character CA code without a space is retried as three characters, a space and
			// three characters, e.g. K1A0B1 becomes K1A 0B1. If that also fails, the prefix query
			// runs.
			if (code != null && code.indexOf(" ") == -1 && code.length() == 6) {
				String sub = code.substring(0, 3) + " " + code.substring(3, code.length());
				log.finest("The sql #3 query in PostalCode.resolveInDB with st1, st2, st3 :{0}{1}{2}{3}", new String[]{query, country, sub, caPrefix});
				findPostalCode(query, country, sub, new ArrayList<String>(Arrays.asList(langOne,langCodeChk,langTwo,langThree,langFour,langCode)), addonCode, format);

				if (list.size() == 0) {
					log.finest("The sql2 #4 query in PostalCode.resolveInDB with st1, st2, st3 (1,3 used):{0}{1}{2}{3}", new String[]{caQuery, country, sub, caPrefix});
					findPostalCode(caQuery, country, caPrefix, new ArrayList<String>(Arrays.asList(langOne,langCodeChk,langTwo,langThree,langFour,langCode)), addonCode, format);
				}
			} else {
				log.finest("The sql2 #5 query in PostalCode.resolveInDB with st1, st2, st3 (1,3 used):{0}{1}{2}{3}", new String[]{caQuery, country, code, caPrefix});
				findPostalCode(caQuery, country, caPrefix,new ArrayList<String>(Arrays.asList(langOne,langCodeChk,langTwo,langThree,langFour,langCode)), addonCode, format);
			}

			if (list.size() == 0) {
				log.finest("No result from PostalCode.resolveInDB");
				return null;
			}
		} else if (list.size() == 0) {
			log.finest("No result #2 from PostalCode.resolveInDB");
			return null;
		}

		alist = new ArrayList(1);
		// Keeps only rows ending with the add-on when any do; otherwise the unfiltered list is
		// carried forward.
		if (addonCode != null && addonCode.trim().length() > 0) {
			//Then, if an addonCode has been passed, we try to limit our results
			for (int i = 0; i < list.size(); i++) {
				pcode = (PostalCode) list.get(i);
				if (pcode.postalCode.endsWith(addonCode)) {
					addToResult(alist, pcode);
				}
			}
		}
		if (alist.size() > 0) {
			log.finest("In PostalCode.resolveInDB result is NOT empty with size:{0} after trying all possibilities for postal code and addon code", new String[]{String.valueOf(alist.size())});
			list = alist;
			alist = new ArrayList(1);
		}

		// A null requested language accepts every row. If no row matches a non-null language, all
		// rows are kept instead.
		for (int i = 0; i < list.size(); i++) {
			pcode = (PostalCode) list.get(i);
			if (pcode.languageCode.equals(languageCode) || languageCode == null) {
				addToResult(alist, pcode);
			}
		}
		log.finest("In PostalCode.resolveInDB result with size after checking given language:{0} with pcode.languageCode, this.languageCode, languageCode:{1}{2}{3} after trying all possibilities for postal code and addon code", new String[]{String.valueOf(alist.size()), pcode.languageCode, this.languageCode, languageCode});
		if (alist.size() == 0) {
			//No result in the given language, so return any result obtained
			log.finest("In PostalCode.resolveInDB result IS empty since no result with given language:{0} after trying all possibilities for postal code and addon code; so will return any result obtained", new String[]{String.valueOf(alist.size())});
			for (int i = 0; i < list.size(); i++) {
				addToResult(alist, (PostalCode) list.get(i));
			}
		}
		log.finest("Number of results from PostalCode.resolveInDB:{0} and list size:{1}", new String[]{String.valueOf(alist.size()), String.valueOf(list.size())});
		ArrayList resultList = new ArrayList();
		// Copies at most the first 100 unique rows, in database and ranking order.
		for (int i = 0; i < alist.size() && i < 100; i++) {
			resultList.add((PostalCode) alist.get(i));
		}
		
		alist.clear();
		log.finest("After truncating result to first 99 elements: Number of results in subResult list from PostalCode.resolveInDB:{0} and result size:{1} and list size:{2}", new String[]{String.valueOf(resultList.size()), String.valueOf(alist.size()), String.valueOf(list.size())});
		return resultList;
	}

	/**
	 * Runs one query and fills list with the unique rows in SQL order, then moves rows whose code
	 * ends with the add-on to the front. Errors are logged and not thrown.
	 */
	private void findPostalCode(String query, String country, String code, ArrayList<String> langCode, String addonCode, AddressFormat format) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;

		// list is reset before the try block, so a failed query leaves it empty and resolveInDB
		// moves on to its next attempt.
		list = new ArrayList(1);
		PostalCode pcode = null;
		
		Hashtable location = new Hashtable(100);

		try {
			conn = countryProfile.getConfig().getConnection();
			stmt = conn.prepareStatement(query);
			// :8 gets the requested or primary language (langCode entry 5) and :9 gets the
			// primary-language slot (entry 0), matching the order by in resolveInDB.
			stmt.setString(1, country);
			stmt.setString(2, code);
			stmt.setString(3, langCode.get(0));
			stmt.setString(4, langCode.get(1));
			stmt.setString(5, langCode.get(2));
			stmt.setString(6, langCode.get(3));
			stmt.setString(7, langCode.get(4));
			stmt.setString(8, langCode.get(5));
			stmt.setString(9, langCode.get(0));

			rset = stmt.executeQuery();
			String key = null;
			while (rset.next()) {
				pcode = new PostalCode(
						rset.getString(1),
						null,
						rset.getString(2),
						rset.getString(3),
						rset.getString(4),
						rset.getString(5),
						rset.getLong(6),
						rset.getLong(7),
						rset.getLong(8),
						rset.getDouble(9),
						rset.getDouble(10),
						rset.getLong(11),
						rset.getString(12),
						rset.getInt(13));
				
				String key2 = pcode.settlementName;
				if (key2 == null) {
					key2 = "DUMMY";
				}
				

				// A null settlement name is replaced by a fixed word so that the key can still be
				// built. Rows that differ only in columns outside the key are dropped, keeping the
				// first one in SQL order.
				key = key2 + ":" + pcode.dca + ":" + pcode.settlementId + ":" + pcode.municipalityId + ":" + pcode.languageCode + ":" + pcode.postalCode +pcode.addonCode;

				if (location.get(key) == null) {
					location.put(key, pcode);

					pcode.countryProfile = countryProfile;
					
					// When the address format knows an abbreviation for the region name, the
					// abbreviation replaces the full name on the row.
					if (format != null && pcode.regionName != null) {
						String abbr = format.getRegionAbbr(pcode.regionName);
						if (abbr != null) {
							pcode.regionName = abbr;
						}
					}
					list.add(pcode);
				}
			}

			//we got the list of hits now will try to order it to maximize the chances to get best
			//possible result within 100
			log.finest("In PostalCode.findPostalCode method list size:{0} before sorting for postalcode + % + addoncode", new String[]{String.valueOf(list.size())});
			ArrayList bestList = new ArrayList();
			ArrayList secondBestList = new ArrayList();
			// Example: with add-on 6789, a row 123456789 goes ahead of a row 123451111. Order
			// within each group is kept, and when no row ends with the add-on the list is left as
			// is.
			for (int i = 0; i < list.size(); i++) {
				pcode = (PostalCode) list.get(i);
				//List with pcodes matching the addon of the same addon part
				if (addonCode != null && addonCode.trim().length() > 0 && pcode.postalCode.endsWith(addonCode)) {
					bestList.add(pcode);
				} else {
					//list with all other
					secondBestList.add(pcode);
				}
			}
			//list re-ordered for best list + second best list if best list has elements otherwise leave it as is (best)
			if (bestList.size() > 0) {
				list = new ArrayList(1);
				for (int i = 0; i < bestList.size(); i++) {
					pcode = (PostalCode) bestList.get(i);
					list.add(pcode);
				}

				for (int i = 0; i < secondBestList.size(); i++) {
					pcode = (PostalCode) secondBestList.get(i);
					list.add(pcode);
				}
			} else {
				bestList.clear();
				secondBestList.clear();
			}
			log.finest("In PostalCode.findPostalCode method reordered (sorted) list size(should be same):{0} after sorting for postalcode + % + addoncode", new String[]{String.valueOf(list.size())});
		} catch (Exception ex) {
			log.error(ex);
		} finally {
			try {
				if (rset != null) {
					rset.close();
					rset = null;
				}
			} catch (Exception ex) {
				log.error(ex);
			}

			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception ex) {
				log.error(ex);
			}
			try {
				// The connection is handed back through release only when the configuration
				// reports connIsJ2EE; otherwise this method does not close it.
				if (conn != null && countryProfile.getConfig().connIsJ2EE) {
					countryProfile.getConfig().release(conn);
					conn = null;
				}
			} catch (Exception ex) {
				log.error(ex);
			}
		}
	}

	/**
	 * Adds pcode unless alist already holds a row with the same settlement, municipality and
	 * region ids and the same language, where a null language equals only null.
	 */
	private void addToResult(ArrayList alist, PostalCode pcode) {
		PostalCode subCode;
		for (int i = 0; i < alist.size(); i++) {
			subCode = (PostalCode) alist.get(i);
			if ((subCode.settlementId == pcode.settlementId) && (subCode.municipalityId == pcode.municipalityId) && (subCode.regionId == pcode.regionId)
					&& (subCode.languageCode == null ? pcode.languageCode == null : subCode.languageCode.equals(pcode.languageCode))) {
				return;
			}
		}

		alist.add(pcode);
	}
}
