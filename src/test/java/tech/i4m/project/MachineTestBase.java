package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.i4m.project.Screens.advance;
import static tech.i4m.project.Screens.confirm;
import static tech.i4m.project.Screens.next;
import static tech.i4m.project.Screens.poll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tech.i4m.project.stubs.EcuStandIn;

/** Shared for the Machine tests: the ECU stand-in with a sprayer's readings, the app pointed at it, and the steps a user takes. */
abstract class MachineTestBase {

    /**
     * Worked readings: pressure (1800 − 800) / 250 = 4.0 bar. Flow 20000 / 100 = 200 pulses/s at
     * 400 per litre is 30.0 L/min. Tests change single keys with ecu.set.
     */
    static final String READINGS = "{gpsLat:'-34.002', gpsLon:'150.002', gpsSpeedMmPerSec:2500, gpsHwVersion:'GPS-HW-2',"
            + " gpsSwVersion:'GPS-SW-7', batteryVoltageX10:128, hardwareVer:'HW-1.4', softwareVer:'SW-2.9', cpuType:3,"
            + " flowMeterCalPpl:400, flowMeterPpsX100:20000, pressureZeroAdcX200:800, pressureCalDivisor:250,"
            + " pressureSensorAdcX200:1800, pressureBarX100:400, setupFlags:0, cpuToWifiFlags:0, hectareFactorFlt:1.0,"
            + " tankLevelLitresFlt:1200, hectareCounterFlt:12.5, networkName:'MACHINE WIFI 1', gpsDistanceMm:3000,"
            + " regValveSpeed:40, flowRampZoneSize:800, flowDeadbandSize:50, section1WidthMm:6000, section2WidthMm:4000,"
            + " section3WidthMm:4000, calFlowPulseCounter:0, minPressMode:1, entryTime:350, exitTime:900}";

    EcuStandIn ecu;
    Activity screen;
    ActivityController<MachineMenuScreen> controller;
    int broadcasts;

    @Before
    public void startEcu() throws Exception {
        // A new ECU for each test, so values set and commands received never carry over.
        ecu = new EcuStandIn(new JSONObject(READINGS));
        // commit() is synchronous, so the ECU address is saved before any activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("ecuUrl", ecu.start()).commit();
    }

    @After
    public void stopEcu() {
        ecu.stop();
    }

    /** Main menu > Machine: the screen built from the Intent the main menu starts, after the ECU's first answer. */
    MachineMenuScreen openMachine() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return openMachine(next(main, R.id.maMachineBtn));
    }

    MachineMenuScreen openMachine(Intent intent) throws Exception {
        // The broadcast count is taken before the screen is built, so answered() waits for a
        // broadcast the screen itself sends.
        broadcasts = broadcastsSent();
        controller = Robolectric.buildActivity(MachineMenuScreen.class, intent).setup();
        MachineMenuScreen machine = controller.get();
        screen = machine;
        answered();
        return machine;
    }

    /** The screen's next one-second refresh, and its answer shown. */
    void refresh() throws Exception {
        sending(() -> advance(1000));
    }

    /** Does what sends a command, then waits until the ECU's answer has reached the screen. */
    void sending(Runnable action) throws Exception {
        ((MachineMenuScreen) screen).lastResponse = "";
        // With lastResponse cleared and the count taken, only an answer to this action can satisfy
        // answered().
        broadcasts = broadcastsSent();
        action.run();
        answered();
    }

    /** Waits for the ECU's answer, then for the screen to pass it to the panel (a broadcast, sent right after). */
    void answered() throws Exception {
        // The answer is stored first and the broadcast to the panel follows, so both must be seen.
        // The wait gives up after 5 s.
        assertTrue("the ECU answered", poll(() -> !((MachineMenuScreen) screen).lastResponse.isEmpty() && broadcastsSent() > broadcasts, 5000));
        poll(() -> false, 50); // the broadcast reaches the main looper a moment after it is recorded
    }

    static int broadcastsSent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
    }

    /** Polls until the screen shows the expected value (the answer reaches a panel by a broadcast, a moment later). */
    static <T> void shows(T expected, Supplier<T> actual) throws InterruptedException {
        // The poll's result is ignored; the assert then fails with both values shown.
        poll(() -> expected.equals(actual.get()), 5000);
        assertEquals(expected, actual.get());
    }

    void shows(String expected, int id) throws InterruptedException {
        shows(expected, () -> text(id));
    }

    void click(int id) {
        Screens.click(screen, id);
    }

    /** The panel the Machine menu shows. */
    Fragment shown() {
        return ((MachineMenuScreen) screen).getSupportFragmentManager().findFragmentById(R.id.frameLayoutMachine);
    }

    /** The drawable resource an image shows. */
    int image(int id) {
        return Screens.image(screen, id);
    }

    String text(int id) {
        return Screens.text(screen, id);
    }

    int number(String command) {
        // This looks up the integer resource named after the command, such as cmdCalHectares. It
        // is the number the app sends.
        return screen.getResources().getInteger(screen.getResources().getIdentifier(command, "integer", screen.getPackageName()));
    }

    /** The data of each command of that name the ECU received. */
    List<Object> sent(String command) {
        int n = number(command);
        // opt("data") is null for a command sent without data.
        return ecu.received().stream().filter(c -> c.optInt("command") == n).map(c -> c.opt("data")).collect(Collectors.toList());
    }

    /** Sends a command through the dialog's Save, and waits for the answer. */
    void saveAndAwait(String typed, String command) throws Exception {
        // The count is taken first, so an earlier command of the same name cannot satisfy the
        // check.
        int before = sent(command).size();
        sending(() -> confirm(typed));
        assertTrue(command + " received", sent(command).size() > before);
    }
}
