/*
 * Base for color palettes that map a scene node's data to a color value; it reads id, label,
 * description and icon from a JSON definition and leaves colors and scale to subclasses. Callers
 * give it data through setData, which either takes a ready domain or derives an ordinal domain
 * from a data set slot. In the derived case it also groups the rows under each domain key and
 * builds a label accessor for those groups. Both paths end in setDomain, which records a validity
 * code and then calls the subclass hook domain or invalidateDomain.
 */
package com.ibm.vida.rave.library.palette;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.OrdinalCoordinateScaleDatum;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;

import java.util.List;

public abstract class Palette implements ValueFunction<SceneNode, Object> {

	private final String _id;
	private final String _label;
	private final String _description;
	private final String _icon;
	@InlineStringConstant private final static String DATATYPE_NUMERIC = "numeric";
	@InlineStringConstant private final static String DATATYPE_STRING = "string";

	protected String nullColor;
	protected SingleValueFunction<Object,Object> dataAccessor;
	protected String type;
	/**
	 * Holds one of the VALID_DOMAIN or INVALID_DOMAIN_* codes set by the latest setDomain call.
	 */
	private int _domainValidity;
	private List<Object> _originalDomain;
	private ValueFunction<Object, String> _originalDomainLabelAccessor;
	
	protected static int VALID_DOMAIN = 0;
	protected static int INVALID_DOMAIN_DATATYPE = 1;
	protected static int INVALID_DOMAIN_EMPTY = 2;
	protected static int INVALID_DOMAIN_NULL = 3;
	
	public Palette(JSONObject jsonPalette)
	{
		this._id = ObjectConverter.asString(jsonPalette.get("id"));
		this._label =  ObjectConverter.asString(jsonPalette.get("label"));
		this._description =  ObjectConverter.asString(jsonPalette.get("description"));
		this._icon =  ObjectConverter.asString(jsonPalette.get("icon"));
		nullColor = null;
		_domainValidity = VALID_DOMAIN;
		// The default accessor is the identity, returning each value unchanged until setAccessor
		// replaces it.
		dataAccessor = new  SingleValueFunction<Object,Object>(){

			@Override
			public Object getValue(Object value) {
				return value;
			}
			
		};
	}
	
	public final String getId(){
		return this._id;
	}

	public final String getLabel()
	{
		return this._label;
	}
	
	public final String getDescription()
	{
		return this._description;
	}
	
	public final String getIcon()
	{
		return this._icon;
	}
	
	public final String getType()
	{
		return this.type;
	}
	
	public int getDomainValidity(){
		return _domainValidity;
	}
	
	public final void setAccessor(SingleValueFunction<Object,Object> singleValueFunction)
	{
		this.dataAccessor = singleValueFunction;
	}

	/**
	 * No original domain or label accessor is passed on, so a valid domain here stores null for
	 * both.
	 */
	public void setData(List<Object> domain, DataSet dataSet, String slot){
		DataSlot dataSlot = dataSet.slot(slot);
		DataSlotEntry colorAccessor = dataSlot != null ? dataSlot.entry() : null;
		setDomain(domain, colorAccessor, null, null);
	}
	
	public void setData(DataSet dataSet, String slot)
	{
		DataSlot dataSlot = dataSet.slot(slot);
		DataSlotEntry colorAccessor = dataSlot != null ? dataSlot.entry() : null;
		List<Object> data = (List<Object>) dataSet.data();
		
		ArrayEx<OrdinalCoordinateScaleDatum> originalDomain = null;
		ValueFunction<Object, String> originalDomainLabelAccessor = null;
		
		List<Object> domain = null;
		if(colorAccessor != null) {
			// The entry's type is compared with "numeric", and true is passed to ordinalDomain
			// only in that case.
			if(DATATYPE_NUMERIC.equals(colorAccessor.type())){
				domain = ScaleManager.ordinalDomain(data, colorAccessor, true);
			}else{
				domain = ScaleManager.ordinalDomain(data, colorAccessor, false);
			}
			if(domain != null){
				// Maps each domain key to a datum that collects the rows carrying that key.
				ES6Map<Object, OrdinalCoordinateScaleDatum> originalDomainMap = ES6Map.create();
				for(Object key : domain){
					originalDomainMap.set(key, new OrdinalCoordinateScaleDatum(key));
				}
				for(Object o : data){
					Object key = colorAccessor.getValue(o);
					OrdinalCoordinateScaleDatum datum = originalDomainMap.get(key);
					// Rows whose key is not in the domain are skipped.
					if(datum != null){
						datum.push(o);
					}
				}
				// Built from the domain list rather than the map, so the groups keep the domain's
				// order.
				originalDomain = new ArrayEx<OrdinalCoordinateScaleDatum>();
				for(Object d : domain){
					originalDomain.add(originalDomainMap.get(d));
				}
				// Labels each group by its key converted to a string, ignoring context and
				// indexes.
				originalDomainLabelAccessor = new ValueFunction<Object, String>(){
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public String getValue(Object context, Object data, int index, int groupIndex) {
						Object key = ((OrdinalCoordinateScaleDatum)data).key();
						return ObjectConverter.toString(key);
					}
				};
			}
		}
		
		setDomain(domain, colorAccessor, originalDomain, originalDomainLabelAccessor);
		
	}
	
	/**
	 * Checks run in order null, empty, then data type, so an empty domain reports
	 * INVALID_DOMAIN_EMPTY even if the type is also unsupported.
	 */
	private void setDomain(List<Object> domain, DataSlotEntry colorAccessor, List<? extends Object> originalDomain, ValueFunction<Object, String> originalDomainLabelAccessor){
		
		if(domain == null)
		{
			_domainValidity = INVALID_DOMAIN_NULL;
			invalidateDomain();
		}
		else if(domain.size() <= 0)
		{
			_domainValidity = INVALID_DOMAIN_EMPTY;
			invalidateDomain();
		}
		else if(!canHandleDataType(colorAccessor != null ? colorAccessor.type() : null)){
			_domainValidity = INVALID_DOMAIN_DATATYPE;
			invalidateDomain();
		}else {
			// The invalid branches above leave any earlier original domain and label accessor in
			// place.
			_domainValidity = VALID_DOMAIN;
			domain(domain);
			_originalDomain = (List<Object>)originalDomain;
			_originalDomainLabelAccessor = originalDomainLabelAccessor;
		}
	}

	public final void setNullColor(String c) {
		nullColor = c;
	}
	
	@SwiftMethodOverload(overloads = "String")
	public abstract void addColor(Object color);
	
	public abstract void addAllColors(JSONArray colors);
	
	@SwiftMethodOverload(overloads = "String")
	public abstract void removeColor(Object color);
	
	protected abstract void domain(List<Object> domain);
	
	protected abstract void invalidateDomain();

	public abstract AbstractScale<Object, Object> getScale();
	
	protected abstract boolean canHandleDataType(String dataType);
	
	@Override
	public abstract Object getValue(SceneNode context, Object data, int index, int groupIndex);
	
	public List<Object> originalDomain(){
		return _originalDomain;
	}

	/**
	 * Replaces the label accessor built by setData until the next valid setDomain call.
	 */
	public void originalDomainLabelAccessor(ValueFunction<Object, String> format){
		_originalDomainLabelAccessor = format;
	}
	
	public ValueFunction<Object, String> originalDomainLabelAccessor(){
		return _originalDomainLabelAccessor;
	}
}
