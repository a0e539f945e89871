/*
 * Switches a scanner LED by a method that depends on a model string read once at class load.
 * Qualcomm models use native calls and record on/off in the inherited power flag; MTK models send
 * a broadcast intent; C66_SMD450_90 writes to a sysfs brightness file. blink turns the light on
 * and schedules OffTask on a Timer created by init to turn it off later. The auxiliary light
 * methods act only on MTK models, through a second broadcast action. One shared instance is used
 * throughout.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ScanerLedLight extends Device
{
    private static final String TAG = "ScanerLedLight";
    /**
     * When false, every DEBUG-guarded log line below is skipped.
     */
    private static boolean DEBUG = false;
    private static ScanerLedLight single = null;
    /**
     * Start time of the last rate-limited blink. It is set at class load, so a blink right after
     * loading is throttled as if one had just fired.
     */
    private static long lastTime = System.currentTimeMillis();
    /**
     * Read once at class load; every model check compares against this cached value.
     */
    private static String curModel = DeviceConfiguration.getModel();
    /**
     * Stays null until init, and on models init does not match; blink then turns the light on but
     * schedules no turn-off.
     */
    private Timer mTimer = null;
    final String C66LEDPath = "/sys/class/leds/gpio44-led/brightness";

    public static synchronized ScanerLedLight getInstance()
    {
        if (single == null)
        {
            synchronized (ScanerLedLight.class)
            {
                if (single == null)
                {
                    single = new ScanerLedLight();
                }
            }
        }

        return single;
    }

    synchronized public void init()
    {
        Log.d(TAG, "init()  Model=" + curModel);
        // These checks are separate ifs, so a model matching more than one family would set up
        // each path.
        if (isQualcomm()) {
            DeviceAPI.getInstance().ScanerLed_Init(curModel);
            mTimer = new Timer();
        }
        if (isMTK()) {
            mTimer = new Timer();
        }
        if ("C66_SMD450_90".equals(curModel)){
            mTimer = new Timer();
        }

    }

    public synchronized void free()
    {
        // On Qualcomm the power flag is cleared, so a later On call issues the native on call
        // again.
        if (isQualcomm())
        {
            DeviceAPI.getInstance().ScanerLed_Free(curModel);
            setPowerOn(false);
            mTimer = null;
        }
        if (isMTK()){
            mTimer = null;
        }
        if ("C66_SMD450_90".equals(curModel)){
            mTimer = null;
            C66_SMD450_90_LEDSwitch(false);
        }

    }

    public synchronized void On(Context context) {
        if (DEBUG) {
            Log.d(TAG, "On()");
        }
        if (isQualcomm()) {
            // The power flag stops repeated native on calls; off uses the same flag in reverse.
            if (!this.isPowerOn()) {
                if (DEBUG)
                    Log.d(TAG, "--------On()------------");
                DeviceAPI.getInstance().ScanerLed_On(curModel);
                this.setPowerOn(true);
            }
        } else if (isMTK()) {
            ScanLED(true, context);
        }
        if (DEBUG) Log.d(TAG, "curModel =" + curModel);
        // This check sits outside the Qualcomm/MTK chain, so it runs whatever family matched
        // above.
        if ("C66_SMD450_90".equals(curModel)) {
            if (DEBUG) Log.d(TAG, "android 90扫描灯");
            C66_SMD450_90_LEDSwitch(true);
        } else {
            if (DEBUG) Log.d(TAG, "未知");
        }
    }

    public synchronized void off(Context context) {
        if (isQualcomm()) {
            if (this.isPowerOn()) {
                if (DEBUG)
                    Log.d(TAG, "--------off()------------");
                DeviceAPI.getInstance().ScanerLed_Off(curModel);
                this.setPowerOn(false);
            }
        } else if (isMTK()) {
            ScanLED(false, context);
        }
        if ("C66_SMD450_90".equals(curModel)) {
            C66_SMD450_90_LEDSwitch(false);
        }

    }

    public synchronized void blink(Context context) {
        // On Qualcomm, a blink while the light is already on is ignored, so it does not extend the
        // on time.
        if (isQualcomm() && this.isPowerOn()) {
            return;
        }
        this.On(context);
        if (mTimer != null)
            mTimer.schedule(new OffTask(context), 500);
    }

    public synchronized void blink(Context context, int onTime, int interval) {
        if (isQualcomm() && this.isPowerOn()) {
            return;
        }
        // Both values are clamped to at least 50 ms. For onTime 100 and interval 20, time is 150,
        // so a call 120 ms after the last accepted blink returns without effect.
        if (interval < 50) {
            interval = 50;
        }
        if (onTime < 50) {
            onTime = 50;
        }
        int time = onTime + interval;
        long ms = System.currentTimeMillis() - lastTime;
        if (ms < time) {
            return;
        }
        getInstance().On(context);
        // lastTime changes only when a blink actually fires; rejected calls do not push the window
        // forward.
        lastTime = System.currentTimeMillis();
        if (mTimer != null)
            mTimer.schedule(new OffTask(context), onTime);
    }

    /**
     * Runs on the Timer thread and goes through the synchronized off, so it waits until any On or
     * blink in progress has finished.
     */
    private class OffTask extends TimerTask {
        Context context;

        public OffTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (DEBUG)
                Log.d(TAG, "OffTask off");
            getInstance().off(context);
            this.cancel();
        }
    }

    /**
     * Models in neither this list nor the MTK list are handled only by the C66_SMD450_90 branches,
     * or not at all.
     */
    private boolean isQualcomm() {
        return DeviceConfiguration.C6000_8909.equals(curModel)
                || "H100_8953".equals(curModel)
                || "P80_8953".equals(curModel)
                || "C66_8953".equals(curModel);
    }

    private boolean isMTK() {
        return DeviceConfiguration.C6000_6735.equals(curModel)
                || DeviceConfiguration.H100_6735.equals(curModel)
                || DeviceConfiguration.C70_6735.equals(curModel)
                || DeviceConfiguration.C72_6735.equals(curModel)
                || DeviceConfiguration.C70_6763.equals(curModel)
                || DeviceConfiguration.C71_6763.equals(curModel)
                || DeviceConfiguration.C72_6763.equals(curModel);
    }

    // c66 smd450 android9.0 扫描灯
    private boolean C66_SMD450_90_LEDSwitch(boolean isOpen) {
        if (DEBUG) Log.d(TAG, "C66_SMD450_90_LEDSwitch begin  isOpen="+isOpen);
        OutputStream outputStream = null;
        try {
            File file = new File(C66LEDPath);
            if(!file.exists()) {
                Log.e(TAG, "路径不存在：" + C66LEDPath);
                return false;
            }
            // Writes a single ASCII "1" or "0", with no newline, to the brightness file.
            String open = isOpen? "1" :"0";
            outputStream = new FileOutputStream(file);
            outputStream.write(open.getBytes());
            outputStream.flush();
            if (DEBUG) Log.d(TAG,"C66_SMD450_90_LEDSwitch ok");
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException e ="+e.toString());
            return false;
        } catch (IOException e) {
            Log.e(TAG,"IOException e ="+e.toString());
            return false;
        }finally {
            if(null != outputStream){
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends 255 for on and 0 for off; a null context sends nothing and raises no error.
     */
    private void ScanLED(boolean isOpen, Context context) {
        if (isMTK()) {
            Intent intent;
            if ((context != null)) {
                intent = new Intent();
                intent.setAction("com.chengwei.scanled.statuschanged");
                if (isOpen) {
                    intent.putExtra("value", 255);
                } else {
                    intent.putExtra("value", 0);
                }
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * 打开扫码补光灯
     */
    public void openAuxiliaryLight(Context context) {
        // Uses the same broadcast pattern as ScanLED, but with a separate action for the auxiliary
        // light.
        if (isMTK()) {
            if (DEBUG) Log.d(TAG, "scanAuxiliaryLight begin");
            Intent intent;
            if ((context != null)) {
                intent = new Intent();
                intent.setAction("com.chengwei.pupilled.statuschanged");
                intent.putExtra("value", 255);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * 关闭扫码补光灯
     */
    public void closeAuxiliaryLight(Context context) {
        if (isMTK()) {
            if (DEBUG) Log.d(TAG, "scanAuxiliaryLight begin");
            Intent intent;
            if ((context != null)) {
                intent = new Intent();
                intent.setAction("com.chengwei.pupilled.statuschanged");
                intent.putExtra("value", 0);
                context.sendBroadcast(intent);
            }
        }
    }


}
