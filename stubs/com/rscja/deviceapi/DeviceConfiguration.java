package com.rscja.deviceapi;

import android.os.Build;

/**
 * Stand-in for the handheld's device kit, which no registry serves: the model names, the model of
 * this device (android.os.Build.MODEL) and a reader's device name and UART.
 */
public class DeviceConfiguration {
    public static final String A8_8909 = "A8_8909";
    public static final String C6000_8909 = "C6000_8909";
    public static final String C6000_6735 = "C6000_6735";
    public static final String H100_6735 = "H100_6735";
    public static final String C70_6735 = "C70_6735";
    public static final String C72_6735 = "C72_6735";
    public static final String C70_6763 = "C70_6763";
    public static final String C71_6763 = "C71_6763";
    public static final String C72_6763 = "C72_6763";

    private final String uart;

    public DeviceConfiguration(String uart) {
        this.uart = uart;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** The module is opened by the name of the model it is built into. */
    public String getDeviceName() {
        return getModel();
    }

    public String getUart() {
        return uart;
    }
}
