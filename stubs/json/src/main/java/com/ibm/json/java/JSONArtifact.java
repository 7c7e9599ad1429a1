/*
 * Stand-in (stubs/) for the outside JSON package's com.ibm.json.java.JSONArtifact: the common type of
 * JSONObject and JSONArray. Parsing is handed on to json-simple.
 */
package com.ibm.json.java;

public interface JSONArtifact {
}
