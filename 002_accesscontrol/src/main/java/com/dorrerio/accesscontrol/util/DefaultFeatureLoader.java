/*
 * Loads a list of default features once, at class initialisation, from a JSON file under the
 * working directory, and serves it filtered by deployment mode. In either SaaS mode every feature
 * is returned; otherwise features flagged SaaS-only are removed.
 */
package com.dorrerio.accesscontrol.util;

import com.dorrerio.accesscontrol.dto.DefaultFeatureDTO;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultFeatureLoader {

    private static DefaultFeatureDTO featureData;
    /**
     * Starts empty, so a missing or unreadable file leaves callers with an empty list rather than
     * null.
     */
    private static List<DefaultFeatureDTO.Feature> featureList = new ArrayList<>();

    private static final String JSON_FILE_NAME = "defaultBundledFeatures.json";
    private static final String JSON_FILE_PATH = "/webapps/UnifiedDashboard/config/";

    private static final Logger logger = LogManager.getLogger(DefaultFeatureLoader.class);

    static {
        // Runs once when the class is initialised; later edits to the file are not read by this
        // class.
        loadDefaultFeatures();
    }

    private static void loadDefaultFeatures() {
        String filePath = WorkingDirectoryProvider.getWorkingDirectory() + JSON_FILE_PATH + JSON_FILE_NAME;
        File file = new File(filePath);

        // If the file is missing or cannot be parsed, featureList stays empty.
        if (file.exists()) {
            try (JsonReader jsonReader = new JsonReader(new FileReader(file))) {
                Gson gson = new Gson();
                featureData = gson.fromJson(jsonReader, DefaultFeatureDTO.class);
                // An empty file parses to null, so this line then throws; the generic catch logs
                // it and featureList stays empty.
                featureList = featureData.getFeatures();
            } catch (IOException e) {
                logger.error("Error occurred while reading the JSON file: " + filePath, e);
            } catch (Exception e) {
                logger.error("Unexpected error occurred while loading default features from JSON file: " + filePath, e);
            }
        } else {
            logger.warn("Default features JSON file not found at: " + filePath);
        }
    }

    public static List<DefaultFeatureDTO.Feature> getDefaultFeatureList() {
        if (SAASConfig.isSAASNDEMode() || SAASConfig.isSAASMODE()) {
            // SaaS modes receive the shared list itself, so changes a caller makes are seen by
            // later callers; the other branch builds a new filtered list on each call.
            return featureList;
        } else {
            return featureList.stream()
                    .filter(feature -> !feature.isSaasOnly())
                    .collect(Collectors.toList());
        }
    }
}
