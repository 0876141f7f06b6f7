/*
 * Stand-in for the controlP5 library: a one-line text field. A press on it takes the keyboard;
 * Backspace deletes, Enter fires (and clears the text when auto-clear is on).
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.event.KeyEvent;

public class Textfield extends Controller<Textfield> {
  String text = "";
  boolean autoClear = true;

  Textfield(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
  }

  public Textfield setAutoClear(boolean theFlag) {
    autoClear = theFlag;
    return this;
  }

  public Textfield setText(String theText) {
    text = theText;
    return this;
  }

  public String getText() {
    return text;
  }

  @Override
  void press(float px, float py) {
    super.press(px, py);
    cp5.focus = this;
  }

  /**
   * Keys only edit the end of the text here; the controlP5 text field keeps a cursor that the
   * arrow keys move.
   */
  void key(KeyEvent theEvent) {
    char k = theEvent.getKey();
    if (k == PApplet.BACKSPACE) {
      if (text.length() > 0)
        text = text.substring(0, text.length() - 1);
    } else if (k == PApplet.ENTER || k == PApplet.RETURN) {
      fire();
      if (autoClear)
        text = "";
    } else if (k != PApplet.CODED && k >= ' ' && k != PApplet.DELETE) {
      text += k;
    }
  }

  @Override
  void paint(PGraphics g, float ax, float ay) {
    fillRect(g, colorBackground, ax, ay, width, height);
    captionLabel.draw(g, text, colorValue, ax + 4, ay + height / 2, PApplet.LEFT, PApplet.CENTER);
    if (cp5.focus == this && cp5.papplet.frameCount / 15 % 2 == 0) {
      float cx = ax + 5 + g.textWidth(text);
      g.stroke(colorValue);
      g.line(cx, ay + 4, cx, ay + height - 4);
    }
    if (captionLabel.visible)
      captionLabel.draw(g, captionLabel.text, colorValue, ax, ay + height + 2, PApplet.LEFT, PApplet.TOP);
  }
}
