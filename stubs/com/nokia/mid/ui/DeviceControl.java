// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl: the phone's backlight is a device, so this
// only keeps the level last set for each light.
package com.nokia.mid.ui;

public class DeviceControl {
    public static final int[] lights = new int[4];

    public static void setLights(int num, int level) {
        lights[num] = level;
    }
}
