/*
 * Stand-in (stubs/) for the code generator's source annotation of the same name: it only marks
 * code for that generator and has no effect at run time.
 */
package com.ibm.rave.codegenerator.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface JsonObject {
}
