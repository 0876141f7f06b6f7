/*
 * Stand-in for the controlP5 library: a tab of the window. Its header sits in the tab bar at the
 * top; only the active tab's content is drawn and answers the pointer.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PGraphics;

public class Tab extends Controller<Tab> {
  boolean active, activateEvent;
  float headerX;
  int headerWidth;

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

  boolean onHeader(float px, float py) {
    return visible && px >= headerX && px < headerX + headerWidth && py >= 0 && py < height;
  }

  /**
   * The content of a tab is placed from the window's corner, so the header keeps its own place.
   */
  @Override
  public float[] getAbsolutePosition() {
    return new float[] { 0, 0 };
  }

  float paintHeader(PGraphics g, float theX) {
    headerX = theX;
    headerWidth = ControlFont.getWidthFor(captionLabel.text, captionLabel, g) + 16;
    fillRect(g, active ? cp5.colorActive : cp5.colorBackground, headerX, 0, headerWidth, height);
    captionLabel.draw(g, captionLabel.text, colorValue, headerX + headerWidth / 2, height / 2, PApplet.CENTER, PApplet.CENTER);
    return headerWidth + 1;
  }
}
