/*
 * Checks JsonParser on in-memory UTF-8 input. It verifies how JSON values map to Java types and
 * that broken containers yield the shared UNPARSED marker instead of an exception.
 */
package com.localytics.androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class JsonParserTest {
    /**
     * Advances to the first token and asserts one exists before reading, as readValue requires.
     */
    private static Object read(String json) throws IOException {
        JsonParser parser = new JsonParser(new InputStreamReader(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        assertTrue(parser.nextToken());
        return parser.readValue();
    }

    @Test
    public void readsNestedDocumentIntoMapsAndLists() throws IOException {
        Map<String, Object> inner = new HashMap<>();
        inner.put("n", null);
        Map<String, Object> expected = new HashMap<>();
        expected.put("name", "spring");
        // Every JSON number reads as a Double, so 42 becomes 42.0 and -1.5 stays -1.5. JSON null
        // stays a null map value.
        expected.put("count", 42.0);
        expected.put("on", true);
        expected.put("off", false);
        expected.put("list", Arrays.asList("a", -1.5, inner));

        assertEquals(expected, read("{\"name\": \"spring\", \"count\": 42, \"on\": true, \"off\": false,"
                + " \"list\": [\"a\", -1.5, {\"n\": null}]}"));
    }

    @Test
    public void malformedArrayOrObjectReadsAsUnparsed() throws IOException {
        // assertSame checks identity: each malformed case returns the single UNPARSED instance.
        // Cases cover a missing comma, a missing colon, a mismatched closing bracket and input
        // ending inside an object.
        assertSame(JsonParser.UNPARSED, read("[1 2]"));
        assertSame(JsonParser.UNPARSED, read("{\"a\" 1}"));
        assertSame(JsonParser.UNPARSED, read("{\"a\": [1, 2}"));
        assertSame(JsonParser.UNPARSED, read("{\"a\": {"));
    }
}
