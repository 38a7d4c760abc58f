/*
 * Builds a geocoder configuration from an XML document, from XML text or from a file, turning each
 * `/GeocoderConfig/geocoder` element into a GeocoderConfig and each
 * `/GeocoderConfig/addressparser` element into an AddressParserConfig. Search settings are read by
 * tag name into static fields, so they are shared by every instance and the most recently built
 * object sets them. The file constructor also sets the static rootPath and configures logging from
 * the document. When a log file is opened, it first reserves a small rotating id through a lock
 * file beside the config file. Every constructor ends by filling a static map from two-letter
 * codes to house-number regular expressions.
 */
package oracle.spatial.geocoder.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.spatial.geocoder.parser.AddressParserConfig;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class represents an ArrayList of GeocoderConfig objects. It can be
 * created from a parameter file or directly from a XML representation.
 **/

public class GeocoderConfigList implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * One logger is shared by all instances; getLoggingInfo reconfigures its global outputs and
	 * level.
	 */
	private static Logger log = Logger
			.getLogger("oracle.spatial.geocoder.server.GeocoderConfigList");

	/**
	 * Holds one entry per geocoder element, in document order; it is empty when the document has
	 * none.
	 */
	public ArrayList<GeocoderConfig> geocoderConfigList = null;

	/**
	 * The int constructor leaves this null, so callers using that constructor must not read it.
	 */
	public ArrayList<AddressParserConfig> addressParserConfigList = null;

	/**
	 * Holds the parsed document kept by the three parsing constructors; it stays null after the
	 * no-arg and int constructors.
	 */
	public XMLDocument configXML = null;

	/**
	 * Only the file constructor sets this. reserveLogID writes its id files into this path's
	 * parent directory and returns 0 while it is null.
	 */
	public String configFile = null;

	/**
	 * Passed to every AddressParserConfig and prefixed directly to "WEB-INF" for the default log
	 * path. For example, "/app/" gives "/app/WEB-INF/log/geocoder.log", so the value needs its
	 * trailing separator.
	 */
	public static String rootPath = null;

	/**
	 * Any value that is not blank makes the parsing constructors set isSearchReady.
	 */
	public static String searchRootPath = null;

	/**
	 * Defaults to 5. It changes only when a non-blank searchtopdocsnhits tag is present, so a
	 * missing tag keeps whatever an earlier instance set.
	 */
	public static int searchTopDocsNHits = 5;

	public static String externalURL = null;

	public static int PCFilteringThreshold = 2;

	/**
	 * The parsing constructors only ever set this to true; the no-arg constructor is the one place
	 * that puts it back to false.
	 */
	public static boolean isSearchReady = false;

	public static int indexNumDocsHnRank = 505;

	public static boolean autoTextTransform = true;

	/**
	 * Keys are two-letter codes and values are regex alternations. Each constructor calls put for
	 * the same keys, so repeated construction overwrites entries rather than adding new ones.
	 */
	public static Map<String, String> hnAfterStCC2RegexMap = new HashMap<String, String>();

	/**
	 * Resetting these statics affects every existing instance, because they are class-wide.
	 */
	public GeocoderConfigList() {
		geocoderConfigList = new ArrayList<GeocoderConfig>();
		addressParserConfigList = new ArrayList<AddressParserConfig>();
		searchRootPath = null;
		searchTopDocsNHits = 5;
		externalURL = null;
		PCFilteringThreshold = 2;
		isSearchReady = false;
		indexNumDocsHnRank = 505;
		autoTextTransform = true;
		
		initHnAfterStCC2RegexMap();
	}

	/**
	 * Sizes only the geocoder list. It leaves the static settings untouched and does not create
	 * addressParserConfigList.
	 */
	public GeocoderConfigList(int initialSize) {
		geocoderConfigList = new ArrayList<GeocoderConfig>(initialSize);
		initHnAfterStCC2RegexMap();
	}

	/**
	 * The static rootPath handed to each AddressParserConfig is whatever value it already holds;
	 * this constructor never sets it.
	 */
	public GeocoderConfigList(XMLDocument _config) throws GeocoderException, XSLException, IOException,
			SQLException, NumberFormatException {
		configXML = _config;
		// The absolute XPath requires the root element to be GeocoderConfig; a document with any
		// other root yields empty lists without an error.
		NodeList geocoderNodes = _config.selectNodes("/GeocoderConfig/geocoder");
		geocoderConfigList = new ArrayList<GeocoderConfig>(geocoderNodes.getLength());
		for (int i = 0; i < geocoderNodes.getLength(); i++) {
			// Any exception from a GeocoderConfig propagates at once, leaving the object half
			// built, with the address parser list still null.
			GeocoderConfig gConfig = new GeocoderConfig((XMLNode) geocoderNodes.item(i));
			geocoderConfigList.add(gConfig);
		}

		NodeList addressparserNodes = _config.selectNodes("/GeocoderConfig/addressparser");
		addressParserConfigList = new ArrayList<AddressParserConfig>(addressparserNodes.getLength());
		for (int i = 0; i < addressparserNodes.getLength(); i++) {
			AddressParserConfig aConfig = new AddressParserConfig((XMLNode) addressparserNodes.item(i), rootPath);
			addressParserConfigList.add(aConfig);
		}

		// The tag is looked up anywhere in the document, not at a fixed path.
		searchRootPath = getValueByTagName(_config, "searchrootpath");
		String value = getValueByTagName(_config, "searchtopdocsnhits");
		// Blank values are skipped, but a non-blank one is parsed untrimmed. For example, " 10 "
		// passes the check and then makes Integer.parseInt throw NumberFormatException.
		if (value != null && value.trim().length() != 0) {
			searchTopDocsNHits = Integer.parseInt(value);
		}
		// Assigned with no blank check, so a missing ext_url tag resets the shared value to null.
		externalURL = getValueByTagName(_config, "ext_url");
		value = getValueByTagName(_config, "pcfilteringthreshold");
		if (value != null && value.trim().length() != 0) {
			PCFilteringThreshold = Integer.parseInt(value);
		}

		if ((searchRootPath != null) && (searchRootPath.trim().length() > 0)) {
			isSearchReady = true;
		}
		value = getValueByTagName(_config, "index_numdocs_hnrank");
		if (value != null && value.trim().length() != 0) {
			indexNumDocsHnRank = Integer.parseInt(value);
		}
		value = getValueByTagName(_config, "auto_text_transform");	
		if (value != null && value.trim().length() != 0) {
			// Any other non-empty text turns the feature off. For example, "yes" or " true" with a
			// leading space gives false, because the value is not trimmed.
			if ("true".equalsIgnoreCase(value)) {
				autoTextTransform = true;
			} else {
				autoTextTransform = false;
			}
		}
		
		initHnAfterStCC2RegexMap();

	}

	/**
	 * Parses the text first, then follows the same steps as the XMLDocument constructor.
	 */
	public GeocoderConfigList(String xmlText) throws GeocoderException, XSLException, 
			SAXException,IOException, SQLException, NumberFormatException {
		XMLDocument _config = parseString(xmlText);
		configXML = _config;
		NodeList geocoderNodes = _config.selectNodes("/GeocoderConfig/geocoder");
		geocoderConfigList = new ArrayList<GeocoderConfig>(geocoderNodes.getLength());
		for (int i = 0; i < geocoderNodes.getLength(); i++) {
			GeocoderConfig gConfig = new GeocoderConfig((XMLNode) geocoderNodes.item(i));
			geocoderConfigList.add(gConfig);
		}

		NodeList addressparserNodes = _config.selectNodes("/GeocoderConfig/addressparser");
		addressParserConfigList = new ArrayList<AddressParserConfig>(addressparserNodes.getLength());
		for (int i = 0; i < addressparserNodes.getLength(); i++) {
			AddressParserConfig aConfig = new AddressParserConfig((XMLNode) addressparserNodes.item(i), rootPath);
			addressParserConfigList.add(aConfig);
		}

		searchRootPath = getValueByTagName(_config, "searchrootpath");
		String value = getValueByTagName(_config, "searchtopdocsnhits");
		if (value != null && value.trim().length() != 0) {
			searchTopDocsNHits = Integer.parseInt(value);
		}
		externalURL = getValueByTagName(_config, "ext_url");
		value = getValueByTagName(_config, "pcfilteringthreshold");
		if (value != null && value.trim().length() != 0) {
			PCFilteringThreshold = Integer.parseInt(value);
		}

		if ((searchRootPath != null) && (searchRootPath.trim().length() > 0)) {
			isSearchReady = true;
		}
		value = getValueByTagName(_config, "index_numdocs_hnrank");
		if (value != null && value.trim().length() != 0) {
			indexNumDocsHnRank = Integer.parseInt(value);
		}
		value = getValueByTagName(_config, "auto_text_transform");	
		if (value != null && value.trim().length() != 0) {
			if ("true".equalsIgnoreCase(value)) {
				autoTextTransform = true;
			} else {
				autoTextTransform = false;
			}
		}
		
		initHnAfterStCC2RegexMap();
	}

	public GeocoderConfigList(String configFileName, String rootPath) throws GeocoderException, XSLException,
			SAXException, IOException, SQLException, NumberFormatException {
		XMLDocument config;

		File f = new File(configFileName);
		// A null argument keeps the rootPath left by an earlier call, which the default log path
		// and the address parsers then use.
		if (rootPath != null) {
			GeocoderConfigList.rootPath = rootPath;
		}
		// The missing file is reported as a GeocoderException with its description set, before any
		// parsing or logging setup.
		if (!f.exists()) {
			GeocoderException e = new GeocoderException();
			e.description = "ConfigFile not found!";
			throw e;
		}

		configFile = configFileName;
		config = parseFile(f);

		// The file's log level and outputs take effect before the remaining steps run, including
		// the log call inside initHnAfterStCC2RegexMap.
		getLoggingInfo(config);
		configXML = config;
		NodeList geocoderNodes = config.selectNodes("/GeocoderConfig/geocoder");
		geocoderConfigList = new ArrayList<GeocoderConfig>(geocoderNodes.getLength());
		for (int i = 0; i < geocoderNodes.getLength(); i++) {
			GeocoderConfig gConfig = new GeocoderConfig((XMLNode) geocoderNodes.item(i));
			geocoderConfigList.add(gConfig);
		}

		NodeList addressparserNodes = config.selectNodes("/GeocoderConfig/addressparser");
		addressParserConfigList = new ArrayList<AddressParserConfig>(addressparserNodes.getLength());
		for (int i = 0; i < addressparserNodes.getLength(); i++) {
			// Reads the static field, which holds the argument when one was given and the earlier
			// value otherwise.
			AddressParserConfig aConfig = new AddressParserConfig((XMLNode) addressparserNodes.item(i), GeocoderConfigList.rootPath);
			addressParserConfigList.add(aConfig);
		}

		searchRootPath = getValueByTagName(config, "searchrootpath");
		String value = getValueByTagName(config, "searchtopdocsnhits");
		if (value != null && value.trim().length() != 0) {
			searchTopDocsNHits = Integer.parseInt(value);
		}
		externalURL = getValueByTagName(config, "ext_url");

		value = getValueByTagName(config, "pcfilteringthreshold");
		if (value != null && value.trim().length() != 0) {
			PCFilteringThreshold = Integer.parseInt(value);
		}

		if ((searchRootPath != null) && (searchRootPath.trim().length() > 0)) {
			isSearchReady = true;
		}
		value = getValueByTagName(config, "index_numdocs_hnrank");
		if (value != null && value.trim().length() != 0) {
			indexNumDocsHnRank = Integer.parseInt(value);
		}
		value = getValueByTagName(config, "auto_text_transform");	
		if (value != null && value.trim().length() != 0) {
			if ("true".equalsIgnoreCase(value)) {
				autoTextTransform = true;
			} else {
				autoTextTransform = false;
			}
		}
		
		initHnAfterStCC2RegexMap();
	}

	/**
	 * Get value for the given tag name from a document.
	 */

	private String getValueByTagName(XMLDocument doc, String tagname) {
		NodeList nodes = null;

		// The method returns the value of the first child of the first matching element,
		// untrimmed. For example, `<searchtopdocsnhits>10</searchtopdocsnhits>` gives "10", while
		// an empty element gives null.
		nodes = doc.getElementsByTagName(tagname);
		if (nodes != null && nodes.getLength() > 0) {
			for (int j = 0; j < nodes.getLength(); j++) {
				Node n = nodes.item(j);
				// When elements exist but none passes this local-name check, the loop falls
				// through to return null without logging.
				if (tagname.equals(n.getLocalName())) {
					// an empty element has no text child
					if (n.getFirstChild() == null) {
						return null;
					}
					return n.getFirstChild().getNodeValue();
				}
			}
		} else {
			// The finest-level message is logged only when no element with the tag exists at all.
			log.finest("{0} is not defined", new String[] { tagname });
		}
		return null;
	}

	/**
	 * Entity references are not expanded and expansion depth is limited to 1. The text becomes
	 * bytes in the platform default charset, so non-ASCII content depends on that charset.
	 */
	public static XMLDocument parseString(String xml) throws IOException,
			SAXException {
		XMLDocument xmldoc = null;
		DOMParser parser = new DOMParser();
		parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
		parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
		ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
		parser.setValidationMode(0);
		try {
			parser.parse(bis);
		} catch (SAXParseException e) {
			System.out.println(xmlError(e));
			throw e;
		}
		xmldoc = parser.getDocument();
		return xmldoc;
	}

	/**
	 * Uses the same parser settings as parseString but prints nothing on a parse error. The stream
	 * is closed in the finally block even when parsing throws.
	 */
	public static XMLDocument parseFile(File f) throws IOException,
			SAXException {
		XMLDocument xmldoc = null;

		DOMParser parser = new DOMParser();
		parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
		parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
		FileInputStream fis = new FileInputStream(f);

		if (fis == null) {
			log.error("{0} not found.",new String[]{f.getName()});
			return null;
		}
		parser.setValidationMode(0);
		try {
			parser.parse(fis);
		} finally {
			fis.close();
		}
		xmldoc = parser.getDocument();
		return xmldoc;
	}

	private static String xmlError(SAXParseException e) {
		int line = e.getLineNumber();
		int column = e.getColumnNumber();
		String uri = e.getSystemId();
		String problem = e.getMessage();

		StringBuffer msg = new StringBuffer();
		msg.append("XML parse error in file " + uri + "\n");
		msg.append("at line " + line + ", character " + column + "\n"
				+ problem);
		return msg.toString();
	}

	/**
	 * Hands out ids in turn to processes that share the config directory. A counter file stores
	 * the last id, and a lock file created with the atomic File.createNewFile keeps readers and
	 * writers apart.
	 */
	private int reserveLogID() {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		// Math.random() * 100 truncated to int gives 0 to 99, and this value is returned whenever
		// an exception is caught below.
		int id = (int) (Math.random() * 100); // use random number as default if
												// any failure occurs
		if (configFile == null)
			return 0;
		String workingDir = (new File(configFile)).getParent();
		File idFile = new File(workingDir, "geocoder_proc.id");
		File idLockFile = new File(workingDir, "geocoder_resolve.lk");

		try {
			long waitTime = System.currentTimeMillis();
			// createNewFile returns false while the lock exists, so the loop polls every 500 ms.
			// After 30 seconds it throws, the catch returns the random id, and the finally block
			// still deletes the lock file.
			while (!idLockFile.createNewFile()) {
				try {
					System.out
							.println("waiting on lock file "
									+ idLockFile.toString() + " to disappear.");
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					log.warn("Thread interrupted!");
				}
				if (System.currentTimeMillis() - waitTime > 30000) {
					throw new Exception(
							"timed out waiting on lock file geocoder_resolve.lock.");
				}
			}
			// A single read of at most 1024 bytes is taken as the whole stored value.
			byte[] idBytes = new byte[1024];
			int numBytesRead = 0;
			if (idFile.exists()) {
				fis = new FileInputStream(idFile);
				numBytesRead = fis.read(idBytes);
				if (numBytesRead > 0) {
					try {
						id = Integer.parseInt((new String(idBytes, 0,
								numBytesRead)).trim());
					} catch (Exception e) {
						log.warn("cannot extract id from geocoder_proc.id file.{0}",new String[]{e.getMessage()});

					}
				} else {
					log.warn("found empty geocoder_proc.id file.");
				}
				// When the stored text does not parse, id still holds the random default and is
				// incremented from that. For example, 42 becomes 43 and then wraps to 0, while 7
				// becomes 8.
				id++;
				fis.close();
			} else {
				// A missing counter file starts the sequence at 0.
				idFile.createNewFile();
				id = 0;
			}
			// Stored ids cycle from 0 to 19; for example, a stored 19 becomes 20 and wraps to 0.
			if (id > 19) {
				id = 0;
			}
			// Overwrites the counter file with the new id as decimal text, which the next caller
			// reads back.
			fos = new FileOutputStream(idFile);
			fos.write(("" + id).getBytes());
			fos.close();
			return id;
		} catch (Exception e) {
			log.error(e.getMessage());
			return id;
		} finally {
			try {
				idLockFile.delete();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
	}

	/**
	 * Does nothing unless a logging element exists, and only the first logging element's
	 * attributes are read.
	 */
	private void getLoggingInfo(XMLDocument config) {
		NodeList nodes = config.getElementsByTagName("logging");
		if (nodes != null && nodes.getLength() > 0) {
			Properties props = new Properties();
			XMLElement logging = (XMLElement) nodes.item(0);
			// log_level takes precedence over level, and an empty attribute counts as absent, so
			// the level is left unset when both are empty.
			if (logging.getAttribute("log_level") != null && logging.getAttribute("log_level").length() > 0) {
				props.put("log_level", logging.getAttribute("log_level"));
				log.info("setting logging level to {0}",new String[]{logging.getAttribute("log_level")});
			} else if (logging.getAttribute("level") != null && logging.getAttribute("level").length() > 0) {
				props.put("log_level", logging.getAttribute("level"));
				log.info("setting logging level to {0}", new String[]{logging
						.getAttribute("level")});
			}
			if (logging.getAttribute("log_thread_name") != null) {
				props.put("log_thread_name", logging
						.getAttribute("log_thread_name"));
			}
			if (logging.getAttribute("log_time") != null) {
				props.put("log_time", logging.getAttribute("log_time"));
			}
			// log_output elements are collected from the whole document, not only from inside the
			// logging element.
			nodes = config.getElementsByTagName("log_output");
			if (nodes != null && nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); i++) {
					String logFileName;
					PrintStream ps = null;
					XMLElement plog = (XMLElement) nodes.item(i);
					// The reserved id is appended directly to a file name, so "geocoder.log" with
					// id 3 opens "geocoder.log3"; System.out and System.err take no id.
					logFileName = plog.getAttribute("name");
					if (!logFileName.equalsIgnoreCase("System.out") && !logFileName.equalsIgnoreCase("System.err"))
						logFileName += reserveLogID();
					log.info("setting log output file to {0}",
							new String[]{logFileName });
					if (logFileName.equalsIgnoreCase("System.out")) {
						ps = System.out;

					} else if (logFileName.equalsIgnoreCase("System.err")) {
						ps = System.err;
					} else {
						try {
							ps = new PrintStream(new FileOutputStream(
									logFileName));
						} catch (Exception fnfe) {
							ps = null;
							log.error(
									"could not create log output stream for {0}",
									new String[] { logFileName });
						}
					}
					if (ps != null) {
						// The first output replaces the global stream and later ones are added. If
						// the first cannot be opened, nothing replaces the existing stream and the
						// rest are only added.
						if (i == 0) {
							Logger.setGlobalOutputStream(ps);
						} else {
							Logger.addGlobalOutputStream(ps);
						}
					}
				}

			} else {
				// Without any log_output element, the default file is added next to the existing
				// outputs instead of replacing them.
				PrintStream ps;
				String logFileName = rootPath + "WEB-INF" + File.separator
						+ "log" + File.separator + "geocoder.log";
				try {
					ps = new PrintStream(new FileOutputStream(logFileName));
				} catch (Exception fnfe) {
					ps = null;
					log
							.error(
									"could not create log output stream for {0}",
									new String[] { logFileName });
				}
				if (ps != null)
					Logger.addGlobalOutputStream(ps);
			}
			// The collected properties are applied after the output streams are in place.
			Logger.readGlobalConfig(props);
		}
	}
	
	/**
	 * Java tries the alternatives of a pattern left to right, so at a given start position the
	 * first one that fits is taken unless the overall match forces backtracking. For example, the
	 * DE pattern lists `(\d+[a-zA-Z]{1})` first, so "12a" is taken whole rather than as "12".
	 */
	private void initHnAfterStCC2RegexMap() {
		// Logged at info level on each call, and every constructor makes this call.
		log.info("This Map hnAfterStCC2RegexMap Object in the GeocoderConfigList.initHnAfterStCC2RegexMap method is now created once "+
				"during the deployment session. If this message appears for each Lookahead/AS/AC Search request, then that is an error.");
		
		hnAfterStCC2RegexMap.put("AD", "(\\d+\\s?-{1}\\s?\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("AL", "(\\d+-{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("AM", "(\\d+\\/{1}\\d+)|(\\d+)");

		hnAfterStCC2RegexMap.put("AT", "(\\d+[a-zA-Z]{1})|(\\d+\\/{1}\\d+)|(\\d+-{1}\\d+)|" +
				"(\\d+\\+{1}\\d+)|(\\d+)");
		
		hnAfterStCC2RegexMap.put("BA", "(\\d+-{1}\\d+)|(\\d+)");
		
		// For example, "12 BUS 3" or "12 - BOITE 3" fits the first alternative, "12-14" fits the
		// second, and "12" fits only the plain number.
		hnAfterStCC2RegexMap.put("BE", "(\\d+\\s{1}-?\\s?(BUS{1}|BOITE{1})\\s{1}\\d+)|(\\d+\\s?-{1}\\s?\\d+)|(\\d+)"); 
		
		hnAfterStCC2RegexMap.put("BG", "(\\d+)");
		hnAfterStCC2RegexMap.put("BY", "(\\d+-{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("CH", "(\\d+[a-zA-Z]{1})|(\\d+)");
		hnAfterStCC2RegexMap.put("CZ", "(\\d+\\/{1}\\d+[a-zA-Z]?)|(\\d+)");
		
		hnAfterStCC2RegexMap.put("DE", "(\\d+[a-zA-Z]{1})|(\\d+\\/{1}\\d+)|(\\d+\\s?-{1}\\s?\\d+)|(\\d+\\+{1}\\d+)|(\\d+)");
		
		hnAfterStCC2RegexMap.put("DK", "(\\d+[a-zA-Z]{1})|(\\d+)");
		hnAfterStCC2RegexMap.put("EE", "(\\d+-{1}\\d+)|(\\d+)");
		// Only ranges such as "12-14" or "12 - 14" fit here; a lone "12" does not match this
		// pattern.
		hnAfterStCC2RegexMap.put("ES", "(\\d+\\s?-{1}\\s?\\d+)");
		hnAfterStCC2RegexMap.put("FI", "(\\d+\\s{1}[a-zA-Z]{1})|(\\d+-{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("FO", "([a-zA-Z]+\\d+)|(\\d+[a-zA-Z]+)|(\\d+)");
		hnAfterStCC2RegexMap.put("GR", "(\\d+)");
		hnAfterStCC2RegexMap.put("HR", "(\\d+)");
		hnAfterStCC2RegexMap.put("HU", "(\\d+)");
		hnAfterStCC2RegexMap.put("IS", "(\\d+[a-zA-Z]{1})|(\\d+)");
	
		hnAfterStCC2RegexMap.put("IT", "(\\d+[a-zA-Z]{1})|(\\d+\\/{1}[a-zA-Z]{1})|(\\d+-{1}\\d+)|" +
				"(\\d+\\/{1}\\d+[a-zA-Z]?)|(\\d+)");
		
		hnAfterStCC2RegexMap.put("KG", "(\\d+)");
		hnAfterStCC2RegexMap.put("KZ", "(\\d+)");
		hnAfterStCC2RegexMap.put("LI", "(\\d+[a-zA-Z]{1})|(\\d+)");
		hnAfterStCC2RegexMap.put("LT", "(\\d+-{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("LV", "(\\d+)");
		hnAfterStCC2RegexMap.put("MD", "(\\d+)");
		hnAfterStCC2RegexMap.put("ME", "(\\d+-{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("MK", "(\\d+-{1}\\d+)|(\\d+)");
		
		// Forms with a letter suffix, such as "12a", "12-14b", "12-b", "12/3a" and "12/b", are
		// tried before the plain number.
		hnAfterStCC2RegexMap.put("NL", "(\\d+[a-zA-Z]{1})|(\\d+-{1}\\d+[a-zA-Z]?)|(\\d+-{1}[a-zA-Z]{1})|(\\d+\\/{1}\\d+[a-zA-Z]?)|(\\d+\\/{1}[a-zA-Z]{1})|(\\d+)");		
	
		hnAfterStCC2RegexMap.put("NO", "(\\d+[a-zA-Z]{1})|(\\d+)");
		hnAfterStCC2RegexMap.put("PL", "(\\d+)");
		
		hnAfterStCC2RegexMap.put("PT", "(\\d+-{1}\\d+[a-zA-Z]*)|(\\d+\\/{1}\\d+[a-zA-Z]*)|(\\d+)");		
	
		hnAfterStCC2RegexMap.put("RO", "(\\d+-{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("RS", "(\\d+-{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("RU", "(\\d+)");
		hnAfterStCC2RegexMap.put("SE", "(\\d+)");
		hnAfterStCC2RegexMap.put("SI", "(\\d+)");
		hnAfterStCC2RegexMap.put("SK", "(\\d+\\/{1}\\d+[a-zA-Z]?)|(\\d+)");
		hnAfterStCC2RegexMap.put("SM", "(\\d+-{1}\\d+)|(\\d+)");
		
		// The optional prefix allows four case spellings of "No", an optional colon and optional
		// whitespace, so "No: 5/2" and "5/2" both fit.
		hnAfterStCC2RegexMap.put("TR", "(((No)|(no)|(NO)|(nO))?:?\\s?((\\d+\\/{1}\\d+)|(\\d+)))|(\\d+\\/{1}\\d+)|(\\d+)");
		
		hnAfterStCC2RegexMap.put("UA", "(\\d+)");
		hnAfterStCC2RegexMap.put("UZ", "(\\d+)");
		hnAfterStCC2RegexMap.put("VA", "(\\d+-{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("XA", "(\\d+)");
		
		hnAfterStCC2RegexMap.put("XF", "(((No)|(no)|(NO)|(nO))?:?\\s?((\\d+\\/{1}\\d+)|(\\d+)))|(\\d+\\/{1}\\d+)|(\\d+\\s?-{1}\\s?\\d+)|(\\d+[a-zA-Z]{1})|(\\d+)");
		
		// CR and DO need a space after the hash, as in "# 12", while HN and SV take "#12" with no
		// space.
		hnAfterStCC2RegexMap.put("CR", "(\\#\\s\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("DO", "(\\#\\s\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("HN", "(\\#\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("MX", "(\\d+\\s?-{1}\\s?\\d+)|(\\d+)");	
		hnAfterStCC2RegexMap.put("NI", "(\\d+)");
		hnAfterStCC2RegexMap.put("PA", "(\\d+)");
		hnAfterStCC2RegexMap.put("SV", "(\\#\\d+)|(\\d+)");
		// The dot in "CU." matches any single character. "123 P 4" and "123 PB D 4" fit the first
		// alternative.
		hnAfterStCC2RegexMap.put("AR", "(\\d+\\s{1}(P|(PB\\s{1}D)|(CU.))\\s{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("AW", "(\\d+)");
		hnAfterStCC2RegexMap.put("BB", "(\\d+)");
		hnAfterStCC2RegexMap.put("BO", "(\\d+)");
		
		hnAfterStCC2RegexMap.put("BR", "(\\d+-{1}\\d+[a-zA-Z]*)|(\\d+\\/{1}\\d+[a-zA-Z]*)|(\\d+)");		
		
		hnAfterStCC2RegexMap.put("CL", "(\\d+)");
		
		// This is the only pattern whose digits must follow whitespace, optionally after a comma
		// or hyphen; for example, ", 45" fits and "45" alone does not.
		hnAfterStCC2RegexMap.put("CO", "(((\\,?)|(\\-?))\\s\\d+)");	
		
		hnAfterStCC2RegexMap.put("EC", "(\\d+)");
		
		hnAfterStCC2RegexMap.put("GY", "(\\d+[a-zA-Z]{1})|(\\d+)");		
		
		hnAfterStCC2RegexMap.put("KN", "(\\d+)");
		hnAfterStCC2RegexMap.put("PE", "(\\d+)");
		hnAfterStCC2RegexMap.put("PY", "(\\d+)");
		hnAfterStCC2RegexMap.put("SR", "(\\d+)");
		hnAfterStCC2RegexMap.put("UY", "(\\d+)");
		hnAfterStCC2RegexMap.put("VC", "(\\d+)");
		hnAfterStCC2RegexMap.put("VE", "(\\d+)");
		hnAfterStCC2RegexMap.put("AE", "(\\d+[a-zA-Z]{1})|(\\d+)");
		hnAfterStCC2RegexMap.put("AO", "(\\d+)");

		// Unlike TR, the prefix form here requires whitespace before the number, so "No:12" does
		// not fit the first alternative; "12" still fits the last one.
		hnAfterStCC2RegexMap.put("AS", "(((No)|(no)|(NO)|(nO))?:?\\s((\\d+\\/{1}\\d+)|(\\d+)))|(\\d+\\/{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("BH", "(\\d+)");
		hnAfterStCC2RegexMap.put("CF", "(\\d+)");
		hnAfterStCC2RegexMap.put("CM", "(\\d+)");
		hnAfterStCC2RegexMap.put("CV", "([a-zA-Z]+\\d+)|(\\d+[a-zA-Z]+)|(\\d+)");		
		hnAfterStCC2RegexMap.put("ER", "(\\d+)");
		hnAfterStCC2RegexMap.put("ET", "([a-zA-Z]+\\d+)|(\\d+[a-zA-Z]+)|(\\d+)");
		hnAfterStCC2RegexMap.put("FJ", "(((No)|(no)|(NO)|(nO))?:?\\s((\\d+\\/{1}\\d+)|(\\d+)))|(\\d+\\/{1}\\d+)|(\\d+)");
		hnAfterStCC2RegexMap.put("GA", "(\\d+)");
		hnAfterStCC2RegexMap.put("GH", "(\\d+)");
		hnAfterStCC2RegexMap.put("GQ", "(\\d+)");
		hnAfterStCC2RegexMap.put("GW", "([a-zA-Z]+\\d+)|(\\d+[a-zA-Z]+)|(\\d+)");		
		hnAfterStCC2RegexMap.put("HK", "(\\d+[a-zA-Z]{1})|(\\d+)");
		hnAfterStCC2RegexMap.put("JO", "(\\d+)");
		hnAfterStCC2RegexMap.put("KE", "(\\d+)");
		hnAfterStCC2RegexMap.put("KH", "(\\d+)");
		hnAfterStCC2RegexMap.put("KW", "(\\d+)");
		hnAfterStCC2RegexMap.put("LY", "(\\d+)");
		hnAfterStCC2RegexMap.put("MW", "(\\d+)");
		hnAfterStCC2RegexMap.put("RW", "(\\d+)");
		hnAfterStCC2RegexMap.put("SS", "(\\d+)");
		hnAfterStCC2RegexMap.put("ST", "([a-zA-Z]+\\d+)|(\\d+[a-zA-Z]+)|(\\d+)");
		hnAfterStCC2RegexMap.put("SZ", "(\\d+[a-zA-Z]{1})|(\\d+)");		
		hnAfterStCC2RegexMap.put("TD", "(\\d+)");
		hnAfterStCC2RegexMap.put("TN", "(\\d+)");
		hnAfterStCC2RegexMap.put("TZ", "(\\d+)");
		hnAfterStCC2RegexMap.put("UG", "(\\d+)");
		// The slash forms run from digits to letters to any word characters. For example, "12/3B"
		// fits `(\d+\/{1}\w+)` as a whole, but where a shorter match is accepted, `(\d+\/{1}\d+)`
		// yields "12/3" first.
		hnAfterStCC2RegexMap.put("VN", "(((No)|(no)|(NO)|(nO))?:?\\s((\\d+\\/{1}\\d+)|(\\d+)))|(\\d+\\/{1}\\d+)|(\\d+\\/{1}[a-zA-Z]+)|(\\d+\\/{1}\\w+)|(\\d+)");
		hnAfterStCC2RegexMap.put("ZW", "(\\d+)");
		hnAfterStCC2RegexMap.put("ZX", "(\\d+)");		
	}
}

/* end class GeocoderConfigList */
