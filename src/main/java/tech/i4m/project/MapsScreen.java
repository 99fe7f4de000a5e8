/*
 * Lists the prescription maps held in a private catalog file, lets the user pick the active map,
 * export or delete each map's recording file, and download a new map set from a cloud endpoint. At
 * start, initRxMapData reads "filesCatalog" into JSON arrays and loadListView builds the rows from
 * them. A download runs as a chain: downloadMapsDialog, checkConnection on a background thread,
 * getUserPass, getToken, getPayload, saveMapsFile, then the readMapsFile task, which rewrites the
 * catalog and reloads the list. Choosing a row stores its position and, past the first row, writes
 * that map's geojson to "rxActiveMap". The static pageOpen and wifiKilled flags are shared by UI
 * and background threads to stop retries and to turn Wi-Fi back on.
 */
package tech.i4m.project;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.ListView1Adapter;

/**
 * The list adapter's edit button calls back into onClickEditBtn through the customBtnListener
 * interface.
 */
public class MapsScreen extends AppCompatActivity implements ListView1Adapter.customBtnListener {

    /**
     * Request code passed with the write-storage permission request in exportFile.
     */
    private static final int permissionCode = 1;
    /**
     * Set true in onCreate and false when the user leaves by Home or User; checkConnection reads
     * it to decide whether to keep retrying.
     */
    private static boolean pageOpen;
    /**
     * Gate for every Log.d call in the catch blocks; while false, errors are swallowed with no
     * trace.
     */
    private static boolean logging = false;
    /**
     * True only while Wi-Fi is off because checkConnection turned it off. It is static so network
     * callbacks on other threads see it, and each re-enable path clears it so Wi-Fi is switched
     * back on once.
     */
    private static boolean wifiKilled;
    List<String> listItems = new ArrayList<>();
    /**
     * Static list adapter that refreshListView notifies.
     */
    static ArrayAdapter<String> adapter;
    private SharedPreferences prefs;
    Handler handler = new Handler();
    /**
     * Filled by getUserPass and sent as form fields by getPayload.
     */
    private String savedUser;
    private String savedPass;
    /**
     * Counts failed connectivity checks in a row; checkConnection gives up when it reaches 5 and
     * resets it to 0 on success or give-up.
     */
    private int connectingTimer;

    /**
     * List position of the chosen map, persisted as "activeRxMapId". Position 0 is the built-in
     * sample entry, so position n matches index n-1 in the downloaded map array.
     */
    private int activeRxMapId;
    /**
     * Display names for the list rows, in the order readMapsFile wrote them.
     */
    private JSONArray jsonArrayRxMapNames;
    private JSONArray jsonArrayRecFileNames;
    /**
     * Parsed catalog object holding both arrays; a failed read leaves these fields unchanged,
     * which is null on first start.
     */
    private JSONObject jsonObjFilesCatalog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_screen);
        // Lets checkConnection retry while this screen is up.
        pageOpen = true;
        savedUser = "";
        savedPass = "";
        connectingTimer = 0;
        wifiKilled = false;
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar; the sticky flag lets it reappear briefly on a swipe and hide
        // again.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        findViewById(R.id.msHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared before finish so a running checkConnection loop stops at its next pass
                // instead of retrying for a closed screen.
                pageOpen = false;
                finish();
            }
        });
        findViewById(R.id.msUserBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the login screen and closes this one; pageOpen is cleared for the same
                // reason as Home.
                Intent startIntent = new Intent(getApplicationContext(), LoginScreen.class);
                startActivity(startIntent);
                pageOpen = false;
                finish();
            }
        });
        findViewById(R.id.msDownloadBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadMapsDialog();
            }
        });
        findViewById(R.id.msHelpBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpDialog();
            }
        });
        // Order matters: loadListView reads the arrays and prefs that initRxMapData sets, so a
        // missing catalog leaves them null and the list stays empty through the caught exception.
        initRxMapData();
        loadListView();
    }

    // ------------------------- listview
    //implement custom button click events
    @Override
    public void onClickEditBtn(int position) {
        // Copied to a final local so the listeners below can use it; the position is also the
        // number in the "rxRecordingFile" name.
        final int numPos = position;

        // Edit menu
        final View overlay = findViewById(R.id.msEditMenu);
        // One shared overlay serves every row; tapping its background hides it without action.
        overlay.setVisibility(View.VISIBLE);
        overlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                overlay.setVisibility(View.INVISIBLE);
            }
        });

        // Choose Edits
        findViewById(R.id.msEditMenuExportBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                overlay.setVisibility(View.INVISIBLE);
                // Listeners are set again on each open so they act on the row last tapped.
                exportFileCheckRecFile(numPos);
            }
        });
        findViewById(R.id.msEditMenuDeleteBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                overlay.setVisibility(View.INVISIBLE);
                deleteFileDialog(numPos);
            }
        });
    }

    void initRxMapData() {
        try {
            // prefs is assigned here, and loadListView's click handler writes through it, so this
            // must run first.
            prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            activeRxMapId = prefs.getInt("activeRxMapId", 0);
            // readFile returns null on any error, so a missing catalog makes JSONObject throw and
            // lands in the catch.
            String fileString = readFile("filesCatalog");
            jsonObjFilesCatalog = new JSONObject(fileString);
            jsonArrayRxMapNames = jsonObjFilesCatalog.getJSONArray("rxMapNames");
            jsonArrayRecFileNames = jsonObjFilesCatalog.getJSONArray("recFileNames");
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at initRxMapData", e);
            }
        }
    }

    void loadListView() {
        try {
            List<String> listOfRxMapNames = new ArrayList<>();
            List<String> listOfRecFiles = new ArrayList<>();
            List<Integer> listOfImage1 = new ArrayList<>();
            List<Integer> listOfImage2 = new ArrayList<>();
            // One row per catalog name; the second label and both images are the same for every
            // row, and recFileNames plays no part in the rows.
            for (int mapNum = 0; mapNum != jsonArrayRxMapNames.length(); mapNum++) {
                listOfRxMapNames.add(jsonArrayRxMapNames.getString(mapNum));
                listOfRecFiles.add("Recording");
                listOfImage1.add(R.drawable.resized_maps_map);
                listOfImage2.add(R.drawable.resized_edit);
            }

            final ListView1Adapter adapter = new ListView1Adapter(this, listOfRxMapNames, listOfRecFiles, listOfImage1, listOfImage2);
            // Highlights the stored selection when the list is built.
            adapter.setActivePosition(activeRxMapId);
            final ListView mapsListView = findViewById(R.id.msMapsListView);
            mapsListView.setAdapter(adapter);
            adapter.setCustomBtnListener(this);
            mapsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Moves the highlight to the tapped row and redraws.
                    adapter.setActivePosition(position);
                    adapter.notifyDataSetChanged();
                    activeRxMapId = position;
                    // apply writes the choice asynchronously so it survives a restart.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("activeRxMapId", activeRxMapId);
                    editor.apply();
                    // Row 0 is the sample map, which has no entry in "downloadString"; row 3, for
                    // example, builds from array index 2.
                    if (position > 0) {
                        new buildActiveRxMap().execute(position - 1);
                    }
                }
            });
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not loadListView", e);
            }
        }
    }

    String readFile(String fileName) {
        String fileString = null;
        try {
            FileInputStream fis = openFileInput(fileName);
            // Sizes the buffer from available() and reads it in one call, decoding the bytes as
            // UTF-8.
            int stringLength = fis.available();
            byte[] buffer = new byte[stringLength];
            fis.read(buffer);
            fis.close();
            fileString = new String(buffer, "UTF-8");
        } catch (Exception e) {
            if (logging) { Log.d("console", "error at readFile", e); }
        }
        // Null when the file can't be opened or read, so callers must expect null.
        return fileString;
    }


    public void exportFileCheckRecFile(int fileNum) {
        try {
            // Resolves the name in the app's private files folder, where openFileInput also looks.
            File file = this.getFileStreamPath("rxRecordingFile" + fileNum);
            if (file == null || !file.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("No recording data to export");
                DialogHelper.showDialog(builder, null,null, 3000);
            }
            else { exportFileSetNameDialog(fileNum); }

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at exportFileCheck", e);
            }
        }
    }

    public void exportFileSetNameDialog(final int fileNum) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("This be saved in your Downloads folder" + "\n\n\nEnter a name for the export file");
            final EditText editText = new EditText(this);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(editText);
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newNameStr = editText.getText().toString();
                    // An empty entry falls back to a default, such as "Rx Recording file 2" for
                    // position 2.
                    if (newNameStr.length() == 0) { newNameStr = "Rx Recording file " + fileNum; }
                    exportFile(fileNum, newNameStr);
                }
            });
            DialogHelper.showDialog(builder, editText, 1000, null);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at renameFileDialog", e);
            }
        }
    }

    public void exportFile(int fileNum, String fileName) {
        try {
            // Without the permission this call only asks for it and writes nothing; the export
            // runs on a later tap once granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
            else {

                String state = Environment.getExternalStorageState();
                // Throwing sends control to the catch, which shows the failure message.
                if (!Environment.MEDIA_MOUNTED.equals(state)) { throw new IOException("storage not mounted"); }
                String storedFileString = readFile("rxRecordingFile" + fileNum);
                // The recording is a JSON object whose "segmentData" holds one array per point.
                JSONObject jsonObj = new JSONObject(storedFileString);

                // header
                String csvHeader = "Latitude,Longitude,Value\n";
                StringBuilder stringBuilder = new StringBuilder(csvHeader);

                // table
                JSONArray pointsArray = jsonObj.getJSONArray("segmentData");
                // US symbols force a period decimal mark so the comma stays the only CSV
                // separator; up to seven fraction digits, so -33.86512345678 becomes -33.8651235.
                DecimalFormat df = new DecimalFormat("####.#######", DecimalFormatSymbols.getInstance(Locale.US));  // decimal format to avoid scientific notation on doubles
                final double minCoordinate = 0.0;
                for (int i = 0; i < pointsArray.length(); i++) {
                    JSONArray segmentData = pointsArray.getJSONArray(i);
                    // Indices 4 and 5 of each point array hold latitude and longitude, and index 6
                    // holds the value written as the third column.
                    double lat = segmentData.getDouble(4);
                    double lon = segmentData.getDouble(5);
                    // skip points without a position
                    if (lat != minCoordinate || lon != minCoordinate) {
                        stringBuilder.append(df.format(lat)).append(",");
                        stringBuilder.append(df.format(lon)).append(",");
                        stringBuilder.append(segmentData.getDouble(6)).append("\n");
                    }
                }

                // save csv file
                String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Acme Field Tool";
                File file = new File(directory);  // export folder inside the public Downloads directory
                if (!file.exists()) { file.mkdir(); }  // make directory if missing
                // For example, "a/b/report" becomes "report.csv".
                file = new File(directory, new File(fileName).getName() + ".csv");  // the name's last part: keep the file in the export folder
                file.createNewFile(); // create a file
                // false truncates any file of the same name, and try-with-resources closes the
                // writer even if the write fails.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
                    writer.write(stringBuilder.toString());
                }
            }
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at exportFile", e);
            }
            // Any failure along the way, such as a missing recording, bad JSON or an unmounted
            // card, ends here.
            basicAlertDialog("Export failed, no file was saved", 3000);
        }
    }

    void deleteFileDialog(final int fileNum) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("OK to delete?" + "\n\nThis will clear coverage" + "\nAnd delete recording data");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String recFileName = "rxRecordingFile" + fileNum;
                    // Only the recording file is removed; the map and its catalog entry stay, and
                    // a missing file is ignored.
                    getApplicationContext().deleteFile(recFileName);
                }
            });
            DialogHelper.showDialog(builder, null,null, null);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at deleteFileDialog", e);
            }
        }
    }

    void downloadMapsDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Important" + "\nThe current maps will be replaced with new ones"
                + "\nRecording files will be removed" + "\nExport your recording files first (if you need them)");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Confirming starts the connectivity check; maps are replaced and recordings
                    // removed only after a valid payload arrives in getPayload.
                    checkConnection();
                }
            });
            DialogHelper.showDialog(builder, null, 1200, null);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at downloadMapsDialog", e);
            }
        }
    }

    // WIFI AND DOWNLOAD MAPS
    public void checkConnection() {
        // Runs off the UI thread because hasInternet makes a blocking socket connect;
        // basicAlertDialog posts its work back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    basicAlertDialog("Connecting...", 6000);
                    // On success the retry count is reset and the credential step starts on this
                    // same thread.
                    if (hasInternet()) { connectingTimer = 0; getUserPass(); }
                    else {
                        // kill wifi
                        final WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        // Wi-Fi without internet is turned off so the next check can use another
                        // connection, and the flag records that this code did it.
                        if (manager.isWifiEnabled()) {
                            manager.setWifiEnabled(false);
                            wifiKilled = true;
                        }

                        // The count rises once per failed retry, so the sixth failed check, about
                        // 2 s apart, shows this message and stops.
                        if (connectingTimer == 5) {
                            basicAlertDialog("Couldn't connect to internet\nConnect to a different WIFI network\nIf sim card is installed, disable Wi-Fi",6000);
                            connectingTimer = 0;
                            // re-enable wifi
                            if (wifiKilled) {
                                manager.setWifiEnabled(true);
                                wifiKilled = false;
                            }
                        } else {
                            // Each retry starts a new thread through checkConnection, and the
                            // current thread then ends.
                            if (pageOpen) {
                                connectingTimer++;
                                // check again in 2 seconds
                                TimeUnit.SECONDS.sleep(2);
                                // The counter is an instance field, so the new thread continues
                                // from the value set here.
                                checkConnection();
                            } else {
                                reEnableWifi();  // screen left: stop retrying
                            }
                        }
                    }
                } catch (Exception e) {
                    if (logging) {
                        Log.d("console", "error at checkConnection", e);
                    }
                }
            }
        }).start();
    }

    // re-enable wifi if the connection check turned it off
    void reEnableWifi() {
        // Guarded by the flag so Wi-Fi is turned on only if checkConnection turned it off, and
        // only once.
        if (wifiKilled) {
            ((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            wifiKilled = false;
        }
    }

    public boolean hasInternet() {
        final int timeoutMs = 1500;
        try (Socket socket = new Socket()) {
            SharedPreferences checkPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
            // Host and port come from prefs, with defaults when unset.
            SocketAddress socketAddress = new InetSocketAddress(checkPrefs.getString("internetCheckHost", "8.8.8.8"), checkPrefs.getInt("internetCheckPort", 53));
            // Any failure to connect within 1500 ms, including a timeout, counts as no internet.
            socket.connect(socketAddress, timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // DOWNLOAD MAPS
    public void getUserPass() {
        try {
            // This local prefs shadows the field; credentials are read under "user" and "pass".
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            savedUser = prefs.getString("user", "");
            savedPass = prefs.getString("pass", "");
            // Both must be non-empty; otherwise the user is sent to log in and Wi-Fi is restored.
            if (!savedUser.equals("") && !savedPass.equals("")) {
                basicAlertDialog("Downloading...", 10000);
                getToken();
            } else { basicAlertDialog("Please go to User and login",3000); reEnableWifi(); }
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at getUserPass", e);
            }
        }
    }

    void getToken() {
        try {
            final OkHttpClient client = new OkHttpClient();
            // The base URL comes from the "cloudUrl" pref, with a fallback when unset.
            String postUrl = getSharedPreferences("prefs", MODE_PRIVATE).getString("cloudUrl", "http://api.example") + "/oauth_token.php";
            FormBody.Builder formBuilder = new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", "YOUR_CLIENT_ID")
                .add("client_secret", "YOUR_CLIENT_SECRET");
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                .header("Authorization", "Basic")
                .url(postUrl)
                .post(body)
                .build();
            // enqueue returns at once; the callbacks run on an OkHttp thread, which is why they go
            // through basicAlertDialog.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    basicAlertDialog("No reply, check internet connection", 3000);
                    reEnableWifi();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        // The body can be read only once; its raw text is handed to getPayload,
                        // which parses it.
                        String responseToken = response.body().string();
                        getPayload(responseToken);
                    } else { basicAlertDialog("Server response token is empty", 3000); }
                }
            });
        } catch (Exception e) {
            if (logging) { Log.d("console", "could not getToken", e); }
        }
    }

    void getPayload(String responseToken) {
        try {
            // The token reply must be JSON with "access_token"; if not, the catch restores Wi-Fi.
            JSONObject jsonToken = new JSONObject(responseToken);
            String accToken = jsonToken.getString("access_token");
            final OkHttpClient client = new OkHttpClient();
            String cloudUrl = getSharedPreferences("prefs", MODE_PRIVATE).getString("cloudUrl", "http://api.example");
            String postUrl = cloudUrl + "/oauth_resource.php";
            // Sends the token and stored credentials together with the auth URL built from the
            // same base, asking for the map list.
            FormBody.Builder formBuilder = new FormBody.Builder()
                .add("access_token", accToken)
                .add("username", savedUser)
                .add("password", savedPass)
                .add("authurl", cloudUrl + "/authusr.php")
                .add("action", "getlist");
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder().url(postUrl).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    basicAlertDialog("Download problem, please try again", 3000);
                    reEnableWifi();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String payload = response.body().string();
                    // A reply counts as a map list only if its text contains "mdID"; anything else
                    // gets the empty-download message.
                    if (payload.contains("mdID")) {
                        // Stores the payload and starts the task that rebuilds the catalog from
                        // it.
                        saveMapsFile(payload);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("activeRxMapId", 0);  // new maps file replaces old one, if active map was set, reset to 0
                        editor.apply();

                        // delete all recording files
                        String[] files = getApplicationContext().fileList();
                        // Removes every private file whose name starts with "rxRecordingFile", so
                        // none stays tied to a list position that now names a different map.
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].startsWith("rxRecordingFile")) {
                                getApplicationContext().deleteFile(files[i]);
                            }
                        }
                        // A null message only closes the open "Downloading..." dialog.
                        basicAlertDialog(null,null);
                    } else { basicAlertDialog("The download is empty\nPlease check your user details\nAlso check your maps online\n", 6000); }
                    // re-enable wifi after downloading
                    if (wifiKilled) {
                        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        manager.setWifiEnabled(true);
                        wifiKilled = false;
                    }
                }
            });
        } catch (Exception e) {
            if (logging) { Log.d("console", "could not getPayload", e); }
            reEnableWifi();
        }
    }

    void saveMapsFile(String payload) {
        try {
            FileOutputStream outputStream;
            String filename = "downloadString";
            outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
            // The raw payload kept as "downloadString" is what buildActiveRxMap later indexes
            // into.
            outputStream.write(payload.getBytes());
            outputStream.close();
            new readMapsFile().execute();
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "could not saveMapsFile", e);
            }
        }
    }

    // async task to renew catalog of filenames
    // catalog is String of json
    // contains arrays rxMapNames  &  recFileNames
    private class readMapsFile extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FileInputStream fis = openFileInput("downloadString");
                int stringLength = fis.available();
                byte[] buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();
                String mapsString = new String(buffer, "UTF-8");
                // The downloaded text must be a JSON array of map objects.
                JSONArray mapsStrJsonArr = new JSONArray(mapsString);

                // The old catalog is read only to keep its recFileNames; if it is missing, the
                // exception ends the task and no catalog is written.
                fis = openFileInput("filesCatalog");
                stringLength = fis.available();
                buffer = new byte[stringLength];
                fis.read(buffer);
                fis.close();
                String fileString = new String(buffer, "UTF-8");

                JSONObject jsonObjFromFile = new JSONObject(fileString);
                JSONArray recFileNames = jsonObjFromFile.getJSONArray("recFileNames");

                JSONArray rxMapNames = new JSONArray();
                // The sample entry is put first, which shifts every downloaded map down by one
                // position; the list click undoes this with position - 1.
                rxMapNames.put("World Sample Map");
                for (int i = 0; i < mapsStrJsonArr.length(); i++) {
                    JSONObject mapEntry = mapsStrJsonArr.getJSONObject(i);  // json object entry
                    // Joins four fields with eight spaces between them to form the row label.
                    String displayName = mapEntry.getString("holdingName") + "        " +
                        mapEntry.getString("mdField") + "        " + mapEntry.getString("mdLayer") + "        "
                        + mapEntry.getString("mdAttributes");
                    rxMapNames.put(displayName);
                }

                // The whole catalog is rebuilt and overwritten, so old map names do not survive a
                // download.
                JSONObject filesCatalog = new JSONObject();
                filesCatalog.put("recFileNames", recFileNames);
                filesCatalog.put("rxMapNames", rxMapNames);
                String fileContents = filesCatalog.toString();

                FileOutputStream outputStream;
                outputStream = openFileOutput("filesCatalog", Context.MODE_PRIVATE);
                outputStream.write(fileContents.getBytes());
                outputStream.close();
            } catch (Exception e) {
                if (logging) { Log.d("console", "could not readMapsFile", e); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the write, reloading fields and rows from the new
            // catalog.
            initRxMapData();
            loadListView();  // refresh list view after filesCatalog is created
        }
    }

    private class buildActiveRxMap extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... ints) {
            try {
                String mapsString = readFile("downloadString");
                JSONArray jsonArray = new JSONArray(mapsString);
                // The index arrives already shifted by one, so it points straight into the
                // downloaded array.
                int mapNum = ints[0];
                // Only the map's geojson string is kept; it overwrites any earlier "rxActiveMap",
                // and an index out of range is caught and leaves the file as it was.
                String mapGeojson = jsonArray.getJSONObject(mapNum).getString("mdGeojson");
                FileOutputStream outputStream;
                String filename = "rxActiveMap";
                outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
                outputStream.write(mapGeojson.getBytes());
                outputStream.close();
            } catch (Exception e) {
                if (logging) { Log.d("console", "could not setActiveMap", e); }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) { super.onPostExecute(result); }
    }

    private static class refreshListView extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... ints) { return null; }
        @Override
        protected void onPostExecute(Void v) { adapter.notifyDataSetChanged(); }
    }

    void basicAlertDialog(final String msg, final Integer timeout) {
        // Posts to the UI thread so it can be called from the connection thread and the network
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clear dialogs if already open
                if (DialogHelper.alertDialog != null) {
                    if (DialogHelper.alertDialog.isShowing()) { DialogHelper.alertDialog.cancel(); }
                }
                if (DialogHelper.alertTimer != null) { DialogHelper.alertTimer.cancel(); }
                // A null message only clears what is open.
                if (msg != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsScreen.this);
                    builder.setMessage(msg);
                    DialogHelper.showDialog(builder, null, null, timeout);
                }
            }
        });
    }

    public void helpDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Tap User to login"
                + "\nTap Download to get prescription maps from the cloud\n"
                + "\nAfter downloading:"
                + "\nTap the list to choose a prescription map"
                + "\nTap Recording to export data"
                + "\nTap Recording to delete coverage and data");
            // Shown through the same helper as the other dialogs, with 1500 passed where the other
            // dialogs pass 1000 or 1200.
            DialogHelper.showDialog(builder,null, 1500, null);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at helpDialog", e);
            }
        }
    }
}
