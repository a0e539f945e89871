/*
 * Weex module that exposes Bluetooth printing to JavaScript: scanning for imaging-class devices,
 * listing bonded devices, connecting, printing, and switching or querying the adapter. Each JS
 * method stores its JSCallback in one shared field and answers with a JSON object using msg, code,
 * status or state keys. A scan runs bluetoothList, then the permission check, then init, which
 * registers mReceiver and starts discovery; mReceiver then keeps reporting the collected devices
 * through the stored callback. When permissions are missing, onRequestPermissionsResult calls init
 * once all are granted. Connection and printing go through the static socket in BluetoothUtils,
 * and destroy unregisters the receiver and drops that connection.
 */
package com.ellarex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MPLPrintWXModule extends WXSDKEngine.DestroyableModule {

    /**
     * Overwritten by every JS method, so calling any other method during a scan sends the
     * remaining scan updates to that method's callback.
     */
    private JSCallback callback;
    /**
     * Limits the manual-permission toast to one per permission result; the flag is set back to
     * true after the loop.
     */
    private boolean isToast = true;
    /**
     * Passed to PermissionUtils and matched in onRequestPermissionsResult to pick out this
     * module's request.
     */
    public static final int PERMISSION_CODE_FIRST = 18;
    /**
     * Keyed by hardware address, so a device reported twice replaces its entry; scans add to it
     * without clearing, so entries from an earlier listBondedBT stay in scan lists.
     */
    private Map<String, PrintBT> deviceMap = new HashMap<>();

    /**
     * Of the three registered actions only two are handled here; bond-state changes fall through
     * the switch with no effect.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject data;
            String action = intent.getAction();
            // An intent without an action makes requireNonNull throw instead of being skipped.
            switch (Objects.requireNonNull(action)) {
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: // 搜索结束
                    data = new JSONObject();
                    data.put("msg", "搜索完成");
                    data.put("code", 0);
                    // Code 0 marks the final update and carries every device collected during the
                    // scan.
                    data.put("list", deviceMap.values());
                    callback.invokeAndKeepAlive(data);
                    break;
                case BluetoothDevice.ACTION_FOUND: // 发现设备
                    data = new JSONObject();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only the imaging major class is stored; any other device still triggers an
                    // update below, with the list unchanged.
                    if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        String deviceName = device.getName();
                        // A null or empty name becomes "UnKnown" so every entry has a name.
                        if (TextUtils.isEmpty(device.getName())) {
                            deviceName = "UnKnown";
                        }
                        String deviceHardwareAddress = device.getAddress();
                        PrintBT btBean = new PrintBT();
                        btBean.setBtAddress(deviceHardwareAddress);
                        btBean.setBtName(deviceName);
                        deviceMap.put(deviceHardwareAddress, btBean);
                    }
                    data.put("msg", "搜索中...");
                    // Code 2 marks an interim update, sent on every found device whether or not it
                    // was added.
                    data.put("code", 2);
                    data.put("list", deviceMap.values());
                    // invokeAndKeepAlive keeps the callback usable for the next broadcast, where
                    // invoke would allow only one call.
                    callback.invokeAndKeepAlive(data);
                    break;
                //其他动作不需处理
            }
        }
    };


    /**
     * API描述：搜索蓝牙设备
     */
    @JSMethod
    public void bluetoothList(JSONObject options, JSCallback callback) {
        this.callback = callback;
        // With a non-Activity context nothing is done and the callback is never called, because
        // the permission request needs an Activity.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // 权限判断
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                // When everything is already granted the scan starts now; otherwise the request is
                // shown and init runs later from onRequestPermissionsResult.
                if (PermissionUtils.checkPermissionFirst(mWXSDKInstance.getContext(), PERMISSION_CODE_FIRST, new String[]{
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                })) {
                    init();
                }
            } else {
                if (PermissionUtils.checkPermissionFirst(mWXSDKInstance.getContext(), PERMISSION_CODE_FIRST, new String[]{
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                })) {
                    init();
                }
            }

        }
    }

    /**
     * 停止搜索
     */
    @JSMethod
    public void stopSearch(JSCallback callback) {
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            JSONObject data = new JSONObject();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or no discovery running there is nothing to stop, so state is
            // reported as true.
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                if (bluetoothAdapter.cancelDiscovery()) {
                    data.put("state", true);
                } else {
                    data.put("state", false);
                }
            } else {
                data.put("state", true);
            }
            this.callback.invoke(data);
        }
    }

    /**
     * 获取已配对设备
     */
    @JSMethod
    public void listBondedBT(JSCallback callback) {
        this.callback = callback;
        JSONObject data = new JSONObject();
        if (BluetoothUtils.isOpen()) {
            // Cleared first so the reply holds only bonded devices, which also removes earlier
            // scan results.
            deviceMap.clear();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : deviceSet) {
                PrintBT btBean = new PrintBT();
                btBean.setBtName(device.getName());
                btBean.setBtAddress(device.getAddress());
                btBean.setStatus("已配对");
                deviceMap.put(device.getAddress(), btBean);
            }

            data.put("msg", "已配对列表");
            if (deviceMap.size() == 0) {
                // Here the list is a JSON string, "[]" when empty, unlike the scan replies, which
                // put the collection itself.
                data.put("list", "[]");
            } else {
                data.put("list", JSON.toJSONString(deviceMap.values()));
            }
        } else {
            data.put("msg", "蓝牙未打开");
            // Code -200 is used across this module for an adapter that is off.
            data.put("code", -200);
        }
        this.callback.invoke(data);
    }

    /**
     * API描述：蓝牙连接状态
     */
    @JSMethod
    public void bluetoothConnectState(JSONObject options, JSCallback callback) {
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            JSONObject data = new JSONObject();
            if (BluetoothUtils.isConnect()) {
                data.put("state", true);
            } else {
                data.put("state", false);
            }
            this.callback.invoke(data);
        }
    }

    /**
     * API描述：是否支持蓝牙
     */
    @JSMethod
    public void isSupport(JSCallback callback) {
        this.callback = callback;
        JSONObject data = new JSONObject();
        data.put("status", BluetoothUtils.isSupport());
        this.callback.invoke(data);
    }


    /**
     * API描述：蓝牙是否开启
     */
    @JSMethod
    public void isOpen(JSCallback callback) {
        this.callback = callback;
        JSONObject data = new JSONObject();
        data.put("status", BluetoothUtils.isOpen());
        this.callback.invoke(data);
    }

    /**
     * API描述：打开蓝牙
     */
    @JSMethod
    public void openBT(JSCallback callback) {
        this.callback = callback;
        JSONObject data = new JSONObject();
        data.put("status", BluetoothUtils.openBT());
        this.callback.invoke(data);
    }


    /**
     * API描述：关闭蓝牙
     */
    @JSMethod
    public void closeBT(JSCallback callback) {
        this.callback = callback;
        JSONObject data = new JSONObject();
        data.put("status", BluetoothUtils.closeBT());
        this.callback.invoke(data);
    }


    /**
     * API描述：断开蓝牙连接
     */
    @JSMethod
    public void breakConnect(JSCallback callback) {
        this.callback = callback;
        JSONObject data = new JSONObject();
        data.put("status", BluetoothUtils.breakConnect());
        this.callback.invoke(data);
    }


    /**
     * API描述：连接蓝牙
     */
    @JSMethod
    public void bluetoothConnect(JSONObject options, JSCallback callback) {
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // A missing key gives null, which the empty check below turns into code -100.
            String btAddress = options.getString("btAddress");

            JSONObject result = new JSONObject();
            if (TextUtils.isEmpty(btAddress)) {
                result.put("code", -100);
                result.put("msg", "蓝牙地址不能为空");
                this.callback.invoke(result);
            } else if (BluetoothUtils.isOpen()) {
                // btConnect blocks while connecting, so it runs on a new thread and the reply is
                // posted back to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // An exception such as a malformed address from getRemoteDevice is
                            // caught below.
                            boolean code = BluetoothUtils.btConnect(btAddress);
                            ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (code) {
                                        result.put("msg", "连接成功");
                                    } else {
                                        result.put("msg", "连接异常");
                                    }
                                    // Unlike other replies, code is a boolean here: true on
                                    // success, false on failure.
                                    result.put("code", code);
                                    MPLPrintWXModule.this.callback.invoke(result);
                                }
                            });
                        } catch (Exception e) {
                            // This path answers from the worker thread, not the UI thread.
                            result.put("code", -100);
                            result.put("msg", "连接异常");
                            MPLPrintWXModule.this.callback.invoke(result);
                        }
                    }
                }.start();
            } else {
                result.put("code", -200);
                result.put("msg", "蓝牙未打开");
                this.callback.invoke(result);
            }
        }
    }

    /**
     * API描述：蓝牙打印
     */
    @JSMethod
    public void bluetoothPrint(JSONObject options, JSCallback callback) {
        this.callback = callback;
        if (mWXSDKInstance.getContext() instanceof Activity) {
            JSONObject data = new JSONObject();
            if (BluetoothUtils.isOpen()) {
                // A missing or empty charset falls back to GBK.
                String charset = options.getString("charset");
                if (TextUtils.isEmpty(charset)) {
                    charset = "GBK";
                }
                String state = BluetoothUtils.print(options.getString("content"), charset);
                // The status text decides the code: "尚未连接设备" or "打印异常" lack the success phrase and
                // give -200.
                if (state.contains("指令已发送")) {
                    data.put("code", 0);
                } else {
                    data.put("code", -200);
                }
                data.put("msg", state);
            } else {
                data.put("msg", "蓝牙未打开");
                data.put("code", -200);
            }
            this.callback.invoke(data);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Scanning starts only when every requested permission was granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes belong to other components.
        if (requestCode != PERMISSION_CODE_FIRST) return;
        boolean allGranted = true;
        // grantResults is read at the same index as permissions.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                // No rationale after a denial means the system will not ask again, so the user is
                // pointed to manual settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) mWXSDKInstance.getContext(), permissions[i])) {
                    if (isToast) {
                        Toast.makeText(mWXSDKInstance.getContext(), "请手动打开该应用需要的权限", Toast.LENGTH_SHORT).show();
                        isToast = false;
                    }
                }
            }
        }
        // Reset so the next permission result can show the toast again.
        isToast = true;
        if (allGranted) {
            init();
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // The adapter is checked again because init can run late, after the permission dialog.
        if (BluetoothUtils.isOpen()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            registerBroadcast();

            // A running discovery is cancelled so startDiscovery begins a fresh scan.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
        } else {
            JSONObject data = new JSONObject();
            data.put("msg", "蓝牙未打开");
            data.put("code", -200);
            // Reported with invoke, so this callback is used once.
            callback.invoke(data);
        }

    }

    /**
     * 监听蓝牙消息
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // Registered but ignored by mReceiver's switch.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the instance context, which destroy later unregisters from.
        mWXSDKInstance.getContext().registerReceiver(mReceiver, filter);
    }

    @Override
    public void destroy() {
        try {
            mWXSDKInstance.getContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // 未开始搜索时广播未注册
        }
        // The connection is static, so destroying this module disconnects every user of
        // BluetoothUtils.
        BluetoothUtils.breakConnect();
    }
}
