/*
 * Stand-in for the mesh bridge device, which can't be had here. It is a plain stand-in built on
 * Robolectric's Bluetooth shadows, not a model of any bridge's firmware: it exposes the mesh
 * service with its control points, joins what the phone writes into whole MTL packets for the
 * mesh devices attached to it, and brings their packets back to the phone as notifications or
 * as LE advertisements.
 */
package com.calterex.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class MeshBridgeStandIn {

    /** What the bridge exposes: the control point pair, the old pair, or no mesh service. */
    public enum Profile { CONTROL_POINTS, OLD_CONTROL_POINTS, NO_MESH_SERVICE }

    static final UUID MESH_SERVICE = UUID.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_POINT_COMP = UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00");
    static final UUID CONTROL_POINT_CONT = UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00");
    static final UUID CONTROL_POINT_1 = UUID.fromString("0000D011-D102-11E1-9B23-00025B00A5A5");
    static final UUID CONTROL_POINT_2 = UUID.fromString("0000D012-D102-11E1-9B23-00025B00A5A5");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    private static final int PART_LENGTH = 20;

    /**
     * Every advertisement arrives with this one fixed RSSI in this stub, unlike a real Android
     * scan, where the value reports the measured signal strength and varies.
     */
    static final int ADVERTISEMENT_RSSI = -50;

    private final BluetoothDevice device;

    private final BluetoothGattService service;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<Consumer<byte[]>> nodes = new CopyOnWriteArrayList<Consumer<byte[]>>();

    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

    private final List<Map.Entry<UUID, byte[]>> writes = new CopyOnWriteArrayList<Map.Entry<UUID, byte[]>>();

    private BluetoothGatt gatt;

    private BluetoothGattCallback phone;

    private byte[] partialPacket;

    private boolean advertising = false;

    public MeshBridgeStandIn(Profile profile) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        service = new BluetoothGattService(profile == Profile.NO_MESH_SERVICE ? GENERIC_ACCESS : MESH_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (profile == Profile.CONTROL_POINTS) {
            addControlPoint(CONTROL_POINT_CONT);
            addControlPoint(CONTROL_POINT_COMP);
        } else if (profile == Profile.OLD_CONTROL_POINTS) {
            addControlPoint(CONTROL_POINT_1);
            addControlPoint(CONTROL_POINT_2);
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Attaches a mesh device, which receives every whole packet that the phone writes. */
    public void attach(Consumer<byte[]> node) {
        nodes.add(node);
    }

    /** Sets whether packets reach the phone as LE advertisements instead of notifications. */
    public void setAdvertising(boolean advertising) {
        this.advertising = advertising;
    }

    /** The control points whose notifications the phone enabled. */
    Set<UUID> getNotifyingControlPoints() {
        return notifying;
    }

    /** Every write of the phone to a control point, in order. */
    List<Map.Entry<UUID, byte[]>> getWrites() {
        return writes;
    }

    /** Brings a packet of a mesh device to the phone. */
    public void transmit(byte[] packet) {
        if (advertising) {
            byte[] scanRecord = new byte[packet.length + 4];
            scanRecord[0] = (byte) (packet.length + 3);
            scanRecord[1] = 0x16;
            scanRecord[2] = (byte) 0xF1;
            scanRecord[3] = (byte) 0xFE;
            System.arraycopy(packet, 0, scanRecord, 4, packet.length);
            for (BluetoothAdapter.LeScanCallback callback
                    : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                callback.onLeScan(device, ADVERTISEMENT_RSSI, scanRecord);
            }
        } else if (packet.length > PART_LENGTH) {
            notifyPhone(CONTROL_POINT_CONT, Arrays.copyOf(packet, PART_LENGTH));
            notifyPhone(CONTROL_POINT_COMP, Arrays.copyOfRange(packet, PART_LENGTH, packet.length));
        } else {
            notifyPhone(CONTROL_POINT_COMP, packet);
        }
    }

    private void addControlPoint(UUID uuid) {
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(controlPoint);
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        gatt = newGatt;
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        // The link comes up after connectGatt has returned, as it does with a device.
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void notifyPhone(UUID controlPoint, byte[] value) {
        if (notifying.contains(controlPoint)) {
            // Each notification hands the phone a new characteristic that holds only the UUID and
            // the value. Android instead delivers the characteristic object the phone got from
            // service discovery.
            BluetoothGattCharacteristic notification =
                    new BluetoothGattCharacteristic(controlPoint, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notification.setValue(value);
            phone.onCharacteristicChanged(gatt, notification);
        }
    }

    /** Joins the parts the phone writes: CONT then COMP, or CP1 then CP2 after a full CP1 part. */
    private void receivePart(UUID controlPoint, byte[] part) {
        writes.add(new AbstractMap.SimpleEntry<UUID, byte[]>(controlPoint, part));
        if (controlPoint.equals(CONTROL_POINT_CONT)
                || (controlPoint.equals(CONTROL_POINT_1) && part.length == PART_LENGTH)) {
            partialPacket = part;
            return;
        }
        byte[] packet = part;
        if (partialPacket != null) {
            packet = Arrays.copyOf(partialPacket, partialPacket.length + part.length);
            System.arraycopy(part, 0, packet, partialPacket.length, part.length);
            partialPacket = null;
        }
        final byte[] whole = packet;
        for (Consumer<byte[]> node : nodes) {
            handler.post(() -> node.accept(whole));
        }
    }

    /** The bridge's side of the GATT link: it sees what the phone writes, then answers it. */
    private final class Link extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            }
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            receivePart(characteristic.getUuid(), characteristic.getValue().clone());
            // As with a device, the write completes later, and the link refuses another one until then.
            ShadowBluetoothGatt shadow = shadowOf(g);
            shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            handler.post(() -> {
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                if (!shadow.isClosed()) {
                    phone.onCharacteristicWrite(g, characteristic, status);
                }
            });
        }
    }
}
