/*
 * Function contract that maps a locale object to a ready LocaleFormatter bundle for that locale.
 */
package com.ibm.vida.rave.core.locale;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

@FunctionClass(value = "locale", contextInvocation = false)
@SwiftClosure("locale")
public interface LocaleValueFunction {
	public LocaleFormatter locale(LocaleObject locales);
}
