/*
 * Drives a UHF RFID reader module over a serial link, and adds board-level lights, a buzzer,
 * antenna channel masks, two DC outputs and two opto inputs on top of the inherited reader. init
 * opens the module, then turns on the sniff LED and copies the module's antenna mask onto
 * per-antenna LEDs. setANT turns an on/off array into a 16-bit mask and updates those LEDs to
 * match. successNotify sets a flag that a lazily started background thread reads; it then pulses
 * the buzzer and scan LED for notifyTime ms, with pulses spaced at least interval ms apart. The
 * notify thread and the LED shutdown in free run only on the A8_8909 model.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * A8 超高频模块
 *
 */
public class RFIDWithUHFA8 extends RFIDWithUHFUART {
    private static final String TAG = "DeviceAPI_" + RFIDWithUHFA8.class.getSimpleName();


    /**
     * One instance per process; created lazily by getA8Instance and never cleared here.
     */
    private static RFIDWithUHFA8 single = null;

    /**
     * Returns the A8 singleton, typed as the base class, so callers of the base factory get this
     * subclass.
     */
    public static RFIDWithUHFUART getInstance() throws ConfigurationException {
        return getA8Instance();
    }

    /**
     * The method already holds the class lock, so the inner check runs under the same lock. The
     * first call builds the instance and every later call returns it.
     */
    public static synchronized RFIDWithUHFA8 getA8Instance() throws ConfigurationException {

        if (single == null) {
            synchronized (RFIDWithUHFA8.class) {
                if (single == null) {
                    single = new RFIDWithUHFA8();
                }
            }
        }

        return single;
    }

    /**
     * The current pulse worker; it stays null until the first blink on A8_8909, and free sets it
     * back to null.
     */
    private volatile NotifyThread notifyThread = null;
    /**
     * Loop flag for the worker: set true when a worker starts, false by stopThread.
     */
    private volatile boolean isRun = false;

    protected RFIDWithUHFA8() throws ConfigurationException {
    }

    @Override
    public synchronized boolean init() {
        // A negative UHFInit result fails at once; only a non-negative result goes on to open the
        // UART.
        int result = getDeviceAPI().UHFInit(config.getDeviceName());
        if (result > -1) {
            // If opening the UART returns a negative value, control falls through to the final
            // return false without a log line.
            result = getDeviceAPI().UHFOpenAndConnect(config.getUart());
            Log.i(TAG, "init() Uart = " + config.getUart());
            if (result > -1) {
                // initLed reads the antenna mask from the module, so it can only run after the
                // connection succeeds.
                initLed();
                setPowerOn(/*isPowerOn = */true);
                return true;
            }
        } else {
            Log.e(TAG, "init() err UHFInit result:" + result);
            return false;
        }
        return false;
    }

    @Override
    public synchronized boolean free() {
        // Shuts down the worker and the lights first, then runs the inherited release.
        freeSuccessNotify();
        return super.free();
    }

    /**
     * 获取定向天线 1~8通道开关状态
     *
     * @return 每个索引为1表示该通道开启，0表示关闭；失败返回null
     */
    public synchronized int[] getANT() {
        // result[0] is the status (0 means success); result[1] and result[2] hold the high and low
        // bytes of the mask.
        char[] result = DeviceAPI.getInstance().UHFGetANT();
        if (result[0] == 0) {
            // For example, bytes 0x00,0x05 give mask 5, so antArray is [1,0,1,0,0,0,0,0]: channels
            // 1 and 3 are on. Only the low 8 bits are examined.
            int antMask = ((result[1] & 0xff) << 8) | (result[2] & 0xff);
            int[] antArray = new int[8];
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                antArray[i] = (antMask & (1 << i)) > 0 ? 1 : 0;
                if (i > 0) sb.append(",");
                sb.append("antArray[").append(i).append("]=").append(antArray[i]);
            }
            Log.i(TAG, "getANT() ant=" + antMask + "  ," + sb);
            return antArray;
        }
        Log.i(TAG, "getANT() err:" + result[0]);
        return null;
    }

    /**
     * 设置定向天线 1~8通道开关
     *
     * @param ant 每个索引为1表示开启该通道，其它值表示关闭
     */
    public synchronized boolean setANT(int[] ant) {
        // At most the first 16 entries are used; any entries after that are ignored.
        if (ant == null || ant.length == 0) return false;
        int len = 16;
        int antMask = 0, bit = 0;
        char antBytes[] = new char[2];
        if (ant.length <= 16) len = ant.length;
        for (int i = 0; i < len; i++) {
            if (ant[i] == 1) {
                // These branches come to bit = 1<<i: i=0→1, i=1→2, i=3→2<<2=8. So {1,0,0,1} gives
                // mask 9, sent as bytes 0x00,0x09.
                if (i == 0) bit = 1;
                else if (i == 1) bit = 2;
                else bit = (2 << (i - 1));
                antMask |= bit;
            }
        }
        Log.i(TAG, "SetANT() temp=" + antMask);

        // The mask is split high byte first, the same order getANT reads it back in.
        antBytes[0] = (char) ((antMask >> 8) & 0xff);
        antBytes[1] = (char) (antMask & 0xff);

        // LEDs change only if the module returns 0. Array entries past index 7 still alter the
        // mask, but antLedSwitch ignores them.
        if (0 == DeviceAPI.getInstance().UHFSetANT(1, antBytes)) {

            for (int i = 0; i < ant.length; i++) {
                antLedSwitch(i+1,ant[i] == 1);
            }

            return true;
        } else return false;
    }

    /**
     * 关闭DC4输出
     *
     * @return true，成功 false，失败
     */
    public boolean output4Off() {
        // A native return of 0 means success; any other code gives false. The same holds for the
        // three methods below.
        if (0 == DeviceAPI.getInstance().A8UhfOutput4Off(config.getDeviceName())) {
            return true;
        }
        return false;
    }

    /**
     * 开启DC4输出
     *
     * @return true，成功 false，失败
     */
    public boolean output4On() {
        if (0 == DeviceAPI.getInstance().A8UhfOutput4On(config.getDeviceName())) {
            return true;
        }
        return false;
    }

    /**
     * 关闭DC3输出
     *
     * @return true，成功 false，失败
     */
    public boolean output3Off() {
        if (0 == DeviceAPI.getInstance().A8UhfOutput3Off(config.getDeviceName())) {
            return true;
        }
        return false;
    }

    /**
     * 开启DC3输出
     *
     * @return true，成功 false，失败
     */
    public boolean output3On() {
        if (0 == DeviceAPI.getInstance().A8UhfOutput3On(config.getDeviceName())) {
            return true;
        }
        return false;
    }

    /**
     * Light ids passed to UHFLedOnOff; antenna LEDs use ids 1 to 8, so these three ids do not
     * clash with them.
     */
    private final int ON = 1;
    private final int OFF = 0;
    private final int LED_SCAN = 101;
    private final int BUZZER = 102;
    private final int SNIFF = 103;


    /**
     * Requests a 100 ms pulse with at least a 20 ms gap; on models other than A8_8909 it does
     * nothing.
     */
    public void successNotify() {
        blink(100, 20);
    }

    /**
     * 打开蜂鸣器和扫描灯
     */
    private void openSuccessNotify() {
        Log.d(TAG, "--openSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, ON);
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), LED_SCAN, ON);
    }

    /**
     * 关闭蜂鸣器和扫描灯
     */
    private void closeSuccessNotify() {
        Log.d(TAG, "--closeSuccessNotify--");
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), BUZZER, OFF);
        DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), LED_SCAN, OFF);

    }

    /**
     * sniff led 开关
     */
    private void sniffLed(boolean isOn) {
        Log.d(TAG, "--sniffLed--");

        if (isOn) {
            DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, ON);
        } else {
            DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), SNIFF, OFF);
        }

    }

    private void freeSuccessNotify() {
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            // The worker is stopped before the lights go off, so a pending pulse flag cannot
            // switch the buzzer back on after the reset.
            if (notifyThread != null) {
                notifyThread.stopThread();
                notifyThread = null;
            }

            sniffLed(false);
            closeSuccessNotify();

            for (int i = 1; i <= 8; i++) {
                antLedSwitch(i,false);
            }
        }



    }


    /**
     * 天线 led 开关
     *
     * @param antIndex 天线 索引，从1开始
     * @param isOpen 是否打开
     */
    private void antLedSwitch(int antIndex,boolean isOpen) {
        Log.i(TAG, "SetANT() ant=" + antIndex + ",isOn=" + isOpen+ "  "+config.getDeviceName());
        // Indices outside 1..8 are logged but send nothing to the device.
        if (antIndex >= 1 && antIndex <= 8) {
            DeviceAPI.getInstance().UHFLedOnOff(config.getDeviceName(), antIndex, isOpen ? ON : OFF);
        }
    }

    /**
     * The worker reads these fields on every loop, so the values from the latest blink call apply
     * to the next pulse; both default to 50 ms.
     */
    private int notifyTime = 50;
    private int interval = 50;

    private void blink(int notifyTime, int interval) {
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
        // Both values are clamped to a minimum of 20 ms: blink(5,5) runs as 20/20, while
        // blink(100,20) is unchanged.
        if (interval < 20) {
            interval = 20;
        }

        if (notifyTime < 20) {
            notifyTime = 20;
        }

        this.notifyTime = notifyTime;
        this.interval = interval;

        Log.d(TAG, "blink  notifyTime=" + notifyTime + "  interval=" + interval);


        // The worker is created once and reused. Because isPlay is a flag and not a counter,
        // several requests made before the worker acts produce a single pulse.
        if (notifyThread == null) {
            Log.d(TAG, "--notifyThread.start()----");
            isRun = true;
            notifyThread = new NotifyThread();
            notifyThread.start();

        }
        notifyThread.activatorNotify();
        }
    }

    /**
     * 初始化所有灯
     */
    private void initLed() {

        // The sniff LED is lit on every model, but antenna LEDs only on A8_8909; if getANT returns
        // null the antenna LEDs are left as they are.
        sniffLed(true);
        if (DeviceConfiguration.getModel().equals(DeviceConfiguration.A8_8909)) {
            int[] antEnable = getANT();
            if (antEnable!=null) {
                for (int i = 0; i < antEnable.length; i++) {
                    if (antEnable[i] == 1) {
                        antLedSwitch(i+1,true);
                    } else {
                        antLedSwitch(i+1,false);
                    }
                }
            }
        }

    }

    /**
     * Polls every 10 ms for a pending pulse request and plays at most one pulse per poll.
     */
    private class NotifyThread extends Thread {
        private long endtime = 0;
        private Object lock = new Object();
        private boolean isPlay = false;

        @Override
        public void run() {
            // A thread that free() replaced stops even when a newer thread set isRun again.
            while (isRun && notifyThread == this) {
                try {
                    if (isPlay) {
                        // endtime marks when the last pulse ended, so the gap counts from there;
                        // its initial 0 lets the first pulse fire at once.
                        if (System.currentTimeMillis() - endtime >= interval) {
                            openSuccessNotify();
                            Thread.sleep(notifyTime);
                            closeSuccessNotify();
                            endtime = System.currentTimeMillis();
                            // The flag is cleared only after the pulse, so a request made during
                            // the pulse is absorbed by it.
                            isPlay = false;
                        }
                    }
                    synchronized (lock) {
                        // A timed wait, not a sleep, so stopThread's notifyAll ends the wait
                        // early.
                        lock.wait(10);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed and the loop goes on; only isRun or a replaced
                    // notifyThread ends it.
                    e.printStackTrace();
                }
            }
        }

        public void activatorNotify() {
            isPlay = true;
        }

        public void stopThread() {
            isPlay = false;
            // isRun is cleared before the notify, so the woken worker sees false and leaves its
            // loop.
            isRun = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }


    /**
     * 获取通用输入口状态
     * @return  两个输入口的状态（0或1），读取失败返回null
     */
    public  int[] inputStatus(){
        int input1=0,input2=0;
        String result = ReadStatus();
        // ReadStatus returns "" when the file is absent, and null when it is empty; both cases
        // make this method return null.
        if(result!=null&&!result.isEmpty()){
             // The line is parsed as a decimal integer; a non-numeric line throws
             // NumberFormatException to the caller.
             int r = Integer.parseInt(result);

             // Bit 0 is input 1 and bit 1 is input 2: "2" gives [0,1] and "3" gives [1,1].
             input1 = r & 0x0001;
            input2 = (r>>1) & 0x0001;
        }else{
            return null;
        }
        return new int[]{input1,input2};
    }
    /**
     * Returns the first line of the sysfs status file; if the read throws, the exception is logged
     * and "" is returned.
     */
    public static String ReadStatus(){
        String line = "";
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        File file=null;
        try{

            file=new File("/sys/devices/soc.0/msmgpio_ctrl.71/optoc_status");
            if(!file.exists()){
                return line;
            }

            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis);
                br = new BufferedReader(isr,4096);
                line = br.readLine();
                Log.i(TAG,"ReadStatus:"+line);
            } catch (Exception e) {
                Log.i(TAG,"-------ReadStatus----------ex="+e.getMessage());
            }
            finally{
                try{
                    if(fis!=null){
                        fis.close();
                    }
                    if(fis!=null){
                        isr.close();
                    }
                    if(fis!=null){
                        br.close();
                    }
                }catch(Exception ex){
                }
            }
        }catch(Exception e){
            Log.i(TAG,"-------ReadStatus----------ex="+e.getMessage());
        }
        return line;
    }

}
