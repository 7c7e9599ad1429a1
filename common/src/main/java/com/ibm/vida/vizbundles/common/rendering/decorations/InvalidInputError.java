/*
 * DecorationError whose message is built from the given type name, e.g. "lines" gives "Invalid
 * input for lines".
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

public class InvalidInputError extends DecorationError {
  private static final long serialVersionUID = 1L;
  public InvalidInputError(String _decorationType) {
        super(String.format("Invalid input for %s", _decorationType));

    }
}
