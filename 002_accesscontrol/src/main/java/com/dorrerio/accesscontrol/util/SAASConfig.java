package com.dorrerio.accesscontrol.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SAASConfig {
  private static volatile Properties saasProp = null;
  private static final String fileName_saas = "saas.conf";

  private static final String SAAS_MODE = "SAAS_MODE";

  /**
   * Reads etc/saas.conf under the working directory. The property set is published only once it
   * is loaded, and a failed read publishes it empty rather than null, so the file is not read again.
   */
  public static void loadConfigFile() {
    Properties loadedProp = new Properties();
    try {
      String confFilePath = WorkingDirectoryProvider.getWorkingDirectory() + "/etc/" + fileName_saas;

      File conf = new File(confFilePath);
      try (FileInputStream in = new FileInputStream(conf)) {
        loadedProp.load(in);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    saasProp = loadedProp;
  }

  /**
   * Each mode check is true only when SAAS_MODE parses to its number (2 here, 0 and 1 below). An
   * empty value gives false, and a non-numeric one throws NumberFormatException.
   */
  public static boolean isSAASNDEMode() {
    if (SAASConfig.getValue(SAAS_MODE).length() > 0) {
      return Integer.parseInt(SAASConfig.getValue(SAAS_MODE)) == 2;
    } else {
      return false;
    }
  }

  public static boolean isSAASDisabledMode() {
    if (SAASConfig.getValue(SAAS_MODE).length() > 0) {
      return Integer.parseInt(SAASConfig.getValue(SAAS_MODE)) == 0;
    } else {
      return false;
    }
  }

  public static boolean isSAASMODE() {
    if (SAASConfig.getValue(SAAS_MODE).length() > 0) {
      return Integer.parseInt(SAASConfig.getValue(SAAS_MODE)) == 1;
    } else {
      return false;
    }
  }

  public static String getValue(String key) {
    if (saasProp == null) {
      loadConfigFile();
    }
    String value = saasProp.getProperty(key);
    // A missing key yields an empty value
    return value == null ? "" : value.trim();
  }
}
