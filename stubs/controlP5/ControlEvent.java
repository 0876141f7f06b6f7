/*
 * Stand-in for the controlP5 library: what the applet's controlEvent(ControlEvent) is given. A
 * check box reports as a group, a tab as a tab, everything else as a controller.
 */
package controlP5;

public class ControlEvent {
  private final Controller<?> source;

  ControlEvent(Controller<?> theSource) {
    source = theSource;
  }

  public boolean isTab() {
    return source instanceof Tab;
  }

  public boolean isGroup() {
    return source instanceof Group || source instanceof CheckBox;
  }

  public boolean isController() {
    return !isTab() && !isGroup();
  }

  public Tab getTab() {
    return (Tab)source;
  }

  public Controller<?> getGroup() {
    return source;
  }

  public Controller<?> getController() {
    return source;
  }
}
