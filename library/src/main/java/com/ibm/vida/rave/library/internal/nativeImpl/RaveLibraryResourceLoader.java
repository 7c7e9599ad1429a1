package com.ibm.vida.rave.library.internal.nativeImpl;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.css.RaveCSSEngine;
import com.ibm.vida.rave.library.Library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class designed to load resources from within a library
 */
public class RaveLibraryResourceLoader {
	private final String resourcePath;
	
	/**
	 * the constructor
	 * @param resourcePath the base resource directory that relative paths are resolved against
	 */
	public RaveLibraryResourceLoader(String resourcePath){
		this.resourcePath = resourcePath;
	}
	
	/**
	 * Load a json resource at the relative path given
	 * @param path a uri (relative to the base resource directory) to the JSON file to load
	 * @return the JSON parsed from the file, or null if load could not proceed
	 */
	public JSONArtifact requireJSON(String path){
		InputStream input = null;
		BufferedReader reader = null;
		JSONArtifact results = null;
		
		// A missing resource gives a null stream, and then null is returned without logging
		// anything.
		input = getClass().getResourceAsStream(getResourcePath(path));
		if (input != null){
			reader = new BufferedReader(new InputStreamReader(input));
			String line = null;
			
			StringBuffer output = new StringBuffer();
			try{
				while ((line = reader.readLine() ) != null){
					output.append(line);
				}
				results = JSON.parse(output.toString());
			}catch(IOException e){
				results = null;
				Library.logError(201, "Loading JSON failed:" + e);
			} finally {
				try {
					input.close();
					reader.close();
				} catch(IOException e){
					Library.logError(201, "Loading JSON failed:" + e);
				}
			}
		}
		return results;
	}
	
	/**
	 * load a CSS file and import it into the CSS engine
	 * @param path a uri (relative to the base resource directory) to the CSS file to load
	 */
	public void requireCSS(String path){
		InputStream input = null;
		BufferedReader reader = null;
		
		// A missing resource imports nothing and logs nothing.
		input = getClass().getResourceAsStream(getResourcePath(path));
		if (input != null){
			StringBuffer output = new StringBuffer();
			
			reader = new BufferedReader(new InputStreamReader(input));
			String line = null;
			
			try{
				// Line breaks are dropped, so a line comment cannot end at a newline.
				while ((line = reader.readLine() ) != null){
					output.append(line);
				}
			}catch(IOException e){
				Library.logError(201, "Loading CSS failed:" + e);
			} finally {
				try {
					input.close();
					reader.close();
				} catch(IOException e){
					Library.logError(201, "Loading CSS failed:" + e);
				}
			}
			// import whatever CSS was read into the shared CSS engine
			if (Rave.css == null){
				Rave.css = new RaveCSSEngine();
			}
			Rave.css.importCSS(output.toString());
		}
	}

	/**
	 * The path must be at least two characters long, or substring throws. Example: base "lib/res"
	 * and path "./a.css" give "lib/res/a.css".
	 */
	private String getResourcePath(String path){
		// trim a starting ./ or / from the path if need be
		if ("./".equals(path.substring(0,2))){
			path = path.substring(2);
		} else if ("/".equals(path.substring(0,1))){
			path = path.substring(1);
		}
		// combine the resource path with the filename path. To avoid
		// missing or double /'s check both sides
		String combinedResourcePath = resourcePath;
		// This compares the last character of the base path, so an empty base path throws.
		if ("/".equals(resourcePath.substring(resourcePath.length() -1, resourcePath.length()))){
			combinedResourcePath += path;
		} else {
			combinedResourcePath += "/" + path;
		}
		return combinedResourcePath;
	}
}
