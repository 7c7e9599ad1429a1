package com.ibm.vida.rave.bundles.data.waterfall;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CustomFormatter;

import java.util.List;

/**
	WaterfallDatumRepository
	------------------------
	
	Class for converting input data & options into waterfall layout ready data & process it for rendering
*/


	public class WaterfallDatumRepository
	
	{
		private CustomFormatter _customCategoryFormatter;
		private DataSlotEntry _keyDataSlot;
		private DataSlotEntry _xDataSlot;
		private DataSlotEntry _yDataSlot;
		private boolean _showTotalBar;
		/**
		 * Default 3. Mode 3 is the per-level subtotal mode in the simple build, in
		 * findNextNonZeroDatum and in positionBarsNotBridged.
		 */
		private int _subTotalMode = 3;
		private int _subTotalLevels;
		private Object _inputData;
		private Integer _bridgeLevel;
		private String _totalBarPositiveLabel;
		private String _totalBarNegativeLabel;
		
		
		/**
		 * Public, and replaced with a new list by each build that passes the input checks.
		 */
		public ArrayEx<WaterfallDatum> renderData = new ArrayEx<WaterfallDatum>();
		private WaterfallCategoricalDomain _categoricalDomain;
		private OMap<String, WaterfallDatum> _keyDatumMap;
		private List<Object> _renderDomain;
		private WaterfallDatum _totalBarDatum;
		private double _totalValue;
		
		

		public WaterfallDatumRepository() {}

		public WaterfallDatumRepository keyDataSlot(DataSlotEntry _keyDataSlot) {
			this._keyDataSlot = _keyDataSlot;
			return this;
		}
		public WaterfallDatumRepository xDataSlot(DataSlotEntry _xDataSlot) {
			this._xDataSlot = _xDataSlot;
			return this;
		}
		public WaterfallDatumRepository yDataSlot(DataSlotEntry _yDataSlot) {
			this._yDataSlot = _yDataSlot;
			return this;
		}
		public WaterfallDatumRepository categoryFormatter(CustomFormatter _customCategoryFormatter) {
			this._customCategoryFormatter = _customCategoryFormatter;
			return this;
		}
		public WaterfallDatumRepository showTotalBar(boolean _showTotalBar) {
			this._showTotalBar = _showTotalBar;
			return this;
		}
		public WaterfallDatumRepository subTotalMode(int _subTotalMode) {
			this._subTotalMode = _subTotalMode;
			return this;
		}
		public WaterfallDatumRepository subTotalLevels(int _subTotalLevels) {
			this._subTotalLevels = _subTotalLevels;
			return this;
		}
		public WaterfallDatumRepository bridgeLevel(Integer _bridgeLevel) {
			this._bridgeLevel = _bridgeLevel;
			return this;
		}
		public WaterfallDatumRepository inputData(Object _inputData) {
			this._inputData = _inputData;
			return this;
		}
		public WaterfallDatumRepository totalBarLabelPositiveLabel(String _totalBarPositiveLabel) {
			this._totalBarPositiveLabel = _totalBarPositiveLabel;
			return this;
		}
		public WaterfallDatumRepository totalBarLabelNegativeLabel(String _totalBarNegativeLabel) {
			this._totalBarNegativeLabel = _totalBarNegativeLabel;
			return this;
		}

/**
	build
	-----
	
	Processes input data & options & generates data objects containing rendering data
*/

	public WaterfallDatumRepository build() { 
		/**
			Validate if we have all the required data to calculate all the results.- bail out if we don't
		*/
			if (_inputData == null || _keyDataSlot == null || _xDataSlot == null || _yDataSlot == null) { return this; }
	
		/**
			1. Build categorical domain
			2. Collect input data into key->datum collection & create/update initial rendering domain
		*/
			
			buildCategoricalDomain();
						
			// Runs after buildCategoricalDomain because it reads _renderDomain. When that is null,
			// it builds the render domain from the row keys instead.
			collectInputData();
			
			// addToRenderData uses the current size as the render index, so resetting here
			// restarts indices at 0 on every build.
			renderData = new ArrayEx<WaterfallDatum>(); 
			
			// Flat and simple builds add each value into _totalValue, while the bridge build
			// overwrites it with each subtotal, so it must start at zero here.
			_totalValue = 0;
			
		/**
			3. Build rendering data
		*/
		
			if(isBridgeMode()) {
				buildBridgeRenderData();
				positionBarsBridged();
			}
			else {
				// With no effective subtotal levels, every key is a plain value bar.
				if (_categoricalDomain.effectiveSubtotalLevels() == 0) {
					buildFlatRenderData();
				} else {
					buildSimpleSubtotalledRenderData();
				}
				positionBarsNotBridged();
			}
			
			/**
				4. Add totalsbar data  &update total bar label
	
			*/
				if (_showTotalBar && renderData.size() > 0) {
					// Runs after positioning, so the total bar never goes through positionBars*
					// and sets its own base and height.
					addTotalBarToRenderData();
				}
			
		/**
			5. Return as fluent style
		*/
		return this;

    }

/**
	2.1. buildCategoricalDomain
	-------------------------

	Build categorical domain object reflecting waterfall chart setup
*/

	private void buildCategoricalDomain() {
		List<Object> providedDomain = _xDataSlot.domain();
		_categoricalDomain = new WaterfallCategoricalDomain(providedDomain, _subTotalMode, _subTotalLevels, _bridgeLevel);
		// A null scalar domain is replaced in collectInputData by one built from the data.
		_renderDomain = (List<Object>)_categoricalDomain.scalarDomain();
	}	
	
	/**
		addToRenderData
		
		Appends the datum to the render data and records its render index
	*/
	
	private void addToRenderData(WaterfallDatum datum) {
			// renderIndex equals the position in renderData. getPreviousDatumAtLevel and
			// findNextNonZeroDatum depend on this.
			datum.renderIndex(renderData.size());
			renderData.add(datum);	
	}


/**
	2.2. collectInputData
	----------------------

	Gathers input data arranged into the key->datum map
*/

	@SuppressWarnings("unchecked")
	private void collectInputData() {
		_keyDatumMap = new OMap<String, WaterfallDatum>();
		
		// if _renderDomain wasn't previously defined (no domain passed in) construct a domain now based on data
		ArrayEx<Object> domainFromData = _renderDomain == null ? new ArrayEx<Object>() : null;
		
		if (containsData(_inputData)) {
				ArrayEx<Object> dataPoints = ObjectConverter.listToArray( (List<Object>)_inputData );
				int dpCount = dataPoints.size();
				for(int dpIndex = 0; dpIndex < dpCount; dpIndex++) {
					Object dp = dataPoints.get(dpIndex);
					WaterfallStackedKey thisKey = WaterfallStackedKey.createFromObject( _keyDataSlot.accessor().getValue(dp) );
	
					// domainFromData is non-null only when no domain was given. Keys are added
					// once per row, in row order.
					if(ObjectConverter.toBoolean(domainFromData)) { // if we have no domain passed we construct a domain using keys from data in correct sequence
						domainFromData.add(thisKey.toString());
					}
					
					Object category =  _xDataSlot.accessor().getValue(dp);
					// allow a case where the x-slot value is null - typical for flat data, where the category label is derived from the stacked key
					if (category == null) {
						category = "";
					}
					// For a repeated key, needDatum returns the first datum. The first row's
					// category and data stay, while the last row's value wins below.
					WaterfallDatum wd = needDatum(thisKey, 2, dp, category.toString() );
					wd.absoluteValue( ObjectConverter.toDouble( _yDataSlot.accessor().getValue(dp)) );
					
				}
		}
	
		// update render domain if the stacked domain was derived from data 
		// (it means we have no pre-defined domain for this waterfall so we use scalars as domain
		if(ObjectConverter.toBoolean(domainFromData)){
			_renderDomain = domainFromData;
		}
		
	}
	

/**
	buildFlatRenderData
	-------------------

	Populates renderData with data object instances & calculated values for flat domain 
*/

	private void buildFlatRenderData() {
		
		int domainLength = _renderDomain.size();
		for (int domainIndex = 0; domainIndex < domainLength; domainIndex++) {
			// only keys of the flat domain that have a datum are rendered
			Object key = _renderDomain.get(domainIndex);
			// Domain keys without a datum are skipped.
			WaterfallDatum datum = getByKey(key);
			if (ObjectConverter.toBoolean(datum)) {
				double value = datum.absoluteValue();
				datum.flowUpwards( value >= 0);
				datum.represents( value >= 0 ? "VALUE_POSITIVE" : "VALUE_NEGATIVE");
				
				_totalValue += value;
				addToRenderData(datum);
			} 
		}
	}


/**
	buildSimpleSubtotalledRenderData
	--------------------------------

	Populates renderData with data object instances & calculated values for simple (i.e. non-bridge stacked domain)
*/

	private void buildSimpleSubtotalledRenderData() {

		List<WaterfallStackedKey> domain = _categoricalDomain.stackedDomain();
		int maxKeyDepth = _categoricalDomain.keyDepth();
		boolean perLevel = _categoricalDomain.effectiveSubtotalMode() == 3;
		
		int prevGroupIndex = -1;
		
		int domainLength = domain.size();
		for(int domainIndex = 0; domainIndex < domainLength; domainIndex++) {
			
			WaterfallStackedKey key = domain.get(domainIndex);
		
			WaterfallDatum datum = getByKey(key);
			
			// A key above the maximum depth with no datum is a group. Keys at maximum depth
			// without data produce no bar.
			if(!ObjectConverter.toBoolean(datum) && key.depth < maxKeyDepth)  {
				// a key above the maximum depth without data is a group - create a subtotal datum for it
				WaterfallDatum groupDatum =  needDatum(key, 1, null, null);
				
				double sum=0;
				/**
					go back (to prevGroupIndex) in steps of 1 & get the sum of all bar values to current subtotal
				*/				
				for (int  valueIndex = domainIndex; valueIndex > prevGroupIndex; valueIndex--) { // this will go down to prevGroup exclusive
					WaterfallDatum addendDatum = getByKey( domain.get(valueIndex) );
					if (ObjectConverter.toBoolean(addendDatum)) {
						sum += addendDatum.absoluteValue();
					}
				}
				
				/**
					for partial subtotals we add previous subtotal (we already did the summation)
				*/
				if (prevGroupIndex > 0) {
					WaterfallDatum prevGroupDatum =	getByKey(domain.get(prevGroupIndex));
					double prevGroupValue = prevGroupDatum.absoluteValue();
					sum += prevGroupValue;
				}
				
				/**
					Set subtotal Row direction
				*/
				double previousGroupValueAtSameLevel = 0;
				/**
					we can not assume domain[previousDomainIndex] is a subtotal
					that's why we run the loop as explained below
				*/
				{
					int i = domainIndex - 1;
					// Compares against the rendered value of the nearest earlier key at the same
					// depth. The search stops before index 0.
					while( i > 0) {
						WaterfallStackedKey keyBefore = domain.get(i);
						if (keyBefore.depth == key.depth ) {
							previousGroupValueAtSameLevel = getByKey(keyBefore).renderValue();
							break;
						}
						i--;
					}
				}
				
				/**
					Summary flows upwards unless there was a decrease in absolute value from last group at the same level
				*/ 
				boolean goingUp = sum >= previousGroupValueAtSameLevel;
				
				groupDatum.flowUpwards(goingUp);
				
				/**
					if subtotalmode is per individual level then different representation labels have to be used
				*/
				if(!perLevel) {
					groupDatum.represents( goingUp ?
						"SUBTOTAL_POSITIVE" :
						"SUBTOTAL_NEGATIVE");
				} else {
					groupDatum.represents( goingUp ?
						"SUBTOTAL_INCREASE" :
						"SUBTOTAL_DECREASE");
				}

				groupDatum.absoluteValue(sum);
				
				addToRenderData(groupDatum);
				
				/**
					Group index assignment
				*/
				prevGroupIndex = domainIndex;
			}

			if (ObjectConverter.toBoolean(datum)) {
				double value = datum.absoluteValue();
				datum.flowUpwards( value >= 0);
				datum.represents( value >= 0 ? "VALUE_POSITIVE" : "VALUE_NEGATIVE");
				
				_totalValue += value;
				addToRenderData(datum);
			}
		}
	}
	
	
/**
	buildBridgeRenderData
	---------------------
	
	Populates renderData with data object instances & calculated values for Bridge mode domain
*/

	private void buildBridgeRenderData() {
		
		boolean bridgeperlevel = _categoricalDomain.effectiveSubtotalMode() == 1;
		
		double valueSum = 0;
		List<WaterfallStackedKey> domain = _categoricalDomain.stackedDomain();
		
		// Must run before the loop. It gives every key at full key depth a datum, with value 0
		// when the data has none, so only keys above that depth reach the group branch and become
		// subtotals.
		ensureBridgeDatapointsForMissingValues(domain);
		
		for(int keyIndex = 0; keyIndex < domain.size(); keyIndex++) {
			
			WaterfallStackedKey key =  domain.get(keyIndex);
			WaterfallDatum datum = getByKey(key);
		
			if (ObjectConverter.toBoolean(datum)) {
				WaterfallStackedKey deltaKey =	key.deltaKey();
				
				double delta;
				if (ObjectConverter.toBoolean(deltaKey)) {
					// A bar shows the change from the datum at its delta key, e.g. 12 against 10
					// gives delta 2, an increase.
					delta = datum.absoluteValue() - getByKey(deltaKey).absoluteValue();	
				} else { // initial bridge item represents only its own absolute value as an increase
					delta = datum.absoluteValue();
				}
				datum.bridgeDelta(delta);
				datum.flowUpwards( delta >= 0);
				datum.represents( delta >= 0 ? "REP_VALUE_INCREASE" : "REP_VALUE_DECREASE");
				valueSum += delta;
				
				// Items at or before initialBridgeTotalIndex still add their delta to valueSum but
				// get no bar.
				if (keyIndex > _categoricalDomain.initialBridgeTotalIndex) {
					addToRenderData(datum);
				}
			}
			else {
				WaterfallDatum groupDatum =  needDatum(key, 1, null, null);
				addToRenderData(groupDatum);
				
				// operate on bridge subtotals
				WaterfallStackedKey prevGroupKey =  key.deltaKey(); // and thus delta key for group key describes prev group
				
				if (ObjectConverter.toBoolean(prevGroupKey)) {
					// The group key's delta key names the previous group, whose value is added on
					// top of the deltas gathered so far.
					valueSum += getByKey(prevGroupKey).absoluteValue(); // add previous group value to subtotal datum
				}
				groupDatum.absoluteValue(valueSum);
				
				// per level: group flows upwards when its value is not below the previous datum at the same level
				if (bridgeperlevel) {
					WaterfallDatum prevDatum = getPreviousDatumAtLevel(groupDatum);
					double renderValue = prevDatum == null ? 0 : prevDatum.renderValue();
					groupDatum.flowUpwards(valueSum >= renderValue);
				}
				else {
				groupDatum.flowUpwards(valueSum >= 0);
				}
				groupDatum.represents( valueSum >= 0 ? "SUBTOTAL_POSITIVE" : "SUBTOTAL_NEGATIVE");
				// The last subtotal reached becomes the value of the total bar.
				_totalValue = valueSum;
			}
		}
	}

/**
	ensureBridgeDatapointsForMissingValues
	--------------------------------------
	
	Ensure that the base data has all the datapoints required to represent a bridge waterfall.
	For those datapoints, in which we don't have a serie entry, 
	we create a data item which will represent no increase at given time index
*/
	
	private void ensureBridgeDatapointsForMissingValues(List<WaterfallStackedKey> _domain) {
		
		int keyDepth = _categoricalDomain.keyDepth();
		int l = _domain.size();
		for (int i = 0; i < l; i++) {
			WaterfallStackedKey key = _domain.get(i);
			if (key.depth == keyDepth) {
				WaterfallDatum wd = _keyDatumMap.get(key.toString());
				if (!ObjectConverter.toBoolean(wd)) {
					// A type 3 placeholder with value 0, labelled by formatKey without a default
					// category.
					wd = needDatum(key, 3, null, formatKey(key, null));
					wd.absoluteValue(0);
				}
			}
		}
	}

/**
	addTotalBarToRenderData
	-----------------------
	
	Adds total bar datum to the render data. 
*/

	private void addTotalBarToRenderData() {
		
		boolean found = true;
		int seed=0;
		String totalKey = "";
		int domainSize = _renderDomain.size();
		//Any item can be a category key in flat data domain
		while(found) {
			totalKey = "TOTAL_KEY"+(++seed);
			found = false;
			for(int i=0;i<domainSize;i++) {
				if(totalKey.equals(_renderDomain.get(i))) {
					found = true;
					break;
				}
			}
		}
		
		_totalBarDatum =	needDatum( WaterfallStackedKey.createFromString(totalKey), 0, null, null);
		updateTotalBarLabel();
		_totalBarDatum.absoluteValue(_totalValue);
		_totalBarDatum.flowUpwards(_totalValue >= 0);
		_totalBarDatum.represents( _totalValue >= 0 ? "TOTAL_POSITIVE" : "TOTAL_NEGATIVE");
		// A positive total spans 0 up to the total. A negative one spans the total up to 0,
		// keeping base below height.
		_totalBarDatum.base( _totalValue >=0 ?  0 : _totalValue);
		_totalBarDatum.height( _totalValue >= 0 ? _totalValue : 0);
	

		// Extends the render domain list in place, so the total bar gets its own domain entry.
		_renderDomain.add(totalKey);
		
		addToRenderData(_totalBarDatum);
	}

	public void updateTotalBarLabel(){
		
		// Replaces the category only when a label for the current sign is set, otherwise the
		// formatKey category stays. Does nothing before a total bar exists.
		if (ObjectConverter.toBoolean(_totalBarDatum)){
			if (_totalValue >= 0) {
				if(ObjectConverter.toBoolean(_totalBarPositiveLabel)){
					_totalBarDatum.category(_totalBarPositiveLabel);
				}
			}
			else if (ObjectConverter.toBoolean(_totalBarNegativeLabel)){
				_totalBarDatum.category(_totalBarNegativeLabel);
			}

		}
	}
/**
	positionBarsBridged
	-------------------

	Calculates and sets the base & top parameters of the render datums on the domain. 
	Assumes the datum.renderValue holds the value for the bar between the base & top (in standard, stacked, style)
*/	
	private void positionBarsBridged() { 
	
		WaterfallDatum prevSubtotalDatum = null;
		WaterfallDatum prevValueDatum = null;
		
		boolean bridgeperlevel = _categoricalDomain.effectiveSubtotalMode() == 1;
		
		int count = renderData.size();
		for(int index = 0; index < count;index++) {

			WaterfallDatum thisDatum = renderData.get(index);
			
			boolean isSubtotal = thisDatum.barType()==1;
			double base;
			double value = thisDatum.renderValue();
			double height;
			
			if(isSubtotal) {
				height = value;
				// In mode 1 a subtotal starts at the previous subtotal's value, otherwise at 0.
				// prevValueDatum is left alone here (unless this is the first bar), so value bars
				// chain across subtotals.
				base = bridgeperlevel && prevSubtotalDatum !=null ? prevSubtotalDatum.renderValue() : 0;
				prevSubtotalDatum = thisDatum;
				if(index == 0) {
					prevValueDatum = thisDatum;
				}
			}
			else {
				// A value bar starts where the previous value bar ended: its top when that value
				// was not negative, else its base. Base 10, height 15, value 5 gives 15. Value -5
				// with base 5, height 10 gives 5.
				double prevHeight = prevValueDatum != null ? (prevValueDatum.renderValue()>=0 ? prevValueDatum.height() : prevValueDatum.base()) : 0;
				
				base = prevHeight; 
				height = prevHeight + value;
				prevValueDatum = thisDatum;
			}
			// invert base-height when necessary for bars below zero (flipped axis for negative values)
            if (height < base) {
                double _base = base;
                base = height;
                height = _base;
            }
			thisDatum.base(base);
			thisDatum.height(height);
		}
	}
	
	
/**
	positionBarsNotBridged
	-------------------

	Calculates and sets the base & top parameters of the render datums on the domain. 
	Assumes the datum.renderValue holds the value for the bar between the base & top (in standard, stacked, style) OR specifically supplied
*/
	
	private void positionBarsNotBridged() { 
		int count = renderData.size();
		for(int index = 0; index < count; index++) {
			WaterfallDatum thisDatum = renderData.get(index);
			boolean isSubtotal = thisDatum.barType() == 1;
			double value = thisDatum.renderValue();
			
			double base;
			double height;
			WaterfallDatum baseSubtotal = null;

			//Special case for sub totals higher in levels:
			int maxKeyDepth = _categoricalDomain.keyDepth();
			// Subtotals more than one level above leaf depth stand on the nearest earlier subtotal
			// at the same or a shallower depth.
			if (thisDatum.barType() == 1 && thisDatum.stackedKey().depth < maxKeyDepth - 1) {
				baseSubtotal = getBaseForSuperSubtotal(thisDatum);
			}
			if (ObjectConverter.toBoolean(baseSubtotal)) {
				base = baseSubtotal.renderValue();
			} else {
				WaterfallDatum prevDatumAtLevel = getPreviousDatumAtLevel(thisDatum);
				if (prevDatumAtLevel != null) {
					// The bar starts where the previous same-depth bar ended: its top if it flowed
					// up, else its base. A bar from 0 to 8 flowing up, then value -3, gives base
					// 8, height 5, swapped to 5..8 below.
					base = prevDatumAtLevel.flowUpwards() ? prevDatumAtLevel.height() : prevDatumAtLevel.base();
				} else {
					base = 0.0;
				}
			}

			// a subtotal bar reaches up to its own value
			if (isSubtotal) {
				height = value;
			}
			else {
				height = base + value;
			}
			
			// outside subtotal mode 3 a subtotal bar starts at zero
			if (isSubtotal && _subTotalMode != 3) {
				// Tests the configured _subTotalMode, not the domain's effective mode.
				base = 0;
			}

			// invert base-height when necessary for bars below zero (flipped axis for negative values)
            if (height < base) {
                double _base = base;
                base = height;
                height = _base;
            }
			thisDatum.base(base);
			thisDatum.height(height);
		}
	}
	
/**
	additional methods
	------------------
*/


	/**
	 needDatum (needDataPointDatum)
	 -------------------------------------------
	 
	 Gets or creates & returns datum for a waterfall domain entry. 
	 The caller is responsible for verifying that the datum.datumType is correctly set as this method only creates the object
	 but won't change an object's type if already exists. This helps keeping its clients code simple
	 */

	private WaterfallDatum needDatum(WaterfallStackedKey _key, int _createAsType, Object _originalData, String _defaultCategory) {
		
		String keyAsString = _key.toString();
		WaterfallDatum datum = (WaterfallDatum) _keyDatumMap.get(keyAsString);
		// formatKey runs even for an existing datum, but its result is used only on creation.
		String category = formatKey(_key, _defaultCategory);
		
		if (datum == null) {
				datum = new WaterfallDatum();

				datum.barType( _createAsType );
				datum.key(_key);
				datum.category( category );
				datum.setData( _originalData );
				_keyDatumMap.put(keyAsString, datum);
		}
		return datum;
	}
	

		
/**
	formatKey
	---------
	Formats a structured or flat key & provides a final label category for  it
*/

	private String formatKey(WaterfallStackedKey _key, String _defaultCategory) {
		if (ObjectConverter.toBoolean(_customCategoryFormatter)) {
			// A custom formatter takes precedence over the default category and receives the key's
			// string form.
			return _customCategoryFormatter.getValue(null, _key.toString(), 0, 0, null, true);
		}
		else if (ObjectConverter.toBoolean(_defaultCategory)) {
			return _defaultCategory;
		}
		// otherwise return default label for provided key
		return _key.defaultLabel();
	}


/**
	getPreviousDatumAtLevel
	------------------------
	Returns the previous rendered datum at the same key level as _datum
*/
	
	private WaterfallDatum getPreviousDatumAtLevel(WaterfallDatum _datum) {
		int datumDepth = _datum.stackedKey().depth;
		// Relies on renderIndex from addToRenderData, so only bars added earlier are seen. Returns
		// null when none matches.
		for (int index = _datum.renderIndex() - 1; index >= 0; index--) {
			WaterfallDatum candidate = renderData.get(index);
			if (candidate.stackedKey().depth == datumDepth) {
				return candidate;
			}
		}
		return null;
	}
	
	private WaterfallDatum getBaseForSuperSubtotal(WaterfallDatum _superSubtotalDatum) {
		int datumDepth = _superSubtotalDatum.stackedKey().depth;
		for (int index = _superSubtotalDatum.renderIndex() - 1; index >= 0; index--) {
			WaterfallDatum candidate = renderData.get(index);
			// Returns the nearest earlier subtotal at this or a shallower depth, or null.
			if (candidate.barType() == 1 && candidate.stackedKey().depth <= datumDepth) {
				return candidate;
			}
		}
		return null;
	}


	
	private boolean containsData(Object _data) {
		if (_data == null) { return false; }
		// An empty list counts as no data.
		if (_data instanceof List) { return ((List)_data).size() > 0; }
		return true;
	}	


	
	

/**
	API
	---
*/

/**
	get
	---
	
	Get datum by render index
*/
	public WaterfallDatum get(int index) { 
		return renderData.get(index);
	}


/**
	findNextNonZeroDatum
	--------------------
	
	Find the next non zero datum in the direction given by step, starting after startDatum.
	If none are found - will return the last element in the direction.
	In the individual level subtotals mode will navigate between datums on a given level only.
*/

		public WaterfallDatum findNextNonZeroDatum(WaterfallDatum startDatum, int step) {
			// In mode 3 only datums at the start datum's depth qualify.
			boolean perlevel = _categoricalDomain.effectiveSubtotalMode() == 3;
			int keyDepth = startDatum.stackedKey().depth;
			int nextIdx = startDatum.renderIndex() + step;

				// Index 0 is never tested. Running off the start returns the first datum, and
				// running off the end returns the last.
				while (nextIdx > 0 && nextIdx < renderData.size()) {
					WaterfallDatum datum = get(nextIdx);
					if (datum.renderValue() != 0 ) {
						if(!perlevel || datum.stackedKey().depth == keyDepth) {
							return datum;
						}
					}
					nextIdx += step;
			}
			return get(nextIdx <= 0 ? 0 : renderData.size() - 1);
		}


		public int length() {
			return renderData.length();
		}
		
		
/**
	getByKey
	--------------------
	
	Get datum by key
*/

		public WaterfallDatum getByKey(Object key) {
			if(key == null) return null;
			return (WaterfallDatum)_keyDatumMap.get(key.toString());
		}
		

/**
	getCategoryDomain
	-----------------
	
	Returns the calculated categorical domain object
*/
	  public  WaterfallCategoricalDomain getCategoryDomain() {
        return _categoricalDomain;
    }
    

/**
	getLastKey
	---------------
	
	Get last datum's key
*/

		public Object getLastKey() {
			int itemCount = renderData.size();
			if (itemCount > 0) {
				return renderData.get(itemCount-1).key();
			}
			return null;
		}
		
		
    
/**
	calculateValueDomainFromData
	----------------------------
	Calculate the simple min/max value domain that would represent the full render data & don't force zero level.
  
*/

	public List<Object> calculateValueDomainFromData() {
        double lo = 0;
        double hi = 0;
		
		int repoSize = renderData.length();
		
		if (repoSize > 0) {
			WaterfallDatum wd = renderData.get(0);
			double curValue;
			lo = wd.flowUpwards()?wd.height():wd.base(); 
			hi=lo;
			for(int i=1;i<repoSize;i++) {
				wd = renderData.get(i);
				// Takes each bar's end (its top if flowing up, else its base). The range starts
				// from the first bar, not zero, e.g. ends 5, 12, 9 give [5, 12].
				curValue  =  wd.flowUpwards() ? wd.height() : wd.base();
				lo = Math.min(lo,curValue);
				hi = Math.max(hi,curValue);
			}
		}
        return new ArrayEx<Object>(new Object[] { lo, hi });
    }
	
	
	public boolean isBridgeMode() {
		// Needs a build that created the categorical domain.
		return WaterfallCategoricalDomain.eitherMode(_categoricalDomain.effectiveSubtotalMode(), 0, 1);
	}
	
	public ArrayEx<WaterfallDatum.WaterfallLineData> makeConnectingLinesData() {
			ArrayEx<WaterfallDatum.WaterfallLineData> result = new ArrayEx<WaterfallDatum.WaterfallLineData>();
			
			if(length()<1) return result;
			
			WaterfallDatum nextNonZeroDatum = findNextNonZeroDatum(get(0),1);
			
			for(int i=0;i<length();i++){
					WaterfallDatum datum  = get(i);
					
					WaterfallDatum.WaterfallLineData lineObject = new WaterfallDatum.WaterfallLineData();
					
					// Zero-value bars get no connecting line of their own.
					if(datum.renderValue()==0) continue;
					// For the last non-zero bar the search falls back to the last datum, which may
					// be the bar itself.
					nextNonZeroDatum = findNextNonZeroDatum(datum,1);
					lineObject.id1 = datum.key();
					lineObject.id2 = nextNonZeroDatum.key();
					lineObject.base = datum.base();
					lineObject.y = datum.flowUpwards() ? datum.height() : lineObject.base;
					lineObject.value =  datum.renderValue();
					datum.setLineData(lineObject);
					result.add(lineObject);
			}
			
			return result;
	}
	
	
	public  void  updateWaterfallColorData(ArrayEx<WaterfallDatum.WaterfallLineData> lineData,OMap<String,String> _barColorMap) {
			if(length()<1) return;
			
			for(int i=0;i<length();i++){
					WaterfallDatum datum  = get(i);
			
					String datumFillColor = (String)_barColorMap.get( datum.represents() );
					
					// Outside bridge mode, the first bar uses FIRST_NEGATIVE or FIRST_POSITIVE
					// when the map has them, else the color for its represents value.
					if (i==0 && !isBridgeMode()) {
							if (datum.renderValue()<0){
									if(_barColorMap.get("FIRST_NEGATIVE") != null) datumFillColor = (String)_barColorMap.get("FIRST_NEGATIVE");
							} else {
									if(_barColorMap.get("FIRST_POSITIVE") != null) datumFillColor = (String)_barColorMap.get("FIRST_POSITIVE");
							}
					}
					
					datum.setColor(datumFillColor);
					
					WaterfallDatum.WaterfallLineData lineObject = datum.getLineData();
					if(lineObject  != null) {
							lineObject.color = datumFillColor;
					}
			}
	}

}
