/*
 * Stand-in for the controlP5 library: a drop-down list. Its value is the selected index, which
 * the closed bar shows; open, the items hang below the bar as far as its size allows.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PGraphics;

public class ScrollableList extends Controller<ScrollableList> {
  final List<String> items = new ArrayList<String>();
  int barHeight = 10, itemHeight = 10;
  boolean open = true;

  ScrollableList(ControlP5 theControlP5, String theName) {
    super(theControlP5, theName);
  }

  public ScrollableList addItems(List<?> theItems) {
    for (Object o : theItems)
      items.add(String.valueOf(o));
    return this;
  }

  public ScrollableList clear() {
    items.clear();
    return this;
  }

  /**
   * Drawn as a drop-down list whatever the type.
   */
  public ScrollableList setType(int theType) {
    return this;
  }

  public ScrollableList setBarHeight(int theHeight) {
    barHeight = theHeight;
    return this;
  }

  public ScrollableList setItemHeight(int theHeight) {
    itemHeight = theHeight;
    return this;
  }

  public ScrollableList setOpen(boolean theFlag) {
    open = theFlag;
    return this;
  }

  public void open() {
    open = true;
  }

  public void close() {
    open = false;
  }

  int shownItems() {
    // Only the items that fit in the height are shown, with no scrolling; controlP5 scrolls the
    // rest into view.
    return open ? Math.min(items.size(), (height - barHeight) / itemHeight) : 0;
  }

  @Override
  boolean inside(float px, float py) {
    float[] pos = getAbsolutePosition();
    return px >= pos[0] && px < pos[0] + width && py >= pos[1] && py < pos[1] + barHeight + shownItems() * itemHeight;
  }

  @Override
  void clicked(float px, float py) {
    float dy = py - getAbsolutePosition()[1] - barHeight;
    // A click on the bar only opens the list, and a chosen item leaves it open; controlP5 toggles
    // the list from its bar.
    if (dy < 0)
      open();
    else if ((int)(dy / itemHeight) < shownItems())
      setValue((int)(dy / itemHeight));
  }

  @Override
  void paint(PGraphics g, float ax, float ay) {
    int selected = (int)value;
    fillRect(g, isOver ? colorForeground : colorBackground, ax, ay, width, barHeight);
    String bar = selected >= 0 && selected < items.size() ? items.get(selected) : captionLabel.text;
    captionLabel.draw(g, bar, colorValue, ax + 4, ay + barHeight / 2, PApplet.LEFT, PApplet.CENTER);
    if (shownItems() > 0)
      fillRect(g, backgroundColor, ax, ay + barHeight, width, shownItems() * itemHeight);
    float hover = (cp5.getPointer().y - ay - barHeight) / itemHeight;
    for (int i = 0; i < shownItems(); i++) {
      float iy = ay + barHeight + i * itemHeight;
      fillRect(g, i == selected ? colorActive : (int)hover == i && hover >= 0 ? colorForeground : colorBackground, ax, iy + 1, width, itemHeight - 1);
      captionLabel.draw(g, items.get(i), colorValue, ax + 4, iy + itemHeight / 2, PApplet.LEFT, PApplet.CENTER);
    }
  }
}
