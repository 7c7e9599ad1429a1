/*
 * Hosts a named Rave chart bundle inside the rendering-service lifecycle. init first sets up the
 * surface and CSS through the superclass, then looks up the bundle and wraps its controller in the
 * inner wrapper. It binds the controller to the root node tagged with the CSS class, creates the
 * data model and hides the built-in legend. It then resets the registration collections, runs the
 * subclass _init, and signals completion, sending any throwable to the failure callback.
 * Subclasses reach the controller only through the wrapper, which forwards properties, actions,
 * formatters and renders, and records hittesters, decorators and palette IDs in fields of the
 * outer instance.
 */
package com.ibm.vida.vizbundles.common.rave2;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.bundles.nativeImpl.BundleLookup;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.functions.TwoParamValueFunction;
import com.ibm.vida.rave.core.layout.Node;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.ext.axis.RaveAxis;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.symbol.RaveSymbol;
import com.ibm.vida.rave.ext.text.TextExtensions;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.action.Action;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.rave.library.framework.RenderCompleteCallback;
import com.ibm.vida.vizbundles.common.AxisRole;
import com.ibm.vida.vizbundles.common.groupproperties.AxisProperty;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vida.vizbundles.common.rave2bundle.DataHandlingEnum;
import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.api.IRenderingService;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Rave-based implementation of a visualization bundle.
 *
 */
public abstract class VidaRaveBundleRenderingServiceBase extends VidaRenderingServiceLegendBase {

    /**
     * Concrete implementation of IRave2BundleWrapper.
     *
     */
    public class VidaRave2BundleWrapper implements IRave2BundleWrapper {
        /**
         * The controller belongs to this wrapper; destroy disposes it, after which the wrapper
         * should not be used.
         */
        final Controller controller;

        VidaRave2BundleWrapper(final Controller _controller) {
            controller = _controller;
        }

        @Override
        public void destroy() {
            controller.dispose();
        }

        @Override
        public Controller getBundle() {
            return controller;
        }

        @Override
        public Bounds getBounds() {
            // Position and size are read back from the root node's attributes and each is cast to
            // Number, so a non-numeric attribute value throws ClassCastException.
            final Selector rootSelector = getBundleRoot();
            return Bounds.fromXYWH(
                (Number) rootSelector.attr("x"),
                (Number) rootSelector.attr("y"),
                (Number) rootSelector.attr("width"),
                (Number) rootSelector.attr("height"));
        }

        @Override
        public Bounds getSize() {
            // Unlike getBounds, this reads nothing from the scene: the origin is fixed at 0,0 and
            // the size is the render surface's current width and height.
            final Dimension dim = getDimension();
            return Bounds.fromXYWH(0.0, 0.0, dim.getWidth(), dim.getHeight());
        }

        @Override
        public void setAttribute(final String _name, final Object _value) {
            // Writes onto the node the controller was bound to in init, which is the bundle root
            // carrying the CSS class.
            controller.node().attr(_name, _value);
        }

        @Override
        public Rave2BundleDataModel getDataModel() {
            // Returns the outer instance's model, so it is null until init has created it and is
            // shared by every caller.
            return dataModel;
        }

        @Override
        public boolean hasSelection() {
            return dataModel.hasSelection();
        }

        @Override
        public List<IRSDataPoint> getSelection() {
            return dataModel.getSelection();
        }

        @Override
        public void setCustomFormatter(final Rave2BundleCustomFormatterTarget _target, final CustomFormatter _formatter) {
            final String targetName = _target.name();
            // A null formatter counts as removal, so callers can clear a target either here or
            // through removeCustomFormatter.
            if (_formatter == null)
                controller.removeCustomFormatter(targetName);
            else
                controller.setCustomFormatter(targetName, _formatter);
        }

        @Override
        public void removeCustomFormatter(final Rave2BundleCustomFormatterTarget _target) {
            controller.removeCustomFormatter(_target.name());
        }

        @Override
        public void render(final IRSProperties _properties, final IRSRenderNotification _notification) {
            try {
                // The root is resized to the surface before rendering, so the controller lays out
                // against the current surface size.
                final Selector rootSelector = getBundleRoot();
                final Bounds size = getSize();
                rootSelector.attr("width",  size.getWidth()).attr("height", size.getHeight());
                // This lambda runs once the controller finishes. Errors thrown synchronously reach
                // the outer catch, while errors raised while post-processing reach the inner one.
                getBundle().render(() -> {
                    try {
                        // The notification completes only when postProcessSceneTree invokes its
                        // callback. The default does so at once, but an override that never calls
                        // it leaves the render unfinished.
                        postProcessSceneTree(() -> _notification.complete());
                    } catch (final Exception e1) {
                        _notification.error(e1);
                    }
                });
            }
            catch (final Exception e) {
                _notification.error(e);
            }
        }

        @Override
        public void setProperty(final String _name, final Object _value) {
            controller.property(_name, _value);
        }

        @Override
        public void disableAction(final String _name) {
            // Only the named action's auto-binding is turned off; the action still exists and can
            // be fetched through getAction.
            controller.action(_name).autoBind(false);
        }

        @Override
        public Action getAction(final String _name) {
            return controller.action(_name);
        }

        @Override
        public void createCatPalette(final String _id, final List<IRSColor> _colorValues) {
            // Builds a "simple" palette with one fill string per color, in list order; an empty
            // list gives an empty fills array. The palette is registered in the global
            // Library.palettes, and its ID is recorded in this instance's set.
            final JSONObject palette = new JSONObject();
            final JSONArray fills = new JSONArray();

            for (final IRSColor color : _colorValues) {
                fills.add(color.toString());
            }

            palette.put("id", _id);
            palette.put("label", "Bundle Palette");
            palette.put("description", "A bundle palette");
            palette.put("icon", null);
            palette.put("fillType", "simple");
            palette.put("fills", fills);
            Library.palettes.addPalette(palette);
            // The set holds each ID once, so creating the same palette ID twice adds the JSON to
            // the library twice but records the ID only once.
            if (!palettes.contains(_id)) {
                palettes.add(_id);
            }
        }

        @Override
        public void createContPalette(final String _id, final List<IRSColorStop> _stops) {
            // Each stop becomes an {at, fill} object with the position converted to double, for
            // example at=0.5 with its color string, kept in the order given.
            final JSONArray fills = new JSONArray();
            for (final IRSColorStop colorStop : _stops) {
                final JSONObject stop = new JSONObject();
                stop.put("at", colorStop.getAt().doubleValue());
                stop.put("fill",  colorStop.getColor().toString());
                fills.add(stop);
            }

            final JSONObject palette = new JSONObject();
            palette.put("id", _id);
            palette.put("label", "Bundle Palette");
            palette.put("description", "A bundle palette");
            palette.put("icon", null);
            palette.put("fillType", "continuous");
            palette.put("valueType", "normalized");
            palette.put("fills", fills);
            Library.palettes.addPalette(palette);
            if (!palettes.contains(_id)) {
                palettes.add(_id);
            }
        }

        @Override
        public void mapAxisScaleProperties(final AxisRole _axisRole, final AxisScaleProperty _axisScaleProperty) {
            final String axisName = getAxisPrefix(_axisRole);
            // Keys are built from the axis prefix. For example, Y2 with tickInterval sets
            // "axis.y2.scale.tickInterval", and X1 with min sets "axis.x.scale.min".
            final String prefix = "axis." + axisName + ".scale";
            setProperty(prefix + ".tickInterval", _axisScaleProperty.tickInterval());
            setProperty(prefix + ".min", _axisScaleProperty.minValue());
            setProperty(prefix + ".max", _axisScaleProperty.maxValue());
            setProperty(prefix + ".nice", _axisScaleProperty.niceScale());
            setProperty(prefix + ".includeZero", _axisScaleProperty.zeroOrigin());
            setProperty(prefix + ".log", _axisScaleProperty.logarithmic());
        }

        @Override
        public void mapAxisProperties(final AxisRole _axisRole, final AxisProperty _axisProperty) {
            final String axisName = getAxisPrefix(_axisRole);
            final String prefix = "axis." + axisName;
            setProperty(prefix + ".labels.layoutMode", _axisProperty.tickLabelMode());
            // Label rotation is mapped only for the X1 axis; any rotate angle in the property for
            // other roles is ignored here.
            if (_axisRole == AxisRole.X1) {
                setProperty(prefix + ".labels.rotateAngle", _axisProperty.tickLabelRotateAngle());
            }
            setProperty(prefix + ".line.display", _axisProperty.showLine());
            setProperty(prefix + ".line.style.stroke", _axisProperty.lineColor());
            setProperty(prefix + ".gridlines.display", _axisProperty.showGridLines());
            setProperty(prefix + ".gridlines.style.stroke", _axisProperty.gridLineColor());
            setProperty(prefix + ".gridlines.style.stroke-dasharray", _axisProperty.gridPattern());
            setProperty(prefix + ".ticks.display", _axisProperty.showTicks());
            setProperty(prefix + ".ticks.style.stroke", _axisProperty.tickColor());
            setProperty(prefix + ".title.style.font", _axisProperty.titleFontCssString());
            setProperty(prefix + ".labels.style.font", _axisProperty.tickLabelFontCssString());
            setProperty(prefix + ".title.text", _axisProperty.title());
            setProperty(prefix + ".title.display", _axisProperty.showTitle());
            setProperty(prefix + ".labels.display", _axisProperty.showTickLabels());
        }

        private String getAxisPrefix(final AxisRole _axisRole) {
            // X1 and Y1 map to the bare "x" and "y". Any other role yields an empty prefix, which
            // produces keys such as "axis..scale.min".
            switch (_axisRole) {
                case X1: return "x";
                case X2: return "x2";
                case Y2: return "y2";
                case Y1: return "y";
                default: return "";
            }
        }

        @Override
        public void addHittester(final String _cssSelector, final SingleValueFunction<?, IRSDataNode> _function) {
            // Several functions may share one selector; they are appended in registration order to
            // that selector's list.
            if (hittesters.containsKey(_cssSelector)) {
                hittesters.get(_cssSelector).add(_function);
            } else {
                hittesters.put(_cssSelector, new ArrayList<>(Arrays.asList(_function)));
            }
        }

        @Override
        public void clearHittesters() {
            // Only hittesters are cleared; decorators and the palette ID set keep their entries.
            hittesters.clear();
        }

        @Override
        public void addDecorator(final String _cssSelector, final TwoParamValueFunction<?, IRSDataNode, Node> _function) {
            if (decorators.containsKey(_cssSelector)) {
                decorators.get(_cssSelector).add(_function);
            } else {
                decorators.put(_cssSelector, new ArrayList<>(Arrays.asList(_function)));
            }
        }

        @Override
        public void addRenderCallback(final RunFunction<Selection<?>> _callback) {
            controller.renderCallback(_callback);
        }

        @Override
        public IInteractivity getInteractivity() {
            return null;
        }

        @Override
        public Selector getItemsByCssSelector(final String _cssSelector) {
            return controller.node().selectAll(_cssSelector);
        }

        @Override
        public void updateDecorations() {
            // no-op
        }

        @Override
        public void setDataModel(final DataHandlingEnum _dataHandling) {
            // A new controller model is created from the enum's toString and swapped into the
            // existing wrapper model, so the object returned by getDataModel stays the same.
            dataModel.setDataModel(controller.createDataModel(_dataHandling.toString()));
        }

        @Override
        public CoordinateScale getCoordinateScale(final String _role) {
            return controller.getCoordinateScale(_role);
        }

    }

    /**
     * These minimums are what getMinimalVisualizationWidth and getMinimalVisualizationHeight
     * report to the superclass.
     */
    private static final double MIN_VISUALIZATION_WIDTH = 180;
    private static final double MIN_VISUALIZATION_HEIGHT = 90;
    private final String raveBundleName;
    private final String dataModelName;
    private final String cssClass;
    private final String cssFileName;
    /**
     * Null before init succeeds and again after _destroy.
     */
    protected IRave2BundleWrapper raveBundle;
    private Rave2BundleDataModel dataModel;

    // registrations collected through the bundle wrapper, keyed by CSS selector
    private HashMap<String, List<SingleValueFunction<?, IRSDataNode>>> hittesters;
    private HashMap<String, List<TwoParamValueFunction<?,IRSDataNode,Node>>> decorators;
    private HashSet<String> palettes; // These are IDs

    /**
     * Captured from the init parameters and returned by getProperties.
     */
    protected IRSProperties _properties;
    protected IRSDataContext _dataContext;

    /**
     * The constructor only records names; nothing is loaded until init. A null CSS file name means
     * only the default stylesheet is loaded.
     */
    protected VidaRaveBundleRenderingServiceBase(final String _raveBundleName, final String _dataModelName, final String _cssClass, final String _cssFileName) {
        raveBundleName = _raveBundleName;
        dataModelName = _dataModelName;
        cssClass = _cssClass;
        cssFileName = _cssFileName;
    }

    @Override
    public final void init(final IRSInitializationParameters _params, final IRSHostAPI _hostApi, final Map<String, Object> _resources,
            final IRenderingService.IInitCompleteCallback _initComplete, final IRenderingService.IInitFailedCallback _initFailed) {
        try {
            _properties = _params.getProperties();
            _dataContext = _params.getDataContext();
            final ArrayList<String> cssFiles = new ArrayList<String>();
            if (cssFileName != null)
                cssFiles.add(cssFileName);
            // This must come first because it creates the root node that getBundleRoot selects in
            // the following steps.
            initRaveSurface(_params.getRenderSurface(), _params.getFormat(), cssFiles);
            final RaveBundle raveBundle = BundleLookup.getBundle(raveBundleName);
            // An unregistered bundle name gives null, which becomes an exception and is routed to
            // _initFailed.
            if (raveBundle == null)
                throw new Exception("Cannot load bundle " + raveBundleName);
            this.raveBundle = new VidaRave2BundleWrapper(raveBundle.create());
            // The root receives the CSS class before the controller is bound to it, so
            // class-scoped style rules apply to the bundle's output.
            this.raveBundle.getBundle().node(getBundleRoot().attr("class", cssClass));
            dataModel = Rave2BundleDataModel.create(this.raveBundle.getBundle().createDataModel(dataModelName));
            // The bundle's own legend starts hidden; _init runs afterwards and can set this
            // property again.
            this.raveBundle.setProperty("legend.display", false);

            // The collections are created just before _init, so registrations made there go into
            // fresh, empty maps and a fresh set.
            hittesters = new HashMap<String, List<SingleValueFunction<?, IRSDataNode>>>();
            decorators = new HashMap<String, List<TwoParamValueFunction<?, IRSDataNode, Node>>>();
            palettes = new HashSet<String>();
            _init(_params, _hostApi, _resources);
            // Completion is signalled only if _init returns normally; anything it throws goes to
            // _initFailed instead.
            _initComplete.call();
        } catch (final Throwable thr) {
            _initFailed.call(thr);
        }
    }

    @Override
    protected void _initRaveExtensions() {
        // Called by initRaveSurface after the stylesheets load and before the bundle is created.
        RaveAxis.init();
        RavePosition.init();
        TextExtensions.init();
        RaveSymbol.init();
    }

    /**
     * Allow client code to perform any additional handling after rendering the scene tree. By default the
     * _notification.renderComplete() method is called.
     *
     * @param _notification - A callback that your client code must call once the render is complete.
     */
    protected void postProcessSceneTree(final RenderCompleteCallback _notification) throws Exception {
        // The default completes immediately with no extra processing.
        _notification.renderComplete();
    }

    /**
     * Method to allow subclass to perform additional initialization of the bundle.
     *
     * Rave extensions have been initialized in this base class. During this method, subclasses can set Rave properties
     * and add registrations to the bundle if required.
     *
     * Note that the subclass _init method throwing an exception will cause the bundle framework to send an
     * init failure notification to the rendering client.
     *
     */
    public abstract void _init(IRSInitializationParameters _params, IRSHostAPI _hostApi, Map<String, Object> _resources) throws Exception;

    @Override
    public void _destroy() {
        // The null check lets _destroy run more than once; after the first call it does nothing.
        if (raveBundle != null) {
            raveBundle.destroy();
            raveBundle = null;
        }
    }

    @Override
    protected IRSProperties getProperties() {
        return _properties;
    }

    @Override
    protected double getMinimalVisualizationWidth() {
        return MIN_VISUALIZATION_WIDTH;
    }

    @Override
    protected double getMinimalVisualizationHeight() {
        return MIN_VISUALIZATION_HEIGHT;
    }

    @Override
    protected boolean mustCreateDefaultBundleClipPath() {
        // No default clip path is created around the bundle.
        return false;
    }

}
