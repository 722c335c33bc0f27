/*
 * Exposes user endpoints under /api/user with a two-way dispatch. When the global
 * SAASConfig.isSAASNDEMode() flag is set, a handler forwards the query values and any body to the
 * matching "user/..." path through SAASRequestInvoker. It answers 200 with the remote JSON, or 500
 * on a null result; otherwise it calls UserService. Locally, create and modify reject a taken
 * username with 409, and delete answers 404 for an unknown id before the service changes anything.
 * The logged-in users and Entra token endpoints have no SAAS branch, getUserProfile forwards only
 * the username, and each handler turns any exception into a logged 500 carrying the exception
 * message.
 */
package com.dorrerio.accesscontrol.controller;

import com.dorrerio.accesscontrol.dto.PasswordChangeDTO;
import com.dorrerio.accesscontrol.dto.UserDTO;
import com.dorrerio.accesscontrol.service.UserService;
import com.dorrerio.accesscontrol.service.impl.UserServiceImpl;
import com.dorrerio.accesscontrol.util.ResponseUtil;
import com.dorrerio.accesscontrol.util.SAASConfig;
import com.dorrerio.accesscontrol.util.SAASRequestInvoker;
import com.dorrerio.accesscontrol.util.ValidationUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * UserController handles user-related operations such as retrieving, creating, updating, and deleting users.
 */
@Path("/api/user")
public class UserController {

    @Context
    HttpServletRequest requestContext;

    private static final Logger log = LogManager.getLogger(UserController.class);
    /**
     * A single UserServiceImpl per controller instance, created with it; every local branch shares
     * it.
     */
    private final UserService userService = new UserServiceImpl();

    /**
     * Fetches all users from the system.
     */
    @GET
    @Path("/getAll")
    @Produces(MediaType.APPLICATION_JSON)
    public Response fetchAllUsers(@QueryParam("accountId") int accountId, @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            // An absent or null SAASNDEMode becomes false through Boolean.TRUE.equals, and an
            // absent accountId arrives as 0; these normalized values, not the raw parameters, are
            // what get forwarded.
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            // Server configuration, not the query flag, decides between the remote call and the
            // local service.
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                // A null return is the only failure this branch detects; any exception thrown by
                // the invoker falls to the catch block instead.
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("user/getAll", "Get", queryMap, null,
                        JSONObject.class);
                if (saasResponse != null) {
                    return Response
                            .status(Response.Status.OK)
                            .entity(saasResponse)
                            .build();
                } else {
                    // Both fields of the error body carry the same fixed text, since only the null
                    // result is known here.
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(ResponseUtil.createErrorResponse(
                                    "SAAS API call failed",
                                    "SAAS API call failed"))
                            .build();
                }
            } else {
                // Local path passes the normalized flag and the account id to the service and
                // returns its JSON with 200.
                JSONObject response = userService.fetchAllUsers(SAASNDEMode, accountId);
                return Response.status(Response.Status.OK).entity(response).build();
            }
        } catch (Exception e) {
            log.error("Error while fetching all users", e);

            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to fetch users",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Creates a new user.
     *
     * @param userDTO UserDTO object containing user details.
     */
    @POST
    @Path("/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createUser(UserDTO userDTO, @QueryParam("accountId") int accountId,
            @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                // The account id is written into the body before forwarding, so the remote side
                // receives it in both the query map and the user object; a null body throws here
                // and yields 500.
                userDTO.setAccId(accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("user/create", "Post", queryMap, userDTO,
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
                // Unlike the role check, the username check takes no account id: only the name
                // and, on create, a null user id are passed.
                boolean userExists = userService.isUserNameConflict(null, userDTO.getName());
                // Non-null means the username is taken and becomes the 409 body, sent as a JSON
                // string with an explicit JSON media type; null lets creation continue.
                JSONObject conflictResponse = ValidationUtil.checkEntityExistence(userExists, "username", "user");
                if (conflictResponse != null) {
                    return Response.status(Response.Status.CONFLICT)
                            .type(MediaType.APPLICATION_JSON)
                            .entity(conflictResponse.toJSONString())
                            .build();
                }
               
                // This endpoint always passes false as the second argument of createUser.
                JSONObject response = userService.createUser(userDTO, false);
                return Response.status(Response.Status.OK).entity(response).build();
            }

        } catch (Exception e) {
            log.error("Error while creating a new user", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to create user",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Updates an existing user.
     *
     * @param id      The ID of the user to modify.
     * @param userDTO A  DTO containing user details to be modified.
     */
    @POST
    @Path("/modify/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response modifyUser(@PathParam("id") String id, UserDTO userDTO,
            @QueryParam("accountId") int accountId,
            @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                userDTO.setAccId(accountId);
                // The user id is concatenated onto the remote path, so id "15" gives
                // "user/modify/15"; accountId travels in both the query map and the body.
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("user/modify/" + id, "Post", queryMap,
                        userDTO,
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

                // Modify passes the edited user's id along with the new name, where create passes
                // null.
                boolean userExists = userService.isUserNameConflict(id, userDTO.getName());
                JSONObject conflictResponse = ValidationUtil.checkEntityExistence(userExists, "username", "user");
                if (conflictResponse != null) {
                    return Response.status(Response.Status.CONFLICT)
                            .type(MediaType.APPLICATION_JSON)
                            .entity(conflictResponse.toJSONString())
                            .build();
                }

                // Reached only without a clash; unlike removeUser, no existence lookup runs first.
                JSONObject response = userService.modifyUser(id, userDTO);
                return Response.status(Response.Status.OK).entity(response).build();
            }

        } catch (Exception e) {
            log.error("Error while updating user with ID: {}", id, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to update user",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Changes the password for an existing user.
     *
     * @param passwordChangeDTO PasswordChangeDTO object containing the password change details.
     */
    @POST
    @Path("/change-password")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response changePassword(PasswordChangeDTO passwordChangeDTO,
            @QueryParam("accountId") int accountId,
            @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                // The password DTO is forwarded as the body without stamping accountId onto it,
                // unlike create and modify.
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("user/change-password", "Post", queryMap,
                        passwordChangeDTO,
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

                // The local password update receives only the DTO; accountId and the flag are not
                // passed on this path.
                JSONObject updatePassword = userService.updatePassword(passwordChangeDTO);
                return Response.status(Response.Status.OK).entity(updatePassword).build();
            }
        } catch (Exception e) {
            log.error("Error while changing password for user", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to change password",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Fetches the profile and roles of the given user.
     */
    @GET
    @Path("/profile")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserProfile(@QueryParam("username") String username) {
        try {
            // The profile lookup involves neither accountId nor SAASNDEMode; a missing username
            // query parameter is put into the query map as a null value, which HashMap accepts.
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("username", username);
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("user/profile", "Get", queryMap,
                        null,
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
                // The service result is wrapped by createSuccessResponse with a fixed message,
                // whereas the other local branches return the service JSON as is.
                JSONObject userProfile = ResponseUtil
                        .createSuccessResponse(userService.retrieveUserProfileAndRoles(username),
                                "Profile retrieved successfully");
                return Response.status(Response.Status.OK).entity(userProfile).build();
            }
        } catch (Exception e) {
            // The username fills the placeholder, and the trailing exception is logged with its
            // stack trace.
            log.error("Error while fetching user profile for username: {}", username, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to fetch user profile",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Deletes a user from the system.
     *
     * @param id The ID of the user to delete.
     */
    @POST
    @Path("/delete/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeUser(@PathParam("id") String id,
            @QueryParam("accountId") int accountId,
            @QueryParam("SAASNDEMode") Boolean SAASNDEMode) {
        try {
            SAASNDEMode = Boolean.TRUE.equals(SAASNDEMode);
            if (SAASConfig.isSAASNDEMode()) {
                HashMap<String, Object> queryMap = new HashMap<>();
                queryMap.put("accountId", accountId);
                queryMap.put("SAASNDEMode", SAASNDEMode);
                JSONObject saasResponse = SAASRequestInvoker.invokeSAASCall("user/delete/" + id, "Post", queryMap,
                        null,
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
                // Looks the user up first so that an unknown id gives 404 instead of reaching
                // removeUser.
                JSONObject existingUser = userService.getUserById(id);
                // Three cases count as not found: a null result, an empty object, or one whose
                // "status" entry equals "error". For example {"status":"error"} gives 404 while
                // {"status":"ok","id":"3"} goes on to delete. Calling equals on the literal means
                // a missing status is just unequal and never throws.
                if (existingUser == null || existingUser.isEmpty() || "error".equals(existingUser.get("status"))) {
                    return Response.status(Response.Status.NOT_FOUND)
                            .entity(ResponseUtil.createErrorResponse("User not found",
                                    "No user found with the provided ID"))
                            .build();
                }

                // Runs only after the existence check passed; the lookup and the delete are two
                // separate service calls.
                JSONObject response = userService.removeUser(id);
                return Response.status(Response.Status.OK).entity(response).build();
            }
        } catch (Exception e) {
            log.error("Error while deleting user with ID: {}", id, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to delete user",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Retrieves the list of currently logged-in users.
     */
    @GET
    @Path("/logged-in-users")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLoggedInUsers() {
        try {
            // No SAAS branch: the logged-in user list always comes from the local service.
            JSONObject loggedInUsersResponse = userService.fetchLoggedInUsers();
            return Response.status(Response.Status.OK).entity(loggedInUsersResponse).build();
        } catch (Exception e) {
            log.error("Error retrieving logged-in users", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to fetch logged-in users",
                            e.getMessage()))
                    .build();
        }
    }

    /**
     * Fetches the Entra token.
     */
    @GET
    @Path("/getEntraToken")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntraToken() {
        try {
            // Also local only; the map the service returns becomes the 200 entity directly.
            Map<String, String> response = userService.getEntraToken();
            return Response.status(Response.Status.OK).entity(response).build();
        } catch (Exception e) {
            log.error("Error retrieving Entra token", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(ResponseUtil.createErrorResponse(
                            "Failed to fetch Entra token",
                            e.getMessage()))
                    .build();
        }
    }
}
