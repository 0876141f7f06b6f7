/*
 * Stand-in for the controlP5 library: a row-wise set of toggles, itemsPerRow to a row, placed
 * relative to the box.
 */
package controlP5;

import processing.core.PImage;

public class CheckBox extends Controller<CheckBox> {
  int itemWidth = 10, itemHeight = 10, itemsPerRow = 1, spacingColumn;

  CheckBox(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
    width = 0;
    height = 0;
  }

  /**
   * The size of each item; the box itself grows with its items.
   */
  @Override
  public CheckBox setSize(int theWidth, int theHeight) {
    itemWidth = theWidth;
    itemHeight = theHeight;
    return this;
  }

  public CheckBox setItemsPerRow(int theValue) {
    itemsPerRow = theValue;
    return this;
  }

  public CheckBox setSpacingColumn(int theSpacing) {
    spacingColumn = theSpacing;
    return this;
  }

  public CheckBox addItem(String theName, float theValue) {
    int i = children.size();
    Toggle t = new Toggle(cp5, theName)
      .setPosition((i % itemsPerRow) * (itemWidth + spacingColumn), (i / itemsPerRow) * itemHeight)
      .setSize(itemWidth, itemHeight)
      .setColorActive(colorActive);
    t.setParent(this);
    width = Math.max(width, (int)t.x + itemWidth);
    height = Math.max(height, (int)t.y + itemHeight);
    return this;
  }

  public CheckBox activateAll() {
    for (Controller<?> c : children)
      c.value = 1;
    fire();
    return this;
  }

  /**
   * State 0 is the image of an item that is off, 2 of one that is on.
   */
  public CheckBox setImage(PImage theImage, int theState) {
    for (Controller<?> c : children)
      ((Toggle)c).images[theState] = theImage;
    return this;
  }

  public Toggle getItem(int theIndex) {
    return (Toggle)children.get(theIndex);
  }
}
