/*
 * Parses a geocode request written as JSON into nested generic maps with Jackson and exposes its
 * fields through thin read-only wrappers. GeocodeRequest holds the whole parsed tree. Its
 * getAddressList wraps the map under geocode_request.address_list, whose getInputLocation wraps
 * each input_location element, whose getInputAddress wraps the nested input_address object. Every
 * wrapper keeps a reference to the sub-map it was given and builds a fresh child wrapper on every
 * call, so nothing is cached and all views read the same tree. The toString methods chain down the
 * same path, and main runs a two-location sample through it.
 */
package oracle.spatial.geocoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONParser {

    /**
     * Builds a request with two input locations and prints selected fields and then the full dump;
     * the second address has no name or house_number, so those getters return null and print as
     * "null".
     */
    public static void main(String[] argv) throws IOException {
        GeocodeRequest request = new GeocodeRequest("{\"geocode_request\":{\n" +
                 "\"vendor\":\"elocation\",\n" +
                 "\"address_list\":{\n" +
                  "\"input_location\":[{\n"+
                  "\"id\":\"0\",\n" +
                  "\"input_address\" :{\n" +
                  "\"match_mode\":\"DEFAULT\",\n" +
                  "\"region\":\"TX\",\n" +
                  "\"postal_code\":\"77058\",\n" +
                  "\"city\":\"Houston\",\n" +
                  "\"street\":\"16801 Feather Craft Ln\",\n" +
                  "\"house_number\":\"\",\n" +
                  "\"name\":\"Chevrolet Company\"\n"+
                  "}},{"+
                  "\"id\":\"1\",\n" +
                  "\"input_address\" :{\n" +
                  "\"match_mode\":\"DEFAULT\",\n" +
                  "\"region\":\"AL\",\n" +
                  "\"postal_code\":\"36606\",\n" +
                  "\"city\":\"Mobile\",\n" +
                  "\"street\":\"1445 E I 65 SERVICE RD S\"\n" +
                 "}}]"+
                "}}}");
        System.out.println("vendor:" +request.getVendor());
        // Indexes 0 and 1 exist only because the sample holds two input_location entries; a higher
        // index would throw ArrayIndexOutOfBoundsException.
        System.out.println("street:" +request.getAddressList().getInputLocation()[0].getInputAddress().getStreet());
        System.out.println("street:" +request.getAddressList().getInputLocation()[1].getInputAddress().getStreet());
        System.out.println("Printing full request:\n" +request);
    }

    /**
     * Root wrapper around the whole parsed JSON document; every getter expects a top-level
     * geocode_request object.
     */
    static class GeocodeRequest {
        /**
         * Top-level object of the parsed JSON, keyed by member name; nested objects are maps and
         * arrays are lists, as Jackson produces when binding to a map type.
         */
        private Map<String, Object> request;
        public GeocodeRequest(String request) throws IOException {
            ObjectMapper mapper = new ObjectMapper();
            // Binding to HashMap makes Jackson return the top-level object as a map whose nested
            // objects come back as maps, arrays as lists and JSON strings as String; malformed
            // JSON throws a Jackson exception, which is an IOException.
            Map map = mapper.readValue(request, HashMap.class);
            // Prints the raw parsed map to standard output on every construction.
            System.out.println(map);
            this.request= map;
        }
        public String getVendor() {
            // Throws NullPointerException if geocode_request is absent, and ClassCastException if
            // vendor is not a JSON string.
            return (String)((Map)request.get("geocode_request")).get("vendor");
        }
        public AddressList getAddressList() {
            // A new AddressList is built on every call over the same sub-map; a missing
            // address_list yields a wrapper around null whose getters then throw
            // NullPointerException.
            return new AddressList((Map)((Map)request.get("geocode_request")).get("address_list"));
        }
        public String toString() {
            return "GeocodeRequest\n\tvendor:" +getVendor() +"\n" +getAddressList().toString();
        }
    }
    /**
     * Wraps the address_list object; the only member read from it is the input_location array.
     */
    static class AddressList {
        private Map map;
        public AddressList(Map map) {
            this.map = map;
        }
        public InputLocation[] getInputLocation() {
            // The cast requires input_location to be a JSON array; if the key is missing, list is
            // null and list.size() throws NullPointerException.
            List list = (List)map.get("input_location");
            // The result length equals the JSON array length, so an empty input_location array
            // gives an empty result.
            InputLocation[] inputLocations = new InputLocation[list.size()];
            for (int ii = 0; ii < list.size(); ii++) {
                // Each list element must itself be a JSON object.
                inputLocations[ii] = new InputLocation((Map)list.get(ii));
            }
            return inputLocations;
        }
        public String toString() {
            String rtn = "InputLocation:";
            // Calls getInputLocation once, so each element's wrapper is built fresh here; with the
            // sample's two entries the result is the header followed by two lines.
            for (InputLocation loc:getInputLocation()) {
                rtn = rtn +"\n" +loc.toString();
            }
            return rtn;
        }
    }
    /**
     * Wraps one input_location element; each getter looks up one key and casts the value to
     * String, returning null when the key is absent and throwing ClassCastException when the JSON
     * value is a number, boolean or object.
     */
    public static class InputLocation {
        private Map map;
        public InputLocation(Map map) {
            this.map = map;
        }
        public String getId() {
            return (String)(map.get("id"));
        }
        public String getCountry() {
            return (String)(map.get("country"));
        }
        public String getLongitude() {
            return (String)(map.get("longitude"));
        }
        public String getLatitude() {
            return (String)(map.get("latitude"));
        }
        public String getSide() {
            return (String)(map.get("side"));
        }
        public String getX() {
            return (String)(map.get("x"));
        }
        public String getY() {
            return (String)(map.get("y"));
        }
        public String getSRID() {
            return (String)(map.get("srid"));
        }
        public String getLanguage() {
            return (String)(map.get("language"));
        }
        public String getSnapToNamedRoad() {
            return (String)(map.get("snap_to_named_road"));
        }
        public String getTimeZone() {
            // Reads the key get_timezone, the same key InputAddress.getTimeZone uses.
            return (String)(map.get("get_timezone"));
        }
        public InputAddress getInputAddress() {
            // Returns a wrapper even when input_address is absent; that wrapper holds null, so any
            // getter on it, including the ones toString reaches, throws NullPointerException.
            return new InputAddress((Map)(map.get("input_address")));
        }
        public String toString() {
            // Concatenates every location getter and then the nested address, so it needs
            // input_address to be present.
            return "id: " +getId() +" country: " +getCountry() +" longitude: " +getLongitude() +
                " latitude: " +getLatitude() +" side: " +getSide() +" x: " +getX() +" y: " +getY() +
                " srid: " +getSRID() +" language: " +getLanguage() +" snap_to_named_road: " +getSnapToNamedRoad() +
                " get_timezone: " +getTimeZone() +" " +getInputAddress().toString();
        }
    }    
    /**
     * Wraps the input_address object with the same lookup-and-cast rule as InputLocation: absent
     * keys give null, non-string values throw ClassCastException.
     */
    public static class InputAddress {
        private Map map;
        public InputAddress(Map map) {
            this.map = map;
        }
        public String getMatchMode() {
            return (String) (map.get("match_mode"));
        }
        public String getMatchVectorDetail() {
            return (String) (map.get("match_vector_detail"));
        }
        /**
         * Reads houseNumber, a key distinct from house_number; both spellings are exposed
         * separately and neither falls back to the other.
         */
        public String getHouseNumberCamelCase() {
            return (String) (map.get("houseNumber"));
        }
        public String getHouseNumber() {
            return (String) (map.get("house_number"));
        }
        public String getName() {
            return (String) (map.get("name"));
        }
        public String getStreet() {
            return (String) (map.get("street"));
        }
        public String getIntersectingStreet() {
            return (String) (map.get("intersecting_street"));
        }
        public String getSubArea() {
            return (String) (map.get("sub_area"));
        }
        public String getSettlement() {
            return (String) (map.get("settlement"));
        }
        public String getCity() {
            return (String) (map.get("city"));
        }
        public String getCounty() {
            return (String) (map.get("county"));
        }
        public String getRegion() {
            return (String) (map.get("region"));
        }
        /**
         * Same pattern as houseNumber: postalCode and postal_code are read independently with no
         * fallback between them.
         */
        public String getPostalCodeCamelCase() {
            return (String) (map.get("postalCode"));
        }
        public String getPostalCode() {
            return (String) (map.get("postal_code"));
        }
        public String getPostalAddOnCode() {
            return (String) (map.get("postal_addon_code"));
        }
        public String getCountry() {
            return (String) (map.get("country"));
        }
        public String getAddressLine() {
            return (String) (map.get("address_line"));
        }
        public String getLanguage() {
            return (String) (map.get("language"));
        }
        public String getHnRank() {
            return (String) (map.get("hnrank"));
        }
        public String getTimeZone() {
            return (String) (map.get("get_timezone"));
        }
        public String getSnapToNamedRoad() {
            return (String) (map.get("snap_to_named_road"));
        }
        public String getUseAltCoordinates() {
            return (String) (map.get("use_alt_coordinates"));
        }
        public String getLongitude() {
            return (String) (map.get("longitude"));
        }
        public String getLatitude() {
            return (String) (map.get("latitude"));
        }
        public String getSide() {
            return (String) (map.get("side"));
        }
        public String toString() {
            // Prints both spellings of house number and postal code, so the key present in the
            // request shows a value and the other shows null; for the sample's first address this
            // gives postalCode:null and postal_code:77058.
            return "__Input Address__: " +
                "match mode:" +getMatchMode() +
                " houseNumber:" +getHouseNumberCamelCase() +
                " house_number:" +getHouseNumber() +
                " name:" +getName() +
                " street:" +getStreet() +
                " intersecting street:" +getIntersectingStreet() +
                " sub area:" +getSubArea() +
                " settlement:" +getSettlement() +
                " city:" +getCity() +
                " county:" +getCounty() +
                " region:" +getRegion() +
                " postalCode:" +getPostalCodeCamelCase() +
                " postal_code:" +getPostalCode() +
                " postal addon code:" +getPostalAddOnCode() +
                " country:" +getCountry() +
                " address line:" +getAddressLine() +
                " language:" +getLanguage() +
                " timeZone:" +getTimeZone() +
                " use alt coordinates:" +getUseAltCoordinates() +
                " snap to named road:" +getSnapToNamedRoad() +
                " longitude:" +getLongitude() +
                " latitude:" +getLatitude() +
                " side:" +getSide() +
                " hnrank:" +getHnRank();
        }
    }    
}
