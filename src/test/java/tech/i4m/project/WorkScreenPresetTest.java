/*
 * Drives the preset-rates work screen, opened from the main menu with workMode presetRates,
 * against the ecu that WorkScreenBase starts. Two presets, 80 and 150, are stored before each test
 * with the pointer on the first, so every test starts at rate 80. The tests check the preset sent
 * as targetFlow (the rate times 100) and tapping the rate to step through the presets. They also
 * check the coverage file named by activeRecFileId with its first position, auto shutoff over
 * read-back coverage, the refresh and GPS after pause and resume, and the settings buttons.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.i4m.project.Screens.appFile;
import static tech.i4m.project.Screens.image;
import static tech.i4m.project.Screens.read;
import static tech.i4m.project.Screens.text;
import static tech.i4m.project.Screens.until;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class WorkScreenPresetTest extends WorkScreenBase {

    /**
     * JUnit runs the superclass's startEcu first, so prefs is already set when these keys are
     * written to the file the screen reads.
     */
    @Before
    public void presets() {
        // as the Rates menu and Preset rates screen save them
        prefs.edit().putString("workMode", "presetRates").putString("presetRate0", "80").putString("presetRate1", "150")
                .putInt("presetPointer", 0).commit();
    }

    /** Job 11: the preset rate shown and sent; tapping the rate takes the next saved preset; the master and readings. */
    @Test
    public void presetRateSentAndTapGoesToTheNextPreset() throws Exception {
        // 80 is sent as targetFlow 8000, and 1600 reaches the ecu as minFlow unchanged.
        prefs.edit().putInt("minFlowLminX100", 1600).commit();
        WorkScreenPreset screen = openWorkScreen(WorkScreenPreset.class).get();
        until(() -> sent().optInt("targetFlow") == 8000 && text(screen, R.id.wspCtrlValText).equals("80"));
        assertEquals(1600, sent().optInt("minFlow"));
        // A touch down, not a click, steps the preset from 80 to 150, and the new pointer 1 is
        // saved at once.
        touch(screen.findViewById(R.id.wspCtrlValBtn), MotionEvent.ACTION_DOWN);
        assertEquals("150", text(screen, R.id.wspCtrlValText));
        assertEquals(1, prefs.getInt("presetPointer", 0));
        screen.findViewById(R.id.wspMasterBtn).performClick();
        // With the master on and the three sections of setupFlags 12 on, the ecu answers the 15000
        // target as the actual flow, shown as 150.
        until(() -> sent().optInt("targetFlow") == 15000 && text(screen, R.id.wspActualValText).equals("150"));
        assertEquals(1, master());
        // 2500 mm/s from the ecu is 9.0 km/h.
        assertEquals("9.0", text(screen, R.id.wspKphText));
        assertEquals("1200", text(screen, R.id.wspTankLevelText));
        touch(screen.findViewById(R.id.wspCtrlValBtn), MotionEvent.ACTION_DOWN);   // no third preset: back to the first
        until(() -> sent().optInt("targetFlow") == 8000 && text(screen, R.id.wspActualValText).equals("80"));

        screen.findViewById(R.id.wspSprayModeBtn).performClick();   // manual: the rate button is Inc, not the next preset
        touch(screen.findViewById(R.id.wspCtrlValBtn), MotionEvent.ACTION_DOWN);
        until(() -> (sent().optInt("cmdFlags") & 0x2C0) == 0x240);
        // The Inc press left the saved pointer on the first preset.
        assertEquals(0, prefs.getInt("presetPointer", 0));
    }

    /** Coverage in recordingFile<activeRecFileId> with firstLat/firstLon, read back on the next start: the sections
     *  shut off over it, and not once auto shutoff is off in the settings. */
    @Test
    public void coverageSavedWithFirstLatLonReadBackAndAutoShutoff() throws Exception {
        prefs.edit().putInt("activeRecFileId", 3).commit();   // as the Recording files screen saves it
        // This starts where the straight run begins; drive waits for the screen's machine position
        // and returns the exact latitudes into track.
        gps(-34.0032, 150.006);
        ActivityController<WorkScreenPreset> controller = openWorkScreen(WorkScreenPreset.class);
        WorkScreenPreset screen = controller.get();
        screen.findViewById(R.id.wspMasterBtn).performClick();
        until(() -> text(screen, R.id.wspActualValText).equals("80"));
        List<Double> track = new ArrayList<>();
        for (int i = 1; i <= 10; i++) track.add(drive(screen, -34.0032 + i * 0.0002, 150.006));
        // All three sections, 0xE, are still on after the run.
        assertEquals(0xE, sent().optInt("cmdFlags") & 0xE);
        screen.findViewById(R.id.wspMasterBtn).performClick();
        until(() -> master() == 0);
        // Pausing saves recordingFile3; firstLon is the run's constant 150.006, while firstLat
        // only has to be one of the driven latitudes.
        controller.pause();
        JSONObject file = new JSONObject(read(appFile("recordingFile3")));
        assertEquals(150.006, file.getDouble("firstLon"), 0);
        assertTrue(track.contains(file.getDouble("firstLat")));
        // As on the map screen, the first driven point is not logged, so the file holds track
        // points 2 to 10.
        assertEquals(track.subList(1, 10), loggedLats(file));

        ActivityController<WorkScreenPreset> again = openWorkScreen(WorkScreenPreset.class);
        WorkScreenPreset second = again.get();
        drive(second, -34.002, 150.0072);   // beside the track
        // The master goes on beside the track, away from the coverage, so all three sections come
        // on.
        second.findViewById(R.id.wspMasterBtn).performClick();
        until(() -> (sent().optInt("cmdFlags") & 0xE) == 0xE && master() == 1);
        drive(second, track.get(5), 150.006);   // on the track: read back
        // Over the read-back coverage every section bit clears while the master stays on, as the
        // next click turns it off.
        until(() -> (sent().optInt("cmdFlags") & 0xE) == 0);
        second.findViewById(R.id.wspMasterBtn).performClick();
        until(() -> master() == 0);

        WorkScreenPresetSettings settings = click(second, R.id.wspSettingsBtn, WorkScreenPresetSettings.class, null).get();
        // Robolectric does not pause again when settings starts, so it is paused by hand, as
        // Android would do.
        again.pause();
        // Auto shutoff was on, so this click turns it off.
        settings.findViewById(R.id.wspsShutoffBtn).performClick();
        WorkScreenPreset shutoffOff = click(settings, R.id.wspsBackBtn, WorkScreenPreset.class, null).get();
        // 9.0 shows the new screen has had an ecu reading before the master is pressed.
        until(() -> text(shutoffOff, R.id.wspKphText).equals("9.0"));
        // The position is still track.get(5), on the coverage, yet with shutoff off all three
        // sections come on.
        shutoffOff.findViewById(R.id.wspMasterBtn).performClick();
        until(() -> (sent().optInt("cmdFlags") & 0xE) == 0xE && master() == 1);
    }

    /** Paused and resumed: the ECU refresh runs again; the tablet's GPS listener is let go while paused, taken again on resume. */
    @Test
    public void pauseAndResumeRestartsTheRefreshAndTheGps() throws Exception {
        // The permission is granted before the screen opens, so the screen can register its GPS
        // listener.
        tabletGpsListeners();
        ActivityController<WorkScreenPreset> controller = openWorkScreen(WorkScreenPreset.class);
        WorkScreenPreset screen = controller.get();
        until(() -> text(screen, R.id.wspTankLevelText).equals("1200"));
        assertEquals(1, tabletGpsListeners().size());
        controller.pause();
        assertEquals(0, tabletGpsListeners().size());
        // This changes while paused, so 900 after resume can only come from a restarted refresh.
        ecu.set("tankLevelLitresFlt", 900);
        controller.resume();
        until(() -> text(screen, R.id.wspTankLevelText).equals("900"));
        assertEquals(1, tabletGpsListeners().size());
    }

    /** Job 13: auto shutoff on and off, Adjust overlap opens the Machine menu on Adjust, Recording the recording files. */
    @Test
    public void settingsShutoffAdjustOverlapAndRecording() throws Exception {
        // Auto shutoff starts on with a tick; each click flips the stored autoShutoff and the icon
        // with it.
        WorkScreenPreset screen = openWorkScreen(WorkScreenPreset.class).get();
        WorkScreenPresetSettings settings = click(screen, R.id.wspSettingsBtn, WorkScreenPresetSettings.class, null).get();
        assertEquals(R.drawable.resized_tick, image(settings, R.id.wspsShutoffIcon));
        settings.findViewById(R.id.wspsShutoffBtn).performClick();
        assertFalse(prefs.getBoolean("autoShutoff", true));
        assertEquals(R.drawable.resized_cross, image(settings, R.id.wspsShutoffIcon));
        settings.findViewById(R.id.wspsShutoffBtn).performClick();
        assertTrue(prefs.getBoolean("autoShutoff", false));
        assertEquals(R.drawable.resized_tick, image(settings, R.id.wspsShutoffIcon));
        MachineMenuScreen machine = click(settings, R.id.wspsAdjustOverlapBtn, MachineMenuScreen.class, "settingsAdjustFragment").get();
        assertEquals(SettingsAdjustFragment.class, machine.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMachine).getClass());
        // Recording here starts RecordedMapsScreen, where the map screen's button starts
        // MapsScreen.
        settings = click(screen, R.id.wspSettingsBtn, WorkScreenPresetSettings.class, null).get();
        click(settings, R.id.wspsRecordingBtn, RecordedMapsScreen.class, null);
    }
}
