/*
 * Stand-in for the controlP5 library: the base of every control, group and tab. Positions are
 * relative to the group (or tab) holding the control; chained setters return the control's type.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PGraphics;

/**
 * The control keeps a single caption label and no separate value label, unlike controlP5, whose
 * controls also carry a value label, so setFont here changes only the caption's font and any value
 * a subclass draws uses the caption's font too.
 */
public abstract class Controller<T extends Controller<T>> {
  final ControlP5 cp5;
  final String name;
  final Label captionLabel;
  final List<Controller<?>> children = new ArrayList<Controller<?>>();
  Controller<?> parent;
  float x, y, value;
  int width = 100, height = 20, id = -1;
  int colorForeground, colorBackground, colorActive, colorValue = 0xffffffff, backgroundColor;
  boolean visible = true, locked, isOver, isPressed;
  CallbackListener onEnter, onLeave, onClick;

  Controller(ControlP5 theControlP5, String theName) {
    cp5 = theControlP5;
    name = theName;
    captionLabel = new Label(theName, cp5.font);
    colorForeground = cp5.colorForeground;
    colorBackground = cp5.colorBackground;
    colorActive = cp5.colorActive;
  }

  @SuppressWarnings("unchecked")
  T me() {
    return (T) this;
  }

  public T setPosition(float theX, float theY) {
    x = theX;
    y = theY;
    return me();
  }

  public float[] getPosition() {
    return new float[] { x, y };
  }

  public float[] getAbsolutePosition() {
    float[] pos = { x, y };
    for (Controller<?> p = parent; p != null && !(p instanceof Tab); p = p.parent) {
      pos[0] += p.x;
      pos[1] += p.y;
    }
    return pos;
  }

  public T setSize(int theWidth, int theHeight) {
    width = theWidth;
    height = theHeight;
    return me();
  }

  public T setWidth(int theWidth) {
    width = theWidth;
    return me();
  }

  public T setHeight(int theHeight) {
    height = theHeight;
    return me();
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public T setId(int theId) {
    id = theId;
    return me();
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public T setLabel(String theLabel) {
    captionLabel.setText(theLabel);
    return me();
  }

  public Label getCaptionLabel() {
    return captionLabel;
  }

  public T setFont(ControlFont theFont) {
    captionLabel.font = theFont;
    return me();
  }

  public T setColorForeground(int theColor) {
    colorForeground = theColor;
    return me();
  }

  public T setColorActive(int theColor) {
    colorActive = theColor;
    return me();
  }

  public T setColorValue(int theColor) {
    colorValue = theColor;
    return me();
  }

  public T setBackgroundColor(int theColor) {
    backgroundColor = theColor;
    return me();
  }

  public T setGroup(Group theGroup) {
    setParent(theGroup);
    return me();
  }

  public T setVisible(boolean theFlag) {
    visible = theFlag;
    return me();
  }

  /**
   * Drawn last within its group, and the group last within its tab, so an open list lies over the
   * controls below it.
   */
  public T bringToFront() {
    for (Controller<?> c = this; c.parent != null && !(c instanceof Tab); c = c.parent) {
      c.parent.children.remove(c);
      c.parent.children.add(c);
    }
    return me();
  }

  public T setValue(float theValue) {
    value = theValue;
    fire();
    return me();
  }

  public float getValue() {
    return value;
  }

  public T onEnter(CallbackListener theListener) {
    onEnter = theListener;
    return me();
  }

  public T onLeave(CallbackListener theListener) {
    onLeave = theListener;
    return me();
  }

  public T onClick(CallbackListener theListener) {
    onClick = theListener;
    return me();
  }

  public T lock() {
    locked = true;
    return me();
  }

  public T unlock() {
    locked = false;
    return me();
  }

  void setParent(Controller<?> theParent) {
    if (parent != null)
      parent.children.remove(this);
    parent = theParent;
    parent.children.add(this);
  }

  void fire() {
    cp5.broadcast(this);
  }

  void draw(PGraphics g) {
    if (!visible)
      return;
    float[] pos = getAbsolutePosition();
    paint(g, pos[0], pos[1]);
    for (Controller<?> c : children)
      c.draw(g);
  }

  void paint(PGraphics g, float ax, float ay) {
  }

  boolean inside(float px, float py) {
    float[] pos = getAbsolutePosition();
    return px >= pos[0] && px < pos[0] + width && py >= pos[1] && py < pos[1] + height;
  }

  void enter() {
    isOver = true;
    call(onEnter);
  }

  void leave() {
    isOver = false;
    call(onLeave);
  }

  void press(float px, float py) {
    isPressed = true;
  }

  void drag(float px, float py) {
  }

  void release(float px, float py) {
    isPressed = false;
    if (inside(px, py))
      clicked(px, py);
  }

  void clicked(float px, float py) {
    call(onClick);
  }

  void call(CallbackListener theListener) {
    if (theListener != null)
      theListener.controlEvent(new CallbackEvent(this));
  }

  void fillRect(PGraphics g, int theColor, float ax, float ay, float w, float h) {
    g.noStroke();
    g.fill(theColor);
    g.rect(ax, ay, w, h);
  }
}
