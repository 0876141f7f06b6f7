/*
 * Stand-in for the controlP5 library: a button that fires when released over it. setOn() and
 * setOff() only change how it looks.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PGraphics;

public class Button extends Controller<Button> {
  boolean on = true;

  Button(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
  }

  public Button setOn() {
    on = true;
    return this;
  }

  public Button setOff() {
    on = false;
    return this;
  }

  @Override
  void clicked(float px, float py) {
    fire();
  }

  @Override
  void paint(PGraphics g, float ax, float ay) {
    fillRect(g, isPressed || !on ? colorActive : isOver ? colorForeground : colorBackground, ax, ay, width, height);
    if (captionLabel.visible)
      captionLabel.draw(g, captionLabel.text, colorValue, ax + width / 2, ay + height / 2, PApplet.CENTER, PApplet.CENTER);
  }
}
