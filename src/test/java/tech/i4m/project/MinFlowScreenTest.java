package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tech.i4m.project.RatesMenuScreenTest.enter;
import static tech.i4m.project.Screens.image;
import static tech.i4m.project.Screens.open;
import static tech.i4m.project.Screens.poll;
import static tech.i4m.project.Screens.text;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.i4m.project.stubs.EcuStandIn;

@RunWith(RobolectricTestRunner.class)
public class MinFlowScreenTest {

    EcuStandIn ecu;

    @After
    public void stopEcu() {
        if (ecu != null) ecu.stop();
    }

    static int saved(SharedPreferences prefs) {
        // The saved min flow, or -1 when the key was never written.
        return prefs.getInt("minFlowLminX100", -1);
    }

    @Test
    public void minFlowIsSavedAndSentByTheWorkScreen() throws Exception {
        MainActivity main = RatesMenuScreenTest.mainMenu();
        RatesMenuScreen rates = open(main, R.id.maRatesBtn, RatesMenuScreen.class);
        MinFlowScreen screen = open(rates, R.id.rmsMinFlowBtn, MinFlowScreen.class);
        SharedPreferences prefs = screen.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A fresh start shows min flow disabled.
        assertEquals("Min flow Disabled", text(screen, R.id.mfsEnabledInfo));

        screen.findViewById(R.id.mfsEnabledBtn).performClick();
        assertEquals("Min flow Enabled", text(screen, R.id.mfsEnabledInfo));
        // Enabling swaps the button to the tick drawable.
        assertEquals(R.drawable.resized_tick, image(screen, R.id.mfsEnabledBtn));
        assertEquals(1600, saved(prefs)); // defaults: 20 nozzles * 0.8 L/min

        // The OK button of each dialog takes the typed value, and both fields then show it as
        // typed.
        enter(screen, R.id.mfsNozzleFlowContainer, "0.35", AlertDialog.BUTTON_POSITIVE);
        enter(screen, R.id.mfsNumOfNozzlesContainer, "48", AlertDialog.BUTTON_POSITIVE);
        assertEquals("0.35", text(screen, R.id.mfsNozzleFlowTextView));
        assertEquals("48", text(screen, R.id.mfsNumOfNozzlesTextView));
        assertEquals(1680, saved(prefs)); // 48 * 0.35 * 100 (truncating gave 1679)

        ecu = new EcuStandIn(new JSONObject("{gpsLat:'-34.002', gpsLon:'150.002'}"));
        prefs.edit().putString("ecuUrl", ecu.start()).commit();
        rates.findViewById(R.id.rmsPresetRatesBtn).performClick(); // work mode "presetRates"
        open(main, R.id.maWorkScreenBtn, WorkScreenPreset.class);
        // The poll's result is not asserted; get(0) below fails if nothing arrived within five
        // seconds.
        poll(() -> !ecu.received().isEmpty(), 5000);
        // The first message the work screen sent carries the saved minFlow.
        assertEquals(1680, ecu.received().get(0).getInt("minFlow"));

        // The min flow screen is still alive, so it can be toggled off; disabling saves 0.
        screen.findViewById(R.id.mfsEnabledBtn).performClick();
        assertEquals("Min flow Disabled", text(screen, R.id.mfsEnabledInfo));
        assertEquals(0, saved(prefs));
    }

    @Test
    public void emptyOrTooLongValuesChangeNothing() {
        MinFlowScreen screen = open(open(RatesMenuScreenTest.mainMenu(), R.id.maRatesBtn, RatesMenuScreen.class),
                R.id.rmsMinFlowBtn, MinFlowScreen.class);
        SharedPreferences prefs = screen.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // values set while disabled are kept, but no min flow is sent
        enter(screen, R.id.mfsNozzleFlowContainer, "0.5", AlertDialog.BUTTON_POSITIVE);
        enter(screen, R.id.mfsNumOfNozzlesContainer, "30", AlertDialog.BUTTON_POSITIVE);
        // While disabled, the saved value stays 0, though the nozzle flow string is stored.
        assertEquals(0, saved(prefs));
        assertEquals("0.5", prefs.getString("minNozzleFlowStr", null));

        screen.findViewById(R.id.mfsEnabledBtn).performClick();
        // Enabling computes it from the kept values: 30 * 0.5 * 100 = 1500.
        assertEquals(1500, saved(prefs));
        // Empty input and a 7-character flow are ignored, and the shown text stays 0.5.
        for (String bad : new String[] {"", "0.50000"}) {
            enter(screen, R.id.mfsNozzleFlowContainer, bad, AlertDialog.BUTTON_POSITIVE);
            // The rejected value is the assertion message, naming which input failed.
            assertEquals(bad, "0.5", text(screen, R.id.mfsNozzleFlowTextView));
        }
        // Empty and 5-digit counts are ignored too.
        for (String bad : new String[] {"", "12345"}) {
            enter(screen, R.id.mfsNumOfNozzlesContainer, bad, AlertDialog.BUTTON_POSITIVE);
            assertEquals(bad, "30", text(screen, R.id.mfsNumOfNozzlesTextView));
        }
        assertEquals(1500, saved(prefs));
        enter(screen, R.id.mfsNozzleFlowContainer, "0.5000", AlertDialog.BUTTON_POSITIVE); // 6 characters: taken
        enter(screen, R.id.mfsNumOfNozzlesContainer, "1000", AlertDialog.BUTTON_POSITIVE); // 4 characters: taken
        // 1000 * 0.5 * 100 = 50000.
        assertEquals(50000, saved(prefs));

        // the next visit shows what was saved
        MinFlowScreen again = open(open(RatesMenuScreenTest.mainMenu(), R.id.maRatesBtn, RatesMenuScreen.class),
                R.id.rmsMinFlowBtn, MinFlowScreen.class);
        // A new main menu and min flow screen read the enabled flag and both strings back from
        // prefs.
        assertEquals("Min flow Enabled", text(again, R.id.mfsEnabledInfo));
        assertEquals("0.5000", text(again, R.id.mfsNozzleFlowTextView));
        assertEquals("1000", text(again, R.id.mfsNumOfNozzlesTextView));
        assertTrue(again.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("minFlowEnabled", false));
    }
}
