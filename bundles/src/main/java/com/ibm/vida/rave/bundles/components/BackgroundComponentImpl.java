/*
 * Renders a filled rectangle behind a component: each selected node gets a fill colour with full
 * fill opacity, then x, y, width and height from the stored rectangle. The rectangle starts as all
 * zeros and is replaced through size or rect. execute runs the inherited pre-execute callback
 * first, so that callback can still change the colour or bounds before they are written.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.BackgroundComponent;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.internal.ContextSize;

public class BackgroundComponentImpl
    extends BundleComponentImpl< BackgroundComponentImpl >
    implements BackgroundComponent
{
    private String _backgroundColor;
    private RectStruct _rect;

    public
    BackgroundComponentImpl()
    {
        super();

        _rect = new RectStruct( 0, 0, 0, 0 );
    }

    @Override
    protected void
    execute( Selector selector )
    {
        preExecute();

        // With no colour set, the fill falls back to white.
        selector.style( "fill", _backgroundColor != null ? _backgroundColor : "#FFFFFF" ).style( "fill-opacity", 1.0 );
        selector.attr( "x", _rect.x ).attr( "y", _rect.y ).attr( "width", _rect.width ).attr( "height", _rect.height );
    }

    @Override
    public String
    type()
    {
        return "BackgroundComponent";
    }

    @Override
    public String
    backgroundColor()
    {
        return _backgroundColor;
    }

    @Override
    public BackgroundComponent
    backgroundColor( String backgroundColor )
    {
        _backgroundColor = backgroundColor;

        return this;
    }

    public BackgroundComponentImpl
    size( ContextSize size )
    {
        // size anchors the rectangle at the origin and takes its width and height from the context
        // size, changing the existing RectStruct in place.
        _rect.x = 0;
        _rect.y = 0;
        _rect.width = size.w;
        _rect.height = size.h;

        return this;
    }

    public BackgroundComponentImpl
    rect( RectStruct rect )
    {
        // The fields are copied into a new RectStruct, so changing the caller's rect afterwards
        // does not move the background.
        _rect = new RectStruct( rect.x, rect.y, rect.width, rect.height );

        return this;
    }
}
