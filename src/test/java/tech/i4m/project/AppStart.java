package tech.i4m.project;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tech.i4m.project.stubs.EcuStandIn;
import tech.i4m.project.stubs.MapsCloudStandIn;

/** The app's start on this host: the stand-ins of stubs/ on 127.0.0.1, the app's address settings pointed at them,
 *  MainActivity under Robolectric, its screen written to target/screenshots/main-menu.png.
 *  Run it with the README's start command (its name keeps it out of the test suite). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppStart {

    /** The maps cloud's sample account ("sample", password "sample-pass") and its one map: two zones, 80 and 120 L/Ha,
     *  side by side around the ECU's GPS position. */
    static final String SAMPLE_MAP = "{type:'FeatureCollection', features:["
            + "{type:'Feature', properties:{RATE:80}, geometry:{type:'Polygon', coordinates:[[[150.000,-34.004],[150.003,-34.004],[150.003,-34.000],[150.000,-34.000],[150.000,-34.004]]]}},"
            + "{type:'Feature', properties:{RATE:120}, geometry:{type:'Polygon', coordinates:[[[150.003,-34.004],[150.006,-34.004],[150.006,-34.000],[150.003,-34.000],[150.003,-34.004]]]}}]}";
    /**
     * SAMPLE_MAP is joined in unquoted, so mdGeojson is parsed as a nested JSON object, not a
     * string.
     */
    static final String SAMPLE_ACCOUNTS = "{sample:{password:'sample-pass', maps:[{holdingName:'Sample Farm', mdField:'North Paddock',"
            + " mdLayer:'Nitrogen', mdAttributes:'RATE', mdGeojson:" + SAMPLE_MAP + "}]}}";

    /** Points the app's cloud and internet-check settings at the maps cloud stand-in (started here). */
    static MapsCloudStandIn startCloud(JSONObject accounts) throws Exception {
        MapsCloudStandIn cloud = new MapsCloudStandIn(accounts);
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("cloudUrl", cloud.start()).putString("internetCheckHost", "127.0.0.1")
                .putInt("internetCheckPort", cloud.port()).commit();
        return cloud;
    }

    /**
     * Bitmap.createBitmap throws on a zero width or height, so the activity must already be set up
     * and laid out. At mdpi one dp is one pixel, so the qualifiers give roughly a 1280 by 800
     * image.
     */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screenshots");
        // The directory is relative to the working directory. mkdirs() returns false when it
        // already exists, which is harmless here.
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        return out;
    }

    @Test
    public void start() throws Exception {
        // gpsSpeedMmPerSec 2500 is 2.5 m/s, or 9 km/h.
        EcuStandIn ecu = new EcuStandIn(new JSONObject("{gpsLat:'-34.002', gpsLon:'150.002', gpsSpeedMmPerSec:2500, section1WidthMm:6000,"
                + " gpsDistanceMm:3000, tankLevelLitresFlt:1200, pressureBarX100:250, batteryVoltageX10:128, networkName:'i4M-ECU'}"));
        // The ECU address must be saved before the activity is built, like the cloud's settings
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("ecuUrl", ecu.start()).commit();
        MapsCloudStandIn cloud = startCloud(new JSONObject(SAMPLE_ACCOUNTS));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screenshot(activity, "main-menu");
        ecu.stop();
        cloud.stop();
    }
}
