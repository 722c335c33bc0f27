package com.dorrerio.accesscontrol.dto;

import java.util.List;

/**
 * The bundled default features, as Gson reads them from defaultBundledFeatures.json: each feature
 * with its sub-features, and each sub-feature with the permission of every system role.
 */
public class DefaultFeatureDTO {
	private List<Feature> features;

	public List<Feature> getFeatures() {
		return features;
	}

	public static class Feature {
		private String id;
		private boolean saasOnly; // listed only in the SaaS modes
		private List<SubFeature> subFeatures;

		public String getId() {
			return id;
		}

		public boolean isSaasOnly() {
			return saasOnly;
		}

		public List<SubFeature> getSubFeatures() {
			return subFeatures;
		}
	}

	public static class SubFeature {
		private String id;
		private List<Role> sysRoles;

		public String getId() {
			return id;
		}

		public List<Role> getSysRoles() {
			return sysRoles;
		}
	}

	public static class Role {
		private String name; // a system role: Admin, Standard or Read Only
		private String perm;

		public String getName() {
			return name;
		}

		public String getPerm() {
			return perm;
		}
	}
}
