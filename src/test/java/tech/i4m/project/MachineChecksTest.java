package tech.i4m.project;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 21 to 23: Machine > Checks, the stand-in's readings shown and the test outputs reaching the ECU. */
@RunWith(RobolectricTestRunner.class)
public class MachineChecksTest extends MachineTestBase {

    @Test
    public void machineChecksReadingsSectionsFenceJetsAndValve() throws Exception {
        // With setupFlags 0x5 the checks show a second section and a left fence jet, but no third
        // section or right fence, as the four visibility asserts below expect.
        ecu.set("setupFlags", 0x5);
        openMachine();
        click(R.id.buttonMachineChecks);
        refresh();
        // 30.0 L/min comes from flowMeterPpsX100 20000, which is 200 pulses a second, over
        // flowMeterCalPpl 400: that gives 0.5 L/s, and 0.5 times 60 is 30.
        shows("30.0", R.id.cmfFlowLitresPerMin);
        shows("4.0", R.id.cmfPressureReading);
        assertEquals("Dump valve is OFF (flow is going to the nozzles)", text(R.id.cmfDumpStatusInfo));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cmfSection2Container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cmfSection3Container).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cmfLeftFenceContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cmfRightFenceContainer).getVisibility());

        sending(() -> click(R.id.cmfSection1Btn));
        sending(() -> click(R.id.cmfLeftFenceBtn));
        sending(() -> click(R.id.cmfSection2Btn));
        // Section 2 is clicked twice, so it ends off (a cross) while section 1 and the left fence
        // stay on, giving 0x112.
        sending(() -> click(R.id.cmfSection2Btn));
        assertEquals(0x112, ecu.get("cpuToWifiFlags"));
        refresh();
        shows(R.drawable.resized_tick, () -> image(R.id.cmfSection1Btn));
        assertEquals(R.drawable.resized_cross, image(R.id.cmfSection2Btn));
        assertEquals(R.drawable.resized_tick, image(R.id.cmfLeftFenceBtn));
        assertEquals("Dump valve is ON (dumping flow back to tank)", text(R.id.cmfDumpStatusInfo));

        sending(() -> screen.findViewById(R.id.cmfRegIncBtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // 0x152 is 0x112 with 0x40 added, the same bit the pressure calibration's held Increase
        // button sends, so the section bits stay set while the valve is driven.
        assertEquals("reg valve Inc held, sections kept", 0x152, ecu.get("tabletCmdFlags"));
        sending(() -> click(R.id.buttonMachineDiagGps));
        assertEquals("leaving the checks turns the outputs off", 0, ecu.get("cpuToWifiFlags"));
    }

    @Test
    public void gpsAndSystemChecksShowLiveReadings() throws Exception {
        openMachine();
        click(R.id.buttonMachineChecks);
        click(R.id.buttonMachineDiagGps);
        refresh();
        shows("-34.002", R.id.textViewDiagGpsLat);
        assertEquals("150.002", text(R.id.textViewDiagGpsLon));
        // 2500 mm/s times 3.6 is 9.0 km/h; the 5000 mm/s set below gives 18.0.
        assertEquals("9.0", text(R.id.textViewDiagGpsSpeed));
        assertEquals("GPS-HW-2", text(R.id.textViewDiagGpsHardware));
        assertEquals("GPS-SW-7", text(R.id.textViewDiagGpsSoftware));
        ecu.set("gpsSpeedMmPerSec", 5000);
        refresh();
        shows("18.0", R.id.textViewDiagGpsSpeed);

        click(R.id.buttonMachineDiagSystem);
        refresh();
        // batteryVoltageX10 128 shows as 12.8.
        shows("12.8", R.id.textViewDiagSystemPower);
        assertEquals("HW-1.4", text(R.id.textViewDiagSystemHardware));
        assertEquals("SW-2.9", text(R.id.textViewDiagSystemSoftware));
        assertEquals("EFG", text(R.id.textViewDiagSystemCpuType));
    }
}
