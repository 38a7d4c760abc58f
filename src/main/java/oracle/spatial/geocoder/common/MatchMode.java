package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * Which address components a match must agree on. Each flag that is true makes its component
 * strict; a RELAX_ mode frees the components it names and, in the order EXACT, RELAX_STREET_TYPE,
 * RELAX_HOUSE_NUMBER, RELAX_BASE_NAME, RELAX_POSTAL_CODE, RELAX_BUILTUP_AREA,
 * RELAX_BUILTUP_AREA_FUZZY, those of the modes before it. DEFAULT is RELAX_POSTAL_CODE;
 * RELAX_POI_NAME is DEFAULT with fuzzy POI names; RELAX_ALL frees everything.
 * RELAX_MASK=&lt;letters&gt; frees the components named by its letters: T street type, S street
 * prefix and suffix, H house number, N base name, P postal code, B built-up area, F fuzzy
 * built-up area, O POI name. A null, empty or unknown name means DEFAULT.
 */
public class MatchMode implements Serializable {
  public String matchModeStr;
  public boolean matchStreetType = true;
  public boolean matchStreetSuffixPrefix = true;
  public boolean matchHouseNumber = true;
  public boolean matchBaseName = true;
  public boolean matchPostalCode = true;
  public boolean matchBuiltupArea = true;
  public boolean matchBuiltupAreaFuzzy = false;
  public boolean matchPoiName = true;

  private static final String[] RELAX_ORDER = { "EXACT", "RELAX_STREET_TYPE", "RELAX_HOUSE_NUMBER",
      "RELAX_BASE_NAME", "RELAX_POSTAL_CODE", "RELAX_BUILTUP_AREA", "RELAX_BUILTUP_AREA_FUZZY" };
  private static final String RELAX_LETTERS = "THNPBF";

  public MatchMode(String modeStr) {
    String mode = (modeStr == null || modeStr.trim().length() == 0) ? "DEFAULT" : modeStr.trim().toUpperCase();
    if (mode.startsWith("RELAX_MASK=")) {
      matchModeStr = mode;
      relax(mode.substring("RELAX_MASK=".length()));
      return;
    }
    boolean known = mode.equals("RELAX_ALL") || mode.equals("ADMIN_BOUND") || mode.equals("POSTALCODE")
        || mode.equals("PARSE_ONLY") || mode.equals("RELAX_POI_NAME");
    int level = java.util.Arrays.asList(RELAX_ORDER).indexOf(mode);
    if (level < 0) {
      if (!known)
        mode = "DEFAULT";
      level = RELAX_ORDER.length - 3;
    }
    if (mode.equals("RELAX_ALL"))
      level = RELAX_ORDER.length - 1;
    relax(RELAX_LETTERS.substring(0, level) + (level > 0 ? "S" : "")
        + (mode.equals("RELAX_POI_NAME") || mode.equals("RELAX_ALL") ? "O" : ""));
    matchModeStr = mode;
  }

  private void relax(String letters) {
    for (char c : letters.toCharArray()) {
      switch (c) {
        case 'T': matchStreetType = false; break;
        case 'S': matchStreetSuffixPrefix = false; break;
        case 'H': matchHouseNumber = false; break;
        case 'N': matchBaseName = false; break;
        case 'P': matchPostalCode = false; break;
        case 'B': matchBuiltupArea = false; break;
        case 'F': matchBuiltupAreaFuzzy = true; break;
        case 'O': matchPoiName = false; break;
        default: break;
      }
    }
  }
}
