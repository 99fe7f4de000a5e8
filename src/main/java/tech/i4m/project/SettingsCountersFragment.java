/*
 * Settings screen for two machine counters. It shows the spray tank level and keeps the latest
 * hectare calibration factor from ECU data. It lets the operator zero the hectare count, enter a
 * tank volume or nudge the hectare factor by a percentage. Readings come first from the fragment's
 * "data" argument and then from broadcasts while the fragment is started; both paths go through
 * showReadings on the UI thread. Each user action becomes a small JSON object with a "command"
 * integer from resources and an optional "data" value, which is handed to the host activity
 * through dataPasser.
 */
package tech.i4m.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.FragmentToActivityHelper;
import tech.i4m.project.helpers.JsonHelper;

public class SettingsCountersFragment extends Fragment {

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
    /**
     * Latest calibration multiplier reported by the ECU, where 1.0 is neutral. It is static, so
     * every instance shares it, and it is read only to build the hint in setHectareFactor.
     */
    private static double hectareFactor;
    private static double hectareCounter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_counters, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These are reset before the argument data is parsed, so a bundle without hectareFactorFlt
        // leaves the factor at 1.0 and the percent hint at 0.0%.
        hectareCounter = 0;
        hectareFactor = 1;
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
        // arrive only between onStart and onStop. The permission and RECEIVER_NOT_EXPORTED
        // restrict senders to this app and to holders of ecuDataPermission. initInputs runs here
        // because the view exists by onStart.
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
     * Matches only broadcasts whose action is "settingsCountersFragment".
     */
    private IntentFilter filter = new IntentFilter("settingsCountersFragment");

    /**
     * Parses one ECU JSON message on the UI thread and updates only the keys present.
     * hectareFactorFlt replaces hectareFactor, and tankLevelLitresFlt is shown rounded to whole
     * litres, so 2399.6 becomes "2400". Other keys are ignored, and malformed JSON or a missing
     * view is caught and dropped.
     */
    private void showReadings(final String jsonString) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ecuData = new JSONObject(jsonString);
                    if (ecuData.has("hectareFactorFlt")) {
                        hectareFactor = ecuData.getDouble("hectareFactorFlt");
                    }
                    if (ecuData.has("tankLevelLitresFlt")) {
                        double litres = ecuData.getDouble("tankLevelLitresFlt");
                        TextView readout = getView().findViewById(R.id.scfTankLevelTextView);
                        readout.setText(String.format(Locale.US, "%.0f", litres));
                    }
                } catch (Exception e) {if (logging) {Log.d("console", "error at frag showReadings", e);}}
            }
        });
    }

    /**
     * Wires the four tappable views. The adjust button and its info text both open the same
     * calibration dialog.
     */
    private void initInputs() {

        getView().findViewById(R.id.scfZeroHectaresBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cmd = getContext().getResources().getInteger(R.integer.cmdZeroHectares);
                // The resulting message is {"command": cmdZeroHectares} with no data field.
                JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                final String jsonString = jsonObject.toString();
                dataPasser.communicate(jsonString);
            }
        });

        getView().findViewById(R.id.scfAdjustHectaresBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHectareFactor();
            }
        });

        getView().findViewById(R.id.scfAdjustHectaresInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHectareFactor();
            }
        });

        getView().findViewById(R.id.scfTankLevelContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTankLevel();
            }
        });

    }



    /**
     * Asks for a whole number of litres and sends {"command": cmdSetTankLevel, "data": litres}.
     * The readout is set to the typed text at once rather than waiting for the next
     * tankLevelLitresFlt reading.
     */
    public void setTankLevel() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Enter the volume of liquid in the spray tank\nThis will count down on the work screen");
            final EditText editText = new EditText(getActivity());
            // Number input without the signed or decimal flags.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint("Example 2400 litres");
            builder.setNeutralButton("Cancel", null);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String newString = editText.getText().toString();
                    int len = newString.length();
                    // An empty field does nothing. The 8-character limit keeps Integer.parseInt
                    // within int range, since 99999999 is far below the int maximum.
                    if (len == 0 || len > 8) {return;}
                    int newInt = Integer.parseInt(newString);
                    if (newInt < 0) {return;}
                    int cmd = getContext().getResources().getInteger(R.integer.cmdSetTankLevel);
                    JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                    final String jsonString = JsonHelper.addJson(jsonObject, "data", newInt).toString();
                    dataPasser.communicate(jsonString);
                    TextView readout = getView().findViewById(R.id.scfTankLevelTextView);
                    readout.setText(newString);
                }
            });

            DialogHelper.showDialog(builder, editText, 1100, null);

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at setTankLevel", e);
            }
        }

    }



    /**
     * Shows the current factor as a signed percent and sends a new factor built from a percent
     * between -3.0 and +3.0. For example, an input of 1.5 gives 1.5 / 100 + 1 = 1.015, and -3
     * gives 0.97. hectareFactor itself is not changed here; it updates when the ECU next reports
     * hectareFactorFlt.
     */
    public void setHectareFactor() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Make the hectares count faster or slower\nEnter a percent  -3.0%  to  +3.0%\nDouble tap for minus symbol");
            final EditText editText = new EditText(getActivity());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Converts the factor to a percent offset: 1.012 * 100 - 100 = 1.2, which is shown as
            // the hint "1.2%".
            double factorDbl = hectareFactor * 100 - 100;
            String factorStr = String.format("%.1f%%", factorDbl);
            editText.setHint(factorStr);
            if (logging) {Log.d("console", String.format("%.3f", hectareFactor));}
            if (logging) {Log.d("console", factorStr);}
            builder.setNeutralButton("Cancel", null);
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String newString = editText.getText().toString();
                    int len = newString.length();
                    if (len == 0 || len > 6) {return;} // reject empty field or too many characters
                    double newDouble;
                    try {newDouble = Double.parseDouble(newString);}
                    catch (NumberFormatException e) {return;} // reject a lone minus sign or decimal point
                    // The range check runs after parsing, so "+3.0" passes and "3.01" is rejected
                    // silently, with the dialog simply closing.
                    if (newDouble < -3.0 || newDouble > 3.0) {return;} // reject max and min
                    double percentDouble = newDouble / 100; // adjust to factor offset -0.03 at lo and +0.03 at hi
                    percentDouble = percentDouble + 1; // adjust offset so input 0.0 is neutral factor 1.0
                    if (logging) {Log.d("console", String.format("%.3f", percentDouble));}
                    int cmd = getContext().getResources().getInteger(R.integer.cmdCalHectares);
                    JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                    final String jsonString = JsonHelper.addJson(jsonObject, "data", percentDouble).toString();
                    dataPasser.communicate(jsonString);
                }
            });

            DialogHelper.showDialog(builder, editText, 1100, null);

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at setHectareFactor", e);
            }
        }

    }



}
