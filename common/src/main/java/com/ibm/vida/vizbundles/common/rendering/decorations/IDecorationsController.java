/*
 * Contract for controllers that redraw decorations under a selector from data of type T and derive
 * matching legend encoding entries from the same data.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;

import java.util.List;

public interface IDecorationsController<T> {
    
    void update(Selector _selector, T _dataItems);
    
    List<IRSCatEncodingEntry> getEncodingEntries(T _dataItems);

}
