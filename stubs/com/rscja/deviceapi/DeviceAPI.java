package com.rscja.deviceapi;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the handheld's native interface, a device that no registry serves. It keeps the
 * UHF module's state (open, antenna mask, DC outputs, LEDs) and the scan LED's, answers from that
 * state (0 or more for success, negative for failure) and logs every call with its arguments
 * under the tag "DeviceAPI", so that a run shows what the device was told.
 */
public class DeviceAPI {
    private static final String TAG = "DeviceAPI";
    private static DeviceAPI single = null;

    private boolean uhfInit = false;
    private boolean uhfOpen = false;
    /** Channel i+1 is on when bit i is set; the module starts with channel 1 on. */
    private int antMask = 0x0001;
    private boolean output3 = false;
    private boolean output4 = false;
    private final boolean[] uhfLeds = new boolean[256];
    private boolean scanLedInit = false;
    private boolean scanLedOn = false;

    public static synchronized DeviceAPI getInstance() {
        if (single == null) {
            single = new DeviceAPI();
        }
        return single;
    }

    private int answer(String call, int result) {
        Log.i(TAG, call + " -> " + result);
        return result;
    }

    public synchronized int UHFInit(String deviceName) {
        uhfInit = deviceName != null && !deviceName.isEmpty();
        return answer("UHFInit(" + deviceName + ")", uhfInit ? 0 : -1);
    }

    public synchronized int UHFOpenAndConnect(String uart) {
        uhfOpen = uhfInit && uart != null && !uart.isEmpty();
        return answer("UHFOpenAndConnect(" + uart + ")", uhfOpen ? 0 : -1);
    }

    public synchronized int UHFFree(String deviceName) {
        uhfInit = false;
        uhfOpen = false;
        return answer("UHFFree(" + deviceName + ")", 0);
    }

    /** A status byte (0: success), then the mask high byte first. */
    public synchronized char[] UHFGetANT() {
        char[] result = uhfOpen
                ? new char[]{0, (char) ((antMask >> 8) & 0xff), (char) (antMask & 0xff)}
                : new char[]{1, 0, 0};
        Log.i(TAG, "UHFGetANT() -> " + Arrays.toString(new int[]{result[0], result[1], result[2]}));
        return result;
    }

    public synchronized int UHFSetANT(int saveFlag, char[] mask) {
        String call = "UHFSetANT(" + saveFlag + ", " + (mask == null ? null : Arrays.toString(new int[]{mask[0], mask[1]})) + ")";
        if (!uhfOpen || mask == null || mask.length < 2) {
            return answer(call, -1);
        }
        antMask = ((mask[0] & 0xff) << 8) | (mask[1] & 0xff);
        return answer(call, 0);
    }

    private int output(String call, boolean on, boolean isOutput3) {
        if (!uhfOpen) {
            return answer(call, -1);
        }
        if (isOutput3) {
            output3 = on;
        } else {
            output4 = on;
        }
        return answer(call + " output3=" + output3 + " output4=" + output4, 0);
    }

    public int A8UhfOutput3On(String deviceName) {
        return output("A8UhfOutput3On(" + deviceName + ")", true, true);
    }

    public int A8UhfOutput3Off(String deviceName) {
        return output("A8UhfOutput3Off(" + deviceName + ")", false, true);
    }

    public int A8UhfOutput4On(String deviceName) {
        return output("A8UhfOutput4On(" + deviceName + ")", true, false);
    }

    public int A8UhfOutput4Off(String deviceName) {
        return output("A8UhfOutput4Off(" + deviceName + ")", false, false);
    }

    /** led: 1 to 8 the antenna LEDs, 101 scan LED, 102 buzzer, 103 sniff LED; onOff: 1 on, 0 off. */
    public synchronized int UHFLedOnOff(String deviceName, int led, int onOff) {
        String call = "UHFLedOnOff(" + deviceName + ", " + led + ", " + onOff + ")";
        if (led < 0 || led >= uhfLeds.length) {
            return answer(call, -1);
        }
        uhfLeds[led] = onOff == 1;
        return answer(call, 0);
    }

    public synchronized int ScanerLed_Init(String model) {
        scanLedInit = true;
        return answer("ScanerLed_Init(" + model + ")", 0);
    }

    public synchronized int ScanerLed_Free(String model) {
        scanLedInit = false;
        scanLedOn = false;
        return answer("ScanerLed_Free(" + model + ")", 0);
    }

    public synchronized int ScanerLed_On(String model) {
        scanLedOn = scanLedInit;
        return answer("ScanerLed_On(" + model + ")", scanLedOn ? 0 : -1);
    }

    public synchronized int ScanerLed_Off(String model) {
        scanLedOn = false;
        return answer("ScanerLed_Off(" + model + ")", scanLedInit ? 0 : -1);
    }
}
