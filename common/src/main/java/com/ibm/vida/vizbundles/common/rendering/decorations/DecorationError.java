/*
 * Checked error used when decoration rendering fails. It carries a message, an id shared by every
 * instance, and a host API type that the constructor always sets to DECORATIONS_RENDER;
 * LineDecorationsController reports it through INotifyHandler.error.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.vizbundles.common.HostApiTypes;

public class DecorationError extends Throwable {
  private static final long serialVersionUID = 1L;
  private final String message;
  private static final String id = "decoration_render";
  private final HostApiTypes type;

  @Override
  public String getMessage() {
    return message;
  }

  public String getId() {
    return id;
  }
  public String getType() {
    return type.toString();
  }
  public DecorationError(String _message) {
    this.message = _message;
    this.type = HostApiTypes.DECORATIONS_RENDER;
  }
}
