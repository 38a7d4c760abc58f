/*
 * Stand-in for the vendor's JSON mapper: hands on to Jackson, which reads JSON objects as Maps,
 * arrays as Lists and strings as Strings.
 */
package oracle.spatial.util.jsonproc;

import java.io.IOException;

public class ObjectMapper {
    private final com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();

    public <T> T readValue(String content, Class<T> valueType) throws IOException {
        return mapper.readValue(content, valueType);
    }
}
