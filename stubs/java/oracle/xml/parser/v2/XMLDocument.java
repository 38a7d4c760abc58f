/*
 * Stand-in for the vendor XML kit's XMLDocument: a Xerces DOM document whose elements are
 * XMLElements. DOMParser has Xerces build documents of this class.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

public class XMLDocument extends DocumentImpl implements XMLNode {

    @Override
    public Element createElement(String tagName) {
        return new XMLElement(this, null, tagName, tagName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        int colon = qualifiedName.indexOf(':');
        return new XMLElement(this, namespaceURI, qualifiedName, qualifiedName.substring(colon + 1));
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
        return new XMLElement(this, namespaceURI, qualifiedName, localName);
    }
}
