/*
 * Robolectric tests of the barcode scanner module. The label a scan yields comes from the
 * "scanner.label" system property, and clearing that property makes scans yield nothing. Every
 * MediaPlayer created during a test is collected, so beeps can be counted and checked to be the
 * barcodebeep resource. Some tests force SDK_INT to 28 to drive the older-release branch. tearDown
 * puts SDK_INT back and clears the property, because both are process-wide.
 */
package com.example.d5500scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import uni.td365ManagementStore.Answers;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    private static final String LABEL = "6901234567892";
    /**
     * Captured when the test object is built, before any test overwrites the static field, so
     * tearDown can restore it.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private final Answers answers = new Answers();
    private Activity activity;
    private TestModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new TestModule();
        module.mUniSDKInstance = new WXSDKInstance(activity);
        // Registers the beep's resource URI with a 100 ms duration and no preparation delay.
        // Without this, MediaPlayer.create cannot prepare the sound under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/"
                + R.raw.barcodebeep), new ShadowMediaPlayer.MediaInfo(100, 0));
        // Every created player's shadow is collected, so the list size is the number of beeps.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        System.setProperty("scanner.label", LABEL);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        System.clearProperty("scanner.label");
    }

    private void assertBeeped(int times) {
        assertEquals(times, sounds.size());
        for (ShadowMediaPlayer sound : sounds) {
            // Each player must come from the beep resource and have been started.
            assertEquals(R.raw.barcodebeep, sound.getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        }
    }

    private void scan() {
        module.scanBarcode(answers);
        // Scan results reach the callback through the main looper, so idling it delivers them
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerServiceBroadcastsTheLabelAndBeeps() throws Exception {
        module.initScan(answers);
        scan();
        // initScan answers msg true, and the scan answers the label. Both carry their method name
        // as type.
        assertEquals("[{\"msg\":true,\"type\":\"initScan\"}, {\"msg\":\"" + LABEL + "\",\"type\":\"scanBarcode\"}]",
                answers.list.toString());
        assertBeeped(1);
        // The raw resource has to be non-empty for a beep to be heard.
        try (InputStream beep = activity.getResources().openRawResource(R.raw.barcodebeep)) {
            assertTrue(beep.available() > 0);
        }

        // With no label, the scan answers nothing. A broadcast marked SCAN_STATE cancel adds no
        // answer and no beep either, so the count stays at 2 and the beeps at 1.
        System.clearProperty("scanner.label");
        scan();
        activity.sendBroadcast(new Intent("com.scanner.broadcast").putExtra("data", LABEL).putExtra("SCAN_STATE", "cancel"));
        shadowOf(Looper.getMainLooper()).idle();
        module.closeScan();
        assertEquals(2, answers.list.size());
        assertBeeped(1);
    }

    @Test
    public void scanner2DBelowSdk29AnswersOpenScanAndNothingWithoutALabel() throws Exception {
        // scanBarcode is not marked to run on the UI thread.
        assertFalse(TestModule.class.getMethod("scanBarcode", UniJSCallback.class).getAnnotation(JSMethod.class).uiThread());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        module.initScan(answers);
        scan();
        assertEquals("[{\"msg\":true,\"type\":\"initScan\"}, {\"msg\":\"" + LABEL + "\",\"type\":\"scanBarcode\"}]",
                answers.list.toString());
        assertBeeped(1);

        // No label means no answer. After closeScan, restoring the label still brings no answer.
        System.clearProperty("scanner.label");
        scan();
        System.setProperty("scanner.label", LABEL);
        module.closeScan();
        scan();
        assertEquals(2, answers.list.size());
        assertBeeped(1);
    }

    @Test
    public void anOldDeviceBelowSdk29UsesTheScannerService() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // With this ID file on external storage at SDK 28, init and scan still answer the label.
        // The file is deleted once the scan has run.
        File id = new File(Environment.getExternalStorageDirectory(), ".2DScannerId");
        id.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(id)) {
            writer.write("1\n");
        }
        module.initScan(answers);
        scan();
        id.delete();
        assertEquals("[{\"msg\":true,\"type\":\"initScan\"}, {\"msg\":\"" + LABEL + "\",\"type\":\"scanBarcode\"}]", answers.list.toString());
    }

    @Test
    public void resumeOpensThe2DScannerAndPauseOrDestroyCloseIt() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // Only the scan between resume and pause answers. A resume followed by destroy leaves the
        // scanner closed again.
        module.onActivityResume();
        scan();
        module.onActivityPause();
        scan();
        module.onActivityResume();
        module.onActivityDestroy();
        scan();
        assertEquals("[{\"msg\":\"" + LABEL + "\",\"type\":\"scanBarcode\"}]", answers.list.toString());
    }
}
