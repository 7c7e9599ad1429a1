/*
 * Draws a row of text labels inside a bounding box, one label per data item, laid out left to
 * right. execute binds the data to text nodes and gives new nodes the class "direction" when the
 * item equals DIRECTION and "indicator" otherwise. It then sets each label's text and baseline,
 * measures every label's width into _cacheWidth, and places the labels using a running x position.
 * Labels whose data has gone fade out in a transition and are removed. bounds must be set before
 * execute whenever data is non-empty.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.BreadcrumbComponent;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;

public class BreadcrumbComponentImpl
    extends BundleComponentImpl< BreadcrumbComponentImpl >
    implements BreadcrumbComponent
{
    private RectStruct _bounds;
    private ArrayEx< ? > _data;
    private double _xPos;
    private ArrayEx< Double > _cacheWidth;

    public final static String DIRECTION = ">";

    public
    BreadcrumbComponentImpl( String id )
    {
        super();

        _bounds = null;
        _data = null;
        _xPos = 0;
        _cacheWidth = null;
    }


    @Override
    protected void
    execute( Selector selector )
    {
        preExecute();

        // With no data, every child node is removed and rendering stops, so _bounds is never read.
        if( _data == null || _data.size() == 0 )
        {
            selector.selectAll( "*" ).remove();

            return;
        }

        final BreadcrumbComponentImpl self = this;

        Selector indicator = selector.selectAll( "text" ).data( _data );

        indicator
            .enter()
            .append( "text" )
            .attr( "class", new ValueFunction< Object , Object >()
            {
                public Object getValue(Object context, Object data, int index, int groupIndex )
                {
                    return ObjectConverter.toString( data ).equals( DIRECTION ) ? 
                        "direction" : "indicator";
                }
            } );
        
        // y is the bottom edge of the bounds, so the labels sit on that line.
        indicator.attr( "y", _bounds.y + _bounds.height ).text( new ValueFunction< Object , Object >()
            {
                public Object getValue(Object context, Object data, int index, int groupIndex )
                {
                    return data;
                }
            } );

        // Widths are measured only after the text is set, because each bounding box depends on the
        // rendered string.
        _cacheWidth = new ArrayEx< Double >();

        indicator.each( new CallbackFunction< SceneNode>()
            {
                public void run( SceneNode context, Object data, int index, int groupIndex )
                {
                    self._cacheWidth.set( index, Rave.util.getBBox( context ).width );
                }
            } );

        // _xPos must be reset here because the x value function below advances it on every call,
        // so each node's x depends on the widths of the nodes handled before it. For example, with
        // bounds.x 10 and widths 40 and 8, the x values are 10, 63 and 84.
        _xPos = _bounds.x;

        // Lay the labels out left to right, 13 units apart
        indicator.attr( "x", new ValueFunction< Object , Object >()
            {
                public Object getValue(Object context, Object data, int index, int groupIndex )
                {
                    double result = self._xPos;
                    self._xPos += self._cacheWidth.get( index ) + 13;

                    return result;
                }
            } );

        // Labels that leave the data fade to near-zero fill opacity and are then removed.
        Rave.transition( ( Selection< ? > )indicator.exit() ).style( "fill-opacity", 1e-6 ).remove();

    }

    @Override
    public String
    type()
    {
        return "BreadcrumbComponent";
    }

    public BreadcrumbComponentImpl
    bounds( RectStruct bounds )
    {
        _bounds = bounds;

        return this;
    }

    public BreadcrumbComponentImpl
    data( ArrayEx< ? > data )
    {
        _data = data;

        return this;
    }
}
