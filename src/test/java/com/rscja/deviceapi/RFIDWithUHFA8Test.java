/*
 * Robolectric tests of the A8 UHF reader. They check what it tells the device through the log
 * lines it writes under the "DeviceAPI" tag, each in the form "name(arguments) -> answer". The
 * model is set with ShadowBuild before getInstance because the reader's behavior depends on it.
 * told() gathers the lines, and tests call ShadowLog.reset() to start counting afresh. The tests
 * cover init and free with their LED calls, the byte order of the antenna mask, the two outputs,
 * the buzzer and scan-LED pulse, and the input status.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RFIDWithUHFA8Test {
    private RFIDWithUHFA8 reader;

    @Before
    public void setUp() throws Exception {
        // Must be set before getInstance.
        ShadowBuild.setModel(DeviceConfiguration.A8_8909);
        // getInstance is typed as the UART reader, so it is cast to reach the A8 methods.
        reader = (RFIDWithUHFA8) RFIDWithUHFA8.getInstance();
    }

    @After
    public void tearDown() {
        // Runs even when init failed or was never called.
        reader.free();
    }

    /** What the device was told since the test began, each call as "name(arguments) -> answer". */
    static List<String> told() {
        // Messages are kept in the order they were logged.
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeviceAPI")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void initOpensTheModuleAndLightsItsLedsAndFreeSwitchesAllOff() {
        assertTrue(reader.init());
        assertTrue(reader.isPowerOn());
        int[] ant = reader.getANT();
        List<String> calls = told();
        // The order is init, open the serial port, LED 103 on, then one LED call per antenna from
        // index 4. Each of antennas 1 to 8 is lit with its state from getANT. Index 3 is not
        // checked.
        assertEquals("UHFInit(A8_8909) -> 0", calls.get(0));
        assertEquals("UHFOpenAndConnect(/dev/ttyHSL0) -> 0", calls.get(1));
        assertEquals("UHFLedOnOff(A8_8909, 103, 1) -> 0", calls.get(2));
        for (int i = 0; i < 8; i++) {
            assertEquals("UHFLedOnOff(A8_8909, " + (i + 1) + ", " + ant[i] + ") -> 0", calls.get(4 + i));
        }

        // Reset so free's calls start at index 0.
        ShadowLog.reset();
        assertTrue(reader.free());
        assertFalse(reader.isPowerOn());
        calls = told();
        assertEquals("UHFLedOnOff(A8_8909, 103, 0) -> 0", calls.get(0));
        for (int i = 1; i <= 8; i++) {
            // Checked with contains because the order of the antenna LEDs within free is not fixed
            // by the test.
            assertTrue(calls.contains("UHFLedOnOff(A8_8909, " + i + ", 0) -> 0"));
        }
        assertEquals("UHFFree(A8_8909) -> 0", calls.get(calls.size() - 1));
    }

    @Test
    public void initFailsWhenTheModuleCannotBeOpened() {
        // With an empty model, init fails after a single device call and power stays off.
        ShadowBuild.setModel("");
        assertFalse(reader.init());
        assertFalse(reader.isPowerOn());
        assertEquals(1, told().size());
    }

    @Test
    public void antennasAreSentHighByteFirstReadBackAndLit() {
        // Before init, setting antennas fails and reading them gives null.
        assertFalse(reader.setANT(new int[]{1}));
        assertNull(reader.getANT());
        reader.init();
        ShadowLog.reset();

        // Nine entries with antennas 1, 3 and 9 on. The low byte is bit 0 plus bit 2, which is 1+4
        // = 5. The high byte has antenna 9 as bit 0, which is 1. High byte first gives [1, 5].
        int[] ant = {1, 0, 1, 0, 0, 0, 0, 0, 1};
        assertTrue(reader.setANT(ant));
        assertEquals("UHFSetANT(1, [1, 5]) -> 0", told().get(0));
        assertTrue(told().contains("UHFLedOnOff(A8_8909, 3, 1) -> 0"));
        assertTrue(told().contains("UHFLedOnOff(A8_8909, 2, 0) -> 0"));
        // Only eight antennas are read back, so the ninth shows up only in the high byte sent.
        assertArrayEquals(new int[]{1, 0, 1, 0, 0, 0, 0, 0}, reader.getANT());
        // A null or empty array is refused.
        assertFalse(reader.setANT(null));
        assertFalse(reader.setANT(new int[0]));
    }

    @Test
    public void outputsAnswerWhetherTheModuleAccepts() {
        // Before init the outputs are refused.
        assertFalse(reader.output3On());
        reader.init();
        assertTrue(reader.output3On());
        assertTrue(reader.output4On());
        assertTrue(reader.output3Off());
        assertTrue(reader.output4Off());
        // The last call reports both outputs off.
        assertEquals("A8UhfOutput4Off(A8_8909) output3=false output4=false -> 0", told().get(told().size() - 1));
    }

    @Test
    public void successNotifyPulsesBuzzerAndScanLedOnceForBurstsOnA8Only() throws Exception {
        // Two calls in a row give one pulse: 102 and 101 on, then both off. The 400 ms wait lets
        // the off calls arrive.
        reader.successNotify();
        reader.successNotify();
        Thread.sleep(400);
        assertEquals(List.of("UHFLedOnOff(A8_8909, 102, 1) -> 0", "UHFLedOnOff(A8_8909, 101, 1) -> 0",
                "UHFLedOnOff(A8_8909, 102, 0) -> 0", "UHFLedOnOff(A8_8909, 101, 0) -> 0"), told());

        reader.free();
        // On a non-A8 model, the notify tells the device nothing.
        ShadowBuild.setModel(DeviceConfiguration.C6000_8909);
        ShadowLog.reset();
        reader.successNotify();
        Thread.sleep(200);
        assertTrue(told().isEmpty());
    }

    @Test
    public void inputsAreAbsentWithoutTheStatusFile() {
        // Without the status file, ReadStatus gives an empty string and inputStatus gives null.
        assertEquals("", RFIDWithUHFA8.ReadStatus());
        assertNull(reader.inputStatus());
    }
}
