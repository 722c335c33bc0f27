/*
 * Builds role permission sets from the default feature list given by `DefaultFeatureLoader`,
 * producing one `FeatureDTO` per sub-feature with its feature id, sub-feature id and a permission.
 * `assignRoleDefaults` fills caller-owned lists and tiers in place, and only for system-type
 * roles. `assignNoPermissionForAllFeaturesAndSubFeatures` yields the same entries with every
 * permission set to `PERMISSION_NONE`. Bad entries are logged and skipped, so results can be
 * partial rather than failing.
 */
package com.dorrerio.accesscontrol.util;

import com.dorrerio.accesscontrol.constants.RoleConstants;
import com.dorrerio.accesscontrol.dto.DefaultFeatureDTO;
import com.dorrerio.accesscontrol.dto.FeatureDTO;
import com.dorrerio.accesscontrol.dto.ProjectDTO;
import com.dorrerio.accesscontrol.dto.TierDTO;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemRoleProcessor {
  private static final Logger logger = LogManager.getLogger(SystemRoleProcessor.class);

  /**
   * Only a type of System, in any case, gets defaults: the default features are appended to
   * featureDTOs, and the given tiers and projects take the default tiers and projects in place.
   * Errors are logged, not thrown.
   */
  public void assignRoleDefaults(String type, String name, List<FeatureDTO> featureDTOs, TierDTO tiers,
      List<ProjectDTO> projects) {
    try {
      // Calling `equalsIgnoreCase` on the constant means a null type simply returns without
      // applying anything.
      if (!RoleConstants.SYSTEM_ROLE_TYPE.equalsIgnoreCase(type)) {
        return;
      }

      // `featureDTOs` is appended to, not cleared, so entries already in it stay. A null list
      // throws here, and the exception is caught below before tiers or projects are touched.
      featureDTOs.addAll(assignDefaultFeatures(name));
      TierDTO defaultTiers = assignDefaultTiers();
      if (tiers != null) {
        // The caller's object is updated field by field, because replacing the reference would not
        // be seen by the caller.
        tiers.setSelectedTiers(defaultTiers.getSelectedTiers());
        tiers.setPattern(defaultTiers.getPattern());
        tiers.setAll(defaultTiers.isAll());
      }
      if (projects != null) {
        // The list is cleared first, so for a role name that `assignDefaultProjects` does not
        // match, the caller ends up with an empty project list.
        projects.clear();
        projects.addAll(assignDefaultProjects(name));
      }

    } catch (Exception e) {
      logger.error("Error while setting default features, projects and tiers for system role", e);
    }
  }

  public static List<FeatureDTO> assignDefaultFeatures(String roleName) {
    List<FeatureDTO> featureDTOList = new ArrayList<>();

    try {
      String sysRoleName = roleName;
      if (RoleConstants.SAAS_ADMIN_ROLE_TEMPLATE.equals(roleName)) {
        sysRoleName = RoleConstants.ADMIN_ROLE_TEMPLATE;
      }

      List<DefaultFeatureDTO.Feature> defaultFeatureList = DefaultFeatureLoader.getDefaultFeatureList();

      if (defaultFeatureList == null || defaultFeatureList.isEmpty()) {
        return featureDTOList;
      }

      for (DefaultFeatureDTO.Feature feature : defaultFeatureList) {
        if (feature == null || feature.getSubFeatures() == null) {
          logger.error("Skipping invalid feature: {}", feature);
          continue;
        }

        for (DefaultFeatureDTO.SubFeature subFeature : feature.getSubFeatures()) {
          if (subFeature == null) {
            logger.error("Skipping invalid sub-feature in feature: {}", feature.getId());
            continue;
          }

          try {
            FeatureDTO featureDTO = new FeatureDTO();
            // A null feature or sub-feature id throws on `trim`. The per-sub-feature catch then
            // drops only that one entry.
            featureDTO.setfId(feature.getId().trim());
            featureDTO.setSfId(subFeature.getId().trim());

            // The permission starts as the map value for the role name, which is null when the
            // name is absent from the map. The first matching entry in `sysRoles` then overrides
            // it. For example, for the SAAS admin template with a sub-feature listing an admin
            // role with perm X, the result is X; with no such entry, the result is the map value
            // for SAAS admin.
            String perm = RoleConstants.DEFAULT_ROLE_TEMPLATE_VALUE_MAP.get(roleName);
            List<DefaultFeatureDTO.Role> sysRoles = subFeature.getSysRoles();

            if (sysRoles != null && !sysRoles.isEmpty()) {
              for (DefaultFeatureDTO.Role role : sysRoles) {
                // A null role or role name throws here, which drops the whole sub-feature through
                // the inner catch.
                if (role.getName().equals(sysRoleName)) {
                  perm = role.getPerm();
                  break;
                }
              }
            }

            featureDTO.setPerm(perm);

            featureDTOList.add(featureDTO);

          } catch (Exception e) {
            logger.error("Error processing sub-feature: {} in feature: {}", subFeature.getId(), feature.getId(), e);
          }
        }
      }

    } catch (Exception e) {
      logger.error("Error while loading default features", e);
    }

    return featureDTOList;
  }

  /**
   * Walks the same default feature list with the same skipping rules as `assignDefaultFeatures`.
   * Every entry gets `PERMISSION_NONE` regardless of role.
   */
  public static List<FeatureDTO> assignNoPermissionForAllFeaturesAndSubFeatures() {
    List<FeatureDTO> featureDTOList = new ArrayList<>();
    try {
      List<DefaultFeatureDTO.Feature> defaultFeatureList = DefaultFeatureLoader.getDefaultFeatureList();
      if (defaultFeatureList == null || defaultFeatureList.isEmpty()) {
        return featureDTOList;
      }

      for (DefaultFeatureDTO.Feature feature : defaultFeatureList) {
        if (feature == null || feature.getSubFeatures() == null) {
          logger.error("Skipping invalid feature: {}", feature);
          continue;
        }

        for (DefaultFeatureDTO.SubFeature subFeature : feature.getSubFeatures()) {
          if (subFeature == null) {
            logger.error("Skipping invalid sub-feature in feature: {}", feature.getId());
            continue;
          }
          try {
            FeatureDTO featureDTO = new FeatureDTO();
            featureDTO.setfId(feature.getId().trim());
            featureDTO.setSfId(subFeature.getId().trim());
            featureDTO.setPerm(RoleConstants.PERMISSION_NONE);

            featureDTOList.add(featureDTO);
          } catch (Exception e) {
            logger.error("Error processing sub-feature: {} in feature: {}", subFeature.getId(), feature.getId(), e);
          }
        }
      }

    } catch (Exception e) {
      logger.error("Error while assigning perission for custom roles", e);
    }
    return featureDTOList;
  }

  private TierDTO assignDefaultTiers() {
    try {
      // Builds the default tier object from an empty list, an empty string and `true`.
      // `assignRoleDefaults` copies its selected tiers, pattern and `all` flag onto the caller's
      // object.
      return new TierDTO(new ArrayList<>(), "", true);

    } catch (Exception e) {
      logger.error("Error while creating default tiers", e);
    }
    return null;
  }

  private List<ProjectDTO> assignDefaultProjects(String roleName) {
    List<ProjectDTO> projectDTOList = new ArrayList<>();

    try {
      // The admin, SAAS admin and standard templates each get one `ALL`/`ALL` read-write entry.
      // Read-only gets `ALL`/`ALL` read, and any other name gets no entries.
      if (RoleConstants.ADMIN_ROLE_TEMPLATE.equals(roleName)
          || RoleConstants.SAAS_ADMIN_ROLE_TEMPLATE.equals(roleName)) {
        projectDTOList.add(new ProjectDTO(RoleConstants.ALL, RoleConstants.ALL, RoleConstants.PERMISSION_READ_WRITE));

      } else if (RoleConstants.STANDARD_ROLE_TEMPLATE.equals(roleName)) {
        projectDTOList.add(new ProjectDTO(RoleConstants.ALL, RoleConstants.ALL, RoleConstants.PERMISSION_READ_WRITE));

      } else if (RoleConstants.READ_ONLY_ROLE_TEMPLATE.equals(roleName)) {
        projectDTOList.add(new ProjectDTO(RoleConstants.ALL, RoleConstants.ALL, RoleConstants.PERMISSION_READ));
      }

    } catch (Exception e) {
      logger.error("Error while assigning projects for role: {}", roleName, e);
    }

    return projectDTOList;
  }
}
