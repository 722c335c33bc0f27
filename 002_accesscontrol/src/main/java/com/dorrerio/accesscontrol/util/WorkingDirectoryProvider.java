/*
 * Resolves the working directory once and caches it in a static field. The system property
 * `NS_WDIR` is tried first, then the environment variable of the same name, then a fixed default
 * chosen by operating system.
 */
package com.dorrerio.accesscontrol.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkingDirectoryProvider {

  private final static Logger log = LogManager.getLogger(WorkingDirectoryProvider.class);

  private static String WDIR;

  public static String getWorkingDirectory() {
    try {
      if (WDIR != null) {
        return WDIR;
      }

      String os = System.getProperty("os.name").trim().toLowerCase();
      WDIR = System.getProperty("NS_WDIR");

      if (WDIR == null) {
        WDIR = System.getenv("NS_WDIR");
        if (WDIR == null) {
          // An `os.name` starting with "win" selects the default with a drive prefix; every other
          // system gets the plain absolute path.
          if (os.startsWith("win")) {
            WDIR = "C:/home/dorrerio/work";
          } else {
            WDIR = "/home/dorrerio/work";
          }
        }
      }
      return WDIR;
    } catch (Exception e) {
      log.error("Error determining the working directory: ", e);
      return null;
    }
  }
}
