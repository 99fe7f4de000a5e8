/*
 * Shows and edits the sprayer's setup: fence jets, the number of boom sections (1 to 3), section
 * widths, and three valve options. ECU data arrives as a JSON string in two ways: from the
 * fragment arguments when the view is created, and later from a broadcast registered in onStart.
 * showReadings decodes that JSON into the static flags and refreshes the images. Taps in
 * initInputs change the flags and images at once and send a JSON command through the host activity
 * (dataPasser). skipShowReadings drops the next reading after a tap so that a reading sent before
 * the command cannot overwrite the change just made.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.FragmentToActivityHelper;
import tech.i4m.project.helpers.JsonHelper;

// set sprayer configuration
public class SettingsConfigFragment extends Fragment {

    /**
     * All Log.d calls in this class run only when this is true, so caught exceptions are otherwise
     * silent.
     */
    private static boolean logging = false;
    /**
     * These mirror bits of the ECU "setupFlags" value. Because they are static, every instance of
     * this fragment shares them, and both incoming readings and user taps write them.
     */
    private static boolean hasLeftFenceJet, hasRightFenceJet, hasSection2, hasSection3, dumpValveReversed, regValveReversed;
    /**
     * noFlowRegClose is only read back from setupFlags; its button sends a toggle command and
     * never flips it locally. skipShowReadings is a one-shot flag: a tap sets it, and the next
     * showReadings call clears it and returns without updating.
     */
    private static boolean noFlowRegClose, skipShowReadings;
    /**
     * The host activity cast in onAttach. Every command leaves through its communicate method. It
     * is null before attach, after detach, or when the host does not implement the interface.
     */
    private FragmentToActivityHelper dataPasser;
    private SeekBar overlapSeekbar;
    private boolean updateSeekbar;

    // for receiving data
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender puts the ECU readings under the extra key "data" as a JSON string, the
            // same key used in the fragment arguments.
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * Only broadcasts with this exact action string reach broadcastReceiver.
     */
    private IntentFilter filter = new IntentFilter("settingsConfigFragment");

    public SettingsConfigFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings_config, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The arguments carry an optional first snapshot under "data". A null or empty string is
        // skipped, so the screen keeps its layout defaults until a broadcast arrives.
        super.onViewCreated(view, savedInstanceState);

        // get arguments from bundle
        String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart() {
        // onStart runs after onViewCreated, so the flags decoded from the arguments are cleared
        // here. They are set again only by the next reading that contains setupFlags. The receiver
        // is registered with the app's ECU-data permission and RECEIVER_NOT_EXPORTED, so it gets
        // broadcasts only from inside the app. initInputs needs getView, which is non-null here
        // because onCreateView has already returned the inflated layout.
        super.onStart();

        // initiate variables
        hasLeftFenceJet = false;
        // Clearing skipShowReadings too means a tap left pending from a previous start cannot
        // swallow the first reading of this one.
        hasRightFenceJet = false;
        hasSection2 = false;
        hasSection3 = false;
        dumpValveReversed = false;
        regValveReversed = false;
        noFlowRegClose = false;
        skipShowReadings = false;

        // register broadcast receiver
        getActivity().registerReceiver(broadcastReceiver, filter, MachineMenuScreen.ecuDataPermission, null, Context.RECEIVER_NOT_EXPORTED);

        // set listeners
        initInputs();
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart, so the receiver is active
        // only while the fragment is started.
        super.onStop();

        // unregister the broadcast receiver
        if (broadcastReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered. That exception is caught and logged only when logging is on.
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                if (logging) { Log.d("console", "Error unregistering broadcast receiver", e); }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // register activity as a handler for communicating with parent
        try {
            // A host that does not implement FragmentToActivityHelper throws ClassCastException
            // here. The exception is caught, and dataPasser stays null.
            dataPasser = (FragmentToActivityHelper) context;
        } catch (Exception e) {
            if (logging) { Log.d("console", "Error attaching FragmentToActivityHelper", e); }
        }
    }

    /**
     * Clearing the reference keeps the fragment from holding the activity after it detaches.
     */
    @Override
    public void onDetach() {
        // remove activity as a handler
        dataPasser = null;

        super.onDetach();
    }

    /**
     * Parses one ECU JSON snapshot and updates only the parts whose keys are present. A message
     * with only "section2WidthMm", for example, changes that one text view and leaves the flags
     * and images alone.
     */
    private void showReadings(final String jsonString) {
        // The reading that arrives right after a tap is dropped once, because it may still reflect
        // the state before the command.
        if (skipShowReadings) {
            skipShowReadings = false;
            return;
        }

        // The view updates are posted to the UI thread. When the caller is already on that thread,
        // runOnUiThread runs the Runnable immediately.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // convert string to JSONObject
                    JSONObject ecuData = new JSONObject(jsonString);

                    if (ecuData.has("setupFlags")) {
                        // Each setup option is one bit of setupFlags: bit 0 left fence jet, bit 1
                        // right fence jet, bit 2 section 2, bit 3 section 3, bit 4 dump valve
                        // reversed, bit 5 reg valve reversed, bit 6 no-flow reg close. For
                        // example, 37 (0b00100101) gives a left fence jet, two sections, and a
                        // reversed reg valve.
                        int setupFlags = ecuData.getInt("setupFlags");
                        hasLeftFenceJet = (setupFlags & 0b00000001) == 0b00000001;
                        hasRightFenceJet = (setupFlags & 0b00000010) == 0b00000010;
                        hasSection2 = (setupFlags & 0b00000100) == 0b00000100;
                        hasSection3 = (setupFlags & 0b00001000) == 0b00001000;
                        dumpValveReversed = (setupFlags & 0b00010000) == 0b00010000;
                        regValveReversed = (setupFlags & 0b00100000) == 0b00100000;
                        noFlowRegClose = (setupFlags & 0b01000000) == 0b01000000;

                        // left fence image
                        ImageView fenceImg = getView().findViewById(R.id.scfImageFenceLeft);
                        // The fence_setup2/4 images show a jet present and fence_setup1/3 show
                        // none. The tap handlers in initInputs use the same pairs.
                        if (hasLeftFenceJet) {
                            fenceImg.setImageResource(R.drawable.fence_setup2);
                        } else {
                            fenceImg.setImageResource(R.drawable.fence_setup1);
                        }

                        // right fence image
                        fenceImg = getView().findViewById(R.id.scfImageFenceRight);
                        if (hasRightFenceJet) {
                            fenceImg.setImageResource(R.drawable.fence_setup4);
                        } else {
                            fenceImg.setImageResource(R.drawable.fence_setup3);
                        }

                        // boom sections image
                        ImageView boomImg = getView().findViewById(R.id.scfImageBoomSections);
                        // Section 3 is tested first, so with bit 3 set the boom shows three
                        // sections whatever bit 2 says. The width containers for sections 2 and 3
                        // are shown only for sections that exist.
                        if (hasSection3) {
                            boomImg.setImageResource(R.drawable.boom_setup3);
                            getView().findViewById(R.id.scfSec2WidthContainer).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.scfSec3WidthContainer).setVisibility(View.VISIBLE);
                        } else if (hasSection2) {
                            boomImg.setImageResource(R.drawable.boom_setup2);
                            getView().findViewById(R.id.scfSec2WidthContainer).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.scfSec3WidthContainer).setVisibility(View.GONE);
                        } else {
                            boomImg.setImageResource(R.drawable.boom_setup1);
                            getView().findViewById(R.id.scfSec2WidthContainer).setVisibility(View.GONE);
                            getView().findViewById(R.id.scfSec3WidthContainer).setVisibility(View.GONE);
                        }

                        // dump valve reversed button
                        ImageButton imgBtn = getView().findViewById(R.id.scfDumpValveReversedBtn);
                        // A tick means the option is on and a cross means off. These three buttons
                        // change only here, from readings, never in their tap handlers.
                        if (dumpValveReversed) {
                            imgBtn.setImageResource(R.drawable.resized_tick);
                        } else {
                            imgBtn.setImageResource(R.drawable.resized_cross);
                        }

                        // reg valve reversed button
                        imgBtn = getView().findViewById(R.id.scfRegValveReversedBtn);
                        if (regValveReversed) {
                            imgBtn.setImageResource(R.drawable.resized_tick);
                        } else {
                            imgBtn.setImageResource(R.drawable.resized_cross);
                        }

                        // no flow close reg valve button
                        imgBtn = getView().findViewById(R.id.scfNoFlowRegBtn);
                        if (noFlowRegClose) {
                            imgBtn.setImageResource(R.drawable.resized_tick);
                        } else {
                            imgBtn.setImageResource(R.drawable.resized_cross);
                        }
                    }

                    // section 1 width
                    if (ecuData.has("section1WidthMm")) {
                        // The ECU sends widths in millimetres. Multiplying by 0.001 gives metres,
                        // so 12500 becomes 12.5 and is shown as "12.50".
                        double num = ecuData.getDouble("section1WidthMm") * 0.001;
                        TextView secWidthTV = getView().findViewById(R.id.scfSec1WidthTextView);
                        // Locale.US keeps the decimal separator a point whatever the device
                        // locale.
                        secWidthTV.setText(String.format(Locale.US,"%.2f", num));
                    }

                    // section 2 width
                    if (ecuData.has("section2WidthMm")) {
                        double num = ecuData.getDouble("section2WidthMm") * 0.001;
                        TextView secWidthTV = getView().findViewById(R.id.scfSec2WidthTextView);
                        secWidthTV.setText(String.format(Locale.US,"%.2f", num));
                    }

                    // section 3 width
                    if (ecuData.has("section3WidthMm")) {
                        double num = ecuData.getDouble("section3WidthMm") * 0.001;
                        TextView secWidthTV = getView().findViewById(R.id.scfSec3WidthTextView);
                        secWidthTV.setText(String.format(Locale.US,"%.2f", num));
                    }

                } catch (Exception e) {
                    // JSON parse errors and lookups on a destroyed view (getView returning null)
                    // end up here and leave the screen as it was.
                    if (logging) { Log.d("console", "error at showReadings", e); }
                }
            }
        });
    }

    /**
     * Wires every tap target on the screen. The image handlers change the local flags first, then
     * send one command. The valve buttons only send a command and wait for the next reading to
     * redraw.
     */
    private void initInputs() {
        // boom left fence image
        final ImageView fenceImgLeft = getView().findViewById(R.id.scfImageFenceLeft);
        fenceImgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the limit check, so the next reading is dropped even when the dialog
                // below appears and no command is sent.
                skipShowReadings = true;

                // The outputs allow either three sections with no fence jets or two sections with
                // one fence jet. Turning a jet off is always allowed, but turning it on is refused
                // when the other jet is on or three sections are set. For example, hasSection3
                // true and hasLeftFenceJet false opens the dialog.
                if (!hasLeftFenceJet && (hasRightFenceJet || hasSection3)) {
                    // driver limit reached
                    maxDriversDialog();
                    return;
                }

                // The local flag flips before the command is sent, so the image below reflects the
                // new state at once. The command itself is a toggle, not an absolute value.
                hasLeftFenceJet = !hasLeftFenceJet;
                int cmd = getContext().getResources().getInteger(R.integer.cmdToggleHasLeftFenceJet);
                // The message is a JSON object holding only "command" with the integer id from
                // resources, for example {"command": n}.
                String jsonString = JsonHelper.addJson(new JSONObject(), "command", cmd).toString();
                dataPasser.communicate(jsonString);

                if (hasLeftFenceJet) {
                    fenceImgLeft.setImageResource(R.drawable.fence_setup2);
                } else {
                    fenceImgLeft.setImageResource(R.drawable.fence_setup1);
                }
            }
        });

        // boom right fence image
        final ImageView fenceImgRight = getView().findViewById(R.id.scfImageFenceRight);
        fenceImgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipShowReadings = true;

                // Mirror of the left fence rule: the right jet cannot be turned on while the left
                // jet is on or three sections are set.
                if (!hasRightFenceJet && (hasLeftFenceJet || hasSection3)) {
                    // driver limit reached
                    maxDriversDialog();
                    return;
                }

                hasRightFenceJet = !hasRightFenceJet;
                int cmd = getContext().getResources().getInteger(R.integer.cmdToggleHasRightFenceJet);
                String jsonString = JsonHelper.addJson(new JSONObject(), "command", cmd).toString();
                dataPasser.communicate(jsonString);

                if (hasRightFenceJet) {
                    fenceImgRight.setImageResource(R.drawable.fence_setup4);
                } else {
                    fenceImgRight.setImageResource(R.drawable.fence_setup3);
                }
            }
        });

        // boom section setup image
        final ImageView boomImg = getView().findViewById(R.id.scfImageBoomSections);
        boomImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap moves the section count one step round the cycle 1 → 2 → 3 → 1.
                // hasSection3 is checked first, so with both flags true the next state is 1.
                skipShowReadings = true;
                // boom image click increments number of sections
                int cmd;

                if (hasSection3) {
                    // set to 1
                    hasSection2 = false;
                    hasSection3 = false;
                    cmd = getContext().getResources().getInteger(R.integer.cmdHas1Section);
                    boomImg.setImageResource(R.drawable.boom_setup1);
                    getView().findViewById(R.id.scfSec2WidthContainer).setVisibility(View.GONE);
                    getView().findViewById(R.id.scfSec3WidthContainer).setVisibility(View.GONE);
                } else if (hasSection2) {
                    // set to 3
                    hasSection3 = true;
                    // Three sections leave no outputs for fence jets, so both jets are cleared
                    // locally and their images reset. Only cmdHas3Sections is sent, with no
                    // separate fence-jet command.
                    hasLeftFenceJet = false;
                    hasRightFenceJet = false;
                    cmd = getContext().getResources().getInteger(R.integer.cmdHas3Sections);
                    boomImg.setImageResource(R.drawable.boom_setup3);
                    getView().findViewById(R.id.scfSec2WidthContainer).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.scfSec3WidthContainer).setVisibility(View.VISIBLE);
                    fenceImgLeft.setImageResource(R.drawable.fence_setup1);
                    fenceImgRight.setImageResource(R.drawable.fence_setup3);
                } else {
                    // set to 2
                    hasSection2 = true;
                    // Going from one section to two keeps any fence jet. The section 3 container
                    // is already hidden in this state, so only section 2's is shown.
                    cmd = getContext().getResources().getInteger(R.integer.cmdHas2Sections);
                    boomImg.setImageResource(R.drawable.boom_setup2);
                    getView().findViewById(R.id.scfSec2WidthContainer).setVisibility(View.VISIBLE);
                }

                // All three branches share one send, with cmd set to an absolute section count
                // rather than a toggle.
                String jsonString = JsonHelper.addJson(new JSONObject(), "command", cmd).toString();
                dataPasser.communicate(jsonString);
            }
        });

        // input section 1 width
        getView().findViewById(R.id.scfSec1WidthTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each width text view opens its own input dialog. The new value is sent only when
                // the dialog's Save is pressed.
                setSection1Width();
            }
        });

        // input section 2 width
        getView().findViewById(R.id.scfSec2WidthTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSection2Width();
            }
        });

        // input section 3 width
        getView().findViewById(R.id.scfSec3WidthTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSection3Width();
            }
        });

        // no flow close reg valve
        getView().findViewById(R.id.scfNoFlowRegBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // command to toggle no flow close reg valve
                int cmd = getContext().getResources().getInteger(R.integer.cmdToggleNoFlowCloseRegValve);
                // The tick/cross image is not changed here. It updates when the next reading
                // brings back setupFlags bit 6, and no skip flag is set on this path.
                String jsonString = JsonHelper.addJson(new JSONObject(), "command", cmd).toString();
                dataPasser.communicate(jsonString);
            }
        });

        // no flow close reg valve info
        getView().findViewById(R.id.scfNoFlowRegInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage("This will shut the Reg Valve when all nozzles stop spraying\n\nTurn this OFF if the sprayer has a Dump Valve\n\nTurn this ON if there is no Dump Valve (Fast-Close Reg Valve)");
                // Every info button shows a fixed message through DialogHelper. Nothing is sent to
                // the ECU.
                DialogHelper.showDialog(alert, null, 1000, 6000);
            }
        });

        // reg valve reversed
        getView().findViewById(R.id.scfRegValveReversedBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a swap command for the reg valve direction. The button image follows bit 5
                // of the next reading.
                int cmd = getContext().getResources().getInteger(R.integer.cmdSwapRegValveDirection);
                String jsonString = JsonHelper.addJson(new JSONObject(), "command", cmd).toString();
                dataPasser.communicate(jsonString);
            }
        });

        // reg valve reversed info
        getView().findViewById(R.id.scfRegValveReversedInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage("This will change the direction if the Reg Valve moves the wrong way\n\nGo to CHECKS > SPRAY to test this");
                DialogHelper.showDialog(alert, null, 1000, 6000);
            }
        });

        // dump valve reversed
        getView().findViewById(R.id.scfDumpValveReversedBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a swap command for the dump valve direction. The button image follows bit
                // 4 of the next reading.
                int cmd = getContext().getResources().getInteger(R.integer.cmdSwapDumpValveDirection);
                String jsonString = JsonHelper.addJson(new JSONObject(), "command", cmd).toString();
                dataPasser.communicate(jsonString);
            }
        });

        // dump valve reversed info
        getView().findViewById(R.id.scfDumpValveReversedInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage("This will change the direction if the Dump Valve moves the wrong way\n\nGo to CHECKS > SPRAY to test this");
                DialogHelper.showDialog(alert, null, 1000, 6000);
            }
        });
    }

    // enter section 1 width
    public void setSection1Width() {
        // Builds a dialog with a decimal-number field. Nothing happens until Save is pressed, and
        // Cancel simply closes the dialog. Any exception while building or showing the dialog is
        // caught.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage("Enter section 1 width\n(The full boom width, if there is only 1 section)");

            final EditText edittext = new EditText(getActivity());
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            edittext.setHint("Range 1m to 100m");
            alert.setNeutralButton("Cancel", null);
            alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // after confirming input length
                    String newWidth = edittext.getText().toString();
                    int textLen = newWidth.length();
                    // Accepts 1 to 7 characters. Empty input and anything longer are ignored
                    // without feedback, and the dialog closes.
                    if (textLen > 0 && textLen < 8) {
                        // range check
                        double num;
                        try {
                            num = Double.parseDouble(newWidth);
                        } catch (NumberFormatException e) {
                            return; // a lone decimal point is not a number
                        }
                        // The accepted range is 0.1 to 100 metres inclusive. A parsed value
                        // outside it sends nothing and leaves the display unchanged.
                        if (num >= 0.1 && num <= 100) {
                            // send new section 1 width
                            int cmd = getContext().getResources().getInteger(R.integer.cmdSetSection1Width);
                            // Metres are rounded to whole millimetres, so "12.5" gives 12500 and
                            // "0.1234" gives 123.
                            int mm = (int) Math.round(num * 1000);
                            JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                            String jsonString = JsonHelper.addJson(jsonObject, "data", mm).toString();
                            // The message carries both the command id and the width, for example
                            // {"command": n, "data": 12500}.
                            dataPasser.communicate(jsonString);

                            // update on screen
                            TextView secWidthTV = getView().findViewById(R.id.scfSec1WidthTextView);
                            // The display shows the text exactly as typed with " m" added, for
                            // example "12.5 m". A later reading replaces it with the two-decimal
                            // format from showReadings.
                            secWidthTV.setText(newWidth + " m");
                        }
                    }
                }
            });

            // The EditText passed to DialogHelper is the same one the Save handler reads.
            DialogHelper.showDialog(alert, edittext, 1200, null);
        } catch (Exception e) {
            if (logging) { Log.d("console", "error at setSection1Width", e); }
        }
    }

    // enter section 2 width
    public void setSection2Width() {
        // Same flow as section 1: length check, parse, range check, then a millimetre value sent
        // with cmdSetSection2Width.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage("Enter section 2 width");

            final EditText edittext = new EditText(getActivity());
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            edittext.setHint("Range 1m to 100m");
            alert.setNeutralButton("Cancel", null);
            alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // after confirming input length
                    String newWidth = edittext.getText().toString();
                    int textLen = newWidth.length();
                    if (textLen > 0 && textLen < 8) {
                        // range check
                        double num;
                        try {
                            num = Double.parseDouble(newWidth);
                        } catch (NumberFormatException e) {
                            return; // a lone decimal point is not a number
                        }
                        if (num >= 0.1 && num <= 100) {
                            // send new section 2 width
                            int cmd = getContext().getResources().getInteger(R.integer.cmdSetSection2Width);
                            // For example, "3.25" gives 3250 mm.
                            int mm = (int) Math.round(num * 1000);
                            JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                            String jsonString = JsonHelper.addJson(jsonObject, "data", mm).toString();
                            dataPasser.communicate(jsonString);

                            // update on screen
                            TextView secWidthTV = getView().findViewById(R.id.scfSec2WidthTextView);
                            // The section 2 text keeps the typed text until the next reading
                            // reformats it.
                            secWidthTV.setText(newWidth + " m");
                        }
                    }
                }
            });

            DialogHelper.showDialog(alert, edittext, 1200, null);
        } catch (Exception e) {
            if (logging) { Log.d("console", "error at setSection2Width", e); }
        }
    }

    // enter section 3 width
    public void setSection3Width() {
        // Same flow as section 1, with cmdSetSection3Width and the section 3 text view.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage("Enter section 3 width");

            final EditText edittext = new EditText(getActivity());
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            edittext.setHint("Range 1m to 100m");
            alert.setNeutralButton("Cancel", null);
            alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // after confirming input length
                    String newWidth = edittext.getText().toString();
                    int textLen = newWidth.length();
                    if (textLen > 0 && textLen < 8) {
                        // range check
                        double num;
                        try {
                            num = Double.parseDouble(newWidth);
                        } catch (NumberFormatException e) {
                            return; // a lone decimal point is not a number
                        }
                        if (num >= 0.1 && num <= 100) {
                            // send new section 3 width
                            int cmd = getContext().getResources().getInteger(R.integer.cmdSetSection3Width);
                            // For example, "0.5" gives 500 mm, the smallest step above the 0.1 m
                            // floor being 1 mm.
                            int mm = (int) Math.round(num * 1000);
                            JSONObject jsonObject = JsonHelper.addJson(new JSONObject(), "command", cmd);
                            String jsonString = JsonHelper.addJson(jsonObject, "data", mm).toString();
                            dataPasser.communicate(jsonString);

                            // update on screen
                            TextView secWidthTV = getView().findViewById(R.id.scfSec3WidthTextView);
                            secWidthTV.setText(newWidth + " m");
                        }
                    }
                }
            });

            DialogHelper.showDialog(alert, edittext, 1200, null);
        } catch (Exception e) {
            if (logging) { Log.d("console", "error at setSection3Width", e); }
        }
    }

    // driver limit reached alert
    public void maxDriversDialog() {
        // Called from both fence-jet handlers when turning a jet on would go over the output
        // limit. It only informs the user and changes no flags.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage("Not enough outputs\n\nAllowed options:\n3 sections with 0 fence jets\n2 sections with 1 fence jet\n");
            DialogHelper.showDialog(alert, null, 1000, 8000);
        } catch (Exception e) {
            if (logging) { Log.d("console", "error at maxDriversDialog", e); }
        }
    }
}
