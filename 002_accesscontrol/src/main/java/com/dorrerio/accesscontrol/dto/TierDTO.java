/*
 * Holds a tier choice as a list of names, a pattern string and an all flag, set either field by
 * field or through the three-argument constructor.
 */
package com.dorrerio.accesscontrol.dto;

import java.util.List;

public class TierDTO {

    private List<String> selectedTiers;  // List of tier names
    private String pattern;              // Tier pattern
    private boolean all;                 // Whether "All" is selected
    
    /**
     * Leaves selectedTiers and pattern null and all false.
     */
    public TierDTO() {}

    public TierDTO(List<String> selectedTiers, String pattern, boolean all) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // through getSelectedTiers.
        this.selectedTiers = selectedTiers;
        this.pattern = pattern;
        this.all = all;
    }

    public List<String> getSelectedTiers() {
        return selectedTiers;
    }

    /**
     * Also stores the reference itself, sharing the list with the caller.
     */
    public void setSelectedTiers(List<String> selectedTiers) {
        this.selectedTiers = selectedTiers;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    @Override
    public String toString() {
        return "TierDTO [selectedTiers=" + selectedTiers + ", pattern=" + pattern + ", all=" + all + "]";
    }
}
