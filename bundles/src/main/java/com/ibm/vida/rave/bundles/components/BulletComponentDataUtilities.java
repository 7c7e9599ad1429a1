/*
 * Turns raw rows into bullet data. For each non-null row, every data slot entry with an accessor
 * gives one BulletDatum that holds the slot's value as a double, the slot descriptor's id as its
 * label, and the row itself. Each row's list can be sorted with a supplied comparator, and the
 * lists are returned in row order.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class BulletComponentDataUtilities
{
    /**
     * Wraps one slot value of one row; originalDataList returns a new one-element list that holds
     * that row.
     */
    public static class BulletDatum implements BundleDatum
    {
        
        public Double value;
        public String label;
        public Object _originalData;

        public Object originalData()
        {
            return _originalData;
        }
        
        public List< Object > originalDataList()
        {
            ArrayEx< Object > list = new ArrayEx< Object >();
            list.add( _originalData );
            return list;
        }
    }
    
    public ArrayEx< ArrayEx< BulletDatum > > buildBulletData( final ArrayEx< Object > data, final ArrayEx< DataSlotEntry > dataslotEntries, 
                                                              Comparator< BulletDatum > sortFunction )
    {   
        
        ArrayEx< ArrayEx< BulletDatum > > bulletInfo = new  ArrayEx< ArrayEx< BulletDatum > >();
        // Null data gives an empty outer list, and null rows are skipped, so the outer list can be
        // shorter than data.
        if( data != null ) 
        {   
            for( final Object o : data )
            {
                if( o != null )
                {
                    final ArrayEx< BulletDatum > result = new  ArrayEx< BulletDatum >();
                    dataslotEntries.forEach( new ArrayEx.ArrayValueFunction< DataSlotEntry, Object >()
                    {
                        public Object getValue( DataSlotEntry dataSlotEntry, int index, ArrayEx< DataSlotEntry > array)
                        {
                            if( dataSlotEntry != null && dataSlotEntry.accessor() != null )
                            {
                                BulletDatum datum = new BulletDatum();
                                Object value = dataSlotEntry.accessor().getValue( o );
                                // A null accessor result is dropped, so a row gets at most one
                                // datum per slot entry. For example, three slots where one returns
                                // null give two datums, and a row whose list ends up empty is
                                // still added.
                                if( value != null )
                                {
                                    datum.value = ObjectConverter.toDouble( value );//TODO: don't allow accessors to return strings? 
                                    datum.label = dataSlotEntry.dataSlot().descriptor().id();
                                    datum._originalData = o;
                                    
                                    result.add( datum );
                                }
                            }
                            return null;
                        }
                    } );

                    // Without a comparator, the datums stay in slot entry order.
                    if( sortFunction != null )
                    {
                        result.sort( sortFunction );
                    }
                    bulletInfo.add( result );
                }

             
            }   
        }
        return bulletInfo;
    }
}
