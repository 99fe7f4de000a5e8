/*
 * Lists the recording slots named in a JSON catalog kept in app-internal storage, lets the user
 * pick the active slot, and lets them rename, export or delete each one. onCreate reads saved
 * preferences and the catalog, then fills four parallel lists that feed the row adapter. Tapping a
 * row makes it active and saves its index in preferences. Each row's Edit button opens an overlay
 * menu that leads to the rename, export or delete dialogs. Rename and delete edit the in-memory
 * catalog array, rewrite the whole catalog file and update the matching list entry, so row index,
 * catalog index and the number in "recordingFile<n>" stay the same. Export turns one recording's
 * JSON points into CSV under the public Downloads folder.
 */
package tech.i4m.project;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.ListView1Adapter;

// This screen displays the ten available recording files
//
public class RecordedMapsScreen extends AppCompatActivity implements ListView1Adapter.customBtnListener
{
    /**
     * Request code passed with the storage-write permission request in exportFile, so the result
     * can be matched to that request.
     */
    private static final int permissionCode = 1;
    /**
     * Every catch block logs only when this is true; as a static boolean it starts false.
     */
    private static boolean logging;
    //
    ListView1Adapter adapter;
    Handler handler = new Handler();
    SharedPreferences prefs;
    /**
     * Read from preferences in initRecFileData, defaulting to 0 when nothing has been saved.
     */
    private int activeRxMapId;
    /**
     * Index of the selected slot; it doubles as the row position and as the n in
     * "recordingFile<n>". It is loaded from preferences and written back in setActiveRecFile.
     */
    private int activeRecFileId;
    /**
     * Read from preferences with the default "map" when no value is stored.
     */
    private String workMode;
    /**
     * Parsed contents of the internal file "filesCatalog"; rename and delete change it and then
     * serialize all of it back to that file.
     */
    private JSONObject jsonObjFilesCatalog;
    /**
     * The catalog's "recFileNames" array, one display name per slot; index i names "recordingFile"
     * + i.
     */
    private JSONArray jsonArrayRecFileNames;
    //
    List<String> listOfRecFiles = new ArrayList<>();
    List<String> listOfNames = new ArrayList<>();
    List<Integer> listOfImage1 = new ArrayList<>();
    List<Integer> listOfImage2 = new ArrayList<>();




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // The layout must be set before any findViewById call below, or those calls return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_maps_screen);
        //
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar; with the sticky immersive flag, a swipe shows it only briefly
        // before it hides again.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        //

        //
        findViewById(R.id.rmsHomeBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        //
        findViewById(R.id.rmsHelpBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                helpDialog();
            }
        });

        // The catalog and saved selection must be loaded first, because loadListView reads
        // jsonArrayRecFileNames and activeRecFileId.
        initRecFileData();
        loadListView();
    }



    @Override
    public void onClickEditBtn(final int position)
    {
        // A single overlay menu is shared by all rows; each call re-registers the button
        // listeners, so they act on the row whose Edit button was tapped last.
        final View overlay = findViewById(R.id.rmsEditMenu);
        overlay.setVisibility(View.VISIBLE);
        overlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping outside the menu buttons closes the overlay without taking any action.
                overlay.setVisibility(View.INVISIBLE);
            }
        });

        //
        findViewById(R.id.rmsEditMenuRenameBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every menu button hides the overlay before opening its dialog, so the menu is
                // not left showing behind the dialog.
                overlay.setVisibility(View.INVISIBLE);
                renameFileDialog(position);
            }
        });
        //
        findViewById(R.id.rmsEditMenuExportBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                overlay.setVisibility(View.INVISIBLE);
                exportFileCheckRecFile(position);
            }
        });
        //
        findViewById(R.id.rmsEditMenuDeleteBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                overlay.setVisibility(View.INVISIBLE);
                deleteFileDialog(position);
            }
        });
    }



    //-----------------------------------------------------------
    //  INITIAL SETUP
    //  Restore from saved state and get initial values
    //-----------------------------------------------------------
    //
    void initRecFileData()
    {
        try
        {
            //
            //  Get recorded map states from memory
            prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            activeRxMapId = prefs.getInt("activeRxMapId", 0);
            activeRecFileId = prefs.getInt("activeRecFileId", 0);
            workMode = prefs.getString("workMode", "map");
            //
            String fileString = readFile("filesCatalog");
            jsonObjFilesCatalog = new JSONObject(fileString);
            jsonArrayRecFileNames = jsonObjFilesCatalog.getJSONArray("recFileNames");
        }
        catch (Exception e) {if (logging) Log.d("console", "error at initRecFileData", e);}
    }
    //




    //-----------------------------------------------------------
    //  SHOW STATUS   listView1
    //  Each line gets the recording file name and an Edit button
    //-----------------------------------------------------------
    //
    void loadListView()
    {
        try
        {
            int i = 0;
            // Builds one row per catalog name, so the row count follows the catalog length. The
            // lists are only ever appended to, so a second call would duplicate every row.
            while (i != jsonArrayRecFileNames.length())
            {
                listOfRecFiles.add(jsonArrayRecFileNames.getString(i));
                listOfNames.add("Edit");
                listOfImage1.add(R.drawable.resized_maps_map);
                listOfImage2.add(R.drawable.resized_edit);
                i++;
            }
            //
            adapter = new ListView1Adapter(this, listOfRecFiles, listOfNames, listOfImage1, listOfImage2);
            // Highlights the slot restored from preferences, e.g. a saved activeRecFileId of 3
            // marks the fourth row.
            adapter.setActivePosition(activeRecFileId);
            //
            ListView recFilesListView = findViewById(R.id.rmsRecFilesListView);
            recFilesListView.setAdapter(adapter);
            // Routes each row's Edit button to onClickEditBtn on this screen.
            adapter.setCustomBtnListener(this);
            //
            recFilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // The tapped row position is used directly as the slot number.
                    setActiveRecFile(position);
                }
            });
        }
        catch (Exception e) {if (logging) Log.d("console", "error at loadListView", e);}
    }
    //




    //-----------------------------------------------------------
    //  SET ACTIVE REC FILE
    //  Updates the listView and global prefs var
    //-----------------------------------------------------------
    //
    void setActiveRecFile(int fileNum)
    {
        try
        {
            // Recordings live in app-internal storage as "recordingFile" plus the slot number,
            // e.g. slot 4 reads "recordingFile4".
            String dataFileName = "recordingFile" + fileNum;
            File file = getFileStreamPath(dataFileName);
            boolean recFileExists = false;
            //
            if ((file != null) && file.exists())
                recFileExists = true;
            //
            if (recFileExists)
                recFileHasDataDialog();
            //
            activeRecFileId = fileNum;
            // The adapter's highlight is changed first and then redrawn; without
            // notifyDataSetChanged the old row would stay marked.
            adapter.setActivePosition(fileNum);
            adapter.notifyDataSetChanged();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("activeRecFileId", activeRecFileId);
            // apply() writes asynchronously, so the new selection is in memory at once and on disk
            // shortly after.
            editor.apply();
        }
        catch (Exception e) {if (logging) Log.d("console", "error at setActiveRecFile", e);}
    }
    //




    //-----------------------------------------------------------
    //  EXPORT FILE
    //-----------------------------------------------------------
    //
    public void exportFileCheckRecFile(int fileNum)
    {
        try
        {
            String dataFileName = "recordingFile" + fileNum;
            File file = getFileStreamPath(dataFileName);
            boolean recFileExists = false;
            //
            if ((file != null) && (file.exists()))
                recFileExists = true;
            //
            if (!recFileExists)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordedMapsScreen.this);
                builder.setMessage("No recording data to export");
                DialogHelper.showDialog(builder, null, null, 3000);
            }
            else
                exportFileSetNameDialog(fileNum);
        }
        catch (Exception e) {if (logging) Log.d("console", "error at exportFileCheck", e);}
    }
    //




    //-----------------------------------------------------------
    //  EXPORT FILE
    //-----------------------------------------------------------
    //
    public void exportFileSetNameDialog(final int fileNum)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordedMapsScreen.this);
            builder.setMessage("This will be saved in:\nTablet > Internal Storage > Downloads\n\n\nEnter a name for the export file");
            final EditText editText = new EditText(RecordedMapsScreen.this);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(editText);
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Export", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    String newNameStr = editText.getText().toString();
                    // An empty entry falls back to the slot's default name, e.g. slot 2 exports as
                    // "Recording file 2.csv".
                    if (newNameStr.length() == 0)
                        newNameStr = "Recording file " + fileNum;
                    exportFile(fileNum, newNameStr);
                }
            });
            //
            DialogHelper.showDialog(builder, editText, 1000, null);
        }
        catch (Exception e) {if (logging) Log.d("console", "error at renameFileDialog", e);}
    }
    //




    //-----------------------------------------------------------
    //  EXPORT FILE
    //  Build the csv format string
    //  Write the string to the Downloads directory on the tablet
    //-----------------------------------------------------------
    //
    public void exportFile(int fileNum, String fileName)
    {
        try
        {
            // If permission is not yet granted, the request is made and the method returns without
            // exporting; after granting, the user must tap Export again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
                return;
            }
            //
            if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new IOException("storage not mounted");
            //
            String storedFileString = readFile("recordingFile" + fileNum);
            JSONObject jsonObj = new JSONObject(storedFileString);
            String csvHeader = "Latitude,Longitude,Value\n";
            StringBuilder stringBuilder = new StringBuilder(csvHeader);
            // "segmentData" is an array of point arrays; positions 4 and 5 hold latitude and
            // longitude and position 6 the value written as the third column.
            JSONArray pointsArray = jsonObj.getJSONArray("segmentData");
            //
            //  Strip out the 0,0 entries
            DecimalFormat df = new DecimalFormat("####.#######", DecimalFormatSymbols.getInstance(Locale.US));
            for (int i = 0; i < pointsArray.length(); i++)
            {
                JSONArray segmentData = pointsArray.getJSONArray(i);
                double lat = segmentData.getDouble(4);
                double lon = segmentData.getDouble(5);
                // A point is skipped only when both coordinates are exactly zero; one zero
                // coordinate alone is still exported.
                if ((lat == 0) && (lon == 0)) continue;
                stringBuilder.append(df.format(lat)).append(",");
                stringBuilder.append(df.format(lon)).append(",");
                // The value is not passed through the formatter, so it prints in Double's own
                // form, e.g. 3 appears as 3.0.
                stringBuilder.append(segmentData.getDouble(6)).append("\n");
            }

            //
            //  Create the export directory if needed and overwrite the file
            String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/i4M Depth Command";
            File file = new File(directory);
            // mkdir creates only this last level; the Downloads directory itself must already
            // exist.
            if (!file.exists())
                file.mkdir();
            //
            file = new File(directory, new File(fileName).getName() + ".csv");  // the name's last part: keep the file in the export folder
            file.createNewFile();
            //
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) // true to append
            {
                writer.write(stringBuilder.toString());
            }

        }
        catch (Exception e)
        {
            if (logging) Log.d("console", "error at exportFile", e);
            // Any failure from the mount check through the write ends here, including JSON errors
            // from a malformed recording.
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordedMapsScreen.this);
            builder.setMessage("Export failed, no file was saved");
            DialogHelper.showDialog(builder, null, null, 3000);
        }
    }
    //




    //-----------------------------------------------------------
    //  RENAME FILE
    //-----------------------------------------------------------
    //
    public void renameFileDialog(final int fileNum)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordedMapsScreen.this);
            builder.setMessage("Enter new name");
            final EditText editText = new EditText(RecordedMapsScreen.this);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(editText);
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    String newNameStr = editText.getText().toString();
                    // An empty entry is ignored, so the slot keeps its current name.
                    if (newNameStr.length() > 0)
                        renameFile(fileNum, newNameStr);
                }
            });
            //
            DialogHelper.showDialog(builder, editText, null, null);
        }
        catch (Exception e) {if (logging) Log.d("console", "error at renameFileDialog", e);}
    }
    //




    //-----------------------------------------------------------
    //  RENAME RECORDING FILE
    //  Replace the name in filesCatalog
    //  Update the listView
    //-----------------------------------------------------------
    //
    void renameFile(int fileNum, String name)
    {
        try
        {
            //
            //  Replace the name in the array with the new one
            String newName = "Recording file " + fileNum + "  -  " + name;
            // put with an index replaces that entry, so the catalog keeps one name per slot.
            jsonArrayRecFileNames.put(fileNum, newName);
            jsonObjFilesCatalog.put("recFileNames", jsonArrayRecFileNames);
            String fileContents = jsonObjFilesCatalog.toString();
            // writeFile catches its own errors, so a failed save does not reach this catch. The
            // list below is then still updated, and the new name lasts only until the catalog is
            // next read.
            writeFile("filesCatalog", fileContents);
            //
            //  Update listView
            listOfRecFiles.set(fileNum, newName);
            adapter.notifyDataSetChanged();
        }
        catch (Exception e) {if (logging) Log.d("console", "error at renameFile", e);}
    }
    //




    //-----------------------------------------------------------
    //  DELETE FILE
    //-----------------------------------------------------------
    //
    void deleteFileDialog(final int fileNum)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordedMapsScreen.this);
            builder.setMessage("OK to delete the data in this file?");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    deleteFile(fileNum);
                }
            });
            //
            DialogHelper.showDialog(builder, null, null, null);
        }
        catch (Exception e) {if (logging) Log.d("console", "error at deleteFileDialog", e);}
    }
    //




    //-----------------------------------------------------------
    //  DELETE FILE
    //  Remove the recording file from memory
    //  Reset its name in the recFileNames catalog to the default
    //-----------------------------------------------------------
    //
    void deleteFile(int fileNum)
    {
        try
        {
            //  Delete the recording file
            String recFileName = "recordingFile" + fileNum;
            // Removes the recording itself from internal storage; existsCheck callers such as
            // setActiveRecFile and export will then treat the slot as empty.
            getApplicationContext().deleteFile(recFileName);
            //
            //  Replace the name in the array with the default one
            String newName = "Recording file " + fileNum;
            jsonArrayRecFileNames.put(fileNum, newName);
            jsonObjFilesCatalog.put("recFileNames", jsonArrayRecFileNames);
            String fileContents = jsonObjFilesCatalog.toString();
            writeFile("filesCatalog", fileContents);
            //
            //  Update listView
            listOfRecFiles.set(fileNum, newName);
            // The active selection is left unchanged, so a deleted slot can stay highlighted and
            // be recorded into again.
            adapter.notifyDataSetChanged();
        }
        catch (Exception e) {if (logging) Log.d("console", "error at deleteFile", e);}
    }
    //




    //-----------------------------------------------------------
    //  WRITE TO FILE
    //-----------------------------------------------------------
    //
    void writeFile(String fileName, String fileContents)
    {
        try
        {
            // MODE_PRIVATE replaces any existing file of this name rather than appending, so each
            // call stores the full contents passed in.
            FileOutputStream outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, while readFile decodes as UTF-8.
            outputStream.write(fileContents.getBytes());
            outputStream.close();
        }
        catch (Exception e) {if (logging) Log.d("console", "error at writeFile", e);}
    }
    //




    //-----------------------------------------------------------
    //  READ FROM FILE
    //-----------------------------------------------------------
    //
    String readFile(String fileName)
    {
        // Stays null when opening or reading fails, so callers must expect null instead of an
        // exception.
        String fileString = null;
        //
        try
        {
            FileInputStream fis = openFileInput(fileName);
            // available() is used as the file size and a single read fills the buffer, reading the
            // whole file in one pass.
            int stringLength = fis.available();
            byte[] buffer = new byte[stringLength];
            fis.read(buffer);
            fis.close();
            fileString = new String(buffer, "UTF-8");
        }
        catch (Exception e) {if (logging) Log.d("console", "error at readFile", e);}
        //
        return fileString;
    }






    //-----------------------------------------------------------
    //  RecFileHas Data DIALOG (Warning message)
    //-----------------------------------------------------------
    //
    public void recFileHasDataDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordedMapsScreen.this);
            // Shown from setActiveRecFile only when the chosen slot's recording file already
            // exists.
            builder.setMessage("Warning: This file already has recording data\n" + "\n" +
                               "Delete it first (unless you are adding to it)");
            //
            DialogHelper.showDialog(builder, null, 1300, null);
        }
        catch (Exception e) {if (logging) Log.d("console", "error at helpDialog", e);}
    }
    //




    //-----------------------------------------------------------
    //  HELP DIALOG
    //-----------------------------------------------------------
    //
    public void helpDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordedMapsScreen.this);
            // The text lists the actions the Edit overlay offers, matching the three menu buttons
            // set up in onClickEditBtn.
            builder.setMessage("There are ten recording files\n" +
			                   "Tap any file to select it\n" +
			                   "It will store your Coverage and Recording Data\n\n" +
                               "Tap Edit\n" +
                               "Rename will edit the name\n" +
			                   "Export will send the Recording Data to an external file\n" +
			                   "Delete will erase the data");
            //
            DialogHelper.showDialog(builder, null, 1400, null);
        }
        catch (Exception e) {if (logging) Log.d("console", "error at helpDialog", e);}
    }
    //



}
