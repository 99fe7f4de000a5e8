package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.i4m.project.Screens.confirm;
import static tech.i4m.project.Screens.dialog;
import static tech.i4m.project.Screens.field;
import static tech.i4m.project.Screens.message;
import static tech.i4m.project.Screens.press;
import static tech.i4m.project.Screens.tapRow;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 to 20: Machine > Settings, each panel reached from the main menu and worked against the ECU stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MachineSettingsTest extends MachineTestBase {

    /** Main menu > Machine > Settings > the panel's button, and the panel's first refresh. */
    void openPanel(int button) throws Exception {
        openMachine();
        click(R.id.buttonMachineSettings);
        click(button);
        refresh();
    }

    SeekBar slider(int id) {
        return screen.findViewById(id);
    }

    /**
     * Listed in the order overlap, regulator speed, flow ramp zone and flow deadband, which the
     * expected lists below follow.
     */
    List<Integer> sliders() {
        return Arrays.asList(slider(R.id.safOverlapSeekbar).getProgress(), slider(R.id.safRegSpeedSeekbar).getProgress(),
                slider(R.id.safFlowRampZoneSeekbar).getProgress(), slider(R.id.safFlowDeadbandSeekbar).getProgress());
    }

    void release(int id, int progress) throws Exception {
        SeekBar bar = slider(id);
        // Robolectric's shadow hands back the panel's own listener, so the start, the new progress
        // and the release run in the order a finger would make them; the test waits on the ECU's
        // answer after the release.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        sending(() -> listener.onStopTrackingTouch(bar));
    }

    void touch(int id, int action) throws Exception {
        // A bare touch event with the given action, down or up, acts as holding or letting go of
        // the button.
        sending(() -> screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0)));
    }

    @Test
    public void countersTankLevelZeroHectaresAndFactor() throws Exception {
        // Counters is the panel the Machine menu opens on, so no panel button is needed.
        openMachine();
        refresh();
        shows("1200", R.id.scfTankLevelTextView);
        click(R.id.scfAdjustHectaresBtn);
        // 2.5 percent is sent as the factor 1.025.
        saveAndAwait("2.5", "cmdCalHectares");
        // -3.5, 4 and the empty field are each refused, so 1.025 stays the only cmdCalHectares
        // sent.
        for (String outside : new String[] {"-3.5", "4", ""}) {
            click(R.id.scfAdjustHectaresInfo);
            confirm(outside);
        }
        click(R.id.scfTankLevelContainer);
        // The leading zero is dropped: 0750 shows as 750.
        saveAndAwait("0750", "cmdSetTankLevel");
        refresh();
        shows("750", R.id.scfTankLevelTextView);
        assertEquals(Arrays.asList((Object) 1.025), sent("cmdCalHectares"));
        click(R.id.scfAdjustHectaresBtn);
        // The factor 1.025 comes back from the ECU as the dialog hint 2.5%.
        assertEquals("the ECU's factor, in percent", "2.5%", String.valueOf(field().getHint()));

        sending(() -> click(R.id.scfZeroHectaresBtn));
        assertEquals(0.0, (double) ecu.get("hectareCounterFlt"), 0);
    }

    @Test
    public void adjustSlidersInTheEcuUnitsAndPulsesPerLitre() throws Exception {
        openPanel(R.id.buttonMachineSetupAdjust);
        // From the readings: overlap 17 for gpsDistanceMm 3000, regulator speed 40 as it is, ramp
        // 20 for 800, and deadband 10 for 50.
        shows(Arrays.asList(17, 40, 20, 10), this::sliders);

        release(R.id.safOverlapSeekbar, 15);
        release(R.id.safRegSpeedSeekbar, 55);
        release(R.id.safFlowRampZoneSeekbar, 7);
        release(R.id.safFlowDeadbandSeekbar, 7);
        // The pairs fit gpsDistanceMm = (20 − progress) × 1000, ramp = 2 × progress² and deadband
        // = progress² / 2 rounded down: progress 15 gives 5000, and progress 7 gives 98 and 24.
        assertEquals(Arrays.asList(5000, 55, 98, 24), Arrays.asList(ecu.get("gpsDistanceMm"), ecu.get("regValveSpeed"),
                ecu.get("flowRampZoneSize"), ecu.get("flowDeadbandSize")));
        ecu.set("gpsDistanceMm", 8000);
        refresh();
        // 8000 mm reads back as progress 12 by the same rule.
        shows(Arrays.asList(12, 55, 7, 7), this::sliders);

        // 9 and 10001 fall outside the accepted pulses per litre and 12.5 is not whole, so 650 is
        // the only value sent.
        for (String pulses : new String[] {"9", "10001", "12.5", "650"}) {
            click(R.id.safCalibrateFlowBtn);
            press(AlertDialog.BUTTON_NEUTRAL, pulses);
        }
        refresh();
        assertEquals(Arrays.asList((Object) 650), sent("cmdCalFlowMeterPulses"));
        assertEquals(650, ecu.get("flowMeterCalPpl"));

        click(R.id.safCalibrateFlowBtn);
        // Confirming the first dialog loads the jug calibration panel with its nozzles dialog
        // already open; cancelling that dialog returns to Adjust.
        confirm(null);
        assertTrue("Spray into a jug", shown() instanceof SettingsCalFlowFragment);
        press(AlertDialog.BUTTON_NEUTRAL, null);
        assertTrue("the nozzles dialog's Cancel goes back", shown() instanceof SettingsAdjustFragment);
        click(R.id.safCalibratePressureBtn);
        confirm(null);
        // The pressure calibration takes two confirmations before its panel loads.
        confirm(null);
        assertTrue(shown() instanceof SettingsCalPressureFragment);
    }

    @Test
    public void flowCalibrationWithAJug() throws Exception {
        openPanel(R.id.buttonMachineSetupAdjust);
        click(R.id.safCalibrateFlowBtn);
        confirm(null);
        // 10 nozzles, which the panel then echoes.
        confirm("10");
        assertEquals("10", text(R.id.sflowNozzlesReading));
        confirm(null);
        refresh();
        // The old calibration is the ECU's flowMeterCalPpl of 400.
        shows("400", R.id.sflowOldCalVal);
        shows("4.0", R.id.sflowPressureReading);

        sending(() -> click(R.id.sflowStartStopBtn));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sflowCalOnTextview).getVisibility());
        refresh();
        // Two refreshes pass while the calibration runs; after the stop the counter reads 600.
        refresh();
        sending(() -> click(R.id.sflowStartStopBtn));
        shows("600", R.id.sflowCounterReading);
        saveAndAwait("500", "cmdCalFlowMeterVolume");
        refresh();
        // 600 pulses × 1000 / (500 × 10 nozzles) gives a new calibration of 120.
        shows(String.valueOf(600 * 1000 / (500 * 10)), R.id.sflowNewCalVal);
        sending(() -> click(R.id.buttonMachineSetupCounters));
        assertEquals("leaving cancels the calibration", 1, sent("cmdCalFlowMeterCancel").size());
    }

    @Test
    public void flowCalibrationSavedWithNoVolumeIsNotFinished() throws Exception {
        openPanel(R.id.buttonMachineSetupAdjust);
        click(R.id.safCalibrateFlowBtn);
        confirm(null);
        confirm("10");
        confirm(null);
        sending(() -> click(R.id.sflowStartStopBtn));
        sending(() -> click(R.id.sflowStartStopBtn));
        // The volume dialog is confirmed empty, so the panel keeps its placeholder.
        confirm("");
        refresh();
        assertEquals("no new calibration without a volume", "...", text(R.id.sflowNewCalVal));
        // Pressing start/stop again reopens the volume dialog; with 500 the calibration finishes,
        // and the new value matches what the ECU now holds.
        sending(() -> click(R.id.sflowStartStopBtn));
        saveAndAwait("500", "cmdCalFlowMeterVolume");
        refresh();
        shows(String.valueOf(ecu.get("flowMeterCalPpl")), R.id.sflowNewCalVal);
    }

    @Test
    public void dialogsRefuseALoneSignOrPoint() throws Exception {
        // Each dialog below gets a lone minus or point: the hectare factor, the section 1 width
        // and the pressure calibration's bar value.
        openMachine();
        click(R.id.scfAdjustHectaresBtn);
        confirm("-");
        click(R.id.buttonMachineSetupConfig);
        click(R.id.scfSec1WidthTextView);
        confirm(".");
        click(R.id.buttonMachineSetupAdjust);
        click(R.id.safCalibratePressureBtn);
        confirm(null);
        confirm(null);
        // Start opens the bar step so that its Set bar dialog can be reached.
        click(R.id.sbarStartStopBtn);
        click(R.id.sbarSetBarBtn);
        confirm(".");
        refresh();
        assertEquals(0, sent("cmdCalHectares").size() + sent("cmdSetSection1Width").size() + sent("cmdCalPressureBar").size());
    }

    @Test
    public void pressureCalibrationZeroStartValveAndBar() throws Exception {
        openPanel(R.id.buttonMachineSetupAdjust);
        ecu.set("pressureSensorAdcX200", 820);
        click(R.id.safCalibratePressureBtn);
        saveAndAwait(null, "cmdCalPressureZero");
        confirm(null);
        refresh();
        assertEquals(820, ecu.get("pressureZeroAdcX200"));
        // 30.0 L/min comes from the readings' pulse rate and flowMeterCalPpl 400.
        shows("30.0", R.id.sbarLpm);

        sending(() -> click(R.id.sbarStartStopBtn));
        assertEquals(1, sent("cmdCalPressureStart").size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sbarSetBarContainer).getVisibility());
        touch(R.id.sbarIncreaseBtn, MotionEvent.ACTION_DOWN);
        assertEquals("held", 0x40, ecu.get("tabletCmdFlags"));
        touch(R.id.sbarIncreaseBtn, MotionEvent.ACTION_UP);
        touch(R.id.sbarDecreaseBtn, MotionEvent.ACTION_DOWN);
        touch(R.id.sbarDecreaseBtn, MotionEvent.ACTION_UP);
        // Increase sends 0x40 when pressed and 0 when let go; Decrease sends 0x80 and then 0.
        assertEquals(Arrays.asList((Object) 0x40, 0, 0x80, 0), sent("cmdSetTabletCmdFlags"));

        ecu.set("pressureSensorAdcX200", 1840);
        click(R.id.sbarSetBarBtn);
        saveAndAwait("5.2", "cmdCalPressureBar");
        refresh();
        shows("5.2", R.id.sbarSensorBar);
        // (1840 − 820) / 5.2 = 196.15, held as 196.
        assertEquals(196, ecu.get("pressureCalDivisor"));
        sending(() -> click(R.id.buttonMachineSetupCounters));
        assertEquals("leaving stops the calibration", 1, sent("cmdCalPressureStop").size());
    }

    @Test
    public void configurationSectionsFenceJetsWidthsAndToggles() throws Exception {
        openPanel(R.id.buttonMachineSetupConfig);
        shows("6.00", R.id.scfSec1WidthTextView);
        // Three clicks cycle the two section bits 0xC through 0x4, 0xC and 0x0, which show the
        // second, third and first boom drawings.
        int[] flags = {0x4, 0xC, 0x0};
        int[] images = {R.drawable.boom_setup2, R.drawable.boom_setup3, R.drawable.boom_setup1};
        for (int i = 0; i < 3; i++) {
            sending(() -> click(R.id.scfImageBoomSections));
            refresh();
            assertEquals(flags[i], (int) ecu.get("setupFlags") & 0xC);
            // Copied into a local so the lambda gets an effectively final value.
            int boom = images[i];
            shows(boom, () -> image(R.id.scfImageBoomSections));
        }

        sending(() -> click(R.id.scfImageFenceLeft));
        refresh();
        shows(R.drawable.fence_setup2, () -> image(R.id.scfImageFenceLeft));
        // A right fence on top of the left one is refused for lack of outputs.
        click(R.id.scfImageFenceRight);
        assertTrue("output limit", message().startsWith("Not enough outputs"));
        // Two more clicks bring three sections back, and the left fence is cleared along with
        // them, since 0xC alone is asserted.
        sending(() -> click(R.id.scfImageBoomSections));
        sending(() -> click(R.id.scfImageBoomSections));
        refresh();
        assertEquals("3 sections, no fence jets", 0xC, ecu.get("setupFlags"));
        shows(R.drawable.fence_setup1, () -> image(R.id.scfImageFenceLeft));

        // 0.05 and 100.5 are refused; 12.5 m goes out as 12500 mm and shows with two decimals.
        for (String width : new String[] {"0.05", "100.5", "12.5"}) {
            click(R.id.scfSec2WidthTextView);
            confirm(width);
        }
        refresh();
        assertEquals(Arrays.asList((Object) 12500), sent("cmdSetSection2Width"));
        shows("12.50", R.id.scfSec2WidthTextView);

        sending(() -> click(R.id.scfNoFlowRegBtn));
        sending(() -> click(R.id.scfRegValveReversedBtn));
        sending(() -> click(R.id.scfDumpValveReversedBtn));
        refresh();
        // 0x7C is the 0xC of three sections plus 0x70 from the three toggles.
        assertEquals(0x7C, ecu.get("setupFlags"));
        for (int toggle : new int[] {R.id.scfNoFlowRegBtn, R.id.scfRegValveReversedBtn, R.id.scfDumpValveReversedBtn}) {
            shows(R.drawable.resized_tick, () -> image(toggle));
        }
    }

    @Test
    public void deviceNetworkNameFactorySetupResetAndHiddenOptions() throws Exception {
        openPanel(R.id.buttonMachineSetupDevice);
        shows("MACHINE WIFI 1", R.id.sdfNetworkNameReadoutTextView);
        click(R.id.sdfNetworkNameContainer);
        // The first confirmation opens the list of names. Row 2 is the third one, MACHINE WIFI 3,
        // which the next message repeats before it is saved.
        confirm(null);
        tapRow(dialog().getListView(), 2);
        assertTrue(message().endsWith("MACHINE WIFI 3\n"));
        saveAndAwait(null, "cmdSetNetworkName");
        assertEquals("MACHINE WIFI 3", ecu.get("networkName"));
        shows("MACHINE WIFI 3", R.id.sdfNetworkNameReadoutTextView);
        ecu.set("section1WidthMm", 7000);

        // The factory save row stays hidden before each of the five taps; after the fifth tap the
        // hidden options appear.
        for (int tap = 1; tap <= 5; tap++) {
            assertEquals(View.GONE, screen.findViewById(R.id.layoutSetupDeviceFactorySave).getVisibility());
            click(R.id.buttonSetupDeviceSecret);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutSetupDeviceInitEeprom).getVisibility());
        // Width 7000 is saved as the factory setup, then changed to 9000 so that the reset's
        // effect can be seen.
        sending(() -> click(R.id.buttonSetupDeviceFactorySave));
        ecu.set("section1WidthMm", 9000);
        click(R.id.sdfFactorySetupBtn);
        saveAndAwait(null, "cmdResetFactory");
        assertEquals("the factory setup loaded", 7000, ecu.get("section1WidthMm"));
        click(R.id.sdfResetAllBtn);
        saveAndAwait(null, "cmdResetController");
        sending(() -> click(R.id.buttonSetupDeviceInitEeprom));
        assertEquals(1, sent("cmdInitNewEeprom").size());
    }
}
