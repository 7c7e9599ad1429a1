/*
 * Draws a packed-bubble chart through a Rave bundle from a rendering-service data set with
 * categories, size and color slots. setData caches the slots and their mapped state, marks the
 * data dirty and lets _setData turn each data point into a leaf HierarchyNodeDatum, which goes to
 * the bundle's data model either as a flat list or built into a hierarchy. render pushes dirty
 * properties and the palette, fits padding, labels and font to the bundle's size category, then
 * renders unless the model holds no data. Label formatters read the datum attached to each label's
 * scene node and build captions from the category, color and size values. Palettes and encodings
 * need a data set, so they have no effect until setData has received non-null data.
 */
package com.ibm.vida.vizbundles.rave2bundlepackedbubble.renderer;

import com.ibm.vida.rave.bundles.data.HierarchyBundleDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.DataHandlingEnum;
import com.ibm.vida.vizbundles.common.rave2bundle.HierarchyNodeDatum;
import com.ibm.vida.vizbundles.common.rave2bundle.HierarchyUtility;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.api.PaletteType;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSItem;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;
import com.ibm.vipr.renderingservice.util.ContEncoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Rave2BundlePackedBubbleRenderer extends VidaRaveBundleRenderingServiceBase {
	private static final String CATEGORIES_SLOT = "categories";
	private static final String SIZE_SLOT = "size";
	private static final String COLOR_SLOT = "color";

	/**
	 * Size thresholds in bundle units: width or height at most 200 is Small, both at least 300 is
	 * Large, anything else is Medium. For example, 250 by 400 is Medium and 180 by 900 is Small.
	 */
	private static final int SMALL_VISUALIZATION_WIDTH = 200;
	private static final int SMALL_VISUALIZATION_HEIGHT = 200;
	private static final int LARGE_VISUALIZATION_WIDTH = 300;
	private static final int LARGE_VISUALIZATION_HEIGHT = 300;

	/**
	 * Values are parsed with valueOf from the labels.format property, so the property's values
	 * must match these names exactly.
	 */
	private enum LabelFormat {
		Item, Value, Both
	}

	/**
	 * These fonts set only a size; _optimizeVisualizationSize merges one of them with the user's
	 * labels.font.
	 */
	private final static Font DEFAULT_FONT = Font.create(null, Length.parse("0.75em"), null, null);
	private final static Font DEFAULT_FONT_SMALL = Font.create(null, Length.parse("0.65em"), null, null);
	
	/**
	 * Both palettes are read in _init; the categorical one is also used when color is unmapped.
	 */
	private IRSCatPaletteProperty _colorCatPalette;
	private IRSContPaletteProperty _colorContPalette;
	
	/**
	 * Set on every non-null setData so that the next render rebuilds the bundle palette.
	 */
	private boolean _dataDirty;
	private IRSDataSet _dataSet;
	private IRSSlot _categoriesSlot;
	private IRSSlot _sizeSlot;
	private IRSSlot _colorSlot;
	
	/**
	 * Cached by setData and read later by _setData and by the label formatters when they run, so
	 * they always reflect the latest data.
	 */
	private boolean _hasCategories;
	private boolean _hasSize;
	private boolean _hasColor;
	/**
	 * The color type comes from the color slot's first data item; both flags are false when color
	 * is unmapped.
	 */
	private boolean _colorIsCategorical;
	private boolean _colorIsContinuous;

	/* -- Public Functions -- */

	public Rave2BundlePackedBubbleRenderer() {
		super("rave-library-bubble", null, "Rave2BundlePackedBubbleRenderer", "rave2bundlepackedbubble.css");
	}

	@Override
	public void _init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources) {
		_colorCatPalette = _properties.getCatPalette("colors.categories");
		_colorContPalette = _properties.getContPalette("colors.color");

		raveBundle.setProperty("legend.display", false);
		raveBundle.setProperty("itemLabel.wrap", true);
		raveBundle.setProperty("itemLabel.overlap", true);
		raveBundle.setProperty("packedBubbleNegativeValueDisplay", true);
		raveBundle.setProperty("effect.duration", _properties.get("effect.duration").getValue());
		raveBundle.setProperty("pack", _properties.get("pack").getValue());
		raveBundle.setProperty("color.null", "gray");
		raveBundle.setProperty("effect.duration", 0);
		raveBundle.setProperty("layout.padding", "0");
	}

	@Override
	public void setData(IRenderingServiceData _data) {
		// Null data is ignored, so the previous data set, slots and flags stay in effect.
		if (_data == null) {
			return;
		}

		_dataDirty = true;
		
  // Extract the data
  _dataSet = _data.getDataSetAt(0);
  // Only the first data set is used. The categories slot is read unconditionally later in
  // _setData, so it must exist even when unmapped.
  _categoriesSlot = _dataSet.getSlot(CATEGORIES_SLOT);
		_sizeSlot = _dataSet.getSlot(SIZE_SLOT);
		_colorSlot = _dataSet.getSlot(COLOR_SLOT);
  
		_hasCategories = _categoriesSlot.isMapped();
  _hasSize = _sizeSlot.isMapped();
  _hasColor = _colorSlot.isMapped();
		// The && guard means getDataItem(0) is only called on a mapped color slot.
		_colorIsCategorical = _hasColor && _colorSlot.getDataItem(0).getType() == RSDataItemType.Cat;
		_colorIsContinuous = _hasColor && _colorSlot.getDataItem(0).getType() == RSDataItemType.Cont;
		
  // Disable animation when the data changes
  raveBundle.setProperty("effect.duration", 0);
		
		// Push the data fields to the model
		_setData();
		
	}

	@Override
	public void setProperty(String _name, Object _value) {
		// Only labels.visible is handled here; any non-null value, even false, activates the label
		// contrast and shadow properties.
		switch (_name) {
		case "labels.visible":
			_properties.get("contrast.label.color").setActive(_value != null);
			_properties.get("label.shadow").setActive(_value != null);
			break;
		default:
			break;
		}
	}

	@Override
	public IRSPropertyApi getPropertyApi() {
		return null;
	}

	@Override
	public void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification) {
		// Properties go first so that a dirty dataHandling rebuilds the model before the hasData
		// check below.
		_processProperties();

		_optimizeVisualizationSize();

		// Check data
		if (!raveBundle.getDataModel().hasData()) {
			// With no data the notification is completed at once and the bundle does not render.
			_notification.complete("no data", null);
			return;
		}

		// Render!
		raveBundle.render(_properties, _notification);
	}

	@Override
	protected void postProcessSceneTree(RenderCompleteCallback _notification) throws Exception {
		// Runs after the scene is built: leaf shapes stay nearly opaque while parent bubbles are
		// faint, so nested children show through them.
		Rave.selectAll(".element-shape").style("fill-opacity", "0.9");
		Rave.selectAll(".packed-bubble-parent").style("fill-opacity", "0.25");
		_notification.renderComplete();
	}

	/* -- Private Functions -- */

	private void _setData() {
		// Each call rebuilds the whole model, replacing it to match the current dataHandling
		// value, so every slot is declared again.
		List<HierarchyNodeDatum> nodeData = new ArrayList<>();
		DataHandlingEnum dataHandling = DataHandlingEnum.parse(_properties.getEnum("dataHandling").getValue());
		raveBundle.setDataModel(dataHandling);
		Rave2BundleDataModel dataModel = raveBundle.getDataModel();

		// Map the node fields to the data slots of the model
		dataModel.setDataSlot("data", "label", "string", d -> d == null ? null : ((HierarchyNodeDatum) d).caption);
		dataModel.setDataSlot("data", "key", "string", d -> d == null ? null : ((HierarchyNodeDatum) d).key);
		if (_hasSize) {
			// The size domain is the continuous domain of the size slot's data item.
			dataModel.setDataSlot("data", "size", "numeric", d -> d == null ? null : ((HierarchyNodeDatum) d).size)
					.setDomain(_sizeSlot.getDataItem().asCont().getDomain());
		} else {
			dataModel.clearDataSlot("data", "size");
		}

		if (_hasColor) {
			if (_colorIsContinuous) {
				// Continuous color is carried in the numeric weight field, not in the color
				// string.
				dataModel.setDataSlot("data", "color", "numeric", d -> d == null ? null : ((HierarchyNodeDatum) d).weight)
						.setDomain(_colorSlot.getDataItem().asCont().getDomain());
			} else {
				// The categorical domain lists tuple keys in slot order; leaf colors below use the
				// same getKey values, so each leaf maps into this domain.
				List<Object> catDomain = new ArrayList<>();
				for (IRSTuple tuple : _colorSlot.getDataItem().asCat().getTuples()) {
					catDomain.add(tuple.getKey());
				}
				dataModel.setDataSlot("data", "color", "string", d -> d == null ? null : ((HierarchyNodeDatum) d).color)
						.setCategoricalDomain(catDomain);
			}
		} else {
			// With no color mapped, every leaf carries the color "static" and the domain is
			// cleared.
			dataModel.setDataSlot("data", "color", "string", d -> d == null ? null : ((HierarchyNodeDatum) d).color)
					.clearDomain();
		}

		// Create a leaf node for every data point
		for (IRSDataPoint dataPoint : _dataSet.getDataPoints()) {
			// Non-categorical color falls back to "static"; weight is set only for continuous
			// color and size only when size is mapped.
			String color = _colorIsCategorical ? dataPoint.get(_colorSlot).asCat().getKey() : "static";
			Double weight = _colorIsContinuous ? Rave2Common.getValue(dataPoint, _colorSlot.getName()) : null;
			Double size = _hasSize ? Rave2Common.getValue(dataPoint, _sizeSlot.getName()) : null;

			String key = "";
			IRSTuple categoryTuple = (IRSTuple) dataPoint.get(_categoriesSlot);
			int itemCount = categoryTuple.getItemCount();
			// Tabular labels use the whole tuple caption; otherwise only the last item's caption
			// is used, so for items Europe and France the leaf caption is France.
			String caption = dataHandling == DataHandlingEnum.Tabular ? categoryTuple.getCaption(RSFormatKind.Label)
					: categoryTuple.getItem(itemCount - 1).getCaption(RSFormatKind.Label);

			// Build the key from the category items and the color
			if (_hasCategories) {
				// Unique names are joined with 'x' and the color key is appended. For example,
				// items A and B with color c give "AxBxc", color alone gives "c", and with neither
				// the key stays empty.
				StringBuilder keyBuilder = new StringBuilder();
				for (IRSItem item : categoryTuple.getItems()) {
					if (keyBuilder.length() > 0) {
						keyBuilder.append('x');
					}
					keyBuilder.append(item.getUniqueName());
				}
				if (_hasColor) {
					keyBuilder.append('x').append(color);
				}
				key = keyBuilder.toString();
			} else if (_hasColor) {
				key = color;
			}

			// Every data point becomes one leaf that keeps its data point and category tuple for
			// the label formatters.
			HierarchyNodeDatum nodeDatum = new HierarchyNodeDatum(key, dataPoint, categoryTuple);
			nodeDatum.type = HierarchyNodeDatum.NodeType.Leaf;
			nodeDatum.size = size;
			nodeDatum.color = color;
			nodeDatum.weight = weight;
			nodeDatum.caption = caption;
			nodeData.add(nodeDatum);
		}

		// Tabular data stays flat with itemColor "1". Otherwise the leaves are built into a
		// hierarchy, itemColor takes the item class count of the categories' first item class set
		// (for example "3" for three classes), and the children slot is declared.
		if (dataHandling == DataHandlingEnum.Tabular) {
			dataModel.setData("data", nodeData);
			raveBundle.setProperty("itemColor", "1");
		} else {
			dataModel.setData("data", HierarchyUtility.buildHierarchy(nodeData));
			raveBundle.setProperty("itemColor",
					Integer.toString(_categoriesSlot.getDataItem().asCat().getItemClassSet(0).getItemClassCount()));
			dataModel.setDataSlot("data", "children", "array", d -> d == null ? null : ((HierarchyNodeDatum) d).children);
		}
	}

	private void _optimizeVisualizationSize() {
		// When optimizeSize is on and the bundle is Small, labels are hidden, the smaller font is
		// used and the layout padding is zeroed; otherwise the chart padding comes from the
		// visualization padding properties.
		boolean showLabels = _properties.getBoolean("labels.visible").getValue();
		Font defaultFont = DEFAULT_FONT;
		SizeCategory sizeCategory = _getSizeCategory();
		if (_properties.getBoolean("optimizeSize").getValue() && sizeCategory.equals(SizeCategory.Small)) {
			showLabels = false;
			defaultFont = DEFAULT_FONT_SMALL;
			raveBundle.setProperty("layout.padding.left", "0");
			raveBundle.setProperty("layout.padding.right", "0");
			raveBundle.setProperty("layout.padding.top", "0");
			raveBundle.setProperty("layout.padding.bottom", "0");
		} else {
			raveBundle.setProperty("layout.chart.padding.left", _properties.getLength("visualization.padding.left").getValue());
			raveBundle.setProperty("layout.chart.padding.right", _properties.getLength("visualization.padding.right").getValue());
			raveBundle.setProperty("layout.chart.padding.top", _properties.getLength("visualization.padding.top").getValue());
			raveBundle.setProperty("layout.chart.padding.bottom", _properties.getLength("visualization.padding.bottom").getValue());
		}

		// The class attribute carries the size category name, such as Small, for the bundle's
		// stylesheet to target.
		raveBundle.setAttribute("class", "Rave2BundlePackedBubbleRenderer " + sizeCategory.name());
		raveBundle.setProperty("itemLabel.display", showLabels);
		raveBundle.setProperty("labelstyle.font",
				Rave2Common.composeFontStylePropertyString(
						Font.merge(defaultFont, _properties.getFont("labels.font").getValue()),
						_properties.getColor("labels.color").getValue()));
	}

	private SizeCategory _getSizeCategory() {
		Bounds size = raveBundle.getSize();
		if (size.getWidth() <= SMALL_VISUALIZATION_WIDTH || size.getHeight() <= SMALL_VISUALIZATION_HEIGHT) {
			return SizeCategory.Small;
		} else if (size.getWidth() >= LARGE_VISUALIZATION_WIDTH && size.getHeight() >= LARGE_VISUALIZATION_HEIGHT) {
			return SizeCategory.Large;
		}
		return SizeCategory.Medium;
	}

	private void _processProperties() {
		// Only dirty properties are pushed to the bundle; clean ones keep whatever value the
		// bundle already has.
		_properties.forEach(_property -> {
			String key = _property.getName();
			Object value = _property.getValue();

			// Process dirty properties
			if (_property.isDirty()) {
				switch (key) {
				case "dataHandling":
					// A dataHandling change before any data arrives is ignored; the next setData
					// reads the current value anyway.
					if (_dataSet != null) {
						_setData();
					}
					break;
				case "labels.format":
					// The label formatter is replaced only when labels.format changes.
					raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, _getItemLabelFormatter());
					break;
				case "backgroundColor":
					raveBundle.setProperty("background.chart.color", value.toString());
					break;
				case "backgroundColor.elements":
					raveBundle.setProperty("background.elements.color", value.toString());
					break;
				case "effect.duration":
					raveBundle.setProperty("effect.duration", value);
					break;
				case "contrast.label.color":
					raveBundle.setProperty("contrast.label.color", value);
					break;
				case "label.shadow":
					raveBundle.setProperty("label.shadow", value);
					break;
				case "pack":
					raveBundle.setProperty("pack", value);
					break;
				case "border.width":
					raveBundle.setProperty("symbol.borderWidth", value.toString());
					break;
				case "border.color":
					raveBundle.setProperty("symbol.borderColor", value.toString());
					break;
				default:
					break;
				}
			}
		});

		// A continuous color uses the continuous palette; otherwise the categorical palette is
		// applied. In either case it is rebuilt only after new data or a palette change.
		if (_colorIsContinuous && (_dataDirty || _colorContPalette.isDirty())) {
			_setPalette(_colorContPalette, PaletteType.Cont);
		} else if (_dataDirty || _colorCatPalette.isDirty()) {
			_setPalette(_colorCatPalette, PaletteType.Cat);
		}
	}

	private void _setPalette(IRSPaletteProperty _palette, PaletteType _paletteType) {
		// Without data, the bundle palette is left as it is.
		if (_dataSet == null) {
			return;
		}
		// The data item comes from the slot the palette property names. The id includes the
		// bundle's unique id, so separate renderer instances get separate palettes.
		IRSDataItem dataItem = _dataSet.getSlot(_palette.getSlot()).getDataItem(0);
		String uniquePaletteId = "vida.colorpalette.rave2bundlepackedbubble." + getUniqueBundleId();

		if (_paletteType.equals(PaletteType.Cat)) {
			IRSCatPaletteProperty palette = (IRSCatPaletteProperty) _palette;
			List<IRSTuple> tuples = (dataItem == null) ? new ArrayList<>() : dataItem.asCat().getTuples();

			// If there are no valid tuples, we need to add one to get the default color
			if (tuples.size() == 0) {
				tuples.add(null);
			}

			// One color per tuple, in tuple order, matching the order of the categorical domain in
			// _setData.
			List<IRSColor> colorValues = tuples.stream().map(_tuple -> palette.getColor(_tuple))
					.collect(Collectors.toList());

			// Create a new palette
			raveBundle.createCatPalette(uniquePaletteId, colorValues);

		} else if (_paletteType.equals(PaletteType.Cont)) {
			// The continuous stops are resolved by the palette property against the slot's
			// continuous data item.
			List<IRSColorStop> colorStops = ((IRSContPaletteProperty) _palette).getColorStops(dataItem.asCont())
					.getStops();

			// Create a new palette
			raveBundle.createContPalette(uniquePaletteId, colorStops);
		}

		// Make sure we are using that palette
		raveBundle.setProperty("color.palette", uniquePaletteId);
	}

	private CustomFormatter _getItemLabelFormatter() {
		// valueOf throws on any name not in LabelFormat; all three names have their own case, so
		// the default label only shares Item's branch.
		LabelFormat labelFormat = LabelFormat.valueOf(_properties.getEnum("labels.format").getValue());

		switch (labelFormat) {
		default:
		case Item:
			return new CustomFormatter() {
				@Override
				public String getValue(Object _label, Object _value, int _index, int _groupIndex,
						CustomFormatInfo _info, boolean _simplified) {

					// The Item caption comes from the categories, else from the categorical color
					// caption, else it is empty.
					HierarchyBundleDatum<HierarchyNodeDatum> data = getLabelData(_label);
					if (data == null) {
						return "";
					}

					String caption = "";
					HierarchyNodeDatum originalNodeData = (HierarchyNodeDatum) data.originalData();
					if (_hasCategories) {
						caption = originalNodeData.caption;
					} else if (_colorIsCategorical) {
						caption = originalNodeData.getDataPoint().get(_colorSlot).getCaption(RSFormatKind.Label);
					}

					return caption;
				}
			};
		case Value:
			return new CustomFormatter() {
				@Override
				public String getValue(Object _label, Object _value, int _index, int _groupIndex,
						CustomFormatInfo _info, boolean _simplified) {

					HierarchyBundleDatum<HierarchyNodeDatum> data = getLabelData(_label);
					// Without a mapped size there is no value to show, so the label is empty.
					if (data == null || !_hasSize) {
						return "";
					}

					HierarchyNodeDatum originalNodeData = (HierarchyNodeDatum) data.originalData();
					// The value is taken from the node's first data point, looked up by the size
					// slot's name.
					IRSDataPoint dataPoint = originalNodeData.getData()[0];

					return ((IRSValue) dataPoint.get(SIZE_SLOT)).getCaption(RSFormatKind.Label);
				}
			};
		case Both:
			return new CustomFormatter() {
				@Override
				public String getValue(Object _label, Object _value, int _index, int _groupIndex,
						CustomFormatInfo _info, boolean _simplified) {

					HierarchyBundleDatum<HierarchyNodeDatum> data = getLabelData(_label);
					if (data == null) {
						return "";
					}

					HierarchyNodeDatum originalNodeData = (HierarchyNodeDatum) data.originalData();
					IRSDataPoint dataPoint = originalNodeData.getData()[0];

					// Builds the item part as in Item and appends the size, e.g. "France | 1,200".
					// With neither categories nor categorical color, the label starts with " | ".
					String caption = "";
					if (_hasCategories) {
						caption = originalNodeData.caption;
					} else if (_colorIsCategorical) {
						caption = dataPoint.get(_colorSlot).getCaption(RSFormatKind.Label);
					}
					
					// Add the size caption
					if (_hasSize) {
						caption += " | " + ((IRSValue) dataPoint.get(SIZE_SLOT)).getCaption(RSFormatKind.Label);
					}

					return caption;
				}
			};
		}
	}

	/**
	 * _label must be a SceneNode; its datum is cast unchecked to a hierarchy datum.
	 */
	private HierarchyBundleDatum<HierarchyNodeDatum> getLabelData(Object _label) {

		// The label's scene node carries the datum of its node
		HierarchyBundleDatum<HierarchyNodeDatum> data = (HierarchyBundleDatum<HierarchyNodeDatum>) Rave.select((SceneNode) _label).datum();

		return data;
	}
			
	@Override
	public List<IRSEncoding> getEncodings() {
		// With no data set, the list is empty. A mapped size yields a continuous encoding, and
		// color yields a continuous or a categorical circle encoding depending on its type.
		List<IRSEncoding> encodings = new ArrayList<>();

		if (_dataSet == null) {
			return encodings;
		}
		
		IRSSlot dataSlot = _dataSet.getSlot(SIZE_SLOT);

		if (dataSlot.isMapped()) {
			encodings.add(ContEncoding.fromDataSlot(dataSlot, SIZE_SLOT, 0, RSFormatKind.Label, null, _colorContPalette));
		}
		
		dataSlot = _dataSet.getSlot(COLOR_SLOT);
		if (dataSlot.isMapped()) {
			if (_colorIsContinuous) {
				encodings.add(ContEncoding.fromDataSlot(dataSlot, COLOR_SLOT, 0, RSFormatKind.Label, null,
						_colorContPalette));
			} else {
				encodings.add(CatEncoding.fromDataSlot(dataSlot, COLOR_SLOT, 0, RSFormatKind.Label, _colorCatPalette,
						_dataContext, "circle"));
			}
		}

		return encodings;
	}
	
	@Override
	public List<IRSCapability> getCapabilities() {
		List<IRSCapability> caps = new ArrayList<>();
		// Caps the categories slot at 1000 and the color slot at 500.
		caps.add(Capability.limit(CATEGORIES_SLOT, 1000));
		caps.add(Capability.limit(COLOR_SLOT, 500));
		return caps;
	}
	
	@Override
	public IInteractivity getInteractivity() {
		return null;
	}

	/* -- Protected  Functions -- */

	@Override
	protected double getMinimalVisualizationWidth() {
		// Minimal width and height are both 75.
		return 75;
	}

	@Override
	protected double getMinimalVisualizationHeight() {
		return 75;
	}
}
