/*
 * Robolectric tests of the Bluetooth printer module. They call its JS-facing methods with an
 * Answers recorder and check the JSON each call answers. The adapter, devices, RFCOMM sockets and
 * main looper are all shadowed. setUp enables the adapter and gives the module an SDK instance
 * over a live activity, and tearDown destroys the module. The helpers build devices of a chosen
 * major class, deliver discovery broadcasts, and wait for the module's asynchronous connect
 * answer. Printed bytes are read back from, and failures injected into, the shadow socket fetched
 * by ADDRESS and BluetoothUtils.SPP_UUID.
 */
package com.ellarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;

import uni.td365ManagementStore.Answers;

@RunWith(RobolectricTestRunner.class)
public class MPLPrintWXModuleTest {
    /**
     * The tests rely on the socket created for this address and SPP_UUID being the one the module
     * writes to, so one constant serves both the fake printer and the connect calls.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Seven permissions. The search test only compares their count with the number the module
     * requests, so their order does not matter.
     */
    private static final String[] SEARCH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Activity activity;
    private BluetoothAdapter adapter;
    private MPLPrintWXModule module;
    private final Answers answers = new Answers();

    @Before
    public void setUp() {
        // setup() brings the activity to the resumed state, so it can request permissions and
        // deliver broadcasts to registered receivers.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Every test starts with Bluetooth on. Tests that need it off switch it off themselves.
        shadowOf(adapter).setEnabled(true);
        module = new MPLPrintWXModule();
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    @After
    public void tearDown() {
        // Also runs after the test that already called destroy, so destroy has to tolerate being
        // called again.
        module.destroy();
    }

    private static BluetoothDevice device(String address, String name, int majorClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // BluetoothClass reads its class bits as a single int from the parcel. Writing a major
        // class such as IMAGING and rewinding to position 0 yields a device of that major class.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(majorClass);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    private void found(BluetoothDevice device) {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Receivers run on the main looper, so idling it makes the module's answer land before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect(String address) throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("btAddress", address);
        // The connect answer arrives from another thread. The loop polls at most 500 times 10 ms,
        // about 5 s, until the count grows. If nothing arrives, the following assertion sees an
        // older answer.
        int before = answers.list.size();
        module.bluetoothConnect(options, answers);
        for (int i = 0; i < 500 && answers.list.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void print(String content, String charset) {
        JSONObject options = new JSONObject();
        options.put("content", content);
        options.put("charset", charset);
        // A null charset is allowed. The connect test shows it sends GBK bytes.
        module.bluetoothPrint(options, answers);
    }

    @Test
    public void supportAndSwitch() {
        // Five answers in order: supported true, close true, open false, open true, open true.
        module.isSupport(answers);
        module.closeBT(answers);
        assertFalse(adapter.isEnabled());
        module.isOpen(answers);
        module.openBT(answers);
        assertTrue(adapter.isEnabled());
        module.isOpen(answers);
        assertEquals("[{\"status\":true}, {\"status\":true}, {\"status\":false}, {\"status\":true}, {\"status\":true}]",
                answers.list.toString());
    }

    @Test
    public void listBondedBTAnswersThePairedPrintersOrAnEmptyListOrOff() {
        module.listBondedBT(answers);
        // Here the list is a JSON string nested inside the answer, "[]" when nothing is paired,
        // unlike the array used by the search answers.
        assertEquals("{\"msg\":\"已配对列表\",\"list\":\"[]\"}", answers.last());
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(ADDRESS, "P58", BluetoothClass.Device.Major.IMAGING)));
        module.listBondedBT(answers);
        assertEquals("{\"msg\":\"已配对列表\",\"list\":\"[{\\\"btAddress\\\":\\\"00:11:22:33:44:55\\\",\\\"btName\\\":\\\"P58\\\",\\\"status\\\":\\\"已配对\\\"}]\"}",
                answers.last());
        shadowOf(adapter).setEnabled(false);
        module.listBondedBT(answers);
        // With the adapter off, the answer is code -200 instead of a list.
        assertEquals("{\"msg\":\"蓝牙未打开\",\"code\":-200}", answers.last());
    }

    @Test
    public void searchAsksForPermissionsThenReportsPrintersOnly() {
        // Without granted permissions, the search only requests them under PERMISSION_CODE_FIRST
        // and does not start discovery.
        module.bluetoothList(new JSONObject(), answers);
        assertEquals(MPLPrintWXModule.PERMISSION_CODE_FIRST, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(SEARCH_PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertFalse(adapter.isDiscovering());

        shadowOf(activity.getApplication()).grantPermissions(SEARCH_PERMISSIONS);
        // A result for another request code is ignored, even though the permissions are granted by
        // now.
        module.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[1]);
        assertFalse(adapter.isDiscovering());
        // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED.
        int[] granted = new int[SEARCH_PERMISSIONS.length];
        module.onRequestPermissionsResult(MPLPrintWXModule.PERMISSION_CODE_FIRST, SEARCH_PERMISSIONS, granted);
        assertTrue(adapter.isDiscovering());

        found(device(ADDRESS, "P58", BluetoothClass.Device.Major.IMAGING));
        // Each found printer answers code 2 with every printer listed so far.
        assertEquals("{\"msg\":\"搜索中...\",\"code\":2,\"list\":[{\"btAddress\":\"00:11:22:33:44:55\",\"btName\":\"P58\"}]}", answers.last());
        found(device("66:55:44:33:22:11", "Phone", BluetoothClass.Device.Major.PHONE));
        found(device("AA:BB:CC:DD:EE:FF", null, BluetoothClass.Device.Major.IMAGING));
        // The count and the last answer show that the nameless imaging device is listed as
        // "UnKnown" and that the phone-class device never appears.
        assertEquals(3, answers.list.size());
        assertTrue(answers.last().contains("{\"btAddress\":\"AA:BB:CC:DD:EE:FF\",\"btName\":\"UnKnown\"}"));
        assertFalse(answers.last().contains("Phone"));

        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // The discovery-finished broadcast answers code 0 with the collected list.
        assertTrue(answers.last().startsWith("{\"msg\":\"搜索完成\",\"code\":0,\"list\":["));

        module.stopSearch(answers);
        assertEquals("{\"state\":true}", answers.last());
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void searchDeniedShowsTheSettingsHintOnceAndWhenOffAnswersNotOpen() {
        // Two denials in one result must still produce exactly one settings hint.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        module.onRequestPermissionsResult(MPLPrintWXModule.PERMISSION_CODE_FIRST,
                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, denied);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("请手动打开该应用需要的权限", ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());

        shadowOf(activity.getApplication()).grantPermissions(SEARCH_PERMISSIONS);
        // Permissions are granted but the adapter is off, so the search answers not-open instead
        // of asking again.
        shadowOf(adapter).setEnabled(false);
        module.bluetoothList(new JSONObject(), answers);
        assertEquals("{\"msg\":\"蓝牙未打开\",\"code\":-200}", answers.last());
    }

    @Test
    public void connectPrintAndBreak() throws Exception {
        // Connecting only needs BLUETOOTH_CONNECT.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = device(ADDRESS, "P58", BluetoothClass.Device.Major.IMAGING);
        connect(ADDRESS);
        assertEquals("{\"msg\":\"连接成功\",\"code\":true}", answers.last());
        module.bluetoothConnectState(new JSONObject(), answers);
        assertEquals("{\"state\":true}", answers.last());

        print("打印 1", null);
        assertEquals("{\"msg\":\"指令已发送,设备如未执行，请检查打印命令\",\"code\":0}", answers.last());
        print("打印 2", "UTF-8");
        // The sink holds every byte written to the socket, in order, so both prints appear one
        // after the other.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID)).getOutputStreamSink();
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        // In GBK each of the two Chinese characters takes 2 bytes, and the space and digit take 1
        // each, so the first print is 2+2+1+1 = 6 bytes. The rest is the UTF-8 print.
        assertEquals("打印 1", new String(sent, 0, 6, "GBK"));
        assertEquals("打印 2", new String(sent, 6, sent.length - 6, "UTF-8"));

        module.breakConnect(answers);
        assertEquals("{\"status\":true}", answers.last());
        module.bluetoothConnectState(new JSONObject(), answers);
        assertEquals("{\"state\":false}", answers.last());
        // After breaking the connection, a print answers not-connected, code -200.
        print("x", null);
        assertEquals("{\"msg\":\"尚未连接设备\",\"code\":-200}", answers.last());
    }

    @Test
    public void connectAndPrintErrorPaths() throws Exception {
        // Swaps in an output stream whose flush throws, which drives print's failure path. The
        // connection must still break cleanly afterwards.
        shadowOf(ShadowBluetoothDevice.newInstance(ADDRESS).createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID))
                .setOutputStream(new PipedOutputStream(new PipedInputStream()) {
                    @Override
                    public void flush() throws IOException {
                        throw new IOException("link broke");
                    }
                });
        connect(ADDRESS);
        print("x", null);
        module.breakConnect(answers);
        module.bluetoothConnectState(new JSONObject(), answers);
        assertEquals("{\"state\":false}", answers.last());

        // An empty address is rejected with code -100 before any connection attempt.
        connect("");
        assertEquals("{\"msg\":\"蓝牙地址不能为空\",\"code\":-100}", answers.last());
        // Closing the shadow socket beforehand makes the next connect fail, answering "连接异常" with
        // code false.
        ShadowBluetoothDevice.newInstance(ADDRESS).createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID).close();
        connect(ADDRESS);
        assertEquals("{\"msg\":\"连接异常\",\"code\":false}", answers.last());
        // The off-adapter check comes first in both connect and print.
        shadowOf(adapter).setEnabled(false);
        connect(ADDRESS);
        assertEquals("{\"msg\":\"蓝牙未打开\",\"code\":-200}", answers.last());
        print("x", null);
        assertEquals("{\"msg\":\"蓝牙未打开\",\"code\":-200}", answers.last());
    }

    @Test
    public void destroyUnregistersTheReceiverAndDropsTheConnection() throws Exception {
        // Destroying before any search or connection must not throw.
        module.destroy();
        shadowOf(activity.getApplication()).grantPermissions(SEARCH_PERMISSIONS);
        // Permissions are granted, so this search registers the discovery receiver.
        module.bluetoothList(new JSONObject(), answers);
        connect(ADDRESS);
        assertTrue(BluetoothUtils.isConnect());
        module.destroy();
        assertFalse(BluetoothUtils.isConnect());
        found(device(ADDRESS, "P58", BluetoothClass.Device.Major.IMAGING));
        // The single answer is the one connect waited for. The search added none, and the found
        // broadcast after destroy reached no receiver.
        assertEquals(1, answers.list.size());
    }
}
