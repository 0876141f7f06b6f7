/*
 * Stand-in for the mesh gateway device, which can't be had here. It listens on 127.0.0.1 (port
 * 10001 unless the second argument says another) and serves one viewer at a time: it prints and
 * acknowledges every frame it gets, and once a request turns LOG on, it sends a routing message
 * every second (or every <period> ms) whose NODE array is read afresh from the network file.
 *
 *   mvn -q compile exec:java -Dexec.mainClass=gateway.MeshGateway -Dexec.args="stubs/gateway/network.json [port] [period]"
 */
package gateway;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import processing.data.JSONArray;
import processing.data.JSONObject;

public class MeshGateway {
  static final char SOH = 1, STX = 2, ETX = 3, EOT = 4, ACK = 6, FS = 28, GS = 29;
  static final String LogFlagPath = "$.G[0].COM.TFLG.LOG.VAL";
  static final String RipPath = "$.G[1].G[0].RIP";
  static final Pattern Frame = Pattern.compile(SOH + "(.*?)" + FS + "(.*?)" + GS + "(.*?)" + STX + "(.*?)" + ETX + "(.*?)" + EOT, Pattern.DOTALL);

  public static void main(String[] args) throws IOException {
    File network = new File(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 10001;
    int period = args.length > 2 ? Integer.parseInt(args[2]) : 1000;

    try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
      System.out.println("Mesh gateway stand-in on 127.0.0.1:" + port + ", network from " + network);
      while (true) {
        try (Socket viewer = server.accept()) {
          serve(viewer, network, period);
        } 
        catch (IOException | InterruptedException e) {
          System.out.println("viewer lost: " + e);
        }
      }
    }
  }

  /**
   * The frames from the viewer are read on a thread of their own; this one sends the routing
   * messages until the viewer hangs up.
   */
  static void serve(Socket viewer, File network, int period) throws IOException, InterruptedException {
    System.out.println("viewer connected from " + viewer.getRemoteSocketAddress());
    InputStream in = viewer.getInputStream();
    OutputStream out = viewer.getOutputStream();
    AtomicBoolean logging = new AtomicBoolean(false);

    Thread reader = new Thread(() -> {
      StringBuilder frame = new StringBuilder();
      try {
        for (int b = in.read(); b != -1; b = in.read()) {
          frame.append((char)b);
          if (b == EOT) {
            received(frame.toString(), out, logging);
            frame.setLength(0);
          }
        }
      } 
      catch (IOException e) {
        System.out.println("read: " + e);
      }
    });
    reader.start();

    while (reader.isAlive()) {
      if (logging.get()) {
        JSONObject log = new JSONObject().setString("PATH", RipPath)
          .setJSONObject("VAL", new JSONObject().setJSONArray("NODE", new JSONArray(new FileReader(network))));
        send(out, "J", new JSONObject().setJSONObject("LOG", log).format(-1));
      }
      reader.join(period);
    }
    System.out.println("viewer disconnected");
  }

  static void received(String frame, OutputStream out, AtomicBoolean logging) throws IOException {
    System.out.println("RECV " + Pattern.compile("\\p{Cntrl}").matcher(frame).replaceAll(m -> String.format("<%02X>", (int)m.group().charAt(0))));
    Matcher m = Frame.matcher(frame);
    if (!m.find() || m.group(1).startsWith(String.valueOf(ACK)))
      return;

    send(out, String.valueOf(ACK), "");
    JSONObject request = m.group(4).startsWith("{") ? JSONObject.parse(m.group(4)) : null;
    JSONArray set = request == null ? null : request.getJSONArray("SET");
    for (int i = 0; set != null && i < set.size(); i++) {
      if (LogFlagPath.equals(set.getJSONObject(i).getString("PATH"))) {
        logging.set(set.getJSONObject(i).getBoolean("VAL"));
        System.out.println("LOG " + (logging.get() ? "on" : "off"));
      }
    }
  }

  static void send(OutputStream out, String protocol, String payload) throws IOException {
    String frame = SOH + protocol + FS + "0" + GS + "1" + STX + payload + ETX + EOT;
    synchronized (out) {
      out.write(frame.getBytes(StandardCharsets.UTF_8));
      out.flush();
    }
  }
}
