package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * Stand-in for the handheld's device kit, which no registry serves: the UHF reader on a UART that
 * model-specific readers extend.
 */
public class RFIDWithUHFUART extends Device {
    protected DeviceConfiguration config = new DeviceConfiguration("/dev/ttyHSL0");

    protected RFIDWithUHFUART() throws ConfigurationException {
    }

    public DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    public synchronized boolean init() {
        if (getDeviceAPI().UHFInit(config.getDeviceName()) > -1
                && getDeviceAPI().UHFOpenAndConnect(config.getUart()) > -1) {
            setPowerOn(true);
            return true;
        }
        return false;
    }

    public synchronized boolean free() {
        int result = getDeviceAPI().UHFFree(config.getDeviceName());
        setPowerOn(false);
        return result > -1;
    }
}
