/*
 * Manages three preset spray rates, stored as plain number strings under "presetRate0" to
 * "presetRate2" in the "prefs" store. Tapping a preset row opens setPresetDialog. Its Save or
 * Clear button calls setPreset, which writes or removes the key, resets "presetPointer" to 0 and
 * then calls refreshInputs to redraw the three labels. refreshInputs also seeds preset 0 with 80
 * whenever it is missing, so the first slot has a value after every refresh. A Recording button
 * replaces this screen with RecordedMapsScreen.
 */
package tech.i4m.project;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tech.i4m.project.helpers.DialogHelper;

public class PresetRatesScreen extends AppCompatActivity
{
    /**
     * Guards every Log.d here; while it is false, errors in the handlers are swallowed silently.
     */
    private static boolean logging = false;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preset_rates_screen);

        //Hide the navigation bar
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        //Get references to the buttons
        Button homeBtn = findViewById(R.id.prsBackBtn);

        homeBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        //Get references to the buttons
        Button coverMapsBtn = findViewById(R.id.prsRecordingBtn);

        // Finishing right after the start replaces this screen, so pressing Back on the recordings
        // screen does not return here.
        coverMapsBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent startIntent = new Intent(getApplicationContext(), RecordedMapsScreen.class);
                startActivity(startIntent);
                finish();
            }
        });

        //Set button action
        findViewById(R.id.prsHelpBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                helpDialog();
            }
        });

        findViewById(R.id.prsPreset1Container).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setPresetDialog(0);
            }
        });

        findViewById(R.id.prsPreset2Container).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setPresetDialog(1);
            }
        });

        findViewById(R.id.prsPreset3Container).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setPresetDialog(2);
            }
        });

        // Fills the labels from storage, and on first run stores the default first preset.
        refreshInputs();
    }

    public void refreshInputs() {
        try {
            SharedPreferences prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String p0Str = prefs.getString("presetRate0", null);
            String p1Str = prefs.getString("presetRate1", null);
            String p2Str = prefs.getString("presetRate2", null);
            // If the first preset is missing, the label shows 80 and the store gets "80" without
            // the unit, the same form setPreset saves, with presetPointer set to 0.
            if (p0Str == null) {
                p0Str = "80 L/Ha";
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("presetRate0", "80");
                editor.putInt("presetPointer", 0);
                editor.apply();
            } else {
                p0Str = p0Str + " L/Ha";
            }
            TextView textView = findViewById(R.id.prsPreset0TextView);
            textView.setText(p0Str);
            // Empty slots 1 and 2 show an ellipsis instead of a rate and are never seeded.
            if (p1Str == null) p1Str = "..."; else p1Str = p1Str + " L/Ha";
            textView = findViewById(R.id.prsPreset1TextView);
            textView.setText(p1Str);
            if (p2Str == null) p2Str = "..."; else p2Str = p2Str + " L/Ha";
            textView = findViewById(R.id.prsPreset2TextView);
            textView.setText(p2Str);
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at refreshInputs",e);
        }
    }

    public void setPresetDialog(final int presetNum)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Enter a spray rate");
            // Set up the input
            final EditText editText = new EditText(this);
            // Digits only, so only whole-number rates can be entered.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint("Example 100 L/Ha");
            builder.setView(editText);
            // Set up the buttons
            builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Clear passes an empty string, which setPreset treats as removal; for slot 0,
                    // refreshInputs then finds no value and stores the default 80 again.
                    setPreset(presetNum, "");
                }
            });
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String s = editText.getText().toString();
                    int len = s.length();
                    // Four characters match the 0 to 3000 range check below; for example, 3500
                    // passes the length test but fails the range test.
                    if (len == 0 || len > 4) return; //Check for zero length or long string
                    int sInt = Integer.parseInt(s);
                    if (sInt < 0 || sInt > 3000) return;
                    setPreset(presetNum, s);
                }
            });
            DialogHelper.showDialog(builder, editText, null, null);
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at setPresetDialog",e);
        }
    }

    public void setPreset(int presetNum, String presetVal) {
        try {
            SharedPreferences prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String key = "presetRate" + presetNum;
            // Removing first means an empty presetVal leaves the key absent, which refreshInputs
            // reads as an unset slot.
            editor.remove(key);
            if (presetVal.length() > 0) editor.putString(key, presetVal);
            // Every change sets presetPointer back to 0, the one slot that refreshInputs always
            // fills.
            editor.putInt("presetPointer", 0);
            editor.apply();
            // The redraw reads the new value back at once, because apply() has already updated the
            // in-memory store.
            refreshInputs();
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at setPreset",e);
        }
    }

    public void helpDialog()
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Enter your choice of spray rates\n" +
                    "To switch rates on the Work Screen, tap L/Ha icon\n" +
                    "Tap Recording to select a recording file");
            DialogHelper.showDialog(builder, null, 1400, null);
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at helpDialog",e);
        }
    }
}
