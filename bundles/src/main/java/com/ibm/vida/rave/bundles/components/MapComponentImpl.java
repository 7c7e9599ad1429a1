/*
 * Renders a choropleth-style map. GeoJSON features become filled region paths, and each data row
 * matched to a feature id gets a group holding a bubble circle and an optional text label. Setters
 * store configuration and raise change flags. execute then rebuilds the data joins, fits a
 * projection to the bounds and clears caches on the first run, or when data, projection, bounds or
 * scale changed; on every run it repositions paths, bubbles and labels. Feature ids are read from
 * each feature by a dotted property path and serve as the shared key for the region join, the data
 * map and the per-feature caches. panMap, zoomMap and scaleProjection act on the projection built
 * by execute, so execute must run first.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geo.GeoPathGenerator;
import com.ibm.vida.rave.core.geo.Projection;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;
import com.ibm.vida.rave.ext.position.place.LabelPositioning;
import com.ibm.vida.rave.library.palette.Palette;

/**
 * execute needs geoJSONObject, geoJSONfeatureIdLookup, featureId, regionsAndBubblesData, bounds,
 * setZoomExtent, regionAnimation and bubbleAnimation to have been set, because it reads or unboxes
 * each of them without a null check.
 */
public class MapComponentImpl extends KeyedBundleComponentImpl<MapComponentImpl> {

	/**
	 * createProjection compares projectionType against these values exactly, so any other string,
	 * including one that differs only in letter case, falls back to mercator.
	 */
	public final static String albersUsa        = "albersUsa";
	public final static String albers           = "albers";
	public final static String azimuthalEqualArea    = "azimuthalEqualArea";
	public final static String azimuthalEquidistant  = "azimuthalEquidistant";
	public final static String conicConformal        = "conicConformal";
	public final static String conicEqualArea        = "conicEqualArea";
	public final static String conicEquidistant      = "conicEquidistant";
	public final static String equirectangular       = "equirectangular";
	public final static String gnomonic              = "gnomonic";
	public final static String mercator              = "mercator";
	public final static String orthographic          = "orthographic";
	public final static String stereoGraphic         = "stereoGraphic";
	public final static String transverseMercator    = "transverseMercator";
	public final static String winkelTriple          = "winkelTriple";

	private final static String MAP_COMPONENT = "MapComponent";

	Selector _chart;

	private String _geoJSONfeatureIdLookup;
	String[] _featureIdFieldArray; //used to find GeoJSON id cross-reference value
	/**
	 * NaN means a fit is due; several setters force one by clearing it, and execute detects it.
	 */
	private double _scale;
	/**
	 * The fitted scale, used as the zoom floor when maxTranslations measures the current zoom.
	 */
	private double _minScale;
	/**
	 * bounds seeds this with the centre of the rectangle, and fitting replaces it with the
	 * translate that centres the projected map.
	 */
	private final Dim _translation;
	private JSONObject _geoJSONObject;
	private RectStruct _bounds;
	private boolean _featureLabel, _prevFeatureLabel;
	private ValueFunction<Object, String> _labelFormatter = null;
	private String _projectionType;
	private String _handleLabelCollisions;
	private boolean _isAlbersUsa;
	private final LabelPositioning _labelPositioning = null ;
	private DropOverlap _labelDropper = null ;
	private boolean _dropLabels= false;

	private double _rotationLongitude = 0;
	private double _rotationLatitude = 0;
	private Projection _projection = null;
	private boolean _projectionChanged = true;
	private boolean _boundsChanged = true;
	private boolean _dataChanged = true;
	private double _baseScale;
	private boolean _panZoom;
	private boolean _panY;
	private boolean _panX;
	private boolean _defaultPanZoom;
	/**
	 * centerProjection multiplies both ends of this extent by the fitted scale.
	 */
	private Dim _zoomExtent;
	private String _borderWidth;
	private String _borderColor;
	private String _bubbleBorderWidth;
	private String _bubbleBorderColor;
	private Object[] _regionsAndBubblesData;
	private SingleValueFunction<Object,Object> _featureId;
	private SingleValueFunction<Object,Object> _bubbleColor;
	private SingleValueFunction<Object,Object> _bubbleSize;
	private SingleValueFunction<Object,Object> _featureLbl;

	private AbstractScale<?,?> _bubbleScale;
	private double _defaultBubbleSize;

	private Palette _bubblePalette;
	private Palette _regionPalette;
	private String _nullColor;

	private static final double LABEL_PADDING = 2;
	/**
	 * Holds screen positions, so it is cleared whenever the projection's scale, rotation or
	 * translate changes.
	 */
	private OMap<String,ArrayEx<Double>> _centroidCache = new OMap<>();
	/**
	 * Holds rings in raw GeoJSON coordinates, so it survives pan and zoom and is reset only on a
	 * full rebuild.
	 */
	private OMap<String,JSONArray> _coordinateCache = new OMap<>();

	/**
	 * Index 0 is the x offset and index 1 the y offset of the chart group's translate; pan and
	 * zoom keep each within maxTranslations.
	 */
	private double[] _mapPan;

	/**
	 * Keyed by feature id, this caches each region's fill; _darkCache maps each colour string to
	 * its brightness verdict, and together they decide the label contrast class.
	 */
	private final ES6Map<String,String> _regionFillCache;
	private final ES6Map<String,Boolean> _darkCache;

	private GeoPathGenerator _cachedPathGenerator;

	private Number _regionAnimationDuration;
	private Number _bubbleAnimationDuration;
	private Number _flashDuration;

	private Boolean _flash;
	private Boolean _regionAnimationNeeded;
	/**
	 * Per feature id, holds 0 for a bubble created in this pass, or the new radius of an existing
	 * bubble whose radius changed. flashRegionsAndBubble flashes only ids whose value is above 0.
	 */
	private ES6Map<String, Double> dataChangedRegions;

	private Selector _features;

	/**
	 * Holds only rows whose id matches a GeoJSON feature.
	 */
	private ES6Map<String,Object> _dataMap;
	private Selector bubbleLabelRegionSelector;
	private OMap<String,RaveRect> textBBoxCache;

	public static MapComponentImpl create() {
		return new MapComponentImpl();
	}

	public boolean is_defaultPanZoom() {
		return _defaultPanZoom;
	}

	public boolean is_GraphicalPan() {
		return _panZoom;
	}

	public boolean panX() {
		return _panX;
	}

	public boolean panY() {
		return _panY;
	}

	public double baseScale() {
		return _baseScale;
	}

	public void baseScale(double bScale) {
		// Smallest scale is 0. No negative scales.
		double _bScale = bScale;
		if (_bScale < 0) {
			_bScale = 0;
		}
		this._baseScale = _bScale;
		projectionChanged(true);
	}

	public MapComponentImpl() {
		// NaN makes the first execute fit the map.
		_scale = Double.NaN;
		_featureLabel = true;
		_prevFeatureLabel = true;
		_isAlbersUsa = false;
		_regionFillCache = ES6Map.create();
		_darkCache = ES6Map.create();
		_labelDropper = ((RavePosition)Rave.capabilities.extension("position")).drop();
		_mapPan = new double[2];
		_mapPan[1] = _mapPan[0] = 0;
		_translation = new Dim(0.0, 0.0) ;
		_regionAnimationNeeded = true;
		_borderWidth = null;
		_borderColor = null;
		_bubbleBorderWidth = null;
		_bubbleBorderColor = null;
	}

	@Override
	public String type() {
		return MAP_COMPONENT;
	}

	@Override
	protected void execute(Selector chart) {

		_chart = chart;

			// The first call always rebuilds, because every flag starts true and the scale starts
			// NaN. Later calls rebuild only when a setter raised a flag or cleared the scale;
			// otherwise only positions are refreshed, using the joins from the last rebuild.
			if (_dataChanged || _projectionChanged || _boundsChanged || Double.isNaN(_scale)) {

				// The pan offsets, label sizes and rings belong to the old layout, so they are
				// reset before the joins are rebuilt.
				_mapPan[1] = _mapPan[0] = 0;
				textBBoxCache = new OMap<>();
				_coordinateCache = new OMap<>();
				// A lookup such as properties.name becomes [properties, name]. findGeoJSONId walks
				// this array, and prepareData and the joins below depend on it.
				_featureIdFieldArray = _geoJSONfeatureIdLookup.split("\\.");
				_dataMap = prepareData((JSONArray) _geoJSONObject.get("features"));
				dataChangedRegions = ES6Map.create();
				// A disabled animation overwrites the stored duration with 0, so turning animation
				// back on later needs the duration to be given again.
				_bubbleAnimationDuration = _bubbleAnimationEnabled ? _bubbleAnimationDuration : 0;
				_regionAnimationDuration = _regionAnimationEnabled ? _regionAnimationDuration : 0;

				// The joins create and remove elements but compute no geometry, so the projection
				// can be built after them; updateFeatures draws with it.
				addFeatures();
				removeFeatures();
				_projection = centerProjection();
				// Drops any translate left by panMap or zoomMap, matching the pan offsets zeroed
				// above.
				_chart.attr("transform", "translate(0, 0)");
				// Clears centroids projected with the old projection.
				recalculateCentroidsOnAction();
			}

			updateFeatures();

			_regionAnimationNeeded = true;
			// Flags are cleared only after drawing, so a flag raised by a setter stays visible for
			// the whole pass.
			projectionChanged(false);
			_boundsChanged = false;
			_dataChanged = false;
	}

	/**
	 * When _scale is NaN, projects the GeoJSON at scale 1 with no translate, measures the
	 * projected extent, and picks the scale that fills 95% of the tighter dimension. Example:
	 * bounds of 800x400 and a unit-scale extent of 6.28x3 give ratios of 0.00785 and 0.0075, so
	 * the scale is 0.95/0.00785, about 121. When the scale is already known, the stored _scale and
	 * _translation are reused.
	 */
	private Projection centerProjection() {
		// Spherical centroid of all features, used as the projection centre for every type except
		// albersUsa.
		double[] center = Rave.geo.centroid(_geoJSONObject);
        _projection = createProjection();
		if (Double.isNaN(_scale)) { //scale not yet computed: fit the map into the bounds
			_projection.scale(1.0).translate(new ArrayEx<Double>(0.0,0.0));
			if (!_isAlbersUsa) { //albersUsa is not re-centered
				_projection.center(new ArrayEx<Double>(center[0],center[1]));
			}
			GeoPathGenerator pathGen = Rave.geo.path().projection(_projection);
			_cachedPathGenerator = pathGen;
			double geoBounds[][] = pathGen.bounds(_geoJSONObject);
			double geoWidth = Math.abs(geoBounds[1][0]-geoBounds[0][0]);
			double geoHeight = Math.abs(geoBounds[1][1]-geoBounds[0][1]);
			_scale = .95 / Math.max( (geoWidth  / _bounds.width), (geoHeight / _bounds.height) );
            // Translate x = left + (width - scale*(x0+x1))/2, which puts the projected midpoint
            // (x0+x1)/2 at the horizontal centre of the bounds; the next statement does the same
            // vertically.
            _translation.setWidth(_bounds.x +
					(_bounds.width - _scale * (geoBounds[1][0]+geoBounds[0][0])) / 2);
			_translation.setHeight(_bounds.y +
					(_bounds.height - _scale * (geoBounds[1][1]+geoBounds[0][1])) / 2);
		}
		_projection.scale(_scale).
				translate(new ArrayEx<Double>(_translation.getWidth(),_translation.getHeight()));
		if (!_isAlbersUsa) {
			_projection.center(new ArrayEx<Double>(center[0],center[1]));
		}
		// Turns the zoom extent from multiples of the fitted scale into absolute scales. Example:
		// (1, 8) at scale 121 becomes (121, 968).
		_zoomExtent.setHeight(_zoomExtent.getHeight() * _scale);
		_zoomExtent.setWidth(_zoomExtent.getWidth() * _scale);
		// The fitted scale becomes the zoom floor and also replaces any base scale set earlier.
		this._minScale = this._baseScale = _scale;
		return _projection;
	}

	/**
	 * Performs both data joins. GeoJSON features are joined to g.element-shape groups, each
	 * holding a path, and matched rows are joined to .region groups keyed by feature id, each
	 * holding a circle and, when labels are on, a text. Styles entering and updating elements and
	 * starts the fade and bubble transitions, but leaves geometry and positions to updateFeatures.
	 */
	private void addFeatures() {

		final MapComponentImpl self = this;
		//create binding from geojson points to svg elements
		_features = _chart.selectAll("g.element-shape").data((JSONArray)_geoJSONObject.get("features"));
		//create svg elements for features
		_features.enter().append("g").attr("class",
								new ValueFunction<Object, Object>() {
							public Object getValue(Object context, Object data, int index, int groupIndex) {
								// isDarkBackground later uses the per-feature class added here to
								// find this region's path.
								String classes = "element-shape ";
								String featureId = self.findGeoJSONId((JSONObject) data);
								classes += self.classFromFeatureId(featureId);
								return classes;
							}
						}).
						append("path").
						attr("class","element-shape-path").
						//paths start transparent and fade in below
						style("opacity", 0);

		//bind the data to the region groups
		bubbleLabelRegionSelector = _chart.selectAll(".region").data(_dataMap.values(),
				new ValueFunction<Object, Object>() {
					// The key function matches rows to existing groups by feature id, so an
					// updated row keeps its bubble instead of having it recreated.
					public Object getValue(Object context, Object data, int index, int groupIndex) {
						return _featureId.getValue(data);
					}
				}
		);
		//create circles for bubbles and labels
		Selector gEnter = bubbleLabelRegionSelector.enter().append("g")
				.attr("class", "region");

		// New bubbles start at radius 0 so that the radius transition below grows them.
		gEnter.append("circle").
				attr("cx", 0).
				attr("cy", 0).
				attr("r", 0).
				attr("class", new ValueFunction<Object, Object>() {
							public Object getValue(Object context, Object data, int index, int groupIndex) {
								String featureId = ObjectConverter.toString(_featureId.getValue(data));
								// Marking the id 0 keeps a new bubble out of the changed-radius
								// check below and out of the flash list.
								dataChangedRegions.set(featureId, 0.0);
								return "bubble " + classFromFeatureId(featureId);
							}
						});

		// counts the running path transitions; flashing starts when the last one ends
		final int count [] = new int[1];
		 count[0] = _features.select("path").size();
		 // Pan and zoom clear _regionAnimationNeeded, so after those actions the paths appear
		 // without a fade.
		 Number animationDuration = _regionAnimationNeeded ? _regionAnimationDuration : 0;

		_features.select("path")
			.transition("Path_Elements")
            .duration(animationDuration)
				.style("opacity", 1)
				.each("end", new RunFunction<SceneNode>() {

					@Override
					public Object run(SceneNode context, Object... params) {
					 count[0]--;
					 // Flashing starts once, when the countdown reaches zero. _flash and
					 // _flashDuration are unboxed here, so both must be set whenever this point is
					 // reached.
					 if((count[0] == 0) && self._flash && (self._flashDuration.intValue() > 0) ) {
							 self.flashRegionsAndBubble();
					 }
					 return null;
					}
				  });

		_features.select("path")
				.classed("flash", false) //css animation class
				.attr("fill", new ValueFunction<SceneNode, Object>() {
					public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
						// Takes the feature from the parent group's datum and looks up its row. A
						// feature with no row, or a component with no region palette, gets
						// _nullColor.
						String featureId = self.findGeoJSONId((JSONObject) (context.getParentNode()).getData());
						Object d = self._dataMap.get(featureId);
						if (d != null && self._regionPalette != null) {
							return self._regionPalette.getValue(context, d, index, groupIndex);
						}
						return _nullColor;
					}
				})
				.style("stroke", _borderColor)
				.style("stroke-width", _borderWidth);

		// the labels pick their contrast class from their region's fill, so they come after it
		if (_featureLabel){
			// Labels are added only to groups entering in this pass; updateFeatures adds them to
			// every group when labels are switched on later.
			createLabels(gEnter);}

			bubbleLabelRegionSelector.select("circle").
				classed("flash", false).
				attr("fill",
					new ValueFunction<SceneNode,Object>() {
						public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
							return _bubblePalette == null ? null : _bubblePalette.getValue(context,data,index,groupIndex);
						}
				})
				.style("stroke", self._bubbleBorderColor)
				.style("stroke-width", self._bubbleBorderWidth)
					.transition("BUBBLES_TRANSITION")
					.duration(_bubbleAnimationDuration)
					.ease("bounce")
				.attr("r",
					new ValueFunction<Object, Object>() {
						// Records the new radius of an existing bubble if the id is not marked
						// new, its current r differs from the target, and nothing has been
						// recorded for it yet. Example: a bubble moving from r 8 to 12 is stored
						// as 12 and flashes, while one moving to 0 is stored as 0 and does not
						// flash.
						public Object getValue(Object context, Object data, int index, int groupIndex) {
							double result = getFinalRadius(data);
							String featureId = ObjectConverter.toString(_featureId.getValue(data));
							if(!(dataChangedRegions.has(featureId) && dataChangedRegions.get(featureId) == 0)) {
								if(	ObjectConverter.toDouble(((SceneNode) context).getAttribute("r")) != result &&
										!dataChangedRegions.has(featureId)){
										dataChangedRegions.set(featureId, result);
								}
							}
							return result;
						}
					});
	}

		/**
		 * Text comes from _featureLbl, passed through _labelFormatter when one is set; a null
		 * label value bypasses the formatter. Texts start transparent, and updateFeatures fades
		 * them in.
		 */
		private void createLabels(Selector bubbleLabelRegionSelector) {

				final MapComponentImpl self = this;
		        ValueFunction<Object,Object> labelText = null;
				if (_featureLbl!=null) {
					labelText = _labelFormatter == null ?
							new ValueFunction<Object, Object>() {
								public Object getValue(Object context, Object data, int index, int groupIndex) {
									return self._featureLbl.getValue(data);
								}
							}
							:
							new ValueFunction<Object, Object>() {

								public Object getValue(Object context, Object data, int index, int groupIndex) {
									Object v = self._featureLbl.getValue(data);
									return v == null ? null : self._labelFormatter.getValue(context, v, index, groupIndex);
								}
							};
				}
					bubbleLabelRegionSelector.append("text").
							attr("x", "0").
							attr("y", "0").
							text(labelText).
							attr("class", new ValueFunction<SceneNode, String>() {
										public String getValue(SceneNode context, Object data, int index, int groupIndex) {
											String featureId = ObjectConverter.toString(_featureId.getValue(data));
											String c = "label " + classFromFeatureId(featureId);
											// The contrast class depends on the region's fill, so
											// the fill must already be set when labels are
											// created.
											c += (self.isDarkBackground(featureId) ? " light-label" : " dark-label");
											return c;
										}
									}).
									style("opacity", 0);
			}

				/**
				 * Runs on every execute, including passes that skip the rebuild. It redraws paths
				 * from the current projection, moves bubbles to the projected centroid of each
				 * feature's chosen ring, and positions, fades in or removes labels according to
				 * the label switch.
				 */
				private void updateFeatures () {
					final MapComponentImpl self2 = this;
                    GeoPathGenerator pathGenerator;
					// A projection built with an already-known scale has no cached generator, so a
					// new generator is made in that case.
					if(_cachedPathGenerator !=null){
						pathGenerator = _cachedPathGenerator;
					}else{
						pathGenerator = Rave.geo.path().projection(_projection);
					}
					 _features.select("path").
							attr("d", (ValueFunction) pathGenerator);
				//for animation, set the initial position for the bubble then translate, to avoid bubble sliding
					bubbleLabelRegionSelector.select("circle").

							attr("transform", new ValueFunction<SceneNode,Object>() {
						public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
							// An id with no usable ring has no centroid, so its bubble is parked
							// at (-1000,-1000), away from the drawn area.
							ArrayEx<Double> center = self2.getCentroidLargestPolygon(
									ObjectConverter.toString(self2._featureId.getValue(data)), pathGenerator);
							if (center == null) {
								return "translate(-1000,-1000)";
							}
							return "translate(" + ObjectConverter.toDouble(center.get(0)) + ", " +
									ObjectConverter.toDouble(center.get(1)) + ")";
						}
					});

					// Labels switched on since the last pass are added to every region group, not
					// just to entering ones.
					if (_featureLabel && !_prevFeatureLabel ) {
						createLabels(_chart.selectAll(".region"));
					}
					if ( _featureLabel) {
						bubbleLabelRegionSelector.selectAll("text").
								attr("transform", new ValueFunction<SceneNode, Object>() {
									public Object getValue(SceneNode context, Object data, int index, int groupIndex) {
										String featureId = ObjectConverter.toString(self2._featureId.getValue(data));
										// The bubble radius is passed in so that the label sits
										// below the bubble rather than on top of it.
										ArrayEx<Double> center = self2.getTextCenter(featureId, context, pathGenerator, self2.getFinalRadius(data));
										if (center == null) {
											return "translate(-1000,-1000)";
										}
										return "translate(" + center.get(0) + ", " + center.get(1) + ")";
									}
								}).
								attr("visibility", null).
								transition().duration(_bubbleAnimationDuration).
								style("opacity", 1);
						if (_dropLabels) {
							_labelDropper.dropOverlap((Selection) _chart.selectAll("text.label"));
						}
					} else {
						// With labels off, every existing text is removed, so switching labels
						// back on recreates them.
						bubbleLabelRegionSelector.selectAll("text").remove();
					}
					_prevFeatureLabel = _featureLabel;
				}

				/**
				 * Exiting region paths fade over the region duration before their groups are
				 * removed. Exiting bubbles shrink to 0 and their labels fade over the bubble
				 * duration before their region groups go. Needs both joins from addFeatures.
				 */
				private void removeFeatures () {
					Number animationDuration = _regionAnimationNeeded ? _regionAnimationDuration : 0;
					_features.exit().select("path").
							transition().
							duration(animationDuration).
							style("opacity", 0);
					_features.exit().
							transition().
							duration(animationDuration).
							remove();

					bubbleLabelRegionSelector.exit().selectAll("circle").
							transition().
							duration(_bubbleAnimationDuration).
							attr("r", 0);

					bubbleLabelRegionSelector.exit().selectAll("text").
							transition().
							duration(_bubbleAnimationDuration).
							style("opacity", 0);

					bubbleLabelRegionSelector.exit().
							transition().
							duration(_bubbleAnimationDuration).
							remove();

				}


				/**
				 * After waiting the bubble animation duration, marks the changed paths and circles
				 * with the flash class. For each of the two selections, it then sets a 2px stroke
				 * with no colour and transitions back to the configured border over
				 * _flashDuration. When every element has ended, the same pulse runs once more.
				 */
				private void flashRegionsAndBubble() {
				   final ArrayEx<String> valid = new ArrayEx<String>();
					// Only positive values count, which skips new bubbles (0) and bubbles that
					// shrank to 0.
					for(String key : dataChangedRegions.keys()){
						if(dataChangedRegions.get(key) > 0) {
							valid.add(key);
						}
						}
					if  (valid.size() == 0) {
					   return;  }
					final MapComponentImpl self = this;
						EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable() {

						 @Override
						 public void run() {

								// Every path gets the class set to true or false, so paths flashed
								// earlier lose it.
								self._chart.selectAll("path").classed(
								  "flash", new ValueFunction<SceneNode,Boolean>() {
									   public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
									       Selector parent = Rave.select(context.getParentNode());
										String featureId = self.findGeoJSONId( (JSONObject) parent.datum());
												  return valid.contains(featureId);
								       }
								   });
                            self._chart.selectAll("circle").classed(
								"flash", new ValueFunction<SceneNode,Boolean>() {
									   public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
										String featureId = ObjectConverter.toString(self._featureId.getValue(data));
												  return valid.contains(featureId);
								       }
								   });
                             String[] selStr={"path.flash","circle.flash"};
                             String[] width={self._borderWidth,self._bubbleBorderWidth};
                             String[] color={self._borderColor,self._bubbleBorderColor};
							 for(int i=0; i< 2; i++){
								 Selector flash =self._chart.selectAll(selStr[i]);
								 final String strokeWidth=width[i];
								 final String strokeColor=color[i];
								 // Each selection has its own counter, so the second pulse starts
								 // once, after all of that selection's first pulses have ended.
								 final int[] count =new int[1];
								  count[0] = flash.size();
								 flash.style( "stroke-width","2px").style("stroke",null).transition().duration(self._flashDuration)
											.style("stroke-width",strokeWidth ).style("stroke", strokeColor)
											.each("end",new RunFunction<SceneNode>(){
												@Override
												public Object run(SceneNode context, Object... params) {
													count[0]--;
													 if(count[0] ==0){
													 flash.style( "stroke-width","2px").style("stroke",null).transition().duration(self._flashDuration)
																.style("stroke-width",strokeWidth ).style("stroke", strokeColor);}
												return null;}
											});

							 }
											}
									   }, ObjectConverter.toInt(_bubbleAnimationDuration));
				}

		/**
		 * When both the bubble scale and the size accessor are set, returns the size value mapped
		 * through the scale, or 0 for a null size. Otherwise returns _defaultBubbleSize if a
		 * colour accessor is set, and 0 if not.
		 */
		private double getFinalRadius (Object data) {
			if (_bubbleScale != null && _bubbleSize != null) {
				Object v = _bubbleSize.getValue(data);
				double result =  v != null ?  ObjectConverter.toDouble(_bubbleScale.getValue(null, v, 0,0)) : 0;
				return result;
			} else if (_bubbleColor != null) {
				return _defaultBubbleSize;
			}
			return 0;
		}

		/**
		 * Rows with no matching feature are dropped, and when two rows share an id the later row
		 * replaces the earlier one.
		 */
		private ES6Map<String,Object> prepareData (JSONArray geoRegions) {
			ArrayEx<String> regionIds = new ArrayEx<String>();
			for (Object region : geoRegions) {
				regionIds.add(findGeoJSONId((JSONObject)region));
			}
			ES6Map<String,Object> dataMap  = ES6Map.create();
			for (int i=0; i < _regionsAndBubblesData.length; ++i) {
				Object d = _regionsAndBubblesData[i];
				String id = ObjectConverter.toString(_featureId.getValue(d));
				if (regionIds.contains(id)) {
					dataMap.set(id,d);
				}
			}

			return dataMap;
		}

		/**
		 * Reads a feature's fill once per id and computes brightness once per colour string.
		 * Brightness weights red, green and blue by 0.299, 0.587 and 0.114, and a value at or
		 * below 127.5 counts as dark. Example: grey 128,128,128 gives 128, so it is light and gets
		 * a dark label.
		 */
		private boolean isDarkBackground (String featureId ) {
			String color = _regionFillCache.get(featureId);
			if (color == null) {
				final Selector feature = _chart.select("." + classFromFeatureId(featureId) + " > path");
				color = ObjectConverter.toString(feature.attr("fill"));
				_regionFillCache.set(featureId,color);
			}

			Boolean dark = _darkCache.get(color);
			if (dark==null) {
				final Double DARK_THRESHOLD = 127.5;
				RGB rgb = Rave.rgb(color);
				Double brightness = rgb.getR() * 0.299 + rgb.getG() * 0.587 + rgb.getB() * 0.114;
				dark = brightness <= DARK_THRESHOLD;
				_darkCache.set(color,dark);
			}

			return dark;
		}

		/**
		 * x is the centroid x minus half the text width. y is the centroid y plus half the text
		 * height, plus the radius and a padding of 2 when there is a bubble. Example: centroid
		 * (300,200), text 40x12 and radius 10 give (280,218); with radius 0 the padding is
		 * skipped, giving (280,206).
		 */
		private ArrayEx<Double> getTextCenter(String featureId, SceneNode context, GeoPathGenerator
				pathGenerator, double radius) {

			// Each size is measured on first use and kept until the next full rebuild clears the
			// cache.
			RaveRect textBBox = textBBoxCache.get(featureId);
			if (textBBox == null) {
				textBBox = context.getBBox();
				textBBoxCache.put(featureId, textBBox);
			}

			ArrayEx<Double> centroid = getCentroidLargestPolygon(featureId, pathGenerator);
			if (centroid==null) {
				return null;
			}

			ArrayEx<Double> textCenter = new ArrayEx<Double>(textBBox.width, textBBox.height);

			ArrayEx<Double> center = new ArrayEx<Double>();

			double localRadius = radius;
			if(radius > 0) {
			  localRadius = radius + LABEL_PADDING;
			}
			center.add(0,centroid.get(0)-textCenter.get(0)/2);
			center.add(1, centroid.get(1) + textCenter.get(1)/2 + localRadius);
			return center;
		}


    /**
     * Falls back to mercator for a null or unrecognised type, and applies the stored longitude and
     * latitude rotation, with zero roll, to every type except albersUsa. Clears the cached path
     * generator because that generator belongs to the previous projection.
     */
    public Projection createProjection() {
		_isAlbersUsa = false;
		_cachedPathGenerator = null;
        _projection =  null;
		if (_projectionType != null) {
			if (albersUsa.equals(_projectionType)) {
				_isAlbersUsa = true;
				_projection = Rave.geo.albersUsa();
			}
			else if (albers.equals(_projectionType)) {
				_projection = Rave.geo.albers();
			}
			else if (azimuthalEqualArea.equals(_projectionType)) {
				_projection = Rave.geo.azimuthalEqualArea.create();
			}
			else if (azimuthalEquidistant.equals(_projectionType) ){
				_projection = Rave.geo.azimuthalEquidistant.create();
			}
			else if (conicConformal.equals(_projectionType) ){
				_projection = Rave.geo.conicConformal.create();
			}
			else if (conicEqualArea.equals(_projectionType) ){
				_projection = Rave.geo.conicEqualArea.create();
			}
			else if (conicEquidistant.equals(_projectionType) ){
				_projection = Rave.geo.conicEquidistant.create();
			}
			else if (equirectangular.equals(_projectionType) ){
				_projection = Rave.geo.equirectangular.create();
			}
			else if (gnomonic.equals(_projectionType) ){
				_projection = Rave.geo.gnomonic.create();
			}
			else if (mercator.equals(_projectionType) ){
				_projection = Rave.geo.mercator.create();
			}
			else if (orthographic.equals(_projectionType) ){
				_projection = Rave.geo.orthographic.create();
			}
			else if (stereoGraphic.equals(_projectionType) ){
				_projection = Rave.geo.stereographic.create().clipAngle(160);
			}
			else if (transverseMercator.equals(_projectionType) ){
				_projection = Rave.geo.transverseMercator.create();
			}
			else if (winkelTriple.equals(_projectionType) ){
				_projection = Rave.geo.winkel3.create();
			}
		}
		if (_projection  == null) {
			_projection = Rave.geo.mercator.create();
		}
		if (!_isAlbersUsa) {
            _projection.rotate(new ArrayEx<Double>(_rotationLongitude,_rotationLatitude,0.0));
        }
		return _projection;
      }

		/**
		 * Example: New York becomes idNewYork. Ids that differ only in non-word characters, such
		 * as A-B and AB, produce the same class.
		 */
		private  String classFromFeatureId(final String featureId) {
			String fid = "id" + featureId;
			fid = fid.replaceAll("\\W+", "");
			return fid;
		}

		/**
		 * Walks every segment except the last as a nested object, then reads the last segment and
		 * converts it to a string. Example: properties.name reads feature.properties.name. A
		 * missing intermediate object causes a NullPointerException.
		 */
		private final String findGeoJSONId(final JSONObject jsonFeature) {
			JSONObject _jsonFeature = jsonFeature;
			int i;
			for (i = 0; i < _featureIdFieldArray.length - 1; i++)
				_jsonFeature = (JSONObject) _jsonFeature.get(_featureIdFieldArray[i]);
			return ObjectConverter.toString(_jsonFeature.get(_featureIdFieldArray[i]));
		}


		/**
		 * A null result, returned when there is no usable ring, is not cached, so the lookup
		 * repeats on the next call.
		 */
		private final ArrayEx<Double> getCentroidLargestPolygon(String featureId, GeoPathGenerator pathGenerator) {

			ArrayEx<Double> centroid = _centroidCache.get(featureId);
			if (centroid != null) return centroid;

			JSONArray coord = getCoordinateForFeature(featureId);
			if (coord == null) return null;
			centroid = polygonCentroid(coord, pathGenerator);

			_centroidCache.put(featureId, centroid);
			return centroid;
		}

		/**
		 * Uses the outer ring of a Polygon. For a MultiPolygon it uses the outer ring with the
		 * largest area in raw coordinates. Any other geometry type yields null.
		 */
		private JSONArray getCoordinateForFeature(String featureId) {
			//Use coordinate cache
			JSONArray coord = _coordinateCache.get(featureId);
			if (coord != null) return coord;

			JSONArray features = (JSONArray) _geoJSONObject.get("features");
			JSONObject feature = null;
			for (int i = 0; i < features.size(); ++i) {
				feature = (JSONObject) features.get(i);

				if (featureId.equals(findGeoJSONId(feature))) {
					break;
				}
			}

			if (feature == null) return null;

			JSONObject geometry = (JSONObject) feature.get("geometry");
			JSONArray coordinates = (JSONArray) geometry.get("coordinates");
			String type = ObjectConverter.toString(geometry.get("type"));
			if (type.equals("Polygon")) {
				coord = (JSONArray) coordinates.get(0);
			}
			else if (type.equals("MultiPolygon")) {
				// Because the comparison starts from 0, a MultiPolygon whose rings all have zero
				// area yields null.
				Double largestArea = 0.0;
				for (int i = 0; i < coordinates.size(); i++) {
					JSONArray p = (JSONArray) coordinates.get(i);
					JSONArray testCoord = (JSONArray) p.get(0);
					double area = calculatePolyArea(testCoord);
					if (area > largestArea) {
						largestArea = area;
						coord = testCoord;
					}
				}
			}

			_coordinateCache.put(featureId,coord);
			return coord;
		}

		/**
		 * Find the area via Shoelace Algorithm
		 */
		private double calculatePolyArea(JSONArray poly) {
			// Relies on the ring's last point repeating its first. Example: the square
			// (0,0),(2,0),(2,2),(0,2),(0,0) sums 0+4+4+0 = 8, giving area 4. The absolute value
			// makes the winding direction irrelevant.
			double area = 0;
			for (int i = 0 ; i < poly.size() - 1; ++i) {
				JSONArray point_i = (JSONArray) poly.get(i);
				JSONArray point_i_1 = (JSONArray) poly.get(i + 1);
				area += ObjectConverter.toDouble(point_i.get(0)) * ObjectConverter.toDouble(point_i_1.get(1)) -
						ObjectConverter.toDouble(point_i_1.get(0)) * ObjectConverter.toDouble(point_i.get(1));
			}
			return Math.abs(area) / 2;
		}

		private ArrayEx<Double> polygonCentroid(JSONArray polygon, GeoPathGenerator pathGenerator) {


			// Takes the plain mean of every listed vertex, including the repeated closing point,
			// then projects that single point to the screen.
			ArrayEx<Double> centroid = new ArrayEx<Double>();
			double x = 0;
			double y = 0;
			for (int i = 0; i < polygon.size(); i++) {
				JSONArray point = (JSONArray) polygon.get(i);
				x += ObjectConverter.toDouble(point.get(0));
				y += ObjectConverter.toDouble(point.get(1));
			}
			centroid.add(x / polygon.size());
			centroid.add(y / polygon.size());
			centroid = pathGenerator.projection().project(centroid);

			return centroid;
		}

		public MapComponentImpl featureId(SingleValueFunction<Object, Object> accessor) {
			_featureId = accessor;
			return this;
		}

		public MapComponentImpl bubbleColor(SingleValueFunction<Object, Object> accessor) {
			_bubbleColor = accessor;
			return this;
		}

		public MapComponentImpl bubbleSize(SingleValueFunction<Object, Object> accessor) {
			_bubbleSize = accessor;
			return this;
		}

		public MapComponentImpl featureLbl(SingleValueFunction<Object, Object> accessor) {
			_featureLbl = accessor;
			return this;
		}

		public MapComponentImpl labelFormatter(ValueFunction<Object, String> labelFormatter) {
			_labelFormatter = labelFormatter;
			return this;
		}

		public  MapComponentImpl bubbleScale (AbstractScale<?,?> scale) {
			_bubbleScale = scale;
			return this;
		}

		public MapComponentImpl defaultBubbleSize (double size) {
			_defaultBubbleSize = size;
			return this;
		}

		public MapComponentImpl regionAnimationDuration(Number duration){
			_regionAnimationDuration = duration;
			return this;
		}

		private Boolean _regionAnimationEnabled;


		public MapComponentImpl regionAnimation(Boolean doTransition){
			_regionAnimationEnabled = doTransition;
			return this;
		}

		public MapComponentImpl bubbleAnimationDuration(Number duration){
			_bubbleAnimationDuration = duration;
			return this;
		}

		private Boolean _bubbleAnimationEnabled;

		public MapComponentImpl bubbleAnimation(Boolean doTransition){
			_bubbleAnimationEnabled = doTransition;
			return this;
		}

		public MapComponentImpl flashDuration(Number duration){
			_flashDuration = duration;
			return this;
		}

		public MapComponentImpl flash(Boolean flash){
			_flash = flash;
			return this;
		}

		public MapComponentImpl bubblePalette (Palette palette) {
			_bubblePalette = palette;
			return this;
		}

		public MapComponentImpl regionPalette (Palette palette){
			_regionPalette = palette;
			return this;
		}

		public MapComponentImpl nullColor (String c) {
			_nullColor = c;
			return this;
		}

		public MapComponentImpl geoJSONObject (JSONObject geoJSONObject) {
			// Replacing the GeoJSON with a different object forces a refit. Setting the same
			// object again, or setting the first one, only marks the data as changed.
			if (_geoJSONObject != null && _geoJSONObject !=geoJSONObject) {
				_scale = Double.NaN;
			}
			_dataChanged = true;
			_geoJSONObject = geoJSONObject;
			return this;
		}

		public MapComponentImpl bounds (RectStruct bounds) {
			// Compares field by field, and copies the rectangle so later edits to the caller's
			// struct have no effect.
			_boundsChanged = _bounds ==null || bounds.x!=_bounds.x || bounds.y!=_bounds.y || bounds.width!=_bounds.width || bounds.height!=_bounds.height;
			if (_boundsChanged) {
				_bounds = new RectStruct(bounds.x,bounds.y,bounds.width,bounds.height) ;
				_translation.setWidth(bounds.x + bounds.width / 2);
				_translation.setHeight(bounds.y + bounds.height / 2);
				_scale = Double.NaN;
			}
			return this;
		}

		public MapComponentImpl geoJSONfeatureIdLookup (String geoJSONfeatureIdLookup) {
			_geoJSONfeatureIdLookup = geoJSONfeatureIdLookup;
			return this;
		}

		public MapComponentImpl featureLabel (boolean featureLabel) {
			_prevFeatureLabel = _featureLabel;
			_featureLabel = featureLabel;
			return this;
		}

		public MapComponentImpl projectionType(String projectionType) {
			// Only a change from one non-null type to another counts. The first call leaves the
			// flag false, but the initial NaN scale still forces the first full build.
			_projectionChanged = _projectionType != null &&  !_projectionType.equals(projectionType);
			if (_projectionChanged) {
				_scale = Double.NaN;
			}
			_projectionType = projectionType;
			return this;
		}
		public MapComponentImpl rotation (double longitude, double latitude) {
			_rotationLongitude = longitude;
			_rotationLatitude = latitude;
			// Any call forces a refit, even when the angles are unchanged.
			_scale = Double.NaN;
			return this;
		}

		/**
		 * Raises no change flag, so new rows take effect at the next full rebuild.
		 */
		public MapComponentImpl regionsAndBubblesData ( Object[] data) {
			_regionsAndBubblesData =  data;
			return this;
		}

		public void projectionChanged(boolean prochange) {
			_projectionChanged = prochange;
		}
		public MapComponentImpl panX(boolean panOnX) {
			_panX = panOnX;
			return this;
		}
	   public MapComponentImpl panY(boolean panOnY) {
		   _panY = panOnY;
		   return this;
	   }
	   public MapComponentImpl labelResolution (String resolve) {
			_handleLabelCollisions = resolve;
			return this;
		}

		public MapComponentImpl defaultPanZoom (boolean defaultBehavior) {
			_defaultPanZoom = defaultBehavior;
			return this;
		}

		public MapComponentImpl setZoomExtent (double min, double max){
			// Smallest zoom extent is 0. No negative zooms.
			double _min = min;
			// Only the lower end is clamped; the upper end is stored as given.
			if (_min < 0) {
				_min = 0;
			}
			this._zoomExtent = new Dim(_min, max);
			return this;
		}

		public Dim getZoomExtent () {
			return _zoomExtent;
		}

		public MapComponentImpl dropLabels (boolean dropLabels) {
			_dropLabels = dropLabels;
			return this;
		}

	   public MapComponentImpl borderWidth(String borderWidth) {
		   _borderWidth = borderWidth;
		   return this;
	   }

	   public MapComponentImpl borderColor(String borderColor) {
		   _borderColor = borderColor;
		   return this;
	   }

	   public MapComponentImpl bubbleBorderWidth(String borderWidth) {
		   _bubbleBorderWidth = borderWidth;
		   return this;
	   }

	   public MapComponentImpl bubbleBorderColor(String borderColor) {
		   _bubbleBorderColor = borderColor;
		   return this;
	   }

	   /**
	    * For albersUsa, horizontal drag translates the chart group; for any other type it turns
	    * the projection's longitude by dx/scale radians, expressed in degrees. Example: dx 10 at
	    * scale 121 adds about 4.73 degrees. Vertical drag always translates, clamped to the limits
	    * from maxTranslations.
	    */
	   public void panMap (double dx, double dy) {
		    double[] maxTrans = maxTranslations();
			_mapPan[1] += dy; _mapPan[1] = Math.max(-maxTrans[1],Math.min(maxTrans[1],_mapPan[1]));
            if (_isAlbersUsa) {
                _mapPan[0] += dx; _mapPan[0] = Math.max(-maxTrans[0],Math.min(maxTrans[0],_mapPan[0]));
            } else {
                // horizontal panning rotates the projection instead of translating
                ArrayEx<Double> rotation = _projection.rotate();
                rotation.set(0,rotation.get(0) + dx / (Math.PI / 180) / scaleProjection());
                _projection.rotate (rotation);
            }
			_chart.attr("transform","translate(" + _mapPan[0] + "," + _mapPan[1] +")");
			recalculateCentroidsOnAction() ;


		}
	   /**
	    * Clamps the current pan to limits taken from the scale in effect before this call, then
	    * applies the new absolute scale.
	    */
	   public void zoomMap(double scale) {
		    double[] maxTrans = maxTranslations();
			_mapPan[0] =  Math.min(maxTrans[0], Math.max(-maxTrans[0], _mapPan[0]));
			_mapPan[1] =  Math.min(maxTrans[1], Math.max(-maxTrans[1], _mapPan[1]));
			_chart.attr("transform","translate(" + _mapPan[0] + "," + _mapPan[1] +")");
		    _projection.scale(scale);
			recalculateCentroidsOnAction();
}
		/**
		 * The allowed pan each way is half the bounds size times how far the current scale exceeds
		 * the fitted one. Example: at twice the fitted scale with a width of 800, x may move up to
		 * 400 each way; at the fitted scale it may not move.
		 */
		private double[] maxTranslations() {
			double zoomLevel = (_projection.scale() / _minScale) - 1;
			double [] maxTrans = new double[2];
			maxTrans[0] = _bounds.width * .5 * zoomLevel;
			maxTrans[1] = _bounds.height * .5 * zoomLevel;
			return maxTrans;
		}
		private void recalculateCentroidsOnAction() {
			// Keeps paths from fading in again on the redraw that follows a pan or zoom.
			_regionAnimationNeeded = false;
			_centroidCache = new OMap<>();
		}

		public MapComponentImpl scaleProjection (double scale) {
			_projection.scale(scale);
			recalculateCentroidsOnAction();
			return this;
		}

	   public double scaleProjection() {
		   return _projection.scale();
	   }

	   public Point translateProjection() {
		   ArrayEx<Double> trans = _projection.translate();
		   return new Point(trans.get(0), trans.get(1));
	   }

		/**
		 * Returns the live array, so callers see later pans, and any write they make changes the
		 * stored offsets.
		 */
		public double[] mapTranslate(){
			return _mapPan;
		}

	}
