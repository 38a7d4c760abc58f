/*
 * Stand-in for the vendor XML kit's XMLNode: a DOM node that answers XPath queries.
 * XMLDocument and XMLElement implement it on top of Xerces' DOM.
 */
package oracle.xml.parser.v2;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XMLNode extends Node {

    /** The nodes that the XPath expression selects from this node; an empty list when none. */
    default NodeList selectNodes(String xpath) throws XSLException {
        return (NodeList) evaluate(this, xpath, XPathConstants.NODESET);
    }

    /** The first node that the XPath expression selects from this node, or null. */
    default Node selectSingleNode(String xpath) throws XSLException {
        return (Node) evaluate(this, xpath, XPathConstants.NODE);
    }

    private static Object evaluate(Node node, String xpath, javax.xml.namespace.QName type) throws XSLException {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, node, type);
        } catch (XPathExpressionException e) {
            throw new XSLException(e.getMessage(), e);
        }
    }
}
