/*
 * Checks the preset-rates screen: the stored rate strings such as presetRate0 behind its text
 * views, entering and clearing a rate, its Recording button, and which inputs are refused. Each
 * preset is set by tapping a container that opens an input dialog, where the positive button saves
 * and the negative one clears. Changing a rate also resets presetPointer to 0.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.i4m.project.RatesMenuScreenTest.enter;
import static tech.i4m.project.Screens.open;
import static tech.i4m.project.Screens.started;
import static tech.i4m.project.Screens.text;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresetRatesScreenTest {

    /**
     * Opens the screen fresh from the main menu through the Rates menu.
     */
    static PresetRatesScreen fromStart() {
        RatesMenuScreen rates = open(RatesMenuScreenTest.mainMenu(), R.id.maRatesBtn, RatesMenuScreen.class);
        return open(rates, R.id.rmsPresetRatesBtn, PresetRatesScreen.class);
    }

    @Test
    public void presetRatesSaveShowAndClear() {
        PresetRatesScreen screen = fromStart();
        SharedPreferences prefs = screen.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Preset 0 starts at 80, and the others show "..." until set.
        assertEquals("80 L/Ha", text(screen, R.id.prsPreset0TextView));
        assertEquals("80", prefs.getString("presetRate0", null));
        assertEquals("...", text(screen, R.id.prsPreset1TextView));

        // Container 2 sets the preset shown by prsPreset1TextView and saved as presetRate1.
        enter(screen, R.id.prsPreset2Container, "120", AlertDialog.BUTTON_POSITIVE);
        assertEquals("120 L/Ha", text(screen, R.id.prsPreset1TextView));
        assertEquals("120", prefs.getString("presetRate1", null));

        // The negative button clears that preset and removes its key.
        enter(screen, R.id.prsPreset2Container, "", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("...", text(screen, R.id.prsPreset1TextView));
        assertFalse(prefs.contains("presetRate1"));

        // Recording starts the recorded maps screen and finishes this one.
        assertEquals(RecordedMapsScreen.class.getName(), started(screen, R.id.prsRecordingBtn));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onlyOneToFourDigitsUpTo3000AreTaken() {
        PresetRatesScreen screen = fromStart();
        SharedPreferences prefs = screen.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        enter(screen, R.id.prsPreset3Container, "150", AlertDialog.BUTTON_POSITIVE);
        // A nonzero pointer shows whether a rejected entry changed anything.
        prefs.edit().putInt("presetPointer", 2).commit();

        // Empty input, five digits and values over 3000 are refused, so both the rate and the
        // pointer stay.
        for (String rejected : new String[] {"", "12345", "3001"}) {
            enter(screen, R.id.prsPreset3Container, rejected, AlertDialog.BUTTON_POSITIVE);
            assertEquals(rejected, "150 L/Ha", text(screen, R.id.prsPreset2TextView));
            assertEquals(2, prefs.getInt("presetPointer", -1));
        }
        // 3000 and 0 are accepted limits.
        enter(screen, R.id.prsPreset3Container, "3000", AlertDialog.BUTTON_POSITIVE);
        assertEquals("3000 L/Ha", text(screen, R.id.prsPreset2TextView));
        enter(screen, R.id.prsPreset3Container, "0", AlertDialog.BUTTON_POSITIVE);
        assertEquals("0 L/Ha", text(screen, R.id.prsPreset2TextView));
        // a change sends the work screen back to the first preset
        assertEquals(0, prefs.getInt("presetPointer", -1));
    }
}
