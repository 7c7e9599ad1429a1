/*
 * Hosts a Rave scene on a host render surface in one of two modes. initRaveSurface builds either
 * an offscreen image root (format "image", which switches the global operational mode to 1) or an
 * AWT RavePanel placed in the surface's container. It then loads the stylesheets and calls the
 * subclass's extension setup. render checks the requested format against the initialized one,
 * resizes the root and calls the abstract render, queued on the Rave timer for "client" or run at
 * once for "image". destroy undoes this setup, and named regions are kept for point lookup.
 */
package com.ibm.vida.vizbundles.common.rave2;

import com.ibm.vida.rave.awt.RavePanel;
import com.ibm.vida.rave.awt.internal.service.context.AWTRaveImageServiceContextManager;
import com.ibm.vida.rave.awt.service.AWTRaveImageServiceRootProvider;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveOperationalMode;
import com.ibm.vida.rave.core.css.CSSStyleSheet;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.render.internal.nodes.RootProvider;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSPoint;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.api.IRenderSurface;
import com.ibm.vipr.renderingservice.api.IRenderingService;
import com.ibm.vipr.renderingservice.property.IRSPropertyApi;
import com.ibm.vipr.renderingservice.util.Region;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of a rave-based rendering service bundle.
 *
 */
public abstract class VidaRenderingServiceBase implements IRenderingService {
    private static final String INVALID_IMAGE_RENDERING_STATE = "Rave cannot render client after being set to image mode";
    private static final String FORMAT_ERROR = "Invalid format";
    private static final String INVALID_FORMAT = "Initialized format does not match rendered format";

    /**
     * A distinct id per instance, used to name the offscreen root in image mode.
     */
    private final long uniqueBundleId = Rave2Common.createUniqueId();
    private SceneNode node;
    private List<CSSStyleSheet> styleSheets;
    protected RootProvider rootProvider;
    protected final Map<String, Region> regions = new HashMap<String, Region>();
    protected String format;
    protected IRenderSurface surface;

    private Container _container;
    private RavePanel _ravePanel;

    public VidaRenderingServiceBase() {
        styleSheets = new ArrayList<CSSStyleSheet>();
    }

    @Override
    public final void destroy() {
        // Subclass teardown runs first, while the panel and root node still exist.
        _destroy();
        if (_container != null && _ravePanel != null) {
            _container.remove(_ravePanel);
            _ravePanel.dispose();
        }
        // Removes every stylesheet that _loadCss registered for this instance.
        styleSheets.forEach(Rave2Common::removeCss);
        // mode 1 is the image rendering mode
        if (RaveOperationalMode.MODE == 1)
        {
            final AWTRaveImageServiceRootProvider provider = (AWTRaveImageServiceRootProvider) rootProvider;
            if (provider != null)
                provider.dispose();
            rootProvider = null;
            AWTRaveImageServiceContextManager.getInstance().disposeContext();
        }
    }

    public long getUniqueBundleId() {
        return uniqueBundleId;
    }

    protected Selector initRaveSurface(final IRenderSurface _surface, final String _format, final List<String> _cssFiles) throws Exception {
        surface = _surface;
        format = _format;
        // Image mode sets a global flag that nothing in this class resets, so any later
        // client-format init throws INVALID_IMAGE_RENDERING_STATE.
        if (_format.equals("image")) {
            RaveOperationalMode.MODE = 1;
            AWTRaveImageServiceContextManager.getInstance().createContext();
            // The root is named from the unique id; for example, id 7 gives "root7".
            rootProvider = new AWTRaveImageServiceRootProvider("root" + getUniqueBundleId(), _surface.getWidth(), _surface.getHeight());
            node = rootProvider.getRoot();
        } else {
            if (RaveOperationalMode.MODE == 1) {
                throw new Exception(INVALID_IMAGE_RENDERING_STATE);
            }

            _ravePanel = new RavePanel("bundle", _surface.getWidth(), _surface.getHeight());
            _ravePanel.setBackground(Color.WHITE);
            // With traversal keys disabled, keys such as Tab are delivered to the panel as key
            // events instead of moving focus.
            _ravePanel.setFocusable(true);
            _ravePanel.setFocusTraversalKeysEnabled(false);

            _container = (Container)_surface.getSurface();
            // The surface object must be an AWT Container. The panel fills its center, and
            // validate lays it out right away.
            _container.setLayout(new BorderLayout());
            _container.add(_ravePanel, BorderLayout.CENTER);
            _container.validate();

            node = _ravePanel.getRootNode();
            rootProvider = null;
        }
        // Stylesheets load before the extensions initialize, and both finish before the root
        // selector is returned.
        _loadCss(_cssFiles);
        _initRaveExtensions();
        return Rave.select(node);
    }

    public Selector getBundleRoot() {
        return Rave.select(node);
    }

    protected Dimension getDimension() {
       return new Dimension(surface.getWidth(), surface.getHeight());
    }

    private void _loadCss(final List<String> _cssFiles) {
        final ClassLoader loader = getClass().getClassLoader();

        // The shared vidabundle.css always loads first, then any bundle files in list order. Both
        // use the concrete subclass's class loader.
        styleSheets.add(Rave2Common.loadCss("vidabundle.css", loader));
        for (final String cssFile : _cssFiles)
            styleSheets.add(Rave2Common.loadCss(cssFile, loader));
    }

    @Override
    public final void render(final String _format, final IRSRenderInvalidation _invalidation, final IRSRenderNotification _notification) {
        // A mismatch fails without rendering; for example, a service initialized as "image"
        // rejects render("client").
        if (! _format.equals(format)) {
            _notification.fail(FORMAT_ERROR, INVALID_FORMAT, null);
            return;
        }
        switch (_format) {
            case "client":
                // Client rendering is deferred to a Rave timer event, and exceptions thrown there
                // go to the notification's error callback.
                Rave.timer.addEvent(_elapsed -> {
                    try {
                        beforeRender(_invalidation, surface.getWidth(), surface.getHeight());
                        render(_invalidation, _notification);
                    }
                    catch (final Exception ex) {
                        _notification.error(ex);
                    }
                    return true;
                });

                break;
            case "image":
                // Image rendering runs synchronously with the notification wrapped in
                // BundleImageService, then pending timer events are flushed within this call.
                beforeRender(_invalidation, surface.getWidth(), surface.getHeight());
                render(_invalidation, new BundleImageService(rootProvider, _notification));
                AWTRaveImageServiceContextManager.getInstance().flushAllTimerEvents();
                break;
            default:
                // Reached only when the same unrecognized format was used both at init and at
                // render.
                _notification.error(new Error(FORMAT_ERROR));
        }
    }

    @Override
    public IRSPropertyApi getPropertyApi() {
        return null;
    }

    @Override
    public List<IRSEncoding> getEncodings() {
        return Collections.emptyList();
    }

    @Override
    public List<IRSCapability> getCapabilities() {
        return Collections.emptyList();
    }

    @Override
    public IInteractivity getInteractivity() {
        return null;
    }

    protected void beforeRender(final IRSRenderInvalidation _invalidation, final double _width, final double _height) {
        // Width and height are set on the root on every render, so later surface resizes are
        // picked up.
        Rave.select(node).attr("width", _width);
        Rave.select(node).attr("height", _height);
    }

    public abstract void render(IRSRenderInvalidation _invalidation, IRSRenderNotification _notification);

    protected abstract void _initRaveExtensions();
    protected abstract void _destroy();

    public List<Region> getRegionAtPoint(final IRSPoint _viewPortPoint)
    {
        // Scans every region and returns all whose bounds contain the point, so overlapping
        // regions all match. The order follows the HashMap, not creation order, and an empty list
        // means no match.
        final List<Region> result = new ArrayList<Region>();
        for (final Region region : regions.values()) {
            if (region.getBounds().containsPointXY(_viewPortPoint.getX(), _viewPortPoint.getY()))
                result.add(region);
        }

        return result;
    }

    @Override
    public Region createRegion(final String _name, final List<String> _slots) {
        final Region region = new Region(_name, _slots);
        // An existing name is replaced, so the earlier region is no longer found by name or by
        // point.
        regions.put(_name, region);
        return region;
    }

    @Override
    public Region getRegion(final String _name) {
        // Returns null for a name that was never created.
        return regions.get(_name);
    }
}
