/*
 * The lowercase names that toString returns are the same strings parse accepts, so the two
 * round-trip.
 */
package com.ibm.vida.vizbundles.rave2bundlewaterfall.renderer;

public enum SubTotalMode
{
    Bridge, BridgePerLevel, PerLevel, FromStart;
    
    public static SubTotalMode parse(String _enumString)
    {
        switch (_enumString)
        {
            case "bridge":
                return Bridge;
            case "bridgeperlevel":
                return BridgePerLevel;
            case "fromstart":
                return FromStart;
            case "perlevel":
            // Unknown strings fall back to PerLevel, and a null string throws.
            default:
                return PerLevel;
        }

    }
    
    @Override
    public String toString()
    {
        return name().toLowerCase();
    }

}
