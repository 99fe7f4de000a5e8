/*
 * Device settings screen that shows the controller's network name and sends device-level commands.
 * It can load the factory setup, reset everything and choose a new network; behind a hidden tap
 * counter it can also save the factory setup or initialise a new EEPROM. The network name comes
 * from the "data" argument and from broadcasts while the fragment is started, and showReadings
 * parses both on the UI thread. Each action builds a JSON object with a "command" integer from
 * resources, plus "data" for the network name, and passes it to the host activity through
 * dataPasser. Changing the network runs four dialogs in order: explanation, list choice,
 * confirmation and reboot notice, with each step opening the next.
 */
package tech.i4m.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.FragmentToActivityHelper;
import tech.i4m.project.helpers.JsonHelper;

public class SettingsDeviceFragment extends Fragment {

    /**
     * Debug switch shared by all instances; while it is false, every Log.d in this class is
     * skipped and caught exceptions pass silently.
     */
    private static boolean logging = false;
    /**
     * The host activity, cast in onAttach. It stays null if the context does not implement
     * FragmentToActivityHelper, and onDetach clears it.
     */
    private FragmentToActivityHelper dataPasser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment must be created with an arguments bundle. An empty or missing "data" string
        // skips the first readout, and the screen waits for broadcasts.
        final String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered on each start and unregistered on each stop, so readings
        // arrive only between onStart and onStop, and only from this app and holders of
        // ecuDataPermission. initInputs runs here because the view exists by onStart.
        getActivity().registerReceiver(broadcastReceiver, filter, MachineMenuScreen.ecuDataPermission, null, Context.RECEIVER_NOT_EXPORTED);
        initInputs();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (broadcastReceiver != null) {
            // Any exception, such as unregistering a receiver that is not registered, is swallowed
            // so that onStop always completes.
            try {getActivity().unregisterReceiver(broadcastReceiver);}
            catch (Exception e) {if (logging) {Log.d("console", "Error unregistering broadcast receiver", e);}}
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A ClassCastException here is caught, which leaves dataPasser null.
        try {dataPasser = (FragmentToActivityHelper) context;}
        catch (Exception e) {if (logging) {Log.d("console", "Error attaching FragmentToActivityHelper", e);}}
    }

    @Override
    public void onDetach() {
        dataPasser = null;
        super.onDetach();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent carries the JSON payload as a "data" string extra, in the same format as
            // the fragment argument.
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * Matches only broadcasts whose action is "settingsDeviceFragment".
     */
    private IntentFilter filter = new IntentFilter("settingsDeviceFragment");

    /**
     * Reads networkName from one ECU JSON message. A missing or empty name leaves the readout
     * showing its previous text, and parse errors or a missing view are caught and dropped.
     */
    private void showReadings(final String jsonString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ecuData = new JSONObject(jsonString);
                    if (ecuData.has("networkName")) {
                        final String networkName = ecuData.getString("networkName");
                        if (!TextUtils.isEmpty(networkName)) {
                            TextView readout = getView().findViewById(R.id.sdfNetworkNameReadoutTextView);
                            readout.setText(networkName);
                        }
                    }
                } catch (Exception e) {if (logging) {Log.d("console", "error at showReadings", e);}}
            }
        });
    }


    /**
     * Attaches click handlers each time onStart runs. Each description view opens an info dialog,
     * while its button opens the matching confirmation dialog.
     */
    private void initInputs() {

        getView().findViewById(R.id.sdfFactorySetupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {factorySetupDialog();}
        });

        getView().findViewById(R.id.sdfFactorySetupDescription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {factorySetupInfoDialog();}
        });

        getView().findViewById(R.id.sdfResetAllBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {resetAllDialog();}
        });

        getView().findViewById(R.id.sdfResetAllDescription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {resetAllInfoDialog();}
        });

        getView().findViewById(R.id.sdfNetworkNameContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {setNetworkNameStep1();}
        });



        // hidden button: the fifth tap reveals the factory save and EEPROM init options
        getView().findViewById(R.id.buttonSetupDeviceSecret).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secretCounter++;
                // This is true from the fifth tap on; later taps only set the two layouts visible
                // again. Nothing in this class hides them afterwards.
                if (secretCounter > 4) {
                    getView().findViewById(R.id.layoutSetupDeviceFactorySave).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.layoutSetupDeviceInitEeprom).setVisibility(View.VISIBLE);
                }
            }
        });

        getView().findViewById(R.id.buttonSetupDeviceFactorySave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends cmdSaveFactory as soon as the button is tapped, with no confirmation
                // dialog, and then shows a short notice.
                int cmd = getContext().getResources().getInteger(R.integer.cmdSaveFactory);
                JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                final String jsonString = jsonObject.toString();
                dataPasser.communicate(jsonString);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Saving factory setup");
                DialogHelper.showDialog(builder, null, null, 2000);
            }
        });

        getView().findViewById(R.id.buttonSetupDeviceInitEeprom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends cmdInitNewEeprom as soon as the button is tapped; the notice then warns
                // that the controller and Wi-Fi will reboot.
                int cmd = getContext().getResources().getInteger(R.integer.cmdInitNewEeprom);
                JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                final String jsonString = jsonObject.toString();
                dataPasser.communicate(jsonString);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Wiping and resetting\n Controller and Wi-Fi will reboot");
                DialogHelper.showDialog(builder, null, null, 3000);
            }
        });



    }

    /**
     * Counts taps on the hidden button for this fragment instance. It only ever increases, so a
     * new fragment instance starts counting from zero again.
     */
    int secretCounter = 0;




    /**
     * Explains what the factory setup is. This dialog is informational only and sends no command.
     */
    public void factorySetupInfoDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("These are the settings and calibrations that were saved when the machine was setup at the factory");
            DialogHelper.showDialog(builder, null, 1000, 5000);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at factorySetupInfoDialog", e);
            }
        }
    }


    /**
     * Works in two stages. The confirmation sends cmdResetFactory only when Continue is pressed,
     * and a second notice then says the controller and Wi-Fi will reboot. Cancel just dismisses
     * the dialog.
     */
    public void factorySetupDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("OK to load factory setup?");
            builder.setNeutralButton("Cancel", null); // dismiss
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int cmd = getContext().getResources().getInteger(R.integer.cmdResetFactory);
                    JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                    final String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);
                    // A new builder for the follow-up notice, shadowing the outer builder that
                    // made the confirmation.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Loading factory setup\nController and Wi-Fi will reboot");
                    DialogHelper.showDialog(builder, null, null, 3000);
                }
            });
            DialogHelper.showDialog(builder, null, null, null);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at factorySetupDialog", e);
            }
        }
    }




    /**
     * Describes what a full reset does. This dialog is informational only and sends no command.
     */
    public void resetAllInfoDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Everything will be reset to defaults\nThe factory setup will still be available");
            DialogHelper.showDialog(builder, null, 1000, 4000);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at resetAllInfoDialog", e);
            }
        }
    }



    /**
     * Follows the same confirm-then-notice pattern as factorySetupDialog, but sends
     * cmdResetController when Reset is pressed.
     */
    public void resetAllDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("OK to reset the controller?");
            builder.setNeutralButton("Cancel", null); // dismiss
            builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int cmd = getContext().getResources().getInteger(R.integer.cmdResetController);
                    JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                    final String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Resetting\nController and Wi-Fi will reboot");
                    DialogHelper.showDialog(builder, null, null, 3000);
                }
            });
            DialogHelper.showDialog(builder, null, null, null);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at resetAllDialog", e);
            }
        }
    }






    // Set the network name

    private String[] networkNames = {"MACHINE WIFI 1", "MACHINE WIFI 2", "MACHINE WIFI 3", "MACHINE WIFI 4", "MACHINE WIFI 5", "RECOVERY MODE"};


    /**
     * First step of the network change. It explains why each machine needs its own network and
     * when to use RECOVERY MODE; only Select New Network continues to step 2.
     */
    public void setNetworkNameStep1() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Each machine must use a different network\nThis prevents the tablet connecting to the wrong machine\nIf GPS is installed, make sure it is connected\nIf GPS won't connect, switch network to RECOVERY MODE");
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() { // dismiss
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            builder.setPositiveButton("Select New Network", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setNetworkNameStep2();
                }
            });
            DialogHelper.showDialog(builder, null, 1400, null);
        } catch (Exception e) {if (logging) {Log.d("console", "error at setNetworkNameStep1", e);}}
    }


    /**
     * Shows the six network names as a large-text single-choice list at the top of the screen.
     * Choosing one closes the list and opens the confirmation for that name.
     */
    public void setNetworkNameStep2() {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The order of this list defines the index-to-name mapping used by the click handler
            // below.
            final List<String> names = new ArrayList<String>();
            names.add("MACHINE WIFI 1");
            names.add("MACHINE WIFI 2");
            names.add("MACHINE WIFI 3");
            names.add("MACHINE WIFI 4");
            names.add("MACHINE WIFI 5");
            names.add("RECOVERY MODE");

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);
                    // setTextSize takes scaled pixels and setHeight takes raw pixels; both enlarge
                    // every row of the list.
                    textView.setTextSize(28);
                    textView.setHeight(100);
                    return textView;
                }
            };

            // The value -1 means no item is preselected. The handler receives the tapped row
            // index, so i indexes names directly.
            builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    final String newName = names.get(i);
                    setNetworkNameStep3(newName);
                    dialogInterface.cancel();
                }
            });

            // The dialog is created first, its window is moved to the top, and only then is it
            // shown; getWindow is read after create.
            AlertDialog dialog = builder.create();
            final Window window = dialog.getWindow();
            window.setGravity(Gravity.TOP);
            dialog.show();

        } catch (Exception e) {if (logging) {Log.d("console", "error at setNetworkNameStep2", e);}}
    }


    /**
     * Confirms the chosen name, then sends {"command": cmdSetNetworkName, "data": newName}. It
     * writes the name into the readout straight away and opens the reboot notice. Cancel leaves
     * the current network unchanged.
     */
    public void setNetworkNameStep3(final String newName) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("OK to use this network?         " + newName + "\n");
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() { // dismiss
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.cancel();}
            });
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int cmd = getContext().getResources().getInteger(R.integer.cmdSetNetworkName);
                    JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                    jsonObject = JsonHelper.addJson(jsonObject, "data", newName);
                    final String cmdString = jsonObject.toString();
                    dataPasser.communicate(cmdString);
                    TextView readout = getView().findViewById(R.id.sdfNetworkNameReadoutTextView);
                    // The readout is set before any ECU echo arrives; a later reading with a
                    // non-empty networkName overwrites it.
                    readout.setText(newName);
                    setNetworkNameStep4();
                }
            });
            DialogHelper.showDialog(builder, null, 1100, null);
        } catch (Exception e) {if (logging) {Log.d("console", "error at setNetworkNameStep3", e);}}
    }


    /**
     * Final step, a notice only: it tells the user to reconnect the tablet to the new network and
     * sends nothing.
     */
    public void setNetworkNameStep4() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Controller is rebooting\nGo to tablet settings and connect to new network");
            DialogHelper.showDialog(builder, null, 1100, 3000);
        } catch (Exception e) {if (logging) {Log.d("console", "error at setNetworkNameStep4", e);}}
    }

}
