/*
 * Turns a numeric size into one symbol's string; Symbol picks creators by type name.
 */
package com.ibm.vida.rave.core.svg;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

@FunctionClass("create")
@SwiftClosure("create")
public interface SymbolCreator
{
    public String create(double size);
}
