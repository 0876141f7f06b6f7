/*
 * Stand-in for the controlP5 library: an on/off box, 1 when on and 0 when off. A toggle of a
 * CheckBox reports its changes as that check box.
 */
package controlP5;

import processing.core.PGraphics;
import processing.core.PImage;

public class Toggle extends Controller<Toggle> {
  final PImage[] images = new PImage[3];

  Toggle(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
  }

  public Toggle setValue(boolean theFlag) {
    return setValue(theFlag ? 1 : 0);
  }

  @Override
  void fire() {
    if (parent instanceof CheckBox)
      parent.fire();
    else
      super.fire();
  }

  @Override
  void clicked(float px, float py) {
    setValue(value == 0);
  }

  @Override
  void paint(PGraphics g, float ax, float ay) {
    PImage img = images[value == 0 ? 0 : 2];
    if (img != null)
      g.image(img, ax, ay, width, height);
    else
      fillRect(g, value == 0 ? colorBackground : colorActive, ax, ay, width, height);
  }
}
