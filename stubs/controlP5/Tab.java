/*
 * Stand-in for the controlP5 library: a tab of the window. Its position and size are those of its
 * header in the tab bar at the top; the content of a tab is placed from the window's corner, and
 * only the active tab's content is drawn and answers the pointer.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PGraphics;

public class Tab extends Controller<Tab> {
  boolean active, activateEvent;

  Tab(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
    height = 16;
  }

  public Tab activateEvent(boolean theFlag) {
    activateEvent = theFlag;
    return this;
  }

  public boolean isActive() {
    return active;
  }

  void activate() {
    for (Tab t : cp5.tabs)
      t.active = false;
    active = true;
    if (activateEvent)
      fire();
  }

  float paintHeader(PGraphics g, float theX) {
    x = theX;
    width = ControlFont.getWidthFor(captionLabel.text, captionLabel, g) + 16;
    fillRect(g, active ? cp5.colorActive : cp5.colorBackground, x, 0, width, height);
    captionLabel.draw(g, captionLabel.text, colorValue, x + width / 2, height / 2, PApplet.CENTER, PApplet.CENTER);
    return width + 1;
  }
}
