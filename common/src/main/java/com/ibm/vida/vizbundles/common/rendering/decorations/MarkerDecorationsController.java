/*
 * Keeps one group element per marker in an overlay layer in step with the markers taken from a
 * data set, and builds legend entries for the markers that ask to be shown in the legend. On
 * update, the extracted markers are joined to existing groups by decoration id. Groups with no
 * matching marker are removed, and new groups are appended for new markers. Each bound node is
 * then passed to the renderer that matches its marker's type. Failures in extraction or rendering
 * go to the notify handler rather than out of update.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.extensions.decorations.markers.AbstractMarker;
import com.ibm.vida.vizbundles.extensions.decorations.markers.DataMarker;
import com.ibm.vida.vizbundles.extensions.decorations.markers.DataPointMarker;
import com.ibm.vida.vizbundles.extensions.decorations.markers.FreeMarker;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.util.CatEncodingEntry;
import com.ibm.vipr.renderingservice.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class MarkerDecorationsController implements IDecorationsController<IRSDataSet> {
	private final IMarkerDecorationsControllerRenderers renderers;
	
	private final IExtractor<IRSDataSet, MarkerData[]> extractor;
	
	private final String className;
	
	private final INotifyHandler notify;
	  
	public MarkerDecorationsController(final IMarkerDecorationsControllerRenderers _renderers, final IRSHostAPI _hostAPI){
		this.renderers = _renderers;
		// The id from Rave2Common makes the class name differ between controllers, so the
		// ".className" selection in update picks up only this controller's groups, even when
		// several share one overlay layer.
		this.className = String.format("markerDecorations_%d", Rave2Common.createUniqueId());
		this.extractor = new DefaultMarkerExtractor();
		this.notify = new NotifyHandler(_hostAPI);
	}
	
    @Override
	public void update(final Selector _overlayLayer, final IRSDataSet _dataSet) {
		// Inside the anonymous callback below, this names the callback object, so the controller's
		// methods and notify handler are reached through self.
		final MarkerDecorationsController self = this;
		try{
			final MarkerData [] markers = this.extractor.extract(_dataSet,this.notify);
			
            final Selector elements = _overlayLayer.selectAll("." + this.className)
                    .data(markers, new ValueFunction<Object, Object>() {
                        @Override
                        public Object getValue(Object context, Object data, int index, int groupIndex) {
                            final MarkerData item = (MarkerData)data;
                            return item.getDecoration().getId();
                        }
                    });
			// Groups whose decoration id is no longer among the extracted markers are removed
			// before any new groups are added.
			elements.exit().remove();
			final Selector enterSelector = elements.enter();
			// Only markers with no existing group get a new g element tagged with this
			// controller's class; matched groups are reused as they are.
			final Selector gElement = enterSelector.append("g");
            gElement.attr("class",this.className);
            // Each node is rendered with its bound marker. A DecorationError thrown for one marker
            // is reported, and the loop goes on with the next marker.
            elements.each(new CallbackFunction<SceneNode>() {
                @Override
                public void run(SceneNode context, Object data, int index, int groupIndex){
                    try{
                        self.renderDecoration(context, (MarkerData)data);
                    } catch (final DecorationError _e) {
                        self.notify.error(_e);
                    }
                }
            });
			
		}catch(final Exception _e){
			// Any other exception, whether from extraction or from the selection calls, is reduced
			// to its message and reported as a DecorationError, so it does not propagate out of
			// update.
			this.notify.error(new DecorationError(_e.getMessage()));
		}
	}
	
    @Override
	public List<IRSCatEncodingEntry> getEncodingEntries(final IRSDataSet _dataSet) {
		// Each call extracts the markers again instead of reusing the ones from update. The list
		// holds one entry per marker whose showInLegend flag is set.
		final List<IRSCatEncodingEntry> entries = new ArrayList<IRSCatEncodingEntry>();
		final MarkerData [] markers = this.extractor.extract(_dataSet, this.notify);
		for(final MarkerData markerData: markers){
			final AbstractMarker decoration = markerData.getDecoration();
			if(decoration.getShowInLegend()){
				// A marker without a shape gets a transparent colour and a null shape, so its
				// entry has no visible swatch.
				final IRSColor color = (decoration.getShape() != null)? decoration.getFillColor(): ColorUtil.Named.transparent.color;
				final String shape = (decoration.getShape() != null)? decoration.getShape().value(): null;
				// The entry links to the marker's data set when it has one, and otherwise to its
				// data point. Either one is cast to IRSDataNode.
				final Object o = (markerData.getDataSet() != null)? markerData.getDataSet(): markerData.getDataPoint();
				final CatEncodingEntry entry = new CatEncodingEntry(decoration.getTitle(), color, shape,
						decoration.getSelected(), false, (IRSDataNode)o);
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * Renders a marker decorations within a marker layer.
	 * @param _nodeElement	The SceneNode in which to render the decoration within.
	 * @param _markerData	The data point for this marker decoration.
	 * @throws PositionTypeError
	 * @throws DecorationError
	 */
	private void renderDecoration(final SceneNode _nodeElement, final MarkerData _markerData)
			throws PositionTypeError, DecorationError {
		final AbstractMarker decoration = _markerData.getDecoration();
		// The three checks are separate ifs, not else-ifs. A decoration matching more than one of
		// these types would be drawn by each matching renderer, and a type whose renderer is null
		// is skipped without a report.
		if (this.renderers.getDataMarkerRenderer() != null && decoration instanceof DataMarker) {
			this.renderers.getDataMarkerRenderer()
					.render(_nodeElement, _markerData);
		}
		if (this.renderers.getFreeMarkerRenderer() != null && decoration instanceof FreeMarker) {
			this.renderers.getFreeMarkerRenderer()
					.render(_nodeElement, _markerData);
		}
		if( this.renderers.getPointDataMarkerRenderer() != null && decoration instanceof DataPointMarker) {
			this.renderers.getPointDataMarkerRenderer()
				.render(_nodeElement, _markerData);
		}
	}
}
