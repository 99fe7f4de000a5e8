/*
 * Lets the user switch minimum flow on or off and edit a per-nozzle flow and a nozzle count,
 * keeping all three in the shared "prefs" store. onCreate wires the buttons, then getPrefs loads
 * the values into static fields and updateDisplay shows them. Every edit follows the same order:
 * change the field, call updateDisplay, then call savePrefs. savePrefs also derives a combined
 * minimum flow integer under "minFlowLminX100" for other code that reads the store. The two value
 * dialogs accept text only after length checks, and a numeric check for flow, so a rejected entry
 * leaves the old value in place.
 */
package tech.i4m.project;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tech.i4m.project.helpers.DialogHelper;

public class MinFlowScreen extends AppCompatActivity
{
    /**
     * Guards every Log.d in this class; while it is false, caught exceptions are swallowed with no
     * log output.
     */
    private static boolean logging = false;

    /**
     * Opened once in onCreate and reused by every savePrefs call, so both must be set before any
     * button can trigger a save.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * These are static, so every instance of the screen shares them and they outlive the activity;
     * getPrefs overwrites them from storage on each onCreate.
     */
    private static boolean minFlowEnabled;
    private static String minNozzleFlowStr;
    private static String numOfNozzlesStr;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_min_flow_screen);

        prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        //Hide the navigation bar
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode lets a swipe bring back the hidden navigation bar briefly, after
        // which it hides again.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        //Set button action
        findViewById(R.id.mfsBackBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        //Set button action
        findViewById(R.id.mfsHelpBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                helpDialog();
            }
        });

        //Set button action
        findViewById(R.id.mfsEnabledBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                toggleMinFlowEnabled();
            }
        });

        //Set button action
        findViewById(R.id.mfsNozzleFlowContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setNozzleFlowDialog();
            }
        });

        findViewById(R.id.mfsNumOfNozzlesContainer).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setNumOfNozzlesDialog();
            }
        });

        // Order matters: the fields must be loaded before updateDisplay copies them into the
        // views.
        getPrefs();
        updateDisplay();
    }

    public void getPrefs()
    {
        try {
            // The defaults apply when no key is stored yet: disabled, 0.8 per nozzle and 20
            // nozzles.
            minFlowEnabled = prefs.getBoolean("minFlowEnabled", false);
            minNozzleFlowStr = prefs.getString("minNozzleFlowStr", "0.8");
            numOfNozzlesStr = prefs.getString("numOfNozzlesStr", "20");
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at getPrefs",e);
        }
    }

    public void savePrefs()
    {
        try
        {
            editor.putBoolean("minFlowEnabled", minFlowEnabled);
            editor.putString("minNozzleFlowStr", minNozzleFlowStr);
            editor.putString("numOfNozzlesStr", numOfNozzlesStr);
            // Stays 0 while min flow is disabled, so readers of this key see zero rather than an
            // old total.
            int minFlowLminX100 = 0;
            if (minFlowEnabled) {
                // If a stored string fails to parse, control jumps to the catch before apply(), so
                // nothing staged in this call is committed.
                double nozFlow = Double.parseDouble(minNozzleFlowStr);
                int numNoz = Integer.parseInt(numOfNozzlesStr);
                // Total for the boom in hundredths, rounded: 20 nozzles at 0.8 gives 20 * 0.8 *
                // 100 = 1600.
                minFlowLminX100 = (int) Math.round(numNoz * nozFlow * 100);
            }
            editor.putInt("minFlowLminX100", minFlowLminX100);

            // apply() updates the in-memory store at once and writes to disk in the background, so
            // this returns without waiting.
            editor.apply();
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at savePrefs",e);
        }
    }

    public void updateDisplay()
    {
        try {
            if (minFlowEnabled) {
                ((ImageButton) findViewById(R.id.mfsEnabledBtn)).setImageResource(R.drawable.resized_tick);
                ((TextView) findViewById(R.id.mfsEnabledInfo)).setText("Min flow Enabled");
            } else {
                ((ImageButton) findViewById(R.id.mfsEnabledBtn)).setImageResource(R.drawable.resized_cross);
                ((TextView) findViewById(R.id.mfsEnabledInfo)).setText("Min flow Disabled");
            }

            ((TextView) findViewById(R.id.mfsNozzleFlowTextView)).setText(minNozzleFlowStr);
            ((TextView) findViewById(R.id.mfsNumOfNozzlesTextView)).setText(numOfNozzlesStr);
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at updateDisplay",e);
        }
    }

    public void toggleMinFlowEnabled()
    {
        try {
            // The view is refreshed from the flipped value before that value is persisted.
            minFlowEnabled = !minFlowEnabled;
            updateDisplay();
            savePrefs();
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at toggleMinFlowEnabled",e);
        }
    }

    public void setNozzleFlowDialog()
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Enter the min flow for 1 nozzle\nCheck your nozzle flow charts");
            // Set up the input
            final EditText editText = new EditText(this);
            // The decimal flag allows a fraction such as 0.8, but the keyboard can still produce
            // text like a lone ".", which is why Save parses the text.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The hint shows the current value, so the field itself starts empty.
            editText.setHint(minNozzleFlowStr + " L/min");
            // Cancel has no listener, so dismissing the dialog leaves every field untouched.
            builder.setNeutralButton("Cancel", null);
            // Set up the buttons
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String s = editText.getText().toString();
                    int len = s.length();
                    // A rejected entry simply closes the dialog with no message to the user.
                    if (len == 0 || len > 6) return; //Check for zero length or long string
                    try { Double.parseDouble(s); } catch (NumberFormatException e) { return; } //Check it is a number, e.g. not a lone "."
                    // The text is kept exactly as typed, so "0.80" and "0.8" are stored
                    // differently but give the same derived total.
                    minNozzleFlowStr = s;
                    updateDisplay();
                    savePrefs();
                }
            });

            DialogHelper.showDialog(builder, editText, 1100, null);
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at setNozzleFlowDialog",e);
        }
    }

    public void setNumOfNozzlesDialog()
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Enter the number of nozzles on the boom");
            // Set up the input
            final EditText editText = new EditText(this);
            // Digits only, so a count such as 20 is accepted and a fraction cannot be typed.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint(numOfNozzlesStr + " Nozzles");
            builder.setNeutralButton("Cancel", null);
            // Set up the buttons
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String s = editText.getText().toString();
                    int len = s.length();
                    // Four characters caps the count at 9999, and no parse happens here; the text
                    // is only parsed in savePrefs, and only while min flow is enabled.
                    if (len == 0 || len > 4) return; //Check for zero length or long string
                    numOfNozzlesStr = s;
                    updateDisplay();
                    savePrefs();
                }
            });

            DialogHelper.showDialog(builder, editText, 1100, null);
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at setNumOfNozzlesDialog",e);
        }
    }

    public void helpDialog()
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("If you slow down, the sprayer holds the minimum flow\n" +
                    "This maintains droplet size and spray pattern\n" +
                    "\n" +
                    "The flow icon (on the work screen) will show 'MIN'\n" +
                    "\n" +
                    "Check your nozzle flow charts for min flow specs");
            DialogHelper.showDialog(builder, null, 1400, null);
        }
        catch(Exception e) {
            if (logging) Log.d("console","error at helpDialog",e);
        }
    }
}
