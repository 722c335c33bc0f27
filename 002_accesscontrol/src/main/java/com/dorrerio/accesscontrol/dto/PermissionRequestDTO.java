package com.dorrerio.accesscontrol.dto;

/**
 * Body of the all-permissions request. The user comes from the CavToken or the cctx header, so no
 * member of the body is read.
 */
public class PermissionRequestDTO {
}
