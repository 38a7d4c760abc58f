/*
 * Serializes geocoder results into JSON-style text for client responses. Each response method
 * walks an address list whose elements are GeocoderAddress objects or nested lists of them. Each
 * address becomes an object, and each nested list becomes a sub-array or, in the JRS form, a
 * multi-match object. The three forms are bare-key object literals, optionally wrapped in a
 * callback script; JSON with quoted keys; and the JRS form, which numbers matches by sequence and
 * can spell out the match vector. String fields pass through UTF8Encode, and the class also offers
 * a blank check, quote escaping and a case-insensitive edit distance.
 */
package oracle.spatial.geocoder.util;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;

public class GCUtil {

  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.util.GCUtil");

  public static String GC_SPATIAL_DOUBLE_QUOTES_XML = "quotGCSpatial";
  /**
   * UTF8Encode writes this marker in place of each double quote inside a field value, so a value
   * cannot end its enclosing string early.
   */
  public static String GC_SPATIAL_DOUBLE_QUOTES_JSON = "doubleBackSlashquotesGCSpatial";

  /**
   * Builds a script that assigns the bare-key array, as a single-quoted string, to a variable
   * named from the response id and then passes it to MVXMLHttpRequest.callBack. For responseId
   * "req-7" the id is cut to "req7", giving var _CBVarreq7='[...]'; followed by the call.
   * escapeQuote puts a backslash before each unescaped apostrophe so the literal is not cut short.
   * A null id is concatenated as the text "null".
   */
  public static String getJSResponse(ArrayList addressList, String responseId) {
    responseId = identifierChars(responseId);
    return ("var _CBVar" + responseId + "='" + escapeQuote(getJSONAddress(addressList), '\'') + "';\n" +
            "MVXMLHttpRequest.callBack('" + responseId + "',_CBVar" + responseId + ");\n");
  }
 
  /**
   * Keeps only letters, digits, '_' and '$', the characters allowed in a JavaScript identifier, so
   * the id can be appended to a variable name; null is returned unchanged.
   */
  private static String identifierChars(String id) {
    if (id == null) {
      return id;
    }
    StringBuffer buf = new StringBuffer(id.length());
    for (int i = 0; i < id.length(); i++) {
      char ch = id.charAt(i);
      if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '$') {
        buf.append(ch);
      }
    }
    return buf.toString();
  }

  /**
   * Keys are quoted, so the result is standard JSON.
   */
  public static String getJSON2Response(ArrayList addressList) {
    return getJSON2Address(addressList);
  }
  
  /**
   * Keys are bare identifiers, which a JavaScript literal accepts but a strict JSON parser does
   * not.
   */
  public static String getJSONResponse(ArrayList addressList) {
    return getJSONAddress(addressList);
  }

  /**
   * Without coordinates only the id is written. Otherwise the fields follow in a fixed order:
   * strings go through UTF8Encode, so null becomes "", and numbers use Java's default formatting.
   * timezone and GMT_offset are added only when a non-empty zone is set.
   */
  private static String getJSON2Address(GeocoderAddress address) {
    StringBuffer a = new StringBuffer(100);
    a.append("{");
    if ((address.coordinates != null)) {
      a.append("\"id\":\"" + address.getNewId() + "\",");
      a.append("\"x\":" + address.coordinates[0] + ",");
      a.append("\"y\":" + address.coordinates[1] + ",");
      a.append("\"houseNumber\":\"" + UTF8Encode(address.houseNumber) + "\",");
      a.append("\"street\":\"" + UTF8Encode(address.street) + "\",");
      a.append("\"settlement\":\"" + UTF8Encode(address.getSettlement()) + "\",");
      // The municipality field is used when set; the getter is consulted only when the field is
      // null.
      a.append("\"municipality\":\"" + UTF8Encode((address.municipality == null) ? address.getMunicipality() : address.municipality) + "\",");
      a.append("\"region\":\"" + UTF8Encode(address.getRegion()) + "\",");
      a.append("\"postalCode\":\"" + UTF8Encode(address.getPostalCode()) + "\",");
      a.append("\"country\":\"" + UTF8Encode(address.getCountry()) + "\",");
      a.append("\"language\":\"" + UTF8Encode(address.language) + "\",");
      a.append("\"name\":\"" + UTF8Encode(address.name) + "\",");
      a.append("\"edgeId\":" + address.edgeId + ",");
      a.append("\"percent\":" + address.percent + ",");
      a.append("\"side\":\"" + address.side + "\",");
      a.append("\"matchVector\":\"" + address.getMatchVector() + "\",");
      a.append("\"accuracy\":" + getAccuracy(address) + ",");
      a.append("\"matchCode\":" + address.getMatchCode());
      a.append(((address.timeZone != null) && (address.timeZone.length() > 0) ? ",\"timezone\":\"" + address.timeZone + "\",\"GMT_offset\":\"" + address.gmtOffset + "\"" : ""));
    } else {
      a.append("\"id\":\"" + address.getNewId() + "\"");
    }
    a.append("}");

    return a.toString();

  }

  /**
   * Same fields, order and rules as getJSON2Address(GeocoderAddress), with bare keys.
   */
  private static String getJSONAddress(GeocoderAddress address) {
    StringBuffer a = new StringBuffer(100);
    a.append("{");
    if ((address.coordinates != null)) {
      a.append("id:\"" + address.getNewId() + "\",");
      a.append("x:" + address.coordinates[0] + ",");
      a.append("y:" + address.coordinates[1] + ",");
      a.append("houseNumber:\"" + UTF8Encode(address.houseNumber) + "\",");
      a.append("street:\"" + UTF8Encode(address.street) + "\",");
      a.append("settlement:\"" + UTF8Encode(address.getSettlement()) + "\",");
      a.append("municipality:\"" + UTF8Encode((address.municipality == null) ? address.getMunicipality() : address.municipality) + "\",");
      a.append("region:\"" + UTF8Encode(address.getRegion()) + "\",");
      a.append("postalCode:\"" + UTF8Encode(address.getPostalCode()) + "\",");
      a.append("country:\"" + UTF8Encode(address.getCountry()) + "\",");
      a.append("language:\"" + UTF8Encode(address.language) + "\",");
      a.append("name:\"" + UTF8Encode(address.name) + "\",");
      a.append("edgeId:" + address.edgeId + ",");
      a.append("percent:" + address.percent + ",");
      a.append("side:\"" + address.side + "\",");
      a.append("matchVector:\"" + address.getMatchVector() + "\",");
      a.append("accuracy:" + getAccuracy(address) + ",");
      a.append("matchCode:" + address.getMatchCode() + "");
      a.append(((address.timeZone != null) && (address.timeZone.length() > 0) ? ",timezone:\"" + address.timeZone + "\",GMT_offset:\"" + address.gmtOffset + "\"" : ""));
    } else {
      a.append("id:\"" + address.getNewId() + "\"");
    }
    a.append("}");

    return a.toString();

  }

  /**
   * Each element becomes one array item: an address gives an object, and any other element is cast
   * to ArrayList and gives a nested array. So [a, [b, c]] becomes [{...},[{...},{...}]]. A null
   * list yields "[]", and an element of another type causes a ClassCastException.
   */
  private static String getJSON2Address(ArrayList addressList) {
    if ((addressList == null)) {
      addressList = new ArrayList();
    }

    // The capacity only pre-sizes the buffer at about 100 characters per element; StringBuffer
    // grows beyond it.
    StringBuffer allAddressesBuffer = new StringBuffer(100 * addressList.size());
    allAddressesBuffer.append("[");
    for (int cnt = 0; cnt < addressList.size(); cnt++) { //loops number times the number of addresses found

      if (cnt > 0) {
        allAddressesBuffer.append(",");
      }
      if (addressList.get(cnt) instanceof GeocoderAddress){    
        allAddressesBuffer.append(getJSON2Address((GeocoderAddress) addressList.get(cnt)));
        }
      else{
        allAddressesBuffer.append(getJSON2Address((ArrayList) addressList.get(cnt)));  
      }    
    }
    allAddressesBuffer.append("]");
    return allAddressesBuffer.toString();
  }

  /**
   * Same recursion as getJSON2Address(ArrayList), emitting bare-key objects.
   */
  private static String getJSONAddress(ArrayList addressList) {
    if ((addressList == null)) {
      addressList = new ArrayList();
    }

    StringBuffer allAddressesBuffer = new StringBuffer(100 * addressList.size());
    allAddressesBuffer.append("[");
    for (int cnt = 0; cnt < addressList.size(); cnt++) { //loops number times the number of addresses found

      if (cnt > 0) {
        allAddressesBuffer.append(",");
      }
      if (addressList.get(cnt) instanceof GeocoderAddress) {       
        allAddressesBuffer.append(getJSONAddress((GeocoderAddress) addressList.get(cnt)));
        }
      else{
        allAddressesBuffer.append(getJSONAddress((ArrayList) addressList.get(cnt)));
      }  
    }
    allAddressesBuffer.append("]");
    return allAddressesBuffer.toString();
  }

  /**
   * Needs a non-null addressList. The wrap below also reads element 0 as a GeocoderAddress, so an
   * empty list is returned as "[]" unwrapped.
   */
  public static String getJSON2Response4JRS(ArrayList addressList) {
    String jrsResponse = null;
    StringBuffer multimatchAddrBuffer = new StringBuffer(100 * addressList.size() + 100);

    // The per-address JRS objects carry "sequence" rather than "id", which is why the checks below
    // can tell a flat list from one holding nested lists.
    jrsResponse = getJSON2Address4JRS(addressList);
    // None of these keys are present only when every top-level element was a GeocoderAddress. In
    // that case a non-empty flat array is wrapped as one multi-match object.
    if ((addressList.size() > 0) && (jrsResponse.indexOf("\"id\"") < 0) && (jrsResponse.indexOf("\"matchCount\"") < 0) &&
        (jrsResponse.indexOf("\"matches\"") < 0)) {
      // there's no JSON id tag
      int lastPosition = 0;
      // The loop counts occurrences of "\"matchVector\"" including its closing quote, so a
      // "matchVectorDetail" key is not counted. Only addresses with coordinates write that key, so
      // three addresses of which one lacks coordinates give a matchCount of 2.
      int fieldsAddressCnt = 0;
      int pos = 0;
      String search = jrsResponse;
      lastPosition = search.indexOf("\"matchVector\"");
      while (pos != -1) {

        pos = lastPosition;
        if (pos != -1) {
          fieldsAddressCnt++;
          // Cutting one character past the hit moves the search forward, so the same occurrence is
          // not found again.
          search = search.substring(pos + 1);
          pos = search.indexOf("\"matchVector\"");
        }
        lastPosition = pos;
      }

      multimatchAddrBuffer.append("[{");
      multimatchAddrBuffer.append("\"id\":\"" +  ((GeocoderAddress)addressList.get(0)).getNewId() + "\",");
      // matchCount is written as a JSON string, for example "2", not as a number.
      multimatchAddrBuffer.append("\"matchCount\":\"" + Integer.toString(fieldsAddressCnt) + "\",");
      multimatchAddrBuffer.append("\"matches\":");
      multimatchAddrBuffer.append(jrsResponse);
      multimatchAddrBuffer.append("}]");
      jrsResponse = multimatchAddrBuffer.toString();
    }


    return jrsResponse;
  }

  /**
   * Renders one address in the JRS form: its list position becomes "sequence" in place of an id,
   * and matchCode comes before matchVector. An address without coordinates yields only its
   * sequence.
   */
  private static String getJSON2Address4JRS(GeocoderAddress address, int count) {
    StringBuffer a = new StringBuffer(100);
    a.append("{");
    if ((address.coordinates != null)) {
      a.append("\"sequence\":\"" + count + "\",");
      a.append("\"x\":" + address.coordinates[0] + ",");
      a.append("\"y\":" + address.coordinates[1] + ",");
      a.append("\"houseNumber\":\"" + UTF8Encode(address.houseNumber) + "\",");
      a.append("\"street\":\"" + UTF8Encode(address.street) + "\",");
      a.append("\"settlement\":\"" + UTF8Encode(address.getSettlement()) + "\",");
      a.append("\"municipality\":\"" + UTF8Encode((address.municipality == null) ? address.getMunicipality() : address.municipality) + "\",");
      a.append("\"region\":\"" + UTF8Encode(address.getRegion()) + "\",");
      a.append("\"postalCode\":\"" + UTF8Encode(address.getPostalCode()) + "\",");
      a.append("\"country\":\"" + UTF8Encode(address.getCountry()) + "\",");
      a.append("\"language\":\"" + UTF8Encode(address.language) + "\",");
      a.append("\"name\":\"" + UTF8Encode(address.name) + "\",");
      a.append("\"edgeId\":" + address.edgeId + ",");
      a.append("\"percent\":" + address.percent + ",");
      a.append("\"side\":\"" + address.side + "\",");
      a.append("\"matchCode\":" + address.getMatchCode() + ",");
      a.append("\"matchVector\":\"" + address.getMatchVector() + "\"");
      // The detail block is added only when the address asks for it and the vector has exactly 17
      // characters. Positions 2 to 10 and 13 to 16 are labelled; positions 0, 1, 11 and 12 are not
      // reported. For example, a '0' at position 4 gives HouseOrBuildingNumber "MatchedValue".
      if ((address.getMatchVector() != null) &&
          (address.getMatchVector().length() == 17)&&
          address.matchVectorDetail) {

        a.append(",\"matchVectorDetail\":{");
        a.append("\"AddressPoint\":\"" + matchVectorFieldDetails("Address Point", address.getMatchVector().charAt(2)) + "\",");
        a.append("\"POIName\":\"" + matchVectorFieldDetails("POI Name", address.getMatchVector().charAt(3)) + "\",");
        a.append("\"HouseOrBuildingNumber\":\"" + matchVectorFieldDetails("House or Building Number", address.getMatchVector().charAt(4)) + "\",");
        a.append("\"StreetPrefix\":\"" + matchVectorFieldDetails("Street Prefix", address.getMatchVector().charAt(5)) + "\",");
        a.append("\"StreetBaseName\":\"" + matchVectorFieldDetails("Street Base Name", address.getMatchVector().charAt(6)) + "\",");
        a.append("\"StreetSuffix\":\"" + matchVectorFieldDetails("Street Suffix", address.getMatchVector().charAt(7)) + "\",");
        a.append("\"StreetType\":\"" + matchVectorFieldDetails("Street Type", address.getMatchVector().charAt(8)) + "\",");
        a.append("\"SecondaryUnit\":\"" + matchVectorFieldDetails("Secondary Unit", address.getMatchVector().charAt(9)) + "\",");
        a.append("\"BuiltUpAreaOrCity\":\"" + matchVectorFieldDetails("BuiltUpArea or City", address.getMatchVector().charAt(10)) + "\",");
        a.append("\"Region\":\"" + matchVectorFieldDetails("Region", address.getMatchVector().charAt(13)) + "\",");
        a.append("\"Country\":\"" + matchVectorFieldDetails("Country", address.getMatchVector().charAt(14)) + "\",");
        a.append("\"PostalCode\":\"" + matchVectorFieldDetails("Postal Code", address.getMatchVector().charAt(15)) + "\",");
        a.append("\"PostalAddonCode\":\"" + matchVectorFieldDetails("Postal Add-on Code", address.getMatchVector().charAt(16)) + "\"");
        a.append("}");
      }
      a.append(((address.timeZone != null) && (address.timeZone.length() > 0) ? ",\"timezone\":\"" + address.timeZone + "\",\"GMT_offset\":\"" + address.gmtOffset + "\"" : ""));
    } else {
      a.append("\"sequence\":\"" + count + "\"");
    }
    a.append("}");
    return a.toString();
  }

  /**
   * Maps one match-vector character to a label: '?' gives NotEvaluated, and '0' to '4' give
   * MatchedValue, MatchedEmpty, ReplacedValue, RemovedValue and AddedValue in that order. Any
   * other character gives Unknown.
   */
  private static String matchVectorFieldDetails(String fieldName, char code) {
    String matchVecDetail = "";
    if ('?' == code) {

      matchVecDetail = "NotEvaluated";
    } else if ('0' == code) {

      matchVecDetail = "MatchedValue";
    } else if ('1' == code) {
      matchVecDetail = "MatchedEmpty";
    } else if ('2' == code) {

      matchVecDetail = "ReplacedValue";
    } else if ('3' == code) {

      matchVecDetail = "RemovedValue";
    } else if ('4' == code) {

      matchVecDetail = "AddedValue";
    } else {
      matchVecDetail = "Unknown";
    }
    return matchVecDetail;
  }


  /**
   * Top-level addresses get their list index as sequence. A nested list becomes an object whose id
   * is its first element's new id, whose matchCount is its size, and whose matches are that list
   * rendered again by this method, so sequence numbers restart at 0 inside it. Each nested list
   * must be non-empty and start with an address, because element 0 supplies the id.
   */
  private static String getJSON2Address4JRS(ArrayList addressList) {

    if ((addressList == null)) {
      addressList = new ArrayList();
    }

    StringBuffer allAddressesBuffer = new StringBuffer(100 * addressList.size());

    allAddressesBuffer.append("[");
    for (int cnt = 0; cnt < addressList.size(); cnt++) { //loops number times the number of addresses found
      if (cnt > 0) {
        allAddressesBuffer.append(",");
      }
      if (addressList.get(cnt) instanceof GeocoderAddress) {

        allAddressesBuffer.append(getJSON2Address4JRS((GeocoderAddress) addressList.get(cnt), cnt));

      }
      else{

        int arraySize = ((ArrayList)addressList.get(cnt)).size();

        allAddressesBuffer.append("{");
        allAddressesBuffer.append("\"id\":\"" + ((GeocoderAddress)((ArrayList) addressList.get(cnt)).get(0)).getNewId() + "\",");
        // This count is the whole list size, including entries without coordinates, unlike the
        // count taken in getJSON2Response4JRS.
        allAddressesBuffer.append("\"matchCount\":\"" + Integer.toString(arraySize) + "\",");
        allAddressesBuffer.append("\"matches\":");
        allAddressesBuffer.append(getJSON2Address4JRS(((ArrayList) addressList.get(cnt))));
        allAddressesBuffer.append("}");
        
      }  
    }
    allAddressesBuffer.append("]");
    return allAddressesBuffer.toString();
  }

  public static String UTF8Encode(String value) {
    if (value == null) {
      return "";
    }
    StringBuffer encodedStr = new StringBuffer(value.length() * 6);

    for (int i = 0; i < value.length(); i++) {
      char val = value.charAt(i);
      if ((val > 0xff) || (val < 0x10) || (val == '\"') || (val == '\'') || (val == '\\') ||
          ((val >= 0x10) && (val < 0x20))) {
        if (val == '\"') {

          encodedStr.append(GC_SPATIAL_DOUBLE_QUOTES_JSON);
        }

        else {
          String hexCode = Integer.toHexString(val);
          if (hexCode.length() == 1) {
            hexCode = "000" + hexCode;
          } else if (hexCode.length() == 2) {
            hexCode = "00" + hexCode;
          } else if (hexCode.length() == 3) {
            hexCode = "0" + hexCode;
          }
          encodedStr.append("\\u" + hexCode);
        }
      } else {
        encodedStr.append(val);
      }
    }

    return encodedStr.toString();

  }


  /**
   * Puts a backslash before each delim that is not already preceded by one; null is returned as
   * is. With delim '\'', it's becomes it\'s, while it\'s is left unchanged.
   */
  public static String escapeQuote(String str, char delim) {
    if (str == null) {
      return str;
    }
    StringBuffer buf = new StringBuffer(str.length() * 1 + 5);
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == delim) {
        if (i == 0 || str.charAt(i - 1) != '\\') {
          buf.append('\\');
        }
      }
      buf.append(str.charAt(i));
    }
    return buf.toString();
  }

  /**
   * Returns -1 unless matchCode is 1 to 20. Otherwise it returns 1 when a house number is present,
   * down to 6 when house number, street, settlement, municipality and region are all blank. For
   * example, matchCode 3 with a blank house number but a street gives 2.
   */
  private static int getAccuracy(GeocoderAddress address){
    int accuracy = -1;
    if (address.matchCode >= 1 && address.matchCode <= 20 ){
      address.getMatchVector();
      // the most specific non-empty address field decides the level
      if (!isNull(address.getHouseNumber())) {
        accuracy = 1;
      } else if (!isNull(address.getStreet())) {
        accuracy = 2;
      } else if (!isNull(address.getSettlement())) {
        accuracy = 3;
      } else if (!isNull(address.getMunicipality())) {
        accuracy = 4;
      } else if (!isNull(address.getRegion())) {
        accuracy = 5;
      } else {
        accuracy = 6;
      }
    }
    return accuracy;
  }
  /**
   * Blank means null or whitespace only, so "  " counts as null.
   */
  public static boolean isNull(String a){
    return (a == null || a.trim().length() == 0);
  }

  /**
   * Returns the edit distance, ignoring case: the fewest single-character inserts, deletes and
   * replacements that turn one string into the other. Only two rows of the table are kept, each
   * sized by s1, so memory grows with s1 alone. A null argument throws NullPointerException. For
   * example, "Main" and "MAINE" lower to "main" and "maine", giving 1.
   */
  public static int levenshteinDistance(String s0, String s1) {
    s0 = s0.toLowerCase();
    s1 = s1.toLowerCase();
    // Each length is one more than its string because index 0 stands for the empty prefix.
    int len0 = s0.length() + 1;
    int len1 = s1.length() + 1;

    // the array of distances
    int[] cost = new int[len1];
    int[] newcost = new int[len1];

    // initial cost of skipping prefix in String s0
    for (int i = 0; i < len1; i++) cost[i] = i;

    // dynamicaly computing the array of distances

    // transformation cost for each letter in s0
    for (int j = 1; j < len0; j++) {
      // initial cost of skipping prefix in String s1
      newcost[0] = j;

      // transformation cost for each letter in s1
      for (int i = 1; i < len1; i++) {
        // matching current letters in both strings
        int match = (s0.charAt(j - 1) == s1.charAt(i - 1)) ? 0 : 1;

        // computing cost for each transformation
        int cost_replace = cost[i - 1] + match;
        // Taken from the previous row, this step consumes a character of s0 without matching it in
        // s1.
        int cost_insert = cost[i] + 1;
        // Taken from the current row, this step consumes a character of s1 without matching it in
        // s0.
        int cost_delete = newcost[i - 1] + 1;

        // keep minimum cost
        newcost[i] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
      }

      // swap cost/newcost arrays
      int[] swap = cost; cost = newcost; newcost = swap;
    }

    // the distance is the cost for transforming all letters in both strings
    return cost[len1 - 1];
  }
  
 
}
