/*
 * Checks the Machine menu in several ways: its comms image follows whether the ECU answers, each
 * button loads its panel into the frame and the next refresh fills it, and the Settings and Checks
 * button rows swap visibility. The menu opens on the Counters panel and keeps refreshing after a
 * pause and resume. When a work screen's Intent starts it, it opens on the panel that screen asks
 * for.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tech.i4m.project.Screens.advance;
import static tech.i4m.project.Screens.next;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the Machine menu, its comms image, its two panels and their buttons; opened from a work screen on a panel. */
@RunWith(RobolectricTestRunner.class)
public class MachineMenuTest extends MachineTestBase {

    /**
     * Used for the two button rows, which show one at a time.
     */
    int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Clicks a panel button: that panel is loaded and the next refresh's readings reach it. */
    void panel(int button, Class<?> fragment, String reading, int readout) throws Exception {
        click(button);
        assertEquals(fragment, shown().getClass());
        refresh();
        shows(reading, readout);
    }

    @Test
    public void commsImagePanelsAndTheirButtons() throws Exception {
        openMachine();
        // The tick appears once the ECU's first answer has been taken.
        shows(R.drawable.resized_tick, () -> image(R.id.imageViewMachineComsImage));
        assertEquals(SettingsCountersFragment.class, shown().getClass());

        panel(R.id.buttonMachineSettings, SettingsCountersFragment.class, "1200", R.id.scfTankLevelTextView);
        assertEquals(View.VISIBLE, visibility(R.id.linearLayoutMachineSettings));
        click(R.id.buttonMachineSetupAdjust);
        assertEquals(SettingsAdjustFragment.class, shown().getClass());
        refresh();
        // Overlap progress 17 is the seekbar form of gpsDistanceMm 3000 in the readings.
        shows(17, () -> ((SeekBar) screen.findViewById(R.id.safOverlapSeekbar)).getProgress());
        panel(R.id.buttonMachineSetupConfig, SettingsConfigFragment.class, "6.00", R.id.scfSec1WidthTextView);
        panel(R.id.buttonMachineSetupDevice, SettingsDeviceFragment.class, "MACHINE WIFI 1", R.id.sdfNetworkNameReadoutTextView);
        ecu.set("tankLevelLitresFlt", 900);
        panel(R.id.buttonMachineSetupCounters, SettingsCountersFragment.class, "900", R.id.scfTankLevelTextView);

        panel(R.id.buttonMachineChecks, ChecksMachineFragment.class, "4.0", R.id.cmfPressureReading);
        // Choosing Checks hides the Settings buttons and shows the Checks ones.
        assertEquals(View.GONE, visibility(R.id.linearLayoutMachineSettings));
        assertEquals(View.VISIBLE, visibility(R.id.linearLayoutMachineChecks));
        panel(R.id.buttonMachineDiagGps, ChecksGpsFragment.class, "-34.002", R.id.textViewDiagGpsLat);
        panel(R.id.buttonMachineDiagSystem, ChecksSystemFragment.class, "12.8", R.id.textViewDiagSystemPower);
        panel(R.id.buttonMachineDiagMachine, ChecksMachineFragment.class, "30.0", R.id.cmfFlowLitresPerMin);

        ecu.stop();
        advance(1000);
        shows(R.drawable.resized_cross, () -> image(R.id.imageViewMachineComsImage));
        click(R.id.buttonMachineHome);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshesAgainAfterAPauseAndResume() throws Exception {
        openMachine();
        // The pause and resume must not stop the one-second refresh, so the new tank level still
        // arrives.
        controller.pause().resume();
        ecu.set("tankLevelLitresFlt", 900);
        refresh();
        shows("900", R.id.scfTankLevelTextView);
    }

    @Test
    public void openedFromAWorkScreenOnThePanelItNames() throws Exception {
        WorkScreenMapSettings settings = Robolectric.buildActivity(WorkScreenMapSettings.class).setup().get();
        openMachine(next(settings, R.id.wsmsAdjustOverlapBtn));
        assertEquals(SettingsAdjustFragment.class, shown().getClass());
        assertEquals(View.VISIBLE, visibility(R.id.linearLayoutMachineSettings));
        refresh();
        shows(17, () -> ((SeekBar) screen.findViewById(R.id.safOverlapSeekbar)).getProgress());
    }
}
