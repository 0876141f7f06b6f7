/*
 * Stand-in for the controlP5 library: a control's caption, drawn in its ControlFont.
 */
package controlP5;

import processing.core.PGraphics;

public class Label {
  static boolean upperCaseDefault = true;

  String text;
  ControlFont font;
  boolean visible = true;

  Label(String theText, ControlFont theFont) {
    text = theText;
    font = theFont;
  }

  public static void setUpperCaseDefault(boolean theFlag) {
    upperCaseDefault = theFlag;
  }

  public Label setText(String theText) {
    text = theText;
    return this;
  }

  public Label setVisible(boolean theFlag) {
    visible = theFlag;
    return this;
  }

  void draw(PGraphics g, String theText, int theColor, float x, float y, int alignX, int alignY) {
    if (font != null)
      g.textFont(font.pfont);
    g.fill(theColor);
    g.textAlign(alignX, alignY);
    // The flag is read at each draw, so it also reaches existing labels; controlP5 applies the
    // default only to labels made later.
    g.text(upperCaseDefault ? theText.toUpperCase() : theText, x, y);
  }
}
