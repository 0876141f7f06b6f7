/*
 * Stand-in for the G4P library (g4p_controls), which no reachable registry serves: its global
 * settings, kept as they are set.
 */
package g4p_controls;

public class G4P {
  static boolean messages = true;
  static int colorScheme;
  static boolean mouseOverEnabled = true;

  public static void messagesEnabled(boolean theFlag) {
    messages = theFlag;
  }

  public static void setGlobalColorScheme(int theScheme) {
    colorScheme = theScheme;
  }

  public static void setMouseOverEnabled(boolean theFlag) {
    mouseOverEnabled = theFlag;
  }
}
