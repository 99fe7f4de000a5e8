package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tech.i4m.project.Screens.idle;
import static tech.i4m.project.Screens.next;
import static tech.i4m.project.Screens.until;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tech.i4m.project.stubs.EcuStandIn;

/** The work screens' tests: the ECU stand-in with a sprayer at work, the screens reached from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public abstract class WorkScreenBase {
    EcuStandIn ecu;
    SharedPreferences prefs;

    @Before
    public void startEcu() throws Exception {
        // These numbers give the readings the tests assert: 2500 mm/s × 3.6 = 9.0 km/h; pressure
        // 250 / 100 = 2.5 bar; 3.44 ha shows as "3.4". setupFlags 12 (0xC) is three sections with
        // no fence jets, and adding bit 0x1 makes 13, which gives a left fence jet. Strings are
        // used for lat/lon, as gps() writes them.
        ecu = new EcuStandIn(new JSONObject("{gpsLat:'-34.002', gpsLon:'150.006', gpsSpeedMmPerSec:2500, setupFlags:12,"
                + " section1WidthMm:8000, section2WidthMm:8000, section3WidthMm:8000, gpsDistanceMm:3000,"
                + " tankLevelLitresFlt:1200, pressureBarX100:250, hectareCounterFlt:3.44}"));
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the URL is saved before any screen built afterwards
        // reads "ecuUrl".
        prefs.edit().putString("ecuUrl", ecu.start()).commit();
        // a notification sound for the alerts, as a tablet has (the host has none: getRingtone gives null)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopEcu() {
        // Tests that stop the ECU themselves still reach here; stopping twice does nothing more.
        ecu.stop();
    }

    /** Main menu, Work screen: the screen the saved work mode starts. */
    static <T extends Activity> ActivityController<T> openWorkScreen(Class<T> screen) {
        // The class given must be the one the saved workMode starts, or click() fails its
        // assertion.
        return click(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.maWorkScreenBtn, screen, null);
    }

    /** Clicks a button of from; checks and builds the activity it started. */
    static <T extends Activity> ActivityController<T> click(Activity from, int button, Class<T> screen, String fragmentId) {
        Intent intent = next(from, button);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A null fragmentId asserts that the intent carries no such extra.
        assertEquals(fragmentId, intent.getStringExtra("fragmentId"));
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The user allows the tablet's location (as asked at the first start); the listeners the screens register. */
    static List<?> tabletGpsListeners() {
        // Granting before the screen is built lets it register its listener; calls after that only
        // read the current list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .getRequestLocationUpdateListeners();
    }

    void gps(double lat, double lon) throws Exception {
        // Stored as strings, like the starting readings; the screen must parse them back.
        ecu.set("gpsLat", String.valueOf(lat));
        ecu.set("gpsLon", String.valueOf(lon));
    }

    /** Moves the ECU's GPS position and waits until the work screen has placed the machine there. */
    double drive(Activity screen, double lat, double lon) throws Exception {
        gps(lat, lon);
        // The exact == works because String.valueOf gives the shortest string that parses back to
        // the same double. Any screen that is not a WorkScreenMap is cast to WorkScreenPreset.
        until(() -> screen instanceof WorkScreenMap
                ? ((WorkScreenMap) screen).machineLat == lat && ((WorkScreenMap) screen).machineLon == lon
                : ((WorkScreenPreset) screen).machineLat == lat && ((WorkScreenPreset) screen).machineLon == lon);
        // Returns lat so callers can collect the driven track.
        return lat;
    }

    /** The latitudes a recording file holds coverage at (0 marks a swath's start or nothing sprayed). */
    static List<Double> loggedLats(JSONObject recording) throws Exception {
        JSONArray segments = recording.getJSONArray("segmentData");
        List<Double> lats = new ArrayList<>();
        for (int i = 0; i < segments.length(); i++) {
            if (segments.getJSONArray(i).getDouble(4) != 0) lats.add(segments.getJSONArray(i).getDouble(4));
        }
        return lats;
    }

    /** The ECU's master bit. */
    int master() {
        try {
            // cpuToWifiFlags is absent until the first refresh command, and get() throws on a
            // missing key, so this reads as master off.
            return (int) ecu.get("cpuToWifiFlags") & 0x1;
        } catch (Exception e) {
            return 0;
        }
    }

    JSONObject sent() {
        List<JSONObject> got = ecu.received();
        // With nothing received yet, optInt on the empty object gives 0. A wait for a 0 value can
        // therefore pass before the first command arrives.
        return got.isEmpty() ? new JSONObject() : got.get(got.size() - 1);
    }

    static void touch(View view, int action) {
        // The touch is at x 1, y 1 with zero times. idle() runs the posted work so its effects are
        // visible to the next check.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        idle();
    }
}
