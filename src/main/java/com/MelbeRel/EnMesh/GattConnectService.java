/*
 * Keeps one BLE GATT link to a mesh node and exposes it through static calls. onCreate stores the
 * running service in instance and connects. Once connected, the callback discovers services,
 * caches the command and response characteristics, and posts any pending onReady retry to the main
 * thread. write and read go through instance and return false until the link and the needed
 * characteristic both exist. A disconnect clears the characteristics, so calls fail until the next
 * discovery. Each call stores its request code, and every broadcast carries the last one stored,
 * delivered only within this app's package.
 */
package com.MelbeRel.EnMesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import core.AppConfig;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds the GATT connection to the mesh node whose address is the "ble_address" setting. Commands
 * go to the node's command characteristic; answers are read from its response characteristic.
 * Results are sent as com.MelbeRel.Huddle.bluetooth.le.* broadcasts carrying the request code of
 * the command in flight.
 */
public class GattConnectService extends Service {

    private static final String TAG = "GattConnectService";

    /**
     * Command and response characteristics are looked up only under this service.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("7a1e0001-3c5d-4b8e-9f20-6d4c2b1a0e57");
    public static final UUID COMMAND_UUID = UUID.fromString("7a1e0002-3c5d-4b8e-9f20-6d4c2b1a0e57");
    public static final UUID RESPONSE_UUID = UUID.fromString("7a1e0003-3c5d-4b8e-9f20-6d4c2b1a0e57");

    private static final String PREFIX = "com.MelbeRel.Huddle.bluetooth.le.";
    /**
     * Write and read results carry a boolean under the action name plus "_EXTRA". Available data
     * carries EXTRA_DATA as UTF-8 text and EXTRA_DATA_IN_BYTE as lowercase hex.
     */
    public static final String ACTION_DATA_WRITE_RESULT = PREFIX + "ACTION_DATA_WRITE_RESULT";
    public static final String ACTION_DATA_READ_RESULT = PREFIX + "ACTION_DATA_READ_RESULT";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    public static final String EXTRA_DATA_IN_BYTE = PREFIX + "EXTRA_DATA_IN_BYTE";
    public static final String EXTRA_DATA_REQUEST_CODE = PREFIX + "EXTRA_DATA_REQUEST_CODE";

    /**
     * Set in onCreate and cleared in onDestroy; null means the static calls have no service to
     * use.
     */
    private static GattConnectService instance;
    /** Run once on the main thread when the link is next ready; set by reconnect(Context, Runnable). */
    private static Runnable onReady;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic responseCharacteristic;
    /**
     * Written by write and read on the caller's thread and read in GATT callbacks, hence volatile;
     * -1 until the first call. Only one value is held, so a second call before the first result
     * arrives re-stamps that result's broadcast.
     */
    private volatile int requestCode = -1;

    /**
     * Starts the service, or connects its GATT link again when it is running.
     */
    public static void reconnect(Context context) {
        // Not running: starting the service runs onCreate, which connects.
        if (instance == null) {
            context.startService(new Intent(context, GattConnectService.class));
        } else {
            instance.connect();
        }
    }

    /**
     * Reconnects as above, then runs retry once, when the link is ready again.
     */
    public static void reconnect(Context context, Runnable retry) {
        // Replaces any retry still pending, so only the latest runs; it fires after the next
        // successful service discovery, not after a failed one.
        onReady = retry;
        reconnect(context);
    }

    /**
     * Writes a command to the node. False when there is no ready connection.
     */
    public static boolean write(int requestCode, byte[] value) {
        GattConnectService service = instance;
        if (service == null || service.gatt == null || service.commandCharacteristic == null) {
            return false;
        }
        // Stored before the write so the write-result broadcast carries this code.
        service.requestCode = requestCode;
        service.commandCharacteristic.setValue(value);
        // The result comes later as ACTION_DATA_WRITE_RESULT; true here only means the write was
        // started.
        return service.gatt.writeCharacteristic(service.commandCharacteristic);
    }

    /**
     * Reads the node's answer to the last command. False when there is no ready connection.
     */
    public static boolean read(int requestCode) {
        GattConnectService service = instance;
        if (service == null || service.gatt == null || service.responseCharacteristic == null) {
            return false;
        }
        service.requestCode = requestCode;
        // The answer comes later as ACTION_DATA_READ_RESULT and, on success, also as
        // ACTION_DATA_AVAILABLE.
        return service.gatt.readCharacteristic(service.responseCharacteristic);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared first so the static calls stop using the service while the link closes.
        instance = null;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        super.onDestroy();
    }

    private void connect() {
        try {
            if (gatt != null) {
                // An existing link is reopened rather than a new one created.
                gatt.connect();
                return;
            }
            String address = AppConfig.prefs().getString("ble_address", null);
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // checkBluetoothAddress is false for null, so a missing setting is logged here and
            // gatt stays null.
            if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
                Log.e(TAG, "No Bluetooth adapter or no valid node address: " + address);
                return;
            }
            // autoConnect false asks for a direct attempt now instead of waiting for the node to
            // appear.
            gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
        } catch (SecurityException e) {
            Log.e(TAG, "Bluetooth permission missing", e);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Characteristics are cached only after discovery, so write and read keep
                // returning false until onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cleared so write and read report failure while disconnected; gatt itself is kept
                // for a later connect().
                commandCharacteristic = null;
                responseCharacteristic = null;
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // A failed discovery or a node without the service leaves the characteristics null and
            // onReady pending.
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                commandCharacteristic = service.getCharacteristic(COMMAND_UUID);
                responseCharacteristic = service.getCharacteristic(RESPONSE_UUID);
                // Taken and cleared before posting, so the retry runs once.
                Runnable retry = onReady;
                onReady = null;
                if (retry != null) {
                    // GATT callbacks run off the main thread, so the retry is posted to the main
                    // looper.
                    new Handler(Looper.getMainLooper()).post(retry);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Broadcast for every write callback; the extra is true only on GATT_SUCCESS.
            broadcast(new Intent(ACTION_DATA_WRITE_RESULT)
                    .putExtra(ACTION_DATA_WRITE_RESULT + "_EXTRA", status == BluetoothGatt.GATT_SUCCESS));
        }

        // Newer Android calls this overload with the value; older versions call the one below,
        // which reads it off the characteristic.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onRead(value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onRead(characteristic.getValue(), status);
        }
    };

    private void onRead(byte[] value, int status) {
        // A null value counts as failure even with GATT_SUCCESS; an empty array succeeds with
        // empty strings.
        boolean success = status == BluetoothGatt.GATT_SUCCESS && value != null;
        // Sent on every read, before the data broadcast.
        broadcast(new Intent(ACTION_DATA_READ_RESULT).putExtra(ACTION_DATA_READ_RESULT + "_EXTRA", success));
        if (success) {
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                // %02x gives two lowercase digits per byte, negative bytes included: {0x4f, -1}
                // becomes "4fff".
                hex.append(String.format("%02x", b));
            }
            broadcast(new Intent(ACTION_DATA_AVAILABLE)
                    .putExtra(EXTRA_DATA, new String(value, StandardCharsets.UTF_8))
                    .putExtra(EXTRA_DATA_IN_BYTE, hex.toString()));
        }
    }

    private void broadcast(Intent intent) {
        // Limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DATA_REQUEST_CODE, requestCode);
        sendBroadcast(intent);
    }
}
