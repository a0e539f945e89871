/*
 * Bridges a handheld barcode scanner to uni-app JavaScript through three JS methods that pick a
 * scanner stack on every call: Barcode2D when the system is below Android Q and isOldDevice
 * reports false, otherwise BarcodeUtility. On the Barcode2D path, scan results come back on the
 * scanBarcode call's own callback. On the BarcodeUtility path, the scanner is set up to broadcast
 * results, and BarcodeDataReceiver forwards them to the callback saved by the latest scanBarcode
 * call. Every reply is a JSON object with type and msg built by sendData, and scanBarcode does
 * nothing until initScan (or, for Barcode2D, resume) has created the matching scanner object.
 */
package com.example.d5500scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.barcode.BarcodeUtility;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class TestModule extends UniModule {
    /**
     * Set only by initOldScan; while it is null, the broadcast-path close and scan do nothing.
     */
    private BarcodeUtility barcodeUtility;
    /**
     * Non-null means the receiver is registered with the context, which initScan reports to
     * JavaScript and onActivityDestroy undoes.
     */
    private BarcodeDataReceiver barcodeDataReceiver;
    /**
     * Obtained by initNewScan or onActivityResume, opened in both, and stopped and closed by
     * closeNewScan.
     */
    private Barcode2D barcode2D;
    /**
     * Callback for broadcast results; each broadcast-path scanBarcode call replaces it, so a
     * result goes to the most recent caller.
     */
    private UniJSCallback uniJSCallback;
    /**
     * Short-circuit evaluation means the scanner-id file is read only below Android Q; on Q and
     * above the broadcast path is always chosen.
     */
    @JSMethod(uiThread = false)
    public void initScan(UniJSCallback scanResult){
        //判断旧的扫码设备
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q && !isOldDevice()){
            initNewScan(scanResult);
        }
        else {
            initOldScan();
            // msg is true exactly when a receiver is registered, possibly by an earlier call; a
            // setup step that throws before registration leaves it false.
            if(scanResult!=null) sendData(scanResult,"initScan",barcodeDataReceiver!=null);
        }
    }
    /**
     * Runs on the UI thread, unlike initScan and scanBarcode; the pause and destroy hooks call it
     * directly too.
     */
    @JSMethod(uiThread = true)
    public void closeScan(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q && !isOldDevice()){
            closeNewScan();
        }
        else {
            closeOldScan();
        }
    }
    @JSMethod(uiThread = false)
    public void scanBarcode(UniJSCallback scanResult){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q && !isOldDevice()){
            scanNewBarcode(scanResult);
        }
        else {
            scanOldBarcode(scanResult);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The scanner is stopped before the receiver is unregistered, and the field is nulled so a
        // later initScan registers a fresh receiver.
        closeScan();
        if (barcodeDataReceiver != null) {
            mUniSDKInstance.getContext().unregisterReceiver(barcodeDataReceiver);
            barcodeDataReceiver = null;
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        closeScan();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Only the Barcode2D scanner is reopened; the broadcast scanner stays stopped until the
        // next scanBarcode calls startScan.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q || isOldDevice()) return;
        try {
            // The instance is fetched here in case initScan never ran; an open failure is only
            // logged.
            if (barcode2D == null) {
                barcode2D = Barcode2D.getInstance();
            }
            barcode2D.open(mUniSDKInstance.getContext());
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }
    /**
     * Example: sendData(cb, "scanBarcode", "12345") invokes cb with
     * {"type":"scanBarcode","msg":"12345"}; for initScan replies msg is a Boolean.
     */
    private void sendData(UniJSCallback cb,String type,Object msg){
        JSONObject ret = new JSONObject();
        ret.put("type",type);
        ret.put("msg",msg);
        cb.invoke(ret);
    }
    private void initOldScan() {
        //旧设备初始化扫码模块
        try {
            barcodeUtility = BarcodeUtility.getInstance();
            //设置输出方式：广播
            barcodeUtility.setOutputMode(mUniSDKInstance.getContext(), 2);
            //设置广播ID
            barcodeUtility.setScanResultBroadcast(mUniSDKInstance.getContext(), "com.scanner.broadcast", "data");
            barcodeUtility.setReleaseScan(mUniSDKInstance.getContext(), false);
            barcodeUtility.setScanFailureBroadcast(mUniSDKInstance.getContext(), true);
            //关闭连续扫描
            barcodeUtility.enableContinuousScan(mUniSDKInstance.getContext(), false);
            //关闭失败提示音
            barcodeUtility.enablePlayFailureSound(mUniSDKInstance.getContext(), false);
            //关闭成功提示音
            barcodeUtility.enablePlaySuccessSound(mUniSDKInstance.getContext(), false);
            //关闭条码数据末尾换行符
            barcodeUtility.enableEnter(mUniSDKInstance.getContext(), false);
            // 设置编码格式
            barcodeUtility.setBarcodeEncodingFormat(mUniSDKInstance.getContext(), 1);
            // The null check keeps repeated initScan calls from registering the receiver a second
            // time.
            if(barcodeDataReceiver==null) {
                barcodeDataReceiver = new BarcodeDataReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.scanner.broadcast");
                mUniSDKInstance.getContext().registerReceiver(barcodeDataReceiver, intentFilter);
            }
        }catch (Exception e){
            // An exception skips the remaining setup steps and is only logged; initScan still
            // replies from the receiver state.
            e.printStackTrace();
        }
    }
    private void closeOldScan(){
        //旧设备退出扫描模块
        if (barcodeUtility != null)
            barcodeUtility.stopScan(mUniSDKInstance.getContext(), BarcodeUtility.ModuleType.BARCODE_2D);
    }
    private void scanOldBarcode(UniJSCallback scanResult){
        //旧设备开始扫描
        uniJSCallback =  scanResult;
        // The callback is stored even without a scanner, but then no scan starts and nothing is
        // sent.
        if(barcodeUtility!=null)
            barcodeUtility.startScan(mUniSDKInstance.getContext(), BarcodeUtility.ModuleType.BARCODE_2D);
    }
    private void initNewScan(UniJSCallback scanResult){
        try {
            barcode2D = Barcode2D.getInstance();
            // The boolean from open becomes the initScan msg; a ConfigurationException sends false
            // instead.
            boolean isSuccess = barcode2D.open(mUniSDKInstance.getContext());
            if(scanResult!=null) sendData(scanResult,"initScan",isSuccess);
        } catch (ConfigurationException e) {
            e.printStackTrace();
            if(scanResult!=null) sendData(scanResult,"initScan",false);
        }
    }
    private void closeNewScan(){
        //新设备退出扫描模块
        if (barcode2D != null) {
            barcode2D.stopScan();
            barcode2D.close();
        }
    }
    private void scanNewBarcode(UniJSCallback scanResult){
        //新设备开始扫描
        if (barcode2D != null) {
            // The decoded text is returned by this call, so no receiver is involved; an empty
            // string means nothing is sent, no sound plays and the scan is not stopped.
            String data = barcode2D.scan();
            if (!data.isEmpty()  && scanResult!=null) {
                sendData(scanResult,"scanBarcode",data);
                barcode2D.stopScan();
                //PlaySound的参数，选择对应的参数，可以播放对应的声音
                SoundManage.PlaySound(mUniSDKInstance.getContext(), SoundManage.SoundType.SUCCESS);
            }
        }
    }
    /**
     * Runs on every JS call and lifecycle check, so the file is read again each time.
     */
    private boolean isOldDevice(){
        boolean oldDevice=false;
        // A positive integer on the first line marks an old device: "3" gives true and "0" gives
        // false, while a missing or empty file, or text such as "v2" that makes parseInt throw,
        // also gives false.
        File scannerVersionFile = new File(Environment.getExternalStorageDirectory(), ".2DScannerId");
        if(scannerVersionFile.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(scannerVersionFile);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 4096);
                String scannerVersion = bufferedReader.readLine();
                oldDevice=scannerVersion!=null && Integer.parseInt(scannerVersion)>0;
                inputStream.close();
                inputStreamReader.close();
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return oldDevice;
    }
    /**
     * Handles the broadcast action set in initOldScan and reads the code text from the data extra
     * named there.
     */
    class BarcodeDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            String scanState = intent.getStringExtra("SCAN_STATE");
            // Intents whose SCAN_STATE extra is cancel are dropped before any data check.
            if(scanState!=null && scanState.equals("cancel")){
                return;
            }
            // Nothing is sent when no callback has been stored yet or the intent has no data
            // extra; a sent result plays the same success sound as the Barcode2D path.
            if (data != null && uniJSCallback!=null) {
                sendData(uniJSCallback,"scanBarcode",data);
                SoundManage.PlaySound(mUniSDKInstance.getContext(), SoundManage.SoundType.SUCCESS);
            }
        }
    }
}
