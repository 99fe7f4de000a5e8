package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.i4m.project.Screens.appFile;
import static tech.i4m.project.Screens.click;
import static tech.i4m.project.Screens.confirm;
import static tech.i4m.project.Screens.idle;
import static tech.i4m.project.Screens.message;
import static tech.i4m.project.Screens.open;
import static tech.i4m.project.Screens.poll;
import static tech.i4m.project.Screens.read;
import static tech.i4m.project.Screens.tapRow;
import static tech.i4m.project.Screens.writeFile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import tech.i4m.project.stubs.EcuStandIn;
import tech.i4m.project.stubs.MapsCloudStandIn;

/** Jobs 5-8: login, download maps from the cloud stand-in, choose the Rx map, a map's recording. */
@RunWith(RobolectricTestRunner.class)
public class MapsScreenTest {

    /**
     * Three segments of seven numbers each. The export tests expect the fifth to seventh values
     * (latitude, longitude, value) of only the first and third segments, so the middle one at 0,0
     * never reaches the CSV, and 80 comes back as 80.0.
     */
    static final String RECORDING = "{segmentData:[[1,2,3,4,-34.0021,150.0022,80],[1,2,3,4,0,0,80],[5,6,7,8,-34.0025,150.0031,120.5]]}";
    /**
     * The row text the list is expected to show for the sample account's map after a download, its
     * columns padded with spaces.
     */
    static final String SAMPLE_ROW = "Sample Farm        North Paddock        Nitrogen        RATE";

    /**
     * Started in setUp for each test and stopped in tearDown; its port is read when the internet
     * check must reach a live socket.
     */
    MapsCloudStandIn cloud;
    MainActivity main;
    /**
     * The same "prefs" file the screens read, so values committed here before a screen opens act
     * as that screen's saved settings.
     */
    SharedPreferences prefs;

    // ---- helpers, shared with RecordedMapsScreenTest

    static ListView list(Activity screen, int listId) {
        return screen.findViewById(listId);
    }

    /** The active row's edit button, then one of the edit menu's buttons. */
    static void edit(ListView list, int position, int menuButtonId) {
        // getView builds a new row view for the position rather than reaching the one on screen,
        // and clicking its edit container opens the edit menu. Idling lets the menu appear before
        // its button is looked up from the list's root view.
        list.getAdapter().getView(position, null, list).findViewById(R.id.listView1Line2Container).performClick();
        idle();
        list.getRootView().findViewById(menuButtonId).performClick();
        idle();
    }

    static File download(String folder, String name) {
        // For example, download("Acme Field Tool", "North run") is Acme Field Tool/North run.csv
        // under the public downloads folder; the file is only located here, not created.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder + "/" + name + ".csv");
    }

    // ---- set-up

    @Before
    public void setUp() throws Exception {
        // Adds a "nomaps" account with password "pw" and an empty map list beside the sample
        // accounts, for the empty-download case.
        JSONObject accounts = new JSONObject(AppStart.SAMPLE_ACCOUNTS).put("nomaps", new JSONObject("{password:'pw', maps:[]}"));
        cloud = AppStart.startCloud(accounts);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Exports need mounted external storage; the failure test unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Main menu > Rates > Use a Map. */
    MapsScreen openMaps() {
        // setup() takes the main menu through create, start and resume before its Rates button is
        // clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RatesMenuScreen rates = open(main, R.id.maRatesBtn, RatesMenuScreen.class);
        return open(rates, R.id.rmsMapsBtn, MapsScreen.class);
    }

    void login(String user, String pass) {
        // Logs in through the saved settings rather than the login screen; commit() writes
        // synchronously, so the next download sees the new user at once.
        prefs.edit().putString("user", user).putString("pass", pass).commit();
    }

    /** Download, confirmed in its dialog; waits for the message that starts with the given text (or for the list to grow). */
    boolean downloadAndWait(MapsScreen maps, String expected, long capMs) throws Exception {
        ListView list = list(maps, R.id.msMapsListView);
        // The count before the click, used when no message is expected and success means a longer
        // list.
        int before = list.getAdapter().getCount();
        click(maps, R.id.msDownloadBtn);
        confirm(null);
        // With expected null, the wait ends when the list grows; otherwise it ends when the latest
        // dialog's message starts with expected. The final condition is returned for the caller to
        // assert.
        return poll(() -> expected == null ? list.getAdapter().getCount() > before : message().startsWith(expected), capMs);
    }

    String[] rows(MapsScreen maps) {
        ListAdapter adapter = list(maps, R.id.msMapsListView).getAdapter();
        String[] rows = new String[adapter.getCount()];
        // Each adapter item is the row's String, as SAMPLE_ROW shows.
        for (int i = 0; i < rows.length; i++) rows[i] = (String) adapter.getItem(i);
        return rows;
    }

    // ---- job 5

    @Test
    public void loginSavesAndLogoutRemovesTheUser() {
        MapsScreen maps = openMaps();
        LoginScreen login = open(maps, R.id.msUserBtn, LoginScreen.class);
        ((EditText) login.findViewById(R.id.editText)).setText("sample");
        ((EditText) login.findViewById(R.id.editText2)).setText("sample-pass");
        maps = open(login, R.id.lsLoginBtn, MapsScreen.class);
        // Logging in finishes the login screen and saves both values.
        assertTrue(login.isFinishing());
        assertEquals("sample", prefs.getString("user", null));
        assertEquals("sample-pass", prefs.getString("pass", null));

        login = open(maps, R.id.msUserBtn, LoginScreen.class);
        assertEquals("sample", ((EditText) login.findViewById(R.id.editText)).getText().toString());
        open(login, R.id.lsLogoutBtn, MapsScreen.class);
        // Logout stores empty strings rather than removing the keys, since the null default is not
        // what comes back.
        assertEquals("", prefs.getString("user", null));
        assertEquals("", prefs.getString("pass", null));
    }

    // ---- job 6

    @Test
    public void downloadListsTheAccountsMapsAndRemovesRecordings() throws Exception {
        login("sample", "sample-pass");
        // Map 2 is active, and recordings exist for maps 0 and 2, before the download.
        prefs.edit().putInt("activeRxMapId", 2).commit();
        writeFile("rxRecordingFile0", RECORDING);
        writeFile("rxRecordingFile2", RECORDING);
        MapsScreen maps = openMaps();
        assertTrue(downloadAndWait(maps, null, 5000));
        // The list holds the fixed "World Sample Map" row followed by the account's one map.
        assertEquals(Arrays.asList("World Sample Map", SAMPLE_ROW), Arrays.asList(rows(maps)));
        // The old recordings are removed off the main thread, so the check is polled; the active
        // map goes back to 0.
        assertTrue(poll(() -> !appFile("rxRecordingFile0").exists() && !appFile("rxRecordingFile2").exists(), 2000));
        assertEquals(0, prefs.getInt("activeRxMapId", -1));
    }

    @Test
    public void downloadWithoutLoginOrWithoutMapsKeepsTheList() throws Exception {
        MapsScreen maps = openMaps();
        // Without a saved user, the download stops at the login prompt.
        assertTrue(downloadAndWait(maps, "Please go to User and login", 5000));

        login("sample", "sample-pass");
        // Every later download runs on the same screen. A good login first fills the list, then a
        // wrong password and an account without maps each end in an empty-download message.
        assertTrue(downloadAndWait(maps, null, 5000));
        login("sample", "wrong");
        assertTrue(downloadAndWait(maps, "The download is empty\nPlease check your user details", 5000));
        login("nomaps", "pw");
        assertTrue(downloadAndWait(maps, "The download is empty", 5000));
        // The failed downloads leave both the list and the stored catalog's two map names as they
        // were.
        assertEquals(Arrays.asList("World Sample Map", SAMPLE_ROW), Arrays.asList(rows(maps)));
        JSONArray names = new JSONObject(read(appFile("filesCatalog"))).getJSONArray("rxMapNames");
        assertEquals(2, names.length());
    }

    @Test
    public void noInternetRetriesWithWifiOffThenSaysSo() throws Exception {
        int closedPort;
        // Binds port 0 to get a free port and closes it at once, so the internet check is pointed
        // at a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putInt("internetCheckPort", closedPort).commit();
        login("sample", "sample-pass");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wifi starts on so the test can see the screen switch it off while retrying.
        wifi.setWifiEnabled(true);
        MapsScreen maps = openMaps();
        click(maps, R.id.msDownloadBtn);
        confirm(null);
        assertTrue(poll(() -> !wifi.isWifiEnabled() && message().equals("Connecting..."), 3000));
        // five retries, two seconds apart
        assertTrue(poll(() -> message().startsWith("Couldn't connect to internet\nConnect to a different WIFI network"), 16000));
        // Wifi is switched back on once the retries give up, and only the fixed row is listed.
        assertTrue(poll(wifi::isWifiEnabled, 1000));
        assertEquals(Arrays.asList("World Sample Map"), Arrays.asList(rows(maps)));
    }

    @Test
    public void wifiIsBackOnWhenTheDownloadStopsAtLoginOrTheScreenIsLeft() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putInt("internetCheckPort", closedPort).commit();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        MapsScreen maps = openMaps();
        click(maps, R.id.msDownloadBtn);
        confirm(null);
        // The first check has failed and wifi is off, so the download is now retrying.
        assertTrue(poll(() -> !wifi.isWifiEnabled(), 3000));
        prefs.edit().putInt("internetCheckPort", cloud.port()).commit(); // internet at the next retry, but no login
        assertTrue(poll(() -> message().equals("Please go to User and login"), 4000));
        assertTrue(poll(wifi::isWifiEnabled, 1000));

        // Second round: fail again, then leave the screen mid-retry; wifi must still come back on.
        prefs.edit().putInt("internetCheckPort", closedPort).commit();
        click(maps, R.id.msDownloadBtn);
        confirm(null);
        assertTrue(poll(() -> !wifi.isWifiEnabled(), 3000));
        click(maps, R.id.msHomeBtn); // left while retrying
        assertTrue(poll(wifi::isWifiEnabled, 4000));
    }

    // ---- job 7

    @Test
    public void tappedMapBecomesTheActiveMapTheWorkScreenDraws() throws Exception {
        login("sample", "sample-pass");
        MapsScreen maps = openMaps();
        assertTrue(downloadAndWait(maps, null, 5000));
        tapRow(list(maps, R.id.msMapsListView), 1);
        // The expected rxActiveMap text is the sample map as JSONObject.toString writes it.
        String geojson = new JSONObject(AppStart.SAMPLE_MAP).toString();
        assertTrue(poll(() -> read(appFile("rxActiveMap")).equals(geojson), 3000));
        // The active id is 1, the tapped row's position.
        assertEquals(1, prefs.getInt("activeRxMapId", -1));

        EcuStandIn ecu = new EcuStandIn(new JSONObject("{gpsLat:'-34.002', gpsLon:'150.001'}"));
        prefs.edit().putString("ecuUrl", ecu.start()).commit();
        try {
            // Home closes the maps screen, and the main menu's work screen button then opens the
            // map work screen, whose control values and lowest latitude come from the active map.
            maps.findViewById(R.id.msHomeBtn).performClick();
            WorkScreenMap work = open(main, R.id.maWorkScreenBtn, WorkScreenMap.class);
            assertEquals(Arrays.asList(80.0, 120.0), work.ctrlValList);
            assertEquals(-34.004, work.mapMinLat, 1e-9);
        } finally {
            ecu.stop();
        }
    }

    // ---- job 8

    @Test
    public void recordingExportsToCsvAndDeletes() throws Exception {
        // Permission is granted up front so the export writes straight away instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeFile("rxRecordingFile0", RECORDING);
        ListView list = list(openMaps(), R.id.msMapsListView);
        edit(list, 0, R.id.msEditMenuExportBtn);
        // The typed text becomes the CSV's file name.
        confirm("North run");
        // The header comes first, then one line per exported point with its value as a double; the
        // 0,0 point of RECORDING is absent.
        assertEquals("Latitude,Longitude,Value\n-34.0021,150.0022,80.0\n-34.0025,150.0031,120.5\n",
                read(download("Acme Field Tool", "North run")));

        edit(list, 0, R.id.msEditMenuDeleteBtn);
        confirm(null);
        // Deleting the recording removes its private file.
        assertFalse(appFile("rxRecordingFile0").exists());
    }

    @Test
    public void recordingExportAsksPermissionUsesDefaultNameAndNeedsData() throws Exception {
        writeFile("rxRecordingFile0", RECORDING);
        MapsScreen maps = openMaps();
        ListView list = list(maps, R.id.msMapsListView);
        edit(list, 0, R.id.msEditMenuExportBtn);
        // Without the storage permission, confirming the export requests it and writes nothing.
        confirm(null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(maps).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(download("Acme Field Tool", "Rx Recording file 0").exists());

        // Once granted, the same confirm without typing writes the file under the suggested name
        // "Rx Recording file 0".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit(list, 0, R.id.msEditMenuExportBtn);
        confirm(null);
        assertTrue(download("Acme Field Tool", "Rx Recording file 0").exists());

        edit(list, 0, R.id.msEditMenuDeleteBtn);
        confirm(null);
        // After a delete, the export answers with a message rather than writing.
        edit(list, 0, R.id.msEditMenuExportBtn);
        assertEquals("No recording data to export", message());
    }

    @Test
    public void recordingExportWritesPointDecimalsAndSaysWhenItFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeFile("rxRecordingFile0", RECORDING);
        ListView list = list(openMaps(), R.id.msMapsListView);
        Locale locale = Locale.getDefault();
        // German formats decimals with a comma, but the CSV must still use points. The default is
        // restored in finally so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            edit(list, 0, R.id.msEditMenuExportBtn);
            confirm("German tablet");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Latitude,Longitude,Value\n-34.0021,150.0022,80.0\n-34.0025,150.0031,120.5\n",
                read(download("Acme Field Tool", "German tablet")));

        // With storage unmounted, the export reports failure and leaves no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        edit(list, 0, R.id.msEditMenuExportBtn);
        confirm("Unmounted");
        assertEquals("Export failed, no file was saved", message());
        assertFalse(download("Acme Field Tool", "Unmounted").exists());
    }
}
