/*
 * Shows live flow and pressure readings taken from ECU data broadcasts and runs a spray pressure
 * calibration. Readings arrive as JSON strings, either as the fragment's "data" argument or
 * through the broadcast receiver, and are parsed and shown by showReadings on the UI thread. User
 * actions become JSON commands, each with an integer "command" read from resources and sometimes a
 * "data" value, passed to the host activity through dataPasser. onStart resets state, hides the
 * calibration controls, registers the receiver and wires the buttons; onStop sends a stop command
 * and unregisters. calibrationState and tabletCmdFlags are static, so every instance of this
 * fragment shares them.
 */
package tech.i4m.project;

import android.annotation.SuppressLint;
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

public class SettingsCalPressureFragment extends Fragment {

    private FragmentToActivityHelper dataPasser;
    /**
     * Stays false, so none of the Log.d calls in this class run unless it is changed.
     */
    private static boolean logging = false;
    /**
     * Bitmask sent whole with each cmdSetTabletCmdFlags command: 0x40 while increase is held, 0x80
     * while decrease is held. Holding both gives 0xC0 (192); releasing increase then leaves 0x80
     * (128).
     */
    private static int tabletCmdFlags;

    public SettingsCalPressureFragment() {}

    /**
     * Takes the JSON string from the "data" extra and hands it to showReadings, the same path the
     * initial argument takes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String jsonString = extras.getString("data");
            showReadings(jsonString);
        }
    };

    /**
     * Used in onStart, so this fragment only receives broadcasts whose action is this string.
     */
    private IntentFilter filter = new IntentFilter("settingsCalPressureFragment");

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_cal_pressure, container, false);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Initial readings passed in by the caller let the view show values before the first
        // broadcast arrives; a null or empty string is skipped.
        String data = getArguments().getString("data");
        if (!TextUtils.isEmpty(data)) {
            showReadings(data);
        }

    }

    @Override
    public void onStart() {

        super.onStart();

        // Cleared on each start so bits left set by an earlier session are not resent, and so the
        // next start button press begins a new calibration.
        tabletCmdFlags = 0;
        calibrationState = calNotStarted;
        getView().findViewById(R.id.sbarCalOnTextview).setVisibility(View.GONE);
        getView().findViewById(R.id.sbarIncreaseContainer).setVisibility(View.GONE);
        getView().findViewById(R.id.sbarDecreaseContainer).setVisibility(View.GONE);
        getView().findViewById(R.id.sbarSetBarContainer).setVisibility(View.GONE);

        // Placeholder until the first broadcast carrying both flow keys replaces it.
        TextView lpmView = getView().findViewById(R.id.sbarLpm);
        lpmView.setText("...");

        // Senders must hold ecuDataPermission, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out.
        getActivity().registerReceiver(broadcastReceiver, filter, MachineMenuScreen.ecuDataPermission, null, Context.RECEIVER_NOT_EXPORTED);

        // Runs here rather than in onCreateView because it looks up views through getView(), which
        // needs the view to exist.
        initInputs();

    }

    @Override
    public void onStop() {

        super.onStop();

        // Sends the stop command even if no calibration was started, so the ECU leaves calibration
        // mode whenever the fragment stops.
        cancelCal();

        if (broadcastReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; that error is caught
            // and only logged.
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                if (logging) Log.d("console", "Error unregistering broadcast receiver", e);
            }
        }

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            // If the host activity does not implement FragmentToActivityHelper, the cast throws
            // and dataPasser is left null.
            dataPasser = (FragmentToActivityHelper) context;
        } catch (Exception e) {
            if (logging) Log.d("console", "Error attaching FragmentToActivityHelper", e);
        }

    }

    @Override
    public void onDetach() {

        // Dropped on detach so the fragment holds no reference to the activity.
        this.dataPasser = null;
        super.onDetach();

    }

    private void showReadings(final String jsonString) {

        // View updates must run on the UI thread; both the receiver and onViewCreated route
        // through here.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                try {

                    JSONObject ecuData = new JSONObject(jsonString);

                    // Both keys are needed to compute flow. Example: calPpl 400 pulses per litre
                    // and ppsX100 2000 (20 pulses per second) give 60 * 2000 / (100 * 400) = 3.0
                    // L/min. A calPpl of zero or below leaves 0.0 and avoids dividing by zero.
                    if (ecuData.has("flowMeterCalPpl") && ecuData.has("flowMeterPpsX100")) {

                        double calPpl = ecuData.getDouble("flowMeterCalPpl");
                        double ppsX100 = ecuData.getDouble("flowMeterPpsX100");

                        // pulses per second (x100) converted to litres per minute
                        double lpm = 0.00;
                        if (calPpl > 0) lpm = 60 * ppsX100 / (100 * calPpl);

                        final TextView lpmView = getView().findViewById(R.id.sbarLpm);
                        lpmView.setText(String.format(Locale.US, "%.1f", lpm));

                    }

                    if (ecuData.has("pressureBarX100")) {

                        // The ECU sends bar times 100, so 512 becomes 5.12 and is shown as "5.1".
                        double sensorBar = 0.01 * ecuData.getDouble("pressureBarX100");

                        final TextView pressureView = getView().findViewById(R.id.sbarSensorBar);
                        pressureView.setText(String.format(Locale.US, "%.1f", sensorBar));

                    }

                } catch (Exception e) {

                    // Bad JSON or a missing view drops this update; the old values stay on screen.
                    if (logging) Log.d("console", "error at showReadings", e);

                }

            }
        });

    }

    /**
     * Only calNotStarted and calStarted are used; the start/stop button toggles between them.
     */
    private static int calibrationState;
    private static final int calNotStarted = 0;
    private static final int calStarted = 1;

    private void initInputs() {

        Button startStopBtn = getView().findViewById(R.id.sbarStartStopBtn);
        startStopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // First press shows the calibration controls and sends cmdCalPressureStart; the
                // next press hides them and sends cmdCalPressureStop.
                if (calibrationState == calNotStarted) {

                    calibrationState = calStarted;

                    getView().findViewById(R.id.sbarCalOnTextview).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.sbarIncreaseContainer).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.sbarDecreaseContainer).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.sbarSetBarContainer).setVisibility(View.VISIBLE);

                    int command = getContext().getResources().getInteger(R.integer.cmdCalPressureStart);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);

                } else if (calibrationState == calStarted) {

                    calibrationState = calNotStarted;

                    getView().findViewById(R.id.sbarCalOnTextview).setVisibility(View.GONE);
                    getView().findViewById(R.id.sbarIncreaseContainer).setVisibility(View.GONE);
                    getView().findViewById(R.id.sbarDecreaseContainer).setVisibility(View.GONE);
                    getView().findViewById(R.id.sbarSetBarContainer).setVisibility(View.GONE);

                    int command = getContext().getResources().getInteger(R.integer.cmdCalPressureStop);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);

                }

            }
        });

        Button regIncBtn = getView().findViewById(R.id.sbarIncreaseBtn);
        // Press and release each send the whole flag word, so the ECU sees the increase bit for
        // exactly as long as the finger is down. ACTION_CANCEL is handled like ACTION_UP so the
        // bit is cleared when the gesture is taken away. Returning false lets the button keep its
        // normal pressed-state handling.
        regIncBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // flag bit 0x40 is held while the increase button is pressed
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    tabletCmdFlags |= 0x40;

                    int command = getContext().getResources().getInteger(R.integer.cmdSetTabletCmdFlags);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data", tabletCmdFlags);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);

                } else if ((event.getAction() == MotionEvent.ACTION_UP)
                        || (event.getAction() == MotionEvent.ACTION_CANCEL)) {

                    tabletCmdFlags &= ~0x40;

                    int command = getContext().getResources().getInteger(R.integer.cmdSetTabletCmdFlags);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data", tabletCmdFlags);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);

                }

                return false;

            }
        });

        Button regDecBtn = getView().findViewById(R.id.sbarDecreaseBtn);
        // Mirrors the increase button but uses bit 0x80. The other bit is left as it is, so both
        // buttons can be held at once.
        regDecBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // flag bit 0x80 is held while the decrease button is pressed
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    tabletCmdFlags |= 0x80;

                    int command = getContext().getResources().getInteger(R.integer.cmdSetTabletCmdFlags);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data", tabletCmdFlags);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);

                } else if ((event.getAction() == MotionEvent.ACTION_UP)
                        || (event.getAction() == MotionEvent.ACTION_CANCEL)) {

                    tabletCmdFlags &= ~0x80;

                    int command = getContext().getResources().getInteger(R.integer.cmdSetTabletCmdFlags);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data", tabletCmdFlags);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);

                }
                return false;

            }
        });

        Button setBarBtn = getView().findViewById(R.id.sbarSetBarBtn);
        setBarBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPressureDialog();
            }
        });

    }

    /**
     * Asks for the pressure measured at the nozzles and, on Save, sends it with cmdCalPressureBar.
     * The Back button closes the dialog without sending anything.
     */
    public void setPressureDialog() {

        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage("Enter the spray pressure\nMeasure it with a gauge or nozzle flow chart");

            final EditText editText = new EditText(getActivity());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setHint("Example 5.1 Bar");

            alert.setNeutralButton("Back", null);

            alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    String strDouble = editText.getText().toString();

                    int size = strDouble.length();
                    // Empty input and input over 8 characters are ignored without any message to
                    // the user.
                    if (size == 0 || size > 8) return;

                    double bar;
                    try {
                        bar = Double.parseDouble(strDouble);
                    } catch (NumberFormatException e) {
                        return; // a lone decimal point is not a number
                    }
                    // Zero or negative pressure is ignored, matching the showReadings rule that
                    // only positive values count.
                    if (bar <= 0) return;

                    // Scaled to the ECU's bar times 100 units and sent as a double without
                    // rounding, so 5.1 is sent as about 510.
                    bar = bar * 100;

                    int command = getContext().getResources().getInteger(R.integer.cmdCalPressureBar);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson(jsonObject, "command", command);
                    jsonObject = JsonHelper.addJson(jsonObject, "data", bar);
                    String jsonString = jsonObject.toString();
                    dataPasser.communicate(jsonString);

                }
            });

            DialogHelper.showDialog(alert, editText, 1100, null);

        } catch (Exception e) {

            // Any failure while building or showing the dialog is swallowed, so the user sees
            // nothing.
            if (logging) Log.d("console", "error at setPressureDialog", e);

        }

    }

    /**
     * Sends cmdCalPressureStop without changing calibrationState or hiding the controls; onStart
     * resets those. Exceptions such as having no context are caught and only logged.
     */
    public void cancelCal() {

        try {

            int command = getContext().getResources().getInteger(R.integer.cmdCalPressureStop);
            JSONObject jsonObject = new JSONObject();
            jsonObject = JsonHelper.addJson(jsonObject, "command", command);
            String jsonString = jsonObject.toString();
            dataPasser.communicate(jsonString);

        } catch (Exception e) {

            if (logging) Log.d("console", "error at cancelCal", e);

        }

    }

}
