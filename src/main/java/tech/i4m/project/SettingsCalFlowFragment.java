/*
 * Runs a step-by-step flow meter calibration screen, in which the user enters a nozzle count,
 * starts and stops a timed pour and enters the measured volume. Each step is sent to the host
 * activity as a JSON command through FragmentToActivityHelper, and ECU readings come back as JSON
 * strings, either from the fragment arguments or from a broadcast receiver that showReadings turns
 * into the on-screen readouts. A single calibrationState value decides what the Start/Stop control
 * does and which field a received calibration value updates. onStart resets all state, registers
 * the receiver and opens the nozzle dialog, and onStop sends a cancel command and unregisters the
 * receiver.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.FragmentToActivityHelper;
import tech.i4m.project.helpers.JsonHelper;

public class SettingsCalFlowFragment extends Fragment {
    /**
     * The three calibration states: a Start/Stop tap moves not started to started, started to
     * finished via the volume dialog, and finished straight back to started.
     */
    private static final int calNotStarted = 0;
    private static final int calStarted = 1;
    private static final int calFinished = 2;
    /**
     * Static, so all instances of this fragment share these values; onStart resets them each time
     * the screen becomes visible.
     */
    private static int calibrationState = calNotStarted;
    /**
     * Bit set sent whole with cmdSetTabletCmdFlags: 0x40 is held while the increase button is
     * pressed and 0x80 while the decrease button is pressed, so holding both sends 0xC0.
     */
    private static int tabletCmdFlags;
    /**
     * Zero means no count has been entered yet; startStopClicked then reopens the nozzle dialog
     * instead of starting.
     */
    private static int numberOfNozzles = 0;
    private FragmentToActivityHelper dataPasser;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter filter;

    /**
     * Last flowMeterCalPpl value received from the ECU.
     */
    private static int cpuFlowMeterCal;
    private static int newFlowMeterCal;

    /**
     * Gates every Log.d call in the catch blocks; while false, caught exceptions are dropped
     * without a trace.
     */
    private static boolean logging = false;

    public SettingsCalFlowFragment() {
        // Built once in the constructor so that the same receiver instance registered in onStart
        // can be unregistered in onStop; it passes the "data" extra straight to showReadings.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String jsonString  = intent.getExtras().getString("data");
                showReadings(jsonString);
            }
        };
        // Only broadcasts with this action string reach the receiver.
        filter = new IntentFilter("settingsCalFlowFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_settings_cal_flow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Readings retained from earlier are shown at once; a null or empty string skips this, and
        // the readouts are then blanked to "..." in onStart.
        String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString)){
            // show readings for old retained data
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Every start resets the calibration to not started, so a calibration interrupted by
        // onStop is never resumed; onStop has already sent a cancel command for it.
        tabletCmdFlags = 0;
        calibrationState = calNotStarted;

        cpuFlowMeterCal = 0;
        newFlowMeterCal = 0;
        numberOfNozzles = 0;
        // The running indicator and the increase and decrease controls stay hidden until startCal
        // shows them.
        getView().findViewById(R.id.sflowCalOnTextview).setVisibility(View.GONE);
        getView().findViewById(R.id.sflowIncreaseContainer).setVisibility(View.GONE);
        getView().findViewById(R.id.sflowDecreaseContainer).setVisibility(View.GONE);

        // blank readings when fragment starts
        ((TextView)getView().findViewById(R.id.sflowNewCalVal)).setText("...");
        ((TextView)getView().findViewById(R.id.sflowNozzlesReading)).setText("...");

        // our reading broadcaster
        getActivity().registerReceiver(broadcastReceiver, filter, MachineMenuScreen.ecuDataPermission, null, Context.RECEIVER_NOT_EXPORTED);

        // The nozzle count was just reset to zero, so the dialog opened here always shows the hint
        // rather than an earlier value.
        initInputs();
        setNozzlesDialog();
    }

    @Override
    public void onStop(){
        super.onStop();
        // The cancel command is sent on every stop, whatever the calibration state.
        cancelCal();

        if (broadcastReceiver != null) {
            // Unregistering a receiver that is not registered throws, so the exception is caught
            // and ignored.
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            }catch (Exception e){ if(logging) Log.d("console", "Error unregistering broadcast receiver", e); }
        }
    }

    @Override
    public void onAttach(Context context) {
        // responsible for passing events to parent activity
        super.onAttach(context);
        try{
            // If the host activity does not implement FragmentToActivityHelper, the cast throws
            // and dataPasser stays null.
            dataPasser = (FragmentToActivityHelper) context;
        }catch (Exception e){ if(logging) Log.d("console", "Error attaching FragmentToActivityHelper", e); }
    }
    @Override
    public void onDetach() {
        dataPasser = null;
        super.onDetach();
    }

    // updates the readouts from the json data received
    private void showReadings( String jsonString){
        // Posted to the UI thread so that the view updates run there whichever thread called
        // showReadings.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject ecuData = new JSONObject(jsonString);

                    // The calibration value fills the old-cal field only before a start and the
                    // new-cal field only after Save; while a calibration is running it is stored
                    // but not displayed.
                    if (ecuData.has("flowMeterCalPpl")) {
                        cpuFlowMeterCal = ecuData.getInt("flowMeterCalPpl");
                        // cal not started yet, show it as the old cal
                        if (calibrationState == calNotStarted) {
                            ((TextView) getView().findViewById(R.id.sflowOldCalVal)).setText(String.format(Locale.US, "%d", cpuFlowMeterCal));
                        }
                        // cal finished, show it as the new cal
                        else if (calibrationState == calFinished) {
                            ((TextView) getView().findViewById(R.id.sflowNewCalVal)).setText(String.format(Locale.US, "%d", cpuFlowMeterCal));
                        }
                    }
                    if (ecuData.has("pressureBarX100")) {
                        // The value arrives in hundredths of a bar, so 250 becomes 2.5 and is
                        // shown as "2.5".
                        double newVal = ecuData.getDouble("pressureBarX100")*0.01;
                        ((TextView) getView().findViewById(R.id.sflowPressureReading)).setText(String.format(Locale.US, "%.1f", newVal ));
                    }
                    // show zero if cal not started yet
                    if (ecuData.has("calFlowPulseCounter")) {
                        int newVal = ecuData.getInt("calFlowPulseCounter");
                        // Before a start the counter reads 0, even if the ECU reports a nonzero
                        // count.
                        if (calibrationState == calNotStarted){
                            ((TextView) getView().findViewById(R.id.sflowCounterReading)).setText("0");
                        }else {
                            ((TextView) getView().findViewById(R.id.sflowCounterReading)).setText(String.format(Locale.US, "%d", newVal));
                        }
                    }
                }catch (Exception e){ if(logging) Log.d("console", "error at showReadings", e); }
            }
        });

    }

    private void initInputs(){
        // The button and its container both forward to startStopClicked, so a tap anywhere on the
        // container counts.
        getView().findViewById(R.id.sflowStartStopBtn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startStopClicked(); } });
        getView().findViewById(R.id.sflowStartStopContainer).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startStopClicked(); } });

        Button regIncBtn = getView().findViewById(R.id.sflowIncreaseBtn);
        regIncBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Press and hold: ACTION_DOWN sets the increase bit and sends the whole flag set,
                // and ACTION_UP or ACTION_CANCEL clears it and sends again, so the adjustment
                // lasts only while the finger is down.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    tabletCmdFlags |= 0x40;
                    int command = getContext().getResources().getInteger(R.integer.cmdSetTabletCmdFlags);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data" , tabletCmdFlags);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL){
                    tabletCmdFlags &= ~0x40;
                    int command = getContext().getResources().getInteger(R.integer.cmdSetTabletCmdFlags);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data", tabletCmdFlags);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);
                }
                // Returning false leaves the event unconsumed, so the button still gets its normal
                // press handling.
                return false;
            }
        });

        Button regDecBtn = getView().findViewById(R.id.sflowDecreaseBtn);
        regDecBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Same press-and-hold pattern as the increase button, using bit 0x80; the
                    // other bit is kept as it is.
                    tabletCmdFlags |= 0x80;
                    int command = getContext().getResources().getInteger(R.integer.cmdSetTabletCmdFlags);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data", tabletCmdFlags);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    tabletCmdFlags &= ~0x80;
                    int command = getContext().getResources().getInteger(R.integer.cmdSetTabletCmdFlags);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data" , tabletCmdFlags);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);
                }
                return false;
            }
        });

    }

    public void startStopClicked(){
        try {
            // Dispatches on the state: not started either asks for nozzles or starts, started
            // opens the stop and volume dialog, and finished begins a new calibration.
            if (calibrationState == calNotStarted) {
                // ask for the number of nozzles if not set yet
                if (numberOfNozzles == 0) {
                    setNozzlesDialog();
                } else {
                    startCal();
                }
            } else if (calibrationState == calStarted) {
                stopCalDialog();
            } else if (calibrationState == calFinished) {
                // Reset before startCal, which then sets the state to started.
                calibrationState = calNotStarted;
                startCal();
            }
        }catch (Exception e){ if(logging) Log.d("console", "error at startStopClicked", e); }
    }

    public void setNozzlesDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Enter the number of nozzles on the boom\n");

            final EditText editText = new EditText(getActivity());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

            // An earlier count is prefilled for editing; zero shows only the hint.
            if (numberOfNozzles == 0) {
                editText.setHint("Example 24");
            } else {
                editText.setText(String.format(Locale.US, "%d", numberOfNozzles));
            }

            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling leaves the calibration screen entirely by opening the adjust
                    // settings fragment.
                    dataPasser.openNewFragment("settingsAdjustFragment", new SettingsAdjustFragment());
                }
            });
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newText = editText.getText().toString();
                    int len = newText.length();
                    // Only 1 to 5 characters are accepted, which keeps parseInt within int range;
                    // "24" becomes 24 nozzles, while an empty entry or "0" returns without saving.
                    if (len == 0 || len > 5) {
                        return;
                    }
                    int newVal = Integer.parseInt(newText);
                    if (newVal <= 0) {
                        return;
                    }
                    numberOfNozzles = newVal;

                    TextView readout = getView().findViewById(R.id.sflowNozzlesReading);
                    readout.setText(newText);

                    // Save chains into the instructions dialog, whose Next button only closes it,
                    // so the calibration begins only when the user taps Start.
                    calStepsDialog();
                }
            });

            DialogHelper.showDialog(builder, editText, 1100,null);
        }catch (Exception e){ if(logging) Log.d("console", "error at setNozzlesDialog", e); }
    }

    public void calStepsDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Place a measuring jug under one nozzle\n"
                    + "Turn pump ON\n"
                    + "Tap Start\n"
                    + "Adjust the pressure if required\n"
                    + "Tap Stop when there is plenty in the jug"
            );

            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dataPasser.openNewFragment("settingsAdjustFragment", new SettingsAdjustFragment());
                }
            });
            builder.setPositiveButton("Next", null);

            DialogHelper.showDialog(builder, null, 1100, null);
        }catch (Exception e){ if(logging) Log.d("console", "error at calStepsDialog", e); }
    }

    public void startCal(){
        try {
            // Set before the command is sent, so readings that arrive afterwards show the live
            // pulse counter.
            calibrationState = calStarted;

            getView().findViewById(R.id.sflowCalOnTextview).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.sflowIncreaseContainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.sflowDecreaseContainer).setVisibility(View.VISIBLE);

            // The start command carries only the "command" key.
            int command = getContext().getResources().getInteger(R.integer.cmdCalFlowMeterStart);
            JSONObject jsonObject = new JSONObject();
            jsonObject = JsonHelper.addJson(jsonObject, "command", command);
            String jsonString = jsonObject.toString();
            dataPasser.communicate(jsonString);
        }catch (Exception e){ if(logging) Log.d("console", "error at startCal", e); }
    }

    public void stopCalDialog(){
        try {
            // Stop is sent as soon as the dialog opens, before any volume is entered, while the
            // state stays calStarted until Save.
            getView().findViewById(R.id.sflowCalOnTextview).setVisibility(View.GONE);
            getView().findViewById(R.id.sflowIncreaseContainer).setVisibility(View.GONE);
            getView().findViewById(R.id.sflowDecreaseContainer).setVisibility(View.GONE);

            int command = getContext().getResources().getInteger(R.integer.cmdCalFlowMeterStop);
            JSONObject jsonObject = new JSONObject();
            jsonObject = JsonHelper.addJson(jsonObject, "command", command);
            String jsonString = jsonObject.toString();
            dataPasser.communicate(jsonString);

            // ask for the measured volume
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Turn pump OFF\n"
                    + "Enter the millilitres in the jug");

            final EditText editText = new EditText(getActivity());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint("Example 1200 ml");

            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling here returns the state to not started before leaving the screen.
                    calibrationState = calNotStarted;
                    dataPasser.openNewFragment("settingsAdjustFragment", new SettingsAdjustFragment());
                }
            });
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newText = editText.getText().toString();
                    int len = newText.length();
                    // An entry of 1 to 8 characters is parsed as a double, so "1200" is sent as
                    // mils 1200.0 along with the nozzle count. An empty or non-positive entry
                    // returns with the state still calStarted, so the next Start/Stop tap reopens
                    // this dialog and sends stop again.
                    if (len == 0 || len > 8) {
                        return;
                    }
                    double newVal = Double.parseDouble(newText);
                    if (newVal <= 0){
                        return;
                    }
                    int command = getContext().getResources().getInteger(R.integer.cmdCalFlowMeterVolume);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "mils", newVal);
                    jsonObject = JsonHelper.addJson(jsonObject, "nozzles", numberOfNozzles);
                    String jsonString = jsonObject.toString();
                    // Set to finished before sending, so the next flowMeterCalPpl broadcast lands
                    // in the new-cal field.
                    calibrationState = calFinished;
                    dataPasser.communicate(jsonString);

                    calDoneDialog();
                }
            });

            DialogHelper.showDialog(builder, editText, 1100,null);
        }catch (Exception e){ if(logging) Log.d("console", "error at stopCalDialog", e); }
    }

    public void calDoneDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Calibration finished\n");
            builder.setPositiveButton("OK", null);

            DialogHelper.showDialog(builder, null, 1100, 2500);
        }catch (Exception e){ if(logging) Log.d("console", "error at calDoneDialog", e); }
    }

    /**
     * Called from onStop and sends the cancel command, which carries only the "command" key.
     */
    public void cancelCal(){
        try {
            int command = getContext().getResources().getInteger(R.integer.cmdCalFlowMeterCancel);
            JSONObject jsonObject = new JSONObject();
            jsonObject = JsonHelper.addJson(jsonObject, "command", command);
            String jsonString = jsonObject.toString();
            dataPasser.communicate(jsonString);
        }catch (Exception e){ if(logging) Log.d("console", "error at cancelCal", e); }
    }

}// SettingsCalFlowFragment
