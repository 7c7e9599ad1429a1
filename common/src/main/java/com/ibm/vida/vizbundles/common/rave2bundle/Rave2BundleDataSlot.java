/*
 * Thin wrapper that sets or clears the value domain of one data slot entry.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vipr.renderingservice.data.IRSContDomain;

import java.util.Arrays;
import java.util.List;

public class Rave2BundleDataSlot {
    protected DataSlotEntry _raveDataSlotEntry;


    public static Rave2BundleDataSlot create(DataSlotEntry _slot) {
        return new Rave2BundleDataSlot(_slot);
    }


    private Rave2BundleDataSlot(DataSlotEntry _slot) {
        _raveDataSlotEntry = _slot;
    }


    public void setCategoricalDomain(List<Object> _domain) {
        _raveDataSlotEntry.domain(_domain);
    }


    public void setDomain(IRSContDomain _domain) {
        // A continuous domain becomes a two-element list [min, max], with the explicit flag passed
        // on; for min 0 and max 100 the entry gets [0, 100].
        _raveDataSlotEntry.domain(
            Arrays.asList(new Object[] {_domain.getMin(), _domain.getMax()}),
            _domain.isExplicit()
        );
    }


    public void clearDomain() {
        _raveDataSlotEntry.domain(null);
    }
}
