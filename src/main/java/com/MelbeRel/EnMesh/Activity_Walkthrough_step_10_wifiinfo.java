/*
 * Reads a Wi-Fi name and password from a device over BLE, shows them in two editable fields, and
 * after validating them stores them in BleCommands and opens the schedule-reboot step. In BLE mode
 * onCreate starts a session whose ActivityHandler steps through message codes 101 to 105. Each
 * step queues commands in a GattWriter, and gattReceiver turns the broadcast replies into the next
 * handler message or the next queued send. Each length reply decides how many data requests
 * follow, and data chunks are collected per request code until the password queue is empty and 105
 * fills the fields. Outside BLE mode the fields are filled from WifiSettings at once.
 */
package com.MelbeRel.EnMesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MelbeRel.EnMesh.ble.BleCommands;
import com.MelbeRel.EnMesh.ble.GattWriter;
import com.MelbeRel.EnMesh.ble.WifiSettings;
import com.trendnet.meshapp.R;

import core.AppConfig;
import core.AppSettings;
import core.InputValidator;
import core.BaseActivity;

import java.lang.ref.WeakReference;

public class Activity_Walkthrough_step_10_wifiinfo extends BaseActivity
{
    private Context context;
    /**
     * Static, so it holds the handler of whichever instance last ran startSession; dispatchMessage
     * and the receiver post the next step through it.
     */
    private static Handler handler;
    private GattWriter gattWriter;

    /**
     * True when AppSettings reports BLE mode. Only then does the read sequence run, and
     * resendWhileReading checks it before any resend.
     */
    private boolean isReady   = true;
    /**
     * Set in onDestroy so that a message still delivered to the handler is ignored instead of
     * touching the views.
     */
    private boolean destroyed = false;
    /**
     * Step last started by dispatchMessage, or -1 before any. Once it reaches 105, failures and
     * disconnects no longer trigger resends.
     */
    private int     state     = -1;
    /**
     * Counts down the chunk requests still to queue in cases 102 and 104, and is back at zero
     * after each loop.
     */
    int             remaining = 0;
    TextView        ssidView;
    TextView        passwordView;
    TextView        nextView;
    Button          backButton;
    // Maximum lengths defined by IEEE 802.11: 32 octets for an SSID,
    // 63 characters for a passphrase or 64 hex digits for a raw key
    private static final int MAX_SSID_LENGTH     = 32;
    private static final int MAX_PASSWORD_LENGTH = 64;

    /**
     * Number of data requests to queue, keyed by the step that sends them (102 for the SSID, 104
     * for the password). Each count is written when the matching length reply arrives.
     */
    private SparseIntArray sendCounts = new SparseIntArray();
    /**
     * Text collected so far, keyed by 102 and 104. Each data reply appends its chunk, and step 105
     * reads both into the fields.
     */
    private SparseArray<StringBuilder> receivedData = new SparseArray<>();
    private ProgressBar progressBar;

    /**
     * Runs one step of the read sequence for the given message code. arg1 is used only by 301, and
     * object is not read.
     */
    private void dispatchMessage(int what, Object object, int arg1)
    {
        if (destroyed)
            return;

        switch (what)
        {
            // Request the SSID length
            case 101:
                this.state = 101;
                // The length request is followed by a read of the response. The reply comes back
                // as ACTION_DATA_AVAILABLE with this request code and is handled in gattReceiver.
                gattWriter.enqueue(what, BleCommands.ssidLengthCommand());
                gattWriter.enqueue(what, BleCommands.readResponseCommand());
                gattWriter.sendNext();
                break;

            // Request the SSID data in as many chunks as announced
            case 102:
                this.state = 102;
                // The count comes from the length reply; for example, a length of 32 gives 32 / 21
                // + 1 = 2 write-and-read pairs. If no count was stored, get returns 0 and nothing
                // is queued.
                remaining = sendCounts.get(102);
                while (remaining > 0)
                {
                    remaining--;
                    gattWriter.enqueue(what, BleCommands.ssidDataCommand());
                    gattWriter.enqueue(what, BleCommands.readResponseCommand());
                }
                // There is no sendNext here, because message 103 queues the password-length pair
                // as well and calls sendNext itself.
                handler.sendEmptyMessage(103);
                break;

            // Request the password length
            case 103:
                this.state = 103;
                gattWriter.enqueue(what, BleCommands.passwordLengthCommand());
                gattWriter.enqueue(what, BleCommands.readResponseCommand());
                gattWriter.sendNext();
                break;

            // Request the password data in as many chunks as announced
            case 104:
                this.state = 104;
                remaining = sendCounts.get(104);
                while (remaining > 0)
                {
                    remaining--;
                    gattWriter.enqueue(what, BleCommands.passwordDataCommand());
                    gattWriter.enqueue(what, BleCommands.readResponseCommand());
                }
                gattWriter.sendNext();
                break;

            // All data received, show it
            case 105:
                this.state = 105;
                // Wrapping the view updates in runOnUiThread makes them run on the UI thread
                // whichever thread delivers the message.
                this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A value is null if no chunk arrived for it, and setText then shows empty
                        // text.
                        ssidView.setText(receivedData.get(102));
                        passwordView.setText(receivedData.get(104));

                        // Enable
                        ssidView.setEnabled(true);
                        passwordView.setEnabled(true);
                        ssidView.setBackgroundResource(R.drawable.abc_edit_text_material);
                        passwordView.setBackgroundResource(R.drawable.abc_edit_text_material);

                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
                setNextEnabled(true);
                break;

            // Reconnect and retry the message given in arg1
            case 301:
                GattConnectService.reconnect(this);
                // arg1 is the message code to retry. It is posted again 1000 ms after the
                // reconnect request.
                handler.sendEmptyMessageDelayed(arg1, 1000);
                break;

            default:
                break;
        }
    }

    /**
     * Forwards the messages of the read sequence to the activity, if it still exists.
     */
    private static class ActivityHandler extends Handler
    {
        /**
         * The reference is weak so a pending message does not keep the activity alive. If the
         * activity has been collected, handleMessage does nothing.
         */
        private final WeakReference<Activity_Walkthrough_step_10_wifiinfo> activityRef;

        public ActivityHandler(Activity_Walkthrough_step_10_wifiinfo activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final Activity_Walkthrough_step_10_wifiinfo activity = activityRef.get();
            if (null != activity)
            {
                activity.dispatchMessage(msg.what, msg.obj, msg.arg1);
            }
        }
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Code of the command that the broadcast answers, or -1 when the extra is absent. A
            // data reply with -1 falls to the default branch.
            final int requestCode = intent.getIntExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_REQUEST_CODE", -1);
            switch (action)
            {
                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT":
                {
                    boolean success = intent.getBooleanExtra(
                            "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT_EXTRA", false);
                    if (success)
                    {
                        // A successful write advances the queue. A failed write is sent again; the
                        // toast appears only in debug builds.
                        gattWriter.sendNext();
                    }
                    else
                    {
                        if (AppConfig.DEBUG)
                            Toast.makeText(context, "GATT WRITE FAILED", Toast.LENGTH_SHORT).show();
                        resendWhileReading();
                    }
                    break;
                }

                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT":
                {
                    boolean success = intent.getBooleanExtra(
                            "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT_EXTRA", false);
                    if (!success)
                    {
                        if (AppConfig.DEBUG)
                            Toast.makeText(context, "GATT READ FAILED",  Toast.LENGTH_SHORT).show();
                        // A failed read is retried the same way as a failed write. A successful
                        // read result does nothing here, because the data arrives as
                        // ACTION_DATA_AVAILABLE.
                        resendWhileReading();
                    }
                    break;
                }

                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE":
                {
                    String data = intent.getStringExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA");
                    String hex  = intent.getStringExtra("com.MelbeRel.Huddle.bluetooth.le.EXTRA_DATA_IN_BYTE");
                    // Both the text and the hex form are required. If either is missing, the reply
                    // is only logged and no further command is sent.
                    if (null == data || null == hex)
                    {
                        Log.e("Walkthrough_step_9", "Missing data for requestCode: " + requestCode);
                        break;
                    }
                    // Trimming drops leading and trailing whitespace from every chunk before it is
                    // appended.
                    data = data.trim();
                    hex  = hex.trim();
                    int length;

                    switch (requestCode)
                    {
                        case 101:
                            // The hex form carries the length. For example, "20" parses to 32, the
                            // SSID maximum, so 2 data requests follow, while "21" parses to 33 and
                            // is rejected.
                            length = parseLength(hex, MAX_SSID_LENGTH);
                            if (length < 0)
                            {
                                Log.e("Walkthrough_step_9", "Invalid SSID Length: " + hex);
                                // On an invalid length nothing is stored or posted, so the
                                // sequence does not move past this step.
                                break;
                            }
                            if (AppConfig.DEBUG)
                                Log.d("Walkthrough_step_9", "SSID Length: " + hex + " to " + length + " , Send times: " + (length/21+1));
                            // Integer division makes lengths 0 to 20 give 1 request and 21 to 32
                            // give 2. The same formula allows up to 4 for a password (64 / 21 +
                            // 1).
                            sendCounts.put(102, (length / 21 + 1));
                            handler.sendEmptyMessage(102);
                            break;

                        case 102:
                            // The first chunk creates the builder and later chunks append to it;
                            // the put only matters for a newly created builder.
                            StringBuilder builder = receivedData.get(102);
                            if (null == builder)
                            {
                                builder = new StringBuilder(data);
                            }
                            else
                            {
                                builder.append(data);
                            }
                            receivedData.put(102, builder);
                            // Each SSID chunk moves the writer on to its next queued command.
                            gattWriter.sendNext();
                            break;

                        case 103:
                            length = parseLength(hex, MAX_PASSWORD_LENGTH);
                            if (length < 0)
                            {
                                Log.e("Walkthrough_step_9", "Invalid PASSWORD Length: " + hex);
                                break;
                            }
                            if (AppConfig.DEBUG)
                                Log.d("Walkthrough_step_9", "PASSWORD Length: " + hex + " to " + length + " , Send times: " + (length/21+1));
                            sendCounts.put(104, (length / 21 + 1));
                            handler.sendEmptyMessage(104);
                            break;

                        case 104:
                            builder = receivedData.get(104);
                            if (null == builder)
                            {
                                builder = new StringBuilder(data);
                            }
                            else
                            {
                                builder.append(data);
                            }
                            receivedData.put(104, builder);
                            // An empty queue after a password chunk is taken to mean every
                            // requested chunk has arrived, so message 105 shows the result.
                            if (gattWriter.isQueueEmpty())
                            {
                                handler.sendEmptyMessage(105);
                            }
                            else
                            {
                                gattWriter.sendNext();
                            }
                            break;

                        default:
                            Log.e("Walkthrough_step_9", "Error requestCode: " + requestCode);
                            break;
                    }
                    break;
                }

                case "com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED":
                    if (AppConfig.DEBUG)
                        Toast.makeText(context, "GATT DISCONNECTED, please try again.", Toast.LENGTH_LONG).show();
                    // The command whose answer was lost goes out again once the link is back.
                    resendWhileReading();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets full screen, keeps the screen on and removes the title bar. requestWindowFeature
        // must come before setContentView.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_walkthrough_step_10_wifiinfo);
        this.context = this;
        isReady = AppSettings.isBleMode();
        // Setup the contents and item functions
        ssidView =(TextView)findViewById(R.id.editText_Name);
        passwordView=(TextView) findViewById(R.id.editText_Password);
        nextView = (TextView) findViewById(R.id.btn_next);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The fields stay disabled until the BLE values arrive, or are enabled at once outside BLE
        // mode.
        ssidView.setEnabled(false);
        passwordView.setEnabled(false);


        // Checks run in order and stop at the first failure, so at most one dialog is shown: an
        // empty or invalid SSID, then a password shorter than 8 characters, then InputValidator's
        // password check.
        nextView.setOnClickListener((view) -> {
            {
                // Validate the SSID first, then the password
                boolean dataIsValid = true;
                if (ssidView.getText().toString().isEmpty() ||
                        !InputValidator.isValidSsid(ssidView.getText().toString()))
                {
                    showErrorDialog(getResources().getString(R.string.wizard_dialog_ssid_invalid));
                    dataIsValid = false;
                }
                else
                if (passwordView.getText().toString().length() < 8)
                {
                    showErrorDialog(getResources().getString(R.string.wizard_step8_loginpw_password_error));
                    dataIsValid = false;
                }
                else
                if (!InputValidator.isValidPassword(passwordView.getText().toString()))
                {
                    showErrorDialog(getResources().getString(R.string.wizard_dialog_password_invalid));
                    dataIsValid = false;
                }
                if (dataIsValid == true)
                {
                    // The entered values are stored in static fields of BleCommands before the
                    // next activity is started.
                    BleCommands.ssid = ssidView.getText().toString();
                    BleCommands.password = passwordView.getText().toString();
                }

                if (dataIsValid == true)
                {
                    Intent myIntent = new Intent(this, Activity_Walkthrough_step_10_schedule_reboot.class);
                    startActivity(myIntent);
                }
            }
        });

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener((view) -> {
            {
                // Back only finishes this activity; its onDestroy then unregisters the receiver
                // and clears the handler.
                finish();
            }
        });

        // Replies are handled until the activity is destroyed, so one that arrives while it is
        // paused still moves the read sequence on.
        registerReceiver(gattReceiver, createIntentFilter());
        if(isReady)
        {
            this.progressBar.setVisibility(View.VISIBLE);
            this.setNextEnabled(false);
            this.startSession();
        }
        else
        {
            this.progressBar.setVisibility(View.GONE);
            this.setNextEnabled(true);
            ssidView.setEnabled(true);
            passwordView.setEnabled(true);
            ssidView.setBackgroundResource(R.drawable.abc_edit_text_material);
            passwordView.setBackgroundResource(R.drawable.abc_edit_text_material);

            // Outside BLE mode the values come from WifiSettings instead of the device.
            ssidView.setText(WifiSettings.ssid);
            passwordView.setText(WifiSettings.password);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The flag is set first so any message still delivered sees it. Then the receiver is
        // removed and pending handler messages are cleared.
        this.destroyed = true;
        unregisterReceiver(gattReceiver);
        if (null != handler)
        {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    private void startSession() {
        // Each session gets a new writer and handler. The handler is created on the thread running
        // onCreate, so its messages are handled there.
        gattWriter = new GattWriter(this);
        handler = new ActivityHandler(this);
        handler.sendEmptyMessage(101);
    }

    /**
     * Sends the unanswered command again while the read sequence (BLE mode, not yet shown) runs.
     */
    private void resendWhileReading()
    {
        // Skipped outside BLE mode, where gattWriter is never created, and after step 105 has
        // shown the values.
        if (isReady && state != 105)
            gattWriter.resend();
    }

    /**
     * Parses a hex length and returns it only within 0 to max. Anything else, including text that
     * is not hex, gives -1.
     */
    private static int parseLength(String hex, int max)
    {
        try
        {
            int length = Integer.parseInt(hex, 16);
            return (length >= 0 && length <= max) ? length : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private void setNextEnabled(boolean enabled)
    {
        nextView.setEnabled(enabled);
        // A disabled Next is drawn at half opacity.
        nextView.setAlpha((enabled) ? 1 : .5f);
    }

    /**
     * Lists the four actions gattReceiver handles; any other action would reach its default
     * branch.
     */
    private static IntentFilter createIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_READ_RESULT");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_DATA_WRITE_RESULT");
        intentFilter.addAction("com.MelbeRel.Huddle.bluetooth.le.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    /**
     * Shows a titled dialog with the message and an OK button whose listener does nothing, so OK
     * only closes it.
     */
    public void showErrorDialog(String errorMessage)
    {
        (new AlertDialog.Builder(context)).setTitle(getResources().getString(R.string.wizard_dialog_title)).setMessage(errorMessage)
        .setPositiveButton(getResources().getString(R.string.wizard_dialog_ok), (dialog, which) -> {
        })
        .show();

    }
}
