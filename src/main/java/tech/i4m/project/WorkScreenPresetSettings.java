/*
 * A settings screen for the preset work screen. It offers the auto-shutoff toggle and three
 * navigation buttons. getPrefs sets the icon from prefs in onCreate, and toggleAutoShutoff flips
 * the stored boolean and updates the icon at once. It uses the same "autoShutoff" key in "prefs"
 * as the map settings screen, so a change made on either screen shows on the other.
 */
package tech.i4m.project;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class WorkScreenPresetSettings extends AppCompatActivity {
    private static boolean logging = false;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_preset_settings);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        // Runs before the listeners are attached, so the icon already shows the stored state when
        // the screen appears.
        getPrefs();
        findViewById(R.id.wspsBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns by starting WorkScreenPreset explicitly, then finishing this screen.
                Intent startIntent = new Intent(getApplicationContext(), WorkScreenPreset.class);
                startActivity(startIntent);
                finish();
            }
        });
        findViewById(R.id.wspsShutoffBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Press feedback: grey at once, back to white after 250 ms on a new main-thread
                // Handler, while the toggle runs immediately.
                findViewById(R.id.wspsShutoffBtn).setBackgroundColor(0xFFDDDDDD);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.wspsShutoffBtn).setBackgroundColor(0xFFFFFFFF);
                    }
                }, 250);
                toggleAutoShutoff();
            }
        });
        findViewById(R.id.wspsAdjustOverlapBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.wspsAdjustOverlapBtn).setBackgroundColor(0xFFDDDDDD);
                Intent startIntent = new Intent(getApplicationContext(), MachineMenuScreen.class);
                // Sends the same fragmentId extra that the map settings screen passes to
                // MachineMenuScreen.
                startIntent.putExtra("fragmentId", "settingsAdjustFragment");
                startActivity(startIntent);
                finish();
            }
        });
        findViewById(R.id.wspsRecordingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens RecordedMapsScreen with no pressed colour and closes this screen.
                Intent startIntent = new Intent(getApplicationContext(), RecordedMapsScreen.class);
                startActivity(startIntent);
                finish();
            }
        });
    }

    void getPrefs() {
        try {
            SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // A missing key counts as true, which matches the default that toggleAutoShutoff uses.
            boolean autoShutoff = settings.getBoolean("autoShutoff", true);
            if (autoShutoff) {
                ((ImageView) findViewById(R.id.wspsShutoffIcon)).setImageResource(R.drawable.resized_tick);
            } else {
                ((ImageView) findViewById(R.id.wspsShutoffIcon)).setImageResource(R.drawable.resized_cross);
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getPrefs", e);
        }
    }

    public void toggleAutoShutoff() {
        try {
            SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // If the key is absent, it reads true, so the first press writes false. apply() makes
            // the new value visible to the next read at once.
            boolean autoShutoff = settings.getBoolean("autoShutoff", true);
            SharedPreferences.Editor editor = settings.edit();
            if (autoShutoff) {
                editor.putBoolean("autoShutoff", false);
                editor.apply();
                ((ImageView) findViewById(R.id.wspsShutoffIcon)).setImageResource(R.drawable.resized_cross);
            } else {
                editor.putBoolean("autoShutoff", true);
                editor.apply();
                ((ImageView) findViewById(R.id.wspsShutoffIcon)).setImageResource(R.drawable.resized_tick);
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at toggleAutoShutoff", e);
        }
    }
}
