package com.dorrerio.accesscontrol.util;

import org.json.simple.JSONObject;

public class ValidationUtil {
  /**
   * Checks if an entity exists and returns an error response if it does.
   *
   * @param exists     flag indicating if the entity exists
   * @param valueName  the name of the entity (used in error message)
   * @param entityName the type of the entity (used in error message)
   * @return Response with error if the entity exists, else null
   */
  public static JSONObject checkEntityExistence(boolean exists, String valueName, String entityName) {
    if (exists) {
      // valueName appears twice. For example, entityName "role" and valueName "name" give "A role
      // with the provided name already exists. Please use a different name."
      String errorMessage = String
          .format("A %s with the provided %s already exists. Please use a different %s.", entityName, valueName,
              valueName);
      return ResponseUtil.createErrorResponse(errorMessage, null);
    }
    return null;
  }
}
