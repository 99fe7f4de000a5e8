/*
 * Checks the recorded files screen of the preset mode: choosing the active recording file,
 * renaming, exporting to CSV and deleting. Files that already hold data get a warning, and empty
 * ones get messages. openRecordingFiles walks from a new main menu through Rates and Preset rates
 * each time, so calling it again plays a fresh start and replaces screen and list. Recordings are
 * written as app files named recordingFile plus the row number, and names are checked in the
 * filesCatalog file.
 */
package tech.i4m.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.i4m.project.MapsScreenTest.download;
import static tech.i4m.project.MapsScreenTest.edit;
import static tech.i4m.project.Screens.appFile;
import static tech.i4m.project.Screens.confirm;
import static tech.i4m.project.Screens.message;
import static tech.i4m.project.Screens.open;
import static tech.i4m.project.Screens.read;
import static tech.i4m.project.Screens.tapRow;
import static tech.i4m.project.Screens.writeFile;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.widget.ListView;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 9: the recording files of the preset mode (Main menu > Rates > Preset rates > Recording). */
@RunWith(RobolectricTestRunner.class)
public class RecordedMapsScreenTest {

    /**
     * Replaced on each openRecordingFiles call; tests use the latest.
     */
    RecordedMapsScreen screen;
    ListView list;

    @Before
    public void setUp() {
        // Mounted storage lets exports write; the failure test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    void openRecordingFiles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RatesMenuScreen rates = open(main, R.id.maRatesBtn, RatesMenuScreen.class);
        PresetRatesScreen presets = open(rates, R.id.rmsPresetRatesBtn, PresetRatesScreen.class);
        screen = open(presets, R.id.prsRecordingBtn, RecordedMapsScreen.class);
        list = screen.findViewById(R.id.rmsRecFilesListView);
    }

    String catalogName(int fileNum) throws Exception {
        // The name stored for that file in the recFileNames array.
        return new JSONObject(read(appFile("filesCatalog"))).getJSONArray("recFileNames").getString(fileNum);
    }

    @Test
    public void chooseRenameExportAndDeleteARecordingFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeFile("recordingFile2", MapsScreenTest.RECORDING);
        openRecordingFiles();
        // Row 2 holds recordingFile2, which has data, so choosing it warns and still makes it
        // active.
        tapRow(list, 2);
        assertEquals("Warning: This file already has recording data\n\nDelete it first (unless you are adding to it)", message());
        assertEquals(2, screen.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("activeRecFileId", -1));

        // Renaming appends the typed name after two spaces, a dash and two spaces.
        edit(list, 2, R.id.rmsEditMenuRenameBtn);
        confirm("Top paddock");
        assertEquals("Recording file 2  -  Top paddock", catalogName(2));
        // A fresh start reads the renamed entry back from the catalog.
        openRecordingFiles(); // the next start
        assertEquals("Recording file 2  -  Top paddock", list.getAdapter().getItem(2));

        edit(list, 2, R.id.rmsEditMenuExportBtn);
        confirm("Top");
        // Exports of this mode go to their own downloads folder, with the same CSV rows as the Rx
        // recordings.
        assertEquals("Latitude,Longitude,Value\n-34.0021,150.0022,80.0\n-34.0025,150.0031,120.5\n",
                read(download("i4M Depth Command", "Top")));

        // Deleting removes the data file and gives the row its default name back.
        edit(list, 2, R.id.rmsEditMenuDeleteBtn);
        confirm(null);
        assertFalse(appFile("recordingFile2").exists());
        assertEquals("Recording file 2", catalogName(2));
        assertEquals("Recording file 2", list.getAdapter().getItem(2));
    }

    @Test
    public void emptyFilesDontWarnOrExportAndExportNeedsPermission() throws Exception {
        writeFile("recordingFile1", MapsScreenTest.RECORDING);
        openRecordingFiles();
        // Row 3 has no data, so choosing it shows no dialog and its export only says there is
        // nothing to export.
        tapRow(list, 3);
        assertEquals(null, ShadowDialog.getLatestDialog());
        edit(list, 3, R.id.rmsEditMenuExportBtn);
        assertEquals("No recording data to export", message());
        edit(list, 3, R.id.rmsEditMenuRenameBtn);
        // An empty rename keeps the default name.
        confirm("");
        assertEquals("Recording file 3", catalogName(3));

        // Row 1 has data. After its warning, the export name dialog is the latest, and confirming
        // it without permission only requests the permission.
        tapRow(list, 1);
        edit(list, 1, R.id.rmsEditMenuExportBtn);
        confirm(null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(download("i4M Depth Command", "Recording file 1").exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit(list, 1, R.id.rmsEditMenuExportBtn);
        confirm(null);
        // Once granted, the default name "Recording file 1" is used.
        assertTrue(download("i4M Depth Command", "Recording file 1").exists());
    }

    @Test
    public void exportWritesPointDecimalsAndSaysWhenItFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeFile("recordingFile2", MapsScreenTest.RECORDING);
        openRecordingFiles();
        Locale locale = Locale.getDefault();
        // Under a comma-decimal locale the CSV still uses points; the locale is restored in
        // finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            edit(list, 2, R.id.rmsEditMenuExportBtn);
            confirm("German tablet");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Latitude,Longitude,Value\n-34.0021,150.0022,80.0\n-34.0025,150.0031,120.5\n",
                read(download("i4M Depth Command", "German tablet")));

        // Unmounted storage makes the export fail with a message and no file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        edit(list, 2, R.id.rmsEditMenuExportBtn);
        confirm("Unmounted");
        assertEquals("Export failed, no file was saved", message());
        assertFalse(download("i4M Depth Command", "Unmounted").exists());
    }
}
