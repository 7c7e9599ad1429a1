/*
 * Stand-in (stubs/) for the rendering-service host: the IRenderingServiceData the host gives a
 * renderer, built from a CSV file whose header names the renderer's data slots: one data set, its
 * slots, their data items (one per column), tuples, values and data points.
 */
package com.ibm.vipr.renderingservice.host;

import com.ibm.vida.rave.core.nativeImpl.dsv.Csv;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.data.IRSCatDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSFormatter;
import com.ibm.vipr.renderingservice.data.IRSItem;
import com.ibm.vipr.renderingservice.data.IRSItemClassSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.data.RSValueType;
import com.ibm.vipr.renderingservice.util.AggregationCapability;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.NegativeHandlingCapability;
import com.ibm.vipr.renderingservice.util.RSContDomain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class CsvData implements IRenderingServiceData, IRSDataContext {

	private final List<DataSet> dataSets = new ArrayList<>();

	/**
	 * Reads the CSV file: the first line names a described slot per column ("slot" or "slot:Caption"),
	 * each further line is a data point of each data set, with the columns of the data set's slots.
	 */
	public CsvData(final RendererDescription _description, final Path _csv, final Locale _locale) throws IOException {
		// the fields trimmed, blank lines skipped
		final List<List<String>> rows = Csv.INSTANCE.parseRows(Files.readString(_csv, StandardCharsets.UTF_8),
			(fields, index) -> fields.size() == 1 && fields.get(0).isBlank() ? null
				: fields.stream().map(String::trim).collect(Collectors.toList()));
		if (rows.isEmpty())
			throw new IOException("Empty CSV file " + _csv);
		final List<String> header = rows.get(0);
		for (final String column : header) {
			final String slot = column.split(":", 2)[0].trim();
			if (_description.dataSets.stream().noneMatch(d -> d.slot(slot) != null))
				throw new IllegalArgumentException("Column " + column + " names no slot of the renderer");
		}
		for (final RendererDescription.DataSet dataSet : _description.dataSets)
			dataSets.add(new DataSet(dataSet, header, rows.subList(1, rows.size()), _locale));
	}

	@Override
	public IRSDataSet getDataSet(final String _id) {
		return dataSets.stream().filter(d -> d.id.equals(_id)).findFirst().orElse(null);
	}

	@Override
	public IRSDataSet getDataSetAt(final int _index) {
		return _index >= 0 && _index < dataSets.size() ? dataSets.get(_index) : null;
	}

	/**
	 * Puts a decoration on data nodes of every data set: _target "dataSet" names the data set, a number
	 * the data point of that row (0 the first), else a slot (the decoration goes on its data items).
	 * @throws IllegalArgumentException if no data set has that node
	 */
	void decorate(final String _target, final String _name, final Object _decoration) {
		final List<Node> nodes = new ArrayList<>();
		for (final DataSet dataSet : dataSets) {
			if (_target.equals("dataSet"))
				nodes.add(dataSet);
			else if (_target.matches("\\d+") && Integer.parseInt(_target) < dataSet.points.size())
				nodes.add((Node) dataSet.points.get(Integer.parseInt(_target)));
			else if (dataSet.slots.containsKey(_target))
				dataSet.slots.get(_target).dataItems.forEach(item -> nodes.add((Node) item));
		}
		if (nodes.isEmpty())
			throw new IllegalArgumentException("No data set, row or mapped slot " + _target + " to decorate");
		nodes.forEach(node -> node.decorations.put(_name, _decoration));
	}

	/** A data node: every node can carry decorations. */
	abstract static class Node implements IRSDataNode {
		final Map<String, Object> decorations = new HashMap<>();

		@Override
		public Object getDecoration(final String _name, final Object _default) {
			return decorations.getOrDefault(_name, _default);
		}
	}

	static final class DataSet extends Node implements IRSDataSet {
		final String id;
		final Map<String, Slot> slots = new LinkedHashMap<>();
		final List<IRSDataPoint> points = new ArrayList<>();

		/** The data set of the description, from the columns of its slots. */
		DataSet(final RendererDescription.DataSet _description, final List<String> _header, final List<List<String>> _rows,
				final Locale _locale) {
			id = _description.id;
			for (final RendererDescription.Slot slot : _description.slots)
				slots.put(slot.name, new Slot(slot.name));
			final Map<Integer, DataItem> columns = new LinkedHashMap<>();
			for (int c = 0; c < _header.size(); c++) {
				final String[] nameCaption = _header.get(c).split(":", 2);
				final RendererDescription.Slot slotDescription = _description.slot(nameCaption[0].trim());
				if (slotDescription == null)
					continue;
				final Slot slot = slots.get(slotDescription.name);
				final String caption = nameCaption.length > 1 ? nameCaption[1].trim() : slot.name;
				final DataItem column = isContinuous(slotDescription.type, _rows, c)
					? new ContDataItem(this, slot, caption, _locale) : new CatDataItem(slot, caption);
				slot.dataItems.add(column);
				columns.put(c, column);
			}
			for (final List<String> row : _rows) {
				final DataPoint point = new DataPoint(String.valueOf(points.size()), this);
				columns.forEach((c, column) -> point.datums.computeIfAbsent(column.slot, s -> new ArrayList<>())
					.add(column.datum(c < row.size() ? row.get(c) : "")));
				points.add(point);
			}
		}

		private static boolean isContinuous(final String _type, final List<List<String>> _rows, final int _column) {
			if (!"any".equals(_type))
				return "continuous".equals(_type);
			for (final List<String> row : _rows) {
				if (_column < row.size() && !row.get(_column).isEmpty() && parseNumber(row.get(_column)) == null)
					return false;
			}
			return true;
		}

		@Override
		public IRSSlot getSlot(final String _name) {
			return slots.get(_name);
		}

		@Override
		public List<IRSDataPoint> getDataPoints() {
			return points;
		}

		@Override
		public boolean hasDecorationOnDataPoints(final String _name) {
			return points.stream().anyMatch(p -> ((DataPoint) p).decorations.containsKey(_name));
		}

		@Override
		public String toString() {
			return id;
		}
	}

	static Double parseNumber(final String _text) {
		try {
			return Double.valueOf(_text.trim());
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	static final class Slot extends Node implements IRSSlot {
		final String name;
		final List<IRSDataItem> dataItems = new ArrayList<>();

		Slot(final String _name) {
			name = _name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isMapped() {
			return !dataItems.isEmpty();
		}

		@Override
		public List<IRSDataItem> getDataItems() {
			return dataItems;
		}

		@Override
		public int getDataItemCount() {
			return dataItems.size();
		}

		@Override
		public IRSDataItem getDataItem() {
			return getDataItem(0);
		}

		@Override
		public IRSDataItem getDataItem(final int _index) {
			return _index >= 0 && _index < dataItems.size() ? dataItems.get(_index) : null;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A column of the CSV file. */
	abstract static class DataItem extends Node implements IRSDataItem {
		final Slot slot;
		final String caption;

		DataItem(final Slot _slot, final String _caption) {
			slot = _slot;
			caption = _caption;
		}

		/** @return the datum of a cell of the column */
		abstract IRSDatum datum(String _cell);

		@Override
		public String getCaption(final RSFormatKind _kind) {
			return caption;
		}

		@Override
		public String getSubCaption(final RSFormatKind _kind) {
			return null;
		}

		@Override
		public String combineCaptions(final RSFormatKind _kind) {
			return caption;
		}

		@Override
		public IRSCatDataItem asCat() {
			return this instanceof IRSCatDataItem ? (IRSCatDataItem) this : null;
		}

		@Override
		public IRSContDataItem asCont() {
			return this instanceof IRSContDataItem ? (IRSContDataItem) this : null;
		}

		@Override
		public String toString() {
			return caption;
		}
	}

	/**
	 * A categorical column: one tuple per distinct cell text, in order of appearance. A column whose caption
	 * names levels apart with LEVELS ("Continent>Country") is nested: its item class set has an item class per
	 * level, and each tuple an item per level of its cell ("Asia>China"); else a tuple is its only item.
	 */
	static final class CatDataItem extends DataItem implements IRSCatDataItem, IRSItemClassSet {
		static final String LEVELS = ">";
		private final Map<String, Tuple> tuples = new LinkedHashMap<>();
		private final int levels;

		CatDataItem(final Slot _slot, final String _caption) {
			super(_slot, _caption);
			levels = _caption.split(LEVELS, -1).length;
		}

		@Override
		IRSDatum datum(final String _cell) {
			return tuples.computeIfAbsent(_cell, text -> new Tuple(text, tuples.size(), levels > 1));
		}

		@Override
		public RSDataItemType getType() {
			return RSDataItemType.Cat;
		}

		@Override
		public List<IRSTuple> getTuples() {
			return new ArrayList<>(tuples.values());
		}

		@Override
		public IRSTuple getTuple(final int _index) {
			return _index >= 0 && _index < tuples.size() ? getTuples().get(_index) : null;
		}

		@Override
		public int getTupleCount() {
			return tuples.size();
		}

		/** The item class set of the column is the column itself. */
		@Override
		public IRSItemClassSet getItemClassSet(final int _index) {
			return _index == 0 ? this : null;
		}

		@Override
		public int getItemClassCount() {
			return levels;
		}
	}

	/** A datum of a data point: a tuple or a value. */
	abstract static class Datum extends Node implements IRSDatum {
		@Override
		public RSDataItemType getType() {
			return this instanceof IRSTuple ? RSDataItemType.Cat : RSDataItemType.Cont;
		}

		@Override
		public IRSTuple asCat() {
			return this instanceof IRSTuple ? (IRSTuple) this : null;
		}

		@Override
		public IRSValue asCont() {
			return this instanceof IRSValue ? (IRSValue) this : null;
		}
	}

	/**
	 * A tuple of the cell text, its key and unique name; it is its only item, or (nested) has an item per level,
	 * the level's text its caption and the levels down to it its unique name.
	 */
	static final class Tuple extends Datum implements IRSTuple, IRSItem {
		private final String text;
		private final int index;
		private final List<IRSItem> items = new ArrayList<>();

		Tuple(final String _text, final int _index, final boolean _nested) {
			text = _text;
			index = _index;
			final String[] levels = _nested ? _text.split("\\s*" + CatDataItem.LEVELS + "\\s*") : new String[0];
			for (int level = 0; level < levels.length; level++)
				items.add(new Item(String.join(CatDataItem.LEVELS, Arrays.copyOf(levels, level + 1)), levels[level]));
			if (items.isEmpty())
				items.add(this);
		}

		@Override
		public String getCaption(final RSFormatKind _kind) {
			return text;
		}

		@Override
		public String getKey() {
			return text;
		}

		@Override
		public String getUniqueName() {
			return text;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public IRSItem getItem(final int _index) {
			return _index >= 0 && _index < items.size() ? items.get(_index) : null;
		}

		@Override
		public List<IRSItem> getItems() {
			return items;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/** An item of a level of a nested tuple. */
	static final class Item extends Node implements IRSItem {
		private final String uniqueName;
		private final String caption;

		Item(final String _uniqueName, final String _caption) {
			uniqueName = _uniqueName;
			caption = _caption;
		}

		@Override
		public String getUniqueName() {
			return uniqueName;
		}

		@Override
		public String getCaption(final RSFormatKind _kind) {
			return caption;
		}
	}

	/** A continuous column: numbers, an empty or non-numeric cell is a missing value. */
	static final class ContDataItem extends DataItem implements IRSContDataItem {
		private final DataSet dataSet;
		private final IRSFormatter formatter;

		ContDataItem(final DataSet _dataSet, final Slot _slot, final String _caption, final Locale _locale) {
			super(_slot, _caption);
			dataSet = _dataSet;
			final NumberFormat format = NumberFormat.getNumberInstance(_locale);
			format.setMaximumFractionDigits(2);
			formatter = value -> value instanceof Number ? format.format(value) : value == null ? "" : value.toString();
		}

		@Override
		IRSDatum datum(final String _cell) {
			return new Value(parseNumber(_cell), formatter);
		}

		@Override
		public RSDataItemType getType() {
			return RSDataItemType.Cont;
		}

		@Override
		public IRSFormatter getFormatter(final RSFormatKind _kind) {
			return formatter;
		}

		@Override
		public IRSContDomain getDomain() {
			return getDomain(null);
		}

		/**
		 * An aggregation of this column's slot sums the values of the data points that share their tuples
		 * in all categorical slots but the capability's group slot (whose tuples are summed together);
		 * "Separate" sums the positive and the negative values apart. "Accumulate" is the running total.
		 */
		@Override
		public IRSContDomain getDomain(final IRSCapability _aggregation) {
			final Capability capability = _aggregation instanceof Capability
				&& ((Capability) _aggregation).getKind() == Capability.Kind.Aggregate
				&& slot.name.equals(((Capability) _aggregation).getSlot()) ? (Capability) _aggregation : null;
			final List<Double> values = new ArrayList<>();
			final Map<String, double[]> sums = new LinkedHashMap<>();
			double total = 0;
			for (final IRSDataPoint point : dataSet.points) {
				final Double value = valueOf(point);
				if (value == null)
					continue;
				if (capability == null) {
					values.add(value);
				} else if (capability.getAggregation() == AggregationCapability.Accumulate) {
					values.add(total += value);
				} else {
					final double[] sum = sums.computeIfAbsent(groupKey(point, capability.getGroupSlot()), k -> new double[2]);
					sum[capability.getNegativeHandling() == NegativeHandlingCapability.Separate && value < 0 ? 1 : 0] += value;
				}
			}
			for (final double[] sum : sums.values()) {
				values.add(sum[0]);
				if (sum[1] < 0)
					values.add(sum[1]);
			}
			if (values.isEmpty())
				return new RSContDomain(0, 0);
			return new RSContDomain(Collections.min(values), Collections.max(values));
		}

		private Double valueOf(final IRSDataPoint _point) {
			final List<IRSDatum> datums = ((DataPoint) _point).datums.get(slot);
			final Object value = ((IRSValue) datums.get(slot.dataItems.indexOf(this))).getValue();
			return (Double) value;
		}

		/** @return the keys of the point's tuples in all categorical slots but the group slot */
		private static String groupKey(final IRSDataPoint _point, final String _groupSlot) {
			final StringBuilder key = new StringBuilder();
			for (final Map.Entry<Slot, List<IRSDatum>> entry : ((DataPoint) _point).datums.entrySet()) {
				if (entry.getKey().name.equals(_groupSlot))
					continue;
				for (final IRSDatum datum : entry.getValue()) {
					if (datum instanceof IRSTuple)
						key.append(entry.getKey().name).append('=').append(((IRSTuple) datum).getKey()).append('\u0000');
				}
			}
			return key.toString();
		}
	}

	static final class Value extends Datum implements IRSValue {
		private final Double value;
		private final IRSFormatter formatter;

		Value(final Double _value, final IRSFormatter _formatter) {
			value = _value;
			formatter = _formatter;
		}

		@Override
		public String getCaption(final RSFormatKind _kind) {
			return formatter.format(value);
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public RSValueType getValueType() {
			return value == null ? RSValueType.Missing : RSValueType.Numeric;
		}

		@Override
		public String toString() {
			return getCaption(RSFormatKind.Label);
		}
	}

	static final class DataPoint extends Node implements IRSDataPoint {
		private final String key;
		private final DataSet dataSet;
		/** the datums of the point, per mapped slot one per data item */
		final Map<Slot, List<IRSDatum>> datums = new LinkedHashMap<>();

		DataPoint(final String _key, final DataSet _dataSet) {
			key = _key;
			dataSet = _dataSet;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public IRSDatum get(final String _slotName) {
			return get(dataSet.slots.get(_slotName), 0);
		}

		@Override
		public IRSDatum get(final IRSSlot _slot) {
			return get(_slot, 0);
		}

		@Override
		public IRSDatum get(final IRSSlot _slot, final int _dataItemIndex) {
			final List<IRSDatum> slotDatums = datums.get(_slot);
			return slotDatums != null && _dataItemIndex >= 0 && _dataItemIndex < slotDatums.size()
				? slotDatums.get(_dataItemIndex) : null;
		}

		@Override
		public IRSDataSet getDataSet(final IRSDataContext _context) {
			return dataSet;
		}

		/** @return e.g. "categories=A values=10" */
		@Override
		public String toString() {
			final StringBuilder text = new StringBuilder();
			datums.forEach((slot, slotDatums) -> slotDatums.forEach(d -> text.append(text.length() > 0 ? " " : "")
				.append(slot.name).append('=').append(d.getCaption(RSFormatKind.Label))));
			return text.toString();
		}
	}
}
