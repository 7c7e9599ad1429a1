/*
 * Holds one chord's source object next to its computed chord layout data, and exposes the source
 * through the bundle datum interface either as the object itself or as a one-element list.
 */
package com.ibm.vida.rave.library.bundleData;

import com.ibm.vida.rave.core.layout.chord.ChordData;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.ArrayList;
import java.util.List;

public class ChordBundleChordDatum implements BundleDatum
{

    private Object _chordOriginalData;
    private ChordData _chordData;

    @Override 
    public Object originalData()
    {
        return _chordOriginalData;
    }

    @Override 
    public List<Object> originalDataList()
    {
        // Each call builds a new list, so callers can change it without touching this datum. A
        // null source still gives a list of size one.
        List<Object> list = new ArrayList<Object>();
        list.add(_chordOriginalData);
        return list;
    }

    public void setChordOriginalData(Object originalData)
    {
        _chordOriginalData = originalData;
    }

    public void setChordData(ChordData chordData) 
    {
        _chordData = chordData;
    }

    public ChordData getChordData()
    {
        return _chordData;
    }

}
