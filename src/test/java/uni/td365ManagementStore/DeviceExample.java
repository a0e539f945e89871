/*
 * Drives the A8 UHF reader and the scanner LED through a fixed sequence of calls under
 * Robolectric. The model and the antennas to switch on come from system properties, defaulting to
 * A8_8909 and "1,3". After each call, show prints the result followed by the device log lines and
 * broadcasts that appeared since the previous show. It does this by advancing the told and
 * broadcasts cursors, so each entry is printed exactly once. Sleeps give delayed LED and buzzer
 * calls time to arrive before they are printed.
 */
package uni.td365ManagementStore;

import android.app.Application;
import android.content.Intent;

import com.rscja.deviceapi.RFIDWithUHFA8;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.ScanerLedLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A caller of the device kit's UHF reader and scanner LED: prints each result and what the device
 * was told. Run it as the README says; inputs are -D properties: device.model (the handheld's
 * model) and uhf.antennas (the channels to switch on, as "1,3").
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample {
    /**
     * Positions in the device log and the broadcast list already printed.
     */
    private int told = 0;
    private int broadcasts = 0;

    @Test
    public void run() throws Exception {
        ShadowBuild.setModel(System.getProperty("device.model", "A8_8909"));
        int[] antennas = new int[8];
        for (String channel : System.getProperty("uhf.antennas", "1,3").split(",")) {
            // Channel numbers start at 1. "1,3" sets indexes 0 and 2. A channel outside 1 to 8
            // throws ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException.
            antennas[Integer.parseInt(channel.trim()) - 1] = 1;
        }
        Application context = RuntimeEnvironment.getApplication();

        System.out.println("== UHF reader on " + android.os.Build.MODEL);
        RFIDWithUHFUART reader = RFIDWithUHFA8.getInstance();
        // The cast assumes getInstance returns the A8 reader for the chosen model.
        RFIDWithUHFA8 a8 = (RFIDWithUHFA8) reader;
        show("init", reader.init());
        show("setANT " + Arrays.toString(antennas), a8.setANT(antennas));
        show("getANT", Arrays.toString(a8.getANT()));
        show("output3On", a8.output3On());
        show("output4On", a8.output4On());
        show("output3Off", a8.output3Off());
        show("output4Off", a8.output4Off());
        a8.successNotify();
        // Waits for the notify pulse's off calls, so show prints them with it.
        Thread.sleep(300);
        show("successNotify", "sent");
        show("inputStatus", Arrays.toString(a8.inputStatus()));
        show("ReadStatus", "\"" + RFIDWithUHFA8.ReadStatus() + "\"");
        show("free", reader.free());

        System.out.println("== scanner LED on " + android.os.Build.MODEL);
        ScanerLedLight led = ScanerLedLight.getInstance();
        led.init();
        show("init", "done");
        led.On(context);
        show("On", "done");
        led.off(context);
        show("off", "done");
        led.blink(context);
        // Longer than the 500 ms before the blink switches off.
        Thread.sleep(700);
        show("blink", "on, then off after 500 ms");
        led.blink(context, 100, 100);
        // Made inside the first call's on time plus interval, so it is dropped.
        led.blink(context, 100, 100);
        Thread.sleep(300);
        show("blink(100, 100) twice", "the second one dropped");
        led.openAuxiliaryLight(context);
        show("openAuxiliaryLight", "done");
        led.closeAuxiliaryLight(context);
        show("closeAuxiliaryLight", "done");
        led.free();
        show("free", "done");
    }

    /** Prints a result, then what the device was told and what was broadcast since the last one. */
    private void show(String call, Object result) {
        System.out.println(call + " -> " + result);
        List<ShadowLog.LogItem> device = ShadowLog.getLogsForTag("DeviceAPI");
        // Advancing the field, rather than a local, keeps lines printed once from being printed
        // again.
        for (; told < device.size(); told++) {
            System.out.println("    device: " + device.get(told).msg);
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            Intent intent = sent.get(broadcasts);
            System.out.println("    broadcast: " + intent.getAction() + " value=" + intent.getIntExtra("value", -1));
        }
    }
}
