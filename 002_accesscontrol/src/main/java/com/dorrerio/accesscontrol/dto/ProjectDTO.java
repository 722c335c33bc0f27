/*
 * Bean holding project, subproject and perm strings, built either empty for the setters to fill or
 * in one step through the three-argument constructor.
 */
package com.dorrerio.accesscontrol.dto;

public class ProjectDTO {
    private String project;
    private String subproject;
    private String perm;
    
    /**
     * Leaves all three fields null until their setters are called.
     */
    public ProjectDTO() {}

    /**
     * Arguments are stored in the order project, subproject, perm, with no null checks.
     */
    public ProjectDTO(String project, String subproject, String perm) {
        this.project = project;
        this.subproject = subproject;
        this.perm = perm;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getPerm() {
        return perm;
    }

    public void setPerm(String perm) {
        this.perm = perm;
    }

    public String getSubproject() {
        return subproject;
    }

    public void setSubproject(String subproject) {
        this.subproject = subproject;
    }

    @Override
    public String toString() {
        return "ProjectDTO [project=" + project + ", subproject=" + subproject + ", perm=" + perm + "]";
    }
}
