/*
 * Builds the heat map's working data from the first data set of the rendering data. It resolves
 * the five named slots and creates one HeatDataPointInfo per data point. It then groups those
 * points into one CrossDataEntry per row/column cell. While grouping, it fills a per-cell count
 * map and tracks the largest cell count, then sorts each cell's points. Callers read crossData,
 * the tuple maps, getCellCounts and getMaxCellCount once construction ends.
 */
package com.ibm.vida.vizbundles.rave2heat.renderer;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.arrays.Entry;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Heat Map specific data calculated from data points and slots
 *
 */
class HeatMapData {

	HeatMapData(final IRenderingServiceData _rsData) {
		this.rsData = _rsData;
		this.dataSet = this.rsData.getDataSetAt(0);
		this.rowSlot = this.dataSet.getSlot(HeatMapData.CATEGORIES_SLOT);
		this.columnSlot = this.dataSet.getSlot(HeatMapData.SERIES_SLOT);
		this.pointsSlot = this.dataSet.getSlot(HeatMapData.POINTS_SLOT);
		this.colorSlot = this.dataSet.getSlot(HeatMapData.COLOR_SLOT);
		this.sizeSlot = this.dataSet.getSlot(HeatMapData.SIZE_SLOT);

		// If we have a points slot and its length is 1, consider it not to have
		// points.
		this.usePoints = this.pointsSlot.isMapped() && this.pointsSlot.getDataItem().asCat().getTuples().size() > 1;

		this.useSize = this.sizeSlot.isMapped();

		final List<HeatDataPointInfo> dataPointInfos = new ArrayList<>();

		// Both counters must exist before buildCrossData below, because it writes into the map and
		// raises _maxCellCount as cells are built.
		this._maxCellCount = 0;

		// number of data points per cell, keyed by column + "|" + row
		this._cellCounts = new HashMap<>();
		this._cellCounts.clear();

		// Maps keyed by tuple key, giving each row (categories) and column (series) tuple with its
		// label caption.
		this.categoriesMap = TupleCache.createMap(this.rowSlot.getDataItem().asCat().getTuples());
		this.seriesMap = TupleCache.createMap(this.columnSlot.getDataItem().asCat().getTuples());

		final List<IRSDataPoint> dataPoints = this.dataSet.getDataPoints();

		for (final IRSDataPoint dataPoint : dataPoints) {
			// The point label is the first points-slot value's Label caption, or null when
			// unmapped. Size is read only when the size slot is mapped; color is always read.
			final HeatDataPointInfo info = new HeatDataPointInfo(
					this.pointsSlot.isMapped() ? dataPoint.get(this.pointsSlot, 0).getCaption(RSFormatKind.Label)
							: null,
					dataPoint.get(this.columnSlot).asCat().getKey(), dataPoint.get(this.rowSlot).asCat().getKey(),
					this.useSize ? Rave2Common.getValue(dataPoint, HeatMapData.SIZE_SLOT) : null,
					Rave2Common.getValue(dataPoint, HeatMapData.COLOR_SLOT), dataPoint);

			info.key = info.data.getKey();
			dataPointInfos.add(info);
		}
		this.crossData = this.buildCrossData(dataPointInfos, this._cellCounts);
	}

	final IRenderingServiceData rsData;
	final IRSSlot rowSlot;
	final IRSSlot columnSlot;
	final IRSSlot colorSlot;
	final IRSSlot pointsSlot;
	final IRSSlot sizeSlot;
	final boolean usePoints;
	final boolean useSize;
	final IRSDataSet dataSet;
	final Map<String, TupleCache> categoriesMap;
	final Map<String, TupleCache> seriesMap;
	final List<CrossDataEntry> crossData;

	final Map<String, Integer> _cellCounts;
	private int _maxCellCount;

	static final String CATEGORIES_SLOT = "categories";
	static final String SERIES_SLOT = "series";
	static final String POINTS_SLOT = "points";

	static final String COLOR_SLOT = "color";
	static final String SIZE_SLOT = "size";

	/**
	 * Groups points whose row and column match, using the key row + "x" + column. It converts each
	 * group into a CrossDataEntry and records its size in _cellCounts under column|row. It keeps
	 * the largest group size, then sorts the group's points.
	 */
	private List<CrossDataEntry> buildCrossData(final List<HeatDataPointInfo> _infos,
			final Map<String, Integer> _cellCounts) {
		final ArrayEx<Object> infos = new ArrayEx<>();
		for (final HeatDataPointInfo info : _infos) {
			infos.add(info);
		}
		final ArrayEx<?> entries = Rave.nest().key(_d -> {
			final HeatDataPointInfo d = (HeatDataPointInfo) _d;
			return d.row + "x" + d.column;
		}).entries(infos);

		final ArrayEx<CrossDataEntry> crossData = new ArrayEx<>();
		for (final Object obj : entries) {

			final CrossDataEntry d = CrossDataEntry.createFromEntry((Entry) obj);
			PointRangeData.populateCellCountMap(d, _cellCounts);

			// Uses <= so _maxCellCount ends as the largest group size; with no data points it
			// stays 0.
			if (this._maxCellCount <= d.values.length) {
				this._maxCellCount = d.values.length;
			}
			// Sort numerically, descending by color, then descending by size
			Arrays.sort(d.values, (_left, _right) -> {
				final int comparison = -Double.compare(HeatMapData.nullToZero(_left.color),
						HeatMapData.nullToZero(_right.color));

				if (comparison == 0)
					return -Double.compare(HeatMapData.nullToZero(_left.size), HeatMapData.nullToZero(_right.size));

				return comparison;
			});
			crossData.add(d);
		}
		return crossData;
	}

	/**
	 * Lets the sort compare missing color or size values as 0 instead of failing on unboxing.
	 */
	private static double nullToZero(final Double _value) {
		if (_value == null)
			return 0;
		return _value;
	}

	Map<String, Integer> getCellCounts() {
		return this._cellCounts;
	}

	int getMaxCellCount() {
		return this._maxCellCount;
	}
}
