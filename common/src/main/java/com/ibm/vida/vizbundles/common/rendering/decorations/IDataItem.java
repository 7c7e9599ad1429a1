/*
 * Axis, data slot and reference slot triple read by LineDecorationsController.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vipr.renderingservice.data.IRSSlot;

public interface IDataItem {

    String getAxis();

    IRSSlot getData();

    IRSSlot getRefSlot();

}
