package com.rscja.deviceapi;

import android.content.Context;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

/**
 * Stand-in for the handheld's 2D scanner, a device that no registry serves. It keeps whether the
 * scanner is open and logs every call under the tag "Barcode2D". The label under the scanner is
 * the system property "scanner.label" (none: nothing under the scanner).
 */
public class Barcode2D {
    private static final String TAG = "Barcode2D";
    private static Barcode2D single = null;
    private boolean open = false;

    public static synchronized Barcode2D getInstance() throws ConfigurationException {
        if (single == null) {
            single = new Barcode2D();
        }
        return single;
    }

    public synchronized boolean open(Context context) {
        open = true;
        Log.i(TAG, "open()");
        return true;
    }

    /** The label under the scanner while it is open, "" when there is none. */
    public synchronized String scan() {
        String label = open ? System.getProperty("scanner.label", "") : "";
        Log.i(TAG, "scan() open=" + open + " -> \"" + label + "\"");
        return label;
    }

    public synchronized void stopScan() {
        Log.i(TAG, "stopScan()");
    }

    public synchronized void close() {
        open = false;
        Log.i(TAG, "close()");
    }
}
