/*
 * Starts the gateway process on TCP port 10001 and uses socat to make two pseudo-terminals:
 * ttyUSB6, joined to a pipe, and ttyUSB7, joined to the gateway. The test checks that the program
 * lists both, keeps ttyUSB7 selected when ttyUSB6 vanishes, and connects at the chosen baud rate.
 * When ttyUSB7's socat ends, the program must disconnect and drop the port from its list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/**
 * The program connected over a serial port: a pseudo-terminal that socat joins to the gateway
 * stand-in, plugged in and out while the program runs.
 */
public class SerialTest {

  @Test
  void connectsOverAComPortAndClosesWhenItVanishes() throws Exception {
    Process gateway = Sketch.gateway(Paths.get("stubs/gateway/network.json"));
    Sketch s = new Sketch(Sketch.folder());
    mesh_viewer app = s.app;
    Process other = Sketch.run("socat", "pty,raw,echo=0,link=/dev/ttyUSB6", "pipe");
    Sketch.await(() -> app.ComPortList.contains("/dev/ttyUSB6"), 10);
    Process port = Sketch.run("socat", "pty,raw,echo=0,link=/dev/ttyUSB7", "tcp:127.0.0.1:10001");
    try {
      // Waits until ttyUSB7 is listed and the list's selected index points at it.
      Sketch.await(() -> app.ComPortList.contains("/dev/ttyUSB7")
        && app.ComPortList.get((int)app.Gui_ScLComPort.getValue()).equals("/dev/ttyUSB7"), 10);
      // unplugging a port listed before the chosen one keeps the choice
      other.destroy();
      Sketch.await(() -> !app.ComPortList.contains("/dev/ttyUSB6"), 10);
      assertEquals("/dev/ttyUSB7", app.ComPortList.get((int)app.Gui_ScLComPort.getValue()));

      int bar = (int)(0.8f * (int)(0.06f * app.gui.iGuiHeight));
      s.choose(app.Gui_ScLConnectChoice, 1, bar, bar);
      assertEquals(1, app.i_CurrConnType);
      bar = (int)(0.5f * (int)(0.1f * app.gui.iGuiHeight));
      // Item 3 of the baud list is 921600, as checked after connecting.
      s.choose(app.Gui_ScLBaudrate, 3, bar, bar);
      s.click(app.Gui_btnConnectUSB, PApplet.LEFT);
      s.awaitTitle("[CONNECTED TO /dev/ttyUSB7]", 10);
      assertEquals(921600, app.Baudrate);
      Sketch.await(() -> app.ripnodes.size() == 5, 5);

      port.destroy();
      s.awaitTitle("[DISCONNECTED]", 10);
      assertFalse(app.bComConnected);
      assertFalse(app.ComPortList.contains("/dev/ttyUSB7"));
    } 
    finally {
      // The processes are destroyed again here so that none outlives a failing test.
      other.destroy();
      port.destroy();
      gateway.destroy();
    }
  }
}
