package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator is a device, so a vibration
 * does nothing here.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
