/*
 * Nests feature names as constants: an outer class for the load-test feature and an inner
 * SubFeatures class with its four display names, reached as CavFeatures.LoadTest.SubFeatures.X.
 */
package com.dorrerio.accesscontrol.constants;

public class CavFeatures {
    public static class LoadTest {
        public static final String NAME = "Load Test";

        public static class SubFeatures {
            public static final String TEST_ASSETS = "Test Assets";
            public static final String TEST_DATA_FILES = "Test Data Files";
            public static final String TEST_EXECUTION = "Test Execution";
            public static final String LOAD_GENERATORS = "Load Generators";
        }
    }
}
