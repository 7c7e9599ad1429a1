/*
 * Splits a render surface into a chart area and a legend strip and keeps both in step with the
 * legend properties. initRaveSurface builds an SVG defs block with clip rectangles and two sibling
 * groups, the bundle root and the legend root. Each beforeRender then rereads the properties
 * through applyProperties, measures the legend when it is displayed, and calls applySize to place
 * both groups. applySize turns the legend position and size into two sets of bounds, moves the
 * bundle root, resizes the clip rectangles and stores the chart size that getDimension returns.
 * The LegendContainer created in initRaveSurface holds the legend state shared by all of these
 * steps.
 */
package com.ibm.vida.vizbundles.common.rave2;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.vizbundles.common.rave2.legend.LegendContainer;
import com.ibm.vida.vizbundles.common.rave2.legend.LegendOrientation;
import com.ibm.vida.vizbundles.common.rave2.legend.LegendPosition;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRenderSurface;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSBooleanProperty;
import com.ibm.vipr.renderingservice.property.IRSColorProperty;
import com.ibm.vipr.renderingservice.property.IRSEnumProperty;
import com.ibm.vipr.renderingservice.property.IRSFontProperty;
import com.ibm.vipr.renderingservice.property.IRSLengthProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.property.LengthUnit;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * VIDA rendering service class with legend support.
 */
public abstract class VidaRenderingServiceLegendBase extends VidaRenderingServiceBase{

	/**
	 * Default legend thickness when no rave.legend.size property is set; beforeRender turns 0.2
	 * into a 20 percent Length.
	 */
	public static final double MAX_LEGEND_FRACTION = 0.2;
	/**
	 * Surfaces narrower than 200 or shorter than 150 pixels hide the legend in applySize, leaving
	 * the whole area to the chart.
	 */
	public static final Dimension MIN_VISUALIZATION_SIZE =  new Dimension(200, 150);

	/**
	 * Rect inside the bundle clip path; it stays null when mustCreateDefaultBundleClipPath returns
	 * false, which is why applySize checks it before resizing.
	 */
	private Selector bundleClipPath;
	private Selector legendClipPath;

	private Selector bundleRoot;
	private Selector legendRoot;

	/**
	 * Created in initRaveSurface before applyProperties runs, so every later method assumes it is
	 * non-null.
	 */
	private LegendContainer legendImpl;

	/**
	 * Chart area left once the legend strip is removed; applySize updates it in place and
	 * getDimension returns it.
	 */
	private Dimension bundleSize;

	/**
	 * Get the bundle properties.
	 */
	protected abstract IRSProperties getProperties();

	/**
	 * Initialize the Rave surface and create the bundle and legend canvas.
	 */
	@Override
	protected Selector initRaveSurface(IRenderSurface _surface, String _format, List<String> _cssFiles) throws Exception {
		Selector root = super.initRaveSurface(_surface, _format, _cssFiles);

		// bundleSize and legendImpl must exist before applyProperties, which writes into
		// legendImpl.
		bundleSize = new Dimension();
		legendImpl = new LegendContainer();

		applyProperties();

		// In client format this get blocks until the Rave timer has run createCanvas; the bundle
		// group, not the SVG root, is returned as the drawing surface.
		return createCanvasFuture(root).get();
	}

	@Override
	protected final void beforeRender(IRSRenderInvalidation _invalidation, double _width, double _height) {

		super.beforeRender(_invalidation, _width, _height);

		// applyProperties also updates position and orientation, so isHorizontal is read after it;
		// a false result skips measuring and rendering the legend but still lays out the chart.
		if(applyProperties()) {
			boolean isHorizontal = legendImpl.getOrientation() == LegendOrientation.Horizontal;

			legendImpl.setEncodings(getEncodings());

			IRSLengthProperty propSize = getProperties().getLength("rave.legend.size");

			// Without a size property the legend gets 20 percent of the cross dimension and
			// measure is asked to minimize the space used; an explicit size turns minimizing off.
			Length legendPrefferdSize = new Length(MAX_LEGEND_FRACTION * 100.0, LengthUnit.Percentage);
			boolean minimizeUsedSize = true;
			
			if(propSize != null && propSize.getValue() != null) {
				legendPrefferdSize = (Length) propSize.getValue();
				minimizeUsedSize = false;
			}

			// A horizontal legend spans the full width and takes its thickness from the height; a
			// vertical one does the reverse.
			if(isHorizontal) {
				legendImpl.setDimensions(_width, legendPrefferdSize.calculatePx(_height, 10));
			}else {
				legendImpl.setDimensions(legendPrefferdSize.calculatePx(_width, 10), _height);
			}
			// Measuring must come before applySize: with no size property, _computeLegendSize uses
			// the used size that measure has just computed.
			legendImpl.measure(legendRoot, minimizeUsedSize);

			applySize(surface.getWidth(), surface.getHeight());

			// Rendering comes last so the container draws with the origin and dimensions that
			// applySize has just set.
			legendImpl.render(legendRoot);
		} else {
			applySize(surface.getWidth(), surface.getHeight());
		}
	}

	@Override
	protected Dimension getDimension() {
		return bundleSize;
	}

	@Override
	public Selector getBundleRoot() {
		return bundleRoot;
	}

	public Selector getLegendRoot() {
		return legendRoot;
	}

	/**
	 * If format is set to "client", the canvas is created asynchronously
	 * on the Rave timer thread; otherwise it is created immediately.
	 */
	private CompletableFuture<Selector> createCanvasFuture(Selector _root){
		// The client branch defers canvas creation to a Rave timer event that completes the
		// future; other formats build the canvas on the calling thread.
		if(format.equals("client")){
			CompletableFuture<Selector> raveThreadInit = new CompletableFuture<Selector>();
			Rave.timer.addEvent(_elapsed -> {
				raveThreadInit.complete(createCanvas(_root));
				return true;
			});
			return raveThreadInit;
		}else{
			return CompletableFuture.completedFuture(createCanvas(_root));
		}
	}

	private Selector createCanvas(Selector _root) {

		boolean createChartClipPath = mustCreateDefaultBundleClipPath();
		String bundleClipId = null;
		String legendClipId = null;

		Selector defs = _root.append("defs");

		// Clip path ids include the bundle's unique id, so two bundles in one document get
		// distinct ids.
		legendClipId = String.format("legendClip%d", getUniqueBundleId());
		legendClipPath = defs.append("clipPath").attr("id", legendClipId).append("rect");

		if(createChartClipPath) {
			// Bundles get their own clip path, separate from the legend one
			bundleClipId = String.format("bundleClip%d", getUniqueBundleId());
			bundleClipPath = defs.append("clipPath").attr("id", bundleClipId).append("rect");
		}

		// The legend group is appended after the bundle group, so under SVG painting order it is
		// drawn on top of the chart.
		bundleRoot = _root.append("g");
		// The first rect child appended to this group below is the one LegendContainer.render
		// looks up with >rect to paint the background.
		legendRoot = _root.append("g").attr("class", "vida legend").attr("clip-path", Rave2Common.svgRef(legendClipId));
		if(createChartClipPath) {
			bundleRoot.attr("clip-path", Rave2Common.svgRef(bundleClipId));
		}

		//It is used to put background color
		legendRoot.append("rect")
		.classed("background", true)
		.style("fill-opacity", 0.0);

		return bundleRoot;
	}

	/**
	 * @return true by default, if true will create a clip path for 
	 * the bundle root element.
	 * Can be overriden to return false if no clip path for bundle is needed.
	 */
	protected boolean mustCreateDefaultBundleClipPath() {
		return true;
	}

	private void applySize (double _width, int _height) {

		// Hiding here makes _computeLegendSize return 0 pixels, so a 180 by 400 surface gives the
		// chart all of its area.
		if (_width < MIN_VISUALIZATION_SIZE.getWidth() || _height < MIN_VISUALIZATION_SIZE.getHeight()) {
			legendImpl.setVisible(false);
		}

		// Example for position Right, width 800, height 600 and a legend size of 120: chart bounds
		// (0, 0, 680, 600) and legend bounds (680, 0, 800, 600), with the bundle root translated
		// to the chart's left and top.
		double legendPixSize = _computeLegendPixSize(_width, _height);

		Bounds vizualizationBounds = _computeChartBounds(_width, _height, legendPixSize);
		Bounds legendBounds = _computeLegendBounds(_width, _height, legendPixSize);

		bundleRoot.attr("transform", Rave2Common.translate(vizualizationBounds.getLeft(), vizualizationBounds.getTop()));

		if(bundleClipPath != null) {
			bundleClipPath
			.attr("width", vizualizationBounds.getWidth())
			.attr("height", vizualizationBounds.getHeight());
		}
		
		legendClipPath
		.attr("width", legendBounds.getWidth())
		.attr("height", legendBounds.getHeight());

		// Writing into the existing Dimension keeps the object returned by getDimension current.
		bundleSize.setSize(vizualizationBounds.getWidth(), vizualizationBounds.getHeight());
		// These final dimensions and origin replace the preliminary ones set in beforeRender;
		// render uses them for its translate and background size.
		legendImpl.setDimensions(legendBounds.getWidth(), legendBounds.getHeight());
		legendImpl.setOrigin(legendBounds.getLeft(), legendBounds.getTop());
	}

	/**
	 * Pushes every legend property into legendImpl and returns whether the legend is displayed; a
	 * missing display property or a null value counts as false.
	 */
	private boolean applyProperties() {

		IRSProperties properties = getProperties();

		// @formatter:off
		IRSBooleanProperty propDisplay = properties.getBoolean("rave.legend.display");
		IRSBooleanProperty propTitleVisible = properties.getBoolean("rave.legend.titleVisible");
		IRSEnumProperty propPosition = properties.getEnum("rave.legend.position");

		IRSColorProperty propTitleColor = properties.getColor("rave.legend.titleColor");
		IRSFontProperty propTitleFont = properties.getFont("rave.legend.titleFont");

		IRSColorProperty propColor = properties.getColor("rave.legend.color");
		IRSFontProperty propFont = properties.getFont("rave.legend.font");
		IRSColorProperty propBackgroundColor = properties.getColor("rave.legend.backgroundColor");
		// @formatter:on

		Boolean displayLegend = propDisplay != null ? (Boolean) propDisplay.getValue() : Boolean.FALSE;

		// Visibility is only overwritten when the property exists; a null value leaves the
		// container deciding from its child legends.
		if (propDisplay != null) {
			legendImpl.setVisible(displayLegend);
		}

		if (propTitleVisible != null && propTitleVisible.getValue() != null) {
			legendImpl.setTitleVisible((boolean) propTitleVisible.getValue());
		}

		if (propPosition != null) {
			legendImpl.setPosition(LegendPosition.parse((String) propPosition.getValue()));
		}

		// Set legend background color
		legendImpl.setBackgroundColor(propBackgroundColor != null ? (IRSColor) propBackgroundColor.getValue() : null);

		// Set the default font
		Font font = propFont != null ? (Font) propFont.getValue() : null;
		legendImpl.setFont(font);

		// Override font with the title font
		if (propTitleFont != null && propTitleFont.getValue() != null) {
			// The title font starts as the legend font and is combined with the title font
			// property through Font.merge when that property has a value; otherwise it equals the
			// legend font.
			font = Font.merge(font, (Font) propTitleFont.getValue());
		}
		legendImpl.setTitleFont(font);

		// Default color; it can be null.
		IRSColor color = propColor != null ? (IRSColor) propColor.getValue() : null;
		legendImpl.setColor(color);

		// Default title color is the color.
		if (propTitleColor != null && propTitleColor.getValue() != null) {
			color = (IRSColor) propTitleColor.getValue();
		}
		legendImpl.setTitleColor(color);

		// Guards against unboxing a null property value.
		return displayLegend != null ? displayLegend : false;
	}

	/**
	 * Thickness to reserve for the legend: zero when hidden, otherwise the size property if set,
	 * otherwise the used size measured by the container.
	 */
	private Length _computeLegendSize() {
		if (legendImpl.isVisible()) {

			IRSLengthProperty propSize = getProperties().getLength("rave.legend.size");
			if (propSize != null && propSize.getValue() != null) {
				return (Length) propSize.getValue();
			}

			return new Length(legendImpl.getUsedSize(), LengthUnit.Pixel);
		}
		return new Length(0, LengthUnit.Pixel);
	}


	/**
	 * Left and Right legends take part of the width; Top, Bottom and any other position take part
	 * of the height.
	 */
	protected double _computeLegendPixSize(double _width, int _height) {
		LegendPosition legendPosition = legendImpl.getPosition();
		double parentSize;
		switch (legendPosition) {
		case Left:
		case Right:
			parentSize = _width;
			break;
		default:
			parentSize = _height;
			break;
		}

		double legendPixSize = _computeLegendSize().calculatePx(parentSize, 10);
		// The result is clamped between 0 and the parent size; for example, 900 resolved pixels
		// against a width of 800 become 800, leaving no chart width.
		return Math.max(Math.min(legendPixSize, parentSize), 0);
	}

	/**
	 * Chart bounds are what remains of the surface on the side opposite the legend; positions
	 * other than Left, Top and Bottom are laid out as Right.
	 */
	protected Bounds _computeChartBounds(double _width, int _height, double legendPixSize) {
		LegendPosition legendPosition = legendImpl.getPosition();
		switch (legendPosition) {
		case Left:
			return new Bounds(legendPixSize, 0, _width, _height);
		case Top:
			return new Bounds(0, legendPixSize, _width, _height);
		case Bottom:
			return new Bounds(0, 0, _width, _height - legendPixSize);
		default:
			return new Bounds(0, 0, _width - legendPixSize, _height);
		}
	}

	/**
	 * Legend bounds are the strip of thickness legendPixSize along the legend's side, with the
	 * same fallback to Right as _computeChartBounds.
	 */
	protected Bounds _computeLegendBounds(double _width, int _height, double legendPixSize) {
		LegendPosition legendPosition = legendImpl.getPosition();
		switch (legendPosition) {
		case Left:
			return new Bounds(0, 0, legendPixSize, _height);
		case Top:
			return new Bounds(0, 0, _width, legendPixSize);
		case Bottom:
			return new Bounds(0, _height - legendPixSize, _width, _height);
		default:
			return new Bounds(_width - legendPixSize, 0, _width, _height);
		}
	}

	protected abstract double getMinimalVisualizationWidth();
	protected abstract double getMinimalVisualizationHeight();

}
