package com.barcode;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the client of the handheld's scanner service, which no registry serves. It keeps
 * the settings it is given and logs every call under the tag "BarcodeUtility"; startScan reads
 * the label under the scanner, the system property "scanner.label" (none: nothing under the
 * scanner), and broadcasts it as the settings say.
 */
public class BarcodeUtility {
    private static final String TAG = "BarcodeUtility";
    /** The output mode that sends results as a broadcast. */
    private static final int OUTPUT_BROADCAST = 2;
    private static BarcodeUtility single = null;
    private final Map<String, Object> settings = new HashMap<>();

    public enum ModuleType {
        BARCODE_2D
    }

    public static synchronized BarcodeUtility getInstance() {
        if (single == null) {
            single = new BarcodeUtility();
        }
        return single;
    }

    private void set(String name, Object value) {
        settings.put(name, value);
        Log.i(TAG, name + " = " + value);
    }

    public void setOutputMode(Context context, int mode) {
        set("outputMode", mode);
    }

    public void setScanResultBroadcast(Context context, String action, String extra) {
        set("resultAction", action);
        set("resultExtra", extra);
    }

    public void setReleaseScan(Context context, boolean release) {
        set("releaseScan", release);
    }

    public void setScanFailureBroadcast(Context context, boolean enable) {
        set("failureBroadcast", enable);
    }

    public void enableContinuousScan(Context context, boolean enable) {
        set("continuousScan", enable);
    }

    public void enablePlayFailureSound(Context context, boolean enable) {
        set("failureSound", enable);
    }

    public void enablePlaySuccessSound(Context context, boolean enable) {
        set("successSound", enable);
    }

    public void enableEnter(Context context, boolean enable) {
        set("enter", enable);
    }

    public void setBarcodeEncodingFormat(Context context, int format) {
        set("encodingFormat", format);
    }

    /** Reads the label; a failed read is broadcast without data only while failure broadcasts are on. */
    public void startScan(Context context, ModuleType type) {
        String label = System.getProperty("scanner.label", "");
        Log.i(TAG, "startScan(" + type + ") -> \"" + label + "\"");
        String action = (String) settings.get("resultAction");
        if (!Integer.valueOf(OUTPUT_BROADCAST).equals(settings.get("outputMode")) || action == null) {
            return;
        }
        Intent intent = new Intent(action);
        if (!label.isEmpty()) {
            boolean enter = (Boolean) settings.getOrDefault("enter", true);
            context.sendBroadcast(intent.putExtra((String) settings.get("resultExtra"), enter ? label + "\n" : label));
        } else if (Boolean.TRUE.equals(settings.get("failureBroadcast"))) {
            context.sendBroadcast(intent);
        }
    }

    public void stopScan(Context context, ModuleType type) {
        Log.i(TAG, "stopScan(" + type + ")");
    }
}
