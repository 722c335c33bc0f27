/*
 * Forwards an access-control API request to a `saasCall` method on an object supplied by
 * `ReflectionLoader`, prefixing the given path with a fixed base URL. The method is found and
 * invoked by reflection, so no compile-time type is needed for the target. Any failure is logged
 * and turns into a null result.
 */
package com.dorrerio.accesscontrol.util;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class SAASRequestInvoker {
  private static final Logger logger = LogManager.getLogger(SAASRequestInvoker.class);
  private static final String METHOD_NAME = "saasCall";
  private static final String BASE_URL = "/DashboardServer/v2/access-control/api/";

  @SuppressWarnings("unchecked")
  public static <T> T invokeSAASCall(String path, String httpMethod, HashMap<String, Object> paramMap,
      Object requestDTO, Class<T> responseType) {
    try {
      // Get SAASUtil instance
      Object saasUtilInstance = ReflectionLoader.getSAASUtilInstance();

      // With no target object there is nothing to call. Null is returned here just as for a failed
      // call, so a caller cannot tell the two cases apart by the return value.
      if (saasUtilInstance == null) {
        logger.error("SAASUtil instance is null. Cannot proceed with SAAS call.");
        return null;
      }

      // Construct the full path
      String fullPath = BASE_URL + path;

      // Get method from SAASUtil class
      Method saasCallMethod = saasUtilInstance.getClass().getMethod(METHOD_NAME, String.class, String.class,
          HashMap.class, Object.class, Class.class);

      // `getMethod` above finds only a public `saasCall` whose parameters are declared exactly as
      // `String`, `String`, `HashMap`, `Object`, `Class`. A mismatch throws
      // `NoSuchMethodException`, which is caught below and yields null.
      Object response = saasCallMethod.invoke(saasUtilInstance, fullPath, httpMethod, paramMap, requestDTO,
          responseType);

      // Handle the response based on responseType
      if (responseType == JSONObject.class && response instanceof HashMap) {
        // When a `JSONObject` is asked for but the call returned a plain `HashMap`, it is wrapped
        // so the caller gets the requested type. In every other case the cast to `T` is unchecked,
        // so a wrong type only fails where the caller uses the value.
        return (T) new JSONObject((HashMap<?, ?>) response);
      }

      return (T) response;
    } catch (Exception e) {
      logger.error("Error invoking SAASUtil.saasCall: ", e);
      return null;
    }
  }
}
