/*
 * Checks that a parser profile loads the same way from its text file and from the database form of
 * the same data. One test prints the profile as SQL inserts and compares them with the shipped
 * parser_profile_us.sql. Another test feeds those inserts back through updateTableDB and
 * readAFSFromProfileDB by way of proxy result sets, then parses an address with the loaded
 * profile. The file also covers AFS validation and, over the OracleDriver default connection, a
 * keyword row whose keyword array is null.
 */
package oracle.spatial.geocoder.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialClob;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.sql.ARRAY;

import org.junit.jupiter.api.Test;

class AddressFormatProfileTest {

    /**
     * Resolves a class-path resource to a file path, since the profile constructor is given a path
     * string.
     */
    static String resource(String name) {
        return AddressFormatProfileTest.class.getResource("/" + name).getPath();
    }

    @Test
    void convert2SqlStatementsPrintsTheShippedInserts() throws Exception {
        AddressFormatProfile p = new AddressFormatProfile(resource("parser_profile_us.txt"));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // convert2SqlStatements prints to System.out, so standard output is sent to a buffer with
        // autoflush and restored in finally even if the conversion throws.
        System.setOut(new PrintStream(buf, true));
        try {
            p.convert2SqlStatements();
        } finally {
            System.setOut(out);
        }
        List<String> shipped = Files.readAllLines(Paths.get(resource("parser_profile_us.sql")));
        // The shipped file starts with a comment header that the conversion does not print, so
        // that line is checked and then left out of the comparison.
        assertTrue(shipped.get(0).startsWith("--"));
        // The output is split on any line break, so the comparison does not depend on the
        // platform's line separator.
        assertEquals(shipped.subList(1, shipped.size()), Arrays.asList(buf.toString().split("\\R")));
    }

    @Test
    void validateAfsRejectsAFormatWithoutCityOrSubArea() {
        AddressFormatProfile p = new AddressFormatProfile();
        // The format has a street line and a postal code line but neither city nor sub_area, which
        // validateAFS rejects for US.
        p.formatString = "<address_format><address_line><street_address><house_number/><street_name><base_name/>"
                + "<street_type/></street_name></street_address></address_line><address_line><postal_code/>"
                + "</address_line></address_format>";
        ProfileValidatorException e = assertThrows(ProfileValidatorException.class, () -> p.validateAFS("US"));
        assertTrue(e.getMessage().contains("cannot both be absent"), e.getMessage());
    }

    /** Rows of one section as the shipped inserts put them in the database. */
    static ResultSet rows(List<String> inserts, String section) throws Exception {
        // Captures, for one section, the position, separateness and output keyword as a quoted
        // literal or NULL, then the inside of SDO_KEYWORDARRAY; for example 'AFTER', NULL, 'ST'
        // give groups 1 to 3.
        Pattern row = Pattern.compile("values \\('US','" + section + "',\\s*(NULL|'[^']*'),\\s*(NULL|'[^']*'),"
                + "\\s*(NULL|'[^']*'),\\s*SDO_KEYWORDARRAY\\('(.*)'\\)\\);");
        List<Object[]> found = new ArrayList<>();
        for (String line : inserts) {
            Matcher m = row.matcher(line);
            if (m.find()) {
                // A row holds the values in the order of the columns array below; the keyword list
                // is split on the quote-comma-quote between keywords and wrapped in an ARRAY built
                // with null first arguments.
                found.add(new Object[] { section, value(m.group(1)), value(m.group(2)), value(m.group(3)),
                        new ARRAY(null, null, m.group(4).split("','")) });
            }
        }
        // The cursor is a one-element array because the lambda can only capture effectively final
        // locals; it starts before the first row, at -1.
        int[] at = { -1 };
        String[] columns = { "section_label", "position", "separateness", "output_keyword", "keywords" };
        // The proxy answers next by advancing the cursor and returns false after the last row. It
        // treats every other call as a getter by column label and answers with that column of the
        // current row.
        return (ResultSet) Proxy.newProxyInstance(OracleResultSet.class.getClassLoader(),
                new Class<?>[] { OracleResultSet.class }, (proxy, method, args) -> {
                    if (method.getName().equals("next")) {
                        return ++at[0] < found.size();
                    }
                    return found.get(at[0])[Arrays.asList(columns).indexOf(args[0])];
                });
    }

    static String value(String sql) {
        // Turns a captured SQL literal into its value: NULL becomes null, and 'AFTER' loses its
        // quotes to give AFTER.
        return sql.equals("NULL") ? null : sql.substring(1, sql.length() - 1);
    }

    @Test
    void shippedInsertsLoadAsTheDatabasePathReadsThemAndValidate() throws Exception {
        List<String> sql = Files.readAllLines(Paths.get(resource("parser_profile_us.sql")));
        AddressFormatProfile p = new AddressFormatProfile();
        // Country names load through their own method, and every other section goes through
        // updateTableDB into the table field of the same name.
        p.updateCountryTableDB(rows(sql, "COUNTRY_NAME"));
        p.inLineStreetTypeTable = p.updateTableDB(rows(sql, "IN_LINE_STREET_TYPE_KEYWORD"), null);
        p.streetTypeTable = p.updateTableDB(rows(sql, "STREET_TYPE_KEYWORD"), null);
        p.secondUnitTable = p.updateTableDB(rows(sql, "SECOND_UNIT_KEYWORD"), null);
        p.streetPrefixTable = p.updateTableDB(rows(sql, "STREET_PREFIX_KEYWORD"), null);
        p.streetSuffixTable = p.updateTableDB(rows(sql, "STREET_SUFFIX_KEYWORD"), null);
        p.regionTable = p.updateTableDB(rows(sql, "REGION_LIST"), null);
        p.cityTable = p.updateTableDB(rows(sql, "CITY_LIST"), null);
        p.streetDictionaryTable = p.updateTableDB(rows(sql, "STREET_KEYWORD_DICTIONARY"), null);
        p.poBoxTable = p.updateTableDB(rows(sql, "PO_BOX_KEYWORD"), null);
        p.placeNameTable = p.updateTableDB(rows(sql, "PLACE_NAME_KEYWORD"), null);
        // Checks one region row by its index, which holds only if the rows keep the order of the
        // inserts.
        assertEquals(Arrays.asList("MA", "MA", "MASSACHUSETTS"), Arrays.asList(p.regionTable[21]));

        // The last insert holds the AFS; the regex keeps only the quoted text after the country
        // code.
        String afs = sql.get(sql.size() - 1).replaceAll("^.*values \\('US','(.*)'\\);$", "$1");
        // A one-row result set whose every getter returns the AFS as a SerialClob; an anonymous
        // class is used because the read flag must change between calls.
        ResultSet clob = (ResultSet) Proxy.newProxyInstance(OracleResultSet.class.getClassLoader(),
                new Class<?>[] { OracleResultSet.class }, new java.lang.reflect.InvocationHandler() {
                    boolean read;
                    public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Exception {
                        if (method.getName().equals("next")) {
                            // True on the first call only: the second operand sets read as a side
                            // effect.
                            return !read && (read = true);
                        }
                        return new SerialClob(afs.toCharArray());
                    }
                });
        p.readAFSFromProfileDB(clob, "US");
        // The text read from the database begins with a newline and then the address_format
        // element.
        assertTrue(p.getFormatString().startsWith("\n<address_format>"));

        GeocoderAddress a = new GeocoderAddress();
        // The # before 5 is turned into APT 5, and the full region name stays in order1 while the
        // format still finds its abbreviation.
        a.unformattedAddressLines = new String[] { "123 N Main St # 5", "Boston Massachusetts 02110" };
        new GenericAddressParser(p).parse(a);
        assertEquals("N MAIN ST", a.street);
        assertEquals("APT 5", a.secUnit);
        assertEquals("MASSACHUSETTS", a.order1);
        assertEquals("MA", new GenericAddressParser(p).getAddressFormat().getRegionAbbr(a.order1));
        assertEquals("02110", a.postalCode);
    }

    @Test
    void aRowWithoutKeywordsKeepsTheLaterRowsOfItsSection() throws Exception {
        // Needs a database with a gc_parser_profiles table reachable through OracleDriver's
        // default connection; the rows go under country code ZZ and are deleted in finally.
        Connection conn = new OracleDriver().defaultConnection();
        PreparedStatement insert = conn.prepareStatement(
                "insert into gc_parser_profiles values ('ZZ', 'STREET_TYPE_KEYWORD', 'AFTER', 'SEPARATE', ?, ?)");
        try {
            insert.setString(1, "ST");
            // The first row's keyword array is null; the second row has the single keyword AVENUE.
            insert.setObject(2, null);
            insert.executeUpdate();
            insert.setString(1, "AVE");
            insert.setObject(2, new String[] { "AVENUE" });
            insert.executeUpdate();
            // The select returns all six columns of the table, and updateTableDB builds one output
            // row per database row.
            String[][] table = new AddressFormatProfile().updateTableDB(conn.prepareStatement("select * from gc_parser_profiles"
                    + " where country_code = 'ZZ' and section_label = 'STREET_TYPE_KEYWORD'").executeQuery(), null);
            // A null keyword array gives a row of only position, separateness and output keyword,
            // and the next row still follows at index 1.
            assertEquals(Arrays.asList("AFTER", "SEPARATE", "ST"), Arrays.asList(table[0]));
            assertEquals(Arrays.asList("AFTER", "SEPARATE", "AVE", "AVENUE"), Arrays.asList(table[1]));
        } finally {
            conn.prepareStatement("delete from gc_parser_profiles where country_code = 'ZZ'").executeUpdate();
        }
    }
}
