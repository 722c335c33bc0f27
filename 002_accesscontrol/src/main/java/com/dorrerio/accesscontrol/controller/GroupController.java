/*
 * Exposes group listing, creation, update and deletion as JSON endpoints under /api/group. Each
 * endpoint first turns the optional SAASNDEMode query flag into a plain true or false, then checks
 * the server-wide SAASConfig.isSAASNDEMode() setting. When that setting is on, the request is
 * forwarded through SAASRequestInvoker with accountId and the flag as query parameters; the remote
 * JSON comes back as 200, or as a 500 error if the call yields null. Otherwise the local
 * GroupService does the work, and create and modify first reject a clashing group name with 409.
 * Exceptions become 500, except in delete, which answers 404.
 */
package com.dorrerio.accesscontrol.controller;

import com.dorrerio.accesscontrol.dto.GroupDTO;
import com.dorrerio.accesscontrol.service.GroupService;
import com.dorrerio.accesscontrol.service.impl.GroupServiceImpl;
import com.dorrerio.accesscontrol.util.ResponseUtil;
import com.dorrerio.accesscontrol.util.SAASConfig;
import com.dorrerio.accesscontrol.util.SAASRequestInvoker;
import com.dorrerio.accesscontrol.util.ValidationUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

@Path("/api/group")  
public class GroupController {
	@Context
	HttpServletRequest requestContext;
	
    private static final Logger log = LogManager.getLogger(GroupController.class);

    /**
     * Built with new in the field initializer, so every endpoint of a controller instance shares
     * this one service object.
     */
    private final GroupService groupService = new GroupServiceImpl();

    /**
     * If the accountId query parameter is absent, the int binds to 0. If SAASNDEMode is absent,
     * the Boolean binds to null, which the method body turns into false.
     */
    @GET
    @Path("/getAll")
    @Produces({"application/json"})
    public Response fetchAllGroups(@QueryParam("accountId") int accountId,@QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
    	
        try {
        	// Boolean.TRUE.equals is null-safe: null and false both become false, and only an
        	// explicit true stays true.
        	SAASNDEMode=(Boolean.TRUE.equals(SAASNDEMode));
	    	// This checks the server's own mode setting, not the request's SAASNDEMode flag. Here
	    	// the flag is only passed along, either to the remote call or to fetchAllGroups.
	    	if(SAASConfig.isSAASNDEMode())
	    	{
                HashMap<String,Object> queryMap=new HashMap<String,Object>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                // Forwards to group/getAll as a GET with no body. A null result is treated as
                // failure and answered with a 500 error body.
                JSONObject saasResponse= SAASRequestInvoker.invokeSAASCall("group/getAll", "Get", queryMap, null, JSONObject.class);
                if (saasResponse != null) {
                    return Response.status(Response.Status.OK).entity(saasResponse).build();
                }
                else
                {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseUtil.createErrorResponse("SAAS API call failed", "SAAS API call failed")).build();
                }
	    	}

        	// On the local path the service builds the whole response object, which is returned
        	// unchanged with 200.
        	JSONObject response = groupService.fetchAllGroups(SAASNDEMode,accountId);
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception e) {
            // An exception from either the remote call or the service is logged with its stack
            // trace, and its message goes into the error body.
            log.error("Error while fetching all groups", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    ResponseUtil.createErrorResponse("Failed to fetch groups", e.getMessage())).build();
        }
    }

    @POST
    @Path("/create")
    @Consumes("application/json")
    @Produces({"application/json"})
    public Response createGroup(GroupDTO groupDTO,@QueryParam("accountId") int accountId,@QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            // The flag is normalised here too, although on the local path this method does not use
            // it.
            SAASNDEMode=(Boolean.TRUE.equals(SAASNDEMode) );

	    	if(SAASConfig.isSAASNDEMode())
	    	{
                HashMap<String,Object> queryMap=new HashMap<String,Object>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                // Writes the query accountId onto the DTO before forwarding, so the remote side
                // gets the account in both the body and the query. If the request has no body,
                // groupDTO is null, this call throws, and the catch returns 500.
                groupDTO.setAccId(accountId);
                JSONObject saasResponse= SAASRequestInvoker.invokeSAASCall("group/create", "Post", queryMap, groupDTO, JSONObject.class);
                if (saasResponse != null) {
                    return Response.status(Response.Status.OK).entity(saasResponse).build();
                }
                else
                {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseUtil.createErrorResponse("SAAS API call failed", "SAAS API call failed")).build();
                }
	    	}
            // Check for unique group name within same tenant
            boolean groupExists = groupService.isGroupNameConflict(null, groupDTO.getName(),accountId);
            // Create passes null as the id to isGroupNameConflict, while modify passes the group's
            // own id. A non-null result from checkEntityExistence is treated as a conflict.
            JSONObject conflictResponse = ValidationUtil.checkEntityExistence(groupExists, "name", "group");
            // The conflict body is sent as a serialized string with an explicit JSON type, unlike
            // the other responses, which pass the JSONObject itself.
            if (conflictResponse != null) {
                return Response.status(Response.Status.CONFLICT)
                        .type("application/json")
                        .entity(conflictResponse.toJSONString()).build();
            }

            // Reached only when no conflict was found. The DTO goes to the service as received,
            // without the accountId that the remote path writes onto it.
            JSONObject response = groupService.createGroup(groupDTO);
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception e) {
            log.error("Error while creating a new group", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    ResponseUtil.createErrorResponse("Failed to create group", e.getMessage())).build();
        }
    }

    @POST
    @Path("/modify/{id}")
    @Consumes("application/json")
    @Produces({"application/json"})
    public Response modifyGroup(@PathParam("id") String id, GroupDTO groupDTO,@QueryParam("accountId") int accountId,@QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode=(Boolean.TRUE.equals(SAASNDEMode) );
	    	if(SAASConfig.isSAASNDEMode())
	    	{
                HashMap<String,Object> queryMap=new HashMap<String,Object>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                // Same accountId handling as in create; the group id travels only in the path.
                groupDTO.setAccId(accountId);
                // The id is appended to the remote path as text; for example, id 42 gives
                // group/modify/42.
                JSONObject saasResponse= SAASRequestInvoker.invokeSAASCall("group/modify/"+id, "Post", queryMap, groupDTO, JSONObject.class);
                if (saasResponse != null) {
                    return Response.status(Response.Status.OK).entity(saasResponse).build();
                }
                else
                {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseUtil.createErrorResponse("SAAS API call failed", "SAAS API call failed")).build();
                }
	    	}
            // Check for unique group name within same tenant
            boolean groupExists = groupService.isGroupNameConflict(id, groupDTO.getName(),accountId);
            JSONObject conflictResponse = ValidationUtil.checkEntityExistence(groupExists, "name", "group");
            if (conflictResponse != null) {
                return Response.status(Response.Status.CONFLICT)
                        .type("application/json")
                        .entity(conflictResponse.toJSONString()).build();
            }

            // The id comes from the path, and the service receives it alongside the body.
            JSONObject response = groupService.modifyGroup(id, groupDTO);
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception e) {
            log.error("Error while updating group with ID: {}", id, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                    ResponseUtil.createErrorResponse("Failed to update group", e.getMessage())).build();
        }
    }

    @POST
    @Path("/delete/{id}")
    @Produces({"application/json"})
    public Response removeGroup(@PathParam("id") String id,@QueryParam("accountId") int accountId,@QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode=(Boolean.TRUE.equals(SAASNDEMode) );
	    	if(SAASConfig.isSAASNDEMode())
	    	{
                HashMap<String,Object> queryMap=new HashMap<String,Object>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                 // Delete is forwarded as a POST with no body, so the id is carried only in the
                 // path.
                 JSONObject saasResponse= SAASRequestInvoker.invokeSAASCall("group/delete/"+id, "Post", queryMap, null, JSONObject.class);
                if (saasResponse != null) {
                    return Response.status(Response.Status.OK).entity(saasResponse).build();
                }
                else
                {
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ResponseUtil.createErrorResponse("SAAS API call failed", "SAAS API call failed")).build();
                }
	    	}
            // Local delete passes only the id; accountId and the flag are not sent on, so this
            // controller makes no per-account check before deleting.
            JSONObject response = groupService.removeGroup(id);
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception e) {
            log.error("Error while deleting group with ID: {}", id, e);
            // Any failure in delete is answered with 404 rather than the 500 the other endpoints
            // use, whatever the exception was.
            return Response.status(Response.Status.NOT_FOUND).entity(ResponseUtil.createErrorResponse("Failed to delete group", e.getMessage())).build();
        }
    }
}
