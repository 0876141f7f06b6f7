/*
 * Stand-in for the controlP5 library: a colour set of foreground, background, active, caption
 * and value colours.
 */
package controlP5;

public class CColor {
  final int foreground, background, active, captionLabel, valueLabel;

  public CColor(int theForeground, int theBackground, int theActive, int theCaptionLabel, int theValueLabel) {
    foreground = theForeground;
    background = theBackground;
    active = theActive;
    captionLabel = theCaptionLabel;
    valueLabel = theValueLabel;
  }
}
