/*
 * Processing sketch that shows a mesh network's routing tables as draggable node circles joined by
 * coloured link arrows, drawn over a grid or a floor-plan image. A connection state machine,
 * stepped once per main frame, opens a TCP or serial link, sends a framed JSON request and waits
 * for a first routing message. It then reads frames up to the end byte, acknowledges the valid
 * ones and queues them. The canvas listener takes at most one queued frame per refresh, merges its
 * node list into ripnodes by serial number, greys out nodes that stay silent too long and draws
 * everything. A second PApplet window holds the ControlP5 menu, whose events start or stop the
 * connection and change the settings, which persist in config.json; the node layout persists in
 * lastnodes.json.
 */
import controlP5.Button;
import controlP5.CColor;
import controlP5.CallbackEvent;
import controlP5.CallbackListener;
import controlP5.CheckBox;
import controlP5.ControlEvent;
import controlP5.ControlFont;
import controlP5.ControlP5;
import controlP5.Controller;
import controlP5.Group;
import controlP5.Label;
import controlP5.ScrollableList;
import controlP5.Slider;
import controlP5.Tab;
import controlP5.Textfield;
import controlP5.Textlabel;
import controlP5.Toggle;

import drop.DropEvent;
import drop.DropListener;
import drop.SDrop;

import g4p_controls.G4P;
import g4p_controls.GTimer;
import g4p_controls.GView;
import g4p_controls.GViewListener;

import gifAnimation.Gif;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.event.MouseEvent;
import processing.net.Client;
import processing.serial.Serial;

public class mesh_viewer extends PApplet {


/**
 * Without a floor map the window is the display size divided by this factor; e.g. a 1920x1080
 * display gives a canvas of about 1371x771 pixels.
 */
final float WindowScalingFactor = 1.4f;
/**
 * Initial target address that createClient() assigns to ip; the TCP Connect button replaces ip
 * with the text field contents before connecting.
 */
final String TestIP = "192.168.11.1";
/**
 * Seconds without a routing update before a node is drawn as dead. DieTimeout truncates to whole
 * seconds, so the node turns grey once at least 31000 ms have passed.
 */
final int SecondsToDie = 30;
final boolean DEBUG_ON = false;
/**
 * Both JSON paths are resolved through dataPath(), so the files live in the sketch's data folder;
 * the node file is written on disconnect and on node removal and read once per run.
 */
final String JsonNodePath = "lastnodes.json";
final String JsonConfigPath = "config.json";
final String ManualDEPath = "MeshViewer.pdf";
/**
 * The F1 key in either window opens this HTML manual; the PDF above is opened from the label on
 * the manuals tab.
 */
final String ManualDocPath = "doc/MeshViewer1.htm";
/**
 * Floor-map image read at startup; a newly chosen image is saved under this name and only takes
 * effect on the canvas after a restart.
 */
final String PlanPath = "plan.jpg";
/**
 * Text drawn at the bottom of the menu window; clicking on it or on the logo opens it with link().
 */
final String sAhlbornUrl = "www.meshvendor.example";
/**
 * Program name and version make up every window title the connection code sets.
 */
final String sProgramName = "ALMEMO\u00ae 470 MeshViewer";
final String sVersion = "1.5";

/**
 * Canvas size in pixels, fixed in setup() from either the display or the floor map; it also places
 * new nodes and bounds positions loaded from file.
 */
float wWidth, wHeight;
/**
 * Screen position of the main window; the menu window is placed to its left using the same
 * coordinates.
 */
int iXPos, iYPos;
/**
 * True only when a floor map was loaded at startup; drawGrid() draws the plan instead of grid
 * lines only while this is set, and deleting the map clears it.
 */
boolean bWithPlan;

/**
 * ARGB colour constants; the leading 0xff byte makes each one opaque, so they can be passed
 * directly wherever Processing expects a colour int.
 */
public static final class Col {
  public static final int DarkGreen = 0xff1E6444;
  public static final int MediumGreen = 0xff9EC1A3;
  public static final int LightGreen = 0xffCFE0C3;
  public static final int Red = 0xffE21B14;
  public static final int Orange = 0xffDCAA82;
  public static final int Blue = 0xff40798C;
  public static final int Black = 0xff000000;
  public static final int White = 0xffffffff;
  public static final int Grey = 0xffAAAAAA;
  public static final int LightGrey = 0xffDDDDDD; 
}

/**
 * Values of BackgrndState. eInvalid matches neither real state, so the first SetWhiteBackground or
 * SetGridBackground call always paints the buffer.
 */
public class Background_States {
    public static final int eWhite = 0;
    public static final int eGrid = 1;
    public static final int eInvalid = 255;
}

/**
 * Keys of the settings object in config.json, one for each CConfiguration field.
 */
public class jConfigPath {
  public static final String Gui_ConnType = "CONN";
  public static final String Gui_TargetIP = "IP";
  public static final String Gui_TargetCOM = "COM";
  public static final String Gui_TargetBaud = "BAUD";
  public static final String Gui_ChkRedLinkQual = "R_QL";
  public static final String Gui_ChkYellowLinkQual = "Y_QL";
  public static final String Gui_ChkGreenLinkQual = "G_QL";
  public static final String Gui_NodeSize = "NSIZ";
  public static final String Gui_TransparencyBackgr = "TRAN";
}
/**
 * Set while RemoveDeadNodes edits ripnodes; update() skips the whole canvas pass while it is true.
 */
public volatile boolean bStatemachineBlocked = false;
/**
 * Set from the menu window's thread when the remove button is clicked, hence volatile; the canvas
 * acts on it in its next connected pass and clears it afterwards.
 */
public volatile boolean bRemoveDeadNodes = false;
/**
 * plan is the full-size floor map, shrunk to fit the window; mini_plan is a separate copy that the
 * drop area resizes to its own size for a preview.
 */
PImage plan, mini_plan;

PImage ImgAhlbornLogo, icon;
/**
 * Arrow images are later resized to match the link-quality checkboxes; the mouse icon is shown on
 * the manuals tab.
 */
PImage ImgRedArrow, ImgYellowArrow, ImgGreenArrow, ImgRightMouseClick;
/**
 * Animated image shown in the middle of the canvas while connecting or waiting for the first
 * routing message.
 */
Gif myAnimation;

/**
 * Off-screen buffer holding the current background; it is repainted only when BackgrndState
 * changes and is copied onto the canvas at the start of every pass.
 */
PGraphics PgBackground;
/**
 * Records which background PgBackground currently holds. Forcing it to another value, as
 * slTransparencyBackgr_Event does, makes the next SetGridBackground call repaint the buffer.
 */
int BackgrndState = Background_States.eInvalid;
/**
 * Background transparency in percent; drawGrid turns it into a tint alpha of (100 - t) * 2.55, so
 * 20 gives 204 and 100 makes the plan invisible.
 */
int Gui_BackgroundTransparency = 20;

/**
 * Baseline position of the URL text in the menu window; its hit box reaches 15 px above this
 * point.
 */
Point AhlbornUrlPos; 
boolean overAhlbornUrl = false;
/**
 * Top-left corner of the logo in the menu window, used for its click hit box.
 */
Point AhlbornLogoPos;
boolean overAhlbornLogo = false;

int w, h;
/**
 * Created first in setup(), because node sizing and the menu window both read it.
 */
CConfiguration config;

/**
 * Order matters: settings load first, then the floor map decides the window size before the
 * background buffer, surface and canvas are created, and the menu window comes last because its
 * setup reads images and buffers made here.
 */
public void setup() {
  // draw() steps the connection state machine at this rate, so each step is about 40 ms apart;
  // timeouts are counted separately by a 100 ms timer.
  frameRate(25);
  config = new CConfiguration();

  icon = loadImage("app_icon.png");
  ImgAhlbornLogo = loadImage("ahlborn.png");
  ImgRedArrow = loadImage("data/red_arrow.png");
  ImgYellowArrow = loadImage("data/yellow_arrow.png");
  ImgGreenArrow = loadImage("data/green_arrow.png");
  ImgRightMouseClick = loadImage("data/MouseRightClickIcon.png");

  wWidth = displayWidth / WindowScalingFactor;
  wHeight = displayHeight / WindowScalingFactor;
  bWithPlan = false;

  // A floor map present in the data folder overrides the display-based size, and the window takes
  // the map's size after any shrinking.
  if (fileExists(dataPath(PlanPath))) {
    plan = loadImage(dataPath(PlanPath));

    if (plan != null) {
      mini_plan = loadImage(dataPath(PlanPath));

      // A plan that is narrower than the display and shorter than 90% of its height is used at its
      // own size.
      if (plan.width < displayWidth && plan.height < 0.9f*displayHeight) {
        wWidth = plan.width;
        wHeight = plan.height;
        bWithPlan = true;
      } else {
        // shrink the floor map to fit on the display
        if (plan.width > displayWidth)
          plan.resize(displayWidth, 0);

        // Only a plan taller than the whole display is shrunk, to 90% of its height; a zero width
        // keeps the aspect ratio, so a 1000x1200 plan on a 1920x1080 display becomes 810x972.
        if (plan.height > displayHeight)
          plan.resize(0, (int)(0.9f*displayHeight));

        wWidth = plan.width;
        wHeight = plan.height;
        bWithPlan = true;
      }
    }
  }

  // The background buffer must match the final window size, so it is created only after wWidth and
  // wHeight are settled.
  PgBackground = createGraphics((int)wWidth, (int)wHeight);
  SetGridBackground();

  surface.setSize((int)wWidth, (int)wHeight);
  // Places the window 20 px from the right and top edges; e.g. a 1371.4 px wide window on a 1920
  // px display gives x = 548 - 20 = 528.
  iXPos = (int)(displayWidth - wWidth) - 20;
  iYPos = 20;
  surface.setLocation(iXPos, iYPos);

  // Creates the message queue and the state machine that draw() and the canvas listener use, so it
  // must run before either does.
  createClient();
  createCanvas();

  // The constructor starts a second sketch window with its own thread; settings saved at exit are
  // read back into its controls during its setup.
  gui = new GUI(this, new Point(iXPos, iYPos), (int)wWidth, (int)wHeight, sProgramName + " Menu", sketchPath());

  if (icon != null)
    surface.setIcon(icon);
}

/**
 * Repaints the buffer only on a state change, so calling this on every canvas pass costs nothing
 * once the buffer is white.
 */
public void SetWhiteBackground() {
  if (BackgrndState != Background_States.eWhite) {
    PgBackground.beginDraw();
    PgBackground.background(255, 255, 255);
    PgBackground.endDraw();
    BackgrndState = Background_States.eWhite;
  }
}

/**
 * Same guard as the white background; a changed transparency is therefore applied only after
 * something moves the state away from eGrid first.
 */
public void SetGridBackground() {
  if (BackgrndState != Background_States.eGrid) {
    PgBackground.beginDraw();
    PgBackground.background(255, 255, 255);
    drawGrid(PgBackground, 240);
    PgBackground.endDraw();
    BackgrndState = Background_States.eGrid;
  }
}

/**
 * Without a usable plan it draws 20 px grid lines in the given grey over the sketch's width and
 * height; with a plan it shrinks the plan to the window and draws it faded by the transparency
 * setting.
 */
public void drawGrid(PGraphics g, int greyscale) {
  if (plan == null || !bWithPlan) {
    g.stroke(greyscale);
    for (int x = 0; x < width; x += 20) {
      g.line(x, 0, x, height);
    }
    for (int y = 0; y < height; y += 20) {
      g.line(0, y, width, y);
    }
  } else {
    // Each resize passes zero for the other dimension, so the aspect ratio is kept; width is
    // fitted first, then height if the plan is still too tall.
    if (plan.width > wWidth)
      plan.resize((int)wWidth, 0);

    if (plan.height > wHeight)
      plan.resize(0, (int)wHeight);

    g.tint(255, (100 - Gui_BackgroundTransparency) * 2.55f);
    g.image(plan, 0, 0);
    // Resets the tint to opaque so images drawn later on the same graphics are not faded.
    g.tint(255, 255.0f);
  }
}

/**
 * Builds an image of a filled square with an X inset by 4 px. Menu checkboxes use it with the
 * cross colour equal to the fill for an empty box, and the floor-map preview uses it as a red
 * close button.
 */
public PImage drawCross(int iWidth, int iHeight, int bg_color, int fg_color) {
  PGraphics PgCheckbox = createGraphics(iWidth, iHeight);
  int Padding = 4;

  PgCheckbox.beginDraw();
  PgCheckbox.fill(bg_color);
  PgCheckbox.rect(0, 0, iWidth, iHeight);
  PgCheckbox.stroke(fg_color);
  PgCheckbox.strokeWeight(2.5f);
  PgCheckbox.line(0 + Padding, 0 + Padding, iWidth - Padding, iHeight - Padding);
  PgCheckbox.line(0 + Padding, iHeight - Padding, iWidth - Padding, 0 + Padding);
  PgCheckbox.endDraw();

  // get() copies the drawn pixels into a PImage, so the caller receives a plain image rather than
  // the graphics buffer.
  return PgCheckbox.get();
}

/**
 * The main window only advances the connection state machine here; the canvas itself is drawn
 * through the GView listener.
 */
public void draw() {
  LL_statemachine.cyclic();
}

/**
 * Saves the menu settings and closes the link before Processing shuts down; the menu window's
 * exit() does the same.
 */
@Override
public void exit() {
  println("PROGRAMM EXIT");
  gui.SaveGUIConfigToFile();
  LL_statemachine.Disconnect();
  super.exit();
}

public void keyPressed() {
  // F1 opens the HTML manual.
  if (keyCode == KeyEvent.VK_F1) {  
    launch(new String [] { dataPath(ManualDocPath) });
  }
}

public final boolean fileExists(String filename) {
  return new File(filename).exists();
}

/**
 * Returns true only when the file did not exist and was created; an existing file or a failed
 * creation both return false.
 */
public final boolean fileCreate(String filename) {
  File theFile = new File(filename);

  if (!theFile.exists()) {
    try {
      theFile.createNewFile();
      return true;
    } 
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  return false;
}

/**
 * In-memory copy of the menu settings. The constructor loads them, the menu pushes them into its
 * controls, CreateConfigSnapshot copies control values back, and SaveToJSONFile writes them as
 * element 0 of a JSON array.
 */
public class CConfiguration {
  /**
   * Parsed file contents; null when there is no file or parsing failed, in which case
   * SaveToJSONFile starts a new array.
   */
  JSONArray jArray;
  JSONObject jConfig;

  /**
   * Field initialisers apply when the file exists but cannot be read; a missing file instead gets
   * the defaults assigned in LoadFromJSONFile.
   */
  int Gui_ConnType = 0;
  String Gui_TargetIP = "";
  String Gui_TargetCOM = "";
  String Gui_TargetBaud = "";
  boolean Gui_ChkRedLinkQual = true;
  boolean Gui_ChkYellowLinkQual = true;
  boolean Gui_ChkGreenLinkQual = true;
  /**
   * Node size is the slider value, where 50 means no change; 5 gives an offset of -45, so a client
   * circle starts 25 px across.
   */
  int Gui_NodeSize = 5;
  int Gui_TransparencyBackgr = 20;

  CConfiguration() {
    jArray = null;
    jConfig = null;
    LoadFromJSONFile();
  }

  /**
   * Three outcomes: a readable file sets every field (with defaults for absent keys), an
   * unreadable file leaves the initialisers in place, and a missing file is created empty with
   * built-in defaults.
   */
  public void LoadFromJSONFile() {
    if (fileExists( dataPath(JsonConfigPath)))
    {
      jArray = null;
      try {
        jArray = loadJSONArray( dataPath(JsonConfigPath));  
        LoadConfigValues();
      } 
      catch (Exception e) {
        e.printStackTrace();
        jArray = null;
      }
    } else
    {
      println("LoadFromJSONFile(): File "+ dataPath(JsonConfigPath) +" doesn't exist!");
      // Creates an empty file and assigns defaults in memory; nothing is written to it until
      // SaveToJSONFile runs.
      fileCreate(dataPath(JsonConfigPath));
      Gui_ConnType = 0;
      Gui_TargetIP = "192.168.11.1";
      Gui_TargetCOM = "";
      Gui_TargetBaud = "230400";
      Gui_ChkRedLinkQual = true;
      Gui_ChkYellowLinkQual = true;
      Gui_ChkGreenLinkQual = true;
      Gui_NodeSize = 5;
      Gui_TransparencyBackgr = 20;
    }
  }

  /**
   * Replaces element 0 with a snapshot of the current fields; any further elements of a loaded
   * array are written back unchanged.
   */
  public void SaveToJSONFile() {
    if (jArray == null)
      jArray = new JSONArray();

    jConfig = GetJSONSnapshot();
    // On a new, empty array index 0 simply becomes the first element.
    jArray.setJSONObject(0, jConfig); 
    saveJSONArray(jArray, dataPath(JsonConfigPath));
  }

  public void set_Gui_ConnType(int Gui_ConnType_New) {
    Gui_ConnType = Gui_ConnType_New;
  }
  public void set_Gui_TargetIP(String Gui_TargetIP_New) {
    Gui_TargetIP = Gui_TargetIP_New;
  }
  public void set_Gui_TargetCOM(String Gui_TargetCOM_New) {
    Gui_TargetCOM = Gui_TargetCOM_New;
  }
  public void set_Gui_TargetBaud(String Gui_TargetBaud_New) {
    Gui_TargetBaud = Gui_TargetBaud_New;
  }
  public void set_Gui_ChkRedLinkQual(boolean Gui_ChkRedLinkQual_New) {
    Gui_ChkRedLinkQual = Gui_ChkRedLinkQual_New;
  }
  public void set_Gui_ChkYellowLinkQual(boolean Gui_ChkYellowLinkQual_New) {
    Gui_ChkYellowLinkQual = Gui_ChkYellowLinkQual_New;
  }
  public void set_Gui_ChkGreenLinkQual(boolean Gui_ChkGreenLinkQual_New) {
    Gui_ChkGreenLinkQual = Gui_ChkGreenLinkQual_New;
  }
  public void set_Gui_NodeSize(int Gui_NodeSize_New) {
    Gui_NodeSize = Gui_NodeSize_New;
  }
  public void set_Gui_TransparencyBackgr(int Gui_TransparencyBackgr_New) {
    Gui_TransparencyBackgr = Gui_TransparencyBackgr_New;
  }

  /**
   * Getters return the last loaded or snapshotted values; the canvas reads the link-quality flags
   * on every pass, so a toggle takes effect once CreateConfigSnapshot has run.
   */
  public int get_Gui_ConnType() {
    return Gui_ConnType;
  }
  public String get_Gui_TargetIP() {
    return Gui_TargetIP;
  }
  public String get_Gui_TargetCOM() {
    return Gui_TargetCOM;
  }
  public String get_Gui_TargetBaud() {
    return Gui_TargetBaud;
  }
  public boolean get_Gui_ChkRedLinkQual() {
    return Gui_ChkRedLinkQual;
  }
  public boolean get_Gui_ChkYellowLinkQual() {
    return Gui_ChkYellowLinkQual;
  }
  public boolean get_Gui_ChkGreenLinkQual() {
    return Gui_ChkGreenLinkQual;
  }
  public int get_Gui_NodeSize() {
    return Gui_NodeSize;
  }
  public int get_Gui_TransparencyBackgr() {
    return Gui_TransparencyBackgr;
  }
  
  /**
   * Builds a fresh object on every save, with the same keys that LoadConfigValues reads back.
   */
  private JSONObject GetJSONSnapshot() {
    JSONObject jSnapshot = new JSONObject();
    
    jSnapshot.setInt(jConfigPath.Gui_ConnType, Gui_ConnType);
    jSnapshot.setString(jConfigPath.Gui_TargetIP, Gui_TargetIP);
    jSnapshot.setString(jConfigPath.Gui_TargetCOM, Gui_TargetCOM);
    jSnapshot.setString(jConfigPath.Gui_TargetBaud, Gui_TargetBaud);
    jSnapshot.setBoolean(jConfigPath.Gui_ChkRedLinkQual, Gui_ChkRedLinkQual);
    jSnapshot.setBoolean(jConfigPath.Gui_ChkYellowLinkQual, Gui_ChkYellowLinkQual);
    jSnapshot.setBoolean(jConfigPath.Gui_ChkGreenLinkQual, Gui_ChkGreenLinkQual);
    jSnapshot.setInt(jConfigPath.Gui_NodeSize, Gui_NodeSize);
    jSnapshot.setInt(jConfigPath.Gui_TransparencyBackgr, Gui_TransparencyBackgr);
    
    return jSnapshot;
  }

  /**
   * Every read has a default, so a file lacking some keys still loads; e.g. without NSIZ the node
   * size becomes 5.
   */
  private void LoadConfigValues() {
    if (jArray != null)
      jConfig = jArray.getJSONObject(0);

    if (jConfig != null) {
      Gui_ConnType =           jConfig.getInt(jConfigPath.Gui_ConnType, 0);
      Gui_TargetIP =           jConfig.getString(jConfigPath.Gui_TargetIP, "192.168.11.1");
      Gui_TargetCOM =          jConfig.getString(jConfigPath.Gui_TargetCOM, "");
      Gui_TargetBaud =         jConfig.getString(jConfigPath.Gui_TargetBaud, "230400");
      Gui_ChkRedLinkQual =     jConfig.getBoolean(jConfigPath.Gui_ChkRedLinkQual, true);
      Gui_ChkYellowLinkQual =  jConfig.getBoolean(jConfigPath.Gui_ChkYellowLinkQual, true);
      Gui_ChkGreenLinkQual =   jConfig.getBoolean(jConfigPath.Gui_ChkGreenLinkQual, true);
      Gui_NodeSize =           jConfig.getInt(jConfigPath.Gui_NodeSize, 5);
      Gui_TransparencyBackgr = jConfig.getInt(jConfigPath.Gui_TransparencyBackgr, 20);
    }
  }  
}
/**
 * Same numbers as Client_LowLevelState, so the canvas can switch directly on the state machine's
 * state; waiting-for-ack is 11 rather than the next value in sequence.
 */
public class Canvas_State {
  public static final int eIdle = 0;
  public static final int eConnecting = 1;
  public static final int eWaitingForAck = 11;
  public static final int eConnected = 2;
  public static final int eDisconnecting = 3;
  public static final int eCheckAndSaveMsg = 4;
}

/**
 * Keys inside each node object. Rip is the value the LOG object's PATH field must equal for a
 * message to count as routing information.
 */
public class jPath {
  public static final String Rip = "$.G[1].G[0].RIP";
  public static final String OwnMacExtId = "OMAC";
  public static final String OwnSerialNumber = "OSN";
  public static final String OwnName = "MARK";
  public static final String Server = "SRVR";
  public static final String EntryArray = "ENTR";
}

/**
 * Keys of the per-node OBJE block that only this program writes. It stores canvas position and
 * dead flag, and its presence tells RipNode the node came from the saved file.
 */
public class jPathLocal {
  public static final String LocalObject = "OBJE";
  public static final String PosX = "POSX";
  public static final String PosY = "POSY";
  public static final String isDead = "DEAD";
}

/**
 * Marker for no index or unknown type; it is also the value a link quality must have to count as
 * unreachable.
 */
final int Invalid = 255;
/**
 * All known nodes in drawing order. globalRipIdx values are indices into this list, so removing an
 * element requires rebuilding them all, as RemoveDeadNodes does.
 */
ArrayList<RipNode> ripnodes = new ArrayList<RipNode>();

/**
 * Makes the saved layout load exactly once, on the first routing message, so saved positions are
 * in place before live data is merged.
 */
boolean LoadedFromFileOnce = false;

/**
 * Mutable float pair used for node centres, arrow endpoints and window positions.
 */
public class Point {
  float x, y;
  Point(float x_val, float y_val) {
    x = x_val;
    y = y_val;
  }
  Point() {
  }
  public void Set(float x_val, float y_val) {
    x = x_val;
    y = y_val;
  }
}

/**
 * One row of a node's routing table, describing a neighbour by its MAC id; globalRipIdx links that
 * neighbour to its entry in ripnodes.
 */
public class RipEntry {
  int idx;
  String macExtendedId;
  int type;  
  int rollingRssi;
  int nextHopIndex;
  int ripMetric;
  int incomingLinkQuality;
  int outgoingLinkQuality;
  boolean mleSync;
  int age;
  int routeDelta;
  int globalRipIdx;

  /**
   * Keys are read without defaults, so every entry needs all eleven fields that getJSON writes.
   */
  RipEntry(JSONObject jEntry) {
    idx = jEntry.getInt("IDX");
    macExtendedId = jEntry.getString("EMAC");
    age = jEntry.getInt("AGE");
    incomingLinkQuality = jEntry.getInt("ILQ");
    outgoingLinkQuality = jEntry.getInt("OLQ");
    nextHopIndex = jEntry.getInt("NHOP");
    mleSync = jEntry.getBoolean("MLE");
    ripMetric = jEntry.getInt("METR");
    rollingRssi = jEntry.getInt("RSSI");
    routeDelta = jEntry.getInt("DELT");
    type = jEntry.getInt("TYPE");
    // A neighbour not yet in ripnodes gets Invalid; because updateData rebuilds entries on every
    // message, the link shows up on a later message once that neighbour has been added.
    buildGlobalRipIdx();
  }

  /**
   * Linear search with no early exit, so when several nodes share a MAC id the last match in the
   * list wins.
   */
  public void buildGlobalRipIdx() {
    globalRipIdx = Invalid;
    for (int i = 0; i < ripnodes.size(); i++) {
      if (ripnodes.get(i).own_macExtendedId.equals( macExtendedId ) ) {
        globalRipIdx = i;
      }
    }
  }

  /**
   * Writes the same keys the constructor reads, so a saved entry loads back unchanged.
   */
  public JSONObject getJSON() {
    JSONObject jEntry = new JSONObject();
    jEntry.setInt("IDX", idx);
    jEntry.setString("EMAC", macExtendedId);
    jEntry.setInt("AGE", age);
    jEntry.setInt("ILQ", incomingLinkQuality);
    jEntry.setInt("OLQ", outgoingLinkQuality);
    jEntry.setInt("NHOP", nextHopIndex);
    jEntry.setBoolean("MLE", mleSync);
    jEntry.setInt("METR", ripMetric);
    jEntry.setInt("RSSI", rollingRssi);
    jEntry.setInt("DELT", routeDelta);
    jEntry.setInt("TYPE", type);
    return jEntry;
  }

  /**
   * Takes the weaker of the two link directions and maps quality to cost: 3 gives 1, 2 gives 2, 1
   * gives 4, 0 or 255 give 255, anything else 5. E.g. incoming 3 and outgoing 2 gives minimum 2,
   * cost 2, an orange arrow.
   */
  public int getLinkCost() {
    int Res;

    switch (min(outgoingLinkQuality, incomingLinkQuality) ) {
    case 0:  /* No Link */
    case 255: 
      Res = 255;  /* Infinity Cost */
      break;
    case 1: /* Low */
      Res = 4;
      break;
    case 2: /* Middle */
      Res = 2;
      break;
    case 3:  /* High */
      Res = 1;
      break;
    default:
      Res = 5;
    }

    return Res;
  }
}

/**
 * One mesh device drawn as a circle. It holds identity and routing entries from the device, plus
 * display, drag and liveness state kept only by this program.
 */
public class RipNode {
  float diameter;
  Point pos;
  /**
   * col is the fill for a live node, deadCol the fill once it is dead; strokeCol and strokeWeight
   * draw the outline and change while the node is grabbed.
   */
  int col, strokeCol, strokeWeight, deadCol;
  int colors[] = { color(Col.MediumGreen), color(Col.LightGreen), color(Col.Blue), color(0xff1F363D), color(Col.Grey) };
  String own_serialNumber;
  String own_macExtendedId;
  String own_name;
  boolean isServer;
  /**
   * Starts as Invalid and becomes 2 during drawing when an entry reports an outgoing quality of
   * 0xFE.
   */
  int devType;
  ArrayList<RipEntry> ripentries;
  /**
   * millis() of the last updateData call; DieTimeout measures silence from this value.
   */
  int iTimestampLastUpdate;
  boolean MouseOverNode, MouseLocked;
  /**
   * Pointer offset from the centre at the moment of the press, so the node does not jump to the
   * pointer when dragging starts.
   */
  float xOffset, yOffset;
  boolean isDead;

  /**
   * A node object carrying the OBJE block comes from the saved file and takes its position from
   * it; otherwise a server is centred and any other node is scattered near the centre.
   */
  RipNode(JSONObject jNode) {
    pos = new Point();
    own_serialNumber = "";
    own_macExtendedId = "";
    own_name = "";
    devType = Invalid;
    ripentries = new ArrayList<RipEntry>();
    MouseOverNode = false;
    MouseLocked = false;
    xOffset = 0.0f; 
    yOffset = 0.0f;
    isDead = false;
    strokeWeight = 2;
    deadCol = Col.Grey;
    strokeCol = Col.Blue;

    if (jNode.getJSONObject(jPathLocal.LocalObject) != null) {
      updateDataFromJSON(jNode);
    } else /* new Node */
    {
      isServer = jNode.getBoolean(jPath.Server, false);
      if (isServer) {
        pos.Set(wWidth/2, wHeight/2);
        col = Col.MediumGreen;
        diameter = 80 + sizeScalingOffset();
        strokeWeight = 4;
      } else {
        col = Col.LightGreen;
        diameter = 70 + sizeScalingOffset();
        strokeWeight = 2;
        // Scatters within 100 px of the centre; e.g. an 800x600 canvas gives x between 300 and 500
        // and y between 200 and 400.
        pos.Set(wWidth/2 + random(-100f, 100f), wHeight/2 + random(-100f, 100f));
      }
      updateData(jNode);
    }
  }

  /**
   * Live fields plus an OBJE block with position and dead flag, in the shape LoadNodesFromJSON and
   * updateDataFromJSON read back.
   */
  public JSONObject getJSON() {
    JSONObject jNode = new JSONObject();

    jNode.setString(jPath.OwnMacExtId, own_macExtendedId);
    jNode.setString(jPath.OwnSerialNumber, own_serialNumber);
    jNode.setString(jPath.OwnName, own_name);    
    jNode.setBoolean(jPath.Server, isServer);

    JSONArray jRipEntryArray = new JSONArray();
    int iArray;
    for (iArray = 0; iArray < ripentries.size(); iArray++) {
      jRipEntryArray.setJSONObject(iArray, ripentries.get(iArray).getJSON());
    }
    jNode.setJSONArray(jPath.EntryArray, jRipEntryArray);

    JSONObject jLocalVars = new JSONObject();
    jLocalVars.setFloat(jPathLocal.PosX, pos.x);
    jLocalVars.setFloat(jPathLocal.PosY, pos.y);
    jLocalVars.setBoolean(jPathLocal.isDead, isDead);
    jNode.setJSONObject(jPathLocal.LocalObject, jLocalVars);

    return jNode;
  }

  /**
   * updateData marks the node alive, but a present OBJE block then takes the saved position and
   * marks it dead, so a node loaded from file stays grey until a live message for its serial
   * number arrives.
   */
  public void updateDataFromJSON(JSONObject jNodeExtended) {
    updateData(jNodeExtended);

    JSONObject jLocalVars =  jNodeExtended.getJSONObject(jPathLocal.LocalObject);
    if (jLocalVars != null) {
      if (isServer) {
        col = Col.MediumGreen;
        diameter = 80 + sizeScalingOffset();
        strokeWeight = 4;
      } else {
        col = Col.LightGreen;
        diameter = 70 + sizeScalingOffset();
        strokeWeight = 2;
      }
      
      pos.x = jLocalVars.getFloat(jPathLocal.PosX);
      pos.y = jLocalVars.getFloat(jPathLocal.PosY);
      isDead = true;
    }
  }

  /**
   * Overwrites identity and sizing; the entry list is replaced only when the message has an ENTR
   * array, otherwise the previous entries remain. It then refreshes the timestamp and revives the
   * node.
   */
  public void updateData(JSONObject jNode) {
    own_macExtendedId = jNode.getString(jPath.OwnMacExtId);
    own_serialNumber =  jNode.getString(jPath.OwnSerialNumber);
    own_name = jNode.getString(jPath.OwnName);
    // Only the server flag has a default; the three string reads take whatever the message holds
    // for those keys.
    isServer = jNode.getBoolean(jPath.Server, false);
    JSONArray jRipEntryArray = jNode.getJSONArray(jPath.EntryArray);

    if (isServer) {
      col = Col.MediumGreen;
      diameter = 80 + sizeScalingOffset();
    } else {
      col = Col.LightGreen;
      diameter = 70 + sizeScalingOffset();
    }

    int iArray;
    if (jRipEntryArray != null) {
      ripentries.clear();
      for (iArray=0; iArray<jRipEntryArray.size(); iArray++) { 
        JSONObject jEntryObj = jRipEntryArray.getJSONObject(iArray); 
        ripentries.add(new RipEntry(jEntryObj));
      }
    }  
    iTimestampLastUpdate = millis();
    Alive();
  }

  /**
   * Clearing the entries means a dead node draws no arrows; the next updateData repopulates them.
   */
  public void Die() {
    isDead = true;
    ripentries.clear();
  }

  public void Alive() {
    isDead = false;
  }

  /**
   * Called from the topmost node downwards until one reports a hit. Every node called stores a
   * drag offset, but only the locked one uses it in mouseDragged.
   */
  public boolean mousePressed() {
    if (MouseOverNode) {
      MouseLocked = true;
      strokeCol = Col.Black;
      strokeWeight = 4;
    } else {
      MouseLocked = false;
      strokeCol = Col.Blue;
      if (isServer)
        strokeWeight = 4;
      else
        strokeWeight = 2;
    }

    xOffset = mouseX-pos.x; 
    yOffset = mouseY-pos.y;
    return MouseOverNode;
  }

  /**
   * Only the node locked by the last press follows the pointer; all others ignore the drag.
   */
  public void mouseDragged() {
    if (MouseLocked) {
      pos.x = mouseX - xOffset; 
      pos.y = mouseY - yOffset;
    }
  }

  /**
   * Every node is released and its normal outline restored, whether or not it was grabbed.
   */
  public void mouseReleased() {
    MouseLocked = false;
    strokeCol = Col.Blue;
    if (isServer)
      strokeWeight = 4;
    else
      strokeWeight = 2;
  }

  /**
   * Recomputes the diameter from the node-size setting: a server is 80 px plus the offset and any
   * other node 70 px. Slider 100 gives 130 and 120 px, slider 1 gives 31 and 21 px.
   */
  public void updateSize() {
    if (isServer) {
      col = Col.MediumGreen;
      diameter = 80 + sizeScalingOffset();
      strokeWeight = 4;
    } else {
      col = Col.LightGreen;
      diameter = 70 + sizeScalingOffset();
      strokeWeight = 2;
    }
  }

  /**
   * Draws the circle in dead grey or its own colour, then the name and serial number as two
   * centred lines in 10-point text.
   */
  public void display(PGraphics g) {
    g.stroke(strokeCol);
    g.strokeWeight(strokeWeight);

    if (isDead)
      g.fill(deadCol);
    else   
      g.fill(col);

    // Device type 2 is set from an outgoing quality of 0xFE during drawing. It is drawn without an
    // outline but with a dashed ring on its edge.
    if (devType == 2)
    {
      g.noStroke();
      g.circle(pos.x, pos.y, diameter);
      g.stroke(strokeCol);
      // Half the diameter places the dashed ring exactly on the circle's edge.
      dashedCircle(g, pos, 0.5f*diameter, 10, 10);
    } else
      g.circle(pos.x, pos.y, diameter);


    g.textSize(10);
    g.fill(strokeCol);
    g.textAlign(CENTER);
    // The wider of name and serial number decides whether the label fits inside the circle.
    float txt_width = 0;

    if (own_name != null) {
      if (g.textWidth(own_serialNumber) > g.textWidth(own_name))
        txt_width = g.textWidth(own_serialNumber);
      else
        txt_width = g.textWidth(own_name);


      // text too wide for the circle is drawn below it
      if (0.8f*diameter < (int)txt_width) {
        // E.g. with a 25 px diameter the limit is 20 px, so a 30 px wide label is drawn one
        // diameter below the centre.
        g.text(own_name + "\n" + own_serialNumber, pos.x, pos.y + diameter);
      } else {
        g.text(own_name + "\n" + own_serialNumber, pos.x, pos.y);
      }
    } else
      g.text("Node\n" + own_serialNumber, pos.x, pos.y);
  }

  /**
   * Run on every pass before display, so the hover flag follows the pointer even without a click.
   */
  public void rollover() {
    float d = dist(mouseX, mouseY, pos.x, pos.y);
    // Half the diameter is the hit radius.
    if (d < diameter/2) {
      MouseOverNode = true;
    } else {
      MouseOverNode = false;
    }
  }

  /**
   * Elapsed time is truncated to whole seconds; with DieTime 30, 30999 ms gives 30 and returns
   * false, while 31000 ms gives 31 and returns true.
   */
  public boolean DieTimeout(int DieTime) {
    if (((millis() - iTimestampLastUpdate) / 1000) > DieTime)
      return true;

    return false;
  }
}

/**
 * isNull is true both for an absent key and an explicit null, so each guard covers a missing
 * field; the result is true only when LOG.PATH equals the routing path.
 */
public boolean isRipNodeInfo(JSONObject json) {
  JSONObject jPathObject;

  if (json.isNull("LOG"))
    return false;

  jPathObject = json.getJSONObject("LOG");

  if (jPathObject.isNull("PATH"))
    return false;

  String path = jPathObject.getString("PATH");

  if ( path == null)
    return false;

  if ( path.equals(jPath.Rip))
    return true;

  return false;
}

/**
 * Parses the frame payload and, for routing messages, merges each element of LOG.VAL.NODE into
 * ripnodes by serial number: known nodes are updated in place, unknown ones appended.
 */
public void UpdateRipNodes(LowLevelMsg ll_msg) {
  String payload = ll_msg.getPayload();

  // Only payloads beginning with an opening brace are parsed; other payloads are ignored.
  if (payload != null && payload.length() > 0 && payload.charAt(0) == '{' /*JSON[0]*/) {
    JSONObject json = parseJSONObject(payload);

    if (json == null) {
      println("JSONObject could not be parsed");
    } else { 
      println("JSON succesfully parsed");

      if (isRipNodeInfo(json))
      {
        JSONObject JsonPathObject = json.getJSONObject("LOG");
        JSONObject JsonValueObject = JsonPathObject.getJSONObject("VAL");
        JSONArray jArray_nodes = JsonValueObject.getJSONArray("NODE");
        boolean newRipNode = true;

        if (jArray_nodes != null) {
          // The saved layout is loaded just before the first merge, so nodes that reappear keep
          // their stored positions.
          if (!LoadedFromFileOnce) {
            LoadNodesFromJSON();
          }

          for (int iArray = 0; iArray < jArray_nodes.size(); iArray++) { 
            newRipNode = true;
            JSONObject jNode = jArray_nodes.getJSONObject(iArray); 

            if (jNode != null) {
              for (int i = 0; i < ripnodes.size(); i++) {
                // Nodes are matched by serial number, not by MAC id, so the serial number is the
                // identity used across the saved file and live data.
                if (ripnodes.get(i).own_serialNumber.equals(jNode.getString(jPath.OwnSerialNumber))  ) {
                  ripnodes.get(i).updateData(jNode);
                  newRipNode = false;
                  break;
                }
              }

              if (newRipNode) {
                // New nodes go to the end of the list, which is drawn last and therefore on top,
                // and which is hit-tested first on a click.
                ripnodes.add(new RipNode(jNode));
              }
            }
          }
        }
      }

      println( json.toString());
    }
  }
}

/**
 * Writes the whole list as one array; with no nodes nothing is written, so an existing file is
 * kept as it was.
 */
public void SaveNodesToJSON() {
  if (ripnodes.size()>0)
  {
    JSONArray jArray_nodes = new JSONArray();
    int i;
    for (i=0; i<ripnodes.size(); i++) {
      jArray_nodes.setJSONObject(i, ripnodes.get(i).getJSON());
    }

    saveJSONArray( jArray_nodes, dataPath( JsonNodePath ) );
  }
}

/**
 * Creates a missing file empty and marks the load done; otherwise merges saved nodes into ripnodes
 * by serial number, taking their saved positions.
 */
public void LoadNodesFromJSON() {
  if (fileExists(dataPath(JsonNodePath))) {
    JSONArray jArray_nodes = null;

    try
    {
      jArray_nodes = loadJSONArray(dataPath(JsonNodePath));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      jArray_nodes = null;
      LoadedFromFileOnce = true;
    }

    int iArray;
    boolean newRipNode = true;

    if (jArray_nodes != null) {
      for (iArray=0; iArray<jArray_nodes.size(); iArray++) { 
        newRipNode = true;
        JSONObject jNode = jArray_nodes.getJSONObject(iArray); 

        if (jNode != null) {

          JSONObject jLocalVars = jNode.getJSONObject(jPathLocal.LocalObject);
          if (jLocalVars != null) {
            Point tmppos = new Point(jLocalVars.getFloat(jPathLocal.PosX), jLocalVars.getFloat(jPathLocal.PosY));

            // A saved position counts as off-screen when it lies within 30 px of the right or
            // bottom edge or at or beyond the left or top edge; e.g. on an 800x600 canvas x = 775
            // qualifies.
            if (tmppos.x >= wWidth - 30 || tmppos.y >= wHeight - 30 || tmppos.x <= 0 || tmppos.y <= 0) {
              println("[LoadNodesFromJSON]: Node " + iArray + " is Out Of Visible Display");
              break;
            }
          }

          for (int i = 0; i < ripnodes.size(); i++) {
            if (ripnodes.get(i).own_serialNumber.equals(jNode.getString(jPath.OwnSerialNumber))  ) {
              // A node already known from live data takes its position and dead flag from the
              // saved entry.
              ripnodes.get(i).updateDataFromJSON(jNode);
              newRipNode = false;
              break;
            }
          }

          if (newRipNode) {
            ripnodes.add(new RipNode(jNode));
          }
        }
      }

      LoadedFromFileOnce = true;
    }
  } else {
    fileCreate(dataPath(JsonNodePath));
    LoadedFromFileOnce = true;
  }
}

/**
 * Listener attached to the GView. update() redraws the whole canvas according to the connection
 * state, the mouse handlers move nodes, and the *_Event methods are called from the menu window.
 */
public class CanvasViewer extends GViewListener {   
  String IdleText;
  float txt_offset;

  public void reset() {
  }

  /**
   * Left clicks are tested from the end of the list, which is drawn last and thus on top; with
   * three nodes the order is 2, 1, 0, and the first hit stops the search.
   */
  public void mousePressed() {
    if (mouseButton == LEFT) { 
      int limit = ripnodes.size();
      for (int i=0; i< limit; i++) {
        if (ripnodes.get(limit-i-1).mousePressed())
          break;
      }

      // Asks the view to redraw so the changed outline shows immediately.
      invalidate();
    } else if (mouseButton == RIGHT) {
      switch( LL_statemachine.getState() ) {
      case Canvas_State.eConnected: 
        launch(new String [] { dataPath("doc/MeshViewer8.htm") });
        break;

      case Canvas_State.eIdle: 
        launch(new String [] { dataPath("doc/MeshViewer18.htm") });
        break;

      default: 
        break;
      }
    }
  }

  public void mouseDragged() {
    for (int i=0; i< ripnodes.size(); i++) {
      ripnodes.get(i).mouseDragged();
    }
    // Redraw after each drag step so the node follows the pointer smoothly.
    invalidate();
  }

  public void mouseReleased() {
    for (int i=0; i< ripnodes.size(); i++) {
      ripnodes.get(i).mouseReleased();
    }
  }

  public String getMousePositionText() {
    return ("Mouse @ [" + mouseX() + ", " + mouseY() + "]");
  }

  /**
   * The view's refresh hook; it skips drawing while dead nodes are being removed.
   */
  public void update() {
    if (!bStatemachineBlocked) {     
      cyclicStatemachine();
    }
  }

  /**
   * Reads the state without locking and paints the full canvas for that state. In the connected
   * state it processes at most one queued frame per pass before drawing nodes and arrows.
   */
  public void cyclicStatemachine() {
    PGraphics g;
    int Thickness;
    g = getGraphics();

    switch( LL_statemachine.getState() ) {

    case Canvas_State.eIdle: 
      SetWhiteBackground();
    g.beginDraw();
      g.image(PgBackground, 0, 0);
      g.fill(color(100));
      g.textSize(30);
      IdleText = "DISCONNECTED";
      // The text is centred by hand: with left alignment x is half the canvas width minus half the
      // text width.
      txt_offset = g.textWidth( IdleText )/2;
      g.textAlign(LEFT);
      g.text(IdleText, g.width/2-txt_offset, g.height/2);
    g.endDraw();      
      
      break;

    case Canvas_State.eConnecting:
    case Canvas_State.eWaitingForAck:
    g.beginDraw();
      SetWhiteBackground();
      g.image(PgBackground, 0, 0);
      // An offset of 128 centres an image 256 px square.
      g.image(myAnimation, width()/2-128, height()/2-128);      
    g.endDraw();
      break;

    case Canvas_State.eDisconnecting:
    g.beginDraw();
      SetWhiteBackground();
      g.image(PgBackground, 0, 0);
      g.fill(color(100));
      g.textSize(30);
      IdleText = "DISCONNECTING...";
      txt_offset = g.textWidth( IdleText )/2;      
      g.text(IdleText, width()/2-txt_offset, height()/2);
    g.endDraw();      
      break;

    case Canvas_State.eConnected:
      // Removal requested from the menu window is carried out here, between drawing passes, rather
      // than inside the menu's event handler.
      if (bRemoveDeadNodes)
        RemoveDeadNodes();

      // poll() returns null when the queue is empty, in which case the nodes are simply redrawn
      // from their current data.
      LowLevelMsg ll_last = LL_MsgQueue.poll();

      if (ll_last != null)
        UpdateRipNodes(ll_last);

      // With no nodes yet the canvas shows a plain CONNECTED message; once any node exists the
      // grid or floor map becomes the background.
      if (ripnodes.size() == 0)      
      {
        SetWhiteBackground();
        g.beginDraw();
        g.image(PgBackground, 0, 0);
        g.fill(color(100));
        g.textSize(30);
        IdleText = "CONNECTED";
        txt_offset = g.textWidth( IdleText )/2;      
        g.textAlign(LEFT);
        g.text(IdleText, width()/2-txt_offset, height()/2);
        g.endDraw();
      } else      
      {
        SetGridBackground();
        g.beginDraw();
        g.image(PgBackground, 0, 0);
        g.endDraw();
      }
      int NextHopIdx;
      int LinkCost;
      int PartnerNodeIdx = Invalid;
      Thickness = 2;

      // Each node is drawn and then its arrows, so circles of later nodes can cover arrows drawn
      // earlier.
      for (int i=0; i<ripnodes.size(); i++) {
        RipNode node = ripnodes.get(i);

        // Liveness is checked on every pass, so a node turns grey at most one pass after its
        // timeout.
        if (node.DieTimeout(SecondsToDie))
          node.Die();

        node.rollover();


        g.beginDraw();
        node.display(g);
        g.endDraw();      

        for ( int entry = 0 ; entry<node.ripentries.size() ; entry++ )
        {
          LinkCost = node.ripentries.get(entry).getLinkCost();

          // The device type is set after this node has already been displayed, so the dashed ring
          // appears from the next pass.
          if (node.ripentries.get(entry).outgoingLinkQuality == 0xFE)
            node.devType = 2;

          NextHopIdx = node.ripentries.get(entry).nextHopIndex;
          // When the direct link costs more than the route metric and a next hop exists, the arrow
          // goes to the next-hop node instead. It is coloured by the cost of that hop. NextHopIdx
          // indexes this node's own entry list; an index past its end counts as no next hop.
          if ( LinkCost > node.ripentries.get(entry).ripMetric && NextHopIdx != Invalid && NextHopIdx < node.ripentries.size() ) // Multi-Hops are needed
          {
            // E.g. an entry of quality 1 costs 4; if its metric is 2 and its next hop is entry 1,
            // the arrow goes to entry 1's node and takes that entry's cost and colour.
            PartnerNodeIdx = node.ripentries.get(NextHopIdx).globalRipIdx;
            LinkCost = node.ripentries.get(NextHopIdx).getLinkCost();
          } else
          {
            PartnerNodeIdx = node.ripentries.get(entry).globalRipIdx;
          }

          // Invalid means the neighbour MAC ID matched no known node. Checking against size guards
          // against indices left over from a larger list.
          if ( PartnerNodeIdx != Invalid && PartnerNodeIdx < ripnodes.size() )
          {
            RipNode node2 = ripnodes.get(PartnerNodeIdx);         

            // A dragged node's links are drawn at double thickness to highlight them.
            if ( node.MouseLocked )
            {
              Thickness = 4;
            } else
              Thickness = 2;

            g.beginDraw();

            // Cost 1 is green, 2 orange and 4 red, and each colour is drawn only while its
            // checkbox is on; e.g. switching green off hides every cost-1 link.
            if (LinkCost == 1)
            {
              if (config.get_Gui_ChkGreenLinkQual())
                drawArrow(g, node.pos, node.diameter/2, node2.pos, node2.diameter/2, Thickness, Col.DarkGreen, 5);
            } else if (LinkCost == 2) 
            {
              if (config.get_Gui_ChkYellowLinkQual())
                drawArrow(g, node.pos, node.diameter/2, node2.pos, node2.diameter/2, Thickness, Col.Orange, 5);
            } else if (LinkCost == 4) 
            {
              if (config.get_Gui_ChkRedLinkQual())
                drawArrow(g, node.pos, node.diameter/2, node2.pos, node2.diameter/2, Thickness, Col.Red, 5);
            } else
            {
              // Costs of 5 or 255 produce no arrow and are only logged.
              println("BLACK ARROW in Node["+i+"]->Entry[" + entry + "] : PartnerNodeIdx="+PartnerNodeIdx+" LinkCost="+LinkCost+" NextHopIdx=" + NextHopIdx);
            }

            g.endDraw();
          }
        }
      }
      break;

    // This state lasts one step of the state machine; the canvas keeps its previous image for that
    // pass.
    case Canvas_State.eCheckAndSaveMsg:
      break;

    default: 
      reset();
      break;
    }
  }

  /**
   * Called by the menu before the state machine is told to disconnect, so the layout is saved
   * while the nodes are still in memory.
   */
  public void btnConnect_Event(boolean b_ConnectedStatus) {    
    if (!b_ConnectedStatus) {
      SaveNodesToJSON();
    }
  }

  /**
   * The menu has already copied the slider value into config, so sizeScalingOffset returns the new
   * size here.
   */
  public void slNodeSize_Event() {
    for (int i=0; i<ripnodes.size(); i++) {
      RipNode node = ripnodes.get(i);
      node.updateSize();
    }
  }

  /**
   * Setting the state to white forces the next SetGridBackground call to repaint with the new
   * transparency.
   */
  public void slTransparencyBackgr_Event() {
    Gui_BackgroundTransparency = config.get_Gui_TransparencyBackgr();
    BackgrndState = Background_States.eWhite;
  }

  /**
   * Only raises the flag; the removal runs on the next connected canvas pass.
   */
  public void btnRemoveDeadNodes_Event() {
    bRemoveDeadNodes = true;
  }

  /**
   * Walks the list backwards so a removal does not shift nodes not yet checked, then rebuilds
   * every globalRipIdx; e.g. removing index 1 of three moves the old index 2 to 1.
   */
  public void RemoveDeadNodes() {
    bStatemachineBlocked = true;
    for (int i=ripnodes.size()-1; i>=0; i--) {
      if (ripnodes.get(i).isDead) {
        ripnodes.remove(i);
        SaveNodesToJSON();
      }            
    }

    for (int i=0; i<ripnodes.size(); i++) {
      for (int j=0; j<ripnodes.get(i).ripentries.size(); j++) {
        ripnodes.get(i).ripentries.get(j).buildGlobalRipIdx();
      }
    }
    bStatemachineBlocked = false;
    bRemoveDeadNodes = false;
  }
}

/**
 *  (Includes Margin Width from Circleborder =>  px0 = (Margin + rad0)
 **/
public void drawArrow(PGraphics g, Point pos0, float rad0, Point pos1, float rad1, float thickness, int ac, int MarginFromCircleBorder) { 
  // Each end is moved along the centre line by the margin plus that circle's radius. With centres
  // (0,0) and (100,0), radii 10 and 20 and margin 5, the arrow runs from x = 15 to x = 75, length
  // 60.
  float angle = atan2(pos1.y - pos0.y, pos1.x - pos0.x);
  float px0 = pos0.x + (MarginFromCircleBorder + rad0) *cos(angle); 
  float py0 = pos0.y + (MarginFromCircleBorder + rad0) *sin(angle);

  float px1 = pos1.x + (MarginFromCircleBorder + rad1) *cos(angle+PI); 
  float py1 = pos1.y + (MarginFromCircleBorder + rad1) *sin(angle+PI);

  float arrowLength = sqrt( (px1-px0)*(px1-px0) + (py1-py0)*(py1-py0) );


  // The head scales with line thickness: 2 gives a head 5 px long and 10 px wide, 4 gives twice
  // that.
  float arrowSize = thickness*2.5f;

  g.strokeWeight( thickness );
  g.stroke(ac);
  g.fill(ac);
  // After translating to the start and rotating by the angle, the arrow is drawn along the x axis;
  // popMatrix restores the caller's transform.
  g.pushMatrix();
  g.translate(px0, py0);
  g.rotate(angle);
  g.line(0, 0, arrowLength, 0);
  g.beginShape(TRIANGLES);
  g.vertex(arrowLength, 0);
  g.vertex(arrowLength - arrowSize, -arrowSize);
  g.vertex(arrowLength - arrowSize, +arrowSize);
  g.endShape();
  g.popMatrix();
}

/**
 * Splits the circle into 200 steps and draws each run of dashWidth consecutive steps as an open
 * polyline, then skips dashSpacing steps. With 10 and 10 there are 10 dashes, each spanning 9
 * steps of 1.8 degrees.
 */
public void dashedCircle(PGraphics g, Point pos0, float radius, int dashWidth, int dashSpacing)
{
  int steps = 200;
  int dashPeriod = dashWidth + dashSpacing;
  boolean curDashed, lastDashed;

  g.pushMatrix();
  g.translate(pos0.x, pos0.y);
  
  lastDashed = false;  
  for (int i = 0; i <steps; i++)
  {
    curDashed = ((i % dashPeriod) < dashWidth);

    // A shape begins when a dash starts and ends when a gap starts, so each dash is its own
    // separate polyline.
    if (curDashed && !lastDashed) {
      g.beginShape();
    }

    if (!curDashed && lastDashed) {
      g.endShape();
    }
    if (curDashed) {
      float theta = map(i, 0, steps, 0, TAU);
      g.vertex(cos(theta) * radius, sin(theta) * radius);
    }

    lastDashed = curDashed;
  }

  // Closes the last dash when the final step falls inside one.
  if (lastDashed)
    g.endShape();

  g.popMatrix();
}

/**
 * The node-size slider runs from 1 to 100 with 50 as neutral, giving offsets from -49 to +50
 * pixels.
 */
public int sizeScalingOffset() {
  return (config.get_Gui_NodeSize() - 50);
}


/**
 * Single-byte delimiters and codes used to build and split the frames; each constant is turned
 * into a one-character string where it is used.
 */
public class Client_Const {
  public static final byte SOH = 1;
  public static final byte FS = 28;
  public static final byte GS = 29;
  public static final byte STX = 2;
  public static final byte ETX = 3;
  public static final byte EOT = 4;
  public static final byte ENQ = 5;
  public static final byte ACK = 6;
  public static final byte NAK = 21;
  public static final byte SYN = 22;
  public static final byte ESC = 27;
  public static final byte BEL = 7;
  public static final byte SUB = 26;
  public static final byte DLE = 0x10;
  public static final byte JSON = 0x4A;
}

/**
 * Values of the connection state; they mirror Canvas_State so both classes agree on the numbers.
 */
public class Client_LowLevelState {
  public static final int eIdle = 0;
  public static final int eConnecting = 1;
  public static final int eWaitingForAck = 11;
  public static final int eConnected = 2;
  public static final int eDisconnecting = 3;
  public static final int eCheckAndSaveMsg = 4;
}

/**
 * SET command sent as the payload of the connection request.
 */
public String json_request_log_path = 
"{\"SET\":[{\"PATH\":\"$.G[0].COM.TFLG.LOG.VAL\",\"VAL\":true}]}"; 

public String json_request_all = 
"{\"SET\":[{\"PATH\":\"$.G[0].COM.TFLG.MEAS.VAL\",\"VAL\":true}," +
"{\"PATH\":\"$.G[0].COM.TFLG.SET.VAL\",\"VAL\":true}," +
"{\"PATH\":\"$.G[0].COM.TFLG.SIZE.VAL\",\"VAL\":true}," +
"{\"PATH\":\"$.G[0].COM.TFLG.INS.VAL\",\"VAL\":true}," +
"{\"PATH\":\"$.G[0].COM.TFLG.DEL.VAL\",\"VAL\":true}," +
"{\"PATH\":\"$.G[0].COM.TFLG.PUT.VAL\",\"VAL\":true}," +
"{\"PATH\":\"$.G[0].COM.TFLG.BCST.VAL\",\"VAL\":true}," +
"{\"PATH\":\"$.G[0].COM.TFLG.LOG.VAL\",\"VAL\":true}]}"; 

public String json_request_log_and_meas = 
"{\"SET\":[{\"PATH\":\"$.G[0].COM.TFLG.MEAS.VAL\",\"VAL\":true}," +
"{\"PATH\":\"$.G[0].COM.TFLG.SET.VAL\",\"VAL\":false}," +
"{\"PATH\":\"$.G[0].COM.TFLG.SIZE.VAL\",\"VAL\":false}," +
"{\"PATH\":\"$.G[0].COM.TFLG.INS.VAL\",\"VAL\":false}," +
"{\"PATH\":\"$.G[0].COM.TFLG.DEL.VAL\",\"VAL\":false}," +
"{\"PATH\":\"$.G[0].COM.TFLG.PUT.VAL\",\"VAL\":false}," +
"{\"PATH\":\"$.G[0].COM.TFLG.BCST.VAL\",\"VAL\":false}," +
"{\"PATH\":\"$.G[0].COM.TFLG.LOG.VAL\",\"VAL\":true}]}"; 

/**
 * Acknowledgement frame with an empty payload, sent after each valid received frame. Its protocol
 * field starts with the ACK byte, which is exactly what frameValid rejects, so an acknowledgement
 * is never queued as data.
 */
public String s_AckMessage = new String(new byte[] {Client_Const.SOH}) +
new String(new byte[] {Client_Const.ACK}) + 
new String(new byte[] {Client_Const.FS}) + 
"1" + new String(new byte[] {Client_Const.GS}) + 
"0" + new String(new byte[] {Client_Const.STX}) + 
new String(new byte[] {Client_Const.ETX}) + 
new String(new byte[] {Client_Const.EOT}); 

/**
 * Request frame with the same field layout as received frames, carrying the SET command as
 * payload; it is sent once, when the link first becomes active.
 */
public String s_JsonRequestMessage = new String(new byte[] {Client_Const.SOH}) + 
new String(new byte[] {Client_Const.JSON}) + 
new String(new byte[] {Client_Const.DLE}) + 
"J10" + 
new String(new byte[] {Client_Const.FS}) + 
"1" + new String(new byte[] {Client_Const.GS}) + 
"0" + new String(new byte[] {Client_Const.STX}) + 
json_request_log_path + 
new String(new byte[] {Client_Const.ETX}) + 
new String(new byte[] {Client_Const.EOT}); 

/**
 * TCP connection, created on each connect attempt by startClient on its own thread.
 */
Client     myClient;
ValidateIPv4 IpValidator;
String ip;
/**
 * Reassigned to the same value in createClient.
 */
int port = 10001;
/**
 * Both limits are counted in ticks of the 100 ms client timer: 200 ticks give 20 s for the first
 * routing message, 50 ticks give 5 s for the link to become active.
 */
int RIP_MSG_RCV_TIMEOUT = 200;
int SOCKET_CONNECTION_TIMEOUT = 50;
/**
 * Set by the menu's connection status methods; the connect buttons use them to decide between
 * connecting and disconnecting.
 */
boolean bConnected = false;

int          dataIn;
/**
 * Last frame read from the link; the connected state stores it and the next step parses it.
 */
String       inString;

LowLevelMsg  LL_recvMsg;

/**
 * Valid frames queued by the state machine and taken one per canvas pass; Disconnect empties it so
 * stale frames are not processed after a reconnect.
 */
Queue<LowLevelMsg> LL_MsgQueue;
LowLevelStatemachine LL_statemachine;
GTimer      ClientTimer;
/**
 * Ticks since the timer was started or reset, incremented by ClientTimerCallback and compared
 * against the two timeout limits.
 */
int         ClientTimerCnt = 0;
String      WarningTitle = "Error";
/**
 * Title and message are stored in fields because the dialog runs on a separate thread that takes
 * no arguments.
 */
String      WarningMsg;

Serial      mySerialClient;
/**
 * Port name and baud rate are taken from the menu lists when the USB connect button is clicked.
 */
String      ComPort;
int         Baudrate;
boolean     bComConnected = false;                

GView canvas;
CanvasViewer viewerCanvas;
/**
 * Menu window; the canvas and state machine call its status methods to update the connect buttons.
 */
GUI gui;

/**
 * Created in the menu window's InitFonts before any control is built.
 */
ControlFont FontArialSmall, FontArialMiddle, FontArialBig, FontArialMiddleBold;

/**
 * Resets the target to the test address and creates the queue, state machine and timer; the timer
 * stays stopped until a connect begins.
 */
public void createClient() {
  IpValidator = new ValidateIPv4();
  ip = TestIP;
  port = 10001;
  LL_MsgQueue = new LinkedList<LowLevelMsg>();
  LL_statemachine = new LowLevelStatemachine();
  // Once started, the timer calls ClientTimerCallback on this sketch every 100 ms.
  ClientTimer = new GTimer(this, this, "ClientTimerCallback", 100);
}

public void StartClientTimer() {
  ClientTimer.start();
}
/**
 * Stopping also zeroes the count, so the next connect attempt starts its timeout from zero.
 */
public void StopClientTimer() {
  ClientTimerCnt = 0;
  ClientTimer.stop();
}

public void ResetClientTimer() {
  ClientTimerCnt = 0;
}

/**
 * Logs the link status for the active connection type (0 is TCP, any other value serial) and
 * advances the tick count used by the timeouts.
 */
public void ClientTimerCallback(GTimer source)
{
  println(ClientTimerCnt+" timer!!!");

  if ( i_CurrConnType == 0)
  {
    if (myClient != null) {  
      println(myClient.active());
    }
  } else {
    if (mySerialClient != null) {  
      println(mySerialClient.active());
    }
  }
  ClientTimerCnt++;
}

/**
 * Runs on its own thread through thread("startClient"), so a slow connect does not stall drawing.
 * An existing client is stopped and cleared before it is replaced. On failure the menu is reset,
 * while the state machine waits for its own timeout.
 */
public void startClient() {
  if ( i_CurrConnType == 0) {
    if (myClient == null) {
      try {      
        myClient = new Client(this, ip, port);
      } 
      catch(Exception e) {        
        println("EXCEPTION ERROR 1");
        e.printStackTrace();
        gui.setDisconnected();
      }
    } else {
      myClient.stop();
      myClient.clear();
      try {
        myClient = new Client(this, ip, port);
      } 
      catch(Exception e) {
        println("EXCEPTION ERROR 2");
        e.printStackTrace();
        gui.setDisconnected();
      }
    }
  } else {
    if (mySerialClient == null) {
      try {
        mySerialClient = new Serial(this, ComPort, Baudrate);
        println("Connecting to " + ComPort + " with Baudrate: " + Baudrate);
      } 
      catch(Exception e) {        
        println("EXCEPTION ERROR 1 - COULD NOT ESTABLISH SERIAL CONNECTION");
        e.printStackTrace();
        gui.setDisconnected();
      }
    } else {
      mySerialClient.stop();
      mySerialClient.clear();
      try {
        mySerialClient = new Serial(this, ComPort, Baudrate);
        println("Connecting to " + ComPort + " with Baudrate: " + Baudrate);
      } 
      catch(Exception e) {
        println("EXCEPTION ERROR 2 - COULD NOT ESTABLISH SERIAL CONNECTION");
        e.printStackTrace();
        gui.setDisconnected();
      }
    }
  }
}

/**
 * Stops and clears whichever link matches the current connection type; the other one is left
 * alone.
 */
public void stopClient() {
  if ( i_CurrConnType == 0) {
    if (myClient != null) {
      myClient.stop();
      myClient.clear();
    }
  } else { 
    if (mySerialClient != null) {
      mySerialClient.stop();
      mySerialClient.clear();
    }
  }
}

class ValidateIPv4 {
  private String IPv4_REGEX = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
    "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
    "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\." +
    "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
  private Pattern IPv4_PATTERN = Pattern.compile(IPv4_REGEX);

  public boolean isValidInet4Address(String ip) {

    if (ip == null) {
      return false;
    }

    Matcher matcher = IPv4_PATTERN.matcher(ip);

    return matcher.matches();
  }
}

/**
 * Splits a frame into five fields between the delimiter bytes. Group 0 of the match is the whole
 * frame; groups 1 to 5 are protocol, receiver, sender, payload and checksum.
 */
class LowLevelMsg {
  private String frame;
  private String[] tokens;
  private String LOWLEVEL_REGEX = new String(new byte[] {Client_Const.SOH}) + "(.*?)" +  
    new String(new byte[] {Client_Const.FS}) + "(.*?)" + 
    new String(new byte[] {Client_Const.GS}) + "(.*?)" + 
    new String(new byte[] {Client_Const.STX}) + "(.*?)" + 
    new String(new byte[] {Client_Const.ETX}) + "(.*?)" + 
    new String(new byte[] {Client_Const.EOT});

  LowLevelMsg(String s_frame) {
    frame = s_frame;
    // match() returns null when the text does not fit the pattern, and every getter then returns
    // null.
    tokens = match(s_frame, LOWLEVEL_REGEX);
  }

  /**
   * Valid means the pattern matched and the protocol field does not begin with the ACK byte, so
   * incoming acknowledgements are dropped rather than queued.
   */
  public boolean frameValid() {
    if ( tokens == null || tokens.length != 6 || tokens[1].charAt(0) == Client_Const.ACK )
      return false;

    return true;
  }

  public String getProtocol() {
    return getToken(1);
  }

  public String getRecvAddress() {
    return getToken(2);
  }

  public String getSendAddress() {
    return getToken(3);
  }

  public String getPayload() {
    return getToken(4);
  }

  public String getChecksum() {
    return getToken(5);
  }

  private String getToken(int idx) {
    if (tokens != null)
      return tokens[idx];
    else 
    return null;
  }

  /**
   * Rebuilds the frame text from the five stored fields and their delimiters.
   */
  public String getFrame() {
    return new String(new byte[] {Client_Const.SOH}) +  
      getToken(1) + 
      new String(new byte[] {Client_Const.FS}) + 
      getToken(2) + 
      new String(new byte[] {Client_Const.GS}) + 
      getToken(3) + 
      new String(new byte[] {Client_Const.STX}) + 
      getToken(4) + 
      new String(new byte[] {Client_Const.ETX}) + 
      getToken(5) + 
      new String(new byte[] {Client_Const.EOT});
  }
}

/**
 * Only checks whether the payload is a routing message and does not touch ripnodes, so the frame
 * that completes the connection is acknowledged but never queued.
 */
public boolean isMsgRipNodeInfo(LowLevelMsg ll_msg) {
  String payload = ll_msg.getPayload();

  if (payload != null && payload.length() > 0 && payload.charAt(0) == '{' /*JSON[0]*/) {
    JSONObject json = parseJSONObject(payload);

    if (json == null) {
      println("JSONObject in CheckForRipNodeInfo() could not be parsed");
    } else { 
      if (isRipNodeInfo(json))
      {
        return true;
      }
    }
  }
  
  return false;
}

/**
 * The dialog runs on its own thread, so the modal window does not block the state machine that
 * raised it.
 */
public void showWarning(String title, String msg) {
  WarningMsg = msg;
  WarningTitle = title;
  thread("showWarningDialog");
}

public void showWarningDialog() {      
  JOptionPane.showMessageDialog(null, WarningMsg,
    WarningTitle, JOptionPane.WARNING_MESSAGE);
}

/**
 * Writes only when the current link exists and is active; otherwise the message is dropped without
 * notice.
 */
public void sendMessage(String msg) {
  if ( i_CurrConnType == 0) {    
    if (myClient != null && myClient.active()) {
      myClient.write(msg );
      println("SENT: \n" + msg);
    }
  } else {
    if (mySerialClient != null && mySerialClient.active()) {
      mySerialClient.write(msg );
      println("SENT: \n" + msg);
    }
  }
}

/**
 * This connection state machine is stepped once per main frame. The flow is Connecting, then
 * WaitingForAck until the first routing message arrives, then Connected, alternating with
 * CheckAndSaveMsg for each received frame. The menu window's button events set the state from
 * that window's thread, so they wait for a step in progress to end.
 */
class LowLevelStatemachine {
  /**
   * Written only inside cyclic and btnConnect_Event, which are synchronized; getState reads it
   * without locking.
   */
  private int state;
  LowLevelStatemachine() {
    state = Client_LowLevelState.eIdle;
  }

  public int getState() {
    return state;
  }

  /**
   * Advances at most one state per call; draw() calls it 25 times per second.
   */
  public synchronized void cyclic() {    
    switch( state ) {
    case Client_LowLevelState.eIdle: 
      break;

    case Client_LowLevelState.eConnecting:

      if ( i_CurrConnType == 0) { 
        if (myClient != null && myClient.active()) {
          ResetClientTimer();
          state = Client_LowLevelState.eWaitingForAck;
          // The state changes before the request is sent, and the tick count has just been reset,
          // so the 20 s wait for a routing message starts now.
          sendMessage( s_JsonRequestMessage );
        } else if (ClientTimerCnt >= SOCKET_CONNECTION_TIMEOUT)
        {
          StopClientTimer();
          state = Client_LowLevelState.eDisconnecting;
          println("CONNECTION TO IP " + ip + " FAILED");   
          showWarning("Error", "CONNECTION TO IP " + ip + " FAILED");
        }
      } else
      {
        if (mySerialClient != null && mySerialClient.active()) {
          ResetClientTimer();
          state = Client_LowLevelState.eWaitingForAck;
          sendMessage( s_JsonRequestMessage );
        } else if (ClientTimerCnt >= SOCKET_CONNECTION_TIMEOUT)
        {
          StopClientTimer();
          state = Client_LowLevelState.eDisconnecting;
          println("CONNECTION TO " + ComPort + " FAILED");    
          showWarning("Error", "CONNECTION TO " + ComPort + " FAILED");
        }
      }
      break;

    case Client_LowLevelState.eConnected: 
      if ( i_CurrConnType == 0) {
        if (myClient == null)      
        {
          println("CONNECTION TO IP " + ip + " LOST");   
          showWarning("Error", "CONNECTION TO IP " + ip + " LOST");       
          state = Client_LowLevelState.eDisconnecting;
        } else if (myClient.active()) {
          if ( myClient.available() > 0) {
            // readStringUntil returns null until the end byte has arrived, so a partly received
            // frame stays buffered until a later step.
            inString = myClient.readStringUntil(Client_Const.EOT);
            if (inString != null) {

              // Parsing happens in the next step, so each received frame takes two steps: at 25
              // steps per second at most 12.5 frames per second are queued.
              state = Client_LowLevelState.eCheckAndSaveMsg;

              if (inString.length() > 0) {
                println("RECV: \n");
                println(inString);
              }
            }
          }
        } else {
          println("CONNECTION TO IP " + ip + " LOST");
          showWarning("Error", "CONNECTION TO IP " + ip + " LOST");       
          state = Client_LowLevelState.eDisconnecting;
        }
      } else {
        if (mySerialClient == null)
        {
          println("CONNECTION TO " + ComPort + " LOST"); 
          showWarning("Error", "CONNECTION TO " + ComPort + " LOST");           
          state = Client_LowLevelState.eDisconnecting;
        } else if (mySerialClient.active()) {
          if ( mySerialClient.available() > 0) {
            inString = mySerialClient.readStringUntil(Client_Const.EOT);
            if (inString != null) {
              state = Client_LowLevelState.eCheckAndSaveMsg;
              if (inString.length() > 0) {
                println("RECV: \n");
                println(inString);
              }
            }
          }
        } else {
          println("CONNECTION TO " + ComPort + " LOST"); 
          showWarning("Error", "CONNECTION TO " + ComPort + " LOST");           
          state = Client_LowLevelState.eDisconnecting;
        }
      }
      break;

    case Client_LowLevelState.eDisconnecting:
      // Cleans up and returns to idle in the same step, so a failed or stopped connection needs a
      // new button click to retry.
      Disconnect();
      state = Client_LowLevelState.eIdle;
      break;

    case Client_LowLevelState.eCheckAndSaveMsg:
      // Valid frames are queued for the canvas and acknowledged; an invalid one is only logged,
      // and the machine goes back to reading either way.
      LL_recvMsg = new LowLevelMsg(inString);
      if (  LL_recvMsg.frameValid()  )
      {
        LL_MsgQueue.add(LL_recvMsg);
        sendMessage(s_AckMessage);
      } else
      {
        println("Low Level Frame is INVALID!");
      }
      state = Client_LowLevelState.eConnected;
      break;

    // Acknowledges every valid frame, but only a routing message completes the connection; all
    // other frames are discarded until the 20 s limit ends the attempt.
    case Client_LowLevelState.eWaitingForAck: 

      if ( i_CurrConnType == 0) {
        // The timeout is checked both when incomplete data is waiting and when nothing has arrived
        // at all.
        if ( myClient.available() > 0) {
          inString = myClient.readStringUntil(Client_Const.EOT);        
          if (inString != null) { 
            LL_recvMsg = new LowLevelMsg(inString);

            if (  LL_recvMsg.frameValid()  ) {
              sendMessage(s_AckMessage);

              if (isMsgRipNodeInfo(LL_recvMsg))
              {
                gui.setConnected();
                StopClientTimer();
                state = Client_LowLevelState.eConnected;
                surface.setTitle(sProgramName + " v" + sVersion + " [CONNECTED TO " + ip +"]");
              }
            }
          } else if (ClientTimerCnt >= RIP_MSG_RCV_TIMEOUT) {
            StopClientTimer();
            state = Client_LowLevelState.eDisconnecting;
            println("CONNECTION TO IP " + ip + " FAILED");    
            showWarning("Error", "CONNECTION TO IP " + ip + " FAILED!\n\n"
              +"Please ensure that the operating mode \"network monitoring\" is activated in the device");
          }
        } else {
          if (ClientTimerCnt >= RIP_MSG_RCV_TIMEOUT)
          {
            StopClientTimer();
            state = Client_LowLevelState.eDisconnecting;
            println("CONNECTION TO IP " + ip + " FAILED");   
            showWarning("Error", "CONNECTION TO IP " + ip + " FAILED!\n\n"
              +"Please ensure that the operating mode \"network monitoring\" is activated in the device");
          }
        }
      } else
      {
        if ( mySerialClient.available() > 0) {
          inString = mySerialClient.readStringUntil(Client_Const.EOT);

          if (inString != null) {         
            LL_recvMsg = new LowLevelMsg(inString);

            if (  LL_recvMsg.frameValid()  )
            {
              sendMessage(s_AckMessage);

              if (isMsgRipNodeInfo(LL_recvMsg))
              {
                gui.setConnected();
                StopClientTimer();
                state = Client_LowLevelState.eConnected;
                surface.setTitle(sProgramName + " v" + sVersion + " [CONNECTED TO " + ComPort +"]");
              }
            }
          } else if (ClientTimerCnt >= RIP_MSG_RCV_TIMEOUT) {
            StopClientTimer();
            state = Client_LowLevelState.eDisconnecting;
            println("CONNECTION TO " + ComPort + " FAILED");    
            showWarning("Error", "CONNECTION TO " + ComPort + " FAILED!\n\n"
              +"Please ensure that the operating mode \"network monitoring\" is activated in the device");
          }
        } else {
          if (ClientTimerCnt >= RIP_MSG_RCV_TIMEOUT)
          {
            StopClientTimer();
            state = Client_LowLevelState.eDisconnecting;
            println("CONNECTION TO " + ComPort + " FAILED");  
            showWarning("Error", "CONNECTION TO " + ComPort + " FAILED!\n\n"
              +"Please ensure that the operating mode \"network monitoring\" is activated in the device");
          }
        }
      }
      break;

    default: 
      reset();
      break;
    }
  }

  /**
   * Holding the lock while changing state keeps a button click from landing in the middle of a
   * cyclic step; Connect runs after the state is already set to connecting.
   */
  public synchronized void btnConnect_Event(boolean b_ConnectedStatus) {    
    if (!b_ConnectedStatus) {
      state = Client_LowLevelState.eDisconnecting;
      println("Client btnConnect_Event: STATE SET TO eDisconnecting");
    } else {
      state = Client_LowLevelState.eConnecting;
      println("Client btnConnect_Event: STATE SET TO eConnecting");

      Connect();
    }
  }

  public void reset() {
    state = Client_LowLevelState.eIdle;
  }

  /**
   * Starts the connect thread, shows the connecting state in the menu and title, then starts the
   * timer, so the timeout also covers the time the connect thread needs.
   */
  public void Connect() {
    thread("startClient");
    gui.setConnecting();
    if ( i_CurrConnType == 0)
      surface.setTitle(sProgramName + " v" + sVersion + " [CONNECTING TO " + ip +"] ...");   
    else
      surface.setTitle(sProgramName + " v" + sVersion + " [CONNECTING TO " + ComPort +"] ...");   

    StartClientTimer();
  }

  /**
   * Shared by the state machine and both exit handlers; it resets the menu, closes the link and
   * drops queued frames.
   */
  public void Disconnect() {
    gui.setDisconnected();
    surface.setTitle(sProgramName + " v" + sVersion + " [DISCONNECTED]");   
    stopClient();
    LL_MsgQueue.clear();
  }
}

/**
 * IDs given to controls with setId; controlEvent and the right-click help both switch on them, and
 * controls without an ID are identified by name instead.
 */
public static final class GuiID {
  public static final int Gui_tabMenu = 1;
  public static final int Gui_tabLegend = 2;
  public static final int Gui_ScLConnectChoice = 3;  
  public static final int Gui_btnConnect = 4;
  public static final int Gui_btnConnectUSB = 5;
  public static final int Gui_chkLinkQuality = 6;
  public static final int Gui_btnLoadFloorMap = 7;
  public static final int Gui_btnRemoveFloorMap = 8;
  public static final int Gui_slNodeSize = 9;
  public static final int Gui_btnRemoveInactiveNodes = 10;
  public static final int Gui_slTransparencyBackgr = 11;
  public static final int Gui_stLinkQuality = 12;
}

/**
 * Used both as the menu font size and as a layout unit for checkbox sizes and text offsets.
 */
int FontSizeUsed = 14;
/**
 * Width of the preview's close cross as a fraction of the drop area; a 60 px wide area gives a 9
 * px cross.
 */
float FloorMapCloseBtnWidth = 0.15f;

CColor AhlbornTheme;
CColor AhlbornThemeLight;

Textlabel Gui_stIP, 
  Gui_stUSB, Gui_stConnectChoice, 
  Gui_stLinkQuality, Gui_stFloorMap, 
  Gui_stNodeSize, Gui_stTransparencyBackgr, 
  Gui_stLoadBackground, Gui_stLegendLink;

CheckBox Gui_chkLinkQuality;
Toggle Gui_tglRed, Gui_tglYellow, Gui_tglGreen;
ScrollableList Gui_ScLConnectChoice, Gui_ScLComPort, Gui_ScLBaudrate;

Group Gui_grLegendLink, Gui_grFloorMap, Gui_grLQ, Gui_grConnect, Gui_grConnectUSB, Gui_grConnectChoice, Gui_grNodeSettings;

Textfield Gui_tIP;
Textfield Gui_tFloorMapPath;

Button Gui_btnConnect, Gui_btnConnectUSB, 
  Gui_btnLoadFloorMap, 
  Gui_btnRemoveFloorMap, Gui_btnRemoveInactiveNodes;

Button Gui_ImgBtnRed, Gui_ImgBtnYellow, Gui_ImgBtnGreen;

Slider Gui_slNodeSize, Gui_slTransparencyBackgr;

Tab Gui_tabMenu, Gui_tabLegend;

CallbackListener toFront, close, LegendManualDeClick, LegendManualEnClick, LegendManualFrClick;

/**
 * Fixed-size lists from Arrays.asList, so a port change replaces the whole list instead of editing
 * it.
 */
List ConnectChoiceList, ComPortList, BaudrateList;
/**
 * Port count at the last check; the menu's draw() refreshes the port list whenever the current
 * count differs.
 */
int i_NumberOfPorts;
String detectedPort;
/**
 * 0 for TCP, 1 for serial, being the selected index of the connection-type list; both windows read
 * it.
 */
int i_CurrConnType;


/**
 * Creates a GView covering the whole window with the Java2D renderer and attaches CanvasViewer as
 * its listener, which does all canvas drawing.
 */
public void createCanvas() {
  G4P.messagesEnabled(true);
  G4P.setGlobalColorScheme(1);
  G4P.setMouseOverEnabled(false);

  // Both flags are still false at startup, so the first title always reads disconnected.
  if ( !bConnected && !bComConnected )
    surface.setTitle(sProgramName + " v" + sVersion + " [DISCONNECTED]");   
  else
    surface.setTitle(sProgramName + " v" + sVersion + " [CONNECTED]");   

  canvas = new GView(this, // this parameter is a PApplet
  0, 0, wWidth, wHeight, 
  "processing.awt.PGraphicsJava2D");

  canvas.setOpaque(true);
  viewerCanvas = new CanvasViewer();
  canvas.addListener(viewerCanvas);
  // Loaded once and played continuously; it is only drawn while connecting.
  myAnimation = new Gif(this, "orbit.gif");
  myAnimation.play();
}

// *******************************************************
// GUI CLASS BEGIN
// *******************************************************
public class GUI extends PApplet {

  /**
   * Menu window size, computed in the constructor before settings() uses it.
   */
  int iGuiWidth, iGuiHeight;
  String strWindowName;

  PApplet parent;

  Point posParent, posGui;
  int wParent, hParent;

  ControlP5 cp5;
  SDrop drop;

  MyDropListener mDropListener = null;
  boolean bGuiIsInitialized = false;

  int BackgroundCol = Col.MediumGreen;
  int MainTextCol = Col.DarkGreen;
  int SecTextColor = Col.White;

  /**
   * The menu is a third of the main window's width but at least 300 px, and as tall as it but at
   * least 600 px; e.g. a 1371 px main window gives 452 px. It sits 5 px to the left of the main
   * window.
   */
  GUI(PApplet _parent, Point _posParent, int _wParent, int _hParent, String _name, String sketchPath) {
    parent = _parent; 
    posParent = _posParent;
    wParent = _wParent;
    hParent = _hParent;
    strWindowName = _name;

    iGuiWidth = (int)(wParent *0.33f);
    if (iGuiWidth < 300)
      iGuiWidth = 300;  

    iGuiHeight = hParent;
    if (iGuiHeight < 600)
      iGuiHeight = 600;     

    posGui = new Point(posParent.x - iGuiWidth - 5, posParent.y);
    // runSketch opens the window on its own thread; settings() and setup() run there later, not
    // inside this constructor.
    PApplet.runSketch(new String[]{"--sketch-path="+sketchPath, this.getClass().getName()}, this);
  } 

  public void settings() { 
    size(iGuiWidth, iGuiHeight);
  } 

  public void setup() {

    surface.setLocation((int)posGui.x, (int)posGui.y);
    surface.setTitle(strWindowName);

    if (icon != null)
      surface.setIcon(icon);

    Label.setUpperCaseDefault(false);

    cp5 = new ControlP5(this);
    // Automatic drawing is off because draw() clears the window first and then draws the controls
    // itself.
    cp5.setAutoDraw(false);

    drop = new SDrop(this);
    // This sketch receives every mouse event and feeds ControlP5's pointer itself, which lets
    // right clicks open help pages without also activating controls.
    registerMethod("mouseEvent", this);
    cp5.getPointer().enable();

    // opens a scrollable list when the mouse enters it
    toFront = new CallbackListener() {
      // Bringing the list to the front keeps its opened items above controls created later.
      public void controlEvent(CallbackEvent theEvent) {
        theEvent.getController().bringToFront();
        ((ScrollableList)theEvent.getController()).open();
      }
    };  

    // closes a scrollable list when the mouse leaves it
    close = new CallbackListener() {
      public void controlEvent(CallbackEvent theEvent) {
        ((ScrollableList)theEvent.getController()).close();
      }
    };

    //LegendManualE Click
    LegendManualDeClick = new CallbackListener() {
      // Opens the PDF manual from the data folder with the system's default program.
      public void controlEvent(CallbackEvent theEvent) {
        launch(new String [] { dataPath(ManualDEPath) });
      }
    };

    cp5.getProperties().setFormat(ControlP5.SERIALIZED);

    // Fonts and lists must exist before the groups are built, since every control uses them.
    InitFonts();
    InitLists();

    cp5.setFont(FontArialSmall);
    cp5.setColorForeground(Col.Blue);
    cp5.setColorBackground(MainTextCol);
    cp5.setColorActive(BackgroundCol);

    AhlbornTheme = new CColor(Col.Blue, 
    MainTextCol, 
    BackgroundCol, 
    Col.White, 
    Col.White);    
    AhlbornThemeLight = new CColor(Col.Blue, 
    MainTextCol, 
    BackgroundCol, 
    Col.White, 
    Col.White); 

    // Tabs are created first because the layout below starts from the settings tab's height.
    Gui_CreateTabs();

    //ALL GROUPS MUST HAVE ONLY ABSOLUTE CORDINATES AND NOT RELATIVE
    //SO PLACE THEM ONE BY ONE IN THE SAME ORDER AS THEY ARE CREATED

    int YSpacing = 5;
    int XPadding = 5;
    // Layout runs top to bottom, tracking the height still free. E.g. with a 771 px window the tab
    // is 23 px high, the type group is placed at y = 20 + 23 = 43 and is 46 px high, and the next
    // group starts at 94.
    int RemainingHeight = iGuiHeight - Gui_tabMenu.getHeight();

    //SECOND LAYER OF ABSOLUTE POINTS HERE
    Point connGroupChoicePos = new Point( 0 + XPadding, posGui.y + (iGuiHeight - RemainingHeight));
    int connGroupChoiceWidth = iGuiWidth - 2 * XPadding;
    int connGroupChoiceHeight = (int)(0.06f*iGuiHeight);
    RemainingHeight = RemainingHeight - connGroupChoiceHeight - YSpacing;

    Point connGroupPos = new Point( 0 + XPadding, posGui.y + (iGuiHeight - RemainingHeight));
    int connGroupWidth = iGuiWidth - 2 * XPadding;
    int connGroupHeight = (int)(0.1f*iGuiHeight);
    RemainingHeight = RemainingHeight - connGroupHeight - YSpacing;  

    Point LinkQualityGroupPos = new Point( 0 + XPadding, posGui.y + (iGuiHeight - RemainingHeight));
    int LinkQualityGroupWidth = iGuiWidth - 2 * XPadding;
    int LinkQualityGroupHeight = (int)(0.1f*iGuiHeight);
    Gui_CreateLQCheckBoxGroup(LinkQualityGroupPos, LinkQualityGroupWidth, LinkQualityGroupHeight);
    RemainingHeight = RemainingHeight - LinkQualityGroupHeight - YSpacing;  

    Point NodeSettingsGroupPos = new Point( 0 + XPadding, posGui.y + (iGuiHeight - RemainingHeight));
    int NodeSettingsWidth = iGuiWidth - 2 * XPadding;
    int NodeSettingsHeight = (int)(0.17f*iGuiHeight);
    Gui_CreateNodeSettingsGroup(NodeSettingsGroupPos, NodeSettingsWidth, NodeSettingsHeight);
    RemainingHeight = RemainingHeight - NodeSettingsHeight - YSpacing;  

    Point FloorMapGroupPos = new Point( 0 + XPadding, posGui.y + (iGuiHeight - RemainingHeight));
    int FloorMapGroupWidth = iGuiWidth - 2 * XPadding;
    int FloorMapGroupHeight = (int)(0.26f*iGuiHeight);
    Gui_CreateFloorMapGroup(FloorMapGroupPos, FloorMapGroupWidth, FloorMapGroupHeight);
    RemainingHeight = RemainingHeight - FloorMapGroupHeight - YSpacing;  


    //CREATE THE GROUPS HERE
    Gui_CreateConnectGroup(connGroupPos, connGroupWidth, connGroupHeight);
    // Both connection groups share one rectangle; only one is visible at a time, chosen by the
    // connection-type list.
    Gui_CreateConnectGroupUSB(connGroupPos, connGroupWidth, connGroupHeight);
    Gui_CreateConnectChoiceGroup(connGroupChoicePos, connGroupChoiceWidth, connGroupChoiceHeight);

    // Runs after every control exists because it sets their values; bGuiIsInitialized is still
    // false, so any events these calls raise cannot copy half-loaded values back into config.
    LoadGUIConfigFromFile();

    bGuiIsInitialized = true;

    //LEGEND DRAWPOS
    AhlbornUrlPos = new Point(5, height - 5);
    AhlbornLogoPos = new Point(5, height - 35);


    YSpacing = 5;
    XPadding = 5;
    // Layout restarts from the top for the manuals tab, which holds only the legend group.
    RemainingHeight = iGuiHeight - Gui_tabMenu.getHeight();

    Point connGroupLegendLink = new Point( 0 + XPadding, posGui.y + (iGuiHeight - RemainingHeight));
    int connGroupLegendLinkWidth = iGuiWidth - 2 * XPadding;
    int connGroupLegendLinkHeight = (int)(0.2f*iGuiHeight);
    RemainingHeight = RemainingHeight - connGroupChoiceHeight - YSpacing;     

    Gui_CreateLegendLinkGroup(connGroupLegendLink, connGroupLegendLinkWidth, connGroupLegendLinkHeight);
  }

  public void mouseEvent(MouseEvent theEvent) {
    // Right-button presses open context help. Right and middle button events are not passed on
    // to the controls; all others update the ControlP5 pointer.
    if ( theEvent.getButton() == RIGHT || theEvent.getButton() == CENTER) {
      if ( theEvent.getButton() == RIGHT && theEvent.getAction() == MouseEvent.PRESS )      
        handleRightMouseClick(theEvent);
    } else
    {
      if ( theEvent.getAction() == MouseEvent.PRESS )        
        cp5.getPointer().pressed();
      else if (theEvent.getAction() == MouseEvent.RELEASE)
        cp5.getPointer().released(); 

      cp5.getPointer().set(mouseX, mouseY);
    }
  }

  /**
   * Looks at the first control under the pointer and opens the help page for its ID; controls
   * without an ID fall back to a lookup by name, and anything else only logs that no help exists.
   */
  public void handleRightMouseClick(MouseEvent theEvent) {
    println("RIGHT MOUSE CLICKED");
    println( cp5.getWindow().getMouseOverList() );

    if (!cp5.getWindow().getMouseOverList().isEmpty()) {
      Controller controller = ((Controller) cp5.getWindow().getMouseOverList().get(0));

      if ( controller != null)
      {
        println( "Controller ID: " + controller.getId() + ", Name: " + controller.getName() );
      }

      switch( controller.getId() ) {
      case GuiID.Gui_ScLConnectChoice:
        launch(new String [] { dataPath("doc/MeshViewer20.htm") });
        break;
      case GuiID.Gui_btnConnect: 
        launch(new String [] { dataPath("doc/MeshViewer6.htm") });
        break;
      case GuiID.Gui_btnConnectUSB: 
        launch(new String [] { dataPath("doc/MeshViewer4.htm") });
        break;
      case GuiID.Gui_chkLinkQuality: 
        break;        
      case GuiID.Gui_btnLoadFloorMap:   
        launch(new String [] { dataPath("doc/MeshViewer14.htm") });
        break;
      case GuiID.Gui_btnRemoveFloorMap:   
        launch(new String [] { dataPath("doc/MeshViewer14.htm") });
        break;        
      case GuiID.Gui_slNodeSize:  
        launch(new String [] { dataPath("doc/MeshViewer12.htm") });
        break;
      case GuiID.Gui_btnRemoveInactiveNodes:  
        launch(new String [] { dataPath("doc/MeshViewer13.htm") });
        break;
      case GuiID.Gui_slTransparencyBackgr:  
        launch(new String [] { dataPath("doc/MeshViewer29.htm") });
        break;      
      default:
        // The checkbox items are named after their labels, so Low, Middle and High reach the
        // link-quality page by name.
        String name = controller.getName();
        switch( name ) {
        case "Gui_stLinkQuality": 
        case "High": 
        case "Middle": 
        case "Low": 
        case "Gui_stHigh": 
        case "Gui_stMiddle": 
        case "Gui_stLow": 

          launch(new String [] { dataPath("doc/MeshViewer9.htm") });
          break;
        case "Gui_ScLComPort": 

          launch(new String [] { dataPath("doc/MeshViewer21.htm") });
          break;  
        case "Gui_ScLBaudrate": 

          launch(new String [] { dataPath("doc/MeshViewer22.htm") });
          break;  
        case "Gui_tIP": 

          launch(new String [] { dataPath("doc/MeshViewer17.htm") });
          break;  


        default: 
          println("No help for this controller" );
          break;
        }
      }
    }
  }

  /**
   * Clears the window every frame, draws the controls, checks for added or removed serial ports
   * and draws the drop area last so it sits above the controls.
   */
  public void draw() {
    background(255);
    cp5.draw();

    DetectNewComDevices();

    textAlign(TOP, LEFT);
    drawAhlbornLogoAndUrl();

    if (mDropListener != null)
      mDropListener.draw();
  }

  public void keyPressed() {
    if (keyCode == KeyEvent.VK_F1) {  
      launch(new String [] { dataPath(ManualDocPath) });
    }
  }

  public void drawAhlbornLogoAndUrl()
  {
    fill(MainTextCol);
    textSize(15);

    text(sAhlbornUrl, AhlbornUrlPos.x, AhlbornUrlPos.y);    
    if (ImgAhlbornLogo != null) {
      // The logo is scaled to the width of the URL text so both line up.
      ImgAhlbornLogo.resize( (int)textWidth(sAhlbornUrl), 0);
      image(ImgAhlbornLogo, AhlbornUrlPos.x, height-35);
    }
  }

  public void InitFonts() {
    FontArialSmall =  new ControlFont(createFont("Arial", 10));
    FontArialMiddle = new ControlFont(createFont("Arial", FontSizeUsed));
    FontArialMiddleBold = new ControlFont(createFont("Arial Bold", FontSizeUsed));
    FontArialBig = new ControlFont(createFont("Arial", 25));
  }

  /**
   * When no serial port exists a placeholder entry keeps index 0 valid for the port list.
   */
  public void InitLists() {
    //INIT CHOICE LIST
    ConnectChoiceList = Arrays.asList("TCP/IP", "USB (COM)");

    //INIT BAUDRATE LIST
    BaudrateList = Arrays.asList("115200", "230400", "460800", "921600");

    //INIT COM PORT LIST
    String[] ports = Serial.list();
    // Stored so DetectNewComDevices can notice a change in the port count later.
    i_NumberOfPorts = Serial.list().length;

    if ( ports.length == 0 ) {
      ComPortList = Arrays.asList("-----");
      detectedPort = "-----";
    } else {
      ComPortList = Arrays.asList(ports);         
      detectedPort = Serial.list()[0]; // FIRST PORT IS DEFAULT PORT
    }
  }

  /**
   * When more ports exist, the new one is the port that differs from every old entry, and it is
   * selected. When fewer exist, the selection resets to the first port if the chosen port
   * disappeared, and an active serial connection is then closed; else it follows the chosen port.
   */
  public void RefreshComPortList() {

    if ( Serial.list().length != 0) {
      if (Serial.list().length > i_NumberOfPorts) {
        println("COM DEVICE plug in");
        // the new port is the one not found in the old list
        for (int i = 0; i < Serial.list().length; i++) {
          for (int j = 0; j < i_NumberOfPorts; j++) {
            // E.g. old ports [COM1, COM3] and new ports [COM1, COM3, COM4]: COM1 and COM3 match an
            // old entry and stop the inner loop, COM4 matches none, so the last comparison records
            // it as detected.
            if (!Serial.list()[i].equals(ComPortList.get(j))) {
              if (j == i_NumberOfPorts-1)
                detectedPort = Serial.list()[i];
            } else 
            {
              break;
            }
          }
        }

        println("detectedPort is: " + detectedPort);

        ComPortList = Arrays.asList(Serial.list());
        Gui_ScLComPort.clear();
        Gui_ScLComPort.addItems(ComPortList);

        // Selects the newly detected port so a just plugged-in device is ready to connect.
        for (int i = 0; i < ComPortList.size(); i++) {
          if (ComPortList.get(i).equals(detectedPort)) {
            Gui_ScLComPort.setValue(i);
            break;
          }
        }
      } else
      {
        // COM DEVICE plug out
        println("COM DEVICE plug out");
        // The chosen port is read from the old list before the list is replaced, since the list
        // value is only an index.
        String CurrentComPort = ComPortList.get((int)Gui_ScLComPort.getValue()).toString();
        boolean CurrentComPortRemoved = true;

        for (int i = 0; i < Serial.list().length; i++) { 
          if (Serial.list()[i].equals(CurrentComPort))
          {
            CurrentComPortRemoved = false;
            break;
          }
        }

        ComPortList = Arrays.asList(Serial.list());
        Gui_ScLComPort.clear();
        Gui_ScLComPort.addItems(ComPortList);

        if (CurrentComPortRemoved)
        {
          Gui_ScLComPort.setValue(0);

          // A link on a port that has disappeared is shut down the same way as a click on
          // Disconnect.
          if (bComConnected) {
            viewerCanvas.btnConnect_Event(false);
            LL_statemachine.btnConnect_Event(false);
          }
        } else
          Gui_ScLComPort.setValue(ComPortList.indexOf(CurrentComPort));
      }
    } else
    {
      // With no ports left the list shows only the placeholder entry.
      ComPortList = Arrays.asList("-----");
      Gui_ScLComPort.clear();
      Gui_ScLComPort.addItems(ComPortList); 
      Gui_ScLComPort.setValue(0);
    }
  }

  public void DetectNewComDevices() {

    // The count is updated after the refresh so RefreshComPortList can still compare against the
    // old count.
    if ( Serial.list().length != i_NumberOfPorts) {
      RefreshComPortList();
      i_NumberOfPorts = Serial.list().length;
    }
  }


  /**
   * Renames the default tab to SETTINGS and adds a MANUALS tab, both 3% of the window height.
   */
  public void Gui_CreateTabs() {
    Gui_tabMenu = cp5.getTab("default")
      .activateEvent(true)
      .setLabel("SETTINGS")
      .setHeight((int)(0.03f*iGuiHeight))
      .setId(GuiID.Gui_tabMenu);

    Gui_tabLegend = cp5.addTab("Gui_tabLegend")
      .activateEvent(true)
      .setLabel("MANUALS")
      .setHeight((int)(0.03f*iGuiHeight))
      .setId(GuiID.Gui_tabLegend);

    Gui_tabLegend.setVisible(true);
  }


  /**
   * A label followed by the type list, laid out left to right; the list takes whatever width is
   * left after the label.
   */
  public void Gui_CreateConnectChoiceGroup(Point destPos, int iWidth, int iHeight) {

    int XSpacing = 10;
    int RemainingWidthSpace = iWidth;

    Gui_grConnectChoice = cp5.addGroup("Gui_grConnectChoice")
      .setPosition(destPos.x, destPos.y)
      .setWidth(iWidth)
      .setHeight(iHeight)
      .setBackgroundHeight(iHeight)
      .setBackgroundColor(BackgroundCol)
      .setFont(FontArialMiddle)
      .hideBar()
      .setLabel("Choose Connection:");

    Point centerPos = new Point(0.5f*Gui_grConnectChoice.getWidth(), 0.5f*Gui_grConnectChoice.getHeight());

    Gui_stConnectChoice = cp5.addTextlabel("Gui_stConnectChoice")
      .setText("Connection Type:")
      .setPosition(iWidth-RemainingWidthSpace, (int)(centerPos.y-FontSizeUsed/2))
      .setFont(FontArialMiddle)
      .setGroup(Gui_grConnectChoice)
      .setColorValue(MainTextCol)
      ;

    int TxtWidth = ControlFont.getWidthFor("Connection Type:", Gui_stConnectChoice.getCaptionLabel(), getGraphics());
    RemainingWidthSpace = RemainingWidthSpace - TxtWidth - 7*XSpacing - FontSizeUsed/2;


    Gui_ScLConnectChoice = cp5.addScrollableList("Choose Connection Type")
      .setPosition(iWidth - RemainingWidthSpace, (int)(centerPos.y - (int)(0.4f*iHeight)))
      .setSize(RemainingWidthSpace - 5, iGuiHeight ) //ONLY SIZE OF OPEN LIST IS CHANGED - WHEN IS CLOSED INITIAL SIZE IS USED
      .setBarHeight((int)(0.8f*iHeight))
      .setItemHeight((int)(0.8f*iHeight))
      .addItems(ConnectChoiceList)
      .setType(1)
      .setValue(0)
      .setBackgroundColor(Col.White)
      .onEnter(toFront)
      .onLeave(close)
      .setOpen(false)
      .setId(GuiID.Gui_ScLConnectChoice)
      .setGroup(Gui_grConnectChoice)
      .bringToFront()
      ;
  }

  /**
   * IP label, a text field at 55% of the group width and a connect button taking the remaining
   * width, laid out left to right.
   */
  public void Gui_CreateConnectGroup(Point destPos, int iWidth, int iHeight) {
    int XSpacing = 10;
    int RemainingWidthSpace = iWidth;

    Gui_grConnect = cp5.addGroup("Gui_grConnect")
      .setPosition(destPos.x, destPos.y)
      .setWidth(iWidth)
      .setHeight(iHeight)
      .setBackgroundHeight(iHeight)
      .setBackgroundColor(BackgroundCol)
      .setFont(FontArialMiddle)
      .hideBar()
      .setLabel("Connection");

    Point centerPos = new Point(0.5f*Gui_grConnect.getWidth(), 0.5f*Gui_grConnect.getHeight());

    Gui_stIP = cp5.addTextlabel("Gui_stIP")
      .setText("IP:")
      .setPosition(iWidth-RemainingWidthSpace, (int)(centerPos.y-FontSizeUsed/2))
      .setFont(FontArialMiddle)
      .setGroup(Gui_grConnect)
      .setColorValue(MainTextCol)
      ;

    int TxtWidth = ControlFont.getWidthFor("IP:", Gui_stIP.getCaptionLabel(), getGraphics());
    RemainingWidthSpace = RemainingWidthSpace - TxtWidth - XSpacing - FontSizeUsed/2;

    Gui_tIP = cp5.addTextfield("Gui_tIP")
      .setPosition(iWidth-RemainingWidthSpace, (int)(centerPos.y - (int)(0.25f*iHeight)))
      .setSize((int)(0.55f*iWidth), (int)(0.5f*iHeight))
      .setFont(FontArialMiddle)
      .setAutoClear(false)
      .setText("192.168.111.169")
      .setGroup(Gui_grConnect)
      ;

    Gui_tIP.getCaptionLabel().setVisible(false);
    RemainingWidthSpace = RemainingWidthSpace - Gui_tIP.getWidth() - XSpacing;

    Gui_btnConnect = cp5.addButton("Gui_btnConnect")
      .setPosition(iWidth-RemainingWidthSpace, (int)(centerPos.y - (int)(0.25f*iHeight)))
      .setSize(RemainingWidthSpace - 5, (int)(0.5f*iHeight))
      .setFont(FontArialMiddle)
      .setColorActive(Col.LightGreen)
      .setId(GuiID.Gui_btnConnect)
      .setGroup(Gui_grConnect)
      ;

    Gui_btnConnect.getCaptionLabel().setText("Connect");
    RemainingWidthSpace = RemainingWidthSpace - Gui_btnConnect.getWidth() - XSpacing;
  }

  /**
   * Port list and baud list each take a quarter of the width, with the connect button filling the
   * rest; the group stays hidden until serial is chosen.
   */
  public void Gui_CreateConnectGroupUSB(Point destPos, int iWidth, int iHeight) {
    int XSpacing = 10;
    int RemainingWidthSpace = iWidth;

    Gui_grConnectUSB = cp5.addGroup("Gui_grConnectUSB")
      .setPosition(destPos.x, destPos.y)
      .setWidth(iWidth)
      .setHeight(iHeight)
      .setBackgroundHeight(iHeight)
      .setBackgroundColor(BackgroundCol)
      .setFont(FontArialMiddle)
      .hideBar()
      .setLabel("Connection");

    Point centerPos = new Point(0.5f*Gui_grConnect.getWidth(), 0.5f*Gui_grConnect.getHeight());

    Gui_stUSB = cp5.addTextlabel("Gui_stUSB")
      .setText("COM:")
      .setPosition(iWidth-RemainingWidthSpace, (int)(centerPos.y-FontSizeUsed/2))
      .setFont(FontArialMiddle)
      .setGroup(Gui_grConnectUSB)
      .setColorValue(MainTextCol)
      ;

    int TxtWidth = ControlFont.getWidthFor("COM:", Gui_stIP.getCaptionLabel(), getGraphics());
    RemainingWidthSpace = RemainingWidthSpace - TxtWidth - XSpacing - FontSizeUsed/2;

    Gui_ScLComPort = cp5.addScrollableList("Gui_ScLComPort")
      .setPosition(iWidth-RemainingWidthSpace, (int)(centerPos.y - (int)(0.25f*iHeight)))
      .setSize((int)(0.25f*iWidth), iGuiHeight)
      .setBarHeight((int)(0.5f*iHeight))
      .setItemHeight((int)(0.5f*iHeight))
      .addItems(ComPortList)
      .setType(1)
      .setValue(0)
      .onEnter(toFront)
      .onLeave(close)
      .setOpen(false)
      .setFont(FontArialMiddle)
      .setGroup(Gui_grConnectUSB)
      ;

    RemainingWidthSpace = RemainingWidthSpace - Gui_ScLComPort.getWidth() - XSpacing;

    Gui_ScLBaudrate = cp5.addScrollableList("Gui_ScLBaudrate")
      .setPosition(iWidth-RemainingWidthSpace, (int)(centerPos.y - (int)(0.25f*iHeight)))
      .setSize((int)(0.25f*iWidth), iGuiHeight)
      .setBarHeight((int)(0.5f*iHeight))
      .setItemHeight((int)(0.5f*iHeight))
      .addItems(BaudrateList)
      .setType(1)
      .setValue(3)
      .onEnter(toFront)
      .onLeave(close)
      .setOpen(false)
      .setFont(FontArialMiddle)
      .setGroup(Gui_grConnectUSB)
      ;

    RemainingWidthSpace = RemainingWidthSpace - Gui_ScLBaudrate.getWidth() - XSpacing;

    Gui_btnConnectUSB = cp5.addButton("Gui_btnConnectUSB")
      .setPosition(iWidth-RemainingWidthSpace, (int)(centerPos.y - (int)(0.25f*iHeight)))
      .setSize(RemainingWidthSpace - 5, (int)(0.5f*iHeight))
      .setFont(FontArialMiddle)
      .setColorActive(Col.LightGreen)
      .setId(GuiID.Gui_btnConnectUSB)
      .setGroup(Gui_grConnectUSB)
      ;

    Gui_btnConnectUSB.getCaptionLabel().setText("Connect");
    RemainingWidthSpace = RemainingWidthSpace - Gui_btnConnect.getWidth() - XSpacing;

    Gui_grConnectUSB.setVisible(false);
  }  

  /**
   * Three toggles with values 1 to 3 and matching text labels, each with an arrow icon of its link
   * colour underneath.
   */
  public void Gui_CreateLQCheckBoxGroup(Point destPos, int iWidth, int iHeight) {

    int RemainingWidthSpace; 
    int XSpacing = 10;
    int YSpacing = 10; 
    RemainingWidthSpace = iWidth;
    int RemainingHeightSpace = iHeight - YSpacing;


    Gui_grLQ = cp5.addGroup("Gui_grLQ")
      .setPosition(destPos.x, destPos.y)
      .setWidth(iWidth)
      .setHeight(iHeight)
      .setBackgroundHeight(iHeight)
      .setBackgroundColor(BackgroundCol)
      .setFont(FontArialMiddle)
      .hideBar()
      .setLabel("Link Quality");

    Gui_stLinkQuality = cp5.addTextlabel("Gui_stLinkQuality")
      .setText("Show Link Quality:")
      .setPosition(iWidth - RemainingWidthSpace, iHeight - RemainingHeightSpace)
      .setFont(FontArialMiddle)
      .setGroup(Gui_grLQ)
      .setColorValue(MainTextCol)
      ;

    int TxtWidth = ControlFont.getWidthFor("Show Link Quality:", Gui_grLQ.getCaptionLabel(), getGraphics());
    RemainingWidthSpace = RemainingWidthSpace - TxtWidth - XSpacing - FontSizeUsed/2;
    RemainingHeightSpace =  RemainingHeightSpace - YSpacing;

    // The active image shows a white cross; the inactive one draws the cross in the fill colour,
    // so the box looks empty.
    PImage cross_active =  drawCross( FontSizeUsed, FontSizeUsed, MainTextCol, Col.White );
    PImage cross_inactive = drawCross( FontSizeUsed, FontSizeUsed, MainTextCol, MainTextCol );

    // Each column gets a third of the width left after the label, minus two spacings.
    int LinkQualityItemSpacing = (int)(0.33f*(RemainingWidthSpace-2*XSpacing));

    // add a new checkbox
    Gui_chkLinkQuality = cp5.addCheckBox("Gui_chkLinkQuality")
      .setPosition(iWidth - RemainingWidthSpace, iHeight - RemainingHeightSpace - FontSizeUsed/2)
      .setSize(FontSizeUsed, FontSizeUsed)
      .setItemsPerRow(3)
      .setSpacingColumn(LinkQualityItemSpacing)
      .setColorActive(Col.LightGreen)
      .addItem("Low", 1)
      .addItem("Middle", 2)
      .addItem("High", 3)
      .activateAll()
      .setImage(cross_inactive, 0)
      .setImage(cross_active, 2)
      .setId(GuiID.Gui_chkLinkQuality)
      .setGroup(Gui_grLQ)
      ;

    // Labels for rect Buttons
    cp5.addTextlabel("Gui_stLow")
      .setText("Low")
      .setPosition(iWidth - RemainingWidthSpace + FontSizeUsed, iHeight - RemainingHeightSpace - FontSizeUsed/2)
      .setGroup(Gui_grLQ)
      ;

    cp5.addTextlabel("Gui_stMiddle")
      .setText("Middle")
      .setPosition(2*FontSizeUsed + (iWidth - RemainingWidthSpace) + LinkQualityItemSpacing, iHeight - RemainingHeightSpace - FontSizeUsed/2)
      .setGroup(Gui_grLQ)
      ;     

    cp5.addTextlabel("Gui_stHigh")
      .setText("High")
      .setPosition(3*FontSizeUsed + (iWidth - RemainingWidthSpace) + LinkQualityItemSpacing + LinkQualityItemSpacing, iHeight - RemainingHeightSpace - FontSizeUsed/2)
      .setGroup(Gui_grLQ)
      ; 

    RemainingHeightSpace =  RemainingHeightSpace - YSpacing - Gui_chkLinkQuality.getHeight();

    // Items are in creation order, so Low drives the red arrows of cost 4, Middle the orange of
    // cost 2 and High the green of cost 1.
    Gui_tglRed    = Gui_chkLinkQuality.getItem(0);
    Gui_tglYellow = Gui_chkLinkQuality.getItem(1);
    Gui_tglGreen  = Gui_chkLinkQuality.getItem(2);

    RemainingWidthSpace = iWidth;

    // Icons are scaled to 2.5 times the toggle width; a 14 px toggle gives 35 px wide arrows.
    int ArrowIconWidth = (int)(2.5f * Gui_tglRed.getWidth());
    ImgRedArrow.resize(ArrowIconWidth, 0);
    ImgYellowArrow.resize( ArrowIconWidth, 0);
    ImgGreenArrow.resize(ArrowIconWidth, 0);

    cp5.addIcon("iconRed", 10)
      .setPosition((int)(Gui_chkLinkQuality.getPosition()[0] + Gui_tglRed.getPosition()[0]), iHeight - RemainingHeightSpace)
      .setImage(ImgRedArrow)
      .setGroup(Gui_grLQ)
      ;

    cp5.addIcon("iconYellow", 10)
      .setPosition((int)(Gui_chkLinkQuality.getPosition()[0] + Gui_tglYellow.getPosition()[0]), iHeight - RemainingHeightSpace)
      .setImage(ImgYellowArrow)
      .setGroup(Gui_grLQ)
      ;


    cp5.addIcon("iconGreen", 10)
      .setPosition((int)(Gui_chkLinkQuality.getPosition()[0] + Gui_tglGreen.getPosition()[0]), iHeight - RemainingHeightSpace)
      .setImage(ImgGreenArrow)
      .setGroup(Gui_grLQ)
      ;
  }

  /**
   * A square load button at the right, which also serves as the drop area and map preview, with a
   * transparency slider from 0 to 100 below it.
   */
  public void Gui_CreateFloorMapGroup(Point destPos, int iWidth, int iHeight) {

    int RemainingWidthSpace; 
    int XSpacing = 10;
    int YSpacing = 10; 
    RemainingWidthSpace = iWidth;
    int RemainingHeightSpace = iHeight - YSpacing;

    Gui_grFloorMap = cp5.addGroup("Gui_grFloorMap")
      .setPosition(destPos.x, destPos.y)
      .setWidth(iWidth)
      .setHeight(iHeight)
      .setBackgroundHeight(iHeight)
      .setBackgroundColor(BackgroundCol)
      .setFont(FontArialMiddle)
      .hideBar()
      .setLabel("Floor Map");

    Gui_stFloorMap = cp5.addTextlabel("Gui_stFloorMap")
      .setText("Floor Map:")
      .setFont(FontArialMiddle)
      .setGroup(Gui_grFloorMap)
      .setColorValue(MainTextCol)
      ;

    int TxtWidth = ControlFont.getWidthFor("Floor Map:", Gui_stFloorMap.getCaptionLabel(), getGraphics());
    RemainingWidthSpace = RemainingWidthSpace - TxtWidth - 2*XSpacing - FontSizeUsed/2;

    // Width and height both come from the remaining height, which makes the load button square.
    Gui_btnLoadFloorMap = cp5.addButton("Gui_btnLoadFloorMap")
      .setPosition(iWidth-0.7f*RemainingHeightSpace - 5, iHeight - RemainingHeightSpace - FontSizeUsed/2)
      .setSize((int)(0.7f*RemainingHeightSpace), (int)(0.7f*RemainingHeightSpace))
      .setFont(FontArialMiddle)
      .setColorActive(Col.LightGreen)
      .setId(GuiID.Gui_btnLoadFloorMap)
      .setGroup(Gui_grFloorMap)
      ;

    Gui_btnLoadFloorMap.getCaptionLabel().setText("Load");

    // The label is centred vertically on the load button.
    Gui_stFloorMap.setPosition(0, (int)(0.5f*Gui_btnLoadFloorMap.getHeight() + Gui_btnLoadFloorMap.getPosition()[1] - FontSizeUsed/2) );

    RemainingWidthSpace = RemainingWidthSpace - Gui_btnLoadFloorMap.getWidth() - XSpacing;

    Gui_btnRemoveFloorMap = cp5.addButton("Gui_btnRemoveFloorMap")
      .setPosition(iWidth-RemainingWidthSpace, iHeight - RemainingHeightSpace - FontSizeUsed/2)
      .setSize(RemainingWidthSpace - 5, (int)(0.33f*Gui_btnLoadFloorMap.getWidth()))
      .setFont(FontArialMiddle)
      .setColorActive(Col.LightGreen)
      .setId(GuiID.Gui_btnRemoveFloorMap)
      .setGroup(Gui_grFloorMap)
      ;
    // The remove button stays hidden; the map is removed through the red cross on the preview
    // instead.
    Gui_btnRemoveFloorMap.setVisible(false);
    Gui_btnRemoveFloorMap.getCaptionLabel().setText("Remove");

    RemainingWidthSpace = iWidth;
    RemainingHeightSpace = RemainingHeightSpace - Gui_btnLoadFloorMap.getHeight() - YSpacing;

    Gui_stTransparencyBackgr = cp5.addTextlabel("Gui_stTransparencyBackgr")
      .setText("Transparency [%]:")
      .setPosition(iWidth - RemainingWidthSpace, iHeight - RemainingHeightSpace)
      .setFont(FontArialMiddle)
      .setGroup(Gui_grFloorMap)
      .setColorValue(MainTextCol)
      ;


    TxtWidth = ControlFont.getWidthFor("Transparency [%]:", Gui_stTransparencyBackgr.getCaptionLabel(), getGraphics());
    RemainingWidthSpace = RemainingWidthSpace - TxtWidth - 4*XSpacing - FontSizeUsed/2;

    Gui_slTransparencyBackgr = cp5.addSlider("Gui_slTransparencyBackgr")
      .setPosition(iWidth - RemainingWidthSpace, iHeight - RemainingHeightSpace - FontSizeUsed/2)
      .setRange(0, 100)
      .setValue(20)
      .setSize(RemainingWidthSpace - 5, 2* FontSizeUsed)
      .setFont(FontArialMiddle)
      .setColorActive(Col.Blue)
      .setColorForeground(Col.LightGreen)
      .setSliderMode(Slider.FLEXIBLE)
      .setGroup(Gui_grFloorMap)
      .setId(GuiID.Gui_slTransparencyBackgr)
      ;

    Gui_slTransparencyBackgr.getCaptionLabel().setVisible(false);
    RemainingWidthSpace = RemainingWidthSpace - Gui_slTransparencyBackgr.getWidth() - XSpacing;
    RemainingHeightSpace = RemainingHeightSpace - YSpacing - Gui_slTransparencyBackgr.getHeight();

    // The drop area covers exactly the load button, so the preview and its close cross are drawn
    // over that button.
    mDropListener = new MyDropListener((int)Gui_btnLoadFloorMap.getAbsolutePosition()[0], (int)Gui_btnLoadFloorMap.getAbsolutePosition()[1], 
    Gui_btnLoadFloorMap.getWidth(), Gui_btnLoadFloorMap.getHeight()
      );

    drop.addDropListener(mDropListener);
  }

  /**
   * Node-size slider from 1 to 100, defaulting to 50, and a button to remove inactive nodes below
   * it; the group is then trimmed to the height actually used.
   */
  public void Gui_CreateNodeSettingsGroup(Point destPos, int iWidth, int iHeight) {

    int RemainingWidthSpace; 
    int XSpacing = 10;
    int YSpacing = 10; 
    RemainingWidthSpace = iWidth;
    int RemainingHeightSpace = iHeight - YSpacing;

    Gui_grNodeSettings = cp5.addGroup("Gui_grNodeSettings")
      .setPosition(destPos.x, destPos.y)
      .setWidth(iWidth)
      .setHeight(iHeight)
      .setBackgroundHeight(iHeight)
      .setBackgroundColor(BackgroundCol)
      .setFont(FontArialMiddle)
      .hideBar()
      .setLabel("Node Settings");

    Gui_stNodeSize = cp5.addTextlabel("Gui_stNodeSize")
      .setText("Nodes Size [%]:")
      .setPosition(iWidth - RemainingWidthSpace, iHeight - RemainingHeightSpace)
      .setFont(FontArialMiddle)
      .setGroup(Gui_grNodeSettings)
      .setColorValue(MainTextCol)
      ;

    int TxtWidth = ControlFont.getWidthFor("Nodes Size [%]:", Gui_stNodeSize.getCaptionLabel(), getGraphics());
    RemainingWidthSpace = RemainingWidthSpace - TxtWidth - 4*XSpacing - FontSizeUsed/2;

    Gui_slNodeSize = cp5.addSlider("Gui_slNodeSize")
      .setPosition(iWidth - RemainingWidthSpace, iHeight - RemainingHeightSpace - FontSizeUsed/2)
      .setRange(1, 100)
      .setValue(50)
      .setSize(RemainingWidthSpace - 5, 2* FontSizeUsed)
      .setFont(FontArialMiddle)
      .setColorActive(Col.Blue)
      .setColorForeground(Col.LightGreen)
      .setSliderMode(Slider.FLEXIBLE)
      .setGroup(Gui_grNodeSettings)
      .setId(GuiID.Gui_slNodeSize)
      ;

    Gui_slNodeSize.getCaptionLabel().setVisible(false);
    RemainingWidthSpace = RemainingWidthSpace - Gui_slNodeSize.getWidth() - XSpacing;
    RemainingHeightSpace = RemainingHeightSpace - 2*YSpacing - Gui_slNodeSize.getHeight();
    RemainingWidthSpace = iWidth - RemainingWidthSpace;

    Gui_btnRemoveInactiveNodes = cp5.addButton("Gui_btnRemoveInactiveNodes")
      .setPosition(Gui_stNodeSize.getPosition()[0] + 5, iHeight - 5 - RemainingHeightSpace - FontSizeUsed/2)
      .setSize(RemainingWidthSpace - XSpacing - 5, (int)(0.3f*iHeight))
      .setFont(FontArialMiddle)
      .setColorActive(Col.LightGreen)
      .setId(GuiID.Gui_btnRemoveInactiveNodes)
      .setGroup(Gui_grNodeSettings)
      ;

    Gui_btnRemoveInactiveNodes.getCaptionLabel().setText("Remove Inactive Nodes");

    Gui_grNodeSettings.setHeight(iHeight - RemainingHeightSpace);
  }

  /**
   * Legend group placed on the manuals tab, holding the PDF link, multilingual right-click help
   * text and a mouse icon.
   */
  public void Gui_CreateLegendLinkGroup(Point destPos, int iWidth, int iHeight) {

    int RemainingWidthSpace; 
    int XSpacing = 10;
    int YSpacing = 10; 
    RemainingWidthSpace = iWidth;
    int RemainingHeightSpace = iHeight - YSpacing;

    Gui_grLegendLink = cp5.addGroup("Gui_grLegendLink")
      .setPosition(destPos.x, destPos.y)
      .setWidth(iWidth)
      .setHeight(iHeight)
      .setBackgroundHeight(iHeight)
      .setBackgroundColor(BackgroundCol)
      .setFont(FontArialMiddle)
      .hideBar()
      .moveTo("Gui_tabLegend")
      .setLabel("Manual:")
      ;

    cp5.addTextlabel("Gui_stLegendManual")
      .setText("Manuals:")
      .setPosition(iWidth-RemainingWidthSpace, iHeight - RemainingHeightSpace)
      .setFont(FontArialMiddle)
      .setGroup(Gui_grLegendLink)
      .setColorValue(MainTextCol)
      ;

    int TxtWidth = ControlFont.getWidthFor("Manuals:", Gui_stConnectChoice.getCaptionLabel(), getGraphics());
    RemainingWidthSpace = RemainingWidthSpace - TxtWidth - 7*XSpacing - FontSizeUsed/2;

    // Clicking this label opens the PDF manual through LegendManualDeClick.
    cp5.addTextlabel("Gui_stLegendManualDE")
      .setText("Manual.pdf")
      .setPosition(iWidth-RemainingWidthSpace, iHeight - RemainingHeightSpace)
      .setFont(FontArialMiddle)
      .setGroup(Gui_grLegendLink)
      .setColorValue(Col.Blue)
      .onClick(LegendManualDeClick)
      ;

    RemainingHeightSpace =  RemainingHeightSpace - YSpacing - FontSizeUsed;

    cp5.addTextlabel("Gui_stLegendManualEN")
      .setText("Right click on a desired menu item\n" +
      "to get specific help\n\n" +
      "Rechtsklick auf ein bestimmtes Men\u00fcobjekt\n" +
      "um spezifische Hilfe zu erhalten\n\n" +
      "Cliquer droit sur un objet de menu sp\u00e9cifique\n" + 
      "pour obtenir une aide sp\u00e9cifique")
      .setPosition(iWidth-RemainingWidthSpace, iHeight - RemainingHeightSpace)
      .setFont(FontArialMiddle)
      .setGroup(Gui_grLegendLink)
      .setColorValue(MainTextCol)
      ;          

    ImgRightMouseClick.resize(50, 50);
    cp5.addIcon("iconRightMouseClick", 10)
      .setPosition(0, iHeight - RemainingHeightSpace)
      .setImage(ImgRightMouseClick)
      .setGroup(Gui_grLegendLink)
      ;
  }


  /**
   * Updates the button and flag of the active connection type and locks the type list so it cannot
   * change while connected; setDisconnected unlocks it.
   */
  public void setConnected() {
    if ( i_CurrConnType == 0) {
      Gui_btnConnect.getCaptionLabel().setText("Disconnect");
      Gui_btnConnect.setOn();
      bConnected = true;
    } else {
      Gui_btnConnectUSB.getCaptionLabel().setText("Disconnect");
      Gui_btnConnectUSB.setOn();
      bComConnected = true;
    }

    Gui_ScLConnectChoice.lock();
  }

  public void setDisconnected() {
    if ( i_CurrConnType == 0) {
      Gui_btnConnect.getCaptionLabel().setText("Connect");
      Gui_btnConnect.setOn();
      bConnected = false;
    } else {      
      Gui_btnConnectUSB.getCaptionLabel().setText("Connect");
      Gui_btnConnectUSB.setOn();
      bComConnected = false;
    }

    Gui_ScLConnectChoice.unlock();
  }

  public void setConnecting() {
    if ( i_CurrConnType == 0) {
      Gui_btnConnect.getCaptionLabel().setText("Connecting");
      Gui_btnConnect.setOff();
      bConnected = false;
    } else {      
      Gui_btnConnectUSB.getCaptionLabel().setText("Connecting");
      Gui_btnConnectUSB.setOff();
      bComConnected = false;
    }
  }    

  /**
   * Receives every ControlP5 event in this window; tabs are only logged, groups and controllers
   * are dispatched by ID.
   */
  public void controlEvent(ControlEvent theEvent) {
    if (theEvent.isTab()) {
      println("got an event from tab : " +

        theEvent.getTab().getName() + 

        " with id " + 

        theEvent.getTab().getId()
        );
    }

    if (theEvent.isGroup()) {
      println("Group");

      switch(theEvent.getGroup().getId()) {
      // The checkbox is a group in ControlP5, so toggling an item arrives as a group event and
      // takes a config snapshot that the canvas then reads.
      case GuiID.Gui_chkLinkQuality:

        CreateConfigSnapshot();
        break;
      default:
        break;
      }
    }

    if (theEvent.isController())
    {
      println("Controller");
      switch( theEvent.getController().getId() ) {
      case GuiID.Gui_ScLConnectChoice:
        // The list value is the index of the chosen item, so 0 is TCP/IP and 1 is USB.
        i_CurrConnType = (int)theEvent.getController().getValue(); 

        if (i_CurrConnType == 0) {
          Gui_grConnect.setVisible(true);
          Gui_grConnectUSB.setVisible(false);
        } else {
          Gui_grConnect.setVisible(false);
          Gui_grConnectUSB.setVisible(true);
        } 

        println("Gui_ScLConnectChoice Controller - clicked: " + i_CurrConnType);
        break;
      case GuiID.Gui_btnConnect:
        // The address is read from the field at click time and must pass the IPv4 check before a
        // connection is attempted.
        ip = Gui_tIP.getText();
        println("Connect via TCP/IP Button clicked");
        if (!bConnected) {
          if (IpValidator.isValidInet4Address(ip)) {
            println("IP " + ip + " IS VALID");
            viewerCanvas.btnConnect_Event(true);
            LL_statemachine.btnConnect_Event(true);
          } else {
            println("IP " + ip + " IS INVALID");
            showWarning("Error", "IP " + ip + " IS INVALID");
          }
        } else {
          viewerCanvas.btnConnect_Event(false);
          LL_statemachine.btnConnect_Event(false);
        }
        break;
      case GuiID.Gui_btnConnectUSB:

        // Port and baud rate are looked up by list index; the baud entry is parsed from its text,
        // e.g. "230400" becomes 230400.
        ComPort = ComPortList.get((int)Gui_ScLComPort.getValue()).toString();
        Baudrate =  Integer.parseInt ( BaudrateList.get((int)Gui_ScLBaudrate.getValue()).toString() );

        if (!bComConnected) {          
          viewerCanvas.btnConnect_Event(true);
          LL_statemachine.btnConnect_Event(true);
        } else {
          viewerCanvas.btnConnect_Event(false);
          LL_statemachine.btnConnect_Event(false);
        }

        println("Connect via USB Button clicked");
        break;
      case GuiID.Gui_chkLinkQuality:
        break;      
      case GuiID.Gui_btnLoadFloorMap:
        // A click on the preview's cross deletes the map; anywhere else on the button opens a file
        // dialog whose result goes to FloorMapFileSelected.
        if ( mDropListener.IsMouseOverCloseButton())
          DeleteFloorMapFile();
        else
          selectInput("Select a file to process:", "FloorMapFileSelected");
        break;
      case GuiID.Gui_btnRemoveFloorMap:
        DeleteFloorMapFile();
        break;
      case GuiID.Gui_slNodeSize:        
        // The snapshot comes first so the node resize reads the new slider value.
        CreateConfigSnapshot();
        viewerCanvas.slNodeSize_Event();
        break;
      case GuiID.Gui_btnRemoveInactiveNodes:        
        viewerCanvas.btnRemoveDeadNodes_Event();
        break;
      case GuiID.Gui_slTransparencyBackgr:    
        CreateConfigSnapshot();
        viewerCanvas.slTransparencyBackgr_Event();
        break;
      default: 
        break;
      }
    }
  }

  /**
   * Deletes the file and clears both images, so the canvas falls back to the grid the next time
   * its background is repainted.
   */
  public void DeleteFloorMapFile() {
    File f = new File(dataPath(PlanPath));        
    if (f.exists()) {
      println("deleting");                
      f.delete();

      plan = null;
      mini_plan = null;
      bWithPlan = false;
    }
  }

  /**
   * Accepts jpg, jpeg, gif or png by lowercased extension, loads the image and saves it as the
   * floor-map file; the preview updates immediately, the canvas only after a restart.
   */
  public void FloorMapFileSelected(File selection) {
    if (selection == null) {
      println("Window was closed or the user hit cancel.");
    } else {
      String userfile = selection.getAbsolutePath().toLowerCase();
      if ( !userfile.endsWith("jpg") && !userfile.endsWith("jpeg") && !userfile.endsWith("gif") && !userfile.endsWith("png") ) {
        println("File " + selection.getAbsolutePath() +  " is no valid Image (Allowed Filetypes: jpg, png, gif)");
        showWarning("No Valid Image", "File " + selection.getAbsolutePath() +  " is no valid Image (Allowed Filetypes: jpg, png, gif)");
      } else {
        PImage tmpimg = loadImage(selection.getAbsolutePath());

        if (tmpimg != null) {                    
          tmpimg.save(dataPath(PlanPath)); 
          // A relative name passed to loadImage is looked up in the data folder, where the image
          // was just saved.
          mini_plan = loadImage(PlanPath);

          showWarning("Hint", "Please restart " + sProgramName + " to use the new Floor Map!");
        }

        println("User selected " + selection.getAbsolutePath());
      }
    }
  }

  /**
   * A saved COM port or baud rate is selected only when it is still in the current list; otherwise
   * the list keeps its initial choice.
   */
  public void LoadGUIConfigFromFile() {    
    Gui_ScLConnectChoice.setValue(config.get_Gui_ConnType());
    Gui_tIP.setText(config.get_Gui_TargetIP());

    int i;

    for (i = 0; i < ComPortList.size(); i++) {
      if (ComPortList.get(i).equals(config.get_Gui_TargetCOM())) {
        Gui_ScLComPort.setValue(i);
        break;
      }
    }

    for (i = 0; i < BaudrateList.size(); i++) {
      if (BaudrateList.get(i).equals(config.get_Gui_TargetBaud())) {
        Gui_ScLBaudrate.setValue(i);
        break;
      }
    }

    Gui_tglRed.setValue(config.get_Gui_ChkRedLinkQual());
    Gui_tglYellow.setValue(config.get_Gui_ChkYellowLinkQual());
    Gui_tglGreen.setValue(config.get_Gui_ChkGreenLinkQual());
    Gui_slNodeSize.setValue(config.get_Gui_NodeSize());
    Gui_slTransparencyBackgr.setValue(config.get_Gui_TransparencyBackgr());
  }

  /**
   * Copies every control value into config once setup has finished; toggles count as on only when
   * their value is exactly 1.
   */
  public void CreateConfigSnapshot() {
    if (bGuiIsInitialized) {
      config.set_Gui_ConnType((int)Gui_ScLConnectChoice.getValue());
      config.set_Gui_TargetIP(Gui_tIP.getText());
      config.set_Gui_TargetCOM(ComPortList.get((int)Gui_ScLComPort.getValue()).toString());
      config.set_Gui_TargetBaud(BaudrateList.get((int)Gui_ScLBaudrate.getValue()).toString());

      if ((int)Gui_tglRed.getValue() == 1)
        config.set_Gui_ChkRedLinkQual(true);
      else
        config.set_Gui_ChkRedLinkQual(false);

      if ((int)Gui_tglYellow.getValue() == 1)
        config.set_Gui_ChkYellowLinkQual(true);
      else
        config.set_Gui_ChkYellowLinkQual(false);

      if ((int)Gui_tglGreen.getValue() == 1)
        config.set_Gui_ChkGreenLinkQual(true);
      else
        config.set_Gui_ChkGreenLinkQual(false);

      config.set_Gui_NodeSize((int)Gui_slNodeSize.getValue());
      config.set_Gui_TransparencyBackgr((int)Gui_slTransparencyBackgr.getValue());
    }
  }

  /**
   * Called from both windows' exit handlers, so settings are saved whichever window is closed.
   */
  public void SaveGUIConfigToFile() {
    CreateConfigSnapshot();
    config.SaveToJSONFile();
  }

  // EVENT FUNCTIONS

  public void mousePressed() {
    // Hover flags come from mouseMoved and mouseDragged, so a press opens the URL only after the
    // pointer has moved over the text or logo.
    if (overAhlbornUrl || overAhlbornLogo)
      link(sAhlbornUrl);
  }

  public void mouseMoved() { 
    checkButtonsAhlbornUrl();
  } 

  public void mouseDragged() {
    checkButtonsAhlbornUrl();
  }

  /**
   * The URL hit box spans the text width and the 15 px above its baseline, measured with the main
   * window's background buffer; the logo hit box uses the logo's current size.
   */
  public void checkButtonsAhlbornUrl() {
    if (mouseX > AhlbornUrlPos.x  && mouseX < AhlbornUrlPos.x +PgBackground.textWidth(sAhlbornUrl) && mouseY >  AhlbornUrlPos.y -15 && mouseY <  AhlbornUrlPos.y) {
      overAhlbornUrl = true;
    } else { 
      overAhlbornUrl = false;
    }

    if (mouseX > AhlbornLogoPos.x  && mouseX < AhlbornLogoPos.x +ImgAhlbornLogo.width && mouseY >  AhlbornLogoPos.y && mouseY <  AhlbornLogoPos.y +ImgAhlbornLogo.height) {
      overAhlbornLogo = true;
    } else { 
      overAhlbornLogo = false;
    }
  } 

  @Override
  public void exit() {
    println("GUI WINDOW EXIT");

    SaveGUIConfigToFile();
    LL_statemachine.Disconnect();
    super.exit();
  }

  /**
   * Drops outside the listener's rectangle arrive here and are only logged.
   */
  public void dropEvent(DropEvent theDropEvent) {
    if ( Gui_tabMenu.isActive() ) {
      println("outside Drop Event");
    }
  }

  /**
   * Drop target over the load button: it highlights while a file is dragged over it, shows the
   * floor-map preview, and draws a close cross in the top-right corner.
   */
  class MyDropListener extends DropListener {
    int myX;
    int myY;
    int myWidth;
    int myHeight;
    int myColor;
    int textColor;

    PImage img_closeBtn;
    int closeBtnX, closeBtnY;
    int closeBtnWidth;

    MyDropListener(int xpos, int ypos, int dwidth, int dheight) {
      myColor = Col.White; 
      textColor = MainTextCol;
      myX = xpos;
      myY = ypos;      
      myWidth = dwidth;
      myHeight = dheight;

      int topRightX = xpos + dwidth;
      int topRightY = ypos;

      // The close cross sits inside the area's top-right corner, square and a fixed fraction of
      // the area's width.
      closeBtnWidth = (int)(FloorMapCloseBtnWidth*dwidth);
      closeBtnX = topRightX - closeBtnWidth;
      closeBtnY = topRightY;

      setTargetRect(xpos, ypos, dwidth, dheight);
    }

    public void draw() {
      if ( Gui_tabMenu.isActive() ) {
        fill(myColor);
        stroke(MainTextCol);
        rect(myX, myY, myWidth, myHeight);
        fill(textColor);
        textAlign(CENTER, CENTER);
        text("DROP\nIMAGE\nHERE", (int)(myX + 0.5f * myWidth), (int)(myY + 0.5f * myHeight));     

        if ( mini_plan != null ) {
          // The preview is resized to the drop area every frame before drawing.
          mini_plan.resize(myWidth, myHeight);
          image(mini_plan, myX, myY);   
          img_closeBtn = drawCross( closeBtnWidth, closeBtnWidth, Col.Red, Col.White );
          image(img_closeBtn, closeBtnX, closeBtnY);
        }
      }
    }

    /**
     * Hits count only while a preview exists and the settings tab is active, so a click elsewhere
     * on the button opens the file dialog instead.
     */
    public boolean IsMouseOverCloseButton() {
      if ( mini_plan == null || !Gui_tabMenu.isActive()  )
        return false;
      else
        if (mouseX > closeBtnX && mouseX < closeBtnX + closeBtnWidth 
        && mouseY > closeBtnY && mouseY < closeBtnY + closeBtnWidth )
          return true;
        else
          return false;
    }

    public void dropEnter() {
      if ( Gui_tabMenu.isActive() ) {
        myColor = Col.Blue; 
        textColor = Col.White;
        println("dropEnter");
      }
    }

    public void dropLeave() {
      if ( Gui_tabMenu.isActive()) {
        myColor = Col.White;
        textColor = MainTextCol;
        println("dropLeave");
      }
    }

    /**
     * Dropped files, but not folders, go through the same checks as a file picked in the dialog.
     */
    public void dropEvent(DropEvent theEvent) {
      if ( Gui_tabMenu.isActive() ) {      
        println("Dropped on MyDropListener");
        if (theEvent.isFile()) {
          File myFile = theEvent.file();
          if (!myFile.isDirectory()) {                       
            FloorMapFileSelected(myFile);
          }
        }
      }
    }
  }
}

// *******************************************************
// GUI CLASS END
// *******************************************************

static public void main(String[] passedArgs) {
  // Starts the sketch by its class name, passing any extra command-line arguments on to
  // Processing.
  String[] appletArgs = new String[] { "mesh_viewer" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
