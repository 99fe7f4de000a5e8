/*
 * A settings screen, opened from the map work screen, that shows and changes two stored settings:
 * map theme and auto shutoff. Both live in the "prefs" shared preferences. getPrefs runs once in
 * onCreate and sets the icons from the stored values. Each toggle reads the current value, writes
 * the next one with apply(), and updates its icon at once, so the icon always matches what was
 * just written. The other buttons start a different activity and finish this one.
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

public class WorkScreenMapSettings extends AppCompatActivity {
    private static boolean logging = false;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_map_settings);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        // Called before the listeners are attached. Its defaults, "green" and true, match the
        // defaults the toggles read, so an empty store shows the same state that the first press
        // changes.
        getPrefs();
        findViewById(R.id.wsmsBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts WorkScreenMap directly instead of relying on the back stack. finish()
                // then removes this screen.
                Intent startIntent = new Intent(getApplicationContext(), WorkScreenMap.class);
                startActivity(startIntent);
                finish();
            }
        });
        findViewById(R.id.wsmsMapThemeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Greys the button briefly as press feedback. A new Handler restores white after
                // 250 ms, while setMapTheme runs at once.
                findViewById(R.id.wsmsMapThemeBtn).setBackgroundColor(0xFFDDDDDD);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.wsmsMapThemeBtn).setBackgroundColor(0xFFFFFFFF);
                    }
                }, 250);
                setMapTheme();
            }
        });
        findViewById(R.id.wsmsShutoffBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same 250 ms press flash as the theme button, followed by the toggle.
                findViewById(R.id.wsmsShutoffBtn).setBackgroundColor(0xFFDDDDDD);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.wsmsShutoffBtn).setBackgroundColor(0xFFFFFFFF);
                    }
                }, 250);
                toggleAutoShutoff();
            }
        });
        findViewById(R.id.wsmsAdjustOverlapBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grey is never reset because this activity finishes straight away.
                findViewById(R.id.wsmsAdjustOverlapBtn).setBackgroundColor(0xFFDDDDDD);
                Intent startIntent = new Intent(getApplicationContext(), MachineMenuScreen.class);
                // The extra fragmentId = "settingsAdjustFragment" travels with the intent to
                // MachineMenuScreen.
                startIntent.putExtra("fragmentId", "settingsAdjustFragment");
                startActivity(startIntent);
                finish();
            }
        });
        findViewById(R.id.wsmsRecordingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MapsScreen and closes this screen.
                findViewById(R.id.wsmsRecordingBtn).setBackgroundColor(0xFFDDDDDD);
                Intent startIntent = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(startIntent);
                finish();
            }
        });
    }

    public void toggleAutoShutoff() {
        try {
            SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // A missing key counts as true, so the first press on a fresh install stores false and
            // shows the cross.
            boolean autoShutoff = settings.getBoolean("autoShutoff", true);
            SharedPreferences.Editor editor = settings.edit();
            if (autoShutoff) {
                editor.putBoolean("autoShutoff", false);
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // read straight after sees the new value.
                editor.apply();
                ((ImageView) findViewById(R.id.wsmsShutoffIcon)).setImageResource(R.drawable.resized_cross);
            } else {
                editor.putBoolean("autoShutoff", true);
                editor.apply();
                ((ImageView) findViewById(R.id.wsmsShutoffIcon)).setImageResource(R.drawable.resized_tick);
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at toggleAutoShutoff", e);
        }
    }

    void getPrefs() {
        try {
            SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // A stored string other than the three cases below matches nothing and leaves the
            // layout's default icon.
            String mapTheme = settings.getString("mapTheme", "green");
            switch (mapTheme) {
                case "green":
                    ((ImageView) findViewById(R.id.wsmsMapThemeIcon)).setImageResource(R.drawable.resized_map_theme_green);
                    break;
                case "grey":
                    ((ImageView) findViewById(R.id.wsmsMapThemeIcon)).setImageResource(R.drawable.resized_map_theme_grey);
                    break;
                case "redGreen":
                    ((ImageView) findViewById(R.id.wsmsMapThemeIcon)).setImageResource(R.drawable.resized_map_theme_red_green);
                    break;
            }
            // The icon shows a tick for true and a cross for false, the same mapping that
            // toggleAutoShutoff uses.
            boolean autoShutoff = settings.getBoolean("autoShutoff", true);
            if (autoShutoff) {
                ((ImageView) findViewById(R.id.wsmsShutoffIcon)).setImageResource(R.drawable.resized_tick);
            } else {
                ((ImageView) findViewById(R.id.wsmsShutoffIcon)).setImageResource(R.drawable.resized_cross);
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getPrefs", e);
        }
    }

    void setMapTheme() {
        try {
            SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String mapTheme = settings.getString("mapTheme", "green");
            SharedPreferences.Editor editor = settings.edit();
            // Cycles green → grey → redGreen → green. For example, a stored "grey" writes
            // "redGreen" and shows its icon. A missing key counts as "green", so the first press
            // stores "grey". Any other value matches no case, and nothing is written.
            switch (mapTheme) {
                case "green":
                    editor.putString("mapTheme", "grey");
                    editor.apply();
                    ((ImageView) findViewById(R.id.wsmsMapThemeIcon)).setImageResource(R.drawable.resized_map_theme_grey);
                    break;
                case "grey":
                    editor.putString("mapTheme", "redGreen");
                    editor.apply();
                    ((ImageView) findViewById(R.id.wsmsMapThemeIcon)).setImageResource(R.drawable.resized_map_theme_red_green);
                    break;
                case "redGreen":
                    editor.putString("mapTheme", "green");
                    editor.apply();
                    ((ImageView) findViewById(R.id.wsmsMapThemeIcon)).setImageResource(R.drawable.resized_map_theme_green);
                    break;
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at setMapTheme", e);
        }
    }
}
