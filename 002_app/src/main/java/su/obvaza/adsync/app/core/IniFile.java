package su.obvaza.adsync.app.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal ini reader that keeps sections in file order. A repeated section name gives a second
 * entry instead of merging into the first.
 */
public class IniFile {
  private static final Logger log = LoggerFactory.getLogger(IniFile.class);

  private ArrayList<Map.Entry<String, Map<String, String>>> sections;

  public IniFile(Path pathToIniFile) {
    sections = new ArrayList<>();
    try {
      log.info("Read new ini file {}", pathToIniFile.toAbsolutePath());
      List<String> lines = Files.readAllLines(pathToIniFile);

      Map.Entry<String, Map<String, String>> sectionEntry = null;
      for (String line : lines) {
        line = line.trim();

        if (line.startsWith("[") && line.endsWith("]")) {
          String section = line.substring(1, line.length() - 1);
          sectionEntry = Map.entry(section, new HashMap<>());
          sections.add(sectionEntry);
        }

        // Splits on the first '=' only, so values may contain '='. For example "url=a=b" gives key
        // "url" and value "a=b". A later duplicate key in the same section overwrites the earlier
        // one. Keys before the first section header belong to no section and are skipped.
        int index = line.indexOf('=');
        if (index != -1 && sectionEntry != null) {
          String key = line.substring(0, index).trim();
          String value = line.substring(index + 1).trim();
          sectionEntry.getValue().put(key, value);
        }
      }
      log.info("Ini file {} red", pathToIniFile.toAbsolutePath());
    } catch (IOException e) {
      log.info("Can not read {} init file", pathToIniFile.toAbsolutePath());
      log.debug("", e);
    }
  }

  public ArrayList<Map.Entry<String, Map<String, String>>> getSections() {
    return sections;
  }
}
