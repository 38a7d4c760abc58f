/*
 * Stand-in for the vendor XML kit's XSLException: the checked exception of its XPath calls.
 */
package oracle.xml.parser.v2;

public class XSLException extends Exception {
    public XSLException(String message, Throwable cause) {
        super(message, cause);
    }
}
