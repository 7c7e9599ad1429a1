/*
 * Static helpers that read a bubble data point's slots by name ("categories", "x", "y", "color"
 * and "size") and its decoration flags, returning null for any slot the point lacks. For x, y and
 * color, a matching categorical check decides whether the datum is read as a tuple key or as a
 * plain value, so the same datum is fetched twice: once by the getter and once by the check.
 * getLabel joins the category caption with the categorical color caption, using the dataset to see
 * whether categories are mapped. No state is kept; each method works only from its arguments.
 */
package com.ibm.vida.vizbundles.rave2bubble.renderer;

import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSFormatKind;

public class Rave2BubbleDataPoint {

	public static String getCategory(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("categories");
		if (datum == null) {
			return null;
		}
		
		return datum.getCaption(RSFormatKind.Label);
	}
	
	public static Object getX(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("x");
		if (datum == null) {
			return null;
		}
		
		// A Cat datum is cast to IRSTuple and yields its key. Any other type is cast to IRSValue,
		// and the cast throws ClassCastException if the datum is not one.
		return isXCategorical(_point) ? ((IRSTuple) datum).getKey(): ((IRSValue) datum).getValue();
	}
	
	public static Object getY(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("y");
		if (datum == null) {
			return null;
		}
		
		return isYCategorical(_point) ? ((IRSTuple) datum).getKey(): ((IRSValue) datum).getValue();
	}
	
	public static Object getColor(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("color");
		if (datum == null) {
			return null;
		}
		
		return isColorCategorical(_point) ? ((IRSTuple) datum).getKey(): ((IRSValue) datum).getValue();
	}
	
	public static String getColorCaption(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("color");
		if (datum == null) {
			return null;
		}
		
		// A non-categorical color has no caption here, so a numeric color never adds to the
		// element label.
		if (!isColorCategorical(_point)) {
			return null;
		}
		
		return ((IRSTuple) datum).getCaption(RSFormatKind.Label);
	}
	
	public static Number getSize(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("size");
		if (datum == null) {
			return null;
		}
		
		// Size is never checked for Cat type: the datum is cast straight to IRSValue, and its
		// value is cast to Number.
		return (Number) ((IRSValue) datum).getValue();
	}
	
	public static String getLabel(final IRSDataPoint _point,
			final IRSDataContext _context) {
		final IRSDataSet dataset = _point.getDataSet(_context);
		
		return _generateElementLabel(dataset, getCategory(_point), getColorCaption(_point));
	}
	
	public static boolean isFiltered(final IRSDataPoint _point) {
		// Passing false as the default makes a point without this decoration count as not
		// filtered; the cast unboxes the returned object.
		return (boolean) _point.getDecoration(Decoration.filtered.toString(), false);
	}
	
	public static boolean isSelected(final IRSDataPoint _point) {
		return (boolean) _point.getDecoration(Decoration.selected.toString(), false);
	}
	
	public static boolean isHighlighted(final IRSDataPoint _point) {
		return (boolean) _point.getDecoration(Decoration.highlighted.toString(), false);
	}
	
	/**
	 * Example: category "East" and color "Red" with categories mapped give "East|Red". With
	 * categories unmapped or a null dataset, the result is "Red". With no color caption it is
	 * "East", or null if the point has no category either.
	 */
	protected static String _generateElementLabel(final IRSDataSet _dataset,
			final String _categoryCaption, final String _colorCaption) {
		if (_colorCaption != null) {
			if (_dataset!= null && _dataset.getSlot("categories").isMapped()) {
				return _categoryCaption + ELEMENT_CAPTION_DELIMITER + _colorCaption;
			}
			
			return _colorCaption;
		}
		
		return _categoryCaption;
	}
	
	protected static boolean isXCategorical(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("x");
		
		return datum!= null && datum.getType() == RSDataItemType.Cat;
	}
	
	protected static boolean isYCategorical(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("y");
		
		return datum!= null && datum.getType() == RSDataItemType.Cat;
	}
	
	protected static boolean isColorCategorical(final IRSDataPoint _point) {
		final IRSDatum datum = _point.get("color");
		
		return datum!= null && datum.getType() == RSDataItemType.Cat;
	}
	
	/**
	 * Mapping is read from the dataset, so every point of the same dataset gets the same answer.
	 */
	protected static boolean isSizeMapped(final IRSDataPoint _point, final IRSDataSet _dataset) {		
		return _dataset.getSlot("size").isMapped();
	}
	
	protected static boolean isColorMapped(final IRSDataPoint _point, final IRSDataSet _dataset) {		
		return _dataset.getSlot("color").isMapped();
	}
	
	protected static boolean isDataAnnotated(final IRSDataPoint _point, final IRSDataSet _dataset) {		
		// The dataset's hasAnnotations flag (default false) is checked first, and && skips the
		// per-point keydriver scan when that flag is off.
		return (boolean) _dataset.getDecoration(Decoration.hasAnnotations.toString(), false)
				&& _dataset.hasDecorationOnDataPoints(Decoration.keydriver.toString());
	}
	
	/**
	 * Same short-circuit shape as the annotation check: hasSelection is checked first, then a scan
	 * of the points for the selected decoration.
	 */
	protected static boolean isDataSelected(final IRSDataPoint _point, final IRSDataSet _dataset) {		
		return (boolean) _dataset.getDecoration(Decoration.hasSelection.toString(), false)
				&& _dataset.hasDecorationOnDataPoints(Decoration.selected.toString());
	}
	
	
	/**
	 * Separator placed between the category and color captions in a combined element label.
	 */
	protected static final String ELEMENT_CAPTION_DELIMITER = "|";
}
