package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.MelbeRel.EnMesh.GattConnectService;
import com.MelbeRel.EnMesh.ble.BleCommands;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a Bluetooth LE mesh node, a device, for tests under Robolectric's Bluetooth
 * shadows. It sits at a Bluetooth address: when the app connects a GATT client to that address,
 * the node offers its service (a write-only command characteristic and a read-only response
 * characteristic), comes up as connected, and answers each written command on the response
 * characteristic: the SSID or password length as one byte, or the next chunk of at most 21 bytes
 * of the SSID or password it was started with.
 */
public class MeshNodeStandIn {

    private static final int CHUNK = 21;

    private final String address;
    private final byte[] ssid;
    private final byte[] password;
    private int ssidOffset;
    private int passwordOffset;
    private int writes;
    /** The command written n-th (from 1) fails unanswered; 0 for none. */
    public int failWrite;
    /** The link drops at the command written n-th (from 1), before it is answered; 0 for none. */
    public int dropLinkAtWrite;

    private final BluetoothGattService service =
            new BluetoothGattService(GattConnectService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(
            GattConnectService.COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(
            GattConnectService.RESPONSE_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);

    private MeshNodeStandIn(String address, String ssid, String password) {
        this.address = address;
        this.ssid = ssid.getBytes(StandardCharsets.UTF_8);
        this.password = password.getBytes(StandardCharsets.UTF_8);
        service.addCharacteristic(command);
        service.addCharacteristic(response);
    }

    /** Puts a node holding ssid and password at the given Bluetooth address. */
    public static MeshNodeStandIn start(Context context, String address, String ssid, String password) {
        MeshNodeStandIn node = new MeshNodeStandIn(address, ssid, password);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(node::accept);
        return node;
    }

    /** A client connects: offer the service, handle its writes, and bring the link up. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        BluetoothGattCallback client = link.getGattCallback();
        link.addDiscoverableService(service);
        link.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes++;
                if (writes == failWrite) {
                    client.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                if (writes == dropLinkAtWrite) {
                    link.notifyDisconnection(address);
                    return;
                }
                answer(c.getValue());
                client.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                client.onCharacteristicRead(g, c, value, status);
            }
        });
        // The link comes up after connectGatt has returned, as with a real node.
        new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(address));
    }

    private void answer(byte[] written) {
        if (written == null || written.length == 0) {
            return;
        }
        switch (written[0]) {
            case BleCommands.OP_SSID_LENGTH:
                ssidOffset = 0;
                response.setValue(new byte[] {(byte) ssid.length});
                break;
            case BleCommands.OP_SSID_DATA:
                response.setValue(chunk(ssid, ssidOffset));
                ssidOffset = Math.min(ssid.length, ssidOffset + CHUNK);
                break;
            case BleCommands.OP_PASSWORD_LENGTH:
                passwordOffset = 0;
                response.setValue(new byte[] {(byte) password.length});
                break;
            case BleCommands.OP_PASSWORD_DATA:
                response.setValue(chunk(password, passwordOffset));
                passwordOffset = Math.min(password.length, passwordOffset + CHUNK);
                break;
            default:
                response.setValue(new byte[0]);
                break;
        }
    }

    private static byte[] chunk(byte[] value, int offset) {
        return Arrays.copyOfRange(value, offset, Math.min(value.length, offset + CHUNK));
    }
}
