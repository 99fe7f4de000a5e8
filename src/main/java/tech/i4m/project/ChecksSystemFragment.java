/*
 * Shows system diagnostics from ECU JSON: supply voltage, hardware and software version strings,
 * and CPU type. Data arrives two ways. The host activity's "data" argument is shown once the view
 * exists, and later broadcasts on the "checksSystemFragment" action are received only between
 * onStart and onStop. Both paths lead to showReadings. It parses on the UI thread and updates only
 * the fields whose keys are present, so a partial message leaves the other text views as they
 * were.
 */
package tech.i4m.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

public class ChecksSystemFragment extends Fragment{

    /**
     * Debug logging switch; while it is false, parse and unregister errors are swallowed with no
     * output.
     */
    private static boolean logging = false;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender puts the raw JSON response under the "data" extra.
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * This action must equal the fragment id the host activity broadcasts to while this fragment
     * is active.
     */
    private IntentFilter filter = new IntentFilter("checksSystemFragment");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_checks_system, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Skipped when the argument is empty, as before any ECU response has arrived, so the
        // layout defaults stay visible.
        String jsonString = getArguments().getString("data");
        if(!TextUtils.isEmpty(jsonString)) showReadings(jsonString);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered with the ECU data permission and not exported, so only in-app broadcasts sent
        // with that permission are delivered. Each registration is paired with the unregister in
        // onStop.
        getActivity().registerReceiver(broadcastReceiver, filter, MachineMenuScreen.ecuDataPermission, null, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop(){
        super.onStop();
        if(broadcastReceiver != null){
            // Unregistering a receiver that is not registered throws; catching it keeps onStop
            // from failing.
            try{
                getActivity().unregisterReceiver(broadcastReceiver);
            }catch (Exception e){
                if(logging) Log.d("console", "Error unregistering broadcast receiver", e);
            }
        }
    }

    private void showReadings(String jsonString)
    {
        // Parsing and view updates are posted to the UI thread; getActivity() must be non-null, so
        // the fragment has to be attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject ecuData = new JSONObject(jsonString);

                    if(ecuData.has("batteryVoltageX10")) {
                        double batteryVoltageX10 = ecuData.getInt("batteryVoltageX10");
                        // Example: batteryVoltageX10 of 123 becomes 12.3 and is shown as "12.3".
                        // Locale.US forces a dot as the decimal separator.
                        double batteryVoltage = batteryVoltageX10 * 0.1;    // gain = 0.1
                        ((TextView) getView().findViewById(R.id.textViewDiagSystemPower)).setText(String.format(Locale.US, "%.1f",batteryVoltage));
                    }

                    if(ecuData.has("hardwareVer")) {
                        String hardwareVer = ecuData.getString("hardwareVer");
                        // Empty version strings are ignored, so a previously shown value stays on
                        // screen.
                        if(!TextUtils.isEmpty(hardwareVer)) ((TextView) getView().findViewById(R.id.textViewDiagSystemHardware)).setText(hardwareVer);
                    }

                    if(ecuData.has("softwareVer")) {
                        String softwareVer = ecuData.getString("softwareVer");
                        if(!TextUtils.isEmpty(softwareVer)) ((TextView) getView().findViewById(R.id.textViewDiagSystemSoftware)).setText(softwareVer);
                    }

                    if(ecuData.has("cpuType")) {
                        int cpuTypeInt = ecuData.getInt("cpuType");
                        String cpuTypeStr = "";
                        // Codes 1 to 6 map to fixed labels; any other code leaves an empty string,
                        // which clears the field.
                        switch(cpuTypeInt){
                            case 1: {
                                cpuTypeStr = "EFE";
                                break;
                            }
                            case 2: {
                                cpuTypeStr = "EFF";
                                break;
                            }
                            case 3: {
                                cpuTypeStr = "EFG";
                                break;
                            }
                            case 4: {
                                cpuTypeStr = "EFH";
                                break;
                            }
                            case 5: {
                                cpuTypeStr = "EFK";
                                break;
                            }
                            case 6: {
                                cpuTypeStr = "EFM";
                                break;
                            }
                        }
                        ((TextView) getView().findViewById(R.id.textViewDiagSystemCpuType)).setText(cpuTypeStr);
                    }

                } catch (Exception e) {
                    // A JSON error, or a null getView() after the view is destroyed, aborts the
                    // rest of this update.
                    if(logging) Log.d("console", "error at showReadings", e);
                }
            }
        });
    }

} // end of class
