package com.cydator.script;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Gives the scripts shipped as resources beside this class, each read once and kept.
 */
public class ScriptProvider {
  public static final Map<String, String> scripts = new HashMap<>();

  public static synchronized String getScript(String id) {
    String script = scripts.get(id);
    if (script == null) {
      InputStream in = ScriptProvider.class.getResourceAsStream(id + ".js");
      try (Scanner scanner = new Scanner(in, "UTF-8")) {
        script = scanner.useDelimiter("\\A").next();
      }
      scripts.put(id, script);
    }
    return script;
  }
}
