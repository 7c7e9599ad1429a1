package com.ibm.vida.rave.library.framework;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.ImageCreatedCallback;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.action.Action;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.service.LibraryError;

/**
 * An instance of a bundle, rendering into a node: its properties, actions, data and rendering.
 */
public interface Controller
{
	/**
	 * A callback without arguments, e.g. called once a message catalog is loaded.
	 */
	@FunctionClass("callback")
	@SwiftClosure("callback")
	public interface Callback
	{
		/**
		 * Takes no arguments, so any state it needs must be captured by the implementation.
		 */
		public void callback();
	}

	/**
	 * Receives the events a bundle view fires (e.g. the map events of the tiled maps).
	 */
	@FunctionClass("onEvent")
	@SwiftClosure("onEvent")
	public interface BundleEventCallback
	{
		/**
		 * The event arrives as a string-keyed map rather than a typed object.
		 */
		public void onEvent(OMap<String, Object> event);
	}

	// rendering

	public void render();

	/**
	 * Renders, then calls the callback once the drawing and its transitions are complete.
	 */
	public void render(RenderCompleteCallback callback);

	/**
	 * The image is handed to the callback rather than returned.
	 */
	public void getSVGImage(ImageCreatedCallback callback);

	public void dispose();

	// description

	public BundleInfo info();

	public Action action(String id);

	// data

	public ArrayEx<DataModelDescriptor> getDataModels();

	/**
	 * Makes the data model of the given id the current one, with empty data sets.
	 */
	public DataModel createDataModel(String modelId);

	/**
	 * The current data model, as made by createDataModel.
	 */
	public DataModel dataModel();

	// node

	public Controller node(Selector node);

	/**
	 * Getter for the node set by node(Selector), which returns the controller so calls can be
	 * chained.
	 */
	public Selector node();

	// localization

	public void setMessageCatalog(String locale, JSONObject catalog);

	/**
	 * Switches to the given locale, loading its message catalog from baseMessageUrl if needed.
	 * @return true if the locale is already available
	 */
	public boolean setLocale(String locale, String baseMessageUrl, Callback callback);

	// properties

	public Controller property(String id, Object value);

	public Object property(String id);

	// custom formatters

	public void setCustomFormatter(String target, CustomFormatter formatter);

	/**
	 * Formatters keyed by the target passed to setCustomFormatter.
	 */
	public OMap<String, CustomFormatter> getCustomFormatters();

	/**
	 * Removes the formatter of the target, or all formatters for "all".
	 */
	public void removeCustomFormatter(String target);

	// callbacks and events

	public void onError(LibraryError.ReportError errorReport);

	public void preExecuteCallback(ComponentCallback callback);

	public void preRenderCallback(RunFunction<Selection<?>> callback);

	public void renderCallback(RunFunction<Selection<?>> callback);

	public void postRenderCallback(RunFunction<Selection<?>> callback);

	/**
	 * Returns the controller, so several event registrations can be chained.
	 */
	public Controller on(String eventName, BundleEventCallback callback);

	/**
	 * @return the coordinate scale of the given role (e.g. "ROLE_X1"), or null
	 */
	public CoordinateScale getCoordinateScale(String role);
}
