/*
 * Tests the network view against the gateway process. All tests share one program, one gateway and
 * one folder, and @Order makes each start from the state the previous one left: Old is removed in
 * test 6, and Office stays where test 5 dragged it. start writes config.json with node size 50,
 * and lastnodes.json with the five nodes of network.json on a cross around (X, Y) plus Old at
 * (300, 150). Colours are read from the last finished frame, sampled at the midpoints of the
 * arrows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.event.MouseEvent;

/**
 * The program connected over TCP/IP to the gateway stand-in, which reports the example network.
 * The saved layout puts the nodes on a cross around the server and adds a node the gateway no
 * longer knows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class NetworkTest {
  /**
   * Centre of the cross. The other nodes sit 200 px from it, so each arrow to the server crosses a
   * point 100 px from the centre.
   */
  static final int X = 685, Y = 385;
  /**
   * Must match the MARK order of network.json, which start checks entry by entry.
   */
  static final String[] Names = { "Gateway", "Hall", "Office", "Store", "Lab" };
  static final int[][] Places = { { X, Y }, { X - 200, Y }, { X + 200, Y }, { X, Y - 200 }, { X, Y + 200 } };

  static Path dir;
  static Process gateway;
  static Sketch s;
  static mesh_viewer app;

  @BeforeAll
  static void start() throws Exception {
    dir = Sketch.folder();
    // node(name) relies on this size: test 4 measures the slider's offset from 50, and the
    // expected diameters 80 and 70 hold at 50.
    Files.writeString(dir.resolve("data/config.json"), "[{\"IP\": \"127.0.0.1\", \"NSIZ\": 50}]");
    JSONArray nodes = new JSONArray(new java.io.FileReader("stubs/gateway/network.json"));
    JSONArray saved = new JSONArray();
    // Serial 10009 is what test 6 looks for in the rewritten layout file.
    saved.append(new JSONObject().setString("OMAC", "0009").setString("OSN", "10009").setString("MARK", "Old")
      .setJSONObject("OBJE", new JSONObject().setFloat("POSX", 300).setFloat("POSY", 150)));
    for (int i = 0; i < Names.length; i++) {
      assertEquals(Names[i], nodes.getJSONObject(i).getString("MARK"));
      // Each gateway entry is reused with an OBJE position added, so the saved layout names the
      // same nodes the gateway reports.
      saved.append(nodes.getJSONObject(i).setJSONObject("OBJE", new JSONObject().setFloat("POSX", Places[i][0]).setFloat("POSY", Places[i][1])));
    }
    saved.save(dir.resolve("data/lastnodes.json").toFile(), "");
    // The gateway is given the copy in the folder, which test 7 rewrites while the program runs.
    gateway = Sketch.gateway(Files.copy(Paths.get("stubs/gateway/network.json"), dir.resolve("network.json")));
    s = new Sketch(dir);
    app = s.app;
  }

  @AfterAll
  static void stop() {
    gateway.destroy();
  }

  /**
   * Linear search by own_name. It returns null when no node has that name, which test 6 waits for.
   */
  static mesh_viewer.RipNode node(String name) {
    for (mesh_viewer.RipNode n : app.ripnodes)
      if (name.equals(n.own_name))
        return n;
    return null;
  }

  @Test
  @Order(1)
  void connectsOverTcpIpAndLocksTheType() {
    s.click(app.Gui_btnConnect, PApplet.LEFT);
    s.awaitTitle("[CONNECTED TO 127.0.0.1]", 5);
    assertTrue(app.bConnected);
    // Bar height as the GUI lays it out, truncated twice. With iGuiHeight 700: (int)(0.06 × 700) =
    // 42, then (int)(0.8 × 42) = 33.
    int bar = (int)(0.8f * (int)(0.06f * app.gui.iGuiHeight));
    s.choose(app.Gui_ScLConnectChoice, 1, bar, bar);
    // Choosing item 1 while connected leaves the type at 0: the type is locked during a
    // connection.
    assertEquals(0, app.i_CurrConnType);
  }

  @Test
  @Order(2)
  void drawsTheNetworkFromTheSavedLayout() {
    // Six nodes are the five reported plus Old. Lab being alive shows that gateway data has
    // arrived.
    Sketch.await(() -> app.ripnodes.size() == 6 && !node("Lab").isDead, 5);
    for (int i = 0; i < Names.length; i++) {
      assertEquals(Places[i][0], node(Names[i]).pos.x);
      assertEquals(Places[i][1], node(Names[i]).pos.y);
    }
    assertTrue(node("Gateway").isServer);
    assertEquals(80, node("Gateway").diameter);
    assertEquals(70, node("Hall").diameter);
    assertEquals(2, node("Store").devType);
    assertTrue(node("Old").isDead);

    // Midpoints of Hall, Office and Store to the server, of Lab to Hall, and Old's own position.
    Sketch.await(() -> s.shows(X - 100, Y, mesh_viewer.Col.DarkGreen) && s.shows(X + 100, Y, mesh_viewer.Col.Orange)
      && s.shows(X, Y - 100, mesh_viewer.Col.Red) && s.shows(X - 100, Y + 100, mesh_viewer.Col.DarkGreen)
      && s.shows(300, 150, mesh_viewer.Col.Grey), 5);
    // Lab reaches the server through Hall: no red arrow straight to the server
    assertFalse(s.shows(X, Y + 100, mesh_viewer.Col.Red));
  }

  @Test
  @Order(3)
  void hidesTheArrowsOfAnUntickedQuality() {
    // A fixed pause is used here because the arrow's absence is checked, and await cannot wait for
    // that.
    s.click(app.Gui_tglRed, PApplet.LEFT);
    Sketch.pause(500);
    assertFalse(app.config.get_Gui_ChkRedLinkQual());
    assertFalse(s.shows(X, Y - 100, mesh_viewer.Col.Red));
    assertTrue(s.shows(X + 100, Y, mesh_viewer.Col.Orange));
    // Ticks red again so that later tests still see red arrows.
    s.click(app.Gui_tglRed, PApplet.LEFT);
    Sketch.await(() -> s.shows(X, Y - 100, mesh_viewer.Col.Red), 2);
  }

  @Test
  @Order(4)
  void resizesAllNodesWithTheSlider() {
    // One pixel left of the right edge puts the slider near its top. All three kinds of node
    // (server, live and dead) must then grow by the same offset.
    float[] p = Sketch.at(app.Gui_slNodeSize, 1, 0.5f);
    Sketch.click(app.gui, p[0] - 1, p[1], PApplet.LEFT);
    int offset = (int)app.Gui_slNodeSize.getValue() - 50;
    assertTrue(offset > 45);
    assertEquals(80 + offset, node("Gateway").diameter);
    assertEquals(70 + offset, node("Lab").diameter);
    assertEquals(70 + offset, node("Old").diameter);
    // Sets the slider back to 50, so Lab returns to 70 and later tests keep the default sizes.
    p = Sketch.at(app.Gui_slNodeSize, 49.5f / 99, 0.5f);
    Sketch.click(app.gui, p[0], p[1], PApplet.LEFT);
    assertEquals(50, (int)app.Gui_slNodeSize.getValue());
    assertEquals(70, node("Lab").diameter);
  }

  @Test
  @Order(5)
  void dragsANodeWithTheMouse() {
    mesh_viewer.RipNode office = node("Office");
    // The pointer hovers first and the draw loop gets 300 ms to mark Office as under it before the
    // press.
    Sketch.mouse(app, MouseEvent.MOVE, X + 200, Y, 0);
    Sketch.pause(300);
    Sketch.mouse(app, MouseEvent.PRESS, X + 200, Y, PApplet.LEFT);
    // Ten drag steps end at (X + 250, Y + 100), the point where the release happens.
    for (int i = 1; i <= 10; i++)
      Sketch.mouse(app, MouseEvent.DRAG, X + 200 + 5 * i, Y + 10 * i, PApplet.LEFT);
    Sketch.pause(300);
    // While dragged, Office has a black stroke of weight 4; after release the weight goes back to
    // 2.
    assertEquals(0xff000000, office.strokeCol);
    assertEquals(4, office.strokeWeight);
    Sketch.mouse(app, MouseEvent.RELEASE, X + 250, Y + 100, PApplet.LEFT);
    Sketch.pause(300);
    assertEquals(X + 250, office.pos.x);
    assertEquals(Y + 100, office.pos.y);
    assertEquals(2, office.strokeWeight);
    assertEquals(X, node("Gateway").pos.x);
  }

  @Test
  @Order(6)
  void removesTheInactiveNodes() throws Exception {
    assertTrue(node("Old").isDead);
    s.click(app.Gui_btnRemoveInactiveNodes, PApplet.LEFT);
    Sketch.await(() -> node("Old") == null, 2);
    assertEquals(5, app.ripnodes.size());
    // The layout file is rewritten without Old's serial.
    assertFalse(Files.readString(dir.resolve("data/lastnodes.json")).contains("10009"));
    Sketch.await(() -> !s.shows(300, 150, mesh_viewer.Col.Grey), 2);
    Sketch.await(() -> s.shows(X - 100, Y, mesh_viewer.Col.DarkGreen) && s.shows(X, Y - 100, mesh_viewer.Col.Red), 2);
  }

  @Test
  @Order(7)
  void drawsTheDirectLinkWhenTheNextHopIsUnknown() throws Exception {
    // Lab's route to the server names a next hop past the end of Lab's two entries
    Path network = dir.resolve("network.json");
    // String.replace changes every occurrence of that exact text in the copy that the gateway
    // reads.
    Files.writeString(network, Files.readString(network).replace("\"NHOP\": 0", "\"NHOP\": 2"));
    Sketch.await(() -> s.shows(X, Y + 100, mesh_viewer.Col.Red), 3);
    assertTrue(s.shows(X - 100, Y + 100, mesh_viewer.Col.DarkGreen));
  }

  @Test
  @Order(8)
  void disconnectsAndSavesTheLayout() throws Exception {
    s.click(app.Gui_btnConnect, PApplet.LEFT);
    s.awaitTitle("[DISCONNECTED]", 3);
    assertFalse(app.bConnected);
    // The queue must be empty right after disconnecting and still be empty a second later, while
    // the gateway keeps sending.
    assertTrue(app.LL_MsgQueue.isEmpty());
    Sketch.pause(1000);
    assertTrue(app.LL_MsgQueue.isEmpty());

    JSONArray saved = new JSONArray(new java.io.FileReader(dir.resolve("data/lastnodes.json").toFile()));
    // Five entries, because Old was removed. Each saved position must equal the node's current
    // one, including Office's dragged place.
    assertEquals(5, saved.size());
    for (int i = 0; i < saved.size(); i++) {
      JSONObject local = saved.getJSONObject(i).getJSONObject("OBJE");
      mesh_viewer.RipNode n = node(saved.getJSONObject(i).getString("MARK"));
      assertEquals(n.pos.x, local.getFloat("POSX"));
      assertEquals(n.pos.y, local.getFloat("POSY"));
    }

    // the connection type can be changed again
    int bar = (int)(0.8f * (int)(0.06f * app.gui.iGuiHeight));
    s.choose(app.Gui_ScLConnectChoice, 1, bar, bar);
    assertEquals(1, app.i_CurrConnType);
    // Type 0 is set back so that test 9 connects over TCP/IP again.
    s.choose(app.Gui_ScLConnectChoice, 0, bar, bar);
    assertEquals(0, app.i_CurrConnType);
  }

  @Test
  @Order(9)
  void reportsALostGateway() throws Exception {
    s.click(app.Gui_btnConnect, PApplet.LEFT);
    s.awaitTitle("[CONNECTED TO 127.0.0.1]", 5);
    // Killing the gateway ends the connection, so a warning must appear within 5 s.
    gateway.destroy();
    assertEquals("CONNECTION TO IP 127.0.0.1 LOST", Sketch.warning(5));
    s.awaitTitle("[DISCONNECTED]", 2);
    assertFalse(app.bConnected);
  }
}
