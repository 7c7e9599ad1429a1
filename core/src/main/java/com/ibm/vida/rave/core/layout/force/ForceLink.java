package com.ibm.vida.rave.core.layout.force;

import com.ibm.rave.codegenerator.annotations.JsonObject;

/**
 * ForceLink is a fairly untyped helper class used to lay out links in a force model.
 */
@JsonObject public final class ForceLink { public ForceNode source; public ForceNode target; public Object data;}
