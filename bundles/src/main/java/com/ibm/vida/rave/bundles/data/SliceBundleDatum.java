/*
 * Adapts a laid-out pie slice to BundleDatum, reaching the source row through the slice's data.
 * _sliceData must be set, and its data must be a PieView.PieSlice, or the cast throws.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.bundles.pieBundle.PieView;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.SliceData;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class SliceBundleDatum implements BundleDatum {
	public SliceData _sliceData;

	public Object originalData() {
		return ((PieView.PieSlice)_sliceData.data)._originalData;
	}

	public List<Object> originalDataList() {
		ArrayEx<Object> list = new ArrayEx<Object>();

		list.add(((PieView.PieSlice)_sliceData.data)._originalData);

		return list;
	}
}
