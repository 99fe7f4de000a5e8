/*
 * Drives the sample map work screen, opened from the main menu, against the ecu HTTP server that
 * WorkScreenBase starts. It checks what the screen sends in its refresh commands (targetFlow,
 * minFlow, cmdFlags) and what it shows from the readings the ecu returns. The ecu folds each
 * refresh into its readings: the master bit 0x1 of cpuToWifiFlags flips when cmdFlags has bit 0x1,
 * the bits 0x3E are copied, and actualFlowLHaX100 equals targetFlow only while the master and at
 * least one section are on. The screen refreshes on its own, so each step waits with until instead
 * of asserting at once.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static tech.i4m.project.Screens.appFile;
import static tech.i4m.project.Screens.image;
import static tech.i4m.project.Screens.read;
import static tech.i4m.project.Screens.text;
import static tech.i4m.project.Screens.until;
import static tech.i4m.project.Screens.writeFile;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test gets a fresh ecu at -34.002, 150.006 with three sections (setupFlags 12), 2500 mm/s
 * and 1200 litres in the tank.
 */
public class WorkScreenMapTest extends WorkScreenBase {

    /** Job 10: the World Sample Map from the main menu; the zone under the ECU's position sets the target, the master
     *  goes on at the ECU and its readings come back. */
    @Test
    public void zoneRateIsSentAndMasterBringsBackTheReadings() throws Exception {
        // The start position lies in the sample map's RATE 120 zone, so before the master is on
        // the screen already sends targetFlow 12000 (the rate times 100) and shows 120.
        WorkScreenMap screen = openWorkScreen(WorkScreenMap.class).get();
        until(() -> sent().optInt("targetFlow") == 12000 && text(screen, R.id.wsmCtrlValText).equals("120"));
        assertEquals(R.drawable.resized_tick, image(screen, R.id.wsmComsImage));
        // The click sets bit 0x1 in cmdFlags, which the ecu turns into a flipped master bit; with
        // the master and the sections on, it answers the 12000 target as the actual flow, shown as
        // 120.
        screen.findViewById(R.id.wsmMasterBtn).performClick();
        until(() -> text(screen, R.id.wsmActualValText).equals("120"));
        assertEquals(1, master());
        assertEquals(R.drawable.resized_tick, image(screen, R.id.wsmMasterIcon));
        // 2500 mm/s is 2.5 m/s, which is 9.0 km/h; a pressureBarX100 of 250 shows as 2.5; the 3.44
        // hectare counter shows as 3.4.
        assertEquals("9.0", text(screen, R.id.wsmKphText));
        assertEquals("1200", text(screen, R.id.wsmTankLevelText));
        assertEquals("2.5", text(screen, R.id.wsmSprayPressureText));
        assertEquals("3.4", text(screen, R.id.wsmHectaresText));
        // This moves into the RATE 160 zone; the actual reading follows because the master stays
        // on.
        gps(-34.006, 150.002);
        until(() -> sent().optInt("targetFlow") == 16000 && text(screen, R.id.wsmActualValText).equals("160"));
        // A second click sends bit 0x1 again, and the ecu flips the master bit back to 0.
        screen.findViewById(R.id.wsmMasterBtn).performClick();
        until(() -> master() == 0 && image(screen, R.id.wsmMasterIcon) == R.drawable.resized_cross);
    }

    /** A downloaded map (rxActiveMap, activeRxMapId 1): a zone with a hole; its rate inside, 0 in the hole and outside. */
    @Test
    public void downloadedMapZoneHoleAndOutside() throws Exception {
        // GeoJSON rings are [lon, lat] pairs. The outer ring spans lon 151.000 to 151.010 and lat
        // -30.000 to -30.010. The second ring of the Polygon is a hole: lon 151.004 to 151.006 by
        // lat -30.004 to -30.006.
        String zone = "[[151.000,-30.000],[151.010,-30.000],[151.010,-30.010],[151.000,-30.010],[151.000,-30.000]]";
        String hole = "[[151.004,-30.004],[151.006,-30.004],[151.006,-30.006],[151.004,-30.006],[151.004,-30.004]]";
        writeFile("rxActiveMap", "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"RATE\":\"55.5\"},"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[" + zone + "," + hole + "]}}]}");
        // With id 1 the screen takes its zones from rxActiveMap rather than the sample map, and
        // the recording checked at the end is rxRecordingFile1.
        prefs.edit().putInt("activeRxMapId", 1).commit();
        // The position is set before the screen opens, so its first refresh is already inside the
        // zone: RATE 55.5 becomes targetFlow 5550.
        gps(-30.002, 151.002);
        ActivityController<WorkScreenMap> controller = openWorkScreen(WorkScreenMap.class);
        WorkScreenMap screen = controller.get();
        until(() -> sent().optInt("targetFlow") == 5550 && text(screen, R.id.wsmCtrlValText).equals("55.5"));
        // The point -30.005, 151.005 lies inside the outer ring but also inside the hole, so the
        // rate is 0.
        gps(-30.005, 151.005);
        until(() -> sent().optInt("targetFlow") == 0 && text(screen, R.id.wsmCtrlValText).equals("0"));
        // Back in the zone, the rate returns to 5550, so the hole did not hold the rate at 0.
        gps(-30.002, 151.002);
        until(() -> sent().optInt("targetFlow") == 5550);
        // Lon 151.012 is east of 151.010, outside the zone altogether, which also gives 0.
        gps(-30.005, 151.012);
        until(() -> sent().optInt("targetFlow") == 0 && text(screen, R.id.wsmCtrlValText).equals("0"));
        // Pausing writes the recording; with the master never on, it holds exactly one segment.
        controller.pause();
        assertEquals(1, new JSONObject(read(appFile("rxRecordingFile1"))).getJSONArray("segmentData").length());
    }

    /** Sections, fence jets, min flow, manual Inc/Dec, alerts, the zoom limits and the link lost, as sent to and read from the ECU. */
    @Test
    public void sectionsFenceJetsMinFlowManualModeAlertZoomAndLink() throws Exception {
        // This is saved before the screen opens and reaches the ecu unchanged as minFlow 1600.
        prefs.edit().putInt("minFlowLminX100", 1600).commit();
        WorkScreenMap screen = openWorkScreen(WorkScreenMap.class).get();
        screen.findViewById(R.id.wsmMasterBtn).performClick();
        // 0xE in the 0x3E bits means all three sections are on and no fence jet is on.
        until(() -> (sent().optInt("cmdFlags") & 0x3E) == 0xE && text(screen, R.id.wsmActualValText).equals("120"));
        assertEquals(1600, sent().optInt("minFlow"));

        // Section 2 is bit 0x4, so turning it off takes cmdFlags from 0xE to 0xA.
        screen.findViewById(R.id.wsmSection2Image).performClick();
        screen.findViewById(R.id.wsmFenceLeftImage).performClick();   // the machine has no fence jets: nothing
        until(() -> (sent().optInt("cmdFlags") & 0x3E) == 0xA && image(screen, R.id.wsmSection2Image) == R.drawable.resized_jets2_cross);
        assertEquals(R.drawable.resized_jet_fence_nil, image(screen, R.id.wsmFenceLeftImage));
        // setupFlags 13 adds bit 0x1, the left fence jet, to the sections' 0xC; the screen then
        // shows the jet as off rather than absent.
        ecu.set("setupFlags", 13);
        until(() -> image(screen, R.id.wsmFenceLeftImage) == R.drawable.resized_jet_left_off);
        screen.findViewById(R.id.wsmFenceLeftImage).performClick();
        // The left fence jet adds 0x10: 0xA becomes 0x1A.
        until(() -> (sent().optInt("cmdFlags") & 0x3E) == 0x1A && image(screen, R.id.wsmFenceLeftImage) == R.drawable.resized_jet_left_on);
        // The ecu copies the 0x3E bits of the last refresh into cpuToWifiFlags, with the master
        // bit on: 0x1A | 0x1 gives 0x1B.
        assertEquals(0x1B, (int) ecu.get("cpuToWifiFlags") & 0x3F);

        // Bit 0x400 set by the ecu makes the actual field read Min Flow instead of a number.
        ecu.set("cpuToWifiFlags", (int) ecu.get("cpuToWifiFlags") | 0x400);
        until(() -> text(screen, R.id.wsmActualValText).equals("Min Flow"));
        assertEquals(R.drawable.resized_gauge_min, image(screen, R.id.wsmActualValIcon));

        // In manual mode the two value fields become Inc and Dec. While Inc is held, cmdFlags
        // carries 0x40 besides 0x200, and while Dec is held it carries 0x80; after release only
        // 0x200 remains.
        screen.findViewById(R.id.wsmSprayModeBtn).performClick();
        assertEquals("Inc", text(screen, R.id.wsmCtrlValText));
        touch(screen.findViewById(R.id.wsmCtrlValBtn), MotionEvent.ACTION_DOWN);
        until(() -> (sent().optInt("cmdFlags") & 0x2C0) == 0x240);
        touch(screen.findViewById(R.id.wsmCtrlValBtn), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.wsmActualValBtn), MotionEvent.ACTION_DOWN);
        until(() -> (sent().optInt("cmdFlags") & 0x2C0) == 0x280);
        touch(screen.findViewById(R.id.wsmActualValBtn), MotionEvent.ACTION_UP);
        until(() -> (sent().optInt("cmdFlags") & 0x2C0) == 0x200);
        assertEquals("Dec", text(screen, R.id.wsmActualValText));

        // A non-zero alerts reading shows the alert button, and a 0 hides it again.
        ecu.set("alerts", 1);
        until(() -> screen.findViewById(R.id.wsmAlertBtn).getVisibility() == View.VISIBLE);
        ecu.set("alerts", 0);
        until(() -> screen.findViewById(R.id.wsmAlertBtn).getVisibility() == View.INVISIBLE);

        screen.findViewById(R.id.wsmViewControlsBtn).performClick();
        // After ten presses each way, the zoom sits at its ends: 256 going in and 1 going out.
        for (int i = 0; i < 10; i++) screen.findViewById(R.id.wsmZoomIncBtn).performClick();
        assertEquals(256, screen.zoom);
        for (int i = 0; i < 10; i++) screen.findViewById(R.id.wsmZoomDecBtn).performClick();
        assertEquals(1, screen.zoom);

        ecu.stop();   // the link lost
        until(() -> image(screen, R.id.wsmComsImage) == R.drawable.resized_cross);
    }

    /** Coverage: logged while spraying and moving, sections shut off over it, saved on pause, read back on the next
     *  start, and not shut off there once auto shutoff is switched off in the settings. */
    @Test
    public void coverageLoggedSavedReadBackAndAutoShutoff() throws Exception {
        // This starts south of the sample start point; the ten steps north, 0.0002 apart on lon
        // 150.006, end at about -34.0012.
        gps(-34.0032, 150.006);
        ActivityController<WorkScreenMap> controller = openWorkScreen(WorkScreenMap.class);
        WorkScreenMap screen = controller.get();
        screen.findViewById(R.id.wsmMasterBtn).performClick();
        until(() -> text(screen, R.id.wsmActualValText).equals("120"));
        List<Double> track = new ArrayList<>();
        // drive returns the exact latitude it waited for, so track can be compared with the logged
        // latitudes by plain equality.
        for (int i = 1; i <= 10; i++) track.add(drive(screen, -34.0032 + i * 0.0002, 150.006));
        // All three sections, 0xE, are still on after the straight run.
        assertEquals(0xE, sent().optInt("cmdFlags") & 0xE);
        drive(screen, track.get(7), 150.006);   // turned back over the sprayed ground
        // Over its own coverage the screen sends targetFlow 0 and clears every section bit, as
        // auto shutoff is on at the start.
        until(() -> sent().optInt("targetFlow") == 0 && (sent().optInt("cmdFlags") & 0xE) == 0);
        screen.findViewById(R.id.wsmMasterBtn).performClick();
        until(() -> master() == 0 && image(screen, R.id.wsmMasterIcon) == R.drawable.resized_cross);
        controller.pause();
        // The first driven point is not in the file and the turn back adds none, so the file holds
        // track points 2 to 10 in order.
        assertEquals(track.subList(1, 10), loggedLats(new JSONObject(read(appFile("rxRecordingFile0")))));

        // This fresh screen has sprayed nothing itself, so any shutoff here comes from the
        // coverage it reads back.
        ActivityController<WorkScreenMap> again = openWorkScreen(WorkScreenMap.class);
        gps(-34.002, 150.0075);   // zone 120 beside the track
        until(() -> sent().optInt("targetFlow") == 12000);
        // On a saved latitude the rate drops to 0, although this screen never sprayed there.
        gps(track.get(4), 150.006);
        until(() -> sent().optInt("targetFlow") == 0);

        // Robolectric only records the intent the click starts and does not pause the map screen,
        // so again is paused by hand, as Android would do when settings comes to the front.
        WorkScreenMapSettings settings = click(again.get(), R.id.wsmSettingsBtn, WorkScreenMapSettings.class, null).get();
        again.pause();
        // Auto shutoff starts on; one click stores false under autoShutoff.
        settings.findViewById(R.id.wsmsShutoffBtn).performClick();
        assertFalse(prefs.getBoolean("autoShutoff", true));
        assertEquals(R.drawable.resized_cross, image(settings, R.id.wsmsShutoffIcon));
        // The new map screen still sits on the track at track.get(4), yet with shutoff off it
        // sends the full 12000 of the 120 zone.
        WorkScreenMap shutoffOff = click(settings, R.id.wsmsBackBtn, WorkScreenMap.class, null).get();
        until(() -> sent().optInt("targetFlow") == 12000 && text(shutoffOff, R.id.wsmCtrlValText).equals("120"));
    }

    /** The screen paused (screen off, another app in front) and resumed: the ECU refresh runs again; the tablet's GPS
     *  listener is let go while paused and taken again on resume. */
    @Test
    public void pauseAndResumeRestartsTheRefreshAndTheGps() throws Exception {
        // The location permission is granted before the screen opens, so the screen can register
        // its GPS listener at all.
        tabletGpsListeners();
        ActivityController<WorkScreenMap> controller = openWorkScreen(WorkScreenMap.class);
        WorkScreenMap screen = controller.get();
        until(() -> text(screen, R.id.wsmTankLevelText).equals("1200"));
        assertEquals(1, tabletGpsListeners().size());
        controller.pause();
        assertEquals(0, tabletGpsListeners().size());
        // This changes while paused, so the 900 shown after resume can only come from a restarted
        // refresh.
        ecu.set("tankLevelLitresFlt", 900);
        controller.resume();
        until(() -> text(screen, R.id.wsmTankLevelText).equals("900"));
        assertEquals(1, tabletGpsListeners().size());
    }

    /** Job 12: map theme green, grey, red-green (the zones drawn in its colours), Adjust overlap, Recording. */
    @Test
    public void settingsCycleMapThemeAndOpenAdjustAndMaps() throws Exception {
        // themes holds each theme's RGB for the RATE 80, 120 and 160 zones, in the order the theme
        // button cycles: green, grey, red-green.
        WorkScreenMap screen = openWorkScreen(WorkScreenMap.class).get();
        int[][] themes = {{0xDCFFC8, 0x64FF50, 0x64D750}, {0xE6E6E6, 0xC8C8C8, 0xAAAAAA}, {0xFF0000, 0xFFFF00, 0x00FF00}};
        int[] icons = {R.drawable.resized_map_theme_green, R.drawable.resized_map_theme_grey, R.drawable.resized_map_theme_red_green};
        for (int t = 0; t < 3; t++) {
            // zoneColour gives ARGB, so the expected RGB gets a full alpha byte, 0xFF000000.
            assertEquals(0xFF000000 | themes[t][0], zoneColour(screen, -34.002, 150.002));   // RATE 80
            assertEquals(0xFF000000 | themes[t][1], zoneColour(screen, -34.002, 150.006));   // RATE 120
            assertEquals(0xFF000000 | themes[t][2], zoneColour(screen, -34.006, 150.002));   // RATE 160
            WorkScreenMapSettings settings = click(screen, R.id.wsmSettingsBtn, WorkScreenMapSettings.class, null).get();
            assertEquals(icons[t], image(settings, R.id.wsmsMapThemeIcon));
            // One press moves on to the next theme; (t + 1) % 3 wraps red-green back to green.
            settings.findViewById(R.id.wsmsMapThemeBtn).performClick();
            assertEquals(icons[(t + 1) % 3], image(settings, R.id.wsmsMapThemeIcon));
            // The next pass checks a new map screen built from the back intent, drawn in the theme
            // just chosen.
            screen = click(settings, R.id.wsmsBackBtn, WorkScreenMap.class, null).get();
        }
        // Three presses from green come back to green, which is the value stored.
        assertEquals("green", prefs.getString("mapTheme", ""));
        WorkScreenMapSettings settings = click(screen, R.id.wsmSettingsBtn, WorkScreenMapSettings.class, null).get();
        // Adjust overlap starts the Machine menu with fragmentId settingsAdjustFragment, and that
        // puts SettingsAdjustFragment in its frame.
        MachineMenuScreen machine = click(settings, R.id.wsmsAdjustOverlapBtn, MachineMenuScreen.class, "settingsAdjustFragment").get();
        assertEquals(SettingsAdjustFragment.class, machine.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMachine).getClass());
        settings = click(screen, R.id.wsmSettingsBtn, WorkScreenMapSettings.class, null).get();
        // click asserts the started class and that fragmentId is null; the MapsScreen it builds is
        // not inspected.
        click(settings, R.id.wsmsRecordingBtn, MapsScreen.class, null);
    }

    /**
     * Reads the map bitmap's pixel where the screen draws lat, lon: each coordinate goes through
     * the screen's own grid conversion and display shift, then is truncated to a whole pixel.
     */
    static int zoneColour(WorkScreenMap screen, double lat, double lon) {
        BitmapDrawable map = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.wsmMapView)).getDrawable();
        return map.getBitmap().getPixel((int) screen.displayShiftsX(screen.lonToGrid(lon)), (int) screen.displayShiftsY(screen.latToGrid(lat)));
    }
}
