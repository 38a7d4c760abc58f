package oracle.spatial.geocoder.common;

import java.util.Hashtable;
import java.util.Locale;

/**
 * CountryNameTable is a class that maintains the mapping of country code values to country names. The country codes are based on ISO 3166.
 *<p/>
 * <b>Note:</b> The class will map the country codes to country names, but it has no other validation capability. In particular, it does not 
 * validate that a country is actually supported by the Geocoder, or verify that the country name associated with a code is really a name 
 * in that country's language.
 *
 */
public class CountryNameTable {
	// Giant two-dimensional ordered list of country codes and country names
	static volatile String[][] countryNames = {
		{"AF", "AFG", "AFGHANISTAN"},
		{"AL", "ALB", "ALBANIA"},
		{"AD", "AND", "ANDORRA"},
		{"AR", "ARG", "ARGENTINA"},
		{"AU", "AUS", "AUSTRALIA"},
		{"AT", "AUT", "AUSTRIA", "AUTRICHE", "ITÄVALTA", "OOSTENRIJK", "RAKOUSKO", "ÖSTERREICH", "ÖSTERRIKE", "ØSTERRIKE", "ØSTRIG"},
		{"BH", "BHR", "BAHRAIN"},
		{"BY", "BLR", "BELARUS"},
		{"BE", "BEL", "BELGIUM", "KINGDOM OF BELGIUM", "KONINKRIJK BELGIË", "ROYAUME DE BELGIQUE", "KÖNIGREICH BELGIEN"},
		{"BA", "BIH", "BOSNIA AND HERZEGOVINA"},
		{"BW", "BWA", "BOTSWANA"},
		{"BR", "BRA", "BRAZIL"},
		{"BN", "BRN", "BRUNEI", "BRUNEI DARUSSALAM"},
		{"BG", "BGR", "BULGARIA"},
		{"CA", "CAN", "CANADA"},
		{"CN", "CHN", "CHINA"},
		{"HR", "HRV", "CROATIA"},
		{"CZ", "CZE", "CZECH REPUBLIC"},
		{"DK", "DNK", "DENMARK", "DANEMARK", "DANIMARCA", "DANMARK", "DANSKO", "DENEMARKEN", "DINAMARCA", "DÄNEMARK", "TANSKA"},
		{"EE", "EST", "ESTONIA"},
		{"FI", "FIN", "FINLAND", "FINLANDIA", "FINNLAND", "FINSKO", "SUOMI", "FINLANDE"},
		{"FR", "FRA", "FRANCE", "FRANCIA", "FRANCIE", "FRANKREICH", "FRANKRIG", "FRANKRIJK", "FRANKRIKE", "FRANÇA"},
		{"DE", "DEU", "GERMANY"},
		{"GI", "GIB", "GIBRALTAR"},
		{"GR", "GRC", "GREECE"},
		{"HK", "HKG", "HONG KONG"},
		{"HU", "HUN", "HUNGARY"},
		{"IN", "IND", "INDIA"},
		{"ID", "IDN", "INDONESIA"},
		{"IE", "IRL", "IRELAND"},
		{"IT", "ITA", "ITALY", "ITALIA", "ITALIE", "ITALIEN", "ITALIË"},
		{"JO", "JOR", "JORDAN"},
		{"KW", "KWT", "KUWAIT"},
		{"LV", "LVA", "LATVIA"},
		{"LS", "LSO", "LESOTHO"},
		{"LI", "LIE", "LIECHTENSTEIN", "LICHTENSTEJNSKO"},
		{"LT", "LTU", "LITHUANIA"},
		{"LU", "LUX", "LUXEMBOURG", "LUSSEMBURGO", "LUXEMBURG", "LUXEMBURGO"},
		{"MO", "MAC", "MACAO"},
		{"MK", "MKD", "MACEDONIA"},
		{"MY", "MYS", "MALAYSIA"},
		{"MX", "MEX", "MEXICO"},
		{"MD", "MDA", "MOLDOVA"},
		{"MC", "MCO", "MONACO"},
		{"ME", "MNE", "MONTENEGRO"},
		{"NA", "NAM", "NAMIBIA"},
		{"NZ", "NZL", "NEW ZEALAND"},
		{"NO", "NOR", "NORWAY", "NOORWEGEN", "NORGE", "NORJA", "NORSKO", "NORUEGA", "NORVEGIA", "NORVÈGE", "NORWEGEN"},
		{"OM", "OMN", "OMAN"},
		{"PL", "POL", "POLAND"},
		{"PT", "PRT", "PORTUGAL", "PORTOGALLO", "PORTUGALI", "PORTUGALSKO"},
		{"PR", "PRI", "PUERTO RICO"},
		{"QA", "QAT", "QATAR"},
		{"RO", "ROU", "ROMANIA"},
		{"RU", "RUS", "RUSSIAN FEDERATION", "RUSSIA"},
		{"SM", "SMR", "SAINT-MARIN", "SAN MARINO", "SÃO MARINO"},
		{"SA", "SAU", "SAUDI ARABIA"},
		{"RS", "SRB", "SERBIA"},
		{"SG", "SGP", "SINGAPORE"},
		{"SK", "SVK", "SLOVAK REPUBLIC", "SLOVAKIA"},
		{"SI", "SVN", "SLOVENIA"},
		{"ZA", "ZAF", "SOUTH AFRICA"},
		{"KR", "KOR", "SOUTH KOREA", "REPUBLIC OF KOREA", "KOREA"},
		{"ES", "ESP", "SPAIN", "ESPAGNE", "ESPANHA", "ESPANJA", "ESPAÑA", "SPAGNA", "SPANELSKO", "SPANIA", "SPANIEN", "SPANJE"},
		{"SZ", "SWZ", "SWAZILAND"},
		{"SE", "SWE", "SWEDEN", "RUOTSI", "SCHWEDEN", "SUECIA", "SUÈDE", "SUÉCIA", "SVEDSKO", "SVERIGE", "SVEZIA", "ZWEDEN"},
		{"CH", "CHE", "SWITZERLAND", "SCHWEIZ", "SUISSE", "SUIZA", "SUÍÇA", "SVEITS", "SVEITSI", "SVIZZERA", "SVYCARSKO", "ZWITSERLAND"},
		{"TW", "TWN", "TAIWAN", "PROVINCE OF CHINA TAIWAN"},
		{"TH", "THA", "THAILAND"},
		{"NL", "NLD", "THE NETHERLANDS", "HOLLAND", "NEDERLAND", "NEDERLÄNDERNA", "NEERLANDIA", "NIEDERLANDE", "NIZOZEMI", "OLANDA", "PAESI BASSI", "PAYS-BAS", "PAÍSES BAJOS", "NETHERLANDS"},
		{"TR", "TUR", "TURKEY"},
		{"UA", "UKR", "UKRAINE"},
		{"AE", "ARE", "UNITED ARAB EMIRATES", "UAE"},
		{"GB", "GBR", "UNITED KINGDOM OF GREAT BRITAIN", "UNITED KINGDOM", "GREAT BRITAIN", "UK", "BRITAIN", "ENGLAND", "NORTHERN IRELAND", "NORTH IRELAND", "WALES", "SCOTLAND", "CHANNEL ISLANDS", "ISLE OF MAN"},
		{"US", "USA", "UNITED STATES", "U.S.A.", "U.S.", "UNITED STATES OF AMERICA"},
		{"VA", "VAT", "VATICAANSTAD", "VATICAN", "VATICAN CITY STATE", "VATICAN CITY", "VATIKAN", "VATIKANSTAAT", "VATIKANSTATEN", "STATO DELLA CITTÀ DEL VATICANO"},
		{"VI", "VIR", "VIRGIN ISLANDS", "U.S. VIRGIN ISLANDS", "US VIRGIN ISLANDS"}
	};
	
	static Hashtable countryNameHash = new Hashtable();
	/**
	 * Number of rows in use; after initialize() countryNames is longer than this.
	 */
	static int countryCount = countryNames.length;

	static boolean initialized = false;
	
	public CountryNameTable() {
		initialize();
	}
		
	// initialize() builds the hash table in which country names are stored
	public static void initialize() {
		// The 1000 slots let addCountryEntry append rows without reallocating; rows past
		// countryCount stay null. The rows are copied into a new array that replaces countryNames
		// only once filled, so a lookup running meanwhile still reads complete rows.
		String[][] tempCountryNames = new String[1000][];
		
		for (int i = 0; i < countryCount; i++) {
			tempCountryNames[i] = countryNames[i];
			// Each code and name maps to its row index. A string listed in two rows resolves to
			// the later one, since put replaces the earlier value. Keys go in as written here, so
			// table entries must be upper case to be found. Null fields of added rows are skipped.
			for (int j = 0; j < countryNames[i].length; j++) if (countryNames[i][j] != null) countryNameHash.put(countryNames[i][j], Integer.valueOf(i));
		}
		
		countryNames = tempCountryNames;
		initialized = true;
	}
	
	// getCountryName() returns the standard country name (English) associated with the given country code.
	// ("DE" and "DEU" both are mapped to "GERMANY".) Returns null if no such code is known.
	public static String getCountryName(String countryCode) {
		if (!initialized) initialize();
		
		if (countryCode == null) return null;
		
		// Any key works, not just codes: a name such as "SUOMI" also returns "FINLAND", the first
		// name in its row.
		Integer index = (Integer)countryNameHash.get(countryCode.toUpperCase(Locale.ROOT).trim());
		if (index == null) return null;
		return countryNames[index.intValue()][2];
	}
	
	// getCountryCode2() returns the 2-character ISO code associated with the given country name (for example, "DE" for Germany). Returns 
	// null if no such country is known.
	public static String getCountryCode2(String countryName) {
		if (!initialized) initialize();
		
		if (countryName == null) return null;
		
		// Codes match as well, e.g. "DEU" gives "DE".
		Integer index = (Integer)countryNameHash.get(countryName.toUpperCase(Locale.ROOT).trim());
		if (index == null) return null;
		return countryNames[index.intValue()][0];
	}
	
	// getCountryCode3() returns the 3-character ISO code associated with the given country name (for example, "DEU" for Germany). Returns 
	// null if no such country is known.
	public static String getCountryCode3(String countryName) {
		if (!initialized) initialize();
		
		if (countryName == null) return null;
		
		Integer index = (Integer)countryNameHash.get(countryName.toUpperCase(Locale.ROOT).trim());
		if (index == null) return null;
		return countryNames[index.intValue()][1];
	}
	
	// addCountryEntry() adds additional countries to the name/code list. The country/name code entries are mapped to the same location in the hash 
	// table, therefore calling this method to just add countries/names to an existing entry will work as expected (adding the new name to the list of 
	// names associated with the code). The fields in the passed-in string array are in this order: [0]: 2-character country code, 
	// [1]: 3-character country code, [2]: country name, [3]..[n]: additional names. The first string in the array must be the 2-character code for 
	// the country, any other field that is null will be ignored.
	public static void addCountryEntry(String[] countryEntry) {
		if (!initialized) initialize();
		
		if ((countryEntry == null) || (countryEntry.length == 0)) return;
		
		// [0] is looked up trimmed and upper-cased, as the keys are stored. A null [0] throws.
		Integer index = (Integer)countryNameHash.get(countryEntry[0].trim().toUpperCase(Locale.ROOT));
		if (index == null) {
			index = Integer.valueOf(countryCount++);
			// countryCount was already incremented, so it is the size needed. Growth adds 100
			// spare rows, e.g. 1001 used rows on a 1000-slot array give 1101 slots.
			if (countryCount > countryNames.length) {
				String[][] tempCountryNames = countryNames;
				countryNames = new String[countryCount + 100][];
				for (int i = 0; i < tempCountryNames.length; i++) countryNames[i] = tempCountryNames[i];
			}
			// The caller's array itself becomes the row, so later changes to it show through.
			// getCountryName reads its [2] and getCountryCode3 its [1], so a shorter entry makes
			// those calls fail.
			countryNames[countryCount - 1] = countryEntry;
		}
		
		// Keys are stored trimmed and upper-cased to match the lookups, and null fields are
		// skipped. For an existing code the new names point at the old row, whose array is not
		// changed, so getCountryName still returns that row's [2].
		for (int i = 0; i < countryEntry.length; i++) if (countryEntry[i] != null) countryNameHash.put(countryEntry[i].trim().toUpperCase(Locale.ROOT), index);
		
		return;
	}
	
	
}
