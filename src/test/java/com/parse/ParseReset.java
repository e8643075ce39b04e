/*
 * Resets Parse's static state between tests, nulling its eventually queue before Parse.destroy
 * runs.
 */
package com.parse;

/** Test helper: Parse keeps static state, and Robolectric starts the Application for each test. */
public class ParseReset {
    public static void reset() {
        // Its queue was made without a connectivity notifier here, and would fail to stop.
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
