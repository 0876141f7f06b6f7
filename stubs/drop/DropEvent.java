/*
 * Stand-in for the drop (SDrop) library, which no reachable registry serves: one dropped file.
 */
package drop;

import java.io.File;

public class DropEvent {
  private final File file;

  DropEvent(File theFile) {
    file = theFile;
  }

  public boolean isFile() {
    return file != null;
  }

  public File file() {
    return file;
  }
}
