/*
 * Static helpers for JSON parsing, regular-expression matching and checks on the runtime type of
 * values read from parsed JSON.
 */
package com.ibm.vida.rave.library.internal.nativeImpl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.library.Library;

import java.io.IOException;

public class PropertyNativeUtils {

	/**
	 * On an IOException this logs error 4 and returns null, so callers must handle a null result.
	 */
	public static JSONObject parse(String jString){
		JSONObject json = null ;
		try{
			json = JSONObject.parse(jString);			
		}catch(IOException e){
			Library.logError(4);
		}
		return json;
	}
	public static boolean stringMatchesRexExp(String input, String regexp){
		// String.matches succeeds only if the whole input matches the pattern, and a null input
		// throws NullPointerException.
		return input.matches(regexp);
	}
	public static boolean isJSONObject(Object value){
		// The type checks here and below return false for null, because instanceof is false for
		// null.
		if( value instanceof com.ibm.json.java.JSONObject){
			return true;
		}
		return false;
	}
	public static boolean isJSONArray(Object value){
		if( value instanceof com.ibm.json.java.JSONArray ){
			return true;
		}
		return false;
	}
	public static boolean isNumber(Object value){
		if( value instanceof Number){
			return true;
		}
		return false;
	}
	
	public static boolean isBoolean(Object value){
		if( value instanceof Boolean ){
			return true;
		}
		return false;
	}
	public static boolean isString(Object value){
		if( value instanceof String ){
			return true;
		}
		return false;
	}


}
