/*
 * Draws line decorations as one group element per line under an overlay selector, and builds
 * legend entries for the same lines. registerSlots tells the controller which slot names carry
 * base, trend and poly-fit lines. extractAllLineData turns the data items into LineData for those
 * slots, plus every slot's generic "lines" decoration. update binds the records to groups and
 * dispatches each to the renderer for its line subclass; getEncodingEntries reuses the extraction
 * for the legend, whose shapes registerShapeSymbols registers.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.SymbolCreator;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.extensions.decorations.lines.AbstractLine;
import com.ibm.vida.vizbundles.extensions.decorations.lines.BaseLine;
import com.ibm.vida.vizbundles.extensions.decorations.lines.PolyFitLine;
import com.ibm.vida.vizbundles.extensions.decorations.lines.TrendLine;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.util.CatEncodingEntry;

import java.util.ArrayList;
import java.util.List;

public class LineDecorationsController implements IDecorationsController<IDataItem[]>{
	private ILineDecorationsControllerRenderers renderers;
	/**
	 * Tagged with an id from Rave2Common.createUniqueId; update selects and creates groups only by
	 * this class.
	 */
	private String className;
	private INotifyHandler notify;
	
	/**
	 * Symbol names registered in registerShapeSymbols and then named as legend shapes in
	 * getEncodingEntries.
	 */
	private final static String shapeLineDashed = "line-dashed";
	private final static String shapeLine = "line";
    /**
     * Empty until registerSlots replaces them; with all three empty, only generic lines are
     * extracted.
     */
    private List<String> baseLineSlots;
    private List<String> trendLineSlots;
    private List<String> polyFitLineSlots;

	//Register shape symbols to use in legend
	public static void registerShapeSymbols() {
		// Solid symbol: a closed rectangle 2r wide and 0.2r tall, with r = sqrt(size)/2. For size
		// 100, r = 5 and the path is M-5.0,-1.0h10.0v1.0h-10.0v-1.0Z.
		Rave.svg.symbolCreator(shapeLine, new SymbolCreator() {					
			public String create(double size) {
				double r = Math.sqrt(size) / 2;
				double width = r * 2;
				double thickness = r * 0.2;
				StringBuilder pattern = new StringBuilder();
				pattern.append("M").append(-r).append(",").append(-thickness);
				pattern.append("h").append(width);
				pattern.append("v").append(thickness);
				pattern.append("h").append(-width);
				pattern.append("v").append(-thickness);
				pattern.append("Z");
				return pattern.toString();
			}
		});

		// Dashed symbol: four dashes r/7 wide and 0.2r tall. Each dash returns to its start, and
		// before dash i (i >= 1) a relative move of part*(i+1) widens the gaps. With r = 7, part =
		// 1, so the dashes start at x = -7, -5, -2 and 2.
		Rave.svg.symbolCreator(shapeLineDashed, new SymbolCreator() {				
			public String create(double size) {
				double r = Math.sqrt(size) / 2;
				double thickness = r * 0.2;
				double part = r / 7;
				StringBuilder pattern = new StringBuilder();
				pattern.append("M").append(-r).append(",").append(-thickness);				
				for (int i = 0; i < 4; ++i) {
					if (i > 0) {
						pattern.append(" m").append(part * (i+1)).append(",").append(0);
					}
					pattern.append(" h").append(part).append("v").append(thickness).
					append("h").append(-part).append("v" + (-thickness));
				}				
				return pattern.toString();
			}
		});
	}
			
	public LineDecorationsController(ILineDecorationsControllerRenderers _renderers, IRSHostAPI _hostAPI) {
		renderers = _renderers;
		className = String.format("lineDecorations_%d", Rave2Common.createUniqueId());
		notify = new NotifyHandler(_hostAPI);
        baseLineSlots = new ArrayList<String>();
        trendLineSlots = new ArrayList<String>();
        polyFitLineSlots = new ArrayList<String>();
	}
   	
	
	@Override
	public void update(Selector _overlayLayer, IDataItem[] _dataItems) {
	    LineDecorationsController self = this;
	    // Any exception from extraction or binding is reported as a DecorationError carrying only
	    // its message, rather than propagated.
	    try {
            LineData[] lines = extractAllLineData(_dataItems);
    		// Data join keyed by axis and decoration id, e.g. axis "y" and id "a1" give "y_a1".
    		// Groups with no matching line are removed, and lines with no group get a new g with
    		// this controller's class.
    		Selector elements = _overlayLayer
    				.selectAll("." + className)
    				.data(lines, new ValueFunction<Object, Object>() {
    									@Override
    									public Object getValue(Object context, Object data, int index, int groupIndex) {
    										LineData item = (LineData)data;
    										return String.format("%s_%s", item.axis, item.decoration.getId());
    									}});				
    		elements.exit().remove();
    		elements.enter().append("g")
    			.attr("class", className);
    				
    				
    		// A DecorationError from one line is reported and the remaining groups still render.
    		elements.each(new CallbackFunction<SceneNode>() {
    					@Override
    					public void run(SceneNode context, Object data, int index, int groupIndex) {
    					    try {
        					    self.renderDecoration(context, (LineData)data);
    					    } catch (DecorationError _e) {
    					        self.notify.error(_e);
    					    }
    					}						
    				});
	    } catch(Exception _e) {
	        notify.error(new DecorationError(_e.getMessage()));
	    }
    }


	@Override
	public List<IRSCatEncodingEntry> getEncodingEntries(IDataItem[] _dataItems) {
		List<IRSCatEncodingEntry> entries = new ArrayList<IRSCatEncodingEntry>();
		LineData[] lines = extractAllLineData(_dataItems);
		for (LineData lineData : lines) {
		    if (lineData.decoration.getShowInLegend()) {
    			AbstractLine line = lineData.decoration;
    			String shape;
    			// A non-empty dash style selects the dashed symbol; a null or empty array selects
    			// the solid one.
    			if (line.getDashStyle() != null && line.getDashStyle().length > 0) {
    				shape = shapeLineDashed;
    			} else {
    				shape = shapeLine;
    			}
    			CatEncodingEntry entry = new CatEncodingEntry(line.getTitle(), line.getColor(), shape, line.getSelected(), false, lineData.getDataSlot());
    			entries.add(entry);
		    }
		}
		return entries;
	}
	
	/**
	 * Dispatches by decoration subclass through independent checks; a line type whose renderer is
	 * null is skipped without notice.
	 */
	private void renderDecoration(SceneNode _nodeElement, LineData _lineData) throws DecorationError{
		AbstractLine decoration = _lineData.decoration;
		if (renderers.getBaseLineRenderer() != null && decoration instanceof BaseLine)
			renderers.getBaseLineRenderer().render(_nodeElement, _lineData);
		if (renderers.getPolyLineRenderer() != null && decoration instanceof PolyFitLine)
			renderers.getPolyLineRenderer().render(_nodeElement, _lineData);
		if (renderers.getTrendLineRenderer() != null && decoration instanceof TrendLine)
			renderers.getTrendLineRenderer().render(_nodeElement, _lineData);
	}

    /**
     * Replaces the slot list for base, trend or poly-fit lines, keeping the caller's list by
     * reference. The list must not be null, since extraction calls isEmpty on it. Any other
     * Decoration only produces an info message.
     */
    public void registerSlots(Decoration _decoration, List<String> _slotNames) {
        switch (_decoration) {
        case baseLines:
            baseLineSlots = _slotNames;
            break;
        case trendLines:
            trendLineSlots = _slotNames;
            break;
        case polyFitLines:
            polyFitLineSlots = _slotNames;
            break;
        default:
            notify.info(String.format("Not supported Decoration \"%s\" used to register slots.", _decoration.toString()));
            break;

        }
    }

    /**
     * Fixed output order: base lines for each registered slot, then trend lines, then poly-fit
     * lines, then generic lines. A slot name listed twice contributes its lines twice.
     */
    private LineData[] extractAllLineData(IDataItem[] _dataItems) {
        List<LineData> linesData = new ArrayList<LineData>();
        if (!baseLineSlots.isEmpty()) {
            baseLineSlots.forEach(_slotName -> linesData.addAll(extractLines(_dataItems, Decoration.baseLines, _slotName)));
        }
        if (!trendLineSlots.isEmpty()) {
            trendLineSlots.forEach(_slotName -> linesData.addAll(extractLines(_dataItems, Decoration.trendLines, _slotName)));
        }
        if (!polyFitLineSlots.isEmpty()) {
            polyFitLineSlots.forEach(_slotName -> linesData.addAll(extractLines(_dataItems, Decoration.polyFitLines, _slotName)));
        }
        linesData.addAll(extract(_dataItems));
        return linesData.toArray(new LineData[0]);
    }

    /**
     * Only data items whose slot name equals _targetSlot are read, using the decoration key
     * _decoration.toString(). For example, a slot holding two data items with one line each yields
     * two LineData sharing the item's axis; the reference slot name is "" when absent.
     */
    private List<LineData> extractLines(IDataItem[] _data, Decoration _decoration, String _targetSlot) {
        List<LineData> toRender = new ArrayList<LineData>();
        String decorationName = _decoration.toString();
        for (IDataItem dataItem : _data) {
            String axis = dataItem.getAxis();
            IRSSlot slot = dataItem.getData();
            String refSlot = dataItem.getRefSlot() != null ? dataItem.getRefSlot().getName() : "";
            if (slot != null && slot.getName().equals(_targetSlot)) {
                for (IRSDataItem rsDataItem : slot.getDataItems()) {
                    List<AbstractLine> arrLines = (List<AbstractLine>) rsDataItem.getDecoration(decorationName, new ArrayList<AbstractLine>());
                    for (AbstractLine line : arrLines) {
                        toRender.add(new LineData(line, axis, slot, _targetSlot, refSlot));
                    }
                }
            }
        }

        return toRender;
    }

	/**
	 * Reads the "lines" decoration from every non-null slot without filtering by name, and uses
	 * the reference slot name, possibly "", as the target slot.
	 */
	private List<LineData> extract(IDataItem[] _data) {
		List<LineData> toRender = new ArrayList<LineData>();
		for (IDataItem dataItem : _data) {
			String axis = dataItem.getAxis();
			IRSSlot slot = dataItem.getData();
			String refSlot = dataItem.getRefSlot() != null ? dataItem.getRefSlot().getName() : "";
			if (slot != null) {
			    String targetSlot = refSlot;
				for (IRSDataItem rsDataItem : slot.getDataItems()) {
					List<AbstractLine> arrLines = (List<AbstractLine>) rsDataItem.getDecoration("lines", new ArrayList<AbstractLine>());
					for (AbstractLine line : arrLines) {
						toRender.add(new LineData(line, axis, slot, targetSlot, refSlot));
					}
				}
			}
		}
	
		return toRender;
	}
}
