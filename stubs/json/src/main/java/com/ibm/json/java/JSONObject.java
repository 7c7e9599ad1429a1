/*
 * Stand-in (stubs/) for the outside JSON package's com.ibm.json.java.JSONObject: a map that
 * serializes to JSON text. Parsing is handed on to json-simple (see JSON).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.json.simple.JSONValue;

public class JSONObject extends HashMap implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    public static JSONObject parse(String text) throws IOException {
        Object value = JSON.parseValue(new StringReader(text));
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new IOException("JSON text is not an object");
    }

    @Override
    public String toString() {
        return JSONValue.toJSONString(this);
    }
}
