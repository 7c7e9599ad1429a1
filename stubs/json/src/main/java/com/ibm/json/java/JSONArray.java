/*
 * Stand-in (stubs/) for the outside JSON package's com.ibm.json.java.JSONArray: a list that
 * serializes to JSON text. Parsing is handed on to json-simple (see JSON).
 */
package com.ibm.json.java;

import java.util.ArrayList;

import org.json.simple.JSONValue;

public class JSONArray extends ArrayList implements JSONArtifact {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return JSONValue.toJSONString(this);
    }
}
