/*
 * Wraps a chart DataModel so callers can define slots, load and clear data sets, and read
 * selection state by data set and slot id. create builds the wrapper; setDataModel swaps the
 * wrapped model, after which each call works on the new one, while Rave2BundleDataSlot wrappers
 * made earlier still hold the old entries. Selection is read from each data point's "selected"
 * decoration.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;

import java.util.ArrayList;
import java.util.List;

public class Rave2BundleDataModel {
    protected DataModel _rave2DataModel;


    public static Rave2BundleDataModel create(DataModel _raveDataModel) {
        return new Rave2BundleDataModel(_raveDataModel);
    }


    private Rave2BundleDataModel(DataModel _raveDataModel) {
        _rave2DataModel = _raveDataModel;
    }


    public Rave2BundleDataSlot setDataSlot(String _dataSetId,
                                            String _dataSlotId,
                                            String _type,
                                            SingleValueFunction<Object, Object> _accessor) {
        // push adds a fresh entry to the slot, and its type and accessor are set before it is
        // wrapped.
        DataSlotEntry rave2DataSlot = _rave2DataModel.dataset(_dataSetId).slot(_dataSlotId).push();
        rave2DataSlot.type(_type);
        rave2DataSlot.accessor(_accessor);

        return Rave2BundleDataSlot.create(rave2DataSlot);
    }


    public Rave2BundleDataSlot getDataSlot(String _dataSetId, String _dataSlotId) {
        // entry() returns the slot's current entry; a null entry yields null instead of a wrapper.
        DataSlotEntry dataSlotEntry = _rave2DataModel.dataset(_dataSetId).slot(_dataSlotId).entry();
        if (dataSlotEntry == null) {
            return null;
        }

        return Rave2BundleDataSlot.create(dataSlotEntry);
    }


    public void clearDataSet(String _dataSetId) {
        DataSet dataSet = _rave2DataModel.dataset(_dataSetId);
        // Clears the set itself, then each of its slots.
        dataSet.clear();
        dataSet.slots().forEach((DataSlot _slot) -> _slot.clear());
    }


    public void clearDataSlot(String _dataSetId, String _dataSlotId) {
        _rave2DataModel.dataset(_dataSetId).slot(_dataSlotId).clear();
    }


    public void setData(String _dataSetId, Object _data) {
        DataSet dataSet = _rave2DataModel.dataset(_dataSetId);
        if (dataSet != null) {
            dataSet.data(_data);
        }
    }


    /**
     * True when any data set has non-null data; no data sets gives false.
     */
    public boolean hasData() {
        ArrayEx<DataSet> arr = _rave2DataModel.datasets();
        int len = arr.size();

        for (int i = 0; i < len; ++i) {
            if (arr.get(i).data() != null) {
                return true;
            }
        }

        return false;
    }


    public boolean hasSelection() {
        // The wrapped model's descriptor id picks the rule applied to every data set.
        String dataModelType = _rave2DataModel.getDescriptor().id();
        return _rave2DataModel.datasets().stream().anyMatch((DataSet _dataSet) -> {
            Object data = _dataSet.data();

            switch (dataModelType) {
                // Tabular data is cast to a list of points; a set counts once any point's
                // "selected" decoration, defaulting to false, is true.
                case "tabular":{
                        if (data == null) {
                           return false;
                        }

                        @SuppressWarnings("unchecked")
                        List<IRSDataPoint> rsData = (List<IRSDataPoint>)data;
                        return rsData.stream().anyMatch((IRSDataPoint _data) -> {
                            return (Boolean)_data.getDecoration("selected", false);
                        });
                    }

                // Any hierarchical data set counts, whatever its data, so getSelection then scans
                // each set.
                case "hierarchical":{
                        return true;
                    }

                default:{
                        return false;
                    }
            }
        });
    }


    public List<IRSDataPoint> getSelection() {
        List<IRSDataPoint> selection = new ArrayList<IRSDataPoint>();

        // Returns a new empty list when hasSelection is false; otherwise points come out in data
        // set order, then in data order.
        if (!hasSelection()) {
            return selection;
        }

        for (DataSet dataSet: _rave2DataModel.datasets()) {
            @SuppressWarnings("unchecked")
            List<IRSDataPoint> data = (List<IRSDataPoint>)dataSet.data();
            if (data == null) {
                continue;
            }

            for (IRSDataPoint dataItem: data) {
                if (Rave2Common.getDecorationBool(dataItem, "selected")) {
                    selection.add(dataItem);
                }
            }
        }

        return selection;
    }


    public void setDataModel(DataModel _dataModel) {
        _rave2DataModel = _dataModel;
    }
}
