/*
 * Checks the rates menu: its help dialog, and that each button starts its screen. The preset and
 * map buttons also record a work mode, which the main menu's work screen button follows. Its
 * static helpers mainMenu and enter are shared by the other screen tests.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.i4m.project.Screens.click;
import static tech.i4m.project.Screens.message;
import static tech.i4m.project.Screens.open;
import static tech.i4m.project.Screens.press;
import static tech.i4m.project.Screens.started;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatesMenuScreenTest {

    /** The main menu, its permissions already allowed. */
    static MainActivity mainMenu() {
        // Grants location and storage permissions before the main menu is built, so it starts with
        // them already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a field that opens an input dialog, types text and presses the dialog's button. */
    static void enter(Activity screen, int fieldId, String text, int button) {
        // Opens the field's dialog, then types the text (when not null) and presses the given
        // button.
        click(screen, fieldId);
        press(button, text);
    }

    @Test
    public void ratesMenuSetsTheWorkModeTheWorkScreenFollows() {
        MainActivity main = mainMenu();
        RatesMenuScreen rates = open(main, R.id.maRatesBtn, RatesMenuScreen.class);

        // The help button shows a dialog whose message begins with the maps option.
        click(rates, R.id.rmsHelpBtn);
        assertTrue(message().startsWith("Use a Map"));

        // started only checks the launched class without building it, so the same rates menu takes
        // the next clicks.
        assertEquals(PresetRatesScreen.class.getName(), started(rates, R.id.rmsPresetRatesBtn));
        // Choosing preset rates stores workMode, and the main menu's work screen button then
        // starts the preset work screen.
        assertEquals("presetRates", main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("workMode", null));
        assertEquals(WorkScreenPreset.class.getName(), started(main, R.id.maWorkScreenBtn));

        assertEquals(MinFlowScreen.class.getName(), started(rates, R.id.rmsMinFlowBtn));

        // The maps button finishes the rates menu and switches the work screen to the map one.
        assertEquals(MapsScreen.class.getName(), started(rates, R.id.rmsMapsBtn));
        assertTrue(rates.isFinishing());
        assertEquals(WorkScreenMap.class.getName(), started(main, R.id.maWorkScreenBtn));

        RatesMenuScreen again = open(main, R.id.maRatesBtn, RatesMenuScreen.class);
        // Home closes a newly opened rates menu.
        again.findViewById(R.id.rmsHomeBtn).performClick();
        assertTrue(again.isFinishing());
    }
}
