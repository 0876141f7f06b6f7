/*
 * Stand-in for the controlP5 library: called when the pointer enters, leaves or clicks a control.
 */
package controlP5;

public interface CallbackListener {
  void controlEvent(CallbackEvent theEvent);
}
