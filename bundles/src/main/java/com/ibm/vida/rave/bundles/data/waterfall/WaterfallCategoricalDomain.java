package com.ibm.vida.rave.bundles.data.waterfall;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

/**
 * Turns a waterfall domain of hierarchical keys into the categories to render. It inserts subtotal
 * or bridge groups between keys when the domain supports it, and otherwise falls back to the flat
 * original keys.
 */
public class WaterfallCategoricalDomain {
	public static final int SUBTOTAL_MODE_BRIDGE = 0;
	public static final int SUBTOTAL_MODE_BRIDGE_PERLEVEL = 1;
	public static final int SUBTOTAL_MODE_FROMSTART = 2;
	public static final int SUBTOTAL_MODE_PERLEVEL = 3;

	private boolean _validForSubtotals;
	private final List<Object> _scalarDomain;
	private final List<WaterfallStackedKey> _stackedKeyDomain;
	private final ES6Map<String, Integer> _renderKeyIndexMap;

	private final int _effectiveSubtotalMode;
	private final int _effectiveSubtotalLevels;
	private final int _effectiveBridgeLevel;
	public final int _keyDepth;
	public final int initialBridgeTotalIndex;

	/**
	 * True when _testMode equals any of _modes.
	 */
	public static boolean eitherMode(int _testMode, int... _modes) {
		for (int mode : _modes) {
			if (mode == _testMode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the index before adding, so the map value is the key's position in the scalar
	 * domain.
	 */
	private void addToScalarDomain(WaterfallStackedKey key) {
		_renderKeyIndexMap.set(key.toString(), _scalarDomain.size());
		_scalarDomain.add(key.toString());
	}

	public boolean renderKey(WaterfallStackedKey key) {
		return _renderKeyIndexMap.get(key.toString()) != null;
	}

	public WaterfallCategoricalDomain(List<Object> _originalDomain, int _subTotalMode, int _subTotalLevels, Integer _bridgeLevel) {
		/// we need to know what was added to the domain so we can construct the intermediate bridge bars
		ES6Map<String, WaterfallStackedKey> deltaKeyMap = ES6Map.create();
		_renderKeyIndexMap = ES6Map.create();

		int effectiveSubtotalMode = _subTotalMode;
		int effectiveSubtotalLevels = _subTotalLevels;
		boolean bridge = eitherMode(_subTotalMode, SUBTOTAL_MODE_BRIDGE, SUBTOTAL_MODE_BRIDGE_PERLEVEL);
		int bridgeLevel = 0;
		int keyDepth = 0;
		int initialBridgeTotalIndex = -1;

		// A domain that converts to false gives null domains, no subtotals and from-start mode.
		if (!ObjectConverter.toBoolean(_originalDomain)) {
			effectiveSubtotalMode = SUBTOTAL_MODE_FROMSTART;
			effectiveSubtotalLevels = 0;
			_stackedKeyDomain = null;
			_scalarDomain = null;
		} else {
			_scalarDomain = new ArrayEx<Object>();
			ArrayEx<WaterfallStackedKey> stackedKeyDomain = new ArrayEx<WaterfallStackedKey>();
			_validForSubtotals = (_subTotalLevels > 0) || bridge;
			boolean inFirstGroup = true;

			WaterfallStackedKey prevKey = null;

			for (int i = 0, l = _originalDomain.size(); i < l; i++) {
				Object key = _originalDomain.get(i);

				if (key instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> keyList = (List<Object>)key;
					// Recomputed for each list key, so the last key decides. A key of 3 items
					// allows at most 2 levels.
					effectiveSubtotalLevels = Math.min(_subTotalLevels, keyList.size() - 1);
					WaterfallStackedKey thisKey = WaterfallStackedKey.createFromStack(keyList);

					if (prevKey == null) {
						keyDepth = thisKey.depth;
						// By default the bridge level is the first key's depth minus 2; a given
						// level is capped to that. A depth of 4 gives 2.
						bridgeLevel = (_bridgeLevel == null) ? (keyDepth - 2) : Math.min(keyDepth - 2, _bridgeLevel);
					} else {
						// here we need to check to see if the groups of the previous
						// key have any of the same values as the current key
						// and add them if they differ
						// when we have bridge the groups are shortened down to bridgeLevel
						ArrayEx<WaterfallStackedKey> groups = prevKey.getGroups(bridge ? bridgeLevel : effectiveSubtotalLevels - 1, bridge);
						for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
							WaterfallStackedKey groupKey = groups.get(groupIndex);
							if (!thisKey.isSame(groupKey, groupKey.depth - 1)) {
								inFirstGroup = false;

								// Position in the stacked domain of the first inserted group,
								// which is the first intermediate total.
								if (initialBridgeTotalIndex < 0) {
									initialBridgeTotalIndex = stackedKeyDomain.size();
								}

								stackedKeyDomain.add(groupKey);
								addToScalarDomain(groupKey);
							}
						}
					}

					// groups from the first row are only included if the mode
					// isn't bridge (else it will be shown twice on the y axis)
					// but they were required to ensure that bridging was
					// correctly calculated
					if ((!inFirstGroup) || (!bridge)) {
						addToScalarDomain(thisKey);
					}
					stackedKeyDomain.add(thisKey);

					// don't bridge if we add anything that's deeper than the main keyDepth
					// (which we have fixed to be first row)
					//
					// this is valid when the more nested categories behave like detail
					// that are categorising the less nested one, not like that more
					// nested category represents extra detail
					// the latter is not correct
					if (thisKey.depth > keyDepth) {
						_validForSubtotals = false;
					}

					// the delta key has to be looked up before this key is added to the map
					// or it'll return itself!
					if (bridge && (thisKey.depth == keyDepth)) {
						thisKey._deltaKey = findDeltaKey(deltaKeyMap, thisKey, bridgeLevel);
						addToDeltaMap(deltaKeyMap, thisKey, bridgeLevel);
					}

					prevKey = thisKey;
				} else {
					// Any key that is not a list disables subtotals for the whole domain.
					_validForSubtotals = false;
				}
			}

			// Groups of the final key are added after it, since no following key triggers them.
			if (prevKey != null) {
				// build the last group
				ArrayEx<WaterfallStackedKey> groups = prevKey.getGroups(bridge ? bridgeLevel : (effectiveSubtotalLevels - 1), bridge);
				for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
					WaterfallStackedKey group = groups.get(groupIndex);
					stackedKeyDomain.add(group);
					addToScalarDomain(group);
				}
			}

			// Single-level keys have no groups to total.
			if (keyDepth <= 1) {
				_validForSubtotals = false;
			}

			if (_validForSubtotals) {
				_stackedKeyDomain = stackedKeyDomain;
			} else {
				// we clear the scalarDomain because it will include the group info
				// which we don't want as we're not bridging
				// which means we need to clear the stackKeyDomain that we need to be able to
				// map the raw scalar domain onto it
				_scalarDomain.clear();
				_stackedKeyDomain = new ArrayEx<WaterfallStackedKey>();

				// Rebuilt from the original keys so the domain holds only the keys themselves.
				// List keys become their string form.
				for (int i = 0, l = _originalDomain.size(); i < l; i++) {
					// we repeat this big loop so that the behaviour is simple
					// to understand
					Object originalKey = _originalDomain.get(i);
					if (!(originalKey instanceof String)) {
						@SuppressWarnings("unchecked")
						List<Object> listKey = (List<Object>)originalKey;
						originalKey = WaterfallStackedKey.keyToString(listKey);
					}
					_scalarDomain.add(originalKey);
					_stackedKeyDomain.add(WaterfallStackedKey.createFromString(ObjectConverter.asString(originalKey)));
				}
			}
		}

		if (_validForSubtotals) {
			if (bridge) {
				// if we're validForSubtotals and bridging then the effectiveSubtotalLevels
				// refers to the bridge total bar only (which is an intermediate total)
				effectiveSubtotalLevels = 1;

				// if there was no group then there's a single bridging bar!
				if (initialBridgeTotalIndex < 0) {
					// No group was inserted, so the only bridging total goes after all keys.
					initialBridgeTotalIndex = _stackedKeyDomain.size();
				}
			} else {
				initialBridgeTotalIndex = 0;
			}
		} else {
			effectiveSubtotalMode = SUBTOTAL_MODE_FROMSTART;
			effectiveSubtotalLevels = 0;
			initialBridgeTotalIndex = 0;
		}

		// Levels never exceed the depth of the first key.
		effectiveSubtotalLevels = Math.min(effectiveSubtotalLevels, keyDepth);

		// At least 1, even when no list key was seen.
		_keyDepth = Math.max(keyDepth, 1);
		_effectiveSubtotalMode = effectiveSubtotalMode;
		_effectiveSubtotalLevels = effectiveSubtotalLevels;
		this.initialBridgeTotalIndex = initialBridgeTotalIndex;
		_effectiveBridgeLevel = bridgeLevel;
	}

	private void addToDeltaMap(ES6Map<String, WaterfallStackedKey> deltaKeyMap, WaterfallStackedKey hierKey, int _bridgeLevel) {
		deltaKeyMap.set(hierKey.deltaKeyMapKey(_bridgeLevel), hierKey);
	}

	private WaterfallStackedKey findDeltaKey(ES6Map<String, WaterfallStackedKey> deltaKeyMap, WaterfallStackedKey hierKey, int _bridgeLevel) {
		return deltaKeyMap.get(hierKey.deltaKeyMapKey(_bridgeLevel));
	}

	/**
	 * Reports whether subtotals are valid, in bridge and non-bridge modes alike.
	 */
	public boolean validForBridge() {
		return _validForSubtotals;
	}

	public List<Object> scalarDomain() {
		return _scalarDomain;
	}

	public List<WaterfallStackedKey> stackedDomain() {
		return _stackedKeyDomain;
	}

	/**
	 * Null when subtotals are invalid. Otherwise returns the first stacked key matching _key, or
	 * null if none does.
	 */
	public WaterfallStackedKey findKey(List<Object> _key) {
		if (!_validForSubtotals) {
			return null;
		}

		for (int i = 0, l = _stackedKeyDomain.size(); i < l; i++) {
			WaterfallStackedKey ret = _stackedKeyDomain.get(i);
			if (ret.isSame(_key)) {
				return ret;
			}
		}

		return null;
	}

	public int effectiveSubtotalMode() {
		return _effectiveSubtotalMode;
	}

	public int effectiveSubtotalLevels() {
		return _effectiveSubtotalLevels;
	}

	public int effectiveBridgeLevel() {
		return _effectiveBridgeLevel;
	}

	public int keyDepth() {
		return _keyDepth;
	}
}
