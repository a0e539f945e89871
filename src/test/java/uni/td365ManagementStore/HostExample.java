/*
 * A JUnit test run under Robolectric that acts as the page host for the printer, floating-button
 * and scan modules and prints what they send back. It first fakes the phone: a paired printer, a
 * granted Bluetooth permission, a playable beep and a recorder for media players. Then it drives
 * each module in turn through one shared page instance, calling its methods in the order a page
 * would. It waits on the main looper where answers arrive asynchronously, and finally prints the
 * bytes, windows, sounds and log lines the modules left behind.
 */
package uni.td365ManagementStore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.ellarex.BluetoothUtils;
import com.ellarex.MPLPrintWXModule;
import com.example.d5500scan.TestModule;
import com.example.fabbuttonplugin.FabModule;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The hybrid-app host's part, and no more: it loads the three modules into a page, hands each its
 * instance, calls their JS methods as a page would, relays the activity result and prints every
 * answer that reaches a callback. Run it as the README says; inputs are -D properties:
 * printer.name, printer.address, print.text, print.charset and scanner.label.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        String printerName = System.getProperty("printer.name", "58mm Printer");
        String printerAddress = System.getProperty("printer.address", "00:11:22:33:44:55");
        String text = System.getProperty("print.text", "Hello, 打印机\n");
        String charset = System.getProperty("print.charset", "GBK");
        System.setProperty("scanner.label", System.getProperty("scanner.label", "6901234567892"));

        // The phone: Bluetooth with the printer paired, its permissions granted, the beep playable.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(printerAddress);
        shadowOf(printer).setName(printerName);
        // The printer becomes the only bonded device, so listBondedBT has exactly one entry to
        // report.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Registers a 100 ms duration and zero preparation delay for the beep's resource URI, so
        // the shadow player has media info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + activity.getPackageName() + "/" + com.example.d5500scan.R.raw.barcodebeep), new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Keeps every player the modules create, so the end of the run can print each one's
        // resource and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        WXSDKInstance instance = new WXSDKInstance(activity);

        System.out.println("== printer module");
        MPLPrintWXModule printerModule = new MPLPrintWXModule();
        printerModule.mWXSDKInstance = instance;
        printerModule.isSupport(new Answers("isSupport"));
        printerModule.openBT(new Answers("openBT"));
        printerModule.listBondedBT(new Answers("listBondedBT"));
        JSONObject address = new JSONObject();
        address.put("btAddress", printerAddress);
        Answers connected = new Answers("bluetoothConnect");
        printerModule.bluetoothConnect(address, connected);
        // Polls for at most 500 rounds of 10 ms, about five seconds, idling the main looper each
        // round, and stops as soon as the connect callback has recorded an answer.
        for (int i = 0; i < 500 && connected.list.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject content = new JSONObject();
        content.put("content", text);
        content.put("charset", charset);
        printerModule.bluetoothPrint(content, new Answers("bluetoothPrint"));
        InputStream printed = shadowOf(printer.createRfcommSocketToServiceRecord(BluetoothUtils.SPP_UUID)).getOutputStreamSink();
        // Reads everything available at once; if nothing arrived, the array is empty and length is
        // 0.
        byte[] bytes = new byte[printed.available()];
        int length = printed.read(bytes);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Formatter treats a negative byte as unsigned, so -1 prints as "ff" and each byte
            // takes two hex digits.
            hex.append(String.format("%02x ", bytes[i]));
        }
        System.out.println("printer received " + length + " bytes: " + hex.toString().trim()
                + " (\"" + new String(bytes, 0, length, charset).replace("\n", "\\n") + "\" in " + charset + ")");
        printerModule.bluetoothConnectState(new JSONObject(), new Answers("bluetoothConnectState"));
        printerModule.breakConnect(new Answers("breakConnect"));
        printerModule.destroy();

        System.out.println("== floating button module");
        FabModule fab = new FabModule();
        fab.mUniSDKInstance = instance;
        fab.initFabButton();
        // Non-null only if initFabButton started an activity for a result; the run then plays the
        // user granting the overlay permission.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        if (settings != null) {
            System.out.println("initFabButton started " + settings.intent.getAction() + " " + settings.intent.getData()
                    + " for request " + settings.requestCode + "; the user allows it");
            // Set before the result is relayed, so a permission check made while handling it finds
            // overlays allowed.
            ShadowSettings.setCanDrawOverlays(true);
            fab.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        }
        fab.showFabButton(new Answers("showFabButton"));
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windowManager.getViews();
        // Takes the most recently added window as the button.
        View button = views.get(views.size() - 1);
        System.out.println("overlay window shows " + button.getClass().getSimpleName() + ", type "
                + ((WindowManager.LayoutParams) button.getLayoutParams()).type + "; one tap");
        button.performClick();
        fab.hideFabButton();
        // Reports whether hideFabButton removed that same view from the window manager.
        System.out.println("hideFabButton: the button is " + (windowManager.getViews().contains(button) ? "still shown" : "gone"));

        System.out.println("== scan module");
        TestModule scan = new TestModule();
        scan.mUniSDKInstance = instance;
        Answers scanned = new Answers("scan");
        scan.initScan(scanned);
        scan.scanBarcode(scanned);
        // Runs work posted to the main looper, such as delivery of the broadcast a scan sends,
        // before the scanner is closed.
        shadowOf(Looper.getMainLooper()).idle();
        scan.closeScan();
        for (ShadowMediaPlayer sound : sounds) {
            System.out.println("sound: raw resource 0x" + Integer.toHexString(sound.getSourceResId()) + " " + sound.getState());
        }
        for (String tag : new String[]{"BarcodeUtility", "Barcode2D"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println(tag + ": " + item.msg);
            }
        }
    }
}
