package com.rscja.deviceapi;

/**
 * Stand-in for the handheld's device kit, which no registry serves: the base of its device
 * classes, keeping whether the part is powered on.
 */
public abstract class Device {
    private boolean powerOn = false;

    public boolean isPowerOn() {
        return powerOn;
    }

    protected void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }
}
