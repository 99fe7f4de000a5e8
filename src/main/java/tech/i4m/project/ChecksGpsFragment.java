/*
 * Shows GPS diagnostic readings (latitude, longitude, speed, hardware and software versions) taken
 * from JSON strings. The first set comes from the "data" fragment argument when the view is
 * created. Later sets come from "checksGpsFragment" broadcasts received between onStart and
 * onStop. Both paths feed showReadings, which parses on the UI thread and updates only the text
 * views whose keys are present and non-empty, so the other fields keep their previous text.
 */
package tech.i4m.project;

import android.app.Activity;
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

public class ChecksGpsFragment extends Fragment {

    /**
     * With this false, every Log.d call is skipped, so parse and unregister errors are dropped
     * silently.
     */
    private static boolean logging = false;

    public ChecksGpsFragment() {  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_checks_gps, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String jsonString = args.getString("data");
        // An empty or missing "data" value skips the first render, so the fields keep their layout
        // text until a broadcast arrives.
        if (!TextUtils.isEmpty(jsonString)) {
            showReadings(jsonString);
        }
    }

    /**
     * Reads the same "data" extra name as the arguments bundle and sends it through the same
     * rendering path.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String jsonString = bundle.getString("data");
            showReadings(jsonString);
        }
    };
    private IntentFilter filter = new IntentFilter("checksGpsFragment");

    @Override
    public void onStart() {
        super.onStart();
        // Senders must hold the ECU data permission, and RECEIVER_NOT_EXPORTED stops other apps
        // from reaching the receiver. Because onStop unregisters it, readings are shown only while
        // the fragment is started.
        this.getActivity().registerReceiver(broadcastReceiver, filter, MachineMenuScreen.ecuDataPermission, null, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (broadcastReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered, and this catch keeps
            // onStop from failing in that case.
            try {
                this.getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                if (logging) Log.d("console","Error unregistering broadcast receiver", e);
            }
        }
    }

    private void showReadings(final String jsonString) {
        Activity activity = getActivity();
        // The text views must be changed on the main thread. When showReadings is already called
        // there, run executes at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fields are written one after another, so an exception part way through stops the
                // rest. For example, a non-numeric speed leaves latitude and longitude updated but
                // the hardware and software fields unchanged.
                try {
                    JSONObject ecuData = new JSONObject(jsonString);

                    if (ecuData.has("gpsLat")) {
                        String gpsLatitude = ecuData.getString("gpsLat");
                        if (!TextUtils.isEmpty(gpsLatitude)) {
                            TextView textViewDiagGpsLat = getView().findViewById(R.id.textViewDiagGpsLat);
                            textViewDiagGpsLat.setText(gpsLatitude);
                        }
                    }

                    if (ecuData.has("gpsLon")) {
                        String gpsLongitude = ecuData.getString("gpsLon");
                        if (!TextUtils.isEmpty(gpsLongitude)) {
                            TextView textViewDiagGpsLon = getView().findViewById(R.id.textViewDiagGpsLon);
                            textViewDiagGpsLon.setText(gpsLongitude);
                        }
                    }

                    if (ecuData.has("gpsSpeedMmPerSec")) {
                        String gpsSpeedMmPerSec = ecuData.getString("gpsSpeedMmPerSec");
                        // Worked example: 2500 mm/s × 0.0036 = 9.0 km/h, since 1 mm/s is 0.001
                        // m/s, or 3.6 m per hour.
                        if (!TextUtils.isEmpty(gpsSpeedMmPerSec)) {
                            // mm/s to km/h
                            double gpsSpeedKph = Double.parseDouble(gpsSpeedMmPerSec) * 0.0036;
                            TextView textViewDiagGpsSpeed = getView().findViewById(R.id.textViewDiagGpsSpeed);
                            // Locale.US keeps the decimal separator a dot whatever the device
                            // locale, and %.1f rounds to one decimal place.
                            textViewDiagGpsSpeed.setText(String.format(Locale.US, "%.1f", gpsSpeedKph));
                        }
                    }

                    if (ecuData.has("gpsHwVersion")) {
                        String gpsHwVersion = ecuData.getString("gpsHwVersion");
                        if (!TextUtils.isEmpty(gpsHwVersion)) {
                            TextView textViewDiagGpsHardware = getView().findViewById(R.id.textViewDiagGpsHardware);
                            textViewDiagGpsHardware.setText(gpsHwVersion);
                        }
                    }

                    if (ecuData.has("gpsSwVersion")) {
                        String gpsSwVersion = ecuData.getString("gpsSwVersion");
                        if (!TextUtils.isEmpty(gpsSwVersion)) {
                            TextView textViewDiagGpsSoftware = getView().findViewById(R.id.textViewDiagGpsSoftware);
                            textViewDiagGpsSoftware.setText(gpsSwVersion);
                        }
                    }

                } catch (Exception e) {
                    if (logging) Log.d("console", "error at showReadings", e);
                }

            }
        });
    }

}
