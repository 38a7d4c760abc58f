/*
 * Part of the stand-in for the vendor database: turns the vendor SQL the geocoder sends into SQL
 * that H2 (Oracle mode) runs with the same meaning. An ordered list of regex rules, each for one
 * construct H2 rejects or reads otherwise.
 */
package standin;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlRewriter {
    /** A string literal, quoted name, comment or bind marker. */
    private static final Pattern BIND_OR_SKIP =
        Pattern.compile("'[^']*(?:''[^']*)*'|\"[^\"]*\"|--[^\\n]*|/\\*.*?\\*/|\\?\\d*|:\\w+", Pattern.DOTALL);
    /** CONTAINS(column, query, label), the query being literals and other text without commas. */
    private static final Pattern CONTAINS =
        Pattern.compile("(?i)\\bCONTAINS\\s*\\(\\s*([\\w.]+)\\s*,\\s*((?:'[^']*(?:''[^']*)*'|[^,'])+?)\\s*,\\s*(\\d+)\\s*\\)");

    private static final List<UnaryOperator<String>> RULES = List.of(
        // bind markers :name and ? -> ?k, numbered by occurrence: the vendor binds by position
        SqlRewriter::numberBinds,
        // three-part names SYS.<package>.<function> -> <package>.<function>
        rule("(?i)\\bSYS\\.(?=\\w+\\.\\w+\\s*\\()", ""),
        // package functions called without parentheses: sdo_version, sdo_gcdr.data_version, sdo_gcdr.list_countries
        rule("(?i)\\b(sdo_version|sdo_gcdr\\.data_version|sdo_gcdr\\.list_countries)\\b(?!\\s*\\()", "$1()"),
        // object attribute path x.geometry.sdo_ordinates
        rule("(?i)\\b(\\w+\\.\\w+)\\.sdo_ordinates\\b", "MDSYS.SDO_ORDINATES($1)"),
        // object attribute path x.geometry.sdo_point.x (.y)
        rule("(?i)\\b(\\w+\\.\\w+)\\.sdo_point\\.([xy])\\b", "MDSYS.SDO_POINT_$2($1)"),
        // a derived table in a second pair of parentheses: FROM ((SELECT ...) a)
        rule("(?is)\\bFROM\\s*\\(\\s*(\\(.*\\)\\s*\\w+)\\s*\\)\\s*$", "FROM $1"),
        // SELECT DISTINCT ordered by expressions not in the select list (instr(...), -length(...));
        // the readers keep the first row per language, so duplicate rows change nothing
        rule("(?is)^(\\s*select\\s+)distinct\\s+(?=.*\\border\\s+by\\s+instr\\s*\\()", "$1"),
        // ORDER BY a negated select-list alias: order by -rank (the vendor puts NULLs last)
        rule("(?i)\\border\\s+by\\s+-\\s*rank\\b", "order by rank desc nulls last"),
        // c.*, SDO_NN_DISTANCE(n) ... where SDO_NN(geom, window, params, n)='TRUE' ... and rownum<k):
        // the k nearest, nearest first
        rule("(?is)select\\s+(/\\*[^*]*\\*/\\s*)?(\\w+)\\.\\*\\s*,\\s*(?:mdsys\\.)?sdo_nn_distance\\s*\\(\\s*(\\d+)\\s*\\)\\s*(\\w+)"
            + "\\s+from\\s+(.*?)\\s+where\\s+(sdo_nn\\s*\\(\\s*([\\w.]+)\\s*,\\s*(.*?)\\s*,\\s*('[^']*')\\s*,\\s*\\3\\s*\\)\\s*=\\s*'TRUE')"
            + "(.*?)\\s+and\\s+rownum\\s*<\\s*(\\d+)\\s*\\)",
            "select * from (select $1$2.*, MDSYS.SDO_NN_DISTANCE($7, $8, $9) $4 from $5 where $6$10 order by $4) where rownum<$11)"),
        // ... and ROWNUM <= k ORDER BY -admin_level,dist,is_alias over that block: the vendor's nested
        // loops keep the nearest-first order, so ROWNUM takes the k nearest rows before the ORDER BY
        rule("(?is)^\\s*select\\s+(/\\*.*?\\*/\\s*)?(.*?)\\s+from\\s+(.*)\\s+and\\s+rownum\\s*<=\\s*(\\d+)"
            + "\\s*order\\s+by\\s+-admin_level\\s*,\\s*dist\\s*,\\s*is_alias\\s*$",
            "select * from (select $1$2, admin_level, is_alias from $3 order by dist) where rownum<=$4 order by -admin_level, dist, is_alias"),
        // SDO_NN(geom, window, params)='TRUE' ending a statement: nearest first
        rule("(?is)(sdo_nn\\s*\\(\\s*([\\w.]+)\\s*,\\s*(.*?)\\s*,\\s*('[^']*')\\s*\\)\\s*=\\s*'TRUE'\\s*)$",
            "$1 order by MDSYS.SDO_NN_DISTANCE($2, $3, $4)"),
        // SCORE(n) -> CONTAINS(column, query, n) of the same statement, whose value is the score;
        // outside the block of that CONTAINS its column is out of scope and the statement fails
        SqlRewriter::score);

    private SqlRewriter() {
    }

    static String rewrite(String sql) {
        for (UnaryOperator<String> r : RULES)
            sql = r.apply(sql);
        return sql;
    }

    private static UnaryOperator<String> rule(String regex, String replacement) {
        Pattern p = Pattern.compile(regex);
        return sql -> p.matcher(sql).replaceAll(replacement);
    }

    private static String numberBinds(String sql) {
        Matcher m = BIND_OR_SKIP.matcher(sql);
        StringBuilder b = new StringBuilder();
        int k = 0;
        while (m.find()) {
            String t = m.group();
            m.appendReplacement(b, Matcher.quoteReplacement(t.startsWith("?") || t.startsWith(":") ? "?" + ++k : t));
        }
        return m.appendTail(b).toString();
    }

    private static String score(String sql) {
        Matcher m = CONTAINS.matcher(sql);
        String out = sql;
        while (m.find())
            out = out.replaceAll("(?i)\\bscore\\s*\\(\\s*" + m.group(3) + "\\s*\\)", Matcher.quoteReplacement(m.group()));
        return out;
    }
}
