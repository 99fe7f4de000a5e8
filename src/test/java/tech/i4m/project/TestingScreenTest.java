/*
 * Opens the Testing screen the way the main menu does once MainActivity's static testing flag is
 * on, and checks what it shows from the ECU: the link state, the entry and exit times and the
 * min-pressure mode. The mode keeps following the ECU after a pause and resume, and the link turns
 * to FAIL once the ECU stops.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static tech.i4m.project.Screens.advance;
import static tech.i4m.project.Screens.next;

import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 25: the Testing screen, as the main menu opens it when its testing flag is on. */
@RunWith(RobolectricTestRunner.class)
public class TestingScreenTest extends MachineTestBase {

    @Test
    public void showsTheEcuLinkAndMinPressureReadings() throws Exception {
        // testing is static, hence the null receiver; it has to be true before the main menu is
        // built, or the testing button is not visible.
        Field testing = MainActivity.class.getDeclaredField("testing");
        testing.setAccessible(true);
        testing.setBoolean(null, true);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(View.VISIBLE, main.findViewById(R.id.maTestingBtn).getVisibility());
            ActivityController<TestingScreen> controller = Robolectric.buildActivity(TestingScreen.class, next(main, R.id.maTestingBtn)).setup();
            screen = controller.get();
            shows("OK", R.id.tsWifiText);
            shows("350", R.id.tsEntryTimeTextView);
            assertEquals("1", text(R.id.tsMinPressModeText));
            assertEquals("900", text(R.id.tsExitTimeTextView));

            ecu.set("minPressMode", 0);
            advance(1000);
            shows("0", R.id.tsMinPressModeText);
            // The 0 to 1 change that follows the pause and resume shows that the screen's refresh
            // runs again.
            controller.pause().resume();
            ecu.set("minPressMode", 1);
            advance(1000);
            shows("1", R.id.tsMinPressModeText);
            ecu.stop();
            advance(1000);
            shows("FAIL", R.id.tsWifiText);
        } finally {
            // The flag is static, so it is put back even on failure; otherwise later tests would
            // see the testing button.
            testing.setBoolean(null, false);
        }
    }
}
