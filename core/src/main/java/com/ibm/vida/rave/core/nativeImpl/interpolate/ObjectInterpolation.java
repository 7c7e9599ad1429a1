/*
 * Builds interpolators between a start and an end value of the same shape. JSON objects are walked
 * key by key, JSON arrays and Lists index by index, and other objects through their public fields
 * by reflection, with leaf values handed to Interpolators.INSTANCE. Each builder creates one
 * result container up front and fills in the values that exist on only one side. The interpolator
 * it returns writes the blended values into that same container and returns it on every call, so
 * callers share one mutable result per interpolator.
 */
package com.ibm.vida.rave.core.nativeImpl.interpolate;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;
import com.ibm.vida.rave.core.interpolate.Interpolators;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectInterpolation implements InterpolatorFactory<Object> {

	/**
	 * The class keeps no instance fields, so this single instance can be shared.
	 */
	public final static ObjectInterpolation INSTANCE = new ObjectInterpolation();
	
	@Override
	public final Interpolator<Object> create(Object start, Object end) {
		// Returns null when either side is null, or when end is a JSONObject or JSONArray but
		// start is not the same kind.
		if( start == null || end == null ) {
			return null;
		}
		if( ( ( end instanceof JSONArray ) && !( start instanceof JSONArray ) ) ) {
			return null;
		}
			
		if( end instanceof JSONObject ) {
			if( start instanceof JSONObject ) {
				return interpolateJSONObject(( JSONObject )start, ( JSONObject )end);
			} else {
				return null;
			}
		}
		if( end instanceof List<?> ) {
			return (Interpolator<Object>)interpolateList((List)start, (List)end);
		}
		
		// The template comes from end's no-arg constructor. Fields that start lacks get end's
		// value copied in once by createInterpolators; the rest are written on each interpolate
		// call.
		final Object result = createObjectTemplate(end);
		final Field[] endFields = end.getClass().getFields();
		final Map<String, Interpolator<?>> interpolators = createInterpolators(start, end, result, endFields);
			
		Interpolator<Object> answer = new Interpolator<Object>() {
			@Override
			public Object interpolate(double t) {
				Set<String> keys = interpolators.keySet();
				for( String fieldName : keys ) {
					try {
						// The field is looked up by name on every call; any reflection failure
						// leaves that field holding its previous value.
						Field resultField = result.getClass().getField(fieldName);
						resultField.set(result, interpolators.get(fieldName).interpolate(t));
					} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
						//FIXME error handling
					}
				}
				return result;
			}
		};

		return answer;		
	}
	
	/**
	 * Keys present on both sides get a child interpolator; keys on one side only are copied once
	 * and stay fixed. A key whose start value is null counts as absent. Example: start {a:0,b:1}
	 * and end {a:10,c:5} keep c:5 and b:1 fixed and interpolate a.
	 */
	private final Interpolator<Object> interpolateJSONObject(JSONObject start, JSONObject end) {
		final Map<Object, Interpolator<?>> interpolators = new HashMap<>();
		final JSONObject result = new JSONObject();
		
		for( Object key : end.keySet() ) {
			Object startValue = start.get(key);
			if( startValue != null ) {
				interpolators.put(key, jsonInterpolator(startValue, end.get(key)));
			} else {
				result.put(key, end.get(key));
			}
		}
		
		for( Object key : start.keySet() ) {
			if( end.get(key) == null ) {
				result.put(key, start.get(key));
			}
		}
			
		Interpolator<Object> answer = new Interpolator<Object>() {
			@Override
			public Object interpolate(double t) {
				Set<Object> keys = interpolators.keySet();
				for( Object key : keys ) {
					result.put(key, interpolators.get(key).interpolate(t));
				}
				return result;
			}
		};

		return answer;
	}
	
	/**
	 * Example: start of size 3 and end of size 5 gives commonSize 3. Indexes 0..2 are interpolated
	 * and indexes 3 and 4 are copied from end. Because i already stands at 3, the start-tail loop
	 * adds nothing; at most one tail loop adds elements.
	 */
	private final Interpolator<Object> interpolateJSONArray(JSONArray start, JSONArray end) {
		int startSize = start.size();
		int endSize = end.size();
		final int commonSize = ( startSize < endSize ) ? startSize : endSize;
		final Interpolator<?>[] interpolators = new Interpolator<?>[commonSize];
		final JSONArray result = new JSONArray();
		int i;
		for( i = 0; i < commonSize; i++ ) {
			interpolators[i] = jsonInterpolator(start.get(i), end.get(i));
			// The null placeholder keeps the indexes aligned, so set(i) in interpolate has a slot
			// to replace.
			result.add(null);
		};
		for( ; i < startSize; i++ ) {
			result.add(start.get(i));
		}
		for( ; i < endSize; i++ ) {
			result.add(end.get(i));
		}
		
		Interpolator<Object> answer = new Interpolator<Object>() {
			public Object interpolate(double t) {
				for( int i = 0; i < commonSize; i++ ) {
					result.set(i, interpolators[i].interpolate(t));
				}
				return result;
			}
		};
		return answer;
	}

	/**
	 * Dispatches on end's type and casts start to match, so a start of a different kind throws
	 * ClassCastException.
	 */
	private final Interpolator<?> jsonInterpolator(Object start, Object end) {
		if( end instanceof JSONObject ) {
			return interpolateJSONObject((JSONObject)start, (JSONObject)end);
		} else if( end instanceof JSONArray ) {
			return interpolateJSONArray((JSONArray)start, (JSONArray)end);
		} else {
			return Interpolators.INSTANCE.getInterpolator(start, end);
		}
	}
	

	/**
	 * Same layout as the JSON array case, but the result takes end's class (falling back to
	 * ArrayList), and elements go straight to Interpolators without recursing into JSON.
	 */
	private final Interpolator<Object> interpolateList(List<Object> start, List<Object> end) {
		int startSize = start.size();
		int endSize = end.size();
		final int commonSize = ( startSize < endSize ) ? startSize : endSize;
		final int maxSize = ( startSize > endSize ) ? startSize : endSize;
		final Interpolator<?>[] interpolators = new Interpolator<?>[commonSize];
		final List<Object> result = (List<Object>)createObjectTemplate(end);
		int i;
		for( i = 0; i < commonSize; i++ ) {
			interpolators[i] = Interpolators.INSTANCE.getInterpolator(start.get(i), end.get(i));
			result.add(null);
		};
		for( ; i < startSize; i++ ) {
			result.add(start.get(i));
		}
		for( ; i < endSize; i++ ) {
			result.add(end.get(i));
		}
		
		Interpolator<Object> answer = new Interpolator<Object>() {
			@Override
			public Object interpolate(double t) {
				for( int i = 0; i < commonSize; i++ ) {
					result.set(i, interpolators[i].interpolate(t));
				}
				return result;
			}
		};
		return answer;
	}
	

	/**
	 * A field present on both sides is registered only if Interpolators returns a non-null
	 * interpolator; otherwise it is neither interpolated nor copied and keeps the template's
	 * constructed value.
	 */
	private static Map<String, Interpolator<?>> createInterpolators(Object start, Object end, Object template,
			Field[] endFields) {
		Map<String, Interpolator<?>> interpolators = new HashMap<String, Interpolator<?>>();		
		for( int index = 0; index < endFields.length; index++ ) {
			Field endField = endFields[index];
			String fieldName = endField.getName();
			Field startField = null;
			
			try {
				startField = start.getClass().getField(fieldName);
			} catch (SecurityException e) {
				//should not encounter this at this point. Should encounter only when 
				//securityManager is in place.
			} catch (NoSuchFieldException e) {
				//doesn't matter. Do the test ourselves for null
			}
			
			Object startValue = null;
			Object endValue = null;
			
			try {
				endValue = endField.get(end);
				
				if( startField != null ) {
					startValue = startField.get(start);
					Interpolator<?> interpolator = Interpolators.INSTANCE.getInterpolator(startValue, endValue);
					if( interpolator != null ) {
						interpolators.put(fieldName, interpolator);
					}
				} else {
					//set template's value to be whatever end's value is.
					endField.set(template, endValue);
				}
				
			} catch (IllegalArgumentException | IllegalAccessException e) {
			}			
		}
		return interpolators;
	}
	
	/**
	 * Needs an accessible no-arg constructor; if instantiation fails, Lists fall back to ArrayList
	 * and other types yield null.
	 */
	private static Object createObjectTemplate(Object object) {
		Object template = null;
		
		if( object != null ) {
			Class<? extends Object> clazz = object.getClass();
			try {
				template = clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				if( object instanceof List<?> ) {
					template = new ArrayList<Object>();
				}
			}
		}
		return template;
	}
	

}
