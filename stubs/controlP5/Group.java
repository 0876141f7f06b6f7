/*
 * Stand-in for the controlP5 library: a group of controls, placed on a tab, that paints its
 * background colour over its background height.
 */
package controlP5;

import processing.core.PGraphics;

public class Group extends Controller<Group> {
  int backgroundHeight;

  Group(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
    backgroundColor = 0x00000000;
  }

  /**
   * Groups are drawn without a title bar.
   */
  public Group hideBar() {
    // controlP5 draws a bar on every group unless this is called.
    return this;
  }

  public Group setBackgroundHeight(int theHeight) {
    backgroundHeight = theHeight;
    return this;
  }

  public Group moveTo(String theTabName) {
    setParent(cp5.getTab(theTabName));
    return this;
  }

  @Override
  void paint(PGraphics g, float ax, float ay) {
    fillRect(g, backgroundColor, ax, ay, width, backgroundHeight);
  }
}
