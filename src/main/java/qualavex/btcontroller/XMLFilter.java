/*
 * Filename filter for File.listFiles that accepts only names ending in ".xml".
 */
package qualavex.btcontroller;

import java.io.File;
import java.io.FilenameFilter;

public class XMLFilter implements FilenameFilter {
  @Override
    public boolean accept(File dir, String name) {

      // The match is case-sensitive, so a name ending in ".XML" is rejected.
      return name.endsWith(".xml");
  }
}
