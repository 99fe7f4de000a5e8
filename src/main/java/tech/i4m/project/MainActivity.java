/*
 * Serves as the app's main menu. On creation it shows the layout and, only when the testing flag
 * is set, a button to a testing screen. It then hides the navigation bar, writes a default files
 * catalog to private storage if none exists yet, and asks for location and storage permissions.
 * Each menu button opens another screen. The work button reads the saved "workMode" preference to
 * pick between the map and preset work screens, and the exit button closes the app's task.
 */
package tech.i4m.project;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code sent with the permission request so the result callback can tell which request
     * it answers.
     */
    private static final int requestCode = 1;
    /**
     * When true, onCreate reveals a button that opens TestingScreen. When false, that button keeps
     * whatever visibility the layout gives it.
     */
    private static boolean testing = false;
    /**
     * Gates the debug logs in both catch blocks; while false, caught exceptions are dropped
     * without any trace.
     */
    private static boolean logging = false;
    Handler handler = new Handler();
    String[] permissionList = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};


// On Create

    @Override
    protected void onCreate(Bundle savedInstanceState) 
{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


// Initial Steps

        if (testing) {
            Button testingBtn = findViewById(R.id.maTestingBtn);
            testingBtn.setVisibility(View.VISIBLE);
            testingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent startIntent = new Intent(getApplicationContext(), TestingScreen.class);
                    startActivity(startIntent);
                }
            });
        }
        
        View decorView = getWindow().getDecorView();
        // With the sticky immersive flag, a swipe shows the navigation bar only briefly before it
        // hides again.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        // The catalog is kept in app-private storage, so seeding it does not depend on the
        // permissions requested on the next line.
        initFilesCatalog();
        getPermissions();


// OnClickListeners

	findViewById(R.id.maWorkScreenBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = getSharedPreferences("prefs", Context.MODE_PRIVATE);                
                // When the preference was never stored, the default "map" applies, so a fresh
                // install opens the map work screen.
                String workMode = sp.getString("workMode", "map");

                if (workMode.equals("map")) {
                    Intent startIntent = new Intent(getApplicationContext(), WorkScreenMap.class);
                    startActivity(startIntent);
                } else if (workMode.equals("presetRates") || workMode.equals("presetPressure")) {
                    Intent startIntent = new Intent(getApplicationContext(), WorkScreenPreset.class);
                    startActivity(startIntent);
		}
            }
        });
 
        findViewById(R.id.maRatesBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), RatesMenuScreen.class);
                startActivity(startIntent);
            }
        });

       findViewById(R.id.maMachineBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), MachineMenuScreen.class);
                startActivity(startIntent);
            }
        });

        findViewById(R.id.maHelpBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), HelpScreen.class);
                startActivity(startIntent);
            }
        });

        findViewById(R.id.maExitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this activity and every activity below it in the task that shares its
                // affinity.
                finishAffinity();
            }
        });


    } // onCreate ends


// Class methods


    // Requests all permissions at once if any of them is not yet granted
    public void getPermissions() {
        try {
            for (int i=0; i != permissionList.length; i++) {
                int requestResult = ActivityCompat.checkSelfPermission(this, permissionList[i]);
                // One missing permission is enough to request the whole list. The break keeps it
                // to a single request per call, and when all are granted nothing is requested.
                if (requestResult != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissionList, requestCode);
                    break;
                }
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at getPermissions", e);
        }
    }

    public void initFilesCatalog() {
        try {
            File f = getFileStreamPath("filesCatalog");

            // Seeding happens only when the file is absent, so an existing catalog is never
            // overwritten.
            if ( (f == null) || (!f.exists()) ) { 
                int filesCount = 10;
                JSONArray recFileNames = new JSONArray();
                // With filesCount at 10, the names run from "Recording file 0" to "Recording file
                // 9".
                for (int i=0;i!=filesCount;i++)   recFileNames.put("Recording file " + i);

                JSONArray rxMapNames = new JSONArray();
                rxMapNames.put("World Sample Map");

                JSONObject filesCatalog = new JSONObject();

                // Produces {"recFileNames":["Recording file 0",…,"Recording file
                // 9"],"rxMapNames":["World Sample Map"]}.
                filesCatalog.put("recFileNames", recFileNames);
                filesCatalog.put("rxMapNames", rxMapNames);

                String fileContents = filesCatalog.toString();

                // Writes to the app's internal files directory, the same place getFileStreamPath
                // checked above.
                FileOutputStream outputStream = openFileOutput("filesCatalog", Context.MODE_PRIVATE);
                outputStream.write(fileContents.getBytes());
                outputStream.close();
            } 
        } catch (Exception e) {
           if (logging) Log.d("console", "error at initFilesCatalog", e);
        }
    } 


} // MainActivity ends
