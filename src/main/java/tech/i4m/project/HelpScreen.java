/*
 * Help menu screen that hides the navigation bar and wires four buttons. Home closes the screen,
 * and About opens the about screen and closes this one. The two help buttons each build a dialog
 * and show it through DialogHelper. The free-help dialog's Continue button launches a view intent
 * for the online help index and then finishes this activity. The paid-help dialog only shows
 * contact text.
 */
package tech.i4m.project;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tech.i4m.project.helpers.DialogHelper;

public class HelpScreen extends AppCompatActivity{

    private static boolean logging = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_screen);
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode keeps the navigation bar hidden and lets it reappear briefly after
        // an edge swipe.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        Button homeBtn = findViewById(R.id.hsHomeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.hsFreeHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                freeHelpDialog();
            }
        });

        findViewById(R.id.hsPayHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                payHelpDialog();
            }
        });

        findViewById(R.id.hsAboutBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), AboutScreen.class);
                startActivity(startIntent);
                // Finishing after starting the about screen removes this screen from the back
                // stack.
                finish();
            }
        });

    } // end of onCreate

    public void freeHelpDialog()
    {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Get help online FAST!\nQuick help videos\nTech info and troubleshooting\nHow to calibrate, setup, operate\n\nPlease connect to the Internet");
            // A null listener makes Cancel simply dismiss the dialog.
            builder.setNeutralButton("Cancel", null);
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // open google chrome at index page
                    String url = "googlechrome://navigate?url=https://vendor-site.example/help/index.html";
                    // The URL uses a browser-specific scheme, so it only resolves if an installed
                    // app handles that scheme.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    // The help screen closes once the external page has been requested.
                    finish();
                }
            });

            DialogHelper.showDialog(builder, null, 1000, null);
        } catch(Exception e) {
            // Only errors raised while building or showing the dialog land here; the Continue
            // handler runs later, outside this try.
            if(logging) Log.d( "console", "error at freeHelpDialog", e);
        }
    }

    public void payHelpDialog()
    {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\nContact Example Support Services\n\nThis is a paid service\nYou will be charged\n\nWeb: www.vendor-site.example\nEmail: support@vendor-site.example");
            // No buttons are set on this builder, so how the dialog is dismissed is left to
            // DialogHelper and the dialog defaults.
            DialogHelper.showDialog(builder, null, 1200, null);
        } catch(Exception e) {
            if(logging) Log.d( "console", "error at payHelpDialog", e);
        }
    }

} // end of class
