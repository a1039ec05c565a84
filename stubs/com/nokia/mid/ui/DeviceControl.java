/*
 * Stand-in for Nokia's UI API, which no package registry serves. The emulator has no backlight,
 * so there is nothing to switch.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
