package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.accessibility.Accessibility;
import com.ibm.vida.rave.accessibility.AccessibilityConstants;
import com.ibm.vida.rave.accessibility.AccessibleInfo;
import com.ibm.vida.rave.accessibility.navigation.AccessibleKeyboard;
import com.ibm.vida.rave.accessibility.selector.AccessibilitySelector;
import com.ibm.vida.rave.awt.RavePanel;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.FocusEventHandler;
import com.ibm.vida.rave.core.context.RaveOperationalMode;
import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.navigation.Navigation;
import com.ibm.vida.rave.navigation.keyboard.DefaultKeyboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The column chart live in a RavePanel of a window: it is painted, a real mouse click on a bar selects it through
 * the bundle's action, and key presses move the focus through the bars once a caller turned navigation or
 * accessibility on.
 */
public class LiveWindowTest {

	private JFrame frame;
	private RavePanel panel;
	private List<SceneNode> bars;

	@Before
	public void showChart() throws Exception {
		// The Robot and a visible frame need a display; without one the test is skipped rather
		// than failed.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// the image service, once used, routes Rave's timer to its own contexts for the rest of the JVM
		assumeFalse("the image service has this JVM", RaveOperationalMode.MODE == RaveOperationalMode.IMAGE_SERVICE);
		// Swing work runs on the event dispatch thread; invokeAndWait guarantees the panel exists
		// before the timer work below uses its root.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("column");
			panel = new RavePanel("bundle", 640, 480);
			// set up as the renderers' client format does: keys (tab too) reach the panel
			panel.setFocusable(true);
			panel.setFocusTraversalKeysEnabled(false);
			// a label above it: the panel does not sit at the window's origin
			frame.getContentPane().add(new JLabel("Column chart"), BorderLayout.NORTH);
			frame.getContentPane().add(panel, BorderLayout.CENTER);
			frame.pack();
			frame.setVisible(true);
		});
		final JSONObject data = BundleRendering.exampleData("column");
		// The rendering and the scene query both run on Rave's timer thread, so the bars list is
		// complete when it is returned.
		bars = onTimer(() -> {
			LibraryExample.render("rave-library-column", data, panel.getRoot());
			final List<SceneNode> nodes = new ArrayList<SceneNode>();
			panel.getRoot().selectAll(".element-column .element-shape").each((node, d, i, g) -> nodes.add(node));
			return nodes;
		});
		// The column example data gives five bars.
		assertEquals(5, bars.size());
	}

	@After
	public void close() throws Exception {
		// frame stays null when setup was skipped or failed before the frame was built. JUnit
		// still runs this method in that case.
		if (frame != null) {
			SwingUtilities.invokeAndWait(() -> {
				panel.dispose();
				frame.dispose();
			});
		}
	}

	@Test
	public void clickOnABarSelectsIt() throws Exception {
		final Robot robot = new Robot();
		// The bars' expected screen colour; near() allows small rendering differences.
		final Color blue = new Color(31, 119, 180);
		// An array so the wait lambda can hand the bars' screen rectangles to the click below.
		final Rectangle[] r = new Rectangle[2];
		// painted: the bars show on the screen where the scene has them once their transitions end
		waitFor("bars painted", () -> {
			r[0] = onScreen(bars.get(0));
			r[1] = onScreen(bars.get(1));
			// Retried until 5 px below the first bar's top is blue and 3 px above it is not, which
			// means its transition has reached its final height. The second bar must be painted as
			// well.
			return near(pixel(robot, r[0], 5), blue) && !near(pixel(robot, r[0], -3), blue)
					&& near(pixel(robot, r[1], 5), blue);
		});
		// a click just inside the second bar's top edge selects it: the others fade (opacity 0.3) in the scene and
		// on the screen
		robot.mouseMove(r[1].x + r[1].width / 2, r[1].y + 3);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Opacity is read on the timer thread, which owns the scene. The exact values are the ones
		// the selection sets.
		waitFor("second bar selected", () -> onTimer(() -> opacity(bars.get(0)) == 0.3 && opacity(bars.get(1)) == 1.0));
		assertEquals(Boolean.TRUE, onTimer(() -> Rave.select(bars.get(1)).property("selected")));
		// The scene changes before the screen does, so the repaint of the faded bar is waited for
		// separately.
		waitFor("faded bar repainted", () -> !near(pixel(robot, r[0], 5), blue));
		// The selected bar keeps its full colour 10 px below its top.
		assertTrue(near(pixel(robot, r[1], 10), blue));
	}

	@Test
	public void navigationKeysMoveFocusToTheNextBar() throws Exception {
		// navigation on, as a caller turns it on: the keyboard focuses the bars' group
		final FocusEventHandler focus = onTimer(() -> {
			Navigation.init();
			final DefaultKeyboard keyboard = Navigation.keyboard();
			Rave.select(bars.get(0).getParentNode()).call(keyboard);
			return keyboard.focusEventHandler();
		});
		final Robot robot = new Robot();
		// Robot key events go to the focus owner, so the panel must own the focus before any key
		// is typed.
		focusPanel();
		// enter goes down to the first bar, tab to the next
		type(robot, KeyEvent.VK_ENTER);
		// Compared by identity: the focused node must be this exact scene node.
		waitFor("first bar focused", () -> onTimer(focus::focused) == bars.get(0));
		type(robot, KeyEvent.VK_TAB);
		waitFor("second bar focused", () -> onTimer(focus::focused) == bars.get(1));
	}

	@Test
	public void accessibleKeyboardArrowsMoveFocusToTheNextBar() throws Exception {
		// accessibility on, with AWT's own (absent) shadow tree: the bars get accessible info
		final FocusEventHandler focus = onTimer(() -> {
			Accessibility.init();
			for (final SceneNode bar : bars) {
				final AccessibleInfo info = new AccessibleInfo();
				info.label = "column";
				((AccessibilitySelector) Rave.select(bar).extension(AccessibilityConstants.SELECTOR_ID)).info(info);
			}
			final AccessibleKeyboard keyboard = Accessibility.navigation.keyboard();
			Rave.select(bars.get(0).getParentNode()).call(keyboard);
			return keyboard.focusEventHandler();
		});
		final Robot robot = new Robot();
		focusPanel();
		// In this test, right arrow enters the first bar and down moves to the next one.
		type(robot, KeyEvent.VK_RIGHT);
		waitFor("first bar focused", () -> onTimer(focus::focused) == bars.get(0));
		type(robot, KeyEvent.VK_DOWN);
		waitFor("second bar focused", () -> onTimer(focus::focused) == bars.get(1));
	}

	private void focusPanel() throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.requestFocusInWindow());
		// requestFocusInWindow is only a request, so the focus is polled until it arrives.
		waitFor("panel focused", () -> panel.isFocusOwner());
	}

	/** The node's bounds on the screen. */
	private Rectangle onScreen(final SceneNode node) {
		// The node's rectangle is relative to the panel; the panel's screen location turns it into
		// screen coordinates.
		final NodeRect rect = onTimer(node::getBoundingClientRect);
		final Point panelOnScreen = panel.getLocationOnScreen();
		// Rounding left and top up keeps the sample points inside the bar: a left edge at 10.2
		// gives 11.
		return new Rectangle(panelOnScreen.x + (int) Math.ceil(rect.left), panelOnScreen.y + (int) Math.ceil(rect.top),
				(int) rect.width, (int) rect.height);
	}

	/** The screen's colour in the middle of the rectangle, dy below its top. */
	private static Color pixel(final Robot robot, final Rectangle r, final int dy) {
		return robot.getPixelColor(r.x + r.width / 2, r.y + dy);
	}

	private static double opacity(final SceneNode node) {
		final Object opacity = Rave.select(node).style("opacity");
		// An unset opacity style, whether null or empty, counts as fully opaque.
		return opacity == null || "".equals(opacity) ? 1.0 : ObjectConverter.toDouble(opacity);
	}

	/**
	 * True when the summed channel difference is under 30: (31,119,180) against (40,125,175) is
	 * 9+6+5 = 20, so those count as near.
	 */
	private static boolean near(final Color a, final Color b) {
		return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen())
				+ Math.abs(a.getBlue() - b.getBlue()) < 30;
	}

	private static void type(final Robot robot, final int key) {
		robot.keyPress(key);
		robot.keyRelease(key);
	}

	/** Runs the work on Rave's timer thread, where the scene lives, and returns its result. */
	private static <T> T onTimer(final Callable<T> work) {
		// The future carries either the result or the exception from the timer thread back to the
		// caller.
		final CompletableFuture<T> result = new CompletableFuture<T>();
		Rave.timer.addEvent(elapsed -> {
			try {
				result.complete(work.call());
			} catch (final Throwable e) {
				result.completeExceptionally(e);
			}
			return true;
		});
		try {
			// The 20 s limit turns a stalled timer thread into a failure instead of a hang.
			// Failures, timeouts and interrupts are all rethrown as IllegalStateException.
			return result.get(20, TimeUnit.SECONDS);
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitFor(final String what, final BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and fails once 10 s pass with the condition still false. A condition
		// that is already true returns at once.
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
