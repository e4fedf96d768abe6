/*
 * Holds process-wide mutable static values. lastUpdateTime starts at 0 and active starts false.
 */
package yl.demo.rock.lbs.locate;

public final class LbsConfig {
    public static float headingOffset;

    public static float noHeading = 361;

    public static long lastUpdateTime = 0;

    public static boolean active = false;
}
