/*
 * Stand-in for the controlP5 library: an image placed like a control.
 */
package controlP5;

import processing.core.PGraphics;
import processing.core.PImage;

public class Icon extends Controller<Icon> {
  PImage image;

  Icon(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
  }

  public Icon setImage(PImage theImage) {
    image = theImage;
    return setSize(theImage.width, theImage.height);
  }

  @Override
  void paint(PGraphics g, float ax, float ay) {
    if (image != null)
      g.image(image, ax, ay);
  }
}
