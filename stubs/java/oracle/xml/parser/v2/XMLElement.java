/*
 * Stand-in for the vendor XML kit's XMLElement: a Xerces DOM element with the kit's
 * getChildrenByTagName and XPath queries.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements XMLNode {

    XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName, String localName) {
        super(owner, namespaceURI, qualifiedName, localName);
    }

    /** The direct child elements named name, in document order. */
    public NodeList getChildrenByTagName(String name) {
        List<Node> found = new ArrayList<>();
        for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                found.add(n);
            }
        }
        return new NodeList() {
            public Node item(int index) {
                return index >= 0 && index < found.size() ? found.get(index) : null;
            }
            public int getLength() {
                return found.size();
            }
        };
    }
}
