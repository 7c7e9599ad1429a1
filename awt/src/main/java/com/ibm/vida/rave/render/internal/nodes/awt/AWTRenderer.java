/*
 * Connects a scene renderer to an AWT panel: finish hands the rendered image to the panel delegate
 * and asks it to repaint, while the event manager from createEventManager turns DOM-style event
 * type names into AWT listeners on that panel. Each listener copies the AWT event into a rave
 * UIEvent, WheelEvent or KeyboardEvent and wraps it in an AWTTimerEvent queued on Timer.INSTANCE,
 * so the rave listener is called from the timer's run rather than inside the AWT callback. Wheel
 * and mouse-move listeners each reuse one AWTTimerEvent and collapse bursts to the latest event,
 * while every other type queues a fresh one per event. The object returned when a listener is
 * attached is the one that must be passed back to remove it.
 */
package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.awt.RavePanel;
import com.ibm.vida.rave.awt.internal.RavePanelDelegate;
import com.ibm.vida.rave.core.event.KeyboardEvent;
import com.ibm.vida.rave.core.event.UIEvent;
import com.ibm.vida.rave.core.event.WheelEvent;
import com.ibm.vida.rave.core.nativeImpl.timer.Timer;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.event.EventManager;
import com.ibm.vida.rave.render.event.NativeEventListener;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class AWTRenderer extends AWTAbstractRenderer
{
  /**
   * Supplies both the panel that receives the render image and the component every native listener
   * is attached to and removed from.
   */
  private final RavePanelDelegate panelDelegate;

  public AWTRenderer(SceneNode root, RavePanelDelegate panel)
  {
    super(root);
    this.panelDelegate = panel;
  }

  /**
   * The render image is set on the delegate before the repaint is requested, so the repaint paints
   * the new image. Any Exception from either call is caught and dropped, so finish does not
   * propagate it.
   */
  public void finish()
  {
    try
    {
      panelDelegate.setRenderImage(getRenderImage());
      panelDelegate.repaint();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Carries one pending event to a rave listener and delivers it in run. For the one-shot types it
   * is built with its event and queued once; for wheel and mouse-move it is built with a null
   * event and reused, where a null event means nothing is queued.
   */
  private static class AWTTimerEvent implements TimerEvent
  {
    private final NativeEventListener listener;
    /**
     * The event run will deliver; null while the object is not queued. Producers and run read and
     * write it under this object's lock.
     */
    UIEvent event;
    /**
     * The newest event that arrived while event was still pending; each arrival overwrites it, so
     * only the latest survives.
     */
    UIEvent nextEvent;

    AWTTimerEvent(NativeEventListener listener, UIEvent event)
    {
      this.listener = listener;
      this.event = event;
    }

    /**
     * The listener is called outside the lock and event is cleared only afterwards, so producers
     * treat the object as queued for the whole delivery. Example: moves A, B, C arrive before the
     * timer runs: A is queued, B becomes nextEvent and C replaces it; run delivers A, then moves C
     * into event and requeues, so B is never delivered.
     */
    @Override
    public boolean run(double elapsed)
    {
      listener.onEvent(this.event);

      synchronized (this)
      {
        this.event = null;

        if (this.nextEvent != null)
        {
          this.event = nextEvent;
          this.nextEvent = null;

          // Requeues this same object, keeping the coalescing state in one place.
          Timer.INSTANCE.addEvent(this);
        }
      }

      return true;
    }
  }

  protected EventManager createEventManager()
  {
    return new EventManager(this)
    {
      // Returns the AWT listener it attached, or null with nothing attached when eventType matches
      // none of the names below.
      protected Object addNativeEventListener(final String eventType, final NativeEventListener listener)
      {
        Object nativeListener = null;

        if ("wheel".equals(eventType))
        {
          nativeListener = new MouseWheelListener()
          {
            // Shared by every callback of this wheel listener, so a burst of wheel events
            // collapses to the latest.
            private final AWTTimerEvent timerEvent = new AWTTimerEvent(listener, null);

            @Override
            public void mouseWheelMoved(MouseWheelEvent e)
            {
              WheelEvent event =
                populateWheelEvent(new WheelEvent(eventType, true, true), e);

              synchronized (this.timerEvent)
              {
                // A null event means no delivery is pending, so this one is queued; otherwise run
                // picks up nextEvent after its current delivery.
                if (this.timerEvent.event == null)
                {
                  this.timerEvent.event = event;
                  Timer.INSTANCE.addEvent(this.timerEvent);
                }
                else
                { // already have a timer event queued so just update the next event instead
                  this.timerEvent.nextEvent = event;
                }
              }
            }
          };

          panelDelegate.getPanel().addMouseWheelListener((MouseWheelListener) nativeListener);
        }
        else if ("contextmenu".equals(eventType))
        {
          nativeListener = new MouseAdapter()
          {
            @Override
            public void mousePressed(MouseEvent e)
            {
              // Whether a press or a release is the popup trigger differs by platform, so both go
              // through the same isPopupTrigger check.
              mouseReleased(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
              if (e.isPopupTrigger())
              {
                UIEvent event =
                  populateUIEvent(new UIEvent(eventType, true, true), e);
                Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
              }
            }
          };

          panelDelegate.getPanel().addMouseListener((MouseAdapter) nativeListener);
        }
        else if ("mousemove".equals(eventType))
        {
          nativeListener = new MouseMotionListener()
          {
            @Override
            public void mouseDragged(MouseEvent e)
            {
              handleMouseEvent(e);
            }

            @Override
            public void mouseMoved(MouseEvent e)
            {
              handleMouseEvent(e);
            }

            // Drags and plain moves share this one timer event, so both are coalesced together.
            private final AWTTimerEvent timerEvent = new AWTTimerEvent(listener, null);

            private void handleMouseEvent(MouseEvent e)
            {
              UIEvent event =
                populateUIEvent(new UIEvent(eventType, true, true), e);

              synchronized (this.timerEvent)
              {
                if (this.timerEvent.event == null)
                {
                  this.timerEvent.event = event;
                  Timer.INSTANCE.addEvent(this.timerEvent);
                }
                else
                { // already have a timer event queued so just update the next event instead
                  this.timerEvent.nextEvent = event;
                }
              }
            }
          };

          panelDelegate.getPanel().addMouseMotionListener((MouseMotionListener) nativeListener);
        }
        else if ("mouseenter".equals(eventType) || "mouseover".equals(eventType))
        {
          // Both mouseenter and mouseover map to AWT mouseEntered, so the two types fire at the
          // same moments; mouseleave and mouseout likewise share mouseExited below.
          nativeListener = new MouseAdapter()
          {
            @Override
            public void mouseEntered(MouseEvent e)
            {
              UIEvent event =
                populateUIEvent(new UIEvent(eventType, true, true), e);
              Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
            }
          };

          panelDelegate.getPanel().addMouseListener((MouseAdapter) nativeListener);
        }
        else if ("mouseleave".equals(eventType) || "mouseout".equals(eventType))
        {
          nativeListener = new MouseAdapter()
          {
            @Override
            public void mouseExited(MouseEvent e)
            {
              UIEvent event =
                populateUIEvent(new UIEvent(eventType, true, true), e);
              Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
            }
          };

          panelDelegate.getPanel().addMouseListener((MouseAdapter) nativeListener);
        }
        else if ("mousedown".equals(eventType))
        {
          nativeListener = new MouseAdapter()
          {
            @Override
            public void mousePressed(MouseEvent e)
            {
              UIEvent event =
                populateUIEvent(new UIEvent(eventType, true, true), e);
              Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
            }
          };

          panelDelegate.getPanel().addMouseListener((MouseAdapter) nativeListener);
        }
        else if ("mouseup".equals(eventType))
        {
          nativeListener = new MouseAdapter()
          {
            @Override
            public void mouseReleased(MouseEvent e)
            {
              UIEvent event =
                populateUIEvent(new UIEvent(eventType, true, true), e);
              Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
            }
          };

          panelDelegate.getPanel().addMouseListener((MouseAdapter) nativeListener);
        }
        else if ("click".equals(eventType))
        {
          nativeListener = new MouseAdapter()
          {
            // mouseClicked fires once per click with a growing click count, so a double click
            // delivers two click events here.
            @Override
            public void mouseClicked(MouseEvent e)
            {
              UIEvent event =
                populateUIEvent(new UIEvent(eventType, true, true), e);
              Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
            }
          };

          panelDelegate.getPanel().addMouseListener((MouseAdapter) nativeListener);
        }
        else if ("dblclick".equals(eventType))
        {
          nativeListener = new MouseAdapter()
          {
            @Override
            public void mouseClicked(MouseEvent e)
            {
              // Click counts 2 and 3 both pass, so a triple click produces two dblclick events.
              if (e.getClickCount() > 1)
              {
                UIEvent event =
                  populateUIEvent(new UIEvent(eventType, true, true), e);
                Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
              }
            }
          };

          panelDelegate.getPanel().addMouseListener((MouseAdapter) nativeListener);
        }
        else if ("keydown".equals(eventType))
        {
          // AWT key listeners receive events only while the panel holds keyboard focus.
          nativeListener = new KeyAdapter()
          {
            @Override
            public void keyPressed(KeyEvent e)
            {
              UIEvent event =
                populateKeyEvent(new KeyboardEvent(eventType, true, true), e);
              Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
            }
          };

          panelDelegate.getPanel().addKeyListener((KeyAdapter) nativeListener);
        }
        else if ("keyup".equals(eventType))
        {
          nativeListener = new KeyAdapter()
          {
            @Override
            public void keyReleased(KeyEvent e)
            {
              UIEvent event =
                populateKeyEvent(new KeyboardEvent(eventType, true, true), e);
              Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
            }
          };

          panelDelegate.getPanel().addKeyListener((KeyAdapter) nativeListener);
        }
        else if ("keypress".equals(eventType))
        {
          nativeListener = new KeyAdapter()
          {
            @Override
            public void keyTyped(KeyEvent e)
            {
              UIEvent event =
                populateKeyEvent(new KeyboardEvent(eventType, true, true), e);
              Timer.INSTANCE.addEvent(new AWTTimerEvent(listener, event));
            }
          };

          panelDelegate.getPanel().addKeyListener((KeyAdapter) nativeListener);
        }

        return nativeListener;
      }

      // Picks the AWT remove method from the object's runtime type alone; eventType is not
      // consulted. Key adapters and the anonymous wheel and motion listeners each match only their
      // own branch, so every listener is removed the same way it was added.
      protected void removeNativeEventListener(String eventType, Object nativeObject)
      {
        // MouseAdapter also implements MouseMotionListener, so MouseListener is checked first
        if (nativeObject instanceof MouseListener)
        {
          panelDelegate.getPanel().removeMouseListener((MouseListener) nativeObject);
        }
        else if (nativeObject instanceof MouseMotionListener)
        {
          panelDelegate.getPanel().removeMouseMotionListener((MouseMotionListener) nativeObject);
        }
        else if (nativeObject instanceof KeyListener)
        {
          panelDelegate.getPanel().removeKeyListener((KeyListener) nativeObject);
        }
        else if (nativeObject instanceof MouseWheelListener)
        {
          panelDelegate.getPanel().removeMouseWheelListener((MouseWheelListener) nativeObject);
        }
      }
    };
  }

  /**
   * Fills the given event in place and returns it. clientX and clientY are relative to the source
   * component, while pageX and pageY are screen coordinates.
   */
  private static UIEvent populateUIEvent(UIEvent event, MouseEvent e)
  {
    event.altKey = e.isAltDown();
    event.button = e.getButton();
    event.clientX = e.getX();
    event.clientY = e.getY();
    event.ctrlKey = e.isControlDown();
    event.metaKey = e.isMetaDown();
    event.pageX = e.getXOnScreen(); // TODO should compute majic scroll totals?
    event.pageY = e.getYOnScreen(); // TODO should compute majic scroll totals?
    event.shiftKey = e.isShiftDown();
    event.timeStamp = e.getWhen();

    return event;
  }

  /**
   * Fills the shared mouse fields first, then the wheel deltas.
   */
  private static WheelEvent populateWheelEvent(WheelEvent event, MouseWheelEvent e)
  {
    populateUIEvent(event, e);
    // Each wheel notch is scaled by 100: a rotation of -1 gives deltaY -100 and 3 gives 300. Only
    // the vertical delta is ever non-zero.
    event.deltaY = e.getWheelRotation() * 100; // FIXME should make this a config value so it can be tuned
    event.deltaX = 0;
    event.deltaZ = 0;
    event.deltaMode = 0; // TODO need to test if this is indeed pixels
    return event;
  }

  /**
   * Sets modifiers, time and key fields only; button and coordinates are left untouched.
   */
  private static UIEvent populateKeyEvent(KeyboardEvent event, KeyEvent e)
  {
    event.altKey = e.isAltDown();
    event.ctrlKey = e.isControlDown();
    event.metaKey = e.isMetaDown();
    event.shiftKey = e.isShiftDown();
    event.timeStamp = e.getWhen();
    // getKeyCode is VK_UNDEFINED (0) for keyTyped events and getKeyChar is CHAR_UNDEFINED for
    // pressed or released keys with no character, so keypress events carry their meaning in which
    // and keydown/keyup in keyCode.
    event.keyCode = e.getKeyCode();
    event.which = e.getKeyChar();

    return event;
  }

  /**
   * The same panel all native listeners are attached to.
   */
  public RavePanel getPanel()
  {
    return panelDelegate.getPanel();
  }
}
