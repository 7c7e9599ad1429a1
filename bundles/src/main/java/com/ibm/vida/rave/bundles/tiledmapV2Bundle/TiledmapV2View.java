/*
 * Draws a tiled map bundle. The bundle's data model and properties become data layers (region
 * fill, feature-anchored points, latitude/longitude points), each with palettes, size scales and
 * legends, which are handed to a native map subcomponent. setup() must run first: it wires the
 * bundle's actions to the map component and builds tables that turn normalized keys into each
 * layer's real slot and property names. on() records event handlers so they can be replayed onto
 * the map once it exists. draw() creates the map on its first full run, then pushes later changes
 * directly or parks them in a DelayedInit until the map's "style.load" event marks it initialized.
 */
package com.ibm.vida.rave.bundles.tiledmapV2Bundle;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.nativeImpl.components.TiledmapV2DataLayerImpl;
import com.ibm.vida.rave.bundles.nativeImpl.components.TiledmapV2NativeSubComponentImpl;
import com.ibm.vida.rave.bundles.nativeImpl.components.TiledmapV2PointTypeDataImpl;
import com.ibm.vida.rave.bundles.nativeImpl.components.TiledmapV2RegionTypeDataImpl;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.TiledmapV2DataLayer;
import com.ibm.vida.rave.library.framework.TiledmapV2Locator;
import com.ibm.vida.rave.library.framework.TiledmapV2NativeSubComponent;
import com.ibm.vida.rave.library.framework.TiledmapV2State;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.ArrayList;
import java.util.List;

/**
 * Bundle view that keeps one map component across redraws. It compares zoom, locale, style and
 * chart rectangle with the previous draw so that only changed settings are sent again.
 */
public class TiledmapV2View extends BundleView {

	/**
	 * Data set names: the "tabular" model reads only the "data" set, while the "multiTable" model
	 * reads the region, point and latlong sets separately.
	 */
	@InlineStringConstant
	private static final String DATASET_DATA = "data";
	@InlineStringConstant
	private static final String DATASET_DATA_REGION = "data.region";
	@InlineStringConstant
	private static final String DATASET_DATA_POINT = "data.point";
	@InlineStringConstant
	private static final String DATASET_DATA_LATLONG = "data.latlong";

	/**
	 * Property keys read in draw(); when the token is null or empty, draw() returns before doing
	 * anything.
	 */
	@InlineStringConstant
	private static final String TILEDMAP_TOKEN = "tiledmap.token";
	@InlineStringConstant
	private static final String TILEDMAP_STYLE = "tiledmap.style";
	@InlineStringConstant
	private static final String TILEDMAP_GEOJSON = "tiledmap.geoJson";
	@InlineStringConstant
	private static final String TILEDMAP_MAXZOOM = "tiledmap.maxZoom";
	@InlineStringConstant
	private static final String TILEDMAP_MAPLOCALE = "tiledmap.mapLocale";
	@InlineStringConstant
	private static final String TILEDMAP_AUTOZOOM = "tiledmap.autoZoom";

	/**
	 * Slot names as bound in the data sets; the layer mapping tables built in setup() use them as
	 * lookup results.
	 */
	@InlineStringConstant
	private static final String DATASLOT_FEATURE_LVL1 = "featureLvl1";
	@InlineStringConstant
	private static final String DATASLOT_FEATURE_LVL2 = "featureLvl2";
	@InlineStringConstant
	private static final String DATASLOT_FEATURE_LVL3 = "featureLvl3";
	@InlineStringConstant
	private static final String DATASLOT_LATITUDE = "latitude";
	@InlineStringConstant
	private static final String DATASLOT_LONGITUDE = "longitude";
	@InlineStringConstant
	private static final String DATASLOT_LABEL = "label";
	@InlineStringConstant
	private static final String DATASLOT_VALUE = "value";
	@InlineStringConstant
	private static final String DATASLOT_FILL = "fill";
	@InlineStringConstant
	private static final String DATASLOT_POINTSIZE = "pointSize";
	@InlineStringConstant
	private static final String DATASLOT_POINTCOLOR = "pointColor";
	@InlineStringConstant
	private static final String DATASLOT_LATLONG_POINTSIZE = "latlongSize";
	@InlineStringConstant
	private static final String DATASLOT_LATLONG_POINTCOLOR = "latlongColor";

	/**
	 * Top-level size and transparency properties that the combined ("tabular") mapping table
	 * points to; the separate layers use the prefixed properties below instead.
	 */
	@InlineStringConstant
	private static final String PROP_MINSIZE = "minPointSize";
	@InlineStringConstant
	private static final String PROP_MAXSIZE = "maxPointSize";
	@InlineStringConstant
	private static final String PROP_STATICZEROVALUEPOINTSIZE = "staticZeroValuePointSize";
	@InlineStringConstant
	private static final String PROP_FILLTRANS = "color.fillTransparency";
	@InlineStringConstant
	private static final String PROP_POINTTRANS = "color.pointTransparency";

	/**
	 * Region layer properties; PROP_REGION_PALETTE and PROP_REGION_MAPDATA are also reached
	 * through the combined table.
	 */
	@InlineStringConstant
	private static final String PROP_REGION_PALETTE = "region.palette";
	@InlineStringConstant
	private static final String PROP_REGION_TRANSPARENCY = "region.transparency";
	@InlineStringConstant
	private static final String PROP_REGION_MAPDATA = "region.mapData";

	/**
	 * Point layer properties; the combined table also uses the palette, map data, default size and
	 * legend title keys from this group.
	 */
	@InlineStringConstant
	private static final String PROP_POINT_PALETTE = "point.palette";
	@InlineStringConstant
	private static final String PROP_POINT_TRANSPARENCY = "point.transparency";
	@InlineStringConstant
	private static final String PROP_POINT_MAPDATA = "point.mapData";
	@InlineStringConstant
	private static final String PROP_POINT_MINSIZE = "point.minSize";
	@InlineStringConstant
	private static final String PROP_POINT_MAXSIZE = "point.maxSize";
	@InlineStringConstant
	private static final String PROP_POINT_DEFAULTSIZE = "point.defaultSize";
	@InlineStringConstant
	private static final String PROP_POINT_STATICZEROVALUESIZE = "point.staticZeroValueSize";

	/**
	 * The selectors match the legend groups declared as "g.legend size" and "g.legend point" in
	 * getGroupStructure.
	 */
	@InlineStringConstant
	private static final String PROP_POINT_LEGEND_SIZE_TITLE = "legend.pointsize.title";
	@InlineStringConstant
	private static final String PROP_POINT_LEGEND_COLOR_TITLE = "legend.pointcolor.title";
	@InlineStringConstant
	private static final String SELECTOR_POINTSIZE_LEGEND = "g.legend.size";
	@InlineStringConstant
	private static final String SELECTOR_POINTCOLOR_LEGEND = "g.legend.point";

	/**
	 * Properties for the latitude/longitude point layer, reached only through
	 * _latlongLayerMapping.
	 */
	@InlineStringConstant
	private static final String PROP_LATLONG_PALETTE = "latlong.palette";
	@InlineStringConstant
	private static final String PROP_LATLONG_TRANSPARENCY = "latlong.transparency";
	@InlineStringConstant
	private static final String PROP_LATLONG_MINSIZE = "latlong.minSize";
	@InlineStringConstant
	private static final String PROP_LATLONG_MAXSIZE = "latlong.maxSize";
	@InlineStringConstant
	private static final String PROP_LATLONG_DEFAULTSIZE = "latlong.defaultSize";
	@InlineStringConstant
	private static final String PROP_LATLONG_STATICZEROVALUESIZE = "latlong.staticZeroValueSize";

	/**
	 * The selectors match the groups "g.legend latlongSize" and "g.legend latlongPoint" in
	 * getGroupStructure.
	 */
	@InlineStringConstant
	private static final String PROP_LATLONG_LEGEND_SIZE_TITLE = "legend.latlong.pointsize.title";
	@InlineStringConstant
	private static final String PROP_LATLONG_LEGEND_COLOR_TITLE = "legend.latlong.pointcolor.title";
	@InlineStringConstant
	private static final String SELECTOR_LATLONG_POINTSIZE_LEGEND = "g.legend.latlongSize";
	@InlineStringConstant
	private static final String SELECTOR_LATLONG_POINTCOLOR_LEGEND = "g.legend.latlongPoint";

	@InlineStringConstant
	private static final String ELEMENT_SHAPE_SELECTOR = ".element-shape";

	/**
	 * Normalized keys. The layer setup methods look names up by these keys in whichever mapping
	 * table they are given, so one method serves every layer kind. Several share their string with
	 * a raw slot name, such as "featureLvl1", so some table entries map a name to itself.
	 */
	@InlineStringConstant
	private static final String NORM_DATASLOT_FEATURE_LVL1 = "featureLvl1";
	@InlineStringConstant
	private static final String NORM_DATASLOT_FEATURE_LVL2 = "featureLvl2";
	@InlineStringConstant
	private static final String NORM_DATASLOT_FEATURE_LVL3 = "featureLvl3";
	@InlineStringConstant
	private static final String NORM_DATASLOT_FILL = "fill";
	@InlineStringConstant
	private static final String NORM_DATASLOT_POINTSIZE = "pointSize";
	@InlineStringConstant
	private static final String NORM_DATASLOT_POINTCOLOR = "pointColor";
	@InlineStringConstant
	private static final String NORM_PROP_REGION_PALETTE = "region.palette";
	@InlineStringConstant
	private static final String NORM_PROP_REGION_ALT_PALETTE = "region.alt.palette";
	@InlineStringConstant
	private static final String NORM_PROP_REGION_TRANSPARENCY = "region.transparency";
	@InlineStringConstant
	private static final String NORM_PROP_REGION_MAPDATA = "region.mapData";
	@InlineStringConstant
	private static final String NORM_PROP_POINT_PALETTE = "point.palette";
	@InlineStringConstant
	private static final String NORM_PROP_POINT_ALT_PALETTE = "point.alt.palette";
	@InlineStringConstant
	private static final String NORM_PROP_POINT_TRANSPARENCY = "point.transparency";
	@InlineStringConstant
	private static final String NORM_PROP_POINT_MAPDATA = "point.mapData";
	@InlineStringConstant
	private static final String NORM_PROP_POINT_MINSIZE = "point.minSize";
	@InlineStringConstant
	private static final String NORM_PROP_POINT_MAXSIZE = "point.maxSize";
	@InlineStringConstant
	private static final String NORM_PROP_POINT_DEFAULTSIZE = "point.defaultSize";
	@InlineStringConstant
	private static final String NORM_PROP_POINT_STATICZEROVALUESIZE = "point.staticZeroValueSize";
	@InlineStringConstant
	private static final String NORM_PROP_LEGEND_SIZE_TITLE = "legend.pointsize.title";
	@InlineStringConstant
	private static final String NORM_PROP_LEGEND_COLOR_TITLE = "legend.pointcolor.title";
	@InlineStringConstant
	private static final String NORM_LEGEND_POINTSIZE = "pointSize";
	@InlineStringConstant
	private static final String NORM_LEGEND_POINTCOLOR = "pointColor";
	@InlineStringConstant
	private static final String NORM_SELECTOR_POINTSIZE_LEGEND = "sizeLegend";
	@InlineStringConstant
	private static final String NORM_SELECTOR_POINTCOLOR_LEGEND = "colorLegend";
	/**
	 * Keys under which region and point type data are attached to a data layer with setTypeData.
	 */
	@InlineStringConstant
	private static final String TYPE_REGION = "region";
	@InlineStringConstant
	private static final String TYPE_POINT = "point";

	/**
	 * Pairs an event name with its callback so handlers passed to on() before the map exists can
	 * be attached when draw() creates it.
	 */
	private class EventHandler {
		public final String eventName;
		public final Controller.BundleEventCallback callback;

		public EventHandler(String _eventName, Controller.BundleEventCallback _callback) {
			this.eventName = _eventName;
			this.callback = _callback;
		}
	}

	// used to delay initialization until the map is ready
	private class DelayedInit {
		/**
		 * A null object field means no change was recorded for that setting, and the "style.load"
		 * handler skips it. Data layers and the two booleans are applied unconditionally. Each
		 * waiting draw overwrites the fields, so only the newest values reach the map.
		 */
		public RectStruct chartRect = null;
		public ArrayEx<TiledmapV2DataLayer> dataLayers = null;
		public boolean resetData;
		public boolean combinedLayers;
		public Integer maxZoom = null;
		public String mapLocale = null;
		public String mapStyle = null;
		public Double maxPointSize = null;
		public boolean autoZoom;

		public DelayedInit() {
		}

		public void setChartRect(RectStruct _chartRect) {
			chartRect = _chartRect;
		}

		/**
		 * The layers and both flags are stored together because the map receives them in a single
		 * setDataLayers call.
		 */
		public void setDataLayers(ArrayEx<TiledmapV2DataLayer> _dataLayers,
				boolean _resetData, boolean _combinedLayers) {
			dataLayers = _dataLayers;
			resetData = _resetData;
			combinedLayers = _combinedLayers;
		}

		public void setMaxZoom(Integer _maxZoom) {
			maxZoom = _maxZoom;
		}

		public void setMapLocale(String _mapLocale) {
			mapLocale = _mapLocale;
		}

		public void setMapStyle(String _mapStyle) {
			mapStyle = _mapStyle;
		}

		public void setMaxPointSize(Double _size) {
			maxPointSize = _size;
		}

		public void setAutoZoom(boolean _autoZoom) {
			autoZoom = _autoZoom;
		}
	}

	// forwards map events to a bundle event callback
	private class EventCallback implements TiledmapV2NativeSubComponent.TiledMapEventCallback {
		/**
		 * Used for handlers replayed in draw(); it forwards the map's event map to the bundle
		 * callback unchanged.
		 */
		private final Controller.BundleEventCallback callback;

		public EventCallback(Controller.BundleEventCallback _callback) {
			this.callback = _callback;
		}

		public void onEvent(OMap<String, Object> _e) {
			this.callback.onEvent(_e);
		}
	}

	// helps to keep all geo data together
	private class GeoData {

		/**
		 * Degrees after validation; when invalidLatLong is true the input was rejected and
		 * latitude and longitude are both 0.
		 */
		public String caption;
		public double latitude;
		public double longitude;
		public String featureId;
		public boolean invalidLatLong;

		public GeoData(String _caption, Double _latitude, Double _longitude,
				String _featureId) {
			this.caption = _caption;
			
			// Only a valid pair is kept. The longitude is wrapped into [-180, 180], so 190 becomes
			// -170.
			if (isValidLatLong(_latitude, _longitude)) {
				this.latitude = _latitude;
				this.longitude = normalizeLongitude(_longitude);
				this.invalidLatLong = false;
			} else {
				this.latitude = 0;
				this.longitude = 0;
				this.invalidLatLong = true;
			}

			this.featureId = _featureId;
		}

		/**
		 * Latitude must lie strictly between -90 and 90, so exactly 90 or -90 is rejected.
		 * Longitude only has to be non-null because normalizeLongitude wraps any value.
		 */
		private boolean isValidLatLong(Double _latitude, Double _longitude) {
			if (_latitude == null
					|| _latitude >= 90
					|| _latitude <= -90
					|| _longitude == null) {
				return false;
			}

			return true;
		}

		/**
		 * Steps by whole turns of 360 toward the range until the value lies in [-180, 180]. -540
		 * becomes -180 after one step, and 530 becomes 170.
		 */
		private double normalizeLongitude(Double _longitude) {
			double longitude = (double) _longitude;
			double correction = _longitude < 0 ? 360 : -360;

			while (longitude < -180 || longitude > 180) {
				longitude += correction;
			}

			return longitude;
		}
	}

	/**
	 * Holds the row accessors for the four GeoData parts; any of them may be null.
	 */
	private class GeoDataAccessor {
		private SingleValueFunction<Object, Object> captionAccessor;
		private SingleValueFunction<Object, Object> latitudeAccessor;
		private SingleValueFunction<Object, Object> longitudeAccessor;
		private SingleValueFunction<Object, Object> featureIdAccessor;

		public GeoDataAccessor(SingleValueFunction<Object, Object> _caption,
				SingleValueFunction<Object, Object> _latitude,
				SingleValueFunction<Object, Object> _longitude,
				SingleValueFunction<Object, Object> _featureId) {
			this.captionAccessor = _caption;
			this.latitudeAccessor = _latitude;
			this.longitudeAccessor = _longitude;
			this.featureIdAccessor = _featureId;
		}

		/**
		 * Returns a row function that builds a new GeoData for each row. A missing caption or
		 * feature-id accessor yields null, while a missing latitude or longitude accessor yields
		 * 0, which passes validation. Values are cast to String and Double, so a slot returning
		 * any other type throws ClassCastException.
		 */
		public SingleValueFunction<Object, Object> getAccessor() {
			final GeoDataAccessor self = this;

			return new SingleValueFunction<Object, Object>() {

				@Override
				public Object getValue(Object _data) {
					return new GeoData(
							self.captionAccessor != null ? (String) self.captionAccessor
									.getValue(_data) : null,
							self.latitudeAccessor != null ? (Double) self.latitudeAccessor
									.getValue(_data) : Double.valueOf(0),
							self.longitudeAccessor != null ? (Double) self.longitudeAccessor
									.getValue(_data) : Double.valueOf(0),
							self.featureIdAccessor != null ? (String) self.featureIdAccessor
									.getValue(_data) : null);
				}
			};
		}
	}

	// bounds of the entire world map
	private static final double[][] BASE_BOUNDS = { { -180, -85.05112 },
			{ 180, 85.05112 } };

	/**
	 * Indices into _legends. Combined and point layers share 0 and 1, the latlong layer uses 2 and
	 * 3, and region uses 4. getLegendCount returns 5 to cover them, and the legend groups in
	 * getGroupStructure follow this order.
	 */
	private static final int LEGEND_POINTSIZE = 0, LEGEND_POINTCOLOR = 1,
			LEGEND_LATLONG_POINTSIZE = 2, LEGEND_LATLONG_POINTCOLOR = 3,
			LEGEND_REGIONCOLOR = 4;

	/**
	 * Created on the first draw that passes the token and data model checks and kept afterwards.
	 * It is null before that, so every action and locator checks it.
	 */
	private TiledmapV2NativeSubComponentImpl _mapComponent;
	/**
	 * Set to true only by the "style.load" handler; until then draw() stores settings in
	 * _delayedInit instead of sending them.
	 */
	private boolean _mapInitialized;
	/**
	 * Kept in a field so the handler can pass itself to off() and therefore run once.
	 */
	private TiledmapV2NativeSubComponent.TiledMapEventCallback _mapInitializedCallback;
	/**
	 * Values from the previous completed draw, compared with the new ones so unchanged settings
	 * are not sent again.
	 */
	private Integer _maxZoom;
	private String _mapLocale;
	private String _mapStyle;
	/**
	 * Every handler given to on(), in call order; they are replayed when the map is created.
	 */
	private ArrayEx<EventHandler> _registeredEventHandlers;
	/**
	 * Copy of the previous chart rectangle. Every path that compares against it runs only after a
	 * completed draw has set it, so it is non-null there.
	 */
	private RectStruct _lastChartRect;
	/**
	 * Tables from normalized keys to real slot or property names, one per layer kind, filled in
	 * setup().
	 */
	private OMap<String, String> _combinedLayerMapping;
	private OMap<String, String> _regionLayerMapping;
	private OMap<String, String> _pointLayerMapping;
	private OMap<String, String> _latlongLayerMapping;
	/**
	 * Tables from normalized legend keys to legend indices.
	 */
	private OMap<String, Integer> _combinedLegendMapping;
	private OMap<String, Integer> _pointLegendMapping;
	private OMap<String, Integer> _latlongLegendMapping;
	/**
	 * Created by draw() only while the map exists but has not yet loaded its style.
	 */
	private DelayedInit _delayedInit;

	protected TiledmapV2View(BundleContext context) {
		super(context);
	}

	/**
	 * Binds the bundle actions to the map component and builds the mapping tables and handler
	 * list. It must run before on() or draw(), which dereference them.
	 */
	public void setup() {
		super.setup();

		// Captured so each operation reads the view's _mapComponent when it is called, not when it
		// is registered.
		final TiledmapV2View self = this;

		// register actions
		ActionImpl action = (ActionImpl) context.actions.action("highlight");
		// highlight, select and deselect receive the item list as their first argument; before the
		// map exists each call is ignored.
		action.setOperation(new ActionOperation() {

			@SuppressWarnings("unchecked")
			@Override
			public void call(Object... args) {
				if (self._mapComponent != null) {
					self._mapComponent.highlightAction((ArrayEx<Object>) args[0]);
				}
			}

		});

		action = (ActionImpl) context.actions.action("select");
		action.setOperation(new ActionOperation() {

			@SuppressWarnings("unchecked")
			@Override
			public void call(Object... args) {
				if (self._mapComponent != null) {
					self._mapComponent.selectAction((ArrayEx<Object>) args[0]);
				}
			}

		});

		action = (ActionImpl) context.actions.action("deselect");
		action.setOperation(new ActionOperation() {

			@SuppressWarnings("unchecked")
			@Override
			public void call(Object... args) {
				if (self._mapComponent != null) {
					self._mapComponent
							.deselectAction((ArrayEx<Object>) args[0]);
				}
			}

		});

		action = (ActionImpl) context.actions.action("deselectAll");
		action.setOperation(new ActionOperation() {

			@Override
			public void call(Object... args) {
				if (self._mapComponent != null) {
					self._mapComponent.deselectAllAction();
				}
			}

		});

		// locate and zoom expose objects through get(), and their call() does nothing. get()
		// answers only the id "locator" and returns null for any other id.
		action = (ActionImpl) context.actions.action("locate");
		action.setOperation(new ActionOperation() {

			@Override
			public TiledmapV2Locator get(String _id) {
				if (_id.equals("locator")) {
					return new TiledmapV2Locator() {
						@SuppressWarnings("unchecked")
						@Override
						public ArrayEx<Object> getItemsAtPoint(Point _point) {
							// Without a map, both queries return an empty array rather than null.
							if (self._mapComponent != null) {
								return self._mapComponent
										.getItemsAtPoint(_point);
							}
							return new ArrayEx<Object>();
						}

						@SuppressWarnings("unchecked")
						@Override
						public ArrayEx<Object> getItemsInRect(Point[] _points) {
							if (self._mapComponent != null) {
								return self._mapComponent
										.getItemsInRect(_points);
							}
							return new ArrayEx<Object>();
						}
					};
				}
				return null;
			}

			@Override
			public void call(Object... args) {
			}

		});

		action = (ActionImpl) context.actions.action("zoom");
		action.setOperation(new ActionOperation() {

			@Override
			public TiledmapV2State get(String _id) {
				// Only the id "state" is answered. Before the map exists getBoundingBox returns
				// null and setBoundingBox is ignored.
				if (_id.equals("state")) {
					return new TiledmapV2State() {

						@Override
						public Point[] getBoundingBox() {
							if (self._mapComponent != null) {
								return self._mapComponent.getBoundingBox();
							}
							return null;
						}

						@Override
						public void setBoundingBox(Point[] _bbox) {
							if (self._mapComponent != null) {
								self._mapComponent.setBoundingBox(_bbox);
							}
						}
					};
				}
				return null;
			}

			@Override
			public void call(Object... args) {
			}

		});

		// Combined table. Region fill reads the "value" slot, and points read "pointSize" and
		// "pointColor" from the same data set.
		_combinedLayerMapping = new OMap<String, String>();
		_combinedLayerMapping.put(DATASLOT_FEATURE_LVL1,
				NORM_DATASLOT_FEATURE_LVL1);
		_combinedLayerMapping.put(DATASLOT_FEATURE_LVL2,
				NORM_DATASLOT_FEATURE_LVL2);
		_combinedLayerMapping.put(DATASLOT_FEATURE_LVL3,
				NORM_DATASLOT_FEATURE_LVL3);
		_combinedLayerMapping.put(NORM_DATASLOT_FILL, DATASLOT_VALUE);
		_combinedLayerMapping.put(NORM_DATASLOT_POINTSIZE, DATASLOT_POINTSIZE);
		_combinedLayerMapping
				.put(NORM_DATASLOT_POINTCOLOR, DATASLOT_POINTCOLOR);
		// The region layer setup uses the alt key's property ("region.palette") unless it still
		// equals its default. So with region.palette untouched, this shared "color.palette"
		// decides the colors; any other region.palette value wins.
		_combinedLayerMapping.put(NORM_PROP_REGION_PALETTE, "color.palette");
		_combinedLayerMapping.put(NORM_PROP_REGION_ALT_PALETTE, PROP_REGION_PALETTE);
		_combinedLayerMapping.put(NORM_PROP_REGION_TRANSPARENCY, PROP_FILLTRANS);
		_combinedLayerMapping.put(NORM_PROP_REGION_MAPDATA, PROP_REGION_MAPDATA);
		_combinedLayerMapping.put(NORM_PROP_POINT_PALETTE, "color.palette");
		_combinedLayerMapping.put(NORM_PROP_POINT_ALT_PALETTE, PROP_POINT_PALETTE);
		_combinedLayerMapping.put(NORM_PROP_POINT_TRANSPARENCY, PROP_POINTTRANS);
		_combinedLayerMapping.put(NORM_PROP_POINT_MAPDATA, PROP_POINT_MAPDATA);
		// Combined points take min, max and static-zero sizes from the top-level properties, but
		// the default size from point.defaultSize.
		_combinedLayerMapping.put(NORM_PROP_POINT_MINSIZE, PROP_MINSIZE);
		_combinedLayerMapping.put(NORM_PROP_POINT_MAXSIZE, PROP_MAXSIZE);
		_combinedLayerMapping.put(NORM_PROP_POINT_DEFAULTSIZE,
				PROP_POINT_DEFAULTSIZE);
		_combinedLayerMapping.put(NORM_PROP_POINT_STATICZEROVALUESIZE,
				PROP_STATICZEROVALUEPOINTSIZE);
		_combinedLayerMapping.put(NORM_PROP_LEGEND_SIZE_TITLE,
				PROP_POINT_LEGEND_SIZE_TITLE);
		_combinedLayerMapping.put(NORM_PROP_LEGEND_COLOR_TITLE,
				PROP_POINT_LEGEND_COLOR_TITLE);
		_combinedLayerMapping.put(NORM_SELECTOR_POINTSIZE_LEGEND,
				SELECTOR_POINTSIZE_LEGEND);
		_combinedLayerMapping.put(NORM_SELECTOR_POINTCOLOR_LEGEND,
				SELECTOR_POINTCOLOR_LEGEND);

		// Combined points use the same legend indices as the point layer; the tabular and
		// multiTable branches of draw() are exclusive, so both never fill them in one draw.
		_combinedLegendMapping = new OMap<String, Integer>();
		_combinedLegendMapping.put(NORM_LEGEND_POINTSIZE, LEGEND_POINTSIZE);
		_combinedLegendMapping.put(NORM_LEGEND_POINTCOLOR, LEGEND_POINTCOLOR);

		// Region layer table. Both palette keys name region.palette, so the default fallback in
		// _setupRegionDataLayer reads the same property again.
		_regionLayerMapping = new OMap<String, String>();
		_regionLayerMapping.put(DATASLOT_FEATURE_LVL1,
				NORM_DATASLOT_FEATURE_LVL1);
		_regionLayerMapping.put(DATASLOT_FEATURE_LVL2,
				NORM_DATASLOT_FEATURE_LVL2);
		_regionLayerMapping.put(DATASLOT_FEATURE_LVL3,
				NORM_DATASLOT_FEATURE_LVL3);
		_regionLayerMapping.put(NORM_DATASLOT_FILL, DATASLOT_FILL);
		_regionLayerMapping.put(NORM_PROP_REGION_PALETTE, PROP_REGION_PALETTE);
		_regionLayerMapping.put(NORM_PROP_REGION_ALT_PALETTE, PROP_REGION_PALETTE);
		_regionLayerMapping.put(NORM_PROP_REGION_TRANSPARENCY,
				PROP_REGION_TRANSPARENCY);
		_regionLayerMapping.put(NORM_PROP_REGION_MAPDATA, PROP_REGION_MAPDATA);

		// Point layer table; feature slots keep their own names.
		_pointLayerMapping = new OMap<String, String>();
		_pointLayerMapping.put(DATASLOT_FEATURE_LVL1,
				NORM_DATASLOT_FEATURE_LVL1);
		_pointLayerMapping.put(DATASLOT_FEATURE_LVL2,
				NORM_DATASLOT_FEATURE_LVL2);
		_pointLayerMapping.put(DATASLOT_FEATURE_LVL3,
				NORM_DATASLOT_FEATURE_LVL3);
		_pointLayerMapping.put(NORM_DATASLOT_POINTSIZE, DATASLOT_POINTSIZE);
		_pointLayerMapping.put(NORM_DATASLOT_POINTCOLOR, DATASLOT_POINTCOLOR);
		_pointLayerMapping.put(NORM_PROP_POINT_PALETTE, PROP_POINT_PALETTE);
		_pointLayerMapping.put(NORM_PROP_POINT_ALT_PALETTE, PROP_POINT_PALETTE);
		_pointLayerMapping.put(NORM_PROP_POINT_TRANSPARENCY,
				PROP_POINT_TRANSPARENCY);
		_pointLayerMapping.put(NORM_PROP_POINT_MAPDATA, PROP_POINT_MAPDATA);
		_pointLayerMapping.put(NORM_PROP_POINT_MINSIZE, PROP_POINT_MINSIZE);
		_pointLayerMapping.put(NORM_PROP_POINT_MAXSIZE, PROP_POINT_MAXSIZE);
		_pointLayerMapping.put(NORM_PROP_POINT_DEFAULTSIZE,
				PROP_POINT_DEFAULTSIZE);
		_pointLayerMapping.put(NORM_PROP_POINT_STATICZEROVALUESIZE,
				PROP_POINT_STATICZEROVALUESIZE);
		_pointLayerMapping.put(NORM_PROP_LEGEND_SIZE_TITLE,
				PROP_POINT_LEGEND_SIZE_TITLE);
		_pointLayerMapping.put(NORM_PROP_LEGEND_COLOR_TITLE,
				PROP_POINT_LEGEND_COLOR_TITLE);
		_pointLayerMapping.put(NORM_SELECTOR_POINTSIZE_LEGEND,
				SELECTOR_POINTSIZE_LEGEND);
		_pointLayerMapping.put(NORM_SELECTOR_POINTCOLOR_LEGEND,
				SELECTOR_POINTCOLOR_LEGEND);

		_pointLegendMapping = new OMap<String, Integer>();
		_pointLegendMapping.put(NORM_LEGEND_POINTSIZE, LEGEND_POINTSIZE);
		_pointLegendMapping.put(NORM_LEGEND_POINTCOLOR, LEGEND_POINTCOLOR);

		// The latlong table has no feature-level or map data entries, because draw() places these
		// rows by coordinate or object slots it picks itself.
		_latlongLayerMapping = new OMap<String, String>();
		_latlongLayerMapping.put(NORM_DATASLOT_POINTSIZE,
				DATASLOT_LATLONG_POINTSIZE);
		_latlongLayerMapping.put(NORM_DATASLOT_POINTCOLOR,
				DATASLOT_LATLONG_POINTCOLOR);
		_latlongLayerMapping.put(NORM_PROP_POINT_PALETTE, PROP_LATLONG_PALETTE);
		_latlongLayerMapping
				.put(NORM_PROP_POINT_ALT_PALETTE, PROP_LATLONG_PALETTE);
		_latlongLayerMapping.put(NORM_PROP_POINT_TRANSPARENCY,
				PROP_LATLONG_TRANSPARENCY);
		_latlongLayerMapping.put(NORM_PROP_POINT_MINSIZE, PROP_LATLONG_MINSIZE);
		_latlongLayerMapping.put(NORM_PROP_POINT_MAXSIZE, PROP_LATLONG_MAXSIZE);
		_latlongLayerMapping.put(NORM_PROP_POINT_DEFAULTSIZE,
				PROP_LATLONG_DEFAULTSIZE);
		_latlongLayerMapping.put(NORM_PROP_POINT_STATICZEROVALUESIZE,
				PROP_LATLONG_STATICZEROVALUESIZE);
		_latlongLayerMapping.put(NORM_PROP_LEGEND_SIZE_TITLE,
				PROP_LATLONG_LEGEND_SIZE_TITLE);
		_latlongLayerMapping.put(NORM_PROP_LEGEND_COLOR_TITLE,
				PROP_LATLONG_LEGEND_COLOR_TITLE);
		_latlongLayerMapping.put(NORM_SELECTOR_POINTSIZE_LEGEND,
				SELECTOR_LATLONG_POINTSIZE_LEGEND);
		_latlongLayerMapping.put(NORM_SELECTOR_POINTCOLOR_LEGEND,
				SELECTOR_LATLONG_POINTCOLOR_LEGEND);

		// Indices 2 and 3 let latlong legends show beside the point legends of the same multiTable
		// draw.
		_latlongLegendMapping = new OMap<String, Integer>();
		_latlongLegendMapping
				.put(NORM_LEGEND_POINTSIZE, LEGEND_LATLONG_POINTSIZE);
		_latlongLegendMapping.put(NORM_LEGEND_POINTCOLOR,
				LEGEND_LATLONG_POINTCOLOR);

		_registeredEventHandlers = new ArrayEx<EventHandler>();
		_delayedInit = null;
	}

	/**
	 * Registers the handler on the base view, attaches it to the live map when there is one, and
	 * always records it. A map created later by draw() therefore still receives it.
	 */
	public void on(String _eventName, final Controller.BundleEventCallback _callback) {
		super.on(_eventName, _callback);

		if (_mapComponent != null) {
			_mapComponent.on(_eventName, new TiledmapV2NativeSubComponent.TiledMapEventCallback() {

				public void onEvent(OMap<String, Object> _e) {
					_callback.onEvent(_e);
				}
			});
		}

		// Recording happens even when the map already exists. Replay only runs when the map is
		// created, which happens once, so no handler is attached twice.
		_registeredEventHandlers.add(new EventHandler(_eventName, _callback));
	}

	/**
	 * Returns null on every path, with all work done inside the call. In order, it checks the
	 * token, prepares the node, validates the model, configures legends, builds data layers for
	 * the model id, lays out and draws legends, then creates, updates or defers the map.
	 */
	public AsyncDrawOperation draw() {
		// access token of the map component
		String accessToken = getStringProperty(TILEDMAP_TOKEN);
		// Leaving here skips preDraw and map creation, so a later draw that has a token still
		// takes the first-draw path.
		if (accessToken == null || accessToken.equals("")) {
			return null;
		}

		final TiledmapV2View self = this;
		super.preDraw("g.vizlibrary-tiledmap");

		// allow mouse interaction on this area
		context.node.selectAll("g.legends").style("pointer-events", "all");

		// An invalid data model stops the draw after preDraw; the saved state and update flags
		// stay as they were.
		if (!super.validateDataModel("*")) {
			return null;
		}

		// setup legends
		String legendPosition = super.getLegendPosition();
		// Visibility and position apply to all legends; the per-layer setup below then hides or
		// shows individual indices.
		boolean showLegend = super.isShowLegend();
		_legends.visible(showLegend)
				.position(legendPosition).transition(false, 0)
				.setPreExecute(context.getPreExecute());

		// get properties and data
		Integer maxZoom = (Integer) super
				.getProperty(TILEDMAP_MAXZOOM);
		// An empty locale property counts as unset and falls back to the context locale, so
		// mapLocale is never null in the equals comparisons later.
		String mapLocale = super
				.getStringPropertyEmptyAsNull(TILEDMAP_MAPLOCALE);
		if (mapLocale == null) {
			mapLocale = context.locale();
		}
		String mapStyle = super.getStringProperty(TILEDMAP_STYLE);
		boolean combinedLayers = false;
		ArrayEx<TiledmapV2DataLayer> dataLayers = new ArrayEx<TiledmapV2DataLayer>();

		// Only the "tabular" and "multiTable" model ids produce layers; any other id leaves
		// dataLayers empty.
		if (self.dataModel.getDescriptor().id().equals("tabular")) {
			// combined tabular data
			combinedLayers = true;

			DataSet combinedDataSet = self.dataModel.dataset(DATASET_DATA);
			ArrayEx<Object> data = ObjectConverter
					.listToArray((List<Object>) combinedDataSet.data());

			// The geoJson property is either the map data array itself or an object whose
			// "mapboxData" entry holds it; when absent, the layer gets null map data.
			Object geoJson = getProperty(TILEDMAP_GEOJSON);
			JSONArray mapData = null;

			if (geoJson != null) {
				if (geoJson instanceof JSONArray) {
					mapData = (JSONArray) geoJson;
				} else {
					mapData = (JSONArray) ((JSONObject) geoJson)
							.get("mapboxData");
				}
			}

			// A single layer named "data" carries both region and point type data.
			TiledmapV2DataLayerImpl dataLayer = new TiledmapV2DataLayerImpl(
					DATASET_DATA);
			dataLayers.add(dataLayer);
			dataLayer.setData(data);
			dataLayer.setMapData(mapData);

			// Slot names come from the combined table, and an entry is null when its slot is not
			// bound.
			final DataSlotEntry dseFeatureLvl1 = combinedDataSet.slot(
					_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL1))
					.entry();
			final DataSlotEntry dseFeatureLvl2 = combinedDataSet.slot(
					_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL2))
					.entry();
			final DataSlotEntry dseFeatureLvl3 = combinedDataSet.slot(
					_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL3))
					.entry();
			final DataSlotEntry dsePointSize = combinedDataSet.slot(
					_combinedLayerMapping.get(NORM_DATASLOT_POINTSIZE))
					.entry();
			final DataSlotEntry dsePointColor = combinedDataSet.slot(
					_combinedLayerMapping.get(NORM_DATASLOT_POINTCOLOR))
					.entry();

			// One accessor is added for each of the three levels, bound or not, so positions 0 to
			// 2 line up with levels 1 to 3.
			ArrayList<Object> featureAccessors = new ArrayEx<Object>();
			featureAccessors.add(super.accessorOf(dseFeatureLvl1));
			featureAccessors.add(super.accessorOf(dseFeatureLvl2));
			featureAccessors.add(super.accessorOf(dseFeatureLvl3));
			dataLayer.setFeatureAccessors((ArrayEx<Object>) (Object) featureAccessors);

			// Region coloring needs level 1; without it the region legend is hidden.
			if (dseFeatureLvl1 != null) {
				_setupRegionDataLayer(dataLayer, combinedDataSet, data,
						_combinedLayerMapping, showLegend);
			} else {
				_legends.visible(LEGEND_REGIONCOLOR, false);
			}

			// Points need level 1 plus a size or color slot. They are marked as geo data when the
			// level-1 slot's type is "object".
			if (dseFeatureLvl1 != null
					&& (dsePointSize != null || dsePointColor != null)) {
				_setupPointDataLayer(dataLayer, combinedDataSet, data,
						_combinedLayerMapping, _pointLegendMapping,
						dseFeatureLvl1.type() == "object", showLegend);
			} else {
				_legends.visible(LEGEND_POINTSIZE, false);
				_legends.visible(LEGEND_POINTCOLOR, false);
			}

			// Tabular data has no latitude/longitude layer.
			_legends.visible(LEGEND_LATLONG_POINTSIZE, false);
			_legends.visible(LEGEND_LATLONG_POINTCOLOR, false);
		} else if (self.dataModel.getDescriptor().id().equals("multiTable")) {
			// multi tabular data
			DataSet regionDataSet = self.dataModel.dataset(DATASET_DATA_REGION);
			// Each of the three sets is optional; a set without data hides its legends (latlong
			// only when its data is null).
			DataSet pointDataSet = self.dataModel.dataset(DATASET_DATA_POINT);
			DataSet latlongDataSet = self.dataModel
					.dataset(DATASET_DATA_LATLONG);
			DataSlotEntry dseFeatureLvl1;
			DataSlotEntry dseFeatureLvl2;
			DataSlotEntry dseFeatureLvl3;
			ArrayList<Object> featureAccessors;

			if (regionDataSet.data() != null) {
				ArrayEx<Object> data = ObjectConverter
						.listToArray((List<Object>) regionDataSet.data());
				TiledmapV2DataLayerImpl regionLayer = new TiledmapV2DataLayerImpl(
						DATASET_DATA_REGION);
				dataLayers.add(regionLayer);
				regionLayer.setData(data);
				// Map data for this layer is the region.mapData property cast to JSONArray.
				regionLayer.setMapData((JSONArray) getProperty(_combinedLayerMapping
						.get(NORM_PROP_REGION_MAPDATA)));

				// Feature slots are looked up through the combined table, whose entries for these
				// keys give the same names as the region and point tables.
				dseFeatureLvl1 = regionDataSet.slot(
						_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL1))
						.entry();
				dseFeatureLvl2 = regionDataSet.slot(
						_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL2))
						.entry();
				dseFeatureLvl3 = regionDataSet.slot(
						_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL3))
						.entry();

				featureAccessors = new ArrayEx<Object>();
				featureAccessors.add(super.accessorOf(dseFeatureLvl1));
				featureAccessors.add(super.accessorOf(dseFeatureLvl2));
				featureAccessors.add(super.accessorOf(dseFeatureLvl3));
				regionLayer.setFeatureAccessors((ArrayEx<Object>) (Object) featureAccessors);

				_setupRegionDataLayer(regionLayer, regionDataSet, data,
						_regionLayerMapping, showLegend);
			} else {
				_legends.visible(LEGEND_REGIONCOLOR, false);
			}

			// The geo flag here also requires a bound level-1 slot, since the data set may lack
			// one.
			if (pointDataSet.data() != null) {
				ArrayEx<Object> data = ObjectConverter
						.listToArray((List<Object>) pointDataSet.data());
				TiledmapV2DataLayerImpl pointLayer = new TiledmapV2DataLayerImpl(
						DATASET_DATA_POINT);
				dataLayers.add(pointLayer);
				pointLayer.setData(data);
				pointLayer.setMapData((JSONArray) getProperty(_combinedLayerMapping
						.get(NORM_PROP_POINT_MAPDATA)));

				dseFeatureLvl1 = pointDataSet.slot(
						_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL1))
						.entry();
				dseFeatureLvl2 = pointDataSet.slot(
						_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL2))
						.entry();
				dseFeatureLvl3 = pointDataSet.slot(
						_combinedLayerMapping.get(NORM_DATASLOT_FEATURE_LVL3))
						.entry();

				featureAccessors = new ArrayEx<Object>();
				featureAccessors.add(super.accessorOf(dseFeatureLvl1));
				featureAccessors.add(super.accessorOf(dseFeatureLvl2));
				featureAccessors.add(super.accessorOf(dseFeatureLvl3));
				pointLayer.setFeatureAccessors((ArrayEx<Object>) (Object) featureAccessors);

				_setupPointDataLayer(pointLayer, pointDataSet, data,
						_pointLayerMapping, _pointLegendMapping,
						dseFeatureLvl1 != null
								&& dseFeatureLvl1.type() == "object",
						showLegend);
			} else {
				_legends.visible(LEGEND_POINTSIZE, false);
				_legends.visible(LEGEND_POINTCOLOR, false);
			}

			// Latitude and longitude slots are read by raw name, not through a mapping table.
			if (latlongDataSet.data() != null) {
				DataSlotEntry dseLatitude = latlongDataSet.slot(DATASLOT_LATITUDE).entry();
				DataSlotEntry dseLongitude = latlongDataSet.slot(DATASLOT_LONGITUDE).entry();
				DataSlotEntry dseLabel = latlongDataSet.slot(DATASLOT_LABEL).entry();
				// hasGeo needs only one bound coordinate slot and is also passed to the point
				// setup as the geo flag.
				boolean hasGeo = dseLatitude != null || dseLongitude != null;
				
				if (hasGeo) {
					featureAccessors = new ArrayEx<Object>();
					
					// Precedence: an object-typed latitude, then an object-typed longitude, then
					// an object-typed label becomes the single accessor. Only when none is
					// object-typed and both coordinates are bound is a GeoData accessor built from
					// label, latitude and longitude. A lone numeric latitude selects nothing.
					if (dseLatitude != null
							&& dseLatitude.type() == "object") {
						featureAccessors.add(super.accessorOf(dseLatitude));
					} else if (dseLongitude != null
							&& dseLongitude.type() == "object") {
						featureAccessors.add(super.accessorOf(dseLongitude));
					} else if (dseLabel != null
							&& dseLabel.type() == "object") {
						featureAccessors.add(super.accessorOf(dseLabel));
					} else if (dseLatitude != null && dseLongitude != null) {
						featureAccessors.add(_createGeoDataAccessor(dseLabel, dseLatitude, dseLongitude, null));
					}
					
					// No layer is added when no accessor was chosen.
					if (featureAccessors.size() > 0) {
						ArrayEx<Object> data = ObjectConverter
								.listToArray((List<Object>) latlongDataSet.data());
						TiledmapV2DataLayerImpl latlongLayer = new TiledmapV2DataLayerImpl(
								DATASET_DATA_LATLONG);
						dataLayers.add(latlongLayer);
						latlongLayer.setData(data);
						latlongLayer.setFeatureAccessors((ArrayEx<Object>) (Object) featureAccessors);

						_setupPointDataLayer(latlongLayer, latlongDataSet,
								data, _latlongLayerMapping,
								_latlongLegendMapping, hasGeo, showLegend);
					}
				}
			} else {
				_legends.visible(LEGEND_LATLONG_POINTSIZE, false);
				_legends.visible(LEGEND_LATLONG_POINTCOLOR, false);
			}
		}

		// layout legends and chart area
		if (super.updateType <= 1) {
			// Update types 0 and 1 redo the layout; higher types reuse the previous layout and
			// only redraw.
			super.prepareLayoutComponent();
			super.prepareLayoutSizables(_layoutComponent, false, false, false,
					false, _legends.anyVisible());
			_legends.preLayout(_layoutComponent);
			_layoutComponent.layout();
		}

		// Read on every draw, so a reused layout still yields its rectangle.
		RectStruct chartRect = _layoutComponent.elementRect();
		_legends.rectangle(_layoutComponent.legendRect());
		_legends.draw();

		// Map-wide maximum point size from point.maxSize, relative to the chart width. Unset with
		// a width of 600 gives 10, and the result never exceeds the width.
		double maxPointSize = evaluateSize(
				super.getStringProperty(PROP_POINT_MAXSIZE), chartRect.width,
				10);

		boolean autoZoom = (boolean) super
				.getBooleanProperty(TILEDMAP_AUTOZOOM);

		if (_mapComponent == null) {
			// initialize map since this is the first draw
			_mapComponent = new TiledmapV2NativeSubComponentImpl();
			// The first call passes true for resetData because there is no earlier data to keep.
			_mapComponent.accessToken(accessToken);
			_mapComponent.setContainerRect(chartRect);
			_mapComponent.setup(self.context.node);
			_mapComponent.setDataLayers(dataLayers, true, combinedLayers);
			_mapComponent.draw(context.node);
			_mapComponent.mapStyle(mapStyle);
			// Limits panning to BASE_BOUNDS, given as longitude/latitude corner pairs.
			_mapComponent.setMaxBounds(BASE_BOUNDS);

			// _maxZoom is null until a draw completes, so a non-null zoom property is sent on
			// creation.
			if (maxZoom != _maxZoom) {
				_mapComponent.setMaxZoom(maxZoom);
			}

			_mapComponent.setMapLocale(mapLocale);
			_mapComponent.setMaxPointSize(maxPointSize);
			_mapComponent.setAutoZoom(autoZoom);

			// restore event handlers
			if (_registeredEventHandlers.size() > 0) {
				// Attaches handlers that on() recorded before the map existed.
				for (int idx = 0, size = _registeredEventHandlers.size(); idx < size; idx++) {
					EventHandler evt = _registeredEventHandlers.get(idx);
					_mapComponent.on(evt.eventName, new EventCallback(
							evt.callback));
				}
			}

			// Runs on the first "style.load". It marks the map initialized, applies settings
			// gathered while waiting, then detaches itself.
			_mapInitializedCallback = new TiledmapV2NativeSubComponent.TiledMapEventCallback() {

				public void onEvent(OMap<String, Object> e) {
					// mark map as initialized
					self._mapInitialized = true;

					// Null fields are skipped; data layers and autoZoom are always applied from
					// the latest waiting draw.
					if (self._delayedInit != null) {
						if (self._delayedInit.chartRect != null) {
							self._mapComponent
									.setContainerRect(self._delayedInit.chartRect);
						}

						self._mapComponent.setDataLayers(
								self._delayedInit.dataLayers,
								self._delayedInit.resetData,
								self._delayedInit.combinedLayers);

						if (self._delayedInit.maxZoom != null) {
							self._mapComponent
									.setMaxZoom(self._delayedInit.maxZoom);
						}

						if (self._delayedInit.mapLocale != null) {
							self._mapComponent
									.setMapLocale(self._delayedInit.mapLocale);
						}

						if (self._delayedInit.mapStyle != null) {
							self._mapComponent
									.mapStyle(self._delayedInit.mapStyle);
						}

						if (self._delayedInit.maxPointSize != null) {
							self._mapComponent
									.setMaxPointSize(self._delayedInit.maxPointSize);
						}

						self._mapComponent
								.setAutoZoom(self._delayedInit.autoZoom);
					}

					// unregister from event
					self._mapComponent.off("style.load",
							self._mapInitializedCallback);
				}
			};

			// Until this event fires, later draws take the waiting branch below.
			_mapComponent.on("style.load", _mapInitializedCallback);
		} else if (_mapInitialized) {
			// Data is reset only for update type 0; other types keep the map's current data.
			boolean resetData = super.updateType == 0;

			// The container is resized only when the layout rectangle changed since the last draw.
			if (!_isRectEqual(_lastChartRect, chartRect)) {
				_mapComponent.setContainerRect(chartRect);
			}

			_mapComponent.setDataLayers(dataLayers, resetData, combinedLayers);

			// Map settings are refreshed only when the layout was redone; higher update types send
			// data layers alone.
			if (super.updateType <= 1) {
				if (maxZoom != _maxZoom) {
					_mapComponent.setMaxZoom(maxZoom);
				}

				if (!mapLocale.equals(_mapLocale)) {
					_mapComponent.setMapLocale(mapLocale);
				}

				if (!mapStyle.equals(_mapStyle)) {
					_mapComponent.mapStyle(mapStyle);
				}

				_mapComponent.setMaxPointSize(maxPointSize);
				_mapComponent.setAutoZoom(autoZoom);
			}

			// Fires "style.load" by hand when data was reset, or when settings were refreshed with
			// an unchanged style. A style change gets no manual fire. For update type 2, resetData
			// is false and 2 <= 1 fails, so nothing fires.
			if (resetData
					|| (super.updateType <= 1 && mapStyle.equals(_mapStyle))) {
				// fire the 'style.load' event directly since the map is
				// already initialized at this point
				_mapComponent.fire("style.load");
			}
		} else {
			// map is not yet initialized, delay setup of map component until it
			// is ready
			boolean resetData = super.updateType == 0;

			// Reused across waiting draws, so later draws overwrite earlier values.
			if (_delayedInit == null) {
				_delayedInit = new DelayedInit();
			}

			// Recorded only when the rectangle changed; otherwise the size given at creation, or
			// an earlier recorded one, stays.
			if (!_isRectEqual(_lastChartRect, chartRect)) {
				_delayedInit.setChartRect(chartRect);
			}

			_delayedInit.setDataLayers(dataLayers, resetData, combinedLayers);

			if (maxZoom != _maxZoom) {
				_delayedInit.setMaxZoom(maxZoom);
			}

			if (!mapLocale.equals(_mapLocale)) {
				_delayedInit.setMapLocale(mapLocale);
			}

			if (!mapStyle.equals(_mapStyle)) {
				_delayedInit.setMapStyle(mapStyle);
			}

			_delayedInit.setMaxPointSize(maxPointSize);
			_delayedInit.setAutoZoom(autoZoom);
		}

		// save state for next update
		_maxZoom = maxZoom;
		// Saved after every completed branch so the next draw compares against these values.
		_mapLocale = mapLocale;
		_mapStyle = mapStyle;
		// A separate copy, so the next comparison is against this draw's numbers rather than a
		// shared object.
		_lastChartRect = _cloneRect(chartRect);
		super.resetUpdate();

		return null;
	}
	
	/**
	 * Builds a GeoData row function from four slot entries; draw() passes null for the feature id.
	 */
	private SingleValueFunction<Object, Object> _createGeoDataAccessor(DataSlotEntry _captionEntry, DataSlotEntry _latEntry, DataSlotEntry _longEntry, DataSlotEntry _featureIdEntry) {
		return new GeoDataAccessor(super.accessorOf(_captionEntry), super.accessorOf(_latEntry), super.accessorOf(_longEntry), super.accessorOf(_featureIdEntry)).getAccessor();
	}
	
	/**
	 * Converts a size value with extent as reference. A null result falls back to defValue, and
	 * the result is clamped to [0, extent]. With extent 600, a converted 800 gives 600 and -5
	 * gives 0.
	 */
	private double evaluateSize(Object value, double extent, double defValue) {
		Double v = CSSConverter.convertCSSSizeToPixelNumber(value, extent, 10);
		double d = v != null ? v.doubleValue() : defValue;
		return Math.max(0, Math.min(d, extent));
	}

	/**
	 * One legend per index constant, 0 through 4.
	 */
	protected int getLegendCount() {
		return 5;
	}

	/**
	 * The legend groups appear in index order (size, point, latlongSize, latlongPoint, region),
	 * and their class names match the selectors used in legend setup.
	 */
	protected String[] getGroupStructure() {
		return new String[] { "defs", "g.vizlibrary vizlibrary-tiledmap", "(",
				"rect.background chart", "g.chart", "g.legends", "(",
				"g.legends-layout", "g.legend size", "g.legend point",
				"g.legend latlongSize", "g.legend latlongPoint",
				"g.legend region", ")", ")" };
	}

	/**
	 * Attaches region type data (value accessor, value range, palette, null color, transparency)
	 * to the layer and configures the region legend. _layerMap decides which slot and properties
	 * are read.
	 */
	private void _setupRegionDataLayer(TiledmapV2DataLayerImpl _dataLayer,
			DataSet _dataSet, ArrayEx<Object> _data,
			OMap<String, String> _layerMap, boolean _showLegend) {
		TiledmapV2RegionTypeDataImpl regionTypeData = new TiledmapV2RegionTypeDataImpl();
		String nullColor = super.getStringProperty("color.null");
		String nullColorDefault = ObjectConverter.toString(super.getPropertyDefault("color.null"));
		String currentPaletteId = super
				.getStringProperty(_layerMap.get(NORM_PROP_REGION_ALT_PALETTE));
		// Palette fallback: when the alt palette property equals its default, the primary palette
		// property is used. In combined mode, region.palette at its default yields color.palette.
		if (ObjectConverter.toString(super.getPropertyDefault(_layerMap.get(NORM_PROP_REGION_ALT_PALETTE))).equals(currentPaletteId)) {
			currentPaletteId = super
				.getStringProperty(_layerMap.get(NORM_PROP_REGION_PALETTE));
		}
		JSONObject jsonPalette = Library.palettes
				.getJSONPalette(currentPaletteId);
		// The value slot is "value" in combined mode and "fill" for the region layer; it may be
		// null.
		final DataSlotEntry dseValue = _dataSet.slot(
				_layerMap.get(NORM_DATASLOT_FILL)).entry();
		
		regionTypeData.setValueAccessor(super.accessorOf(dseValue));
		// With no value slot the range stays [0, 0].
		List<Object> valueExtent = new ArrayEx<Object>(new Object[] {
				0, 0 });

		if (dseValue != null) {
			if (dseValue.domain() != null) {
				valueExtent = dseValue.domain();
			} else {
				// Without a declared domain, the range is the min and max of the slot values over
				// all rows.
				valueExtent = Rave.extent(_data.toArray(), new ValueFunction<Object[], Object>() {
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public Object getValue(Object[] context, final Object data, int index,
							int groupIndex) {
						return dseValue.getValue(data);
					}
				});
			}
		}

		regionTypeData.minimumValue(ObjectConverter.toDouble(valueExtent.get(0)));
		regionTypeData.maximumValue(ObjectConverter.toDouble(valueExtent.get(1)));

		Palette featurePalette = Library.palettes.getPalette(currentPaletteId);
		// Binds the palette to the same data set and slot name as the value accessor.
		featurePalette.setData(_dataSet, _layerMap.get(NORM_DATASLOT_FILL));

		regionTypeData.setPaletteDef(jsonPalette);
		regionTypeData.setPalette(featurePalette);
		// An empty color.null property falls back to that property's default.
		regionTypeData.setNullColor(nullColor.equals("") ? nullColorDefault : nullColor);
		// Transparency is read from region.transparency directly, not through _layerMap.
		regionTypeData.setTransparency(super
				.getIntProperty(PROP_REGION_TRANSPARENCY));
		_dataLayer.setTypeData(TYPE_REGION, regionTypeData);

		// The region legend's visibility comes from converting the value entry to a boolean.
		if (_showLegend) {
			_legends
					.visible(LEGEND_REGIONCOLOR, ObjectConverter.toBoolean(dseValue))
					.selector(LEGEND_REGIONCOLOR,
							context.node.selectAll("g.legend.region"))
					.palette(LEGEND_REGIONCOLOR, featurePalette)
					.shape(LEGEND_REGIONCOLOR, "square")
					.title(LEGEND_REGIONCOLOR,
							context.getDataSlotLabel(
									"legend.regioncolor.title", dseValue))
					.titleFill(
							LEGEND_REGIONCOLOR,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fill")))
					.titleFontSize(
							LEGEND_REGIONCOLOR,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fontsize")))
					.titleFontFamily(
							LEGEND_REGIONCOLOR,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fontfamily")))
					.setDataSlot(LEGEND_REGIONCOLOR, dseValue);
		}
	}

	/**
	 * Attaches point type data (color and size accessors, size scale, default and static-zero
	 * sizes, palette, null color, transparency) to the layer and configures the size and color
	 * legends at the indices given by _legendMap.
	 */
	private void _setupPointDataLayer(TiledmapV2DataLayerImpl _dataLayer,
			DataSet _dataSet, ArrayEx<Object> _data,
			OMap<String, String> _layerMap,
			OMap<String, Integer> _legendMap, boolean _geoData, boolean _showLegend) {
		TiledmapV2PointTypeDataImpl pointTypeData = new TiledmapV2PointTypeDataImpl();
		String nullColor = super.getStringProperty("color.null");
		String nullColorDefault = ObjectConverter.toString(super.getPropertyDefault("color.null"));
		String currentPaletteId = super
				.getStringProperty(_layerMap.get(NORM_PROP_POINT_ALT_PALETTE));
		// Same default-based fallback as for regions. For the point and latlong tables both keys
		// name one property, so the fallback rereads it.
		if (ObjectConverter.toString(super.getPropertyDefault(_layerMap.get(NORM_PROP_POINT_ALT_PALETTE))).equals(currentPaletteId)) {
			currentPaletteId = super
				.getStringProperty(_layerMap.get(NORM_PROP_POINT_PALETTE));
		}

		final DataSlotEntry dsePointColor = _dataSet.slot(
				_layerMap.get(NORM_DATASLOT_POINTCOLOR)).entry();
		final DataSlotEntry dsePointSize = _dataSet.slot(
				_layerMap.get(NORM_DATASLOT_POINTSIZE)).entry();

		pointTypeData.setPointColorAccessor(super.accessorOf(dsePointColor));
		pointTypeData.setPointSizeAccessor(super.accessorOf(dsePointSize));
		// Geo flag chosen by draw(): the level-1 or latlong slot type decides how the map places
		// these rows.
		pointTypeData.setHasGeoData(_geoData);

		// Size domain: [0, 0] without a size slot, else the declared domain, else the extent of
		// slot values over all rows.
		List<Object> pointSizeDomain = new ArrayEx<Object>(new Object[] { 0, 0 });

		if (dsePointSize != null) {
			if (dsePointSize.domain() != null) {
				pointSizeDomain = dsePointSize.domain();
			} else {
				pointSizeDomain = Rave.extent(_data.toArray(), new ValueFunction<Object[], Object>() {
					@Override
					@SwiftMethodOverload(skipParameters = 1)
					public Object getValue(Object[] context, final Object data, int index,
							int groupIndex) {
						return dsePointSize.getValue(data);
					}
				});
			}
		}

		Palette pointPalette = Library.palettes.getPalette(currentPaletteId);
		pointPalette.setData(_dataSet, _layerMap.get(NORM_DATASLOT_POINTCOLOR));
		pointTypeData.setPalette(pointPalette);

		// determine size scale
		// the bundle's container; the bundle's own node when that is the scene's root
		SceneNode container = _chart.node().getParentNode();
		// Point sizes are measured against this bounding width, not against the chart rectangle
		// that draw() uses for maxPointSize.
		NodeRect bb = (container.getParentNode() != null ? container.getParentNode() : container)
				.getBoundingClientRect();
		final double min = evaluateSize(
				super.getStringProperty(_layerMap.get(NORM_PROP_POINT_MINSIZE)),
				bb.width, 10);
		final double max = evaluateSize(
				super.getStringProperty(_layerMap.get(NORM_PROP_POINT_MAXSIZE)),
				bb.width, 10);
		// An unset default size falls back to the midpoint of min and max; min 5 and max 25 give
		// 15.
		final double defaultSize = evaluateSize(
				super.getStringProperty(_layerMap
						.get(NORM_PROP_POINT_DEFAULTSIZE)), bb.width, (min + max)
						/ 2);

		// Maps the size domain linearly onto [min, max]. With domain [0, 100] and range [5, 25], a
		// value of 50 gives 15.
		final LinearScale pointSizeScale = Rave.scale.linear()
				.domain(pointSizeDomain)
				.range(new ArrayEx<Object>(new Object[] { min, 
						max}));

		pointTypeData.setPointSizeScale(pointSizeScale);
		pointTypeData.setDefaultPointSize(defaultSize);

		OrdinalScale nullColorPalette = null;
		if (pointSizeScale != null) {
			Object minValue = pointSizeScale.domain().get(0),
					maxValue = pointSizeScale.domain().get(1);

			// Both domain ends map to the single null color; used as the size legend's scale,
			// every swatch gets that color.
			nullColorPalette = Rave.scale
					.ordinal()
					.domain(new ArrayEx<Object>(new Object[] { minValue,
							maxValue }))
					.range(new ArrayEx<Object>(new Object[] { nullColor }));
		}

		pointTypeData.setNullColor(nullColor.equals("") ? nullColorDefault : nullColor);
		pointTypeData.setTransparency(super.getIntProperty(_layerMap
				.get(NORM_PROP_POINT_TRANSPARENCY)));

		String staticZeroValueSize = super.getStringProperty(_layerMap
				.get(NORM_PROP_POINT_STATICZEROVALUESIZE));
		// A null or empty static-zero size passes null; any other value is evaluated against the
		// bounding width, defaulting to 10.
		if (staticZeroValueSize == null || staticZeroValueSize.length() == 0) {
			pointTypeData.setStaticZeroValuePointSize(null);
		} else {
			pointTypeData.setStaticZeroValuePointSize(evaluateSize(
					staticZeroValueSize, bb.width, 10));
		}

		_dataLayer.setTypeData(TYPE_POINT, pointTypeData);

		if (_showLegend) {
			// Index 0 for combined and point layers, 2 for the latlong layer.
			int legendIndex = _legendMap.get(NORM_LEGEND_POINTSIZE);
			_legends
					.visible(legendIndex,
							ObjectConverter.toBoolean(dsePointSize))
					.selector(
							legendIndex,
							context.node.selectAll(_layerMap
									.get(NORM_SELECTOR_POINTSIZE_LEGEND)))
					.scale(legendIndex, (AbstractScale) nullColorPalette)
					.shape(legendIndex, "circle")
					.swatchSize(
							legendIndex,
							new ValueFunction<Object, Object>() {

								@Override
								public Object getValue(Object context, Object _data, int index,
										int groupIndex) {
									// Swatch area is π·r², with r the scaled size; r = 25 gives
									// about 1963.5.
									return Math.PI
											* Math.pow(ObjectConverter
													.toDouble(ObjectConverter
															.toDouble(pointSizeScale
																	.getValue(
																			null,
																			_data,
																			index,
																			groupIndex))), 2);
								}
							})
					.title(legendIndex,
							context.getDataSlotLabel(_layerMap
									.get(NORM_PROP_LEGEND_SIZE_TITLE),
									dsePointSize))
					.titleFill(
							legendIndex,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fill")))
					.titleFontSize(
							legendIndex,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fontsize")))
					.titleFontFamily(
							legendIndex,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fontfamily")))
					.setDataSlot(legendIndex, dsePointSize);

			// Index 1 for combined and point layers, 3 for the latlong layer.
			legendIndex = _legendMap.get(NORM_LEGEND_POINTCOLOR);
			_legends
					.visible(legendIndex,
							ObjectConverter.toBoolean(dsePointColor))
					.selector(
							legendIndex,
							context.node.selectAll(_layerMap
									.get(NORM_SELECTOR_POINTCOLOR_LEGEND)))
					.palette(legendIndex, pointPalette)
					.shape(legendIndex, "square")
					.title(legendIndex,
							context.getDataSlotLabel(
									_layerMap.get(NORM_PROP_LEGEND_COLOR_TITLE),
									dsePointColor))
					.titleFill(
							legendIndex,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fill")))
					.titleFontSize(
							legendIndex,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fontsize")))
					.titleFontFamily(
							legendIndex,
							ObjectConverter.asString(context
									.getPropertyValue("legend.titlestyle.fontfamily")))
					.setDataSlot(legendIndex, dsePointColor);
		}
	}

	/**
	 * Field-by-field copy, so the saved rectangle is a separate object.
	 */
	private RectStruct _cloneRect(RectStruct _rect) {
		return new RectStruct(_rect.x, _rect.y, _rect.width, _rect.height);
	}

	/**
	 * Exact comparison of all four fields; a null argument throws NullPointerException.
	 */
	private boolean _isRectEqual(RectStruct _rectA, RectStruct _rectB) {
		return ((_rectA.x == _rectB.x) && (_rectA.y == _rectB.y)
				&& (_rectA.width == _rectB.width) && (_rectA.height == _rectB.height));
	}
}
