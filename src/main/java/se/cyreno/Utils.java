/*
 * Picks the screen orientation an activity should request, from the device's smallest screen
 * width.
 */
package se.cyreno;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class Utils {
    /** Sensor landscape where the smallest screen width is 600dp or more (a tablet), sensor portrait below. */
    public static int selectOrientation(Activity activity) {
        // The 600dp bound is inclusive: a smallest width of exactly 600 gives landscape, and 599
        // gives portrait.
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }
}
