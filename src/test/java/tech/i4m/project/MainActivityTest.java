/*
 * Starts the main menu under Robolectric and checks two things: the file catalog it writes at
 * start, and which screen each button starts. The work screen button depends on the workMode
 * preference: it starts the map screen by default and the preset screen once the mode is
 * presetRates.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tech.i4m.project.Screens.appFile;
import static tech.i4m.project.Screens.read;
import static tech.i4m.project.Screens.started;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainMenuWritesCatalogAndOpensEachScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        JSONObject catalog = new JSONObject(read(appFile("filesCatalog")));
        // There are ten recording names, counted from 0, so the last is Recording file 9.
        assertEquals(10, catalog.getJSONArray("recFileNames").length());
        assertEquals("Recording file 9", catalog.getJSONArray("recFileNames").getString(9));
        assertEquals("World Sample Map", catalog.getJSONArray("rxMapNames").getString(0));

        assertEquals(WorkScreenMap.class.getName(), started(activity, R.id.maWorkScreenBtn));
        // commit writes at once, so the next click reads the new mode.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("workMode", "presetRates").commit();
        assertEquals(WorkScreenPreset.class.getName(), started(activity, R.id.maWorkScreenBtn));
        assertEquals(RatesMenuScreen.class.getName(), started(activity, R.id.maRatesBtn));
        assertEquals(MachineMenuScreen.class.getName(), started(activity, R.id.maMachineBtn));
        assertEquals(HelpScreen.class.getName(), started(activity, R.id.maHelpBtn));

        // Exit closes the menu itself.
        activity.findViewById(R.id.maExitBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
