/*
 * Exposes role endpoints under /api/role that either proxy to a remote SAAS service or run against
 * the local RoleService. The global SAASConfig.isSAASNDEMode() flag picks the branch on each call,
 * not the request's own SAASNDEMode parameter. In the SAAS branch a handler packs accountId and
 * the normalized SAASNDEMode flag into a query map and forwards any body to the matching
 * "role/..." path. It returns the remote JSON with 200, or 500 when the invoker returns null. In
 * the local branch, create and modify first check for a name clash and answer 409 before the
 * service changes anything, and every handler turns any exception into a logged 500.
 */
package com.dorrerio.accesscontrol.controller;

import com.dorrerio.accesscontrol.dto.PermissionRequestDTO;
import com.dorrerio.accesscontrol.dto.RoleDTO;
import com.dorrerio.accesscontrol.service.RoleService;
import com.dorrerio.accesscontrol.service.impl.RoleServiceImpl;
import com.dorrerio.accesscontrol.util.CctxUtils;
import com.dorrerio.accesscontrol.util.ResponseUtil;
import com.dorrerio.accesscontrol.util.SAASConfig;
import com.dorrerio.accesscontrol.util.SAASRequestInvoker;
import com.dorrerio.accesscontrol.util.ValidationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

import pac1.Bean.acl.main.RestAPITokenValidation;

/**
 * RoleController handles role-related operations such as 
 * creating, modifying, fetching, and deleting roles.
 */
@Path("/api/role")
public class RoleController {

    /**
     * Per-request servlet request injected by JAX-RS; getProjectPermissions reads its cctx header,
     * while getAllUserPermissions declares its own injected parameter of the same name, which
     * shadows this field inside that method.
     */
    @Context
    HttpServletRequest requestContext;

    private static final Logger log = LogManager.getLogger(RoleController.class);
    /**
     * One RoleServiceImpl per controller instance, built directly here; every local-mode branch
     * and the two permission endpoints go through it.
     */
    private final RoleService roleService = new RoleServiceImpl();

    /**
     * Fetches all roles.
     */
    @GET
    @Path("/getAll")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchAllRoles(@QueryParam("accountId") int accountId,
            @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        // A missing accountId query parameter arrives as 0, because JAX-RS gives an absent
        // primitive its default value; that 0 is then forwarded or passed to the service as is.
        try {
            // Collapses the nullable flag to a plain boolean: Boolean.TRUE.equals(null) is false,
            // so an absent or null value becomes false and only an explicit true survives; this
            // reassigned value is what gets forwarded.
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            // Server-wide configuration decides the branch; the SAASNDEMode query value only
            // travels along as a parameter and never selects the path.
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                // GET with no body; the invoker is asked for a JSONObject, and a null result is
                // the only failure signal checked here, while a thrown exception falls to the
                // catch block.
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("role/getAll", "Get", queryMap, null,
                        JSONObject.class);
                if (saasResponse != null) {
                    return Response
                            .status(Response.Status.OK)
                            .entity(saasResponse)
                            .build();
                } else {
                    // The same fixed text fills both fields of the error body, since nothing
                    // beyond the null result is known at this point.
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(ResponseUtil.createErrorResponse(
                                    "SAAS API call failed",
                                    "SAAS API call failed"))
                            .build();
                }
            } else {
                // Local path: the service receives the normalized flag and the account id, and its
                // JSON is returned with 200 unchanged.
                JSONObject response = roleService.fetchAllRoles(SAASNDEMode, accountId);
                return Response.status(Response.Status.OK).entity(response).build();
            }
        } catch (Exception e) {
            log.error("Error while fetching all roles", e);

            // The exception message, which may be null, becomes the detail field of the error
            // body.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to fetch roles",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Creates a new role.
     * 
     * @param roleDTO The role data transfer object.
     */
    @POST
    @Path("/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createRole(RoleDTO roleDTO,
            @QueryParam("accountId") int accountId,
            @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                // Stamps the account id onto the body, so the remote side gets it both as a query
                // parameter and inside the role object; this mutates the received DTO, and a null
                // body throws here and ends as a 500.
                roleDTO.setAccId(accountId);
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("role/create", "Post", queryMap, roleDTO,
                        JSONObject.class);
                if (saasResponse != null) {
                    return Response
                            .status(Response.Status.OK)
                            .entity(saasResponse)
                            .build();
                } else {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(ResponseUtil.createErrorResponse(
                                    "SAAS API call failed",
                                    "SAAS API call failed"))
                            .build();
                }
            } else {
                // Create passes null as the role id, where modify passes the id of the role being
                // edited; the account id goes along with the name. A null body fails here with a
                // NullPointerException, reported as 500.
                boolean roleExists = roleService.isRoleNameConflict(null, roleDTO.getName(), accountId);
                // A non-null result means the name is taken and becomes the 409 body, sent as its
                // JSON string with an explicit JSON media type; null lets creation continue.
                JSONObject conflictResponse = ValidationUtil.checkEntityExistence(roleExists, "name", "role");
                if (conflictResponse != null) {
                    return Response.status(Response.Status.CONFLICT)
                            .type(MediaType.APPLICATION_JSON)
                            .entity(conflictResponse.toJSONString())
                            .build();
                }
               
                // Reached only when the name check found no clash; accountId is not passed here,
                // so the service works from the DTO alone.
                JSONObject response = roleService.createRole(roleDTO);
                return Response.status(Response.Status.OK).entity(response).build();
            }
        } catch (Exception e) {
            log.error("Error while creating a new role", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to create role",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Modifies an existing role.
     * 
     * @param id      The role ID.
     * @param roleDTO The role data transfer object.
     */
    @POST
    @Path("/modify/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response modifyRole(@PathParam("id") String id,
            RoleDTO roleDTO,
            @QueryParam("accountId") int accountId,
            @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                roleDTO.setAccId(accountId);
                // The role id is concatenated onto the remote path, so id "42" gives
                // "role/modify/42"; accountId travels both in the query map and in the body.
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("role/modify/" + id, "Post",
                        queryMap, roleDTO, JSONObject.class);
                if (saasResponse != null) {
                    return Response
                            .status(Response.Status.OK)
                            .entity(saasResponse)
                            .build();
                } else {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(ResponseUtil.createErrorResponse(
                                    "SAAS API call failed",
                                    "SAAS API call failed"))
                            .build();
                }
            } else {

                // Unlike create, the id of the role being edited is passed alongside the new name
                // and the account id.
                boolean roleExists = roleService.isRoleNameConflict(id, roleDTO.getName(), accountId);
                JSONObject conflictResponse = ValidationUtil.checkEntityExistence(roleExists, "name", "role");
                if (conflictResponse != null) {
                    return Response.status(Response.Status.CONFLICT).type(MediaType.APPLICATION_JSON)
                            .entity(conflictResponse.toJSONString()).build();
                }

                // Runs only without a clash; the service gets the path id and the body but not
                // accountId.
                JSONObject response = roleService.modifyRole(id, roleDTO);
                return Response.status(Response.Status.OK).entity(response).build();
            }
        } catch (Exception e) {
            // Log4j fills the {} placeholder with the id and, because the exception comes last,
            // logs it with its stack trace.
            log.error("Error while updating role with ID: {}", id, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to update role",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Deletes a role.
     */
    @POST
    @Path("/delete/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeRole(@PathParam("id") String id,
            @QueryParam("accountId") int accountId,
            @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                // Delete sends no body; the id goes into the remote path as with modify, for
                // example "role/delete/7".
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("role/delete/" + id, "Post", queryMap,
                        null, JSONObject.class);
                if (saasResponse != null) {
                    return Response
                            .status(Response.Status.OK)
                            .entity(saasResponse)
                            .build();
                } else {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(ResponseUtil.createErrorResponse(
                                    "SAAS API call failed",
                                    "SAAS API call failed"))
                            .build();
                }
            } else {
                // Local delete goes straight to the service with no existence or conflict check
                // and without accountId.
                JSONObject response = roleService.removeRole(id);
                return Response.status(Response.Status.OK).entity(response).build();
            }
        } catch (Exception e) {
            log.error("Error while deleting role with ID: {}", id, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to delete role",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Fetches all default features.
     */
    @GET
    @Path("/default-features/getAll")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefaultFeatures() {
        try {
            // No SAAS branch here: default features always come from the local service, whatever
            // the configuration.
            JSONObject response = roleService.fetchAllDefaultFeatures();
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception e) {
            log.error("Error while fetching default features", e);
            // Unlike the other handlers, the error entity is a plain concatenated string, not a
            // ResponseUtil error object.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Failed to fetch features: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Retrieves all project permissions for a given product key.
     */
    @GET
    @Path("/project/permission")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProjectPermissions() {
        // The cctx header is parsed by CctxUtils and its "pk" entry is taken as the product key; a
        // null result from getCCTX or a missing "pk" entry both end as null through the Optional
        // chain, and a non-String value would fail the cast and come back as 500.
        try {
            // Extract product key from CCTX header
            String productKey = (String) Optional.ofNullable(CctxUtils.getCCTX(requestContext.getHeader("cctx")))
                    .map(cctx -> cctx.get("pk"))
                    .orElse(null);

            // Answers 400 with a plain text message, so the service is never called without a
            // product key.
            if (productKey == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("productKey not found in the 'cctx' header")
                        .build();
            }

            // Fetch permissions
            JSONObject response = roleService.fetchProjectPermissions(productKey);

            // The JSONObject is sent as its string form; a null service result would throw here
            // and come back as 500.
            return Response.status(Response.Status.OK).entity(response.toString()).build();

        } catch (Exception e) {
            log.error("Error while fetching project permissions", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Failed to fetch project permissions: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Retrieves all permissions for the user identified by the CavToken or the CCTX header.
     *
     * @param requestDTO              The permission request data transfer object.
     * @param containerRequestContext The container request context.
     * @param requestContext          The HTTP servlet request context.
     */
    @POST
    @Path("/permission/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllUserPermissions(PermissionRequestDTO requestDTO,
            @Context ContainerRequestContext containerRequestContext,
            @Context HttpServletRequest requestContext) {

        // Resolves the user from a CavToken first and from the cctx header second, then passes
        // that user and the request body to the service.
        try {
            new RestAPITokenValidation();
            String username = null;

            // Extract cavToken from the request
            boolean isCavTokenFromBody = RestAPITokenValidation.isCavTokenFromBody(
                    requestContext, containerRequestContext,
                    containerRequestContext.getUriInfo().getQueryParameters());

            // Both token calls inspect the same servlet request, container context and query
            // parameters; isCavTokenFromBody is computed first so that getCavTokenUser can be told
            // where the token came from.
            String cavToken = RestAPITokenValidation.extractCavToken(
                    requestContext, containerRequestContext,
                    containerRequestContext.getUriInfo().getQueryParameters());

            if (cavToken != null) {
                // If this yields null, the cctx fallback below still runs.
                username = RestAPITokenValidation.getCavTokenUser(cavToken, isCavTokenFromBody);
                log.debug("Username extracted from CavToken: {}", username);
            }

            // Fallback: Extract username from cctx header if not found in cavToken
            if (username == null) {
                // Same Optional chain as getProjectPermissions, but reading the "u" entry instead
                // of "pk".
                username = (String) Optional.ofNullable(CctxUtils.getCCTX(requestContext.getHeader("cctx")))
                        .map(cctx -> cctx.get("u"))
                        .orElse(null);
            }

            // If username is still missing, return Bad Request
            if (username == null) {
                // The same text fills both the message and the detail of the error body.
                String errorMessage = "Username not found in the 'cctx' header or cavToken.";
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(ResponseUtil.createErrorResponse(errorMessage, errorMessage))
                        .build();
            }

            // Fetch permissions
            Map<String, Object> permissions = roleService.getAllPermissions(username, requestDTO);

            // The permission map is returned through Map.toString(), so the body carries the map's
            // own textual form.
            return Response.status(Response.Status.OK).entity(permissions.toString()).build();

        } catch (Exception e) {
            log.error("Error while fetching permissions", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Failed to fetch permissions: " + e.getMessage())
                    .build();
        }
    }
}
