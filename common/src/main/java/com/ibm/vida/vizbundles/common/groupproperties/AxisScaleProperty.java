package com.ibm.vida.vizbundles.common.groupproperties;

import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class for axis-scaling-related visualization properties
 * It provides access to all axis scaling properties via property-named functions properly managing property active state
 * NOTE: Do not calculate unnecessary properties for lengthy visualization properties: check active state before calculating the properties
 */
public class AxisScaleProperty {
	/**
	 * Each property may be absent and come back null, so every use below checks for null first.
	 */
	private final IRSValueProperty<Boolean> _niceScalingProp;	
	private final IRSValueProperty<Boolean> _zeroOriginProp;
	private final IRSValueProperty<Number> _minValueProp;
	private final IRSValueProperty<Number> _maxValueProp;
	private final IRSValueProperty<Boolean> _logarithmicProp;
	private final IRSValueProperty<Number> _tickIntervalProp;

	/**
	 * Set through setSmall. When true, niceScale() returns false whatever the property says.
	 */
	private boolean _smallAxisLength;
	private boolean _isPercentMode;

	public AxisScaleProperty(String _prefix, IRSProperties _properties) {
		_niceScalingProp = _properties.getBoolean(_prefix + ".niceScaling");
		_zeroOriginProp =_properties.getBoolean(_prefix + ".zeroOrigin");
		_minValueProp = _properties.getNumber(_prefix + ".minValue");
		_maxValueProp = _properties.getNumber(_prefix + ".maxValue");
		_logarithmicProp = _properties.getBoolean(_prefix + ".logarithmic");
		_tickIntervalProp = _properties.getNumber(_prefix + ".tickInterval");
	}

	/**
	 * Returns whether log scale is applicable or not.
	 * @param _domain continuous domain
	 * @param _domainOppositeAxis continuous domain for opposite axis (for dual axes) 
	 * @return true if log scale is applicable. False, otherwise
	 */
	private static boolean isLogScaleSupported(IRSContDomain _domain, IRSContDomain _domainOppositeAxis) {
		// Returns true if the min and max values of the domain of the axis have the same signs (+ or -)
		double signDomainMin = Math.signum(_domain.getMin());

		// Math.signum of 0 or NaN is neither 1 nor -1, so domains that touch zero are rejected.
		if((signDomainMin == 1 || signDomainMin == -1) && signDomainMin == Math.signum(_domain.getMax())) {
			// Do not need to check for dual axis
			if(_domainOppositeAxis == null) {
				return true;
			}

			// Returns true if the min and max values of the domain of the other axis have the same signs (+ or -)
			if(signDomainMin == Math.signum(_domainOppositeAxis.getMin()) && signDomainMin == Math.signum(_domainOppositeAxis.getMax())) {
				return true;
			}
		}
		return false;
	}

	public void adjustPropertyState(boolean _isContinuous, IRSContDomain _domain) {
		adjustPropertyState(_isContinuous, _domain, null);
	}

	/**
	 * Adjust axis scaling property
	 * @param _isContinuous continuous axis or not
	 * @param _domain continuous domain
	 * @param _domainOppositeAxis continuous domain for opposite axis (for dual axes) 
	 */
	public void adjustPropertyState(boolean _isContinuous, IRSContDomain _domain, IRSContDomain _domainOppositeAxis) {
		// All flags are set first, and the checks below then deactivate some. This order matters
		// because minValue() and maxValue(), used by the zero-origin and nice-scaling checks,
		// return null for inactive properties.
		toggleFlag(_isContinuous);
		if(!_isContinuous) return;

		/* if as a percent mode, only zero origin property is active */
		if(_isPercentMode) {
			// Percent mode keeps only zero origin active. Min, max, nice scaling, logarithmic and
			// tick interval stay off.
			disableAll();
			if (_zeroOriginProp != null)
				_zeroOriginProp.setActive(true);
			return;
		}

		/* Zero Origin */
		if (_zeroOriginProp != null)
			_zeroOriginProp.setActive(getZeroOriginActiveState(_domain, _domainOppositeAxis));

		/* Nice scaling */
		if(_niceScalingProp != null)
			_niceScalingProp.setActive(getNiceScalingActiveState(_domain));

		/* Logarithmic and Tick interval */
		// calculate logarithmic active state based on domain min and max
		if (_logarithmicProp != null && _domain != null) {
			// With a null domain, logarithmic and tick interval keep the active state set by
			// toggleFlag.
			boolean isLogScaleSupported = isLogScaleSupported(_domain, _domainOppositeAxis);
			_logarithmicProp.setActive(isLogScaleSupported);

			// disable tick interval property when logarithmic is set to true
			boolean tickIntervalActive = !_logarithmicProp.getValue() || !_logarithmicProp.isActive();
			// Tick interval is disabled only when logarithmic is both chosen and supported.
			if(_tickIntervalProp != null)
				_tickIntervalProp.setActive(tickIntervalActive);
		}
	}

	/**
	 * Returns Zero Origin active/not
	 * @param _domain continuous domain
	 * @param _domainOppositeAxis continuous domain for opposite axis (for dual axes)
	 * @return true if Zero Origin should be active
	 */
	private boolean getZeroOriginActiveState(IRSContDomain _domain, IRSContDomain _domainOppositeAxis) {
		// If auto-mapped axis domain, enable the property as default
		if(!(_domain == null || !_domain.isExplicit())) return false;

		// The bounds are read after toggleFlag, so they are null when the min or max property is
		// inactive.
		Number minVal = minValue();
		Number maxVal = maxValue();

		// disable this property when the fixed domain does not include 0
		if((minVal != null && minVal.intValue() > 0) || (maxVal != null && maxVal.intValue() < 0)) {
			// intValue truncates, so a fixed minimum of 0.5 counts as 0 and keeps zero origin
			// active.
			return false;
		}

		// disable this property when logarithmic property is active and set to true
		if (_logarithmicProp != null && _domain != null) {
			boolean isLogScaleSupported = isLogScaleSupported(_domain, _domainOppositeAxis);
			
			// A log axis cannot include 0, so a chosen and supported log scale turns zero origin
			// off.
			if (isLogScaleSupported && (boolean)_logarithmicProp.getValue()) return false;
		}
		return true;
	}

	/**
	 * Returns Nice Scaling active/not
	 * @param _domain continuous domain
	 * @return true if Nice Scaling should be active
	 */
	private boolean getNiceScalingActiveState(IRSContDomain _domain) {
		// If auto-mapped axis domain, enable the property as default
		if(_domain == null || !_domain.isExplicit()) {
			Number minVal = minValue();
			Number maxVal = maxValue();

			// Nice scaling stays active unless both bounds are fixed, which leaves nothing to
			// round.
			return !(minVal != null && maxVal != null);
		}
		// An explicit domain always disables nice scaling.
		return false;
	}

	/**
	 * Sets percentage mode to decide which property to activate
	 * @param _flag percentage mode boolean value
	 */
	public void setPercentageMode(boolean _flag) {
		_isPercentMode = _flag;
		// Re-runs the adjustment as continuous with no domain. With the flag off, everything is
		// activated and no log or tick-interval check runs.
		adjustPropertyState(true, null);
	}

	/**
	 * Disables all axis-scaling-related properties
	 */
	public void disableAll() {
		toggleFlag(false);
	}

	/**
	 * Enables all axis-scaling-related properties
	 */
	public void enableAll() {
		toggleFlag(true);
	}
	
	/**
	 * True if any defined axis-scaling property is dirty. Absent properties are skipped.
	 */
	public boolean isDirty() {
		List<IRSValueProperty<?>> arr = new ArrayList<IRSValueProperty<?>>();
		arr.add(_niceScalingProp);
		arr.add(_zeroOriginProp);
		arr.add(_logarithmicProp);
		arr.add(_tickIntervalProp);
		arr.add(_minValueProp);
		arr.add(_maxValueProp);
		
		return arr.stream().anyMatch((IRSValueProperty<?> _property) -> {
			return (_property != null && _property.isDirty());
		});
	}

	/**
	 * Toggles active flag for axis-scaling-related properties
	 * NOTE: Do not toggle if the property is undefined
	 * @param _flag Active flag boolean value
	 */
	private void toggleFlag(boolean _flag) {
		if(_niceScalingProp != null)
			_niceScalingProp.setActive(_flag);
		if(_zeroOriginProp != null)
			_zeroOriginProp.setActive(_flag);
		if(_tickIntervalProp != null)
			_tickIntervalProp.setActive(_flag);
		if(_logarithmicProp != null)
			_logarithmicProp.setActive(_flag);
		
		if(_minValueProp != null)
			_minValueProp.setActive(_flag);
		if(_maxValueProp != null)
			_maxValueProp.setActive(_flag);
	}

	/**
	 * Does not re-run adjustPropertyState. The flag is read only when niceScale() is called.
	 */
	public void setSmall(boolean _smallAxisLength) {
		this._smallAxisLength = _smallAxisLength;
	}

	/**
	 * Returns whether to use nice scaling or not
	 * @return true if uses nice scaling. If active flag is false, it returns false
	 */
	public boolean niceScale() {
		if(_smallAxisLength) return false;

		// A missing property counts as true, so nice scaling defaults on.
		return (_niceScalingProp == null || (_niceScalingProp.getValue() && _niceScalingProp.isActive()));
	}
	
	/**
	 * Returns whether to start axis from 0
	 * @return true if axis domain starts from 0. If active flag is false, it returns false
	 */
	public boolean zeroOrigin() {
		// A missing property counts as true, so zero origin defaults on.
		return (_zeroOriginProp == null || (_zeroOriginProp.getValue() && _zeroOriginProp.isActive()));
	}
	
	/**
	 * Returns axis domain minimum value
	 * @return axis domain minimum value. If active flag is false, it returns null
	 */
	public Number minValue() {
		// Null when the property is missing or inactive, in which case the bound is not fixed.
		return (_minValueProp != null && _minValueProp.isActive()) ? _minValueProp.getValue() : null;
	}
	
	/**
	 * Returns axis domain maximum value
	 * @return axis domain maximum value. If active flag is false, it returns null
	 */
	public Number maxValue() {
		return (_maxValueProp != null && _maxValueProp.isActive()) ? _maxValueProp.getValue() : null;
	}
	
	/**
	 * Returns whether to use logarithmic scale on the axis
	 * @return true if logarithmic scale should be applied on the axis. If active flag is false, it returns false
	 */
	public boolean logarithmic() {
		// Unlike nice scaling and zero origin, a missing property here means false.
		return _logarithmicProp != null && _logarithmicProp.isActive() && _logarithmicProp.getValue();
	}
	
	/**
	 * Returns axis tick interval
	 * @return axis tick interval value. If active flag is false, it returns null
	 */
	public Number tickInterval() {
		if(_tickIntervalProp != null && _tickIntervalProp.isActive()) {
			return _tickIntervalProp.getValue();
		}
		return null;
	}
}
