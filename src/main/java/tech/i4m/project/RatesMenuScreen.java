/*
 * Works as a menu that leads to three rate settings screens and records the chosen work mode in
 * the shared "prefs" store. Choosing maps or preset rates first writes "workMode" through
 * setWorkMode and then starts the matching screen. Min flow opens its screen without touching the
 * mode. Only the maps route finishes this menu, so Back from the preset or min flow screens
 * returns here.
 */
package tech.i4m.project;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tech.i4m.project.helpers.DialogHelper;

public class RatesMenuScreen extends AppCompatActivity
{
    /**
     * Guards every Log.d here; while it is false, a failed write of the mode goes unlogged.
     */
    private static boolean logging = false;

    Handler handler = new Handler();

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rates_menu_screen);

        //Hide the navigation bar
        View decorView = getWindow().getDecorView();

        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        //Set button action
        findViewById(R.id.rmsHomeBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        //Set button action
        findViewById(R.id.rmsHelpBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                helpDialog();
            }
        });

        findViewById(R.id.rmsMapsBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The mode is saved before the next screen starts, and apply() updates the
                // in-memory store at once, so the value is already in place when that screen
                // opens.
                setWorkMode("map");
                Intent startIntent = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(startIntent);
                // Finishing removes the menu, so Back from the maps screen skips past it.
                finish();
            }
        });

        findViewById(R.id.rmsPresetRatesBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setWorkMode("presetRates");
                Intent startIntent = new Intent(getApplicationContext(), PresetRatesScreen.class);
                startActivity(startIntent);
            }
        });

        // This route leaves workMode as it was.
        findViewById(R.id.rmsMinFlowBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent startIntent = new Intent(getApplicationContext(), MinFlowScreen.class);
                startActivity(startIntent);
            }
        });
    }



    /**
     * Writes the given string under "workMode", replacing any earlier mode; if this fails, the
     * error is swallowed and the previous mode stays stored.
     */
    void setWorkMode(String workModeStr)
    {
        try {
            SharedPreferences prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("workMode", workModeStr);
            editor.apply();
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at setWorkMode",e);
        }
    }

    public void helpDialog()
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Use a Map - will control the machine with a prescription map\n" +
                    "\n" +
                    "Spray Rate - you can enter a spray rate in L/Ha\n" +
                    "\n" +
                    "Min Flow - If you slow down, the sprayer holds the minimum flow\n" +
                    "This maintains droplet size and spray pattern\n");
            // The help text covers all three menu choices; the builder is passed to DialogHelper,
            // which shows it.
            DialogHelper.showDialog(builder, null, 1500, null);
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at helpDialog",e);
        }
    }
}
