/*
 * Stand-in for the controlP5 library: a horizontal slider over a range; a press or drag sets the
 * value from the pointer's x, and the value is drawn in the bar.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PGraphics;

public class Slider extends Controller<Slider> {
  public static final int FLEXIBLE = 1;

  float min = 0, max = 100;
  int sliderMode;

  Slider(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
  }

  public Slider setRange(float theMin, float theMax) {
    min = theMin;
    max = theMax;
    return this;
  }

  /**
   * The value follows the pointer in any mode: it is where the pointer is.
   */
  public Slider setSliderMode(int theMode) {
    sliderMode = theMode;
    return this;
  }

  @Override
  void press(float px, float py) {
    super.press(px, py);
    drag(px, py);
  }

  @Override
  void drag(float px, float py) {
    float v = PApplet.constrain(min + (px - getAbsolutePosition()[0]) / width * (max - min), min, max);
    if (v != value)
      setValue(v);
  }

  @Override
  void paint(PGraphics g, float ax, float ay) {
    fillRect(g, colorBackground, ax, ay, width, height);
    fillRect(g, isOver || isPressed ? colorActive : colorForeground, ax, ay, width * (value - min) / (max - min), height);
    captionLabel.draw(g, String.valueOf((int)value), colorValue, ax + 4, ay + height / 2, PApplet.LEFT, PApplet.CENTER);
    if (captionLabel.visible)
      captionLabel.draw(g, captionLabel.text, colorValue, ax + width + 4, ay + height / 2, PApplet.LEFT, PApplet.CENTER);
  }
}
