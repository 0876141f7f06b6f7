/*
 * Stand-in for the controlP5 library, which no reachable registry serves. Written from the calls
 * in mesh_viewer.java: it builds, draws and runs the menu window's tabs, groups and controls.
 */
package controlP5;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.event.KeyEvent;

public class ControlP5 {
  public static final int SERIALIZED = 1;

  final PApplet papplet;
  final List<Tab> tabs = new ArrayList<Tab>();
  ControlFont font;
  int colorForeground = 0xff00698c, colorBackground = 0xff003652, colorActive = 0xff08a2cf;
  Textfield focus;

  private Method eventMethod;
  private final Pointer pointer = new Pointer();
  private final ControlWindow window = new ControlWindow();
  private final Properties properties = new Properties();

  /**
   * Every user action and every setValue ends up in the applet's controlEvent(ControlEvent). Key
   * events are taken from the applet directly, for the text fields.
   */
  public ControlP5(PApplet theApplet) {
    papplet = theApplet;
    tabs.add(new Tab(this, "default"));
    tabs.get(0).active = true;
    try {
      eventMethod = theApplet.getClass().getMethod("controlEvent", ControlEvent.class);
    } 
    catch (NoSuchMethodException e) {
      eventMethod = null;
    }
    theApplet.registerMethod("keyEvent", this);
    theApplet.registerMethod("draw", this);
  }

  public void setAutoDraw(boolean theFlag) {
    if (theFlag)
      papplet.registerMethod("draw", this);
    else
      papplet.unregisterMethod("draw", this);
  }

  public Pointer getPointer() {
    return pointer;
  }

  public ControlWindow getWindow() {
    return window;
  }

  public Properties getProperties() {
    return properties;
  }

  public void setFont(ControlFont theFont) {
    font = theFont;
    for (Tab t : tabs)
      t.setFont(theFont);
  }

  public void setColorForeground(int theColor) {
    colorForeground = theColor;
  }

  public void setColorBackground(int theColor) {
    colorBackground = theColor;
  }

  public void setColorActive(int theColor) {
    colorActive = theColor;
  }

  public Tab getTab(String theName) {
    for (Tab t : tabs)
      if (t.name.equals(theName))
        return t;
    return null;
  }

  public Tab addTab(String theName) {
    Tab t = new Tab(this, theName);
    tabs.add(t);
    return t;
  }

  public Group addGroup(String theName) {
    return add(new Group(this, theName));
  }

  public Textlabel addTextlabel(String theName) {
    return add(new Textlabel(this, theName));
  }

  public ScrollableList addScrollableList(String theName) {
    return add(new ScrollableList(this, theName));
  }

  public Textfield addTextfield(String theName) {
    return add(new Textfield(this, theName));
  }

  public Button addButton(String theName) {
    return add(new Button(this, theName));
  }

  public CheckBox addCheckBox(String theName) {
    return add(new CheckBox(this, theName));
  }

  public Slider addSlider(String theName) {
    return add(new Slider(this, theName));
  }

  public Icon addIcon(String theName, int theSize) {
    return add(new Icon(this, theName)).setSize(theSize, theSize);
  }

  private <C extends Controller<C>> C add(C theController) {
    theController.setParent(tabs.get(0));
    return theController;
  }

  /**
   * The tab bar first, then the active tab's groups and controls in their order, so that what was
   * brought to the front is drawn last.
   */
  public void draw() {
    papplet.pushStyle();
    float x = 0;
    for (Tab t : tabs) {
      if (t.visible)
        x += t.paintHeader(papplet.g, x);
    }
    activeTab().draw(papplet.g);
    papplet.popStyle();
  }

  public void keyEvent(KeyEvent theEvent) {
    if (focus != null && theEvent.getAction() == KeyEvent.PRESS)
      focus.key(theEvent);
  }

  Tab activeTab() {
    for (Tab t : tabs)
      if (t.active)
        return t;
    return tabs.get(0);
  }

  void broadcast(Controller<?> theSource) {
    if (eventMethod != null) {
      try {
        eventMethod.invoke(papplet, new ControlEvent(theSource));
      } 
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The mouse as the sketch forwards it: pressed() and released() take effect at the position
   * that the following set() gives.
   */
  public class Pointer {
    int x, y;
    boolean enabled, pendingPress, pendingRelease;
    Controller<?> over, pressed;

    public void enable() {
      enabled = true;
    }

    public void pressed() {
      pendingPress = true;
    }

    public void released() {
      pendingRelease = true;
    }

    public void set(int theX, int theY) {
      if (!enabled)
        return;
      x = theX;
      y = theY;

      List<Controller<?>> list = window.getMouseOverList();
      Controller<?> top = list.isEmpty() ? null : list.get(0);
      if (top != over) {
        if (over != null && !over.locked)
          over.leave();
        over = top;
        if (over != null && !over.locked)
          over.enter();
      }

      if (pendingPress) {
        pendingPress = false;
        pressed = null;
        focus = null;
        for (Tab t : tabs) {
          if (t.visible && t.inside(x, y))
            t.activate();
        }
        if (over != null && !over.locked) {
          pressed = over;
          pressed.press(x, y);
        }
      } else if (pressed != null) {
        pressed.drag(x, y);
      }

      if (pendingRelease) {
        pendingRelease = false;
        if (pressed != null)
          pressed.release(x, y);
        pressed = null;
      }
    }
  }

  public class ControlWindow {
    /**
     * The visible controls of the active tab under the pointer, topmost first. Groups and tabs
     * only hold controls and are not listed.
     */
    public List<Controller<?>> getMouseOverList() {
      List<Controller<?>> list = new ArrayList<Controller<?>>();
      collect(activeTab(), list);
      return list;
    }

    private void collect(Controller<?> c, List<Controller<?>> list) {
      if (!c.visible)
        return;
      if (!(c instanceof Tab || c instanceof Group || c instanceof CheckBox) && c.inside(pointer.x, pointer.y))
        list.add(0, c);
      for (Controller<?> child : c.children)
        collect(child, list);
    }
  }

  public class Properties {
    int format;

    /**
     * Only kept here; controlP5 uses the format when it saves properties.
     */
    public void setFormat(int theFormat) {
      format = theFormat;
    }
  }
}
