/*
 * Tests how keyboard focus moves through a group of rects rendered by the AWT image service. The
 * scene helper builds the group inside a service run and hands it to a check, and press dispatches
 * a keydown on whichever node has focus, then reads back the id of the node focused afterwards.
 * One test sets navigation indices on the rects and walks them with Tab, Shift-Tab, Enter and
 * Escape. The other test gives accessible info to three of four rects and walks them with the
 * arrow, Home and End keys, while a recording shadow tree logs each focus call.
 */
package com.ibm.vida.rave.accessibility.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.vida.rave.accessibility.Accessibility;
import com.ibm.vida.rave.accessibility.AccessibilityConstants;
import com.ibm.vida.rave.accessibility.AccessibleInfo;
import com.ibm.vida.rave.accessibility.ShadowTreeBuilder;
import com.ibm.vida.rave.accessibility.selector.AccessibilitySelector;
import com.ibm.vida.rave.awt.service.AWTRaveImageService;
import com.ibm.vida.rave.awt.service.AWTRaveImageServiceRunnable;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.FocusEventHandler;
import com.ibm.vida.rave.core.event.KeyboardEvent;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.navigation.Navigation;
import com.ibm.vida.rave.navigation.NavigationConstants;
import com.ibm.vida.rave.navigation.keyboard.DefaultKeyboard;
import com.ibm.vida.rave.navigation.selector.NavigationSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * Keyboard navigation through the items of a group: key events synthesized as the AWT renderer makes them, dispatched
 * on the focused node, reach the key binding the keyboard put on the scene's owner and move the focus.
 */
public class KeyboardNavigationTest {

	/**
	 * These are the browser keyCode values that the synthesized keydown events carry for the keys
	 * the tests press.
	 */
	private static final int TAB = 9, ENTER = 13, ESCAPE = 27, END = 35, HOME = 36, LEFT = 37, RIGHT = 39, UP = 38,
			DOWN = 40;

	/** Builds a group of rects with the given ids under the root, runs the check on the live scene. */
	private static void scene(final String[] ids, final Consumer<Selector> check) {
		// Holds any exception the service reports through setException. It is an array so that the
		// anonymous runnable can write to it, and it is read once run returns.
		final Exception[] failure = { null };
		AWTRaveImageService.getInstance().run(new AWTRaveImageServiceRunnable() {
			public void create(final Selector root) {
				// The check receives this group, id "list", and the rects appended to it are the
				// items that focus moves between.
				final Selector list = root.append("g").attr("id", "list");
				for (final String id : ids) {
					list.append("rect").attr("id", id).attr("width", 10).attr("height", 10);
				}
				// The check runs inside create while the scene is live, so focus and event
				// dispatch act on real scene nodes.
				check.accept(list);
			}

			public int getWidth() {
				return 50;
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

			public void ready(final Object image) {
			}
		}, "root");
		// Fails the test if the service reported any exception while building or rendering the
		// scene.
		assertNull("scene failed: " + failure[0], failure[0]);
	}

	/** Presses the key on the focused node and returns the id of the node focused then. */
	private static Object press(final FocusEventHandler focus, final int keyCode, final boolean shift) {
		// A key counts as handled only if the handler prevents the event's default, which press
		// asserts below.
		final KeyboardEvent event = new KeyboardEvent("keydown", true, true);
		event.keyCode = keyCode;
		event.shiftKey = shift;
		// The event is dispatched on the node focused before the press, where a real key would
		// land.
		focus.focused().dispatchEvent(event);
		assertTrue("key " + keyCode + " not handled", event.defaultPrevented);
		// Focus is read again after dispatch, so the result is where the key moved it.
		return focus.focused().getAttribute("id");
	}

	@Test
	public void defaultKeyboardTabsThroughItemsInNavigationIndexOrder() {
		scene(new String[] { "a", "b", "c" }, list -> {
			Navigation.init();
			// order[i] is the navigation index of the i-th rect, so a=3, b=1 and c=2, which makes
			// the tab order b, c, a.
			final int[] order = { 3, 1, 2 };
			((NavigationSelector) list.selectAll("rect").extension(NavigationConstants.SELECTOR_ID))
					.navigationIndex((node, data, i, group) -> order[i]);
			final DefaultKeyboard keyboard = Navigation.keyboard();
			list.call(keyboard);
			final FocusEventHandler focus = keyboard.focusEventHandler();
			// Before any key the group itself has focus, and Enter moves into it to the item with
			// the lowest index, b.
			assertEquals("list", focus.focused().getAttribute("id"));
			assertEquals("b", press(focus, ENTER, false));
			assertEquals("c", press(focus, TAB, false));
			assertEquals("a", press(focus, TAB, false));
			// From a, the last item in index order, Tab wraps round to b, and Shift-Tab from b
			// wraps back to a.
			assertEquals("b", press(focus, TAB, false)); // wraps round
			assertEquals("a", press(focus, TAB, true)); // shift-tab wraps back
			assertEquals("c", press(focus, TAB, true));
			assertEquals("list", press(focus, ESCAPE, false));
		});
	}

	@Test
	public void accessibleKeyboardSkipsItemsWithoutAccessibleInfo() {
		// "hidden" gets no AccessibleInfo, so the accessible keyboard steps over it between a and
		// b.
		scene(new String[] { "a", "hidden", "b", "c" }, list -> {
			Accessibility.init();
			for (final String id : new String[] { "a", "b", "c" }) {
				final AccessibleInfo info = new AccessibleInfo();
				info.label = "item " + id;
				((AccessibilitySelector) list.select("#" + id).extension(AccessibilityConstants.SELECTOR_ID))
						.info(info);
			}
			final List<Object> shadowFocus = new ArrayList<Object>();
			// The builder returns a new FocusRecorder for each item, but all of them share one
			// list, so it logs every focus call in order.
			final AccessibleKeyboard keyboard = Accessibility.navigation.keyboard()
					.shadowTreeBuilder((node, data, i, group) -> new FocusRecorder(shadowFocus));
			list.call(keyboard);
			final FocusEventHandler focus = keyboard.focusEventHandler();
			// Right from the group enters it at the first item. Down and Up step through the
			// items, Home and End jump to the ends, and Left goes back to the group.
			assertEquals("a", press(focus, RIGHT, false));
			assertEquals("b", press(focus, DOWN, false));
			assertEquals("c", press(focus, DOWN, false));
			// Unlike Tab in the default keyboard, Down on the last item keeps focus there instead
			// of wrapping.
			assertEquals("c", press(focus, DOWN, false)); // no item after the last
			assertEquals("a", press(focus, HOME, false));
			assertEquals("c", press(focus, END, false));
			assertEquals("b", press(focus, UP, false));
			assertEquals("list", press(focus, LEFT, false));
			// The list has seven entries for eight presses because the Down that left focus on c
			// made no focus call, while the return to the group is recorded.
			assertEquals("[a, b, c, a, c, b, list]", shadowFocus.toString());
		});
	}

	/** A shadow tree that records the ids of the nodes it is told to focus. */
	private static final class FocusRecorder implements ShadowTreeBuilder {
		/**
		 * This list is shared with the test, and focus appends to it.
		 */
		private final List<Object> focused;

		FocusRecorder(final List<Object> focused) {
			this.focused = focused;
		}

		public void onAppend(final SceneNode parent, final SceneNode node) {
		}

		public void onInsert(final SceneNode parent, final SceneNode node, final SceneNode before) {
		}

		public void onRemove(final SceneNode parent, final SceneNode node, final int index) {
		}

		public void onChange(final SceneNode node) {
		}

		public void setUp(final SceneNode node, final FocusEventHandler focusEventHandler) {
		}

		public void tearDown(final SceneNode node) {
		}

		/**
		 * Records the id of each node it is told to focus, while the other callbacks do nothing
		 * because only the focus order is checked.
		 */
		public void focus(final SceneNode node) {
			focused.add(node.getAttribute("id"));
		}
	}
}
