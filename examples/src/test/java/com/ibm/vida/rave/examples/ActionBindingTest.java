/*
 * Renders a minimal bundle through the AWT image service, clicks it and records the selected data
 * after each click. It also records the bars' opacity once rendering is ready. The bundle's
 * configuration binds the deselectAll action to background clicks and toggleSelect to bar clicks.
 * Its view installs the default actions in setup, and draw appends the background and two bars.
 * The first click runs during create; the rest run in ready, after the selection's transitions.
 * Shared arrays carry results out of the callbacks.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.awt.service.AWTRaveImageService;
import com.ibm.vida.rave.awt.service.AWTRaveImageServiceRunnable;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.event.UIEvent;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.FiltersUtil;
import com.ibm.vida.rave.library.framework.Bundle;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The library's default actions, bound by the controller when it renders a bundle: a click on an element toggles
 * its selection (dimming the unselected ones), a click on the background deselects all.
 */
public class ActionBindingTest {

	/**
	 * Bundle configuration: six actions, two of them bound to click events on .background and
	 * .element-shape, and one data set with an optional string slot. These classes must match what
	 * draw appends, or the clicks trigger nothing.
	 */
	private static final String CONFIGURATION = "{\"genericMeta\": {\"id\": \"two-bars\"}, \"actions\": ["
			+ "{\"id\": \"highlight\"}, {\"id\": \"unhighlight\"}, {\"id\": \"select\"}, {\"id\": \"deselect\"},"
			+ "{\"id\": \"deselectAll\", \"binding\": [{\"target\": \".background\", \"event\": \"click\"}]},"
			+ "{\"id\": \"toggleSelect\", \"binding\": [{\"target\": \".element-shape\", \"event\": \"click\"}]}],"
			+ "\"dataModels\": [{\"id\": \"model\", \"dataSets\": [{\"id\": \"data\", \"type\": \"tabular\","
			+ " \"dataSlots\": [{\"id\": \"category\", \"cardinality\": \"0..1\", \"datatypes\": [\"string\"]}]}]}]}";

	/** A bundle drawing a background and one bar per datum. */
	private static final class TwoBarsBundle extends Bundle {
		/**
		 * Parsing and initialising the configuration can throw, which is why create in the test
		 * wraps exceptions.
		 */
		TwoBarsBundle() throws Exception {
			initialize(JSONObject.parse(CONFIGURATION));
		}

		@Override
		protected String getName() {
			return "twoBarsBundle";
		}

		@Override
		protected AbstractView createView(final BundleContext ctx) {
			return new AbstractView(ctx) {
				@Override
				public void setup() {
					// The selector matches the bars that draw places inside the chart group, with
					// an empty options map.
					BundleUtils.setupDefaultActions(context, ".chart .element-shape", new OMap<String, Object>());
				}

				@Override
				public AsyncDrawOperation draw() {
					// The white background rect is the click target for deselectAll.
					context.node.append("rect").attr("class", "background").attr("width", 100).attr("height", 50)
							.style("fill", "white");
					// Bars get ids barA and barB from their data and x positions 10 and 50, and
					// the test clicks them by those ids.
					context.node.append("g").attr("class", "chart").selectAll("rect").data(new Object[] { "A", "B" })
							.enter().append("rect").attr("class", "element-shape").attr("id", (node, d, i, g) -> "bar" + d)
							.attr("x", (node, d, i, g) -> 10 + 40 * i).attr("y", 10).attr("width", 30)
							.attr("height", 30).style("fill", "steelblue");
					return null;
				}
			};
		}
	}

	private static void click(final Selector root, final String selector) {
		// Dispatches a synthetic click on the first matching node. The state is read right after
		// dispatch, so the action's effect on selection must already be in place.
		root.select(selector).node().dispatchEvent(new UIEvent("click", true, true));
	}

	/** The data of the selected elements. */
	private static String selected(final Selector root) {
		final List<Object> data = new ArrayList<Object>();
		// Reads each selected bar's datum in document order, so both selected bars list as [A, B].
		FiltersUtil.INSTANCE.selectionFilter(root.selectAll(".element-shape"), false)
				.each((node, d, i, g) -> data.add(d));
		return data.toString();
	}

	private static double opacity(final Selector root, final String selector) {
		// Reads the computed opacity style and converts it to a double.
		return ObjectConverter.toDouble(root.select(selector).style("opacity"));
	}

	@Test
	public void clickSelectsAndDeselectsData() {
		final List<String> states = new ArrayList<String>();
		final double[] opacities = new double[2];
		final Exception[] failure = { null };
		// All callbacks run inside the service's run call, and the assertions come after it.
		AWTRaveImageService.getInstance().run(new AWTRaveImageServiceRunnable() {
			private Selector root;

			public void create(final Selector root) {
				this.root = root;
				try {
					// The controller is created, attached to the root, then rendered; the default
					// actions exist only after rendering.
					final Controller controller = new TwoBarsBundle().create();
					controller.node(root);
					controller.render();
				} catch (final Exception e) {
					throw new IllegalStateException(e);
				}
				// Clicking A with nothing selected selects A.
				click(root, "#barA");
				states.add(selected(root));
			}

			public void ready(final Object image) {
				// the selection's transitions have run
				opacities[0] = opacity(root, "#barA");
				opacities[1] = opacity(root, "#barB");
				// Clicking B adds it to the selection, then clicking A toggles A off, leaving B.
				click(root, "#barB");
				states.add(selected(root));
				click(root, "#barA");
				states.add(selected(root));
				// A background click clears the whole selection.
				click(root, ".background");
				states.add(selected(root));
			}

			public int getWidth() {
				return 100;
			}

			public int getHeight() {
				return 50;
			}

			public String css() {
				return null;
			}

			public void setException(final Exception exception) {
				failure[0] = exception;
			}
		}, "root");
		// A failure during rendering is reported through setException, so it is checked first with
		// its text in the message.
		assertNull("rendering failed: " + failure[0], failure[0]);
		assertEquals("[[A], [A, B], [B], []]", states.toString());
		assertEquals(1.0, opacities[0], 1e-6);
		assertEquals(0.3, opacities[1], 1e-6);
	}
}
