package oracle.spatial.geocoder.parser;

import java.io.File;
import java.io.Serializable;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

/**
 * One &lt;addressparser country="US" profile="parser_profile_us.txt"/&gt; element of the geocoder
 * configuration: the country and the text profile file its parser is built from. A relative
 * profile path is taken from the configuration's root path when there is one.
 */
public class AddressParserConfig implements Serializable {
  private String country;
  private String profileFileName;

  public AddressParserConfig(XMLNode node, String rootPath) {
    XMLElement ele = (XMLElement)node;
    country = ele.getAttribute("country").trim().toUpperCase();
    profileFileName = ele.getAttribute("profile").trim();
    if (rootPath != null && !new File(profileFileName).isAbsolute())
      profileFileName = new File(rootPath, profileFileName).getPath();
  }

  public String getCountry() {
    return country;
  }

  public String getProfileFileName() {
    return profileFileName;
  }
}
