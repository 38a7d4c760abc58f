/*
 * Runs one command named by the first argument and prints its result. The parse, geocode and
 * reverse commands pass a one-element SQLParserStub array to a stub method and then print the
 * public instance fields of out[0]. "batch" prints each element of the returned array. "request"
 * builds a parser pool, a geocoder and a reverse geocoder from a configuration file and prints the
 * XML or JSON answer. The helpers build an MDSYS.SDO_KEYWORDARRAY from trailing arguments, read a
 * file as UTF-8 and print the result fields.
 */
package example;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.JSONParser;
import oracle.spatial.geocoder.SQLGeocoderStub;
import oracle.spatial.geocoder.SQLParserStub;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.GeocoderVersion;
import oracle.spatial.geocoder.common.JSONHelper4Geocoder;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserConfig;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.server.CountryProfileList;
import oracle.spatial.geocoder.server.GenericGeocoder;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.ReverseGeocoder;
import oracle.spatial.geocoder.util.GCUtil;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Does the database's part for the geocoder: each command calls an SQL entry point as the
 * database's call specs would, or the server-side library as a web service would, and prints
 * what comes back.
 */
public class GeocoderExample {

  public static void main(String[] args) throws Exception {
    // The result comes back through out[0], the form an OUT parameter takes, and print reads
    // out[0] after each call.
    SQLParserStub[] out = { new SQLParserStub() };
    // With no arguments the switch gets "", so the usage text is printed. A command given too few
    // arguments fails with ArrayIndexOutOfBoundsException.
    switch (args.length == 0 ? "" : args[0]) {
      case "parse":
        // The address lines are every argument from index 3 on. For example, "parse US SCOTT 1
        // MAIN ST BOSTON" makes lines[0..2] from args[3..5].
        SQLParserStub.parseAddress(lines(args, 3), args[1], args[2], out);
        print(out[0]);
        break;
      case "parse-xml":
        // The request file's whole text takes the place of the line array.
        SQLParserStub.parseAddress(read(args[3]), args[1], args[2], out);
        print(out[0]);
        break;
      case "geocode":
        // The country (args[2]) goes before the user (args[1]), the reverse of the usage order.
        // The match mode is args[3] and the lines start at index 4.
        SQLGeocoderStub.geocodeAddress(lines(args, 4), args[2], args[1], args[3], out, 0);
        print(out[0]);
        break;
      case "geocode-encoded":
        // The encoded address (args[2]) goes before the user (args[1]).
        SQLGeocoderStub.geocodeAddress(args[2], args[1], out, 0);
        print(out[0]);
        break;
      case "batch":
        // getArray turns the returned ARRAY into Object[], and each element is printed through its
        // toString. A multiMatch that is not a number throws NumberFormatException.
        for (Object result : (Object[]) SQLGeocoderStub.batchGeocodeAddress(args[3], args[1], Integer.parseInt(args[2])).getArray())
          System.out.println(result);
        break;
      case "reverse":
        // The arguments are longitude args[2], latitude args[3], srid args[4] and country args[5].
        // Each must parse as a number, apart from the country.
        SQLGeocoderStub.reverseGeocodeAddress(args[1], Double.parseDouble(args[2]), Double.parseDouble(args[3]),
            Integer.parseInt(args[4]), args[5], out);
        print(out[0]);
        break;
      case "request":
        // The parent of the absolute path becomes the root path, so a bare file name still gets
        // its directory, and relative profile paths resolve against it.
        System.out.println(request(new GeocoderConfigList(args[1], new File(args[1]).getAbsoluteFile().getParent()), read(args[2])));
        break;
      case "version":
        new GeocoderVersion();
        new GeocoderVersion(new GeocoderConfigList(args[1], new File(args[1]).getAbsoluteFile().getParent()));
        System.out.println("version: " + GeocoderVersion.getGeocoderVersion());
        // Both maps are read with the same configuration key and their values are cast to
        // String[]. A key that is missing from the country map makes String.join throw.
        for (Object key : GeocoderVersion.getGeocoderDataVersion().keySet())
          System.out.println("configuration " + key + ": data version " + String.join(",", (String[]) GeocoderVersion.getGeocoderDataVersion().get(key))
              + ", countries " + String.join(",", (String[]) GeocoderVersion.getGeocoderCountryList().get(key)));
        break;
      default:
        System.err.println("commands: parse <country> <schema> <line>... | parse-xml <country> <schema> <request file>"
            + " | geocode <user> <country> <match mode> <line>... | geocode-encoded <user> <encoded>"
            + " | batch <user> <multiMatch> <encoded> | reverse <user> <lon> <lat> <srid> <country>"
            + " | request <config file> <request file> | version <config file>");
    }
  }

  /** Answers an XML or a JSON geocode request with the first geocoder of the configuration. */
  static String request(GeocoderConfigList configs, String request) throws Exception {
    // Only the first configuration is used. An empty list throws IndexOutOfBoundsException.
    GeocoderConfig cfg = configs.geocoderConfigList.get(0);
    CountryProfileList profiles = new CountryProfileList(cfg);
    // The schema when it is set, else the connection user. The same name keys the parser pool and
    // is passed to the geocoder.
    String user = cfg.dbSchema != null ? cfg.dbSchema : cfg.dbUser;
    AddressParserPool pool = new AddressParserPool();
    // Database profiles are added per country under this user. File profiles are added with a null
    // user, so the pool serves them to every user.
    if (cfg.loadDBParserProfiles) {
      for (Object country : profiles.getCountryList())
        pool.addParserFromDB(cfg.getConnection(), (String) country, user);
    } else {
      for (AddressParserConfig parserConfig : configs.addressParserConfigList)
        pool.addParser(parserConfig.getCountry(), null,
            new GenericAddressParser(new AddressFormatProfile(parserConfig.getProfileFileName())));
    }
    GenericGeocoder geocoder = new GenericGeocoder(cfg, pool, profiles, user);
    // One reverse geocoder per country, registered under its code for points of unnamed country
    Hashtable reverseGeocoders = new Hashtable();
    for (Object country : profiles.getCountryList())
      reverseGeocoders.put(country, new ReverseGeocoder(cfg, profiles, pool));
    ReverseGeocoder reverseGeocoder = new ReverseGeocoder(reverseGeocoders);

    // A request whose trimmed text starts with "{" is JSON. Anything else goes to the XML
    // converter.
    boolean json = request.trim().startsWith("{");
    ArrayList addresses = new ArrayList();
    if (json) {
      // The request must hold geocode_request.address_list.input_location. A missing level throws
      // NullPointerException.
      Map body = (Map) ((Map) new ObjectMapper().readValue(request, Map.class)).get("geocode_request");
      for (Object location : (List) ((Map) body.get("address_list")).get("input_location"))
        addresses.add(JSONHelper4Geocoder.createGCAddrFromLocationNode(new JSONParser.InputLocation((Map) location), 4));
    } else {
      addresses = XMLHelper4Geocoder.convert(request);
    }

    // Addresses without coordinates are parsed and geocoded in one batch. Those with coordinates
    // go to reverse geocoding below.
    ArrayList toGeocode = new ArrayList();
    for (Object a : addresses) {
      GeocoderAddress address = (GeocoderAddress) a;
      if (address.coordinates == null) {
        // The parser of the address's country, US when none is given, as the geocoder picks it
        String country = CountryNameTable.getCountryCode2(address.country);
        // A country with no parser in the pool makes getParser return null, and the parse call
        // below then throws NullPointerException.
        AddressParser parser = pool.getParser(country == null || country.trim().length() == 0 ? "US" : country, user);
        // The unparsed form is recorded before parse changes this same address object.
        address.setOriginalAddressBeforeParsing();
        parser.parse(address);
        toGeocode.add(address);
      }
    }
    // geocoded holds one match list per entry of toGeocode, in the same order.
    ArrayList geocoded = geocoder.batchGeocode(toGeocode);
    ArrayList results = new ArrayList();
    for (Object a : addresses) {
      GeocoderAddress address = (GeocoderAddress) a;
      if (address.coordinates == null) {
        // Results keep the input order. For inputs [A, B with coordinates, C], toGeocode is [A, C]
        // and geocoded is [mA, mC], so results become [mA, [rB], mC].
        results.add(geocoded.get(toGeocode.indexOf(address)));
      } else {
        ArrayList one = new ArrayList();
        // Each reverse result is wrapped in a one-element list, so every entry of results is a
        // list.
        one.add(reverseGeocoder.reverseGeocode(address));
        results.add(one);
      }
    }
    // XML keeps one group per input address. JSON flattens the groups into one list of matches.
    if (!json)
      return XMLHelper4Geocoder.reverse(results);
    ArrayList flat = new ArrayList();
    for (Object r : results)
      flat.addAll((ArrayList) r);
    return GCUtil.getJSON2Response(flat);
  }

  /** The address lines as the database hands them over: an MDSYS.SDO_KEYWORDARRAY. */
  private static ARRAY lines(String[] args, int from) throws Exception {
    // The driver's default connection supplies the descriptor of the array type.
    Connection conn = new OracleDriver().defaultConnection();
    // With from equal to args.length the array is empty.
    String[] lines = java.util.Arrays.copyOfRange(args, from, args.length);
    return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY", conn), conn, lines);
  }

  private static String read(String fileName) throws Exception {
    return new String(Files.readAllBytes(new File(fileName).toPath()), "UTF-8");
  }

  /** Prints the fields of the address object that the database receives. */
  private static void print(SQLParserStub result) throws IllegalAccessException {
    // getFields also returns inherited public fields. Static fields, null values and array fields
    // are skipped, and each remaining field prints as "name: value".
    for (Field f : SQLParserStub.class.getFields()) {
      Object value = f.get(result);
      if (!Modifier.isStatic(f.getModifiers()) && value != null && !f.getType().isArray())
        System.out.println(f.getName() + ": " + value);
    }
  }
}
