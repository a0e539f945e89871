/*
 * Robolectric tests of the scanner LED. Qualcomm models talk to the device through calls logged
 * under "DeviceAPI". MTK models broadcast value extras instead, with 255 for on and 0 for off.
 * model() overwrites the class's static model and its last-blink time, then builds and initializes
 * the instance, and tearDown frees it. Timed tests check that a blink switches off later and that
 * calls inside the blink window are dropped.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanerLedLightTest {
    /**
     * Broadcasts sent through this application are the ones the tests read back.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private ScanerLedLight led;

    /** The class reads the model once when it loads: each test gives it its own. */
    private void model(String model) {
        ReflectionHelpers.setStaticField(ScanerLedLight.class, "curModel", model);
        // Resetting the last blink time keeps an earlier test's blink from making this test's
        // first blink be dropped.
        ReflectionHelpers.setStaticField(ScanerLedLight.class, "lastTime", 0L);
        led = ScanerLedLight.getInstance();
        led.init();
    }

    @After
    public void tearDown() {
        led.free();
    }

    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // An intent with no "value" extra shows as -1.
            sent.add(intent.getAction() + "=" + intent.getIntExtra("value", -1));
        }
        return sent;
    }

    @Test
    public void qualcommModelsUseTheDeviceLedCallsOncePerState() {
        model(DeviceConfiguration.C6000_8909);
        // Repeating On or off sends only one device call for each state change, and free ends with
        // Free.
        led.On(context);
        led.On(context);
        led.off(context);
        led.off(context);
        led.free();
        assertEquals(List.of("ScanerLed_Init(C6000_8909) -> 0", "ScanerLed_On(C6000_8909) -> 0",
                "ScanerLed_Off(C6000_8909) -> 0", "ScanerLed_Free(C6000_8909) -> 0"), RFIDWithUHFA8Test.told());
        assertTrue(broadcasts().isEmpty());
        // On this model, the auxiliary light neither broadcasts nor logs.
        led.openAuxiliaryLight(context);
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void mtkModelsBroadcastTheLedAndAuxiliaryLightValues() {
        model(DeviceConfiguration.C72_6763);
        led.On(context);
        led.off(context);
        led.openAuxiliaryLight(context);
        led.closeAuxiliaryLight(context);
        // scanled carries the scan LED and pupilled the auxiliary light, each with 255 then 0.
        assertEquals(List.of("com.chengwei.scanled.statuschanged=255", "com.chengwei.scanled.statuschanged=0",
                "com.chengwei.pupilled.statuschanged=255", "com.chengwei.pupilled.statuschanged=0"), broadcasts());
        assertTrue(RFIDWithUHFA8Test.told().isEmpty());
    }

    @Test
    public void blinkSwitchesOffAfter500Ms() throws Exception {
        model(DeviceConfiguration.C6000_8909);
        // The second blink, made while the first is still lit, is ignored. The off call arrives
        // between 300 and 800 ms.
        led.blink(context);
        led.blink(context);
        assertEquals(List.of("ScanerLed_Init(C6000_8909) -> 0", "ScanerLed_On(C6000_8909) -> 0"), RFIDWithUHFA8Test.told());
        Thread.sleep(300);
        assertEquals(2, RFIDWithUHFA8Test.told().size());
        Thread.sleep(500);
        assertEquals("ScanerLed_Off(C6000_8909) -> 0", RFIDWithUHFA8Test.told().get(2));
    }

    @Test
    public void timedBlinkClampsToAtLeast50MsAndDropsCallsWithinOnTimePlusInterval() throws Exception {
        model(DeviceConfiguration.C70_6735);
        // Both times are raised from 10 to 50 ms, so a blink blocks calls for 50+50 = 100 ms. The
        // call at 60 ms is dropped, so by 160 ms there is one on and one off. The call after that
        // sends a third broadcast at once and a fourth about 50 ms later.
        led.blink(context, 10, 10);
        Thread.sleep(60);
        led.blink(context, 10, 10);
        Thread.sleep(100);
        assertEquals(List.of("com.chengwei.scanled.statuschanged=255", "com.chengwei.scanled.statuschanged=0"), broadcasts());
        led.blink(context, 10, 10);
        assertEquals(3, broadcasts().size());
        Thread.sleep(100);
        assertEquals(4, broadcasts().size());
    }
}
