/*
 * Stand-in (stubs/) for the outside JSON package's com.ibm.json.java.JSON: parses JSON text into
 * JSONObject and JSONArray, handing the parsing on to json-simple's parser.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSON {

    private static final ContainerFactory FACTORY = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new JSONObject();
        }

        @Override
        public List creatArrayContainer() {
            return new JSONArray();
        }
    };

    /** Parses JSON text; the result is a JSONObject or a JSONArray, or a plain value. */
    static Object parseValue(Reader reader) throws IOException {
        try {
            return new JSONParser().parse(reader, FACTORY);
        } catch (ParseException e) {
            throw new IOException("Invalid JSON: " + e, e);
        }
    }

    public static JSONArtifact parse(String text) throws IOException {
        return parse(new StringReader(text));
    }

    public static JSONArtifact parse(Reader reader) throws IOException {
        Object value = parseValue(reader);
        if (value instanceof JSONArtifact) {
            return (JSONArtifact) value;
        }
        throw new IOException("JSON text is neither an object nor an array");
    }
}
