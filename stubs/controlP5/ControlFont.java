/*
 * Stand-in for the controlP5 library: the font of a control's labels.
 */
package controlP5;

import processing.core.PFont;
import processing.core.PGraphics;

public class ControlFont {
  final PFont pfont;

  public ControlFont(PFont theFont) {
    pfont = theFont;
  }

  public static int getWidthFor(String theText, Label theLabel, PGraphics g) {
    g.pushStyle();
    if (theLabel.font != null)
      g.textFont(theLabel.font.pfont);
    int w = (int)g.textWidth(theText);
    g.popStyle();
    return w;
  }
}
