/*
 * Shared base for rendering components. run is the entry point: for each node in the given
 * selection, it selects that single node and calls the subclass's execute. The execute methods
 * here call preExecute first, so an optional callback can inspect or adjust the component before
 * drawing. The self-typed parameter T lets the fluent setters return the concrete subclass.
 * Helpers apply border styles and pick a default label colour.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.BundleComponent;
import com.ibm.vida.rave.library.framework.ComponentCallback;

public abstract class BundleComponentImpl< T extends BundleComponentImpl< T > >
    implements RunFunction< Selection< ? > >, BundleComponent
{
    private ComponentCallback _preExecuteCallback;

    /**
     * Stored by setRenderCallback; this class itself never calls it.
     */
    protected RunFunction< Selection< ? > > _renderCallback;

    public
    BundleComponentImpl()
    {
        super();
        
        _preExecuteCallback = null;
        _renderCallback = null;
    }

    public Object 
    run( Selection< ? > context, Object... args )
    {
        // self gives the anonymous callback a reference to this component, because inside the
        // callback this refers to the callback.
        final BundleComponentImpl self = this;
        context.each( new CallbackFunction< SceneNode >()
            {
                public void run( SceneNode context, Object data, int index, int groupIndex )
                {
                    self.execute( Rave.select( context ) );
                }
            } );

        // run always returns null, since rendering works only by changing the nodes.
        return null;
    }

    protected abstract void execute( Selector selector );

    public final T
    setPreExecute( ComponentCallback callback )
    {
        _preExecuteCallback = callback;

        // The unchecked cast holds when T is the subclass's own type, as in
        // BackgroundComponentImpl extends BundleComponentImpl<BackgroundComponentImpl>.
        return ( T )this;
    }

    protected final void
    preExecute()
    {
        if( _preExecuteCallback != null )
        {
            _preExecuteCallback.callback( this );
        }
    }

    public final T
    setRenderCallback( RunFunction< Selection< ? > > callback )
    {
        _renderCallback = callback;

        return ( T )this;
    }

    public abstract String type();

    /**
     * A null width or colour leaves that style as it is. Width and colour are applied in separate
     * passes over s, and each pass checks the selected and highlighted properties again.
     */
    public void
    updateBorder( Selection< ? > s, final String borderWidth, final String borderColor )
    {
        if( borderWidth != null )
        {
            s.each( new CallbackFunction< SceneNode >()
                {
                    public void run( SceneNode context, Object data, int index, int groupIndex )
                    {
                        // Leave selected or highlighted nodes with their own border
                        if( !ObjectConverter.toBoolean( context.getProperty( "selected" ) )
                            && !ObjectConverter.toBoolean( context.getProperty( "highlighted" ) ) )
                        {
                            context.setStyle( "stroke-width", borderWidth, "" );
                        }
                    }
                } );
        }
        if( borderColor != null )
        {
            s.each( new CallbackFunction< SceneNode>()
                {
                    public void run( SceneNode context, Object data, int index, int groupIndex )
                    {
                        if( !ObjectConverter.toBoolean( context.getProperty( "selected" ) ) && !ObjectConverter.toBoolean( context.getProperty( "highlighted" ) ) )
                        {
                            context.setStyle( "stroke", borderColor, "" );
                        }
                    }
                } );
        }
    }

    public String
    getDefaultLabelColor( OMap< String, Object > labelStyle )
    {
        // Lookup order: no style map gives black; otherwise "fill", then "color", then black. For
        // example, a map with color "#333" and no fill returns "#333".
        if( labelStyle == null )
        {
            return "#000000";
        }
        
        Object defaultFillColor = null;

        if( labelStyle != null )
        {
            defaultFillColor = labelStyle.get( "fill" );
            if( defaultFillColor == null )
            {
                defaultFillColor = labelStyle.get( "color" );
            }
        }

        if( defaultFillColor == null )
        {
            defaultFillColor = "#000000";
        }

        // Values that are not strings are turned into text with toString.
        return defaultFillColor.toString();
    }
}
