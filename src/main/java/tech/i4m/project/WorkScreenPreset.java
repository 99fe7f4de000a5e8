/*
 * Drives a spray ECU at a chosen preset rate with no field map, while drawing the machine and the
 * coverage it has sprayed. A self-rescheduling loop, rearmed every 800 ms from the finally block
 * of syncWithEcu, reads the ECU-reported position and converts it to a flat grid around a stored
 * origin. It then logs swath edge points into parallel arrays, redraws three stacked bitmaps and
 * tests for overlap with existing coverage. syncWithEcu posts the target rate and a bit field of
 * on/off states, and the asynchronous reply refreshes telemetry that the next loop reads. Coverage
 * is loaded from a JSON file at creation and saved on pause.
 */
package tech.i4m.project;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.ArrayDeque;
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

public class WorkScreenPreset extends AppCompatActivity
{

    /**
     * Gates every Log.d call in the catch blocks; with it false, exceptions in these methods are
     * swallowed without a trace.
     */
    private static boolean logging = false;
    /**
     * When true, getGps hands over to getSimGps, which starts from a fixed position and walks it
     * toward the last screen tap instead of using the ECU position.
     */
    private static boolean useGpsSimulator = false;

    /**
     * delayHandler runs one-off timed UI tasks (hiding the view controls, the second toast), while
     * loopHandler only ever holds the next pending processLoop run; onPause clears both.
     */
    Handler delayHandler;
    Handler loopHandler;
    /**
     * Filled with the real display size in onCreate and used only to size the bitmaps.
     */
    Point point;
    /**
     * Coordinates of the last single tap, halved to bitmap scale by gestureHandler; only getSimGps
     * reads them.
     */
    int tapX, tapY;

    private GestureDetector mGestureDetector;
    private LocationManager locationManager;
    private LocationListener locationListener;
    ImageView mMapView;  // background image (the grid)
    ImageView mCoverageView;  // coverage image
    ImageView mMachineView;  // machine image
    /**
     * A single Canvas is reused for all drawing; drawMachine and drawCoverage point it at a fresh
     * bitmap with setBitmap before they draw.
     */
    Canvas canvas;
    Paint mPaint;
    /**
     * Reused for each coverage quadrilateral and reset after every drawPath so shapes do not
     * accumulate.
     */
    Path path;

    /**
     * These flags are static, so they outlive any one instance of the activity; onCreate resets
     * most of them so a reopened screen starts with master, sections and pressure buttons off.
     */
    private static boolean pageOpen, comsOnline, focusOnMachine, workModeManual, masterPressed, masterOn, manualIncPressure, manualDecPressure;
    /**
     * The xOn flags are recomputed on every sync from master, overlap and the user's xDisabled
     * toggles; the fence flags are changed only by taps, and only when the ECU reports that jet.
     */
    private static boolean section1On, section1Disabled, section2On, section2Disabled, section3On, section3Disabled, leftFenceOn, rightFenceOn;
    /**
     * Set from the ECU's setupFlags in showReadings. onCreate resets hasSection2 and hasSection3
     * to true but does not touch the fence flags, so those keep whatever the last ECU reply
     * reported.
     */
    private static boolean hasSection2, hasSection3, hasLeftFenceJet, hasRightFenceJet;
    /**
     * Used only by the simulator, to seed its start position on the first call.
     */
    boolean initLatLon = true;

    /**
     * Values named Lat/Lon are degrees; values named X/Y are grid units that already include
     * shiftToGridX/Y. lastMachine* hold the previous loop's values so logCoverage can measure
     * movement.
     */
    double tabLat, tabLon, lastMachineLat, lastMachineLon, firstLat, firstLon, shiftToGridX, shiftToGridY, machineLat, machineLon, machineX, machineY, lastMachineX, lastMachineY;
    /**
     * zoom is a power of two from 1 to 256. dragX/dragY are bitmap-pixel offsets applied by
     * displayShiftsX/Y. The bitmap sizes are half the screen size.
     */
    int zoom, dragX, dragY, bitmapWidth, bitmapHeight, halfBitmapWidth, halfBitmapHeight;
    /**
     * overlapping is written by checkOverlap and switches all sections off in syncWithEcu;
     * autoShutoff is loaded from prefs and, when false, keeps overlapping false.
     */
    boolean drawImplement, initShiftToGrid, overlapping, autoShutoff;
    /**
     * Grid units per metre: a 12 m boom is 2.4 grid units, which is 2.4 bitmap pixels at zoom 1.
     */
    double metresToGrid = 0.2;
    /**
     * Degree differences are multiplied by this in latToGrid and lonToGrid: 0.2 × 111320 = 22264
     * grid units per degree.
     */
    double scaleToGrid = metresToGrid * 111320.0;
    /**
     * Cosine of the starting latitude, which shrinks longitude distances. It stays 1.0 until
     * logCoverage or readCoverFile sets it; at a latitude of -33 it is about 0.839.
     */
    double sphereToFlat = 1.0;

    Bitmap gridBitmap, coverageBitmap, machineBitmap;

    /**
     * Parallel arrays indexed by logCoverPtr. cover1/cover2 are the two boom-end points of a
     * logged step, coverVal is the flow rate, and logLat/logLon hold the position, or 0,0 for a
     * step that was not sprayed. Capacity is fixed at 360000 entries.
     */
    double[] cover1y = new double[360000];  // array for storing coverage region
    double[] cover1x = new double[360000];
    double[] cover2y = new double[360000];
    double[] cover2x = new double[360000];
    double[] coverVal = new double[360000];
    double[] logLat = new double[360000];
    double[] logLon = new double[360000];
    /**
     * Index of the last written entry, not a count. It stays 0 while the log is empty.
     */
    int logCoverPtr = 0;

    /**
     * Short anchor FIFO of interpolated recent positions. A point leaves once it is at least 0.9
     * machine lengths behind the machine, and it then becomes the short anchor.
     */
    ArrayDeque<Double> fifoShortAnchorX = new ArrayDeque<>();
    ArrayDeque<Double> fifoShortAnchorY = new ArrayDeque<>();
    /**
     * The counters mirror the sizes of their deques and gate the while loops in logCoverage.
     */
    int fifoShortAnchorCounter = 0;
    double shortAnchorX = 0.0;
    double shortAnchorY = 0.0;

    /**
     * The latest (at most 4) short anchors, with running sums, so their average can be taken
     * without iterating.
     */
    ArrayDeque<Double> fifoAveShortAnchorX = new ArrayDeque<>();
    ArrayDeque<Double> fifoAveShortAnchorY = new ArrayDeque<>();
    int fifoAveShortAnchorCounter = 0;
    double sumShortAnchorX = 0.0;
    double sumShortAnchorY = 0.0;

    /**
     * Long anchor FIFO with a 1.7 machine-length threshold; the last point removed sets the swath
     * direction.
     */
    ArrayDeque<Double> fifoLongAnchorX = new ArrayDeque<>();
    ArrayDeque<Double> fifoLongAnchorY = new ArrayDeque<>();
    int fifoLongAnchorCounter = 0;
    double longAnchorX = 0.0;
    double longAnchorY = 0.0;

    /**
     * Angle constants in radians; headings in logCoverage are kept in the range [0, 2π).
     */
    double pi = 3.14159265359;
    double halfPi = 1.5707963268;
    double twoPi = 6.28318530718;
    double oneAndHalfPi = 4.71238898038;

    /**
     * Volatile because showReadings writes these on the OkHttp callback thread while the loop
     * reads them on the UI thread. coverWidthM stays 0 until the first reply, so autoZoom does
     * nothing before then.
     */
    volatile double coverWidthM = 0.0;    // initialise width to 0
    volatile double machineLengthM = 0.0;
    /**
     * lastHeading is the direction of the previous logged move and is used to detect turns sharper
     * than 90 degrees. A true newSwath sends logCoverage into its reset branch.
     */
    double lastHeading = 0.0;
    boolean newSwath = true;

    /**
     * The preset rate times 100 as an int, for example "85.5" becomes 8550. showReadings also
     * reads it from the callback thread.
     */
    int targetFlowLHaX100 = 0;
    volatile boolean ecuMasterOn = false;
    volatile double actualFlowLHa = 0.0;
    double actualPressureBar = 0.0;
    double ecuHectares = 0.0;
    double tankLevelLitres = 0.0;
    double gpsSpeedKph = 0.0;
    /**
     * Last ECU position. onFailure resets it to 0,0 when comms drop, and getGps copies that into
     * machineLat/machineLon, which stops machine drawing and coverage logging.
     */
    volatile double ecuLat = 0.0;
    volatile double ecuLon = 0.0;

    /**
     * One flag per bit 0–6 of the ECU "alerts" field. Only alert0 and alert1 add text to
     * alertString.
     */
    boolean alert0 = false;
    boolean alert1 = false;
    boolean alert2 = false;
    boolean alert3 = false;
    boolean alert4 = false;
    boolean alert5 = false;
    boolean alert6 = false;
    /**
     * The text shown by the alert button. It is rebuilt only while some alert is active.
     */
    private String alertString = "";
    /**
     * Countdown that spaces out the alert sound; 0 means play on the next active-alert reply.
     */
    int soundCounter = 0;

    /**
     * Request code passed with the location permission request and checked again in
     * onRequestPermissionsResult.
     */
    private static final int permissionCode = 1;

    /**
     * minFlowRate is the raw int from prefs key minFlowLminX100 and is sent to the ECU without
     * scaling. holdingMinFlow comes from ECU flag bit 1024. presetRateStr is parsed on every sync,
     * so it must stay numeric.
     */
    private static double minFlowRate;
    private static boolean holdingMinFlow;
    private static String presetRateStr;

    /**
     * Builds the screen, wires every button, then starts drawing, GPS and the ECU loop. All later
     * state changes happen through these listeners and the repeating processLoop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_preset);

        // hide navigation bar (sticky immersive mode)
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode lets a swipe show the bars briefly before they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        // Both Handlers are created on the UI thread, so their posted runnables run on it and may
        // touch views directly.
        delayHandler = new Handler();
        loopHandler = new Handler();
        point = new Point();  // for screen size
        canvas = new Canvas();
        mPaint = new Paint();
        path = new Path();

        // Statics are reset here because a previous instance in the same process could have left
        // them set, for example with master still on.
        pageOpen = true;
        comsOnline = false;
        masterPressed = false;
        masterOn = false;
        workModeManual = false;
        minFlowRate = 0.0;
        holdingMinFlow = false;
        presetRateStr = "0";
        manualIncPressure = false;
        manualDecPressure = false;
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
        tabLat = 0.0;
        tabLon = 0.0;
        zoom = 1; // minimum zoom
        dragX = 0;
        dragY = 0;
        machineLat = 0.0;
        machineLon = 0.0;
        lastMachineLat = 0.0;
        lastMachineLon = 0.0;
        machineX = 0.0;
        machineY = 0.0;
        lastMachineX = 0.0;
        lastMachineY = 0.0;
        drawImplement = false;
        firstLat = 0.0;
        firstLon = 0.0;
        // A true value makes the first valid position compute the screen shift in getGps.
        initShiftToGrid = true;
        shiftToGridX = 0.0;
        shiftToGridY = 0.0;
        overlapping = false;
        // Default only; getPrefs overwrites it from the stored preference.
        autoShutoff = true;

        mMapView = findViewById(R.id.wspMapView);
        mCoverageView = findViewById(R.id.wspCoverageView);
        mMachineView = findViewById(R.id.wspMachineView);

        Display display = getWindowManager().getDefaultDisplay();
        display.getRealSize(point);  // get full screen size including control bar
        bitmapWidth = point.x / 2;  // bitmaps use half the screen resolution
        bitmapHeight = point.y / 2;
        // The half sizes are the bitmap centre used when zooming and focusing. For example, a
        // 1920x1200 screen gives 960x600 bitmaps centred at 480,300.
        halfBitmapWidth = bitmapWidth / 2;
        halfBitmapHeight = bitmapHeight / 2;

        findViewById(R.id.wspHomeBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Closing the activity triggers onPause, which saves the coverage file.
                finish();
            }
        });

        findViewById(R.id.wspSettingsBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The screen finishes after starting settings, so onPause saves coverage before
                // the settings screen takes over.
                Intent startIntent = new Intent(getApplicationContext(), WorkScreenPresetSettings.class);
                startActivity(startIntent);
                finish();
            }
        });

        findViewById(R.id.wspMasterBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Drops the pending loop so the direct processLoop call below sends the press now;
                // without this, two loop chains would run side by side.
                loopHandler.removeCallbacksAndMessages(null);
                // Raises bit 0 in the next command only; syncWithEcu clears it once the request is
                // built.
                masterPressed = true;
                // Local toggle for instant feedback; showReadings overwrites masterOn with the
                // ECU's own state on the next reply.
                masterOn = !masterOn;
                if (masterOn)
                {
                    ((ImageView) findViewById(R.id.wspMasterIcon)).setImageResource(R.drawable.resized_tick);
                    findViewById(R.id.wspHomeIcon).setAlpha(0.2f);
                    findViewById(R.id.wspHomeText).setAlpha(0.2f);
                    findViewById(R.id.wspZoomResetBtn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.wspZoomFocusBtn).setVisibility(View.INVISIBLE);
                    findViewById(R.id.wspSettingsBtn).setVisibility(View.INVISIBLE);
                    // Switching master on locks the view onto the machine and zooms until the boom
                    // is visible.
                    focusOnMachine = true;
                    autoZoom();
                }
                else
                {
                    ((ImageView) findViewById(R.id.wspMasterIcon)).setImageResource(R.drawable.resized_cross);
                    findViewById(R.id.wspHomeIcon).setAlpha(1.0f);
                    findViewById(R.id.wspHomeText).setAlpha(1.0f);
                    findViewById(R.id.wspZoomResetBtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.wspZoomFocusBtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.wspSettingsBtn).setVisibility(View.VISIBLE);
                }
                // Runs the loop at once, which both sends the command and reschedules the next run
                // 800 ms later.
                processLoop();
            }
        });

        findViewById(R.id.wspHectaresBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The counters screen can only be opened while master is off.
                if (!masterOn)
                {
                    Intent startIntent = new Intent(getApplicationContext(), MachineMenuScreen.class);
                    startIntent.putExtra("fragmentId", "settingsCountersFragment");
                    startActivity(startIntent);
                    finish();
                }
            }
        });

        findViewById(R.id.wspTankLevelBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (!masterOn)
                {
                    Intent startIntent = new Intent(getApplicationContext(), MachineMenuScreen.class);
                    startIntent.putExtra("fragmentId", "settingsCountersFragment");
                    startActivity(startIntent);
                    finish();
                }
            }
        });

        // The click listener is empty; the behaviour lives in onTouch so a press-and-hold can be
        // tracked.
        findViewById(R.id.wspCtrlValBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // do nothing - logic is placed in on-touch event
            }
        });
        // In manual mode, holding the button keeps manualIncPressure set, so bit 6 is sent on
        // every sync until release. In auto mode, each press moves to the next preset rate.
        findViewById(R.id.wspCtrlValBtn).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (workModeManual)
                    {
                        manualIncPressure = true;
                        findViewById(R.id.wspCtrlValBtn).setBackgroundResource(R.drawable.button_background03);
                    }
                    else
                    {
                        setNextPresetRate();
                    }
                    // Consuming ACTION_DOWN keeps the later UP or CANCEL events coming to this
                    // listener, which is what clears the held flag.
                    return true;  // consume the event
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    if (workModeManual)
                    {
                        manualIncPressure = false;
                        findViewById(R.id.wspCtrlValBtn).setBackgroundResource(R.drawable.button_background01);
                    }
                }
                // Other actions return false so they are not consumed here.
                return false;
            }
        });

        findViewById(R.id.wspActualValBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // do nothing - logic is placed in on-touch event
            }
        });
        // The decrease button mirrors the increase button using bit 7. In auto mode a press is
        // consumed but does nothing.
        findViewById(R.id.wspActualValBtn).setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (workModeManual)
                    {
                        manualDecPressure = true;
                        findViewById(R.id.wspActualValBtn).setBackgroundResource(R.drawable.button_background03);
                    }
                    return true;  // consume the event
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    if (workModeManual)
                    {
                        manualDecPressure = false;
                        findViewById(R.id.wspActualValBtn).setBackgroundResource(R.drawable.button_background01);
                    }
                }
                return false;
            }
        });
        findViewById(R.id.wspSprayModeBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The work mode is sent as bit 9, and the two value buttons are relabelled to
                // match.
                workModeManual = !workModeManual;
                setWorkModeIcons();
            }
        });

        findViewById(R.id.wspViewControlsBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Shows the view controls for 5 seconds. Each press posts another hide, so an
                // earlier pending hide can close the panel sooner.
                findViewById(R.id.wspViewControlsContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.wspViewControlsBtn).setVisibility(View.INVISIBLE);
                delayHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        findViewById(R.id.wspViewControlsContainer).setVisibility(View.GONE);
                        findViewById(R.id.wspViewControlsBtn).setVisibility(View.VISIBLE);
                    }
                }, 5000);
            }
        });

        findViewById(R.id.wspZoomIncBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Zoom doubles up to 256; the button does nothing at the limit.
                if (zoom == 256)
                {
                    return; // zoom limit reached
                }
                else
                {
                    // double the zoom and keep the view centred (accounting for dragged view)
                    zoom = 2 * zoom;
                    // Keeps the point at the bitmap centre fixed. The map position under the
                    // centre is (half − drag) in scaled pixels, and doubling the zoom doubles it.
                    // Example: half 480, dragX 0 → 480 → 960 → dragX −480.
                    int centerOfViewX = halfBitmapWidth - dragX;
                    centerOfViewX = 2 * centerOfViewX;
                    dragX = -centerOfViewX + halfBitmapWidth;
                    int centerOfViewY = halfBitmapHeight - dragY;
                    centerOfViewY = 2 * centerOfViewY;
                    dragY = -centerOfViewY + halfBitmapHeight;

                    // In follow mode the drag is recomputed around the machine, overriding the
                    // centring above.
                    if (focusOnMachine)
                    {
                        focusOnMachine();
                    }
                    // Grid, machine and coverage are redrawn in the same order as processLoop so
                    // the new zoom shows at once.
                    drawGrid();
                    drawMachine();
                    drawCoverage();
                }
            }
        });

        findViewById(R.id.wspZoomDecBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (zoom == 1)
                {
                    return; // zoom is minimum
                }
                else
                {
                    // Integer halving can lose one pixel on odd offsets. Example: dragX −480,
                    // centre 960 → 480 → dragX 0.
                    zoom = zoom / 2;
                    int centerOfViewX = halfBitmapWidth - dragX;
                    centerOfViewX = centerOfViewX / 2;
                    dragX = -centerOfViewX + halfBitmapWidth;
                    int centerOfViewY = halfBitmapHeight - dragY;
                    centerOfViewY = centerOfViewY / 2;
                    dragY = -centerOfViewY + halfBitmapHeight;

                    if (focusOnMachine)
                    {
                        focusOnMachine();
                    }
                    drawGrid();
                    drawMachine();
                    drawCoverage();
                }
            }
        });

        findViewById(R.id.wspZoomResetBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Stops following and restores zoom 1 with no drag, so the grid origin sits at the
                // bitmap corner.
                focusOnMachine = false;
                zoom = 1;
                dragX = 0;
                dragY = 0;
                drawGrid();
                drawMachine();
                drawCoverage();
            }
        });

        findViewById(R.id.wspZoomFocusBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Turns follow mode on; processLoop then re-centres on the machine on every run.
                focusOnMachine = true;
                focusOnMachine();
                drawGrid();
                drawMachine();
                drawCoverage();
            }
        });

        findViewById(R.id.wspAlertBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                toastMessage(alertString);
            }
        });

        findViewById(R.id.wspSection1Image).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Disabled sections are excluded from section1On in syncWithEcu. The icon variant
                // depends on hasSection2, but showReadings resets the icon with the jets2 images
                // on each reply.
                section1Disabled = !section1Disabled;
                if (section1Disabled)
                {
                    if (hasSection2)
                    {
                        ((ImageView) findViewById(R.id.wspSection1Image)).setImageResource(R.drawable.resized_jets2_cross);
                    }
                    else
                    {
                        ((ImageView) findViewById(R.id.wspSection1Image)).setImageResource(R.drawable.resized_jets3_cross);

                    }
                }
                else
                {
                    if (hasSection2)
                    {
                        ((ImageView) findViewById(R.id.wspSection1Image)).setImageResource(R.drawable.resized_jets2_off);
                    }
                    else
                    {
                        ((ImageView) findViewById(R.id.wspSection1Image)).setImageResource(R.drawable.resized_jets3_off);
                    }
                }
            }
        });

        findViewById(R.id.wspSection2Image).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Section 2 toggle; a disabled section stays off regardless of master.
                section2Disabled = !section2Disabled;
                if (section2Disabled)
                {
                    ((ImageView) findViewById(R.id.wspSection2Image)).setImageResource(R.drawable.resized_jets2_cross);
                }
                else
                {
                    ((ImageView) findViewById(R.id.wspSection2Image)).setImageResource(R.drawable.resized_jets2_off);
                }
            }
        });

        findViewById(R.id.wspSection3Image).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                section3Disabled = !section3Disabled;
                if (section3Disabled)
                {
                    ((ImageView) findViewById(R.id.wspSection3Image)).setImageResource(R.drawable.resized_jets2_cross);
                }
                else
                {
                    ((ImageView) findViewById(R.id.wspSection3Image)).setImageResource(R.drawable.resized_jets2_off);
                }
            }
        });

        findViewById(R.id.wspFenceLeftImage).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Taps are ignored until the ECU reports that a left fence jet is fitted.
                if (hasLeftFenceJet)
                {
                    leftFenceOn = !leftFenceOn;
                    if (leftFenceOn)
                    {
                        ((ImageView) findViewById(R.id.wspFenceLeftImage)).setImageResource(R.drawable.resized_jet_left_on);
                    }
                    else
                    {
                        ((ImageView) findViewById(R.id.wspFenceLeftImage)).setImageResource(R.drawable.resized_jet_left_off);
                    }
                }
            }
        });

        findViewById(R.id.wspFenceRightImage).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Taps are ignored until the ECU reports that a right fence jet is fitted.
                if (hasRightFenceJet)
                {
                    rightFenceOn = !rightFenceOn;
                    if (rightFenceOn)
                    {
                        ((ImageView) findViewById(R.id.wspFenceRightImage)).setImageResource(R.drawable.resized_jet_right_on);
                    }
                    else
                    {
                        ((ImageView) findViewById(R.id.wspFenceRightImage)).setImageResource(R.drawable.resized_jet_right_off);
                    }
                }
            }
        });

        // Order matters: prefs are read before the icons show presetRateStr, the bitmaps exist
        // before the first draw, and the coverage file sets the origin and logCoverPtr before
        // logging resumes. processLoop then starts the repeating chain.
        getPrefs();
        setWorkModeIcons();
        setupDrawing();
        readCoverFile();
        processLoop();
        // May ask for location permission; the listener is then set up from
        // onRequestPermissionsResult.
        initTabletGps();
        // A second, longer hint replaces this toast 3.5 seconds later.
        toastMessage("No map - Using preset rates");
        delayHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                toastMessage("No map - Using preset rates\n\nTap rate icon for your next preset");
            }
        }, 3500);

        // Instantiate the gesture detector with this activity and the gesture handler
        mGestureDetector = new GestureDetector(this, new gestureHandler());
    }

    /**
     * Stops all pending work, releases GPS updates and saves coverage, so a later onCreate can
     * restore it through readCoverFile.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        loopHandler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        writeCoverFile();
    }

    /**
     * restartProcessLoop clears any pending run, so the chain already started in onCreate is
     * replaced rather than doubled. locationManager stays null until permission is granted.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        restartProcessLoop();
        try
        {
            if (locationManager != null)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at onResume", e);
            }
        }
    }

    /**
     * Shows a large, centred toast at the top over a semi-transparent white background. Because
     * show() comes last inside the try, any failure while styling means no toast appears.
     */
    public void toastMessage(String messageString)
    {
        try
        {
            Toast toast = Toast.makeText(getApplicationContext(), messageString, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 30);
            View v = toast.getView();
            v.setBackgroundColor(Color.argb(140, 255, 255, 255));
            // Padding values are in raw pixels.
            int sidePadPx = 60;
            int botPadPx = 50;
            v.setPadding(sidePadPx, botPadPx, sidePadPx, botPadPx);
            TextView toastText = v.findViewById(android.R.id.message);
            toastText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            toastText.setTextColor(Color.rgb(80, 80, 80));
            toastText.setTextSize(30);
            toastText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            toast.show();
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at toastMessage", e);
            }
        }
    }

    /**
     * Loads the auto-shutoff setting, the minimum flow and the active preset text from the shared
     * "prefs" store.
     */
    public void getPrefs()
    {
        try
        {
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            autoShutoff = prefs.getBoolean("autoShutoff", true);
            minFlowRate = prefs.getInt("minFlowLminX100", 0);
            // Three preset slots, with presetPointer choosing one. An empty slot keeps the "0"
            // default. Example: pointer 1 and presetRate1 "120" give "120". A pointer outside 0–2
            // throws and is caught, which leaves the default.
            String[] presetArr = {prefs.getString("presetRate0", ""), prefs.getString("presetRate1", ""), prefs.getString("presetRate2", "")};
            int presetPointer = prefs.getInt("presetPointer", 0);
            if (presetArr[presetPointer].length() > 0) presetRateStr = presetArr[presetPointer];
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at getPrefs", e);
            }
        }
    }

    /**
     * Manual mode turns the two value buttons into pressure Inc/Dec; auto mode shows the target
     * preset and the actual flow.
     */
    public void setWorkModeIcons()
    {
        try
        {
            if (workModeManual)
            {
                ((TextView) findViewById(R.id.wspSprayModeText)).setText("Manual");
                ((ImageView) findViewById(R.id.wspCtrlValIcon)).setImageResource(R.drawable.resized_bar_inc);
                ((TextView) findViewById(R.id.wspCtrlValText)).setText("Inc");
                ((ImageView) findViewById(R.id.wspActualValIcon)).setImageResource(R.drawable.resized_bar_dec);
                ((TextView) findViewById(R.id.wspActualValText)).setText("Dec");
            }
            else
            {
                ((TextView) findViewById(R.id.wspSprayModeText)).setText("Auto L/Ha");
                ((ImageView) findViewById(R.id.wspCtrlValIcon)).setImageResource(R.drawable.resized_target_litres);
                ((TextView) findViewById(R.id.wspCtrlValText)).setText(presetRateStr);
                ((ImageView) findViewById(R.id.wspActualValIcon)).setImageResource(R.drawable.resized_output_litres);
                ((TextView) findViewById(R.id.wspActualValText)).setText(String.format(Locale.US, "%.0f", actualFlowLHa));
            }
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at setWorkModeIcons", e);
            }
        }
    }

    /**
     * Schedules the next processLoop 800 ms ahead. syncWithEcu calls this from its finally block,
     * which closes the loop.
     */
    public void restartProcessLoop()
    {
        try
        {
            if (pageOpen)
            {
                // Removing first guarantees at most one pending run, so calls from several places
                // do not stack up.
                loopHandler.removeCallbacksAndMessages(null);
                loopHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        processLoop();
                    }
                }, 800);
            }
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at restartProcessLoop", e);
            }
        }
    }

    /**
     * One refresh cycle. Position is read first so that focus, drawing and logging all use it.
     * Logging runs before drawCoverage so the newest segment appears, and checkOverlap reads the
     * freshly drawn pixels before syncWithEcu sends the result.
     */
    public void processLoop()
    {
        try
        {
            getGps();
            if (focusOnMachine) focusOnMachine();
            drawGrid();
            drawMachine();
            logCoverage();
            drawCoverage();
            checkOverlap();
            syncWithEcu();
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at processLoop", e);
            }
        }
    }

    // Handle touch screen touch events
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Each touch event is held for 50 ms before the gesture detector sees it, and it is always
        // reported as handled.
        try
        {
            Thread.sleep(50);
            this.mGestureDetector.onTouchEvent(event);
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at onTouchEvent", e);
            }
        }
        return true;
    }

    /**
     * Without permission this only requests it. Once granted, it registers a listener that stores
     * the tablet's own fix in tabLat/tabLon, separately from the ECU position used by getGps.
     */
    public void initTabletGps()
    {
        try
        {
            // Check location permission
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionCode);
            }
            else
            {
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

                // Listener to receive and process GPS signals
                locationListener = new LocationListener()
                {
                    public void onLocationChanged(Location location)
                    {
                        // Get the latest lat and lon from the last GPS point received
                        tabLat = location.getLatitude();
                        tabLon = location.getLongitude();
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras)
                    {
                    }

                    public void onProviderEnabled(String provider)
                    {
                    }

                    public void onProviderDisabled(String provider)
                    {
                    }
                };

                // Requests GPS fixes at most every 500 ms, with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
            }
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at initTabletGps", e);
            }
        }
    }

    /**
     * Only the first result is checked because only one permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestFlag, String[] permissions, int[] grantResults)
    {
        // Start the tablet gps once location permission has been granted
        if (requestFlag == permissionCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            initTabletGps();
        }
    }

    /**
     * Moves the ECU position into the machine fields and converts it to shifted grid coordinates.
     * The previous values are kept first so logCoverage can measure this step.
     */
    public void getGps()
    {
        try
        {
            if (useGpsSimulator)
            {
                getSimGps();
                return;
            }

            lastMachineLat = machineLat;
            lastMachineLon = machineLon;
            machineLat = ecuLat;
            machineLon = ecuLon;
            lastMachineX = machineX;
            lastMachineY = machineY;
            // Grid values are measured from the firstLat/firstLon origin.
            machineX = lonToGrid(machineLon);
            machineY = latToGrid(machineLat);
            // firstLat/firstLon are set by logCoverage or readCoverFile, so the shift waits for a
            // real origin. It places the origin at the bitmap centre; for a 960x600 bitmap the
            // shift is 480,300.
            if (initShiftToGrid && (firstLon != 0.0 || firstLat != 0.0))
            {
                // The first time machine goes through getGps code with valid lat and lon, set the shift for correct displays relative to actual grid
                shiftToGridX = -lonToGrid(firstLon) + halfBitmapWidth;
                shiftToGridY = -latToGrid(firstLat) + halfBitmapHeight;
                initShiftToGrid = false;
            }
            // The shift is added on every call, so current and previous positions share one frame.
            machineX = machineX + shiftToGridX;
            machineY = machineY + shiftToGridY;
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at getGps", e);
            }
        }
    }

    public void getSimGps()
    {
        try
        {
            lastMachineLat = machineLat;
            lastMachineLon = machineLon;
            // The simulated start position is seeded only once.
            if (initLatLon)
            {
                machineLon = 115.0;
                machineLat = -33.002;
                initLatLon = false;
            }
            // While a tap is stored, the machine moves every loop by 1/2000000 degree per bitmap
            // pixel toward it. A tap 100 px to the right adds 0.00005 degrees of longitude.
            // Latitude is subtracted because screen y grows downward.
            if (tapX > 0 && tapY > 0)  // if touchscreen press has occured, use it to determine change in starting latLng of machine
            {
                machineLon = machineLon + (tapX - displayShiftsX(machineX)) / 2000000.0;
                machineLat = machineLat - (tapY - displayShiftsY(machineY)) / 2000000.0;
            }
            lastMachineX = machineX;
            lastMachineY = machineY;
            machineX = lonToGrid(machineLon);
            machineY = latToGrid(machineLat);
            if (initShiftToGrid && (firstLon != 0.0 || firstLat != 0.0))
            {
                // The first time machine goes through getGps code with valid lat and lon, set the shift for correct displays relative to actual grid
                shiftToGridX = -lonToGrid(firstLon) + halfBitmapWidth;
                shiftToGridY = -latToGrid(firstLat) + halfBitmapHeight;
                initShiftToGrid = false;
            }
            machineX = machineX + shiftToGridX;
            machineY = machineY + shiftToGridY;
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at getSimGps", e);
            }
        }
    }

    /**
     * Sets the drag so the machine lands at the bitmap centre, by solving
     * displayShiftsX/Y(machine) = half size.
     */
    public void focusOnMachine()
    {
        try
        {
            // The drag is left unchanged until a position is known.
            if (machineLat == 0.0 || machineLon == 0.0)
                return;
            dragX = -(int) (machineX * zoom) + halfBitmapWidth;
            // The y offset is truncated to int before zoom scaling. Example: machineY 310.6,
            // height 600, zoom 4 → int(−289.4) = −289 → −1156 + 300 = −856.
            dragY = (int) (-bitmapHeight + machineY) * zoom + halfBitmapHeight;
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at focusOnMachine", e);
            }
        }
    }

    /**
     * Marks overlap only when the coverage pixels 2 px right, left, below and above the machine
     * are all non-transparent. The machine circle is on its own bitmap and does not count.
     */
    public void checkOverlap()
    {
        try
        {
            if (!autoShutoff)
            {
                overlapping = false;
                return;
            }

            // The machine's pixel in coverageBitmap, in the same space drawCoverage uses.
            int x = (int) displayShiftsX(machineX);
            int y = (int) displayShiftsY(machineY);
            int pad = 2;
            // The samples must lie inside the bitmap; with the machine off-screen, overlapping
            // keeps its previous value.
            if (x > pad && x + pad < bitmapWidth && y > pad && y + pad < bitmapHeight)
            {
                if (coverageBitmap.getPixel(x + pad, y) == Color.TRANSPARENT)  // if pixel 2 unit right of machine is empty - not overlapped
                {
                    overlapping = false;
                    return;
                }
                if (coverageBitmap.getPixel(x - pad, y) == Color.TRANSPARENT)  // if pixel 2 unit left of machine is empty - not overlapped
                {
                    overlapping = false;
                    return;
                }
                if (coverageBitmap.getPixel(x, y + pad) == Color.TRANSPARENT)  // if pixel 2 unit below machine is empty - not overlapped
                {
                    overlapping = false;
                    return;
                }
                if (coverageBitmap.getPixel(x, y - pad) == Color.TRANSPARENT)  // if pixel 2 unit above machine is empty - not overlapped
                {
                    overlapping = false;
                    return;
                }
                // Otherwise, all 4 pixels are filled in, machine is on top of polygon - set overlapping to true
                overlapping = true;
            }
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at checkOverlap", e);
            }
        }
    }

    /**
     * Advances presetPointer 0→1→2→0, skipping empty slots. It then persists the pointer, and the
     * next sync sends the new rate.
     */
    public void setNextPresetRate()
    {
        try
        {
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String[] presetArr = {prefs.getString("presetRate0", ""), prefs.getString("presetRate1", ""), prefs.getString("presetRate2", "")};
            int presetPointer = prefs.getInt("presetPointer", 0);
            // Example: pointer 0, slot 1 empty and slot 2 "60" → pointer 2. If both other slots
            // are empty, the pointer stays where it is.
            if (presetPointer == 0)
            {
                if (presetArr[1].length() > 0)
                    presetPointer = 1;
                else if (presetArr[2].length() > 0) presetPointer = 2;
            }
            else if (presetPointer == 1)
            {
                if (presetArr[2].length() > 0)
                    presetPointer = 2;
                else if (presetArr[0].length() > 0) presetPointer = 0;
            }
            else if (presetPointer == 2)
            {
                if (presetArr[0].length() > 0)
                    presetPointer = 0;
                else if (presetArr[1].length() > 0) presetPointer = 1;
            }
            // The displayed text changes only when the chosen slot has a value.
            if (presetArr[presetPointer].length() > 0)
            {
                presetRateStr = presetArr[presetPointer];
                ((TextView) findViewById(R.id.wspCtrlValText)).setText(presetArr[presetPointer]);
            }
            // Persisting the pointer lets getPrefs restore the same preset next time.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("presetPointer", presetPointer);
            editor.apply();
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at setNextPresetRate", e);
            }
        }
    }
    //--------------------------------------------------  MAP DRAWING CODE -------------------------------------------------------------------
    public void setupDrawing()
    {
        // Creates the three bitmaps once; each draw method then recycles and replaces its own. If
        // this fails, the later recycle calls throw and are caught.
        try
        {
            // create new bitmaps
            gridBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); // RGBA
            coverageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); // RGBA
            machineBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888); // RGBA
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at setupDrawing", e);
            }
        }
    }

    public void drawGrid()
    {
        try
        {
            // The grid bitmap is replaced with the decoded background each cycle; zoom and drag
            // are not applied to it.
            gridBitmap.recycle();
            gridBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_wsp);
            canvas.drawBitmap(gridBitmap, 0, 0, mPaint); // draw background image to grid
            mMapView.setImageBitmap(gridBitmap);
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at drawGrid", e);
            }
        }
    }

    /**
     * Example: 0.001 degrees east of the origin with sphereToFlat 0.839 gives 0.001 × 22264 ×
     * 0.839 ≈ 18.7 grid units.
     */
    public double lonToGrid(double val)
    {
        return (val - firstLon) * scaleToGrid * sphereToFlat;
    }

    /**
     * Example: 0.001 degrees north of the origin gives 22.264 grid units.
     */
    public double latToGrid(double val)
    {
        return (val - firstLat) * scaleToGrid;
    }

    /**
     * Grid to bitmap pixels. Example: x 500, zoom 2, dragX −480 → 520.
     */
    public float displayShiftsX(double val)
    {
        return (float) ((val * zoom) + dragX);
    }

    /**
     * y is flipped because grid north grows upward but bitmap rows grow downward. Example: y 310,
     * height 600, zoom 1, dragY 0 → 290.
     */
    public float displayShiftsY(double val)
    {
        val = bitmapHeight - val;
        val = val * zoom;
        return (float) (val + dragY);
    }

    /**
     * Draws the machine as three concentric circles on a fresh transparent bitmap, so the previous
     * circle disappears.
     */
    public void drawMachine()
    {
        try
        {
            // Returns if either coordinate is exactly zero, while logCoverage requires both to be
            // zero before it skips.
            if (machineLat == 0.0 || machineLon == 0.0)
                return;

            machineBitmap.recycle();
            machineBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(machineBitmap);

            // draw the machine
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);  // this is to stop jagged edges on the circles
            float xdis = displayShiftsX(machineX);
            float ydis = displayShiftsY(machineY);

            // draw concentric circles as the machine graphic
            mPaint.setColor(Color.rgb(0, 0, 0));
            // Radii 12, 10 and 3 bitmap pixels give a black ring, a white fill and a black centre
            // dot.
            canvas.drawCircle(xdis, ydis, 12, mPaint);
            mPaint.setColor(Color.rgb(255, 255, 255));
            canvas.drawCircle(xdis, ydis, 10, mPaint);
            mPaint.setColor(Color.rgb(0, 0, 0));
            canvas.drawCircle(xdis, ydis, 3, mPaint);

            mPaint.setAntiAlias(false);  // restore default for the other drawings
            mMachineView.setAlpha(1.0f);
            mMachineView.setImageBitmap(machineBitmap);
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at drawMachine", e);
            }
        }
    }

    /**
     * Turns each move into two boom-end points behind the machine and appends them to the coverage
     * arrays. While logCoverPtr is still 0, the origin and sphereToFlat follow the current
     * position on every call.
     */
    public void logCoverage()
    {
        try
        {
            // Used for recording the corners of the implement/swath as a poly on each refresh.
            if (logCoverPtr == 0)
            {
                // This is the first point of first swath, set these variables as the reference point for the grid system (relative to lat & lon)
                firstLat = machineLat;
                firstLon = machineLon;
                // Set the longitude scaling based on the latitude at the start of the map
                sphereToFlat = Math.cos(Math.toRadians(machineLat));  // math toRadians method find the equivalent angle in radians
            }

            // Anchor thresholds as multiples of the machine length.
            double longAnchorMultiplier = 1.7;
            double shortAnchorMultiplier = 0.9;

            // Only log when both the current and the last positions are valid
            if (machineLat == 0.0 && machineLon == 0.0)
            {
                // A missing fix hides the implement lines and forces a fresh swath at the next
                // valid point.
                newSwath = true;
                drawImplement = false;
                return;
            }
            // The previous fix must also be valid, since the step length and heading come from
            // both.
            if (lastMachineLat == 0.0 && lastMachineLon == 0.0)
            {
                newSwath = true;
                drawImplement = false;
                return;
            }

            // A stationary machine logs nothing and keeps its heading.
            if (machineLat == lastMachineLat && machineLon == lastMachineLon)
                return;

            drawImplement = true;   // set flag for drawing the implement graphic

            // The warning repeats on every logged step past 358000; past 359990 nothing more is
            // logged.
            if (logCoverPtr > 358000)
                toastMessage("Coverage file too large, please delete coverage");
            if (logCoverPtr > 359990)
                return;

            double movedX = machineX - lastMachineX;
            double movedY = machineY - lastMachineY;
            // atan2 gives (−π, π]; the line below shifts it to [0, 2π). Moving due north (movedX
            // 0, movedY > 0) gives π/2.
            double machineHeading = Math.atan2(movedY, movedX);
            if (machineHeading < 0.0) machineHeading += twoPi;
            // a heading change of more than 90 degrees starts a new swath
            if (lastHeading < halfPi)
            {
                // Example: lastHeading 0.2 starts a new swath only for headings in (1.77, 4.91).
                // Reversing at 3.34 starts one; a slight turn across zero to 6.1 does not.
                if (machineHeading > lastHeading + halfPi && machineHeading < lastHeading + oneAndHalfPi)
                    newSwath = true;
            }
            else if (lastHeading < pi)
            {
                if (machineHeading > lastHeading + halfPi || machineHeading < lastHeading - halfPi)
                    newSwath = true;
            }
            else if (lastHeading < oneAndHalfPi)
            {
                if (machineHeading > lastHeading + halfPi || machineHeading < lastHeading - halfPi)
                    newSwath = true;
            }
            else
            {
                if (machineHeading < lastHeading - halfPi && machineHeading > lastHeading - oneAndHalfPi) newSwath = true;
            }
            lastHeading = machineHeading;

            // get the length and width measurements from the ecu telemetry & convert to grid system
            double machineLengthGrid = machineLengthM * metresToGrid;
            // Example: gpsDistanceMm 3000 → 0.6 grid units long; a 12 m boom → half width 1.2
            // units.
            double halfWidthGrid = 0.5 * coverWidthM * metresToGrid;

            if (!newSwath)
            {
                // Add 4 interpolated points between the last and current positions to the anchor FIFOs
                // FIFO 1 anchor points
                double deltaX = machineX - lastMachineX;
                double deltaY = machineY - lastMachineY;
                // Quarter steps give the anchors finer spacing than one fix per loop. Example:
                // last (100,100), current (104,100) → 101, 102, 103, 104.
                fifoShortAnchorX.add(lastMachineX + 0.25 * deltaX);
                fifoShortAnchorY.add(lastMachineY + 0.25 * deltaY);
                fifoShortAnchorX.add(lastMachineX + 0.5 * deltaX);
                fifoShortAnchorY.add(lastMachineY + 0.5 * deltaY);
                fifoShortAnchorX.add(lastMachineX + 0.75 * deltaX);
                fifoShortAnchorY.add(lastMachineY + 0.75 * deltaY);
                fifoShortAnchorX.add(machineX);
                fifoShortAnchorY.add(machineY);
                fifoShortAnchorCounter = fifoShortAnchorCounter + 4;  // there has been 4 new points added to the fifo
                // FIFO 2 anchor points
                fifoLongAnchorX.add(lastMachineX + 0.25 * deltaX);
                fifoLongAnchorY.add(lastMachineY + 0.25 * deltaY);
                fifoLongAnchorX.add(lastMachineX + 0.5 * deltaX);
                fifoLongAnchorY.add(lastMachineY + 0.5 * deltaY);
                fifoLongAnchorX.add(lastMachineX + 0.75 * deltaX);
                fifoLongAnchorY.add(lastMachineY + 0.75 * deltaY);
                fifoLongAnchorX.add(machineX);
                fifoLongAnchorY.add(machineY);
                fifoLongAnchorCounter = fifoLongAnchorCounter + 4;  // there has been 4 new points added to the fifo

                // Points at least the short anchor distance behind the machine become short anchors,
                // and the last 4 short anchors are kept in fifo 3 for averaging
                while (fifoShortAnchorCounter > 0)
                {
                    // Pops while the oldest point is at least 0.9 lengths away; with a length of
                    // 0.6 the threshold is 0.54. With machineLengthM 0, every point is popped at
                    // once and the anchor becomes the current position.
                    double distanceToOldestPoint = Math.hypot(machineX - fifoShortAnchorX.getFirst(), machineY - fifoShortAnchorY.getFirst());
                    if (distanceToOldestPoint >= shortAnchorMultiplier * machineLengthGrid)
                    {
                        shortAnchorX = fifoShortAnchorX.removeFirst();
                        shortAnchorY = fifoShortAnchorY.removeFirst();
                        fifoShortAnchorCounter--;
                        fifoAveShortAnchorX.add(shortAnchorX);
                        fifoAveShortAnchorY.add(shortAnchorY);
                        fifoAveShortAnchorCounter++;
                        sumShortAnchorX += shortAnchorX;
                        sumShortAnchorY += shortAnchorY;
                        // keep only the latest points in the average
                        int numberOfPoints = 4;
                        // Subtracting the removed value keeps the running sum equal to the 4 kept
                        // points.
                        if (fifoAveShortAnchorCounter > numberOfPoints)
                        {
                            sumShortAnchorX = sumShortAnchorX - fifoAveShortAnchorX.removeFirst();
                            sumShortAnchorY = sumShortAnchorY - fifoAveShortAnchorY.removeFirst();
                            fifoAveShortAnchorCounter--;
                        }
                    }
                    else
                        break;
                }

                // The long anchor becomes the last point at least 1.7 lengths behind; with length
                // 0.6 that is 1.02 units.
                while (fifoLongAnchorCounter > 0)
                {
                    double distanceToOldestPoint = Math.hypot(machineX - fifoLongAnchorX.getFirst(), machineY - fifoLongAnchorY.getFirst());
                    if (distanceToOldestPoint >= longAnchorMultiplier * machineLengthGrid)
                    {
                        longAnchorX = fifoLongAnchorX.removeFirst();
                        longAnchorY = fifoLongAnchorY.removeFirst();
                        fifoLongAnchorCounter--;
                    }
                    else
                        break;
                }

                // -------------------------------------------------------------------------------------------
                // Calculate the angle to the averaged short anchor behind the current GPS point
                // (falls back to the last machine position while no short anchor exists)
                double shortAnchorEndX, shortAnchorEndY;
                if (fifoAveShortAnchorCounter == 0)
                {
                    shortAnchorEndX = lastMachineX;
                    shortAnchorEndY = lastMachineY;
                }
                else
                {
                    // The mean of up to 4 recent short anchors smooths the backward direction.
                    shortAnchorEndX = sumShortAnchorX / fifoAveShortAnchorCounter; // divide by number of points to find average
                    shortAnchorEndY = sumShortAnchorY / fifoAveShortAnchorCounter;
                }
                // The rear centre lies one machine length from the GPS point toward the averaged
                // anchor, so on curves it follows the travelled path. Example: machine (104,100),
                // anchor (103,100) → angle π → rear (103.4,100).
                double deltaShortX = shortAnchorEndX - machineX;
                double deltaShortY = shortAnchorEndY - machineY;
                double headingToAnchorPoint = Math.atan2(deltaShortY, deltaShortX);
                if (headingToAnchorPoint < 0.0) headingToAnchorPoint += twoPi;

                // find the x & y of the centre rear of the machine, using the angle to anchor point (instead of machine heading)
                double imRearCtrX = machineX + (machineLengthGrid * Math.cos(headingToAnchorPoint));
                double imRearCtrY = machineY + (machineLengthGrid * Math.sin(headingToAnchorPoint));

                // Now find the swath/section angle by using the long anchor (to determine direction) and the machine rear centre (to determine machine position)
                double deltaLongX = longAnchorX - machineX;
                double deltaLongY = longAnchorY - machineY;
                // The boom is laid perpendicular to the direction to the long anchor, which
                // changes more slowly than the short one.
                double swathAngle = Math.atan2(deltaLongY, deltaLongX);
                if (swathAngle < 0.0) swathAngle += twoPi;

                // find the new two points on each side of machine rear centre, perpendicular to the swath angle
                double newPoint1x = imRearCtrX - (halfWidthGrid * Math.sin(swathAngle));  // add the width/2 measurement to each side of centreX and centreY, to find each corner
                double newPoint1y = imRearCtrY + (halfWidthGrid * Math.cos(swathAngle));
                // point2 mirrors point1 through the rear centre. Example: rear (103.4,100),
                // swathAngle π, half 1.2 → point1 (103.4, 98.8), point2 (103.4, 101.2).
                double newPoint2x = imRearCtrX + (imRearCtrX - newPoint1x);
                double newPoint2y = imRearCtrY + (imRearCtrY - newPoint1y);

                double recLat = machineLat;   // don't record the latlon if rec is off
                double recLon = machineLon;
                // A position is recorded only when the ECU reports master on and actual flow above
                // zero; a zero position marks an unsprayed step, which drawCoverage skips.
                if (!ecuMasterOn)
                {
                    recLat = 0.0;
                    recLon = 0.0;
                }
                if (actualFlowLHa <= 0.0)
                {
                    recLat = 0.0;
                    recLon = 0.0;
                }

                // If neither this point nor the last recorded point has a lat/lon, overwrite the last point instead of adding one
                boolean addNewPoint = true;
                // Consecutive unsprayed steps share one slot, so idle driving does not fill the
                // arrays. That slot still takes the latest boom ends, so the next sprayed quad
                // starts from them.
                if (recLat == 0.0 && recLon == 0.0 && logLat[logCoverPtr] == 0.0 && logLon[logCoverPtr] == 0.0)
                    addNewPoint = false;

                if (addNewPoint) logCoverPtr++;  // increment pointer if point is being added to coverage array

                // cover1 takes point2 and cover2 takes point1; drawCoverage joins the matching
                // sides of consecutive entries.
                cover1x[logCoverPtr] = newPoint2x; // record the points for both sides of the vehicle
                cover1y[logCoverPtr] = newPoint2y;
                cover2x[logCoverPtr] = newPoint1x;
                cover2y[logCoverPtr] = newPoint1y;
                // coverVal is written even for unsprayed steps, so it can be nonzero where
                // logLat/logLon are zero.
                coverVal[logCoverPtr] = actualFlowLHa;
                logLat[logCoverPtr] = recLat;
                logLon[logCoverPtr] = recLon;
            }
            else
            {
                // this is a new swath section - reset FIFOs
                // --------------------------------------------------------------------- FIFO 1
                fifoShortAnchorX.clear();
                // Clearing all three FIFOs stops anchors from the previous pass bending the first
                // quads of the new one.
                fifoShortAnchorY.clear();
                fifoShortAnchorCounter = 0;
                // --------------------------------------------------------------------- FIFO 2
                fifoLongAnchorX.clear();
                fifoLongAnchorY.clear();
                fifoLongAnchorCounter = 0;
                // --------------------------------------------------------------------- FIFO 3
                fifoAveShortAnchorX.clear();
                fifoAveShortAnchorY.clear();
                fifoAveShortAnchorCounter = 0;
                sumShortAnchorX = 0.0;
                sumShortAnchorY = 0.0;

                // place the previous position one machine length behind the current position, along the heading
                lastMachineX = machineX - (machineLengthGrid * Math.cos(machineHeading));
                lastMachineY = machineY - (machineLengthGrid * Math.sin(machineHeading));
                // Both anchors are seeded at this virtual rear point; since the average FIFO is
                // empty, the next step also falls back to lastMachineX/Y for its short anchor.
                longAnchorX = shortAnchorX = lastMachineX;
                longAnchorY = shortAnchorY = lastMachineY;

                // find the new two points on each side of last machine rear centre, perpendicular to the heading derived from atan2 heading
                double newPoint1x = lastMachineX + (halfWidthGrid * Math.sin(machineHeading));  // add the width/2 measurement to each side of centreX and centreY, to find each corner
                double newPoint1y = lastMachineY - (halfWidthGrid * Math.cos(machineHeading));
                double newPoint2x = lastMachineX + (lastMachineX - newPoint1x);
                double newPoint2y = lastMachineY + (lastMachineY - newPoint1y);

                // now record the 2 points to the coverage array
                boolean addNewPoint = true;
                // The same slot reuse rule applies. The swath-start entry has zero lat/lon, so it
                // is never filled itself but serves as the trailing edge of the next quad.
                if (logLat[logCoverPtr] == 0.0 && logLon[logCoverPtr] == 0.0)
                    addNewPoint = false;

                if (addNewPoint) logCoverPtr++;

                cover1x[logCoverPtr] = newPoint2x; // record the points for both sides of the vehicle
                cover1y[logCoverPtr] = newPoint2y;
                cover2x[logCoverPtr] = newPoint1x;
                cover2y[logCoverPtr] = newPoint1y;
                coverVal[logCoverPtr] = actualFlowLHa;
                logLat[logCoverPtr] = 0.0;  // always zero at the start of a swath
                logLon[logCoverPtr] = 0.0;  // always zero at the start of a swath
                // The next valid step takes the normal branch above.
                newSwath = false;
            }
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at logCoverage", e);
            }
        }
    }

    /**
     * Redraws the whole log at the current zoom and drag onto a fresh transparent bitmap, then
     * draws the implement lines on top.
     */
    public void drawCoverage()
    {
        try
        {
            coverageBitmap.recycle();
            coverageBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(coverageBitmap);

            mPaint.setStyle(Paint.Style.FILL);
            // The fill is half-transparent, so areas painted twice appear more opaque.
            mPaint.setColor(Color.argb(127, 0, 180, 255));

            // draw the coverage as a polygon between each pair of consecutive points
            int drawCoverPtr = 0;
            while (drawCoverPtr != logCoverPtr)
            {
                drawCoverPtr++;
                // An entry with a nonzero position is drawn as a quad between the previous entry's
                // edges and its own; entry 0 and unsprayed entries only supply trailing edges. The
                // loop ends with drawCoverPtr equal to logCoverPtr, which the block below uses.
                if (logLat[drawCoverPtr] == 0.0 && logLon[drawCoverPtr] == 0.0) continue;   // skip this point in the array if it is not relevent
                path.moveTo(displayShiftsX(cover2x[drawCoverPtr - 1]), displayShiftsY(cover2y[drawCoverPtr - 1]));
                path.lineTo(displayShiftsX(cover1x[drawCoverPtr - 1]), displayShiftsY(cover1y[drawCoverPtr - 1]));
                path.lineTo(displayShiftsX(cover1x[drawCoverPtr]), displayShiftsY(cover1y[drawCoverPtr]));
                path.lineTo(displayShiftsX(cover2x[drawCoverPtr]), displayShiftsY(cover2y[drawCoverPtr]));
                canvas.drawPath(path, mPaint);
                path.reset();
            }

            // These opaque lines go into coverageBitmap, so checkOverlap's pixel tests also see
            // them.
            if (drawImplement)
            {
                //draw the application lines in black
                mPaint.setColor(Color.rgb(0, 0, 0));
                float coverPt0x = displayShiftsX(cover1x[drawCoverPtr]);
                float coverPt0y = displayShiftsY(cover1y[drawCoverPtr]);
                float coverPt1x = displayShiftsX(cover2x[drawCoverPtr]);
                float coverPt1y = displayShiftsY(cover2y[drawCoverPtr]);
                canvas.drawLine(coverPt0x, coverPt0y, coverPt1x, coverPt1y, mPaint);    // line across the machine tips
                // The midpoint of the boom line is the rear centre, which is then joined to the
                // GPS point.
                float ctrx = (coverPt0x + coverPt1x) * 0.5f;
                float ctry = (coverPt0y + coverPt1y) * 0.5f;
                float imx = displayShiftsX(machineX);
                float imy = displayShiftsY(machineY);
                canvas.drawLine(ctrx, ctry, imx, imy, mPaint);    // line from center of tip line to center of machine
            }
            mCoverageView.setImageBitmap(coverageBitmap);
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at drawCoverage", e);
            }
        }
    }

    /**
     * Restores the coverage arrays, logCoverPtr and the grid origin from the active recording
     * file. A missing file leaves the arrays empty and the pointer at 0.
     */
    public void readCoverFile()
    {
        try
        {
            // Get active recording file id
            int activeRecFileId = getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("activeRecFileId", 0);
            // Example: activeRecFileId 3 → file "recordingFile3", the same name writeCoverFile
            // uses.
            String coverMapName = "recordingFile" + activeRecFileId;
            File file = getFileStreamPath(coverMapName);
            if (file != null && file.exists())
            {
                FileInputStream fis = openFileInput(coverMapName);
                int stringLength = fis.available();
                byte[] buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();
                String fileString = new String(buffer, "UTF-8");

                // Layout: "segmentData" is an array of 7-number arrays [cover1x, cover1y, cover2x,
                // cover2y, lat, lon, value], plus firstLat, firstLon and sphereToFlat.
                JSONObject jsonObj = new JSONObject(fileString);
                JSONArray pointsArray = jsonObj.getJSONArray("segmentData");
                int i;
                for (i = 0; i < pointsArray.length(); i++)
                {
                    JSONArray segmentData = pointsArray.getJSONArray(i);
                    cover1x[i] = segmentData.getDouble(0);
                    cover1y[i] = segmentData.getDouble(1);
                    cover2x[i] = segmentData.getDouble(2);
                    cover2y[i] = segmentData.getDouble(3);
                    logLat[i] = segmentData.getDouble(4);
                    logLon[i] = segmentData.getDouble(5);
                    coverVal[i] = segmentData.getDouble(6);
                }
                // The pointer is set only after the loop and the origin only after that, so a
                // parse failure keeps the entries already read but leaves the pointer at its old
                // value.
                logCoverPtr = i - 1;   // set ptr to the last point read
                firstLat = jsonObj.getDouble("firstLat");
                firstLon = jsonObj.getDouble("firstLon");
                sphereToFlat = jsonObj.getDouble("sphereToFlat");
            }
        } catch (Exception e)
        {
            if (logging) Log.d("console", "error at readCoverFile", e);
        }
    }

    /**
     * Saves the origin and the coverage entries as JSON to the active recording file, in the
     * layout readCoverFile expects.
     */
    public void writeCoverFile()
    {
        try
        {
            // Get active recording file id
            int activeRecFileId = getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("activeRecFileId", 0);
            JSONObject jsonObject = new JSONObject();
            JSONArray pointsArray = new JSONArray();
            jsonObject.put("firstLat", firstLat);
            jsonObject.put("firstLon", firstLon);
            jsonObject.put("sphereToFlat", sphereToFlat);
            boolean morePoints = true;
            // Writes from index 0 until an entry and the next one both have coverVal zero, and
            // includes that final entry. Example: values [0, 50, 50, 0, 0] write indices 0–3. The
            // stop depends on coverVal, not on logCoverPtr.
            for (int ptr = 0; morePoints; ptr++)
            {
                JSONArray segmentData = new JSONArray();
                segmentData.put(cover1x[ptr]);
                segmentData.put(cover1y[ptr]);
                segmentData.put(cover2x[ptr]);
                segmentData.put(cover2y[ptr]);
                segmentData.put(logLat[ptr]);
                segmentData.put(logLon[ptr]);
                segmentData.put(coverVal[ptr]);
                pointsArray.put(segmentData);
                if (coverVal[ptr] == 0.0 && coverVal[ptr + 1] == 0.0)  // end reached if 2 consective zeros are reached
                    morePoints = false;
            }
            jsonObject.put("segmentData", pointsArray);
            String coverMapName = "recordingFile" + activeRecFileId;
            String fileContents = jsonObject.toString();
            // MODE_PRIVATE replaces any existing file, and try-with-resources closes the stream.
            try (FileOutputStream outputStream = openFileOutput(coverMapName, Context.MODE_PRIVATE))
            {
                outputStream.write(fileContents.getBytes());
            }
        } catch (Exception e)
        {
            if (logging) Log.d("console", "error at writeCoverFile", e);
        }
    }

    /**
     * Doubles the zoom, keeping the view centred, until the boom is at least 20 px wide; it then
     * centres on the machine and redraws.
     */
    public void autoZoom()
    {
        try
        {
            // Before the ECU has reported any section width the zoom is left alone.
            if (coverWidthM == 0.0) return;
            if (zoom == 256) return;

            // Example: a 12 m boom measures 2.4, 4.8, 9.6, 19.2 and then 38.4 px, so zoom ends at
            // 16.
            while (coverWidthM * metresToGrid * zoom < 20) // increase zoom until the implement width spans at least 20 display pixels
            {
                zoom = 2 * zoom;
                int centerOfViewX = halfBitmapWidth - dragX;
                dragX = -(2 * centerOfViewX) + halfBitmapWidth;
                int centerOfViewY = halfBitmapHeight - dragY;
                dragY = -(2 * centerOfViewY) + halfBitmapHeight;

                if (zoom == 256)
                {
                    break;
                }
            }
            // Focusing afterwards replaces the centring drag with one centred on the machine.
            focusOnMachine();
            drawGrid();
            drawMachine();
            drawCoverage();
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at autoZoom", e);
            }
        }
    }

    /**
     * Builds the control command from the current state and posts it asynchronously. The reply is
     * handled on OkHttp's thread, and the next loop is always scheduled in finally.
     */
    public void syncWithEcu()
    {
        try
        {
            OkHttpClient client = new OkHttpClient();
            // The URL comes from prefs, with a default used when the key is absent.
            String postUrl = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/command");

            // A non-numeric preset throws here. The catch skips this cycle's request, but finally
            // still reschedules the loop.
            targetFlowLHaX100 = (int) (100.0 * Double.parseDouble(presetRateStr));
            int command = getResources().getInteger(R.integer.cmdRefreshWorkScreenPresets);
            JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", command);
            jsonObject = JsonHelper.addJson(jsonObject, "targetFlow", targetFlowLHaX100);
            jsonObject = JsonHelper.addJson(jsonObject, "minFlow", minFlowRate);
            // Overlap switches every section off, even with master on.
            boolean mainCtrlOn = masterOn && !overlapping;

            // Calculate section on/off values
            section1On = mainCtrlOn && !section1Disabled;
            // In auto mode a zero target forces the sections off; manual mode ignores the target.
            if (!workModeManual && targetFlowLHaX100 == 0)
                section1On = false;
            section2On = mainCtrlOn && !section2Disabled;
            if (!workModeManual && targetFlowLHaX100 == 0)
                section2On = false;
            section3On = mainCtrlOn && !section3Disabled;
            if (!workModeManual && targetFlowLHaX100 == 0)
                section3On = false;

            // Send control commands in a flag to ecu (master, sections 1,2,3, fence jets, manual pressure and work mode)
            int flags = 0;
            // Bits: 0 master pressed, 1–3 sections, 4–5 fence jets, 6–7 pressure inc/dec, 9 manual
            // mode. Example: sections 1 and 2 on, nothing else → 2 + 4 = 6; with master pressed →
            // 7.
            if (masterPressed) flags |= (1 << 0);
            if (section1On) flags |= (1 << 1);
            if (section2On) flags |= (1 << 2);
            if (section3On) flags |= (1 << 3);
            if (leftFenceOn) flags |= (1 << 4);
            if (rightFenceOn) flags |= (1 << 5);
            if (manualIncPressure) flags |= (1 << 6);
            if (manualDecPressure) flags |= (1 << 7);
            if (workModeManual) flags |= (1 << 9);

            jsonObject = JsonHelper.addJson(jsonObject, "cmdFlags", flags);

            String jsonString = jsonObject.toString();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);
            Request request = new Request.Builder().header("Authorization", "Basic").url(postUrl).post(body).build();
            // Clearing the flag at build time means one press reaches the ECU once, whether or not
            // the post succeeds.
            masterPressed = false;   // reset master pressed flag here (and not in callback)

            // enqueue returns at once and the callbacks run on an OkHttp worker thread, so view
            // changes go through runOnUiThread.
            client.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    // Cancel the post on failure.
                    call.cancel();
                    // In order to access the views inside the UI thread, the code is executed inside runOnUiThread()
                    if (comsOnline)
                    {
                        // Only the change from online to offline acts: the ECU position is cleared
                        // and the cross icon is shown.
                        comsOnline = false;
                        ecuLat = 0.0;   // clear the ecu position while offline
                        ecuLon = 0.0;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((ImageView) findViewById(R.id.wspComsImage)).setImageResource(R.drawable.resized_cross);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // In order to access the views inside the UI thread, the code is executed inside runOnUiThread()
                    if (!comsOnline)
                    {
                        // Only the change from offline to online swaps the icon to a tick.
                        comsOnline = true;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((ImageView) findViewById(R.id.wspComsImage)).setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }
                    // Both parsers receive the same body text, and each parses it independently.
                    if (response.body() != null)
                    {
                        String responseStr = response.body().string();
                        showReadings(responseStr);
                        showAlerts(responseStr);
                    }
                }
            });
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at syncWithEcu", e);
            }
        } finally
        {
            // The next loop is scheduled whatever happens to the request. Replies arrive later and
            // are read by a following loop.
            restartProcessLoop();
        }
    }

    /**
     * Parses an ECU reply into telemetry fields, then updates the displays, master state and
     * section and fence icons on the UI thread. Runs on the OkHttp callback thread.
     */
    void showReadings(String responseStr)
    {
        try
        {
            JSONObject ecuData = new JSONObject(responseStr);
            // Bit 0 is the ECU master state and bit 10 (1024) means it is holding minimum flow.
            if (ecuData.has("cpuToWifiFlags"))
            {
                int flags = ecuData.getInt("cpuToWifiFlags");
                ecuMasterOn = ((flags & 1) == 1);
                holdingMinFlow = ((flags & 1024) == 1024);
            }
            if (ecuData.has("setupFlags"))
            {
                // Bits 0–3 report the left fence jet, the right fence jet, section 2 and section
                // 3.
                int flags = ecuData.getInt("setupFlags");
                hasLeftFenceJet = ((flags & 1) == 1);
                hasRightFenceJet = ((flags & 2) == 2);
                hasSection2 = ((flags & 4) == 4);
                hasSection3 = ((flags & 8) == 8);
            }
            // A missing actual flow counts as 0 for this reply.
            double actualFlowLHaX100 = 0.0;
            if (ecuData.has("actualFlowLHaX100"))
                actualFlowLHaX100 = ecuData.getDouble("actualFlowLHaX100");

            // Within 6% of the target, the shown rate is the mean of target and actual. Example:
            // target 10000, actual 9700 → error 300 ≤ 600 → 98.5 L/ha; actual 9000 → error 1000 →
            // 90. This value also gates coverage recording and fills coverVal.
            double applicationError = Math.abs(targetFlowLHaX100 - actualFlowLHaX100);
            if (applicationError <= targetFlowLHaX100 * 0.06)
                actualFlowLHa = 0.005 * (targetFlowLHaX100 + actualFlowLHaX100); // Note: 0.005 x sum = 0.01 x average of target and actual (converts from x100)
            else
                actualFlowLHa = 0.01 * actualFlowLHaX100;
            // Fields missing from the reply keep their previous values.
            if (ecuData.has("pressureBarX100")) actualPressureBar = 0.01 * ecuData.getDouble("pressureBarX100");
            if (ecuData.has("hectareCounterFlt")) ecuHectares = ecuData.getDouble("hectareCounterFlt");
            if (ecuData.has("tankLevelLitresFlt")) tankLevelLitres = ecuData.getDouble("tankLevelLitresFlt");
            // The width is rebuilt on every reply, with missing sections counting 0. Example: 4000
            // + 4000 + 4000 mm → 12 m.
            double tempWidth = 0.0;  // initialise width measurement to zero
            if (ecuData.has("section1WidthMm")) tempWidth = tempWidth + ecuData.getInt("section1WidthMm");
            if (ecuData.has("section2WidthMm")) tempWidth = tempWidth + ecuData.getInt("section2WidthMm");
            if (ecuData.has("section3WidthMm")) tempWidth = tempWidth + ecuData.getInt("section3WidthMm");
            coverWidthM = 0.001 * tempWidth;
            if (ecuData.has("gpsDistanceMm")) machineLengthM = 0.001 * ecuData.getDouble("gpsDistanceMm");
            // mm/s × 0.0036 gives km/h; 2500 mm/s → 9.0 km/h.
            if (ecuData.has("gpsSpeedMmPerSec")) gpsSpeedKph = 0.0036 * ecuData.getDouble("gpsSpeedMmPerSec");
            // Latitude and longitude arrive as strings; an unparseable value keeps the previous
            // position.
            if (ecuData.has("gpsLat"))
            {
                String tempStr = ecuData.getString("gpsLat");
                try
                {
                    ecuLat = Double.parseDouble(tempStr);
                } catch (Exception e)
                {
                    // if error reading the gps string, do nothing (keep old ecuLat)
                }
            }
            if (ecuData.has("gpsLon"))
            {
                String tempStr = ecuData.getString("gpsLon");
                try
                {
                    ecuLon = Double.parseDouble(tempStr);
                } catch (Exception e)
                {
                    // if error reading the gps string, do nothing (keep old ecuLon)
                }
            }

            // update UI information with the telemetry gathered above on the UI thread
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // use data to set text and graphics in appropriate display boxes
                    if (!workModeManual)
                    {
                        // In manual mode the actual value box keeps its "Dec" label and is not
                        // updated here.
                        if (masterOn && holdingMinFlow)
                        {
                            ((TextView) findViewById(R.id.wspActualValText)).setText("Min Flow");
                            ((ImageView) findViewById(R.id.wspActualValIcon)).setImageResource(R.drawable.resized_gauge_min);
                        }
                        else
                        {
                            ((TextView) findViewById(R.id.wspActualValText)).setText(String.format(Locale.US, "%.0f", actualFlowLHa));
                            ((ImageView) findViewById(R.id.wspActualValIcon)).setImageResource(R.drawable.resized_output_litres);
                        }
                    }
                    ((TextView) findViewById(R.id.wspKphText)).setText(String.format(Locale.US, "%.1f", gpsSpeedKph));
                    ((TextView) findViewById(R.id.wspTankLevelText)).setText(String.format(Locale.US, "%.0f", tankLevelLitres));
                    ((TextView) findViewById(R.id.wspSprayPressureText)).setText(String.format(Locale.US, "%.1f", actualPressureBar));
                    // Counts below 0.1 ha are shown as "0".
                    if (ecuHectares < 0.1)
                        ((TextView) findViewById(R.id.wspHectaresText)).setText("0");
                    else
                        ((TextView) findViewById(R.id.wspHectaresText)).setText(String.format(Locale.US, "%.1f", ecuHectares));

                    // The ECU's master state replaces the local toggle. When it is on, follow mode
                    // is enabled and navigation is greyed out.
                    masterOn = ecuMasterOn;
                    if (masterOn)
                    {
                        ((ImageView) findViewById(R.id.wspMasterIcon)).setImageResource(R.drawable.resized_tick);
                        findViewById(R.id.wspHomeIcon).setAlpha(0.2f);
                        findViewById(R.id.wspHomeText).setAlpha(0.2f);
                        findViewById(R.id.wspZoomResetBtn).setVisibility(View.INVISIBLE);
                        findViewById(R.id.wspZoomFocusBtn).setVisibility(View.INVISIBLE);
                        findViewById(R.id.wspSettingsBtn).setVisibility(View.INVISIBLE);
                        focusOnMachine = true;
                    }
                    else
                    {
                        ((ImageView) findViewById(R.id.wspMasterIcon)).setImageResource(R.drawable.resized_cross);
                        findViewById(R.id.wspHomeIcon).setAlpha(1.0f);
                        findViewById(R.id.wspHomeText).setAlpha(1.0f);
                        findViewById(R.id.wspZoomResetBtn).setVisibility(View.VISIBLE);
                        findViewById(R.id.wspZoomFocusBtn).setVisibility(View.VISIBLE);
                        findViewById(R.id.wspSettingsBtn).setVisibility(View.VISIBLE);
                    }

                    // The fence icons show "nil" when the ECU reports no jet on that side.
                    if (hasLeftFenceJet)
                    {
                        if (leftFenceOn)
                            ((ImageView) findViewById(R.id.wspFenceLeftImage)).setImageResource(R.drawable.resized_jet_left_on);
                        else
                            ((ImageView) findViewById(R.id.wspFenceLeftImage)).setImageResource(R.drawable.resized_jet_left_off);
                    }
                    else
                        ((ImageView) findViewById(R.id.wspFenceLeftImage)).setImageResource(R.drawable.resized_jet_fence_nil);
                    if (hasRightFenceJet)
                    {
                        if (rightFenceOn)
                            ((ImageView) findViewById(R.id.wspFenceRightImage)).setImageResource(R.drawable.resized_jet_right_on);
                        else
                            ((ImageView) findViewById(R.id.wspFenceRightImage)).setImageResource(R.drawable.resized_jet_right_off);
                    }
                    else
                        ((ImageView) findViewById(R.id.wspFenceRightImage)).setImageResource(R.drawable.resized_jet_fence_nil);

                    // Icons use the section states computed in the last syncWithEcu call.
                    if (section1On)
                        ((ImageView) findViewById(R.id.wspSection1Image)).setImageResource(R.drawable.resized_jets2_on);
                    else if (section1Disabled)
                        ((ImageView) findViewById(R.id.wspSection1Image)).setImageResource(R.drawable.resized_jets2_cross);
                    else
                        ((ImageView) findViewById(R.id.wspSection1Image)).setImageResource(R.drawable.resized_jets2_off);
                    if (section2On)
                        ((ImageView) findViewById(R.id.wspSection2Image)).setImageResource(R.drawable.resized_jets2_on);
                    else if (section2Disabled)
                        ((ImageView) findViewById(R.id.wspSection2Image)).setImageResource(R.drawable.resized_jets2_cross);
                    else
                        ((ImageView) findViewById(R.id.wspSection2Image)).setImageResource(R.drawable.resized_jets2_off);
                    if (section3On)
                        ((ImageView) findViewById(R.id.wspSection3Image)).setImageResource(R.drawable.resized_jets2_on);
                    else if (section3Disabled)
                        ((ImageView) findViewById(R.id.wspSection3Image)).setImageResource(R.drawable.resized_jets2_cross);
                    else
                        ((ImageView) findViewById(R.id.wspSection3Image)).setImageResource(R.drawable.resized_jets2_off);

                    // Section 3 is shown only with hasSection3, which also shows section 2;
                    // otherwise section 2 depends on hasSection2.
                    if (hasSection3)
                    {
                        findViewById(R.id.wspSection3Image).setVisibility(View.VISIBLE);
                        findViewById(R.id.wspSection2Image).setVisibility(View.VISIBLE);
                    }
                    else if (hasSection2)
                    {
                        findViewById(R.id.wspSection3Image).setVisibility(View.GONE);
                        findViewById(R.id.wspSection2Image).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        findViewById(R.id.wspSection3Image).setVisibility(View.GONE);
                        findViewById(R.id.wspSection2Image).setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at showReadings");
            }
        }
    }

    /**
     * Decodes the alert bits from an ECU reply, builds the alert text, plays a notification sound
     * at intervals and shows or hides the alert button.
     */
    void showAlerts(String responseStr)
    {
        try
        {
            JSONObject ecuData = new JSONObject(responseStr);
            if (ecuData.has("alerts"))
            {
                // Each alert flag reads one bit, 0 to 6. If the field is missing, the previous
                // flags remain.
                int flags = ecuData.getInt("alerts");
                alert0 = ((flags & 1) == 1);
                alert1 = (((flags >>> 1) & 1) == 1);
                alert2 = (((flags >>> 2) & 1) == 1);
                alert3 = (((flags >>> 3) & 1) == 1);
                alert4 = (((flags >>> 4) & 1) == 1);
                alert5 = (((flags >>> 5) & 1) == 1);
                alert6 = (((flags >>> 6) & 1) == 1);
            }
            if (alert0 || alert1 || alert2 || alert3 || alert4 || alert5 || alert6)
            {
                // The text is rebuilt only while an alert is active, so it keeps the last message
                // after alerts clear.
                alertString = "";
                if (alert0) alertString = alertString + "\nOutput rate not matching target rate\n";
                if (alert1) alertString = alertString + "\nSpray pressure not matching target pressure\n";

                // play the alert sound on every 5th refresh while alerts are active
                if (soundCounter == 0)
                {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone sound = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    sound.play();
                    soundCounter = 5;
                }
                // Trace: reply 1 plays and sets 5 → 4; replies 2–5 count 4 → 0; reply 6 plays
                // again.
                soundCounter--;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        findViewById(R.id.wspAlertBtn).setVisibility(View.VISIBLE);
                    }
                });
            }
            else
            {
                // The button is hidden only if currently visible, which saves a UI post on most
                // replies.
                if (findViewById(R.id.wspAlertBtn).getVisibility() == View.VISIBLE)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            findViewById(R.id.wspAlertBtn).setVisibility(View.INVISIBLE);
                        }
                    });
                }
                // Resetting to 0 makes the next alert sound on its first reply.
                soundCounter = 0;
            }
        } catch (Exception e)
        {
            if (logging)
            {
                Log.d("console", "error at showAlerts");
            }
        }
    }

    /**
     * Turns single taps into half-scale tap coordinates and scroll gestures into drag offsets,
     * then redraws.
     */
    private class gestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            // Halved because the bitmaps are half the screen resolution.
            tapX = (int) event.getX() / 2;
            tapY = (int) event.getY() / 2;

            return super.onSingleTapUp(event);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
        {
            // Panning works only while master is off, and it turns follow mode off so the next
            // loop does not snap back.
            if (!masterOn)
            {
                focusOnMachine = false;
                // Above zoom 1 the drag moves by the full finger distance; at zoom 1 by half.
                // Example: a 100 px swipe at zoom 1 moves the drag 50.
                if (zoom > 1)
                {
                    dragX = (int) (dragX - distanceX);  // the distanceX is better placed into an integer for use with the canvas
                    dragY = (int) (dragY - distanceY);
                }
                else  // zoom is minimum
                {
                    dragX = (int) (dragX - (distanceX / 2.0f));
                    dragY = (int) (dragY - (distanceY / 2.0f));
                }
                drawGrid();
                drawMachine();
                drawCoverage();
            }
            return true;  // Returns true if the event is consumed
        }
    }
}
