/*
 * Subclasses supply create, which compiles a time format string; multi builds a conditional
 * formatter from a table of format strings and predicates.
 */
package com.ibm.vida.rave.core.locale;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.time.TimeFormatter;

@FunctionClass("create")
public abstract class TimeFormatSpecifier {
	public abstract TimeFormatter create(String formatString);
	
	public ValueFunction<Object, String> multi(final Object[][] formats){
		int n = formats.length;
		int i = -1;
		while ((++i < n)) {
			// Changes the caller's table in place: each row's format string at index 0 is replaced
			// by its compiled formatter.
			formats[i][0] = create(formats[i][0].toString());
		}
		return new ValueFunction<Object, String>() {
			@SuppressWarnings({ "rawtypes", "unchecked"})
			@Override
			public String getValue(Object context, Object data, int index, int groupIndex) {
				int z = 0;
				Object[] f = formats[z];
				ValueFunction formatter = (ValueFunction) f[1];
				// Rows are tried in order, and the first row whose predicate at index 1 returns a
				// truthy value formats the data.
				while (!ObjectConverter.toBoolean(formatter.getValue(null, data, 0, 0))){
					f = formats[++z];
					formatter = (ValueFunction) f[1];
				}
				ValueFunction firstFormatter = (ValueFunction) f[0];
				return ObjectConverter.toString(firstFormatter.getValue(null, data, 0, 0));
			}
		};
	}
}
