/*
 * Stand-in for the controlP5 library: a text drawn in its value colour; its area follows the text.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PGraphics;

public class Textlabel extends Controller<Textlabel> {

  Textlabel(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
  }

  public Textlabel setText(String theText) {
    captionLabel.setText(theText);
    return this;
  }

  @Override
  void paint(PGraphics g, float ax, float ay) {
    captionLabel.draw(g, captionLabel.text, colorValue, ax, ay, PApplet.LEFT, PApplet.TOP);
    width = (int)g.textWidth(captionLabel.text);
    height = (int)(captionLabel.text.split("\n").length * g.textLeading);
  }
}
