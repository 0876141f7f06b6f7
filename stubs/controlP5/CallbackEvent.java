/*
 * Stand-in for the controlP5 library: the control a CallbackListener is called for.
 */
package controlP5;

public class CallbackEvent {
  private final Controller<?> controller;

  CallbackEvent(Controller<?> theController) {
    controller = theController;
  }

  public Controller<?> getController() {
    return controller;
  }
}
