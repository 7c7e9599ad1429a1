/*
 * Holds the floor and ceil function pair used by Nice.scaleNice; each side defaults to returning
 * its argument unchanged.
 */
package com.ibm.vida.rave.core.internal.scales;

public class NiceIdentity {


    public Nice.ValueFunction floor = new Nice.ValueFunction() {
        @Override
        public Number getValue( final Number x ) {
            return x;
        }
    };
    public Nice.ValueFunction ceil = new Nice.ValueFunction() {
        @Override
        public Number getValue( final Number x ) {
            return x;
        }
    };

    /**
     * A null argument keeps the identity default for that side.
     */
    public NiceIdentity( Nice.ValueFunction inFloor, Nice.ValueFunction inCeil ) {
        if( inFloor != null ) {
            floor = inFloor;
        }
        if( inCeil != null ) {
            ceil = inCeil;
        }
    }

    public NiceIdentity() {

    }
}
