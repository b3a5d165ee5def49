// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibration motor is
// a device that the emulator doesn't have, so these calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int intensity, long duration) {
    }

    public static void stopVibra() {
    }
}
