/*
 * Stand-in for the vendor XML kit's DOMParser: a namespace-aware, non-validating Xerces parse
 * that builds an XMLDocument.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Wraps a Xerces parser that is always namespace-aware and non-validating and never loads external
 * DTDs, so setValidationMode has no effect here, whereas the vendor parser validates when a
 * validating mode is asked for.
 */
public class DOMParser {
    private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();

    public DOMParser() {
        try {
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                    XMLDocument.class.getName());
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ExpandEntityRef=false keeps entity references as nodes; other settings are not needed here. */
    public void setAttribute(String name, Object value) {
        if (name.endsWith("ExpandEntityRef")) {
            try {
                parser.setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes",
                        !Boolean.TRUE.equals(value));
            } catch (SAXException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Only the non-validating mode (0) is used. */
    public void setValidationMode(int mode) {
    }

    public void setErrorStream(PrintStream out) {
        parser.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                out.println(e.getMessage());
            }
            public void error(SAXParseException e) {
                out.println(e.getMessage());
            }
            public void fatalError(SAXParseException e) throws SAXException {
                out.println(e.getMessage());
                throw e;
            }
        });
    }

    public void parse(InputStream in) throws IOException, SAXException {
        parser.parse(new InputSource(in));
    }

    public void parse(Reader in) throws IOException, SAXException {
        parser.parse(new InputSource(in));
    }

    public XMLDocument getDocument() {
        return (XMLDocument) parser.getDocument();
    }
}
