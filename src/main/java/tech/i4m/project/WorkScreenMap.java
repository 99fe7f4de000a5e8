/*
 * Shows a spraying prescription map, tracks the machine on it, records the ground it has covered,
 * and keeps a controller unit in step over HTTP. At start-up it reads GeoJSON-style features with
 * a RATE property and projects their lon/lat into a grid the size of a half-screen bitmap. It then
 * colours each rate zone, layers machine and coverage bitmaps on top, and persists coverage per
 * map id on pause. A tick chain repeats about every 450 ms: processLoop reads the position,
 * redraws, logs coverage, samples the bitmaps for overlap and target rate, then syncWithEcu posts
 * the command and reschedules the next tick. The zoom and drag offsets are shared by every drawing
 * and hit-test step.
 */
package tech.i4m.project;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.i4m.project.helpers.JsonHelper;

public class WorkScreenMap extends AppCompatActivity {

    /**
     * Gates every Log.d call in this class; useGpsSimulator makes getGps delegate to getSimGps,
     * which steers the position toward the last tap instead of using controller coordinates.
     */
    private static boolean logging = false;
    private static boolean useGpsSimulator = false;

    /**
     * delayHandler carries one-off UI tasks such as hiding the view controls; loopHandler carries
     * only the pending processLoop tick, so clearing it cancels the next tick without touching
     * other delayed work.
     */
    Handler delayHandler = new Handler();
    Handler loopHandler = new Handler();
    /**
     * restartProcessLoop schedules a new tick only while this is true; onPause clears it so the
     * chain stops once the activity is in the background.
     */
    private static boolean pageOpen;

    /**
     * Written from the OkHttp callback thread; it changes only on transitions, so the
     * communications icon is redrawn just when the link goes up or down.
     */
    private static boolean comsOnline;

    /**
     * One-shot request to toggle the controller's master state, sent as bit 0x1 of cmdFlags and
     * cleared once the request is built.
     */
    private static boolean masterPressed;
    /**
     * Local master state; showReadings overwrites it with the controller's reported state after
     * every response, so the controller has the final say.
     */
    private static boolean masterOn;
    private static boolean workModeManual;
    /**
     * These are true only while the Inc or Dec button is held in manual mode, and they go out as
     * bits 0x40 and 0x80.
     */
    private static boolean manualIncPressure;
    private static boolean manualDecPressure;
    /**
     * Read from the preference key minFlowLminX100 and sent unchanged as "minFlow"; holdingMinFlow
     * comes back as bit 0x400 of cpuToWifiFlags.
     */
    private static int minFlowRate;
    private static boolean holdingMinFlow;

    /**
     * Static flags outlive one instance of the activity, so these four keep what the last
     * setupFlags response reported. onCreate resets only the two section flags, to true, so
     * section 2 and 3 stay visible until the controller says otherwise.
     */
    private static boolean hasLeftFenceJet;
    private static boolean hasRightFenceJet;
    private static boolean hasSection2;
    private static boolean hasSection3;

    /**
     * Toggled by tapping a section icon; a disabled section never gets its command bit, whatever
     * the master or overlap state.
     */
    private static boolean section1Disabled;
    private static boolean section2Disabled;
    private static boolean section3Disabled;

    /**
     * Computed in syncWithEcu each tick and read by showReadings to choose each section icon.
     */
    private static boolean section1On;
    private static boolean section2On;
    private static boolean section3On;
    private static boolean leftFenceOn;
    private static boolean rightFenceOn;

    /**
     * When true, every tick and every zoom change recompute dragX/dragY so the machine sits at the
     * bitmap centre; panning and zoom reset clear it.
     */
    private static boolean focusOnMachine;
    /**
     * Filled with the real display size, system bars included, and used only to size the bitmaps.
     */
    Point point = new Point();
    /**
     * Drawing works at half the screen resolution, which is why touch coordinates are halved in
     * onSingleTapUp before they are used as bitmap pixels.
     */
    int bitmapWidth;
    int bitmapHeight;
    int halfBitmapWidth;
    int halfBitmapHeight;
    /**
     * Last tap in bitmap pixels; besides the tap lookup, the simulator uses it as a steering
     * target, and (0,0) means no target.
     */
    int tapX = 0;
    int tapY = 0;
    /**
     * zoom is a power of two from 1 to 256; dragX/dragY are pixel offsets added after zoom is
     * applied, see displayShiftsX/Y.
     */
    int zoom;
    int dragX;
    int dragY;

    double tabLat;
    double tabLon;

    /**
     * Degrees; a value of 0 is treated as no fix by drawMachine, focusOnMachine and logCoverage.
     * The last* values hold the previous tick so heading and travel can be derived.
     */
    double machineLat;
    double machineLon;
    double lastMachineLat;
    double lastMachineLon;
    /**
     * Grid coordinates of the machine from lonToGrid/latToGrid, with y increasing northward;
     * displayShiftsY turns it into screen y.
     */
    double machineX;
    double machineY;
    double lastMachineX;
    double lastMachineY;
    /**
     * Target rate under the machine, taken from the zone bitmap colour; it is forced to 0 while
     * overlapping and is sent to the controller multiplied by 100.
     */
    double ctrlVal;

    /**
     * drawImplement tells drawCoverage to draw the implement bar; logCoverage sets it only after
     * real movement following a valid previous fix.
     */
    boolean drawImplement;
    /**
     * overlapping is true when all four pixels sampled around the machine are already painted with
     * coverage; autoShutoff comes from preferences and, when false, keeps overlapping false.
     */
    boolean overlapping;
    boolean autoShutoff;

    /**
     * Parallel arrays built by setupDrawing: entry i holds one distinct rate and its opaque
     * colour. Rates are looked up from a pixel colour by the first exact match, so 0 results for
     * white holes, gaps and any colour not in the table.
     */
    int[] colorValArr;
    double[] ctrlValArr;
    /**
     * Three layers, each shown in its own ImageView; every redraw recycles the old bitmap and
     * draws into a new one.
     */
    Bitmap zonesBitmap;
    Bitmap coverageBitmap;
    Bitmap machineBitmap;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Request code for the location permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    private static final int gpsPermissionFlag = 101;

    private GestureDetector mGestureDetector;

    ImageView mMapView;
    ImageView mCoverageView;
    ImageView mMachineView;
    Toast toast;

    /**
     * One area with a single rate: an outer ring plus optional hole rings. When built by
     * addZoneToList, totalHoles equals holes.size().
     */
    class zone {
        double ctrlVal;
        poly perimeter;
        /**
         * drawMap loops to this count and indexes holes with it, so it must not exceed the list
         * size.
         */
        int totalHoles;
        List<poly> holes;

        public zone(double ctrlVal, poly perimeter, int totalHoles, List<poly> holes) {
            this.ctrlVal = ctrlVal;
            this.perimeter = perimeter;
            this.totalHoles = totalHoles;
            this.holes = holes;
        }

        public double getCtrlVal() {
            return ctrlVal;
        }

        public poly getPerimeter() {
            return perimeter;
        }

        public int getTotalHoles() {
            return totalHoles;
        }

        public List<poly> getHoles() {
            return holes;
        }
    }

    /**
     * One ring of points. Despite the lat/lon names, every value here is a grid coordinate,
     * because addZoneToList converts before storing; minLat/maxLat bound y and minLon/maxLon bound
     * x.
     */
    class poly {
        /**
         * Larger of the ring's grid width and height; it decides where a zone is placed in
         * mapZones.
         */
        double maxSize;
        double minLat;
        double maxLat;
        double minLon;
        double maxLon;
        List<Double> yValues;
        List<Double> xValues;

        public poly(double maxSize, double minLat, double maxLat, double minLon, double maxLon, List<Double> yValues, List<Double> xValues) {
            this.maxSize = maxSize;
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLon = minLon;
            this.maxLon = maxLon;
            this.yValues = yValues;
            this.xValues = xValues;
        }

        public double getMaxSize() {
            return maxSize;
        }

        public double getMinLat() {
            return minLat;
        }

        public double getMaxLat() {
            return maxLat;
        }

        public double getMinLon() {
            return minLon;
        }

        public double getMaxLon() {
            return maxLon;
        }

        public List<Double> getYvalues() {
            return yValues;
        }

        public List<Double> getXvalues() {
            return xValues;
        }
    }

    /**
     * Kept in descending perimeter size so drawMap paints large zones first and smaller zones
     * lying inside them stay visible on top.
     */
    List<zone> mapZones = new ArrayList<>();

    // Map reference points
    double mapMinLat = 90;
    /**
     * The starting values are inverted extremes, so the first coordinate seen by getMapBounds
     * becomes both the minimum and the maximum.
     */
    double mapMaxLat = -90;
    double mapMinLon = 180;
    double mapMaxLon = -180;

    // Map display scalers
    double scaleToGrid = 1;
    /**
     * sphereToFlat is cos(centre latitude) and shrinks longitude to match latitude on the ground:
     * at 60° it is 0.5. scaleToGrid is bitmap pixels per degree of latitude.
     */
    double sphereToFlat = 1;
    /**
     * Pixels per metre, used to size the implement; buildZoneArrays derives it from scaleToGrid.
     */
    double metresToGrid = 1;

    // Map spacing
    double mapPaddingY = 0;
    /**
     * Offsets that centre the projected map inside the bitmap; they are added in
     * lonToGrid/latToGrid.
     */
    double mapPaddingX = 0;

    /**
     * Sentinels that the first RATE read replaces; their spread sets the colour ratio in
     * setupDrawing.
     */
    double minCtrlVal = 100000000;
    double maxCtrlVal = -100000000;
    /**
     * Distinct rates in first-seen order; numberOfCtrlValues always matches its size and sizes the
     * colour arrays.
     */
    ArrayList<Double> ctrlValList = new ArrayList<>();
    int numberOfCtrlValues = 0;

    /**
     * One canvas, paint and path shared by every draw method; each method rebinds the canvas with
     * setBitmap and resets the path after drawPath, so leftover state never leaks between them.
     */
    Canvas canvas = new Canvas();
    Paint mPaint = new Paint();
    Path path = new Path();

    /**
     * maxCtrlVal − minCtrlVal; it is 0 when only one rate exists, which is why setupDrawing uses a
     * fixed 0.5 ratio in that case.
     */
    double ctrlRange = 0;

    /**
     * Coverage log of up to 360000 entries. Each entry is one cross-section of the implement in
     * grid coordinates: cover1 is one end (left of travel) and cover2 the other (right).
     * drawCoverage fills the quad between consecutive entries.
     */
    double[] cover1y = new double[1000 * 360];
    double[] cover1x = new double[1000 * 360];
    double[] cover2y = new double[1000 * 360];
    double[] cover2x = new double[1000 * 360];
    /**
     * Flow rate at the moment each entry was logged; it is saved and restored with the file.
     */
    double[] coverVal = new double[1000 * 360];

    /**
     * Position at each entry. A (0,0) pair marks a break, so the quad ending at that entry is not
     * drawn; this is how swath starts and spray-off stretches leave gaps.
     */
    double[] logLat = new double[1000 * 360];
    double[] logLon = new double[1000 * 360];

    /**
     * Index of the last written entry, not a count; writeCoverFile saves entries 0 through this
     * index inclusive.
     */
    int logCoverPtr = 0;

    /**
     * Short queue of recent track points. Points leave it once they are 0.9 machine lengths
     * behind, and each departing point becomes the short anchor.
     */
    ArrayDeque<Double> fifoShortAnchorX = new ArrayDeque<>();
    ArrayDeque<Double> fifoShortAnchorY = new ArrayDeque<>();
    int fifoShortAnchorCounter = 0;
    double shortAnchorX = 0;
    double shortAnchorY = 0;
    /**
     * Last four short anchors with their running sums, averaged to steady the rear point of the
     * implement.
     */
    ArrayDeque<Double> fifoAveShortAnchorX = new ArrayDeque<>();
    ArrayDeque<Double> fifoAveShortAnchorY = new ArrayDeque<>();
    int fifoAveShortAnchorCounter = 0;
    double sumShortAnchorX = 0;
    double sumShortAnchorY = 0;
    /**
     * Long queue; points leave it at 1.7 machine lengths behind and set the angle of the
     * cross-section.
     */
    ArrayDeque<Double> fifoLongAnchorX = new ArrayDeque<>();
    ArrayDeque<Double> fifoLongAnchorY = new ArrayDeque<>();
    int fifoLongAnchorCounter = 0;
    double longAnchorX = 0;
    double longAnchorY = 0;

    /**
     * Angle constants in radians, used to keep headings in [0, 2π) and test turns.
     */
    double pi = 3.14159265359;
    double halfPi = 1.5707963268;
    double twoPi = 6.28318530718;
    double oneAndHalfPi = 4.71238898038;

    /**
     * Written on the HTTP callback thread and read on the UI thread; the width is the sum of the
     * section widths, and the length is the distance used to place the implement behind the
     * position.
     */
    volatile double coverWidthM = 0;
    volatile double machineLengthM = 0;

    /**
     * Heading of the previous logged move in [0, 2π); newSwath forces logCoverage to restart the
     * anchors and start a new strip.
     */
    double lastHeading = 0;
    boolean newSwath = true;

    // Values exchanged with the ECU
    int targetFlowLHaX100 = 0;
    /**
     * Reported by the controller. previousEcuMasterOn lets showReadings detect the off-to-on edge,
     * so autoZoom runs only once per switch-on.
     */
    volatile boolean ecuMasterOn = false;
    boolean previousEcuMasterOn = false;
    /**
     * Displayed and logged flow in L/ha, smoothed toward the target when within 6 %; see
     * showReadings.
     */
    volatile double actualFlowLHa = 0;
    double actualPressureBar = 0;
    double ecuHectares = 0;
    double tankLevelLitres = 0;
    double gpsSpeedKph = 0;
    volatile double ecuLat = 0;
    volatile double ecuLon = 0;

    /**
     * Bits 0–6 of the controller's "alerts" value; they keep their last state when a response
     * omits the key.
     */
    boolean alert0 = false;
    boolean alert1 = false;
    boolean alert2 = false;
    boolean alert3 = false;
    boolean alert4 = false;
    boolean alert5 = false;
    boolean alert6 = false;
    private String alertString = "";
    /**
     * Counts responses between alert sounds; showAlerts plays at 0 and then sets it to 5.
     */
    int soundCounter = 0;

    /**
     * Resets the static state, wires every control, then loads in the order the code needs:
     * preferences, then map bounds and zones (the projection needs the bitmap size set above),
     * then colours (they need the rate list), then the saved coverage, and then the first tick,
     * which starts the loop. Location updates start last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_map);

        // Hides the navigation bar and keeps it hidden after a swipe, so the map fills the screen.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        pageOpen = true;

        comsOnline = false;

        masterPressed = false;
        masterOn = false;
        workModeManual = false;
        manualIncPressure = false;
        manualDecPressure = false;
        minFlowRate = 0;
        holdingMinFlow = false;

        // Sections 2 and 3 are assumed present until the first setupFlags response says otherwise.
        hasSection2 = true;
        hasSection3 = true;

        section1Disabled = false;
        section2Disabled = false;
        section3Disabled = false;

        section1On = false;
        section2On = false;
        section3On = false;
        leftFenceOn = false;
        rightFenceOn = false;

        focusOnMachine = false;
        tabLat = 0;
        tabLon = 0;
        zoom = 1;
        dragX = 0;
        dragY = 0;
        machineLat = 0;
        machineLon = 0;
        lastMachineLat = 0;
        lastMachineLon = 0;
        machineX = 0;
        machineY = 0;
        lastMachineX = 0;
        lastMachineY = 0;
        ctrlVal = 0;
        drawImplement = false;
        overlapping = false;
        autoShutoff = true;

        mMapView = findViewById(R.id.wsmMapView);
        mCoverageView = findViewById(R.id.wsmCoverageView);
        mMachineView = findViewById(R.id.wsmMachineView);

        // Example: a 1920×1200 display gives 960×600 bitmaps with a centre at 480,300.
        Display display = getWindowManager().getDefaultDisplay();
        display.getRealSize(point);

        // Bitmaps are half the screen size
        bitmapWidth = point.x / 2;
        bitmapHeight = point.y / 2;

        // Centre of the bitmap, used to keep the view centred when zooming
        halfBitmapWidth = bitmapWidth / 2;
        halfBitmapHeight = bitmapHeight / 2;

        findViewById(R.id.wsmHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Finishing here makes onPause run, which saves the coverage before the settings screen
        // opens.
        findViewById(R.id.wsmSettingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), WorkScreenMapSettings.class);
                startActivity(startIntent);
                finish();
            }
        });

        // Cancels the pending tick and runs one at once, so the masterPressed bit reaches the
        // controller without waiting up to 450 ms. Turning on hides navigation, centres on the
        // machine and zooms to the implement width. The next response still overwrites masterOn
        // with the controller's state.
        findViewById(R.id.wsmMasterBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loopHandler.removeCallbacksAndMessages(null);
                masterPressed = true;
                masterOn = !masterOn;
                if (masterOn) {
                    ((ImageView) findViewById(R.id.wsmMasterIcon)).setImageResource(R.drawable.resized_tick);
                    findViewById(R.id.wsmHomeIcon).setAlpha(0.2f);
                    findViewById(R.id.wsmHomeText).setAlpha(0.2f);
                    findViewById(R.id.wsmZoomResetBtn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.wsmZoomFocusBtn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.wsmSettingsBtn).setVisibility(View.INVISIBLE);
                    focusOnMachine = true;
                    autoZoom();
                } else {
                    ((ImageView) findViewById(R.id.wsmMasterIcon)).setImageResource(R.drawable.resized_cross);
                    findViewById(R.id.wsmHomeIcon).setAlpha(1f);
                    findViewById(R.id.wsmHomeText).setAlpha(1f);
                    findViewById(R.id.wsmZoomResetBtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.wsmZoomFocusBtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.wsmSettingsBtn).setVisibility(View.VISIBLE);
                }
                processLoop();
            }
        });

        // The counters screen opens only while master is off, so a working session cannot be left
        // from this button.
        findViewById(R.id.wsmHectaresBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!masterOn) {
                    Intent startIntent = new Intent(getApplicationContext(), MachineMenuScreen.class);
                    startIntent.putExtra("fragmentId", "settingsCountersFragment");
                    startActivity(startIntent);
                    finish();
                }
            }
        });

        findViewById(R.id.wsmTankLevelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!masterOn) {
                    Intent startIntent = new Intent(getApplicationContext(), MachineMenuScreen.class);
                    startIntent.putExtra("fragmentId", "settingsCountersFragment");
                    startActivity(startIntent);
                    finish();
                }
            }
        });

        findViewById(R.id.wsmCtrlValBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // In manual mode this button raises pressure while held. Returning true on ACTION_DOWN
        // makes the view deliver the later UP or CANCEL to this listener, and that clears the flag
        // on release.
        findViewById(R.id.wsmCtrlValBtn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (workModeManual) {
                        // Started pressing the increase manual spray button
                        manualIncPressure = true;
                        findViewById(R.id.wsmCtrlValBtn).setBackgroundResource(R.drawable.button_background03);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (workModeManual) {
                        // Finished pressing the increase manual spray button
                        manualIncPressure = false;
                        findViewById(R.id.wsmCtrlValBtn).setBackgroundResource(R.drawable.button_background01);
                    }
                }
                return false;
            }
        });

        findViewById(R.id.wsmActualValBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.wsmActualValBtn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (workModeManual) {
                        // Started pressing the decrease manual spray button
                        manualDecPressure = true;
                        findViewById(R.id.wsmActualValBtn).setBackgroundResource(R.drawable.button_background03);
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (workModeManual) {
                        // Finished pressing the decrease manual spray button
                        manualDecPressure = false;
                        findViewById(R.id.wsmActualValBtn).setBackgroundResource(R.drawable.button_background01);
                    }
                }
                return false;
            }
        });

        // Switching back to auto resets both readouts to "0" until the next getCtrlVal and
        // showReadings write real values; in manual mode both methods leave these texts alone.
        findViewById(R.id.wsmSprayModeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workModeManual = !workModeManual;
                if (workModeManual) {
                    ((TextView) findViewById(R.id.wsmSprayModeText)).setText("Manual");
                    ((ImageView) findViewById(R.id.wsmCtrlValIcon)).setImageResource(R.drawable.resized_bar_inc);
                    ((TextView) findViewById(R.id.wsmCtrlValText)).setText("Inc");
                    ((ImageView) findViewById(R.id.wsmActualValIcon)).setImageResource(R.drawable.resized_bar_dec);
                    ((TextView) findViewById(R.id.wsmActualValText)).setText("Dec");
                } else {
                    ((TextView) findViewById(R.id.wsmSprayModeText)).setText("Auto L/Ha");
                    ((ImageView) findViewById(R.id.wsmCtrlValIcon)).setImageResource(R.drawable.resized_target_litres);
                    ((TextView) findViewById(R.id.wsmCtrlValText)).setText("0");
                    ((ImageView) findViewById(R.id.wsmActualValIcon)).setImageResource(R.drawable.resized_output_litres);
                    ((TextView) findViewById(R.id.wsmActualValText)).setText("0");
                }
            }
        });

        // Each tap posts its own hide 5000 ms later.
        findViewById(R.id.wsmViewControlsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.wsmViewControlsContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.wsmViewControlsBtn).setVisibility(View.INVISIBLE);
                delayHandler.postDelayed(new Runnable() {
                    public void run() {
                        findViewById(R.id.wsmViewControlsContainer).setVisibility(View.GONE);
                        findViewById(R.id.wsmViewControlsBtn).setVisibility(View.VISIBLE);
                    }
                }, 5000);
            }
        });

        // Zoom in by 2 while keeping the bitmap centre fixed: drag' = half − 2·(half − drag).
        // Example: halfBitmapWidth 480 and dragX 0 give −480, so grid x 480 still lands at screen
        // x 480.
        findViewById(R.id.wsmZoomIncBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zoom == 256) return;
                zoom *= 2;
                dragX = halfBitmapWidth - dragX;
                dragX *= 2;
                dragX = -dragX + halfBitmapWidth;
                dragY = halfBitmapHeight - dragY;
                dragY *= 2;
                dragY = -dragY + halfBitmapHeight;
                if (focusOnMachine) focusOnMachine();
                drawMap();
                drawMachine();
                drawCoverage();
            }
        });

        // Inverse of zoom-in, halving the offset from the centre; integer division may shift the
        // view by a pixel.
        findViewById(R.id.wsmZoomDecBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (zoom == 1) return;
                zoom /= 2;
                dragX = halfBitmapWidth - dragX;
                dragX /= 2;
                dragX = -dragX + halfBitmapWidth;
                dragY = halfBitmapHeight - dragY;
                dragY /= 2;
                dragY = -dragY + halfBitmapHeight;
                if (focusOnMachine) focusOnMachine();
                drawMap();
                drawMachine();
                drawCoverage();
            }
        });

        // Back to the whole map fitted in the bitmap, with no offset and focus released.
        findViewById(R.id.wsmZoomResetBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusOnMachine = false;
                zoom = 1;
                dragX = 0;
                dragY = 0;
                drawMap();
                drawMachine();
                drawCoverage();
            }
        });

        // Sets the flag so later ticks and zoom changes also keep the machine centred.
        findViewById(R.id.wsmZoomFocusBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusOnMachine = true;
                focusOnMachine();
                drawMap();
                drawMachine();
                drawCoverage();
            }
        });

        findViewById(R.id.wsmAlertBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toastMessage(alertString);
            }
        });

        // The icon choice here depends on hasSection2, but showReadings redraws all section icons
        // from section1On/section1Disabled on the next response.
        findViewById(R.id.wsmSection1Image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                section1Disabled = !section1Disabled;
                if (section1Disabled) {
                    if (hasSection2) {
                        ((ImageView) findViewById(R.id.wsmSection1Image)).setImageResource(R.drawable.resized_jets2_cross);
                    } else {
                        ((ImageView) findViewById(R.id.wsmSection1Image)).setImageResource(R.drawable.resized_jets3_cross);
                    }
                } else {
                    if (hasSection2) {
                        ((ImageView) findViewById(R.id.wsmSection1Image)).setImageResource(R.drawable.resized_jets2_off);
                    } else {
                        ((ImageView) findViewById(R.id.wsmSection1Image)).setImageResource(R.drawable.resized_jets3_off);
                    }
                }
            }
        });

        findViewById(R.id.wsmSection2Image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                section2Disabled = !section2Disabled;
                if (section2Disabled) {
                    ((ImageView) findViewById(R.id.wsmSection2Image)).setImageResource(R.drawable.resized_jets2_cross);
                } else {
                    ((ImageView) findViewById(R.id.wsmSection2Image)).setImageResource(R.drawable.resized_jets2_off);
                }
            }
        });

        findViewById(R.id.wsmSection3Image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                section3Disabled = !section3Disabled;
                if (section3Disabled) {
                    ((ImageView) findViewById(R.id.wsmSection3Image)).setImageResource(R.drawable.resized_jets2_cross);
                } else {
                    ((ImageView) findViewById(R.id.wsmSection3Image)).setImageResource(R.drawable.resized_jets2_off);
                }
            }
        });

        // Fence jets can be toggled only when the controller has reported that jet in setupFlags.
        findViewById(R.id.wsmFenceLeftImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasLeftFenceJet) {
                    leftFenceOn = !leftFenceOn;
                    if (leftFenceOn) {
                        ((ImageView) findViewById(R.id.wsmFenceLeftImage)).setImageResource(R.drawable.resized_jet_left_on);
                    } else {
                        ((ImageView) findViewById(R.id.wsmFenceLeftImage)).setImageResource(R.drawable.resized_jet_left_off);
                    }
                }
            }
        });

        findViewById(R.id.wsmFenceRightImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasRightFenceJet) {
                    rightFenceOn = !rightFenceOn;
                    if (rightFenceOn) {
                        ((ImageView) findViewById(R.id.wsmFenceRightImage)).setImageResource(R.drawable.resized_jet_right_on);
                    } else {
                        ((ImageView) findViewById(R.id.wsmFenceRightImage)).setImageResource(R.drawable.resized_jet_right_off);
                    }
                }
            }
        });

        // buildZoneArrays must run before setupDrawing: setupDrawing sizes the colour arrays from
        // the rates collected while reading the map.
        getPrefs();

        buildZoneArrays();
        setupDrawing();
        readCoverFile();

        processLoop();

        initTabletGps();

        mGestureDetector = new GestureDetector(this, new gestureHandler());

    }

    /**
     * Stops the tick chain and any delayed UI work, so no tick touches the views after the screen
     * leaves.
     */
    @Override
    public void onPause() {
        super.onPause();

        pageOpen = false;
        delayHandler.removeCallbacksAndMessages(null);
        loopHandler.removeCallbacksAndMessages(null);
        if (toast != null) {
            toast.cancel();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Coverage is saved on every pause, so the home and settings buttons, which both finish,
        // persist the log.
        writeCoverFile();
    }

    /**
     * The next tick is scheduled 450 ms after resuming; GPS updates resume with the same 0 ms / 2
     * m settings as initTabletGps.
     */
    @Override
    public void onResume() {
        super.onResume();

        pageOpen = true;
        // restartProcessLoop clears any pending tick first, so resuming right after onCreate still
        // leaves only one tick chain.
        restartProcessLoop();
        try {
            if (locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 2, locationListener);
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at onResume", e);
        }
    }

    /**
     * Cancels the previous toast so only the newest message shows. Styling goes through the
     * toast's view; any failure there is caught before show() runs, so that message is not
     * displayed.
     */
    public void toastMessage(String messageString) {

        try {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 30);
            View view = toast.getView();
            view.setBackgroundColor(Color.argb(140, 255, 255, 255));
            view.setPadding(60, 50, 60, 50);
            TextView text = view.findViewById(android.R.id.message);
            text.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            text.setTextColor(Color.rgb(80, 80, 80));
            text.setTextSize(30);
            text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            toast.show();
        } catch (Exception e) {
            if (logging) Log.d("console", "error at toastMessage", e);
        }
    }

    /**
     * Reads autoShutoff, default true, and the minimum flow, default 0; if reading fails, the
     * values from onCreate stay.
     */
    void getPrefs() {
        try {
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            autoShutoff = prefs.getBoolean("autoShutoff", true);
            minFlowRate = prefs.getInt("minFlowLminX100", 0);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getPrefs", e);
        }
    }

    /**
     * The chain continues only because syncWithEcu calls this in its finally block. The next tick
     * is therefore 450 ms after the request is queued, not after the response arrives.
     */
    public void restartProcessLoop() {
        try {
            if (pageOpen) {
                loopHandler.removeCallbacksAndMessages(null);
                loopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processLoop();
                    }
                }, 450);
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at restartProcessLoop", e);
        }
    }

    /**
     * Order matters: logCoverage needs the fresh and previous grid positions from getGps;
     * drawCoverage follows so the newest strip is painted; checkOverlap samples that freshly drawn
     * coverage; getCtrlVal uses both the zone bitmap and the overlap result; syncWithEcu then
     * sends the resulting target and reschedules.
     */
    public void processLoop() {
        try {
            getGps();
            if (focusOnMachine) focusOnMachine();
            drawMap();
            drawMachine();
            logCoverage();
            drawCoverage();
            checkOverlap();
            getCtrlVal();
            syncWithEcu();
        } catch (Exception e) {
            if (logging) Log.d("console", "error at processLoop", e);
        }
    }

    /**
     * Sleeps 50 ms on the UI thread before handing each event to the gesture detector, and always
     * reports the event as consumed; exceptions from the gesture callbacks are caught here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            Thread.sleep(50);
            mGestureDetector.onTouchEvent(event);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at onTouchEvent", e);
        }
        return true;
    }

    private class gestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * Looks up the rate under the finger by exact pixel colour in the zone bitmap and shows it
         * as a toast; white holes and empty background give 0. The tap position is kept in
         * tapX/tapY for the simulator.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Touch coordinates are screen pixels, while the bitmap is half size: a tap at 800,400
            // reads pixel 400,200. A tap mapping outside the bitmap makes getPixel throw, which
            // onTouchEvent catches.
            tapX = (int) e.getX() / 2;
            tapY = (int) e.getY() / 2;
            canvas.setBitmap(zonesBitmap);
            int pixColor = zonesBitmap.getPixel(tapX, tapY);
            int index = 0;
            double tapCtrlValue = 0;
            for (int aColorVal : colorValArr) {
                if (pixColor == aColorVal) {
                    tapCtrlValue = ctrlValArr[index];
                    break;
                }
                index++;
            }
            String messageString = String.format(Locale.US, "%.0f", tapCtrlValue) + " L/Ha";
            toastMessage(messageString);
            return super.onSingleTapUp(e);
        }

        /**
         * Panning is ignored while master is on, so the view stays locked on the machine. Any pan
         * releases focusOnMachine.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!masterOn) {
                focusOnMachine = false;
                // At zoom 1 the finger distance is halved to match the half-size bitmap; above
                // zoom 1 the full distance is applied.
                if (zoom > 1) {
                    dragX -= distanceX;
                    dragY -= distanceY;
                } else {
                    dragX -= distanceX / 2;
                    dragY -= distanceY / 2;
                }
                drawMap();
                drawMachine();
                drawCoverage();
            }
            return true;
        }
    }

    /**
     * Without permission, this asks for it and stops; onRequestPermissionsResult calls this again
     * once the permission is granted. Fixes go only into tabLat/tabLon.
     */
    public void initTabletGps() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WorkScreenMap.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, gpsPermissionFlag);
            } else {
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                locationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        tabLat = location.getLatitude();
                        tabLon = location.getLongitude();
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    public void onProviderEnabled(String provider) {}

                    public void onProviderDisabled(String provider) {}
                };

                // Minimum time 0 ms and minimum distance 2 m, so an update arrives after each 2 m
                // of movement.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 2, locationListener);
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at initTabletGps", e);
        }
    }

    /**
     * Only the location request code is handled, and only an explicit grant restarts GPS setup.
     */
    @Override
    public void onRequestPermissionsResult(int requestFlag, String[] permissions, int[] grantResults) {
        if ((requestFlag == gpsPermissionFlag) && (grantResults.length > 0)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initTabletGps();
            }
        }
    }

    /**
     * Shifts current to last before updating, so logCoverage can derive heading and distance from
     * the pair.
     */
    public void getGps() {
        try {
            if (useGpsSimulator) {
                getSimGps();
                return;
            }
            lastMachineLat = machineLat;
            lastMachineLon = machineLon;
            // A (0,0) controller position means no fix (onFailure also sets it), so the old
            // position is kept. The last and current positions then match and logCoverage logs
            // nothing.
            if (ecuLat != 0 || ecuLon != 0) {
                machineLat = ecuLat;
                machineLon = ecuLon;
            }
            lastMachineX = machineX;
            lastMachineY = machineY;
            machineX = lonToGrid(machineLon);
            machineY = latToGrid(machineLat);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getGps", e);
        }
    }

    /**
     * Lets getSimGps place the simulated machine at the map centre on its first call only.
     */
    boolean initLatLon = true;

    /**
     * Test position source: it starts at the map centre and each tick moves toward the last tap by
     * the pixel offset / 2,000,000 degrees. Example: a tap 100 px right of the marker adds
     * 0.00005° longitude per tick.
     */
    public void getSimGps() {
        try {
            lastMachineLat = machineLat;
            lastMachineLon = machineLon;
            if (initLatLon) {
                machineLon = mapMinLon + ((mapMaxLon - mapMinLon) / 2);
                machineLat = mapMinLat + ((mapMaxLat - mapMinLat) / 2);
                initLatLon = false;
            }
            lastMachineX = machineX;
            lastMachineY = machineY;
            // Screen y grows downward while latitude grows north, hence the subtraction for
            // latitude.
            if (tapX > 0 && tapY > 0) {
                machineLon += (tapX - displayShiftsX(machineX)) / 2000000.0;
                machineLat -= (tapY - displayShiftsY(machineY)) / 2000000.0;
            }
            machineX = lonToGrid(machineLon);
            machineY = latToGrid(machineLat);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getSimGps", e);
        }
    }

    /**
     * Solves displayShiftsX/Y for offsets that put the machine at the bitmap centre. Example:
     * machine at grid 480,300, zoom 2, on a 960×600 bitmap gives dragX −480 and dragY −300, and
     * both map back to 480,300 on screen.
     */
    public void focusOnMachine() {
        try {
            if (machineLat == 0 || machineLon == 0) return;
            // The y offset is truncated to whole grid pixels before zoom multiplies it, while the
            // x offset is truncated after.
            dragX = (int) (-(machineX * zoom)) + (halfBitmapWidth);
            dragY = (int) (-(bitmapHeight - machineY)) * zoom + (halfBitmapHeight);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at focusOnMachine", e);
        }
    }

    /**
     * Samples four coverage pixels 2 px right, left, below and above the machine. Any transparent
     * sample means fresh ground; all four painted means overlap.
     */
    public void checkOverlap() {
        try {
            if (!autoShutoff) {
                overlapping = false;
                return;
            }
            int x = (int) displayShiftsX(machineX);
            int y = (int) displayShiftsY(machineY);
            int pad = 2;
            // Within 2 px of an edge the samples would fall outside the bitmap, so the method
            // returns and overlapping keeps its previous value.
            if (x <= pad) return;
            if (x + pad >= bitmapWidth) return;
            if (y <= pad) return;
            if (y + pad >= bitmapHeight) return;
            if (coverageBitmap.getPixel(x + pad, y) == Color.TRANSPARENT) {
                overlapping = false;
                return;
            }
            if (coverageBitmap.getPixel(x - pad, y) == Color.TRANSPARENT) {
                overlapping = false;
                return;
            }
            if (coverageBitmap.getPixel(x, y + pad) == Color.TRANSPARENT) {
                overlapping = false;
                return;
            }
            if (coverageBitmap.getPixel(x, y - pad) == Color.TRANSPARENT) {
                overlapping = false;
                return;
            }
            overlapping = true;
        } catch (Exception e) {
            if (logging) Log.d("console", "error at checkOverlap", e);
        }
    }

    /**
     * While overlapping, the target is forced to 0 so syncWithEcu turns the sections off; the
     * readout then keeps its last text.
     */
    public void getCtrlVal() {
        try {
            TextView targetReadout = findViewById(R.id.wsmCtrlValText);
            if (overlapping) {
                ctrlVal = 0;
                return;
            }
            int x = (int) displayShiftsX(machineX);
            int y = (int) displayShiftsY(machineY);
            // Off the bitmap, ctrlVal keeps its previous value instead of falling to 0.
            if (x <= 0) return;
            if (x >= bitmapWidth) return;
            if (y <= 0) return;
            if (y >= bitmapHeight) return;
            int pixColor = zonesBitmap.getPixel(x, y);
            int index = 0;
            double tempCtrlVal = 0;
            for (int aColorVal : colorValArr) {
                if (pixColor == aColorVal) {
                    tempCtrlVal = ctrlValArr[index];
                    break;
                }
                index++;
            }
            ctrlVal = tempCtrlVal;
            if (workModeManual == false) {
                // Whole rates show without decimals: 120.0 shows "120", 120.5 shows "120.5".
                if (tempCtrlVal == (int) tempCtrlVal) {
                    targetReadout.setText(String.format("%d", (int) tempCtrlVal));
                } else {
                    targetReadout.setText(String.format("%s", tempCtrlVal));
                }
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getCtrlVal", e);
        }
    }

    /**
     * Reads either the bundled sample map (map id 0) or the saved active map file, then makes two
     * passes over the features. The first finds the bounds, because lonToGrid/latToGrid need the
     * final minimums, scale and padding before any point is projected; the second projects and
     * stores the zones. Any parse error stops the second pass; zones added before it stay and an
     * error toast shows.
     */
    public void buildZoneArrays() {
        try {
            String mapString;
            String fileName;
            int activeRxMapId = getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("activeRxMapId", 0);
            // The notice is shown now and again after 3.5 s, so it stays visible longer than one
            // long toast.
            if (activeRxMapId == 0) {
                delayHandler.postDelayed(new Runnable() {
                    public void run() {
                        toastMessage("Using World Sample Map");
                    }
                }, 3500);
                toastMessage("Using World Sample Map");
                // The whole resource is read into a buffer sized by available().
                InputStream fis = getResources().openRawResource(R.raw.worldmap);
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();
                mapString = new String(buffer, StandardCharsets.UTF_8);
            } else {
                fileName = "rxActiveMap";
                FileInputStream fis = openFileInput(fileName);
                int size = fis.available();
                byte[] buffer = new byte[size];
                fis.read(buffer);
                fis.close();
                mapString = new String(buffer, StandardCharsets.UTF_8);
            }
            // Expects a "features" array; only Polygon and MultiPolygon geometries are used and
            // other types are skipped. Coordinates are [lon, lat] pairs.
            JSONObject myObject = new JSONObject(mapString);
            JSONArray myFeaturesArray = myObject.getJSONArray("features"); // array of Zones

            // Get the active map boundaries
            for (int i = 0; i < myFeaturesArray.length(); i++) {
                JSONObject thisFeature = myFeaturesArray.getJSONObject(i);
                JSONObject aGeometry = thisFeature.getJSONObject("geometry");
                String geomType = aGeometry.getString("type");
                if (geomType.equals("Polygon")) {
                    JSONArray perimAndHoles = aGeometry.getJSONArray("coordinates"); // array of arrays of lon,lat
                    getMapBounds(perimAndHoles);
                } else if (geomType.equals("MultiPolygon")) {
                    JSONArray zonesArr = aGeometry.getJSONArray("coordinates"); // array of Zones
                    for (int z = 0; z < zonesArr.length(); z++) {
                        JSONArray perimAndHoles = zonesArr.getJSONArray(z); // array of arrays of lon,lat
                        getMapBounds(perimAndHoles);
                    }
                }
            }

            // Calculate the various scaling factors needed to convert between latitude and longitude and grid coordinates
            double mapCenterLat = mapMinLat + ((mapMaxLat - mapMinLat) / 2);
            // Example: bounds spanning 0.01° latitude and 0.02° longitude around 52° give
            // sphereToFlat ≈ 0.616, so the longitude span counts as 0.0123° when compared with
            // latitude.
            sphereToFlat = Math.cos(Math.toRadians(mapCenterLat));
            double mapDeltaLat = mapMaxLat - mapMinLat;
            double mapDeltaLon = (mapMaxLon - mapMinLon) * sphereToFlat;

            // Find the largest map dimension (lat or lon) relative to the screen height
            if (mapDeltaLon > mapDeltaLat) {
                // The larger span is fitted to the bitmap height. Continuing the example: 600 px /
                // 0.0123 ≈ 48,725 px per degree, and metresToGrid becomes ≈ 0.438 px per metre.
                scaleToGrid = (double) bitmapHeight / mapDeltaLon;
            } else {
                scaleToGrid = (double) bitmapHeight / mapDeltaLat;
            }

            // Calculate pixels to metres on the grid, 1 metre is about 0.00000898311 degrees of latitude
            metresToGrid = scaleToGrid * 0.00000898311174991017;

            // Centre the map on the active screen
            mapPaddingY = (bitmapHeight - (mapDeltaLat * scaleToGrid)) / 2;
            // Continuing the example on a 960×600 bitmap: the latitude span fills 487 px, so padY
            // ≈ 56; the longitude span fills 600 px, so padX = 180.
            mapPaddingX = (bitmapWidth - (scaleToGrid * mapDeltaLon)) / 2;

            // Get the zones_arrays
            for (int i = 0; i < myFeaturesArray.length(); i++) {
                JSONObject thisFeature = myFeaturesArray.getJSONObject(i);
                // Properties are read as a string and parsed again; RATE is read as a string and
                // must parse as a number, otherwise the remaining features are skipped.
                String propsStr = thisFeature.getString("properties");
                JSONObject propertiesObject = new JSONObject(propsStr);
                String ctrlValStr = propertiesObject.getString("RATE");
                double conVal = Double.parseDouble(ctrlValStr);
                // Double.equals removes duplicate rates, so features sharing a rate share one
                // colour.
                if (!ctrlValList.contains(conVal)) {
                    ctrlValList.add(conVal);
                    numberOfCtrlValues++;
                }
                // The min and max include every feature, duplicates too, and are later used to
                // spread colours.
                if (conVal < minCtrlVal) minCtrlVal = conVal;
                if (conVal > maxCtrlVal) maxCtrlVal = conVal;
                JSONObject aGeometry = thisFeature.getJSONObject("geometry");
                String geomType = aGeometry.getString("type");
                if (geomType.equals("Polygon")) {
                    JSONArray perimAndHoles = aGeometry.getJSONArray("coordinates"); // array of arrays of lon,lat
                    addZoneToList(perimAndHoles, conVal);
                } else if (geomType.equals("MultiPolygon")) {
                    JSONArray zonesArr = aGeometry.getJSONArray("coordinates"); // array of Zones
                    for (int z = 0; z < zonesArr.length(); z++) {
                        JSONArray perimAndHoles = zonesArr.getJSONArray(z); // array of arrays of lon,lat
                        addZoneToList(perimAndHoles, conVal);
                    }
                }
            }
        } catch (Exception e) {
            toastMessage("Error reading the map");
            if (logging) Log.d("console", "error at buildZoneArrays", e);
        }
    }

    /**
     * Only ring 0, the outer perimeter, is read; hole rings lie inside it and cannot widen the
     * bounds.
     */
    public void getMapBounds(JSONArray perimAndHoles) {
        try {
            // A malformed ring is skipped with the bounds left as they were.
            JSONArray coordArr = perimAndHoles.getJSONArray(0);
            for (int i = 0; i < coordArr.length(); i++) {
                JSONArray coordinate = coordArr.getJSONArray(i);
                double lon = coordinate.getDouble(0);
                double lat = coordinate.getDouble(1);
                if (lon < mapMinLon) mapMinLon = lon;
                if (lon > mapMaxLon) mapMaxLon = lon;
                if (lat < mapMinLat) mapMinLat = lat;
                if (lat > mapMaxLat) mapMaxLat = lat;
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getMapBounds", e);
        }
    }

    /**
     * Ring 0 becomes the perimeter and every later ring becomes a hole; every point is converted
     * to grid coordinates before it is stored. The zone is then inserted into mapZones in
     * descending perimeter size. Without ring 0, perimPoly stays null and the zone is not added.
     */
    public void addZoneToList(JSONArray perimAndHoles, double ctrlVal) {
        poly perimPoly = null;
        try {
            List<poly> holes = new ArrayList<>();
            // GeoJSON puts the outer ring first, so every other ring counts as a hole.
            int totalHoles = perimAndHoles.length() - 1;
            for (int z = 0; z < perimAndHoles.length(); z++) {
                double minLat = 90;
                double maxLat = -90;
                double minLon = 180;
                double maxLon = -180;
                double maxSize = 0;
                JSONArray coordArr = perimAndHoles.getJSONArray(z);
                List<Double> yValues = new ArrayList<>();
                List<Double> xValues = new ArrayList<>();
                for (int i = 0; i < coordArr.length(); i++) {
                    JSONArray coordinate = coordArr.getJSONArray(i);
                    double x = lonToGrid(coordinate.getDouble(0));
                    double y = latToGrid(coordinate.getDouble(1));
                    yValues.add(i, y);
                    xValues.add(i, x);
                    if (y < minLat) minLat = y;
                    if (y > maxLat) maxLat = y;
                    if (x < minLon) minLon = x;
                    if (x > maxLon) maxLon = x;
                    // Recomputed after each point so that, after the last point, it holds
                    // max(height, width) of the ring in grid pixels.
                    maxSize = maxLat - minLat;
                    if (maxLon - minLon > maxSize) maxSize = maxLon - minLon;
                }
                if (z == 0) {
                    perimPoly = new poly(maxSize, minLat, maxLat, minLon, maxLon, yValues, xValues);
                } else {
                    poly hole = new poly(maxSize, minLat, maxLat, minLon, maxLon, yValues, xValues);
                    holes.add(hole);
                }
            }

            zone newZone = new zone(ctrlVal, perimPoly, totalHoles, holes);
            double newMaxSize = perimPoly.getMaxSize();

            // Insert the new zone into the list of zones (in descending max size order)
            if (mapZones.size() == 0) {
                // Example: stored sizes [50, 20] and a new size 30 go to index 1, giving [50, 30,
                // 20]; a size equal to a stored one goes after it.
                mapZones.add(newZone);
            } else {
                // When the new zone is smaller than every stored zone, the last index appends it
                // to the end.
                for (int index = 0; index < mapZones.size(); index++) {
                    zone storedZone = mapZones.get(index);
                    double storedMaxSize = storedZone.getPerimeter().getMaxSize();
                    if (newMaxSize > storedMaxSize) {
                        mapZones.add(index, newZone);
                        break;
                    } else if (index + 1 == mapZones.size()) {
                        mapZones.add(newZone);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at addZoneToList", e);
        }
    }

    /**
     * Builds one opaque colour per distinct rate. ratio = (rate − min) / range places each rate
     * between 0 and 1, and the preferred theme maps that ratio to a colour; an unknown theme
     * leaves the colour black.
     */
    public void setupDrawing() {
        try {
            zonesBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            coverageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            machineBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            ctrlValArr = new double[numberOfCtrlValues];
            colorValArr = new int[numberOfCtrlValues];
            ctrlRange = maxCtrlVal - minCtrlVal;

            for (int c = 0; c < numberOfCtrlValues; c++) {

                int red = 0;
                int grn = 0;
                int blu = 0;

                double ctrlVal = ctrlValList.get(c);
                // With a single rate, ctrlRange is 0, so the midpoint colour is used.
                double ratio = 0.5;
                if (numberOfCtrlValues > 1) {
                    ratio = (ctrlVal - minCtrlVal) / ctrlRange;
                }

                // The theme preference is read again for each rate, defaulting to "green".
                String mapTheme = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("mapTheme", "green");
                switch (mapTheme) {

                    case "redGreen":
                        // Red to yellow to green: ratio 0.25 gives (255, 127, 0) and ratio 0.75
                        // gives (128, 255, 0).
                        if (ratio < 0.5) {
                            // Red (255, 0, 0) to Yellow (255, 255, 0)
                            red = 255;
                            grn = (int) ((ratio * 2) * 255);
                            blu = 0;
                        } else {
                            // Yellow (255, 255, 0) to Green (0, 255, 0)
                            red = 255 - (int) (((ratio - 0.5) * 2) * 255);
                            grn = 255;
                            blu = 0;
                        }
                        break;

                    case "green":
                        // Ratio 0 gives light (220, 255, 200), ratio 0.5 gives (100, 255, 80), and
                        // ratio 1 gives (100, 215, 80).
                        if (ratio < 0.5) {
                            // Light green (220, 255, 200) to Green (100, 255, 80)
                            red = 100;
                            grn = 255;
                            blu = 80;
                            red += (int) (((0.5 - ratio) * 2) * 120);
                            blu += (int) (((0.5 - ratio) * 2) * 120);
                        } else {
                            // Green (100, 255, 80) to darker Green (100, 215, 80)
                            red = 100;
                            grn = 255;
                            blu = 80;
                            grn -= (int) (((ratio - 0.5) * 2) * 40);
                        }
                        break;

                    case "grey":
                        red = 230;
                        grn = 230;
                        blu = 230;
                        red -= (int) (ratio * 60);
                        grn -= (int) (ratio * 60);
                        blu -= (int) (ratio * 60);
                        break;

                }

                // Packs ARGB with full alpha: (255, 127, 0) becomes 0xFFFF7F00. Full alpha lets a
                // zone pixel never read as transparent, and the colour lookups match exactly.
                int newColor = 0xff000000; // Opaque black
                newColor = newColor | (red << 16);
                newColor = newColor | (grn << 8);
                newColor = newColor | (blu);

                ctrlValArr[c] = ctrlVal;
                colorValArr[c] = newColor;
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at setupDrawing", e);
        }
    }

    /**
     * Redraws every zone into a fresh bitmap using the current zoom and drag. Each zone's colour
     * comes from matching its rate in ctrlValArr; with no match it uses fully transparent white.
     */
    public void drawMap() {
        try {
            // Recycling before the next createBitmap frees the previous frame's pixels at once
            // instead of waiting for collection.
            zonesBitmap.recycle();
            zonesBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(zonesBitmap);

            mPaint.setStyle(Paint.Style.FILL);
            // Even-odd fill keeps self-intersecting rings drawing their alternating areas instead
            // of a solid block.
            path.setFillType(Path.FillType.EVEN_ODD);

            // Draw largest zones first (in descending max size order)
            for (int i = 0; i < mapZones.size(); i++) {

                zone thisZone = mapZones.get(i);

                double ctrlVal = thisZone.getCtrlVal();

                int pointer = 0;
                // Transparent fallback: a rate missing from the table is not painted.
                int colorVal = 0x00FFFFFF;
                for (double val : ctrlValArr) {
                    if (val == ctrlVal) {
                        colorVal = colorValArr[pointer];
                        break;
                    }
                    pointer++;
                }
                mPaint.setColor(colorVal);

                poly thisPerim = thisZone.getPerimeter();

                List<Double> perimYvalues = thisPerim.getYvalues();
                List<Double> perimXvalues = thisPerim.getXvalues();

                // The ring is not closed explicitly; a filled path closes itself back to the first
                // point.
                path.moveTo(displayShiftsX(perimXvalues.get(0)), displayShiftsY(perimYvalues.get(0)));
                for (int j = 1; j < perimYvalues.size(); j++) {
                    path.lineTo(displayShiftsX(perimXvalues.get(j)), displayShiftsY(perimYvalues.get(j)));
                }
                canvas.drawPath(path, mPaint);
                path.reset();

                int totalHoles = thisZone.getTotalHoles();
                if (totalHoles > 0) {
                    // Holes are painted opaque white over the zone. White matches no theme colour,
                    // so rate lookups there return 0. Smaller zones drawn later can still fill a
                    // hole.
                    mPaint.setColor(Color.rgb(255, 255, 255));
                    List<poly> holes = thisZone.getHoles();
                    for (int h = 0; h < totalHoles; h++) {

                        poly thisHole = holes.get(h);

                        List<Double> holeYvalues = thisHole.getYvalues();
                        List<Double> holeXvalues = thisHole.getXvalues();

                        path.moveTo(displayShiftsX(holeXvalues.get(0)), displayShiftsY(holeYvalues.get(0)));
                        for (int j = 1; j < holeYvalues.size(); j++) {
                            path.lineTo(displayShiftsX(holeXvalues.get(j)), displayShiftsY(holeYvalues.get(j)));
                        }
                        canvas.drawPath(path, mPaint);
                        path.reset();
                    }
                }
            }
            mMapView.setAlpha(1f);
            mMapView.setImageBitmap(zonesBitmap);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at drawMap", e);
        }
    }

    /**
     * Example: 0.01° east of mapMinLon, with scale 48,725, sphereToFlat 0.616 and padX 180, gives
     * 300 + 180 = x 480.
     */
    public double lonToGrid(double val) {
        return (((val - mapMinLon) * scaleToGrid) * sphereToFlat) + mapPaddingX;
    }

    /**
     * Grid y increases northward, unlike screen y; displayShiftsY flips it.
     */
    public double latToGrid(double val) {
        return ((val - mapMinLat) * scaleToGrid) + mapPaddingY;
    }

    /**
     * Screen x = grid x × zoom + dragX; every drawing and hit test goes through this so that all
     * layers line up.
     */
    public float displayShiftsX(double val) {
        return (float) (val * zoom + dragX);
    }

    public float displayShiftsY(double val) {
        // Flips y so north is at the top: with height 600, grid y 100 becomes 500 at zoom 1 before
        // dragY is added.
        val = (bitmapHeight - val);
        val *= zoom;
        return (float) (val + dragY);
    }

    /**
     * Draws a fixed-size marker (black ring 12 px, white 10 px, black dot 3 px) at the machine
     * position; its size does not change with zoom.
     */
    public void drawMachine() {
        try {
            // Unlike logCoverage, this skips the marker when either coordinate alone is 0.
            if (machineLat == 0 || machineLon == 0) return;
            machineBitmap.recycle();
            machineBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(machineBitmap);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true); // anti-alias on circles only
            float x = displayShiftsX(machineX);
            float y = displayShiftsY(machineY);
            mPaint.setColor(Color.rgb(0, 0, 0));
            // Anti-aliasing is turned on only for the circles and off again afterwards, because
            // the shared paint also fills zone and coverage polygons.
            canvas.drawCircle(x, y, 12, mPaint);
            mPaint.setColor(Color.rgb(255, 255, 255));
            canvas.drawCircle(x, y, 10, mPaint);
            mPaint.setColor(Color.rgb(0, 0, 0));
            canvas.drawCircle(x, y, 3, mPaint);
            mPaint.setAntiAlias(false); // anti-alias off
            mMachineView.setAlpha(1f);
            mMachineView.setImageBitmap(machineBitmap);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at drawMachine", e);
        }
    }

    /**
     * Appends one implement cross-section per tick of real movement. A sharp turn or a lost fix
     * starts a new strip. Queues of trailing points make the rear of the implement follow the
     * driven path the way a trailed boom does.
     */
    public void logCoverage() {
        try {
            // Without a fix, the next valid fix starts a new strip instead of joining across the
            // gap.
            if (machineLat == 0 && machineLon == 0) {
                newSwath = true;
                drawImplement = false;
                return;
            }
            // On the first fix there is no previous point to take a heading from.
            if (lastMachineLat == 0 && lastMachineLon == 0) {
                newSwath = true;
                drawImplement = false;
                return;
            }
            // With no movement nothing is logged; drawImplement keeps its value, so the bar stays
            // drawn.
            if (machineLat == lastMachineLat && machineLon == lastMachineLon) return;
            drawImplement = true;
            // The warning repeats on every tick above 358000 entries; logging stops at 359990,
            // which leaves room for the pointer increments before the 360000 capacity.
            if (logCoverPtr > 358000) toastMessage("Coverage file too large, please delete coverage");
            if (logCoverPtr > 359990) return;
            double movedX = machineX - lastMachineX;
            double movedY = machineY - lastMachineY;
            // Heading of the last move in grid space, normalised to [0, 2π): 0 is east and π/2 is
            // north.
            double machineHeading = Math.atan2(movedY, movedX);
            if (machineHeading < 0) machineHeading = twoPi + machineHeading;
            // A new strip starts when the heading has turned more than 90° from the last one; the
            // four branches handle wrap-around at 0/2π. Example: last 0.2, new 3.0 lies between
            // 1.77 and 4.91, so a new strip starts. Example: last 6.0, new 0.1 is not above 1.29,
            // so the strip continues.
            if (lastHeading < halfPi) {
                if (machineHeading > lastHeading + halfPi && machineHeading < lastHeading + oneAndHalfPi) {
                    newSwath = true;
                }
            } else if (lastHeading < pi) {
                if (machineHeading > lastHeading + halfPi || machineHeading < lastHeading - halfPi) {
                    newSwath = true;
                }
            } else if (lastHeading < oneAndHalfPi) {
                if (machineHeading > lastHeading + halfPi || machineHeading < lastHeading - halfPi) {
                    newSwath = true;
                }
            } else {
                if (machineHeading < lastHeading - halfPi && machineHeading > lastHeading - oneAndHalfPi) {
                    newSwath = true;
                }
            }
            lastHeading = machineHeading;
            // Machine length and half width converted from metres to grid pixels with
            // metresToGrid.
            double machineLengthGrid = machineLengthM * metresToGrid;
            double halfWidthGrid = (coverWidthM * 0.5) * metresToGrid;
            // A new strip clears every queue and sum, so anchors from the old track cannot pull
            // the implement sideways.
            if (newSwath) {
                fifoShortAnchorX.clear();
                fifoShortAnchorY.clear();
                fifoShortAnchorCounter = 0;
                fifoLongAnchorX.clear();
                fifoLongAnchorY.clear();
                fifoLongAnchorCounter = 0;
                fifoAveShortAnchorX.clear();
                fifoAveShortAnchorY.clear();
                fifoAveShortAnchorCounter = 0;
                sumShortAnchorX = 0;
                sumShortAnchorY = 0;
                // The strip starts one machine length behind the current position along the
                // heading. That point also seeds both anchors.
                lastMachineX = machineX - ((Math.cos(machineHeading) * machineLengthGrid));
                lastMachineY = machineY - ((Math.sin(machineHeading) * machineLengthGrid));
                shortAnchorX = lastMachineX;
                shortAnchorY = lastMachineY;
                longAnchorX = lastMachineX;
                longAnchorY = lastMachineY;
                // cover2 is offset perpendicular to the right of travel and cover1 mirrors it.
                // Heading east (0): cover2 = rear + (0, −halfWidth), which lies south.
                double cover2Xstart = lastMachineX + (Math.sin(machineHeading) * halfWidthGrid);
                double cover2Ystart = lastMachineY - (Math.cos(machineHeading) * halfWidthGrid);
                double cover1Xstart = lastMachineX + (lastMachineX - cover2Xstart);
                double cover1Ystart = lastMachineY + (lastMachineY - cover2Ystart);
                boolean incPtr = true;
                // If the current entry is already a break, it is reused instead of advancing, so
                // back-to-back breaks take one slot. The new entry is itself a break, so no quad
                // joins it to the previous strip.
                if (logLat[logCoverPtr] == 0 && logLon[logCoverPtr] == 0) incPtr = false;
                if (incPtr) ++logCoverPtr;
                cover1x[logCoverPtr] = cover1Xstart;
                cover1y[logCoverPtr] = cover1Ystart;
                cover2x[logCoverPtr] = cover2Xstart;
                cover2y[logCoverPtr] = cover2Ystart;
                coverVal[logCoverPtr] = actualFlowLHa;
                logLat[logCoverPtr] = 0;
                logLon[logCoverPtr] = 0;
                newSwath = false;
                return;
            }
            // Three interpolated points plus the current one go into each queue every tick, so the
            // anchors move smoothly even when fixes are far apart.
            fifoShortAnchorX.add(lastMachineX + ((machineX - lastMachineX) * 0.25));
            fifoShortAnchorY.add(lastMachineY + ((machineY - lastMachineY) * 0.25));
            fifoShortAnchorX.add(lastMachineX + ((machineX - lastMachineX) * 0.5));
            fifoShortAnchorY.add(lastMachineY + ((machineY - lastMachineY) * 0.5));
            fifoShortAnchorX.add(lastMachineX + ((machineX - lastMachineX) * 0.75));
            fifoShortAnchorY.add(lastMachineY + ((machineY - lastMachineY) * 0.75));
            fifoShortAnchorX.add(machineX);
            fifoShortAnchorY.add(machineY);
            fifoShortAnchorCounter += 4;
            fifoLongAnchorX.add(lastMachineX + ((machineX - lastMachineX) * 0.25));
            fifoLongAnchorY.add(lastMachineY + ((machineY - lastMachineY) * 0.25));
            fifoLongAnchorX.add(lastMachineX + ((machineX - lastMachineX) * 0.5));
            fifoLongAnchorY.add(lastMachineY + ((machineY - lastMachineY) * 0.5));
            fifoLongAnchorX.add(lastMachineX + ((machineX - lastMachineX) * 0.75));
            fifoLongAnchorY.add(lastMachineY + ((machineY - lastMachineY) * 0.75));
            fifoLongAnchorX.add(machineX);
            fifoLongAnchorY.add(machineY);
            fifoLongAnchorCounter += 4;
            // Pops every point at least 0.9 machine lengths behind; the last one popped becomes
            // the short anchor, and it joins a 4-point running average.
            while (fifoShortAnchorCounter > 0) {
                double distanceToOldestPoint = Math.hypot(machineX - fifoShortAnchorX.getFirst(), machineY - fifoShortAnchorY.getFirst());
                if (distanceToOldestPoint >= machineLengthGrid * 0.9) {
                    shortAnchorX = fifoShortAnchorX.removeFirst();
                    shortAnchorY = fifoShortAnchorY.removeFirst();
                    fifoShortAnchorCounter -= 1;
                    fifoAveShortAnchorX.add(shortAnchorX);
                    fifoAveShortAnchorY.add(shortAnchorY);
                    fifoAveShortAnchorCounter += 1;
                    sumShortAnchorX += shortAnchorX;
                    sumShortAnchorY += shortAnchorY;
                    if (fifoAveShortAnchorCounter > 4) {
                        sumShortAnchorX -= fifoAveShortAnchorX.removeFirst();
                        sumShortAnchorY -= fifoAveShortAnchorY.removeFirst();
                        fifoAveShortAnchorCounter -= 1;
                    }
                } else {
                    break;
                }
            }
            // Same popping at 1.7 machine lengths for the long anchor, which sets the direction of
            // the cross-section.
            while (fifoLongAnchorCounter > 0) {
                double distanceToOldestPoint = Math.hypot(machineX - fifoLongAnchorX.getFirst(), machineY - fifoLongAnchorY.getFirst());
                if (distanceToOldestPoint >= machineLengthGrid * 1.7) {
                    longAnchorX = fifoLongAnchorX.removeFirst();
                    longAnchorY = fifoLongAnchorY.removeFirst();
                    fifoLongAnchorCounter -= 1;
                } else {
                    break;
                }
            }
            double aveAnchorX;
            double aveAnchorY;
            // Until a short anchor has been popped, the previous position stands in for the
            // average.
            if (fifoAveShortAnchorCounter == 0) {
                aveAnchorX = lastMachineX;
                aveAnchorY = lastMachineY;
            } else {
                aveAnchorX = sumShortAnchorX / fifoAveShortAnchorCounter;
                aveAnchorY = sumShortAnchorY / fifoAveShortAnchorCounter;
            }
            double anchorDeltaX = aveAnchorX - machineX;
            double anchorDeltaY = aveAnchorY - machineY;
            double headingToAnchorPoint = Math.atan2(anchorDeltaY, anchorDeltaX);
            if (headingToAnchorPoint < 0) headingToAnchorPoint = twoPi + headingToAnchorPoint;
            // Rear centre is one machine length from the machine toward the averaged anchor; on
            // curves it therefore lies inside the driven arc, like a trailed implement.
            double centerRearX = machineX + (Math.cos(headingToAnchorPoint) * machineLengthGrid);
            double centerRearY = machineY + (Math.sin(headingToAnchorPoint) * machineLengthGrid);
            double deltaSwathX = longAnchorX - machineX;
            double deltaSwathY = longAnchorY - machineY;
            // The angle points backward, toward the long anchor. For travel east it is π, which
            // again puts cover2 south, on the right, matching the new-strip start.
            double swathAngle = Math.atan2(deltaSwathY, deltaSwathX);
            if (swathAngle < 0) swathAngle = twoPi + swathAngle;
            double cover2Xstart = centerRearX - (Math.sin(swathAngle) * halfWidthGrid);
            double cover2Ystart = centerRearY + (Math.cos(swathAngle) * halfWidthGrid);
            double cover1Xstart = centerRearX + (centerRearX - cover2Xstart);
            double cover1Ystart = centerRearY + (centerRearY - cover2Ystart);
            double tempLat = machineLat;
            double tempLon = machineLon;
            // With the controller's master off or no flow, the entry is stored as a break, so this
            // stretch is not painted as covered.
            if (!ecuMasterOn) {
                tempLat = 0;
                tempLon = 0;
            }
            if (actualFlowLHa <= 0) {
                tempLat = 0;
                tempLon = 0;
            }
            boolean incPtr = true;
            // A real position always advances the pointer; a break after a break overwrites it in
            // place.
            if (tempLat == 0 && tempLon == 0 && logLat[logCoverPtr] == 0 && logLon[logCoverPtr] == 0) incPtr = false;
            if (incPtr) ++logCoverPtr;
            cover1x[logCoverPtr] = cover1Xstart;
            cover1y[logCoverPtr] = cover1Ystart;
            cover2x[logCoverPtr] = cover2Xstart;
            cover2y[logCoverPtr] = cover2Ystart;
            coverVal[logCoverPtr] = actualFlowLHa;
            logLat[logCoverPtr] = tempLat;
            logLon[logCoverPtr] = tempLon;
        } catch (Exception e) {
            if (logging) Log.d("console", "error at logCoverage", e);
        }
    }

    /**
     * Repaints the whole log every tick with the current view: for each entry not marked as a
     * break, a quad from the previous cross-section to this one, in semi-transparent blue whatever
     * the logged flow.
     */
    public void drawCoverage() {
        try {
            coverageBitmap.recycle();
            coverageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(coverageBitmap);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.argb(127, 0, 180, 255));
            // Starts at 0 because entry i draws from entry i−1; when logCoverPtr is 0, no quads
            // are drawn.
            int drawCoverPtr = 0;
            while (true) {
                if (drawCoverPtr == logCoverPtr) break;
                drawCoverPtr += 1;
                // A break entry ends the previous strip; the next entry draws from the break's
                // cross-section.
                if (logLat[drawCoverPtr] == 0 && logLon[drawCoverPtr] == 0) continue;
                path.moveTo(displayShiftsX(cover2x[drawCoverPtr - 1]), displayShiftsY(cover2y[drawCoverPtr - 1]));
                path.lineTo(displayShiftsX(cover1x[drawCoverPtr - 1]), displayShiftsY(cover1y[drawCoverPtr - 1]));
                path.lineTo(displayShiftsX(cover1x[drawCoverPtr]), displayShiftsY(cover1y[drawCoverPtr]));
                path.lineTo(displayShiftsX(cover2x[drawCoverPtr]), displayShiftsY(cover2y[drawCoverPtr]));
                canvas.drawPath(path, mPaint);
                path.reset();
            }
            // After the loop drawCoverPtr equals logCoverPtr, so the bar is the newest
            // cross-section, with a line from its centre to the machine.
            if (drawImplement) {
                mPaint.setColor(Color.rgb(0, 0, 0));
                float p1x = displayShiftsX(cover1x[drawCoverPtr]);
                float p1y = displayShiftsY(cover1y[drawCoverPtr]);
                float p2x = displayShiftsX(cover2x[drawCoverPtr]);
                float p2y = displayShiftsY(cover2y[drawCoverPtr]);
                canvas.drawLine(p1x, p1y, p2x, p2y, mPaint);
                float centerX = (p1x + p2x) * 0.5f;
                float centerY = (p1y + p2y) * 0.5f;
                float x = displayShiftsX(machineX);
                float y = displayShiftsY(machineY);
                canvas.drawLine(centerX, centerY, x, y, mPaint);
            }
            mCoverageView.setImageBitmap(coverageBitmap);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at drawCoverage", e);
        }
    }

    /**
     * Restores the log saved for the active map id. Each segmentData entry is [cover1x, cover1y,
     * cover2x, cover2y, lat, lon, flow], the order writeCoverFile uses; without a file the log
     * starts empty.
     */
    public void readCoverFile() {
        try {
            String fileName;
            int activeRxMapId = getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("activeRxMapId", 0);
            // One file per map id, so switching maps never mixes coverage between them.
            fileName = "rxRecordingFile" + activeRxMapId;
            File file = getFileStreamPath(fileName);
            if (file == null || !file.exists()) return;
            FileInputStream fis = openFileInput(fileName);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            String fileString = new String(buffer, "UTF-8");
            JSONObject myObject = new JSONObject(fileString);
            JSONArray pointsArray = myObject.getJSONArray("segmentData");
            int segIndex = 0;
            for (segIndex = 0; segIndex < pointsArray.length(); segIndex++) {
                JSONArray segmentData = pointsArray.getJSONArray(segIndex);
                cover1x[segIndex] = segmentData.getDouble(0);
                cover1y[segIndex] = segmentData.getDouble(1);
                cover2x[segIndex] = segmentData.getDouble(2);
                cover2y[segIndex] = segmentData.getDouble(3);
                logLat[segIndex] = segmentData.getDouble(4);
                logLon[segIndex] = segmentData.getDouble(5);
                coverVal[segIndex] = segmentData.getDouble(6);
                logCoverPtr = segIndex;
            }
            // Sets the pointer to the index of the last loaded entry, for example 3 after 4
            // entries.
            logCoverPtr = segIndex - 1;
        } catch (Exception e) {
            if (logging) Log.d("console", "error at readCoverFile", e);
        }
    }

    /**
     * Saves entries 0 through logCoverPtr inclusive. Positions are stored in grid pixels, so they
     * line up on reload only while the map bounds and bitmap size produce the same projection.
     */
    public void writeCoverFile() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray pointsArray = new JSONArray();
            int ptr = 0;
            while (true) {
                // Stops one past the last written index, since logCoverPtr is an index, not a
                // count.
                if (ptr == logCoverPtr + 1) break;
                JSONArray arr = new JSONArray();
                arr.put(cover1x[ptr]);
                arr.put(cover1y[ptr]);
                arr.put(cover2x[ptr]);
                arr.put(cover2y[ptr]);
                arr.put(logLat[ptr]);
                arr.put(logLon[ptr]);
                arr.put(coverVal[ptr]);
                pointsArray.put(arr);
                ptr += 1;
            }
            jsonObject.put("segmentData", pointsArray);
            String fileName;
            int activeRxMapId = getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("activeRxMapId", 0);
            fileName = "rxRecordingFile" + activeRxMapId;

            String fileContents = jsonObject.toString();
            // try-with-resources closes the stream even when the write fails; the failure then
            // reaches the outer catch.
            try (FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                outputStream.write(fileContents.getBytes());
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at writeCoverFile", e);

        }
    }

    /**
     * Doubles the zoom until the implement is at least 20 px wide on screen, up to 256, keeping
     * the centre fixed like the zoom button. Example: 12 m at 0.438 px/m is 5.3 px; zoom 4 gives
     * 21 px, so zoom stops at 4.
     */
    public void autoZoom() {
        try {
            if (coverWidthM == 0) return;
            if (zoom == 256) return;
            // With a zero width from the controller this returns before the loop, so the loop
            // always has a positive width to grow.
            while ((coverWidthM * metresToGrid) * zoom < 20) {
                zoom *= 2;
                dragX = halfBitmapWidth - dragX;
                dragX *= 2;
                dragX = -dragX + halfBitmapWidth;
                dragY = halfBitmapHeight - dragY;
                dragY *= 2;
                dragY = -dragY + halfBitmapHeight;
                if (zoom == 256) break;
            }
            // Centring after zooming lands the machine in the middle at the new scale.
            focusOnMachine();
            drawMap();
            drawMachine();
            drawCoverage();
        } catch (Exception e) {
            if (logging) Log.d("console", "error at autoZoom", e);
        }
    }

    /**
     * Posts one command per tick and handles the reply asynchronously. Callbacks run on an OkHttp
     * thread, so every view change goes through runOnUiThread. The finally block schedules the
     * next tick whether or not building the request succeeded.
     */
    public void syncWithEcu() {
        try {
            // The controller URL comes from preferences, with a built-in default when the key is
            // absent.
            OkHttpClient client = new OkHttpClient();
            String postUrl = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/command");

            // ctrlVal is sent scaled by 100 and truncated: 85.5 L/ha becomes 8550.
            targetFlowLHaX100 = (int) (ctrlVal * 100);
            int command = getResources().getInteger(R.integer.cmdRefreshWorkScreenMaps);
            JSONObject jsonObject = new JSONObject();
            jsonObject = JsonHelper.addJson(jsonObject, "command", command);
            jsonObject = JsonHelper.addJson(jsonObject, "targetFlow", targetFlowLHaX100);
            jsonObject = JsonHelper.addJson(jsonObject, "minFlow", minFlowRate);

            boolean sec1Flag = false;
            // A section gets its bit only when master is on, there is no overlap and the section
            // is not disabled; in auto mode it also needs a non-zero target, so zones with no rate
            // switch it off.
            if (masterOn && !overlapping && !section1Disabled) sec1Flag = true;
            if (!workModeManual) if (targetFlowLHaX100 == 0) sec1Flag = false;
            section1On = sec1Flag;
            boolean sec2Flag = false;
            if (masterOn && !overlapping && !section2Disabled) sec2Flag = true;
            if (!workModeManual) if (targetFlowLHaX100 == 0) sec2Flag = false;
            section2On = sec2Flag;
            boolean sec3Flag = false;
            if (masterOn && !overlapping && !section3Disabled) sec3Flag = true;
            if (!workModeManual) if (targetFlowLHaX100 == 0) sec3Flag = false;
            section3On = sec3Flag;

            // Bit layout: 0x1 master toggle, 0x2/0x4/0x8 sections 1–3, 0x10/0x20 left/right fence,
            // 0x40/0x80 manual increase/decrease, 0x200 manual mode; 0x400 is set on every
            // request.
            int flags = 0;
            if (masterPressed) flags |= 0x1;
            if (sec1Flag) flags |= 0x2;
            if (sec2Flag) flags |= 0x4;
            if (sec3Flag) flags |= 0x8;
            if (leftFenceOn) flags |= 0x10;
            if (rightFenceOn) flags |= 0x20;
            if (manualIncPressure) flags |= 0x40;
            if (manualDecPressure) flags |= 0x80;
            if (workModeManual) flags |= 0x200;
            flags |= 0x400;

            jsonObject = JsonHelper.addJson(jsonObject, "cmdFlags", flags);
            String jsonString = jsonObject.toString();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);

            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            // Cleared once the request is built, so the toggle goes out once; if building failed
            // earlier, it stays set for the next tick.
            masterPressed = false;

            // enqueue returns at once, and the answer comes back on an OkHttp thread.
            client.newCall(request).enqueue(new Callback() {

                // On the first failure after being online, the position is reset to (0,0); getGps
                // then stops taking it and keeps the last known position.
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    if (comsOnline) {
                        comsOnline = false;
                        ecuLat = 0;
                        ecuLon = 0;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((ImageView) findViewById(R.id.wsmComsImage)).setImageResource(R.drawable.resized_cross);
                            }
                        });
                    }
                }

                // The body is read once as a string and handed to both parsers, each of which
                // builds its own JSONObject.
                public void onResponse(Call call, Response response) throws IOException {
                    if (!comsOnline) {
                        comsOnline = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((ImageView) findViewById(R.id.wsmComsImage)).setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }

                    if (response.body() != null) {
                        String responseStr = response.body().string();
                        showReadings(responseStr);
                        showAlerts(responseStr);
                    }
                }
            });
        } catch (Exception e) {
            if (logging) Log.d("console", "error at syncWithEcu", e);
        } finally {
            restartProcessLoop();
        }
    }

    /**
     * Runs on the callback thread and applies the controller's state. Each field updates only when
     * its key is present, except actual flow and total width, which are recomputed from whatever
     * keys the response holds.
     */
    void showReadings(String responseStr) {
        try {
            JSONObject ecuData = new JSONObject(responseStr);
            int flags = 0;
            // Bit 0x1 is master on and 0x400 is holding minimum flow; in setupFlags, 0x1/0x2 are
            // the fence jets and 0x4/0x8 sections 2 and 3.
            if (ecuData.has("cpuToWifiFlags")) {
                flags = ecuData.getInt("cpuToWifiFlags");
                ecuMasterOn = ((flags & 0x1) == 0x1);
                holdingMinFlow = ((flags & 0x400) == 0x400);
            }
            if (ecuData.has("setupFlags")) {
                flags = ecuData.getInt("setupFlags");
                hasLeftFenceJet = ((flags & 0x1) == 0x1);
                hasRightFenceJet = ((flags & 0x2) == 0x2);
                hasSection2 = ((flags & 0x4) == 0x4);
                hasSection3 = ((flags & 0x8) == 0x8);
            }
            double actualFlowLHaX100 = 0;
            if (ecuData.has("actualFlowLHaX100")) {
                actualFlowLHaX100 = ecuData.getDouble("actualFlowLHaX100");
            }
            // Within 6 % of target, the display shows the mean of target and actual; otherwise it
            // shows the raw actual. Target 10000 and actual 9500 differ by 500 ≤ 600, giving 97.5
            // L/ha; actual 9000 gives 90.0.
            double flowError = Math.abs(targetFlowLHaX100 - actualFlowLHaX100);
            if (flowError <= targetFlowLHaX100 * 0.06) {
                actualFlowLHa = (targetFlowLHaX100 + actualFlowLHaX100) * 0.005;
            } else {
                actualFlowLHa = actualFlowLHaX100 * 0.01;
            }
            if (ecuData.has("pressureBarX100")) {
                actualPressureBar = ecuData.getDouble("pressureBarX100") * 0.01;
            }
            if (ecuData.has("hectareCounterFlt")) {
                ecuHectares = ecuData.getDouble("hectareCounterFlt");
            }
            if (ecuData.has("tankLevelLitresFlt")) {
                tankLevelLitres = ecuData.getDouble("tankLevelLitresFlt");
            }

            // Width is the sum of the section widths present, in millimetres; a response with none
            // sets coverWidthM to 0, and autoZoom then does nothing.
            double tempWidth = 0;
            if (ecuData.has("section1WidthMm")) {
                tempWidth += ecuData.getInt("section1WidthMm");
            }
            if (ecuData.has("section2WidthMm")) {
                tempWidth += ecuData.getInt("section2WidthMm");
            }
            if (ecuData.has("section3WidthMm")) {
                tempWidth += ecuData.getInt("section3WidthMm");
            }
            coverWidthM = tempWidth * 0.001;

            if (ecuData.has("gpsDistanceMm")) {
                machineLengthM = ecuData.getDouble("gpsDistanceMm") * 0.001;
            }
            if (ecuData.has("gpsSpeedMmPerSec")) {
                // mm/s × 0.0036 gives km/h: 2778 mm/s shows 10.0.
                gpsSpeedKph = ecuData.getDouble("gpsSpeedMmPerSec") * 0.0036;
            }
            // Latitude and longitude arrive as strings; an unparsable value is ignored and the
            // previous one is kept.
            if (ecuData.has("gpsLat")) {
                String str = ecuData.getString("gpsLat");
                try {
                    ecuLat = Double.parseDouble(str);
                } catch (Exception e) {}
            }
            if (ecuData.has("gpsLon")) {
                String str = ecuData.getString("gpsLon");
                try {
                    ecuLon = Double.parseDouble(str);
                } catch (Exception e) {}
            }
            // View updates must run on the UI thread; this block also drives the master display
            // from the controller's reported state.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (workModeManual == false) {
                        if (masterOn && holdingMinFlow) {
                            ((TextView) findViewById(R.id.wsmActualValText)).setText("Min Flow");
                            ((ImageView) findViewById(R.id.wsmActualValIcon)).setImageResource(R.drawable.resized_gauge_min);
                        } else {
                            ((TextView) findViewById(R.id.wsmActualValText)).setText(String.format(Locale.US, "%.0f", actualFlowLHa));
                            ((ImageView) findViewById(R.id.wsmActualValIcon)).setImageResource(R.drawable.resized_output_litres);
                        }
                    }
                    ((TextView) findViewById(R.id.wsmKphText)).setText(String.format(Locale.US, "%.1f", gpsSpeedKph));
                    ((TextView) findViewById(R.id.wsmTankLevelText)).setText(String.format(Locale.US, "%.0f", tankLevelLitres));
                    ((TextView) findViewById(R.id.wsmSprayPressureText)).setText(String.format(Locale.US, "%.1f", actualPressureBar));
                    // Below 0.1 ha the counter shows "0" instead of "0.0" or a tiny fraction.
                    if (ecuHectares < 0.1) {
                        ((TextView) findViewById(R.id.wsmHectaresText)).setText("0");
                    } else {
                        ((TextView) findViewById(R.id.wsmHectaresText)).setText(String.format(Locale.US, "%.1f", ecuHectares));
                    }

                    // The controller's master state overrides any local toggle, so the master
                    // button only requests a change.
                    masterOn = ecuMasterOn;
                    if (masterOn) {
                        ((ImageView) findViewById(R.id.wsmMasterIcon)).setImageResource(R.drawable.resized_tick);
                        findViewById(R.id.wsmHomeIcon).setAlpha(0.2f);
                        findViewById(R.id.wsmHomeText).setAlpha(0.2f);
                        findViewById(R.id.wsmZoomResetBtn).setVisibility(View.INVISIBLE);
                        findViewById(R.id.wsmZoomFocusBtn).setVisibility(View.INVISIBLE);
                        findViewById(R.id.wsmSettingsBtn).setVisibility(View.INVISIBLE);
                        focusOnMachine = true;
                        // autoZoom runs only on the off-to-on edge, so manual zoom changes during
                        // work are not undone on every response.
                        if (!previousEcuMasterOn && ecuMasterOn) {
                            autoZoom();
                        }
                    } else {
                        ((ImageView) findViewById(R.id.wsmMasterIcon)).setImageResource(R.drawable.resized_cross);
                        findViewById(R.id.wsmHomeIcon).setAlpha(1f);
                        findViewById(R.id.wsmHomeText).setAlpha(1f);
                        findViewById(R.id.wsmZoomResetBtn).setVisibility(View.VISIBLE);
                        findViewById(R.id.wsmZoomFocusBtn).setVisibility(View.VISIBLE);
                        findViewById(R.id.wsmSettingsBtn).setVisibility(View.VISIBLE);
                    }
                    previousEcuMasterOn = ecuMasterOn;

                    // A missing fence jet shows the "nil" icon, and its toggle in onCreate ignores
                    // taps.
                    if (hasLeftFenceJet) {
                        if (leftFenceOn) {
                            ((ImageView) findViewById(R.id.wsmFenceLeftImage)).setImageResource(R.drawable.resized_jet_left_on);
                        } else {
                            ((ImageView) findViewById(R.id.wsmFenceLeftImage)).setImageResource(R.drawable.resized_jet_left_off);
                        }
                    } else {
                        // Show no left fence jet
                        ((ImageView) findViewById(R.id.wsmFenceLeftImage)).setImageResource(R.drawable.resized_jet_fence_nil);
                    }
                    if (hasRightFenceJet) {
                        if (rightFenceOn) {
                            ((ImageView) findViewById(R.id.wsmFenceRightImage)).setImageResource(R.drawable.resized_jet_right_on);
                        } else {
                            ((ImageView) findViewById(R.id.wsmFenceRightImage)).setImageResource(R.drawable.resized_jet_right_off);
                        }
                    } else {
                        // Show no right fence jet
                        ((ImageView) findViewById(R.id.wsmFenceRightImage)).setImageResource(R.drawable.resized_jet_fence_nil);
                    }
                    // Section icons reflect the flags computed in syncWithEcu: on, disabled by the
                    // operator, or simply off.
                    if (section1On) {
                        ((ImageView) findViewById(R.id.wsmSection1Image)).setImageResource(R.drawable.resized_jets2_on);
                    } else {
                        if (section1Disabled) {
                            ((ImageView) findViewById(R.id.wsmSection1Image)).setImageResource(R.drawable.resized_jets2_cross);
                        } else {
                            ((ImageView) findViewById(R.id.wsmSection1Image)).setImageResource(R.drawable.resized_jets2_off);
                        }
                    }
                    if (section2On) {
                        ((ImageView) findViewById(R.id.wsmSection2Image)).setImageResource(R.drawable.resized_jets2_on);
                    } else {
                        if (section2Disabled) {
                            ((ImageView) findViewById(R.id.wsmSection2Image)).setImageResource(R.drawable.resized_jets2_cross);
                        } else {
                            ((ImageView) findViewById(R.id.wsmSection2Image)).setImageResource(R.drawable.resized_jets2_off);
                        }
                    }
                    if (section3On) {
                        ((ImageView) findViewById(R.id.wsmSection3Image)).setImageResource(R.drawable.resized_jets2_on);
                    } else {
                        if (section3Disabled) {
                            ((ImageView) findViewById(R.id.wsmSection3Image)).setImageResource(R.drawable.resized_jets2_cross);
                        } else {
                            ((ImageView) findViewById(R.id.wsmSection3Image)).setImageResource(R.drawable.resized_jets2_off);
                        }
                    }
                    // Three sections show icons 2 and 3; two sections hide only icon 3; one
                    // section hides both.
                    if (hasSection3) {
                        findViewById(R.id.wsmSection3Image).setVisibility(View.VISIBLE);
                        findViewById(R.id.wsmSection2Image).setVisibility(View.VISIBLE);
                    } else if (hasSection2) {
                        findViewById(R.id.wsmSection3Image).setVisibility(View.GONE);
                        findViewById(R.id.wsmSection2Image).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.wsmSection3Image).setVisibility(View.GONE);
                        findViewById(R.id.wsmSection2Image).setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            if (logging) Log.d("console", "error at showReadings");
        }
    }

    /**
     * Decodes the alert bits, builds the message shown by the alert button, and sounds a
     * notification. While any alert stays active, the sound repeats once every five responses.
     */
    void showAlerts(String responseStr) {
        try {
            JSONObject ecuData = new JSONObject(responseStr);
            // Without the key, the alert flags keep their previous values.
            if (ecuData.has("alerts")) {
                int alerts = ecuData.getInt("alerts");
                alert0 = (((alerts) & 0x1) == 1);
                alert1 = (((alerts >>> 1) & 0x1) == 1);
                alert2 = (((alerts >>> 2) & 0x1) == 1);
                alert3 = (((alerts >>> 3) & 0x1) == 1);
                alert4 = (((alerts >>> 4) & 0x1) == 1);
                alert5 = (((alerts >>> 5) & 0x1) == 1);
                alert6 = (((alerts >>> 6) & 0x1) == 1);
            }
            // Only bits 0 and 1 add text; any other active bit shows the button with an empty
            // message.
            if (alert0 || alert1 || alert2 || alert3 || alert4 || alert5 || alert6) {

                alertString = "";
                if (alert0) alertString += "\nOutput rate not matching target rate\n";
                if (alert1) alertString += "\nSpray pressure not matching target pressure\n";

                // Plays at 0, sets the counter to 5, and the decrement below leaves 4; after four
                // more responses it is back at 0 and plays again.
                if (soundCounter == 0) {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone sound = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    sound.play();
                    soundCounter = 5;
                }
                soundCounter -= 1;

                runOnUiThread(new Runnable() {
                    public void run() {
                        findViewById(R.id.wsmAlertBtn).setVisibility(View.VISIBLE);
                    }
                });

            } else {
                // Once no alert is active, the button is hidden and the counter reset, so a new
                // alert sounds at once.
                if (findViewById(R.id.wsmAlertBtn).getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.wsmAlertBtn).setVisibility(View.INVISIBLE);
                        }
                    });
                }
                soundCounter = 0;
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at showAlerts");
        }
    }

}
