/*
 * Holds one process-wide integer state in a static field, starting at 0.
 */
package com.quadarix.tvapp;

public class TvAppStatus {
    private static int state = 0;

    public static int getState() {
        return state;
    }

    public static void setState(int state) {
        TvAppStatus.state = state;
    }

}
