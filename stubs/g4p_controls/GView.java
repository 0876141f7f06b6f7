/*
 * Stand-in for the G4P library (g4p_controls): an off-screen graphics of the given renderer that
 * is drawn into the applet at (x, y) every frame, after its listener's update(). Presses, drags
 * and releases of the mouse over it go to the listener.
 */
package g4p_controls;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.event.MouseEvent;

public class GView {
  final PApplet applet;
  final PGraphics graphics;
  final float x, y;
  boolean opaque, dragging;
  GViewListener listener;

  public GView(PApplet theApplet, float theX, float theY, float theWidth, float theHeight, String theRenderer) {
    applet = theApplet;
    x = theX;
    y = theY;
    graphics = theApplet.createGraphics((int)theWidth, (int)theHeight, theRenderer);
    theApplet.registerMethod("draw", this);
    theApplet.registerMethod("mouseEvent", this);
  }

  public void setOpaque(boolean theFlag) {
    opaque = theFlag;
  }

  public void addListener(GViewListener theListener) {
    listener = theListener;
    listener.view = this;
  }

  public void draw() {
    if (listener != null)
      listener.update();
    applet.image(graphics, x, y);
  }

  public void mouseEvent(MouseEvent theEvent) {
    if (listener == null)
      return;
    boolean over = theEvent.getX() >= x && theEvent.getX() < x + graphics.width
      && theEvent.getY() >= y && theEvent.getY() < y + graphics.height;

    switch (theEvent.getAction()) {
    case MouseEvent.PRESS:
      if (over) {
        dragging = true;
        listener.mousePressed();
      }
      break;
    case MouseEvent.DRAG:
      if (dragging)
        listener.mouseDragged();
      break;
    case MouseEvent.RELEASE:
      if (dragging) {
        dragging = false;
        listener.mouseReleased();
      }
      break;
    default:
      break;
    }
  }
}
