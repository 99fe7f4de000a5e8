/*
 * Drives the help screen from the main menu under Robolectric: the paid-help button's message, the
 * free-help dialog that either opens the browser or is cancelled, and the About screen reached
 * through help. Each route that leaves help is checked by that screen finishing.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.i4m.project.Screens.click;
import static tech.i4m.project.Screens.message;
import static tech.i4m.project.Screens.open;
import static tech.i4m.project.Screens.press;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreenTest {

    @Test
    public void helpOpensTheBrowserShowsTheContactAndAbout() {
        MainActivity main = RatesMenuScreenTest.mainMenu();
        HelpScreen help = open(main, R.id.maHelpBtn, HelpScreen.class);

        click(help, R.id.hsPayHelpBtn);
        assertTrue(message().contains("Email: support@vendor-site.example"));

        click(help, R.id.hsFreeHelpBtn);
        // The positive button starts the browser view Intent asserted below and closes help, so a
        // fresh help screen is opened afterwards.
        press(AlertDialog.BUTTON_POSITIVE, null);
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("googlechrome://navigate?url=https://vendor-site.example/help/index.html", browser.getDataString());
        assertTrue(help.isFinishing());

        HelpScreen again = open(main, R.id.maHelpBtn, HelpScreen.class);
        // Opening About closes the help screen behind it.
        AboutScreen about = open(again, R.id.hsAboutBtn, AboutScreen.class);
        assertTrue(again.isFinishing());
        about.findViewById(R.id.asHomeBtn).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void cancelOpensNoBrowserAndHomeCloses() {
        HelpScreen help = open(RatesMenuScreenTest.mainMenu(), R.id.maHelpBtn, HelpScreen.class);
        click(help, R.id.hsFreeHelpBtn);
        // Neutral is the cancel here: nothing is started, and help stays open until its Home
        // button is pressed.
        press(AlertDialog.BUTTON_NEUTRAL, null);
        assertNull(shadowOf(help).getNextStartedActivity());
        assertFalse(help.isFinishing());
        click(help, R.id.hsHomeBtn);
        assertTrue(help.isFinishing());
    }
}
