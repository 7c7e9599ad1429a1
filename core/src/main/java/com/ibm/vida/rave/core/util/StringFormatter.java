/*
 * Fills numbered placeholders such as {0} from the arguments, then turns the quoted escapes '{'
 * and '}' into literal braces.
 */
package com.ibm.vida.rave.core.util;

import com.ibm.vida.rave.core.internal.nativeImpl.RegExp;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public class StringFormatter {

    public static final String OPEN_BRACE_ESCAPE = "'\\{'";
	public static final String CLOSED_BRACE_ESCAPE = "'\\}'";

    public static final StringFormatter INSTANCE = new StringFormatter();

    private  StringFormatter() {

    }

    public String format(String pattern, String... args) {
    	if (args == null)
    		return pattern;

    	// Matches are read from the unchanged pattern while replacements build up in result; a
    	// null args array returns the pattern with escapes left as they are.
    	RegExp pFixParam = new RegExp("\\{(\\d+)\\}", "g");
    	String result = pattern;
 		RegExp.RegExpResult exec = null;
 		while ((exec=pFixParam.exec(pattern)) != null) {
 			int typeI = (int) ObjectConverter.toInt(exec.get(1));
 			// An index with no argument leaves its placeholder in place; for example, "{0}{1}"
 			// with one argument "a" gives "a{1}".
 			if (typeI < args.length) {
 				String original = exec.get(0);
 				result = result.replace(original, args[typeI]);
 			}
 		}
 		// Unescaping runs after substitution, so escapes inside arguments are also converted; for
 		// example, "{0} '{'x'}'" with "a" gives "a {x}".
 		pFixParam = new RegExp(OPEN_BRACE_ESCAPE, "");
 		exec = null;
 		while ((exec=pFixParam.exec(result)) != null) {
 			String original = exec.get(0);
 			result = result.replace(original, "{");
 		}
 		pFixParam = new RegExp(CLOSED_BRACE_ESCAPE, "");
 		exec = null;
 		while ((exec=pFixParam.exec(result)) != null) {
 			String original = exec.get(0);
 			result = result.replace(original, "}");
 		}
        return result;
    }
}
