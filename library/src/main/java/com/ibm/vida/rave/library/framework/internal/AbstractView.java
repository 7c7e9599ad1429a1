/*
 * Base class for bundle views. It holds the shared BundleContext and an updateType level that
 * property changes, data resets, formatter changes and size changes only ever lower toward
 * UPDATE_RESET_DATA, and that subclasses can read in draw(). requireUpdate maps a changed property
 * to a level, first by fixed rules for hidden or effect properties, then by the property's
 * resetView metadata. Static helpers build nested SVG group skeletons from a compact string list,
 * choose a color palette, wrap data-slot accessors and register a legend line symbol.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.svg.SymbolCreator;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.action.internal.OperationsUtil;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.palette.Palette;
import com.ibm.vida.rave.library.palette.internal.ContinuousPalette;
import com.ibm.vida.rave.library.property.Property;

import java.util.List;

public abstract class AbstractView {
    @InlineStringConstant
    public static final String VIZLIBRARY_CLASS = "vizlibrary";
    @InlineStringConstant
    public static final String ELEMENT_GROUP_CLASS = "element-group";
    @InlineStringConstant
    public static final String BUNDLE_SHAPE_CLASS = "bundle-shape";
    @InlineStringConstant
    public static final String ELEMENT_SHAPE_CLASS = "element-shape";
    @InlineStringConstant
    public static final String ELEMENT_SHIM_CLASS = "element-shim";
    @InlineStringConstant
    public static final String ELEMENT_LABEL_CLASS = "element-label";
    @InlineStringConstant
    public static final String ELEMENT_CLASS = "element";
    @InlineStringConstant
    public static final String ELEMENT_LINE_CLASS = "element-line";
    @InlineStringConstant
    public static final String DIM_CLASS = "dim";
    
    @InlineStringConstant
    protected static final String LEGENDLINESYMBOL = "compositeViewLegendLineSymbol";
    @InlineStringConstant
    private static final String RESET_DATA = "data",
			RESET_LAYOUT = "layout",
			RESET_ZOOM = "zoom";
    
    
    
    public static final Number LINEAR_TICK_GAP = 50;

    /**
     * A lower value means more work, so Math.min in checkUpdate, resetRedraw and resetLayout
     * always keeps the most demanding pending update; the order of these constants matters.
     */
    protected static final int UPDATE_RESET_DATA = 0;
    protected static final int UPDATE_RESET_LAYOUT = 1;
    protected static final int UPDATE_ZOOM = 2;
    protected static final int UPDATE_REDRAW = 3;
    protected static final int UPDATE_NOTHING = 4;

    public final BundleContext context;

    @InlineStringConstant
    public static final String CLIP_VIEWPORT_NAME = "clipViewport";

    protected AbstractView(BundleContext context)
    {
        this.context = context;
    }

    public void setup() {
    }
    
    /**
     * May return null when drawing is finished synchronously; AbstractController.render handles
     * both cases.
     */
    public abstract AsyncDrawOperation draw();
    
    public CoordinateScale getCoordinateScale(String role) { return null; }
    
    /**
     * A single-item data array, so each data join below creates at most one element.
     */
    protected static final Object[] ONEDATA =
	        new Object[] { new Double( 0d ) };

	    /**
	     * Creates a structure of nested groups under the given node.
	     * Each entry of the list describes one element as
	     * 		tag.class1 class2#id
	     * (an empty tag means "g"); nested groups are declared between
	     * "(" and ")" entries.
	     * @param node - top node for svg (not transformed container)
	     * @param list - structure of svg tags (described above)
	     */
	public static final void createGroupStructure( Selector node, String[] list)
	{
	    // The index is a one-element array so that nested recursive calls advance the same cursor
	    // through the list.
	    createGroupStructureRecursive(node, list, new int[]{0});
	}

	private static void createGroupStructureRecursive( Selector node, String[] list, int[] index)
	{
		Selector last = node;
		while(index[0] < list.length)
		{
			// Example: {"g.plot", "(", "rect.bg#back", ")"} appends g class "plot" under node,
			// then, because "(" recurses with the last element created, a rect with class "bg" and
			// id "back" inside it; ")" returns to the parent level. Null entries are skipped.
			String cs = list[index[0]++];
			if ( cs == null )
				continue;
			if ( "(".equals( cs ) )
				createGroupStructureRecursive( last, list, index);
			else
			if ( ")".equals( cs ) )
				return;
			else
			{
				String id = null;
				// The id is split off first, so everything after "#", dots included, belongs to
				// the id; "rect#a.b" gives id "a.b" and no classes.
				int p = cs.indexOf( "#" );
				if ( p >= 0 )
				{
					id = cs.substring( p+1 );
					if ( "".equals( id ) )
						id = null;
					cs = cs.substring( 0, p );
				}

				String classnames = null;
				
				p = cs.indexOf( "." );
				if ( p >= 0 )
				{
					classnames = cs.substring( p+1 );
					if ( "".equals( classnames ) )
						classnames = null;
					cs = cs.substring( 0, p );
				}
				
				String type = cs;
				if ( "".equals( type ) )
					type = "g";
				
				Selector s; 
				// Elements are matched under node, not under last, so entries at one level become
				// siblings. Spaces in class names turn into selector dots ("axis x" gives
				// "g.axis.x"). If a matching element already exists, the enter selection is empty:
				// nothing is appended, and the id and any nested entries apply to an empty
				// selection.
				if ( classnames == null )
					s = node.selectAll(type).data(ONEDATA).enter().append( type );
				else
					s = node.selectAll(type + "." + classnames.replaceAll(" ", ".")).data(ONEDATA).enter()
							.append( type ).attr( "class", classnames );
				
				if ( id != null )
					s.attr( "id", id );
				
				last = s;
			}
		}
	}
	
	/**
	 * Precedence: explicit fills, then the palette registered under paletteID, then the library
	 * default.
	 */
	protected static Palette getPalette(final String paletteID, final ArrayEx<String> fills)
	{
	  Palette colorPalette = getFillPalette(fills);
	  if(colorPalette != null)
	  {
	    return colorPalette;
	  }

	    colorPalette = Library.palettes.getPalette(paletteID);
	  
	  if(colorPalette != null)
	  {
	    return colorPalette; 
	  }
	  else
	  {
	    return Library.palettes.getDefaultPalette();
	  }
	}

	
	/**
	 * Needs at least two fills, all non-null and non-empty; otherwise null is returned so
	 * getPalette falls back to the ID. Stops are spaced evenly, for example three fills give stops
	 * at 0, 0.5 and 1; with at least two fills, nfills - 1 is never zero.
	 */
	protected static Palette getFillPalette(final ArrayEx<String> fills) 
	{
	  if(fills != null && fills.size() >= 2)
	  {
      for(String s : fills)
      {
        if(s == null || "".equals(s))
        {
          return null;
        }
      }
      
	    JSONObject paletteJSON = new JSONObject();
	    paletteJSON.put("fillType", "continuous");
	    paletteJSON.put("valueType", "normalized");
	    
	    int nfills = fills.size();
	    JSONArray fillsJSON = new JSONArray();
	    
	    for(int i = 0; i < nfills; ++i)
	    {
	      JSONObject stop = new JSONObject();
	      stop.put("at", i / (nfills - 1d));
	      stop.put("fill", fills.get(i));
	      fillsJSON.add(stop);
	    }
	    
      paletteJSON.put("fills", fillsJSON);
      
      return new ContinuousPalette(paletteJSON);
	  }
	  else
	  {
	    return null;
	  }
	}
	
	
	protected static final SingleValueFunction<Object, Object> accessorOf( DataSlotEntry entry )
	{
	  return entry != null ? entry.accessor() : null;
	}
	
	
	/**
	 * Only string-typed slots get a checker. It passes each datum to a coordinate scale built from
	 * the data, with its range set to 1 to 2, and returns that scale's value; every other case
	 * gives null.
	 */
	protected static final SingleValueFunction<Object, Object> domainCheckerOf( List<Object> data, DataSlotEntry entry )
	{
	  if ( entry == null )
	    return null;
	  
	  if ( "string".equals( entry.type() ) )
	  {
      CoordinateScaleImpl scale = ScaleManager.makeCoordinateScale( data, entry );
	    
	    if ( scale != null )
	    {
	      scale.range( 1.0d, 2.0d, null, null );
	      final AbstractScale<?, ?> sscale = scale.scale();
	      
	      return new SingleValueFunction<Object, Object>()
	      {
          @Override
          public Object getValue( Object d )
          {
            return sscale.getValue( null, d, 0, 0 );
          }
	      };
	    }
	    else
	    {
	      return null;
	    }
	  }
	  
	  return null;
	}

	public String message(final String key, final String alt) {
		return context.message( key, alt );
	}
	
	protected static void registerBundleSymbols() {
		Rave.svg.symbolCreator(LEGENDLINESYMBOL,
				new SymbolCreator() {
					public String create(double size) {
						// Half the square root of size drives the path; for size 36, len is 3 and
						// l3 is 1, so the path starts at M-3,3.
						double len = Math.sqrt(size) / 2;

						double l3 = len / 3;
						return "M"
								+ (-len)
								+ ","
								+ (len)
								+ "L"
								+ (-l3)
								+ ","
								+ (-l3+1.5)
								+ " "
								+ (l3)
								+ ","
								+ (l3+1.5)
								+ " "
								+ (len)
								+ ","
								+ (-len+3)
								+ " "
								+ (len)
								+ ","
								+ (-len)
								+ " " 
								+ (l3)
								+ ","
								+ (l3-1.5) 
								+ " " 
								+ (-l3)
								+ "," 
								+ (-l3-1.15) 
								+ " " 
								+ (-len)
								+ ","+(len-3) 
								+ "Z";
					}
				});

	}
	/**
	 * The fixed rules come before the property lookup: title, gridline, legend and shadow styling
	 * need no update while their display property is off, and effect duration and name changes
	 * never need one. An unknown property needs nothing. Otherwise resetView picks the level, and
	 * any value other than data, layout or zoom means a redraw; resetView must not be null.
	 */
	protected int requireUpdate(String property) {
		if (property.equals("axis.x.title.text") && isInvisible("axis.x.title.display")) {
			return UPDATE_NOTHING;
		}
		if (property.equals("axis.y.title.text") && isInvisible("axis.y.title.display")) {
			return UPDATE_NOTHING;
		}
		if (property.equals("axis.x.title.style.fill") && isInvisible("axis.x.title.display")) {
			return UPDATE_NOTHING;
		}
		if (property.equals("axis.y.title.style.fill") && isInvisible("axis.y.title.display")) {
			return UPDATE_NOTHING;
		}
		if ((property.equals("axis.y.gridlines.style.stroke") ||  property.equals("axis.y.gridlines.style.stroke-dasharray") )
				&& isInvisible("axis.y.gridlines.display")) {
			return UPDATE_NOTHING;
		}
		if ((property.equals("axis.x.gridlines.style.stroke") ||  property.equals("axis.x.gridlines.style.stroke-dasharray") )
				&& isInvisible("axis.x.gridlines.display")) {
			return UPDATE_NOTHING;
		}
		if ((property.equals("axis.y2.gridlines.style.stroke") ||  property.equals("axis.y2.gridlines.style.stroke-dasharray") )
				&& isInvisible("axis.y2.gridlines.display")) {
			return UPDATE_NOTHING;
		}
		
		if (property.equals("legend.position") && isInvisible("legend.display")) {
			return UPDATE_NOTHING;
		}
      if (property.equals("legend.title") && isInvisible("legend.display")) {
            return UPDATE_NOTHING;
      }
      
      if(property.equals("effect.duration") || property.equals("effect.name"))
      {
        return UPDATE_NOTHING;
      }
      
      if (isInvisible("shadow.display")
          && property.equals("shadow.style"))
      {
        return UPDATE_NOTHING;
      }

		Property p = context.properties.property(property);
		if ( p == null )
			return UPDATE_NOTHING;

		String reset = p.meta().resetView();
		if (reset.equals(RESET_DATA))
			return UPDATE_RESET_DATA;
		else if (reset.equals(RESET_LAYOUT))
			return UPDATE_RESET_LAYOUT;
		else if (reset.equals(RESET_ZOOM))
			return UPDATE_ZOOM;
		return UPDATE_REDRAW;
	}
	
	private boolean isInvisible(String id) {
		// A property with no value counts as visible, so its styling changes still trigger
		// updates.
		Object obj = context.getPropertyValue(id);
		if (obj != null) {
			return !ObjectConverter.toBoolean(obj);
		}
		return false;
	}

	public void checkUpdate(String id) {
		// Example: a pending redraw (3) followed by a layout property (1) leaves 1; a later
		// redraw-only change keeps it at 1.
		updateType = Math.min(updateType, requireUpdate(id));
	}
	

	public void reset() {
		// Unlike the other setters, this assigns the strongest level directly.
		updateType = UPDATE_RESET_DATA;
	}
	
	public void resetRedraw() {
	  updateType = Math.min(updateType, UPDATE_REDRAW);
	}

	/**
	 * override in containing view to respond to view events
	 * @param eventName
	 * @param callback
	 */
	public void on(String eventName, Controller.BundleEventCallback callback) {
	}
	
	/**
	 * update the layout on the next update 
	 */
	protected void resetLayout() {
		updateType = Math.min(updateType, UPDATE_RESET_LAYOUT);
	}
	
	/**
	 * Reads the border width in pixels and its color from the given property ids, and installs
	 * that stroke style in the unhighlight, deselectAll and toggleSelect operations; all three
	 * actions must exist in the context.
	 */
	protected void setBorder(String width, String color) {
		String borderWidth = context.convertCSSSizeToPixels(context.getPropertyValue(width));
		String borderColor = ObjectConverter.asString(context.getPropertyValue(color));
		
		OMap<String, Object> style = new OMap<String, Object>();
		style.put("stroke-width", borderWidth);
		style.put("stroke", borderColor);

		context.actions.action(UNHIGHLIGHT_ACTION_NAME).setOperation(OperationsUtil.unhighlight(style));
        context.actions.action("deselectAll").setOperation(OperationsUtil.deselectAll(style));
        context.actions.action("toggleSelect").setOperation(OperationsUtil.toggleSelection(style));
	}
	
	/**
	 * Starts at the strongest level, so the first draw builds everything.
	 */
	protected int updateType = UPDATE_RESET_DATA;
	
	@InlineStringConstant
	protected static final String HIGHLIGHT_ACTION_NAME = "highlight";
	@InlineStringConstant
	protected static final String UNHIGHLIGHT_ACTION_NAME = "unhighlight";
	@InlineStringConstant
	protected static final String TRANSITION_NAME = "transition";
	
	/**
	 * The returned function casts each datum to BundleDatum and runs the accessor on its
	 * originalData(); a null datum or null original data gives null without calling the accessor,
	 * and a null accessor gives a null function.
	 */
	protected static final SingleValueFunction<Object, Object> originalDatumAccessor(final SingleValueFunction<Object, Object> accessor)
    {
        return accessor != null ? new SingleValueFunction<Object, Object>()
        {
            @Override
            public Object getValue(Object datum)
            {
                Object d = datum != null ? ((BundleDatum) datum).originalData() : null;
                return d != null ? accessor.getValue(d) : null;
            }
        } : null;
    }
	
}
