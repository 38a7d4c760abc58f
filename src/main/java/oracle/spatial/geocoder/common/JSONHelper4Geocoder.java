/*
 * Turns one parsed JSON location request into a GeocoderAddress. createGCAddrFromLocationNode
 * first copies the location-level id, country, language, side, snap and time zone settings, then
 * tries the coordinates. If they parse, it returns at once with coordinates set and skips the
 * address. Otherwise it hands the input address to fillGCAddrFromAddrElement, which copies each
 * field, putting empty strings or null in place of absent values.
 */
package oracle.spatial.geocoder.common;

import java.io.IOException;

import oracle.spatial.geocoder.JSONParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * JSONHelper4Geocoder is a class containing methods used to process a JSON input request record 
 * and return a GeocoderAddress object containing the request record information. 
 *
 */
public class JSONHelper4Geocoder {
	private static Logger log = Logger.getLogger("oracle.spatial.geocoder.common.JSONHelper4Geocoder");
	
	
	/**
	 * The id falls back to "99999" when getId throws, returns null, or returns a blank string.
	 * nMultiMatch only reaches the address when the address path is taken.
	 */
	public static GeocoderAddress createGCAddrFromLocationNode(JSONParser.InputLocation inputLocation, int nMultiMatch) throws IOException {
		
		GeocoderAddress 	fAddr = new GeocoderAddress();
		String              id = null;
       	try { 
       		id = inputLocation.getId();
       	} catch (Exception e) {
       		id = "99999";
       	}
		if((id==null)||(id.trim().length()==0))
			id = "99999";
		fAddr.id = id;
		
		fAddr.typeOfRequest = "JSON";
		
		//get country
		fAddr.country = inputLocation.getCountry();
		 
		
		// get language
		fAddr.language = inputLocation.getLanguage();
		
		
		//about avenue
		String side = null;
		// Only the string "true", in any case, turns on snapping; any other value or null leaves
		// it off.
		if ("true".equalsIgnoreCase(inputLocation.getSnapToNamedRoad())) {
			fAddr.setSnapToNamedRoad();
		}
		//get coordinates
		String lon = null, lat = null;
		lon = inputLocation.getLongitude();
		lat = inputLocation.getLatitude();
		side = inputLocation.getSide();
		fAddr.setSide(side);
		String x = inputLocation.getX();
		String y = inputLocation.getY();
		String srid = inputLocation.getSRID();
		
        //get time zone
		String timezone ;
		timezone = inputLocation.getTimeZone();
		if(timezone!=null && timezone.equalsIgnoreCase("true")){
			fAddr.requireTimeZone();
		}

		double addrCoords[] = null;
		double longitude = 0.0;
		double latitude = 0.0;
		int sridValue = -1;
		// When x and y are both non-empty, they replace longitude and latitude; for example lon
		// "10", x "500", y "600" gives coordinates 500, 600.
		if(x!=null && y!=null && x.length()!=0 && y.length() != 0 )
			 {
				lon = x;
				 lat = y;
			}
		if(lon==null || lat ==null)
			addrCoords = null;
		else
		{
		
		try {
			longitude = Double.parseDouble(lon);
			latitude = Double.parseDouble(lat);
			// With an srid the array has three slots, the third holding the srid as a double;
			// "4326" gives {lon, lat, 4326.0}. Without one it has two slots.
			if(srid!=null && srid.length()>0){
				sridValue = Integer.parseInt(srid); 
				addrCoords = new double[3];
				addrCoords[2] = sridValue;
			} else { 
				addrCoords = new double[2];
			}
			addrCoords[0] = longitude;
			addrCoords[1] = latitude;
			fAddr.coordinates = addrCoords;
			// Returning here means the input address is never read whenever the coordinates parse.
			return fAddr;
		} catch(Exception e) {
			// A parse failure in either coordinate or the srid clears the coordinates and falls
			// through to address parsing.
			fAddr.coordinates = null;
		}
		} 
		
		
		
		//get input address
		JSONParser.InputAddress       iAddress = inputLocation.getInputAddress();
		// With no input address, fAddr keeps only the location-level fields set above.
		if (iAddress != null) {
				
				try {
					fillGCAddrFromAddrElement( fAddr, id,nMultiMatch, iAddress);
				} catch (IOException e) {
					throw e;
				}
		}  
		return fAddr;
	}
	
	private static void fillGCAddrFromAddrElement(GeocoderAddress fAddr, String id,int nMultiMatch, JSONParser.InputAddress iAddress) throws IOException { 
		String tempVal = null;
		String matchVectorDetail = null;
		String timeZone=null;
		String useAltCoordinates=null;
		String houseNumberCamelCase=null;
		fAddr.setId(id);
		fAddr.setNMultiMatch(nMultiMatch);
		try{
			// Any exception from setting the match mode becomes an IOException that carries only
			// the exception class name.
			fAddr.setMatchMode(iAddress.getMatchMode());//matchMode
		}catch(Exception e){
			throw new IOException("Parsing JSON request failed in " +
					"JSONHelper4Geocoder.fillGCAddrFromAddrElement method: " + e.getClass().getName()); 
		}
		
		matchVectorDetail = iAddress.getMatchVectorDetail();
		// Only "true", in any case, enables match vector detail; null or any other value gives
		// false.
		if(matchVectorDetail==null ||!"true".equalsIgnoreCase(matchVectorDetail))
			   fAddr.matchVectorDetail = false;//default value
		else
			   fAddr.matchVectorDetail = true;
		
		timeZone = iAddress.getTimeZone();
		
		if(timeZone!=null && timeZone.equalsIgnoreCase("true")){
			   fAddr.requireTimeZone();
		}
		
		useAltCoordinates = iAddress.getUseAltCoordinates();
		if(useAltCoordinates==null || !useAltCoordinates.equalsIgnoreCase("true")){
		}else
	
		       fAddr.useAltCoordinatesTrue();
	
		// Whitespace is stripped from house numbers, so "12 A" becomes "12A". If both house number
		// fields are filled, the camel case one is read second and wins.
		tempVal = iAddress.getHouseNumber();
		if(tempVal != null && tempVal.trim().length() > 0)
			fAddr.setHouseNumberElemExists(true);
		if(tempVal != null && tempVal.trim().length() > 0)
			fAddr.setFullHouseNumber(tempVal.replaceAll("\\s+", "")); //full house number
		
		houseNumberCamelCase = iAddress.getHouseNumberCamelCase();
		if(houseNumberCamelCase != null && houseNumberCamelCase.trim().length() > 0)
			fAddr.setHouseNumberElemExists(true);
		if(houseNumberCamelCase != null && houseNumberCamelCase.trim().length() > 0)
			fAddr.setFullHouseNumber(houseNumberCamelCase.replaceAll("\\s+", ""));
		
		
		
		tempVal = iAddress.getName();
		if(tempVal!=null) {
			fAddr.setName(tempVal);
		}
		else fAddr.setName("");
		tempVal = iAddress.getStreet();
		if(tempVal!=null){
			fAddr.setStreet(tempVal);		
		}
		else fAddr.setStreet("");//street
		
		tempVal = iAddress.getIntersectingStreet();
		if(tempVal!=null){
			fAddr.setIntersectStreet(tempVal);
		}
		else fAddr.setIntersectStreet("");
		
		tempVal = iAddress.getSubArea();//neighborhood
		if (tempVal!=null){
			fAddr.setSubArea(tempVal);
		}
		else fAddr.setSubArea("");
		
		// The city is set first, so a non-blank settlement replaces it. A blank city leaves the
		// built-up area null unless a settlement is given.
		tempVal = iAddress.getCity();
		if(tempVal!=null && tempVal.trim().length() > 0){
			fAddr.setBuiltUpArea(tempVal);
		}
		else fAddr.setBuiltUpArea(null);
		tempVal = iAddress.getSettlement();
		if(tempVal!=null && tempVal.trim().length() > 0){
			fAddr.setBuiltUpArea(tempVal);
		}
		tempVal = iAddress.getCounty();
		if(tempVal!=null && tempVal.trim().length() > 0)
			fAddr.setCounty(tempVal);
		else
			fAddr.setCounty(null);
		
		tempVal = iAddress.getRegion();
		if(tempVal!=null)
			fAddr.setOrder1(tempVal);
		
		else fAddr.setOrder1("");
		
		tempVal = iAddress.getPostalCode(); 
		if(tempVal!=null){
			fAddr.setPostalCode(tempVal);
		}
		else fAddr.setPostalCode("");
		
		// Likewise, a non-null camel case postal code overrides the value set from postalCode.
		tempVal = iAddress.getPostalCodeCamelCase();
		if(tempVal!=null){
			fAddr.setPostalCode(tempVal);
		}
		
		tempVal = iAddress.getPostalAddOnCode();
		if(tempVal!=null){
			fAddr.setPostalAddonCode(tempVal);
		}
		else fAddr.setPostalAddonCode("");
		
		// A non-blank country of the address overrides the one of the location.
		tempVal = iAddress.getCountry();
		if(tempVal!=null && tempVal.trim().length() > 0){
			fAddr.setCountry(tempVal);
		}
		else if(fAddr.getCountry()==null) fAddr.setCountry("");
		// The language set in fAddr already may be set in getLanguage, so take it second.
		tempVal = fAddr.getAddressLanguage();
		if (tempVal==null || tempVal.trim().length()==0) {
			tempVal = iAddress.getLanguage();
			fAddr.setAddressLanguage(tempVal);
		}
		
		// A missing address line gives an empty array rather than null.
		tempVal = iAddress.getAddressLine();
		if(tempVal!=null)
			fAddr.setUnformattedAddressLines(new String[] {tempVal}); // in this way we can get unformattedAddressLine and one line address
		else
			fAddr.setUnformattedAddressLines(new String[] {});
		
		// A missing or blank rank becomes "false".
		tempVal = iAddress.getHnRank();
		if(tempVal!=null&&tempVal.trim().length()>0){
			 fAddr.setHnRank(tempVal);//true|false
		}else 
			 fAddr.setHnRank("false");
		
	}
	

	
}//end
