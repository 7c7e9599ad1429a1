/*
 * Implements the controller that sits between a caller, a view and the shared BundleContext.
 * Property, data model, formatter and locale calls update the context and lower the view's pending
 * update level. render() measures the node, resets the view after a data change, asks the view to
 * draw and then reapplies action bindings. When a completion callback is given, render gathers the
 * transitions started by the draw and calls back only once they have all ended. Errors pass
 * through a wrapper that stamps the bundle name before handing them to any reporter set with
 * onError.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.nativeImpl.xhr.Xhr;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrResult;
import com.ibm.vida.rave.core.scene.ImageCreatedCallback;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.core.transition.TransitionCollector;
import com.ibm.vida.rave.library.action.Action;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.datamodel.internal.DataModelImpl;
import com.ibm.vida.rave.library.framework.BundleInfo;
import com.ibm.vida.rave.library.framework.ComponentCallback;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.rave.library.framework.meta.ActionMeta;
import com.ibm.vida.rave.library.framework.meta.GenericMetadata;
import com.ibm.vida.rave.library.framework.meta.PreviewsMetadata;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.framework.meta.PropertyPresentationMeta;
import com.ibm.vida.rave.library.i18n.Messages;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;
import com.ibm.vida.rave.library.internal.nativeImpl.LoaderNativeUtils;
import com.ibm.vida.rave.library.property.Property;
import com.ibm.vida.rave.library.service.LibraryError;

import java.util.List;

public class AbstractController implements Controller
{
	/**
	 * Fallback size used by updateContextSize when the node's width or height style parses to NaN.
	 */
	private static final double DEFAULT_SIZE_WIDTH = 400d;
	private static final double DEFAULT_SIZE_HEIGHT = 400d;

	protected final BundleContext _context;
	protected final AbstractView _view;
	
	private final String			_bundleName;
	private final BundleInfo		_info;
	private MessagesRegistry		_messages;
	private LibraryError.ReportError 			_errorReporter;

	/**
	 * Wrapper reporter that every internal error goes through: the bundle name is set on the error
	 * first, and the error is dropped if onError has not supplied a reporter yet.
	 */
	private final LibraryError.ReportError reportError = new LibraryError.ReportError() {
        @Override
        public void error(LibraryError liberror) {
            liberror.setBundlename(_bundleName);
            if (_errorReporter != null)
                _errorReporter.error(liberror);
        }
    };
    
    /**
     * Holds each TransitionsCompleteMonitor while its transitions run, so it stays referenced; the
     * monitor's callback in _waitForTransitions removes it again.
     */
    private final List<TransitionsCompleteMonitor> transitionCompleteMonitors = new ArrayEx<>();

	public AbstractController(String bundleName, BundleContext ctx, AbstractView view)
	{
		_bundleName = bundleName;
		_context = ctx;
		// Uses the same registry object as the context, so catalogs added by setMessageCatalog
		// land in the context's registry.
		_messages = ctx._messages;

		final AbstractController self = this;
		// Every getter reads the context at call time rather than copying values, so later changes
		// to context fields show through; the preview getters without a format default to "svg"
		// with no tags.
		_info = new BundleInfo()
		{
			@Override
			public GenericMetadata meta()
			{
				return self._context._metadata;
			}

			@Override
			public ArrayEx<PropertyMeta> properties()
			{
				return self._context.properties.<PropertyMeta>meta();
			}

			@Override
			public ArrayEx<PropertyPresentationMeta> propertyPresentations() 
			{
				return self._context.propertyPresentations.<PropertyPresentationMeta>meta();
			}

			@Override
			public ArrayEx<ActionMeta> actions()
			{
				return self._context.actions.meta();
			}

			@Override
			public ArrayEx<DataModelDescriptor> dataModels()
			{
				return self._context.datamodels.getDataModels();
			}

			@Override
			public String getPreview(String format, ArrayEx<String> tags) {
				return self._context._previewsMeta.getPreview(format, tags);
			}

			@Override
			public ArrayEx<String> getPreviewTags() {
				return self._context._previewsMeta.getAllTags();
			}

			@Override
			public ArrayEx<String> getPreviews(String format) {
				return self._context._previewsMeta.getPreviews(format);
			}

			@Override
			public String getPreview(String format) {
		         return self._context._previewsMeta.getPreview(format, null);
			}

			@Override
			public String getPreview() {
				return self._context._previewsMeta.getPreview("svg", null);
			}
			
			@Override
			public ArrayEx<String> getPreviews() {
                return self._context._previewsMeta.getPreviews("svg");
            }

			@Override
			public PreviewsMetadata previews() {
				return self._context._previewsMeta;
			}
		};

		_view = view;
		// The view may be null; render, getCoordinateScale and on check for that, and setup runs
		// only when a view exists.
		if (_view != null) _view.setup();
	}

	@Override
	public void render()
	{
		render(null);
	}
	
	@Override
	public void render(final RenderCompleteCallback callback) {
	    // Size is measured first, so a size change can lower the view's update level to a layout
	    // reset before draw runs.
	    updateContextSize();
	    
	    if (_view != null) {
	        
            DataModelImpl dataModel = (DataModelImpl) _context.datamodels
                    .dataModel();
            // The data-updated flag is used once: the view gets a full data reset and the flag is
            // cleared, so the next render does not reset again.
            if (dataModel.dataUpdated()) {
                _view.reset();
                dataModel.dataUpdated(false);
            }
	        
	        // Without a callback nothing waits for completion, so transitions are not collected.
	        if ( callback == null ) {
                final AsyncDrawOperation drawOperation = _view.draw();
                if ( drawOperation != null )
                    drawOperation.start();
	        }
	        else {
	            // Transitions started synchronously inside draw() are captured between this start
	            // and the stop below.
	            TransitionCollector.startCollectingTransitions();
                final AsyncDrawOperation drawOperation = _view.draw();
                List<Transition> transitions = TransitionCollector
                    .stopCollectingTransitions();
                // A null operation means drawing finished synchronously, so only the transitions
                // just collected are waited on.
                if ( drawOperation == null ) {
                              
                    _waitForTransitions( transitions, this, callback);
                
                } else {
                    // Collection restarts to gather transitions created while the asynchronous
                    // draw runs; the "complete" handler stops it and waits on that set.
                    TransitionCollector.startCollectingTransitions();

                    final AbstractController self = this;
                    drawOperation.on("step", new RunFunction<AsyncDrawOperation>() {
                        public Object run(AsyncDrawOperation context, Object... args) {
                            TransitionCollector.monitorTransitions();
                            return null;
                        }
                    });
                        
                    
                    drawOperation.on("complete", new RunFunction<AsyncDrawOperation>() {
                        public Object run(AsyncDrawOperation context, Object... args) {
                            List<Transition> transitions = TransitionCollector.stopCollectingTransitions();
                            self._waitForTransitions( transitions, self, callback);
                            return null;
                        }
                    });
                    
                    // Both handlers are registered before start() so events raised once the
                    // operation starts reach them.
                    drawOperation.start();
                    
                }
	        }
		}
		// Bindings are reapplied after every render, even when there is no view.
		updateActionBindings();
	}
	
    /**
     * A null or empty list calls the callback at once and synchronously; otherwise a monitor is
     * stored in transitionCompleteMonitors and calls back when all transitions end. The callback
     * is invoked without a null check, and render only calls this with a non-null one.
     */
    private void _waitForTransitions( List<Transition> _transitions, final AbstractController _controller, final RenderCompleteCallback callback  )
    {
      if ( _transitions == null || _transitions.size() == 0) {
        callback.renderComplete();
      }
      else {
        TransitionsCompleteMonitor.TransitionsCompleteCallback tcc = new TransitionsCompleteMonitor.TransitionsCompleteCallback()
        {
          @Override
          public void transitionsComplete(TransitionsCompleteMonitor tcm)
          {
            // The index check leaves the list unchanged if the monitor is no longer in it.
            int i = _controller.transitionCompleteMonitors.indexOf( tcm );
            if ( i >= 0 )
              _controller.transitionCompleteMonitors.remove( i );
            
            callback.renderComplete();
          }
        };
        TransitionsCompleteMonitor m = new TransitionsCompleteMonitor( tcc );
        _controller.transitionCompleteMonitors.add( m );
        m.monitor( _transitions );
      }
    }

	@Override
	public final BundleInfo info()
	{
		return _info;
	}

	@Override
	public final Action action(String id)
	{
		return _context.actions.action(id);
	}
	
	/*
	 *
	 *
      DATA MODEL API
	 *
	 */

	@Override
	public ArrayEx<DataModelDescriptor> getDataModels()
	{
		return _context.datamodels.getDataModels();
	}

	@Override
	public DataModel createDataModel(String modelId)
	{
		// A new model forces a full data reset on the next draw.
		_view.reset();
		return _context.datamodels.createDataModel(modelId);
	}

	@Override
	public DataModel dataModel()
	{
		return _context.datamodels.dataModel();
	}

	/*
	 *
	 *
      NODE API
	 *
	 */

	@Override
	public Controller node(Selector svg)
	{
		// The node must be set before render, because updateContextSize reads its width and height
		// styles.
		_context.node = svg;
		return this;
	}
	
	@Override
	public void setMessageCatalog(String locale, JSONObject catalog) {
		// Adding a catalog does not switch locale; setLocale does that through _messages.locale.
		Messages message = Messages.createFromCatalog(catalog, locale);
		_messages.add(locale, message);
	}
	
	private boolean localeSet = false;
	
	private Xhr<JSONArtifact> messageXhr;
	
	@Override
	public boolean setLocale(final String locale, String baseMessageUrl, final Controller.Callback userCallback) {
	    final AbstractController self = this;
	    String path = LoaderNativeUtils.getMessagesPath(locale, baseMessageUrl);
	    	    
	    if (self._messages.locale(locale)) {
	    	if (userCallback != null) {
	    		userCallback.callback();
	    	}
	    	return true;
	    }
	    
	    self.messageXhr = Rave.json.create(path, new Xhr.Callback<JSONArtifact>(){

            @Override
            public void callback(XhrResult error, JSONArtifact response) {
                if (error == null) {
                    self.setMessageCatalog(locale, (JSONObject) response);
                	self.localeSet = self._messages.locale(locale);
                	if (userCallback != null) {
                		userCallback.callback();
                	}
                }
                
            }
	       
	    });
	    
	    
	    return localeSet;
	    
	    
	}
	
	

	@Override
	public Selector node()
	{
		return _context.node;
	}

	/*
	 *
	 *
      PROPERTY API
	 *
	 */

	@Override
	public Controller property(String id, Object value)
	{
		
		Property p = _context.properties.property(id);
		// An unknown id reports library error 32 and changes nothing; the controller is still
		// returned for chaining.
		if ( p == null )
			reportError.error(LibraryError.create(32, id, _bundleName));
		else
		{
			//This should prevent re-renders if the same value is set
			//(for example when several properties of the same group are set, not all actually change)
			if (value != p.value() || id.contains("color.palette"))
		    {
				p.value( value );
				
				
				// Only lowers the view's update level; the visible change appears on the next
				// render.
				_view.checkUpdate(id);
		   }
		}

		return this;
	}

	@Override
	public Object property(String id)
	{
		Property prop = _context.properties.property(id);
		
		if (prop != null) {
		    return prop.value();
		}
		
		return null;
	}


	@Override
    public void setCustomFormatter(String target, CustomFormatter formatter) {
        _context.addCustomFormatter(target, formatter);
        // A formatter change needs at least a redraw, and resetRedraw never raises a stronger
        // pending level.
        _view.resetRedraw();
    }

    @Override
    public OMap<String, CustomFormatter> getCustomFormatters() {
        return _context.getCustomFormatters();
    }

    @Override
    public void removeCustomFormatter(String target) {
        _context.removeCustomFormatter(target);
        _view.resetRedraw();
    }

	private void updateContextSize()
	{
	    // Example: "250px" becomes "250" and parses to 250.0; if the parsed value is NaN, 400 is
	    // used instead.
	    String _w = ObjectConverter.toString(_context.node.style("width")).replace("px", "");
	    String _h = ObjectConverter.toString(_context.node.style("height")).replace("px", "");
        double w = ObjectConverter.toDouble( _w );
        double h = ObjectConverter.toDouble( _h );
        
        if ( ObjectConverter.isNaN(w) )
            w = DEFAULT_SIZE_WIDTH;
        if ( ObjectConverter.isNaN(h) )
            h = DEFAULT_SIZE_HEIGHT;

        // A changed size marks the layout for reset; the new size is then stored so the next
        // render compares against it.
        if ( _context.size.w != w || _context.size.h != h )
        {
            node().attr("__rave_resize__", Boolean.valueOf(true)).attr("__rave_resize__", null);
            _view.resetLayout();
        }

        _context.size.w = w;
        _context.size.h = h;
	}

	private void updateActionBindings()
	{
		_context.actions.applyBindings();
	}

	@Override
	public void onError(LibraryError.ReportError errorReport)
	{
		_errorReporter = errorReport;
	}

	/**
	 * Returns the wrapper, not the reporter given to onError, so callers always get the bundle
	 * name applied.
	 */
	public LibraryError.ReportError errorReporter()
	{
		return reportError;
	}

	public String locale() {return _context.locale();}

	@Override
	public void preExecuteCallback(ComponentCallback callback)
	{
		_context.setPreExecute(callback);
	}
	
	@Override
	public void preRenderCallback(RunFunction<Selection<?>> callback)
	{
		_context.setPrerenderCallback(callback);
	}
	
	@Override
	public void renderCallback(RunFunction<Selection<?>> callback)
	{
		_context.setRenderCallback(callback);
	}
	
	@Override
	public void postRenderCallback(RunFunction<Selection<?>> callback)
	{
		_context.setPostrenderCallback(callback);
	}

	@Override
	public void getSVGImage(ImageCreatedCallback callback) {
		
		Rave.getSVGImage(_context.node.node(), callback);
		
	}
	
	@Override
	public CoordinateScale getCoordinateScale(String role) {
	    // Null when there is no view; otherwise the view decides, and the base view returns null.
	    return (_view != null)? _view.getCoordinateScale(role) : null;
	}
	
	@Override
	public void dispose()
	{
		// Interrupts transitions on every descendant of the node; with no node set, nothing is
		// done.
		if ( _context.node != null )
			_context.node.selectAll("*").interrupt().transition();
	}
	 @Override
	public Controller on(String eventName, Controller.BundleEventCallback callback)
	  {
	    // Events are forwarded to the view and ignored when there is none; the base
	    // AbstractView.on does nothing.
	    if (_view != null)
	      _view.on(eventName, callback);
	    
	    return this;
	  }
}
