/*
 * Stand-in for the G4P library (g4p_controls): what draws into a GView and hears its mouse.
 */
package g4p_controls;

import processing.core.PGraphics;

public abstract class GViewListener {
  GView view;

  public PGraphics getGraphics() {
    return view.graphics;
  }

  /**
   * The view is drawn anew every frame, so there is nothing to mark.
   */
  public void invalidate() {
  }

  public int width() {
    return view.graphics.width;
  }

  public int height() {
    return view.graphics.height;
  }

  public int mouseX() {
    return view.applet.mouseX - (int)view.x;
  }

  public int mouseY() {
    return view.applet.mouseY - (int)view.y;
  }

  public void update() {
  }

  public void mousePressed() {
  }

  public void mouseDragged() {
  }

  public void mouseReleased() {
  }
}
