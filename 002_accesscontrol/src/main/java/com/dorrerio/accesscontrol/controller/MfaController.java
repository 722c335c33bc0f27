/*
 * Serves multi-factor authentication setup, status and code verification as JSON endpoints under
 * /api/mfa. POST bodies bind to small request classes with public fields, the GET reads username
 * from the query string, and each endpoint passes the values straight to MfaService. The HTTP
 * status is read from the result object by extractStatusCode, so the service chooses between
 * success and error codes. An exception thrown out of the service is turned into a 500 here, with
 * its message appended to the error detail.
 */
package com.dorrerio.accesscontrol.controller;

import com.dorrerio.accesscontrol.service.MfaService;
import com.dorrerio.accesscontrol.service.impl.MfaServiceImpl;
import com.dorrerio.accesscontrol.util.ResponseUtil;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

@Path("/api/mfa")
@Produces("application/json")
public class MfaController {
    private static final Logger log = LogManager.getLogger(MfaController.class);
    /**
     * Created with new and shared by all four endpoints of a controller instance.
     */
    private final MfaService mfaService = new MfaServiceImpl();

    // Request DTOs
    public static class StartReq { public String username; public String accountLabel; public String issuer; }
    /**
     * ConfirmReq and VerifyReq carry the same two fields but stay separate types, one for each
     * endpoint.
     */
    public static class ConfirmReq { public String username; public String code; }
    public static class VerifyReq { public String username; public String code; }

    @POST
    @Path("/setup/start")
    @Consumes("application/json")
    public Response startSetup(StartReq body) {
        try {
            // A request with no body leaves body null, so reading its fields throws and the catch
            // answers 500.
            JSONObject res = mfaService.startSetup(body.username, body.accountLabel, body.issuer);
            // The result is sent unchanged as the entity, including any statusCode or status field
            // the service put in it.
            return Response.status(extractStatusCode(res)).entity(res).build();
        } catch (Exception e) {
            log.error("MFA setup/start failed", e);
            JSONObject err = ResponseUtil.createErrorResponse(
                    "Unexpected server error while starting MFA setup",
                    "An internal error occurred. Please retry later or contact support. Root cause: " + e.getMessage());
            // The error body is built locally and sent with a fixed 500 status, without going
            // through extractStatusCode.
            return Response.status(500).entity(err).build();
        }
    }

    @POST
    @Path("/setup/confirm")
    @Consumes("application/json")
    public Response confirmSetup(ConfirmReq body) {
        try {
            JSONObject res = mfaService.confirmSetup(body.username, body.code);
            return Response.status(extractStatusCode(res)).entity(res).build();
        } catch (Exception e) {
            log.error("MFA setup/confirm failed", e);
            JSONObject err = ResponseUtil.createErrorResponse(
                    "Unexpected server error while confirming MFA setup",
                    "An internal error occurred. Please retry later or contact support. Root cause: " + e.getMessage());
            return Response.status(500).entity(err).build();
        }
    }

    @GET
    @Path("/status")
    public Response status(@QueryParam("username") String username) {
        try {
            // username is null when the query parameter is absent, and it is passed on as is.
            JSONObject res = mfaService.status(username);
            return Response.status(extractStatusCode(res)).entity(res).build();
        } catch (Exception e) {
            log.error("MFA status failed", e);
            JSONObject err = ResponseUtil.createErrorResponse(
                    "Unexpected server error while fetching MFA status",
                    "An internal error occurred. Please retry later or contact support. Root cause: " + e.getMessage());
            return Response.status(500).entity(err).build();
        }
    }

    @POST
    @Path("/verify")
    @Consumes("application/json")
    public Response verify(VerifyReq body) {
        try {
            // As in setup/confirm, only the username and code from the body reach the service.
            JSONObject res = mfaService.verify(body.username, body.code);
            return Response.status(extractStatusCode(res)).entity(res).build();
        } catch (Exception e) {
            log.error("MFA verify failed", e);
            JSONObject err = ResponseUtil.createErrorResponse(
                    "Unexpected server error while verifying MFA code",
                    "An internal error occurred. Please retry later or contact support. Root cause: " + e.getMessage());
            return Response.status(500).entity(err).build();
        }
    }

    // Uses a numeric "statusCode" when present, otherwise maps "status" == "error" to 500
    private static int extractStatusCode(JSONObject res) {
        // The try covers a null res: get throws, that exception is swallowed, and control falls to
        // the status check below. There get throws again outside the try, and the caller's catch
        // returns 500.
        try {
            Object sc = res.get("statusCode");
            // Only a Number counts: a statusCode of 409 gives 409, while the string "409" is not a
            // Number and falls through to the status check.
            if (sc instanceof Number) {
                return ((Number) sc).intValue();
            }
        } catch (Exception ignored) {}
        Object status = res.get("status");
        // Anything other than the exact string "error", including a missing status, gives 200; for
        // example, {"status":"ok"} and {} both give 200.
        return "error".equals(status) ? 500 : 200;
    }
}
