/*
 * Stand-in for the vendor database's non-spatial SQL functions the geocoder calls, registered as
 * H2 aliases: DBMS_ASSERT.ENQUOTE_NAME and SCHEMA_NAME, UTL_MATCH.JARO_WINKLER, NLS_INITCAP, the
 * text index operator CONTAINS (whose value is also the SCORE), the SDO_KEYWORDARRAY constructor,
 * SDO_VERSION and the SDO_GCDR version and country lists.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlFunctions {
    private static final Pattern TEXT_OPERATOR = Pattern.compile("(?i)\\b(FUZZY|NDATA|DEFINESCORE)\\s*\\(([^)]*)\\)");
    private static final int DEFAULT_FUZZY_SIMILARITY = 60;

    private SqlFunctions() {
    }

    /** DBMS_ASSERT.ENQUOTE_NAME: a quoted name stays as it is; any other is upper-cased and quoted. */
    public static String enquoteName(String name) throws SQLException {
        if (name == null)
            return null;
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")
                && !name.substring(1, name.length() - 1).replace("\"\"", "").contains("\""))
            return name;
        if (name.contains("\""))
            throw new SQLException("ORA-44003: invalid SQL name");
        return "\"" + name.toUpperCase() + "\"";
    }

    /** DBMS_ASSERT.SCHEMA_NAME: the name itself when such a schema exists. */
    public static String schemaName(Connection conn, String name) throws SQLException {
        String bare = name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")
            ? name.substring(1, name.length() - 1) : name;
        try (PreparedStatement ps = conn.prepareStatement("select count(*) from information_schema.schemata where schema_name = ?")) {
            ps.setString(1, bare);
            try (ResultSet rs = ps.executeQuery()) {
                if (bare == null || !rs.next() || rs.getInt(1) == 0)
                    throw new SQLException("ORA-44001: invalid schema");
            }
        }
        return name;
    }

    /** UTL_MATCH.JARO_WINKLER: Jaro-Winkler similarity, 0 to 1. */
    public static Double jaroWinkler(String a, String b) {
        if (a == null || b == null)
            return null;
        if (a.isEmpty() && b.isEmpty())
            return 1.0;
        int window = Math.max(0, Math.max(a.length(), b.length()) / 2 - 1);
        boolean[] usedA = new boolean[a.length()], usedB = new boolean[b.length()];
        int matches = 0;
        for (int i = 0; i < a.length(); i++)
            for (int j = Math.max(0, i - window); j < Math.min(b.length(), i + window + 1); j++)
                if (!usedB[j] && a.charAt(i) == b.charAt(j)) {
                    usedA[i] = usedB[j] = true;
                    matches++;
                    break;
                }
        if (matches == 0)
            return 0.0;
        int halfTranspositions = 0;
        for (int i = 0, j = 0; i < a.length(); i++)
            if (usedA[i]) {
                while (!usedB[j])
                    j++;
                if (a.charAt(i) != b.charAt(j++))
                    halfTranspositions++;
            }
        double m = matches;
        double jaro = (m / a.length() + m / b.length() + (m - halfTranspositions / 2.0) / m) / 3;
        int prefix = 0;
        while (prefix < Math.min(4, Math.min(a.length(), b.length())) && a.charAt(prefix) == b.charAt(prefix))
            prefix++;
        return jaro + prefix * 0.1 * (1 - jaro);
    }

    /** NLS_INITCAP: the first letter of each word upper case, the others lower case. */
    public static String nlsInitcap(String s) {
        if (s == null)
            return null;
        StringBuilder b = new StringBuilder(s.length());
        boolean wordStart = true;
        for (char c : s.toCharArray()) {
            b.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = !Character.isLetterOrDigit(c);
        }
        return b.toString();
    }

    /**
     * CONTAINS(column, query, label): the text score, 0 to 100, of the column's text for a query of
     * FUZZY(term, similarity, expansions, weight), NDATA(section, term) or
     * DEFINEMERGE(((DEFINESCORE({term}, DISCRETE)), (FUZZY({term},,,weight))), OR, MAX); the best
     * of the operators found counts. Any other query is a phrase: 100 when present, else 0.
     */
    public static Integer contains(String text, String query, Integer label) {
        if (text == null || query == null)
            return 0;
        List<String> words = words(text);
        int best = -1;
        Matcher m = TEXT_OPERATOR.matcher(query);
        while (m.find()) {
            String[] args = m.group(2).split(",", -1);
            switch (m.group(1).toUpperCase()) {
                case "FUZZY":
                    best = Math.max(best, similarity(words, words(args[0]),
                        args.length > 1 && !args[1].isBlank() ? Integer.parseInt(args[1].trim()) : DEFAULT_FUZZY_SIMILARITY));
                    break;
                case "NDATA":
                    best = Math.max(best, similarity(words, words(args[args.length - 1]), DEFAULT_FUZZY_SIMILARITY));
                    break;
                default:
                    best = Math.max(best, Collections.indexOfSubList(words, words(args[0])) >= 0 ? 100 : 0);
            }
        }
        return best >= 0 ? best : Collections.indexOfSubList(words, words(query)) >= 0 ? 100 : 0;
    }

    /** SDO_KEYWORDARRAY(...): the keywords as a string array. */
    public static String[] keywordArray(String... keywords) {
        return keywords;
    }

    /** SDO_VERSION: the version of the engine doing the spatial work. */
    public static String sdoVersion(Connection conn) throws SQLException {
        return conn.getMetaData().getDatabaseProductVersion();
    }

    /** SDO_GCDR.DATA_VERSION: the data version of each country profile, in country code order. */
    public static String[] dataVersion(Connection conn) throws SQLException {
        return column(conn, "select version from gc_country_profile order by country_code_2");
    }

    /** SDO_GCDR.LIST_COUNTRIES: the country codes of the country profiles. */
    public static String[] listCountries(Connection conn) throws SQLException {
        return column(conn, "select country_code_2 from gc_country_profile order by country_code_2");
    }

    private static String[] column(Connection conn, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next())
                values.add(rs.getString(1));
        }
        return values.toArray(new String[0]);
    }

    /**
     * Word-by-word similarity: each query word scores its closest text word (edit distance ratio),
     * or 0 below minPercent; the sum is divided by the larger word count.
     */
    private static int similarity(List<String> text, List<String> query, int minPercent) {
        double sum = 0;
        for (String q : query) {
            double best = 0;
            for (String t : text)
                best = Math.max(best, 1 - (double) editDistance(q, t) / Math.max(q.length(), t.length()));
            if (best * 100 >= minPercent)
                sum += best;
        }
        int n = Math.max(text.size(), query.size());
        return n == 0 ? 0 : (int) Math.round(100 * sum / n);
    }

    private static int editDistance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    private static List<String> words(String s) {
        List<String> words = new ArrayList<>(Arrays.asList(s.toUpperCase().split("[^\\p{L}\\p{N}]+")));
        words.removeIf(String::isEmpty);
        return words;
    }
}
