package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tech.i4m.project.stubs.EcuStandIn;

/** Shared for the Machine tests: the ECU stand-in with a sprayer's readings, the app pointed at it, and the steps a user takes. */
abstract class MachineTestBase {

    static final String READINGS = "{gpsLat:'-34.002', gpsLon:'150.002', gpsSpeedMmPerSec:2500, gpsHwVersion:'GPS-HW-2',"
            + " gpsSwVersion:'GPS-SW-7', batteryVoltageX10:128, hardwareVer:'HW-1.4', softwareVer:'SW-2.9', cpuType:3,"
            + " flowMeterCalPpl:400, flowMeterPpsX100:20000, pressureZeroAdcX200:800, pressureCalDivisor:250,"
            + " pressureSensorAdcX200:1800, pressureBarX100:400, setupFlags:0, cpuToWifiFlags:0, hectareFactorFlt:1.0,"
            + " tankLevelLitresFlt:1200, hectareCounterFlt:12.5, networkName:'MACHINE WIFI 1', gpsDistanceMm:3000,"
            + " regValveSpeed:40, flowRampZoneSize:800, flowDeadbandSize:50, section1WidthMm:6000, section2WidthMm:4000,"
            + " section3WidthMm:4000, calFlowPulseCounter:0, minPressMode:1, entryTime:350, exitTime:900}";

    EcuStandIn ecu;
    Activity screen;

    @Before
    public void startEcu() throws Exception {
        ecu = new EcuStandIn(new JSONObject(READINGS));
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("ecuUrl", ecu.start()).commit();
    }

    @After
    public void stopEcu() {
        ecu.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (the app's network answers arrive on other threads) until the condition holds, at most 5 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Main menu > Machine: the screen built from the Intent the main menu starts, after the ECU's first answer. */
    MachineMenuScreen openMachine() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.maMachineBtn).performClick();
        idle();
        return openMachine(shadowOf(main).getNextStartedActivity());
    }

    MachineMenuScreen openMachine(Intent intent) throws Exception {
        MachineMenuScreen machine = Robolectric.buildActivity(MachineMenuScreen.class, intent).setup().get();
        screen = machine;
        answered();
        return machine;
    }

    /** The screen's next one-second refresh, and its answer shown. */
    void refresh() throws Exception {
        sending(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)));
    }

    /** Does what sends a command, then waits until the ECU's answer has reached the screen. */
    void sending(Runnable action) throws Exception {
        ((MachineMenuScreen) screen).lastResponse = "";
        action.run();
        answered();
    }

    /** Waits for the ECU's answer, then for the screen to pass it to the panel (a broadcast, sent right after). */
    void answered() throws Exception {
        await("the ECU answered", () -> !((MachineMenuScreen) screen).lastResponse.isEmpty());
    }

    /** Polls until the screen shows the expected value (the answer reaches a panel by a broadcast, a moment later). */
    static <T> void shows(T expected, Supplier<T> actual) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!expected.equals(actual.get()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(expected, actual.get());
    }

    void shows(String expected, int id) throws InterruptedException {
        shows(expected, () -> text(id));
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The panel the Machine menu shows. */
    Fragment shown() {
        return ((MachineMenuScreen) screen).getSupportFragmentManager().findFragmentById(R.id.frameLayoutMachine);
    }

    /** The drawable resource an image shows. */
    int image(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    int number(String command) {
        return screen.getResources().getInteger(screen.getResources().getIdentifier(command, "integer", screen.getPackageName()));
    }

    /** The data of each command of that name the ECU received. */
    List<Object> sent(String command) {
        int n = number(command);
        return ecu.received().stream().filter(c -> c.optInt("command") == n).map(c -> c.opt("data")).collect(Collectors.toList());
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest dialog, after typing the text into its field when one is given. */
    static void press(int button, String typed) {
        AlertDialog dialog = dialog();
        if (typed != null) field().setText(typed);
        dialog.getButton(button).performClick();
        idle();
    }

    static void save(String typed) {
        press(AlertDialog.BUTTON_POSITIVE, typed);
    }

    static EditText field() {
        return field(dialog().getWindow().getDecorView());
    }

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sends a command through the dialog's Save, and waits for the answer. */
    void saveAndAwait(String typed, String command) throws Exception {
        int before = sent(command).size();
        sending(() -> save(typed));
        assertTrue(command + " received", sent(command).size() > before);
    }
}
