/*
 * Shows four sliders that mirror settings from an ECU. It also sends the user's changes back as
 * JSON commands and starts the flow-meter and pressure calibration steps. Readings arrive as a
 * JSON string, either from the fragment's "data" argument or from local broadcasts. They go
 * through showReadings, which turns each raw value into a slider position. When the user finishes
 * a drag, the reverse conversion builds a command that is passed to the host activity through
 * dataPasser. Call order matters: onAttach sets dataPasser, onViewCreated binds the sliders, and
 * onStart registers the receiver and wires listeners. onStop unregisters the receiver.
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
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.FragmentToActivityHelper;
import tech.i4m.project.helpers.JsonHelper;

public class SettingsAdjustFragment extends Fragment {


    /**
     * Static and false, so every Log.d call in this class is skipped unless the flag is changed.
     */
    private static boolean logging = false;
    /**
     * Bound in onViewCreated. They must exist before onStart calls initInputs and before any
     * reading reaches showReadings.
     */
    private SeekBar overlapSeekbar, regSpeedSeekbar, flowRampZoneSeekbar, flowDeadbandSeekbar;
    private FragmentToActivityHelper dataPasser;
    /**
     * Gate shared by showReadings and the slider listeners. A listener clears it when a drag
     * starts, so incoming readings cannot move a slider under the user's finger, and sets it again
     * after the command is sent.
     */
    private boolean updateSeekbars;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_settings_adjust, container, false);


        return view;
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reset here and in onStart so that a fresh view always accepts readings, even if a drag
        // was interrupted before onStopTrackingTouch ran.
        updateSeekbars = true;
        overlapSeekbar = getView().findViewById(R.id.safOverlapSeekbar);
        regSpeedSeekbar = getView().findViewById(R.id.safRegSpeedSeekbar);
        flowRampZoneSeekbar = getView().findViewById(R.id.safFlowRampZoneSeekbar);
        flowDeadbandSeekbar = getView().findViewById(R.id.safFlowDeadbandSeekbar);
        // Initial values handed in by whoever created the fragment. An empty or missing string
        // skips the first update, and the sliders keep their layout defaults until a broadcast
        // arrives.
        final String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }


    }


    @Override
    public void onStart() {
        super.onStart();

        updateSeekbars = true;


        // Accepts only broadcasts from senders holding the ECU data permission.
        // RECEIVER_NOT_EXPORTED also keeps out broadcasts from other apps. Listeners are attached
        // after registering, on every start, which replaces the previous ones on the same views.
        getActivity().registerReceiver(broadcastReceiver, filter, MachineMenuScreen.ecuDataPermission, null, Context.RECEIVER_NOT_EXPORTED);

        initInputs();


    }

    @Override
    public void onStop() {
        super.onStop();

        if (broadcastReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not currently
            // registered, so the failure is swallowed and onStop still completes.
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                if (logging) {
                    Log.d("console", "Error unregistering broadcast receiver", e);
                }
            }
        }

    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement FragmentToActivityHelper, the cast throws
            // ClassCastException, which is caught here, and dataPasser stays null.
            dataPasser = (FragmentToActivityHelper) context;
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "Error attaching FragmentToActivityHelper", e);
            }
        }
    }

    @Override
    public void onDetach() {
        // Drops the activity reference so the fragment does not hold a detached host.
        dataPasser = null;
        super.onDetach();
    }


    private void showReadings(final String jsonString) {
        // All view changes are posted to the UI thread. A parse failure or a missing key is caught
        // below, and it only skips the remaining updates from that message.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ecuData = new JSONObject(jsonString);
                    // Readings are parsed but ignored while the user is dragging any of the four
                    // sliders.
                    if (updateSeekbars) {

                        if (ecuData.has("gpsDistanceMm")) {
                            final double gpsDistanceMm = ecuData.getDouble("gpsDistanceMm");
                            // The cast applies before the division, so millimetres are truncated
                            // to whole metres. For example, 3500.7 becomes 3500 and then 3.
                            final int gpsDistanceMetre = (int) gpsDistanceMm / 1000;
                            final int barMin = overlapSeekbar.getMin();
                            final int barMax = overlapSeekbar.getMax();
                            // The slider is inverted: a larger distance means less overlap. With a
                            // max of 10 and a distance of 3 m, progress is 7. A value outside the
                            // slider range leaves the slider unchanged.
                            final int overlapVal = barMax - gpsDistanceMetre;
                            if (overlapVal >= barMin && overlapVal <= barMax) {
                                overlapSeekbar.setProgress(overlapVal);
                            }
                        }

                        if (ecuData.has("regValveSpeed")) {
                            final int newVal = ecuData.getInt("regValveSpeed");
                            final int barMax = regSpeedSeekbar.getMax();
                            // Raw value is used as progress directly. Negative values or values
                            // above max are ignored rather than clamped.
                            if (newVal >= 0 && newVal <= barMax) {
                                regSpeedSeekbar.setProgress(newVal);
                            }
                        }

                        if (ecuData.has("flowRampZoneSize")) {
                            final double newVal = ecuData.getDouble("flowRampZoneSize");
                            // Inverse of the send-side formula p*p*2, truncated. For example, 50
                            // gives sqrt(25) = 5, while 60 gives sqrt(30) ≈ 5.47, which becomes 5.
                            // Touching that slider would then send 50, not 60.
                            final int modVal = (int) Math.sqrt(newVal / 2);
                            final int barMax = flowRampZoneSeekbar.getMax();
                            if (modVal >= 0 && modVal <= barMax) {
                                flowRampZoneSeekbar.setProgress(modVal);
                            }
                        }

                        if (ecuData.has("flowDeadbandSize")) {
                            final double newVal = ecuData.getDouble("flowDeadbandSize");
                            // Inverse of the send-side formula p*p/2, rounded rather than
                            // truncated. For example, 8 gives sqrt(16) = 4, and 13 gives sqrt(26)
                            // ≈ 5.10, which rounds to 5.
                            final int modVal = (int) Math.round(Math.sqrt(newVal * 2));
                            final int barMax = flowDeadbandSeekbar.getMax();
                            if (modVal >= 0 && modVal <= barMax) {
                                flowDeadbandSeekbar.setProgress(modVal);
                            }
                        }

                    }
                } catch (Exception e) {
                    if (logging) {
                        Log.d("console", "error at showReadings", e);
                    }
                }
            }
        });
    }



    private void initInputs() {

        getView().findViewById(R.id.safOverlapInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Info dialogs only show text. The numeric arguments are passed straight to
                // DialogHelper.showDialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("This adjusts the coverage on the work screen");

                DialogHelper.showDialog(builder, null, 1000, 6000);

            }
        });


        // Commands go out only when a drag ends. onProgressChanged is empty, so taps or keyboard
        // changes that do not start and stop tracking send nothing.
        overlapSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                updateSeekbars = false;
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

                final int overlapVal = overlapSeekbar.getProgress();
                final int maxOverlap = overlapSeekbar.getMax();
                // Reverses the inversion in showReadings. With a max of 10 and a progress of 7,
                // this gives 3 m and then 3000 mm. Sub-metre precision from the ECU is not kept.
                final int newGpsDistanceM = (maxOverlap - overlapVal);
                final int newGpsDistanceMm = newGpsDistanceM * 1000;
                // Each command id comes from an integer resource. The payload is built as
                // {"command": id, "data": value}.
                final int command = getContext().getResources().getInteger(R.integer.cmdSetGpsDistance);


                final String jsonString = JsonHelper.addJson(JsonHelper.addJson(new JSONObject(), "command", command), "data", newGpsDistanceMm).toString();
                dataPasser.communicate(jsonString);
                // Readings are accepted again right after sending, so the next broadcast may move
                // the slider to the value the ECU reports.
                updateSeekbars = true;


            }
        });


        getView().findViewById(R.id.safRegSpeedInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("This sets how fast the Flow-Valve turns\nFast will change the rate quickly\nToo fast will jump around a lot\n\n\nTip\n1. Slide both Fine-Tune adjusters down (about 20%)\n2. Adjust Flow-Valve-Speed so the rate changes smoothly\n3. Tweak the Fine-Tune sliders for accuracy");
                DialogHelper.showDialog(builder, null, 1300, null);
            }
        });

        regSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                updateSeekbars = false;
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

                final int newVal = regSpeedSeekbar.getProgress();
                final int command = getContext().getResources().getInteger(R.integer.cmdSetRegValveSpeed);
                final String jsonString = JsonHelper.addJson(JsonHelper.addJson(new JSONObject(), "command", command), "data", newVal).toString();
                dataPasser.communicate(jsonString);
                updateSeekbars = true;

            }
        });


        flowRampZoneSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                updateSeekbars = false;
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

                final int newVal = flowRampZoneSeekbar.getProgress();
                // Quadratic scale gives finer steps at small sizes. For example, progress 5 sends
                // 50 and progress 6 sends 72.
                final int modVal = newVal * newVal * 2;
                final int command = getContext().getResources().getInteger(R.integer.cmdSetFlowRampZoneSize);
                final String jsonString = JsonHelper.addJson(JsonHelper.addJson(new JSONObject(), "command", command), "data", modVal).toString();
                dataPasser.communicate(jsonString);
                updateSeekbars = true;

            }
        });

        flowDeadbandSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                updateSeekbars = false;
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {

                final int newVal = flowDeadbandSeekbar.getProgress();
                // Integer division truncates odd squares. For example, progress 5 sends 25/2 = 12,
                // and showReadings maps 12 back to round(sqrt(24)) = 5.
                final int modVal = (newVal * newVal) / 2;
                final int command = getContext().getResources().getInteger(R.integer.cmdSetFlowDeadbandSize);
                final String jsonString = JsonHelper.addJson(JsonHelper.addJson(new JSONObject(), "command", command), "data", modVal).toString();
                dataPasser.communicate(jsonString);
                updateSeekbars = true;

            }
        });


        getView().findViewById(R.id.safShowFlowSeekbarsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Any state other than VISIBLE, including INVISIBLE, is treated as hidden and
                // switches the container to VISIBLE.
                if (getView().findViewById(R.id.safFlowSettingsContainer).getVisibility() == View.VISIBLE) {
                    getView().findViewById(R.id.safFlowSettingsContainer).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.safFlowSettingsContainer).setVisibility(View.VISIBLE);
                }
            }
        });


        getView().findViewById(R.id.safFlowAdjustmentsInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("These help the valve to stay on target\nDamping will smooth the valve near the correct rate\nJittery is accurate, Relaxed will hold the rate steady\n\n\nTip\n1. Slide both Fine-Tune adjusters down (about 20%)\n2. Adjust Flow-Valve-Speed so the rate changes smoothly\n3. Tweak the Fine-Tune sliders for accuracy");

                DialogHelper.showDialog(builder, null, 1300, null);

            }
        });


        getView().findViewById(R.id.safCalibrateFlowBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                flowMeterCal();
            }
        });



        getView().findViewById(R.id.safCalibratePressureBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                pressureCalDialog1();
            }
        });

    }


    /**
     * Offers two ways to set the flow meter: typing pulses per litre directly, or switching to the
     * jug calibration screen. Builder errors are caught and only logged.
     */
    public void flowMeterCal() {

        try {


            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Enter the flow meter 'Pulses per Litre' below\nOR\nSpray into a measuring jug");
            final EditText editText = new EditText(getActivity());
            // The keyboard allows a decimal point, so the save handler must still reject
            // non-integer text.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setHint("Pulses 10 to 10000");

            builder.setView(editText);


            builder.setNeutralButton("Save pulses per litre", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {

                    final String newText = editText.getText().toString();
                    final int length = newText.length();

                    // Between one and five characters, which still admits 10000. Longer input is
                    // dropped silently without feedback.
                    if (length > 0 && length < 6) {
                        final int newVal;
                        try {
                            newVal = Integer.parseInt(newText);
                        } catch (NumberFormatException e) {
                            // Input allows decimals; ignore anything that is not a whole number
                            return;
                        }
                        // Values outside 10 to 10000 are ignored, and the dialog closes without
                        // sending anything.
                        if (newVal >= 10 && newVal <= 10000) {

                            final int command = getContext().getResources().getInteger(R.integer.cmdCalFlowMeterPulses);
                            final String jsonString = JsonHelper.addJson(JsonHelper.addJson(new JSONObject(), "command", command), "data", newVal).toString();
                            dataPasser.communicate(jsonString);

                        }
                    }

                }
            });


            builder.setPositiveButton("Spray into a jug", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {

                    // Hands navigation to the host activity under a tag string, with a fresh
                    // calibration fragment each time.
                    dataPasser.openNewFragment("settingsCalFlowFragment", new SettingsCalFlowFragment());

                }
            });


            DialogHelper.showDialog(builder, editText, 1400, null);


        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at flowMeterCal", e);
            }
        }
    }


    /**
     * First of two chained dialogs. Step 2 is reachable only by tapping Save here, so the zero
     * point is always sent before the pressure screen opens.
     */
    public void pressureCalDialog1() {

        try {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("Step 1\n\nTurn the spray pump off\nWhen the pressure is zero, tap Save");

            // A null listener makes Cancel just dismiss the dialog, and nothing is sent.
            builder.setNeutralButton("Cancel", null);

            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {

                    final int command = getContext().getResources().getInteger(R.integer.cmdCalPressureZero);
                    // This command carries no "data" field. The ECU takes the current reading as
                    // zero.
                    final String jsonString = JsonHelper.addJson(new JSONObject(), "command", command).toString();
                    dataPasser.communicate(jsonString);

                    // Opened from inside the button handler, so step 2 appears as step 1 closes.
                    pressureCalDialog2();
                }
            });

            DialogHelper.showDialog(builder, null, 1200,null);


        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at pressureCalDialog1", e);
            }
        }
    }


    public void pressureCalDialog2() {

        try {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


            builder.setMessage("Step 2\n\nOn the next screen, tap Start\nRun the sprayer so there is pressure\nTap Set to enter the pressure");

            builder.setNeutralButton("Cancel", null);

            builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {

                    // The actual pressure entry happens in the opened fragment. This dialog only
                    // explains the steps and navigates.
                    dataPasser.openNewFragment("settingsCalPressureFragment", new SettingsCalPressureFragment());

                }
            });

            DialogHelper.showDialog(builder, null, 1200, null);


        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at pressureCalDialog2", e);
            }
        }
    }



    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Takes the JSON string from the intent's "data" extra and passes it unchanged to
            // showReadings.
            final String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * Only broadcasts with this exact action string reach the receiver. The field is set at
     * construction, so it is ready before onStart registers it.
     */
    private IntentFilter filter = new IntentFilter("settingsAdjustFragment");


}
