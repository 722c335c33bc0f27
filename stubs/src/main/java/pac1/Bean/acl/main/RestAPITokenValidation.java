/*
 * Plain stand-in for the host's CavToken sign-in check, pac1.Bean.acl.main.RestAPITokenValidation,
 * which belongs to the host program and is not to be had here. It finds the token that a request
 * carries (the cavToken query parameter or header) but knows no token, so a route falls back to
 * the user of the cctx header.
 */
package pac1.Bean.acl.main;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;

public class RestAPITokenValidation {

    public static boolean isCavTokenFromBody(HttpServletRequest request, ContainerRequestContext requestContext,
            MultivaluedMap<String, String> queryParams) {
        return false;
    }

    public static String extractCavToken(HttpServletRequest request, ContainerRequestContext requestContext,
            MultivaluedMap<String, String> queryParams) {
        String cavToken = queryParams.getFirst("cavToken");
        return cavToken != null ? cavToken : request.getHeader("cavToken");
    }

    public static String getCavTokenUser(String cavToken, boolean fromBody) {
        return null;
    }
}
