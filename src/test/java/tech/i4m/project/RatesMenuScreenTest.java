package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatesMenuScreenTest {

    /** Clicks a button that starts cls and builds that next screen from the started Intent. */
    static <T extends Activity> T open(Activity from, int buttonId, Class<T> cls) {
        from.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The main menu, its permissions already allowed. */
    static MainActivity mainMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Taps a field that opens an input dialog, types text and presses the dialog's button. */
    static void enter(Activity screen, int fieldId, String text, int button) {
        screen.findViewById(fieldId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = dialog();
        editText(d.getWindow().getDecorView()).setText(text);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ratesMenuSetsTheWorkModeTheWorkScreenFollows() {
        MainActivity main = mainMenu();
        RatesMenuScreen rates = open(main, R.id.maRatesBtn, RatesMenuScreen.class);

        rates.findViewById(R.id.rmsHelpBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogMessage().startsWith("Use a Map"));

        assertEquals(PresetRatesScreen.class.getName(), MainActivityTest.started(rates, R.id.rmsPresetRatesBtn));
        assertEquals("presetRates", main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("workMode", null));
        assertEquals(WorkScreenPreset.class.getName(), MainActivityTest.started(main, R.id.maWorkScreenBtn));

        assertEquals(MinFlowScreen.class.getName(), MainActivityTest.started(rates, R.id.rmsMinFlowBtn));

        assertEquals(MapsScreen.class.getName(), MainActivityTest.started(rates, R.id.rmsMapsBtn));
        assertTrue(rates.isFinishing());
        assertEquals(WorkScreenMap.class.getName(), MainActivityTest.started(main, R.id.maWorkScreenBtn));

        RatesMenuScreen again = open(main, R.id.maRatesBtn, RatesMenuScreen.class);
        again.findViewById(R.id.rmsHomeBtn).performClick();
        assertTrue(again.isFinishing());
    }
}
