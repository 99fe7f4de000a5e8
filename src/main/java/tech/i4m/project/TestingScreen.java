/*
 * Polls a networked controller about once a second and shows three readings and a link status.
 * onCreate sends the first request at once. Each sendCommand call clears any pending refresh,
 * queues an asynchronous JSON POST, and then schedules the next refresh. Replies go through
 * showReadings, which stores the values in fields and writes them to text views on the UI thread.
 * comsOnline holds the link state, so the status label changes only on a transition. onPause stops
 * the loop and onResume starts it again.
 */
package tech.i4m.project;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.JsonHelper;

public class TestingScreen extends AppCompatActivity {
    /**
     * Stays false here, so every catch block below drops its exception without logging; set it to
     * true to see the errors in logcat.
     */
    private static boolean logging = false;
    /**
     * Static, so it is shared by all instances of this screen. onCreate resets it, and OkHttp
     * callback threads write it.
     */
    private static boolean comsOnline;
    /**
     * Created with the activity on the main thread, so the refreshes it posts run on the UI
     * thread. It only ever holds the next pending refresh.
     */
    Handler loopHandler = new Handler();
    /**
     * Last readings received. A reply that lacks a key leaves the previous value in place, and all
     * three start at 0.
     */
    double minPressMode = 0, entryTime = 0, exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing_screen);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        // With the flag false, the first successful reply counts as a transition and sets the
        // label to OK.
        comsOnline = false;
        initInputs();
        // The first request goes out at once. Its finally block queues a refresh, which onResume
        // then replaces with its own.
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling while the screen is hidden. A request already in flight can still
        // update the views when its reply arrives.
        loopHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first means the call below leaves exactly one refresh pending.
        loopHandler.removeCallbacksAndMessages(null);
        comsLoop();
    }

    private void initInputs() {
        try {
            findViewById(R.id.tsHomeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(R.id.tsMinPressModeInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    minPressModeDialog();
                }
            });
            findViewById(R.id.tsEntryTimeTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            findViewById(R.id.tsExitTimeTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } catch (Exception e) {
            // Any failure here, such as a missing view id, leaves the rest of the listeners unset.
            if (logging) Log.d("console", "error at initInputs", e);
        }
    }

    private void comsLoop() {
        try {
            // Runs refreshData after 1000 ms, which sends a request that in turn schedules the
            // next one.
            loopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            }, 1000);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at comsLoop", e);
        }
    }

    private void refreshData() {
        try {
            // The command code comes from an integer resource, not a literal.
            int command = getResources().getInteger(R.integer.cmdRefreshData);
            JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", command);
            sendCommand(jsonObject);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at refreshData", e);
        }
    }

    private void sendCommand(JSONObject jsonObject) {
        try {
            // Drops any refresh already queued, so the finally block below leaves only one pending
            // timer.
            loopHandler.removeCallbacksAndMessages(null);
            OkHttpClient client = new OkHttpClient();
            // Uses the URL saved under ecuUrl in prefs, or the built-in default when nothing is
            // saved.
            String postUrl = getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50/command");
            String jsonString = jsonObject.toString();
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonString);
            Request request = new Request.Builder().header("Authorization", "Basic").url(postUrl).post(body).build();
            // OkHttp calls these callbacks on a background thread, which is why every view change
            // goes through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    // Only an online-to-offline change updates the label. If the very first
                    // request fails, the label keeps its layout text.
                    if (comsOnline) {
                        comsOnline = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView wifiTxt = findViewById(R.id.tsWifiText);
                                wifiTxt.setText("FAIL");
                                wifiTxt.setTextColor(Color.parseColor("#ff0000"));
                            }
                        });
                    }
                }

                @Override
                public void onResponse(final Call call, Response response) throws IOException {
                    // OkHttp calls onResponse for any HTTP status, so an error status also counts
                    // as online here.
                    if (!comsOnline) {
                        comsOnline = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView wifiTxt = findViewById(R.id.tsWifiText);
                                wifiTxt.setText("OK");
                                wifiTxt.setTextColor(Color.parseColor("#000000"));
                            }
                        });
                    }
                    if (response.body() != null) {
                        // string() reads the whole body in one go, and it can only be read once.
                        String responseStr = response.body().string();
                        showReadings(responseStr);
                    }
                }
            });
        } catch (Exception e) {
            if (logging) Log.d("console", "error at sendCommand", e);
        } finally {
            // Runs as soon as enqueue returns, not when the reply arrives. The next poll starts
            // one second after sending, even if this reply is still pending.
            comsLoop();
        }
    }

    private void showReadings(String responseStr) {
        try {
            // Invalid JSON throws here, and the catch leaves all readings and views unchanged.
            JSONObject ecuData = new JSONObject(responseStr);
            if (ecuData.has("minPressMode")) {
                // getInt truncates a fractional value, so 2.7 becomes 2, and the result is then
                // stored as a double.
                minPressMode = ecuData.getInt("minPressMode");
            }
            if (ecuData.has("entryTime")) {
                entryTime = ecuData.getInt("entryTime");
            }
            if (ecuData.has("exitTime")) {
                exitTime = ecuData.getInt("exitTime");
            }
            // The "%.0f" format prints whole numbers, so an entryTime of 3 shows as "3".
            runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView) findViewById(R.id.tsMinPressModeText)).setText(String.format(Locale.US, "%.0f", minPressMode));
                    ((TextView) findViewById(R.id.tsEntryTimeTextView)).setText(String.format(Locale.US, "%.0f", entryTime));
                    ((TextView) findViewById(R.id.tsExitTimeTextView)).setText(String.format(Locale.US, "%.0f", exitTime));
                }
            });
        } catch (Exception e) {
            if (logging) Log.d("console", "error at showReadings", e);
        }
    }

    public void minPressModeDialog() {
        try {
            AlertDialog.Builder menuDialog = new AlertDialog.Builder(this);
            // Explains the two values the minPressMode reading can take.
            menuDialog.setMessage("0 = Spray off switches to flow control mode\n\n1 = Spray off switches to min pressure mode\n");
            DialogHelper.showDialog(menuDialog, null, 1100, null);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at minPressModeDialog", e);
        }
    }
}
