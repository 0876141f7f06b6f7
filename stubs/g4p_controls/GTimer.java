/*
 * Stand-in for the G4P library (g4p_controls): calls target.name(GTimer) every interval
 * milliseconds between start() and stop().
 */
package g4p_controls;

import java.lang.reflect.Method;

import javax.swing.Timer;

import processing.core.PApplet;

public class GTimer {
  private final Timer timer;

  public GTimer(PApplet theApplet, Object theTarget, String theMethodName, int theInterval) {
    Method method = null;
    try {
      method = theTarget.getClass().getMethod(theMethodName, GTimer.class);
    } 
    catch (NoSuchMethodException e) {
      System.err.println("GTimer: no method " + theMethodName + "(GTimer) in " + theTarget.getClass().getName());
    }
    final Method callback = method;
    timer = new Timer(theInterval, e -> {
      try {
        if (callback != null)
          callback.invoke(theTarget, this);
      } 
      catch (Exception ex) {
        ex.printStackTrace();
      }
    });
  }

  public void start() {
    timer.start();
  }

  public void stop() {
    timer.stop();
  }
}
