package com.dorrerio.accesscontrol.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SAASConfig {
  private static Properties saasProp = null;
  private static final String fileName_saas = "saas.conf";

  private static final String SAAS_MODE = "SAAS_MODE";

  /**
   * Reads etc/saas.conf under the working directory. The property set is created before loading,
   * so a failed read leaves it empty rather than null, and the file is not read again.
   */
  public static void loadConfigFile() {
    try {
      String confFilePath = WorkingDirectoryProvider.getWorkingDirectory() + "/etc/" + fileName_saas;

      saasProp = new Properties();
      File conf = new File(confFilePath);
      saasProp.load(new FileInputStream(conf));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each mode check is true only when SAAS_MODE parses to its number (2 here, 0 and 1 below). An
   * empty value gives false, and a non-numeric one throws NumberFormatException.
   */
  public static boolean isSAASNDEMode() {
    if (SAASConfig.getValue(SAAS_MODE).length() > 0) {
      return Integer.parseInt((SAASConfig.getValue(SAAS_MODE))) == 2;
    } else {
      return false;
    }
  }

  public static boolean isSAASDisabledMode() {
    if (SAASConfig.getValue(SAAS_MODE).length() > 0) {
      return Integer.parseInt((SAASConfig.getValue(SAAS_MODE))) == 0;
    } else {
      return false;
    }
  }

  public static boolean isSAASMODE() {
    if (SAASConfig.getValue(SAAS_MODE).length() > 0) {
      return Integer.parseInt((SAASConfig.getValue(SAAS_MODE))) == 1;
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
