package com.ibm.vida.rave.accessibility;

import com.ibm.rave.codegenerator.annotations.JsonObject;

/**
 * The accessible info of a node
 *
 * @remarks
 * The accessible info of a node.
 */
@JsonObject
public class AccessibleInfo {

    /** @remarks
     * The label of the node.
     */
    public String label;

    /** @remarks
     * The role that the node has.
     */
    public String role;

    /** @remarks
     * The hint message.
     * This is an additional message of the `label`.
     */
    public String hint;

}
