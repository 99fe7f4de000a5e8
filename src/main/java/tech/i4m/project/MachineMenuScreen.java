/*
 * Hosts settings and diagnostics fragments in one frame and polls the ECU over HTTP. refreshData
 * posts a refresh command; sendToEcu sends it asynchronously and, in its finally block, schedules
 * the next refreshData one second later. Polling continues while the page is open and stops when
 * onPause clears the handler. Each response is kept in lastResponse for newly loaded fragments and
 * broadcast with the active fragment's id as action. Fragments send their own JSON through
 * communicate and switch fragments through openNewFragment.
 */
package tech.i4m.project;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import tech.i4m.project.helpers.FragmentToActivityHelper;
import tech.i4m.project.helpers.JsonHelper;

public class MachineMenuScreen extends AppCompatActivity implements FragmentToActivityHelper {

    @Override
    public void communicate(String jsonString){
        // Fragment commands go through the same sender, which also reschedules the poll.
        sendToEcu(jsonString);
    }

    @Override
    public void openNewFragment(String fragmentId, Fragment fragment){
        // Set before loading, since updateFragment uses this id as the broadcast action for the
        // next response.
        activeFragmentId = fragmentId;
        loadFragment(fragment);
    }

    private static boolean logging = false;
    // only this app may send or receive the ECU readings broadcast to the fragments
    static final String ecuDataPermission = "tech.i4m.project.ECU_DATA";

    /**
     * Static flag; restartProcessLoop only schedules another poll while it is true.
     */
    private static boolean pageOpen;
    /**
     * Last known link state, reset at creation, so the status icon is redrawn only when the state
     * changes.
     */
    private static boolean comsOnline;
    /**
     * Volatile because the HTTP callback thread reads it in updateFragment while clicks change it
     * on the UI thread.
     */
    volatile String activeFragmentId;
    Button activeBtn;
    /**
     * Starts empty, so fragments loaded before the first response get an empty "data" argument and
     * skip their initial display.
     */
    volatile String lastResponse = "";

    Handler loopHandler = new Handler();

    // on create
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_menu_screen);
        pageOpen = true;
        comsOnline = false;
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        // prepare
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            activeFragmentId = extras.getString("fragmentId");
            // Only the two settings ids are handled; any other id leaves the frame empty while
            // activeFragmentId still holds it.
            switch (activeFragmentId) {
                case "settingsCountersFragment": {
                    findViewById(R.id.linearLayoutMachineSettings).setVisibility(View.VISIBLE);
                    highlightButton((Button)findViewById(R.id.buttonMachineSetupCounters));
                    loadFragment(new SettingsCountersFragment());
                    break;
                }
                case "settingsAdjustFragment": {
                    findViewById(R.id.linearLayoutMachineSettings).setVisibility(View.VISIBLE);
                    highlightButton((Button)findViewById(R.id.buttonMachineSetupAdjust));
                    loadFragment(new SettingsAdjustFragment());
                    break;
                }
            }
        } // end of extras
        else{
            // default prepare
            activeFragmentId = "settingsCountersFragment";
            // Without extras, the settings row keeps its layout visibility and no button is
            // highlighted.
            loadFragment(new SettingsCountersFragment());
        }

        initButtons();

        // Sends the first request right away; its finally step starts the one-second polling loop.
        refreshData();
    }

    // on pause
    @Override
    public void onPause(){
        super.onPause();
        pageOpen = false;
        // Removing pending callbacks stops polling. A request already in flight still reaches
        // restartProcessLoop, but pageOpen is false, so nothing is rescheduled.
        loopHandler.removeCallbacksAndMessages(null);
    }

    // on resume
    @Override
    public void onResume(){
        super.onResume();
        pageOpen = true;
        // Restarts polling one second after resuming.
        restartProcessLoop();
    }

    // tap screen to clear focus from edit texts and close keyboard
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While any view has focus, a touch hides the keyboard and moves focus to the fragment
        // frame. The event is still dispatched normally afterwards.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            findViewById(R.id.frameLayoutMachine).requestFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    // ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~  button functions  ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~

    void initButtons(){

        // home
        Button homeBtn = findViewById(R.id.buttonMachineHome);
        homeBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        }
        );

        // ~ ~ ~ ~ ~ ~ ~ ~ ~ ~  setup  ~ ~ ~ ~ ~ ~ ~ ~ ~

        // counters
        final Button btnCounters = findViewById(R.id.buttonMachineSetupCounters);
        // Each setup or diagnostics button loads a fresh fragment instance, records its id for
        // broadcasts, and highlights itself.
        btnCounters.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                loadFragment(new SettingsCountersFragment());
                activeFragmentId = "settingsCountersFragment";
                highlightButton(btnCounters);
            }
        });

        // machine adjustments
        final Button btnAdjustMachine = findViewById(R.id.buttonMachineSetupAdjust);
        btnAdjustMachine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                loadFragment(new SettingsAdjustFragment());
                activeFragmentId = "settingsAdjustFragment";
                highlightButton(btnAdjustMachine);
            }
        });

        // sprayer configuration
        final Button btnSetupConfig = findViewById(R.id.buttonMachineSetupConfig);
        btnSetupConfig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                loadFragment(new SettingsConfigFragment());
                activeFragmentId = "settingsConfigFragment";
                highlightButton(btnSetupConfig);
            }
        });

        // device setup
        final Button btnSetupDevice = findViewById(R.id.buttonMachineSetupDevice);
        btnSetupDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                loadFragment(new SettingsDeviceFragment());
                activeFragmentId = "settingsDeviceFragment";
                highlightButton(btnSetupDevice);
            }
        });

        // open setup layout, default to counters
        final Button btnSettings = findViewById(R.id.buttonMachineSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Called from a click on the UI thread, runOnUiThread runs this at once, so the
                // rows switch before the fragment loads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // hide the diagnostics layout
                        LinearLayout layoutChecks = findViewById(R.id.linearLayoutMachineChecks);
                        if(layoutChecks.getVisibility() == View.VISIBLE) {
                            layoutChecks.setVisibility(View.GONE);
                        }
                        // unhide the setup layout
                        LinearLayout layoutSettings = findViewById(R.id.linearLayoutMachineSettings);
                        // Animating only a hidden row avoids replaying the slide-in when the row
                        // is already showing.
                        if(layoutSettings.getVisibility() == View.GONE) {
                            animate(layoutSettings);
                        }
                    }
                });
                loadFragment(new SettingsCountersFragment());
                activeFragmentId = "settingsCountersFragment";
                highlightButton(btnCounters);
            }
        }
        );

        // ~ ~ ~ ~ ~ ~ ~ ~ ~ ~  diagnostics  ~ ~ ~ ~ ~ ~ ~ ~ ~

        // machine checks
        final Button btnChecksMachine = findViewById(R.id.buttonMachineDiagMachine);
        btnChecksMachine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                loadFragment(new ChecksMachineFragment());
                activeFragmentId = "checksMachineFragment";
                highlightButton(btnChecksMachine);
            }
        });

        // gps checks
        final Button btnChecksGps = findViewById(R.id.buttonMachineDiagGps);
        btnChecksGps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                loadFragment(new ChecksGpsFragment());
                activeFragmentId = "checksGpsFragment";
                highlightButton(btnChecksGps);
            }
        });

        // system checks
        final Button btnChecksSystem = findViewById(R.id.buttonMachineDiagSystem);
        btnChecksSystem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                loadFragment(new ChecksSystemFragment());
                activeFragmentId = "checksSystemFragment";
                highlightButton(btnChecksSystem);
            }
        });

        // open checks layout, default to machine checks
        final Button btnChecks = findViewById(R.id.buttonMachineChecks);
        btnChecks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // hide the settings layout
                        LinearLayout layoutSettings = findViewById(R.id.linearLayoutMachineSettings);
                        if(layoutSettings.getVisibility() == View.VISIBLE) {
                            layoutSettings.setVisibility(View.GONE);
                        }
                        // unhide the checks layout
                        LinearLayout layoutChecks = findViewById(R.id.linearLayoutMachineChecks);
                        if(layoutChecks.getVisibility() == View.GONE) {
                            animate(layoutChecks);
                        }
                    }
                });
                loadFragment(new ChecksMachineFragment());
                activeFragmentId = "checksMachineFragment";
                // Highlights the machine-checks button to match the fragment loaded by default.
                highlightButton(btnChecksMachine);
            }
        });

    } // end of method

    // ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~  loop  ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~

    public void loadFragment(Fragment fragment){
        // The latest ECU response becomes the fragment's starting data, so readings show before
        // the next broadcast arrives.
        Bundle bundle = new Bundle();
        bundle.putString("data", lastResponse);
        fragment.setArguments(bundle);
        // Replace keeps a single fragment in the frame; with no back-stack entry, Back leaves the
        // activity instead.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutMachine, fragment, null).commit();
    }

    // construct json and send
    void refreshData(){
        try{
            // The command code comes from an integer resource; the payload sent is {"command":
            // <that value>}.
            int command = getResources().getInteger(R.integer.cmdRefreshData);
            // build json string
            JSONObject jsonObject = new JSONObject();
            jsonObject = JsonHelper.addJson(jsonObject, "command", command);
            String jsonString = jsonObject.toString();
            sendToEcu(jsonString);
        } catch (Exception e) {
            if(logging) Log.d("console", "error at refreshData", e);
        }
    }

    void restartProcessLoop(){
        try{
            if(pageOpen) {
                // Clearing first keeps at most one poll pending, even when communicate also
                // triggers sends.
                loopHandler.removeCallbacksAndMessages(null);
                loopHandler.postDelayed(new Runnable() {
                    public void run() {
                        refreshData();
                    }
                }, 1000);
            }
        } catch (Exception e) {
            if(logging) Log.d("console", "error at restartProcessLoop", e);
        }
    }

    private void sendToEcu(final String jsonString)
    {
        try{
            // set up HTTP client and request params
            OkHttpClient client = new OkHttpClient();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);
            // The target URL is read from the "ecuUrl" preference, with a fixed default when
            // unset.
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/command"))
                    .post(body)
                    .build();
            // start send -> asynchronous because of callback
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    // update com status to cross
                    if(comsOnline) {
                        comsOnline = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.imageViewMachineComsImage)).setImageResource(R.drawable.resized_cross);
                            }
                        });
                    }
                    if(logging) Log.d("console", "call failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // update com status to tick
                    if(!comsOnline) {
                        comsOnline = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.imageViewMachineComsImage)).setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }
                    if (response.body() != null) {
                        // string() reads the whole body and closes it, so it can be called only
                        // once per response.
                        String responseStr = response.body().string();
                        lastResponse = responseStr;
                        updateFragment(responseStr);
                    }
                }
            });
        } catch(Exception e) {
            if(logging) Log.d("console", "error at sendToEcu", e);
        } finally {
            // Runs whether enqueue succeeded or threw, so a failure while building the request
            // still keeps the loop going. It runs when the request is sent, not when the reply
            // arrives, so polls start one second after each send.
            restartProcessLoop();
        }
    }

    void updateFragment(String responseStr)
    {
        try{
            // Only a receiver registered for this action, the active fragment's id, gets the
            // response. Receivers must also be in-app holders of the ECU data permission.
            Intent intent = new Intent(activeFragmentId);
            intent.putExtra("data", responseStr);
            sendBroadcast(intent, ecuDataPermission);
        } catch(Exception e) {
            if(logging) Log.d("console", "error at updateFragment", e);
        }
    }

    // ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~  layout animations  ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~

    void animate(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.machine_linear_layout);
        // The duration is set in code, so 500 ms applies whatever the anim resource specifies.
        animation.setDuration(500);
        layout.setAnimation(animation);
        layout.animate();
        animation.start();
    }

    public void highlightButton(final Button btn) {
        // Recoloring is posted 100 ms later. The previous button returns to the primary color and
        // the given one takes the accent color. Rapid taps apply in posting order, so the last tap
        // wins.
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activeBtn != null) {
                            activeBtn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                        }
                        btn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                        activeBtn = btn;
                    }
                });
            }
        }, 100);
    }

} // end of class
