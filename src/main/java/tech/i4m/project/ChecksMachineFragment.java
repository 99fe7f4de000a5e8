/*
 * Shows live sprayer check readings that arrive as JSON and lets the user toggle sections and
 * fence jets and drive the regulator valve. The first readings come from the fragment arguments in
 * onViewCreated. Later readings come from a broadcast registered in onStart. Both go through
 * showReadings, which parses them and updates the views on the UI thread. User input is wired up
 * in initInputs: each handler edits the static tabletCmdFlags bitmask and sends {"command":
 * cmdSetTabletCmdFlags, "data": flags} through the activity held in dataPasser. That reference is
 * set in onAttach, so it must exist before any send. onStop clears the flags, sends them once more
 * and unregisters the receiver.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import org.json.JSONObject;

import tech.i4m.project.helpers.DialogHelper;
import tech.i4m.project.helpers.FragmentToActivityHelper;
import tech.i4m.project.helpers.JsonHelper;

public class ChecksMachineFragment extends Fragment
{
    /**
     * Gates every debug log in this class; while it is false, each caught exception is swallowed
     * without trace.
     */
    private static boolean logging = false;
    /**
     * Bitmask sent to the device on each user action. Bits set here: 2, 4 and 8 for sections 1 to
     * 3, 0x10 left fence, 0x20 right fence, 64 regulator increase, 128 regulator decrease, and
     * 256, which onStart sets. Static, so it is shared by every instance and outlives a single
     * view.
     */
    private static int tabletCmdFlags;
    /**
     * Set by each section or fence click and cleared by the next showReadings call. That call then
     * returns without drawing, so the very next reading cannot overwrite the toggle just made.
     */
    private static boolean skipShowReadings;
    /**
     * On/off states mirrored from the device's cpuToWifiFlags and flipped locally by the toggle
     * buttons. Static, so they keep their last values between readings that lack the flags key.
     */
    private static boolean section1On, section2On, section3On, leftFenceOn, rightFenceOn, dumpOn;
    /**
     * The host activity cast to the helper interface. It is null before onAttach and after
     * onDetach, and it stays null if the host does not implement the interface.
     */
    private FragmentToActivityHelper dataPasser;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Each broadcast carries the readings as a JSON string in the "data" extra, the same
            // key the fragment arguments use.
            String jsonString = intent.getExtras().getString( "data" );
            showReadings( jsonString );
        }
    };
    /**
     * Only broadcasts with this action reach the receiver.
     */
    private IntentFilter filter = new IntentFilter( "checksMachineFragment" );

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the data
     * comes in through the arguments instead.
     */
    public ChecksMachineFragment()
    {
    }

    /**
     * Creates and returns the view of this fragment
     * @return the view of this fragment
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate( R.layout.fragment_checks_machine, container, false );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        // The arguments may hold a snapshot of readings, so the screen is filled before the first
        // broadcast arrives. TextUtils.isEmpty treats both null and "" as nothing to show.
        super.onViewCreated( view, savedInstanceState );

        // process the json string
        String jsonString = getArguments().getString( "data" );
        if ( !TextUtils.isEmpty( jsonString ) )
            showReadings( jsonString );
    }

    /**
     * Sets up the listeners when the fragment starts
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Plain assignment, not OR, so any bits left over from an earlier session are dropped and
        // only 256 stays set. Nothing is sent here; the new value first reaches the device with
        // the next button action.
        tabletCmdFlags = 256;

        // listen for new data through the main activity
        // and register the broadcast receiver
        getActivity().registerReceiver( broadcastReceiver, filter, MachineMenuScreen.ecuDataPermission, null, Context.RECEIVER_NOT_EXPORTED );

        // Runs after the view exists (onViewCreated comes before onStart). It runs on every start,
        // so the listeners are attached again each time the fragment restarts.
        initInputs();
    }

    /**
     * Do this when the fragment stops
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Resets the shared state so the next start begins with nothing on. dumpOn is set to true,
        // which matches the device's flags once every command bit is cleared.
        tabletCmdFlags = 0;
        section1On = false;
        section2On = false;
        section3On = false;
        leftFenceOn = false;
        rightFenceOn = false;
        dumpOn = true;
        skipShowReadings = false;

        // The command code comes from an integer resource, so the screen and the device agree on
        // it without a literal here.
        int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

        JSONObject jsonObject = new JSONObject();
        jsonObject = JsonHelper.addJson( jsonObject, "command", command );
        jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
        String jsonString = jsonObject.toString();

        // Sends flags of 0, which clears the regulator, section, fence and 256 bits on the device
        // when the screen is left.
        dataPasser.communicate( jsonString );

        // unregister the broadcast receiver
        if ( broadcastReceiver != null )
        {
            try
            {
                // unregisterReceiver throws IllegalArgumentException if the receiver is not
                // registered; the catch below absorbs that.
                getActivity().unregisterReceiver( broadcastReceiver );
            }
            catch ( Exception e )
            {
                if ( logging )
                    Log.d( "console", "Error unregistering broadcast receiver", e );
            }
        }
    }

    // connect with the activity's fragment communication helper interface
    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );

        try
        {
            // A host that does not implement FragmentToActivityHelper throws ClassCastException
            // here; it is caught and dataPasser stays null.
            dataPasser = (FragmentToActivityHelper) context;
        }
        catch ( Exception e )
        {
            if ( logging )
                Log.d( "console", "Error attaching FragmentToActivityHelper", e );
        }
    }

    /**
     * Clear the communication helper on detach
     */
    @Override
    public void onDetach()
    {
        // Drops the activity reference so the detached fragment does not keep the activity alive.
        dataPasser = null;
        super.onDetach();
    }

    /**
     * Display the current readings
     * @param jsonString the readings (and other info) in json string format
     */
    private void showReadings( final String jsonString )
    {
        // if a section button was just toggled, skip this reading
        if ( skipShowReadings )
        {
            // The flag is consumed here, so only one reading is skipped per click, however many
            // clicks came before it.
            skipShowReadings = false;
            return;
        }

        // getting layout elements must be run on the UI thread
        getActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int intVal;
                    double doubleval;
                    // Any JSONException, wrong type or missing view jumps to the catch below. The
                    // fields before the failing step stay updated and the ones after it keep their
                    // old text.
                    JSONObject jsonObject = new JSONObject( jsonString );

                    // show calibration flow rate
                    if ( jsonObject.has( "flowMeterCalPpl" ) )
                    {
                        // The calibration value is shown as it is, in pulses per litre.
                        intVal = jsonObject.getInt( "flowMeterCalPpl" );
                        ( (TextView) getView().findViewById( R.id.cmfFlowCal ) ).setText( String.format( Locale.US, "%d", intVal ) );
                    }

                    // show pulses per second
                    if ( jsonObject.has( "flowMeterPpsX100" ) )
                    {
                        intVal = jsonObject.getInt( "flowMeterPpsX100" );
                        // Integer division truncates: 1234 becomes 12, so pulses per second are
                        // shown without the fraction.
                        intVal /= 100;      // remove the x100 multiplier
                        ( (TextView) getView().findViewById( R.id.cmfFlowPulsesLive ) ).setText( String.format( Locale.US, "%d", intVal ) );
                    }

                    // show litres per minute
                    if ( jsonObject.has( "flowMeterCalPpl" ) && jsonObject.has( "flowMeterPpsX100" ) )
                    {
                        // Read again as doubles so the litres per minute division is not truncated
                        // like the integer display above.
                        double cal = jsonObject.getDouble( "flowMeterCalPpl" );
                        double live = jsonObject.getDouble( "flowMeterPpsX100" );

                        double lpm = 0;
                        // 60 * pps / ppl with pps = live / 100. For example, cal 400 and live 2000
                        // (20 pps) give 1200 / 400 = 3.0 L/min. A calibration of zero or less
                        // shows 0.0 instead of dividing by zero.
                        if ( cal > 0 )
                            lpm = ( ( 60 * live ) / ( cal * 100 ) );

                        ( (TextView) getView().findViewById( R.id.cmfFlowLitresPerMin ) ).setText( String.format( Locale.US, "%.1f", lpm ) );
                    }

                    // show the pressure zero setting
                    if ( jsonObject.has( "pressureZeroAdcX200" ) )
                    {
                        // Shown as the raw value; the x200 scaling is left in.
                        intVal = jsonObject.getInt( "pressureZeroAdcX200" );
                        ( (TextView) getView().findViewById( R.id.cmfPressureCalZero ) ).setText( String.format( Locale.US, "%d", intVal ) );
                    }

                    // show the pressure divisor setting
                    if ( jsonObject.has( "pressureCalDivisor" ) )
                    {
                        intVal = jsonObject.getInt( "pressureCalDivisor" );
                        ( (TextView) getView().findViewById( R.id.cmfPressureCalDivisor ) ).setText( String.format( Locale.US, "%d", intVal ) );
                    }

                    // show the ADC reading
                    if ( jsonObject.has( "pressureSensorAdcX200" ) )
                    {
                        // Also shown raw with its x200 scaling, so it can be compared directly
                        // with the zero setting above.
                        intVal = jsonObject.getInt( "pressureSensorAdcX200" );
                        ( (TextView) getView().findViewById( R.id.cmfPressureAdcVal ) ).setText( String.format( Locale.US, "%d", intVal ) );
                    }

                    // show the pressure in bar
                    if ( jsonObject.has( "pressureBarX100" ) )
                    {
                        doubleval = jsonObject.getDouble( "pressureBarX100" );
                        // Removes the x100 scaling; for example 1234 becomes 12.34 and is shown as
                        // "12.3".
                        doubleval /= 100;
                        ( (TextView) getView().findViewById( R.id.cmfPressureReading ) ).setText( String.format( Locale.US, "%.1f", doubleval ) );
                    }

                    // get the fitted sections and fence jets from the setup flags
                    boolean hasLeftFenceJet = false, hasRightFenceJet = false, hasSection2 = false, hasSection3 = false;
                    if (jsonObject.has("setupFlags"))
                    {
                        int setupFlags = jsonObject.getInt("setupFlags");
                        // Setup bits: 1 left fence jet, 2 right fence jet, 4 section 2, 8 section
                        // 3.
                        hasLeftFenceJet = ( ( setupFlags & 1 ) == 1 );
                        hasRightFenceJet = ( ( setupFlags & 2 ) == 2 );
                        hasSection2 = ( ( setupFlags & 4 ) == 4 );
                        hasSection3 = ( ( setupFlags & 8 ) == 8 );
                    }

                    // get on/off state from cpuToWifiFlags
                    if ( jsonObject.has( "cpuToWifiFlags" ) )
                    {
                        // Device state bits: 2, 4 and 8 for sections 1 to 3, 0x10 and 0x20 for the
                        // left and right fence, 0x100 for the dump valve. They sit in the same
                        // positions as the matching tabletCmdFlags bits. If the key is missing,
                        // the previous static values are drawn again.
                        int ecuFlags = jsonObject.getInt( "cpuToWifiFlags" );

                        section1On = ( ( ecuFlags & 2 ) == 2 );
                        section2On = ( ( ecuFlags & 4 ) == 4 );
                        section3On = ( ( ecuFlags & 8 ) == 8 );
                        leftFenceOn = ( ( ecuFlags & 0x10 ) == 0x10 );
                        rightFenceOn = ( ( ecuFlags & 0x20) == 0x20 );
                        dumpOn = ( ( ecuFlags & 0x100 ) == 0x100 );
                    }

                    // The status line is rewritten on every reading that gets this far, whether or
                    // not cpuToWifiFlags was present.
                    if ( dumpOn )
                        ( (TextView) getView().findViewById( R.id.cmfDumpStatusInfo ) ).setText( "Dump valve is ON (dumping flow back to tank)" );
                    else
                        ( (TextView) getView().findViewById( R.id.cmfDumpStatusInfo ) ).setText( "Dump valve is OFF (flow is going to the nozzles)" );
                    
                    // get section button and show on/off
                    ImageButton btn = getView().findViewById( R.id.cmfSection1Btn );
                    // Section 1's icon is updated with no setup check, because its row is never
                    // hidden.
                    if ( section1On )
                        btn.setImageResource( R.drawable.resized_tick );
                    else
                        btn.setImageResource( R.drawable.resized_cross );

                    // Hiding a row with GONE also removes its space from the layout. The click
                    // listener on the hidden button stays in place.
                    if ( hasSection2 )
                    {
                        getView().findViewById( R.id.cmfSection2Container ).setVisibility( View.VISIBLE );
                        // get section button and show on/off
                        btn = getView().findViewById( R.id.cmfSection2Btn );
                        if ( section2On )
                            btn.setImageResource( R.drawable.resized_tick );
                        else
                            btn.setImageResource( R.drawable.resized_cross );
                    }
                    else
                        getView().findViewById( R.id.cmfSection2Container ).setVisibility( View.GONE );

                    if ( hasSection3 )
                    {
                        getView().findViewById( R.id.cmfSection3Container ).setVisibility( View.VISIBLE );
                        // get section button and show on/off
                        btn = getView().findViewById( R.id.cmfSection3Btn );
                        if ( section3On )
                            btn.setImageResource( R.drawable.resized_tick );
                        else
                            btn.setImageResource( R.drawable.resized_cross );
                    }
                    else
                        getView().findViewById( R.id.cmfSection3Container ).setVisibility( View.GONE );                    
                    
                    // The fence jet rows follow the same show-or-hide pattern as sections 2 and 3,
                    // driven by setup bits 1 and 2.
                    if ( hasLeftFenceJet )
                    {
                        getView().findViewById( R.id.cmfLeftFenceContainer ).setVisibility( View.VISIBLE );
                        btn = getView().findViewById( R.id.cmfLeftFenceBtn );
                        if ( leftFenceOn )
                            btn.setImageResource( R.drawable.resized_tick );
                        else
                            btn.setImageResource( R.drawable.resized_cross );
                    }
                    else
                        getView().findViewById( R.id.cmfLeftFenceContainer ).setVisibility( View.GONE );
                    
                    if ( hasRightFenceJet )
                    {
                        getView().findViewById( R.id.cmfRightFenceContainer ).setVisibility( View.VISIBLE );
                        btn = getView().findViewById( R.id.cmfRightFenceBtn );
                        if ( rightFenceOn )
                            btn.setImageResource( R.drawable.resized_tick );
                        else
                            btn.setImageResource( R.drawable.resized_cross );
                    }
                    else
                        getView().findViewById( R.id.cmfRightFenceContainer ).setVisibility( View.GONE );
                }
                catch ( Exception e )
                {
                    if ( logging )
                        Log.d( "console", "error at showReadings", e );
                }
            }
        } );
    }

    /**
     * Check if the regulator buttons are being pressed/released
     * then send the regulator instructions
     * and control the section buttons
     */
    private void initInputs()
    {
        // A failure partway through stops the rest of the listeners from being attached, since all
        // of them share this one try block.
        try
        {
            // handle some of the user's inputs
            // hold the button down to operate the regulator
            // when the button's released stop the regulator
            Button btn = getView().findViewById( R.id.cmfRegIncBtn );
            // Hold-to-run control: ACTION_DOWN sets bit 64 and sends, and ACTION_UP or
            // ACTION_CANCEL clears it and sends. The bit therefore stays set only while the finger
            // is down. For example, 256 becomes 320 on press and 256 again on release.
            btn.setOnTouchListener( new View.OnTouchListener()
            {
                public boolean onTouch( View v, MotionEvent event )
                {
                    // control the regulator
                    if ( event.getAction() == MotionEvent.ACTION_DOWN )
                    {
                        // turn on regInc
                        tabletCmdFlags |= 64;

                        int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                        JSONObject jsonObject = new JSONObject();
                        jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                        jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                        String jsonString = jsonObject.toString();

                        dataPasser.communicate( jsonString );
                    }
                    else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
                    {
                        // turn off regInc
                        tabletCmdFlags &= (~64);

                        int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                        JSONObject jsonObject = new JSONObject();
                        jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                        jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                        String jsonString = jsonObject.toString();

                        dataPasser.communicate( jsonString );
                    }
                    // Returning false leaves the event to the button, so its normal pressed and
                    // click handling still runs.
                    return false;
                }
            } );

            btn = getView().findViewById( R.id.cmfRegDecBtn );
            // Same hold-to-run pattern with bit 128. Each button clears only its own bit, so
            // holding both at once leaves both bits set.
            btn.setOnTouchListener( new View.OnTouchListener()
            {
                public boolean onTouch( View v, MotionEvent event )
                {
                    // control the regulator
                    if ( event.getAction() == MotionEvent.ACTION_DOWN )
                    {
                        // turn on regDec
                        tabletCmdFlags |= 128;

                        int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                        JSONObject jsonObject = new JSONObject();
                        jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                        jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                        String jsonString = jsonObject.toString();

                        dataPasser.communicate( jsonString );
                    }
                    else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
                    {
                        // turn off regDec
                        tabletCmdFlags &= (~128);

                        int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                        JSONObject jsonObject = new JSONObject();
                        jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                        jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                        String jsonString = jsonObject.toString();

                        dataPasser.communicate( jsonString );
                    }
                    return false;
                }
            } );

            // Each toggle sets the skip flag, flips the local state, redraws the icon at once,
            // flips its command bit and sends the whole mask.
            getView().findViewById( R.id.cmfSection1Btn ).setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View view )
                {
                    skipShowReadings = true;
                    section1On = !section1On;
                    ImageButton btn = getView().findViewById( R.id.cmfSection1Btn );
                    if ( section1On )
                        btn.setImageResource( R.drawable.resized_tick );
                    else
                        btn.setImageResource( R.drawable.resized_cross );

                    // XOR flips only bit 2: 256 becomes 258 on the first tap and 256 on the
                    // second. The bit follows the number of taps since onStart and is set apart
                    // from section1On, which readings may overwrite.
                    tabletCmdFlags ^= 2;

                    int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                    jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                    String jsonString = jsonObject.toString();

                    dataPasser.communicate( jsonString );
                }
            } );

            getView().findViewById( R.id.cmfSection2Btn ).setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View view )
                {
                    skipShowReadings = true;
                    section2On = !section2On;
                    ImageButton btn = getView().findViewById( R.id.cmfSection2Btn );
                    if ( section2On )
                        btn.setImageResource( R.drawable.resized_tick );
                    else
                        btn.setImageResource( R.drawable.resized_cross );

                    // Bit 4 for section 2, flipped the same way as section 1's bit.
                    tabletCmdFlags ^= 4;

                    int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                    jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                    String jsonString = jsonObject.toString();

                    dataPasser.communicate( jsonString );
                }
            } );

            getView().findViewById( R.id.cmfSection3Btn ).setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View view )
                {
                    skipShowReadings = true;
                    section3On = !section3On;
                    ImageButton btn = getView().findViewById( R.id.cmfSection3Btn );
                    if ( section3On )
                        btn.setImageResource( R.drawable.resized_tick );
                    else
                        btn.setImageResource( R.drawable.resized_cross );

                    // Bit 8 for section 3.
                    tabletCmdFlags ^= 8;

                    int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                    jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                    String jsonString = jsonObject.toString();

                    dataPasser.communicate( jsonString );
                }
            } );

            getView().findViewById( R.id.cmfLeftFenceBtn ).setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View view )
                {
                    skipShowReadings = true;
                    leftFenceOn = !leftFenceOn;
                    ImageButton btn = getView().findViewById( R.id.cmfLeftFenceBtn );
                    if ( leftFenceOn )
                        btn.setImageResource( R.drawable.resized_tick );
                    else
                        btn.setImageResource( R.drawable.resized_cross );

                    // Bit 0x10 for the left fence jet, the same position as its state bit in
                    // cpuToWifiFlags.
                    tabletCmdFlags ^= 0x10;

                    int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                    jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                    String jsonString = jsonObject.toString();

                    dataPasser.communicate( jsonString );
                }
            } );

            getView().findViewById( R.id.cmfRightFenceBtn ).setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View view )
                {
                    skipShowReadings = true;
                    rightFenceOn = !rightFenceOn;
                    ImageButton btn = getView().findViewById( R.id.cmfRightFenceBtn );
                    if ( rightFenceOn )
                        btn.setImageResource( R.drawable.resized_tick );
                    else
                        btn.setImageResource( R.drawable.resized_cross );

                    // Bit 0x20 for the right fence jet.
                    tabletCmdFlags ^= 0x20;

                    int command = getContext().getResources().getInteger( R.integer.cmdSetTabletCmdFlags );

                    JSONObject jsonObject = new JSONObject();
                    jsonObject = JsonHelper.addJson( jsonObject, "command", command );
                    jsonObject = JsonHelper.addJson( jsonObject, "data", tabletCmdFlags );
                    String jsonString = jsonObject.toString();

                    dataPasser.communicate( jsonString );
                }
            } );

            // show some info about the reg buttons
            getView().findViewById( R.id.cmfRegIncInfo ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    // Tapping the info view opens a help dialog through DialogHelper; no command
                    // is sent.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity() );
                    alertDialog.setMessage( "Hold the button down to test the reg valve\nAnd to check the direction is correct\nThe Increase button will increase the pressure/flow\nSwap the direction in Settings (if it turns the wrong way)" );
                    DialogHelper.showDialog( alertDialog, null, 1500, 10000 );
                }
            } );

            getView().findViewById( R.id.cmfRegDecInfo ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity() );
                    alertDialog.setMessage( "Hold the button down to test the reg valve\nAnd to check the direction is correct\nThe Decrease button will decrease the pressure/flow\nSwap the direction in Settings (if it turns the wrong way)" );
                    // Same help dialog as the increase button, but with the decrease wording and
                    // its own timing values.
                    DialogHelper.showDialog( alertDialog, null, 1500, 12000 );
                }
            } );

            // show some info about the dump valve
            getView().findViewById( R.id.cmfDumpStatusInfo ).setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity() );
                    // Tapping the dump status line explains the valve; the dump state itself is
                    // only read from the device and never sent from this screen.
                    alertDialog.setMessage( "Ignore this if the sprayer does not have a dump valve\nThe valve is ON (dumps to tank) when the boom stops spraying\nThis relieves the pressure when the boom is not spraying\nIt turns ON/OFF automatically\nSwap the direction in Settings (if it turns the wrong way)" );
                    DialogHelper.showDialog( alertDialog, null, 1600, 10000 );
                }
            } );
        }
        catch ( Exception e )
        {
            // With logging off, a failed wiring step leaves the screen partly unresponsive and
            // logs nothing.
            if ( logging )
                Log.d( "console", "error at initInputs", e );
        }
    }
}
